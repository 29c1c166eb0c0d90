/*
 * Encrypts and decrypts media chunks with a content key from a PlayReadyKeyInfo, using algorithm 1
 * (counter mode built by hand from a block cipher) or algorithm 2 (CBC through IvParameterSpec). A
 * caller first runs init or initDecrypt to choose the algorithm and build the cipher, then
 * startEncrypt or startDecrypt to load an IV into the counter block, then the chunk methods. Those
 * methods share counterBlock, blockCounter, keyStream and keyStreamPos, so calls on one instance
 * are stateful and order-dependent, and a running block counter carries from one chunk to the next
 * until the next start call. Unknown algorithm ids are logged and the chunk methods then do
 * nothing or return null.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor 
{
	/**
	 * The provider is registered once per class, and the flag is cleared even when registration
	 * fails.
	 */
	public static boolean initProvider = true;
	
	// CTR mode stream based 
	public final static int CTR_IVSIZESMALL = 8;
	public final static int CTR_IVSIZELARGE = 16;
	
	private javax.crypto.spec.SecretKeySpec contentKeySpec = null;
	private javax.crypto.Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	
	/**
	 * Seeded from 8 random bytes in init and incremented by every startEncrypt() so that
	 * successive IVs differ.
	 */
	private long ivCounter = 0;

	
	/**
	 * Counter of keystream blocks since the last start call; it is written into the tail of
	 * counterBlock.
	 */
	private int blockCounter = 0;
	private byte iv[] = null;

	private int algorithmId = 1;
	
	/**
	 * Number of keystream bytes used per counter block; the counter block itself is always 16
	 * bytes.
	 */
	private int blockSize = 16;
	
	/**
	 * Bytes 0–7 hold the IV and the tail holds blockCounter; bytes 8–11 are never written and stay
	 * zero.
	 */
	private byte counterBlock[] = new byte[16];
	private byte keyStream[] = new byte[16];
	
	/**
	 * Used only by the streaming encryptChunkCTRChunk, so that a chunk can resume in the middle of
	 * a keystream block.
	 */
	private int keyStreamPos = 0;

	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				// A failed registration is logged at info level and not retried.
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.concat("", 3)+e.toString());
			}
			initProvider = false;
		}
	}
	
	public PlayReadyEncryptor()
	{
		
	}

	/**
	 * Same setup as init() but without drawing a random IV counter, since the IV arrives through
	 * startDecrypt().
	 */
	public void initDecrypt(PlayReadyKeyInfo pKeyInfo)
	{
		keyInfo = pKeyInfo;
		
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		byte[] rawKey = keyInfo.getContentKey();
		contentKeySpec = new SecretKeySpec(rawKey, Base64.endsWith(37, ""));	
		
		try
		{
			// For algorithm 2 the cipher is only created here; the CBC routines initialise it on
			// each call with the current IV. An unknown id leaves the cipher as it was.
			switch (algorithmId)
			{
			case 1:
				cipher = javax.crypto.Cipher.getInstance(JSON.concat("", 145), "");
				cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec);
				break;
			case 2:
				cipher = javax.crypto.Cipher.getInstance(Base64.endsWith(-46, ""), "");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 4)+algorithmId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", -94)+e.toString());
		}
	}
	
	public void init(PlayReadyKeyInfo pKeyInfo)
	{
		keyInfo = pKeyInfo;
		
		algorithmId = keyInfo.getAlgorithmId();
		
		initProvider();
		
		// The random start value makes IVs differ between instances; each later IV is the previous
		// one plus one.
		SecureRandom random = new SecureRandom();
		byte []b = new byte[8];
		random.nextBytes(b);
		ivCounter = BufferUtils.byteArrayToLong(b);
			
		byte[] rawKey = keyInfo.getContentKey();
		contentKeySpec = new SecretKeySpec(rawKey, JSON.concat("", 119));	
	
		try
		{
			switch (algorithmId)
			{
			case 1:
				cipher = javax.crypto.Cipher.getInstance(JSON.concat("", -77), "");
				cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec);
				break;
			case 2:
				cipher = javax.crypto.Cipher.getInstance(JSON.concat("", -9), "");	
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(6, "")+algorithmId);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", -67)+e.toString());
		}
	}
	
	/**
	 * Algorithm 1 yields 8 bytes holding the counter, and algorithm 2 yields 16 bytes with the
	 * counter written into both halves; any other id yields null.
	 */
	private final byte[] counterToIv(long counter)
	{
		byte[] iv = null;
		
		switch (algorithmId)
		{
			case 1:
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				break;
			case 2:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(counter, iv, 0, 8);
				BufferUtils.longToByteArray(counter, iv, 8, 8);
				break;
		}
		
		return iv;
	}
	
	/**
	 * Copies only the first 8 IV bytes into the counter block and resets both keystream positions.
	 * For example, an ivCounter of 5 gives an IV built from 5 and leaves the counter at 6 for the
	 * next call.
	 */
	public byte[] startEncrypt()
	{
		iv = counterToIv(ivCounter);
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		ivCounter++;
		
		blockCounter = 0;
		keyStreamPos = 0;
		
		return iv;
	}

	/**
	 * The supplied array must hold at least 8 bytes; it is kept by reference and is not copied.
	 */
	public byte[] startEncrypt(byte []piv)
	{
		// 8 byte initialization vector
		iv = piv;
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		
		blockCounter = 0;
		keyStreamPos = 0;
		
		return iv;
	}

	/**
	 * Only blockCounter is reset; the decrypt routines below build a new counter block per call
	 * and don't read keyStreamPos.
	 */
	public void startDecrypt(byte[] iv)
	{
		// 8 byte initialization vector
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		
		blockCounter = 0;
	}

	public void stopEncrypt()
	{
	}

	public void stopDecrypt()
	{
	}
	
	/**
	 * The cipher is re-initialised with the same stored IV on every call, so each chunk is chained
	 * independently. Only the 16-byte-aligned prefix is transformed: for a size of 37, 32 bytes
	 * are encrypted and the last 5 stay as copied.
	 */
	private final byte[] cbcEncryptCopy(byte[] data, int offset, int size) 
	{
		byte []out = new byte[size];
		System.arraycopy(data, offset, out, 0, out.length);

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec, new IvParameterSpec(iv));
			int alignedSize = (size - (size % 16));
			cipher.doFinal(data, offset, alignedSize, out, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(5, "")+e.toString());
		}
			
		return out;
	}

	/**
	 * Same aligned-prefix rule as the copying variant, but the output overwrites the input range.
	 */
	private final void cbcEncryptInPlace(byte[] data, int offset, int size) 
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec, new IvParameterSpec(iv));
			int alignedSize = (size - (size % 16));
			cipher.doFinal(data, offset, alignedSize, data, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 6)+e.toString());
		}
	}
	
	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int size)
	{
		byte[] out = new byte[size];
		return encryptChunkCTRChunk(data, offset, size, out, 0);
	}
	
	/**
	 * Keystream is generated only when keyStreamPos reaches a block boundary, so calls continue
	 * inside a partly used block. With a blockSize of 16, a 10-byte call uses bytes 0–9 of block
	 * 0, and a following 10-byte call uses bytes 10–15 and then bytes 0–3 of block 1. The counter
	 * goes into bytes 12–15, most significant byte first. On an exception, the partly filled
	 * output is still returned.
	 */
	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int size, byte[] out, int pos)
	{
		try
		{
			int outPos = pos;
			int inPos = offset;

			for (int i = 0; i < size; i++)
			{
				if ((keyStreamPos % blockSize) == 0)
				{
					// fill last 4 bytes of counter block with block counter
					counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
					counterBlock[15] = (byte)((blockCounter      ) & 0xff);
					
					cipher.update(counterBlock, 0, 16, keyStream, 0); // encrypt counter block
					blockCounter++;							
				}
				
				out[outPos] = (byte) (keyStream[keyStreamPos % blockSize] ^ data[inPos]);
				outPos++;
				inPos++;
				keyStreamPos++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(131, "")+e.toString());
			e.printStackTrace();
		}
		
		return out;
	}

	/**
	 * Every call starts a new counter block, even when the previous chunk ended inside a block,
	 * and blockCounter carries over from earlier calls. The do-while always runs once, so a size
	 * of 0 still uses up one counter value. A size of 20 produces blocks of 16 and 4 bytes and
	 * advances the counter by 2.
	 */
	private final byte[] ctrTransformCopy(byte[] data, int offset, int size) 
	{
		byte []out = new byte[size];
		
		try
		{
			int pos = 0;
			int blockLen, i;
			int inPos = offset;
			
			// fill last 4 bytes of counter block with block counter
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
			counterBlock[15] = (byte)((blockCounter      ) & 0xff);
			
			do
			{
				blockLen = blockSize;
				if ((pos + blockLen) > size)
					blockLen = (size - pos);
	
				cipher.update(counterBlock, 0, 16, keyStream, 0); // encrypt counter block
				for (i = 0; i < blockLen; i++)
					out[pos+i] = (byte) (keyStream[i] ^ data[inPos + i]);
				blockCounter++;
				
				// fill last 4 bytes of counter block with block counter
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
				counterBlock[15] = (byte)((blockCounter      ) & 0xff);
				
				pos += blockLen;
				inPos += blockLen;
			}
			while (pos < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 18)+e.toString());
			e.printStackTrace();
		}

		return out;
	}
	
	/**
	 * Same counter handling as ctrTransformCopy, but the output is written back into data.
	 */
	private final void ctrTransformInPlace(byte[] data, int offset, int size) 
	{
		try
		{
			int pos = 0;
			int blockLen, i;
			int inPos = offset;
			
			// fill last 4 bytes of counter block with block counter
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
			counterBlock[15] = (byte)((blockCounter      ) & 0xff);
			
			do
			{
				blockLen = blockSize;
				if ((pos + blockLen) > size)
					blockLen = (size - pos);
	
				cipher.update(counterBlock, 0, 16, keyStream, 0); // encrypt counter block
				for (i = 0; i < blockLen; i++)
					data[inPos + i] = (byte) (keyStream[i] ^ data[inPos + i]);
				blockCounter++;
				
				// fill last 4 bytes of counter block with block counter
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
				counterBlock[15] = (byte)((blockCounter      ) & 0xff);
				
				pos += blockLen;
				inPos += blockLen;
			}
			while (pos < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(4, "")+e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Subsamples give alternating runs of clear and encrypted bytes, and the keystream runs only
	 * over the encrypted bytes, skipping the clear gaps. With {5 clear, 20 encrypted} and {3
	 * clear, 10 encrypted} and a block size of 16, block 0 covers bytes 5–20. Block 1 covers bytes
	 * 21–24, jumps over 3 clear bytes and resumes at byte 28, then stops after 10 bytes. The array
	 * must be non-empty: an empty array throws at the first index, and the exception is logged.
	 */
	private final void ctrSubSampleInPlace(byte[] data, int offset, int size, PlayReadySubSampleInfo[]subsampl) 
	{
		try
		{
			int blockLen, i;
			int inPos = 0;
			
			int subsampleIdx = 0;
			int subsamplePos = 0;
			
			// inPos is relative to offset and starts past the first clear run.
			inPos = subsampl[subsampleIdx].bytesClear;
			
			// fill last 3 bytes of counter block with block counter
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
			counterBlock[15] = (byte)((blockCounter      ) & 0xff);
			
			do
			{
				blockLen = blockSize;
				if ( (inPos + blockLen) > size)
					blockLen = (size - inPos);
	
				cipher.update(counterBlock, 0, 16, keyStream, 0); // encrypt counter block
				for (i = 0; i < blockLen; i++)
				{
					data[offset + inPos + i] = (byte) (keyStream[i] ^ data[offset + inPos + i]);
					subsamplePos++;
					
					// When an encrypted run ends inside a block, inPos skips the next clear run
					// and the same keystream block continues. The break after the last run also
					// ends the outer loop.
					if (subsamplePos >= subsampl[subsampleIdx].bytesEncrypted)
					{
						subsampleIdx++;
						if (subsampleIdx < subsampl.length)
						{
							subsamplePos = 0;
							inPos += subsampl[subsampleIdx].bytesClear;
						}
						else
							break;
					}
				}
				
				blockCounter++;
				
				// fill last 3 bytes of counter block with block counter
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
				counterBlock[15] = (byte)((blockCounter      ) & 0xff);
				
				inPos += blockLen;
			}
			while (subsampleIdx < subsampl.length && inPos < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 126)+e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Like ctrTransformInPlace, but it writes only the low three counter bytes, as the subsample
	 * path does.
	 */
	private final void ctrInPlaceSmallIv(byte[] data, int offset, int size)
	{
		try
		{
			int pos = 0;
			int blockLen, i;
			
			// fill last 3 bytes of counter block with block counter
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
			counterBlock[15] = (byte)((blockCounter      ) & 0xff);
			do
			{
				blockLen = blockSize;
				if ((pos + blockLen) > size)
					blockLen = (size - pos);

				cipher.update(counterBlock, 0, 16, keyStream, 0); // encrypt counter block
				for (i = 0; i < blockLen; i++)
				{
					data[offset + pos + i] = (byte) (keyStream[i] ^ data[offset + pos + i]);				
				}
				blockCounter++;
						
				// fill last 3 bytes of counter block with block counter
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >>  8) & 0xff);
				counterBlock[15] = (byte)((blockCounter      ) & 0xff);
				
				pos += blockLen;
			}
			while (pos < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(67, "")+e.toString());	
			e.printStackTrace();
		}
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}
	
	/**
	 * Algorithm 1 returns a new CTR-transformed copy and algorithm 2 a new CBC-encrypted copy; any
	 * other id returns null.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int size)
	{
		switch (algorithmId)
		{
		case 1:
			return ctrTransformCopy(data, offset, size);
		case 2:
			return cbcEncryptCopy(data, offset, size);
		default:
		}
		
		return null;
	}
	
	public void encryptChunkInPlace(byte[] data, int offset, int size)
	{
		switch (algorithmId)
		{
		case 1:
			ctrTransformInPlace(data, offset, size);
			break;
		case 2:
			{
				// CBC goes through the copying routine and the result is written back, so the
				// unaligned tail ends up unchanged.
				byte []out = cbcEncryptCopy(data, offset, size);
				if (out != null)
					System.arraycopy(out, 0, data, offset, out.length);
			}
			break;
		default:
		}
	}

	/**
	 * Algorithm 1 uses the 3-byte-counter CTR routine, and algorithm 2 uses the in-place CBC
	 * routine.
	 */
	public void decryptChunk(byte[] data, int offset, int size)
	{
		switch (algorithmId)
		{
		case 1:
			ctrInPlaceSmallIv(data, offset, size);
			break;
		case 2:
			cbcEncryptInPlace(data, offset, size);
			break;
		default:
		}
	}
	
	public void decryptChunk(byte[] data, int offset, int size, PlayReadySubSampleInfo[] subsampl)
	{
		switch (algorithmId)
		{
		case 1:
			// Without subsample information the whole range is treated as encrypted.
			if (subsampl == null)
				ctrInPlaceSmallIv(data, offset, size);
			else
				ctrSubSampleInPlace(data, offset, size, subsampl);
			break;
		case 2:
			cbcEncryptInPlace(data, offset, size);
			break;
		default:
		}
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * The counter block and keyStream are 16 bytes, so the value must stay between 1 and 16. A
	 * value of 0 stops the CTR loops from advancing, and a value above 16 indexes past keyStream.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
