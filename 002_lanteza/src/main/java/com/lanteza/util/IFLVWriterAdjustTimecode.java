package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets a data packet's timecode be changed before it is written.
 */
public interface IFLVWriterAdjustTimecode
{
	// a data packet with its timecode adjusted, or null to keep it as it is
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int dataType, long absTimecode);
}
