/*
 * Contract for the object that manages a media reader's VOD timed text providers. It is set up
 * with the reader, its context and the provider interface it supports. It then creates the
 * providers or takes a list of them and indexes their timed text. Providers can be selected by
 * interface, by interface and language, or by request as a map from language to provider.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> testForInstance);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> testForInstance, String languageID);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> testForInstance);
}
