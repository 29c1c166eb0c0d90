/*
 * Receives sorter packet holders; TranscoderPacketSorterHolder.send passes itself here.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
}
