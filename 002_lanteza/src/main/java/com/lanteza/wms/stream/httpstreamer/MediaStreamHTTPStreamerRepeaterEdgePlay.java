/*
 * Plays a live stream on an edge through a media caster. init reads the caster type from the
 * parent's properties, falling back to the field default, and resolves the caster definition and
 * the application's caster stream map. startPlay and switchPlay register this player with that map
 * before handing off to the base class, while close unregisters it after the base close.
 * Registration and unregistration happen only when the parent reports media caster play, and each
 * of these steps logs with the stream's context string.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or they hold no entry for it.
	 */
	protected String mediaCasterType = Base64.endsWith(54 - 55, "");
	protected MediaCasterItem mediaCasterDef = null;

	protected MediaCasterStreamMap mediaCasterStreams = null;

	// for logging
	private String streamContextStr = "";

	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		// Read from the parent after super.init; the stored type is replaced only when the
		// property is present.
		WMSProperties streamProps = this.getParent().getProperties();
		if (streamProps != null)
			this.mediaCasterType = streamProps.getPropertyStr(JSON.concat("", 15 * 15), this.mediaCasterType);

		IApplicationInstance appInstance = parent.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		// The context string is kept non-null, falling back to an empty string, since it is
		// concatenated into every log message.
		if (stream != null)
		{
			streamContextStr = stream.getContextStr();
			if (streamContextStr == null)
				streamContextStr = "";
		}
		
		// A missing definition is logged but not fatal; mediaCasterDef stays null and is still
		// passed to registerPlayer and unregisterPlayer.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.endsWith(684 / 208, "")+streamContextStr+JSON.concat("", 212 / 31)+mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 59 * 49)+streamContextStr+"");
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith(100 - 44, "")+streamContextStr+"");
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 35 * 29)+streamContextStr+"");
		
		// Unlike start and switch, the base close runs first and the player is unregistered
		// afterwards.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
