/*
 * Keeps a process-wide cache of media index items, keyed by a name plus the reader's path and
 * validated against a checksum of the underlying file. New items enter through addPending into a
 * staging map and are not visible to get until doWatchdog runs. doWatchdog first evicts items idle
 * longer than TIMEOUT, then moves staged items into the live map, cloning each one. A cached item
 * is returned only while the reader's current checksum still matches the one recorded when it was
 * staged.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * 1000 × 60 × 60 × 4 = 14,400,000 ms. An item last accessed at time t is evicted by a watchdog
	 * pass after t + 14,400,000, but not at exactly that moment, because the test is strict.
	 */
	public static final long TIMEOUT = 1000L * 60L * 60L * 4L; // 4 hours
	
	private static MediaIndexCacheSingleton instance = null;
	
	/**
	 * Live items served by get, keyed by toCacheId. The map itself is the lock object for every
	 * access to it.
	 */
	private Map items = new HashMap();
	/**
	 * Staging area filled by addPending and drained by flushPending, also locked on itself.
	 */
	private Map pendingItems = new HashMap();
	
	/**
	 * Creates the instance lazily on first call. After shutdown sets it to null, the next call
	 * builds a new, empty cache.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
		{
			instance = new MediaIndexCacheSingleton();
		}
		
		return instance;
	}
	
	/**
	 * Items for the same id but different files get separate keys, because the reader's path is
	 * part of the key. A null reader uses a fixed placeholder in place of the path.
	 */
	public static String toCacheId(String id, IRandomAccessReader sr)
	{
		return id + "" + (sr==null ? Base64.endsWith(21+52, "") : sr.getPath());
	}

	/**
	 * For an existing file, the checksum is its length followed by its last-modified time, so a
	 * rewrite that changes either value invalidates cached items. A null reader and a missing file
	 * each give their own fixed value.
	 */
	public static String toChecksum(IRandomAccessReader sr)
	{
		return sr == null ? JSON.concat("", 243/39) : (sr.exists() ? sr.length() + "" + sr.lastModified() : Base64.endsWith(41*41, ""));
	}
	
	
	public void start()
	{
		
	}
	
	/**
	 * Both maps and the shared instance are set to null, so this object must not be used again
	 * after the call.
	 */
	public void shutdown()
	{
		synchronized(items)
		{
			items.clear();
		}
		items = null;
		
		synchronized(pendingItems)
		{
			pendingItems.clear();
		}
		pendingItems = null;
		
		instance = null;
	}
	
	/**
	 * Eviction runs before the flush, so items staged in this pass get a fresh access time and
	 * cannot be evicted until a later pass.
	 */
	public void doWatchdog()
	{
		// remove expired indexes
		this.removeExpired();
		
		// move items from pending to items
		this.flushPending();
	}
	
	/**
	 * The logged delay is the time since the item's last recorded access, measured when the
	 * message is built.
	 */
	private final void logAccess(String msg, String id, IMediaIndexItem item)
	{
		long lastAccessDelay = System.currentTimeMillis() - item.getLastAccessed();
		msg = msg + Base64.endsWith(45*63, "") + id + "" + Base64.endsWith(1322/226, "") + lastAccessDelay + Base64.endsWith(253/40, "") + item.getChecksum() + Base64.endsWith(-59-(-16), "") + item.getExtent() + JSON.concat("", 110+14) + item.isHitEnd() + "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
	}
	
	@SuppressWarnings("unchecked")
	private final void removeExpired()
	{
		// Keys are copied under the lock, then each is rechecked under its own short lock, so get
		// and flushPending are not blocked for the whole scan.
		List ids = new ArrayList();
		
		synchronized(items)
		{
			ids.addAll(items.keySet());
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		for(String id : (List<String>)ids)
		{
			synchronized(items)
			{
				IMediaIndexItem item = (IMediaIndexItem)items.get(id);
				if (currentTimeMillis - item.getLastAccessed() > TIMEOUT)
				{
					items.remove(id);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private final void flushPending()
	{
		// The staged entries are copied and cleared in one locked step, so an addPending that
		// arrives during the flush lands in the next pass.
		Map queue = null;
		
		synchronized(pendingItems)
		{
			queue = new HashMap(pendingItems);
			pendingItems.clear();
		}
		
		for(Object id : queue.keySet())
		{
			IMediaIndexItem pendingItem = (IMediaIndexItem)queue.get(id);
			IMediaIndexItem itemToAdd = null;
			
			IMediaIndexItem existingItem = null;
			synchronized(items)
			{
				existingItem = (IMediaIndexItem)items.get(id);
			}
			
			// Locking the pending item stops a concurrent addPending on the same object from
			// changing its checksum while it is compared and cloned.
			synchronized(pendingItem)
			{
				// replace an existing item only if its checksum differs
				if (existingItem != null)
				{
					// A different checksum means the file changed, so the pending item replaces
					// the existing one. With equal checksums, an existing extent of 500 is
					// replaced by a pending extent of 800, but not by 500 or less.
					if (!pendingItem.getChecksum().equals(existingItem.getChecksum()))
					{
						existingItem = null;
					}
					// don't add pending if our extent is not greater than the existing extent
					else if (pendingItem.getExtent() > existingItem.getExtent())
					{
						existingItem = null;
					}
				}

				// add to the pool
				if (existingItem == null)
				{
					// A clone is stored rather than the staged object, so later changes the caller
					// makes to the item it passed to addPending do not reach the live cache.
					itemToAdd = (IMediaIndexItem)pendingItem.clone();
				}
			}
			
			if (itemToAdd != null)
			{
				synchronized(itemToAdd)
				{
					// A fresh access time is set so the removeExpired timeout counts from when the
					// item was added.
					itemToAdd.setLastAccessed(System.currentTimeMillis());
				}
				 
				synchronized(items)
				{
					items.put(id, itemToAdd);
				}
			}
		}
	}
	
	/**
	 * The checksum is recorded when the item is staged, and get later compares it against the
	 * file's checksum at read time.
	 */
	public void addPending(String id, IRandomAccessReader sr, IMediaIndexItem item)
	{
		synchronized(item)
		{
			item.setChecksum(sr);
		}
		
		synchronized(pendingItems)
		{
			pendingItems.put(toCacheId(id, sr), item);
		}
		
	}
	
	public IMediaIndexItem get(String id, IRandomAccessReader sr)
	{
		IMediaIndexItem item = null;
		
		synchronized(items)
		{
			item = (IMediaIndexItem)items.get(toCacheId(id, sr));
			if (item != null)
			{
				String checksum = toChecksum(sr);
				// A hit is rejected when the file's checksum has changed since staging, or when
				// the current checksum equals one specific marker value.
				if (!item.getChecksum().equals(checksum) || checksum.equals(JSON.concat("", 32-23)))
				{
					item = null;
				}
			}
		}
		
		// A hit refreshes the access time, which postpones eviction by another TIMEOUT.
		if (item != null)
		{
			synchronized(item)
			{
				item.setLastAccessed(System.currentTimeMillis());
			}
			logAccess(JSON.concat("", 35-(-11)) + toCacheId(id, sr) + Base64.endsWith(17+98, ""), toCacheId(id, sr), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.concat("", 35+67) + toCacheId(id, sr) + Base64.endsWith(596/90, ""));
		}
		
		return item;
	}
}
