package com.lanteza.wms.media.h265;

// one short-term reference picture set (H.265 st_ref_pic_set), delta POCs already summed
public class StRefPicSetEntry
{
	public int numNegativePics = 0;
	public int numPositivePics = 0;
	/**
	 * Every field starts at 0, and the arrays stay null until set.
	 */
	public int numDeltaPocs = 0;
	public int[] deltaPocS0 = null;
	public int[] deltaPocS1 = null;
	public boolean[] usedByCurrPicS0 = null;
	public boolean[] usedByCurrPicS1 = null;
}
