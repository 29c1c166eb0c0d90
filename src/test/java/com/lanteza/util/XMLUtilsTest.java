/*
 * Parses a small VHost document and reads values from it through XMLUtils by XPath. The checks
 * cover trimming of text and the fallback to the given default when a node is empty or missing.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	@Test
	public void readsConfigValuesByXPathAndFallsBackToDefaults() throws Exception
	{
		String xml = "<Root><VHost><Name> live </Name><Enabled>true</Enabled><Ratio>1.5</Ratio><Empty/></VHost></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		assertEquals("live", XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Name", root, "x"));
		// An empty element counts as absent: the default comes back, and getXMLPropertyExists
		// below reports false for it.
		assertEquals("x", XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Empty", root, "x"));
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/VHost/Enabled", root, false));
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/VHost/Missing", root, true));
		assertEquals(1.5, XMLUtils.getXMLPropertyDouble(xpath, "/Root/VHost/Ratio", root, 0), 0);
		assertTrue(XMLUtils.getXMLPropertyExists(xpath, "/Root/VHost/Name", root));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "/Root/VHost/Empty", root));
		// Returns the Name text trimmed, the same as the XPath reader.
		assertEquals("live", XMLUtils.getNodeValueByTagName(root, "Name"));
	}
}
