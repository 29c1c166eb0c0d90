/*
 * Builds an IAuthenticate for an authentication type id. It looks up that id's AuthenticationItem
 * in a virtual host's authentication list, loads the item's base class by name through reflection,
 * and initialises the new object with the item. The two createInstance overloads differ only in
 * where they start: one takes an application instance and fetches its vhost, the other takes the
 * vhost directly, and each passes its own context object to init. Both return null when there is
 * no vhost, no matching item or an empty class name. Failures are logged, never thrown.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String typeId)
	{
		IAuthenticate authenticate = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
		        AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(typeId);
		        // An unknown type id is only logged as a warning, and the method still returns
		        // null.
		        if (authenticationItem==null)
		        {
		        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.concat("", 475 / 72)+typeId);
		        }
		        else
		        {
					String className = authenticationItem.getBaseClass();
					// A null or empty class name leaves the result null without any log entry.
					if (className != null && className.length() != 0)
					{
						// Class.forName plus newInstance needs a public no-argument constructor. A
						// class that does not implement IAuthenticate fails the cast, and the
						// catch below turns that into a logged null result.
						authenticate = (IAuthenticate) java.lang.Class.forName(className).newInstance();
						if (authenticate != null)
							authenticate.init(appInstance, authenticationItem);
					}
		        }
			}
		} 
		catch (Exception e)
		{
			// Reflection failures and exceptions from init are logged with their text and stack
			// trace. If init itself throws, the instance already stored in authenticate is still
			// returned.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.endsWith(17 * 51, "")+e.toString());
			e.printStackTrace();
		}		
		
		return authenticate;
	}
	
	/**
	 * Performs the same lookup as the application-instance overload, but starts from a vhost and
	 * hands that vhost to init, so it works without an application instance.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String typeId)
	{
		IAuthenticate authenticate = null;
		try
		{
			if (vhost != null)
			{
		        AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(typeId);
		        if (authenticationItem==null)
		        {
		        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.endsWith(879 / 145, "")+typeId);
		        }
		        else
		        {
					String className = authenticationItem.getBaseClass();
					if (className != null && className.length() != 0)
					{
						authenticate = (IAuthenticate) java.lang.Class.forName(className).newInstance();
						if (authenticate != null)
							authenticate.init(vhost, authenticationItem);
					}
		        }
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.concat("", 321 / 81)+e.toString());
			e.printStackTrace();
		}		
		
		return authenticate;
	}
	
}
