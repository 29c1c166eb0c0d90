/*
 * Pairs a source character with the character that replaces it. toString shows both characters,
 * each with its numeric code.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEAUTF8CharacterMapping
{
	private Character source;
	private Character replacement;

	public CEAUTF8CharacterMapping(Character source, Character replacement)
	{
		this.source = source;
		this.replacement = replacement;
	}

	public Character getReplacement()
	{
		return replacement;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 57 * 29), (int) source.charValue(), source, (int) replacement.charValue(), replacement);
	}
}
