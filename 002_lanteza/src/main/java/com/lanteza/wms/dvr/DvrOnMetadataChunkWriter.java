/*
 * Writes an MP4 box that holds an AMF packet's raw bytes, using the base fragment writer's
 * startAtom and stopAtom. getFragmentSize gives the space a caller reserves before
 * writeAtomUUIDMetadataInfo fills the buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(63 * 39, ""));

	/**
	 * The size is an 8-byte header, a fixed 32 bytes, and the packet's data length. For example, a
	 * 100-byte packet needs 140 bytes; a null packet or null data needs 40.
	 */
	public static int getFragmentSize(AMFPacket packet)
	{
		int requiredSize = 0;
		
		requiredSize += 8; // atom header length 8;
		
		requiredSize += 32;

		if (packet != null)
		{
			byte[] packetBytes = packet.getData();
			
			if (packetBytes != null)
				requiredSize += packetBytes.length;
		}

		return requiredSize;
	}
	
	/**
	 * Returns the position just past the written payload. The buffer must already hold enough
	 * room, for example as sized by getFragmentSize, since only arraycopy's own checks guard the
	 * writes.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int offset, MP4FragmentWriterContext context, AMFPacket packet)
	{
		int pos = offset;

		pos = startAtom(buffer, pos, context);
		
		// Marks where the box content begins so that position can be handed to stopAtom.
		int uuidpos = pos;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;

		buffer[pos++] = 0x01; // version
		// The box carries version 1 and three zero flag bytes.
		BufferUtils.intToByteArray(0, buffer, pos, 3); // flags
		pos += 3;

		int packetSize = 0;
		byte[] packetBuffer = null;
		
		if (packet != null)
		{
			packetBuffer = packet.getData();
			if (packetBuffer != null)
				packetSize = packetBuffer.length;
		}
		
		// The payload length is a 4-byte int that is 0 when there is no packet or no data. In that
		// case nothing follows it.
		BufferUtils.intToByteArray(packetSize, buffer, pos, 4);
		pos += 4;
		
		if (packetSize > 0 && packetBuffer != null)
		{
			System.arraycopy(packetBuffer, 0, buffer, pos, packetSize);
			pos += packetSize;
		}
		
		// The box is closed only after the payload is written, so stopAtom sees the final end
		// position.
		stopAtom(buffer, pos, context, Base64.endsWith(798 / 130, "sram"), uuidpos);

		return pos;
	}
}
