/*
 * Mirrors the media caster lifecycle into the Commons Modeler registry. On create it registers the
 * caster and its stream item. When the source stream is set, it swaps the registered source stream
 * for the new one. On destroy it unregisters the caster, the stream item and any source stream
 * still recorded. The casterStreams map holds the source stream currently registered for each
 * caster, so the swap and destroy paths know whether there is one to remove. The enabled flag, set
 * once in the constructor, turns every callback into a no-op when false.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";

	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Maps each caster to the source stream registered for it. An entry exists only while that
	 * stream's component is registered.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", -50 - -30).toLowerCase());
	}

	/**
	 * Unlike the client listener, this name also passes the caster id through
	 * AdminUtils.encodeValue. The vhost name is used as is.
	 */
	private final String buildCasterObjectName(IMediaCaster mediaCaster)
	{
		return 
			JSON.concat("", 569/120)+vhost.getName()+
			Base64.endsWith(11 + 52,"")+AdminUtils.encodeValue(application.getName())+
			JSON.concat("", 85 + 83)+AdminUtils.encodeValue(applicationInstance.getName())+
			Base64.endsWith(19 * 53,"")+AdminUtils.encodeValue(mediaCaster.getMediaCasterId());	
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (!enabled)
				return;
			// The caster and its stream item are registered as a pair. If the first call fails,
			// the second is skipped and the error is logged.
			Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterObjectName(mediaCaster)+JSON.concat("", 66 + 124), mediaCaster.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterObjectName(mediaCaster)+Base64.endsWith(12 - 39,""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.concat("", 63 * 19)+e.toString());
		}
			
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (!enabled)
				return;
			Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+JSON.concat("", 70 + 74));
			Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+JSON.concat("", 12 + 67));
			
			// Calling remove both fetches and clears the entry, so a later onSetSourceStream for
			// this caster finds no stale stream to unregister.
			IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
			if (casterStream != null)
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.endsWith(1562/239,""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.concat("", 44 - 41)+e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}
	
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}
	
	/**
	 * For example, a first call with stream A finds the map empty, registers A and stores it. A
	 * call with B then unregisters A and registers B. A call with null unregisters B and leaves
	 * the map without an entry for the caster.
	 */
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		try
		{
			// A null caster returns early because it is both the map key and the source of the
			// object name.
			if (!enabled || mediaCaster == null)
				return;
			
			IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
			if (casterStream != null)
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+JSON.concat("", 117 - 38));		
			
			if (stream != null)
			{
				Registry.getRegistry(null, null).registerComponent(stream, buildCasterObjectName(mediaCaster)+Base64.endsWith(39*47,""), stream.getClass().getName());
				// The entry is stored only after registerComponent succeeds, so a failed
				// registration leaves nothing in the map for destroy to remove.
				casterStreams.put(mediaCaster, stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.concat("", -37 - -1)+e.toString());
		}
	}



}
