/*
 * Holds the settings of one listening endpoint: a bind address resolved from a domain name or IP
 * text, the port, SSL and socket settings, the HTTP providers and streamer adapter ids attached to
 * it, and suspended and admin flags. Address setters resolve through InetAddress and log failures
 * instead of throwing. The text forms prefer the domain name, then the IP text, with a fixed
 * fallback when no address is bound.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port=0;
	private String sslFactoryClass="";
	private HostPortSSLConfig sslConfig=null;
	private InetAddress address=null;
	private int processorCount=1;
	private String domainName=null;
	private String ipAddress=null;
	/**
	 * Created eagerly and returned by reference from getConfiguation, so callers edit the same
	 * settings this port later applies to its acceptor.
	 */
	private HostPortConfig configuration=new HostPortConfig();
	private List<IHTTPProvider> httpProviders=new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIds=null;
	private boolean suspended=false;
	private boolean admin=false;
	private String httpIdentResponse=null;
	private String httpIdent2Response=null;
	public HostPort()
	{
	}

	/**
	 * An empty name clears the address. domainName is stored before resolving, so on a lookup
	 * failure it changes while the earlier address stays. A null name throws inside the try and is
	 * only logged.
	 */
	public void setDomainName(String name)
	{
		try
		{
			domainName=name;
			if (name.equals(""))
				address=null;
			else
				address=InetAddress.getByName(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.endsWith(31 * 57, "") + e.toString());
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String ret="";
		// A domain name wins over an IP string when both were set; with no address, a fixed
		// fallback text is returned.
		if (address==null)
			ret=Base64.endsWith(47 * 31, "");
		else if (domainName!=null)
			ret=domainName;
		else if (ipAddress!=null)
			ret=ipAddress;
		return ret;
	}

	public String getAddressRawStr()
	{
		String ret="";
		if (address==null)
			ret=JSON.concat("", 37 - 43);
		else if (domainName!=null)
			ret=domainName;
		else if (ipAddress!=null)
			ret=ipAddress;
		return ret;
	}

	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress=ipAddress;
			// Unlike setDomainName, null is accepted here: it clears the stored text but leaves
			// the current address as it was.
			if ("".equals(ipAddress))
				address=null;
			else if (ipAddress!=null)
				address=InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.concat("", -65 - 23) + e.toString());
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port=port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass=sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount=processorCount;
	}

	/**
	 * The flag only picks which fallback text is used when no address is bound; the port is
	 * appended with no separator, so name media and port 1935 give media1935.
	 */
	public String toString(boolean resolveDns)
	{
		String ret="";
		if (resolveDns)
		{
			if (address==null)
				ret=Base64.endsWith(1101 / 217, "");
			else if (domainName!=null)
				ret=domainName;
			else if (ipAddress!=null)
				ret=ipAddress;
			ret+=""+port;
		}
		else
		{
			if (address==null)
				ret=JSON.concat("", 88 + 54);
			else if (domainName!=null)
				ret=domainName;
			else if (ipAddress!=null)
				ret=ipAddress;
			ret+=""+port;
		}
		return ret;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		configuration.configureSocketAcceptor(acceptorConfig);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Inserts at idx, shifting later providers back; an idx outside 0..size throws
	 * IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int idx,IHTTPProvider2 httpProvider)
	{
		httpProviders.add(idx,httpProvider);
	}

	/**
	 * Returns the provider count; both arguments are ignored.
	 */
	public int size(int idx,IHTTPProvider2 httpProvider)
	{
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended=suspended;
	}

	/**
	 * Null until the first id is added, so callers must check for null.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		if (httpStreamerAdapterIds==null)
			httpStreamerAdapterIds=new ArrayList<String>();
		httpStreamerAdapterIds.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig=sslConfig;
	}
	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}
	public void setHTTPIdentResponse(String httpIdentResponseStr)
	{
		httpIdentResponse=httpIdentResponseStr;
	}
	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}
	public void setHTTPIdent2Response(String httpIdent2ResponseStr)
	{
		httpIdent2Response=httpIdent2ResponseStr;
	}

	/**
	 * Secure means only that an SSL config is attached; sslFactoryClass is not consulted.
	 */
	public boolean isSecure()
	{
		return sslConfig != null;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public void setAdmin(boolean admin)
	{
		this.admin = admin;
	}
}
