package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The in-memory manifest of a repeater store, filled with the entries received from the origin.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Adds no behaviour to DvrManifestBase.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
