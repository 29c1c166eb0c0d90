/*
 * Consumer of transport stream packets, implemented by the raw and section assemblers.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;
}
