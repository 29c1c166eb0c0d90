/*
 * Holds media caster stream items acquired for one or more repeater stream names, and releases
 * them later. The flag and the item list are shared state, guarded by synchronizing on the
 * repeaterStreams list. lockRepeaterStreams acquires the items only once per instance;
 * unlockRepeaterStreams releases them. Both calls hold the application's media caster stream map
 * write lock while they touch the items.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lock call, before any lookup. Later lock calls then return at once, even if
	 * that first call returned early because no media caster definition was found.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
	{
		
	}

    public void lockRepeaterStreams(String rtpRepeaterStream, IApplicationInstance appInstance, String streamExt, String streamTypeName, String originalName)
    {
        // Wraps the single name in a one-element list and delegates to the list overload.
        List<String> streamNames = new ArrayList<String>();
        streamNames.add(rtpRepeaterStream);
        lockRepeaterStreams(streamNames, appInstance, streamExt, streamTypeName, originalName);
    }
    
    @SuppressWarnings("deprecation")
	public void lockRepeaterStreams(List<String> rtpRepeaterStreams, IApplicationInstance appInstance, String repeaterSourceName, String streamExt, String streamTypeName)
    {
    	synchronized (repeaterStreams)
    	{
    		if(repeaterStreamsLocked)
    			return;
    		
    		repeaterStreamsLocked = true;

    		IVHost vhost = appInstance.getVHost();
    		
    		StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamTypeName);
    		// The media caster name is resolved in three steps. It starts from a built-in default,
    		// may be overridden by the stream type definition's properties, and may then be
    		// overridden again by the application's stream properties.
    		String defaultMediaCasterName = Base64.endsWith(-66 - 31, "");
    		String mediaCasterName = streamItemDef.getProperties().getPropertyStr(Base64.endsWith(-33 + 112, ""), defaultMediaCasterName); 
			mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.concat("", 43 * 31), mediaCasterName);
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
			// With no matching definition, the method logs a warning and returns with nothing
			// acquired. The locked flag stays set.
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.endsWith(122 - 64, "")+appInstance.getContextStr()+JSON.concat("", 19 * 49)+mediaCasterName);
				return;
			}
				
			// Holding the map's write lock keeps these acquire calls from interleaving with other
			// changes to the application's media caster streams. The finally block releases it
			// even when acquire throws.
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try 
			{
				MediaCasterStreamItem streamItem;
				for(String rtpRepeaterStream : rtpRepeaterStreams)
				{
					// acquire may return null. Only non-null items are kept, so they are the only
					// ones unlockRepeaterStreams releases. An exception stops the loop but keeps
					// any items already acquired.
					streamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rtpRepeaterStream), repeaterSourceName, streamExt, mediaCasterDef);
					if(streamItem != null)
						repeaterStreamItems.add(streamItem);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", -1 - 40)+appInstance.getContextStr()+JSON.concat("", -35 - -44)+ex.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Logging runs after the write lock is released. It writes one line per requested
			// name, whether or not its item was acquired.
			for(String rtpRepeaterStream : rtpRepeaterStreams)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.concat("", 3 * 37)+appInstance.getContextStr()+""+rtpRepeaterStream+Base64.endsWith(43 - -64, "")+repeaterSourceName+""+streamExt+""+mediaCasterName);
    	}
    }
    
    public void unlockRepeaterStreams(IApplicationInstance appInstance)
    {
    	synchronized (repeaterStreams)
    	{
        	// Nothing is released unless a lock call acquired at least one item and an application
        	// instance is supplied.
        	if(repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
        	{
        		List<String> mediaCasterIds = new ArrayList<String>();
    			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
    			lock.writeLock().lock();
    			try 
    			{		
    	    		for (MediaCasterStreamItem streamItem : repeaterStreamItems)
    	    		{
    	    			if(streamItem == null)
    	    				continue;
    	    			
    	    			streamItem.release();
    	    			// Ids are collected under the lock but logged only after it is released,
    	    			// which keeps logging out of the locked section.
    	    			mediaCasterIds.add(streamItem.getMediaCasterId());
    				}
    			}
    			catch(Exception ex)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 843 / 165)+appInstance.getContextStr()+JSON.concat("", 47 * 25)+ex.toString());
    			}
    			finally
    			{
    				lock.writeLock().unlock();
    			}
    			for(String uniqueMediaCasterId : mediaCasterIds)
    				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith(1 - -10, "")+appInstance.getContextStr()+""+uniqueMediaCasterId+"");
        	}
    	}
    }


}
