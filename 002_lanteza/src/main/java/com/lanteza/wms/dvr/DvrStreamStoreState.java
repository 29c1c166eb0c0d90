/*
 * Holds five flags of a DVR stream store: recording, recording paused, live, can record and can
 * play. serialize and deserialize convert them to and from two bytes: a format byte written as 1
 * and skipped on reading, then one byte with one bit per flag. isCanRecord and canRecord return
 * the same field, as do isCanPlay and canPlay.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * If writing fails, the bytes written so far are returned.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outStream));
		return outStream.toByteArray();
	}
	
	public void serialize(DataOutputStream outStream)
	{
		try
		{
			outStream.writeByte(1);
			
			// Each flag has its own bit, so adding works like OR; for example, recording plus
			// canPlay gives 0x01 + 0x10 = 0x11, and all five flags give 0x1F.
			byte bits = 0x00;
			bits += recording ? 0x01 : 0x00;
			bits += recordingPaused ? 0x02 : 0x00;
			bits += live ? 0x04 : 0x00;
			bits += canRecord ? 0x08 : 0x00;
			bits += canPlay ? 0x10 : 0x00;
			outStream.writeByte(bits);
		}
		catch(Exception ex)
		{
			// Write errors are logged and not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 5-(-9))+ex.toString());
			ex.printStackTrace();
		}
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * Reading starts at the buffer's current position and moves it forward two bytes; a buffer
	 * with fewer than two remaining bytes throws, which is caught here, so null is returned.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer inBuffer)
	{
		try
		{
			// format version byte, not used
			inBuffer.get();
			
			byte bits = inBuffer.get();
			// Only the low five bits are read, and any higher bits are ignored.
			boolean recording = (bits & 0x01) == 0x01;
			boolean recordingPaused = (bits & 0x02) == 0x02;
			boolean live = (bits & 0x04) == 0x04;
			boolean canRecord = (bits & 0x08) == 0x08;
			boolean canPlay = (bits & 0x10) == 0x10;
			
			DvrStreamStoreState state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
			return state;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 479 / 79)+ex.toString());
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(17 - -20,""), recording, recordingPaused, live, canRecord, canPlay);
	}
	
	
}
