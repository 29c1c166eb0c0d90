/*
 * Accepts or rejects client connections by comparing a supplied username and password with a
 * stored password. onAppStart reads the provider class name and the password file path from
 * application properties, expanding vhost and application variables in the path. onConnect, which
 * relies on those fields, takes the credentials from connect parameters 3 and 4. A configured
 * provider class takes precedence over the password file. The client is rejected when credentials
 * are missing, when no provider is available, when the password does not match, or when an
 * exception is thrown.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public final static String AUTHPASSWORDFILEPATH = "";
	/**
	 * Set in onAppStart from the expanded path and used only when no provider class name is set.
	 */
	private File passwordFile = null;
	private String providerClassName = null;

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		String fname = props.getPropertyStr(JSON.concat("", 1066 / 162), AUTHPASSWORDFILEPATH);
		// The field is passed as its own default, so it stays null when the property is absent.
		providerClassName = props.getPropertyStr(Base64.endsWith(112 + 17, ""), providerClassName);
		
		if (fname != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			// These four entries are the only variables that expandEnvironmentVariables is given
			// for the path: vhost name, vhost home path, application name and instance name.
			env.put(Base64.endsWith(80 - 37, ""), vhost.getName());
			env.put(Base64.endsWith(-55 - -27, ""), vhost.getHomePath());
			env.put(Base64.endsWith(101 + 115, ""), appInstance.getApplication().getName());
			env.put(Base64.endsWith(26 + 37, ""), appInstance.getName());
	        
	    	fname = SystemUtils.expandEnvironmentVariables(fname, env);        
			passwordFile = new File(fname);
		}
		if (passwordFile != null)
			getLogger().info((new StringBuilder()).append(JSON.concat("", -20 - -52)).append(passwordFile.getAbsolutePath()).toString());
		if (providerClassName != null)
			getLogger().info((new StringBuilder()).append(Base64.endsWith(52 - -53, "")).append(providerClassName).toString());
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean accept = false;
		
		String username = null;
		String password = null;
		try
		{
			// Index 4 is read, so at least five parameters are needed; with fewer, both
			// credentials stay null and the client is rejected.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider authprop = null;
					if (providerClassName != null)
						authprop = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					else if (passwordFile != null)
						authprop = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

					if (authprop != null)
					{
						// The client is set before the lookup, so the provider knows which
						// connection is asking.
						authprop.setClient(client);
						String truepass = authprop.getPassword(username);
						// A null stored password, as for an unknown user, never matches, and the
						// comparison is exact and case-sensitive.
						if (truepass != null && truepass.equals(password))
							accept = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error((new StringBuilder()).append(Base64.endsWith(1310 / 196, "")).append(e.toString()).toString());
			accept = false;
		}
		
		if (!accept)
			client.rejectConnection((new StringBuilder()).append(JSON.concat("", 63 * 45)).append(client.getClientId()).append(Base64.endsWith(55 * 37, "")).append(username).toString());
		else
			client.acceptConnection();
	}
}
