/*
 * Applies a batch of shared object property updates sent by a client, then calls doIdle on every
 * client attached to a shared object that was touched. The mixed array at index 3 maps keys
 * combining a shared object name and a property name to values; index 4, when present, selects the
 * persistent or non-persistent collection. The shared object lookup is reused while consecutive
 * keys name the same object. Clients are collected once per object name into a set, so each client
 * is idled once per call.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = client.getAppInstance();

			Set<Client> idleClients = new HashSet<Client>();
			Set<String> soNames = new HashSet<String>();
			
			// The cast is not checked, so a missing or differently typed argument throws before
			// any property is set and is handled by the outer catch.
			AMFDataMixedArray soProps = (AMFDataMixedArray)params.get(3);
			boolean isPersistent = false;
			if (4 < params.size())
			{
				isPersistent = params.getBoolean(4);
			}

	        // Debug lines are written only when info logging is enabled; otherwise logger stays
	        // null and each debug call below is skipped.
	        WMSLogger logger = null;
	        if (getLogger().isInfoEnabled())
	        	logger = getLogger();

	        if (logger != null)
				logger.debug(Base64.endsWith(120 / 36, ""));
	        
	        ISharedObjects sharedObjects = appInstance.getSharedObjects(isPersistent);
			
			int propCount = soProps.size();

	        String currSoName = "";
			ISharedObject	so = null;
			for(int i=0; i<propCount;i++)
			{
				String soKey = soProps.getKey(i);
				AMFData soValue = soProps.get(i);

				int j = soKey.indexOf("");
				if (j >= 0)
				{
					// The text before position j names the shared object, and the text after the
					// character at j names the property.
					String soName = soKey.substring(0,j);
					String prop = soKey.substring(j+1);

					// the shared object of the previous key is reused while the name repeats
					if (!soName.equals(currSoName))
					{
						so = sharedObjects.get(soName);
						currSoName = soName;
					}

					// An unknown name leaves so null, and it stays null for later keys with the
					// same name, so all of their properties are skipped with only a debug message.
					if (so != null)
					{
			 	        if (logger != null)
							logger.debug(Base64.endsWith(10 - -56, "") +soName+JSON.concat("", 388 / 80)+prop+"");
						
						so.setProperty(prop, soValue);

						// Clients are gathered only the first time a name is seen; the set removes
						// duplicates for clients attached to several objects.
						if (!soNames.contains(soName))
						{
							Iterator<SharedObjectClient> iter = so.getClients().iterator();
							while(iter.hasNext())
							{
								SharedObjectClient soClient = iter.next();
								// The cast assumes the concrete Client class; any other IClient
								// implementation throws and stops the rest of the batch.
								Client c = (Client)soClient.getClient();

								idleClients.add(c);
							}
							
							soNames.add(soName);
						}
					}
					else
					{
			 	        if (logger != null)
							logger.debug(JSON.concat("", 13 + 100) +soName+JSON.concat("", 895 / 228)+prop+JSON.concat("", 6 - 34));
					}
				}
			}

			// doIdle runs only after every property has been set, once for each distinct client
			// collected.
			Iterator<Client> iter = idleClients.iterator();
			while(iter.hasNext())
			{
				Client idleClient = iter.next();

	 	        if (logger != null)
					logger.debug(JSON.concat("", -17 - -11) + idleClient.getClientId());

	 	        idleClient.doIdle();
			}
		}
		catch (Exception e)
		{
			// An exception stops the batch partway: properties set before it stay set and none of
			// the collected clients are idled.
			getLogger().error(JSON.concat("", 43 * 53) +e.toString());
			e.printStackTrace();
		}
	}
	
}
