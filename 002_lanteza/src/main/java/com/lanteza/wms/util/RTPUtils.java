/*
 * Static helpers for RTP and RTSP handling. They rewrite SDP text for an RTPDestination, parse a
 * range string into start and end values, start and stop a server-side pull of a local stream to
 * an RTP destination, write codec configuration packets into a media stream, load depacketizer
 * definitions from an XML file into an RTPContext, parse description text into an RTPStream with
 * its tracks, and build H.264 decoder configuration records. startRTPPull registers a new
 * RTPSession in the vhost's RTPContext sessions and an RTPIdleHandler with the vhost idle workers.
 * stopRTPPull undoes both, using the RTPPushPublishSession that startRTPPull returned. Most
 * methods catch their own exceptions and log them instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class RTPUtils
{
	/**
	 * Rebuilds the text line by line, changing only the port of media lines and the connection
	 * information that follows them. The result is assigned to sdpData only after the whole buffer
	 * is built. So a null input, or any exception during the loop, returns the caller's text
	 * unchanged after logging the error.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpData)
	{
		try
		{
			if (sdpData != null)
			{
				// Each piece is trimmed and blank pieces are skipped. The output therefore has no
				// blank lines, and every kept line ends with the suffix appended below, whatever
				// its original line ending was.
				String lines[] = sdpData.split(JSON.concat("", 270 / 53));
				StringBuffer buff = new StringBuffer();
				
				// In stream mode the single stream port serves every non-audio media line;
				// otherwise the video port is used.
				int msgrPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				boolean isMulticast = destination.isMulticast();
				String targetCLine = null;
				
				for(int x=0; x<lines.length; x++)
				{
					String line = lines[x].trim();
					if (line.length() <= 0)
						continue;
					
					// Stays true for every line except those matching the first prefix below,
					// which are never copied to the output.
					boolean emitLine = true;
	
					if (line.startsWith(Base64.endsWith(989 / 221, "")))
					{
						emitLine = false;
					}
					else if (line.startsWith(Base64.endsWith(41 + 99, "")))
					{
						// Audio media lines take the audio port and every other media line takes
						// msgrPort, so one destination can give audio and video different ports.
						boolean isAudioMediaLine = line.startsWith(JSON.concat("", 298 / 62));
						int outPort = isAudioMediaLine ? audioPort : msgrPort;
						
						// The three characters starting at the match are replaced by the new port
						// wrapped in spaces. If the marker is not found, the line keeps its
						// original port.
						int x1 = line.indexOf(JSON.concat("", 103 + 113));
						if (x1 >= 0)
							line = line.substring(0, x1) + " "+ outPort +" " + line.substring(x1 + 3);
						
						// Builds the line that is written right after this media line, from the
						// host type and the audio or video host. The TTL is appended only for
						// multicast destinations.
						if (isAudioMediaLine)
							targetCLine = Base64.endsWith(-55 - 43, "") + destination.getHostType() + " "+ destination.getAudioHost() + (isMulticast ?("" + destination.getTTL()) : "");
						else
							targetCLine = Base64.endsWith(117 - 27, "") + destination.getHostType() + " "+ destination.getVideoHost() + (isMulticast ?("" + destination.getTTL()) : "");
					}
	
					if (emitLine)
					{
						buff.append(line + (Base64.endsWith(288 / 44, "")));
						// The queued line is written once, directly after the media line that
						// produced it, and then cleared so that later lines do not repeat it.
						if (targetCLine != null)
						{
							buff.append(targetCLine + (JSON.concat("", 200 / 38)));
							targetCLine = null;
						}
					}
				}
				
				
				sdpData = buff.toString();
			}
		}
		catch (Exception e)
		{
			// The error is only logged; the return below still hands back the input text.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(15 - 13, "") + e.toString());
		}
	
		return sdpData;
	}

	/**
	 * Returns a two-element array {start, end}, where -1.0 means that bound is absent or could not
	 * be parsed. Strings without the expected prefix are logged as a warning and return both
	 * values as -1.0. Number format errors are swallowed, so a malformed bound quietly stays -1.0.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double result[] = new double[2];
		result[0] = -1.0;
		result[1] = -1.0;
		
		if (range != null)
		{
			if (range.startsWith(JSON.concat("", 63 * 43)))
			{
				// The factor is 1.0, so parsed numbers are returned as written; for example, a
				// start of 12.5 yields 12.5.
				final double secondsFactor = 1.0;
	
				// Drops the first four characters and any surrounding whitespace before the start
				// and end values are separated.
				range = range.substring(4).trim();
	
				int x = range.indexOf("");
				String min = range;
				String max = null;
	
				// With a separator, the text before it is the start and the text after it is the
				// end. An empty end becomes null and so stays -1.0.
				if (x >= 0)
				{
					max = range.substring(x + 1).trim();
					min = range.substring(0, x).trim();
	
					if (max.length() <= 0)
						max = null;
				}
	
				// When the start begins with this prefix, neither bound is parsed, so even a valid
				// end value stays -1.0.
				if (!min.startsWith(JSON.concat("", 1200 / 230)))
				{
					try
					{
						result[0] = Double.parseDouble(min) * secondsFactor;
					}
					catch (Exception e)
					{
					}
	
					if (max != null)
					{
						try
						{
							result[1] = Double.parseDouble(max) * secondsFactor;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 56 - 2) + range);
			}
		}	
		
		return result;
	}

	/**
	 * Nothing happens when the pull has no session or the session has no application instance. The
	 * idle handler is unregistered before the session is shut down, so the idle workers no longer
	 * hold the handler of a session that is being torn down. Failures are logged and printed, not
	 * thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
	{
		try
		{
			RTPSession rtpSession = rtpPushPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
					{
						// The handler is the one startRTPPull stored on the session with
						// setIdleHandler.
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}
					
					if (rtpSession != null)
					{
						vhost.getRTPContext().shutdownRTPSession(rtpSession);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 13 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Single-port overload; the audio port is passed as -1 and the caller chooses whether RTP
	 * wrapping is used.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int msgrPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, host, msgrPort, -1, isRTPWrapped);
	}
	
	/**
	 * Single-port overload with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int msgrPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, msgrPort, -1, true);
	}

	/**
	 * Two-port overload with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int videoPort, int audioPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, videoPort, audioPort, true);
	}

	/**
	 * Only the host, the ports and the wrapping flag are set on the new destination. Multicast,
	 * TTL and the per-media hosts keep the RTPDestination defaults.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int videoPort, int audioPort, boolean isRTPWrapped)
	{
		RTPDestination destination = new RTPDestination();
		destination.setHost(host);
		if (isStream)
			destination.setStreamPort(videoPort);
		else
		{
			destination.setAudioPort(videoPort);
			destination.setVideoPort(audioPort);
		}
			
		destination.setRTPWrapped(isRTPWrapped);

		RTPPushPublishSession result = startRTPPull(appInstance, streamName, destination);
		return result;
	}

	/**
	 * Creates and registers a session, builds an RTP stream for the named local stream, and
	 * describes it to obtain SDP text. If the stream exists or can be created, it sets up each
	 * track with a transport string, plays the tracks and the stream, and registers an idle
	 * handler. The result wraps the session and the SDP text. It is null only if something fails
	 * before the session object exists.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destination)
	{
		RTPPushPublishSession rtpPushPublis = null;
		
		int msgrPort = destination.getStreamPort();
		int audioPort = destination.getAudioPort();
		int videoPort = destination.getVideoPort();
		String serverHost = destination.getHost();
		String audioHost = destination.getAudioHost();
		String videoHost = destination.getVideoHost();

		// Service type 1 is used in stream mode and -1 otherwise; it is passed to describe below.
		int serviceType = destination.isStream()?1:-1;
		boolean isRTPWrapped = destination.isRTPWrapped();
		boolean isMulticast = destination.isMulticast();
		int ttl = destination.getTTL();
		
		// Host fallback chain: the server host falls back to the video host and then to the audio
		// host, and any missing per-media host then takes the server host. For example, if only
		// the video host A is given, the server host and the audio host both become A.
		if (serverHost == null)
			serverHost = videoHost;

		if (serverHost == null)
			serverHost = audioHost;

		if (audioHost == null)
			audioHost = serverHost;

		if (videoHost == null)
			videoHost = serverHost;
		
		RTPSession rtpSession = null;
		String sdpData = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The session is added to the shared sessions before any stream setup. A later
			// exception therefore leaves it registered, and it is still returned so that
			// stopRTPPull can shut it down.
			String strSessionId = rtpSessions.getNextSessionId();
			
			rtpSession = new RTPSession(strSessionId);
			rtpSessions.addSession(rtpSession);
			
			// The stream path combines the application name, the instance name and the stream
			// name.
			String streamPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			
			RTPStream rtpStream = new RTPStream(rtpContext, streamPath);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(serverHost);

			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// The helper returns the base name at index 0 and the extension at index 1. Both are
			// stored on the stream and drive the lookup of the local stream.
			String streamNameNE[] = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(1322 / 201, ""));
			String fixedStreamName = streamNameNE[0];
			String fixedStreamExt = streamNameNE[1];

			rtpStream.setStreamName(fixedStreamName);
			rtpStream.setStreamNameLogging(fixedStreamName);
			rtpStream.setStreamExt(fixedStreamExt);
			// SSRC checking is off and source address checking is on for this stream.
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			// The describe flag is set before describe runs. Its returned text is the SDP kept in
			// the result even if later steps fail.
			rtpSession.setDescribe(true);
			sdpData = rtpStream.describe(rtpSession, serviceType, rtpRequestStatus);
			// If describe did not find the stream, it is created here. The check below is repeated
			// so that setup and play run only when a stream now exists.
			if (!rtpStream.streamExists())
				rtpStream.createStream(rtpRequestStatus);

			if (rtpStream.streamExists())
			{
				// A non-null stream track means one combined transport. Otherwise separate video
				// and audio tracks are set up, each on its own port pair.
				RTPTrack rtpTrack = rtpStream.getStreamTrack();

				// The transport string starts from a base chosen by whether a combined track
				// exists and then gets a multicast or unicast token. Each setup call appends its
				// own port pair.
				String rtspOptionsBase = (rtpTrack != null) ? JSON.concat("", 36 - -56) : JSON.concat("", -35 - 11);
				rtspOptionsBase += "";

				rtspOptionsBase += isMulticast?(JSON.concat("", 1179 / 205)):(Base64.endsWith(-20 - -21, ""));
				
				rtspOptionsBase += "";
				
				if (rtpTrack != null)
				{
					// The pair is the RTP port and the next port for RTCP; for example, msgrPort
					// 5000 sends 5000 and 5001.
					rtpTrack.setup(rtpRequestStatus, rtspOptionsBase + JSON.concat("", 73 + 63)+ msgrPort+""+((msgrPort+1)));
					rtpTrack.setRTPWrapped(isRTPWrapped);
					
					// Without RTP wrapping, RTCP is turned off on the combined track. The separate
					// video and audio tracks below keep their RTCP setting.
					if (!isRTPWrapped)
						rtpTrack.setRTCP(false);
					
					// For multicast, the outgoing host and the same TTL are applied to both RTP
					// and RTCP.
					if (isMulticast)
					{
						rtpTrack.setOutHost(serverHost);
						rtpTrack.setRTPTTL(ttl);
						rtpTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						// Video uses videoPort and videoPort+1. Its multicast host is the resolved
						// video host, not the server host.
						videoTrack.setup(rtpRequestStatus, rtspOptionsBase + Base64.endsWith(115 - 12, "") + videoPort +""+(""+(videoPort+1)));
						videoTrack.setRTPWrapped(isRTPWrapped);

						
						if (isMulticast)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}

					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// Audio uses audioPort and audioPort+1 and, for multicast, the resolved
						// audio host.
						audioTrack.setup(rtpRequestStatus, rtspOptionsBase + Base64.endsWith(-43 - -62, "")+ audioPort+""+((audioPort+1)));
						audioTrack.setRTPWrapped(isRTPWrapped);
						
						if (isMulticast)
						{
							audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself is played.
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					rtpStream.getTrack(trackName).play(rtpRequestStatus, false);
				}

				rtpStream.play(rtpRequestStatus);

				rtpStream.getMetadataPacket();

				// The handler is stored on the session so that stopRTPPull can find and unregister
				// it. It is registered only on the path where the stream exists.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", 43 * 41) + e.toString());
			e.printStackTrace();
		}
		
		// A result is built whenever the session object was created, even if an exception came
		// afterwards; sdpData may then be null.
		if (rtpSession != null)
		{
			rtpPushPublis = new RTPPushPublishSession();
			rtpPushPublis.setRTPSession(rtpSession);
			rtpPushPublis.setSDPData(sdpData);
		}
		
		return rtpPushPublis;
	}

	/**
	 * Writes one codec configuration packet made of a short header followed by data into the
	 * track's media stream. Audio gets a 2-byte header whose first byte carries the low 4 bits of
	 * tagType in its upper nibble and 0x0f in its lower nibble; tagType 10 gives 0xaf. Video gets
	 * a 5-byte header whose first byte is 0x10 | tagType; tagType 7 gives 0x17. Nothing is written
	 * when the track has no media stream.
	 */
	public static void writeCodecConfig(RTPTrack track, int tagType, long timecode, byte[] data)
	{
		try
		{
			byte[] tagIntro = null;
			
			if (track.isAudio())
			{
				tagIntro = new byte[2];
				int tagAudioConfig = ((tagType & 0x0f) << 4) | 0x0f;
				tagIntro[0] = (byte) tagAudioConfig;
				tagIntro[1] = (byte) 0;
			}
			else
			{
				tagIntro = new byte[5];
				int tagAudioConfig = 0x10 | tagType;
				tagIntro[0] = (byte) (tagAudioConfig & 0xff);
				tagIntro[1] = (byte) 0;
				tagIntro[2] = (byte) 0;
				tagIntro[3] = (byte) 0;
				tagIntro[4] = (byte) 0;
			}

			// The declared packet size is the header plus the payload, so the two add calls below
			// fill exactly that size.
			int bytes = tagIntro.length + data.length;

			IMediaStream stream = track.getRTPStream().getStream();
			
			if (stream != null)
			{
				// For either media type the order is: set the timecode, set the size, start the
				// packet, then add the header and the data.
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(bytes);
					stream.startAudioPacket();
					stream.addAudioData(tagIntro, 0, tagIntro.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(bytes);
					stream.startVideoPacket();
					stream.addVideoData(tagIntro, 0, tagIntro.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch (Exception e)
		{
			// Errors such as a null data array end up here and are only logged.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(1203 / 254, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same packet layout as the tagType overload, with fixed header bytes 0xaf for audio and 0x17
	 * for video. These match that overload with tagType 10 for audio and 7 for video.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] data)
	{
		try
		{	
			byte[] tagIntro = null;
			
			if (track.isAudio())
			{
				tagIntro = new byte[2];
				tagIntro[0] = (byte) 0xaf;
				tagIntro[1] = (byte) 0;
			}
			else
			{
				tagIntro = new byte[5];
				tagIntro[0] = (byte) 0x17;
				tagIntro[1] = (byte) 0;
				tagIntro[2] = (byte) 0;
				tagIntro[3] = (byte) 0;
				tagIntro[4] = (byte) 0;
			}

			int bytes = tagIntro.length + data.length;

			IMediaStream stream = track.getRTPStream().getStream();
			
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(bytes);
					stream.startAudioPacket();
					stream.addAudioData(tagIntro, 0, tagIntro.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(bytes);
					stream.startVideoPacket();
					stream.addVideoData(tagIntro, 0, tagIntro.length);
					stream.addVideoData(data, 0, data.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.concat("", -47 - -25) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads depacketizer definitions below the given element into the context's depacketizer list.
	 * Each entry needs a name and a class child, and the description is optional. Duplicate names
	 * get a numeric suffix. Properties come from two XPath lists. An entry is added only if the
	 * factory returns an instance. Any failure is logged and stops processing of the remaining
	 * entries.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element element)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String expression = Base64.endsWith(70 + 7, "");
			XPathExpression xpeListItem = xPath.compile(expression);
			
			// Three expressions are compiled once and reused for every item: one selects the
			// items, and the other two select each item's properties.
			XPathExpression xpePropertyItem = xPath.compile(JSON.concat("", 1213 / 226)); 
			XPathExpression xpePropertyItem2 = xPath.compile(Base64.endsWith(31 * 15, ""));
			
			NodeList nodeList = (NodeList)xpeListItem.evaluate(element, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i=0; i<nodeList.getLength(); i++)
				{
					Element itemNode = (Element)nodeList.item(i);
		
					Node nodeName = XMLUtils.getNodeByTagName(itemNode, Base64.endsWith(58 + 43, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(itemNode, Base64.endsWith(100 - 16, "")); 
					Node nodeDesc = XMLUtils.getNodeByTagName(itemNode, JSON.concat("", -47 - 2));

					// The same list from the context is used for every item, so earlier entries
					// take part in the duplicate-name check for later ones.
					RTPDePacketizerList rtpDePacketizerList = rtpContext.getDePacketizerList();
					
					if (nodeName != null && nodeClass != null)
					{
						String strInstance = XMLUtils.getNodeValue(nodeName);
						String strClassName = XMLUtils.getNodeValue(nodeClass);
				
						String strDesc = null;
						if (nodeDesc != null)
							strDesc = XMLUtils.getNodeValue(nodeDesc); 
					
						// make the instance name unique by appending a counter
						if (rtpDePacketizerList.exists(strInstance))
						{
							// Counts up from 1 until an unused name is found; for example, if rtp
							// and rtp1 are taken, the entry is named rtp2.
							int x = 1;
							while(true)
							{
								String strTmp = strInstance + "" + x + ""; 
								if (!rtpDePacketizerList.exists(strTmp))
								{
									strInstance = strTmp;
									break;
								}
								x++;
							}
						}
						
						RTPDePacketizerItem rtpDePacketizerItem = new RTPDePacketizerItem(strInstance, strClassName);
						if (strDesc != null)
							rtpDePacketizerItem.setDescription(strDesc);
						
						WMSProperties properties = rtpDePacketizerItem.getProperties();
							
						// The second property expression is evaluated before the first, so its
						// properties are loaded into the item first.
						NodeList nodeListPropertyItems = (NodeList)xpePropertyItem2.evaluate(itemNode, XPathConstants.NODESET);
						if (nodeListPropertyItems != null)
							XMLUtils.loadConfigProperies(nodeListPropertyItems, properties);
						
						nodeListPropertyItems = (NodeList)xpePropertyItem.evaluate(itemNode, XPathConstants.NODESET);
						if (nodeListPropertyItems != null)
							XMLUtils.loadConfigProperies(nodeListPropertyItems, properties);
							
						// The instance is stored on the item even when it is null. Only non-null
						// instances are added to the list, so an entry whose class cannot be
						// instantiated is skipped without an error here.
						IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem);
						rtpDePacketizerItem.setInstance(rtpDePacketizer);
						if (rtpDePacketizer != null)
						{
							rtpDePacketizerList.put(strInstance, rtpDePacketizerItem);
							// Debug output goes to the MediaWriterUtils logger, not the RTPUtils
							// logger.
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDePacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				// Logged when evaluation yields no node list; no entries are loaded.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 85 + 93) + expression + JSON.concat("", 5 + 37));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(5 + 2, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at configFilePath into a DOM document and passes its root element to
	 * loadDePacketizers.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			try
			{
				// If the parser rejects these features, the exception is ignored and parsing
				// continues with the parser's own settings.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}
			
			Document doc = factory.newDocumentBuilder().parse(configFilePath);

			XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element element = doc.getDocumentElement();
				
				loadDePacketizers(rtpContext, element);
			}
		}
		catch (Exception e)
		{
			// Parse and I/O failures are logged together with the path; the context is left as it
			// was before this call.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 49 * 47) + configFilePath + JSON.concat("", 52 - 42) + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Overload with no application instance, so stream properties are not initialised.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String info)
	{
		return decodeStreamInfo(null, rtpContext, streamName, info);
	}
	
	/**
	 * Overload with no stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String info)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, info);
	}
	
	/**
	 * Parses description text line by line into a new RTPStream. Lines before the first media line
	 * describe the session and go to stream info or attributes. Each media line closes the current
	 * track, adds it to the stream and starts a new one, and later lines configure that track.
	 * After the loop, defaults are filled in for two static payload cases and codec configuration
	 * is extracted from the track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String info)
	{
		RTPStream stream = new RTPStream(rtpContext, streamName); 
		// The stream context and properties are applied only when an application instance is
		// given; the stream context is ignored otherwise.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				stream.setRTPStreamContext(rtpStreamContext);
			stream.initProperties(appInstance);
		}
		
		// Each line is logged only when debug is enabled on the RTSPRequestMessage logger;
		// otherwise the logger is set to null to skip the work.
		WMSLogger traceLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!traceLogger.isDebugEnabled())
			traceLogger = null;
		
		RTPTrack currentTrack = null;
		
		// Collects every line since the last track was closed and becomes that track's announce
		// data. Nothing resets it before the first media line, so the first track's text also
		// includes the session-level lines.
		String vMediaLevel = "";
		// Holds a positive TTL taken from a session-level connection line, which is applied to
		// every track created later.
		int lastTTL = -1;
		
		// Both replacements turn line endings into newlines so that every ending style splits the
		// same way. Resulting blank lines trim to empty and match no branch.
		info = info.replace(Base64.endsWith(931 / 231, ""), "\n");
		info = info.replace("\r", "\n");
		
		String lines[] = info.split("\n");
		for(int y=0; y<lines.length; y++)
		{
			String line = lines[y].trim();
			if (traceLogger != null)
				traceLogger.debug(Base64.endsWith(7 * 39, "") + line);
			
			// Before a new track starts, the previous one receives its announce text. A track id
			// still equal to the checked value is replaced with a video or audio id, and the track
			// is added to the stream.
			if (line.startsWith(JSON.concat("", 18 - -46)))
			{
				if (currentTrack != null)
				{
					currentTrack.setAnnounceData(vMediaLevel);
					if (currentTrack.getTrackId().equals(Base64.endsWith(-13 - -4, "")))
					{
						if (currentTrack.isVideo())
							currentTrack.setTrackId(Base64.endsWith(38 + 48, ""));
						if (currentTrack.isAudio())
							currentTrack.setTrackId(Base64.endsWith(51 * 5, ""));
					}
					stream.addTrack(currentTrack);
					vMediaLevel = "";
				}

				currentTrack = new RTPTrack(Base64.endsWith(11 + 112, ""));
				currentTrack.setStream(stream);
				
				// Tracks inherit a TTL from an earlier session-level connection line only if it
				// was positive.
				if (lastTTL > 0)
				{
					currentTrack.setRTPTTL(lastTTL);
					currentTrack.setRTCPTTL(lastTTL);
				}

				// Fields after the two-character prefix: index 0 is the media type, index 1 the
				// port, and index 3 the payload type.
				String strMediaInfo[] = line.substring(2).split(Base64.endsWith(667 / 220, ""));
				
				String strType = strMediaInfo[0].trim().toLowerCase();
				
				// The type prefix selects track type 8 or 9. The third type only turns RTCP off
				// and leaves the track type unset.
				if (strType.startsWith(Base64.endsWith(9 * 7, "")))
					currentTrack.setTrackType(8);
				else if (strType.startsWith(JSON.concat("", 11 * 59)))
					currentTrack.setTrackType(9);				
				else if (strType.startsWith(JSON.concat("", 59 * 57)))
				{
					currentTrack.setRTCP(false);
				}
				
				if (strMediaInfo.length > 1)
				{
					try
					{
						String strPortTmp[] = strMediaInfo[1].split("");
						int port = Integer.parseInt(strPortTmp[0]);
						// Only positive ports are kept; for example, port 5004 sets the RTP input
						// to 5004 and the RTCP input to 5005.
						if (port > 0)
						{
							currentTrack.setRTPInPortNum(port);
							currentTrack.setRTCPInPortNum(port+1);
						}
					}
					catch (Exception e)
					{
					}
				}
				
				if (strMediaInfo.length > 3)
				{
					int mapType = -1;
					try
					{
						mapType = Integer.parseInt(strMediaInfo[3].trim());
					}
					catch (Exception e)
					{
					}

					// Stored only when it parses to a non-negative number, so a failed parse
					// leaves the track's existing value.
					if (mapType >= 0)
						currentTrack.setMMapType(mapType);
				}

			}
			else if (line.startsWith(JSON.concat("", 592 / 94)))
			{
				// Sets the MPEG-TS audio language from the text after the separator, when one is
				// found.
				String language = null;
				int x = line.indexOf("");
				if (x >= 0)
					language = line.substring(x + 1).trim();
				if (language != null)
					stream.setMPEGTSAudioLanguage(language);
			}
			else if (line.startsWith(Base64.endsWith(95 + 116, "")))
			{
				int bitrate = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(line.substring(x + 1).trim());
					}
					catch (Exception e)
					{
					}
					
				}

				// Only a positive parsed bitrate is stored; a missing or non-numeric value leaves
				// the stream unchanged.
				if (bitrate > 0)
					stream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (line.startsWith(JSON.concat("", 113 + 127)))
			{
				int bitrate = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(line.substring(x + 1).trim());
					}
					catch (Exception e)
					{
					}
					
				}
				
				if (bitrate > 0)
					stream.setMPEGTSVideoBitrate(bitrate);
			}
			else if (line.startsWith(JSON.concat("", 854 / 165)) || line.startsWith(Base64.endsWith(12 - 30, "")) || line.startsWith(JSON.concat("", 46 - 53)))
			{
				// A single branch handles three line prefixes. The prefix is checked again below
				// to decide whether the number becomes the video PID, the audio PID or the program
				// ID.
				int programNum = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					String strNum = line.substring(x + 1).trim();
					
					int radix = 10;
					// When the value starts with the two-character prefix checked here, those
					// characters are removed and the rest is read in base 16, so a remainder of 1F
					// gives 31; otherwise base 10 is used.
					if (strNum.startsWith(JSON.concat("", 637 / 137)))
					{
						radix = 16;
						strNum = strNum.substring(2);
					}

					try
					{
						programNum = Integer.parseInt(strNum, radix);
					}
					catch (Exception e)
					{
					}
				}
				
				// Negative or unparsable numbers are ignored, so a bad line does not overwrite an
				// earlier PID.
				if (programNum >= 0)
				{
					if (line.startsWith(Base64.endsWith(37 * 15, "")))
						stream.setMPEGTSVideoPID(programNum);
					else if (line.startsWith(JSON.concat("", 114 - 29)))
						stream.setMPEGTSAudioPID(programNum);
					else if (line.startsWith(Base64.endsWith(49 * 63, "")))
						stream.setMPEGTSProgramID(programNum);
				}
			}
			else if (line.startsWith(JSON.concat("", 197 / 31)))
			{
				// Lines of this kind before the first media line are ignored. The first token is
				// the payload type. The last token is split into encoding name, timescale and, for
				// audio tracks only, channel count.
				if (currentTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
						line = line.substring(x + 1);

					String rpmInfo[] = line.split(" ");
					
					if (rpmInfo.length > 0)
					{
						int mMapType = -1;
						try
						{
							mMapType = Integer.parseInt(rpmInfo[0].trim());
						}
						catch (Exception e)
						{
						}
						// Called even when parsing fails, so a non-numeric first token sets the
						// map type to -1.
						currentTrack.setRTPMapType(mMapType);
					}

					if (rpmInfo.length > 1)
					{
						String encInfo[] = rpmInfo[rpmInfo.length - 1].trim().split(JSON.concat("", -28 - -18));
						if (encInfo.length > 0)
						{
							currentTrack.addTrackInfo(JSON.concat("", 959 / 235), encInfo[0]);
							currentTrack.setSampleType(encInfo[0]);
							// Encoding names with this prefix also turn RTCP off for the track.
							if (encInfo[0].startsWith(Base64.endsWith(28 - -22, "")))
								currentTrack.setRTCP(false);
						}
						
						if (encInfo.length > 1)
						{
							currentTrack.addTrackInfo(Base64.endsWith(35 + 74, ""), encInfo[1]);
							try
							{
								currentTrack.setTimescale(Integer.parseInt(encInfo[1]));
							}
							catch (Exception e)
							{
							}
						}
						

						if (currentTrack.isAudio() && encInfo.length > 2)
						{
							currentTrack.addTrackInfo(JSON.concat("", 49 - 55), encInfo[2]);
							try
							{
								currentTrack.setChannelCount(Integer.parseInt(encInfo[2]));
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(15 * 25, "")))
			{
				// The text after the first space is split into parameters. Empty pieces are
				// skipped, and each remaining piece is stored as a lower-cased name with its
				// trimmed value.
				if (currentTrack != null)
				{
					int x = line.indexOf(" ");
					if (x >= 0)
					{
						String strParams[] = line.substring(x + 1).trim().split(Base64.endsWith(2 - 13, ""));
						for(int p=0; p<strParams.length; p++)
						{
							String strParam = strParams[p].trim();
							if (strParam.length() == 0)
								continue;
							
							x = strParam.indexOf("");
							if (x >= 0)
							{
								String strParamName = strParam.substring(0, x).trim().toLowerCase();
								String strParamValue = strParam.substring(x + 1).trim();
							
								currentTrack.addTrackInfo(strParamName, strParamValue);
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.concat("", -53 - 40)))
			{
				if (currentTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
					{
						// The id is the text after the separator; it is not trimmed.
						String trackId = line.substring(x + 1);
						currentTrack.setTrackId(trackId);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 22 - 39)))
			{
				if (currentTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
					{
						String strParamValue = line.substring(x + 1).trim();
						currentTrack.addTrackInfo(Base64.endsWith(9 + 108, ""), strParamValue);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", 153 / 39)))
			{
				// The second field is split into width and height. Width is set before height is
				// parsed, so a bad height leaves a new width with the old height.
				if (currentTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
					{
						String strParamValue = line.substring(x + 1).trim();
						String strParams[] = strParamValue.split(Base64.endsWith(53 * 63, ""));
						if (strParams.length >= 2)
						{
							String strSize[] = strParams[1].split(Base64.endsWith(723 / 196, ""));
							if (strSize.length >= 2)
							{
								try
								{
									currentTrack.setFrameWidth(Integer.parseInt(strSize[0]));
									currentTrack.setFrameHeight(Integer.parseInt(strSize[1]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(-41 + 67, "")))
			{
				// The three SSRC forms below combine into one 64-bit value. This one replaces the
				// upper 32 bits and keeps the lower ones: with a current value of
				// 0x0000000100000002 and a parsed 5, the result is 0x0000000500000002.
				long ssrc = 0;
				
				int x = line.indexOf("");
				if (x >= 0)
				{
					String vRTPMapInfo[] = line.substring(x + 1).trim().split(Base64.endsWith(831 / 200, ""));
					
					if (vRTPMapInfo.length > 0)
					{
						int radix = 10;
						if (vRTPMapInfo[0].startsWith(Base64.endsWith(8 - 28, "")))
						{
							radix = 16;
							vRTPMapInfo[0] = vRTPMapInfo[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(vRTPMapInfo[0], radix);
						}
						catch (Exception e)
						{
						}
						// upper 32 bits of the SSRC
						if (currentTrack != null)
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFFl) + (ssrc << 32));
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(35 * 29, "")))
			{
				// Replaces the lower 32 bits and keeps the upper ones: current 0x0000000500000002
				// with a parsed 7 gives 0x0000000500000007.
				long ssrc = 0;
				
				int x = line.indexOf("");
				if (x >= 0)
				{
					String vRTPMapInfo[] = line.substring(x + 1).trim().split(Base64.endsWith(8 + 83, ""));
					
					if (vRTPMapInfo.length > 0)
					{
						int radix = 10;
						if (vRTPMapInfo[0].startsWith(JSON.concat("", 17 * 5)))
						{
							radix = 16;
							vRTPMapInfo[0] = vRTPMapInfo[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(vRTPMapInfo[0], radix);
						}
						catch (Exception e)
						{
						}
						// lower 32 bits of the SSRC
						if (currentTrack != null)
							currentTrack.setSSRC((currentTrack.getSSRC() & 0xFFFFFFFf00000000l) + ssrc);
					}
				}
			}
			else if (line.startsWith(JSON.concat("", -38 - -1)))
			{
				long ssrc = 0;
				
				int x = line.indexOf("");
				if (x >= 0)
				{
					String vRTPMapInfo[] = line.substring(x + 1).trim().split(JSON.concat("", 308 / 92));
					
					if (vRTPMapInfo.length > 0)
					{
						int radix = 10;
						if (vRTPMapInfo[0].startsWith(Base64.endsWith(31 * 13, "")))
						{
							radix = 16;
							vRTPMapInfo[0] = vRTPMapInfo[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(vRTPMapInfo[0], radix);
						}
						catch (Exception e)
						{
						}
						// This form replaces the whole SSRC, discarding anything set by the two
						// half forms.
						if (currentTrack != null)
							currentTrack.setSSRC(ssrc);
					}
				}
			}
			else if (currentTrack == null && line.startsWith(Base64.endsWith(-61 - 48, "")))
			{
				// The branches that test currentTrack == null match only before the first media
				// line. After it, the same prefixes fall through to later branches or appear only
				// in the announce text.
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 51 * 33), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 964 / 251)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					stream.addStreamInfo(Base64.endsWith(102 + 34, ""), value);
					
					// Fields are split by the separator: index 1 is the session id and index 2 the
					// version, each -1 when not numeric, and index 5 is stored as the session IP.
					String strSessInfo[] = value.split(Base64.endsWith(779 / 217, ""));
					
					if (strSessInfo.length > 1)
					{
						long sessId = -1;
						try
						{
							sessId = Long.parseLong(strSessInfo[1]);
						}
						catch (Exception e)
						{
						}
						stream.setStreamSessionId(sessId);
					}
					if (strSessInfo.length > 2)
					{
						long sessVer = -1;
						try
						{
							sessVer = Long.parseLong(strSessInfo[2]);
						}
						catch (Exception e)
						{
						}
						stream.setStreamSessionVersion(sessVer);
					}
					if (strSessInfo.length > 5)
					{
						stream.setStreamSessionIp(strSessInfo[5]);
					}
				}
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 126 / 40)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 18 + 31), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 59 * 51)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 236 / 69), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 72 + 14)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.endsWith(362 / 54, ""), value);
			}
			else if (currentTrack == null && line.startsWith(Base64.endsWith(108 + 106, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 188 / 40), value);
			}
			else if (currentTrack == null && line.startsWith(Base64.endsWith(1248 / 251, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(Base64.endsWith(567 / 147, ""), value);
			}
			else if (line.startsWith(JSON.concat("", 30 - 29)))
			{
				// Connection-like lines apply to the stream before any media line and to the
				// current track after one. The third field is the address, and an optional suffix
				// after the separator is a TTL that is used only if positive.
				String value = line.substring(2).trim();
				if (currentTrack == null)
				{
					if (value.length() > 0)
					{
						stream.addStreamInfo(JSON.concat("", 12 - 3), value);

						String strParams[] = value.split(Base64.endsWith(1361 / 203, ""));
						if (strParams.length >= 3)
						{
							String strAddr = strParams[2].trim();
							int x = strAddr.indexOf("");
							String strTTL = null;
							if (x >= 0)
							{
								strTTL = strAddr.substring(x + 1);
								strAddr = strAddr.substring(0, x);
							}
							
							if (strTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(strTTL);
								}
								catch (Exception e)
								{
								}
								// A session-level TTL is not applied directly; it is remembered
								// and given to each track created after this line.
								if (ttl > 0)
									lastTTL = ttl;
							}
							
							stream.setHost(strAddr);
						}
					}
				}
				else
				{
					String strParams[] = value.split(JSON.concat("", 17 * 51));
					if (strParams.length >= 3)
					{
						String strAddr = strParams[2].trim();
						int x = strAddr.indexOf("");
						String strTTL = null;
						if (x >= 0)
						{
							strTTL = strAddr.substring(x + 1);
							strAddr = strAddr.substring(0, x);
						}
						if (strTTL != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(strTTL);
							}
							catch (Exception e)
							{
							}
							// A track-level TTL applies to both RTP and RTCP of the current track
							// only.
							if (ttl > 0)
							{
								currentTrack.setRTPTTL(ttl);
								currentTrack.setRTCPTTL(ttl);
							}
						}
						currentTrack.setHost(strAddr);
					}
					
					if (value.length() > 0)
						currentTrack.addTrackInfo(Base64.endsWith(47 + 69, ""), value);
				}
				
			}
			else if (line.startsWith(JSON.concat("", 74 - 33)))
			{
				if (currentTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
						line = line.substring(x + 1).trim();
					
					try
					{
						// The value is shifted left by 10, which multiplies it by 1024; for
						// example, 500 becomes 512000.
						currentTrack.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(51 * 29, "")))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					// Where the value goes depends only on whether a media line has been seen yet.
					if (currentTrack == null)
						stream.addStreamInfo(Base64.endsWith(-57 - -19, ""), value);
					else
						currentTrack.addTrackInfo(Base64.endsWith(36 + 123, ""), value);
				}
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 872 / 243)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", -12 - 39), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 86 + 71)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 912 / 164), value);
			}
			else if (currentTrack == null && line.startsWith(JSON.concat("", 45 * 55)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
					stream.addStreamInfo(JSON.concat("", 226 / 66), value);
			}
			else if (line.startsWith(JSON.concat("", 43 * 53)))
			{
				// If the first field ends with the checked suffix, the track is marked
				// interleaved. Later fields with the checked prefix give either a port pair, when
				// the separator appears after the first character, or a single RTP port.
				if (currentTrack != null)
				{
					String value = line.substring(2).trim();
					int x = value.indexOf("");
					if (x >= 0)
					{
						String ts[] = value.substring(x + 1).trim().split(JSON.concat("", 1190 / 217));
						if (ts[0].endsWith(JSON.concat("", 74 + 71)))
						{
							currentTrack.setInterleaved(true);
							
							for(int z=1; z<ts.length; z++)
							{
								String itm = ts[z].trim();
								if (itm.startsWith(JSON.concat("", 1468 / 236)))
								{
									x = itm.indexOf("");
									if (x >= 0)
									{
										itm = itm.substring(x + 1);
										x = itm.indexOf("");
										if (x > 0)
										{
											String rtpPort = itm.substring(0, x);
											String rtcpPort = itm.substring(x+1);
											int rtpPortNum = -1;
											int rtcpPortNum = -1;
											
											// If the RTCP port does not parse, neither port is
											// set, because both setters run only after both parses
											// succeed.
											try
											{
												rtpPortNum = Integer.parseInt(rtpPort);
												rtcpPortNum = Integer.parseInt(rtcpPort);
												currentTrack.setRTPInPortNum(rtpPortNum);
												currentTrack.setRTCPInPortNum(rtcpPortNum);
											}
											catch (Exception e)
											{
											}
										}
										else
										{
											try
											{
												String rtpPort = itm;
												currentTrack.setRTPInPortNum(Integer.parseInt(rtpPort));
											}
											catch (Exception e)
											{
											}
										}
									}
								}
									
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(255 / 48, "")))
			{
				// A generic attribute is split at the separator into a name and a trimmed value;
				// with no separator the value is null. Empty attributes are ignored.
				String value = line.substring(2).trim();
				if (value.length() == 0)
					;
				else
				{
					int x = value.indexOf("");
					String attrName = null;
					String attrValue = null;
					if (x >= 0)
					{
						attrName = value.substring(0, x).trim();
						attrValue = value.substring(x + 1).trim();
					}
					else
						attrName = value;
					if (currentTrack != null)
						currentTrack.addTrackInfo(attrName,attrValue);
					else
						stream.addStreamAttribute(attrName,attrValue);
				}
			}
			
			// Every line, whichever branch handled it, is added to the text of the current track.
			vMediaLevel += line + "\n";
		}

		// The last track has no following media line, so it is closed here the same way.
		if (currentTrack != null)
		{
			currentTrack.setAnnounceData(vMediaLevel);
			if (currentTrack.getTrackId().equals(JSON.concat("", 43 - -8)))
			{
				if (currentTrack.isVideo())
					currentTrack.setTrackId(Base64.endsWith(117 / 33, ""));
				if (currentTrack.isAudio())
					currentTrack.setTrackId(Base64.endsWith(632 / 135, ""));
			}
			stream.addTrack(currentTrack);
		}

		// defaults for static payload types without rtpmap
		RTPTrack at = stream.getAudioTrack();
		// Audio tracks of type 8 with payload type 0 get fixed track info, a sample type,
		// timescale 8000 and one channel. This happens only when the checked key is absent, so
		// explicit description lines always take precedence.
		if (at != null)
		{
			int mMapType = at.getMMapType();
			int trackType = at.getTrackType();
			String strTmp = at.getTrackInfo(Base64.endsWith(264 / 45, ""));
			
			if (trackType == 8 && mMapType == 0 && strTmp == null)
			{
				at.addTrackInfo(Base64.endsWith(101 + 110, ""), "");
				at.addTrackInfo(JSON.concat("", 1180 / 247), "");
				at.addTrackInfo(Base64.endsWith(34 + 20, ""), "");
				at.setSampleType(JSON.concat("", 703 / 107));
				at.setTimescale(8000);
				at.setChannelCount(1);
			}
		}		

		RTPTrack vt = stream.getVideoTrack();
		if (vt != null)
		{
			int mMapType = vt.getMMapType();
			int trackType = vt.getTrackType();
			String strTmp = vt.getTrackInfo(Base64.endsWith(500 / 81, ""));

			// Video tracks of type 9 with payload type 33 get fixed track info, a sample type and
			// timescale 90000, under the same condition as the audio case.
			if (trackType == 9 && mMapType == 33 && strTmp == null)
			{
				vt.addTrackInfo(JSON.concat("", 43 * 31), "");
				vt.addTrackInfo(JSON.concat("", 9 * 51), "");
				vt.setSampleType(JSON.concat("", 115 - 4));
				vt.setTimescale(90000);
			}
		}		
		
		// Runs last so that codec configuration is taken from the final track info, including the
		// defaults just added.
		stream.extractCodecConfigFromTrackInfo();
		
		
		return stream;
	}
	
	/**
	 * Prefixes the configuration record with five bytes. The first is 7 + (1 << 4) = 0x17, the
	 * second is 1, and the next three are zero. The second byte differs from the 0 written by
	 * writeCodecConfig.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] strNAL, List<byte[]> lstNALs, byte[] sps)
	{
		byte[] data = null;
		
		byte[] codecConfig = formatH264CodecConfig(strNAL, lstNALs, sps);
		if (codecConfig != null)
		{
			data = new byte[5 + codecConfig.length];
			
			data[0] = (byte) (7 + (1 << 4));
			data[1] = 1;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);
		}
		
		return data;
	}
	
	// builds an AVC decoder configuration record
	public static byte[] formatH264CodecConfig(byte[] strNAL, List<byte[]> lstNALs, byte[] sps)
	{
		byte[] data = null;
		
		// Size is eight header bytes, the first NAL, one count byte, and each further NAL with a
		// two-byte length. A 20-byte first NAL and one 4-byte extra NAL give 8 + 20 + 1 + 6 = 35.
		int nalSize = 8 + strNAL.length + 1;
		for(byte[] nal : lstNALs)
		{
			nalSize += 2 + nal.length;
		}
		
		data = new byte[nalSize];
		
		data[0] = 1;
		// The three profile and level bytes come from sps when it has at least three bytes.
		// Otherwise they are bytes 1 to 3 of strNAL, skipping its header byte, which requires
		// strNAL to have at least four bytes.
		boolean isValidSPS = sps != null  && sps.length >= 3;
		if (isValidSPS)
		{
			data[1] = sps[0];
			data[2] = sps[1];
			data[3] = sps[2];
		}
		else
		{
			data[1] = strNAL[1];
			data[2] = strNAL[2];
			data[3] = strNAL[3];
		}
		
		// Per the AVC decoder configuration record layout, 255 sets the reserved bits and 4-byte
		// NAL length fields, and 225 is 0xE1, which declares exactly one first-group NAL.
		data[4] = (byte) 255;
		data[5] = (byte) (224 + 1);
		// The first NAL's length is written as a 16-bit big-endian value, so lengths above 65535
		// keep only their low 16 bits.
		data[6] = (byte) ((strNAL.length >> 8) & 0xff);
		data[7] = (byte) (strNAL.length & 0xff);
		System.arraycopy(strNAL, 0, data, 8, strNAL.length);
		// The count of following NALs is masked to one byte, so 256 entries would be recorded as
		// 0.
		data[8 + strNAL.length] = (byte) (lstNALs.size() & 0xff);

		// Each following NAL is written as a two-byte big-endian length and its bytes, and the
		// offset advances by both.
		int off = 9 + strNAL.length;
		for(byte[] nal : lstNALs)
		{
			data[off+0] = (byte) ((nal.length >> 8) & 0xff);
			data[off+1] = (byte) (nal.length & 0xff);
			System.arraycopy(nal, 0, data, off+2, nal.length);
			off += 2 + nal.length;
		}
		
		return data;
	}
}
