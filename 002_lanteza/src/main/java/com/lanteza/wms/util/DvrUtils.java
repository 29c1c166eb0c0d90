/*
 * Reads an XML configuration file and fills a virtual host's DVR recorder and DVR store definition
 * maps from it. loadConfigFile parses the file and hands its root element to the two list loaders,
 * recorders first and then stores. Each list loader selects elements with the given XPath
 * expression and turns each one into an item through the matching single-item loader, keyed by the
 * item's name. The single-item loaders read the name and description child elements (and, for
 * recorders, a class element), then copy a selected property node set into the item's properties,
 * and every method catches and logs its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Builds a DvrStoreItem from one element and returns null when the name child is absent or any
	 * step throws. The description is only set when its value is non-null.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element e)
	{
		DvrStoreItem dvrStoreItem = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(e, Base64.endsWith(115 + 150, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(e, JSON.concat("", 71 - 42));
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(JSON.concat("", 14 + 203));

			// Without a name element no item is created; an error is logged and null is returned.
			if (nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String description = XMLUtils.getNodeValue(nodeDescription);

				dvrStoreItem = new DvrStoreItem(name);
				if (description != null)
					dvrStoreItem.setDescription(description);

				WMSProperties wmsProperties = dvrStoreItem.getProperties();
				// The compiled expression is evaluated against this element, so the properties
				// read belong only to this store entry.
				NodeList nl = (NodeList)xpath.evaluate(e, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProperties);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 576 / 147));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(17 - 34, "") + ex.toString());
			ex.printStackTrace();
		}

		return dvrStoreItem;
	}

	/**
	 * Works like loadDvrStoreItem but requires both the name and the class child elements, and
	 * logs an error and returns null if either is missing. The class value is passed to the
	 * DvrRecorderItem constructor together with the name.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element e)
	{
		DvrRecorderItem dvrRecorderItem = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(e, JSON.concat("", 3));
			Node nodeDescription = XMLUtils.getNodeByTagName(e, JSON.concat("", 59 * 39));
			Node nodeClass = XMLUtils.getNodeByTagName(e, JSON.concat("", -23 - 10));
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(Base64.endsWith(838 / 132, ""));
			if (nodeName != null && nodeClass != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String description = XMLUtils.getNodeValue(nodeDescription);
				String className = XMLUtils.getNodeValue(nodeClass);
				dvrRecorderItem = new DvrRecorderItem(name, className);
				if (description != null)
					dvrRecorderItem.setDescription(description);
				WMSProperties wmsProperties = dvrRecorderItem.getProperties();
				NodeList nl = (NodeList)xpath.evaluate(e, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProperties);
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1224 / 200));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(126 + -117, "") + ex.toString());
			ex.printStackTrace();
		}
		return dvrRecorderItem;
	}

	/**
	 * Compiles searchPath, evaluates it against e and registers each selected element as a
	 * recorder definition under its name, so a later element with the same name replaces an
	 * earlier one in the map. Each selected node is cast to Element, so the expression must select
	 * elements only.
	 */
	public static void loadDvrRecorderList(Element e, final String searchPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(searchPath);
			NodeList nl = (NodeList)xpath.evaluate(e, XPathConstants.NODESET);

			if (nl != null)
			{
				for (int index = 0; index < nl.getLength(); index++)
				{
					DvrRecorderItem DvrRecorderItem = loadDvrRecorderItem((Element)nl.item(index));
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(DvrRecorderItem.getName(), DvrRecorderItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 49 * 23) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same loop as loadDvrRecorderList, but it fills the store definition map.
	 */
	public static void loadDVRStoreList(Element e, final String searchPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xp = xpf.newXPath();
			XPathExpression xpath = xp.compile(searchPath);
			NodeList nl = (NodeList)xpath.evaluate(e, XPathConstants.NODESET);

			if (nl != null)
			{
				for (int index = 0; index < nl.getLength(); index++)
				{
					DvrStoreItem dvrStoreItem = loadDvrStoreItem((Element)nl.item(index));
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-8 + 13, "") + ex.toString());
			ex.printStackTrace();
		}
	}	

	/**
	 * Parses configPath with a DOM builder and loads recorders before stores from its root
	 * element. A parse or load failure is logged together with the path, and the method returns
	 * without rethrowing.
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
			{
				Element documentElement = dom.getDocumentElement();
								
				// Each list loader gets its own fixed search expression, evaluated relative to the
				// root element.
				loadDvrRecorderList(documentElement, Base64.endsWith(3 * 27, ""), vhost);
				loadDVRStoreList(documentElement, JSON.concat("", 37 * 21), vhost);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-36 - 53, "") + configPath + Base64.endsWith(1175 / 198, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
