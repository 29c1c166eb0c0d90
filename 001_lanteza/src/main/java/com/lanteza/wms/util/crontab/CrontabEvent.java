/*
 * Holds one crontab schedule as six CrontabField entries (minute, hour, day, month, year,
 * weekday), together with a target, an event handler and the last and next run times. start hands
 * the event to the shared CrontabTimer, but only once a handler is set, and stop removes it.
 * isMatch tests a time against the fields and records it in lastRun, refusing a second match
 * within the same minute. computeNextRunDelay walks the fields to find the next matching time,
 * stores it in nextRun and returns the wait in milliseconds. compareTo orders events by nextRun,
 * and events without one sort last.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable {

	private final static Class<CrontabEvent> logClass = CrontabEvent.class;
	/**
	 * Shared formatter, built once in the static block and used only to format times in debug
	 * output.
	 */
	public static DateTimeFormatter DT_FORMAT;
	/**
	 * Indexes into fields; computeNextRunDelay walks them from WEEKDAY down to MINUTE.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;

	private final static int FIELD_COUNT = 6;
	
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	/**
	 * Set to true only by computeNextRunDelay, when the computed run falls in an earlier year than
	 * now; nothing here resets it.
	 */
	private boolean expired = false;
	private String target = null;

	/**
	 * Slots stay null until setField fills them; isMatch and computeNextRunDelay dereference every
	 * slot, so all six must be set first.
	 */
	private CrontabField[] fields = new CrontabField[FIELD_COUNT];

	private ICrontabEventHandler eventHandler = null;
	
	private boolean debug = false;
	private String error = null;
	private int errorField = -1;

	/**
	 * Static and shared by all events: the first constructor call creates it, and start and stop
	 * go through CrontabTimer's static add and remove.
	 */
	private static CrontabTimer timer = null;

	static {
		int key = CommandInterfaceRequestEncoderStrings.key();
		DT_FORMAT = DateTimeFormat.forPattern(CommandInterfaceRequestEncoderStrings.decode(key * 5 % key != 0
				? LiveStreamRecorderBaseStrings.decode(112, "")
				: "", 44 + 40));
	}

	public CrontabEvent() {
		if (timer == null)
			timer = new CrontabTimer();
	}
	/**
	 * Without a handler this logs a debug message and returns false, so the event is never
	 * scheduled; otherwise it returns whatever CrontabTimer.add reports.
	 */
	public boolean start() {
		try{
			if(eventHandler==null){
				int key = CommandInterfaceRequestEncoderStrings.key();
				logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key * 4 % key != 0
						? LiveStreamRecorderBaseStrings.decode(74, "")
						: "", 63 * 33));
				return(false);
			}
			return(CrontabTimer.add(this));
		} catch(HaltException he) { return(false); }	
	}
	public void stop() {

		CrontabTimer.remove(this);
	}

	/**
	 * Day of month and weekday are alternatives, so either one matching is enough, while year,
	 * month, hour and minute must all match.
	 */
	public boolean isMatch(MutableDateTime dt) {
		boolean ret = false;

		if (fields[YEAR].isMatch(dt.getYear()))
			if (fields[MONTH].isMatch(dt.getMonthOfYear())) {
				if (fields[DAY].isMatch(dt.getDayOfMonth()) || fields[WEEKDAY].isMatch(dt.getDayOfWeek())) {
					if (fields[HOUR].isMatch(dt.getHourOfDay()) && fields[MINUTE].isMatch(dt.getMinuteOfHour())) {
						ret = true;
					}
				}
			}
		

		// Compares whole minutes since the epoch: 10:05:02 and 10:05:59 give the same number, so a
		// second check within that minute returns false.
		if(lastRun!=null){
			long ms1 = dt.getMillis() / 60000;
			long ms2 = lastRun.getMillis() / 60000;
			if(ms1==ms2){
				int key = CommandInterfaceRequestEncoderStrings.key();
				String matchedLabel = CommandInterfaceRequestEncoderStrings.decode(key * 5 % key == 0
						? ""
						: LiveStreamRecorderBaseStrings.decode(7, ""), 743 / 209);
				String lastRunStr = lastRun.toString(DT_FORMAT);
				int key1 = CommandInterfaceRequestEncoderStrings.key();
				logDebug(logClass, matchedLabel + lastRunStr
						+ CommandInterfaceRequestEncoderStrings.decode(key1 * 4 % key1 != 0
								? LiveStreamRecorderBaseStrings.decode(42, "") : "", -4 + 22)
						+ dt.toString(DT_FORMAT));
				return(false);
			}
		}
		// lastRun is updated even when the fields did not match, and it holds the caller's
		// MutableDateTime itself, so later changes to dt also change lastRun.
		lastRun = dt;

		int key = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key * 4 % key != 0
				? CommandInterfaceRequestEncoderStrings.decode("", 111)
				: "", 36 - -7)+lastRun.toString(DT_FORMAT));
		return(ret);
	}

	/**
	 * A fieldId outside 0..5 throws ArrayIndexOutOfBoundsException, which the HaltException
	 * handler does not catch.
	 */
	public void setField(int fieldId, CrontabField field) {
		try{
			fields[fieldId] = field;

		} catch(HaltException he) { return; }
	}

	public CrontabField getField(int fieldId) {
		try{
			return (fields[fieldId]);

		} catch(HaltException he) { return(null); }
	}

	public void setTarget(String target) {
		try{
			this.target = target;

		} catch(HaltException he) { return; }	
	}

	public String getTarget() {
		return (target);
	}

	public void setEventStr(String eventStr) {
		try{
			this.eventStr = eventStr;

		} catch(HaltException he) { return; }	
	}

	public String getEventStr() {
		return (eventStr);
	}

	public MutableDateTime getNextRun() {
		return (nextRun);
	}

	public MutableDateTime getLastRun() {
		return (lastRun);
	}

	public void setLastRun(MutableDateTime lastRun) {
		try{
			this.lastRun = lastRun;

		} catch(HaltException he) { return; }
	}

	public String getError() {
		return (error);
	}

	public void setError(String error) {
		try{
			this.error = error;

		} catch(HaltException he) { return; }
	}

	public int getErrorField() {
		return (errorField);
	}
	public void setErrorField(int errField) {
		try{
			this.errorField = errField;

		} catch(HaltException he) { return; }
	}
	/**
	 * Marks the current instant as the last run, which moves computeNextRunDelay's search one
	 * minute forward within that minute.
	 */
	public void setLastRun() {

		try{
			lastRun = MutableDateTime.now();

		} catch(HaltException he) { return; }
	}

	public void setDebug(boolean b) {
		try{
			debug = b;

		} catch(HaltException he) { return; }	
	}

	public boolean isDebugOn() {
		return (debug);
	}

	public void setEventHandler(ICrontabEventHandler eventHandler) {
		try{
			this.eventHandler = eventHandler;
			

		} catch(HaltException he) { return; }
	}

	public ICrontabEventHandler getEventHandler() {
		return (eventHandler);
	}

	

	public boolean isExpired() {
		return (expired);
	}

	/**
	 * An event with a nextRun sorts before one without it, and two events without one compare
	 * equal.
	 */
	public int compareTo(CrontabEvent o) {
		try{
			if(nextRun==null && o.getNextRun()==null)
				return(0);

			if(nextRun!=null && o.getNextRun()==null)
				return(-1);

			if(nextRun==null && o.getNextRun()!=null)
				return(1);

			return(nextRun.compareTo(o.getNextRun()));

		} catch(HaltException he) { return(0); }
	}

	/**
	 * Writes nothing unless debug is on; it then logs the event string, run times and target, and
	 * has each non-null field dump itself.
	 */
	public void dump() {
		if (debug) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key * 4 % key != 0
					? LiveStreamRecorderBaseStrings.decode(44, "")
					: "", -56 - 41));
			int key1 = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key1 * 2 % key1 == 0
					? ""
					: CommandInterfaceRequestEncoderStrings.decode("", 50), 52 + 11) + eventStr);
			int key2 = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key2 * 3 % key2 != 0
					? CommandInterfaceRequestEncoderStrings.decode("", 94) : "",
					1056 / 247) + (lastRun != null ? lastRun.toString() : lastRun));
			int key3 = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key3 * 2 % key3 == 0
					? ""
					: LiveStreamRecorderBaseStrings.decode(80, ""),
					102 + 82) + (nextRun != null ? nextRun.toString() : nextRun));
			int key4 = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key4 * 4 % key4 == 0
					? ""
					: CommandInterfaceRequestEncoderStrings.decode("", 122), 19 * 37) + target);

			Iterator<CrontabField> cfListIter = Arrays.asList(fields).listIterator();
			while (cfListIter.hasNext()) {
				CrontabField cf = cfListIter.next();
				if (cf != null)
					cf.dump();
			}
		}
	}
	
	/**
	 * Starts from the current minute and asks each field for its next allowed value, fills in the
	 * result and returns the delay, never negative.
	 */
	private final long computeNextRunDelay() {

		MutableDateTime now = MutableDateTime.now();

		int[] fieldIds = new int[]

		{ MINUTE, HOUR, DAY, MONTH, YEAR, WEEKDAY };

		int[] dtValues = new int[] { 0, 0, 0, 0, 0, 0 };

		MutableDateTime nextDateTime = null;


		MutableDateTime firstDateTime = now.copy();

		int key = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key * 4 % key == 0 ? ""
				: CommandInterfaceRequestEncoderStrings.decode("", 20), 277 / 52) + now.toString(DT_FORMAT));

		int key1 = CommandInterfaceRequestEncoderStrings.key();
		String lastRunLabel = CommandInterfaceRequestEncoderStrings.decode(key1 * 2 % key1 == 0 ? ""
				: CommandInterfaceRequestEncoderStrings.decode("", 53), 303 / 92);
		Long lastRunMinute = (lastRun == null ? null : lastRun.getMillis() / 60000);
		int key2 = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, lastRunLabel + lastRunMinute + CommandInterfaceRequestEncoderStrings.decode(key2 * 3 % key2 == 0 ? ""
				: LiveStreamRecorderBaseStrings.decode(111, ""), 19 * 13) + firstDateTime.getMillis() / 60000);


		// A run already happened in this minute, so the search starts at the next minute to avoid
		// firing twice.
		if ((lastRun != null) && (lastRun.getMillis() / 60000 == firstDateTime.getMillis() / 60000)) {
			firstDateTime.addMinutes(1);
		}

		// A second step forward happens only if the times still coincide and nextRun is also that
		// same minute.
		if ((lastRun != null) && (lastRun.getMillis() / 60000 == firstDateTime.getMillis() / 60000) && (nextRun != null)
				&& (lastRun.getMillis() / 60000 == nextRun.getMillis() / 60000)) {
			firstDateTime.addMinutes(1);
		}


		// Seeds each field's search with the calendar value of the start time, placed under the
		// field's own index.
		dtValues[MINUTE] = firstDateTime.getMinuteOfHour();
		dtValues[HOUR] = firstDateTime.getHourOfDay();
		dtValues[WEEKDAY] = firstDateTime.getDayOfWeek();
		dtValues[MONTH] = firstDateTime.getMonthOfYear();
		dtValues[YEAR] = firstDateTime.getYear();
		dtValues[DAY] = firstDateTime.getDayOfMonth();

		boolean fwdBump = false;
		boolean overflow;
		boolean more;
		int tmp;
		int tmp2;

		// walk from WEEKDAY (checked together with DAY), then YEAR down to MINUTE; stop at the first field that had to move forward or overflowed
		for (int k = fieldIds.length - 1; k >= 0; k--) {

			int nextFld = k;
			more = true;
			
			overflow = false;
			// Weekday is tried together with day of month: it counts as moved forward only if both
			// moved, and as overflowed only if both returned -1.
			if (k == 5) {
				tmp = fields[k].set(dtValues[k]);
				tmp2 = fields[2].set(dtValues[2]);

				if ((tmp != dtValues[k] && tmp2 != dtValues[2]))
					fwdBump = true;
				if ((tmp2 == -1) && (tmp == -1)) {
					overflow = true;
					fwdBump = true;
				}
			} else {
				// A returned value that differs from the input means the field had to move
				// forward; -1 means no allowed value was left in its range.
				tmp = fields[k].set(dtValues[k]);
				
				if (tmp != dtValues[k])
					fwdBump = true;
			
				if (tmp == -1) {
					overflow = true;
					fwdBump = true;
				}
			}

			// Once a higher field moves forward, every lower field is cleared so that it restarts
			// from its lowest value.
			if (fwdBump) {
				while (--k >= 0) {
					fields[k].clear();

					if (k == 5)
						fields[2].clear();
				}
				more = false;
			}
			// An overflow carries into the next higher fields until one of them increments without
			// returning -1 or YEAR is passed.
			if (overflow) {

				// carry into the higher fields for as long as they overflow too
				while (++nextFld <= 4) {
					if (nextFld == 5) {
						tmp = fields[nextFld].incrememnt();

						tmp2 = fields[2].incrememnt();

						if (tmp + tmp2 > -2)
							break;
						else
							continue;
					}

					tmp = fields[nextFld].incrememnt();

					if (tmp > -1)
						break;
				}
				more = false;
			}
			if (more == false)
				break;
		}

		// Builds the candidate time from the field values on the start time's zone, with seconds
		// and milliseconds set to zero.
		MutableDateTime next = firstDateTime.copy();
		next.setYear(fields[YEAR].get());
		next.setMonthOfYear(fields[MONTH].get());
		next.setDayOfMonth(fields[DAY].get());
		next.setMinuteOfHour(fields[MINUTE].get());
		next.setSecondOfMinute(0);
		next.setMillisOfSecond(0);
		// If the hour cannot be set on that date, for example a local time skipped by a clock
		// change, the following hour is used instead.
		try {
			next.setHourOfDay(fields[HOUR].get());
		} catch (IllegalArgumentException iae) {

			
			next.setHourOfDay(fields[HOUR].get() + 1);
		}

		// Keeps the day-of-month candidate before the weekday is applied, so the two can be
		// compared.
		MutableDateTime next_dom_next = (MutableDateTime) next.clone();
		
		next.setDayOfWeek(fields[WEEKDAY].get());

		// The earlier of the two candidates wins, matching isMatch's day-or-weekday rule.
		if (next_dom_next.isBefore(next))
			next = next_dom_next;

		// A result in an earlier year than now means the schedule cannot fire again, so the event
		// is flagged expired and a warning is logged.
		if (next.getYear() < now.getYear()) {
			expired = true;
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int expiredKey = CommandInterfaceRequestEncoderStrings.key();
			logger.warn(CommandInterfaceRequestEncoderStrings.decode(expiredKey * 5 % expiredKey == 0
					? ""
					: LiveStreamRecorderBaseStrings.decode(70, ""), 3 + 13) + eventStr);
		}
		nextRun = next;
		
		long ms = next.getMillis() - now.getMillis();
		
		
		// Only for every-hour schedules: if the zone offset shrinks between now and next, the
		// difference is applied to the delay and to nextRun. Example: offsets 7200000 and 3600000
		// give offsetMillis -3600000, so both move one hour earlier.
		if(fields[HOUR].isAllValues()){
			
		int nowOffset = now.getZone().getOffset(now.getMillis());
		int nextOffset = next.getZone().getOffset(next.getMillis());
		
		if(nowOffset>nextOffset){
			int offsetMillis = nextOffset-nowOffset;
			int dstKey = CommandInterfaceRequestEncoderStrings.key();
			logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(dstKey * 5 % dstKey != 0
					? LiveStreamRecorderBaseStrings.decode(74, "")
					: "", -42 - 1) + offsetMillis);
			ms += offsetMillis;
			nextRun.addMillis(offsetMillis);
		}
		}
		
		int key3 = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key3 * 2 % key3 != 0
				? CommandInterfaceRequestEncoderStrings.decode("", 125)
				: "", -28 + 88) + now.toString(DT_FORMAT));
		int key4 = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key4 * 5 % key4 == 0 ? ""
				: LiveStreamRecorderBaseStrings.decode(50, ""), 555 / 181) + nextRun.toString(DT_FORMAT));
		int key5 = CommandInterfaceRequestEncoderStrings.key();
		logDebug(logClass, CommandInterfaceRequestEncoderStrings.decode(key5 * 2 % key5 == 0 ? ""
				: CommandInterfaceRequestEncoderStrings.decode("", 55), 48 - 44) + ms);
		
		
		// A time that is already due gives zero rather than a negative delay.
		if (ms < 0)
			ms = 0;

		return (ms);
	}

	/**
	 * Logs at info level with a fixed prefix, and only when debug is on.
	 */
	private final void logDebug(Class clazz, String msg) {
		if (debug) {
			WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
			int key = CommandInterfaceRequestEncoderStrings.key();
			logger.info(CommandInterfaceRequestEncoderStrings.decode(key * 5 % key == 0 ? ""
					: CommandInterfaceRequestEncoderStrings.decode("", 3), -13 - -19) + msg);
		}
	}

	/**
	 * Delegates to the typed compareTo; an argument that is not a CrontabEvent throws
	 * ClassCastException, which is not caught here.
	 */
	@Override
	public int compareTo(Object o) {

		try{
			return (compareTo((CrontabEvent) o));
		} catch(HaltException he) { return(0); }
	}
}
