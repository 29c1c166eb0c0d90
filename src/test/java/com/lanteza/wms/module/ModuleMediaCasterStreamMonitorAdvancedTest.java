package com.lanteza.wms.module;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	private static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		for (String name : names)
			group.add(name);
		return group;
	}

	// a bad caster's name group leads to a group with a name not met yet: the names are gathered to the end
	// (the caster's key is its extension, a hidden separator ("") and its name: "c")
	@Test
	public void relatedGroupWithNewNameIsGathered()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.getStreams().addNameGroup(group("a", "c"));
		appInstance.getStreams().addNameGroup(group("a", "b"));
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getName") ? "c" : method.getName().equals("getExt") ? "" : null);
		IMediaCaster caster = (IMediaCaster)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaCaster.class},
			(proxy, method, args) -> method.getName().equals("getStream") ? stream : method.getName().equals("hashCode") ? 1 : null);

		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.streamMonitorResetNameGroups = true;
		module.badStreams.add(caster);
		module.onValidateMediaCastersStop(appInstance);
	}
}
