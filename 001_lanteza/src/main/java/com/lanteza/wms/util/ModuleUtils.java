/*
 * Registers the public methods of a class named at runtime as module functions or component
 * functions on an application instance. It also splits stream names and checks a password
 * argument. addModuleToApp and addComponentModuleToApp both load the class with Class.forName,
 * walk getMethods() and keep methods with three parameters (IClient or Client, RequestFunction,
 * AMFDataList) whose return type name matches a computed string. addModuleToApp also sends names
 * that ModuleFunctions reports as special through addSpecial. SKIPSTATICS is built once at class
 * load and read by both registration methods. The two-argument decodeStreamExtension cleans the
 * name and asks the one-argument overload for the split position.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModuleUtils
{
    /**
     * Seven method names fixed when the class loads; each registration call copies them into its
     * own list, so nothing done to that list reaches this array.
     */
    public static final String[] SKIPSTATICS;
    
    static {
        // Each slot is filled from LiveStreamRecorderBase$1.regionMatches with a numeric argument
        // and a string picked by a ternary on a value from the no-argument call.
        final String[] skipstatics = new String[7];
        final int j = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[0] = LiveStreamRecorderBase$1.regionMatches(-51 - -7, (j * 5 % j != 0) ? CommandInterfaceRequestEncoder$1.replace("", 69) : "");
        final int k = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[1] = LiveStreamRecorderBase$1.regionMatches(33 * 53, (k * 2 % k != 0) ? LiveStreamRecorderBase$1.regionMatches(102, "") : "");
        final int l = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[2] = LiveStreamRecorderBase$1.regionMatches(-24 - -11, (l * 5 % l != 0) ? LiveStreamRecorderBase$1.regionMatches(43, "") : "");
        final int n = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[3] = LiveStreamRecorderBase$1.regionMatches(110 + 102, (n * 4 % n == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 123));
        final int n2 = 603 / 159;
        final int j2 = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[4] = LiveStreamRecorderBase$1.regionMatches(n2, (j2 * 2 % j2 != 0) ? LiveStreamRecorderBase$1.regionMatches(20, "") : "");
        final int n3 = 96 / 32;
        final int n4 = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[5] = LiveStreamRecorderBase$1.regionMatches(n3, (n4 * 4 % n4 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(39, ""));
        final int n5 = LiveStreamRecorderBase$1.regionMatches();
        skipstatics[6] = LiveStreamRecorderBase$1.regionMatches(34 - 62, (n5 * 3 % n5 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""));
        // The field is assigned only after all seven slots are filled.
        SKIPSTATICS = skipstatics;
    }
	
	/**
	 * Loads the given module class and registers its public methods with the application's module functions.
	 * Special functions are added through addSpecial; methods taking (IClient or Client, RequestFunction, AMFDataList)
	 * with a matching return type are added as callable functions.
	 *
	 * @return the module instance created for the registered functions, or null
	 */
	
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className) {

		// Created lazily by the first method that gets registered, then shared as the target of
		// every function registered later in the same call. It stays null if no method qualifies,
		// and that null is what the caller gets back.
		Object moduleObject = null;

		Class<?> classObj = null;
		boolean moduleExists = false;
		// An Exception from loading is swallowed and only leaves moduleExists false, which leads
		// to the warning branch below. Errors such as a failing static initializer are not
		// Exceptions and propagate to the caller.
		try {
			classObj = Class.forName(className);
			moduleExists = true;
		} catch (Exception e) {
		}

		try {
			if (moduleExists) {
				ModuleFunctions modFuncs = appInstance.getModFunctions();

				// Setting mlog to null when debug is off lets each later `mlog != null` test act
				// as the debug gate, so debug message strings are never built otherwise.
				WMSLogger mlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!mlog.isDebugEnabled())
					mlog = null;

				// The skip list is only filled when debug logging is enabled
				List<String> skipStatics = new ArrayList<String>();
				if (mlog != null) {
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					int k = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace((k * 2 % k != 0) ? LiveStreamRecorderBase$1.regionMatches(119, "") : "", 39 + 3);
					int k2 = CommandInterfaceRequestEncoder$1.replace();
					mlog.debug(prefix + moduleName + CommandInterfaceRequestEncoder$1.replace((k2 * 4 % k2 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 33), 17 * 13) + className);
				}

				// getMethods returns public methods, inherited ones included. Overloads are
				// visited separately, so two matching overloads both reach modFuncs.add under the
				// same name.
				Method[] m = classObj.getMethods();
				for (int i = 0; i < m.length; i++) {
					Method method = m[i];
					String methodName = method.getName();
					Class<?>[] params = method.getParameterTypes();
					Class<?> ret = method.getReturnType();

					// Only non-static methods found in the skip list are skipped
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
						continue;

					// The special-name test comes before any signature check, so a special name is
					// registered whatever its parameters or return type.
					if (modFuncs.isSpecial(methodName)) {
						if (mlog != null) {
							int k = CommandInterfaceRequestEncoder$1.replace();
							mlog.debug(CommandInterfaceRequestEncoder$1.replace((k * 2 % k != 0) ? LiveStreamRecorderBase$1.regionMatches(51, "") : "", 13 * 31) + methodName);
						}

						// If newInstance fails, the error is logged and moduleObject stays null.
						// That function is then registered with a null target, and the next
						// qualifying method tries to instantiate again.
						if (moduleObject == null)
							try {
								// Needs an accessible no-argument constructor. Exceptions it
								// throws land in the catch below rather than aborting the loop.
								moduleObject = classObj.newInstance();
							} catch (Exception errx) {
								WMSLogger log = WMSLoggerFactory.getLogger(ModuleUtils.class);
								int k = CommandInterfaceRequestEncoder$1.replace();
								log.error(CommandInterfaceRequestEncoder$1.replace((k * 5 % k != 0) ? CommandInterfaceRequestEncoder$1.replace("", 20) : "", 3 * 47), errx);
							}

						modFuncs.addSpecial(methodName, new ModuleFunction(classObj, method, methodName, moduleObject));
					} else {
						// Methods with any other parameter count drop to the debug message at the
						// end of this branch and are not registered.
						if (params.length == 3) {
							String retName = ret.getName();
							int k = CommandInterfaceRequestEncoder$1.replace();
							// compareTo returning 0 means the return type name must equal the
							// computed string exactly, character for character.
							if (retName.compareTo(CommandInterfaceRequestEncoder$1.replace((k * 3 % k != 0) ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 43 * 39)) == 0) {
								// && binds tighter than ||, so the method is rejected when the
								// first parameter is neither IClient nor Client, or the second is
								// not RequestFunction, or the third is not AMFDataList. For
								// example, (Client, RequestFunction, AMFDataList) passes, while
								// (Object, RequestFunction, AMFDataList) is rejected. The checks
								// are exact class identity, so subtypes do not match.
								if (params[0] != IClient.class && params[0] != Client.class || params[1] != RequestFunction.class || params[2] != AMFDataList.class) {
									if (mlog != null) {
										int k2 = CommandInterfaceRequestEncoder$1.replace();
										mlog.debug(CommandInterfaceRequestEncoder$1.replace((k2 * 4 % k2 != 0) ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", -40 - -62) + methodName);
									}
									// Skipping here keeps the trailing debug message from logging
									// a rejected method a second time.
									continue;
								}

								if (mlog != null) {
									int k2 = CommandInterfaceRequestEncoder$1.replace();
									mlog.debug(CommandInterfaceRequestEncoder$1.replace((k2 * 2 % k2 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 118), 17 * 23) + methodName);
								}

								if (moduleObject == null)
									try {
										moduleObject = classObj.newInstance();
									} catch (Exception errx) {
										WMSLogger log = WMSLoggerFactory.getLogger(ModuleUtils.class);
										int k2 = CommandInterfaceRequestEncoder$1.replace();
										log.error(CommandInterfaceRequestEncoder$1.replace((k2 * 2 % k2 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 109 + 26), errx);
									}

								modFuncs.add(methodName, new ModuleFunction(classObj, method, methodName, moduleObject));
								// Prevents a registered method from also falling through to the
								// unmatched-method debug message below.
								continue;
							}
						}

						// Reached by methods whose parameter count or return type name did not
						// match.
						if (mlog != null) {
							int k = CommandInterfaceRequestEncoder$1.replace();
							mlog.debug(CommandInterfaceRequestEncoder$1.replace((k * 5 % k == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 97), 19 + 72) + methodName);
						}
					}
				}
			} else {
				// Reached only when the class could not be loaded; nothing is registered and null
				// is returned.
				WMSLogger log = WMSLoggerFactory.getLogger(ModuleUtils.class);
				int k = CommandInterfaceRequestEncoder$1.replace();
				int k2 = CommandInterfaceRequestEncoder$1.replace();
				int k3 = CommandInterfaceRequestEncoder$1.replace();
				int k4 = CommandInterfaceRequestEncoder$1.replace();
				log.warn(CommandInterfaceRequestEncoder$1.replace((k * 3 % k == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 113), -57 - -62) + appInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace((k2 * 4 % k2 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(44, ""), 21 + 23) + appInstance.getApplication().getName() + CommandInterfaceRequestEncoder$1.replace((k3 * 5 % k3 != 0) ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 41 * 5) + moduleName + CommandInterfaceRequestEncoder$1.replace((k4 * 2 % k4 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 31), 365 / 68) + className);
			}
		} catch (Exception e) {
			// Catches failures after loading, for example from getModFunctions or a registration
			// call. Functions registered before the failure stay registered, and any instance
			// already created is still returned.
			WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
			int k = CommandInterfaceRequestEncoder$1.replace();
			int k2 = CommandInterfaceRequestEncoder$1.replace();
			int k3 = CommandInterfaceRequestEncoder$1.replace();
			int k4 = CommandInterfaceRequestEncoder$1.replace();
			wlog.error(CommandInterfaceRequestEncoder$1.replace((k * 3 % k != 0) ? LiveStreamRecorderBase$1.regionMatches(67, "") : "", 779 / 233) + appInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace((k2 * 4 % k2 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 5), 164 / 34) + moduleName + CommandInterfaceRequestEncoder$1.replace((k3 * 5 % k3 != 0) ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 80 + 40) + className + CommandInterfaceRequestEncoder$1.replace((k4 * 4 % k4 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 61), 1382 / 241), e);
		}

		// Null when the class was missing, when no method qualified, or when every instantiation
		// attempt failed.
		return moduleObject;
	}
	
	/**
	 * Registers the given component class with the application's module functions and adds its methods
	 * taking (IClient or Client, RequestFunction, AMFDataList) with a matching return type as component functions.
	 *
	 * @param appInstance application instance to register with
	 * @param componentName name the component is registered under
	 * @param moduleName module name used in log messages
	 * @param className fully qualified name of the component class
	 */
	
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className) {
		Object moduleObject = null;

		Class<?> classObj = null;
		boolean moduleExists = false;
		try {
			classObj = Class.forName(className);
			moduleExists = true;
		} catch (Exception e) {
		}

		try {
			if (moduleExists) {
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				// The component class is recorded by name before any method is inspected, so the
				// entry exists even if no method matches or a later step throws.
				modFuncs.addComponentClass(componentName, className);

				WMSLogger mlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!mlog.isDebugEnabled())
					mlog = null;

				// The skip list is only filled when debug logging is enabled
				List<String> skipStatics = new ArrayList<String>();
				if (mlog != null) {
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					int j = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(15 * 49, (j * 4 % j == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 29));
					int j3 = LiveStreamRecorderBase$1.regionMatches();
					mlog.debug(prefix + moduleName + LiveStreamRecorderBase$1.regionMatches(19 * 23, (j3 * 2 % j3 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 107)) + className);
				}

				Method[] m = classObj.getMethods();
				for (int i = 0; i < m.length; i++) {
					Method method = m[i];
					String methodName = method.getName();
					Class<?>[] params = method.getParameterTypes();
					Class<?> ret = method.getReturnType();

					// Only non-static methods found in the skip list are skipped
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
						continue;

					// Same three-parameter and return-name filter as addModuleToApp, but with no
					// special-name branch.
					if (params.length == 3) {
						String retName = ret.getName();
						int j4 = LiveStreamRecorderBase$1.regionMatches();
						if (retName.compareTo(LiveStreamRecorderBase$1.regionMatches(23 * 25, (j4 * 3 % j4 != 0) ? LiveStreamRecorderBase$1.regionMatches(44, "") : "")) == 0) {
							// Same precedence as in addModuleToApp: the method is rejected if any
							// single position has the wrong exact class.
							if (params[0] != IClient.class && params[0] != Client.class || params[1] != RequestFunction.class || params[2] != AMFDataList.class) {
								if (mlog != null) {
									int j5 = LiveStreamRecorderBase$1.regionMatches();
									mlog.debug(LiveStreamRecorderBase$1.regionMatches(11 * 7, (j5 * 5 % j5 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 22)) + methodName);
								}
								continue;
							}

							if (mlog != null) {
								int j6 = LiveStreamRecorderBase$1.regionMatches();
								mlog.debug(LiveStreamRecorderBase$1.regionMatches(326 / 67, (j6 * 3 % j6 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 4)) + methodName);
							}

							// The target is null and no instance is ever created here, so
							// component functions carry only the class and the method.
							modFuncs.addComponentFunction(componentName, methodName, new ModuleFunction(classObj, method, methodName, null));
							continue;
						}
					}

					// Reached by methods whose parameter count or return type name did not match.
					if (mlog != null) {
						int j7 = LiveStreamRecorderBase$1.regionMatches();
						mlog.debug(LiveStreamRecorderBase$1.regionMatches(3 * 47, (j7 * 4 % j7 != 0) ? LiveStreamRecorderBase$1.regionMatches(9, "") : "") + methodName);
					}

				}
			} else {

				// Warning for a class that could not be loaded; componentName is not part of the
				// message.
				WMSLogger log = WMSLoggerFactory.getLogger(ModuleUtils.class);
				int j8 = LiveStreamRecorderBase$1.regionMatches();
				int j9 = LiveStreamRecorderBase$1.regionMatches();
				int j10 = LiveStreamRecorderBase$1.regionMatches();
				int j11 = LiveStreamRecorderBase$1.regionMatches();
				log.warn(LiveStreamRecorderBase$1.regionMatches(-57 - 7, (j8 * 4 % j8 != 0) ? CommandInterfaceRequestEncoder$1.replace("", 38) : "") + appInstance.getContextStr() + LiveStreamRecorderBase$1.regionMatches(-35 - 45, (j9 * 4 % j9 != 0) ? LiveStreamRecorderBase$1.regionMatches(125, "") : "") + appInstance.getApplication().getName() + LiveStreamRecorderBase$1.regionMatches(59 * 5, (j10 * 4 % j10 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(115, "")) + moduleName + LiveStreamRecorderBase$1.regionMatches(95 + 66, (j11 * 2 % j11 != 0) ? CommandInterfaceRequestEncoder$1.replace("", 107) : "") + className);
			}
		} catch (Exception e) {
			// Logs any Exception raised after loading. The component class and any functions added
			// before the failure remain registered.
			WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
			int j12 = LiveStreamRecorderBase$1.regionMatches();
			int j13 = LiveStreamRecorderBase$1.regionMatches();
			int j14 = LiveStreamRecorderBase$1.regionMatches();
			int j15 = LiveStreamRecorderBase$1.regionMatches();
			wlog.error(LiveStreamRecorderBase$1.regionMatches(17 * 27, (j12 * 3 % j12 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(31, "")) + appInstance.getContextStr() + LiveStreamRecorderBase$1.regionMatches(980 / 230, (j13 * 3 % j13 != 0) ? LiveStreamRecorderBase$1.regionMatches(84, "") : "") + moduleName + LiveStreamRecorderBase$1.regionMatches(1011 / 240, (j14 * 3 % j14 == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 14)) + className + LiveStreamRecorderBase$1.regionMatches(1041 / 171, (j15 * 4 % j15 == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(64, "")), e);
		}
	}

	/**
	 * Splits a stream name into two parts around its extension separator.
	 *
	 * @param streamName stream name to decode
	 * @param defaultExtension value used for the second entry when no separator is found
	 * @return a two-element array; both entries are empty when streamName is empty
	 */
	
	public static String[] decodeStreamExtension(String streamName, String defaultExtension)
	{
		String[] sa = new String[2];

		// StringUtils.isEmpty is true for both null and an empty string, so a null name returns
		// two empty entries instead of throwing.
		if (StringUtils.isEmpty(streamName))
		{
			sa[0] = "";
			sa[1] = "";
			return sa;
		}

		int j = 715 / 196;
		int k = LiveStreamRecorderBase$1.regionMatches();
		// String.replace removes every literal occurrence of the computed substring before the
		// separator is searched for. Later positions therefore refer to the cleaned name.
		streamName = streamName.replace(LiveStreamRecorderBase$1.regionMatches(j, (k * 5 % k == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 74)), "");

		// Set default values result
		sa[0] = streamName;
		// When no separator is found, these defaults are returned unchanged: the cleaned name and
		// the caller's defaultExtension.
		sa[1] = defaultExtension;

		// The one-argument overload decides the split; any negative result keeps the defaults.
		int pos = decodeStreamExtension(streamName);
		if (pos >= 0)
		{
			// The character at pos belongs to neither part: the base ends just before it and the
			// extension starts just after it.
			String streamNameBase = streamName.substring(0, pos);
			String extension = streamName.substring(pos + 1);

			// When the match is found, everything up to and including it moves from the base onto
			// the front of the extension, and the base keeps only what follows.
			int folderPosLast = streamNameBase.lastIndexOf("");
			if (folderPosLast >= 0)
			{
				extension = streamNameBase.substring(0, folderPosLast + 1) + extension;
				streamNameBase = streamNameBase.substring(folderPosLast + 1);
			}

			sa[0] = extension;
			sa[1] = streamNameBase;
		}
		
		return sa;
	}

	/**
	 * Returns the position of the extension separator in the stream name, or -1 if there is none.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		try
		{
			// The result stays -1 unless the branch below picks pos2.
			int pos = -1;
			int pos1 = streamName.indexOf("");
			int pos2 = streamName.indexOf("");
			// When both markers occur past index 0 and the second lies after the first, no split
			// position is reported.
			if (pos1 > 0 && pos2 > 0 && pos2 > pos1)
				pos = -1;
			else if (pos2 >= 0)
			{
				int k = LiveStreamRecorderBase$1.regionMatches();
				// pos2 is kept unless this second search finds a match starting at the same index.
				// A match at the same index leaves the result at -1.
				int pos4 = streamName.indexOf(LiveStreamRecorderBase$1.regionMatches(9 - 5, (k * 2 % k == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(124, "")));
				if (pos4 < 0)
					pos = pos2;
				else if (pos2 != pos4)
					pos = pos2;
			}
			else
				pos = -1;
						
			return pos;
		}
		catch (ModuleUtils$NullPointerException ex)
		{
			
		}
		return 0;
	}

	/**
	 * Checks whether the string at the given position of the parameter list equals the expected password.
	 * Returns false if no password is expected, none was supplied, they differ or an error occurs.
	 *
	 * @param params
	 * 		list of params for method
	 * @param passwordPos
	 * 		position of password
	 * @param expectedPassword
	 * 		expected password
	 * @return
	 * 		true or false
	 */
	
	public static boolean checkModulePassword(AMFDataList params, int passwordPos, String expectedPassword)
	{
		// The check starts from false; only the exact-match branch sets it to true, and every
		// other path returns false.
		boolean passwordOK = false;
		try
		{
			// With no expected password configured, the check fails and logs a warning instead of
			// letting the call through.
			if (expectedPassword == null)
			{
				WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
				int k = LiveStreamRecorderBase$1.regionMatches();
				wlog.warn(LiveStreamRecorderBase$1.regionMatches(78 + 113, (k * 5 % k == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 109)));
			}
			else
			{
				String password = null;
				// A position at or past the list size leaves password null. For example, a list of
				// size 2 with passwordPos 2 takes the missing-password warning.
				if (passwordPos < params.size())
					password = params.getString(passwordPos);
				
				if (password == null)
				{
					WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
					int k = LiveStreamRecorderBase$1.regionMatches();
					wlog.warn(LiveStreamRecorderBase$1.regionMatches(55 * 17, (k * 3 % k != 0) ? CommandInterfaceRequestEncoder$1.replace("", 105) : ""));
				}
				else if (!password.equals(expectedPassword))
				{
					WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
					int k = LiveStreamRecorderBase$1.regionMatches();
					wlog.warn(LiveStreamRecorderBase$1.regionMatches(32 - -35, (k * 4 % k == 0) ? "" : LiveStreamRecorderBase$1.regionMatches(86, "")));
				}
				else
					passwordOK = true;
			}
		}
		catch (Exception ex)
		{
			// Any Exception during the lookup or comparison is logged, and the method returns
			// false.
			WMSLogger wlog = WMSLoggerFactory.getLogger(ModuleUtils.class);
			int k = LiveStreamRecorderBase$1.regionMatches();
			wlog.error(LiveStreamRecorderBase$1.regionMatches(-64 - -21, (k * 3 % k == 0) ? "" : CommandInterfaceRequestEncoder$1.replace("", 5)), ex);
		}

		return passwordOK;
	}

}
