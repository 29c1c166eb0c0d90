/*
 * Encrypts a stream as a run of chunks on the one cipher prepared by init. Each non-final chunk
 * goes through update and the last one through doFinal, so cipher state carries over from call to
 * call. The per-sample methods are fixed to return null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
    /**
     * Callers must pass chunks in stream order. As the cipher holds back partial blocks, update
     * may return fewer bytes than srcLen, or null. On any caught exception, including a null
     * cipher after close, the method returns null.
     */
    public byte[] encryptChunk(byte[] srcBuffer, int srcOffset, int srcLen, boolean isLastChunk)
    {
        byte[] outBuffer = null;
        
        try
        {
            if (isLastChunk)
            {
                outBuffer = cipher.doFinal(srcBuffer, srcOffset, srcLen);
            }
            else
            {
                outBuffer = cipher.update(srcBuffer, srcOffset, srcLen);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.endsWith(3-(-45),"")+ex.toString());
        }
        
        return outBuffer;
    }
    
    public final boolean isChunkEncryptor()
    {
        return true;
    }

    public final boolean isSampleEncryptor()
    {
        return false;
    }
    
    public final byte[] encryptVideoNALUnit(byte[] srcBuffer, int srcOffset, int nalUnitLen)
    {
        return null;
    }
    
    public final byte[] encryptAudioFrame(int audioSampleType, byte[] srcBuffer, int srcOffset, int srcLen, int offsetFromLastBlock)
    {
        return null;
    }
}
