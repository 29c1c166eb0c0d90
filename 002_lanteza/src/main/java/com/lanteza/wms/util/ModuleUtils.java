/*
 * Registers a module class's public methods with an application instance's ModuleFunctions by
 * reflection, splits stream names into name and extension, and checks a password argument passed
 * to a module. addModuleToApp and addComponentModuleToApp both load the class by name and walk
 * getMethods(). They keep methods taking (IClient or Client, RequestFunction, AMFDataList) with
 * one fixed return type name and wrap each in a ModuleFunction. addModuleToApp also keeps methods
 * that ModuleFunctions reports as special and shares one lazily created module instance among its
 * entries, while the component variant files its functions under a component class with no
 * instance. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names passed over when they belong to a non-static method; both registration methods
	 * copy them into a per-call skip list.
	 */
	public static final String[] SKIPSTATICS = new String[]
	{
		JSON.concat("", 25 * 37),
		Base64.endsWith(47 * 61, ""),
		Base64.endsWith(55 - -51, ""),
		JSON.concat("", 37 - 33),
		JSON.concat("", 63 + 7),
		JSON.concat("", 538 / 94),
		JSON.concat("", 122 - 101)
	};
	
	
	/**
	 * Returns the module instance passed to the registered functions, or null when the class
	 * cannot be loaded, no method qualifies or instantiation fails; the instance is created at
	 * most once per successful call and the same object goes into every ModuleFunction, so all
	 * entries share its state.
	 */
	public static Object addModuleToApp(IApplicationInstance inAppInstance, String moduleName, String moduleClassName) 
	{
		Object rtn = null;
		
		Class moduleClass = null;
		
		try
		{
			// A load failure is swallowed here; the resulting null class is reported by the
			// warning in the else branch below.
			moduleClass = Class.forName(moduleClassName);
		} 
		catch (Exception e )
		{
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions mfs = inAppInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// A null logger stands for disabled debug output, so each later debug line is
				// guarded by a null test instead of rechecking the level.
				if (!logger.isDebugEnabled())
					logger = null;
				
				
				List<String> skipStaticList = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStaticList.add(SKIPSTATICS[i]);
					logger.debug(JSON.concat("", 31 + 114)+moduleName+JSON.concat("", 433 / 79)+moduleClassName);
				}
				
				Method[] theMethods = moduleClass.getMethods();
				for (int i = 0; i < theMethods.length; i++)
				{
					Method aMethod = theMethods[i];
					String functionName = aMethod.getName();
					Class[] params = aMethod.getParameterTypes();
					Class retType = aMethod.getReturnType();
		
					// Only instance methods are skipped by name; static methods always go on to
					// the checks below.
					if (!Modifier.isStatic(aMethod.getModifiers()) && skipStaticList.contains(functionName))
						continue;
						
					// Special names are tested before the signature check, so a special method is
					// registered whatever its parameters or return type.
					if (mfs.isSpecial(functionName))
					{
						if (logger != null)
							logger.debug(Base64.endsWith(-58 - 47, "") + functionName);
						// Created only when first needed; if newInstance fails, rtn stays null,
						// this ModuleFunction gets a null target, and creation is tried again at
						// the next matching method.
						if (rtn == null)
						{
							try
							{
								rtn = moduleClass.newInstance();
							} catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(31 * 49, "") + e.toString());
								e.printStackTrace();
							}
						}

						ModuleFunction aModuleFunction = new ModuleFunction(moduleClass, aMethod, functionName, rtn);
						mfs.addSpecial(functionName, aModuleFunction);
						continue;
					}
					else if (params.length != 3 || retType.getName().compareTo(JSON.concat("", 35 - -39)) != 0)
					{
						// Reached for a non-special method whose parameter count is not three or
						// whose return type's class name differs from the required one.
						if (logger != null)
							logger.debug(Base64.endsWith(55 * 61, "") + functionName);
						continue;
					}

					// Class identity is compared exactly, so a method declared with a subclass or
					// superclass of these parameter types is not registered.
					if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
					{
						if (logger != null)
							logger.debug(Base64.endsWith(3 + 42, "") + functionName);
						if (rtn == null)
						{
							try
							{
								rtn = moduleClass.newInstance();
							} catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(8 + 13, "") + e.toString());
								e.printStackTrace();
							}
						}
						ModuleFunction aModuleFunction = new ModuleFunction(moduleClass, aMethod, functionName, rtn);
						// Ordinary request functions go through add and special ones through
						// addSpecial; both are keyed by method name, so how overloaded names are
						// handled is up to ModuleFunctions.
						mfs.add(functionName, aModuleFunction);
					} else
					{
						if (logger != null)
							logger.debug(JSON.concat("", 114 - 70) + functionName);
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith(1364 / 199, "")+inAppInstance.getContextStr()+Base64.endsWith(75 + 101, "")+inAppInstance.getApplication().getName()+JSON.concat("", 5 * 25)+moduleName+Base64.endsWith(40 + 23, "")+moduleClassName);
			}
		} 
		catch (Exception e)
		{
			// Any failure during the scan, such as a throwing ModuleFunctions call, is logged with
			// context, and the instance created so far is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(-5 + 31, "")+inAppInstance.getContextStr()+JSON.concat("", 23 * 61)+moduleName+JSON.concat("", 51 * 35)+moduleClassName+JSON.concat("", 33 + 87)+e.toString());
		}
		
		return rtn;
	}
	
	/**
	 * Same scan as addModuleToApp without the special-function branch; rtn is never assigned, so
	 * every ModuleFunction here is built with a null instance.
	 */
	public static void addComponentModuleToApp(IApplicationInstance inAppInstance, String componentClass, String moduleName, String moduleClassName)
	{
		Object rtn = null;
		Class moduleClass = null;
		
		try
		{
			moduleClass = Class.forName(moduleClassName);
		} 
		catch (Exception e )
		{
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions mfs = inAppInstance.getModFunctions();

				// Done before any method is inspected, so the component mapping exists even when
				// no method qualifies.
				mfs.addComponentClass(componentClass, moduleClassName);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStaticList = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStaticList.add(SKIPSTATICS[i]);
					logger.debug(JSON.concat("", -6 - -36)+moduleName+Base64.endsWith(7 * 21, "")+moduleClassName);
				}
		
				Method[] theMethods = moduleClass.getMethods();
				for (int i = 0; i < theMethods.length; i++)
				{
					Method aMethod = theMethods[i];
					String functionName = aMethod.getName();
					Class[] params = aMethod.getParameterTypes();
					Class retType = aMethod.getReturnType();
		
					if (!Modifier.isStatic(aMethod.getModifiers()) && skipStaticList.contains(functionName))
						continue;
					
					if (params.length != 3 || retType.getName().compareTo(JSON.concat("", 15 + 79)) != 0)
					{
						if (logger != null)
							logger.debug(Base64.endsWith(33 - -43, "") + functionName);
						continue;
					}

					if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
					{
						if (logger != null)
							logger.debug(Base64.endsWith(841 / 138, "") + functionName);
						ModuleFunction aModuleFunction = new ModuleFunction(moduleClass, aMethod, functionName, rtn);
						// Functions are stored per component class rather than in the
						// application's general function table.
						mfs.addComponentFunction(componentClass, functionName, aModuleFunction);
					} else
					{
						if (logger != null)
							logger.debug(Base64.endsWith(63 - 11, "") + functionName);
					}
				}
			} else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith(-29 - 8, "")+inAppInstance.getContextStr()+Base64.endsWith(71 - 11, "")+inAppInstance.getApplication().getName()+Base64.endsWith(1097 / 166, "")+moduleName+JSON.concat("", 709 / 211)+moduleClassName);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.concat("", 83 + 68)+inAppInstance.getContextStr()+JSON.concat("", -13 - -26)+moduleName+Base64.endsWith(-6 - 57, "")+moduleClassName+JSON.concat("", 14 + 87)+e.toString());
		}
		
	}
	
	/**
	 * @param streamName string to split
	 * @param defaultExt returned as the second string if there is no extension in streamName
	 * 
	 * @return String[2], where [0] is the stream name and [1] is the extension
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		// A fixed marker is stripped first, so the split search below works on the name without
		// it.
		String streamPart = streamName.replace(JSON.concat("", 33 - 56), "");
		String extPart = defaultExt;
		String[] rtn = {streamPart, extPart};	

		// With no split point, rtn keeps the stripped name and defaultExt.
		int splitIdx = decodeStreamExtension(streamPart);
		if (splitIdx >= 0)
		{
			// Text before the split point becomes the extension candidate and text after it the
			// stream name.
			extPart = streamPart.substring(0, splitIdx);
			streamPart = streamPart.substring(splitIdx+1);
			
			// If the candidate holds a separator, everything up to and including the last one is
			// moved back in front of the stream name, leaving only the final segment as the
			// extension.
			int lastSepIdx = extPart.lastIndexOf("");
			if (lastSepIdx >= 0)
			{
				streamPart = extPart.substring(0, lastSepIdx+1) + streamPart;
				extPart = extPart.substring(lastSepIdx + 1);
			}
			
			rtn[0] = streamPart;
			rtn[1] = extPart;
		}
		
		return rtn;
	}
	
	/**
	 * Finds the index at which streamName is split into extension and stream name.
	 *  
	 * @param streamName
	 * @return split index in streamName or -1 if it is not split
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int rtn = -1;
		
		// The first separator's index is reported only when a second fixed pattern is absent or
		// starts at another index; if that pattern starts at the same index, -1 is returned.
		int sepIdx = streamName.indexOf("");
		if (sepIdx >= 0)
		{
			int otherSepIdx = streamName.indexOf(JSON.concat("", 13 * 57));
			if (otherSepIdx < 0)
				rtn = sepIdx;
			else if (sepIdx != otherSepIdx)
				rtn = sepIdx;
		}

		return rtn;
	}
	
	
	
	/**
	 * Returns true only when expectedPw is non-null and the entry at index in direct is a non-null
	 * string equal to it; a missing expected password, an index at or past the end, a mismatch or
	 * any exception each yield false with a log entry.
	 */
	public static boolean checkModulePassword(AMFDataList direct, int index, String expectedPw)
	{
		boolean rtn = false;
		
		try
		{
			if (expectedPw == null)
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.concat("", 49 * 29));
			else
			{
				String pw = null;
				// An index past the end leaves pw null instead of throwing, which takes the
				// missing-password branch.
				if (index < direct.size())
					pw = direct.getString(index);
				
				if (pw == null)
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.concat("", 543 / 94));
				else if (!pw.equals(expectedPw))
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith(55 - 17, ""));
				else
					rtn = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(-23 - -31, "") + e.toString());
		}
		
		return rtn;
	}	
	
	
}
