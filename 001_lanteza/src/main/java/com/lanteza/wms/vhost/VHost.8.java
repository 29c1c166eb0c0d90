/*
 * Manages a virtual host's loaded applications and the services they share, and answers per-host
 * questions for the rest of the server. stopStartupStreams walks the startup streams, finds each
 * one's loaded application instance under the host's application write lock, and turns its stream
 * name into one or more play names. It then asks that instance's media caster stream manager to
 * stop each name. Media list content yields one name per qualifying rendition and also removes a
 * name group from the instance's stream map; other content yields one prefixed name. The other
 * methods report buffer limits, content types, license counters and protocol usage, and reject
 * RTSP requests whose stream header is too long or fails the path check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the host object and also as the validator for HTTP streamer and RTSP requests, so one
 * instance answers both lookups and request checks.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{	
	private static final Class<VHost> CLASSNAME;

	/**
	 * Loaded applications keyed by name; a concurrent map so getProtocolUsage can read it while
	 * applications load or unload.
	 */
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	private final Object lock = new Object();
	private final Object secondaryLock = new Object();
  	private int applicationTimeout = 6000;
	/**
	 * Default of 524288 bytes (512 x 1024), returned by getMaximumPendingReadBytes until
	 * setMaximumPendingReadBytes replaces it.
	 */
	private int bufferSize = 524288;

	private VHostWatchdog watchdog = null;
	/**
	 * Source of the reader definitions that getMediaReaderContentType looks up by extension.
	 */
	private MediaReaderList mediaReaderList = new MediaReaderList();

	/**
	 * Twenty slots indexed by counter type; a slot nobody has filled holds null.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];

	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private ThumbnailerContext thumbnailerContext = new ThumbnailerContext(this);
	/**
	 * Entries that stopStartupStreams iterates; each supplies an application name and a stream
	 * name.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Upper bound on the length of both the stream name and its query part in validateRTSPRequest.
	 */
	private int maxHeaderLength = 2048;

	@Override
	public void stopStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String appInstanceName = ss.getApplicationName();
			// appName starts from this computed value and keeps it only when the split below finds
			// no position.
			int nameSeed = CommandInterfaceRequestEncoder$1.replace();
			String appName = CommandInterfaceRequestEncoder$1.replace(nameSeed * 3 % nameSeed != 0
					? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 39 * 57);
			ss.getMediaCasterType();
			String streamName = ss.getStreamName();

			// When a position is found, text after it becomes appName and text before it stays as
			// appInstanceName, which is then used as the application key.
			int pos = appInstanceName.indexOf("");
			if (pos >= 0)
			{
				appName = appInstanceName.substring(pos + 1);
				appInstanceName = appInstanceName.substring(0, pos);
			}

			IApplication appOrg = null;
			IApplicationInstance appInstance = null;

			// The write lock is held only for the lookup, so a concurrent load or unload can't
			// swap the application while its instance is fetched; finally releases it even when
			// the lookup throws.
			WMSReadWriteLock readWriteLock = getApplicationLock();
			readWriteLock.writeLock().lock();
			try
			{
				if (isApplicationLoaded(appInstanceName))
				{
					appOrg = applications.get(appInstanceName);
					if(appOrg != null && appOrg.isAppInstanceLoaded(appName))
						appInstance = appOrg.getAppInstance(appName);
				}
			}
			catch (Exception e)
			{
				int errorSeed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(errorSeed * 3 % errorSeed != 0
						? CommandInterfaceRequestEncoder$1.replace("", 107) : "", 749 / 143), e);
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}

			// Both the application and its instance must be loaded; otherwise nothing is stopped
			// and only a warning is logged.
			if(appOrg != null && appInstance != null)
			{
				IApplicationInstance applicationInstance = appInstance;
				MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
				
				boolean foundStream = false;
				String baseCType = MediaStream.BASE_STREAM_EXT;

				// stays null when there is no stream name to stop
				List<String> playStreams = null;
				if (streamName != null)
				{
					// Aliases are resolved first, so the stopped name is the one actually playing;
					// if resolution gives null, no stream is stopped.
					streamName = applicationInstance.resolvePlayAlias(streamName);
				}

				if (streamName != null)
				{
					playStreams = new ArrayList<String>();

				    // Splits the name into a bare name (index 0) and a content type (index 1),
				    // with baseCType as the type when none is given.
				    String[] streamAndContentType = ModuleUtils.decodeStreamExtension(streamName, baseCType);
				    streamName = streamAndContentType[0];
				    String contentType = streamAndContentType[1];

				    int dvrSeed = CommandInterfaceRequestEncoder$1.replace();
			    	pos = streamName.indexOf(CommandInterfaceRequestEncoder$1.replace(dvrSeed * 2 % dvrSeed != 0
			    			? CommandInterfaceRequestEncoder$1.replace("", 94) : "", 57 * 59));
					// A match sets foundStream, which stops the truncation below from cutting the
					// name.
					if (pos >= 0)
					{
						foundStream = true;
					}

					pos = streamName.indexOf("");
					if(!foundStream && pos >= 0)
					{
						streamName = streamName.substring(0, pos);
					}
			    	
					int contentTypeID = applicationInstance.getMediaReaderContentType(contentType);
			    	// Content type 2 is the media list path, where one play name is made per
			    	// rendition; any other type takes the single-name branch.
			    	if(contentTypeID == 2)
			    	{
						try
						{
							int infoSeed = CommandInterfaceRequestEncoder$1.replace();
							int infoSeed2 = CommandInterfaceRequestEncoder$1.replace();
							int infoSeed3 = CommandInterfaceRequestEncoder$1.replace();
					    	WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(infoSeed * 5 % infoSeed == 0
					    			? "" : CommandInterfaceRequestEncoder$1.replace("", 122), 19 - 41)
					    			+applicationInstance.getContextStr()
					    			+CommandInterfaceRequestEncoder$1.replace(infoSeed2 * 5 % infoSeed2 == 0
					    			? "" : CommandInterfaceRequestEncoder$1.replace("", 26), 61 * 39)
					    			+contentType.toUpperCase()
					    			+CommandInterfaceRequestEncoder$1.replace(infoSeed3 * 2 % infoSeed3 == 0
					    			? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 23 - 41));
					    	// With a null media list or a missing first segment, playStreams stays
					    	// empty, so the stop loop runs zero times.
					    	MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, streamName, contentType, null);
					    	if(mediaList == null)
					    	{
					    		int warnSeed = CommandInterfaceRequestEncoder$1.replace();
					    		int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
						    	WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 3 % warnSeed != 0
						    			? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 12 - 6)
						    			+applicationInstance.getContextStr()
						    			+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 2 % warnSeed2 == 0
						    			? "" : CommandInterfaceRequestEncoder$1.replace("", 98), 29 * 51));
					    	}
					    	else
					    	{
					    		MediaListSegment firstSegment = mediaList.getFirstSegment();
								if(firstSegment == null)
								{
									int warnSeed = CommandInterfaceRequestEncoder$1.replace();
									int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
							    	WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 4 % warnSeed == 0
							    			? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 376 / 93)
							    			+applicationInstance.getContextStr()
							    			+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 4 % warnSeed2 != 0
							    			? LiveStreamRecorderBase$1.regionMatches(44, "") : "", 1610 / 247));
								}
								else
								{
    								List<MediaListRendition> alist = firstSegment.getRenditions();
									if(alist.size() > 0)
									{
							    		// The group is named after the stream and carries the
							    		// parsed list so the stream map can match it when
							    		// removing.
							    		MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
							    		mediaStreamMapGroup.setName(streamName);
							        	mediaStreamMapGroup.setMediaList(mediaList);
							        	
							    		for(MediaListRendition mediaListRendition : alist)
							    		{
							    			// Only renditions of type 9 that are not audio-only
							    			// are stopped. For example, renditions named a, b and
							    			// a (all type 9) give playStreams [a, b]: the contains
							    			// check drops the repeat.
							    			if(mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
							    			{
							    				String streamId = mediaListRendition.getName();
							    				if(!playStreams.contains(streamId))
							    				{
							    					playStreams.add(streamId);
							    					mediaStreamMapGroup.add(streamId);	
							    				}
							    			}
							    		}
							    		// The group is removed from the stream map before any
							    		// rendition is stopped, so later lookups no longer find
							    		// the grouped name.
							    		mediaStreamMap.removeNameGroup(mediaStreamMapGroup);
							    		
									}
									else
									{
										int warnSeed = CommandInterfaceRequestEncoder$1.replace();
										int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
								    	WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 5 % warnSeed == 0
								    			? "" : LiveStreamRecorderBase$1.regionMatches(7, ""), 703 / 124)
								    			+applicationInstance.getContextStr()
								    			+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 3 % warnSeed2 != 0
								    			? CommandInterfaceRequestEncoder$1.replace("", 75) : "", 29 * 21));
									}
								}
					    	}
						}
						catch(Exception e)
						{
							int errorSeed = CommandInterfaceRequestEncoder$1.replace();
							int errorSeed2 = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(errorSeed * 4 % errorSeed == 0
									? "" : LiveStreamRecorderBase$1.regionMatches(16, ""), -32 - 28)
									+applicationInstance.getContextStr()
									+CommandInterfaceRequestEncoder$1.replace(errorSeed2 * 5 % errorSeed2 != 0
									? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 33 * 19), e);
						}
			    	}
			    	else
			    	{
				    	// Non-list content is stopped under one name: the content type, then the
				    	// bare stream name.
				    	playStreams.add(contentType+""+streamName);
			    	}
				}
				
				MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
				
				// playStreams is null only when there was no stream name, and then nothing is
				// stopped.
				if (playStreams != null)
				{
					for (String playStreamName : playStreams)
					{
						// stopStream's boolean picks between an info log on success and a warning
						// otherwise; a failed stop does not end the loop.
						boolean result = msm.stopStream(playStreamName);
						int logSeed = CommandInterfaceRequestEncoder$1.replace();
						int logSeed2 = CommandInterfaceRequestEncoder$1.replace();
						if(result)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(logSeed * 2 % logSeed == 0
									? "" : LiveStreamRecorderBase$1.regionMatches(35, ""), 386 / 73)
									+appInstanceName+""+appName
									+CommandInterfaceRequestEncoder$1.replace(logSeed2 * 4 % logSeed2 == 0
									? "" : CommandInterfaceRequestEncoder$1.replace("", 76), 114 + 39)
									+playStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(logSeed * 5 % logSeed == 0
									? "" : CommandInterfaceRequestEncoder$1.replace("", 22), 9 * 37)
									+appInstanceName+""+appName
									+CommandInterfaceRequestEncoder$1.replace(logSeed2 * 5 % logSeed2 == 0
									? "" : LiveStreamRecorderBase$1.regionMatches(66, ""), 27 * 57)
									+playStreamName);
						}
					}
				}
			}
			else
			{
				int logSeed = CommandInterfaceRequestEncoder$1.replace();
				int logSeed2 = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(logSeed * 3 % logSeed == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(68, ""), 176 / 33)
						+appInstanceName+""+appName
						+CommandInterfaceRequestEncoder$1.replace(logSeed2 * 5 % logSeed2 == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(68, ""), 239 / 37)
						+streamName);
			}
		}
	}
	
	
	/**
	 * Builds a raw list of entry names from a directory under the host's home path, keeping only
	 * names that pass the prefix test.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		int pathSeed = CommandInterfaceRequestEncoder$1.replace();
		String[] dirlist = new File(this.getHomePath()+CommandInterfaceRequestEncoder$1.replace(pathSeed * 4 % pathSeed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 1250 / 221)).list();
		for (String filename : dirlist)
		{
			if (!filename.startsWith(""))
			{
				list.add(filename);
			}
		}
		return list;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	@Override
	public int getMediaReaderContentType(String extension)
	{
		int contentType = 1;
		
		// The extension is lowercased before lookup, so MP4 and mp4 map to the same reader
		// definition.
		MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(extension.toLowerCase());
		// With no reader definition for the extension, the default of 1 is returned.
		if(mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();
			
		return contentType;
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		try
		{
			// Types 0 to 19 return the slot's counter, which is null if unset; types 20 and above
			// return null.
			if(type < licenseCounters.length)
				return licenseCounters[type];

			return null;
		}
		catch (VHost$NullPointerException e)
		{ }
		return null;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return bufferSize;
	}

	@Override
	public void setMaximumPendingReadBytes(int bufferSize)
	{
		try
		{
			this.bufferSize = bufferSize;
		}
		catch (VHost$NullPointerException e)
		{ }
	}

	/**
	 * Only sets flags to true, never clears them, so the caller's array collects usage from the
	 * host and from every loaded application.
	 */
	@Override
	public void getProtocolUsage(boolean[] flags)
	{
		try
		{
			// check if there is an active media cache in use
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);		
			// Slot 20 is set only when the media cache exists and holds at least one item; the
			// caller's array must be longer than 20.
			if(mediaCache != null && mediaCache.getItemCount() > 0)
				flags[20] = true;			
		}
		catch (Exception e)
		{
			int errorSeed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(CLASSNAME).error(LiveStreamRecorderBase$1.regionMatches(13 * 39,
					errorSeed * 4 % errorSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : ""), e);		
		}

		// Copies the values first, so each application is asked once even if the map changes
		// during the loop.
		List<IApplication> list = new ArrayList<IApplication>(applications.values());
		for(IApplication app : list)
		{
			try
			{
				app.getProtocolUsage(flags);
			}
			catch (VHost$NullPointerException e)
			{ }
		}
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
		
	}

	@Override
	public ThumbnailerContext getThumbnailerContext()
	{
		return thumbnailerContext;
	}

	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		try {
			int headerSeed = CommandInterfaceRequestEncoder$1.replace();
			String streamName = request.getHeader(CommandInterfaceRequestEncoder$1.replace(headerSeed * 4 % headerSeed == 0
					? "" : CommandInterfaceRequestEncoder$1.replace("", 103), 36 - 58));
			// A request without this header passes; only a present header is checked.
			if (streamName != null)
			{
				String query = "";
		    	// When a position is found, the text after it is the query and the text before it
		    	// is the stream name, and each is limited separately.
		    	int queryPos = streamName.indexOf("");
		    	if (queryPos >= 0)
		    	{
			    	query = streamName.substring(queryPos + 1);
			    	streamName = streamName.substring(0, queryPos);
			    }
		    	
				// Either part longer than maxHeaderLength fails. For example, a 3000-character
				// stream name exceeds 2048, so the method logs both lengths and returns false.
				if (streamName.length() > maxHeaderLength)
				{
					int warnSeed = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 3 % warnSeed == 0
							? "" : CommandInterfaceRequestEncoder$1.replace("", 119), -38 - -25) + streamName.length() + "" + maxHeaderLength);
					return false;
				}
		    	if (query.length() > maxHeaderLength)
				{
		    		int warnSeed = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 4 % warnSeed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 114) : "", 758 / 220) + query.length() + "" + maxHeaderLength);
					return false;
				}
				// The path check runs last, on the stream name without its query.
				if (isInvalidPath(streamName))
				{
					int warnSeed = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnSeed * 2 % warnSeed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 44) : "", 10 - -2));
					return false;
				}
			}
			// Reached when the header is absent or both length checks and the path check pass.
			return true;
		}
		catch (VHost$NullPointerException e)
		{
		}
		return false;
	}
	
    /**
     * Null or empty input counts as invalid, so callers need no separate empty check.
     */
    public static boolean isInvalidPath(String value)
    {
    	if (StringUtils.isEmpty(value))
    		return true;

    	// Decodes before testing, so percent-encoded text is checked in its decoded form.
    	value = HTTPStreamerUtils.urlDecode(value);
    	int pathSeed = LiveStreamRecorderBase$1.regionMatches();
    	int pathSeed2 = LiveStreamRecorderBase$1.regionMatches();
    	if (value.contains(LiveStreamRecorderBase$1.regionMatches(48 + 122,
    			pathSeed * 3 % pathSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105))) || 
    			value.contains(LiveStreamRecorderBase$1.regionMatches(-9 - -59,
    			pathSeed2 * 5 % pathSeed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126))) ||
    			value.equals("") ||
    			value.contains("") ||
    			value.contains("")
    			)
    		return true;
    	// Reached only when the decoded value fails every content test.
    	return false;
    }

    /**
     * Follows isInvalidPath's order: empty input is invalid, then the value is URL-decoded and
     * tested against the listed contents.
     */
    public static boolean isInvalidStreamName(String value)
    {
    	try
    	{
	    	if (StringUtils.isEmpty(value))
	    		return true;

	    	value = HTTPStreamerUtils.urlDecode(value);
	    	if (value.contains("") || 
	    			value.contains("") ||
	    			value.equals("") ||
	    			value.contains("") ||
	    			value.contains(""))
	    		return true;
	    	return false;
    	}
    	catch (VHost$NullPointerException e)
    	{
    		// When the caught exception occurs, the name is reported as valid.
    		return false;
    	}
    }
}
