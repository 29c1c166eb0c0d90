/*
 * Holds the vhost items loaded from configuration, keyed by name, and tells registered listeners
 * when items are created, updated or destroyed. reloadConfig is a mark-and-sweep: all visited
 * flags are cleared, the configuration file is passed to VHostListUtils.loadConfigFile with this
 * list, and items still unvisited afterwards are destroyed and dropped. Listeners are called
 * outside their lock, on a copied list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> itemMap = new HashMap<String, VHostItem>();
	
	private List<IVHostItemNotify> itemListeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String filePath = Bootstrap.getVHostsXMLURL();
		if (filePath != null)
			VHostListUtils.loadConfigFile(this, filePath);
		else
			System.out.println(Base64.endsWith(-25 - 57, ""));
	}

	public void reloadConfig()
	{
		// Clearing first matters: otherwise items visited by an earlier load would survive after
		// leaving the configuration.
		clearVisitedFlags();

		loadConfig();
		
		removeUnvisitedItems();
	}
	
	final private void clearVisitedFlags()
	{
		synchronized(itemMap)
		{
			for(VHostItem vhostItem : itemMap.values())
			{
				vhostItem.setVisited(false);
			}
		}
		
	}
	
	final private void removeUnvisitedItems()
	{
		synchronized(itemMap)
		{
			// Keys are copied so entries can be removed mid-loop; destroy listeners run before
			// removal, with the map lock held.
			List<String> vhostNames = new ArrayList<String>(itemMap.keySet());
			for(String key : vhostNames)
			{
				VHostItem vhostItem = itemMap.get(key);
				if (vhostItem.isVisited() == false)
				{
					notifyVHostItemDestroy(vhostItem);
					itemMap.remove(key);
				}
					
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy.
		return this.itemMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (itemListeners)
		{
			itemListeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (itemListeners)
		{
			itemListeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listeners;
		synchronized (itemListeners)
		{
			// A snapshot lets a listener add or remove listeners during its callback without
			// disturbing this loop.
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		for (IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemCreate(vhostItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listeners;
		synchronized (itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		for (IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemUpdate(vhostItem);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify> listeners;
		synchronized (itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		for (IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemDestroy(vhostItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		synchronized(itemMap)
		{
			return new ArrayList<String>(itemMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(itemMap)
		{
			return new ArrayList<VHostItem>(itemMap.values());
		}
	}
	
}
