/*
 * Extends ITimedTextProviderGeneric with two AMF getters keyed by language id, one of which also
 * takes start and end times.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextProviderGeneric;

public interface ITimedTextProviderAMF extends ITimedTextProviderGeneric
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
