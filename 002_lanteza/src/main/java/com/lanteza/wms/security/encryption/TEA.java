/*
 * Encrypts a string with a block cipher that works on 32-bit words, keyed by up to 16 characters,
 * and returns lowercase hex; decrypt reverses it. Both directions use the same steps in mirror
 * order: the string becomes bytes, the bytes are packed little-endian into ints, and the word
 * array is mixed in place over 6 + 52/n rounds. Encryption then writes hex. Decryption reads hex
 * first, and ends by building a string and trimming off the zero bytes that word packing adds.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TEA
{

	public static String encrypt(String strData, String strKey)
	{
	    int[] intData = bytesToInts(stringToBytes(strData));
	    // The key is cut to 16 characters, packed into words, then copied into exactly four words.
	    // A short key is zero-filled, and a key whose encoding gives more than 16 bytes keeps only
	    // its first four words.
	    int[] intKey = bytesToInts(stringToBytes((strKey.length()>16?strKey.substring(0, 16):strKey)));
	    int[] newKey = new int[4];
	    for(int a=0; a<newKey.length; a++)
	    {
	    	if(a<intKey.length)
	    		newKey[a] = intKey[a];
	    	else
	    		newKey[a] = 0;
	    }
		intKey = newKey;
		
	    int y, z, sum, mx, e;
	    int delta=0x9e3779b9;
	    int p, q ;
	    
	    // Empty input yields an empty string. A single word is padded with a zero word because the
	    // mixing step needs at least two words.
	    if (intData.length==0)
	        return "";
	    else if (intData.length == 1)
	    	intData = new int[] { intData[0], 0 };

	    z = intData[intData.length-1];
	    y = intData[0];
	    // Round count comes from integer division: 2 words give 6 + 26 = 32 rounds, and 4 words
	    // give 6 + 13 = 19.
	    q = (int) Math.floor(6 + 52/intData.length);
	    sum = 0;
	    
	    while (q-->0)
	    {
	        sum += delta;
	        e = sum>>>2 & 3;
	        for (p=0; p<intData.length-1; p++)
	        {
	            y = intData[p+1];
	            // Mixes word p using z (the word just updated), y (the next word, not yet
	            // changed), the running sum, and a key word chosen by p and e.
	            mx = (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (intKey[p&3 ^ e]^z);
	            z = (intData[p] += mx);
	        }
	        y = intData[0];
	        // After the loop p is the last index, so this wrap-around step mixes the last word
	        // against the first.
	        mx = (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (intKey[p&3 ^ e]^z);
	        z = (intData[intData.length-1] += mx);
	    }
	    return bytesToHex(intsToBytes(intData));
	}


	public static String decrypt(String strHexData, String strKey)
	{
	    int[] intData = bytesToInts(hexToBytes(strHexData));
	    int[] intKey = bytesToInts(stringToBytes((strKey.length()>16?strKey.substring(0, 16):strKey)));
	    int[] newKey = new int[4];
	    for(int a=0; a<newKey.length; a++)
	    {
	    	if(a<intKey.length)
	    		newKey[a] = intKey[a];
	    	else
	    		newKey[a] = 0;
	    }
		intKey = newKey;

		int DELTA=0x9e3779b9;
	    
		int z=0, y=0, sum, e;
		int p, mx;
	    
	    if (intData.length==0)
	        return "";
	    
	    int n = intData.length-1;
	    y = intData[0];
	    z = intData[n];
	    // Must equal encrypt's round count for the same word count. sum starts where encryption's
	    // sum ended, and int overflow wraps the same way in both.
	    int q = (int) Math.floor(6 + 52/(n+1));
	    sum = q*DELTA;
	 
	    // The added constant is odd, so sum returns to zero only after exactly q subtractions;
	    // this loop therefore runs q rounds.
	    while (sum != 0) 
	    {
	        e = sum>>>2 & 3;
	        // Undoes encrypt's steps backwards: words from last down to the second, then word 0
	        // with key index 0^e.
	        for (p=n; p>0; p--)
	        {
	            z = intData[p-1];
	            mx = (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (intKey[p&3 ^ e]^z);
	            y = (intData[p] -= mx);
	        }
	        z = intData[intData.length-1];
	        mx = (z>>>5 ^ y<<2) + (y>>>3 ^ z<<4) ^ (sum^y) + (intKey[0^e]^z);
	        y = (intData[0] -= mx);
	        sum -= DELTA;
	    }
	    
	    return bytesToString(intsToBytes(intData));
	}
	
	
	private static int[] bytesToInts(byte[] b)
	{
		// Packs little-endian, so byte 4a is the low byte of word a. Missing trailing bytes read
		// as zero: 5 bytes give two words, and the second holds only byte 4.
		int [] intData = new int[(int)Math.ceil(b.length / 4.0)];
		for(int a=0; a<intData.length; a++)
		{
			intData[a] = 0;
			if(((a<<2)+3)<b.length)
				intData[a] |= (b[(a<<2)+3] & 0xFF);
			intData[a] <<= 8;
			if(((a<<2)+2)<b.length)
				intData[a] |= (b[(a<<2)+2] & 0xFF);
			intData[a] <<= 8;
			if(((a<<2)+1)<b.length)
				intData[a] |= (b[(a<<2)+1] & 0xFF);
			intData[a] <<= 8;
			intData[a] |= (b[(a<<2)] & 0xFF);
		}
		return intData;
	}
	
	private static byte[] intsToBytes(int[] i)
	{
		// Inverse of bytesToInts. Output length is always a multiple of four, so encrypted hex has
		// 8 digits per word.
		byte[] b = new byte[i.length<<2];
		for(int a=0; a<i.length; a++)
		{
			b[(a<<2)+0] = (byte)(i[a] & 0xFF);
			b[(a<<2)+1] = (byte)((i[a]>>8) & 0xFF);
			b[(a<<2)+2] = (byte)((i[a]>>16) & 0xFF);
			b[(a<<2)+3] = (byte)((i[a]>>24) & 0xFF);
		}
		return b;
	}
	
	private static String bytesToHex(byte[] b)
	{
		String bb;
		String hexStr="";
		for(int a=0; a<b.length; a++)
		{
			// Masking gives 0..255, and single digits are zero-padded so each byte is exactly two
			// hex characters.
			bb = Integer.toHexString(b[a] & 0xFF);
			
			if(bb.length()<2)
				bb="0"+bb;
			hexStr += bb;
		}
		return hexStr;
	}
	
	
	private static byte[] hexToBytes(String hex)
	{
		// An odd trailing character is ignored. A non-hex pair makes parseInt throw, and that
		// exception reaches decrypt's caller.
		byte[] h = new byte[hex.length()/2];
		for(int a=0; a<hex.length()/2; a++)
		{
			String bb = hex.substring(a<<1, (a<<1)+2);
			int b = Integer.parseInt(bb, 16);
			h[a] = (byte) (b&0xFF);
		}
		return h;
	}
	
	
	private static String bytesToString(byte[] b)
	{
		String s = null;
		try
		{
			// trim removes the zero bytes that filled the last word, and also any other leading or
			// trailing characters at or below space. Any decoding error leaves null.
			s = new String(b, JSON.concat("", 851 / 180)); 
			s = s.trim();
		}
		catch (Exception e) { }
		return s;
	}
	
	
	private static byte[] stringToBytes(String s)
	{
		try
		{
			// Returns null if the encoding is rejected.
			return s.getBytes(Base64.endsWith(1363 / 222, ""));
		}
		catch (Exception e) { }
		return null;
	}
}
