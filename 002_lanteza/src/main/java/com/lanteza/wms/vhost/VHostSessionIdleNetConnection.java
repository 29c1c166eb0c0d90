/*
 * Idle tick for INetConnection sessions: it runs the connection's idle handling when due, then has
 * the connection check its ping timeout and its last idle ping.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long time)
	{
		try
		{
			INetConnection urlConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.endsWith(-3-57, ""));
			if (urlConnection.getIdleHandler() != null)
			{
				// Elapsed time counts only from the last both-idle time, not from I/O, and doIdle
				// runs only when an idle handler is set.
				long lastIOTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if (time - lastIOTime >= urlConnection.getIdleFrequency())
				{
					urlConnection.doIdle();
				}
			}
			urlConnection.checkPingTimeout();
			urlConnection.checkLastIdlePing();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.concat("", 34-14) + e.toString());
		}
	}

}
