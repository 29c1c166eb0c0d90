/*
 * Callback for CEA608 parser warnings and errors, given the converter involved and a message.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea.CEAToTimedTextConverter;

public interface ICEA608TimedTextParserErrorHandler {
	public void handleParserWarning(CEAToTimedTextConverter converter, String message);
	public void handleParserError(CEAToTimedTextConverter converter, String message);
}
