/*
 * Ties live playback to a media caster. init reads the caster type from the parent stream's
 * properties, keeping a default when none is set, and looks up that type's definition in the
 * virtual host's caster list. startPlay and switchPlay register this player with the application
 * instance's caster streams before delegating to the live base class. close unregisters after the
 * base close, and all three steps apply only when the parent reports media caster play. The two
 * play overloads look up a source stream by an id built from the parent's name, packetizer and
 * repeater, and play it only if one exists.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or no value for the type
	 * property.
	 */
	protected String mediaCasterType = Base64.valueOf("", 43 * 5);
	/**
	 * Stays null when the virtual host defines no caster for the type; it is then passed as null
	 * to register and unregister.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream,parent);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.valueOf("", 37 - 6),mediaCasterType);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.valueOf("", 979 / 249) + mediaCasterType);
	}	
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 266 / 60));
		// The same parent check guards unregistering in close, which keeps registrations and
		// unregistrations paired.
		if (this.parent.isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}
	
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", -39 - 13));
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 8 - 7));
		// Base close runs first, and the player is unregistered afterwards.
		super.close();
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	/**
	 * Returns 0 without delegating when no stream is registered under the computed id.
	 */
	public int play(OutputStream outBuffer, AMFObj amfRequest, AMFObj amfResponse, AMFObj objCache, long[] seekStreamBootstrap)
	{
		IMediaStream parent = getParent();
		String idString = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(idString);
		if (stream != null)
			return super.play(stream,outBuffer,amfRequest,amfResponse,objCache,seekStreamBootstrap);
    	return 0;
	}

    /**
     * Same lookup as above, returning false when the id matches no stream.
     */
    public boolean play()
    {
		IMediaStream parent = getParent();
		String idString = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(idString);
		if (stream != null)
			return super.play(stream);
    	return false;
    }
}
