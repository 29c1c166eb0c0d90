/*
 * Parses H.265 parameter sets and length-prefixed NAL unit buffers, and builds HEVC decoder
 * configuration records. decodeHVCC walks the arrays of a configuration record and unescapes each
 * VPS, SPS or PPS. It hands each one to decodeVPS, decodeSPS or decodePPS, which read the syntax
 * elements in bitstream order into one shared H265CodecConfigInfo, and then calls postParse. The
 * SPS pass also attaches a short-term reference picture set context to that object, and
 * getSliceHeaderSize reads this context together with SPS and PPS fields, so it must only be given
 * a config that both decoders have filled. extractCodecConfigFromFrame gathers raw parameter sets
 * from a frame in the shape codecConfigInfoToHVCC consumes, and the remaining scanners walk the
 * same length-prefixed layout to find frame types or SEI units, or to log each unit.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; parsing state lives only in the BitReader passed in and in the result
 * objects passed in or returned.
 */
public class H265Utils
{
	/**
	 * Used to obtain the logger in the catch blocks of decodeSPS, decodeVPS, decodeHVCC and
	 * breakApartHVCC.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";

	/**
	 * An aspect_ratio_idc of 255 tells decodeSPS that explicit 16-bit sar_width and sar_height
	 * values follow in the VUI instead of a table index.
	 */
	public static final int EXTENDED_SAR = 0xFF;
	
	/**
	 * Number of bytes in each NAL length prefix assumed by the overloads of
	 * extractCodecConfigFromFrame, getSEINALUnits and debugNALUnits that take no nalUnitLen. It
	 * matches the lengthSizeMinusOne of 3 that codecConfigInfoToHVCC writes (3 + 1 = 4).
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;
	/**
	 * Bytes of fixed header before the array count in a configuration record. decodeHVCC takes the
	 * length-prefix size from the low two bits of byte 21 and the array count from byte 22, and
	 * codecConfigInfoToHVCC writes exactly 22 header bytes followed by that count.
	 */
	public static final int HVCC_HEADER_SIZE = 22;
	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";
	
	/**
	 * Six-bit nal_unit_type values. The scanners extract them from the first NAL header byte as (b
	 * >> 1) & 0x3F, so a first byte of 0x40 gives 32 (VPS), 0x42 gives 33 (SPS) and 0x44 gives 34
	 * (PPS).
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
	public static final int NAL_TYPE_SLICE_ORD_1 = 1;
	public static final int NAL_TYPE_SLICE_TSA_2 = 2;
	public static final int NAL_TYPE_SLICE_TSA_3 = 3;
	public static final int NAL_TYPE_SLICE_STSA_4 = 4;
	public static final int NAL_TYPE_SLICE_STSA_5 = 5;
	public static final int NAL_TYPE_SLICE_RADL_6 = 6;
	public static final int NAL_TYPE_SLICE_RADL_7 = 7;
	public static final int NAL_TYPE_SLICE_RASL_8 = 8;
	public static final int NAL_TYPE_SLICE_RASL_9 = 9;
	public static final int NAL_TYPE_SLICE_BLA_16 = 16;
	public static final int NAL_TYPE_SLICE_BLA_17 = 17;
	public static final int NAL_TYPE_SLICE_BLA_18 = 18;
	public static final int NAL_TYPE_SLICE_IDR_19 = 19;
	public static final int NAL_TYPE_SLICE_IDR_20 = 20;
	public static final int NAL_TYPE_SLICE_CRA = 21;
	public static final int NAL_TYPE_SLICE_VPS = 32;
	public static final int NAL_TYPE_SLICE_SPS = 33;
	public static final int NAL_TYPE_SLICE_PPS = 34;
	public static final int NAL_TYPE_SLICE_AUD = 35;
	public static final int NAL_TYPE_SLICE_EOS = 36;
	public static final int NAL_TYPE_SLICE_EOB = 37;
	public static final int NAL_TYPE_SLICE_FILLER = 38;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;

	public static final int SLICE_TYPE_B = 0;
	public static final int SLICE_TYPE_P = 1;
	public static final int SLICE_TYPE_I = 2;
	public static final int SLICE_TYPE_SP = 3;
	public static final int SLICE_TYPE_SI = 4;
	
	public final static String ONMETADATA_PARAM_SPROPVPS = "";
	public final static String ONMETADATA_PARAM_SPROPSPS = "";
	public final static String ONMETADATA_PARAM_SPROPPPS = "";
	
	/**
	 * general_profile_idc values that profileIDCToString recognises; any other value reaches its
	 * default branch, which appends the number.
	 */
	final public static int PROFILE_MAIN 						= 0x01;
	final public static int PROFILE_MAIN_10 				= 0x02;
	final public static int PROFILE_MAIN_STILL_PICTURE 	= 0x03;
	final public static int PROFILE_MAIN_REXT				 	= 0x04;
	final public static int PROFILE_HIGH_THROUGHPUT_REXT = 0x05;

	/**
	 * levelIDCToString matches a parsed general_level_idc against these. A value such as 100 has
	 * no case and falls to the default branch, which appends the number.
	 */
	final public static int LEVEL_1 = 30;
	final public static int LEVEL_2 = 60;
	final public static int LEVEL_2_1 = 63;
	final public static int LEVEL_3 = 90;
	final public static int LEVEL_3_1 = 93;
	final public static int LEVEL_4 = 120;
	final public static int LEVEL_4_1 = 123;
	final public static int LEVEL_5 = 150;
	final public static int LEVEL_5_1 = 153;
	final public static int LEVEL_5_2 = 156;
	final public static int LEVEL_6 = 180;
	final public static int LEVEL_6_1 = 183;
	final public static int LEVEL_6_2 = 186;
	final public static int LEVEL_8_5 = 255;

	/**
	 * decodeSPS looks up sar_width at [aspect_ratio_idc][0] and sar_height at
	 * [aspect_ratio_idc][1] for every index other than 255.
	 */
	public static final int pixel_aspect[][] = {	 
	};

