/*
 * A single process-wide registry, reached through getInstance, that loads each stream-name map
 * file once per absolute path and returns that same BuyDRMStreamNameMapFile on every later call.
 * It also holds a static name delimiter, which is empty until setNameDelimeter is called.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	/**
	 * Static, so a change made through setNameDelimeter is seen by every caller in the JVM.
	 */
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	// one loaded map file per path, shared by all application instances
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keying by absolute path lets a relative and an absolute File for the same location share
		// one entry, and synchronized stops two threads from both building it.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
