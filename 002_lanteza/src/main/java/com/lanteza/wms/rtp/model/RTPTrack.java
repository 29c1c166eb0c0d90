/*
 * Holds the state of one RTP media track: its type, string attributes, codec configuration
 * (SPS/PPS for H.264), frame sizes, transport settings and UDP or interleaved ports. A track moves
 * through announce (choose a depacketizer name), setup (parse the transport string, start the
 * depacketizer when publishing or resolve destination and interleaving when playing, reserve a
 * port pair), then record or play, which bind RTPPort objects to the two inner handlers. Incoming
 * packets go from those handlers to the depacketizer under the owning RTPStream's stream lock.
 * Outgoing packets go out through sendRTPMessage and sendRCTPMessage, and unbind or shutdown
 * release the ports. Most accessors lock on stream.getStreamLock(), so setStream must be called
 * before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Class that represents a Track.
 */
public class RTPTrack
{
	/**
	 * Entry point for RTP packets from a UDP port or an interleaved session. It reads the
	 * dePacketizer field of the enclosing track, while the rtpTrack it stores is the track handed
	 * to the depacketizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack rtpTrack = null;
		
		public HandleRTPMessage(RTPTrack rtpTrack)
		{
			this.rtpTrack = rtpTrack;
		}
		
		@Override
		public void handleMessage(SocketAddress sockAddr, byte[] pkt, int sockPort, int pktLength)
		{
			RTPStream s = rtpTrack.getRTPStream();
			Object streamLock = s.getStreamLock();
			synchronized(streamLock)
			{
				s.touch();
				// A packet that arrives before setup has created a depacketizer, or after shutdown
				// has cleared it, is dropped here but is still counted below.
				if (dePacketizer != null)
				{
					dePacketizer.handleRTPPacket(sockAddr, this.rtpTrack, pkt, sockPort, pktLength);
				}
			}
			
			// The counters are updated outside the lock. Each packet counts as one message of
			// pktLength bytes, whether or not it was depacketized.
			s.getSession().getIOPerformanceCounter().incrementMessagesIn(pktLength, 1);
			IMediaStream stream = s.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(pktLength, 1);
				// The cast requires the published stream to be a MediaStream instance.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					// The lock is taken again here so that pending direct messages are never
					// processed at the same time as depacketizing on the same stream.
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}		
	}
	
	/**
	 * Same flow as the RTP handler, except that packets go to the depacketizer's RTCP entry point.
	 * It is registered on the RTCP port and on the RTCP interleave channel.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack rtpTrack = null;

		public HandleRTCPMessage(RTPTrack rtpTrack)
		{
			this.rtpTrack = rtpTrack;
		}

		@Override
		public void handleMessage(SocketAddress sockAddr, byte[] pkt, int sockPort, int pktLength)
		{
			RTPStream s = rtpTrack.getRTPStream();
			Object streamLock = s.getStreamLock();
			synchronized(streamLock)
			{
				s.touch();
				if (dePacketizer != null)
				{
					dePacketizer.handleRTCPPacket(sockAddr, this.rtpTrack, pkt, sockPort, pktLength);
				}
			}
			
			s.getSession().getIOPerformanceCounter().incrementMessagesIn(pktLength, 1);
			IMediaStream stream = s.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(pktLength, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}		
	}
	

	/**
	 * The only constructor shown always overwrites this initial value with its argument.
	 */
	private String trackId = Base64.endsWith(-33 - 17, "");
	private RTPStream stream = null;
	/**
	 * Per-track string attributes, read by getConfigBytes, getProfileLevelIdBytes and
	 * extractCodecConfigFromTrackInfo. Access is guarded by the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * isStreamTrack tests for 0, isAudio for 8 and isVideo for 9. Any other value makes all three
	 * false.
	 */
	private int trackType = 0;

	/**
	 * A width or height of zero or less means unknown, and the getters then try to fill it from
	 * codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created in setup only when the stream is publishing, and set back to null by shutdown. The
	 * inner handlers skip depacketizing while it is null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Chosen by announce when not already set, and used by setup to look up the depacketizer item
	 * in the RTP context.
	 */
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 1;

	private String sampleType = "";

	private String announceData = "";

	private boolean interleaved = false;
	private boolean autoInterleave = false;

	/**
	 * Set directly by extractCodecConfigFromTrackInfo, or by setCodecConfig, which also derives
	 * sps and pps from it.
	 */
	private byte codecConfig[] = null;
	
	private byte sps[] = null;
	private List<byte[]> pps = null;
	
	private int samplesPerFrame = 1024;
	/**
	 * Setup sets this to true only for RTSP publishing that is not interleaved and has a multicast
	 * bind address.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	
	/**
	 * Replaced in the constructor by the next value from the SSRC generator singleton.
	 */
	private long ssrc = 0;
	
	private int maxPacketSize = 1438;
	
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * While true, the next interleaved send failure is logged, after which the flag is cleared.
	 * bind sets both flags back to true, so at most one RTP error and one RTCP error are logged
	 * per bind.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	
	/**
	 * Created lazily by bind, and set to null by unbind or clearPorts.
	 */
	private RTPPort rtpPort = null; 
	private RTPPort rtcpPort = null; 
	
	/**
	 * Remote port numbers, or interleave channel numbers when interleaved, taken from the
	 * transport string or from automatic interleave allocation. -1 means unset.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * Local port pair from acquireUDPPortPair, with RTCP always one above RTP. -1 means none, and
	 * setup may set 0 to force a new pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	/**
	 * Defaults to 63. A positive transport TTL or a non-negative TTL from connection data
	 * overwrites both values.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * Cleared by setup when the transport gives only one port value. When false, bind creates no
	 * RTCP port and getTransportStr leaves out the RTCP port.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer in bind. Setup may change it from the protocol prefix when the
	 * stream sends MPEG-TS.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * True once setup finds that the stream's RTPDestination has the same multicast or unicast
	 * mode as the transport. bind then skips all port work, and getTransportStr reports the
	 * destination instead of local ports.
	 */
	private boolean destinationMatched = false;
	
