/*
 * Decodes incoming video packets through a native decoder session and forwards decoded frames to
 * the video scaler worker. Callers queue packets with handlePacket; run pulls them one at a time
 * under the shared lock, applies the key-frame filters and calls decodePacket outside the lock. A
 * codec config packet fills in codec info and, the first time, creates the native decoder, its
 * buffers, the encoder buffers and the encoders. A media packet is recorded in pendingFrames under
 * its presentation timecode and handed to the native decoder. Decoder output is then polled and
 * matched back to those entries by timecode before it goes to the scaler. init must run first,
 * because it installs the session video's lock and the workers used later.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
    /**
     * Supplies the source fourcc, GPU id, decode parameters and the flag that turns on parameter
     * logging when the decoder is created.
     */
    private TranscoderStreamSourceVideo streamSource = null;
    private TranscoderSessionVideo sessionVideo = null;
    private TranscoderWorkerVideoScaler videoScaler = null;
    /**
     * Both setup flags stay true until a codec config packet is handled, and decodePacket returns
     * before decoding any media packet while either one is set. decoderSetupPending is cleared
     * only when the session has encoders, so with none, media packets are never decoded.
     */
    private boolean decoderSetupPending = true;
    private boolean encoderSetupPending = true;
    /**
     * Frames sent to the native decoder and not yet matched to its output, keyed by presentation
     * timecode. A second frame with the same timecode replaces the first, and entries older than a
     * decoded timecode are dropped.
     */
    private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
    /**
     * The 150 here is replaced in init. When the map reaches this size and a key frame arrives,
     * the decoder is rebuilt. A value of zero or less turns that reset off.
     */
    private int pendingFrameLimit = 150;
    /**
     * A full copy of the last codec config packet, header included. It is replayed from offset 5
     * into a rebuilt decoder.
     */
    private byte[] codecConfigBytes = null;
    /**
     * Size of the NAL length prefix, taken from the AVC config. It is used to split SEI units, and
     * stays 4 until an AVC config has been parsed.
     */
    private int nalUnitLength = 4;
    
    /**
     * Counts every native decode call and is added to the context string, so log lines show how
     * far decoding has got.
     */
    private long decodeCount = 0;
    // warn-once flags for the frame rate fallbacks
    private boolean frameRateWarned = true;
    private boolean maxFrameRateWarned = true;
    
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
	    // The context string is set before super.init, and the lock is swapped for the session
	    // video's lock afterwards. From then on this worker, handlePacket and the session video
	    // all synchronize on one monitor.
	    contextStr = Base64.endsWith(53 * 21, "");
		super.init(liveStreamTranscoder);
        this.pendingFrameLimit = transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScaler = transcodingSession.getVideoScalerWorker();
	}
	
	@Override
	public String getContextStr()
	{
		// Adds the running native decode count to the base context, so two log lines from the same
		// worker can be told apart by progress.
		return contextStr+JSON.concat("", 46 - 26)+decodeCount;
	}
	
	/**
	 * First creates one buffer set per encoder frame, then adds a buffer for each encoder frame
	 * size at the size worked out from the decoded width and height, storing the index the native
	 * side returns. If creating the sets fails, no buffers are added. A single failed add leaves
	 * only that size without an index.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
        long decoderAddEncoderBufferSetStatus = 0;
		try
		{
		    decoderAddEncoderBufferSetStatus = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, this.sessionVideo.getEncoderTotalFrames());
		    this.doNativeLogging();
		}
		catch(Exception ex)
		{
		    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(-42 - 44, "")+ex.toString());
		}
		
		if (decoderAddEncoderBufferSetStatus != 0)
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 714 / 110)+this.sessionVideo.getEncoderTotalFrames());
	    }
		else
		{
		    try
	        {
	            for(TranscoderVideoFrameSizeHolder frameSizeInfo : this.sessionVideo.getEncoderFrameSizes())
	            {
	        	    frameSizeInfo.calculateActualSize(width, height);
	            	    
	        	    TranscoderLongByReference outFrameIndex = new TranscoderLongByReference();
	        	    // -1 is a sentinel. If the native add throws before writing an index, status
	        	    // can still hold 0 from the earlier step, and the negative index alone sends
	        	    // the loop to the warning branch.
	        	    outFrameIndex.value = -1;
	            	        
	        	    TranscoderVideoFrameSize frameSize = frameSizeInfo.getVideoFrameSize();
	            	            
	        	    try
	        	    {
	        	        decoderAddEncoderBufferSetStatus = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeInfo.getActualWidth(), frameSizeInfo.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), outFrameIndex); 
	        	        this.doNativeLogging();
	        	    }
	        	    catch(Exception ex)
	        	    {
	        	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 1105 / 160)+frameSizeInfo.toString()+Base64.endsWith(-14 - 46, "")+ex.toString());
	        	    }
	            	            	
	        	    if (decoderAddEncoderBufferSetStatus != 0 || outFrameIndex.value < 0)
	        	    {
	        	        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 24 + 21)+frameSizeInfo.toString()+Base64.endsWith(1122 / 172, ""));
	        	    }
	        	    else
	        	        frameSizeInfo.setFrameIndex(outFrameIndex.value);
	            }
	        }
	        catch(Exception ex)
	        {
	            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(-39 - 49, "")+ex.toString());
	        }
		}
	}
	
	/**
	 * Native setup runs in a fixed order: create, set GPU, set parameters, apply, optionally read
	 * them back, then initialize. A non-zero status only logs a warning and the next step still
	 * runs. An exception skips the remaining steps. firstCall is true only for the first codec
	 * config, so a rebuilt decoder logs neither parameters nor codec info.
	 */
	private final void createDecoder(int fourcc, boolean firstCall)
	{
	    try
	    {
			long status = 0;
			// Passes the codec type taken from the packet, the decoder implementation the
			// transcoder picks for that codec, and the configured source fourcc.
			status = this.nativeSession.videoDecoderCreate(this.nativeObj, fourcc, liveStreamTranscoder.getDecoderVideoImplementation(fourcc), this.streamSource.getFourcc());
		    this.doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 21 - 46)+status);
			}
		    
	        status = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSource.getGPUID());
            this.doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1329 / 208, "")+status);
            }
	        
	        Map nativeParameters = this.streamSource.getEncodingParameters();
	        // Custom decode parameters are pushed only when the stream source has a non-empty map
	        // that resolves to at least one value.
	        if (nativeParameters != null && nativeParameters.size() > 0)
	        {
	        	List<TranscoderNativeParameterValue> paramSets = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(nativeParameters, 0);
	        	if (paramSets != null && paramSets.size() > 0)
	        	{
	        		TranscoderNativeParameterValue[] paramArr = paramSets.toArray(new TranscoderNativeParameterValue[paramSets.size()]);
	        		status = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, paramArr);
		            this.doNativeLogging();
		            if (status != 0)
		            {
		                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(106 + 32, "")+status);
		            }		            
	        	}
	        }

            // Apply comes after the values are set and before initialize, so the native decoder
            // starts with the resolved parameters.
            status = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
            this.doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(568 / 169, "")+status);
            }
	        
	        // Reads current values back into a fresh list for logging. Each entry is cast to
	        // TranscoderNativeParameterHolder, so the list must hold only that type.
	        if (firstCall && this.streamSource.isLogDecodingParameters())
	        {
	        	List<TranscoderNativeParameterValue> paramSets = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
	        	if (paramSets != null && paramSets.size() > 0)
	        	{
	        		TranscoderNativeParameterValue[] paramArr = paramSets.toArray(new TranscoderNativeParameterValue[paramSets.size()]);
	        		status = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, paramArr);
		            this.doNativeLogging();
		            if (status != 0)
		            {
		                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-51 - -9, "")+status);
		            }		          
		            else
		            {
		            	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			        	logger.info(Base64.endsWith(787 / 202, ""));
			            for(int i=0;i<paramArr.length;i++)
			            {
			            	TranscoderNativeParameterHolder nativeParameterHolder = (TranscoderNativeParameterHolder)paramArr[i];
			            	logger.info(JSON.concat("", 61 * 51)+nativeParameterHolder.dataTypeToString()+Base64.endsWith(41 * 25, "")+nativeParameterHolder.getDescription());
			            	logger.info(nativeParameterHolder.getGroupName()+""+nativeParameterHolder.getVariableName()+Base64.endsWith(-27 - -57, "")+nativeParameterHolder.valueToString());
			            }
		            }
	        	}
	        }
	        
            status = this.nativeSession.videoDecoderInitialize(this.nativeObj);
            this.doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -56 - 6)+status);
            }
            
            // Logs codec, profile, level, coded and display sizes and frame rate once. For codec
            // id 7, profile and level are printed as H.264 names, and for others as raw numbers.
            // If no codec info was parsed, an empty description is logged.
            if (firstCall)
            {
                MediaCodecInfoVideo videoInfo = this.sessionVideo.getCodecInfo();
                // log video config
                StringBuffer sb = new StringBuffer();
                if (videoInfo != null)
                {
                    sb.append(Base64.endsWith(-55 - -32, "")+FLVUtils.videoCodecToString(videoInfo.getCodecId())+Base64.endsWith(92 + 120, ""));
                    sb.append(Base64.endsWith(239 / 52, "")+((videoInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(videoInfo.getVideoProfile()) : videoInfo.getVideoProfile()+"")+Base64.endsWith(3 * 15, ""));
                    sb.append(Base64.endsWith(-56 - -59, "")+((videoInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(videoInfo.getVideoLevel()) : videoInfo.getVideoLevel()+"")+JSON.concat("", 247 / 53));
                    sb.append(JSON.concat("", 23 + 27)+videoInfo.getVideoWidth()+""+videoInfo.getVideoHeight()+Base64.endsWith(66 + 27, ""));
                    sb.append(Base64.endsWith(3 - -48, "")+videoInfo.getDisplayWidth()+""+videoInfo.getDisplayHeight()+JSON.concat("", 61 * 57));
                    sb.append(JSON.concat("", 27 * 49)+videoInfo.getFrameRate());
                }
                
                WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
                logger.info(""+sb.toString()+"", null, Base64.endsWith(104 + 88, ""), "", 200, liveStreamTranscoder.getStreamName());
                this.streamSource.setLogStop(true);
            }
	    }
	    catch (Exception ex)
	    {
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(-61 - -22, "") + ex.toString());
	    }
	}
	
	/**
	 * Allocates the decoder's frame buffers. decodePacket later picks one of them with nextFrame
	 * modulo the same total.
	 */
	private final void createDecoderBuffers()
	{
	    try
	    {
	        long status = 0;
            status = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj,this.sessionVideo.getDecoderTotalFrames());
            this.doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(32 - 18, "")+status);
            }
	    }
	    catch (Exception ex)
	    {
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 38 + 32) + ex.toString());
	    }
	}
	
    @Override
    protected boolean isWorkWaiting()
    {
        // Reads the queue state under the lock that handlePacket and run use, so an inactive
        // worker never reports pending work.
        synchronized(lock)
        {
            if (!active)
                return false;
            
            return this.sessionVideo.isDecoderWorkWaiting();
        }
    }

    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
        // The packet is queued and runIfNeeded is called in one locked block, so run cannot finish
        // its empty-queue check between the two and leave this packet waiting.
        synchronized(lock)
        {
            TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(amfPacket);
            this.sessionVideo.addPacket(packetHolder);
            this.runIfNeeded();
        }
    }
    
    public void incDecoderCurrentFrame()
    {
        synchronized(lock)
        {
            // Moves the session's decoder frame counter, which getDecoderNextFrame reads in run,
            // and calls runIfNeeded so the worker checks for work again after the change.
            this.sessionVideo.incDecoderCurrentFrame();
            this.runIfNeeded();
        }
    }

	/**
	 * The outer loop restarts the inner one after an exception, so the only way out is an isDone
	 * exit. Each pass decides under the lock and then decodes outside it. While a packet is in
	 * process, no new packet is popped and decodePacket is called with null to keep draining
	 * decoder output.
	 */
	public void run()
	{
		int decodingCycleCount = 0;
		long lastNextFrame = -1;
		
		while(true)
		{
			try
	        {
	            while(true)
	            {
	                long nextFrame = -1;
	                AMFPacket amfPacket = null;
	                boolean isDone = false;
	                boolean doDecode = true;
	                
	                synchronized(lock)
	                {
	                    // decodingCycleCount carries across exception restarts and counts only
	                    // passes that decode. Once it passes maxCycleCount the worker stops and
	                    // runIfNeeded decides whether to start again.
	                    if (!this.active || decodingCycleCount > this.maxCycleCount)
	                    {
	                        isDone = true;
	                    }
	                    else
	                    {
	                        nextFrame = this.sessionVideo.getDecoderNextFrame();
	                        // A negative next frame means the session has no decoder frame to use
	                        // now, so the worker stops until incDecoderCurrentFrame or a new
	                        // packet starts it again.
	                        if (nextFrame < 0)
	                        {
	                            isDone = true;
	                        }
	                        else
	                        {
	                            // get packet
	                            if (!this.sessionVideo.isPacketInProcess())
	                            {
	                                TranscoderAMFPacketHolder amfPacketWrapper = this.sessionVideo.popPacket();
	                                if (amfPacketWrapper == null)
	                                {
	                                    isDone = true;
	                                }
	                                else
	                                {
	                                    amfPacket = amfPacketWrapper.packet;
	                                    
	                                    // Codec config packets are never filtered. With filter 1,
	                                    // a key frame K is decoded and the next non-key P1 is
	                                    // decoded because the last decoded frame was a key frame.
	                                    // P2 then sees the flag cleared by P1 and is dropped, and
	                                    // so is every later non-key frame until the next key
	                                    // frame.
	                                    if (amfPacket != null && !FLVUtils.isVideoCodecConfig(amfPacket))
	                                    {
	                                        // filter
	                                        boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	                                        boolean lastDecodeKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
	                                        int decoderFilter = this.sessionVideo.getDecoderFilter();
	                                        
	                                        // With waitForKeyFrame set, non-key frames are dropped
	                                        // and the first key frame clears the flag. Dropped
	                                        // packets never reach decodePacket, so they do not
	                                        // change the last-decode key frame state.
	                                        if (decoderFilter == 0xff || (decoderFilter == 1 && !isKeyFrame && !lastDecodeKeyFrame))
	                                            doDecode = false;
	                                        else if (this.sessionVideo.isWaitForKeyFrame())
	                                        {
	                                            if (isKeyFrame)
	                                                this.sessionVideo.setWaitForKeyFrame(false);
	                                            else
	                                                doDecode = false;
	                                        }
	                                    }
	                                }
	                            }

	                            // count decode cycles
	                            if (!isDone && doDecode)
	                                decodingCycleCount++;
	                        }
	                    }
	                    
	                    if (isDone)
	                    {
	                        // isRunning is cleared and runIfNeeded is called while still holding
	                        // the lock, so a packet queued at the same moment is not stranded.
	                        this.isRunning = false;
	                        this.runIfNeeded();
	                        return;
	                    }
	                }
	                
	                // Runs outside the lock so handlePacket can keep queueing while native
	                // decoding takes time.
	                if (doDecode)
	                    decodePacket(amfPacket, nextFrame);
				}
	        }
	        catch(Exception ex)
	        {
	            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(25 - 1, "")+ex.toString());
	        }
		}
    }
	
	/**
	 * Reads the frame rate from the RTP video track's info. It returns 0 when there is no stream,
	 * no RTP stream, no track or no value, or when the value does not parse as a double.
	 */
	private final double getTrackFrameRate()
	{
	    double frameRate = 0;
	    IMediaStream stream = this.liveStreamTranscoder.getStream();
	    if (stream != null)
	    {
	        RTPStream rtpStream = stream.getRTPStream();
	        if (rtpStream != null)
	        {
                RTPTrack track = rtpStream.getVideoTrack();
                if (track != null)
                {
                	String rateStr = track.getTrackInfo(JSON.concat("", 31 * 15));
                	if (rateStr != null)
                	{
	                	try
	                	{
	                		frameRate = Double.parseDouble(rateStr);
	                	}
	                	catch(Exception ex) {}
                	}
                }
	        }
	    }
	    
	    return frameRate;
	}
	
    /**
     * Does two jobs. If a packet is given, it handles codec config or submits the frame. It then
     * polls the native decoder for at most one output frame. When called with null, only the
     * polling step runs.
     */
    private final void decodePacket(AMFPacket amfPacket, long nextFrame)
    {
        try
        {
        	long currentDecoderFrame = 0;
            long totalDecoderFrames = this.sessionVideo.getDecoderTotalFrames();
        	
            if (amfPacket != null)
            {
                // Only packets of type 9, FLV video, are handled. Any other type returns without
                // polling the decoder.
                if (amfPacket.getType() == 9)
                {
                    boolean bPassthroughAll = false;
                    
                    // Every passthrough encoder gets the raw packet. If all encoders are
                    // passthrough, for example two encoders both marked passthrough, the frame is
                    // counted as sent, all encoder frames are marked done, and decoding is
                    // skipped. Codec config is still parsed.
                    if (this.sessionVideo.getPassThroughCount() > 0)
                    {
                    	int nonPassThroughCount = 0;
                		List<TranscoderWorkerVideoEncoder> videoEncoders = this.transcodingSession.getVideoEncoderWorkers();
                    	for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoders)
                    	{
	            	    	if (videoEncoder.isPassThrough())
	            	    	{
	            	    		videoEncoder.addPassThroughPacket(amfPacket);
	            	    	}
	            	    	else
	            	    		nonPassThroughCount++;
                    	}
	            	    
	            	    if (nonPassThroughCount == 0)
	            	    {
	            	    	this.sessionVideo.incDecoderSentFrames();
	            	    	this.sessionVideo.markEncoderAllFramesDone();
	            	    	bPassthroughAll = true;
	            	    }
                    }
                        
            	    boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
            	    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
            	    
            	    // Only media packets update this flag, which run's filter 1 reads for the next
            	    // packet.
            	    if (!isCodecConfig)
            	    {
            	    	this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
            	    }
            	    
            	    byte[] videoData = amfPacket.getData();
            	    int size = amfPacket.getSize();
            	    // The first 5 bytes are the FLV video tag header, so a packet of 5 bytes or
            	    // fewer has no payload and returns before polling.
            	    if (size <= 5)
                        return;
            		    
            	    long timecode = amfPacket.getAbsTimecode();
            	    long timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
            	    long frameType = FLVUtils.getFrameType(videoData[0]);
            	    int codecType = FLVUtils.getVideoCodec(videoData[0]);

            	    // Presentation timecode: an absolute timecode of 1000 with an offset of 66
            	    // gives 1066. This is the key later matched against the timecode the decoder
            	    // reports.
            	    timecode += timecodeOffset;
            	    
                    if (isCodecConfig)
            	    {
            	    	// load codec info
            	    	int videoWidth = 0;
                        int videoHeight = 0;
                        double videoFrameSize = 0d;
                        MediaCodecInfoVideo codecInfo = null;
                        
                    	// Codec 7 is parsed as an AVC config, 10 with the MPEG-4 parser and 11
                    	// with the MPEG-2 parser, all starting after the 5-byte header. Any other
                    	// codec, or a failed parse, leaves the size and rate at 0 and stores no
                    	// codec info.
                    	switch(codecType)
                    	{
                    	case 7:
	                        H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoData, 5); 
	            	        if (h264ConfigInfo != null)
	            	        {
	            	            this.sessionVideo.setDecoderConfigInfo(h264ConfigInfo);
	            	        
	            	            codecInfo = new MediaCodecInfoVideo();
	            	            byte[] config = new byte[videoData.length-5];
	            	            System.arraycopy(videoData, 5, config, 0, config.length);
	            	            codecInfo.setCodecId(codecType);
	            	        	codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
	            	    	    codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
	            	    	    codecInfo.setVideoWidth(h264ConfigInfo.width);
	            	    	    codecInfo.setVideoHeight(h264ConfigInfo.height);
	            	    	    codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
	            	    	    codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
	            	    	    codecInfo.setFrameRate(h264ConfigInfo.frameRate);
	            	            codecInfo.setCodecConfig(config);
	            	            
	            	            this.nalUnitLength = h264ConfigInfo.nalUnitLen;
	            	            // Display size, not coded size, becomes the source size for
	            	            // encoder buffers and encoder setup.
	            	            videoWidth = h264ConfigInfo.displayWidth;
	            	            videoHeight = h264ConfigInfo.displayHeight;
	            	            videoFrameSize = h264ConfigInfo.frameRate;
	            	            
	            	            this.sessionVideo.setCodecInfo(codecInfo);
	        	            	this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	            	        }
                    	break;
                    	case 10:
	                        MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length-5); 
	            	        if (mpeg4ConfigInfo != null)
	            	        {
	            	            this.sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);
	            	        
	            	            codecInfo = new MediaCodecInfoVideo();
	            	            byte[] config = new byte[videoData.length-5];
	            	            System.arraycopy(videoData, 5, config, 0, config.length);
	            	            codecInfo.setCodecId(codecType);
	            	        	codecInfo.setVideoLevel(mpeg4ConfigInfo.level);
	            	    	    codecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
	            	    	    codecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
	            	    	    codecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
	            	    	    codecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
	            	    	    codecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
	            	    	    codecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
	            	            codecInfo.setCodecConfig(config);
	            	            
	            	            videoWidth = mpeg4ConfigInfo.displayWidth;
	            	            videoHeight = mpeg4ConfigInfo.displayHeight;
	            	            videoFrameSize = mpeg4ConfigInfo.frameRate;
	            	            
	            	            this.sessionVideo.setCodecInfo(codecInfo);
	        	            	this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	            	        }
                    	break;
                    	case 11:
	                        MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length-5); 
	            	        if (mpeg2ConfigInfo != null)
	            	        {
	            	            this.sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
	            	        
	            	            codecInfo = new MediaCodecInfoVideo();
	            	            byte[] config = new byte[videoData.length-5];
	            	            System.arraycopy(videoData, 5, config, 0, config.length);
	            	            codecInfo.setCodecId(codecType);
	            	        	codecInfo.setVideoLevel(mpeg2ConfigInfo.level);
	            	    	    codecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
	            	    	    codecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
	            	    	    codecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
	            	    	    codecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
	            	    	    codecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
	            	    	    codecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
	            	            codecInfo.setCodecConfig(config);
	            	            
	            	            videoWidth = mpeg2ConfigInfo.displayWidth;
	            	            videoHeight = mpeg2ConfigInfo.displayHeight;
	            	            videoFrameSize = mpeg2ConfigInfo.frameRate;
	            	            
	            	            this.sessionVideo.setCodecInfo(codecInfo);
	        	            	this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	            	        }
                    	break;
                    	}
                    	
                        // Fallback order is config rate, then RTP track rate, then the source
                        // stream frame rate. Only the last fallback warns, and only once.
                        if (videoFrameSize <= 0)
                        {
                        	videoFrameSize = getTrackFrameRate();
	                        if (videoFrameSize <= 0)
	                        {
	                        	videoFrameSize = this.liveStreamTranscoder.getSourceStreamFrameRate();
	        	        	    if (this.frameRateWarned)
	        	        	    {
	        	        	        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 25 * 25)+this.liveStreamTranscoder.getContextStr()+JSON.concat("", 14 + 109)+videoFrameSize);
	        	        	        this.frameRateWarned = false;
	        	        	    }
	                        }
                        }
        	    		
        	    		double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
        	    		// A parsed rate above a positive maximum is replaced by the configured
        	    		// source rate, not capped. With a maximum of 60 and a parsed 120, the
        	    		// source stream frame rate is used.
        	    		if (maxFrameRate > 0.0 && videoFrameSize > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
        	    		{
        	    			videoFrameSize = this.liveStreamTranscoder.getSourceStreamFrameRate();
        	        	    if (this.maxFrameRateWarned)
        	        	    {
        	        	        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 25 * 61)+this.liveStreamTranscoder.getContextStr()+JSON.concat("", 31 - -51)+maxFrameRate+JSON.concat("", 21 * 47)+videoFrameSize);
        	        	        this.maxFrameRateWarned = false;
        	        	    }
        	    		}
        	    		
						// The whole packet, header included, is kept so the reset path can replay
						// it at offset 5.
						if (videoData != null && videoData.length > 5)
						{
							this.codecConfigBytes = new byte[videoData.length];
					    	System.arraycopy(videoData, 0, this.codecConfigBytes, 0, this.codecConfigBytes.length);
						}
						
						if (this.sessionVideo.getEncoderCount() > 0)
						{
	                		// Only the first config creates the decoder, its buffers and, when the
	                		// size is known, the encoder buffers. Later config packets are just
	                		// fed to the existing decoder.
	                		if (this.decoderSetupPending)
	                		{
	                            createDecoder(codecType, true);
	                            createDecoderBuffers();

	                            if (videoWidth > 0 && videoHeight > 0)
	                            	allocateEncoderBuffers(videoWidth, videoHeight);
	                            
	                            this.decoderSetupPending = false;
	                		}
	                		
	                        long nativeMethodStatus  = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, videoData, 5, size-5);
	                        this.doNativeLogging();
							// A rejected config returns before encoder setup, so encoders are set
							// up on a later config that the decoder accepts.
							if (nativeMethodStatus != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(27 * 3, "")+this.liveStreamTranscoder.getContextStr()+Base64.endsWith(1456 / 246, "")+nativeMethodStatus);
								return;
							}
						}
						
						// Encoders are set up once, using the size and rate from the config that
						// triggered it. These can be 0 when the codec was not parsed.
						if (this.encoderSetupPending)
        	    		{
        	        	    List<TranscoderWorkerVideoEncoder> videoEncoders = this.transcodingSession.getVideoEncoderWorkers();
        	            	for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoders)
        	            	{
        	                	videoEncoder.setSourceVideoParams(videoWidth, videoHeight, videoFrameSize);
        	            	    videoEncoder.setupEncoder();
        	            	}
        	            	
        	            	this.encoderSetupPending = false;
        	    		}
            	    }
		 		    	   
					// Media frames are decoded only after both setups are done and when at least
					// one encoder needs decoded output. Everything else returns before polling.
					if (!bPassthroughAll && !isCodecConfig && !this.decoderSetupPending && !this.encoderSetupPending)
					{
						// The reset happens only on a key frame, so the rebuilt decoder starts on
						// one. With a limit of 150, a key frame arriving with 150 pending clears
						// them, rebuilds the decoder and replays the stored config. A non-key
						// frame with 200 pending does not.
						if (this.pendingFrameLimit > 0 && isKeyFrame && this.pendingFrames.size() >= this.pendingFrameLimit)
						{
							// reset decoder
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(63 * 11, "")+this.liveStreamTranscoder.getContextStr()+JSON.concat("", 62 - -35)+this.pendingFrames.size()+JSON.concat("", 14 - 4)+this.pendingFrameLimit+Base64.endsWith(-17 - -54, ""));
							
							this.pendingFrames.clear();
							
			                createDecoder(codecType, false);
			                if (this.codecConfigBytes != null)
			                {
			                    long nativeMethodStatus  = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.codecConfigBytes, 5, this.codecConfigBytes.length-5);
			                    this.doNativeLogging();
			    				if (nativeMethodStatus != 0)
			    				{
			    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 795 / 149)+this.liveStreamTranscoder.getContextStr()+Base64.endsWith(31 * 9, "")+nativeMethodStatus);
			    				}
			                }
						}
				         
						this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSource, this.frameCount); 
						
		    			TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
		    			decodedFrame.timecode = timecode;
			    		decodedFrame.frameType = frameType;
			    		
			    		TranscoderVideoFrameInfo frameInfo = null;
		    		    // SEI units are pulled out only for H.264 when extraction is enabled,
		    		    // using the NAL prefix length from the last AVC config. Frame info is
		    		    // created only when at least one unit is found.
		    		    if (codecType == 7 && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
			    	    {
		    		    	List seiNALUnits = new ArrayList();
		    		    	H264Utils.getSEINALUnits(videoData, 5, size-5, seiNALUnits, this.nalUnitLength);
		    		    	if (seiNALUnits.size() > 0)
		    		    	{
		    		    		if (frameInfo == null)
		    		    			frameInfo = new TranscoderVideoFrameInfo(decodedFrame);

		    		    		frameInfo.setSEINALUnits(seiNALUnits);
		    		    	}
			    	    }
		    		    
		    		    if (frameInfo != null)
		    		    {
		    		        // Frame info is stored on the stream source by presentation timecode,
		    		        // and the stored set is trimmed after each addition.
		    		        this.streamSource.putFrameInfo(timecode, frameInfo);
		    		        this.streamSource.trimFrameInfo();
		    		    }
		    		    
		    		    // push frame
		    		    this.pendingFrames.put(new Long(timecode), decodedFrame);
						
                        this.nativeSession.videoDecoderAddFrame(this.nativeObj, videoData, 5, size-5, timecode, frameType);
                        this.doNativeLogging();
						
						// While this is set, run stops popping packets and keeps calling
						// decodePacket with null, so decoder output is drained before the next
						// input.
						this.sessionVideo.setPacketInProcess(true);
						
						this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSource, this.frameCount);
						
						// Counts submitted frames and is passed to the before and after decode
						// notifications.
						this.frameCount++;
					}
					else
						return;
                }
                else
                    return;
            }
            
            // loop until all frames decoded
            TranscoderDecodedFrame pendingFrame = null;
            TranscoderLongByReference decodeFrameFlags = new TranscoderLongByReference();
            TranscoderLongByReference decodeFrameTimecode = new TranscoderLongByReference();

            int decodeFrameCount = 0;
            
            while(true)
            {
                // fail safe
                if (!isActive())
                {
                    this.sessionVideo.setPacketInProcess(false);
                    return;
                }
                
            	// At most 100 native decode calls are made per call. Reaching that limit clears
            	// the in-process flag so run can move on to new packets.
            	if (++decodeFrameCount > 100)
            	{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 43 * 27)+this.liveStreamTranscoder.getContextStr()+Base64.endsWith(-2 - 3, ""));
            		this.sessionVideo.setPacketInProcess(false);
            		return;
            	}
            	
            	decodeFrameFlags.value = 0l;
            	decodeFrameTimecode.value = -1;
            	// Maps the session counter onto a decoder buffer slot, for example 17 with 8
            	// buffers gives slot 1. The total must be positive, or the modulo throws and the
            	// outer catch logs it.
            	currentDecoderFrame = nextFrame % totalDecoderFrames;
            	
                long nativeMethodStatus = this.nativeSession.videoDecoderDecode(this.nativeObj, currentDecoderFrame, decodeFrameFlags, decodeFrameTimecode);
                this.doNativeLogging();
                this.decodeCount++;
                
                // A native error ends this call and clears the in-process flag. Frames still in
                // pendingFrames wait for later matches or a reset.
                if (nativeMethodStatus != 0)
                {
					this.sessionVideo.setPacketInProcess(false);
					return;
                }
            
                boolean endOfStream = false;
                
                // Either flag bit ends polling and clears the in-process flag, so run pops the
                // next packet.
                if ((decodeFrameFlags.value & 0x1) == 1 || (decodeFrameFlags.value & 0x40) == 0x40)
                {
            	    this.sessionVideo.setPacketInProcess(false);
            	    endOfStream = true;
                }
                
                // When both bits are set, the decoder reports a frame with a timecode. Given
                // pending 1000, 1033 and 1066 and a reported 1033, the headMap clear drops 1000,
                // 1033 is removed and forwarded, and 1066 stays. An unmatched timecode forwards
                // nothing.
                if ((decodeFrameFlags.value & 0x2) == 2 && (decodeFrameFlags.value & 0x4) == 4)
                {
                    if(decodeFrameTimecode.value != -1)
                    {
                    	Long timecode = new Long(decodeFrameTimecode.value);
                    	
                    	// drop frames older than the decoded one
						SortedMap<Long, TranscoderDecodedFrame> skippedFrames = this.pendingFrames.headMap(timecode);
						if (skippedFrames.size() > 0)
							skippedFrames.clear();
                    	
                        pendingFrame = this.pendingFrames.remove(timecode);
                    }
                        
                    boolean isKeyFrame = false;

                    if((decodeFrameFlags.value & 0x8) == 0x8)
                        isKeyFrame = true;

            		// push buffer into the downline process
            		synchronized(lock)
            		{
            			// Polling stops after one output frame, but the in-process flag stays set,
            			// so run calls back with null to fetch more output.
            			endOfStream = true;
            			
                	    if (pendingFrame != null)
                	    {
	                	    // increment sent frame count
	                	    this.sessionVideo.incDecoderSentFrames();
	                	    
	                	    // The frame carries the slot counter it was decoded under, so the
	                	    // scaler can tell which decoder buffer holds it.
	                	    if (this.videoScaler != null)
	                	    {
	                	    	pendingFrame.decoderNextFrame = nextFrame;
	                	    	this.videoScaler.addDecodedFrame(pendingFrame);
	                	    }
                	    }
            		}
                }
                
                if (endOfStream)
                	break;
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 29 * 41)+this.liveStreamTranscoder.getContextStr()+JSON.concat("", 615 / 102)+ex.toString());
        }
	}
}
