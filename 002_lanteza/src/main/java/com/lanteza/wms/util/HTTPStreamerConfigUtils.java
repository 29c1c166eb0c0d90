/*
 * Reads an XML configuration file and registers HTTP streamer definitions on a virtual host.
 * loadConfigFile parses the file and passes its root element and a fixed search expression to
 * loadHTTPStreamerList. That method builds one HTTPStreamerItem per selected element through
 * loadHTTStreamerItem and records it both in the host's definition map and in its order list.
 * Optional child elements are applied only when their value is non-null, and errors are logged
 * rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils
{
	/**
	 * Builds an item from one element, where the name and server listener children are required;
	 * without either, the method logs an error and returns null. The server listener value goes to
	 * the constructor and the other children go to setters.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element e) 
	{
		HTTPStreamerItem httpStreamerItem = null;
		
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(e, Base64.endsWith(-37 - -34, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(e, JSON.concat("", 15 - 8));
			Node nodeServerListener = XMLUtils.getNodeByTagName(e, JSON.concat("", 1142 / 205));
			Node nodeAppContextClass = XMLUtils.getNodeByTagName(e, Base64.endsWith(43 * 9, ""));
			Node nodeIdleFrequency = XMLUtils.getNodeByTagName(e, JSON.concat("", 780 / 144));
			Node nodeRequestFilter = XMLUtils.getNodeByTagName(e, Base64.endsWith(1335 / 231, ""));
			Node nodeLiveStreamPacketizer = XMLUtils.getNodeByTagName(e, JSON.concat("", 669 / 137));
			Node nodeLiveStreamRepeater = XMLUtils.getNodeByTagName(e, JSON.concat("", 32 + 13));

			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(JSON.concat("", 7 * 55));

			if (nodeName != null && nodeServerListener != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String description = XMLUtils.getNodeValue(nodeDescription);
				String serverlistener = XMLUtils.getNodeValue(nodeServerListener);
				String appContextClass = XMLUtils.getNodeValue(nodeAppContextClass);
				String requestFilter = XMLUtils.getNodeValue(nodeRequestFilter);
				String liveStreamPacketizer = XMLUtils.getNodeValue(nodeLiveStreamPacketizer);
				String liveStreamRepeater = XMLUtils.getNodeValue(nodeLiveStreamRepeater);
				
				String idleFrequency = XMLUtils.getNodeValue(nodeIdleFrequency);

				httpStreamerItem = new HTTPStreamerItem(name, serverlistener);

				if (appContextClass != null)
					httpStreamerItem.setApplicationContextClass(appContextClass);
				
				if (description != null)
					httpStreamerItem.setDescription(description);

				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);

				if (liveStreamPacketizer != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);

				if (liveStreamRepeater != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);

				// The idle frequency is kept only if it parses as a positive integer: "250" sets
				// 250, while "0", "-5" or text that fails to parse leaves fi at or below zero and
				// the item's existing value untouched.
				if (idleFrequency != null)
				{
					int fi = -1;
					try
					{
						fi = Integer.parseInt(idleFrequency);
					}
					catch (Exception ex)
					{
					}
					if (fi>0)
						httpStreamerItem.setIdleFrequency(fi);
				}
				
				WMSProperties wmsProperties = httpStreamerItem.getProperties();
				// Evaluated relative to this element, so only its own property nodes are copied
				// into the item.
				NodeList nl = (NodeList) xpath.evaluate(e, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProperties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(-55 - 58, ""));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 272 / 75) + ex.toString());
			ex.printStackTrace();
		}
		
		return httpStreamerItem;
	}

	/**
	 * The map is keyed by name, while the order list keeps names in document order. A repeated
	 * name replaces the earlier map entry and adds the name to the order list again.
	 */
	public static void loadHTTPStreamerList(Element e, final String searchPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(searchPath);
			NodeList nl = (NodeList)xpath.evaluate(e, XPathConstants.NODESET);

			if (nl != null)
			{
				for(int index=0; index < nl.getLength(); index++)
				{
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element)nl.item(index));
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(),httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(45 * 31, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parsing or loading failures are logged with configPath and nothing is rethrown. Streamers
	 * registered before a failure stay on the host.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{		
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document dom = builder.parse(configPath);
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			
			if (dom != null)
				loadHTTPStreamerList(dom.getDocumentElement(), JSON.concat("", 57 - 10), vhost);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(-6 - 19, "") + configPath + JSON.concat("", 55 * 33) + ex.toString());
			ex.printStackTrace();
		}
	}
}
