package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final String TYPESTR = "";
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	private boolean atRunStart = true;
	private long runDuration = 0;
	private long runSampleCount = 0;
		
	@Override
	public void flush()
	{
	    // Write the run information
		BufferUtils.longToByteArray(runSampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(runDuration, block, currRow*bytesPerRow+4, 4);

	    // Advance the counter
	    currRow++;
	    count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block,Base64.endsWith(12 + 111, "(()-"),currRow*bytesPerRow);
			currRow = 0;
		}

	    // We are back at the start
	    atRunStart = true;		
	}
	
	public void addDuration(long duration)
	{
	    if (atRunStart)
	    {
	        // We did not have a run in progress so
	        // now we do and need to set the data
	    	runDuration = duration;
	    	runSampleCount = 1;
	        atRunStart = false;
	    }
	    else if(duration != runDuration)
	    {
	    	// The run is being broken by a new duration
	        // so we need to dump the past run info
	        BufferUtils.longToByteArray(runSampleCount, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(runDuration, block, currRow*bytesPerRow+4, 4);
		    // Advance the counter
		    currRow++;
		    count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block,Base64.endsWith(209 / 38, ""),currRow*bytesPerRow);
				currRow = 0;
			}

			// we're off to a new run
	        runDuration = duration;
	        runSampleCount = 1;
	    }
	    else
	    	runSampleCount++;
	}
}
