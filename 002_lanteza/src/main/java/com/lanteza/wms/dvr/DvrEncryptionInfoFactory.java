/*
 * Rebuilds an encryption description from its serialized bytes. The reader takes a version byte, a
 * type byte and, for version 2 or later, a two-byte flags field, then branches on type: 1 yields a
 * CupertinoEncInfo, 2 yields a PlayReadyKeyInfo, and any other type yields null. Fields are read
 * in a fixed order from the buffer's current position, so the layout must match the writer's
 * exactly. Any exception during parsing is logged and turned into a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private final static Class<DvrEncryptionInfoFactory> logClass	= DvrEncryptionInfoFactory.class;

	/**
	 * Wraps the array so that parsing starts at index 0.
	 */
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * ByteBuffer reads big-endian by default. Each string or byte field is a two-byte length
	 * followed by that many bytes; when the length is zero nothing is read and the field stays
	 * null.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			int version;
			int type;
			int flags = 0;

			version = buffer.get();
			type = buffer.get();
			if (version >= 2)
			{
				flags = buffer.getShort();
			}

			switch (type)
			{
				case 1:
					// Cupertino
					String HTTPKeyURL = null;
					int HTTPKeyURLLen = buffer.getShort();
					if (HTTPKeyURLLen > 0)
					{
						byte[] HTTPKeyURLBytes = new byte[HTTPKeyURLLen];
						buffer.get(HTTPKeyURLBytes, 0, HTTPKeyURLLen);
						HTTPKeyURL = new String(HTTPKeyURLBytes);
					}

					String EncIVString = null;
					int EncIVStringLen = buffer.getShort();
					if (EncIVStringLen > 0)
					{
						byte[] EncIVStringBytes = new byte[EncIVStringLen];
						buffer.get(EncIVStringBytes, 0, EncIVStringLen);
						EncIVString = new String(EncIVStringBytes);
					}

					byte[] EncIVBytes = null;
					int EncIVBytesLen = buffer.getShort();
					if (EncIVBytesLen > 0)
					{
						EncIVBytes = new byte[EncIVBytesLen];
						buffer.get(EncIVBytes, 0, EncIVBytesLen);
					}

					// additional PR data + url
					if (version < 2)
						return new CupertinoEncInfo(HTTPKeyURL, EncIVBytes, EncIVString);

					// PR
					boolean isPlayReady = (flags&0x01)==0x01;

					// Only version 2 or later reaches this point; it adds an algorithm short and
					// four more length-prefixed fields, and the strings are decoded with the
					// platform default charset. Flag bit 0x01 sets isPlayReady, so flags 0x0003
					// give true.
					short mediaEncAlgo = buffer.getShort();
					int storeKeyInLicenseLen = buffer.getShort();
					String storeKeyInLicense = null;
					if (storeKeyInLicenseLen > 0)
					{
						byte[] storeKeyInLicenseBytes = new byte[storeKeyInLicenseLen];
						buffer.get(storeKeyInLicenseBytes, 0, storeKeyInLicenseLen);
						storeKeyInLicense = new String(storeKeyInLicenseBytes);
					}
					
					int storeKeyInBlobLen = buffer.getShort();
					String storeKeyInBlob = null;
					if (storeKeyInBlobLen > 0)
					{
						byte[] storeKeyInBlobBytes = new byte[storeKeyInBlobLen];
						buffer.get(storeKeyInBlobBytes, 0, storeKeyInBlobLen);
						storeKeyInBlob = new String(storeKeyInBlobBytes);
					}

					byte[] jsonIV = null;
					int jsonIVLen = buffer.getShort();
					if (jsonIVLen > 0)
					{
						jsonIV = new byte[jsonIVLen];
						buffer.get(jsonIV, 0, jsonIVLen);
					}
					
					PlayReadyKeyInfo prInfo = null;
					int prInfoLen = buffer.getShort();
					if (prInfoLen > 0)
					{
						byte[] prInfoBytes = new byte[prInfoLen];
						buffer.get(prInfoBytes, 0, prInfoLen);

						// The nested bytes are parsed again as a full record with their own
						// version and type, and the result is kept only when it is a
						// PlayReadyKeyInfo, which is nested type 2.
						IDvrEncryptionInfo pr = deserialize(prInfoBytes);
						if (pr != null && pr instanceof PlayReadyKeyInfo)
							prInfo = (PlayReadyKeyInfo)pr;
					}
					
					CupertinoEncInfo cei = new CupertinoEncInfo(mediaEncAlgo, HTTPKeyURL, EncIVBytes, EncIVString, storeKeyInLicense, storeKeyInBlob, isPlayReady);
					if(prInfo != null)
						cei.setPlayReadyKeyInfo(prInfo);
					// A non-empty jsonIV replaces the EncIVBytes passed to the constructor,
					// because it is set afterwards.
					if(jsonIV != null)
						cei.setEncIVBytes(jsonIV);
					return cei;

				case 2:
					// PlayReady
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();

					byte[] keyId = null;
					int keyIdLen = buffer.getShort();
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						buffer.get(keyId, 0, keyIdLen);
					}

					byte[] seed = null;
					int seedLen = buffer.getShort();
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						buffer.get(seed, 0, seedLen);
					}

					byte[] contentKey = null;
					int contentKeyLen = buffer.getShort();
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						buffer.get(contentKey, 0, contentKeyLen);
					}

					byte[] checkSum = null;
					int checkSumLen = buffer.getShort();
					if (checkSumLen > 0)
					{
						checkSum = new byte[checkSumLen];
						buffer.get(checkSum, 0, checkSumLen);
					}

					String licenseURL = null;
					int licenseURLLen = buffer.getShort();
					if (licenseURLLen > 0)
					{
						byte[] licenseURLBytes = new byte[licenseURLLen];
						buffer.get(licenseURLBytes, 0, licenseURLLen);
						licenseURL = new String(licenseURLBytes);
					}

					PlayReadyKeyInfo pri = new PlayReadyKeyInfo();
					pri.setAlgorithmId(algorithmId);
					pri.setIvLen(ivLen);
					pri.setKeyId(keyId);
					pri.setSeed(seed);
					pri.setContentKey(contentKey);
					pri.setChecksum(checkSum);
					pri.setLicenseURL(licenseURL);
					return pri;
			}
		}
		catch (Exception e)
		{
			// Truncated input throws a BufferUnderflowException, which lands here and gives a null
			// result, the same as an unknown type.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1126 / 167) + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
