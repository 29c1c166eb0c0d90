package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recording store: entries added while recording are written to the store's
 * container manifests, and the store's settings to its main manifest when they change.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister manifestPersister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister manifestPersister)
	{
		super(store);
		this.manifestPersister = manifestPersister;
	}

	@Override
	public void refreshManifest()
	{
		// Skipped when disableManifestRefresh is set or there is no persister; without a persister
		// the manifest lives only in memory.
		if (!disableManifestRefresh && manifestPersister != null)
			manifestPersister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries go into memory before they are persisted, so if persisting throws, they are
		// still in the manifest.
		super.addToManifest(entries);
		if (manifestPersister != null)
			manifestPersister.persistManifestRecord(entries);
	}
}
