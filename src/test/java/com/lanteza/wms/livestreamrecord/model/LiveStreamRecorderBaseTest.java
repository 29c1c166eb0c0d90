package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

// the recorders' shared settings: a file path prefix from the application's properties
public class LiveStreamRecorderBaseTest
{
	@Test
	public void aFileNameWithoutFolderIsPutUnderThePathPrefixOfTheProperties()
	{
		// the property names are hidden, so the one blank-named property feeds every setting: "true" turns on the simple
		// file naming (the dated naming's pattern is hidden too) and is the path prefix, a folder named "true"
		WMSProperties props = new WMSProperties();
		props.setProperty("", "true");
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class},
			(p, m, a) -> m.getName().equals("getProperties") ? props : null);

		LiveStreamRecorderBase recorder = new LiveStreamRecorderBase();
		recorder.init(appInstance);
		recorder.setFilePath("myStream.mp4");
		assertEquals("true" + File.separator + "myStream.mp4", recorder.getFilePath());
	}
}
