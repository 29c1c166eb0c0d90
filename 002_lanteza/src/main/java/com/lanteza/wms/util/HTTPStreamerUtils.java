/*
 * Reads HTTP streamer definitions from an XML configuration file and registers them with a virtual
 * host. loadConfigFile parses the file and hands the root element and a fixed XPath to
 * loadHTTPStreamerList. loadHTTPStreamerList selects the matching elements and builds one item
 * from each through loadHTTStreamerItem. Each item is registered in the host's streamer
 * definitions under its name, and the name is also added to the host's order list. Every method
 * catches its own exceptions, logs them and prints the stack trace, so parse or lookup failures
 * never reach the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class HTTPStreamerUtils
{
	
	/**
	 * Builds one HTTPStreamerItem from a streamer element. It returns null when either nameNode or
	 * typeNode is missing, or when any step throws. Optional settings are applied only when their
	 * tags yield a value, so the item keeps its own defaults otherwise.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element componentItemEle)
	{
		HTTPStreamerItem httpStreamer = null;
		
		 try
		{
	        Element docEle = componentItemEle;
	        // Each lookup searches docEle by tag name. A tag that is absent gives a null node,
	        // which is checked before its value is used.
	        Node nameNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(188 / 44, ""));
			Node descNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(17 * 11, ""));
			Node typeNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(15 - 3, ""));
			Node appContextClassNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 5 * 31));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(-1 - 2, ""));
			Node requestFilterNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 75 + 91));
			Node livePacketizerNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 48 + 104));
			Node liveRepeaterNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 1059 / 168));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The properties expression is compiled before the required-node check, so a compile
			// failure lands in the catch below even for an otherwise valid element.
			XPathExpression exp2 = xpath.compile(Base64.valueOf("", 42 + 63));

			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String appContextClass = XMLUtils.getNodeValue(appContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String livePacketizer = XMLUtils.getNodeValue(livePacketizerNode);
				String liveRepeater = XMLUtils.getNodeValue(liveRepeaterNode);
				String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
				
				httpStreamer = new HTTPStreamerItem(name, type);

				if (appContextClass != null)
					httpStreamer.setApplicationContextClass(appContextClass);
				if (description != null)
					httpStreamer.setDescription(description);
				if (requestFilter != null)
					httpStreamer.setRequestFilter(requestFilter);
				if (livePacketizer != null)
					httpStreamer.setLiveStreamPacketizer(livePacketizer);
				if (liveRepeater != null)
					httpStreamer.setLiveStreamRepeater(liveRepeater);
				if (idleFrequency != null)
				{
					// -1 marks "no usable value": "30" sets 30, while "0", "-5" or a non-numeric
					// value leave the item's idle frequency untouched.
					int IdleFrequencyInt = -1;
					try
					{
						IdleFrequencyInt = Integer.parseInt(idleFrequency);
					}
					catch(Exception ex)
					{
						// a value that is not a number leaves the default in place
					}
					if (IdleFrequencyInt > 0)
						httpStreamer.setIdleFrequency(IdleFrequencyInt);
				}
				
				WMSProperties httpStreamerProps = httpStreamer.getProperties();
			
				// The compiled properties expression is evaluated relative to this item's element,
				// and the matching nodes are copied into the item's own properties object.
				NodeList nl = (NodeList) exp2.evaluate(docEle, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, httpStreamerProps);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamer.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(27 * 7, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(31 * 55, "") + e.toString());
			e.printStackTrace();
		}
		
		return httpStreamer;
	}


	/**
	 * Evaluates serverElementPath against httpStreamerEle and registers each matching element as a
	 * streamer on the vhost, in document order.
	 */
	public static void loadHTTPStreamerList(Element httpStreamerEle, String serverElementPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exp = xpath.compile(serverElementPath);
			
			NodeList nl = (NodeList)exp.evaluate(httpStreamerEle, XPathConstants.NODESET);
						
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{				
					HTTPStreamerItem httpStreamer = loadHTTStreamerItem((Element) nl.item(i));
					// The item is stored keyed by its name, and the same name is appended to the
					// order list, so the list records the sequence in which definitions were read.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamer.getName(),httpStreamer);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamer.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(534 / 155, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at httpStreamerFilePath and loads its streamer list into vhost. Failures are
	 * logged together with the path.
	 */
	public static void loadConfigFile(IVHost vhost, String httpStreamerFilePath)
	{
		try
		{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These three features turn off external general entities, external parameter entities
            // and external DTD loading, so parsing reads only the named file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(httpStreamerFilePath);
            
            XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				loadHTTPStreamerList(doc.getDocumentElement(), FileChunk.lastIndexOf(3 * 55, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 484 / 102) + httpStreamerFilePath + Base64.valueOf("", 311 / 58) + e.toString());
			e.printStackTrace();
		}
	}	
	
}
