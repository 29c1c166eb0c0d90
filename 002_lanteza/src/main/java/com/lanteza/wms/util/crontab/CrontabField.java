/*
 * Turns one schedule field spec into either an all-values flag or a sorted list of integers, then
 * walks that list with a cursor. init splits the spec into parts. Each part may carry a "/step",
 * may be an "a-b" range or may be a single number. Month and weekday names are first replaced by
 * numbers from the default locale. Month numbers are stored 0-based and weekday numbers 1-based.
 * isMatch tests whether a value is in the list, while set, incrememnt, get, reset and clear share
 * index and current to step through the allowed values.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	static private final Class<CrontabField> ownClass = CrontabField.class;
	private static final String[] labels = {Base64.endsWith(515 / 160,""),JSON.concat("",117 - 84),JSON.concat("",47 * 53),JSON.concat("",605 / 163),JSON.concat("",109 / 33),JSON.concat("",942 / 191)};
	
	public static final int MINUTE_FIELD=0;
	public static final int HOUR_FIELD=1;
	public static final int DAY_FIELD=2;
	public static final int MONTH_FIELD=3;
	public static final int WEEKDAY_FIELD=4;
	public static final int YEAR_FIELD=5;
	
	public static final int MAX_FIELDS = 6;
	
	private static final int[] maxValues = {};
	private static final int[] defaultValues = {};
	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	
	private String spec;
	private boolean allValues=false;
	
	/**
	 * type selects the field kind and indexes labels. index is the cursor into values, with -1
	 * meaning cleared or past the end. current is the running value when every value is allowed.
	 */
	private int type,index=0,current=-1;
	private ArrayList<Integer> values=null;
	
	private boolean debug=false;
	
	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	/**
	 * Must run before any other method, because type and values are set only here. A null or empty
	 * spec means all values.
	 */
	public void init(int type, String s)
	{
		loadMonthAndWeekdayNames();
		this.type = type; 
		if (s != null && s.length() > 0)
		{
			spec = s;
			logDebug(Base64.endsWith(46 - 16,"")+spec);
			if (s.equals(""))
				allValues = true;
			else
			{
				values = new ArrayList<Integer>();
				if (type == MONTH_FIELD)
					s = replaceMonthNames(spec);
				else if (type == WEEKDAY_FIELD)
					s = replaceWeekdayNames(spec);
				
				String[] parts = s.split("");
				for(int i=0;i<parts.length;i++)
				{
					// check for increment
					int increment=0;
					String field = parts[i];
					// For "10-20/5" the step is 5 and the part left to parse is "10-20". A
					// non-numeric step makes Integer.valueOf throw NumberFormatException to the
					// caller.
					int incPos = parts[i].indexOf('/');
					if (incPos > -1)
					{
						increment = Integer.valueOf(parts[i].substring(incPos+1));
						field = parts[i].substring(0, incPos);
					}
					
					if (field.contentEquals("") && increment != 0)
					{
						// use increment value to fill all fields in range
						int incValues[] = generateValues(type, increment);
						for(int j=0;j<incValues.length;j++)
							values.add(incValues[j]);
					}
					else if (isRange(field))
					{
						// create values for range spec
						int rangeValues[] = parseRange(field,increment);
						if (rangeValues != null)
						{
							for(int j=0;j<rangeValues.length;j++)
								values.add(rangeValues[j]);
						}
					}
					// single value, just add to values list 
					else
					{
						// A single month number is shifted down, so 3 is stored as 2. A weekday
						// number is shifted up, so 0 is stored as 1.
						int val = Integer.valueOf(field);
						if (type == MONTH_FIELD)
							val--;
						else if (type == WEEKDAY_FIELD)
							val++;
						values.add(val);
					}
				}
				values.trimToSize();
				// Sorting lets set() take the first value that is at least its target.
				Collections.sort(values);
			}
		}
		else
		{
			allValues = true;
			spec = "";
		}
	}
	
	public boolean isAllValues()
	{
		return allValues;
	}
	
	public boolean isMatch(int val)
	{
		boolean ret = false;
		if (!allValues)
		{
			Iterator<Integer> i = values.listIterator();
			while (i.hasNext())
			{
				// The Integer is unboxed here, so this is a numeric comparison, not a reference
				// comparison.
				if (i.next() == val)
				{
					ret = true;
					break;
				}
			}
		}
		else
			ret =true;
		
		
		return ret;
	}
	
	/**
	 * Moves the cursor to the smallest allowed value that is at least val and returns it. With
	 * values [0,15,30,45], set(20) returns 30 at index 2, and set(50) returns -1 with index -1.
	 * Once index is -1, this returns -1 until reset() or get() rewinds it.
	 */
	public int set(int val)
	{
		logDebug(Base64.endsWith(65 - 1,"")+labels[type]);
		int ret = -1;
		if (index == -1)
		{
			ret = -1;
		}
		else if (!allValues)
		{
			index = -1;
			for(int i=0;i<values.size();i++)
			{
				int v = values.get(i);
				if (v >= val)
				{
					ret = v;
					index = i;
					break;
				}
			}
		}
		else
		{
			ret = val;
			index = 0;
			current = val;
		}
		
		logDebug(JSON.concat("",539 / 85)+val+JSON.concat("",23 * 5)+ret);
		return ret;
	}
	
	/**
	 * Advances the cursor and returns the new index, or -1 past the end. With values [0,15,30,45]
	 * at index 3, the next step gives -1.
	 */
	public int incrememnt()
	{
		logDebug(Base64.endsWith(13 * 33,"")+labels[type]);
		if (allValues)
		{
			current++;
			if (current > maxValues[type])
				index = -1;
			else
				index = current;
		}
		else
		{
			index++;
			if (index >= values.size())
				index = -1;
		}
		
		logDebug(JSON.concat("",108 + 85)+index);
		return index;
	}
	
	public int reset()
	{
		logDebug(Base64.endsWith(9 * 57,"")+labels[type]);
		return defaultValue();
	}
	
	public void clear()
	{
		logDebug(Base64.endsWith(290 / 51,"")+labels[type]);
		index = -1;
	}
	
	/**
	 * When the cursor is -1, defaultValue() is returned, and that call also rewinds index to 0.
	 */
	public int get()
	{
		int ret = -1;
		if (index == -1)
			ret = defaultValue();
		else if (allValues)
			ret = current;
		else
			ret = values.get(index);
		
		return ret;
	}
	
	public void dump()
	{
		if (debug)
		{
			String fieldLabel=labels[type] + JSON.concat("",90 - 81);
			if (allValues)
				fieldLabel += "";
			else
			{
				Iterator<Integer> v = values.listIterator();
				while (v.hasNext())
					fieldLabel += v.next()+"";
			}
			WMSLoggerFactory.getLogger(ownClass).info(fieldLabel);
		}
	}
	
	private final String replaceMonthNames(String s)
	{
		String ret = s.toLowerCase();
		// The spec is lowercased to match the lowercased names. "jan-mar" becomes "1-3", which
		// later shifts to 0..2.
		for(int m=0;m<12;m++)
			ret = ret.replace(shortMonths[m], Integer.toString(m+1));
		return ret;
	}

	private final String replaceWeekdayNames(String s)
	{
		String ret = s.toLowerCase();
		// Weekday names sit at positions 1..7 and become 0..6; init then stores them as 1..7.
		for(int m=1;m<=7;m++)
			ret = ret.replace(shortWeekdays[m], Integer.toString(m-1));
		return ret;
	}
	
	private final boolean isRange(String s)
	{
		boolean ret = false;
		int rangeIndex = s.indexOf('-');
		// The dash needs at least one character on each side, so "-5" and "5-" fall through to
		// single-value parsing.
		if (rangeIndex > 0 && rangeIndex < s.length()-1)
			ret = true;
		return ret;
	}
	
	private final int[] parseRange(String s, int increment)
	{
		int rvals[] = null;
		
		int start =0, end = 0;
		
		int rangeIndex = s.indexOf('-');
		if (rangeIndex > 0 && rangeIndex < s.length()-1)
		{
			start = Integer.valueOf(s.substring(0,rangeIndex));
			end = Integer.valueOf(s.substring(rangeIndex+1));
			if (type == MONTH_FIELD)
			{
				start--;
				end--;
			}
			else if (type == WEEKDAY_FIELD)
			{
				start++;
				end++;
			}
			if (increment == 0)
				increment = 1;
			
			// The count is 1+(end-start)/step. For minutes "10-20/5" that is 3 values: 10, 15 and
			// 20. A reversed range gives an empty array, or a NegativeArraySizeException when end
			// is more than one step below start.
			rvals = new int[1+(end - start)/increment];
			for(int j=0;j<rvals.length;j++)
				rvals[j] = start+(j*increment);
		}
		
		return rvals;
	}
	
	private final int[] generateValues(int type, int increment)
	{
		boolean found = false;
		
		int start=0,end=0;
		int vals[] = null;
		
		switch (type)
		{
			case MINUTE_FIELD:
			{
				found = true;
				start = 0;
				end = 59;
				break;
			}
			case HOUR_FIELD:
			{
				found = true;
				start = 0;
				end = 23;
				break;
			}
			case DAY_FIELD:
			{
				found = true;
				start = 1;
				end = 31;
				break;
			}
			case MONTH_FIELD:
			{
				found = true;
				start = 0;
				end = 11;
				break;
			}
			case WEEKDAY_FIELD:
			{
				found = true;
				start = 1;
				end = 7;
				break;
			}
			case YEAR_FIELD:
			{
				found = true;
				start = Calendar.getInstance().get(Calendar.YEAR);
				// The year range covers the current year and the ten years after it.
				end = start+10;
				break;
			}
		}
		
		if (found)
		{
			// For minutes with step 15, 1+59/15 is 4, which gives 0, 15, 30 and 45.
			vals = new int[1+(end - start)/increment];
			for(int j=0;j<vals.length;j++)
				vals[j] = start+(j*increment);
		}
		
		return vals;
	}
	
	/**
	 * Returns the current year, the per-type default or the smallest listed value, and rewinds the
	 * cursor to 0 in every case.
	 */
	private final int defaultValue()
	{
		int ret = -1;
		if (allValues)
		{
			if (type == YEAR_FIELD)
				ret = Calendar.getInstance().get(Calendar.YEAR);
			else
				ret = defaultValues[type];
		}
		else
			ret = values.get(0);
		index = 0;
		return ret;
	}
	
	private final void loadMonthAndWeekdayNames()
	{
		// The names come from the default locale, so the month and weekday names accepted depend
		// on where the code runs.
		shortMonths = (new DateFormatSymbols()).getShortMonths();
		for(int i=0;i<12;i++)
			shortMonths[i] = shortMonths[i].toLowerCase();
		
		shortWeekdays = (new DateFormatSymbols()).getShortWeekdays();
		for(int i=0;i<shortWeekdays.length;i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	
	private final void logDebug(String text)
	{
		if (debug)
			WMSLoggerFactory.getLogger(ownClass).info(JSON.concat("",63 - 30)+text);
	}
}
