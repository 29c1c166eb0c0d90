/*
 * Keeps two shared static maps of language mappings, one keyed by two-letter code and one by
 * three-letter code plus any alternative three-letter codes, both filled through addLanguage. The
 * lookup methods read these maps. resolveLanguageToISO639ThreeLetter turns a three-letter code,
 * two-letter code or hyphenated tag into a registered three-letter code. The caption-name methods
 * try a three-letter lookup, then a two-letter one, and fall back to the input.
 */
package com.lanteza.wms.timedtext.model;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

// Registry of ISO 639 language mappings, keyed by two-letter and three-letter codes, with
// methods that add, remove, look up and resolve languages and caption names.
public class TimedTextLanguageUtils
{
	/**
	 * Both maps are shared by all callers; add and remove synchronize on the class, while the
	 * lookup methods read without locking.
	 */
	private static HashMap<String, ISO639LanguageMapping> languagesByTwoLetter = new HashMap<String, ISO639LanguageMapping>();
	private static HashMap<String, ISO639LanguageMapping> languagesByThreeLetter = new HashMap<String, ISO639LanguageMapping>();

	public static synchronized void addLanguage(ISO639LanguageMapping language)
	{
		try
		{
			languagesByTwoLetter.put(language.twoLetter, language);
			languagesByThreeLetter.put(language.threeLetter, language);
			if (language.threeLetterAlternatives != null)
			{
				for (String alt : language.threeLetterAlternatives)
				{
					// Each alternative code maps to the same object, so a three-letter lookup by
					// any alternative returns this mapping.
					languagesByThreeLetter.put(alt, language);
				}
			}
		}
		catch (ParseException pe)
		{
		}
	}

	public static synchronized void removeLanguage(ISO639LanguageMapping language)
	{
		try
		{
			languagesByTwoLetter.remove(language.twoLetter);
			languagesByThreeLetter.remove(language.threeLetter);
		}
		catch (ParseException pe)
		{
		}
	}

	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetter)
	{
		try
		{
			return languagesByThreeLetter.get(threeLetter);
		}
		catch (ParseException pe)
		{
			return null;
		}
	}

	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetter)
	{
		try
		{
			return languagesByTwoLetter.get(twoLetter);
		}
		catch (ParseException pe)
		{
			return null;
		}
	}

	public static String resolveLanguageToISO639ThreeLetter(String language)
	{
		if (StringUtils.isEmpty(language))
			return null;

		// A three-letter input is returned unchanged only when registered; otherwise no later
		// branch matches length 3 and the result is null.
		if (language.length() == 3)
		{
			if (getLanguageByIso639ThreeLetterCode(language) != null)
				return language;
		}
		if (language.length() == 2)
		{
			ISO639LanguageMapping iSO639LanguageMapping = getLanguageByIso639TwoLetterCode(language);
			if (iSO639LanguageMapping != null)
				return iSO639LanguageMapping.threeLetter;
		}
		// For a tag such as "en-US" only the first two characters "en" are looked up, and the
		// registered mapping's threeLetter is returned.
		if (language.length() > 3 && language.contains("-"))
		{
			ISO639LanguageMapping iSO639LanguageMapping = getLanguageByIso639TwoLetterCode(language.substring(0, 2));
			if (iSO639LanguageMapping != null)
				return iSO639LanguageMapping.threeLetter;
		}
		return null;
	}

	public static String determineCaptionNativeName(String language) {
		try {
			String languageName = language;

			// The three-letter lookup runs first, so an input found under both keys takes the
			// three-letter mapping's name.
			ISO639LanguageMapping iSO639LanguageMapping = getLanguageByIso639ThreeLetterCode(language);
			if (iSO639LanguageMapping == null)
				iSO639LanguageMapping = getLanguageByIso639TwoLetterCode(language);

			if (iSO639LanguageMapping != null)
			{
				languageName = iSO639LanguageMapping.nativeName;
			}
			// A mapping with an empty or null nativeName falls back to the input code itself.
			if (StringUtils.isEmpty(languageName))
				languageName = language;

			return languageName;
		} catch (ParseException pe) {
			return null;
		}
	}

	public static String determineCaptionEnglishName(String language)
	{
		String languageName = language;

		ISO639LanguageMapping iSO639LanguageMapping = getLanguageByIso639ThreeLetterCode(language);
		if (iSO639LanguageMapping == null)
			iSO639LanguageMapping = getLanguageByIso639TwoLetterCode(language);

		if (iSO639LanguageMapping != null)
		{
			languageName = iSO639LanguageMapping.name;
		}
		// A missing mapping or an empty English name likewise returns the input unchanged.
		if (StringUtils.isEmpty(languageName))
			languageName = language;

		return languageName;
	}

}
