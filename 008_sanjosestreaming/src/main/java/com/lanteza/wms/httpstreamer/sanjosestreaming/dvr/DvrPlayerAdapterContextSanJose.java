/*
 * Holds the DVR adapter settings: four names, a chunk limit and a packets-per-chunk count. The
 * constructor overrides each default from the adapter properties when they are supplied.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose 
{
	String playlistPrefix = JSON.concat("", 639 / 170); 
	String chunkPrefix = JSON.concat("", 11 - -3); 
	String indexSuffix = JSON.concat("", 54 - 25); 
	String manifestName = Base64.endsWith(58 - 21, ""); 
	String segmentExtension = Base64.endsWith(11 * 57, ""); 
	int maxChunkCount = 1000; 
	int packetsPerChunk = 4;

	public DvrPlayerAdapterContextSanJose(WMSProperties adapterProperties, IHTTPStreamerApplicationContext context)
	{
		// A null or empty property set leaves every field at its default. Otherwise each lookup
		// passes the current value as its fallback, so a missing key also keeps the default. For
		// example, packetsPerChunk stays 4 unless its key is present.
		if(adapterProperties != null && !adapterProperties.isEmpty())
		{
			manifestName = adapterProperties.getPropertyStr(Base64.endsWith(46 + 44, ""), manifestName);
			playlistPrefix = adapterProperties.getPropertyStr(JSON.concat("", 750 / 235), playlistPrefix);
			chunkPrefix = adapterProperties.getPropertyStr(JSON.concat("", -50 - 32), chunkPrefix);
			indexSuffix = adapterProperties.getPropertyStr(JSON.concat("", 3 * 29), indexSuffix);
			segmentExtension = adapterProperties.getPropertyStr(Base64.endsWith(334 / 48, ""), segmentExtension);
			packetsPerChunk = adapterProperties.getPropertyInt(Base64.endsWith(27 * 9, ""), packetsPerChunk);
			maxChunkCount = adapterProperties.getPropertyInt(JSON.concat("", 54 + 119), maxChunkCount);
		}
	}	
}
