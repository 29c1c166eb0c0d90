/*
 * Assembles audio, video and data messages from fragments into whole packets, queues them per
 * track and hands them in timestamp order to a MediaStreamRecordWriter, which runs as a task on a
 * one-thread executor. Callers feed fragments through the addXxxData methods; each completed
 * packet goes to the matching addXxxPacket, which enqueues it under queueLock and then calls
 * commitPending. commitPending releases packets that have waited longer than the chunk time and
 * forces out any that have waited one and a half times that. publish drains every queue through
 * commitAll, waits on the writer's monitor while it reports running, then resets all state. Codec
 * ids are guarded separately by codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default chunk time in milliseconds, used unless a stream property overrides it;
	 * commitPending uses the larger of this value and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap per track queue; once a queue holds this many packets, further packets for that
	 * track are dropped until it shrinks.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;
	
	/**
	 * One complete message; delta is the time since the previous packet on the same track, or the
	 * packet's absolute time when it is the first, and arrivalTime is the wall clock at
	 * construction, which commitPending uses to measure how long the packet has waited.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1;
		long delta = -1;
		long arrivalTime = -1;
		
		public RecordPacket(ByteBuffer buffer, long timestamp, long delta, int type)
 		{
 			this.buffer = buffer;
 			this.timestamp = timestamp;
 			this.delta = delta;
 			this.type = type;
 			arrivalTime = System.currentTimeMillis();
 		}
 
 		public RecordPacket(ByteBuffer buffer, long timestamp, long delta)
 		{
 			this(buffer, timestamp, delta, -1);
 		}
	}

	/**
	 * One batch of packets removed from the queues in a single commit pass, with each track's list
	 * kept in removal order; firstTimestamp holds the timestamp of the first packet added to any
	 * of the three lists.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		boolean inited = false;
		long firstTimestamp = -1;
 
 		/**
 		 * Creates all three lists together on first use, so a batch that never received a packet
 		 * stays uninited and callers skip commit for it.
 		 */
 		public void init()
		{
			if (!inited)
			{
				audioPackets = new ArrayList<RecordPacket>();
				videoPackets = new ArrayList<RecordPacket>();
				dataPackets = new ArrayList<RecordPacket>();
				inited = true;
			}
		}
 
 		public void addAudio(RecordPacket recordPacket)
		{
			init();
			audioPackets.add(recordPacket);
			// The -1 sentinel means unset; only the first packet added, whichever track it belongs
			// to, sets the value.
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}
 
 		public void addVideo(RecordPacket recordPacket)
		{
			init();
			videoPackets.add(recordPacket);
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}
 
 		public void addData(RecordPacket recordPacket)
		{
			init();
			dataPackets.add(recordPacket);
			if (firstTimestamp < 0)
				firstTimestamp = recordPacket.timestamp;
		}
 
 		public boolean isInited()
		{
			return inited;
		}
	}

	IMediaStream mediaStream = null;

	/**
	 * Packets still being filled from fragments; null means no packet is in progress for that
	 * track.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	
	/**
	 * Per-track FIFO queues in arrival order, read and written only under queueLock; resetRecord
	 * swaps in fresh lists rather than clearing them.
	 */
	private List<RecordPacket> audioQueue = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoQueue = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataQueue = new LinkedList<RecordPacket>();
	private Object queueLock = new Object();

	/**
	 * Timestamp of the last completed packet per track; -1 means none yet, which makes the next
	 * packet's delta equal its absolute time.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	
	/**
	 * Stays true until the first batch reaches commit, and that single batch is flagged to the
	 * writer as the first.
	 */
	private boolean firstCommit = true;
	/**
	 * Set once the first packet of a track has been rebased against baseTime in commit, so later
	 * packets keep their plain deltas.
	 */
	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;
	private long baseTime = -1;
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
 
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * publishing decides whether completed packets are queued at all; receiving decides whether
	 * the commit methods do anything, so packets queued before startPublishing wait until it is
	 * called.
	 */
	private boolean publishing = true;
	private boolean receiving = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;	
	
	private boolean debugLogging = false;
	/**
	 * True means the next queue overflow logs a warning; it is cleared after one warning and only
	 * resetRecord sets it again, so all three tracks share one warning per reset.
	 */
	private boolean queueFullWarned = true;
	
	public RecordReceiver(IMediaStream stream)
	{
		mediaStream = stream;
	}
 
 	/**
 	 * Reads overrides for debug logging, the queue cap and the chunk time from the stream
 	 * properties; when the stream has no properties the defaults stay in place.
 	 */
 	public void init()
 	{
 		publishing = true;
 
 		WMSProperties props = mediaStream.getProperties();
		if (props != null)
		{
			debugLogging = props.getPropertyBoolean(Base64.endsWith(81+89, ""), debugLogging);
			maxWaitingPackets = props.getPropertyInt(JSON.concat("", -65-58), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.concat("", 14+21), chunkTime);
		}
 	}
 
 	/**
 	 * Created lazily; with a core and maximum size of 1 and an unbounded queue, at most one writer
 	 * task runs at a time, and the worker may be released after 3000 ms of idleness.
 	 */
 	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()); 
		}
		return executor;
	}
 
 	/**
 	 * shutdown lets already submitted tasks finish; the field is nulled so the next getExecutor
 	 * call builds a new executor.
 	 */
 	private final void stopExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(60-48, "") + e.toString());
			}
		}
		executor = null;
	}
 
	/**
	 * Picks the writer registered for the stream's lowercased extension and applies versionFile
	 * and waitForVideoKeyFrame, so those setters must be called before the first packet triggers
	 * writer creation.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream) 
	{
		String ext = mediaStream.getExt().toLowerCase();
		IMediaWriter writer = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), ext, mediaStream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}
 
	/**
	 * A publishing flag of false means a previous publish ended, so queues and timing state are
	 * cleared before receiving starts again.
	 */
	public void startPublishing()
	{
		if (!publishing)
		{
			resetRecord();
		}
		
		publishing = true;
		receiving = true;
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Leaves partial fragment buffers, the executor and codec ids untouched; nulling mediaWriter
	 * makes the next packet create a new writer through ensureRecordWriter.
	 */
	public void resetRecord()
	{
		synchronized(queueLock)
		{
			audioQueue = new LinkedList<RecordPacket>();					// reset packet lists
			videoQueue = new LinkedList<RecordPacket>();
			dataQueue = new LinkedList<RecordPacket>();
		}
		queueFullWarned = true;
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;

		firstCommit = true;
 
 		audioStarted = false;
		videoStarted = false;
		dataStarted = false;
 
 		baseTime = -1;
 
 		mediaWriter = null;
		recordWriter = null;
	}
 
 	/**
 	 * Does nothing once a writer exists; if creation throws, the error is logged, and the commit
 	 * methods return early while recordWriter is null.
 	 */
 	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 98-29) + e.toString());
			e.printStackTrace();
		}
	}
 
 	/**
 	 * Any unfinished video packet is discarded when a new one starts, so its bytes never reach the
 	 * queue.
 	 */
 	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 51*29));
			videoBuffer = null;
		}
	}
 
 	/**
 	 * inlen is the size of this fragment and len the size of the whole packet; the buffer is sized
 	 * to len on the first fragment and the packet completes when its position reaches len, while a
 	 * fragment that would overrun len makes put throw, which is logged.
 	 */
 	public void addVideoData(byte[] carray, int offset, int inlen, int len, long time)
	{
		ensureRecordWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(len);
	
			videoBuffer.put(carray, offset, inlen);
			
			if (videoBuffer.position() == len)
			{		
				if (len > 0)
				{
					// The low nibble of the first byte is stored as the codec id; for example a
					// first byte of 0x17 gives 0x17 & 0x0F = 7.
					int videoCodecId = videoBuffer.get(0) & 0x0F;
					synchronized(codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				addVideoPacket(time);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(39+75, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(532/173, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles data messages the same way; once complete, the packet is parsed as an AMF list,
	 * and when its first two strings match a fixed name and value it is treated as metadata, so
	 * its entries go to the media writer and the packet itself is not queued.
	 */
	public void addDataData(byte[] carray, int offset, int inlen, int len, long time)
	{
		ensureRecordWriter();
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(len);
	
			dataBuffer.put(carray, offset, inlen);
			
			if (dataBuffer.position() == len)
			{
				boolean isKeyframe = true;
				
				try
				{
					// The buffer was allocated at exactly len bytes, so the backing array covers
					// the whole message.
					dataBuffer.flip();
					byte buffer[] = dataBuffer.array();
					
					if (buffer != null && buffer.length > 0)
					{
						int bo = 0;
						// A single leading zero byte is skipped before AMF decoding starts.
						if (buffer[bo] == 0)
							bo++;
	
						AMFDataList list = new AMFDataList(buffer, bo, buffer.length - bo);
						if (list.size() >= 3 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.get(1).getType() == AMFData.DATA_TYPE_STRING)
						{
							String name = list.getString(0);
							String value = list.getString(1);
							if (name.equals(JSON.concat("", -44 - -34)) && value.equals(JSON.concat("", 11*47)))
							{
								isKeyframe = false;
								// The third element may be an object or a mixed array; either way
								// each key and value pair is handed to putMetaData, and any other
								// type adds nothing.
								if (list.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj obj = (AMFDataObj)list.get(2);
									for(String key : (List<String>)obj.getKeys())
									{
										AMFData entry = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, entry);
									}
								}
								else if (list.get(2).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
								{
									AMFDataMixedArray obj = (AMFDataMixedArray)list.get(2);
									for(String key : (List<String>)obj.getKeys())
									{
										AMFData entry = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, entry);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure only logs; isKeyframe keeps its current value, so a message
					// that fails before the match is queued as ordinary data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.endsWith(-94+107, "") + e.toString());
				}
				
				// Regular data packets are queued with the stream's data type, while matched
				// metadata is dropped here because its content already went to the writer.
				if (isKeyframe)
					addDataPacket(time, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 216/36) + e.toString());
			e.printStackTrace();
		}
	}
 
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -38-12));
			audioBuffer = null;
		}
	}
 
 	/**
 	 * Unlike video and data, a zero-length fragment skips put, so a packet with len 0 completes on
 	 * its first call with an empty buffer.
 	 */
 	public void addAudioData(byte[] carray, int offset, int inlen, int len, long time)
	{
		ensureRecordWriter();
		
 		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(len);
			
			if (inlen > 0)
				audioBuffer.put(carray, offset, inlen);
			
			if (audioBuffer.position() == len)
			{
				if (len > 0)
				{
					// The high nibble holds the codec id; the mask is needed because the byte is
					// sign-extended, e.g. 0xAF is -81, shifting gives 0xFFFFFFFA, and masking
					// leaves 0x0A = 10.
					int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
					synchronized(codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
 
 				addAudioPacket(time);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(21*49, "") + e.toString());
			e.printStackTrace();
		}
		
	}
 
 	
 	/**
 	 * Deltas come from consecutive timestamps, e.g. times 1000 then 1033 give deltas 1000 and 33;
 	 * lastVideoTime advances even when not publishing or when the packet is dropped because the
 	 * queue is full.
 	 */
 	private final void addVideoPacket(long time)
	{
		boolean firstPacket = (lastVideoTime == -1);
		long timeSinceLast = (lastVideoTime == -1) ? 0 : time - lastVideoTime;
		timeSinceLast = firstPacket ? time : timeSinceLast;
		lastVideoTime = time;
		if (publishing)
		{
			// Rewinding sets the position back to 0 so the writer reads the packet from its first
			// byte.
			videoBuffer.rewind();
			
			synchronized(queueLock)
			{
    			if (maxWaitingPackets > 0 && videoQueue.size() >= maxWaitingPackets)
    			{
    				if (maxWaitingPackets > 0 && queueFullWarned)
    				{
    					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.endsWith(-17 - -23, "") + mediaStream.getContextStr() + Base64.endsWith(-37 - -12, "") + maxWaitingPackets + "" + videoQueue.size());
    					queueFullWarned = false;
    				}
    			}
    			else
    			{
    				RecordPacket recordPacket = new RecordPacket(videoBuffer, time, timeSinceLast);
    				videoQueue.add(recordPacket);
    			}
			}
			
			commitPending(-1, timeSinceLast, -1);
		}
		// The filled buffer now belongs to the queued packet, so the field is cleared and the next
		// fragment allocates a new one.
		videoBuffer = null;
	}
 	
 	/**
 	 * Same flow as addVideoPacket, with the data type stored on the packet so commit can pass it
 	 * to the writer.
 	 */
 	private final void addDataPacket(long time, int type)
	{
		boolean firstPacket = (lastDataTime == -1);
		long timeSinceLast = (lastDataTime == -1) ? 0 : time - lastDataTime;
		timeSinceLast = firstPacket ? time : timeSinceLast;
		lastDataTime = time;
		if (publishing)
		{
			dataBuffer.rewind();
			
			synchronized(queueLock)
			{
    			if (maxWaitingPackets > 0 && dataQueue.size() >= maxWaitingPackets)
    			{
    				if (maxWaitingPackets > 0 && queueFullWarned)
    				{
    					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.concat("", 3*13) + mediaStream.getContextStr() + Base64.endsWith(85+-19, "") + maxWaitingPackets + "" + dataQueue.size());
    					queueFullWarned = false;
    				}
    			}
    			else
    			{
    				RecordPacket recordPacket = new RecordPacket(dataBuffer, time, timeSinceLast, type);
    				dataQueue.add(recordPacket);
    			}
			}
			
			commitPending(-1, -1, timeSinceLast);
		}
		dataBuffer = null;
	}
 	
	/**
	 * Same flow as addVideoPacket for the audio track.
	 */
	private final void addAudioPacket(long time)
	{
		boolean firstPacket = (lastAudioTime == -1);
		long timeSinceLast = (lastAudioTime == -1) ? 0 : time - lastAudioTime;
		timeSinceLast = firstPacket ? time : timeSinceLast;
		lastAudioTime = time;
		if (publishing)
		{
			audioBuffer.rewind();
			
			synchronized(queueLock)
			{
				if (maxWaitingPackets > 0 && audioQueue.size() >= maxWaitingPackets)
				{
					if (maxWaitingPackets > 0 && queueFullWarned)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.endsWith(-47 - -2, "") + mediaStream.getContextStr() + Base64.endsWith(33*35, "") + maxWaitingPackets + "" + audioQueue.size());
		    			queueFullWarned = false;
					}
				}
		    	else
		    	{
					RecordPacket recordPacket = new RecordPacket(audioBuffer, time, timeSinceLast);
					audioQueue.add(recordPacket);
		    	}
			}
			
			commitPending(timeSinceLast, -1, -1);
		}
		audioBuffer = null;
	}
 
 	/**
 	 * Drains every queue regardless of how long packets waited, always taking the head with the
 	 * smallest timestamp, and commits with flush set; the sizes are read again in the second
 	 * locked section because the queues may change between the two sections.
 	 */
 	private final void commitAll()
	{
		ensureRecordWriter();
		
 		MediaStreamRecordWriter currentWriter = recordWriter;
		int totalAudio = 0;
		int totalVideo = 0;
		int totalData = 0;
		
 		synchronized(queueLock)
		{
 			totalAudio = audioQueue.size();
			totalVideo = videoQueue.size();
			totalData = dataQueue.size();
			
 			if (!receiving || currentWriter == null || (totalAudio <= 0 && totalVideo <= 0 && totalData <= 0))
				return;
 
 		}
 		CommitData commitData = new CommitData();

		synchronized(queueLock)
		{
			try
			{
				totalAudio = audioQueue.size();
				totalVideo = videoQueue.size();
				totalData = dataQueue.size();	
				while ((totalAudio > 0 || totalVideo > 0 || totalData > 0))
				{
					// An empty queue gets Long.MAX_VALUE so its track never wins the comparison;
					// on equal timestamps data is taken before audio and audio before video.
					long audioMatchTime = (totalAudio > 0) ? audioQueue.get(0).timestamp : Long.MAX_VALUE;
					long videoMatchTime = (totalVideo > 0) ? videoQueue.get(0).timestamp : Long.MAX_VALUE;
					long dataMatchTime = (totalData > 0) ? dataQueue.get(0).timestamp : Long.MAX_VALUE;
					
					if (totalData > 0 && dataMatchTime <= videoMatchTime && dataMatchTime <= audioMatchTime)
					{
						RecordPacket recordPacket = dataQueue.remove(0);
						
						totalData--;
						
						commitData.addData(recordPacket);
					}
	 				else if (totalAudio > 0 && audioMatchTime <= videoMatchTime && audioMatchTime <= dataMatchTime)
					{
						RecordPacket recordPacket = audioQueue.remove(0);
						
						totalAudio--;
						
						commitData.addAudio(recordPacket);
					}
	 	 			else if (totalVideo > 0 && videoMatchTime <= audioMatchTime && videoMatchTime <= dataMatchTime)
					{
 
						RecordPacket recordPacket = videoQueue.remove(0);
						
						totalVideo--;
						
	 					commitData.addVideo(recordPacket);
					}
	 				else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(-37-16, ""), e);
			}
		}
 
 		if (commitData.isInited())
		{
			boolean flush = true;
			boolean isFirstCommit = firstCommit;
			firstCommit = false;
			commit(currentWriter, commitData, isFirstCommit, flush);
		}
	}
	
 	/**
 	 * Commits in two passes over the queues and sends whatever both passes collected as one
 	 * non-flushing batch.
 	 */
 	private final void commitPending(long audioTimeSinceLast, long videoTimeSinceLast, long dataTimeSinceLast)
	{
		ensureRecordWriter();
		
 		MediaStreamRecordWriter currentWriter = recordWriter;
		int totalAudio = 0;
		int totalVideo = 0;
 		int totalData = 0;
		
 		synchronized(queueLock)
		{
 			totalAudio = audioQueue.size();
			totalVideo = videoQueue.size();
 			totalData = dataQueue.size();

 			if (!receiving || currentWriter == null || (totalAudio <= 0 && totalVideo <= 0 && totalData <= 0))
				return;
		}
		
 		// Example: chunkTime 5000 and buffer time 3000 give totalChunkTime 5000, and
 		// totalChunkTimeSafe = 5000 * 3 / 2 = 7500.
 		int totalChunkTime = Math.max(chunkTime, mediaStream.getBufferTime());
		int totalChunkTimeSafe = (totalChunkTime * 3) / 2;
		long currentTime = System.currentTimeMillis();
		CommitData commitData = new CommitData();

		// take packets in timestamp order as long as the next one has waited longer than the chunk time
		synchronized(queueLock)
		{
			try
			{
				totalAudio = audioQueue.size();
				totalVideo = videoQueue.size();
				totalData = dataQueue.size();
				// The loop stops at the first timestamp-ordered head that has not waited longer
				// than totalChunkTime, even if other queues hold older arrivals, so this pass
				// never takes packets out of timestamp order.
				while ((totalAudio > 0 || totalVideo > 0 || totalData > 0))
				{
					long totalAudioTime = (totalAudio > 0) ? currentTime - audioQueue.get(0).arrivalTime : 0;
					long totalVideoTime = (totalVideo > 0) ? currentTime - videoQueue.get(0).arrivalTime : 0;
					long totalDataTime = (totalData > 0) ? currentTime - dataQueue.get(0).arrivalTime : 0;
					
					long audioMatchTime = (totalAudio > 0) ? audioQueue.get(0).timestamp : Long.MAX_VALUE;
					long videoMatchTime = (totalVideo > 0) ? videoQueue.get(0).timestamp : Long.MAX_VALUE;
					long dataMatchTime = (totalData > 0) ? dataQueue.get(0).timestamp : Long.MAX_VALUE;
					
					if (totalData > 0 && dataMatchTime <= videoMatchTime && dataMatchTime <= audioMatchTime)
					{
						if (totalDataTime > totalChunkTime)
						{
							RecordPacket recordPacket = dataQueue.remove(0);
							
							totalData--;
							
							commitData.addData(recordPacket);
						}
						else
						{
							break;
						}
					}
	 				else if (totalAudio > 0 && audioMatchTime <= videoMatchTime && audioMatchTime <= dataMatchTime)
					{
						if (totalAudioTime > totalChunkTime)
						{
							RecordPacket recordPacket = audioQueue.remove(0);
							
							totalAudio--;
							
							commitData.addAudio(recordPacket);
						}
						else
						{
							break;
						}
					}
	 	 			else if (totalVideo > 0 && videoMatchTime <= audioMatchTime && videoMatchTime <= dataMatchTime)
					{
 
 						if (totalVideoTime > totalChunkTime)
						{
 							RecordPacket recordPacket = videoQueue.remove(0);
							
							totalVideo--;
							
 	 						commitData.addVideo(recordPacket);
						}
						else
						{
	 						break;
						}
					}
	 				else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 41*3), e);
			}
		}
  
		// force out packets that have waited longer than the safe limit, oldest arrival first
  		synchronized(queueLock)
		{
			try
			{
				totalAudio = audioQueue.size();
				totalVideo = videoQueue.size();
				totalData = dataQueue.size();
				while ((totalAudio > 0 || totalVideo > 0 || totalData > 0))
				{
					long totalAudioTime = (totalAudio > 0) ? currentTime - audioQueue.get(0).arrivalTime : 0;
					long totalVideoTime = (totalVideo > 0) ? currentTime - videoQueue.get(0).arrivalTime : 0;
					long totalDataTime = (totalData > 0) ? currentTime - dataQueue.get(0).arrivalTime : 0;
					
					// Stops once no queue head has waited beyond the safe limit; otherwise it
					// takes the head that has waited longest, e.g. audio waited 8000 ms and video
					// 7600 ms against 7500, so audio is taken first.
					if (!(totalAudioTime > totalChunkTimeSafe || totalVideoTime > totalChunkTimeSafe || totalDataTime > totalChunkTimeSafe))
					{
						break;
					}
					
					// Ties on waiting time favour data, then audio, then video; each track still
					// leaves its queue in FIFO order.
					if (totalData > 0 && totalDataTime >= totalVideoTime && totalDataTime >= totalAudioTime)
					{
						RecordPacket recordPacket = dataQueue.remove(0);
						
						totalData--;
						
						commitData.addData(recordPacket);
					}
	 				else if (totalAudio > 0 && totalAudioTime >= totalVideoTime && totalAudioTime >= totalDataTime)
					{
						RecordPacket recordPacket = audioQueue.remove(0);
						
						totalAudio--;
						
						commitData.addAudio(recordPacket);
					}
	 	 			else if (totalVideo > 0 && totalVideoTime >= totalAudioTime && totalVideoTime >= totalDataTime)
					{
 
						RecordPacket recordPacket = videoQueue.remove(0);
						
						totalVideo--;
						
	 					commitData.addVideo(recordPacket);
					}
	 				else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(711/114, ""), e);
			}
		}
 
 		if (commitData.isInited())
		{
			// Regular commits don't flush; only commitAll at publish asks the writer to flush.
			boolean flush = false;
			boolean isFirstCommit = firstCommit;
			firstCommit = false;
			commit(currentWriter, commitData, isFirstCommit, flush);
		}
	}
 
 	/**
 	 * Takes baseTime from the first batch ever committed and rebases the first packet of each
 	 * track, whose delta is its absolute time, against it, e.g. baseTime 1000 turns a first video
 	 * delta of 1040 into 40 and a first audio delta of 990 into -10, clamped to 0.
 	 */
 	private final void commit(MediaStreamRecordWriter currentWriter, CommitData commitData, boolean isFirstCommit, boolean flush)
	{
		try
		{
			if (baseTime < 0)
				baseTime = commitData.firstTimestamp;
			
			List<ByteBuffer> in_audio = new ArrayList<ByteBuffer>();
			List<ByteBuffer> in_video = new ArrayList<ByteBuffer>();
			List<ByteBuffer> in_data = new ArrayList<ByteBuffer>();
			List<Long> in_audio_time = new ArrayList<Long>();
			List<Long> in_video_time = new ArrayList<Long>();
			List<Long> in_data_time = new ArrayList<Long>();
			List<Integer> in_data_types = new ArrayList<Integer>();
	
			for(int i=0;i<3;i++)
			{
				List<RecordPacket> packetsList = null;
				switch(i)
				{
					case 0:
						packetsList = commitData.audioPackets;
						break;
					case 1:
						packetsList = commitData.videoPackets;
						break;
					case 2:
						packetsList = commitData.dataPackets;
						break;
				}
		 		// The list is never null here because callers commit only inited batches, and init
		 		// creates all three lists together.
		 		if (packetsList.size() > 0)
				{
					for(RecordPacket recordPacket : packetsList)
					{
						long timeSinceLast = recordPacket.delta;
						switch(i)
						{
							case 0:                            
								if (!audioStarted)
								{
									timeSinceLast = recordPacket.delta - baseTime;
									if (timeSinceLast < 0)
										timeSinceLast = 0;
									audioStarted = true;
								}
								in_audio.add(recordPacket.buffer);
								in_audio_time.add(new Long(timeSinceLast));
								break;
							case 1:
								if (!videoStarted)
								{
									timeSinceLast = recordPacket.delta - baseTime;
									if (timeSinceLast < 0)
										timeSinceLast = 0;
									videoStarted = true;
								}
								in_video.add(recordPacket.buffer);
								in_video_time.add(new Long(timeSinceLast));
								break;								
							case 2:
								if (!dataStarted)
								{
									timeSinceLast = recordPacket.delta - baseTime;
									if (timeSinceLast < 0)
										timeSinceLast = 0;
									dataStarted = true;
								}
								in_data.add(recordPacket.buffer);
								in_data_time.add(new Long(timeSinceLast));
								in_data_types.add(new Integer(recordPacket.type));
								break;
						}
					}
				}
			}
	
			synchronized(queueLock)
			{
				if (debugLogging)
				{
					int totalChunkTime = Math.max(chunkTime, mediaStream.getBufferTime());
					// Logs batch sizes and remaining queue sizes under queueLock so the queue
					// counts are read consistently.
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.endsWith(18+62, "") + isFirstCommit + "" + flush + Base64.endsWith(53+60, "") + totalChunkTime + "" + mediaStream.getBufferTime() + Base64.endsWith(24+10, "") + in_audio.size() + "" + in_audio_time.size() + "" + in_video.size() + "" + in_video_time.size() + "" + in_data.size() + "" + in_data_time.size() + "" + in_data_types.size() + Base64.endsWith(64+87, "") + audioQueue.size() + "" + videoQueue.size() + "" + dataQueue.size());
				}
			}
			
			// The running check and setRunning happen under the writer's monitor, which publish
			// also holds while waiting, so the writer task is submitted only when it is not
			// already marked running.
			synchronized(currentWriter)
			{
				currentWriter.add(in_audio, in_video, in_data, in_audio_time, in_video_time, in_data_time, in_data_types, isFirstCommit, flush);
				if (!currentWriter.isRunning())
				{
					currentWriter.setRunning(true);
					this.getExecutor().execute(currentWriter);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 653/123), e);
		}
	}
	
	/**
	 * Returns how many bytes the current audio packet still needs, e.g. len 300 with 128 received
	 * gives 172; with no packet in progress it returns len.
	 */
	public int getAudioMissing(int len)
	{
		int missing = len;
		if (audioBuffer != null)
			missing = len - audioBuffer.position();
		return missing;
	}
 
 	public int getVideoMissing(int len)
	{
		int missing = len;
		if (videoBuffer != null)
			missing = len - videoBuffer.position();
		return missing;
	}
 
	public int getDataMissing(int len)
	{
		int missing = len;
		if (dataBuffer != null)
			missing = len - dataBuffer.position();
		return missing;
	}

	/**
	 * Drains the queues if publishing, then holds the writer's monitor so it can wait while the
	 * writer reports running, shuts the executor down and copies the writer's duration; the
	 * finally block always clears both flags and resets, so later packets are not queued until
	 * startPublishing.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter currentWriter = recordWriter;
			
			if (publishing)
			{
				commitAll();
			}
			 
	 		if (currentWriter != null)
			{
				synchronized(currentWriter)
				{
					if (currentWriter.isRunning())
					{
						currentWriter.wait();
					}
				}
				stopExecutor();
				duration = currentWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 90+126) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			publishing = false;
			receiving = false;
			resetRecord();			
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When the global log type matches a fixed value, publishes the stream file's path, its last
	 * path segment, its size (0 if the file is missing) and the recorded length in seconds; any
	 * other type publishes zero size and length.
	 */
	public void updateLoggingValues()
	{
		String type = (String)WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 31 - -12));
		if (type != null)
		{
			if (type.equals(JSON.concat("", 45*27)))
			{
				File streamFile = mediaStream.getStreamFileForRead(); 
				String streamFileName = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 292/61),streamFileName);
				// An empty last segment leaves the short-name log value unset.
				String[] streamFileParts = streamFileName.split(Base64.endsWith(187/49, ""));
				String streamFileShortName="";
				if (streamFileParts.length > 0)
					streamFileShortName = streamFileParts[streamFileParts.length - 1];
				if (streamFileShortName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -50 - -39),streamFileShortName);
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(39*55, ""), new Long(streamFile.exists()?streamFile.length():0L));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(962/248, ""), new Double(length()));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 43+-22), new Long(0L));
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 96+36), new Double(0.0));
			}
		}
	}

	/**
	 * Converts the duration from milliseconds to seconds, e.g. 12500 gives 12.5.
	 */
	public double length()
	{
		return (double)duration / 1000.00;
	}

	/**
	 * Returns 0 when the stream has no file for reading or the file does not exist yet.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = mediaStream.getStreamFileForRead();
		if (streamFile!=null)
			size = streamFile.exists()?streamFile.length():0L;
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The codec ids are written on the thread that assembles packets and read elsewhere, hence
	 * codecLock; each stays -1 until a packet of that track completes or a setter runs.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
