/*
 * Assembles audio, video and data packets that arrive in pieces, queues each finished packet with
 * a relative timestamp, and passes the queues in time-based batches to a MediaStreamRecordWriter
 * that runs on a single background thread. Each add*Data call fills a per-kind ByteBuffer until it
 * reaches the packet length; a flush method then stores the buffer and its time in parallel lists
 * and calls writeIfReady, which decides whether enough time has built up to hand a batch over.
 * publish makes the final hand-off, waits for the writer, keeps its duration and resets all state.
 * Data packets carrying a recognised metadata message go straight to the media writer instead of
 * the queue.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Same value as the 5000 ms floor that writeIfReady uses for its batching delay.
	 */
	public static final int RECORD_CHUNKTIME = 5000;

	/**
	 * Source of the file extension, the vhost's media writers, the data type, the buffer time and
	 * the recorded file.
	 */
	IMediaStream stream = null;
	/**
	 * Partly assembled packet of each kind; null between packets, sized to the full packet length
	 * when its first piece arrives.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * The buffer and time lists of one kind run in parallel: entry i of videoTimes is the time of
	 * entry i of videoBuffers. dataTypes runs in parallel with the data lists in the same way.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Absolute timecode of the last flushed packet of each kind, or -1 before the first one.
	 */
	private long lastAudioTs = -1L;
	private long lastVideoTs = -1L;
	private long lastDataTs = -1L;
	/**
	 * Running sum of the stored time entries and the first entry, kept per kind for writeIfReady;
	 * -1 until that kind is first counted.
	 */
	private long videoTsSum = -1L;
	private long firstVideoTs = -1L;
	private long audioTsSum = -1L;
	private long firstAudioTs = -1L;
	private long dataTsSum = -1L;
	private long firstDataTs = -1L;
	private int videoCount = 0;
	private int audioCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the current batch window; -1 until writeIfReady picks a start, then moved forward
	 * by one delay after each hand-off.
	 */
	private long startTs = -1L;
	private long baseTs = -1L;
	/**
	 * Stays true until the first batch is handed to the writer, so the first-packet time
	 * adjustment runs only once.
	 */
	private boolean firstWrite = true;
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
	private long timeOffset = 0L;
	private long duration = 0L;
	private ThreadPoolExecutor executorService = null;
	private MediaStreamRecordWriter streamWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * ready decides whether finished packets are queued at all; publishing gates hand-offs in
	 * writeIfReady. publish clears both.
	 */
	private boolean ready = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards the two codec ids, which the packet path writes while other threads may read them.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream) {
		this.stream = stream;
	}

	/**
	 * Built lazily with exactly one thread and an unbounded queue, so submitted writer runs
	 * execute one after another. The idle thread ends after 3000 ms.
	 */
	private final ThreadPoolExecutor executor() {
		if (this.executorService == null)
			this.executorService = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return this.executorService;
	}

	/**
	 * Clearing the field lets a later executor() call build a fresh pool after publish has shut
	 * this one down.
	 */
	private final void shutdownExecutor() {
		if (this.executorService != null) {
			try {
				this.executorService.shutdown();
			}
				catch (Exception e) {
	            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", -4 - 51) + e.toString());
			}
		}
		this.executorService = null;
	}

	/**
	 * The lower-cased stream extension picks the writer from the vhost's writer set. The two flags
	 * are copied only here, so setVersionFile and setWaitForVideoKeyFrame take effect only when
	 * called before the first packet of a recording.
	 */
	private final IMediaWriter createWriter(IMediaStream stream)
	{
		String mediaWriterName = stream.getExt().toLowerCase();
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterName, stream);
		writer.setVersionFile(this.versionFile);
		writer.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return writer;
	}

	public void init() {
		this.ready = true;
  }

	/**
	 * A receiver left unready by publish is reset before it starts recording again.
	 */
	public void startPublishing() {
		if (!this.ready) {
			resetRecord();
		}
		this.ready = true;
		this.publishing = false | true;
	}

	public void stopPublishing() {
	}

	/**
	 * Fresh lists are created rather than cleared, because lists handed to the stream writer may
	 * still be in use on its thread. Dropping both writers makes the next packet build new ones
	 * through ensureWriter.
	 */
	public void resetRecord() {
		this.audioBuffers = new ArrayList();
		this.videoBuffers = new ArrayList();
		this.dataBuffers = new ArrayList();
		this.audioTimes = new ArrayList();
		this.videoTimes = new ArrayList();
		this.dataTimes = new ArrayList();
		this.dataTypes = new ArrayList();
		this.lastAudioTs = -1L;
		this.lastVideoTs = -1L;
		this.lastDataTs = -1L;
		this.videoTsSum = -1L;
		this.firstVideoTs = -1L;
		this.audioTsSum = -1L;
		this.firstAudioTs = -1L;
		this.dataTsSum = -1L;
		this.firstDataTs = -1L;
		this.videoCount = 0;
		this.audioCount = 0;
		this.dataCount = 0;
		this.startTs = -1L;
		this.baseTs = -1L;
		this.firstWrite = true;
		this.audioTimesAdjusted = false;
		this.videoTimesAdjusted = false;
		this.dataTimesAdjusted = false;
		this.timeOffset = 0L;
		this.mediaWriter = null;
		this.streamWriter = null;
	}

	/**
	 * Creates the writers once per recording. If createWriter throws, mediaWriter stays null and
	 * the next call tries again. If only the record writer fails, streamWriter stays null, and
	 * writeIfReady and publish then skip the hand-off.
	 */
	private final void ensureWriter()
	{
		if (this.mediaWriter != null) {
			return;
		}
		try
		{
	            this.mediaWriter = createWriter(this.stream);
		    this.streamWriter = new MediaStreamRecordWriter(this.stream, this.mediaWriter);
		    this.duration = 0L;
		} catch (Exception e) {
	            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 942 / 145) + e.toString());
	            e.printStackTrace();
		}
	}

	/**
	 * A new packet is starting while the previous one is incomplete, so the partial bytes are
	 * discarded.
	 */
	public void startVideoPacket()
	{
		if (this.videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 31 * 55));
			this.videoBuffer = null;
		}
	}

	/**
	 * Packets may arrive in several pieces. The first piece allocates a buffer of exactly
	 * packetLen bytes, and the packet counts as complete only when the buffer position equals
	 * packetLen.
	 */
	public void addVideoData(byte[] data, int position, int length, int packetLen, long timecode)
	{
		ensureWriter();
		try {
			if (this.videoBuffer == null) {
				this.videoBuffer = ByteBuffer.allocate(packetLen);
			}
			this.videoBuffer.put(data, position, length);

			if (this.videoBuffer.position() == packetLen) {
				if (packetLen > 0) {
					// The low four bits of the first byte hold the video codec id, e.g. header
					// byte 0x17 gives 7. A zero-length packet leaves the stored id unchanged.
					int headerByte = this.videoBuffer.get(0);
					int codecId = headerByte & 15;
					synchronized (this.codecLock) {
						this.videoCodecId = codecId;
					}
				}

				flushVideo(timecode);
			}
		} catch (Exception e) {
	            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 21 * 37) + e.toString());
	            e.printStackTrace();
		}
	}

	public void startDataPacket() {
		if (this.dataBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(41 * 15, ""));
			this.dataBuffer = null;
		}
	}

	/**
	 * Assembles a data packet like addVideoData. A finished packet is either used as metadata or
	 * queued with the stream's data type.
	 */
	public void addDataData(byte[] data, int position, int length, int packetLen, long timecode) {
		ensureWriter();
		try {
			if (this.dataBuffer == null) {
				this.dataBuffer = ByteBuffer.allocate(packetLen);
			}
			this.dataBuffer.put(data, position, length);

			if (this.dataBuffer.position() == packetLen) {
				boolean flushPacket = true;
				try {
					// The buffer was allocated at exactly packetLen and is now full, so its
					// backing array holds exactly this packet.
					this.dataBuffer.flip();
					byte[] amfDataBuff = this.dataBuffer.array();
					if ((amfDataBuff != null) && (amfDataBuff.length > 0)) {
						int offset = 0;
						// A leading zero byte is skipped before the AMF values are parsed.
						if (amfDataBuff[0] == 0)
						{
							offset++;
						}
						AMFDataList amfData = new AMFDataList(amfDataBuff, offset, amfDataBuff.length - offset);
						// Only a message of at least three values whose first two are AMF strings
						// (type 2) matching the two fixed keys counts as metadata. Such a packet
						// is never queued, whatever type its third value has.
						if (amfData.size() >= 3) {
							if ((amfData.get(0).getType() == 2) && (amfData.get(1).getType() == 2)) {
								String key1 = amfData.getString(0);
								String key2 = amfData.getString(1);
								if ((key1.equals(FileChunk.lastIndexOf(37 * 27, ""))) && (key2.equals(Base64.valueOf("", 1448 / 240)))) {
									flushPacket = false;
									// The third value may be an AMF object (type 3) or a mixed
									// array (type 8). In both cases each of its entries is passed
									// to the media writer as one metadata key and value.
									if (amfData.get(2).getType() == 3)
                                                                        {
										AMFDataObj md = (AMFDataObj)amfData.get(2);
										Iterator keys = md.getKeys().iterator();

										while (keys.hasNext()) {
											key1 = (String)keys.next();
											AMFData data1 = md.get(key1);
											if (this.mediaWriter != null)
												this.mediaWriter.putMetaData(key1, data1);
										}
									}
									else if (amfData.get(2).getType() == 8) {
										AMFDataMixedArray md = (AMFDataMixedArray)amfData.get(2);
										Iterator keys = md.getKeys().iterator();

										while (keys.hasNext()) {
											key1 = (String)keys.next();
											AMFData data1 = md.get(key1);
											if (this.mediaWriter != null)
												this.mediaWriter.putMetaData(key1, data1);
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e) {
                                        // A parse failure is only logged, and the packet is then
                                        // queued as ordinary data.
                                        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.valueOf("", 5 + 55) + e.toString());
				}

				if (flushPacket)
					flushData(timecode, this.stream.getDataType());
				else
					this.dataBuffer = null;
			}
		}
		catch (Exception e) {
		    WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(84 + 119, "") + e.toString());
		    e.printStackTrace();
		}
	}

	/**
	 * A new packet is starting while the previous one is incomplete, so the partial bytes are
	 * discarded.
	 */
	public void startAudioPacket() {
		if (this.audioBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 783 / 217));
			this.audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, except that empty pieces are not copied into the buffer.
	 */
	public void addAudioData(byte[] data, int position, int length, int packetLen, long timecode) {
		ensureWriter();
		try {
			if (this.audioBuffer == null) {
				this.audioBuffer = ByteBuffer.allocate(packetLen);
			}
			if (length > 0) {
				this.audioBuffer.put(data, position, length);
			}

			if (this.audioBuffer.position() == packetLen) {
				if (packetLen > 0) {
					// The upper four bits of the first byte hold the audio codec id. The byte is
					// signed, so the mask removes the extended sign bits: 0xAF becomes -81, shifts
					// to -6, and masks to 10.
					int headerByte = this.audioBuffer.get(0);
					int codecId = headerByte >> 4 & 15;
					synchronized (this.codecLock) {
						this.audioCodecId = codecId;
					}
				}

				flushAudio(timecode);
			}
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(57 * 15, "") + e.toString());
		    e.printStackTrace();
		}
	}

	/**
	 * The first packet stores its absolute timecode; later ones store the gap since the previous
	 * packet. For example, timecodes 1000, 1040 and 1080 are stored as 1000, 40 and 40.
	 * lastVideoTs is updated even when not ready, so the gaps stay correct, but the packet itself
	 * is then dropped.
	 */
	private final void flushVideo(long timecode) {
		boolean videoInit = this.lastVideoTs == -1L;
		long videoTs = this.lastVideoTs == -1L ? 0L : timecode - this.lastVideoTs;
		videoTs = videoInit ? timecode : videoTs;
		this.lastVideoTs = timecode;
		if (this.ready) {
			// Rewinding sets the position back to zero, so the writer reads the packet from its
			// start.
			this.videoBuffer.rewind();
			this.videoBuffers.add(this.videoBuffer);
			this.videoTimes.add(new Long(videoTs));
			writeIfReady(-1L, videoTs, -1L);
		}
		this.videoBuffer = null;
	}

	/**
	 * Same gap scheme as flushVideo, plus the data type in its own parallel list.
	 */
	private final void flushData(long timecode, int dataType) {
		boolean dataInit = this.lastDataTs == -1L;
		long dataTs = this.lastDataTs == -1L ? 0L : timecode - this.lastDataTs;
		dataTs = dataInit ? timecode : dataTs;
		this.lastDataTs = timecode;
		if (this.ready) {
			this.dataBuffer.rewind();
			this.dataBuffers.add(this.dataBuffer);
			this.dataTimes.add(new Long(dataTs));
			this.dataTypes.add(new Integer(dataType));
			writeIfReady(-1L, -1L, dataTs);
		}
		this.dataBuffer = null;
	}

	/**
	 * Same gap scheme as flushVideo for audio.
	 */
	private final void flushAudio(long timecode) {
		boolean audioInit = this.lastAudioTs == -1L;
		long audioTs = this.lastAudioTs == -1L ? 0L : timecode - this.lastAudioTs;
		audioTs = audioInit ? timecode : audioTs;
		this.lastAudioTs = timecode;
		if (this.ready) {
			this.audioBuffer.rewind();
			this.audioBuffers.add(this.audioBuffer);
			this.audioTimes.add(new Long(audioTs));
			writeIfReady(audioTs, -1L, -1L);
		}
		this.audioBuffer = null;
	}

	/**
	 * Exactly one argument is non-negative; it names the kind whose count and sum grow. The first
	 * entry is absolute and the later ones are gaps, so the sum tracks the latest timecode:
	 * entries 1000, 40 and 40 sum to 1080.
	 */
	private final void writeIfReady(long videoTs, long audioTs, long dataTs) {
		ensureWriter();

		// The batch length is the stream's buffer time, but at least 5000 ms.
		int delay = Math.max(5000, this.stream.getBufferTime());

		if (videoTs >= 0L) {
			this.videoCount += 1;
			if (this.firstVideoTs == -1L) {
				this.firstVideoTs = videoTs;
				this.videoTsSum = videoTs;
			} else {
				this.videoTsSum += videoTs;
			}
		} else if (audioTs >= 0L) {
			this.audioCount += 1;
			if (this.firstAudioTs == -1L) {
				this.firstAudioTs = audioTs;
				this.audioTsSum = audioTs;
			} else {
				this.audioTsSum += audioTs;
			}
		} else if (dataTs >= 0L) {
			this.dataCount += 1;
			if (this.firstDataTs == -1L) {
				this.firstDataTs = dataTs;
				this.dataTsSum = dataTs;
			} else {
				this.dataTsSum += dataTs;
			}
		}

		// Once all three counts are non-zero, the window starts at the earliest first entry.
		if ((this.startTs == -1L) && (this.videoCount > 0) && (this.audioCount > 0) && (this.dataCount > 0)) {
			this.startTs = Math.min(Math.min(this.firstVideoTs, this.firstAudioTs), this.firstDataTs);
		}
		// Otherwise one kind is checked, in the order video, audio, data. Its window starts once
		// its sum passes the first entry plus the delay: with a first entry of 1000 and a delay of
		// 5000, that happens when the sum exceeds 6000.
		if (this.startTs == -1L)
			if (this.videoCount > 0) {
				if (this.videoTsSum > this.firstVideoTs + delay)
					this.startTs = this.firstVideoTs;
			}
			else if (this.audioCount > 0) {
				if (this.audioTsSum > this.firstAudioTs + delay)
					this.startTs = this.firstAudioTs;
			}
			else if ((this.dataCount > 0) && 
					(this.dataTsSum > this.firstDataTs + delay)) {
				this.startTs = this.firstDataTs;
			}

		// Absent kinds count as Long.MAX_VALUE, so the smaller of the video and audio sums
		// decides. With startTs 1000 and delay 5000, a batch is handed over once that minimum
		// reaches 6000.
		if ((this.publishing) && (this.startTs >= 0L)) {
			long minCheckTs = 0L;
			long videoCheckTs = this.videoCount > 0 ? this.videoTsSum : 9223372036854775807L;
			long audioCheckTs = this.audioCount > 0 ? this.audioTsSum : 9223372036854775807L;
			long dataCheckTs = this.dataCount > 0 ? this.dataTsSum : 9223372036854775807L;
			minCheckTs = Math.min(videoCheckTs, audioCheckTs);
			if (minCheckTs >= this.startTs + delay) {
				int audioTimeSize = this.audioTimes.size();
				int videoTimeSize = this.videoTimes.size();
				int dataTimeSize = this.dataTimes.size();
				// On the first batch, baseTs becomes the earliest first entry among the kinds
				// seen. The offset returned by FLVUtils.adjustFirstPacketTCs is kept for lists
				// that are still empty now.
				if (this.firstWrite) {
					this.baseTs = 9223372036854775807L;
					this.baseTs = Math.min(this.baseTs, this.videoCount > 0 ? this.firstVideoTs : 9223372036854775807L);
					this.baseTs = Math.min(this.baseTs, this.audioCount > 0 ? this.firstAudioTs : 9223372036854775807L);
					this.baseTs = Math.min(this.baseTs, this.dataCount > 0 ? this.firstDataTs : 9223372036854775807L);

					this.timeOffset = FLVUtils.adjustFirstPacketTCs(this.audioTimes, this.videoTimes, this.dataTimes);
					this.audioTimesAdjusted = (audioTimeSize > 0);
					this.videoTimesAdjusted = (videoTimeSize > 0);
					this.dataTimesAdjusted = (dataTimeSize > 0);
				}
				// A kind whose list was empty at the first write gets its first entry reduced by
				// timeOffset once, when it first has entries.
				if ((!this.audioTimesAdjusted) && (audioTimeSize > 0)) {
					long ts = ((Long)this.audioTimes.get(0)).longValue();
					this.audioTimes.set(0, new Long(ts - this.timeOffset));
					this.audioTimesAdjusted = true;
				}
				if ((!this.videoTimesAdjusted) && (videoTimeSize > 0)) {
					long ts = ((Long)this.videoTimes.get(0)).longValue();
					this.videoTimes.set(0, new Long(ts - this.timeOffset));
					this.videoTimesAdjusted = true;
				}
				if ((!this.dataTimesAdjusted) && (dataTimeSize > 0)) {
					long ts = ((Long)this.dataTimes.get(0)).longValue();
					this.dataTimes.set(0, new Long(ts - this.timeOffset));
					this.dataTimesAdjusted = true;
				}

				// The current lists are handed to the writer, and new ones collect the next batch.
				// Ownership changes here, so later packets never touch lists the writer thread
				// reads.
				List audioBuffersN = this.audioBuffers;
				List videoBuffersN = this.videoBuffers;
				List dataBuffersN = this.dataBuffers;
				List audioTimesN = this.audioTimes;
				List videoTimesN = this.videoTimes;
				List dataTimesN = this.dataTimes;
				List dataTypesN = this.dataTypes;

				this.audioBuffers = new ArrayList();
				this.videoBuffers = new ArrayList();
				this.dataBuffers = new ArrayList();
				this.audioTimes = new ArrayList();
				this.videoTimes = new ArrayList();
				this.dataTimes = new ArrayList();
				this.dataTypes = new ArrayList();

				long threadChunk = delay;

				// packets past the end of the current chunk are moved back for the next write
				Object prevVal = null;
				// Walks each handed list backward, moving entries for which baseTs plus the stored
				// entry reaches startTs plus the chunk to the front of the new lists. Inserting at
				// index 0 keeps their order, and the walk stops at the first entry below that
				// bound.
				ListIterator timeLIter = audioTimesN.listIterator(audioTimesN.size());
				ListIterator bufferLIter = audioBuffersN.listIterator(audioBuffersN.size());
				while ((timeLIter.hasPrevious()) && (bufferLIter.hasPrevious()))
				{
					prevVal = timeLIter.previous();
					Object bufferPrev = bufferLIter.previous();
					long checkTs = ((Long)prevVal).longValue();
					if (this.baseTs + checkTs < this.startTs + threadChunk) {
						break;
					}
					this.audioTimes.add(0, prevVal);
					this.audioBuffers.add(0, bufferPrev);
					timeLIter.remove();
					bufferLIter.remove();
				}
				prevVal = null;

				timeLIter = videoTimesN.listIterator(videoTimesN.size());
				bufferLIter = videoBuffersN.listIterator(videoBuffersN.size());
				while ((timeLIter.hasPrevious()) && (bufferLIter.hasPrevious()))
				{
					prevVal = timeLIter.previous();
					Object bufferPrev = bufferLIter.previous();
					long checkTs = ((Long)prevVal).longValue();
					if (this.baseTs + checkTs < this.startTs + threadChunk) {
						break;
					}
					this.videoTimes.add(0, prevVal);
					this.videoBuffers.add(0, bufferPrev);
					timeLIter.remove();
					bufferLIter.remove();
				}

				prevVal = null;
				timeLIter = dataTimesN.listIterator(dataTimesN.size());
				ListIterator typeLIter = dataTypesN.listIterator(dataTypesN.size());
				bufferLIter = dataBuffersN.listIterator(dataBuffersN.size());

				while ((timeLIter.hasPrevious()) && (bufferLIter.hasPrevious()) && (typeLIter.hasPrevious()))
				{
					prevVal = timeLIter.previous();
					Object typeprev = typeLIter.previous();
					Object bufferPrev = bufferLIter.previous();
					long checkTs = ((Long)prevVal).longValue();
					if (this.baseTs + checkTs < this.startTs + threadChunk) {
						break;
					}
					this.dataTimes.add(0, prevVal);
					this.dataTypes.add(0, typeprev);
					this.dataBuffers.add(0, bufferPrev);
					timeLIter.remove();
					bufferLIter.remove();
				}

				// Adding and checking isRunning under the writer's monitor ensures a batch is
				// never added while the writer is being started. The writer is submitted only when
				// it is not already running, so at most one run is queued at a time.
				if (this.streamWriter != null)
					synchronized (this.streamWriter) {
						this.streamWriter.add(audioBuffersN, videoBuffersN, dataBuffersN, audioTimesN, videoTimesN, dataTimesN, dataTypesN, this.firstWrite, false);
						if (!this.streamWriter.isRunning()) {
							this.streamWriter.setRunning(true);
							executor().execute(this.streamWriter);
						}
					}
				this.firstWrite = false;
				// Moves the window forward one chunk, e.g. from 1000 to 6000 with a 5000 ms delay.
				this.startTs += threadChunk;
			}
		}
	}

        /**
         * Bytes still needed to finish the current audio packet, or maxLen when none is in
         * progress. For example, maxLen 200 at position 128 leaves 72.
         */
        public int getAudioMissing(int maxLen)
        {
                int missing = maxLen;
                if (this.audioBuffer != null) {
                        missing = maxLen - this.audioBuffer.position();
                }
                return missing;
        }

        /**
         * Same as getAudioMissing for the video packet.
         */
        public int getVideoMissing(int maxLen)
        {
                int missing = maxLen;
                if (this.videoBuffer != null) {
                        missing = maxLen - this.videoBuffer.position();
                }
                return missing;
        }

	/**
	 * Same as getAudioMissing for the data packet.
	 */
	public int getDataMissing(int maxLen) {
                int missing = maxLen;
                if (this.dataBuffer != null) {
                        missing = maxLen - this.dataBuffer.position();
                }
                return missing;
        }

        /**
         * Ends a recording. It does nothing when not ready or when no packet was counted;
         * otherwise it hands every queued packet over with the final flag set.
         */
        public void publish()
        {
                try {
                        if ((!this.ready) || (this.videoCount + this.audioCount + this.dataCount <= 0)) {
                                return;
                        }
                        ensureWriter();
                        if (this.streamWriter != null) {
                                synchronized (this.streamWriter) {
                                        int audioTimeSize = this.audioTimes.size();
                                        int videoTimeSize = this.videoTimes.size();
                                        int dataTimeSize = this.dataTimes.size();
                                        // Applies the same first-packet time adjustment as
                                        // writeIfReady in case no batch was ever handed over.
                                        if ((this.firstWrite) && (audioTimeSize + videoTimeSize + dataTimeSize > 0)) {
                                                this.baseTs = 9223372036854775807L;
                                                this.baseTs = Math.min(this.baseTs, this.videoCount > 0 ? this.firstVideoTs : 9223372036854775807L);
                                                this.baseTs = Math.min(this.baseTs, this.audioCount > 0 ? this.firstAudioTs : 9223372036854775807L);
                                                this.baseTs = Math.min(this.baseTs, this.dataCount > 0 ? this.firstDataTs : 9223372036854775807L);

                                                this.timeOffset = FLVUtils.adjustFirstPacketTCs(this.audioTimes, this.videoTimes, this.dataTimes);
                                                this.audioTimesAdjusted = (audioTimeSize > 0);
                                                this.videoTimesAdjusted = (videoTimeSize > 0);
                                                this.dataTimesAdjusted = (dataTimeSize > 0);
                                        }
                                        if ((!this.audioTimesAdjusted) && (audioTimeSize > 0)) {
                                                long ts = ((Long)this.audioTimes.get(0)).longValue();
                                                this.audioTimes.set(0, new Long(ts - this.timeOffset));
                                                this.audioTimesAdjusted = true;
                                        }
                                        if ((!this.videoTimesAdjusted) && (videoTimeSize > 0)) {
                                                long ts = ((Long)this.videoTimes.get(0)).longValue();
                                                this.videoTimes.set(0, new Long(ts - this.timeOffset));
                                                this.videoTimesAdjusted = true;
                                        }
                                        if ((!this.dataTimesAdjusted) && (dataTimeSize > 0)) {
                                                long ts = ((Long)this.dataTimes.get(0)).longValue();
                                                this.dataTimes.set(0, new Long(ts - this.timeOffset));
                                                this.dataTimesAdjusted = true;
                                        }
                                        this.streamWriter.add(this.audioBuffers, this.videoBuffers, this.dataBuffers, this.audioTimes, this.videoTimes, this.dataTimes, this.dataTypes, this.firstWrite, true);
                                        if (!this.streamWriter.isRunning()) {
                                                this.streamWriter.setRunning(true);
                                                executor().execute(this.streamWriter);
                                        }
                                }
                                // Blocks on the writer's monitor while the writer reports itself
                                // running, so the executor is shut down and the duration read only
                                // after that wait returns.
                                synchronized (this.streamWriter) {
                                        if (this.streamWriter.isRunning()) {
                                                this.streamWriter.wait();
                                        }
                                }

                                shutdownExecutor();
                                this.duration = this.streamWriter.getDuration();
                        }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(59 * 21, "") + e.toString());
                    e.printStackTrace();
                } finally {
                    this.ready = false;
                    this.publishing = false;
                    resetRecord();
                }
        }

        public long getDuration()
        {
                return this.duration;
        }

        public void setDuration(long duration)
        {
                this.duration = duration;
        }

        /**
         * Only when the global status value equals one fixed string does this publish the file
         * path, its last path segment, the file size (0 if the file is absent) and the duration in
         * seconds. Any other status publishes zeros for size and duration.
         */
        public void updateLoggingValues()
        {
                String status = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(1114 / 173, ""));
                if (status != null) {
                        if (status.equals(FileChunk.lastIndexOf(15 * 51, ""))) {
                                File fileObj = this.stream.getStreamFileForRead();
                                String filePath = fileObj.getPath();
                                WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(48 - -52, ""), filePath);
                                String[] arr = filePath.split(FileChunk.lastIndexOf(39 * 61, ""));
                                String fileName = "";
                                if (arr.length > 0) {
                                        fileName = arr[(arr.length - 1)];
                                }
                                if (fileName.length() > 0) {
                                        WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 45 * 25), fileName);
                                }
                                WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 59 * 27), new Long((fileObj.exists()) ? fileObj.length() : 0L));
                                WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-46 - 58, ""), new Double(this.duration / 1000.0D));
                        } else {
                                WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1 + 1), new Long(0L));
                                WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(120 + 88, ""), new Double(0.0D));
                        }
                }
        }

        /**
         * Duration in seconds; for example, 12500 ms gives 12.5.
         */
        public double length() {
                return this.duration / 1000.0D;
        }

        /**
         * Size in bytes of the recorded file, or 0 when there is no file object or the file does
         * not exist.
         */
        public long size() {
                long length = 0L;
                File fileObj = this.stream.getStreamFileForRead();
                if (fileObj != null) {
                        if (fileObj.exists()) length = fileObj.length();
                }
                return length;
        }

        public boolean isVersionFile()
        {
                return this.versionFile;
        }

        public void setVersionFile(boolean versionFile)
        {
                this.versionFile = versionFile;
        }

        public boolean isWaitForVideoKeyFrame() {
                return this.waitForVideoKeyFrame;
        }

        public void setWaitForVideoKeyFrame(boolean flag) {
                this.waitForVideoKeyFrame = flag;
        }

        /**
         * Read under codecLock because the packet path may change the id from another thread.
         */
        public int getVideoCodecId() {
                int codecId;
                synchronized (this.codecLock) {
                        codecId = this.videoCodecId;
                }
                return codecId;
        }

        public int getAudioCodecId() {
                int codecId;
                synchronized (this.codecLock) {
                        codecId = this.audioCodecId;
                }
                return codecId;
        }

        public void setVideoCodecId(int codecId) {
                synchronized (this.codecLock) {
                        this.videoCodecId = codecId;
                }
        }

        public void setAudioCodecId(int codecId) {
                synchronized (this.codecLock) {
                        this.audioCodecId = codecId;
                }
        }
}
