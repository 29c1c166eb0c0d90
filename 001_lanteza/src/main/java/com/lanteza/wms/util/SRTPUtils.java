/*
 * Static helpers for SRTP protection built on the JCE HMAC-SHA1 and AES engines, plus lookups
 * between suite ids, cipher and auth methods, tag lengths and descriptions. Session keys come from
 * updateIVDerive followed by deriveKey on an AES cipher set up by setKeyCipherAES. Per packet,
 * updateIVCrypto builds the counter block that cryptoBuffer turns into keystream, or that
 * updateKeyCipherAESCTR loads so cryptoBufferCTR can run a CTR-mode cipher. authenticateRTP then
 * computes or checks the tag. Most failures are logged rather than thrown, so callers see a null
 * engine, a false result or partly written output.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SRTPUtils {

	static private final String emptyString = "";
	static private final Class<SRTPUtils> logClass = SRTPUtils.class;

	/**
	 * Values returned by cryptoTypeToEncMethod and accepted by methodsToCryptoType.
	 */
	public static final int ENC_METHOD_UNKNOWN = 0;
	public static final int ENC_METHOD_AES128_CM = 1;
	public static final int ENC_METHOD_NULL = 2;

	public static final int AUTH_METHOD_UNKNOWN = 0;
	public static final int AUTH_METHOD_SHA1 = 1;

	/**
	 * Suite ids listed in CRYPTO_TYPES and used as the switch cases in the lookups below.
	 */
	public static final int SRTP_UNKNOWN_ID = 0;
	public final static int SRTP_AES128_CM_HMAC_SHA1_80_ID = 1;
	public final static int SRTP_AES128_CM_HMAC_SHA1_32_ID = 2;
	public final static int SRTP_NULL_HMAC_SHA1_80_ID = 5;
	public final static int SRTP_NULL_HMAC_SHA1_32_ID = 6;

	public final static String SRTP_AES128_CM_HMAC_SHA1_80 = "";
	public final static String SRTP_AES128_CM_HMAC_SHA1_32 = "";
	public final static String SRTP_NULL_HMAC_SHA1_80 = "";
	public final static String SRTP_NULL_HMAC_SHA1_32 = "";

	/**
	 * One-element description arrays; cryptoTypeToString returns element 0, and
	 * cryptoDescriptionToType searches every element.
	 */
	public final static String SRTP_AES128_CM_HMAC_SHA1_80_DESC[];
	public final static String SRTP_AES128_CM_HMAC_SHA1_32_DESC[];
	public final static String SRTP_NULL_HMAC_SHA1_80_DESC[];
	public final static String SRTP_NULL_HMAC_SHA1_32_DESC[];

	static {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		SRTP_AES128_CM_HMAC_SHA1_80_DESC = new String[] {LiveStreamRecorderBase$1.regionMatches(-66 - -15, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125))};
		seed = LiveStreamRecorderBase$1.regionMatches();
		SRTP_AES128_CM_HMAC_SHA1_32_DESC = new String[] {LiveStreamRecorderBase$1.regionMatches(32 - -47, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 40) : "")};
		seed = LiveStreamRecorderBase$1.regionMatches();
		SRTP_NULL_HMAC_SHA1_80_DESC = new String[] {LiveStreamRecorderBase$1.regionMatches(9 - 41, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, ""))};
		seed = LiveStreamRecorderBase$1.regionMatches();
		SRTP_NULL_HMAC_SHA1_32_DESC = new String[] {LiveStreamRecorderBase$1.regionMatches(402 / 78, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""))};
	}

	/**
	 * Row i describes the suite whose id is CRYPTO_TYPES[i]; the two arrays must keep the same
	 * order and length.
	 */
	public static final String CRYPTO_DESCS[][] =
	{
		SRTP_AES128_CM_HMAC_SHA1_80_DESC,
		SRTP_AES128_CM_HMAC_SHA1_32_DESC,
		SRTP_NULL_HMAC_SHA1_80_DESC,
		SRTP_NULL_HMAC_SHA1_32_DESC
	};

	public static final int CRYPTO_TYPES[] =
	{
		SRTP_AES128_CM_HMAC_SHA1_80_ID,
		SRTP_AES128_CM_HMAC_SHA1_32_ID,
		SRTP_NULL_HMAC_SHA1_80_ID,
		SRTP_NULL_HMAC_SHA1_32_ID
	};

	public static final int SRTCP_INDEX_LEN = 4;

	/**
	 * Tag lengths in bits; 80 bits is the 10-byte and 32 bits the 4-byte tag returned by
	 * cryptoTypeToAuthLen.
	 */
	public static final int SRTP_HMAC_SHA1_80_SHA_TAG_BITLEN = 80;
	public static final int SRTP_HMAC_SHA1_32_SHA_TAG_BITLEN = 32;
	/**
	 * Sizes to pass to deriveKey as outLenInBit: 128 gives a 16-byte cipher key, 160 a 20-byte
	 * auth key and 112 a 14-byte salt.
	 */
	public static final int KEY_CIPHER_BITLEN = 128;
	public static final int KEY_AUTH_BITLEN = 160;
	public static final int KEY_SALT_BITLEN = 112;
	public static final int CTR_BLOCK_LEN = 16;
	public static final int CTR_IV_LEN = 16;//128 bit
	public static final int SHA1_RESULT_LEN = 20;

	/**
	 * 2^16, the point where a 16-bit RTP sequence number wraps to 0.
	 */
	public static final int RTP_SEQUENCE_COUNTER_MOD = 65536;

	/**
	 * Key labels that updateIVDerive writes into byte 7 of the derivation block, so each label
	 * yields a different keystream.
	 */
	public static final int SRTP_LABEL_CIPHERKEY = 0;
	public static final int SRTP_LABEL_AUTHKEY = 1;
	public static final int SRTP_LABEL_CIPHERSALT = 2;

	public static final int SRTCP_LABEL_CIPHERKEY = 3;
	public static final int SRTCP_LABEL_AUTHKEY = 4;
	public static final int SRTCP_LABEL_CIPHERSALT = 5;

	public final static String AES_ECB_ALGORITHM = "";
	public final static String AES_CTR_ALGORITHM = "";
	public final static String AES_CTR_KEYSPEC = "AES";
	public final static String HMAC_SHA1_ALGORITHM = "";

	/**
	 * On failure the error is only logged and mac stays uninitialized; later update calls on it
	 * throw IllegalStateException, which authenticateRTP catches and reports as false.
	 */
	public static void setKeyMacSHA1(Mac mac, byte[] keyBuf) {
		try {
			int stringIndex = 725 / 145;
			int seed = LiveStreamRecorderBase$1.regionMatches();
			mac.init(new SecretKeySpec(keyBuf, LiveStreamRecorderBase$1.regionMatches(stringIndex, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""))));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(84 + 31, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : ""), e);
		}
	}

	/**
	 * A null keyBuf returns an unkeyed Mac for a later setKeyMacSHA1 call; the result is null if
	 * the algorithm lookup fails.
	 */
	public static Mac createMacSHA1(byte[] keyBuf) {
		Mac mac = null;
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			mac = Mac.getInstance(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21), -44 - -18));
			if (keyBuf != null)
				setKeyMacSHA1(mac, keyBuf);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97), 1023 / 187), e);
		}

		return mac;
	}

	/**
	 * Keys the cipher for encryption without an IV, which is how deriveKey and cryptoBuffer use
	 * it: each 16-byte counter block is encrypted on its own to make keystream.
	 */
	public static void setKeyCipherAES(Cipher cipher, byte[] keyBuf) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBuf, CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "", 282 / 59)));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 9 * 41), e);
		}
	}

	/**
	 * Rekeys a counter-mode cipher and sets counter as its starting block, so counter must be 16
	 * bytes for AES; any keystream position from earlier calls is discarded.
	 */
	public static void updateKeyCipherAESCTR(Cipher cipher, byte[] key, byte[] counter) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 46 - 43)), new IvParameterSpec(counter));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), -54 - -1), e);
		}
	}

	/**
	 * Returns null if the transformation is unavailable; a non-null keyBuf also keys the cipher
	 * through setKeyCipherAES.
	 */
	public static Cipher createCipherAES(byte[] keyBuf) {
		Cipher cipher = null;
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			cipher = Cipher.getInstance(LiveStreamRecorderBase$1.regionMatches(10 + 100, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : ""));
			if (keyBuf != null)
				setKeyCipherAES(cipher, keyBuf);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(101 - 34, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : ""), e);
		}

		return cipher;
	}

	/**
	 * Returns an unkeyed cipher that must pass through updateKeyCipherAESCTR before
	 * cryptoBufferCTR uses it, or null if the lookup fails.
	 */
	public static Cipher createCipherAESCTR() {
		Cipher cipher = null;
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			cipher = Cipher.getInstance(LiveStreamRecorderBase$1.regionMatches(51 * 53, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, "")));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(-29 - -42, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, "")), e);
		}

		return cipher;
	}

	/**
	 * In counter mode encrypting and decrypting are the same XOR with keystream, so one call
	 * serves both; consecutive calls continue the keystream where the previous one stopped.
	 */
	public static void cryptoBufferCTR(Cipher cipher, byte[] inBuf, int inOffset, int inLen, byte[] destBuf, int destOffset) {
		try {
			cipher.update(inBuf, inOffset, inLen, destBuf, destOffset);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(51 - 16, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : ""), e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs counter mode by hand: every 16 output bytes, the block count goes big-endian into
	 * initV[14] and initV[15], initV is encrypted into xorbuf, and the next input bytes are XORed
	 * with it. For inLen 40, blocks 0, 1 and 2 are made and only 8 bytes of the last are used.
	 * initV is changed in place, and the 16-bit count repeats after 65536 blocks.
	 */
	public static void cryptoBuffer(Cipher cipher, byte[] initV, byte[] inBuf, int inOffset, int inLen, byte[] destBuf, int destOffset) {
		try {
			int counter = 0;

			int inIndex = 0;
			// outIndex walks inBuf from inOffset, while inIndex counts bytes written from
			// destOffset.
			int outIndex = inOffset;

			byte xorVal = 0;

			byte[] xorbuf = new byte[CTR_BLOCK_LEN];


			for(int i=0; i<inLen; i++) {
				if(inIndex % CTR_BLOCK_LEN == 0) {
					initV[14] = (byte)((counter >> 8) & 0xff);
					initV[15] = (byte)(counter & 0xff);

					cipher.update(initV, 0, CTR_BLOCK_LEN, xorbuf, 0);

					counter++;
				}
				xorVal = (byte)(xorbuf[inIndex%CTR_BLOCK_LEN] ^ inBuf[outIndex++]);

				destBuf[destOffset+inIndex++] = xorVal;
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "", 391 / 108), e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs HMAC-SHA1 over the packet bytes and then over ROCIBuf holding the ROC; a negative ROC
	 * leaves the ROC out. macBuf needs room for the full 20-byte digest, or doFinal throws and the
	 * result is false. When isRtpAuth is true, the first sizeOfAuthTag digest bytes are compared
	 * in constant time with the tag at rtpAuthTagOffset. When it is false, those bytes are written
	 * there as the new tag, e.g. 10 bytes for an 80-bit suite.
	 */
	public static boolean authenticateRTP(Mac mac, byte[] packetBuf, int packetOffset, int packetLen, long ROC, byte[] ROCIBuf, byte[] macBuf, byte[] rtpAuthTagBuf, int rtpAuthTagOffset, int sizeOfAuthTag, boolean isRtpAuth) {
		boolean rVal = true;

		try {
			mac.reset();
			mac.update(packetBuf, packetOffset, packetLen);
			if(ROC >= 0) {
				// The ROC is written as 4 bytes at offset 0, but mac.update takes the whole of
				// ROCIBuf, so the array's length sets how many bytes are hashed.
				BufferUtils.longToByteArray(ROC, ROCIBuf, 0, 4);
				mac.update(ROCIBuf);
			}
			mac.doFinal(macBuf, 0);

			if (isRtpAuth)
			{

				if (!MessageDigest.isEqual(Arrays.copyOf(macBuf, sizeOfAuthTag), Arrays.copyOfRange(rtpAuthTagBuf, rtpAuthTagOffset, rtpAuthTagOffset+sizeOfAuthTag))) {
					return false; // authTag does not match
				}

				return rVal;
			} else {
				System.arraycopy(macBuf, 0, rtpAuthTagBuf, rtpAuthTagOffset, sizeOfAuthTag);

				return rVal;
			}
		} catch (Exception e) {
			rVal = false;
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int stringIndex = 1101 / 161;
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(stringIndex, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : ""), e);
		}

		return rVal;
	}

	/**
	 * Produces outLenInBit/8 bytes of keystream by encrypting ivBuf with byte 15 set to the block
	 * index 0, 1, 2 and so on. For 160 bits, block 0 gives 16 bytes and block 1 the last 4, then
	 * 16 + 4 >= 20 ends the loop; for 112 bits one block of 14 bytes is enough. ivBuf is changed
	 * in place, and after an error the partly filled array is still returned.
	 */
	public static byte[] deriveKey(Cipher cipher, byte[] ivBuf, int outLenInBit) {
		byte[] outBuf = new byte[CTR_BLOCK_LEN];
		byte[] rBuf = new byte[outLenInBit/8];

		int outBufIndex = 0;
		int copyLen = 0;

		try {
			for (outBufIndex = 0; true; outBufIndex++) {
				ivBuf[15] = (byte) outBufIndex;

				cipher.update(ivBuf, 0, CTR_BLOCK_LEN, outBuf, 0);

				copyLen = rBuf.length - outBufIndex * CTR_BLOCK_LEN;

				if (copyLen > CTR_BLOCK_LEN) {
					copyLen = CTR_BLOCK_LEN;
				}

				System.arraycopy(outBuf, 0, rBuf, outBufIndex * CTR_BLOCK_LEN, copyLen);

				if ((outBufIndex * CTR_BLOCK_LEN + copyLen) >= rBuf.length) {
					break;
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(120, "") : "", 17 * 37), e);
		}

		return rBuf;
	}

	/**
	 * Builds the derivation block: zeros, the label in byte 7, the ROC as 4 bytes at offset 8,
	 * then keyBuf XORed in from byte 0. keyBuf must be no longer than ivBuf, since the XOR loop
	 * has no bounds guard.
	 */
	public static void updateIVDerive(byte[] ivBuf, byte[] keyBuf, int keyLabel, long ROC) {
		Arrays.fill(ivBuf, (byte) 0);

		ivBuf[7] = (byte) keyLabel;
		BufferUtils.longToByteArray(ROC, ivBuf, 8, 4);

		for (int i = 0; i < keyBuf.length; i++) {
			ivBuf[i] ^= keyBuf[i];
		}
	}

	/**
	 * Builds the packet counter block: zeros, the SSRC as 4 bytes at offset 4, the extended
	 * sequence number as 6 bytes (48 bits) at offset 8, then keyBuf XORed in from byte 0. The
	 * result feeds cryptoBuffer or updateKeyCipherAESCTR.
	 */
	public static void updateIVCrypto(byte[] ivBuf, byte[] keyBuf, long SSRC, long RTPSequenceNumberExt) {
		try {
			Arrays.fill(ivBuf, (byte) 0);

			BufferUtils.longToByteArray(SSRC, ivBuf, 4, 4);
			BufferUtils.longToByteArray(RTPSequenceNumberExt, ivBuf, 8, 6);
			for (int i = 0; i < keyBuf.length; i++) {
				ivBuf[i] ^= keyBuf[i];
			}

		} catch (SRTPException e) {
			return;
		}
	}

	/**
	 * Returns -1 when nothing matches, including for a null desc, and not SRTP_UNKNOWN_ID. The
	 * break leaves only the inner loop, so a later row that also matches replaces an earlier
	 * result.
	 */
	public static int cryptoDescriptionToType(String desc) {
		int cryptoType = -1;
		int i = 0;
		int j = 0;

		for (i = 0; i < SRTPUtils.CRYPTO_DESCS.length; i++) {
			for (j = 0; j < SRTPUtils.CRYPTO_DESCS[i].length; j++) {
				if (SRTPUtils.CRYPTO_DESCS[i][j].equals(desc)) {
					cryptoType = SRTPUtils.CRYPTO_TYPES[i];
					break;
				}
			}
		}

		return cryptoType;
	}

	/**
	 * Both AES suites map to AES128_CM and both NULL suites to NULL encryption; any other id gives
	 * ENC_METHOD_UNKNOWN.
	 */
	public static int cryptoTypeToEncMethod(int cryptoType) {
		int rval = ENC_METHOD_UNKNOWN;

		switch (cryptoType) {
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
			rval = ENC_METHOD_AES128_CM;
			break;
		case SRTP_NULL_HMAC_SHA1_80_ID:
		case SRTP_NULL_HMAC_SHA1_32_ID:
			rval = ENC_METHOD_NULL;
			break;
		case SRTP_UNKNOWN_ID:
		default:
		}

		return rval;
	}

	/**
	 * Each of the four known suites uses SHA1; any other id gives AUTH_METHOD_UNKNOWN.
	 */
	public static int cryptoTypeToAuthMethod(int cryptoType) {
		int rval = AUTH_METHOD_UNKNOWN;

		switch (cryptoType) {
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
		case SRTP_NULL_HMAC_SHA1_80_ID:
		case SRTP_NULL_HMAC_SHA1_32_ID:
			rval = AUTH_METHOD_SHA1;
			break;
		case SRTP_UNKNOWN_ID:
		default:
		}
		return rval;
	}

	/**
	 * Inverse of the three lookups by id, with sizeAuthTag in bytes: (ENC_METHOD_NULL,
	 * AUTH_METHOD_SHA1, 4) gives id 6, and a tag size other than 10 or 4 gives SRTP_UNKNOWN_ID.
	 */
	public static int methodsToCryptoType(int encMethod, int authMethod, int sizeAuthTag) {
		int cryptoType = SRTP_UNKNOWN_ID;

		if (authMethod == AUTH_METHOD_SHA1) {
			if (sizeAuthTag == 80 / 8) {
				if (encMethod == ENC_METHOD_AES128_CM) {
					cryptoType = SRTP_AES128_CM_HMAC_SHA1_80_ID;
				} else if (encMethod == ENC_METHOD_NULL) {
					cryptoType = SRTP_NULL_HMAC_SHA1_80_ID;
				} else {
					// cryptoType not set
				}
			} else if(sizeAuthTag == 32 / 8) {
				if (encMethod == ENC_METHOD_AES128_CM) {
					cryptoType = SRTP_AES128_CM_HMAC_SHA1_32_ID;
				} else if (encMethod == ENC_METHOD_NULL) {
					cryptoType = SRTP_NULL_HMAC_SHA1_32_ID;
				} else {
					// cryptoType not set
				}
			}
		} else {
			// cryptoType not set
		}

		return cryptoType;
	}

	/**
	 * Tag length in bytes: 10 for the 80-bit suites, 4 for the 32-bit suites and 0 otherwise.
	 */
	public static int cryptoTypeToAuthLen(int cryptoType) {
		try {
			int rval = 0;

			switch (cryptoType) {
				case SRTP_AES128_CM_HMAC_SHA1_80_ID:
				case SRTP_NULL_HMAC_SHA1_80_ID:{
					rval = 10;
				}
				break;
				case SRTP_AES128_CM_HMAC_SHA1_32_ID:
				case SRTP_NULL_HMAC_SHA1_32_ID:
					rval = 4;
					break;
				case SRTP_UNKNOWN_ID:
				default:
			}

			return rval;
		} catch (SRTPException e) {
			return 0;
		}
	}

	/**
	 * Unknown ids keep the initial desc; known ids return element 0 of their description array,
	 * which cryptoDescriptionToType maps back to the same id.
	 */
	public static String cryptoTypeToString(int cryptoType) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String desc=CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "", 282 / 88);

			switch (cryptoType) {
			case SRTP_AES128_CM_HMAC_SHA1_80_ID:{
				desc = SRTP_AES128_CM_HMAC_SHA1_80_DESC[0];
			}
			break;
			case SRTP_AES128_CM_HMAC_SHA1_32_ID:
				desc = SRTP_AES128_CM_HMAC_SHA1_32_DESC[0];
				break;
			case SRTP_NULL_HMAC_SHA1_80_ID:
				desc = SRTP_NULL_HMAC_SHA1_80_DESC[0];
				break;
			case SRTP_NULL_HMAC_SHA1_32_ID:
				desc = SRTP_NULL_HMAC_SHA1_32_DESC[0];
				break;
			case SRTP_UNKNOWN_ID:
			default:
			}

			return desc;
		} catch (SRTPException e) {
			return null;
		}
	}
}
