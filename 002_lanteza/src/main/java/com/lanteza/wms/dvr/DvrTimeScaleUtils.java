/*
 * Rewrites a playlist request's start and optional end into DVR time using a stream's time map.
 * The store overload takes the time map from the store's manifest and hands off to the map
 * overload. Requests already in DVR time come back unchanged, as do those with no store, manifest,
 * map or request.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest req)
	{
		if (store != null && req.getTimeScale() != IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			IDvrManifest m = store.getManifest();
			if (m != null)
				return DvrTimeScaleUtils.convertToDvrTimeScale(m.getTimeMap(), req);
		}

		return req;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest srcReq)
	{
		/***************************************************************************************
		 * Convert client request to dvr time for index/manifest requests
		 **************************************************************************************/
		if (timeMap == null || srcReq == null)
			return srcReq;

		if (srcReq.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return srcReq;

		// A fresh request is filled, so srcReq keeps its original time scale; only start, end and
		// time scale are set on the copy.
		DvrPlaylistRequest req = new DvrPlaylistRequest();

		long startDvr = convertTimeToDvr(timeMap, srcReq.getPlaylistStart(), srcReq.getTimeScale());
		req.setPlaylistStart(startDvr);
		if (srcReq.hasSpecifiedEnd())
		{
			long endDvr = convertTimeToDvr(timeMap, srcReq.getPlaylistEnd(), srcReq.getTimeScale());
			req.setPlaylistEnd(endDvr);
		}

		req.setTimeScale(IDvrConstants.DvrTimeScale.DVR_TIME);

		return req;
	}

	static long convertTimeToDvr(IDvrTimeMap timeMap, long time, IDvrConstants.DvrTimeScale timeScale)
	{
		long dvrTime = 0;
		// A time the map doesn't cover becomes DVR time 0.
		if (timeMap.containsTime(time, timeScale))
			dvrTime = timeMap.toDvr(time, timeScale);
		else
			dvrTime = 0;
		return dvrTime;
	}
}
