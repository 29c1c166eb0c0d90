/*
 * Records a live stream into FLV files. The startRecording variants close any previous output,
 * choose or version the target file, write an FLV header with metadata and start a daemon worker
 * that calls work(), which, under writeLock, copies packets not yet written from the stream's
 * play-packet list into the file. lastSeq marks how far the shared list has been consumed,
 * startTimecode anchors local timecodes, and timecodeBase offsets them so appended or resumed
 * output continues forward. Splits by size, duration, schedule, splitNow or timecode regression go
 * through splitSegment. That method closes the file through closeFile, which patches duration and
 * header flags, and then reopens a file.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;

	private FileOutputStream outputStream = null;
	/**
	 * Added to each packet's local timecode to give the written timecode; comes from an appended
	 * file's last timecode or from currentTimecode on reset, so output never restarts at zero
	 * within one file.
	 */
	private long timecodeBase = 0;
	/**
	 * -1 means no start packet chosen yet; work() writes nothing until this is set.
	 */
	private long startTimecode = -1;
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet visited in the play-packet list, -1 when none.
	 */
	private long lastSeq = -1;
	/**
	 * Last written timecode, -1 when nothing written; closeFile turns it into the file duration.
	 */
	private long currentTimecode = -1;
	private int videoFrameCount = 0;
	private int searchedPacketCount = 0;
	/**
	 * Set to false once the first audio packet of a segment is written; also decides the audio bit
	 * of the header flags.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Never cleared by resetState; once any video has arrived, splits wait for a video keyframe.
	 */
	private boolean sawVideo = false;
	private boolean segmentActive = true;
	private Map<String, Object> metadata = null;
	
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next audio timecode regression is logged; cleared after logging so a run of
	 * drops logs once.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	/**
	 * Header flags read from an existing file when appending, ORed with the flags for tracks
	 * written here on close.
	 */
	private byte headerFlags = 0;
	
	/**
	 * Closes the stream under writeLock, then outside it patches the duration and header flags and
	 * sends write-complete and segment-end notifications.
	 */
	private final void closeFile()
	{
		boolean isOpen = false;
		synchronized(writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					// Set only after a successful close, so a failed or absent stream skips
					// patching and notifications.
					isOpen = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.concat("", 47 * 37) + e.toString());
				}
			}
			outputStream = null;
		}
		
		if (isOpen)
		{
			File fFile = new File(getFilePath());
			if (currentTimecode != -1)
			{
				// Example: currentTimecode 125000 ms gives a duration of 125.0 seconds.
				double duration = currentTimecode / 1000.0;
				
				if (fFile.exists())
				{
					FLVUtils.writeDuration(fFile, duration);
					byte engineFlags = 0;
					// FLV header bits: 0x4 marks audio present and 0x1 video present, set only for
					// tracks that had a packet written.
					if (!audioConfigPending)
						engineFlags |= 0x4;
					if (!videoConfigPending)
						engineFlags |= 0x1;
					FLVUtils.writeHeaderFlags(fFile, (byte) (headerFlags | engineFlags));
				}
			}

			// segmentActive ensures the end notification fires once per opened segment; openFile
			// sets it again.
			if (stream != null && segmentActive)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, fFile);	
				notifySegmentEnd(this);
				segmentActive = false;				
			}
		}
	}
	
	/**
	 * When appending, timecodeBase is taken from the file's last timecode; if opening throws, the
	 * error is logged and no segment start is announced.
	 */
	private final void openFile(File file, boolean isAppend)
	{
		try
		{
			if (isAppend)
				timecodeBase = FLVUtils.getLastTC(file);
			outputStream = new FileOutputStream(file, isAppend);
			notifySegmentStart(this);
			segmentActive = true;
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr+JSON.concat("", 522 / 95)+file+JSON.concat("", 401 / 81)+ e.toString());
		}
	}
	
	/**
	 * Asks the worker to quit under writeLock so it cannot be mid-write; with forceStop it then
	 * polls every millisecond until the worker stops running.
	 */
	private final void stopWorker(boolean forceStop)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && forceStop)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr+ Base64.endsWith(7 - 54, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, null, appendFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile)
	{
		startRecording(stream, outputPath, appendFile, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> metaData, long segmentSize)
	{
		// splitType 2 means split by size; these segment starters also turn on versioned names and
		// pass option 1.
		setSegmentSize(segmentSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, outputPath, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> metaData, long segmentDuration)
	{
		setSegmentDuration(segmentDuration);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, outputPath, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> metaData, String cron)
	{
		// A missing schedule logs a warning and records nothing.
		if (StringUtils.isEmpty(cron))
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr+ Base64.endsWith(53 * 59, "") + cron + Base64.endsWith(91 + 84, ""));
			return;
		}
		CrontabEvent segmentSchedule = createSegmentSchedule(cron, this, debugLog);
		segmentSchedule.setLastRun();
		segmentSchedule.start();
		splitType = 1;
		setVersionFile(true);
		startRecording(stream, outputPath, false, metaData, 1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile, Map<String, Object> metaData)
	{
		startRecording(stream, outputPath, appendFile, metaData, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendFile, Map<String, Object> metaData, int options)
	{
		try
		{
			// Stops any previous worker without waiting and closes its file before the stream and
			// path are replaced.
			stopWorker(false);
			worker = null;
			
			closeFile();
			
			this.stream = stream;
			setAppendFile(appendFile);
			
			if (outputPath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.concat("", 57 - -7), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(outputPath);

			// Kept so versioned segment names derive from the original path.
			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			startTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1;
			currentTimecode = -1;
			timecodeBase = 0;
			videoFrameCount = 0;
			searchedPacketCount = 0;

			// Option 1 forces new files on timecode discontinuity, 2 disables it, other values
			// keep the current setting.
			if (options == 1)
				splitOnTcDiscontinuity = true;
			else if (options == 2)
				splitOnTcDiscontinuity = false;
			
			
			boolean appendActiveFlvFile = false;

			File file = new File(getFilePath());
			if (isAppendFile())
			{
				// Appending happens only to an existing file with no splitting; its last timecode
				// and header flags are carried over.
				if (file.exists() && splitType == 0)
				{
					timecodeBase = FLVUtils.getLastTC(file);
					headerFlags = FLVUtils.getHeaderFlags(file);
					appendActiveFlvFile = true;
				}
			}

			if (!appendActiveFlvFile)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType == 0 && file.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					file = new File(fileVersionDelegate.getFilename(this));
					setFilePath(file.getAbsolutePath());
				}
			}
			
			openFile(file, appendActiveFlvFile);
			
			this.file = file;

			// The header is written only for a new file, and the worker starts only if the file
			// opened.
			if (outputStream != null)
			{
				if (!appendActiveFlvFile)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
					this.metadata = metaData;
					FLVUtils.writeHeader(outputStream, 0.0, metaData);
				}
				
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr+ Base64.endsWith(111 - 3, "")+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			// Unlike startRecording, waits until the worker has fully stopped.
			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(contextStr+ Base64.endsWith(63 * 63, "")+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Carries currentTimecode into timecodeBase so a segment continuing in the same file resumes
	 * there; e.g. 60000 means the next packet with local 0 is written at 60000.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (currentTimecode != -1)
				timecodeBase = currentTimecode;
			
			startTimecode = -1;
			awaitingKeyFrame = true;
			lastSeq = -1;
			currentTimecode = -1;
			videoFrameCount = 0;
			searchedPacketCount = 0;
			
			audioConfigPending = true;
			videoConfigPending = true;
			
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;

			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void onPublish()
	{
		synchronized(writeLock)
		{
			resetState();
			File fFile = new File(getFilePath());
			// Reopens the current file for append; openFile then sets timecodeBase from the file's
			// last timecode.
			openFile(fFile, true);
		}		
	}

	@Override
	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// Closing before resetState lets closeFile still see currentTimecode for the duration.
			closeFile();
			resetState();
		}			
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();
		}		

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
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
			if (stream == null || outputStream == null)
				return;
			
			List<AMFPacket> playPackets = getPlayPackets();
			
			if (playPackets == null)
				return;
			
			int listSize = playPackets.size();
			if (listSize == 0)
				return;
			
			AMFPacket playPacket = null;
			playPacket = playPackets.get(0);
			
			long firstSeq = playPacket.getSeq();
			
			// Index of the first unseen packet; e.g. lastSeq 105 and first seq 100 give 6. A gap
			// makes it negative, clamped to 0.
			int skipSize = 0;
			if (lastSeq == -1)
				skipSize = 0;
			else
				skipSize = (int) (lastSeq - firstSeq + 1L);
			
			if (skipSize < 0)
				skipSize = 0;
			
			if (skipSize >= listSize)
				return;
			
			// Get the start timecode
			if (startTimecode == -1)
			{
				// Searches backward from the newest packet: any audio or video packet when not
				// starting on keyframes, otherwise the newest video keyframe, or an audio packet
				// once over 20 audio/video packets were searched across calls with no video.
				for(int n = listSize - 1; n >= 0; n--)
				{
					playPacket = playPackets.get(n);
					int dataType = playPacket.getType();
					if (dataType == 9 || dataType == 8)
					{
						searchedPacketCount++;
						if (!isStartOnKeyFrame())
						{
							skipSize = n;
							startTimecode = playPacket.getAbsTimecode();
							break;
						}
						
						if (dataType == 9)
						{
							videoFrameCount++;
							if (FLVUtils.isVideoKeyFrame(playPacket))
							{
								skipSize = n;
								startTimecode = playPacket.getAbsTimecode();
								break;
							}
						}
						else if (videoFrameCount == 0 && searchedPacketCount > 20)
						{
							skipSize = n;
							startTimecode = playPacket.getAbsTimecode();
							break;
						}
					}
				}
			}
			
			// No start found; lastSeq is unchanged, so the same packets are searched again next
			// call.
			if (startTimecode < 0)
				return;
			
			for(int n = skipSize; n < listSize; n++)
			{
				playPacket = playPackets.get(n);
				int dataType = playPacket.getType();
				// lastSeq advances for every visited packet, written or not.
				lastSeq = playPacket.getSeq();
				
				int dataSize = playPacket.getSize();
						
				// Packets other than audio (8) and video (9) are kept only when data recording is
				// on.
				if (isRecordData() || (dataType == 9 || dataType == 8))
				{
					if (dataType == 9)
						sawVideo = true;
					
					boolean isPacketValid = true;
					
					// Wait for video keyframe before we start logging data
					if (awaitingKeyFrame && dataType == 9)
					{
						isPacketValid = false;
						if (FLVUtils.isVideoKeyFrame(playPacket))
						{
							isPacketValid = true;						
							awaitingKeyFrame = false;
						}
					}
					
					// Ignore empty two-byte key frame packets
					if (dataType == 9 && dataSize >= 2)
					{
						int frameType = playPacket.getFirstByte();
						int frameAvc = playPacket.getSecondByte();
						if (dataSize == 2 && ((frameType & 0x50) == 80) && (frameAvc == 0 || frameAvc == 1))
							isPacketValid = false;
						
						// Only AVC coded frame packets are written here
						if (FLVUtils.getVideoCodec(frameType) == 7)
						{
							if (frameAvc != 1)
								isPacketValid = false;
						}
					}

					// Only AAC raw frame packets are written here
					if (dataType == 8 && dataSize >= 2)
					{
						int frameType = playPacket.getFirstByte();
						int frameAac = playPacket.getSecondByte();
						if (FLVUtils.getAudioCodec(frameType) == 10)
						{
							if (frameAac != 1)
								isPacketValid = false;
						}
					}
					
					// Check if the start is before a previous timecode that was saved
					if (dataType == 8)
					{
						// A timecode going backward stops this pass; since lastSeq already points
						// at this packet, it is skipped and the rest are retried next call.
						if (lastAudioTimecode >= 0 && playPacket.getAbsTimecode() < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 30 + 74) + contextStr + JSON.concat("", 73 + 103) + playPacket.getAbsTimecode() + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							droppedAudioCount++;
							break;
						}						
					}
					else if (dataType == 9)
					{
						if (lastVideoTimecode >= 0 && playPacket.getAbsTimecode() < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 14 - -45) + contextStr + JSON.concat("", 39 * 63) + playPacket.getAbsTimecode() + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							droppedVideoCount++;
							break;
						}
					}
					else
					{
						if ((dataType == 18 || dataType == 15) && lastCuePointTimecode >= 0 && playPacket.getAbsTimecode() < lastCuePointTimecode)
							break;
					}
					
			
					if (isPacketValid)
					{
						// Example: startTimecode 5000, packet 5040, timecodeBase 60000 gives local
						// 40 and written timecode 60040; packets before the start are skipped.
						long localTimecode = playPacket.getAbsTimecode() - startTimecode;

						if (localTimecode >= 0)
						{
							currentDuration = localTimecode;
							currentSize = file.length() + playPacket.getSize(); 
									
							currentTimecode = localTimecode + timecodeBase;

							boolean doSplit = false;
							switch (splitType)
							{
								case 2:
									// Example: segment size 10000000, file 9999900 bytes plus a
									// 200-byte packet triggers a split.
									if (file.length() + playPacket.getSize() > getSegmentSize())
										doSplit = true;
									break;
								case 3:
									if (localTimecode >= getSegmentDuration())
										doSplit = true;
									break;
								default:
									break;
							}
							
							// A pending splitNow request forces a split at the next eligible
							// packet.
							if (splitNow)
							{
								doSplit = true;
							}

							if (dataType == 8)
							{
								lastAudioTimecode = playPacket.getAbsTimecode();
								droppedAudioCount = 0;
								
								// Audio-only streams split on any audio packet; with video present
								// the split waits for a keyframe so each file starts decodable.
								if (doSplit && !sawVideo)				
								{
									debug(logClass, Base64.endsWith(5 * 61, "")+ localTimecode + JSON.concat("", 681 / 120) + file.getName() + Base64.endsWith(55 * 49, "")+ file.length() + JSON.concat("", 22 + 90) +dataSize);
									// Splitting before the write makes this packet the first tag
									// of the new segment, written at timecode 0.
									splitSegment(playPacket, true);
								}

								if (audioConfigPending)
								{
									// On the first AAC packet of a segment, the stream's config
									// packet is written ahead at the same timecode; the flag
									// clears even for other codecs or on error.
									if (FLVUtils.getAudioCodec(playPacket.getFirstByte()) == 10)
									{
										try
										{
											AMFPacket audioConfig = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
											if (audioConfig != null)
												FLVUtils.writeChunk(outputStream, audioConfig.getDataBuffer(), audioConfig.getSize(), currentTimecode, (byte)audioConfig.getType());
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).error(contextStr+ Base64.endsWith(25 - 11, "")+ e.toString());
										}
									}
									audioConfigPending = false;
								}
							}
							else if (dataType == 9)
							{
								lastVideoTimecode = playPacket.getAbsTimecode();
								droppedVideoCount = 0;

								if (FLVUtils.isVideoKeyFrame(playPacket))
								{
									if (doSplit)
									{
										debug(logClass, Base64.endsWith(47 * 49, "")+ localTimecode + Base64.endsWith(15 - 44, "") + file.getName() + Base64.endsWith(1398 / 225, "")+ file.length() + JSON.concat("", -56 - -51) + dataSize);
										splitSegment(playPacket, true);
									}
								}

								if (videoConfigPending)
								{
									if (FLVUtils.getVideoCodec(playPacket.getFirstByte()) == 7)
									{
										try
										{
											AMFPacket videoConfig = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
											if (videoConfig != null)
												FLVUtils.writeChunk(outputStream, videoConfig.getDataBuffer(), videoConfig.getSize(), currentTimecode, (byte)videoConfig.getType());
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).error(contextStr+ Base64.endsWith(300 / 96, "")+ e.toString());
										}
									}
									videoConfigPending = false;
								}
							}
							else if (dataType == 18 || dataType == 15)
							{
								lastCuePointTimecode = playPacket.getAbsTimecode();
								
								// update timecode
								AMFPacket cpPacket = FLVUtils.updateOnCuePointTimecode(playPacket, currentTimecode);
								if (cpPacket != null)
									playPacket = cpPacket;
							}
							
							// Every accepted packet is written as an FLV tag with the rebased
							// timecode.
							FLVUtils.writeChunk(outputStream, playPacket.getDataBuffer(), playPacket.getSize(), currentTimecode, (byte)playPacket.getType());
						}
					}
				}
			}
			
			// Drop counts reset on each written packet, so this fires after more than 10 dropped
			// packets of one type; tracking is cleared and a segment restarts from the last
			// visited packet.
			if (droppedAudioCount > 10 || droppedVideoCount > 10)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(681 / 197, "")+ contextStr + Base64.endsWith(62 - 7, "")+ droppedAudioCount + "" + droppedVideoCount + Base64.endsWith(542 / 129, ""));
				
				droppedAudioCount = 0;
				droppedVideoCount = 0;

				droppedAudioCount = 0;
				droppedVideoCount = 0;
				audioDropWarned = true;
				videoDropWarned = true;

				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastCuePointTimecode = -1;

				// restart the segment from this packet
				WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 42 - -10) + contextStr + Base64.endsWith(115 + 38, ""));
				// Makes a new file when splitOnTcDiscontinuity is set, otherwise reopens the same
				// file in append mode.
				splitSegment(playPacket, splitOnTcDiscontinuity);
			}
		}
	}
	
	private final void splitSegment(AMFPacket playPacket, boolean isFileSplit)
	{
		// Saved because resetState clears lastSeq, and reading must continue after the triggering
		// packet.
		long lastReadSeq = lastSeq;
		closeFile();
		resetState();
		
		timecodeBase = 0;
		currentTimecode = 0; 
		// The triggering packet is written without waiting for another keyframe.
		awaitingKeyFrame = false;
		lastSeq = lastReadSeq;
		
		if (isFileSplit)
		{
			// Incremented before asking the delegate so the new name differs; a stale file with
			// that name is deleted.
			segmentNumber++;
			if (fileVersionDelegate == null)
				fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			File fFile = new File(fileVersionDelegate.getFilename(this));
			file = fFile;
			setFilePath(fFile.getAbsolutePath());
			debug(logClass, JSON.concat("", 13 * 57) + getFilePath());
			if (fFile.exists())
			{
				try
				{
					fFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr+JSON.concat("", 19 - -6)+ e);
				}
			}
		}
		
		// Without a file split the same file reopens for append, and openFile restores
		// timecodeBase from its last timecode.
		openFile(file, !isFileSplit);
		
		if (outputStream != null && isFileSplit)
		{
			if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
			// Each new file gets a header with the metadata from the start of recording.
			FLVUtils.writeHeader(outputStream, 0.0, metadata);
		}

		// Anchors local timecodes at the triggering packet so it is written at 0; the split
		// request is consumed.
		startTimecode = playPacket.getAbsTimecode();
		splitNow = false;
	}
}
