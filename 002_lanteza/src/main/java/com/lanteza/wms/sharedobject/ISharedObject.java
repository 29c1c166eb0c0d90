/*
 * Declares the operations on one named shared object. Its slots hold AMF data, read with
 * getProperty and written either through typed setProperty overloads or through setSlotValue calls
 * that name the client making the change. The clients attached to it are listed as
 * SharedObjectClient entries. Around these sit messaging, persistence and locking, and each object
 * can be hung under an ISharedObjects container with setParent and read back with getParent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public int purge(int versionLimit);
	public void clear();
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void acquire();
	public void release();
	public boolean isPersistent();
	public int getVersion();
	public void deleteSlot(String slotName);
	public void deleteSlot(IClient client, String slotName);
	public AMFData getProperty(String slotName);
	public void setProperty(String slotName, boolean val);
	public void setProperty(String slotName, Date val);
	public void setProperty(String slotName, double val);
	public void setProperty(String slotName, long val);
	public void setProperty(String slotName, int val);
	public void setProperty(String slotName, String val);
	public void setProperty(String slotName, AMFData data);
	/**
	 * The byte[] overloads below carry the slot value undecoded, with an optional
	 * AMFDataContextDeserialize and optional extra AMFData beside it.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData data);
	public void setSlotValue(IClient client, String slotName, byte[] data);
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize deserializeContext);
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData extData);
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData extData, AMFDataContextDeserialize deserializeContext);
	public void writeSetValueError(IClient client, String name, boolean persistent, String soSlot, String errorMsg);
	public void writeDeleteError(IClient client, String name, boolean persistent, String soSlot, String errorMsg);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	/**
	 * send takes plain Java values through varargs, while sendInternal takes them already as
	 * AMFData, or as raw bytes from one client.
	 */
	public void send(String soMethod, Object... params);
	public void send(String soMethod);
	public void sendInternal(String soMethod, AMFData[] params);
	public void sendInternal(IClient client, String soMethod, byte[] data);
	public void sendInternal(IClient client, String soMethod, byte[] data, AMFDataContextDeserialize contextDeserialize);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void load();
	public void close();
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}
