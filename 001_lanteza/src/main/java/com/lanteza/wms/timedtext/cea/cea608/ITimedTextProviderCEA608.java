/*
 * Generic timed text provider that also returns CEA608 data for a language, extended timecode and
 * duration.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextProviderGeneric;

public interface ITimedTextProviderCEA608 extends ITimedTextProviderGeneric {
	
	public TimedTextCEA608Set getCEA608Data(String lang, long extendedTC, long extendedDuration);
}
