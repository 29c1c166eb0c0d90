/*
 * Keeps a registry of shared objects keyed by name, with a read/write lock around the map and a
 * separate monitor around the listener list. Lookups take the read lock, while changes take the
 * write lock. Listener callbacks for create and destroy fire only after the lock is released. Bulk
 * operations such as flush, disconnect and removeClient work on a copy of the values, so each
 * object is called without the lock held. When persistence is on, load walks the storage directory
 * through the inner FileProcessor and registers one object for each matching file whose name is
 * not yet known.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class SharedObjects.
 */
public class SharedObjects implements ISharedObjects
{
		
	/** The objects. */
	private Map objects;

	/** The persistent. */
	private boolean persistent;

	/** The listeners. */
	private List listeners;

	/** The storage dir. */
	private String storageDir;

	/** The lock. */
	private WMSReadWriteLock lock = null;

	/**
	 * Instantiates a new shared objects.
	 */
	public SharedObjects()
	{
		// A new collection starts non-persistent with no storage directory, so load returns at
		// once until setPersistent(true) is called.
		this.persistent = false;
		this.storageDir = null;
		
		// HashMap is not thread-safe on its own, so every read or change of this map in the class
		// goes through lock.
		objects = new HashMap();
		// Listeners are guarded by their own monitor rather than by lock, so registering a
		// listener never waits on map operations.
		listeners = new ArrayList();
        
		lock = new WMSReentrantReadWriteLock();
	}

	/**
	 * Instantiates a new shared objects.
	 * 
	 * @param persistent
	 *            whether the shared objects are persistent
	 */
	public SharedObjects(boolean persistent)
	{
		// The storage directory is still null here; setStorageDir must be called before load,
		// because FileProcessor passes it to new File, which throws NullPointerException on null.
		this.persistent = persistent;
		this.storageDir = null;
		
		objects = new HashMap();
		listeners = new ArrayList();
        
		lock = new WMSReentrantReadWriteLock();
	}

