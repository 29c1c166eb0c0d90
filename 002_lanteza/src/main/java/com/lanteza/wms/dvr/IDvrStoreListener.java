/*
 * Declares store lifecycle callbacks for create, init and destroy, storage loaded through a
 * manager, and storage deleted with its file system and a boolean.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStream);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStream);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager streamManager, IDvrStreamStore dvrStream);
	public void dvrStreamStorageDeleted(IDvrStreamStore newStore, IDvrFileSystem fileSystem, boolean deleted);
}
