/*
 * Holds one virtual host's clients and loaded applications in concurrent maps and drives their
 * lifecycle. Instance lookups hold the read side of the application lock, while shutting down the
 * whole host or a single application holds the write side. Starting and touching an instance both
 * go through the instance lookup. Full shutdown runs in a fixed order: the streaming, transcoding
 * and thumbnail contexts and the idle workers stop first, then clients and applications, then the
 * watchdog, the thread pools and the I/O scheduler. Per-host logging is set up from a file under
 * the home path or, failing that, from the bootstrap configuration URL.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessions;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Raw List types appear in the list-returning methods, which is why the rawtypes and unchecked
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {
	private static final Class<VHost> vhostClass = VHost.class;
	private static final String EMPTY_STRING = "";

	// Connected clients keyed by integer id; a ConcurrentHashMap lets shutdown read the key set
	// while entries change elsewhere without a ConcurrentModificationException.
	private final Map<Integer, IClient> clients = new ConcurrentHashMap<Integer, IClient>();
	// Loaded applications keyed by name; unloadApplication removes an entry only after that
	// application has shut down.
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	private final Object clientLock = new Object();
	private final Object streamLock = new Object();
	private int applicationTimeout = 6000;

	// Halted and then set to null during shutdown.
	private VHostWatchdog watchdog = null;
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	// Both pools are terminated and nulled in shutdown, so a later pass sees null and skips them.
	private ThreadPool threadPool = null;
	private ThreadPool handlerThreadPool = null;
	private IOScheduler ioScheduler = new IOScheduler();
	// Each application adds its I/O figures into this counter as it is unloaded, so the totals
	// survive the application.
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IdleWorkersUtil idleWorkers = null;

	// Each context receives this host and is shut down at the very start of shutdown.
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private ThumbnailerContext thumbnailerContext = new ThumbnailerContext(this);

	// When set, shutdownApplication logs an info message and a failed application lookup logs an
	// error.
	private boolean verboseLogging = false;
	
	// Does nothing when the home path is the application path. Otherwise it prefers a logging file
	// at homePath/folder/file, and falls back to the bootstrap configuration URL with
	// host-specific parameters appended.
	private final void initLogging()
	{
		if(!isHomePathAppPath())
		{
			// The folder and file names come from the shared string helper rather than from
			// literals.
			int key = LiveStreamRecorderBase.Strings.regionMatches();
			String folderName = LiveStreamRecorderBase.Strings.regionMatches(15 * 23, key * 4 % key != 0 ? CommandInterfaceRequestEncoder.Strings.replace("", 81) : "");
			int key1 = LiveStreamRecorderBase.Strings.regionMatches();
			String fileName = LiveStreamRecorderBase.Strings.regionMatches(1108 / 210, key1 * 2 % key1 == 0 ? "" : CommandInterfaceRequestEncoder.Strings.replace("", 73));
			String path = homePath+File.separatorChar+folderName+File.separatorChar+fileName;
			// A local file wins, and the remote configuration is then never consulted.
			if(new File(path).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(path), this);
			else
			{
				// With neither a local file nor a configuration URL, logging is left untouched.
				if(Bootstrap.getConfigURL()!=null)
				{
					String configURL = Bootstrap.getConfigURL();
					int key2 = LiveStreamRecorderBase.Strings.regionMatches();
					String paramsPrefix = LiveStreamRecorderBase.Strings.regionMatches(66 + 126, key2 * 3 % key2 == 0 ? "" : LiveStreamRecorderBase.Strings.regionMatches(82, ""));
					// The host name is URL-encoded because it becomes part of a query parameter.
					String vhostName = URLUtils.encodeValue(getName());
					int key3 = LiveStreamRecorderBase.Strings.regionMatches();
					String paramsInfix = LiveStreamRecorderBase.Strings.regionMatches(-35 - -46, key3 * 3 % key3 != 0 ? LiveStreamRecorderBase.Strings.regionMatches(123, "") : "");
					int key4 = LiveStreamRecorderBase.Strings.regionMatches();
					// The parameter string is prefix + encoded host name + infix + an encoded
					// trailing value, all appended to the configuration URL.
					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, paramsPrefix+vhostName+paramsInfix+URLUtils.encodeValue(LiveStreamRecorderBase.Strings.regionMatches(324 / 86, key4 * 5 % key4 == 0 ? "" : LiveStreamRecorderBase.Strings.regionMatches(31, "")))), this);
				}
			}
		}
	}
	
	@Override
	public void shutdown() 
	{			
		// Ids and names are copied into these lists first, so each loop walks a fixed snapshot
		// rather than the live maps that stopping and unloading change.
		List<Integer> idList = new ArrayList<Integer>();
		List<String> appList = new ArrayList<String>();
		
		// Shut down the contexts and the idle workers
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		thumbnailerContext.shutdown();	
		idleWorkers.halt();
		
		// Stop all clients and applications
		WMSReadWriteLock appLock = getApplicationLock();
		appLock.writeLock().lock();	
		try
		{		
			idList.addAll(clients.keySet());
			for (Integer id : idList)
				stopClient(id);
				
			idList.clear();

			for (String appName : applications.keySet())
				appList.add(new String(appName));
			
			// Each name is looked up again because the application may already be gone from the
			// map; a null result is skipped.
			for (String appName : appList)
			{
				IApplication app = getApplication(appName);
				// The logging context is cleared before and after each unload, so one
				// application's context does not carry into the next one's messages.
				VHostUtils.clearLoggingContext();
				// true is passed through to application.shutdown, unlike the false used when a
				// single application is shut down.
				if(app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			appList.clear();			
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			int key = LiveStreamRecorderBase.Strings.regionMatches();
			logger.error(LiveStreamRecorderBase.Strings.regionMatches(121 + 47, key * 5 % key != 0 ? LiveStreamRecorderBase.Strings.regionMatches(89, "") : ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
					
		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}
		
		if (threadPool != null)
		{
			threadPool.terminate();
			threadPool = null;
		}
		if (handlerThreadPool != null) {
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		// The scheduler reference is set to null whether or not it was present.
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}
	
	
	@Override
	public void shutdownApplication(String appName) {
		try
		{
			this.shutdownApplication(appName, false);
		} catch(VHost.NullPointerException e) {}
	}

	
	// Deletes the application's folder recursively when its path resolves and exists. Any
	// exception is logged with the application name and swallowed, so the caller's shutdown
	// continues.
	private final void deleteApplicationFolder(String appName) {
		try
		{
			String appPath = Application.getApplicationPath(this, appName);
			if (appPath != null) {
				File appDirectory = new File(appPath);
				if (appDirectory.exists())
					FileUtils.deleteFolder(appDirectory);
			}
		} 
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			int key = LiveStreamRecorderBase.Strings.regionMatches();
			String messageStart = LiveStreamRecorderBase.Strings.regionMatches(86 - 75, key * 4 % key == 0 ? "" : LiveStreamRecorderBase.Strings.regionMatches(60, ""));
			int key1 = LiveStreamRecorderBase.Strings.regionMatches();
			logger.error(messageStart+appName+LiveStreamRecorderBase.Strings.regionMatches(-63 - -2, key1 * 2 % key1 == 0 ? "" : CommandInterfaceRequestEncoder.Strings.replace("", 108)), e);
		}
	}
	
	@Override
	public void shutdownApplication(final String appName, boolean delete)
	{
		WMSReadWriteLock appLock = getApplicationLock();
		appLock.writeLock().lock();					
		try
		{
			if (delete) 
				deleteApplicationFolder(appName);
			final Application app = (Application) applications.get(appName);
			if (app != null)
			{
				app.setRunningToFalse();
				final HTTPStreamerSessions httpStreamerSessions = this.httpStreamerContext.getSessions();			
				
				// flatMap treats a null result as an empty stream, so a session id whose lookup
				// throws is simply dropped.
				httpStreamerSessions.getSessionIds().stream()
				                    .flatMap(sessionId -> {
				                    	try
				                    	{
				                    		return Stream.of(httpStreamerSessions.getSession(sessionId));
				                    	} catch(VHost.NullPointerException e) {}
				                    	return null;
				                    })
				                    .filter(session -> 
				                    {
				                    	try
				                    	{
				                    		return session.getAppInstance().getApplication().getName().equals(appName);
				                    	} catch(VHost.NullPointerException e) {}
				                    	return false;
				                    })
				                    .forEach(session -> httpStreamerSessions.deleteSession(session));
			
				final IApplication iapp = app;			
				// Instances are shut down one at a time, and an exception for one instance does
				// not stop the rest.
				app.getAppInstanceNames().forEach(appinstName -> 
				{
					try
					{
						iapp.shutdownAppInstance(appinstName);
					} catch(VHost.NullPointerException e) {}
				});
				
				if (this.verboseLogging)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
					int key = LiveStreamRecorderBase.Strings.regionMatches();
					logger.info(LiveStreamRecorderBase.Strings.regionMatches(203 / 56, key * 2 % key != 0 ? CommandInterfaceRequestEncoder.Strings.replace("", 92) : ""));
				}
	
				// false is passed on to application.shutdown.
				unloadApplication(app, false);
			}
		} catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			int key = LiveStreamRecorderBase.Strings.regionMatches();
			logger.error(LiveStreamRecorderBase.Strings.regionMatches(11 * 49, key * 4 % key != 0 ? CommandInterfaceRequestEncoder.Strings.replace("", 29) : ""), e);
		} finally {
			appLock.writeLock().unlock();
		}
	}
	
	@Override
	public IApplicationInstance getApplicationInstance(String appNAme, String appInstName) {
		try
		{
			return getApplicationInstance(appNAme,appInstName, true);
		} catch(VHost.NullPointerException e) {}
		return null;
	}

	@Override
	public IApplicationInstance getApplicationInstance(String appName, String appInstName, boolean validateRedirect)
	{
		if (StringUtils.isEmpty(appName))
		{
			int key = CommandInterfaceRequestEncoder.Strings.replace();
			appName = CommandInterfaceRequestEncoder.Strings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder.Strings.replace("", 20), 381 / 96);
		}
		if (StringUtils.isEmpty(appInstName))
		{
			int key = CommandInterfaceRequestEncoder.Strings.replace();
			appInstName = CommandInterfaceRequestEncoder.Strings.replace(key * 5 % key != 0 ? LiveStreamRecorderBase.Strings.regionMatches(56, "") : "", 3 - 27);
		}
				
		WMSReadWriteLock appLock = getApplicationLock();
		appLock.readLock().lock();
		try
		{
			IApplication app = getApplication(appName, validateRedirect);
			if (app != null)
				return app.getAppInstance(appInstName, validateRedirect);
			else if (this.verboseLogging)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
				int key = CommandInterfaceRequestEncoder.Strings.replace();
				logger.error(CommandInterfaceRequestEncoder.Strings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase.Strings.regionMatches(123, ""), 646 / 120));
			}
		} 
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
			int key = CommandInterfaceRequestEncoder.Strings.replace();
			logger.error(CommandInterfaceRequestEncoder.Strings.replace(key * 5 % key != 0 ? LiveStreamRecorderBase.Strings.regionMatches(92, "") : "", 677 / 121), e); 
		} finally {
			appLock.readLock().unlock();
		}
		
		return null;
	}

	@Override
	public boolean startApplicationInstance(String appName) {
		try 
		{
			return this.startApplicationInstance(appName, null);
		} 
		catch(VHost.NullPointerException e){}
		
		return false;
	}
	
	
	@Override
	public boolean startApplicationInstance(String appName, String appInstName) {
		return (getApplicationInstance(appName, appInstName) != null);
	}

	@Override
	public boolean touchApplicationInstance(String appName) {
		try
		{
			return this.touchApplicationInstance(appName,null);
		} catch (VHost.NullPointerException e) {}
		return false;
	}

	@Override
	public boolean touchApplicationInstance(String appName, String appInstName) {
		try
		{
			IApplicationInstance app = this.getApplicationInstance(appName, appInstName);
			if (app != null)
				app.touch();
			else
				return false;
		} catch (VHost.NullPointerException e) {
			return false;
		}
		return true;
	}
	
	// Returns its argument unchanged.
	private final String identity(String hash)
	{
		return hash;
	}
	
	@Override
	public List getApplicationFolderNames() 
	{
		List<String> applicationNames = new ArrayList<String>();

		String vhostHome = this.getHomePath();
		int key = CommandInterfaceRequestEncoder.Strings.replace();
		String appFilesPath = vhostHome+CommandInterfaceRequestEncoder.Strings.replace(key * 2 % key != 0 ? LiveStreamRecorderBase.Strings.regionMatches(82, "") : "", 14 - 51);
		File appFilesDirectory = new File(appFilesPath);
		if(appFilesDirectory.exists())
		{
			File[] files = appFilesDirectory.listFiles();
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				
				// skip names with the excluded prefix
				if(file.getName().startsWith(EMPTY_STRING))
					continue;

				String fileName = file.getName();
				// skip files that don't exist
				if(!file.exists())
					continue;
				
				// Plain files are ignored; only directories count as application folders.
				if(file.isDirectory())
					applicationNames.add(fileName);
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
		{
			String configURL = Bootstrap.getConfigURL();
			int key1 = CommandInterfaceRequestEncoder.Strings.replace();
			String paramsPrefix = CommandInterfaceRequestEncoder.Strings.replace(key1 * 5 % key1 != 0 ? CommandInterfaceRequestEncoder.Strings.replace("", 49) : "", 13 + 89);
			String vhostName = URLUtils.encodeValue(getName());
			int key2 = CommandInterfaceRequestEncoder.Strings.replace();
			String paramsInfix = CommandInterfaceRequestEncoder.Strings.replace(key2 * 5 % key2 != 0 ? LiveStreamRecorderBase.Strings.regionMatches(32, "") : "", 112 + 77);
			int key3 = CommandInterfaceRequestEncoder.Strings.replace();
			// The remote query is built the same way as in initLogging: prefix, encoded host name,
			// infix and an encoded trailing value.
			applicationNames.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(configURL, paramsPrefix+vhostName+paramsInfix+URLUtils.encodeValue(CommandInterfaceRequestEncoder.Strings.replace(key3 * 2 % key3 == 0 ? "" : CommandInterfaceRequestEncoder.Strings.replace("", 94), 21 * 47)))));
		}

		return applicationNames;
	}
	
	@Override
	public List getApplicationNames() {
		try 
		{
			return new ArrayList<String>(applications.keySet());
		} 
		catch (VHost.NullPointerException e)
		{
			return null;
		}
	}
	
	
	// Marks the application not running, adds its I/O statistics to the host counter and shuts it
	// down. Only then does it remove the application from the map and notify listeners, so the
	// notification comes after the entry is gone.
	private final void unloadApplication(IApplication application, boolean shutdown)
	{		
		try
		{
			application.setRunningToFalse();
			application.addIOPerformance(ioPerformanceCounter);			
			application.shutdown(shutdown);
			applications.remove(application.getName());
			notifyApplicationDestroy(application);
		} catch(VHost.NullPointerException e) {}
		
	}

	@Override
	public String getProperty(String propName) {
		try
		{
			return properties.getPropertyStr(propName);
		} catch(VHost.NullPointerException e) {}
		return null;
	}
}
