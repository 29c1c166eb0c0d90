package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	static private final Class<CrontabEvent> ownClass = CrontabEvent.class;
	
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.concat("",50 + 29));
	public static final int MINUTE=0;
	public static final int HOUR=1;
	public static final int DAY=2;
	public static final int MONTH=3;
	public static final int YEAR=4;
	public static final int WEEKDAY=5;
	
	private static CrontabTimer timer=null;
	
	private String eventStr=null;
	private MutableDateTime lastRun=null;
	private MutableDateTime nextRun=null;
	private boolean expired=false;
	private String target=null;
	private CrontabField[] fields = new CrontabField[CrontabField.MAX_FIELDS];
	
	private ICrontabEventHandler eventHandler;
	
	private boolean debug=false;
	
	public CrontabEvent()
	{
		if (timer == null)
			timer = new CrontabTimer();
	}
	
	/*
	 * start the event timer
	 */
	public boolean start()
	{
		boolean ret = false;
		if (eventHandler == null)
		{
			logDebug(ownClass,Base64.endsWith(16 - 39,""));
			return false;
		}
		else
		{
			ret = CrontabTimer.add(this);
		}
		
		return ret;
	}
	
	/*
	 * stop the event timer
	 */
	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	/*
	 * Is this event a match for the given date
	 * 
	 * @param now the date to compare the scheduled event to
	 */
	public boolean isMatch(MutableDateTime now)
	{
		boolean dateFieldMatch = false;
		
		if (fields[YEAR].isMatch(now.getYear()))
		{
			if (fields[MONTH].isMatch(now.getMonthOfYear()))
			{
				if (fields[DAY].isMatch(now.getDayOfMonth()) || fields[WEEKDAY].isMatch(now.getDayOfWeek()))
				{
					if (fields[HOUR].isMatch(now.getHourOfDay()))
					{
						if (fields[MINUTE].isMatch(now.getMinuteOfHour()))
							dateFieldMatch = true;
					}
				}
			}
		}
		
		
		if (lastRun != null && now.getMillis()/(60*1000) == lastRun.getMillis()/(60*1000))
		{
			// bail if last run is in the same minute
			logDebug(ownClass,Base64.endsWith(54 - 52,"") + lastRun.toString(DT_FORMAT) + Base64.endsWith(6 + 78,"")+now.toString(DT_FORMAT));
			return false;
		}		
		else
		{
			lastRun = now;
			logDebug(ownClass,Base64.endsWith(27 * 3,"")+lastRun.toString(DT_FORMAT));
			return dateFieldMatch;
		}
		
	}

	/*
	 * Set the field to use for event calculation
	 * 
	 * @param fieldId the ID of the field to set
	 * @param field field to set
	 */
	public void setField(int fieldId, CrontabField field)
	{
		fields[fieldId] = field;
	}
	
	/*
	 * get the field used for event calculation
	 * 
	 * @param fieldId id of the field to get
	 */
	public CrontabField getField(int fieldId)
	{
		return fields[fieldId];
	}
	
	/*
	 * set the event target
	 * 
	 * @param target event target to set
	 */
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	/*
	 * get the event target
	 */
	public String getTarget()
	{
		return target;
	}
	
	/*
	 * set the input string that came from the crontab file
	 * 
	 * @param eventStr file input string
	 */
	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}
	
	/*
	 * get the file input string
	 */
	public String getEventStr()
	{
		return eventStr;
	}
	
	/*
	 * get the next datetime to run this event
	 */
	public MutableDateTime getNextRun()
	{
		return nextRun;
	}
	
	/*
	 * get the last datetime this even ran
	 */
	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	/*
	 * set the last datetime for when this event ran
	 */
	public void setLastRun(MutableDateTime last)
	{
		this.lastRun = last;
	}
	
	/*
	 * set the last datetime for when this event ran to the current date/time
	 */
	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}
	
	/*
	 * set debug flag for this event
	 * 
	 * @param debug flag to enable/disable debug output
	 */
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	/*
	 * get the debug flag for this event
	 */
	public boolean isDebugOn()
	{
		return this.debug;
	}
	
	/*
	 * Set the event handler for event 
	 * 
	 * @param eventHandler
	 */
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	/*
	 * Get the event handler for this event 
	 * 
	 * @return the handler for this event
	 */
	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}
	
	/*
	 * Test to see if this event is expired
	 * 
	 * @return true if the event has expired
	 */
	public boolean isExpired()
	{
		return expired;
	}
	
	/*
	 * compare two CrontabEvent values in order to put them 
	 * in a sorted list of events
	 * 
	 * @return 0=equal, -1=this less e than, 1=this greater than e
	 */
	public int compareTo(CrontabEvent e)
	{
		if (nextRun == null && e.getNextRun() == null)
			return 0;
		else if (nextRun != null && e.getNextRun() == null)
			return -1;
		else if (nextRun == null && e.getNextRun() != null)
			return 1;
		else
			return nextRun.compareTo(e.getNextRun());
	}
	
	/*
	 * dump the contents of this event
	 */
	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(1151 / 168,""));
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(59 * 25,"")+eventStr);
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(33 + 78,"")+(lastRun!=null?lastRun.toString():lastRun));
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(339 / 55,"")+(nextRun!=null?nextRun.toString():nextRun));
			WMSLoggerFactory.getLogger(ownClass).info(JSON.concat("",11 * 11)+target);
			Iterator<CrontabField> scan = Arrays.asList(fields).listIterator();
			while (scan.hasNext())
				scan.next().dump();
		}
	}		
	
	private final void logDebug(Class cls, String text)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(JSON.concat("",105 + 96)+text);
	}
}
