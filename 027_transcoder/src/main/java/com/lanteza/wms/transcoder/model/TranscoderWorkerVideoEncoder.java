/*
 * Encodes decoded video frames for one transcoder destination and forwards the encoded output, or
 * untouched pass-through packets, to the session's packet sorter or straight to the destination's
 * publisher. init reads the destination settings and registers a frame size with the shared video
 * session. setSourceVideoParams should run before setupEncoder, which configures the native
 * encoder in a fixed order and, in all cases, marks the session encode as set up. Producers queue
 * work through addEncoderFrame or addPassThroughPacket under the lock taken from the session video
 * object; run drains that queue, applies the skip and key-frame-only rules, feeds the native
 * encoder, and sends codec configuration ahead of frames while the destination asks for it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of the scaled frame buffer set for this encoder's frame size; stays -1 until
	 * setupEncoder finds the matching holder.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; stays -1 until videoEncoderAdd succeeds.
	 */
	private long encoderId = -1;
	/**
	 * Flags passed to videoEncoderSetDefaults; nothing in this class assigns it after
	 * construction.
	 */
	private long encodeFlags = 0;
	private long profileId = 0L;
	/**
	 * Pending work guarded by lock; each holder carries a decoded frame to encode, a pass-through
	 * packet, or both, and run handles them in FIFO order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Number of source frames dropped between encoded ones; the reported frame rate is divided by
	 * skipFrameCount + 1, so 30 fps with 2 skipped frames gives 10 fps.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastFrameIndex = -1L;
	/**
	 * When false, run forces its own key-frame cadence using keyFrameInterval instead of following
	 * the source.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * NAL unit length field size used to parse and rewrite SEI data in encoded H.264 packets;
	 * starts at 4 and is replaced by the value decoded from the AVCC record in
	 * sendH264CodecConfig.
	 */
	private int nalUnitLen = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * True until the caption-skip warning has been logged, so that warning appears once per
	 * encoder.
	 */
	private boolean warnedCea608Skip = true;
	/**
	 * Tracks whether the last videoEncoderAddFrame call succeeded; a warning is logged only on the
	 * change from success to failure, so a run of failures logs once.
	 */
	private boolean encodeAddOk = true;
	/**
	 * Same once-per-failure-run logging rule as encodeAddOk, for videoEncoderGetEncodedFrames.
	 */
	private boolean encodedFramesOk = true;
	
	public TranscoderWorkerVideoEncoder()
	{
	}

	/**
	 * Must run before setupEncoder: it caches the session objects, the sorter sender and the
	 * shared lock, and copies codec, profile, skip and key-frame settings from the destination.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		contextStr = Base64.endsWith(1241 / 207, "")+destinationVideo.getDestination().getName()+"";
		super.init(liveStreamTranscoder);

		destinationName = destinationVideo.getDestination().getName();
		TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();

		sessionVideo = this.transcodingSession.getSessionVideo();
		sourceVideo = source.getVideo();
		sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = this.transcodingSession.getSortAdderWorker(destinationName);
		// The lock comes from the session video object, so this worker serialises with everything
		// else that synchronises on that object's lock.
		this.lock = sessionVideo.getLock();
		
		this.passThrough = destinationVideo.isPassThrough();
		this.disabled = destinationVideo.isDisable();

		// Only destinations that really encode register a frame size; pass-through and disabled
		// ones leave frameSize null, and setupEncoder returns early for them.
		if (this.passThrough == false && this.disabled == false)
		{
			// This local codec id shadows the field and is the codec-dependent rounding value
			// handed to the frame size.
			int codecId = TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec());
			this.frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc(), codecId);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		// The textual profile is converted to the numeric id later passed to
		// videoEncoderSetDefaults.
		this.profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		this.codecId = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();
		this.sessionVideoEncode = sessionVideo.getEncode(destinationName);
		this.keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return this.passThrough;
	}

	/**
	 * Stores the decoded source dimensions and frame rate in the shared session under the lock;
	 * setupEncoder reads the frame rate from there.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}
	
	/**
	 * Configures the native encoder in order: buffer crop or source rect, add encoder, defaults,
	 * frame rate, bitrate, frame size, key-frame follow, GPU id, optional parameters, apply,
	 * optional parameter dump, initialize. Any nonzero native result logs a warning and stops
	 * setup, except a failed parameter set, which only logs. The finally block marks the encode
	 * set up and notifies the transcoder even after a failure, an exception or the early
	 * pass-through return.
	 */
	public void setupEncoder()
	{
		long result = 0L;
		
		try
		{
			if (destinationVideo.isPassThrough() || destinationVideo.isDisable())
				return;
			
			// Looks up the holder registered for frameSize in init; without it there is no buffer
			// index to encode from, so setup ends.
			TranscoderVideoFrameSizeHolder encoderFrameSize = sessionVideo.getEncoderFrameSize(this.frameSize);
			if (encoderFrameSize == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(20 - 11, "")+this.destinationName+Base64.endsWith(101 - 93, "")+frameSize.toString());
				return;
			}

			frameSizeIndex = encoderFrameSize.getFrameIndex();
			destinationVideo.setFrameSizeIndex(frameSizeIndex);
			
			int[] crop = destinationVideo.getCrop();
			int[] srcRect = destinationVideo.getSrcRect();
			double decoderFrameRate = sessionVideo.getDecoderFrameRate();
			
			// calc frame rate based on skip frames
			if (this.skipFrameCount > 0)
				decoderFrameRate = decoderFrameRate / (double) (this.skipFrameCount + 1);

			// Crop takes precedence: when both crop and srcRect are set, only the crop reaches the
			// native buffer.
			if (crop != null)
			{
				// The native call takes longs, so the four int values are widened one by one.
				long[] args = new long[4];
				for (int i = 0; i < 4; i++)
					args[i] = crop[i];

				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, args);
			}
			else if (srcRect != null)
			{
				long[] args = new long[4];
				for (int i = 0; i < 4; i++)
					args[i] = srcRect[i];

				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, args);
			}
			
			// The native add writes the new encoder id into this reference; the id is only read
			// when the result is 0.
			TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
			result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderIdRef);
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(57 * 9, "")+this.destinationName+JSON.concat("", 17 * 13)+FLVUtils.videoCodecToString(destinationVideo.getCodec()));
				return;
			}
			
			encoderId = encoderIdRef.value;

			// Maps the encoder id to the destination name so native log output can be attributed
			// to this destination.
			transcodingSession.addLogContextMap(Base64.endsWith(98 - 17, "")+encoderId, this.destinationName);
			
			doNativeLogging();
			
			// Defaults are set first so the frame rate, bitrate, size and other setters below
			// override them.
			result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encodeFlags);
			doNativeLogging();
			
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 56 + 78)+this.destinationName+Base64.endsWith(25 * 9, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 30 + 92)+result);
				return;
			}
			
			result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, decoderFrameRate);
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 66 - 24)+this.destinationName+JSON.concat("", 91 + 2)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 924 / 169)+result);
				return;
			}
			
			result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, destinationVideo.getBitrate());
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(121 - 108, "")+this.destinationName+Base64.endsWith(90 - 66, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.endsWith(9 - 51, "")+result);
				return;
			}
			
			result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, encoderFrameSize.getActualWidth(), encoderFrameSize.getActualHeight());
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1412 / 217, "")+this.destinationName+JSON.concat("", 57 + 38)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 17 * 11)+result);
				return;
			}

			result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, destinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(31 * 29, "")+this.destinationName+JSON.concat("", 554 / 98)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 1009 / 161)+result);
				return;
			}

			result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, destinationVideo.getGPUID());
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 57 - 11)+this.destinationName+Base64.endsWith(783 / 115, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.endsWith(7 * 59, "")+result);
				return;
			}
			
			// resolve parameters if needed
			Map<String, String> encodingParameters = destinationVideo.getEncodingParameters();
			// Free-form parameters are resolved against the codec and implementation; a failure to
			// set them is logged but, unlike the other steps, does not end setup.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> encodeParameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getCodec(), destinationVideo.getImplementation());
				if (encodeParameterList != null && encodeParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] encodeParameters = encodeParameterList.toArray(new TranscoderNativeParameterValue[encodeParameterList.size()]);
					result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, encodeParameters);
					doNativeLogging();
					if (result != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(389 / 125, "")+this.destinationName+Base64.endsWith(650 / 130, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 85 + 120)+result);
					}
				}
			}
			
			// apply parameters before initializing the encoder
			result = nativeSession.videoEncoderApplyParameters(nativeObj, encoderId);
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 1222 / 235)+this.destinationName+JSON.concat("", 7 * 43)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.endsWith(96 + 21, "")+result);
				return;
			}

			// When enabled, reads back the encoder's parameter values and logs them ordered by
			// setting index, since the TreeMap sorts the keys.
			if (destinationVideo.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> encodeParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getCodec(), destinationVideo.getImplementation(), true);
				if (encodeParameterList != null && encodeParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] encodeParameters = encodeParameterList.toArray(new TranscoderNativeParameterValue[encodeParameterList.size()]);
					result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, encodeParameters);
					doNativeLogging();
					if (result != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 35 * 61)+this.destinationName+JSON.concat("", 52 + 34)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 34 - 48)+result);
					}
					else
					{
						Map<Integer,TranscoderNativeParameterHolder> map = new TreeMap<Integer,TranscoderNativeParameterHolder>();
						for (int i = 0; i < encodeParameters.length; i++)
						{
							// Each returned entry is cast to TranscoderNativeParameterHolder to
							// reach its setting index, type, description and value.
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) encodeParameters[i];
							map.put(new Integer(holder.settingIndex), holder);
						}
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.endsWith(38 - 21, "")+this.destinationName+JSON.concat("", 81 - 33));
						for (int i : map.keySet())
						{
							TranscoderNativeParameterHolder holder = map.get(i);
							logger.info(JSON.concat("", 21 + 15)+holder.dataTypeToString()+Base64.endsWith(8 - 26, "")+holder.getDescription());
							logger.info(holder.getGroupName()+""+holder.getVariableName()+JSON.concat("", 13 + 119)+holder.valueToString());
						}
					}
				}
			}

			// Initialization comes last, after every parameter has been applied.
			result = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
			doNativeLogging();
			if (result != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-66 - 4, "")+this.destinationName+Base64.endsWith(5 - -63, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.concat("", 49 * 35)+result);
				return;
			}

			// set size fields
			synchronized(lock)
			{
				TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
				if (encode != null)
				{
					synchronized(encode.getLock())
					{
						encode.setEncoderWidth((int)encoderFrameSize.getActualWidth());
						encode.setEncoderHeight((int)encoderFrameSize.getActualHeight());
						encode.setEncoderFrameRate(decoderFrameRate);
					}
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-49 - -46, "")+this.destinationName+Base64.endsWith(3 * 53, "")+result);
		}
		finally
		{
			// Runs on success, on failure and on the early return, so anything waiting for setup
			// is always released.
			sessionVideoEncode.setSetup(true);
			this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}
	
	/**
	 * Builds a one-line summary of bitrate and codec details; for codec id 7 the profile and level
	 * are turned into names by the H.264 helpers, and other codecs print the raw numbers.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer msg = new StringBuffer();
		
		msg.append(Base64.endsWith(923 / 234, "")+this.destinationName+JSON.concat("", 47 - 9));
		msg.append(JSON.concat("", -30 - -51)+this.destinationVideo.getBitrate()+Base64.endsWith(921 / 200, ""));
		
		if (codecInfo != null)
		{
			msg.append(JSON.concat("", 1249 / 232)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+JSON.concat("", 674 / 201));
			msg.append(Base64.endsWith(11 + 60, "")+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+JSON.concat("", -19 - -1));
			msg.append(Base64.endsWith(59 * 37, "")+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+Base64.endsWith(33 - 24, ""));
			msg.append(Base64.endsWith(36 + 115, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.endsWith(-35 - 48, ""));
			msg.append(JSON.concat("", 511 / 95)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.endsWith(207 / 37, ""));
			msg.append(Base64.endsWith(15 - 21, "")+codecInfo.getFrameRate());
		}
		
		// Logging happens only while getAndSetLogStop returns false.
		if (this.destinationVideo.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(msg.toString()+"", null, Base64.endsWith(-59 - -42, ""), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues a pass-through packet and, still holding the lock, lets the base class schedule the
	 * worker if it is idle.
	 */
	public void addPassThroughPacket(AMFPacket passThroughPacket)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(passThroughPacket));
			this.runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame reference for encoding and schedules the worker under the same lock
	 * as the queue.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			this.runIfNeeded();
		}
	}

	/**
	 * The encode buffers form a ring: the frame number modulo the total buffer count picks the
	 * slot, so with 8 buffers frame 19 maps to slot 3.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame frame)
	{
		try
		{
			long result = 0L;
			
			result = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderId, (frame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames()), frameSizeIndex);
			doNativeLogging();
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.endsWith(41 * 19, "")+this.destinationName+Base64.endsWith(77 + 92, "")+result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(858 / 223, "")+this.destinationName+Base64.endsWith(39 * 21, "")+e.toString());
		}
	}
	
	/**
	 * Reports no work while inactive even if frames remain queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!this.active)
				return false;
			return this.frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Sends one encoded H.264 packet behind a 5-byte FLV video header, first copying caption SEI
	 * data from the matching source frame when enabled. Returns false only for an empty packet or
	 * an exception outside the send step; an exception while sending is logged and the method
	 * still returns true.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder frameHolder, TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;
			
			long timecodeOffset = packet.timecodeOffset;

			// handle cea 608 captions
			if (destinationVideo.isCopyCEA608CaptionsFromSourceStream())
			{
				// With frame skipping active, captions are not copied and a warning is logged
				// once.
				if (skipFrameCount > 0)
				{
					if (warnedCea608Skip)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(83 + 33, "")+this.destinationName+JSON.concat("", 3 * 43));
						warnedCea608Skip = false;
					}
				}
				else
				{
					// The source frame is looked up by the packet's timecode plus its composition
					// offset.
					TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode+packet.timecodeOffset);
					if (frameInfo != null)
					{
						List<? extends IPacketFragment> seiNALUnits = frameInfo.getSEINALUnits();
						if (seiNALUnits != null)
						{
							H264SEIMessage cea708Message = null;
							
							// Scans the source frame's SEI units for the first message of payload
							// type 4; an SEI unit that yields no messages ends the scan early.
							for (IPacketFragment seiNALUnit : seiNALUnits)
							{
								int sliceOffset = 0;
								H264SEIMessages messages = new H264SEIMessages();
								H264SEIMessages.extractSEIMessagesFromSEIUnit(messages, sliceOffset, seiNALUnit.getBuffer(), seiNALUnit.getOffset(), seiNALUnit.getLen());
								if (messages.isEmpty())
									break;
								
								int count = messages.getMessageCount();
								for (int i = 0; i < count; i++)
								{
									H264SEIMessage message = messages.getMessage(i);
									if (message.getPayloadType() == 4)
									{
										cea708Message = message;
										break;
									}
								}
								
								if (cea708Message != null)
									break;
							}
							
							
							// The encoded packet keeps at most one replaced message: the first
							// type-4 message already in it is removed, the source message is
							// added, and the SEI data is rewritten into a new buffer whose length
							// replaces packet.len.
							if (cea708Message != null)
							{
								// get all sei units
								H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen);
								if (messages != null)
								{
									int count = messages.getMessageCount();
									for (int i = 0; i < count; i++)
									{
										H264SEIMessage message = messages.getMessage(i);
										if (message.getPayloadType() == 4)
										{
											messages.removeMessage(i);
											break;
										}
									}
								}
								else
									messages = new H264SEIMessages();
								
								cea708Message.setSEIUnitID(-1);
								messages.addMessage(cea708Message);
								messages.setModified(true);
								
								packet.buffer = messages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen).toByteArray(true);
								packet.len = packet.buffer.length;
							}
						}
					}
				}
			}
			
            // FLV video tag header: byte 0 is frame type << 4 plus codec id (a key frame of codec
            // 7 gives 0x17), byte 1 set to 1 marks coded data, and bytes 2 to 4 hold the
            // composition offset big-endian, so an offset of 40 becomes 00 00 28.
            byte video4CC[] = new byte[5];
            video4CC[0] = (byte)((codecId) + (packet.frameType << 4));
            video4CC[1] = 1;
            video4CC[2] = (byte)((timecodeOffset >> 16) & 0xff);
            video4CC[3] = (byte)((timecodeOffset >> 8) & 0xff);
            video4CC[4] = (byte)(timecodeOffset & 0xff);
            
			try
			{
				// With a packet sorter the header and payload go as two fragments in a holder of
				// message type 9 (video) at the packet timecode; otherwise they are written
				// straight to the publisher under the destination lock.
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(video4CC, 0, video4CC.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					sorterSession.addVideoPacket(this.destinationName, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The total length is declared first, then the header and payload are
							// appended in that order.
							publisher.startVideoData((int)(packet.len + video4CC.length), packet.timecode);
							publisher.addVideoDataInc(video4CC, 0, video4CC.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(50 - 34, "")+this.destinationName+Base64.endsWith(37 * 33, "")+e.toString());
			}
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(127 - 111, "")+this.destinationName+Base64.endsWith(31 - 29, "")+e.toString());
		}
		
		return result;
	}

	/**
	 * Same path as H.264 frames, without caption handling and with a composition offset fixed at
	 * 0.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;
			
			long timecodeOffset = 0;

            byte video4CC[] = new byte[5];
            video4CC[0] = (byte)((codecId) + (packet.frameType << 4));
            video4CC[1] = 1;
            video4CC[2] = (byte)((timecodeOffset >> 16) & 0xff);
            video4CC[3] = (byte)((timecodeOffset >> 8) & 0xff);
            video4CC[4] = (byte)(timecodeOffset & 0xff);
            
			try
			{
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(video4CC, 0, video4CC.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					sorterSession.addVideoPacket(this.destinationName, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + video4CC.length), packet.timecode);
							publisher.addVideoDataInc(video4CC, 0, video4CC.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 680 / 179)+this.destinationName+JSON.concat("", 179 / 43)+e.toString());
			}
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 54 - -62)+this.destinationName+Base64.endsWith(-53 - 21, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * H.263 uses a one-byte header holding only frame type and codec id, with no packet type or
	 * composition offset.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;

            byte video4CC[] = new byte[1];
            video4CC[0] = (byte)((codecId) + (packet.frameType << 4));
            
			try
			{
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(video4CC, 0, video4CC.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					sorterSession.addVideoPacket(this.destinationName, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + video4CC.length), packet.timecode);
							publisher.addVideoDataInc(video4CC, 0, video4CC.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 31 * 45)+this.destinationName+JSON.concat("", -64 + 85)+e.toString());
			}
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(-14 - 50, "")+this.destinationName+JSON.concat("", 7 - 20)+e.toString());
		}
		
		return result;
	}
	
	/**
	 * The AMF packet data is forwarded as it stands at its absolute timecode, with no header added
	 * here.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
			TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addVideoPacket(this.destinationName, holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -19 - -9)+this.destinationName+Base64.endsWith(47 * 47, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * H.263 has no separate configuration to send; returning true lets run clear the destination's
	 * codec-config flag.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}
	
	/**
	 * Builds codec info for codec id 8 from the encoder frame size and the skip-adjusted decoder
	 * frame rate, publishes it to the session encode, the destination and listeners, then sends a
	 * config header.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder encoderFrameSize = sessionVideo.getEncoderFrameSize(this.frameSize);
			
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)encoderFrameSize.getActualWidth());
			codecInfo.setVideoHeight((int)encoderFrameSize.getActualHeight());
			codecInfo.setDisplayWidth((int)encoderFrameSize.getActualWidth());
			codecInfo.setDisplayHeight((int)encoderFrameSize.getActualHeight());
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (this.skipFrameCount > 0)
				frameRate = frameRate / (this.skipFrameCount +1);
			// The frame rate is stored only when positive, so an unknown rate of 0 is left unset.
			if (frameRate > 0.0)
				codecInfo.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
			
			logEncoderInfo();

			// The track data is produced after 5 reserved leading bytes, which are then filled as
			// a header: 24 is frame type 1 << 4 plus codec 8, and byte 1 set to 0 marks
			// configuration data.
			byte[] header = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
            header[0] = 24;
            header[1] = 0;
            header[2] = 0;
            header[3] = 0;
            header[4] = 0;

			try
			{
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(header, 0, header.length);
					sorterSession.addVideoPacket(this.destinationName, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(header.length), packet.timecode);
							publisher.addVideoDataInc(header, 0, header.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 43 * 39)+this.destinationName+Base64.endsWith(48 + 42, "")+e.toString());
			}		
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(766 / 119, "")+this.destinationName+JSON.concat("", 3 * 41)+e.toString());
		}

		return result;
	}
	
	/**
	 * Derives the H.264 configuration from an encoded frame: parameter sets are extracted, packed
	 * into an AVCC record, and that record is decoded again to read profile, level, sizes and
	 * frame rate. A null at any stage returns false so run retries with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;

			RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
			if (codecConfigInfo == null)
				return result;
			
			byte[] buff = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
			if (buff == null)
				return result;
			
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(buff, 0);
			if (configInfo == null)
				return result;
			
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setCodecId(7);
			codecInfo.setVideoLevel(configInfo.levelIDC);
			codecInfo.setVideoProfile(configInfo.profileIDC);
			codecInfo.setVideoWidth(configInfo.width);
			codecInfo.setVideoHeight(configInfo.height);
			codecInfo.setDisplayWidth(configInfo.displayWidth);
			codecInfo.setDisplayHeight(configInfo.displayHeight);
			codecInfo.setFrameRate(configInfo.frameRate);
			codecInfo.setCodecConfig(buff);

			// Later frames are parsed with the NAL length size taken from this configuration.
			nalUnitLen = configInfo.nalUnitLen;
			
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
			
			logEncoderInfo();
			
            byte video4CC[] = new byte[5];
            // Config header: 0x17 (key frame, codec 7), byte 1 set to 0 for configuration data,
            // and a zero composition offset.
            video4CC[0] = (byte)((codecId) + (1 << 4));
            video4CC[1] = 0;
            video4CC[2] = (byte)((0 >> 16) & 0xff);
            video4CC[3] = (byte)((0 >> 8) & 0xff);
            video4CC[4] = (byte)(0 & 0xff);
            
			try 
			{
				TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(video4CC, 0, video4CC.length);
					holder.addFragment(buff, 0, buff.length);
					sorterSession.addVideoPacket(this.destinationName, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(video4CC.length + buff.length), packet.timecode);
							publisher.addVideoDataInc(video4CC, 0, video4CC.length);
							publisher.addVideoDataInc(buff, 0, buff.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 874 / 242)+this.destinationName+Base64.endsWith(823 / 125, "")+e.toString());
			}
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 39 - -55)+this.destinationName+JSON.concat("", 125 - 12)+e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the video codec id on the publisher's stream, if a publisher exists.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}
	
	/**
	 * Each pass pops one holder under the lock. Because count is checked before the increment, one
	 * run handles up to maxCycleCount + 1 holders, then clears isRunning and calls runIfNeeded
	 * while still holding the lock so work queued meanwhile reschedules the worker.
	 */
	public void run()
	{
		int count = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				synchronized(lock)
				{
					boolean done = false;
					if (!active || count > maxCycleCount)
						done = true; 
					else
					{
						if (frameQueue.size() > 0)
						{
							encodeFrameHolder = frameQueue.remove(0);
							count++;
						}
						else
							done = true;					
					}
					if (done)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// this is an encode buffer that needs to be encoded
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;

					synchronized(lock)
					{
						// Static and per-session skip counts are added. Outside key-frame-only
						// mode, key frames are always encoded and other frames are dropped until
						// the skipped count reaches the limit: with a total of 2 and no key frames
						// the pattern is drop, drop, encode.
						int skipCnt = this.skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						int skipped = sessionVideoEncode.getFramesSkipped();
						boolean syncFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						
						// In key-frame-only mode non-key frames are dropped and the skip counter
						// is reset.
						if (syncFramesOnly)
						{
							// frame type 1 is a key frame
							if (encodeFrameHolder.encoderNextFrame.frameType != 1)
							{
								encodeFrame = false;
							}							
							skipped = 0;
						}
						else if (skipCnt > 0)
						{
							if (encodeFrameHolder.encoderNextFrame.frameType == 1 || skipped >= skipCnt)
							{
								skipped = 0;
							}
							else
							{
								skipped++;
								encodeFrame = false;
							}
						}
						else
							skipped = 0;
						
						// A disabled destination still updates the skip counter but encodes
						// nothing; the buffer is still released below.
						if (this.disabled)
							encodeFrame = false;
						
						sessionVideoEncode.setFramesSkipped(skipped);
					}
					
					if (encodeFrame)
					{
						try
						{
							TranscoderPacket packetListItem = null;
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							Iterator<TranscoderPacket> packetListIterator = null;
							
							long result = 0L;
							long timecode = 0L;
							long frameTypeSync = 0L;
							long encodeBufIndex = -1L;
							
							// The frame counter returned here drives the forced key-frame cadence
							// and the encode notifications.
							timecode = incFrameCount();
							
							// force a key frame (1) every keyFrameInterval frames, otherwise an inter frame (2)
							if (keyFrameIntervalFollowSource == false)
								frameTypeSync = (timecode % keyFrameInterval) == 0 ? 1L : 2L;
							
							encodeBufIndex = encodeFrameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames();
	    					this.sessionVideoEncode.notifyOnBeforeEncodeFrame(destinationVideo, timecode);							
							result = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encodeBufIndex, frameSizeIndex, frameTypeSync);
							doNativeLogging();
							// A failed add is still followed by fetching encoded frames, so output
							// already produced is not lost.
							if (result != 0L)
							{
								if (encodeAddOk == true)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.concat("", 88 + 115)+this.destinationName+JSON.concat("", 832 / 121)+result);
								encodeAddOk = false;
							}
							else
								encodeAddOk = true;
							
							// The encoder may return zero or several packets per input frame,
							// depending on what it has buffered.
							result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packetList);
							doNativeLogging();
							if (result != 0L)
							{
								if (encodedFramesOk == true)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.concat("", 33 - 41)+this.destinationName+Base64.endsWith(239 / 37, "")+result);
								encodedFramesOk = false;
							}
							else
								encodedFramesOk = true;
							
							// frame grab check
							if (destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabList = destinationVideo.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder fgh : frameGrabList)
								{
									TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
									frame.setWidth(fgh.width);
									frame.setHeight(fgh.height);

									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (encodeFrameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames()), frameSizeIndex, frame);
									
									if (frame.bytes != null)
									{
										TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(fgh, frame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
									}
								}
							}

	    					this.sessionVideoEncode.notifyOnAfterEncodeFrame(destinationVideo, timecode);
							
							packetListIterator = packetList.iterator();
							while(packetListIterator.hasNext())
							{
								packetListItem = packetListIterator.next();
								
								// While the destination wants codec config, it is sent from the
								// current packet before that packet; if building it fails the flag
								// stays set and this packet is not sent, so the next packet tries
								// again. Unknown codec ids clear the flag without sending config.
								boolean needsCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (needsCodecConfig)
								{
									this.setPublishCodec(codecId);
									
									switch(codecId)
									{
										case 7: // H264
											if (this.sendH264CodecConfig(packetListItem))
												needsCodecConfig = false;
											break;
										
										case 8: // VP8
											if (this.sendVP8CodecConfig(packetListItem))
												needsCodecConfig = false;
											break;
										
										case 9: // H263
											if (this.sendH263CodecConfig(packetListItem))
												needsCodecConfig = false;
											break;

										default:
											needsCodecConfig = false;
									}
									
									sessionDestination.setSendPublisherCodecConfigVideo(needsCodecConfig);
								}
								
								if (!needsCodecConfig)
								{
									// Codec ids other than 7, 8 and 9 produce no output here.
									switch(codecId)
									{
										case 7: 
											// H264
											sendH264Frame(encodeFrameHolder, packetListItem);
											break;
										
										case 8: 
											// VP8
											sendVP8Frame(packetListItem);
											break;

										case 9:
											// H263
											this.sendH263Frame(packetListItem);
											break;

									}
								}
							}
						}					
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(44 + 104, "")+this.destinationName+Base64.endsWith(25 * 9, "")+e.toString());
						}							
					}
					
					// The scaler is told this encoder is finished with the buffer even when the
					// frame was skipped, disabled or failed to encode.
					videoScaler.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);
				}
				// A holder carrying a pass-through packet is forwarded after any encode work for
				// the same holder.
				if (encodeFrameHolder.packet != null)
				{
					this.sendPassThroughPacket(encodeFrameHolder.packet);
				}
				// Runs after every holder, whether it was encoded, skipped or passed through.
				this.sessionDestination.sendOnMetadataUpdate();
				
			}
			catch (Exception e)
			{
				// Exceptions are logged and the loop continues with the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(43 + 18, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
