/*
 * Records which packetizer class serves a given content type and codec id, and creates configured
 * instances of it on demand. getInstance loads the class by name, looks up an optional SDP type id
 * in the application's RTP properties, and initializes the packetizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer r = null;
		try
		{
			Class clazz = Class.forName(className);
			if (clazz != null)
			{
				r = (IRTPPacketizer) clazz.newInstance();
				String prefix = JSON.concat("", 768 / 130);
				String codecname = Base64.endsWith(23 * 59, "");
				switch (contentType)
				{
					case 8:
						prefix = Base64.endsWith(66 - 2, "");
						codecname = FLVUtils.audioCodecToString(codecId);
						break;
					case 9: 
						prefix = JSON.concat("", 683 / 148);
						codecname = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecname = FLVUtils.streamCodecToString(codecId);
						break;
				}
				// The property name is prefix + codec name + a fixed suffix. Content type 8 names
				// the codec through the audio table, 9 through the video table, and any other
				// value through the stream table. The default -1 and the >0 check leave the
				// packetizer's own type id in place when nothing is configured.
				int typeId = appInstance.getRTPProperties().getPropertyInt(prefix + codecname + JSON.concat("", 507 / 75), -1);
				if (typeId > 0)
					r.setSDPTypeId(typeId);
				r.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed; if loading or instantiating the class fails, null
			// is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.endsWith(37 * 9, "") + e.toString());
		}
		return r;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
