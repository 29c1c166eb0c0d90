/*
 * Keeps three registries of ModuleFunction handlers and dispatches server events and client calls
 * to them. Ordinary functions are kept per name in registration order: invoke runs only the newest
 * one, and invokePrevious lets a handler reach the one registered just before it. Special
 * functions use a fixed set of keys made in the constructor; each public on... method passes its
 * arguments to every handler under one key. Components need two calls in order: addComponentClass
 * first, then addComponentFunction. invokeComponent then creates and caches instances by
 * reflection and runs the function on them.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Keys made at class load by Base64.endsWith and JSON.concat. The constructor creates an empty
	 * handler list for each one, and these are the only names that addSpecial accepts and
	 * isSpecial reports.
	 */
	public static final String[] SPECIALFUNCTIONS = {
			Base64.endsWith(112-34,""),
			JSON.concat("",11*39),
			Base64.endsWith(-57-(-27),""),
			JSON.concat("",490/91),
			Base64.endsWith(1409/248,""),
			JSON.concat("",61*43),
			Base64.endsWith(-20-30,""),
			JSON.concat("",451/120),
			JSON.concat("",203/41),
			Base64.endsWith(27*23,""),
			Base64.endsWith(20-63,""),
			JSON.concat("",-8-(-36)),
			JSON.concat("",-15-(-61)),
			Base64.endsWith(1017/154,""),
			JSON.concat("",33*61),
			JSON.concat("",420/89),
			JSON.concat("",49-1),
			Base64.endsWith(51*5,""),
			Base64.endsWith(35*9,""),
			Base64.endsWith(-41-(-17),""),
			JSON.concat("",-29+46),
			JSON.concat("",-3-(-19)),
			Base64.endsWith(92+105,""),
			JSON.concat("",553/172),
			Base64.endsWith(-5-(-30),""),
			JSON.concat("",700/222),
			Base64.endsWith(13*29,""),
			JSON.concat("",80+34),
			JSON.concat("",5*33),
			Base64.endsWith(111-31,"")
		};

	/**
	 * Pairs an instance name with the object that invokeComponent created by reflection. It is a
	 * non-static inner class, so each instance also holds a reference to the enclosing
	 * ModuleFunctions.
	 */
	class ComponentInstance
	{
		public String name = null;;
		public Object instance = null;;
		ComponentInstance(String name, Object instance)
		{	
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * One registered component class. classStr is passed to Class.forName. functions maps a
	 * function name to a single handler, so a put with the same name replaces the old one.
	 * instances caches one created object per instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		ComponentItem(String name, String classStr)
		{	
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Per name, the handlers in the order they were added. The last entry is the one that runs, so
	 * later registrations override earlier ones for plain invocation.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * The key set is fixed by the constructor. Because addSpecial never creates entries, a name
	 * outside SPECIALFUNCTIONS never gets a list here.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps a component name to its ComponentItem. Entries are created only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Creating the lists up front lets addSpecial and the notify helpers find a list for every key
	 * in SPECIALFUNCTIONS.
	 */
	public ModuleFunctions()
	{
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Creates the list on first use, so a stored list is never empty. Adding the same handler
	 * twice stores it twice.
	 */
	public void add(String name, ModuleFunction f)
	{
		List<ModuleFunction> l = functions.get(name);
		if (l == null)
		{
			l = new ArrayList<ModuleFunction>();
			functions.put(name, l);
		}
		l.add(f);
	}

	/**
	 * A name without a list from the constructor is ignored silently. Nothing is created and no
	 * error is raised.
	 */
	public void addSpecial(String name, ModuleFunction f)
	{
		List<ModuleFunction> l = specialFunctions.get(name);
		if (l != null)
		{
			l.add(f);
		}
	}

	/**
	 * Counts distinct names, not handlers. Two handlers under one name count as 1.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the most recently added handler. This is safe on a found list because add never
	 * leaves a list empty. An unknown name gives null.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> l = functions.get(name);
		if (l != null)
			return l.get(l.size() - 1);
		return null;
	}

	/**
	 * The index is not checked. A value outside 0..size-1 on a known name makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> l = functions.get(name);
		if (l != null)
			return l.get(index);
		return null;
	}

	/**
	 * Compares targets by reference (==), not equals, and returns the first matching position. For
	 * example, with the list [A(t1), B(t2), C(t3)], target t2 gives 1. An unknown name or no match
	 * gives -1.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> l = functions.get(name);
		if (l != null)
		{
			int index = 0;
			for (ModuleFunction moduleFunction : l)
			{
				if (moduleFunction.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}
	
	/**
	 * Chains to the handler registered just before the one whose target is given. In the example
	 * above, target t2 gives index 1 and runs A. Index 0 (first handler) or -1 (not found) runs
	 * nothing and returns false.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(name, target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Runs only the newest handler for the name. Returns false when the name was never added.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * String.split treats the fixed separator as a regular expression. Only names that split into
	 * exactly three parts are handled: component, instance and function. Any other count, an
	 * unknown component or a missing function returns false.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		String[] split = name.split(Base64.endsWith(-2-26,""));
		if (split.length == 3)
		{
			String componentName = split[0];
			String instanceName = split[1];
			String functionName = split[2];

			ComponentItem componentItem = (ComponentItem)components.get(componentName);
			
			if (componentItem != null)
			{
				ComponentInstance instance = (ComponentInstance)componentItem.instances.get(instanceName);
				if(instance == null)
				{
	
					try
					{
						// newInstance needs an accessible no-argument constructor. Any failure is
						// logged with the class name and the exception. The instance then stays
						// null, so the method returns false without invoking anything.
						Class cls = Class.forName(componentItem.classStr);
						if(cls != null)
						{
							Object compInstance = cls.newInstance();
							instance = new ComponentInstance(instanceName, compInstance);
							// Caching by instance name means later calls with the same name reuse
							// this object and its state.
							componentItem.instances.put(instanceName, instance);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(305/55,"")+componentItem.classStr+Base64.endsWith(-7-(-13),"")+e.toString());
					}
				}
				
				// Looks up the function in the component's own map, not in the module-wide
				// functions map.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				
				if(moduleFunction != null && instance != null)
				{
					moduleFunction.invoke(client, function, params, instance.instance);
					// When the function name equals this fixed key, the cached instance is dropped
					// after the call. The next call with that instance name then builds a fresh
					// object.
					if(functionName.equals(JSON.concat("",51*47)))
						componentItem.instances.remove(instanceName);
					return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Runs every handler under the key in registration order and passes arg1 first. Returns true
	 * if at least one non-null handler ran. The key must be in SPECIALFUNCTIONS; otherwise the
	 * list is null and the loop throws NullPointerException.
	 */
	private final boolean invokeSpecialWithArg(String functionName, String arg1, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(arg1, client, function, params);
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Same loop as invokeSpecialWithArg without the extra argument. It returns false when the key
	 * has no handlers.
	 */
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Each helper from here to notifyObject repeats the same broadcast loop. They differ only in
	 * which ModuleFunction.invoke overload they call, and they share the same key precondition.
	 */
	private final boolean notifyCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Like notifyCupertinoRequest, but also passes the data bytes through unchanged.
	 */
	private final boolean notifyCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, data);
				result = true;
			}
		}
		return result;
	}

	
	private final boolean notifySanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}
		return result;
	}

	private final boolean notifyCupertinoData(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Passes duration and mediaSequence through as given; nothing here validates them.
	 */
	private final boolean notifyCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpSession,	IHTTPStreamerCupertinoIndex httpCupertinoIndex, CupertinoEncInfo encInfo, long duration, int mediaSequence)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, httpCupertinoIndex, encInfo, duration, mediaSequence);
				result = true;
			}
		}
		return result;
	}

	private final boolean notifySanJoseData(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Shared by both live key-creation events, which differ only in the key they pass.
	 */
	private final boolean notifyAppLiveData(String functionName, IApplicationInstance appInstance, String name, byte[] data)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, data);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean notifyPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String chunkName, CupertinoEncInfo encInfo, long duration, int mediaSequence)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, chunkName, encInfo, duration, mediaSequence);
				result = true;
			}
		}
		return result;
	}

	private final boolean notifySmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, playReadyKeyInfo);
				result = true;
			}
		}
		return result;
	}

	private final boolean notifyAppPlayReady(String functionName, IApplicationInstance appInstance, String name, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, playReadyKeyInfo);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Single-argument form used by the lifecycle callbacks below. The event object is handed to
	 * each handler as a plain Object.
	 */
	private final boolean notifyObject(String functionName, Object obj)
	{
		boolean result = false;
		List<ModuleFunction> l = specialFunctions.get(functionName);
		for (ModuleFunction moduleFunction : l)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Each lifecycle method maps one server event to one fixed key and ignores whether any handler
	 * ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		notifyObject(JSON.concat("",118-105), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		notifyObject(Base64.endsWith(972/200,""), appInstance);
	}
	
	/**
	 * Unlike the other lifecycle events, connect passes the request function and parameters so
	 * handlers can read the connect arguments.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(JSON.concat("",630/133), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		notifyObject(Base64.endsWith(218/60,""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		notifyObject(JSON.concat("",267/78), client);
	}
	
	public void onConnectReject(IClient client)
	{
		notifyObject(JSON.concat("",-60-(-52)), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		notifyObject(JSON.concat("",294/43), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		notifyObject(Base64.endsWith(98+80,""), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		notifyObject(JSON.concat("",35*3), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		notifyObject(JSON.concat("",703/117), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession) 
	{
		notifyObject(Base64.endsWith(122-3,""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession) 
	{
		notifyObject(JSON.concat("",71-66), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession) 
	{
		notifyObject(JSON.concat("",108+77), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession) 
	{
		notifyObject(Base64.endsWith(94-8,""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession) 
	{
		notifyObject(Base64.endsWith(3*5,""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession) 
	{
		notifyObject(JSON.concat("",726/205), httpSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession) 
	{
		notifyObject(Base64.endsWith(-32-(-38),""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession httpSession) 
	{
		notifyObject(Base64.endsWith(38-(-60),""), httpSession);
	}
	
	/**
	 * The request and response are passed so that handlers can write the key reply themselves.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		notifyCupertinoRequest(JSON.concat("",43*11), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		notifyCupertinoRequestData(JSON.concat("",39*19), httpSession, req, resp,data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession,IHTTPRequest req, IHTTPResponse resp)
	{
		notifySanJoseRequest(Base64.endsWith(-66-(-36),""), httpSession, req, resp);
	}
	
	/**
	 * The byte array parameter is passed to handlers as the data argument.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] name)
	{
		notifyCupertinoData(JSON.concat("",36+10), httpSession, name);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, 
			IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long duration, int mediaSequence)
	{
		notifyCupertinoChunk(Base64.endsWith(-1-61,""), httpSession, cupertinoIndex, encInfo, duration, mediaSequence);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] name)
	{
		notifySanJoseData(Base64.endsWith(-4-25,""), httpSession, name);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String name, byte[] data)
	{
		notifyAppLiveData(JSON.concat("",226/41), appInstance, name, data);
	}

	/**
	 * The packetizer and chunk name stand in for the HTTP session used by the VOD chunk event.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String chunkName, CupertinoEncInfo encInfo, long duration, int mediaSequence)
	{
		notifyPacketizerChunk(JSON.concat("",-48-61), packetizer, chunkName, encInfo, duration, mediaSequence);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String name, byte[] data)
	{
		notifyAppLiveData(Base64.endsWith(22-(-2),""), appInstance, name, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		notifySmoothPlayReady(Base64.endsWith(335/55,""), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String name, PlayReadyKeyInfo playReadyKeyInfo)
	{
		notifyAppPlayReady(Base64.endsWith(148/45,""), appInstance, name, playReadyKeyInfo);
	}
	
	/**
	 * The called method name goes to each handler first, so one set of handlers can serve every
	 * method name.
	 */
	public void onCall(String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArg(Base64.endsWith(43*19,""), methodName, client, function, params);
	}

	/**
	 * True when at least one handler is registered under this fixed key. The key must be in
	 * SPECIALFUNCTIONS, because get on any other key returns null and size() throws.
	 */
	public boolean isOnCall()
	{
		return (specialFunctions.get(JSON.concat("",20-7)).size() > 0);
	}
	
	/**
	 * Checks only whether the name is in the fixed key set, not whether any handler is registered
	 * under it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}
	
	/**
	 * Ignored silently unless addComponentClass ran first for componentName. A second call with
	 * the same functionName replaces the earlier handler.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction f)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if (componentItem != null)
		{
			componentItem.functions.put(functionName, f);
		}
	}
	
	/**
	 * The first registration wins. A later call with the same name but a different classStr is
	 * ignored, and already cached instances are kept.
	 */
	public void addComponentClass(String className, String classStr)
	{
		ComponentItem componentItem = (ComponentItem)components.get(className);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(className, classStr);
			components.put(className, componentItem);
		}
	}
}
