/*
 * Writes a stream's packets to an FLV file in batches. The first call prepares the file: it
 * appends after the file's last timecode, versions the file, or deletes it. It then writes a
 * header carrying metadata and an empty audio tag, and later calls append. Packets go either
 * straight through FLVUtils.writePackets or, when waiting for a video key frame is on, through an
 * interleave step. That step drops media until the first key frame, holds codec configuration
 * packets and rebases timestamps. Fields carry state between calls, so batches must arrive in
 * order, starting with isFirst. The final call writes the duration and notifies the application.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter {
    
    protected IMediaStream parent = null;
    protected MediaWriterItem mediaWriterItem = null;
    /**
     * Running timecodes for three channels, all seeded with the starting timecode on the first
     * call and handed to FLVUtils on each later write; in normal mode their largest value becomes
     * the duration.
     */
    protected long[] currentTCs = new long[3];
    protected long duration = 0;

    protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
    protected boolean versionFile = false;
    protected boolean waitForVideoKeyFrame = false;
    protected boolean audioWaitForVideoKeyFrame = false;
    protected boolean hitVideoKeyFrame = false;
    protected boolean waitForKeyFrameMode = false;
    /**
     * Largest timestamp written in key-frame wait mode, used as the duration there.
     */
    protected long waitForKeyDuration = 0;
    /**
     * Offset added to every rebased timestamp in wait mode: the existing file's last timecode when
     * appending, otherwise 0.
     */
    protected long waitForKeyStartTC = 0;
    protected boolean hitFirstRealFrame = false;
    /**
     * Codec configuration packets seen while waiting; each is written just before the first packet
     * of its type that gets through, at the same timestamp.
     */
    protected AMFPacket audioCodecConfig = null;
    protected AMFPacket videoCodecConfig = null;
    /**
     * Reset on each first call and cleared after the final call's notification, so the application
     * hears about completion once per run.
     */
    protected boolean notifyWriteComplete = true;
    /**
     * Timestamp of the first written packet; kept across calls so every later batch is rebased
     * against the same origin.
     */
    private long firstFrameTC = 0;
    
    public MediaWriterFLV() {
    }
    
    public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {
    	this.mediaWriterItem = mediaWriterItem;
    }

    public void setParent(IMediaStream parent) {
	this.parent = parent;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void writePackets(List buffers, List flags, List meta, List timecodes, List sizes, List types, List offsets, boolean isFirst, boolean isFinal) {
		File streamFile = parent.getStreamFileForWrite();
		boolean isAppend = parent.isAppend();
		String strMeta = null;
		int intMeta1 = -1;
		int intMeta2 = -1;
		
		if (isFirst) {
		    long firstTimecode = 0;
		    // A new file can't be appended to, so isAppend is forced off when the file is missing;
		    // when appending, timestamps continue from the file's last timecode.
		    if (streamFile.exists()) {
		    	if (isAppend) {
		    		firstTimecode = FLVUtils.getLastTC(streamFile);
		    	}
		    	else if (versionFile) {
		    		FileUtils.versionFile(streamFile);
		    	}
		    	else {
		    		try {
		    			streamFile.delete();
		    		} catch (Exception e) {
		    		}
		    	}
		    }
		    else {
		    	isAppend = false;
		    }
		    
		    currentTCs[0] = firstTimecode;
		    currentTCs[1] = firstTimecode;
		    currentTCs[2] = firstTimecode;
		    
		    waitForKeyStartTC = firstTimecode;
		    
		    notifyWriteComplete = true;
		}
		else {
			// Batches after the first always extend the file the first batch created.
			isAppend = true;
		}
		
		if (isFirst && waitForVideoKeyFrame) {
			// Audio is held back only when the flags list has more than two entries at the start.
			audioWaitForVideoKeyFrame = flags.size() > 2;
			waitForKeyFrameMode = true;
		}
	
		try {
			File streamFileParent = streamFile.getParentFile();

			if (streamFileParent == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", -66 - -55)+streamFile.getPath());
			}
			else if(!streamFileParent.exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", 7 + 109)+streamFile.getParentFile().getPath());
			}
			else if(streamFile.exists() && !streamFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.valueOf("", 29 * 39)+streamFile.getPath());
			}
			
		    //
		    // After all the checks, go ahead and write the file.
		    //
		    FileOutputStream bos = new FileOutputStream(streamFile, isAppend);
		
		    if (isFirst)
		    {
				boolean writeDummyAudioFirstPacket = true;
				// Header and dummy audio tag are written only to a fresh file, never when
				// appending.
				if (!isAppend)
				{
					boolean writeHeader = true;
					if (meta.size() > 0)
					{
						try
						{
							ByteBuffer metaData = (ByteBuffer)meta.get(0);
							if (metaData != null)
							{
								AMFDataList onMetaData = new AMFDataList(metaData);
								if (onMetaData != null && onMetaData.size() >= 2)
								{
									String key = onMetaData.getString(0);
									if (key != null)
									{
										// A leading entry matching this key is dropped so the
										// metadata name and its array sit at indexes 0 and 1.
										if (key.equalsIgnoreCase(Base64.valueOf("", 48 - 21)))
										{
											onMetaData.remove(0);
											key = onMetaData.getString(0);
										}
										
										if (key.equalsIgnoreCase(FileChunk.lastIndexOf(-52 - 61, "")))
										{
											AMFDataMixedArray metaDataArray = (AMFDataMixedArray)onMetaData.get(1);
											if (metaDataArray != null)
											{
												// Missing entries get defaults: a zero number, and
												// the current date formatted in the system's default
												// time zone and locale.
												if (!metaDataArray.containsKey(Base64.valueOf("", 224 / 40)))
													metaDataArray.put(FileChunk.lastIndexOf(10 - 3, ""), new AMFDataItem(0.0));
												if (!metaDataArray.containsKey(Base64.valueOf("", 85 - 61)))
												{
													Date date = new Date();
													FastDateFormat dateFormatter = FastDateFormat.getInstance(FileChunk.lastIndexOf(60 - 59, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
													String creationDateString = dateFormatter.format(date);
													metaDataArray.put(Base64.valueOf("", 34 - 51), new AMFDataItem(creationDateString));
												}
												
												if (!metaDataArray.containsKey(FileChunk.lastIndexOf(13 + 60, "")) && intMeta1 >= 0)
													metaDataArray.put(Base64.valueOf("", 784 / 236), new AMFDataItem(intMeta1));
												if (!metaDataArray.containsKey(Base64.valueOf("", 38 - -24)) && intMeta2 >= 0)
													metaDataArray.put(FileChunk.lastIndexOf(-105 + 108, ""), new AMFDataItem(intMeta2));
												if (!metaDataArray.containsKey(FileChunk.lastIndexOf(-27 - 1, "")) && strMeta != null)
													metaDataArray.put(FileChunk.lastIndexOf(410 / 131, ""), new AMFDataItem(strMeta));
												
												// The application may add entries to extraMetadata
												// here, before they are merged.
												if (parent != null)
		        									parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												if (extraMetadata != null)
												{
													Object[] params = new Object[1];
													// Each extra value is converted to AMF one at a time
													// and overwrites any entry of the same key; values
													// that convert to null are skipped.
													for(String key2 : extraMetadata.keySet())
													{
														params[0] = extraMetadata.get(key2);
														AMFData[] newParams = AMFUtils.convertParams(params);
														
														if (newParams != null)
															metaDataArray.put(key2, newParams[0]);
													}
												}
												
												int onMetaChunkType = 18;
												byte[] onMetaBytes = onMetaData.serialize();
												int onMetaSize = onMetaBytes.length;
												// A short header is followed by the rewritten
												// metadata as a type 18 tag at time 0.
												FLVUtils.writeShortHeader(bos);
												FLVUtils.writeChunk(bos, ByteBuffer.wrap(onMetaBytes), onMetaSize, 0, (byte)onMetaChunkType);
												writeHeader = false;
												// The consumed entry leaves meta, types and offsets
												// so the later write steps no longer see it.
												meta.remove(0);
												types.remove(0);
												if (offsets != null)
													offsets.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					
					// Any failure in parsing the metadata is swallowed and leaves writeHeader
					// true, so a full header with duration 0.0 and the extra metadata is written
					// instead.
					if (writeHeader)
					{
						FLVUtils.writeHeader(bos, 0.0, intMeta2, intMeta1, strMeta, extraMetadata);
					}
					
					if (buffers.size() != 0)
					{
						ByteBuffer audioData = (ByteBuffer)buffers.get(0);
						// The empty audio tag is skipped only when the first buffer already has
						// timecode 0 and zero length.
						if (((Long)timecodes.get(0)).longValue() == 0 && audioData.limit() == 0)
							writeDummyAudioFirstPacket = false;
					}
					
					if (writeDummyAudioFirstPacket)
						FLVUtils.writeChunk(bos, null, 0, currentTCs[0], (byte)8);
				}
		    }
		    
		    if (waitForKeyFrameMode)
		    {
            	// Packets are merged into one list and the input lists cleared, leaving nothing
            	// for a later write.
            	List<AMFPacket> packets = FLVUtils.interleavePackets(buffers, flags, meta, timecodes, sizes, types, offsets, currentTCs);
		    	
		    	buffers.clear();
		    	flags.clear();
		    	meta.clear();
		    	timecodes.clear();
		    	sizes.clear();
		    	types.clear();
		    	if (offsets != null)
		    		offsets.clear();
	
		    	for(AMFPacket packet : packets)
            	{
            		// Rebasing example: with firstFrameTC still 0, a first packet at 5000 gives ts
            		// 5000; the first-frame branch then stores 5000 and uses 0. A later packet at
            		// 5040 gives 40, written at waitForKeyStartTC + 40. Negative results are
            		// clamped to 0.
            		long ts = packet.getAbsTimecode() - firstFrameTC;
            		
    				if (ts < 0)
    					ts = 0;
    				
    				int size = packet.getSize();
    				int type = packet.getType();
    				int firstByte = 0;
    				if (size > 0)
    					firstByte = packet.getFirstByte();
    				
        			// FLV tag type 8 is audio.
        			if (type == 8)
        			{
        				// Audio is dropped until the first video key frame, except an AAC (codec
        				// 10) sequence header, marked by a second byte of 0, which is kept for
        				// later.
        				if (audioWaitForVideoKeyFrame)
            			{
            				if (size > 1)
        					{
        						int audioCodecId = FLVUtils.getAudioCodec(firstByte);
        						int secondByte = packet.getSecondByte();
        						if (audioCodecId == 10 && secondByte == 0)
        							audioCodecConfig = packet;
        					}
            				
            				continue;
            			}

            			if (!hitFirstRealFrame)
						{
            				firstFrameTC = ts;
            				ts = 0;
							hitFirstRealFrame = true;
						}
        				
            			if (audioCodecConfig != null)
            			{
            				writePacket(bos, audioCodecConfig, ts + waitForKeyStartTC);
            				audioCodecConfig = null;
            			}
	
            			writePacket(bos, packet, ts + waitForKeyStartTC);
            			waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
        			}
        			else if (type == 9)
        			{
        				if (size >= 2)
            			{
            				int secondByte = packet.getSecondByte();
            				// Two-byte video packets whose first byte has both the 0x40 and 0x10
            				// bits set and whose second byte is 0 or 1 are dropped unwritten.
            				if (size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
            					continue;
            			}
	
        				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
            			// Non-key video frames are dropped until the first key frame, keeping only
            			// an AVC (codec 7) sequence header, marked by a second byte of 0. That
            			// first key frame also releases audio.
            			if (waitForVideoKeyFrame && !hitVideoKeyFrame)
            			{
            				if (!isKeyFrame)
							{
            					if (size > 1)
            					{
            						int videoCodecId = FLVUtils.getVideoCodec(firstByte);
            						int secondByte = packet.getSecondByte();
            						if (videoCodecId == 7 && secondByte == 0)
            							videoCodecConfig = packet;
            					}
            					
								continue;
							}
	
            				hitVideoKeyFrame = true;
            				audioWaitForVideoKeyFrame = false;
            			}
	
            			if (!hitFirstRealFrame)
						{
            				firstFrameTC = ts;
            				ts = 0;
							hitFirstRealFrame = true;
						}
            			
            			if (videoCodecConfig != null)
            			{
            				writePacket(bos, videoCodecConfig, ts + waitForKeyStartTC);
            				videoCodecConfig = null;
            			}
            			
            			writePacket(bos, packet, ts + waitForKeyStartTC);
            			waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
        			}
        			else if (type == 18 || type == 15)
        			{
            			if (!hitFirstRealFrame)
						{
            				firstFrameTC = ts;
            				ts = 0;
							hitFirstRealFrame = true;
						}

        				AMFPacket updatePacket = FLVUtils.updateOnCuePointTimecode(packet, ts + waitForKeyStartTC);
        				if (updatePacket != null)
        					packet = updatePacket;
	
            			writePacket(bos, packet, ts + waitForKeyStartTC);
            			waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
        			}
            	}
		    }
		    else
		    {
		    	// Lets FLVUtils rewrite cue-point timecodes in data packets as it writes them in
		    	// normal mode.
		    	class TimecodeFixer implements IFLVWriterAdjustTimecode
		    	{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataType, long dataTC)
					{
	    				return FLVUtils.updateOnCuePointTimecode(dataBuffer, dataType, dataTC);
					}
		    	}
		    	TimecodeFixer timecodeFixer = new TimecodeFixer();
		    	FLVUtils.writePackets(bos, buffers, flags, meta, timecodes, sizes, types, offsets, currentTCs, timecodeFixer);
		    }
	
		    bos.flush();
		    bos.close();
		}
		catch (Exception e)
		{
			// Write failures are logged and do not stop the duration update below.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.valueOf("", 400 / 108)+streamFile.getPath()+Base64.valueOf("", 16 - -47)+e.toString());
			e.printStackTrace();
		}

		//
		// Update duration on the final write
		//
		
		if (isFinal)
		{
		    //
		    // Calculate duration
		    //
		    
		    if (waitForKeyFrameMode)
		    	duration = waitForKeyDuration;
		    else
		    {
		    	// Duration is the largest of the three running timecodes, in milliseconds; 65000
		    	// is written as 65.0 seconds.
		    	duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
		    }

		    FLVUtils.writeDuration(streamFile, duration / 1000.0d);
		    
            if (parent != null && notifyWriteComplete)
            {
            	parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
            	notifyWriteComplete = false;
            }
		}
    }

	/**
	 * Writes one packet as an FLV tag, using the buffer's limit as its size.
	 */
	private final void writePacket(OutputStream in, AMFPacket packet, long ts)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		
		FLVUtils.writeChunk(in, dataBuffer, dataBuffer.limit(), ts, (byte)packet.getType());
	}

    public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}
	
	/**
	 * Entries added here are merged into the header metadata on the next first write, replacing
	 * any entry of the same key.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

    public long getDuration() {
        return duration;
    }

}
