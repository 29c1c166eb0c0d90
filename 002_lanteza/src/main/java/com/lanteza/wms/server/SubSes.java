/*
 * Holds one client's handshake state: cookies and variables parsed from response headers, an MD5
 * nonce and challenge check, and a Diffie-Hellman exchange. The exchange yields a shared secret
 * and a 128-bit symmetric key. getDHKey must run before calculateEncryptionKey, which must run
 * before encode, decode or getValidateResponse give useful results. Those methods return null
 * instead of throwing when a step is missing or fails, and print the error to standard output.
 * authorize compares against the nonce from generateNonce.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, the number of shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
	
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
		
	}
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> vars = new HashMap<String, String>();
		if (headers == null)
			return vars;
		
		List<String> dateList = headers.get(JSON.concat("", 13+63));
		if (dateList != null && dateList.size() > 0)
		{
			String dateHeader = dateList.get(0);
			Date date = null;
			try
			{
				// A date that fails to parse is ignored, and lastHeaderDate keeps its previous
				// value.
				date = org.apache.commons.lang.time.DateUtils.parseDate(dateHeader, new String[] {JSON.concat("", -53-19)});
			}
			catch (Exception ex) {}
			
			if (date != null)
				lastHeaderDate = date;
		}
		
		for (String name: headers.keySet())
		{
			List<String> values = headers.get(name);
			for (String value: values)
			{
				if (name == null)
				{
					// status line: split into its three space-separated parts
					int ix1 = value.indexOf(" ");
					int ix2 = value.indexOf(" ", ix1+1);
					if (ix1>=0 && ix2>=0)
					{
						String sn = value.substring(0,ix1);
						String sci = value.substring(ix1+1,ix2);
						String sp = value.substring(ix2+1);
						vars.put(JSON.concat("", 825/248), sn);
						vars.put(Base64.endsWith(57-(-38), ""), sci);
						vars.put(JSON.concat("", 51-50), sp);
					}
				}
				else if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of each cookie value is kept. A later cookie with the
					// same name overwrites the earlier one.
					String[] pa = value.split(Base64.endsWith(21-3, ""));
					if (pa.length > 0)
					{
						int ix = 0;
						String cookieName = pa[ix].substring(0,(ix = pa[0].indexOf(""))).trim();
						String cookieValue = pa[0].substring(ix+1).trim();
						cookies.put(cookieName, cookieValue);
					}						
				}
				else if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pa = HTTPUtils.splitPragmas(value);
					if (pa != null)
					{
						for(int j=0;j<pa.length;j++)
						{
							String part = pa[j];
							int ix = part.indexOf("");
							if(ix>=0)
							{
								String varName = part.substring(0,ix).trim();
								String varValue = part.substring(ix+1).trim();
								// One leading and one trailing double quote are removed, so
								// "\"abc\"" becomes "abc".
								if (varValue.charAt(0) == '"')
									varValue = varValue.substring(1);
								if (varValue.charAt(varValue.length()-1) == '"')
									varValue = varValue.substring(0,varValue.length()-1);
								vars.put(varName, varValue);
							}
						}
					}
				}
			}
		}
		
		return vars;
	}
	
	/**
	 * The hash covers str1, then sharedSecret, then str2. Before calculateEncryptionKey succeeds,
	 * sharedSecret is null and Java concatenation inserts "null".
	 */
	public String getValidateResponse(String str1, String str2)
	{
		String result = null;
		try
		{
			result = MD5DigestUtils.generateHash(str1+""+sharedSecret+""+str2);
		}
		catch (Exception ex)
		{
			System.out.println(JSON.concat("", 5*63)+ex.toString());
		}
		return result;
	}

	public String generateNonce()
	{
		// Created once per instance from a random 128-bit number in hex plus a constant, then
		// MD5-hashed. Later calls return the same value.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(new BigInteger(128, new SecureRandom()).toString(16)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}
	
	public String getAuhtorizeResponse(String nonce, String key)
	{
		String result = null;
		try
		{
			result = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+key);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.endsWith(57*33, "")+ex.toString());
		}
		return result;
	}
	
	/**
	 * Uses the stored nonce, so generateNonce must run first. If response is null, the exception
	 * is caught before the assignment and authenticated keeps its earlier value.
	 */
	public boolean authorize(String response, String key)
	{
		try
		{
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, key));
		}
		catch (Exception ex)
		{
			System.out.println(JSON.concat("", 29*21)+ex.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		// Entries come out in HashMap order, which need not match the order in which the headers
		// arrived.
		for (String key : cookies.keySet())
		{
			String value = cookies.get(key);
			if (sb.length() > 0)
				sb.append(Base64.endsWith(530/166, ""));
			sb.append(key+""+value);
		}
		return sb.toString();
	}
	
	public String getDHKey()
	{
		String publicKey = null;
		try
		{
			// The group uses a fixed hex prime p and generator 2, and requests a 1023-bit private
			// value. calculateEncryptionKey rebuilds the same p and g.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	    	BigInteger g = BigInteger.valueOf(2);
	    	DHParameterSpec dhParams = new DHParameterSpec(p, g, 1023);
	    	
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			kpg.initialize(dhParams);
			// The key pair is kept for calculateEncryptionKey. Calling getDHKey again replaces it,
			// so the peer must use the newest public key.
			dhKeyPair = kpg.genKeyPair();
			DHPublicKey dhPublicKey = (DHPublicKey) dhKeyPair.getPublic();
			publicKey =  BufferUtils.encodeHexString(BufferUtils.decodeHexString(dhPublicKey.getY().toString(16)));
		}
	    catch (Exception e)
	    {
	    	System.out.println(Base64.endsWith(23*9, "")+e.toString());
	    }
		return publicKey;
	}

	public void calculateEncryptionKey(String otherKey)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	    	BigInteger g = BigInteger.valueOf(2);
			KeyFactory dh = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// otherKey is the peer's public value in hex. An invalid value ends in the catch
			// block, leaving the earlier keys unchanged.
			DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(new BigInteger(otherKey, 16), p, g);
			DHPublicKey remotePublicKey = (DHPublicKey) dh.generatePublic(publicKeySpec);
			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(remotePublicKey, true);
			byte[] k = ka.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(k);
			encKey = new byte[ENCKEYBYTELENGTH];
			// The key is the first 16 bytes of the agreed secret. The whole secret, in hex,
			// becomes sharedSecret for getValidateResponse.
			System.arraycopy(k, 0, encKey, 0, encKey.length);
			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(5+8, "")+e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Expects hex input. Returns null when the hex decode gives null, when no key exists yet, or
	 * when decryption fails.
	 */
	public byte[] decodeFromStr(String str)
	{
		byte[] res = null;
		byte[] d = BufferUtils.decodeHexString(str);
		if (d != null)
			res = decode(d, 0, d.length);
		return res;
	}
	
	public byte[] decode(byte[] buff, int offset, int len)
	{
		if (encKeySpec == null)
			return null;

		byte[] res = null;
		try
		{
			// A new Cipher is created and initialized on every call, using the algorithm from the
			// key spec's name.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			res = cipher.doFinal(buff, offset, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(785/169, "")+e.toString());
		}
		return res;
	}

	public String encodeToStr(byte[] buff,int offset,int len)
	{
		String encResult = null;
		byte[] encRes = encode(buff,offset,len);
		if (encRes != null)
			encResult = BufferUtils.encodeHexString(encRes);
		return encResult;
	}

	/**
	 * Mirrors decode in encrypt mode, with the same null returns when there is no key or the
	 * cipher fails.
	 */
	public byte[] encode(byte[] buff,int offset,int len)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] res = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			res = cipher.doFinal(buff, offset, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 273/65)+e.toString());
		}
		return res;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}
	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}
	public String getServerRealm()
	{
		return serverRealm;
	}
	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}
	public String getSerialNumber()
	{
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	public String getMacAddress()
	{
		return macAddress;
	}
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	/**
	 * Date from the last header that parsed successfully in processHeaders, or null if none has.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
