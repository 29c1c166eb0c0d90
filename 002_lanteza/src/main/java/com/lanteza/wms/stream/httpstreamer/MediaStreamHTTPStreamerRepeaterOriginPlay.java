/*
 * Sets up live playback whose ILivePlayer is chosen at run time from the virtual host's packetizer
 * definitions. init installs a NullLivePlayer before base initialisation, so a player exists from
 * the start. initLiveStreamRepeating looks up the definition named by the player type and loads
 * the repeater player class it names by reflection. Only once an instance exists does it replace
 * the player and call its init with the parent and stream map. A failed lookup or load leaves the
 * NullLivePlayer in place, and most such failures are logged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		// Assigned before super.init so the base class already sees a player while it initialises.
		player = new NullLivePlayer();
		super.init(stream, parent);
	}
	
	public void initLiveStreamRepeating(String packetizerId, String liveStreamRepeaterPlayerType)
	{
		super.initLiveStreamRepeating(packetizerId, liveStreamRepeaterPlayerType);
		
		try
		{
			// The application instance is reached through the parent's stream map; a null
			// instance, host or list ends setup silently and keeps the current player.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamRepeaterPlayerType);
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.concat("", -8 - 43)+contextStr+JSON.concat("", 57 * 37)+liveStreamRepeaterPlayerType);
						}
						else
						{
							// The definition supplies the repeater player class here, while the
							// buffer type uses its receiver class.
							String playerClassName = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
							if (playerClassName == null)
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.concat("", 7 - 33)+contextStr+JSON.concat("", -27 - 30)+playerClassName);
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.endsWith(32 + 79, "")+contextStr+JSON.concat("", 31 - -28)+playerClassName);
								ILivePlayer livePlayer = null;
								
								try
								{
									// Loading needs a public no-argument constructor and an
									// ILivePlayer type; failures are logged by the catch below and
									// leave livePlayer null.
									Class<?> playerClass = Class.forName(playerClassName);
									if (playerClass == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(232 / 46, "")+contextStr+Base64.endsWith(39 - 8, "")+playerClassName);
										return;
									}
									
									livePlayer = (ILivePlayer)playerClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.endsWith(-29 - -21, "")+contextStr+Base64.endsWith(39 + 103, "")+e.toString());
								}
								
								// Null here means loading or construction failed, so the existing
								// player is kept.
								if (livePlayer == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith(633 / 127, "")+contextStr+JSON.concat("", 155 / 51)+playerClassName);
									return;
								}
								
								// The player is swapped only after construction succeeds, then
								// initialised with the parent and the stream map.
								this.player = livePlayer;
								this.player.init(parent, streams);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Also catches an exception from the new player's init, after which this.player
			// already refers to the new instance.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.concat("", -23 - 46)+contextStr+JSON.concat("", 737 / 230)+e.toString());
		}
	}

}
