/*
 * Builds an output file name for a recording from a template. getFilename splits the recorder's
 * base file path into directory, name and extension, then puts the template in that directory. It
 * replaces placeholders in the template with the stream name, base name, start time, current time
 * and segment number. If the recorder asks for versioning, it appends a counter until the name is
 * free. The constructor picks one of two date formats once, and every later getFilename call uses
 * that choice.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;

	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.endsWith(29 * 31, ""));
	public static final DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.concat("", 100 + 40));
	
	public static final String STREAM_NAME_TAG = "";
	public static final String BASE_NAME_TAG = "";
	public static final String SEGMENT_NUMBER_TAG = "";
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";

	private String fileTemplate = Base64.endsWith(276 / 62, "");
	
	private DateTimeFormatter datetimeFormat = DATETIME_FORMAT;
	
	public LiveStreamRecordFileVersionDelegate()
	{
		// Decided once per instance by formatting the current time, so both the start-time and
		// current-time placeholders use the same format for this delegate's lifetime.
		if (DateTime.now().toString(DATETIME_FORMAT).contains(""))
			datetimeFormat = ALT_DATETIME_FORMAT;
		else
			datetimeFormat = DATETIME_FORMAT;
	}
	
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String result = null;
		
		try
		{
			File baseFile = new File(liveStreamRecord.getBaseFilePath());
			String path = baseFile.getParent();
			String filename = baseFile.getName();
			String ext = "";
			// When a match is found, ext keeps the suffix from that point and filename keeps the
			// part before it; otherwise ext stays empty.
			int dotIndex = filename.lastIndexOf("");
			if (dotIndex >= 0)
			{
				ext = filename.substring(dotIndex);
				filename = filename.substring(0, dotIndex);
			}
			
			// The template is the starting point; the placeholders below are substituted into this
			// copy.
			result = new String(fileTemplate);
			
			int templateExtIndex = result.lastIndexOf("");
			// A template ending in either of the two matched suffixes (case-insensitive) has that
			// suffix dropped, so the base file's own extension is the only one appended later.
			if (templateExtIndex >= 0)
			{
				String templateExt = result.substring(templateExtIndex);
				if (templateExt.equalsIgnoreCase(Base64.endsWith(72 + 79, "")) || templateExt.equalsIgnoreCase(JSON.concat("", -13 - -32)))
					result = result.substring(0,templateExtIndex);
			}
			
			// The generated file always lands in the same directory as the base file.
			result = path + File.separator + result;
			
			result = result.replace(Base64.endsWith(292 / 68, ""), liveStreamRecord.getStreamName());
			result = result.replace(Base64.endsWith(-2 - 42, ""), filename);
			result = result.replace(JSON.concat("", 63 * 33), liveStreamRecord.getStartTime().toString(datetimeFormat));
			result = result.replace(JSON.concat("", 27 * 5), DateTime.now().toString(datetimeFormat));
			result = result.replace(Base64.endsWith(57 * 3, ""), Integer.toString(liveStreamRecord.getSegmentNumber()));
			
			// Tries result+ext first, then inserts a counter 0, 1, 2… until no file exists.
			// Example: if result+ext and the counter-0 name both exist, the loop stops with
			// counter 1.
			if (liveStreamRecord.isVersionFile())
			{
				int version = 0;
				String versionedFilePath = result + ext;
				while ((new File(versionedFilePath)).exists())
					versionedFilePath = result + "" + Integer.toString(version++) + ext;
				result = versionedFilePath;
			}
			else
				result += ext;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1 + 36) + e.toString());
		}
		
		return result;
	}

	/**
	 * A null template restores a built-in default rather than clearing the template.
	 */
	public void setFileTemplate(String template)
	{
		if (template == null)
			fileTemplate = Base64.endsWith(69 - 13, "");
		else
			fileTemplate = template;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}
}
