/*
 * Holds the shared state and lookups for VOD caption providers. init stores the provider name,
 * configuration item, media reader and media context, and the timedText representation answers the
 * language, count and caption queries, giving null, zero or an empty list when no rendition
 * matches. A companion caption file is found lazily: getCompanionCaptionFile runs
 * determineCaptionFile once, which expands the path and file naming rules with host, application,
 * base path, media name and extension values and keeps the first reader whose file exists and has
 * valid contents. A file name taken from the caption request replaces the configured file rule and
 * must resolve inside the expanded path.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;

	protected String name;
	
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;	
	
	protected String converterCea608Class = JSON.concat("", 45 * 55);
	protected String converterAMFClass = JSON.concat("", 34 - 33);
	protected String converterWebVTTClass = JSON.concat("", 17 - -8);
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	/**
	 * Starts non-null, so the null checks in the lookups only matter if a subclass clears this
	 * protected field.
	 */
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.endsWith(50 + 68, ""));
	
    protected int maximumCaptionDuration = 5000;
    
    /**
     * Marks that the search has run, so later calls reuse captionFile, even when it is null,
     * instead of searching again.
     */
    protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;
	protected String captionPathNamingRule = Base64.endsWith(-3 - -51, "");
	protected String captionFileNamingRule = Base64.endsWith(57 * 11, "");
	protected String captionCharSet = Base64.endsWith(13 * 33, "");
	protected String contextStr = "";
	protected boolean debugCaptionFileDetermination = false;
    protected boolean debugParsing = false;
    protected boolean debugIndexingTime = false;
    protected String mediaReaderType = "";

	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	
    /**
     * Synchronized like getTimedTextRepresentation, so rendition lookups are serialized on this
     * provider.
     */
    public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
    {
    	if(timedText == null)
    		return null;
    	
    	return timedText.getLanguageRendition(languageId);
    }
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	/**
	 * Returns 0 both for an unknown language and for a rendition with no captions.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition languageRendiion = getLanguageRendition(languageId);
		if(languageRendiion == null)
			return 0;

		return languageRendiion.getNumberCaptions();
	}
	
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}
	
	public List<String> getSupportedLanguageIDs()
	{
		// A fresh list is built on each call, so callers can change it without touching the
		// representation's keys.
		List<String> languageIds = new ArrayList<String>();
		if(timedText == null)
			return languageIds;
			
		List<String> languageKeys = timedText.getLanguageKeys();
		if(!CollectionUtils.isEmpty(languageKeys))
			languageIds.addAll(languageKeys);

		return languageIds;
	}
	
	public boolean supportsLanguage(String languageId)
	{
    	if(timedText == null)
    		return false;

		return timedText.getLanguageRendition(languageId) != null;
	}

	/**
	 * True when this provider is an instance of cls, including its superclasses and implemented
	 * interfaces; a null cls gives false.
	 */
	public boolean supportsInterface(Class<?> cls)
	{
		if(cls == null)
			return false;
		
		return cls.isInstance(this);
	}
	
	/**
	 * Returns the second piece of the split. It returns null when there are fewer than two pieces
	 * or filename is null, because the exception is swallowed; pieces after the second are
	 * dropped.
	 */
	protected String getFileExtension(String filename)
	{
		String fileExt = null;
		
		try {
			String[] parts = filename.split(JSON.concat("", 43 + 100));
			fileExt = parts[1];
		}
		catch(Exception e) 
		{
			
		}

		return fileExt;
	}
	
	public boolean supportsFileExtension(String fileExt)
	{
		if(getFileExtensions().contains(fileExt))
			return true;
		
		return false;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * All six fields must be present, and empty strings count as missing.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if(ctx == null || ctx.appInstance == null || StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) || StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		
		return true;
	}
	
	/**
	 * Unlike getGenericCaption, an unknown language yields an empty list rather than null.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long timeMilliseconds, long durationMilliseconds)
	{
    	TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
    	if(rendition == null)
    		return new ArrayList<TimedTextEntry>();
    	
    	return rendition.getTimedText(timeMilliseconds, durationMilliseconds);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long timeMilliseconds)
	{
    	TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
    	if(rendition == null)
    		return null;
    	
    	return rendition.getTimedText(timeMilliseconds);
	}
	
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if(!determinedCaptionFile)
			determineCaptionFile();
		
		return captionFile;
	}

	protected void determineCaptionFile()
	{
		String pathNamingRule = captionPathNamingRule;
		String fileNamingRule = captionFileNamingRule;
		
		List<String> fileExtensions = getFileExtensions();
		
		// Set before the context check, so an invalid context also ends the search for good.
		this.determinedCaptionFile = true;
		
		if(ctx == null || !isContextValid(ctx))
		{
			this.captionFile = null;
			return;
		}
		
		String mediaName = null;
		// This local is separate from the field, which keeps its old value until the assignment at
		// the end of the method.
		ITimedTextReader captionFile = null;
		boolean filenameFromRequest = false;

		mediaName = ctx.mediaName;
		int pos = mediaName.lastIndexOf("");
		if (pos != -1 && pos > 0)
			mediaName = mediaName.substring(0, pos);
		
		IApplicationInstance appInst = ctx.appInstance;
		
		// These values are passed to SystemUtils.expandEnvironmentVariables for both the path rule
		// and the file rule.
		Map<String, String> substitutions = new HashMap<String, String>();
		substitutions.put(JSON.concat("", 1066 / 237), appInst.getVHost().getName());
		substitutions.put(JSON.concat("", 73 - 13), appInst.getVHost().getHomePath());
		substitutions.put(JSON.concat("", -51 + 94), appInst.getApplication().getName());
		substitutions.put(JSON.concat("", 52 - 32), appInst.getName());
		substitutions.put(JSON.concat("", 50 - 7), appInst.getName());
		substitutions.put(Base64.endsWith(531 / 107, ""), ctx.basePath);
		substitutions.put(JSON.concat("", 99 - 40), mediaName);		
		
		// A file name in the request replaces the configured file rule and turns on the folder
		// check for every candidate below.
		if(ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
		{
			if(this.debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(8 + 40, ""), JSON.concat("", 110 + 40), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			
			fileNamingRule = ctx.captionRequest.getFilename();
			filenameFromRequest = true;
		}
		
		String filename;
		
		// With no configured extensions, the loop still runs once with an empty extension.
		if(CollectionUtils.isEmpty(fileExtensions))
			fileExtensions.add("");

		
		for(String fileExt : fileExtensions)
		{
			filename = "";

			try {
				// The extension value is overwritten on each pass, so each candidate name is
				// expanded with its own extension.
				substitutions.put(JSON.concat("", 832 / 229), fileExt);

				filename = SystemUtils.expandEnvironmentVariables(fileNamingRule, substitutions);
				String pathname = SystemUtils.expandEnvironmentVariables(pathNamingRule, substitutions);

				// A name from the request that is absolute or resolves outside the expanded path
				// is skipped.
				if (filenameFromRequest && !isWithinFolder(pathname, filename))
				{
					captionFile = null;
					continue;
				}

				// A null reader means this candidate is not usable, and the next extension is
				// tried.
				captionFile = TimedTextReaderFactory.getInstance(ctx.appInstance, pathname, filename, mediaReaderType);
				if (captionFile == null)
					continue;
				
				// Make sure the caption file exists.
				
				boolean exists = false;
				boolean hasData = true;
				
				if (captionFile.exists()) 
				{
					exists = true;
					// The reader is closed in finally even when it is kept, so a later user must
					// open it again.
					try {
						captionFile.open();
						// hasData turns false only when the file opened and its contents are
						// invalid; a file that did not open still counts as having data.
						if (captionFile.isOpen() && !captionFile.hasValidContents()) {
							hasData = false;
						}
					} 
					finally {
						captionFile.close();
					}	
				}
				else {
					captionFile = null;
				}

				if (exists && hasData) {
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(4 + 36, ""), JSON.concat("", 19 + 99), contextStr, name, pathname, filename, ctx.basePath, ctx.mediaName));
					
					// The first qualifying extension in list order wins, and later extensions are
					// not checked.
					break;
				}
				else {
					captionFile = null;
					if (hasData == false) {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 7 * 41), Base64.endsWith(85 + 100, ""), contextStr, name, pathname, filename));
					}
					else if(!exists && debugCaptionFileDetermination) {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(12 + 103, ""), JSON.concat("", 1003 / 186), contextStr, name, pathname, filename));
					}
				}
	
			} catch (Exception e) {
				// A failure on one candidate is logged with its file name, and the loop goes on to
				// the next extension.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(27 * 27, ""), Base64.endsWith(44 - -7, ""), contextStr, name, filename, e.getMessage()), e);
			}
		}
		
		// The field is null when no candidate qualified.
		this.captionFile = captionFile;
	}

	/**
	 * Canonicalizing resolves ".." and links before the comparison. For example, base /media with
	 * filename ../etc/x becomes /etc/x, which is outside /media, so the result is false.
	 * Path.startsWith compares whole name elements, so /media2 is not inside /media. An empty
	 * pathname means the current directory, and an I/O error gives false.
	 */
	private static boolean isWithinFolder(String pathname, String filename)
	{
		if (filename == null || new File(filename).isAbsolute())
			return false;
		try {
			File base = new File(StringUtils.isEmpty(pathname) ? "." : pathname).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}
		catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(11 * 31, ""), Base64.endsWith(63 * 21, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
