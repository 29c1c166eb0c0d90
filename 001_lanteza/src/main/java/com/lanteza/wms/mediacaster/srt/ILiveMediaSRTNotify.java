package com.lanteza.wms.mediacaster.srt;

import com.lanteza.wms.protocol.srt.SRTInternalNotifier;

/**
 * A listener that an SRT stream receiver hands each event of its SRT session on to (added with addListener).
 */
public interface ILiveMediaSRTNotify extends SRTInternalNotifier
{
}
