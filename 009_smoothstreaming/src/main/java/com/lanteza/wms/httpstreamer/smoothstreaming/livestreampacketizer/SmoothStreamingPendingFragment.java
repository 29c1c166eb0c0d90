/*
 * Adds public fields to HTTPStreamerPendingFragment for a fragment still being built: a fragment
 * id, a duration accumulator, audio or video media info and PlayReady sample data. It has no
 * accessors or locking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/**
 * A fragment that is still collecting its samples
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
