/*
 * Holds a vhost's timed text definitions in five name-keyed maps: types, output types, VOD
 * providers, live providers and live ingest types. Each map is a LinkedHashMap, so iterating it
 * gives entries in the order they were put in. The getters hand out the maps themselves, not
 * copies, so whatever fills the configuration writes straight into them and readers see every
 * later change. Single-name lookups return null for a name that has no entry.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The timed text types, output types, live ingest types and VOD/live providers of a vhost,
 * keyed by name (filled from the vhost's timed text provider configuration).
 */
public class TimedTextProviderConfiguration
{
	/**
	 * Timed text type definitions by name, in the order they were added.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new LinkedHashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new LinkedHashMap<String, TimedTextOutputTypeItem>();
	/**
	 * VOD provider definitions; containsVODTimedTextProviderDef tells an entry that maps to null
	 * apart from a name with no entry.
	 */
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new LinkedHashMap<String, TimedTextLiveIngestTypeItem>();

	/**
	 * Returns the live map, so a put on the result changes this configuration.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * Null when no type of that name was put in the map.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	/**
	 * Returns the live map of VOD provider definitions, not a copy.
	 */
	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	/**
	 * Returns the live map of live provider definitions.
	 */
	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}

	/**
	 * Returns the live map of live ingest types; nothing here copies or checks it.
	 */
	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}
}
