/*
 * Wraps a log4j logger so that each logging call first writes per-event key/value pairs into a
 * global store kept by WMSLoggerFactory, then tells registered listeners, then writes the message
 * through log4j, and finally removes those pairs again. Every level method (info, error, fatal,
 * debug, warn, trace) and every convenience overload ends in the ten-argument log method. That
 * method checks the level, appends a one-line stack trace to the comment, and wraps the log4j call
 * between putLogValues and removeLogValues. A SetupContext made fresh for each call records which
 * vhost, app and app-instance values that call inserted, so the cleanup removes only those. The
 * class details and context strings are fixed at creation; touchTime is the only field that
 * changes afterwards.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * Enabled checks and output go through baseLogger, which is this object. Its ExtendedLoggerWrapper
 * methods forward to the log4j logger it was built around, while the overloads here add the
 * context handling described above.
 */
public class WMSLogger extends ExtendedLoggerWrapper implements org.apache.logging.log4j.Logger
{

	/**
	 * Number of stack frames handed to DebugUtils.stackTraceToSingleLineString when a caller gives
	 * no depth of its own; only error(String, Throwable, int) and the nine- and ten-argument log
	 * methods take a depth from the caller.
	 */
	public static final int DEFAULT_STACKDEPTH = 15;

	/**
	 * Set to this in the constructor, so calls through it reach the inherited wrapper methods
	 * rather than the overloads defined below.
	 */
	private ExtendedLoggerWrapper baseLogger = null;
	/**
	 * The class given to create; null is allowed, and then the three derived class strings are
	 * also null.
	 */
	private Class classObj = null;
	/**
	 * Canonical name, or the binary name when there is none; passed to log4j as the wrapper's
	 * fully qualified class name in logIfEnabled and also published as a log value.
	 */
	private String classFQCN = null;
	/**
	 * Binary name from Class.getName, so nested classes keep their dollar form.
	 */
	private String className = null;
	private String classPackageName = null;
	/**
	 * The category name given to create; it is returned by getName and is the name whose level
	 * setLevel changes.
	 */
	private String name = null;
	/**
	 * The vhost, app and appInst values are published by putLogValues only when a check on the
	 * global store finds the looked-up value absent.
	 */
	private String vhost = null;
	private String app = null;
	private String appInst = null;
	
	/**
	 * Last time passed to touch; -1 means touch has never been called on this logger.
	 */
	private long touchTime = -1L;
	
	/**
	 * The logger must be an AbstractLogger, or the cast in the super call throws
	 * ClassCastException before any field is set. The class strings are worked out once here, so
	 * the hot logging path never asks the Class object again.
	 */
	private WMSLogger(Class classObj,org.apache.logging.log4j.Logger logger, String name, String vhost,String app,String appInst)
	{
		// The wrapper keeps the wrapped logger's own name and message factory, so log4j formats
		// messages as it would for that logger.
		super((AbstractLogger)logger, logger.getName(), logger.getMessageFactory());
		
		this.classObj = classObj;
		this.classFQCN = getClassFQCN(this.classObj);
		this.className = getClassName(this.classObj);
		this.classPackageName = getClassPackageName(this.classObj);
		// Pointing baseLogger at this makes every isEnabled and logIfEnabled call below go through
		// the wrapper to the wrapped logger.
		this.baseLogger = this;
		this.name = name;
		this.vhost = vhost;
		this.app = app;
		this.appInst = appInst;
	}

