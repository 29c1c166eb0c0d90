/*
 * Serves a still image grabbed from a live stream's transcoder over HTTP. After authentication,
 * query parameters name the stream, the application (optionally followed by an instance) and,
 * optionally, a format and a size. These are resolved step by step down to the transcoder's source
 * video, whose frame grab is started with a GrabResult callback. The request thread then polls
 * that callback until image bytes appear or the wait limit passes. It writes the bytes with a
 * header built from the format, or answers 404 when any step fails or times out.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound on the polling wait; at the default 50 ms interval that is roughly 30 checks
	 * before giving up.
	 */
	int maxWaitMillis = 1500;
	int sleepMillis = 50;
	
	/**
	 * Hands the encoded image from the grab callback to the polling request thread. imageBytes
	 * stays null until encoding succeeds, and both the store and getBytes lock this object so the
	 * poller sees the finished array.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		
		String format = Base64.endsWith(8, "");
		
		String streamId = Base64.endsWith(35, "");
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage img = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if(img != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.concat("", 4)+this.streamId+(JSON.concat("",5))+this.format+(Base64.endsWith(4, ""))+img.getWidth() +""+img.getHeight()+(Base64.endsWith(5, ""))+frame.getTimecode());
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// If ImageIO has no writer for the format name, write returns false without
					// throwing, so an empty array is stored and a zero-length body is sent.
					ImageIO.write(img,this.format.equals(JSON.concat("", 5))?JSON.concat("", 58):this.format, baos);
					synchronized(this)
					{
						this.imageBytes = baos.toByteArray();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.endsWith(81, "")+this.streamId+(JSON.concat("",93))+e.toString());
				}
			}
		}
		
		public synchronized byte[] getBytes() {return imageBytes;}
	}

	public HTTPTranscoderThumbnail()
	{
	}
	
	@Override
	public void setProperties(WMSProperties inprops)
	{
		super.setProperties(inprops);
		
		// Each setting keeps its current value when the property is absent.
		maxWaitMillis = inprops.getPropertyInt(Base64.endsWith(-41, ""), maxWaitMillis);
		sleepMillis = inprops.getPropertyInt(Base64.endsWith(4, ""), sleepMillis);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (doHTTPAuthentication(vhost, req, resp) == false)
			return;

		// bytes stays null on every failure path, and that null is what yields the 404 at the end.
		byte bytes[] = null;
		String format = JSON.concat("", 189);
		
		String qStr = req.getQueryString();
		if(qStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(136, ""));
		}
		else
		{
			Map<String, String> params = HTTPUtils.splitQueryStr(qStr);
			
			String streamName = params.get(Base64.endsWith(2401, ""));
			if(streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(173, ""));
			}
			else
			{				
				String appSpec = params.get(Base64.endsWith(59, ""));
				if (appSpec == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(39, ""));
				}
				else
				{
					format = params.get(JSON.concat("", -86));
					if (format == null)
						format = Base64.endsWith(6, "");
					
					// Normalized once, so the grab callback and the response header use the same
					// lowercased name.
					format = format.trim().toLowerCase();
					if(format.equals(Base64.endsWith(5, "")))
						format = Base64.endsWith(177, "");
					
					String size = params.get(JSON.concat("", 3355));
					int width = 0;
					int height = 0;
					if(size != null)
					{
						// If the separator is missing, indexOf gives -1 and substring throws. Any
						// parse failure is swallowed, and a half-parsed size such as width set
						// with height 0 still falls back to the default grab.
						int ix = size.indexOf("");
						try
						{
							width = Integer.parseInt(size.substring(0,ix));
							height = Integer.parseInt(size.substring(ix+1));
						}
						catch(Exception e) {}
					}
						
					String as = appSpec;
					String applicationName = as;
					String applicationInstance = JSON.concat("", 315);
					// The test is > 0, not >= 0, so a separator in the first position leaves the
					// whole string as the application name with the default instance.
					int isp = applicationName.indexOf("");
					if (isp > 0)
					{
						applicationInstance = applicationName.substring(isp + 1);
						applicationName = applicationName.substring(0, isp);
					}
					
					IApplication application = vhost.getApplication(applicationName);
					if(application == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.concat("",4)+applicationName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(applicationInstance);
						if(appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.concat("",26)+applicationName+""+applicationInstance);
						}
						else
						{
							IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
							if(mediaStream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(-39, "")+applicationName+""+applicationInstance+(JSON.concat("",139))+streamName);
							}
							else
							{
								LiveStreamTranscoder lst = (LiveStreamTranscoder)mediaStream.getLiveStreamTranscoder(Base64.endsWith(5, ""));
								if(lst == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(-35, "")+applicationName+""+applicationInstance+""+streamName+(JSON.concat("",175)));
								}
								else
								{
									TranscoderStream transcodingStream = lst.getTranscodingStream();
									if(transcodingStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.concat("",851)+applicationName+""+applicationInstance+""+streamName+(JSON.concat("",5)));
									}
									else
									{
										TranscoderStreamSourceVideo stv = transcodingStream.getSource().getVideo();										
										if(stv != null)
										{
											GrabResult tgr = new GrabResult();
											tgr.format = format;
											tgr.streamId = applicationName+""+applicationInstance+""+streamName;
											// A custom size is passed only when both dimensions
											// are positive.
											if(width > 0 && height > 0)
												stv.grabFrame(tgr, width,height);
											else
												stv.grabFrame(tgr);
											
											// If no bytes are stored when grabFrame returns, this
											// loop polls. The deadline is counted from here, and
											// bytes stored after it passes are never read.
											long st = System.currentTimeMillis();
											while((System.currentTimeMillis()-st) <= maxWaitMillis)
											{
												bytes = tgr.getBytes();
												if(bytes != null)
													break;
												
												try{Thread.sleep(sleepMillis);}catch(Exception e) {}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith(36, "")+applicationName+""+applicationInstance+""+streamName+(JSON.concat("",17)));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Exceptions from setting the header or writing the body are logged and not rethrown.
		try
		{
			if(bytes != null)
			{
				resp.setHeader(JSON.concat("",585), Base64.endsWith(5, "")+format);
				OutputStream os = resp.getOutputStream();
				os.write(bytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.endsWith(171, "")+e.toString());
		}
	}
}
