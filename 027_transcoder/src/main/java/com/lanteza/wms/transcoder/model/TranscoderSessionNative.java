/*
 * Bridges Java to a native transcoding library. A static initializer loads the native libraries
 * named in a list file under the Bootstrap native library path, then calls nativeInitialize on a
 * temporary instance. The rest of the class declares native methods for session lifecycle and
 * licensing, VOD transcoding, and video and audio decoders and encoders. All but nativeInitialize
 * and createInstance take a session handle first and return a long, handing back further results
 * through TranscoderLongByReference holders, arrays or lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Sample buffer sizes per audio codec, typed long to match the parameter types of the native
	 * calls.
	 */
	public static final long	AAC_SAMPLEBUFFER_SIZE			= 1024;
	public static final long	MP3_SAMPLEBUFFER_SIZE			= 2048;
	public static final long	G711_SAMPLEBUFFER_SIZE			= 2048;
	public static final long	SPEEX_SAMPLEBUFFER_SIZE			= 2048;
	public static final long	AC3_SAMPLEBUFFER_SIZE			= 2048;

	/**
	 * A value for the long impl parameter taken by the implementation-based decoder create and
	 * encoder add calls.
	 */
	public static final long	CODEC_IMPL_DEFAULT 				= 0;
	
	/**
	 * Each decode-result value is a separate bit, so one result can carry several at once and is
	 * tested with a bitwise AND; 0x0003, for instance, is FRAMEDONE together with FRAMEREADY.
	 */
	public static final long	DECODERESULT_FRAMEDONE 			= 0x0001;
	public static final long	DECODERESULT_FRAMEREADY 		= 0x0002;
	public static final long	DECODERESULT_FRAMEVALID 		= 0x0004;
	public static final long	DECODERESULT_FRAMESKIP 			= 0x0008;
	public static final long	DECODERESULT_FRAMEERROR 		= 0x0010;
	public static final long	DECODERESULT_SEQHEADER 			= 0x0020;
	public static final long	DECODERESULT_ERROR 				= 0x0040;
	
	/**
	 * H.264 type codes run consecutively from 0 through 26.
	 */
	public static final long	H264_BASELINE					= 0;
	public static final long	H264_CIF						= 1;
	public static final long	H264_MAIN						= 2;
	public static final long	H264_SVCD						= 3;
	public static final long	H264_D1							= 4;
	public static final long	H264_HIGH						= 5;
	public static final long	H264_DVD						= 6;
	public static final long	H264_HD_DVD						= 7;
	public static final long	H264_BD							= 8;
	public static final long	H264_BD_HDMV					= 9;
	public static final long	H264_PSP						= 10;
	public static final long	H264_HDTV_720p					= 11;
	public static final long	H264_HDTV_1080i					= 12;
	public static final long	H264_iPOD						= 13;
	public static final long	H264_AVCHD						= 14;
	public static final long	H264_iPOD_640x480				= 15;
	public static final long	H264_1SEG						= 16;
	public static final long	H264_INTRA_HIGH_10				= 17;
	public static final long	H264_INTRA_CLASS_50				= 18;
	public static final long	H264_INTRA_CLASS_100			= 19;
	public static final long	H264_PSP_480x270				= 20;
	public static final long	H264_PSP_640x480				= 21;
	public static final long	H264_DIVX						= 22;
	public static final long	H264_FLASH_LOWRES				= 23;
	public static final long	H264_FLASH_HIGHRES				= 24;
	public static final long	H264_3GP						= 25;
	public static final long	H264_SILVERLIGHT				= 26;
	/**
	 * Sits one past the last consecutive code, 26, so any code below it falls in the run;
	 * H264_HD_DVD_BD_MV at 64 lies outside that range.
	 */
	public static final long	H264_LAST_H264_TYPE				= 27;
	public static final long	H264_HD_DVD_BD_MV				= 64;
	
	/**
	 * Starts true and is cleared before loading begins, so the body of the block below runs at
	 * most once; initLock serializes that check.
	 */
	private static boolean initialized 							= true; 
	private static Object initLock 								= new Object();
	
	static
	{
		synchronized (initLock)
		{
			if (initialized)
			{
				initialized = false;
				// Base directory for both the list file and relative library entries.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader br = null;
				try
				{
					// The list file name is appended to the native library directory; when the
					// file is absent only a warning is logged and nothing is loaded from it.
					File nativeLibsList = new File(nativeLibPath + JSON.concat("", 9 - 40));
					if (!nativeLibsList.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.endsWith(55 * 25, "") + nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.concat("", 418 / 83) + nativeLibPath + JSON.concat("", 4 - -20));
						br = new BufferedReader(new FileReader(nativeLibsList));
						String line = null;
						// Reads the list one trimmed line at a time; lines matching the skip test
						// are passed over, and the rest become library paths, with the library
						// directory prepended to entries that fail the prefix test.
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;
							
							String libPath = line;
							if (!line.startsWith(""))
								libPath = nativeLibPath + "" + line;
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.endsWith(49 - -44, "") + libPath);
							try
							{
								// Entries are loaded in the order they appear in the file.
								System.load(libPath);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.concat("", 1091 / 173) + nativeLibPath + "" + line);
							}
						}
					}
				}
				catch (Exception e)
				{
					// An Exception while opening or reading the list is logged as an error;
					// reading stops there, but the close and native initialization below still
					// run.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.endsWith(94 - 93, "") + nativeLibPath);
				}
				// Closing happens here, after both the success and failure paths, rather than in a
				// finally block; br is null-checked because the list may never have been opened.
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.concat("", 9 - 48) + e.toString());
				}

				// initialize native library
				TranscoderSessionNative nativeSession = new TranscoderSessionNative();
				// nativeInitialize is an instance method, so an instance is created just to call
				// it; it comes after the loading loop because calling a native method before its
				// library is linked throws UnsatisfiedLinkError.
				nativeSession.nativeInitialize();
			}
		}			
	}
	
	/**
	 * Called only from the static initializer above, and its return value is not checked there.
	 */
	public native long nativeInitialize();
	
	/**
	 * createInstance takes no handle and returns a long; destroyInstance and every call below take
	 * a nativeSessionPtr.
	 */
	public native long createInstance();
	public native long destroyInstance(long nativeSessionPtr);
	/**
	 * Results other than the return value come back through TranscoderLongByReference holders, as
	 * the challenge does here.
	 */
	public native long getLicenseChallenge(long nativeSessionPtr, TranscoderLongByReference challengeRef);
	public native long setLicenseResponse(long nativeSessionPtr, long responseCode);
	
	public native long setNativeLibPath(long nativeSessionPtr, String libPath);
	public native long initInstance(long nativeSessionPtr);

	/**
	 * sourcePackets is an array, while destPackets is a List, so the number of output packets need
	 * not be known before the call.
	 */
	public native long vodTranscoderTranscodeFrames(long nativeSessionPtr, TranscoderNativeVODTranscoderSettings vodTranscoder, TranscoderPacket[] sourcePackets, List<TranscoderPacket> destPackets);
	public native long vodTranscoderGetCodecConfig(long nativeSessionPtr, TranscoderNativeVODTranscoderSettings vodTranscoder, TranscoderPacket destPackets);
	public native long vodEncoderRun(long nativeSessionPtr);
	
	/**
	 * Two overloads: one takes codec and maximum frame dimensions, the other codec and
	 * implementation.
	 */
	public native long videoDecoderCreate(long nativeSessionPtr, long codec, long maxWidth, long maxHeight);
	public native long videoDecoderCreate(long nativeSessionPtr, long codec, long impl);
	public native long videoDecoderBuffersCreate(long nativeSessionPtr, long numBuffers);
	public native long videoDecoderBufferGetVideoFrame(long nativeSessionPtr, long videoDecoderBuffers, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long nativeSessionPtr, long videoDecoderBuffers, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long nativeSessionPtr, long gpuID);
	public native long videoDecoderApplyParameters(long nativeSessionPtr);
	public native long videoDecoderSetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long nativeSessionPtr);
	public native long videoDecoderDecodeCodecConfig(long nativeSessionPtr, byte[] buff, long offset, long length);
	public native long videoDecoderAddFrame(long nativeSessionPtr, byte[] buff, long offset, long length, long timecode, long frameType);
	/**
	 * decodeResultRef and frameIndexRef are output holders; videoDecoderTransferFrame then takes a
	 * frameIndex of the same kind together with the same buffers handle.
	 */
	public native long videoDecoderDecode(long nativeSessionPtr, long videoDecoderBuffers, TranscoderLongByReference decodeResultRef, TranscoderLongByReference frameIndexRef);
	public native long videoDecoderTransferFrame(long nativeSessionPtr, long videoDecoderBuffers, long frameIndex);
	
	/**
	 * Buffer sets are addressed by a videoEncoderBuffers value plus an index, and the crop and
	 * rectangle setters below take their values as long arrays.
	 */
	public native long videoEncoderBufferSetsCreate(long nativeSessionPtr, long numDecoders);
	public native long videoEncoderBufferAdd(long nativeSessionPtr, long videoEncoderBuffers, long width, long height, long videoFormat, TranscoderLongByReference dstIndex);
	public native long videoEncoderBufferAdd(long nativeSessionPtr, long videoEncoderBuffers, long decoderCount, long encoderCount, TranscoderLongByReference dstIndex);
	public native long videoEncoderBufferGetVideoFrame(long nativeSessionPtr, long videoEncoderBuffers, long index, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long nativeSessionPtr, long videoEncoderBuffers, long index, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetCrop(long nativeSessionPtr, long videoEncoderBuffers, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long nativeSessionPtr, long videoEncoderBuffers, long[] rect);
	public native long videoEncoderBufferSetPadding(long nativeSessionPtr, long videoEncoderBuffers, long[] rect);
	public native long videoEncoderBufferSetDestinationRect(long nativeSessionPtr, long videoEncoderBuffers, long[] rect);
	/**
	 * Encoders are added to a session and then addressed by the videoEncoderIndex returned through
	 * the holder; each later videoEncoder call takes that index.
	 */
	public native long videoEncoderAdd(long nativeSessionPtr, long codec, long impl, TranscoderLongByReference videoEncoderIndex);
	public native long videoEncoderSetDefaults(long nativeSessionPtr, long videoEncoderIndex, long codec, long impl);
	public native long videoEncoderSetBitrate(long nativeSessionPtr, long videoEncoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long nativeSessionPtr, long videoEncoderIndex, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long nativeSessionPtr, long videoEncoderIndex, long follow);
	public native long videoEncoderSetFrameRate(long nativeSessionPtr, long videoEncoderIndex, double frameRate);
	public native long videoEncoderSetGPUID(long nativeSessionPtr, long videoEncoderIndex, long gpuID);
	public native long videoEncoderApplyParameters(long nativeSessionPtr, long videoEncoderIndex);
	public native long videoEncoderGetParameterValues(long nativeSessionPtr, long videoEncoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long nativeSessionPtr, long videoEncoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long nativeSessionPtr, long videoEncoderIndex);
	public native long videoEncoderPreprocessFrame(long nativeSessionPtr, long videoEncoderIndex, long videoEncoderBuffers, long bufferIndex);
	public native long videoEncoderAddFrame(long nativeSessionPtr, long videoEncoderIndex, long videoEncoderBuffers, long bufferIndex, long flags);
	/**
	 * Encoded output is delivered into the supplied List.
	 */
	public native long videoEncoderGetEncodedFrames(long nativeSessionPtr, long videoEncoderIndex, List<TranscoderPacket> buffers);

	/**
	 * As with video, the audio decoder has a format-based and an implementation-based create
	 * overload.
	 */
	public native long audioDecoderCreate(long nativeSessionPtr, long codec, long sampleRate, long channels);
	public native long audioDecoderCreate(long nativeSessionPtr, long codec, long impl);
	public native long audioDecoderApplyParameters(long nativeSessionPtr);
	public native long audioDecoderSetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long nativeSessionPtr, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long nativeSessionPtr);
	public native long audioDecoderDecodeCodecConfig(long nativeSessionPtr, byte[] buff, long offset, long length);
	public native long audioDecoderIsFirstFrameDecoded(long nativeSessionPtr);
	public native long audioDecoderDecodeFirstFrame(long nativeSessionPtr, byte[] buff, long offset, long length);
	public native long audioDecoderDecodeFrame(long nativeSessionPtr, byte[] buff, long offset, long length, long timecode, long codec);
	public native long audioDecoderResetDecodedFrameState(long nativeSessionPtr);
	public native long audioDecoderGetSampleRate(long nativeSessionPtr, TranscoderLongByReference sampleRateRef);
	public native long audioDecoderGetChannels(long nativeSessionPtr, TranscoderLongByReference channelsRef);
	public native long audioDecoderBuffersCreate(long nativeSessionPtr, long numBuffers);
	public native long audioDecoderBuffersAllocate(long nativeSessionPtr, long bufferIndex, long size, long numBuffers);
	
	/**
	 * Audio encoders follow the video pattern: add hands back an index through the holder, and the
	 * setters, apply, initialize and output calls take it.
	 */
	public native long audioEncoderAdd(long nativeSessionPtr, long codec, long impl, TranscoderLongByReference audioEncoderIndex);
	public native long audioEncoderSetSampleRate(long nativeSessionPtr, long audioEncoderIndex, long sampleRate);
	public native long audioEncoderSetChannels(long nativeSessionPtr, long audioEncoderIndex, long channels);
	public native long audioEncoderSetQuality(long nativeSessionPtr, long audioEncoderIndex, double quality);
	public native long audioEncoderSetBitrate(long nativeSessionPtr, long audioEncoderIndex, long bitrate);
	public native long audioEncoderApplyParameters(long nativeSessionPtr, long audioEncoderIndex);
	public native long audioEncoderSetParameterValues(long nativeSessionPtr, long audioEncoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long nativeSessionPtr, long audioEncoderIndex, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long nativeSessionPtr, long audioEncoderIndex);
	public native long audioEncoderGetHeaders(long nativeSessionPtr, long audioEncoderIndex, List<TranscoderPacket> encoderBuffers);
	/**
	 * Takes a bufferIndex rather than a byte array, and puts its output into the supplied
	 * encoderBuffers list.
	 */
	public native long audioEncoderAddSampleBuffer(long nativeSessionPtr, long audioEncoderIndex, long bufferIndex, List<TranscoderPacket> encoderBuffers);
	
	/**
	 * Log statements from the native side are collected into the supplied list of
	 * TranscoderLogStatement.
	 */
	public native long getLogStatements(long nativeSessionPtr, List<TranscoderLogStatement> statements);

}
