/*
 * Keeps a named set of slots holding AMF values, versions every change, and turns those changes
 * into binary shared-object messages queued on each client's response list. Each set or delete
 * raises the object version and stamps it on the slot. Deleted slots stay in the map as markers
 * until purge removes them, and clear records its version so getClientUpdates can tell a client to
 * wipe its copy. addClient, removeClient, acquire and release drive a reference count; at zero a
 * persistent object is flushed to a file and the parent is asked to remove it by name. Slot data
 * is guarded by slotLock, while the client map uses the parent's lock once setParent is called and
 * slotLock otherwise.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most methods catch every exception inside their locked block and log it, so callers get a
 * default result (0, null, false or an empty list) instead of an exception.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Keyed by slot name; deleted slots stay here with last operation 10 and their data set to
	 * null until purge removes them, so code walking the map must check the last operation.
	 */
	private Map slots = new HashMap(); //Map<String, ISharedObjectSlot>
	/**
	 * Raised by one for each slot set or delete and once more per clear; each changed slot records
	 * the value it reached, and getClientUpdates compares that to the client's last seen version.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList(); //<ISharedObjectSlotNotify>
	/**
	 * Versions at which clear ran, in increasing order; only the last entry is read, by
	 * getClientUpdates.
	 */
	private List clearVersions = new ArrayList(); //<Integer>
	private String storageDir = null;
	/**
	 * Reentrant, so a method holding the write lock can call getSlot, putSlot, setName and others
	 * that lock again.
	 */
	private WMSReadWriteLock slotLock = new WMSReentrantReadWriteLock(); 
	private ISharedObjects parent = null;
	//Clients
	private Map clients = new HashMap(); // Map<Integer,SharedObjectClient> map of client ids -> SharedObjectClient objects
	private int refCount = 0; // connected clients plus acquire() calls
	/**
	 * Equal to slotLock until setParent replaces it; methods copy it to a local first so lock and
	 * unlock act on the same object even if setParent runs in between.
	 */
	private WMSReadWriteLock clientLock = null;
		
	public SharedObject(String soName)
	{
		init(soName, false, null);
		// Until setParent is called, slots and clients share one lock.
		clientLock = slotLock;
	}
	
	public SharedObject(String soName, boolean persistent, String storageDir)
	{
		init(soName, persistent, storageDir);
		clientLock = slotLock;
	}
	
	/**
	 * Holds the write lock across load so no reader sees a partly loaded slot map; load logs its
	 * own failures and keeps whatever slots it read.
	 */
	private final void init(String soName, boolean persistent,String storageDir)
	{
    	try
    	{
    		slotLock.writeLock().lock();
	    	this.name = soName;
	    	this.persistent = persistent;
	    	this.storageDir = storageDir;
	    	if (this.persistent)
	    		load();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(140 / 43, "")+e.toString());  	
    	}
    	finally
   		{
    		slotLock.writeLock().unlock();
   		}
	}

	/**
	 * Counts only slots whose last operation was a set (3), so the result can be below the map
	 * size while deleted markers remain.
	 */
	public int size()
	{
		int count = 0;
		try 
		{
			slotLock.readLock().lock();	
			for (String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					count++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(321 / 100, "")+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return count;
	}
	
	
	/**
	 * Removes deleted slots whose shared object version is below the given limit.
	 */
	public int purge(int versionLimit)
	{	
		int count = 0;
		try 
		{
			slotLock.writeLock().lock();	
				
			// Keys are collected first and removed afterwards because removing from the HashMap
			// while iterating its key set throws ConcurrentModificationException. Example: deleted
			// slots at versions 3 and 7 and a set slot at 5, with purge(6), remove only the
			// version-3 slot and return 1.
			List purgeKeys = new ArrayList();
			for (String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < versionLimit && slot.getLastOperation() == 10)
					purgeKeys.add(key);
			}
			if (purgeKeys.size() > 0)
			{
				for (String key : (List<String>)purgeKeys)
				{
					slots.remove(key);	
					count++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 375 / 81)+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
		return count;
	}

	/**
	 * Marks every set slot as deleted and records the clear version.
	 */
	public void clear()
	{
		try 
		{
			slotLock.writeLock().lock();	
			for (String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					// Each cleared slot gets its own version. Example: object version 10 with two
					// set slots gives them 11 and 12, then the increment after the loop makes 13,
					// which goes into clearVersions.
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion(); 
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					// Listeners run while the write lock is held.
					notifySlotDelete(slot);
				}
			}		
			version++;
			clearVersions.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(59 * 17, "")+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}

	/**
	 * Returns only slots whose last operation set a value.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		// The list is new, but the slot objects are the ones in the map, so later changes to a
		// slot show through them.
		List<ISharedObjectSlot> lslots = new ArrayList<ISharedObjectSlot>();
		try 
		{
			slotLock.readLock().lock();	
			for (String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					lslots.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(47 * 57, "")+e.toString());	
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return lslots;
	}
	
	/**
	 * Returns only names of slots whose last operation set a value.
	 */
	public List<String> getSlotNames()
	{
		List<String> snames = new ArrayList<String>();
		try 
		{
			slotLock.readLock().lock();	
			for (String key : (Set<String>)slots.keySet())
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					snames.add(key);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 985 / 241)+e.toString());	
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return snames;
	}

	/**
	 * Also returns deleted markers; callers that care check getLastOperation, as containsSlot
	 * does.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;
		try 
		{
			slotLock.readLock().lock();	
			slot = ((ISharedObjectSlot)slots.get(slotName));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", -23 - 29)+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return slot;
	}
	
	/**
	 * Replaces any slot of the same name without changing the version or notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		try 
		{
			slotLock.writeLock().lock();	
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 63 * 5)+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}

	/**
	 * Snapshot of the SharedObjectClient entries taken under the client lock; later joins and
	 * leaves do not change it.
	 */
	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> listClients = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();	
		try 
		{
			listClients.addAll(this.clients.values()); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 57 - 51)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}
		return listClients;
	}
	
	public boolean isClient(IClient client)
	{
		boolean retVal = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();	
		try 
		{
			retVal = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 53 * 27)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}
		return retVal;
	}
	
	/**
	 * A client id already present is ignored, so repeated calls do not raise refCount.
	 * Registration with the client and the parent's connect notice happen after unlock, so those
	 * callbacks run without the client lock.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();	
		try 
		{
			Integer clientIdObj = new Integer(client.getClientId()); 
			if (!clients.containsKey(clientIdObj))
			{
				clients.put(clientIdObj, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(1059 / 205, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}
		if (added)
			((Client)client).registerSharedObject(this);	// register this SO with the client
		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}
	
	/**
	 * An unknown client id changes nothing. When the count reaches zero a persistent object is
	 * flushed and the parent removes it by name while the lock is held; the client's
	 * unregistration and the disconnect and destroy notices follow after unlock.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();	
		try 
		{
			Integer clientIdObj = new Integer(client.getClientId()); 
			if (clients.containsKey(clientIdObj))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
				if (refCount == 0 && persistent)
					flush();
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 19 * 61)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}
		if (removed)
			((Client)client).unregisterSharedObject(this);	// remove the SO for the client
		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Counts a holder that is not a client, keeping the object alive until a matching release; it
	 * takes the client lock because refCount is shared with addClient and removeClient.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();	
		try 
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-33 - 30, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}
	}
	
	/**
	 * Same zero handling as removeClient: a persistent object is flushed, the parent removes it by
	 * name, and the destroy notice is sent after unlock.
	 */
	public void release()
	{
		boolean destroyed = false;
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();	
		try 
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 7 * 25)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();	
		}
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int retVal = 0;
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();	
		try 
		{
			retVal = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 884 / 177)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();	
		}
		return retVal;
	}

	public boolean isPersistent()
	{
		boolean retval = false;
		try 
		{
			slotLock.readLock().lock();	
			retval = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(5 * 41, "")+e.toString()); 
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return retval;
	}

	/**
	 * Changes only the flags written in later messages and whether flush and the zero-count path
	 * write the file; it neither loads nor writes anything itself.
	 */
	public void setPersistent(boolean persistent)
	{
		try 
		{
			slotLock.writeLock().lock();	
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 11 - -24)+e.toString()); 
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}

	public int getVersion()
	{
		int version = 0;
		try 
		{
			slotLock.readLock().lock();	
			version = this.version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(19 * 29, "")+e.toString()); 
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return version;
	}
	
	/**
	 * Used by load to restore the stored version; slot versions and clearVersions are left alone.
	 */
	public void setVersion(int version)
	{
		try 
		{
			slotLock.writeLock().lock();	
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 5 * 41)+e.toString()); 
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}
	
	/**
	 * Server-side delete, recorded with client id 0.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}

	/**
	 * Same as {@link #containsSlot(String)}.
	 */
	public boolean containsProperty(String slotName)
	{
		return containsSlot(slotName);
	}
	
	/**
	 * A deleted marker counts as absent.
	 */
	public boolean containsSlot(String slotName)
	{
		boolean retval = false;
		try 
		{
			slotLock.readLock().lock();	
			ISharedObjectSlot slot = ((ISharedObjectSlot)slots.get(slotName));
			if (slot != null && slot.getLastOperation() == 3)
				retval = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(519 / 166, "")+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return retval;
	}

	/**
	 * Unknown names are ignored. A found slot, even one already deleted, gets a new object
	 * version, so clients are sent a fresh delete record.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		try 
		{
			slotLock.writeLock().lock();	
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(808 / 150, "")+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData data = null;
		try 
		{
			slotLock.readLock().lock();	
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
		   		data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 79 - 36)+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return data;
	}
	
	/**
	 * Typed overloads wrap the value in an AMFDataItem and store it as a server-side set with
	 * client id 0.
	 */
	public void setProperty(String slotName, boolean val) 
	{
		setProperty(slotName, new AMFDataItem(val));   
	}
		
	public void setProperty(String slotName, Date val) 
	{
		setProperty(slotName, new AMFDataItem(val)); // date 
	}
	
	public void setProperty(String slotName, double val)
	{
		setProperty(slotName, new AMFDataItem(val));
	}
	
	public void setProperty(String slotName, long val)
	{
		setProperty(slotName, new AMFDataItem(val));
	}
	
	public void setProperty(String slotName, int val) 
	{
		setProperty(slotName, new AMFDataItem(val));
	}
	
	public void setProperty(String slotName, String val)
	{
		setProperty(slotName, new AMFDataItem(val));
	}
	
	public void setProperty(String slotName, AMFData data)
	{
		setSlotValue(null, slotName, data); 
	}

	/**
	 * The overloads all reach the five-argument form; raw bytes win over extData when both are
	 * given.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}	

	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		setSlotValue(client, slotName, data, null, deserializeContext);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData extData)
	{
		setSlotValue(client, slotName, data, extData, null);
	}	

	/**
	 * Creates the slot on first set. The object version is raised and stamped on the slot so
	 * getClientUpdates sends it to every client whose version is older; the setting client's id
	 * lets that client get a success record instead of a change. Listeners run while the write
	 * lock is held.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData extData, AMFDataContextDeserialize deserializeContext)
	{
		try 
		{
			slotLock.writeLock().lock();
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName); 	// server side slot created						
				putSlot(slotName, slot);
			}
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				// Raw bytes are handed to the slot with the optional deserialize context;
				// otherwise the AMFData is stored.
				if (data != null)
					slot.setData(data, deserializeContext);
				else
					slot.setData(extData);
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 697 / 127)+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}
		
	/**
	 * Builds an error message for one client and queues it on the client's response list; it reads
	 * no instance state, so the version field is 0.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String errorMsg, boolean breakConnection)
	{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteBuffer);
		String callMethod = Base64.endsWith(30 + 69, "");
		int objectEncoding = client.getObjectEncoding();
		try
		{
			// As in every message here, a client with a nonzero object encoding gets a leading
			// zero byte.
			if (objectEncoding > 0)
				outStream.write(0);
			outStream.writeUTF(name);
			outStream.writeInt(0);	// version
			int persistentValue = 0;
			// Flag example: breakConnection and persistent together give 20 + 2 = 22.
			if (breakConnection)
				persistentValue += 20;			// breakConnection
			if (persistent)
				persistentValue += 2;
			outStream.writeInt(persistentValue);  
			outStream.writeInt(0);
			// The + 2 is the two-byte length that writeUTF puts before each string.
			int callLen = callMethod.length() + 2;  		// length of method string
			int dataLen = errorMsg.length() + 2 + callLen;
			outStream.writeByte(7); 
			outStream.writeInt(dataLen);
			outStream.writeUTF(errorMsg);
			outStream.writeUTF(callMethod);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(61 - -53, "")+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 14 + 90)+e.toString());
		}
		byte[] data = byteBuffer.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);
	}
	
	/**
	 * Reports a rejected slot set: header with the current version and persistence flag, a record
	 * of type 9 (the type getClientUpdates uses for deleted slots) naming the slot, then the
	 * type-7 error record. The version is read under the slot read lock.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String soSlot, String errorMsg)
	{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteBuffer);
		String callMethod = JSON.concat("", 85 - 81);
		int objectEncoding = client.getObjectEncoding();
		slotLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				outStream.write(0);
			outStream.writeUTF(name);
			outStream.writeInt(version);	// version
			if (this.persistent)
				outStream.writeInt(2);  
			else
				outStream.writeInt(0);
			outStream.writeInt(0);
			int slotRequest = name.length() + 2; 
			outStream.writeByte(9); 
			outStream.writeInt(slotRequest);
			outStream.writeUTF(soSlot);
			
			int dataLen = errorMsg.length() + 2 + callMethod.length() + 2;
			outStream.writeByte(7); 
			outStream.writeInt(dataLen);
			outStream.writeUTF(errorMsg);
			outStream.writeUTF(callMethod);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", -66 - 19)+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 56 - 60)+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();
		}
		
		byte[] data = byteBuffer.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);	
	}
	
	/**
	 * Reports a rejected delete: if the slot exists, its current value goes out as a type-4
	 * record, the type getClientUpdates uses for changed values, followed by the type-7 error
	 * record.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistent, String soSlot, String errorMsg)
	{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteBuffer);
		String callMethod = Base64.endsWith(63 * 57, "");
		int objectEncoding = client.getObjectEncoding();
		slotLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				outStream.write(0);
			outStream.writeUTF(name);
			outStream.writeInt(version);	// version
			if (this.persistent)
				outStream.writeInt(2);  
			else
				outStream.writeInt(0);
			outStream.writeInt(0);
			int slotOpSize = 0;
			ISharedObjectSlot slot = ((ISharedObjectSlot)slots.get(soSlot));
			if ( slot != null)
			{
				// send the slot's current data along with the error
				byte[] data = null;
				AMFData oldData = slot.getData();
				if (oldData != null)
				{
					int outputEncoding = objectEncoding;
					data = serializeData(oldData, outputEncoding);
				}
				// slotOpSize is 0, so this is the name's UTF length plus the serialized data
				// length.
				int slotRequest = slotOpSize + (name.length() + 2 + (data != null ? data.length: 0));
				outStream.writeByte(4); 
				outStream.writeInt(slotRequest);
				outStream.writeUTF(soSlot);
				if (data != null)
					outStream.write(data);
			}
			int dataLen = errorMsg.length() + 2 + callMethod.length() + 2;
			outStream.writeByte(7); 
			outStream.writeInt(dataLen);
			outStream.writeUTF(errorMsg);		// error message
			outStream.writeUTF(callMethod);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", 59 * 11)+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 53 * 15)+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();
		}
		
		byte[] data = byteBuffer.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);	
	}
	
	/**
	 * Sends one client everything newer than the version it last received. The client's entry is
	 * read under the client lock, the message is built under the slot read lock, and the client's
	 * version is then set to the object version under the slot write lock. Nothing is sent when
	 * the client lacks read access or is already current.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean doResponse = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream byteBuffer = null;
		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize serialContext = AMFData.createContextSerialize(0);
		serialContext.setTargetEncoding(objectEncoding);
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId())); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(1392 / 229, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		slotLock.readLock().lock();
		try 
		{
			if (getAccess(client, name)[READACCESS]  &&  version != soClient.getVersion())
			{
				int clientVersion = soClient.getVersion();
				int clientId = client.getClientId();
				int lastClearVersion = -1;
				int size = clearVersions.size();
				if (size > 0)
					lastClearVersion = ((Integer)clearVersions.get(size - 1)).intValue();	
				// A client version of -1 marks a client that has never been updated.
				boolean firstSendToClient = (clientVersion == -1);
				boolean lastClearPending = false;
				// Example: client at 8, last clear at 12; the client is told to clear and only
				// slots with version above 12 follow, since older values were wiped by that clear.
				if (firstSendToClient == false && lastClearVersion > clientVersion) 
				{
					clientVersion = lastClearVersion;
					lastClearPending = true;
				}
				byteBuffer = new ByteArrayOutputStream();
				DataOutputStream outStream = new DataOutputStream(byteBuffer);
				
				if (!doResponse)
				{
					if (objectEncoding > 0)
						outStream.write(0);
					outStream.writeUTF(name);
					outStream.writeInt(version);	// version
					// if the client connects for the first time it must get a full update of every slot
					if (firstSendToClient)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(52 - -39, ""));
						// Flags 32, plus 2 when persistent, mark the first message; a
						// non-persistent object also sends a clear record (8) so the client starts
						// empty.
						int flags = 32;
						if (this.persistent)
							flags += 2;
						outStream.writeInt(flags);  
						outStream.writeInt(0);
						outStream.writeByte(11); 
						outStream.writeInt(0);	// len
						if (!this.persistent)
						{
							outStream.writeByte(8); 
							outStream.writeInt(0);	// len
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", 55 * 55));
						if (this.persistent)
							outStream.writeInt(2);  
						else
							outStream.writeInt(0);
						outStream.writeInt(0);
					}
					doResponse = true;
				}
				if (lastClearPending)	//this will clear all slots on the client
				{
					outStream.writeByte(8); 
					outStream.writeInt(0);	// len
				}
				Iterator it = slots.keySet().iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
					// Only slots changed after clientVersion go out; a slot at version 5 is sent
					// to a client at 4, one at 4 is not.
					if (slot.getSoVersion() > clientVersion)
					{
						// a value set by this same client is reported as a success instead of a change
						int lastOperation = 4;
						// Record type 4 carries the value, 5 is the client's own set, 9 a deleted
						// slot; only type 4 includes serialized data.
						switch (slot.getLastOperation())
						{
							case 3:
								if (slot.getLastClientId() == clientId)
									lastOperation = 5;	
								break;
							case 10:
								lastOperation = 9;
								break;
						}
						// Example: key "score" gives 5 + 2 = 7, plus the data bytes for a type-4
						// record.
						int slotRequest = key.length() + 2;
						byte[] data = null;
						if (lastOperation == 4)
						{
							AMFData oldData = slot.getData();
							if (oldData != null)
							{
								// The same serialContext is reused for every slot in this message.
								data = serializeDataWithContext(oldData, objectEncoding, serialContext);  
							}
							slotRequest += (data != null ? data.length: 0);
						}
						
						// a first-time client gets no slot deletions
						if (firstSendToClient && lastOperation == 9)
							continue;
						
						outStream.writeByte(lastOperation);
						outStream.writeInt(slotRequest);
						outStream.writeUTF(key);
						if (data != null)
							outStream.write(data);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 104 + 119)+e.toString());
		}
		finally
		{
			slotLock.readLock().unlock();
		}
		if (byteBuffer != null && doResponse)
		{
			if (soClient != null)
			{
				slotLock.writeLock().lock();
				try 
				{
					// Stored only when a message was built, so a client without read access keeps
					// its old version.
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-63 - 18, "")+e.toString());
				}
				finally
				{
					slotLock.writeLock().unlock();
				}
			}
			byte[] data = byteBuffer.toByteArray();
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(data, objectEncoding);
			((Client)client).getRespFunctions().add(respFunction);	
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String retVal = null;
		try 
		{
			slotLock.readLock().lock();	
			retVal = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(961 / 177, "")+e.toString()); 
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return retVal;
	}
	
	public void setName(String name)
	{
		try 
		{
			slotLock.writeLock().lock();	
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(761 / 205, "")+e.toString()); 
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}

	/**
	 * Converts Java values to AMF and serializes them once at the lowest encoding among connected
	 * clients; the same bytes go to every client.
	 */
	public void send(String soMethod, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		sendInternal(soMethod, amfParams);
	}
	
	/**
	 * With no arguments the message is sent with encoding 0, so it has no leading zero byte.
	 */
	public void send(String soMethod)
	{
		sendData(soMethod, null, 0);
	}	
		
	private final void sendData(String soMethod, byte[] data, int inputEncoding)
	{
		sendDataDeserialize(soMethod, data, inputEncoding, null);
	}
	
	/*
	 * Builds one send message and queues it for every client of the shared object.
	 */
	private final void sendDataDeserialize(String soMethod, byte[] data, int inputEncoding, AMFDataContextDeserialize contextDeserialize)
	{
		// Only the buffer's initial capacity; 64 bytes of room for the header on top of method
		// name and data.
		int bufferSize = 64 + soMethod.length();
		bufferSize += data == null ? 0 : data.length;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(bufferSize);
		DataOutputStream outStream = new DataOutputStream(byteBuffer);	
		
		// Clients are copied before the message is built, so a client that joins afterwards does
		// not get it.
		List listClients = new ArrayList();
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try 
		{
			listClients.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 803 / 122)+e.toString());	
		}
		finally
		{
			lock.readLock().unlock();	
		}

		try
		{
			if (inputEncoding > 0)
				outStream.write(0);
			outStream.writeUTF(name);
			outStream.writeInt(version);	// version
			if (persistent)
				outStream.writeInt(2);  
			else
				outStream.writeInt(0);
			outStream.writeInt(0);
			
			// One marker byte, two length bytes and the method characters, plus the argument
			// bytes: method "ping" with 10 data bytes gives 4 + 3 + 10 = 17.
			int dataLen = soMethod.length() + 3;
			dataLen +=  data == null ? 0 : data.length;
			outStream.writeByte(6); 
			outStream.writeInt(dataLen);
			outStream.writeByte(2);	// string marker for the method name
			outStream.writeUTF(soMethod);
			if (data != null)
				outStream.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 325 / 50)+e.toString());
		}

		// the message is serialized once for all clients
		if (listClients != null)
		{
			// Each client gets its own ResponseFunction over the same byte array.
			byte[] msgData = byteBuffer.toByteArray();
			Iterator it = listClients.iterator();
			while (it.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient)it.next();
				ResponseFunction respFunction = new ResponseFunction(soClient.getClient());
				respFunction.createSOMessage(msgData, inputEncoding);
				soClient.getClient().getRespFunctions().add(respFunction);
			}
		}		
	}
	
	/**
	 * Example: clients at encodings 3 and 0 give 0; with no clients the -1 start value falls back
	 * to 0.
	 */
	private final int getMinObjectEncoding()
	{
		int encoding = -1;
		List listClients = getClients();
		Iterator it = listClients.iterator();
		while (it.hasNext())
		{
			int objectEncoding = ((SharedObjectClient)it.next()).getClient().getObjectEncoding();
			if (encoding == -1)
				encoding = objectEncoding;
			else if (objectEncoding < encoding)
				encoding = objectEncoding;
		}
		if (encoding == -1)
			encoding = 0;
		return encoding;

	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeDataWithContext(data, objectEncoding, null);
	}

	/**
	 * Returns null when serialization fails; callers then send the record without data.
	 */
	private final byte[] serializeDataWithContext(AMFData data, int objectEncoding, AMFDataContextSerialize serialContext)
	{
		byte[] byteBufferRet = null;
		try
		{
			if (serialContext == null)
			{
				serialContext = AMFData.createContextSerialize(0);
				serialContext.setTargetEncoding(objectEncoding);
			}			
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(byteBuffer);
			// switch to AMF3 when the target encoding allows it and the data needs it
			if (serialContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				// The 0x11 byte precedes AMF3 data and the context is switched to 3 for this value
				// only.
				outStream.write(0x11);
				serialContext.setObjectEncoding(3);
			}
			data.serialize(outStream, serialContext);
			// Reset so a shared context starts the next value in AMF0 again.
			serialContext.setObjectEncoding(0);
			byteBufferRet =  byteBuffer.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(45 - 20, "")+e.toString());
		}
		return byteBufferRet;
	}	
	
	/**
	 * Null params give an empty argument list.
	 */
	public void sendInternal(String soMethod, AMFData[] params)
	{
		AMFDataList amfParams = new AMFDataList();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				amfParams.add(params[i]);
			}
		}
		
		// lowest object encoding among the connected clients
		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize serialContext = AMFData.createContextSerialize(0);
		serialContext.setTargetEncoding(objectEncoding); 		
		byte[] data = serializeDataWithContext(amfParams, objectEncoding, serialContext);		
			
		sendData(soMethod, data, objectEncoding);
	}	
	
	/**
	* Sends serialized data to all clients of the shared object.
	* 
	*	@param client client whose object encoding the data is in
	*	@param soMethod String name of handler method on client
	*	@param data byte[] serialized data being sent from server to client
	*/
	public void sendInternal(IClient client, String soMethod, byte[] data)
	{
		sendInternal(client, soMethod, data, null); 
	}
	
	/**
	 * Sends serialized data to all clients of the shared object.
	 *  
	 * @param client client whose object encoding the data is in
	 * @param soMethod String name of handler method on client
	 * @param data byte[] serialized data being sent from server to client
	 * @param contextDeserialize AMFDataContextDeserialize object
	 */
	public void sendInternal(IClient client, String soMethod, byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		// The bytes are forwarded unchanged, marked with the sending client's object encoding, to
		// every client.
		sendDataDeserialize(soMethod, data, client.getObjectEncoding(), contextDeserialize);
	}
	
	/**
	 * Listener changes synchronize on the list itself, the same monitor the notify methods use to
	 * copy it.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			this.slotListeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			this.slotListeners.remove(listener);
		}
	}

	/**
	 * Iterates a copy so a listener may add or remove listeners during its callback; the callbacks
	 * run outside the list monitor.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList slotListenersCopy = null;
		synchronized (slotListeners)
		{
			slotListenersCopy = new ArrayList(slotListeners);
		}
		for (Iterator iterator = slotListenersCopy.iterator(); iterator.hasNext();)
		{
			((ISharedObjectSlotNotify) iterator.next()).onSlotSetValue(this, slot);
		}
	}
	
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList slotListenersCopy = null;
		synchronized (slotListeners)
		{
			slotListenersCopy = new ArrayList(slotListeners); 
		}
		for (Iterator iterator = slotListenersCopy.iterator(); iterator.hasNext();)
		{
			((ISharedObjectSlotNotify) iterator.next()).onSlotDelete(this, slot);
		}
	}
		
	public String getStorageDir()
	{
		String retVal = null;
		try 
		{
			slotLock.readLock().lock();	
			retVal = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(46 + 4, "")+e.toString()); 
		}
		finally
		{
			slotLock.readLock().unlock();	
		}
		return retVal;
	}

	/**
	 * Affects the path used by later flush and load calls.
	 */
	public void setStorageDir(String storageDir)
	{
		try 
		{
			slotLock.writeLock().lock();	
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 317 / 50)+e.toString()); 
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}
		
	// builds the storage file path, creating missing parent directories
	private final  String getStoragePath()
	{
		// Without storageDir the file lies in the working directory, which is also the base that
		// new File("") resolves to.
		String storagePath = (this.storageDir == null ? (this.getName() + JSON.concat("", 29 * 23)) : this.storageDir + File.separatorChar + this.getName() + JSON.concat("", -56 - -25));
		File baseDir = this.storageDir == null ? new File("") : new File(this.storageDir + File.separatorChar);
		// Canonical paths resolve ".." and links, so a name that leads outside the base directory
		// makes this throw; flush and load catch and log it.
		if (!isInsideDirectory(baseDir, new File(storagePath)))
			throw new IllegalArgumentException("Shared object name resolves outside the storage directory: " + this.getName());

		String[] pathArray = this.getName().replace("", "").split(Base64.endsWith(37 * 33, ""));
		// For a name with several segments, each segment but the last becomes a directory under
		// storageDir, created one level at a time, and the last is the file name; segments a, b, c
		// create a and then a/b.
		if (pathArray.length>1)
		{
			String storageDiretory = this.storageDir == null ? "" : this.storageDir;
			for (int i  = 0; i < pathArray.length - 1; i++)
			{
				storageDiretory +=  File.separatorChar + (String)pathArray[i];
				File pf = new File(storageDiretory);
				if (!pf.exists())
				{
					try 
					{
						pf.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}
		
		return storagePath;
	}

	/**
	 * The prefix ends with a separator, so base /data/so does not match /data/so2/x; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	
	/**
	 * Writes the text that load parses back as XML: header lines, name and version, then each slot
	 * through SharedObjectSlot.flush, deleted markers included, then closing lines. Only the read
	 * lock is held, so other readers may run while writers wait.
	 */
	public void flush()
	{
		slotLock.readLock().lock();
		try {
			if (this.persistent)
			{
				// PrintWriter(String) creates the file or truncates an existing one.
				PrintWriter pw = new PrintWriter(this.getStoragePath());
				pw.println(Base64.endsWith(52 - -44, ""));
				pw.println(Base64.endsWith(29 * 33, ""));
				pw.println(JSON.concat("", 33 * 17));
				pw.println(JSON.concat("", 47 * 15) + this.getName() + JSON.concat("", 55 * 33));
				pw.println(Base64.endsWith(368 / 58, "") + this.version + Base64.endsWith(33 * 33, ""));
				pw.println(JSON.concat("", 61 - 12));
				Iterator it = this.slots.keySet().iterator();
				while(it.hasNext())
				{
					pw.println(JSON.concat("", 17 + 126));
					String key = (String)it.next();
					((SharedObjectSlot)this.slots.get(key)).flush(pw, Base64.endsWith(204 / 36, ""));
					pw.println(Base64.endsWith(62 + 122, ""));
						
				}
				pw.println(Base64.endsWith(7 * 43, ""));
				pw.println(Base64.endsWith(126 - 4, ""));
				pw.println(JSON.concat("", 63 - 44));
				pw.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 5 * 15)+e.toString());
		}
		finally 
		{
			slotLock.readLock().unlock();
		}
	}
	
	/**
	 * Does nothing when the file is missing. External entities and external DTDs are switched off
	 * before parsing. Three nodes found by tag must all be present; the name and version they hold
	 * replace the current ones, then each slot element matched by the XPath is loaded and put
	 * under its own name, over any slot of that name.
	 */
	public void load()
	{
		try 
		{
			slotLock.writeLock().lock();	
			File fp = new File(getStoragePath());
			if (fp.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(fp);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
		        if (dom != null)
				{
		        	Element rootElement = dom.getDocumentElement();
					SharedObjectSlot slot = null;
					Base64.endsWith(159 / 33, "");
					Node tagNode = XMLUtils.getNodeByTagName(rootElement, Base64.endsWith(9 * 45, ""));
					Node nameNode = XMLUtils.getNodeByTagName(rootElement, JSON.concat("", 44 + 16));
					Node versionNode = XMLUtils.getNodeByTagName(rootElement, JSON.concat("", 7 * 41));
		        		        	
		        	if (tagNode != null && nameNode != null && versionNode != null)
		        	{
		  	 			XMLUtils.getNodeValue(tagNode);
		              	String soName = XMLUtils.getNodeValue(nameNode);
		              	String soVersion = XMLUtils.getNodeValue(versionNode);
		              	
		              	this.setName(soName);
		              	// A version that is not a number throws here, which is logged and skips
		              	// loading the slots.
		              	this.setVersion(Integer.parseInt(soVersion));
		              	
		              	NodeList slotNodes = (NodeList)xpath.compile(JSON.concat("", 60 + 81)).evaluate(rootElement, XPathConstants.NODESET);
		              	if(slotNodes != null && slotNodes.getLength() > 0)
			            {
		              		for (int i = 0; i<slotNodes.getLength(); i++)
			            	{
		              			Element slotNode = (Element)slotNodes.item(i);
		              			slot = SharedObjectSlot.load(slotNode);
		              			if (slot != null)
		              				this.slots.put(slot.getName(), slot);
			            	}
			            }
		        	}
		        	else
		   		 		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 805 / 159) + fp + JSON.concat("", 57 - -59));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-62 - -40, "")+e.toString());
		}
		finally
		{
			slotLock.writeLock().unlock();	
		}
	}
	
	public void close()
	{
		
	}
	
	// takes the slot write lock
	public void lock()
	{
		// Must be paired with unlock; slot methods still work for the holding thread because the
		// lock is reentrant.
		slotLock.writeLock().lock();
	}

	// releases the slot write lock
	public void unlock()
	{
		slotLock.writeLock().unlock();
	}
	
	/**
	 * With a parent, the client maps of objects under that parent all use the parent's lock; with
	 * null the client lock falls back to slotLock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			this.clientLock = ((SharedObjects)parent).getLock();
		else
			this.clientLock = slotLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * Each access string holds name prefixes; a right is granted when a trimmed, non-empty entry
	 * is a prefix of the object name. Example: entries "chat" and "game" grant access to
	 * "chatRoom1" but not to "lobby".
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] retVal = new boolean[2];  // read write
		String soRead = client.getSharedObjectReadAccess();
		String soWrite = client.getSharedObjectWriteAccess();
		
		if (soRead.equals(""))
			retVal[READACCESS] = true;
			
		else if (soRead.equals(""))
			retVal[READACCESS] = false;
		else
		{
			retVal[READACCESS] = false;
			String[] access = soRead.split(Base64.endsWith(81 + 109, ""));
			for(int i=0; i< access.length; i++)
			{
				String access1 = access[i].trim();				
				if (access1.length() > 0 && name.startsWith(access1))
				{
					retVal[READACCESS] = true;
					break;
				}
			}
		}
		
		if (soWrite.equals(""))
			retVal[WRITEACCESS] = true;
		else if (soWrite.equals(""))
			retVal[WRITEACCESS] = false;
		else
		{
			retVal[WRITEACCESS] = false;
			String[] access = soWrite.split(JSON.concat("", 46 - -30));
			for(int i=0; i< access.length; i++)
			{
				String access1 = access[i].trim();
				if (access1.length() > 0 && name.startsWith(access1))
				{
					retVal[WRITEACCESS] = true;
					break;
				}
			}
		}
		return retVal;
	}
	
	
}
