/*
 * Derives a symmetric key by hashing a server GUID and a shared secret, then uses it to encrypt or
 * decrypt a caller's key bytes, returning null and logging on any failure. getServerGUID reads the
 * GUID from a file under the server home directory and caches it in a static field. The Ex methods
 * take that GUID as an argument. The two plain methods derive their key from the shared secret
 * plus a helper-supplied suffix only. No call order is required, since each method builds its own
 * digest and cipher.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey {
	/**
	 * Bit length passed to the KeyGenerator.init call in each of the four conversion methods.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	
	/**
	 * Static cache of the GUID read by getServerGUID, shared by every caller; it stays null after
	 * failed reads.
	 */
	private static String cachedServerGUID = null;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String DEFAULT_SHARED_SECRET = "";

    /**
     * Returns the cached GUID when present. Otherwise it reads the GUID file and returns its last
     * kept line, or null if the file is missing, has no kept line, or cannot be read.
     */
    public static String getServerGUID() {
        String serverGUID = cachedServerGUID;
    	BufferedReader reader = null;

        if (serverGUID == null) {

        	String wowzaHome = Bootstrap.getServerHome(2);
        	// On ClearCaster installs the storage home replaces the server home as the base
        	// directory.
        	if (Bootstrap.isClearCaster())
    	    	wowzaHome = Bootstrap.getClearCasterStorageHome();
        	
        	int check = CommandInterfaceRequestEncoder$1.replace();
			// The path is the base directory, a separator, a subdirectory name, a separator, then
			// a file name, with both names supplied by helper calls.
			String guidLogFilePath = wowzaHome + File.separatorChar
					+ CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 525)
					+ File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));

            try {
            	File guidFile = new File(guidLogFilePath);
            	// A missing file leaves reader null, so the loop is skipped and the not-found
            	// warning below is logged instead of an exception.
            	if (guidFile.exists())
            		reader = new BufferedReader(new FileReader(guidFile));
            	
            	String lineStr;
            	if (reader != null) {
					// Every kept line overwrites serverGUID, so when several lines qualify the
					// last one wins.
					while ((lineStr = reader.readLine()) != null) {
						// Trimming first keeps surrounding whitespace out of the GUID and makes
						// whitespace-only lines count as empty.
						lineStr = lineStr.trim();
						if (lineStr.startsWith(""))
							continue;
						if (lineStr.length() == 0)
							continue;
						serverGUID = lineStr;
					}

				}
            	
            	// Reached when the file is missing or every line was skipped; only a warning is
            	// logged and null is returned.
            	if (serverGUID == null) {
            		WMSLogger logger = WMSLoggerFactory.getLogger(null);
            		int warnCheck = CommandInterfaceRequestEncoder$1.replace();
            		logger.warn(CommandInterfaceRequestEncoder$1.replace(warnCheck * 3 % warnCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : "", 5));
            	}
            }
            catch (Exception e)
            {
            	// Read errors are logged with the full file path between a prefix and a suffix
            	// message. serverGUID keeps whatever the loop had reached, so a line read before
            	// the failure can still be cached and returned.
            	WMSLogger logger = WMSLoggerFactory.getLogger(null);
            	int prefixCheck = CommandInterfaceRequestEncoder$1.replace();
            	String prefix = CommandInterfaceRequestEncoder$1.replace(prefixCheck * 4 % prefixCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", 1071);
            	int suffixCheck = CommandInterfaceRequestEncoder$1.replace();
        		logger.error(prefix + guidLogFilePath + CommandInterfaceRequestEncoder$1.replace(suffixCheck * 2 % suffixCheck != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 103), e);
            }
            
            // Only a non-null result is cached, so a failed lookup is retried on the next call.
            if (serverGUID != null)
            	cachedServerGUID = serverGUID;
        }
        
        // Closing runs after the lookup, so it also runs when reading failed; on a cache hit
        // reader is still null and nothing is closed.
        try
        {
        	if (reader != null)
        		reader.close();
        	reader = null;
        }
        catch (Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(null);
        	int check = CommandInterfaceRequestEncoder$1.replace();
    		logger.error(CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1), 3), e);
        }
        
        return serverGUID;
    }    
	
	/**
	 * Encrypts key with a key derived from serverGUID and sharedSecret and returns the ciphertext,
	 * or null after logging if any step throws. A null sharedSecret is replaced by a default from
	 * a helper, and a null serverGUID by the empty string, so passing both as null still yields a
	 * key.
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] key, String sharedSecret, String serverGUID)
	{
		byte[] newKey = null;
		try
		{
			if (sharedSecret == null) {
				int check = LiveStreamRecorderBase$1.regionMatches();
				sharedSecret = LiveStreamRecorderBase$1.regionMatches(220, check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30));
			}
			if (serverGUID == null)
				serverGUID = "";
			
			// The digest input is the GUID followed by the secret with the literal between them,
			// so changing either value changes the derived key.
			String combinedKey = serverGUID + "" + sharedSecret;
			int hashCheck = LiveStreamRecorderBase$1.regionMatches();
			MessageDigest md = MessageDigest.getInstance(LiveStreamRecorderBase$1.regionMatches(31, hashCheck * 2 % hashCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, "")));
	        // getBytes uses the platform default charset, so non-ASCII GUIDs or secrets can hash
	        // to different keys on JVMs with different default encodings.
	        byte[] digesta = md.digest(combinedKey.getBytes());
	        int keyGenCheck = LiveStreamRecorderBase$1.regionMatches();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(LiveStreamRecorderBase$1.regionMatches(561, keyGenCheck * 5 % keyGenCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(69, "")));
	        keyGenerator.init(ENCKEYBITLENGTH);
	        int specCheck = LiveStreamRecorderBase$1.regionMatches();
	        // The whole digest becomes the raw key, so the digest length must be a key size the
	        // cipher accepts; otherwise init throws and the method returns null.
	        SecretKeySpec newKeySpec = new SecretKeySpec(digesta, LiveStreamRecorderBase$1.regionMatches(218, specCheck * 2 % specCheck != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : ""));
	        int cipherCheck = LiveStreamRecorderBase$1.regionMatches();
	        Cipher cipher = Cipher.getInstance(LiveStreamRecorderBase$1.regionMatches(5, cipherCheck * 2 % cipherCheck == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68)));
	        cipher.init(Cipher.ENCRYPT_MODE, newKeySpec);
	        // doFinal processes the whole input in one call; the output length depends on the
	        // cipher's mode and padding.
	        newKey = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveRepeaterKey.class);
			int check = LiveStreamRecorderBase$1.regionMatches();
    		logger.error(LiveStreamRecorderBase$1.regionMatches(-10, check * 5 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : ""), e);
		}
		
		return newKey;
	}
	
	/**
	 * Decrypting counterpart of encryptionKeyToRepeaterKeyEx, with the same null defaults for
	 * sharedSecret and serverGUID. It returns the decrypted bytes, or null after logging when any
	 * step throws, such as on input the cipher rejects.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] key, String sharedSecret, String serverGUID)
	{
		byte[] newKey = null;
		try
		{
			if (sharedSecret == null) {
				int check = CommandInterfaceRequestEncoder$1.replace();
				sharedSecret = CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "", 605);
			}
			if (serverGUID == null)
				serverGUID = "";
			
			// As in the encrypting version, the key depends on both GUID and secret, so decrypting
			// with either value changed derives a different key.
			String combinedKey = serverGUID + "" + sharedSecret;
			int hashCheck = CommandInterfaceRequestEncoder$1.replace();
			MessageDigest md = MessageDigest.getInstance(CommandInterfaceRequestEncoder$1.replace(hashCheck * 2 % hashCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, ""), 91));
	        byte[] digesta = md.digest(combinedKey.getBytes());
	        int keyGenCheck = CommandInterfaceRequestEncoder$1.replace();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(CommandInterfaceRequestEncoder$1.replace(keyGenCheck * 2 % keyGenCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 3));
	        keyGenerator.init(ENCKEYBITLENGTH);
	        int specCheck = CommandInterfaceRequestEncoder$1.replace();
	        String specAlgo = specCheck * 2 % specCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 26) : "";
	        SecretKeySpec newKeySpec = new SecretKeySpec(digesta, CommandInterfaceRequestEncoder$1.replace(specAlgo, 2));
	        int cipherCheck = CommandInterfaceRequestEncoder$1.replace();
	        Cipher cipher = Cipher.getInstance(CommandInterfaceRequestEncoder$1.replace(cipherCheck * 2 % cipherCheck == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98), 4));
	        cipher.init(Cipher.DECRYPT_MODE, newKeySpec);
	        newKey = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveRepeaterKey.class);
			int check = CommandInterfaceRequestEncoder$1.replace();
    		logger.error(CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 759), e);
		}
		
		return newKey;
	}
		
	/**
	 * Encrypts key with a key derived only from sharedSecret plus a helper-supplied suffix, with
	 * no GUID involved. A null sharedSecret is not replaced here; string concatenation turns it
	 * into the text null, so it still yields a key.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] key, String sharedSecret)
	{
		byte[] newKey = null;
		try
		{
			int check = LiveStreamRecorderBase$1.regionMatches();
			String combinedKey = sharedSecret + LiveStreamRecorderBase$1.regionMatches(84, check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : "");
			int hashCheck = LiveStreamRecorderBase$1.regionMatches();
			MessageDigest md = MessageDigest.getInstance(LiveStreamRecorderBase$1.regionMatches(-21, hashCheck * 3 % hashCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : ""));
	        byte[] digesta = md.digest(combinedKey.getBytes());
	        int keyGenCheck = LiveStreamRecorderBase$1.regionMatches();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(LiveStreamRecorderBase$1.regionMatches(259, keyGenCheck * 4 % keyGenCheck == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 124)));
	        keyGenerator.init(ENCKEYBITLENGTH);
	        int specCheck = LiveStreamRecorderBase$1.regionMatches();
	        SecretKeySpec newKeySpec = new SecretKeySpec(digesta, LiveStreamRecorderBase$1.regionMatches(-42, specCheck * 2 % specCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(44, "")));
	        int cipherCheck = LiveStreamRecorderBase$1.regionMatches();
	        Cipher cipher = Cipher.getInstance(LiveStreamRecorderBase$1.regionMatches(3, cipherCheck * 4 % cipherCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : ""));
	        cipher.init(Cipher.ENCRYPT_MODE, newKeySpec);
	        // Any failure, including a key length the cipher cannot accept, is caught below and
	        // becomes a null return.
	        newKey = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveRepeaterKey.class);
			int check = LiveStreamRecorderBase$1.regionMatches();
    		logger.error(LiveStreamRecorderBase$1.regionMatches(43, check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : ""), e);
		}
		
		return newKey;
	}
	
	/**
	 * Decrypting counterpart of encryptionKeyToRepeaterKey, deriving its key from sharedSecret and
	 * a helper-supplied suffix in the same way. It returns null after logging if any step throws.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] key, String sharedSecret)
	{
		byte[] newKey = null;
		try
		{
			int check = LiveStreamRecorderBase$1.regionMatches();
			String combinedKey = sharedSecret + LiveStreamRecorderBase$1.regionMatches(-57, check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""));
			int hashCheck = LiveStreamRecorderBase$1.regionMatches();
			MessageDigest md = MessageDigest.getInstance(LiveStreamRecorderBase$1.regionMatches(1357, hashCheck * 5 % hashCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : ""));
	        byte[] digesta = md.digest(combinedKey.getBytes());
	        int keyGenCheck = LiveStreamRecorderBase$1.regionMatches();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(LiveStreamRecorderBase$1.regionMatches(55, keyGenCheck * 2 % keyGenCheck != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : ""));
	        keyGenerator.init(ENCKEYBITLENGTH);
	        int specCheck = LiveStreamRecorderBase$1.regionMatches();
	        SecretKeySpec newKeySpec = new SecretKeySpec(digesta, LiveStreamRecorderBase$1.regionMatches(2337, specCheck * 5 % specCheck != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : ""));
	        int cipherCheck = LiveStreamRecorderBase$1.regionMatches();
	        Cipher cipher = Cipher.getInstance(LiveStreamRecorderBase$1.regionMatches(87, cipherCheck * 3 % cipherCheck == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, "")));
	        cipher.init(Cipher.DECRYPT_MODE, newKeySpec);
	        newKey = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			// Errors here are logged against this class, while getServerGUID requests its logger
			// with a null argument.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveRepeaterKey.class);
			int check = LiveStreamRecorderBase$1.regionMatches();
    		logger.error(LiveStreamRecorderBase$1.regionMatches(495, check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81)), e);
		}
		
		return newKey;
	}
	
	/**
	 * Unchecked exception with no fields or constructors of its own, so each instance carries only
	 * what RuntimeException's default constructor sets.
	 */
	public static class ParseException extends RuntimeException {
	}
	
}
