/*
 * Converts the timed text entries of one representation and language into a list of TimedTextCEA
 * values, with init taking the timed text context.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter {
	public void init(ITimedTextContext context);
	public List<TimedTextCEA> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String lang, List<TimedTextEntry> entries);
}
