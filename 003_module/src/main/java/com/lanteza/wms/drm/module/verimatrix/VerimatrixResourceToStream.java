package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream
{
	// -1: not set, the module fills in its defaults
	public String streamName = null;
	public String resourceId = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	/**
	 * The chunks-per-key fields default to 0, not -1 like the fields above.
	 */
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
