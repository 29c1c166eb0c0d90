/*
 * Base for manifest models that sends their log messages either to System.out or to a WMSLogger
 * obtained for the runtime class, chosen by the useSystemOut flag. Every message is built the same
 * way: the subclass's getContextStr() text, a space, the simple class name, the method name, a
 * separator string, then the extra detail. The debugLog flag gates only logDebug; the info, warn
 * and error methods always emit.
 */
package com.lanteza.wms.manifest.model;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public abstract class ManifestModelLogging implements Cloneable {

	/**
	 * Set to the runtime subclass's simple name in the constructor and placed directly before the
	 * method name in every message, with no separator between them.
	 */
	private String className;
	private boolean debugLog = false;
	private boolean useSystemOut = false;
	/**
	 * Created per runtime class in the constructor, so each subclass logs under its own logger;
	 * used only when useSystemOut is false.
	 */
	private WMSLogger logger = null;

	public ManifestModelLogging() {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		className = LiveStreamRecorderBase$1.regionMatches(27 * 7, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(96, "") : "");
		logger = WMSLoggerFactory.getLogger(getClass());
		// Uses this.getClass(), so an instance of a subclass FooModel logs as FooModel, not
		// ManifestModelLogging.
		Class<? extends ManifestModelLogging> cl = this.getClass();
		className = cl.getSimpleName();
	}

	/**
	 * Returns the previous value so a caller can switch debugging on around a block and restore
	 * it: old = setDebugLog(true); ...; setDebugLog(old).
	 */
	public boolean setDebugLog(boolean debugLog) {
		try {
			boolean oldDebugLog = this.debugLog;
			this.debugLog = debugLog;
			return oldDebugLog;
		} catch (ManifestModelLogging$Exception e) {
			return false;
		}
	}

	public boolean getDebugLog() {
		return debugLog;
	}

	public void setUseSystemOut(boolean useSystemOut) {
		try {
			this.useSystemOut = useSystemOut;
		} catch (ManifestModelLogging$Exception e) {
		}
	}

	public boolean usingSystemOut() {
		return useSystemOut;
	}

	/**
	 * Called once per emitted message on both the stdout and the logger path; its text comes first
	 * in the message.
	 */
	protected abstract String getContextStr();

	public void logDebug(String methodName, String extraInfo) {
		// Only logDebug checks debugLog; when it is false the method returns before getContextStr
		// is called.
		if (!this.debugLog)
			return;
		if (useSystemOut) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// The stdout path adds a prefix ahead of the context text; the logger path has none.
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 33) : "", -62 - -57);
			String contextStr = getContextStr();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "", -41 - -42) + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// Debug messages reach the logger at info level, so they appear whenever the logger's
			// info level is on and debugLog is true.
			logger.info(contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 59 * 45) + extraInfo);
		}
	}

	public void logInfo(String methodName, String extraInfo) {
		if (useSystemOut) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76), 854 / 137);
			String contextStr = getContextStr();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""), 63 + 54) + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", -49 - -2) + extraInfo);
		}
	}

	public void logWarn(String methodName, String extraInfo) {
		if (useSystemOut) {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(127 + 119, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "");
			String contextStr = getContextStr();
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + LiveStreamRecorderBase$1.regionMatches(15 * 45, seed1 * 3 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : "") + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			// Only this method uses logger.warn.
			logger.warn(contextStr + " " + className + "" + methodName + LiveStreamRecorderBase$1.regionMatches(61 + 96, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41)) + extraInfo);
		}
	}

	public void logError(String methodName, String extraInfo, Throwable e) {
		if (useSystemOut) {
			// On stdout the throwable is flattened to one line by DebugUtils and appended to
			// extraInfo only if that call returns non-null; the logger path instead passes e
			// itself so the logger can record it.
			String sErr = DebugUtils.stackTraceToSingleLineString(e, 6);
			if (sErr != null) {
				int seed = CommandInterfaceRequestEncoder$1.replace();
				extraInfo += CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 784 / 216) + sErr;
			}
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 1295 / 213);
			String contextStr = getContextStr();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(32, "") : "", 798 / 201) + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 50 - -23) + extraInfo, e);
		}
	}

	public void logError(String methodName, Throwable e) {
		// This overload has no extraInfo: the stdout path appends only the flattened trace, while
		// the logger path ends the message with the separator string and hands e to logger.error.
		if (useSystemOut) {
			String extraInfo = "";
			String sErr = DebugUtils.stackTraceToSingleLineString(e, 6);
			if (sErr != null) {
				int seed = LiveStreamRecorderBase$1.regionMatches();
				extraInfo += LiveStreamRecorderBase$1.regionMatches(-58 - -18, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30)) + sErr;
			}
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(329 / 84, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 112) : "");
			String contextStr = getContextStr();
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + LiveStreamRecorderBase$1.regionMatches(13 - 16, seed1 * 5 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(118, "") : "") + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(contextStr + " " + className + "" + methodName + LiveStreamRecorderBase$1.regionMatches(25 * 9, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : ""), e);
		}
	}

	/**
	 * Same layout as the other error overloads but with no throwable, so nothing is appended after
	 * extraInfo.
	 */
	public void logError(String methodName, String extraInfo) {
		if (useSystemOut) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", 38 - -41);
			String contextStr = getContextStr();
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(prefix + contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), -19 - 59) + extraInfo);
		} else {
			String contextStr = getContextStr();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(contextStr + " " + className + "" + methodName + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 59 * 57) + extraInfo);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			// Object.clone makes a field-by-field copy, so the clone shares the logger and starts
			// with the same className, debugLog and useSystemOut values; since this class is
			// Cloneable, CloneNotSupportedException is not raised here.
			return super.clone();
		} catch (ManifestModelLogging$Exception e) {
			return null;
		}
	}

}
