/*
 * Timed text provider that returns WebVTT data for one language between a start and an end time.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextProviderGeneric;

public interface ITimedTextProviderWebVTT extends ITimedTextProviderGeneric
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
