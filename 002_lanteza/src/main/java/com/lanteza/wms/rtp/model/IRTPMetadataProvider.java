/*
 * Builds a metadata packet for an RTP stream as bytes.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream stream);
}
