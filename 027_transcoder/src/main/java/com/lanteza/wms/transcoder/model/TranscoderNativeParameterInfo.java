/*
 * Builds lookup maps from codec-family keys to native encoder and decoder parameter descriptors
 * once, at class load, and then resolves string name/value settings against them. The static block
 * reads the four-column string tables row by row. It turns each row into a
 * TranscoderNativeParameterHolder with a type code, an optional array length and a setting index,
 * and files it under its lowercased name. Lookups pick a codec map from an implementation type, an
 * encoder id or a prefix inside the parameter name, the list methods expose a whole map, and the
 * resolve methods turn each setting into a typed value, logging and skipping names no map knows.
 * All maps are shared static state, filled before any static method can run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static tables of native parameter strings for the native encoders (AAC audio; VAAPI, IPPH263,
 * CUDA, MainConcept, QuickSync, NVENC and x264 video), the parameter maps built from them, and
 * the lookups that resolve a template's parameters against them.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * The static block reads each row's four columns as variable name, data type (optionally
	 * followed by a separator and an array length), native type and description. These seven rows
	 * feed the audio encode map with setting indices from 40000, so they get 40000 through 40006.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][]
	{
		{JSON.concat("", 3-54), Base64.endsWith(56+86, ""), Base64.endsWith(105+103, ""), JSON.concat("", 112+73), },
		{JSON.concat("", 354/77), Base64.endsWith(-11-42, ""), JSON.concat("", 72+24), Base64.endsWith(1200/234, ""), },
		{Base64.endsWith(27+58, ""), JSON.concat("", -47-62), Base64.endsWith(-33-37, ""), Base64.endsWith(50+2, ""), },
		{Base64.endsWith(84-64, ""), Base64.endsWith(1068/162, ""), JSON.concat("", 44-(-1)), JSON.concat("", 59*13), },
		{JSON.concat("", 114-13), JSON.concat("", 59*27), Base64.endsWith(627/99, ""), JSON.concat("", 43*13), },
		{JSON.concat("", 656/106), Base64.endsWith(226/52, ""), Base64.endsWith(55*57, ""), JSON.concat("", 111+122), },
		{JSON.concat("", -54-38), Base64.endsWith(481/74, ""), JSON.concat("", 58+14), Base64.endsWith(1258/236, ""), },
	};

	/**
	 * Same four-column layout; feeds the map for loop variant 4 with setting indices from 50000,
	 * so its sixteen rows get 50000 through 50015.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{JSON.concat("", 74+125), JSON.concat("", 307/44), Base64.endsWith(-37-(-49), ""), JSON.concat("", 1579/243), },
		{Base64.endsWith(77+115, ""), JSON.concat("", 17*23), Base64.endsWith(392/66, ""), JSON.concat("", 9+121), },
		{Base64.endsWith(1328/210, ""), JSON.concat("", 38+101), JSON.concat("", 23*13), Base64.endsWith(127-90, ""), },
		{JSON.concat("", 59*19), Base64.endsWith(88-45, ""), JSON.concat("", 1026/185), JSON.concat("", -47-(-56)), },
		{JSON.concat("", -23-53), Base64.endsWith(112-54, ""), JSON.concat("", 44-(-45)), JSON.concat("", 246/75), },
		{Base64.endsWith(116+14, ""), JSON.concat("", 23*61), Base64.endsWith(53+48, ""), Base64.endsWith(725/164, ""), },
		{JSON.concat("", 110-95), JSON.concat("", 53*19), JSON.concat("", 13*13), Base64.endsWith(125/40, ""), },
		{Base64.endsWith(35*15, ""), Base64.endsWith(2+59, ""), Base64.endsWith(762/129, ""), Base64.endsWith(919/218, ""), },
		{JSON.concat("", 39-46), JSON.concat("", 935/211), JSON.concat("", -6-(-53)), JSON.concat("", 29*19), },
		{JSON.concat("", -60-(-28)), Base64.endsWith(39*57, ""), JSON.concat("", 51*27), Base64.endsWith(55*5, ""), },
		{JSON.concat("", 53+46), JSON.concat("", 33+96), Base64.endsWith(-2-49, ""), Base64.endsWith(1382/225, ""), },
		{JSON.concat("", 207/60), JSON.concat("", -35-(-17)), JSON.concat("", 34+118), JSON.concat("", 61*17), },
		{JSON.concat("", 480/115), Base64.endsWith(33*37, ""), JSON.concat("", 1001/241), JSON.concat("", 5*11), },
		{JSON.concat("", 1060/158), JSON.concat("", -12-45), Base64.endsWith(47*3, ""), JSON.concat("", -63+112), },
		{JSON.concat("", 35*25), JSON.concat("", 59*13), JSON.concat("", 55*31), JSON.concat("", 57+89), },
		{JSON.concat("", 59-22), Base64.endsWith(41+66, ""), Base64.endsWith(112+2, ""), Base64.endsWith(47*47, ""), },
	};

	/**
	 * Feeds loop variant 5 with setting indices from 60000; its twenty-two rows get 60000 through
	 * 60021.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{Base64.endsWith(-17-(-60), ""), JSON.concat("", 730/180), JSON.concat("", 118-84), Base64.endsWith(-7-46, ""), },
		{JSON.concat("", 225/63), JSON.concat("", -17-(-5)), Base64.endsWith(41*7, ""), JSON.concat("", -35-(-1)), },
		{JSON.concat("", 38-11), Base64.endsWith(56-30, ""), Base64.endsWith(27-10, ""), Base64.endsWith(394/89, ""), },
		{JSON.concat("", 123-102), JSON.concat("", 35*7), Base64.endsWith(19*25, ""), JSON.concat("", 736/199), },
		{JSON.concat("", 49*7), Base64.endsWith(35+99, ""), JSON.concat("", 45*39), JSON.concat("", 495/98), },
		{Base64.endsWith(709/229, ""), JSON.concat("", 23*11), Base64.endsWith(1723/249, ""), JSON.concat("", 59*45), },
		{JSON.concat("", 91+4), JSON.concat("", 15*25), Base64.endsWith(1-10, ""), Base64.endsWith(26-23, ""), },
		{JSON.concat("", -7-38), Base64.endsWith(107/33, ""), JSON.concat("", 928/175), JSON.concat("", 81-3), },
		{JSON.concat("", 21*49), JSON.concat("", 972/160), JSON.concat("", 39-62), Base64.endsWith(-52-34, ""), },
		{Base64.endsWith(38-(-4), ""), JSON.concat("", 70+52), JSON.concat("", 1432/222), Base64.endsWith(31-(-11), ""), },
		{JSON.concat("", 67+42), Base64.endsWith(50+62, ""), Base64.endsWith(311/48, ""), JSON.concat("", -56-40), },
		{JSON.concat("", 15+34), JSON.concat("", 88-7), Base64.endsWith(13*37, ""), JSON.concat("", 42+74), },
		{Base64.endsWith(43*35, ""), Base64.endsWith(72+126, ""), JSON.concat("", 51*7), Base64.endsWith(50+33, ""), },
		{Base64.endsWith(49-(-3), ""), Base64.endsWith(17*23, ""), Base64.endsWith(15*5, ""), JSON.concat("", 25-30), },
		{Base64.endsWith(5*43, ""), Base64.endsWith(21*39, ""), JSON.concat("", 328/98), Base64.endsWith(-41-(-54), ""), },
		{JSON.concat("", 999/206), JSON.concat("", 37*59), JSON.concat("", 37*39), Base64.endsWith(4+16, ""), },
		{JSON.concat("", 21*9), JSON.concat("", 168/37), Base64.endsWith(29*15, ""), JSON.concat("", 573/147), },
		{Base64.endsWith(23*59, ""), Base64.endsWith(560/98, ""), JSON.concat("", 900/228), Base64.endsWith(89+38, ""), },
		{JSON.concat("", 162/48), Base64.endsWith(35*31, ""), Base64.endsWith(126-48, ""), JSON.concat("", 49*51), },
		{Base64.endsWith(21*33, ""), Base64.endsWith(425/62, ""), JSON.concat("", -54-(-5)), JSON.concat("", 121+41), },
		{JSON.concat("", 103+126), Base64.endsWith(61-(-55), ""), JSON.concat("", 35+108), JSON.concat("", 111+120), },
		{JSON.concat("", -54-(-60)), Base64.endsWith(88-61, ""), JSON.concat("", -55-(-9)), JSON.concat("", 47*15), },
	};

	/**
	 * Feeds loop variant 2 with setting indices from 30000; its forty-one rows get 30000 through
	 * 30040.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]{
		{JSON.concat("", (27 * 43)), Base64.endsWith((13 * 35), ""), Base64.endsWith((43 * 9), ""), JSON.concat("", (59 - 4))},
		{Base64.endsWith((39 * 53), ""), Base64.endsWith((7 * 25), ""), Base64.endsWith((31 * 35), ""), JSON.concat("", (315 / 64))},
		{JSON.concat("", (88 - 1)), JSON.concat("", (102 + 50)), Base64.endsWith((57 - -16), ""), Base64.endsWith((33 - 11), "")},
		{JSON.concat("", (11 * 33)), Base64.endsWith((756 / 174), ""), Base64.endsWith((-63 - -31), ""), JSON.concat("", (59 - 24))},
		{JSON.concat("", (49 + 81)), Base64.endsWith((357 / 52), ""), Base64.endsWith((1184 / 236), ""), Base64.endsWith((61 * 19), "")},
		{JSON.concat("", (42 + 90)), Base64.endsWith((511 / 80), ""), Base64.endsWith((33 - 13), ""), JSON.concat("", (44 - -5))},
		{JSON.concat("", (34 + 110)), Base64.endsWith((-2 - 12), ""), Base64.endsWith((7 * 41), ""), JSON.concat("", (20 - -6))},
		{Base64.endsWith((3 * 25), ""), JSON.concat("", (1150 / 230)), Base64.endsWith((507 / 102), ""), JSON.concat("", (19 * 37))},
		{JSON.concat("", (102 - 75)), JSON.concat("", (29 - -11)), Base64.endsWith((75 + 101), ""), JSON.concat("", (32 - 29))},
		{Base64.endsWith((82 - 43), ""), Base64.endsWith((41 - 6), ""), JSON.concat("", (48 - -38)), JSON.concat("", (117 + 122))},
		{Base64.endsWith((44 - 60), ""), Base64.endsWith((17 * 29), ""), JSON.concat("", (57 + 34)), JSON.concat("", (50 + 31))},
		{JSON.concat("", (350 / 106)), Base64.endsWith((10 + 101), ""), Base64.endsWith((784 / 227), ""), JSON.concat("", (336 / 63))},
		{JSON.concat("", (684 / 115)), JSON.concat("", (39 + 39)), Base64.endsWith((108 - 43), ""), Base64.endsWith((647 / 138), "")},
		{Base64.endsWith((50 + 87), ""), JSON.concat("", (91 - 1)), Base64.endsWith((-55 - 42), ""), JSON.concat("", (47 * 9))},
		{Base64.endsWith((9 * 43), ""), JSON.concat("", (327 / 89)), JSON.concat("", (43 * 49)), JSON.concat("", (15 + 50))},
		{JSON.concat("", (41 * 41)), JSON.concat("", (3 + 62)), Base64.endsWith((41 * 27), ""), Base64.endsWith((549 / 144), "")},
		{Base64.endsWith((123 + 66), ""), JSON.concat("", (567 / 97)), JSON.concat("", (73 + 1)), JSON.concat("", (35 * 29))},
		{Base64.endsWith((38 + 113), ""), JSON.concat("", (38 + 16)), JSON.concat("", (670 / 133)), Base64.endsWith((50 + 99), "")},
		{Base64.endsWith((63 * 51), ""), Base64.endsWith((1212 / 250), ""), JSON.concat("", (19 * 35)), JSON.concat("", (101 - 79))},
		{Base64.endsWith((72 - 6), ""), JSON.concat("", (47 + 90)), Base64.endsWith((-48 - -64), ""), JSON.concat("", (95 - 70))},
		{Base64.endsWith((52 - -17), ""), JSON.concat("", (1514 / 232)), Base64.endsWith((884 / 164), ""), JSON.concat("", (265 / 66))},
		{Base64.endsWith((859 / 237), ""), JSON.concat("", (23 * 41)), Base64.endsWith((1630 / 245), ""), Base64.endsWith((112 - 107), "")},
		{Base64.endsWith((1167 / 191), ""), Base64.endsWith((97 + 43), ""), Base64.endsWith((-66 - 50), ""), JSON.concat("", (-38 - -57))},
		{JSON.concat("", (42 - 23)), Base64.endsWith((51 * 19), ""), Base64.endsWith((58 - -22), ""), Base64.endsWith((547 / 89), "")},
		{Base64.endsWith((57 * 47), ""), JSON.concat("", (82 + 39)), Base64.endsWith((115 - 29), ""), Base64.endsWith((711 / 149), "")},
		{JSON.concat("", (17 * 49)), JSON.concat("", (44 - 1)), JSON.concat("", (49 + 19)), Base64.endsWith((13 + 1), "")},
		{Base64.endsWith((35 * 19), ""), JSON.concat("", (1380 / 222)), JSON.concat("", (13 * 19)), JSON.concat("", (29 * 19))},
		{Base64.endsWith((49 * 17), ""), Base64.endsWith((29 * 41), ""), Base64.endsWith((50 - -35), ""), Base64.endsWith((431 / 65), "")},
		{Base64.endsWith((721 / 132), ""), JSON.concat("", (49 * 25)), Base64.endsWith((4 + 120), ""), Base64.endsWith((816 / 227), "")},
		{JSON.concat("", (115 + 104)), JSON.concat("", (23 + 125)), Base64.endsWith((21 * 43), ""), JSON.concat("", (405 / 71))},
		{Base64.endsWith((15 * 23), ""), Base64.endsWith((238 / 50), ""), JSON.concat("", (-45 - 32)), Base64.endsWith((-10 - 25), "")},
		{Base64.endsWith((689 / 175), ""), Base64.endsWith((11 * 41), ""), JSON.concat("", (19 + 47)), JSON.concat("", (13 * 59))},
		{Base64.endsWith((53 * 43), ""), JSON.concat("", (13 + 1)), Base64.endsWith((6 + 76), ""), Base64.endsWith((593 / 138), "")},
		{Base64.endsWith((-62 - 50), ""), JSON.concat("", (127 + 116)), JSON.concat("", (843 / 196)), JSON.concat("", (4 - -42))},
		{Base64.endsWith((24 - -36), ""), JSON.concat("", (945 / 152)), Base64.endsWith((61 + 26), ""), JSON.concat("", (61 * 37))},
		{JSON.concat("", (7 * 5)), JSON.concat("", (100 + 84)), JSON.concat("", (33 * 45)), Base64.endsWith((-25 - -7), "")},
		{Base64.endsWith((733 / 170), ""), JSON.concat("", (655 / 118)), Base64.endsWith((53 * 59), ""), Base64.endsWith((34 + 10), "")},
		{Base64.endsWith((41 * 41), ""), JSON.concat("", (-21 - -30)), Base64.endsWith((1545 / 221), ""), JSON.concat("", (92 - 61))},
		{JSON.concat("", (390 / 128)), Base64.endsWith((43 * 39), ""), JSON.concat("", (859 / 174)), JSON.concat("", (53 * 25))},
		{Base64.endsWith((48 + 37), ""), Base64.endsWith((-21 - 37), ""), Base64.endsWith((28 - 47), ""), JSON.concat("", (302 / 68))},
		{JSON.concat("", (48 - 6)), JSON.concat("", (61 + 47)), Base64.endsWith((45 - 51), ""), JSON.concat("", (11 + 60))}
	};

	// tables whose hidden strings are not held here: "" entries
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{"", "", "", ""},
	};

	/**
	 * Feeds loop variant 1 with setting indices from 20000; like the other single-row tables here,
	 * its one row yields one holder.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{"", "", "", ""},
	};

	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{"", "", "", ""},
	};

	public static final String[][] X264_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{"", "", "", ""},
	};

	
	/**
	 * Outer key is a codec-family prefix and inner key is a lowercased variable name; several
	 * outer keys can share one inner map. The static block below fills these public, mutable
	 * HashMaps.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Holds one inner map registered under two keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds nothing to this map, so the audio decode list starts out empty.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class loads. Java runs static initializers in textual order, so the
	 * tables and maps above are already set when this block reads them; moved above them, it would
	 * see nulls.
	 */
	static
	{
		/***************************
		 * Initialize Video Decode
		 * *************************
		 */
		{
			// Video decode uses one hand-built holder instead of a table, so its dataType 1 and
			// settingIndex 0 are fixed here rather than derived.
			Map<String, TranscoderNativeParameterHolder> codecParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
			{
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName 	= Base64.endsWith(-4 - 43, "");
				holder.groupName 		= JSON.concat("", -34 - -57);
				holder.description 		= Base64.endsWith(882 / 199, "");
				holder.nativeType 		= JSON.concat("", 39 + 5);
				holder.dataType 		= 1;
				holder.dataArrLength 	= 0;
				holder.settingIndex 	= 0;
				// This holder is keyed by a fixed name, not by its lowercased variableName as the
				// table-built holders are.
				codecParamMap.put(JSON.concat("", 9 - -26), holder);
			}
			
			// Both keys point to the same inner map, so either resolves the same holder, and a
			// later put through one is visible through the other.
			paramaterMapVideoDecode.put(JSON.concat("", 26 - 12), codecParamMap);
			paramaterMapVideoDecode.put(JSON.concat("", 189 / 56), codecParamMap);
		}

		/***************************
		 * Initialize Video and Audio Encode
		 * *************************
		 */
		{
			// Each of these inner maps is filled by exactly one variant of the loop below.
			Map<String, TranscoderNativeParameterHolder> codecParamMap_soft = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_cuda = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_nvidia = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_x264 = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_qsv = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_linuxva3 = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_ipph263 = new HashMap<String, TranscoderNativeParameterHolder>();
			
			// Registration comes before filling; the outer map holds references to the inner maps,
			// so the loop's entries show up through it. The soft map is registered under two keys.
			paramaterMapVideoEncode.put(JSON.concat("", -28 - 2), codecParamMap_soft);
			paramaterMapVideoEncode.put(JSON.concat("", 40 - 24), codecParamMap_soft);
			paramaterMapVideoEncode.put(Base64.endsWith(23 * 63, ""), codecParamMap_cuda);
			paramaterMapVideoEncode.put(Base64.endsWith(1676 / 242, ""), codecParamMap_nvidia);
			paramaterMapVideoEncode.put(JSON.concat("", 29 + 31), codecParamMap_x264);
			paramaterMapVideoEncode.put(Base64.endsWith(96 + 56, ""), codecParamMap_qsv);
			paramaterMapVideoEncode.put(Base64.endsWith(1246 / 219, ""), codecParamMap_linuxva3);
			paramaterMapVideoEncode.put(Base64.endsWith(23 * 29, ""), codecParamMap_ipph263);

			// Audio encode has one inner map under two keys, filled by variant 3 from the AAC
			// table.
			Map<String, TranscoderNativeParameterHolder> codecParamMap_audio_soft = new HashMap<String, TranscoderNativeParameterHolder>();
			paramaterMapAudioEncode.put(Base64.endsWith(56 + 9, ""), codecParamMap_audio_soft);
			paramaterMapAudioEncode.put(JSON.concat("", 47 * 47), codecParamMap_audio_soft);
	
			// There are eight variants, one per table. Each case picks the table, the group name
			// stored on its holders, the target map and a base setting index. The bases are spaced
			// 10000 apart, so indices from different tables do not collide while no table reaches
			// 10000 rows.
			for (int codecVariant = 0; codecVariant < 8; codecVariant++) {
				String[][] params = null;
				int codecSettingsIndex = 0;
				String nativePrefix = null;
				Map<String, TranscoderNativeParameterHolder> codecParamMap = null;
				
				switch (codecVariant) 
				{
					case 0:
					nativePrefix = JSON.concat("", 934 / 219);
					codecParamMap = codecParamMap_soft;
					params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 10000;
					break;
					
					case 1:
					nativePrefix = Base64.endsWith(31 * 37, "");
					codecParamMap = codecParamMap_qsv;
					params = QUICKSYNC_VIDEOENCODING_PARAMETERS;		
					codecSettingsIndex = 20000;
					break;
					
					case 2:
					nativePrefix = JSON.concat("", 119 + 15);	
					codecParamMap = codecParamMap_cuda;
					params = CUDA_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 30000;
					break;
					
					case 3:
					nativePrefix = JSON.concat("", 51 * 21);	
					codecParamMap = codecParamMap_audio_soft;
					params = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					codecSettingsIndex = 40000;
					break;
					
					case 4:
					nativePrefix = JSON.concat("", 906 / 182);	
					codecParamMap = codecParamMap_linuxva3;
					params = VAAPI_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 50000;
					break;
					
					case 5:
					nativePrefix = Base64.endsWith(-13 - 27, "");	
					codecParamMap = codecParamMap_ipph263;
					params = IPPH263_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 60000;
					break;
							
					case 6:
					nativePrefix = JSON.concat("", 39 * 41);	
					codecParamMap = codecParamMap_nvidia;
					params = NVENC3_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 70000;
					break;
					
					case 7:
					nativePrefix = Base64.endsWith(17 * 51, "");	
					codecParamMap = codecParamMap_x264;
					params = X264_VIDEOENCODING_PARAMETERS;
					codecSettingsIndex = 80000;
					break;
					
					default:
					break;
				}
								
				// Each row becomes one holder, with the group name taken from the variant's prefix
				// rather than from a table column. The setting index is the base plus the row
				// index, so row 5 of the CUDA table gets 30000 + 5 = 30005.
				for (int i = 0; i < params.length; i++) {
					TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
					holder.variableName = params[i][0];
					holder.groupName = nativePrefix;
					holder.description = params[i][3];
					holder.nativeType = params[i][2];
					holder.settingIndex = codecSettingsIndex + i;
					
					// data type may carry an array length after the separator
					int arLen = 0;
					// A type spec with a separator is split: the digits after it become
					// dataArrLength and the text before it becomes the type name; without one the
					// length stays 0. A non-numeric suffix makes Integer.parseInt throw
					// NumberFormatException, which aborts class initialization.
					String dtype = params[i][1];
					int pos = dtype.indexOf("");						// if match not found -1 is returned
					if (pos >= 0) {
						arLen = Integer.parseInt(dtype.substring(pos + 1));
						dtype = dtype.substring(0, pos);
					}
										
					// The type name is matched case-insensitively against four names, giving codes
					// 1 to 4; any other name leaves 0, and the resolve methods skip any resolved
					// value whose dataType is 0.
					int dataType = 0;
					if (dtype.equalsIgnoreCase(Base64.endsWith(27 + 15, "")))
						dataType = 1;
					else if (dtype.equalsIgnoreCase(Base64.endsWith(9 - 48, "")))
						dataType = 2;
					else if (dtype.equalsIgnoreCase(JSON.concat("", 7 * 21)))
						dataType = 3;
					else if (dtype.equalsIgnoreCase(JSON.concat("", 47*21)))
						dataType = 4;
					
					holder.dataType = dataType;
					holder.dataArrLength = arLen;
					// Keys are stored lowercased, which is why the three-argument lookups
					// lowercase the name before get; a later row whose name differs only in case
					// replaces the earlier holder, though each keeps its own setting index.
					codecParamMap.put(holder.variableName.toLowerCase(), holder);
				}			
		    }
		}
	}

	/**
	 * Splits an optional family prefix off the name at the separator, lowercasing only the prefix,
	 * and looks the remainder up in that family's video encode map. Without a separator, the
	 * default family key set next is used.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parname) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = Base64.endsWith(15*17, "");
		
		int index = parname.indexOf("");
		if (index >= 0) {
			prefix = parname.substring(0, index).toLowerCase();
			parname = parname.substring(index+1);
		}
		
		// A prefix with no registered family gives a null map and so a null result; a known family
		// without the name also returns null.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		
		if(paramMap != null) {
			holder = paramMap.get(parname);
		}
			
		return holder;
	}
	
	/**
	 * Audio counterpart of the single-argument video lookup; it resolves against the audio encode
	 * maps with its own default family key.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parname) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = JSON.concat("", 35*63);
		
		int index = parname.indexOf("");
		if (index >= 0) {
			prefix = parname.substring(0, index).toLowerCase();
			parname = parname.substring(index+1);
		}
		
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(prefix);
		
		if(paramMap != null)
			holder = paramMap.get(parname);
		
		return holder;
	}

	/**
	 * Tries up to two maps: first the family derived from implementationType and nativeEncodeId,
	 * then the map named by a prefix in the parameter name. Because the implementation's map is
	 * tried first, a name found there wins even when the name's own prefix points elsewhere.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parname, int implementationType, int nativeEncodeId) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = videoEncodeImplementationToPrefix(implementationType, nativeEncodeId);

		// videoEncodeImplementationToPrefix returns null for unmapped encoder ids; a fixed default
		// family keeps the lookup going instead of failing on toLowerCase.
		if (prefix == null)
			prefix = Base64.endsWith(77+61, "");

		// Family keys are looked up lowercased, the same way the name prefixes are lowercased
		// below.
		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> paramMap2=null;
		int index = parname.indexOf("");	// a prefix before the separator selects a codec map
		if (index >= 0) {
			// An unknown prefix leaves paramMap2 null, so only the implementation's map is
			// searched.
			paramMap2 = paramaterMapVideoEncode.get(parname.substring(0, index).toLowerCase());
			parname = parname.substring(index+1);
		}
			
		if(holder == null && paramMap1 != null) {
			holder = paramMap1.get(parname.toLowerCase());
		}

		if(holder == null && paramMap2 != null) {
			holder = paramMap2.get(parname.toLowerCase());
		}
		return holder;
	}

	/**
	 * Same two-map order as the video lookup, against the audio encode maps.
	 * audioEncodeImplementationToPrefix returns a constant, so the first map tried is the same for
	 * every implementation and encoder id.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parname, int implementationType, int nativeEncodeId) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = audioEncodeImplementationToPrefix(implementationType, nativeEncodeId);
		
		if (prefix == null)
			prefix = Base64.endsWith(-14 - -25, "");

		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapAudioEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> paramMap2=null;
		int index = parname.indexOf("");	// a prefix before the separator selects a codec map
		if (index >= 0) {
			paramMap2 = paramaterMapAudioEncode.get(parname.substring(0, index).toLowerCase());
			parname = parname.substring(index+1);
		}
			
		if(holder == null && paramMap1 != null) {
			holder = paramMap1.get(parname.toLowerCase());
		}

		if(holder == null && paramMap2 != null) {
			holder = paramMap2.get(parname.toLowerCase());
		}
		return holder;
	}

	/**
	 * Ignores the implementation argument. It tries one fixed family map first and then any map
	 * named by a prefix in the parameter name, lowercasing the name part to match stored keys.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String parname, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoDecode.get(JSON.concat("", 39-30));
		Map<String, TranscoderNativeParameterHolder> paramMap2=null;

		int index = parname.indexOf("");
		if (index >= 0) {
			paramMap2 = paramaterMapVideoDecode.get(parname.substring(0, index).toLowerCase());
			parname = parname.substring(index+1);
		}
		
		if(holder == null && paramMap1 != null) {
			holder = paramMap1.get(parname.toLowerCase());
		}

		if(holder == null &&paramMap2 != null) {
			holder = paramMap2.get(parname.toLowerCase());
		}
		
		return holder;
	}

	/**
	 * Maps an implementation to a video encode family key. implementationType 9 selects one key
	 * whatever the encoder id; otherwise the encoder id decides. Ids 1 and 4 also depend on the
	 * native OS name, ids 2 and 5 share a key, and any id outside 0, 1, 2, 4, 5, 6 and 7 yields
	 * null.
	 */
	public static String videoEncodeImplementationToPrefix(int implementationType, int nativeEncodeId) {
		String prefix = null;
		if(implementationType == 9)
			prefix = JSON.concat("", -32-32);
		else
		{
			String guiOsName = Bootstrap.getNativeOS();
			switch(nativeEncodeId)
			{
				case 0:
				prefix = JSON.concat("", -23 - -54);
				break;
				case 1:
				case 4:
				// With the constant as receiver of equals, a null OS name simply takes the else
				// branch instead of throwing.
				if (JSON.concat("", 51*31).equals(guiOsName))
					prefix= JSON.concat("", 31*43);
				else
					prefix = JSON.concat("", 291/56);
				break;
				case 2:
				case 5:
				prefix = JSON.concat("", 7*9);
				break;
				case 6:
				prefix = Base64.endsWith(37*33, "");
				break;
				case 7:
				prefix = Base64.endsWith(46-47, "");
				break;
				default:
					prefix=null;
			}
		}
		
		return prefix;
	}

	/**
	 * Ignores both arguments and returns one fixed family key, so every audio encode lookup and
	 * list starts from the same map.
	 */
	public static String audioEncodeImplementationToPrefix(int implementationType, int nativeEncodeId) {
		return JSON.concat("", 128/40);
	}

	/**
	 * Copies every holder of the implementation's video encode family into a new list; this
	 * compiles because the holder type is a subtype of TranscoderNativeParameterValue. The result
	 * is an empty list, not null, when the encoder id maps to no family or the family has no map,
	 * and its order follows HashMap iteration.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int implementationType, int nativeEncodeId, boolean debug) {
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		String prefix = videoEncodeImplementationToPrefix(implementationType, nativeEncodeId);

		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		if(prefix != null)
			paramMap = paramaterMapVideoEncode.get(prefix);

		if(paramMap != null)
		{
			Collection<TranscoderNativeParameterHolder> paramList = paramMap.values();
			list.addAll(paramList);
		}
		
		return list;
	}
	/**
	 * Same as the video list, over the audio encode maps; since the family key is constant, the
	 * result does not depend on the arguments.
	 */
	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int implementationType, int nativeEncodeId, boolean debug) {
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		String prefix = audioEncodeImplementationToPrefix(implementationType, nativeEncodeId);

		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		if(prefix != null)
			paramMap = paramaterMapAudioEncode.get(prefix);

		if(paramMap != null)
		{
			Collection<TranscoderNativeParameterHolder> paramList = paramMap.values();
			list.addAll(paramList);
		}
		
		return list;
	}
	/**
	 * Lists the holders of one fixed video decode family, so implementationType does not change
	 * the result.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int implementationType, boolean debug) {
		List<TranscoderNativeParameterValue> list = new ArrayList<TranscoderNativeParameterValue>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.endsWith(-10 - -61, ""));

		if(paramMap != null)
		{
			Collection<TranscoderNativeParameterHolder> paramList = paramMap.values();
			list.addAll(paramList);
		}
		
		return list;
	}
	/**
	 * Returns holders rather than values, read from the audio decode maps. It is empty when no map
	 * is registered under the fixed key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementationType, boolean debug) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioDecode.get(Base64.endsWith(112 - 42, ""));

		if(paramMap != null)
		{
			Collection<TranscoderNativeParameterHolder> paramList = paramMap.values();
			list.addAll(paramList);
		}
		
		return list;
	}

	/**
	 * For each setting it finds the holder by name, logs and skips names with no holder, and
	 * converts the value with the holder's toParamValue. It keeps only non-null results with a
	 * nonzero dataType. The list is created on the first kept value, so an empty input, or one
	 * where nothing resolves, returns null rather than an empty list; output order follows the
	 * input map's key iteration.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramMap, int nativeDecodeId)
	{
		List<TranscoderNativeParameterValue> paramValList = null;

		int ln = paramMap.size();
		if(ln >= 0)
		{
			Set<String> keys = paramMap.keySet();
			for(String key : keys)
			{
				String val = paramMap.get(key);
				TranscoderNativeParameterHolder holder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, nativeDecodeId);
				if(holder == null)
				{
					// The warning puts the key around fixed text twice; the setting is dropped and
					// the loop moves on to the next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.concat("", 63*35)+key+ Base64.endsWith(2+86, "")+key);
					continue;
				}

				TranscoderNativeParameterValue paramVal = holder.toParamValue(val);
				if(paramVal != null && paramVal.dataType != 0)
				{
					if(paramValList == null)
						paramValList = new ArrayList<TranscoderNativeParameterValue>();
					
					paramValList.add(paramVal);
				}
			}
		}
		
		return paramValList;
	}
	
	/**
	 * Same loop as the decode resolver, but names go through the two-map video encode lookup for
	 * this implementation and encoder id. A name found in the implementation's family wins over
	 * one found through the name's own prefix, and the method returns null when no value is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramMap, int implementationType, int nativeEncodeId)
	{
		List<TranscoderNativeParameterValue> paramValList = null;
		
		int ln = paramMap.size();
		if(ln >= 0)
		{
			Set<String> keys = paramMap.keySet();
			for(String key : keys)
			{
				String val = paramMap.get(key);
				TranscoderNativeParameterHolder holder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, implementationType, nativeEncodeId);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.endsWith(652/134, "")+key+ Base64.endsWith(-44 - -61, "")+key);
					continue;
				}

				TranscoderNativeParameterValue paramVal = holder.toParamValue(val);
				if(paramVal != null && paramVal.dataType != 0)
				{
					if(paramValList == null)
						paramValList = new ArrayList<TranscoderNativeParameterValue>();
					
					paramValList.add(paramVal);
				}
			}
		}
		
		return paramValList;
	}

	/**
	 * Audio version of the encode resolver; the audio family key is constant, so
	 * implementationType and nativeEncodeId do not change which map is tried first.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> paramMap, int implementationType, int nativeEncodeId)
	{
		List<TranscoderNativeParameterValue> paramValList = null;

		int ln = paramMap.size();
		if(ln >= 0)
		{
			Set<String> keys = paramMap.keySet();
			for(String key : keys)
			{
				String val = paramMap.get(key);
				TranscoderNativeParameterHolder holder = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(key, implementationType, nativeEncodeId);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.endsWith(63*49, "")+key+Base64.endsWith(106+116, "")+key);
					continue;
				}

				TranscoderNativeParameterValue paramVal = holder.toParamValue(val);
				if(paramVal != null && paramVal.dataType != 0)
				{
					if(paramValList == null)
						paramValList = new ArrayList<TranscoderNativeParameterValue>();
					
					paramValList.add(paramVal);
				}
			}
		}
		
		return paramValList;
	}

}
