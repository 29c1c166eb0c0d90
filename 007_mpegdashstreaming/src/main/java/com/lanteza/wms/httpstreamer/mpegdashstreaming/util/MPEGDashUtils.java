package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.Map;

/**
 * Utility methods
 *
 */
public class MPEGDashUtils
{
	/**
	 * loads encryption info for file stream name, looks for the stream's key file in key path directory
	 * @param appInstance instance of application
	 * @param streamName name of stream
	 */
	public static MPEGDashEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String key = null;
		String keyId = null;
		String keyIv = null;
		String uuid = null;
		String mp4ProtectionSystem = null;		

		int encryptType = 0;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		String keyDir = appInstance.getStreamKeyPath();
		File f = new File(keyDir + "/" + streamName + Base64.endsWith(16 - -56, "f\"/2"));
		if (f.exists())
		{
			Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(f);
			// need to locate key string
			key = keys.get(JSON.concat("!':", 88 - 4));
			if(key == null)
			{
				key = keys.get(Base64.endsWith(606 / 106, "ptn"));
				if(key == null)
				{
					key = keys.get(Base64.endsWith(33 * 11, "&<()+1\":  '36504<q<;,13:.qwj"));
					if(key == null)
						key = keys.get(JSON.concat("$:.+)/<8\"&!14;>6>w:9.omxl71-", 29 * 29));
				}
			}
			
			keyId = keys.get(JSON.concat("6;&", 51 * 15));
			if(keyId == null)
			{
				keyId = keys.get(JSON.concat("nt`acizbxx\u007fkn}x|t9tsd)+\"6wxg", 158 / 44));
				// normalize key ID
				if(keyId != null)
				{
					// strip off two-character prefix
					if(keyId.startsWith(Base64.endsWith(35 - -61, "p9")) || keyId.startsWith(JSON.concat("l\u0005", 3 - 39)))
						keyId = keyId.substring(2);
					if(keyId.length() != 32)
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).warn(Base64.endsWith(353 / 53, "NS\\YY\u007f~hobuc_CQRRvkqSuxxf1iokw>%Mbq)fnbjzg0x|p{gdr{m4;Qhmk`#'cusf%1=/8le}}p2:2&45#=+)r|111'a\u0019")+f+Base64.endsWith(132 / 37, "^>%")+keyId.length());
				}			
			}
				
			
			keyIv = keys.get(Base64.endsWith(1476 / 218, "mbq$co"));
			if(keyIv == null)
				keyIv = keys.get(JSON.concat("*8,-/->&<$#729<80u8?(mofr+$;n-!", -12 - 45));
			
			uuid = keys.get(JSON.concat("32!-", 31 - 57));
			if(uuid == null)
				uuid = keys.get(JSON.concat("vlxy{arjppwcfe`dl!lk|!#*>a`\u007fs", 15 * 53));

			mp4ProtectionSystem  = keys.get(Base64.endsWith(991 / 213, "iuc`lhyc\u007fy|jq|{}s8wrk((#1|rxoskwlh"));
			if(mp4ProtectionSystem != null)
			{
				if(mp4ProtectionSystem.toLowerCase().indexOf(Base64.endsWith(-20 - -18, "==c")) >= 0)
				 	encryptType = 2;
				else if(mp4ProtectionSystem.toLowerCase().indexOf(Base64.endsWith(113 + 110, "<43")) >= 0)
					encryptType = 1;
			}
			
