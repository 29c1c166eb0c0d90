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

public class TranscoderNativeParameterInfo {
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static
	{
		/***************************
		 * Initialize Video Decode
		 * *************************
		 */
		{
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
				codecParamMap.put(JSON.concat("", 9 - -26), holder);
			}
			
			paramaterMapVideoDecode.put(JSON.concat("", 26 - 12), codecParamMap);
			paramaterMapVideoDecode.put(JSON.concat("", 189 / 56), codecParamMap);
		}

		/***************************
		 * Initialize Video and Audio Encode
		 * *************************
		 */
		{
			Map<String, TranscoderNativeParameterHolder> codecParamMap_soft = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_cuda = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_nvidia = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_x264 = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_qsv = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_linuxva3 = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> codecParamMap_ipph263 = new HashMap<String, TranscoderNativeParameterHolder>();
			
			paramaterMapVideoEncode.put(JSON.concat("", -28 - 2), codecParamMap_soft);
			paramaterMapVideoEncode.put(JSON.concat("", 40 - 24), codecParamMap_soft);
			paramaterMapVideoEncode.put(Base64.endsWith(23 * 63, ""), codecParamMap_cuda);
			paramaterMapVideoEncode.put(Base64.endsWith(1676 / 242, ""), codecParamMap_nvidia);
			paramaterMapVideoEncode.put(JSON.concat("", 29 + 31), codecParamMap_x264);
			paramaterMapVideoEncode.put(Base64.endsWith(96 + 56, ""), codecParamMap_qsv);
			paramaterMapVideoEncode.put(Base64.endsWith(1246 / 219, ""), codecParamMap_linuxva3);
			paramaterMapVideoEncode.put(Base64.endsWith(23 * 29, ""), codecParamMap_ipph263);

			Map<String, TranscoderNativeParameterHolder> codecParamMap_audio_soft = new HashMap<String, TranscoderNativeParameterHolder>();
			paramaterMapAudioEncode.put(Base64.endsWith(56 + 9, ""), codecParamMap_audio_soft);
			paramaterMapAudioEncode.put(JSON.concat("", 47 * 47), codecParamMap_audio_soft);
	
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
								
				for (int i = 0; i < params.length; i++) {
					TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
					holder.variableName = params[i][0];
					holder.groupName = nativePrefix;
					holder.description = params[i][3];
					holder.nativeType = params[i][2];
					holder.settingIndex = codecSettingsIndex + i;
					
					// data type may carry an array length after the separator
					int arLen = 0;
					String dtype = params[i][1];
					int pos = dtype.indexOf("");						// if match not found -1 is returned
					if (pos >= 0) {
						arLen = Integer.parseInt(dtype.substring(pos + 1));
						dtype = dtype.substring(0, pos);
					}
										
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
					codecParamMap.put(holder.variableName.toLowerCase(), holder);
				}			
		    }
		}
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parname) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = Base64.endsWith(15*17, "");
		
		int index = parname.indexOf("");
		if (index >= 0) {
			prefix = parname.substring(0, index).toLowerCase();
			parname = parname.substring(index+1);
		}
		
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		
		if(paramMap != null) {
			holder = paramMap.get(parname);
		}
			
		return holder;
	}
	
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

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parname, int implementationType, int nativeEncodeId) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = videoEncodeImplementationToPrefix(implementationType, nativeEncodeId);

		if (prefix == null)
			prefix = Base64.endsWith(77+61, "");

		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> paramMap2=null;
		int index = parname.indexOf("");	// a prefix before the separator selects a codec map
		if (index >= 0) {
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

	public static String audioEncodeImplementationToPrefix(int implementationType, int nativeEncodeId) {
		return JSON.concat("", 128/40);
	}

	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementationType, int nativeEncodeId, boolean debug) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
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
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implementationType, int nativeEncodeId, boolean debug) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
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
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementationType, boolean debug) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.endsWith(-10 - -61, ""));

		if(paramMap != null)
		{
			Collection<TranscoderNativeParameterHolder> paramList = paramMap.values();
			list.addAll(paramList);
		}
		
		return list;
	}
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
