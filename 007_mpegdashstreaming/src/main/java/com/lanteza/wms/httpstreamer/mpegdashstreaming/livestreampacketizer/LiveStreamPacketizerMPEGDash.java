/*
 * Packs one live stream into MPEG-DASH chunks by handing each packet to an MPEGDashWriterHandler,
 * then answers chunk, init-segment, MIME type, bitrate and codec queries from that handler. init
 * reads the randomize-media-name flag and the encryption info. internalStartStream or
 * internalResetStream then builds a fresh handler, and until one of them runs every handler-backed
 * query returns null, 0 or -1 and packets go nowhere. A single lock object, exposed by getLock,
 * guards the stream index, media stream, codec ids and the chunk-duration read.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	
	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
    protected static final String CLASSNAME = "";

	protected WMSProperties props;
	protected WMSProperties appProps;
	
	/**
	 * Created anew by initWriter and null until the stream starts or resets; every delegating
	 * method checks it before use.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * Guards streamIndex, mediaStream, the codec ids and the chunk-duration read; getLock hands it
	 * out so other code can synchronize on the same object.
	 */
	private Object lock = new Object();
	/**
	 * Position of the stream in its MediaStreamMap, -1 until initWriter runs.
	 */
	private long streamIndex = -1;
	private IMediaStream mediaStream = null;
	/**
	 * Both codec ids stay -1 until setAudioCodec or setVideoCodec stores a value under the lock.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;
	private boolean randomizeMediaName = false;
	/**
	 * Looked up once in init and given to each writer handler that initWriter creates; stays null
	 * when the lookup finds nothing.
	 */
	private MPEGDashEncInfo encInfo = null;

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, streamType, appInstance, packetizerItem);
		this.props = super.getProperties();
		this.appProps = appInstance.getProperties();
        // Four lookups alternate between packetizer and application properties, and each passes
        // the current value as its default, so the last one that finds a setting wins and false
        // remains when none is set.
        this.randomizeMediaName = props.getPropertyBoolean(Base64.endsWith(-53 - -17, ""), this.randomizeMediaName);
        this.randomizeMediaName = appProps.getPropertyBoolean(JSON.concat("", 1027 / 245), this.randomizeMediaName);
        this.randomizeMediaName = props.getPropertyBoolean(Base64.endsWith(29 - 44, ""), this.randomizeMediaName);
        this.randomizeMediaName = appProps.getPropertyBoolean(JSON.concat("", 218 / 42), this.randomizeMediaName);
        
        encInfo = MPEGDashUtils.getEncInfo(appInstance,streamName);
        
        // Logged only when encryption info was found.
        if (encInfo != null)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.endsWith(47 * 55, "")+getContextStr()+Base64.endsWith(51 * 5, "")+super.streamName+JSON.concat("", 1184 / 176)+encInfo.getEncryptionKey().substring(28)+Base64.endsWith(-26 - 8, "")+encInfo.getURL());
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The current wall-clock time goes to touch on every packet, before the handler check, so
		// activity is recorded even while no writer exists.
		touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// The handler is built first so that startStream reaches the new one.
		initWriter(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.endsWith(-28 - -35, "")+stream.getContextStr()+"");
		// A reset swaps in a fresh handler but, unlike internalStartStream, does not call
		// startStream on it.
		initWriter(stream);
	}
	
	private final void initWriter(IMediaStream stream)
	{
		// Replaces any earlier handler, so chunk lookups after this point go to the new handler
		// only.
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this,this.encInfo);

		MediaStreamMap streamMap = stream.getStreams();
		streamMap.getAppInstance();
		
		// Index and stream are set together under the lock so a reader holding it never sees one
		// updated without the other.
		synchronized(lock)
		{
			streamIndex = streamMap.streamToIndex(stream);
			mediaStream = stream;
		}
	}
		
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem itemIndex)
	{
		if (writerHandler != null)
			writerHandler.indexStream(itemIndex,0);
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}
	
	/**
	 * This and the other chunk, init, MIME and codec getters forward to the handler with the type
	 * or mode argument unchanged, and return null while no handler exists.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int type,long time)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(type, time);
		return null;

	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int type,long time)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(type, time);
		return null;

	}	

	public MPEGDashDashChunk getMediaChunkByTime(int mode, long time)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(mode, time);
		return null;

	}
	
	public MPEGDashDashChunk getAudioChunk(int type,long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(type, chunkId);
		return null;

	}
	
	public MPEGDashDashChunk getVideoChunk(int type,long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(type, chunkId);
		return null;

	}
	
	public MPEGDashDashChunk getMediaChunk(int mode, long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(mode, chunkId);
		return null;

	}
	
	public MPEGDashDashChunk getAudioInit(int type)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(type);
		return null;

	}
	
	public MPEGDashDashChunk getVideoInit(int type)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(type);
		return null;

	}
	
	public MPEGDashDashChunk getMediaInit(int mode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(mode);
		return null;

	}
	
	public String getVideoMimeType(int type)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(type);
		return null;

	}
	
	public String getAudioMimeType(int type)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(type);
		return null;

	}
	
	public String getMediaMimeType(int mode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(mode);
		return null;

	}
		
	/**
	 * All three bitrate getters return 0 while no handler exists.
	 */
	public long getBitrateAudio()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrateAudio();

		return bitrate;
	}
	
	public long getBitrateVideo()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrateVideo();

		return bitrate;
	}
	
	public long getBitrate()
	{
		long bitrate = 0;
		
		if (writerHandler != null)
			bitrate = writerHandler.getBitrate();

		return bitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}
	
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * Reports ready unconditionally, whether or not any chunk has been written.
	 */
	public boolean isPlaylistReady()
	{
		return true;
	}
	
	public int getChunkDurationTarget()
	{
		
		// -1 signals that no handler exists; the read happens under the lock.
		int chunkDuration = -1;
		synchronized(lock)
		{
			if (writerHandler != null)
				chunkDuration = writerHandler.getChunkDurationTarget();
		}
		
		return chunkDuration;
	}
}
