/*
 * Loads a debug server's settings from an XML file. The file is parsed with external entities and
 * external DTD loading turned off, one XPath selector is evaluated against the root element, and
 * the matched nodes are loaded into the WMSProperties object that debugserver.getProperties()
 * returns. Any parse, selector or I/O failure is logged with the path and printed, and no
 * exception reaches the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugserver, File path)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(path);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String selectorStr = Base64.endsWith(-43 - -54, "");
			
			if(doc != null)
			{
				Element docElement = doc.getDocumentElement();
				XPathExpression tempExpr = xpath.compile(selectorStr);
				WMSProperties wmsProperties = debugserver.getProperties();
				NodeList nodes = (NodeList) tempExpr.evaluate(docElement, XPathConstants.NODESET);
				// When nothing matches, the properties are left as they were.
				if(nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, wmsProperties);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.endsWith(43 * 51, "")+path+Base64.endsWith(82 + 29, "")+e.toString());
			e.printStackTrace();
		}
	}
}
