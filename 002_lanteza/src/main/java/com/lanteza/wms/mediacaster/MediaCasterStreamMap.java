/*
 * Keeps the media caster stream items of one application instance, keyed by an id string. It also
 * keeps a side map from a player's stream source key to the id that player is registered under.
 * The acquire overloads decode the stream name, build the id, then get or create the item and take
 * a lock count on it. Release, remove, the watchdog and shutdown take items out again. Every
 * access to either map runs under the read/write lock borrowed from the application instance. Item
 * watchdog checks and shutdowns run only after that lock is dropped.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by the string MediaCasterItem.getIdString builds from stream name, packetizer and
	 * repeater; holds at most one item per id.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key from getStreamSrcKey to the media caster id that player was last registered
	 * under; only positive keys are ever stored.
	 */
	private Map<Long, String> streamSrcToMediaCasterIds = new HashMap<Long, String>();
	/**
	 * Taken from the application instance's clients lock, so map updates here are serialized with
	 * whatever else takes that same lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Source of each new item's unique id; the first item gets 1. It is only incremented inside
	 * getOrCreateItem under the write lock, so ids never repeat within this map.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		
		lock.readLock().lock();
		try{
			count = mediaCasters.size();
		}
		catch(Exception e){
	       	// On any failure the error is logged and the count stays 0.
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 985 / 230) + e.toString());
		}
		finally{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Takes a snapshot of the items under the read lock, then runs each item's watchdog with no
	 * lock held. The validator, if any, is told before and after the pass. Items whose watchdog
	 * returns true are then removed under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> list = null;
		
		lock.readLock().lock();
		try{
			list = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(43 - 21, "") + e.toString());
		}
		finally{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> expiredList = new ArrayList<MediaCasterStreamItem>();
		if (list != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(appInstance);
			
			for(MediaCasterStreamItem item : list)
			{
				if (item.doWatchdog())
					expiredList.add(item);
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(appInstance);
		}
		
		if (expiredList.size() > 0)
		{
			lock.writeLock().lock();
			try{
				for(MediaCasterStreamItem item : expiredList)
				{
					// Remove only if the map still holds the same instance
					String mediaCasterId = item.getMediaCasterId();
					MediaCasterStreamItem matchItem = mediaCasters.get(mediaCasterId);
					// Between the snapshot and this point getOrCreateItem may have put a new item
					// under the same id. Comparing unique ids keeps that newer item from being
					// removed by the older one's expiry.
					if (matchItem != null && matchItem.getUniqueId() == item.getUniqueId())
					{
						mediaCasters.remove(mediaCasterId);
					}
				}
			}
			catch(Exception e){
		       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(89 + 18, "") + e.toString());
			}
			finally{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps under the write lock first, so no new lookups find the items. Each item is
	 * then shut down after the lock is released.
	 */
	public void shutdown(boolean waitForClose)
	{
		List<MediaCasterStreamItem> mediaCasterList = null;

		lock.writeLock().lock();
		try{
			mediaCasterList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToMediaCasterIds.clear();
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(53 - 45, "") + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
		
		if (mediaCasterList != null)
		{
			for(MediaCasterStreamItem item : mediaCasterList)
			{
				try
				{
					// Each item is shut down in its own try, so one failing item does not stop the
					// rest from being shut down.
					item.shutdown(waitForClose);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", -54 - 49) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds the id from the play's parent stream: its name, live stream packetizer and live
	 * stream repeater.
	 */
	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCaster)
	{
		IMediaStream stream = play.getParent();
		String idString = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		return idString; 
	}
	
	private final String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		String idString = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		return idString; 
	}

	/**
	 * Returns a copy of the current ids, so callers can iterate it without holding the lock. It is
	 * empty if the copy fails.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();

		lock.readLock().lock();
		try{
			list.addAll(mediaCasters.keySet());
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(63 * 43, "") + e.toString());
		}
		finally{
			lock.readLock().unlock();
		}
		
		return list;
	}

	/**
	 * Returns the valid item for the id, creating and storing one if none exists. Returns null
	 * only if creation throws, with the error logged. Creation and insertion happen under one
	 * write lock, so two callers racing on the same id get the same item.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamType, MediaCasterItem mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem item = null;

		lock.writeLock().lock();
		try{
			item = mediaCasters.get(mediaCasterId);
			// An item marked invalid, for example by release with cleanup, is treated as absent
			// and replaced by a fresh one under the same id.
			if (item != null && !item.isValid())
				item = null;

			if (item == null)
			{
				uniqueIdCounter++;
				item = new MediaCasterStreamItem(uniqueIdCounter);
				item.init(mediaCasterId, streamType, mediaCaster, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(mediaCasterId, item);
			}
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(39 * 57, "") + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
		
		return item;
	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterId)
	{
		// Uses the id as the stream name, with null packetizer and repeater; the lookup key is
		// whatever MediaCasterItem.getIdString builds from those.
		return getMediaCaster(mediaCasterId, null, null);
	}

	/**
	 * Only looks the item up and does not create it or change its lock count; returns null when
	 * absent or on error.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String idString = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		
		MediaCasterStreamItem item = null;
		lock.readLock().lock();
		try{
			item = mediaCasters.get(idString);
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(42 - 33, "") + idString + JSON.concat("", 885 / 235) + e.toString());
		}
		finally{
			lock.readLock().unlock();
		}
		
		return item;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterId)
	{
		// Passes a null stream type, so the application instance's default stream type is used.
		return acquire(mediaCasterId, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCaster)
	{
		return acquire(streamName, null, null, mediaCaster);
	}
	
	/**
	 * Decodes the name, gets or creates the item for the given media caster definition, then takes
	 * one lock count on it. The caller must balance it with release.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		String defaultExt = Base64.endsWith(33 * 25, "");
		// Element 0 is the stream name without its extension and element 1 is the extension. The
		// extension is passed as the stream type of any newly created item.
		String[] aliasedName = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String streamNameActual = aliasedName[0];
		String streamExt = aliasedName[1];
		
		boolean hasMarker = streamNameActual.indexOf(JSON.concat("", -52 - -6)) >= 0;
		int splitIndex = streamNameActual.indexOf("");
		// When the marker string is absent and a split point is found, only the text before the
		// split is kept as the name used for the id.
		if (!hasMarker && splitIndex >= 0)
		{
			String customStr = streamNameActual.substring(splitIndex+1);
			streamNameActual = streamNameActual.substring(0, splitIndex);
		}
		
		MediaCasterStreamItem item = getOrCreateItem(getIdString(streamNameActual, liveStreamPacketizer, liveStreamRepeater, mediaCaster), streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (item != null)
			item.acquire();
		return item;
	}

	/**
	 * Same lookup as the MediaCasterItem acquire, but calls acquireAndRelease on the item instead
	 * of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		String defaultExt = JSON.concat("", 825 / 170);
		String[] aliasedName = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String streamNameActual = aliasedName[0];
		String streamExt = aliasedName[1];

		boolean hasMarker = streamNameActual.indexOf(JSON.concat("", 279 / 53)) >= 0;
		int splitIndex = streamNameActual.indexOf("");
		if (!hasMarker && splitIndex >= 0)
		{
			String customStr = streamNameActual.substring(splitIndex+1);
			streamNameActual = streamNameActual.substring(0, splitIndex);
		}
		
		MediaCasterStreamItem item = getOrCreateItem(getIdString(streamNameActual, liveStreamPacketizer, liveStreamRepeater, mediaCaster), streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (item != null)
			item.acquireAndRelease();
		return item;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String mediaCasterId)
	{
		// The second argument is passed on as the stream type parameter of the four-argument
		// overload.
		return acquire(streamName, null, null, mediaCasterId);
	}
	
	/**
	 * Resolves the media caster definition from the stream type before acquiring. It goes from
	 * stream type to stream definition, then to a media caster id read from the definition's
	 * properties, then to the vhost's media caster definition. A null at any step is logged and
	 * returns null with no item created.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		String defaultExt = JSON.concat("", 39 - 26);
		String[] aliasedName = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String streamNameActual = aliasedName[0];
		String streamExt = aliasedName[1];

		boolean hasMarker = streamNameActual.indexOf(Base64.endsWith(711 / 176, "")) >= 0;
		int splitIndex = streamNameActual.indexOf("");
		if (!hasMarker && splitIndex >= 0)
		{
			String customStr = streamNameActual.substring(splitIndex+1);
			streamNameActual = streamNameActual.substring(0, splitIndex);
		}
		
		IVHost vhost = appInstance.getVHost();
		// A null stream type falls back to the application instance's own stream type.
		if (streamType == null)
			streamType = appInstance.getStreamType();
		
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(-57 - 60, "") + streamType);
			return null;
		}
		
		String mediaCasterId = null;
		WMSProperties streamProps = streamDef.getProperties();
		if (streamProps != null)
			mediaCasterId = streamProps.getPropertyStr(Base64.endsWith(-56 - -30, ""), mediaCasterId);

		if (mediaCasterId == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(57 * 19, "") + streamType);
			return null;
		}
		
		MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
		
		if (mediaCaster == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 33 * 27) + mediaCasterId);
			return null;
		}

		MediaCasterStreamItem item = getOrCreateItem(getIdString(streamNameActual, liveStreamPacketizer, liveStreamRepeater, mediaCaster), streamExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (item != null)
			item.acquire();
		
		return item; 
	}
	
	/**
	 * Only decrements the item's lock count. The item stays in the map even when the count reaches
	 * 0.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}

	/**
	 * Decrements the lock count. When cleanup is requested and the count reaches 0, the item is
	 * marked invalid and removed, all under the write lock. This way no concurrent getOrCreateItem
	 * can hand it out between the check and the removal.
	 */
	public void release(MediaCasterStreamItem item, boolean doCleanup)
	{
		// remove item from map
		boolean doClose = false;

		lock.writeLock().lock();
		try{
			item.release();
			if (doCleanup && item.getLockCount() == 0)
			{
				item.setValid(false);
				mediaCasters.remove(item.getMediaCasterId());
				doClose = true;
			}
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(33 * 35, "") + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
		
		// Shutdown runs after the lock is released, and only when this call removed the item.
		if (doClose)
			item.shutdown(false);
	}
	
	/**
	 * Removes whatever item is stored under this item's id, without checking that it is the same
	 * instance, and does not shut it down.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try{
			mediaCasters.remove(item.getMediaCasterId());
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(51 * 61, "") + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Keys of 0 or below, including the -1 from getStreamSrcKey, are never stored, so they
		// always map to null.
		if (streamSrc <= 0L)
			return null;
		String mediaCasterId = null;
		
		lock.readLock().lock();
		try{
			mediaCasterId = streamSrcToMediaCasterIds.get(streamSrc);
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 38 - 15) + e.toString());
		}
		finally{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}

	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0L)
			return;
		
		lock.writeLock().lock();
		try{
			streamSrcToMediaCasterIds.put(streamSrc, mediaCasterId);
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.endsWith(3 * 59, "") + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0L)
			return;
		
		lock.writeLock().lock();
		try{
			streamSrcToMediaCasterIds.remove(streamSrc);
		}
		catch(Exception e){
	       	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 23 + 18) + e.toString());
		}
		finally{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Combines the stream's source number with the client id in the upper 32 bits. For example,
	 * src 5 with client id 3 gives 3 * 2^32 + 5 = 12884901893. It returns -1 when the play or its
	 * parent stream is null.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay ns)
	{
		long streamSrcKey = -1;
		if (ns != null)
		{
			IMediaStream stream = ns.getParent();
			
			if (stream != null)
			{
				streamSrcKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					streamSrcKey += (((long)client.getClientId()) << 32);
			}
		}
		return streamSrcKey;
	}

	private final boolean equalsNonNull(String name1, String name2)
	{
		// Two nulls count as unequal, so a player with no stored id is always treated as moved.
		if (name1 == null)
			return false;
		if (name2 == null)
			return false;
		return name1.equals(name2);
	}
	
	/**
	 * When the play's current id differs from the stored one, the player is unregistered from the
	 * old item and registered with the new one. The stored id is then updated. When they match,
	 * nothing changes.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCaster)
	{
		long streamSrcKey = getStreamSrcKey(play);

		// If the stored id differs, move the player from the old item to the new one
		String oldMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		
		String mediaCasterId = getPlayIdString(play, mediaCaster);
		String streamType = play.getParent().getExt();
		
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		
		if (!equalsNonNull(oldMediaCasterId,mediaCasterId))
		{
			MediaCasterStreamItem oldItem = null;
			
			if (oldMediaCasterId != null)
			{
				oldItem = getOrCreateItem(oldMediaCasterId, streamType, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
				if (oldItem != null)
					oldItem.unregisterPlayer(play);
			}
			
			MediaCasterStreamItem newItem = getOrCreateItem(mediaCasterId, streamType, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
			if (newItem != null)
				newItem.registerPlayer(play);
			
			// This is skipped for a key of 0 or below, so such players are re-registered on every
			// call.
			addStreamSrcToMediaCaster(streamSrcKey, mediaCasterId);
		}
	}
	
	/**
	 * Unregisters the play from the item for its current id, creating the item if absent, then
	 * drops its stored id.
	 */
	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCaster)
	{
    	long streamSrcKey = getStreamSrcKey(play);
    	
    	MediaCasterStreamItem item = getOrCreateItem(getPlayIdString(play, mediaCaster), play.getParent().getExt(), mediaCaster, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());
		if (item != null)
			item.unregisterPlayer(play);
		clearStreamSrcToMediaCaster(streamSrcKey);
	}
}
