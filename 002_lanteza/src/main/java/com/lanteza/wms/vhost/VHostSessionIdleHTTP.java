/*
 * Idle check for HTTP sessions: once the vhost keep-alive timeout has passed since the later of
 * the last I/O time and the last both-idle time, it counts a both-idle event and fires it through
 * the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long time)
	{
		try
		{
			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// With timeout 30000 and last activity at 100000, the event fires from 130000 on; a
			// timeout of 0 or less disables the check.
			if (idleTimeout <= 0 || lastIOTime == 0 || time - lastIOTime < idleTimeout)
				return;

			sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
			sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.endsWith(11*9, "") + e.toString());
		}

	}

}
