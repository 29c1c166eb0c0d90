/*
 * Produces the output file name by handing the recorder's base file to FileUtils.versionFile and
 * returning that base file's absolute path. If anything throws, the error is logged and null is
 * returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;
	
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String result = null;
		File fVersion = null;
		
		try
		{
			File baseFile = new File(liveStreamRecord.getBaseFilePath());
			FileUtils.versionFile(baseFile);
			result = baseFile.getAbsolutePath();;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 121 - 2) + e.toString());
		}
		
		return result;
	}
}
