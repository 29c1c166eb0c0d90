/*
 * Loads vhost settings from XML read by URL with DOM and XPath: host ports with their HTTP
 * providers, VHost properties, startup streams, the MP3 tag map, CEA character mappings and the
 * SRT listener. Every loader fills objects passed in by the caller. A loader that fails logs the
 * URL with the exception and returns false, or returns what it had gathered up to that point.
 * Values are read with childText and childInt, which search all descendants of an element and not
 * only its direct children. The last two methods fetch a config URL as plain text and don't parse
 * it as XML.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// reads a virtual host's configuration (VHost.xml, StartupStreams.xml, the caption mapping) from a file or config URL
public class VHostUtils
{
	public static void clearLoggingContext()
	{
		WMSLoggerFactory.resetMDC();
	}

	private static Element parse(String url) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off, so the parser does not pull
		// entity content in from outside the document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The document is fetched and parsed straight from the URL string.
		return factory.newDocumentBuilder().parse(url).getDocumentElement();
	}

	private static String childText(Element el, String name)
	{
		// getElementsByTagName searches every descendant in document order, so this returns the
		// first matching element anywhere below el, including one inside a nested element.
		NodeList nl = el.getElementsByTagName(name);
		if (nl.getLength() == 0)
			return null;
		// Text is trimmed, so an element that holds only whitespace gives "".
		String value = nl.item(0).getTextContent();
		return value == null ? null : value.trim();
	}

	private static int childInt(Element el, String name, int defVal)
	{
		String value = childText(el, name);
		try
		{
			// A missing, empty or non-numeric value gives defVal; for example "abc" or "" with
			// defVal 0 gives 0.
			return value == null || value.length() == 0 ? defVal : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defVal;
		}
	}

	private static HostPort toHostPort(Element el)
	{
		HostPort hostPort = new HostPort();
		String address = childText(el, "Address");
		// A missing Address or "*" becomes an empty domain name.
		hostPort.setDomainName(address == null || address.equals("*") ? "" : address);
		hostPort.setPort(childInt(el, "Port", 0));
		// With no ProcessorCount element, the HostPort keeps its own default.
		hostPort.setProcessorCount(childInt(el, "ProcessorCount", hostPort.getProcessorCount()));
		// <HTTPStreamerAdapterIDs>: the names of the VHost's HTTP streamer adapters that serve this port
		String adapterIDs = childText(el, "HTTPStreamerAdapterIDs");
		// For example "hls, dash" adds the ids "hls" and "dash".
		if (adapterIDs != null)
			for (String id : adapterIDs.split(","))
				hostPort.addHTTPStreamerAdapterID(id.trim());
		loadHTTPProviders(el, hostPort);
		return hostPort;
	}

	// the HTTP providers of a host port (<HTTPProvider>: BaseClass, RequestFilters, AuthenticationMethod, Properties) in
	// their order; HTTPRequestAdapter hands each HTTP request to the first that takes it (the server binds them: onBind)
	private static void loadHTTPProviders(Element hostPortEl, HostPort hostPort)
	{
		// Finds HTTPProvider elements at any depth below this host port, in document order.
		NodeList providers = hostPortEl.getElementsByTagName("HTTPProvider");
		for (int i = 0; i < providers.getLength(); i++)
		{
			Element el = (Element)providers.item(i);
			String className = childText(el, "BaseClass");
			try
			{
				// The class needs a public no-argument constructor; a missing BaseClass or a class
				// that fails to load ends up in the catch.
				IHTTPProvider provider = (IHTTPProvider)Class.forName(className).getDeclaredConstructor().newInstance();
				// Filters, authentication method and properties are set only on IHTTPProvider2
				// providers; other providers are added as they are.
				if (provider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
					if (provider instanceof HTTProvider2Base && childText(el, "RequestFilters") != null)
						((HTTProvider2Base)provider).setRequestFilters(childText(el, "RequestFilters"));
					if (childText(el, "AuthenticationMethod") != null)
						provider2.setAuthenticationMethod(childText(el, "AuthenticationMethod"));
					// Properties are set before init, so init can already read them.
					WMSProperties props = new WMSProperties();
					NodeList propEls = el.getElementsByTagName("Property");
					for (int j = 0; j < propEls.getLength(); j++)
						props.setProperty(childText((Element)propEls.item(j), "Name"), childText((Element)propEls.item(j), "Value"));
					provider2.setProperties(props);
					provider2.init();
				}
				// Providers are added in document order; a provider that fails is logged and
				// skipped, and the rest are still loaded.
				hostPort.addHttpProvider(provider);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(className + ": " + e.toString());
			}
		}
	}

	// the host port (Address, Port) of the element that xpathStr names under root, or null
	public static HostPort loadHostPort(Element root, IVHost vhost, String xpathStr)
	{
		try
		{
			// xpathStr is evaluated with root as the context node.
			Node node = (Node)XPathFactory.newInstance().newXPath().evaluate(xpathStr, root, XPathConstants.NODE);
			if (node instanceof Element)
				return toHostPort((Element)node);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(xpathStr + ": " + e.toString());
		}
		// Null when the path matches nothing, matches a node that is not an element, or fails to
		// evaluate.
		return null;
	}

	public static void loadHostPortConfig(Element el, IVHost vhost, HostPortConfig config)
	{
		// Each setting keeps the config's current value when its element is missing or invalid.
		config.setAcceptorBackLog(childInt(el, "AcceptorBackLog", config.getAcceptorBackLog()));
		config.setConnectionTimeout(childInt(el, "ConnectionTimeout", config.getConnectionTimeout()));
		config.setReadBufferSize(childInt(el, "ReadBufferSize", config.getReadBufferSize()));
	}

	// the VHost's host ports and its own properties (VHost/Properties/Property: Name, Value)
	public static boolean loadConfigFile(IVHost vhost, String url)
	{
		try
		{
			Element root = parse(url);
			// HostPort elements at any depth in the file are added to the vhost's list.
			NodeList hostPorts = root.getElementsByTagName("HostPort");
			for (int i = 0; i < hostPorts.getLength(); i++)
				vhost.getHostPortsList().add(toHostPort((Element)hostPorts.item(i)));
			NodeList props = root.getElementsByTagName("Property");
			for (int i = 0; i < props.getLength(); i++)
			{
				Element prop = (Element)props.item(i);
				// Only properties whose grandparent element is VHost are taken, as in
				// VHost/Properties/Property; properties of nested elements are left alone.
				Node parent = prop.getParentNode().getParentNode();
				if (parent != null && "VHost".equals(parent.getNodeName()))
					vhost.getProperties().setProperty(childText(prop, "Name"), childText(prop, "Value"));
			}
			// On an exception midway, whatever was added before it stays in the vhost and the
			// method returns false.
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		return false;
	}

	// StartupStream entries: Application, MediaCasterType, StreamName
	public static boolean loadStartupStreams(IVHost vhost, String url)
	{
		try
		{
			// Each StartupStream adds one entry, even when some of its children are missing.
			NodeList nl = parse(url).getElementsByTagName("StartupStream");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				StartupStream startupStream = new StartupStream();
				// A missing child element leaves its setting null.
				startupStream.setApplicationName(childText(el, "Application"));
				startupStream.setMediaCasterType(childText(el, "MediaCasterType"));
				startupStream.setStreamName(childText(el, "StreamName"));
				vhost.addStartupStream(startupStream);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		return false;
	}

	// ID3 tag map entries (Tag: ID, Name): an MP3 file's ID3 frame id to the metadata name it is sent under
	public static boolean loadMP3TagMap(Map tagMap, String url)
	{
		try
		{
			NodeList nl = parse(url).getElementsByTagName("Tag");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String id = childText(el, "ID");
				String name = childText(el, "Name");
				// Entries that lack ID or Name are skipped; a repeated ID replaces the earlier
				// name.
				if (id != null && name != null)
					tagMap.put(id, name);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		return false;
	}

	// Mapping entries whose Source and Replacement are one character each
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext context, String url)
	{
		try
		{
			NodeList nl = parse(url).getElementsByTagName("Mapping");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String source = childText(el, "Source");
				String replacement = childText(el, "Replacement");
				// Source and Replacement must be one character each after trimming; a repeated
				// Source replaces the earlier mapping.
				if (source != null && source.length() == 1 && replacement != null && replacement.length() == 1)
					context.getCharacterMapping().put(source.charAt(0), new CEAUTF8CharacterMapping(source.charAt(0), replacement.charAt(0)));
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		return false;
	}

	// the vhost's SRT listener settings (SRTListener: IpAddress, Port, ListenerBacklog, Passphrase, SocketSetting: Option, Value);
	// false where the file can't be read or names no port
	public static boolean loadSRTListenerConfig(IVHost vhost, String url)
	{
		try
		{
			Element root = parse(url);
			SRTContext context = vhost.getSRTListenerContext();
			String address = childText(root, "IpAddress");
			// A missing, empty or "*" address becomes null, and the local IP address is set to
			// null.
			context.setLocalIPAddress(address == null || address.length() == 0 || address.equals("*") ? null : address);
			context.setLocalPort(childInt(root, "Port", 0));
			// -1 stands for no ListenerBacklog element, and it is passed on as null, not as a
			// number.
			int backlog = childInt(root, "ListenerBacklog", -1);
			context.setListenerBacklog(backlog < 0 ? null : backlog);
			context.setDefaultPassphrase(childText(root, "Passphrase"));
			NodeList nl = root.getElementsByTagName("SocketSetting");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element el = (Element)nl.item(i);
				String value = childText(el, "Value");
				Object setting = value;
				// A value of digits becomes a Long ("1500" gives 1500L) and "true" or "false"
				// becomes a Boolean; anything else stays a String. A digit string too large for a
				// long throws, which ends the whole load with false.
				if (value != null && value.matches("-?[0-9]+"))
					setting = Long.valueOf(value);
				else if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
					setting = Boolean.valueOf(value);
				// A missing or non-numeric Option becomes -1.
				context.getSRTSocketSettings().add(new SRTSocketSetting(childInt(el, "Option", -1), setting));
			}
			// True only when a Port above 0 was read; settings already applied stay in the context
			// either way.
			return context.getLocalPort() > 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		return false;
	}

	// a config URL's answer lists the application folders, one name a line
	public static List<String> getApplicationFolders(String url)
	{
		List<String> names = new ArrayList<String>();
		// The response is read as UTF-8 text, and try-with-resources closes the stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)))
		{
			String line;
			// Lines are trimmed, and blank lines are skipped.
			while ((line = reader.readLine()) != null)
				if (line.trim().length() > 0)
					names.add(line.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(url + ": " + e.toString());
		}
		// Never null: after an error it holds the names read before the failure, which may be
		// none.
		return names;
	}

	// a config URL that answers names an application that exists
	public static boolean doesApplicationExist(String url)
	{
		try
		{
			// Only opening the stream is tried; the body is not read, and any exception, such as
			// an HTTP error or a malformed URL, gives false.
			new URL(url).openStream().close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
