package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The in-memory manifest that manifest readers and repeaters fill from stored or received entries.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}

	/**
	 * Adds nothing to DvrManifestBase; it gives the manifest its own type, with or without a
	 * store.
	 */
	public DvrInternalManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
