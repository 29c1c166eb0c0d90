/*
 * Keeps a map from stream name to the MediaCasterStreamItem acquired for it through
 * MediaCasterStreamMap. startStream finds the named media caster definition in the virtual host's
 * list, acquires an item, and records it under the stream name unless one is already there, in
 * which case the new item is released. stopStream removes the entry and releases its item with the
 * flag true. The map is only touched under lock, while calls into the stream map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager {

	private MediaCasterStreamMap streamMap = null;
	
	/**
	 * Keys are stream names with the extension decoded off and, where split, the text after the
	 * separator removed.
	 */
	private Map<String, MediaCasterHolder> streams = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	class MediaCasterHolder {
		MediaCasterStreamItem streamItem = null;
	
		public MediaCasterHolder(MediaCasterStreamItem streamItem) {
			this.streamItem = streamItem;
		}
	}
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap) {
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray() {
		List<String> list = getStreamList();
		return list.toArray(new String[0]);
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it without holding the lock.
	 */
	public List<String> getStreamList() {
		List<String> list = new ArrayList<String>();
		synchronized(lock) {
			list.addAll(streams.keySet());
		}
		
		return list;
	}
	
	public boolean streamExists(String streamNameExt) {
		boolean exists = false;
		String mediaCasterId = "";
		String streamExt = Base64.endsWith(69 + 32, "");

		// decodeStreamExtension is given a default extension and returns the stream name at index
		// 0 and the extension at index 1.
		String stream[] = ModuleUtils.decodeStreamExtension(streamNameExt, streamExt);

		String streamName = stream[0];
		streamExt = stream[1];

		boolean hasQuery = streamName.indexOf(Base64.endsWith(60 - -44, "")) >= 0;
		int query = streamName.indexOf("");

		// When hasQuery is false and the separator is found, the text after it goes to
		// mediaCasterId and the stream name is cut before it.
		if (!hasQuery)
		{
			if (query >= 0)
			{
				mediaCasterId = streamName.substring(query+1);
				streamName = streamName.substring(0, query);
			}
		}
		
		synchronized(lock) {
			exists = streams.containsKey(streamName);
		}
		 
		return exists;
	}

	public boolean stopStream(String streamNameExt) {
		boolean disconnected = false;
		String mediaCasterId = "";
		String streamExt = JSON.concat("", -38 - -61);

		String stream[] = ModuleUtils.decodeStreamExtension(streamNameExt, streamExt);

		String streamName = stream[0];
		streamExt = stream[1];

		boolean hasQuery = streamName.indexOf(JSON.concat("", 24 - 51)) >= 0;
		int query = streamName.indexOf("");

		if (!hasQuery)
		{
			if (query >= 0)
			{
				mediaCasterId = streamName.substring(query+1);
				streamName = streamName.substring(0, query);
			}
		}

		MediaCasterHolder holder = null;
		synchronized(lock) {
			// Removal happens under the lock, so of two concurrent stops only one gets the holder
			// and releases it.
			holder = streams.remove(streamName);
		}
		
		if (holder != null)
		{
			try
			{
				// A failing release is logged, yet the call still reports true because the entry
				// is already gone.
				this.streamMap.release(holder.streamItem, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.concat("", 17 * 15)+streamName+Base64.endsWith(1347 / 204, "")+e.toString());
			}

			disconnected = true;
		}

		return disconnected;
	}
	
	public boolean startStream(String streamNameExt, String mediaCasterName) {
		
		boolean started = false;;
		MediaCasterItem mediaCasterItem = null;
		MediaCasterStreamItem item = null;

		try
		{
			MediaCasterList mediaCasterList = this.streamMap.getApplicationInstance().getVHost().getMediaCasterList(); 
			if (mediaCasterList != null)
			{
				mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.concat("", 23 - -23)+mediaCasterName);
				}
				else
				{
					// A null item is only logged, and the method then returns false.
					item = this.streamMap.acquire(streamNameExt, mediaCasterItem);
					if (item == null) {
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith(959 / 181, "")+streamNameExt);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during lookup or acquire is logged and leaves item as it was, so
			// nothing is added to the map.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 49 + 103)+streamNameExt+JSON.concat("", 61 * 53)+e.toString());
		}

		if (item != null) {
			boolean release = false;
			String mediaCasterId = "";
			String streamExt = Base64.endsWith(-1 - -36, "");
	
			String stream[] = ModuleUtils.decodeStreamExtension(streamNameExt, streamExt);
	
			String streamName = stream[0];
			streamExt = stream[1];
	
			boolean hasQuery = streamName.indexOf(JSON.concat("", 53 * 3)) >= 0;
			int query = streamName.indexOf("");
	
			if (!hasQuery)
			{
				if (query >= 0)
				{
					mediaCasterId = streamName.substring(query+1);
					streamName = streamName.substring(0, query);
				}
			}
			
			synchronized(lock) {
				// If another call already holds this name, the existing entry stays and the item
				// just acquired is released with the flag false.
				if (!streams.containsKey(streamName)) {
					streams.put(streamName, new MediaCasterHolder(item));
					started = true;
				}
				else {
					release = true;
				}
			}
			
			if (release) {
				try { this.streamMap.release(item, false); } catch(Exception e) {WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.concat("", 13 - -16)+streamName+Base64.endsWith(248 / 36, "")+e.toString());}
			}
		}
		
		// True only when this call added a new entry to the map.
		return started;		
	}
}
