/*
 * Tracks one cast stream: it creates its IMediaCaster through MediaCasterFactory on first need,
 * keeps the registered players and a lock count, and lets the watchdog shut the caster down once
 * the stream has sat idle past the keep-alive time. Fields read across threads are guarded by
 * lock, while calls into the caster and the application instance notifications run outside it.
 * init must run before any call that creates the caster, because creation reads streamMap and
 * mediaCasterItem.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem {
	
	private String mediaCasterId = "";
	private String streamExt = JSON.concat("", 32 + 106);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; the watchdog only times out an item whose count is
	 * zero.
	 */
	private int lockCount = 0;
	/**
	 * Zero until the first unregister, release or acquireAndRelease, and while it is zero the
	 * watchdog never times the item out.
	 */
	private long lastActivity = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Object getLock() {
		return lock;
	}
	
	public long getUniqueId() {
		return uniqueId;
	}
	
	public boolean isValid() {
		synchronized(lock) {
			return valid;
		}
	}
	
	public void setValid(boolean valid) {
		synchronized(lock) {
			this.valid = valid;
		}
	}
	
	public void init(String id, String streamExt, MediaCasterItem item, MediaCasterStreamMap streamMap,String liveStreamPacketizer, String liveStreamRepeater) {
		this.mediaCasterId = id;
		this.streamExt = streamExt;
		this.mediaCasterItem = item;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId() {
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster() {
		IMediaCaster mediaCaster = null;
		synchronized(lock) {
			mediaCaster = this.mediaCaster;
		}
			
		return mediaCaster;
	}

	/**
	 * Creation and its notification happen inside the lock, so concurrent callers create at most
	 * one caster; with create false it only returns the existing caster or null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create) {
		IMediaCaster mediaCaster = null;
		
		synchronized(lock) {
			if (this.mediaCaster == null && create) {
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), this.mediaCasterId,this.streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			
			mediaCaster = this.mediaCaster;
		}
		
		return mediaCaster;
	}
	
	public void registerPlayer(IMediaStreamPlay player) {
		// Registering creates the caster if needed; if the factory yields null the player is
		// silently not registered.
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;
		
		synchronized(lock) {
			// A player already in the list is not added twice, though the caster is still told
			// again.
			if (!this.players.contains(player)) {
				this.players.add(player);
			}
		}
		
		mediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player) {
		// Unregistering never creates a caster; with none it does nothing.
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		

		synchronized(lock) {
			if (this.players.contains(player)) {
				this.players.remove(player);
			}
			// Stamping the time here starts the idle timer once players leave.
			this.lastActivity = System.currentTimeMillis();
		}
		
		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}
	
	public boolean doWatchdog() {
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;


		boolean shutdown = false;
		long curtime = System.currentTimeMillis();
		int keepAliveTime = this.mediaCasterItem.getKeepAliveTime();

		synchronized(lock) {
			// keepAliveTime of zero or less disables the timeout. Example: keepAliveTime 30000,
			// lastActivity 1000, curtime 32000 gives 31000 > 30000, so the item shuts down.
			if (this.lockCount == 0 && this.players.size() == 0 && keepAliveTime > 0)
				if (this.lastActivity > 0 && (curtime - this.lastActivity) > keepAliveTime) {
					shutdown = true;
					// valid is cleared under the lock before shutdown runs outside it.
					this.valid = false;
				}
		}
		
		if (shutdown) {
			this.shutdown(false);
		}
		else {
			// When not timed out, the caster's own watchdog decides the result.
			shutdown = mediaCaster.doWatchdog();
		}
		
		return shutdown;
	}
	
	public void reset() {
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		mediaCaster.forceReset();
	}
	
	public void shutdown(boolean ignoreLock) {
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock) {
			this.valid = false;
			this.players.clear();
		}
		
		// Each step swallows its own exception, so a failing caster shutdown still lets the
		// destroy notification run.
		try { mediaCaster.shutdown(ignoreLock); } catch(Exception e) {}
		try { ((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);} catch(Exception e) {}
	}
	
	public int getPlayerCount() {
		int players = 0;
		synchronized(lock) {
			players = this.players.size();
		}
		return players;
	}
	
	public int getLockCount() {
		int lockCount = 0;
		synchronized(lock) {
			lockCount = this.lockCount;
		}
		return lockCount;
	}
	
	/**
	 * Restarts the idle timer and makes sure the caster exists without touching lockCount.
	 */
	public void acquireAndRelease() {
		synchronized(lock) {
			this.lastActivity = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}

	public void acquire() {
		synchronized(lock) {
			this.lockCount += 1;
		}
		getOrCreateMediaCaster(true);
	}

	/**
	 * Does not shut anything down itself; an idle, unlocked item is left for doWatchdog to time
	 * out.
	 */
	public void release() {
		synchronized(lock) {
			this.lockCount -= 1;
			this.lastActivity = System.currentTimeMillis();
		}
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	
	public boolean isShutdownOnRelease() {
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease) {
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
