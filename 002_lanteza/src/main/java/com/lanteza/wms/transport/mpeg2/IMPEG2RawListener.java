/*
 * Receives each whole transport stream packet of a PID as bytes.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2RawListener
{
	public void processMpeg2Buffer(int pid, byte[] data, int offset, int length);
}