	/**
	 * Reads a profile_tier_level structure into a new H265CodecConfigInfoProfileTierLevel. With
	 * profilePresentFlag 1 it first reads the general profile part: 2+1+5 bits, 32 compatibility
	 * flags, four source and constraint flags, 43 bits whose split depends on the profile, and one
	 * more bit, 88 bits in all. The 8-bit general level always follows, so with no sub-layers the
	 * structure is 96 bits. Sub-layer flag pairs, padding and per-sub-layer profile and level
	 * blocks come after it.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo output, BitReader in, int profilePresentFlag, int maxNumSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel profileTierlevel = new H265CodecConfigInfoProfileTierLevel();
		if (profilePresentFlag == 1)
		{
			profileTierlevel.general_profile_space = in.getInt(2);
			profileTierlevel.general_tier_flag = in.getInt(1);
			profileTierlevel.general_profile_idc = in.getInt(5);
			// Flag j marks compatibility with profile j. The branches below test individual
			// indices, so all 32 entries must be read before they run.
			for (int j=0;j<32;j++)
			{
				profileTierlevel.general_profile_compatibility_flag[j] = in.getInt(1);
			}
			profileTierlevel.general_progressive_source_flag = in.getInt(1);
			profileTierlevel.general_interlaced_source_flag	 = in.getInt(1);
			profileTierlevel.general_non_packed_constraint_flag = in.getInt(1);
			profileTierlevel.general_frame_only_constraint_flag = in.getInt(1);
			// Profiles with idc 4 to 11, or any of those compatibility flags, split the 43 bits
			// into nine one-bit constraint flags plus 34 more bits. The values are dropped because
			// only the bit position matters to later fields.
			if ((profileTierlevel.general_profile_idc >= 4 && profileTierlevel.general_profile_idc <= 11) || (profileTierlevel.general_profile_compatibility_flag[4] == 1 || profileTierlevel.general_profile_compatibility_flag[5] == 1 || profileTierlevel.general_profile_compatibility_flag[6] == 1 || profileTierlevel.general_profile_compatibility_flag[7] == 1 || profileTierlevel.general_profile_compatibility_flag[8] == 1 || profileTierlevel.general_profile_compatibility_flag[9] == 1 || profileTierlevel.general_profile_compatibility_flag[10] == 1 || profileTierlevel.general_profile_compatibility_flag[11] == 1))
			{
				// 43 bits in total
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				in.getInt(1);
				
				// Either one bit plus 33 reserved bits here, or 34 reserved bits below. Both paths
				// read 34 bits, so the 9 + 34 = 43 total holds either way.
				if (profileTierlevel.general_profile_idc == 5 || (profileTierlevel.general_profile_compatibility_flag[5] == 1) || ((profileTierlevel.general_profile_idc == 9)||(profileTierlevel.general_profile_compatibility_flag[9]==1)) || ((profileTierlevel.general_profile_idc == 10) || (profileTierlevel.general_profile_compatibility_flag[10]==1)) || profileTierlevel.general_profile_idc == 11 || (profileTierlevel.general_profile_compatibility_flag[11] == 1))
				{
					// Reserved zero 33 bits
					in.getInt(1);
					in.getInt(33);
				}
				else 
				{
					// Reserved zero 34 bits
					in.getInt(34);
				}
			}
			else if (profileTierlevel.general_profile_idc == 2 || (profileTierlevel.general_profile_compatibility_flag[2] == 1))
			{
				// Reserved 7 bits, must be zero
				in.getInt(7);
				// general_one_picture_only_constraint_flag
				in.getInt(1);
				// Reserved 35 bits, must be zero
				in.getInt(35);
			}
			else
			{
				// Reserved 43 bits, must be zero
				profileTierlevel.general_reserved_zero_43bits = in.getInt(43);
			}

			// For profiles 1 to 5, 9 and 11, or their compatibility flags, this bit is
			// general_inbld_flag; otherwise it is the reserved zero bit. Exactly one bit is read
			// either way, which keeps the general level at the same offset.
			if (((profileTierlevel.general_profile_idc >= 1 && profileTierlevel.general_profile_idc <= 5) || (profileTierlevel.general_profile_idc == 9) || (profileTierlevel.general_profile_idc == 11))||(profileTierlevel.general_profile_compatibility_flag[1]==1) || (profileTierlevel.general_profile_compatibility_flag[2]==1) || (profileTierlevel.general_profile_compatibility_flag[3]==1) || (profileTierlevel.general_profile_compatibility_flag[4]==1) || (profileTierlevel.general_profile_compatibility_flag[5]==1) || (profileTierlevel.general_profile_compatibility_flag[9]==1) || (profileTierlevel.general_profile_compatibility_flag[11]==1))
			{
				profileTierlevel.general_inbld_flag = in.getInt(1); 
			}
			else
			{
				// Reserved zero bit
				profileTierlevel.general_reserved_zero_bit = in.getInt(1);
			}
		}
		// Level idc is 30 times the level number, i.e. level idc of 120 represents level 4
		profileTierlevel.general_level_idc = in.getInt(8); 
		// One present-flag pair per sub-layer below the highest. For maxNumSubLayersMinus1 of 2
		// the loop reads 4 bits; with 0 both arrays are empty and nothing is read.
		profileTierlevel.sub_layer_profile_present_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_level_present_flag = new int[maxNumSubLayersMinus1];
		
		for (int i=0;i<maxNumSubLayersMinus1;i++)
		{
			profileTierlevel.sub_layer_profile_present_flag[i] = in.getInt(1);
			profileTierlevel.sub_layer_level_present_flag[i] = in.getInt(1);
		}
		// When sub-layers exist, 2-bit fields for indices maxNumSubLayersMinus1 through 7 pad the
		// flag pairs to 16 bits. With maxNumSubLayersMinus1 of 2 that is 4 flag bits plus 6 x 2
		// padding bits.
		if (maxNumSubLayersMinus1 > 0)
		{
			profileTierlevel.reserved_zero_2bits = new int[(int)8];
			for (int i=maxNumSubLayersMinus1;i<8;i++)
			{
				profileTierlevel.reserved_zero_2bits[i] = in.getInt(2);
			}
		}
		// All sub-layer arrays are sized before the loop, so an index whose profile or level flag
		// is 0 keeps its zero default. For such indices the row of the compatibility array stays
		// null.
		profileTierlevel.sub_layer_profile_space = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_tier_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_profile_idc = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_profile_compatibility_flag = new int[maxNumSubLayersMinus1][];
		profileTierlevel.sub_layer_progressive_source_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_interlaced_source_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_non_packed_constraint_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_frame_only_constraint_flag = new int[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_reserved_zero_44bits = new long[maxNumSubLayersMinus1];
		profileTierlevel.sub_layer_level_idc = new int[maxNumSubLayersMinus1];

		for (int i=0;i<maxNumSubLayersMinus1;i++)
		{

			// A sub-layer profile block mirrors the general one bit for bit (88 bits). Only
			// profile space, tier, idc, compatibility flags and the four source flags are kept.
			if (profileTierlevel.sub_layer_profile_present_flag[i] > 0)
			{
				profileTierlevel.sub_layer_profile_space[i] = in.getInt(2);
				profileTierlevel.sub_layer_tier_flag[i] = in.getInt(1);
				profileTierlevel.sub_layer_profile_idc[i] = in.getInt(5);

				profileTierlevel.sub_layer_profile_compatibility_flag[i] = new int[32];
				for (int j=0;j<32;j++)
				{
					profileTierlevel.sub_layer_profile_compatibility_flag[i][j] = in.getInt(1);
				}
				profileTierlevel.sub_layer_progressive_source_flag[i] = in.getInt(1);
				profileTierlevel.sub_layer_interlaced_source_flag[i] = in.getInt(1);
				profileTierlevel.sub_layer_non_packed_constraint_flag[i] = in.getInt(1);
				profileTierlevel.sub_layer_frame_only_constraint_flag[i] = in.getInt(1);

				if ((profileTierlevel.sub_layer_profile_idc[i] >= 4 && profileTierlevel.sub_layer_profile_idc[i] <= 11) || profileTierlevel.sub_layer_profile_compatibility_flag[i][4] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][5] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][6] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][7] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][8] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][9] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][10] == 1 || profileTierlevel.sub_layer_profile_compatibility_flag[i][11] == 1)
				{
					// 43 bits in total
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					in.getInt(1);
					if ((profileTierlevel.sub_layer_profile_idc[i] == 5)  || (profileTierlevel.sub_layer_profile_compatibility_flag[i][5]==1) || ((profileTierlevel.sub_layer_profile_idc[i] == 9) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][9] == 1)) || ((profileTierlevel.sub_layer_profile_idc[i] == 10) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][10] == 1)) || (profileTierlevel.sub_layer_profile_idc[i] == 11) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][11] == 1))
					{
						// Reserved zero 33 bits
						in.getInt(1);
						in.getInt(33);	
					}
					else 
					{
						// Reserved zero 34 bits
						in.getInt(34);
					}
				}
				else if ((profileTierlevel.sub_layer_profile_idc[i] == 2) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][2]==1))
				{
					// Reserved 7 bits, must be zero
					in.getInt(7);
					// sub_layer_one_picture_only_constraint_flag
					in.getInt(1);
					// Reserved 35 bits, must be zero
					in.getInt(35);
				}
				else
				{
					// Reserved 43 bits, must be zero
					in.getInt(43);
				}

				// Whether this bit is the inbld flag or the reserved bit, one bit is consumed, so
				// both branches advance the reader equally.
				if (((profileTierlevel.sub_layer_profile_idc[i] >= 1 && profileTierlevel.sub_layer_profile_idc[i] <= 5) || profileTierlevel.sub_layer_profile_idc[i] == 9) || (profileTierlevel.sub_layer_profile_idc[i] == 11) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][1] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][2] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][3] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][4] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][5] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][9] == 1) || (profileTierlevel.sub_layer_profile_compatibility_flag[i][11] == 1))
				{
					in.getInt(1);
				}
				else
				{
					in.getInt(1);
				}
			}
			// The 8-bit sub-layer level is read independently of the profile block, so a sub-layer
			// can carry a level without a profile.
			if (profileTierlevel.sub_layer_level_present_flag[i] > 0)
			{
				profileTierlevel.sub_layer_level_idc[i] = in.getInt(8);
			}
		}
		return profileTierlevel;
	}

	/**
	 * Parses an unescaped SPS NAL, starting at its header, into output. It stores the fields the
	 * slice-header parser needs later: bit depths, coding block sizes, POC length, short-term and
	 * long-term reference sets, and the SAO and temporal MVP flags. Many other elements are read
	 * only to advance the BitReader. Any exception, including a checkRange failure, is caught and
	 * logged, so output keeps whatever was set before the failure and the caller gets no signal.
	 */
	public static void decodeSPS(H265CodecConfigInfo output, BitReader in)
	{
		try {
			// The three reads after in.skip() take the NAL header's type, layer id and temporal id
			// fields; the SPS payload starts with the 4-bit VPS id.
			in.skip();
			int nal_unit_type = in.getInt(6);
			output.sps_nuh_layer_id = in.getInt(6);
			output.sps_nuh_temporal_id_plus1 = in.getInt(3);
			output.sps_video_parameter_set_id = in.getInt(4);
			output.sps_max_sub_layers_minus1 = in.getInt(3);
			output.sps_temporal_id_nesting_flag = in.getInt(1);
			// An SPS always carries the general profile, hence the fixed profilePresentFlag of 1.
			// Its sub-layer count decides how many sub-layer entries the structure reads.
			output.sps_profile_tier_level = H265Utils.decodeProfileTierLevel(output, in, 1, output.sps_max_sub_layers_minus1);

			output.sps_seq_parameter_set_id = in.readExpGolomb();
			output.chroma_format_idc = in.readExpGolomb();

			// separate_colour_plane_flag is coded only for chroma_format_idc 3. For other formats
			// the field keeps whatever output already holds, and chromaArrayType copies
			// chroma_format_idc only while that flag is 0.
			if (output.chroma_format_idc == 3)
			{
				output.separate_colour_plane_flag = in.getInt(1);
			}
			if (output.separate_colour_plane_flag == 0)
			{
				output.chromaArrayType = output.chroma_format_idc;
			}
			else
			{
				output.chromaArrayType = 0;
			}


			// SubWidthC and SubHeightC convert conformance-window offsets, which are coded in
			// chroma sample units, into luma samples below. A chroma_format_idc outside 0 to 3
			// matches no case and leaves both factors unchanged.
			switch (output.chroma_format_idc)
			{
			case 0: // Monochrome
				output.sps_subWidthC = 1;
				output.sps_subHeightC = 1;
				break;
			case 1: // 4:2:0
				output.sps_subWidthC = 2;
				output.sps_subHeightC = 2;
				break;
			case 2: // 4:2:2
				output.sps_subWidthC = 2;
				output.sps_subHeightC = 1;
				break;
			case 3: //4:4:4
				output.sps_subWidthC = 1;
				output.sps_subHeightC = 1;
				break;
			}

			output.pic_width_in_luma_samples = in.readExpGolomb();
			output.pic_height_in_luma_samples = in.readExpGolomb();

			// Check cropping params. This gives cropRight cropBottom and actual video height and width
			int cropping_flag = in.getInt(1);

			// When cropping_flag is 0 the four offsets are not read, so the crop values below are
			// computed from whatever offsets output already holds.
			if (cropping_flag > 0)
			{
				output.conf_win_left_offset = in.readExpGolomb();
				output.conf_win_right_offset = in.readExpGolomb();
				output.conf_win_top_offset = in.readExpGolomb();
				output.conf_win_bottom_offset = in.readExpGolomb();
			}
			// Example: a 1920x1088 coded 4:2:0 picture with conf_win_bottom_offset 4 gives
			// sps_cropBottom 4 * 2 = 8 and sps_adjHeight 1088 - 0 - 8 = 1080, while the width
			// stays 1920.
			output.sps_cropLeft = output.conf_win_left_offset * output.sps_subWidthC;
			output.sps_cropRight = output.conf_win_right_offset * output.sps_subWidthC;
			output.sps_cropTop = output.conf_win_top_offset * output.sps_subHeightC;
			output.sps_cropBottom = output.conf_win_bottom_offset * output.sps_subHeightC;

			output.sps_adjWidth = output.pic_width_in_luma_samples - output.sps_cropLeft - output.sps_cropRight;
			output.sps_adjHeight = output.pic_height_in_luma_samples - output.sps_cropTop - output.sps_cropBottom;
	
			
			output.sps_bit_depth_luma_minus8 = in.readExpGolomb();
			output.sps_bit_depth_chroma_minus8 = in.readExpGolomb();
			output.sps_log2_max_pic_order_cnt_lsb_minus4 = in.readExpGolomb();

			// Without per-sub-layer ordering info only the highest sub-layer's triple is coded.
			// With sps_max_sub_layers_minus1 of 2 the loop runs once (i = 2) instead of three
			// times. The values are dropped.
			int sps_sub_layer_ordering_info_present_flag = in.getInt(1);
			int start = (sps_sub_layer_ordering_info_present_flag > 0 ? 0 : output.sps_max_sub_layers_minus1);
			for (int i = start; i <= output.sps_max_sub_layers_minus1; i++)
			{
				int sps_max_dec_pic_buffering_minus1	 = in.readExpGolomb();
				int sps_max_num_reorder_pics			 = in.readExpGolomb();
				int sps_max_latency_increase_plus1		 = in.readExpGolomb();
			}

			// Kept because getSliceHeaderSize derives the CTB size from them to size
			// slice_segment_address.
			output.sps_log2_min_luma_coding_block_size_minus3 = in.readExpGolomb();
			output.sps_log2_diff_max_min_luma_coding_block_size = in.readExpGolomb();
			// log2_min_transform_block_size_minus2
			in.readExpGolomb();
			// log2_diff_max_min_transform_block_size
			in.readExpGolomb();
			// max_transform_hierarchy_depth_inter
			in.readExpGolomb();
			// max_transform_hierarchy_depth_intra
			in.readExpGolomb();

			int scaling_list_enabled_flag = in.getInt(1); // scaling_list_enabled_flag
			
			if (scaling_list_enabled_flag > 0)
			{
				int sps_scaling_list_data_present_flag = in.getInt(1);
				
				if (sps_scaling_list_data_present_flag > 0)
				{
					// This inline loop reads the same layout as decodeScalingListData. The outer
					// index acts as the size id (4 sizes) and the inner one steps by 3 for the
					// largest size, so 6 + 6 + 6 + 2 = 20 lists are read.
					for (int matrixId = 0; matrixId < 4; matrixId++)
					{
						int step = (matrixId == 3) ? 3 : 1;
						int scalingListPredModeFlag = 0;
						
						for (int scaling_list = 0; scaling_list < 6; scaling_list += step)
						{
	
							scalingListPredModeFlag = in.getInt(1);
							if (scalingListPredModeFlag == 0)
							{
								in.readExpGolomb(); // scaling_list_pred_matrix_id_delta
							}
							else
							{
								// The coefficient count is min(64, 16 << 2*size): 16 for size 0
								// and 64 for every larger size. Sizes 2 and 3 also carry a DC
								// coefficient first.
								int coefNum = Math.min(64, (1 << (4 + (matrixId << 1))));
								if (matrixId > 1)
								{
									in.readExpGolombSigned(); // scaling_list_dc_coef_minus8
								}
								for (int i = 0; i < coefNum; i++)
								{
									in.readExpGolombSigned(); //scaling_list_delta_coef   
								}
							}
						}
					}
				}
			}
			// Reads amp_enabled_flag and drops it; skipping this read would shift every later SPS
			// field by one bit.
			in.getInt(1);
			output.sps_sample_adaptive_offset_enabled_flag = in.getInt(1);
			
	    // With PCM enabled, two 4-bit bit depths, two Exp-Golomb block sizes and a loop-filter
	    // flag follow; none are kept.
	    int pcm_enabled_flag = in.getInt(1);
			if (pcm_enabled_flag > 0)
	    {
	    	in.getInt(4);
	    	in.getInt(4);
	    	in.readExpGolomb();
	    	in.readExpGolomb();
	    	in.getInt(1);
	    }
	    // checkRange throws for more than 64 sets. decodeSPS's catch turns that into a logged
	    // error, and the remaining fields are left unset.
	    output.sps_num_short_term_ref_pic_sets = checkRange(in.readExpGolomb(), 64);
	    // The context is created and attached to output before any entry is parsed. Entries are
	    // added in index order because an inter-predicted entry looks up an earlier one through
	    // this context, and getSliceHeaderSize later fetches entries from the same context by
	    // index.
	    StRefPicSetContext stRefPicSetContext = new StRefPicSetContext(output.sps_num_short_term_ref_pic_sets);
			output.setStRefPicSetContext(stRefPicSetContext);
	    
	    for (int i = 0; i < output.sps_num_short_term_ref_pic_sets; i++)
	    {
		    StRefPicSetEntry sps_st_rps;
		    
		    // Passing the set count with an index below it means delta_idx_minus1 is never read
		    // here, so every predicted SPS entry refers to the entry just before it. A null
		    // result, when no reference entry is found, is stored as is.
		    sps_st_rps = parseStRefPicSet(in, stRefPicSetContext, output.sps_num_short_term_ref_pic_sets, i);
		    stRefPicSetContext.addEntry(i, sps_st_rps);
	    }
	    	    	    
	    // Each long-term POC LSB is 4 + log2_max_pic_order_cnt_lsb_minus4 bits wide, e.g. 8 bits
	    // when the minus4 value is 4. At most 32 entries are accepted.
	    output.sps_long_term_ref_pics_present_flag = (in.getInt(1) == 1);
			if (output.sps_long_term_ref_pics_present_flag)
	    {
	    	int sps_num_long_term_ref_pics_sps = checkRange(in.readExpGolomb(), 32);
	    	output.sps_num_long_term_ref_pics_sps = sps_num_long_term_ref_pics_sps;
	    	output.sps_lt_ref_pic_poc_lsb_sps = new int[sps_num_long_term_ref_pics_sps];
	    	output.sps_used_by_curr_pic_lt_sps_flag = new int[sps_num_long_term_ref_pics_sps];    	
	    	for (int i = 0; i < sps_num_long_term_ref_pics_sps; i++)
	    	{
	    		output.sps_lt_ref_pic_poc_lsb_sps[i] = in.getInt(4 + output.sps_log2_max_pic_order_cnt_lsb_minus4);
	    		output.sps_used_by_curr_pic_lt_sps_flag[i] = in.getInt(1);
	    	}
	    }

	    // The temporal MVP flag is kept for slice headers; the unassigned bit after it is
	    // strong_intra_smoothing_enabled_flag.
	    output.sps_temporal_mvp_enabled_flag = in.getInt(1);
	    in.getInt(1);
	    int vui_parameters_present_flag = in.getInt(1);
	    // VUI fields go into a new H265CodecConfigInfoVUIProfile only when the presence flag is 1;
	    // otherwise vuiProfile is left as it was.
	    if (vui_parameters_present_flag > 0)
	    {
	    	output.vuiProfile = new H265CodecConfigInfoVUIProfile();
	    	
	    	output.vuiProfile.aspect_ratio_info_present_flag = in.getInt(1);
				if (output.vuiProfile.aspect_ratio_info_present_flag > 0)					
	    	{
	    		output.vuiProfile.aspect_ratio_idc = in.getInt(8);
					if (output.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
	    		{
	    			output.vuiProfile.sar_width = in.getInt(16);
	    			output.vuiProfile.sar_height = in.getInt(16);
	    		}
	    		else
	    		{
	    			output.vuiProfile.sar_width = pixel_aspect[output.vuiProfile.aspect_ratio_idc][0];
	    			output.vuiProfile.sar_height = pixel_aspect[output.vuiProfile.aspect_ratio_idc][1];
	    		}	    		
	    	}

	    	output.vuiProfile.aspect_ratio_info_present_flag = in.getInt(1);
	    	if (output.vuiProfile.aspect_ratio_info_present_flag > 0)
	    	{
	    		output.vuiProfile.overscan_appropriate_flag = in.getInt(1);	    		
	    	}

	    	// Signal type: a 3-bit video format and the full-range flag, then three 8-bit colour
	    	// fields when the colour description flag is set.
	    	output.vuiProfile.video_signal_type_present_flag = in.getInt(1);
	    	if (output.vuiProfile.video_signal_type_present_flag > 0)
	    	{
	    		output.vuiProfile.video_format = in.getInt(3);
	    		output.vuiProfile.video_full_range_flag = in.getInt(1);
	    		output.vuiProfile.colour_description_present_flag = in.getInt(1);
	    		if (output.vuiProfile.colour_description_present_flag > 0)
	    		{
	    			output.vuiProfile.colour_primaries = in.getInt(8);
	    			output.vuiProfile.transfer_characteristics = in.getInt(8);
	    			output.vuiProfile.matrix_coeffs = in.getInt(8);
	    		}	    		
	    	}

	    	output.vuiProfile.chroma_loc_info_present_flag = in.getInt(1);
	    	if (output.vuiProfile.chroma_loc_info_present_flag > 0)
	    	{
	    		output.vuiProfile.chroma_sample_loc_type_top_field = in.readExpGolomb();
	    		output.vuiProfile.chroma_sample_loc_type_bottom_field = in.readExpGolomb();
	    	}

	    	// These three flags are always present and are read unconditionally before the default
	    	// display window.
	    	output.vuiProfile.neutral_chroma_indication_flag = in.getInt(1); 
	    	output.vuiProfile.field_seq_flag = in.getInt(1); 
	    	output.vuiProfile.frame_field_info_present_flag = in.getInt(1); 

	    	output.vuiProfile.default_display_window_flag = in.getInt(1);
	    	if (output.vuiProfile.default_display_window_flag > 0)
	    	{
	    		output.vuiProfile.def_disp_win_left_offset = in.readExpGolomb();
	    		output.vuiProfile.def_disp_win_right_offset = in.readExpGolomb();
	    		output.vuiProfile.def_disp_win_top_offset = in.readExpGolomb();
	    		output.vuiProfile.def_disp_win_bottom_offset = in.readExpGolomb();
	    	}

	    	// Timing info stores two 32-bit values and a flag. For example, num_units_in_tick 1001
	    	// with time_scale 60000 describes 60000/1001 ticks per second.
	    	output.vuiProfile.vui_timing_info_present_flag = in.getInt(1); 
	    	if (output.vuiProfile.vui_timing_info_present_flag > 0)
	    	{
	    		output.vuiProfile.vui_num_units_in_tick = in.getInt(32);
	    		output.vuiProfile.vui_time_scale = in.getInt(32);
	    		output.vuiProfile.vui_poc_proportional_to_timing_flag = in.getInt(1);
	    	}
	    }
	    
	    // decodeSpsExtension continues from the current bit position, so it must run after every
	    // earlier SPS read; exceptions it throws land in the catch below.
	    decodeSpsExtension(output, in);
	   
		}
		catch (Exception e)
		{
			// Logs an error with the exception and returns normally. There is no rethrow, so
			// callers cannot tell a partial parse from a full one.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
					? CommandInterfaceRequestEncoder$1.replace("", 107)
					: "", 594 / 118), e);
		}
	}
	
	/**
	 * Reads the SPS extension flags, then each present extension in fixed order (range,
	 * multilayer, 3D, SCC), because each one starts where the previous one ended. The range,
	 * multilayer and 3D decoders swallow their own exceptions; the SCC decoder lets them propagate
	 * to decodeSPS.
	 */
	public static void decodeSpsExtension(H265CodecConfigInfo output, BitReader in)
	{
		int sps_extension_present_flag = in.getInt(1);
		
		if (sps_extension_present_flag == 1)
		{
			boolean sps_range_extension_flag = in.getInt(1) == 1;
			boolean sps_multilayer_extension_flag = in.getInt(1) == 1;
			boolean sps_3d_extension_flag = in.getInt(1) == 1;
			boolean sps_scc_extension_flag = in.getInt(1) == 1;
			int sps_extension_4bits = in.getInt(4);
			
			if (sps_range_extension_flag)
			{
				decodeSpsRangeExtension(output, in);
			}
			if (sps_multilayer_extension_flag)
			{
				decodeSpsMultilayerExtension(output, in);
			}
			if (sps_3d_extension_flag)
			{
				decodeSps3dExtension(output, in);
			}
			if (sps_scc_extension_flag)
			{
				decodeSpsSccExtension(output, in);
			}
		}		
	}
	
	/**
	 * Consumes the nine one-bit range-extension flags and keeps none, so its only effect is
	 * advancing the reader by 9 bits. An exception is swallowed without logging.
	 */
	public static void decodeSpsRangeExtension(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			int transform_skip_rotation_enabled_flag = in.getInt(1); 
			int transform_skip_context_enabled_flag = in.getInt(1);
		  int implicit_rdpcm_enabled_flag = in.getInt(1);
		  int explicit_rdpcm_enabled_flag = in.getInt(1);
		  int extended_precision_processing_flag = in.getInt(1);
		  int intra_smoothing_disabled_flag = in.getInt(1);
		  int high_precision_offsets_enabled_flag = in.getInt(1);
		  int persistent_rice_adaptation_enabled_flag = in.getInt(1);
		  int cabac_bypass_alignment_enabled_flag = in.getInt(1);
		}
		catch (Exception e)
		{	
		}
	}

	/**
	 * Consumes the single multilayer flag; an exception is swallowed.
	 */
	public static void decodeSpsMultilayerExtension(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			int inter_view_mv_vert_constraint_flag = in.getInt(1); 
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the 3D extension in two passes. Pass d = 0 takes two flags, an Exp-Golomb value and
	 * four flags; pass d = 1 takes three flags, an Exp-Golomb value and five flags. Nothing is
	 * stored.
	 */
	public static void decodeSps3dExtension(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			for (int d = 0; d <= 1; d++)
			{
				int iv_di_mc_enabled_flag = in.getInt(1);
				int iv_mv_scal_enabled_flag = in.getInt(1);
				if (d == 0)
				{
					int log2_ivmc_sub_pb_size_minus3 = in.readExpGolomb();
					int iv_res_pred_enabled_flag = in.getInt(1);
					int depth_ref_enabled_flag = in.getInt(1);
					int vsp_mc_enabled_flag = in.getInt(1);
					int dbbp_enabled_flag = in.getInt(1);
				}
				else
				{
					int tex_mc_enabled_flag = in.getInt(1);
					int log2_texmc_sub_pb_size_minus3 = in.readExpGolomb();
					int intra_contour_enabled_flag = in.getInt(1);
					int intra_dc_only_wedge_enabled_flag = in.getInt(1);
					int cqt_cu_part_pred_enabled_flag = in.getInt(1);
					int inter_dc_only_enabled_flag = in.getInt(1);
					int skip_intra_enabled_flag = in.getInt(1);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the SCC extension. It depends on chroma_format_idc and both bit depths already being
	 * set by decodeSPS. It stores sps_motion_vector_resolution_control_idc, which
	 * getSliceHeaderSize checks for 2 before reading use_integer_mv_flag. Exceptions, including
	 * checkRange's, propagate to decodeSPS.
	 */
	public static void decodeSpsSccExtension(H265CodecConfigInfo output, BitReader in)
	{
		int sps_curr_pic_ref_enabled_flag = in.getInt(1);

		int palette_mode_enabled_flag = in.getInt(1);

		if (palette_mode_enabled_flag == 1)
		{
			int palette_max_size = in.readExpGolomb();
			int delta_palette_max_predictor_size = in.readExpGolomb();

			int sps_palette_predictor_initializer_present_flag = in.getInt(1);
			if (sps_palette_predictor_initializer_present_flag == 1)
			{
				// At most 128 initializers (minus1 value up to 127) are accepted.
				int sps_num_palette_predictor_initializer_minus1 = checkRange(in.readExpGolomb(), 127);

				// Monochrome carries one component and other formats three. Component 0 uses the
				// luma bit depth and the rest the chroma depth. Example: 8-bit 4:2:0 with minus1
				// of 3 reads 3 x 4 x 8 = 96 bits.
				int numComps = 0;
				if (output.chroma_format_idc == 0)
				{
					numComps = 1;
				}
				else
				{
					numComps = 3;
				}

				int[][] sps_palette_predictor_initializers = new int[numComps][sps_num_palette_predictor_initializer_minus1+1];
				int bitDepth = 8+output.sps_bit_depth_luma_minus8;
				int bitDepthC = 8+output.sps_bit_depth_chroma_minus8;
				for (int comp = 0; comp < numComps; comp++)
				{
					if (comp == 0)
					{
						bitDepth = bitDepth;
					}
					else
					{
						bitDepth = bitDepthC;
					}

					for (int i = 0; i <= sps_num_palette_predictor_initializer_minus1; i++)
					{
						sps_palette_predictor_initializers[comp][i] = in.getInt(bitDepth);
					}
				}
			}
		}
		output.sps_motion_vector_resolution_control_idc = in.getInt(2);
		int intra_boundary_filtering_disabled_flag = in.getInt(1);
  }

	/**
	 * Parses an unescaped VPS NAL into output's vps fields, including its profile_tier_level and
	 * timing info. Exceptions are caught and logged, leaving any fields set before the failure in
	 * place.
	 */
	public static void decodeVPS(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			in.skip();
			int nal_unit_type = in.getInt(6);

			output.vps_nuh_layer_id = in.getInt(6);
			output.vps_nuh_temporal_id_plus1 = in.getInt(3);
			output.vps_video_parameter_set_id = in.getInt(4);
			output.vps_base_layer_internal_flag = in.getInt(1);
			output.vps_base_layer_available_flag = in.getInt(1);

			// vps_max_sub_layers_minus1 sizes both the profile_tier_level sub-layer section and
			// the ordering loop below, so it must be read before either.
			output.vps_max_layers_minus1 = in.getInt(6);
			output.vps_max_sub_layers_minus1 = in.getInt(3);
			output.vps_temporal_id_nesting_flag = in.getInt(1);
			
			// The next 16 bits are stored as read; their value is not checked.
			output.vps_reserved_0xffff_16bits = in.getInt(16);
			output.vps_profile_tier_level = decodeProfileTierLevel(output, in, 1, output.vps_max_sub_layers_minus1);

			int vps_sub_layer_ordering_info_present_flag = in.getInt(1);
			
			// Same rule as in the SPS: without per-sub-layer info only the entry for the highest
			// sub-layer is coded.
			int start = (vps_sub_layer_ordering_info_present_flag > 0 ? 0 : output.vps_max_sub_layers_minus1);
			for (int i = start; i <= output.vps_max_sub_layers_minus1; i++)
			{
				in.readExpGolomb(); // vps_max_dec_pic_buffering_minus1
				in.readExpGolomb(); // vps_max_num_reorder_pics
				in.readExpGolomb(); // vps_max_latency_increase_plus1
			}
			// Layer-set membership takes vps_num_layer_sets_minus1 x (vps_max_layer_id + 1) bits,
			// starting from set 1 because set 0 is not coded. For example, max layer id 0 and one
			// extra set read a single bit. More than 1023 sets makes checkRange throw into the
			// catch.
			int vps_max_layer_id = in.getInt(6); 
			int vps_num_layer_sets_minus1 = checkRange(in.readExpGolomb(), 1023);
	    for (int i = 1; i <= vps_num_layer_sets_minus1; i++)
	    {
	    	for(int j = 0; j <= vps_max_layer_id; j++)
	    	{
	    		in.getInt(1);
	    	}
	    }

	    // vps_num_ticks_poc_diff_one_minus1 is present only when POC is proportional to timing.
	    int vps_timing_info_present_flag = in.getInt(1);
	    if (vps_timing_info_present_flag > 0)
	    {
	    	output.vps_num_units_in_tick = in.getInt(32);
	    	output.vps_time_scale = in.getInt(32);
	    	output.vps_poc_proportional_to_timing_flag = in.getInt(1);
	    	if (output.vps_poc_proportional_to_timing_flag > 0)
	    	{
	    		output.vps_num_ticks_poc_diff_one_minus1 = in.readExpGolomb();
	    	}
	    }
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(59 * 51,
					key * 4 % key == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 24)), e);
		}

	}
	
	/**
	 * Parses an unescaped PPS NAL into output's pps fields. Unlike decodeSPS and decodeVPS it has
	 * no catch: a checkRange failure or read error propagates to the caller, which in decodeHVCC
	 * is caught and logged. Both parameter set ids are read and dropped, so when several PPSs are
	 * decoded into one output, the last one's fields win.
	 */
	public static void decodePPS(H265CodecConfigInfo output, BitReader in)
	{
		in.skip();
		int nal_unit_type = in.getInt(6);
		int nuh_layer_id = in.getInt(6);
		int nuh_temporal_id_plus1 = in.getInt(3);

		int pps_pic_parameter_set_id = in.readExpGolomb();
		int pps_seq_parameter_set_id = in.readExpGolomb();

		output.pps_dependent_slice_segments_enabled_flag = in.getInt(1);
		output.pps_output_flag_present_flag = in.getInt(1);
		// Sets how many slice_reserved_flag bits getSliceHeaderSize skips.
		output.pps_num_extra_slice_header_bits = in.getInt(3);
		
		int sign_data_hiding_enabled_flag = in.getInt(1);
		output.pps_cabac_init_present_flag = in.getInt(1);

		// Up to 15 active references per list (minus1 at most 14). These defaults are what
		// getSliceHeaderSize uses unless a slice overrides them.
		output.pps_num_ref_idx_l0_default_active_minus1 = checkRange(in.readExpGolomb(), 14);
		output.pps_num_ref_idx_l1_default_active_minus1 = checkRange(in.readExpGolomb(), 14);

		// init_qp_minus26 is coded signed, so 26 is added back; a coded value of -4 gives 22.
		int init_qp = in.readExpGolombSigned() + 26;
		int constrained_intra_pred_flag = in.getInt(1);
		// Stored for decodePpsRangeExtension, which reads the transform-skip block size only when
		// this flag is true, so decodePPS must set it first.
		output.pps_transform_skip_enabled_flag = (in.getInt(1)==1);

		int cu_qp_delta_enabled_flag = in.getInt(1);
		
		if (cu_qp_delta_enabled_flag == 1)
		{
			int diff_cu_qp_delta_depth = in.readExpGolomb();
		}
		
		int pps_cb_qp_offset = in.readExpGolombSigned();
		int pps_cr_qp_offset = in.readExpGolombSigned();
		output.pps_slice_chroma_qp_offsets_present_flag = (in.getInt(1) == 1);
		output.pps_weighted_pred_flag = (in.getInt(1) == 1);
		output.pps_weighted_bipred_flag = (in.getInt(1) == 1);
		int transquant_bypass_enable_flag = in.getInt(1);
		output.pps_tiles_enabled_flag = (in.getInt(1) == 1);
		output.pps_entropy_coding_sync_enabled_flag = (in.getInt(1) == 1);

		// Explicit column widths and row heights are coded only without uniform spacing. For
		// example, 3 tile columns (minus1 = 2) bring 2 width values, since the last column takes
		// the remainder.
		if (output.pps_tiles_enabled_flag == true)
		{
			int num_tile_columns_minus1 = in.readExpGolomb();
			int num_tile_rows_minus1 = in.readExpGolomb();
			int uniform_spacing_flag = in.getInt(1);
	
			if (uniform_spacing_flag == 0)
			{
				for (int i=0;i<num_tile_columns_minus1;i++)
				{
					int column_width_minus1 = in.readExpGolomb();
				}
				for (int i=0;i<num_tile_rows_minus1;i++)
				{
					int row_height_minus1 = in.readExpGolomb();
				}
			}
			// loop_filter_across_tiles_enabled_flag, present only when tiles are enabled; read and
			// dropped.
			in.getInt(1);
		}
		output.pps_loop_filter_across_slices_enabled_flag = (in.getInt(1) == 1);
		int deblocking_filter_control_present_flag = in.getInt(1);
		
		// The override flag is kept because it decides whether slice headers carry
		// deblocking_filter_override_flag. Beta and tc offsets follow only when deblocking is not
		// disabled.
		if (deblocking_filter_control_present_flag == 1)
		{
			output.pps_deblocking_filter_override_enabled_flag = (in.getInt(1) == 1);
			int pps_deblocking_filter_disabled_flag = in.getInt(1);
			if (pps_deblocking_filter_disabled_flag == 0)
			{
				int pps_beta_offset_div2 = in.readExpGolombSigned();
				int pps_tc_offset_div2 = in.readExpGolombSigned();
			}
		}
		      
		// PPS scaling lists reuse decodeScalingListData, which swallows its own exceptions, so
		// parsing resumes from wherever the reader stopped.
		int pps_scaling_list_data_present_flag = in.getInt(1);
		if (pps_scaling_list_data_present_flag > 0)
		{
			decodeScalingListData(output, in);
		}
		// Kept because getSliceHeaderSize reads reference list modification only when this is true
		// and more than one picture is referenced.
		output.pps_lists_modification_present_flag = (in.getInt(1) == 1);
		
		int log2_parallel_merge_level_minus2 = in.readExpGolomb();
      
    output.pps_slice_segment_header_extension_present_flag = (in.getInt(1) == 1);
    
    // Same extension layout as in the SPS: four flags and 4 reserved bits, then each present
    // extension in fixed order.
    int pps_extension_present_flag = in.getInt(1);
		if (pps_extension_present_flag == 1)
		{
			boolean pps_range_extension_flag = in.getInt(1) == 1;
			boolean pps_multilayer_extension_flag = in.getInt(1) == 1;
			boolean pps_3d_extension_flag = in.getInt(1) == 1;
			boolean pps_scc_extension_flag = in.getInt(1) == 1;
			int pps_extension_4bits = in.getInt(4);
			
			if (pps_range_extension_flag)
			{
				decodePpsRangeExtension(output, in);
			}
			if (pps_multilayer_extension_flag)
			{
				decodePpsMultilayerExtension(output, in);
			}
			if (pps_3d_extension_flag)
			{
				decodePps3dExtension(output, in);
			}
			if (pps_scc_extension_flag)
			{
				decodePpsSccExtension(output, in);
			}
		}		

	}
	
	/**
	 * Reads scaling_list_data and keeps nothing. Sizes 0 to 2 carry six matrices each and size 3
	 * carries two (matrixId 0 and 3), 20 in all. A predicted list costs one Exp-Golomb delta;
	 * otherwise min(64, 16 << 2*sizeId) signed deltas are read, plus a DC value for sizes 2 and 3
	 * (16 deltas for size 0, 1 + 64 for size 2). Exceptions are swallowed without logging.
	 */
	public static void decodeScalingListData(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			for (int sizeId = 0; sizeId < 4; sizeId++)
			{
				for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1)
				{
					boolean scalingListPredModeFlag = (in.getInt(1) == 1);
					if (scalingListPredModeFlag == false)
					{
						/* scaling_list_pred_matrix_id_delta */ in.readExpGolomb();
					}
					else
					{
						int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));
						if (sizeId > 1)
						{
							/* scaling_list_dc_coef_minus8 */in.readExpGolombSigned();
						}
						for (int i = 0; i < coefNum; i++)
						{
							/* scaling_list_delta_coef */in.readExpGolombSigned();   
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

  /**
   * Reads the PPS range extension. The transform-skip size is present only if decodePPS set
   * pps_transform_skip_enabled_flag. pps_chroma_qp_offset_list_enabled_flag is kept so
   * getSliceHeaderSize knows to read cu_chroma_qp_offset_enabled_flag. Up to six Cb/Cr offset
   * pairs (minus1 at most 5) are read and dropped, and exceptions are swallowed.
   */
  public static void decodePpsRangeExtension(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			if (output.pps_transform_skip_enabled_flag)
  		{
    		int log2_max_transform_skip_block_size_minus2 = in.readExpGolomb();
    	}
			int cross_component_prediction_enabled_flag = in.getInt(1);
			output.pps_chroma_qp_offset_list_enabled_flag = (in.getInt(1) == 1);
			if (output.pps_chroma_qp_offset_list_enabled_flag)
			{
				int diff_cu_chroma_qp_offset_depth = in.readExpGolomb();
				int chroma_qp_offset_list_len_minus1 = checkRange(in.readExpGolomb(), 5);
				
				int[] cb_qp_offset_list = new int[chroma_qp_offset_list_len_minus1+1];
				int[] cr_qp_offset_list = new int[chroma_qp_offset_list_len_minus1+1];
				for (int i = 0; i <= chroma_qp_offset_list_len_minus1; i++)
				{
					cb_qp_offset_list[i] = in.readExpGolombSigned();
					cr_qp_offset_list[i] = in.readExpGolombSigned();
				}
			}
			
  		int log2_sao_offset_scale_luma  = in.readExpGolomb();
  		int log2_sao_offset_scale_chroma = in.readExpGolomb();
  	}
  	catch (Exception e)
  	{
  	}
	}

	/**
	 * Reads the PPS multilayer extension and keeps nothing. It reads up to 63 reference-location
	 * entries, each a 6-bit layer id plus three optional groups of four Exp-Golomb values, then a
	 * flag that selects the colour mapping table. Exceptions, including those raised in the table,
	 * are swallowed.
	 */
	public static void decodePpsMultilayerExtension(H265CodecConfigInfo output, BitReader in)
	{
		try
		{
			boolean poc_reset_info_present_flag = (in.getInt(1) == 1);
			boolean pps_infer_scaling_list_flag = (in.getInt(1) == 1);
			if (pps_infer_scaling_list_flag)
			{
				int pps_scaling_list_ref_layer_id = in.getInt(6);
			}
			
			int num_ref_loc_offsets = checkRange(in.readExpGolomb(), 63);
			int[] ref_loc_offset_layer_id = new int[num_ref_loc_offsets];
			boolean[] scaled_ref_layer_offset_present_flag = new boolean[num_ref_loc_offsets];
			boolean[] ref_region_offset_present_flag = new boolean[num_ref_loc_offsets];
			boolean[] resample_phase_set_present_flag = new boolean[num_ref_loc_offsets];
			
			for (int k = 0; k < num_ref_loc_offsets; k++)
			{
				ref_loc_offset_layer_id[k] = in.getInt(6);
				scaled_ref_layer_offset_present_flag[k] = (in.getInt(1) == 1);
				
				if (scaled_ref_layer_offset_present_flag[k])
				{
					int scaled_ref_layer_left_offset = in.readExpGolombSigned();
					int scaled_ref_layer_top_offset = in.readExpGolombSigned();
					int scaled_ref_layer_right_offset = in.readExpGolombSigned();
					int scaled_ref_layer_bottom_offset = in.readExpGolombSigned();
				}
				
				ref_region_offset_present_flag[k] = (in.getInt(1) == 1);
				if (ref_region_offset_present_flag[k])
				{
					int ref_region_left_offset = in.readExpGolombSigned();
					int ref_region_top_offset = in.readExpGolombSigned();
					int ref_region_right_offset = in.readExpGolombSigned();
					int ref_region_bottom_offset = in.readExpGolombSigned();
				}
				
				resample_phase_set_present_flag[k] = (in.getInt(1) == 1);
				if (resample_phase_set_present_flag[k])
				{
					int phase_hor_luma  = in.readExpGolomb();
					int phase_ver_luma = in.readExpGolomb();
					int phase_hor_chroma_plus8 = in.readExpGolomb();
					int phase_ver_chroma_plus8 = in.readExpGolomb();
				}
			}
			if ((in.getInt(1) == 1))
			{
				decodeColourMappingTable(output, in);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the colour mapping table header, then hands off to decodeColourMappingOctants. The
	 * walk starts at depth 0 and index (0,0,0), with an octant length of 1 << cm_octant_depth and
	 * 1 << cm_y_part_num_log2 luma partitions.
	 */
	private static void decodeColourMappingTable(H265CodecConfigInfo output, BitReader in)
	{
		int num_cm_ref_layers_minus1 = checkRange(in.readExpGolomb(), 61);
		int[] cm_ref_layer_id = new int[num_cm_ref_layers_minus1+1];
		for (int i = 0; i <= num_cm_ref_layers_minus1; i++)
		{
			cm_ref_layer_id[i] = in.getInt(6);
		}
		int cm_octant_depth = in.getInt(2);
		int cm_y_part_num_log2 = in.getInt(2);
		int luma_bit_depth_cm_input_minus8 = in.readExpGolomb();			
		int chroma_bit_depth_cm_input_minus8 = in.readExpGolomb();
		int luma_bit_depth_cm_output_minus8 = in.readExpGolomb();
		int chroma_bit_depth_cm_output_minus8 = in.readExpGolomb();
		int cm_res_quant_bits = in.getInt(2);
		int cm_delta_flc_bits_minus1 = in.getInt(2);
		
		// The two adaptive-threshold deltas are coded only for a one-level octant tree.
		if (cm_octant_depth == 1)
		{
			int cm_adapt_threshold_u_delta = in.readExpGolombSigned();
			int cm_adapt_threshold_v_delta = in.readExpGolombSigned();
		}
		decodeColourMappingOctants(output, in, 0, 0, 0, 0, 1 << cm_octant_depth, 1 << cm_y_part_num_log2, cm_octant_depth, cm_res_quant_bits, cm_delta_flc_bits_minus1, luma_bit_depth_cm_input_minus8, luma_bit_depth_cm_output_minus8);
	}

	/**
	 * Walks the colour-mapping octant tree depth first. Above the maximum depth, a split flag
	 * chooses between recursing into eight sub-octants of half the length and reading leaf
	 * coefficients; at the maximum depth no flag is read and the octant is a leaf. The arrays are
	 * allocated per call and dropped, so the method only advances the reader.
	 */
	public static void decodeColourMappingOctants(H265CodecConfigInfo output, BitReader in, int depth, int idxY, int idxCb, int idxCr, int inpLength, int inpLength_c, int cm_octant_depth, int cm_res_quant_bits, int cm_delta_flc_bits_minus1, int luma_bit_depth_cm_input_minus8, int luma_bit_depth_cm_output_minus8)
	{
		final int nbp = 1<<cm_octant_depth;
		
		boolean[][][][] coded_res_flag = new boolean[nbp][nbp][nbp][4];
		
		int[][][][][] res_coeff_q = new int[nbp][nbp][nbp][4][3];
		int[][][][][] res_coeff_r = new int[nbp][nbp][nbp][4][3];
		int[][][][][] res_coeff_s = new int[nbp][nbp][nbp][4][3];
		
		// recursively process the colour space into octant
		boolean split_octant_flag = false;
		if (depth < cm_octant_depth)
		{
			split_octant_flag = (in.getInt(1) == 1);
		}
		
		if (split_octant_flag)
		{
			// Split into eight sub-octants
			for (int k = 0; k < 2; k++)
			{
				for (int m = 0; m < 2; m++)
				{
					for (int n = 0; n < 2; n++)
					{
						// Each child offsets its indices by half the parent length on each axis it
						// splits, with the luma axis scaled by the partition count.
						int idxShiftY = idxY + (inpLength * k * inpLength_c / 2);
						int idxShiftCb = idxCb + (inpLength * m / 2);
						int idxShiftCr = idxCr + (inpLength * n / 2);
		
						// recurse to octant processing
						decodeColourMappingOctants(output, in, depth+1, idxShiftY, idxShiftCb, idxShiftCr, inpLength / 2, inpLength_c, cm_octant_depth, cm_res_quant_bits, cm_delta_flc_bits_minus1, luma_bit_depth_cm_input_minus8, luma_bit_depth_cm_output_minus8); 
					}
				}
			}
		}
		else
		{
			// Processing colour octant
			
			// resolution of colour-mapping coefficients
			int cm_res_ext_bit = Math.max(0, 10 + (8 + luma_bit_depth_cm_input_minus8) - (8 + luma_bit_depth_cm_output_minus8) - cm_res_quant_bits - (cm_delta_flc_bits_minus1 + 1));
			
			// Worked value for cm_res_ext_bit: 8-bit input and output, cm_res_quant_bits 0 and
			// cm_delta_flc_bits_minus1 0 give 10 + 8 - 8 - 0 - 1 = 9 remainder bits. A negative
			// result is clamped to 0, and then no remainder bits are read. Each of the inpLength_c
			// luma partitions carries four coefficient sets of three components.
			for (int i = 0; i < inpLength_c; i++)
			{
				int idxShiftY = idxY + (i << (cm_octant_depth - depth));
				
				for (int c = 0; c < 4; c++)
				{
					coded_res_flag[idxShiftY][idxCb][idxCr][c] = (in.getInt(1) == 1);
					if (coded_res_flag[idxShiftY][idxCb][idxCr][c])
					{
						for (int j = 0; j < 3; j++)
						{
							res_coeff_q[idxShiftY][idxCb][idxCr][c][j] = in.readExpGolomb();
							if (cm_res_ext_bit > 0)
							{
								res_coeff_r[idxShiftY][idxCb][idxCr][c][j] = in.getInt(cm_res_ext_bit);
							}
							else
							{
								res_coeff_r[idxShiftY][idxCb][idxCr][c][j] = 0;
							}
							// A sign bit follows only when the quotient or the remainder is
							// nonzero.
							if (res_coeff_q[idxShiftY][idxCb][idxCr][c][j]!=0 || res_coeff_r[idxShiftY][idxCb][idxCr][c][j]!=0)
							{
								res_coeff_s[idxShiftY][idxCb][idxCr][c][j] = in.getInt(1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the PPS 3D extension's depth lookup tables. max_val is 2^bitDepth - 1: a minus8 value
	 * of 0 gives 255, so a layer with explicit flags reads 256 bits. checkRange caps minus8 at 8,
	 * i.e. a max_val of 65535. There is no catch here, so failures propagate through decodePPS.
	 */
	public static void decodePps3dExtension(H265CodecConfigInfo output, BitReader in)
	{
		boolean dlts_present_flag = (in.getInt(1) == 1);
		if (dlts_present_flag)
		{
			int pps_depth_layers_minus1 = in.getInt(6);
			int pps_bit_depth_for_depth_layers_minus8 = checkRange(in.getInt(4), 8);
			int max_val = (1 << (8+pps_bit_depth_for_depth_layers_minus8)) - 1;
			
			boolean[] dlt_flag = new boolean[pps_depth_layers_minus1+1];
			boolean[] dlt_pred_flag = new boolean[pps_depth_layers_minus1+1];
			boolean[] dlt_val_flags_present_flag = new boolean[pps_depth_layers_minus1+1];
			boolean[][] dlt_value_flag = new boolean[pps_depth_layers_minus1+1][max_val+1];
			int[] num_val_delta_dlt = new int[pps_depth_layers_minus1+1];
			int[] max_diff = new int[pps_depth_layers_minus1+1];
			int[] min_diff_minus1 = new int[pps_depth_layers_minus1+1];
			int[] delta_dlt_val0 = new int[pps_depth_layers_minus1+1];
			
			int[][] delta_val_diff_minus_min = new int[pps_depth_layers_minus1+1][];
			
			// A layer's table is present only if dlt_flag is set and the table is not predicted.
			// It is then coded either as one flag per possible value or through decodeDeltaDlt.
			for (int i = 0; i <= pps_depth_layers_minus1; i++)
			{
				dlt_flag[i] = (in.getInt(1) == 1);
				if (dlt_flag[i])
				{
					dlt_pred_flag[i] = (in.getInt(1) == 1);
					if (!dlt_pred_flag[i])
					{
						dlt_val_flags_present_flag[i] = (in.getInt(1) == 1);
						if (dlt_val_flags_present_flag[i])
						{
							for (int j = 0; j <= max_val; j++)
							{
								dlt_value_flag[i][j] = (in.getInt(1) == 1);
							}
						}
						else
						{
							decodeDeltaDlt(output, in, i, num_val_delta_dlt, max_diff, min_diff_minus1, delta_dlt_val0, delta_val_diff_minus_min, pps_bit_depth_for_depth_layers_minus8);
						}	
					}
				}
			}
		}
	}
	
	/**
	 * Reads a delta-coded depth lookup table for one layer into the caller's arrays; values use
	 * minus8 + 8 bits. max_diff is read only for more than one value, and min_diff_minus1 only for
	 * more than two values with a nonzero max_diff, so unread entries keep the zero of the
	 * caller's new arrays. Example: max_diff 6 and min_diff_minus1 1 give ceilLog2(6) = 3 bits per
	 * delta. With one value the delta loop never runs, because 0 > 1 is false.
	 */
	public static void decodeDeltaDlt(H265CodecConfigInfo output, BitReader in, int depthLayer, int[] num_val_delta_dlt, int[] max_diff, int[] min_diff_minus1, int[] delta_dlt_val0, int[][] delta_val_diff_minus_min, int pps_bit_depth_for_depth_layers_minus8)
	{
		num_val_delta_dlt[depthLayer] = in.getInt(pps_bit_depth_for_depth_layers_minus8 + 8);
		if (num_val_delta_dlt[depthLayer] > 0)
		{
			if (num_val_delta_dlt[depthLayer] > 1)
			{
				max_diff[depthLayer] = in.getInt(pps_bit_depth_for_depth_layers_minus8 + 8);
			}
			if (num_val_delta_dlt[depthLayer] > 2 && (max_diff[depthLayer] > 0))
			{
				int min_diff_minus1_bits = ceilLog2((max_diff[depthLayer] + 1));
				min_diff_minus1[depthLayer] = in.getInt(min_diff_minus1_bits);
			}
			delta_dlt_val0[depthLayer] = in.getInt(pps_bit_depth_for_depth_layers_minus8 + 8);
			if (max_diff[depthLayer] > (min_diff_minus1[depthLayer] + 1))
			{
				int delta_val_diff_minus_min_bits = ceilLog2((max_diff[depthLayer] - min_diff_minus1[depthLayer] + 1));
				for (int k = 1; k < num_val_delta_dlt[depthLayer]; k++)
				{
					in.getInt(delta_val_diff_minus_min_bits);
				}
			}
		}
	}

	/**
	 * Reads the start of the PPS SCC extension. pps_curr_pic_ref_enabled_flag adds one to the
	 * picture count in slice headers. pps_slice_act_qp_offsets_present_flag is set only when the
	 * residual colour transform is enabled, and makes getSliceHeaderSize read three more signed
	 * offsets.
	 */
	private static void decodePpsSccExtension(H265CodecConfigInfo output, BitReader in)
	{
		output.pps_curr_pic_ref_enabled_flag = (in.getInt(1) == 1);
		boolean residual_adaptive_colour_transform_enabled_flag = (in.getInt(1) == 1);
		if (residual_adaptive_colour_transform_enabled_flag)
		{
			output.pps_slice_act_qp_offsets_present_flag = (in.getInt(1) == 1);
			int pps_act_y_qp_offset  = in.readExpGolombSigned();
			int pps_act_cb_qp_offset  = in.readExpGolombSigned();
			int pps_act_cr_qp_offset  = in.readExpGolombSigned();
		}
	}

	/**
	 * Decodes the whole array. Any exception, such as one from a null inp, is caught and null is
	 * returned.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] inp)
	{
		H265CodecConfigInfo output = null;

		try
		{
			output = decodeHVCC(inp, 0, inp.length);
		}
		catch (Exception e)
		{
		}

		return output;
	}

	/**
	 * Decodes from off to the end of inp. An exception, e.g. from null input, yields null.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] inp, int off)
	{
		H265CodecConfigInfo output = null;

		try
		{
			output = decodeHVCC(inp, off, inp.length - off);
		}
		catch (Exception e)
		{
		}

		return output;
	}

	/**
	 * Parses a configuration record laid out from off. Offsets o are relative to off, and every
	 * bounds test compares them with len. Parameter sets are decoded in record order into one new
	 * H265CodecConfigInfo, and postParse runs after the last one. On an exception the error is
	 * logged and the partly filled object is still returned, so this overload never returns null.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] inp, int off, int len)
	{
		H265CodecConfigInfo output = new H265CodecConfigInfo();

		try
		{
			int o = HVCC_HEADER_SIZE;
	
			// Byte 21 holds lengthSizeMinusOne in its low two bits, so a byte of 0xFF gives a
			// 4-byte length prefix; byte 22 is the number of arrays.
			if ( (o+1) < len)
			{
				output.nalUnitLen = (inp[(o-1)+off] & 0x03) + 1;  // = lengthMinusOne&0x03 
				int numOfNalUnitArrays = inp[o+off]; o++;
				// Each array starts with a type byte and a 2-byte NAL count, and each NAL then has
				// a 2-byte length. The (o+3) and (o+2) tests stop before reading a header that
				// would pass len.
				for (int serializedNalUnits = 0; serializedNalUnits < numOfNalUnitArrays && (o+3) < len; serializedNalUnits++)
				{
					int nalu_type = (int) inp[o+off]; o++;
					int numNalus = BufferUtils.byteArrayToInt(inp,o+off,2); o+=2;
					for (int j = 0; j < numNalus && (o+2) < len; j++)
					{
						int sps_size = BufferUtils.byteArrayToInt(inp,o+off,2); o+=2;
						// A NAL that would extend past len ends this array's loop without being
						// decoded.
						if ((o+sps_size) > len)
							break;
						// The type comes from the array's header byte, not from the NAL. Its low
						// six bits are the NAL type, e.g. 0xA1 gives 33 (SPS).
						int nt = (nalu_type & 0x3f);
						switch (nt)
						{
							case NAL_TYPE_SLICE_VPS:
								// Each parameter set is passed through H264Utils.nalUnescape and
								// parsed from the returned buffer with its own BitReader.
								byte[] vpsBuffer = H264Utils.nalUnescape(inp, o+off, sps_size);
								BitReader vpsIn = new BitReader(vpsBuffer, 0, vpsBuffer.length);
								decodeVPS(output, vpsIn);
								break;
							case NAL_TYPE_SLICE_SPS:
								byte[] spsBuffer = H264Utils.nalUnescape(inp, o+off, sps_size);
								BitReader spsIn = new BitReader(spsBuffer, 0, spsBuffer.length);
								decodeSPS(output, spsIn);
								break;
							case NAL_TYPE_SLICE_PPS:
								byte[] ppsBuffer = H264Utils.nalUnescape(inp, o+off, sps_size);
								BitReader ppsIn = new BitReader(ppsBuffer, 0, ppsBuffer.length);
								decodePPS(output, ppsIn);
								break;
						}
						// o advances past the NAL whether or not its type was recognised, so
						// arrays of other types are stepped over.
						o+=sps_size;
					}
				}
			}
			output.postParse();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(32 - 10,
					key * 2 % key == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(16, "")), e);
		}

		return output;
	}

	/**
	 * Splits a configuration record into raw VPS, SPS and PPS byte arrays, copied as stored (not
	 * unescaped) and in record order. It loops while bytes remain, treating the byte at each
	 * array-count position as a new count; each pass consumes at least that byte, so the loop
	 * ends. Failures are logged, and the parts found so far are returned.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] inp, int off, int len)
	{
		H265CodecConfigParts output = new H265CodecConfigParts();

		
		try
		{
			int o = HVCC_HEADER_SIZE;
	
			int vpsCount = 0;
			int spsCount = 0;
			int ppsCount = 0;
			while ( (o+1) < len)
			{ 
				int numOfNalUnitArrays = inp[o+off]; o++;
				for (int serializedNalUnits = 0; serializedNalUnits < numOfNalUnitArrays && (o+3) < len; serializedNalUnits++)
				{
					int nalu_type = (int) inp[o+off]; o++;
					int numNalus = BufferUtils.byteArrayToInt(inp,o+off,2); o+=2;
					for (int j = 0; j < numNalus && (o+2) < len; j++)
					{
						int sps_size = BufferUtils.byteArrayToInt(inp,o+off,2); o+=2;
						if ((o+sps_size) > len)
							break;
						int nt = nalu_type & 0x3f;
						switch (nt)
						{
							case NAL_TYPE_SLICE_VPS:
								vpsCount++;
								byte[] vpsBuffer = new byte[sps_size];
								System.arraycopy(inp, o+off, vpsBuffer, 0, sps_size);
								output.addVPS(vpsBuffer);
								break;
							case NAL_TYPE_SLICE_SPS:
								spsCount++;
								byte[] spsBuffer = new byte[sps_size];
								System.arraycopy(inp, o+off, spsBuffer, 0, sps_size);
								output.addSPS(spsBuffer);
								break;
							case NAL_TYPE_SLICE_PPS:
								ppsCount++;
								byte[] ppsBuffer = new byte[sps_size];
								System.arraycopy(inp, o+off, ppsBuffer, 0, sps_size);
								output.addPPS(ppsBuffer);
								break;
						}
						o+=sps_size;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(68, ""), 28 - -24), e);
		}

		return output;
	}
	
	/**
	 * Builds a configuration record from separately held VPS, SPS and PPS bytes, the shape
	 * extractCodecConfigFromFrame produces. It first sums the size, then decodes the VPS and SPS
	 * into a scratch H265CodecConfigInfo to get the profile, level, chroma format, bit depths and
	 * temporal nesting flag. It then writes the 22 header bytes and the arrays. It returns null
	 * without a VPS or SPS, when no profile_tier_level was decoded, or on any exception.
	 */
	public static final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		byte[] hvcc = null;

		try
		{
			int size = 0;
			int arrayCount = 0; 
			// Worked size: a 24-byte VPS, one 40-byte SPS with no psps, and one 7-byte PPS give 23
			// + (5+24) + (5+40) + (3+2+7) = 109.
			size += H265Utils.HVCC_HEADER_SIZE + 1; // +1 for num_of_arrays

			if (codecConfigInfo.vps == null || codecConfigInfo.sps == null)
				return null;
			
			H265CodecConfigInfo info = new H265CodecConfigInfo();
			
			if (codecConfigInfo.vps != null)
			{
				size += 5 + codecConfigInfo.vps.length; // +5 = [nalu_type 1]+[numNalus 2]+[nalu_length 2]
				arrayCount++;
				
				byte[] vpsUnescaped = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
				decodeVPS(info, new BitReader(vpsUnescaped, 0, vpsUnescaped.length));
			}
			// When psps is set it takes the place of sps for the SPS array, which then carries
			// every entry of the list, each with its own 2-byte length.
			if (codecConfigInfo.psps != null)
			{
				size += 3; // +3 = [nalu_type 1]+[numNalus 2]
				arrayCount++;
				for (byte[] psps : codecConfigInfo.psps)
				{
					size += 2 + psps.length; // +2 = [nalu_length 2]
				}
			}
			else if (codecConfigInfo.sps != null)
			{
				size += 5 + codecConfigInfo.sps.length;	// +5 = [nalu_type 1]+[numNalus 2]+[nalu_length 2]
				arrayCount++;
			}
			// sps is set (checked above), also where it is the first of psps
			byte[] spsUnescaped = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			// Only this one SPS is decoded for header fields, even when psps holds several.
			decodeSPS(info, new BitReader(spsUnescaped, 0, spsUnescaped.length));
			if (codecConfigInfo.ppss != null)
			{
				size += 3; // +3 = [nalu_type 1]+[numNalus 2]
				arrayCount++;
				for (byte[] pps : codecConfigInfo.ppss)
				{
					size += 2 + pps.length; // +2 = [nalu_length 2]
				}
			}
			
			H265CodecConfigInfoProfileTierLevel gptl = info.getProfileTier();
			if (gptl == null)
				return null;

			hvcc = new byte[size];
			
			int offset = 0;
			hvcc[offset++] = (byte) 0x1; // version

			// Byte 1 packs profile space (2 bits), tier (1 bit) and profile idc (5 bits); space 0,
			// tier 0 and idc 1 give 0x01.
			hvcc[offset++] = (byte)((gptl.general_profile_space << 6) | (gptl.general_tier_flag << 5) | gptl.general_profile_idc);
			
			// The compatibility flags are written most significant byte first across bytes 2 to 5.
			int compat = gptl.getCompatibilityFlags();
			hvcc[offset++] = (byte) ((compat>>24) & 0xFF);
			hvcc[offset++] = (byte) ((compat>>16) & 0xFF);
			hvcc[offset++] = (byte) ((compat>>8) & 0xFF);
			hvcc[offset++] = (byte) ((compat>>0) & 0xFF);
			// Byte 6 holds the four source and constraint flags in its top four bits. The next
			// five bytes stay zero because a new Java array starts zeroed.
			hvcc[offset++] = (byte) ((gptl.general_progressive_source_flag << 7) | (gptl.general_interlaced_source_flag <<6) | (gptl.general_non_packed_constraint_flag << 5) | (gptl.general_frame_only_constraint_flag << 4));

			offset += 5; // 5 bytes of constraint_indicator_flags left zero

			// Byte 12 is the level. Bytes 13 to 18 keep their reserved high bits at 1 and bytes 19
			// and 20 are zero; e.g. chroma_format_idc 1 gives 0xFD, and 8-bit luma (minus8 of 0)
			// gives 0xF8.
			hvcc[offset++] = (byte) gptl.general_level_idc;
			int min_spatial_segmentation_idc = 0;
			hvcc[offset++] = (byte) (0xf0 | min_spatial_segmentation_idc >> 8);
			hvcc[offset++] = (byte) (min_spatial_segmentation_idc & 0xff);
			hvcc[offset++] = (byte) (0xfc | 0);	// parallelismType
			hvcc[offset++] = (byte) (0xfc | info.chroma_format_idc);
			hvcc[offset++] = (byte) (0xf8 | info.sps_bit_depth_luma_minus8);
			hvcc[offset++] = (byte) (0xf8 | info.sps_bit_depth_chroma_minus8);
			hvcc[offset++] = (byte) 0;
			hvcc[offset++] = (byte) 0;
			// Byte 21 places the temporal nesting flag in bits 3 and 2 and sets the two low bits
			// to 3, which decodeHVCC reads back as a 4-byte length prefix. A flag of 1 gives 0x0F.
			hvcc[offset++] = (byte) (0 << 6 | info.sps_temporal_id_nesting_flag << 3 | info.sps_temporal_id_nesting_flag << 2 | 3);
			// Byte 22 is the array count, incremented once per array written below, so it agrees
			// with the size computed above.
			hvcc[offset++] = (byte) arrayCount;
		
			// Each array type byte sets bit 7 and takes the NAL type from the NAL's first byte; a
			// VPS starting with 0x40 gives 0x80 | 0x20 = 0xA0.
			if (codecConfigInfo.vps != null)
			{
				// VPS array
				hvcc[offset++] = (byte) (0x80 | ((codecConfigInfo.vps[0] >> 1) & 0x3f)); // array_completeness = 1
				BufferUtils.intToByteArray(1, hvcc, offset, 2); // we only have 1 vps
				offset += 2;
				BufferUtils.intToByteArray(codecConfigInfo.vps.length, hvcc, offset, 2);
				offset += 2;
				System.arraycopy(codecConfigInfo.vps, 0, hvcc, offset, codecConfigInfo.vps.length);
				offset += codecConfigInfo.vps.length;
			}
			if (codecConfigInfo.psps != null)
			{
				// The array header is written once, before the first SPS, and its count is the
				// list size.
				boolean initArray = true;
				for (byte[] psps : codecConfigInfo.psps)
				{
					if (initArray)
					{
						// SPS array
						hvcc[offset++] = (byte) (0x80 | ((psps[0] >> 1) & 0x3f)); // array_completeness = 1
						BufferUtils.intToByteArray(codecConfigInfo.psps.size(), hvcc, offset, 2);
						offset += 2;
						initArray = false;
					}
					BufferUtils.intToByteArray(psps.length, hvcc, offset, 2);
					offset += 2;
					System.arraycopy(psps, 0, hvcc, offset, psps.length);
					offset += psps.length;
				}
			}
			else if (codecConfigInfo.sps != null)
			{
				// SPS array
				hvcc[offset++] = (byte) (0x80 | ((codecConfigInfo.sps[0] >> 1) & 0x3f)); // array_completeness = 1
				BufferUtils.intToByteArray(1, hvcc, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(codecConfigInfo.sps.length, hvcc, offset, 2);
				offset += 2;
				System.arraycopy(codecConfigInfo.sps, 0, hvcc, offset, codecConfigInfo.sps.length);
				offset += codecConfigInfo.sps.length;
			}
			if (codecConfigInfo.ppss != null)
			{
				boolean initArray = true;
				for (byte[] ppss : codecConfigInfo.ppss)
				{
					if (initArray)
					{
						// PPS array
						hvcc[offset++] = (byte) (0x80 | ((ppss[0] >> 1) & 0x3f)); // array_completeness = 1
						BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), hvcc, offset, 2);
						offset += 2;
						initArray = false;
					}
					BufferUtils.intToByteArray(ppss.length, hvcc, offset, 2);
					offset += 2;
					System.arraycopy(ppss, 0, hvcc, offset, ppss.length);
					offset += ppss.length;
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		
		return hvcc;
	}
		
	/**
	 * Returns a frame type code for a buffer of length-prefixed NAL units: 2 by default, 1 when an
	 * IDR slice is present, and 1 or 3 from the byte after the two-byte header of an access unit
	 * delimiter. Each later match overwrites an earlier one, so the last decisive NAL wins. A
	 * length that is negative or runs past len stops the scan. An exception returns 0, which no
	 * match produces.
	 */
	public static final int extractFrameType(byte[] inp, int off, int len, int nalUnitLen)
	{
		try
		{
			int frameType = 2; // inter frame
	
			int index = 0;
			do
			{
				int NALLength = BufferUtils.byteArrayToInt(inp, off + index, nalUnitLen);
				if (NALLength < 0 || ((index + NALLength + nalUnitLen) > len))
					break;
	
				// The NAL type sits in bits 1 to 6 of the header byte right after the prefix.
				int nal_type = (inp[off + index + nalUnitLen] >> 1) & 0x3F;
	
				switch (nal_type)
				{
					case H265Utils.NAL_TYPE_SLICE_IDR_19:
					case H265Utils.NAL_TYPE_SLICE_IDR_20:
						frameType = 1; // key frame
						break;
					case H265Utils.NAL_TYPE_SLICE_AUD:
						// At least three bytes are needed to reach the compared byte at position 2
						// of the NAL.
						if (NALLength >= 3)
						{
							if ((inp[off + index + nalUnitLen + 2] & 0xff) == 0x10)
								frameType = 1; // key frame
							else if ((inp[off + index + nalUnitLen + 2] & 0xff) == 0x50)
								frameType = 3; // disposable inter frame
						}
						break;
				}
	
				// The next prefix starts after this NAL's bytes plus its own prefix; with 4-byte
				// prefixes, a 10-byte NAL at index 0 moves index to 14.
				index += (NALLength + nalUnitLen);
			}
			while (index < len);
	
			return frameType;
		}
		catch (Exception e)
		{
		}
		
		return 0;
	}
	
	/**
	 * Assumes 4-byte length prefixes and returns null instead of throwing when the scan fails.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] inp, int off, int len)
	{
		RTPPacketCodecConfigInfo ret = null;

		try
		{
			ret = H265Utils.extractCodecConfigFromFrame(inp, off, len, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
		}
		catch (Exception e)
		{
		}
		
		return ret;
	}

	/**
	 * Collects parameter sets from a frame of length-prefixed NALs, copying each payload without
	 * its prefix. The first VPS is kept, and a later one only logs a warning. Every SPS goes into
	 * psps, with the first also in sps, and every PPS goes into ppss. Returns null when the frame
	 * holds none of them; exceptions reach the caller.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] inp, int off, int len, int nalUnitLen)
	{
		RTPPacketCodecConfigInfo ret = null;

		int index = 0;
		do
		{
			int NALLength = BufferUtils.byteArrayToInt(inp, off + index, nalUnitLen);
			if (NALLength < 0 || ((index + NALLength + nalUnitLen) > len))
				break;

			int nal_type = (inp[off + index + nalUnitLen] >> 1) & 0x3F;
			
			switch (nal_type)
			{
				case H265Utils.NAL_TYPE_SLICE_VPS: 
					if (ret == null)
						ret = new RTPPacketCodecConfigInfo(); // vps
					if (ret.vps == null)
					{
						ret.vps = new byte[NALLength]; // vps
						System.arraycopy(inp, off + index+nalUnitLen, ret.vps, 0, NALLength);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						int key = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
								? LiveStreamRecorderBase$1.regionMatches(61, "")
								: "",
								32 + 70));
					}
					break;
				case H265Utils.NAL_TYPE_SLICE_SPS: 
					if (ret == null)
						ret = new RTPPacketCodecConfigInfo(); // sps
					byte[] nalBuffer = new byte[NALLength]; // sps
					System.arraycopy(inp, off + index+nalUnitLen, nalBuffer, 0, NALLength);
					// sps and the first psps entry are the same array, which lets
					// codecConfigInfoToHVCC decode sps while writing psps.
					if (ret.psps == null)
					{
						ret.psps = new ArrayList<byte[]>();
						ret.sps = nalBuffer;
					}
					ret.psps.add(nalBuffer); 
					break;
				case H265Utils.NAL_TYPE_SLICE_PPS: 
					if (ret == null)
						ret = new RTPPacketCodecConfigInfo(); // pps
					byte[] ppsBuffer = new byte[NALLength]; // pps
					System.arraycopy(inp, off + index+nalUnitLen, ppsBuffer, 0, NALLength);
					if (ret.ppss == null)
						ret.ppss = new ArrayList<byte[]>();
					ret.ppss.add(ppsBuffer); 
					break;
			}

			index += (NALLength + nalUnitLen);
		}
		while (index < len);

		return ret;
	}

	public static final void getSEINALUnits(byte[] inp, int off, int len, List<IPacketFragment> seiNALUnits)
	{
		try
		{
			H265Utils.getSEINALUnits(inp, off, len, seiNALUnits, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Appends a copy of every prefix or suffix SEI NAL (payload without prefix) to seiNALUnits as
	 * a PacketFragment. It stops at the first length that is negative or overruns len. The list is
	 * only appended to, never cleared.
	 */
	public static final void getSEINALUnits(byte[] inp, int off, int len, List<IPacketFragment> seiNALUnits, int nalUnitLen)
	{
		int index = 0;
		do
		{
			int NALLength = BufferUtils.byteArrayToInt(inp, off + index, nalUnitLen);
			if (NALLength < 0 || ((index + NALLength + nalUnitLen) > len))
				break;

			int nal_type = (inp[off + index + nalUnitLen] >> 1) & 0x3F;

			switch (nal_type)
			{
				case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
				case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
					if ((index + nalUnitLen + NALLength) <= len)
					{
						byte[] seiData = new byte[NALLength];
						System.arraycopy(inp, off + index + nalUnitLen, seiData, 0, NALLength);
						seiNALUnits.add(new PacketFragment(seiData, 0, seiData.length));
					}
					break;
			}

			index += (NALLength + nalUnitLen);
		}
		while (index < len);
	}

	/**
	 * Logs with 4-byte length prefixes and ignores exceptions.
	 */
	public static final void debugNALUnits(byte[] inp, int off, int len)
	{
		try
		{
			H265Utils.debugNALUnits(inp, off, len, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Logs the buffer length, then each NAL's type name and length, then a frame type through
	 * FLVUtils.frameTypeToString. Its switch tests the values 1, 5 and 9, and for 1 decodes the
	 * start of the payload. It changes no state and returns nothing.
	 */
	public static final void debugNALUnits(byte[] inp, int off, int len, int nalUnitLen)
	{
		int frameType = 2; // inter frame
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int headerKey = LiveStreamRecorderBase$1.regionMatches();
		logger.info(LiveStreamRecorderBase$1.regionMatches(55 - 43,
				headerKey * 3 % headerKey == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 84)) + len);
		
		int index = 0;
		do
		{
			int NALLength = (int) BufferUtils.byteArrayToInt(inp, off + index, nalUnitLen);
			if (NALLength < 0 || ((index + NALLength + nalUnitLen) > len))
				break;

			int nal_type = (inp[off + index + nalUnitLen] >> 1) & 0x3F;

			int typeKey = LiveStreamRecorderBase$1.regionMatches();
			String typeLabel = LiveStreamRecorderBase$1.regionMatches(753 / 231,
					typeKey * 4 % typeKey != 0
					? CommandInterfaceRequestEncoder$1.replace("", 64)
					: "");
			String typeName = H265Utils.nalTypeToString(nal_type);
			int lengthKey = LiveStreamRecorderBase$1.regionMatches();
			logger.info(typeLabel + typeName + LiveStreamRecorderBase$1.regionMatches(781 / 146,
					lengthKey * 4 % lengthKey == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(33, ""))
					+ NALLength);
			
			switch (nal_type)
			{
				case 1:
				{
					final int NAL_MAX = 20;
					byte[] NALUnit = new byte[NAL_MAX];
					
					byte[] nal = new byte[NAL_MAX];
					
					int length = NAL_MAX;
					int p = 0;
					// At most 20 bytes after the first header byte are copied, fewer for short
					// NALs: a NALLength of 8 copies 7.
					if (length > (NALLength-1))
						length = NALLength - 1;
					
					System.arraycopy(inp, off + index+nalUnitLen+1, NALUnit, 0, length);
					for (int i=0;i<length;i++)
					{
						// drop the 0x03 of a 0x00 00 03 emulation prevention sequence
						if (i < 2 || NALUnit[i] != 0x03 || NALUnit[i-1] != 0 || NALUnit[i-2] != 0)
						{
							nal[p] = NALUnit[i];
							p++;
						}
					}

					// Only the p bytes kept after dropping emulation-prevention bytes are handed
					// to the BitReader.
					BitReader nalBr = new BitReader(nal, p);
					int firstMbInSlice = nalBr.readExpGolomb();
					int sliceType = nalBr.readExpGolomb();
					int sliceTypeKey = LiveStreamRecorderBase$1.regionMatches();
					logger.info(LiveStreamRecorderBase$1.regionMatches(21 - -47,
							sliceTypeKey * 2 % sliceTypeKey == 0
							? ""
							: LiveStreamRecorderBase$1.regionMatches(92, "")) + sliceType);
					// Slice type 2 or 7 sets a key frame, and 1 or 6 a disposable inter frame; any
					// other value leaves frameType as it was.
					switch (sliceType)
					{
						case 2:
						case 7: // All I slices on this picture have sliceType equal to 2 or 7
								frameType = 1; // key frame
								break;
	
						case 1:
						case 6: // All P slices on this picture have sliceType equal to 1 or 6
								frameType = 3; // disposable inter frame
								break;
					}
					break;
				}
				case 5:
					frameType = 1; // key frame
					break;
				case 9:
					if (NALLength >= 2)
					{
						if (inp[off + index + nalUnitLen + 1] == 0x10)
							frameType = 1; // key frame
						else if (inp[off + index + nalUnitLen + 1] == 0x50)
							frameType = 3; // disposable inter frame
					}
					break;
				default:
					break;
			}

			index += (NALLength + nalUnitLen);
		}
		while (index < len);

		int resultKey = LiveStreamRecorderBase$1.regionMatches();
	    logger.info(LiveStreamRecorderBase$1.regionMatches(864 / 130,
	    		resultKey * 3 % resultKey != 0
	    		? LiveStreamRecorderBase$1.regionMatches(104, "")
	    		: "") + FLVUtils.frameTypeToString(frameType));
	}

	/**
	 * Maps each NAL type constant to a fixed label. Values without a constant, such as 10 to 15,
	 * get the default label.
	 */
	public static String nalTypeToString(int nalType)
	{
		switch (nalType)
		{
			case H265Utils.NAL_TYPE_SLICE_ORD_0:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 44), 62 - 45);
			}
			case H265Utils.NAL_TYPE_SLICE_ORD_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(122, ""), 9 * 29);
			}
			case H265Utils.NAL_TYPE_SLICE_TSA_2:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(63, "") : "",
						13 * 23);
			}
			case H265Utils.NAL_TYPE_SLICE_TSA_3:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(40, ""),
						296 / 47);
			}
			case H265Utils.NAL_TYPE_SLICE_STSA_4:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 28)
						: "", 25 * 61);
			}
			case H265Utils.NAL_TYPE_SLICE_STSA_5:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(34, "")
						: "",
						43 * 11);
			}
			case H265Utils.NAL_TYPE_SLICE_RADL_6:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? ""
						: LiveStreamRecorderBase$1.regionMatches(22, ""), 39 * 53);
			}
			case H265Utils.NAL_TYPE_SLICE_RADL_7:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 50), 35 * 61);
			}
			case H265Utils.NAL_TYPE_SLICE_RASL_8:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 102), 1235 / 204);
			}
			case H265Utils.NAL_TYPE_SLICE_RASL_9:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(122, "")
						: "", 344 / 55);
			}
			case H265Utils.NAL_TYPE_SLICE_BLA_16:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 53) : "", 71 + 74);
			}
			case H265Utils.NAL_TYPE_SLICE_BLA_17:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 21), 355 / 100);
			}
			case H265Utils.NAL_TYPE_SLICE_BLA_18:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 28)
						: "",
						27 - 41);
			}
			case H265Utils.NAL_TYPE_SLICE_IDR_19:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 19 * 63);
			}
			case H265Utils.NAL_TYPE_SLICE_IDR_20:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(1, ""), 774 / 218);
			}
			case H265Utils.NAL_TYPE_SLICE_CRA:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(93, ""),
						17 + 121);
			}
			case H265Utils.NAL_TYPE_SLICE_VPS:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(54, "")
						: "", 887 / 166);
			}
			case H265Utils.NAL_TYPE_SLICE_SPS:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 39)
						: "", 41 * 59);
			}
			case H265Utils.NAL_TYPE_SLICE_PPS:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 70), -1 + 120);
			}
			case H265Utils.NAL_TYPE_SLICE_AUD:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 41)
						: "",
						48 - -62);
			}
			case H265Utils.NAL_TYPE_SLICE_EOS:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 86), 88 - 72);
			}
			case H265Utils.NAL_TYPE_SLICE_EOB:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(93, "")
						: "", 1390 / 207);
			}
			case H265Utils.NAL_TYPE_SLICE_FILLER:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 108), 122 + 68);
			}
			case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 25),
						-33 - 31);
			}
			case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
						? ""
						: LiveStreamRecorderBase$1.regionMatches(102, ""),
						61 * 61);
			}
			default:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 91) : "", 29 - 16);
			}
		}
	}
	
	/**
	 * Returns a label for each profile constant; other idc values get a default label followed by
	 * the number.
	 */
	public static String profileIDCToString(int profileIDC)
	{		
		switch (profileIDC)
		{
			case PROFILE_MAIN: 
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(-10 - -58,
						key * 2 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 18));
			}
			case PROFILE_MAIN_10: 
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(15 * 33,
						key * 5 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(14, ""));
			}
			case PROFILE_MAIN_STILL_PICTURE: 
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(11 * 23,
						key * 3 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 78) : "");
			}
			case PROFILE_MAIN_REXT:
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(894 / 179,
						key * 2 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 1) : "");
			}
			case PROFILE_HIGH_THROUGHPUT_REXT:
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(13 * 63,
						key * 4 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 120));
			}
			default:
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				return LiveStreamRecorderBase$1.regionMatches(945 / 139,
						key * 5 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 124)) + profileIDC;
			}
		}
	}
	
	/**
	 * Returns a label for each level constant; a level idc with no constant, such as 100, gets a
	 * default label followed by the number.
	 */
	public static String levelIDCToString(int levelIDC)
	{		
		switch (levelIDC)
		{
			case LEVEL_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 82), 636 / 121);
			}
			case LEVEL_2:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 18) : "", 63 - -31);
			}
			case LEVEL_2_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 4)
						: "", 106 - 3);
			}
			case LEVEL_3:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 58) : "", 52 - -18);
			}
			case LEVEL_3_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(89, "")
						: "", -5 - 13);
			}
			case LEVEL_4:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 77) : "", 1000 / 179);
			}
			case LEVEL_4_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 48), 7 * 53);
			}
			case LEVEL_5:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(71, ""), 49 * 53);
			}
			case LEVEL_5_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(56, "")
						: "", 423 / 85);
			}
			case LEVEL_5_2:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(22, "")
						: "", 45 + 10);
			}
			case LEVEL_6:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(65, "") : "", 217 / 46);
			}
			case LEVEL_6_1:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(54, ""), 67 + 82);
			}
			case LEVEL_6_2:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(92, "")
						: "", 118 - 59);
			}
			case LEVEL_8_5:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 110) : "", 21 * 55);
			}
			default:
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(28, ""), -2 - -49) + levelIDC;
			}
		}
	}
	
	/**
	 * Parses a slice segment header from a NAL that starts at its 2-byte header, and returns
	 * br.count() once the reader is byte aligned after the last header field. codecConfigInfo must
	 * already hold the SPS and PPS fields read here, including the short-term reference set
	 * context from decodeSPS. There is no catch: read errors and checkRange failures reach the
	 * caller.
	 */
	public static int getSliceHeaderSize(byte[] frameData, H265CodecConfigInfo codecConfigInfo) 
		throws IOException
	{
		BitReader br = new BitReader(frameData);
		
		int forbiddenZeroBit = br.getInt(1);
		int nalUnitType = br.getInt(6);
		int nuhLayerId = br.getInt(6);
		int nuhTemporalIdPlus1 = br.getInt(3);
	
		int firstSliceSegmentInPicFlag = br.getInt(1);
		
		// NAL types 16 to 23 carry no_output_of_prior_pics_flag.
		if (nalUnitType >= 16 && nalUnitType <= 23)
		{
			int noOutPutOfPriorPicsFlag = br.getInt(1);
		}
		
		int pps_pic_parameter_set_id = br.readExpGolomb();

		int dependentSliceSegmentFlag = 0; 
		// Only segments after the first in a picture code a dependent flag and an address.
		// Example: min block minus3 of 0 and diff of 3 give a CTB size of 1 << 6 = 64; a 1920x1080
		// picture then has 30 x 17 = 510 CTBs, so the address takes ceilLog2(510) = 9 bits.
		if (firstSliceSegmentInPicFlag == 0)
		{
			if (codecConfigInfo.pps_dependent_slice_segments_enabled_flag == 1)
			{
				dependentSliceSegmentFlag = br.getInt(1);
			}

			int CtbSizeY = 1<<(codecConfigInfo.sps_log2_min_luma_coding_block_size_minus3 + 3 + codecConfigInfo.sps_log2_diff_max_min_luma_coding_block_size);
			int PicHeightInCtbsY = (int)Math.ceil((double)codecConfigInfo.pic_height_in_luma_samples / CtbSizeY);
			int PicWidthInCtbsY = (int)Math.ceil((double)codecConfigInfo.pic_width_in_luma_samples / CtbSizeY);
			int PicSizeInCtbsY = PicWidthInCtbsY * PicHeightInCtbsY;
			
			int slice_segment_address = br.getInt(ceilLog2(PicSizeInCtbsY));
		}
		
		// A dependent segment reuses the header fields of the preceding segment, so everything up
		// to the entry points is skipped for it.
		if (dependentSliceSegmentFlag == 0)
		{	
			int pps_num_extra_slice_header_bits = codecConfigInfo.pps_num_extra_slice_header_bits;
			for (int i = 0; i < pps_num_extra_slice_header_bits; i++)
			{
				// slice_reserved_flag
				br.getInt(1);
			}
			int slice_type = br.readExpGolomb();
			if (codecConfigInfo.pps_output_flag_present_flag == 1)
			{
				int pic_output_flag = br.getInt(1);
			}
			if (codecConfigInfo.separate_colour_plane_flag == 1)
			{
				int colour_plane_id = br.getInt(2);
			}
		
			int numPicTotalCurr = 0;
			
			int collocated_from_l0_flag = 0;
			int slice_temporal_mvp_enabled_flag = 0;
			
			if (codecConfigInfo.pps_curr_pic_ref_enabled_flag == true)
			{
				numPicTotalCurr++;
			}
			
			// IDR slices carry no POC LSB, reference picture set or temporal MVP flag.
			if (nalUnitType != H265Utils.NAL_TYPE_SLICE_IDR_19 && nalUnitType != H265Utils.NAL_TYPE_SLICE_IDR_20)
			{
				int slice_pic_order_cnt_lsb = br.getInt(codecConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4+4);

				StRefPicSetEntry currRefPicSet = null;
				int short_term_ref_pic_set_sps_flag = br.getInt(1);
				int sps_num_short_term_ref_pic_sets = codecConfigInfo.sps_num_short_term_ref_pic_sets;
				// Flag 0 means the set is coded in the slice. Parsing it with an index equal to
				// the SPS set count lets parseStRefPicSet read delta_idx_minus1 and predict from
				// the SPS entries in the context. Otherwise an index of ceilLog2(count) bits picks
				// an SPS entry, e.g. 3 bits for 5 sets.
				if (short_term_ref_pic_set_sps_flag == 0)
				{
					StRefPicSetContext stRefPicSetContext = codecConfigInfo.getStRefPicSetContext();
					currRefPicSet = parseStRefPicSet(br, stRefPicSetContext, codecConfigInfo.sps_num_short_term_ref_pic_sets, codecConfigInfo.sps_num_short_term_ref_pic_sets);
				}
				else if (sps_num_short_term_ref_pic_sets > 1)
				{
					int short_term_ref_pic_set_idx = br.getInt(ceilLog2(sps_num_short_term_ref_pic_sets));
					currRefPicSet = codecConfigInfo.getStRefPicSetContext().getStRefPicSetEntry(short_term_ref_pic_set_idx);
				}
				
				int numLongTermPicSpsCurr = 0;
				int numLongTermPicsCurr = 0;
				// An empty array keeps countPicTotalCurr's long-term loop at zero iterations when
				// the SPS has no long-term pictures.
				int[] delta_poc_msb_present_flag = new int[0];
				if (codecConfigInfo.sps_long_term_ref_pics_present_flag)
				{
					int sps_num_long_term_ref_pics_sps = codecConfigInfo.sps_num_long_term_ref_pics_sps;
					if (sps_num_long_term_ref_pics_sps > 0)
					{
						// The SPS-listed count cannot exceed the SPS list length, and the
						// explicitly coded count is limited to 16.
						numLongTermPicSpsCurr = checkRange(br.readExpGolomb(), sps_num_long_term_ref_pics_sps);
					}
					numLongTermPicsCurr = checkRange(br.readExpGolomb(), 16);
					
					int[] lt_idx_sps = new int[numLongTermPicSpsCurr+numLongTermPicsCurr];
					delta_poc_msb_present_flag = new int[numLongTermPicSpsCurr+numLongTermPicsCurr];
					int len = ceilLog2(sps_num_long_term_ref_pics_sps);
					
					for (int i = 0; i < (numLongTermPicSpsCurr + numLongTermPicsCurr); i++)
					{
						if (i < numLongTermPicSpsCurr)
						{
							if (sps_num_long_term_ref_pics_sps > 1)
							{
								lt_idx_sps[i] = br.getInt(len);
							}
							else
							{
								lt_idx_sps[i] = 0;
							}
							delta_poc_msb_present_flag[i] = codecConfigInfo.sps_used_by_curr_pic_lt_sps_flag[lt_idx_sps[i]];
						}
						else
						{
							int poc_lsb_lt = br.getInt(codecConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4+4);
							delta_poc_msb_present_flag[i] = br.getInt(1);
						}
						if (br.getInt(1) == 1)
						{
							int delta_poc_msb_cycle_lt = br.readExpGolomb();
						}
					}
				}
				
				// numPicTotalCurr decides the width of the list_entry fields read below.
				numPicTotalCurr = countPicTotalCurr(currRefPicSet, codecConfigInfo.pps_curr_pic_ref_enabled_flag , numLongTermPicSpsCurr, numLongTermPicsCurr, delta_poc_msb_present_flag);
				
			  if (codecConfigInfo.sps_temporal_mvp_enabled_flag == 1)
			  {
			  	slice_temporal_mvp_enabled_flag = br.getInt(1);
			  }
			}
			
			int slice_sao_luma_flag = 0;
			int slice_sao_chroma_flag = 0;
			
			int slice_sample_adaptive_offset_enabled_flag = codecConfigInfo.sps_sample_adaptive_offset_enabled_flag;
			
			// Slice SAO flags appear only if the SPS enables SAO, and the chroma flag only when
			// chromaArrayType is nonzero.
			if (slice_sample_adaptive_offset_enabled_flag == 1)
			{
				slice_sao_luma_flag = br.getInt(1);
				if (codecConfigInfo.chromaArrayType != 0)
				{
					slice_sao_chroma_flag = br.getInt(1);
				}
			}

			if (slice_type == SLICE_TYPE_P || slice_type == SLICE_TYPE_B)
			{
				int num_ref_idx_active_override_flag = br.getInt(1);

				int stpNumRefIdxL0ActiveMinus1 = codecConfigInfo.pps_num_ref_idx_l0_default_active_minus1;
				int stpNumRefIdxL1ActiveMinus1 = codecConfigInfo.pps_num_ref_idx_l1_default_active_minus1;

				// A slice may override the PPS default reference counts, again limited to 15 per
				// list.
				if (num_ref_idx_active_override_flag == 1)
				{
					stpNumRefIdxL0ActiveMinus1 = checkRange(br.readExpGolomb(), 14);
					if (slice_type == SLICE_TYPE_B)
					{
						stpNumRefIdxL1ActiveMinus1 = checkRange(br.readExpGolomb(), 14);
					}
				}

				if (codecConfigInfo.pps_lists_modification_present_flag && numPicTotalCurr > 1)
				{
				 	// Each list entry is ceilLog2(numPicTotalCurr) bits, e.g. 2 bits when 3
				 	// pictures are referenced, and one entry is read per active reference.
				 	int listLen = ceilLog2(numPicTotalCurr);
				  int ref_pic_list_modification_flag_l0 = br.getInt(1);
				  if (ref_pic_list_modification_flag_l0 == 1)
				  {
				  	for (int i = 0; i <= stpNumRefIdxL0ActiveMinus1; i++)
				  	{
				  		int list_entry_l0 = br.getInt(listLen);
				  	}
				  }
				  if (slice_type == SLICE_TYPE_B)
				  {
				  	int ref_pic_list_modification_flag_l1 = br.getInt(1);
				  	if (ref_pic_list_modification_flag_l1 == 1)
				  	{
				  		for (int i = 0; i <= stpNumRefIdxL1ActiveMinus1; i++)
				  		{
				  			int list_entry_l1 = br.getInt(listLen);
				  		}
				  	}
				  }
				}

				if (slice_type == SLICE_TYPE_B)
				{
					int mvd_l1_zero_flag = br.getInt(1);
				}
				if (codecConfigInfo.pps_cabac_init_present_flag == 1)
				{
					int cabac_init_flag = br.getInt(1);
				}

				// P slices take the collocated picture from list 0 without a flag.
				// collocated_ref_idx is coded only when the chosen list has more than one active
				// entry.
				if (slice_temporal_mvp_enabled_flag == 1)
				{
					if (slice_type == SLICE_TYPE_B)
					{
						collocated_from_l0_flag = br.getInt(1);
					}
					else
					{
						collocated_from_l0_flag = 1;
					}

					if ((collocated_from_l0_flag == 1 && stpNumRefIdxL0ActiveMinus1 > 0)
						|| (collocated_from_l0_flag == 0 && stpNumRefIdxL1ActiveMinus1 > 0))
					{
						int collocated_ref_idx = br.readExpGolomb();
					}
				}
				// Weight tables are present for P slices with weighted prediction and for B slices
				// with weighted bi-prediction.
				if ((codecConfigInfo.pps_weighted_pred_flag && slice_type == 1) 
						|| (codecConfigInfo.pps_weighted_bipred_flag && slice_type == 0))
				{
					decodePredWeightTable(codecConfigInfo, br, slice_type, stpNumRefIdxL0ActiveMinus1, stpNumRefIdxL1ActiveMinus1);
				}
				// five_minus_max_num_merge_cand is subtracted from 5 to give the merge candidate
				// count; the integer MV flag depends on the SCC SPS field.
				int maxNumMergeCand = 5 - br.readExpGolomb();
				if (codecConfigInfo.sps_motion_vector_resolution_control_idc == 2)
				{
					int use_integer_mv_flag = br.getInt(1);
				}
			}
			int slice_qp_delta = br.readExpGolombSigned();
			if (codecConfigInfo.pps_slice_chroma_qp_offsets_present_flag)
			{
				int slice_cb_qp_offset = br.readExpGolombSigned();
				int slice_cr_qp_offset = br.readExpGolombSigned();
			}
			
			if (codecConfigInfo.pps_slice_act_qp_offsets_present_flag)
			{
				int slice_act_y_qp_offset = br.readExpGolombSigned();
				int slice_act_cb_qp_offset = br.readExpGolombSigned();
				int slice_act_cr_qp_offset = br.readExpGolombSigned();
			}
			int cu_chroma_qp_offset_enabled_flag = 0;
			if (codecConfigInfo.pps_chroma_qp_offset_list_enabled_flag)
			{
				cu_chroma_qp_offset_enabled_flag = br.getInt(1);
			}
			
			boolean slice_deblocking_filter_disabled_flag = false;
			int slice_deblocking_filter_override_flag = 0;
			
			// The slice override flag is coded only when the PPS allows overrides; without it, the
			// deblocking disabled flag stays false here.
			if (codecConfigInfo.pps_deblocking_filter_override_enabled_flag)
			{
				slice_deblocking_filter_override_flag = br.getInt(1);
			}
			if (slice_deblocking_filter_override_flag == 1)
			{
				int slice_disable_deblocking_filter_flag_int = br.getInt(1);
				slice_deblocking_filter_disabled_flag = (slice_disable_deblocking_filter_flag_int == 1);
				int slice_beta_offset_div2 = 0;
				int slice_tc_offset_div2 = 0;
				if (slice_deblocking_filter_disabled_flag == false)
				{
					int slice_beta_offset_div2_int = br.readExpGolombSigned();
					int slice_tc_offset_div2_int = br.readExpGolombSigned();
				}
			}
			// The slice loop-filter flag is coded only when the PPS enables filtering across
			// slices and SAO or deblocking is active for this slice.
			if (codecConfigInfo.pps_loop_filter_across_slices_enabled_flag && (slice_sao_luma_flag == 1 || slice_sao_chroma_flag == 1 || slice_deblocking_filter_disabled_flag == false))
			{
				int slice_loop_filter_across_slices_enabled_flag = br.getInt(1);
			}
		}		
		
		// Each entry point offset is offset_len_minus1 + 1 bits, so 4 offsets with
		// offset_len_minus1 of 15 take 64 bits after the two Exp-Golomb values.
		if ((codecConfigInfo.pps_tiles_enabled_flag || codecConfigInfo.pps_entropy_coding_sync_enabled_flag))
		{
			int num_entry_point_offsets = br.readExpGolomb();
			if (num_entry_point_offsets > 0)
			{
				int offset_len_minus1 = br.readExpGolomb();
				for (int i = 0; i < num_entry_point_offsets; i++)
				{
					int entry_pont_offset_minus1 = br.getInt(offset_len_minus1+1);
				}
			}
		}
		 
		if (codecConfigInfo.pps_slice_segment_header_extension_present_flag)
		{
			// Up to 256 extension bytes are read and dropped.
			int slice_segment_number_of_bytes = checkRange(br.readExpGolomb(), 256);
			for (int i = 0; i < slice_segment_number_of_bytes; i++)
			{
				br.getInt(8); // slice_segment_header_extension_data_byte
			}
		}
		br.byteAlignment();

		return br.count();
	}

	/**
	 * Reads and drops pred_weight_table so the reader lands after it. Chroma denominators and
	 * weights appear only when chromaArrayType is nonzero. Each entry with a luma flag reads a
	 * signed weight and offset, and each chroma entry reads two pairs (Cb and Cr). The list 1 part
	 * is read only for B slices (slice_type 0).
	 */
	private static void decodePredWeightTable(H265CodecConfigInfo codecConfigInfo, BitReader br, int slice_type, int num_ref_idx_l0_active_minus1, int num_ref_idx_l1_active_minus1)
	{
		int luma_log2_weight_denom = br.readExpGolomb();
		int delta_chroma_log2_weight_denom = 0;
		
		if (codecConfigInfo.chromaArrayType != 0)
		{
			delta_chroma_log2_weight_denom = br.readExpGolombSigned();
		}
		boolean[] luma_weight_l0_flag = new boolean[num_ref_idx_l0_active_minus1+1];
		boolean[] chroma_weight_l0_flag = new boolean[num_ref_idx_l0_active_minus1+1];
		
		for (int i=0;i<=num_ref_idx_l0_active_minus1;i++)
		{
			luma_weight_l0_flag[i] = (br.getInt(1) == 1);
		}
		if (codecConfigInfo.chromaArrayType != 0)
		{
			for (int i=0;i<=num_ref_idx_l0_active_minus1;i++)
			{
				chroma_weight_l0_flag[i] = (br.getInt(1) == 1);
			}
		}
		for (int i = 0; i<=num_ref_idx_l0_active_minus1;i++)
		{
			int delta_luma_weight_l0 = 0;
			int luma_offset_l0 = 0;
			if (luma_weight_l0_flag[i])
			{
				delta_luma_weight_l0 = br.readExpGolombSigned();
				luma_offset_l0 = br.readExpGolombSigned();
			}
			if (chroma_weight_l0_flag[i])
			{
				for (int j=0;j<2;j++)
				{
					int delta_chroma_weight_l0 = br.readExpGolombSigned();
					int delta_chroma_offset_l0 = br.readExpGolombSigned();
				}
			}
		}
		if (slice_type == 0) // B slice
		{
			boolean[] luma_weight_l1_flag = new boolean[num_ref_idx_l1_active_minus1+1];
			boolean[] chroma_weight_l1_flag = new boolean[num_ref_idx_l1_active_minus1+1];
			for (int i=0;i<=num_ref_idx_l1_active_minus1;i++)
			{
				luma_weight_l1_flag[i] = (br.getInt(1) == 1);
			}
			
			if (codecConfigInfo.chromaArrayType != 0)
			{
				for (int i=0;i<=num_ref_idx_l1_active_minus1;i++)
				{
					chroma_weight_l1_flag[i] = (br.getInt(1) == 1);
				}
			}		
			for (int i = 0; i<=num_ref_idx_l1_active_minus1;i++)
			{
				int delta_luma_weight_l1 = 0;
				int luma_offset_l1 = 0;
				if (luma_weight_l1_flag[i])
				{
					delta_luma_weight_l1 = br.readExpGolombSigned();
					luma_offset_l1 = br.readExpGolombSigned();
				}
				if (chroma_weight_l1_flag[i])
				{
					for (int j=0;j<2;j++)
					{
						int delta_chroma_weight_l1 = br.readExpGolombSigned();
						int delta_chroma_offset_l1 = br.readExpGolombSigned();
					}
				}
			}
		}
	}
	
	/**
	 * Parses one st_ref_pic_set and returns its entry. Set 0 cannot be predicted, so the
	 * prediction flag is read only for later indices. delta_idx_minus1 is coded only when stRpsIdx
	 * equals the set count, which is the slice-header case. Without a context or a reference
	 * entry, the method returns null.
	 */
	public static StRefPicSetEntry parseStRefPicSet(BitReader br, StRefPicSetContext stRefPicSetContext, int numShortTermRefPicSets_, int stRpsIdx) 
	{
		int interRefPicSetPredFlag = 0;
		
		if (stRpsIdx != 0)
		{
			interRefPicSetPredFlag = (br.getInt(1) == 1) ? 1 : 0; 
		} 

		if (interRefPicSetPredFlag != 0)
		{
			int deltaIdx = 0;
			
			if (stRpsIdx == numShortTermRefPicSets_)
			{
				deltaIdx = br.readExpGolomb(); // delta_idx_minus1
			}
			int deltaRpsSign = br.getInt(1); // delta_rps_sign
			int absDeltaRpsMinus1 = br.readExpGolomb(); // abs_delta_rps_minus1
			// Example: delta_rps_sign 1 and abs_delta_rps_minus1 0 give deltaRps -1, and stRpsIdx
			// 3 with deltaIdx 0 predicts from entry 2.
			int deltaRps = (1 - 2 * deltaRpsSign) * (absDeltaRpsMinus1 + 1);
			int refRpsIdx = stRpsIdx - (deltaIdx + 1);
			
			int numDeltaPocs = 0;
			boolean[] usedByCurrPicFlag = null;
			boolean[] useDeltaFlag = null;
			
			if (stRefPicSetContext == null)
			{
				// can't process the short term ref pic sets with no context!
				return null;
			}
			
			StRefPicSetEntry refRpsEntry = stRefPicSetContext.getStRefPicSetEntry(refRpsIdx);
			if (refRpsEntry == null)
			{
				// we could not find the ref entry
				return null;
			}
			
			numDeltaPocs = refRpsEntry.numDeltaPocs;
			usedByCurrPicFlag = new boolean[numDeltaPocs+1];
			useDeltaFlag = new boolean[numDeltaPocs+1];
			
			// numDeltaPocs + 1 flag pairs are read: one per picture of the reference set and a
			// last one for the reference picture itself, which predictStRefPicSet reads at index
			// numDeltaPocs.
			for (int j = 0; j <= numDeltaPocs; j++)
			{
				usedByCurrPicFlag[j] = (br.getInt(1) == 1); // used_by_curr_pic_flag[ j ]
				useDeltaFlag[j] = true; // use_delta_flag[ j ] is inferred as 1 when absent
				if (!usedByCurrPicFlag[j])
				{
					useDeltaFlag[j] = (br.getInt(1) == 1); // use_delta_flag[ j ]
				}
			}
			
			return predictStRefPicSet(refRpsEntry, deltaRps, useDeltaFlag, usedByCurrPicFlag);
		}
		else
		{
			// Explicit sets allow at most 16 negative and 16 positive pictures.
			int num_negative_pics = checkRange(br.readExpGolomb(), 16);
			int num_positive_pics = checkRange(br.readExpGolomb(), 16);

			int[] delta_poc_s0_minus1 = new int[num_negative_pics];
			boolean[] used_by_curr_pic_s0_flag = new boolean[num_negative_pics];
			for (int i = 0; i < num_negative_pics; i++)
			{
				delta_poc_s0_minus1[i] = br.readExpGolomb();
				used_by_curr_pic_s0_flag[i] = (br.getInt(1) == 1);
			}

			int[] delta_poc_s1_minus1 = new int[num_positive_pics];
			boolean[] used_by_curr_pic_s1_flag = new boolean[num_positive_pics];
			for (int i = 0; i < num_positive_pics; i++)
			{
				delta_poc_s1_minus1[i] = br.readExpGolomb();
				used_by_curr_pic_s1_flag[i] = (br.getInt(1) == 1);
			}

			return H265Utils.createStRefPicSetEntry(num_negative_pics, num_positive_pics, used_by_curr_pic_s0_flag, used_by_curr_pic_s1_flag, delta_poc_s0_minus1, delta_poc_s1_minus1);
		}	
	}	
	
	/**
	 * Turns the coded minus1 deltas into cumulative POC offsets: S0 deltas of [0, 1] give -1 and
	 * -3, and S1 deltas of [0, 2] give 1 and 4. The flag arrays are stored as passed, not copied.
	 */
	private static StRefPicSetEntry createStRefPicSetEntry(int num_negative_pics, int num_positive_pics, boolean[] used_by_curr_pic_s0_flag, boolean[] used_by_curr_pic_s1_flag, int[] delta_poc_s0_minus1, int[] delta_poc_s1_minus1)
	{
		StRefPicSetEntry spsStRefPicSet = new StRefPicSetEntry();
		
		spsStRefPicSet.numNegativePics = num_negative_pics;
		spsStRefPicSet.numPositivePics = num_positive_pics;
		spsStRefPicSet.usedByCurrPicS0 = used_by_curr_pic_s0_flag;
		spsStRefPicSet.usedByCurrPicS1 = used_by_curr_pic_s1_flag;
		
		spsStRefPicSet.deltaPocS0 = new int[num_negative_pics];
		for (int i = 0; i < num_negative_pics; i++)
		{
			int delta_poc_s0 = -(delta_poc_s0_minus1[i]+1);
			if (i == 0)
			{
				spsStRefPicSet.deltaPocS0[i] = delta_poc_s0;
			}
			else
			{
				spsStRefPicSet.deltaPocS0[i] = spsStRefPicSet.deltaPocS0[i-1] + delta_poc_s0;
			}
		}
		spsStRefPicSet.deltaPocS1 = new int[num_positive_pics];
		for (int i = 0; i < num_positive_pics; i++)
		{
			int delta_poc_s1 = (delta_poc_s1_minus1[i]+1);
			if (i == 0)
			{
				spsStRefPicSet.deltaPocS1[i] = delta_poc_s1;
			}
			else
			{
				spsStRefPicSet.deltaPocS1[i] = spsStRefPicSet.deltaPocS1[i-1] + delta_poc_s1;
			}
		}
		spsStRefPicSet.numDeltaPocs = spsStRefPicSet.numNegativePics + spsStRefPicSet.numPositivePics; 
		
		return spsStRefPicSet;
	}
	
  /**
   * Derives a set from refRpsEntry shifted by deltaRps. Negatives come from the reference's
   * positives in reverse, then the reference picture itself, then the reference's negatives in
   * order; positives mirror that order. Flags index S0 at j, S1 at numNegativePics + j, and the
   * reference picture at numDeltaPocs. Example with all flags true: S0 [-1, -3], S1 [2] and
   * deltaRps -1 give S0 [-1, -2, -4] and S1 [1].
   */
  private static StRefPicSetEntry predictStRefPicSet(StRefPicSetEntry refRpsEntry, int deltaRps, boolean[] useDeltaFlag, boolean[] usedByCurrPicFlag)
  {
  	StRefPicSetEntry predRps = new StRefPicSetEntry();
  	predRps.deltaPocS0 = new int[refRpsEntry.numDeltaPocs+1];
    predRps.usedByCurrPicS0 = new boolean[refRpsEntry.numDeltaPocs+1];
    
    int i = 0;
    for (int j = refRpsEntry.numPositivePics - 1; j >= 0; j--)
    {
      int dPoc = refRpsEntry.deltaPocS1[j] + deltaRps;
      if ((dPoc < 0) && useDeltaFlag[refRpsEntry.numNegativePics + j])
      {
        predRps.deltaPocS0[i] = dPoc;
        predRps.usedByCurrPicS0[i++] = usedByCurrPicFlag[refRpsEntry.numNegativePics + j];
      }
    }
    if (deltaRps < 0 && useDeltaFlag[refRpsEntry.numDeltaPocs])
    {
      predRps.deltaPocS0[i] = deltaRps;
      predRps.usedByCurrPicS0[i++] = usedByCurrPicFlag[refRpsEntry.numDeltaPocs];
    }
    for (int j = 0; j < refRpsEntry.numNegativePics; j++)
    {
      int dPoc = refRpsEntry.deltaPocS0[j] + deltaRps;
      if ((dPoc < 0) && useDeltaFlag[j])
      {
        predRps.deltaPocS0[i] = dPoc;
        predRps.usedByCurrPicS0[i++] = usedByCurrPicFlag[j];
      }
    }
    predRps.numNegativePics = i;
  
    predRps.deltaPocS1 = new int[refRpsEntry.numDeltaPocs+1];
    predRps.usedByCurrPicS1 = new boolean[refRpsEntry.numDeltaPocs+1];
  
    i = 0;
    for (int j = refRpsEntry.numNegativePics - 1; j >= 0; j--)
    {
      int dPoc = refRpsEntry.deltaPocS0[j] + deltaRps;
      if ((dPoc > 0) && useDeltaFlag[j])
      {
        predRps.deltaPocS1[i] = dPoc;
        predRps.usedByCurrPicS1[i++] = usedByCurrPicFlag[j];
      }
    }
    if (deltaRps > 0 && useDeltaFlag[refRpsEntry.numDeltaPocs])
    {
      predRps.deltaPocS1[i] = deltaRps;
      predRps.usedByCurrPicS1[i++] = usedByCurrPicFlag[refRpsEntry.numDeltaPocs];
    }
    for (int j = 0; j < refRpsEntry.numPositivePics; j++)
    {
      int dPoc = refRpsEntry.deltaPocS1[j] + deltaRps;
      if ((dPoc > 0) && useDeltaFlag[refRpsEntry.numNegativePics + j])
      {
        predRps.deltaPocS1[i] = dPoc;
        predRps.usedByCurrPicS1[i++] = usedByCurrPicFlag[refRpsEntry.numNegativePics + j];
      }
    }
    predRps.numPositivePics = i;
    predRps.numDeltaPocs = predRps.numPositivePics+predRps.numNegativePics;
  
    return predRps;
  }	  
	  
	  
	/**
	 * Counts the pictures the current picture may reference: used entries in both short-term
	 * lists, long-term entries whose flag value is 1, and one more when the current picture can
	 * reference itself. Example: S0 flags [true, false], S1 [true], one long-term entry with 1 and
	 * current-picture referencing give 4. A null entry adds nothing.
	 */
	private static int countPicTotalCurr(StRefPicSetEntry entry, boolean pps_curr_pic_ref_enabled_flag, int numLongTermPicSpsCurr, int numLongTermPicsCurr, int[] delta_poc_msb_present_flag)
	{
		int numPicTotalCurr = 0;
		
		if (entry != null)
		{
			for (int i = 0; i < entry.numNegativePics; i++)
			{
				if (entry.usedByCurrPicS0[i] == true)
				{
					numPicTotalCurr++;
				}
			}
			for (int i = 0; i < entry.numPositivePics; i++)
			{
				if (entry.usedByCurrPicS1[i] == true)
				{
					numPicTotalCurr++;
				}
			}
		}
		
		for (int i = 0; i < numLongTermPicSpsCurr + numLongTermPicsCurr; i++)
		{
			if (delta_poc_msb_present_flag[i] == 1)
			{
				numPicTotalCurr++;
			}
		}
		
		if (pps_curr_pic_ref_enabled_flag)
		{
			numPicTotalCurr++;
		}
		return numPicTotalCurr;
	}
	
	/**
	 * Guards counts read from the bitstream. A value outside 0 to max, e.g. 65 against 64, throws
	 * IllegalArgumentException for the caller's catch, if any, to handle.
	 */
	private static int checkRange(int value, int max)
	{
		if (value < 0 || value > max)
			throw new IllegalArgumentException("Value " + value + " is outside the range 0.." + max);
		return value;
	}

	/**
	 * Bit width for an index over v values, computed with floating-point logarithms: 0 for v of 1
	 * or less, 3 for 5 and 9 for 510.
	 */
	private static int ceilLog2(int v)
	{
		try
		{
			if (v<=0)
				return 0;
			return (int)Math.ceil(Math.log(v)/Math.log(2));
		}
		catch (Exception e)
		{				
		}

		return 0;
	}	
}