	/**
	 * Returns the same lock instance the methods below use, so a caller holding it blocks or is
	 * blocked by them.
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#size()
	 */
	@Override
	public int size()
	{
        // Stays 0 if the map access throws, since the exception is logged and swallowed below.
        int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown, so the caller only sees the default
			// result.
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(35 + 67, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 63) : ""), e);
        }
		finally
		{
			// Unlocking in finally releases the read lock even when the map access throws.
			lock.readLock().unlock();
		}
        return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#get(java.lang.String)
	 */
	@Override
	public ISharedObject get(String name)
	{
        // The result is null both when the name is unknown and when the lookup fails.
        ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(name);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(50 + 57, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 78)), e);
        }
		finally
		{
			lock.readLock().unlock();
		}
        return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getOrCreate(java.lang.String)
	 */
	@Override
	public ISharedObject getOrCreate(String name)
	{
        ISharedObject ret = null;
		// The write lock covers the whole check-then-insert, so concurrent callers asking for the
		// same new name all receive one instance.
		lock.writeLock().lock();
		try
		{
	        ret = (ISharedObject)objects.get(name);
	        if (ret == null)
	        {
	            // The new object gets the collection's persistent flag and storage directory as
	            // they are at this moment.
	            ret = new SharedObject(name, persistent, storageDir);
	            // The object is stored directly rather than through put, so no
	            // onSharedObjectCreate notification is sent on this path.
	            objects.put(name, ret);
	        	((SharedObject)ret).setParent(this);
	        }
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", -39 - 2), e);
        }
		finally
		{
			lock.writeLock().unlock();
		}
        return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getObjectNames()
	 */
	@Override
	public List<String> getObjectNames()
	{
		List ret = new ArrayList();
		lock.readLock().lock();
		try
		{
			// The key names are copied into a new list, so the caller can iterate it without the
			// lock; the order is the HashMap order, which is unspecified.
			ret.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(-58 - 50, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : ""), e);
        }
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Put.
	 * 
	 * @param name
	 *            the name
	 * @param so
	 *            the so
	 */
	@Override
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
	        // An existing entry under the same name is replaced, and no destroy notification is
	        // sent for the old object.
	        objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(50 - 12, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : ""), e);
        }
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject)so).setParent(this);
        // The parent is set and listeners are notified after the write lock is released; the cast
        // means a non-SharedObject argument is already stored when ClassCastException is thrown.
        notifySharedObjectCreate(so);
	}
	
	/**
	 * Removes the entry without notifying anyone and returns the removed object, or null if the
	 * name was absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
	        objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 121 + 124), e);
        }
		finally
		{
			lock.writeLock().unlock();
		}
        return ret;
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#remove(java.lang.String)
	 */
	@Override
	public void remove(String name)
	{
	    // Listeners hear about a destroy only when an object was actually removed, so removing an
	    // unknown name does nothing.
	    ISharedObject so = removeInternal(name);
	    if (so != null)
	    	notifySharedObjectDestroy(so);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(java.lang.String)
	 */
	@Override
	public boolean exists(String name)
	{
	    boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(102 + 99, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65)), e);
        }
		finally
		{
			lock.readLock().unlock();
		}
        return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	@Override
	public boolean exists(ISharedObject sharedObject)
	{
	    boolean ret = false;
		lock.readLock().lock();
		try
		{
			// containsValue scans every stored value with equals, so its cost grows with the
			// number of objects.
			ret = objects.containsValue(sharedObject);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(216 / 32, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : ""), e);
        }
		finally
		{
			lock.readLock().unlock();
		}
        return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#isPersistent()
	 */
	@Override
	public boolean isPersistent()
	{
		return persistent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#setPersistent(boolean)
	 */
	@Override
	public void setPersistent(boolean persistent)
	{
		// Read by getOrCreate, load and FileProcessor when they create objects.
		this.persistent = persistent;
	}

	/**
	 * Returns a snapshot of the current shared objects.
	 */
	private final List<ISharedObject> getObjects()
	{
	    // Copying the values under the read lock gives callers a snapshot that they can iterate
	    // after the lock is released.
	    List objectSet = new ArrayList();
		lock.readLock().lock();
		try
		{
			objectSet.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, ""), 15 * 41), e);
        }
		finally
		{
			lock.readLock().unlock();
		}
        return objectSet;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeClient(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void removeClient(IClient client)
	{
		// Each object is called outside the lock, so objects added or removed during the loop may
		// be missed or still visited.
		for (ISharedObject obj : getObjects())
		{
			obj.removeClient(client);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#flush()
	 */
	@Override
	public void flush()
	{
		for (ISharedObject obj : getObjects())
		{
			obj.flush();
		}
	}

	/**
	 * Gets the client updates.
	 * 
	 * @param client
	 *            the client
	 */
	public void getClientUpdates(IClient client)
	{
		// The cast requires every stored object to be a SharedObject; any other type throws
		// ClassCastException here.
		for (Object obj : getObjects())
		{
			SharedObject so = (SharedObject) obj;
			so.getClientUpdates(client);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#disconnect(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void disconnect(IClient client)
	{
		for (ISharedObject obj : getObjects())
		{
			obj.disconnect(client);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#addSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener)
    {
		synchronized(listeners)
        {
			// ArrayList allows duplicates, so a listener added twice is notified twice for each
			// event.
			listeners.add(listener);
        }
    }

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener)
    {
		synchronized(listeners)
        {
			// Only the first occurrence is removed, which matters if the listener was added more
			// than once.
			listeners.remove(listener);
        }
    }
    
	public void notifySharedObjectCreate(ISharedObject shObj)
	{
        ArrayList localListeners;
        synchronized(listeners)
        {
            // The listeners are copied under the monitor and called outside it. A callback can
            // therefore add or remove listeners without a ConcurrentModificationException, and a
            // listener removed mid-loop still receives the current event.
            localListeners = new ArrayList(listeners);
        }
		
		// Listeners are called in registration order; an exception from one propagates and skips
		// the rest.
		for (int i = 0; i < localListeners.size(); i++)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)localListeners.get(i);
			listener.onSharedObjectCreate(shObj);
		}
	}
    
    public void notifySharedObjectDestroy(ISharedObject shObj)
    {
        ArrayList localListeners;
        synchronized(listeners)
        {
            // Uses the same copy-then-call pattern as the create notification.
            localListeners = new ArrayList(listeners);
        }
		
		for (int i = 0; i < localListeners.size(); i++)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)localListeners.get(i);
			listener.onSharedObjectDestroy(shObj);
		}
    }

    
    public void notifySharedObjectConnect(ISharedObject shObj, IClient client)
    {
        ArrayList localListeners;
        synchronized(listeners)
        {
            // Same snapshot pattern; the client is passed through unchanged to each listener.
            localListeners = new ArrayList(listeners);
        }
		
		for (int i = 0; i < localListeners.size(); i++)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)localListeners.get(i);
			listener.onSharedObjectConnect(shObj,client);
		}
    }

    public void notifySharedObjectDisconnect(ISharedObject shObj, IClient client)
    {
        ArrayList localListeners;
        synchronized(listeners)
        {
            // Same snapshot pattern as notifySharedObjectConnect.
            localListeners = new ArrayList(listeners);
        }
		
		for (int i = 0; i < localListeners.size(); i++)
		{
			ISharedObjectNotify listener = (ISharedObjectNotify)localListeners.get(i);
			listener.onSharedObjectDisconnect(shObj, client);
		}
    }


	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getStorageDir()
	 */
	@Override
	public String getStorageDir()
	{
		return storageDir;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#setStorageDir(java.lang.String)
	 */
	@Override
	public void setStorageDir(String storageDir)
	{
		// Objects created afterwards take this value; load and FileProcessor both read it.
		this.storageDir = storageDir;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#load()
	 */
	@Override
	public void load()
	{
		// Without persistence, load does nothing and the storage directory is never touched.
		if (persistent == false)
			return;

		// FileProcessor reads the storage directory in its constructor, so the directory must be
		// set before this line.
		SharedObjects.FileProcessor processor = new FileProcessor(this);
		// The processor receives files through its onFile callback as FileUtils walks the
		// directory.
		FileUtils.traverseDirectory(new File(storageDir), processor);

	}

	/**
	 * The Class FileProcessor.
	 */
	class FileProcessor implements IFileProcess
	{
		
		/** The shared objects. */
		SharedObjects sharedObjects = null;
		
		/** The base path. */
		String basePath = "";
		
		/** The base path len. */
		int basePathLen = 0;

		/**
		 * Instantiates a new file processor.
		 * 
		 * @param sharedObjects
		 *            the shared objects
		 */
		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;
			// Building a File drops a trailing separator, for example turning "/data/so/" into
			// "/data/so" of length 8, so basePathLen + 1 later skips exactly the separator after
			// the base.
			this.basePath = new File(this.sharedObjects.getStorageDir()).getPath();
			this.basePathLen = this.basePath.length();
		}

		/**
		 * On file.
		 * 
		 * @param file
		 *            the file
		 */
		@Override
		public void onFile(File file)
		{
			// Directories and any other non-file entries are ignored.
			if (!file.isFile())
				return;

			String name = file.getPath();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// Only files whose path ends with the suffix returned by this call are turned into
			// shared objects.
			if (name.endsWith(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103), 17 * 57)))
			{
				try
				{
					// With base "/data/so" (length 8), the path "/data/so/sub/chat" plus a
					// four-character suffix becomes "sub/chat" plus that suffix after
					// substring(9), so names keep subdirectory parts with the platform separator.
					name = name.substring(basePathLen + 1).replace("", "");
					// strip the four-character file extension
					name = name.substring(0, name.length() - 4);
					
					// A name that is already registered is left alone, so load never replaces an
					// object that already exists.
					boolean exists = sharedObjects.exists(name);
					if (!exists)
					{
						try
						{
							ISharedObject so = new SharedObject(name, sharedObjects.persistent, sharedObjects.getStorageDir());
							// put also sets the parent and fires onSharedObjectCreate, so
							// listeners hear about each loaded object.
							sharedObjects.put(name, so);
				        	((SharedObject)so).setParent(sharedObjects);
						}
						catch (Exception pe)
						{
							// A failure creating one object is logged, and the traversal goes on
							// with the next file.
							WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
							int innerSeed = CommandInterfaceRequestEncoder$1.replace();
							logger.error(CommandInterfaceRequestEncoder$1.replace(innerSeed * 2 % innerSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110), 1 - -3), pe);
						}
					}					
				}
				catch (Exception e)
				{
					// This outer catch covers name extraction, for example a substring failure
					// when the path is shorter than the base prefix plus separator.
					WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
					int innerSeed = CommandInterfaceRequestEncoder$1.replace();
					logger.error(CommandInterfaceRequestEncoder$1.replace(innerSeed * 3 % innerSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83), 5 * 9), e);
				}
			}
		}

	}
	
}
