/*
 * Pulls a live MP3 or AAC audio stream from a remote server over a network session and republishes
 * it as a live media stream. init creates and publishes a clientless stream, resolves the stream
 * name to a URL and schedules a Reconnector, which opens the session on the vhost thread pool.
 * Bytes arriving in onData go to a ShoutCastDecoder, which calls back into FrameReceiver;
 * FrameReceiver turns frames and metadata into timestamped audio and data packets on the stream.
 * Two monitors share the state: lock guards the stream, decoder and metadata, while stateLock
 * guards only the reconnect and watchdog flags. Session closes, watchdog stalls and
 * resetConnection all restart the connection through scheduleReconnect, and teardown stops it for
 * good.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class ownerClass = ShoutCastReceiver.class;
	/**
	 * Mask of the low 40 bits; ANDing the wall clock with it keeps a clock-based starting timecode
	 * below 2^40, so multiplying it by a sample rate such as 44100 stays well inside long range.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 1099511627775L;
			
	/**
	 * Builds the data packets a newly starting player receives ahead of live audio: the stored
	 * header packet, then the latest metadata packet at or before the play position.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Expects metaDataPackets sorted by ascending absolute timecode, since both loops stop at
		 * the first packet that breaks the condition.
		 */
		public void onStreamStart(List streamPackets, long playTimecode)
		{
			// send header first
			AMFPacket headerMetaDataPacket = ((AMFPacket)ShoutCastReceiver.this.headerMetaDataPacket.get());
			if (headerMetaDataPacket != null)
			{
				streamPackets.add(headerMetaDataPacket);
			}

			// bring the right metaData for this timecode
			synchronized (lock)
			{
				// find a packet
				AMFPacket gotPacket = null;
				long gotTimcode = -1;
				// Picks the last packet whose timecode is not after playTimecode. Example: packets
				// at 0, 50000, 650000 and 800000 with playTimecode 700000 stop at 800000 and leave
				// 650000 as the one sent.
				for (AMFPacket mdPacket : metaDataPackets) // ordered by timecode
				{
					// walk the list until you find one for the next time code
					if (playTimecode < mdPacket.getAbsTimecode())
						break;
					
					// remember the one before this point
					gotPacket = mdPacket;
					gotTimcode = mdPacket.getAbsTimecode();
				}
				
				// if we found a match send it to the client
				if (gotPacket != null)
					streamPackets.add(gotPacket);
				else 
					return;

				// clean up all packets older then we sent
				for (Iterator itr = metaDataPackets.iterator(); itr.hasNext();)
				{
					AMFPacket mdPacket = (AMFPacket) itr.next(); // ordered by timecode
					// The difference is in milliseconds and is compared with ten minutes, 600000
					// ms. In the example, 0 and 50000 lie more than 600000 behind 700000 and are
					// removed; 650000 is the packet sent and stops the loop, so it and every later
					// packet stay.
					long secondsDiff = (playTimecode - mdPacket.getAbsTimecode());
					if (mdPacket.getAbsTimecode() == gotTimcode || secondsDiff <= 10L * 60 *1000)
						break;
					
					// clean up this packet to keep from growing forever
					itr.remove();
				}
			}
		}
	}

	// this class sort of pair of the different encoding types
	// so we can track if an encoding type changes over the live stream
	class PacketInfo 
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * True once any format has been recorded; before that there is nothing to compare against
		 * and no flush is forced.
		 */
		public boolean isSet()
		{
			return (mp3Frequency != -1 || aacFrequency != -1);
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
			
	/**
	 * Collects several MP3 frames into one audio packet: a single frame header, then the data and
	 * trailer bytes of every grouped frame.
	 */
	class PacketBuffer
	{
		byte buffer[] = null;
		int length = 0;
		int count = 0;
		long baseTimecode = 0;
		int groupCount = 0;
		/**
		 * Timecode of the first frame in the group being collected; -1 while the group is empty.
		 */
		long pendingTimecode = -1;
		/**
		 * Timecode of the last group written, used to give each written group a delta; -1 before
		 * the first write.
		 */
		long lastTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			this.groupCount = groupCount;
		}
		
		/**
		 * The first written group gets timecode 0 marked absolute and every later one a delta.
		 * Example with 26 ms frames grouped by 4: the first group starts at 0 and is sent as 0,
		 * the next starts at 104 and is sent as delta 104. The counters reset even when nothing
		 * was buffered.
		 */
		public void flush(IMediaStream stream, byte header[])
		{
			if (buffer != null && length > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode - lastTimecode, false);
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				stream.setAudioSize(header.length + length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, length);
			}
			
			length = 0;
			count = 0;
		}
		
		/**
		 * Keeps only the first timecode given since the last flush, so the group is stamped with
		 * its first frame's time.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
			{
				pendingTimecode = timecode;
			}

		}
		
		/**
		 * Sizes the array once as twice groupCount times the larger of size and 512, because *
		 * binds tighter than <<. Example: size 417 with groupCount 4 gives 512*4*2 = 4096 bytes.
		 * It is never grown, so the bytes added between flushes must fit.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
				buffer = new byte[Math.max(size,512)*groupCount<<1];
		}

		public void inc()
		{
			count++;
		}
		
		public void add(byte data[], int offset, int len)
		{
			if (buffer == null)
			{
				// Same sizing as setSize, in case add runs first.
				buffer = new byte[Math.max(len,512)*groupCount<<1];
			}
			
			System.arraycopy(data, offset, buffer, length, len);
			length += len;
		}
	}
	
	/**
	 * Receives decoded frames and metadata from the decoder and writes them into the current
	 * stream under lock. Timecodes are derived from a running sample count rather than from the
	 * incoming packet times.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		/**
		 * sampleCounter holds the samples since the current base timecode; currentTimecode is the
		 * last timecode handed to the stream in milliseconds.
		 */
		long unusedTimecode = 0;
		long sampleCounter = 0;
		long currentTimecode = 0;
		int unusedGroup = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		/**
		 * Integer division truncates. Example: 1152 samples at 44100 Hz give 1152000 / 44100 = 26
		 * ms.
		 */
		private final long sampleCountToMillis(long samples, int samplesPerSecond)
		{
			return samples * 1000  / samplesPerSecond;
		}

		
		/**
		 * Serializes a name followed by a mixed array of the properties into a packet for the
		 * given source. Four specific keys are stored as numbers, with 0 when the value does not
		 * parse as an int; all other keys keep their string values.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> data, String name, int src)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataArray = new AMFDataMixedArray();

			// The logger stays null unless debug logging is enabled, which skips the string
			// building in the loop below.
			WMSLogger log = null;
			
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				log = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
		
			if (log != null)
				log.debug(Base64.endsWith(201 / 64, ""));
			
			for (String prop : data.keySet())
			{				
				String value = data.get(prop);
				
				if (log != null)
					log.debug(Base64.endsWith(11 * 43, "") + prop + JSON.concat("", 9 * 53) + value);
				
				if (prop.equals(JSON.concat("", 10 + 117)))
				{
					int intValue = 0;
					try {intValue = Integer.parseInt(value);}catch(Exception e) {}
					dataArray.put(prop, new AMFDataItem((double) intValue));
				}
				else if (prop.equals(Base64.endsWith(1435 / 228, "")))
				{
					int intValue = 0;
					try {intValue = Integer.parseInt(value);}catch(Exception e) {}
					dataArray.put(prop, new AMFDataItem((double) intValue));
				}
				else if (prop.equals(Base64.endsWith(15 + 32, "")))
				{
					int intValue = 0;
					try {intValue = Integer.parseInt(value);}catch(Exception e) {}
					dataArray.put(prop, new AMFDataItem((double) intValue));
				}
				else if (prop.equals(Base64.endsWith(15 * 31, "")))
				{
					int intValue = 0;
					try {intValue = Integer.parseInt(value);}catch(Exception e) {}
					dataArray.put(prop, new AMFDataItem((double) intValue));
				}
				else
				{
					dataArray.put(prop, new AMFDataItem(value));
				}				
			}
					
			dataList.add(new AMFDataItem(name));
			dataList.add(dataArray);
			
			byte dataByteArray[] = dataList.serialize();
			
			AMFPacket metaDataPacket = new AMFPacket(18, src, dataByteArray.length);
			metaDataPacket.addData(dataByteArray, 0, dataByteArray.length);

			return metaDataPacket;			
		}

		/**
		 * Listeners hear about the metadata first; their exceptions are logged so the packets are
		 * still written.
		 */
		public void onMetaData(Map<String, String> data)
		{
			try
			{
				notifyMetaDataMetaData(data);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 1593 / 232), JSON.concat("", 48 + 116), getContextStr(), e.toString()));
			}

			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// This copy is kept with the current timecode for players that join later,
					// through MetaDataProvider.
					AMFPacket lastMetaDataPacket = buildMetaDataPacket(data, Base64.endsWith(-66 - 45, ""), stream.getSrc());
					lastMetaDataPacket.setAbsTimecode(currentTimecode);
					metaDataPackets.add(lastMetaDataPacket);
										
					// send it now 
					AMFPacket streamMetaDataPacket = buildMetaDataPacket(data, Base64.endsWith(79 + 35, ""), stream.getSrc());
					AMFDataList parsedMetaData = new AMFDataList(streamMetaDataPacket.getData());
					stream.setDataType(18);
					stream.setDataTC(currentTimecode, true);
					stream.setDataSize(streamMetaDataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(streamMetaDataPacket.getData(), 0, streamMetaDataPacket.getSize());
				}				
			}
		}

		
		/**
		 * Header data is only stored, not written live; MetaDataProvider puts it first in the
		 * packets of every starting player. A later header replaces the earlier one.
		 */
		public void onHeaderData(Map<String, String> data)
		{
			try
			{
				notifyMetaDataHeaderData(data);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(-15 + 32, ""), Base64.endsWith(33 - -54, ""), getContextStr(), e.toString()));
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket lastMetaDataPacket = buildMetaDataPacket(data, Base64.endsWith(1036 / 250, ""), stream.getSrc());
					ShoutCastReceiver.this.headerMetaDataPacket.set(lastMetaDataPacket);
				}
			}
		}

		/**
		 * Writes the AAC codec configuration as a four-byte audio packet at absolute timecode 0.
		 * The second prefix byte is 0 here and 1 in onFrameAAC, which tells the configuration
		 * packet apart from frame packets.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte frameData[], long packetTimecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					int rate = frame.getRateIndex();
					int channels = frame.getChannelIndex();
					
					byte buffer[] = new byte[4];
	
					buffer[1] = 0;
					buffer[0] = -81;
	
					AACUtils.encodeAACCodecConfig(frame, buffer, 2);
					
					stream.setAudioSize(buffer.length);
					stream.startAudioPacket();
					stream.addAudioData(buffer, 0, buffer.length);
				}
			}
		}

		public void onFrameAAC(AACFrame frame, byte[] frameData, long packetTimecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int frequency = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();

					// The first frame only records the format and notifies once; the change check
					// below then finds the values equal.
					if (aacFrequency == -1)
					{
						aacFrequency = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = frequency;
						notifyAACEncodeInfo(sampleRate, channels, frequency);
					}
					// On a format change the count restarts from the last emitted timecode, so
					// time carries on at the new rate without a jump.
					if (aacFrequency != sampleRate || aacSamplesPerFrame != frequency || aacChannels != channels)
					{
						aacFrequency = sampleRate;
						aacSamplesPerFrame = frequency;
						aacChannels = channels;
						notifyAACEncodeInfo(sampleRate, channels, aacSamplesPerFrame);
						aacBaseTimecode = currentTimecode;
						sampleCounter = 0;
					}

					long baseTimecode = 0;

					// The first frame starts at 0, or at the masked wall clock. The sample counter
					// is primed to match that start, so the later base plus sample time lands just
					// past it.
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							currentTimecode=baseTimecode = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK);
						else
							currentTimecode = baseTimecode = 0L; 
							
						sampleCounter = (baseTimecode * aacFrequency) / 1000;
					}
					else
					{
						// Each later timecode is computed from the total samples so truncation
						// never accumulates; baseTimecode becomes the delta from the previous
						// frame. Example at 44100 Hz with 1024-sample frames from 0: 23, 46, 69,
						// 92 ms.
						sampleCounter += frequency;
						long newTimecode = aacBaseTimecode + sampleCountToMillis(sampleCounter, sampleRate);
						baseTimecode = newTimecode - currentTimecode;
						currentTimecode += baseTimecode;
					}

					// The first frame's timecode is marked absolute; later ones are deltas.
					stream.setAudioTC(baseTimecode, firstFrame);

					byte buffer[] = new byte[2];

					buffer[1] = 1;
					buffer[0] = -81;
					
					// skip the 7 byte ADTS header
					stream.setAudioSize(buffer.length + frame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(buffer, 0, buffer.length);
					stream.addAudioData(frameData, (int) (packetTimecode + 7), frame.getSize() - 7);

					firstFrame = false;
				}
			}
		}

		/**
		 * The same sample-based timing as onFrameAAC, with an optional grouping path. Format
		 * tracking runs even when there is no stream, and the timecode only advances while a
		 * stream exists.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameData, byte frameHeader[], byte frameTrailer[])
		{
			synchronized (lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = currentTimecode;
					sampleCounter = 0;
				}

				long baseTimecode = 0;
				IMediaStream stream = getStream();
				if (stream != null)
				{
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							currentTimecode=baseTimecode = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK);
						else
							currentTimecode = baseTimecode = 0L; 

						sampleCounter = (baseTimecode * mp3Frequency) / 1000;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						// Example at 44100 Hz with 1152 samples per frame: totals 1152, 2304, 3456
						// give 26, 52, 78 ms, each delta 26, even though each frame lasts about
						// 26.12 ms.
						long newTimecode = mp3BaseTimecode + sampleCountToMillis(sampleCounter, frequency);
						
						baseTimecode = newTimecode - currentTimecode;
						currentTimecode += baseTimecode;
					}
					
					// With grouping on, timecodes are set only by PacketBuffer.flush, once per
					// group; the per-frame delta in baseTimecode is not used on this path.
					if (ShoutCastReceiver.this.mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(ShoutCastReceiver.this.mp3GroupCount);
						
						if (packetInfo.isSet())
						{
							// A format change flushes the frames collected so far before this
							// frame starts a new group.
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							{
								packetBuffer.flush(stream, frameHeader);
							}
						}
						
						packetBuffer.setTimecode(currentTimecode);
						packetBuffer.setSize(frameData.length + frameTrailer.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(frameTrailer, 0, frameTrailer.length);
						packetBuffer.inc();

						if (packetBuffer.count >= ShoutCastReceiver.this.mp3GroupCount)
							packetBuffer.flush(stream, frameHeader);

						// Recorded after the frame is added, so the next frame is compared with
						// this one's format.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						stream.setAudioTC(baseTimecode, firstFrame);
						stream.setAudioSize(frameData.length + frameHeader.length + frameTrailer.length);
						stream.startAudioPacket();
						stream.addAudioData(frameHeader, 0, frameHeader.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(frameTrailer, 0, frameTrailer.length);
					}

					firstFrame = false;
				}
			}
		}

				
		/**
		 * The stream is looked up outside lock and only trimmed under it.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}
	}

	/**
	 * Reconnects on a pool thread. Each pass waits the reconnect delay, at least 100 ms, then
	 * tries to open a session. It ends when a session opens, when there is nothing valid to
	 * connect to, or on an exception, and clears reconnectPending on every one of those exits so
	 * scheduleReconnect can start a new one.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Resets the decoder, timing state and the running flag before any attempt, so
				// frames from a new session start clean.
				resetStream();
				resetStreamTimecodes();
				
				synchronized (lock)
				{
					setStreamRunning(false);
				}
	
				while (true)
				{
					long currentTime = System.currentTimeMillis();
					
					int reconnectDelay = Math.max(getReconnectDelay(currentTime), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 463 / 130) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
						
					synchronized(stateLock)
					{
						// While a watchdog check runs, this attempt is skipped and the loop waits
						// again; doWatchdog in turn skips while a reconnect is pending, so the two
						// never overlap.
						if (watchdogActive)
							continue;
					}
					
					boolean requestAccepted = getMediaCasterStreamItem().isValid();					
					
					currentTime = System.currentTimeMillis();
					
					setConnectLastAttempt(currentTime);
					
					resetStreamTimeout();

					synchronized (lock)
					{
						// Stops retrying once teardown has cleared the source, the name failed to
						// resolve, or the stream item is no longer valid.
						if (sourceUrl == null || !resolved || !requestAccepted)
						{
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						IoSession session = openSession(); 
						if (session != null)
						{
							setConnectLastSuccess(currentTime);
							addSession(session);
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
	
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(78 - 5, ""), JSON.concat("", 27 - 6), getContextStr(), e.toString()));
				synchronized(stateLock)
				{
					reconnectPending = false;
				}
			}
		}
	}
	
	/**
	 * Set to null by openSession and created lazily by onData, so each session decodes with a
	 * fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	private IShoutCastHeaderDecoder headerDecoder = null;
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL sourceUrl = null;
	/**
	 * When set, openSession connects here instead of sourceUrl; doRedirect sets it and teardown
	 * clears it.
	 */
	private ShoutCastURL	redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * True while the source should be kept connected. sessionClosed and resetConnection reconnect
	 * only while it is set, and teardown clears it.
	 */
	private boolean resolved = false;
	/**
	 * Guarded by stateLock: a Reconnector is queued or running.
	 */
	private boolean reconnectPending = false;
	/**
	 * Guarded by stateLock: doWatchdog is checking the stream.
	 */
	private boolean watchdogActive = false;
	private Object  stateLock = new Object();
	/**
	 * Header metadata packet sent first to each starting player; cleared on every new session.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timestamped metadata packets in ascending timecode order, guarded by lock; trimmed by
	 * MetaDataProvider and cleared on every new session.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = Base64.endsWith(227 / 45, "");
	/**
	 * Number of MP3 frames written per audio packet; values above 1 turn on PacketBuffer grouping.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = false;
	private boolean icyMetaDataEnabled = true;

	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(-57 - -5, ""));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String name, String ext)
	{
		// Settings come from the properties first; resolveAndSetSource may apply them again from
		// the JSON an alias resolves to, so those later values win.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, name, ext);

		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
		
		streamContext.loadSettings(getProperties());
		
		applyContext(streamContext);		
		
		icyMetaDataEnabled = getProperties().getPropertyBoolean(JSON.concat("", 17 * 41), icyMetaDataEnabled);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		// The stream has no client; this receiver publishes into it directly.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterItem.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(705 / 135, ""), "", 200, null);

		String internalStreamName = mediaCasterItem.idStringToName(name);
		
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(name);
		stream.setExt(ext);
		stream.setQueryStr("");
		// Starting players get their header and metadata through this provider.
		stream.setMetaDataProvider(new MetaDataProvider());
		streamMap.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(24 - 59, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11 - 7, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 123 - 110), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(28 + 28, ""), "", 200, name);
		stream.notifyActionPublish(name, isRecord, isAppend);
		// setStream must come before resolveAndSetSource, because scheduleReconnect reaches the
		// vhost thread pool through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.concat("", 25 + 49) + mp3GroupCount);
		resolveAndSetSource(internalStreamName);
	}
	
	/**
	 * Each setting is read with the current value passed to get. Called from init and again from
	 * resolveAndSetSource.
	 */
	private final void applyContext(ShoutCastStreamContext streamContext)
	{
		setCharacterEncoding (streamContext.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout (streamContext.streamTimeout.get(streamTimeout));
		setReconnectWaitTime (streamContext.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Opens a connection to the redirect URL, or else the source URL; returns null when there is
	 * no source or the connect throws. Metadata of the previous session is dropped so it is never
	 * replayed, and the decoder is discarded so onData builds a new one.
	 */
	private final IoSession openSession()
	{
		synchronized (lock)
		{
			if (sourceUrl == null)
				return null;
			
			ShoutCastURL mcURL = (redirectUrl == null) ? sourceUrl :  redirectUrl; 
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(23 * 7, "") + mcURL.toString());
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			VHost vhost = (VHost) getStream().getStreams().getVHost();
			MediaCasterConnection connection = vhost.getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(icyMetaDataEnabled);
			sessionHandler.setPath(mcURL.getPathWithQuery());
			sessionHandler.setAuthority(mcURL.getAuthority());
			decoder = null;
	
			IoSession session = null;
			int connectionTimeout = this.getMediaCasterDef().getConnectionTimeout();
			
			try
			{
				session = connection.connect(sessionHandler, mcURL.getIp(), mcURL.getPort(), connectionTimeout);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 398 / 62), Base64.endsWith(486 / 118, ""), contextStr, e.toString()));
			}
			
			return session;
		}
	}
	
	/**
	 * Returns null when the host is missing, including when the URI fails to parse. A missing port
	 * (-1) becomes 80 and a missing path becomes empty; any query is carried onto the result.
	 */
	private final ShoutCastURL parseUrl(String urlStr)
	{
		ShoutCastURL url = null;
		
		String host = null;
		int port = 80;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			URI mcURL = new URI(urlStr);
			
			host = mcURL.getHost();
			port = mcURL.getPort();
			path = mcURL.getPath();
			query = mcURL.getQuery();
			
			String authorityStr = mcURL.getAuthority();
			if (authorityStr != null)
			{
				int p = authorityStr.indexOf("");
				if (p >=0)
					authority = authorityStr.substring(0, p);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(44 - 6, ""), Base64.endsWith(122 - 77, ""), contextStr, urlStr, e.toString()));
		}
		
		if (port == -1)
		{
			port = 80;
		}
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(27 + 110, "") 
			+ urlStr
			+ Base64.endsWith(226 / 60, "") + host 
			+ Base64.endsWith(20 + 33, "") + port
			+ JSON.concat("", -23 - 16) + path);
		
		if (host != null)
		{			
			url = new ShoutCastURL(host, port, path, authority);
			if (query != null)
				url.setQuery(query);
		}
		
		return url;
	}
	
	/**
	 * Starts at most one Reconnector at a time: the flag is tested and set under stateLock, and
	 * the task is queued outside it. Duplicate requests while one is pending are dropped.
	 */
	private final void scheduleReconnect()
	{	
		boolean startReconnect = false;

		synchronized(stateLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				startReconnect = true;
			}
		}
		
		if (startReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Resolves the name through the application's stream alias lookup. JSON results supply the URI
	 * and also apply their settings. Returns true only when a URL was parsed, which also schedules
	 * the first connection; the local variable shadows the field of the same name.
	 */
	private final boolean resolveAndSetSource(String streamName)
	{
		boolean resolved = false;
		
		synchronized (lock)
		{
			String sourceStr = streamName;
			String json = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			if (json != null && json.trim().startsWith(""))
			{
				try
				{
					String jsonStr = json;
					JSON jsonObj = new JSON(json);
					json = ShoutCastStreamContext.getURI(jsonObj);
					if (json == null)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 57 * 5), Base64.endsWith(60 - 34, ""), contextStr, jsonStr));
					}
					else
					{
						ShoutCastStreamContext streamContext = new ShoutCastStreamContext();						
						streamContext.loadSettings(jsonObj);						
						applyContext(streamContext);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 78 - 29), Base64.endsWith(31 * 59, ""), contextStr, e.toString()));
					// A failed parse leaves nothing to connect to, so no reconnect is scheduled.
					json = null;
				}
			}
			
			if (json != null)
			{
				sourceUrl = parseUrl(json);
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.concat("", 1070 / 238) + json + "" + sourceUrl.toString());
					this.resolved = true;
					resolved = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(758 / 157, ""));
					this.resolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.endsWith(716 / 236, "")  + sourceStr);
				this.resolved = true;
			}
		}
		
		return resolved;
	}
	
	/**
	 * Stops the receiver for good. Clearing the source and resolved before closing the session
	 * keeps sessionClosed and Reconnector from starting a new connection. The stream is then
	 * closed, unpublished and removed from the application's stream map.
	 */
	private final void teardown()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(28 - 54, "") + sourceUrl);
	
			this.sourceUrl = null;
			this.redirectUrl = null;
			this.resolved = false;
			setStreamRunning(false);
						
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(45 - 19, ""));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				int streamId = getStream().getSrc();
					
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -44 - 10), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(15 * 55, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(107 - 4, ""), appInstance.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 29 * 35), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 32 - -47), Base64.endsWith(63 - 20, ""), contextStr, e.toString()));
				}
				
				streamMap.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	/**
	 * Decoder and FrameReceiver are created lazily on the first data of a session; the decoder
	 * calls back into the frame receiver while this lock is held.
	 */
	public void onData(ByteBuffer b)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte data[] = null;
			
			int limit = b.limit();
			
			// array() throws for buffers without an accessible backing array; in that case the
			// bytes are copied out instead.
			try{data = b.array();}catch(Exception e){}
			
			if (data == null)
			{
				data = new byte[b.limit()];
				b.get(data);
			}
			
			decoder.addData(data, 0, limit);
			
			IMediaStream stream = getStream();
			
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(limit, 1L);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(limit, 1L);			
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Resets the stream's timecode base when the stream supports it; otherwise only a warning is
	 * logged.
	 */
	public void resetStreamTimecodes()
	{
		// reset the timebase of our stream
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.endsWith(47 * 31, ""));
				
				IMediaStreamTimecodeControl timecodeControl = (IMediaStreamTimecodeControl)stream;
				timecodeControl.resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.concat("", 94 - 10));
		}
	}

	

	/**
	 * Dropping frameReceiver discards its sample count and format state, and openSession drops the
	 * decoder, so the next session pairs a new decoder with a new receiver. The watchdog's
	 * missing-data state starts over as well.
	 */
	public void resetStream()
	{
		// reset decoding engine
		if (decoder != null)
			decoder.reset();
		
		frameReceiver = null;
		
		streamMissingTime = -1; 
		streamLastSeq = -1;
	}
	
	/**
	 * Reconnects only when the closed session was the current one and the source is still
	 * resolved, so sessions closed by teardown or replaced ones end quietly.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(28 + 1, ""));
		
		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(43 * 7, "") + isCurrentSession + JSON.concat("", 3 + 59) + resolved);
		
			if (isCurrentSession && resolved)
				scheduleReconnect();
		}
	}

	
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.concat("", 523 / 111) + sourceUrl);
		teardown();
	}
	
	public void registerPlayer(IMediaStreamPlay play)
	{
		
	}
	
	public void unregisterPlayer(IMediaStreamPlay play)
	{
		
	}

	
	/**
	 * Closes the current session and reconnects if still resolved. If sessionClosed also asks for
	 * a reconnect, reconnectPending turns the two requests into one.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			setStreamRunning(false);
			
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.concat("", 1337 / 246) + lastSession);
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			if (resolved)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	public void doRedirect(String url)
	{
		synchronized (lock)
		{
			this.redirectUrl = parseUrl(url);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(553 / 91, "") + redirectUrl);
	}
	
	
	
	/**
	 * Returns false without checking while a reconnect is pending. watchdogActive is cleared even
	 * when the check throws, so Reconnector is never left skipping.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean needReset = false;
		
		synchronized(stateLock)
		{
			if (reconnectPending)
				return false;
			
			watchdogActive = true;
		}
		
		try
		{
			needReset = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.endsWith(16 - -3, ""), Base64.endsWith(998 / 149, ""), contextStr, e.toString()));			
		}
		
		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		
		return needReset;
	}

	/**
	 * reasonId records the outcome: 1 with no timeout configured, 2 with no session, 4 with no
	 * stream, 100 when data flowed, 101 when it did not. Data counts as missing when there are no
	 * play packets or the newest packet's seq equals the one seen on the previous check.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;

		int reasonId = 0;
		boolean needReset = false;
		long currentTime = System.currentTimeMillis();
		
		if (streamTimeout <= 0)
			reasonId = 1;
		else
		{
			synchronized(lock)
			{	
				IoSession session = getLastSession();
				if (session == null)
					reasonId = 2;
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
						reasonId = 4;
					else
					{
						reasonId = 100;
						
						List playPackets = stream.getPlayPackets();
						boolean missingData = false;
	
						// check if stream gave us data
						if (playPackets.size() == 0)
						{
							missingData = true;
						}
						else
						{
							long seq = ((AMFPacket) playPackets.get(playPackets.size() - 1)).getSeq();
							if (seq == streamLastSeq)
							{
								
								missingData = true;
							}
							else
							{
								streamLastSeq = seq;
							}
						}

						if (missingData)
						{
							reasonId = 101;
							// Example with streamTimeout 12000: checks at 0, 5000, 10000 and 20000
							// ms all see seq 50. The first stores it, the second marks 5000 as
							// missing, the third is 5000 ms in, and the fourth is 15000 > 12000,
							// so it resets.
							if (streamMissingTime == -1)
								streamMissingTime = currentTime;
							else if ((currentTime - streamMissingTime) > streamTimeout)
								needReset = true;
						}
						else
							streamMissingTime = -1;
						
						if (needReset)
						{
							setStreamRunning(false);
							resetStreamTimeout();
							// The reset is done here through forceReset, which closes the session
							// and schedules a reconnect.
							if (resetMediaCaster())
							{
								setStreamTimeoutLastReset(currentTime);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(-24 - -26, "") + sourceUrl + Base64.endsWith(104 - 87, ""));
								forceReset();								
							}
						}
						else if (!missingData)
							setStreamRunning(true);
					}
				}
			}
		}
		
		setStreamTimeoutReason(reasonId);
		setStreamTimeoutLastTime(currentTime);
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	// the receiver of the decoded frames and metadata; an ICY source hands its metadata updates to it
	public IShoutCastFrameReceiver getFrameReceiver()
	{
		synchronized (lock)
		{
			if (frameReceiver == null)
				frameReceiver = new FrameReceiver();
			return frameReceiver;
		}
	}

	public IMediaStreamMetaDataProvider initializeMetaDataProvider()
	{
		return new MetaDataProvider();
	}

	public IShoutCastHeaderDecoder getHeaderDecoder()
	{
		return headerDecoder;
	}

	public void setHeaderDecoder(IShoutCastHeaderDecoder headerDecoder)
	{
		this.headerDecoder = headerDecoder;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	/**
	 * Listeners are held in a set, so adding one twice keeps a single entry.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean removed = false;
		
		synchronized(metaDataListeners)
		{
			removed = metaDataListeners.remove(listener);
		}
		
		return removed;
	}
	
	/**
	 * Every notify method copies the listeners under the set's monitor and calls them outside it,
	 * so a listener can add or remove listeners during the callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> data)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify l : listeners)
		{
			l.onHeaderData(this, data);
		}

	}
	
	public void notifyMetaDataMetaData(Map<String, String> data)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify l : listeners)
		{
			l.onMetaData(this, data);
		}
	}
	
	public void notifyAACEncodeInfo(int samplesPerSecond, int numChannels, int sampleFramesPerPacket)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify l : listeners)
		{
			l.onAACEncodeInfo(this, samplesPerSecond, numChannels, sampleFramesPerPacket);
		}
	}
	
	public void notifyMP3EncodeInfo(int samplesPerSecond, int numChannels, int sampleFramesPerPacket)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify l : listeners)
		{
			l.onMP3EncodeInfo(this, samplesPerSecond, numChannels, sampleFramesPerPacket);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * MetaDataProvider expects ascending timecodes, so packets must be added in that order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);			
		}
	}
	
	/**
	 * Set under lock like the other metadata changes, so it does not interleave with
	 * MetaDataProvider or openSession clearing it.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}
	
	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Read only when a first frame arrives, so changing it affects the next session or format
	 * start, not the running one.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
	
}
