/*
 * Idle check for RTMP-style sessions that hands the work to the client's doIdle instead of firing
 * a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long time)
	{
		try
		{
			// The timeout is the client's idle frequency; a missing client ends in the catch as a
			// NullPointerException.
			long idleTimeout = sessionHolder.client.getIdleFrequency();
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleTimeout <= 0 || lastIOTime == 0 || time - lastIOTime < idleTimeout)
				return;

			sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.concat("", 36 - -26) + e.toString());
		}
		
		
	}

}
