/*
 * Static helpers for push publishing: case-insensitive lookups in string maps, loading profile
 * definitions from an XML config file into the virtual host's PushPublishContext, creating
 * profile-utility, group-playlist and publisher objects by reflection from class names stored in
 * those profiles, starting and stopping publish sessions, and working out a stream's bitrate.
 * loadConfigFile must run first, because it stores one parameter map per profile in the context,
 * keyed by the lower-cased profile name. The other helpers take an entry map, find its profile
 * name through getMapString, fetch that profile's map from the context and read a class name from
 * it; if the profile was never loaded they log a warning and return null. startSessionForStream
 * and stopSessionForStream mirror each other: init, create, register, notify and connect on the
 * way up, and disconnect, unregister and notify on the way down.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.pushpublish.groupplaylist.IPushPublishGroupPlaylist;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishProfileUtil;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishCloudStorageProvider;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.module.IPushPublishOutputStreamConfig;
import com.lanteza.wms.pushpublish.module.PushPublishOutputStreamConfigRTP;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	public static final String CLASSNAME = "";
    /**
     * Class handed to WMSLoggerFactory.getLogger by every logging branch in this class, so all
     * messages share one logger category.
     */
    private static final Class<PushPublishUtils> logClass = PushPublishUtils.class;
    
    // Map String fetch methods
    
    public static String removeMapString(Map<String, String> map, String key)
    {
    	// Works like getMapString, but the matched entry is also taken out of the caller's map, so
    	// a second call with the same key returns null.
    	try
    	{
    		return findMapString(map, key, true);
    	}
    	catch (PushPublishUtils$NullPointerException e)
    	{
    		return null;
    	}
    }

    /**
     * Reads a value without changing the map, matching the key regardless of case. For example, a
     * map holding "Port" -> "80" returns "80" for "port" or "PORT". Returns null when no key
     * matches or when key is null or empty.
     */
    public static String getMapString(Map<String, String> map, String key)
    {
    	try
    	{
    		return findMapString(map, key, false);
    	}
    	catch (PushPublishUtils$NullPointerException e)
    	{
    		return null;
    	}
    }

    /**
     * Finds the map's own spelling of the key through GetMapStringKey and then calls get or remove
     * with that exact key, because HashMap lookups are case sensitive. A null result can mean
     * either that no key matched or that the matched key holds a null value; callers cannot tell
     * the two apart.
     */
    public static String findMapString(Map<String, String> map, String key, boolean remove)
    {
    	try
    	{
	    	String result = "";
	    	
			// Finding the stored key costs one pass over the key set, so each lookup is linear in
			// the map size.
			String mapKey = GetMapStringKey(map.keySet(), key); // keys are case sensitive from the profile map, so find the right one
			if (mapKey != null)
			{
				// With remove set, the caller's map is changed in place.
				if (remove)
					result = map.remove(mapKey);
				else
					result = map.get(mapKey);
			}
			else
			{
				return null;
			}
	    			    	
	    	return result;
    	}
    	catch (PushPublishUtils$NullPointerException e)
    	{
    		return null;
    	}
    }

    /**
     * Returns the first key in iteration order that equals key ignoring case, or null. If a map
     * holds both "Port" and "PORT", which one wins depends on the set's iteration order, and a
     * HashMap key set gives no fixed order.
     */
    public static String GetMapStringKey(Set<String> keySet, String key)
    {
    	try
    	{
	    	String result = null;
	    	String restore = "";
	    	// A null or empty key is rejected before the scan, so it never matches an empty key
	    	// stored in the map.
	    	if (key == null || key.length()==0)
	    	{
	    		return null;
	    	}
	    	for (String mapKey : keySet)
	    	{
	    		if (mapKey.equalsIgnoreCase(key))
	    		{
	    			result = mapKey;
	    			// Stops at the first case-insensitive match, so any later keys that differ
	    			// only in case are ignored.
	    			break;
	    		}
	    	}
	    	
	    	return result;
    	}
    	catch (PushPublishUtils$NullPointerException e)
    	{
    		return null;
    	}
    }

    // profile config parsing methods
    
    @SuppressWarnings("unused")
    static IPushPublishOutputStreamConfig parseStreamConfigRTP(Element propConfigNode, String configName, IApplicationInstance appInstance)
    {
    	// Builds an RTP output stream config from properties under propConfigNode. The result
    	// stays null unless an address property is present and resolves through
    	// InetAddress.getByName. Every failure path logs a warning or error that includes
    	// configName and returns null rather than throwing.
    	PushPublishOutputStreamConfigRTP streamConfig = null;
		try
		{
			// A new XPath is created on each call, and the property paths are evaluated relative
			// to propConfigNode.
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			// The property paths and log texts in this class come from
			// CommandInterfaceRequestEncoderStrings.replace or
			// LiveStreamRecorderBaseStrings.regionMatches calls, not from literals; the key read
			// just before each call picks which argument is passed.
			int key = CommandInterfaceRequestEncoderStrings.replace();
			// The default of null makes a missing address property take the warning branch below.
			String ipAddress = XMLUtils.getXMLPropertyStr(xpath,CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 44) : "", 88 + 12),propConfigNode, null);
			// Without an address nothing else is read, and the method returns null after the
			// warning.
			if (ipAddress == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 27), 53 - 31) + configName + CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(115, ""), 15 * 47));
			}
			else
			{
				InetAddress inetAddress = null;
				// getByName may do a name-service lookup and block. Any failure is swallowed here
				// and shows up as a null inetAddress, which the next check reports.
				try
				{
					inetAddress = InetAddress.getByName(ipAddress);
				}
				catch(Exception e) {}

				// An address that cannot be resolved is logged together with the raw text and
				// yields null. The resolved InetAddress is used only for this check; the config
				// keeps the original string.
				if (inetAddress == null)
				{
			    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
			    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
		    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(55, ""), 258 / 46) + configName + CommandInterfaceRequestEncoderStrings.replace(key2 * 2 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 27) : "", 35 * 41) + ipAddress);
				}
				else
				{
					int key1 = CommandInterfaceRequestEncoderStrings.replace();
					String sdpURL = XMLUtils.getXMLPropertyStr(xpath,CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 95), 776 / 163),propConfigNode, null);
					// Trimming and then nulling an empty result makes a blank or whitespace-only
					// SDP value, such as "   ", count as absent.
					if (sdpURL != null)
					{
						sdpURL = sdpURL.trim();
						if (sdpURL.length() <= 0)
							sdpURL = null;
					}

					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					// Each of the three ports defaults to -1 when its property is absent and is
					// stored in the config unchanged, so -1 reaches the config as the value for an
					// unset port.
					int port = XMLUtils.getXMLPropertyInt(xpath,CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(16, "") : "", 29 - -26),propConfigNode, -1);
					int key3 = CommandInterfaceRequestEncoderStrings.replace();
					int videoPort = XMLUtils.getXMLPropertyInt(xpath,CommandInterfaceRequestEncoderStrings.replace(key3 * 4 % key3 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 55), 29 * 23),propConfigNode, -1);
					int key4 = CommandInterfaceRequestEncoderStrings.replace();
					int audioPort = XMLUtils.getXMLPropertyInt(xpath,CommandInterfaceRequestEncoderStrings.replace(key4 * 5 % key4 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 34), 41 * 43),propConfigNode, -1);
					int key5 = CommandInterfaceRequestEncoderStrings.replace();
					// The two flags default to false when their properties are absent.
					boolean streamPacketizer = XMLUtils.getXMLPropertyBool(xpath,CommandInterfaceRequestEncoderStrings.replace(key5 * 5 % key5 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 34) : "", 75 - 23),propConfigNode, false);
					int key6 = CommandInterfaceRequestEncoderStrings.replace();
					boolean RTPWrapped = XMLUtils.getXMLPropertyBool(xpath,CommandInterfaceRequestEncoderStrings.replace(key6 * 3 % key6 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(65, "") : "", 8 - 56),propConfigNode, false);

					// The config is filled only after the address has resolved, so a returned
					// config always carries an address string that InetAddress accepted.
					PushPublishOutputStreamConfigRTP rtpConfig = new PushPublishOutputStreamConfigRTP();
					rtpConfig.setIpAddress(ipAddress);
					rtpConfig.setPort(port);
					rtpConfig.setAudioPort(audioPort);
					rtpConfig.setVideoPort(videoPort);
					rtpConfig.setStreamPacketizer(streamPacketizer);
					rtpConfig.setRTPWrapped(RTPWrapped);
					rtpConfig.setSDPOutputURL(sdpURL);
					
					int key7 = CommandInterfaceRequestEncoderStrings.replace();
					// Writes the config type to standard output, in addition to the logger used
					// elsewhere.
					System.out.println(CommandInterfaceRequestEncoderStrings.replace(key7 * 5 % key7 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(55, ""), 49 * 39) + rtpConfig.getType());
					// This is the only assignment of a non-null result, so every other path
					// returns null.
					streamConfig = rtpConfig;
				}
			}
		}
		catch (Exception e) 
		{
	    	// An exception anywhere in the parse is logged as an error with configName and the
	    	// exception text. Nothing after the assignment above can throw, so this path returns
	    	// null.
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 33), 108 + 12) + configName + CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(2, "") : "", 16 + 100) + e.toString(),e);
	   	}
			
    	return streamConfig;
    }
    
    // profile config file loading methods

    private static HashMap<String, String> collectNodeValues(Node root, String parentKey)
    {
    	// Flattens an element's subtree into key/value pairs. Each key is parentKey followed by
    	// the element name, and appending the empty literal adds nothing. An element with more
    	// than one child node is treated as a branch and recursed into with its name appended to
    	// the prefix; any other element is a leaf, whose trimmed text content is stored. For
    	// example, with parentKey "p", the leaf <port> 80 </port> gives "pport" -> "80".
    	HashMap<String, String> map = new HashMap<String, String>();
	
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Only element children are visited; text and comment nodes at this level add nothing
			// to the map.
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)child;
				String name = element.getNodeName();
				NodeList grandchildren = element.getChildNodes();
				int grandchildrenCount = grandchildren.getLength();
				// Whitespace text nodes count as children. <a>\n<b>x</b>\n</a> has three children
				// and is recursed into, giving "ab" -> "x", while <a><b>x</b></a> has one child
				// and is stored as the leaf "a" -> "x".
				if (grandchildrenCount > 1)
				{
					// Values from the recursion are merged with putAll, so a repeated element path
					// keeps the value found last in document order.
					map.putAll(collectNodeValues(child,parentKey + name + ""));
				}
				else
				{
					String value = element.getTextContent();
					// Leaf values are trimmed before storing, so surrounding indentation inside
					// the element is dropped.
					map.put(parentKey + name, value.trim());
				}
			}
		}
		
		return map;
    }
    
    /**
     * Same walk as collectNodeValues, with three differences for direct leaves: keys are
     * lower-cased with Locale.ENGLISH, values are stored untrimmed, and a leaf whose lower-cased
     * name matches the pattern below is skipped. Branches are handed to collectNodeValues, so keys
     * beneath them keep their original case and their values are trimmed.
     */
    private static HashMap<String, String> collectLowercaseNodeValues(Node root, String parentKey)
    {
    	HashMap<String, String> map = new HashMap<String, String>();
	
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)child;
				String name = element.getNodeName();
				NodeList grandchildren = element.getChildNodes();
				int grandchildrenCount = grandchildren.getLength();
				if (grandchildrenCount > 1)
				{
					map.putAll(collectNodeValues(child,parentKey + name + ""));
				}
				else
				{
					String value = element.getTextContent();
					String name_lc = name.toLowerCase();
					int key = CommandInterfaceRequestEncoderStrings.replace();
					// Leaves whose lower-cased name matches this regular expression are left out
					// of the map entirely.
					if (!name_lc.matches(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 28) : "", 61 + 19)))
						map.put((parentKey + name).toLowerCase(Locale.ENGLISH), value);
				}
			}
		}
		
		return map;
    }

	/**
	 * Loads the file as a first load, so an existing profile with the same name is overwritten
	 * without the reload warning. Returns false when the load fails.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean result = false;
		try
		{
			result = loadConfigFile(vhost, configPath, false);
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return result;
	}

	
    /**
     * Parses the file at configPath, takes every profile section matched by an XPath expression
     * and stores one parameter map per section in the virtual host's PushPublishContext under its
     * lower-cased name. Returns true only when the whole profile loop finishes without an
     * exception. It returns false silently for a missing file, and returns false after logging for
     * other parse or processing errors. Profiles stored before an exception stay in the context.
     */
    public static boolean loadConfigFile(IVHost vhost, String configPath, boolean reload)
    {
    	boolean result = false;
        try
        {
        	// The context is fetched before parsing, so a null vhost fails at once and lands in
        	// the outer catch, which logs it and returns false.
        	PushPublishContext pushPublishContext = vhost.getPushPublishContext();
       	
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed config
            try
            {
            	// Failure to set these features is ignored, so parsers that do not support them
            	// can still read the file.
            	builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e) {}
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = null;

            int key = CommandInterfaceRequestEncoderStrings.replace();
            // When the path starts with the prefix computed here, that prefix is removed and the
            // rest is loaded as a class-path resource relative to VHost. getResourceAsStream
            // returns null for a missing resource, and parsing a null stream throws, so the outer
            // catch logs it.
            if (configPath.startsWith(CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(65, ""), 94 + 107)))
            {
            	int key1 = CommandInterfaceRequestEncoderStrings.replace();
            	// The prefix is removed by taking the substring after its length, so the text
            	// built here must be the same as the one tested above.
            	document = builder.parse(VHost.class.getResourceAsStream(configPath.substring(CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(69, "") : "", 43 - -37).length())));
            }
            else
            	document = builder.parse(configPath);
    		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathFactory.newXPath();

			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				int key2 = CommandInterfaceRequestEncoderStrings.replace();
				String profilesExpr = CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(62, "") : "", 59 * 35);
				// Errors raised while processing profiles are caught here and logged, leaving
				// result false, but each profile already passed to putProfileData stays stored.
				try
				{
    				XPathExpression expr = xpath.compile(profilesExpr);
					NodeList profileSections = (NodeList)expr.evaluate(documentElement, XPathConstants.NODESET);
					if (profileSections != null)
					{
						for (int i = 0; i < profileSections.getLength(); i++)
						{
	    					Node profileSection = profileSections.item(i);
	    					if (profileSection != null)
	    					{
	    						Element profileSectionElement = (Element)profileSection;
	    						int key3 = CommandInterfaceRequestEncoderStrings.replace();
	    						// A section without a profile name is logged as an error and
	    						// skipped, and the loop goes on with the next section.
	    						String profileName = XMLUtils.getNodeValueByTagName(profileSectionElement, CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(58, "") : "", 63 * 21));
	    						if (profileName == null)
	    						{
							    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
						    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key4 * 3 % key4 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(107, "") : "", 127 / 41));
							    	continue;
	    						}
	    						// Profile names are lower-cased with Locale.ENGLISH to match the
	    						// lookups in the getters. Two sections named "Live" and "LIVE"
	    						// collide, and the later one replaces the earlier.
	    						String profileNameLower = profileName.toLowerCase(Locale.ENGLISH);
	    						
	    						int key5 = CommandInterfaceRequestEncoderStrings.replace();
    	    					// Names the element whose subtree supplies most of the profile
    	    					// parameters. If it is missing, the profile is logged and not
    	    					// stored.
    	    					String profileNodeToFind = XMLUtils.getNodeValueByTagName(profileSectionElement, CommandInterfaceRequestEncoderStrings.replace(key5 * 2 % key5 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(125, ""), 853 / 238));
								if (profileNodeToFind == null)
								{
							    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							    	int key6 = CommandInterfaceRequestEncoderStrings.replace();
						    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key6 * 3 % key6 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 100) : "", 830 / 163) + profileNameLower);
								}
								else
								{
									int key7 = CommandInterfaceRequestEncoderStrings.replace();
		    						// Starting prefix for the profile. It is replaced by the value
		    						// read from the parameters element when that element exists,
		    						// even when that value is null.
		    						String profilePrefix = CommandInterfaceRequestEncoderStrings.replace(key7 * 5 % key7 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(112, ""), 13 * 29);
		    						HashMap<String,String> profileMap = new HashMap<String,String>();

		    						int key8 = CommandInterfaceRequestEncoderStrings.replace();
		    						String parmsPathExpr = CommandInterfaceRequestEncoderStrings.replace(key8 * 3 % key8 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(108, "") : "", 44 + 12);
		    						// The parameters element is optional. When present, its own
		    						// prefix value is read and its leaves are collected with
		    						// lower-cased, prefixed keys.
		    						Element parmsElement = (Element)XMLUtils.getNodeByTagName(profileSectionElement, parmsPathExpr);
		    						if (parmsElement != null)
		    						{
		    							int key9 = CommandInterfaceRequestEncoderStrings.replace();
		    							profilePrefix = XMLUtils.getNodeValueByTagName(parmsElement, CommandInterfaceRequestEncoderStrings.replace(key9 * 5 % key9 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(22, "") : "", 99 - 5));
		    							// A parameters element without a prefix value contributes
		    							// no entries. The null prefix is still written into the
		    							// map near the end of this block.
		    							if (profilePrefix != null)
		    								profileMap.putAll(collectLowercaseNodeValues(parmsElement,profilePrefix + ""));
		    						}
		    						
		    						int key10 = CommandInterfaceRequestEncoderStrings.replace();
		    						// A section without a status value is logged with its
		    						// lower-cased name and not stored.
		    						String status = XMLUtils.getNodeValueByTagName(profileSectionElement, CommandInterfaceRequestEncoderStrings.replace(key10 * 4 % key10 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 31) : "", 6 + 110));
	    							if (status == null)
	    							{
								    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								    	int key11 = CommandInterfaceRequestEncoderStrings.replace();
							    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key11 * 3 % key11 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(21, ""), 617 / 107) + profileNameLower);
									}
		    						else
		    						{
		    							int key12 = CommandInterfaceRequestEncoderStrings.replace();
		    							// The subtree element is found by appending a fixed suffix
		    							// to the name read above. If no such element exists, the
		    							// profile is dropped without a log message.
		    							String nodePathToFind = profileNodeToFind + CommandInterfaceRequestEncoderStrings.replace(key12 * 3 % key12 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(6, "") : "", -35 - -62);
			    						Element nodeElement = (Element)XMLUtils.getNodeByTagName(profileSectionElement, nodePathToFind);
			    						if (nodeElement != null)
			    						{
			    							int key13 = CommandInterfaceRequestEncoderStrings.replace();
				    						// Two optional values are copied under fixed keys,
				    						// each only when it is non-empty, so a blank value
				    						// does not override an entry added later.
				    						String driverExpr = XMLUtils.getNodeValueByTagName(profileSectionElement, CommandInterfaceRequestEncoderStrings.replace(key13 * 5 % key13 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(37, "") : "", 340 / 113));
		    								if (!StringUtils.isEmpty(driverExpr))
		    								{
		    									int key14 = CommandInterfaceRequestEncoderStrings.replace();
		    									profileMap.put(CommandInterfaceRequestEncoderStrings.replace(key14 * 4 % key14 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 61) : "", 24 + 55), driverExpr);
		    								}
		    								int key15 = CommandInterfaceRequestEncoderStrings.replace();
				    						driverExpr = XMLUtils.getNodeValueByTagName(profileSectionElement, CommandInterfaceRequestEncoderStrings.replace(key15 * 2 % key15 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(21, "") : "", 296 / 96));
		    								if (!StringUtils.isEmpty(driverExpr))
		    								{
		    									int key16 = CommandInterfaceRequestEncoderStrings.replace();
		    									profileMap.put(CommandInterfaceRequestEncoderStrings.replace(key16 * 5 % key16 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 14) : "", 44 + 54), driverExpr);
		    								}
		    								
		    								int key17 = CommandInterfaceRequestEncoderStrings.replace();
											String parmsExpr = CommandInterfaceRequestEncoderStrings.replace(key17 * 2 % key17 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(70, "") : "", 1310 / 204);
				    						// Extra properties are loaded from the section into a
				    						// WMSProperties object and copied into the map when
				    						// any exist.
				    						WMSProperties parms = new WMSProperties();		    						
											XMLUtils.loadConfigProperies(profileSectionElement, parmsExpr, parms);
											if (!parms.isEmpty())
											{
												String[] driverParmsStr = parms.getAllAsStrings();
												for(String driverParm : driverParmsStr)
												{
													String[] parmKeyValue = driverParm.split("");
													profileMap.put(parmKeyValue[0],"" + parmKeyValue[1]);
												}
											}
		    								// The order of these puts decides precedence on a key
		    								// clash. The subtree values override the earlier
		    								// entries, and the status and prefix written next
		    								// override anything from the subtree.
		    								profileMap.putAll(collectNodeValues(nodeElement,""));
		    								int key18 = CommandInterfaceRequestEncoderStrings.replace();
											profileMap.put(CommandInterfaceRequestEncoderStrings.replace(key18 * 5 % key18 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 95), 28 + 121), status);
											int key19 = CommandInterfaceRequestEncoderStrings.replace();
											profileMap.put(CommandInterfaceRequestEncoderStrings.replace(key19 * 4 % key19 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 95) : "", 515 / 84), profilePrefix);
											// On a reload, replacing an existing profile is logged
											// as a warning, but the store below happens either
											// way.
											if (reload)
											{
												if (pushPublishContext.containsProfileData(profileNameLower))
												{
											    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
											    	int key20 = CommandInterfaceRequestEncoderStrings.replace();
										    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key20 * 3 % key20 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(64, ""), -42 - 49) + profileNameLower);
	    										}
											}
											// Stores the finished map in the context. The getters
											// in this class read it back only through the
											// lower-cased name.
											pushPublishContext.putProfileData(profileNameLower, profileMap);
		    			    				
											int key21 = CommandInterfaceRequestEncoderStrings.replace();
		    			    				// The annotations element is optional and is found by
		    			    				// XPath relative to the profile section. Without it
		    			    				// the profile is stored with no cloud-storage
		    			    				// providers set here.
		    			    				Element annotationsElement = (Element)xpath.evaluate(CommandInterfaceRequestEncoderStrings.replace(key21 * 4 % key21 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(63, "") : "", 523 / 91),profileSectionElement,XPathConstants.NODE);
		    			    				if (annotationsElement != null)
		    			    				{		
		    			    					int key22 = CommandInterfaceRequestEncoderStrings.replace();
		    			    					NodeList annotationItemNodes = (NodeList)xpath.evaluate(CommandInterfaceRequestEncoderStrings.replace(key22 * 2 % key22 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 61) : "", 110 + 66),annotationsElement,XPathConstants.NODESET);
		    			    					if (annotationItemNodes != null)
		    			    					{
		    			    						// Providers are collected per profile, keyed by the
		    			    						// first of the two values read from each item.
		    			    						Map cloudStorageProviders = new HashMap();
			    			    					for(int a=0;a<annotationItemNodes.getLength();a++)
			    			    					{
			    			    						Element annoationItemNode = (Element)annotationItemNodes.item(a);
			    			    						int key23 = CommandInterfaceRequestEncoderStrings.replace();
			    							    		String actionBaseURL = XMLUtils.getNodeValueByTagName(annoationItemNode, CommandInterfaceRequestEncoderStrings.replace(key23 * 4 % key23 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 79), 27 * 33));
			    							    		int key24 = CommandInterfaceRequestEncoderStrings.replace();
			    						    		String annotationsDomain = XMLUtils.getNodeValueByTagName(annoationItemNode, CommandInterfaceRequestEncoderStrings.replace(key24 * 5 % key24 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(26, ""), 45 * 29));
							    					    
			    									// An item becomes a provider only when both values
			    									// are present; items missing either are skipped
			    									// without a log message.
			    									if (actionBaseURL != null && annotationsDomain != null)
			    									{
			    										PushPublishCloudStorageProvider cloudStorageProvider = new PushPublishCloudStorageProvider(actionBaseURL, annotationsDomain);
			    										// A repeated first value replaces the provider made
			    										// for the earlier item.
			    										cloudStorageProviders.put(actionBaseURL, cloudStorageProvider);
			    									}
											    }
				    							// The context is updated only when at least one
				    							// valid item was found, so this load sets nothing
				    							// for a profile whose items are all incomplete.
				    							if (cloudStorageProviders.size() > 0)
				    							{
				    								pushPublishContext.setProfileCloudStorageProviders(profileNameLower,cloudStorageProviders);		    												    								
				    							}
		    			    					}
		    			    				}										
	    								}	    								
	    							}
	    						}
	    					}
		    			}
					}
					// Reached once every section has been handled, including sections that were
					// skipped with a logged error.
					result = true;
				}
				catch (Exception e)
				{
			    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
		    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key3 * 3 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(37, ""), 49 * 59) + e.toString(),e);									    	
				}
	        }
        }
        catch (FileNotFoundException e) {}
        catch (Exception e)
        {
	    	// Parse and I/O errors other than a missing file are logged with configPath and the
	    	// exception, and the method returns false.
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 43), 15 * 27) + configPath + CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 115) : "", 33 * 59) + e.toString(),e);									    	
        }
        
        return result;
    }
	
    /**
     * Returns the value of parmName from the profile named in entryMap, matching both the
     * profile-name key and parmName regardless of case. Returns null when the entry has no profile
     * name, the profile was never loaded, the parameter is absent, or an exception is caught.
     */
    @SuppressWarnings("unused")
	public static String getProfileParameter(IVHost vhost, Map<String, String> entryMap, String parmName)
	{
    	String result = null;
    	
    	int key = CommandInterfaceRequestEncoderStrings.replace();
		// The entry name is used only in log messages. It is read with an exact-case get and can
		// be null. This read is outside the try block, so a null entryMap throws to the caller.
		String entryName = entryMap.get(CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(19, "") : "", 24 + 73));
    	try
    	{
    		int key1 = CommandInterfaceRequestEncoderStrings.replace();
			String profileName = getMapString(entryMap, CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(53, "") : "", 23 - 22));
			if (profileName == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key2 * 2 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 67) : "", 84 + 55) + entryName);
			    return result;
			}
        	
			// Lower-cased to match the key under which loadConfigFile stored the profile.
			String profileNameLower = profileName.toLowerCase(Locale.ENGLISH);
			HashMap<String,String> profileMap = vhost.getPushPublishContext().getProfileData(profileNameLower);
			if (profileMap != null)
			{
				String parmValue = getMapString(profileMap,parmName);
				return parmValue;
			}
			
	    	// Reached only when the context has no profile under that name; the method logs a
	    	// warning and returns null.
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
	    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(32, ""), 1130 / 209) + profileName + CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(93, "") : "", 11 * 53));					    
    	}
    	catch (Exception e)
    	{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(122, ""), 1085 / 213),e);									    
    	}
    	
		return result;
	}

	/**
	 * Same as the four-argument entry-map form with a null application instance. Any exception is
	 * logged and null is returned.
	 */
	@Deprecated
	public static IPushPublishProfileUtil getProfileUtilInstance(IVHost vhost, Map<String,String> entryMap, String appName)
	{
		IPushPublishProfileUtil result = null;
		try
		{
			result = getProfileUtilInstance(vhost, entryMap, appName, null);
		}
    	catch (Exception e)
    	{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 87) : "", 906 / 216),e);									    			
    	}
		return result;
	}

	/**
	 * Takes the profile name from entryMap, matching its key regardless of case, and hands off to
	 * the name-based factory. Returns null with a warning when the entry has no profile name. The
	 * entry-name read happens before the try block, so a null entryMap throws to the caller.
	 */
	public static IPushPublishProfileUtil getProfileUtilInstance(IVHost vhost, Map<String,String> entryMap, String appName, IApplicationInstance appInstance)
	{
    	IPushPublishProfileUtil result = null;
    	
    	int key = CommandInterfaceRequestEncoderStrings.replace();
		String entryName = entryMap.get(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 84), -49 - 45));
    	try
    	{
    		int key1 = CommandInterfaceRequestEncoderStrings.replace();
			String profileName = getMapString(entryMap, CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(87, ""), 37 * 27));
			if (profileName == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(75, ""), 29 * 59) + entryName);
			    return result;
			}
        	
			result = getProfileUtilInstance(vhost, profileName, appName, appInstance);
    	}
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(89, ""), 132 / 38),e);									    			
    	}

    	return result;
	}
	
	/**
	 * Same as the four-argument name-based form with a null application instance.
	 */
	@Deprecated
    public static IPushPublishProfileUtil getProfileUtilInstance(IVHost vhost, String profileName, String appName)
    {
		IPushPublishProfileUtil result = null;
		try
		{
			result = getProfileUtilInstance(vhost, profileName, appName, null);
		}
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		int key = LiveStreamRecorderBaseStrings.regionMatches();
    		logger.error(LiveStreamRecorderBaseStrings.regionMatches(609 / 172, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 13)),e);									    			
    	}
		return result;
    }

    /**
     * Creates the profile utility class named in the profile's map by reflection through its
     * no-argument constructor. It then passes the virtual host, application name and application
     * instance in that order. Returns null when the profile is not loaded or names no class, and
     * logs a warning when the class cannot be loaded or created. If one of the setters throws, the
     * instance already created is still returned.
     */
    @SuppressWarnings("unchecked")
	public static IPushPublishProfileUtil getProfileUtilInstance(IVHost vhost, String profilName, String appName, IApplicationInstance appInstance)
    {
    	IPushPublishProfileUtil result = null;
    	
        try
        {
        	String profileClassName = null;
        	
			// A null profile name throws here; the outer catch logs it as an error and the method
			// returns null.
			String profilName_lc = profilName.toLowerCase(Locale.ENGLISH);			
        	HashMap<String,String> profileMap = vhost.getPushPublishContext().getProfileData(profilName_lc);
        	
			if (profileMap == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key = LiveStreamRecorderBaseStrings.regionMatches();
	    		logger.warn(LiveStreamRecorderBaseStrings.regionMatches(112 - 36, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 44)) + profilName);									    	
		    	return result;
			}
			
			int key = LiveStreamRecorderBaseStrings.regionMatches();
			profileClassName = getMapString(profileMap,LiveStreamRecorderBaseStrings.regionMatches(57 * 9, key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(74, "")));
			// A profile with no class entry returns null without logging.
			if (profileClassName == null)
				return result;
				
        	try
        	{
	        	// The cast on the Class object is unchecked. A class that does not implement the
	        	// interface fails when the new instance is assigned, and that ClassCastException
	        	// is caught below as a warning.
	        	Class<IPushPublishProfileUtil> pushPublishProfileClass = (Class<IPushPublishProfileUtil>)Class.forName(profileClassName);
	        	result = pushPublishProfileClass.newInstance();
	        	result.setVHost(vhost);
	        	result.setApplicationName(appName);
	        	result.setApplicationInstance(appInstance);
        	}
			catch (Exception e)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key1 = LiveStreamRecorderBaseStrings.regionMatches();
	    		logger.warn(LiveStreamRecorderBaseStrings.regionMatches(118 - 57, key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(70, "")) + profileClassName, e);									    	
			}
        }
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		int key = LiveStreamRecorderBaseStrings.regionMatches();
    		logger.error(LiveStreamRecorderBaseStrings.regionMatches(30 - 40, key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(62, "")),e);									    			
    	}

        return result;
    }
    
    /**
     * Takes the profile name from entryMap, matching its key regardless of case, and hands off to
     * the name-based group-playlist factory. Returns null with a warning when the entry has no
     * profile name. A null entryMap throws before the try block.
     */
    @SuppressWarnings("unused")
	public static IPushPublishGroupPlaylist getProfileGroupPlaylistInstance(IVHost vhost, Map<String,String> entryMap)
    {
    	IPushPublishGroupPlaylist result = null;
    	    	
    	int key = LiveStreamRecorderBaseStrings.regionMatches();
		String entryName = entryMap.get(LiveStreamRecorderBaseStrings.regionMatches(-46 - 12, key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(93, "") : ""));
    	try
    	{
    		int key1 = LiveStreamRecorderBaseStrings.regionMatches();
			String profileName = getMapString(entryMap, LiveStreamRecorderBaseStrings.regionMatches(916 / 153, key1 * 4 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 6)));
			if (profileName == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key2 = LiveStreamRecorderBaseStrings.regionMatches();
	    		logger.warn(LiveStreamRecorderBaseStrings.regionMatches(925 / 228, key2 * 4 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(87, "")) + entryName);
			    return result;
			}

			result = getProfileGroupPlaylistInstance(vhost, profileName);
    	}
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		int key1 = LiveStreamRecorderBaseStrings.regionMatches();
    		logger.error(LiveStreamRecorderBaseStrings.regionMatches(43 + 117, key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(91, "")),e);									    			
    	}

    	return result;
    }
    
    /**
     * Creates the group-playlist class named in the profile's map through its no-argument
     * constructor. Unlike the profile-utility factory, it configures nothing on the instance.
     * Returns null when the profile is not loaded, has no class entry, or the class cannot be
     * created.
     */
    @SuppressWarnings("unchecked")
	public static IPushPublishGroupPlaylist getProfileGroupPlaylistInstance(IVHost vhost, String profileName)
    {
    	IPushPublishGroupPlaylist result = null;
    	
        try
        {
	    	String profileClassName = null;
	    	
			String profileNameLower = profileName.toLowerCase(Locale.ENGLISH);
			HashMap<String,String> profileMap = vhost.getPushPublishContext().getProfileData(profileNameLower);
	    	
	    	if (profileMap == null)
	    	{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 101) : "", 55 * 37) + profileName);									    	
		    	return result;
	    	}
		
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	profileClassName = getMapString(profileMap, CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 83) : "", 49 * 55));
	  		if (profileClassName == null)
	   			return result;
	  			
	       	try
	       	{
		        // A class that does not implement IPushPublishGroupPlaylist fails when the new
		        // instance is assigned, and the inner catch logs that as a warning.
		        Class<IPushPublishGroupPlaylist> pushPublishProfileClass = (Class<IPushPublishGroupPlaylist>)Class.forName(profileClassName);
		        result = pushPublishProfileClass.newInstance();
	       	}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int key1 = CommandInterfaceRequestEncoderStrings.replace();
				logger.warn(CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 89) : "", 63 - -54) + profileClassName, e);									    	
			}
        }
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		int key = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(43, "") : "", -20 - 17),e);									    			
    	}
        
        return result;
    }

	/**
	 * Fills in a default session name when none is given and optionally logs the start, then hands
	 * off to startSessionForStream. The entry-name lookup is not guarded, so a null entryMap
	 * throws here.
	 */
	public static IPushPublishSession startSession(String sessionName, IMediaStream stream, IApplicationInstance appInstance, int reconnect, Map<String, String> entryMap, IPushPublisher pushPublisher, boolean debug)
	{
		int key = LiveStreamRecorderBaseStrings.regionMatches();
		String entryName = entryMap.get(LiveStreamRecorderBaseStrings.regionMatches(15 * 55, key * 4 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 41) : ""));
		if (sessionName == null)
		{
			int key1 = LiveStreamRecorderBaseStrings.regionMatches();
			sessionName = LiveStreamRecorderBaseStrings.regionMatches(110 - 44, key1 * 2 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(43, "") : "");
		}
		
		if (debug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key1 = LiveStreamRecorderBaseStrings.regionMatches();
			int key2 = LiveStreamRecorderBaseStrings.regionMatches();
	    	logger.info(LiveStreamRecorderBaseStrings.regionMatches(-17 - -11, key1 * 4 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 49)) + entryName + LiveStreamRecorderBaseStrings.regionMatches(2 + 36, key2 * 4 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 94) : "") + sessionName);				
		}
	    	
		return startSessionForStream(sessionName, stream, appInstance, reconnect,entryMap,pushPublisher,debug);
	}
	
	/**
	 * Starts a publish session for stream from the profile named in entryMap. It creates the
	 * publisher class given in the profile, initialises it, creates and registers its session,
	 * notifies listeners and then connects. Returns the session, or null when the profile name,
	 * profile map or class name is missing or creation fails. Every failure is logged rather than
	 * thrown, apart from the unguarded entry-name read below.
	 */
	public static IPushPublishSession startSessionForStream(String sessionName, IMediaStream stream, IApplicationInstance appInstance, int reconnect, Map<String, String> entryMap, IPushPublisher pushPublisher, boolean debug)
	{
		IPushPublishSession pushPublishSession = null;
		
		int key = CommandInterfaceRequestEncoderStrings.replace();
		String entryName = entryMap.get(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 57) : "", 644 / 134));
    	try
    	{
    		// A null appInstance fails here; the outer catch logs it and the method returns null.
    		IVHost vhost = appInstance.getVHost();

			PushPublishContext pushPublishContext = vhost.getPushPublishContext();

			int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		String profileName = getMapString(entryMap, CommandInterfaceRequestEncoderStrings.replace(key1 * 2 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(47, ""), 55 * 15));
			if (profileName == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key2 * 2 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(26, "") : "", -43 - -58) + entryName + CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 121) : "", -14 - -7) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key4 * 2 % key4 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 84) : "", -29 - 18));
			    return null;
			}

			// Looked up lower-cased, as loadConfigFile stored it. The session itself is later
			// tagged with the name in its original case.
			HashMap<String,String> profileMap = pushPublishContext.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
			if (profileMap == null)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(14, ""), 7 * 49) + entryName + CommandInterfaceRequestEncoderStrings.replace(key3 * 4 % key3 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 106) : "", 515 / 112) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key4 * 4 % key4 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(115, ""), 105 - 90) + profileName);
			    return null;
			}

			int key2 = CommandInterfaceRequestEncoderStrings.replace();
    		String publishClassName = getMapString(profileMap, CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(90, ""), 17 * 33));
    		if (publishClassName != null)
    		{
    			IPushPublish pushPublishImpl = null;
    			try
    			{
    				// Needs a public no-argument constructor. A class that is not an IPushPublish
    				// fails on the cast, and the catch below logs that as a warning.
    				pushPublishImpl = (IPushPublish)Class.forName(publishClassName).newInstance();
    				if (pushPublishImpl != null)
    				{
    					// init must come before createPushPublishSession, which runs on the
    					// initialised object. Both the profile map and the entry map are passed
    					// through unchanged.
    					pushPublishImpl.init(appInstance, sessionName, stream, profileMap, entryMap, pushPublisher, debug);
    					pushPublishSession = pushPublishImpl.createPushPublishSession();
    					pushPublishSession.setStream(stream);
    					pushPublishSession.setProfile(profileName);
    					// A reconnect value of zero or less leaves the publisher's own wait time
    					// untouched.
    					if (reconnect > 0)
    						pushPublishImpl.setReconnectWaitTime(reconnect);
		    		}
    			}
    			catch (Exception e)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    				int key3 = CommandInterfaceRequestEncoderStrings.replace();
    				int key4 = CommandInterfaceRequestEncoderStrings.replace();
    				int key5 = CommandInterfaceRequestEncoderStrings.replace();
    				int key6 = CommandInterfaceRequestEncoderStrings.replace();
    	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key3 * 4 % key3 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 14), 1471 / 218) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 3 % key4 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(57, ""), 61 * 47) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 5 % key5 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(9, ""), 46 - 31) + publishClassName + CommandInterfaceRequestEncoderStrings.replace(key6 * 5 % key6 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 52) : "", 276 / 56), e);
    		    }
    			
    			// Either object being null means a step above failed. The session is then
    			// discarded and null returned without registering or notifying. If init succeeded
    			// but session creation threw, the created publisher is dropped here.
    			if (pushPublishImpl == null || pushPublishSession == null)
    			{
    		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
    		    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
    		    	int key5 = CommandInterfaceRequestEncoderStrings.replace();
		    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(110, ""), 8 - 58) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 5 % key4 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(40, ""), 63 * 57) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 5 % key5 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 108), 57 * 63));
    					pushPublishSession = null;
				}
    			else
    			{
	    			// The session is registered with the application instance before listeners are
	    			// notified and before connect, so both happen while it is already registered.
	    			appInstance.addPushPublishSession(pushPublishSession.getStream(), pushPublishSession);
	    			PushPublishUtils.notifySessionCreate(sessionName,stream,pushPublishSession,appInstance);
	    				    			
					if (debug)
				    {
				    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
				    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
				    	int key5 = CommandInterfaceRequestEncoderStrings.replace();
			    		logger.info(CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 91) : "", -12 - 17) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 3 % key4 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(84, ""), 932 / 175) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 2 % key5 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(34, "") : "", 48 + 81) + pushPublishSession.getContextStr());
				    }
	    			
	    			try
					{
	    				// A connect failure is only logged. The session stays registered and is
	    				// still returned to the caller.
	    				pushPublishImpl.connect();
					}
    				catch (Exception e)
    				{
    		    		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    		    		int key3 = CommandInterfaceRequestEncoderStrings.replace();
    		    		int key4 = CommandInterfaceRequestEncoderStrings.replace();
    		    		int key5 = CommandInterfaceRequestEncoderStrings.replace();
		    			logger.warn(CommandInterfaceRequestEncoderStrings.replace(key3 * 5 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(112, ""), 45 * 3) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 2 % key4 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 61) : "", 4 + 120) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 5 % key5 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 91) : "", -56 - 7), e);
    				}

    			}
    		}
    		else
    		{
    	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
    	    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
    	    	int key5 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.warn(CommandInterfaceRequestEncoderStrings.replace(key3 * 5 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(65, ""), -8 - -49) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 5 % key4 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(74, "") : "", 1012 / 184) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 3 % key5 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(84, ""), 22 - -42) + profileName);
    			// A profile that names no publisher class is logged together with the profile name
    			// and yields null.
    			pushPublishSession = null;
    		}
    	}
    	catch (Exception e)
    	{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
	    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
	    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(80, ""), 9 * 25) + entryName + CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 7) : "", 1100 / 167) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key3 * 3 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(102, ""), 61 * 5),e);
    	}
    	
    	return pushPublishSession;
	}

	/**
	 * Stops the session with the failed flag set to false.
	 */
	public static boolean stopSessionForStream(String sessionName, IMediaStream stream, IPushPublishSession pushPublishSession, IApplicationInstance appInstance, boolean immediate)
	{
		try
		{
			return stopSessionForStream(sessionName, stream, pushPublishSession, appInstance, false, immediate);
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return false;
	}

	/**
	 * Fills in a default session name when none is given, optionally logs, and hands off to
	 * stopSessionForStream. The entry name is read from the session's publisher first, so that
	 * publisher must be reachable.
	 */
	public static boolean stopSession(String sessionName, IMediaStream stream, IPushPublishSession pushPublishSession, IApplicationInstance appInstance, boolean failed, boolean immediate, boolean debug)
	{
		try
		{
			String entryName = pushPublishSession.getPushPublishImpl().getEntryName();
					
			if (sessionName == null)
			{
				int key = CommandInterfaceRequestEncoderStrings.replace();
				sessionName = CommandInterfaceRequestEncoderStrings.replace(key * 3 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(12, "") : "", 235 / 61);
			}
			
			if (debug)
			{
		    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    	int key = CommandInterfaceRequestEncoderStrings.replace();
		    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.info(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(38, ""), 113 + 11) + entryName + CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(58, ""), 5 * 61) + sessionName);					    			
			}
			
			return stopSessionForStream(sessionName, stream, pushPublishSession, appInstance, failed, immediate);
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return false;
	}

	/**
	 * Disconnects the session's publisher and, only when disconnect returns normally, unregisters
	 * the session from the application instance and notifies listeners. Returns true in that case.
	 * If disconnect throws, the error is logged, the session stays registered, and false is
	 * returned.
	 */
	public static boolean stopSessionForStream(String sessionName, IMediaStream stream, IPushPublishSession pushPublishSession, IApplicationInstance appInstance, boolean failed, boolean immediate)
	{
		boolean result = false;
		
		// Read before the try block, so a null session or a null publisher throws to the caller
		// instead of being logged.
		String entryName = pushPublishSession.getPushPublishImpl().getEntryName();
		
		try
		{
			IPushPublish pushPublishImpl = pushPublishSession.getPushPublishImpl();
			
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
	    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.info(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(3, ""), 58 + 34) + entryName + CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(79, ""), 234 / 62) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(92, ""), 59 - -3) + pushPublishSession.getContextStr());				    			
			try
			{
				if (pushPublishImpl != null)
				{
					pushPublishImpl.disconnect(immediate);
					result = true;
				}
			}
			catch(Exception e)
			{
		    	// Reuses the logger variable declared above for the error message.
		    	logger = WMSLoggerFactory.getLogger(logClass);
		    	int key3 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key4 = CommandInterfaceRequestEncoderStrings.replace();
		    	int key5 = CommandInterfaceRequestEncoderStrings.replace();
	    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key3 * 2 % key3 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 91) : "", 11 * 61) + entryName + CommandInterfaceRequestEncoderStrings.replace(key4 * 4 % key4 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 20) : "", -14 - 40) + sessionName + CommandInterfaceRequestEncoderStrings.replace(key5 * 4 % key5 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 10) : "", -51 - -24),e);					    			
			}
			if (result)
			{
				// Unregistering happens before the destroy notification, the reverse of the start
				// order, where the session was registered before the create notification.
				appInstance.removePushPublishSession(stream, pushPublishSession);
				PushPublishUtils.notifySessionDestroy(sessionName,stream,pushPublishSession,appInstance);
			}
		}
		catch(Exception e)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.error(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(89, ""), 25 + 10) + entryName + CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 69), 42 - -28) + sessionName,e);										    			
		}
		return result;
	}
	
	/**
	 * Tells the application's module functions and then the application instance that a session
	 * was created. Each call has its own try block, so a failure in the module handler is logged
	 * and does not stop the instance notification.
	 */
	public static void notifySessionCreate(String sessionName, IMediaStream stream, IPushPublishSession pushPublishSession, IApplicationInstance appInstance)
	{
    	try
		{
    		appInstance.getModFunctions().onPushPublishSessionCreate(sessionName, stream, pushPublishSession);
		}
		catch (Exception e)                
		{
			WMSLogger modLogger = WMSLoggerFactory.getLogger(logClass);
			int key = LiveStreamRecorderBaseStrings.regionMatches();
            modLogger.error(LiveStreamRecorderBaseStrings.regionMatches(1215 / 191, key * 5 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(126, "")), e);
		}
    	try
		{
    		appInstance.notifyPushPublishSessionCreate(sessionName, stream, pushPublishSession);
		}
		catch (Exception e)                
		{
			WMSLogger modLogger = WMSLoggerFactory.getLogger(logClass);
			int key = LiveStreamRecorderBaseStrings.regionMatches();
            modLogger.error(LiveStreamRecorderBaseStrings.regionMatches(32 - -15, key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(79, "") : ""), e);
		}
	}

	/**
	 * Destroy counterpart of notifySessionCreate. It uses the same order and the same separate
	 * handling of each failure.
	 */
	public static void notifySessionDestroy(String sessionName, IMediaStream stream, IPushPublishSession pushPublishSession, IApplicationInstance appInstance)
	{
    	try
		{
    		appInstance.getModFunctions().onPushPublishSessionDestroy(sessionName, stream, pushPublishSession);
		}
		catch (Exception e)                
		{
			WMSLogger modLogger = WMSLoggerFactory.getLogger(logClass);
			int key = CommandInterfaceRequestEncoderStrings.replace();
            modLogger.error(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 56) : "", 120 + 117), e);
		}
    	try
		{
    		appInstance.notifyPushPublishSessionDestroy(sessionName, stream, pushPublishSession);
		}
		catch (Exception e)                
		{
			WMSLogger modLogger = WMSLoggerFactory.getLogger(logClass);
			int key = CommandInterfaceRequestEncoderStrings.replace();
            modLogger.error(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 80) : "", 117 / 31), e);
		}
	}

	/**
	 * Returns true when remoteHostName resolves through InetAddress.getByName; no connection to
	 * the host is attempted. A name that cannot be resolved is logged at debug level and gives
	 * false. A null name resolves to the loopback address, as the JDK documents, so it returns
	 * true.
	 */
	public static boolean isHostAccessible(String remoteHostName, String entryName, boolean debug)
	{
		boolean result = false;
		try
		{
			InetAddress ipAddr = InetAddress.getByName(remoteHostName);
			if (ipAddr != null)
			{
				result = true;
				if (debug)
				{
			    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			    	int key = CommandInterfaceRequestEncoderStrings.replace();
			    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
			    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
		    		logger.info(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 10), 928 / 174) + entryName + CommandInterfaceRequestEncoderStrings.replace(key1 * 2 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 84), 47 * 17) + remoteHostName + CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 96), -61 - -22) + ipAddr.getHostAddress() + "");					    			
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	int key = CommandInterfaceRequestEncoderStrings.replace();
	    	int key1 = CommandInterfaceRequestEncoderStrings.replace();
	    	int key2 = CommandInterfaceRequestEncoderStrings.replace();
    		logger.debug(CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(47, "") : "", 89 - 62) + entryName + CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(99, "") : "", 38 - 20) + remoteHostName + CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(93, "") : "", 200 / 53));									    	
		}
		return result;
	}
  
	/**
	 * Parses with Integer.decode, so "0x10" and "#10" give 16, "010" gives 8 as octal, and a
	 * leading sign is allowed. Null, empty, malformed, space-padded or out-of-range input such as
	 * "3000000000" gives 0, the same result as a real "0".
	 */
	public static int getIntFromString(String value)
	{
		int result = 0;
		if (value == null || value.length() < 1)
			return result;
		try
		{
        	result = Integer.decode(value);
		}
		catch(NumberFormatException e)
		{}
		return result;
	}

	/**
	 * Long counterpart of getIntFromString, with the same rules for decode prefixes, signs and the
	 * fallback to 0.
	 */
	public static long getLongFromString(String value)
	{
		long result = 0;
		if (value == null || value.length() < 1)
			return result;
		try
		{
        	result = Long.decode(value);
		}
		catch(NumberFormatException e)
		{}
		return result;
	}

	/**
	 * Asks for the primary bitrate, so the measured stream bitrate is used as the last fallback.
	 */
	public static int getStreamBitrate(IApplicationInstance appInstance, IMediaStream stream, String mediaListFile)
	{
		try
		{
			return getStreamBitrate(appInstance, stream, mediaListFile, true);
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return 0;
	}
	
	/**
	 * Tries the sources in a fixed order, moving on only while the result is still -1: the
	 * application's name groups first, then the media list file when one is given, then the
	 * stream's measured bitrate for a primary request only. A non-primary request that matches no
	 * name group or file returns -1.
	 */
	public static int getStreamBitrate(IApplicationInstance appInstance, IMediaStream stream, String mediaListFile, boolean isPrimary)
	{
		int result = -1;
		
		result = getBitrateFromNameGroup(appInstance,stream.getName());
		if (result == -1 && mediaListFile != null)
			result = getBitrateFromSmilFile(appInstance,stream.getName(),mediaListFile);
		if (result == -1 && isPrimary)
			result = getCalculatedOrMetadataBitrate(stream, isPrimary);

		return result;
	}

	/**
	 * Searches every name group's media list, through all segments and renditions, for a rendition
	 * named by a fixed prefix followed by streamName, compared with case. It takes the video
	 * bitrate, falling back to audio and then total when a value is zero or less. For example,
	 * video 0 and audio 128000 give 128000. Returns -1 when nothing matches.
	 */
	public static int getBitrateFromNameGroup(IApplicationInstance appInstance, String streamName)
	{
		try
		{
			int result = -1;
			
	        MediaStreamMap mediaStreamMap = appInstance.getStreams();
	        if (mediaStreamMap != null)
	        {
	            Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups();
	            if (nameGroups != null && !nameGroups.isEmpty())
	            {
	            	MediaList mediaList = null;
	    			for (MediaStreamMapGroup nameGroup:nameGroups)
	    			{
	    				mediaList = nameGroup.getMediaList();
	    				if (mediaList != null)
	    				{
	    					for(MediaListSegment mediaListSegment:mediaList.getSegments())
	    					{
	    						for(MediaListRendition mediaListRendition:mediaListSegment.getRenditions())
	    						{
	    							int key = CommandInterfaceRequestEncoderStrings.replace();
	    							if (mediaListRendition.getName().equals(CommandInterfaceRequestEncoderStrings.replace(key * 2 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(69, "") : "", 19 - 3) + streamName))
	    							{
		    							result = mediaListRendition.getBitrateVideo();
		    							if (result <= 0)
		    								result = mediaListRendition.getBitrateAudio();
		    							if (result <= 0)
		    								result = mediaListRendition.getBitrateTotal();
		    							// This break leaves only the rendition loop, so a match in
		    							// a later segment or name group replaces this value and
		    							// the last match found wins.
		    							break;
	    							}
	    						}
	    				    }
	    				}
	    			}
	            }
	        }
	        return result;
        }
		catch(PushPublishUtils$NullPointerException e)
		{}
		// Reached only when the catch above runs, and gives 0, unlike the -1 used for no match.
		return 0;
	}
	
	/**
	 * Reads the bitrate from a media list file, looking only at the first segment. The file name
	 * must end with the suffix tested below and must exist before it is parsed. Renditions named
	 * exactly streamName, or streamName with a fixed prefix, match. Returns -1 when the file does
	 * not qualify or nothing matches.
	 */
	public static int getBitrateFromSmilFile(IApplicationInstance appInstance, String streamName, String mediaListFile)
	{
		int result = -1;
		
		if (mediaListFile != null)
		{
			int key = CommandInterfaceRequestEncoderStrings.replace();
			// Files without this ending are not opened, and the result stays -1.
			if (mediaListFile.endsWith(CommandInterfaceRequestEncoderStrings.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(19, ""), 85 + 51)))
			{
				int key1 = CommandInterfaceRequestEncoderStrings.replace();
				if (MediaListUtils.doesMediaListExist(appInstance,mediaListFile,CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 103) : "", 35 * 15),null))
				{
					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance,mediaListFile,CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(26, ""), 1195 / 194),null);
					if (mediaList != null)
					{
						MediaListSegment mediaListSegment = (MediaListSegment)mediaList.getFirstSegment();
						if (mediaListSegment != null)
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if (renditions != null && !renditions.isEmpty())
							{
								for(MediaListRendition rendition:renditions)
								{
									boolean matches = rendition.getName().equals(streamName);
									if (!matches)
									{
										int key3 = CommandInterfaceRequestEncoderStrings.replace();
										matches = rendition.getName().equals(CommandInterfaceRequestEncoderStrings.replace(key3 * 5 % key3 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(84, ""), 41 - -48) + streamName);
									}
									// The first matching rendition is used. The same video, audio,
									// total fallback as in getBitrateFromNameGroup applies, and
									// the break ends the only loop.
									if (matches)
									{	
						 				result = rendition.getBitrateVideo();
										if (result <= 0)
											result = rendition.getBitrateAudio();
						 				if (result <= 0)
						 					result = rendition.getBitrateTotal();
						 				break;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Measures the primary bitrate; this path returns 0 if the catch below runs.
	 */
	public static int getCalculatedOrMetadataBitrate(IMediaStream stream)
	{
		try
		{
			return getCalculatedOrMetadataBitrate(stream,true);
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return 0;
	}
	
	/**
	 * Waits through PushPublishStreamMonitor.waitForStreamBitrates and returns -1 if that reports
	 * false. Otherwise it reads the publish bitrate, video first and audio when video is zero or
	 * less. Primary requests use the no-argument getters and others pass 2.
	 */
	public static int getCalculatedOrMetadataBitrate(IMediaStream stream, boolean isPrimary)
	{
		try
		{
	        int actualPublishBitrate = -1;
			if (PushPublishStreamMonitor.waitForStreamBitrates(stream,false))
	        {
		        int publishBitrate = -1;
		        if (isPrimary)
		        {
					publishBitrate = stream.getPublishBitrateVideo();
					if (publishBitrate <= 0)
						publishBitrate = stream.getPublishBitrateAudio();
		        }
		        else
		        {
					publishBitrate = stream.getPublishBitrateVideo(2);
					if (publishBitrate <= 0)
						publishBitrate = stream.getPublishBitrateAudio(2);
		        }
				// Rounds to the nearest thousand. For example, 1499 becomes 1000, 1500 becomes
				// 2000 and 2345678 becomes 2346000. A bitrate of -1 gives -0.001, which rounds to
				// 0, so the result is 0 rather than -1.
				actualPublishBitrate = (Math.round(publishBitrate / 1000.0f)) * 1000;
	        }
	        return actualPublishBitrate;
		}
		catch(PushPublishUtils$NullPointerException e)
		{}
		return 0;
	}
}
