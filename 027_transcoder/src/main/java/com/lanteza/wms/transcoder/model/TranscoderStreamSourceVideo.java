/*
 * Holds the video decoding settings of a transcoder source and passes requests between control
 * code and the video pipeline. Callers queue overlays and frame grab requests; the pipeline checks
 * isOverlayAvailable or isFrameGrabAvailable and takes everything queued with the matching
 * getAndClear method. Per-frame info is stored by timestamp and trimmed to the newest
 * frameInfoCount entries. The overlay, frame grab and frame info collections share one lock, while
 * encodingParameters and the simple settings are not guarded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	private int fourcc = 842094169; // 'YV12'
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	
	/**
	 * Records timestamps in insertion order so trimFrameInfo can drop the oldest.
	 */
	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	private int frameInfoCount = 100;
	
	/**
	 * Does not trim; entries pile up until trimFrameInfo is called. A repeated timestamp replaces
	 * the map value but adds a second key, and trimming the older key also removes the newer
	 * value.
	 */
	public void putFrameInfo(long ts, TranscoderVideoFrameInfo frameInfo)
	{
		Long timecode = new Long(ts);
		synchronized(lock)
		{
			frameInfoMap.put(new Long(ts), frameInfo);
			frameInfoKeys.add(timecode);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long ts)
	{
		synchronized(lock)
		{
			return frameInfoMap.get(new Long(ts));
		}
	}
	
	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// Example: with frameInfoCount 100 and 103 keys, the three oldest timestamps and their
			// infos are removed.
			while(frameInfoKeys.size() > frameInfoCount)
			{
    			Long timecode = frameInfoKeys.remove(0);
    			frameInfoMap.remove(timecode);
    		}
		}
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}
	
	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		// Sets a decoding parameter default only if none is present yet, then reads
		// logDecodingParameters from the stream source properties, keeping the current value as
		// the default.
		super.init(liveStreamTranscoder, stream);
		WMSProperties props = stream.getSource().getProperties();
		if (!encodingParameters.containsKey(Base64.endsWith(17 * 3, "")))
			encodingParameters.put(Base64.endsWith(111 + 122, ""), deinterlace? "" : "");
		
		logDecodingParameters = props.getPropertyBoolean(Base64.endsWith(17 * 5, ""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
		
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int id)
	{
		this.gpuId = id;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}
	
	public void setLogDecodingParameters(boolean v)
	{
		logDecodingParameters = v;
	}
	
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame image)
	{
		synchronized (lock)
		{
			overlayImages.put(id, image);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null, not an empty map, when no overlay images are stored; otherwise a copy.
		Map<Integer, TranscoderVideoOverlayFrame> ret = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		return ret;
	}

	public void addOverlay(int id, TranscoderVideoOverlayFrame image)
	{
		synchronized(lock)
		{
			pendingOverlays.put(id, image);
		}
	}

	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Queues a null image, so isOverlayAvailable turns true and the consumer receives the
			// id mapped to null.
			pendingOverlays.put(id, null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = pendingOverlays.size() > 0;
		}
		return ret;
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			// Copying and clearing under one lock means a concurrently added overlay is delivered
			// by this call or the next, never lost or repeated.
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}

	public void grabFrame(ITranscoderFrameGrabResult callback)
	{
		synchronized(lock)
		{
			TranscoderFrameGrabHolder grab = new TranscoderFrameGrabHolder(callback);
			this.frameGrabs.add(grab);
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult callback, int width, int height)
	{
		synchronized(lock)
		{
			TranscoderFrameGrabHolder grab = new TranscoderFrameGrabHolder(callback, width, height);
			this.frameGrabs.add(grab);
		}
	}


	public boolean isFrameGrabAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frameGrabs.size() > 0;
		}
		return ret;
	}


	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			// Same copy-and-clear under one lock as for overlays.
			ret.addAll(this.frameGrabs);
			this.frameGrabs.clear();
		}
		return ret;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
