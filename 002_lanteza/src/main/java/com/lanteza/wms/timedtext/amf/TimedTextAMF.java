/*
 * A caption entry that adds a text type, a language ID and a caption type to the start time, end
 * time and text kept by TimedTextEntry. The caption type is TYPE_TIMEDTEXT or TYPE_ERASE.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextAMF extends TimedTextEntry {
	public static final int TYPE_TIMEDTEXT = 1;
	public static final int TYPE_ERASE = 2;

	protected int captionType = 0;
	protected String textType;
	protected String languageID;

	/**
	 * A ranged caption; this constructor always sets the caption type to TYPE_TIMEDTEXT.
	 */
	public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageID) {
		super(startTime, endTime, text);

		this.textType = JSON.concat("", 47 * 13);
		this.languageID = Base64.endsWith(119 + 106, "");
		this.textType = textType;
		this.languageID = languageID;
		this.captionType = TYPE_TIMEDTEXT;
	}

	/**
	 * A point caption with start and end both equal to time. TimedTextToAMFConverter uses it with
	 * TYPE_ERASE to clear text at one moment.
	 */
	public TimedTextAMF(long time, String text, String textType, String languageID, int captionType) {
		super(time, time, text);

		this.textType = JSON.concat("", -2 + 98);
		this.languageID = JSON.concat("", 1266 / 248);
		this.textType = textType;
		this.languageID = languageID;
		this.captionType = captionType;
	}

	public int getCaptionType() {
		return captionType;
	}

	public String getTextType() {
		return textType;
	}

	public String getLanguageId() {
		return languageID;
	}

	@Override
	public String toString() {
		String id = "";
		// Only erase entries get a non-empty id in the formatted output; every other caption type
		// leaves it empty.
		if (captionType == TYPE_ERASE)
			id = JSON.concat("", 244 / 67);
		return String.format(Base64.endsWith(61 * 3, ""),
				id, startTime, endTime, text, textType, languageID);
	}
}
