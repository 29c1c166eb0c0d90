/*
 * Builds PlayReady key information from a key map or key file, and encrypts audio and video sample
 * data through a PlayReadyEncryptor. Each encrypt method calls startEncrypt first, stores its
 * return as the result's IV, and calls stopEncrypt last. Audio data is encrypted as one range.
 * Video data is walked as 4-byte length-prefixed units, and each unit is split into a clear head
 * and an encrypted tail, which are recorded as a segment. The copying variants collect fragments
 * in the result, while the in-place variants overwrite the input buffer.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils {
	
	/**
	 * Algorithm ids 1 and 2 map to their own fixed strings, and any other id gets a default
	 * string.
	 */
	public static String algorithmIdToString(int algId) {
		String s = Base64.endsWith(51*11, "");
		switch(algId) {
		case 1: 
			s = Base64.endsWith(122+70, ""); 
			break;
		case 2: 
			s = Base64.endsWith(51*55, ""); 
			break;
		}
		return s;
	}

	/**
	 * Each field is read from the key map under csid plus a fixed suffix. A missing entry, or a
	 * value that converts to null bytes, leaves that field unset. The algorithm text is
	 * lowercased, and the first substring test selects id 2 before the second is tried for id 1.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> keymap, String csid) {
		PlayReadyKeyInfo info = null;
		String s = null;
		byte[] b = null;
		info = new PlayReadyKeyInfo();
		
		s = keymap.get(csid + Base64.endsWith(69+20, ""));
		if(s != null)
		{
			// Only the key id value gets a fixed prefix before it is converted to bytes.
			b = HTTPStreamerUtils.keyFileStrToBytes(JSON.concat("", 446/85) + s.replace("", ""));
			if (b != null)
				info.setKeyId(b);
		}

		s = keymap.get(csid + Base64.endsWith(871/166, ""));
		if(s != null)
			info.setLicenseURL(s);
		
		s = keymap.get(csid + JSON.concat("", 15*23));
		if (s != null)
		{
			b = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (b != null)
				info.setContentKey(b);
		}

		s = keymap.get(csid + Base64.endsWith(39*43, ""));
		if (s != null)
		{
			b = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (b != null)
				info.setChecksum(b);
		}

		s = keymap.get(csid + JSON.concat("", 68-12));
		if (s != null)
		{
			b = HTTPStreamerUtils.keyFileStrToBytes(s);
			if (b != null)
				info.setSeed(b);
		}
		
		s = keymap.get(csid + Base64.endsWith(57*5, ""));
		if (s != null)
		{
			s = s.toLowerCase();
			if(s.indexOf(JSON.concat("", 85+10)) >= 0)
				info.setAlgorithmId(2);
			else if(s.indexOf(Base64.endsWith(21- -20, "")) >= 0)
				info.setAlgorithmId(1);
		}
		
		// When no checksum entry produced bytes, generateChecksum is called on the collected info.
		if(info.getChecksum() == null)
			info.generateChecksum();
		
		return info;
	}

	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String csid)
	{
		return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), csid);
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] inData, int inDataOffset, int inDataLen)
	{
		PlayReadyEncryptionResult ret = new PlayReadyEncryptionResult();

		ret.setIv(encryptor.startEncrypt());
		
		byte[] outData = encryptor.encryptChunk(inData, inDataOffset, inDataLen);
		// A null ciphertext leaves the fragment list empty, although the IV has already been set.
		if(outData != null)
		{
			PacketFragmentList fragList = ret.getFragments();
			fragList.addPacketFragment(new PacketFragment(outData, 0, outData.length));
		}
		
		encryptor.stopEncrypt();
		return ret;		
	}

	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] inData, int inDataOffset, int inDataLen)
	{
		PlayReadyEncryptionResult ret = new PlayReadyEncryptionResult();
		ret.setIv(encryptor.startEncrypt());
		// The input range is overwritten with ciphertext, so the result carries the IV but no
		// fragments.
		encryptor.encryptChunkInPlace(inData, inDataOffset, inDataLen);
		encryptor.stopEncrypt();
		return ret;		
	}
	
	/**
	 * Example: with cryptBytes 5, a block size of 16 and a 100-byte unit (104 bytes with its
	 * prefix), cryptSize starts at 99. Its remainder of 99 % 16 = 3 moves into the clear part,
	 * giving 8 clear bytes and 96 encrypted bytes.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] inData, int inDataOffset, int inDataLen, int cryptBytes)
	{
		PlayReadyEncryptionResult ret = new PlayReadyEncryptionResult();
		
		ret.setIv(encryptor.startEncrypt());

		PacketFragmentList fragList = ret.getFragments();

		int pos = 0;
		int nalSize = 0;
		int plainSize = 0;
		int cryptSize = 0;
		int paddingSize = 0;
		int lenSize = 4;
		
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		byte[] cipherText = null;
		
		while(pos+lenSize <= inDataLen)
		{
			// The loop stops on a zero or negative length, or on a unit that runs past inDataLen.
			// Any bytes after that point are not added to the result.
			nalSize = (int)BufferUtils.byteArrayToInt(inData, inDataOffset+pos, lenSize);
			if(nalSize <= 0 || pos+lenSize+nalSize > inDataLen)
				break;
			
			plainSize = cryptBytes;
			// The clear part is capped at the whole unit, so a unit no larger than cryptBytes
			// stays entirely clear, with a cryptSize of 0.
			if(plainSize > nalSize+lenSize)
				plainSize = nalSize+lenSize;
			
			cryptSize = nalSize+lenSize-plainSize;
			// Moving the remainder into the clear part keeps the encrypted length a whole number
			// of blocks.
			if(isBlockAligned)
				paddingSize = cryptSize % blockSize;
			else
				paddingSize = 0;
			
			plainSize += paddingSize;
			cryptSize -= paddingSize;
			
			fragList.addPacketFragment(new PacketFragment(inData, inDataOffset+pos, plainSize));
			
			if(cryptSize > 0)
			{
				cipherText = encryptor.encryptChunk(inData, inDataOffset+pos+plainSize, cryptSize);
				if(cipherText != null)
					fragList.addPacketFragment(new PacketFragment(cipherText, 0, cipherText.length));
			}
			
			// Each unit records one clear/encrypted size pair, even when nothing was encrypted.
			ret.addSegment(plainSize, cryptSize);
			
			pos += nalSize+lenSize;
			
			if(pos >= inDataLen)
				break;
		}
		
		encryptor.stopEncrypt();
		
		return ret;		
	}

	/**
	 * Segments the data the same way as encryptVideo, but the ciphertext overwrites each unit's
	 * tail inside inData and no fragments are added.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] inData, int inDataOffset, int inDataLen, int cryptBytes)
	{
		PlayReadyEncryptionResult ret = new PlayReadyEncryptionResult();
		
		ret.setIv(encryptor.startEncrypt());

		int pos = 0;
		int nalSize = 0;
		int plainSize = 0;
		int cryptSize = 0;
		int paddingSize = 0;
		int lenSize = 4;
		
		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		while(pos+lenSize <= inDataLen)
		{
			nalSize = (int)BufferUtils.byteArrayToInt(inData, inDataOffset+pos, lenSize);
			if(nalSize <= 0 || pos+lenSize+nalSize > inDataLen)
				break;
			
			plainSize = cryptBytes;
			if(plainSize > nalSize+lenSize)
				plainSize = nalSize+lenSize;
			
			cryptSize = nalSize+lenSize-plainSize;
			if(isBlockAligned)
				paddingSize = cryptSize % blockSize;
			else
				paddingSize = 0;
			
			plainSize += paddingSize;
			cryptSize -= paddingSize;
			
			
			if(cryptSize > 0)
				encryptor.encryptChunkInPlace(inData, inDataOffset+pos+plainSize, cryptSize);
			
			ret.addSegment(plainSize, cryptSize);
			
			pos += nalSize+lenSize;
			
			if(pos >= inDataLen)
				break;
		}
		
		encryptor.stopEncrypt();
		
		return ret;		
	}
}
