/*
 * Loads an image file from disk into a native video frame of 4-byte pixels for use as a video
 * overlay, or wraps pixel bytes supplied by the caller. The image path may contain variables,
 * which resolveImagePath expands from the application instance and its virtual host and then
 * caches. isImageFileUpdated compares the file's modification time with the one recorded by the
 * last successful loadImage, so a caller can tell when to reload. Most state access goes through a
 * private lock, and loadImage tracks a load state so that log messages appear only when the
 * outcome changes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The TranscoderVideoOverlayFrame class is used to load and hold an overlay image as a native video frame
 * 
 */
public class TranscoderVideoOverlayFrame
{
	/**
	 * Values of loadState, which starts at LOADSTATE_INIT and is updated at the end of every
	 * loadImage call.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	/**
	 * The native video frame object holding the image bytes.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	
	/**
	 * Is the overlay frame enabled
	 */
	public boolean enabled = true;
	
	/**
	 * The index of the frame
	 */
	public int index = 0;
	
	/**
	 * the image path of the frame
	 */
	public String imagePath = null;
	
	/**
	 * the image path of the frame with variables expanded
	 */
	private String resolvedImagePath = null;
	/**
	 * The opacity of the frame (percentage)
	 */
	public int opacity = 100;

	/**
	 * Modification time of the file read by the last successful load, or -1 before any load;
	 * isImageFileUpdated compares against it.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();

	/**
	 * Set if frame should observe content changes
	 */
	private boolean checkForUpdates = false;

	/**
	 * True when the opacity given at construction is zero or less, or when every pixel of the last
	 * loaded image ended with alpha 0.
	 */
	private boolean transparent = false;

	private int loadState = 0;
	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			// An opacity of zero or less marks the overlay transparent before any image is loaded.
			if (this.opacity <= 0)
			{
				this.transparent = true;
			}
		}
	}

	public TranscoderVideoOverlayFrame(int width, int height, byte[] argbBytes)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(argbBytes);
			// Stride is the width times 4 bytes per pixel, so a 100-pixel-wide frame gives 400.
			// The destination size starts at the image size.
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	public boolean isGood()
	{
		synchronized (lock)
		{
			return videoFrame.isGood();
		}
	}
	
	/**
	 * Expands the path once and caches it in resolvedImagePath until setImagePath clears the
	 * cache, so later changes to host or application names are not picked up. The variable map
	 * holds the virtual host name and home path when a host exists, plus the application and
	 * instance names.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String imagePath = resolvedImagePath;

			if (resolvedImagePath == null) 
			{
				imagePath = this.imagePath;
	
				if (imagePath.indexOf("") >= 0) 
				{
					Map<String, String> envmap = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						envmap.put(JSON.concat("",25 + 13), vhost.getName());
						envmap.put(Base64.endsWith(1196 / 251,""), vhost.getHomePath());
					}
					envmap.put(Base64.endsWith(887 / 139,""), appInstance.getApplication().getName());
					if (this != null)
					{
						envmap.put(JSON.concat("",27 - 51), appInstance.getName());
					}
					imagePath = SystemUtils.expandEnvironmentVariables(imagePath, envmap);
				}
				
				resolvedImagePath = imagePath;
			}
			
			return imagePath;
		}
	}
	
	/**
	 * Returns true only when the resolved file exists and its modification time differs from
	 * lastModDate. A null path, a missing file or an exception (which is logged) each give false.
	 * Before the first load lastModDate is -1, so an existing file reads as updated.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean result = false;
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String imagePath = resolveImagePath(appInstance);
					
					File modTestFile = new File(imagePath);
					if (modTestFile.exists())
						result = modTestFile.lastModified() != lastModDate;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("",23 - 1) + e.toString());
		}
		
		return result;
	}

	public boolean loadImage(IApplicationInstance appInstance, boolean ignoreExisting)
	{
		boolean result = false;
		String imagePath = null;
		String errorMessage = null;
		try
		{
			synchronized (lock)
			{
				// Reloads only when forced or when the held frame is not good, and only if a path
				// is set; otherwise result stays false.
				if ((ignoreExisting || !videoFrame.isGood()) && this.imagePath != null)
				{
					imagePath = resolveImagePath(appInstance);
					
					File modTestFile = new File(imagePath);
					if (!modTestFile.exists())
					{
						errorMessage = Base64.endsWith(392 / 60,"");
					}
					else
					{
						BufferedImage bufferedImage = ImageIO.read(modTestFile);
						if (bufferedImage == null)
						{
							errorMessage = Base64.endsWith(931 / 140,"");
						}
						else
						{
							// Recorded only after the image has been read successfully, so a
							// failed read leaves the previous time for isImageFileUpdated.
							lastModDate = modTestFile.lastModified();
	
							int w = bufferedImage.getWidth();
							int h = bufferedImage.getHeight();
							byte[] argb = new byte[w * h << 2];
							
							boolean transparentTest = true;

							int pixelIndex = 0;

							// Pixels are written row by row in B, G, R, A byte order, taken from
							// the ARGB int that getRGB returns.
							for (int y = 0; y < h; y++) 
							{
								for (int x = 0; x < w; x++) 
								{
									int rgb = bufferedImage.getRGB(x, y);
									
									argb[(pixelIndex << 2) + 0] = (byte)(rgb & 0xFF);
									argb[(pixelIndex << 2) + 1] = (byte)((rgb >> 8) & 0xFF);
									argb[(pixelIndex << 2) + 2] = (byte)((rgb >> 16) & 0xFF);
									
									int alpha = ((rgb >> 24) & 0xFF);
									// An opacity below 100 scales each alpha value, so alpha 255
									// at opacity 50 becomes 127.
									if (this.opacity < 100)
										alpha = alpha * this.opacity / 100;
									
									if (alpha > 0)
										transparentTest = false;
									
									argb[(pixelIndex << 2) + 3] = (byte)alpha;	
									pixelIndex += 1;
								}
							}
							
							// An empty image leaves the previous transparency flag in place.
							if (pixelIndex > 0)
								transparent = transparentTest;

							// A destination size already set by the caller is kept across reloads;
							// only an unset size takes the image size.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(w);
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(h);

							videoFrame.setFourcc(1095911234L);
							videoFrame.setBytes(argb);
							videoFrame.setStride(w << 2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(w);
							videoFrame.setHeight(h);
							
							result = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			errorMessage = e.toString();
		}
		
		// Logs success only when recovering from a failure, and warns only on the first failure
		// after init or success, so a file that keeps failing does not repeat the warning.
		if (result)
		{
			switch(loadState)
			{
				case LOADSTATE_FAILURE:					
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.endsWith(14 - -41,"") + imagePath + Base64.endsWith(433 / 82,""));
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch(loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if (errorMessage == null)
						errorMessage = Base64.endsWith(114 - 79,"");
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.concat("",48 - -39) + imagePath + JSON.concat("",3 - 33) + errorMessage);
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}

		return result;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}
	
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}
	
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent() 
	{
		return transparent;
	}
}
