/*
 * Holds H.265 parameter-set values (VPS, SPS and PPS fields set from outside the class) and turns
 * them into the frame size, display size, frame rate, profile, level, bit depth and codec string
 * that the video config base type asks for. Callers fill the public fields and then call
 * postParse. postParse copies the adjusted picture size into the frame and display sizes, scales
 * the display width by the sample aspect ratio and derives the frame rate from VUI timing. Unless
 * the fields are assigned directly, the size and rate getters return 0 until postParse has run
 * with usable values. Profile and level queries prefer the VPS profile/tier/level block and fall
 * back to the SPS one. toStringMetadata and toString join the results between strings returned by
 * lookup calls.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase {
	// VPS related
	public int vps_nuh_layer_id = 0;

	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_base_layer_internal_flag = 0;
	public int vps_base_layer_available_flag = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;
	/**
	 * Null until assigned. When present it takes priority over sps_profile_tier_level in
	 * getProfileTier, getProfile and getLevel. It is also the only block that the per-sub-layer
	 * getters read.
	 */
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;

	// SPS related
	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;
	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	public int sps_num_short_term_ref_pic_sets = 0;
	public boolean sps_long_term_ref_pics_present_flag = false;
	public int sps_num_long_term_ref_pics_sps = 0;
	public int sps_temporal_mvp_enabled_flag = 0;
	public int sps_sample_adaptive_offset_enabled_flag = 0;
	public int sps_motion_vector_resolution_control_idc = 0;
	public int sps_log2_min_luma_coding_block_size_minus3 = 0;
	public int sps_log2_diff_max_min_luma_coding_block_size = 0;
	/**
	 * Fallback block, used by getProfileTier, getProfile and getLevel only when
	 * vps_profile_tier_level is null; the per-sub-layer getters never read it.
	 */
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;
	/**
	 * Read only by postParse, for the sample aspect ratio and the timing values. If it is null,
	 * both of those steps are skipped.
	 */
	public H265CodecConfigInfoVUIProfile vuiProfile = null;

	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * Adjusted picture size. postParse copies it into the frame and display sizes only when both
	 * values are positive; a zero in either leaves those four fields unchanged.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	/**
	 * Crop amounts are not applied to any size here. toStringMetadata prints them, and only when
	 * at least one of them is positive.
	 */
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	public int[] sps_lt_ref_pic_poc_lsb_sps;
	public int[] sps_used_by_curr_pic_lt_sps_flag;

	public int chromaArrayType = 0;

	// PPS related
	public int pps_dependent_slice_segments_enabled_flag = 0;
	public int pps_num_extra_slice_header_bits = 0;
	public int pps_output_flag_present_flag = 0;
	public boolean pps_lists_modification_present_flag = false;
	public int pps_cabac_init_present_flag = 0;
	public int pps_num_ref_idx_l0_default_active_minus1 = 0;
	public int pps_num_ref_idx_l1_default_active_minus1 = 0;
	public boolean pps_slice_chroma_qp_offsets_present_flag = false;
	public boolean pps_weighted_pred_flag = false;
	public boolean pps_weighted_bipred_flag = false;
	public boolean pps_slice_act_qp_offsets_present_flag = false;
	public boolean pps_chroma_qp_offset_list_enabled_flag = false;
	public boolean pps_deblocking_filter_override_enabled_flag = false;
	public boolean pps_loop_filter_across_slices_enabled_flag = false;
	public boolean pps_tiles_enabled_flag = false;
	public boolean pps_entropy_coding_sync_enabled_flag = false;
	public boolean pps_slice_segment_header_extension_present_flag = false;
	public boolean pps_transform_skip_enabled_flag = false;
	public boolean pps_curr_pic_ref_enabled_flag = false;

	/**
	 * Kept private and reached only through the getter and setter pair below; nothing else in the
	 * class reads it.
	 */
	private StRefPicSetContext stRefPicSetContext = null;

	/**
	 * Frame and display sizes that postParse writes and that the overridden getters and both text
	 * renderings return.
	 */
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Stays 0 when the VUI has no usable timing. Both renderings leave out the rate section unless
	 * this value is positive.
	 */
	public double frameRate = 0;
	/**
	 * Returned unchanged by getNALUnitLen; it stays 4 unless something assigns it.
	 */
	public int nalUnitLen = 4;

	public StRefPicSetContext getStRefPicSetContext() {
		return stRefPicSetContext;
	}

	/**
	 * Only stores the reference, so the context is shared with the caller rather than copied.
	 */
	public void setStRefPicSetContext(StRefPicSetContext stRefPicSetContext) {
		try {
			this.stRefPicSetContext = stRefPicSetContext;
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the VPS block if present, else the SPS block, else null. getCodecStr relies on the
	 * null result to choose its short output.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier() {
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		else if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		else
			return null;
	}

	/**
	 * Builds a one-line summary of the codec name, codec string, numeric profile and level, frame
	 * size, display size, then the frame rate and crop values when set. Each value sits between
	 * two strings returned by LiveStreamRecorderBase$1.regionMatches. The ternary seed tests only
	 * choose the second argument passed to those calls.
	 */
	public String toStringMetadata() {
		StringBuffer sb = new StringBuffer();
		int seed;

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(5 * 63, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : ""));
		// Passes the constant 7 to FLVUtils.videoCodecToString, while toString passes 12, the
		// value getCodec returns.
		sb.append(FLVUtils.videoCodecToString(7));
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(885 / 131, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : ""));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(242 / 71, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : ""));
		sb.append(getCodecStr());
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(73 + 85, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6)));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(-57 - -6, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : ""));
		sb.append(getProfile());
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(19 * 17, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88)));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(25 * 19, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)));
		sb.append(getLevel());
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(44 + 70, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, "")));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(31 * 21, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : ""));
		sb.append(frameWidth);
		sb.append("");
		sb.append(frameHeight);
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(-45 - -24, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, "")));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(-19 - -22, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56)));
		sb.append(displayWidth);
		sb.append("");
		sb.append(displayHeight);
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(32 + 24, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51)));

		// The rate section is left out when frameRate is 0, which is the case when postParse found
		// no timing info or never ran.
		if (frameRate > 0) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(13 * 35, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 72) : ""));
			sb.append(frameRate);
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(285 / 55, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : ""));
		}

		// The crop section appears if any single crop value is positive. For example, a bottom
		// crop of 8 with the other three at 0 still prints all four values.
		if (sps_cropLeft > 0 || sps_cropRight > 0 || sps_cropTop > 0 || sps_cropBottom > 0) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(-47 - -37, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : ""));
			sb.append(sps_cropLeft);
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(45 - -12, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35)));
			sb.append(sps_cropRight);
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(538 / 144, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97)));
			sb.append(sps_cropTop);
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(930 / 226, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(92, "") : ""));
			sb.append(sps_cropBottom);
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(29 * 53, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(43, "")));
		}

		// The final two characters of the buffer are cut off. setLength throws if fewer than two
		// characters were appended.
		int len = sb.length();
		sb.setLength(len - 2);
		return sb.toString();
	}

	/**
	 * Derives the public frame and display fields from parsed SPS and VUI values. It must run
	 * after those inputs are set. The steps run in order, because the aspect-ratio step scales
	 * whatever displayWidth holds after the size copy.
	 */
	public void postParse() {
		if (sps_adjWidth > 0 && sps_adjHeight > 0) {
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;
			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
		}

		// get display width based on SAR
		if (vuiProfile != null && vuiProfile.aspect_ratio_info_present_flag > 0 && vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0) {
			// Integer scaling by SAR. For example, a width of 1440 with sar 4:3 becomes 1440*4/3 =
			// 1920. If no adjusted size was copied, displayWidth keeps its earlier value, which is
			// 0 by default, and stays 0.
			displayWidth = displayWidth * vuiProfile.sar_width / vuiProfile.sar_height;
		}

		// decode frame rate
		if (vuiProfile != null && vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0) {
			// Computes rate*100 in double. The long casts keep time_scale*100 from overflowing
			// int. For example, 60000*100/1001 = 5994.005.
			frameRate = ((double) ((long) vuiProfile.vui_time_scale * (long) 100) / vuiProfile.vui_num_units_in_tick);
			// Rounds to two decimal places: 5994.005 rounds to 5994, then 5994/100.0 gives 59.94.
			frameRate = ((long) Math.round(frameRate)) / (double) 100.0;
		}
	}

	@Override
	public int getFrameWidth() {
		return frameWidth;
	}

	@Override
	public int getFrameHeight() {
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Same VPS-then-SPS priority as getProfileTier; returns 0 when neither block is set.
	 */
	@Override
	public int getProfile() {
		try {
			if (vps_profile_tier_level != null)
				return vps_profile_tier_level.general_profile_idc;
			else if (sps_profile_tier_level != null)
				return sps_profile_tier_level.general_profile_idc;
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public int getConstraint() {
		return 0;
	}

	/**
	 * Mirrors getProfile but reads general_level_idc, again returning 0 when no block is present.
	 */
	@Override
	public int getLevel() {
		try {
			if (vps_profile_tier_level != null)
				return vps_profile_tier_level.general_level_idc;
			else if (sps_profile_tier_level != null)
				return sps_profile_tier_level.general_level_idc;
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public int getCodec() {
		// Same codec code that toString passes to FLVUtils.videoCodecToString.
		return 12;
	}

	@Override
	public int getBitDepth() {
		try {
			// Bit depth is stored minus 8, so a stored 2 gives 10 and the default 0 gives 8.
			return sps_bit_depth_luma_minus8 + 8;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Builds a codec string from the preferred profile/tier/level block. It appends, in order: a
	 * prefix from a lookup, the profile space text and profile idc, the compatibility flags in
	 * hex, the tier text with the level idc, and then a run of constraint flags.
	 */
	public String getCodecStr() {
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		// Without any profile/tier/level block, the whole result is a single lookup string.
		if (ptl == null) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			return CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "", 43 * 57);
		}

		String profile_space_str = "";
		switch (ptl.general_profile_space) {
			case 1:
				profile_space_str = "";
				break;
			case 2:
				profile_space_str = "";
				break;
			case 3:
				profile_space_str = "";
				break;
		}

		int seed = CommandInterfaceRequestEncoder$1.replace();
		String codecStr = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(34, ""), 19 + 49);

		codecStr += "" + profile_space_str + "" + ptl.general_profile_idc;
		// getCompatibilityFlags(true) returns an int that Integer.toHexString renders without
		// leading zeros.
		codecStr += "" + Integer.toHexString(ptl.getCompatibilityFlags(true));
		codecStr += "";

		String tierStr = "";
		if (ptl.general_tier_flag > 0)
			tierStr = "" + tierStr;
		else
			tierStr = "" + tierStr;
		codecStr += tierStr + ptl.general_level_idc;

		// Constraint flags are appended only up to the highest one that is set, checked from
		// frame_only down to progressive. With frame_only set, all four flags appear. With only
		// interlaced set, just the progressive and interlaced flags appear. With none set, only
		// the lookup suffix is added.
		if (ptl.general_frame_only_constraint_flag > 0) {
			seed = CommandInterfaceRequestEncoder$1.replace();
			codecStr += CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "", 1280 / 188)
					+ ptl.general_progressive_source_flag + "" + ptl.general_interlaced_source_flag + "" + ptl.general_non_packed_constraint_flag + ""
					+ ptl.general_frame_only_constraint_flag;
		} else if (ptl.general_non_packed_constraint_flag > 0) {
			seed = CommandInterfaceRequestEncoder$1.replace();
			codecStr += CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", 740 / 121)
					+ ptl.general_progressive_source_flag + "" + ptl.general_interlaced_source_flag + "" + ptl.general_non_packed_constraint_flag;
		} else if (ptl.general_interlaced_source_flag > 0) {
			seed = CommandInterfaceRequestEncoder$1.replace();
			codecStr += CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 56 - 58)
					+ ptl.general_progressive_source_flag + "" + ptl.general_interlaced_source_flag;
		} else if (ptl.general_progressive_source_flag > 0) {
			seed = CommandInterfaceRequestEncoder$1.replace();
			codecStr += CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97), -32 - 30)
					+ ptl.general_progressive_source_flag;
		} else {
			seed = CommandInterfaceRequestEncoder$1.replace();
			codecStr += CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "", -5 - 63);
		}

		return codecStr;
	}

	@Override
	public int getNALUnitLen() {
		// Lets the base type report the configured NAL unit length field without knowing H.265
		// details.
		return nalUnitLen;
	}

	/**
	 * Returns the sub-layer value when sub_id is non-negative and falls inside the VPS array.
	 * Otherwise it returns the VPS general value, or 0 with no VPS block. The SPS block is never
	 * consulted. For example, sub_id 2 with an array of length 2 falls back to the general value.
	 */
	public int getProfileSpace(int sub_id) {
		if (sub_id >= 0) {
			if (vps_profile_tier_level != null) {
				if (vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > sub_id) {
					return vps_profile_tier_level.sub_layer_profile_space[sub_id];
				}
			}
		}
		if (vps_profile_tier_level != null) {
			return vps_profile_tier_level.general_profile_space;
		}
		return 0;
	}

	/**
	 * Same fallback order as getProfileSpace, applied to the profile idc arrays.
	 */
	public int getProfileId(int sub_id) {
		try {
			if (sub_id >= 0) {
				if (vps_profile_tier_level != null) {
					if (vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > sub_id) {
						return vps_profile_tier_level.sub_layer_profile_idc[sub_id];
					}
				}
			}
			if (vps_profile_tier_level != null) {
				return vps_profile_tier_level.general_profile_idc;
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same fallback order as getProfileSpace, applied to the tier flags.
	 */
	public int getTierFlag(int sub_id) {
		try {
			if (sub_id >= 0) {
				if (vps_profile_tier_level != null) {
					if (vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > sub_id) {
						return vps_profile_tier_level.sub_layer_tier_flag[sub_id];
					}
				}
			}
			if (vps_profile_tier_level != null) {
				return vps_profile_tier_level.general_tier_flag;
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same fallback order as getProfileSpace, applied to the level idc arrays.
	 */
	public int getLevelId(int sub_id) {
		if (sub_id >= 0) {
			if (vps_profile_tier_level != null) {
				if (vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > sub_id) {
					return vps_profile_tier_level.sub_layer_level_idc[sub_id];
				}
			}
		}
		if (vps_profile_tier_level != null) {
			return vps_profile_tier_level.general_level_idc;
		}
		return 0;
	}

	/**
	 * Returns six entries: progressive, interlaced, non-packed and frame-only flags in slots 0 to
	 * 3. Slot 4 is set to 0 and slot 5 stays 0. With no VPS block, all six are 0.
	 */
	public int[] getInteropConstraints(int sub_id) {
		int[] interopConstraints = new int[6];
		if (vps_profile_tier_level != null) {
			// Unlike the getters above, the range check here uses vps_max_sub_layers_minus1 rather
			// than the array length. With a value of 1, only sub_id 0 reads the sub-layer arrays,
			// and every other id gets the general flags.
			if (sub_id >= 0 && sub_id < vps_max_sub_layers_minus1) {
				interopConstraints[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[sub_id];
				interopConstraints[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[sub_id];
				interopConstraints[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[sub_id];
				interopConstraints[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[sub_id];
				interopConstraints[4] = 0;
			} else {
				interopConstraints[0] = vps_profile_tier_level.general_progressive_source_flag;
				interopConstraints[1] = vps_profile_tier_level.general_interlaced_source_flag;
				interopConstraints[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				interopConstraints[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				interopConstraints[4] = 0;
			}
		}
		return interopConstraints;
	}

	/**
	 * Returns a copy, so callers may modify the result without touching the stored flags.
	 * Sub-layer selection follows the same vps_max_sub_layers_minus1 bound as
	 * getInteropConstraints.
	 */
	public int[] getProfileCompatibilityFlag(int sub_id) {
		try {
			int[] profileCompatibility = null;
			if (vps_profile_tier_level != null) {
				if (sub_id >= 0 && sub_id < vps_max_sub_layers_minus1) {
					profileCompatibility = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_id].length];
					System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_id], 0, profileCompatibility, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[sub_id].length);
				} else {
					profileCompatibility = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
					System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, profileCompatibility, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
				}
			} else {
				// With no VPS block the answer is 32 zero flags rather than null.
				profileCompatibility = new int[32];
			}
			return profileCompatibility;
		} catch (Exception e) {
		}
		// Reached only when an exception was caught above, so callers must handle a null result.
		return null;
	}

	/**
	 * Like toStringMetadata, but prints profile and level as names via H265Utils and reads sizes
	 * and rate through the getters. It has no codec string or crop section.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int seed;

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(566 / 93, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58)));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(124 + 5, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, "")));
		sb.append(FLVUtils.videoCodecToString(12));
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(330 / 108, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, "")));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(113 - 106, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : ""));
		sb.append(H265Utils.profileIDCToString(getProfile()));
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(1108 / 186, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34)));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(1095 / 207, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94)));
		sb.append(H265Utils.levelIDCToString(getLevel()));
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(101 - 33, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 37)));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(121 - 10, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80)));
		sb.append(getFrameWidth());
		sb.append("");
		sb.append(getFrameHeight());
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(111 - 26, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, "")));

		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(55 + 103, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : ""));
		sb.append(getDisplayWidth());
		sb.append("");
		sb.append(getDisplayHeight());
		seed = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(455 / 147, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : ""));

		// Same rule as toStringMetadata: the rate section appears only for a positive frameRate.
		if (frameRate > 0) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(1238 / 226, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, "")));
			sb.append(getFrameRate());
			seed = LiveStreamRecorderBase$1.regionMatches();
			sb.append(LiveStreamRecorderBase$1.regionMatches(733 / 235, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, "")));
		}

		// Same two-character trim as toStringMetadata, with the same need for at least two
		// characters in the buffer.
		int len = sb.length();
		sb.setLength(len - 2);
		sb.append("");
		return sb.toString();
	}

}
