/*
 * Builds a splice time either from a section or from a 32-bit UTC value, and turns it into an AMF
 * object. The section constructor passes the parent a flag byte, plus four more bytes when the top
 * bit is set. The int constructor passes the parent a single zero byte and then marks the time as
 * specified itself.
 */
package com.lanteza.wms.transport.mpeg2.section.cue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;

/**
 * SCTE-35 splice_time() of a splice event read from an MPEG2Section: the ads parser
 * (InsertionCueingSCTE35.SpliceTime) reads it; a schedule command's event carries a 32-bit utc_splice_time instead.
 */
public class SpliceTime extends com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceTime
{
	/**
	 * -1 means no UTC time, and the inherited PTS time applies instead.
	 */
	public long utcSpliceTime = -1;

	public SpliceTime(MPEG2Section section)
	{
		super(read(section));
	}

	public SpliceTime(int utcSpliceTime)
	{
		super(ByteBuffer.wrap(new byte[1]));
		this.timeSpecified = true;
		// The mask reads the int as unsigned, so -1 becomes 4294967295. This keeps every real
		// value at or above zero, apart from the -1 marker.
		this.utcSpliceTime = utcSpliceTime & 0xFFFFFFFFL;
	}

	private static ByteBuffer read(MPEG2Section section)
	{
		int flags = section.read();
		// 5 bytes when bit 0x80 of the flag byte is set, otherwise 1. For example, a flag byte of
		// 0x80 makes the method read four more bytes.
		byte[] data = new byte[(flags & 0x80) == 0x80 ? 5 : 1];
		data[0] = (byte)flags;
		if (data.length > 1)
			section.readBytes(data, 1, 4);
		return ByteBuffer.wrap(data);
	}

	public AMFDataObj serializeAMF(SpliceInformationTableSerializeAMFContext context)
	{
		// Returns null when no time is specified.
		if (!timeSpecified)
			return null;
		AMFDataObj timeObj = new AMFDataObj();
		// A UTC time, when present, is used in place of the PTS time.
		if (utcSpliceTime >= 0)
			timeObj.put(LiveStreamRecorderBase$1.regionMatches(61, ""), new AMFDataItem(utcSpliceTime));
		else
			timeObj.put(LiveStreamRecorderBase$1.regionMatches(62, ""), new AMFDataItem(ptsTime));
		return timeObj;
	}

	public String toString()
	{
		return utcSpliceTime >= 0 ? String.valueOf(utcSpliceTime) : super.toString();
	}
}
