/*
 * Parses and reshapes H.264 video data. decodeAVCC reads an AVC decoder configuration record bit
 * by bit, unescapes each SPS and PPS with nalUnescape, and fills one H264CodecConfigInfo through
 * parseSPS, parseSPSVUIParameters, parseHRDParameters and parsePPS; it then derives the display
 * size and frame rate. breakApartAVCC cuts the same record into raw profile/level, SPS and PPS
 * byte arrays, which breakH264PacketIntoDelimitedNALUnits and configPartsToSmoothPrivateData reuse
 * when producing start-code framing. The other frame helpers walk units by their length prefix to
 * classify frames, collect SEI or parameter-set units, and convert between length and start-code
 * framing, either in place or into new arrays. getSliceHeaderSize needs a config that decodeAVCC
 * filled for the same stream, because slice-header field widths come from its SPS and PPS values.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the only fields are constants, so calls share no mutable state. The
 * parsing methods write their results into the H264CodecConfigInfo, H264CodecConfigParts or
 * RTPPacketCodecConfigInfo that they create or receive.
 */
public class H264Utils
{
	public static final String CODEC_ID_STR = "";
	public static final String CODEC_DATA_ID_STR = "";
	/**
	 * estimateLevel reads each row as {level value to return, maximum macroblocks per second,
	 * bitrate limit shifted left by 10 before comparing}. Rows must be ordered by rising limits,
	 * because the first-fit search relies on that to pick the lowest adequate level.
	 */
	public static final int[][] LEVEL_TO_MBPS_BITRATE = {};
	/**
	 * Width in bytes of the length field in front of each NAL unit. The four-argument overloads in
	 * this class pass the same width as the literal 4.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;
	/**
	 * nal_unit_type values, carried in the low five bits of a NAL unit's first byte; the code
	 * extracts them with "& 0x1f".
	 */
	public static final int NAL_TYPE_SLICE = 1;
	public static final int NAL_TYPE_SLICE_DPA = 2;
	public static final int NAL_TYPE_SLICE_DPB = 3;
	public static final int NAL_TYPE_SLICE_DPC = 4;
	public static final int NAL_TYPE_SLICE_IDR = 5;
	public static final int NAL_TYPE_SEI = 6;
	public static final int NAL_TYPE_SPS = 7;
	public static final int NAL_TYPE_PPS = 8;
	public static final int NAL_TYPE_AUD = 9;
	public static final int NAL_TYPE_END_SEQUENCE = 10;
	public static final int NAL_TYPE_END_STREAM = 11;
	public static final int NAL_TYPE_FILLER_DATA = 12;
	public static final int NAL_TYPE_SPS_EXT = 13;
	public static final int NAL_TYPE_PREFIX = 14;
	public static final int NAL_TYPE_AUX_SLICE = 19;
	public static final int NAL_TYPE_SLICE_EXT = 20;
	/**
	 * SEI payloadType values, used only by seiTypeToString to pick a label.
	 */
	public static final int SEI_TYPE_BUFFERING_PERIOD = 0;
	public static final int SEI_TYPE_PIC_TIMING = 1;
	public static final int SEI_TYPE_PAN_SCAN_RECT = 2;
	public static final int SEI_TYPE_FILLER = 3;
	public static final int SEI_TYPE_USER_DATA_T35 = 4;
	public static final int SEI_TYPE_USER_DATA_UNREGISTERED = 5;
	public static final int SEI_TYPE_RECOVERY_POINT = 6;
	public static final int SEI_TYPE_DEC_REF_PIC_MARKING_REPETITION = 7;
	public static final int SEI_TYPE_SPARE_PIC = 8;
	public static final int SEI_TYPE_SCENE_INFO = 9;
	public static final int SEI_TYPE_SUB_SEQ_INFO = 10;
	public static final int SEI_TYPE_SUB_SEQ_LAYER_CHARACTERISTICS = 11;
	public static final int SEI_TYPE_SUB_SEQ_CHARACTERISTICS = 12;
	public static final int SEI_TYPE_FULL_FRAME_FREEZE = 13;
	public static final int SEI_TYPE_FULL_FRAME_FREEZE_RELEASE = 14;
	public static final int SEI_TYPE_FULL_FRAME_SNAPSHOT = 15;
	public static final int SEI_TYPE_PROGRESSIVE_REFINEMENT_START = 16;
	public static final int SEI_TYPE_PROGRESSIVE_REFINEMENT_END = 17;
	public static final int SEI_TYPE_MOTION_SLICE_GROUP_SET = 18;
	/**
	 * slice_type values after folding with "% 5". The header parsers reduce the raw values 5..9 to
	 * 0..4 before comparing with these.
	 */
	public static final int SLICE_TYPE_P = 0;
	public static final int SLICE_TYPE_B = 1;
	public static final int SLICE_TYPE_I = 2;
	public static final int SLICE_TYPE_SP = 3;
	public static final int SLICE_TYPE_SI = 4;
	/**
	 * The VUI parser indexes this by aspect_ratio_idc, and each row holds {sarNum, sarDen}. An
	 * index at or past the array length makes parsing throw.
	 */
	public static final int[][] pixelAspect = {};
	public static final String ONMETADATA_PARAM_PROFILELEVELID = "";
	public static final String ONMETADATA_PARAM_SPROPPARAMETERSETS = "";
	private static final int mbSize = 16;
	/**
	 * decodeAVCC indexes this by chroma_format_idc when it applies cropping. Column 0 scales the
	 * horizontal crop offsets; column 1, times the field factor, scales the vertical ones.
	 */
	private static final int[][] chromaSubsampling = {};

	/**
	 * profile_idc values. parseSPS uses most of them to decide whether chroma format, bit depth
	 * and scaling matrices follow in the SPS.
	 */
	public static final int PROFILE_BASELINE = 66;
	public static final int PROFILE_MAIN = 77;
	public static final int PROFILE_EXTENDED = 88;
	public static final int PROFILE_HIGH = 100;
	public static final int PROFILE_HIGH_10 = 110;
	public static final int PROFILE_HIGH_422 = 122;
	public static final int PROFILE_HIGH_444 = 244;
	public static final int PROFILE_CAVLC_444 = 44;
	public static final int PROFILE_SCALABLE_BASELINE = 83;
	public static final int PROFILE_SCALABLE_HIGH = 86;
	public static final int PROFILE_STEREO_HIGH = 128;
	public static final int PROFILE_MULTIVIEW_HIGH = 118;
	public static final int PROFILE_MFC_HIGH = 134;
	public static final int PROFILE_MFC_DEPTH_HIGH = 135;
	public static final int PROFILE_MULTIVIEW_DEPTH_HIGH = 138;
	public static final int PROFILE_ENHANCED_MULTIVIEW_DEPTH_HIGH = 139;

	/**
	 * Lookup lists for isValidProfile and isValidLevel; a value counts as valid only if it appears
	 * here exactly.
	 */
	public static final int[] PROFILES = {};
	public static final int[] LEVELS = {};

