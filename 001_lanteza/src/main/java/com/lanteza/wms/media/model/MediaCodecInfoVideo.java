/*
 * Holds the parameters of one video track, which are codec id, frame and display size, profile,
 * constraint, level, frame rate, codec version, NAL unit length and bit depth, and keeps the raw
 * codec configuration bytes beside them. The fields are filled in one of four ways: by a
 * codec-specific parser reading a configuration with a 5-byte header, by copying from an already
 * decoded ICodecConfigInfoVideo, by parseCodecStr, or through setters. serialize and deserialize
 * move a fixed subset of the fields to and from a byte buffer after the superclass's own fields.
 * deserialize reads the later fields only when the inherited version allows them. toCodecsStr,
 * toProfileString and toLevelString turn the stored values back into text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * Coded frame size, which getFrameWidth and getFrameHeight return; the display size is kept
	 * separately in displayWidth and displayHeight.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	/**
	 * Set only through setVideoConstraint; it is not serialized, compared in equals or copied by
	 * deepCopy.
	 */
	protected int videoConstraint = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	protected int codecVersion = 0;
	
	/**
	 * Filled from a decoded configuration; neither this nor bitDepth takes part in serialization,
	 * equals or deepCopy.
	 */
	protected int nalUnitLen = 0;
	protected int bitDepth = 0;
	
	public MediaCodecInfoVideo()
	{
		// Both other constructors call this() first, so every instance starts with the inherited
		// type set to 9.
		type = 9;
	}

	public MediaCodecInfoVideo(byte config[], int codecType) throws IllegalArgumentException
	{
		this();
		// The input must hold at least the 5-byte header, and shorter input is rejected before any
		// parsing.
		if (config.length < 5)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String pad = seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26);
			throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(47 - -39, pad));
		}

		// the codec configuration follows a 5 byte header
		ICodecConfigInfoVideo codecConfigInfo = null;
		// codecType picks the parser, and each parser reads the buffer from offset 5 so the header
		// is skipped; all parsers except the H.264 one also receive the remaining length.
		switch (codecType)
		{
			case 7: // H.264
				codecConfigInfo = H264Utils.decodeAVCC(config, 5);
				break;
			case 12: // H.265
				codecConfigInfo = H265Utils.decodeHVCC(config, 5, config.length - 5);
				break;
			case 8:
				codecConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(codecType, config, 5, config.length - 5);
				break;
			case 10:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(config, 5, config.length - 5);
				break;
			case 11:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(config, 5, config.length - 5);
				break;
			// Any other codecType throws, so nothing is stored for an unsupported codec.
			default:
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String pad = seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, "");
					throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(-34 - 36, pad));
				}
		}

		// Keeps only the bytes after the header; for example, a 40-byte config yields a 35-byte
		// codecConfig.
		byte codecConfig[] = new byte[config.length - 5];
		System.arraycopy(config, 5, codecConfig, 0, codecConfig.length);

		// Every value the parser decoded, including bitDepth, is copied into this object before
		// the trimmed bytes are stored.
		codecId = codecConfigInfo.getCodec();
		codecVersion = codecConfigInfo.getCodecVersion();
		displayHeight = codecConfigInfo.getDisplayHeight();
		displayWidth = codecConfigInfo.getDisplayWidth();
		frameRate = codecConfigInfo.getFrameRate();
		nalUnitLen = codecConfigInfo.getNALUnitLen();
		videoHeight = codecConfigInfo.getFrameHeight();
		videoLevel = codecConfigInfo.getLevel();
		videoProfile = codecConfigInfo.getProfile();
		videoWidth = codecConfigInfo.getFrameWidth();
		bitDepth = codecConfigInfo.getBitDepth();
				
		this.codecConfig = codecConfig;
	}
	
	/**
	 * Takes its values from an already decoded config; the byte array is stored by reference, so
	 * later changes to it show through this object.
	 */
	public MediaCodecInfoVideo(ICodecConfigInfoVideo codecConfigInfo, byte[] codecConfig)
	{
		this();
		codecId = codecConfigInfo.getCodec();
		codecVersion = codecConfigInfo.getCodecVersion();
		displayHeight = codecConfigInfo.getDisplayHeight();
		displayWidth = codecConfigInfo.getDisplayWidth();
		frameRate = codecConfigInfo.getFrameRate();
		nalUnitLen = codecConfigInfo.getNALUnitLen();
		videoHeight = codecConfigInfo.getFrameHeight();
		videoLevel = codecConfigInfo.getLevel();
		videoProfile = codecConfigInfo.getProfile();
		videoWidth = codecConfigInfo.getFrameWidth();

		this.codecConfig = codecConfig;
	}	

	/**
	 * Copies the same fields that equals and hashCode compare, after the superclass copies its
	 * own.
	 */
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		super.deepCopy(mediaCodecInfoVideo);
		videoWidth = mediaCodecInfoVideo.videoWidth;
		videoHeight = mediaCodecInfoVideo.videoHeight;
		displayWidth = mediaCodecInfoVideo.displayWidth;
		displayHeight = mediaCodecInfoVideo.displayHeight;
		videoProfile = mediaCodecInfoVideo.videoProfile;
		videoLevel = mediaCodecInfoVideo.videoLevel;
		frameRate = mediaCodecInfoVideo.frameRate;
		codecVersion = mediaCodecInfoVideo.codecVersion;
	}

	@Override
	public boolean equals(Object obj)
	{
		MediaCodecInfoVideo mci = (MediaCodecInfoVideo)obj;
		// Compares the superclass state plus frame and display size, profile, level, frame rate
		// and codec version; constraint, NAL unit length and bit depth are not compared.
		return (super.equals(mci) && videoWidth == mci.videoWidth && videoHeight == mci.videoHeight)
				&& (displayWidth == mci.displayWidth && displayHeight == mci.displayHeight && videoProfile == mci.videoProfile)
				&& (videoLevel == mci.videoLevel && frameRate == mci.frameRate && codecVersion == mci.codecVersion);
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + videoWidth;
		result = 31 * result + videoHeight;
		result = 31 * result + displayWidth;
		result = 31 * result + displayHeight;
		result = 31 * result + videoProfile;
		result = 31 * result + videoLevel;
		// The frame rate enters the hash as the high and low 32-bit halves of its 64-bit IEEE bit
		// pattern.
		long temp = Double.doubleToLongBits(frameRate);
		result = 31 * result + (int)(temp >>> 32);
		result = 31 * result + (int)temp;
		result = 31 * result + codecVersion;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int width)
	{
		videoWidth = width;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int height)
	{
		videoHeight = height;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int profile)
	{
		videoProfile = profile;
	}

	public void setVideoConstraint(int constraint)
	{
		videoConstraint = constraint;
	}

	public int getVideoConstraint()
	{
		return videoConstraint;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int level)
	{
		videoLevel = level;
	}

	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints, one 8-byte double and one more 4-byte int make 36 bytes on top of the
		// superclass size.
		return super.getSerializeSize() + (4 * 6) + 8 + 4;
	}

	@Override
	public int serialize(byte[] dst, int offs)
	{
		// The superclass fields are written first and writing continues at the offset it returns;
		// the field order here must match deserialize.
		offs = super.serialize(dst, offs);
		BufferUtils.intToByteArray(videoWidth, dst, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoHeight, dst, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(displayWidth, dst, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(displayHeight, dst, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoProfile, dst, offs, 4);
		offs += 4;
		BufferUtils.intToByteArray(videoLevel, dst, offs, 4);
		offs += 4;
		// frameRate is written as its raw IEEE 754 bits in 8 bytes.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), dst, offs, 8);
		offs += 8;
		BufferUtils.intToByteArray(codecVersion, dst, offs, 4);
		offs += 4;
		// Returns the offset just past the last byte written, so a caller can append more data;
		// frameRate and codecVersion are written whatever the version.
		return offs;
	}

	public byte[] serialize()
	{
		// The buffer is sized exactly by getSerializeSize, so that method and serialize must
		// change together.
		byte dst[] = new byte[getSerializeSize()];
		serialize(dst, 0);
		return dst;
	}

	@Override
	public int deserialize(byte[] dst, int offs, int desSize)
	{
		// The superclass reads its own fields first and returns the offset where the video fields
		// start.
		offs = super.deserialize(dst, offs, desSize);

		// The six int fields are read without any length check, so the buffer must contain them.
		videoWidth = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;
		videoHeight = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;
		displayWidth = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;
		displayHeight = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;
		videoProfile = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;
		videoLevel = BufferUtils.byteArrayToInt(dst, offs, 4);
		offs += 4;

		// frameRate is read only when version is at least 2 and 8 bytes remain before desSize;
		// otherwise it keeps its current value. For example, version 1 data stops after
		// videoLevel.
		if (version >= 2 && offs + 8 <= desSize)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(dst, offs, 8));
			offs += 8;
		}

		// codecVersion likewise needs version 3 or higher and 4 more bytes; otherwise it is left
		// as it was.
		if (version >= 3 && offs + 4 <= desSize)
		{
			codecVersion = BufferUtils.byteArrayToInt(dst, offs, 4);
			offs += 4;
		}
		return offs;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double videoFPS)
	{
		this.frameRate = videoFPS;
	}

	@Override
	public String toString()
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String pad = seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87);
		// Fills a format string with the codec name, the profile and level text, the frame and
		// display sizes and the frame rate.
		return String.format(LiveStreamRecorderBase$1.regionMatches(2 - -20, pad), FLVUtils.videoCodecToString(codecId), toProfileString(), toLevelString(), videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}	
	
	public String toProfileString()
	{
		// Codec ids 7 and 12 use the H.264 and H.265 helpers; any other codec prints the profile
		// number in decimal.
		if (codecId == 7)
		{
			return H264Utils.profileIDCToString(videoProfile);		
		}
		else if (codecId == 12)
		{
			return H265Utils.profileIDCToString(videoProfile);		
		}
		else
		{
			return "" + videoProfile;	
		}
	}
	
	public String toLevelString()
	{
		// Uses the same split as toProfileString: H.264 and H.265 levels go through their helpers,
		// and any other codec gives the plain number.
		if (codecId == 7)
		{
			return H264Utils.levelIDCToString(videoLevel);
		}
		else if (codecId == 12)
		{
			return H265Utils.levelIDCToString(videoLevel);
		}
		else
		{
			return "" + videoLevel;	
		}
	}

	public void parseCodecStr(String codecStr)
	{
		// Lower-cases the string with a fixed locale and splits it; only the first three parts are
		// used, as codec name, profile and level.
		String codecInfo[] = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String codecName = null;
		String profile = null;
		int level = -1;
		if (codecInfo.length > 0)
			codecName = codecInfo[0];
		if (codecInfo.length > 1)
			profile = codecInfo[1];
		if (codecInfo.length > 2)
		{
			try
			{
				// A level that is not a number is ignored, which leaves level at -1 so videoLevel
				// is not touched.
				level = Integer.parseInt(codecInfo[2]);
			}
			catch (Exception e)
			{
			}
		}

		if (level >= 0)
			videoLevel = level;

		if (codecName != null)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			// Only two codec names are recognized. The first sets codecId 7 and may also set the
			// profile, the second sets codecId 12, and any other name leaves codecId unchanged.
			if (LiveStreamRecorderBase$1.regionMatches(60 - 2, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, "")).equals(codecName))
			{
				codecId = 7;
				if (profile != null)
				{
					// Each profile name maps to its H.264 profile_idc value; a name that matches
					// none of them falls through to the hex form below.
					if (LiveStreamRecorderBase$1.regionMatches(9 * 7, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111)).equals(profile))
						videoProfile = 66;
					else if (LiveStreamRecorderBase$1.regionMatches(13 - 29, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, "")).equals(profile))
						videoProfile = 77;
					else if (LiveStreamRecorderBase$1.regionMatches(601 / 130, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112)).equals(profile))
						videoProfile = 88;
					else if (LiveStreamRecorderBase$1.regionMatches(19 * 25, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110)).equals(profile))
						videoProfile = 100;
					else if (LiveStreamRecorderBase$1.regionMatches(35 - 18, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65)).equals(profile))
						videoProfile = 110;
					else if (LiveStreamRecorderBase$1.regionMatches(51 * 13, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50)).equals(profile))
						videoProfile = 122;
					else if (LiveStreamRecorderBase$1.regionMatches(81 + 22, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 37)).equals(profile))
						videoProfile = 244;
					else if (LiveStreamRecorderBase$1.regionMatches(35 * 33, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44)).equals(profile))
						videoProfile = 44;
					else
					{
						// hex form: profile_idc, constraint flags, level_idc
						if (profile.length() >= 6)
						{
							// For example, "42c01e" gives idc 0x42 = 66 and level 0x1e = 30, while
							// characters 2-3 (the constraint flags) are not stored. A parse
							// failure or a zero value leaves the field unchanged.
							int idc = -1;
							int clv = -1;
							try { idc = Integer.parseInt(profile.substring(0, 2), 16); } catch (Exception e) {}
							try { clv = Integer.parseInt(profile.substring(4, 6), 16); } catch (Exception e) {}
							if (idc > 0)
								videoProfile = idc;
							if (clv > 0)
								videoLevel = clv;
						}
					}
				}
			}
			else if (LiveStreamRecorderBase$1.regionMatches(543 / 137, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44)).equals(codecName))
				codecId = 12;
		}
	}

	
	@Override
	public String toCodecsStr()
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// Starts from a fixed default, which is returned unchanged for codec ids that have no case
		// below.
		String codecsStr = LiveStreamRecorderBase$1.regionMatches(121 + 80, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106));
		switch (getCodecId())
		{
			case 2:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(-62 - -53, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11));
				break;			
			case 3:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(32 + 3, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59));
				break;
			case 4:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(29 * 39, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97));
				break;
			case 5:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(772 / 139, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68));
				break;
			case 6:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(39 - -17, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""));
				break;
			case 7: // H.264
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(19 * 53, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""));
				byte codecConfig[] = getCodecConfig();
				// Appends bytes 1-3 of the stored config as hex; in an AVC decoder configuration
				// record these are the profile, compatibility flags and level.
				if (codecConfig != null && codecConfig.length >= 4)
				{
					codecsStr += "" + BufferUtils.encodeHexString(codecConfig, 1, 3);
				}
				else
				{
					// Without a usable config, builds the same three bytes from the profile, a
					// constraint byte of 0xC0 and the level; for example, profile 100 and level 31
					// give 0x64, 0xC0, 0x1F. Nothing is appended if either value is zero or
					// negative.
					if (getVideoLevel() > 0 && getVideoProfile() > 0)
					{
						byte[] codecCfgBytes = new byte[3];
						codecCfgBytes[0] = (byte)(getVideoProfile() & 0xFF);
						codecCfgBytes[1] = (byte)0xC0;
						codecCfgBytes[2] = (byte)(getVideoLevel() & 0xFF);
						
						codecsStr += "" + BufferUtils.encodeHexString(codecCfgBytes);
					}					
				}
				break;
			case 12: // H.265
				byte[] codecConfig2 = getCodecConfig();
				if (codecConfig2 != null)
				{
					// Decodes the whole stored config and, when that succeeds, takes the codec
					// string it provides.
					H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig2);
					if (codecConfigInfo != null)
						codecsStr = codecConfigInfo.getCodecStr();
				}
				// If no string is set at this point, builds one from profile and level when both
				// are positive, or otherwise uses a fixed fallback.
				if (codecsStr == null)
				{
					int videoLevel = getVideoLevel();
					int videoProfile = getVideoProfile();
					if (videoLevel > 0 && videoProfile > 0)
					{
						seed = LiveStreamRecorderBase$1.regionMatches();
						codecsStr = LiveStreamRecorderBase$1.regionMatches(-21 - -62, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, "")) + videoProfile + "" + videoLevel;
					}
					else
					{
						seed = LiveStreamRecorderBase$1.regionMatches();
						codecsStr = LiveStreamRecorderBase$1.regionMatches(40 - -40, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""));
					}
				}
				break;
			case 11:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(17 - -23, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107));
				break;
			case 10:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(122 + 78, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19));
				break;
			case 8:
				// For this codec id, codecVersion chooses the string: one for 8, one for 9 and a
				// default for any other value.
				switch (codecVersion)
				{
				case 8:
					seed = LiveStreamRecorderBase$1.regionMatches();
					codecsStr = LiveStreamRecorderBase$1.regionMatches(101 - 89, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, ""));
					break;
				case 9:
					seed = LiveStreamRecorderBase$1.regionMatches();
					codecsStr = LiveStreamRecorderBase$1.regionMatches(554 / 148, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""));
					break;
				default:
					seed = LiveStreamRecorderBase$1.regionMatches();
					codecsStr = LiveStreamRecorderBase$1.regionMatches(-60 - -43, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""));
					break;
				}
				break;
			case 9:
				seed = LiveStreamRecorderBase$1.regionMatches();
				codecsStr = LiveStreamRecorderBase$1.regionMatches(33 - -5, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""));
				break;
			default:
				break;
				
		}
		return codecsStr;
	}

	/**
	 * The interface's frame size is the coded videoWidth and videoHeight, not the display size.
	 */
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getConstraint()
	{
		return videoConstraint;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	public void setNALUnitLen(int nalUnitLen)
	{
		this.nalUnitLen = nalUnitLen;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public int getCodecVersion()
	{
		return codecVersion;
	}

	public void setCodecVersion(int codecVersion)
	{
		this.codecVersion = codecVersion;
	}

	@Override
	public int getBitDepth()
	{
		return bitDepth;
	}
}
