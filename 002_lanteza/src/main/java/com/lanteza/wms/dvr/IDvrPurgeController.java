/*
 * Implemented by DvrPurgeControllerBase, which needs init before setCurrentDvrTime can purge.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrStore);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
