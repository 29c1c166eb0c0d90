/*
 * Wraps log4j so each entry first records values in a global store held by WMSLoggerFactory: date,
 * time, level, status code, message, category, event and status description. It then writes the
 * entry and removes those values again. Every info, error, fatal, debug and warn overload funnels
 * into one of two log methods. Each of those checks the level, calls putLogValues, notifies
 * Server.logNotifier if it is set, writes through the delegate or the superclass, and then calls
 * clearLogValues. Instances come from getLogger, which asks log4j for a logger built by the shared
 * factory and wraps any other Logger type it gets back.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logger that fills in the global log values for each entry and optionally
 * forwards to a delegate logger.
 */
public class WMSLogger extends Logger
{
	/**
	 * Shared factory, obtained once when the class loads. getLogger uses it both to create loggers
	 * through log4j and to wrap loggers of other types.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * When set, level checks and writes go to this logger instead of this instance's own log4j
	 * settings. It stays null for instances built with the single-argument constructor.
	 */
	private Logger delegate = null;

	/**
	 * Gets the logger by name.
	 *
	 * @param name
	 *            the name of the logger
	 * @return the logger instance
	 */
	public static WMSLogger getLogger(String name)
	{
		WMSLogger log4jLoggerInternal;

		// log4j hands back any logger already registered under this name, so the result can be a
		// plain Logger created elsewhere; hence the type check.
		Logger log4jLogger = Logger.getLogger(name, loggerFactory);
		if (log4jLogger instanceof WMSLogger)
			log4jLoggerInternal = (WMSLogger) log4jLogger;
		else
			log4jLoggerInternal = loggerFactory.forceNewLoggerInstance(name, log4jLogger);
		return log4jLoggerInternal;

	}

	public WMSLogger(String name, Logger delegate)
	{
		// The superclass name is the caller's name with a fixed string from Base64.endsWith put in
		// front.
		super(Base64.endsWith(270 / 49, "") + name);
		this.delegate = delegate;
	}

	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * FATAL and ERROR map to 500 and every other level to 200. For example, log(Level.WARN, "x")
	 * records status 200.
	 */
	private final int getStatusCode(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}

