/*
 * Contract for a live caption provider. It is set up with a unique name, its configuration item
 * and a live context, then fed AMF data packets and per-language generic captions. It is purged by
 * a timecode and carries a settable list of expected languages.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.ITimedTextProviderGeneric;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

public interface ILiveTimedTextProvider extends ITimedTextProviderGeneric
{
	public void init(String uniqueName, LiveTimedTextProviderItem item, TimedTextLiveContext context);

	public void onIngestDataPacket(AMFPacket dataPacket);

	public void addGenericCaption(String languageId, TimedTextEntry caption);

	public void purgeCaptions(long timecode);

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> expectedLanguages);
}
