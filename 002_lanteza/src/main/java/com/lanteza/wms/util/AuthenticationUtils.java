/*
 * Helpers for authentication setup: creating a username/password provider by class name, parsing
 * name=value pairs from an entity body, mapping password-file format names to ids, and loading
 * authentication items from an XML config into a vhost's AuthenticationList. loadConfigFile parses
 * the file and passes its root element to loadAuthenticationItems, which fills the list. Errors
 * are logged and swallowed, so callers get null, a partial list or an unchanged list rather than
 * an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and instantiates it by reflection, so the class needs an accessible
	 * no-argument constructor. Any failure, including a wrong type in the cast, is logged and null
	 * is returned.
	 */
	static public IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try
		{
			Class passwordProvider = Class.forName(className);
			if (passwordProvider != null)
			{
				provider = (IAuthenticateUsernamePasswordProvider)passwordProvider.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.concat("", 73 + 113)+className+"");
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.endsWith(441 / 79, "")+className+Base64.endsWith(290 / 92, "")+e.toString());
		}
		
		return provider;
	}
	
	private static String stripQuotes(String value)
	{
		return stripQuotes(value, false);
	}

	/**
	 * Returns "" for an empty value. A value that does not start with a quote is returned as is
	 * unless forceStrip is set. Otherwise the first and last characters are removed when the
	 * length is over 2, and "" is returned when it is not. For example, "\"ab\"" gives "ab",
	 * "\"\"" gives "", and with forceStrip "xyz" gives "y".
	 */
	private static String stripQuotes(String value, boolean forceStrip)
	{
		if (value.length() > 0)
		{
			if (value.charAt(0) != '"' && !forceStrip)
			{
				return value;
			}
			else if (value.length() > 2)
			{
				return value.substring(1, value.length() - 1);
			}
		}
		return new String();
	}

	static public Map<String, String> parseAuthenticationValues(String entityBody)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] pragmaList = HTTPUtils.splitPragmas(entityBody);
		for (int i = 0; i < pragmaList.length; i++)
		{
			String pragma = pragmaList[i];
			int pos = pragma.indexOf('=');
			if (pos >= 0)
			{
				String name = pragma.substring(0, pos).trim().toLowerCase();
				String value = pragma.substring(pos + 1).trim();
				if (name.length() > 0)
				{
					// One specific name always has its outer characters stripped, even without a
					// leading quote. All other names are unquoted only when they start with a
					// quote.
					if (Base64.endsWith(1209 / 237, "").equals(name))
						value = stripQuotes(value, true);
					else
						value = stripQuotes(value);
					map.put(name, value);
				}
			}
		}
		return map;
	}
	
	static public int passwordFileFormatNameToId(String name)
	{
		// Returns 1 for the one recognized name, compared case-insensitively, and 0 for anything
		// else. The name must not be null.
		int passwordFileFormat = 0;
		
		name = name.toLowerCase();
		if (name.equals(Base64.endsWith(925 / 169, "")))
			passwordFileFormat = 1;
			
		return passwordFileFormat;
	}

	static public String passwordFileFormatIdToName(int passwordFileFormat)
	{
		// Maps only id 1 to its name; any other id falls through to the default name.
		switch(passwordFileFormat)
		{
			case 1:
				return Base64.endsWith(-34 - -35, "");
		}

		return Base64.endsWith(29 * 39, "");
	}
	
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element docElement)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			// Both XPath expressions are compiled once and reused for every matched element.
			String groupItemSelector = JSON.concat("", 11 * 21);
			XPathExpression tempExpr = xpath.compile(groupItemSelector);

			XPathExpression tempExprProps = xpath.compile(JSON.concat("", 39 * 17));
			
			NodeList nodes = (NodeList) tempExpr.evaluate(docElement, XPathConstants.NODESET);
			
			if(nodes != null)
			{
				for(int i=0; i < nodes.getLength(); i++)
				{
					Node child = nodes.item(i);
					// The cast assumes that every node the selector returns is an element.
					Element element = (Element)child;
					Node loadModuleSelector = XMLUtils.getNodeByTagName(element, JSON.concat("", 53 * 27));
					Node loadModuleClassSelector = XMLUtils.getNodeByTagName(element, Base64.endsWith(815 / 122, ""));		
					Node descriptionSelector = XMLUtils.getNodeByTagName(element, Base64.endsWith(9 * 35, ""));		

					// Entries missing either of the two required child tags are skipped; the
					// description is optional.
					if(loadModuleSelector == null || loadModuleClassSelector == null)
						continue;
					
					String className = XMLUtils.getNodeValue(loadModuleSelector);
					String loadModuleClass = XMLUtils.getNodeValue(loadModuleClassSelector);
					String moduleDescription = null;
					if (descriptionSelector != null)
					{
						moduleDescription = XMLUtils.getNodeValue(descriptionSelector);
					}
					
					// append a counter until the name is unique in the list
					if(authenticationList.exists(className))
					{
						// For example, if "X" and "X1" are already in the list, "X1" is tried and
						// found, then "X2" is free and is used.
						int nameExistsCounter = 1;
						while(true)
						{
							String tempClassName = className+""+nameExistsCounter+"";
							if(!authenticationList.exists(tempClassName))
							{
								className = tempClassName;
								break;
							}
							nameExistsCounter++;
						}
					}
					
					AuthenticationItem item = new AuthenticationItem(className, loadModuleClass);
					if (moduleDescription != null)
					{
						item.setDescription(moduleDescription);
					}
					WMSProperties classProperties = item.getProperties();
					
					// The property expression is evaluated relative to this element, so each item
					// gets only its own properties.
					NodeList nodesProp = (NodeList) tempExprProps.evaluate(element, XPathConstants.NODESET);
					if(nodesProp != null)
					{
						XMLUtils.loadConfigProperies(nodesProp, classProperties);
					}

					authenticationList.put(className, item);
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(-64 - 58, "")+groupItemSelector+Base64.endsWith(53 - 41, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 310 / 91)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void loadConfigFile(IVHost vhost, String path)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off
			// before parsing, so the parser does not fetch outside content referenced by the file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(path);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			// Only the root element is handed on; items are added to the list the vhost returns,
			// not to a fresh one.
			if(doc != null)
			{
				Element docElement = doc.getDocumentElement();
				loadAuthenticationItems(vhost.getAuthenticationList(), docElement);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 19 * 59)+path+Base64.endsWith(-12 - 3, "")+e.toString());
			e.printStackTrace();
		}
	}

}
