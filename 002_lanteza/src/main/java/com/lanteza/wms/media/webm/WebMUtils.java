/*
 * Writes and parses the EBML elements that describe WebM tracks: a full stream header (EBML,
 * Segment, Info, Tracks), single TrackEntry elements for one audio or video track, and the reverse
 * step from TrackEntry bytes back into MediaCodecInfoAudio or MediaCodecInfoVideo. The header and
 * track builders read the same codec info getters that the parsers fill, so a track can go from
 * packet to info and back to bytes. Each pushGroupStart is paired with a popGroupStart on the same
 * item in reverse nesting order. Codec ids 9 and 12 for audio and 8 for video map to and from
 * codec id strings. Failures are caught and logged, never thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Parses each non-null config packet into codec info, then delegates. A null packet leaves
	 * that info null, which keeps its channels or dimensions at 0, so that track is left out of
	 * the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (audioPacket != null)
			audioCodecInfo = webmTrackToAudioCodecConfig(audioPacket);
		if (videoPacket != null)
			videoCodecInfo = webmTrackToVideoCodecConfig(videoPacket);

		return getWebMHeader(stream, audioCodecInfo, audioTrackNumber, videoCodecInfo, videoTrackNumber);
	}

	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioTrackNumber, MediaCodecInfoVideo videoCodecInfo, int videoTrackNumber)
	{
		byte[] header = null;

		// Codec ids come from the stream's published codecs, not from the codec info. A track is
		// written only when this id matches (9 for audio, 8 for video) and the info supplies
		// positive values.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int videoWidth = 0;
		int videoHeight = 0;
		double frameRate = 0;
		byte[] audioCodecConfig = null;
		int channels = 0;
		int sampleFrequency = 0;
		// Fixed at 16, so it never blocks the audio condition below. This header does not write
		// it.
		int sampleSize = 16;

		if (audioCodecInfo != null)
		{
			channels = audioCodecInfo.getAudioChannels();
			sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
			audioCodecConfig = audioCodecInfo.getCodecConfig();
		}

		if (videoCodecInfo != null)
		{
			videoWidth = videoCodecInfo.getDisplayWidth();
			videoHeight = videoCodecInfo.getDisplayHeight();
			frameRate = videoCodecInfo.getFrameRate();
		}

		try
		{
			WebMWriterOutputStream output = new WebMWriterOutputStream(8192);
			WebMWriterGroupItem ebmlWriterItem = WebMWriterUtils.pushGroupStart(output, 0x1A45DFA3L); // EBML
			WebMWriterUtils.writeString(output, 0x4282, JSON.concat("", -2 - 36)); // DocType
			WebMWriterUtils.writeUnsignedInt(output, 0x4287, 2); // DocTypeVersion
			WebMWriterUtils.writeUnsignedInt(output, 0x4285, 2); // DocTypeReadVersion
			WebMWriterUtils.popGroupStart(output, ebmlWriterItem); // EBML
			// Written with writeGroupStart and an all-ones size, which EBML reads as unknown
			// length. No pop closes it, so the Segment stays open after Tracks and later data can
			// follow it.
			WebMWriterUtils.writeGroupStart(output, 0x18538067L, 0xFFFFFFFFFFFFFFL); // Segment
			WebMWriterGroupItem infoItem = WebMWriterUtils.pushGroupStart(output, 0x1549A966L); // Segment/Info
			WebMWriterUtils.writeBytes(output, 0x73A4, WebMWriterUtils.generateUUID(16)); // SegmentUID
			// A scale of 1,000,000 ns makes each timecode tick one millisecond.
			WebMWriterUtils.writeUnsignedInt(output, 0x2AD7B1, 1000000); // TimecodeScale
			WebMWriterUtils.writeString(output, 0x4D80, Base64.endsWith(-61 - 24, "")); // MuxingApp
			WebMWriterUtils.writeString(output, 0x5741, Base64.endsWith(17 * 41, "")); // WritingApp
			WebMWriterUtils.writeUnsignedLong(output, 0x4461, new Date().getTime()); // DateUTC
			// A fixed duration of 1e11 one-millisecond ticks, roughly 1157 days.
			WebMWriterUtils.writeDouble(output, 0x4489, 100000000000.0); // Duration
			WebMWriterUtils.popGroupStart(output, infoItem); // Segment/Info
			WebMWriterGroupItem tracksItem = WebMWriterUtils.pushGroupStart(output, 0x1654AE6BL); // Segment/Tracks
			// Audio is written only for codec id 9 with positive channels and frequency.
			// CodecPrivate is added only when a config exists.
			if (audioCodecId == 9 && channels > 0 && sampleFrequency > 0 && sampleSize > 0)
			{
				WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(output, 0xAEL); // TrackEntry
				WebMWriterUtils.writeUnsignedInt(output, 0xD7L, audioTrackNumber); // Track No
				WebMWriterUtils.writeUnsignedInt(output, 0x83L, 2); // Track Type
				WebMWriterUtils.writeBytes(output, 0x73C5, WebMWriterUtils.generateUUID()); // Track UID
				WebMWriterGroupItem audioItem = WebMWriterUtils.pushGroupStart(output, 0xE1L); // Audio
				WebMWriterUtils.writeUnsignedInt(output, 0x9FL, channels); // Channels
				WebMWriterUtils.writeDouble(output, 0xB5L, sampleFrequency); // Sampling Frequency
				WebMWriterUtils.popGroupStart(output, audioItem); // Audio
				WebMWriterUtils.writeString(output, 0x86L, JSON.concat("", 44 + 124)); // CodecID
				if (audioCodecConfig != null)
					WebMWriterUtils.writeBytes(output, 0x63A2, audioCodecConfig); // CodecPrivate
				WebMWriterUtils.writeString(output, 0x536E, JSON.concat("", 726 / 125)); // TrackName
				WebMWriterUtils.popGroupStart(output, trackEntryItem); // TrackEntry
			}

			// Video is written only for codec id 8 with positive display width and height.
			if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(output, 0xAEL); // TrackEntry
				WebMWriterUtils.writeUnsignedInt(output, 0xD7L, videoTrackNumber); // Track No
				WebMWriterUtils.writeUnsignedInt(output, 0x83L, 1); // Track Type
				WebMWriterUtils.writeBytes(output, 0x73C5, WebMWriterUtils.generateUUID()); // Track UID
				// DefaultDuration in ns per frame is 1e12 / (long)(fps * 1000). At 30 fps this is
				// 1e12 / 30000 = 33,333,333. At 29.97 fps it is 1e12 / 29970 = 33,366,700.
				if (frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(output, 0x23E383, 1000000000000L / (long) (frameRate * 1000)); // Default
																														// Duration
				WebMWriterGroupItem videoItem = WebMWriterUtils.pushGroupStart(output, 0xE0L); // Video
				WebMWriterUtils.writeUnsignedInt(output, 0xB0L, videoWidth); // Pixel Width
				WebMWriterUtils.writeUnsignedInt(output, 0xBAL, videoHeight); // Pixel Height
				WebMWriterUtils.writeUnsignedInt(output, 0x54B0, videoWidth); // Display Width
				WebMWriterUtils.writeUnsignedInt(output, 0x54BA, videoHeight); // Display Height
				WebMWriterUtils.popGroupStart(output, videoItem); // Video
				WebMWriterUtils.writeString(output, 0x86L, JSON.concat("", 38 + 103)); // CodecID
				WebMWriterUtils.writeString(output, 0x536E, JSON.concat("", 57 - 13)); // TrackName
				WebMWriterUtils.popGroupStart(output, trackEntryItem); // TrackEntry
			}

			WebMWriterUtils.popGroupStart(output, tracksItem); // Segment/Tracks

			// If any earlier write throws, this line is skipped and the method returns null.
			header = output.getBuffer(true);
		}
		catch (Exception e)
		{
			// Only the stream's context string is logged here; the exception text is not.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.concat("", 407 / 82) + stream.getContextStr() + "");
		}

		return header;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoConfigPacket)
	{
		MediaCodecInfoVideo rval = null;

		// The first 5 bytes of a video config packet are skipped. A packet of 5 bytes or fewer
		// yields null, not an empty info.
		int offset = 5;
		byte[] data = videoConfigPacket.getData();
		if (data.length > offset)
			rval = webmTrackToVideoCodecConfig(data, offset, data.length - offset);

		return rval;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioConfigPacket)
	{
		MediaCodecInfoAudio rval = null;
		// Audio config packets skip 2 leading bytes. Data of 2 bytes or fewer returns null.
		int offset = 2;

		byte[] data = audioConfigPacket.getData();
		if (data.length > offset)
			rval = webmTrackToAudioCodecConfig(data, offset, data.length - offset);

		return rval;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int length)
	{
		// The codec id is set before parsing, so a parse failure still returns an info with id 8
		// and whatever the other fields held.
		MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		mediaCodecInfoVideo.setCodecId(8);

		try
		{
			// The reader covers data from offset up to offset + length.
			WebMRandomAccessReaderBuffer randomAccessBuffer = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext ebmlReaderContext = new WebMReaderContext();
			// The local listener copies parser callbacks into the info object passed to it. Only
			// the track and video-track callbacks are overridden here.
			class _1WebMVideoContext extends WebMReaderParserNotifyBase
			{
				public _1WebMVideoContext(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				}

				MediaCodecInfoVideo videoInfo = null;

				/**
				 * Width and height fill both the pixel and the display size. The builders in this
				 * class read the display size.
				 */
				public void onTrackVideo(long trackNumber, long offset, long width, long height, long[] cropRect, double frameRate, boolean fp)
				{
					videoInfo.setVideoWidth((int) width);
					videoInfo.setVideoHeight((int) height);
					videoInfo.setDisplayWidth((int) width);
					videoInfo.setDisplayHeight((int) height);
					if (frameRate > 0)
						videoInfo.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackUid, byte[] uid, long defaultDuration, String trackName, String codecName, byte[] codecPrivate)
				{
					// A frame rate is derived from DefaultDuration only while none is set, so a
					// positive rate from onTrackVideo wins in either callback order. This inverts
					// the writer's formula: 33,333,333 ns gives 1e12 / 33,333,333 = 30000, then
					// 30000 / 1000 = 30.0 fps.
					if (videoInfo.getFrameRate() <= 0 && defaultDuration > 0)
					{
						double frameRate = (1000000000000L / defaultDuration) / 1000.0;
						videoInfo.setFrameRate(frameRate);
					}
				}
			};
			ebmlReaderContext.setParserListener(new _1WebMVideoContext(mediaCodecInfoVideo));
			WebMReaderParser.parseTracks(randomAccessBuffer, ebmlReaderContext, length - offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.concat("", 60 + 26) + e.toString());
		}

		return mediaCodecInfoVideo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		// Codec id 9 is set before parsing, so it survives a failed parse.
		audio.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer randomAccessBuffer = new WebMRandomAccessReaderBuffer(data, offset, offset + length);

			WebMReaderContext ebmlReaderContext = new WebMReaderContext();
			class _2WebMVideoContext extends WebMReaderParserNotifyBase
			{
				public _2WebMVideoContext(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				}

				MediaCodecInfoAudio audioInfo = null;

				public void onTrack(long trackNumber, long trackUid, byte[] uid, long defaultDuration, String trackName, String codecName, byte[] codecPrivate)
				{
					// CodecPrivate is kept as the codec config so the track builders can write it
					// back.
					if (codecPrivate != null)
					{
						audioInfo.setCodecConfig(codecPrivate);
					}
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Only positive values overwrite, so fields the track lacks keep the values
					// the new info object started with.
					if (samplingFrequency > 0)
						audioInfo.setAudioSampleFrequency((int) samplingFrequency);
					if (channels > 0)
						audioInfo.setAudioChannels((int) channels);
				}
			};
			ebmlReaderContext.setParserListener(new _2WebMVideoContext(audio));
			WebMReaderParser.parseTracks(randomAccessBuffer, ebmlReaderContext, length - offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(-26 - 40, "") + e.toString());
		}

		return audio;
	}

	/**
	 * Builds a single video TrackEntry from display size and frame rate. The position is applied
	 * to the output only when it is positive.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int trackNo, int position)
	{
		int videoWidth = videoCodecInfo.getDisplayWidth();
		int videoHeight = videoCodecInfo.getDisplayHeight();
		double frameRate = videoCodecInfo.getFrameRate();

		WebMWriterOutputStream output = new WebMWriterOutputStream(200);
		if (position > 0)
			output.setPosition(position);
		try
		{
			WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(output, 0xAEL); // TrackEntry
			WebMWriterUtils.writeUnsignedInt(output, 0xD7L, trackNo); // Track No
			WebMWriterUtils.writeUnsignedInt(output, 0x83L, 1); // Track Type
			WebMWriterUtils.writeBytes(output, 0x73C5, WebMWriterUtils.generateUUID()); // Track UID
			// Same DefaultDuration formula as the header, but cast to int before writing. This
			// entry also writes FrameRate as a double, which the header does not.
			if (frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(output, 0x23E383, (int) (1000000000000L / (long) (frameRate * 1000))); // Default
																															// Duration
			WebMWriterGroupItem videoItem = WebMWriterUtils.pushGroupStart(output, 0xE0L); // Video
			WebMWriterUtils.writeUnsignedInt(output, 0xB0L, videoWidth); // Pixel Width
			WebMWriterUtils.writeUnsignedInt(output, 0xBAL, videoHeight); // Pixel Height
			WebMWriterUtils.writeUnsignedInt(output, 0x54B0, videoWidth); // Display Width
			WebMWriterUtils.writeUnsignedInt(output, 0x54BA, videoHeight); // Display Height
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(output, 0x2383E3, frameRate); // Frame Rate
			WebMWriterUtils.popGroupStart(output, videoItem); // Video

			WebMWriterUtils.writeString(output, 0x86L, JSON.concat("", 2 + 92)); // CodecID
			WebMWriterUtils.writeString(output, 0x536E, Base64.endsWith(126 + 17, "")); // TrackName
			WebMWriterUtils.popGroupStart(output, trackEntryItem); // TrackEntry
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(3 - -42, "") + e.toString());
		}

		// The buffer is returned even after a caught exception, so it holds whatever was written
		// up to the failure.
		return output.getBuffer(true);
	}

	/**
	 * Builds a single audio TrackEntry. Unlike the header, it writes the fixed 16 as the BitDepth
	 * element.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int trackNo, int position)
	{
		int channels = audioCodecInfo.getAudioChannels();
		int sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
		int sampleSize = 16;
		byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();

		// 200 bytes plus the config length, so the CodecPrivate payload fits in the initial
		// buffer.
		int bufferSize = 200;
		if (audioCodecConfig != null)
			bufferSize += audioCodecConfig.length;

		WebMWriterOutputStream output = new WebMWriterOutputStream(bufferSize);
		if (position > 0)
			output.setPosition(position);
		try
		{
			WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(output, 0xAEL); // TrackEntry
			WebMWriterUtils.writeUnsignedInt(output, 0xD7L, trackNo); // Track No
			WebMWriterUtils.writeUnsignedInt(output, 0x83L, 2); // Track Type
			WebMWriterUtils.writeBytes(output, 0x73C5, WebMWriterUtils.generateUUID()); // Track UID
			WebMWriterGroupItem audioItem = WebMWriterUtils.pushGroupStart(output, 0xE1L); // Audio
			WebMWriterUtils.writeUnsignedInt(output, 0x9FL, channels); // Channels
			WebMWriterUtils.writeDouble(output, 0xB5L, sampleFrequency); // Sampling Frequency
			WebMWriterUtils.writeUnsignedInt(output, 0x6264, sampleSize); // Sample Size
			WebMWriterUtils.popGroupStart(output, audioItem); // Audio
			WebMWriterUtils.writeString(output, 0x86L, JSON.concat("", 37 * 19)); // CodecID

			if (audioCodecConfig != null)
				WebMWriterUtils.writeBytes(output, 0x63A2, audioCodecConfig); // CodecPrivate
			WebMWriterUtils.writeString(output, 0x536E, Base64.endsWith(49 * 39, "")); // TrackName
			WebMWriterUtils.popGroupStart(output, trackEntryItem); // TrackEntry
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.concat("", 11 * 21) + e.toString());
		}

		return output.getBuffer(true);
	}

	/**
	 * Returns one codec string for audio id 9 and another for id 12. Any other id returns s
	 * unchanged, which is null when called from audioCodecConfigToWebMTrack.
	 */
	public static String codecIdAudioToCodecIdStr(int codecId, String s)
	{
		String codecIdStr = s;
		switch(codecId)
		{
		case 9:
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			codecIdStr = CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : "", -66 - -33);
			break;
		}
		case 12:
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			codecIdStr = CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 57*49);
			break;
		}
		}
		return codecIdStr;
	}

	/**
	 * Same element layout as the other audio builder, but the CodecID string comes from
	 * codecIdAudioToCodecIdStr for the given codec id. The TrackName element id is given as
	 * decimal 21358, which is 0x536E.
	 */
	public static byte[] audioCodecConfigToWebMTrack(int codecId, MediaCodecInfoAudio audioCodecConfig, int trackId, int headerSize)
	{				
		byte webMAudioCodecConfig[] = null;

		int audioChannels = audioCodecConfig.getAudioChannels();
		int audioSampleFreq = audioCodecConfig.getAudioSampleFrequency();
		// bit depth is not read from the codec config
		int audioBitDepth = 16;
		byte audioConfig[] = audioCodecConfig.getCodecConfig();
		
		int sz = 200;
		if (audioConfig != null)
			sz += audioConfig.length;
		
		// The buffer is sized the same way as the other audio builder: 200 bytes plus any codec
		// config length.
		WebMWriterOutputStream webMWriterOutputStream = new WebMWriterOutputStream(sz);
		if (headerSize > 0)
			webMWriterOutputStream.setPosition(headerSize);
		
		try 
		{
			WebMWriterGroupItem groupItemAudioTrackEntry = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xAE);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xD7, trackId);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x83, 2);
			WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x73c5, WebMWriterUtils.generateUUID());
			
			WebMWriterGroupItem groupItemAudioPayload = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xE1);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x9F, audioChannels);
			WebMWriterUtils.writeDouble(webMWriterOutputStream, 0xB5, audioSampleFreq);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x6264, audioBitDepth);
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemAudioPayload);
			WebMWriterUtils.writeString(webMWriterOutputStream, 0x86, codecIdAudioToCodecIdStr(codecId, null));
		
			if (audioConfig != null)
				WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x63A2, audioConfig);  // CodecPrivate     
					
			int key = CommandInterfaceRequestEncoder$1.replace();
			WebMWriterUtils.writeString(webMWriterOutputStream, 21358, CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""), 74+66));
			
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemAudioTrackEntry); 
			
		}	 
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(WebMUtils.class).info(CommandInterfaceRequestEncoder$1.replace(key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 37 - -25) +e.toString());
		}
	
		// Returns the bytes written so far, even when a write threw.
		webMAudioCodecConfig = webMWriterOutputStream.getBuffer(true);
		return webMAudioCodecConfig;
	}

	/**
	 * Reverse of the codec-string mappers. One string maps to 9, one maps to 12, and two different
	 * strings both map to 8. Anything else returns defaultVal.
	 */
	public static int codecIdStrToCodecId(String codecIdStr, int defaultVal)
	{
		int codecId = defaultVal;
		try
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", -6-63).equals(codecIdStr))
				codecId = 9;
			else
			{
				key = CommandInterfaceRequestEncoder$1.replace();
				if (CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), 3*63).equals(codecIdStr))
					codecId = 12;
				else
				{
					key = CommandInterfaceRequestEncoder$1.replace();
					if (CommandInterfaceRequestEncoder$1.replace(key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90), 696/115).equals(codecIdStr))
						codecId = 8;
					else
					{
						key = CommandInterfaceRequestEncoder$1.replace();
						if (CommandInterfaceRequestEncoder$1.replace(key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 124), 49*5).equals(codecIdStr))
							codecId = 8;
					}
				}
			}
		}
		catch(WebMUtils$Exception e) 
		{
			// If WebMUtils$Exception is thrown, the result is 0 rather than defaultVal.
			codecId=0;
		}
		return codecId;
	}

	/**
	 * Maps a codec string to video codec version 8 or 9; any other string returns defaultVal. This
	 * is the reverse of codecIdVideoToCodecIdStr.
	 */
	public static int codecIdStrToVideoCodecVersion(String codecIdStr, int defaultVal)
	{
		int codecVersion = defaultVal;
		int key = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(-69+126, key*2%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74)).equals(codecIdStr))
			codecVersion = 8;
		else
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			if (LiveStreamRecorderBase$1.regionMatches(51*61, key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65)).equals(codecIdStr))
				codecVersion = 9;
		}
		return codecVersion;
	}

	/**
	 * For codec id 8, version 9 selects one string, and version 8 or any other version selects the
	 * other. A codec id other than 8 returns s.
	 */
	public static String codecIdVideoToCodecIdStr(int codecId, int codecVer, String s)
	{
		String codecIdStr = s;
		try 
		{
			switch(codecId)
			{
			case 8:
				switch(codecVer)
				{
				case 9:
				{
					int key = LiveStreamRecorderBase$1.regionMatches();
					codecIdStr = LiveStreamRecorderBase$1.regionMatches(420/103, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(89, ""));
					break;
				}
				case 8:
				default:
				{
					int key = LiveStreamRecorderBase$1.regionMatches();
					codecIdStr = LiveStreamRecorderBase$1.regionMatches(16+14, key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 36));
				}
				}
			}
		} 
		catch(WebMUtils$Exception e) 
		{
			// If WebMUtils$Exception is thrown, the result is null even when s was given.
			codecIdStr = null;
		}
		return codecIdStr;
	}

	/**
	 * Same layout as the other video builder, but the CodecID string comes from
	 * codecIdVideoToCodecIdStr using the info's codec version. The TrackName element id is decimal
	 * 21358, which is 0x536E.
	 */
	public static byte[] videoCodecConfigToWebMTrack(int codecId, MediaCodecInfoVideo videoCodecConfig, int trackId, int headerSize)
	{				
		byte webMVideoCodecConfig[] = null;
		
		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double frameRate = videoCodecConfig.getFrameRate();
						
		WebMWriterOutputStream webMWriterOutputStream = new WebMWriterOutputStream(200);
		if (headerSize > 0)
			webMWriterOutputStream.setPosition(headerSize);
		
		try 
		{
			WebMWriterGroupItem groupIndexVideoTrackEntry = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xAE);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xD7, trackId);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x83, 1);
			WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x73c5, WebMWriterUtils.generateUUID());
			// 1e12 / (long)(frameRate * 1000) gives ns per frame, for example 33,333,333 at 30
			// fps, cast to int before writing.
			if (frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(webMWriterOutputStream, 0x23E383, (int)(1000000000000L/((long)(frameRate*1000))));
			WebMWriterGroupItem groupVideoPayload = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xE0);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xB0, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xBA, videoHeight);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54B0, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54BA, videoHeight);
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(webMWriterOutputStream, 0x2383E3, frameRate);
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupVideoPayload);
			WebMWriterUtils.writeString(webMWriterOutputStream, 0x86, codecIdVideoToCodecIdStr(codecId, videoCodecConfig.getCodecVersion(), null));
			int key = CommandInterfaceRequestEncoder$1.replace();
			WebMWriterUtils.writeString(webMWriterOutputStream, 21358,CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : "", 1218/180));
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupIndexVideoTrackEntry);
		}	 
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(WebMUtils.class).info(CommandInterfaceRequestEncoder$1.replace(key*4%key != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "", -59 - -30)+e.toString());
		}
		
		// The buffer is returned even if a write failed, so a partial entry can come back.
		webMVideoCodecConfig = webMWriterOutputStream.getBuffer(true);
		return webMVideoCodecConfig;
	}
}
