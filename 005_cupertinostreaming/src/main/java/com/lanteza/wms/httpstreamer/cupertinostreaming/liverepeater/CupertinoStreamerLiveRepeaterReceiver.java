/*
 * Receives repeater data for a live stream and turns it into calls on a Cupertino packetizer.
 * Audio and data bytes are only counted and dropped, while video bytes are gathered into a buffer
 * of totalSpace bytes. Each full buffer is deserialized into a CupertinoRepeaterHolder and
 * dispatched by repeater type to start, fill or end video and audio chunks, reset the stream or
 * set codec info. close and resetTimecodes only raise needsReset under lock. The next addVideoData
 * then discards partial state and rebuilds the packetizer as a repeater edge before handling its
 * data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance	appInstance = null;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Starts true so that the first video call also rebuilds the packetizer.
	 */
	private boolean needsReset = true;

	/**
	 * Guards needsReset, videoBuffer, videoLevel and the chunk counters between the reset calls
	 * and addVideoData.
	 */
	private Object lock = new Object();

	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;

		appInstance = stream.getStreams().getAppInstance();

		streamName = this.stream.getName();

		// If the parsed name contains the marker string, it is decoded through LiveMediaStreamURL;
		// when decoding returns null, streamName keeps the raw unparsed name from getName rather
		// than the parsed one.
		String fullStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (fullStreamName.indexOf(Base64.endsWith(43 - 42, "")) >= 0)
		{
			String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(fullStreamName);
			if(tmpStreamName != null)
				streamName = tmpStreamName;
		}
		else
		{
			streamName = fullStreamName;
		}
		
		packetizerId = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Only flags the reset; the buffer clearing and packetizer rebuild happen in the next
	 * addVideoData, so nothing heavy runs while callers hold this lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(742 / 216, "") + getContextStr() + "" + packetizerId + "");
		
		synchronized(lock)
		{
			needsReset = true;
		}
	}

	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(63 * 13, "") + getContextStr() + "" + packetizerId + "");
		
		// The packetizer is removed first, and the flag set afterwards makes the next video data
		// create a fresh one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removing before getting with the create flag true forces a new packetizer instance, marked
	 * as a repeater edge, all inside the map's packetizer lock so no other thread sees the gap.
	 * Failures are logged, not thrown.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 29 * 55) + getContextStr() + "" + packetizerId + "");
		
		try
		{
			synchronized (streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerId);
				ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
	
				livePacketizer.setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 436 / 132) + e.toString());
		}
	}

	/**
	 * Bytes still expected before the current audio message reaches totalSpace.
	 */
	public int getAudioMissing(int totalSpace)
	{
		return totalSpace - audioLevel;
	}

	public int getDataMissing(int totalSpace)
	{
		return totalSpace - dataLevel;
	}

	public int getVideoMissing(int totalSpace)
	{
		synchronized(lock)
		{
			return totalSpace - videoLevel;
		}
	}

	/**
	 * Audio bytes are discarded; only the level is tracked, wrapping to 0 at totalSpace, e.g.
	 * totalSpace 100, level 60, len 40 gives 100 and then 0.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int totalSpace, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= totalSpace)
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int len, int totalSpace, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= totalSpace)
			dataLevel = 0;
	}

	public void addVideoData(byte[] buf, int offset, int len, int totalSpace, long timecode)
	{
		boolean addToPlaylists = false;

		byte outBuf[] = null;

		synchronized(lock)
		{
			// A pending reset drops any partly filled buffer, so bytes received before the reset
			// never reach the packetizer.
			if (needsReset == true)
			{
				addToPlaylists = true;

				videoBuffer = null;
				needsReset = false;
				chunkCount = 0;
				audioChunkCount = 0;
			}

			if(videoBuffer == null)
			{
				videoBuffer = new byte[totalSpace];
				videoLevel = 0;
			}

			try
			{
				// If the copy throws, the error is logged and videoLevel still advances by len
				// below.
				System.arraycopy(buf, offset, videoBuffer, videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -58 - 35) + getContextStr() + "" + packetizerId + JSON.concat("", 30 - 23) + e.toString());
			}

			videoLevel += len;

			// A full buffer is handed off and state cleared, e.g. totalSpace 1000 filled by calls
			// of 600 and 400 yields outBuf on the second call; processing happens after the lock
			// is released.
			if (videoLevel >= totalSpace)
			{
				outBuf = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Runs outside the lock and before outBuf is dispatched, so a message completed in the
		// same call goes to the rebuilt packetizer.
		if (addToPlaylists == true)
		{
			resetPacketizerEdge();
		}

		int repeaterType = -1;

		try
		{
			if (outBuf != null)
			{
				MediaStreamMap streams = stream.getStreams();
	
				ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (livePacketizer != null && livePacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino) livePacketizer;

					// Marks the packetizer as recently used each time a full message arrives.
					cupertinoPacketizer.touch(System.currentTimeMillis());
	
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(outBuf, 0, outBuf.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();

						// Types 1, 3 and 2 start, extend and end a video chunk; 11, 13 and 12 do
						// the same for audio; 4 resets, 5 and 6 carry codec info, 100 carries a
						// text message. Add cases count chunk parts and end cases zero the count.
						switch (repeaterType)
						{
							case 1:
							{
								cupertinoPacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());

								break;
							}
							case 3:
							{
								chunkCount++;
								cupertinoPacketizer.addToChunkTS(holder.getHolder());

								break;
							}
							case 2:
							{
								chunkCount = 0;
								cupertinoPacketizer.endChunkTS(holder.getTimecode());

								break;
							}
							case 4:
							{
								cupertinoPacketizer.resetStream();
	
								break;
							}
							case 5:
							{
								IMediaCodecInfo codecInfo = holder.getCodecInfoVideo();
								cupertinoPacketizer.setCodecInfoVideo((MediaCodecInfoVideo)codecInfo);
								break;
							}
							case 6:
							{
								IMediaCodecInfo codecInfo = holder.getCodecInfoAudio();
								cupertinoPacketizer.setCodecInfoAudio((MediaCodecInfoAudio)codecInfo);
								break;
							}
							case 11:
							{
								cupertinoPacketizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());

								break;
							}
							case 13:
							{
								audioChunkCount++;
								cupertinoPacketizer.addToChunkAudioTS(holder.getHolder());

								break;
							}
							case 12:
							{
								audioChunkCount = 0;
								cupertinoPacketizer.endChunkAudioTS(holder.getTimecode());

								break;
							}
							case 100:
							{
								String msg = holder.getRepeaterMessage();
								// A matching message rebuilds the packetizer as a repeater edge,
								// the same steps as resetPacketizerEdge.
								if (msg.equals(JSON.concat("", 59 * 57)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										ILiveStreamPacketizer cupertinoPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										cupertinoPacketizer2.setRepeaterEdge(true);

										LiveStreamPacketizerCupertino livePacketizerCupertino2 = (LiveStreamPacketizerCupertino) cupertinoPacketizer2;
									}
								}
								break;
							}
							default:
							{
								WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -39 - 18) + repeaterType + "" + getContextStr() + "" + packetizerId + "");
	
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType stays -1 in the log when the failure happens before a holder is
			// deserialized.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(59 * 39, "")+repeaterType+""+getContextStr()+""+packetizerId+JSON.concat("", 227 / 54), e);
		}
	}
}
