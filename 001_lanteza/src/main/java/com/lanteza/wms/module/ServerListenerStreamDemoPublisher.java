/*
 * Starts and stops server-side stream publishers that feed a source stream or a list of names read
 * from a file into a named destination stream. The publisher entries come from server and
 * virtual-host properties. onVHostInit parses those entries into DemoPublisherConfig objects and
 * stores them in a ServerPublisherMap, keyed first by vhost name and then by application and
 * instance name. onApplicationInstanceCreate finds the entries for a new instance and calls
 * startupPublisher, while instance destroy and vhost shutdown call shutdownPublisher. Timed stops
 * and restarts are held as CycleEvent objects per vhost and fired by the daemon ServerEventRunner,
 * which polls about every 100 ms. onServerCreate must run before onVHostInit.
 */
package com.lanteza.wms.module;

import com.lanteza.util.FileUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements four listener interfaces so one object receives server, vhost, application and
 * instance callbacks, and it subscribes itself at each level as the level above is created.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	/**
	 * Whether destroying an application instance queues a later EVENTTYPE_APPLICATION_START event
	 * for each of its publishers; onServerInit overwrites it from a server property.
	 */
	private boolean republishEnabled = true;
	/**
	 * Delay in milliseconds between an instance destroy and that event, 20000 by default; for
	 * example a destroy at time T queues the event for T + 20000.
	 */
	private long republishDelay = 20000L; 
	/**
	 * Holds all parsed publishers and their pending events; the event thread and the listener
	 * callbacks both read it, so every access goes through its synchronized methods.
	 */
	private ServerPublisherMap publisherMap = new ServerPublisherMap();
	/**
	 * Started in onServerInit and told to stop in onServerShutdownStart.
	 */
	private ServerEventRunner eventRunner = new ServerEventRunner();
	/**
	 * Saved in onServerCreate; onVHostInit reads server properties through it, so it must be set
	 * before any vhost initializes.
	 */
	private IServer server;
	/**
	 * Event types carried by CycleEvent.eventType and dispatched in
	 * VHostPublishersMap.processEvents: stop and optionally restart, start and optionally schedule
	 * a stop, and the check after an instance destroy.
	 */
	public static final int EVENTTYPE_STREAM_STOP = 1;
	public static final int EVENTTYPE_STREAM_START = 2;
	public static final int EVENTTYPE_APPLICATION_START = 3;

	/**
	 * Server Listener Implementation
	 */

	public void onServerCreate(IServer server)
	{
		try
		{
			// Registers with VHostSingleton for vhost callbacks; an exception here is swallowed,
			// and the listener then gets no vhost events.
			this.server = server;
			VHostSingleton.addVHostListener(this);
		}
		catch (Exception e)
		{
		}
	}
	
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerInit(IServer server)
	{
		// opaque seed for the string decoder calls
		int seed;
		// Daemon status keeps this polling thread from holding the JVM open if
		// onServerShutdownStart is never reached.
		this.eventRunner.setDaemon(true);
		this.eventRunner.setName(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "", -11 - -13));
		this.eventRunner.start();
		
		// Both settings use their current field values as defaults, so when the properties are
		// absent republishing stays on with a 20000 ms delay.
		republishEnabled = server.getProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : "", 25 + 20),republishEnabled);
		republishDelay = server.getProperties().getPropertyLong(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : "", 13 + 81),republishDelay);
		// Stores this listener object as a server property under a computed key, which makes the
		// live instance reachable through the server's property set.
		server.getProperties().setProperty(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""), 1202 / 181),this);
		
	}
	
	public void onServerShutdownStart(IServer server)
	{
		try{
			// Only clears the runner's flag and does not wait; the thread exits after its current
			// sleep or event pass.
			this.eventRunner.doStop();
		}
		catch(Exception e){}
	}
	
	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	public void onVHostCreate(IVHost vhost)
	{
	}

	/**
	 * Returns the live map, not a copy, so changes made through it take effect for the event
	 * thread at once.
	 */
	public ServerPublisherMap getServerPublisherMap()
	{
		return publisherMap;
	}
	
	/**
	 * Parses publisher entries and then looks up the instance for each entry filed under this
	 * vhost. Each entry is filed under the vhost named in its own config, which by default comes
	 * from the DemoPublisherConfig constructor, so it need not be the vhost being initialized. Any
	 * exception ends the rest of the method and is logged as an error.
	 */
	public void onVHostInit(IVHost vhost)
	{
		
		// Register for application events
		vhost.addApplicationListener(this);
		
		int seed;
		try
		{
			String publishers = null;
			// Two keys are read at each level: the second key falls back to the value of the
			// first, and the first falls back to null, so the list may be given under either key.
			String publishersA = server.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60), 960 / 172),publishers);
			String serverPublishers = server.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), -48 - 10),publishersA);

			String publishersB = null;
			// The vhost-level list is read the same way, from this vhost's own properties.
			String publishersC = vhost.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 1302 / 246),publishersB);
			String vhostPublishers = vhost.getProperties().getPropertyStr(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24), 43 * 9),publishersC);

			// Server entries come first and vhost entries follow. When neither level has any text
			// the result becomes null, and only a warning is logged.
			String publishersStr = "";
			if (serverPublishers != null)
			{
				if (publishersStr.length() > 0)
					publishersStr += "";
				publishersStr += serverPublishers;	
			}
			if (vhostPublishers != null)
			{
				if (publishersStr.length() > 0)
					publishersStr += "";
				publishersStr += vhostPublishers;	
			}
				
			if (publishersStr.length() <= 0)
				publishersStr = null;
			
			if (publishersStr == null)
				WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "", -35 - -59));
			else
			{
				// The combined text is split into publisher entries, and each entry is split again
				// into settings; blank pieces are skipped at both levels.
				String[] publisherConfigs = publishersStr.split(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "", 703 / 122));
				
				for(int i=0;i<publisherConfigs.length;i++)
				{
					String pubCfgStr = publisherConfigs[i].trim();
					if (pubCfgStr.length() <= 0)
						continue;

					DemoPublisherConfig pubCfg = new DemoPublisherConfig();

					String[] configs = pubCfgStr.split(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "", 5 + 61));
					for(int j=0;j<configs.length;j++)
					{
						String configStr = configs[j].trim();
						if (configStr.length() <= 0)
							continue;
						
						// Text before the separator is the setting name and text after it is the
						// value, both trimmed; a setting without the separator is ignored.
						int eqIndex = configStr.indexOf("");
						if (eqIndex < 0)
							continue;
						String paramName = configStr.substring(0, eqIndex).trim();
						String paramValue = configStr.substring(eqIndex+1).trim();
						
						// Names match without regard to case; a name that matches none of the
						// branches is logged together with its whole entry and is otherwise
						// ignored.
						if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 108 + 7)))
						{
							// The value holds the application name and, optionally, an instance
							// name; when the instance part is missing, the default set by the
							// DemoPublisherConfig constructor stays.
							String[] appinst = paramValue.split("");
							pubCfg.appName = appinst[0];
							if (appinst.length > 1)
								pubCfg.appInstName = appinst[1];
						}
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 27 * 27)))
							pubCfg.vhostName = paramValue;
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "", 57 + 7)))
							pubCfg.dstStream = paramValue;
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100), 11 * 43)))
							pubCfg.srcStream = paramValue;
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 120), -48 - -2)))
							pubCfg.sendOnMetadata = paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith("");
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""), 30 + 97)) ||
								 paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), 19 - -19)))
						{
							// Two setting names lead here. playlistRepeat defaults to true, and
							// this is the only place that turns it off, when the value starts with
							// one of two computed prefixes.
							if (paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith(""))
								pubCfg.playlistRepeat = false;
						}
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23), 622 / 183)))
						{
							try{
								// A non-numeric value is logged and leaves the default of 80 in
								// place.
								pubCfg.timeBetweenItems = Integer.parseInt(paramValue);	
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""), 536 / 157) + paramValue + CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""), 1166 / 180), e);
							}
						}
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "", 120 + 82)))
							pubCfg.random = paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith("");
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : "", 57 - -64)))
						{
							try{
								// A value that fails to parse is logged and keeps speed at 1.0.
								pubCfg.speed = Double.parseDouble(paramValue);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""), -13 - 56) + paramValue + CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "", 23 - -61), e);
							}
						}
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 356 / 69)))
							pubCfg.publishDuration = StringUtils.stringToMilliseconds(paramValue);
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "", 442 / 98)) || paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84), -15 - -34)))
							pubCfg.publishPauseTime = StringUtils.stringToMilliseconds(paramValue);
						else if (paramName.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "", 37 * 11)))
							pubCfg.publishRepeat = paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith("");
						else
							WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "", 31 - -23) + pubCfgStr+
									CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(97, ""), 26 - -2) + paramName);
					}
					
					// The three required settings are checked in order. If one is missing, a
					// warning is logged and break leaves the entry loop, so later entries in the
					// same list are not parsed at all.
					if (pubCfg.appName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""), 1036 / 251)+pubCfgStr+
								CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", 393 / 106));
						break;
					}
					
					if (pubCfg.dstStream == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 8 - 19)+pubCfgStr+
								CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : "", 27 - 18));
						break;
					}
					
					if (pubCfg.srcStream == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "", 43 * 31)+pubCfgStr+
								CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "", -6 - -8));
						break;
					}

					// Repeat works through the stop event that schedules each restart, so it needs
					// a duration; for example, duration -1 with repeat on is logged and repeat is
					// cleared.
					if (pubCfg.publishRepeat && pubCfg.publishDuration<=0)
					{
						pubCfg.publishRepeat = false;
						WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 8) : "", 15 * 7)+pubCfgStr+
								CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""), -51 - 31));
					}
					
					// srcExt starts as MediaStream.BASE_STREAM_EXT, which decodeStreamExtension
					// receives as the fallback; element 0 of its result replaces the name and
					// element 1 the extension.
					String srcStream = pubCfg.srcStream;
					String ext = pubCfg.srcExt;
					if (srcStream != null)
					{
						String[] srcDecode = ModuleUtils.decodeStreamExtension(srcStream, ext);
						pubCfg.srcStream = srcDecode[0];
						pubCfg.srcExt = srcDecode[1];
					}
					
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.config = pubCfg;
					
					String vhostName = pubCfg.vhostName;
					// Joined exactly as buildInstanceKey joins names, so
					// onApplicationInstanceCreate finds this entry from the created instance's
					// names.
					String appKey = pubCfg.appName+"" + pubCfg.appInstName;
					
					CycleEvent cycleEvent = null;
					// The first stop is timed from parse time, not from the moment the stream
					// starts; duration 60000 parsed at T fires the stop event at T + 60000 even if
					// the instance is created later.
					if (demoPublisher.config.publishDuration >= 0)
					{
						long stopTIme = System.currentTimeMillis() + demoPublisher.config.publishDuration;
						cycleEvent = new CycleEvent(EVENTTYPE_STREAM_STOP,vhostName,demoPublisher,stopTIme);
					}

					// Creates the vhost's map on first use and queues the stop event with the
					// publisher in a single hold of the shared lock.
					publisherMap.addEntry(vhostName, appKey, demoPublisher, cycleEvent);
				}
			}

			// This second pass covers only the vhost being initialized. Each key is split on a
			// computed separator, and keys that do not give exactly two parts are skipped.
			String vhostName = vhost.getName();
			VHostPublishersMap vhpMap = publisherMap.get(vhostName);
			if (vhpMap != null)
			{
				Set<String> keys = vhpMap.keySet();
				for(String key : keys)
				{
					String appInstKey[] = key.split(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : "", 289 / 57));
					if (appInstKey.length != 2)
						continue;
					
					String appName = appInstKey[0];
					String appInstName = appInstKey[1];
					
					// A null result, including one caused by an exception inside getAppInstance,
					// is only logged.
					IApplicationInstance appInst = getAppInstance(vhost,appName,appInstName);
					if (appInst == null)
						WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39), 43 * 63)+appName+"" + appInstName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, ""), 40 - -20), e);
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// Publishers are closed before the application listener is removed; an error in either
			// step is swallowed.
			shutdownVHostPublishers(vhost);
			vhost.removeApplicationListener(this);
		}
		catch(Exception e){}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Application Events Handlers
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInst)
	{
		// Starts the publishers configured for this instance, found by vhost name and then by the
		// joined application and instance name.
		IVHost vhost = appInst.getVHost();
		IApplication app = appInst.getApplication();

		try 
		{
			String vhostName = vhost.getName();
			VHostPublishersMap vhpMap = publisherMap.get(vhostName);
			if (vhpMap == null)
				return;

			String appInstKey = buildInstanceKey(app, appInst);
			
			List<DemoPublisher> publishers = vhpMap.getPublishers(appInstKey);
			if (publishers == null)
				return;
						
			// Only adjacent entries with the same destination stream are collapsed. For the list A
			// to x, B to x, C to y, A and C start; for A to x, C to y, B to x, all three start.
			String lastPubKey = "";
			for (DemoPublisher publisher : publishers)
			{
				String pubKey = appInstKey + publisher.config.dstStream;
				if (!lastPubKey.equals(pubKey))
					startupPublisher(appInst, publisher);

				lastPubKey = pubKey;
			}

		}
		catch(Exception e)
		{
			int seed;
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(1166 / 171, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, "")), e);
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInst)
	{
		try
		{
			IVHost vhost = appInst.getVHost();

			String appInstKey = buildInstanceKey(appInst.getApplication(), appInst);
			
			String vhostName = vhost.getName();
			VHostPublishersMap vhpMap = publisherMap.get(vhostName);
			if (vhpMap == null)
				return;
				
			List<DemoPublisher> publishers = vhpMap.getPublishers(appInstKey);
			if (publishers == null)
				return;

			// Every publisher under this instance is closed. With republishing on, each one also
			// gets an EVENTTYPE_APPLICATION_START event in this vhost's map, which the event
			// thread handles later.
			for (DemoPublisher publisher : publishers)
			{
				shutdownPublisher(publisher);
				if (republishEnabled)
				{
					String streamKey = publisher.config.appName + "";
					streamKey += publisher.config.appInstName;
					
					CycleEvent event = null;
					// For example, a destroy at 50000 with the default delay queues the event for
					// 70000.
					event = new CycleEvent(EVENTTYPE_APPLICATION_START,vhost.getName(),publisher,System.currentTimeMillis() + republishDelay);
					vhpMap.addEvent(event);
				}
			}
		}
		catch(Exception e)
		{
			int seed;
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(-16 - -51, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68)), e);
		}
	}

	public void onApplicationCreate(IApplication app)
	{
		try
		{
			// Subscribing here is what later delivers onApplicationInstanceCreate and
			// onApplicationInstanceDestroy for this application's instances.
			app.addApplicationInstanceListener(this);
		}
		catch(Exception e){}
	}

	public void onApplicationDestroy(IApplication app)
	{
		try{
			app.removeApplicationInstanceListener(this);
		}
		catch(Exception e){}
	}
	
	/**
	 * Internal logic
	 */
	private final String buildInstanceKey(IApplication app,IApplicationInstance appInst)
	{
		// Returns null if either name lookup throws. The format must match the key built while
		// parsing entries, or lookups miss.
		String appInstKey = null;
		
		try
		{
			String appName = app.getName();
			String appInstName = appInst.getName();
			appInstKey = appName + "" +  appInstName;
		}
		catch(Exception e){}
		
		return appInstKey;
	}

	private final void logPublisherState()
	{
		int seed;
		try
		{
			// Logs each vhost, each application key under it and each publisher. keySet returns
			// copies, so concurrent changes do not disturb the loops, and any exception ends the
			// dump without a message.
			Set<String> vhostKeys = publisherMap.keySet();
			if (vhostKeys != null)
			{
				for(String vhostName : vhostKeys)
				{
					WMSLoggerFactory.getLogger(logClass).info(vhostName + "");

					VHostPublishersMap vhpMap = publisherMap.get(vhostName);
					if (vhpMap == null)
						continue;
					
					Set<String> publisherKeys = vhpMap.keySet();
					for(String key : publisherKeys)
					{
						WMSLoggerFactory.getLogger(logClass).info(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : "{|}~", 15 - 52) + key + "");
						List<DemoPublisher> publishers = vhpMap.getPublishers(key);
						if (publishers == null)
							continue;
						for (DemoPublisher publisher : publishers)
							WMSLoggerFactory.getLogger(logClass).info(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 88) : "789:;<=>", 47 * 25) + publisher);
					}
				}
			}
		}
		catch(Exception e){}
	}

	private final void shutdownVHostPublishers(IVHost vhost)
	{
		try
		{
			// Removing the vhost entry first also drops its pending cycle events, so later
			// snapshots taken by processEvents no longer include this vhost.
			VHostPublishersMap vhpMap = publisherMap.remove(vhost.getName());
			if (vhpMap == null)
				return;
		
			// Keys are copied to an array so that each remove call does not disturb the iteration.
			String appInstKeys[] = vhpMap.keySet().toArray(new String[0]);
			for(String appInstKey : appInstKeys)
			{
				List<DemoPublisher> publishers = vhpMap.remove(appInstKey);
				if (publishers == null)
					continue;
				
				for (DemoPublisher publisher : publishers)
				{
					shutdownPublisher(publisher);
				}
			}
		}
		catch(Exception e)
		{
			int seed;
			WMSLoggerFactory.getLogger(logClass).error(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""), 55 * 43), e);
		}
	}

	/**
	 * Polling thread that fires due cycle events. Its running flag is guarded by its own lock,
	 * separate from the publisher map's lock.
	 */
	class ServerEventRunner extends Thread
	{
		boolean running = true;
		Object lock = new Object();
		
		public void doStop()
		{
			synchronized(lock)
			{
				running = false;
			}
		}
		
		public void run()
		{
			int seed;
			WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(-49 - -39, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, "")));
			
			while(true)
			{
				try{
					// Sleeps 100 ms per pass, so an event fires up to about 100 ms plus one pass
					// after its trigger time; an interrupt is ignored and does not end the loop.
					Thread.currentThread().sleep(100);
				}
				catch(Exception e){
				}
				
				// The flag is checked both before and after processing, so a stop requested during
				// the sleep skips the next pass.
				synchronized(lock)
				{
					if (!running)
						break;
				}
				
				try
				{
					// One timestamp serves every vhost in a pass; an exception is logged and the
					// loop keeps running.
					publisherMap.processEvents(System.currentTimeMillis());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(13 * 39, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112)), e);
				}
				
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			
			WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(20 - 59, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : ""));
		}
	}
	
	/**
	 * One scheduled action for one publisher; triggerTime is wall-clock milliseconds, compared
	 * with System.currentTimeMillis by the event thread.
	 */
	class CycleEvent
	{
		protected String vhostName = null;
		protected DemoPublisher publisher = null;
		protected int eventType = -1;
		protected long triggerTime = -1;
		
		public CycleEvent(int eventType,String vhostName,DemoPublisher publisher,long triggerTime)
		{
			this.eventType = eventType;
			this.vhostName = vhostName;
			this.publisher = publisher;
			this.triggerTime = triggerTime;
		}
		
	}
	
	/**
	 * Outer map from vhost name to that vhost's publishers. Its lock object is handed to every
	 * VHostPublishersMap it creates, so one lock serializes all publisher and event access across
	 * vhosts.
	 */
	public class ServerPublisherMap 
	{
		private HashMap<String, VHostPublishersMap> vhostMaps = new HashMap<String, VHostPublishersMap>();
		private Object lock = new Object();
		
		public ServerPublisherMap()
		{
		}
		
		public VHostPublishersMap get(String vhostName)
		{
			VHostPublishersMap vhpMap = null;
			synchronized(lock)
			{
				vhpMap = vhostMaps.get(vhostName);
			}
			return vhpMap;
		}
		
		public VHostPublishersMap remove(String vhostName)
		{
			VHostPublishersMap vhpMap = null;
			synchronized(lock)
			{
				vhpMap = vhostMaps.remove(vhostName);
			}
			return vhpMap;
		}

		public void put(String vhostName,VHostPublishersMap vhpMap)
		{
			synchronized(lock)
			{
				vhostMaps.put(vhostName, vhpMap);
			}
		}

		/**
		 * Returns a fresh copy so callers can iterate without holding the lock.
		 */
		public Set<String> keySet()
		{
			Set<String> keys = null;
			synchronized(lock)
			{
				Set<String> curKeys = vhostMaps.keySet();
				if (curKeys != null)
				{
					keys = new HashSet<String>();
					keys.addAll(curKeys);
				}
			}
			return keys;
		}
		
		public void addEntry(String vhostName, String appInstKey, DemoPublisher demoPublisher,CycleEvent cycleEvent)
		{
			synchronized(lock)
			{
				VHostPublishersMap vhpMap = vhostMaps.get(vhostName);
				if (vhpMap == null)
				{
					vhpMap = new VHostPublishersMap(lock);
					vhostMaps.put(vhostName, vhpMap);
				}

				vhpMap.addDemoPublishers(appInstKey, demoPublisher);
				
				if (cycleEvent != null)
					vhpMap.addEvent(cycleEvent);
			}
		}
		
		/**
		 * The values are copied into a queue under the lock and processed after it is released, so
		 * starting and closing streams, which can block, runs without the lock held; no copy is
		 * made when there are no vhosts.
		 */
		public void processEvents(long curTime)
		{
			Queue<VHostPublishersMap> vhostMapQueue = null;
			
			synchronized(lock)
			{
				if (vhostMaps.size() > 0)
				{
					vhostMapQueue = new LinkedBlockingQueue<VHostPublishersMap>();
					vhostMapQueue.addAll(vhostMaps.values());
				}
			}
			
			if (vhostMapQueue != null)
			{
				for(VHostPublishersMap vhpMap : vhostMapQueue)
					vhpMap.processEvents(curTime);
			}
		}
	}

	public class VHostPublishersMap {
		
		private HashMap<String, ArrayList<DemoPublisher>> publishersByKey = new HashMap<String, ArrayList<DemoPublisher>>();
		private List<CycleEvent> cycleEvents = new ArrayList<CycleEvent>();
		private Object lock = new Object();
		
		/**
		 * Replaces the field's own initial lock with the shared one passed in by
		 * ServerPublisherMap.
		 */
		public VHostPublishersMap(Object lock)
		{
			this.lock = lock;
		}
		
		/**
		 * Returns the stored list itself, so changes made through it bypass the lock;
		 * getPublishers returns a copy instead.
		 */
		public List<DemoPublisher> getDemoPublishers(String appInstKey)
		{
			synchronized(lock)
			{
				return publishersByKey.get(appInstKey);
			}
		}
	
		public void addDemoPublishers(String appInstKey,DemoPublisher demoPublisher)
		{
			synchronized(lock)
			{
				ArrayList<DemoPublisher> demoPublishers = publishersByKey.get(appInstKey);
				if (demoPublishers == null)
				{
					demoPublishers = new ArrayList<DemoPublisher>();
					publishersByKey.put(appInstKey, demoPublishers);
				}
				demoPublishers.add(demoPublisher);
			}
		}
		
		public void clearDemoPublishers()
		{
			synchronized(lock)
			{
				publishersByKey.clear();
			}
		}
		
		public List<DemoPublisher> remove(String appInstKey) 
		{
			synchronized(lock)
			{
				return publishersByKey.remove(appInstKey);
			}
		}

		public Set<String> keySet() 
		{
			Set<String> keys = null;
			synchronized(lock)
			{
				Set<String> curKeys = publishersByKey.keySet();
				if (curKeys != null)
				{
					keys = new HashSet<String>();
					keys.addAll(curKeys);
				}
			}
			return keys;
		}
		
		/**
		 * Always returns a new list, empty when the key is unknown, copied under the lock so
		 * callers can iterate while other threads add entries.
		 */
		public List<DemoPublisher> getPublishers(String appInstKey) 
		{
			List<DemoPublisher> allPublishers = new ArrayList<DemoPublisher>();

			synchronized(lock)
			{
				List<DemoPublisher> publishers = publishersByKey.get(appInstKey);
				if (publishers != null)
					allPublishers.addAll(publishers);
			}
			
			return allPublishers;
		}
		
		public void addEvent(CycleEvent event)
		{
			synchronized(lock)
			{
				cycleEvents.add(event);
			}
		}

		/**
		 * Returns null, not an empty list, when nothing is due. With events at 1000 and 5000 and
		 * curTime 3000, the first is returned and removed and the second stays queued.
		 */
		public List<CycleEvent> removeTriggeredEvents(long curTime)
		{
			List<CycleEvent> triggeredEvents = null;
			
			synchronized(lock)
			{
				Iterator<CycleEvent> itr = cycleEvents.iterator();
				while(itr.hasNext()){
					CycleEvent event = itr.next();
					if (curTime >= event.triggerTime)
					{
						if (triggeredEvents == null)
							triggeredEvents = new ArrayList<CycleEvent>();
						
						triggeredEvents.add(event);
						itr.remove();
					}
				}
			}
			
			return triggeredEvents;
		}
		
		public void processEvents(long curTime)
		{
			// Due events are taken out under the lock first. Handling then runs without the lock,
			// and each follow-up event is queued through addEvent, which takes the lock again.
			List<CycleEvent> events = removeTriggeredEvents(curTime);
			if (events == null)
				return;
			
			int seed;
			for(CycleEvent event : events)
			{				
				// An event whose vhost or application instance cannot be found is dropped after a
				// warning, so a repeating cycle ends at that point.
				IVHost vhost = VHostSingleton.getInstance(event.vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""), 19 * 31) + event.vhostName);
					continue;
				}
				
				IApplicationInstance appInst = getAppInstance(vhost,event.publisher.config);
				if (appInst == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 806 / 168) + event.publisher.config.appName + "" + event.publisher.config.appInstName);
					continue;
				}
	
				switch(event.eventType)
				{
					case EVENTTYPE_STREAM_STOP:
						shutdownPublisher(event.publisher);
						if (event.publisher.config.publishRepeat)
						{
							// The restart time counts from this pass's timestamp: curTime 100000
							// with the default pause of 1000 queues a start at 101000.
							long startTime = curTime + event.publisher.config.publishPauseTime;
							addEvent(new CycleEvent(EVENTTYPE_STREAM_START,event.vhostName,event.publisher,startTime));
						}
						break;
				
					case EVENTTYPE_STREAM_START:
						startupPublisher(appInst, event.publisher); 
						if (event.publisher.config.publishDuration>=0)
						{
							// Each start schedules the next stop, so stop and start keep
							// alternating while publishDuration is non-negative and publishRepeat
							// stays on.
							long stopTime = curTime + event.publisher.config.publishDuration;
							addEvent(new CycleEvent(EVENTTYPE_STREAM_STOP,event.vhostName,event.publisher,stopTime));
						}
						break;
			
					case EVENTTYPE_APPLICATION_START:
						
						// Looks the vhost up again by the config's vhost name and logs a warning
						// when the application exists but the instance does not; this branch
						// starts no publisher.
						vhost = VHostSingleton.getInstance(event.publisher.config.vhostName);
						if (vhost != null)
						{
							IApplication app = vhost.getApplication(event.publisher.config.appName);
							boolean doStart = false;
							
							if (app != null)
							{
								if (app.getAppInstance(event.publisher.config.appInstName) == null)
									doStart = true;
							}
							
							if (doStart)
								WMSLoggerFactory.getLogger(logClass).warn(CommandInterfaceRequestEncoder$1.replace((seed = CommandInterfaceRequestEncoder$1.replace()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : "", 992 / 166) + event.publisher.config.appName + "" + event.publisher.config.appInstName);
						}
						
						break;
				}
			}
		}
	
	}

	/**
	 * Pairs a parsed config with its running stream; streamPublisher is null while the publisher
	 * is stopped.
	 */
	public class DemoPublisher
	{
		Stream streamPublisher = null;
		String configStr = null;
		public DemoPublisherConfig config;
	}
	
	public class DemoPublisherConfig
	{
		public DemoPublisherConfig()
		{
			int seed;
			// Default vhost and instance names come from computed strings; parsed settings replace
			// them.
			vhostName = LiveStreamRecorderBase$1.regionMatches(50 + 70, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18));
			appInstName = LiveStreamRecorderBase$1.regionMatches(-31 - -37, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(56, ""));
		}
		
		public String vhostName;
		public String appName = null;
		public String appInstName;
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Names handed to the stream in order by startupPublisher, which fills this list from the
		 * source setting and may shuffle it.
		 */
		List<String> streamNames = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Passed to setTimeOffsetBetweenItems, and shown in the start log only when more than one
		 * name is queued.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean playlistRepeat = true;
		public double speed = 1.0;
		/**
		 * Any value below 0, including this default of -1, means no stop is scheduled; every check
		 * uses greater than or equal to 0.
		 */
		public long publishDuration = -1;
		/**
		 * Milliseconds from a stop to the following start when publishRepeat is on.
		 */
		public long publishPauseTime = 1000;
		public boolean publishRepeat = false;
		
		public String toString()
		{
			int seed;
			// Formats the main settings with a computed pattern for log output.
			return String.format(LiveStreamRecorderBase$1.regionMatches(791 / 176, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : ""),
					vhostName, appName, appInstName, dstStream, srcStream, this.sendOnMetadata, this.playlistRepeat, this.timeBetweenItems,this.speed,this.publishDuration,this.publishRepeat,this.publishPauseTime);
		}
	}

	/**
	 * Any exception, such as one from a null config, yields null.
	 */
	public IApplicationInstance getAppInstance(IVHost vhost,DemoPublisherConfig config)
	{
		try
		{
			return getAppInstance(vhost,config.appName,config.appInstName);
		}
		catch(Exception e){}
		
		return null;
	}
	
	/**
	 * Wraps vhost.getApplicationInstance and turns any exception into null.
	 */
	public IApplicationInstance getAppInstance(IVHost vhost,String appName,String appInstName)
	{
		try
		{
			return vhost.getApplicationInstance(appName, appInstName);
		}
		catch(Exception e){}
		
		return null;
	}
	
	public void startupPublisher(IApplicationInstance appInst, DemoPublisher publisher)
	{
		// Builds the name list, optionally shuffles it, then creates the stream and queues each
		// name for play, logging failures instead of throwing them. appInst is used before the
		// try, so a null instance throws to the caller.
		IVHost vhost = appInst.getVHost();
		int seed;
		
		try{
			
			DemoPublisherConfig config = publisher.config;
			
			if (config.srcStream != null)
			{
				// load one or more stream names from source file
				if (config.srcExt.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(830 / 230, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60))))
				{
					// For the file-list extension, the source names a text file under the
					// instance's stream storage path; each line that is not blank and does not
					// start with a computed prefix becomes one stream name.
					IApplicationInstance streamAppInst = getAppInstance(vhost,config);
					if (streamAppInst == null)
						WMSLoggerFactory.getLogger(logClass).warn(LiveStreamRecorderBase$1.regionMatches(61 * 51, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "") + config.appInstName);
					else
					{
						// find source file
						String streamFullPath = streamAppInst.getStreamStoragePath() + "" + config.srcStream;
						File streamFile = new File(streamFullPath);
						if (!streamFile.exists())
							WMSLoggerFactory.getLogger(logClass).warn(LiveStreamRecorderBase$1.regionMatches(3 * 39, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 56) : "") + publisher.configStr + LiveStreamRecorderBase$1.regionMatches(501 / 81, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : "") + streamFullPath);
						else
						{
							String streamNames = "";

							// build list of stream names from source file
							BufferedReader streamNameReader = null;
							try{
								streamNameReader = new BufferedReader(new FileReader(streamFile));
								String streamName;
								while((streamName = streamNameReader.readLine())!=null)
								{
									streamName = streamName.trim();
									
									if (streamName.startsWith("") || streamName.length() <= 0)
										continue;
									
									config.streamNames.add(streamName);
									if (streamNames.length() > 0)
										streamNames += "";
									streamNames += streamName;
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(32 - 3, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, "")) + publisher.configStr + LiveStreamRecorderBase$1.regionMatches(47 + 93, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74)) + streamFullPath + LiveStreamRecorderBase$1.regionMatches(89 - 58, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, "")), e);
							}
							finally
							{
								// The reader is closed whether reading finishes or fails; names
								// read before a failure stay in the list.
								FileUtils.closeQuietly(streamNameReader);
							}
		
							WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(37 * 3, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, "")) + streamNames);
						}
					}
				}
				else
					config.streamNames.add(config.srcExt+"" + config.srcStream);
			}

			// apply random to stream names list
			if (config.random && config.streamNames.size()>0)
			{
				// Seeded from the clock. Repeatedly removing a random index takes every name
				// exactly once, giving a random order of the same names.
				Random rand = new Random(System.currentTimeMillis());
				
				List<String> randomStreamNames = new ArrayList<String>();
				
				while(config.streamNames.size() > 0)
				{
					int streamNameIdx = rand.nextInt(config.streamNames.size());
					randomStreamNames.add(config.streamNames.remove(streamNameIdx));
				}
				
				config.streamNames = randomStreamNames;
			}

			try
			{
				String streamType = appInst.getStreamType();
				// A null result skips setup and logging without raising an error.
				publisher.streamPublisher = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream, streamType);
				if (publisher.streamPublisher != null)
				{
					publisher.streamPublisher.setRepeat(config.playlistRepeat);
					// Without playlist repeat, the stream is set to unpublish after its last item.
					if (!config.playlistRepeat)
						publisher.streamPublisher.setUnpublishOnEnd(true);
					
					publisher.streamPublisher.setTimeOffsetBetweenItems(config.timeBetweenItems);
					publisher.streamPublisher.setSendOnMetadata(config.sendOnMetadata);
					publisher.streamPublisher.setVODSpeed(config.speed);
					
					int streamNameIndex = 0;
					// The last play argument is true only for the first name, so only the first
					// call is flagged.
					for(Iterator<String> idsItr = config.streamNames.iterator();idsItr.hasNext();) {
				           String streamName = idsItr.next();
				           publisher.streamPublisher.play(streamName, 0, -1, streamNameIndex++ == 0);
					}
					
					String vodSpeedStr = "";
					String playlistDelayStr = "";
					
					// Optional log parts: the delay appears only for more than one name, the speed
					// only when it is not 1.0, and the duration details only for a non-negative
					// duration.
					if (config.streamNames.size() > 1)
						playlistDelayStr = LiveStreamRecorderBase$1.regionMatches(553 / 151, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "") : "") + config.timeBetweenItems;
						
					if (config.speed != 1.0)
						vodSpeedStr = LiveStreamRecorderBase$1.regionMatches(1 - -55, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, "")) + config.speed;

					String publistDurationStr = "";
					if (config.publishDuration >= 0)
					{
						publistDurationStr = LiveStreamRecorderBase$1.regionMatches(26 + 84, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19)) + config.publishDuration + LiveStreamRecorderBase$1.regionMatches(114 - 7, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : "") + config.publishPauseTime + LiveStreamRecorderBase$1.regionMatches(25 * 17, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "") + config.publishRepeat;
					}
					
					WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(49 - -36, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "")+config.appName+LiveStreamRecorderBase$1.regionMatches(40 - -63, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : "")+config.srcStream+LiveStreamRecorderBase$1.regionMatches(124 + 13, (seed = LiveStreamRecorderBase$1.regionMatches()) * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : "")+config.dstStream+
							LiveStreamRecorderBase$1.regionMatches(31 - -6, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(33, "") : "")+config.sendOnMetadata+LiveStreamRecorderBase$1.regionMatches(-19 - 52, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""))+config.playlistRepeat+playlistDelayStr+vodSpeedStr+publistDurationStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(15 * 29, (seed = LiveStreamRecorderBase$1.regionMatches()) * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "")+publisher.configStr+
							LiveStreamRecorderBase$1.regionMatches(35 * 17, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : ""), e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(13 - -39, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : ""), e);
		}
	}

	public void shutdownPublisher(DemoPublisher publisher)
	{
		// A stopped publisher returns at once, so a second call does nothing.
		if (publisher.streamPublisher == null)
			return;
		
		int seed;
		// Includes the instance context in the log when the stream's publisher and its instance
		// are both available.
		if (publisher.streamPublisher.getPublisher()!=null && publisher.streamPublisher.getPublisher().getAppInstance()!=null)
			WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(-57 - 40, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "") + publisher.streamPublisher.getPublisher().getAppInstance().getContextStr() + "" + publisher.streamPublisher.getName());
		else
			WMSLoggerFactory.getLogger(logClass).info(LiveStreamRecorderBase$1.regionMatches(-35 + 44, (seed = LiveStreamRecorderBase$1.regionMatches()) * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, ""))+publisher.streamPublisher.getName());
		
	    try{
	    	// closeAndWait blocks until the stream closes. The reference is cleared only after it
	    	// returns, so a failed close leaves streamPublisher set and a later call tries again.
	    	publisher.streamPublisher.closeAndWait();
	    	publisher.streamPublisher = null;
	    }
	    catch(Exception e){
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamRecorderBase$1.regionMatches(19 - -30, (seed = LiveStreamRecorderBase$1.regionMatches()) * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, "")),e);
	    }
	}
}