	/**
	 * Looks up the log4j logger for cat_name and wraps it. LogManager returns the same logger for
	 * the same name, so several WMSLogger instances can share one log4j logger and its level. Only
	 * WMSLoggerArrayOutOfBoundsException is caught, and then null is returned; any other exception
	 * reaches the caller.
	 */
	public static WMSLogger create(Class classObj, String cat_name, String vhost,String app,String appInst)
	{
		try
		{
			Logger logger = LogManager.getLogger(cat_name);
			return new WMSLogger(classObj,logger,cat_name, vhost,app,appInst);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
		return null;
	}
	
	/**
	 * Prefers the canonical name and falls back to the binary name for classes that have none. For
	 * example, a nested class gives pkg.Outer.Inner, while an anonymous class has no canonical
	 * name and gives pkg.Outer$1. A null class gives null.
	 */
	public static String getClassFQCN(Class classObj)
	{
		String classFQCN = null;
		
		if(classObj != null)
		{
			if ((classFQCN = classObj.getCanonicalName()) == null)
				classFQCN = classObj.getName();
		}
		
		return classFQCN;
	}
	
	/**
	 * Returns Class.getName, so a nested class gives pkg.Outer$Inner rather than the dotted
	 * canonical form; null for a null class.
	 */
	public static String getClassName(Class classObj)
	{
		String className = null;
		
		if(classObj != null)
		{
			className = classObj.getName();
		}
		
		return className;
	}

	/**
	 * Uses Class.getPackageName, which returns an empty string for a class in the unnamed package;
	 * null for a null class.
	 */
	public static String getClassPackageName(Class classObj)
	{
		String classPackageName = null;
		
		if(classObj != null)
		{
			classPackageName = classObj.getPackageName();
		}

		return classPackageName;
	}
	
	/**
	 * Records a caller-supplied time stamp with no checks; any long, including negatives, is
	 * stored as given.
	 */
	protected void touch(long time)
	{
		try
		{
			touchTime = time;
		}
		catch(WMSLoggerArrayOutOfBoundsException e)
		{}
	}

	/**
	 * Returns -1 until touch has been called.
	 */
	protected long getTouch()
	{
		return touchTime;
	}
	
	/**
	 * Maps a level to the status number stored with each event: FATAL and ERROR give 500, and
	 * every other level gives 200. For example, Level.WARN gives 200, and Level.ERROR gives 500.
	 * Levels are compared by identity, so only the standard FATAL and ERROR constants give 500.
	 */
	private final int statusFor(Level level)
	{
		int status = 0;
		try
		{
			status = (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;
		}
		catch(WMSLoggerArrayOutOfBoundsException e)
		{
		}
		return status;
	}

	/**
	 * Per-call record of which context values putLogValues inserted, so removeLogValues takes away
	 * only those. It is an inner class, so each instance holds a reference to its WMSLogger.
	 */
	public class SetupContext
	{
		boolean setVHost = false;
		boolean setApp = false;
		boolean setAppInst = false;
	}
	
	/**
	 * Fills the global log-value store for one event. It stores three formatted time stamps, the
	 * level, the status, and each non-null comment, category, event and context. It then updates
	 * the thread, stream and server logging values, adds the vhost, app and app instance where the
	 * checked value is absent, and stores the class details and three combined keys. Any exception
	 * is printed and swallowed, so a failure here never stops the log call that follows.
	 */
	private final void putLogValues(SetupContext ctx,Level level,String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			// One Date is shared by all three formatters, so every stored time value describes the
			// same instant.
			Date d = new Date();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			// FastDateFormat.getInstance caches formatters by pattern, time zone and locale, and
			// the instances are thread-safe. Each call therefore reuses a shared formatter in the
			// server's default zone and locale rather than building a new one.
			FastDateFormat dateFormatter = FastDateFormat.getInstance(LiveStreamRecorderBase$1.regionMatches(115 + 111, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : ""), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			seed = LiveStreamRecorderBase$1.regionMatches();
			FastDateFormat dateFormatter2 = FastDateFormat.getInstance(LiveStreamRecorderBase$1.regionMatches(-59 - 40, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105)), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			FastDateFormat timeFormatter = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			seed = LiveStreamRecorderBase$1.regionMatches();
			// The three formatted forms of the time are stored under separate keys before any
			// other value.
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(624 / 205, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : ""), dateFormatter.format(d));
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(711 / 103, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 92)), dateFormatter2.format(d));
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(3 * 25, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 36)), timeFormatter.format(d));

			seed = LiveStreamRecorderBase$1.regionMatches();
			// Level.toString gives the level name, so layouts read a plain string rather than a
			// Level object.
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(803 / 217, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, "")), level.toString());
			seed = LiveStreamRecorderBase$1.regionMatches();
			// The status comes from the caller or statusFor and is stored boxed as an Integer, not
			// as text.
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(48 - 10, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""), new Integer(status));

			// Null arguments leave their keys unwritten here; removeLogValues still removes its
			// fixed set of keys afterwards.
			if(comment != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(61 * 5, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(125, "")), comment);
			}
			if(category != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(37 + 111, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 74) : ""), category);
			}
			if(event != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(11 * 35, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(72, "")), event);
			}
			if(context != null)
			{
				// The same context string is stored under two different keys.
				seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(58 - -54, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : ""), context);
				seed = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(13 * 33, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : ""), context);
			}
			
			seed = LiveStreamRecorderBase$1.regionMatches();
			// This removal runs before the thread and stream updates below, which may set further
			// values of their own.
			WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(61 * 37, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82)));

	        // On a VHostWorkerThread the worker updates its own logging values from the category
	        // and stream. On any other thread the server's logging duration is updated instead.
	        Thread currentThread = Thread.currentThread();
	        if (currentThread instanceof VHostWorkerThread)
	        {
	        	((VHostWorkerThread)currentThread).updateLoggingValues(category, stream);
	        }
	        else
	        {
	        	Server.getInstance().updateLoggingDuration();
	        }
	        // A stream has its logging values refreshed on every call, but its logging duration
	        // only when the category equals one specific looked-up string.
	        if (stream != null)
	        {
	            stream.updateLoggingValues();
	            seed = LiveStreamRecorderBase$1.regionMatches();
	            if (LiveStreamRecorderBase$1.regionMatches(2 + 34, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, "")).equals(category)){
	            	stream.updateLoggingDuration();
	            }
	        }
	        seed = LiveStreamRecorderBase$1.regionMatches();
	        // After the thread and stream updates, the server duration is refreshed if a certain
	        // value is still missing. A worker-thread call can therefore still reach
	        // Server.updateLoggingDuration through this path.
	        if (WMSLoggerFactory.getGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(485 / 137, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75))) == null)
	        {
	        	Server.getInstance().updateLoggingDuration();
	        }
	        
			// add vhost name
			if(vhost != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				if(WMSLoggerFactory.getGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(60 - 48, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40))) == null)
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-62 - -59, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : ""), vhost);
					// This flag lets removeLogValues remove the value only when this call inserted
					// it; a value already present when the call began is left in place.
					ctx.setVHost = true;
				}
			}

			// Same rule as for the vhost: app is written only when the lookup finds nothing, and
			// the setApp flag records that it was.
			if(app != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				if(WMSLoggerFactory.getGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(286 / 80, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "")) == null)
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(621 / 172, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : ""), app);
					ctx.setApp = true;
				}
			}

			// Same rule again for the application instance, recorded in setAppInst.
			if(appInst != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				if(WMSLoggerFactory.getGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-53 - 28, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""))) == null)
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(3 * 41, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, "")), appInst);
					ctx.setAppInst = true;
				}
			}

			// The class name, simple name and package name are always written. When the logger was
			// created with a null class, a fixed looked-up string is used in place of each missing
			// value.
			seed = LiveStreamRecorderBase$1.regionMatches();
			String classKey = LiveStreamRecorderBase$1.regionMatches(-4 - -36, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""));
			String classFQCN = this.classFQCN;
			if (classFQCN == null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				classFQCN = LiveStreamRecorderBase$1.regionMatches(7 * 25, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45));
			}
			WMSLoggerFactory.putGlobalLogValue(classKey, classFQCN);

			seed = LiveStreamRecorderBase$1.regionMatches();
			String classNameKey = LiveStreamRecorderBase$1.regionMatches(1416 / 228, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "");
			String className = this.className;
			if (className == null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				className = LiveStreamRecorderBase$1.regionMatches(29 * 63, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75));
			}
			WMSLoggerFactory.putGlobalLogValue(classNameKey, className);

			seed = LiveStreamRecorderBase$1.regionMatches();
			String classPackageKey = LiveStreamRecorderBase$1.regionMatches(659 / 96, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "");
			String classPackageName = this.classPackageName;
			if (classPackageName == null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				classPackageName = LiveStreamRecorderBase$1.regionMatches(39 - -7, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(108, "") : "");
			}
			WMSLoggerFactory.putGlobalLogValue(classPackageKey, classPackageName);

			// Reads three global values and joins them into cumulative keys. The second key is
			// built only if the first two values exist, and the third only if all three exist. For
			// example, if the first is present and the second is null, only vcapKey changes, and
			// the other two keep their initial values.
			seed = LiveStreamRecorderBase$1.regionMatches();
			String vcapString = WMSLoggerFactory.getGlobalLogValueAsString(LiveStreamRecorderBase$1.regionMatches(7 * 7, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21)));
			seed = LiveStreamRecorderBase$1.regionMatches();
			String vcappString = WMSLoggerFactory.getGlobalLogValueAsString(LiveStreamRecorderBase$1.regionMatches(33 * 31, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : ""));
			seed = LiveStreamRecorderBase$1.regionMatches();
			String vcappinstString = WMSLoggerFactory.getGlobalLogValueAsString(LiveStreamRecorderBase$1.regionMatches(53 * 53, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : ""));
			String vcapKey = "";
			String vcappKey = "";
			String vcappinstKey = "";
			if(vcapString != null)
			{
				vcapKey = vcapString;
				if(vcappString != null)
				{
					vcappKey  = vcapString + "" + vcappString;
					if(vcappinstString != null)
					{
						vcappinstKey  = vcapString + "" + vcappString  + "" + vcappinstString;
					}
				}
					
			}
			seed = LiveStreamRecorderBase$1.regionMatches();
			// All three combined keys are stored even when unset, so values left from an earlier
			// event under these keys are always overwritten.
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(43 * 9, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : ""), vcapKey);
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(97 + 109, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26)), vcappKey);
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(32 + 48, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 122)), vcappinstKey);
		}
		catch (Exception e)
		{
			// Any exception while filling values is printed to standard output with its stack
			// trace. The call carries on with whatever values were stored before the failure.
			int seed = LiveStreamRecorderBase$1.regionMatches();
			System.out.println(LiveStreamRecorderBase$1.regionMatches(272 / 89, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Undoes putLogValues after the message is written. It clears the stream's values, removes
	 * thirteen fixed keys every time, and removes the vhost, app and app-instance keys only when
	 * the SetupContext says this call set them. Only ctx and stream are read; the other parameters
	 * mirror putLogValues' signature.
	 */
	private final void removeLogValues(SetupContext ctx,Level level,String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			// The stream clears its own logging values first, balancing the updateLoggingValues
			// call made during setup.
			if(stream != null)
				stream.clearLoggingValues();

			// These thirteen removals happen no matter which optional arguments were null, so
			// removing an absent key has to be harmless for the store.
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : "", 16 - 5));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, ""), 392 / 125));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 49 * 37));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 43 * 5));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : "", 10 - -7));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", 49 * 43));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(12, "") : "", 21 + 28));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 533 / 97));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""), 49 * 3));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(19, "") : "", 1032 / 238));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : "", 61 - -52));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48), 57 * 9));
			seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(93, "") : "", 31 * 57));
			
			// Guarded by the setup flags, so a vhost, app or instance value that another scope
			// placed in the global store before this call survives the call.
			if(ctx.setVHost)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 69 + 37));
			}
			if(ctx.setApp)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
	            WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "", 115 - 27));
			}
			if(ctx.setAppInst)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
	            WMSLoggerFactory.removeGlobalLogValue(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "", 100 - 92));
			}
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed like those in putLogValues, so cleanup errors
			// never reach the code that asked to log.
			int seed = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "", 43 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Uses Configurator.setLevel on the name from getName, which changes the configured level of
	 * that log4j category. Every WMSLogger sharing the category sees the change. Only
	 * WMSLoggerArrayOutOfBoundsException is swallowed.
	 */
	public void setLevel(Level level)
	{
		try
		{
			Configurator.setLevel(this.getName(), level); 
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Plain accessors for the values fixed at construction; none of them is recomputed.
	 */
	public Class getClassObj()
    {
		return classObj;
	}
	
	public String getClassFQCN()
    {
		return classFQCN;
	}
	
	public String getClassName()
    {
		return className;
	}

	public String getClassPackageName()
    {
		return classPackageName;
	}
	
	/**
	 * Returns the category name given to create, not a value read back from the wrapped logger.
	 */
	@Override
	public String getName()
    {
		return name;
	}

	public String getVhost()
    {
		return vhost;
	}

	public String getApp()
    {
		return app;
	}
	
	public String getAppInst()
    {
		return appInst;
	}
	
	/**
	 * Asks the wrapped logger whether WARN is enabled. A WMSLoggerArrayOutOfBoundsException gives
	 * false instead of propagating.
	 */
	@Override
	public boolean isWarnEnabled()
	{
		try
		{
			return baseLogger != null ? baseLogger.isEnabled(Level.WARN) : false;
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
		return false;
	}

	/**
	 * Same pattern for ERROR: it delegates to the wrapped logger and returns false on the caught
	 * exception type.
	 */
	@Override
	public boolean isErrorEnabled()
	{
		try
		{
			return baseLogger != null ? baseLogger.isEnabled(Level.ERROR) : false;
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
		return false;
	}

	/**
	 * Delegates the TRACE check with no exception handling, so any failure reaches the caller.
	 */
	@Override
	public boolean isTraceEnabled()
	{
		return baseLogger != null ? baseLogger.isEnabled(Level.TRACE) : false;
	}

	/**
	 * Delegates the DEBUG check with no exception handling.
	 */
	@Override
	public boolean isDebugEnabled()
	{
		return baseLogger != null ? baseLogger.isEnabled(Level.DEBUG) : false;
	}

	/**
	 * Delegates the INFO check; the caught exception type gives false.
	 */
	@Override
	public boolean isInfoEnabled()
	{
		try
		{
			return baseLogger != null ? baseLogger.isEnabled(Level.INFO) : false;
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
		return false;
	}
	
	/**
	 * Checks any level, including custom ones, against the wrapped logger's configuration.
	 */
	public boolean isEnabledFor(Level priority)
	{
		return baseLogger != null ? baseLogger.isEnabled(priority) : false;
	}
	
	/**
	 * Core path for every overload. It checks the level, appends a one-line trace to the comment,
	 * publishes log values, notifies listeners, writes through log4j, and then removes the values.
	 * The values are present in the global store only while listeners and log4j run. A disabled
	 * level returns at once without touching the global store.
	 */
	public void log(Marker marker,Level level,String comment,IMediaStream stream,String category,String event,int status,String context,Throwable e,int stackDepth)
	{
		// Checking the level first means a disabled event costs no stack-trace formatting, no
		// listener event and no global-store changes.
		if(baseLogger != null ? baseLogger.isEnabled(level) : false)
		{
			// Listeners get this unchanged comment; only the log4j output gets the version with
			// the trace appended.
			String oldComment = comment;
			
			// The trace is appended only when both a comment and a throwable are present. With a
			// null comment, the throwable still reaches log4j, but no single-line trace is built
			// and the comment stays null.
			if(comment != null && e != null)
			{
            	// The depth limits how much of the stack DebugUtils turns into one line, so a deep
            	// exception does not flood a single log entry.
            	String errMsg = DebugUtils.stackTraceToSingleLineString(e,stackDepth);
            	if(errMsg != null)
            	{
            		int seed = CommandInterfaceRequestEncoder$1.replace();
            		comment += CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, ""), 199 / 38) + errMsg;
            	}
			}
			
			// A fresh context per call keeps the insert flags apart when logging calls nest or run
			// on several threads.
			SetupContext setupContext = new SetupContext();
			
			// The trace-augmented comment is stored in the global values, which differs from the
			// comment listeners receive.
			putLogValues(setupContext,level,comment,stream,category,event,status,context);
			
			// Listeners come from the server singleton on every call. A null or empty list skips
			// building the event object.
			List<ILogNotify> list = Server.getInstance().getLogListeners();
			if(list != null && list.size() > 0)
			{
				WMSLoggerEvent loggerEvent = new WMSLoggerEvent();
				loggerEvent.marker = marker;
				loggerEvent.level = level;
				loggerEvent.comment = oldComment;
				loggerEvent.stream = stream;
				loggerEvent.category = category;
				loggerEvent.event = event;
				loggerEvent.status = status;
				loggerEvent.context = context;
				loggerEvent.e = e;
				
				// Each listener runs inside its own try block, so one that throws does not stop
				// later listeners or the log4j write.
				for(ILogNotify loggerListner:list)
				{
					try
					{
						loggerListner.onLog(this, loggerEvent);
					}
					catch(Exception e2)
					{
					}
				}
			}
			
			// Passing classFQCN tells log4j which class wraps the call, so it can find the caller
			// frame for location output. The level is checked again inside log4j.
			baseLogger.logIfEnabled(classFQCN, level, marker, comment, e);
			
			// Cleanup runs with the same context object, so only the vhost, app and instance keys
			// this call inserted are removed.
			removeLogValues(setupContext,level,comment,stream,category,event,status,context);
		}
	}
	
	/**
	 * Uses the default stack depth and no marker.
	 */
	public void log(Level level, String comment,IMediaStream stream,String category,String event,int status,String context,Throwable e)
	{
		try
		{
			log(level, comment,stream,category,event,status,context,e,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException err)
		{
		}
	}

	
	/**
	 * Forwards with a null marker; only WMSLoggerArrayOutOfBoundsException is swallowed on the
	 * way.
	 */
	public void log(Level level, String comment,IMediaStream stream,String category,String event,int status,String context,Throwable e,int stackDepth)
	{
		try
		{
			log(null,level,comment,stream,category,event,status,context,e,stackDepth);
		}
		catch (WMSLoggerArrayOutOfBoundsException err)
		{
		}
	}

	/**
	 * Variant with an explicit status and context but no throwable, so no trace is ever appended.
	 */
	public void log(Level level, String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,level,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Status comes from statusFor. For example, Level.ERROR gives 500 and Level.DEBUG gives 200,
	 * and no context is stored.
	 */
	public void log(Level level, String comment,IMediaStream stream,String category,String event)
	{
		try
		{
			log(null,level,comment,stream,category,event,statusFor(level),null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Same as the stream variant but with no stream, so no stream values are updated or cleared.
	 */
	public void log(Level level, String comment,String category,String event)
	{
		try
		{
			log(null,level,comment,null,category,event,statusFor(level),null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Category and event are fixed looked-up strings, and status follows statusFor. There is no
	 * try block, so every exception propagates.
	 */
	public void log(Level level, String comment)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(32 + 97, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,level,comment,null,category,LiveStreamRecorderBase$1.regionMatches(61 * 55, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25)),statusFor(level),null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Like the two-argument form but with a stream, whose logging values are refreshed and then
	 * cleared around the write.
	 */
	public void log(Level level, String comment,IMediaStream stream)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(12 + 106, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,level,comment,stream,category,LiveStreamRecorderBase$1.regionMatches(1165 / 208, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : ""),statusFor(level),null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * message.toString is called before any level check, so a null message throws
	 * NullPointerException even when INFO is off, and objects are turned into strings even when
	 * the result is not logged. Status is fixed at 200.
	 */
	@Override
	public void info(Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""), 49 * 39);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.INFO,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 127 - 72),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Same as info(Object) but forwards the marker, which log4j filters and layouts can use.
	 */
	@Override
	public void info(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 116), 227 / 40);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.INFO,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : "", 45 - 42),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * The throwable is passed on, so its single-line trace is appended to the comment. A comment
	 * from toString is never null for standard objects, so the trace normally appears.
	 */
	@Override
	public void info(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, ""), 40 - 24);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.INFO,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 61 - 51),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable are both forwarded; otherwise identical to info(Object, Throwable).
	 */
	@Override
	public void info(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(31 * 49, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.INFO,comment,null,category,LiveStreamRecorderBase$1.regionMatches(23 * 45, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(61, "") : ""),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * A String message can be null; it is then logged as a null comment, and no comment value is
	 * stored in the global store.
	 */
	@Override
	public void info(String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(79 + 64, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.INFO,message,null,category,LiveStreamRecorderBase$1.regionMatches(63 * 59, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 86)),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of info(String) with status fixed at 200.
	 */
	@Override
	public void info(Marker marker, String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(803 / 123, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.INFO,message,null,category,LiveStreamRecorderBase$1.regionMatches(47 - -42, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * When message is null, no trace text is appended, but t still goes to log4j as the event's
	 * throwable.
	 */
	@Override
	public void info(String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "", 358 / 81);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.INFO,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, ""), 331 / 81),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Combines a marker, a message and a throwable under fixed category and event strings.
	 */
	@Override
	public void info(Marker marker, String message, Throwable t)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(9 * 21, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.INFO,message,null,category,LiveStreamRecorderBase$1.regionMatches(61 * 61, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87)),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * The stream is passed through, so putLogValues refreshes its values and may update its
	 * logging duration, depending on the category.
	 */
	public void info(String comment,IMediaStream stream)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 29 + 82);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.INFO,comment,stream,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 110 + 124),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Caller supplies the category and event. Status is fixed at 200 and the context is left
	 * unset.
	 */
	public void info(String comment,String category,String event)
	{
		try
		{
			log(null,Level.INFO,comment,null,category,event,200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Caller-supplied status is stored as given even at INFO level, so an INFO event may carry 500
	 * if the caller asks.
	 */
	public void info(String comment,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.INFO,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full INFO form with a stream, category, event, status and context.
	 */
	public void info(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.INFO,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	
	/**
	 * ERROR overloads fix status at 500 whatever the caller does. Like the info forms, toString
	 * runs before the level check.
	 */
	@Override 
	public void error(Object message)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(23 * 51, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.ERROR,comment,null,category,LiveStreamRecorderBase$1.regionMatches(94 + 22, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 53)),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of error(Object).
	 */
	@Override
	public void error(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : "", 74 + 118);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.ERROR,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), 95 + 49),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * A throwable with a non-null comment produces an appended single-line trace at the default
	 * depth.
	 */
	@Override
	public void error(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24), 53 * 51);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.ERROR,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 59 * 29),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable variant of error(Object).
	 */
	@Override
	public void error(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(55 * 61, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.ERROR,comment,null,category,LiveStreamRecorderBase$1.regionMatches(61 * 59, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24)),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * A null message gives a null comment and stores no comment value.
	 */
	@Override
	public void error(String message)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", -45 - -42);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.ERROR,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 446 / 75),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of error(String).
	 */
	@Override
	public void error(Marker marker, String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(86 + 85, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.ERROR,message,null,category,LiveStreamRecorderBase$1.regionMatches(1139 / 215, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : ""),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Default-depth trace variant for String messages.
	 */
	@Override
	public void error(String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "", 27 * 53);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.ERROR,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 55 * 27),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker, message and throwable under fixed category and event strings.
	 */
	@Override
	public void error(Marker marker, String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : "", 63 - 30);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.ERROR,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""), 32 - 42),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Lets the caller choose how many stack frames go into the appended trace instead of
	 * DEFAULT_STACKDEPTH.
	 */
	public void error(String message, Throwable t,int stackDepth)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(10 + 29, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 52) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.ERROR,message,null,category,LiveStreamRecorderBase$1.regionMatches(20 + 76, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83)),500,null,t,stackDepth);
	}

	/**
	 * Stream-aware ERROR call; only WMSLoggerArrayOutOfBoundsException is swallowed.
	 */
	public void error(String comment,IMediaStream stream)
	{
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String category = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : "", 59 - -21);
			seed = CommandInterfaceRequestEncoder$1.replace();
			log((Marker)null,Level.ERROR,comment,stream,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 67 - 38),500,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	/**
	 * Caller-supplied category and event with status 500.
	 */
	public void error(String comment,String category,String event)
	{
		try
		{
			log(null,Level.ERROR,comment,null,category,event,500,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	/**
	 * Caller-supplied status overrides the usual 500 for this ERROR form.
	 */
	public void error(String comment,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.ERROR,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full ERROR form with a stream and context.
	 */
	public void error(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.ERROR,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * FATAL overloads also fix status at 500, the same value statusFor gives for FATAL.
	 */
	@Override
	public void fatal(Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18), 27 * 23);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.FATAL,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", 62 - 59),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of fatal(Object).
	 */
	@Override
	public void fatal(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", -66 - 43);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.FATAL,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : "", 508 / 128),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Throwable variant; the trace is appended when the comment is non-null.
	 */
	@Override
	public void fatal(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 53 * 53);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.FATAL,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", -29 - 60),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable variant of fatal(Object).
	 */
	@Override
	public void fatal(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(28 + 87, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(46, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.FATAL,comment,null,category,LiveStreamRecorderBase$1.regionMatches(38 + 115, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : ""),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Null messages are logged with a null comment and no stored comment value.
	 */
	@Override
	public void fatal(String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(-20 - 31, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.FATAL,message,null,category,LiveStreamRecorderBase$1.regionMatches(19 * 53, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : ""),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of fatal(String).
	 */
	@Override
	public void fatal(Marker marker, String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(61 * 31, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.FATAL,message,null,category,LiveStreamRecorderBase$1.regionMatches(1029 / 182, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, "")),500,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Default-depth trace variant of fatal(String).
	 */
	@Override
	public void fatal(String message, Throwable t)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(121 + 54, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.FATAL,message,null,category,LiveStreamRecorderBase$1.regionMatches(47 - 32, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : ""),500,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker, message and throwable under fixed category and event strings.
	 */
	@Override
	public void fatal(Marker marker, String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", 45 * 55);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.FATAL,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "", 40 + 56),500,null,t,DEFAULT_STACKDEPTH);
	}

	
	/**
	 * Stream-aware FATAL call inside a guard for WMSLoggerArrayOutOfBoundsException.
	 */
	public void fatal(String comment,IMediaStream stream)
	{
		try
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String category = LiveStreamRecorderBase$1.regionMatches(86 + 62, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114));
			seed = LiveStreamRecorderBase$1.regionMatches();
			log((Marker)null,Level.FATAL,comment,stream,category,LiveStreamRecorderBase$1.regionMatches(57 - -23, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12)),500,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Caller-supplied category and event with status 500.
	 */
	public void fatal(String comment,String category,String event)
	{
		try
		{
			log(null,Level.FATAL,comment,null,category,event,500,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Caller-supplied status is used as given, even for FATAL.
	 */
	public void fatal(String comment,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.FATAL,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full FATAL form with a stream and context.
	 */
	public void fatal(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.FATAL,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * The try block catches only WMSLoggerArrayOutOfBoundsException, so a null message still
	 * throws NullPointerException from toString. DEBUG events are stored with status 200.
	 */
	@Override
	public void debug(Object message)
	{
		try
		{
			String comment = message.toString();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String category = LiveStreamRecorderBase$1.regionMatches(45 * 31, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			log(null,Level.DEBUG,comment,null,category,LiveStreamRecorderBase$1.regionMatches(53 * 57, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39)),200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Marker variant; toString runs even when DEBUG is disabled.
	 */
	@Override
	public void debug(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(589 / 136, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.DEBUG,comment,null,category,LiveStreamRecorderBase$1.regionMatches(164 / 34, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Throwable variant of debug(Object) at the default depth.
	 */
	@Override
	public void debug(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(3 * 41, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.DEBUG,comment,null,category,LiveStreamRecorderBase$1.regionMatches(53 + 102, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, "")),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable variant of debug(Object).
	 */
	@Override
	public void debug(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(48 - 17, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.DEBUG,comment,null,category,LiveStreamRecorderBase$1.regionMatches(29 * 25, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(119, "")),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * A null String message passes through to log as a null comment.
	 */
	@Override 
	public void debug(String message)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", -64 - 12);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.DEBUG,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(122, ""), 24 - 13),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of debug(String).
	 */
	@Override
	public void debug(Marker marker, String message)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44), 109 - 25);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.DEBUG,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : "", -25 - -28),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * A throwable with a non-null message gets its single-line trace appended.
	 */
	@Override 
	public void debug(String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 39 * 5);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.DEBUG,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 96), 822 / 132),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker, message and throwable under fixed category and event strings.
	 */
	@Override
	public void debug(Marker marker, String message, Throwable t)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(154 / 41, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.DEBUG,message,null,category,LiveStreamRecorderBase$1.regionMatches(17 * 25, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65)),200,null,t,DEFAULT_STACKDEPTH);
	}
	
	/**
	 * Stream-aware DEBUG call with no try block.
	 */
	public void debug(String comment,IMediaStream stream)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(55 - 60, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.DEBUG,comment,stream,category,LiveStreamRecorderBase$1.regionMatches(11 + 42, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Caller-supplied category and event with status 200.
	 */
	public void debug(String comment,String category,String event)
	{
		try
		{
			log(null,Level.DEBUG,comment,null,category,event,200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Caller-supplied status and context at DEBUG level.
	 */
	public void debug(String comment,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.DEBUG,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full DEBUG form with a stream and context.
	 */
	public void debug(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.DEBUG,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * WARN overloads store status 200, matching statusFor, which gives 500 only for FATAL and
	 * ERROR.
	 */
	@Override
	public void warn(Object message)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(495 / 94, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.WARN,comment,null,category,LiveStreamRecorderBase$1.regionMatches(28 - 22, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73)),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of warn(Object).
	 */
	@Override
	public void warn(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(9 * 23, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.WARN,comment,null,category,LiveStreamRecorderBase$1.regionMatches(9 * 51, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Throwable variant of warn(Object) at the default depth.
	 */
	@Override
	public void warn(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "", 260 / 78);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.WARN,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), -29 - 61),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable variant of warn(Object).
	 */
	@Override
	public void warn(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, ""), 1181 / 192);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.WARN,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 228 / 38),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * A null message gives a null comment and no stored comment value.
	 */
	@Override
	public void warn(String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(41 * 57, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(118, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.WARN,message,null,category,LiveStreamRecorderBase$1.regionMatches(219 / 54, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(112, "") : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of warn(String).
	 */
	@Override 
	public void warn(Marker marker, String message)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 15 - 56);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.WARN,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9), 931 / 178),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Default-depth trace variant of warn(String).
	 */
	@Override
	public void warn(String message, Throwable t)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(37 + 24, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(96, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(null,Level.WARN,message,null,category,LiveStreamRecorderBase$1.regionMatches(123 + 123, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101)),200,null,t,DEFAULT_STACKDEPTH);
	}
	
	/**
	 * Marker, message and throwable under fixed category and event strings.
	 */
	@Override 
	public void warn(Marker marker, String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 2 - -21);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.WARN,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 17 - 55),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Stream-aware WARN call with no try block, so exceptions propagate.
	 */
	public void warn(String comment,IMediaStream stream)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 127 - 18);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.WARN,comment,stream,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(28, "") : "", 215 / 46),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Caller-supplied category and event with status 200.
	 */
	public void warn(String comment,String category,String event)
	{
		try
		{
			log(null,Level.WARN,comment,null,category,event,200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Caller-supplied status and context at WARN level.
	 */
	public void warn(String comment,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.WARN,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full WARN form with a stream and context.
	 */
	public void warn(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			log(null,Level.WARN,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * TRACE overloads store status 200. toString runs before the level check, so the string is
	 * built even though TRACE is usually disabled.
	 */
	@Override
	public void trace(Object message)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(100, "") : "", 17 * 39);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.TRACE,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 113 + 98),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker variant of trace(Object).
	 */
	@Override
	public void trace(Marker marker, Object message)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(696 / 103, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.TRACE,comment,null,category,LiveStreamRecorderBase$1.regionMatches(587 / 92, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, "")),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Throwable variant of trace(Object) at the default depth.
	 */
	@Override
	public void trace(Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "", 47 + 40);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(null,Level.TRACE,comment,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 27), 57 * 57),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Marker and throwable variant of trace(Object).
	 */
	@Override
	public void trace(Marker marker, Object message, Throwable t)
	{
		String comment = message.toString();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(102 - 64, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.TRACE,comment,null,category,LiveStreamRecorderBase$1.regionMatches(53 * 41, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : ""),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Wrapped in a guard for WMSLoggerArrayOutOfBoundsException; a null message is logged as a
	 * null comment.
	 */
	@Override 
	public void trace(String message)
	{
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 25 * 57);
			seed = CommandInterfaceRequestEncoder$1.replace();
			this.log(null,Level.TRACE,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""), 96 - 5),200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Marker variant of trace(String).
	 */
	@Override
	public void trace(Marker marker, String message)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(308 / 69, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log(marker,Level.TRACE,message,null,category,LiveStreamRecorderBase$1.regionMatches(33 * 61, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87)),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Guarded throwable variant; the trace is appended only for a non-null message.
	 */
	@Override
	public void trace(String message, Throwable t)
	{
		try
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String category = LiveStreamRecorderBase$1.regionMatches(204 / 43, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			this.log(null,Level.TRACE,message,null,category,LiveStreamRecorderBase$1.regionMatches(-8 - -3, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 104)),200,null,t,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Marker, message and throwable under fixed category and event strings.
	 */
	@Override 
	public void trace(Marker marker, String message, Throwable t)
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String category = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 117 - 34);
		seed = CommandInterfaceRequestEncoder$1.replace();
		this.log(marker,Level.TRACE,message,null,category,CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6), 712 / 233),200,null,t,DEFAULT_STACKDEPTH);
	}

	/**
	 * Stream-aware TRACE call; stream values are refreshed before the write and cleared after it.
	 */
	public void trace(String comment,IMediaStream stream)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String category = LiveStreamRecorderBase$1.regionMatches(41 * 39, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 121));
		seed = LiveStreamRecorderBase$1.regionMatches();
		this.log((Marker)null,Level.TRACE,comment,stream,category,LiveStreamRecorderBase$1.regionMatches(31 * 29, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : ""),200,null,null,DEFAULT_STACKDEPTH);
	}

	/**
	 * Caller-supplied category and event with status 200.
	 */
	public void trace(String comment,String category,String event)
	{
		try
		{
			this.log((Marker)null,Level.TRACE,comment,null,category,event,200,null,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Caller-supplied status and context at TRACE level.
	 */
	public void trace(String comment,String category,String event,int status,String context)
	{
		try
		{
			this.log((Marker)null,Level.TRACE,comment,null,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Full TRACE form with a stream, category, event, status and context.
	 */
	public void trace(String comment,IMediaStream stream,String category,String event,int status,String context)
	{
		try
		{
			this.log((Marker)null,Level.TRACE,comment,stream,category,event,status,context,null,DEFAULT_STACKDEPTH);
		}
		catch (WMSLoggerArrayOutOfBoundsException e)
		{
		}
	}
}
