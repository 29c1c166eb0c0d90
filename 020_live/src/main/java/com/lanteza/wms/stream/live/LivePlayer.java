/*
 * Streams a live stream's buffered packets to one client over repeated play calls, and each call
 * resumes after the last sequence number it examined. The first output after a reset can wait for
 * the buffer to fill and can start further back (instant-on). It sends play start status, start
 * metadata, codec configuration and a start keyframe. Later calls send only new packets, with
 * timecodes made relative to the first packet sent. Each call attaches a LiveTracker to the
 * client's pending write tracker; the next call compares the writer's last tracker with the newest
 * sent timecode to estimate latency and drop audio or video frames. A switch posted by switchName
 * is prepared over several calls and completed in playAll at a matching keyframe, while playLen 0
 * sends only the last keyframe.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fields persist between successive play calls and hold one client's position and start-up state;
 * resetInternal restores most of them to their start values.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter from which each LiveTracker takes its number, rising by one per tracker this player
	 * creates; trackerStartSeq is compared against these numbers.
	 */
	protected long trackerSeqSource = 0L;
    
	/**
	 * Play wrapper given at construction; its getParent() is the client-side media stream used for
	 * status messages, properties, the client and stream lookup.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput, grown by checkWorkBuffer to at least the
	 * client's send chunk size before output.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet examined from the play list, -1 before any; the next call
	 * resumes at the packet after it. After a switch it holds the sequence just before the switch
	 * stream's keyframe.
	 */
	protected long lastSeq = -1L;
	protected long lastAudioTC = -1L;
	protected long lastVideoTC = -1L;
	protected long lastDataTC = -1L;
	/**
	 * Relative timecode of the last packet handed out, of any type; reported by
	 * updateLoggingValues and the stop log value.
	 */
	protected long lastTC = -1L;
	/**
	 * Absolute timecode of the first packet output after a reset, subtracted from later packets to
	 * give client timecodes; set to 0 when original timecodes are sent, so later packets keep
	 * their absolute values.
	 */
	protected long firstPacketTC = -1L;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first packet after a reset goes out; that packet triggers start metadata, the
	 * start keyframe and the tracker start, and the flag also gates buffer-fill waiting and
	 * instant-on.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next playAllInternal call re-queries client capabilities once and then clears
	 * it.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that play start has gone out since the last reset; sendPlayStop stays
	 * true after a start and is not cleared by reset, so a restart writes a stop before the new
	 * start.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll when a switch completes; the next output packet then sends a play-switch
	 * status and the new stream's start metadata.
	 */
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1L;
	/**
	 * While true, video frames that are not keyframes are skipped; it is set after sequence gaps,
	 * after heavy frame filtering and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Client latency estimate from the latest play call, returned by getLastTimecodeOffset; 0 when
	 * no tracker data was usable.
	 */
	protected long lastTCOffset = 0L;
	/**
	 * Video frame filter mask from the latest latency check: 7 all frames, 3 without disposable
	 * frames, 1 keyframes only, 0 no video.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent call that sent packets; its lastTC is the newest timecode handed
	 * to the client, against which the client's position is measured.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	protected long trackerBufferTime = 0L;	// buffered time skipped by instant-on, subtracted from the client lag
	/**
	 * Number of the tracker that carried the start keyframe; trackers with lower numbers predate
	 * the current start and are ignored for latency.
	 */
	protected long trackerStartSeq = -1L;
	/**
	 * Limits the stream-not-found message to one between resets.
	 */
	protected boolean sendStreamNotFound = true;
	/**
	 * waitForBufferFill holds the first output until the buffer spans the timeout;
	 * waitForBufferKeyFrame stops the timeout from forcing output; waitForBufferFillStarTime marks
	 * when waiting began, -1 before.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1L;
	/**
	 * Upper bound on the buffer-fill wait: the timeout is the smaller of the client's buffer time
	 * and this value.
	 */
	protected int maximumLiveLatency = 8000;
	/**
	 * When true, latency is still measured but never drops audio or video.
	 */
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * instantOn starts a new client from older buffered packets rather than the resume point;
	 * instantOnBufferTime is, for enhanced-seek clients, the minimum span back from the newest
	 * packet that the start keyframe must reach, with 0 taking the first suitable keyframe.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Latency thresholds compared with the estimated client latency: above 500 disposable frames
	 * drop, above 1500 only keyframes pass, above 3000 no video; audio drops above its own limit.
	 */
	protected int behindDropDFrames = 500;	
	protected int behindDropPFrames = 1500;	
	protected int behindDropKFrames = 3000;	
	protected int behindDropAudio = 3000;	
	
	/**
	 * Receive settings as of the last check; a change after start triggers a keyframe wait for
	 * video or a seek status and empty audio packet for audio.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Values from setName: playLen 0 selects keyframe-only play, a positive playLen ends play once
	 * the relative timecode reaches it, and all three go to notifyActionPlay.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
    /**
     * Set once play has ended, either keyframe-only play done or the play length reached; every
     * later play call returns 0 until reset.
     */
    protected boolean playlistEnd = false;
    /**
     * Records that an empty play list has been seen; after that, instant-on applies only when
     * waitForBufferFill is on.
     */
    protected boolean bufferEmptyOnce = false;
    /**
     * Monitor held by the play passes, close and reset; setLock lets callers substitute another
     * object.
     */
    protected Object lock = new Object();
    
    /**
     * Pending switch posted by switchName and consumed by playAll; the atomic reference lets a
     * switch be posted while a play call runs.
     */
    protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false; 	// send original timecodes (do not adjust them to client start time)

    /**
     * packetsSent counts packets written through packetOutput; startPacketsSent snapshots it at
     * each play call, so the first write sends burst start and a changed count sends burst end.
     */
    protected int packetsSent = 0;
    protected int startPacketsSent = 0;
    /**
     * Passed through to StreamUtils.packetOutput; recomputed from the running average packet size
     * once enough packets are seen.
     */
    protected boolean referenceWrite = true;
    /**
     * Ring of the last 8 packet sizes; avgPacketSizeTotal is their sum, and avgPacketSizeCount,
     * the number ever recorded, picks by its remainder modulo 8 the slot to overwrite.
     */
    protected int avgPacketSizes[] = new int[8];
    protected long avgPacketSizeCount = 0;
    protected long avgPacketSizeTotal = 0;
    /**
     * Average packet size at or above which referenceWrite turns on; 0 or below leaves
     * referenceWrite as configured.
     */
    protected int referenceWritePacketSizeThreshold = 500;
    /**
     * When false, capability checks leave isBurstCapable unchanged.
     */
    private boolean checkBurstCapable = true;
    
    /**
     * Created only when packet timecode debugging is enabled or debug logging is on; null
     * otherwise, so the debug branches are skipped.
     */
    private PacketTimecodeDebug timecodeDebug = null;
    
	
	/**
	 * Record of one play call's output attached to the client's pending write tracker: firstTC and
	 * lastTC are the absolute timecodes of the first and last packets sent, totalLen the bytes
	 * written. Interpolating between them by the share of bytes the client has taken estimates the
	 * timecode it has reached.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		/**
		 * Numbers each tracker from the enclosing player's counter, so within one player a later
		 * tracker always has a larger number.
		 */
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
    }
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Swaps the monitor that the play passes, close and reset synchronize on.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	/**
	 * True only when the stream has a client and its version test returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean isEnchancedSeekCapable = false;
		
		IClient client = stream.getClient();
		if (client != null)
			isEnchancedSeekCapable = client.testFlashVersion(new int[]{}) >= 0;
				
		return isEnchancedSeekCapable;
	}
	
	/**
	 * Same test as isEnhancedSeekCapable; callers store the result only while checkBurstCapable is
	 * set.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean isBurstCapable = false;
		
		IClient client = stream.getClient();
		if (client != null)
			isBurstCapable = client.testFlashVersion(new int[]{}) >= 0;
				
		return isBurstCapable;
	}
	
	/**
	 * Writes the stream's burst-start bytes ahead of a call's output when the client supports
	 * bursts; a failed write is ignored, so packet output still proceeds.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(true);
			try 
			{
				outputStream.write(burstStartStop);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Closes the burst opened by sendBurstStart; callers invoke it only when their call wrote at
	 * least one packet.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(false);
			try 
			{
				outputStream.write(burstStartStop);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Single output path for packets. The first write of a call, while packetsSent still equals
	 * startPacketsSent, is preceded by burst start; the packet then goes to
	 * StreamUtils.packetOutput with the current referenceWrite choice, and the bytes written are
	 * returned.
	 */
	protected int packetOutput(OutputStream outputStream,IMediaStream mediaStream,AMFPacket amfPacket,long timecode,AMFObj amfObj,byte[] workBuffer,int sendChunkSize)
	{
		int ret = 0;
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, mediaStream);
		
		packetsSent++;
		ret = StreamUtils.packetOutput(outputStream, mediaStream, amfPacket, timecode, amfObj, workBuffer, sendChunkSize,referenceWrite);
		return ret;
	}
	
    /**
     * Writes a switch sequence at one timecode and returns the total bytes: an empty audio packet,
     * a 5-byte video packet for codec 7, play status 1 and a play start, the empty audio packet
     * again, the metadata behind a data message, then the last keyframe. The keyframe gets its own
     * 5-byte packet, is wrapped in seek markers for capable clients, and is followed by
     * queuedEndPacket, which is sent only when a keyframe exists.
     */
    protected int doSwitch(IMediaStream stream,OutputStream outputStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long [] perfMetrics,long timecode,byte prevCodec,AMFPacket metaData,AMFPacket queuedEndPacket,AMFPacket lastKeyFrame)
    {
    	int ret = 0;
    	// Sizes the scratch buffer to the client's send chunk size before any packetOutput call;
    	// the client is cast to Client.
    	int sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
    	checkWorkBuffer(sendChunkSize);
    	
    	AMFPacket switchAudioPacket = new AMFPacket(8,stream.getSrc(),0);
    	if (switchAudioPacket != null)
    	{
    		// Empty audio packets add zero bytes to perfMetrics but still count as one audio
    		// packet.
    		perfMetrics[0] += 0;
    		perfMetrics[1] += 1;
    		ret +=packetOutput(outputStream, stream, switchAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
    		audioObj.setNew(true);
    	}
    	
    	AMFPacket switchPacket = null;
		// Only the low nibble of prevCodec, the codec id, is kept; for example prevCodec 0x17
		// gives 7, and the packet's first byte becomes 0x10 + 7 = 0x17.
		int codec = prevCodec & 0x0F;
		if(codec==7)
		{
			switchPacket = new AMFPacket(9,stream.getSrc(),5);
			
			if (switchPacket != null)
			{
				byte[] pData = new byte[5];
	
				pData[0] = (byte)(0x10 + (prevCodec&0x0F));
				pData[1] = (byte)0x2;
				pData[2] = (byte)0x0;
				pData[3] = (byte)0x0;
				pData[4] = (byte)0x0;

				switchPacket.addData(pData,0,pData.length);
			}
		}
		
		if (switchPacket != null)
		{
    		perfMetrics[2] += switchPacket.getSize();
    		perfMetrics[3] += 1;
    		ret +=packetOutput(outputStream, stream, switchPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}
		
		boolean sendFirst = true;
		boolean setReset = true;
		// Play status 1, then a play start with sendFirst and setReset true, both at the switch
		// timecode and before any switched media.
		ret += stream.sendPlayStatus(outputStream, timecode, 1, 0.0, 0.0);
		ret += stream.sendPlayStart(outputStream, stream.getName(), sendFirst, setReset, timecode, null);
    	
    	if (switchAudioPacket != null)
    	{
    		perfMetrics[0] += 0;
    		perfMetrics[1] += 1;
    		ret +=packetOutput(outputStream, stream, switchAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
    		audioObj.setNew(true);
    	}
    	
		// The data message of type 18 is written with metaFunc.write rather than packetOutput, so
		// it does not count in packetsSent; the metadata packet follows on the data channel.
		if (metaData != null)
		{
			byte [] b = null; 
			ResponseFunction metaFunc = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			metaFunc.createSeekMessage(FileChunk.lastIndexOf(861 / 241, ""));
			metaFunc.setSrc(stream.getSrc());	
			metaFunc.setType(18);
			metaFunc.setTimecode(timecode);
			
			AMFDataObj amfData = new AMFDataObj();
			amfData.put(FileChunk.lastIndexOf(51 * 37, ""),new AMFDataItem(FileChunk.lastIndexOf(12 + 19, "")));	
			metaFunc.addBody(amfData);
			
			ret +=metaFunc.write(outputStream, true, sendChunkSize);
			ret +=packetOutput(outputStream, stream, metaData, timecode, dataObj, workBuffer, sendChunkSize);
		}
		
		if (lastKeyFrame != null)
		{
			// The keyframe's first byte supplies the codec nibble for the extra 5-byte packet and
			// the codec hint for the seek markers.
			byte prevVideoByte = (byte)lastKeyFrame.getFirstByte();
			
			AMFPacket keyFrameSwitchPacket = null;
			int keyFrameCodec = prevVideoByte & 0x0F;
			if(keyFrameCodec==7)
			{
				keyFrameSwitchPacket = new AMFPacket(9,stream.getSrc(),5);
				
				if (keyFrameSwitchPacket != null)
				{
					byte[] pData = new byte[5];
		
					pData[0] = (byte)(0x10 + (prevVideoByte&0x0F));
					pData[1] = (byte)0x2;
					pData[2] = (byte)0x0;
					pData[3] = (byte)0x0;
					pData[4] = (byte)0x0;
	
					keyFrameSwitchPacket.addData(pData,0,pData.length);
				}
			}

			// Seek markers go out only for codec 7 keyframes, because both conditions require
			// keyFrameSwitchPacket to have been built.
			if (isEnhancedSeekCapable)
			{
				if (keyFrameSwitchPacket != null)
					ret +=packetOutput(outputStream, stream, getEnhanceSeekPacket(stream,prevVideoByte,true), timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			if (keyFrameSwitchPacket != null)
			{
	    		perfMetrics[2] += keyFrameSwitchPacket.getSize();
	    		perfMetrics[3] += 1;
				ret +=packetOutput(outputStream, stream, keyFrameSwitchPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}
			
    		perfMetrics[2] += lastKeyFrame.getSize();
    		perfMetrics[3] += 1;
			ret +=packetOutput(outputStream, stream, lastKeyFrame, timecode, videoObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable)
			{
				if (keyFrameSwitchPacket != null)
					ret +=packetOutput(outputStream, stream, getEnhanceSeekPacket(stream,prevVideoByte,false), timecode, videoObj, workBuffer, sendChunkSize);
			}
		
			// queuedEndPacket is written last, and only inside the keyframe branch.
			if (queuedEndPacket!=null)
				ret +=packetOutput(outputStream, stream, queuedEndPacket, timecode, videoObj, workBuffer, sendChunkSize);
		}
		
    	return ret;
    }

    /**
     * Reads tuning settings from the properties of this player's parent stream, each falling back
     * to the current field value; the arguments are not read. Without properties only the
     * debug-log flag is set.
     */
    public void init(IMediaStream stream,MediaStreamMap streams)
    {
    	WMSProperties tmpProps = this.stream.getParent().getProperties();
        this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
    	if (tmpProps != null)
    	{
    		this.disableLowBandwidthThrottling = tmpProps.getPropertyBoolean(FileChunk.lastIndexOf(65 + 86, ""), this.disableLowBandwidthThrottling);
    		this.instantOn = tmpProps.getPropertyBoolean(FileChunk.lastIndexOf(400 / 67, ""), this.instantOn);
    		this.instantOnBufferTime = tmpProps.getPropertyInt(FileChunk.lastIndexOf(15 - 16, ""), this.instantOnBufferTime);
    		this.waitForBufferFill = tmpProps.getPropertyBoolean(FileChunk.lastIndexOf(82 - 66, ""), this.waitForBufferFill);
    		this.waitForBufferKeyFrame = tmpProps.getPropertyBoolean(FileChunk.lastIndexOf(25 * 35, ""), this.waitForBufferKeyFrame);
    		
    		this.behindDropDFrames = tmpProps.getPropertyInt(FileChunk.lastIndexOf(47 * 11, ""), this.behindDropDFrames);
    		this.behindDropPFrames = tmpProps.getPropertyInt(Base64.valueOf("", 599 / 193), this.behindDropPFrames);
    		this.behindDropKFrames = tmpProps.getPropertyInt(Base64.valueOf("", -48 - 2), this.behindDropKFrames);
    		// The audio drop limit first takes the configured keyframe limit, so an unset audio
    		// property follows it; for example a keyframe limit of 4000 gives an audio limit of
    		// 4000.
    		this.behindDropAudio = this.behindDropKFrames;
    		this.behindDropAudio = tmpProps.getPropertyInt(FileChunk.lastIndexOf(1084 / 170, ""), this.behindDropAudio);
    		
    		this.maximumLiveLatency = tmpProps.getPropertyInt(Base64.valueOf("", 1389 / 224), this.maximumLiveLatency);
    		this.sendOriginalTimecodes = tmpProps.getPropertyBoolean(FileChunk.lastIndexOf(37 * 7, ""),this.sendOriginalTimecodes);
    		this.referenceWritePacketSizeThreshold = tmpProps.getPropertyInt(FileChunk.lastIndexOf(774 / 228, ""), this.referenceWritePacketSizeThreshold);
    		this.referenceWrite = tmpProps.getPropertyBoolean(Base64.valueOf("", -27 - 39), this.referenceWrite);
    		this.checkBurstCapable = tmpProps.getPropertyBoolean(Base64.valueOf("", 26 - 43), this.checkBurstCapable);
    		
    		// Timecode debugging turns on when this property is true or debug logging is already
    		// enabled.
    		boolean enablePacketDebugTimecodes = tmpProps.getPropertyBoolean(Base64.valueOf("", 45 * 13),false);
    		if (enablePacketDebugTimecodes || this.isDebugLog)
        		this.timecodeDebug = new PacketTimecodeDebug();
    	}
    }
	
	/**
	 * Bits 4-5 of the video byte give frame type 1, 2 or 3, which maps to filter bit 0, 1 or 2.
	 * Example: byte 0x27 gives type 2 and mask 2; filter 3 keeps it (3 & 2 = 2), while filter 1
	 * drops it. Type 0 shifts by -1, which Java treats as 31, so filters 0 through 7 all drop it.
	 */
	protected boolean testVideoFrame(int videoFrameFilter, int videoPrevCode)
	{
		int frameType = ((videoPrevCode & 0x30) >> 4);
		int frameDropMask = 1 << (frameType - 1);
		return ((videoFrameFilter & frameDropMask) != 0);
	}
	
	/**
	 * Replaces workBuffer with one of exactly sendChunkSize bytes when it is missing or smaller; a
	 * larger buffer is kept, so it never shrinks.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean reset = false;
		if (workBuffer == null)
			reset = true;
		else if (workBuffer.length < sendChunkSize)
			reset = true;

		if (reset == true)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Builds a 2-byte video packet: 0x50 ORed with the codec nibble of codecHint, then 0 for the
	 * start marker or 1 for the end marker. Example: hint 0x17 with bStart true gives 0x57 0x00.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream,int codecHint,boolean bStart)
	{
		AMFPacket enhancedSeekPacket = new AMFPacket(9,stream.getSrc(),2);
		byte [] pData = new byte[2];
		pData[0] = (byte)(0x50 | (byte)(codecHint&0x0F));
		pData[1] = bStart?(byte)0x0:(byte)0x1;

		enhancedSeekPacket.addData(pData,0,pData.length);
		return enhancedSeekPacket;
	}

	/**
	 * Keyframe-only play for playLen 0. When the stream has a last keyframe, it sends play start
	 * if needed, start metadata, video config, the keyframe at timecode 0 in seek markers, an
	 * empty audio packet and a codec 7 packet, then play status 2 and play stop, and sets
	 * playlistEnd. Without a keyframe nothing is sent and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] perfMetrics)
	{
		int ret = 0;	

		if (!this.stream.getParent().isOpen())
			return ret;
	
		if (playlistEnd)
			return ret;
		
		// The snapshot is taken before the lock so that the burst-end test at the end sees only
		// this call's writes.
		startPacketsSent = packetsSent;
		synchronized(lock)
		{
			int sendChunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);			
						
			// Capabilities are re-queried on every keyframe-only call.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			AMFPacket prevKeyFrame = null;
			int prevKeyTime = -1;
			                 
			prevKeyFrame = getLastKeyFrame(mediaStream);
			if(prevKeyFrame != null)
			{
				long timecode = 0;
				
				int prevCodec = FLVUtils.getVideoCodec(prevKeyFrame.getFirstByte());
				
				// Play start goes out once per reset, preceded by a stop owed from an earlier
				// start; sendPlayStop then records that a stop is owed again.
				if (!sentPlayStart)
				{
	            	if (sendPlayStop)
	            	{
	            		ret += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());
	            		sendPlayStop = false; 
	            	}
					ret += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					stream.getParent().setSendPlayStopLogEvent(true);
					// A global log value is set to 0 and a play event is logged with status 200
					// for this stream name.
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 51 - 33), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.lastIndexOf(21 - 57, ""),"",200,stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
					dataObj.setNew(true); // force new timecode
					audioObj.setNew(true); // force new timecode
					videoObj.setNew(true); // force new timecode
				}
				
				// Runs once: sendFirstKeyFrame is cleared at the end of this block.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaProvider = mediaStream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
						// The metadata provider fills the list with start packets for timecode 0.
						// When there are any, a data message of type 18 is written first outside
						// packetOutput, then each packet through packetOutput on the data channel.
						metaProvider.onStreamStart(playPackets,0);	
						if (playPackets.size() > 0)
						{
							byte [] b = null;
							ResponseFunction metaFunc = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
							metaFunc.createSeekMessage(Base64.valueOf("", 13 - -23));
							metaFunc.setSrc(stream.getParent().getSrc());	
							metaFunc.setType(18);
							metaFunc.setTimecode(timecode);
							
							AMFDataObj amfData = new AMFDataObj();
							amfData.put(Base64.valueOf("", -34 - 48),new AMFDataItem(FileChunk.lastIndexOf(1324 / 203, "")));	
							metaFunc.addBody(amfData);
							
							ret +=metaFunc.write(outputStream, true, sendChunkSize);

			    			int n = playPackets.size();
			        		int i = 0;
			        		while(i<n)
			        		{
			        			AMFPacket pkt = playPackets.get(i);
			        			ret +=packetOutput(outputStream, stream.getParent(), pkt, timecode, dataObj, workBuffer, sendChunkSize);
			        			i++;
			        		}
						}
					}
					
					boolean sendVideoHeader = false;
					
					if (sendFirstVideoFrame)
					{
						// The codec config in effect at the keyframe's absolute timecode precedes
						// it; sendVideoHeader then wraps the keyframe in start and end seek
						// markers for capable clients.
						AMFPacket lastVideoConfigPacket = mediaStream.getVideoCodecConfigPacket(prevKeyFrame.getAbsTimecode());
						if (lastVideoConfigPacket != null)
							ret +=packetOutput(outputStream, stream.getParent(), lastVideoConfigPacket, timecode, videoObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						sendVideoHeader = true;
					}
					
					if (sendVideoHeader)
					{
						if (isEnhancedSeekCapable)
							ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),prevKeyFrame.getFirstByte(),true), timecode, videoObj, workBuffer, sendChunkSize);
					}
		    		perfMetrics[2] += prevKeyFrame.getSize();
		    		perfMetrics[3] += 1;
					ret +=packetOutput(outputStream, stream.getParent(), prevKeyFrame, timecode, videoObj, workBuffer, sendChunkSize);
					if (sendVideoHeader)
					{
						if (isEnhancedSeekCapable)
							ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),prevKeyFrame.getFirstByte(),false), timecode, videoObj, workBuffer, sendChunkSize);
					}
	        		AMFPacket switchAudioPacket = new AMFPacket(8,mediaStream.getSrc(),0);
	        		if (switchAudioPacket != null)
	        		{
	            		perfMetrics[0] += 0;
	            		perfMetrics[1] += 1;
	        			ret +=packetOutput(outputStream, stream.getParent(), switchAudioPacket, timecode, audioObj, workBuffer, sendChunkSize);
	            		audioObj.setNew(true);
	        		}
	        		
					// For codec 7, the fixed 5-byte packet 0x17 0x02 0x00 0x00 0x00 follows and
					// counts as 5 video bytes.
					if (prevCodec == 7)
					{
						AMFPacket switchPacket = new AMFPacket(9,mediaStream.getSrc(),5);
						if (switchPacket != null)
						{
		            		perfMetrics[2] += 5;
		            		perfMetrics[3] += 1;
							byte[] pData = new byte[5];

							pData[0] = (byte)0x17;
							pData[1] = (byte)0x2;
							pData[2] = (byte)0x0;
							pData[3] = (byte)0x0;
							pData[4] = (byte)0x0;

							switchPacket.addData(pData,0,pData.length);
							ret +=packetOutput(outputStream, stream.getParent(), switchPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}
					
					// The stop event is logged and notified once, guarded by the parent's flag,
					// before play status 2 and play stop are written.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.valueOf("", 204 / 52),"",200,stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}
					ret += stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);				
					ret += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a keyframe exists, whether or not this call sent it, so
				// keyframe-only play ends after the first call that finds one.
				playlistEnd = true;
			}
		}
        // Burst end is sent only when this call wrote packets, matching the burst start that
        // packetOutput sent.
        if (startPacketsSent != packetsSent)
        	sendBurstEnd(outputStream,stream.getParent());
		return ret;
	}
	
	/**
	 * Overridable lookups for the packet list, the last keyframe and the last packet, each
	 * delegating to the stream.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
    protected AMFPacket getLastKeyFrame(IMediaStream stream)
    {
    	return stream.getLastKeyFrame();
    }

	protected AMFPacket getLastPacket(IMediaStream stream)
    {
    	return stream.getLastPacket();
    }

	/**
	 * Scans backward and returns {last type 8 timecode, last type 9 timecode}, each -1 when
	 * absent, stopping once both are found. Example: a list with 8 at 100, 9 at 120 and 8 at 140
	 * gives {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long [] timecodes = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		for(int i = playPackets.size()-1; i>=0; i--)
		{
			AMFPacket pkt = playPackets.get(i);
			int type = pkt.getType();
			long tc = pkt.getAbsTimecode();
			
			if(type == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = tc;
			}
			else if(type == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = tc;
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
		}
		
		return timecodes;
	}
	
	/**
	 * A normal play step sends the new packets of mediaStream. If that pass reached a pending
	 * switch's target, it renames the parent stream, calls the player's switchPlay, clears the
	 * switch and sends packets from the new stream in the same call, inside one burst.
	 */
	protected int playAll(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] perfMetrics)
	{
		int ret = 0;
		startPacketsSent = packetsSent;
		ret += playAllInternal(mediaStream, outputStream, audioObj, videoObj, dataObj, perfMetrics);
		
		IMediaStream switchStream = null;
		LivePlayerSwitch localSwitch = liveSwitch.get();
		if (localSwitch != null)
		{
			if (localSwitch.switchTimecodeFound)
			{
				sendPlaySwitch = true;
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				// This overwrites the lastSeq the live pass just left, so the switch stream's pass
				// starts exactly at its chosen keyframe (the sequence after this one); the
				// first-frame flags resend codec headers.
				lastSeq = localSwitch.switchVideoKeyFrameSeq;
				((MediaStream)stream.getParent()).setJustName(localSwitch.getName());
				// Lookup uses the parent's name after setJustName, so it finds the switch target.
				switchStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				stream.getParent().getPlayer().switchPlay();
				liveSwitch.set(null);
			}
		}

		if (switchStream != null)
			ret += playAllInternal(switchStream, outputStream, audioObj, videoObj, dataObj, perfMetrics);
    
        if (startPacketsSent != packetsSent)
        	sendBurstEnd(outputStream,stream.getParent());
		
		return ret;
	}
	
	/**
	 * Core output pass. It waits for buffer fill on start, finds the start index (after lastSeq,
	 * or by instant-on), estimates client latency to choose a frame filter and prepares any
	 * pending switch. It then writes packets with relative timecodes until the list ends, a switch
	 * point comes or the play length is reached. It updates lastSeq, the average packet size and
	 * the tracker for the next latency estimate, and returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] perfMetrics)
	{
		int ret = 0;	
		if (!this.stream.getParent().isOpen())
			return ret;
	
		if (playlistEnd)
			return ret;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
	    boolean doDropAudio = false;
	    int doVideoFrameFilter = -1;	
		int receiveVideoFPS = -1;
		// Receive settings are read while holding the parent stream's monitor and used unchanged
		// for the whole pass.
		synchronized(stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}
		
		long nowInMS = System.currentTimeMillis();
		
		// Logs the milliseconds since the previous call, 0 on the first.
		if (timecodeDebug != null)
		{
			long timecodeDebugMS = 0;
			if (timecodeDebug.lastCallMillis >= 0)
				timecodeDebugMS = nowInMS - timecodeDebug.lastCallMillis;
			
			timecodeDebug.lastCallMillis = nowInMS;
			
			String logMsg = Base64.valueOf("", 120 + 69)+this.stream.getParent().getContextStr()+Base64.valueOf("", 207 / 41)+timecodeDebugMS;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logMsg);
			else
				WMSLoggerFactory.getLogger(null).info(logMsg);
		}
			
		synchronized(lock)
		{
	        LivePlayerSwitch localSwitch = liveSwitch.get();
			
			// Index math below treats the list as ordered by consecutive sequence numbers: the
			// packet with sequence s sits at index s - firstSeq.
			List<AMFPacket> playPackets = getPlayPackets(mediaStream); 
			AMFPacket prevKeyFrame = mediaStream.getLastKeyFrame();

			// Capabilities and repeater mode are checked once per reset; a client reporting live
			// repeater capabilities gets original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
	    		if (checkBurstCapable)
	    			isBurstCapable = isBurstCapable(this.stream.getParent());
				IClient client = stream.getParent().getClient();
				if (client != null)
				{
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}
			
			Client client = (Client)stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			int doFilter = 7;	// default: send all frame types
		    boolean doVideoHeader = false; 
		    long clientLatency = 0;
		    AMFPacket instantOnPacket = null;
		    LiveTracker localTracker = null; 
		    ClientWriteListener writeListener = client.getWriteListener();
		    
		    // Key under which this player's LiveTracker is stored on client write trackers; it
		    // includes the parent's src, so several streams on one client keep separate trackers.
		    String trackerKey = FileChunk.lastIndexOf(5 * 25, "") + this.stream.getParent().getSrc();
		    
		    int ppsize = playPackets.size();
		    // A break out of this block skips all output for the call but still runs the averaging
		    // and the debug log; no tracker is stored, since none was created.
		    playback:
		    {
			if (ppsize == 0)
				bufferEmptyOnce = true;
			else
			{
		    	// wait for buffer to fill at start of playback
		    	AMFPacket firstPacket = playPackets.get(0);
		    	
		    	boolean doPlayback = true;
		    	
		    	if (waitForBufferFill)
		    	{
		    		if (sendFirstKeyFrame)					
		    		{
				        // Example: buffer time 3000 and limit 8000 give a timeout of 3000, so
				        // output waits until the buffered packets span 3000. Once waiting has
				        // lasted longer than the timeout, doPlayback is cleared and output starts
				        // with what is buffered, unless waitForBufferKeyFrame is set.
				        long timeout = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
		    			if (waitForBufferFillStarTime == -1)
		    				waitForBufferFillStarTime = nowInMS;
		    			else if (nowInMS-waitForBufferFillStarTime > timeout && !this.waitForBufferKeyFrame)
		    				doPlayback = false;
		    			
		        		if (doPlayback && timeout > 0)
		        		{
		    				AMFPacket lastPacket = playPackets.get(ppsize - 1);
		    				if (lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode() < timeout)
		    					break playback;
		    				
		    				// With waitForBufferKeyFrame and no keyframe yet, more than two
		    				// buffered video packets keep the wait going, while two or fewer let
		    				// output start.
		    				if (this.waitForBufferKeyFrame && prevKeyFrame == null)
		    				{
		        				int bufferVideoCount = 0;
		        				int i = 0;
			    				while(i < ppsize)
			    				{
			    					AMFPacket playPacket = playPackets.get(i);
			    					int type = playPacket.getType();
			    					if (type == 9) {
			    						bufferVideoCount++;
			    						if (bufferVideoCount > 2)	// stop counting once more than 2 video packets are buffered
			    							break;
			    					}
			    					i++;
			    				}
			    				
			    				if (bufferVideoCount > 2)
			    					break playback;
		    				}
						}
		    			
		    		}
		    	}

		    	// Resume index from sequence numbers: firstSeq 100 and lastSeq 104 give index 5,
		    	// the packet with sequence 105. A negative index, when packets have already left
		    	// the buffer, is clamped to 0; an index at or past the end means nothing new, so
		    	// the call writes nothing.
		    	int packetIndex = 0;
		    	long firstSeq = firstPacket.getSeq();
		    	if (lastSeq != -1)
		    		packetIndex = (int)(lastSeq - firstSeq + 1);
	
				if (packetIndex < 0)
					packetIndex = 0;
				
				if (packetIndex >= ppsize)
					break playback;
					
				// Instant-on runs only for the first output after a reset and may move the start
				// back from the resume index.
				if (!bufferEmptyOnce || this.waitForBufferFill)
				{
					if (instantOn && sendFirstKeyFrame)
					{
						// Iterate from last to first video keyframe
						//      When found and  bufferTime&TCDiff > limit then select frame
						//      Assume audio&video is in sync
						long lastPacketTC=-1;
				        int instantOnIndex = ppsize-1;
				        // Stays -1 until the span back from the newest audio or video packet
				        // exceeds the buffer time.
				        instantOnIndex = -1;
				        trackerBufferTime = 0;
						long bufferTime = stream.getParent().getBufferTime();
						// Example with buffer time 2000: the newest packet is at 10000, and
						// walking back, the first packet at 7900 (span 2100) sets instantOnIndex.
						// Enhanced-seek clients keep walking to a keyframe at or before it, and
						// further back while that keyframe's span is under instantOnBufferTime.
						// Others stop there, keeping the oldest keyframe passed. trackerBufferTime
						// ends as the span at instantOnIndex.
						for(int i = ppsize-1; i>=0; i--)
						{
							AMFPacket instantOnPacketTmp = playPackets.get(i);
							int type = instantOnPacketTmp.getType();
							
							if(type == 8 || type == 9)
							{
								long tc = instantOnPacketTmp.getAbsTimecode(); 
								if (lastPacketTC == -1)
									lastPacketTC = tc;
								else
								{
									if (instantOnIndex == -1)
										trackerBufferTime = lastPacketTC - tc;
									
									if (instantOnIndex == -1)
									{
										long buffTime = lastPacketTC - tc;
										if (buffTime > bufferTime)
											instantOnIndex = i;
									}
								}
									
								if (type==9)
								{
									boolean validKeyFrame = FLVUtils.isVideoKeyFrame(instantOnPacketTmp);
									if (isEnhancedSeekCapable)
									{
										if (instantOnIndex != -1 && validKeyFrame)
										{
											instantOnPacket = instantOnPacketTmp;
											if (instantOnBufferTime > 0)
											{
												if (lastPacketTC - tc >= instantOnBufferTime)
													break;
											}
											else
												break;
										}
									}
									else if (validKeyFrame)
										instantOnPacket = instantOnPacketTmp;
								}
								
								if (!isEnhancedSeekCapable)
								{
									// clients without enhanced seek start at the first packet past the buffer time
									if (instantOnIndex != -1)
									{
										break;
									}
								}
							}
						}
						// When no packet lies far enough back, output starts at index 0.
						if (instantOnIndex < 0)
							instantOnIndex = 0;
						packetIndex = instantOnIndex;
					}
				}
				
		    	// Starting at the list head after an earlier position, with a head sequence other
		    	// than lastSeq + 1, means packets left the buffer before being sent, so video
		    	// waits for a keyframe.
		    	if (packetIndex == 0)
		    	{
		    		if (lastSeq != -1)
		    		{
		    			AMFPacket amfPacket = playPackets.get(packetIndex);
		    			if (amfPacket.getSeq() != lastSeq + 1)
		    				waitForKeyFrame = true;
		    		}
		    	}		    	
		    	
				// adjust filter to keep data moving for slower connections
		    	LiveTracker liveTracker = null;
				// Last tracker the client's writer reports; its info may hold the LiveTracker this
				// player attached to that write.
				ClientResponseTracker lastResponseTracker = writeListener.getLastTracker();
		    	if (lastResponseTracker != null)
		    		liveTracker = (LiveTracker)lastResponseTracker.getInfo(trackerKey);
				
		    	// Interpolates the client's position by bytes: firstTC 1000, lastTC 2000 and 5000
		    	// of 10000 bytes sent give 1500. With lastSentLiveTracker.lastTC 6000 and
		    	// trackerBufferTime 500, latency is 6000 - 1500 - 500 = 4000, above the 3000
		    	// defaults, so audio drops and the video filter becomes 0.
		    	if (liveTracker != null && lastSentLiveTracker != null && liveTracker.trackerSeq >= trackerStartSeq)
		    	{
		    		long sent = lastResponseTracker.getSent();
		    		long tracklen = lastResponseTracker.getSize();
		    		long tc = liveTracker.firstTC + ((liveTracker.lastTC - liveTracker.firstTC) * sent / tracklen);
		    		clientLatency = lastSentLiveTracker.lastTC - tc - trackerBufferTime;
		        	if (!disableLowBandwidthThrottling)
		        	{
			    		if (clientLatency > behindDropAudio)
			    			doDropAudio = true;
			    		if (clientLatency > behindDropKFrames)
			    			doFilter = 0;	   	// drop all video
			    		else if (clientLatency > behindDropPFrames)
			    			doFilter = 1;   	// keyframes only
			    		else if (clientLatency > behindDropDFrames)
			    			doFilter = 3;   	// drop disposable frames
		        	}
			    		
		    		// Filter changes are logged at debug level with the latency figures.
		    		if (lastTCFilter != doFilter)
		      			WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.valueOf("", 63 * 57)+trackerKey+FileChunk.lastIndexOf(3 * 59, "")+lastTCFilter+""+doFilter+FileChunk.lastIndexOf(40 - 11, "")+clientLatency+Base64.valueOf("", 62 + 73)+lastSentLiveTracker.lastTC+FileChunk.lastIndexOf(94 - 35, "")+liveTracker.lastTC+Base64.valueOf("", 1173 / 227)+trackerBufferTime+Base64.valueOf("", 123 + 28)+lastTC);
		    		
					lastTCFilter = doFilter;
		    	}
				
		    	lastTCOffset = clientLatency;
		    		
				// receiveVideoFPS values of -2 and -3 cap the filter: -2 at most drops disposable
				// frames, and -3 allows keyframes only; a stricter filter from latency stays.
				int clientFilter = receiveVideoFPS;
				if (clientFilter < -1)
				{
					if (clientFilter==-2)
					{
						if (doFilter==7)
							doFilter = 3; // drop disposable frames
					}
					else if (clientFilter==-3)
					{
						if (doFilter==7 || doFilter==3)
						{
							doFilter = 1; // keyframes only
							waitForKeyFrame = true; // just in case keyframe came before this flag
						}
					}
				}

		    	List<AMFPacket>transcoderPackets = null;
				// Switch preparation repeats each call while a switch is pending. It decides the
				// sync mode and offset once, picks a start point in the switch stream, then finds
				// the keyframe and the live timecode at which to cut over.
				if (localSwitch != null)
				{
					long transcoderMaxTimecodeOffset = 300;	// largest timecode difference allowed for an in-sync switch
					
					IMediaStream transcoderStream = stream.getParent().getStreams().getStream(localSwitch.getName());
					if (transcoderStream != null)
						transcoderPackets = transcoderStream.getPlayPackets();
					
					if (localSwitch.switchMode == -1)
					{
						// choose the sync mode: transition 12 always switches out of sync,
						// otherwise switch in sync when both streams are close enough
						if (localSwitch.getPlayerTransition() == 12)
						{
							// seamless out-of-sync
							localSwitch.switchMode = 1;
						}
						
						long timecodeOffset = 0;
						// Offset from the last audio and video timecodes of both lists, using the
						// valid one of smaller magnitude. Example: audio offset 150 and video
						// offset 80 give 80, which is within 300, so the switch is in sync with
						// offset 0. A larger offset switches out of sync by that offset.
						// Transition 12 skips this step, so its offset stays 0.
						if (localSwitch.switchMode == -1)
						{
							localSwitch.switchMode = 1;
							if (transcoderPackets != null)
							{
								int tcSize = transcoderPackets.size();
								if (tcSize > 0)
								{
									long [] offsetLives = getLastPacketTimecodes(playPackets);
									long [] offsetTranscoders = getLastPacketTimecodes(transcoderPackets);
									
									long timecodeOffsetAudio = -1;
									long timecodeOffsetVideo = -1;
									boolean audioValid = false;
									boolean videoValid = false;
									
									if (offsetLives[0] >= 0 && offsetTranscoders[0] >= 0)
									{
										audioValid = true;
										timecodeOffsetAudio = offsetTranscoders[0] - offsetLives[0];
									}
									if (offsetLives[1] >= 0 && offsetTranscoders[1] >= 0)
									{
										videoValid = true;
										timecodeOffsetVideo = offsetTranscoders[1] - offsetLives[1];
									}
									
									if (audioValid && videoValid)
									{
										if (Math.abs(timecodeOffsetVideo) < Math.abs(timecodeOffsetAudio))
											timecodeOffset = timecodeOffsetVideo; 
										else 
											timecodeOffset = timecodeOffsetAudio;
									}
									else
									{
										if (videoValid)
											timecodeOffset = timecodeOffsetVideo;
										else 
											timecodeOffset = timecodeOffsetAudio;
									}
									if (Math.abs(timecodeOffset) <= transcoderMaxTimecodeOffset)
										localSwitch.switchMode = 0;	// simple in sync approach 
								}
							}
						}

						switch (localSwitch.switchMode)
						{
							case 0: // send in sync
								localSwitch.switchTimecodeOffset = 0;
								break;
							case 1: // send out of sync
								localSwitch.switchTimecodeOffset = timecodeOffset; 
								break;
						}
					}
					
					// Runs on the first pass only. compensateOffset is the span of live packets
					// still to send from packetIndex; the switch stream is walked back until a
					// packet lies that far before the newest one of its type. Example: a pending
					// span of 400 with the newest switch video at 9000 stops at the first video
					// packet at 8600 or earlier. If none does, the search starts at index 0.
					if (localSwitch.lastSeq == -1)
					{
						// first pass: pick the switch stream position to start searching for a keyframe
						if (transcoderPackets != null)
						{
							int transcoderPacketsSize = transcoderPackets.size();
							if (transcoderPacketsSize > 0)
							{
								// go back in the switch stream by the time span still pending in the live stream
								long minAudioTC = -1;
								long maxAudioTC = -1;
								long minVideoTC = -1;
								long maxVideoTC = -1;
								
								for (int j = packetIndex; j < ppsize; j++)
								{
									AMFPacket tmpPkt = playPackets.get(j);
									int type = tmpPkt.getType();
									long tc = tmpPkt.getAbsTimecode();
									if (type == 8)
									{
										if (minAudioTC == -1)
											minAudioTC = tc;
										maxAudioTC = tc;
									}
									else if (type == 9)
									{
										if (minVideoTC == -1)
											minVideoTC = tc;
										maxVideoTC = tc;
									}
								}

								// A type with no pending packets contributes -1 - (-1) = 0 to the
								// span.
								long compensateOffset = (long)Math.max(maxVideoTC - minVideoTC, maxAudioTC - minAudioTC);
								
								long maxAudioSame = -1;
								long minAudioSame = -1;
								long maxVideoSame = -1;
								long minVideoSame = -1;
								int j = transcoderPacketsSize-1;
								int withinIndex = -1;
								while (j >= 0)
								{
									AMFPacket tmpPkt = transcoderPackets.get(j);
									int type = tmpPkt.getType();
									long tc = tmpPkt.getAbsTimecode();
									if (type == 8)
									{
										if (maxAudioSame == -1)
											maxAudioSame = tc;
										else
										{
											if (maxAudioSame - tc >= compensateOffset)
											{
												withinIndex = j;
												break;
											}
										}
									}
									else if (type == 9)
									{
										if (maxVideoSame == -1)
											maxVideoSame = tc;
										else
										{
											if (maxVideoSame - tc >= compensateOffset)
											{
												withinIndex = j;
												break;
											}
										}
									}
									j--;
								}
								
								if (withinIndex < 0)
									withinIndex = 0;

								AMFPacket tmpPkt = transcoderPackets.get(withinIndex);
								localSwitch.lastSeq = tmpPkt.getSeq();
							}
						}
					}

					// Scans the switch stream from after lastSeq to its end and advances lastSeq,
					// so later calls continue where this one stopped. Each keyframe found
					// overwrites the target, so the newest keyframe scanned wins. Its sequence
					// minus one lets resuming start on the keyframe, and the target timecode is
					// the keyframe's timecode plus the offset.
					if (localSwitch.lastSeq >= 0 && localSwitch.switchVideoKeyFrameSeq <0 && transcoderPackets != null)
					{
						int transcoderPacketsSize = transcoderPackets.size();
						if (transcoderPacketsSize > 0)
						{
							AMFPacket firstPacketTmp = transcoderPackets.get(0);
							long firstTranscoderPacketSeq = firstPacketTmp.getSeq();
							
							int packetIndex2 = 0;
							if (localSwitch.lastSeq != -1)
								packetIndex2 = (int)(localSwitch.lastSeq - firstTranscoderPacketSeq + 1);
						
							if (packetIndex2 < 0)
								packetIndex2 = 0;
							
							if (packetIndex2 < transcoderPacketsSize)
							{
								int i2 = packetIndex2;
								while (i2 < transcoderPacketsSize)
								{
									AMFPacket tmpPkt = transcoderPackets.get(i2);
									long seq = tmpPkt.getSeq();
				    				int type = tmpPkt.getType();
				    				localSwitch.lastSeq = seq;
				    				
				    				if (type == 9)
				    				{
				    					if (FLVUtils.isVideoKeyFrame(tmpPkt))
				    					{
				    						int prevVideoByte = tmpPkt.getFirstByte();
				    						long tc = tmpPkt.getAbsTimecode();

											localSwitch.switchVideoKeyFrameSeq = seq-1;
											localSwitch.switchTimecodeTarget = tc + localSwitch.switchTimecodeOffset;
				    					}
				    				}
				    				
				    				i2++;
								}
							}
						}
					}
				}
				
				// After start, turning video back on makes video wait for a keyframe.
				if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
				{
					if (receiveVideo)
						waitForKeyFrame = true;
					lastReceiveVideo = receiveVideo;
				}

				checkWorkBuffer(sendChunkSize);
				
				// Output through network
				long lastOutputSeq = -1;
				for(int i = packetIndex; i<ppsize; i++)
		    	{
		    		AMFObj amfObj = null;
					AMFPacket amfPacket = playPackets.get(i);

					long tc = amfPacket.getAbsTimecode();
					long timecode = 0;
					int type = amfPacket.getType();	
					
		    		// With a target set, the first live video packet at or past the target
		    		// timecode marks the switch found, and this pass ends before that packet is
		    		// sent; playAll then completes the switch.
		    		if (localSwitch != null)
		    		{
		    			// if switch timecode found then stop output live
		    			if (type == 9 && localSwitch.switchVideoKeyFrameSeq >= 0 && tc >= localSwitch.switchTimecodeTarget)
		    			{
		    				if (!localSwitch.switchTimecodeFound)
		    				{
		    					localSwitch.switchTimecodeFound = true;
		    				}
		    			}
		    			if (localSwitch.switchTimecodeFound)
	    					break; 
		    		}

		    		int len = 0;
		    		int prevVideoByte = 0;
		    		switch(type)
		    		{
		    			// Audio goes out only when it is received and not dropped for latency;
		    			// otherwise amfObj stays null and the packet is skipped, though it still
		    			// advances lastSeq.
		    			case 8:
		    				
		    				if (receiveAudio)
		    				{
		    					if (!doDropAudio)
		    					{
			    					// The first packet output after a reset defines time zero: a
			    					// first tc of 50000 gives timecode 0, and a later tc of 50040
			    					// gives 40. With original timecodes, firstPacketTC becomes 0,
			    					// so later packets keep their absolute values. An audio or
			    					// video packet with a negative result is skipped.
			    					if (firstPacketTC == -1)
			    					{
			    						timecode = 0;
			    						firstPacketTC = tc;
			    						if (sendOriginalTimecodes)
			    							firstPacketTC = 0;
			    					}
			    					else
			        					timecode = tc - firstPacketTC;
			    					
			    					if (timecode < 0)
			    						break;
			    					
				    				amfObj = audioObj;
				    				lastTC = timecode;
				    				lastAudioTC = timecode;
			    					len = amfPacket.getSize();
			    					perfMetrics[0] += len;
			    					perfMetrics[1] += 1;
		    					}
		    				}
		    				break;
		    				
		    			// Codec 7 video is kept even with video off, but is cut to at most 5 bytes
		    			// below; other codecs are dropped when video is off.
		    			case 9:
		    				prevVideoByte = amfPacket.getFirstByte();
		    				int iVideoCodec = FLVUtils.getVideoCodec(prevVideoByte);
		    				if (!receiveVideo && iVideoCodec != 7)
		    					break;
		    				
				            // Filter 7 sends every frame; otherwise testVideoFrame checks the
				            // frame type against the mask. Filtered frames count in perfMetrics
				            // slots 6 and 7 instead of 2 and 3.
				            boolean isSendFrame = (doFilter == 7);
				            if (!isSendFrame)
				            	isSendFrame = testVideoFrame(doFilter,prevVideoByte);
	    		            
				            if (isSendFrame)
				            {
				            	// Until a keyframe arrives, other video frames are skipped without
				            	// being counted.
				            	if (waitForKeyFrame)
				            	{
				            		if (!FLVUtils.isVideoKeyFrame(amfPacket))
				            			break;
				            		
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.valueOf("", 994 / 153));
				            		waitForKeyFrame = false;
				            	}
				            	
			    				if (firstPacketTC == -1)
			    				{
			    					timecode = 0;
			    					firstPacketTC = tc;
			    					if (sendOriginalTimecodes)
			    						firstPacketTC = 0;
			    				}
			    				else
			    					timecode = tc - firstPacketTC;
		    					if (timecode < 0)
		    						break;
				            	
		    					amfObj = videoObj;
				    			lastTC = timecode;
		    					lastVideoTC = timecode;

				            	if (!receiveVideo && iVideoCodec == 7)
				            	{
			        				// A clone, not the buffered packet, is truncated to at most 5
			        				// bytes and sent in its place.
			        				len = Math.min(amfPacket.getSize(), 5);
			        				AMFPacket workPacket = amfPacket.clone();
			        				workPacket.truncatePacket(len);
			        				amfPacket = workPacket;
			        				len = amfPacket.getSize();
			        				perfMetrics[2] += len;
			        				perfMetrics[3] += 1;
				            	}
		    					else
		    					{
			    					len = amfPacket.getSize();
			    					perfMetrics[2] += len;
			    					perfMetrics[3] += 1;				            		
		    					}
				            }
		    				else
		    				{
		    					len = amfPacket.getSize();
		    					perfMetrics[6] +=len;
		    					perfMetrics[7] += 1;
		    				}
		    				
		    				break;
		    			// Data packets are never skipped for timing: a negative relative timecode
		    			// is clamped to 0.
		    			case 15:
		    			case 18:
	    					if (firstPacketTC == -1)
	    					{
	    						timecode = 0;
	    						firstPacketTC = tc;
	    						if (sendOriginalTimecodes)
	    							firstPacketTC = 0;
	    					}
	    					else 
	    					{
	        					timecode = tc - firstPacketTC;
		    					if (timecode < 0)
		    						timecode = 0;
	    					}
		    					
		    				amfObj = dataObj;
		    				lastTC = timecode;
		    				lastDataTC = timecode;
		    				perfMetrics[4] += amfPacket.getSize();
		    				perfMetrics[5] += 1;
		    				break;
		    			// Packets of any other type are logged and not sent.
		    			default:
		    				WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.valueOf("", 42 - 46)+amfPacket.getType());
		    				break;
		    		}
		    		
		    		// Rolling average input: with count 9, slot 9 % 8 = 1 is replaced, its old
		    		// size taken off the total and the new one added. Filtered video frames are
		    		// included, since len is set for them too.
		    		if (len > 0)
		    		{
		    			avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
		    			avgPacketSizeTotal += len;
		    			avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = len;
		    			avgPacketSizeCount++;
		    		}
		    		
		    		// amfObj is set only for packets that passed the checks above, and everything
		    		// in this block writes them.
		    		if (amfObj != null)
		    		{
		    			if (!sentPlayStart)
						{
			            	if (sendPlayStop)
			            	{
			            		ret += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());
			            		sendPlayStop = false; 
			            	}
							ret += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), timecode, firstPacketTC);
							sentPlayStart = true;
							sendPlayStop = true;
							stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 66 - 14), new Long(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.valueOf("", 55 * 9),"",200,stream.getParent().getName());
							stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
							dataObj.setNew(true); // force new timecode
							audioObj.setNew(true); // force new timecode
							videoObj.setNew(true); // force new timecode
						}
						
						// First packet after a switch: a play-switch status with the new stream's
						// name, then that stream's start metadata at this packet's timecode.
						if (sendPlaySwitch)
						{
							sendPlaySwitch = false;
							ret += stream.getParent().sendLivePlaySwitch(outputStream, mediaStream.getName(), timecode);
							
							IMediaStreamMetaDataProvider metaProvider = mediaStream.getMetaDataProvider();
							List<AMFPacket> newMetaPackets = new ArrayList<AMFPacket>();
							metaProvider.onStreamStart(newMetaPackets,amfPacket.getAbsTimecode());
							if (newMetaPackets.size() > 0)
							{
								int npsize = newMetaPackets.size(); 
								for(int s = 0; s < npsize; s++)
								{
									AMFPacket pkt = newMetaPackets.get(s);
									ret +=packetOutput(outputStream, stream.getParent(), pkt, timecode, dataObj, workBuffer, sendChunkSize);
								}
							}
						}

		    			// The tracker spans the absolute timecodes of the first and last packets
		    			// this call sends.
		    			if (localTracker == null)
		    			{
		    				localTracker = new LiveTracker();
		    				localTracker.firstTC = tc;
		    			}
		    			localTracker.lastTC = tc;

		            	// First output after a reset: a metadata message and packets, then the
		            	// start keyframe (the instant-on choice or the stream's last keyframe)
		            	// with its codec config and seek markers. For enhanced-seek clients the
		            	// non-disposable frames up to this packet follow, all at this packet's
		            	// timecode and before the packet itself.
		            	if (sendFirstKeyFrame)
		    			{
				            IMediaStreamMetaDataProvider metaProvider = mediaStream.getMetaDataProvider();
							if (metaProvider != null)
							{
								List<AMFPacket> playPackets1 = new ArrayList<AMFPacket>();
								metaProvider.onStreamStart(playPackets1,amfPacket.getAbsTimecode());	
								if (playPackets1.size() > 0)
								{
									byte [] b = null;
									ResponseFunction metaFunc = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
									metaFunc.createSeekMessage(FileChunk.lastIndexOf(56 - 46, ""));
									metaFunc.setSrc(stream.getParent().getSrc());	
									metaFunc.setType(18);
									metaFunc.setTimecode(timecode);
									
									AMFDataObj amfData = new AMFDataObj();
									amfData.put(Base64.valueOf("", 41 * 49),new AMFDataItem(Base64.valueOf("", 59 - 37)));	
									metaFunc.addBody(amfData);
									ret +=metaFunc.write(outputStream, true, sendChunkSize);
									
					    			int n = playPackets1.size();
					        		int j = 0;
					        		while(j<n)
					        		{
					        			AMFPacket pkt = playPackets1.get(j);
					        			ret +=packetOutput(outputStream, stream.getParent(), pkt, timecode, dataObj, workBuffer, sendChunkSize);
					        			j++;
					        		}
								}
							}
							
							// start from the instant-on keyframe if one was found, else from the last keyframe
							boolean instantOnFound = true;
		            		if (instantOnPacket == null)
		            		{
		            			instantOnPacket = getLastKeyFrame(mediaStream);
		            			instantOnFound = false;
		            		}
		            		
		            		// With video off, no start keyframe is sent.
		            		if (!receiveVideo)
		            			instantOnPacket = null;
		            		
		    				if (instantOnPacket != null)
							{
								if (sendFirstVideoFrame)
								{
									AMFPacket lastVideoConfigPacket = mediaStream.getVideoCodecConfigPacket(instantOnPacket.getAbsTimecode());
									if (lastVideoConfigPacket != null)
										ret +=packetOutput(outputStream, stream.getParent(), lastVideoConfigPacket, timecode, amfObj, workBuffer, sendChunkSize);
									sendFirstVideoFrame = false;
									doVideoHeader = true;
								}
								
								if (doVideoHeader)
								{
									if (isEnhancedSeekCapable)
										ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),instantOnPacket.getFirstByte(),true), timecode, amfObj, workBuffer, sendChunkSize);
								}
	    		        		perfMetrics[2] += instantOnPacket.getSize();
	    		        		perfMetrics[3] += 1;
								ret +=packetOutput(outputStream, stream.getParent(), instantOnPacket, timecode, videoObj, workBuffer, sendChunkSize);
			            		videoObj.setNew(true); // force new timecode
			            		
			            		if (isEnhancedSeekCapable)
			            		{
			            			// send the non-disposable video frames between the keyframe and this packet
			            			int n = (int)(instantOnPacket.getSeq() -  firstSeq + 1);
									
									// A keyframe found by instant-on satisfies the keyframe wait.
									if (instantOnFound)
										waitForKeyFrame = false;
									
									// n is the index just after the keyframe, from seq - firstSeq
									// + 1; frames from there up to the current index i are sent in
									// order. Example: keyframe seq 120, firstSeq 100 and i 30 send
									// indices 21 through 29.
									if (instantOnFound && (n >= 0 && n < ppsize))
									{
										int prevIFrames = 0;
										for(int j = n; j<i; j++)
										{
											AMFPacket prevKeyFrameTmp = playPackets.get(j);
											if (prevKeyFrameTmp.getType() == 9)
											{
												int frameType = FLVUtils.getFrameType(prevKeyFrameTmp.getFirstByte());
												if (frameType != 3)
												{
													perfMetrics[2] += prevKeyFrameTmp.getSize();
													perfMetrics[3] += 1;
													ret +=packetOutput(outputStream, stream.getParent(), prevKeyFrameTmp, timecode, videoObj, workBuffer, sendChunkSize);
													prevIFrames++;
												}
											}
										}
									}
			            		}

			            		if (doVideoHeader)
			            		{
			            			if (isEnhancedSeekCapable)
			            				ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),instantOnPacket.getFirstByte(),false), timecode, amfObj, workBuffer, sendChunkSize);
			            			doVideoHeader = false;
			            		}
		    				}
		            		
		            		// Only trackers numbered from this one count for latency; the receive
		            		// settings are recorded so later changes are detected.
		            		trackerStartSeq = localTracker.trackerSeq;
		        			sendFirstKeyFrame = false;
		                	lastReceiveAudio = receiveAudio;
		                	lastReceiveVideo = receiveVideo;
		                	lastReceiveVideoFPS = receiveVideoFPS;
		    			}
		            	else if (lastReceiveAudio != receiveAudio)
		            	{
		            		// Audio turned back on sends a seek status; either direction sends an
		            		// empty audio packet and records the new state.
		            		if (receiveAudio)
		            		{
								ret += stream.getParent().sendLivePlaySeek(outputStream, stream.getParent().getName(), timecode);
		            		}
							
							AMFPacket audioHeader = new AMFPacket(8,mediaStream.getSrc(),0);
							if (audioHeader != null)
							{
			            		perfMetrics[0] += 0;
			            		perfMetrics[1] += 1;
								ret +=packetOutput(outputStream, stream.getParent(), audioHeader, timecode, audioObj, workBuffer, sendChunkSize);
							}
		            		lastReceiveAudio = receiveAudio;
		            	}
		    			
		                // Codec headers for the first audio and first video packet after a reset
		                // or switch: an empty audio packet plus the audio config, or the video
		                // config with seek markers around the packet.
		                if (sendFirstAudioFrame || sendFirstVideoFrame)
		    			{	
		    				if (type == 8 && sendFirstAudioFrame)
		    				{
								AMFPacket audioHeader = new AMFPacket(8,mediaStream.getSrc(),0);
								if (audioHeader != null)
								{
				            		perfMetrics[0] += 0;
				            		perfMetrics[1] += 1;
									ret +=packetOutput(outputStream, stream.getParent(), audioHeader, timecode, audioObj, workBuffer, sendChunkSize);
									audioObj.setNew(true); // force new timecode
								}
		    					
			            		AMFPacket lastAudioConfigPacket = mediaStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
			            		if (lastAudioConfigPacket != null)
			            		{
					            	ret +=packetOutput(outputStream, stream.getParent(), lastAudioConfigPacket, timecode, amfObj, workBuffer, sendChunkSize);
			            		}
				            	sendFirstAudioFrame = false;
		    				}
		    				else if (type == 9 && sendFirstVideoFrame)	
		    				{
			            		AMFPacket lastVideoConfigPacket = mediaStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
			            		if (lastVideoConfigPacket != null)
			            		{
					            	ret +=packetOutput(outputStream, stream.getParent(), lastVideoConfigPacket, timecode, amfObj, workBuffer, sendChunkSize);
			            		}
				            	sendFirstVideoFrame = false;
								doVideoHeader = true;
		    				}
		    			}
		            		
		                // The first 30 packets of each type keep resetting the reference, so the
		                // 30th becomes it. Later packets log expected minus actual send time: with
		                // reference 1000 ms at timecode 0, a packet with timecode 5000 sent at
		                // 6200 ms gives 1000 + 5000 - 6200 = -200; a positive value means ahead of
		                // real time.
		                if (this.timecodeDebug != null)
		                {
		                	long nowMillis = System.currentTimeMillis();
		                	
		            		if (type==8)
		            		{
		            			if (this.timecodeDebug.audioCount < 30)
		            			{
		            				this.timecodeDebug.audioStartMillis = nowMillis;
		            				this.timecodeDebug.audioStartTC = timecode;
		            				this.timecodeDebug.audioCount++;
		            				this.timecodeDebug.audioLastTC = timecode;
		            			}
		            			else
		            			{
		            				String firstByte = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
		            				String pktSize = StringUtils.intToStr(amfPacket.getSize(), 5);
		            				
		            				long timeDiffTC = (this.timecodeDebug.audioStartMillis + (timecode-this.timecodeDebug.audioStartTC)) - nowMillis;		            				
		            				String timeDiff = timeDiffTC + "";
		            				if (timeDiffTC > 0)
		            					timeDiff = " " + timeDiffTC;
		            				long diffTC = timecode - this.timecodeDebug.audioLastTC;

		            				String logMsg = FileChunk.lastIndexOf(574 / 181, "")+this.stream.getParent().getContextStr()+FileChunk.lastIndexOf(-58 - 20, "")+firstByte+Base64.valueOf("", 84 + 49)+pktSize+FileChunk.lastIndexOf(1656 / 240, "")+timecode+""+diffTC+""+nowMillis+""+timeDiff;
		            				if (isDebugLog)
		            					WMSLoggerFactory.getLogger(null).debug(logMsg);
		            				else
		            					WMSLoggerFactory.getLogger(null).info(logMsg);
		            				this.timecodeDebug.audioLastTC = timecode;
		            			}
		            		}
		            		else if (type==9)
		            		{
		            			if (this.timecodeDebug.videoCount < 30)
		            			{
		            				this.timecodeDebug.videoStartMillis = nowMillis;
		            				this.timecodeDebug.videoStartTC = timecode;
		            				this.timecodeDebug.videoLastTC = timecode;
		            				this.timecodeDebug.videoCount++;
		            			}
		            			else
		            			{
		            				String firstByte = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xFF, 2);
		            				String pktSize = StringUtils.intToStr(amfPacket.getSize(), 5);

		            				long timeDiffTC = (this.timecodeDebug.videoStartMillis + (timecode-this.timecodeDebug.videoStartTC)) - nowMillis;		            				
		            				String timeDiff = timeDiffTC + "";
		            				if (timeDiffTC > 0)
		            					timeDiff = " " + timeDiffTC;
		            			
		            				long diffTC = timecode - this.timecodeDebug.videoLastTC;
		            				String logMsg = FileChunk.lastIndexOf(275 / 88, "")+this.stream.getParent().getContextStr()+Base64.valueOf("", 471 / 130)+firstByte+Base64.valueOf("", 6 + 102)+pktSize+Base64.valueOf("", 10 + 9)+timecode+""+diffTC+""+nowMillis+""+timeDiff;
		            				if (isDebugLog)
		            					WMSLoggerFactory.getLogger(null).debug(logMsg);
		            				else
		            					WMSLoggerFactory.getLogger(null).info(logMsg);
		            				
		            				this.timecodeDebug.videoLastTC = timecode;
		            			}
		            		}
		                }
		            		
		            	// doVideoHeader, set above, wraps this packet in start and end seek
		            	// markers for capable clients and is then cleared.
		            	if (doVideoHeader)
		            	{
		        			if (isEnhancedSeekCapable)
		        				ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),amfPacket.getFirstByte(),true), timecode, amfObj, workBuffer, sendChunkSize);
		            	}

		            	ret +=packetOutput(outputStream, stream.getParent(), amfPacket, timecode, amfObj, workBuffer, sendChunkSize);
		            	
		            	if (doVideoHeader)
		            	{
		        			if (isEnhancedSeekCapable)
		        			{
		        				ret +=packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(),amfPacket.getFirstByte(),false), timecode, amfObj, workBuffer, sendChunkSize);
		            		}
		            		doVideoHeader = false;
		            	}
		            }
		    		// Advances over skipped packets too, so they are not looked at again next
		    		// call.
		    		lastOutputSeq = amfPacket.getSeq();
		    		// stop output once the requested play length is reached
		    		if ((playLen>0)&&(timecode >=Math.round(playLen)))
			    	{
			    		// disable ouput of packets to client
						if (stream.getParent().isSendPlayStopLogEvent())
						{
							stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.lastIndexOf(984 / 157, ""),"",200,stream.getParent().getName());
							stream.getParent().notifyActionStop();
						}
		    			// Play status 2 and play stop are written, and playlistEnd makes every
		    			// later call return 0 until reset.
		    			ret += stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);				
		    			ret += stream.getParent().sendPlayStop(outputStream, timecode, stream.getParent().getName());
	
		        		playlistEnd = true;
		
		    			break;
		    		}
		    	}

				if (doFilter == 0 || doFilter == 1) // frames were dropped, resume on the next keyframe
					waitForKeyFrame = true;
				
		    	// lastSeq moves only when the loop examined at least one packet.
		    	if (lastOutputSeq != -1)
					lastSeq = lastOutputSeq;
			}
		    }

	    	// choose reference writes from the average packet size
			long avgPakcetSize = 0;
			
			// The average applies only after more than 16 samples (twice the ring length).
			// Example: eight recent sizes of 600 average 600, at or above the default threshold of
			// 500, so referenceWrite becomes true.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPakcetSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPakcetSize >= referenceWritePacketSizeThreshold);
			}
					
			if (isDebugLog)
			{
				long nowTemp = System.currentTimeMillis();
				long diffTemp = lastSendTime==-1?0:nowTemp - lastSendTime;
				lastSendTime = nowTemp;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.lastIndexOf(5 + 90, "")+this.stream.getParent().getClientId()+Base64.valueOf("", 11 * 19)+ret+""+avgPakcetSize+Base64.valueOf("", 901 / 141)+doFilter+FileChunk.lastIndexOf(14 - 61, "")+diffTemp+Base64.valueOf("", 1388 / 233)+clientLatency+FileChunk.lastIndexOf(19 * 15, "")+referenceWrite);
			}
			
			// Only calls that sent something attach a tracker. It becomes lastSentLiveTracker and
			// is put on the pending write tracker under trackerKey, where a later call finds it
			// through the writer's last tracker.
			if (localTracker != null)
			{
				localTracker.totalLen = ret;
				lastSentLiveTracker = localTracker;
				writeListener.getPendingTracker().putInfo(trackerKey, localTracker);
			}
		}
		
		return ret;
	}
		
	/**
	 * playLen 0 plays only the last keyframe; any other value, including the default -1, plays
	 * continuously.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] perfMetrics)
	{
		if (playLen == 0)
			return playKeyFrame(mediaStream, outputStream, audioObj, videoObj, dataObj, perfMetrics);
		else
			return playAll(mediaStream, outputStream, audioObj, videoObj, dataObj, perfMetrics);
	}

	/**
	 * Looks the stream up by the parent's current name; returns 0 when the parent is closed or the
	 * stream is not found.
	 */
	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] perfMetrics)
	{
		int ret = 0;
		
		if (this.stream.getParent().isOpen() == false)
			return ret;
		
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (mediaStream != null)
		{
			ret += play(mediaStream, outputStream, audioObj, videoObj, dataObj, perfMetrics);
		}
		
		return ret;
	}

	/**
	 * Reports only whether the parent stream is open.
	 */
	public boolean play(IMediaStream mediaStream) {
		if (this.stream.getParent().isOpen() == false)
			return false;
		
		return true;
	}

	/**
	 * Sends stream-not-found at most once per reset; the flag clears even when the stream exists.
	 */
	public boolean play() 
	{
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (mediaStream == null && this.sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		this.sendStreamNotFound = false;
		
		return mediaStream != null;
	}
	
	public void startPlay()
	{
	}

	/**
	 * Forgets only the position; other start-up state is kept until a reset.
	 */
	public void close()
	{
		synchronized(lock) {
			lastSeq = -1;
		}
	}
	
	
	/**
	 * Returns playback state to its start values under the lock and drops any pending switch. With
	 * findLast, lastSeq becomes the stream's last packet, so output waits for newer packets,
	 * though instant-on may then start further back. The useCurrent argument is not read.
	 */
	protected void resetInternal(boolean useCurrent, boolean findLast)
	{
		synchronized(lock) {
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
	
			trackerStartSeq = -1;
			trackerBufferTime =  0;
			
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (findLast)
			{
				IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (mediaStream != null)
				{
					AMFPacket prevPacket = getLastPacket(mediaStream);
					if (prevPacket != null)
					{
						lastSeq = prevPacket.getSeq();
					}
				}
			}
		}
	}

	/**
	 * Logs and notifies the stop event once, storing lastTC in a global log value, then resets
	 * without looking up the last packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-38 - -51, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.lastIndexOf(121 + 21, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}
	
	/**
	 * Same as resetNoLookup, but positions lastSeq at the stream's current last packet.
	 */
	public void reset(boolean useCurrent)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(892 / 145, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.valueOf("", 75 + 8),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(useCurrent, true);
	}

	public void pause(int pos,long clientid)
	{
	}
	
	public void pauseRaw(int pos,long clientid)
	{
	}
	
	public void seek(int pos) {
	}

	/**
	 * Only the play range and transition are kept; the name arguments are not used here.
	 */
	public void setName(String name,String queryStr,String streamType,String afterStartType,double playStart,double playLen,int playTransition) 
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	public void stopName(String name,String queryStr,String streamType,String afterStartType,double playStart,double playLen,int playTransition) 
	{
		
	}
	
	/**
	 * Queues a switch to another stream, mapping the name through the media caster utility first
	 * when the stream type's property asks for it. A later call replaces a pending switch.
	 */
	public void switchName(String name,String queryStr,String streamType,String afterStartType,double playStart,double playLen,int playTransition)
	{
		IMediaStream parentStream = stream.getParent();
		IApplicationInstance appInstance = parentStream.getStreams().getAppInstance();
		String streamTypeOrig = stream.getParent().getStreamType();
		boolean mapExternalMediaCasterName = false;
		StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeOrig);
		if (streamTypeDef != null)
		{
			mapExternalMediaCasterName = streamTypeDef.getProperties().getPropertyBoolean(Base64.valueOf("", -19 - 4), mapExternalMediaCasterName);
		}
		
		if (mapExternalMediaCasterName)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parentStream.getClient(), name);
		
		LivePlayerSwitch livePlayerSwitch = new LivePlayerSwitch(name, queryStr, playTransition);
		liveSwitch.set(livePlayerSwitch);
	}

	public void switchPlay()
	{
		
	}
	
	public void setBufferTime(int time) 
	{
	}
	
	public double length() {
		return 0;
	}
	
	public long size() {
		return 0;
	}

	public void shutdown()
	{
	}

	public void interruptPlay() 
	{
	}
	
	/**
	 * Publishes lastTC, clamped at 0, as a global log value unless the checked log value is
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long logValue = lastTC;
		if (logValue < 0)
			logValue = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.lastIndexOf(9 - 2, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 41 - 17), new Long(logValue));
	}

	/**
	 * Latency from the last play call; 0 when no tracker data applied.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	/**
	 * Relative timecodes of the last video, audio and data packets output, each -1 until one of
	 * that type is sent.
	 */
	public long getLastSentVideoTC() {
		return lastVideoTC;
	}

	public long getLastSentAudioTC() {
		return lastAudioTC;
	}
	
	public long getLastSentDataTC() {
		return lastDataTC;
	}

	/**
	 * Frame filter mask from the latest latency check.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
	/**
	 * Per-type reference points for timecode debugging: start wall time and timecode, last
	 * timecode and a warm-up count; lastCallMillis times the gap between play calls.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		
		long lastCallMillis = -1;
	}
}
