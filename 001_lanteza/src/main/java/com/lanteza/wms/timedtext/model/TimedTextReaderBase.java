/*
 * Base class for timed-text (caption) readers. A factory or caller first hands it a
 * MediaReaderItem, then calls init with the application, stream and media names. A subclass
 * assigns fileStream; open, close, exists, isOpen and getPath all delegate to that reader, with
 * open and close serialized on a shared lock. Subclasses decode lines through determineCharSet,
 * readLine and removeBOMs, and map language tags through resolveLanguage, which falls back to the
 * default locale's three-letter code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
    protected IApplicationInstance appInstance = null;
    protected IMediaStream stream = null;
    /**
     * Keeps the media type exactly as passed to init; mediaReaderType holds the lower-cased copy.
     */
    protected String mediaReadType = null;
    protected String basePath = null;
    protected String mediaName = null;
    protected MediaReaderItem mediaReaderItem = null;
    /**
     * Empty until init copies the extension from mediaReaderItem.
     */
    protected String mediaExtension = "";
    
    protected static final String CHARSET_UTF_32LE = "";
    protected static final String CHARSET_UTF_32BE = "";
    protected static final String CHARSET_UTF_16LE = "";
    protected static final String CHARSET_UTF_16BE = "";
    protected static final String CHARSET_UTF_8 = "";

    private static final Class<TimedTextReaderBase> loggerClass = TimedTextReaderBase.class;
    private static final String unusedText = "";

    
    protected String mediaReaderType="";
    protected String mediaReaderExt="";
    /**
     * Stays null here, so a subclass must assign it; exists and isOpen report false while it is
     * null.
     */
    protected IRandomAccessReader fileStream=null;
    protected String randomAccessReaderClass;
	/**
	 * Set after a failed open so that repeated failures log only once, and cleared by the next
	 * successful open.
	 */
	protected boolean errorReported=false;
	/**
	 * Default size cap of 1048576 bytes (1024 × 1024); maxFileLength is the per-instance copy that
	 * starts at this value.
	 */
	public static final long MAXFILELENGTH=1048576L;
	protected long maxFileLength=MAXFILELENGTH;
	protected String contextStr="";
	/**
	 * Three-letter language code of the JVM default locale, returned by resolveLanguage when a tag
	 * cannot be resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet;
	
	protected boolean isMediaCache = false;
	protected String mediaCacheSourcePath = "";
	protected String mediaCacheSourcePrefix = "";

	protected boolean debugParsing = false;
	
	/**
	 * Resets every field to its default. Reader type, extension, random-access reader class name
	 * and caption charset come from helper lookups; the rest repeat their field initializers.
	 */
	public TimedTextReaderBase()
	{
		int typeSeed = LiveStreamRecorderBase$1.regionMatches();
		mediaReaderType=LiveStreamRecorderBase$1.regionMatches(45 * 31, typeSeed * 4 % typeSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(33, "") : "");
		int extSeed = LiveStreamRecorderBase$1.regionMatches();
		mediaReaderExt=LiveStreamRecorderBase$1.regionMatches(803 / 217, extSeed * 4 % extSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "");
		fileStream=null;
		int classSeed = LiveStreamRecorderBase$1.regionMatches();
		randomAccessReaderClass=LiveStreamRecorderBase$1.regionMatches(926 / 230, classSeed * 2 % classSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 20));
		errorReported=false;
		maxFileLength=MAXFILELENGTH;
		contextStr="";
		undefinedLanguageId = Locale.getDefault().getISO3Language();
		int charSetSeed = LiveStreamRecorderBase$1.regionMatches();
		captionCharSet = LiveStreamRecorderBase$1.regionMatches(41 + 29, charSetSeed * 5 % charSetSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : "");
		isMediaCache = false;
		mediaCacheSourcePath = "";
		mediaCacheSourcePrefix = "";
		debugParsing = false;
	}

	/**
	 * Private monitor until init, which replaces it with the stream so that open and close
	 * synchronize on that stream object.
	 */
	protected Object lock=new Object();
	
	/**
	 * Copies the arguments into fields and builds contextStr, which the log messages use. It needs
	 * setMediaReaderItem to have been called first, because it reads mediaReaderItem.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		try
		{
			this.appInstance=appInstance;
			this.stream=stream;
			// With a null stream the reader keeps its own private lock object.
			this.lock=stream!=null?stream:lock;
			this.mediaReadType=mediaReaderType;
			// Both the reader type and the extension take the lower-cased media type, so a type
			// given as "SRT" yields "srt" for each.
			this.mediaReaderType=mediaReaderType.toLowerCase();
			this.mediaReaderExt=this.mediaReaderType;
			this.basePath=basePath;
			this.mediaName=mediaName;
			mediaExtension = mediaReaderItem.getFileExtension();
			// Application context string followed by mediaName; a null application contributes an
			// empty prefix.
			contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaName;
		}
		catch (TimedTextReaderBaseException e)
		{
			return;
		}
	}

	@Override
	public boolean isMediaCache()
	{
		return isMediaCache;
	}

	public void setMediaCache(boolean isMediaCache)
	{
		try
		{
			this.isMediaCache = isMediaCache;
		}
		catch (TimedTextReaderBaseException e)
		{
			return;
		}
	}

	@Override
	public String getMediaCacheSourcePath()
	{
		return mediaCacheSourcePath;
	}

	@Override
	public void setMediaCacheSourcePath(String mediaCacheSourcePath)
	{
		try
		{
			this.mediaCacheSourcePath = mediaCacheSourcePath;
		}
		catch (TimedTextReaderBaseException e)
		{
			return;
		}
	}

	@Override
	public void setMediaCacheSourcePrefix(String prefix)
	{
		try
		{
			mediaCacheSourcePrefix = prefix;
		}
		catch (TimedTextReaderBaseException e)
		{
			return;
		}
	}
	
	@Override
	public String getMediaCacheSourcePrefix()
	{
		return mediaCacheSourcePrefix;
	}
	
	@Override
	public boolean exists()
	{
		try
		{
			// A reader with no file stream assigned is reported as not existing rather than being
			// asked.
			if (fileStream == null)
				return false;
			return fileStream.exists();
		}
		catch (TimedTextReaderBaseException e)
		{
			return false;
		}
	}

	/**
	 * Reopens fileStream under the lock. Any exception from opening is caught and logged, not
	 * thrown, so callers should check isOpen afterwards.
	 */
	@Override
	public void open()
	{
		synchronized(lock)
		{
			// Closing an already open stream first means every call starts from a fresh open.
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				this.errorReported=false;
			}
			catch(Exception ex)
			{
				// Only the first failure after a success is logged; later failures just keep
				// errorReported set.
				if (!this.errorReported)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 5 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "", 123 - 39);
					String context = contextStr;
					int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
					logger.error(prefix + context + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : "", 11 * 45), ex);
				}
				this.errorReported=true;
			}
		}
	}

	/**
	 * Closes fileStream under the same lock as open. A null stream is skipped, and a close failure
	 * is logged but not rethrown.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(9 * 25, prefixSeed * 2 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 18) : "");
				String context = contextStr;
				int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(prefix + context + LiveStreamRecorderBase$1.regionMatches(1 + 15, suffixSeed * 5 % suffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(93, "") : ""), ex);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		try
		{
			if (fileStream != null)
				return fileStream.isOpen();
			return false;
		}
		catch (TimedTextReaderBaseException e)
		{
			return false;
		}
	}

	/**
	 * Returns the path reported by fileStream.
	 */
	@Override
	public String getPath()
	{
		try
		{
			return fileStream.getPath();
		}
		catch (TimedTextReaderBaseException e)
		{
			return null;
		}
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		try
		{
			this.mediaReaderItem = mediaReaderItem;
		}
		catch (TimedTextReaderBaseException e)
		{
			return;
		}
	}

	@Override
	public String getMediaExtension() {
		return mediaExtension;
	}
	
	/**
	 * Chooses a charset name from the leading bytes of a file and returns defaultField when none
	 * of the patterns match. It expects at least four bytes, because some comparisons read indexes
	 * 2 and 3.
	 */
	protected String determineCharSet(byte[] byteArray, String defaultField)
	{
		String detectedCharSet = defaultField;
        // Each branch accepts either a byte-order-mark prefix or a fixed four-byte pattern. The
        // first match in this order wins, so a prefix checked earlier shadows a longer one that
        // starts the same way.
        if ((byteArray[0] == (byte) 0xEF && byteArray[1] == (byte) 0xBB && byteArray[2] == (byte) 0xBF)
        ||  (byteArray[0] == (byte) 0x3C && byteArray[1] == (byte) 0x3F && byteArray[2] == (byte) 0x78 && byteArray[3] == (byte) 0x6D))
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	detectedCharSet = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "", 7 - -6);
        }
        else
        if ((byteArray[0] == (byte) 0xFE && byteArray[1] == (byte) 0xFF)
        ||  (byteArray[0] == (byte) 0x00 && byteArray[1] == (byte) 0x3C && byteArray[2] == (byte) 0x00 && byteArray[3] == (byte) 0x3F))
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	detectedCharSet = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), 55 * 39);
        }
        else
        if ((byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE)|| (byteArray[0] == (byte) 0x3C && byteArray[1] == (byte) 0x00 && byteArray[2] == (byte) 0x3F && byteArray[3] == (byte) 0x00))
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	detectedCharSet = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""), 1102 / 171);
        }
        else
        if ((byteArray[0] == (byte) 0x00 && byteArray[1] == (byte) 0x00 && byteArray[2] == (byte) 0xFE && byteArray[3] == (byte) 0xFF)
        ||  (byteArray[0] == (byte) 0x00 && byteArray[1] == (byte) 0x00 && byteArray[2] == (byte) 0x00 && byteArray[3] == (byte) 0x3C))
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	detectedCharSet = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(57, ""), 21 + 124);
        }
        else
        if ((byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE && byteArray[2] == (byte) 0x00 && byteArray[3] == (byte) 0x00)
        ||  (byteArray[0] == (byte) 0x3C && byteArray[1] == (byte) 0x00 && byteArray[2] == (byte) 0x00 && byteArray[3] == (byte) 0x00))
        {
        	int seed = CommandInterfaceRequestEncoder$1.replace();
        	detectedCharSet = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "", 95 + 30);
        }
		return detectedCharSet;
	}
	
	/**
	 * Reads one line and strips any byte-order mark from it; it returns null at end of input, as
	 * BufferedReader.readLine does.
	 */
	protected String readLine(BufferedReader reader, String charSet) throws IOException
	{
		String line = null;
		String s;
		if ((s = reader.readLine()) != null)
			line = removeBOMs(s, charSet);
		return line;
	}

	/**
	 * Re-encodes the decoded line in charSet, removes a leading byte-order mark from those bytes,
	 * and decodes the rest. An unsupported charset returns the line unchanged.
	 */
	protected String removeBOMs(String s, String charSet)
	{
		byte[] byteArray;
		try
		{
			byteArray = s.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
		
		// Mark lengths are 2 bytes for FF FE or FE FF, 4 for the 32-bit marks and 3 for EF BB BF.
		// The length guards keep short lines from being indexed past their end.
		int bomCount = 0;
		if (byteArray.length > 1 && byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE)
			bomCount = 2;
		else if (byteArray.length > 1 && byteArray[0] == (byte) 0xFE && byteArray[1] == (byte) 0xFF)
			bomCount = 2;
		else if (byteArray.length > 3 && byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE && byteArray[2] == (byte) 0x00 && byteArray[3] == (byte) 0x00)
			bomCount = 4;
		else if (byteArray.length > 3 && byteArray[0] == (byte) 0x00 && byteArray[1] == (byte) 0x00 && byteArray[2] == (byte) 0xFE && byteArray[3] == (byte) 0xFF)
			bomCount = 4;
		else if (byteArray.length > 2 && byteArray[0] == (byte) 0xEF && byteArray[1] == (byte) 0xBB && byteArray[2] == (byte) 0xBF)
			bomCount = 3;
		
		if (bomCount == 0)
			return s;

		// Example: a UTF-8 line encoding to EF BB BF 41 has bomCount 3, so one byte is copied and
		// the result is "A".
		byte[] byteArray1 = new byte[byteArray.length - bomCount];
		System.arraycopy(byteArray, bomCount, byteArray1, 0, byteArray.length - bomCount);
		try
		{
			s = new String(byteArray1, charSet);
			return s;
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	/**
	 * Maps a language tag to an ISO 639 three-letter code through TimedTextLanguageUtils. When
	 * debugParsing is on, the mapping or fallback is logged.
	 */
	protected String resolveLanguage(String originalLang)
	{
		String resolvedLang = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(originalLang);
		String lang = resolvedLang;
		// An unresolvable tag becomes undefinedLanguageId, for example "eng" when the default
		// locale is English.
		if (lang == null)
		{
			lang = undefinedLanguageId;
			if (debugParsing)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int formatSeed = LiveStreamRecorderBase$1.regionMatches();
				String format = LiveStreamRecorderBase$1.regionMatches(7 * 55, formatSeed * 4 % formatSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 56) : "");
				int labelSeed = LiveStreamRecorderBase$1.regionMatches();
				String label = LiveStreamRecorderBase$1.regionMatches(67 + 49, labelSeed * 3 % labelSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "");
				logger.info(String.format(format, label, getContextStr(), undefinedLanguageId));
			}
		}
		else if (debugParsing)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int formatSeed = LiveStreamRecorderBase$1.regionMatches();
			String format = LiveStreamRecorderBase$1.regionMatches(781 / 146, formatSeed * 5 % formatSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "");
			int labelSeed = LiveStreamRecorderBase$1.regionMatches();
			String label = LiveStreamRecorderBase$1.regionMatches(1346 / 224, labelSeed * 4 % labelSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72));
			logger.info(String.format(format, label, getContextStr(), originalLang, resolvedLang));
		}
		return lang;
	}

	/**
	 * Returns contextStr, or a fixed fallback text when it is null, for use in log messages.
	 */
	protected String getContextStr()
	{
		try
		{
			String contextStr;
			if (this.contextStr != null)
				contextStr = this.contextStr;
			else
			{
				int seed = CommandInterfaceRequestEncoder$1.replace();
				contextStr = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 109), 1257 / 194);
			}
			return contextStr;
		}
		catch (TimedTextReaderBaseException e)
		{
			return null;
		}
	}
}
