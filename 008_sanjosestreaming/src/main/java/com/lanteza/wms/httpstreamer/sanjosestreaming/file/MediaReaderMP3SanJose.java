/*
 * Extends an MP3 reader so one audio file can be served as fixed-length time chunks. indexFile
 * fills the index item with metadata, duration, MIME type, audio codec details and an estimated
 * bitrate, then splits the play range into consecutive timecode segments that carry no video
 * samples. fillChunk later positions the reader at a segment's start and packs MP3 frames into the
 * chunk until the segment's stop timecode. Both methods hold the inherited lock because they share
 * the reader's sample counter and bitstream position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int startupBufferMs = 500;
	/**
	 * Milliseconds per segment in indexFile; fillChunk also uses half of it as its seek threshold.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * Cleared after the first attempt even when no application context exists, so later calls keep
	 * the defaults.
	 */
	private boolean needsPropertyLoad = true;

	/**
	 * Application properties are read first, then HTTP streamer properties override them, each
	 * falling back to the value before it; for example, an application value of 8000 with no HTTP
	 * value leaves 8000.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem index)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = index.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				String startupBufferDurationProp = Base64.endsWith(103-70,"");
				startupBufferMs = appProps.getPropertyInt(startupBufferDurationProp, startupBufferMs);
				startupBufferMs = httpProps.getPropertyInt(Base64.endsWith(371/110,""), startupBufferMs);

				String chunkDurationProp = JSON.concat("",149/36);
				chunkDurationMs = appProps.getPropertyInt(chunkDurationProp, chunkDurationMs);
				chunkDurationMs = httpProps.getPropertyInt(Base64.endsWith(1175/220,""), chunkDurationMs);
			}

			needsPropertyLoad = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem index)
	{
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{		
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String streamType = JSON.concat("",17*5);

				if (metaDataStr != null)
					index.setMetaData(metaDataStr);

				index.setDuration(duration);
				index.setMimeType(streamType);

				MediaCodecInfoAudio ami = index.getCodecInfoAudio();
				ami.setAudioChannels(channels);
				ami.setAudioSampleFrequency(frequency);
				ami.setAudioSamplesPerFrame(samplesPerFrame);
				ami.setCodecId(2);
				ami.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				if (streamSize > 0 && duration > 0)
				{
					// Bits per second from bytes and milliseconds: 1,000,000 bytes over 80,000 ms
					// gives 1,000,000*8*1000/80,000 = 100,000.
					int audiobitrate = (int)(streamSize * 8 * 1000 / duration);
					
					index.setAudioBitrate(audiobitrate);
					index.setCalculatedBitrate(audiobitrate);
				}

				long ipStartTS = 0;
				long ipStopTS = 0;

				// if playstart is specified, then start the index there
				long playStart = index.getPlayStart();
				long ipDuration = index.getPlayDuration();

				if (playStart > 0)
					ipStartTS = playStart;

				// make sure stop TS doesn't go past file's length
				if (ipDuration > 0)
					ipStopTS = Math.min(duration, playStart + ipDuration);
				else
					ipStopTS = duration;

				long chunkStartTS = ipStartTS;
				int idx = 0;
				long chunkDur = 0;
				// With start 0, stop 25000 and 10000 ms chunks this adds items 1 to 3 covering
				// 0-10000, 10000-20000 and 20000-25000; if stop is not after start, the first pass
				// breaks and no item is added.
				do
				{
					chunkDur = chunkDurationMs;

					// make sure segment duration doesn't go past stopTS
					if (chunkStartTS + chunkDur > ipStopTS)
						chunkDur = ipStopTS - chunkStartTS;

					if (chunkDur <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 ih264 = new HTTPStreamerSanJoseIndexItemH264();

					idx++;
					ih264.setIndex(idx);
					ih264.setStartTimecode(chunkStartTS);
					ih264.setStopTimecode(chunkStartTS + chunkDur);
					// Audio-only segments mark their video sample range as -1.
					ih264.setStartVideoSample(-1L);
					ih264.setLastVideoSample(-1L);

					index.addIndexItem(ih264);
					chunkStartTS += chunkDur;
				}
				while (chunkStartTS < ipStopTS);
				
				IHTTPStreamerSession httpStreamerSession = index.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// Duration is stored in milliseconds, so dividing by 1000.0 gives seconds.
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(index.getStreamName(),length,duration/1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), info);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith(27*7,"") + e.toString());
			}
		}
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem index,IHTTPStreamerSanJoseIndexItem segment, LiveStreamPacketizerSanJoseChunk chunk, int mediaType)
	{
		synchronized(lock)
		{
			try
			{
				long startTS = segment.getStartTimecode();
				long stopTS = segment.getStopTimecode();

				chunk.setStartTimecode(startTS);
				chunk.setDuration(stopTS - startTS);
				chunk.setStreamMode(2);

				long currentTS = sample2TC(currentSample);

				// Sequential requests continue from the current position; a seek happens only when
				// the reader is before the segment or at least half a chunk past its start. With
				// 10000 ms chunks and start 20000, position 24000 reads on, while 25000 seeks.
				boolean doTouch = currentTS < startTS || currentTS >= startTS + chunkDurationMs / 2;

				if (doTouch)
				{
					PlaylistSeekResult seekResult = seek(startTS, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currentTS = sample2TC(currentSample);
					}
				}

				boolean done = false;
				while (!done && (frameHeader = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk; the error is logged only once per
					// reader through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(45*55,"") + (bitstream.framesize) + JSON.concat("",48-47));
							bitrateErrorSent = true;
						}
						done=true;
						break;
					}
					
					if (bitstream.framesize + 5 > 0)
					{
						// Packet layout is one header byte, then the frame's sync header, then the
						// frame payload.
						byte[] packet = new byte[1 + syncHeader.length + bitstream.framesize];

						int pos = 0;
						frameHeader.getSyncHeader(syncHeader);
						packet[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, packet, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, packet, pos, bitstream.framesize);
						pos += bitstream.framesize;
						
						
						// Each frame is wrapped in a header carrying its packet length and start
						// timecode, followed by a footer of the same length.
						chunk.addRTMPHeader(8, packet.length, currentTS);
						chunk.addBlock(packet, 0, packet.length);
						chunk.addRTMPFooter(packet.length);
					}
					
					bitstream.closeFrame();

					// The frame that starts before stopTS is still written; reading stops once the
					// next frame's timecode reaches stopTS.
					currentSample += samplesPerFrame;
					currentTS = sample2TC(currentSample);
					
					if (currentTS >= stopTS)
						done = true;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith(873/160,"") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
