package com.lanteza.wms.transcoder.model;

import java.util.List;

/** What the decoder keeps of a source frame for its encoders: the SEI NAL units that are copied on. */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	/**
	 * Raw list, null until setSEINALUnits is called; readers of getSEINALUnits must allow for
	 * null.
	 */
	private List seiNALUnits = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}
}
