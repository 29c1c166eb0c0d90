/*
 * Builds a chunk-mapping table as fixed 12-byte rows in the inherited block buffer and hands each
 * full block of 4096 rows to flushBlock. It also carries three append counters that callers read
 * and set through the accessors.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{ 
	public static final String TYPESTR = "";
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	
	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
		appendSamplesAccountedFor = 0;
		appendLastSamplesPerChunk = 0;
		appendLastFirstChunk = 0;
	}
	
	/**
	 * Packs the three values as 4-byte fields at offsets 0, 4 and 8 of the current row, so with
	 * currRow 2 the row starts at byte 2*12 = 24. count grows with every row, while currRow
	 * restarts in each block.
	 */
	public void addChunk(long firstChunk,long samplePerChunk,long sampleDescIndex)
	{
		// Fill in the table
	    BufferUtils.longToByteArray(firstChunk, block, currRow*bytesPerRow+0, 4);
	    BufferUtils.longToByteArray(samplePerChunk, block, currRow*bytesPerRow+4, 4);
	    BufferUtils.longToByteArray(sampleDescIndex, block, currRow*bytesPerRow+8, 4);
	    currRow++;
	    count++;
	    
		// A full block holds 4096*12 = 49152 bytes. It is flushed and the row index is reset, so
		// the next row is written again from byte 0.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block,JSON.concat("", 1 + 125),currRow*bytesPerRow);
			currRow = 0;
		}
	}

	// Append fields
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}
	
	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}
	
	public long getAppendLastSamplesPerChunk()
	{
		return this.appendLastSamplesPerChunk;
	}
	
	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return this.appendLastFirstChunk;
	}
	
	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
