/*
 * Keeps two in-memory lookup tables that translate between the two-letter and three-letter forms
 * of language codes and supply a display name for each code. A static initializer fills both
 * tables once, when the class loads, by calling addLanguage for every built-in entry. After that,
 * the public lookups read the same two static HashMaps that addLanguage and removeLanguage change.
 * The resolve and name methods build on the plain lookups: they try the three-letter table and the
 * two-letter table in turn, and for hyphenated tags they try the first two characters. Every
 * lookup is an exact HashMap key match, so case and surrounding spaces must already match the
 * stored keys.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All fields and methods are static, so callers use the class directly and every caller shares one
 * set of tables for the whole class loader.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> ownerClass = TimedTextLanguageUtils.class;

	/**
	 * twoLetterMap is keyed by each mapping's twoLetter code. threeLetterMap is keyed by its
	 * threeLetter code and also by every entry of its threeLetterAlternatives, so several keys
	 * there can point at one mapping object. Both maps hold the mapping instances passed to
	 * addLanguage, and a later put under an existing key replaces the earlier mapping for that key
	 * only.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMap, threeLetterMap;

	/**
	 * Runs once during class initialisation, so both maps exist and are filled before any static
	 * method of the class can run. Without it, the map fields would still be null and every lookup
	 * would throw NullPointerException.
	 */
	static
	{
		// The JVM finishes this block before other threads may use the class, so readers see the
		// complete built-in tables even though the lookup methods are not synchronized.
		initLanguages();
	}

	/**
	 * Finds the mapping stored under the given two-letter key and returns its main threeLetter
	 * field, never one of its alternatives. When no mapping is stored under the key, the result is
	 * null instead of an exception.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String iso639TwoLetter)
	{
		ISO639LanguageMapping langMapping = twoLetterMap.get(iso639TwoLetter);
		if (langMapping == null)
			return null;
		return langMapping.threeLetter;
	}

	/**
	 * Because threeLetterMap also holds alternative codes, an alternative leads to the same
	 * mapping as the main code, and both return that mapping's twoLetter field. A key with no
	 * mapping returns null.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String iso639ThreeLetter)
	{
		ISO639LanguageMapping langMapping = threeLetterMap.get(iso639ThreeLetter);
		if (langMapping == null)
			return null;
		return langMapping.twoLetter;
	}

	/**
	 * Builds both tables from scratch. It assigns brand-new empty maps, replacing whatever the
	 * fields held, then registers every built-in language through addLanguage in the order
	 * written. It is synchronized on the class, like addLanguage and removeLanguage. The boolean
	 * it returns is always true, and the static initializer discards it.
	 */
	private synchronized static boolean initLanguages()
	{
		// The fields must point at fresh maps before the first addLanguage call, because
		// addLanguage writes straight into these fields and would throw on a null map.
		twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMap = new HashMap<String, ISO639LanguageMapping>();
		// Every entry passes four values to the constructor: a code produced at run time by a
		// JSON.concat or Base64.endsWith call with a short literal and an integer expression,
		// either null or a list of alternatives, a second code produced the same way, and a
		// display name. The actual key strings exist only after those helper calls return, so the
		// tables cannot be read off this source.
		addLanguage(new ISO639LanguageMapping(JSON.concat(";:.", 41 + 81), null, JSON.concat("ed", 1101 / 230), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(51 - 41, "kig"), null, JSON.concat("((", -24 - -1), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1076 / 216, "esc"), null, Base64.endsWith(1088 / 194, "dc"), "Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1127 / 193, "d`u"), null, Base64.endsWith(404 / 109, "bb"), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("zw|", 61 * 55), null, JSON.concat("mf", 101 + 71), "Akan"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("('#", 46 - -27), null, JSON.concat("gj", 535 / 77), "Amharic"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("ewa", 1029 / 248), null, JSON.concat("oa", 59 - 13), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(46 - -63, ",<."), null, JSON.concat("8(", 58 - -31), "Arabic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-47 - -60, "l}b"), null, Base64.endsWith(122 + 92, "7$"), "Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("0$2", 31 * 15), null, Base64.endsWith(31 * 13, "rb"), "Avaric"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(429 / 91, "e|k"), null, Base64.endsWith(704 / 175, "e|"), "Aymara"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(639 / 195, "b~`"), null, Base64.endsWith(11 * 9, "\">"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(39 * 11, "ood"), null, Base64.endsWith(598 / 94, "df"), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(7 * 39, "sw\u007f"), null, JSON.concat("{\u007f", 3 * 19), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1435 / 227, "drd"), null, JSON.concat(")+", 59 * 17), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(".$&", 118 + 118), null, JSON.concat("7>", 33 * 53), "Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(43 * 25, "q}f"), null, JSON.concat(";3", 12 + 109), "Bislama"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("xzq", 49 - -9), null, JSON.concat("gk", 32 - 27), "Bambara"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("{\u007fu", 55 * 15), null, Base64.endsWith(1397 / 213, "di"), "Bengali"));
		// A language with an extra code first builds a one-element list and passes it as the
		// second constructor argument. Each such language creates its own new ArrayList, so no two
		// entries share or change each other's list.
		List<String> tibetanAlternatives = new ArrayList<String>();
		tibetanAlternatives.add(JSON.concat("wmg", 153 / 48));
		// The added list is handed to the mapping itself, so whatever addLanguage finds in
		// threeLetterAlternatives for this entry becomes an extra key of threeLetterMap pointing
		// at this same mapping object.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(35 * 53, "}/%"), tibetanAlternatives, Base64.endsWith(1006 / 151, "dh"), "Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-14 - 19, "=2$"), null, Base64.endsWith(26 + 79, "+8"), "Breton"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(925 / 215, "fju"), null, Base64.endsWith(57 * 31, "%;"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(61 + 111, "olz"), null, JSON.concat("z{", 4 - -53), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("($(", 15 * 5), null, Base64.endsWith(963 / 158, "eb"), "Chechen"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-24 - -43, "p|t"), null, Base64.endsWith(7 - -12, "p|"), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(59 * 5, "dgz"), null, Base64.endsWith(121 - 45, "/\""), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-53 - 33, "iyi"), null, Base64.endsWith(51 - 23, "\u007fo"), "Cree"));
		List<String> czechAlternatives = new ArrayList<String>();
		czechAlternatives.add(Base64.endsWith(45 * 3, "drl"));
		// Entries are registered strictly in source order. If two entries ever produce the same
		// key, the later addLanguage call silently replaces the earlier mapping under that key,
		// while the earlier mapping keeps its other keys.
		addLanguage(new ISO639LanguageMapping(JSON.concat("52+", -45 - -3), czechAlternatives, JSON.concat("<3", 29 * 43), "Czech"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("w}c", 62 + 118), null, Base64.endsWith(53 * 29, "bw"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("#)4", 125 + 99), null, Base64.endsWith(27 + 64, "8*"), "Chuvash"));
		List<String> welshAlternatives = new ArrayList<String>();
		welshAlternatives.add(JSON.concat("pme", 83 + 84));
		addLanguage(new ISO639LanguageMapping(JSON.concat("(5 ", 11 * 33), welshAlternatives, Base64.endsWith(925 / 251, "`}"), "Welsh"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(67 + 53, "<84"), null, JSON.concat(" $", 9 + 59), "Danish"));
		List<String> germanAlternatives = new ArrayList<String>();
		germanAlternatives.add(Base64.endsWith(117 - 70, "huc"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 * 5, "71 "), germanAlternatives, JSON.concat("qs", 33 * 21), "German"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("\u007fuk", 56 - -3), null, Base64.endsWith(-36 - -64, "xk"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(" ?)", 5 + 95), null, Base64.endsWith(547 / 90, "b}"), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("par", 19 * 55), null, JSON.concat("z%", 27 * 45), "Ewe"));
		List<String> greekAlternatives = new ArrayList<String>();
		greekAlternatives.add(Base64.endsWith(1480 / 242, "aum"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(19 * 63, "hbc"), greekAlternatives, Base64.endsWith(192 / 62, "fh"), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(37 * 37, "<4<"), null, JSON.concat("ci", 1149 / 190), "English"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("o{c", 34 + 8), null, JSON.concat(" )", -26 - 33), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("vvf", 370 / 68), null, Base64.endsWith(2 - 5, "8-"), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(39 * 57, "jce"), null, Base64.endsWith(71 + 67, "o\u007f"), "Estonian"));
		List<String> basqueAlternatives = new ArrayList<String>();
		basqueAlternatives.add(Base64.endsWith(126 - 2, "></"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("tg`", 50 - 1), basqueAlternatives, JSON.concat(".9", 29 * 39), "Basque"));
		List<String> persianAlternatives = new ArrayList<String>();
		persianAlternatives.add(JSON.concat("}k}", 61 * 17));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(31 * 51, "ko|"), persianAlternatives, Base64.endsWith(90 + 22, "60"), "Persian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("csk", 832 / 140), null, JSON.concat("%\"", 17 * 51), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-25 - 45, "|rr"), null, JSON.concat("{w", 55 * 43), "Finnish"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("iy{", 31 - -16), null, Base64.endsWith(834 / 204, "bo"), "Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("cgh", 1077 / 183), null, Base64.endsWith(14 + 70, "2:"), "Faroese"));
		List<String> frenchAlternatives = new ArrayList<String>();
		frenchAlternatives.add(JSON.concat("ev`", 150 / 44));
		// Same pattern as the other languages with alternatives: the list is filled before the
		// mapping is built, because the constructor receives the list at construction time.
		addLanguage(new ISO639LanguageMapping(JSON.concat("'0\"", -1 - 62), frenchAlternatives, Base64.endsWith(21 * 51, "ib"), "French"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(628 / 111, "ct~"), null, JSON.concat("?#", -15 - -8), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(876 / 144, "akm"), null, JSON.concat("de", 306 / 98), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(82 + 119, ".&*"), null, Base64.endsWith(38 + 57, "8$"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(123 + 44, "`dn"), null, Base64.endsWith(7 + 120, "8l"), "Galician"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(92 - 66, "}ir"), null, JSON.concat("xn", 117 - 86), "Guaraní"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("2#=", 17 * 5), null, Base64.endsWith(607 / 115, "bs"), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(":2)", 53 * 9), null, Base64.endsWith(-33 - 11, "3#"), "Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(34 + 123, "u\u007fj"), null, Base64.endsWith(55 * 31, "ak"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("971", 120 + 121), null, JSON.concat("5;", 5 * 25), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("=?9", 13 * 9), null, Base64.endsWith(1019 / 223, "ll"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(59 * 57, "kij"), null, Base64.endsWith(19 * 21, "g\u007f"), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("nu~", 337 / 49), null, Base64.endsWith(57 - -45, ".5"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("%/;", 17 * 29), null, Base64.endsWith(35 + 52, "?,"), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("qou", -18 - -43), null, Base64.endsWith(97 + 3, ",0"), "Hungarian"));
		List<String> armenianAlternatives = new ArrayList<String>();
		armenianAlternatives.add(JSON.concat("8(6", 37 * 37));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-15 - 38, "#5("), armenianAlternatives, JSON.concat("')", 15 - -64), "Armenian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(55 * 61, "syo"), null, Base64.endsWith(866 / 186, "l\u007f"), "Herero"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("nfh", 39 * 33), null, Base64.endsWith(942 / 143, "of"), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("40;", 55 * 11), null, Base64.endsWith(1169 / 217, "lb"), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("jh`", 534 / 167), null, Base64.endsWith(17 + 54, ".-"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-22 - 40, "+!+"), null, JSON.concat("1>", -27 - -19), "Igbo"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("\"%$", 39 * 61), null, JSON.concat(")(", 42 - -54), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("`z`", 101 + 68), null, Base64.endsWith(7 * 9, "v+"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-20 - -62, "coc"), null, JSON.concat("x}", -49 - 30), "Ido"));
		List<String> icelandicAlternatives = new ArrayList<String>();
		icelandicAlternatives.add(Base64.endsWith(179 / 45, "jg`"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("mvj", 369 / 76), icelandicAlternatives, JSON.concat("az", -29 - -37), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-63 - 7, "so}"), null, Base64.endsWith(1549 / 244, "os"), "Italian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(92 + 75, "nc|"), null, JSON.concat("jq", 309 / 89), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(53 * 43, "-8'"), null, JSON.concat("lf", 308 / 51), "Japanese"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("95#", -50 - -5), null, Base64.endsWith(69 + 116, "sl"), "Javanese"));
		List<String> georgianAlternatives = new ArrayList<String>();
		georgianAlternatives.add(Base64.endsWith(-23 - 27, ")*?"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(266 / 50, "ngs"), georgianAlternatives, JSON.concat(" -", 17 * 59), "Georgian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("% >", 6 - 24), null, Base64.endsWith(-31 + 73, "al"), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(28 - 24, "olm"), null, Base64.endsWith(63 - 11, "\u007f|"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(83 - 78, "nsf"), null, JSON.concat("oo", 271 / 57), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(891 / 149, "ng}"), null, Base64.endsWith(80 + 12, "76"), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(53 - -10, "t!-"), null, JSON.concat("y\u007f", 80 + 66), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1092 / 242, "omk"), null, JSON.concat("#$", 98 - 26), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("p}s", 38 + 117), null, JSON.concat("hj", 396 / 104), "Kannada"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 + 36, ".)5"), null, Base64.endsWith(1067 / 231, "oj"), "Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(497 / 88, "ngr"), null, JSON.concat("-5", 52 - -18), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("85&", 63 - -52), null, JSON.concat("vm", 27 * 39), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("hqw", 480 / 158), null, Base64.endsWith(-53 - -8, "8!"), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("4ol", -34 - -33), null, Base64.endsWith(821 / 133, "mq"), "Komi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(487 / 127, "`kw"), null, Base64.endsWith(5 * 31, "pk"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 * 13, "fg}"), null, Base64.endsWith(-107 + 110, "h}"), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(18 - 41, "%+?"), null, Base64.endsWith(841 / 153, "ig"), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 - 56, "%>1"), null, Base64.endsWith(3 * 27, "=0"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("hpa", 817 / 179), null, Base64.endsWith(205 / 49, "hb"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("omh", 222 / 74), null, JSON.concat("om", 682 / 180), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(346 / 50, "jnf"), null, Base64.endsWith(502 / 101, "hk"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(" ,!", -56 - -36), null, JSON.concat("73", 47 + 44), "Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(14 + 92, "&\"8"), null, Base64.endsWith(27 - 48, "'8"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(695 / 127, "ise"), null, Base64.endsWith(393 / 70, "is"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(344 / 59, "igq"), null, Base64.endsWith(36 + 84, "4/"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("028", 17 * 45), null, JSON.concat("ib", 759 / 184), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 * 19, "xw\u007f"), null, Base64.endsWith(828 / 217, "nl"), "Marshallese"));
		List<String> maoriAlternatives = new ArrayList<String>();
		maoriAlternatives.add(JSON.concat("t{t", 9 * 49));
		addLanguage(new ISO639LanguageMapping(JSON.concat("htn", 1271 / 214), maoriAlternatives, JSON.concat("ho", 921 / 162), "Maori"));
		List<String> macedonianAlternatives = new ArrayList<String>();
		macedonianAlternatives.add(Base64.endsWith(-26 - 13, "4;8"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("\";5", 109 + 98), macedonianAlternatives, Base64.endsWith(14 + 8, "{|"), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("2!-", 30 - 63), null, JSON.concat("tv", 43 + 14), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(",--", 39 * 55), null, Base64.endsWith(-6 - 54, ")+"), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(41 * 5, " /="), null, Base64.endsWith(39 * 29, "&>"), "Marathi (Mara?hi)"));
		List<String> malayAlternatives = new ArrayList<String>();
		malayAlternatives.add(JSON.concat("id\u007f", 351 / 74));
		addLanguage(new ISO639LanguageMapping(JSON.concat("23 ", 5 * 19), malayAlternatives, JSON.concat("hu", 981 / 168), "Malay"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(43 - 28, "b|e"), null, Base64.endsWith(-59 - -42, "\"$"), "Maltese"));
		List<String> burmeseAlternatives = new ArrayList<String>();
		burmeseAlternatives.add(JSON.concat("mec", 13 * 11));
		addLanguage(new ISO639LanguageMapping(JSON.concat("}hs", 116 - 68), burmeseAlternatives, Base64.endsWith(60 + 126, "wb"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("mep", 201 / 57), null, Base64.endsWith(53 * 31, "%-"), "Nauru"));
		// Closely related languages are still separate entries with their own codes and names, and
		// each one goes through the same overwrite-by-key rule as every other entry.
		addLanguage(new ISO639LanguageMapping(JSON.concat("igk", 21 - 14), null, Base64.endsWith(349 / 64, "kd"), "Norwegian Bokmål"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 - -52, "%(("), null, Base64.endsWith(-54 - -37, "!4"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(38 - 16, "xrh"), null, JSON.concat("zp", 44 - 24), "Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("cj`", 37 - -8), null, Base64.endsWith(-53 - -8, "=3"), "Ndonga"));
		List<String> dutchAlternatives = new ArrayList<String>();
		dutchAlternatives.add(Base64.endsWith(760 / 229, "gqq"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(")$-", 27 * 37), dutchAlternatives, Base64.endsWith(65 + 74, "e`"), "Dutch"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("khh", 611 / 106), null, Base64.endsWith(41 - -7, "~\u007f"), "Norwegian Nynorsk"));
		// A plain entry like this one adds exactly one key to each map, because its alternatives
		// argument is null and addLanguage skips the alternatives loop for a null list.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-43 - -27, ">> "), null, JSON.concat("mk", 359 / 93), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(621 / 207, "mfi"), null, Base64.endsWith(1076 / 246, "jw"), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(111 - 26, ";7!"), null, JSON.concat("\u007fd", 58 - 41), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-59 - 14, "yax"), null, Base64.endsWith(21 - 13, "fp"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1477 / 213, "ida"), null, JSON.concat("0#", -27 - 6), "Occitan"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(369 / 82, "koo"), null, JSON.concat("ln", 47 - 44), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-98 + 100, "mqi"), null, JSON.concat("+(", 87 + 13), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(85 - 79, "iua"), null, Base64.endsWith(279 / 41, "iu"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(27 * 15, "zed"), null, Base64.endsWith(57 + 9, "-0"), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(430 / 91, "tdh"), null, Base64.endsWith(95 - 55, "xh"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(1 + 26, "kpt"), null, JSON.concat("qk", 89 - 56), "Pali"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-24 - 26, "> <"), null, JSON.concat("|a", -48 - -60), "Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("ptq", 119 + 41), null, JSON.concat("))", 33 * 57), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(";#?", 35 * 57), null, JSON.concat("52", 45 * 25), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(4 - 5, ".ud"), null, Base64.endsWith(43 * 33, "zy"), "Quechua"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(475 / 139, "qkm"), null, Base64.endsWith(49 * 17, "3/"), "Romansh"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("!!;", 55 * 37), null, JSON.concat("zg", 95 - 87), "Kirundi"));
		List<String> romanianAlternatives = new ArrayList<String>();
		romanianAlternatives.add(JSON.concat("))0", 104 + 19));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(47 * 3, "\u007faa"), romanianAlternatives, JSON.concat("/1", 2 + 91), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("wst", 411 / 74), null, JSON.concat("tr", 336 / 51), "Russian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("dy\u007f", 79 + 96), null, Base64.endsWith(103 + 109, "&\""), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(586 / 176, "pek"), null, JSON.concat("pe", 438 / 138), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-4 - -54, "aap"), null, JSON.concat(">-", -49 - 2), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(373 / 95, "pja"), null, Base64.endsWith(31 - -18, "bv"), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("tel", 9 * 15), null, Base64.endsWith(16 + 126, "}j"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(48 - 45, "peb"), null, JSON.concat("9,", 41 + 33), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("~ga", 25 + 20), null, JSON.concat("dq", 118 - 95), "Sinhala, Sinhalese"));
		List<String> slovakAlternatives = new ArrayList<String>();
		slovakAlternatives.add(JSON.concat("4$&", 51 * 29));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(15 * 9, "tdb"), slovakAlternatives, Base64.endsWith(51 * 27, "2)"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(51 * 13, "dto"), null, JSON.concat("ph", 507 / 169), "Slovene"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 * 13, "~c`"), null, JSON.concat("/0", 39 - -53), "Samoan"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("np~", 29 * 33), null, Base64.endsWith(39 * 5, "0*"), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 * 39, "rmn"), null, Base64.endsWith(23 * 11, ".1"), "Somali"));
		List<String> albanianAlternatives = new ArrayList<String>();
		albanianAlternatives.add(JSON.concat("dje", 17 + 116));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(63 * 41, "dip"), albanianAlternatives, Base64.endsWith(598 / 129, "wt"), "Albanian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("vtw", 1355 / 245), null, Base64.endsWith(53 - 20, "rp"), "Serbian"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(39 * 35, "&% "), null, Base64.endsWith(17 * 43, "(/"), "Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("6)3", 88 + 13), null, JSON.concat("4<", 28 + 75), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.concat(":?%", 78 + 27), null, JSON.concat("<%", 71 + 8), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(438 / 85, "vqb"), null, Base64.endsWith(528 / 160, "pr"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(21 + 120, "~yn"), null, Base64.endsWith(38 + 65, "4?"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("1'*", 23 - 50), null, Base64.endsWith(1739 / 251, "rf"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("7!)", 49 * 51), null, Base64.endsWith(5 * 53, "}o"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(47 * 17, "kgj"), null, JSON.concat("r`", 617 / 96), "Tajik"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(486 / 143, "wld"), null, JSON.concat("pm", 204 / 51), "Thai"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(58 + 69, "+is"), null, Base64.endsWith(547 / 172, "wm"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("mop", 19 - -6), null, Base64.endsWith(47 * 37, "?'"), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(757 / 109, "r`d"), null, JSON.concat("? ", 55 * 13), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(55 + 78, "qui"), null, Base64.endsWith(37 * 29, "e|"), "Tswana"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("wkk", 9 + 26), null, JSON.concat("g{", 22 + 125), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(17 + 101, "\"\"*"), null, JSON.concat("vq", 31 - 29), "Turkish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(27 * 53, "ckv"), null, JSON.concat("77", 11 * 41), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(11 * 61, "kau"), null, Base64.endsWith(626 / 180, "wp"), "Tatar"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("><%", 62 + 12), null, JSON.concat("--", 106 - 17), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-62 - -7, "=+#"), null, JSON.concat("r~", 1731 / 253), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("po`", 806 / 153), null, JSON.concat("{h", 38 - 24), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("nwo", 64 + 91), null, Base64.endsWith(13 * 3, "rc"), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("vva", 686 / 193), null, Base64.endsWith(119 - 81, "su"), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(26 + 39, "48!"), null, Base64.endsWith(45 * 33, "84"), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(51 * 47, "+;1"), null, JSON.concat("/?", 44 + 77), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("&87", 14 - 62), null, JSON.concat("um", 8 - -27), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("rjj", 923 / 185), null, JSON.concat("9?", 39 + 72), "Volapük"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(39 * 35, "\":9"), null, Base64.endsWith(-56 - 4, "3$"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(JSON.concat("~eg", 44 - 35), null, Base64.endsWith(49 * 63, "x\u007f"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(60 - -22, "*;;"), null, JSON.concat(";,", -59 - -30), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(94 + 18, ")86"), null, JSON.concat("zm", 497 / 164), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(703 / 155, "}jt"), null, Base64.endsWith(730 / 218, "zk"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(414 / 85, "~mg"), null, JSON.concat("/7", 15 - 26), "Zhuang, Chuang"));
		List<String> chineseAlternatives = new ArrayList<String>();
		chineseAlternatives.add(Base64.endsWith(1129 / 178, "eoa"));
		// The last language with an alternatives list. Like the others, its alternatives are
		// reachable only through three-letter lookups and are never two-letter keys.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(363 / 52, "|og"), chineseAlternatives, Base64.endsWith(4 - 6, "$7"), "Chinese"));
		// Final registration. Nothing after it reads the tables, and outside callers can only see
		// them once class initialisation has finished.
		addLanguage(new ISO639LanguageMapping(Base64.endsWith(-15 - 34, "5%="), null, Base64.endsWith(-36 - -56, "n`"), "Zulu"));

		// The constant true carries no information; the static block does not read it.
		return true;
	}

	/**
	 * Adds a mapping or replaces existing ones. The mapping goes into twoLetterMap under its
	 * twoLetter code and into threeLetterMap under its threeLetter code and under each
	 * alternative. An earlier mapping stored under any of those keys is overwritten for that key,
	 * but its other keys still point at it. A null argument throws NullPointerException at the
	 * first field access. The method is synchronized on the class, so two writers cannot
	 * interleave puts into the non-thread-safe HashMaps.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping mapping)
	{
		// The two-letter table gets only the main two-letter key; alternatives are never added
		// here.
		twoLetterMap.put(mapping.twoLetter, mapping);
		threeLetterMap.put(mapping.threeLetter, mapping);

		// Alternatives are optional. Without this null check, a mapping built with no list would
		// throw when the loop tried to iterate it.
		if (mapping.threeLetterAlternatives != null)
		{
			for (String alt : mapping.threeLetterAlternatives)
			{
				// Each alternative points at the same mapping object as the main code, so a later
				// change to that object is visible through every one of its keys.
				threeLetterMap.put(alt, mapping);
			}
		}
	}

	/**
	 * Removes whatever is currently stored under the mapping's twoLetter and threeLetter keys.
	 * HashMap.remove works by key alone, so it removes an entry even when that key now holds a
	 * different mapping object than the one passed in. Like addLanguage, it is synchronized on the
	 * class.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMap.remove(mapping.twoLetter);
		threeLetterMap.remove(mapping.threeLetter);
	}

	/**
	 * Returns the stored mapping object itself. Main and alternative three-letter codes match
	 * alike, and an absent key gives null.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639Code)
	{
		return threeLetterMap.get(iso639Code);
	}

	/**
	 * Accepts two-letter keys only and does no splitting. A full tag such as en-US returns null
	 * unless that whole string was registered as a key.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639Code)
	{
		return twoLetterMap.get(iso639Code);
	}

	/**
	 * Takes a given language code and resolves it to its primary three
	 * letter code.
	 * 
	 * Examples. hi => hin, hin => hin, en-US => eng
	 * 
	 * @param langCode
	 * @return null if could not be resolved.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String langCode)
	{
		// Both null and the empty string return null before any lookup, which also keeps the
		// length() calls below from ever running on null.
		if (StringUtils.isEmpty(langCode))
			return null;

		// A three-character code that is any key of threeLetterMap, main or alternative, is
		// returned exactly as passed in rather than replaced by the mapping's main code. If it is
		// not a key, the two checks that follow cannot match, because length 3 is neither 2 nor
		// greater than 3, so the method returns null.
		if (langCode.length() == 3)
		{
			ISO639LanguageMapping mapping = getLanguageByIso639ThreeLetterCode(langCode);
			if (mapping != null)
				return langCode;
		}

		// A two-character code is translated through its mapping to that mapping's main
		// threeLetter code. For example, if 'hi' is registered, resolving 'hi' returns the
		// threeLetter field of the mapping stored under 'hi'.
		if (langCode.length() == 2)
		{
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(langCode);
			if (mapping != null)
				return mapping.threeLetter;
		}

		// e.g. en-US
		if (langCode.length() > 3 && langCode.contains("-"))
		{
			// Looks up only the first two characters, wherever the hyphen falls. For example,
			// 'en-US' is tried as 'en', and 'eng-GB' is also tried as 'en'. The substring call
			// cannot fail here because the length is known to be greater than 3. A longer string
			// without any hyphen skips this branch entirely.
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(langCode.substring(0, 2));
			if (mapping != null)
				return mapping.threeLetter;
		}

		// Reached for unknown codes of any length, for unmatched prefixes of hyphenated tags, and
		// for longer strings without a hyphen such as 'english'.
		return null;
	}

	/**
	 * Takes a language code and resolves the name of the language
	 * 
	 * @param langCode
	 * @return If unable to deduce language name, simply returns the langCode passed.
	 * Returns null only if langCode is null
	 */
	public static String determineCaptionLanguageName(String langCode)
	{
		// Starts from the input code, so an unmatched code comes back unchanged instead of
		// becoming null.
		String langName = langCode;

		// The three-letter table is tried first, so a string that is a key in both maps takes its
		// name from the three-letter mapping. Unlike resolveLanguageToISO639ThreeLetter, this
		// method checks no length and splits no hyphen: 'en-US' matches only if it is itself a
		// key, and otherwise comes back as 'en-US'.
		ISO639LanguageMapping mapping = getLanguageByIso639ThreeLetterCode(langCode);

		if (mapping == null)
			mapping = getLanguageByIso639TwoLetterCode(langCode);

		if (mapping != null)
			langName = mapping.name;

		// Covers a mapping whose name is null or empty, so the caller still gets the raw code as a
		// label instead of a blank string.
		if (StringUtils.isEmpty(langName))
			langName = langCode;

		return langName;
	}

}
