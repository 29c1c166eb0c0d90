package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live stream, guarded by the manifest lock of its packetizer
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	/**
	 * The lock is stored as given without a null check.
	 */
	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
