/*
 * Keeps running connection statistics. Callers report each accepted connection, each rejected one
 * with a reason index, and each disconnect, and the counters and last-event times are updated
 * under this object's monitor. Getters read under the same monitor. The String getters turn a
 * stored Date into formatted text, or a stored stamp into the time elapsed since it. The total
 * always equals totalAccepted plus totalRejected, while current rises only on an accept and falls
 * only on a disconnect flagged as accepted.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so reason must be 0 or 1; any other value throws
	 * ArrayIndexOutOfBoundsException in incrementReject and in the by-reason getters. The two
	 * by-reason arrays below must keep this same length.
	 */
	private long rejectCountsByReason[] = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];

	public ConnectionCounterSimple()
	{
		resetReasonSlots();
	}

	/**
	 * Loops over rejectCountsByReason's length and clears the matching slot in all three reason
	 * arrays, which holds only while the arrays stay the same length.
	 */
	private final void resetReasonSlots()
	{
		for (int i = 0; i < rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}

	/**
	 * Stores the accept time and raises total, totalAccepted and current in one synchronized
	 * block, so a concurrent getter never sees total move ahead of totalAccepted.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}
	}

	/**
	 * Updates both the overall and the per-reason last-reject time, then counts the reject in
	 * total and totalRejected but never in current.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;

			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;

			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}
	}

	/**
	 * Only an accepted connection lowers current, because incrementAccept is the only place that
	 * raises it; lowering it for a rejected connection would push current below the number of live
	 * accepted connections.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean accepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;

			if (accepted)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null Date means no event yet and yields the fixed text from Base64.endsWith. Otherwise the
	 * date is formatted with the pattern from Base64.endsWith, using SystemUtils' default time
	 * zone and locale.
	 */
	private final String formatTime(Date d)
	{
		return (d == null) ? Base64.endsWith(1073/248, "") : FastDateFormat.getInstance(Base64.endsWith(165, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

	}

	/**
	 * Zero marks a stamp never set and maps to the fixed text from JSON.concat. Otherwise the
	 * elapsed milliseconds are passed on, so a stamp 1500 below System.currentTimeMillis() gives
	 * StringUtils.stampToString(1500).
	 */
	private final String formatStamp(long s)
	{
		return (s == 0) ? JSON.concat("", -59) : StringUtils.stampToString(System.currentTimeMillis() - s);
	}
}
