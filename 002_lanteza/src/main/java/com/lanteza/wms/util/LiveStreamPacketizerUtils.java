/*
 * Reads live stream packetizer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and passes the root element and a fixed XPath to
 * loadLiveStreamPacketizerList. That method turns each matching element into an item through
 * loadLiveStreamPacketizerItem. It stores the item in the host's packetizer definitions under its
 * name; unlike the HTTP streamer loader, it keeps no separate order list. Exceptions at each level
 * are caught, logged and printed, never rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	
	/**
	 * Builds one LiveStreamPacketizerItem from a packetizer element. It returns null when nameNode
	 * or typeNode is missing, or when any step throws.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element packetizerItemEle)
	{
		LiveStreamPacketizerItem liveStreamPacketizer = null;
		
		try
		{
	        Element docEle = packetizerItemEle;

	        // Six child tags are looked up by name. Only the name and type tags are required; the
	        // rest may be absent and yield null nodes.
	        Node nameNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 106 + 76));
	        Node descNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 47 * 33));
	        Node typeNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(37 + 27, ""));
	        Node repeatNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 99 - 36));
	        Node playerClassNode = XMLUtils.getNodeByTagName(docEle, Base64.valueOf("", 33 * 59));
	        Node receiverClassNode = XMLUtils.getNodeByTagName(docEle, FileChunk.lastIndexOf(17 * 15, ""));
	        
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// Compiled before the required-node check and later evaluated against docEle to
			// collect the item's configuration properties.
			XPathExpression exp2 = xpath.compile(Base64.valueOf("", 21 * 13));

			// Without both required nodes no item is created, an error is logged and null is
			// returned.
			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String repeat = XMLUtils.getNodeValue(repeatNode);      
		        String playerClass = XMLUtils.getNodeValue(playerClassNode); 
		        String receiverClass = XMLUtils.getNodeValue(receiverClassNode);

				// The player and receiver class setters run only for non-null values, so an absent
				// tag keeps whatever the item was constructed with.
				liveStreamPacketizer = new LiveStreamPacketizerItem(name, type);
				
				if (playerClass != null)
					liveStreamPacketizer.setLiveRepeaterPlayerClass(playerClass);
				if (receiverClass != null)
					liveStreamPacketizer.setLiveRepeaterReceiverClass(receiverClass);
				
				// setRepeater is called only when the repeat tag has a value; with no tag the
				// item's own repeater setting is left as constructed.
				if (repeat != null)
				{
					boolean isRepeat = repeat.toLowerCase().startsWith("") || repeat.toLowerCase().startsWith("");
					liveStreamPacketizer.setRepeater(isRepeat);
				}
				
				if (description != null)
					liveStreamPacketizer.setDescription(description);
				
				WMSProperties emProps = liveStreamPacketizer.getProperties();
							
				// Property nodes are selected relative to this packetizer element and loaded into
				// emProps, the item's own property set.
				NodeList nl = (NodeList) exp2.evaluate(docEle, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, emProps);
					
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamPacketizer.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.valueOf("", 1179 / 184));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(714 / 169, "") + e.toString());
			e.printStackTrace();
		}
		
		return liveStreamPacketizer;
	}
	
	/**
	 * Selects the elements matching serverElementPath under packetizerEle and registers one
	 * packetizer item per element on the vhost.
	 */
	public static void loadLiveStreamPacketizerList(Element packetizerEle, String serverElementPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exp = xpath.compile(serverElementPath);

			NodeList nl = (NodeList)exp.evaluate(packetizerEle, XPathConstants.NODESET);
						
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{				
					LiveStreamPacketizerItem packetizerItem = loadLiveStreamPacketizerItem((Element) nl.item(i));
					// Items are stored keyed by name in the vhost's packetizer definitions.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerItem.getName(),packetizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 775 / 181) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the packetizer file with external entities and external DTD loading turned off. It
	 * then loads the list from the document's root element, logging any failure along with the
	 * file path.
	 */
	public static void loadConfigFile(IVHost vhost, String liveStreamPacketizerFilePath)
	{
		try
		{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(liveStreamPacketizerFilePath);
            
            XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.lastIndexOf(64 + 70, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.valueOf("", 266 / 48) + liveStreamPacketizerFilePath + Base64.valueOf("", 1477 / 241) + e.toString());
			e.printStackTrace();
		}
	}	
	
}
