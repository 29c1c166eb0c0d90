/*
 * Holds the video encoding settings of one transcoder destination and the work that other threads
 * queue for its encoder. The settings cover frame size and fit mode, display and frame size,
 * profile, key frame interval, pixel format fourcc, skip count and free-form encoding parameters.
 * init reads two boolean properties from the destination and derives the fourcc from the inherited
 * codec and implementation. Crop, padding, source and destination rectangles, overlays, frame
 * grabs, the frame size index and the caption flag all go through one private lock. Producers
 * enqueue overlays and frame grabs, and a consumer drains them with the getAndClear methods.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider,ITranscoderOverlayImages,ITranscoderFrameGrabProvider
{
	/**
	 * Default fit mode; toString turns it into text through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode=3;
	private int frameSizeWidth=0;
	private int frameSizeHeight=0;
	/**
	 * Starts at -1 and is read and written only under lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth=0;
	private int displayHeight=0;
	private int frameWidth=0;
	private int frameHeight=0;
	private String profile=Base64.endsWith(7, "");
	private boolean keyFrameIntervalFollowSource=true;
	/**
	 * Key frame interval defaults: 90 maximum, 8 minimum and 90 for the plain interval.
	 */
	private int keyFrameIntervalMaxInterval=90;
	private int keyFrameIntervalMinInterval=8;
	private int keyFrameIntervalInterval=90;
	/**
	 * Same default that encoderToFourcc falls back to, so the value is unchanged until init
	 * recomputes it.
	 */
	private int fourcc = 0x32315659;
	private int skipFrameCount = 0;
	/**
	 * Each geometry array is null when unset; toString reads indexes 0 to 3, so a set array is
	 * expected to hold four values.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Raised by setPadding and cleared by checkAndClearDidPaddingChange, so a reader sees each
	 * change once.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	/**
	 * Raised by setDstRect and cleared by checkAndClearDidDstRectChange, just like the padding
	 * flag.
	 */
	private boolean dstRectChanged = false;

	/**
	 * Free-form name to value pairs; a repeated name overwrites the earlier value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String,String>();
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live map itself, so a caller's edits change this destination's parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	

	private boolean logEncodingParameters = false;
	
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * Maps a codec number to a fourcc, and impl does not affect the result. For example, codec 8
	 * gives 0x30323449, while codec 7 or any other value keeps 0x32315659.
	 */
	public static int encoderToFourcc(int codec, int impl)
	{
		int fourcc = 0x32315659;	// [0] = "Y" [1] = "V" [2] = "1" [3] = "2" with least significant byte first

		switch ( codec )
		{
			case 8:
				fourcc = 0x30323449;	// "I420"
				break;
		}

		return fourcc;
	}

	/**
	 * After super.init, reads the log and caption flags from the destination's properties, passing
	 * each field's current value as the fallback. It then recomputes fourcc from codec and
	 * implementation, which overwrites any value set earlier through setFourcc.
	 */
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		WMSProperties internalProps = destination.getProperties();
		
		this.logEncodingParameters = internalProps.getPropertyBoolean(Base64.endsWith(43 * 55, ""), this.logEncodingParameters);
		this.copyCEA608Captions = internalProps.getPropertyBoolean(JSON.concat("", -8 - 58), this.copyCEA608Captions);
		
		// convert to fourcc
		this.fourcc = encoderToFourcc(this.codec, this.implementation);
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line description from fixed labels and the current settings. Each geometry
		// array is appended only when it is non-null.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 366 / 89));
		// A codec of -1 prints a fixed label instead of calling FLVUtils.videoCodecToString.
		sb.append(JSON.concat("", 203 / 40) + (this.codec==-1?Base64.endsWith(100 - 9, ""):FLVUtils.videoCodecToString(this.codec))+JSON.concat("", 42 - -39));
		sb.append(Base64.endsWith(9 - -18, "") + this.implementation+JSON.concat("", 1573 / 233));
		sb.append(JSON.concat("", 53 * 53)+TranscoderStreamUtils.fourccToString(this.fourcc)+Base64.endsWith(1 + 30, ""));
		sb.append(Base64.endsWith(388 / 81, "")+this.bitrate+Base64.endsWith(9 * 21, ""));
		sb.append(JSON.concat("", 17 * 59)+this.profile+Base64.endsWith(42 + 89, ""));
		sb.append(Base64.endsWith(68 + 27, "")+this.keyFrameIntervalFollowSource+Base64.endsWith(879 / 137, ""));
		sb.append(Base64.endsWith(634 / 109, "") + this.keyFrameIntervalMaxInterval+Base64.endsWith(-60 - -13, ""));
		sb.append(JSON.concat("", 30 - 35) + this.keyFrameIntervalMinInterval+JSON.concat("", 114 + 41));
		sb.append(Base64.endsWith(94 + 122, "")+TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode)+Base64.endsWith(69 - 24, ""));

		sb.append(JSON.concat("", 1406 / 208) + this.frameSizeWidth + "" + this.frameSizeHeight + JSON.concat("", 39 * 27));
		sb.append(JSON.concat("", 892 / 162) + this.displayWidth + "" + this.displayHeight + Base64.endsWith(724 / 147, ""));
		sb.append(Base64.endsWith(5 * 29, "") + this.frameWidth + "" + this.frameHeight + "");
		
		
		if ( this.crop != null )
			sb.append(Base64.endsWith(-20 - -1, "") + this.crop[0] + "" + this.crop[1] + "" + this.crop[2] + "" + this.crop[3] + "");

		if ( this.padding != null )
			sb.append(Base64.endsWith(65 - 13, "") + this.padding[0] + "" + this.padding[1] + "" + this.padding[2] + "" + this.padding[3] + "");

		if ( this.srcRect != null )
			sb.append(Base64.endsWith(1061 / 220, "") + this.srcRect[0] + "" + this.srcRect[1] + "" + this.srcRect[2] + "" + this.srcRect[3] + "");
		
		if ( this.dstRect != null )
			sb.append(Base64.endsWith(25 * 31, "") + this.dstRect[0] + "" + this.dstRect[1] + "" + this.dstRect[2] + "" + this.dstRect[3] + "");
		
		
		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}
	
	/**
	 * Returns the stored array itself, so changing its elements changes this destination's crop.
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets the flag in one locked step. For example, after two setPadding calls the
	 * first check returns true and the next returns false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean ret = this.paddingChanged;
			this.paddingChanged = false;
			return ret;
		}
	}

	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * Marks padding as changed even when the new value is null or equals the old one.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.paddingChanged = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	/**
	 * Marks the destination rectangle as changed on every call, including a call with null.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean ret = this.dstRectChanged;
			this.dstRectChanged = false;
			return ret;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * overlayImages holds images registered by id, while pendingOverlays holds overlay changes
	 * that the consumer has not yet picked up.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * The single monitor shared by the geometry, overlay, frame grab, frame size index and caption
	 * members.
	 */
	private Object lock = new Object();
	
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame image)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(imageId), image);
		}
	}
	
	/**
	 * Returns null when no images are registered; otherwise it returns a new map that holds the
	 * current entries.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = null;

		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				map.putAll(overlayImages);
			}
		}

		return map;
	}

	public void addOverlay(int imageId, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(imageId), frame);
		}
	}
	
	/**
	 * Stores a null frame under the id, so the drained map tells the consumer to clear that
	 * overlay, and isOverlayAvailable counts the entry.
	 */
	public void clearOverlay(int imageId)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(imageId), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	/**
	 * Copies and empties the pending map in one locked step, so each change is handed out once;
	 * with nothing pending it returns an empty map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized(lock)
		{
			map.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		
		return map;
	}

	/**
	 * Queued frame grab requests, appended in call order by grabFrame and emptied by
	 * getAndClearPendingFrameGrabs.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void grabFrame(ITranscoderFrameGrabResult frame)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frame));
		}
	}
	
	/**
	 * Same as the one-argument form, but sx and sy are passed on to the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frame, int sx, int sy)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frame, sx, sy));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Moves all queued grabs into a new list under the lock and empties the queue; it returns an
	 * empty list when nothing is queued.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();

		synchronized(lock)
		{
			list.addAll(frameGrabs);
			frameGrabs.clear();
			
		}
		
		return list;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return this.frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long index)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = index;
		}
	}

	/**
	 * Defaults to true, and init may override it from the destination's properties.
	 */
	private boolean copyCEA608Captions = true;

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			return copyCEA608Captions;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean value)
	{
		synchronized(lock)
		{
			this.copyCEA608Captions = value;
		}
	}
}
