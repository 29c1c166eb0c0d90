package com.lanteza.wms.mediareader.h264.atom;

// the track fragment header (tfhd) of one track in one movie fragment
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	/**
	 * True while the track still needs the mdat data start as its chunk offset; setMdatFileOffset
	 * adds it once and clears this.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
