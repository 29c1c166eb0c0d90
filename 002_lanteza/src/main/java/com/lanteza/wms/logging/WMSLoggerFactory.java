/*
 * Builds and caches WMSLogger objects keyed by a log-context string, and configures log4j from a
 * properties file read through a URL. initializeLogging loads that file, moves every key matching
 * one of three substrings into a separate dynamic property set stored on the vhost or server, and
 * configures log4j with the remaining keys. The initContextLogging overloads later take matching
 * dynamic entries, expand their context placeholders, and configure log4j again for a vhost,
 * application or application instance. Static helpers wrap the log4j MDC, and getLogger takes its
 * context from the current VHostWorkerThread.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory
	implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	/**
	 * Cache from context name to WMSLogger, shared by both instance lookup methods, so whichever
	 * method registers a name first decides the object returned for it afterwards.
	 */
	private Map loggers = new HashMap();
	/**
	 * Created lazily by getInstance; the static getLoggerObj overloads read this field directly,
	 * so getInstance must have run before them.
	 */
	private static WMSLoggerFactory defaultInstance = null;   
	
	/**
	 * The first request for a name creates the logger via WMSLogger.getLogger and caches it, and
	 * every later call with that name returns the same object.
	 */
	public WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if(logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
	
	/**
	 * Wraps log only when name is not cached yet; if a logger already exists under name, that
	 * logger is returned and log is ignored.
	 */
	public WMSLogger forceNewLoggerInstance(String name, Logger log)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if(logger == null)
		{
			logger = new WMSLogger(name,log);
			loggers.put(name, logger);
		}
		return logger;
	}
   
	public static WMSLoggerFactory getInstance()
	{ 
		if (defaultInstance == null)
			defaultInstance = new WMSLoggerFactory();
		
		return defaultInstance;
	} 
		
	/**
	 * Both server home paths are always added; the vhost name and home path, the application name
	 * and the instance name are added only for the non-null arguments.
	 */
	private static void putContextValues(Map<String, String> contextVals, IVHost vhost, IApplication app, IApplicationInstance appInst)
	{
		contextVals.put(com.lanteza.util.Base64.endsWith(-24 - 21, ""), Bootstrap.getServerHome(1));
		contextVals.put(com.lanteza.util.JSON.concat("", 117 - 84), Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			contextVals.put(com.lanteza.util.Base64.endsWith(-18 - 48, ""), vhost.getName());
			contextVals.put(com.lanteza.util.JSON.concat("", 759 / 137), vhost.getHomePath());
		}
		if (app != null)
			contextVals.put(com.lanteza.util.Base64.endsWith(5 * 17, ""), app.getName());
		if (appInst != null)
			contextVals.put(com.lanteza.util.JSON.concat("", 59 * 29), appInst.getName());
	}
	
	/**
	 * Seeds each context Properties with one fixed entry before the filtered copy, so a source key
	 * with the same name overwrites it.
	 */
	private static void setDefaultProperties(Properties props)
	{
		props.setProperty(com.lanteza.util.Base64.endsWith(34 - -51, ""), com.lanteza.util.Base64.endsWith(37 * 47, ""));
	}
	
	/**
	 * A key is copied only if it contains no ignore filter and does contain keyFilterMatch; both
	 * key and value then have placeholders expanded from contextVals.
	 */
	private static void copyFilteredProperties(Properties propsDest, Properties propsSrc, Map<String, String> contextVals, String keyFilterMatch, String[] ignoreFilters)
	{
		for(Iterator iterator=propsSrc.keySet().iterator(); iterator.hasNext(); )
		{
			String origkey = (String)iterator.next();
			String origval = propsSrc.getProperty(origkey);

			if (ignoreFilters.length > 0)
			{
				int i = 0;
				for (i = 0; i < ignoreFilters.length; i++)
				{
					if (origkey.indexOf(ignoreFilters[i]) >= 0)
					{
						break;
					}
				}
				// i reaches ignoreFilters.length only when no filter matched. With filters {A, B},
				// a key containing B breaks at i = 1, and because 1 < 2 the key is skipped.
				if (i < ignoreFilters.length)
					continue;
			}
			
			if (origkey.indexOf(keyFilterMatch) >= 0)
			{
				String key = SystemUtils.expandEnvironmentVariables(origkey, contextVals);
				String value = SystemUtils.expandEnvironmentVariables(origval, contextVals);
				propsDest.put(key, value);
			}
		}
	}
	
	/**
	 * Uses the vhost's dynamic properties, falling back to the server's. It does nothing when
	 * neither has entries or when the server reports this vhost's context as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();
		if (dynLogProps != null && dynLogProps.size() > 0)
		{
			// The loaded-context key is the vhost name alone; the application and instance
			// overloads append further names to it.
			if (server.isDynamicLogContextLoaded(vhost.getName()))
				return;
			Properties props = new Properties();
			setDefaultProperties(props);
			Map<String, String> contextVals = new HashMap();
			putContextValues(contextVals, vhost, null, null);
			String[] ignoreFilters = {com.lanteza.util.Base64.endsWith(50 - 12, ""), com.lanteza.util.Base64.endsWith(120 + 104, "")};
			copyFilteredProperties(props, dynLogProps, contextVals, com.lanteza.util.Base64.endsWith(717 / 214, ""), ignoreFilters);
			if (props.size() > 0)
				PropertyConfigurator.configure(props);
		}
	}
	
	/**
	 * app must be non-null, since getVHost is called on it before any check. The steps mirror the
	 * vhost overload, with one ignore filter and a different match string.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();
		if (dynLogProps != null)
		{
			// Names are joined with an empty separator, the same way getLoggerObj(IApplication)
			// builds its context name.
			if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName()))
				return;
			Properties props = new Properties();
			setDefaultProperties(props);
			Map<String, String> contextVals = new HashMap();
			putContextValues(contextVals, vhost, app, null);
			String[] ignoreFilters = {com.lanteza.util.JSON.concat("", 685 / 169)};
			copyFilteredProperties(props, dynLogProps, contextVals, com.lanteza.util.JSON.concat("", 44 - -3), ignoreFilters);
			if (props.size() > 0)
				PropertyConfigurator.configure(props);
		}
	}
	
	/**
	 * Requires a non-null appInst and walks the chain instance, application, vhost, returning
	 * silently at any null link.
	 */
	public static void initContextLogging(IApplicationInstance appInst)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IApplication app = appInst.getApplication(); 
		if (app == null)
			return;
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();
		if (dynLogProps != null)
		{
			if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInst.getName()))
				return;
			Properties props = new Properties();
			setDefaultProperties(props);
			Map<String, String> contextVals = new HashMap();
			putContextValues(contextVals, vhost, app, appInst);
			// With no ignore filters, every dynamic key containing the match string is copied.
			String[] ignoreFilters = {};
			copyFilteredProperties(props, dynLogProps, contextVals, com.lanteza.util.Base64.endsWith(39 - 7, ""), ignoreFilters);
			if (props.size() > 0)
				PropertyConfigurator.configure(props);
		}
	}
	
	public static WMSLogger initializeLogging(String configFilePath)
	{
		return initializeLogging(configFilePath, null);
	}
	
	/**
	 * If the URL cannot be opened or read, a message is printed and log4j is configured with only
	 * the seeded default entry.
	 */
	public static WMSLogger initializeLogging(String configFilePath, IVHost vhost)
	{
		WMSLogger serverLogger = null;
		try
		{
			System.out.println(com.lanteza.util.Base64.endsWith(1141 / 209, "") + configFilePath);
			
			String defaultPropFileName = com.lanteza.util.Base64.endsWith(43 * 35, "");
			String defaultPropFilePath = com.lanteza.util.JSON.concat("", 19 * 7);
			Properties props = new Properties();
			props.setProperty(defaultPropFileName, defaultPropFilePath);
			
			// open external properties file
	        try
	        {
				URL url = new URL(configFilePath);
				URLConnection urlConn = url.openConnection();
				InputStream propertyStream = new BufferedInputStream(urlConn.getInputStream());
				props.load(propertyStream);
				propertyStream.close();
	        }
			catch(Exception e)
			{
				System.out.println(com.lanteza.util.JSON.concat("", 56 + 73) + configFilePath);
			}
	        
	        // Keys are copied into their own set first, so removing entries from props inside the
	        // loop does not disturb the iteration.
	        Set propKeys = new HashSet();
	        propKeys.addAll(props.keySet());
	        Properties dynLogProps = new Properties();
	        for(Iterator iterator = propKeys.iterator(); iterator.hasNext();)
	        {
	        	boolean deleteIt = false;
	        	String k = (String)iterator.next();
	        	if (k.indexOf(com.lanteza.util.JSON.concat("", -42 - 41)) >= 0 || k.indexOf(com.lanteza.util.Base64.endsWith(50 - -56, "")) >= 0 || k.indexOf(com.lanteza.util.JSON.concat("", 173 / 53)) >= 0)
	        	{
	        		deleteIt = true;
	        		dynLogProps.put(k, props.get(k));
	        	}
	        	if (deleteIt)
	        		props.remove(k);
	        }
			// An empty dynamic set leaves any dynamic properties already stored on the vhost or
			// server unchanged.
			if (dynLogProps.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(dynLogProps);
				else
					Server.getInstance().setDynamicLogProperties(dynLogProps);
			}
			// Only the keys that were not moved into the dynamic set reach log4j here.
			PropertyConfigurator.configure(props);
		}
		catch(Exception lze)
		{
			System.out.println(com.lanteza.util.Base64.endsWith(33 + 77, "") + configFilePath + com.lanteza.util.JSON.concat("", -3 + 115) + lze.toString());
		} finally {
			// Running this in finally means the caller gets the server logger even when
			// configuration throws.
			serverLogger = WMSLoggerFactory.getLogger(Server.class);
	    }
		return serverLogger;
	}
	
	/**
	 * log4j LoggerFactory callback. It creates a new WMSLogger on every call without consulting
	 * the loggers cache.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	public static void resetMDC()
	{
		// Guarded because MDC.getContext can return null when no values have been set for this
		// thread.
		if (org.apache.log4j.MDC.getContext() != null)
			org.apache.log4j.MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key)
	{
		org.apache.log4j.MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return (org.apache.log4j.MDC.get(key) != null)?true:false;
	}
	
	/**
	 * A null obj removes the key instead of storing null, so isGlobalLogValueSet then returns
	 * false for it.
	 */
	public static void putGlobalLogValue(String key,Object obj) {
		
		if(obj != null)
			org.apache.log4j.MDC.put(key, obj);
		else
			org.apache.log4j.MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return org.apache.log4j.MDC.get(key);
	}
	
	/**
	 * Falls back to a fixed default context name when vhost is null.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String logContext = com.lanteza.util.Base64.endsWith(61 * 59, "");
		if (vhost != null)
			logContext = vhost.getName();
		return defaultInstance.getLoggerObj(logContext);
	}
	
	/**
	 * The context name is vhost name plus application name, and the default is used if either is
	 * missing.
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String logContext = com.lanteza.util.Base64.endsWith(123 - 35, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				logContext = vhost.getName() + "" + app.getName();
		}
		return defaultInstance.getLoggerObj(logContext);
	}
	
	/**
	 * The name is built from vhost, application and instance names, with the default used if any
	 * link is null.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appinst)
	{
		String logContext = com.lanteza.util.Base64.endsWith(20 - 50, "");
		if (appinst != null)
		{
			IApplication app = appinst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					logContext = vhost.getName() + "" + app.getName() + "" + appinst.getName();
			}
		}
		return defaultInstance.getLoggerObj(logContext);
	}
	
	/**
	 * clazz does not affect the result. The context comes from the current thread when it is a
	 * VHostWorkerThread, and otherwise the default name is used.
	 */
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory wmslf = WMSLoggerFactory.getInstance();
		String logContext = com.lanteza.util.Base64.endsWith(63 * 51, "");
		try
		{
			Thread thread = Thread.currentThread();			
			if (thread instanceof VHostWorkerThread)
				logContext = ((VHostWorkerThread)thread).getLogContext();
		} catch (Exception e) {
			System.out.println(com.lanteza.util.JSON.concat("", 108 + 21) + e.toString());
		}
		return wmslf.getLoggerObj(logContext);
	}
}
