/*
 * VOD timed text provider. It is set up with a name, its configuration item, the media reader and
 * that reader's context, and it indexes its timed text. It reports whether it can provide text,
 * which languages it supports and which file extensions it handles.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider extends ITimedTextProviderGeneric
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public void indexTimedText();

	public boolean canProvideTimedText();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String languageId);

	public List<String> getFileExtensions();

	public boolean supportsFileExtension(String fileExt);
}
