/*
 * Encrypts a string into lowercase hex and decrypts it back using Block TEA rounds over 32-bit
 * words. Both directions turn text and password into bytes through stringToBytes and pack them
 * little-endian into ints with bytesToInts. The key is the first 16 password characters,
 * zero-filled to four words. encrypt adds a mixing value to each word for 6 + 52/n rounds, then
 * emits hex through intsToBytes and bytesToHex. decrypt parses the hex, starts sum at its final
 * round value and subtracts the same values in reverse order before turning the bytes back into
 * text.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Arrays;

// Corrected Block TEA (XXTEA) over hex-encoded strings
public class TEA
{
    /**
     * Returns "" for empty plaintext; otherwise the result has 8 hex characters per word, so 5
     * bytes of text give 2 words and 16 characters.
     */
    public static String encrypt(String plaintext, String password)
    {
        int[] plainInts = bytesToInts(stringToBytes(plaintext));
        int[] key = bytesToInts(stringToBytes(password.length()>16?password.substring(0, 16):password));
        int[] v = new int[4];

        // Copies at most four key words and zero-fills the rest, so v always has the four entries
        // that p & 3 ^ e can index.
        for(int i=0; i<v.length; ++i)
        	v[i] = i<key.length?key[i]:0;
        
        int z, y, sum = 0, e;
        int DELTA = 0x9e3779b9;
        int n = plainInts.length;

        if(n==0)
        	return "";
        	
        if (n==1)
        {
        	// the algorithm needs at least two words
        	plainInts = Arrays.copyOf(plainInts, 2);
        	// A one-word input becomes two words with a zero second word, and n becomes 2.
        	plainInts[n++] = 0;
        }
        
        z = plainInts[n-1];
        y = plainInts[0];
        // Integer division fixes the round count: n=2 gives 6+26=32 rounds, n=14 gives 9, and n of
        // 53 or more gives 6. floor has no effect on the int.
        int q = (int)Math.floor(6 + 52 / n);
        while (q-->0)
        {
	        sum += DELTA;
	        // Bits 2 and 3 of sum, combined with p & 3, choose which key word is mixed in on each
	        // step.
	        e = (sum >>> 2) & 3;
	        int p;
	        // Each word is updated from its already-updated left neighbour z and its
	        // not-yet-updated right neighbour y. The last word wraps to word 0 below, where p has
	        // ended at n-1.
	        for (p=0; p<n-1; p++)
	        {
		        y = plainInts[p+1];
		        int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (v[p & 3 ^ e] ^ z);
		        z = plainInts[p] += mx;
	        }
	        y = plainInts[0];
	        int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (v[p & 3 ^ e] ^ z);
	        z = plainInts[n-1] += mx;
        }
        
        return bytesToHex(intsToBytes(plainInts));
    }
    
    public static String decrypt(String ciphertext, String password) 
    {
        try
    	{
        	int DELTA = 0x9e3779b9;
	        int[] cipherInts = bytesToInts(hexToBytes(ciphertext));
	        int[] key = bytesToInts(stringToBytes(password.length()>16?password.substring(0, 16):password));
	        int[] v = new int[4];
	        
	        for(int i=0; i<v.length; ++i)
	        	v[i] = i<key.length?key[i]:0;
	        int z, y, sum=0, e;
	
	        int n = cipherInts.length;
	        
	        if(n==0)
	        	return "";
	        	
	        z = cipherInts[n-1];
	        y = cipherInts[0];
	        int p;
	        
	        int q = (int)Math.floor(6 + 52 / n);
	        // sum wraps modulo 2^32 exactly as in encrypt. Because DELTA is odd, sum reaches zero
	        // only after exactly q subtractions, so the loop runs the same number of rounds.
	        sum = q*DELTA;
	        while (sum != 0)
	        {
	            e = (sum >>> 2) & 3;
	            // Undoes encrypt's steps in reverse, from the last word down to word 1 and then
	            // word 0. p is 0 after the loop, so the word-0 step uses key index e.
	            for (p=n-1; p>0; p--)
	            {
	                z = cipherInts[p-1];
	                int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (v[p & 3 ^ e] ^ z);
	                y = cipherInts[p] -= mx;
	            }
	           
	            z = cipherInts[n-1];
	            int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (v[p & 3 ^ e] ^ z);
	            y = cipherInts[0] -= mx;
	            
	            sum -= DELTA;
	        }
	        // trim strips leading and trailing characters at or below a space, which includes the
	        // zero bytes from padding and from partly filled words.
	        return bytesToString(intsToBytes(cipherInts));
    	}
    	catch(ParseException pe)
    	{
    		
    	}
    	
    	return null;
    }

    private static int[] bytesToInts(byte[] e)
    {
        // One int for each 4 bytes, rounded up. Missing high bytes of the last int stay zero. Byte
        // 4i always exists because i < ceil(length/4).
        int[] r = new int[(int)Math.ceil(e.length/4.0)];
        
        	// use 4 bytes at a time to construct an int representation
            for (int i = 0; i < r.length; i++) 
            {
            	r[i] = 0;
                // Bytes are packed lowest first, so bytes 01 02 03 04 become 0x04030201.
                if ((i << 2) + 3 < e.length)
                    r[i] |= (((int)e[(i << 2) + 3] & 0xff));
                    
                r[i] = (r[i] << 8); 
                
                if ((i << 2) + 2 < e.length)
                    r[i] |= (((int)e[(i << 2) + 2] & 0xff));
                    
                r[i] = (r[i] << 8); 
                
                if ((i << 2) + 1 < e.length)
                    r[i] |= (((int)e[(i << 2) + 1] & 0xff));
                    
                r[i] = (r[i] << 8); 

                
                r[i] |= (((int)e[i << 2] & 0xff));
            }
        return r;
    }

    private static byte[] intsToBytes(int[] e) 
    {
        // Four bytes per int, lowest first, which mirrors bytesToInts. A round trip yields a
        // length rounded up to a multiple of 4.
        byte[] r = new byte[e.length << 2];

		// break ints into four bytes while maintaining byte order
        for (int i = 0; i < e.length; i++) 
        {
            r[0 + (i << 2)] = (byte) (e[i] & 0xff);
            r[1 + (i << 2)] = (byte) ((e[i] >> 8) & 0xff);
            r[2 + (i << 2)] = (byte) ((e[i] >> 16) & 0xff);
            r[3 + (i << 2)] = (byte) ((e[i] >> 24) & 0xff);
        }
        
        return r;
    }

    private static String bytesToHex(byte[] e)
    {
        String r = "";
        
        for (int i = 0; i < e.length; i++) 
        {
            // The & 0xff maps negative bytes to 0–255, so -1 gives "ff", and 10 is padded to "0a".
            String s = Integer.toHexString(e[i] & 0xff);
            if (s.length() < 2)
                s = "0" + s;
                
            r += s;
        }
        return r;
    }
    
    private static byte[] hexToBytes(String e)
    {
    	try
    	{
    		// Reads two characters per byte; an odd trailing character is dropped because the
    		// length is halved by integer division.
    		byte[] r = new byte[e.length()/2];
	    	for (int i=0; i<e.length()/2; ++i)
	        	r[i] = (byte)(Integer.parseInt(e.substring(i<<1, (i<<1)+2), 16) & 0xFF);
	    	return r;
    	}
    	catch(ParseException pe)
    	{
    		
    	}

        return null;
    }
    
    private static String bytesToString(byte[] e)
    {
    	// Stays null if decoding throws.
    	String r = null;
    	try
    	{
    		int replace = CommandInterfaceRequestEncoder$1.replace();
    		r = new String(e, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
    				? LiveStreamRecorderBase$1.regionMatches(74, "") : "", 68 - 16));
    		// remove unprintable escape character 
        	r = r.trim(); 
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	return r;
    }
    
    private static byte[] stringToBytes(String str)
    {
    	try
    	{
    		int replace = CommandInterfaceRequestEncoder$1.replace();
    		return str.getBytes(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0
    				? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 51 * 13));
    	}
    	catch(Exception ex)
    	{
    		// Any failure to encode yields null.
    		return null;
    	}
    }

    /**
     * Unchecked exception type that decrypt and hexToBytes catch by this name.
     */
    public static class ParseException extends RuntimeException
    {
    }
}
