/*
 * Runs one cron tick: each event is matched against one timestamp, each matching event that has a
 * handler is fired, and the run then reschedules itself for the start of the next minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> CLASS=CrontabRunnable.class;
	protected List<CrontabEvent> list;

	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	public void run()
	{
		boolean debug=false;
		MutableDateTime now=MutableDateTime.now();
		if (debug)
		{
			WMSLoggerFactory.getLogger(CrontabRunnable.CLASS).info(JSON.concat("", 420 / 113) + now.toString( CrontabEvent.DT_FORMAT ) );
		}
		for (CrontabEvent event:list)
		{
			// After the loop this holds the last event's flag, which alone decides whether the
			// delay is logged below.
			debug=event.isDebugOn();
			if (event.isMatch(now))
			{
				ICrontabEventHandler handler=event.getEventHandler();
				if (handler!=null)
					handler.onCronEvent(event);
			}
		}
		// delay until the start of the next minute
		MutableDateTime now2=MutableDateTime.now();
		long nowMillis=now2.getMillis();
		now2.minuteOfDay().roundFloor().addMinutes(1);
		// At 10:15:42.300 the floor is 10:15:00, plus one minute is 10:16:00, so next is 17700 ms.
		long next=now2.getMillis()-nowMillis;
		if (next < 0L)
		{
			WMSLoggerFactory.getLogger(CrontabRunnable.CLASS).warn(JSON.concat("", 61 * 21));
			next=1;
		}
		if (debug)
			WMSLoggerFactory.getLogger(CrontabRunnable.CLASS).info(JSON.concat("", 84 + 85) + next + JSON.concat("", 62 - -3));
		CrontabTimer.reschedule(next);
	}

}
