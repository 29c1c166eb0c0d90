/*
 * Queues startup streams for a virtual host and later starts them on a handler-pool thread.
 * addStartupStream appends entries under streamLock, and startStartupStreams hands
 * startStartupStreamsInternal to the pool. That loop walks the entries in insertion order and can
 * pause between them. For each entry it resolves the application and instance and turns the stream
 * name into one or more media caster stream names, using a parsed media list when the extension's
 * reader content type is 2. It then asks the instance's media caster stream manager to start each
 * name. Most failures are logged and the loop moves to the next entry, but an unknown media caster
 * type ends it.
 */
package com.lanteza.wms.vhost;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the startup-stream list plus the flag and interval around it. getApplication,
 * getApplicationInstance, getHandlerThreadPool and getMediaCasterList are called on this object
 * during the start loop.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {

	private final Object clientLock = new Object();
	/**
	 * Guards additions to startupStreams.
	 */
	private final Object streamLock = new Object();
	private int applicationTimeout = 6000;

	/**
	 * Kept in insertion order, which is the order the start loop processes entries.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Pause in milliseconds before every entry after the first; 0 or less means no pause. Example:
	 * 3 entries at 500 give two sleeps, so the third entry starts after about 1000 ms of waiting.
	 */
	private int startupStreamInterval = 0;

	/**
	 * Only read and written through the isStartStarupStreams/setStartStarupStreams pair; the start
	 * loop itself never checks it.
	 */
	private boolean acceptRequests = true;

	/**
	 * Appends under streamLock so concurrent callers don't interleave writes to the ArrayList.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (streamLock)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return acceptRequests;
	}
	
	public void setStartStarupStreams(boolean start)
	{
		acceptRequests = start;			
	}
	
	/**
	 * Returns at once, and the starts happen later on a pool thread. Calling it twice runs two
	 * loops over the same list, so every entry would be started twice.
	 */
	public void startStartupStreams()
	{
		class StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}
	
	/**
	 * Runs on the caller's thread and blocks for every pause plus every start call, so it is
	 * normally reached through startStartupStreams.
	 */
	public void startStartupStreamsInternal()
	{
		// Prevents a pause before the first entry, so N entries get N-1 pauses.
		boolean isFirstConnection = true;
		for(StartupStream startupStream : startupStreams)
		{
			if(!isFirstConnection && startupStreamInterval > 0)
			{	
				try
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					logger.info(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 11 * 45) + startupStreamInterval);
					// An interruption or other exception here is logged and the entry is still
					// processed, just without the full wait.
					Thread.sleep(startupStreamInterval);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "", 109 + 100), e);
				}
			}
			isFirstConnection = false;
			
			String appName = startupStream.getApplicationName();
			int defaultSeed = CommandInterfaceRequestEncoder$1.replace();
			// Starting instance name; the split below replaces it when the application name yields
			// a separator index.
			String appInstanceName = CommandInterfaceRequestEncoder$1.replace(defaultSeed * 3 % defaultSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 657 / 100);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			// split the appName into appName/appInstanceName 
    		int p = appName.indexOf("");
    		// substring(p+1) leaves out the separator character itself, and the application name
    		// keeps only what comes before it.
    		if(p >= 0)
    		{
    			appInstanceName = appName.substring(p+1);
    			appName = appName.substring(0, p);
    		}			
			
			// Both start as null, so any failure or exception below leaves at least one null and
			// the entry is skipped at the check that follows.
			IApplication app = null;
			IApplicationInstance appInstance = null;
			try
			{
				app = getApplication(appName);
				if(app != null)
				{
					// A missing instance is only warned about; without it nothing is started for
					// this entry.
					appInstance = getApplicationInstance(appName, appInstanceName);
					if(appInstance == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
						int seed = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", 11 * 61)+appName+""+appInstanceName);
					}
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 3 * 9);
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					logger.warn(prefix+appName+CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 673 / 156));
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
				int seed = CommandInterfaceRequestEncoder$1.replace();
    			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 542 / 143), e);
			}

			if(app != null && appInstance != null)
			{				
				// Collects the names handed to the media caster manager. It is a list because a
				// media list can contribute several renditions.
				List<String> mediaCasterStreams = new ArrayList<String>();
				
				String playStreamName = null;
				// Without a stream name, playStreamName stays null and both later checks skip the
				// entry, so nothing starts.
				if(streamName != null)
				{
					//try to resolve alias first
					playStreamName = appInstance.resolvePlayAlias(streamName);
				}
				
				MediaStreamMap streams = appInstance.getStreams();
				if(playStreamName != null)
				{				
					// The result is read as a two-element array holding the base name and the
					// extension.
					String[] streamParts = ModuleUtils.decodeStreamExtension(playStreamName, MediaStream.BASE_STREAM_EXT);
					playStreamName = streamParts[0];
					String streamExt = streamParts[1];

					int separatorSeed = CommandInterfaceRequestEncoder$1.replace();
					p = playStreamName.indexOf(CommandInterfaceRequestEncoder$1.replace(separatorSeed * 5 % separatorSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, ""), -60 - -4));
					// The second split is tried only when the first lookup returns -1. The part
					// after it replaces appInstanceName and the part before it stays as the play
					// name.
					if(p == -1)
					{
						p = playStreamName.indexOf("");
	    				if (p >= 0)
	    				{
	    					appInstanceName = playStreamName.substring(p+1);
	    					playStreamName = playStreamName.substring(0, p);
	    				}
					}
					
					// Content type 2 takes the media-list path: parse the list, take its first
					// segment, and gather its renditions. Any other type yields one name, built at
					// the else branch.
					int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
					if(mediaReaderType == 2)
					{
					    try
					    {
					    	WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					    	int seed = CommandInterfaceRequestEncoder$1.replace();
					    	String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(116, ""), 1487 / 217);
					    	String contextStr = appInstance.getContextStr();
					    	int seed2 = CommandInterfaceRequestEncoder$1.replace();
					    	String extLabel = CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 15 * 41);
					    	String upperExt = streamExt.toUpperCase();
					    	int seed3 = CommandInterfaceRequestEncoder$1.replace();
					    	logger.info(prefix+contextStr+extLabel+upperExt+CommandInterfaceRequestEncoder$1.replace(seed3 * 4 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 32) : "", 3 + 10));
					    	// A null list, a null first segment and an empty rendition list each
					    	// log a warning and add nothing to mediaCasterStreams.
					    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playStreamName, streamExt, null);
							if(mediaList != null)
							{	
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if(mediaListSegment != null)
								{
							    	List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							    	if(renditions.size() > 0)
							    	{				    				
										// The group carries the play name and the parsed list.
										// addNameGroup registers it in the instance's stream map
										// alongside the rendition names added to it.
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(playStreamName);
							    		nameGroup.setMediaList(mediaList);				    		
										for(MediaListRendition rendition : renditions)
										{			    			
											// skip audio-only renditions and renditions of other types
											if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
												continue;
											
											String renditionName = rendition.getName();
											// A rendition name already collected is neither
											// grouped nor started a second time.
											if(!mediaCasterStreams.contains(renditionName))
											{
												nameGroup.add(renditionName);
												
												mediaCasterStreams.add(renditionName);
											}
										}
										// Registered even when every rendition was skipped by the
										// filter above, which leaves the group empty.
										streams.addNameGroup(nameGroup);
							    	}
									else
									{
										WMSLogger warnLogger = WMSLoggerFactory.getLogger(VHost.class);
										int warnSeed = CommandInterfaceRequestEncoder$1.replace();
										String warnPrefix = CommandInterfaceRequestEncoder$1.replace(warnSeed * 5 % warnSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7), 17 + 49);
										String warnContext = appInstance.getContextStr();
										int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
										warnLogger.warn(warnPrefix+warnContext+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 5 % warnSeed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "", 1253 / 193));
									}
								}
								else
								{
									WMSLogger warnLogger = WMSLoggerFactory.getLogger(VHost.class);
									int warnSeed = CommandInterfaceRequestEncoder$1.replace();
									String warnPrefix = CommandInterfaceRequestEncoder$1.replace(warnSeed * 5 % warnSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 53 - 13);
									String warnContext = appInstance.getContextStr();
									int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
									warnLogger.warn(warnPrefix+warnContext+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 3 % warnSeed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(120, "") : "", 240 / 43));
								}
							}
							else
							{
								WMSLogger warnLogger = WMSLoggerFactory.getLogger(VHost.class);
								int warnSeed = CommandInterfaceRequestEncoder$1.replace();
								String warnPrefix = CommandInterfaceRequestEncoder$1.replace(warnSeed * 5 % warnSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(44, ""), 881 / 195);
								String warnContext = appInstance.getContextStr();
								int warnSeed2 = CommandInterfaceRequestEncoder$1.replace();
						    	warnLogger.warn(warnPrefix+warnContext+CommandInterfaceRequestEncoder$1.replace(warnSeed2 * 2 % warnSeed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11), 9 * 45));
							}
					    }
			    		catch(Exception e)
			    		{
			    			// Names collected before an exception stay in mediaCasterStreams and
			    			// are still started below.
			    			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			    			int seed = CommandInterfaceRequestEncoder$1.replace();
			    			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98), 115 - 31);
			    			String contextStr = appInstance.getContextStr();
			    			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			    			logger.error(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23), 35 * 37), e);
						}
					}
					else
					{
						// The extension and base name are joined into the single stream name for
						// this entry.
						mediaCasterStreams.add(streamExt+""+playStreamName);
					}
				}
				
				// The same null check as above, so entries without a resolved play name never
				// reach the start step.
				if(playStreamName != null)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
					// The entry's media caster type must be defined in this host's media caster
					// list before any start is tried.
					if(getMediaCasterList().getMediaCasterDef(mediaCasterType) != null)
					{
						try
						{
							// An exception from one start skips the entry's remaining names, but
							// later entries are still processed.
							for(String mediaCasterStream : mediaCasterStreams)
							{
								// A false result is logged as a warning and the loop goes on with
								// the next name.
								if (mediaCasterStreamManager.startStream(mediaCasterStream, mediaCasterType))
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : "", 773 / 238);
									String contextStr = appInstance.getContextStr();
									int seed2 = CommandInterfaceRequestEncoder$1.replace();
						    		logger.info(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), 41 * 17)+mediaCasterStream);
								}
								else
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12), 1642 / 246);
									String contextStr = appInstance.getContextStr();
									int seed2 = CommandInterfaceRequestEncoder$1.replace();
									logger.warn(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110), 109 - 2)+mediaCasterStream);
								}
							}
						}
			    		catch(Exception e)
			    		{
			    			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			    			int seed = CommandInterfaceRequestEncoder$1.replace();
			    			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "", 10 - 2);
			    			String contextStr = appInstance.getContextStr();
			    			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			    			logger.error(prefix+contextStr+""+playStreamName+CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : "", 593 / 121), e);
						}
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
						int seed = CommandInterfaceRequestEncoder$1.replace();
						String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82), -44 - 4);
						String contextStr = appInstance.getContextStr();
						int seed2 = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", -7 - 40)+mediaCasterType);
						// an unknown media caster type stops starting the remaining startup streams
						break;
					}
				}
			}
		}
	}	
}
