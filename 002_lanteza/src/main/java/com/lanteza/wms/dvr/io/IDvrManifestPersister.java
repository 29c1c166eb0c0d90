/*
 * Declares saving a store's main manifest and records for a list of entries, and purging the
 * manifests of the containers in a sorted set.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> purgedContainers);
	public void persistMainManifest();
	public void persistManifestRecord(List<DvrManifestEntry> entries);
}
