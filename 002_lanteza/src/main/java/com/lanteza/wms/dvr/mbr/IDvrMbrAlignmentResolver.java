/*
 * Declares the steps to build and update an alignment of chunk spans and a playlist map, each for
 * a new or updated array of per-store DvrChunkSpans.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] allStoreSpans);
	public void updatePlaylistMap(DvrChunkSpans[] allStoreSpans);
}
