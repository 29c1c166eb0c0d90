/*
 * Reads a debugger XML config file and copies the properties matched by an XPath query into the
 * DebugServer's properties. The file is parsed with external entities disabled, and the query runs
 * against the document root. The matched nodes are then passed to XMLUtils.loadConfigProperies.
 * Any failure is logged with the file path and the method returns normally, so a caller cannot
 * tell from the return whether anything was loaded.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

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

public class DebuggerUtils {
	public static void loadConfigFile(DebugServer server, File f) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references that remain are kept as reference nodes instead of being replaced
			// by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(f);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			WMSProperties configProperties = null;

			int seed = CommandInterfaceRequestEncoder$1.replace();
			String queryStringBase = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 50)
					: "", 47 - 1);
			if (doc != null) {
				Element docRoot = doc.getDocumentElement();

				XMLUtils.getVersion(docRoot);
				XPathExpression exp = xpath.compile(queryStringBase);

				configProperties = server.getProperties();

				// NODESET makes evaluate return a NodeList. Each matched node is then handed to
				// loadConfigProperies together with the server's properties object.
				NodeList nlInterfaces = (NodeList) exp.evaluate(docRoot, XPathConstants.NODESET);
				if (nlInterfaces != null)
					XMLUtils.loadConfigProperies(nlInterfaces, configProperties);

			}

		} catch (Exception e) {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// Parse, XPath and loading errors all end here. The message ends with the file path,
			// and the exception is passed along for its stack trace.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(93, "")
					: "", 50 - 34) + f + "", e);
		}
	}
}
