/*
 * Builds and holds the per-session transcoding state for video-on-demand HTTP streaming, in two
 * separate collections. A name-keyed map of destinations is filled from the renditions of a media
 * list by getTranscoderSession; a list of VOD destinations is built once from the live
 * transcoder's template by index. During chunk packaging, fillChunkStart, fillChunkTranscode and
 * fillChunkStop are called in that order: the context made by the first carries an optional
 * encoder, the second transcodes with it, and the third releases it. A single lock object guards
 * both collections, the indexed flag and the source codec info.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Destinations added from media-list renditions, keyed by name; a later put under the same
	 * name replaces the earlier entry.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	/**
	 * Monitor for every synchronized block here, also handed out by getLock so callers can act
	 * atomically with this session.
	 */
	private Object lock = new Object();
	private String contextStr = null;

	// the HTTP session whose VOD stream is transcoded by the template of its transcoder
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private ILiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Destinations built from the transcoder template by index; filled only under the lock and
	 * handed out only as copies.
	 */
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	/**
	 * Set once by the first index call so any later call returns at once, including before the
	 * HTTP session indexing step.
	 */
	private boolean indexed = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession()
	{
	}

	/**
	 * Requires a non-null appInstance, since its context string is read straight away.
	 */
	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, ILiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.contextStr = appInstance.getContextStr();
	}

	/**
	 * Returns null when the list has no first segment, the segment has no renditions, no rendition
	 * carries transcoder data, or an exception is caught. The session is created lazily at the
	 * first rendition with data and uses the no-argument constructor, so its appInstance, HTTP
	 * session and live transcoder stay null. Renditions with equal total bitrates, e.g. two at
	 * 800000, map to the same key "800000", and the later one replaces the first.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.lastIndexOf(21+10, "") + contextStr + Base64.valueOf("", -18-(-26)));
			else
			{
				List<MediaListRendition> renditionList = mediaSegment.getRenditions();
				if (renditionList.size() <= 0)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 16+8) + contextStr + Base64.valueOf("", 538/109));
				else
				{
					for (MediaListRendition mediaRendition : renditionList)
					{
						WMSProperties renditionProps = mediaRendition.getProperties();
						if (renditionProps == null)
							continue;
						String transcoderData = renditionProps.getPropertyStr(Base64.valueOf("", 59*7), null);
						if (transcoderData == null)
							continue;
						
						mediaRendition.getName();
						long renditionBitrate = mediaRendition.getBitrateTotal();
						
						// destinations are keyed by the rendition's total bitrate
						String name = renditionBitrate+"";
						if (transcoderSession == null)
							transcoderSession = new TranscoderVODSession();
						// addDestination takes the same lock again inside this block, which Java's
						// reentrant monitors allow.
						synchronized(transcoderSession.lock)
						{
							transcoderSession.contextStr = contextStr;
							TranscoderVODDestination destination = transcoderSession.addDestination(name);
							destination.setRendition(mediaRendition);
							destination.setTranscoderData(transcoderData);
						}
						System.out.println(Base64.valueOf("", 1066/253) + transcoderData);
					}
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.lastIndexOf(12+89, "") + contextStr + Base64.valueOf("", 111-65) + e.toString());
		}

		return transcoderSession;
	}
	
	/**
	 * The destination is built outside the lock; only the map insert is guarded. An existing
	 * destination with the same name is replaced, not merged.
	 */
	public TranscoderVODDestination addDestination(String name)
	{
		TranscoderVODDestination currDestination = new TranscoderVODDestination();
		currDestination.setName(name);
		currDestination.setSession(this);
		synchronized (lock)
		{
			destinations.put(name, currDestination);
		}
		return currDestination;
	}

	public TranscoderVODDestination getDestination(String name)
	{
		TranscoderVODDestination ret = null;
		synchronized (lock)
		{
			ret = destinations.get(name);
		}
		return ret;
	}

	/**
	 * inPackets must not be null because its size is read first. The lookup is done under the lock
	 * but the transcode call runs outside it, so a slow transcode does not block other callers; an
	 * unknown name does nothing.
	 */
	public void transcode(String name, List<AMFPacket> inPackets)
	{
		System.out.println(Base64.valueOf("", 11*17)+name + FileChunk.lastIndexOf(791/160, "")+inPackets.size());
		TranscoderVODDestination currDestination = null;
		synchronized (lock)
		{
			currDestination = destinations.get(name);
		}
		if (currDestination != null)
			currDestination.transcode(inPackets);
	}

	/** makes a VOD destination of each template destination (of the name group's members where one is named) and has the HTTP session index them, once */
	public void index(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			if (indexed)
				return;
			indexed = true;
			// When the transcoder is not a LiveStreamTranscoder, nothing is added, yet indexed
			// stays true.
			if (liveStreamTranscoder instanceof LiveStreamTranscoder)
			{
				TranscoderStream transcoderStream = ((LiveStreamTranscoder)liveStreamTranscoder).getTranscodingStream();
				// A null group name or a name not found both fall back to every template
				// destination, with audio-only set to false.
				TranscoderStreamNameGroup nameGroup = vodTranscodeNGRP == null ? null : transcoderStream.getNameGroups().getNameGroup(vodTranscodeNGRP);
				if (nameGroup != null)
				{
					for (TranscoderStreamNameGroupMember member : nameGroup.getMembers())
						addVODDestination(transcoderStream.getDestination(member.getName()), member.getMediaListRendition().isWowzaAudioOnly());
				}
				else
				{
					for (TranscoderStreamDestination streamDestination : transcoderStream.getDestinations())
						addVODDestination(streamDestination, false);
				}
			}
		}
		// Runs outside the lock so the HTTP session's indexing does not hold this session's
		// monitor.
		if (httpSession != null)
			httpSession.indexTranscoderVOD(appContext, vodTranscodeNGRP);
	}

	/**
	 * Called only from index while the lock is held. Null or disabled destinations are skipped.
	 */
	private void addVODDestination(TranscoderStreamDestination streamDestination, boolean audioOnly)
	{
		if (streamDestination == null || !streamDestination.isEnable())
			return;
		TranscoderVODDestination vodDestination = new TranscoderVODDestination();
		vodDestination.setName(streamDestination.getName());
		vodDestination.setSession(this);
		vodDestination.setStreamDestination(streamDestination);
		vodDestination.setAudioOnly(audioOnly);
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		if (vodDestination.isVideoTranscode())
		{
			TranscoderVideoFrameSizeHolder frameSize = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec())));
			// The actual frame size is computed only if setSourceVideoInfo ran before index;
			// otherwise the holder keeps just the requested size.
			if (codecInfoVideo != null)
				frameSize.calculateActualSize(codecInfoVideo.getVideoWidth(), codecInfoVideo.getVideoHeight());
			vodDestination.setVideoFrameSizeHolder(frameSize);
		}
		vodDestinations.add(vodDestination);
	}

	/** starts a chunk of the destination: a chunk whose video is transcoded holds a VOD encoder of the virtual host */
	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination destination, MediaReaderH264Chunk chunk)
	{
		TranscoderVODEncoder encoder = null;
		// Sessions made by getTranscoderSession have no appInstance, so their chunks never get an
		// encoder. The context is returned even without one, which makes the transcode and stop
		// steps no-ops.
		if (chunk.includeVideo && destination.isVideoTranscode() && appInstance != null)
			encoder = appInstance.getVHost().getTranscoderVODContext().getEncoder();
		return new TranscoderVODChunkContext(destination, encoder);
	}

	/** transcodes the video packets of the chunk in place */
	public void fillChunkTranscode(TranscoderVODChunkContext chunkContext, List<MediaReaderH264Packet> packets)
	{
		if (chunkContext == null || chunkContext.getEncoder() == null)
			return;
		List<AMFPacket> videoFrames = new ArrayList<AMFPacket>();
		// Only packets whose type is 9 are gathered; an empty list is still passed on when none
		// match.
		for (MediaReaderH264Packet packet : packets)
		{
			if (packet.getPacketType() == 9)
				videoFrames.add(packet.getPacket());
		}
		chunkContext.getDestination().transcode(videoFrames, chunkContext.getEncoder());
	}

	/**
	 * Releases the encoder obtained in fillChunkStart; this must run once per started chunk that
	 * got an encoder.
	 */
	public void fillChunkStop(TranscoderVODChunkContext chunkContext)
	{
		if (chunkContext != null && chunkContext.getEncoder() != null)
			chunkContext.getEncoder().release();
	}

	public void shutdown(IMediaStream stream)
	{
		// Does nothing for sessions without a live transcoder.
		if (liveStreamTranscoder != null)
			liveStreamTranscoder.shutdown(stream);
	}

	public Object getLock()
	{
		return lock;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			// Returns a copy so callers can iterate without holding the lock while index may still
			// be adding.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * Written under the lock, but the getters below read without it.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	/**
	 * Must be called before index for the VOD destinations to get actual frame sizes.
	 */
	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Not synchronized, unlike the write in getTranscoderSession.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
