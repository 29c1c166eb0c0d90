/*
 * Declares player-side DVR calls. It gives a stream version string from a manager and a name, and
 * checks playlist readiness and builds a DvrPlaylistRequest from HTTP parameters, for one store or
 * a list of stores. It also gives a bitrate from a store and media type, or from a list of
 * entries, and a playlist alignment for an HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager storeManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> storesForPlaylist, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTime);
	public int calcBitrate(List<DvrManifestEntry> entriesForBandwidth);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore store, Map<String, String> httpRequestParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> storeNames, Map<String, String> httpRequestParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