	private String rtspSetupUrl = null;

	/**
	 * Cached on first use and never rebuilt, so a later change to the out port or host does not
	 * change an address already built.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
	
	
	/**
	 * Makes the profile and level checks in getProfileLevelIdBytes, and their warnings, run only
	 * once per track.
	 */
	private boolean profileLevelIdPending = true;
	private long rtpInfoSeq = -1L;
	private long rtpInfoNTPTime = -1L;


	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Same value as the samplesPerFrame default.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * Payload type numbers: 14 is the static MPEG audio type, while 96 and 97 fall in the dynamic
	 * payload type range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * The stream is not set here, so any accessor that locks on the stream lock must wait until
	 * setStream has been called.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * Returns the stream for this track.
	 * 
	 * @return RTPStream object. If null the track doesn't belong to a stream.
	 */
	public RTPStream getStream()
	{
		return stream;
	}
	
	/**
	 * Sets the RTPStream object for this track. 
	 * 
	 * @param stream
	 */
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Get the out host string. If the stored out host string is null it returns the stream's out host.
	 */
	public String getOutHost()
	{
		// When no override is stored this calls into the stream, so the stream must already be
		// set.
		return outHost==null?stream.getOutHost():outHost;
	}

	/**
	 * Set the out host string.
	 */
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	/**
	 * Get the Host string. If the stored Host string is null it returns the stream's host.
	 */
	public String getHost()
	{
		return host==null?stream.getHost():host;
	}

	/**
	 * Set the host string.
	 */
	public void setHost(String host)
	{
		this.host = host;
	}


	/**
	 * Indicates if this track is a stream track.
	 * 
	 * @return True if stream track.
	 */
	public boolean isStreamTrack()
	{
		boolean ret;
		// The read takes the stream lock so that it sees values written by other threads that hold
		// the same lock, such as the packet handlers.
		synchronized(stream.getStreamLock())
		{
			ret = (trackType == 0);
		}
		return ret;
	}
	
	/**
	 * Determine if the stream has audio content
	 * @return true if the track for the stream contains audio
	 */
	public boolean isAudio()
	{
		boolean ret;
		synchronized(stream.getStreamLock())
		{
			ret = (trackType == 8);
		}
		return ret;
	}
	
	/**
	 * Determine if the stream has video content
	 * @return true if the track for the stream contains video
	 */
	public boolean isVideo()
	{
		boolean ret;
		synchronized(stream.getStreamLock())
		{
			ret = (trackType == 9);
		}
		return ret;
	}
	
	/**
	 * Returns the type of content in the track.
	 * 
	 * @return The track type.
	 */	
	public int getTrackType()
	{
		int ret;
		synchronized(stream.getStreamLock())
		{
			ret = this.trackType;
		}		
		return ret;
	}

