/*
 * Holds options for DVR HTTP Live Streaming playback as public fields that callers read directly;
 * for example, DvrCupertinoTSPacketizer.buildHeader reads onChunkStartResetCounter. The
 * constructor overrides each default from props, and a property that is absent keeps its default.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/** @exclude */
public class DvrPlayerAdapterContextCupertino
{
   public boolean forceLivePlaylist = false;
   public boolean forceNonLivePlaylist = false;
   
   public boolean useGzip = true;
   /**
    * Default threshold of 4000, used unless a property overrides it.
    */
   public int gzipThreshold = 4000;

   public boolean onChunkStartResetCounter = false;
   
   public boolean allowCaching = false;
   
   public boolean putEndTagBeforeChunks = false;
   
   public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appContext)
   {
	   // With null or empty props, every field keeps the default shown above.
	   if(props != null && !props.isEmpty())
	   {
           forceLivePlaylist = props.getPropertyBoolean(JSON.concat("",51*59),forceLivePlaylist);
           forceNonLivePlaylist = props.getPropertyBoolean(Base64.endsWith(37-20,""),forceNonLivePlaylist);
           useGzip = props.getPropertyBoolean(JSON.concat("",49*23),useGzip);
           gzipThreshold = props.getPropertyInt(Base64.endsWith(39*57,""),gzipThreshold);
           allowCaching = props.getPropertyBoolean(Base64.endsWith(32-(-10),""),allowCaching);
           onChunkStartResetCounter = props.getPropertyBoolean(Base64.endsWith(11*17,""),onChunkStartResetCounter);
           putEndTagBeforeChunks = props.getPropertyBoolean(JSON.concat("",108+38),putEndTagBeforeChunks);
	 	}
   }
}
