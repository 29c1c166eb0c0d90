/*
 * Clear and encrypted byte counts of one subsample, both zero by default.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
