/*
 * Starts one background thread at server init, which creates a native transcoder session, drives
 * the native VOD encoder loop, then destroys the session. Setup runs inside that thread: create
 * the instance, forward the native log statements, perform a challenge-response exchange when a
 * condition on the server info strings holds, set the native library path, and initialize. The
 * other lifecycle callbacks do nothing.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		/**
		 * Handle from createInstance; zero means creation failed, and run then skips the encoder
		 * and destroy calls.
		 */
		private long sessionId = 0;	
		
		private Map<String, String> contextNames = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();		

		/**
		 * Drains pending native log statements and logs each one at a level from 5 (fatal) down to
		 * 1 (debug); any other level is dropped.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> nlst = new ArrayList<TranscoderLogStatement>();
			this.nativeSession.getLogStatements(sessionId, nlst);
			if(nlst.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for(TranscoderLogStatement nls : nlst)
				{
					String lp = Base64.endsWith(144, "");
					if(nls.contextType >= 0)
					{
						lp = Base64.endsWith(3481, "");
						Object vos = null;
						String contextName = null;
						// Type and index are joined with no separator, so type 2 with index 10 and
						// type 21 with index 0 both give the key 210.
						String cid = nls.contextType+""+nls.contextIndex;
						synchronized(contextNames)
						{
							contextName = contextNames.get(cid);
						}
						if(contextName != null)
							lp = lp + ""+contextName;
					}
					nls.statement = JSON.concat("", 48)+nls.statement.replace(Base64.endsWith(3, ""),lp);
					switch(nls.level)
					{
						case 5:
							logger.fatal(nls.statement);
							break;
						case 4:
							logger.error(nls.statement);
							break;
						case 3:
							logger.warn(nls.statement);
							break;
						case 2:
							logger.info(nls.statement);
							break;
						case 1:
							logger.debug(nls.statement);
							break;
					}
				}
			}
		}
		
		
		/**
		 * Logs are drained right after creation so native messages about a failed create still
		 * appear. An exception thrown after a successful create leaves sessionId nonzero, so run
		 * still proceeds.
		 */
		private final void initSession()
		{
			try
			{
				sessionId = nativeSession.createInstance();
				doNativeLogging();
				if (sessionId != 0)
				{
					String sMode = (String)MediaStreamBase.sinfo.get("");
					String key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sMode);
					if(key.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(3, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{					
						TranscoderLongByReference responseRef = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(sessionId, responseRef);
						
						byte[] keyBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] challenge = BufferUtils.longToByteArray(responseRef.value);
						// offsets are taken from the challenge before it is modified
						int challengeOffset = challenge[3]&0xff;
						int keyOffset = challenge[5]&0xff;
						// XORs 16 key bytes into the challenge with both indices wrapping, so each
						// of 8 challenge bytes changes twice; with offsets 3 and 5, step 0 does
						// challenge[3] ^= keyBytes[5] and step 15 does challenge[2] ^=
						// keyBytes[4].
						for(int ix=0;ix<16;ix++)
							challenge[(challengeOffset+ix)%8] ^= keyBytes[(keyOffset+ix)%16];
						
						nativeSession.setLicenseResponse(sessionId, BufferUtils.byteArrayToLong(challenge));
					}
					nativeSession.setNativeLibPath(sessionId,Bootstrap.getNativeLibPath());
					nativeSession.initInstance(sessionId);					
				}
				else
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.concat("",559));
			}
			catch (Exception e)
			{			
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.concat("",41)+e.toString());
				e.printStackTrace();
			}				
		}
		
		/**
		 * destroyInstance is called only after vodEncoderRun returns, so the session stays alive
		 * for the whole run.
		 */
		public void run()
		{
			initSession();
			if(this.sessionId != 0)
			{
				this.nativeSession.vodEncoderRun(this.sessionId);
				this.nativeSession.destroyInstance(this.sessionId);
			}
		}
	}

	/**
	 * One thread per listener; a second onServerInit call on the same listener makes Thread.start
	 * throw IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		encoderThread.start();
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	public void onServerShutdownStart(IServer server)
	{
	}
}
