/*
 * Works on MPEG-2 video bytes by finding start codes 00 00 01 xx and reading the bits after them.
 * decodeConfigBytes turns a sequence header and its extension into an MPEG2CodecConfigInfo, and
 * extractCodecBytes cuts those blocks out of an RTP packet. The first formatPacket splits a packet
 * into one clone per picture, tags each with a frame type and spreads timecodes at the stream
 * frame rate; the second only tags the whole packet.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils 
{
	// display aspect ratio of aspect_ratio_information: forbidden, square samples (display size is the frame size), 4:3, 16:9, 2.21:1
	public static final int[][] ff_mpeg2_aspect = 
	{
		{0, 0},
		{0, 0},
		{4, 3},
		{16, 9},
		{221, 100},
	};
	
	public static final double[] ff_mpeg1_aspect =
	{
		0,
		1.0000,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
        1.0255,
        1.0695,
        1.0950,
        1.1575,
        1.2015,
	};
	
    // frames per second of frame_rate_code as numerator and denominator; 0 is forbidden
    public static final int[][] ff_frame_rate_tab =
    {
        {0, 0},
        {24000, 1001},
        {24, 1},
        {25, 1},
        {30000, 1001},
        {30, 1},
        {50, 1},
        {60000, 1001},
        {60, 1},
    };

	/**
	 * Scans the range for the sequence header start code 00 00 01 B3 and reads the header bits
	 * after it. Each later match overwrites the fields again, so the last complete header wins
	 * unless the scan is cut short.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] b, int pos, int length) 
	{
		MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();
		for (int i = 0; i < length - 5; i++) 
		{
			if (b[i + pos + 0] == 0 && b[i + pos + 1] == 0 && b[i + pos + 2] == 1 && (b[i + pos + 3]&0xFF) == 179) 
			{
				int len = length - (i + 4);
				if (len > 0) 
				{
					byte[] exb = new byte[len];
					System.arraycopy(b,i + pos + 4,exb,0,exb.length);
					BitReader br = new BitReader(exb);
					info.frameWidth = br.getInt(12);
					info.frameHeight = br.getInt(12);
					info.aspect_ratio_info = br.getInt(4);
					// Codes 5 to 15 fall outside the table and leave aspect_num and aspect_den at
					// 0, so the display width later equals the frame width.
					if(info.aspect_ratio_info < ff_mpeg2_aspect.length)
					{
						info.aspect_num = ff_mpeg2_aspect[info.aspect_ratio_info][0]; 
						info.aspect_den = ff_mpeg2_aspect[info.aspect_ratio_info][1];
					}
					info.frame_rate_index = br.getInt(4);
					if(info.frame_rate_index < ff_frame_rate_tab.length)
					{
						// Code 0 has denominator 0 and is skipped; code 4 gives 30000 / 1001,
						// about 29.97.
						if(ff_frame_rate_tab[info.frame_rate_index][1] > 0)
							info.frameRate = (double)ff_frame_rate_tab[info.frame_rate_index][0] / (double)ff_frame_rate_tab[info.frame_rate_index][1]; 
					}
					br.skip(18+11);			// bit_rate_value + marker_bit + vbv_buffer_size_value
					br.skip(1);				// constrained_parameters_flag
					// With both load flags the header is 64 bits, plus 512 bits for each matrix
					// present, so the reader then sits where the next start code should begin.
					int load_intra_quantizer_matrix = br.getInt(1);
					if (load_intra_quantizer_matrix > 0)
					{
						br.skip(64 * 8);	// intra_quantizer_matrix[64]
					}
					int load_non_intra_quantizer_matrix = br.getInt(1);
					if (load_non_intra_quantizer_matrix > 0)
					{
						br.skip(64 * 8);    // non_intra_quantizer_matrix[64]
					}
					if (br.remaining() <= 0)
					{
						break;
					}
					br.getInt(16);			// upper half of the start code
					// Profile, level and progressive are filled only when a sequence extension
					// start code directly follows the header; anything else leaves them at 0.
					int ext_start = br.getInt(16);
					if (ext_start == 0x1B5)
					{
						int ext_type = br.getInt(4);
						if (ext_type == 0x1)		// SEQUENCE_EXTENSION
						{
							info.escx = br.getInt(1);
							info.profile = br.getInt(3);
							info.level = br.getInt(4);
							info.progressive = (br.getInt(1) > 0) ? true : false;
							br.skip(2);			// chroma_format
							info.frameWidth |= br.getInt(2) << 12;		// frame_width_extension
							info.frameHeight |= br.getInt(2) << 12;		// frame_height_extension
							
							br.skip(12);			// bitrate_extension
							br.skip(1);			// marker_bit
							br.skip(8);			// vbv_buffer_size_extension
							br.skip(1);			// low_delay
							info.ext_frame_num = (br.getInt(2)) + 1;
							info.ext_frame_den = (br.getInt(5)) + 1;
						}
					}
				}
			}
		}
		
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		
		// Integer math on the display height, e.g. 1080 rows at 16:9 give 1920, and 576 rows at
		// 4:3 give 768.
		if(info.aspect_num > 0 && info.aspect_den > 0)
			info.displayWidth = info.displayHeight * info.aspect_num / info.aspect_den;
		
		return info;
	}

	
	/**
	 * Each start code found closes the block that began at the previous one. A block is kept when
	 * it starts with B3, or with B5 right after a B3 block, and kept blocks are joined in order;
	 * e.g. B3 of 12 bytes, B5 of 10, then B8 give 22 bytes. Without a B3 block the result is null.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet) 
	{
		int size = packet.getSize(); 
		byte[] b = packet.toArray();
		if (b == null)
			return null;
		
		byte[] configBytes = null;

		boolean hasSequence = false;
		int firstBlockPos = -1;
		List<PacketFragment> blockList = new ArrayList<PacketFragment>();
		int blockListSize = 0;
		boolean gopFound = false;
		
		int pos;
		for (pos = 0; pos < size - 5; pos += 1)
		{
			if (b[pos + 0] != 0 || b[pos + 1] != 0 || b[pos + 2] != 1
					|| ((b[pos + 3]&0xF0) != 0xb0 && (b[pos + 3]&0xFF) != 0x00 && (b[pos + 3]&0xFF) != 0x01 && (b[pos + 3]&0xFF) != 0xaf)) 
			{
				continue;
			}

			if (firstBlockPos >= 0) 
			{

				if (b[firstBlockPos + 0] != 0 || b[firstBlockPos + 1] != 0 || b[firstBlockPos + 2] != 1 || (b[firstBlockPos + 3]&0xFF) != 0xb3 && (b[firstBlockPos + 3]&0xFF) != 0xb5) 
				{
					gopFound = false;
				}
				else
				{
					if ((b[firstBlockPos + 3]&0xFF) == 0xb3)
					{
						hasSequence = true;
					}

					if ((b[firstBlockPos + 3]&0xFF) == 0xb3 || gopFound) 
					{
						blockList.add(new PacketFragment(b, firstBlockPos, pos - firstBlockPos));
						blockListSize += pos - firstBlockPos;
					}

					// This is set only right after a B3 block, so at most one B5 block is taken
					// per sequence header.
					gopFound = (b[firstBlockPos + 3]&0xFF) == 0xb3;
				}
			}
			
			firstBlockPos = pos;
		}

		if (firstBlockPos >= 0
				&& b[firstBlockPos + 0] == 0 && b[firstBlockPos + 1] == 0 && b[firstBlockPos + 2] == 1 && ((b[firstBlockPos + 3]&0xFF) == 0xb3 || (b[firstBlockPos + 3]&0xFF) == 0xb5)) 
		{

			if ((b[firstBlockPos + 3]&0xFF) == 0xb3)
			{
				hasSequence = true;
			}
			
			if ((b[firstBlockPos + 3]&0xFF) == 0xb3 || gopFound) 
			{
				blockList.add(new PacketFragment(b, firstBlockPos, size - firstBlockPos));
				blockListSize += size - firstBlockPos;
			}
		}

		if (hasSequence && blockList.size() >= 1) 
		{
			configBytes = new byte[blockListSize];
			int idx = 0;
			for (PacketFragment fragment : blockList) 
			{
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(),configBytes,idx,fragment.getLen());
				idx += fragment.getLen();
			}
		}
		
		return configBytes;
	}
	
	static long lastPacketTimecode = -1;
	
	/**
	 * Prints the packet timecode and offset, then the name and offset of each start code found in
	 * the map. A fixed string in the text is replaced by the frame type of the last picture header
	 * seen.
	 */
	public static void debugPacket(RTPPacket packet) 
	{
		int size = packet.getSize(); 
		byte[] b = packet.toArray();
		if (b == null)
			return;

		Map<Long, String> h264NalNames = new HashMap<Long, String>();
		h264NalNames.put(new Long(0x1B7), JSON.concat("", 798 / 213));
		h264NalNames.put(new Long(0x1B3), Base64.endsWith(78 + 61, ""));
		h264NalNames.put(new Long(0x1B8), JSON.concat("", -17 - -12));
		h264NalNames.put(new Long(0x100), JSON.concat("", 50 - 58));
		h264NalNames.put(new Long(0x101), Base64.endsWith(41 + 63, ""));
		h264NalNames.put(new Long(0x1AF), Base64.endsWith(27 * 5, ""));
		h264NalNames.put(new Long(0x1B5), JSON.concat("", 37 * 7));
		h264NalNames.put(new Long(0x1B2), JSON.concat("", 2 + 66));
		
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 859 / 188) + packet.getTimecode() + Base64.endsWith(35 * 41, "") + packet.getTimeoffset()+ Base64.endsWith(201 / 43, ""));

		int frameType = 2;
		for (int pos = 0; pos < size - 3; pos += 1) 
		{
			long fourBytes = BufferUtils.byteArrayToLong(b, pos, 4);
			String name = (String) h264NalNames.get(new Long(fourBytes));

			if (name != null) 
			{
				sb.append(name + JSON.concat("", 1195 / 197) + pos + "\n");
			}

			// The picture coding type is the 3 bits after the 10-bit temporal reference: 1 gives
			// type 1, 3 or 4 give type 3, and other values leave frameType as it was.
			if (b[pos + 0] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1 && b[pos + 3] == 0) 
			{
				BitReader br = new BitReader(b, pos + 4, b.length - (pos + 4));
				br.skip(10);
				int frameMode = br.getInt(3);
				if (frameMode == 1)
				{
					frameType = 1;
				}
				else if (frameMode == 3 || frameMode == 4)
				{
					frameType = 3;
				}
			}
		}

		sb.append(Base64.endsWith(53 - 31, ""));
		System.out.println(sb.toString().replace(Base64.endsWith(46 - -3, ""), FLVUtils.frameTypeToString(frameType)));
	}
	
	/**
	 * Splits the packet at picture start codes 00 00 01 00 into clones holding one picture each.
	 * With one picture the packet itself is retagged and returned alone; with none the list is
	 * empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long addToTimecode) 
	{
		List<RTPPacket> packetList = new ArrayList<RTPPacket>();
		int pos;

		int size = packet.getSize(); 
		byte[] b = packet.toArray();
		if (b == null)
			return packetList;

		int frameRateNum = 0;
		int frameRateDen = 0;

		boolean hasPPS = false;
		boolean hasSPS = false;
		boolean hasOthers = false;

		int sliceCount = 0;
		int frameType = 2;
		int firstBlockPosition = 0;
		int firstHeaderPosition = -1;

		// Stepping by 3 always lands on one of the three bytes of any 00 00 01, each of which is 0
		// or 1; the inner loop then steps back up to 2 bytes to reach the first byte.
		for (pos = 0; pos < size - 3; pos += 3) 
		{
			if ((b[pos] & 0xff) > 1) 
			{
				continue;
			}

			boolean foundMarker = false;
			// scan back a few bytes for the head of the temporal reference block
			for (int r = 0; r <= 2; r++) 
			{
				if (pos < r) 
				{
					break;
				}

				if (b[pos - r + 0] == 0 && b[pos - r + 1] == 0 && b[pos - r + 2] == 1) 
				{
					foundMarker = true;
					pos -= r;
					break;
				}
			}

			if (!foundMarker) 
			{
				continue;
			}

			// sequence
			if (b[pos + 0] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1 && (b[pos + 3]&0xFF) == 0xB3) // 000001 B3
			{
				if (size - pos >= 8) 
				{
					// The frame rate code is the low nibble of the eighth byte, after width,
					// height and aspect; e.g. 0x13 gives code 3, which is 25 / 1.
					int rate = b[pos + 7] & 0xf;
					if (rate < ff_frame_rate_tab.length) 
					{
						frameRateNum = ff_frame_rate_tab[rate][0];
						frameRateDen = ff_frame_rate_tab[rate][1];
					}
				}

				// When this header comes before the first picture, the first split packet starts
				// here instead of at the picture, so it carries the header.
				firstHeaderPosition = pos;
			}
		
			// check extension
			if (b[pos + 0] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1 && (b[pos + 3]&0xFF) == 0xB5) // 000001 B5
			{
				byte code = 0;
				if (size - pos >= 5) 
				{
					code = (byte) ((b[pos + 4] >> 4) & 0xf);
				}
				
				if (code == 1)
				{
					// SequenceExtension
				}
				else if (code == 8 && size - pos >= 9) 
				{
					// picture coding extension
					int coding_type;
					int fieldOrder;

					int pce_pos = 4;
					pce_pos++;
					pce_pos++;

					// These are the low 2 bits of the third byte after the start code, which the
					// standard calls picture_structure: 1 sets hasPPS, 2 sets hasSPS, and other
					// values set hasOthers.
					coding_type = (b[pos + pce_pos] & 0x3);

					pce_pos++;
					pce_pos++;

					fieldOrder = (b[pos + pce_pos] >> 7 & 01);

					if (coding_type == 1)
					{
						hasPPS = true;
					}
					else if (coding_type == 2)
					{
						hasSPS = true;
					}
					else
					{
						hasOthers = true;
					}
				}
			}

			// check type
			if (b[pos + 0] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1 && (b[pos + 3]&0xFF) == 0x00) //000001 00
			{
				// first four bytes + 10 bits (temporal reference) + 3 bits frameMode 
				byte code = 2;
				if (size - pos >= 6) 
				{
					code = (byte)((b[pos + 5] >> 3) & 0x7);
				}
				
				int nextFrameType;
				if (code == 1) 
				{
					nextFrameType = 1;
				}
				else if (code == 3 || code == 4) 
				{
					nextFrameType = 3;
				}
				else
				{
					nextFrameType = 2;
				}

				// wait until both halves of a field pair have been seen
				if (!hasOthers && (!hasPPS && !hasSPS || (!hasPPS || !hasSPS)) && (hasOthers || hasPPS || hasSPS)) 
				{
					continue;
				}

				sliceCount++;
				
				if (sliceCount > 1) 
				{
					RTPPacket nalu = packet.clone();

					if (firstHeaderPosition >= 0)
						firstBlockPosition = firstHeaderPosition;

					firstHeaderPosition = -1;

					// frameType still holds the closed picture's type; it is advanced to
					// nextFrameType only after this packet is made.
					nalu.setFrameType(frameType);

					nalu.clearFragments();

					nalu.addFragment(new PacketFragment(b,firstBlockPosition,pos-firstBlockPosition));

					packetList.add(nalu);
				}
				
				hasPPS = false;
				hasSPS = false;
				hasOthers = false;

				frameType = nextFrameType;
				firstBlockPosition = pos;
			}
		}

		if (sliceCount == 1) 
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(b,0,size));

			packetList.add(packet);
			return packetList;
		}

		if (sliceCount > 1) 
		{
			RTPPacket nalu = packet.clone();
			nalu.setFrameType(frameType);
			nalu.clearFragments();
			nalu.addFragment(new PacketFragment(b,firstBlockPosition,size-firstBlockPosition));

			packetList.add(nalu);
			
			if(frameRateNum <= 0 || frameRateDen <= 0)
			{
				frameRateNum = 25;
				frameRateDen = 1;
			}
			
			int bCount = 0;
			int bsize = packetList.size();
			// Walks back to index 1, and index 0 keeps its timecode. Packet c gets addToTimecode
			// plus c frames in integer ms; at 30000/1001, one frame is 33 ms. Type 3 packets get
			// offset 0 and are counted, and the next earlier packet of another type gets bCount +
			// 1 frames. E.g. at 25 fps, I, P, B, B put the B packets at +120 and +80, and P at +40
			// with offset 120.
			for(int c=bsize-1; c>=1; c--)
			{
				RTPPacket bNalu = packetList.get(c);
				
				int bFrameType = bNalu.getFrameType();
				
				long curFrameTime = addToTimecode + (c * frameRateDen * 1000 / frameRateNum);
				long nextFrameTime = curFrameTime;
				if(bFrameType == 3)
				{
					bCount++;
				}
				else
				{
					nextFrameTime = addToTimecode + (c + (bCount > 0 ? bCount + 1 : 0)) * frameRateDen * 1000 / frameRateNum;
					bCount = 0;
				}
				
				bNalu.setTimecodeMillis(curFrameTime);
				bNalu.setTimeoffset(nextFrameTime - curFrameTime);
			}
						
			return packetList;
		}
		
		return packetList;
	}

	/**
	 * Tags the packet with the type of its first picture header, using the same 3-bit coding type
	 * test, or type 2 when there is no picture header. It then resets the fragments to the whole
	 * buffer, and returns false only when the packet has no byte array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] unparsedBytes) 
	{
		int size = packet.getSize(); 
		byte[] b = packet.toArray();
		if (b == null)
			return false;

		int frameType = 2;

		for (int pos = 0; pos < size - 5; pos += 1)
		{
			if (b[pos + 0] != 0 || b[pos + 1] != 0 || b[pos + 2] != 1 || b[pos + 3] != 0x00) 
			{
				continue;
			}

			byte code = 2;
			if (size - pos >= 6) 
			{
				code = (byte) ((b[pos + 5] >> 3) & 0x7);
			}
			
			if (code == 1) 
			{
				frameType = 1;
			}
			else if (code == 3 || code == 4) 
			{
				frameType = 3;
			}
			else
			{
				frameType = 2;
			}

			break;
		}

		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(b,0,size));
		
		return true;
	}
}
