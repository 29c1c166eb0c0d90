/*
 * Creates a media caster by reflection from the class name in its MediaCasterItem, using the
 * no-argument constructor, then calls init with the given item, stream item, application instance,
 * id and extension. Any failure is logged and null is returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> baseClass = null;

			// Class.forName throws instead of returning null, so a missing class reaches the catch
			// block; newInstance needs an accessible no-argument constructor.
			baseClass = Class.forName(mediaCasterItem.getBaseClass());
			
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.concat("", 113 / 33)+mediaCasterItem.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)baseClass.newInstance();
				
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(99-2,"")+mediaCasterItem.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(1280/250,"")+mediaCasterItem.getName()+Base64.endsWith(8-32,"")+e.toString());
			e.printStackTrace();
		}

		return mediaCaster;
	}
}
