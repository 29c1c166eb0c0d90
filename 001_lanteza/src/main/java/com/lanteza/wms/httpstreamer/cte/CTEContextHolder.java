/*
 * Sends byte buffers as RTMP response messages over one MINA session, reusing the single
 * RtmpResponseMessage held by the response. write sends one buffer at once, while bufferContent
 * appends buffers to the message body and flushContent later sends the whole body. close sends an
 * empty body. write and flushContent raise the session's IO counter by the content length after
 * sending, and the ordering compares only the current flag.
 */
package com.lanteza.wms.httpstreamer.cte;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.io.OutputStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class CTEContextHolder implements Comparable{

	/**
	 * Target of every send; also read for its RtmpSessionInfo attribute and its remote address.
	 */
	private IoSession session = null;
	
	// true if there is a pending current request for this session
	private boolean current = false;
	
	/**
	 * Its RTMP message is cleared and refilled for each send rather than rebuilt.
	 */
	private HTTPResponse response = null;
	private int count = 0;
	
	/**
	 * True from the first bufferContent until the next flush or reset; tells bufferContent whether
	 * to clear the old body first.
	 */
	private boolean contentBuffered = false;

	private static final Class<CTEContextHolder> holderClass = com.lanteza.wms.httpstreamer.cte.CTEContextHolder.class;

	public CTEContextHolder(IoSession session, HTTPResponse response)
	{
		this.session = session;
		this.response = response;
	}

	public boolean isCurrent()
	{
		return current;
	}

	public void setIsCurrent(boolean b)
	{
		current = b;
	}
	
	/**
	 * Writes b.array(), the whole backing array, whatever the buffer's position and limit.
	 * Failures are only logged with toString, so callers are not told.
	 */
	public void write(ByteBuffer b)
	{
		RtmpResponseMessage rrm = response.getRTMPResponse();
		
		rrm.clearBody();
		
		OutputStream os = rrm.getOutputStream();

		try
		{
			os.write(b.array());
			// The counter update runs only if session.write did not throw, and the cast expects
			// the attribute to be an RtmpSessionInfo.
			session.write(rrm);
			// update send stats 
			int seed = LiveStreamRecorderBase$1.regionMatches();
			((RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(33 * 13,
					seed * 2 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 101)))).getServerHandler().getIoPerformanceCounter().incrementMessagesOut(rrm.getContentLength());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(holderClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(28 - 18,
					seed * 2 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(94, "") : "");
			String description = toString();
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(prefix + description + LiveStreamRecorderBase$1.regionMatches(-54 - 7,
					seed2 * 5 % seed2 == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(100, ""))
					+ e.toString());
		}

	}
	
	/**
	 * Two 100-byte buffers in a row give a 200-byte body: the first call clears the old body, and
	 * the second only appends.
	 */
	public void bufferContent(ByteBuffer b)
	{
		if (!contentBuffered)
			resetBuffer();
		
		RtmpResponseMessage rrm = response.getRTMPResponse();
		
		// Set before the write, so a failed write still makes the next call append rather than
		// clear.
		contentBuffered=true;
		
		try
		{
			OutputStream os = rrm.getOutputStream();
			os.write(b.array());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(holderClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(11 * 43,
					seed * 5 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 16));
			String description = toString();
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(prefix + description + LiveStreamRecorderBase$1.regionMatches(12 - 51,
					seed2 * 3 % seed2 != 0
					? LiveStreamRecorderBase$1.regionMatches(60, "")
					: "") + e.toString());
		}
	}
	
	private final void resetBuffer()
	{
		response.getRTMPResponse().clearBody();
		contentBuffered=false;
	}
	
	/**
	 * The body is sent but not cleared; clearing the flag makes the next bufferContent clear it. A
	 * failing counter lookup here throws to the caller.
	 */
	public void flushContent()
	{
		RtmpResponseMessage rrm = response.getRTMPResponse();
		
		session.write(rrm);
		contentBuffered=false;
		int seed = CommandInterfaceRequestEncoder$1.replace();
		((RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 61), -50 - -3))).getServerHandler().getIoPerformanceCounter().incrementMessagesOut(rrm.getContentLength());
	}
	
	/**
	 * Sends an empty message and updates neither the counter nor contentBuffered.
	 */
	public void close()
	{
		RtmpResponseMessage rrm = response.getRTMPResponse();
		rrm.clearBody();
		
		session.write(rrm);
	}
	
	public IoSession getIoSession()
	{
		return session;
	}
	
	/**
	 * Used as the session description in log messages.
	 */
	@Override
	public String toString()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		return CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(38, ""), 27 * 43)+getIoSession().getRemoteAddress();
	}
	
	/**
	 * Holders with equal flags compare as 0, and a current holder is greater, so a sort puts
	 * non-current holders first.
	 */
	public int compareTo(CTEContextHolder c)
	{
        if (c.current==current)
        	 return 0;
        if (current)
        	return 1;
        return -1;
	}
	
	@Override
	public int compareTo(Object o)
	{
		// Casts, so any argument that is not a CTEContextHolder throws ClassCastException.
		return compareTo((CTEContextHolder)o);
	}
}
