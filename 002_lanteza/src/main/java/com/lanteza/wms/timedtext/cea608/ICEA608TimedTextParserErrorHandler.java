package com.lanteza.wms.timedtext.cea608;

/**
 * This version's handler: 001_lanteza's com.lanteza.wms.timedtext.cea.cea608.ICEA608TimedTextParserErrorHandler
 * takes that version's CEAToTimedTextConverter.
 */
public interface ICEA608TimedTextParserErrorHandler
{
	/**
	 * Warnings and errors both carry the converter that raised them and a message.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message);

	public void handleParserError(CEA608ToTimedTextConverter converter, String message);
}
