/*
 * Encrypts media sample bytes in counter mode. Each 16-byte counter block (an 8-byte per-sample
 * IV, four bytes left zero, then a 4-byte big-endian block index) is run through the cipher, and
 * the output is XORed into the data. init must run first: it picks the starting IV value and
 * builds the key and cipher. startEncryption then hands out one IV per sample, bumping the shared
 * counter and resetting the block index. encryptData, encryptDataInplace, encryptSubSample and
 * encryptNonVideoSample draw key stream from that shared state, so work on different samples with
 * one instance has to run one sample after another.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{
	/**
	 * Cleared after the first initProvider call whether or not adding the provider succeeded, so
	 * registration is tried once per process.
	 */
	public static boolean initProvider = true;
	
	private final int blockSize = 16; // in bytes
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	/**
	 * Value used for the next sample's IV. It is seeded by init and raised by one in each
	 * startEncryption, so consecutive samples get distinct IVs.
	 */
	private long counter = 0;
	private byte[] iv = null;
	/**
	 * Bytes 0-7 hold the current IV and bytes 12-15 the block index. The shown code never writes
	 * bytes 8-11, so they stay zero.
	 */
	private byte[] counterBlock = new byte[blockSize];
	private byte[] keyStream = new byte[blockSize];
	/**
	 * Index of the next 16-byte block within the current sample. It is reset by startEncryption
	 * and carried across encrypt calls for the same sample.
	 */
	private int blockCounter = 0;
	/**
	 * Must be set through setIVContextStr before init to have any effect. When set, the starting
	 * IV is derived from this string rather than chosen at random.
	 */
	private String ivContextStr = null;
	private boolean initialized = false;
	
	@Override
	public String getCencScheme()
	{
		int check = LiveStreamRecorderBaseStrings.regionMatches();
		return LiveStreamRecorderBaseStrings.regionMatches(526 / 150, check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 107));
	}
	
    @SuppressWarnings("unused")
	public static void initProvider()
    {
    	// Any failure is only logged at info level, and encryption setup continues with whatever
    	// providers are already present.
    	if (initProvider)
    	{
			try
			{ 
				SystemUtils.addBouncyCastleSecurityProvider();
			} 
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class);
				int check = CommandInterfaceRequestEncoderStrings.replace();
				logger.info(CommandInterfaceRequestEncoderStrings.replace(check * 2 % check != 0 ? LiveStreamRecorderBaseStrings.regionMatches(81, "") : "", 713 / 106) + e.toString());
			}
			initProvider = false;    		
    	}
    }

	@Override
	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		
		byte[] ivBytes = new byte[CTR_IVSIZESMALL];
		            
		if (ivContextStr != null)
		{
			// build IV based on hash of content info
			long hashVal = StringUtils.fastStringHash(ivContextStr);
			// The hash is combined with a shifted copy of itself, and the resulting long is
			// written into the 8 IV bytes. The same context string therefore always yields the
			// same starting counter.
			BufferUtils.longToByteArray((hashVal << 32) | (hashVal ^ 0x7FFFFFFFL),ivBytes,0,ivBytes.length);
		}
		else
		{
			// just make up a random IV to use
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(ivBytes);
		}
		
		counter = BufferUtils.byteArrayToLong(ivBytes);
		byte[] encryptionKey = encInfo.getEncKeyBytes();
		int check = LiveStreamRecorderBaseStrings.regionMatches();
		// For any nonzero check, check * 5 % check is 0, so the lookup gets the empty string as
		// its second argument.
		String keyAlgorithmKey = check * 5 % check != 0 ? LiveStreamRecorderBaseStrings.regionMatches(74, "") : "";
		key = new SecretKeySpec(encryptionKey, LiveStreamRecorderBaseStrings.regionMatches(7 + 111, keyAlgorithmKey));
		
		try
		{
			int check1 = LiveStreamRecorderBaseStrings.regionMatches();
			String transformation = LiveStreamRecorderBaseStrings.regionMatches(59 * 7, check1 * 3 % check1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(125, ""));
			int check2 = LiveStreamRecorderBaseStrings.regionMatches();
			cipher = Cipher.getInstance(transformation, LiveStreamRecorderBaseStrings.regionMatches(49 * 33, check2 * 5 % check2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 90)));
			// If any step here throws, the error is logged and cipher keeps its earlier value,
			// null on the first call. Later encrypt calls then fail inside their own catch blocks
			// and only log.
			cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class);
			int check1 = LiveStreamRecorderBaseStrings.regionMatches();
			logger.error(LiveStreamRecorderBaseStrings.regionMatches(89 + 77, check1 * 5 % check1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(33, "")), e);
		}
	}

	@Override
    public byte[] startEncryption()
	{
		iv = BufferUtils.longToByteArray(counter);
        // Only the first 8 bytes, the IV half, are replaced. The block-index bytes are rewritten
        // by each encrypt call.
        System.arraycopy(iv, 0, counterBlock, 0, CencEncryptorAESCTR.CTR_IVSIZESMALL);
        // need to increment based on upper portion of counter block for counter mode
        counter += 1;
        // Each sample's key stream starts again at block index 0 under its new IV.
        blockCounter = 0;
        return iv;
	}

    /**
     * Same key-stream steps as encryptData, but the result overwrites data[offset, offset+size)
     * instead of going to a new array.
     */
    public void encryptDataInplace(byte[] data, int offset, int size)
    {
		try
		{
	        int blockOffset = 0;
	        int blockLen = 0;
	
	        // get current block count
	        counterBlock[12]   = (byte)((blockCounter >> 24) & 0xFF);
	        counterBlock[13]   = (byte)((blockCounter >> 16) & 0xFF);
	        counterBlock[14]   = (byte)((blockCounter >> 8) & 0xFF);
	        counterBlock[15]   = (byte)(blockCounter & 0xFF);
	        // A do-while runs at least once. With size 0 it still encrypts one counter block and
	        // advances blockCounter, while XORing no bytes.
	        do
	        {
	            blockLen = blockSize;
	            if (blockOffset + blockLen > size)
	                blockLen = size - blockOffset;
	
	            // encrypt the counter block to get the key stream for this block
	            cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
	
	            // handle case where data is less than block size
	            for (int i=0; i<blockLen; i++)
	                data[offset+i+blockOffset] = (byte)(keyStream[i] ^ data[offset+i+blockOffset]);
	            // update to next block
	            blockCounter++;
	            // refresh the position for the block count in case we have over flowed
	            counterBlock[12]   = (byte)((blockCounter >> 24) & 0xFF);
	            counterBlock[13]   = (byte)((blockCounter >> 16) & 0xFF);
	            counterBlock[14]   = (byte)((blockCounter >> 8) & 0xFF);
	            counterBlock[15]   = (byte)(blockCounter & 0xFF);
	            blockOffset += blockLen;
	        }while (blockOffset < size);
	    }
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class);
			int check = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(check * 2 % check == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(103, ""), -17 - 58), e);
		}
    }
    
	@Override
	public byte[] encryptData(byte[] data, int offset, int size)
	{
	    int blockOffset = 0;
	    int blockLen = 0;
	    
	    byte[] out = new byte[size];
	    
		try
		{
			// get current block count
		    counterBlock[12]   = (byte)((blockCounter >> 24) & 0xFF);
		    counterBlock[13]   = (byte)((blockCounter >> 16) & 0xFF);
		    counterBlock[14]   = (byte)((blockCounter >> 8) & 0xFF);
		    counterBlock[15]   = (byte)(blockCounter & 0xFF);
		    do
		    {
		        blockLen = blockSize;
		        // The last block may be short. For size 20, the loop runs with 16 bytes and then
		        // 4, so blockCounter advances by 2. The unused 12 key-stream bytes are dropped,
		        // and the next call starts on a fresh block.
		        if (blockOffset + blockLen > size)
		            blockLen = size - blockOffset;
		        
		        // encrypt the counter block to get the key stream for this block
		        cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
		
		        // handle case where data is less than block size
		        for (int i=0; i<blockLen; i++)
		            out[i+blockOffset] = (byte)(keyStream[i] ^ data[offset+i]);
		        // update to next block
		        blockCounter++;
		        // refresh the position for the block count in case we have over flowed
		        counterBlock[12]   = (byte)((blockCounter >> 24) & 0xFF);
		        counterBlock[13]   = (byte)((blockCounter >> 16) & 0xFF);
		        counterBlock[14]   = (byte)((blockCounter >> 8) & 0xFF);
		        counterBlock[15]   = (byte)(blockCounter & 0xFF);
		        blockOffset += blockLen;
		        // offset moves along with blockOffset, so the input index is offset+i while the
		        // output index is blockOffset+i.
		        offset += blockLen;
		    } 
		    while (blockOffset < size);
		}
		catch (Exception e) 
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class);
			int check = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(check * 3 % check != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 108) : "", 31 * 35), e);
		}
	    return out;
	}
	
	@Override
	public int getBlockSize()
	{
		return blockSize;
	}
	
	public String getIVContextStr()
	{
		return ivContextStr;
	}

	public void setIVContextStr(String ivContextStr)
	{
		this.ivContextStr = ivContextStr;
	}

	@Override
	public byte[] encryptSubSample(byte[] data, int unencryptedStart, int encryptedStart, int dataSize, CencSampleAuxiliaryData.CencSubSample subSample)
	{
		// only whole blocks are encrypted; the leading bytes stay clear
		int sizeAlignedToBlock = ((encryptedStart + dataSize - 12) / blockSize) * blockSize;
		int sizeBytesRemainder = encryptedStart + dataSize - sizeAlignedToBlock;
		
		// The encrypted run begins after the clear remainder, counted from unencryptedStart.
		// encryptedStart only enters through the size sums above.
		byte[] encryptedData = encryptData(data, unencryptedStart+sizeBytesRemainder, sizeAlignedToBlock);
		// Adds to, rather than replaces, any clear size already recorded for this subsample.
		subSample.clearDataSize += sizeBytesRemainder;
		subSample.encryptedDataSize = sizeAlignedToBlock;
		// The output is the clear prefix followed by the ciphertext. In the example above, its
		// length is 20 + 80 = 100.
		byte[] out = new byte[sizeBytesRemainder + sizeAlignedToBlock];
		
		System.arraycopy(data, unencryptedStart, out, 0, sizeBytesRemainder);
		System.arraycopy(encryptedData, 0, out, sizeBytesRemainder, sizeAlignedToBlock);
		
		return out;
	}

	@Override
	public CencSampleAuxiliaryData encryptNonVideoSample(byte[] data, int start, int length, PacketFragmentList out)
	{
		CencSampleAuxiliaryData cencSampleAuxiliaryData = new CencSampleAuxiliaryData();
		// Begins a new IV for this sample and encrypts the whole range as one run. The returned
		// auxiliary data carries only that IV.
		cencSampleAuxiliaryData.iv = startEncryption();
		byte[] encryptedData = encryptData(data, start, length);
		out.addPacketFragment(new PacketFragment(encryptedData));
		return cencSampleAuxiliaryData;
	}
}
