package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Static tables of native parameter strings for the
 * AAC audio encoder and the VAAPI and IPPH263 video encoders.
 */
public class TranscoderNativeParameterInfo
{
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


}