	/**
	 * Puts the global log values for this entry.
	 *
	 * @param level
	 *            the level
	 * @param msg
	 *            the message
	 * @param stream
	 *            the stream
	 * @param category
	 *            the category
	 * @param event
	 *            the event
	 * @param statusCode
	 *            the status code
	 * @param statusDescription
	 *            the status description
	 */
	private final void putLogValues(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		try
		{
			// One Date is taken so the date, time and date-time values all describe the same
			// instant.
			Date now = new Date();
			// FastDateFormat.getInstance caches instances by pattern, time zone and locale, so
			// fetching them for each entry does not build a new formatter every time.
			FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.endsWith(39 * 45, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.endsWith(63 + 44, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -2 - 57), dateFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 48 - 56), timeFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 1072 / 216), dateTimeFormat.format(now));

			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(51 * 45, ""), level.toString());
			// The status code is boxed because the global store holds objects.
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(49 * 47, ""), new Integer(statusCode));

			// A null message, category, event or description skips its put, so no null is stored
			// under that key.
			if (msg != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(318 / 87, ""), msg);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 43 * 57), category);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(21 * 9, ""), event);

			if (statusDescription != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 54 + 73), statusDescription);
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 89 + 38), statusDescription);
			}

			// One global value is removed before the thread, server and stream updates below run.
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 21 * 17));

			// Which values get updated depends on the calling thread. A VHostWorkerThread updates
			// them from the category and stream; any other thread only updates the server
			// duration.
			Thread curThread = Thread.currentThread();
			if (curThread instanceof VHostWorkerThread)
				((VHostWorkerThread) curThread).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();
			// Stream values are applied after the thread values, and the stream duration is
			// updated only when the category equals one fixed string.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (JSON.concat("", 114 - 19).equals(category))
					stream.updateLoggingDuration();
			}

			// if nothing else has updated the values update the server duration
			if (WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 38 + 70)) == null)
				Server.getInstance().updateLoggingDuration();

		}
		catch (Exception e)
		{
			// Any failure while gathering values is printed to standard output and swallowed, so
			// the entry is still notified and written.
			System.out.println(JSON.concat("", 9 + 104) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Clears the global log values put for this entry.
	 *
	 * @param level
	 *            the level
	 * @param msg
	 *            the msg
	 * @param stream
	 *            the stream
	 * @param category
	 *            the category
	 * @param event
	 *            the event
	 * @param statusCode
	 *            the status code
	 * @param statusDescription
	 *            the status description
	 */
	private final void clearLogValues(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		try
		{
			// Stream values are cleared first, then a fixed set of global keys is removed. Of the
			// parameters, only stream is read here.
			if (stream != null)
			{
				stream.clearLoggingValues();
			}

			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(17 + 43, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 40 + 85));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 684 / 102));

			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 739 / 181));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(13 * 7, ""));

			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-16 - 44, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 50 - 36));
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so clearing never throws to the log methods.
			System.out.println(Base64.endsWith(39 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Goes through isEnabledFor, so when a delegate exists its level decides; isErrorEnabled below
	 * works the same way.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	/**
	 * Like the other level checks, this one routes through isEnabledFor and so follows the
	 * delegate.
	 */
	@Override
	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isEnabledFor(Priority level)
	{
		// With a delegate, that logger's effective level decides; otherwise this logger's own
		// place in the log4j hierarchy does.
		if (delegate != null)
			return delegate.isEnabledFor(level);
		else
			return super.isEnabledFor(level);
	}

	/**
	 * Full form with a throwable. Every Object and String overload that takes a Throwable ends
	 * here.
	 */
	public void log(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription, Throwable t)
	{
		// Disabled levels return before anything is touched: no values are put or cleared and the
		// notifier is not called.
		if (!isEnabledFor(level))
			return;

		// The throwable is collapsed into one line, with 5 passed as the depth. When that result
		// is non-null it is appended to msg, so the stored message, the notifier and the written
		// message all carry it.
		String stackTrace = DebugUtils.stackTraceToSingleLineString(t, 5);
		if (stackTrace != null)
		{
			msg = msg + Base64.endsWith(51 * 45, "") + stackTrace;
		}
		putLogValues(level, msg, stream, category, event, statusCode, statusDescription);

		// The notifier sees the same arguments after the global values are set and before the
		// entry is written.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, msg, stream, category, event, statusCode, statusDescription);

		// The throwable is still handed to the writer along with the extended message.
		if (delegate != null)
			delegate.log(level, msg, t);
		else
			super.log(level, msg, t);
		// Clearing comes after the write, so appenders can read the values while formatting this
		// entry.
		clearLogValues(level, msg, stream, category, event, statusCode, statusDescription);
	}

	/**
	 * Same sequence as the throwable form, without the stack-trace step.
	 */
	public void log(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		if (!isEnabledFor(level))
			return;
		putLogValues(level, msg, stream, category, event, statusCode, statusDescription);

		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, msg, stream, category, event, statusCode, statusDescription);

		if (delegate != null)
			delegate.log(level, msg);
		else
			super.log(level, msg);
		clearLogValues(level, msg, stream, category, event, statusCode, statusDescription);
	}

	public void log(Level level, String msg, IMediaStream stream, String category, String event)
	{
		// The status comes from the level via getStatusCode, and no description is recorded.
		log(level, msg, stream, category, event, getStatusCode(level), null);
	}

	public void log(Level level, String msg, String category, String event)
	{
		log(level, msg, null, category, event, getStatusCode(level), null);
	}

	public void log(Level level, String msg)
	{
		// Uses a fixed category and the event "comment". For example, log(Level.ERROR, "x")
		// records status 500.
		log(level, msg, null, Base64.endsWith(870 / 202, ""), "comment", getStatusCode(level), null);
	}

	public void log(Level level, String msg, IMediaStream stream)
	{
		// Same defaults as above, plus the stream so that stream-specific values are put and
		// cleared.
		log(level, msg, stream, JSON.concat("", 34 + 69), "comment", getStatusCode(level), null);
	}

	// info
	public void info(Object msg)
	{
		// msg.toString() runs before the level check, so a null Object message throws
		// NullPointerException even when INFO is disabled.
		log(Level.INFO, msg.toString(), null, JSON.concat("", 3 * 63), "comment", 200, null);
	}

	public void info(Object msg, Throwable t)
	{
		// The INFO overloads below that take no status always record 200.
		log(Level.INFO, msg.toString(), null, Base64.endsWith(1083 / 209, ""), "comment", 200, null, t);
	}

	public void info(String msg)
	{
		log(Level.INFO, msg, null, Base64.endsWith(87 + 55, ""), "comment", 200, null);
	}

	public void info(String msg, Throwable t)
	{
		log(Level.INFO, msg, null, JSON.concat("", 17 * 63), "comment", 200, null, t);
	}

	public void info(String msg, IMediaStream stream)
	{
		log(Level.INFO, msg, stream, Base64.endsWith(43 * 3, ""), "comment", 200, null);
	}

	/**
	 * The caller's category and event replace the fixed defaults, while the status stays 200.
	 */
	public void info(String msg, String category, String event)
	{
		log(Level.INFO, msg, null, category, event, 200, null);
	}

	/**
	 * The caller sets the status and description directly, so an INFO entry can carry any code.
	 */
	public void info(String msg, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.INFO, msg, null, category, event, statusCode, statusDescription);
	}

	public void info(String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.INFO, msg, stream, category, event, statusCode, statusDescription);
	}

	// error
	public void error(Object msg)
	{
		// The ERROR overloads that take no status always record 500, matching getStatusCode.
		log(Level.ERROR, msg.toString(), null, Base64.endsWith(-25 - 60, ""), "comment", 500, null);
	}

	public void error(Object msg, Throwable t)
	{
		log(Level.ERROR, msg.toString(), null, JSON.concat("", 19 + 13), "comment", 500, null, t);
	}

	public void error(String msg)
	{
		log(Level.ERROR, msg, null, Base64.endsWith(7 + 126, ""), "comment", 500, null);
	}

	public void error(String msg, Throwable t)
	{
		log(Level.ERROR, msg, null, JSON.concat("", 25 * 13), "comment", 500, null, t);
	}

	public void error(String msg, IMediaStream stream)
	{
		log(Level.ERROR, msg, stream, Base64.endsWith(19 - -37, ""), "comment", 500, null);
	}

	public void error(String msg, String category, String event)
	{
		// Caller category and event, with the status fixed at 500.
		log(Level.ERROR, msg, null, category, event, 500, null);
	}

	public void error(String msg, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.ERROR, msg, null, category, event, statusCode, statusDescription);
	}

	public void error(String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.ERROR, msg, stream, category, event, statusCode, statusDescription);
	}

	// fatal
	public void fatal(Object msg)
	{
		// The FATAL overloads that take no status always record 500.
		log(Level.FATAL, msg.toString(), null, Base64.endsWith(49 * 19, ""), "comment", 500, null);
	}

	public void fatal(Object msg, Throwable t)
	{
		log(Level.FATAL, msg.toString(), null, JSON.concat("", 613 / 184), "comment", 500, null, t);
	}

	public void fatal(String msg)
	{
		log(Level.FATAL, msg, null, Base64.endsWith(61 * 51, ""), "comment", 500, null);
	}

	public void fatal(String msg, Throwable t)
	{
		log(Level.FATAL, msg, null, Base64.endsWith(55 * 47, ""), "comment", 500, null, t);
	}

	public void fatal(String msg, IMediaStream stream)
	{
		log(Level.FATAL, msg, stream, JSON.concat("", 53 * 5), "comment", 500, null);
	}

	public void fatal(String msg, String category, String event)
	{
		// Caller category and event, with the status fixed at 500.
		log(Level.FATAL, msg, null, category, event, 500, null);
	}

	public void fatal(String msg, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.FATAL, msg, null, category, event, statusCode, statusDescription);
	}

	public void fatal(String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.FATAL, msg, stream, category, event, statusCode, statusDescription);
	}

	// debug
	public void debug(Object msg)
	{
		// The DEBUG overloads that take no status always record 200.
		log(Level.DEBUG, msg.toString(), null, Base64.endsWith(9 - -16, ""), "comment", 200, null);
	}

	public void debug(Object msg, Throwable t)
	{
		log(Level.DEBUG, msg.toString(), null, Base64.endsWith(25 * 31, ""), "comment", 200, null, t);
	}

	public void debug(String msg)
	{
		log(Level.DEBUG, msg, null, JSON.concat("", 1353 / 221), "comment", 200, null);
	}

	public void debug(String msg, Throwable t)
	{
		log(Level.DEBUG, msg, null, JSON.concat("", 70 + 28), "comment", 200, null, t);
	}

	public void debug(String msg, IMediaStream stream)
	{
		log(Level.DEBUG, msg, stream, JSON.concat("", 39 - -54), "comment", 200, null);
	}

	public void debug(String msg, String category, String event)
	{
		// Caller category and event, with the status fixed at 200.
		log(Level.DEBUG, msg, null, category, event, 200, null);
	}

	public void debug(String msg, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.DEBUG, msg, null, category, event, statusCode, statusDescription);
	}

	public void debug(String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.DEBUG, msg, stream, category, event, statusCode, statusDescription);
	}

	// warn
	public void warn(Object msg)
	{
		// The WARN overloads that take no status record 200, the same as INFO and DEBUG.
		log(Level.WARN, msg.toString(), null, JSON.concat("", 89 + 106), "comment", 200, null);
	}

	public void warn(Object msg, Throwable t)
	{
		log(Level.WARN, msg.toString(), null, Base64.endsWith(79 + 104, ""), "comment", 200, null, t);
	}

	public void warn(String msg)
	{
		log(Level.WARN, msg, null, JSON.concat("", 350 / 75), "comment", 200, null);
	}

	public void warn(String msg, Throwable t)
	{
		log(Level.WARN, msg, null, Base64.endsWith(48 - 26, ""), "comment", 200, null, t);
	}

	public void warn(String msg, IMediaStream stream)
	{
		log(Level.WARN, msg, stream, JSON.concat("", 34 - -14), "comment", 200, null);
	}

	public void warn(String msg, String category, String event)
	{
		// Caller category and event, with the status fixed at 200.
		log(Level.WARN, msg, null, category, event, 200, null);
	}

	public void warn(String msg, String category, String event, int statusCode, String statusDescription)
	{
		log(Level.WARN, msg, null, category, event, statusCode, statusDescription);
	}

	public void warn(String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
	{
		// Most general WARN form: the caller sets the stream, category, event, status and
		// description.
		log(Level.WARN, msg, stream, category, event, statusCode, statusDescription);
	}
}
