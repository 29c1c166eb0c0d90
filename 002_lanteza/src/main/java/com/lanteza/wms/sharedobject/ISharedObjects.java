/*
 * Declares a container of shared objects keyed by name, exposing a WMSReadWriteLock through
 * getLock. Beside lookup, insertion and removal, it declares per-client calls across the
 * container, flush and load against a storage directory, and ISharedObjectNotify listener
 * registration with destroy, connect and disconnect notifications.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject so);
	/**
	 * removeInternal returns an ISharedObject for the name, where remove returns nothing.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectDestroy(ISharedObject obj);
	public void notifySharedObjectConnect(ISharedObject obj, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject obj, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
