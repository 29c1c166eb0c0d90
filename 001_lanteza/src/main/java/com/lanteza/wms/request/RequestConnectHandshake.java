/*
 * Builds and checks the 1536-byte packets of an RTMP-style connection handshake, using only static
 * methods over shared static state. initHandshake must run first. It parses dhpKeyStr into the
 * modulus, may load a secure-handshake provider by class name, and keeps that provider only if a
 * trial call matches a value built from two random blocks and two MediaStreamBase.sinfo entries.
 * It then initializes RequestConnectHandshakeCryptoSingleton. The packet builders fill buffers
 * through getHandshakeBytes and derive a 32-byte digest slot from four bytes of a packet. They
 * write an HMAC into that slot or into the last 32 bytes, using Mac objects borrowed from the
 * singleton and returned in finally blocks.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshake {

	public static final String RTMPE_VERSION_WARNING = "";
	public static final String HANDSHAKEBYTEBLOCKPATH = "";
	/**
	 * Size in bytes of every packet built here; because digests take 32 bytes, each HMAC input is
	 * HANDSHAKESIZE-32 = 1504 bytes.
	 */
	public static final int HANDSHAKESIZE = 1536;
	public static final int DHKEYSIZE = 128;
	public static final String HANDSHAKESIZEHMACMETHOD = "";
	public static final String DHMETHOD = "";

	public static byte[] serverHandshakeResponseKey = null;
	/**
	 * Key for signClientHandshake; if it is still null there, the SecretKeySpec constructor throws
	 * and the error is only logged.
	 */
	public static byte[] clientHandshakeSignKey = null;
	public static byte[] clientHandshakeResponseKey = null;
	
	/**
	 * magicStrServer keys the server digest in generateServerHandshake(Client, ...), and
	 * magicStrPlayer keys the digest checks in getClientHandshakeLocation; both become bytes
	 * through String.getBytes in the platform charset.
	 */
	public static String magicStrServer = null;
	public static String magicStrPlayer = null;
	
	/**
	 * Hex text parsed by initHandshake; a null value throws there before any try block, so
	 * initHandshake ends without initializing the crypto singleton.
	 */
	public static String dhpKeyStr = null;
	/**
	 * Pool that random handshake bytes are copied from; while it is null, getHandshakeBytes leaves
	 * its target unchanged, so new arrays stay all zero.
	 */
	public static byte[] handshakeByteBlock = null;
	public static BigInteger pHandshake = null;
	public static BigInteger gHandshake = null;
	
	public static String transportSecureHandshakeProvider = LiveStreamRecorderBase$1.regionMatches(26, "");
	/**
	 * Non-null only after initHandshake accepted it; while null, getServerHandshakeType echoes the
	 * version and generateServerHandshake skips the provider step.
	 */
	public static IRTMPTransportSecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;
	
	public final static byte[] clientHandshakeRTMPFLASH10_wowz1 = new byte[]{};
	public final static byte[] clientHandshakeRTMPFLASH10 = new byte[]{};
	public final static byte[] clientHandshakeRTMPFMS3_wowz1 = new byte[]{};
	public final static byte[] clientHandshakeRTMPFMS3 = new byte[]{};
	/**
	 * Template copied when useRandomData is false; it must hold at least HANDSHAKESIZE bytes or
	 * the arraycopy throws.
	 */
	public static byte[] wowzaServerHandshake = new byte[]{};

	private static final SecureRandom handshakeRandom = new SecureRandom();

	public static void getHandshakeBytes(byte[] bites, int bOffset, int bSize)
	{
		// copy bytes from a random offset of the handshake byte block
		if (RequestConnectHandshake.handshakeByteBlock != null)
		{
			// The offset falls in [0, length-bSize), so the copy stays inside the block; a
			// 10000-byte block and bSize 1536 give offsets 0..8463. nextInt needs a positive
			// bound, so the block must be longer than bSize.
			int rbOffset = handshakeRandom.nextInt(RequestConnectHandshake.handshakeByteBlock.length-bSize);
			System.arraycopy(RequestConnectHandshake.handshakeByteBlock,rbOffset,bites,bOffset,bSize);
		}
	}
	
	/**
	 * Reads the resource twice, first to count its bytes, then to keep everything between a
	 * 96-byte header and a 16-byte tail; a 4096-byte resource yields a 3984-byte block, and a
	 * missing or empty resource yields null.
	 */
	public static byte[] getHandeshakeByteBlock()
	{
		byte[] handshakeByteBlock = null;
		
		InputStream fin = null;
		BufferedInputStream bin = null;
		
		int zlen = 0;
		
		// get block length
		try
		{
			byte[] bytes = new byte[2048];
			
			// This pass only totals the length; the bytes themselves are thrown away.
			fin = RequestConnectHandshake.class.getResourceAsStream(LiveStreamRecorderBase$1.regionMatches(1007, "")); 
			bin = new BufferedInputStream(fin);
			while(true)
			{
				int len = bin.read(bytes);
				if (len < 0)
				{
					break;
				}
				zlen += len;
			}
			fin.close();
			fin=null;
		}
		catch (Exception e)
		{
			// A failure is logged and zlen keeps the count reached so far.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(LiveStreamRecorderBase$1.regionMatches(-62, "")+e.toString());
		}
		
		// read block
		if (zlen > 0)
		{
			try
			{
				fin = RequestConnectHandshake.class.getResourceAsStream(LiveStreamRecorderBase$1.regionMatches(5, "")); 
				
				bin = new BufferedInputStream(fin);
				byte[] headerBytes = new byte[96];
				
				bin.read(headerBytes); // skip header
				
				handshakeByteBlock = new byte[zlen-96-16];
				int toRead = handshakeByteBlock.length;
				int beenRead = 0;
				int rbytes;
				
				// read returns -1 at end of stream, which ends the loop, so a short second read
				// leaves the rest of the block zero.
				while ((rbytes = bin.read(handshakeByteBlock, beenRead, toRead - beenRead)) >= 0)
				{
					beenRead += rbytes;
					if (beenRead >= toRead)
						break;
				}

				fin.close();
				fin=null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(LiveStreamRecorderBase$1.regionMatches(182, "")+e.toString());
			}
		}
		
		return handshakeByteBlock;
	}
	
	public static void initHandshake() 
	{
		pHandshake = new BigInteger(dhpKeyStr, 16);
		gHandshake = BigInteger.valueOf(2);

		Class<?> klass = null;
		
		try
		{
		
			try
			{
				// A class that cannot be loaded is not an error: the provider stays null and only
				// the singleton init follows.
				klass = Class.forName(transportSecureHandshakeProvider);
			}
			catch(Exception e)
			{
				klass = null;
			}
			
			if (klass != null)
			{
				// newInstance needs a public no-arg constructor; any failure here, including a
				// failed cast, reaches the outer catch, which logs and clears the provider.
				rtmpTransportSecureHandshakeProvider = (IRTMPTransportSecureHandshakeProvider)klass.newInstance();
				if (rtmpTransportSecureHandshakeProvider != null)
				{
					byte[] secret = null;
					
					byte[] h1=new byte[RequestConnectHandshake.HANDSHAKESIZE];
					byte[] h2=new byte[RequestConnectHandshake.HANDSHAKESIZE];
					// The trial input is two random packets, with a null client and zero offsets.
					RequestConnectHandshake.getHandshakeBytes(h1,0,h1.length);
					RequestConnectHandshake.getHandshakeBytes(h2,0,h2.length);
					
					try
					{
						secret = rtmpTransportSecureHandshakeProvider.generateServerHandshake(h1, null, h2, 0, 0);
					}
					catch (AbstractMethodError e)
					{
						secret = null;
					}
					catch (Exception e)
					{
						secret = null;
					}
					
					if (secret == null)
					{
						WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(CommandInterfaceRequestEncoder$1.replace("", 62));
						rtmpTransportSecureHandshakeProvider = null;
					}
					else
					{
						// The expected value takes its first half from h1 starting at h2[20] and
						// its second half from h2 starting at h1[18]; both offsets are 0..255.
						// Each byte is then XORed with t1b[(ti+8) mod length] and t2b[(ti+11) mod
						// length], so ti=0 uses t1b[8] and t2b[11].
						byte[] temh1 = new byte[ModuleConnect.lc.length];
						
						System.arraycopy(h1,h2[20] & 0xff,temh1,0,temh1.length/2); 
						System.arraycopy(h2,h1[18] & 0xff,temh1,temh1.length/2,temh1.length/2);
						
						BigInteger t1=(BigInteger)MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace("", 3));
						BigInteger t2=(BigInteger)MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace("", -36));
						byte[] t1b=t1.toByteArray();
						byte[] t2b=t2.toByteArray();
						for(int ti=0;ti<ModuleConnect.lc.length;ti++)
						{
							temh1[ti]^=t1b[(ti+8)%t1b.length];
							temh1[ti]^=t2b[(ti+11)%t2b.length];
							
							// Every mismatched byte logs and clears the provider; the loop keeps
							// going after the first one.
							if (temh1[ti]!=secret[ti])
							{
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(CommandInterfaceRequestEncoder$1.replace("", 1443));
								rtmpTransportSecureHandshakeProvider = null;
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(CommandInterfaceRequestEncoder$1.replace("", 69));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(CommandInterfaceRequestEncoder$1.replace("", 3));
			rtmpTransportSecureHandshakeProvider = null;
		}
		
		// Runs whether or not a provider was kept, so later getCrypto calls have a pool.
		RequestConnectHandshakeCryptoSingleton.init();
	}
	
	/**
	 * Returns the provider's type, or the requested version when there is no provider; a
	 * NullPointerException from the provider yields 0.
	 */
	public static byte getServerHandshakeType(byte rtmpVersion)
	{
		try
		{
			if (rtmpTransportSecureHandshakeProvider != null)
				return rtmpTransportSecureHandshakeProvider.getServerHandshakeType(rtmpVersion);
			else
				return rtmpVersion;
		}
		catch (NullPointerException e)
		{
		}
		
		return 0;
	}
	
	public static byte[] generateServerHandshake(Client client, byte[] handshake, int bOffset, int clientHandshakeLocation, boolean doSecurity)
	{
		byte[] mbytes = new byte[HANDSHAKESIZE];
		
		try
		{
			long t = System.currentTimeMillis();
			RequestConnectHandshake.getHandshakeBytes(mbytes,0,mbytes.length);
			
			// Bytes 0-3 hold the low 31 bits of the clock, big-endian; for t = 0x0123456789AB they
			// are 45 67 89 AB. Bytes 4-7 are fixed at 03 00 02 01.
			mbytes[0] = (byte) ((t >> 24) & 0x7F);
			mbytes[1] = (byte) ((t >> 16) & 0xFF);
			mbytes[2] = (byte) ((t >> 8) & 0xFF);
			mbytes[3] = (byte) (t & 0xFF);
			mbytes[4] = 0x03;
			mbytes[5] = 0x00;
			mbytes[6] = 0x02;
			mbytes[7] = 0x01;
			
			if (doSecurity)
			{
				if (rtmpTransportSecureHandshakeProvider != null)
				{
					byte[] secret = null;
					
					try
					{
						// The provider gets the server packet and the client data with its offset
						// and location.
						secret = rtmpTransportSecureHandshakeProvider.generateServerHandshake(mbytes, client, handshake, bOffset, clientHandshakeLocation);
					}
					catch (AbstractMethodError e)
					{
						secret = null;
					}
					catch (Exception e)
					{
						secret = null;
					}
					
					if (secret == null)
					{
						WMSLoggerFactory.getLogger(null).warn(LiveStreamRecorderBase$1.regionMatches(93, ""));
						// A null result or any mismatch below ends the whole JVM with status 1,
						// unlike initHandshake, which only drops the provider.
						System.exit(1);
					}
					else
					{
						byte[] temh1 = new byte[ModuleConnect.lc.length];
						
						// Same check as in initHandshake, but the offsets come from client byte 20
						// and server byte 18.
						System.arraycopy(mbytes,handshake[20] & 0xff, temh1,0,temh1.length/2); 
						System.arraycopy(handshake,mbytes[18] & 0xff,temh1,temh1.length/2,temh1.length/2);
						
						BigInteger t1=(BigInteger)MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(1525, ""));
						BigInteger t2=(BigInteger)MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(-20, ""));
						byte[] t1b=t1.toByteArray();
						byte[] t2b=t2.toByteArray();
						for(int ti=0;ti<ModuleConnect.lc.length;ti++)
						{
							temh1[ti]^=t1b[(ti+8)%t1b.length];
							temh1[ti]^=t2b[(ti+11)%t2b.length];
							if (temh1[ti]!=secret[ti])
							{
								WMSLoggerFactory.getLogger(null).warn(LiveStreamRecorderBase$1.regionMatches(6, ""));
								System.exit(1);
							}
						}
						
					}
				}

			}
			
			// The digest slot starts at 12..739 from bytes 8-11; if getHandshakeDigest returns
			// null, the arraycopy throws, the catch logs, and the packet is returned without a
			// digest.
			int bserverDigestOffset = RequestConnectHandshake.getMagicDigestOffset(mbytes,0);
			byte[] ba = getHandshakeDigest(mbytes, 0, RequestConnectHandshake.magicStrServer, bserverDigestOffset);
			System.arraycopy(ba, 0, mbytes, bserverDigestOffset, ba.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(LiveStreamRecorderBase$1.regionMatches(52, ""), e);
		}

		return mbytes;
	}
	
	/**
	 * Computes an HMAC over the packet minus the 32 bytes at magicOffset, using the bytes before
	 * the slot and the bytes after it, 1504 in all; it returns null on any failure.
	 */
	public static byte[] getHandshakeDigest(byte[] bytes, int offset, String magicStr, int magicOffset)
	{	
		byte[] ba = null;
		try
		{
			byte[] b = new byte[HANDSHAKESIZE-32];
			System.arraycopy(bytes,offset,b,0,magicOffset);
			System.arraycopy(bytes,offset+magicOffset+32,b,magicOffset,b.length-magicOffset);

			Mac mac = Mac.getInstance(RequestConnectHandshake.HANDSHAKESIZEHMACMETHOD);
			SecretKeySpec key = new SecretKeySpec(magicStr.getBytes(), "");

			mac.init(key);
			mac.update(b);
			ba = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("", e);
		}
		return ba;
	}
	
	/**
	 * Adds bytes 8-11 as unsigned values, takes the sum mod 728 and adds 12; bytes 10 20 30 40
	 * (hex) sum to 160, giving 172. Only a null array is caught, returning 0; a short array
	 * throws.
	 */
	public static int getMagicDigestOffset(byte[] bytes, int offset) 
	{
		try
		{
			int v = 0;
			for(int n = 8; n <= 11; n++)
				v += (bytes[offset + n] & 0xFF); 

			int s = v % 728; 
			return s + 12; 
		}
		catch (NullPointerException e)
		{
		}
		
		return 0;	
	}
	
	/**
	 * Same offset as getMagicDigestOffset, without catching anything.
	 */
	public static int getMagicStartOffset(byte[] bytes, int offset) 
	{
		int v = 0; 
		for(int n = 8; n <= 11; n++)		 	
			v += (bytes[offset + n] & 0xFF); 
		int start = (v % 728); 		 	
		start += 12; 
		return start;
	}
	
	/**
	 * Signs the packet in place: the slot is found from bytes 8-11, the HMAC is computed over the
	 * 1504 bytes outside it, and doFinal writes the HMAC into the slot at bOffset+start.
	 */
	public static void signClientHandshake(byte[] signedHandshake, int bOffset)
	{
		// get start point
		int v = 0; 
		for(int n = 8; n <= 11; n++)		 	
			v += (signedHandshake[bOffset + n] & 0xFF); 
		int start = (v % 728); 		 	
		start += 12; 
		
		// copy to buffer
		byte[] b = new byte[HANDSHAKESIZE - 32];
		System.arraycopy(signedHandshake,bOffset,b,0,start); 
		System.arraycopy(signedHandshake,bOffset + start+32,b,start,(HANDSHAKESIZE - 32)-start);
		
		RequestConnectHandshakeCrypto crypto=RequestConnectHandshakeCryptoSingleton.getCrypto();

		// generating and adding Signed digest
		try
		{
			SecretKeySpec key = new SecretKeySpec(clientHandshakeSignKey, CommandInterfaceRequestEncoder$1.replace("", 92));
			crypto.mac2.init(key);
			crypto.mac2.update(b);
			crypto.mac2.doFinal(signedHandshake, bOffset + start);
			crypto.mac2.reset();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(CommandInterfaceRequestEncoder$1.replace("", 2021), e);
		}
		finally
		{
			if (crypto!=null)
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(crypto);
		}
	}

	/**
	 * Returns a randomly filled packet only; no digest is written into it.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] serverData, int bOffset)
	{
		try
		{
			byte[] signedHandshake = new byte[HANDSHAKESIZE];
			RequestConnectHandshake.getHandshakeBytes(signedHandshake,0,signedHandshake.length);
			return signedHandshake;
		}
		catch (NullPointerException e)
		{
		}
		
		return null;
    }
	
	/**
	 * The key is the clientMac1 HMAC of the 32 server bytes at the slot found from serverData
	 * bytes 8-11; the new packet's first 1504 bytes are then signed into its last 32 bytes.
	 */
	public static byte[] generateClientHandshake(byte[] serverData, int bOffset)
	{
		byte[] signedHandshake = new byte[HANDSHAKESIZE];
		RequestConnectHandshake.getHandshakeBytes(signedHandshake,0,signedHandshake.length);

		int v = 0; 
		for(int n = 8; n <= 11; n++)		 	
			v += (serverData[bOffset + n] & 0xFF); 
		int start = (v % 728); 		 	
		start += 12; 		   		
		
		RequestConnectHandshakeCrypto crypto=RequestConnectHandshakeCryptoSingleton.getCrypto();

		// sign data/ write output
		try
		{
			crypto.clientMac1.init(crypto.clientKey1);
			crypto.clientMac1.update(serverData,bOffset+start,32);
			byte[] digest = crypto.clientMac1.doFinal();
			crypto.clientMac1.reset();

			SecretKeySpec key = new SecretKeySpec( digest, LiveStreamRecorderBase$1.regionMatches(3, "") );
			crypto.mac2.init(key);
			crypto.mac2.update(signedHandshake,0,HANDSHAKESIZE-32);
			crypto.mac2.doFinal(signedHandshake, HANDSHAKESIZE-32);
			crypto.mac2.reset();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(LiveStreamRecorderBase$1.regionMatches(5, ""), e);
		}
		finally
		{
			if (crypto!=null)
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(crypto);
		}
		return signedHandshake;
	}
	
	/**
	 * Tries two slot schemes in order and returns the first whose stored 32 bytes equal the
	 * recomputed magicStrPlayer HMAC. Scheme 0 uses bytes 772-775 and adds 776, so a sum of 300
	 * gives slot 1076; scheme 1 uses bytes 8-11 and adds 12. If neither matches, the loop ends and
	 * 2 is returned.
	 */
	public static int getClientHandshakeLocation(byte[] bytes, int bOffset)
	{
		int location = 0;
		
		try
		{
			Mac mac=Mac.getInstance("");
	        SecretKeySpec key = new SecretKeySpec(RequestConnectHandshake.magicStrPlayer.getBytes(), "");
	        mac.init(key);
	        
	        for(location=0; location<2; location++)
	        {
		        int v = 0;
		        int start;

		        if (location == 0)
		        {
					for(int n = 772; n <= 775; n++)
						v += (bytes[bOffset + n] & 0xFF); 
					start = (v % 728); 
					start += 776; 
		        }
		        else
		        {
					for(int n = 8; n <= 11; n++)
						v += (bytes[bOffset + n] & 0xFF); 
					start = (v % 728); 
					start += 12; 		        	
		        }
		
				mac.update(bytes,bOffset,start);
				mac.update(bytes,bOffset + start+32,(HANDSHAKESIZE - 32)-start);
				byte[] temp = mac.doFinal();
		
				byte[] b = new byte[32];
				System.arraycopy(bytes,bOffset + start,b,0,b.length); 
		
				// A match needs the HMAC output to be exactly 32 bytes, the length of b.
				if (Arrays.equals(temp, b))
					break;
				
				mac.reset();
	        }		        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("", e);
		}
		
		return location;
	}
	
	/**
	 * Picks the slot with the scheme that getClientHandshakeLocation reported: 0 or less uses
	 * bytes 772-775, and anything else, including 2 for no match, uses bytes 8-11. The serverMac1
	 * HMAC of the 32 client bytes at that slot keys the signature written into the last 32 bytes.
	 */
	public static byte[] generateServerHandshake(byte[] serverData, int bOffset, int clientHandshakeLocation, boolean useRandomData)
	{
		byte[] signedHandshake = new byte[HANDSHAKESIZE];
		if (useRandomData)
			RequestConnectHandshake.getHandshakeBytes(signedHandshake,0,signedHandshake.length);
		else
			System.arraycopy(RequestConnectHandshake.wowzaServerHandshake,0,signedHandshake,0,signedHandshake.length);
		
		int v = 0; 
		int start;
		if (clientHandshakeLocation <= 0)
		{
			for(int n = 772; n <= 775; n++)
				v += (serverData[bOffset + n] & 0xFF); 
			start = (v % 728); 
			start += 776; 			
		}
		else
		{
			for(int n = 8; n <= 11; n++)		 	
				v += (serverData[bOffset + n] & 0xFF); 
			start = (v % 728); 
			start += 12; 
			
		}
		
		RequestConnectHandshakeCrypto crypto=RequestConnectHandshakeCryptoSingleton.getCrypto();

		try
		{
			crypto.serverMac1.init(crypto.serverKey1);
			crypto.serverMac1.update(serverData,bOffset+start,32);
			byte[] sharedSecretKey = crypto.serverMac1.doFinal();
			crypto.serverMac1.reset();

			SecretKeySpec key = new SecretKeySpec(sharedSecretKey, CommandInterfaceRequestEncoder$1.replace("", -58));
			crypto.mac2.init(key);
			crypto.mac2.update(signedHandshake,0,HANDSHAKESIZE-32);
			crypto.mac2.doFinal(signedHandshake, HANDSHAKESIZE-32);
			crypto.mac2.reset();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(CommandInterfaceRequestEncoder$1.replace("", 6), e);
		}
		finally
		{
			if (crypto != null)
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(crypto);
		}
		
		return signedHandshake;
	}
	
}
