/*
 * Per-client HTTP session for this streaming protocol. It caches opened indexes by name so
 * repeated requests reuse one, rebuilding a live index when an HTTP-origin session finds that the
 * index wants its media list reloaded. It moves the logged stream position from served chunks and
 * remembers which ABST request keys were already seen. It forwards session create and destroy
 * events to module functions. It builds a transcoder VOD index with one entry per usable
 * destination, keyed by a unique bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by index name; every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a gap.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequestKeys = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		// set connection type for accounting
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// Entries are copied and cleared under the lock, then closed outside it, so slow closes do
		// not block other index lookups.
		List<IHTTPStreamerSanJoseIndex> closeList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSanJoseIndex index : closeList)
			index.close();
	}
	
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// The disconnect line is logged only for validated sessions, with the logging values set
		// just before it and cleared just after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,JSON.concat("",750/176), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexName)
	{
		boolean result = false;
		synchronized(indexes)
		{
			result = indexes.containsKey(indexName);
		}
		return result;
	}
	
	/**
	 * Init, open and indexFile run in order; any exception leads to a best-effort close whose own
	 * errors are ignored, and the result is null, so callers must handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpCtx,IHTTPStreamerSession httpSession,String baseStreamName, String streamName, String indexName)
	{
		IHTTPStreamerSanJoseIndex httpIndex = null;
		boolean success = false;
		try
		{
			httpIndex = new HTTPStreamerSanJoseLiveIndex();

			httpIndex.init(httpCtx, httpSession, baseStreamName, streamName, indexName,0, -1, null, null);
			// open the file and load the index
			httpIndex.open();
			httpIndex.indexFile(httpSession);
			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.concat("",-17-1) +	e.toString());
		}
		
		if (!success)
		{
			try
			{
				if (httpIndex != null)
					httpIndex.close();
			}
			catch (Exception e) {}
			httpIndex = null;
		}
		
		return httpIndex;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(
			IHTTPStreamerApplicationContext httpCtx,
			IHTTPStreamerSession httpSession,
			String baseStreamName, String streamName,
			String indexName)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized (indexes)
		{
			// check for an existing index, creating it if needed
			index = indexes.get(indexName);
			
			// A cached index is discarded only when the session is an HTTP origin and the index
			// reports a pending media list reload.
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexName);
			}
			
			if (index == null)
			{
				// Creation runs while holding the map lock, so concurrent requests for the same
				// name wait and then reuse the result; a failed creation is not cached, so the
				// next request tries again.
				index = createIndexLive(httpCtx, httpSession,baseStreamName, streamName,indexName);
				if (index != null)
					indexes.put(indexName, index);
			}
		}
		
		return index;
	}
	
	/**
	 * Unlike the live path, this builds a file index over the given time range and registers it
	 * only after transcoder VOD indexing succeeds, so a failure in either step leaves nothing
	 * cached.
	 */
	public IHTTPStreamerSanJoseIndex getIndex
	(
		IHTTPStreamerApplicationContext httpCtx,	IHTTPStreamerSession httpSession,
		String baseStreamName, String streamName,
		String indexName,
		long startTime, long endTime,	TimedTextRequest timedTextRequest,
		String prefixVODName
	)
	{
		IHTTPStreamerSanJoseIndex httpIndex = null;
		httpCtx.getAppInstance();
		
		synchronized (indexes)
		{
			// check for an existing index, creating it if needed
			httpIndex = indexes.get(indexName);
			if (httpIndex == null)
			{
				boolean success = false;
				try
				{
					httpIndex = new HTTPStreamerSanJoseIndex();

					httpIndex.init(httpCtx, httpSession, baseStreamName, streamName, indexName,startTime, endTime, timedTextRequest, prefixVODName);
					// open the file and load the index
					httpIndex.open();
					httpIndex.indexFile(httpSession);
					
					// A null httpSession makes this call throw, and the catch below turns that
					// into a null result.
					TranscoderVODSession vs = httpSession.getTranscoderVODSession();
					if (vs != null)
						vs.index(httpCtx, prefixVODName);
					
					indexes.put(indexName, httpIndex);
					
				
					success = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.concat("",44+24) +	e.toString());
				}
				
				if (!success)
				{
					try
					{
						if (httpIndex != null)
							httpIndex.close();
					}
					catch (Exception e) {}
					httpIndex = null;
				}
			}
		}

		return httpIndex;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		String connectionProtocolProp = JSON.concat("",71-10);
		// Tags subsequent log lines with the protocol under a global key.
		WMSLoggerFactory.putGlobalLogValue(connectionProtocolProp, "http (sanjose)");
	}
	
	public void clearLoggingValues() 
	{
		super.clearLoggingValues();
	}

	// moves the logged stream position to the end of the chunk, which starts at
	// its start timecode and runs for its duration in milliseconds
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	// moves the logged stream position to the end of the chunk, which starts at
	// its start timecode and runs for its duration in milliseconds
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTime = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// Gap check: if chunk 4 was last and chunk 6 arrives, a seek to chunk 6's start is
				// logged, while chunk 5 logs nothing. The position then becomes start plus
				// duration, for example 40000 + 4000 = 44000.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex+1)
					{
						// seek if there was a chunk index gap
						setStreamPosition(startTime);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.endsWith(55*39,""), "seek", 200, stream.getName());
					}
				}
				
				lastChunkIndex = chunkIndex;
				
				this.setStreamPosition(startTime + duration);
			}
		}
	}

	/**
	 * Check to see if the client has already made a request for the ABST that
	 * matches the provided key. This method returns true if this request has not
	 * been made already under the current HTTP session. Otherwise it returns false.
	 *
	 * @param key the request key that represents the properties for this ABST box
	 * @return true if this request has not been made already under the current HTTP session
	 */
	public boolean isFirstABSTRequest(String key)
	{
		synchronized (firstABSTRequestKeys)
		{
			// Checking and recording are separate calls, each under the set's lock, so a caller
			// wanting one-time handling must call addFirstABSTRequest afterwards.
			return !firstABSTRequestKeys.contains(key);
		}
	}

	/**
	 * Adds the HTTP request key to this HTTP session.
	 *
	 * @param key the request key that represents the properties for this ABST box
	 * @see #isFirstABSTRequest(String) isFirstABSTRequest()
	 */
	public void addFirstABSTRequest(String key)
	{
		synchronized (firstABSTRequestKeys)
		{
			firstABSTRequestKeys.add(key);
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires that the notified session is of this class.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Builds a fresh VOD index, installs it on the session and adds one destination entry per
	 * transcoder destination that yields a positive bitrate. Entries are added to both the shared
	 * order list and the map.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpCtx,String prefixVODName)
	{
		TranscoderVODSession vs = getTranscoderVODSession();
		if (vs == null)
			return;

		List<TranscoderVODDestination> vodDestinations = vs.getVODDestinations();

		List<String> vodOrderKeys = getTranscoderVODIndexDestinationsOrder();
		Map<String,IHTTPStreamerTranscoderVODDestinationIndex> vodDestinationsIndex = getTranscoderVODIndexDestinationsMap();
		
		HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
		
		int audioBitrate = vs.getAudioBitrate();
		int videoBitrate = vs.getVideoBitrate();
		MediaCodecInfoAudio ai = vs.getCodecInfoAudio();
		MediaCodecInfoVideo vi = vs.getCodecInfoVideo();
		
		// The VOD session's lock is held while its destinations are walked.
		synchronized(vs.getLock())
		{
			setTranscoderVODIndex(vodIndex);
			
			for(TranscoderVODDestination vodDestination : vodDestinations)
			{
				TranscoderStreamDestination streamDst = vodDestination.getStreamDestination(); 
				if (streamDst == null)
					continue;
				
				TranscoderStreamDestinationAudio dstAudio = streamDst.getAudio();
				TranscoderStreamDestinationVideo dstVideo = streamDst.getVideo();
				
				HTTPStreamerSanJoseTranscoderVODDestinationIndex dstIdx = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				dstIdx.setTranscoderVODDestination(vodDestination);


				int bitrate = 0;
				
				// Audio adds nothing when absent or disabled. Pass-through adds the source audio
				// bitrate and drops the destination if that is unknown. Transcoding needs a
				// positive bitrate and codec id 10.
				if (dstAudio == null || dstAudio.isDisable())
				{
					//skip audio section, no audio processing needed
				}
				else if (dstAudio.isPassThrough())
				{
					if (audioBitrate <= 0 || ai==null)
						continue;
					
					bitrate += audioBitrate;
					dstIdx.isAudio = true;
				}
				else
				{
					// invalid audio bitrate or audio codec
					if (dstAudio.getBitrate() <= 0 || dstAudio.getCodec() != 10)
						continue;

					bitrate += dstAudio.getBitrate();
					dstIdx.isAudio = true;
					dstIdx.isAudioTranscode = true;
				}
				
				
				// Video is skipped for absent, disabled or audio-only destinations. Pass-through
				// needs a known source bitrate and copies the display size when both sides are
				// positive.
				if(dstVideo == null || dstVideo.isDisable() || vodDestination.isAudioOnly())
				{
					// audio only section
				}
				else if (dstVideo.isPassThrough())
				{
					if (videoBitrate <= 0 || vi==null)
						continue;
					
					bitrate += videoBitrate;
					dstIdx.isVideo = true;
					
					if (vi.getDisplayWidth() > 0 && vi.getDisplayHeight() > 0)
					{
						dstIdx.width = vi.getDisplayWidth();
						dstIdx.height = vi.getDisplayHeight();
					}
				}
				else
				{
					// invalid video bitrate or video codec
					if (dstVideo.getBitrate() <= 0 || dstVideo.getCodec() != 7)
						continue;

					bitrate += dstVideo.getBitrate();
					dstIdx.isVideo = true;
					dstIdx.isVideoTranscode = true;

					dstIdx.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(dstVideo.getProfile()));

					// Frame rate comes from the source codec info, falls back to the transcoder's
					// source rate, and is divided by the skip count; for example, 30 fps with a
					// skip count of 2 gives 15.
					dstIdx.frameRate = vi==null ? 0 : vi.getFrameRate();
					if (dstIdx.frameRate <= 0)
						dstIdx.frameRate = ((LiveStreamTranscoder)vs.getLiveStreamTranscoder()).getSourceStreamFrameRate();
					int skipFrameCount = dstVideo.getSkipFrameCount();
					if (skipFrameCount > 0)
						dstIdx.frameRate = dstIdx.frameRate/(double)skipFrameCount;
					
					TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(dstVideo.getProfile()));
					
					// set default frame size
					dstIdx.width = 640;
					dstIdx.height = 360;

					// check to see if we have an actual frame size specified
					TranscoderVideoFrameSizeHolder frameSize = vodDestination.getVideoFrameSizeHolder();
					if (frameSize != null )
					{
						if (frameSize.getActualWidth() > 0 && frameSize.getActualHeight() > 0)
						{
							dstIdx.width = (int)frameSize.getActualWidth();
							dstIdx.height = (int)frameSize.getActualHeight();
						}
					}
					
					// Level is estimated from the final size, frame rate and target video bitrate.
					dstIdx.level = H264Utils.estimateLevel(dstIdx.width, dstIdx.height,dstIdx.frameRate ,dstVideo.getBitrate());
				}
				
				// Destinations that contributed no audio or video bitrate get no entry.
				if (bitrate <= 0)
					continue;

				// Keeps the largest destination by pixel area as the index's maximum frame size.
				if ( (dstIdx.width * dstIdx.height) > (vodIndex.maxWidth * vodIndex.maxHeight) )
				{
					vodIndex.maxWidth = dstIdx.width;
					vodIndex.maxHeight = dstIdx.height;
				}

				// make sure the bitrate doesn't already exist
				while (vodDestinationsIndex.containsKey(bitrate + ""))
				{
					bitrate++;
				}

				dstIdx.setBitrate(bitrate);
				
				// The order list records keys in the order they were added, alongside the lookup
				// map.
				vodOrderKeys.add(bitrate+"");
				vodDestinationsIndex.put(bitrate+"", dstIdx);
			}
		}
	}
}
