/*
 * Writes batches of audio, video and data packets from a stream into an FLV file, either starting
 * a new file or continuing an existing one. writePackets is the entry point: when its append
 * argument is true the call starts a write session, deciding whether to resume, version or delete
 * the existing file and writing a header, built from a leading metadata packet when one is
 * present. The packets then go either to FLVUtils.writePackets or, in wait-for-key-frame mode,
 * through an interleaved loop that drops frames until a video key frame arrives. Per-track
 * timecodes in currentTCs and firstFrameTC carry over between calls. When useTS is set, header
 * flags and duration are patched into the file after each call. setParent must be called before
 * writePackets, because parent is dereferenced at once.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes in milliseconds, indexed audio, video, data; passed to FLVUtils on every
	 * call and read back to compute the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest output timecode written in wait-for-key-frame mode; it replaces the currentTCs
	 * maximum as the duration in that mode.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode in wait-for-key-frame mode, so packets of a resumed
	 * file continue after the file's last tag.
	 */
	protected long waitForKeyStartTC = 0;
	
	protected boolean hitFirstRealFrame = false;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	/**
	 * Set back to true at each session start, so the write-complete notification fires once per
	 * session.
	 */
	protected boolean notifyWriteComplete = true;
	
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	
	/**
	 * Header flags read from a resumed file; they are ORed with the new session's flags so tracks
	 * recorded earlier stay flagged.
	 */
	protected byte audioVideoFlags = 0x00;
	
	public MediaWriterFLV()
	{
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
    public void setParent(IMediaStream stream)
    {
    	parent = stream;
    }

    /**
     * Absolute timecode of the first packet written in wait-for-key-frame mode, subtracted from
     * all later packets. Example: first frame at 5000 and next at 5040 with waitForKeyStartTC 0
     * are written at 0 and 40.
     */
    private long firstFrameTC = 0;
    
	/**
	 * @see IMediaWriter#writePackets(List, List, List, List, List, List, List, boolean, boolean)
	 */
    public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataAMFTypes, boolean append, boolean useTS)
    {
    	File outFile = parent.getStreamFileForWrite();

    	boolean resume = parent.isAppend();
    	
    	if (append)
    	{
    		long thisTC = 0;
    		
    		if (outFile.exists())
    		{
    			// Resuming seeds every track timecode from the file's last tag. Example: a file
    			// ending at 12000 ms makes new packets continue from 12000 rather than 0.
    			if (resume)
    			{
    				// also get last frame TC
    				thisTC = FLVUtils.getLastTC(outFile);
    				audioVideoFlags = FLVUtils.getHeaderFlags(outFile);
    			}
    			else
    			{
    				// Without resume the old file is versioned or deleted, thisTC stays 0 and the
    				// file is rewritten from scratch.
    				if(versionFile)
    					FileUtils.versionFile(outFile);
    				else
    					try{outFile.delete();}catch(Exception e){};
    			}
    		}
    		else
    			resume = false;
    		
    		currentTCs[0] = thisTC;
    		currentTCs[1] = thisTC;
    		currentTCs[2] = thisTC;
    		waitForKeyStartTC = thisTC;
    		notifyWriteComplete = true;
    	}
    	else
    		resume = true;
    	
    	// The mode is only switched on at session start; nothing in this class switches it off, so
    	// later calls keep using the interleaved path.
    	if (append && waitForVideoKeyFrame)
    	{
    		// only drop audio frames if video data is already in the first chunk; if not assume this is the key frame
    		audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
    		waitForKeyFrameMode = true;
    	}
    	
    	try
    	{
    		// These checks only log warnings; the open below is still attempted, and if it fails
    		// the exception is logged by the outer catch.
    		if (outFile.getParentFile() == null)
    			WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(27 * 5, "")+outFile.getPath());
    		else if (!outFile.getParentFile().exists())
    			WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.endsWith(88 + 87, "")+outFile.getParentFile().getPath());
    		else if (outFile.exists() && !outFile.canWrite())
    			WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.concat("", 47 * 11)+outFile.getPath());
    		
    		// resume true opens in append mode so existing tags are kept; false truncates or
    		// creates the file.
    		FileOutputStream fos = new FileOutputStream(outFile, resume);

    		if (append)
    		{
    			double durationToAdd = 0;
    			int width = -1;
    			int height = -1;
    			String videoCodecId = null;
    			

    			if (!resume)
    			{
    				boolean needsHeader = true;
    				
    		    	// A leading data packet becomes the file's header metadata when its first
    		    	// string matches a fixed name, optionally after one leading entry is dropped.
    		    	if (dataBuffers.size() > 0)
    		    	{
    		    		try
    		    		{
    		    			ByteBuffer buf = (ByteBuffer)dataBuffers.get(0);
	    		    		if (buf != null)
	    		    		{
	    		        		AMFDataList reqAMFDataList = new AMFDataList(buf);
	    		        		if(reqAMFDataList != null && reqAMFDataList.size() >= 2)
	    		        		{
	    		        			String firstProperty = reqAMFDataList.getString(0); 
	    		        			if (firstProperty != null)
	    		        			{
	    		        				if (firstProperty.equalsIgnoreCase(Base64.endsWith(-15 - -59, "")))
	    		        				{
	    		        					// drop the leading entry and read the next one
	    		        					reqAMFDataList.remove(0);
	    		        					firstProperty = reqAMFDataList.getString(0);
	    		        				}
	    		        				
	    		        				if (firstProperty.equalsIgnoreCase(JSON.concat("", 651 / 139)))
	    		        				{
			    		        			// If the second entry is not a mixed array the cast
			    		        			// throws, the empty catch swallows it, and a plain
			    		        			// header is written below instead.
			    		        			AMFDataMixedArray ma = (AMFDataMixedArray)reqAMFDataList.get(1);
			    		        			if (ma != null)
			    		        			{
				        						// Placeholder duration of 0; writeDuration
				        						// overwrites it after the packets are written when
				        						// useTS is set.
				        						if (!ma.containsKey(JSON.concat("", 14 + 72)))
				        							ma.put(JSON.concat("", 998 / 181), new AMFDataItem((double)0)); // we will update this when we close the file
				        						if (!ma.containsKey(Base64.endsWith(354 / 79, "")))
				        						{
				        							Date creationDate = new Date();
				        							String dateStr = FastDateFormat.getInstance(Base64.endsWith(20 + 38, ""), SystemUtils.defaultTimeZone, Locale.US).format(creationDate);
				        							ma.put(Base64.endsWith(38 - 22, ""), new AMFDataItem(dateStr));
				        						}
				        						if (!ma.containsKey(JSON.concat("", 75 + 81)) && width >= 0)
				        							ma.put(Base64.endsWith(35 * 43, ""), new AMFDataItem(width));
				        						if (!ma.containsKey(JSON.concat("", 34 - -42)) && height >= 0)
				        							ma.put(JSON.concat("", -62 - 14), new AMFDataItem(height));
				        						if (!ma.containsKey(JSON.concat("", 40 - -41)) && videoCodecId != null)
				        							ma.put(JSON.concat("", 927 / 162), new AMFDataItem(videoCodecId));
				        						// store extra metadata
				        						if (parent != null)
				        							this.parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);   
				        						if (extraMetadata != null)
				        						{
				        			        		// Each extra value is converted on its own through a
				        			        		// one-element array; a null conversion is skipped,
				        			        		// and a key already present in the array is
				        			        		// overwritten.
				        			        		Object[] extraProperties = new Object[1];
				        					    	Iterator<String> keys = extraMetadata.keySet().iterator();
				        					    	while(keys.hasNext())
				        					    	{
				        					    		String key = keys.next();
				        					    		
				        					    		extraProperties[0] = extraMetadata.get(key);
				        					    		
				        					    		AMFData[] params = AMFUtils.convertParams(extraProperties);
				        					    		if (params != null)
				        					    			ma.put(key, params[0]);
				        					    	}
				        						}
					    						// Written after a short file header as a script-data
					    						// tag (type 18) at timecode 0. The consumed packet
					    						// is removed from all parallel lists so it is not
					    						// written a second time.
					    						byte[] amf = reqAMFDataList.serialize();
					    						int size = amf.length;
					    	            		FLVUtils.writeShortHeader(fos);
					    						FLVUtils.writeChunk(fos, ByteBuffer.wrap(amf), size, 0, (byte)18);
					    						needsHeader = false;
					    						dataBuffers.remove(0);
					    						dataTCs.remove(0);
					    						if (dataAMFTypes != null)
					    							dataAMFTypes.remove(0);
			    		        			}
	    		        					
	    		        				}
	    		        			}
	    		        		}
	    		    		}
	    		    	}
	    	    		catch(Exception x)
	    	    		{
	    	    		}
	    	    	}
	    	    	
	    	    	// Fallback header with duration 0, width and height -1 and no codec id.
	    	    	if (needsHeader)
	    	    	{
	    	    		// write header w/o metadata
	    	    		FLVUtils.writeHeader(fos, durationToAdd, height, width, videoCodecId, extraMetadata);
	    	    	}
	    	    	// skip the empty initial audio chunk if the first audio packet is empty and has time = 0
	    	    	boolean writeFirstAudioPacket = true;
	    	    	// An empty first audio buffer at timecode 0 suppresses the extra empty audio
	    	    	// tag below.
	    	    	if (audioBuffers.size() != 0)
	    	    	{
	    	    		ByteBuffer buf = (ByteBuffer)audioBuffers.get(0);
	    	    		if (((Long)audioTCs.get(0)).longValue() == 0)
	    	    		{
	    		    		if (buf.limit()==0)
	    		    			writeFirstAudioPacket = false;
	    	    		}
	    	    	}
	    	    	if (writeFirstAudioPacket)
	    	    	{
	    	    		hasAudio = true;
	    				// An empty audio tag (type 8) at the current audio timecode; hasAudio is
	    				// set so the header flags include audio.
	    				FLVUtils.writeChunk(fos, null, 0, currentTCs[0], (byte)0x08);
	    	    	}
	    		}
    		}
    		
    		if (waitForKeyFrameMode)
    		{
    			// interleave all incoming packets into a single list
    			List muxedBuffers = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTCs, videoTCs, dataTCs, dataAMFTypes, currentTCs);
    			audioBuffers.clear();
    			videoBuffers.clear();
    			dataBuffers.clear();
    			audioTCs.clear();
    			videoTCs.clear();
    			dataTCs.clear();
    			if (dataAMFTypes != null)
    				dataAMFTypes.clear();
    			
    			Iterator<AMFPacket> it = muxedBuffers.iterator();
    			while(it.hasNext())
    			{
    				AMFPacket amfPacket = it.next();
    				
    				// offset the start time
    				long timecode = amfPacket.getAbsTimecode() - this.firstFrameTC;
                	if (timecode < 0)
                		timecode = 0;
    				
    				int size = amfPacket.getSize();
    				int amfType = amfPacket.getType();
    				
    				int byte1 = size > 0 ? amfPacket.getFirstByte() : 0;
    				
    				if (amfType == 8)
    				{
    					// Audio is dropped while waiting for a key frame. An AAC sequence header
    					// (codec 10, packet type 0) is kept and written just before the first
    					// audio frame that passes.
    					if (this.audioWaitForVideoKeyFrame)
    					{
    						// check for audio codec config
        					if (size > 1)
        					{
            					int audioCodecId = FLVUtils.getAudioCodec(byte1);
            					int flvCode = amfPacket.getSecondByte();
    
    	            			if (audioCodecId == 10 
    	            					&& flvCode == 0)	
    	            			{
    	            				this.audioCodecConfig = amfPacket;
    	            			}
        					}   					
    						continue;
    					}

    					// Whichever packet type is written first fixes firstFrameTC for all tracks
    					// and is itself written at waitForKeyStartTC.
    					if (!hitFirstRealFrame)
    					{
    						// offset all timecodes on the first frame
        					firstFrameTC = timecode;
        					timecode = 0;
        					hitFirstRealFrame = true;
    					}

    					if (this.audioCodecConfig != null)
    					{
    						writePacket(fos, this.audioCodecConfig, timecode+waitForKeyStartTC);
    						this.audioCodecConfig = null;
    					}
    					
		        		// regular audio frame
    	    			writePacket(fos, amfPacket, timecode+waitForKeyStartTC);
    	    			// Tracks the highest written timecode; with waitForKeyStartTC 12000 and a
    	    			// frame at 300 this becomes 12300.
    	    			waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
    		    		hasAudio = true;
    		    		continue;
    				}
    				else if (amfType == 9)
    				{
    					if (size>=2)
    					{
	    					int flvCode = amfPacket.getSecondByte();
	    					// A two-byte video packet with bits 0x50 set in its first byte and a
	    					// second byte of 0 or 1 carries no picture and is skipped without
	    					// affecting timing.
	    					if (size == 2
	    							&& (byte1 & 0x50) == 0x50
	    							&& (flvCode == 0 || flvCode == 1))
	    					{
	    						// this is a "filler" video packet - ignore it!
	    						continue;
	    					}
    					}
    					
    					boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	    				// Before the first key frame, non-key frames are dropped but an AVC
	    				// sequence header (codec 7, packet type 0) is held. The first key frame
	    				// ends the wait for both video and audio.
	    				if (waitForVideoKeyFrame && !hitVideoKeyFrame)
	    				{
	    					if (!isVideoKeyFrame)
	    					{
	            				// check for video codec config
	            				if (size > 1)
	            				{
	    	            			int videoCodecId = FLVUtils.getVideoCodec(byte1);
	    	        				int flvCode = amfPacket.getSecondByte();

		        					if (videoCodecId == 7
		        							&& flvCode == 0)
		        					{
		        						this.videoCodecConfig = amfPacket;
		        					}
		    					}
		        				continue;
	    					}
	    					else
	    					{
	    						hitVideoKeyFrame = true;
			    				if (waitForVideoKeyFrame && audioWaitForVideoKeyFrame)
			    					audioWaitForVideoKeyFrame = false;
	    					}
	    				}
	    				
    					if (!hitFirstRealFrame)
    					{
    						// offset all timecodes on the first frame
        					firstFrameTC = timecode;
        					timecode = 0;
        					hitFirstRealFrame = true;
    					}

    					if (this.videoCodecConfig != null)
    					{
    						writePacket(fos, this.videoCodecConfig, timecode+waitForKeyStartTC);
    						this.videoCodecConfig = null;
    					}
    					
	    				// regular video frame
    	    			writePacket(fos, amfPacket, timecode+waitForKeyStartTC);
    	    			waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
    		    		hasVideo = true;
    		    		continue;
    	    		
    				}
    				else if (amfType == 18 || amfType == 15)
    				{
    					if (!hitFirstRealFrame)
    					{
    						// offset all timecodes on the first frame
        					firstFrameTC = timecode;
        					timecode = 0;
        					hitFirstRealFrame = true;
    					}

    					// Data packets (types 18 and 15) get their embedded cue-point time
    					// rewritten to the output timecode when FLVUtils returns a new packet;
    					// otherwise the original is written.
    					AMFPacket updatedAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+waitForKeyStartTC);
				    	if (updatedAMFPacket != null)
				    		amfPacket = updatedAMFPacket;

    					writePacket(fos, amfPacket, timecode+waitForKeyStartTC);
    	    			waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
		    			continue;
    				}
    				// Packets of any other type are dropped.
    				continue;
    			}
    		}
    		else
    		{
    			// check to see if we have audio or video data for the header
    			hasAudio |= audioBuffers != null && !audioBuffers.isEmpty();
    			// hasAudio accumulates across calls and keeps the mark set for the empty audio
    			// tag, while hasVideo reflects only this call's buffers.
    			hasVideo = videoBuffers != null && !videoBuffers.isEmpty();
    			
    			// Adapter that lets FLVUtils.writePackets rewrite cue-point times in data buffers
    			// to their output timecodes.
    			class MyTimecodeFixer implements IFLVWriterAdjustTimecode
    	 		{
    	 			public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int messageType, long timecode)
    	 			{
    	 	    		return FLVUtils.updateOnCuePointTimecode(dataBuffer, messageType, timecode);
    	 			}
    	 		}

    			FLVUtils.writePackets(fos, audioBuffers, videoBuffers, dataBuffers, audioTCs, videoTCs, dataTCs, dataAMFTypes, currentTCs, new MyTimecodeFixer());
    		}
    		fos.flush();
    		fos.close();
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.endsWith(-65 - -43, "")+ outFile.getPath()+Base64.endsWith(-49 - 38, "")+e.toString());
    		e.printStackTrace();
    	}
    	
    	// update header metadata: duration, header flags
    	if (useTS)
    	{
	    	// FLV header flag bits: 0x04 audio, 0x01 video. Example: a resumed file flagged 0x04
	    	// that now receives video becomes 0x05.
	    	byte lastFlags = 0x00;
	    	if (hasAudio)
	    		lastFlags |= 0x04;
	    	if (hasVideo)
	    		lastFlags |= 0x01;
	    	
	    	FLVUtils.writeHeaderFlags(outFile, (byte)(audioVideoFlags | lastFlags));
	    	
	    	// currentTC[0] = audio, currentTC[1] = video, currentTC[2] = data
	    	if (waitForKeyFrameMode)
	    		duration = waitForKeyDuration;
	    	else
	    		duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
	    	// Duration is stored in seconds; 12345 ms is written as 12.345.
	    	FLVUtils.writeDuration(outFile, (double)duration/1000.0);
	    	
	    	// Fires once per session because the flag is cleared here and only set again when a
	    	// new session starts.
	    	if (parent != null && notifyWriteComplete)
	    	{
	    		this.parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outFile);
	    		notifyWriteComplete = false;
	    	}
    	}
    }
    
	/**
	 * Writes the packet's whole buffer, up to its limit, as one tag of the packet's own type at
	 * timestamp ts.
	 */
	private final void writePacket(OutputStream outStream, AMFPacket amfPacket, long ts)
	{
		ByteBuffer chunkBuf = amfPacket.getDataBuffer();
		FLVUtils.writeChunk(outStream, chunkBuf, chunkBuf.limit(), ts, (byte)amfPacket.getType());
	}

	public Map getExtraMetadata()
	{
		return this.extraMetadata;
	}

	/**
	 * Replaces the map merged into the header of the next new file; entries added through
	 * putMetaData go into whichever map is current.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata; 
	}

	public boolean isVersionFile()
	{
		return this.versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile; 
	}

	public void putMetaData(String key, AMFData amfData)
	{
		this.extraMetadata.put(key, amfData); 
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Duration in milliseconds as computed by the last call made with useTS set; 0 before any such
	 * call.
	 */
	public long getDuration()
	{
		return duration;
	}

}
