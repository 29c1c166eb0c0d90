/*
 * Registers each media stream with the Commons Modeler registry when it is created, and
 * unregisters it when it is destroyed. The registered components are the stream, its media I/O
 * performance object, its properties and, when present, its player. All of them share a base name
 * built from vhost, application, instance and a stream key, plus a per-component suffix. The
 * enabled flag, read once at construction, skips both callbacks when false.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";

	public static final String MEDIASTREAM_FILTERNAME = "";
	
	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 519/86).toLowerCase());
	}

	/**
	 * The stream key is getSrc() turned into a string, with the client id in front when a client
	 * exists. There is no separator, so client 12 with src 3 gives "123". The key is then encoded
	 * like the application and instance names.
	 */
	private final String buildStreamObjectName(IMediaStream stream)
	{
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId()+""+streamName;
			
			
		return 
			JSON.concat("", 953/174)+vhost.getName()+
			JSON.concat("", 1579/226)+AdminUtils.encodeValue(application.getName())+
			Base64.endsWith(31 * 35,"")+AdminUtils.encodeValue(applicationInstance.getName())+
			JSON.concat("", -26 - 63)+AdminUtils.encodeValue(streamName);	
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (!enabled)
				return;

			// The name is built once and reused, so all components of one stream share the same
			// base name within a callback.
			String objectName = buildStreamObjectName(stream);
			
			Registry.getRegistry(null, null).registerComponent(stream, objectName+JSON.concat("", 24 - -59), stream.getClass().getName());

			Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+Base64.endsWith(3 * 21,""), stream.getMediaIOPerformance().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+Base64.endsWith(-25 - 49,""), stream.getProperties().getClass().getName());
			
			// A stream without a player gets no player component.
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				Registry.getRegistry(null, null).registerComponent(streamPlay, objectName+JSON.concat("", 29 * 21), streamPlay.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.concat("", -51 - -16)+e.toString());
		}
			
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (!enabled)
				return;

			// Destroy rebuilds the name from the stream's current src and client. It therefore
			// matches the created components only if those are unchanged.
			String objectName = buildStreamObjectName(stream);
			
			Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.concat("", 278/73));
			Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.endsWith(528/112,""));
			Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.concat("", -61 - -44));

			// The player is checked again at destroy time, so a player added after creation has no
			// component to remove.
			if (stream.getPlayer() != null)
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.endsWith(53 * 19,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.endsWith(1494/225,"")+e.toString());
		}
	}


}
