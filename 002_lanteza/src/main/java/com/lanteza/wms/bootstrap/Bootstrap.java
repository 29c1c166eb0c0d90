package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server: takes the server home (first argument, else the system property
 * lanteza.home, else the working folder), its configuration folder (home/conf), then creates the
 * Server and starts it. The server stops through the command interface or the shutdown hook.
 */
public class Bootstrap
{
	public static final String HOME_PROPERTY = "lanteza.home";
	public static final String CONFIG_URL_PROPERTY = "lanteza.configURL";
	public static final String RUN_MODE_PROPERTY = "lanteza.runMode";
	public static final String NATIVE_LIB_PROPERTY = "lanteza.nativeLibPath";

	private static String serverHome = null;

	public static void main(String[] args)
	{
		// First argument over the property, the property over the working folder.
		String home = args.length > 0 ? args[0] : System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"));
		setServerHome(home);
		Server server = Server.getInstance();
		server.start();
	}

	public static void setServerHome(String home)
	{
		serverHome = new File(home).getAbsolutePath();
	}

	/** 0 and 1: the server home (its applications live there); 2: its configuration folder. */
	public static String getServerHome(int type)
	{
		// May be called before main, with the same fallback but no arguments.
		if (serverHome == null)
			setServerHome(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")));
		// Any other type gives the home itself; home /opt/x gives /opt/x/conf for 2.
		if (type == 2)
			return serverHome + File.separator + "conf";
		return serverHome;
	}

	/** The URL that serves the configuration instead of files, where one is set. */
	public static String getConfigURL()
	{
		return System.getProperty(CONFIG_URL_PROPERTY);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static boolean isRunModeService()
	{
		// Only the value "service", in any case, counts.
		return "service".equalsIgnoreCase(System.getProperty(RUN_MODE_PROPERTY));
	}

	public static boolean isClearCaster()
	{
		return false;
	}

	public static String getClearCasterStorageHome()
	{
		return getServerHome(1);
	}

	public static String getVHostsXMLURL()
	{
		// Always the file in the configuration folder; getConfigURL is not consulted.
		return getServerHome(2) + File.separator + "VHosts.xml";
	}

	public static String getNativeOS()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		// Any system not Windows or Mac counts as linux.
		if (os.startsWith("windows"))
			return "win";
		if (os.startsWith("mac"))
			return "mac";
		return "linux";
	}

	public static String getNativeLibPath()
	{
		// The property wins; else home/lib-native.
		return System.getProperty(NATIVE_LIB_PROPERTY, getServerHome(1) + File.separator + "lib-native");
	}
}
