/*
 * Methods shared by every timed text provider: name, source type, interface support check, and
 * per-language rendition and caption count.
 */
package com.lanteza.wms.timedtext.model;

public interface ITimedTextProviderGeneric
{
	public String getName();

	public String getSourceType();

	public boolean supportsInterface(Class<?> cls);

	public TimedTextLanguageRendition getLanguageRendition(String languageId);

	public TimedTextRepresentation getTimedTextRepresentation();

	public int getNumberCaptions(String languageId);
}
