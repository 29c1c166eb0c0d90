/*
 * Collects packets of a fragment not yet written, with its start time, duration and byte size.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	/**
	 * Starts at -1, while duration and size start at 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
}
