/*
 * Re-encodes the video packets of a VOD rendition and writes the results back into the same AMF
 * packets. transcode is the main path. It takes settings from the JSON in transcoderData, or from
 * the template destination when there is none. It gathers the non-config frames into
 * TranscoderPackets, runs them through a TranscoderVODEncoder or a short-lived native instance,
 * and then rewrites each input packet and the codec config packet from the output. transcode2 is a
 * frame-by-frame path: it drives the native decoder and encoder step by step and dumps the source
 * NAL units to a file. Both paths share nativeSession and instanceHandle, which init creates and
 * shutdown releases, and doNativeLogging must follow native calls to flush their queued log
 * statements.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination 
{
	/**
	 * Appended after the session's context string in getContextStr, so it labels the log lines and
	 * native log statements of this destination.
	 */
	private String name=FileChunk.lastIndexOf(42 - 33, "");
	/**
	 * Must be set before any logging path runs, because getContextStr dereferences it and a null
	 * session makes that call throw.
	 */
	private TranscoderVODSession session = null; 
	/**
	 * When non-null, transcode parses this as JSON settings and ignores the template destination;
	 * when null, fillTranscoderSettings supplies the settings instead.
	 */
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * These three flags are cleared after their first use in transcode2, so that init, decoder
	 * setup and encoder setup run once per instance there; transcode does not read them.
	 */
	private boolean initRequired = true;
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	
	/**
	 * Created by init; a zero instanceHandle means there is no native instance, and shutdown only
	 * destroys a non-zero handle.
	 */
	private TranscoderSessionNative nativeSession = null;
	private long instanceHandle = 0;
	
	/**
	 * Receives the buffer id from videoEncoderBufferAdd in allocateEncoderBuffers.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	
	/**
	 * Passed as the second out reference to videoDecoderDecode in transcode2.
	 */
	private TranscoderLongByReference scratchRef = new TranscoderLongByReference();
	/**
	 * Filled from the decoded codec config in transcode2; setupEncoder reads its frame rate, so if
	 * no config decoded the call throws there and is caught and logged by setupEncoder.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	// the template destination that this VOD destination renders, and its video frame size for the source
	private TranscoderStreamDestination streamDestination = null;
	private boolean audioOnly = false;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	
	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public void setStreamDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	/** true when the chunks of this destination carry video that is encoded anew */
	public boolean isVideoTranscode()
	{
		TranscoderStreamDestinationVideo video = streamDestination == null ? null : streamDestination.getVideo();
		// Example: a template whose video is marked passthrough returns false, so
		// fillTranscoderSettings leaves videoCodec at the -1 default and transcode skips encoding.
		return !audioOnly && video != null && !video.isPassThrough() && !video.isDisable();
	}

	/** the video settings of the template destination, at the frame size worked out for the source */
	public void fillTranscoderSettings(TranscoderNativeVODTranscoderSettings settings)
	{
		// Returning early keeps the defaults set by transcode, including videoCodec -1, which
		// makes transcode leave the packets unchanged.
		if (!isVideoTranscode())
			return;
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		settings.videoCodec = video.getCodec();
		settings.videoImplementation = video.getImplementation();
		settings.videoGPUID = video.getGPUID();
		// The profile name is mapped to the numeric id that the native settings expect.
		settings.videoProfile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
		settings.videoFitMode = video.getFrameSizeFitMode();
		settings.videoBitrate = video.getBitrate();
		// Without a holder, width and height stay 0, and transcode then skips encoding because it
		// needs both to be positive.
		if (videoFrameSizeHolder != null)
		{
			// The holder's actual size is cast to int, which drops any fractional part.
			settings.videoWidth = (int)videoFrameSizeHolder.getActualWidth();
			settings.videoHeight = (int)videoFrameSizeHolder.getActualHeight();
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	public String getContextStr()
	{
		// The session context comes first, then this destination's name; the result prefixes log
		// lines and is substituted into native log statements.
		return session.getContextStr()+""+name;
	}
	
	/**
	 * Drains the log statements the native instance queued since the last call and sends them to
	 * the server logger, so each message appears next to the step that produced it; the methods
	 * here call it after their native calls.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatementList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle,logStatementList);
		if (logStatementList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logStatementList)
			{
				String contextSTR = Base64.valueOf("", -57 - -10);
				// Statements with a non-negative context type get this destination's context
				// string; the others keep the default set just above.
				if (logStatement.contextType >=0)
					contextSTR = getContextStr();
				// A prefix is prepended, and a placeholder inside the native text is replaced with
				// the context chosen above.
				logStatement.statement = Base64.valueOf("", 785 / 150)+logStatement.statement.replace(FileChunk.lastIndexOf(236 / 41, ""), contextSTR);

				// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level falls
				// through the switch and is not logged.
				switch (logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;						
				}				
			}
		}		
	}

	public void shutdown()
	{
		try
		{
			// The handle is reset to zero only when destroyInstance returns normally, so a second
			// call is a no-op; if destroyInstance throws, the old handle is kept and the exception
			// is logged.
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.lastIndexOf(-17 - 26, "")+getContextStr()+Base64.valueOf("", 61 - 35) +e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a new native session and instance. It does not destroy an earlier instance itself;
	 * transcode follows each init with shutdown.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1237 / 185)+getContextStr()+Base64.valueOf("", 39 - 45));
				return;
			}
			this.instanceHandle = nativeSession.createInstance();
			doNativeLogging();
			// doNativeLogging has already run above, so any native messages about a failed
			// creation are logged before this warning.
			if (this.instanceHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(101 + 126, "")+getContextStr()+Base64.valueOf("", 207 / 60));
				return;
			}
			
			String l = (String)MediaStreamBase.sinfo.get("");
			// The challenge-response exchange below runs only when this check on values in
			// MediaStreamBase.sinfo succeeds; otherwise init finishes with a plain instance.
			if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),l).indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(712 / 110, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
			{
				TranscoderLongByReference license_challenge_refL = new TranscoderLongByReference();
				
				// The native instance writes a 64-bit challenge value into this reference.
				nativeSession.getLicenseChallenge(instanceHandle,license_challenge_refL);		
				
				byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				
				// The challenge is split into 8 bytes, and bytes 3 and 5 choose the start offsets
				// into the challenge and into the 16-byte key.
				byte[] L = BufferUtils.longToByteArray(license_challenge_refL.value);
				
				int offA = ((int)L[3]) & 0xff;
				int offB = ((int)L[5]) & 0xff;
				
				// XORs 16 key bytes into the 8 challenge bytes, wrapping around so each challenge
				// byte is changed twice; for example, offA 6 and offB 2 start with L[6]^=key[2],
				// then L[7]^=key[3], then L[0]^=key[4].
				for(int i=0; i<16; i++)
					L[(offA+i)%8] = (byte)(L[(offA+i)%8] ^ key[(offB+i)%16]);
				
				// The changed bytes are packed back into a long and handed to the instance as the
				// response.
				nativeSession.setLicenseResponse(instanceHandle,BufferUtils.byteArrayToLong(L));					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.valueOf("", 41 - 20) + getContextStr() + FileChunk.lastIndexOf(28 + 31, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the native video decoder, sets GPU id -1, initializes it and creates its buffers, in
	 * that order. A non-zero status from any step is only logged, so the later steps still run.
	 */
	private final void setupDecoder(int videoCodecId)
	{
		try
		{
			long info = 0;
			int codecType = videoCodecId;
			int p1 = 0;
			int p2 = 842094169;
			
			info = nativeSession.videoDecoderCreate(instanceHandle, codecType, p1, p2);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 55 * 55) + info);
			}		
			
			long gpu_id = -1;
			info = nativeSession.videoDecoderSetGPUID(instanceHandle, gpu_id);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(15 * 57, "") +info);
			}	
			
			info = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(28 - 30, "")+info);
			}		
			
			// A single decoder buffer set is requested.
			int maxBufferID = 1;
			info = nativeSession.videoDecoderBuffersCreate(instanceHandle,maxBufferID);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 41 - -6) + info);
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", -64 - 6)+e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Creates the encoder buffer sets, then adds one buffer at a fixed 800x600. A non-zero status
	 * from the set creation stops before the add, but if that call throws, info stays 0 and the
	 * add still runs.
	 */
	public void allocateEncoderBuffers()
	{
		long info = 0;		
		try
		{
			int max_extra_strides = 1;
			info = nativeSession.videoEncoderBufferSetsCreate(instanceHandle,max_extra_strides);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(18 - 21, "")+e.toString());
		}
		
		if (info != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(31 * 51, ""));
			return;
		}			
		
		try
		{
			// -1 marks that no buffer id has been returned yet, so a failed add leaves this value
			// in place.
			encoderBufferRef.value = -1;		
			
			int width = 800;
			int height = 600;
			int order = 5;
			int format = 842094169;
			
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, order, format, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(49 * 41, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(-10 - -48, "") +e.toString());
			e.printStackTrace();
		}		
	
	}

	/**
	 * Adds an encoder for the codec, then applies defaults, the frame rate from codecInfo, a fixed
	 * 800000 bitrate, an 800x600 size, key-frame follow and GPU id -1, and finally initializes it.
	 * The first non-zero status logs and returns, which leaves the encoder uninitialized.
	 */
	public void setupEncoder(int videoCodecId)
	{
		long info = 0;		
		try
		{
			TranscoderLongByReference encoderRef = new TranscoderLongByReference();
			int codecType = videoCodecId;
			int frame_size_buffer_id = 0;
			
			// Buffer id 0 ties the encoder to the first buffer added in allocateEncoderBuffers,
			// which transcode2 calls just before this method.
			info = nativeSession.videoEncoderAdd(instanceHandle, codecType, frame_size_buffer_id, encoderRef);
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -60 - 30) + name + Base64.valueOf("", 103 - 33) + FLVUtils.videoCodecToString(codecType));
				return;
			}		
			// The encoder id returned through the reference addresses every configuration call
			// that follows.
			long encoder = encoderRef.value;		
			doNativeLogging();
			
			int vQuality = 0;
			
			info = nativeSession.videoEncoderSetDefaults(instanceHandle, encoder,vQuality,0);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 402 / 80) + name + Base64.valueOf("", 1066 / 183) + FLVUtils.videoCodecToString(codecType) + Base64.valueOf("", 103 + 43) + info);
				return;
			}		
				
			// Throws when codecInfo is still null; the catch below logs that case.
			info = nativeSession.videoEncoderSetFrameRate(instanceHandle, encoder, codecInfo.getFrameRate());
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(5 * 33, "") + name + FileChunk.lastIndexOf(59 * 5, "") + FLVUtils.videoCodecToString(codecType) + FileChunk.lastIndexOf(1076 / 232, "") + info);
				return;
			}		

			info = nativeSession.videoEncoderSetBitrate(instanceHandle, encoder,800000);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(61 * 59, "") + name + Base64.valueOf("", -43 - 25) + FLVUtils.videoCodecToString(codecType) + FileChunk.lastIndexOf(-57 - -38, "") + info);
				return;
			}		

			int width = 800;
			int height = 600;			
			info = nativeSession.videoEncoderSetFrameSize(instanceHandle, encoder, width, height);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(48 + 14, "") + name + Base64.valueOf("", 25 + 1) + FLVUtils.videoCodecToString(codecType) + Base64.valueOf("", 22 - -17) + info);
				return;
			}
			
			long follow = 1;
			info = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoder, follow);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1136 / 191) + name + Base64.valueOf("", 24 + 68) + FLVUtils.videoCodecToString(codecType) + Base64.valueOf("", 33 * 25) + info);
				return;
			}		
			
			long gpu_id = -1;
			info = nativeSession.videoEncoderSetGPUID(instanceHandle, encoder, gpu_id);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(996 / 244, "") + name + FileChunk.lastIndexOf(975 / 154, "") + FLVUtils.videoCodecToString(codecType) + Base64.valueOf("", 54 + 122) + info);
				return;
			}		
			
			info = nativeSession.videoEncoderInitialize(instanceHandle, encoder);
			doNativeLogging();
			if (info != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -26 - 57) + name + Base64.valueOf("", 34 - -33) + FLVUtils.videoCodecToString(codecType) + FileChunk.lastIndexOf(10 - 4, "") + info);
				return;
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1464 / 251) + name + FileChunk.lastIndexOf(55 * 35, "") + info);
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts transcode2 calls. The count is part of the dump file name, so each call writes a
	 * separate file.
	 */
	int transcodeCount = 0;
	
	/**
	 * Decodes and re-encodes one frame at a time through the native decoder and encoder calls and
	 * replaces the data of the source packets with the encoded frames. Along the way it writes the
	 * source video to a dump file as NAL units, each preceded by 0 0 0 1.
	 */
	public void transcode2(List<AMFPacket> videoFrames)
	{
		AMFPacket codecConfig = null;
		
		// The codec id is fixed at 7, which the comment in transcode notes as H.264.
		int videoCodecId = 7;

		// Holds source packets still waiting for encoded output, in input order; each encoded
		// frame replaces the oldest one.
		List<AMFPacket> packetsToConvert = new ArrayList<AMFPacket>();

		String destFileBase = Base64.valueOf("", -14 - 45);
		
		transcodeCount++;
		
		long t1 = System.currentTimeMillis();
	
		byte[] nal_bytes = null;
		
		// Dump video file
		
		RandomAccessFile file_out = null;
		
		try
		{
			// The file name is a base, the call count and a suffix, so repeated calls never share
			// a file.
			file_out = new RandomAccessFile(destFileBase + Base64.valueOf("", 335 / 97) + transcodeCount + Base64.valueOf("", 765 / 165), Base64.valueOf("", 994 / 181));			
			
			// Runs init only on the first call for this instance; later calls reuse the same
			// native instance.
			if (initRequired)
			{
				init();
				initRequired = false;
			}
						
			for (AMFPacket amfPacket : videoFrames)
			{
				int packetType = amfPacket.getType();

				long videoTimeCode = amfPacket.getAbsTimecode();
				int payloadSize = amfPacket.getSize();
				byte[] payloadData = amfPacket.getData();
				
				// 9 = video
				if (packetType != 9)
					continue;

				long timeCodeOffset = 0;
				
				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					codecConfig = amfPacket;

					if (file_out != null)
					{										
						// Splits the AVCC record that follows the 5-byte FLV video header into its
						// SPS and PPS list; only the first PPS is used.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(payloadData, 5, payloadSize - 5);
						if (parts != null)
						{
							byte[] config = (byte[])parts.ppss.get(0);
							// The layout is a 0 0 0 1 prefix, a two-byte unit whose first byte is
							// 9, another prefix, the SPS, a prefix and the PPS; for example, a
							// 20-byte SPS and a 4-byte PPS give 10+20+4+4 = 38 bytes. Byte 5 is
							// filled in per frame later.
							byte[] ocl = new byte[10 + parts.sps.length + 4 + config.length];
							int index;
							
							index = 0;
							ocl[index+3] = (byte)1;
							index+=4;
							ocl[index] = (byte)9;
							index+=2;
							ocl[index+3] = (byte)1;
							index+=4;
							System.arraycopy(parts.sps, 0, ocl, index, parts.sps.length);
							index+=parts.sps.length;
							ocl[index+3] = (byte)1;
							index+=4;
							System.arraycopy(config, 0, ocl, index, config.length);
							index+=config.length;	
							
							nal_bytes = ocl;	  
						}
					}
					
					// Records the source stream's level, profile, size and frame rate, plus the
					// config bytes after the header; setupEncoder later reads the frame rate from
					// here.
					H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(payloadData, 5);
					if (codecConfigInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] codecConfigData = new byte[payloadData.length - 5];
						System.arraycopy(payloadData, 5, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecId(videoCodecId);
						codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						codecInfo.setVideoWidth(codecConfigInfo.width);
						codecInfo.setVideoHeight(codecConfigInfo.height);
						codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						codecInfo.setFrameRate(codecConfigInfo.frameRate);
						codecInfo.setCodecConfig(codecConfigData);
					}

					// Decoder and encoder setup wait for the first codec config, because the
					// encoder needs codecInfo's frame rate.
					if (decoderSetupPending)
					{
						setupDecoder(videoCodecId);
						decoderSetupPending = false;
					}
					
					if (encoderSetupPending)
					{
						allocateEncoderBuffers();
						setupEncoder(videoCodecId);
						encoderSetupPending = false;
					}
					
					// A failed config decode skips to the next packet; the setup above has already
					// run by then.
					long info = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, payloadData,5, payloadSize - 5);
					doNativeLogging();					
					if (info != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -46 - 29)+getContextStr()+Base64.valueOf("", 35 - 23)+info);
						continue;
					}										
				}
				else
				{
					boolean vKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					int frame_type = FLVUtils.getVideoFrameType(amfPacket);			
					
					if (nal_bytes != null && file_out != null)
					{
						// Sets byte 5 of the prepared header from the FLV frame type: 1, 2 and 3
						// give 16, 48 and 80, and any other type keeps the previous value.
						switch (frame_type)
						{
							case 1:
								nal_bytes[5] = 16;
								break;
							case 2:
								nal_bytes[5] = 48;
								break;
							case 3:
								nal_bytes[5] = 80;
								break;
							default:
								break;
						}
						
						// The parameter-set header is written before every frame, not just once.
						file_out.write(nal_bytes);
						
						int index = 5; 

						// Walks the length-prefixed NAL units after the 5-byte header and writes
						// each one behind the 0 0 0 1 prefix. The walk stops at the first length
						// that would run past payloadSize. Example: payloadSize 25 with one
						// 16-byte unit reads the length at 5, moves to 9, fits because 9+16=25,
						// and ends at 25.
						do
						{
							if (index + 4 > payloadSize)
								break;
							
							int nal_len = BufferUtils.byteArrayToInt(payloadData, index, 4);
							index+=4;
							if (index + nal_len > payloadSize)
								break;
							file_out.write(nal_bytes, 0, 4);
							file_out.write(payloadData, index, nal_len);
							index+=nal_len;
						}
						while(index < payloadSize);
						
					}
					
					long result = 0;
					long videoDecoderId = 0;
					long decodeJobId = 0;
					long fmat = 0;
					long encoderBufferId = 0;
					List<TranscoderPacket> encodedFrameList = new ArrayList<TranscoderPacket>();				
	
					// The frame goes to the decoder without its 5-byte header, along with its
					// timecode and FLV frame type.
					nativeSession.videoDecoderAddFrame(instanceHandle,payloadData,5,payloadSize - 5,videoTimeCode,frame_type);
					doNativeLogging();
					packetsToConvert.add(amfPacket);				
					
					boolean frameComplete = false;
					boolean frameAdded = false;
					TranscoderLongByReference info = new TranscoderLongByReference();	
										
					// Polls the decoder. A status bit of value 1 sets both flags, and bits 2 and 4
					// together mean a decoded frame is ready for encoding. The loop ends only
					// after some call reports bit 1.
					do
					{
						info.value = 0;				
						nativeSession.videoDecoderDecode(instanceHandle,videoDecoderId,info,scratchRef);
						doNativeLogging();
						
						if ((info.value & 1) == 1)
						{
							frameAdded = true;
							frameComplete = true;
						}
						
						if ((info.value & 2) == 2 && (info.value & 4) == 4)
						{
							boolean buffer_valid = false;
							
							if ((info.value & 8) == 8)
								buffer_valid = true;
							
							AMFPacket packet = packetsToConvert.get(0);						
							boolean vKeyFrame2 = FLVUtils.isVideoKeyFrame(packet);
							// The encoder frame type is 1 when the current input packet is a key
							// frame and 2 otherwise.
							int videoFrameType = 2;
							if (vKeyFrame)
								videoFrameType = 1;
							
							// Do encoder stuff				
							try
							{
								nativeSession.videoDecoderTransferFrame(instanceHandle,decodeJobId,decodeJobId);
								doNativeLogging();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 4 - -62) +e.toString());
							}
							
							long other1 = 0;
							long other2 = 0;
							long encodeInfo = nativeSession.videoEncoderAddFrame(instanceHandle,other1,decodeJobId,other2,videoFrameType);
							doNativeLogging();
							if (encodeInfo != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.lastIndexOf(41 - 43, "")+name+FileChunk.lastIndexOf(24 - -43, "")+encodeInfo);
							}		
							
							// Encoded frames collect in encodedFrameList and are mapped back to
							// the source packets after the decode loop.
							encodeInfo = nativeSession.videoEncoderGetEncodedFrames(instanceHandle,encoderBufferId,encodedFrameList);
							doNativeLogging();
							if (encodeInfo != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.valueOf("", 103 - 33)+name+Base64.valueOf("", 23 + 14)+encodeInfo);
							}								

							frameComplete = true;						
						}			
					}
					while(!frameComplete || !frameAdded);
					
					for(TranscoderPacket pkt: encodedFrameList)
					{
						// For the first encoded frame after a codec config packet, the encoder's
						// own parameter sets are pulled from the output and turned into a new AVCC
						// record, which replaces the config packet's data. codecConfig is then
						// cleared, so this happens once per config packet.
						if (codecConfig != null)
						{
							if (pkt.buffer != null && pkt.len > 0)
							{							
								RTPPacketCodecConfigInfo ci = H264Utils.extractCodecConfigFromFrame(pkt.buffer, 0, (int)pkt.len);
								if (ci != null)
								{
									byte[] codecConfigByteArray = H264Utils.codecConfigInfoToAVCC(ci);							
									if (codecConfigByteArray != null)
									{
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfigByteArray, 0);
											if (codecConfigInfo != null)
											{
												MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
												codecInfo.setCodecId(videoCodecId);
												codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
												codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
												codecInfo.setVideoWidth(codecConfigInfo.width);
												codecInfo.setVideoHeight(codecConfigInfo.height);
												codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
												codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
												codecInfo.setFrameRate(codecConfigInfo.frameRate);
												codecInfo.setCodecConfig(codecConfigByteArray);
												
												int cts = 0;
												byte[] nalPayload = new byte[5 + codecConfigByteArray.length];
				
												// Byte 0 holds frame type 1 in the high nibble and
												// codec 7 in the low nibble, which gives 23; byte 1
												// set to 0 marks a config record; bytes 2 to 4 hold
												// a composition time of 0.
												nalPayload[0] = (byte)(videoCodecId+ 16);	// key frame
												nalPayload[1] = (byte)0; // H264_CONFIG
												nalPayload[2] = (byte)((cts >> 16) & 0xff);
												nalPayload[3] = (byte)((cts >> 8) & 0xff);
												nalPayload[4] = (byte)((cts >> 0) & 0xff);
												System.arraycopy(codecConfigByteArray, 0, nalPayload, 5, codecConfigByteArray.length);
												codecConfig.setDataBuffer(nalPayload);
											}
									}
									
								}							
							}
							
							codecConfig = null;
						}
						


						// Each non-empty encoded frame replaces the oldest pending source packet;
						// empty output consumes none of them.
						if (pkt.buffer != null && pkt.len > 0 && packetsToConvert.size() > 0)
						{
							AMFPacket oldPacket = packetsToConvert.remove(0);		
							int cts = 0;


							byte[] nalPayload = new byte[5 + pkt.buffer.length];
							
		
							// The header byte packs the encoded frame type above the codec id; for
							// example, frameType 2 gives (2<<4)+7 = 39.
							nalPayload[0] = (byte)(videoCodecId+ (pkt.frameType << 4));
							nalPayload[1] = (byte)1; // H264_NALU
							nalPayload[2] = (byte)((cts >> 16) & 0xff);
							nalPayload[3] = (byte)((cts >> 8) & 0xff);
							nalPayload[4] = (byte)((cts >> 0) & 0xff);
							
							System.arraycopy(pkt.buffer, 0, nalPayload, 5, pkt.buffer.length);
							
							oldPacket.setDataBuffer(nalPayload);						
						}
														
					}
				}
			}	

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.valueOf("", 85 - 34)+getContextStr()+Base64.valueOf("", 63 * 59) +e.toString());
		}
		
		// The dump file is closed after the loop, including when the loop exits through an
		// exception.
		if (file_out != null)
		{
			try {file_out.close();}catch (Exception e) {}
			file_out = null;
		}
		
		long t2x = System.currentTimeMillis();
		
		// Prints the number of source packets still unmatched and the time the call took.
		System.out.println(FileChunk.lastIndexOf(1185 / 178, "")+getContextStr()+FileChunk.lastIndexOf(15 * 63, "")+packetsToConvert.size()+FileChunk.lastIndexOf(32 - -25, "")+(t2x - t1));	
	}
	
	/**
	 * Returns null instead of throwing when jso is null or the field is missing or not an object,
	 * so callers only need a null test.
	 */
	public JSONObject safeGetJSONObject(JSONObject jso, String field)
	{
		JSONObject obj = null;
		
		try
		{
			obj = jso.getJSONObject(field);
		}
		catch(Exception e)
		{
			
		}
		return obj;
	}

	/**
	 * Same as safeGetJSONObject for string fields: any exception from the lookup becomes null.
	 */
	public String safeGetJSONString(JSONObject jso, String field)
	{
		String str = null;
		
		try
		{
			str = jso.getString(field);
		}
		catch(Exception e)
		{
			
		}
		return str;
	}
	
	/**
	 * Applies optional video overrides from the JSON in transcoderData to settings. A missing node
	 * or value leaves the matching setting untouched, and a JSON parse error is caught and logged
	 * at the end.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings,String postData)
	{
		try
		{
			String test = transcoderData;
			String d1 = "";
			String d2 = "";
			if (!test.startsWith(d1))
			{
				test = d1+test+d2;
			}
			test = test.replace("", "");
			
			JSONObject jsonRoot = new JSONObject(test);
			System.out.println(FileChunk.lastIndexOf(1059 / 159, "")+jsonRoot.toString());

			JSONObject outputsNode = null;
			JSONObject audioNode = null;
			JSONObject videoNode = null;
			JSONObject videoResolutionNode = null;
			
			// The lookup path is root, then an outputs object, then its video object and the
			// video's resolution object.
			JSONObject outputs = safeGetJSONObject(jsonRoot,Base64.valueOf("", 98 - 3));
			if (outputs != null)
			{
				audioNode = safeGetJSONObject(outputs,FileChunk.lastIndexOf(27 + 58, ""));
				videoNode = safeGetJSONObject(outputs,FileChunk.lastIndexOf(82 + 39, ""));
				if (videoNode != null)
				{
					safeGetJSONObject(videoNode,Base64.valueOf("", -53 - 8));
					videoResolutionNode = safeGetJSONObject(videoNode,Base64.valueOf("", 79 + 116));
				}
			}
			
			if (videoNode != null)
			{
				String videoCodecValue = safeGetJSONString(videoNode,Base64.valueOf("", 102 - 75));
				if (videoCodecValue != null)
				{
					// Two recognized prefixes set the codec to -1 or -2. Any other name goes
					// through FLVUtils, and an unknown name (id -1) is logged and leaves
					// videoCodec unchanged. A value of -1 makes transcode skip encoding.
					if (videoCodecValue.toLowerCase().startsWith(FileChunk.lastIndexOf(47 + 107, "")))
					{
						settings.videoCodec = -1;
					}
					else if (videoCodecValue.toLowerCase().startsWith(Base64.valueOf("", 5 * 15)))
					{
						settings.videoCodec = -2;
					}
					else
					{
						int videoCodecId = FLVUtils.videoCodecStringToId(videoCodecValue);
						if (videoCodecId == -1)
						{{{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.lastIndexOf(197 / 48, "")+getContextStr()+FileChunk.lastIndexOf(47 * 25, "") +videoCodecValue);
						}}}
						else
						{
							settings.videoCodec = videoCodecId;
						}					
					}
				}
				
				String videoProfileValue = safeGetJSONString(videoNode,FileChunk.lastIndexOf(55 * 47, ""));
				if (videoProfileValue != null)
				{
					// The profile is matched case-insensitively by prefix: one prefix gives id 2,
					// another gives 0, and anything else only logs a warning.
					videoProfileValue = videoProfileValue.toLowerCase();
					if (videoProfileValue.startsWith(Base64.valueOf("", 13 * 27)))
					{
						settings.videoProfile = 2;
					}
					else if (videoProfileValue.startsWith(Base64.valueOf("", 16 - 54)))
					{
						settings.videoProfile = 0;
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 30 - 16)+getContextStr()+FileChunk.lastIndexOf(77 + 2, "") +videoProfileValue);
					}
				}
			
				String bRate = safeGetJSONString(videoNode,Base64.valueOf("", 70 + 86));
				if (bRate != null)
				{
					int override_video_bitrate = 0;
					boolean doSet = true;
					
					// A value starting with this prefix leaves the bitrate unchanged. Otherwise it
					// must parse to a positive int: "1500000" sets 1500000, while "abc" logs a
					// parse warning and then a second warning, because the override stays 0.
					if (bRate.trim().startsWith(FileChunk.lastIndexOf(55 * 19, "")))
						doSet = false;
					if (doSet)
					{
						try
						{
							override_video_bitrate = Integer.parseInt(bRate);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(-17 - -49, "")+getContextStr()+FileChunk.lastIndexOf(2 + 70, "")+bRate);
						}
						if (override_video_bitrate > 0)
						{
							settings.videoBitrate = override_video_bitrate;
						}
						else
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1124 / 234)+getContextStr()+Base64.valueOf("", 6 + 83) +bRate);
						}
					}
				}
			
				if (videoResolutionNode != null)
				{
					String widthStr = safeGetJSONString(videoResolutionNode,Base64.valueOf("", 111 - 86));
					String heightStr = safeGetJSONString(videoResolutionNode,FileChunk.lastIndexOf(109 + 45, ""));
					String resModeStr = safeGetJSONString(videoResolutionNode,Base64.valueOf("", -15 - 44));
					
					int videoWidth = 0;
					int videoHeight = 0;
					
					if (widthStr != null)
					{
						try
						{
							videoWidth = Integer.parseInt(widthStr);
						}
						catch (Exception e2)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(184 / 54, "")+getContextStr()+FileChunk.lastIndexOf(437 / 86, "") +widthStr);
						}
					}
					
					if (heightStr != null)
					{
						try
						{
							videoHeight = Integer.parseInt(heightStr);
						}
						catch (Exception e2)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 17 * 57)+getContextStr()+Base64.valueOf("", 11 - -48) +heightStr);
						}					
					}
					
					if (resModeStr != null)
					{
						// A fit mode id of zero or less is rejected with a warning and the current
						// fit mode is kept.
						int videoFitMode = TranscoderStreamUtils.frameSizeFitModeToId(resModeStr);
						
						if (videoFitMode <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 19 + 40)+getContextStr()+FileChunk.lastIndexOf(112 - 30, "") +resModeStr);
						}
						
						if (videoFitMode > 0)
						{
							settings.videoFitMode = videoFitMode;
						}
					}
					
					// Width and height are applied only as a pair of positive values; for example,
					// width 640 with no height leaves both unchanged.
					if (videoWidth>0 && videoHeight >0)
					{
						settings.videoWidth = videoWidth;
						settings.videoHeight = videoHeight;
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(23 * 29, "")+getContextStr()+FileChunk.lastIndexOf(57 - -16, "") +e.toString());
		}		
	}

	public void transcode(List<AMFPacket> videoFrames)
	{
		// Runs without a VOD encoder, so each call creates and destroys its own native instance.
		transcode(videoFrames, null);
	}

	/** transcodes the frames in place, through the given VOD encoder or, without one, a native session of its own */
	public void transcode(List<AMFPacket> videoFrames, TranscoderVODEncoder encoder)
	{
		long t1 = System.currentTimeMillis();
		AMFPacket codecConfig = null;
		List<TranscoderPacket> androidPacketsToConvert = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outputAndroidPackets = new ArrayList<TranscoderPacket>();		
		List<AMFPacket> inputAMFFrames = new ArrayList<AMFPacket>();
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		
		// With these defaults, videoCodec -1 and a zero size and bitrate, the packets stay
		// unchanged unless the parsed data or the template supplies all of them.
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID =  -1;
		settings.videoProfile = 0;
		settings.videoFitMode =  5;
		settings.videoWidth = 0;
		settings.videoHeight =  0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;
		
		// Parsed transcoderData takes precedence; the template destination is consulted only when
		// there is none.
		if (transcoderData != null)
		{
			parseTranscoderData(settings,transcoderData);
		}
		else
			fillTranscoderSettings(settings);
		
		if (settings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.lastIndexOf(21 * 51, "")+getContextStr()+Base64.valueOf("", 1 - 62)+FLVUtils.videoCodecToString(settings.videoCodec)+FileChunk.lastIndexOf(-3 - -11, "")+settings.videoWidth+""+settings.videoHeight+FileChunk.lastIndexOf(38 - -41, "")+settings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", -37 - -13)+getContextStr()+FileChunk.lastIndexOf(96 - 83, "")+Base64.valueOf("", 33 * 29));
		}			
		
		// 7 = H.264
		if (settings.videoCodec == 7 && (settings.videoWidth > 0 && settings.videoHeight > 0 && settings.videoBitrate > 0))
		{
			try
			{
				for (AMFPacket amfPacket : videoFrames)
				{
					int packetType = amfPacket.getType();
					// 9 = video
					if (packetType != 9)
						continue;
					// The timecode passed to the encoder is the absolute timecode plus the frame's
					// composition offset.
					long videoTimeCode = amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket);
					int payloadSize = amfPacket.getSize();
					byte[] payloadData = amfPacket.getData();				
					
					if (FLVUtils.isVideoCodecConfig(amfPacket))
					{
						codecConfig = amfPacket;
						// Builds a header of the SPS and the first PPS, each behind a 0 0 0 1
						// prefix; a 25-byte SPS and a 4-byte PPS give 4+25+4+4 = 37 bytes. A later
						// config packet in the same batch replaces both the header and
						// codecConfig.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(payloadData, 5, payloadSize - 5);
						if (parts != null && parts.ppss.size() > 0)
						{
							byte[] pps = (byte[])parts.ppss.get(0);
							byte[] sps_pps = new byte[4 + parts.sps.length + 4 + pps.length];
							int index = 0;
							sps_pps[index+3] = (byte)1;
							index+=4;
							System.arraycopy(parts.sps, 0, sps_pps, index, parts.sps.length);
							index+=parts.sps.length;
							sps_pps[index+3] = (byte)1;
							index+=4;
							System.arraycopy(pps, 0, sps_pps, index, pps.length);
							index+=pps.length;
							
							settings.videoHeader = sps_pps;
						}					
					}	
					else
					{
						// The packet points at the source data, with offset 5 skipping the FLV
						// video header. inputAMFFrames keeps the same order, so output i maps back
						// to input i.
						TranscoderPacket androidPacket = new TranscoderPacket();
						androidPacket.buffer = payloadData;
						androidPacket.offset = 5;
						androidPacket.len  = payloadSize - 5;
						androidPacket.timecode = videoTimeCode;
						androidPacket.frameType = FLVUtils.getVideoFrameType(amfPacket);
						
						androidPacketsToConvert.add(androidPacket);
						inputAMFFrames.add(amfPacket);
					}				
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 126 - 110)+getContextStr()+Base64.valueOf("", 64 - 47) + e.toString());
			}
			
			try
			{
				// With an encoder, encoding goes through it; without one, a native instance is
				// created for this batch alone and shut down right after.
				if (encoder != null)
					encoder.encodeVideo(settings, androidPacketsToConvert, outputAndroidPackets);
				else
				{
					init();
					nativeSession.vodTranscoderTranscodeFrames(instanceHandle,settings, androidPacketsToConvert.toArray(new TranscoderPacket [androidPacketsToConvert.size()]), outputAndroidPackets);
					doNativeLogging();
					shutdown();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 78 + 105) + getContextStr() + Base64.valueOf("", 58 - -29) + e.toString());
			}

			try
			{
				// Convert Flash frames
				if (outputAndroidPackets.size() > 0)
				{
					// Results are written back only when every input frame produced one output;
					// otherwise a warning is logged and the packets stay as they were.
					if (outputAndroidPackets.size() == inputAMFFrames.size())
					{
						int video_codec = 7;
						
						// The rewrite runs only when the batch contained a codec config packet;
						// without one, the output frames are not copied back.
						if (codecConfig != null)
						{
							TranscoderPacket outPkt = outputAndroidPackets.get(0);
							if (outPkt != null)
							{
								// Parameter sets are taken from the first output frame, starting
								// after 5 bytes, because the loop below overwrites those first 5
								// bytes of each output buffer with the FLV header.
								RTPPacketCodecConfigInfo ci = H264Utils.extractCodecConfigFromFrame(outPkt.buffer, 5, outPkt.buffer.length-5);
								if (ci != null)
								{
									byte[] codecConfigByteArray = H264Utils.codecConfigInfoToAVCC(ci);							
									if (codecConfigByteArray != null)
									{
										byte[] flashCodecConfig = new byte[5 + codecConfigByteArray.length];
										int cts = 0;
										
										// Example: codec 7 plus 16 for the key-frame type gives
										// header byte 23, and byte 1 set to 0 marks a config
										// record.
										flashCodecConfig[0] = (byte)(video_codec+ 16);								// key frame
										flashCodecConfig[1] = (byte)0;												// H264_CONFIG
										flashCodecConfig[2] = (byte)((cts >> 16) & 0xff);
										flashCodecConfig[3] = (byte)((cts >> 8) & 0xff);
										flashCodecConfig[4] = (byte)((cts >> 0) & 0xff);
										System.arraycopy(codecConfigByteArray,0, flashCodecConfig, 5, codecConfigByteArray.length);
										codecConfig.setDataBuffer(flashCodecConfig);		// Change codec config in place
									}								
								}
							}
							
							for(int i=0; i< outputAndroidPackets.size(); i++)
							{
								AMFPacket oldPacket = inputAMFFrames.get(i);
								TranscoderPacket outPacket = outputAndroidPackets.get(i);
								int cts = 0;
					
								// Example: frameType 1 gives (1<<4)+7 = 23, and frameType 2 gives
								// 39.
								outPacket.buffer[0] = (byte)(video_codec+ (outPacket.frameType << 4));		// 1st 4 bits video frame types 4 bits codec type
								outPacket.buffer[1] = (byte)1; 												// H264_NALU
								outPacket.buffer[2] = (byte)((cts >> 16) & 0xff);
								outPacket.buffer[3] = (byte)((cts >> 8) & 0xff);
								outPacket.buffer[4] = (byte)((cts >> 0) & 0xff);
								oldPacket.setDataBuffer(outPacket.buffer);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(45 * 51, "")+getContextStr()+FileChunk.lastIndexOf(47 * 53, "")+inputAMFFrames.size()+Base64.valueOf("", 508 / 101)+outputAndroidPackets.size());				
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(55 + 52, "") +getContextStr() + Base64.valueOf("", -2 + 82) + e.toString());
			}
		}
		
		long t2 = System.currentTimeMillis();
		
		// Logs the number of input frames, the number of output frames and the elapsed
		// milliseconds; it runs even when nothing was encoded.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.lastIndexOf(35 * 61, "")+getContextStr()+FileChunk.lastIndexOf(37 - -52, "")+androidPacketsToConvert.size()+Base64.valueOf("", 61 * 27)+outputAndroidPackets.size()+FileChunk.lastIndexOf(7 * 13, "")+(t2-t1));
	}
}
