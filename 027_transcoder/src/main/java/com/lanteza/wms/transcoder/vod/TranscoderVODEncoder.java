package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	private boolean	       running	                 = true;
	private boolean	       active	                 = false;

	private Object	       lock	                     = new Object();

	private long	       nativeHandle	             = 0L;
	private TranscoderSessionNative nativeSession	     = new TranscoderSessionNative();
	private Map<String, String> contextLabels = new HashMap<String, String>();
	
	private TranscoderVODContext context = null;
	
	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		initNativeEncoder();
	}
	
	public void release()
	{
		this.context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
		synchronized(lock)
        {
        	this.active = false;
        	this.running = false;
        }
	}
	
	public boolean isRunning()
	{
		boolean ret = false;
		
		synchronized(lock)
        {
			ret = this.running ;
        }

		return ret;
	}
	
	public boolean isActive()
	{
		boolean ret = false;
		
		synchronized(lock)
        {
			ret = this.active ;
        }

		return ret;
	}
	
	public void activate()
	{
		synchronized(lock)
        {
			this.active = true;
        }
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(this.nativeHandle, log);
		if (log.size() > 0)
		{			
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			for(TranscoderLogStatement entry : log)
			{
				String contextStr = Base64.endsWith(617 / 95, "akgkkg");
				if (entry.contextType >= 0)
				{
					contextStr = JSON.concat("upbjvehllx]CI", 39 * 23);
					String label = null;
					String contextKey = "" + entry.contextType + ":" + entry.contextIndex;
					synchronized(contextLabels)
					{
						label = contextLabels.get(contextKey);
					}
					if (label != null)
						contextStr = contextStr + ":" + label;
				}
				entry.statement = JSON.concat("\u0005\u001e\u0018h", 18 - 35) + entry.statement.replace(JSON.concat("~ehf}osxp", 219 / 40), contextStr);
				switch(entry.level)
				{
					case 1:
						logger.debug(entry.statement);
						break;
					case 2:
						logger.info(entry.statement);
						break;
					case 3:
						logger.warn(entry.statement);
						break;
					case 4:
						logger.error(entry.statement);
						break;
					case 5:
						logger.fatal(entry.statement);
						break;
					default:
				}
			}
					
		}
	}
	
	private final void initNativeEncoder()
	{		
		try
		{
			nativeHandle = this.nativeSession.createInstance();
			doNativeLogging();
			if (nativeHandle == 0)
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.endsWith(41*29, "Qtffzidhh|Y_UW}wzrrj7suuiP~4(4&~e\u0005(=%.k\"\":o3#72 0v99-3-9}\n-!/1 +!/)/\u001a/8?$!!~"));
			else
			{
				
				String s = (String)MediaStreamBase.sinfo.get("s");
				BigInteger val = (BigInteger)MediaStreamBase.sinfo.get("k");
				String name = (String)MediaStreamBase.sinfo.get(Base64.endsWith(21*37, "zf{"));
				byte [] kdata = val.toByteArray();
				String kStr = RTMPRequestAdapter.fS(kdata, s);
				int index = kStr.indexOf("s" + name + "=" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
				if (index >= 0)
				{
					// answer the native license challenge by XOR-ing it with the key bytes
					TranscoderLongByReference response = new TranscoderLongByReference();
					this.nativeSession.getLicenseChallenge(nativeHandle, response);
					String keys = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
					
					byte [] keysByteArray = BufferUtils.decodeHexString(keys);
					byte [] reqArray = BufferUtils.longToByteArray(response.value);
					
					int startKeyIndex = reqArray[5] & 0x00FF;
					int startRespIndex = reqArray[3] & 0x00FF;
					
					for (int i = 0; i < 16; i++)
					{
						byte a = keysByteArray[(startKeyIndex + i) % 16];
						byte b = reqArray[(startRespIndex + i) % 8];
						b = (byte)(a ^ b);
						reqArray[(startRespIndex + i) % 8] = b;
					}
					
					response.value = BufferUtils.byteArrayToLong(reqArray);
					
					this.nativeSession.setLicenseResponse(nativeHandle, response.value);
				}

				this.nativeSession.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
				this.nativeSession.initInstance(nativeHandle);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.endsWith(61 * 59, "[bp|`wzrrjOU_Ys}pddp-mkosFh~bzh4/") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
        {
			this.active = false;
        }
	}
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> frames, List<TranscoderPacket> encodePackets)
	{
		long ret = -1;
				
		if (this.nativeHandle > 0)
		{
			try
			{
				ret = nativeSession.vodTranscoderTranscodeFrames(this.nativeHandle, settings, frames.toArray(new TranscoderPacket[frames.size()]), encodePackets);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.endsWith(438 / 108, "Pwgi{jeoi\u007fX@TT|p{qse6|txsy{Iiegl>%") + e.toString());
			}
		}
		
        return ret;
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet)
	{
		long ret = -1;
		
		if (this.nativeHandle > 0)
		{
			try
			{
				ret = nativeSession.vodTranscoderGetCodecConfig(this.nativeHandle, settings, packet);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.endsWith(63*37, "On|plcnffvSICMgidhh|!wtfE}qsx[v~~\u007f^qq&(%yd") + e.toString());
			}
		}

        return ret;
	}
}
