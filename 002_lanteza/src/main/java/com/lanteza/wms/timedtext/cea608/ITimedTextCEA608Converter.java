package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * This version's converter: 001_lanteza's com.lanteza.wms.timedtext.cea.cea608.ITimedTextCEA608Converter
 * answers that version's TimedTextCEA entries, not this package's TimedTextCEA608.
 */
public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext context);

	/**
	 * init takes the timed text context; this turns one language's entries of timedText into
	 * TimedTextCEA608 captions.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries);
}
