/*
 * Declares callbacks when a recording segment starts and ends.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
