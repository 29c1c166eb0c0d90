/*
 * Connects a live play to media-caster stream bookkeeping. init reads the caster type from the
 * parent stream's properties, then looks up its definition and the application instance's caster
 * stream map; it must run before startPlay, switchPlay or close, which use those fields. When the
 * parent stream is flagged as a media-caster play, the object registers as a player on start and
 * on switch, and unregisters after closing. Both play variants find the caster stream by a
 * composite id and hand it to the live-play superclass.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay {
    /**
     * Default caster type, kept when the parent stream has no properties or the property is
     * absent.
     */
    protected String mediaCasterType = JSON.concat("", 16 - 24);
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;

    public MediaStreamMediaCasterPlay(){}
    
    public void init(IMediaStream stream, MediaStreamMap mediaStreams)
    {
    	super.init(stream, mediaStreams);

        // Load Caster type prop
        WMSProperties props = getParent().getProperties();
        if (props != null)
        	mediaCasterType = props.getPropertyStr(Base64.endsWith(37 + 23, ""), mediaCasterType);
        
        IApplicationInstance appInstance = mediaStreams.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        // The definition is null when the type is unknown; that is only logged, and the null is
        // still passed to register and unregister calls.
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

        if (mediaCasterDef == null)
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.endsWith(105 + 69, "") + mediaCasterType);
    }

    public void startPlay()
    { 
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 39 - 30));

    	if (parent.isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);

        super.startPlay();
    }

    public void switchPlay()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 70 + 25));

    	if (parent.isMediaCasterPlay())
    		mediaCasterStreams.registerPlayer(this, mediaCasterDef);

        super.switchPlay();
    }

    public void close()
    { 
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith(-39 - 30, ""));

    	// Unregistration runs only after the superclass close has finished.
    	super.close();

    	if (parent.isMediaCasterPlay())
    		mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    }

    public int play(OutputStream outStream, AMFObj cmdObj, AMFObj trackIDs, AMFObj trackTypes, long[] activeTimecode)
    {
    	IMediaStream stream = getParent();
    	// The id combines name, packetizer and repeater, so one name used with a different
    	// packetizer or repeater resolves to a different caster stream.
    	String casterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream casterStream = getParent().getStreams().getStream(casterStreamName);
    	// Returns 0 and plays nothing until the caster stream exists in the stream map.
    	if (casterStream == null)
    		return 0;
        return super.play(casterStream, outStream, cmdObj, trackIDs, trackTypes, activeTimecode);
    }

    public boolean play()
    {
    	IMediaStream stream = getParent();
    	String casterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	IMediaStream casterStream = getParent().getStreams().getStream(casterStreamName);
    	// Returns false when the caster stream is not present yet.
    	if (casterStream == null)
    		return false;
    	
        return super.play(casterStream);
    }
}
