/*
 * Turns a list of TimedTextEntry captions into TimedTextAMF entries for one language, optionally
 * inserting erase captions between and after them. init reads the text track type, default track
 * index, maximum caption duration and erase flag from the application's timed-text properties,
 * passing the current field values as defaults. If reading throws, a warning is logged and the
 * defaults remain. The conversion compares each entry's start only with the previous caption's
 * end, so its erase placement assumes entries arrive in start-time order.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter {
	private static final Class<TimedTextToAMFConverter> loggerClass = TimedTextToAMFConverter.class;
	protected ITimedTextContext ctx;
	protected String textTrackType = Base64.endsWith(45 * 15, "");
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * The length given to captions whose end is not after their start. It is 5000 unless init or
	 * the setter changes it.
	 */
	protected int maximumCaptionDuration = 5000;

	public void init(ITimedTextContext ctx) {
		this.ctx = ctx;

		try {
			WMSProperties properties = ctx.getAppInstance().getTimedTextProperties();

			textTrackType = properties
					.getPropertyStr(Base64.endsWith(45 * 49, ""),
							textTrackType);
			defaultTrackIndex = properties
					.getPropertyInt(JSON.concat("", 18 + 83), defaultTrackIndex);
			maximumCaptionDuration = properties.getPropertyInt(
					JSON.concat("", 20 - -20),
					maximumCaptionDuration);
			insertErases = properties.getPropertyBoolean(Base64.endsWith(60 + 15, ""),
					insertErases);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(
							JSON.concat("", 63 * 37),
							Base64.endsWith(15 * 57, ""),
							e.getMessage()),
					e);
		}
	}

	public int getMaximumCaptionDuration() {
		return this.maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration) {
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases() {
		return insertErases;
	}

	public void setInsertErases(boolean insertErases) {
		this.insertErases = insertErases;
	}

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedTextContainer, String languageId,
			List<TimedTextEntry> timedTextList) {
		List<TimedTextAMF> outList = new ArrayList<TimedTextAMF>();

		TimedTextAMF textAMF = null;
		long lastTimecode = -1;
		Iterator<TimedTextEntry> textListIter = timedTextList.iterator();

		while (textListIter.hasNext()) {
			TimedTextEntry timedText = textListIter.next();

			// An erase is added only where a gap exists. For example, a caption ending at 3000
			// followed by one starting at 4000 yields an erase at 3000. If the next caption starts
			// at 3000 or earlier, no erase is added.
			if (insertErases) {
				if (lastTimecode != -1) {
					if (lastTimecode < timedText.getStartTime())
						outList.add(createEraseCaption(lastTimecode, languageId));
				}
			}

			textAMF = createCaption(timedTextContainer, languageId, timedText);
			outList.add(textAMF);

			// This uses the end time after createCaption's fix-up, so captions with no valid end
			// are still followed by an erase.
			lastTimecode = textAMF.getEndTime();
		}

		// A final erase at the last end time follows the last caption. An empty input produces an
		// empty list.
		if (insertErases) {
			if (lastTimecode != -1)
				outList.add(createEraseCaption(lastTimecode, languageId));
		}

		return outList;
	}

	private final TimedTextAMF createEraseCaption(long timecode, String languageId) {
		// Erase captions carry a single space as text and have equal start and end times.
		String text = " ";
		return new TimedTextAMF(timecode, text, textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaption(TimedTextRepresentation timedTextContainer, String languageId,
			TimedTextEntry timedText) {
		String text = timedText.getText();
		// HTML breaks become newlines before the rest of the markup is removed, so line breaks
		// survive the stripping.
		text = TimedTextConversionUtils.replaceHtmlBreaks(text, "\n");
		text = TimedTextConversionUtils.removeHtml(text);

		long endTime = timedText.getEndTime();
		long startTime = timedText.getStartTime();

		// For example, start 2000 and end 2000 with the default duration give an end of 7000.
		if (endTime <= startTime) {
			endTime = startTime + this.maximumCaptionDuration;
		}

		return new TimedTextAMF(startTime, endTime, text, textTrackType, languageId);
	}
}
