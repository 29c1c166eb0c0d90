/*
 * Encrypts individual media samples in place on a copy, rather than whole chunks. Each call
 * re-initializes the cipher with the same key and IV, so every sample starts from the IV set by
 * init. Video NAL units keep a 32-byte header clear and encrypt one block in every ten. AC3 and
 * AAC frames are encrypted in consecutive whole blocks after a leading clear region. Undersized or
 * unknown input yields null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128
{
	public static final int BLOCKSIZE = 16;

	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = AUDIO_AAC_SKIPHEADER_SIZE + BLOCKSIZE;
	
	
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = AUDIO_AC3_SKIPHEADER_SIZE + BLOCKSIZE;

	/**
	 * encryptionStr is replaced first because super.init creates the cipher from it.
	 */
	@Override
	protected void init(IEncryptionInfo encryptionInfo, long segmentNumber, SecretKeySpec key)
	{
		encryptionStr = JSON.concat("",43*41);
		super.init(encryptionInfo,segmentNumber,key);
	}

    public final boolean isChunkEncryptor()
    {
        return false;
    }

    public final boolean isSampleEncryptor()
    {
        return true;
    }
    
	public byte[] encryptVideoNALUnit(byte[] videoBuffer, int srcOffset, int nalUnitLen)
	{
		byte[] videoOut = null;
		
		// A NAL unit of 48 bytes or less is not encrypted, and the method returns null.
		if (nalUnitLen > VIDEO_MIN_NALUNIT_SIZE)
		{
			videoOut = new byte[nalUnitLen];
			System.arraycopy(videoBuffer, srcOffset, videoOut, 0, nalUnitLen);
			
			// When the bytes after the header end exactly on a block boundary, the last block is
			// dropped from the count. Example: 96 bytes gives 64 / 16 = 4 blocks with no
			// remainder, so 3 are counted. 100 bytes gives 68 / 16 = 4 blocks with 4 bytes left
			// over, so all 4 are counted.
			int cipherLen = (nalUnitLen-VIDEO_SKIPHEADER_SIZE)/BLOCKSIZE;
			
			if ((nalUnitLen-VIDEO_SKIPHEADER_SIZE)%BLOCKSIZE == 0)
				cipherLen--;
					
			int offset = VIDEO_SKIPHEADER_SIZE;

			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			
				// only one block out of every VIDEO_ENC_INTERVAL blocks is encrypted
				for(int i = 0; i < cipherLen; i++)
				{
					// With 4 counted blocks, only block 0 at bytes 32 to 47 is encrypted. With 25
					// blocks, blocks 0, 10 and 20 are.
					if (i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(videoOut, offset, BLOCKSIZE, videoOut, offset);
					
					offset += BLOCKSIZE;
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.endsWith(-49-(-15),"")+ex.toString());						
			}	
			
		    // Escaping is applied to the encrypted copy, so the returned array can be longer than
		    // nalUnitLen.
		    if(H264Utils.needsNALEscape(videoOut,0,videoOut.length))
		    {
		    	videoOut = H264Utils.nalEscape(videoOut, 0, videoOut.length);
		    }			
		}
			
		return videoOut;
	}
	
	public byte[] encryptAudioFrame(int audioSampleType, byte[] audioBuffer, int srcOffset, int frameLen, int offsetFromLastBlock)
	{
		byte[] audioOut = null;
		
		switch(audioSampleType)
		{
			case 1: //ac3
				// offsetFromLastBlock is the caller's position within a 16-byte block. The first
				// 16 - offsetFromLastBlock bytes stay clear.
				if (frameLen+offsetFromLastBlock >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					audioOut = new byte[frameLen];
					System.arraycopy(audioBuffer, srcOffset, audioOut, 0, frameLen);
					
					int firstBlockLen = BLOCKSIZE-offsetFromLastBlock;
					
					int offset = firstBlockLen;
					// Example: frameLen 40 and offsetFromLastBlock 4. The sum 44 reaches the
					// minimum of 32, so the first 12 bytes stay clear, and (40 - 12) / 16 = 1
					// block at bytes 12 to 27 is encrypted. The last 12 bytes stay clear.
					int cipherLen = (frameLen-firstBlockLen)/BLOCKSIZE;
					
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					
						for(int i = 0; i < cipherLen; i++)
						{
							cipher.update(audioOut, offset, BLOCKSIZE, audioOut, offset);
							offset += BLOCKSIZE;
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.endsWith(55*31,"")+ex.toString());						
					}					
				}
				break;
			case 10: //aac
				if (frameLen+offsetFromLastBlock >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					audioOut = new byte[frameLen];
					System.arraycopy(audioBuffer, srcOffset, audioOut, 0, frameLen);
					
					// Example: frameLen 50 and offsetFromLastBlock 0. Encryption starts at byte
					// 23, and (50 - 23) / 16 = 1 block at bytes 23 to 38 is encrypted. The 11-byte
					// tail stays clear.
					int offset = AUDIO_AAC_SKIPHEADER_SIZE - offsetFromLastBlock;
					int cipherLen = (frameLen-offset)/BLOCKSIZE;
					
					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					
						for(int i = 0; i < cipherLen; i++)
						{
							cipher.update(audioOut, offset, BLOCKSIZE, audioOut, offset);
							offset += BLOCKSIZE;
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+JSON.concat("",-36-(-49))+ex.toString());						
					}	
				}
				break;
			// Any other sample type returns null, which leaves the frame unencrypted.
			default:
				break;
		}
		
		return audioOut;
	}
	
	public final byte[] encryptChunk(byte[] srcBuffer, int srcOffset, int srcLen, boolean isLastChunk)
	{
	    return null;
	}
}
