/*
 * Converts between numeric codec ids and WebM codec strings, builds WebM (EBML) stream headers and
 * single track entries, and reads codec settings back out of WebM track bytes. All getWebMHeader
 * overloads end in the seven-argument version, which writes the EBML header, an open-ended
 * Segment, an Info group and a Tracks group into one buffer; the AMF-packet overload first parses
 * each packet payload with webmTrackToVideoCodecConfig or webmTrackToAudioCodecConfig. Parsing
 * runs WebMReaderParser.parseTracks with a local listener that fills a MediaCodecInfo object as
 * track callbacks arrive. Writing pairs every pushGroupStart with a popGroupStart of the same
 * item, popped in reverse order of pushing, so groups nest correctly.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless holder of static helpers; each method builds its own reader or writer objects, so
 * nothing is shared between calls.
 */
public class WebMUtils
{
	/**
	 * Compares codecIdStr against four fixed strings in turn, and the first match wins: the first
	 * gives 9, the second 12, and both the third and fourth give 8. No match keeps defaultVal,
	 * while a WebMUtils$Exception returns 0 instead of the default. Because equals is called on
	 * the fixed string, a null codecIdStr simply matches nothing.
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
			// On failure the result is 0, not defaultVal, so callers cannot tell a failure apart
			// from a caller-chosen default of 0.
			codecId=0;
		}
		return codecId;
	}
	
	/**
	 * Returns 8 or 9 when codecIdStr equals one of two fixed strings, otherwise defaultVal;
	 * onTrack in the video parser calls it with a default of 0.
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
	 * Only codecId 8 produces a string: codecVer 9 picks one string, and 8 or any other version
	 * picks the other. Any other codecId returns s unchanged. The callers in this file pass null
	 * for s, so a codec other than 8 writes a null CodecID.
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
				// The inner default shares the version-8 branch; no break is needed because it is
				// the last case of both switches.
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
			codecIdStr = null;
		}
		return codecIdStr;
	}
	/**
	 * Maps audio codec ids 9 and 12 to their WebM strings, the reverse of the first two matches in
	 * codecIdStrToCodecId; any other id returns s unchanged.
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
	 * A null packet leaves that track's config null; later, in the full header builder, a null
	 * config makes the track's dimensions or channel values zero, so that track is left out of the
	 * header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackId, AMFPacket videoPacket, int videoTrackId)
	{
		try
		{
			MediaCodecInfoAudio audioCodecConfig = null;
			MediaCodecInfoVideo videoCodecConfig = null;
			if (audioPacket != null)
				audioCodecConfig = webmTrackToAudioCodecConfig(audioPacket);
			if (videoPacket != null)
				videoCodecConfig = webmTrackToVideoCodecConfig(videoPacket);
			return getWebMHeader(stream, audioCodecConfig, audioTrackId, videoCodecConfig, videoTrackId);
		}
		catch(WebMUtils$Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Appends a ContentEncodings group to the TrackEntry that is open at the time of the call, so
	 * it must be called between that entry's push and pop. Matroska values are used: order 0,
	 * scope 1 (frame contents), type 1 (encryption), algorithm 5 (AES) and AES cipher mode 1
	 * (CTR). On an exception it only logs with the stream's context string, and the caller keeps
	 * writing.
	 */
	private static void writeContentEncryption(IMediaStream stream, WebMWriterOutputStream webMWriterOutputStream, byte[] kid)
	{
		try
		{
			WebMWriterGroupItem groupItem1 = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x6D80); // ContentEncodings
			{
				WebMWriterGroupItem groupItem2 = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x6240); // ContentEncoding
				{			
					WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x5031, 0); // ContentEncodingOrder
					WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x5032, 1); // ContentEncodingScope
					WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x5033, 1); // ContentEncodingType
					WebMWriterGroupItem groupItem3 = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x5035); // ContentEncryption
					{
						WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x47E1, 5);  // ContentEncAlgo
						
						// The key id element is optional; without a kid the encryption group still
						// declares the algorithm and cipher mode.
						if (kid != null)
							WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x47E2, kid);  // ContentKeyID (kid)
						
						WebMWriterGroupItem groupItem3a = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x47E7);				
						{ // ContentEncAESSettings
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x47E8, 1);  // AESSettingsCipherMode
						}
						WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItem3a); 
				
					}
					WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItem3); 
				}
				WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItem2); 
			}
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItem1); 			
		} 
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25), -19 - -36)+stream.getContextStr()+"");
		}		
	}
	
	/**
	 * Same as the packet-free form but with no CENC info, so no ContentEncodings group is written.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackId, MediaCodecInfoVideo videoCodecConfig, int videoTrackId)
	{
		try
		{
			return getWebMHeader(stream, null, audioCodecConfig, audioTrackId, videoCodecConfig, videoTrackId, null);
		}
		catch(WebMUtils$Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Passes a null header context, which the full builder replaces with a new WebMHeaderContext
	 * that supplies the segment UID, the date and both track UIDs.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackId, MediaCodecInfoVideo videoCodecConfig, int videoTrackId, CencInfo cencInfo)
	{
		try
		{
			return getWebMHeader(stream, null, audioCodecConfig, audioTrackId, videoCodecConfig, videoTrackId, cencInfo);
		}
		catch(WebMUtils$Exception e)
		{
			return null;
		}
	}

	/**
	 * Builds the full header and returns null if any write throws. Reusing one headerContext
	 * across calls keeps the segment UID, the date and the track UIDs the same between headers.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, WebMHeaderContext headerContext, MediaCodecInfoAudio audioCodecConfig, int audioTrackId, MediaCodecInfoVideo videoCodecConfig, int videoTrackId, CencInfo cencInfo)
	{
		byte[] header = null;
		if (headerContext == null)
			headerContext = new WebMHeaderContext();
		
		byte kid[] = null;
		boolean needEncryptionAudio = false;
        boolean needEncryptionVideo = false;
		// Both tracks are encrypted only when the CENC info has both a key id and key bytes; a key
		// id with no key bytes writes no encryption group at all.
		if (cencInfo != null) 
		{
			kid = cencInfo.getKIDBytes();
			if (kid != null && cencInfo.getEncKeyBytes() != null)
			{
				needEncryptionVideo = true;
				needEncryptionAudio = true;
			}
		}
		
		// The codec ids that select which tracks are written come from the stream, not from the
		// passed codec config objects.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
								
		int displayWidth = 0;
		int displayHeight = 0;
		double fps = 0;
		int audioChannels = 0;
		int audioSampleFreq = 0;
		// Bit depth is fixed at 16 and is not written here; it only takes part in the audio track
		// test, where it is always positive.
		int audioBitDepth = 16;

		byte[] audioConfig = null;

		if(audioCodecConfig != null)
		{
			audioChannels = audioCodecConfig.getAudioChannels();
			audioSampleFreq = audioCodecConfig.getAudioSampleFrequency();
			audioConfig = audioCodecConfig.getCodecConfig();
		}
		
		if(videoCodecConfig != null)
		{
			displayWidth = videoCodecConfig.getDisplayWidth();
			displayHeight = videoCodecConfig.getDisplayHeight();
			// displayWidth stays 0 unless videoCodecConfig is non-null, which the video track
			// later relies on when it calls videoCodecConfig.getCodecVersion.
			fps = videoCodecConfig.getFrameRate();
		}
		
		try
		{
			int key;
			// The header is built in memory with an initial capacity of 8 KB and copied out by
			// getBuffer at the end.
			WebMWriterOutputStream webMWriterOutputStream = new WebMWriterOutputStream(8*1024);
			
			// root
			WebMWriterGroupItem groupItemRoot = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x1A45DFA3);
			key = CommandInterfaceRequestEncoder$1.replace();
			WebMWriterUtils.writeString(webMWriterOutputStream, 0x4282, CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "", 1364/202));	// DocType
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x4287, 4);	// DocTypeVersion 	
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x4285, 2);	// DocTypeReadVersion
			// Closing the EBML header before the Segment starts keeps the Segment a sibling of it,
			// not a child.
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemRoot);
			
			// segment
			WebMWriterUtils.writeGroupStart(webMWriterOutputStream, 0x18538067, 0x00FFFFFFFFFFFFFFL);
			
			// info
			WebMWriterGroupItem groupItemInfo = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x1549A966);
			{
				WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x73A4, headerContext.headerGUID);  // SegmentUID
				// A scale of 1,000,000 ns means block and cluster timecodes count in milliseconds.
				WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x2AD7B1, 1000000);	 // TimecodeScale
				key = CommandInterfaceRequestEncoder$1.replace();
				WebMWriterUtils.writeString(webMWriterOutputStream, 0x4D80, CommandInterfaceRequestEncoder$1.replace(key*4%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), 718/183));   // MuxingApp
				key = CommandInterfaceRequestEncoder$1.replace();
				WebMWriterUtils.writeString(webMWriterOutputStream, 0x5741, CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "", 895/179)); // WritingApp
				WebMWriterUtils.writeUnsignedLong(webMWriterOutputStream, 0x4461, headerContext.headerDate.getTime());  // DateUTC
				// At the millisecond scale, 1E11 ticks is about 100,000,000 seconds, roughly 3.2
				// years.
				WebMWriterUtils.writeDouble(webMWriterOutputStream, 0x4489, 1E11);   // Duration
			}	
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemInfo);
			
			// track
			WebMWriterGroupItem groupItemTracks = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0x1654AE6B);
			{
				// Track entries are written in ascending track-number order whatever their kind;
				// for example video 1 and audio 2 writes the video entry first.
				List<Integer> sortedIds = new ArrayList<Integer>();
				sortedIds.add(new Integer(videoTrackId));
				sortedIds.add(new Integer(audioTrackId));
				Collections.sort(sortedIds);

				for (Integer id : sortedIds)
				{
					int trackId = id.intValue();
					if (trackId == audioTrackId)
					{
						// The audio entry is skipped unless the stream's codec is 9 or 12 and both
						// channels and sample rate are known from the config.
						if ((audioCodecId==9 || audioCodecId==12) && (audioChannels>0 && audioSampleFreq>0 && audioBitDepth>0))
						{ // TrackEntry					
							WebMWriterGroupItem groupItemTrackEntry = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xAE);
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xD7, trackId);  // TrackNumber
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x83, 2);  // TrackType (2=audio)
							WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x73C5, headerContext.audioGUID);  // TrackUID
							WebMWriterGroupItem groupItemTrackAudio = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xE1); // audio
							// Channels (0x9F) and sampling frequency (0xB5) go in the Audio
							// sub-group; the frequency is written as a floating-point value.
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x9F, audioChannels);
							WebMWriterUtils.writeDouble(webMWriterOutputStream, 0xB5, audioSampleFreq);
							WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemTrackAudio);	
							
							// The codec here is 9 or 12, so the mapping always yields a string.
							WebMWriterUtils.writeString(webMWriterOutputStream, 0x86, codecIdAudioToCodecIdStr(audioCodecId, null));
							
							if (audioConfig != null)
								WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x63A2, audioConfig);  // CodecPrivate     

							
							// The encryption group goes after the codec fields and before the
							// TrackName, inside the still-open TrackEntry.
							if (needEncryptionAudio)
								writeContentEncryption(stream, webMWriterOutputStream, kid);
														
							key = CommandInterfaceRequestEncoder$1.replace();
							WebMWriterUtils.writeString(webMWriterOutputStream, 0x536E, CommandInterfaceRequestEncoder$1.replace(key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "", 52-16));  // TrackName
							WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemTrackEntry);
						}
					}
					if (trackId == videoTrackId)
					{	
						// The video entry needs stream codec 8 and a known display size; codec
						// version 9 or 8 then selects the CodecID string.
						if (videoCodecId==8 && (displayWidth>0 && displayHeight>0))
						{ // TrackEntry					
							WebMWriterGroupItem groupItemTrackEntry = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xAE);
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xD7, trackId);  // TrackNumber
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x83, 1);  // TrackType (1=video)
							WebMWriterUtils.writeBytes(webMWriterOutputStream, 0x73C5, headerContext.videoGUID);  // TrackUID
							
							// DefaultDuration is 10^12 divided by the frame rate in thousandths,
							// giving nanoseconds per frame: 30 fps gives 1e12/30000 = 33,333,333
							// ns, and 29.97 fps gives 1e12/29970 = 33,366,700 ns.
							if (fps > 0)
								WebMWriterUtils.writeUnsignedLong(webMWriterOutputStream, 0x23E383, 1000000000000L/((long)(fps*1000))); // DefaultDuration (in nanoseconds)
							
							WebMWriterGroupItem groupItemTrackVideo = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xE0); // video
							// Pixel size (0xB0/0xBA) and display size (0x54B0/0x54BA) are both set
							// to the display dimensions.
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xB0, displayWidth);
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xBA, displayHeight);
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54B0, displayWidth);
							WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54BA, displayHeight);
							WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemTrackVideo);	
							WebMWriterUtils.writeString(webMWriterOutputStream, 0x86, codecIdVideoToCodecIdStr(videoCodecId, videoCodecConfig.getCodecVersion(), null));

							if (needEncryptionVideo)
								writeContentEncryption(stream, webMWriterOutputStream, kid);
														
							key = CommandInterfaceRequestEncoder$1.replace();
							// 21358 is 0x536E, the same TrackName id written for the audio entry.
							WebMWriterUtils.writeString(webMWriterOutputStream, 21358, CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : "", -47 - -38));  // TrackName
							WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemTrackEntry);
						}
					}
				}
			}
			// Only Tracks is closed; the Segment was started with the all-ones unknown size, so
			// data written after this header still belongs inside it.
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemTracks);			
			// end of track
			
			header = webMWriterOutputStream.getBuffer(true);
			
		} 
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(CommandInterfaceRequestEncoder$1.replace(key*4%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""), 20-37)+stream.getContextStr()+"");
		}		

		// Stays null when building threw; the exception is logged with the stream's context
		// string.
		return header;
	}
	
	/**
	 * Returns null when the payload is 5 bytes or shorter; otherwise it skips the 5-byte packet
	 * header and parses the rest, so a 40-byte payload is parsed at offset 5 with length 35.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket)
	{
		MediaCodecInfoVideo videoCodecConfig = null;
		
		if (videoPacket != null)
		{
			int vcHeaderSize = 5;

			byte data[] = videoPacket.getData();
			if (data.length > vcHeaderSize)
			{
				videoCodecConfig = webmTrackToVideoCodecConfig(FLVUtils.getVideoCodec(videoPacket), data, vcHeaderSize, data.length-vcHeaderSize);
			}
		}

		return videoCodecConfig;
	}
	
	/**
	 * Same as the video form, but the audio packet header is 2 bytes, so the payload must be
	 * longer than 2 bytes.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		
		if (audioPacket != null)
		{
			int vcHeaderSize = 2;
			byte data[] = audioPacket.getData();
			if (data.length > vcHeaderSize)
			{
				audioCodecConfig = webmTrackToAudioCodecConfig(FLVUtils.getAudioCodec(audioPacket), data, vcHeaderSize, data.length-vcHeaderSize);
			}
		}

		return audioCodecConfig;
	}
	
	/**
	 * Always returns a non-null config that already holds codecId; the parser callbacks fill in
	 * whatever the track data contains. A parse exception is logged and the partly filled config
	 * is still returned.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(int codecId, byte[] data, int offset, int length)
	{
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(codecId);
		try	
		{
			WebMRandomAccessReaderBuffer randomAccessReaderBuffer = new WebMRandomAccessReaderBuffer(data,offset,offset+length);
			WebMReaderContext readerContext = new WebMReaderContext();
			
			// The listener writes straight into the config object passed to it; the method returns
			// that same object.
			class _1WebMVideoContext extends WebMReaderParserNotifyBase
			{			
				MediaCodecInfoVideo codecConfig = null;
				
				public _1WebMVideoContext(MediaCodecInfoVideo videoCodecConfig)
				{
					codecConfig = videoCodecConfig;
				}
				
				@Override
				public void onTrackVideo(long flags, long aspectRatio, long pixelW, long pixelH, long[] display, double frameRate, boolean freeForm)
				{
					// Pixel size is copied into both the video and display dimensions, and the
					// callback's display array is not used.
					codecConfig.setVideoWidth((int) pixelW);
					codecConfig.setVideoHeight((int) pixelH);
					codecConfig.setDisplayWidth((int) pixelW);
					codecConfig.setDisplayHeight((int) pixelH);
					// A non-positive frame rate leaves the current value, so a rate worked out
					// earlier from DefaultDuration is not wiped out.
					if (frameRate > 0)
						codecConfig.setFrameRate(frameRate);
				}		

				@Override
				public void onTrack(long trackNum, long trackId, byte[] trackDesc, long defaultDuration, String codecId, String codecName, byte[] codecData) 
				{
					try
					{
						codecConfig.setCodecVersion(codecIdStrToVideoCodecVersion(codecId, 0));

						// Used only when no frame rate was set yet: DefaultDuration 33,333,333 ns
						// gives 1e12/33333333 = 30000 in long division, then 30000/1000 = 30.0
						// fps.
						if (codecConfig.getFrameRate() <= 0 && defaultDuration > 0)
						{
							double nsFrameRate = 1000000000000L/defaultDuration;
							codecConfig.setFrameRate((nsFrameRate)/1000);
						}
					}
					catch(WebMUtils$Exception e) 
					{
						// If the codec-string lookup throws, the frame-rate step is skipped for
						// this track.
						return;
					}
				}		
			}
			
			readerContext.setParserListener(new _1WebMVideoContext(videoCodecConfig));
			
			WebMReaderParser.parseTracks(randomAccessReaderBuffer, readerContext, length-offset);
			
		}
		catch (Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(WebMUtils.class).info(CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : "", 111+84)+e.toString()); 
		}					
				
		return videoCodecConfig;
	}
		
	/**
	 * Fills an audio config from WebM track bytes in the same way as the video form. It takes
	 * CodecPrivate, sampling frequency and channels from the callbacks and ignores bit depth; on a
	 * parse exception it still returns the partly filled object.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(int codecId, byte[] data, int offset, int length)
	{
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		audioCodecConfig.setCodecId(codecId);
		try	
		{
			WebMRandomAccessReaderBuffer randomAccessReaderBuffer = new WebMRandomAccessReaderBuffer(data,offset,offset+length);
			WebMReaderContext readerContext = new WebMReaderContext();
			
			class _2WebMVideoContext extends WebMReaderParserNotifyBase
			{			
				MediaCodecInfoAudio codecConfig = null;
				
				public _2WebMVideoContext(MediaCodecInfoAudio audioCodecConfig)
				{
					codecConfig = audioCodecConfig;
				}
				
				@Override
				public void onTrack(long trackNum, long trackId, byte[] trackDesc, long defaultDuration, String codecId, String codecName, byte[] codecData) 
				{
					// CodecPrivate is stored only when present, so the config's codec bytes stay
					// unset for tracks without one.
					if (codecData != null)
					{
						codecConfig.setCodecConfig(codecData);
					}
				}

				@Override
				public void onTrackAudio(double samplingFreq, double outputSamplingFreq, long channels, long bitdepth) 
				{
					// The sampling frequency is truncated to an int, so 44100.0 becomes 44100;
					// non-positive values leave the field unchanged.
					if (samplingFreq > 0)
						codecConfig.setAudioSampleFrequency((int)samplingFreq);
					
					if (channels > 0)
						codecConfig.setAudioChannels((int)channels);
				}		
			}
			
			readerContext.setParserListener(new _2WebMVideoContext(audioCodecConfig));
			
			WebMReaderParser.parseTracks(randomAccessReaderBuffer, readerContext, length-offset);
			
		}
		catch (Exception e)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(WebMUtils.class).info(LiveStreamRecorderBase$1.regionMatches(117-88, key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107))+e.toString()); 
		}					
				
		return audioCodecConfig;
	}
	
	/**
	 * Writes one video TrackEntry and returns it as bytes. When headerSize is positive, writing
	 * starts at that position in the buffer. Each call writes a freshly generated track UID,
	 * unlike getWebMHeader, which takes UIDs from its header context. The buffer is returned even
	 * when writing threw, holding whatever was written before the failure.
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
			// Same nanoseconds-per-frame formula as in getWebMHeader, with the result cast to int
			// before it is written.
			if (frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(webMWriterOutputStream, 0x23E383, (int)(1000000000000L/((long)(frameRate*1000))));
			WebMWriterGroupItem groupVideoPayload = WebMWriterUtils.pushGroupStart(webMWriterOutputStream, 0xE0);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xB0, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0xBA, videoHeight);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54B0, videoWidth);
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x54BA, videoHeight);
			// The frame rate is also written as a floating-point FrameRate (0x2383E3) inside the
			// Video group, again only when it is positive.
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
		
		webMVideoCodecConfig = webMWriterOutputStream.getBuffer(true);
		return webMVideoCodecConfig;
	}
	
	/**
	 * Writes one audio TrackEntry, sized at 200 bytes plus the length of any CodecPrivate bytes.
	 * Unlike getWebMHeader, it writes the entry even when channels or sample rate are 0. Like the
	 * video form, it starts at headerSize when that is positive, uses a fresh track UID, and
	 * returns the buffer even after an exception.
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
			// BitDepth (0x6264) is always written as 16.
			WebMWriterUtils.writeUnsignedInt(webMWriterOutputStream, 0x6264, audioBitDepth);
			WebMWriterUtils.popGroupStart(webMWriterOutputStream, groupItemAudioPayload);
			// Codec ids other than 9 and 12 write a null CodecID string.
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
	
		webMAudioCodecConfig = webMWriterOutputStream.getBuffer(true);
		return webMAudioCodecConfig;
	}
}
