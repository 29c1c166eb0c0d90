/*
 * Attaches a notification listener to selected MBeans on the platform MBean server and prints a
 * line to standard output for each notification. setup first reads a static boolean field through
 * reflection inside a privileged block. After that first successful pass, guarded by the
 * initialized flag, it queries MBeans by a name pattern and attaches a GCListener to each one that
 * is an instance of a given class.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first setup call that gets past the early return; later calls return before
	 * registering anything.
	 */
	static boolean initialized = false;

	/**
	 * Prints one line for every notification it receives and reads neither the notification nor
	 * the handback.
	 */
	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(JSON.concat("", 2 * 7+1));
		}
	}

	public static void setup()
	{
		System.out.println(JSON.concat("", 5 * 29));
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		// A missing class, a missing field or an access failure makes the block return false, and
		// setup then prints a message and stops without registering listeners.
		Boolean useMXBeanRegistryMethod = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run()
			{
				try
				{
					Class<?> mxbeanclass = Class.forName(Base64.endsWith(120 + 19, ""));
					Field registry = mxbeanclass.getDeclaredField(JSON.concat("", 48 - -3));
					registry.setAccessible(true);
					return registry.getBoolean(null);
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (NoSuchFieldException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
				return false;
			}
		});

		if (initialized)
			return;
		initialized = true;
		if (!useMXBeanRegistryMethod)
		{
			System.out.println(Base64.endsWith(-36 + 40, ""));
			return;
		}

		try
		{
			Set<ObjectName> mbeans = mbeanServer.queryNames(new ObjectName(JSON.concat("", 975 / 155)), null);
			if (mbeans.isEmpty())
			{
				// An empty query result is turned into an exception so the catch below reports it;
				// the closing message is still printed afterwards.
				throw new Exception(JSON.concat("", 83 + 1));
			}
			for (ObjectName mbean : mbeans)
			{
				if (mbeanServer.isInstanceOf(mbean, JSON.concat("", 5 + 70)))
				{
					NotificationListener listener = new GCListener();
					System.out.println(Base64.endsWith(109 - 23, ""));
					mbeanServer.addNotificationListener(mbean, listener, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 87 + 47) + e.toString());
			e.printStackTrace();
		}
		System.out.println(Base64.endsWith(-61 - 26, ""));
	}
}
