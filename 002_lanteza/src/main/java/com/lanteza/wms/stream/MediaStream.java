/*
 * Keeps the state of one media stream and builds the status messages sent to its client. The state
 * covers the name, the play, record and append flags, and the expected sizes, received byte counts
 * and timecodes of the audio, video and data tracks. Most send* methods build ResponseFunction
 * objects with AMFDataObj bodies. They queue these on the client's ResponseFunctions when no
 * OutputStream is given, or else write them out and add up the bytes written. The send methods
 * serialise a call and broadcast it through the parent MediaStreamMap. The sendDirect methods
 * queue it for processSendDirectMessages. Both paths end in handleCallback, which fans out to the
 * registered callbacks. init must run before anything that touches parent, and the send* methods
 * dereference the client up front.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply publish and trim. Several hooks are empty or return null or -1 here: reset,
 * the start*Packet methods, packetComplete, flush and the codec-config accessors.
 */
public abstract class MediaStream implements IMediaStream
{
	/**
	 * Selectors for sendControlBytes. The play, seek, pause and unpause senders emit them in fixed
	 * orders before their status messages.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Id of the stream within its client connection. It is set on each status response and
	 * callback request built here, and combined with the client id in getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	/**
	 * Declared byte length of the packet being assembled on each track. The get*Missing methods
	 * compare it with the matching *Bytes counter.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode per track. The setXTC overloads with replace=false add the argument as a
	 * delta. send and processSendDirectMessages stamp their messages with the larger of audioTC
	 * and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type reported for the data track. processSendDirectMessages sets it to 15 or 18 for
	 * each queued message, depending on that message's encoding.
	 */
	protected int dataType = 18;

	/**
	 * Owning map, set in init. setName, shutdown, sendInternal, getCacheName, getContextStr and
	 * the file helpers use it, and most of them do not check it for null.
	 */
	protected MediaStreamMap parent = null;

	protected IClient client = null;
	protected INetConnection netConnection = null;

	/**
	 * isPlay decides whether the stream takes part in the parent's name index. setName and
	 * shutdown update that index only when isPlay is false.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;

	protected boolean isClustered = false;
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = Base64.endsWith(91 - 52, "");
	protected int playTransition = 0;
	protected boolean isPlaying = true;

	protected boolean isOpen = false;
	protected int bufferTime = 0;

	/**
	 * Play-side delegate. Buffer time, name changes, close, shutdown, length, size, logging and
	 * repeater setup are forwarded to it whenever it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init and read there for the append flag. The getProperties caller receives this
	 * instance itself, not a copy.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = JSON.concat("", -12 - 34);

	/**
	 * When non-null, buildPlayParams adds a rate, a start timecode and a direction taken from
	 * these settings to every play-params body.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * These three receive settings are guarded by the object's own monitor, not by lock, so code
	 * that changes them together with other stream fields does not get one atomic update.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * At most one handler per command string, because a later registerCallback for the same
	 * command replaces the earlier one. handleCallback looks the handler up under the map's own
	 * monitor.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Listeners that get every command message handleCallback dispatches, after any
	 * command-specific handler. Being a HashSet, adding the same listener twice keeps one entry.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * Holds plain, 2 and 3 action listeners together. The notifyAction methods pick the richer
	 * events by an instanceof test on each listener.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	/**
	 * Byte and message counters exposed by the increment* methods and read by updateLoggingValues
	 * for its in and out byte totals.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes received so far for the packet in progress. The add*Data methods reset each counter to
	 * 0 once it equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = "";
	/**
	 * Read by updateLoggingDuration, which logs its time divided by 1000.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Pending sendDirect payloads. null means nothing is pending, which isSendDirectMessages
	 * tests, so the drain in processSendDirectMessages must set it back to null rather than leave
	 * an empty list.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards sendDirectMessages only. The queue and drain paths never hold it together with lock.
	 */
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
    /**
     * Created lazily by putLiveStreamTranscoder and guarded by transcoderLock. Readers treat a
     * null map as empty.
     */
    protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	/**
	 * Created lazily by putDvrRecorder and guarded by dvrLock. Readers treat a null map as empty.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0; 
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	/**
	 * Monitor for the name, the track sizes, byte counters and timecodes, and the record, play and
	 * append flags. setName and getName hold it, so a reader sees the name and play window change
	 * together.
	 */
	protected Object lock = new Object();
	

	/**
	 * A serialised call waiting in the direct queue. Its encoding later decides the data message
	 * type, 15 when above zero and 18 otherwise.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;

		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}

	/**
	 * Hook that close runs last, after isOpen is cleared and the player is closed. It is empty
	 * here.
	 */
	protected void reset()
	{
	}

