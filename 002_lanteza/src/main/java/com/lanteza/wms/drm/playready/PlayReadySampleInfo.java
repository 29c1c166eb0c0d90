/*
 * Public fields for one sample's encryption settings, IV and subsamples, all unset by default.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
