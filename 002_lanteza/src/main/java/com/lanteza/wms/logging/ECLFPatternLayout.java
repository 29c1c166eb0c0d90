/*
 * A log4j PatternLayout that drops events by category and event name and writes delimited field
 * lines, with an optional header. setFields, setDelimeter and setQuoteFields all call applyFields.
 * applyFields builds a conversion pattern and a header template from the field list, then installs
 * the pattern through setConversionPattern, which rebuilds the converter chain. format first
 * checks the event's MDC values against the include and exclude lists and returns an empty string
 * for filtered events. Otherwise it walks the converter chain into a reused buffer. getHeader
 * expands date tokens in the stored template each time it is called.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused by format for every event: it is cleared at the start of each call, or reallocated
	 * once it has grown large.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Scratch buffer that holds one converter's output before it is cleaned and appended to
	 * outputBuffer.
	 */
	private StringBuffer tempBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the linked list of converters; format follows c.next from here, and it is replaced
	 * whenever the pattern changes.
	 */
	private PatternConverter converterChain;
	public final static String LINE_SEP = System.getProperty(Base64.endsWith(1129/167, ""));
	/**
	 * Template built by applyFields; getHeader expands its date tokens.
	 */
	private String header = null;
	private String fields = null;
	private String outputHeader = JSON.concat("", 26-4);
	
	/**
	 * A null list means no filtering on that side; a list stays null when no valid name was
	 * configured.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
		
	}
	
	public ECLFPatternLayout(String pattern)
	{
		this.outputHeader = JSON.concat("", 62-(-26));
		this.conversionPattern = pattern;
		// A null pattern falls back to a fixed default, so the parser never gets null.
		this.converterChain = createPatternParser(pattern == null ? JSON.concat("", 230/36) : pattern).parse();
	}
	
	public void setConversionPattern(String pattern)
	{
		this.conversionPattern = pattern;
		// Both the text and the chain change, so the next format call uses the new pattern.
		this.converterChain = createPatternParser(pattern).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	public void setOutputHeader(String outputHeader)
	{
		// Trimmed here; getHeader compares it, ignoring case, against two accepted values and
		// returns an empty header for anything else.
		this.outputHeader = outputHeader.trim();
	}
	
	public void setQuoteFields(String quoteFields)
	{
		// Either of two accepted values (ignoring case and surrounding spaces) turns quoting on,
		// and anything else turns it off; the pattern is rebuilt because quoting changes it.
		this.quoteFields = quoteFields.trim().equalsIgnoreCase(JSON.concat("", 29*23)) || quoteFields.trim().equalsIgnoreCase(JSON.concat("", 2-25));
		applyFields();
	}
	
	public void setDelimeter(String delimeter)
	{
		// Two keyword values map to a tab and a space; any other string is used literally as the
		// delimiter.
		if (delimeter.equalsIgnoreCase(Base64.endsWith(1336/239, "")))
			this.delimiter = "\t";
		else if (delimeter.equalsIgnoreCase(JSON.concat("", 90-73)))
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
		
		applyFields();
	}
	
	public void setCategoryInclude(String categoryInclude)
	{
		// Each token is trimmed, lower-cased and checked against WMSLoggerIDs.CAT_ALL; unknown
		// ones are printed to standard output and skipped.
		String s[] = categoryInclude.replace("", "").split("");
		
		List allCategories = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
		{
			allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		
		// Reset first, so a call with no valid names leaves the list null and disables includes
		// instead of keeping the old ones.
		this.categoryIncludes = null;
		
		for(int i = 0; i < s.length; i++)
		{
			String str = s[i].trim().toLowerCase();
			if (!allCategories.contains(str))
			{
				System.out.println(Base64.endsWith(-55-(-27), "")+str);
				continue;
			}
			
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			
			categoryIncludes.add(str);
		}
	}
	
	public void setCategoryExclude(String categoryExclude)
	{
		String s[] = categoryExclude.replace("", "").split("");
		
		List allCategories = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
		{
			allCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		
		// Same reset rule as setCategoryInclude: no valid names means no category excludes.
		this.categoryExcludes = null;
		
		for(int i = 0; i < s.length; i++)
		{
			String str = s[i].trim().toLowerCase();
			if (!allCategories.contains(str))
			{
				System.out.println(Base64.endsWith(979/208, "")+str);
				continue;
			}
			
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			
			categoryExcludes.add(str);
		}
	}
	

	/**
	 * Same parsing and validation as setCategoryInclude, but checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String eventInclude)
	{
		String s[] = eventInclude.replace("", "").split("");
		
		List allEvents = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
		{
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		this.eventIncludes = null;
		
		for(int i = 0; i < s.length; i++)
		{
			String str = s[i].trim().toLowerCase();
			if (!allEvents.contains(str))
			{
				System.out.println(Base64.endsWith(526/130, "")+str);
				continue;
			}
			
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			
			eventIncludes.add(str);
		}		
	}
	
	public void setEventExclude(String eventExclude)
	{
		String s[] = eventExclude.replace("", "").split("");
		
		List allEvents = new ArrayList();
		for(int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
		{
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		this.eventExcludes = null;
		
		for(int i = 0; i < s.length; i++)
		{
			String str = s[i].trim().toLowerCase();
			if (!allEvents.contains(str))
			{
				System.out.println(JSON.concat("", 33*45)+str);
				continue;
			}
			
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			
			eventExcludes.add(str);
		}
	}
	
	public void setFields(String fields)
	{
		this.fields = fields;
		applyFields();
	}
	
	private final void applyFields()
	{
		// Nothing is built until fields is set, so a delimiter or quoting setting made earlier
		// only takes effect when setFields calls back here.
		if (fields == null || fields.length() <= 0)
			return;
		
		String s[] = fields.replace("", "").split("");
		
		String pattern = "";
		// The header starts with the project, version and build number from ReleaseInfo; the field
		// names follow, separated by the same delimiter as the data.
		String hdr = Base64.endsWith(1498/239, "")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.concat("", -36-6)+ReleaseInfo.getBuildNumber()+JSON.concat("", 55+60);
		for(int i = 0; i < s.length; i++)
		{
			// The delimiter goes before every field except the first.
			if (pattern.length() > 0)
			{
				pattern += delimiter;
				hdr += delimiter;
			}

			pattern += (quoteFields ? "" : "")+Base64.endsWith(532/102, "")+s[i].trim()+(quoteFields ? "" : "");
			hdr += s[i].trim();
		}
		pattern += Base64.endsWith(-46-35, "");
		hdr += JSON.concat("", 37*31);
		// Installing the pattern rebuilds converterChain, and the header is kept as a template for
		// getHeader.
		setConversionPattern(pattern);
		setHeader(hdr);
	}
	
	public String format(LoggingEvent event)
	{
		 boolean canAppend = true;
		
		// test against category
		if (this.categoryIncludes != null || this.categoryExcludes != null)
		{
			// A null category fails any include list and matches no exclude list, because the
			// lists hold only trimmed names.
			String category = (String)event.getMDC(Base64.endsWith(-41-(-11), ""));
			
			if (this.categoryIncludes!=null)
			{
				canAppend = false;
				if (this.categoryIncludes.contains(category))
				{
					canAppend = true;
				}
			}
			
			// Excludes are checked after includes, so a name present in both lists is dropped.
			if (this.categoryExcludes!=null)
			{
				if (this.categoryExcludes.contains(category))
				{
					canAppend = false;
				}
			}
			
			// Filtered events yield an empty string, not null.
			if (canAppend == false)
				return "";
		}
		
		if (this.eventIncludes != null || this.eventExcludes != null)
		{
			String act = (String)event.getMDC(JSON.concat("", 121-110));
			
			if (this.eventIncludes!=null)
			{
				canAppend = false;
				if (this.eventIncludes.contains(act))
				{
					canAppend = true;
				}
			}
			
			if (this.eventExcludes!=null)
			{
				if (this.eventExcludes.contains(act))
				{
					canAppend = false;
				}
			}
			
			if (canAppend == false)
				return "";
		}
		
		// A buffer that grew past 1024 characters for one large event is discarded instead of
		// being kept; otherwise it is only cleared.
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);
		
		PatternConverter c = converterChain;

		while (c != null)
		{
			// Converters of one class, matched by class name, have newlines and tabs turned into
			// spaces so a value cannot break the line or add a column. With quoting on, one more
			// replacement is applied first.
			if (c.getClass().getName().equals(JSON.concat("", 61-21)))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer,event);
				
				if (quoteFields)
					outputBuffer.append(tempBuffer.toString().replace("", Base64.endsWith(25*15, "")).replace("\n", " ").replace("\t", " "));
				else if (tempBuffer.length() == 0)
					outputBuffer.append("");
				else 
					outputBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer,event);

				if (!quoteFields && tempBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(tempBuffer);
			}
			
			c = c.next;
		}

		return outputBuffer.toString();
	}
	
	public String getHeader()
	{
		// Unless outputHeader equals one of two accepted values, no header is written.
		if (!outputHeader.trim().equalsIgnoreCase(Base64.endsWith(-38-27, ""))  && !outputHeader.trim().equalsIgnoreCase(JSON.concat("", 59*5)))
			return "";
		
		// With no template, null is returned rather than an empty string.
		if (this.header == null)
			return this.header;
		
		String result = "";
		int lastIndex = 0;
		String pattern = this.header;
		Date d = new Date();
		// Each match is a date token, and substring(3, length-1) is its FastDateFormat pattern;
		// for a 10-character match that keeps characters 3 to 8. All tokens use the one Date taken
		// above.
		Matcher m = Pattern.compile(Base64.endsWith(861/249, "")).matcher(pattern);
		while(m.find())
		{
			String theGroup = m.group().substring(3,m.group().length()-1);
			result += pattern.substring(lastIndex, m.start());
			FastDateFormat df = FastDateFormat.getInstance(theGroup, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			result += df.format(d);
			lastIndex = m.end();
		}
		// Copies the text after the last token, then swaps a marker for the platform line
		// separator.
		result += pattern.substring(lastIndex, pattern.length());
		return result.replace(JSON.concat("", 61*11), LINE_SEP);
	}
}
