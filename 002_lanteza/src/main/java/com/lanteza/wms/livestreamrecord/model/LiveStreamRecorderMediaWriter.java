/*
 * Records a live stream by reading packets from the stream's play list and handing them to a media
 * writer chosen by type. startRecording resets the state, opens the writer and starts a daemon
 * LiveStreamRecorderWorker. Each work pass, done under writeLock, finds where the last pass
 * stopped by sequence number and picks a start packet once. It then rebases timecodes, adds codec
 * config packets before the first audio and video frames, and batches packets in a WriterContext
 * whose flush passes them to the writer. Publish and unpublish events reset the state and reopen
 * or close the writer, while the segment and split methods only log a warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase {
	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;
	/**
	 * Holds one pass's packets for each track as paired lists: entry i of a buffer list belongs
	 * with entry i of the matching timecode list.
	 */
	class WriterContext {
		
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		/**
		 * Counts packets added across all three tracks since the last flush; flush skips the write
		 * when this is zero unless forced.
		 */
		int pendingCount;
		LiveStreamRecorderMediaWriter recorder = LiveStreamRecorderMediaWriter.this;
		
		public void addAudio(ByteBuffer buf, long timecode)
		{
			audioBuffers.add(buf);
			audioTimecodes.add(timecode);
			pendingCount++;
		}
		
		public void addVideo(ByteBuffer buf, long timecode)
		{
			videoBuffers.add(buf);
			videoTimecodes.add(timecode);
			pendingCount++;
		}
		
		public void addData(ByteBuffer buf, long timecode)
		{
			dataBuffers.add(buf);
			dataTimecodes.add(timecode);
			pendingCount++;
		}
		
		/**
		 * Writes only when a writer exists and packets are pending or ignoreThreshold forces it.
		 * headerPending is passed so the first write after a reset carries the header, and it is
		 * then cleared. The lists are cleared even when no writer exists, so packets gathered then
		 * are dropped.
		 */
		final void flush(boolean ignoreThreshold)
		{	
			if (recorder.mediaWriter != null && (pendingCount > 0 || ignoreThreshold))
			{
				recorder.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, recorder.headerPending, ignoreThreshold);
				recorder.headerPending = false;
			}
			
			pendingCount=0;
			
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	
	/**
	 * Added to every rebased timecode. resetState sets it to the last written timecode so output
	 * after a republish carries on: if the last timecode was 5000, the next stream's first packet
	 * is written at 5000.
	 */
	private long timecodeOffset=0;
	/**
	 * Absolute timecode of the chosen first packet; -1 means none has been chosen yet and work
	 * searches for one.
	 */
	private long startTimecode=-1;
	private boolean waitForVideoKeyFrame=true;

	/**
	 * Sequence number of the last packet examined, used to resume in the play list; -1 means start
	 * afresh.
	 */
	private long lastSeq=-1;
	private long lastTimecode=-1;
	/**
	 * These two counters are used only by the start-packet search and persist across passes until
	 * a reset.
	 */
	private int  videoFrameCount = 0;
	private int  mediaPacketCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	boolean headerPending = true;
	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String writerType = null;
	
	public void setMediaWriterType(String type)
	{
		this.writerType = type;
	}
	
    /**
     * Forces a final flush so buffered packets and a pending header reach the writer before the
     * reference is dropped.
     */
    private final void closeMediaWriter()
    {
		writerContext.flush(true);
		mediaWriter = null;
    }
    
    /**
     * The stream's append flag is set before the factory picks the writer from the vhost's writers
     * by writerType; the writer gets the current key-frame setting.
     */
    private final void openMediaWriter(boolean appendMode)
    {
		stream.setAppend(appendMode);	
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), writerType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    }
    
	/**
	 * The quit request is made under writeLock, so it cannot land in the middle of a work pass
	 * that holds the lock. With wait set, it polls every millisecond until the worker stops
	 * running, logging any interruption and carrying on.
	 */
	private final void stopWorker(boolean wait) 
	{
		
		synchronized(writeLock)
		{
			if(worker != null)
				worker.quit();
		}
		
		if(worker != null && wait)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr+""+Base64.endsWith(71 + 25, "")+e.toString());
				}
			}
		}
		
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append) 
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String outputFile, boolean append) 
	{
		startRecording(stream, outputFile, append, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> segmentSchedule, long segmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr+""+JSON.concat("", 55 * 41));
	}
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> segmentSchedule, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr+""+JSON.concat("", 39 * 27));
	}
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> segmentSchedule, String segmentSchedulePropertyName)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr+""+JSON.concat("", 53 * 23));
	}
	@Override
	public void startRecording(IMediaStream stream, String baseFile, boolean append, Map<String, Object> segmentSchedule, int segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr+""+JSON.concat("", 87 + 109));
	}

	/**
	 * Stops any earlier worker without waiting, then flushes and drops the earlier writer before
	 * resetting the timing state. If outputFile is null, the path comes from the stream's write
	 * file. Any exception is logged, and the worker is then not started.
	 */
	@Override
	public void startRecording(IMediaStream stream, String outputFile, boolean append, Map<String, Object> segmentSchedule) 
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeMediaWriter();
			
	        this.stream = stream;
	        this.setAppendFile(append);
	        
	        if (outputFile == null) {
	        	this.setFilePath( stream.getStreamFileForWrite().getAbsolutePath() );
	        } else {
	        	this.setFilePath(outputFile);
	        }
	      
	        this.currentOutputFile = this.getFilePath();
	        
	        streamNotifier = new LiveStreamRecordActionNotifier(this);
	        this.stream.addClientListener(streamNotifier);

	        startTimecode=-1;
	        waitForVideoKeyFrame=true;

	        lastSeq=-1;
	        lastTimecode=-1;
	        timecodeOffset=0;

	        videoFrameCount = 0;
	        mediaPacketCount = 0;
	        
	        openMediaWriter(isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr+""+Base64.endsWith(-66 - 48, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stops the segment schedule if there is one, then waits for the worker to finish.
	 */
	@Override
	public void stopRecording() 
	{
		try
		{
			if (getSegmentSchedule() != null) 
			{
				getSegmentSchedule().stop();
			}
		
			stopWorker(true);
			worker = null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr+""+JSON.concat("", 7 * 17)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow() 
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr+""+JSON.concat("", 615 / 97));
	}

    /**
     * Keeps lastTimecode as the new offset before clearing it, so the timeline continues across
     * resets; the config and header flags are set so they are sent again.
     */
    private final void resetState()
    {
    	synchronized(writeLock)
    	{
	        if (lastTimecode!=-1)
	        {
	        	timecodeOffset = lastTimecode;
	        }
	        
	        startTimecode = -1;
	        waitForVideoKeyFrame=true;
	
	        lastSeq=-1;
	        lastTimecode = -1;
            videoFrameCount = 0;
            mediaPacketCount = 0;

            needAudioConfig = true;
            needVideoConfig = true;
            
	        headerPending = true;
    	}
    }
    
    /**
     * Opens in append mode so a new publish continues the same output.
     */
    @Override
    public void onPublish()
    {
    	synchronized(writeLock)
    	{
	        resetState();
	        openMediaWriter(true);
	    }
    }	

    @Override
    public void onUnPublish()
    {
    	synchronized(writeLock)
    	{
	    	// Closing first flushes buffered packets with the old header state before resetState
	    	// sets headerPending again.
	    	closeMediaWriter();
	        resetState();
    	}
    }
	    
	/**
	 * Flushes and drops the writer, then detaches the listener that startRecording added.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeMediaWriter();
	    }
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier=null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			
			if (stream == null || mediaWriter == null)
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return; 
	
			int count = playPackets.size();
			if (count == 0)
				return;
			
			int idx=0;
	
			long seq = playPackets.get(0).getSeq();
			// Resumes just after the last packet seen: with lastSeq 104 and the first packet at
			// seq 100, idx is 5. A negative value means the list has moved past lastSeq, so it
			// starts at 0; idx at or above count means nothing is new.
			idx = (lastSeq==-1)?0:(int) (lastSeq-seq+1);
			if (idx < 0)
				idx = 0;
			
			if (idx < count)
			{
				// search backwards for the packet to start recording from
				if (startTimecode==-1)
				{
					// Walks from newest to oldest. Without start-on-key-frame it takes the newest
					// media packet; otherwise it takes the newest video key frame, or an audio
					// packet once more than 20 media packets have been seen with no video. If
					// nothing qualifies, idx ends at -1 and nothing is written this pass. On
					// success idx points at the start packet.
					for(idx=count-1;idx >= 0;idx--)
					{
						AMFPacket pkt = playPackets.get(idx);
						int mediaType = pkt.getType();
						if (mediaType==9 || mediaType==8)
						{
							mediaPacketCount++;
							
							if (!isStartOnKeyFrame())
							{
								startTimecode = pkt.getAbsTimecode();
								break;
							}
							if (mediaType==9)
							{
								videoFrameCount++;
								if (FLVUtils.isVideoKeyFrame(pkt))
								{
									startTimecode = pkt.getAbsTimecode();
									break;
								}
							}
							else if (videoFrameCount == 0 && mediaPacketCount > 20)
							{
								startTimecode = pkt.getAbsTimecode();
								break;
							}
						}
					}
				}
				
				if (startTimecode >= 0)
				{
					for(;idx < count;idx++)
					{
						AMFPacket pkt = playPackets.get(idx);
						int mediaType = pkt.getType();
	
						// Set before any filtering so skipped packets are not visited again next
						// pass.
						lastSeq = pkt.getSeq();
						int packetSize = pkt.getSize();
						if (!isRecordData() && !(mediaType==9 || mediaType==8))
							continue;
						
						boolean writeData = true;
						if (mediaType==9)
						{
							if (packetSize >= 2)
							{
								int frameType = pkt.getFirstByte();
								int avcType = pkt.getSecondByte();
								// Two-byte video packets whose first byte has the 0x50 bits set
								// and whose second byte is 0 or 1 are dropped.
								if (packetSize == 2 && ((frameType & 0x50) == (5<<4)) && (avcType==0x00 || avcType==0x01))
								{
									writeData = false;
								}
							}
						}
						if (!writeData)
							continue;
						
						// Packets older than the start packet come out negative and are dropped:
						// with a start of 10000, a packet at 10040 becomes 40 before the offset is
						// added.
						long timecode = pkt.getAbsTimecode()-startTimecode;
						if (timecode < 0)
						{
							continue;
						}
						lastTimecode = timecode + timecodeOffset;
	
						if (mediaType==8)
						{
							// Checked only on the first audio packet after a reset: the flag is
							// cleared whatever the codec or outcome. The config packet then goes
							// out ahead of that packet with the same timecode.
							if (needAudioConfig)
							{
								int audioCodec = FLVUtils.getAudioCodec(pkt.getFirstByte());
								if (audioCodec == 0x0A)
								{
									try
									{
										AMFPacket audioCodecConfigFrame = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
										if (audioCodecConfigFrame != null)
										{
											writerContext.addAudio(audioCodecConfigFrame.getDataBuffer(), lastTimecode);
										}
									}
									catch (Exception e) 
									{
										WMSLoggerFactory.getLogger(logClass).error(contextStr+""+JSON.concat("", 194 / 39)+e.toString());
									}
								}
								needAudioConfig = false;
							}
						}
						else if (mediaType==9)
						{
							if (needVideoConfig)
							{
								int videoCodec = FLVUtils.getVideoCodec(pkt.getFirstByte());
								if (videoCodec == 0x07)
								{
									try
									{
										AMFPacket videoCodecConfigFrame = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
										if (videoCodecConfigFrame != null)
										{
											writerContext.addVideo(videoCodecConfigFrame.getDataBuffer(), lastTimecode);
										}
									}
									catch (Exception e) 
									{
										WMSLoggerFactory.getLogger(logClass).error(contextStr+""+Base64.endsWith(325 / 68, "")+e.toString());
									}
								}
								needVideoConfig = false;
							}
						}
	
						// Types 18 and 15 have their embedded timecode rewritten to the output
						// timecode; if the update returns null, the original packet is kept.
						if (mediaType==18 || mediaType==15)
						{
							AMFPacket newPkt = FLVUtils.updateOnCuePointTimecode(pkt, lastTimecode);
							if (newPkt != null)
								pkt=newPkt;
						}
						
						switch(mediaType)
						{
							case 8:
								writerContext.addAudio(pkt.getDataBuffer(), lastTimecode);
								break;
							case 9:
								writerContext.addVideo(pkt.getDataBuffer(), lastTimecode);
								break;
							default:
								writerContext.addData(pkt.getDataBuffer(), lastTimecode);
								break;
						}
					}
				}
				
				// Runs on every pass that had new packets, even if all of them were filtered out;
				// an empty batch is not written.
				writerContext.flush(false);
			}
		}
	}
}
