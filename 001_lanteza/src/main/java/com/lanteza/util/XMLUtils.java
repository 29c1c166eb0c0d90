/*
 * Reads configuration values out of a DOM tree. Tag lookups take the first descendant element with
 * a given tag and join the text of its direct children. setPropertyFromNode stores one property in
 * a WMSProperties, converted according to an optional type child; the two loadConfigProperies
 * overloads feed it each element picked by an XPath expression or held in a NodeList. The typed
 * getXMLProperty* readers all go through evaluateXPathString, which trims the result and turns any
 * failure into an empty string, so an empty string means "use the default". Every method is static
 * and no state is shared between calls.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * Returns null when no descendant has the tag, but "" when a match exists with no children,
	 * because getNodeValue returns "" for an empty element. getElementsByTagName searches every
	 * descendant in document order, so the first match may sit deeper than a direct child.
	 */
	public static String getNodeValueByTagName(Element parent, String name)
	{
		String value = null;
		NodeList nlValues = parent.getElementsByTagName(name);
		if(nlValues != null && nlValues.getLength()>0)
		{
			Node nValue = nlValues.item(0);
			if(nValue!=null)
				value = getNodeValue(nValue);				
		}
		
		return value;
	}
	
	/**
	 * Same first-descendant lookup as getNodeValueByTagName, but returns the node itself, or null
	 * when nothing matches.
	 */
	public static Node getNodeByTagName(Element parent, String name)
	{
		Node node = null;
		try{
			NodeList nl = parent.getElementsByTagName(name);
			if(nl!=null && nl.getLength()>0)
			{
				node = nl.item(0);
			}			
		}
		catch(XMLUtils$IOException e) {}
		
		return node;
	}
	
	/**
	 * Joins the node values of the direct children only, so text nested in grandchildren is not
	 * included. A null node gives "", and the joined result is trimmed, so "  42 " becomes "42".
	 */
	public static String getNodeValue(Node el)
	{
		String value = "";
		if(el!=null)
		{
			Node child = el.getFirstChild();
		    while (child != null)
		    {
		        value += child.getNodeValue();
		        child = child.getNextSibling();
		    }
		    value = value.trim();
		}
	    return value;
	}
	
	/**
	 * Reads three child elements of el: the first gives the property key and the second its value.
	 * The third is optional and picks how the value is converted before it is stored in
	 * wmsProperties.
	 */
	private static void setPropertyFromNode(Element el, WMSProperties wmsProperties)
	{
		int nameKey = CommandInterfaceRequestEncoder$1.replace();
		Node propName = getNodeByTagName(el,CommandInterfaceRequestEncoder$1.replace(nameKey * 3 % nameKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), 88 + 51));
		int valueKey = CommandInterfaceRequestEncoder$1.replace();
		Node propValue = getNodeByTagName(el,CommandInterfaceRequestEncoder$1.replace(valueKey * 2 % valueKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 284 / 64));
		int typeKey = CommandInterfaceRequestEncoder$1.replace();
		Node propType = getNodeByTagName(el,CommandInterfaceRequestEncoder$1.replace(typeKey * 3 % typeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 101 - 38));
		// A property element that lacks either the key child or the value child is skipped without
		// logging.
		if(propName!=null && propValue!=null)
		{
			String sName = getNodeValue(propName);
			String sValue = getNodeValue(propValue);
			// With no type child, the trimmed text is stored as a plain String.
			if(propType==null)
				wmsProperties.setProperty(sName, sValue);
			else
			{
				String sType = getNodeValue(propType);
				int objectKey = CommandInterfaceRequestEncoder$1.replace();
				// The type text is compared case-insensitively against each candidate in turn, and
				// the first match decides the conversion. Any branch that fails logs the value and
				// leaves the property unset instead of throwing.
				if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(objectKey * 4 % objectKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 84) : "", 107 - 7))==0)
				{
					try {
						// The value is read as a class name and instantiated through its
						// no-argument constructor. A missing class or constructor, or one that
						// throws, lands in the catch below.
						wmsProperties.setProperty(sName, Class.forName(sValue).newInstance());
					} catch (Exception e) {
						WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
						int msgKey = CommandInterfaceRequestEncoder$1.replace();
						String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 3 % msgKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : "", -22 - 60);
						int suffixKey = CommandInterfaceRequestEncoder$1.replace();
						logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 4 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "", 10 - 26), e);
					}					
				}
				else
				{
					int stringKey = CommandInterfaceRequestEncoder$1.replace();
					// This branch stores the text unchanged, just as when the type child is
					// absent.
					if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(106, "") : "", 575 / 191))==0)
					{
						try {
							wmsProperties.setProperty(sName, sValue);
						} catch (Exception e) {
							WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
							int msgKey = CommandInterfaceRequestEncoder$1.replace();
							String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 2 % msgKey != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "", 460 / 148);
							int suffixKey = CommandInterfaceRequestEncoder$1.replace();
							logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 2 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "", 1150 / 212), e);
						}
					}
					else
					{
						int intKey = CommandInterfaceRequestEncoder$1.replace();
						if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(intKey * 2 % intKey != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", 36 - -16))==0)
						{
							try {
								// A value that is not a decimal int, such as "12.5" or "", throws
								// NumberFormatException, which is logged, and the property is not
								// set.
								wmsProperties.setProperty(sName, new Integer(Integer.parseInt(sValue)));
							} catch (Exception e) {
								WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
								int msgKey = CommandInterfaceRequestEncoder$1.replace();
								String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 5 % msgKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, ""), 581 / 155);
								int suffixKey = CommandInterfaceRequestEncoder$1.replace();
								logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 3 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 106 + 113), e);
							}					
						}
						else
						{
							int doubleKey = CommandInterfaceRequestEncoder$1.replace();
							if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(doubleKey * 3 % doubleKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""), 8 - 31))==0)
							{
								try {
									// Double.parseDouble accepts forms such as "1e3", stored as
									// 1000.0. Unparseable text is logged and skipped.
									wmsProperties.setProperty(sName, new Double(Double.parseDouble(sValue)));
								} catch (Exception e) {
									WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
									int msgKey = CommandInterfaceRequestEncoder$1.replace();
									String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 5 % msgKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 49), 1259 / 217);
									int suffixKey = CommandInterfaceRequestEncoder$1.replace();
									logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 5 % suffixKey != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "", 712 / 119), e);
								}					
							}
							else
							{
								int longKey = CommandInterfaceRequestEncoder$1.replace();
								if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(longKey * 2 % longKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "", 53 + 29))==0)
								{
									try {
										wmsProperties.setProperty(sName, new Long(Long.parseLong(sValue)));
									} catch (Exception e) {
										WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
										int msgKey = CommandInterfaceRequestEncoder$1.replace();
										String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 3 % msgKey != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", 609 / 118);
										int suffixKey = CommandInterfaceRequestEncoder$1.replace();
										logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 2 % suffixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, ""), 59 - -42), e);
									}					
								}
								else
								{
									int boolKey = CommandInterfaceRequestEncoder$1.replace();
									if(sType.compareToIgnoreCase(CommandInterfaceRequestEncoder$1.replace(boolKey * 3 % boolKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""), -71 + 94))==0)
									{
										try {
											// Boolean.parseBoolean never throws: "TRUE" stores
											// true, and any other text, such as "yes", stores
											// false.
											wmsProperties.setProperty(sName, new Boolean(Boolean.parseBoolean(sValue)));
										} catch (Exception e) {
											WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
											int msgKey = CommandInterfaceRequestEncoder$1.replace();
											String msg = CommandInterfaceRequestEncoder$1.replace(msgKey * 3 % msgKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107), 12 - -26);
											int suffixKey = CommandInterfaceRequestEncoder$1.replace();
											logger.error(msg+sValue+CommandInterfaceRequestEncoder$1.replace(suffixKey * 3 % suffixKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", -45 - 19), e);
										}					
									}
									else
									{
										// A type text that matches none of the candidates is
										// logged along with the type, and nothing is stored.
										WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
										int msgKey = CommandInterfaceRequestEncoder$1.replace();
										logger.error(CommandInterfaceRequestEncoder$1.replace(msgKey * 5 % msgKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : "", 83 + 88)+sType);
									}
								}
							}
						}
					}
				}
			}
		}			
	}
	
	/**
	 * Compiles basePath and evaluates it as a node set relative to el, then applies
	 * setPropertyFromNode to each match in document order. Any exception, including a null factory
	 * from newXPathFactory or a bad expression, is logged and stops processing of the remaining
	 * nodes.
	 */
	public static void loadConfigProperies(Element el, String basePath, WMSProperties wmsProperties)
	{
		try {
			XPath xp = newXPathFactory().newXPath();
			XPathExpression xpLoggingNode = xp.compile(basePath);
			NodeList nl = (NodeList)xpLoggingNode.evaluate(el, XPathConstants.NODESET);
			if(nl!=null)
			{
				for(int m=0;m<nl.getLength();m++)
				{
					// Every matched node must be an Element. A text or attribute match throws
					// ClassCastException into the catch, so properties after it are not loaded.
					Element elProperty = (Element)nl.item(m);
					setPropertyFromNode(elProperty, wmsProperties);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(27 - 26, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : ""), e);
		}
	}
	
	/**
	 * Same loop as the XPath overload, for a caller that already holds the node list. A null list
	 * does nothing.
	 */
	public static void loadConfigProperies(NodeList nl, WMSProperties wmsProperties)
	{
		try {
			if(nl!=null)
			{
				for(int m=0;m<nl.getLength();m++)
				{
					Element elProperty = (Element)nl.item(m);
					setPropertyFromNode(elProperty, wmsProperties);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : "", 23 * 23), e);
		}
	}
	
	/**
	 * Delegates with a null default, so a missing, empty or whitespace-only value gives null.
	 */
	public static String getXMLPropertyStr(XPath xpath, String xpathStr, Element documentElement)
	{
		try {
			return getXMLPropertyStr(xpath, xpathStr, documentElement, null);
		} catch (XMLUtils$IOException e) {
		}
		return null;
	}
	
	/**
	 * Returns the trimmed string value of the expression. XPath yields "" when nothing matches,
	 * and any evaluation error is logged at debug level and also gives "". Callers therefore
	 * cannot tell a missing node from an empty one or from a bad expression.
	 */
	private static String evaluateXPathString(XPath xpath, String xpathStr, Element documentElement)
	{
		try {
			String o = xpath.evaluate(xpathStr, documentElement);
			return o != null ? o.trim() : "";
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.debug(LiveStreamRecorderBase$1.regionMatches(113 + 98, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "")+e.toString());
		} 
		return "";
	}
	
	/**
	 * Only a non-empty trimmed result replaces defVal. For example, " abc " returns "abc", while "
	 * " returns defVal.
	 */
	public static String getXMLPropertyStr(XPath xpath, String xpathStr, Element documentElement, String defVal)
	{
		try {
			String o = evaluateXPathString(xpath, xpathStr, documentElement);
			return o.length() > 0 ? o : defVal;
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.debug(LiveStreamRecorderBase$1.regionMatches(34 - 1, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, ""))+e.toString());
		} 
		return defVal;
	}
	
	/**
	 * An element that exists but holds only whitespace counts as absent, because the check is made
	 * on the trimmed value.
	 */
	public static boolean getXMLPropertyExists(XPath xpath, String xpathStr, Element documentElement)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			return value.length() > 0;
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 95 + 27), e);
		} 
		return false;
	}
	
	/**
	 * Parses a decimal int, or a base-16 int when the text starts with the prefix checked below.
	 * Empty or unparseable text returns defVal, and a parse failure is logged.
	 */
	public static int getXMLPropertyInt(XPath xpath, String xpathStr, Element documentElement, int defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
			{
				int radix = 10;
				int prefixKey = CommandInterfaceRequestEncoder$1.replace();
				// When the prefix matches, its two characters are dropped and the rest is read in
				// base 16, so a remainder of "ff" gives 255.
				if(value.startsWith(CommandInterfaceRequestEncoder$1.replace(prefixKey * 5 % prefixKey != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 39 * 19)))
				{
					value = value.substring(2);
					radix = 16;
				}
				// Integer.parseInt throws on values outside the int range, so an overly large
				// number returns defVal instead of wrapping.
				return Integer.parseInt(value, radix);
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "", 21 * 7), e);
		} 
		return defVal;
	}
	
	/**
	 * The suffix handling below chooses a multiplier and removes suffix characters from the
	 * trimmed text. The remainder is then parsed as a decimal int and multiplied by that scale.
	 * Empty text returns defVal, and parse failures are logged and also return defVal.
	 */
	public static int getXMLPropertyIntSize(XPath xpath, String xpathStr, Element documentElement, int defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
			{
				int scale = 1;
				String lowerValue = value.toLowerCase(Locale.ENGLISH);
				if(lowerValue.endsWith(""))
				{
					value = value.substring(0, value.length()-1).trim();
					lowerValue = value.toLowerCase(Locale.ENGLISH);
				}
				if(lowerValue.endsWith(""))
				{
					scale = 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 1024 * 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 1024 * 1024 * 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 0;
					value = value.substring(0, value.length()-1).trim();
				}
				
				// Any character left after suffix removal makes parseInt throw, which sends
				// control to the catch and returns defVal.
				int propVal = Integer.parseInt(value);
				return propVal * scale;
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(51 * 23, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : ""), e);
		} 
		return defVal;
	}
	
	/**
	 * Long counterpart of getXMLPropertyInt, with the same prefix rule for base 16 and the same
	 * fallback to defVal when the text is empty or unparseable.
	 */
	public static long getXMLPropertyLong(XPath xpath, String xpathStr, Element documentElement, long defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
			{
				int radix = 10;
				int prefixKey = CommandInterfaceRequestEncoder$1.replace();
				if(value.startsWith(CommandInterfaceRequestEncoder$1.replace(prefixKey * 4 % prefixKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""), 546 / 82)))
				{
					value = value.substring(2);
					radix = 16;
				}
				return Long.parseLong(value, radix);
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(71, "") : "", 7 * 9), e);
		} 
		return defVal;
	}

	/**
	 * Long counterpart of getXMLPropertyIntSize. The scale is a long, but 1024 * 1024 * 1024 is
	 * still computed in int arithmetic before it is assigned.
	 */
	public static long getXMLPropertyLongSize(XPath xpath, String xpathStr, Element documentElement, long defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
			{
				long scale = 1;
				String lowerValue = value.toLowerCase(Locale.ENGLISH);
				if(lowerValue.endsWith(""))
				{
					value = value.substring(0, value.length()-1).trim();
					lowerValue = value.toLowerCase(Locale.ENGLISH);
				}
				if(lowerValue.endsWith(""))
				{
					scale = 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 1024 * 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 1024 * 1024 * 1024;
					value = value.substring(0, value.length()-1).trim();
				}
				else if(lowerValue.endsWith(""))
				{
					scale = 0;
					value = value.substring(0, value.length()-1).trim();
				}
				// Leftover non-digit text makes parseLong throw, so the method logs and returns
				// defVal.
				long propVal = Long.parseLong(value);
				return propVal * scale;
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : "", 49 + 122), e);
		} 
		return defVal;
	}
	
	/**
	 * Any text Double.parseDouble accepts is returned, for example "2.5" or "1e3". Empty text
	 * returns defVal without logging, and unparseable text is logged and returns defVal.
	 */
	public static double getXMLPropertyDouble(XPath xpath, String xpathStr, Element documentElement, double defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
				return Double.parseDouble(value);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(24 - -20, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44)), e);
		} 
		return defVal;
	}

	/**
	 * Non-empty text never falls back to defVal: only "true" in any letter case gives true, and
	 * any other value, such as "1", gives false.
	 */
	public static boolean getXMLPropertyBool(XPath xpath, String xpathStr, Element documentElement, boolean defVal)
	{
		try {
			String value = evaluateXPathString(xpath, xpathStr, documentElement);
			if(value.length() > 0)
				return Boolean.parseBoolean(value);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(45 * 37, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(64, "") : ""), e);
		} 
		return defVal;
	}
	
	/**
	 * Creates a new factory on each call. If XPathFactory.newInstance throws, the exception is
	 * swallowed, a message is printed and null is returned, and callers then fail when they call
	 * newXPath.
	 */
	public static XPathFactory newXPathFactory()
	{
		XPathFactory xpathFactory = null;
		if(xpathFactory==null)
		{
			try {
				xpathFactory = XPathFactory.newInstance();
			} catch (Exception e) {
			}
		}
		
		if(xpathFactory==null)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(89, ""), 161 / 48));
		}
		return xpathFactory;
	};
	
	/**
	 * Reads one attribute of the root element. It returns "" when the element is null, and also
	 * when StringUtils.isEmpty accepts the attribute value, so callers can compare the result
	 * without a null check.
	 */
	public static String getVersion(Element documentElement)
	{
		String version = "";
		if(documentElement!=null)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			version = documentElement.getAttribute(LiveStreamRecorderBase$1.regionMatches(53 * 15, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, "")));
		}
		if(StringUtils.isEmpty(version))
			version="";
		return version;
	}

}
