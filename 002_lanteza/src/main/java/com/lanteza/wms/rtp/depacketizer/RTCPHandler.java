/*
 * Parses incoming RTCP compound packets for one RTP track and keeps the clock mapping that turns
 * RTP timestamps into stream milliseconds. handleRTCPPacket walks each sub-packet. Sender reports
 * feed setTimeSyncValues when the stream's AV sync method is 1, and SDES chunks are parsed into
 * maps and handed to registered listeners. Depacketizers call isTimeSyncReady before
 * convertTimeSyncTimecode, which relies on syncTime, syncTimecode and syncOffset set by the sync
 * methods. After parsing, a receiver report may be sent back to the sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * syncTime stays -1 until a sync method runs, and isTimeSyncReady treats that as not ready; a
	 * syncOffset of -1 tells convertTimeSyncTimecode to recompute it from syncTimecode.
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * syncWaitStart marks the first unready call so the RTCP wait limit can be timed; minTimecode
	 * is the smallest timecode passed to isTimeSyncReady.
	 */
	private long syncWaitStart = -1L;
	private long minTimecode = -1L;
	
	private long lastRRTime = -1L;
	private long lastSRTime = -1L;

	private RTPTrack rtpTrack = null;
	/**
	 * Holds the SR's RTP timestamp in a 32-bit rollover counter, so the value keeps growing across
	 * wraps.
	 */
	private RolloverLong lastRTPTimestamp = new RolloverLong(32);
	
	/**
	 * Limits the receiver-report info log to the first report this handler sends.
	 */
	private boolean reportLogPending = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	
	private boolean offsetWarningPending = true;
	private long localSsrc = 0;
	
	class RTCPTests
	{
		long ntpTime = 0;
		long rtpTime = 0;
		
		public RTCPTests(long ntpTime, long rtpTime)
		{
			this.ntpTime = ntpTime;
			this.rtpTime = rtpTime;
		}
	}

	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		// Random SSRC that identifies this receiver in its reports; only its low 4 bytes are
		// written.
		localSsrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a receiver report and sends it to socketAddress over the track's RTCP port. The
	 * header starts as an empty report: 0x80, type byte -55 (201 unsigned) and length word 1,
	 * meaning (1+1)*4 = 8 bytes. If the report handler fills a 24-byte report block at offset 8,
	 * the header becomes count 1 with length word 7, i.e. (7+1)*4 = 32 bytes.
	 */
	private final void sendRTCPReceiverReport(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int length, long sr_ssw)
	{
		try
		{
			long ssrc = 0;
			// The sender SSRC of the incoming packet is read only for the log line; packets
			// shorter than 8 bytes log 0.
			if (length >= 8)
				ssrc = BufferUtils.byteArrayToLong(data, dataOffset + 4, 4);
			
			RTPPort rtcpPort = rtpTrack.getRTCPPort();
			
			byte[] rtcprr = new byte[32];
			rtcprr[0] = -128;
			rtcprr[1] = -55;
			rtcprr[2] = 0;
			rtcprr[3] = 1;
			BufferUtils.longToByteArray(localSsrc, rtcprr, 4, 4);
			
			int rtcprrlen = 8;
			boolean fillOK = false;
			// When receiver reports are disabled or there is no report handler, the empty 8-byte
			// report is still sent.
			if (!receiverReportDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler reportHandler = depacketizer.getReceiverReportHandler();
				if (reportHandler != null)
				{
					fillOK = reportHandler.fillInRTCP(rtcprr, 8, sr_ssw);
				}
			}

			if (fillOK)
			{
				rtcprr[0] = -127;
				rtcprr[1] = -55;
				rtcprr[2] = 0;
				rtcprr[3] = 7;
				rtcprrlen += 24;
			}
	
			if (reportLogPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.endsWith(23 * 31, "") + ssrc + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + socketAddress + "");
				reportLogPending = false;
			}
			
			// Without an RTCP port nothing is sent, though the log flag has already been cleared.
			if (rtcpPort != null)
				rtcpPort.sendResponse(rtcprr, 0, rtcprrlen, socketAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.endsWith(63 * 3, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a compound RTCP packet, and the first call binds the track and reads settings.
	 * Receiver reports default to on, and to off for multicast RTP ports; depacketizer properties
	 * can override both that flag and receiverReportDisabled. Parse errors are logged and the
	 * receiver report is still attempted, with sr_ssw left at -1 unless an SR was read.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int length)
	{
		long sr_ssw = -1;
		
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.endsWith(-7 - 39, ""), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(Base64.endsWith(47 + 117, ""), receiverReportDisabled);
			}
		}
		
		try
		{
			rtpTrack.getRTPStream().touch();
			
			int offset = 0;
			while (true)
			{
				// Stop once less than a 4-byte sub-packet header remains.
				if (length - offset < 4)
					break;
				
				int ver = (data[dataOffset + offset + 0] & (1 << 5) - 1);
				int rtcptype = (int) (data[dataOffset + offset + 1] & (1 << 8) - 1);
				// The 16-bit length field counts 32-bit words minus one, so a field of 6 gives
				// (6+1)*4 = 28 bytes for this sub-packet.
				int rtcplen = ((data[dataOffset + offset + 2] & (1 << 8) - 1) << 8) + ((data[dataOffset + offset + 3] & (1 << 8) - 1) << 0);
				rtcplen += 1;
				rtcplen <<= 2;
	
				synchronized (rtpTrack.getRTPStream())
				{
					if (rtcptype == RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP timestamp at offset 8 is copied behind a zero byte so
						// BigInteger reads it as positive even when its top bit is set.
						byte[] ntp_ts_b = new byte[9];
						ntp_ts_b[0] = 0;
	
						System.arraycopy(data, dataOffset + offset + 8, ntp_ts_b, 1, 8);
						// The fraction word of the NTP timestamp, later handed to the
						// receiver-report handler.
						sr_ssw = BufferUtils.byteArrayToLong(data, dataOffset + offset + 8 + 4, 4);
						
						BigInteger ntp_ts_i = new BigInteger(ntp_ts_b);
						double ntp_ts = 0.0;
	
						// Dividing the 32.32 fixed-point value by 2^32 gives seconds: seconds 10
						// with fraction 0x80000000 is 10.5, which rounds to 10500 ms.
						ntp_ts = new BigDecimal(ntp_ts_i).divide(new BigDecimal(4294967296L)).doubleValue();
						long ntp_ts_ms = (long) Math.round(ntp_ts * 1000L);
						// The SR's RTP timestamp, paired with the NTP time as the sync point.
						long lastSR_ts = BufferUtils.byteArrayToLong(data, dataOffset + offset + 16, 4);

						lastRTPTimestamp.set(lastSR_ts);

						// setTimeSyncValues still ignores later SRs unless the stream resyncs on
						// SR.
						if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, ntp_ts_ms, lastRTPTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.endsWith(10 + 71, "") + rtpTrack.getTrackId() + Base64.endsWith(21 * 5, "") + ntp_ts_ms + JSON.concat("", 890 / 180) + lastRTPTimestamp.get());
					}
					else if (rtcptype == RTCPPACKETTYPE_SDES)
					{
						// The low five bits hold the number of SDES chunks.
						int sc = (int) (data[dataOffset + offset + 0] & (1 << 5) - 1);

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.concat("", -65 - -15) + sc);
						// p counts from the sub-packet start. Chunks begin after the 4-byte
						// header, each holding a 4-byte SSRC followed by items of type, length and
						// value.
						int p = 4;
						for (int i = 0; i < sc; i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(data, dataOffset + offset + p, 4);
							p += 4;
							
							Map<String, String> sdesMap = new HashMap<String, String>();
							Map<Integer, Integer> counterMap = new HashMap<Integer, Integer>();
							
							while (true)
							{
								int sdes_itemtype = BufferUtils.byteArrayToInt(data, dataOffset + offset + p, 1);
								p += 1;

								// Item type 0 ends the chunk, and p is padded to the next multiple
								// of 4 (13 becomes 16) so the next chunk's SSRC lines up.
								if (sdes_itemtype == 0)
								{
									if (p % 4 != 0)
										p += 4 - (p % 4);
									break;
								}

								// counterMap is created per chunk, so repeated item types within
								// one chunk get distinct keys.
								String itemKey = getSdesItemName(sdes_itemtype, counterMap);
								String itemValue = "";

								int sdes_itemlen = BufferUtils.byteArrayToInt(data, dataOffset + offset + p, 1);
								p += 1;

								if (sdes_itemlen > 0)
								{
									itemValue = BufferUtils.byteArrayToString(data, dataOffset + offset + p, sdes_itemlen);
									p += sdes_itemlen;
								}
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.concat("", 41 - -6) + itemKey + "" + itemValue);
								
								sdesMap.put(itemKey, itemValue);

								// Ends the item loop at the buffer end even if no terminating type
								// 0 was found.
								if (offset + p >= length)
									break;
							}
							
							notifyEventSDES(rtpTrack, ssrc, sdesMap);
						}
					}
				}

				// Advance by the declared length to the next sub-packet of the compound packet.
				offset += rtcplen;
	
				if (offset >= length)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith(893 / 134, "") + e.toString());
			e.printStackTrace();
		}
		
		if (isSendRTCPRR() && socketAddress != null)
			sendRTCPReceiverReport(socketAddress, rtpTrack, data, dataOffset, length, sr_ssw);
	}

	/**
	 * Maps an SDES item type to a key name; types outside 1..8 get a fallback name with the
	 * numeric type appended. The first item of a type keeps the plain name and records counter 0,
	 * the second gets 1 appended, and the third gets 2.
	 */
	final private String getSdesItemName(int sdes_itemtype, Map<Integer, Integer> counterMap)
	{
		String ret = JSON.concat("", 1221 / 234);
		switch(sdes_itemtype)
		{
			case 1: ret = Base64.endsWith(43 * 59, ""); break;
			case 8: ret = Base64.endsWith(33 * 37, ""); break;
			case 2: ret = JSON.concat("", 124 + 98); break;
			case 6: ret = Base64.endsWith(-33 - -57, ""); break;
			case 4: ret = Base64.endsWith(41 * 19, ""); break;
			case 3: ret = JSON.concat("", 727 / 133); break;
			case 5: ret = Base64.endsWith(81 + 2, ""); break;
			case 7: ret = Base64.endsWith(57 + 77, ""); break;
			default: ret = JSON.concat("", 703 / 111) + sdes_itemtype; break;
		}

		Integer key = Integer.valueOf(sdes_itemtype);
		Integer counter = counterMap.get(key);
		if (counter != null)
		{
			int c  = counter.intValue();
			c++;
			ret = ret + "" + c + "";
			counterMap.put(key, Integer.valueOf(c));
		}
		else
		{
			counterMap.put(key, Integer.valueOf(0));
		}
		return ret;
	}
	
	/**
	 * Anchors sync to the wall clock, so the given timecode maps to the current time in ms;
	 * syncOffset -1 makes the next conversion recompute it.
	 */
	public synchronized void setTimeSyncValuesNow(long currentTC)
	{
		this.syncTime = System.currentTimeMillis();
		this.syncTimecode = currentTC;
		this.syncOffset = -1;
	}
	
	/**
	 * Zeroes all three values, so convertTimeSyncTimecode returns the raw RTP timecode in ms:
	 * 16000 at 8000 Hz gives 2000.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long currentTC)
	{
		this.syncTime = 0;
		this.syncTimecode = 0;
		this.syncOffset = 0;
	}

	/**
	 * Keeps the first SR mapping, and later SRs replace it only when the stream resyncs on SR;
	 * syncTime keeps only the low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long syncTime, long currentTC)
	{
		if (this.syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.syncTime = syncTime & 0x1ffffffffL;
			this.syncTimecode = currentTC;
			this.syncOffset = -1;
		}
	}
	
	/**
	 * For non-SR sync methods it reports ready at once, first anchoring to the wall clock for
	 * method 2 or to raw timecodes for method 3. For SR sync it waits for a sender report. Once
	 * maxRTCPWaitTime ms have passed since the first waiting call, it falls back to method 3 with
	 * a warning; a limit of 0 or less waits without end.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long currentTC)
	{
		if (this.minTimecode == -1 || currentTC < this.minTimecode)
			this.minTimecode = currentTC;
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avsyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncTime == -1)
			{
				if (avsyncMethod == 2)
				{
					setTimeSyncValuesNow(currentTC);
				}
				else if (avsyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			
			return true;
		}
		
		boolean syncReady = syncTime != -1;
		if (!syncReady)
		{
			if (syncWaitStart == -1)
				syncWaitStart = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - syncWaitStart > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith(109 - 78, ""));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					syncReady = true;
				}
			}
		}
		return syncReady;
	}
	
	/**
	 * Maps an RTP timecode to ms as syncTime + currentTC*1000/clockRate -
	 * syncTimecode*1000/clockRate. For a clock of 8000, syncTimecode 16000 (offset 2000), syncTime
	 * 50000 and currentTC 24000, this gives 50000 + 3000 - 2000 = 51000. A clock rate of 0 or less
	 * is replaced by 1000, with a single warning.
	 */
	public synchronized long convertTimeSyncTimecode(long currentTC, long clockRate)
	{
		if (clockRate <= 0)
		{
			if (offsetWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.concat("", 33 * 13) + clockRate);
				offsetWarningPending = false;
			}
			clockRate = 1000;
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round(syncTimecode * 1000.0 / clockRate);
		
		// Integer division truncates toward zero, and currentTC*1000 must fit in a long.
		long timeMS = (currentTC * 1000) / clockRate;
		long timeMSAdj = this.syncTime + timeMS - this.syncOffset;
		return timeMSAdj;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy taken under the lock, so a listener may add or remove
	 * listeners during its callback.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap)
	{
		ArrayList<IRTCPEventNotify> l = null;
		synchronized(eventListeners)
		{
			l = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for(IRTCPEventNotify n : l)
		{
			n.onSDES(track, ssrc, sdesMap);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
