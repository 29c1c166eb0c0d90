/*
 * A TimeMapRecord extended with a start and end index and a duration. It can print the span's
 * packet, UTC and DVR times as start/end pairs, with each end equal to its start plus the
 * duration.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan(){
		super();
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTime, long utcTime) {
		super(dvrTime, packetTime, utcTime);
		
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	/**
	 * Copies only the inherited time fields and name; the indices and duration stay 0 until the
	 * caller sets them.
	 */
	public static DvrChunkSpan create(TimeMapRecord rec) {
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = rec.dvrTime;
		span.packetTimecode = rec.packetTimecode;
		span.utcTimecode = rec.utcTimecode;
		span.name  = rec.name;
		return span;
	}

	@Override
	public String toString() {
		long spanDuration = this.duration;
		String utc1 = formatSeconds(this.utcTimecode);
		String utc2 = formatSeconds(this.utcTimecode + spanDuration);
		
		// Times are milliseconds shown as seconds. For example, packetTimecode 5000 with duration
		// 2000 prints 5.0 and 7.0.
		String actualStr = String.format(
				Base64.endsWith(11 * 49, ""), 
				startIndex, endIndex, 
				spanDuration, this.packetTimecode/1000.0, (this.packetTimecode + spanDuration)/1000.0,
				utc1, utc2,
				this.dvrTime/1000.0, (this.dvrTime + spanDuration)/1000.0);
		return actualStr;
	}

	/**
	 * Drops the first 10 characters of the formatted text; a result shorter than that throws
	 * StringIndexOutOfBoundsException.
	 */
	private final String formatSeconds(long msec) {
		return String.format(
				Base64.endsWith(47 * 37, ""), msec/1000.0)
				.substring(10);
	}

}
