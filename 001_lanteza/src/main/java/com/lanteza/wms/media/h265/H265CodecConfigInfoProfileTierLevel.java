/*
 * Holds the parsed fields of an H.265 profile, tier and level structure as public fields. As
 * created, the per-sub-layer arrays are null and the general compatibility flags form a 32-entry
 * array. The class can pack those 32 flags into one int in either bit order.
 */
package com.lanteza.wms.media.h265;

// H.265 profile_tier_level() syntax elements
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * One entry per compatibility flag; any non-zero entry counts as set when the flags are
	 * packed.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_43bits = 0;
	public int general_inbld_flag = 0;
	public int general_reserved_zero_bit = 0;
	public int general_level_idc = 0;
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	/**
	 * Indexed first by sub-layer, then by flag; null until something assigns it.
	 */
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	// the 32 general_profile_compatibility_flags, flag 0 in the highest bit
	public int getCompatibilityFlags()
	{
		// Uses the default order, with flag 0 in bit 31.
		return getCompatibilityFlags(false);
	}

	// reversed: flag 0 in the lowest bit, as the codecs string writes them
	public int getCompatibilityFlags(boolean reversed)
	{
		int flags = 0;
		// Reads all 32 entries, so the array must have at least 32 elements or this throws.
		for (int j = 0; j < 32; j++)
		{
			// If only flag 1 is set, the default order gives 1 << 30 = 0x40000000 and the reversed
			// order gives 1 << 1 = 2. If flag 0 is set in the default order, bit 31 makes the int
			// negative.
			if (general_profile_compatibility_flag[j] != 0)
				flags |= reversed ? (1 << j) : (1 << (31 - j));
		}
		return flags;
	}
}
