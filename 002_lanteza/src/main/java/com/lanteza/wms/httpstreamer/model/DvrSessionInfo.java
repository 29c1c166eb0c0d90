/*
 * Holds the DVR playback state of one session: the id of the DVR stream manager it uses, the
 * current playlist request and its alignment id, a first chunk index, and a cache that maps base
 * stream names to resolved stream versions. getStreamVersionName reads that cache and, on request,
 * fills a missing entry from the default streaming store of the matching stream manager, so later
 * calls for the same base name skip the lookup. The cache is a plain HashMap with no locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {
	private String dvrManagerId = null;
	/**
	 * Keys are base stream names and values are stream version names; the constructor copies the
	 * caller's entries with putAll, so later changes to the caller's map do not reach this one.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest = null;
	protected String playlistAlignmentId = null;

    protected IApplicationInstance appInstance  = null;
    
    private long firstChunkIndex = 0;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}


	/**
	 * A null mapping leaves the cache empty; the two shorter constructors pass null for the
	 * mapping, the request and the alignment id.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId) {
        this.appInstance  = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setPlaylistAlignmentId(String alignmentId){
		this.playlistAlignmentId = alignmentId;
	}

	public String getPlaylistAlignmentId(){
		return playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest(){
		return playlistRequest;
	}
	
	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest){
		this.playlistRequest = playlistRequest;
	}

    /**
     * containsValue scans every entry, so the cost grows with the number of cached mappings.
     */
    public boolean hasStreamVersion(String streamVersion)
    {
        return baseToVersionMapping.containsValue(streamVersion);
    }
	
	public String getDvrManagerId() {
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseStreamName, String streamVersion) {
		baseToVersionMapping.put(baseStreamName, streamVersion);
	}

	/**
	 * When getDefaultStream is true and nothing is cached, the default store's stream name is
	 * looked up and cached. If no manager or store is found, null is returned and nothing is
	 * cached, so the next call tries the lookup again.
	 */
	public String getStreamVersionName(String baseStreamName, boolean getDefaultStream)
	{
		String streamVersion = baseToVersionMapping.get(baseStreamName);
		if (getDefaultStream && streamVersion == null)
		{
			IDvrStreamStore session = findStreamStore(baseStreamName);
			if (session != null)
			{
				streamVersion = session.getStreamName();
					putStreamVersionMapping(baseStreamName, streamVersion);
			}
		}
		return streamVersion;
	}
	
	/**
	 * Returns null when DvrStreamManagerUtils finds no stream manager for this session's manager
	 * id and the given stream name.
	 */
	private final IDvrStreamStore findStreamStore(String streamName)
	{
		IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);

		if (sm == null)
			return null;

		return sm.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long index){
		this.firstChunkIndex = index;
	}

	public long getFirstChunkIndex(){
		return this.firstChunkIndex;
	}
	
	@Override
	public String toString() {
		// Fills the five fields, in this order, into the pattern returned by JSON.concat.
		return String.format(JSON.concat("", -9 - -4), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