	/**
	 * Binds the stream to its map and source id, then builds the property set in two passes. The
	 * caller's properties are copied first and the application instance's stream properties
	 * second, when there is an instance. Only after both copies is the append flag read from the
	 * merged set.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;

		WMSProperties.cloneProperties(properties, this.properties);

		// With no application instance, only the caller's properties are copied.
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);

		// The current isAppend, false by default, is the fallback when the property is absent.
		isAppend = this.properties.getPropertyBoolean(Base64.endsWith(57 * 59, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * The new value is stored before it is forwarded, so getBufferTime already reports it while
	 * the player applies it.
	 */
	public void setBufferTime(int bufferTime)
	{
		int prevBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Reads of the size fields take lock so that they pair with the synchronised setters and the
	 * byte counters.
	 */
	public int getAudioSize()
	{
		synchronized (lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized (lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return dataSize;
		}
	}

	/**
	 * The three start*Packet hooks are empty here. processSendDirectMessages calls startDataPacket
	 * just before it feeds a queued payload into the data track.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	/**
	 * The setters replace the declared size only. The *Bytes counters are left as they are, so a
	 * packet in progress is measured against the new size.
	 */
	public void setAudioSize(int audioSize)
	{
		synchronized (lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized (lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized (lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * Delegates with no alternate name, a fixed extension and query string, start -2, length -1
	 * and transition 1. The parent index and the player are therefore updated just as in the full
	 * overload.
	 */
	public void setName(String name)
	{
		setName(name, null, Base64.endsWith(33 * 9, ""), "", -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}

	/**
	 * Changes only the stored name, under lock. Unlike setName it leaves the parent's name index,
	 * the extension, the play window and the player alone.
	 */
	public void setJustName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Only forwards to the player. The stored name and play window keep their old values, and
	 * nothing happens when there is no player.
	 */
	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For a stream that is not a play stream, the parent's name index is updated first, outside
	 * lock. The fields are then replaced together under lock, and the player is told last, so it
	 * sees the new values already stored.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// parent is dereferenced here without a check, so setName on a stream that is not a play
		// stream needs init to have run.
		if (!isPlay)
			parent.setStreamName(this, name);

		synchronized (lock)
		{
			this.name = name;
			this.ext = ext;

			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;

			this.queryStr = queryStr;
		}

		// The player is called outside lock, so a player that calls back into this stream's
		// getters cannot deadlock on it.
		if (player != null)
			player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes the stream from the application's play-by-name registry, shuts the player down and
	 * drops it. For a stream that is not a play stream, it then clears the name from the parent's
	 * index.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();

		// Clearing the reference makes later switchName, close and length calls skip the player.
		player = null;

		// Only this last step is skipped for play streams, and unlike the first step it does not
		// check parent for null.
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized (lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With replace=false the argument is a delta. For example, audioTC 1000 followed by
	 * setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives 40.
	 */
	public void setAudioTC(long audioTC, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same rule as for audio: replace=false adds, so dataTC 500 followed by setDataTC(20, false)
	 * gives 520.
	 */
	public void setDataTC(long dataTC, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;

		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return videoTC;
		}
	}

	/**
	 * Same rule as for audio: replace=false adds, so videoTC 2000 followed by setVideoTC(33,
	 * false) gives 2033.
	 */
	public void setVideoTC(long videoTC, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;

		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized (lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized (lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized (lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized (lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized (lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Always true here.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached, so the result can be logged or compared even for an
	 * unbound stream.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message naming the stream and carrying the client id. With a null
	 * outstream it is queued and 0 is returned. Otherwise it is written with the flag true and the
	 * client's chunk size, which needs the client to be a Client.
	 */
	public int sendPlayReset(OutputStream outstream, String streamName)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		// getClient is dereferenced here on both paths, so a client must be attached even when
		// writing to an outstream.
		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
		respResultFn.createDefaultMessage(JSON.concat("", 145 / 41), 0);
		respResultFn.setSrc(src);	
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(879 / 234, ""), new AMFDataItem(Base64.endsWith(44 - -32, "")));
		obj.put(Base64.endsWith(92 - 11, ""), new AMFDataItem(Base64.endsWith(-51 - 29, "")));
		obj.put(JSON.concat("", -37 - -23), new AMFDataItem(Base64.endsWith(19 + 119, "") + streamName + ""));
		obj.put(Base64.endsWith(37 * 31, ""), new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);
		
		// The queued path returns 0 because nothing is written yet. Callers that add up the
		// results only count bytes written directly.
		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		return writeLen;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		int v = start ? 0x20 : 0x1f;
		byte[] burstStartStop = {};
		return burstStartStop;
	}

	/**
	 * Each recognised type selects a payload. An unrecognised type leaves byteBuffer null, so
	 * nothing is built and 0 is returned.
	 */
	public int sendControlBytes(int type, OutputStream outstream)
	{
		byte[] byteBuffer = null;
		int writeLen = 0;
		switch (type)
		{
			case SEND_CONTROL0:
				byteBuffer = new byte[] {};
				break;
			case SEND_CONTROL1:
				byteBuffer = new byte[] {};
				break;
			case SEND_CONTROL3:
				byteBuffer = new byte[] {};
				break;
			case SEND_CONTROL4:
				byteBuffer = new byte[] {};
				break;
		}
		// This sender tolerates a missing client on the queue path, unlike the status senders that
		// call it.
		if (byteBuffer != null)
		{
			ResponseFunction responseFunction = new ResponseFunction(getClient());
			responseFunction.addBytes(byteBuffer);

			// A null outstream queues the bytes on the client's response list and adds nothing to
			// writeLen.
			if (outstream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions respFns = client.getRespFunctions();
					respFns.add(responseFunction);
				}
			}
			else
			{
				writeLen += responseFunction.write(outstream, ((Client) client).getSendChunkSize());
			}
		}

		return writeLen;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Builds a not-found status carrying the client id and the requested stream name twice, once
	 * inside a longer description and once on its own. The message has no timecode, and it is
	 * written without the timecode flag.
	 */
	public int sendStreamNotFound(OutputStream outstream, String streamName)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
		respResultFn.createDefaultMessage(JSON.concat("", 15 * 11), 0);
		respResultFn.setSrc(src);
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.concat("", 104 + 35), new AMFDataItem(Base64.endsWith(76 + 57, "")));
		obj.put(JSON.concat("", 3 * 59), new AMFDataItem(JSON.concat("", 650 / 117)));
		obj.put(Base64.endsWith(1434 / 215, ""), new AMFDataItem(Base64.endsWith(3 * 59, "") + streamName + JSON.concat("", 44 + 117)));
		obj.put(Base64.endsWith(24 + 25, ""), new AMFDataItem(msgClientId));
		obj.put(Base64.endsWith(666 / 203, ""), new AMFDataItem(streamName));
		respResultFn.addBody(obj);
		
		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());

		return writeLen;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control 1 first, then the stop status, and returns the bytes written by both. Both
	 * parts follow the same queue-or-write rule, chosen by outstream.
	 */
	public int sendPlayStop(OutputStream outstream, long timecode, String streamName)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// Control 1 goes out before the status message, so the client sees the control bytes first
		// on both the queued path and the direct path.
		writeLen += sendControlBytes(SEND_CONTROL1, outstream);

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(JSON.concat("", 123 + 113),0d);
		respResultFn.setSrc(src);
		// A negative timecode leaves the message untimed and also passes false as the write flag.
		// For example, -1 gives neither, while 0 or more gives both.
		if (timecode >= 0)
			respResultFn.setTimecode(timecode);
		
		AMFDataObj amfObj = new AMFDataObj();
		amfObj.put(JSON.concat("", 5 + 52), new AMFDataItem(Base64.endsWith(51 + 7, "")));
		amfObj.put(Base64.endsWith(1058 / 175, ""), new AMFDataItem(JSON.concat("", 894 / 251)));
		amfObj.put(Base64.endsWith(25 * 21, ""),new AMFDataItem(Base64.endsWith(613 / 154, "") + streamName + ""));
		amfObj.put(Base64.endsWith(44 - -34, ""), new AMFDataItem(msgClientId));
		amfObj.put(JSON.concat("", 411 / 123), new AMFDataItem(""));
		amfObj.put(JSON.concat("", 89 + 46), new AMFDataItem(streamName));
		respResultFn.addBody(amfObj);

		// The write flag is tied to the same timecode test that decided whether a timecode was
		// set.
		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, (timecode >= 0), ((Client) client).getSendChunkSize());

		return writeLen;
	}

	/**
	 * Shared body for the play-start style messages. It holds fixed fields, the client id and a
	 * fast-play flag. When fastPlaySettings is set, it adds rate, start timecode and direction.
	 * Without settings those three keys are left out.
	 */
	private final AMFDataObj buildPlayParams(String streamName)
	{
		double msgClientId = getClient().getClientId();

        AMFDataObj obj = new AMFDataObj();
        obj.put(JSON.concat("", 83 + 49),new AMFDataItem(JSON.concat("", -38 - -32)));
		obj.put(Base64.endsWith(15 + 59, ""),new AMFDataItem(Base64.endsWith(-53 - -9, "")));
        obj.put(JSON.concat("", 500 / 159),new AMFDataItem(JSON.concat("", 72 + 98) + streamName + ""));
        obj.put(JSON.concat("", 39 * 19), new AMFDataItem(msgClientId));

		// Without fast-play settings, the local values default to rate 1.0, start 0 and direction
		// 1, but they are not put into the body.
		boolean isFastPlay = fastPlaySettings != null;
		double rate = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode is the sum of the settings' start and offset. For example, start
		// 10000 with offset 500 yields 10500, alongside the multiplier as rate and the given
		// direction.
		long startTC = fastPlaySettings == null ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		obj.put(Base64.endsWith(811 / 135, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			obj.put(JSON.concat("", 746 / 116), new AMFDataItem(rate));
			obj.put(Base64.endsWith(1288 / 189, ""), new AMFDataItem(startTC));
			obj.put(Base64.endsWith(50 + 31, ""), new AMFDataItem(direction));
		}
		
		return obj;
	}

	public int sendPlaySeek(long startTime, long timecode, String streamName)
	{
		return sendPlaySeek(null, startTime, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outstream, long startTime, long timecode, String streamName)
	{
		return sendPlaySeek(outstream, startTime, timecode, streamName, null);
	}
	
	/**
	 * Sends controls 1, 4 and 0 in that order. Next come either the given switch notifications or
	 * a seek status. The seek status is timed at timecode and embeds startTime and src in its
	 * description. The play-params message follows, and last the access status when the client
	 * wants one.
	 */
	public int sendPlaySeek(OutputStream outstream, long startTime, long timecode, String streamName, List<Integer> notifyCodeList)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// This fixed order of control bytes comes before any status message of the seek.
		writeLen += sendControlBytes(SEND_CONTROL1, outstream);
		writeLen += sendControlBytes(SEND_CONTROL4, outstream);
		writeLen += sendControlBytes(SEND_CONTROL0, outstream);

		// A notify list replaces the seek status. Its entries are timed at timecode and use
		// startTime as the previous time.
		if(notifyCodeList != null)
		{
			sendSwitchNotifications(notifyCodeList, outstream, timecode, startTime);
		}
		else
		{
	        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
	        respResultFn.createDefaultMessage(Base64.endsWith(9 - -18, ""),0d);
			respResultFn.setSrc(src);	
			respResultFn.setTimecode(timecode);
			
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.endsWith(644 / 184, ""), new AMFDataItem(Base64.endsWith(365 / 60, "")));
			amfObj.put(JSON.concat("", 333 / 103), new AMFDataItem(JSON.concat("", 725 / 116)));
			amfObj.put(Base64.endsWith(867 / 147, ""), new AMFDataItem(JSON.concat("", -68 + 115) + startTime + JSON.concat("", 11 * 11) + src + JSON.concat("", 9 - 40)));
			amfObj.put(Base64.endsWith(81 + 1, ""), new AMFDataItem(streamName));
			amfObj.put(JSON.concat("", -63 - -31), new AMFDataItem(msgClientId));
			respResultFn.addBody(amfObj);

			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());			
		}			
		
        // The play-params message is untimed and goes out on both branches.
        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(27 + 24, ""),0d);
		respResultFn.setSrc(src);
		respResultFn.addBody(buildPlayParams(streamName));

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());

		// buildPlayStatusMessage returns null when the client does not want the status, and
		// nothing is added then.
		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	/**
	 * Queues a play start with no reset, control 4 required, no notify list and timecode given.
	 * The timecode is only used by switch notifications, so here it has no effect.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Identical to sendPlayStart(streamName, timecode). The switch is expressed through the same
	 * control sequence.
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outstream, String streamName, boolean isReset, long timecode)
	{
		return sendPlayStart(outstream, streamName, isReset, timecode, null);
	}

	public int sendPlayStart(OutputStream outstream, String streamName, boolean isReset, long timecode)
	{
		return sendPlayStart(outstream, streamName, isReset, timecode, null);
	}

	public int sendPlayStart(OutputStream outstream, String streamName, boolean isReset, long timecode, List<Integer> notifyCodeList)
	{
		return sendPlayStart(outstream, streamName, isReset, false, timecode, notifyCodeList);
	}

	/**
	 * The control bytes depend on the flags. isReset adds control 1 first. Control 4 is sent
	 * unless requiresControl4 is true. Control 0 is sent only when not resetting. For example,
	 * false/false sends 4 then 0, and true/true sends only 1.
	 */
	public int sendPlayStart(OutputStream outstream, String streamName, boolean isReset, boolean requiresControl4, long timecode, List<Integer> notifyCodeList)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// Control 1 precedes control 4, so a reset sequence starts with it.
		if (isReset)
			writeLen += sendControlBytes(SEND_CONTROL1, outstream);

		if (!requiresControl4)
			writeLen += sendControlBytes(SEND_CONTROL4, outstream);

		if (!isReset)
			writeLen += sendControlBytes(SEND_CONTROL0, outstream);

		// Notifications use the timecode as both the switch time and the previous time.
		if(notifyCodeList != null)
			sendSwitchNotifications(notifyCodeList, outstream, timecode, timecode);
		
        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(7 * 33, ""),0d);
		respResultFn.setSrc(src);	
		respResultFn.addBody(buildPlayParams(streamName));

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());

		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	/**
	 * Returns null when a client reports isFlashVersion90115 as false. Otherwise the message's
	 * body holds the audio-sample and video-sample flags, indexes 2 and 3 of getAccess, evaluated
	 * for this stream's own name rather than the caller's streamName.
	 */
	private final ResponseFunction buildPlayStatusMessage()
	{
		boolean isStatusMsg = true;

		// With no client, isStatusMsg stays true.
		if (client != null)
			isStatusMsg = client.isFlashVersion90115();

		ResponseFunction respResultFn = null;

		if (isStatusMsg)
		{
			// getAccess reads the client's four access strings, so it depends on the client being
			// present.
			boolean[] streamAccess = getAccess(client, name);

			respResultFn = new ResponseFunction(this, getRespAMFDataObj());
			respResultFn.createPlayStatusMessage(JSON.concat("", 123 - 78));
			respResultFn.setSrc(src);
			respResultFn.setType(18);
			respResultFn.addBody(new AMFDataItem(streamAccess[2]));
			respResultFn.addBody(new AMFDataItem(streamAccess[3]));			
		}
		return respResultFn;
	}

	/**
	 * Sends control 0, then a timed start status, then a timed play-params message extended with
	 * the file size, and then the access status if wanted. The first two are written with the flag
	 * true.
	 */
	public int sendLivePlayStart(OutputStream outstream, String streamName, long timecode, long fileSize)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// Only control 0 precedes a live start; there is no reset or control 4 step.
		writeLen += sendControlBytes(SEND_CONTROL0, outstream);

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(885 / 180, ""),0d);
		respResultFn.setSrc(src);	
		respResultFn.setTimecode(timecode);
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(13 * 19, ""), new AMFDataItem(JSON.concat("", 426 / 96)));
		obj.put(JSON.concat("", 35 * 57), new AMFDataItem(Base64.endsWith(816 / 173, "")));
		obj.put(JSON.concat("", 29 * 13), new AMFDataItem(Base64.endsWith(862 / 134, "") + streamName + ""));
		obj.put(JSON.concat("", 4 + 82), new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(JSON.concat("", 37 + 67),0d);
		respResultFn.setSrc(src);	
		AMFDataObj p = buildPlayParams(streamName);
		// The size is stored as text. For example, 1048576 becomes the string 1048576, not a
		// number.
		p.put(JSON.concat("", 60 + 11), new AMFDataItem(fileSize + ""));
		respResultFn.addBody(p);
		respResultFn.setTimecode(timecode);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());
		
		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	/**
	 * Sends no control bytes. It sends a timed switch status carrying the stream name, then a
	 * play-status message typed 18 whose play-params body has one extra field, and then the access
	 * status if wanted.
	 */
	public int sendVODPlaySwitch(OutputStream outstream, String streamName, long timecode)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(JSON.concat("", 805 / 125),0d);
		respResultFn.setSrc(src);	
		respResultFn.setTimecode(timecode);
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(17 * 23, ""), new AMFDataItem(Base64.endsWith(57 + 64, "")));
		obj.put(Base64.endsWith(51 * 21, ""), new AMFDataItem(JSON.concat("", 248 / 78)));
		obj.put(JSON.concat("", 189 / 38), new AMFDataItem(JSON.concat("", 57 - 22) + streamName + ""));
		obj.put(Base64.endsWith(34 - -36, ""),new AMFDataItem(streamName));
		obj.put(JSON.concat("", -49 - -32),new AMFDataItem(Base64.endsWith(-50 - -44, "")));
		obj.put(JSON.concat("", 35 * 11),new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		// This second message is built with createPlayStatusMessage and its type is forced to 18,
		// unlike the default messages that carry play params elsewhere.
		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
		respResultFn.createPlayStatusMessage(JSON.concat("", 55 - -38));
		respResultFn.setSrc(src);			
		AMFDataObj p = buildPlayParams(streamName);
		p.put(Base64.endsWith(1154 / 206, ""),new AMFDataItem(JSON.concat("", 3 * 27)));
		respResultFn.addBody(p);
		respResultFn.setTimecode(timecode);
		respResultFn.setType(18);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());
		
		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	/**
	 * Same three-message shape as sendVODPlaySwitch, with every timed message stamped at
	 * switchTime and different fixed codes.
	 */
	public int sendLivePlaySwitch(OutputStream outstream, String streamName, long switchTime)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(57 * 19, ""),0d);
		respResultFn.setSrc(src);	
		respResultFn.setTimecode(switchTime);
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(172 / 32, ""), new AMFDataItem(JSON.concat("", -50 - 47)));
		obj.put(JSON.concat("", 811 / 192), new AMFDataItem(Base64.endsWith(1042 / 224, "")));
		obj.put(Base64.endsWith(39 - 37, ""), new AMFDataItem(Base64.endsWith(9 * 13, "") + streamName + ""));
		obj.put(Base64.endsWith(55 * 25, ""),new AMFDataItem(streamName));
		obj.put(JSON.concat("", 14 + 22),new AMFDataItem(Base64.endsWith(17 + 77, "")));
		obj.put(Base64.endsWith(32 + 24, ""), new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		
		// Carries the play params plus one extra fixed field. It is written with the flag true,
		// like the status message before it.
		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
		respResultFn.createPlayStatusMessage(JSON.concat("", -65 - -48));
		respResultFn.setSrc(src);				
		
		AMFDataObj p = buildPlayParams(streamName);
		p.put(JSON.concat("", 40 + 103),new AMFDataItem(JSON.concat("", 17 - 15)));
		respResultFn.addBody(p);

		respResultFn.setTimecode(switchTime);
		respResultFn.setType(18);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	/**
	 * Sends control 0, then a seek status and a play-params message, both timed at startTime, and
	 * then the access status if wanted.
	 */
	public int sendLivePlaySeek(OutputStream outstream, String streamName, long startTime)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		writeLen += sendControlBytes(SEND_CONTROL0, outstream);

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(52 - 19, ""),0d);
		respResultFn.setSrc(src);	
		respResultFn.setTimecode(startTime);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(114 - 65, ""), new AMFDataItem(Base64.endsWith(-43 - -26, "")));
		obj.put(JSON.concat("", 97 - 69), new AMFDataItem(Base64.endsWith(18 + 127, "")));
		// The description embeds -1 * 1000, which concatenates as -1000, followed by src, not the
		// startTime argument.
		obj.put(Base64.endsWith(7 * 3, ""), new AMFDataItem(Base64.endsWith(63 * 37, "") + -1 * 1000 + JSON.concat("", 9 * 45) + src + Base64.endsWith(4 - -44, "")));
		obj.put(JSON.concat("", 10 - -55), new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(539 / 152, ""),0d);
		respResultFn.setSrc(src);	
		respResultFn.setTimecode(startTime);
		respResultFn.addBody(buildPlayParams(streamName));

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
		
		return writeLen;
	}

	public int sendPlayStatus(long startTime, int statusType, double duration1, double duration2)
	{
		return sendPlayStatus(null, startTime, statusType, duration1, duration2);
	}

	/**
	 * Builds one play-status message typed 18, timed at startTime. Its code depends on statusType
	 * and its body carries both durations unchanged.
	 */
	public int sendPlayStatus(OutputStream outstream, long startTime, int statusType, double duration1, double duration2)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();

		// Status types 2 and 3 are preceded by control 1. Type 1 and any other value send no
		// control bytes.
		if ((statusType == 3) || (statusType == 2))
			writeLen += sendControlBytes(SEND_CONTROL1, outstream);

		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
		respResultFn.createPlayStatusMessage(Base64.endsWith(-17 - -52, ""));
		respResultFn.setType(18);
		respResultFn.setTimecode(startTime);
		respResultFn.setSrc(src);

		String code = JSON.concat("", 123 + 10);
		// Types 1, 2 and 3 each pick their own code. Any other value, such as 0 or 4, keeps the
		// default code set just above.
		switch (statusType)
		{
			case 1:
				code = Base64.endsWith(35 * 59, "");
				break;
			case 2:
				code = Base64.endsWith(103 + 15, "");
				break;
			case 3:
				code = Base64.endsWith(-10 - 24, "");
				break;
		}

        AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(-8 - 32, ""), new AMFDataItem(JSON.concat("", 3 + 98)));
		obj.put(Base64.endsWith(802 / 125, ""), new AMFDataItem(code));
		obj.put(Base64.endsWith(57 * 29, ""), new AMFDataItem(duration1));
		obj.put(Base64.endsWith(76 + 77, ""), new AMFDataItem(duration2));
        respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());

		return writeLen;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control 1, then an untimed pause status naming the stream. The status is written
	 * without the timecode flag.
	 */
	public int sendPauseNotify(OutputStream outstream, long timecode, String streamName)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// Control 1 is the only control sent for a pause, and it goes before the status.
		writeLen += sendControlBytes(SEND_CONTROL1, outstream);

        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(Base64.endsWith(35 * 11, ""),0d);
		respResultFn.setSrc(src);	

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.endsWith(87 + 48, ""), new AMFDataItem(JSON.concat("", -20 - 57)));
		obj.put(Base64.endsWith(51 * 31, ""), new AMFDataItem(JSON.concat("", 66 + 40)));
		obj.put(JSON.concat("", 462 / 105), new AMFDataItem(Base64.endsWith(595 / 90, "") + streamName + ""));
		obj.put(JSON.concat("", 53 * 37), new AMFDataItem(streamName));
		obj.put(JSON.concat("", 36 + 121), new AMFDataItem(msgClientId));
		respResultFn.addBody(obj);

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());

		return writeLen;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outstream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outstream, timecode, streamName, null);
	}
	
	/**
	 * Sends controls 4 and 0. Next come either the given switch notifications or an unpause status
	 * timed at timecode. The untimed play-params message follows, and last the access status if
	 * wanted.
	 */
	public int sendUnpauseNotify(OutputStream outstream, long timecode, String streamName, List<Integer> notifyCodeList)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// Control 4 comes before control 0, matching the order used by sendPlayStart when not
		// resetting.
		writeLen += sendControlBytes(SEND_CONTROL4, outstream);
		writeLen += sendControlBytes(SEND_CONTROL0, outstream);

		if(notifyCodeList != null)
		{
			sendSwitchNotifications(notifyCodeList, outstream, timecode, timecode);			
		}
		else
		{
	        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
	        respResultFn.createDefaultMessage(Base64.endsWith(1155 / 251, ""),0d);
			respResultFn.setSrc(src);	
			respResultFn.setTimecode(timecode);
			
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.concat("", 1177 / 172), new AMFDataItem(JSON.concat("", 78 - 12)));
			obj.put(Base64.endsWith(72 + 39, ""), new AMFDataItem(Base64.endsWith(7 + 45, "")));
			obj.put(JSON.concat("", -44 - -19), new AMFDataItem(JSON.concat("", 297 / 56) + streamName + ""));
			obj.put(JSON.concat("", 1339 / 223), new AMFDataItem(streamName));
			obj.put(JSON.concat("", 98 + 29), new AMFDataItem(msgClientId));
			respResultFn.addBody(obj);
	
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());
		}

		// The play-params message is sent whether or not a notify list was given.
		respResultFn = new ResponseFunction(this, getRespAMFDataObj());
        respResultFn.createDefaultMessage(JSON.concat("", 326 / 48),0d);
		respResultFn.setSrc(src);	
		respResultFn.addBody(buildPlayParams(streamName));

		if (outstream == null)
			respFns.add(respResultFn);
		else
			writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());

		respResultFn = buildPlayStatusMessage();
		if (respResultFn != null)
		{
			if (outstream == null)
				respFns.add(respResultFn);
			else
				writeLen += respResultFn.write(outstream, ((Client) client).getSendChunkSize());
		}
			
		return writeLen;
	}

	/**
	 * Emits one message per list entry in list order, each timed at switchTime. Code 2 names the
	 * stream by the name field, not by a parameter. Code 1 embeds previousTime and src in its
	 * description. Other codes are skipped, and duplicates produce duplicate messages.
	 */
	private final int sendSwitchNotifications(List<Integer> notifyCodeList, OutputStream outstream, long switchTime, long previousTime)
	{
		int writeLen = 0;
		AMFPacket amfPacket = null;
		ResponseFunction respResultFn = null;

		ResponseFunctions respFns = getClient().getRespFunctions();
		double msgClientId = getClient().getClientId();

		// An empty list sends nothing and returns 0.
		for(int notifyCode : notifyCodeList)
		{
			switch(notifyCode)
			{
				// Uses the current name field, so it reports this stream's stored name even when a
				// caller passed a different one.
				case 2 :
				{
			        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
			        respResultFn.createDefaultMessage(JSON.concat("", 88 - 32),0d);
					respResultFn.setSrc(src);	
					respResultFn.setTimecode(switchTime);
					
					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.endsWith(1150 / 217, ""), new AMFDataItem(Base64.endsWith(106 + 5, "")));
					obj.put(JSON.concat("", 9 - 5), new AMFDataItem(Base64.endsWith(10 - 9, "")));
					obj.put(JSON.concat("", 351 / 111), new AMFDataItem(Base64.endsWith(17 * 15, "") + name + ""));
					obj.put(Base64.endsWith(70 + 78, ""), new AMFDataItem(name));
					obj.put(JSON.concat("", 1479 / 234), new AMFDataItem(msgClientId));
					respResultFn.addBody(obj);
			
					if (outstream == null)
						respFns.add(respResultFn);
					else
						writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());
					
					break;
				}
				// The description holds previousTime followed by src. For example, previousTime
				// 5000 and src 1 put 5000 and 1 between fixed text pieces.
				case 1 :
				{
			        respResultFn = new ResponseFunction(this, getRespAMFDataObj());
			        respResultFn.createDefaultMessage(Base64.endsWith(84 - 29, ""),0d);
					respResultFn.setSrc(src);	
					respResultFn.setTimecode(switchTime);
					
					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.endsWith(13 * 43, ""), new AMFDataItem(Base64.endsWith(214 / 69, "")));
					obj.put(JSON.concat("", 1001 / 192), new AMFDataItem(Base64.endsWith(61 * 39, "")));
					obj.put(JSON.concat("", 3 * 3), new AMFDataItem(JSON.concat("", 47 * 55) + previousTime + Base64.endsWith(61 + 41, "") + src + Base64.endsWith(290 / 51, "")));
					obj.put(Base64.endsWith(59 * 39, ""), new AMFDataItem(name));
					obj.put(Base64.endsWith(663 / 143, ""), new AMFDataItem(msgClientId));
					respResultFn.addBody(obj);
			
					if (outstream == null)
						respFns.add(respResultFn);
					else
						writeLen += respResultFn.write(outstream, true, ((Client) client).getSendChunkSize());
					
					break;
				}
			}
		}
		
		return writeLen;
	}
	
	public boolean isAppend()
	{
		synchronized (lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Declared size minus bytes received. For example, size 500 after 320 bytes gives 180.
	 * getAudioSize takes lock again, which a Java monitor allows because it is reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized (lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized (lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * Only the length is counted; the bytes themselves are not kept. The counter wraps to 0 when
	 * it matches the size exactly. For example, size 300 with chunks of 128, 128 and 44 ends at 0.
	 */
	public void addVideoData(byte[] bFrame, int offset, int length)
	{
		synchronized (lock)
		{
			videoBytes += length;
			// The wrap needs an exact match. A count that passes the size keeps growing until the
			// size is changed.
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] bFrame, int offset, int length)
	{
		synchronized (lock)
		{
			audioBytes += length;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] bFrame, int offset, int length)
	{
		synchronized (lock)
		{
			dataBytes += length;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Converts the arguments with AMFUtils and forces encoding 3. The non-AMF3 variant instead
	 * detects the encoding from the parameters.
	 */
	public void sendDirectAMF3(String functionName, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendDirectInternal(functionName, amfParams, 3);
	}

	public void sendDirect(String functionName, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendDirectInternal(functionName, amfParams);
	}

	public void sendDirectAMF3(String functionName)
	{
		sendDirectInternal(functionName, null, 3);
	}

	public void sendDirect(String functionName)
	{
		sendDirectInternal(functionName, null);
	}

	/**
	 * Picks the encoding from the parameters: 3 if any is a byte array, otherwise 0.
	 */
	public void sendDirectInternal(String functionName, AMFData[] amfParams)
	{
		int encoding = detectTargetEncoding(amfParams);
		sendDirectInternal(functionName, amfParams, encoding);
	}

	/**
	 * Serialises the function name followed by the parameters as one AMFDataList. An encoding
	 * above zero adds a one-byte custom header and sets the target encoding. The bytes are queued,
	 * not sent, and the client's doIdle is then called.
	 */
	public void sendDirectInternal(String functionName, AMFData[] amfParams, int encoding)
	{
		AMFDataList resultObj = new AMFDataList();
		AMFDataContextSerialize context = null;
		resultObj.add(new AMFDataItem(functionName));
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
			{
				resultObj.add(amfParams[i]);
			}
		}
		byte currentHeader = 0x00;
		byte[] customHeaders = null;
		context = AMFData.createContextSerialize(0);
		// Encoding 0 leaves customHeaders null and keeps the default target encoding of the
		// context.
		if (encoding > 0)
		{
			customHeaders = new byte[1];
			customHeaders[0] = currentHeader;
			context.setTargetEncoding(encoding);
		}
		
		byte[] data = resultObj.serialize(context, customHeaders);

		// Queued under sendDirectLock. The encoding travels with the bytes so that
		// processSendDirectMessages can pick the data type.
		queueSendDirectMessage(new SendDirectMessage(data, encoding));
		
		// The cast requires the client to be a Client.
		IClient iClient = getClient();
		if (iClient != null)
			((Client) iClient).doIdle();
	}

	/**
	 * Creates the list on first use, keeping null as the signal for an empty queue.
	 */
	private final void queueSendDirectMessage(SendDirectMessage directMessage)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();

			sendDirectMessages.add(directMessage);
		}
	}

	/**
	 * True only when there is a non-null queue. Because the drain nulls the list, that means at
	 * least one message is waiting.
	 */
	public boolean isSendDirectMessages()
	{
		boolean ret = false;
		synchronized (sendDirectLock)
		{
			ret = sendDirectMessages != null;
		}
		return ret;
	}

	/**
	 * Drains the direct queue only between data packets. For each message it updates the
	 * data-track state as if a data packet had arrived, then dispatches it through handleCallback.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		// Runs only when nothing is missing or nothing of the current data packet has arrived. For
		// example, size 200 with 0 received gives missing 200, equal to the size, so it proceeds.
		// With 50 received, missing is 150 and it waits.
		if(dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> sendMessages = null;
			// The queue is swapped out under sendDirectLock and dispatched outside it, so
			// callbacks and other threads can queue new messages while these run.
			synchronized (sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sendMessages = new ArrayList<SendDirectMessage>();
					sendMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
	
			if (sendMessages != null)
			{
				long audioTC = getAudioTC();
				long videoTC = getVideoTC();
				// Every message in one drain shares a single timecode, the larger of the audio and
				// video timecodes. For example, audio 4000 and video 4033 give 4033.
				long timecode = Math.max(audioTC, videoTC);
	
				for (SendDirectMessage sendDirectMessage : sendMessages)
				{
					// Encoding above zero selects data type 15, otherwise 18. The type is written
					// to the stream's dataType before it is used in the request.
					int dataType = sendDirectMessage.encoding > 0 ? 15 : 18;
	
					setDataType(dataType);
	
					// Setting the size and then adding the full payload brings dataBytes to the
					// size. It then wraps to 0, provided it started at 0, which leaves the data
					// track idle for the next message.
					setDataTC(timecode, true);
					setDataSize(sendDirectMessage.data.length);
					startDataPacket();
					addDataData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
	
					RequestFunction amfreq = new RequestFunction();
					amfreq.setSize(sendDirectMessage.data.length);
					amfreq.setSrc(getSrc());
					amfreq.setType(dataType);
					amfreq.setTimecode(timecode);
					amfreq.setWmsNumber(0);
					amfreq.addData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
	
					// The same RequestFunction reaches the per-command handler and every callback
					// listener.
					handleCallback(amfreq);
				}

				sendMessages.clear();
				sendMessages = null;
			}
		}
	}

	/**
	 * Wraps the given slice as a RequestFunction with this stream's src and dispatches it through
	 * handleCallback. Nothing is broadcast or queued, and the stream's data-track fields are left
	 * unchanged.
	 */
	public void sendDataToCallback(int dataType, long timecode, byte[] data, int offset, int length)
	{
		RequestFunction amfreq = new RequestFunction();
		amfreq.setSize(length);
		amfreq.setSrc(getSrc());
		amfreq.setType(dataType);
		amfreq.setTimecode(timecode);
		amfreq.setWmsNumber(0);
		amfreq.addData(data, offset, length);

		handleCallback(amfreq);
	}

	public void sendAMF3(String functionName, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendInternal(functionName, amfParams, 3);
	}

	public void send(String functionName, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendInternal(functionName, amfParams);
	}

	public void sendAMF3(String functionName)
	{
		sendInternal(functionName, null, 3);
	}

	public void send(String functionName)
	{
		sendInternal(functionName, null);
	}

	/**
	 * Returns 3 if any parameter is an AMFDataByteArray and 0 otherwise. A null array or null
	 * entries count as no byte array.
	 */
	private final int detectTargetEncoding(AMFData[] amfParams)
	{
		int ret = 0;
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
			{
				if (amfParams[i] != null && (amfParams[i] instanceof AMFDataByteArray))
					ret = 3;
			}
		}
		return ret;
	}

	/**
	 * Like sendDirectInternal, it picks encoding 3 only when a byte array is among the parameters.
	 */
	public void sendInternal(String functionName, AMFData[] amfParams)
	{
		int encoding = detectTargetEncoding(amfParams);
		sendInternal(functionName, amfParams, encoding);
	}

	/**
	 * Serialises the call as sendDirectInternal does. It broadcasts the bytes through the parent
	 * map and then also dispatches them locally as a RequestFunction timed at the larger track
	 * timecode.
	 */
	public void sendInternal(String functionName, AMFData[] amfParams, int encoding)
	{
		MediaStreamMap parent = this.parent;

		AMFDataList resultObj = new AMFDataList();
		AMFDataContextSerialize context = null;
		resultObj.add(new AMFDataItem(functionName));
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
			{
				resultObj.add(amfParams[i]);
			}
		}
		byte currentHeader = 0x00;
		byte[] customHeaders = null;
		context = AMFData.createContextSerialize(0);
		if (encoding > 0)
		{
			customHeaders = new byte[1];
			customHeaders[0] = currentHeader;
			context.setTargetEncoding(encoding);
		}
		byte[] data = resultObj.serialize(context, customHeaders);

		// The broadcast happens before local dispatch, so callbacks run after the message has been
		// handed to the map.
		parent.broadcasePlayMessage(this, 0, ByteBuffer.wrap(data), encoding);

		long audioTC = getAudioTC();
		long videoTC = getVideoTC();
		// For example, audioTC 1200 and videoTC 1180 give 1200.
		long timecode = Math.max(audioTC, videoTC);

		RequestFunction amfreq = new RequestFunction();
		amfreq.setSize(data.length);
		amfreq.setSrc(getSrc());
		// The request type is the encoding value itself, 0 or 3. processSendDirectMessages instead
		// maps the encoding to 15 or 18.
		amfreq.setType(encoding);
		amfreq.setTimecode(timecode);
		amfreq.setWmsNumber(0);
		amfreq.addData(data, 0, data.length);

		handleCallback(amfreq);
	}

	/**
	 * Clears isOpen before closing the player, then runs the reset hook last.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings settings)
	{
		this.fastPlaySettings = settings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Uses the object's monitor, not lock, as do the other two receive settings.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Dispatches only messages whose first element has type code 2, using that element's value as
	 * the command. The per-command handler runs first, then a snapshot of the general listeners.
	 * An exception from one callback is logged and does not stop the others.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList dataList = function.getMessage();
		AMFData name = dataList.get(0);
		// Messages with another type code for the first element reach no callback at all.
		if (name.getType() == 2)
		{
			String command = (String) name.getValue();
			IMediaStreamCallback streamCallback = null;
			// The map lock is released before the handler runs, so a handler may register or
			// unregister callbacks without deadlocking.
			synchronized (callbacks)
			{
				streamCallback = callbacks.get(command);
			}

			if (streamCallback != null)
			{
				try
				{
					streamCallback.onCallback(this, function, dataList);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 31 - 59) + e.toString());
				}
			}

			// The listener set is copied under its lock and iterated outside it, so listeners can
			// add or remove themselves during dispatch. An empty set skips the copy.
			List<IMediaStreamCallback> listenerList = null;
			synchronized (callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					listenerList = new ArrayList<IMediaStreamCallback>();
					listenerList.addAll(callbackListeners);
				}
			}

			if (listenerList != null)
			{
				Iterator<IMediaStreamCallback> iterator = listenerList.iterator();
				while (iterator.hasNext())
				{
					streamCallback = iterator.next();
					try
					{
						streamCallback.onCallback(this, function, dataList);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(1265 / 233, "") + e.toString());
					}
				}
			}

		}
	}

	/**
	 * Backed by a HashSet, so adding the same listener twice keeps one entry and one removal drops
	 * it.
	 */
	public void addCalbackListener(IMediaStreamCallback streamCallback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.add(streamCallback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback streamCallback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.remove(streamCallback);
		}
	}

	public void unregisterCallback(String command)
	{
		synchronized (callbacks)
		{
			callbacks.remove(command);
		}
	}

	/**
	 * Replaces any earlier handler for the same command.
	 */
	public void registerCallback(String command, IMediaStreamCallback streamCallback)
	{
		synchronized (callbacks)
		{
			callbacks.put(command, streamCallback);
		}
	}

	/**
	 * Removes whatever handler is registered for the fixed command. The argument plays no part in
	 * the removal.
	 */
	public void unregisterOnStatus(IMediaStreamCallback streamCallback)
	{
		unregisterCallback(Base64.endsWith(179 / 35, ""));
	}

	/**
	 * Goes through registerCallback, so it replaces any earlier status handler.
	 */
	public void registerOnStatus(IMediaStreamCallback streamCallback)
	{
		registerCallback(JSON.concat("", 17 * 9), streamCallback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback streamCallback)
	{
		unregisterCallback(Base64.endsWith(106 + 93, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback streamCallback)
	{
		registerCallback(Base64.endsWith(92 - 4, ""), streamCallback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(notify);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(notify);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * Snapshots the listeners under their lock and calls them outside it. Exceptions are not
	 * caught here, so one throwing listener stops the ones after it.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages messages)
	{
		List<IMediaStreamH264SEINotify> listenerList = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			listenerList.addAll(h264SEIListeners);
		}

		Iterator<IMediaStreamH264SEINotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamH264SEINotify notify = iterator.next();
			notify.onVideoH264Packet(this, videoPacket, messages);
		}
	}

	/**
	 * All three overloads add to the same set. The listener's runtime type decides which of the
	 * optional notify events reach it.
	 */
	public void addClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	/**
	 * Each notifyAction method copies the listener set under its lock and calls the listeners
	 * outside it, so listeners may remove themselves while being notified.
	 */
	public void notifyActionPlay(String fileName, double seekTime, double length, int playType)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onPlay(this, fileName, seekTime, length, playType);
		}
	}

	public void notifyActionPause(boolean isPause, long timecode)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onPause(this, isPause, timecode);
		}
	}

	/**
	 * Reaches only listeners that implement IMediaStreamActionNotify2. Plain listeners are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			if (notify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2) notify).onPauseRaw(this, isPause, timecode);
		}
	}

	public void notifyActionSeek(double seekTime)
	{
		List<IMediaStreamActionNotify> listenerList = null;

		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onSeek(this, seekTime);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listenerList = null;

		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> listenerList = null;

		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			// Metadata goes only to IMediaStreamActionNotify2 listeners.
			if (notify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2) notify).onMetaData(this, dataPacket);
		}
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			// Codec info goes only to IMediaStreamActionNotify3 listeners, for video here and for
			// audio in the next method.
			if (notify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3) notify).onCodecInfoVideo(this, codecInfoVideo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			if (notify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3) notify).onCodecInfoAudio(this, codecInfoAudio);
		}
	}

	/**
	 * Every listener gets onStop. As in the other notifiers, an exception is not caught and ends
	 * the loop.
	 */
	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> listenerList = null;
		synchronized (actionListeners)
		{
			listenerList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			IMediaStreamActionNotify notify = iterator.next();
			notify.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment method returns what the counter returns after adding the given bytes, and
	 * message count where one is taken.
	 */
	public long incrementMediaOutBytes(long numBytes, long numMessages)
	{
		return mediaIOPerformance.incrementMessagesOut(numBytes, numMessages);
	}

	public long incrementMediaLossBytes(long numBytes, long numMessages)
	{
		return mediaIOPerformance.incrementMessagesLoss(numBytes, numMessages);
	}

	public long incrementMediaInBytes(long numBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(numBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, a marker chosen by isPlay, instance name and
	 * stream name. A play stream and a publish stream with the same name therefore get different
	 * cache names.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? JSON.concat("", 63 * 33) : JSON.concat("", 27 * 13)) + "" + parent.getAppInstanceName() + "" + name;
	}

	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	/**
	 * All four file helpers resolve through the application instance's stream file mapper, passing
	 * this stream so the mapper can use its fields.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String extDirName, String streamName, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, extDirName, streamName, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String extDirName, String streamName, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, extDirName, streamName, ext);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for argument 3. Without a client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respObj = null;
		if (client != null)
		{
			respObj = client.getRespAMFDataObj(this);
			if (respObj == null)
				respObj = client.getResponseAMFObj(3);
		}
		return respObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Logs the elapsed time divided by 1000.0. For example, 2500 gives 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(479 / 136, ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes thirteen global log values so that values set for this stream do not carry over to
	 * later log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(122 + 121, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 4 - -57));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 35 * 35));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(28 + 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(35 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 958 / 146));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 273 / 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(19 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(25 * 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 221 / 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 74 + 126));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 17 * 55));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 495 / 111));
	}

	/**
	 * Publishes the byte totals, src and name, then a path built from the client URI plus the name
	 * when non-empty. The query keys are set or removed, and the path is stored again with the
	 * query appended. Play streams then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 59 * 27), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 57 + 86), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(41 * 53, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-25 - -40, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-65 + 126, ""), getName());
		IClient client = getClient();
		String name = getName();
		// A null name is treated as empty, so the path falls back to the client URI alone.
		if (name == null)
			name = "";

		String path = (client == null ? "" : client.getUri()) + (name.length() > 0 ? ("" + getName()) : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(24 - 32, ""), path);
		// Without a query string the two query keys are removed rather than left with values from
		// an earlier stream.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(57 * 49, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 4 - 36), queryStr);
			path = path + "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 53 * 43));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 74 + 26));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(23 * 59, ""), path);

		// Only play streams with a player delegate add the player's values.
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player, in which case the player reports the
	 * length. size follows the same rule.
	 */
	public double length()
	{
		double len = 0;
		if (isPlay && player != null)
			len = player.length();

		return len;
	}

	public long size()
	{
		long len = 0;
		if (isPlay && player != null)
			len = player.size();

		return len;
	}

	/**
	 * Deletes the stream's read file if it exists. An exception from the delete is logged, not
	 * thrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(560 / 91, "") + e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Builds four flags: 0 read, 1 write, 2 audio sample, 3 video sample. Each is computed the
	 * same way: one fixed string value grants the flag outright. Otherwise the list is split on a
	 * separator, and the flag is true only if streamName starts with one of the trimmed, non-blank
	 * entries. The client and all four strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] streamAccess = new boolean[4];

		String streamReadAccess = client.getStreamReadAccess();
		String streamWriteAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();

		// This test comes first, so the fixed value wins over any prefix matching.
		if (streamReadAccess.equals(""))
		{
			streamAccess[0] = true;
		}
		else if (!streamReadAccess.equals(""))
		{
			streamAccess[0] = false;
			
			String streamAccessList[] = streamReadAccess.split(Base64.endsWith(1067 / 206, ""));
			for (int aIdx = 0; aIdx < streamAccessList.length; aIdx++)
			{
				String access = streamAccessList[aIdx].trim();
				// Blank entries are skipped because startsWith with an empty prefix is always true
				// and would grant access. For example, entries live and vod with streamName
				// live/cam1 match on live.
				if (access.length() > 0 && streamName.startsWith(access))
				{
					streamAccess[0] = true;
					break;
				}
			}
		}
		else
			streamAccess[0] = false;

		if (streamWriteAccess.equals(""))
		{
			streamAccess[1] = true;
		}
		else if (!streamWriteAccess.equals(""))
		{
			streamAccess[1] = false;
			
			String streamAccessList[] = streamWriteAccess.split(Base64.endsWith(21 + 2, ""));
			for (int aIdx = 0; aIdx < streamAccessList.length; aIdx++)
			{
				String access = streamAccessList[aIdx].trim();
				if (access.length() > 0 && streamName.startsWith(access))
				{
					streamAccess[1] = true;
					break;
				}
			}
		}
		else
			streamAccess[1] = false;

		if (streamAudioSampleAccess.equals(""))
		{
			streamAccess[2] = true;
		}
		else if (!streamAudioSampleAccess.equals(""))
		{
			streamAccess[2] = false;
			
			String streamAccessList[] = streamAudioSampleAccess.split(JSON.concat("", 115 + 110));
			for (int aIdx = 0; aIdx < streamAccessList.length; aIdx++)
			{
				String access = streamAccessList[aIdx].trim();
				if (access.length() > 0 && streamName.startsWith(access))
				{
					streamAccess[2] = true;
					break;
				}
			}
		}
		else
			streamAccess[2] = false;

		if (streamVideoSampleAccess.equals(""))
		{
			streamAccess[3] = true;
		}
		else if (!streamVideoSampleAccess.equals(""))
		{
			streamAccess[3] = false;
			
			String streamAccessList[] = streamVideoSampleAccess.split(JSON.concat("", 23 * 5));
			for (int aIdx = 0; aIdx < streamAccessList.length; aIdx++)
			{
				String access = streamAccessList[aIdx].trim();
				if (access.length() > 0 && streamName.startsWith(access))
				{
					streamAccess[3] = true;
					break;
				}
			}
		}
		else
			streamAccess[3] = false;

		// The array is new on each call, so callers may keep or change it.
		return streamAccess;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider propProvider)
	{
		this.metaDataProvider = propProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	// a stream that the SRT listener publishes (through its RTP stream)
	public boolean getIsSRT()
	{
		// The null check lets streams without an RTP stream report false.
		return rtpStream != null && rtpStream.isSRT();
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	// shuts down the live stream packetizers made for this stream's name
	public void closeLiveStreamPacketizers()
	{
		if (parent != null)
			parent.removeLiveStreamPacketizer(getName());
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamPacketizerName)
	{
		return null;
	}

	/**
	 * Combines the client id and src around a fixed literal. Without a client, src alone is used,
	 * so two clients' streams can be told apart only while a client is attached.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores the lists in the single-value packetizer and repeater fields, not in the *List
	 * fields, and forwards both to the player when there is one.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerList, String liveStreamRepeaterList)
	{
		this.liveStreamPacketizer = liveStreamPacketizerList;
		this.liveStreamRepeater = liveStreamRepeaterList;

		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizerList, liveStreamRepeaterList);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean reset, boolean resumeLiveStream)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when there is one.
	 * parent itself must be set.
	 */
	public String getContextStr()
	{
		String path = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			path = appInstance.getContextStr() + "" + path;

		return path;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorderList)
	{
		this.dvrRecorder = dvrRecorderList;
	}

	public abstract void publish();
	
	public abstract void trim();


	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeaterList)
	{
		this.dvrRepeater = dvrRepeaterList;
	}

	/**
	 * Stores both lists and forwards them to dvrPlayer through the same repeating call the live
	 * path uses on the main player.
	 */
	public void initDvrRepeating(String dvrRecorderList, String dvrRepeaterList)
	{
		this.dvrRecorder = dvrRecorderList;
		this.dvrRepeater = dvrRepeaterList;

		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorderList, dvrRepeaterList);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Returns null when the map has not been created or holds no entry for the name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
	    ILiveStreamDvrRecorder dvr = null;
		synchronized (dvrLock)
		{
    	    if(dvrMap != null)
    	        dvr = dvrMap.get(name);
		}
	    return dvr;
	}
	/**
	 * Must be called with dvrLock held, as putDvrRecorder does.
	 */
	private final void ensureDvrMap()
    {
        if (dvrMap == null)
            dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
    }
	/**
	 * Returns a fresh copy taken under dvrLock, so callers can iterate it while recorders are
	 * added or removed.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
    {
        Map<String, ILiveStreamDvrRecorder> newList = new HashMap<String, ILiveStreamDvrRecorder>();
        synchronized (dvrLock)
        {
            if(dvrMap != null)
                newList.putAll(dvrMap);
        }
        return newList;
    }

    public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
    {
        ILiveStreamDvrRecorder dvr = null;
        synchronized (dvrLock)
        {
            if(dvrMap != null)
                dvr = dvrMap.get(name);
        }
        return dvr;
    }

    /**
     * Returns the removed recorder, or null when none was registered or the map was never created.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String name)
    {
        ILiveStreamDvrRecorder dvr = null;
        synchronized (dvrLock)
        {
            if(dvrMap != null)
                dvr = dvrMap.remove(name);
        }
        return dvr;
    }

    /**
     * Creates the map on first use and replaces any recorder already stored under the same name.
     */
    public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvr)
    {
        synchronized (dvrLock)
        {
            ensureDvrMap();
            dvrMap.put(name, dvr);
        }
    }

    /**
     * Must be called with transcoderLock held, as putLiveStreamTranscoder does.
     */
    private final void ensureTranscoderMap()
    {
        if (transcoderMap == null)
            transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
    }
	/**
	 * Returns a copy taken under the lock. It is empty when no transcoder was ever stored.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> newList = new HashMap<String, ILiveStreamTranscoder>();
		synchronized (transcoderLock)
		{
			if(transcoderMap != null)
				newList.putAll(transcoderMap);
		}
		return newList;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized (transcoderLock)
		{
			if(transcoderMap != null)
				transcoder = transcoderMap.get(name);
		}
		return transcoder;
	}

	/**
	 * Returns null when no transcoder is stored under the name.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized (transcoderLock)
		{
			if(transcoderMap != null)
				transcoder = transcoderMap.remove(name);
		}
		return transcoder;
	}

	/**
	 * A second put under the same name replaces the first transcoder.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized (transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(name, transcoder);
		}
	}
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
}
