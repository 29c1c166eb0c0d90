package com.lanteza.wms.stream.publish;

/** Told when a server-side Stream starts and stops an item of its playlist. */
public interface IStreamActionNotify
{
	/**
	 * Both calls get the Stream and the item that it started or stopped.
	 */
	void onPlaylistItemStart(Stream stream, PlaylistItem item);
	void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
