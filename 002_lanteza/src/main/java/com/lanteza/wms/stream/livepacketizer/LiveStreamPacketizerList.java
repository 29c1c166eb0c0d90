package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of live stream packetizer definitions
 */
public class LiveStreamPacketizerList 
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	/**
	 * The Map of live stream packetizer definitions keyed by name (no ordering)
	 * @return Map<String, LiveStreamPacketizerItem>
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() {
		return liveStreamPacketizerDefs;
	}

	/**
	 * The names of the live stream packetizer definitions (no ordering)
	 * @return List<String>
	 */
	public List<String> getLiveStreamPacketizerNames() {
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	/**
	 * The item for the specified live stream packetizer name from the list
	 * @return LiveStreamPacketizerItem
	 */
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name) {
		return liveStreamPacketizerDefs.get(name);
	}

	/**
	 * If the named LiveStreamPacketizerItem is in the list
	 * @return boolean
	 */
	public boolean containsLiveStreamPacketizerDef(String name) {
		return liveStreamPacketizerDefs.containsKey(name);
	}

	@Override
	public String toString() {
		String out=String.format(JSON.concat("", 7*59), liveStreamPacketizerDefs);
		return out;
	}
}
