/*
 * Hashes text with the MessageDigest algorithm named by the caller and returns the digest as
 * Base64 text. The text is turned into bytes using an encoding name built by a helper call. An
 * unsupported encoding or an unknown algorithm is logged, and null is returned.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenDigest
{
	public static String digest(String plaintext, String algorithm)
	{
		// Remains null when either exception is caught, so callers get null rather than an
		// exception for these two failures.
		String hash = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			int replace = CommandInterfaceRequestEncoder$1.replace();
			hash = Base64.encodeBytes(md.digest(plaintext.getBytes(CommandInterfaceRequestEncoder$1.replace(replace * 2
					% replace != 0
					? LiveStreamRecorderBase$1.regionMatches(107, "") : "",
					27 - -26))), 24);
		}
		catch (UnsupportedEncodingException e)
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(TokenDigest.class).error(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(9,
					""), -57 - 30), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(TokenDigest.class).error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("",
					23), 72 + 59), e);
		}

		return hash;
	}

	/**
	 * Inside TokenDigest the simple name NullPointerException resolves to this nested type rather
	 * than java.lang.NullPointerException.
	 */
	public static class NullPointerException extends RuntimeException
	{
	}
}
