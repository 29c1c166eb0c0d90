/*
 * Splits a caption's HTML text into display lines once, at construction. The text is first cut at
 * HTML breaks, then each piece has its markup removed and is wrapped to maxLineLength.
 */
package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a block of caption text split into lines.
 *
 */
public class CEATextBlock {
	public final String text;
	public final String language;
	public final List<String> lines;
	public final int service;
	private final int maxLineLength;

	/**
	 * This is the only mutable field and is not changed in this class.
	 */
	public boolean completed = false;

	public CEATextBlock(String text, String language, int service, int maxLineLength) {
		this.text = text;
		this.language = language;
		this.service = service;
		this.maxLineLength = maxLineLength;
		// This must run after maxLineLength is assigned, because splitIntoLines reads it; if it
		// ran earlier, it would see 0.
		this.lines = splitIntoLines(text);
	}

	private final List<String> splitIntoLines(String htmlString) {
		final List<String> lines = new ArrayList<String>();
		final List<String> brokenLines = TimedTextConversionUtils.breakOnHtmlBreaks(htmlString);
		for (final String line : brokenLines) {
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(
				TimedTextConversionUtils.removeHtml(line),
				maxLineLength));
		}
		return lines;
	}
}
