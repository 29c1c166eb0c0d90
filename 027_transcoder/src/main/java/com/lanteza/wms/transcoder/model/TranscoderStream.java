/*
 * Models one transcoder stream: a single source plus a map of output destinations keyed by profile
 * name, along with the shared integer codes that destinations and tracks use for passthrough,
 * disable, encoder and decoder choice, frame fitting and pixel formats. The put, get, remove,
 * listing and counting methods all synchronize on the map itself, and the listing methods return
 * copies so callers can iterate without holding that lock. The four counting methods walk the
 * destinations and split them by whether their audio or video track is marked passthrough. Name
 * groups are set up in init and torn down in shutdown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {
	

    public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
    public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
    public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
    /**
     * Each placeholder wraps its name as "${name}", so STREAMNAME_PLACEHOLDER is
     * "${SourceStreamName}".
     */
    public static final String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
    public static final String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
    public static final String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";


	/**
	 * Negative sentinels stored in a track's codec field in place of a real codec id;
	 * TranscoderStreamDestination compares codecs against these to report passthrough or disabled
	 * tracks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0x0000;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 0x0001;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 0x0002;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 0x0003;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 0x0004;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 0x0005;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 0x0006;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 0x0007;
	
	

    public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0x0000;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 0x0001;
	/**
	 * AUTO has the same code as H264_QUICKSYNC, so a comparison cannot tell the two apart.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 0x0001;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 0x0002;
	

    public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0x0000;
    public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0x0000;

    
    
    public static final int FRAMESIZE_FITMODE_LETTERBOX				= 0x0001;    
    public static final int FRAMESIZE_FITMODE_FITWIDTH				= 0x0002;
    public static final int FRAMESIZE_FITMODE_FITHEIGHT 			= 0x0003;
    public static final int FRAMESIZE_FITMODE_CROP					= 0x0004;
    public static final int FRAMESIZE_FITMODE_STRETCH 				= 0x0005;
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE			= 0x0006;


	/**
	 * Each FOURCC packs four ASCII characters with the first one in the low byte: 0x32315659 gives
	 * bytes 0x59 0x56 0x31 0x32, which read "YV12".
	 */
	public static final int FOURCC_YV12	= 0x32315659;
	public static final int FOURCC_I420	= 0x30323449;
	public static final int FOURCC_NV12	= 0x3231564E;
	public static final int FOURCC_ARGB	= 0x42475241;
	public static final int FOURCC_BGRA	= 0x41524742;
	public static final int FOURCC_VUYA	= 0x41595556;
	
    /**
     * Created eagerly, so getSource never returns null.
     */
    private TranscoderStreamSource source = new TranscoderStreamSource();
    /**
     * Keyed by profile name; a second put with the same name replaces the earlier destination.
     */
    private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

    private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
    
    // name groups are only initialized for transcoder type 1
    public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
    {
    	// For any other transcoder type the name groups stay as constructed, yet shutdown still
    	// calls nameGroups.shutdown unconditionally.
    	if(transcoder.getTranscoderType() == 1)
    		nameGroups.init(transcoder, transcoderStream);
    }
    
    public boolean isEmpty()
    {
    	// True when no destination has been put, or when every one has been removed.
    	return destinations.size() <= 0;
    }
    
    public void close(LiveStreamTranscoder transcoder)
    {
    }
    
    public void shutdown(LiveStreamTranscoder transcoder)
    {
   		nameGroups.shutdown(transcoder);
    }

	/**
	 * Counts destinations whose audio track exists and is passthrough; a destination with no audio
	 * track is skipped.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
	    synchronized(destinations)
	    {
	    	for(TranscoderStreamDestination tsd : destinations.values())
	    	{
	    		TranscoderStreamDestinationAudio a = tsd.getAudio();
	    		if(a == null)
	    			continue;
	    		if(!a.isPassThrough())
	    			continue;	    			
	    		count++;
	    	}
	    }	
	    return count;
	}
	
	/**
	 * Complement of the passthrough count: a destination is counted when its audio exists and is
	 * not passthrough. With A (audio passthrough), B (audio encoded) and C (no audio), this
	 * returns 1, the passthrough count returns 1, and C is in neither.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
	    synchronized(destinations)
	    {
	    	for(TranscoderStreamDestination tsd : destinations.values())
	    	{
	    		TranscoderStreamDestinationAudio a = tsd.getAudio();
	    		if(a == null)
	    			continue;
	    		if(a.isPassThrough())
	    			continue;	    			
	    		count++;
	    	}
	    }	
	    return count;
	}

	/**
	 * Same split as the audio counts, applied to each destination's video track.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
	    synchronized(destinations)
	    {
	    	for(TranscoderStreamDestination d : destinations.values())
	    	{
	    		TranscoderStreamDestinationVideo d_v = d.getVideo();
	    		if(d_v == null)
	    			continue;
	    		if(!d_v.isPassThrough())
	    			continue;	    			
	    		count++;
	    	}
	    }	
	    return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
	    synchronized(destinations)
	    {
	    	for(TranscoderStreamDestination d : destinations.values())
	    	{
	    		TranscoderStreamDestinationVideo d_v = d.getVideo();
	    		if(d_v == null)
	    			continue;
	    		if(d_v.isPassThrough())
	    			continue;	    			
	    		count++;
	    	}
	    }	
	    return count;
	}
	
    public TranscoderStreamSource getSource()
    {
        return source;
    }

	public void putDestination(String profileName, TranscoderStreamDestination profile)
	{
	    synchronized(destinations)
	    {
			destinations.put(profileName, profile);
	    }	
	}
	
	public TranscoderStreamDestination getDestination(String profileName)
	{
		TranscoderStreamDestination profile=null;
	    synchronized(destinations)
	    {
	    	profile = destinations.get(profileName);
	    }
	    return profile;
	}
	
	/**
	 * Returns the removed destination, or null when no destination had that profile name.
	 */
	public TranscoderStreamDestination removeDestination(String profileName)
	{
		TranscoderStreamDestination profile=null;
	    synchronized(destinations)
	    {
	    	profile = destinations.remove(profileName);
	    }
	    return profile;
	}
	
	
    
    /**
     * Returns a fresh set, so later changes to the map do not show up in it, and changing it does
     * not touch the map.
     */
    public Set<String> getDestinationNames()
    {
        Set<String> profileNames = new HashSet<String>();
        synchronized(destinations)
        {
        	profileNames.addAll(destinations.keySet());
        }
        return profileNames;
    }
    
    public List<TranscoderStreamDestination> getDestinations()
    {
    	List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
        synchronized(destinations)
        {
        	list.addAll(destinations.values());
        }
        return list;
    }

	@Override
	public String toString()
	{
		// Builds text from fixed fragments, the source's text and then each destination's text,
		// and ends with "}".
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.concat("", -19 - 37));

		buff.append(Base64.endsWith(117 + 51, "") + source.toString() + Base64.endsWith(-57 - -26, ""));
		
		buff.append(JSON.concat("", 31 * 3));

		// destCount places the separator fragment before every destination except the first. The
		// loop runs over the snapshot from getDestinations, so the map lock is not held while each
		// destination formats itself.
		int destCount = 0;
		for(TranscoderStreamDestination dst : getDestinations())
		{
			if(destCount>0)
				buff.append(JSON.concat("", 51 * 47));
			buff.append(dst.toString());
			destCount++;
		}
		
		buff.append("}");
		return buff.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