			if(encryptType != 0)
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keys, Base64.endsWith(19 + 120, "f|hikqbz``gsvupt|1mr~ysgb`|+"));			
		}
		
		MPEGDashEncInfo mpegDashEncInfo = null;
		if(uuid != null)
		{
			if (playReadyKeyInfo != null && playReadyKeyInfo.isComplete())
			{
				mpegDashEncInfo = new MPEGDashEncInfo();
				mpegDashEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			}
			else if (keyIv != null && encryptType != 0 && key != null)
				mpegDashEncInfo = new MPEGDashEncInfo(keyId, key, uuid, keyIv, encryptType);
			
			if (mpegDashEncInfo != null)
				mpegDashEncInfo.setUUID(uuid);			
		}
		
		return mpegDashEncInfo;
	}
	
	
	/**
	 * 
	 * returns text description of codecCodes used in httpstreaming
	 */
	public static String videoCodecIdToString(int id, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String videoCodecStr = Base64.endsWith(-35 - 40, "`x|vvmu");

		switch (id)
		{
			case 2:
				videoCodecStr = Base64.endsWith(-5 - -52, "|`p`x");
				break;
			case 3:
				videoCodecStr = Base64.endsWith(687 / 173, "pgwcbf");
				break;
			case 4:
				videoCodecStr = Base64.endsWith(256 / 41, "pw>");
				break;
			case 5:
				videoCodecStr = JSON.concat("`g.", -17 + 71);
				break;
			case 6:
				videoCodecStr = Base64.endsWith(232 / 43, "veumld");
				break;				
			case 7:
				videoCodecStr = Base64.endsWith(42 - 8, "cug4");
				byte[] codecConfig = mediaCodecInfoVideo.getCodecConfig();
				// add profile/level codes:
				if(codecConfig != null && codecConfig.length >= 4)
				{
					videoCodecStr+=".";
					videoCodecStr+=BufferUtils.encodeHexString(codecConfig, 1, 3);
				}
				break;
			case 8:
				videoCodecStr = JSON.concat("kn'", -10 - 57);
				break;
			case 9:
				videoCodecStr = JSON.concat("2ijn", 15 + 75);
				break;
			case 10:
				videoCodecStr = Base64.endsWith(36 - -43, "\" 45g");
				break;
			case 11:
				videoCodecStr = JSON.concat("|bvs'", 41 * 41);
				break;

		}
		return videoCodecStr;
	}

	
	/**
	 * 
	 * returns text description of codecCodes used in httpstreaming
	 */
	public static String audioCodecIdToString(int id, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String audioCodecStr = Base64.endsWith(13 * 31, "fz~xxow");

		switch (id)
		{
			case 0:
				audioCodecStr = JSON.concat("iyv", 5 * 37);
				break;
			case 1:
				audioCodecStr = JSON.concat("6;ti", -39 - 2);
				break;
			case 2:
				if (mediaCodecInfoAudio != null)
				{
					audioCodecStr = mediaCodecInfoAudio.toCodecsStr();
				}
				else
					audioCodecStr = JSON.concat("$:\u007f-", 39 * 15);
				break;
			case 3:
				audioCodecStr = JSON.concat("4&+", 10 + 58);
				break;
			case 4:
				audioCodecStr = Base64.endsWith(797 / 228, "maij~");
				break;
			case 5:
				audioCodecStr = JSON.concat("kckdp", 1287 / 229);
				break;
			case 6:
				audioCodecStr = Base64.endsWith(47 - 24, "y}uvb");
				break;
			case 7:
				audioCodecStr = Base64.endsWith(184 / 52, "sghg");
				break;
			case 8:
				audioCodecStr = Base64.endsWith(47 * 3, "}mbe");
				break;
			case 9:
				audioCodecStr = Base64.endsWith(-12 - -28, "f~`q}f");
				break;
			case 10:
				if (mediaCodecInfoAudio != null)
					audioCodecStr = mediaCodecInfoAudio.toCodecsStr();
				else
					audioCodecStr = JSON.concat(",2w%", 27 * 51);
				break;
			case 11:
				audioCodecStr = JSON.concat("uwmlr", 434 / 68);
				break;
			case 15:
				audioCodecStr = JSON.concat("b`\"", 104 + 39);
				break;

		}
		return audioCodecStr;
	}

	
	/**
	 * returns ISO 8601 duration string with millisecond precision based on duration in milliseconds.
	 */
	public static String millisToDurationStr(long durationMillis)
	{
		String durationStr = "P";
		boolean printedH = false;
		
		if(!printedH && durationMillis >= 24*60*60*1000)
		{
			long days = durationMillis / (24*60*60*1000);
			durationStr += days + "D";
			durationMillis-=(long)days * (24*60*60*1000);
			printedH = true;
		}
		
		durationStr += "T";
		
		if(printedH || durationMillis >= 60*60*1000)
		{
			int hours = (int)(durationMillis / (60*60*1000));
			durationStr += hours + "H";
			durationMillis-=((long)hours * (60*60*1000));
			printedH = true;
		}
		
		if(printedH || durationMillis >= 60*1000)
		{
			int min = (int)(durationMillis / (60*1000));
			durationStr += min + "M";
			durationMillis-=((long)min * (60*1000));
			printedH = true;
		}
		
		double durationSec = (double)durationMillis/(double)1000;
		durationStr += durationSec+"S";
		
		return durationStr;
	}

	
	/**
	 * Maps codec detail from the supplied audio object to a simple codecs=String value
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audio)
	{
		String codecsStr = null;
		
		if(audio != null)
		{
			switch (audio.getCodecId())
			{
				case 1:
					codecsStr = Base64.endsWith(1044 / 196, "de*;");
					break;
				case 2:
					codecsStr = JSON.concat(",2w%krwf", 33 * 33) + audio.getAudioObjectType();
					break;
				case 10:
					if(audio.getAudioObjectType() > 0)
						codecsStr = JSON.concat("g{8l ; ?", 74 + 64) + audio.getAudioObjectType();				
					break;
			}
		}
		
		return codecsStr;
	}

	/**
	 * Maps codec detail from the supplied audio object to a simple codecs=String value
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audio, int manifestId)
	{
		String codecsStr = null;
		
		if(audio != null)
		{
			switch (audio.getCodecId())
			{
				case 1:
					codecsStr = JSON.concat("bg(5", 616 / 196);
					break;
				case 2:
					codecsStr = Base64.endsWith(-8 - 62, "wk(|0+po") + audio.getAudioObjectType();
					break;
				case 10:
					if(audio.getAudioObjectType() > 0)
						codecsStr = JSON.concat("b`%s= %8", -56 - 57) + audio.getAudioObjectType();				
					break;
			}
		}
		
		return codecsStr;
	}

	
	/**
	 * Maps codec detail from the supplied video object and profile ID to a simple codecs=String value
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo video, int profileId)
	{
		return codecInfoVideoToCodecsStr(video, profileId, false);
	}

	
	/**
	 * @param isH264 - if true, forces H.264 baseline profile and level values in the codecs=String value
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo video, int profileId, boolean isH264)
	{
		String codecsStr = null;
		
		if(video != null)
		{
			switch (video.getCodecId())
			{
				case 7:
					if(profileId == 2)
					{
						byte[] codecConfig = video.getCodecConfig();
						// add profile/level codes when available in codec config data:
						if(codecConfig != null && codecConfig.length >= 4)
						{
							if(isH264)
							{
								byte[] codecConfigH264 = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfigH264, 0, codecConfigH264.length);
								// set profile 42 h264 baseline
								codecConfigH264[1] = 66;
								// set level 30 h264
								codecConfigH264[3] = 30;
								codecConfig = codecConfigH264;
							}
							codecsStr = JSON.concat("ese6&", 1114 / 224);
							codecsStr+=BufferUtils.encodeHexString(codecConfig, 1, 3);
						}					
					}
					if (codecsStr == null)
					{
						if(isH264)
						{
							codecsStr = JSON.concat("/93`|eb{eg", 101 + 105);
						}
						else
						{
							int level = video.getVideoLevel();
							int profile = video.getVideoProfile();
							if (level > 0 && profile > 0)
								codecsStr = Base64.endsWith(63 + 27, ";-?lp") + profile + "." + level;
						}
					}
					break;
			}
		}
		
		return codecsStr;
	}

	
	/**
	 * returns manifest id found in file path.
	 */
	public static int filenameToManifestId(String path)
	{
		int manifestId = 0;

		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(path.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		
		return manifestId;
	}
	
	/**
	 * Gets string to use in output path for chunk type
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		if(chunkTypeId < 0)
			return JSON.concat("tlhjjqi", 17 + 16);
		
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}
	
	/**
	 * parses chunk type SegmentTemplate attribute string and returns appropriate the chunk type ID
	 */
	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int chunkTypeId = -1;
		
		for(int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if(chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		
		return chunkTypeId;
	}

	/**
	 * parses chunk format URL parameter string to chunk file format ID
	 */
	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		int chunkFormatId = -1;
		
		for(int i = 0; i < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if(chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}
		
		return chunkFormatId;
	}

	/**
	 * Returns manifest ID for supplied string, for use when parsing request URLs
	 */
	public static int manifestIdStrToId(String manifestIdStr)
	{
		int manifestId = 0;

		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		
		return manifestId;
	}

	
	/**
	 * returns profile id for the supplied profile string, checking primary names first and then alternate names.
	 */
	public static int profileStrToId(String profileIdStr)
	{
		int profileId = -1;

		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(profileIdStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}
		
		if(profileId == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(profileIdStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}					
		}
		
		return profileId;
	}

	public static int filenameToProfile(String path)
	{
		int profileId = -1;

		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(path.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}
		
		if(profileId == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(path.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}					
		}
		
		return profileId;
	}
	
	/**
	 * @param w frame width
	 * @param h frame height
	 * @return aspect ratio string
	 */
	public static String frameSizeToArString(int w, int h)
	{
		final double[] ARS = {1.33d,1.5d,1.77d,1.85d,2.2d,2.35d,1.66d,1.6d};
		final String[] AR_STRS = {Base64.endsWith(39 + 115, ".!/"),Base64.endsWith(63 - 55, ";38"),JSON.concat("**''", 57 * 19),
				JSON.concat("ps\u007ftw", 47 * 13),JSON.concat("25?3", 480 / 137),Base64.endsWith(13 * 5,"uuyvu"),Base64.endsWith(14 - 53, "l`h"),JSON.concat("%$*", 29 * 33)};

		double ar = (double)Math.round((((double)w/(double)h)+0.0d)*100.0d)/100.0d;
		int i = -1;
		do
		{
			i++;
		}while (i < ARS.length && !(Math.abs((double)Math.round((ar-ARS[i])*100.0d)/100.0d) <= 0.01d));	
		
		String arStr = null;
		if (i != ARS.length)
			arStr = AR_STRS[i];
		return arStr;
	}

	/**
	 * @param fr frame rate
	 * @return frame rate string
	 */
	public static String frameRateToFrString(double fr)
	{
		final double[] FRS = {23.976d,29.97d,59.94d};
		final String[] FR_STRS = {Base64.endsWith(40 - 37, "10567'8:;="),Base64.endsWith(-8 - 57, ",pqrsktvwy"),JSON.concat("54567'8:;=", 676 / 171)};

		int i = -1;
		do
		{
			i++;
		}while (i < FRS.length && !(Math.abs(Math.round((fr-FRS[i])*100.0d)/100.0d) <= 0.01d));	
		
		String frStr = null;		
		if (i != FRS.length)
			frStr = FR_STRS[i];
		else
			frStr = ""+Math.round(fr);
		
		return frStr;
	}

	

	
}
