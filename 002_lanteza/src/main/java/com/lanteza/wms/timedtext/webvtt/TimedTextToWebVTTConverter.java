/*
 * Converts timed text entries into WebVTT cues. Each entry's text has HTML breaks turned into
 * newlines and other markup removed, and an end time that is not after the start is replaced using
 * the maximum caption duration. When erases are on, a blank zero-length cue is added after each
 * cue that is followed by a gap, and after the last cue. init reads both settings from the
 * application's timed text properties, and the setters can change them before a conversion.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the basic WebVTT converter
 *
 */
public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
	
	protected ITimedTextContext ctx = null;

	protected boolean insertErases = false;
	
	/**
	 * Fallback cue length, in the same unit as the entry times. It is added to the start time when
	 * an entry's end is not after its start.
	 */
	protected int maximumCaptionDuration = 5000;
	
	public TimedTextToWebVTTConverter()
	{
	}

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		
		try
		{
			if (this.ctx != null && this.ctx.getAppInstance() != null)
			{
				WMSProperties timedTextProperties = ctx.getAppInstance().getTimedTextProperties();
				
				// Each lookup passes the current field value as its default, so a missing property
				// keeps 5000 and false. If the first lookup throws, the catch is reached before
				// the second runs.
				this.maximumCaptionDuration = timedTextProperties.getPropertyInt(Base64.endsWith(928/230,""), this.maximumCaptionDuration);
				
				this.insertErases = timedTextProperties.getPropertyBoolean(Base64.endsWith(19*15,""), this.insertErases);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(41 - -56,""),JSON.concat("",3*63), e.getMessage()),e);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}
	
	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * A cue whose start and end are both the given time and whose text is a single space. It
	 * blanks the display at that moment.
	 */
	private final TimedTextWebVTT createEraseCue(long time, String language)
	{
		return new TimedTextWebVTT(time, time, " ");
	}

	private final TimedTextWebVTT createCue(TimedTextRepresentation representation, String language, TimedTextEntry entry)
	{
		
		String newCueText = entry.getText();
		newCueText = TimedTextConversionUtils.replaceHtmlBreaks(newCueText, "\n");
		newCueText = TimedTextConversionUtils.removeHtml(newCueText);
		
			
		long endTime = entry.getEndTime();
		long startTime =  entry.getStartTime();		
		// Example: start 1000 and end 1000 give an end of 6000 with the default duration.
		if (endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;
		
		TimedTextWebVTT cue = new TimedTextWebVTT(startTime, endTime, newCueText);
		
		return cue;
	}
	
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation representation, String language, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextWebVTT> cues = new ArrayList<TimedTextWebVTT>();
		
		// -1 means no cue has been emitted yet, which keeps an erase from being placed before the
		// first cue.
		long lastEndTime = -1;
		
		for(TimedTextEntry cue : timedTextEntries)
		{
			
			// Erases go only into gaps. A previous cue ending at 2000 followed by one starting at
			// 3000 adds an erase at 2000, while a next start of 2000 or earlier adds none. Entries
			// are handled in the given order and are never sorted.
			if (insertErases && lastEndTime != -1 && lastEndTime < cue.getStartTime())
				cues.add(createEraseCue(lastEndTime, language));
			
			TimedTextWebVTT webVTTCue = createCue(representation, language, cue);
			cues.add(webVTTCue);
			
			// This is the adjusted end from createCue, so a lengthened cue also moves the next
			// erase point.
			lastEndTime = webVTTCue.getEndTime();
		}	
		
		// The closing erase is added only if at least one cue was produced, so an empty input list
		// gives an empty result.
		if (insertErases && lastEndTime != -1)
			cues.add(createEraseCue(lastEndTime, language));
		
		return cues;
	}
}
