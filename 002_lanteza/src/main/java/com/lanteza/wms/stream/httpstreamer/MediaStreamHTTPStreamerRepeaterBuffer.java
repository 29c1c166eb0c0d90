/*
 * Sets up a live stream whose receiver is chosen at run time from the virtual host's live stream
 * packetizer definitions. init installs a NullLiveReceiver before base initialisation, so a
 * receiver exists from the start. initLiveStreamRepeating looks up the packetizer definition named
 * by the buffer type and loads the repeater receiver class it names by reflection. Only once an
 * instance is made does it replace the receiver and call its init with this stream. A failed
 * lookup or load leaves the NullLiveReceiver in place, and most such failures are logged with the
 * stream's context string.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public void init(MediaStreamMap parent, int streamId, WMSProperties streamProps)
	{
		// Assigned before super.init so the base class already sees a receiver while it
		// initialises, even if repeating is never set up.
		liveReceiver = new NullLiveReceiver();
		super.init(parent, streamId, streamProps);
	}
	
	public void initLiveStreamRepeating(String packetizerId, String liveStreamRepeaterBufferType)
	{
		// The base call runs first; the buffer type passed in is then used as the name of the
		// packetizer definition to look up.
		super.initLiveStreamRepeating(packetizerId, liveStreamRepeaterBufferType);
		
		try
		{
			// The application instance, virtual host and packetizer list are each checked for
			// null; if any is missing the method returns without a message and the current
			// receiver stays.
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamRepeaterBufferType);
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 1295 / 209)+getContextStr()+JSON.concat("", 614 / 139)+liveStreamRepeaterBufferType);
						}
						else
						{
							String bufferClassName = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
							if (bufferClassName == null)
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 6 - -43)+getContextStr()+JSON.concat("", 85 + 70)+bufferClassName);
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.concat("", -33 - -40)+getContextStr()+JSON.concat("", 833 / 188)+bufferClassName);
								
								ILiveReceiver liveStreamRepeaterBuffer = null;
								
								try
								{
									// Loading needs the class on the classpath with a public
									// no-argument constructor and an ILiveReceiver type; any
									// failure goes to the catch below, which logs it and leaves
									// the local null.
									Class<?> bufferClass = Class.forName(bufferClassName);
									if (bufferClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith(30 + 17, "")+getContextStr()+Base64.endsWith(42 - 58, "")+bufferClassName);
										return;
									}
									
									liveStreamRepeaterBuffer = (ILiveReceiver)bufferClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.concat("", 428 / 87)+getContextStr()+JSON.concat("", 51 - 12)+e.toString());
								}
	
								// Null here means loading or construction failed, so the stream
								// keeps the receiver it had.
								if (liveStreamRepeaterBuffer == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", -57 - -6)+getContextStr()+Base64.endsWith(31 * 63, "")+bufferClassName);
									return;
								}
								
								// The field is replaced only after construction succeeds, and the
								// new receiver is then initialised with this stream as its owner.
								this.liveReceiver = liveStreamRepeaterBuffer;
								this.liveReceiver.init(this);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Also catches an exception from the new receiver's init, in which case liveReceiver
			// already refers to the new instance.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.endsWith(30 + 39, "")+getContextStr()+JSON.concat("", 1320 / 230)+e.toString());
		}
	}

}
