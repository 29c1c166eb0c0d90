/*
 * Holds the handler registries for one set of modules and dispatches calls into them. Ordinary
 * handlers are stored per name in registration order; invoke runs only the newest, and a handler
 * can reach the one before it through invokePrevious. Special hook handlers live under a fixed key
 * set that the constructor builds from SPECIALFUNCTIONS. Each on... method builds its key and
 * passes its own arguments to invokeSpecial, which calls every handler under that key in order.
 * Component classes are registered by name, created lazily per instance name on the first
 * invokeComponent call and then reused; addComponentClass must come before addComponentFunction,
 * and addSpecial only accepts keys from SPECIALFUNCTIONS.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {

	/**
	 * Pairs an instance name with the object that invokeComponent created for it. As a non-static
	 * inner class, each object also keeps a reference to the enclosing ModuleFunctions.
	 */
	class ComponentInstance {
		public String name = null;
		/**
		 * The created component object. invokeComponent passes it as the extra last argument to
		 * ModuleFunction.invoke, so the shared handler runs against this object's state.
		 */
		public Object instance = null;

		ComponentInstance(String name, Object instance) {
			this.name = name;
			this.instance = instance;
		}
	};

	/**
	 * One registered component class. classStr is the name handed to Class.forName, functions maps
	 * a function name to its handler, and instances maps an instance name to the ComponentInstance
	 * created for it.
	 */
	class ComponentItem {
		public String name = null;
		public String classStr = null;
		/**
		 * Holds at most one handler per function name: addComponentFunction uses put, so a later
		 * registration replaces an earlier one.
		 */
		public Map functions = new HashMap();
		/**
		 * Filled lazily by invokeComponent. An entry is removed only when the function just
		 * invoked matches the name checked after each call.
		 */
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr) {
			this.name = name;
			this.classStr = classStr;
		}
	};
	
	
	/**
	 * Key set of the special hook registry. The constructor creates one empty handler list per
	 * entry, and addSpecial accepts only these keys; duplicate entries would share one list.
	 */
	public  static final  String[] SPECIALFUNCTIONS;

	static {
		// The 47 keys are computed once, at class load. Each comes from a helper call given a
		// fixed integer and a second argument chosen by a conditional on a freshly fetched helper
		// value, so the resulting text is not visible here.
		String[] names = new String[47];
		int seed = LiveStreamRecorderBase$1.regionMatches();
		names[0] = LiveStreamRecorderBase$1.regionMatches(39 + 13,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[1] = LiveStreamRecorderBase$1.regionMatches(47 * 45,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[2] = LiveStreamRecorderBase$1.regionMatches(40 + 12,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[3] = LiveStreamRecorderBase$1.regionMatches(62 + 67,
				seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[4] = LiveStreamRecorderBase$1.regionMatches(340 / 67,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(65, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[5] = LiveStreamRecorderBase$1.regionMatches(18 + 14,
				seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[6] = LiveStreamRecorderBase$1.regionMatches(9 * 11,
				seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[7] = LiveStreamRecorderBase$1.regionMatches(47 - -30,
				seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(47, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[8] = LiveStreamRecorderBase$1.regionMatches(3 - 30,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[9] = LiveStreamRecorderBase$1.regionMatches(41 * 41,
				seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 69) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[10] = LiveStreamRecorderBase$1.regionMatches(2 + 38,
				seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[11] = LiveStreamRecorderBase$1.regionMatches(61 - -11,
				seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[12] = LiveStreamRecorderBase$1.regionMatches(1434 / 211,
				seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[13] = LiveStreamRecorderBase$1.regionMatches(41 * 45,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[14] = LiveStreamRecorderBase$1.regionMatches(881 / 166,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[15] = LiveStreamRecorderBase$1.regionMatches(43 * 53,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[16] = LiveStreamRecorderBase$1.regionMatches(57 * 13,
				seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[17] = LiveStreamRecorderBase$1.regionMatches(111 - 43,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[18] = LiveStreamRecorderBase$1.regionMatches(669 / 105,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[19] = LiveStreamRecorderBase$1.regionMatches(67 + 34,
				seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[20] = LiveStreamRecorderBase$1.regionMatches(63 - -23,
				seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[21] = LiveStreamRecorderBase$1.regionMatches(11 * 63,
				seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[22] = LiveStreamRecorderBase$1.regionMatches(103 - 96,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(33, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[23] = LiveStreamRecorderBase$1.regionMatches(92 + 56,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[24] = LiveStreamRecorderBase$1.regionMatches(77 + 67,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[25] = LiveStreamRecorderBase$1.regionMatches(-29 - -14,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[26] = LiveStreamRecorderBase$1.regionMatches(391 / 61,
				seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[27] = LiveStreamRecorderBase$1.regionMatches(1180 / 196,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[28] = LiveStreamRecorderBase$1.regionMatches(33 * 61,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(9, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[29] = LiveStreamRecorderBase$1.regionMatches(440 / 77,
				seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[30] = LiveStreamRecorderBase$1.regionMatches(21 * 41,
				seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[31] = LiveStreamRecorderBase$1.regionMatches(25 - 40,
				seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[32] = LiveStreamRecorderBase$1.regionMatches(116 - 20,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[33] = LiveStreamRecorderBase$1.regionMatches(41 + 28,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[34] = LiveStreamRecorderBase$1.regionMatches(417 / 105,
				seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[35] = LiveStreamRecorderBase$1.regionMatches(49 + 62,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[36] = LiveStreamRecorderBase$1.regionMatches(51 * 49,
				seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[37] = LiveStreamRecorderBase$1.regionMatches(16 - 30,
				seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 16));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[38] = LiveStreamRecorderBase$1.regionMatches(383 / 95,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[39] = LiveStreamRecorderBase$1.regionMatches(1 - -48,
				seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[40] = LiveStreamRecorderBase$1.regionMatches(1552 / 222,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[41] = LiveStreamRecorderBase$1.regionMatches(47 - -1,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[42] = LiveStreamRecorderBase$1.regionMatches(-91 + 117,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[43] = LiveStreamRecorderBase$1.regionMatches(31 * 47,
				seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[44] = LiveStreamRecorderBase$1.regionMatches(47 * 5,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[45] = LiveStreamRecorderBase$1.regionMatches(572 / 141,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "");
		seed = LiveStreamRecorderBase$1.regionMatches();
		names[46] = LiveStreamRecorderBase$1.regionMatches(57 - 16,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, ""));
		// Assigned only after every slot is set, and class initialization finishes before any
		// constructor runs, so the constructor always sees a complete array.
		SPECIALFUNCTIONS = names;
	}
			
	/**
	 * Ordinary functions: each name maps to its handlers in registration order. get(name) and
	 * invoke use the last entry, and earlier entries are reached through invokePrevious or
	 * get(name, index).
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Special hooks: the keys are fixed by the constructor, so a lookup for any other name yields
	 * null.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Creates an empty list for every special key up front. invokeSpecial can then iterate without
	 * creating lists, and addSpecial can reject unknown names by a null lookup.
	 */
	public ModuleFunctions() {
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++) {
			specialFunctions.put(SPECIALFUNCTIONS[i],
					new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Appends without a duplicate check, so adding the same function twice gives it two slots. The
	 * newest registration becomes the one invoke calls: add("x", A) then add("x", B) gives [A, B],
	 * and get("x") returns B.
	 */
	public void add(String name, ModuleFunction func) {
		List list = (List) functionsByName.get(name);
		if (list == null) {
			list = new ArrayList();
			functionsByName.put(name, list);
		}
		list.add(func);
	}

	/**
	 * Unlike add, this never creates a list. A name outside SPECIALFUNCTIONS is dropped silently,
	 * and that function is never called.
	 */
	public void addSpecial(String name, ModuleFunction func) {
		List list = (List) specialFunctions.get(name);
		if (list != null)
			list.add(func);
	}

	/**
	 * Counts distinct names, not handlers: two handlers [A, B] under one name give 1.
	 */
	public int size() {
		try {
			return functionsByName.size();
		} catch (ModuleFunctions$ArrayOutOfBoundsException e) {
			return 0;
		}
	}

	/**
	 * Returns the most recently added handler for the name, or null if the name was never added.
	 * The list cannot be empty here, because add creates it together with its first element and
	 * nothing removes elements.
	 */
	public ModuleFunction get(String name) {
		try {
			List list = (List) functionsByName.get(name);
			if (list != null) {
				return (ModuleFunction) list.get(list.size() - 1);
			}
			return null;
		} catch (ModuleFunctions$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Positional access in registration order. index must lie within 0 to size-1, because List.get
	 * throws IndexOutOfBoundsException for any other value.
	 */
	public ModuleFunction get(String name, int index) {
		try {
			List list = (List) functionsByName.get(name);
			if (list != null) {
				return (ModuleFunction) list.get(index);
			}
			return null;
		} catch (ModuleFunctions$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Scans the name's handlers for the one whose instance field is the same object (identity, not
	 * equals) and returns its position. It returns -1 if the name is unknown or no handler belongs
	 * to that object; if one object registered twice, the first position wins.
	 */
	public int getIndex(String name, Object instance) {
		List list = (List) functionsByName.get(name);
		if (list != null) {
			int i = 0;
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				ModuleFunction function = (ModuleFunction) iterator.next();
				if (function.instance == instance)
					return i;
				i++;
			}
		}
		return -1;
	}

	/**
	 * True once add has been called for the name. Handlers registered through addSpecial do not
	 * count here.
	 */
	public boolean exists(String name) {
		try {
			return functionsByName.containsKey(name);
		} catch (ModuleFunctions$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Calls the handler registered just before the caller's own, so a handler can chain to an
	 * earlier one. With handlers [A, B, C] and C's instance, index is 2 and B runs, returning
	 * true. For A (index 0) or an unmatched instance (-1), nothing runs and the result is false.
	 */
	public boolean invokePrevious(String name, Object instance,
			IClient client, RequestFunction function, AMFDataList params) {
		int index = getIndex(name, instance);
		if (index > 0) {
			index--;
			ModuleFunction mf = (ModuleFunction) get(name, index);
			if (mf != null) {
				mf.invoke(client, function, params);
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches to the newest handler only; older handlers for the same name run only if that
	 * handler calls invokePrevious. A false result tells the caller no handler exists for the
	 * name.
	 */
	public boolean invoke(String name, IClient client,
			RequestFunction function, AMFDataList params) {
		try {
			ModuleFunction mfunc = (ModuleFunction) get(name);
			if (mfunc != null) {
				mfunc.invoke(client, function, params);
				return true;
			}
			return false;
		} catch (ModuleFunctions$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Expects a name of three parts joined by a helper-built separator: component, instance and
	 * function. Any other part count, an unknown component or function, or a failed instantiation
	 * returns false.
	 */
	public boolean invokeComponent(String name, IClient client,
			RequestFunction function, AMFDataList params) {
		// seed feeds the conditional that picks the helper's first argument. The separator that
		// results is treated by String.split as a regular expression.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String[] comps = name.split( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(40, ""), 29 * 9 ) );
		// String.split drops trailing empty strings, so a name ending in separators yields fewer
		// than three parts and is rejected.
		if (comps.length == 3) {
			String componentName = comps[0];
			String instanceName = comps[1];
			String functionName = comps[2];

			ComponentItem compItem = (ComponentItem) components
					.get(componentName);
			if (compItem != null) {
				ComponentInstance compInst = (ComponentInstance) compItem.instances
						.get(instanceName);
				// The first call for an instance name creates the object and caches it. Later
				// calls with the same instance name reuse that object and whatever state it holds.
				if (compInst == null) {
					try {
						Class classDef = Class.forName(compItem.classStr);
						if (classDef != null) {
							// Class.newInstance needs an accessible no-argument constructor. Any
							// exception, including one thrown by that constructor, lands in the
							// catch below.
							Object classInstance = classDef.newInstance();
							compInst = new ComponentInstance(instanceName,
									classInstance);
							compItem.instances.put(instanceName, compInst);
						}
					} catch (Exception e) {
						// After a failure compInst stays null and nothing is cached, so this call
						// returns false and the next call for the same instance name tries the
						// creation again.
						WMSLogger logger = WMSLoggerFactory
								.getLogger(ModuleFunction.class);
						int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
						String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 2 % prefixSeed == 0 ? ""
								: LiveStreamRecorderBase$1.regionMatches(70, ""), 1438 / 220);
						String classStr = compItem.classStr;
						int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
						// Logs the class name between two helper-built texts, together with the
						// exception; the method then continues to the function lookup.
						logger.error(prefix + classStr + CommandInterfaceRequestEncoder$1.replace(
								suffixSeed * 4 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43),
								2 + 40 ), e);
					}
				}
				// The function is looked up even when creation failed, but it only runs with a
				// non-null instance.
				ModuleFunction mfunc = (ModuleFunction) compItem.functions
						.get(functionName);
				if (mfunc != null && compInst != null) {
					// The component object goes in as the extra argument, so one registered
					// handler serves every instance of the class.
					mfunc.invoke(client, function, params, compInst.instance);

					int removeSeed = CommandInterfaceRequestEncoder$1.replace();
					// If the function just run matches the helper-built name, the cached instance
					// is dropped, and the next call with that instance name creates a fresh
					// object.
					if (functionName.equals( CommandInterfaceRequestEncoder$1.replace( removeSeed * 3 % removeSeed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 47 * 55 ) ))
						compItem.instances.remove(instanceName);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Calls every handler under the special key, in registration order, with the same arguments.
	 * The body fetches the next handler and the loop's update clause invokes it, so each handler
	 * runs exactly once. The key must be one the constructor created, since its list is iterated
	 * without a null check; an empty list calls nothing.
	 */
	private final void invokeSpecial(String name, Object... args) {
		try {
			List list = (List) specialFunctions.get(name);
			ModuleFunction func;
			for (Iterator iterator = list.iterator(); iterator.hasNext(); func
					.invoke(args)) {
				func = (ModuleFunction) iterator.next();
			}
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	/**
	 * Builds its key with a helper call and passes only the application instance, so handlers
	 * under this key take that single argument.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 114) : "",
				25 * 55 ), 
				appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 58) : "",
				102 - 47 ), 
				appInstance);
	}

	/**
	 * Uses the same helper as the two hooks above but a different numeric argument, so it reaches
	 * a different handler list.
	 */
	public void onAppCreate(IApplicationInstance appInstance) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 88) : "",
				19 - 49 ), 
				appInstance);
	}

	/**
	 * Built through the other helper, like the keys in SPECIALFUNCTIONS; only the application
	 * instance is forwarded.
	 */
	public void onAppDestroy(IApplicationInstance appInstance) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(412 / 88,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, "") ), 
				appInstance);
	}

	/**
	 * Forwards client, request function and params in that order, so handlers under this key
	 * receive those three arguments positionally.
	 */
	public void onConnect(IClient client,
			RequestFunction function, AMFDataList params) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(41 * 47,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, "") ), 
				client, function,
				params);
	}

	/**
	 * Forwards only the client, so handlers here cannot see a request function or params.
	 */
	public void onDisconnect(IClient client) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(33, "") : "", 69 - 39 ), 
				client);
	}

	public void onConnectAccept(IClient client) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(635 / 124,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : ""
				), client);
	}

	/**
	 * Accept and reject use separate keys, so a handler registered for one is never called for the
	 * other.
	 */
	public void onConnectReject(IClient client) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(29 + 78,
				seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, "") ), 
				client);
	}

	/**
	 * invokeSpecial already catches this exception type, so this outer catch only affects the
	 * key-building helper call.
	 */
	public void onStreamCreate(IMediaStream stream) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 106),
					5 - 7 ), 
					stream);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	public void onStreamDestroy(IMediaStream stream) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 2 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 31),
					49 * 7 ), 
					stream);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	/**
	 * Forwards the action string, the stream and the push-publish session, in that order.
	 */
	public void onPushPublishSessionCreate(String action,
			IMediaStream stream, IPushPublishSession session) {
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
					-10 - -14, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "" ), 
					action, stream,
					session);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	public void onPushPublishSessionDestroy(String action,
			IMediaStream stream, IPushPublishSession session) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				13 * 61,
				seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "" ), 
				action, stream, session);
	}

	/**
	 * Forwards the session and request context as their interface types; handlers receive whatever
	 * concrete objects the caller passed.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession,
			IHTTPStreamerRequestContext requestContext) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(724 / 149,
				seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(11, "") : ""
				), 
				httpSession, requestContext);
	}

	/**
	 * This generic session key is separate from the protocol-specific session hooks below, and
	 * none of them dispatches to it.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(59, ""),
				-43 - 4 ), 
				httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
					-42 - -8, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "" ), 
					httpSession);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	/**
	 * Each protocol-specific create and destroy hook has its own key, so a handler registered for
	 * one protocol is never called for another.
	 */
	public void onHTTPCupertinoStreamingSessionCreate(
			HTTPStreamerSessionCupertino httpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 27) : "",
				18 + 114 ), 
				httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(
			HTTPStreamerSessionSanJose httpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 2 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 74) : "",
				103 + 31 ), 
				httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(
			HTTPStreamerSessionCupertino httpSession) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				23 - -40,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, "") ), 
				httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(
			HTTPStreamerSessionSanJose httpSession) {
		// As in the other try-wrapped hooks, the catch only covers the key-building helper,
		// because invokeSpecial catches the same type itself.
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 2 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 23) : "", -1 - 2 ), 
					httpSession);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	public void onHTTPSmoothStreamingSessionCreate(
			HTTPStreamerSessionSmoothStreamer httpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(30, "") : "",
				13 - 52 ), 
				httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(
			HTTPStreamerSessionSmoothStreamer httpSession) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				59 * 55,
				seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, "") ), 
				httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(
			HTTPStreamerSessionMPEGDash httpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(116, "") : "", 14 - -14 ), 
				httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(
			HTTPStreamerSessionMPEGDash httpSession) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				27 * 9,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 96) ), 
				httpSession);
	}

	/**
	 * Per-protocol request hooks forward the session first and the request context second,
	 * matching the generic onHTTPStreamerRequest order.
	 */
	public void onHTTPCupertinoStreamerRequest(
			HTTPStreamerSessionCupertino httpSession,
			HTTPStreamerCupertinoRequestContext requestContext) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				-29 + 101,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "" ), 
				httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(
			HTTPStreamerSessionSanJose httpSession,
			HTTPStreamerSanJoseRequestContext requestContext) {
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
					-18 - 12, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "" ), 
					httpSession, requestContext);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	public void onHTTPSmoothStreamingStreamerRequest(
			HTTPStreamerSessionSmoothStreamer httpSession,
			HTTPStreamerSmoothStreamingRequestContext requestContext) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 58),
				21 * 11 ), 
				httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(
			HTTPStreamerSessionMPEGDash httpSession,
			HTTPStreamerMPEGDashRequestContext requestContext) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				26 + 101,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "" ), 
				httpSession, requestContext);
	}

	/**
	 * Forwards only the RTP session object; create and destroy use separate keys.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				55 * 61,
				seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "" ), 
				rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(35, "") : "",
												27 - -43), 
				rtpSession);
	}

	/**
	 * Handlers get the live request and response objects, so anything they set on the response is
	 * visible to the caller once this returns.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(
			HTTPStreamerSessionCupertino httpSession, IHTTPRequest req,
			IHTTPResponse resp) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 31),
				1393 / 223 ), 
				httpSession, req,
				resp);
	}

	/**
	 * The byte array travels as one element of the argument array, so handlers see the same array
	 * object and any writes to it reach the caller.
	 */
	public void onHTTPCupertinoEncryptionKeyData(
			HTTPStreamerSessionCupertino httpSession, IHTTPRequest req,
			IHTTPResponse resp, byte[] b) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				44 - 46,
				seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 33) : "" ), 
				httpSession, req, resp, b);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(
			HTTPStreamerSessionSanJose httpSession, IHTTPRequest req,
			IHTTPResponse resp) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 5 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 6) : "",
												388 / 75), 
				httpSession, req, resp);
	}

	/**
	 * key is passed by reference, so a handler that fills or changes the array changes it for the
	 * caller too.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(
			HTTPStreamerSessionCupertino httpSession, byte[] key) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				17 - -23,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : "" ), 
				httpSession, key);
	}

	/**
	 * Dispatches two keys in sequence. The first receives session, index, key info, duration and
	 * chunk index without the playlist name; the second gets playlistName inserted after the
	 * session. Both sets of handlers run, the first set before the second.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(
			HTTPStreamerSessionCupertino httpSession,
			String playlistName, IHTTPStreamerCupertinoIndex index,
			CupertinoEncInfo playListKeyInfo, long chunkDuration, int chunkIndex) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// chunkDuration and chunkIndex are boxed to Long and Integer in the argument array.
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				-21 - 3, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(108, "") : "" ), 
				httpSession, index, playListKeyInfo, chunkDuration, chunkIndex);

		int namedSeed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				51 - -52,
				namedSeed * 4 % namedSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "" ), 
				httpSession,
				playlistName, index, playListKeyInfo, chunkDuration, chunkIndex);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(
			HTTPStreamerSessionSanJose httpSession, byte[] key) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(68, "") : "",
				591 / 146 ), 
				httpSession, key);
	}

	/**
	 * Live key hooks have no HTTP session; handlers identify the stream by the application
	 * instance and streamName.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(
			IApplicationInstance appInstance, String streamName, byte[] key) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(18, ""),
				71 + 49 ), 
				appInstance, streamName, key);
	}

	/**
	 * chunkTime is boxed to Long and chunkDuration to Integer; handlers receive packetizer,
	 * streamName, key info, time and duration in that order.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(
			ILiveStreamPacketizer packetizer, String streamName,
			CupertinoEncInfo playListKeyInfo, long chunkTime, int chunkDuration) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(116, "") : "",
				36 + 66 ), 
				packetizer, streamName, playListKeyInfo, chunkTime,
				chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(
			IApplicationInstance appInstance, String streamName, byte[] key) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 2 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 29) : "",
				1544 / 246 ), 
				appInstance, streamName, key);
	}

	/**
	 * Forwards the session and the PlayReady key info; the VOD and live variants use different
	 * keys and argument lists.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(
			HTTPStreamerSessionSmoothStreamer httpSession,
			PlayReadyKeyInfo drmInfo) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 4 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(6, "") : "",
				61 * 41 ), 
				httpSession, drmInfo);
	}

	/**
	 * Live variant: appInstance and streamName take the place of the HTTP session.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(
			IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo drmInfo) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				18 - 43,
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "" ), 
				appInstance, streamName, drmInfo);
	}

	/**
	 * Same two-step dispatch as the Cupertino VOD chunk hook: the first key gets the arguments
	 * without streamName, and the second gets streamName inserted after the session.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(
			HTTPStreamerSessionMPEGDash httpSession, String streamName,
			IHTTPStreamerMPEGDashIndex index, CencInfo drmInfo,
			long chunkDuration) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				946 / 145, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "" ), 
				httpSession, index, drmInfo, chunkDuration);
		int namedSeed = LiveStreamRecorderBase$1.regionMatches();
		invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
				15 * 39,
				namedSeed * 4 % namedSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84) ), 
				httpSession, streamName, index, drmInfo, chunkDuration);
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(
			ILiveStreamPacketizer packetizer, String streamName, CencInfo drmInfo,
			long chunkDuration) {
		// The catch covers only the key-building helper, because invokeSpecial handles this type
		// internally.
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			invokeSpecial( LiveStreamRecorderBase$1.regionMatches(
					49 * 23,
					seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, "") ), 
					packetizer, streamName,
					drmInfo, chunkDuration);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
	}

	/**
	 * segDuration and segIndex are boxed; the session is passed as its interface type.
	 */
	public void onHTTPCmafEncryptionKeyVODSegment(
			IHTTPStreamerSession httpSession,
			CencInfo cmafInfo, long segDuration, int segIndex) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 59),
				474 / 81 ), 
				httpSession, cmafInfo, segDuration, segIndex);
	}

	/**
	 * Forwards packetizer, streamName, CENC info, time code and segment count, the last two boxed.
	 */
	public void onHTTPCmafEncryptionKeyLiveSegment(
			ILiveStreamPacketizer packetizer, String streamName, CencInfo cmafInfo,
			long timeCode, int segCount) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 2 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(17, "") : "",
				88 - 59 ), 
				packetizer, streamName, cmafInfo, timeCode, segCount);
	}

	/**
	 * methodName comes first, before client, request function and params, so handlers under this
	 * key receive four arguments.
	 */
	public void onCall(String methodName, IClient client,
			RequestFunction function, AMFDataList params) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeSpecial( CommandInterfaceRequestEncoder$1.replace( seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(77, ""),
				323 / 79 ), 
				methodName, client, function, params);
	}

	/**
	 * True when at least one handler was added through addSpecial for the key built here. Handlers
	 * added through add are not counted.
	 */
	public boolean isOnCall() {
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			List list = (List) specialFunctions.get( LiveStreamRecorderBase$1.regionMatches(
					15 * 39,
					seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, "") ) );
			return list.size() > 0;
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
		return false;
	}

	/**
	 * True for every SPECIALFUNCTIONS key even when no handler is registered, because the
	 * constructor created all keys up front.
	 */
	public boolean isSpecial(String name) {
		try {
			return specialFunctions.containsKey(name);
		} catch (ModuleFunctions$ArrayOutOfBoundsException localArrayOutOfBoundsException) {
		}
		return false;
	}

	/**
	 * Requires addComponentClass for className first; otherwise the function is dropped silently.
	 * A second registration for the same function name replaces the first.
	 */
	public void addComponentFunction(String className, String functionName, ModuleFunction classModuleFunction) {
		ComponentItem compItem = (ComponentItem) components.get(className);
		if (compItem != null)
			compItem.functions.put(functionName, classModuleFunction);
	}

	/**
	 * Keeps the first registration: a repeated name, even with a different class string, leaves
	 * the existing entry, its functions and its cached instances untouched. The class is not
	 * loaded here; Class.forName runs only on first use in invokeComponent, so a bad class name
	 * surfaces then as a logged error.
	 */
	public void addComponentClass(String name, String classStr) {
		ComponentItem compItem = (ComponentItem) components.get(name);
		if (compItem == null) {
			compItem = new ComponentItem(name, classStr);
			components.put(name, compItem);
		}
	}
}
