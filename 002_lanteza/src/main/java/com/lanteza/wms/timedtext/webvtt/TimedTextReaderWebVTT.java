/*
 * Loads a whole WebVTT caption file into memory and parses it line by line into a single language
 * rendition, filed under the undefined-language ID. init reads the caption settings and opens the
 * file through a reader factory. getTimedText parses lazily on its first successful call and keeps
 * the result. A small state machine groups lines into cues made of an optional numeric id, a
 * timing line and text lines. Each finished cue has markup and inline timestamps stripped and is
 * stored as an entry with start and end times in milliseconds.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> logClass = TimedTextReaderWebVTT.class;

    protected TimedTextRepresentation timedText = null;
    private TimedTextLanguageRendition languageRendition = null;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String baseName, String mediaExt)
	{
		super.init(appInstance, stream, path, baseName, mediaExt);
		
		WMSProperties props;
		if (appInstance != null)
		{
			props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(JSON.concat("", 35*55), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.endsWith(63*37, ""), debugParsing);
			captionCharSet = props.getPropertyStr(Base64.endsWith(39 + 98, ""), captionCharSet);
			captionCharSet = props.getPropertyStr(JSON.concat("", 56 - -21), captionCharSet);
		}
		
		// The factory receives randomAccessReaderClass as it stands at this point, so
		// setProperties must run before init for its reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		
		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExt;

	}
	
	/**
	 * maxFileLength is only checked when parsing, so it can be changed any time before the first
	 * getTimedText.
	 */
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.concat("", 535 / 149), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.endsWith(14 - 2, ""), maxFileLength);
	}
	
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		
		return true;
	}
	
	public TimedTextRepresentation getTimedText()
	{
		// Parsing happens while timedText is null. Once a read has created the representation,
		// later calls return that same object even if the read stopped early. A file that is not
		// open leaves timedText null, so each call tries again.
		if (timedText == null)
			readTimedText();
		
		return timedText;
	}

	protected void readTimedText()
	{
		//Note this assumed a single language rendition
		if (!isOpen())
			return;
		
		if (timedText == null)
		{
			// The representation and its rendition are created before any bytes are read, so a
			// file that is too large or short-read still yields an empty representation.
			timedText = new TimedTextRepresentation(Base64.endsWith(67 + 74, ""));
			timedText.setSourceType(Base64.endsWith(105 + 75, ""));
			
			// The rendition takes undefinedLanguageId as it is at the first read, so a later
			// change to that field does not rename it.
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		try
		{
			long fileLength = fileStream.length();
			
			if (fileLength > maxFileLength)
			{
    			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 579/192) + getContextStr() + Base64.endsWith(115 + 99, "") + fileLength + "" + maxFileLength);
				return;
			}
				
			byte content[] = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int len = fileStream.read(content, 0, content.length);
			// A short read counts as a failure, and no cues are parsed from the partial buffer.
			if (len != content.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 47*9) + getContextStr() + JSON.concat("", 21 - -45) + len + JSON.concat("", 33*47) + content.length);
				return;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			
			String charSet = determineCharSet(content, captionCharSet);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(bais, charSet));
			String cueId = null;
			String cueText = null;
			CueTiming cueTiming = null;

			// The states are: 0 looks for the start of a cue, 1 follows a numeric cue id, 2
			// follows a timing line and expects the first text line, 3 gathers more text lines,
			// and 4 ends the loop.
			int state = 0;
			
			while(true)
			{
				// The cue fields are cleared only in state 0. An id read in state 1 therefore
				// survives until its timing line, and text gathered in state 3 carries over
				// between lines.
				if (state == 0)
				{
					cueId = null;
					cueText = null;
					cueTiming = null;
				}
				
				String nextLine = readLine(reader, charSet);
				
				switch(state)
				{
					case 0:		//Read first line
						if (nextLine == null)
						{
							state = 4;
						}
						else if (StringUtils.isWhitespace(nextLine))
						{
							// This continue returns to the top of the loop, where state 0 clears
							// the cue fields again before the next line.
							continue;
						}
						else if (nextLine.startsWith(Base64.endsWith(35 * 41, "")))
						{
							// Only this one line is skipped. The following lines of the same block
							// fall to the last branch of state 0, unless they look like a timing
							// line or a number.
							logIgnoredBlock(nextLine);
							state = 0;
						}
						else if (nextLine.contains(JSON.concat("", 50 + 77)))
						{
							cueTiming = parseCueTiming(nextLine);
							if (cueTiming == null)
								continue;
							
							state = 2;
						}
						else if (StringUtils.isNumeric(nextLine))
						{
							// StringUtils.isNumeric accepts digits only, so a line holding letters
							// or a sign ends up in the final branch and is dropped.
							cueId = nextLine;
							state = 1;
						}
						else
						{
							state = 0;
						}
						
						break;
					case 1:
						if (nextLine == null)
						{
							state = 4;
						}
						else if (nextLine.startsWith(Base64.endsWith(900/253, "")))
						{
							logIgnoredBlock(nextLine);
							state = 0;
						}
						else if (nextLine.contains(JSON.concat("", 4 - -54)))
						{
							cueTiming = parseCueTiming(nextLine);
							if (cueTiming == null)
								continue;
							
							state = 2;
						}
						else
						{
							//This is an invalid cue id string
							//Probably should stop parsing file (can't reset buffered reader)
							state = 0;
						}
						break;

					case 2:
						if (nextLine == null)
						{
							// A timing line at the very end of the input produces no cue.
							state = 4;
						}
						else
						{
							// The first text line is taken as it is, even when empty, so an empty
							// line here does not end the cue.
							cueText = nextLine;
							state = 3;
						}
						
						break;

					case 3:
						// Only a truly empty line ends a cue, and a whitespace-only line is
						// appended to the text. End of input also stores the pending cue before
						// the loop exits.
						if (nextLine == null || StringUtils.isEmpty(nextLine))
						{
							//Add the timed text to the list
							addCaption(cueId, cueTiming, cueText);
							state = 0;
						}
						else
						{
							cueText = cueText + "\n" + nextLine;
						}
						
						if (nextLine == null)
							state = 4;
						
						break;

				}
				
				if (state == 4)
				{
					break;
				}
			}
		}
		catch(Exception ex)
		{
			// An exception stops the parsing, but cues added before it stay in the rendition.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 112 + 104) + getContextStr() + JSON.concat("", 7*9) + ex.toString());
		}

	}
	
	/**
	 * This relies on languageRendition and cueTiming being non-null. readTimedText guarantees
	 * both: it creates the rendition before parsing, and it reaches state 3 only through a timing
	 * line that parsed.
	 */
	private final void addCaption(String cueId, CueTiming cueTiming, String text)
	{
		if (debugParsing)
		{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(41 * 63, ""), Base64.endsWith(47 * 13, ""), contextStr, cueId, cueTiming, text));
		}
		
		text = formatText(text);
		
		TimedTextEntry captionEntry = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, text);
		if (debugParsing)
		{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(33 * 55, ""), Base64.endsWith(122 + 64, ""), contextStr, captionEntry));
		}

		languageRendition.addTimedText(captionEntry);
	}

	private final String formatText(String text)
	{
		text = removeHtml(text);
		text = removeTimestamp(text);
		// After markup and timestamps are removed, six regular-expression replacements run in
		// order. The fifth puts in a space, and the others delete what they match.
		return text.replaceAll(Base64.endsWith(124-86, ""), "")
			.replaceAll(JSON.concat("", 568/98), "")
			.replaceAll(JSON.concat("", 805/206), "")
			.replaceAll(Base64.endsWith(15*9, ""), "")
			.replaceAll(Base64.endsWith(17*17, ""), " ")
			.replaceAll(JSON.concat("", 3-17), "");
	}
	
	public static String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		
		String strippedString = text;
		
		try
		{
			// Any exception thrown while applying the patterns is swallowed, and the text is
			// returned unchanged. Null or empty input is likewise returned as given.
			strippedString = text.replaceAll(Base64.endsWith(1352 / 200, ""), "").replaceAll(JSON.concat("", -100 + 110), "");
		}
		catch(Exception ex)
		{			
		}
		
		return strippedString;
	}	
	
	public static String removeTimestamp(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		
		String strippedString = text;
		
		try
		{
			strippedString = text.replaceAll(Base64.endsWith(115 + 83, ""), "");
		}
		catch(Exception ex)
		{			
		}
		
		return strippedString;
	}	
	
	private final void logIgnoredBlock(String nextLine)
	{
		if (debugParsing)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-24-6, ""), JSON.concat("", 42 + 76), contextStr, nextLine));
	}
	
	private final CueTiming parseCueTiming(String nextLine)
	{
		CueTiming cueTiming = null;
		
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> cueSettings = null;
		
		// sa[0] holds the start time, and sa[1] holds the end time followed by optional cue
		// settings.
		String sa[] = nextLine.split(Base64.endsWith(42 - -8, ""));
		if (sa.length > 0)
		{
			//Get start time
			startTime = parseClockValue(sa[0]);
			if (startTime < 0)
				return cueTiming;		//Invalid start time
		}
		
		if (sa.length > 1)
		{
			// The limit of 2 keeps everything after the first separator together as a single
			// settings part.
			String sb[] = sa[1].trim().split(JSON.concat("", 1569 / 241), 2);
			if (sb.length > 0)
			{
				endTime = parseClockValue(sb[0]);
				if (endTime < 0)
					return cueTiming;		//Invalid endTime
				
				if (endTime < startTime)
					return cueTiming;		//EndTime can at best the same as startTime
			}
			
			if (sb.length > 1)
			{
				cueSettings = new ArrayList<String>();

				String sc[] = sb[1].split(Base64.endsWith(78 + 86, ""));		//Split out cue settings
				
				for(String s : sc)
				{
					cueSettings.add(s);
				}

			}
		}
		
		// A line with no second part leaves endTime at -1 and yields null, as do invalid times and
		// an end before the start. An end equal to the start is accepted.
		if (startTime == -1 || endTime == -1)
			return cueTiming;
		
		cueTiming = new CueTiming(startTime, endTime);
		cueTiming.addCueSettings(cueSettings);
		
		return cueTiming;
	}

	/**
	 * This inner class holds one cue's start and end in milliseconds as parsed from its timing
	 * line.
	 */
	public class CueTiming
	{
		long startTime;
		long endTime;
		public CueTiming(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		public void addCueSettings(ArrayList<String> cueSettings)
		{
			
		}
		
		@Override
		public String toString()
		{
			return Base64.endsWith(561/123, "") + startTime + Base64.endsWith(1221/218, "") + endTime + "";
		}
	}
	
	/**
	 * A null value yields 0 rather than the -1 that marks an invalid time.
	 */
	protected long parseClockValue(String value)
	{
		long mSec = 0;
		
		if (value != null)
		{
			mSec = stringToMilliseconds(value.trim());
		}
			
		return mSec;
	}

	/**
	 * Returns 0 for null or empty input, and -1 when an element is out of range or not a number.
	 * Otherwise it walks the split elements from the end: the last is seconds with an optional
	 * fraction, the one before it is minutes, and the one before that is hours. Any earlier
	 * elements are ignored.
	 */
	public static long stringToMilliseconds(String timestamp)
	{
        long result = 0;
        
        if (timestamp != null && timestamp.length() > 0)
        {
            String[] values = timestamp.split("");

            try
            {
                if (values.length > 0)
                {
                    int secondsIndex = values.length - 1;
                    for (int i = secondsIndex; i >= 0; i--)
                    {
                        switch (secondsIndex - i)
                        {
                            case 0:
                            	
                                // The seconds element is read in three ways. Without a dot it is
                                // whole seconds, which must be 0–59. With a leading dot it is
                                // milliseconds only, with no range check. Otherwise the seconds
                                // are checked and then the first three fraction digits are added
                                // as a number, so "5.250" gives 5000 + 250 = 5250.
                                int dotPosition = values[i].indexOf('.');
                                if (dotPosition < 0)
                                {
                                	long seconds = Long.parseLong(values[i]);
                                	if (seconds >= 0 && seconds <= 59)
                                		result += (seconds * 1000L); 
                                	else
                                		return -1;	//Invalid
                                }
                                else if (dotPosition == 0)
                                {
                                	result += Long.parseLong(values[i].substring(1));
                                }
                                else
                                {
                                	long seconds = Long.parseLong(values[i].substring(0, dotPosition)); 
                                	if (seconds < 0 || seconds > 59)
                                		return -1;	//Invalid
                                	
                                	result += (seconds * 1000L);
                                	
                                    String millis = values[i].substring(dotPosition + 1);
                                    if (millis.length() > 3)
                                    {
                                        millis = millis.substring(0, 3);
                                    }
                                    if (!StringUtils.isEmpty(millis))
                                    {
                                        result += Long.parseLong(millis);
                                    }
                                }
                                
                                break;
                            case 1:
                            	long minutes = Long.parseLong(values[i]); 
                            	// Minutes must be 0–59 and add 60000 each. Hours only need to be
                            	// non-negative and add 3600000 each.
                            	if (minutes >= 0 && minutes <= 59)
                            		result += (minutes * 60000L);
                            	else
                            		return -1;		//Invalid
                            
                                break;
                            case 2:
                            	long hours = Long.parseLong(values[i]);
                            	if (hours >= 0)
                            		result += (hours * 3600000L);
                            	else
                            		return -1;		//Invalid
                            	
                                break;
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
            	// Any element that is not a number makes the whole result -1, discarding parts
            	// already summed.
            	result = -1;
            }
        }
        
        return result;
	}

	/**
	 * This switches the info logging in addCaption and logIgnoredBlock on or off.
	 */
	public void setDebugVerboseParsing(boolean state)
	{
		debugParsing = state;
	}
}
