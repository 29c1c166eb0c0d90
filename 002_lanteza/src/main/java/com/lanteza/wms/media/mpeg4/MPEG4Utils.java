package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 (ISO/IEC 14496-2) video: the visual object sequence / video object layer headers
 * (the codec config) and the frame type of a VOP.
 */
public class MPEG4Utils
{
	public static final int VOS_START = 0xb0;
	public static final int GOV_START = 0xb3;
	public static final int VOP_START = 0xb6;

	/**
	 * Reads pos to pos + 2 without bounds checks, so callers stop their loops early enough.
	 */
	private static boolean isStartCode(byte[] b, int pos)
	{
		return b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1;
	}

	/**
	 * Decodes the profile/level of the VOS header and the VOL header values
	 * @return the info, or null where no video object layer header is found
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int length)
	{
		if (b == null)
			return null;
		int end = Math.min(b.length, offset + length);
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int volPos = -1;
		// Stopping at end - 4 leaves room for the byte after each start code.
		for (int pos = offset; pos < end - 4; pos++)
		{
			if (!isStartCode(b, pos))
				continue;
			int code = b[pos + 3] & 0xff;
			if (code == VOS_START)
			{
				// A later VOS header overwrites an earlier one.
				info.profile_and_level_indication = b[pos + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && volPos < 0)
				volPos = pos + 4;
		}
		if (volPos < 0)
			return null;

		try
		{
			// Any exception while reading gives null rather than a partly filled info.
			BitReader br = new BitReader(b, volPos, end - volPos);
			br.getInt(1);	// random_accessible_vol
			info.vo_type = br.getInt(8);
			info.vo_ver_id = 1;
			if (br.getBit() != 0)
			{
				info.vo_ver_id = br.getInt(4);
				br.getInt(3);	// video_object_layer_priority
			}
			info.aspect_ratio_info = br.getInt(4);
			if (info.aspect_ratio_info == 15)
			{
				info.aspect_ratio_info_num = br.getInt(8);
				info.aspect_ratio_info_den = br.getInt(8);
			}
			else
			{
				// Pixel aspect ratio per code. Code 0 gives 0:1, which leaves the display width
				// unscaled. Codes 6 to 14 set nothing here.
				int[][] par = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};
				if (info.aspect_ratio_info < par.length)
				{
					info.aspect_ratio_info_num = par[info.aspect_ratio_info][0];
					info.aspect_ratio_info_den = par[info.aspect_ratio_info][1];
				}
			}
			info.vol_control_parameters = br.getBit();
			if (info.vol_control_parameters != 0)
			{
				br.getInt(2);	// chroma_format
				br.getInt(1);	// low_delay
				// vbv_parameters is skipped as 79 bits in all, marker bits included.
				if (br.getBit() != 0)	// vbv_parameters
				{
					br.getInt(16);
					br.getInt(16);
					br.getInt(16);
					br.getInt(15);
					br.getInt(16);
				}
			}
			info.shape = br.getInt(2);
			// In MPEG-4 Part 2, shape 3 is grayscale, which carries a 4-bit extension from version
			// 2 on.
			if (info.shape == 3 && info.vo_ver_id != 1)
				br.getInt(4);	// video_object_layer_shape_extension
			br.getInt(1);	// marker
			info.time_base_den = br.getInt(16);
			br.getInt(1);	// marker
			info.fixed_vop_rate = br.getBit();
			if (info.fixed_vop_rate != 0)
			{
				// vop_time_increment uses as many bits as the resolution needs. Example: 30000
				// needs 15 bits, since 2^15 = 32768.
				int bits = 1;
				while ((1 << bits) < info.time_base_den)
					bits++;
				info.time_base_num = br.getInt(bits);
			}
			// Only a rectangular shape (0) carries a size. Other shapes leave it unset.
			if (info.shape == 0)
			{
				br.getInt(1);
				info.frameWidth = br.getInt(13);
				br.getInt(1);
				info.frameHeight = br.getInt(13);
				br.getInt(1);
				// Stored inverted: an interlaced bit of 0 means progressive.
				info.progressive_frame = br.getBit() == 0 ? 1 : 0;	// interlaced flag
			}
			info.displayWidth = info.frameWidth;
			info.displayHeight = info.frameHeight;
			if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
				info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
			if (info.fixed_vop_rate != 0 && info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		}
		catch (Exception e)
		{
			return null;
		}
		return info;
	}

	/**
	 * The codec config of a packet: its headers from the first VOS/VO/VOL start code up to the first GOV or VOP
	 * @return the bytes, or null where the packet holds no video object layer header
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] b = packet.toArray();
		if (b == null)
			return null;
		int start = -1;
		int stop = size;
		boolean hasVOL = false;
		// size - 3 keeps the code byte at pos + 3 inside the packet.
		for (int pos = 0; pos < size - 3; pos++)
		{
			if (!isStartCode(b, pos))
				continue;
			int code = b[pos + 3] & 0xff;
			// Codes up to 0x2f are video object and VOL start codes. The copy starts at the first
			// of these or at a VOS.
			if (code == VOS_START || code <= 0x2f)
			{
				if (start < 0)
					start = pos;
				if (code >= 0x20 && code <= 0x2f)
					hasVOL = true;
			}
			else if ((code == GOV_START || code == VOP_START) && start >= 0)
			{
				stop = pos;
				break;
			}
		}
		// A VOL always sets start, so start is at least 0 past this check.
		if (!hasVOL)
			return null;
		byte[] ret = new byte[stop - start];
		System.arraycopy(b, start, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Sets the packet's frame type from its VOP's coding type (I: 1, P and S: 2, B: 3) and makes the whole packet its one fragment
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int size = packet.getSize();
		byte[] b = packet.toArray();
		if (b == null)
			return false;

		// A packet with no VOP header is given frame type 2.
		int frameType = 2;
		for (int pos = 0; pos < size - 4; pos++)
		{
			if (!isStartCode(b, pos) || (b[pos + 3] & 0xff) != VOP_START)
				continue;
			// vop_coding_type is the top two bits after the VOP start code: 0 is I, 1 is P, 2 is B
			// and 3 is S.
			int codingType = (b[pos + 4] >> 6) & 0x03;
			frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
			break;
		}

		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(b, 0, size));
		return true;
	}
}
