/*
 * Writes a live stream's audio, video and data packets into a QuickTime-style file through
 * QTWriterUtils and one QTWriterContextTrack per media type. startRecording resolves the output
 * path, opens the output file and a temporary companion file, and starts a
 * LiveStreamRecorderWorker thread. That thread repeatedly calls work(), which reads the stream's
 * play packets under writeLock, chooses a start packet and adds filtered samples to their tracks.
 * Each sample is timed relative to segmentStartTimecode. A segment is split by size, duration,
 * schedule or timecode discontinuity through startNewSegment: closeFiles finalizes the file,
 * resetState clears per-segment state, and openFile reopens. writeLock guards the shared mutable
 * state, while lastPacketSeq carries progress from one work() call to the next.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase {
	private static final Class<LiveStreamRecorderMP4> CLASS = LiveStreamRecorderMP4.class;
	
	/**
	 * Output file. Samples are added through the tracks, and closeFiles flushes the temporary file
	 * into it before the moov atom is written.
	 */
	private RandomAccessFile mediaFile = null;
	/**
	 * Handle on tempFile, which openFile installs as the writer context's temporary output.
	 * closeFiles closes it and deletes tempFile.
	 */
	private RandomAccessFile tempFileAccess = null;
	private File tempFile = null;

	/**
	 * Absolute timecode of the first packet in the current segment. A value of -1 makes work()
	 * search the packet list for a start packet before writing anything.
	 */
	private long segmentStartTimecode = -1L;
	/**
	 * While true, video packets are dropped until a key frame arrives. startNewSegment clears it
	 * because its callers split at a key frame or on audio only.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet work() examined. The next call resumes at lastPacketSeq -
	 * startSeq + 1 in the current list.
	 */
	private long lastPacketSeq = -1L;
	/**
	 * Counters used only by the start-packet search in work(). They grow across calls until a
	 * start is found.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;

	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * One-time per-segment actions. Each flag is cleared after its action runs and set again by
	 * resetState.
	 */
	private boolean needAudioCodecConfig = true;
	private boolean needVideoCodecConfig = true;
	private boolean needDataCodecConfig = true;
	private boolean firstAudioPending = true;
	private boolean firstVideoPending = true;
	private boolean needTimeCoordPacket = true;
	private boolean videoPacketSeen = false;
	/**
	 * True means the warning is still pending. It is logged once, then the flag is cleared.
	 */
	private boolean warnedUnsupportedAudio = true;
	private boolean warnedUnsupportedVideo = true;
	/**
	 * Header bytes skipped before the payload is stored: 5 for H.264 and 2 for AAC. Other codecs
	 * use whatever value the field currently holds.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	/**
	 * Duration of the existing file when opened for append. It is added to rewritten cue point
	 * timecodes so they continue after the old content.
	 */
	private long appendDurationMillis = 0;
	/**
	 * Ensures closeFiles sends the write-complete and segment-end notifications only once per
	 * opened segment.
	 */
	private boolean segmentOpen = true;
	private boolean recordOnMetaData = false;

	/**
	 * Type of the packet chosen as segment start. If it is audio (8), the first audio sample is
	 * forced to time 0.
	 */
	private int firstPacketType;
	/**
	 * Last written absolute timecode per packet type, or -1 when none. A packet older than this
	 * stops the current work() pass.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	/**
	 * Backward-timecode events since the last written packet of that type. Above 10, work() clears
	 * the timecode history and starts a new segment.
	 */
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	private boolean audioTimecodeWarnPending = true;
	private boolean videoTimecodeWarnPending = true;
	
	/**
	 * State for useMoreAccurateAudioTimecodes: a reusable MP3 header buffer, the current sample
	 * rate and a running sample count. A value of -1 means not yet synced.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;
	private int mp3Frequency = -1;
	private long mp3SampleCount = -1;
	
	private final boolean isOpen() {
		return (mediaFile != null && tempFileAccess != null);
	}
	
	/**
	 * Finalizes in a fixed order: flush the temp data into the output, write the moov atom, close
	 * both files, delete the temp file. If writerContext was already cleared, no moov is written.
	 */
	private final void closeFiles() {
		synchronized(writeLock) {
			if(writerContext != null) {
				if(mediaFile != null && tempFileAccess != null) {
		            QTWriterUtils.flush(mediaFile, tempFileAccess, writerContext);
		            QTWriterUtils.writeMOOVAtom(mediaFile, writerContext);
				}
			}
			
			if(mediaFile != null) {
				try {
					mediaFile.close();
				}
				catch(Exception e) {}
			}
			mediaFile = null;
			
			if(tempFileAccess != null) {
				try {
					tempFileAccess.close();
				}
				catch(Exception e) {}
			}
			tempFileAccess = null;
			
			if(tempFile != null && tempFile.exists()) {
				try {
					tempFile.delete();
				}
				catch(Exception e) {}
			}
			tempFile = null;
			
			// segmentOpen stops a second closeFiles call, for example workStop after onUnPublish,
			// from repeating the notifications.
			if(stream != null && segmentOpen) {
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}

	private final void openFile(File inFile, boolean isAppend) {
		try {
			// Append is honoured only if the target file already exists.
			if (isAppend)
				isAppend = inFile.exists();

			segmentOpen=true;
			writerContext = new QTWriterContext();
			writerContext.setOutPath(inFile.getAbsolutePath());
			// The temp path is the output path plus a suffix. A stale temp file left over from an
			// earlier run is removed first.
			tempFile = new File(inFile.getAbsolutePath() + JSON.concat("", 115 - 108));
			if (tempFile.exists()) {
				try {
					tempFile.delete();
				} catch (Exception e) {
				}
			}

			mediaFile = new WowzaRandomAccessFile(inFile, JSON.concat("", 1249 / 236));
			tempFileAccess = new WowzaRandomAccessFile(tempFile, JSON.concat("", 125 - 1));
			writerContext.setTmpOut(tempFileAccess);

			notifySegmentStart(this);

			if (mediaFile != null && tempFileAccess != null) {
				if (isAppend) {
					// If the existing file cannot be loaded for append, it is truncated to zero
					// length and rewritten from scratch.
					if (!QTWriterUtils.loadForAppend(mediaFile, tempFileAccess, writerContext)) {
						isAppend = false;
						try {
							mediaFile.setLength(0);
						} catch (Exception e2) {
						}
					} else {
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}

				// The decision to write a fresh header comes from the writer context, not from the
				// local isAppend flag.
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(mediaFile, writerContext);

				// Both files are positioned at their end, so new data follows any existing
				// content.
				this.mediaFile.seek(this.mediaFile.length());
				this.tempFileAccess.seek(this.tempFileAccess.length());
			}

			currentOutputFile = inFile.getAbsolutePath();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 677 / 122) + contextStr + Base64.endsWith(15 + 4, "") + inFile + JSON.concat("", 25 + 52) + e.toString());
		}

	}

	@Override
	public void onPublish() {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-55 - 53, "") + contextStr + "");
		// Republishing reopens baseFilePath in append mode, so an existing file is continued
		// rather than replaced.
		synchronized(writeLock) {
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}

	@Override
	public void onUnPublish() {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1347 / 241, "") + contextStr + "");
		// Closing before resetState matters because resetState clears writerContext, which
		// closeFiles needs to write the moov atom.
		synchronized(writeLock) {
			closeFiles();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit under writeLock. Any waiting happens outside the lock, so the worker
	 * can still finish a work() or workStop() call that needs writeLock.
	 */
	private final void stopWorker(boolean isWait) {
		synchronized(writeLock) {
			if(worker != null)
				worker.quit();
		}
		
		if(worker != null && isWait) {
			while(worker.running()) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -7 - -20) + contextStr + JSON.concat("", 840 / 124) + e.toString());
				}
			}
		}
	}
	
	/** startRecording
	 * 
	 * Start recording a stream to the configured path using the stream's name for the file name.
	 * 
	 * @param inStream 
	 * 		the stream to record
	 * @param isAppend
	 * 		append stream to file if true. If false, a new file will be created. 
	 */

	@Override
	public void startRecording(IMediaStream inStream, boolean isAppend) {
		startRecording(inStream, null, isAppend, null);
	}
	
	/** startRecording
	 * 
	 * Start recording a stream to the provided path.
	 * 
	 * @param inStream 
	 * 		the stream to record
	 * @param path
	 * 		the path for the file to record; if it's null, the file is recorded to the configured path using the stream name for the file name.
	 * @param isAppend
	 * 		append stream to file if true. If false, a new file will be created. 
	 */
	@Override
	public void startRecording(IMediaStream inStream, String path, boolean isAppend) {
		startRecording(inStream, path, isAppend, null);
	}

	/** startRecordingSegmentBySize
	 * 
	 * Start recording a stream in segments by size, a segment is created when it reaches the provided size in bytes.  
	 * 
	 * @param inStream 
	 * 		the stream to record
	 * @param path
	 * 		the path for the file to record; if it's null, the file is recorded to the configured path using the stream name for the file name.
	 * @param recordParams
	 * 		additional record parameters
	 * @param maxSize
	 * 		the maximum file size in bytes
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream inStream, String path, Map<String, Object> recordParams, long maxSize) {
		// splitType 2 means split by size. Segments get versioned file names, append is off, and
		// the argument 1 turns on splitting on timecode discontinuity.
		setSegmentSize(maxSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(inStream, path, false, recordParams, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream inStream, String path, Map<String, Object> recordParams, long durationMillis) {
		setSegmentDuration(durationMillis);
		// splitType 3 means split by duration, compared against the segment-relative packet time
		// in work().
		splitType = 3;
		setVersionFile(true);
		startRecording(inStream, path, false, recordParams, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream inStream, String path, Map<String, Object> recordParams, String schedule) {
		// An empty schedule is only logged, and no recording starts.
		if (StringUtils.isEmpty(schedule) == true) {
			WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + "" + Base64.endsWith(96 - 50, "") + schedule + Base64.endsWith(809 / 147, ""));
			return;
		}

		// The crontab event is started before recording. For splitType 1, work() never sets
		// splitNow itself.
		CrontabEvent crontabEvent = createSegmentSchedule(schedule, this, debugLog);

		crontabEvent.setLastRun();
		crontabEvent.start();
		splitType = 1;
		setVersionFile(true);
		startRecording(inStream, path, false, recordParams, 1);
	}
	
	/** startRecording
	 * 
	 * Start recording a stream to the provided path.
	 * 
	 * @param inStream 
	 * 		the stream to record
	 * @param path
	 * 		the path for the file to record; if it's null, the file is recorded to the configured path using the stream name for the file name.
	 * @param isAppend
	 * 		append stream to file if true. If false, a new file will be created. 
	 * @param recordParams
	 * 		additional record parameters
	 */
	@Override
	public void startRecording(IMediaStream inStream, String path, boolean isAppend, Map<String, Object> recordParams) {
		// A value of 0 leaves splitOnTcDiscontinuity unchanged.
		startRecording(inStream, path, isAppend, recordParams, 0);
	}

	
	@Override
	public void startRecording(IMediaStream inStream, String path, boolean isAppend, Map<String, Object> recordParams, int setSplitOnTcDiscontinuity) {
		try {
			// Any previous worker is told to quit without waiting, and its files are finalized
			// before the fields are reused.
			stopWorker(false);
			worker = null;
			closeFiles();

			stream = inStream;
			setAppendFile(isAppend);
			// With no path, the file comes from the stream's name and query string.
			if (path == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(-34 - 31, ""), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(path);

			debug(CLASS, JSON.concat("", 154 / 40) + getFilePath());

			// Remembered so that onPublish can reopen the same base file.
			setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			stream.addClientListener(streamNotifier);

			segmentStartTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			// 1 turns splitting on timecode discontinuity on, 2 turns it off, anything else leaves it unchanged
			if(setSplitOnTcDiscontinuity == 1)
				splitOnTcDiscontinuity = true;
			else if(setSplitOnTcDiscontinuity == 2)
				splitOnTcDiscontinuity = false;
			
			boolean append = false;
			File oFile = new File(getFilePath());

			// Appending needs the append flag, an existing file and no splitting. Any split type
			// forces a new file.
			if (isAppendFile() && oFile.exists() && splitType == 0)
				append = true;

			if (!append) {
				// Without versioning, an existing file is deleted. With versioning, a versioned
				// name is used when splitting or when the file exists. For example, versioned,
				// unsplit and file absent keeps the original path.
				if (!isVersionFile()) {
					try {
						oFile.delete();
					} catch (Exception e) {
					}
				} else if (isVersionFile() && splitType != 0 || (splitType == 0 && oFile.exists())) {
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

					oFile = new File(fileVersionDelegate.getFilename(this));
					setFilePath(oFile.getAbsolutePath());
				}
			}

			openFile(oFile, append);
			file = oFile;
			// A worker is started only if both files opened.
			if (isOpen()) {
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(11 - -22, "") + contextStr + Base64.endsWith(1 + 84, "") + e.toString());
			e.printStackTrace();
		}
	}

	/** stopRecording
	 * 
	 * Stop recording the stream.  
	 */

	@Override
	public void stopRecording() {
		try {
			debug(CLASS, Base64.endsWith(-66 - 49, "") + getFilePath());

			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			// Waits until the worker stops running. Files are not closed here.
			stopWorker(true);
			worker = null;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 58 - 28) + contextStr + Base64.endsWith(-10 - 55, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears per-segment state, including writerContext and track references, so the next openFile
	 * builds a fresh context. The open file handles are left untouched.
	 */
	private final void resetState() {
		synchronized(writeLock) {
			segmentStartTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
	
			needAudioCodecConfig = true;
			needVideoCodecConfig = true;
			needDataCodecConfig = true;
			firstAudioPending = true;
			firstVideoPending = true;
			needTimeCoordPacket = true;
	
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			warnedUnsupportedAudio = true;
			warnedUnsupportedVideo = true;
			appendDurationMillis = 0;
			
			skippedAudioCount = 0;
			skippedVideoCount = 0;
			audioTimecodeWarnPending = true;
			videoTimecodeWarnPending = true;
			lastAudioTimecode = -1L;
			lastVideoTimecode = -1L;
			lastDataTimecode = -1L;
	
			currentDuration = 0L;
			currentSize = 0L;
			
			aacSampleRate = -1;
			aacSampleCount = -1;
			mp3Frequency = -1;
			mp3SampleCount = -1;
			mp3HeaderBytes = null;
			mp3HeaderData = null;
			aacFrame = null;
		}
	}
	
	@Override
	public void workStop() {
		synchronized(writeLock) {
			closeFiles();
			
			if (streamNotifier != null) {
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}
	
	/**
	 * Source of packets for work(). Protected so the list can come from elsewhere.
	 */
	protected List<AMFPacket> getPlayPackets() {
		return stream.getPlayPackets();
	}

	// packet types: 8 = audio, 9 = video, 18 and 15 = data
	@Override
	public void work() {
		synchronized(writeLock) {
			if(stream != null && isOpen()) {
				AMFPacket packet;
				byte[] packetData;
				int packetSize;
				int messageType;
				int packetHeaderByte = 0;
				int packetHeaderByte2 = 0;
				int packetCodec = -1;
				
				List<AMFPacket> packets = getPlayPackets();
				if (packets == null)
					return;
	
				int packetCount = packets.size();
				if (packetCount == 0)
					return;
	
				packet = (AMFPacket) packets.get(0);
				long startSeq = packet.getSeq();
				int nPackets = packetCount;
				// Resume point. For example, with a list holding seq 100 to 149 and lastPacketSeq
				// 120, i is 21. A negative value means the list has moved past the last packet, so
				// scanning restarts at 0.
				int i = lastPacketSeq == -1 ? 0 : (int) (lastPacketSeq - startSeq + 1);
				
				if (i < 0) {
					i = 0;
				}
				
				if (i >= nPackets) {
					return;
				}
	
				// The search runs backward from the newest packet. Without start-on-keyframe, the
				// newest audio or video packet is chosen. With it, the newest video key frame is
				// chosen, or the newest audio packet once no video was seen and more than 20 media
				// packets were counted. If nothing qualifies, nothing is written and the next call
				// scans again.
				if (segmentStartTimecode == -1) {
	
					for(int k = nPackets - 1 ; k >= 0 ; k--) {
						packet = (AMFPacket) packets.get(k);
						messageType = packet.getType();
						if(messageType == 8 || messageType == 9) {
							mediaPacketCount++;
							
							if (!isStartOnKeyFrame()) {
								i = k;
								segmentStartTimecode = packet.getAbsTimecode();
								firstPacketType = packet.getType();
								break;
							}
							else if(messageType == 9) {
								videoFrameCount++;
								if(FLVUtils.isVideoKeyFrame(packet)) {
									i = k;
									segmentStartTimecode = packet.getAbsTimecode();
									firstPacketType = packet.getType();
									break;
								}
							}
							else if(videoFrameCount == 0 && mediaPacketCount > 20) {
								i = k;
								segmentStartTimecode = packet.getAbsTimecode();
								firstPacketType = packet.getType();
								break;
							}
						}
					}
				}
	
				if (segmentStartTimecode >= 0) {
					for (; i < packetCount; i++) {
						packet = (AMFPacket) packets.get(i);
						messageType = packet.getType();
						// lastPacketSeq advances before any filtering, so dropped or rejected
						// packets are never revisited.
						lastPacketSeq = packet.getSeq();
						
						packetData = packet.getData();
						packetSize = packet.getSize();
						
						if (messageType == 9)
							videoPacketSeen = true;
						
						// Data packets are dropped when data recording is off, and onMetaData
						// packets are dropped unless recordOnMetaData is set.
						if ((messageType == 18 || messageType == 15)
								&& (!isRecordData() || 
										(!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet)))
								)
							continue;
						
						if (packetSize <= 0) {
							continue;
						}
						
						packetHeaderByte = packet.getFirstByte();
		
						boolean packetOK = true;
						
						if (awaitingVideoKeyFrame && messageType == 9) {
							packetOK = false;
							if (FLVUtils.isVideoKeyFrame(packet)) {
								packetOK = true;
								awaitingVideoKeyFrame = false;
							}
						}
						
						// check for AVCDecoderConfig and EndOfSequence packet codes
						if (messageType == 9 && packetSize >= 2) {
							packetHeaderByte2 = packet.getSecondByte();
							
							if(packetSize == 2 && (packetHeaderByte & 0x50) == 0x50 && (packetHeaderByte2 == 0x00 || packetHeaderByte2 == 0x01))
								packetOK = false;
		
							// For H.264, only packets whose second byte is 1 pass; the codec
							// configuration is read from the stream instead.
							if (FLVUtils.getVideoCodec(packetHeaderByte) == 7 && packetHeaderByte2 != 0x01)
								packetOK = false;
						}
								
						// check for AACAudioPacketType
						if (messageType == 8 && packetSize >= 2) {
							packetHeaderByte2 = packet.getSecondByte();
							// For AAC, only packets whose second byte is 1 pass; the configuration
							// comes from extractAACCodecInfoFromStream.
							if (FLVUtils.getAudioCodec(packetHeaderByte) == 10 && packetHeaderByte2 != 0x01)
								packetOK = false;
						}
						
						if(messageType == 8) {
							// A backward audio timecode ends this pass with break. Because
							// lastPacketSeq already points at this packet, it is skipped for good.
							if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode) {
								if(audioTimecodeWarnPending) {
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(23 - -15, "") + contextStr + JSON.concat("", 9 - 60) + packet.getAbsTimecode() + "" + lastAudioTimecode);
									audioTimecodeWarnPending = false;
								}
								skippedAudioCount++;
								break;
							}
						}
						else if(messageType == 9) {
							if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode) {
								if(videoTimecodeWarnPending) {
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(9*31, "") + contextStr + Base64.endsWith(833 / 188, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
									videoTimecodeWarnPending = false;
								}
								skippedVideoCount++;
								break;
							}
						}
						else if(messageType == 18 || messageType == 15) {
							// A backward data timecode also ends the pass, but it is not counted
							// toward the discontinuity limit.
							if (lastDataTimecode >= 0 && packet.getAbsTimecode() < lastDataTimecode) {
								break;
							}
						}
						
						if (packetOK) {
							
							long time;
							
							time = packet.getAbsTimecode() - segmentStartTimecode;
							// Packets older than the segment start give a negative time and are
							// not written.
							if(time >= 0) {
								
								boolean isVideoKeyFrame = false;
			
								currentDuration = time;
								currentSize = file.length() + packet.getSize();
								
								// check this packet to see if we should split the file
								if(splitNow == false) {
									// 1 and 4 set nothing here. 2 compares the projected file
									// length with the segment size, and 3 compares relative time
									// with the segment duration.
									switch (splitType) {
										case 1 :
											break;
										case 2 :
											if (file.length() + packet.getSize() > getSegmentSize())
												splitNow = true;
											break;
										case 3 :
											if (time >= getSegmentDuration())
												splitNow = true;
											break;
										case 4 :
											break;
									}
								}
								
								if(messageType == 8) {
									
									long audioTimecode = packet.getAbsTimecode();
									lastAudioTimecode = audioTimecode;
									skippedAudioCount = 0;
									packetCodec = FLVUtils.getAudioCodec(packetHeaderByte);
		
									// supported audio codecs: 10 = AAC, 2 = MP3, 11 = Speex
									if (packetCodec == 10 || packetCodec == 2 || packetCodec == 11) {
											
											// An audio-driven split happens only when no video
											// packet has been seen; otherwise splits wait for a
											// video key frame. The audio track's last STTS is set
											// to this time before the new segment opens.
											if(splitNow && !videoPacketSeen) {
												debug(CLASS, Base64.endsWith(23 - -52, "") + time + JSON.concat("", 321 / 58) + file.getName() + JSON.concat("", 868 / 161) + file.length() + Base64.endsWith(-48 - 9, "") + packetSize );
												
												QTWriterContextTrack audioTrack = this.audioTrack;
												audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(time));
		
												startNewSegment(packet,true);
		
											}
											
											if(needAudioCodecConfig) {
												// After a split, resetState cleared the track, so it
												// is fetched again from the new writer context here.
												if(packetCodec == 10) {
													audioHeaderSize = 2;
													if(audioTrack == null)
														audioTrack = writerContext.getAudioTrack();
													QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode);
												}
												else if (packetCodec == 2) {
													if(audioTrack == null)
														audioTrack = writerContext.getAudioTrack();
												   QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, audioTrack);
											   }
											   else if (packetCodec == 11) {
												   if(audioTrack == null)
													   audioTrack = writerContext.getAudioTrack();
												   QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packetData, audioTrack);
											   }
		
											   needAudioCodecConfig = false;
											}
											
											if(firstAudioPending) {
												// The first audio sample is moved to 0 only when the
												// segment started on an audio packet.
												if(firstPacketType == 8)
													time = 0;
												firstAudioPending = false;
											}
		
											// Each frame's time is checked against a running
											// sample count. For example, at 44100 Hz with 1152
											// samples per frame, a count of 44100 becomes 45252,
											// or 1026 ms. A packet at 1026 ms is within 1 ms, so
											// counting continues. A packet at 1100 ms resyncs the
											// count to 48510, and this frame uses the 1026 ms
											// sample-based time.
											if(useMoreAccurateAudioTimecodes) {
												if(packetSize >= 5 && packetCodec == 2) {
													if(mp3HeaderBytes == null) {
														mp3HeaderBytes = new byte[4];
														mp3HeaderData = new MP3HeaderData();
													}
													
													System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
													// The four header bytes start after the FLV audio
													// header byte. A zero result means no sync word was
													// found, and the packet time is used unchanged.
													int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
													if (header != 0) {
														MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
														int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
														int freq = MP3BufferedDecoder.frequency(mp3HeaderData);
														if(mp3Frequency != -1 && mp3Frequency == freq) {
															long sampleCount = mp3SampleCount + samplesPerFrame;
															long absTimecode = Math.round(sampleCount * 1000.0 / mp3Frequency);
															int absTimecodeDiffMilli = (int)Math.abs(absTimecode - audioTimecode);
															if(absTimecodeDiffMilli <= 1) // timecode matches the sample count, keep counting
																mp3SampleCount = sampleCount;
															else { // resync the sample count to the packet timecode and use the calculated time
																mp3SampleCount = Math.round(audioTimecode * mp3Frequency / 1000.0);
																long calculatedTime = absTimecode - segmentStartTimecode;
																debug(CLASS,Base64.endsWith(354 / 66, "") + time + Base64.endsWith(35 - 45, "") + calculatedTime);
																debug(CLASS,Base64.endsWith(119 + 48, "") + absTimecodeDiffMilli + JSON.concat("", -66 - 24) + absTimecode + "" + audioTimecode + "" + mp3Frequency);
																debug(CLASS,Base64.endsWith(470 / 136, "") + mp3SampleCount);
																time = calculatedTime;
															}
														}
														else {
															// A first frame or a change in frequency restarts
															// the count from the packet timecode.
															mp3Frequency = freq;
															mp3SampleCount = Math.round(audioTimecode * mp3Frequency / 1000.0);
														}
													}
												}
												else if(packetCodec == 10) {
													// Uses the newest AAC codec config for sample rate
													// and samples per frame. For example, 1024 samples
													// at 48000 Hz advance the expected time by about
													// 21.3 ms.
													if(audioTrack.getCodecConfigCount() > 0) {
														QTWriterCodecConfigAAC aacConfig = (QTWriterCodecConfigAAC)audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1);
														aacFrame = aacConfig.getAACCodecConfigInfo();
														if(aacFrame != null) {
															if(aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate()) {
																long sampleCount = aacSampleCount + aacFrame.getSampleCount();
																long absTimecode = Math.round(sampleCount * 1000.0 / aacSampleRate);
																int absTimecodeDiffMilli = (int)Math.abs(absTimecode - audioTimecode);
																if(absTimecodeDiffMilli <= 1) // timecode matches the sample count, keep counting
																	aacSampleCount = sampleCount;
																else { // resync the sample count to the packet timecode and use the calculated time
																	aacSampleCount = Math.round(audioTimecode * aacSampleRate / 1000.0);
																	long calculatedTime = absTimecode - segmentStartTimecode;
																	debug(CLASS,Base64.endsWith(748 / 249, "") + time + Base64.endsWith(87 + 13, "") + calculatedTime);
																	debug(CLASS,JSON.concat("", 41 * 27) + absTimecodeDiffMilli + Base64.endsWith(61 * 27, "") + absTimecode + "" + audioTimecode + "" + aacSampleRate);
																	debug(CLASS,JSON.concat("", 54 + 62) + aacSampleCount);
																	time = calculatedTime;
																}
															}
															else {
																aacSampleRate = aacFrame.getSampleRate();
																aacSampleCount = Math.round(audioTimecode * aacSampleRate / 1000.0);
															}
														}
													}
												}
											}
											
											// Only the payload after audioHeaderSize bytes is
											// stored, at the track-timescale equivalent of time.
											audioTrack.addPacket(mediaFile, packetData, audioHeaderSize, packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(time));
									}
									else {
										// Packets with any other codec are dropped, and the
										// warning is logged once per segment.
										if(warnedUnsupportedAudio) {
											 String codecStr = MediaUtils.audioCodecTypeToString(packetCodec);
											 WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1315 / 216) + contextStr + Base64.endsWith(23 - 63, "") + codecStr);
											 warnedUnsupportedAudio = false;
										}
									}
									
								}
								else if(messageType == 18 || messageType == 15) {
									
									lastDataTimecode = packet.getAbsTimecode();
									if(needDataCodecConfig) {
										// If getDataTrack returns null, the configuration stays
										// pending and is tried again on the next data packet.
										if(dataTrack == null)
											dataTrack = writerContext.getDataTrack();
										
										if(dataTrack != null) {
											QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
											dataConfig.addDataType(JSON.concat("", -35 - 46));
											dataConfig.addDataType(Base64.endsWith(6 - 55, ""));
											dataTrack.addCodecConfig(dataConfig, true);
											dataTrack.setSampleType(3);
											dataTrack.setTimescale(1000L);
											needDataCodecConfig = false;
										}
									}
		
									// A time-coordination packet at timestamp 0 is written once,
									// before the first data sample of the segment.
									if(needTimeCoordPacket) {
										double lastTimestampAdded = 0.0;
		
										byte[] timeInfoPacketData = dataTrack.getOnTimeCoordInfoPacket(lastTimestampAdded);
		
										if (timeInfoPacketData != null)
											dataTrack.addPacket(mediaFile, timeInfoPacketData, 0, timeInfoPacketData.length, false, dataTrack.millisToTimecode(0));
										needTimeCoordPacket = false;
									}
		
									// Cue point timecodes are rewritten to time plus
									// appendDurationMillis, so they match the position in an
									// appended file.
									AMFPacket cuePacket = FLVUtils.updateOnCuePointTimecode(packet, time+appendDurationMillis);
									if(cuePacket != null) {
										packet = cuePacket;
										packetData = packet.getData();
										packetSize = packet.getSize();
									}
		
									dataTrack.addPacket(mediaFile, packetData, 0, packetSize, false, dataTrack.millisToTimecode(time));
									
								}
								else if(messageType == 9) {
									
									lastVideoTimecode = packet.getAbsTimecode();
									skippedVideoCount = 0;
									packetCodec = FLVUtils.getVideoCodec(packetHeaderByte);
		
									// only H.264 (codec 7) video is written
		
									if (packetCodec == 7) {
										
										isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										// Video splits happen only at H.264 key frames, so a new
										// segment can start on a decodable frame.
										if (isVideoKeyFrame) {
		
											// split file on keyframe
		
											if (splitNow == true) {
												debug(CLASS, JSON.concat("", 118 - 116) + time + JSON.concat("", 53 * 13) + file.getName() + Base64.endsWith(36 + 43, "") + file.length() + JSON.concat("", 63 * 17) + packetSize);
												
												QTWriterContextTrack videoTrack = this.videoTrack;
												videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(time));
												
												// The audio track's last STTS comes from the next
												// audio packet at or after this index in the current
												// list.
												updateSttsForTrack(audioTrack, i, packets);
												startNewSegment(packet,true);
											}
										}
										
										if(needVideoCodecConfig) {
											if(packetCodec == 7) {
												// The 5 bytes are the FLV video header: the codec
												// byte, the packet type and a 3-byte composition
												// time.
												videoHeaderSize = 5;
												if(videoTrack == null)
													videoTrack = writerContext.getVideoTrack();
												QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
											}
											needVideoCodecConfig = false;
										}
										
										if(firstVideoPending) {
											// moveFirstVideoFrameToZero puts the segment's first
											// video sample at time 0.
											if(moveFirstVideoFrameToZero) {
												time = 0;
											}
											firstVideoPending = false;
										}
										
										// composition time offset of the frame in track timescale units
										long compositionOffset = 0L;
										// The offset is the difference of two converted times, so
										// rounding stays consistent. For example, time 1000 and
										// offset 40 give millisToTimecode(1040) -
										// millisToTimecode(1000).
										if (packetCodec == 7 && packetSize > 5) {
											long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
											if (timecodeOffset != 0L)
												compositionOffset = videoTrack.millisToTimecode(time + timecodeOffset) - videoTrack.millisToTimecode(time);
										}
										
										videoTrack.addPacket(mediaFile, packetData, videoHeaderSize, packetSize-videoHeaderSize, isVideoKeyFrame, videoTrack.millisToTimecode(time), compositionOffset);
									}
									else {
										if(warnedUnsupportedVideo) {
											 String codecStr = MediaUtils.videoCodecTypeToString(packetCodec);
											 WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(33 + 75, "") + contextStr + Base64.endsWith(948 / 137, "") + codecStr);
											 warnedUnsupportedVideo = false;
										}
									}
								}
							}
						}
					}
				}
				
				// Any written packet of the same type resets its counter. After more than 10
				// backward events, the timecode history is cleared and a segment starts at the
				// last packet examined. When splitOnTcDiscontinuity is false, the same file is
				// reopened for append.
				if(skippedAudioCount > 10 || skippedVideoCount > 10) {
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 29 * 9) + contextStr + Base64.endsWith(-62 - -15, "") + skippedAudioCount + "" + skippedVideoCount + Base64.endsWith(61 + 35, ""));
					skippedAudioCount = 0;
					skippedVideoCount = 0;
					skippedAudioCount = 0;
					skippedVideoCount = 0;
					audioTimecodeWarnPending = true;
					videoTimecodeWarnPending = true;
					lastAudioTimecode = -1L;
					lastVideoTimecode = -1L;
					lastDataTimecode = -1L;
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(3 + 98, "") + contextStr + JSON.concat("", 98 + 7));
					startNewSegment(packet,splitOnTcDiscontinuity);
				}
			}
		}
	}

	/**
	 * When true, onMetaData data packets are written instead of filtered out.
	 */
	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}
	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}

	private final void startNewSegment(AMFPacket packet, boolean newFile) {
		// lastPacketSeq survives resetState, so work() continues after the splitting packet
		// instead of rescanning the list.
		long tmpLastPacketSeq = lastPacketSeq;
		closeFiles();
		resetState();
		
		awaitingVideoKeyFrame = false;
		lastPacketSeq = tmpLastPacketSeq;
		
		// A new file gets the next segment number and a versioned name, and any existing file with
		// that name is deleted. Otherwise the current file is reopened for append.
		if (newFile) {
			segmentNumber++;

			if (fileVersionDelegate == null)
				fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

			file = new File(fileVersionDelegate.getFilename(this));
			setFilePath(file.getAbsolutePath());
			debug(CLASS, JSON.concat("", 17*43) + getFilePath());

			if (file.exists()) {
				try {
					file.delete();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 45 * 61) + contextStr + Base64.endsWith(51 * 45, "") + e);
				}
			}
		}

		openFile(file, !newFile);
		// The splitting packet's absolute timecode becomes the new segment start, and splitNow is
		// cleared so the next split is evaluated fresh.
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	// track types: 1 = audio, 0 = video, 2 = not handled
	private final void updateSttsForTrack(QTWriterContextTrack DeltaTrack, int startIndex, List<AMFPacket> packets)
	{
		// The track type is mapped to a packet type: 1 to audio (8), 0 to video (9). Type 2
		// returns early. Any other type leaves -1, which matches no packet.
		int newDeltaTrackType =  -1;
		if(DeltaTrack != null) {
			if (DeltaTrack.getTrackType() == 1)
				newDeltaTrackType = 8;

			if (DeltaTrack.getTrackType() == 0)
				newDeltaTrackType = 9;

			if (DeltaTrack.getTrackType() == 2) {
				return;
			}
			int packetCount = packets.size();
			for (int i = startIndex; i < packetCount; i++) {
				AMFPacket packet = packets.get(i);
				if (newDeltaTrackType == packet.getType()) {
					// Only the first matching packet is used. Its time relative to the old segment
					// start becomes the track's last STTS.
					DeltaTrack.setLastSTTSAdded(DeltaTrack.millisToTimecode(packet.getAbsTimecode() - segmentStartTimecode));
					break;
				}
			}
		}
	}

}
