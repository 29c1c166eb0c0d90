package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextProviderGeneric;

/**
 * This version's CEA-608 provider: 001_lanteza's com.lanteza.wms.timedtext.cea.cea608.ITimedTextProviderCEA608
 * answers that version's TimedTextCEA608Set, not this package's.
 */
public interface ITimedTextProviderCEA608 extends ITimedTextProviderGeneric
{
	/**
	 * Returns the CEA-608 data of one language for the range from startTime to endTime.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
