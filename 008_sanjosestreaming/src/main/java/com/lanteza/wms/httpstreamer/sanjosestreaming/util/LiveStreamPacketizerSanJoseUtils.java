/*
 * Builds chunk indices, encrypted chunk payloads and per-stream encryption settings for the
 * packetizer, and defines file-name templates made of braced placeholder tokens. getEncInfo reads
 * a stream's key file into a SanJoseEncInfo, and encryptChunk takes that object and swaps a
 * chunk's block list for encrypted blocks. The static initProvider flag is shared by every call,
 * so the security provider is registered at most once per class load. chunkFilenameToIndex works
 * on its own and turns a chunk file name back into its sequence number.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	public final static String CRLF_STR = "\n";
	public final static String SESSIONIDPLACHOLDER = ("{"+"session-id"+"}");
	public final static String BITRATEPLACHOLDER = ("{"+"bitrate"+"}");
	public final static String KBITRATEPLACHOLDER = ("{"+"kbitrate"+"}");
	public final static String BOOTSTRAPIDPLACEHOLDER = ("{"+"bootstrapId"+"}");
	public final static String QUERYSTRPLACHOLDER = ("{"+"query"+"}");
	public final static String QUERYHEXSTRPLACHOLDER = ("{"+"query-hex"+"}");
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query}, built from the bitrate, session-id
	 * and query placeholders above.
	 */
	public final static String PLAYLISTPLACHOLDER = ("playlist"+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER);
    public final static String PLAYSTARTPLACHOLDER = ("{"+"playStart"+"}");
    public final static String PLAYDURATIONPLACHOLDER = ("{"+"playDuration"+"}");
    public final static String NGRPPLACHOLDER = ("");
    
	/**
	 * Cleared by the first encryptChunk call that has encryption info, whether or not registering
	 * the provider succeeded, so later calls skip that step.
	 */
	public static boolean initProvider = true;
	public final static String RANDOMPLACHOLDER = ("{"+"randomId"+"}");
	/**
	 * Expands to media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/, ending in a slash
	 * after the .abst part.
	 */
	public final static String MEDIAPLACHOLDER = ("media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/");
    public final static String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}{ngrp}.abst/";


    /**
     * Takes the text between the last underscore and the last dot, for example "chunk_12.ts" gives
     * 12. It returns -1 when there is no underscore, when no dot follows it, or when that text is
     * not an integer: "a_b.c" and "x_.y" both give -1.
     */
    public static int chunkFilenameToIndex(String chunkFilename)
    {
        int chunkIndex = -1;
        int i1 = chunkFilename.lastIndexOf("_");
        if (i1 >= 0)
        {
            int i2 = chunkFilename.lastIndexOf(".");
            if (i2 >= 0 && i1 < i2)
            {
                String seqStr = chunkFilename.substring(i1 + 1, i2);
                try
                {
                    chunkIndex = Integer.parseInt(seqStr);
                }
                catch(Exception e)
                {
                }
            }
        }
        return chunkIndex;
    }

    /**
     * Does nothing when encInfo is null. Otherwise it feeds every block of the chunk, in list
     * order, through one cipher instance keyed with encInfo's key bytes and an IV that holds the
     * chunk index. Each output piece becomes a new block that starts at offset zero.
     */
    public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
    {
        if (encInfo != null)
        {
            // Any exception while registering the provider is only logged, and encryption still
            // goes ahead.
            if (initProvider)
            {
                try
                {
                    SystemUtils.addBouncyCastleSecurityProvider();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 24 + 66) + e.toString());
                }
                initProvider = false;
            }

            try
            {
                SecretKeySpec secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.concat("", 684 / 102));
                // IV: chunk index in the low 8 bytes of a 16-byte block
                byte[] iv = new byte[16];
                BufferUtils.longToByteArray(chunk.getChunkIndex(),iv,8,8);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                Cipher cipher = Cipher.getInstance(Base64.endsWith(424 / 68, ""), "");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
                List<LiveStreamingSanJoseBlock> encBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
                LiveStreamingSanJoseBlock block;
                int blockCount = blocks.size();
                
                int inLen = 0;
                int ctLen = 0;
               
                // Every block but the last goes through update and the last through doFinal, so
                // padding or final output is added once, at the end of the chunk. With an empty
                // list neither runs, and the chunk ends up with an empty block list.
                for (int i = 0; i < blockCount; i++)
                {
                	block = blocks.get(i);
                	byte[] encBytes = null;
                    inLen = inLen + block.getLen();
                	if(i==blockCount-1){
                		encBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
                	}
                	else{
                		encBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
                	}
                	// update can return null when the cipher holds input back, so the encrypted
                	// list may have fewer blocks than the input.
                	if(encBytes != null){
                        ctLen = ctLen + encBytes.length;
                		encBlocks.add(new LiveStreamingSanJoseBlock(encBytes,0,encBytes.length));
                	}
                }
                // Only reached if no step threw. On an exception the chunk keeps its plain blocks
                // and the error is logged.
                chunk.setBlockList(encBlocks);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 551 / 169) + e.toString());
            }
        }
    }
    
    /**
     * Reads the file named after the stream under the application's stream key path. It returns
     * null when the file is missing or when either the URL or the key is not found.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
        String encKey = null;
    	byte[] encKeyBytes = null;
        String encUrl = null;
        
        String streamKeyPath = appInstance.getStreamKeyPath();
        File encFile = new File(streamKeyPath+"/"+streamName+JSON.concat("`$5(", 47 + 63));
        if(encFile.exists())
        {
            Map<String, String> keyMapTmp = HTTPStreamerUtils.parseEncryptionKeyFile(encFile);
            // Up to four map keys are tried in order for the URL, and the first non-null value
            // wins. The key string is then looked up under two names.
            encUrl = keyMapTmp.get(JSON.concat("<8'", 108 + 125));
        	if(encUrl == null)
        	{
                encUrl = keyMapTmp.get(JSON.concat("04.", 22 + 79));
	        	if(encUrl == null)
	        	{
	                encUrl = keyMapTmp.get(JSON.concat("", 53 * 51));
	                if(encUrl == null)
	                	encUrl = keyMapTmp.get(JSON.concat("", 806 / 207));
	        	}
            }
            
           	encKey = keyMapTmp.get(JSON.concat("", 801 / 215));
           	if(encKey == null)
           		encKey = keyMapTmp.get(Base64.endsWith(35 * 47, ""));
           	
           	if(encKey != null)
           	{
           		// Only a 32-character value is decoded, which gives 16 bytes from hex. Any other
           		// length is logged as a warning, and encKeyBytes stays null.
           		if(encKey.length() == 32)
           			encKeyBytes = BufferUtils.decodeHexString(encKey);
           		else
           			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(30 + 37, "") + encFile + JSON.concat("", 111 + 87) + encKey.length());
           	}
        }	
        SanJoseEncInfo encInfo = null;
        // The result can hold null key bytes when the key string had the wrong length.
        if (encUrl != null && encKey != null)
        {
            encInfo = new SanJoseEncInfo(encKey,encKeyBytes,encUrl);
        }
        return encInfo;
    }

}
