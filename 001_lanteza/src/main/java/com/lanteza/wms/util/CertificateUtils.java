/*
 * Turns X.509 certificates into colon-separated SHA-256 fingerprints, and loads a certificate with
 * its key pair from a key store file. The vhost overload builds a per-host SSL config and checks
 * the key store path. It then hands the path, password and alias to the path overload and logs the
 * outcome. The path overload opens the store, takes the first alias holding both a private key and
 * a certificate, and wraps them in a CertificateHolderX509. Failures are logged, not thrown, so
 * callers get an empty string or null instead.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.certificate.CertificateHolderX509;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.vhost.HostPortSSLCertificateConfig;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;

public class CertificateUtils {
	private static final String emptyString = "";
	private static final Class<CertificateUtils> loggerClass;
	static {
		loggerClass = CertificateUtils.class;
	}

	/**
	 * Returns an empty string for a non-X.509 certificate, or when encoding or string conversion
	 * fails. Otherwise the digest bytes come back as uppercase hex pairs.
	 */
	public static String getFingerprint(Certificate cert) {
		StringBuffer ret = new StringBuffer();

		if (cert instanceof X509Certificate) {
			X509Certificate xcert = (X509Certificate) cert;

			byte[] encoded = null;

			try {
				encoded = xcert.getEncoded();
			} catch (Exception e) {
				int seed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(loggerClass).error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
						? emptyString
						: CommandInterfaceRequestEncoder$1.replace(emptyString, 24), 33 * 59), e);
			}

			if (encoded != null) {
				// Hex.encode yields two ASCII hex characters per digest byte, so the 32-byte
				// SHA-256 digest becomes 64 characters held in base64.
				byte[] base64 = Hex.encode(sha256DigestOf(encoded));
				String fingerPrint = "";
				try {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					fingerPrint = new String(base64, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace(emptyString, 47)
							: emptyString, 1190 / 237)).toUpperCase();
				} catch (Exception e) {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(loggerClass).error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace(emptyString, 3)
							: emptyString, 187 / 43), e);
				}

				// Hex output has an even length, so each substring(c, c + 2) stays in bounds. For
				// example, 64 characters give 32 pairs joined by 31 colons, 95 characters in all,
				// such as AB:CD:...
				if (fingerPrint.length() > 0) {
					ret.append(fingerPrint.substring(0, 2));
					for (int c = 2; c < fingerPrint.length(); c += 2) {
						ret.append(':');
						ret.append(fingerPrint.substring(c, c + 2));
					}
				}
			}
		}

		return ret.toString();
	}

	/**
	 * Runs SHA-256 over the whole input in one update call. getDigestSize sizes the result at 32
	 * bytes, and doFinal fills it. A null input fails at input.length.
	 */
	public static byte[] sha256DigestOf(byte[] input) {
		try {
			SHA256Digest d = new SHA256Digest();
			d.update(input, 0, input.length);
			byte[] result = new byte[d.getDigestSize()];
			d.doFinal(result, 0);
			return result;
		} catch (CertificateUtilsException e) {
			return null;
		}
	}

	public static CertificateHolderX509 loadCertificateX509(IVHost vhost, HostPortSSLCertificateConfig ssl) {
		CertificateHolderX509 sslCert = null;

		// Replaces the argument with a config built from it and the vhost, so the path, password
		// and alias below come from that combined config.
		ssl = new HostPortSSLCertificateConfig(ssl, vhost);

		try {
			// With no key store path configured, nothing is loaded or logged and null is returned.
			if (ssl.getKeyStorePath() != null) {
				String keyStorePath = ssl.getKeyStorePath();
				if (new File(keyStorePath).exists()) {
					// Null here means the overload found no alias with both a private key and a
					// certificate, or it logged a load failure of its own. Either way a warning
					// with the path follows.
					sslCert = loadCertificateX509(keyStorePath, ssl.getKeyStorePass(), ssl.getKeyStoreAlias());
					if (sslCert == null) {
						int seed = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(loggerClass).warn(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
								? CommandInterfaceRequestEncoder$1.replace(emptyString, 85)
								: emptyString, -44 - 24) + keyStorePath);
					} else {
						int seed = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(loggerClass).info(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
								? CommandInterfaceRequestEncoder$1.replace(emptyString, 45)
								: emptyString, 25 * 11) + keyStorePath);
					}
				} else {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(loggerClass).warn(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
							? emptyString
							: CommandInterfaceRequestEncoder$1.replace(emptyString, 88), 47 * 53) + keyStorePath);
				}
			}
		} catch (Exception e) {
			// Any exception raised while reading the config or loading is logged as a warning, and
			// null is returned.
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(loggerClass).warn(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace(emptyString, 20)
					: emptyString, 869 / 221), e);
		}

		return sslCert;
	}

	/**
	 * One password unlocks both the store and every key entry. A null keyAlias accepts the first
	 * alias, in the store's enumeration order, whose entry holds a private key and a certificate.
	 * A non-null keyAlias must match an alias exactly.
	 */
	public static CertificateHolderX509 loadCertificateX509(String spath, String password, String keyAlias) {
		CertificateHolderX509 sslCert = null;

		File f = new File(spath);
		// A missing file returns null without logging, unlike the vhost overload, which warns.
		if (!f.exists())
			return sslCert;

		FileInputStream fin = null;

		try {
			fin = new FileInputStream(spath);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// The key store type string comes from the helper call. A wrong type, a wrong password
			// or a null password throws into the catch below, which leaves the result null.
			KeyStore ks = KeyStore.getInstance(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(73, emptyString)
					: emptyString, 13 * 7));
			ks.load(fin, password.toCharArray());

			Enumeration<String> aliases = ks.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				int aliasSeed = CommandInterfaceRequestEncoder$1.replace();
				// Every alias examined is printed to standard output, including ones that are then
				// skipped.
				System.out.println(CommandInterfaceRequestEncoder$1.replace(aliasSeed * 3 % aliasSeed == 0
						? emptyString
						: CommandInterfaceRequestEncoder$1.replace(emptyString, 25), 11 * 55) + alias);

				if (keyAlias == null || keyAlias.equals(alias)) {
					Key key = ks.getKey(alias, password.toCharArray());
					// Entries whose key is not a private key, or that have no certificate, are
					// passed over and the loop moves on.
					if (key instanceof PrivateKey) {
						Certificate cert = ks.getCertificate(alias);
						if (cert != null) {
							PublicKey publicKey = cert.getPublicKey();
							sslCert = new CertificateHolderX509();
							sslCert.setCertificate(cert);
							sslCert.setKeyPair(new KeyPair(publicKey, (PrivateKey) key));
							// break keeps the first match, so later aliases are never examined.
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(loggerClass).error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
					? emptyString
					: CommandInterfaceRequestEncoder$1.replace(emptyString, 109), 17 - 50), e);
		}

		// The close runs after the catch, so the stream is closed whether loading succeeded or an
		// Exception was caught. A failed close is only logged and does not change the result.
		if (fin != null) {
			try {
				fin.close();
			} catch (Exception e) {
				int seed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(loggerClass).error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
						? LiveStreamRecorderBase$1.regionMatches(83, emptyString)
						: emptyString, 84 - 45), e);
			}
		}

		return sslCert;
	}
}
