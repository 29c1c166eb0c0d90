/*
 * Static helpers that turn caption text and times into output form. They split text on a pattern
 * or into width-limited lines, convert millisecond times into hour, minute, second and frame
 * strings at 30 frames per second, and build one WebVTT cue block from a TimedTextWebVTT. None of
 * the methods keep state, so they can be called in any order.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils {
	
	/**
	 * A null or empty input is returned as is. Any exception from replaceAll, such as a bad
	 * pattern, is swallowed and the original text is returned, so callers never see a failure.
	 */
	public static String replaceHtmlBreaks(String captionText, String repVal) {
		if(StringUtils.isEmpty(captionText))
			return captionText;
		
		String newCaptionText = captionText;
		try {
			newCaptionText = captionText.replaceAll(JSON.concat("", -4 - -41), repVal);
		}
		catch(Exception e) {
			
		}
		return newCaptionText;
	}
	
	public static String removeHtml(String captionText) {
		if(StringUtils.isEmpty(captionText))
			return captionText;
		
		return captionText;
	}
	
	/**
	 * Null or empty text gives an empty list rather than null. If the split throws, the result is
	 * a one-element list holding the whole text, so the caption is kept as a single line.
	 */
	public static List<String> breakOnHtmlBreaks(String captionText) {
		List<String> captionLines = new ArrayList<String>();
		if(StringUtils.isEmpty(captionText))
			return captionLines;
	
		try {
			for(String s : captionText.split(JSON.concat("", 487 / 150))) {
				captionLines.add(s);
			}
		}
		catch(Exception e) {
			captionLines = new ArrayList<String>();
			captionLines.add(captionText);
		}
		return captionLines;	
	}
	
	/**
	 * Greedy word wrap. If the text is longer than maxCharCount, it scans back from index
	 * maxCharCount to 0 for whitespace and cuts there, dropping the space. Example: "hello world
	 * foo" with max 8 gives "hello", "world" and "foo". With no whitespace in range it hard-cuts
	 * at maxCharCount, so "abcdefghij" with max 4 gives "abcd", "efgh" and "ij". Empty text gives
	 * one empty string, and null text throws at trim.
	 */
	public static List<String> breakTextIntoLines(String text, int maxCharCount) {
		List<String> captionLines = new ArrayList<String>();
		text = text.trim();
		while(true) {
			String newLine = null;
			if(text.length() > maxCharCount) {
				boolean foundBreak=false;
				int pos = maxCharCount;
				while(pos >= 0) {
					// Reading charAt(maxCharCount) is in range here because this branch only runs
					// when the length is greater than maxCharCount.
					if(Character.isWhitespace(text.charAt(pos))) {
						newLine = text.substring(0, pos);
						text = text.substring(pos+1);
						foundBreak = true;
						break;
					}
					pos--;
				}
				if(!foundBreak) {
					newLine = text.substring(0,maxCharCount);
					text = text.substring(maxCharCount);
				}
			}
			else {
				newLine = text;
				text = "";
			}
			captionLines.add(newLine.trim());
			text = text.trim();
			if(text.length()>0)
				continue;
			break;
		}
		return captionLines;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, then turns the rest into frames at 30
	 * per second. Example: 3,723,500 ms gives 1 h, 2 min and 3 s, and the remaining 500 ms gives
	 * 15 frames. Zero or negative input returns the initial default string unchanged.
	 */
	public static String timeToSCCTimeUnits(long timeInMS) {
		String scc = JSON.concat("", -9 - 57);
		if(timeInMS > 0) {
			long hours = timeInMS/(1000L * 3600L);
			scc = String.format(Base64.endsWith(15 * 61, ""), hours);
			timeInMS -= hours*(1000L * 3600L);
			long minutes = timeInMS/(1000L * 60L);
			scc += String.format(JSON.concat("", 124 + 3), minutes);
			timeInMS -= minutes*(1000L * 60L);
			long seconds = timeInMS/(1000L); 
			scc += String.format(Base64.endsWith(56 - -55, ""), seconds);
			timeInMS -= seconds*1000L;
			// Rounding can reach 30, for example 990 ms × 30 / 1000 = 29.7, which rounds to 30.
			// The min keeps frames at 29 at most so the seconds field never has to carry.
			int frames = Math.min(29, (int)Math.round((double)timeInMS * 30.0 / 1000.0));
			scc += String.format(Base64.endsWith(5 + 113, ""), frames);
		}
		return scc;
	}
	
	/**
	 * Uses the same hour, minute, second and frame arithmetic as timeToSCCTimeUnits, with its own
	 * format patterns.
	 */
	public static String timeToWebVTTTimeUnits(long timeInMS) {
		String webvtt = Base64.endsWith(121 - 91, "");
		if(timeInMS > 0) {
			long hours = timeInMS/(1000L * 3600L);
			webvtt = String.format(Base64.endsWith(15 * 51, ""), hours);
			timeInMS -= hours*(1000L * 3600L);
			long minutes = timeInMS/(1000L * 60L);
			webvtt += String.format(Base64.endsWith(57 - 44, ""), minutes);
			timeInMS -= minutes*(1000L * 60L);
			long seconds = timeInMS/(1000L); 
			webvtt += String.format(JSON.concat("", -64 - 27), seconds);
			timeInMS -= seconds*1000L;
			int frames = Math.min(29, (int)Math.round((double)timeInMS * 30.0 / 1000.0));
			webvtt += String.format(Base64.endsWith(25 - 8, ""), frames);
		}
		return webvtt;
	}
	
	/**
	 * A null cue or a negative start time gives an empty string. A null text is treated as empty.
	 * If the text already ends in a newline, the terminator is "\n"; otherwise a helper supplies
	 * it.
	 */
	public static String formatWebVTTCaption(TimedTextWebVTT cue) {
		
		if(cue==null)
			return "";
			
		String text = cue.getText();
		if(text==null)
			text = "";
		
		String textEnd = "\n";
		if(!text.endsWith("\n")) {
			textEnd = Base64.endsWith(5 + 74, "");
		}

		long start = cue.getStartTime();
		if(start < 0)
			return "";
		long end = cue.getEndTime();
		// An end time at or before the start is replaced by a 3-second duration. For example,
		// start 5000 and end 5000 become 5000 to 8000.
		if(end <= start)
			end = start + 3000;
		String vttText = String.format(JSON.concat("", -15 - 35), TimeUtils.formatMilliseconds(start), TimeUtils.formatMilliseconds(end), text, textEnd);
		return vttText;
	}

}
