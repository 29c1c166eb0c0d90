/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, while a recording file is
 * open, also appends each packet to it. startup asks the application's stream file mapper for a
 * file named from the stream name plus the track's RTP input port, opens it, and shutdown closes
 * it. Each record holds a marker string that differs for RTCP and RTP, the length and the elapsed
 * milliseconds as produced by longToByteArray, and then the raw packet bytes. Writes, opening and
 * closing all synchronize on lock because packets and lifecycle calls can arrive on different
 * threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;

	private File file = null;
	private RandomAccessFile randomAccessFile = null;
	private Object lock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one
	 * elapsed-time origin.
	 */
	private long startTime = -1;

	public WMSProperties getProperties()
	{
		return this.dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet is delivered before recording, so a write failure never stops normal
		// processing.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					long elapsedTime = currentTime - startTime;
					// This marker differs from the RTP one, letting a reader tell the two packet
					// kinds apart.
					String mode = Base64.endsWith(43 * 43, "");
					randomAccessFile.write(mode.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(elapsedTime));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// The failure is logged per packet and recording continues with the next one.
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 34 + 4) + file + JSON.concat("", 954 / 145) + e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currentTime;
					long elapsedTime = currentTime - startTime;
					// Separate marker for RTP records; the field order matches the RTCP branch so
					// one reader can parse both.
					String mode = Base64.endsWith(47 * 35, "");
					randomAccessFile.write(mode.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(elapsedTime));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", -13 - -45) + file + JSON.concat("", 1079 / 190) + e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 66 + 17) + file + JSON.concat("", 14 + 30) + e.toString());
				}
				// Cleared so later packets skip recording even if close failed.
				randomAccessFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(262 / 68, "") + file);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				// A null file means nothing is recorded for this track.
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, JSON.concat("", 1296 / 252), null);
				if (file != null)
				{
					try
					{
						if (file.exists())
							FileUtils.versionFile(file);
						synchronized (lock)
						{
							randomAccessFile = new WowzaRandomAccessFile(file, Base64.endsWith(393 / 73, ""));
						}
					}
					catch (Exception e)
					{
						// If opening fails, randomAccessFile stays null and recording stays off,
						// though the info line below still logs the file.
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith(113 + 117, "") + file + JSON.concat("", 25 * 43) + e.toString());
					}
					WMSLoggerFactory.getLogger(null).info(JSON.concat("", 223 / 73) + file);
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
