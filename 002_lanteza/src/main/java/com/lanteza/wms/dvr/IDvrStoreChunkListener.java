/*
 * Declares before and after calls for chunk additions and for purges on a store; only the
 * after-purge call gets the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup range);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup range, List<DvrManifestEntry> purgedEntries);
}
