/*
 * Acts as a JMX notification broadcaster, exposed through a lazily created singleton, that reports
 * connection license-limit events. sendConnectionLicenseLimit copies a client's vhost,
 * application, instance, IP and referrer into a ConnectionLicenseLimit object. It then sends that
 * object's string form as the source of a Notification of the given type. Listeners registered
 * through NotificationBroadcasterSupport receive it along with an increasing sequence number.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";

	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Created on the first getInstance call and shared from then on. Being public, it can also be
	 * set directly.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * Post-incremented for each notification, so the first one carries 0.
	 */
	private int sequenceNumber = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Declares four notification types in a single MBeanNotificationInfo, which is what JMX
		// clients see when they ask what this broadcaster emits.
		String[] notifTypes = new String[] { 
				Base64.endsWith(818/183,""),
				JSON.concat("", 47 + 123),
				Base64.endsWith(15 * 17,""),
				Base64.endsWith(30 + 78,"") };
		MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];

		info[0] = new MBeanNotificationInfo(notifTypes, JSON.concat("", 25-3),
				"Media Server License Limit Notifier");

		return info;
	}

	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		
		return instance;
	}

	
	/**
	 * A null client sends nothing.
	 */
	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		if (client != null)
		{
			ConnectionLicenseLimit clientLicenseLimit = new ConnectionLicenseLimit();
			clientLicenseLimit.setVhostName(client.getVHost().getName());
			// Without an application instance, both the instance and application names are left
			// null. This check also guards the getApplication call on the next line.
			clientLicenseLimit.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
			clientLicenseLimit.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
			clientLicenseLimit.setIpAddress(client.getIp());
			clientLicenseLimit.setReferrer(client.getReferrer());
			
			// The object's toString result becomes the notification source.
			String json = clientLicenseLimit.toString();

			AdminServerNotifier notifier = getInstance();
			// The Notification(type, source, sequenceNumber) constructor receives the string as
			// its source, not as user data.
			notifier.sendNotification(new Notification(notifyType, json, notifier.sequenceNumber++));						
		}
	}
	
}
