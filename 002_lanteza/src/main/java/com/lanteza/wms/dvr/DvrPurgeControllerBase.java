/*
 * Purges store entries older than the DVR window as new times arrive, checking at most once per
 * PURGE_INTERVAL of DVR time. init must come first: it keeps the store and sets the window to its
 * seconds times 1000.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps a store's recording within its DVR window: as the current DVR time advances, the entries
 * older than the window are purged from the store.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	public static final long PURGE_INTERVAL = 1000L;

	protected IDvrStreamStore dvrStore = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = -1;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore dvrStore)
	{
		this.dvrStore = dvrStore;
		this.dvrWindowSize = dvrStore.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		// Without a store or a positive window, only the time is recorded.
		if (dvrStore == null || dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
			return;
		// A 60 s window gives 60000; at time 125000 the cut-off is 65000, and the next check waits
		// until 126000 even if nothing below purges.
		long purgeTime = currentDvrTime - dvrWindowSize;
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;
		// Only a cut-off past the last one purges again.
		if (purgeTime <= lastPurgeTime)
			return;
		IDvrManifest manifest = dvrStore.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup range = manifest.getEntriesToPurge(purgeTime);
		dvrStore.purgeEntries(range);
		lastPurgeTime = purgeTime;
		lastDvrTimePurgeOccurred = currentDvrTime;
	}
}
