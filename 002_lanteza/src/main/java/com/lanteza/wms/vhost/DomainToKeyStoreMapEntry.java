/*
 * Pairs a domain pattern with the SSL context and certificate settings to use for it; isMatch
 * compares a host name against the pattern after trimming and lowercasing both sides.
 */
package com.lanteza.wms.vhost;

import javax.net.ssl.SSLContext;

public class DomainToKeyStoreMapEntry
{
	private String domain = null;
	private SSLContext sslContext = null;
	private HostPortSSLCertificateConfig certConfig = null;

	public DomainToKeyStoreMapEntry(String domain, SSLContext sslContext, HostPortSSLCertificateConfig certConfig)
	{
		this.domain = domain == null ? "" : domain.trim().toLowerCase();
		this.sslContext = sslContext;
		this.certConfig = certConfig;
	}

	// exact name, or "*.example.com" for any one-level sub-domain
	public boolean isMatch(String name)
	{
		if (name == null)
			return false;
		name = name.trim().toLowerCase();
		if (domain.startsWith("*."))
		{
			String suffix = domain.substring(1);
			// The name's first dot must be where the suffix starts, so exactly one label comes
			// before it: with "*.example.com", "a.example.com" matches, while "a.b.example.com"
			// and "example.com" do not.
			return name.endsWith(suffix) && name.indexOf('.') == name.length() - suffix.length();
		}
		return domain.equals(name);
	}

	public SSLContext getSSLContext()
	{
		return sslContext;
	}

	public HostPortSSLCertificateConfig getCertConfig()
	{
		return certConfig;
	}

	public String toString()
	{
		return domain + "=" + certConfig;
	}
}
