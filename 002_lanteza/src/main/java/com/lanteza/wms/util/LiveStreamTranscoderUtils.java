/*
 * Reads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadLiveStreamTranscoderList. That method first reads and stores the list's maximum number of
 * concurrent transcodes, then builds each matching element into an item through
 * loadLiveStreamTranscoderItem. Each item is stored in the list's definitions under its name. Each
 * method catches, logs and prints its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	
	/**
	 * Builds one LiveStreamTranscoderItem from a transcoder element. Only its name, type, optional
	 * description and a property set are read. It returns null when nameNode or typeNode is
	 * missing, or when a step throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element transcoderItemEle)
	{
		LiveStreamTranscoderItem transcoder = null;
		
		try
		{
	        Element docEle = transcoderItemEle;

	        Node nameNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(52 - 29, ""));
			Node descNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 17 * 31));
			Node typeNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 296 / 68));
			XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(63 * 59, ""));
			XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(31 + 72, ""));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exp2 = xpath.compile(Base64.valueOf("", 45 + 120));

			// Both the name and type nodes must be present. Otherwise an error is logged and null
			// is returned.
			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);
				
				transcoder = new LiveStreamTranscoderItem(name, type);
				
				if (description != null)
					transcoder.setDescription(description);
				
				WMSProperties trProps = transcoder.getProperties();
							
				// Property nodes are selected relative to this transcoder element and copied into
				// trProps, the item's own properties.
				NodeList nl = (NodeList) exp2.evaluate(docEle, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, trProps);
					
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(transcoder.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(63 - -8, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(100 + 30, "") + e.toString());
			e.printStackTrace();
		}
		
		return transcoder;
	}
	
	/**
	 * Sets the transcoder list's concurrency limit from transcoderEle, then registers one
	 * transcoder item per element matched by serverElementPath.
	 */
	public static void loadLiveStreamTranscoderList(Element transcoderEle, String serverElementPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exp = xpath.compile(serverElementPath);
			
			// The list is fetched first so that its current maximum can be passed to the integer
			// lookup alongside the XPath. Whatever int comes back is stored as the new maximum.
			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();

			// pull and set the max concurrent transcode value
			int maxConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath, Base64.valueOf("", 62 - -37), transcoderEle, transcoderList.getMaximumConcurrentTranscodes());
			transcoderList.setMaximumConcurrentTranscodes(maxConcurrentTranscodes);
			
			// Items are read only after the maximum has been set. An exception while setting the
			// maximum therefore skips loading all items.
			NodeList nl = (NodeList) exp.evaluate(transcoderEle, XPathConstants.NODESET);
			
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{				
					LiveStreamTranscoderItem transcoder = loadLiveStreamTranscoderItem(vhost, (Element) nl.item(i));
					// Items are stored in the list's definitions keyed by their name.
					transcoderList.getLiveStreamTranscoderDefs().put(transcoder.getName(), transcoder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(112 - 70, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the transcoder file with external general entities, external parameter entities and
	 * external DTD loading turned off. It then loads the transcoder list from the document's root
	 * element.
	 */
	public static void loadConfigFile(IVHost vhost, String liveStreamTranscoderFilePath)
	{
		try
		{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(liveStreamTranscoderFilePath);
            
            XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				// The root element is the starting point for the fixed XPath that selects the
				// transcoder elements.
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.lastIndexOf(61 * 5, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 66 - 43) + liveStreamTranscoderFilePath + FileChunk.lastIndexOf(860 / 197, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
}
