package com.lanteza.wms.certificate;

import java.security.KeyPair;
import java.security.cert.Certificate;

/**
 * A certificate loaded from a key store together with the key pair of its alias.
 */
public class CertificateHolderX509
{
	/**
	 * Both fields start as null and the setters store values unchecked, so either one stays null
	 * if it is never set.
	 */
	private Certificate certificate = null;
	private KeyPair keyPair = null;

	public void setCertificate(Certificate certificate)
	{
		this.certificate = certificate;
	}

	public void setKeyPair(KeyPair keyPair)
	{
		this.keyPair = keyPair;
	}
}