	/**
	 * Sets the track type.
	 * 
	 * @param trackType The track type.
	 */	
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}		
	}

	/**
	 * Returns a list of trackInfo keys.
	 * 
	 * @return A list of Strings.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> ret = new ArrayList<String>();
		
		synchronized(stream.getStreamLock())
		{
			ret.addAll(trackInfo.keySet());
		}
		
		return ret;
	}

	/**
	 * Adds a track Info item into the collection.  
	 */
	public void addTrackInfo(String key, String val)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, val);
		}
	}
	
	/**
	 * Returns a specific trackInfo item by its key.
	 * 
	 * @param key The key to retrieve the required value
	 * @return The string value for the specified key.
	 */
	public String getTrackInfo(String key)
	{
		String ret = null;
		
		synchronized(stream.getStreamLock())
		{
			ret = trackInfo.get(key);
		}
		
		return ret;
	}
	
	/**
	 * Returns the track's video codec id
	 *
	 * @return The video codec id.  If no video, returns -1.
	 */
	public int getVideoCodecId()
	{
		// Reads the codec id published on the media stream, which stays -1 while no media stream
		// is attached.
		int videoCodecId = -1;
		
		IMediaStream s = stream.getStream();
		if (s != null)
			videoCodecId = s.getPublishVideoCodecId();
		
		return videoCodecId;
	}

	/**
	 * Returns the track's audio codec id
	 *
	 * @return The audio codec id.  If no audio returns -1.
	 */
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		
		IMediaStream s = stream.getStream();
		if (s != null)
			audioCodecId = s.getPublishAudioCodecId();
		
		return audioCodecId;
	}

	/**
	 * Fills all four dimensions at once by parsing codecConfig with the published video codec id.
	 * It changes nothing for non-video tracks, when there is no config, or when parsing returns
	 * null. The getters call it while already holding the stream lock, which is re-entrant, so the
	 * nested synchronized block does not block.
	 */
	private final void refreshFrameDimensions()
	{
		 if(isVideo())
		 {
			 byte[] cc = codecConfig;
			 if(cc!=null)
			 {
				 int videoCodecId = getVideoCodecId();
				 ICodecConfigInfoVideo cvi = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, cc);
				 if(cvi!=null)
				 {
					 synchronized(stream.getStreamLock())
					 {
						 frameWidth = cvi.getFrameWidth();
						 frameHeight = cvi.getFrameHeight();
						 displayWidth = cvi.getDisplayWidth();
						 displayHeight = cvi.getDisplayHeight();
					 }
				 }
			 }
		 }
		 
	}
	
	/**
	 * Returns the display width.. For video.
	 * 
	 * @return Returns the video's display width.
	 */	
	public int getDisplayWidth()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			// Refreshes only when no display width is known. If the display width is still not
			// positive after the refresh, the frame width is returned instead: frame 1920 and
			// display 0 return 1920.
			if(displayWidth<=0)
				refreshFrameDimensions();
			
			if(displayWidth>0)
				ret = displayWidth;
			else
				ret = frameWidth;
		}		
		return ret;
	}
	
	/**
	 * Returns the frame width. For video.
	 * 
	 * @return Returns the video's frame width.
	 */	
	public int getFrameWidth()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			// Refreshes only while the value is not positive, so a width set through setFrameWidth
			// is kept.
			if(frameWidth<=0)
				refreshFrameDimensions();
			
			ret = this.frameWidth;
		}		
		return ret;
	}

	/**
	 * Sets the frame width. For video. 
	 * 
	 * @param frameWidth The frame width.
	 */	
	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}		
	}

	/**
	 * Sets the display width. For video. 
	 * 
	 * @param displayWidth The display width.
	 */	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}		
	}

	/**
	 * Returns the display height. For video.
	 * 
	 * @return Returns the video's display height.
	 */	
	public int getDisplayHeight()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			// Same fallback as the width: with no positive display height, the frame height is
			// returned.
			if(displayHeight<=0)
				refreshFrameDimensions();

			if(displayHeight>0)
				ret = displayHeight;
			else
				ret = frameHeight;
		}		
		return ret;
	}

	/**
	 * Returns the frame height. For video.
	 * 
	 * @return Returns the video's frame height.
	 */	
	public int getFrameHeight()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			if(frameHeight<=0)
				refreshFrameDimensions();

			ret = this.frameHeight;
		}		
		return ret;
	}

	/**
	 * Sets the display height. For video. 
	 * 
	 * @param displayHeight The display height.
	 */	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}		
	}

	/**
	 * Sets the frame height. For video. 
	 * 
	 * @param frameHeight The frame height.
	 */	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}		
	}

	/**
	 * Indicates if this track has a codec config.
	 * 
	 * @return True if the track has a codec config. False otherwise.
	 */
	public boolean isCodecConfig()
	{
		boolean ret;
		synchronized(stream.getStreamLock())
		{
			ret = (codecConfig!=null);
		}
		return ret;
	}
	
	/**
	 * Returns the SPS of this track.
	 * 
	 * @return The SPS. Null if not available.
	 */
	public byte[] getSPS()
	{
		byte[] ret = null;
		synchronized(stream.getStreamLock())
		{
			ret = sps;
		}
		return ret;
	}

	/**
	 * Returns the PPS list of this track.
	 * 
	 * @return The PPS list. Null if not available.
	 */
	public List<byte[]> getPPS()
	{
		List<byte[]> ret = null;
		synchronized(stream.getStreamLock())
		{
			ret = pps;
		}
		return ret;
	}


	/**
	 * Returns the codec config. This is usually the SPS and PPS for h264.
	 * 
	 * @return The codec config byte buffer. Null if codec config is not available.
	 */
	public byte[] getCodecConfig()
	{
		byte[] ret = null;
		
		synchronized(stream.getStreamLock())
		{
			ret = codecConfig;
		}
		
		return ret;
	}

	/**
	 * Set the codec config byte buffer. This is usually the SPS and PPS for h264.  
	 * 
	 * @param codecConfig A byte buffer representing the codec configuration info. 
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			// sps and pps are cleared first and then rebuilt by splitting the whole buffer as an
			// AVC configuration record. If the split returns null they stay null while codecConfig
			// keeps the new bytes. The split runs for audio tracks too.
			this.codecConfig = codecConfig;
			this.pps = null;
			this.sps = null;
			if(this.codecConfig!=null)
			{
				H264CodecConfigParts p = H264Utils.breakApartAVCC(this.codecConfig, 0 , this.codecConfig.length);
				if(p!=null)
				{
					this.pps = p.ppss;
					this.sps = p.sps;
				}
			}
		}
	}
	
	public byte[] getConfigBytes()
	{
		// Returns the hex-decoded value of one track info entry, or null when that entry is
		// absent.
		byte[] ret = null;
		String configStr = getTrackInfo(JSON.concat("", 54 - 7));
		if (configStr != null)
			ret = BufferUtils.decodeHexString(configStr);
		
		return ret;
	}

	public byte[] getProfileLevelIdBytes()
	{
		// Returns the hex-decoded profile-level bytes from track info, or null when the stream
		// ignores them, the entry is missing or decoding throws.
		byte[] ret = null;
		String profileLevelStr = getTrackInfo(JSON.concat("", 125 + 61));
		RTPStream rtpStream = getStream();
		// A track without a stream never ignores the value.
		boolean ignoreProfileLevelId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		
		if(!ignoreProfileLevelId)
		{
			if (profileLevelStr != null )
			{
				try
				{
					ret = BufferUtils.decodeHexString(profileLevelStr.replace("","").replace("", ""));
				}
				catch (Exception e)
				{
					ret = null;
				}
				// The pending flag is cleared only after a successful decode, so a decode failure
				// leaves the checks for a later call.
				if(ret!=null && profileLevelIdPending)
				{
					profileLevelIdPending = false;
					// In a 3-byte value the first byte is the profile and the third the level. For
					// example, 42 00 1E gives profile 66 and level 30 for the H264Utils checks.
					// Any other length only logs a warning.
					if(ret.length==3)
					{
						int profile = ret[0] & 0xFF;
						int level = ret[2] & 0xFF;
	
						boolean profileValid = H264Utils.isValidProfile(profile);
						boolean levelValid = H264Utils.isValidLevel(level);
						
						if(!profileValid)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", 103 + 7)+profile+JSON.concat("", 18 - 59)+BufferUtils.encodeHexString(ret));
						}
						if(!levelValid)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", -50 - 3)+level+Base64.endsWith(285 / 91, "")+BufferUtils.encodeHexString(ret));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", -29 - -59)+BufferUtils.encodeHexString(ret));
					}
				}
				
			}
		}
		else
		{
			ret = null;
		}
		return ret;		
	}
	
	/**
	 * Parses the SPS and PPS from the trackinfo session attribute.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		// For video, collects SPS and PPS units from track info and builds an H.264 config. For
		// audio, decodes config bytes from track info. Then it reads host, TTL and address count
		// from connection data held by the track or the stream.
		byte[] cc = null;
		byte[] sps = null;
		List<byte[]> ppss = null;
		if(isVideo())
		{
			if(cc==null)
			{
				String paramStr = getTrackInfo(JSON.concat("", -37 - 12));

				// The ignore setting drops the whole parameter set list, so no config is built
				// from track info.
				if(stream.isRTPIgnoreSPropParameterSets())
					paramStr = null;
				
				if (paramStr != null)
				{
					int numPPS = 0;
					String[] codecArray = paramStr.split(JSON.concat("", 79 + 77));
					for (int i = 0; i < codecArray.length; i++)
					{
						if (codecArray[i].trim().length() > 0)
						{
							// Entries that decode to null are skipped. For video the remaining
							// entries are classified by their first byte.
							byte[] data = Base64.decode(codecArray[i].trim());
							if (data != null)
							{
								// The low five bits of the first byte are the NAL unit type. For
								// example, 0x67 & 0x1F = 7 marks an SPS and 0x68 & 0x1F = 8 a PPS.
								// With several SPS units the last one is kept, while every PPS is
								// kept in order.
								int nalType = data[0] & 0x1F;
								if (nalType == 7)
								{
									// get the sps
									sps = data;
								}
								else if (nalType == 8)
								{
									// get the pps
									if (ppss == null)
										ppss = new ArrayList<byte[]>();
									
									ppss.add(data);
									numPPS++;
								}
							}
						}
					}
						
					// A config is built only when an SPS and at least one PPS were found.
					// Otherwise the code below logs a warning for each part that is missing.
					if (sps != null && numPPS > 0)
					{
						try
						{
							// If formatting throws, the exception is logged, cc stays null and the
							// track keeps its earlier codecConfig.
							cc = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.concat("", 72 + 61)+e.toString());
						}
					}
					else
					{
						if(sps==null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(923 / 189, ""));
						if(ppss==null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(15 * 39, ""));
						else
							if(ppss.size()==0)
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(-43 - 21, ""));
					}
				}
			}
		}
		else if(isAudio())
		{
			String audioTrackInfo = getTrackInfo(JSON.concat("lalroa(r~xl", 41 * 7));
			// The base64 config entry is used only when this attribute matches. A hex entry read
			// next, when present, replaces it.
			if(audioTrackInfo!=null && audioTrackInfo.equalsIgnoreCase(Base64.endsWith(-59 - -47, "")))
			{
				String base64Config = getTrackInfo(Base64.endsWith(75 + 98, ""));
				if (base64Config != null)
					cc = Base64.decode(base64Config);
			}

			String paramStr = getTrackInfo(Base64.endsWith(118 + 37, ""));
			if (paramStr != null)
				cc = BufferUtils.decodeHexString(paramStr);
		}
		
		// codecConfig is replaced only when new bytes were derived here. Unlike setCodecConfig,
		// this does not re-derive sps and pps from it.
		if(cc!=null)
			this.codecConfig = cc;
		
		// For video, sps and pps are overwritten even when no parameter sets were found, which
		// leaves them null.
		if(this.isVideo())
		{
			this.sps = sps;
			this.pps = ppss;
		}

		// fall back to the stream info when the track has none
		String paramStr = getTrackInfo(JSON.concat("", 371 / 58));
		if(paramStr==null)
		{
			paramStr = stream.getStreamInfo(JSON.concat("", 63 * 17));
		}
		if(paramStr!=null)
		{
			// The connection data needs at least three fields, and the third holds the address.
			// Any values after the address are, in order, the host, a TTL and an address count.
			// Unparsable or negative values are ignored, but a TTL of 0 is accepted here, unlike
			// in setup.
			String[] paramList = paramStr.split(JSON.concat("", 33 + 37));
			if (paramList.length >= 3)
			{
				paramStr = paramList[2];
				int separatorIndex = paramStr.indexOf("");
				if (separatorIndex >= 0)
				{
					String[] vals = paramStr.split("");
					if (vals.length > 0)
						host = vals[0];
					if (vals.length > 1)
					{
						int n = -1;
						try
						{
							n = Integer.parseInt(vals[1]);
						}
						catch(Exception e) 
						{
						}
						if (n >= 0)
							rtpTTL = rtcpTTL = n;
					}
					if (vals.length > 2)
					{
						int n = -1;
						try
						{
							n = Integer.parseInt(vals[2]);
						}
						catch(Exception e) 
						{
						}
						if (n >= 0)
							rtpAddressCount = rtcpAddressCount = n;
					}
				}
				else
				{
					host = paramStr;
				}
			}
		}

	}
	
	/**
	 * Accessor for the rtpOutPortNum variable
	 * 
	 * @return value of rtpOutPortNum
	 */
	public synchronized int getRTPOutPortNum()
	{
		// These out-port accessors lock the track itself rather than the stream lock. setup writes
		// the same fields while holding only the stream lock.
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int portNum)
	{
		rtpOutPortNum = portNum;
	}

	/**
	 * Accessor for the rtcpOutPortNum variable
	 * 
	 * @return value of rtcpOutPortNum
	 */
	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int portNum)
	{
		rtcpOutPortNum = portNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	public RTPContext getRTPContext()
	{
		// Returns null when the stream has no vhost, yet addPorts and unbind call methods on this
		// result without a null check.
		RTPContext ret = null;
		
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			ret = vhost.getRTPContext();
		
		return ret;
	}
	
	/**
	 * Binds the track to its UDP ports.
	 */
	public void bind()
	{
		// Applies the wrapping setting to the packetizer, then creates and binds the RTP port, and
		// the RTCP port when enabled. Port work is skipped entirely when a destination was matched
		// or the track is interleaved.
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
		{
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		}
		
		if (!destinationMatched)
		{
			if (!interleaved)
			{
				String rtpHostBind = resolveBindAddress();
				String hostOut = getOutHost();
				if (hostOut == null)
					hostOut = getRTPStream().getOutHost();
				
				boolean isMulticast = false;
				// A publishing track checks whether its bind address is multicast, and a playing
				// track checks its out host.
				if (getRTPStream().isModePublish())
					isMulticast = NetworkUtils.isAddressMulticast(rtpHostBind);
				else
					isMulticast = NetworkUtils.isAddressMulticast(hostOut);
				
				if (!isMulticast)
				{
					// Only unicast tracks without a local port reserve a new pair. A multicast
					// track keeps whatever port numbers it already has.
					if (rtpInPortNum < 0)
					{
						int portPair = -1;
						portPair = this.getRTPContext().acquireUDPPortPair();
						rtpInPortNum = portPair;
						rtcpInPortNum = portPair + 1;
					}
				}

				// The port is bound with action 1 when publishing and 2 when playing.
				int action = getRTPStream().isModePublish()?1:2;
				
				// An existing port object is reused. Its handler, TTL and address count are still
				// reapplied before every bind.
				if (rtpPort == null)
				{
					rtpPort = new RTPPort(rtpHostBind, rtpInPortNum, hostOut, rtpOutPortNum, isMulticast);
					rtpPort.setTrack(this);
				}
				if (rtpPort != null)
				{
					rtpPort.setHandler(rtpMessageHandler);
					rtpPort.setTTL(rtpTTL);
					rtpPort.setAddressCount(rtpAddressCount);
					rtpPort.bind(action);
				}
				
				if (this.isRTCP())
				{
					if (rtcpPort == null)
					{
						rtcpPort = new RTPPort(rtpHostBind, rtcpInPortNum, hostOut, rtcpOutPortNum, isMulticast);
						rtcpPort.setTrack(this);
					}
					if (rtcpPort != null)
					{
						rtcpPort.setHandler(rtcpMessageHandler);
						rtcpPort.setTTL(rtcpTTL);
						rtcpPort.setAddressCount(rtcpAddressCount);
						rtcpPort.bind(action);
					}
				}
			}
		}
		
		// Re-arms the one-time send error logging, even when no port was bound.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Detach the track from its ports
	 */
	public void unbind()
	{
		// Shuts down and drops both ports, then returns the local port numbers to the RTP context.
		// A pair with an even RTP port and RTCP one above is released once by its base, for
		// example 5000/5001. Otherwise each port is released on its own, for example 5001/5002.
		// Both numbers end at -1.
		if (rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;
		
		if (rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;

		// Port numbers of zero or less were never reserved, so nothing is released for them.
		if (rtpInPortNum > 0)
		{
			RTPContext RTPContext = this.getRTPContext();
			if (rtpInPortNum % 2 == 0 && (rtpInPortNum+1) == rtcpInPortNum)
				RTPContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				RTPContext.releaseUDPPortPair(rtpInPortNum);
				RTPContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Called when the Track should shutdown.
	 * 
	 * Unbind the track and close the depacketizer
	 */
	public void shutdown(RTPRequestStatus rtspStatus)
	{
		// The ports are released before the depacketizer is shut down. The depacketizer reference
		// is cleared afterwards so that late packets skip depacketizing.
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	
	private final String resolveBindAddress()	
	{
		// Binds to the host itself when it is multicast. Otherwise an RTSP stream uses its RTSP
		// bind address and any other stream uses the host. The result may be null.
		String bindIpAddress = null;
		
		boolean multicast = false;
		String rtpIP = this.getHost();
		if (rtpIP != null && rtpIP.length() > 0)
			multicast = NetworkUtils.isAddressMulticast(rtpIP);

		if(multicast)
			bindIpAddress = this.getHost();
		else if(stream.isRTSP())
		{
			bindIpAddress = stream.getRTSPBindIpAddress();
		}
		else
		{
			bindIpAddress = this.getHost();
		}
		return bindIpAddress;
	}
	
	public void addPorts()
	{
		// A new pair is reserved only when both numbers are zero or less, so a pair set earlier,
		// or a single assigned port, is kept.
		if (	(rtpInPortNum <= 0)
			&&	(rtcpInPortNum <= 0)
			)
		{
			int portPair = -1;
			portPair = this.getRTPContext().acquireUDPPortPair();
			rtpInPortNum = portPair;
			rtcpInPortNum = portPair+1;
		}
	}

	public void setRTPInPortNum(int rtpPort)
	{
		this.rtpInPortNum = rtpPort;
	}

	public void setRTCPInPortNum(int rtcpPort)
	{
		this.rtcpInPortNum = rtcpPort;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * attach track to interleaved session
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSession)
	{
		// Handlers are registered only in interleaved mode, keyed by the channel numbers held in
		// the out-port fields.
		if (interleaved)
		{
			rtmpSession.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSession.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * detach track from interleaved session
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSession)
	{
		// No channel numbers are passed, so what gets cleared is up to the session.
		rtmpSession.clearRTPInterleaveHandler();
	}
	
	/**
	 * Called when the record action starts for this track. Binds the track unless isStreamingFromStart is set.
	 */
	public void record(RTPRequestStatus rtspStatus, boolean isStreamingFromStart)
	{
		// When streaming from the start the track is expected to be bound already, so bind is not
		// called again.
		if (!isStreamingFromStart)
			bind();
	}
	
	/**
	 * Called when the play action starts for this track. Binds the track unless isStreamingFromStart is set.
	 */
	public void play(RTPRequestStatus rtspStatus, boolean isStreamingFromStart)
	{
		if (!isStreamingFromStart)
			bind();
	}

	/**
	 * Called when play has been paused.
	 */
	public void pause(RTPRequestStatus rtspStatus)
	{
	}
	
	/**
	 * Returns the time scale of the track.
	 * 
	 * @return The track's time scale.
	 */	
	public int getTimescale()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			ret = this.timescale;
		}		
		return ret;
	}

	/**
	 * Sets the time scale of the track.
	 * 
	 * @param timeScale
	 */	
	public void setTimescale(int timeScale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timeScale;
		}		
	}

	/**
	 * Returns the number of channels. For audio.
	 * 
	 * @return Returns the number of channels for the stream.
	 */	
	public int getChannelCount()
	{
		int ret = 0;
		synchronized(stream.getStreamLock())
		{
			ret = this.channelCount;
		}		
		return ret;
	}

	/**
	 * Sets the number of channels for the audio.
	 * 
	 * @param channelCount Number of audio channels.
	 */	
	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}		
	}

	/**
	 * Gets the sample type of the stream. This is used to specify the audio and video formats.
	 * 
	 * @return The sample type string.
	 */	
	public String getSampleType()
	{
		String ret = null;
		synchronized(stream.getStreamLock())
		{
			ret = this.sampleType;
		}		
		return ret;
	}

	/**
	 * Sets the sample type for this stream. This is used to specify the audio and video formats.  
	 * 
	 * @param sampleType
	 */	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}		
	}

	/**
	 * Returns the stream for this track.
	 * 
	 * @return RTPStream object. If null the track doesn't belong to a stream.
	 */
	public RTPStream getRTPStream()
	{
		return stream;
	}

	public void clearPorts()
	{
		// Only the references are dropped: the ports are not shut down and their numbers are not
		// released, which unbind does.
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the transport string and prepares the track's ports and depacketizer.
	 * 
	 * @param rtspStatus
	 * @param transportStr
	 */
	public void setup(RTPRequestStatus rtspStatus, String transportStr)
	{
		// Runs in two phases. It first parses the best-matching transport string into protocol,
		// multicast flag, out ports or channels and TTL, then configures the track under the
		// stream lock. A failure while parsing is logged with a stack trace.
		try
		{
			String protocol = null;
			boolean isMulticast = false;
			if(transportStr!=null)
			{
				// The parsing below works on the best match chosen by the stream, not on the raw
				// header.
				transportStr = getRTPStream().transportFindBestMatch(transportStr);
				String[] s = transportStr.split(Base64.endsWith(91 + 101, ""));
				for (int i = 0; i < s.length; i++)
				{
					String key = s[i].trim();
					if (key.length() > 0)
					{
						// The first non-empty key is taken as the protocol, which later decides
						// RTP wrapping and automatic interleaving.
						if (i == 0)
						{
							protocol = key;
						}
						
						if (key.startsWith(Base64.endsWith(-34 - -8, "")))
						{
							isMulticast = true;
						}
						else if (key.startsWith(JSON.concat("", 37 + 41)))
						{
							isMulticast = false;
						}
						else if (key.startsWith(JSON.concat("", 17 + 18)))
						{
							int suffixIndex = key.indexOf("");
							if (suffixIndex >= 0)
								key = key.substring(0, suffixIndex);
							
							int j = key.indexOf("");
							if (j < 0)
								j = key.indexOf("");
							if (j >= 0)
							{
								String[] vals = (key.substring(j+1)).split(JSON.concat("", 41 * 3));
								// Two values set the RTP and RTCP out ports. A single value sets
								// only the RTP port and turns RTCP off. If the second value fails
								// to parse, the first one is still kept.
								if (vals.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(vals[0]);
										rtcpOutPortNum = Integer.parseInt(vals[1]);
									}
									catch(Exception e) 
									{
									}
								}
								else if (vals.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(vals[0]);
										this.setRTCP(false);
									}
									catch(Exception e) 
									{
									}
								}
							}
						}
						else if (key.startsWith(JSON.concat("", 59 * 35)))
						{
							int j = key.indexOf("");
							if (j >= 0)
							{
								String v = key.substring(j+1);
								int n = -1;
								try
								{
									n = Integer.parseInt(v);
								}
								catch(Exception e) 
								{
								}
								// Only a positive TTL replaces the defaults.
								if (n > 0)
									rtpTTL = rtcpTTL = n;
							}
						}
						else if (key.startsWith(JSON.concat("", 763 / 118)))
						{
							// The track counts as interleaved even when this key carries no
							// channel values.
							interleaved = true;
							
							int j = key.indexOf("");
							if (j < 0)
								j = key.indexOf("");
							if (j >= 0)
							{
								String[] vals = (key.substring(j+1)).split(JSON.concat("", 41 - 1));
								if (vals.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(vals[0]);
										rtcpOutPortNum = Integer.parseInt(vals[1]);
									}
									catch(Exception e) 
									{
									}
								}
								else if (vals.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(vals[0]);
										this.setRTCP(false);
									}
									catch(Exception e) 
									{
									}
								}
							}
						}
					}
				}
				
			}
				
			// The context is fetched before the lock, and failures in the block below are dropped
			// without logging. A failed depacketizer start or port reservation therefore leaves
			// the track only partly set up.
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = null;
						
						// Looks up the depacketizer by the name chosen in announce. A null name or
						// unknown item leads to the warning below.
						dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if(getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;
							String rtpBindIP = resolveBindAddress();
							if(rtpBindIP!=null)
								isMulticast2 = NetworkUtils.isAddressMulticast(rtpBindIP);
							
							// Waiting for the first end is turned on only for non-interleaved,
							// multicast RTSP publishing, and off otherwise.
							setWaitForFirstEnd(!interleaved && isMulticast2);
						}
						
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(57 * 63, "")+this.getSampleType()+"");
	
						// The new depacketizer starts right away, so packets can reach it as soon
						// as ports are bound.
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						// not publishing
						if (protocol != null)
						{
							RTPStream s = this.getRTPStream();
							RTPDestination rtpDestination = s.getRTPDestination();
							if (rtpDestination != null)
							{
								if (isMulticast == rtpDestination.isMulticast()) // must be both multicast or unicast
								{
									// Once matched, bind skips port creation. For a multicast
									// destination the destination TTL is applied to the current
									// RTP and RTCP ports.
									destinationMatched = true;
									if (rtpDestination.isMulticast())
									{
										this.getRTPPort().setTTL(rtpDestination.getTTL());
										this.getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
								else
								{
									// The stream's destination is dropped on a mismatch, so later
									// tracks of the stream cannot match it either.
									s.setRTPDestination(null);
								}
							}
							
							if (!destinationMatched)
							{
								if (s.isMPEGTSOut())
								{
									// For MPEG-TS output, the protocol prefix decides whether
									// packets are sent RTP-wrapped. Any other prefix keeps the
									// current setting.
									if (protocol.startsWith(Base64.endsWith(5 - 48, "")))
										rtpWrapped = false;
									else if (protocol.startsWith(Base64.endsWith(49 * 3, "")))
										rtpWrapped = true;
								}
								
								if (protocol.endsWith(Base64.endsWith(37 * 61, "")))
								{
									if (!interleaved)
									{
										// Automatic interleaving takes a channel pair from the
										// stream: RTP gets the base and RTCP the next number, for
										// example 2 and 3. The autoInterleave flag makes
										// getTransportStr report these channels.
										int portNum = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoInterleave = true;
										rtpOutPortNum = portNum;
										rtcpOutPortNum = portNum+1;
									}
								}
							}
						}
					}
					
					if (!destinationMatched && !interleaved)
					{
						boolean isMulticast2 = false;
						String rtpIP = this.getHost();
						if (rtpIP != null && rtpIP.length() > 0)
							isMulticast2 = NetworkUtils.isAddressMulticast(rtpIP);
						
						if(!isMulticast2)
						{
							// When RTSP is not told to keep the SDP ports, the numbers are zeroed
							// so that addPorts reserves a fresh pair. Otherwise the ports already
							// set are kept.
							if(stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							{
								// reset ports so that addPorts picks new ones
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(47 * 53, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the ANNOUNCE data received for the stream's track. 
	 */
	public String getAnnounceData()
	{
		return announceData;
	}

	/**
	 * Set the ANNOUNCE data received for the stream's track. 
	 */
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer ret = null;

		synchronized(stream.getStreamLock())
		{
			ret = this.dePacketizer;
		}
		
		return ret;
	}

	public String getRTPDePacketizerName()
	{
		String ret = null;

		synchronized(stream.getStreamLock())
		{
			ret = this.dePacketizerName;
		}
		
		return ret;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Determine if a DePacketizer is available for this track
	 */
	public void announce(RTPRequestStatus rtspStatus)
	{
		try
		{
			// A name already set, for example through setRTPDePacketizerName, is kept. Otherwise
			// the RTP context picks one for this track.
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			// no depacketizer found for this track
			if (dePacketizerName == null)
				RTSPStatics.setStatus(rtspStatus, 461, Base64.endsWith(904 / 170, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 51 * 37)+e.toString());
		}
	}
	
	public String getTransportStr(String transportStr)
	{
		// Builds the transport string for the response from the best match. It appends the matched
		// destination, the automatic interleave channels or the local unicast host and ports, in
		// that order of preference. The SSRC is appended only in stream mode 1.
		RTPStream stream = getRTPStream();
		transportStr = stream.transportFindBestMatch(transportStr);
		
		String ssrcStr = "";
		if (stream.getMode() == 1)
		{
			// add ssrc
			String ssrcStrTmp = Long.toHexString(this.getSSRC());
			while (ssrcStrTmp.length() < 8)
				ssrcStrTmp = "" + ssrcStrTmp;
			// The SSRC is written in uppercase hex, for example 0x1A2B3C4D becomes 1A2B3C4D.
			ssrcStrTmp = ssrcStrTmp.toUpperCase();
			ssrcStr = Base64.endsWith(744 / 127, "")+ssrcStrTmp;
		}
		
		if (destinationMatched)
		{
			RTPDestination rtpDestination = stream.getRTPDestination();
			if (rtpDestination != null)
			{
				String host = null;
				int rtpPort = 0;
				int rtcpPort = 0;
				// A stream destination uses one port for all tracks. Otherwise video and audio
				// have their own host and port, and RTCP is always the RTP port plus one, for
				// example 5004 and 5005.
				if (rtpDestination.isStream())
				{
					host = rtpDestination.getHost();
					rtpPort = rtpDestination.getStreamPort();
					rtcpPort = rtpPort + 1;
				}
				else if (isVideo())
				{
					host = rtpDestination.getVideoHost();
					rtpPort = rtpDestination.getVideoPort();
					rtcpPort = rtpPort + 1;
				}
				else
				{
					host = rtpDestination.getAudioHost();
					rtpPort = rtpDestination.getAudioPort();
					rtcpPort = rtpPort + 1;
				}
				
				transportStr += Base64.endsWith(39 * 31, "")+host+Base64.endsWith(1133 / 182, "")+rtpPort+""+rtcpPort+Base64.endsWith(-36 - 37, "")+rtpDestination.getTTL()+ssrcStr;
			}
		}
		else if (autoInterleave)
		{
			// The RTCP channel is added only when RTCP is on. An interleaved track without
			// automatic interleaving gets no suffix here, not even the SSRC.
			transportStr += JSON.concat("", -16 - 30)+this.rtpOutPortNum+(this.isRTCP()?""+this.rtcpOutPortNum:"")+ssrcStr;
		}
		else if (!interleaved)
		{
			String host = this.getStream().getRTSPConnectionIpAddress();
			// The RTSP connection address is used unless it is null or equals one specific value,
			// in which case the track host is used.
			if(host==null)
				host = getHost();
			else if(host.equals(JSON.concat("", 29 * 31)))
				host = getHost();
			
			int rtpInPort = this.getRTPInPortNum();
			// Reports the local port pair reserved by setup, leaving out the RTCP port when RTCP
			// is off.
			transportStr += JSON.concat("", 682 / 163)+host+JSON.concat("", 41 - -17)+rtpInPort+(this.isRTCP()?""+this.getRTCPInPortNum():"")+ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith(5 * 61, "")+transportStr);
		
		return transportStr;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean ret = false;
		synchronized(stream.getStreamLock())
		{
			ret = interleaved;
		}
		return ret;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		// Passes this track along so the stream can tell which track reached the timecode.
		stream.checkSendMetadata(timecode, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
	
	public int getBitrate()
	{
		// A positive per-type MPEG-TS bitrate on the stream overrides the stored value. For
		// example, stored 128000 with an audio setting of 96000 gives 96000, and with a setting of
		// 0 gives 128000.
		int ret = bitrate;
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (this.isAudio())
			{
				int k = rtpStream.getMPEGTSAudioBitrate();
				if (k > 0)
					ret = k;
			}
			else if (this.isVideo())
			{
				int k = rtpStream.getMPEGTSVideoBitrate();
				if (k > 0)
					ret = k;
			}
		}
		
		return ret;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public InetSocketAddress getRTPOutAddress()
	{
		// Built from the stream's out host, not the track override from getOutHost. The result
		// stays null and is retried on later calls while the out port is not positive.
		if (rtpOutAddress == null)
		{
			String hostOut = getRTPStream().getOutHost();
			int portOut = getRTPOutPortNum();
			if (portOut > 0)
				rtpOutAddress = new InetSocketAddress(hostOut, portOut);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String hostOut = getRTPStream().getOutHost();
			int portOut = getRTCPOutPortNum();
			if (portOut > 0)
				rtcpOutAddress = new InetSocketAddress(hostOut, portOut);
		}
		return rtcpOutAddress;
		
	}
	
	
	/**
	 * Sends an RTP message, interleaved on the output stream or over the RTP port.
	 */
	public void sendRTPMessage(OutputStream wmsOutputStream, byte[] data, int offset, int size)
	{
		// Interleaved packets are framed with a 4-byte header: 0x24, a channel byte taken from the
		// low 7 bits of the RTP out port number, and the payload size in two bytes. The header and
		// payload are then written to the stream.
		if (interleaved)
		{
			try
			{
				byte[] p = new byte[4];
				p[0] = (byte)0x24;
				p[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, p, 2, 2);
				wmsOutputStream.write(p, 0, p.length);
				wmsOutputStream.write(data, offset, size);
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith(28 + 91, "")+e.toString());
				// After the first failure is logged, later failures are silent until the next
				// bind.
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			// With no out address the packet is not sent over UDP.
			InetSocketAddress rtpSock = getRTPOutAddress();
			if (rtpSock != null)
				getRTPPort().sendResponse(data, offset, size, rtpSock);
		}
		
		// Both counters add size whether the write succeeded, failed or was skipped.
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		IMediaStream stream = this.stream.getStream();			
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(size, 1);
	}
	
	/**
	 * Sends an RTCP message, interleaved on the output stream or over the RTCP port.
	 */
	public int sendRCTPMessage(OutputStream wmsOutputStream, byte[] data, int offset, int size)
	{
		// Same framing as sendRTPMessage, but on the RTCP channel.
		int bytesSent = 0;
		if (interleaved)
		{
			try
			{
				byte[] p = new byte[4];
				p[0] = (byte)0x24;
				p[1] = (byte)(rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, p, 2, 2);
				wmsOutputStream.write(p, 0, p.length);
				wmsOutputStream.write(data, offset, size);
				// Only a successful interleaved write is counted, including its header: a 100-byte
				// packet returns 104. The UDP path always returns 0.
				bytesSent += p.length + size;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith(15 * 41, "")+e.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpSock = getRTCPOutAddress();
			if (rtcpSock != null)
				getRTCPPort().sendResponse(data, offset, size, rtcpSock);
		}

		// The counters add size even when nothing was sent.
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		IMediaStream stream = this.stream.getStream();			
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		
		return bytesSent;
	}

	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public void setPublishVideoCodecId(int val)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(val);
		}		
	}

	public void setPublishAudioCodecId(int val)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(val);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String url)
	{
		rtspSetupUrl = url;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}

	
}
