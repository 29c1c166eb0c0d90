package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.File;
import java.util.Map;

/**
 * PlayReady utilities.
 * @see com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils
 */
public class PlayReadyUtils
{
	/**
	 * Converts algorithm ID into algorithm name.
	 * @param algID Algorithm ID.
	 * @return Algorithm name, or <code>null</code> if the name could not be resolved.
	 */
	public static String algorithmIdToString(int algID)
	{
		String algStr = null;
		try
		{
			int guard = CommandInterfaceRequestEncoder$1.replace();
			algStr = CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
					? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 25 + 70);
			switch (algID)
			{
				case 1:
					guard = CommandInterfaceRequestEncoder$1.replace();
					algStr = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
							? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 39 * 33);
					break;
				case 2:
					guard = CommandInterfaceRequestEncoder$1.replace();
					algStr = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
							? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 707 / 115);
					break;
			}
		}
		catch (PlayReadyUtils$ParseException parEx)
		{
			algStr = null;
		}
		
		return algStr;
	}
	
	/**
	 * Parses PlayReady key information from the key file.
	 * @param keyFileData Contents of the key file. Can be retrieved by {@link com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils#parseEncryptionKeyFile(java.io.File)}.
	 * @param prefix Prefix to be added to the key name.
	 * @return PlayReady key information. If parsing failed, method will fill as much information as possible.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> keyFileData, String prefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		String key = null;
		int guard;
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(410 / 63,
				guard * 3 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, "")));
		if (key != null)
		{
			guard = LiveStreamRecorderBase$1.regionMatches();
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(LiveStreamRecorderBase$1.regionMatches(63 * 29,
					guard * 4 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, ""))
					+ key.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(5 - 27,
				guard * 2 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, "")));
		if (key != null)
			keyInfo.setLicenseURL(key);
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(15 * 63,
				guard * 3 % guard == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, "")));
		if (key != null)
		{
			byte[] keyContent = HTTPStreamerUtils.keyFileStrToBytes(key);
			if (keyContent != null)
				keyInfo.setContentKey(keyContent);
		}
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(14 + 100,
				guard * 4 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64)));
		if (key != null)
		{
			byte[] keyChecksum = HTTPStreamerUtils.keyFileStrToBytes(key);
			if (keyChecksum != null)
				keyInfo.setChecksum(keyChecksum);
		}
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(-40 - 5,
				guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48)));
		if (key != null)
		{
			byte[] keySeed = HTTPStreamerUtils.keyFileStrToBytes(key);
			if (keySeed != null)
				keyInfo.setSeed(keySeed);
		}
		
		guard = LiveStreamRecorderBase$1.regionMatches();
		key = keyFileData.get(prefix + LiveStreamRecorderBase$1.regionMatches(568 / 85,
				guard * 4 % guard != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : ""));
		if (key != null)
		{
			key = key.toLowerCase();
			guard = LiveStreamRecorderBase$1.regionMatches();
			if (key.indexOf(LiveStreamRecorderBase$1.regionMatches(23 * 59,
					guard * 5 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95))) >= 0)
				keyInfo.setAlgorithmId(2);
			else
			{
				key = key.toLowerCase();
				guard = LiveStreamRecorderBase$1.regionMatches();
				if (key.indexOf(LiveStreamRecorderBase$1.regionMatches(-14 + 44,
						guard * 2 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71))) >= 0)
					keyInfo.setAlgorithmId(1);
			}
		}
		
		if (keyInfo.getContentKey() == null && keyInfo.getKeyId() != null && keyInfo.getSeed() != null)
			keyInfo.generateContentKey();
		
		if (keyInfo.getChecksum() == null)
			keyInfo.generateChecksum();
		
		return keyInfo;
	}

	/**
	 * Parses PlayReady key information from the key file.
	 * @param keyFile Key file. Parsed by {@link com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils#parseEncryptionKeyFile(java.io.File)}.
	 * @param prefix Prefix to be added to the key name.
	 * @return PlayReady key information, or <code>null</code> if parsing failed.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		try
		{
			Map<String, String> keyFileData = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			keyInfo = parseKeyFile(keyFileData, prefix);
		}
		catch (PlayReadyUtils$ParseException parEx)
		{
		}
		
		return keyInfo;
	}
	
	/**
	 * Encrypts audio chunk.
	 * @param encryptor PlayReady encryptor. Should be fully setup.
	 * @param buffer Input audio data.
	 * @param offset Input data offset.
	 * @param dataSize Size of the audio chunk.
	 * @return Information about the encryption result.
	 * @see #encryptAudioInPlace(PlayReadyEncryptor, byte[], int, int)
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int dataSize)
	{
		PlayReadyEncryptionResult encResult = new PlayReadyEncryptionResult();
		byte[] iv = encryptor.startEncrypt();
		encResult.setIv(iv);
		
		byte[] encryptedData = encryptor.encryptChunk(buffer, offset, dataSize);
		if (encryptedData != null)
			encResult.getFragments().addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
		encryptor.stopEncrypt();
		
		return encResult;
	}

	/**
	 * Encrypts audio chunk inplace (in the provided buffer).
	 * @param encryptor PlayReady encryptor. Should be fully setup.
	 * @param buffer Input audio data.
	 * @param offset Input data offset.
	 * @param dataSize Size of the audio chunk.
	 * @return Information about the encryption result.
	 * @see #encryptAudio(PlayReadyEncryptor, byte[], int, int)
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int dataSize)
	{
		PlayReadyEncryptionResult encResult = null;
		
		try
		{
			encResult = new PlayReadyEncryptionResult();
			byte[] iv = encryptor.startEncrypt();
			encResult.setIv(iv);
			
			encryptor.encryptChunkInPlace(buffer, offset, dataSize);
			encryptor.stopEncrypt();
		}
		catch (PlayReadyUtils$ParseException parEx)
		{
			encResult = null;
		}
		
		return encResult;
	}
	
	/**
	 * Encrypts video chunk.
	 * @param encryptor PlayReady encryptor. Should be fully setup.
	 * @param buffer Input video data.
	 * @param offset Input data offset.
	 * @param dataSize Size of the video chunk.
	 * @param cleartextNALUSize Size of not encrypted part of the NALU segment.
	 * @return Information about the encryption result.
	 * @see #encryptVideoInPlace(PlayReadyEncryptor, byte[], int, int, int)
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int dataSize, int cleartextNALUSize)
	{
		PlayReadyEncryptionResult encResult = new PlayReadyEncryptionResult();
		byte[] iv = encryptor.startEncrypt();
		encResult.setIv(iv);
		PacketFragmentList fragments = encResult.getFragments();
		
		final int LEN_FIELD_SIZE = 4;
		int posOffset = 0;
		boolean forceBlockAlign = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		while (posOffset + LEN_FIELD_SIZE <= dataSize)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(buffer, offset + posOffset, LEN_FIELD_SIZE);
			if (nalUnitSize <= 0 || (posOffset + LEN_FIELD_SIZE + nalUnitSize > dataSize))
				break;

			// set encrypted and cleartext lengths
			int clearLen = cleartextNALUSize;
			if (clearLen > (LEN_FIELD_SIZE + nalUnitSize))
				clearLen = LEN_FIELD_SIZE + nalUnitSize;
			int encryptedLen = (LEN_FIELD_SIZE + nalUnitSize) - clearLen;
			
			if (forceBlockAlign)
			{
				// move the remainder into the clear part so the encrypted length is a multiple of the block size
				int blockRemainder = encryptedLen % blockSize;
				encryptedLen -= blockRemainder;
				clearLen += blockRemainder;
			}

			// create un-encrypted fragment
			fragments.addPacketFragment(new PacketFragment(buffer, offset + posOffset, clearLen));
			
			// encrypt and create fragment
			if (encryptedLen > 0)
			{
				byte[] encryptedData = encryptor.encryptChunk(buffer, offset + posOffset + clearLen, encryptedLen);
				if (encryptedData != null)
					fragments.addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
			}
			
			encResult.addSegment(clearLen, encryptedLen);
			posOffset += LEN_FIELD_SIZE + nalUnitSize;
			if (posOffset >= dataSize)
				break;
		}
		
		encryptor.stopEncrypt();
		return encResult;
	}
	
	/**
	 * Encrypts video chunk inplace (in the provided buffer).
	 * @param encryptor PlayReady encryptor. Should be fully setup.
	 * @param buffer Input video data.
	 * @param offset Input data offset.
	 * @param dataSize Size of the video chunk.
	 * @param cleartextNALUSize Size of not encrypted part of the NALU segment.
	 * @return Information about the encryption result.
	 * @see #encryptVideo(PlayReadyEncryptor, byte[], int, int, int)
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] buffer, int offset, int dataSize, int cleartextNALUSize)
	{
		PlayReadyEncryptionResult encResult = new PlayReadyEncryptionResult();
		byte[] iv = encryptor.startEncrypt();
		encResult.setIv(iv);
		
		final int LEN_FIELD_SIZE = 4;
		int posOffset = 0;
		boolean forceBlockAlign = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		while (posOffset + LEN_FIELD_SIZE <= dataSize)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(buffer, offset + posOffset, LEN_FIELD_SIZE);
			if (nalUnitSize <= 0 || (posOffset + LEN_FIELD_SIZE + nalUnitSize > dataSize))
				break;

			// set encrypted and cleartext lengths
			int clearLen = cleartextNALUSize;
			if (clearLen > (LEN_FIELD_SIZE + nalUnitSize))
				clearLen = LEN_FIELD_SIZE + nalUnitSize;
			int encryptedLen = (LEN_FIELD_SIZE + nalUnitSize) - clearLen;
			
			if (forceBlockAlign)
			{
				// move the remainder into the clear part so the encrypted length is a multiple of the block size
				int blockRemainder = encryptedLen % blockSize;
				encryptedLen -= blockRemainder;
				clearLen += blockRemainder;
			}

			if (encryptedLen > 0)
				encryptor.encryptChunkInPlace(buffer, offset + posOffset + clearLen, encryptedLen);
			
			encResult.addSegment(clearLen, encryptedLen);
			posOffset += LEN_FIELD_SIZE + nalUnitSize;
			if (posOffset >= dataSize)
				break;
		}
		
		encryptor.stopEncrypt();
		
		return encResult;
	}
}
