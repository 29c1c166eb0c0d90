package com.lanteza.wms.timedtext.cea.cea708;

// CEA-708 window anchor points (DefineWindow anchor id)
public enum AnchorPoint
{
	/**
	 * Each value equals its ordinal and runs row by row over a 3x3 grid, so 4 is middle_center.
	 */
	top_left(0), top_center(1), top_right(2), middle_left(3), middle_center(4), middle_right(5), bottom_left(6), bottom_center(7), bottom_right(8);

	public final int value;

	AnchorPoint(int value)
	{
		this.value = value;
	}
}
