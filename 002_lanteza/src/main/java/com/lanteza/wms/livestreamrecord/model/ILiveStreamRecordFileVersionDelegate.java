/*
 * Declares how a recording gets its file name.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	String getFilename(ILiveStreamRecord liveStreamRecord);
}
