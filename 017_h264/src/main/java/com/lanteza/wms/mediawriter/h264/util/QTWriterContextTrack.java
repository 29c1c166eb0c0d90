/*
 * Collects the samples of one track, keeping their bytes in memory until flush writes them out as
 * one chunk. It also feeds six sample-table builders, created with the track, that record
 * composition offsets, chunk offsets, samples per chunk, sync samples, sizes and time deltas.
 * addPacket queues a packet, records its metadata and notifies the shared context, which may call
 * flush(file, false) on every track as a checkpoint. flush(file, true) also records the final time
 * delta and has each table write out its partial row. Timestamps are in the track's own timescale.
 * The append counters make sample and chunk numbers continue after those of a previous file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0x00;
	public static final int TRACK_AUDIO = 0x01;
	public static final int TRACK_DATA = 0x02;

	public static final int SAMPLE_UNKNOWN = -1;
	
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC  = 1;
	public static final int SAMPLE_MP3  = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	/**
	 * Keeps a reference to the caller's array, not a copy, so the bytes must stay unchanged until
	 * the next flush writes them.
	 */
	class PacketHolder 
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		public PacketHolder(byte[] buffer, int offset, int length)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = length;
		}
	}

	private int width = -1;		// used for video tracks
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN;
	/**
	 * The constructor sets this from the track type; any other type keeps SAMPLE_H264.
	 */
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;

	private long timescale = 90000;		// number of time units per second

	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	// current local packets in-memory
	private long sampleCount = 0;

	/**
	 * -1 means no sample yet, so the first sample produces no time delta.
	 */
	private long lastTimestamp = -1;
	private long duration = 0;
	/**
	 * Gap between the two most recent timestamps, reused at the final flush as the duration of the
	 * last sample.
	 */
	private long lastSttsDelta = -1;
	
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	// only used for appending
	private QTWriterTmpItem trakAtomTmpItem = null;	// reference to cached atom data the trak atom from previous file
	private long appendDuration = -1;	// duration we have appended so far
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();	// codec configuration information

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
		}
		
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Sums the item counts of all configs, so a config holding several items counts more than
	 * once.
	 */
	public int getCodecConfigCount()
	{
		int itemCount = 0;
		for(QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			itemCount += codecConfig.getItemCount();
		}
		return itemCount;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterTrackCodecConfig> destList = new ArrayList<QTWriterTrackCodecConfig>();
		destList.addAll(codecConfigs);
		return destList;
	}
	
	/**
	 * Stores the caller's list directly, so later addCodecConfig calls change that list too.
	 */
	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig)
	{
		addCodecConfig(codecConfig, true);
	}
	
	/**
	 * Only the most recent config is compared, so a sequence A, B, A keeps all three entries.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean avoidDuplicates)
	{
		boolean addit = true;
		int lastIndex = codecConfigs.size() - 1;
		if (lastIndex >= 0 && avoidDuplicates)
		{
			QTWriterTrackCodecConfig prevConfig = codecConfigs.get(lastIndex);
			if (prevConfig.equals(codecConfig))
				addit = false;
		}
		
		if (addit)
		{
			codecConfigs.add(codecConfig);
		}
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}
	
	public boolean isVideo()
	{
		return this.trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return this.trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return this.trackType == TRACK_DATA;
	}

	public int getTrackType()
	{
		return this.trackType;	
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;	
	}

	public QTWriterContext getContext()
	{
		return context;	
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;	
	}

	/**
	 * Serializes a list holding a name string and an object carrying dts. If building or
	 * serializing throws, the error is logged and null is returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double dts)
	{
		byte[] packet = null;
		
		try
		{
			// build the AMF packet
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(JSON.concat("",63+85), new AMFDataItem(dts));
			
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(JSON.concat("",101+31)));			// add the packet name
			list.add(amfObj);						// add the AMFDataObj

			packet = list.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.endsWith(30+113, "")+this.context.getOutPath()+JSON.concat("",-43-60)+e.toString());
		}

		return packet;
	}

	public void addPacket(RandomAccessFile file, byte[] packet, int offset, int length, boolean isVideoKeyframe, long timestamp)
	{
		this.addPacket(file, packet, offset, length, isVideoKeyframe, timestamp, 0);
	}
	
	public void addPacket(RandomAccessFile file, byte[] packet, int offset, int length, boolean isVideoKeyframe, long timestamp, long compositionOffset)
	{
		// add the actual packet to the pending chunk
		packets.add(new PacketHolder(packet, offset, length));
		// Converts to the context timescale for the flush window; for example 44100 at a track
		// timescale of 44100 becomes 90000 at 90000.
		long contextTimestamp = timestamp * context.getTimescale() / this.timescale;
		context.addPacket(file, length, contextTimestamp);

		if (isVideoKeyframe)
		{
			// track the video keyframes 
			stss.addSyncSample(this.getTotalSampleCount() + 1);	// add sample number in a 1-based list
		}
		
		// track the size of this sample packet
		stsz.addSize(length);
		
		// track the composition offset for B frames
		ctts.addOffset(compositionOffset);

		// Each delta is written when the next sample arrives, so the table stays one entry short
		// until the final flush supplies the last one.
		if (lastTimestamp != -1)
		{
			lastSttsDelta = timestamp - lastTimestamp;
			stts.addDuration(lastSttsDelta);
		}
		lastTimestamp = timestamp;		
		// Duration tracks the last timestamp, so it assumes the track starts at timestamp 0.
		duration = lastTimestamp;
		sampleCount++;
	}

	public void flush(RandomAccessFile file, boolean flushFile)
	{
		if (packets.size() > 0)
		{
			// The chunk offset is the file position before writing; if it cannot be read, 0 is
			// recorded.
			long offset = 0;
			try 
			{
				offset = file.getFilePointer();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.concat("",18+76)+this.context.getOutPath()+Base64.endsWith(92+107, "")+e.toString());
			}

			// track the location of this chunk
			stco.addOffset(offset);
			
			// track the samples in this chunk (chunkCount is 0-based)
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), this.codecConfigs.size());
			
			// output this chunk
			for (PacketHolder packet : packets)
			{
				try
				{
					file.write(packet.buffer, packet.offset, packet.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.concat("",1128/193)+this.context.getOutPath()+Base64.endsWith(-4-4, "")+e.toString());
				}
			}
			// Incremented after the samples-per-chunk entry used chunkCount + 1, which keeps chunk
			// numbers 1-based. For example, with 5 appended chunks the first new chunk is number
			// 6.
			chunkCount++;
			
			// clear out the packet list
			packets.clear();
		}
		
		if (flushFile)
		{
			// output any still open STTS blocks
			
			if (lastSttsDelta != -1)
			{
				// Repeats the last gap for the final sample and adds it to duration. For example,
				// timestamps 0, 3000 and 6000 give 9000; a single sample gets a delta of 0.
				stts.addDuration(lastSttsDelta);
				duration += lastSttsDelta;
			}
			else
				stts.addDuration(0);
			
			// Each table writes out its pending partial row here.
			ctts.flush();
	
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
	}

	/**
	 * The context's append duration, in context units, is rescaled to this track's units. For
	 * example, 90000 at 90000 becomes 44100 at a track timescale of 44100, and local duration is
	 * added.
	 */
	public long getDuration()
	{
		return context.getAppendDuration() * this.timescale / context.getTimescale() + duration;
	}
	
	/**
	 * Rescales to the given units, for example 44100 at 44100 becomes 90000 at 90000.
	 */
	public long getDuration(long timescale)
	{
		long rate = getDuration() * timescale / this.timescale;
		return rate;
	}

	public long getTimescale()
	{
		return this.timescale;	
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;	
	}
	
	/**
	 * Converts milliseconds to track units, for example 1000 at 44100 gives 44100.
	 */
	public long millisToTimecode(long timecode)
	{
		return timecode * this.timescale / 1000;
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	
	public void setAudESDSBufferSize(long bufferSize)
	{
		this.audESDSBufferSize = bufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	
	public void setAudESDSMaxRate(long maxRate)
	{
		this.audESDSMaxRate = maxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long avgRate)
	{
		this.audESDSAvgRate = avgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;	
	}
	
	public void setHeight(int height)
	{
		this.height = height;	
	}
	
	/**
	 * An explicitly set width wins. Otherwise the first video codec config with a non-negative
	 * width is used, or 0 if none has one.
	 */
	public int getWidth()
	{
		if (this.width >= 0)
			return this.width;
		
		int width = 0;
		for(QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				int videoWidth = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth();
				if (videoWidth >= 0)
				{
					width = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth();
					break;
				}
			}
		}
		return width;
	}
	
	public int getHeight()
	{
		if (this.height >= 0)
			return this.height;
		
		int height = 0;
		for(QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				int videoHeight = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight();
				if (videoHeight >= 0)
				{
					height = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight();
					break;
				}
			}
		}
		return height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Lets a caller set the final sample's delta from a known end time. Ignored when lastTime is
	 * not positive or no sample has arrived.
	 */
	public void setLastSTTSAdded(long lastTime)
	{
		if (lastTime > 0 && lastTimestamp != -1)
			lastSttsDelta = lastTime - lastTimestamp;
	}
	

}
