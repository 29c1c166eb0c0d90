/*
 * Idle check for RTSP sessions. It prefers a per-session timeout taken from the RTP session over
 * the vhost's RTP idle frequency, then counts a both-idle event and fires it through the filter
 * chain once that timeout has passed since the last activity.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved; the lookup below repeats on each call while this stays negative
	 * and stops once a value of 0 or more is stored.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long time)
	{
		try
		{
			if (sessionHolder.vhost==null)
				return;
			
			if (sessionIdleTimeout<0)
			{
				RtmpSessionInfo rtmpSession = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.concat("", -57-14));
				if (rtmpSession!=null)
				{
					String sessionKey = rtmpSession.getRTSPSessionId();
					if (sessionKey!=null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionKey);
						if (rtpSession!=null)
						{
							int sessionTO = rtpSession.getIdleFrequency();
							if (sessionTO >= 0)
								sessionIdleTimeout = sessionTO;
						}
					}
					
				}
				
			}

			long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive per-session value overrides: with a vhost default of 60000, a stored
			// 15000 gives 15000, and a stored 0 keeps 60000.
			if (sessionIdleTimeout>0)
				idleTimeout=sessionIdleTimeout;

			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleTimeout <= 0 || lastIOTime == 0 || time - lastIOTime < idleTimeout)
				return;

			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.concat("", -37-45) + e.toString());
		}

	}

}