	/**
	 * Convenience entry that starts at index 0; the offset overload then takes the length as
	 * everything from the offset to the end.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] abCodecConfigData)
	{
		return decodeAVCC(abCodecConfigData, 0);
	}

	/**
	 * Maps each known profile_idc to its own label. Any other value gets a common label with the
	 * number appended, so unknown profiles can still be told apart in logs.
	 */
	public static String profileIDCToString(int profileIDC)
	{
		String ret = null;
		switch (profileIDC) {
		case H264Utils.PROFILE_BASELINE: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), 29 - 5);
			break;
		}
		case H264Utils.PROFILE_MAIN: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""), 39 * 31);
			break;
		}
		case H264Utils.PROFILE_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 302 / 45);
			break;
		}
		case H264Utils.PROFILE_HIGH_10: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "", 757 / 162);
			break;
		}
		case H264Utils.PROFILE_HIGH_422: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", -24 - -8);
			break;
		}
		case H264Utils.PROFILE_HIGH_444: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""), 86 + 110);
			break;
		}
		case H264Utils.PROFILE_CAVLC_444: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 70), 25 + 2);
			break;
		}
		case H264Utils.PROFILE_EXTENDED: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(79, "") : "", 633 / 114);
			break;
		}
		case H264Utils.PROFILE_SCALABLE_BASELINE: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : "", 38 - 37);
			break;
		}
		case H264Utils.PROFILE_SCALABLE_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", 12 + 5);
			break;
		}
		case H264Utils.PROFILE_STEREO_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 31 * 57);
			break;
		}
		case H264Utils.PROFILE_MULTIVIEW_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(73, "") : "", 78 - 72);
			break;
		}
		case H264Utils.PROFILE_MFC_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "", 127 + 29);
			break;
		}
		case H264Utils.PROFILE_MFC_DEPTH_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, ""), 60 - 32);
			break;
		}
		case H264Utils.PROFILE_MULTIVIEW_DEPTH_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 120), 31 * 17);
			break;
		}
		case H264Utils.PROFILE_ENHANCED_MULTIVIEW_DEPTH_HIGH: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111), 43 - -25);
			break;
		}
		default: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 61) : "", 117 + 92) + profileIDC;
			break;
		}
		}
		return ret;
	}

	/**
	 * Linear search. The loop leaves i equal to PROFILES.length only when no entry matched, so
	 * comparing i with the length gives the result.
	 */
	public static boolean isValidProfile(int profileIDC)
	{
		boolean ret = false;
		int i = 0;
		for (i = 0; i < PROFILES.length; i++) {
			if (PROFILES[i] == profileIDC) {
				break;
			}
		}
		if (i != PROFILES.length)
			ret = true;
		return ret;
	}

	/**
	 * Same search as isValidProfile, over LEVELS.
	 */
	public static boolean isValidLevel(int levelIDC)
	{
		boolean ret = false;
		int i = 0;
		for (i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i] == levelIDC) {
				break;
			}
		}
		if (i != LEVELS.length)
			ret = true;
		return ret;
	}

	/**
	 * Concatenates the tens digit and the units digit of level_idc around the literal between
	 * them; for 31 the parts are 3 and 1. Value 27 is replaced by its own label.
	 */
	public static String levelIDCToString(int levelIDC)
	{
		String ret = null;
		ret = (levelIDC / 10) + "" + (levelIDC % 10);
		if (levelIDC == 27) {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			ret = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100), -56 - -59);
		}
		return ret;
	}

	/**
	 * Inserts emulation prevention bytes: wherever two zero bytes are followed by a byte of value
	 * 0..3, a 0x03 is written after the zeros. The header is copied unchanged: one byte, or four
	 * for prefix (14) and extension slice (20) units. Example: 65 00 00 01 becomes 65 00 00 03 01,
	 * and 00 00 00 00 00 becomes 00 00 03 00 00 03 00.
	 */
	public static byte[] nalEscape(byte[] abSrc, int off, int len)
	{
		ByteBuffer nalData = ByteBuffer.wrap(abSrc, off, len);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(nalData.get());
		// wrap() sets the position to off, so the absolute get(off) rereads the header byte just
		// written without moving the position.
		int nal_type = (int) (nalData.get(off) & 0x1f);
		if (nal_type == NAL_TYPE_PREFIX || nal_type == NAL_TYPE_SLICE_EXT) {
			baos.write(nalData.get());
			baos.write(nalData.get());
			baos.write(nalData.get());
		}
		while (nalData.hasRemaining()) {
			// remaining() > 2 ensures the three inspected bytes exist. The short at position+1
			// spans the second zero and the following byte, so its value equals that following
			// byte and "<= 0x0003" tests the byte for 0..3. The following byte is not consumed, so
			// it can start the next match.
			if (nalData.remaining() > 2 && nalData.getShort(nalData.position()) == 0 && nalData.getShort(nalData.position() + 1) <= 0x0003) {
				baos.write(nalData.get());
				baos.write(nalData.get());
				baos.write(0x03);
			} else {
				baos.write(nalData.get());
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Probes every third byte from index 2. A 00 00 x window (x <= 3) spans three consecutive
	 * indices, and one of them is always congruent to 2 mod 3, so testing windows that start at i,
	 * i-1 and i-2 finds every occurrence. The "<= 0x03" prefilter skips nothing, because any such
	 * window makes the probed byte 0 or at most 3. Example: a window at 4..6 is found at i = 5 by
	 * the second test.
	 */
	public static boolean needsNALEscape(byte[] buf, int off, int len)
	{
		boolean ret = false;
		for (int i = 2; i < len; i += 3) {
			if ((buf[off + i] & 0xff) <= 0x03) {
				if ((i + 2) < len && buf[off + i + 0] == 0 && buf[off + i + 1] == 0 && ((buf[off + i + 2] & 0xff) <= 0x03)) {
					ret = true;
					break;
				} else if ((i + 1) < len && buf[off + i - 1] == 0 && buf[off + i + 0] == 0 && ((buf[off + i + 1] & 0xff) <= 0x03)) {
					ret = true;
					break;
				} else if ((i + 0) < len && buf[off + i - 2] == 0 && buf[off + i - 1] == 0 && ((buf[off + i + 0] & 0xff) <= 0x03)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Inverse of nalEscape: every 00 00 03 becomes 00 00, whatever byte follows the 03, and the
	 * header bytes are copied as in nalEscape. decodeAVCC calls this on each SPS and PPS so that
	 * the bit reads see the raw RBSP. Example: 67 00 00 03 01 becomes 67 00 00 01.
	 */
	public static byte[] nalUnescape(byte[] nalPacket, int off, int len)
	{
		ByteBuffer buffer = ByteBuffer.wrap(nalPacket, off, len);
		ByteArrayOutputStream nalData = new ByteArrayOutputStream();
		nalData.write(buffer.get());
		int nal_type = (int) (buffer.get(off) & 0x1f);
		if (nal_type == NAL_TYPE_PREFIX || nal_type == NAL_TYPE_SLICE_EXT) {
			nalData.write(buffer.get());
			nalData.write(buffer.get());
			nalData.write(buffer.get());
		}
		while (buffer.hasRemaining()) {
			// After writing the two zeros, the position also skips the 03, so zeros that follow
			// begin a fresh match. Example: 00 00 03 00 00 03 yields 00 00 00 00.
			if (buffer.remaining() > 2 && buffer.getShort(buffer.position()) == 0 && buffer.get(buffer.position() + 2) == 0x03) {
				nalData.write(0);
				nalData.write(0);
				buffer.position(buffer.position() + 3);
			} else {
				nalData.write(buffer.get());
			}
		}
		return (nalData.toByteArray());
	}

	/**
	 * Consumes rbsp_stop_one_bit and the alignment bits. The first bit is read unconditionally. If
	 * it is 1, bits are read until the reader is byte aligned, stopping early at another 1.
	 * Returns the bits consumed as the drop in remaining(): 0 if nothing was left, and 1 if the
	 * first bit was 0.
	 */
	private static int skipTrailingBits(BitReader bitReader)
	{
		int pos0 = 0;
		pos0 = bitReader.remaining();
		if (pos0 > 0) {
			if (bitReader.getBit() == 1) {
				while (!bitReader.isByteAligned()) {
					if (bitReader.getBit() == 1) {
						break;
					}
				}
			}
		}
		int pos1 = 0;
		pos1 = bitReader.remaining();
		return (pos0 - pos1);
	}

	/**
	 * The length defaults to everything from off to the end of the array.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] abCodecConfigData, int off)
	{
		return decodeAVCC(abCodecConfigData, off, abCodecConfigData.length - off);
	}

	/**
	 * Reads the record in syntax order: version, profile, constraint flags, level, NAL length
	 * size, the SPS list, then the PPS list. Each SPS and PPS is unescaped and handed to parseSPS
	 * or parsePPS, which all fill the same config. Any exception, including the format checks
	 * thrown below, is caught and logged, and the partly filled config is still returned. Callers
	 * therefore cannot detect failure from the return value, and fields set before the failure
	 * keep their values.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] abCodecConfigData, int off, int len)
	{
		BitReader br = new BitReader(abCodecConfigData, off, len);
		H264CodecConfigInfo h264Config = new H264CodecConfigInfo();
		try {
			int skipped = 0;
			// configurationVersion
			int configurationVersion = br.getInt(8);
			// Only configurationVersion 1 is accepted; any other value throws into the catch
			// below.
			if (configurationVersion != 1) {
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				throw new Exception(LiveStreamRecorderBase$1.regionMatches(-66 - 14, regionMatches * 5 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, "")));
			}
			// profile
			h264Config.profileIDC = br.getInt(8);
			// constraints
			h264Config.constraint = br.getInt(6);
			// preamble
			skipped = br.getInt(2);
			// The profile-compatibility byte is split into six flag bits, kept as constraint, and
			// two low bits that must be zero; non-zero bits throw.
			if (skipped != 0) {
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				throw new Exception(LiveStreamRecorderBase$1.regionMatches(1596 / 239, regionMatches * 4 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 46)));
			}
			// level
			h264Config.levelIDC = br.getInt(8);
			// reserved
			skipped = br.getInt(6);
			// The six reserved bits before lengthSizeMinusOne are expected to be all ones (0x3f).
			// A mismatch is only logged as a warning, so records with zeroed reserved bits still
			// parse.
			if (skipped != 0x003f) {
				WMSLogger logger = WMSLoggerFactory.getLogger(H264Utils.class);
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(921 / 152, regionMatches * 3 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""));
				String hex = Integer.toHexString(skipped);
				int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(prefix + hex + LiveStreamRecorderBase$1.regionMatches(63 * 43, regionMatches1 * 4 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(114, "") : ""));
			}
			// nal length
			h264Config.nalUnitLen = br.getInt(2) + 1;
			// skipped
			skipped = br.getInt(3);
			// nalUnitLen, stored just above, is the two-bit field plus one, so it ranges 1..4
			// bytes. The three reserved bits before the SPS count are expected to be 0x7, and a
			// mismatch again only warns.
			if (skipped != 0x0007) {
				WMSLogger logger = WMSLoggerFactory.getLogger(H264Utils.class);
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(43 * 51, regionMatches * 4 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : "");
				String hex = Integer.toHexString(skipped);
				int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(prefix + hex + LiveStreamRecorderBase$1.regionMatches(55 + 116, regionMatches1 * 3 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : ""));
			}
			// sps count
			int numSPS = br.getInt(5);
			// numSPS is a 5-bit count (0..31), and each entry is preceded by a 16-bit length.
			for (int i = 0; i < numSPS; i++) {
				// sps length
				int spsLen = br.getInt(16);
				// read sps data
				int remaining = br.remaining() / 8;
				// remaining() counts bits, so dividing by 8 gives whole bytes left. A declared
				// length larger than that throws instead of reading past the record.
				if (remaining < spsLen) {
					int regionMatches = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(1283 / 212, regionMatches * 5 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : "");
					int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
					String middle = LiveStreamRecorderBase$1.regionMatches(45 * 11, regionMatches1 * 4 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 24) : "");
					int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
					throw new Exception(prefix + spsLen + middle + remaining + LiveStreamRecorderBase$1.regionMatches(-22 - 57, regionMatches2 * 2 % regionMatches2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15)));
				}
				byte[] abSPSData = new byte[spsLen];
				br.getBytes(abSPSData, 0, spsLen);
				// skip extrabytes
				BitReader spsReader = new BitReader(nalUnescape(abSPSData, 0, spsLen));
				// The first bit is forbidden_zero_bit and the next seven hold nal_ref_idc and
				// nal_unit_type. Only a unit with a clear first bit and SPS type is parsed; any
				// other unit goes straight to the trailing-bit check.
				if (spsReader.getBit() == 0) {
					// forbidden_zero_bit == 0
					if ((spsReader.getInt(7) & 0x1f) == NAL_TYPE_SPS) {
						// only interested in SPS
						parseSPS(spsReader, h264Config);
						skipped = skipTrailingBits(spsReader);
					}
				}
				// Bits left after parseSPS and the stop bit are read as one value that must be
				// zero. For an entry that was not parsed as an SPS, this covers all of its unread
				// bits, so any set bit there aborts decoding.
				if (spsReader.remaining() != 0) {
					// trailing bits should only be 00000...
					skipped = spsReader.getInt(spsReader.remaining());
					if (skipped != 0) {
						int regionMatches = LiveStreamRecorderBase$1.regionMatches();
						String prefix = LiveStreamRecorderBase$1.regionMatches(320 / 51, regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "");
						int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
						String middle = LiveStreamRecorderBase$1.regionMatches(22 - 33, regionMatches1 * 4 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "");
						int spsRemaining = spsReader.remaining();
						int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
						throw new Exception(prefix + spsLen + middle + spsRemaining + LiveStreamRecorderBase$1.regionMatches(5 * 59, regionMatches2 * 3 % regionMatches2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : ""));
					}
				}
			}
			// pps count
			int numPPS = br.getInt(8);
			// Unlike the 5-bit SPS count, numPPS is a full byte (0..255).
			for (int i = 0; i < numPPS; i++) {
				// read pps length
				int ppsLen = br.getInt(16);
				// Same byte bound check as for SPS entries: a PPS longer than the bytes left
				// throws.
				int ppsRemaining = br.remaining() / 8;
				// read pps data
				if (ppsRemaining < ppsLen) {
					int regionMatches = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(1344 / 245, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""));
					int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
					String middle = LiveStreamRecorderBase$1.regionMatches(-61 - -3, regionMatches1 * 2 % regionMatches1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(69, ""));
					int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
					throw new Exception(prefix + ppsLen + middle + ppsRemaining + LiveStreamRecorderBase$1.regionMatches(53 * 55, regionMatches2 * 4 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : ""));
				}
				byte[] abPPSData = new byte[ppsLen];
				br.getBytes(abPPSData, 0, ppsLen);
				BitReader ppsReader = new BitReader(nalUnescape(abPPSData, 0, ppsLen));
				// No skipTrailingBits call here, because parsePPS skips to the end of its reader.
				// The check below therefore only catches set bits in entries that were not parsed
				// as a PPS.
				if (ppsReader.getBit() == 0) {
					// forbidden_zero_bit == 0
					if ((ppsReader.getInt(7) & 0x1f) == NAL_TYPE_PPS) {
						// only interested in PPS
						parsePPS(ppsReader, h264Config);
					}
				}
				if (ppsReader.remaining() != 0) {
					// trailing bits should only be 00000...
					skipped = ppsReader.getInt(ppsReader.remaining());
					if (skipped != 0) {
						int regionMatches = LiveStreamRecorderBase$1.regionMatches();
						String prefix = LiveStreamRecorderBase$1.regionMatches(758 / 248, regionMatches * 3 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "");
						int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
						String middle = LiveStreamRecorderBase$1.regionMatches(31 - -48, regionMatches1 * 5 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(57, "") : "");
						int ppsLeft = ppsReader.remaining();
						int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
						throw new Exception(prefix + ppsLen + middle + ppsLeft + LiveStreamRecorderBase$1.regionMatches(10 - 19, regionMatches2 * 4 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : ""));
					}
				}
			}
			// mbWidth and mbHeight count 16-sample macroblocks (map units for the height), so
			// shifting left by 4 multiplies by 16. Example: 120 x 68 gives 1920 x 1088.
			h264Config.width = h264Config.mbWidth << 4;
			h264Config.height = h264Config.mbHeight << 4;
			// Crop offsets are in crop units. Horizontally the unit is SubWidthC; vertically it is
			// SubHeightC times the field factor (2 - frameMBSOnlyFlag). For chromaFormatIDC 0 the
			// units are 1 and the plain field factor.
			if (h264Config.crop != 0) {
				int subWidthC = 1;
				int subHeightC = 2 - h264Config.frameMBSOnlyFlag;
				// cropUnitY is the field factor times mbHeight, computed before the chroma
				// override. So 16 * cropUnitY is the frame height in luma rows for both
				// progressive and field coding, while height above holds only mbHeight * 16.
				int cropUnitY = subHeightC * h264Config.mbHeight;
				if (h264Config.chromaFormatIDC != 0) {
					subWidthC = chromaSubsampling[h264Config.chromaFormatIDC][0];
					subHeightC = chromaSubsampling[h264Config.chromaFormatIDC][1] * (2 - h264Config.frameMBSOnlyFlag);
				}
				h264Config.displayWidth = h264Config.width - (subWidthC * h264Config.cropLeft + subWidthC * h264Config.cropRight);
				// Example: chromaFormatIDC 0, frameMBSOnlyFlag 1, mbHeight 68, cropBottom 8 gives
				// subHeightC 1 and cropUnitY 68, so displayHeight = 1088 - 8 = 1080.
				h264Config.displayHeight = (16 * cropUnitY) - (subHeightC * h264Config.cropTop + subHeightC * h264Config.cropBottom);
			} else {
				h264Config.displayWidth = h264Config.width;
				h264Config.displayHeight = h264Config.height;
			}

			// The adjusted size starts equal to the display size; nothing in this method applies
			// the sample aspect ratio to it.
			h264Config.adjWidth = h264Config.displayWidth;
			h264Config.adjHeight = h264Config.displayHeight;

			// Frame rate is time_scale / (2 * num_units_in_tick), counting two ticks per frame.
			// Example: 60000 / (2 * 1001) ≈ 29.97. The 2D makes the division floating point, so it
			// does not truncate; without timing info frameRate is left as is.
			if (h264Config.timingInfoPresentFlag != 0)
				h264Config.frameRate = h264Config.timingTimescale / (2D * h264Config.timingNumUnitsInTick);
		} catch (Exception e) {
			// All parse failures end here, logged with the exception; the method still returns the
			// same config object.
			WMSLogger logger = WMSLoggerFactory.getLogger(H264Utils.class);
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(13 * 53, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : ""), e);
		}
		return h264Config;
	}

	/**
	 * Reads the PPS fields that getSliceHeaderSize needs later: entropy mode, bottom-field POC
	 * flag, slice group layout, default reference counts, weighted prediction, and the deblocking
	 * and redundant-picture flags. The ids and QP values are read only to advance the reader. All
	 * values go into the config shared with the SPS, so with several PPS entries the last one
	 * wins. Bits after redundant_pic_cnt_present_flag are skipped whole.
	 */
	static void parsePPS(BitReader br, H264CodecConfigInfo h264Config)
	{
		int pic_parameter_set_id = br.readExpGolomb();
		int seq_parameter_set_id = br.readExpGolomb();
		h264Config.entropyCodingModeFlag = br.getInt(1) == 1;
		h264Config.bottomFieldPicOrderInFramePresentFlag = br.getInt(1) == 1;
		h264Config.numSliceGroupsMinus1 = br.readExpGolomb();
		// The slice group map type decides what follows. Type 0 has one run length per group
		// (numSliceGroupsMinus1 + 1 of them). Type 2 has a top-left/bottom-right pair for every
		// group but the last. Types 3..5 store a change rate. Type 6 lists one id per map unit.
		// Type 1 carries nothing extra.
		if (h264Config.numSliceGroupsMinus1 > 0) {
			h264Config.sliceGroupMapType = br.readExpGolomb();
			if (h264Config.sliceGroupMapType == 0) {
				for (int iGroup = 0; iGroup <= h264Config.numSliceGroupsMinus1; iGroup++)
					br.readExpGolomb();
							/* run_length_minus1[iGroup] */
			} else if (h264Config.sliceGroupMapType == 2) {
				for (int iGroup = 0; iGroup < h264Config.numSliceGroupsMinus1; iGroup++) {
					br.readExpGolomb();
							/* top_left[iGroup] */
					br.readExpGolomb();
							/* bottom_right[iGroup] */
				}
			} else if (h264Config.sliceGroupMapType == 3 || h264Config.sliceGroupMapType == 4 || h264Config.sliceGroupMapType == 5) {
				br.getInt(1); // slice_group_change_direction_flag
				// Stored as slice_group_change_rate_minus1 + 1 so that getSliceHeaderSize can
				// divide by it directly.
				h264Config.sliceGroupChangeRate = br.readExpGolomb() + 1;
			} else if (h264Config.sliceGroupMapType == 6) {
				int pic_size_in_map_units_minus1 = br.readExpGolomb();
				// Each slice_group_id is ceilLog2(group count) bits wide. Example:
				// numSliceGroupsMinus1 = 2 gives ceilLog2(3) = 2 bits.
				int bits = ceilLog2(h264Config.numSliceGroupsMinus1 + 1);
				for (int i = 0; i <= pic_size_in_map_units_minus1; i++)
					br.getInt(bits);
							/* slice_group_id[i] */
			}
		}
		h264Config.numRefIdxL0DefaultActiveMinus1 = br.readExpGolomb();
		h264Config.numRefIdxL1DefaultActiveMinus1 = br.readExpGolomb();
		h264Config.weightedPredFlag = br.getInt(1) == 1;
		h264Config.weightedBipredIdc = br.getInt(2);
		int pic_init_qp_minus26 = br.readExpGolombSigned();
		int pic_init_qs_minus26 = br.readExpGolombSigned();
		int chroma_qp_index_offset = br.readExpGolombSigned();
		h264Config.deblockingFilterControlPresentFlag = br.getInt(1) == 1;
		int constrained_intra_pred_flag = br.getInt(1);
		h264Config.redundantPicCntPresentFlag = br.getInt(1) == 1;

		// skip the rest
		br.skip(br.remaining());
	}

	/**
	 * Reads an SPS RBSP in syntax order; the reader must sit just after the NAL header byte. The
	 * profile and level read here overwrite the values decodeAVCC took from the record header.
	 * Throws when the reserved bits are set or the POC cycle length is out of range, and parses
	 * VUI only when the SPS flags it.
	 */
	static void parseSPS(BitReader br, H264CodecConfigInfo h264Config) throws Exception
	{
		int skipped = 0;
		h264Config.profileIDC = br.getInt(8);
		h264Config.constraint = br.getInt(6);
		skipped = br.getInt(2);
		// The two bits after the six constraint_set flags are reserved and must be zero.
		if (skipped != 0) {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			String message = replace * 4 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "";
			throw new Exception(CommandInterfaceRequestEncoder$1.replace(message, 79 - 6));
		}
		h264Config.levelIDC = br.getInt(8);
		h264Config.spsID = br.readExpGolomb();
		// Only these profiles carry chroma format, bit depths, transform bypass and optional
		// scaling matrices. For any other profile those fields are not read and keep whatever the
		// config already holds.
		if (h264Config.profileIDC == 100 || h264Config.profileIDC == 110 || h264Config.profileIDC == 122 || h264Config.profileIDC == PROFILE_HIGH_444 || h264Config.profileIDC == PROFILE_CAVLC_444 || h264Config.profileIDC == PROFILE_SCALABLE_BASELINE || h264Config.profileIDC == PROFILE_SCALABLE_HIGH || h264Config.profileIDC == PROFILE_MULTIVIEW_HIGH || h264Config.profileIDC == PROFILE_STEREO_HIGH || h264Config.profileIDC == PROFILE_MULTIVIEW_DEPTH_HIGH || h264Config.profileIDC == PROFILE_ENHANCED_MULTIVIEW_DEPTH_HIGH || h264Config.profileIDC == PROFILE_MFC_HIGH || h264Config.profileIDC == PROFILE_MFC_DEPTH_HIGH) {
			h264Config.chromaFormatIDC = br.readExpGolomb();
			// chroma_format_idc 3 adds one extra flag, stored as residualColorTransformFlag.
			// getSliceHeaderSize treats this flag as meaning a 2-bit colour_plane_id is present in
			// slice headers.
			if (h264Config.chromaFormatIDC == 3)
				h264Config.residualColorTransformFlag = br.getBit();
			h264Config.bitDepthLumaMinus8 = br.readExpGolomb();
			h264Config.bitDepthChromaMinus8 = br.readExpGolomb();
			h264Config.transformBypass = br.getBit();
			h264Config.scalingMatrixFlag = br.getBit();
			if (h264Config.scalingMatrixFlag != 0) {
				// Chroma format 3 signals 12 lists instead of 8. The first 6 are 4x4 lists (16
				// entries) and the rest 8x8 lists (64 entries), each parsed only to advance the
				// reader.
				for (int i = 0; i < ((h264Config.chromaFormatIDC != 3) ? 8 : 12); i++) {
					if (br.getBit() != 0) {
						if (i < 6)
							parseScalingList(br, 16);
						else
							parseScalingList(br, 64);
					}
				}
			}
		}
		// Coded as minus 4, so this is the bit width of frame_num in slice headers. Example: a
		// coded 0 gives 4 bits.
		h264Config.log2MaxFrameNum = br.readExpGolomb() + 4;
		// POC type 0 sends an LSB width, type 1 sends a delta flag, two offsets and a cycle of
		// per-frame offsets, and type 2 sends nothing.
		h264Config.pocType = br.readExpGolomb();
		if (h264Config.pocType == 0)
			h264Config.log2MaxPocLSB = br.readExpGolomb() + 4;
		else if (h264Config.pocType == 1) {
			h264Config.deltaPicOrderAlwaysZeroFlag = br.getBit();
			h264Config.offsetForNonRefPic = br.readExpGolombSigned();
			h264Config.offsetForTopToBottomField = br.readExpGolombSigned();
			h264Config.pocCycleLength = br.readExpGolomb();
			// num_ref_frames_in_pic_order_cnt_cycle: range 0..255
			if (h264Config.pocCycleLength < 0 || h264Config.pocCycleLength > 255)
				throw new Exception("Invalid num_ref_frames_in_pic_order_cnt_cycle: " + h264Config.pocCycleLength);
			// The range check just above caps the array at 255 entries, so a corrupt count cannot
			// trigger a huge allocation.
			h264Config.offsetForRefFrame = new int[h264Config.pocCycleLength];
			for (int i = 0; i < h264Config.pocCycleLength; i++)
				h264Config.offsetForRefFrame[i] = br.readExpGolombSigned();
		}
		h264Config.refFrameCount = br.readExpGolomb();
		h264Config.gapsInFrameNumAllowedFlag = br.getBit();
		// Both dimensions are coded minus one: the width in macroblocks and the height in map
		// units.
		h264Config.mbWidth = br.readExpGolomb() + 1;
		h264Config.mbHeight = br.readExpGolomb() + 1;
		h264Config.frameMBSOnlyFlag = br.getBit();
		// mb_adaptive_frame_field_flag exists only when field coding is allowed
		// (frame_mbs_only_flag 0).
		if (h264Config.frameMBSOnlyFlag == 0)
			h264Config.mbAFF = br.getBit();
		h264Config.direct8x8InferenceFlag = br.getBit();
		h264Config.crop = br.getBit();
		// Four offsets in crop units; decodeAVCC later turns them into the display width and
		// height.
		if (h264Config.crop != 0) {
			h264Config.cropLeft = br.readExpGolomb();
			h264Config.cropRight = br.readExpGolomb();
			h264Config.cropTop = br.readExpGolomb();
			h264Config.cropBottom = br.readExpGolomb();
		}
		h264Config.vuiParametersPresentFlag = br.getBit();
		if (h264Config.vuiParametersPresentFlag != 0)
			parseSPSVUIParameters(br, h264Config);
	}

	/**
	 * Moves the reader past one scaling list by decoding its deltas. Once nextScale reaches 0 no
	 * more deltas are read, and the remaining entries reuse lastScale. Adding 256 keeps the modulo
	 * operand positive. Example: lastScale 8 and delta -8 give (8 - 8 + 256) % 256 = 0, so nothing
	 * more is read for this list.
	 */
	private static void parseScalingList(BitReader rdr, int size)
	{
		int lastScale = 8, nextScale = 8;
		for (int i = 0; i < size; i++) {
			if (nextScale != 0) {
				int delta_scale = rdr.readExpGolombSigned();
				nextScale = (lastScale + delta_scale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Reads the VUI block in syntax order. Each optional group is read only when its presence flag
	 * is 1, and otherwise its config fields are left untouched.
	 */
	static void parseSPSVUIParameters(BitReader br, H264CodecConfigInfo h264Config) throws Exception
	{
		h264Config.aspectRatioInfoPresentFlag = br.getBit();
		if (h264Config.aspectRatioInfoPresentFlag != 0) {
			h264Config.aspectRatioIDC = br.getInt(8);
			// aspect_ratio_idc 255 means the width and height ratio follow explicitly as two
			// 16-bit values. Other values are looked up in pixelAspect, and a value past its end
			// throws.
			if (h264Config.aspectRatioIDC == 255) {
				h264Config.sarNum = br.getInt(16);
				h264Config.sarDen = br.getInt(16);
			} else {
				if (h264Config.aspectRatioIDC >= pixelAspect.length) {
					int regionMatches = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(23 * 23, regionMatches * 3 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "");
					int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
					throw new Exception(prefix + h264Config.aspectRatioIDC + LiveStreamRecorderBase$1.regionMatches(389 / 129, regionMatches1 * 4 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71)));
				} else {
					h264Config.sarNum = pixelAspect[h264Config.aspectRatioIDC][0];
					h264Config.sarDen = pixelAspect[h264Config.aspectRatioIDC][1];
				}
			}
		}
		h264Config.overscanInfoPresentFlag = br.getBit();
		if (h264Config.overscanInfoPresentFlag != 0) {
			h264Config.overscanAppropriateFlag = br.getBit();
		}
		h264Config.videoSignalTypePresentFlag = br.getBit();
		if (h264Config.videoSignalTypePresentFlag != 0) {
			h264Config.videoFormat = br.getInt(3);
			h264Config.videoFullRange = br.getBit();
			h264Config.colourDescriptionPresentFlag = br.getBit();
			if (h264Config.colourDescriptionPresentFlag != 0) {
				h264Config.colourPrimaries = br.getInt(8);
				h264Config.transferCharacteristics = br.getInt(8);
				h264Config.matrixCoefficients = br.getInt(8);
			}
		}
		h264Config.chromaLocInfoPresentFlag = br.getBit();
		if (h264Config.chromaLocInfoPresentFlag != 0) {
			h264Config.chromaSampleLocTypeTopField = br.readExpGolomb();
			h264Config.chromaSampleLocTypeBottomField = br.readExpGolomb();
		}
		h264Config.timingInfoPresentFlag = br.getBit();
		if (h264Config.timingInfoPresentFlag != 0) {
			// Both timing fields are 32-bit unsigned values, read into long so that values above
			// 2^31 - 1 stay positive.
			h264Config.timingNumUnitsInTick = br.getLong(32);
			h264Config.timingTimescale = br.getLong(32);
			h264Config.timingFixedFrameRateFlag = br.getBit();
		}
		h264Config.nalHRDParametersPresentFlag = br.getBit();
		if (h264Config.nalHRDParametersPresentFlag != 0) {
			// NAL and VCL HRD sets write the same config fields, so when both are present the VCL
			// values are the ones kept.
			parseHRDParameters(br, h264Config);
		}
		h264Config.vclHRDParametersPresentFlag = br.getBit();
		if (h264Config.vclHRDParametersPresentFlag != 0) {
			parseHRDParameters(br, h264Config);
		}
		// low_delay_hrd_flag is present only if at least one HRD set was sent.
		if (h264Config.nalHRDParametersPresentFlag != 0 || h264Config.vclHRDParametersPresentFlag != 0) {
			h264Config.lowDelayHRDFlag = br.getBit();
		}
		h264Config.picStructPresentFlag = br.getBit();
		h264Config.bitstreamRestrictionFlag = br.getBit();
		if (h264Config.bitstreamRestrictionFlag != 0) {
			h264Config.motionVectorsOverPicBoundariesFlag = br.getBit();
			h264Config.maxBytesPerPicDenom = br.readExpGolomb();
			h264Config.maxBitsPerPicDenom = br.readExpGolomb();
			h264Config.log2MaxMvLengthHorizontal = br.readExpGolomb();
			h264Config.log2MaxMvLengthVertical = br.readExpGolomb();
			h264Config.maxNumReorderFrames = br.readExpGolomb();
			h264Config.maxDecoderFrameBuffering = br.readExpGolomb();
		}
	}

	/**
	 * Skips the per-CPB bitrate, size and CBR entries (cpb_cnt_minus1 + 1 of each) and stores the
	 * four 5-bit delay and offset length fields.
	 */
	private static void parseHRDParameters(BitReader rdr, H264CodecConfigInfo h264Config)
	{
		int cpb_cnt_minus1 = rdr.readExpGolomb();
		rdr.getInt(4); // bit_rate_scale
		rdr.getInt(4); // cpb_size_scale
		for (int i = 0; i <= cpb_cnt_minus1; i++) {
			rdr.readExpGolomb(); // bit_rate_value_minus1[ i ]
			rdr.readExpGolomb(); // cpb_size_value_minus1[ i ]
			rdr.getBit(); // cbr_flag[ i ]
		}
		h264Config.initialCbpRemovalDelayLengthMinus1 = rdr.getInt(5);
		h264Config.cbpRemovalDelayLengthMinus1 = rdr.getInt(5);
		h264Config.dpbOutputDelayLengthMinus1 = rdr.getInt(5);
		h264Config.timeOffsetLength = rdr.getInt(5);
	}

	/**
	 * Extracts the raw profile/level triple, the SPS and the PPS list from an AVCC record without
	 * bit parsing. The layout read is: byte 0 version, 1..3 profile/compatibility/level, then the
	 * length-size byte and the SPS count, a 16-bit length with the SPS, a PPS count byte, and
	 * length-prefixed PPS units. Each read is checked against len; a shortfall stops parsing and
	 * leaves later parts unset. Exceptions are swallowed, so a parts object is always returned.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte abPrivData[], int off, int len)
	{
		H264CodecConfigParts h264CodecConfigParts = new H264CodecConfigParts();
		try {
			int pos = 1;
			if ((pos + 3) <= len) {
				byte abProfileLevel[] = new byte[3];
				h264CodecConfigParts.profileLevel = abProfileLevel;
				System.arraycopy(abPrivData, off + pos, abProfileLevel, 0, abProfileLevel.length);
				pos += abProfileLevel.length;

				// Skips the length-size byte and the SPS count byte. Exactly one SPS entry is
				// read, whatever the count says.
				pos += 2;
				if ((pos + 2) <= len) {
					// Example: with 01 64 00 1F FF E1 00 19, pos is 6 here and spsLen = 0x19 = 25.
					// The SPS then occupies bytes 8..32, the PPS count is at 33, and the first PPS
					// length at 34..35.
					int spsLen = BufferUtils.byteArrayToInt(abPrivData, off + pos, 2);
					pos += 2;
					// A zero SPS length, or one running past len, ends parsing with only
					// profileLevel set.
					if (spsLen > 0 && spsLen <= (len - pos)) {
						byte abSPS[] = new byte[spsLen];
						h264CodecConfigParts.sps = abSPS;
						System.arraycopy(abPrivData, off + pos, abSPS, 0, abSPS.length);
						pos += abSPS.length;

						if ((pos + 1) <= len) {
							int ppsCnt = BufferUtils.byteArrayToInt(abPrivData, off + pos, 1);
							pos++;
							for (int i = 0; i < ppsCnt; i++) {
								if ((pos + 2) <= len) {
									int ppsLen = BufferUtils.byteArrayToInt(abPrivData, off + pos, 2);
									pos += 2;
									// A PPS that is empty or does not fit ends the loop; PPS units
									// already added stay in the parts.
									if (ppsLen > 0 && ppsLen <= (len - pos)) {
										byte abPPS[] = new byte[ppsLen];
										System.arraycopy(abPrivData, off + pos, abPPS, 0, abPPS.length);
										pos += abPPS.length;
										h264CodecConfigParts.addPPS(abPPS);
									} else
										break;
								} else
									break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return h264CodecConfigParts;
	}

	/**
	 * Same extraction as the four-argument overload, but the profile triple can come from bytes
	 * 1..3 or bytes 9..11. In a record with one SPS, byte 8 is the SPS NAL header, so bytes 9..11
	 * are the profile_idc, constraint byte and level_idc inside the SPS itself. Requires len > 13;
	 * shorter input returns empty parts.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte abPrivData[], int off, int len, boolean checkProfileLittleEndian, boolean checkProfileBigEndian, boolean enableSpropParams, int maxProfile)
	{
		H264CodecConfigParts h264CodecConfigParts = new H264CodecConfigParts();
		try {
			int pos = 1;
			if ((pos + 3) <= len) {
				if ((pos + 0xc) < len) {
					int encProfileBigEndian = 0;
					// Both triples are read as unsigned 24-bit values with the first byte most
					// significant. Example: 64 00 1F becomes 0x64001F, so comparisons rank by
					// profile first, then constraint byte, then level.
					encProfileBigEndian = (int) (((abPrivData[off + 0x9] & 0xff) << 8 | (abPrivData[off + 0xa]) & 0xff) << 8 | (abPrivData[off + 0xb] & 0xff));
					int encProfileLittleEndian = 0;
					encProfileLittleEndian = (int) (((abPrivData[off + 1] & 0xff) << 8 | (abPrivData[off + 1 + 1]) & 0xff) << 8 | (abPrivData[off + 1 + 2] & 0xff));
					int profileStart = 0;
					// checkProfileLittleEndian picks the larger triple and checkProfileBigEndian
					// the smaller. If both are set, the second test decides; if neither is set,
					// profileStart stays 0 and falls back to 1. Example: header 4D 40 1F against
					// SPS 64 00 28 gives 0x4D401F < 0x640028, so the first flag picks offset 9 and
					// the second picks offset 1.
					if (checkProfileLittleEndian)
						if (encProfileLittleEndian > encProfileBigEndian)
							profileStart = 1;
						else
							profileStart = 0x9;
					if (checkProfileBigEndian)
						if (encProfileLittleEndian < encProfileBigEndian)
							profileStart = 1;
						else
							profileStart = 0x9;
					if (profileStart == 0)
						profileStart = 1;
					byte abProfileLevel[] = new byte[3];
					h264CodecConfigParts.profileLevel = abProfileLevel;
					System.arraycopy(abPrivData, off + profileStart, abProfileLevel, 0, abProfileLevel.length);
					// Replaces only the middle byte of the copied triple (the compatibility byte)
					// with the low byte of maxProfile; abPrivData itself is not changed.
					if (enableSpropParams) {
						abProfileLevel[1] = (byte) (maxProfile & 0xff);
					}
					// Parsing resumes at index 4 whichever triple was chosen; from here on the
					// steps match the four-argument overload.
					pos += abProfileLevel.length;
					pos += 2;
					if ((pos + 2) <= len) {
						int spsLen = BufferUtils.byteArrayToInt(abPrivData, off + pos, 2);
						pos += 2;
						if (spsLen > 0 && spsLen <= (len - pos)) {
							byte abSPS[] = new byte[spsLen];
							h264CodecConfigParts.sps = abSPS;
							System.arraycopy(abPrivData, off + pos, abSPS, 0, abSPS.length);
							pos += abSPS.length;
							if ((pos + 1) <= len) {
								int ppsCnt = BufferUtils.byteArrayToInt(abPrivData, off + pos, 1);
								pos++;
								for (int i = 0; i < ppsCnt; i++) {
									if ((pos + 2) <= len) {
										int ppsLen = BufferUtils.byteArrayToInt(abPrivData, off + pos, 2);
										pos += 2;
										if (ppsLen > 0 && ppsLen <= (len - pos)) {
											byte abPPS[] = new byte[ppsLen];
											System.arraycopy(abPrivData, off + pos, abPPS, 0, abPPS.length);
											pos += abPPS.length;
											h264CodecConfigParts.addPPS(abPPS);
										} else
											break;
									} else
										break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return h264CodecConfigParts;
	}

	/**
	 * Rewrites a run of length-prefixed NAL units from lenFrom-byte prefixes to lenTo-byte
	 * prefixes in a new array. A first pass checks every length and counts the units so the output
	 * can be sized exactly. Any zero, negative or overrunning length returns null, as does input
	 * with no complete unit. Example: units of 10 and 5 bytes with 2-byte prefixes (len 19) become
	 * 19 - 2*2 + 2*4 = 23 bytes with 4-byte prefixes.
	 */
	public static byte[] fixNALUnitSizeLen(byte abCodecConfigData[], int off, int len, int lenFrom, int lenTo)
	{
		int nals = 0;
		int pos = 0;
		while ((pos + lenFrom) <= len) {
			int nalUnitLen = BufferUtils.byteArrayToInt(abCodecConfigData, off + pos, lenFrom);
			if (nalUnitLen <= 0 || (pos + lenFrom + nalUnitLen) > len) {
				return null;
			}
			nals++;
			pos += (lenFrom + nalUnitLen);
			if (pos >= len)
				break;
		}
		if (nals <= 0)
			return null;

		byte abAVCC[] = new byte[(len - (nals * lenFrom)) + (nals * lenTo)];
		pos = 0;
		int offNew = 0;
		// The second pass repeats the walk without checks, since the first pass already accepted
		// every length.
		while ((pos + lenFrom) <= len) {
			int nalUnitLen = BufferUtils.byteArrayToInt(abCodecConfigData, off + pos, lenFrom);
			pos += lenFrom;
			BufferUtils.intToByteArray(nalUnitLen, abAVCC, offNew, lenTo);
			offNew += lenTo;
			System.arraycopy(abCodecConfigData, off + pos, abAVCC, offNew, nalUnitLen);
			offNew += nalUnitLen;
			pos += nalUnitLen;
			if (pos >= len)
				break;
		}

		return abAVCC;
	}

	/**
	 * Turns a frame of 4-byte length-prefixed units into start-code fragments: each unit becomes a
	 * start-code fragment followed by a fragment over that unit's range of abVideoDataBody. An AUD
	 * is added when the frame has none, and key frames lacking parameter sets get them from
	 * h264ConfigParts. The walk stops at the first empty or overrunning length and keeps the units
	 * already added.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte abVideoDataBody[], int off, int len, int frameType, H264CodecConfigParts h264ConfigParts)
	{
		PacketFragmentList h264FragmentList = new PacketFragmentList();
		int dataLen = len;
		byte abStartCode[] = new byte[] { 0x00, 0x00, 0x00, 0x01 };
		int nalUnitCnt = 0;
		int nalUnitLenTotal = 0;
		int pos = 0;
		boolean hasSPS = false;
		boolean hasPPS = false;
		boolean hasAUD = false;
		int audFragmentIndex = 0;
		int firstFragmentIndex = 0;
		int sliceFragmentIndex = 0;
		while ((pos + 4) <= dataLen) {
			int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, 4);
			pos += 4;
			if (nalUnitLen <= 0 || (pos + nalUnitLen) > dataLen)
				break;

			// Only the unit types are noted here; the three flags decide below what gets inserted.
			int nalType = abVideoDataBody[off + pos] & 0x1f;
			if (nalType == NAL_TYPE_SPS) {
				hasSPS = true;
			} else if (nalType == NAL_TYPE_PPS) {
				hasPPS = true;
			} else if (nalType == NAL_TYPE_AUD) {
				hasAUD = true;
			}

			PacketFragment h264StartCodeFragment = new PacketFragment(abStartCode, 0, abStartCode.length);
			h264FragmentList.addPacketFragment(h264StartCodeFragment);

			PacketFragment h264Fragment = new PacketFragment(abVideoDataBody, off + pos, nalUnitLen);
			h264FragmentList.addPacketFragment(h264Fragment);

			nalUnitLenTotal += (nalUnitLen + abStartCode.length);
			nalUnitCnt++;

			pos += nalUnitLen;
			if (pos >= dataLen)
				break;
		}

		// frame types: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		if (!hasAUD) {
			// Without an AUD, the new AUD (start code and payload in one 6-byte fragment) goes to
			// index 0, and later insertions start at index 1, right after it.
			audFragmentIndex = firstFragmentIndex;
			if (!hasAUD) {
				byte abAUD[] = new byte[] { 0x00, 0x00, 0x00, 0x01, (byte) 0x09, (byte) 0x00 };
				// The AUD payload byte carries primary_pic_type in its top three bits, followed by
				// the stop bit. 0x10 is type 0 for key frames, 0x50 is type 2 for disposable
				// frames, and 0x30 is type 1 for all others.
				if (frameType == 1)
					abAUD[5] = 0x10;
				else if (frameType == 3)
					abAUD[5] = 0x50;
				else
					abAUD[5] = 0x30;
				PacketFragment h264Fragment = new PacketFragment(abAUD, 0, abAUD.length);
				h264FragmentList.addPacketFragment(audFragmentIndex, h264Fragment);
				audFragmentIndex++;

				nalUnitLenTotal += abAUD.length;
				nalUnitCnt++;
			}
			sliceFragmentIndex = audFragmentIndex;
		} else {
			// An existing AUD is assumed to be the first unit (fragments 0 and 1), so parameter
			// sets are inserted at index 2, after it.
			audFragmentIndex = firstFragmentIndex + 1;
			sliceFragmentIndex = audFragmentIndex + 1;
		}

		// Only key frames get parameter sets. If the frame already had both a PPS and an AUD,
		// nothing is inserted even when the SPS is missing. Otherwise the SPS is added if absent
		// and available, then every configured PPS if the frame had none. Advancing
		// sliceFragmentIndex after each insert keeps the order SPS, then PPS.
		if (frameType == 1) {
			if (!hasPPS || !hasAUD) {
				if (!hasSPS && h264ConfigParts != null && h264ConfigParts.sps != null) {
					PacketFragment h264Fragment = new PacketFragment(abStartCode, 0, abStartCode.length);
					h264FragmentList.addPacketFragment(sliceFragmentIndex, h264Fragment);
					sliceFragmentIndex++;

					h264Fragment = new PacketFragment(h264ConfigParts.sps, 0, h264ConfigParts.sps.length);
					h264FragmentList.addPacketFragment(sliceFragmentIndex, h264Fragment);
					sliceFragmentIndex++;

					nalUnitLenTotal += (abStartCode.length + h264ConfigParts.sps.length);
					nalUnitCnt++;
				}

				if (!hasPPS && h264ConfigParts != null) {
					if (h264ConfigParts.ppss != null) {
						for (byte[] abPPS : h264ConfigParts.ppss) {
							PacketFragment h264Fragment = new PacketFragment(abStartCode, 0, abStartCode.length);
							h264FragmentList.addPacketFragment(sliceFragmentIndex, h264Fragment);
							sliceFragmentIndex++;

							h264Fragment = new PacketFragment(abPPS, 0, abPPS.length);
							h264FragmentList.addPacketFragment(sliceFragmentIndex, h264Fragment);
							sliceFragmentIndex++;

							nalUnitLenTotal += (abStartCode.length + abPPS.length);
							nalUnitCnt++;
						}
					}
				}
			}
		}

		return h264FragmentList;
	}

	/**
	 * Builds an AVCC record through RTPUtils.formatH264CodecConfig only when both the SPS and the
	 * PPS list are set, and returns null otherwise.
	 */
	public static final byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo h264CodecConfigInfo)
	{
		if (h264CodecConfigInfo.sps != null && h264CodecConfigInfo.ppss != null) {
			return RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, null);
		}
		return null;
	}

	/**
	 * Same as the overload above, but passes abCodecConfigExt through instead of null.
	 */
	public static final byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo h264CodecConfigInfo, byte abCodecConfigExt[])
	{
		if (h264CodecConfigInfo.sps != null && h264CodecConfigInfo.ppss != null) {
			return RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, abCodecConfigExt);
		}
		return null;
	}

	/**
	 * Reframes buffers in which one length-prefixed unit's length covers the rest of the buffer,
	 * and that rest holds further units separated by start codes. The walk looks for an SEI, SPS,
	 * PPS or AUD whose length reaches exactly to len. From that prefix on, checkLen 4 turns 4-byte
	 * start codes into lengths in place, while checkLen 3 builds a larger copy, because each
	 * 3-byte code needs one more byte. In every other case the same array is returned untouched.
	 */
	public static final byte[] fixH264VideoNALLenStartcodeMix(byte abVideoDataBody[], int off, int len, int checkLen)
	{
		boolean foundLen = false;
		byte abLastPacketData[] = abVideoDataBody;

		int pos = 0;
		do {
			int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, 4);
			if (nalUnitLen < 0 || (pos + nalUnitLen + 4) > len)
				break;
			if (nalUnitLen > 0) {
				int nalType = abVideoDataBody[off + pos + 4] & 0x1f;
				switch (nalType) {
				case H264Utils.NAL_TYPE_SEI:
					// A length equal to everything after its prefix marks the mixed layout, so
					// only such a unit is taken as the start of the start-code tail.
					if (nalUnitLen == (len - (pos + 4)))
						foundLen = true;
					break;
				case H264Utils.NAL_TYPE_SPS:
					if (nalUnitLen == (len - (pos + 4)))
						foundLen = true;
					break;
				case H264Utils.NAL_TYPE_PPS:
					if (nalUnitLen == (len - (pos + 4)))
						foundLen = true;
					break;
				case H264Utils.NAL_TYPE_AUD:
					if (nalUnitLen == (len - (pos + 4)))
						foundLen = true;
					break;
				}
			}
			if (foundLen)
				break;
			// A zero-length unit advances pos by its 4 prefix bytes only.
			pos += (4 + nalUnitLen);
		} while (pos < len);

		if (foundLen) {
			// Each 00 00 00 01 found becomes the next unit's prefix. The distance from the
			// previous prefix, minus 4, is written into that previous prefix, and the last prefix
			// gets the bytes up to len. Example: prefix at 0, 6 SEI bytes, start code at 10, then
			// 10 slice bytes (len 24): offset 0 gets 6 and offset 10 gets 10.
			if (checkLen == 4) {
				int lenPos = pos;
				for (pos = lenPos; pos < (len - 4); pos++) {
					if (abVideoDataBody[off + pos + 0] == 0x00 && abVideoDataBody[off + pos + 1] == 0x00 && abVideoDataBody[off + pos + 2] == 0x00 && abVideoDataBody[off + pos + 3] == 0x01) {
						BufferUtils.intToByteArray(pos - lenPos - 4, abVideoDataBody, off + lenPos, 4);
						lenPos = pos;
					}
				}
				BufferUtils.intToByteArray(len - lenPos - 4, abVideoDataBody, off + lenPos, 4);
			} else if (checkLen == 3) {
				int numStartCodes = 0;
				int firstStartCodePos = pos;
				List<int[]> codeOffsetAndLens = new ArrayList<int[]>();
				// Starting one byte past the 4-byte prefix lets its last three bytes act as a
				// 3-byte start code. The first segment then begins at pos + 4, just as later
				// segments begin 3 bytes after their codes.
				pos++;
				int startCodePos = pos;
				for (pos = startCodePos; pos < (len - 3); pos++) {
					if (abVideoDataBody[off + pos + 0] == 0x00 && abVideoDataBody[off + pos + 1] == 0x00 && abVideoDataBody[off + pos + 2] == 0x01) {
						++numStartCodes;
						// A segment's length is the distance between two codes minus the 3 code
						// bytes.
						int nalLen = pos - startCodePos - 3;
						int startCodeOffsetAndLen[] = new int[] { startCodePos + 3, nalLen };
						codeOffsetAndLens.add(startCodeOffsetAndLen);
						startCodePos = pos;
					}
				}
				int nalLen = len - startCodePos - 3;
				int startCodeOffsetAndLen[] = new int[] { startCodePos + 3, nalLen };
				codeOffsetAndLens.add(startCodeOffsetAndLen);

				// The first segment keeps a 4-byte length in place of its 4-byte prefix, and each
				// later 3-byte code becomes a 4-byte length, so the copy grows by exactly
				// numStartCodes bytes. Everything before the prefix, including the first off
				// bytes, is copied unchanged. Example: two later codes make the copy len + 2 bytes
				// past off.
				abLastPacketData = new byte[off + len + numStartCodes];
				System.arraycopy(abVideoDataBody, 0, abLastPacketData, 0, off + firstStartCodePos);

				int offNew = firstStartCodePos;
				for (int codeOffsetAndLen[] : codeOffsetAndLens) {
					BufferUtils.intToByteArray(codeOffsetAndLen[1], abLastPacketData, off + offNew, 4);
					offNew += 4;
					System.arraycopy(abVideoDataBody, off + codeOffsetAndLen[0], abLastPacketData, off + offNew, codeOffsetAndLen[1]);
					offNew += codeOffsetAndLen[1];
				}
			}
		}

		return abLastPacketData;
	}

	/**
	 * Classifies a length-prefixed frame as 1 key, 2 inter or 3 disposable by scanning every unit.
	 * Later units overwrite earlier verdicts, and a frame with no IDR, recognised slice type or
	 * AUD stays 2. Each length is checked against len before its type byte is read.
	 */
	public static final int extractFrameType(byte abVideoDataBody[], int off, int len, int lenSize)
	{
		// frame types: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int ret = 2;

		int pos = 0;
		do {
			int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, lenSize);
			if (nalUnitLen < 0 || (pos + nalUnitLen + lenSize) > len)
				break;
			if (nalUnitLen > 0) {
				int nalType = abVideoDataBody[off + pos + lenSize] & 0x1f;
				switch (nalType) {
				case H264Utils.NAL_TYPE_SLICE_IDR:
					ret = 1;
					break;
				case H264Utils.NAL_TYPE_SLICE:
					// Only the first bytes after the header are needed for first_mb_in_slice and
					// slice_type. Up to 20 are copied and emulation prevention bytes are dropped,
					// so the Exp-Golomb reads see RBSP bits.
					byte _pdata[] = new byte[20];
					byte _udata[] = new byte[20];

					int _ulen = _pdata.length;
					if (_ulen > (nalUnitLen - 1))
						_ulen = nalUnitLen - 1;

					System.arraycopy(abVideoDataBody, off + pos + lenSize + 1, _pdata, 0, _ulen);
					int _uoff = 0;
					for (int i = 0; i < _ulen; i++) {
						// removing h.264 n-a-l emulation prevention bytes (0x000003)
						if (i >= 2 && _pdata[i] == 3 && _pdata[i - 1] == 0 && _pdata[i - 2] == 0) {
							// emulation byte
						} else {
							// regular byte
							_udata[_uoff] = _pdata[i];
							_uoff++;
						}
					}
					BitReader bitReader = new BitReader(_udata, _uoff);
					int first_mb_in_slice = bitReader.readExpGolomb();
					int slice_type = bitReader.readExpGolomb();

					if (slice_type == 2 || slice_type == 7)
						ret = 1;
					else if (slice_type == 1 || slice_type == 6)
						ret = 3;
					break;
				case H264Utils.NAL_TYPE_AUD:
					// An AUD payload byte of 0x10 (primary_pic_type 0) marks a key frame and 0x50
					// (type 2) a disposable one; other values leave the result unchanged.
					if (nalUnitLen >= 2) {
						if (abVideoDataBody[off + pos + lenSize + 1] == 0x10)
							ret = 1;
						else if (abVideoDataBody[off + pos + lenSize + 1] == 0x50)
							ret = 3;
					}
					break;
				}
			}
			pos += (lenSize + nalUnitLen);
		} while (pos < len);

		return ret;
	}

	/**
	 * Uses 4-byte length prefixes.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte abVideoDataBody[], int off, int len)
	{
		return extractCodecConfigFromFrame(abVideoDataBody, off, len, 4);
	}

	/**
	 * Copies the SPS and PPS units out of a length-prefixed frame into new arrays, and returns
	 * null when the frame has neither. A later SPS replaces an earlier one, while every PPS is
	 * appended, so duplicates are kept.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte abVideoDataBody[], int off, int len, int lenSize)
	{
		RTPPacketCodecConfigInfo h264ConfigParts = null;

		int pos = 0;
		do {
			int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, lenSize);
			if (nalUnitLen < 0 || (pos + nalUnitLen + lenSize) > len)
				break;
			if (nalUnitLen > 0) {
				int nalType = abVideoDataBody[off + pos + lenSize] & 0x1f;
				switch (nalType) {
				case H264Utils.NAL_TYPE_SPS:
					if (h264ConfigParts == null)
						h264ConfigParts = new RTPPacketCodecConfigInfo();
					h264ConfigParts.sps = new byte[nalUnitLen];
					System.arraycopy(abVideoDataBody, off + pos + lenSize, h264ConfigParts.sps, 0, nalUnitLen);
					break;
				case H264Utils.NAL_TYPE_PPS:
					if (h264ConfigParts == null)
						h264ConfigParts = new RTPPacketCodecConfigInfo();
					if (h264ConfigParts.ppss == null)
						h264ConfigParts.ppss = new ArrayList<byte[]>();
					byte abPPS[] = new byte[nalUnitLen];
					System.arraycopy(abVideoDataBody, off + pos + lenSize, abPPS, 0, nalUnitLen);
					h264ConfigParts.ppss.add(abPPS);
					break;
				}
			}
			pos += (lenSize + nalUnitLen);
		} while (pos < len);

		return h264ConfigParts;
	}

	/**
	 * Joins the SPS and every PPS with start codes. Each unit gets 4 bytes in front: the first
	 * three stay zero from array creation and the fourth is set to 1. Example: a 25-byte SPS and
	 * one 4-byte PPS give 29 + 8 = 37 bytes. A null SPS or PPS list is left out, but
	 * h264ConfigParts itself must not be null.
	 */
	public static final byte[] configPartsToSmoothPrivateData(H264CodecConfigParts h264ConfigParts)
	{
		int len = 0;
		if (h264ConfigParts.sps != null) {
			len += 4;
			len += h264ConfigParts.sps.length;
		}
		if (h264ConfigParts.ppss != null) {
			for (byte[] abPPS : h264ConfigParts.ppss) {
				len += 4;
				len += abPPS.length;
			}
		}

		byte abAVCPrivData[] = new byte[len];
		int off = 0;
		if (h264ConfigParts.sps != null) {
			off += 3;
			abAVCPrivData[off] = 1;
			off++;
			System.arraycopy(h264ConfigParts.sps, 0, abAVCPrivData, off, h264ConfigParts.sps.length);
			off += h264ConfigParts.sps.length;
		}
		if (h264ConfigParts.ppss != null) {
			for (byte[] abPPS : h264ConfigParts.ppss) {
				off += 3;
				abAVCPrivData[off] = 1;
				off++;
				System.arraycopy(abPPS, 0, abAVCPrivData, off, abPPS.length);
				off += abPPS.length;
			}
		}

		return abAVCPrivData;
	}

	/**
	 * Gives NAL types 1..12 their own labels. Types 13..23 share one label and all other values
	 * another, each followed by the number. The initial numeric string is replaced on every path.
	 */
	public static String nalUnitTypeToStr(int nalType)
	{
		String nalTypeStr = nalType + "";
		switch (nalType) {
		case H264Utils.NAL_TYPE_SLICE: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(35 * 35, regionMatches * 2 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "");
			break;
		}
		case H264Utils.NAL_TYPE_SLICE_DPA: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(-31 - 22, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(40, ""));
			break;
		}
		case H264Utils.NAL_TYPE_SLICE_DPB: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(33 * 3, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
			break;
		}
		case H264Utils.NAL_TYPE_SLICE_DPC: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(32 + 2, regionMatches * 2 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58));
			break;
		}
		case H264Utils.NAL_TYPE_SLICE_IDR: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(27 + 123, regionMatches * 2 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "");
			break;
		}
		case H264Utils.NAL_TYPE_SEI: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(25 - 16, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, ""));
			break;
		}
		case H264Utils.NAL_TYPE_SPS: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(652 / 208, regionMatches * 3 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : "");
			break;
		}
		case H264Utils.NAL_TYPE_PPS: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(17 + 104, regionMatches * 3 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(105, "") : "");
			break;
		}
		case H264Utils.NAL_TYPE_AUD: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(55 * 49, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "");
			break;
		}
		case H264Utils.NAL_TYPE_END_SEQUENCE: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(438 / 81, regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "");
			break;
		}
		case H264Utils.NAL_TYPE_END_STREAM: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(1135 / 240, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "");
			break;
		}
		case H264Utils.NAL_TYPE_FILLER_DATA: {
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			nalTypeStr = LiveStreamRecorderBase$1.regionMatches(-44 - 45, regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "");
			break;
		}
		default:
			if (nalType >= 0x0d && nalType <= 0x17) {
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				nalTypeStr = LiveStreamRecorderBase$1.regionMatches(29 * 63, regionMatches * 2 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, "")) + nalType + "";
			} else {
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				nalTypeStr = LiveStreamRecorderBase$1.regionMatches(45 * 5, regionMatches * 2 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "") + nalType + "";
			}
			break;
		}
		return nalTypeStr;
	}

	/**
	 * Uses 4-byte length prefixes.
	 */
	public static final void getSEINALUnits(byte abVideoDataBody[], int off, int len, List<IPacketFragment> seiPackets)
	{
		getSEINALUnits(abVideoDataBody, off, len, seiPackets, 4);
	}

	/**
	 * Appends a copy of every SEI unit, header byte included, to the caller's list, skipping all
	 * other types. Stops at the first negative or overrunning length. Any exception is logged, and
	 * units collected before it stay in the list.
	 */
	public static final void getSEINALUnits(byte abVideoDataBody[], int off, int len, List<IPacketFragment> seiPackets, int lenSize)
	{
		try {
			int pos = 0;
			do {
				// Stops before reading a prefix when fewer than lenSize bytes remain.
				if ((pos + lenSize) > len)
					break;
				int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, lenSize);
				if (nalUnitLen < 0 || (pos + nalUnitLen + lenSize) > len)
					break;
				if (nalUnitLen > 0) {
					int nalType = abVideoDataBody[off + pos + lenSize] & 0x1f;
					if (nalType == H264Utils.NAL_TYPE_SEI) {
						if ((pos + lenSize + nalUnitLen) <= len) {
							byte abSEIData[] = new byte[nalUnitLen];
							System.arraycopy(abVideoDataBody, off + pos + lenSize, abSEIData, 0, abSEIData.length);
							seiPackets.add(new PacketFragment(abSEIData, 0, abSEIData.length));
						}
					}
				}
				pos += (lenSize + nalUnitLen);
			} while (pos < len);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(H264Utils.class);
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(1468 / 227, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, "")), e);
		}
	}

	/**
	 * Uses 4-byte length prefixes.
	 */
	public static final void debugNALUnits(byte abVideoDataBody[], int off, int len)
	{
		debugNALUnits(abVideoDataBody, off, len, 4);
	}

	/**
	 * Logs the total length, then each unit's index, type label and length, plus the slice type
	 * for non-IDR slices. It ends with the frame type, computed by the same rules as
	 * extractFrameType. A negative or overrunning length ends the walk with its own log line.
	 */
	public static final void debugNALUnits(byte abVideoDataBody[], int off, int len, int lenSize)
	{
		// frame types: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int ret = 2;
		int nalIndex = 0;
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int replace = CommandInterfaceRequestEncoder$1.replace();
		logger.info(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "", 13 + 22) + len);
		int pos = 0;
		do {
			if ((pos + lenSize) > len)
				break;
			int nalUnitLen = BufferUtils.byteArrayToInt(abVideoDataBody, off + pos, lenSize);
			if (nalUnitLen < 0) {
				int replace1 = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(replace1 * 4 % replace1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 50 - 2);
				int replace2 = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix + nalIndex + CommandInterfaceRequestEncoder$1.replace(replace2 * 2 % replace2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74), 50 + 110) + nalUnitLen);
				break;
			}
			if ((pos + nalUnitLen + lenSize) > len) {
				int replace1 = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "", -57 - -24);
				int replace2 = CommandInterfaceRequestEncoder$1.replace();
				String lenLabel = CommandInterfaceRequestEncoder$1.replace(replace2 * 5 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "", 64 + 118);
				int replace3 = CommandInterfaceRequestEncoder$1.replace();
				String posLabel = CommandInterfaceRequestEncoder$1.replace(replace3 * 4 % replace3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), 350 / 98);
				int replace4 = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix + nalIndex + lenLabel + nalUnitLen + posLabel + pos + CommandInterfaceRequestEncoder$1.replace(replace4 * 5 % replace4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67), 48 + 93) + lenSize);
				break;
			}
			if (nalUnitLen > 0) {
				int nalType = abVideoDataBody[off + pos + lenSize] & 0x1f;
				int replace1 = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "", 12 + 66);
				String nalTypeStr = nalUnitTypeToStr(nalType);
				int replace2 = CommandInterfaceRequestEncoder$1.replace();
				logger.info(prefix + nalIndex + "" + nalTypeStr + CommandInterfaceRequestEncoder$1.replace(replace2 * 4 % replace2 != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 57 * 5) + nalUnitLen);
				switch (nalType) {
				case H264Utils.NAL_TYPE_SLICE_IDR:
					ret = 1;
					break;
				case H264Utils.NAL_TYPE_SLICE:
					byte _pdata[] = new byte[20];
					byte _udata[] = new byte[20];

					int _ulen = _pdata.length;
					if (_ulen > (nalUnitLen - 1))
						_ulen = nalUnitLen - 1;

					System.arraycopy(abVideoDataBody, off + pos + lenSize + 1, _pdata, 0, _ulen);
					int _uoff = 0;
					for (int i = 0; i < _ulen; i++) {
						// removing h.264 n-a-l emulation prevention bytes (0x000003)
						if (i >= 2 && _pdata[i] == 3 && _pdata[i - 1] == 0 && _pdata[i - 2] == 0) {
							// emulation byte
						} else {
							// regular byte
							_udata[_uoff] = _pdata[i];
							_uoff++;
						}
					}
					BitReader bitReader = new BitReader(_udata, _uoff);
					int first_mb_in_slice = bitReader.readExpGolomb();
					int slice_type = bitReader.readExpGolomb();

					int replace3 = CommandInterfaceRequestEncoder$1.replace();
					String slicePrefix = CommandInterfaceRequestEncoder$1.replace(replace3 * 3 % replace3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98), 1355 / 228);
					int replace4 = CommandInterfaceRequestEncoder$1.replace();
					logger.info(slicePrefix + nalIndex + CommandInterfaceRequestEncoder$1.replace(replace4 * 2 % replace4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "", 1062 / 209) + slice_type);

					if (slice_type == 2 || slice_type == 7)
						ret = 1;
					else if (slice_type == 1 || slice_type == 6)
						ret = 3;
					break;
				case H264Utils.NAL_TYPE_AUD:
					if (nalUnitLen >= 2) {
						if (abVideoDataBody[off + pos + lenSize + 1] == 0x10)
							ret = 1;
						else if (abVideoDataBody[off + pos + lenSize + 1] == 0x50)
							ret = 3;
					}
					break;
				}
			}
			pos += (lenSize + nalUnitLen);
			++nalIndex;
		} while (pos < len);
		int replace1 = CommandInterfaceRequestEncoder$1.replace();
		logger.info(CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 2 + 117) + FLVUtils.frameTypeToString(ret));
		// pos equals len only when the lengths tiled the buffer exactly. Example: a 2-byte tail
		// shorter than a 4-byte prefix ends the loop at len - 2 and triggers the warning.
		if (pos != len) {
			int replace2 = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(replace2 * 3 % replace2 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", -7 - 34);
			int replace3 = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(prefix + pos + CommandInterfaceRequestEncoder$1.replace(replace3 * 2 % replace3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23), 200 / 58) + len);
		}
	}

	/**
	 * Alias that forwards to debugNALUnits with 4-byte prefixes.
	 */
	public static final void debugNALUntits(byte abVideoDataBody[], int off, int len)
	{
		debugNALUnits(abVideoDataBody, off, len);
	}

	/**
	 * Alias that forwards to debugNALUnits with the given prefix width.
	 */
	public static final void debugNALUntits(byte abVideoDataBody[], int off, int len, int lenSize)
	{
		debugNALUnits(abVideoDataBody, off, len, lenSize);
	}

	/**
	 * Gives NAL types 1..13 and 19 their own labels; every other value shares one default label,
	 * without the number appended.
	 */
	public static String nalTypeToString(int nalType)
	{
		String nalTypeStr = null;
		switch (nalType) {
		case 0x01: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "", -7 - -1);
			break;
		}
		case 0x02: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "", 37 + 103);
			break;
		}
		case 0x03: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74), 1207 / 218);
			break;
		}
		case 0x04: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "", -46 - 12);
			break;
		}
		case 0x05: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""), 7 * 17);
			break;
		}
		case 0x06: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85), 25 * 35);
			break;
		}
		case 0x07: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 67 + 34);
			break;
		}
		case 0x08: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 55 * 41);
			break;
		}
		case 0x09: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, ""), 58 - 55);
			break;
		}
		case 0x0a: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11), 411 / 71);
			break;
		}
		case 0x0b: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "", 35 * 9);
			break;
		}
		case 0x0c: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39), 158 / 37);
			break;
		}
		case 0x0d: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, ""), -51 - -29);
			break;
		}
		case 0x13: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, ""), 670 / 135);
			break;
		}
		default: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			nalTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""), 33 * 31);
			break;
		}
		}
		return nalTypeStr;
	}

	/**
	 * Gives SEI payload types 0..18 their own labels; any other type shares one default label.
	 */
	public static String seiTypeToString(int seiType)
	{
		String seiTypeStr = "";
		switch (seiType) {
		case H264Utils.SEI_TYPE_BUFFERING_PERIOD: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118), 25 * 47);
			break;
		}
		case H264Utils.SEI_TYPE_PIC_TIMING: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59), 70 + 20);
			break;
		}
		case H264Utils.SEI_TYPE_PAN_SCAN_RECT: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "", -58 - 17);
			break;
		}
		case H264Utils.SEI_TYPE_FILLER: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118), 115 + 62);
			break;
		}
		case H264Utils.SEI_TYPE_USER_DATA_T35: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 72 - 24);
			break;
		}
		case H264Utils.SEI_TYPE_USER_DATA_UNREGISTERED: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : "", 5 * 37);
			break;
		}
		case H264Utils.SEI_TYPE_RECOVERY_POINT: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""), 15 * 45);
			break;
		}
		case H264Utils.SEI_TYPE_DEC_REF_PIC_MARKING_REPETITION: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9), 937 / 163);
			break;
		}
		case H264Utils.SEI_TYPE_SPARE_PIC: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 54 + 30);
			break;
		}
		case H264Utils.SEI_TYPE_SCENE_INFO: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 35 * 47);
			break;
		}
		case H264Utils.SEI_TYPE_SUB_SEQ_INFO: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 79 + 31);
			break;
		}
		case H264Utils.SEI_TYPE_SUB_SEQ_LAYER_CHARACTERISTICS: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "", 101 - 54);
			break;
		}
		case H264Utils.SEI_TYPE_SUB_SEQ_CHARACTERISTICS: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 554 / 130);
			break;
		}
		case H264Utils.SEI_TYPE_FULL_FRAME_FREEZE: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""), 1429 / 231);
			break;
		}
		case H264Utils.SEI_TYPE_FULL_FRAME_FREEZE_RELEASE: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, ""), 13 * 7);
			break;
		}
		case H264Utils.SEI_TYPE_FULL_FRAME_SNAPSHOT: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, ""), 110 - 20);
			break;
		}
		case H264Utils.SEI_TYPE_PROGRESSIVE_REFINEMENT_START: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", -32 - -8);
			break;
		}
		case H264Utils.SEI_TYPE_PROGRESSIVE_REFINEMENT_END: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : "", -11 - 1);
			break;
		}
		case H264Utils.SEI_TYPE_MOTION_SLICE_GROUP_SET: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 45 * 61);
			break;
		}
		default: {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			seiTypeStr = CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, ""), 13 * 37);
			break;
		}
		}
		return (seiTypeStr);
	}

	/**
	 * Converts the picture size to macroblocks, rounding up, and multiplies by fps (29.97 when fps
	 * <= 0). It then finds the first row whose MB-rate limit covers the result and, separately,
	 * the first row whose bitrate limit (column 2 times 1024) covers bitrate. The later of the two
	 * rows wins, and input beyond the table clamps to the last row. Example: 1280x720 at 30 fps
	 * gives 80 x 45 = 3600 macroblocks and 108000 per second.
	 */
	public static int estimateLevel(int width, int height, double fps, int bitrate)
	{
		int width_mb = (width + 15) / 16;
		int height_mb = (height + 15) / 16;
		int numMacroblocks = height_mb * width_mb;
		int mbsps = 0;
		if (fps > 0.0)
			mbsps = (int) (numMacroblocks * fps);
		else
			mbsps = (int) (numMacroblocks * 29.97);

		int idxMbps = 0;
		for (idxMbps = 0; idxMbps < LEVEL_TO_MBPS_BITRATE.length; idxMbps++) {
			if (mbsps > LEVEL_TO_MBPS_BITRATE[idxMbps][1])
				continue;
			break;
		}
		if (idxMbps >= LEVEL_TO_MBPS_BITRATE.length)
			idxMbps = LEVEL_TO_MBPS_BITRATE.length - 1;

		int idxBitrate = 0;
		for (idxBitrate = 0; idxBitrate < LEVEL_TO_MBPS_BITRATE.length; idxBitrate++) {
			if (bitrate > (LEVEL_TO_MBPS_BITRATE[idxBitrate][2] << 10))
				continue;
			break;
		}
		if (idxBitrate >= LEVEL_TO_MBPS_BITRATE.length)
			idxBitrate = LEVEL_TO_MBPS_BITRATE.length - 1;

		if (idxBitrate > idxMbps)
			idxMbps = idxBitrate;

		return LEVEL_TO_MBPS_BITRATE[idxMbps][0];
	}

	/**
	 * Overwrites each 4-byte start code 00 00 00 01 with the length of the unit after it, keeping
	 * the buffer size; 3-byte codes are not recognised. Probing every fourth byte and backing up
	 * at most three positions finds a code at any alignment, because every code contains a probed
	 * byte equal to 0 or 1. Each length is written only once the next code is found, and the last
	 * one after the loop.
	 */
	public static void convertStartCodesToNALLenInPlace(byte[] dataBuf, int off, int len)
	{
		int lastCodeOffset = -1;
		for (int i = 0; i < len - 4; i += 4) {
			boolean startCodeFound = false;
			if ((dataBuf[off + i] & 0xff) <= 1) {
				int keepI = i;
				for (int n = 0; n <= 3; n++) {
					// Each try tests four bytes starting at the current i, which moves back one
					// position per failed try. At i == 0 there is nothing earlier to try. Example:
					// code at 9, probe at 12 sees 01, and the fourth try matches at 9.
					if (dataBuf[off + i + 0] == 0 && dataBuf[off + i + 1] == 0 && dataBuf[off + i + 2] == 0 && dataBuf[off + i + 3] == 1) {
						startCodeFound = true;
						break;
					} else if (i == 0)
						break;
					else
						i--;
				}
				if (!startCodeFound) {
					// Restoring keepI keeps the probe stride at 4 after a failed back-up.
					i = keepI;
				} else {
					if (lastCodeOffset >= 0) {
						BufferUtils.intToByteArray(i - lastCodeOffset - 4, dataBuf, off + lastCodeOffset, 4);
					}
					// The next probe is i + 4, so the bytes of the code just found are not probed
					// again. Example: code at 0, 5 data bytes, code at 9, 3 data bytes (len 16):
					// offset 0 gets 5, and after the loop offset 9 gets 3.
					lastCodeOffset = i;
				}
			}
		}
		if (lastCodeOffset >= 0) {
			BufferUtils.intToByteArray(len - lastCodeOffset - 4, dataBuf, off + lastCodeOffset, 4);
		}
	}

	/**
	 * Builds a new buffer with 4-byte lengths from start-code input that may mix 3- and 4-byte
	 * codes, so the output grows by one byte per 3-byte code. Scanning ends at the first slice
	 * unit (type 1 or 5), which is taken to run to the end of the input. Bytes before the first
	 * code are dropped, and input with no code gives an empty array. Example: 00 00 00 01 +
	 * SPS(10) + 00 00 01 + PPS(4) + 00 00 01 + IDR(20), 44 bytes in, gives 46 bytes out.
	 */
	public static byte[] convertStartCodesToNALLen(byte[] dataBuf, int off, int len)
	{
		byte[] outBuf = null;

		List<PacketFragment> packetList = new ArrayList<PacketFragment>();
		int payloadSize = 0;

		int startCodeOffset = -1;
		int startCodeLen = 0;
		for (int i = 0; i < len - 3; i++) {
			startCodeLen = 0;
			// The 4-byte form is tested first, so 00 00 00 01 is not read as a stray zero followed
			// by a 3-byte code.
			if (dataBuf[off + i + 0] == 0 && dataBuf[off + i + 1] == 0 && dataBuf[off + i + 2] == 0 && dataBuf[off + i + 3] == 1) {
				startCodeLen = 4;
			} else if (dataBuf[off + i + 0] == 0 && dataBuf[off + i + 1] == 0 && dataBuf[off + i + 2] == 1) {
				startCodeLen = 3;
			}

			if (startCodeLen > 0) {
				if (startCodeOffset >= 0) {
					int nalLen = i - startCodeOffset;
					PacketFragment nalUnit = new PacketFragment(dataBuf, off + startCodeOffset, nalLen);
					packetList.add(nalUnit);
					payloadSize += (nalLen + 4);
				}
				startCodeOffset = i + startCodeLen;

				// Skipping the code leaves i on the NAL header byte; the loop's own increment then
				// moves past that byte.
				i += startCodeLen;
				if (i < len) {
					int nalType = dataBuf[off + i] & 0x1f;
					// A slice is the last unit split out, so slice payload is never searched for
					// start-code patterns.
					if (nalType == NAL_TYPE_SLICE_IDR || nalType == NAL_TYPE_SLICE)
						break;
				}
			}
		}
		if (startCodeOffset >= 0) {
			int nalLen = len - startCodeOffset;
			PacketFragment nalUnit = new PacketFragment(dataBuf, off + startCodeOffset, nalLen);
			packetList.add(nalUnit);
			payloadSize += (nalLen + 4);
		}

		outBuf = new byte[payloadSize];
		int offNew = 0;
		for (PacketFragment nalUnit : packetList) {
			BufferUtils.intToByteArray(nalUnit.getLen(), outBuf, offNew, 4);
			offNew += 4;
			System.arraycopy(nalUnit.getBuffer(), nalUnit.getOffset(), outBuf, offNew, nalUnit.getLen());
			offNew += nalUnit.getLen();
		}

		return outBuf;
	}

	public static void convertNALLenToStartCodes(byte[] dataBuf, int off, int len)
	{
		convertNALLenToStartCodes(dataBuf, off, len, 4);
	}

	/**
	 * Writes 1 into each lenSize-byte length field in place and leaves every payload where it is,
	 * so the buffer size never changes. Each length is read before it is overwritten, because pos
	 * advances by it. Stops at the first negative or overrunning length.
	 */
	public static void convertNALLenToStartCodes(byte[] dataBuf, int off, int len, int lenSize)
	{
		int pos = 0;
		do {
			int nalLen = BufferUtils.byteArrayToInt(dataBuf, off + pos, lenSize);
			if (nalLen < 0 || (pos + nalLen + lenSize) > len)
				break;
			BufferUtils.intToByteArray(0x01, dataBuf, off + pos, lenSize);
			pos += (lenSize + nalLen);
		} while (pos < len);
	}

	/**
	 * Smallest k with 2^k >= num, computed from floating-point logarithms; 0 for num <= 0 and for
	 * num 1. Example: num 5 gives log2 ≈ 2.32, so 3.
	 */
	private static int ceilLog2(int num)
	{
		int lg2 = 0;
		if (num > 0) {
			double logOfNum = Math.log(num);
			double logOf2 = Math.log(2);
			lg2 = (int) Math.ceil(Double.valueOf(logOfNum / logOf2));
		}
		return lg2;
	}

	/**
	 * Walks the header of an IDR or non-IDR slice; any other type throws IllegalArgumentException.
	 * It uses SPS and PPS values from info, which must be filled by decodeAVCC for the same
	 * stream, and returns the reader's count at the end of the header. The bytes are read as
	 * given, with no emulation-prevention removal, and field values are discarded, since only the
	 * reader position matters.
	 */
	public static int getSliceHeaderSize(byte[] nalUnit, H264CodecConfigInfo info)
	{

		BitReader reader = new BitReader(nalUnit);
		// nal_ref_idc and nal_unit_type
		reader.getInt(1);
		int nal_ref_idc = reader.getInt(2);
		int nal_unit_type = reader.getInt(5);
		if (nal_unit_type != 1 && nal_unit_type != 5) {
			int replace = CommandInterfaceRequestEncoder$1.replace();
			String message = replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39);
			throw new IllegalArgumentException(CommandInterfaceRequestEncoder$1.replace(message, 232 / 39));
		}
		int first_mb_in_slice = reader.readExpGolomb();
		// "% 5" folds the 5..9 range onto 0..4, so one comparison covers both.
		int slice_type = reader.readExpGolomb() % 5;
		int pps_id = reader.readExpGolomb();
		// frame_num is log2MaxFrameNum bits wide, taken from the SPS.
		reader.getInt(info.log2MaxFrameNum); // frame_num
		int chromaFormatIDC = info.chromaFormatIDC;
		// residualColorTransformFlag holds the chroma-format-3 flag from parseSPS. When it is set,
		// a 2-bit colour_plane_id follows, and chroma is treated as absent (0) for the weight
		// table.
		if (info.residualColorTransformFlag == 1) {
			reader.getInt(2);
			chromaFormatIDC = 0;
		}
		boolean frameMbsOnly = info.frameMBSOnlyFlag == 1;
		boolean fieldPicFlag = false;
		// field_pic_flag exists only when field coding is allowed, and bottom_field_flag only for
		// field pictures.
		if (!frameMbsOnly) {
			fieldPicFlag = reader.getInt(1) == 1;
			if (fieldPicFlag) {
				reader.getInt(1);
			}
		}
		boolean idrPicFlag = nal_unit_type == 5;
		// idr_pic_id follows only in IDR slices.
		if (idrPicFlag) {
			reader.readExpGolomb();
		}
		int picOrderCntType = info.pocType;
		if (picOrderCntType == 0) {
			reader.getInt(info.log2MaxPocLSB); // pic_order_cnt_lsb
			if (info.bottomFieldPicOrderInFramePresentFlag && !fieldPicFlag) {
				reader.readExpGolombSigned();
			}
		}
		boolean deltaPicOrderAlwaysZeroFlag = info.deltaPicOrderAlwaysZeroFlag == 1;
		// POC type 1 sends delta_pic_order_cnt[0], plus delta_pic_order_cnt[1] for frame pictures
		// when the PPS flag is set, unless the SPS says the deltas are always zero.
		if (picOrderCntType == 1 && !deltaPicOrderAlwaysZeroFlag) {
			reader.readExpGolombSigned();
			if (info.bottomFieldPicOrderInFramePresentFlag && !fieldPicFlag) {
				reader.readExpGolombSigned();
			}
		}
		if (info.redundantPicCntPresentFlag) {
			reader.readExpGolomb();
		}
		// direct_spatial_mv_pred_flag, present only in B slices.
		if (slice_type == SLICE_TYPE_B) {
			reader.getInt(1);
		}
		int nRefsL0 = info.numRefIdxL0DefaultActiveMinus1;
		int nRefsL1 = info.numRefIdxL1DefaultActiveMinus1;
		boolean numRefIdxActiveOverrideFlag = false;
		// The override replaces the PPS default reference counts, which decide the weight table
		// size below.
		if (slice_type == SLICE_TYPE_P || slice_type == SLICE_TYPE_SP || slice_type == SLICE_TYPE_B) {
			numRefIdxActiveOverrideFlag = reader.getInt(1) == 1;
			if (numRefIdxActiveOverrideFlag) {
				nRefsL0 = reader.readExpGolomb();
				if (slice_type == SLICE_TYPE_B)
					nRefsL1 = reader.readExpGolomb();
			}
		}
		// Types 20 and 21 use the MVC form, which has two extra command types.
		if (nal_unit_type == 20 || nal_unit_type == 21) {
			parseRefPicListModificationMvc(reader, slice_type);
		} else {
			parseRefPicListModification(reader, slice_type);
		}
		boolean weightedPredFlag = info.weightedPredFlag;
		int weighted_bipred_idc = info.weightedBipredIdc;
		// The weight table is present for P and SP slices when weightedPredFlag is set, or for B
		// slices when weighted_bipred_idc is 1.
		if (weightedPredFlag && (slice_type == SLICE_TYPE_P || slice_type == SLICE_TYPE_SP) || weighted_bipred_idc == 1 && slice_type == SLICE_TYPE_B) {
			parsePredWeightTable(reader, slice_type, chromaFormatIDC, nRefsL0, nRefsL1);
		}
		// dec_ref_pic_marking is present only for reference pictures (nal_ref_idc != 0).
		if (nal_ref_idc != 0) {
			parseDecRefPicMarking(reader, idrPicFlag);
		}
		// cabac_init_idc is present only with CABAC and only in non-I, non-SI slices.
		if (info.entropyCodingModeFlag) {
			if (slice_type != SLICE_TYPE_I && slice_type != SLICE_TYPE_SI) {
				int cabac_init_idc = reader.readExpGolomb();
			}
		}
		int slice_qp_delta = reader.readExpGolombSigned();
		if (slice_type == SLICE_TYPE_SP || slice_type == SLICE_TYPE_SI) {
			if (slice_type == SLICE_TYPE_SP) {
				reader.getInt(1); // sp_for_switch_flag
			}
			int slice_qs_delta = reader.readExpGolombSigned();
		}
		// DEBLOCKING FILTER PARAMS
		if (info.deblockingFilterControlPresentFlag) {
			int disable_deblocking_filter_idc = reader.readExpGolomb();
			if (disable_deblocking_filter_idc != 1) {
				int slice_alpha_c0_offset_div2 = reader.readExpGolombSigned();
				int slice_beta_offset_div2 = reader.readExpGolombSigned();
			}
		}
		// slice_group_change_cycle is ceilLog2(map units / change rate + 1) bits wide. Example:
		// 396 map units at rate 1 give ceilLog2(397) = 9 bits.
		if (info.numSliceGroupsMinus1 > 0 && info.sliceGroupMapType >= 3 && info.sliceGroupMapType <= 5) {
			int bits = ceilLog2(info.mbWidth * info.mbHeight / info.sliceGroupChangeRate + 1);
			reader.getInt(bits);
		}
		return reader.count();
	}

	/**
	 * Moves the reader past pred_weight_table: the log2 denominators first, then for each list-0
	 * reference a luma flag with weight and offset and, unless chroma is absent, a chroma flag
	 * with two weight/offset pairs. List 1 repeats this for B slices. The counts are minus-one
	 * values, so the loops run nRefs + 1 times. Values outside 0..31 throw before any array is
	 * sized, and the flags stay in local arrays.
	 */
	public static void parsePredWeightTable(BitReader reader, int sliceTypeI, int chromaFormatIDC, int nRefsL0, int nRefsL1)
	{
		int sliceType = sliceTypeI % 5;

		// num_ref_idx_lX_active_minus1: range 0..31
		if (nRefsL0 < 0 || nRefsL0 > 31 || nRefsL1 < 0 || nRefsL1 > 31)
			throw new IllegalArgumentException("Invalid num_ref_idx_active_minus1: " + nRefsL0 + "/" + nRefsL1);

		reader.readExpGolomb();
		if (chromaFormatIDC != 0)
			reader.readExpGolomb();

		boolean lumaWeightL0Flag[] = new boolean[nRefsL0 + 1];
		boolean chromaWeightL0Flag[] = new boolean[nRefsL0 + 1];

		for (int i = 0; i <= nRefsL0; i++) {
			lumaWeightL0Flag[i] = reader.getInt(1) == 1;
			if (lumaWeightL0Flag[i]) {
				reader.readExpGolombSigned();
				reader.readExpGolombSigned();
			}
			if (chromaFormatIDC != 0) {
				chromaWeightL0Flag[i] = reader.getInt(1) == 1;
				if (chromaWeightL0Flag[i]) {
					for (int j = 0; j < 2; j++) {
						reader.readExpGolombSigned();
						reader.readExpGolombSigned();
					}
				}
			}
		}
		if (sliceType == SLICE_TYPE_B) {
			boolean lumaWeightL1Flag[] = new boolean[nRefsL1 + 1];
			boolean chromaWeightL1Flag[] = new boolean[nRefsL1 + 1];
			for (int i = 0; i <= nRefsL1; i++) {
				lumaWeightL1Flag[i] = reader.getInt(1) == 1;
				if (lumaWeightL1Flag[i]) {
					reader.readExpGolombSigned();
					reader.readExpGolombSigned();
				}
				if (chromaFormatIDC != 0) {
					chromaWeightL1Flag[i] = reader.getInt(1) == 1;
					if (chromaWeightL1Flag[i]) {
						for (int j = 0; j < 2; j++) {
							reader.readExpGolombSigned();
							reader.readExpGolombSigned();
						}
					}
				}
			}
		}
	}

	private static void parseRefPicListModification(BitReader reader, int sliceTypeI)
	{
		int sliceType = sliceTypeI % 5;
		if (sliceType != SLICE_TYPE_I && sliceType != SLICE_TYPE_SI) {
			boolean ref_pic_list_modification_flag_l0 = reader.getInt(1) == 1;
			if (ref_pic_list_modification_flag_l0) {
				int modification_of_pic_nums_idc;
				do {
					modification_of_pic_nums_idc = reader.readExpGolomb();
					if (modification_of_pic_nums_idc == 0 || modification_of_pic_nums_idc == 1) {
						int abs_diff_pic_num_minus1 = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 2) {
						int long_term_pic_num = reader.readExpGolomb();
					}
				} while (modification_of_pic_nums_idc != 3);
			}
		}
		if (sliceType == SLICE_TYPE_B) {
			boolean ref_pic_list_modification_flag_l1 = reader.getInt(1) == 1;
			if (ref_pic_list_modification_flag_l1) {
				int modification_of_pic_nums_idc;
				do {
					modification_of_pic_nums_idc = reader.readExpGolomb();
					if (modification_of_pic_nums_idc == 0 || modification_of_pic_nums_idc == 1) {
						int abs_diff_pic_num_minus1 = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 2) {
						int long_term_pic_num = reader.readExpGolomb();
					}
				} while (modification_of_pic_nums_idc != 3);
			}
		}
	}

	/**
	 * Same loop as parseRefPicListModification, plus idc 4 and 5, which carry
	 * abs_diff_view_idx_minus1 for inter-view references.
	 */
	private static void parseRefPicListModificationMvc(BitReader reader, int sliceTypeI)
	{
		int sliceType = sliceTypeI % 5;
		if (sliceType != SLICE_TYPE_I && sliceType != SLICE_TYPE_SI) {
			boolean ref_pic_list_modification_flag_l0 = reader.getInt(1) == 1;
			if (ref_pic_list_modification_flag_l0) {
				int modification_of_pic_nums_idc;
				do {
					modification_of_pic_nums_idc = reader.readExpGolomb();
					if (modification_of_pic_nums_idc == 0 || modification_of_pic_nums_idc == 1) {
						int abs_diff_pic_num_minus1 = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 2) {
						int long_term_pic_num = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 4 || modification_of_pic_nums_idc == 5) {
						int abs_diff_view_idx_minus1 = reader.readExpGolomb();
					}
				} while (modification_of_pic_nums_idc != 3);
			}
		}
		if (sliceType == SLICE_TYPE_B) {
			boolean ref_pic_list_modification_flag_l1 = reader.getInt(1) == 1;
			if (ref_pic_list_modification_flag_l1) {
				int modification_of_pic_nums_idc;
				do {
					modification_of_pic_nums_idc = reader.readExpGolomb();
					if (modification_of_pic_nums_idc == 0 || modification_of_pic_nums_idc == 1) {
						int abs_diff_pic_num_minus1 = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 2) {
						int long_term_pic_num = reader.readExpGolomb();
					} else if (modification_of_pic_nums_idc == 4 || modification_of_pic_nums_idc == 5) {
						int abs_diff_view_idx_minus1 = reader.readExpGolomb();
					}
				} while (modification_of_pic_nums_idc != 3);
			}
		}
	}

	/**
	 * IDR pictures carry two flags. Other pictures in adaptive mode carry memory management
	 * commands until command 0, each reading its operands in syntax order; command 3 reads both
	 * difference_of_pic_nums_minus1 and long_term_frame_idx.
	 */
	private static void parseDecRefPicMarking(BitReader reader, boolean idrPicFlag)
	{
		if (idrPicFlag) {
			reader.getInt(1); // no_output_of_prior_pics_flag
			reader.getInt(1); // long_term_reference_flag
		} else {
			boolean adaptive_ref_pic_marking_mode_flag = reader.getInt(1) == 1;
			if (adaptive_ref_pic_marking_mode_flag) {
				int memory_management_control_operation = -1;
				do {
					memory_management_control_operation = reader.readExpGolomb();
					if (memory_management_control_operation == 1 || memory_management_control_operation == 3) {
						int difference_of_pic_nums_minus1 = reader.readExpGolomb();
					}
					if (memory_management_control_operation == 2) {
						int long_term_pic_num = reader.readExpGolomb();
					}
					if (memory_management_control_operation == 3 || memory_management_control_operation == 6) {
						int long_term_frame_idx = reader.readExpGolomb();
					}
					if (memory_management_control_operation == 4) {
						int max_long_term_frame_idx_plus1 = reader.readExpGolomb();
					}
				} while (memory_management_control_operation != 0);
			}
		}
	}
}
