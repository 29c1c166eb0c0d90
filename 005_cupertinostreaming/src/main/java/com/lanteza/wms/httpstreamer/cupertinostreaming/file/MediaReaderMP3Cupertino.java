/*
 * Turns an MP3 file into HTTP live segments. indexFile loads settings once, describes the audio
 * (codec, bitrate, duration, cover art) on the index and cuts the play window into fixed-length
 * items. fillChunk later reads the MP3 frames covering one item and hands them to a lazily built
 * chunker. Both entry points hold the reader's lock while they move the bitstream position and
 * sample counter. indexFile must run before the first fillChunk, because the chunker copies the
 * settings once, when it is created.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int audioSettleMs = 500;
	/**
	 * Target segment length in milliseconds; it sizes index items and sets the half-segment
	 * tolerance before fillChunk seeks.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadSettings call even when no application context exists, so
	 * settings are read at most once per reader.
	 */
	private boolean settingsPending = true;
	private boolean layerLogPending = true;
	
	// variables loaded from application settings
	private boolean enableDataEvents = true;
	private boolean resetCounterOnChunkStart = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending == false)
			return;
		
		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
		if (appContext != null)
		{
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				HTTPStreamerApplicationContextCupertinoStreamer cupContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
				enableDataEvents = cupContext.isEnableDataEvents();
				resetCounterOnChunkStart = cupContext.isOnChunkStartResetCounter();
			}

			WMSProperties props = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each setting is looked up four times, alternating between the streamer properties
			// and the application instance's HTTP streamer properties. Every lookup passes the
			// current value as its fallback, so the last key present wins and the field default
			// survives when none is set.
			audioSettleMs = props.getPropertyInt(JSON.concat("", -77 + 88), audioSettleMs);
			audioSettleMs = appProps.getPropertyInt(Base64.endsWith(26 + 22, ""), audioSettleMs);
			audioSettleMs = props.getPropertyInt(Base64.endsWith(1392 / 239, ""), audioSettleMs);
			audioSettleMs = appProps.getPropertyInt(JSON.concat("", 108 + 107), audioSettleMs);

			chunkDurationMs = props.getPropertyInt(Base64.endsWith(7 * 21, ""), chunkDurationMs);
			chunkDurationMs = appProps.getPropertyInt(JSON.concat("", 38 + 29), chunkDurationMs);
			chunkDurationMs = props.getPropertyInt(Base64.endsWith(7 - 36, ""), chunkDurationMs);
			chunkDurationMs = appProps.getPropertyInt(Base64.endsWith(21 + 31, ""), chunkDurationMs);

			audioGroupCount = props.getPropertyInt(Base64.endsWith(43 * 23, ""), audioGroupCount);
			audioGroupCount = appProps.getPropertyInt(JSON.concat("", 1257 / 229), audioGroupCount);
			audioGroupCount = props.getPropertyInt(Base64.endsWith(31 - 4, ""), audioGroupCount);
			audioGroupCount = appProps.getPropertyInt(JSON.concat("", 85 + 9), audioGroupCount);

			// These settings come only from the streamer properties, in one lookup each.
			packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.concat("", 252 / 57), packetizeAllStreamsAsTS);
			addTSOffset = props.getPropertyBoolean(JSON.concat("", 35 + 63), addTSOffset);
			videoPID = props.getPropertyInt(JSON.concat("", 37 * 49), videoPID);
			audioPID = props.getPropertyInt(Base64.endsWith(5 * 3, ""), audioPID);
			dataPID = props.getPropertyInt(Base64.endsWith(-32 - 17, ""), dataPID);
		}

		settingsPending = false;
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadSettings(index);

		synchronized (lock)
		{
			try
			{
				// fillChunk sets the same mode on every chunk, so the index and its segments
				// agree.
				index.setStreamMode(packetizeAllStreamsAsTS?1:2); 
				index.setAudioCodec(2);
				
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture picture = null;			
					
					// A lone picture is taken whatever its type; with several, the lookup tries
					// key 0x10, then 0x03, then the first in the map's iteration order.
					if (attachedPictures.size() == 1 && picture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> attachedPicturesIter = attachedPictures.values().iterator();
						if (attachedPicturesIter.hasNext())
							picture = attachedPicturesIter.next();
					}
					
					if (picture == null)
						picture = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x10));		
					if (picture == null)
						picture = (ID3V2FrameAttachedPicture) attachedPictures.get(new Integer(0x03));				
					
					if (picture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> attachedPicturesIter = attachedPictures.values().iterator();
						if (attachedPicturesIter.hasNext())
							picture = attachedPicturesIter.next();
					}
					
					if (picture != null)
					{
						ID3Frames id3FramesHeader = index.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int size = picture.getSize();
							// Only pictures with a size below 0x40000 (262144) go into the ID3
							// header; larger ones are left out with a warning that includes the
							// size.
							if(size < 0x00040000){
								id3FramesHeader.putFrame(picture);
							}else{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 61 + 78) + stream.getContextStr() + Base64.endsWith(46 + 66, "") + size);
							}
						}
					}
				}
				
				// super.duration is in milliseconds and the index stores seconds, so 25000 becomes
				// 25.0.
				double duration = ((double)super.duration)/1000.0;
				if (duration > 0)
				{
					// Bitrate is bits per second over the whole stream, so 4000000 bytes over
					// 250.0 s gives 4000000*8/250 = 128000; it is skipped when the size or
					// duration is not positive.
					if (streamSize > 0)
						index.setAudioBitrate((int) Math.round(((double)streamSize * 8) / duration));
				}
					
				index.setDuration(duration);

				// A null here throws, the catch logs it, and no index items are added.
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				
				int layers = this.layers;
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// Only object type 34 is logged at info level; any other type mapped from the MP3
				// layer is logged as a warning along with the codecs string.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(47 * 15, "") + stream.getContextStr() + Base64.endsWith(83 + 57, "") + codecsStr + Base64.endsWith(56 + 66, "") + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(3 * 35, "") + stream.getContextStr() + Base64.endsWith(119 + 44, "") + codecsStr + JSON.concat("", 553 / 96) + codecInfoAudio.toString());
				}
				
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();

				long startTimecode = 0;

				// The window runs from playStart (or 0) to playStart + playDuration, capped at the
				// file duration; a non-positive playDuration plays to the end.
				if (playStart > 0)
					startTimecode = playStart;

				long stopTimecode = (long) super.duration;
				if (playDuration > 0)
					stopTimecode = Math.min((long) super.duration, playStart + playDuration);

				int indexCount = 0;
				// Items are cut chunkDurationMs apart and the last one is shortened. A 25000 ms
				// file with 10000 ms chunks and no window gives [0,10000), [10000,20000) and
				// [20000,25000). With playStart 5000 and playDuration 12000 it gives [5000,15000)
				// and [15000,17000). A window whose start is at or past its stop adds no items.
				while (true)
				{

					int pd = this.chunkDurationMs;
					if (startTimecode + pd > stopTimecode)
						pd = (int) (stopTimecode - startTimecode);

					if (pd <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(indexCount++);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + pd);
					// An MP3 source has no video samples, so both sample fields are -1 and only
					// the timecodes matter.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);

					index.addIndexItem(indexItem);
					startTimecode += pd;

					if (startTimecode >= stopTimecode)
						break;
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The session records the file length and the duration in seconds under the
					// stream name.
					HTTPStreamerFileInfo setDebugLog = new HTTPStreamerFileInfo(index.getStreamName(), length, duration);
					httpSession.putFileInfo(index.getStreamName(), setDebugLog);			
				}
			}
			catch (Exception e)
			{
				// Failures are logged, not rethrown, so the index keeps only the items added
				// before the error.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.concat("", 15 * 39) + e.toString());
			}
		}
	}

	/**
	 * Built on first use from the fields as they are at that moment; later changes to settings or
	 * to the reset-counter flag do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);			
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(resetCounterOnChunkStart);			
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			chunker.setVideoPID(videoPID);
			chunker.setAudioPID(audioPID);
			chunker.setDataPID(dataPID);
		}
		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean runIndex, long currentVideoPTS, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean useExistingChunk)
	{

		synchronized (lock)
		{

			try
			{

				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long segmentStartTimecode = indexItem.getStartTimecode();
				long segmentEndTimecode = indexItem.getStopTimecode();

				chunk.setStartTimecode(segmentStartTimecode);
				chunk.setDuration(segmentEndTimecode - segmentStartTimecode);
				chunk.setStreamMode(packetizeAllStreamsAsTS?1:2);

				// sample2TC gives the millisecond timecode compared against the item's bounds,
				// while the sample290 value travels with each packet as its absolute time.
				long time = sample2TC(currentSample);
				long absTime = sample290(currentSample);

				// The reader seeks only if it sits before the segment start or at least half a
				// chunk past it. With 10000 ms chunks and a segment at 20000, a position of 24999
				// is read on from and 25000 triggers a seek. A null seek result leaves the current
				// position in place.
				if (time < segmentStartTimecode || time >= (segmentStartTimecode + (this.chunkDurationMs / 2)))
				{
					PlaylistSeekResult seekResult = seek(segmentStartTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						time = sample2TC(currentSample);
						absTime = sample290(currentSample);
					}
				}

				List<CupertinoPacketHolder> packetHolderArray = new ArrayList<CupertinoPacketHolder>();

				// Each pass turns one MP3 frame into a packet stamped with its start time, then
				// advances currentSample by samplesPerFrame. The loop stops once the next frame
				// would start at or past the segment end, or when the bitstream runs out.
				while ((frameHeader = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the segment early, and bitrateErrorSent
					// limits the error to one log entry per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent){
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 3 * 21) + bitstream.framesize + JSON.concat("", 46 + 121));
							bitrateErrorSent = true;
						}
						break;
					}

					int cnt = 5 + bitstream.framesize;
					if (cnt > 0)
					{
						if(layerLogPending){
							int objType = MP3Utils.layerToObjectType(frameHeader.layer());
							String logStr = Base64.endsWith(-25 - -38, "")+objType;
							layerLogPending=false;
						}
						AMFPacket audioData = new AMFPacket(8, 0, cnt);
						audioData.setAbsTimecode(time);
						packetHolderArray.add(new CupertinoPacketHolder(audioData, absTime));
						
						byte[] data = audioData.getData();
						
						// Packet layout is packetHeader[0], then the frame's sync header, then
						// framesize bytes of frame body, filling the cnt bytes allocated above.
						int pos = 0;

						frameHeader.getSyncHeader(syncHeader);
						
						data[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, pos, syncHeader.length);
						pos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, data, pos, bitstream.framesize);
						pos += bitstream.framesize;
					}

					bitstream.closeFrame();
					currentSample += samplesPerFrame;
					
					time = sample2TC(currentSample);
					absTime = sample290(currentSample);
					if (time >= segmentEndTimecode)
						break;
				}
				
				// hand the collected packets to the chunker
				chunker.fillChunk(cupertinoAppContext, index, indexItem, runIndex, chunk, packetHolderArray, -1, 2, id3FramesHeader, id3FramesFooter, encryptor, useExistingChunk);
				

			}
			catch (Exception e)
			{
				// The error is logged with a stack trace and swallowed, so the caller gets the
				// chunk in whatever state it reached.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.concat("", 87 + 63) + e.toString());
				e.printStackTrace();
			}

		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return resetCounterOnChunkStart;
	}

	/**
	 * Changing this after the chunker exists does not affect it, and a later first loadSettings
	 * call overwrites it when the context is a Cupertino streamer context.
	 */
	public void setOnChunkStartResetCounter(boolean resetCounterOnChunkStart)
	{
		this.resetCounterOnChunkStart = resetCounterOnChunkStart;
	}

}
