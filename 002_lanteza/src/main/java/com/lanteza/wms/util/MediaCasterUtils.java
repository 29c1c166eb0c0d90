/*
 * Resolves stream names through alias files kept in an application's stream storage folder, and
 * loads media caster definitions from an XML config into a virtual host. The three alias handlers
 * share one shape. When the alias ends with their suffix, they build a path under the storage
 * folder and use isInStorageFolder to check that the path stays inside it. They then read the
 * first usable line (or, for stream aliases, a run of lines), and return the input alias
 * otherwise. loadConfigFile parses the file, applies caster settings, then calls
 * loadMediaCasterList, which calls loadMediaCaster once per matched element and stores each result
 * in the vhost's definition map.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Returns the first qualifying line of the alias file, or the alias unchanged when the suffix
	 * does not match, the file is outside the storage folder or missing, no line qualifies, or
	 * reading fails. A null alias makes toLowerCase throw inside the try, so the error is logged
	 * and null is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String alias)
	{
		BufferedReader streamsReader = null;

		String finalAlias = alias;
		
		try
		{
			if (alias.toLowerCase().endsWith(Base64.endsWith(1246 / 193, "")))
			{
				boolean foundMatch = false;
				// The storage path is joined directly to the alias, so the alias may carry
				// relative parts such as '..'; the folder check below rejects any result that
				// resolves outside the storage folder.
				String filePath = appInstance.getStreamStoragePath()+""+alias;
				File streamsFile = new File(filePath);

				if (isInStorageFolder(appInstance.getStreamStoragePath(), streamsFile) && streamsFile.exists())
				{
					streamsReader = new BufferedReader(new FileReader(streamsFile));

					String line;

					while((line = streamsReader.readLine()) != null)
					{
						line = line.trim();

						// Empty lines after trimming are skipped, as are lines rejected by the
						// prefix test; the first line that passes both ends the search.
						if (line.startsWith("") || line.length() == 0)
							continue;


						finalAlias = line;
						foundMatch = true;
						break;
					}

					// close the alias file
					streamsReader.close();
					// Nulling the reader after the normal close tells the cleanup block below that
					// nothing is left open.
					streamsReader = null;

					if (!foundMatch)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.concat("", 51 * 59)+alias+Base64.endsWith(9 * 23, "")+filePath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(1556 / 236, "")+alias+Base64.endsWith(5 * 63, "")+e.toString());
		}

		// close the reader
		if (streamsReader != null)
		{
            // The reader is still set here only when an exception was thrown between opening and
            // the normal close, for example by readLine; a failure of this second close is only
            // logged, and the alias found so far is still returned.
            try
            {
            	streamsReader.close();
            }
            catch (Exception e)
            {
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 53 * 51)+alias+JSON.concat("", -26 - -18)+e.toString());
            }
            streamsReader = null;		  			
		}
		
		return finalAlias;
	}


	/**
	 * Works like handlePlayAliasFile but can return several lines: when the first qualifying line
	 * starts with the marker, every later qualifying line is appended as well. Otherwise only the
	 * first qualifying line is used.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String alias)
	{
		BufferedReader streamsReader = null;

		String finalAlias = alias;
		
		try
		{
			if (alias.toLowerCase().endsWith(Base64.endsWith(16 - 49, "")))
			{
				boolean foundMatch = false;
				String filePath = appInstance.getStreamStoragePath()+""+alias;
				File streamsFile = new File(filePath);

				if (isInStorageFolder(appInstance.getStreamStoragePath(), streamsFile) && streamsFile.exists())
				{
					streamsReader = new BufferedReader(new FileReader(streamsFile));

					String line;
					boolean isSDP = false;
					// Trimmed lines are appended with no separator, so a multi-line result is one
					// string with the lines run together; lines 'a' then 'b' give 'ab'.
					StringBuilder aliasData = new StringBuilder();


					while((line = streamsReader.readLine()) != null)
					{
						line = line.trim();

						if (line.startsWith("") || line.length() == 0)
							continue;


						if(line.trim().startsWith(""))
							isSDP = true;
						
						foundMatch = true;
						aliasData.append(line);
						// The loop breaks after the first qualifying line unless that line set the
						// flag, and the flag never resets, so a marker on the first line means
						// reading continues to the end of the file.
						if(!isSDP)
							break;
					}

					// close the alias file
					streamsReader.close();
					streamsReader = null;

					// finalAlias is replaced only when at least one line was collected; otherwise
					// the input alias is kept and the warning names the file.
					if (!foundMatch)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.concat("", 110 + 92)+alias+JSON.concat("", 1321 / 250)+filePath);
					else
						finalAlias = aliasData.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(43 * 3, "")+alias+JSON.concat("", 3 + 112)+e.toString());
		}

		// close the reader
		if (streamsReader != null)
		{
            try
            {
            	streamsReader.close();
            }
            catch (Exception e)
            {
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(31 * 17, "")+alias+JSON.concat("", 57 * 17)+e.toString());
            }
            streamsReader = null;
		}
		
		return finalAlias;
	}


	/**
	 * Same lookup as handlePlayAliasFile for its own suffix: the first qualifying line wins, and
	 * the input alias is returned on any miss or error.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String alias)
	{
		BufferedReader streamsReader = null;

		String finalAlias = alias;
		
		try
		{
			if (alias.toLowerCase().endsWith(JSON.concat("", 641 / 155)))
			{
				boolean foundMatch = false;
				String filePath = appInstance.getStreamStoragePath()+""+alias;
				File streamsFile = new File(filePath);

				if (isInStorageFolder(appInstance.getStreamStoragePath(), streamsFile) && streamsFile.exists())
				{
					streamsReader = new BufferedReader(new FileReader(streamsFile));

					String line;

					while((line = streamsReader.readLine()) != null)
					{
						line = line.trim();

						if (line.startsWith("") || line.length() == 0)
							continue;


						finalAlias = line;
						foundMatch = true;
						break;
					}

					// close the alias file
					streamsReader.close();
					streamsReader = null;

					if (!foundMatch)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith(101 + 16, "")+alias+Base64.endsWith(8 - 6, "")+filePath);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(17 * 19, "")+alias+Base64.endsWith(11 - 6, "")+e.toString());
		}

		// close the reader
		if (streamsReader != null)
		{
            try
            {
            	streamsReader.close();
            }
            catch (Exception e)
            {
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(2 + 113, "")+alias+JSON.concat("", 37 * 39)+e.toString());
            }
            streamsReader = null;		  			
		}
		
		return finalAlias;
	}

	private static boolean isInStorageFolder(String storagePath, File file)
	{
		// Both sides are made absolute and normalized so '.' and '..' segments are resolved before
		// comparing; a null storage path becomes empty, which resolves to the current working
		// directory.
		Path base = Paths.get(storagePath == null ? "" : storagePath).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, not characters: with base /data/content,
		// /data/content/a passes, while /data/contentX/a and /data/content/../a (normalized to
		// /data/a) fail.
		return target.startsWith(base);
	}

	/**
	 * Returns null when any of the first three looked-up children is missing. Optional timeout and
	 * keep-alive values that fail to parse are logged and skipped, leaving the item's own
	 * defaults. An exception after construction, such as a cast failure on the description node,
	 * is logged and the partly filled item is returned rather than null.
	 */
	public static MediaCasterItem loadMediaCaster(Element mcasterElement)
	{
		MediaCasterItem mediaCaster = null;

        try
        {
			Node streamReaderNameNode = XMLUtils.getNodeByTagName(mcasterElement, JSON.concat("", 290 / 82));
			Node destHostNode = XMLUtils.getNodeByTagName(mcasterElement, Base64.endsWith(1246 / 229, ""));
			Node destPortNode = XMLUtils.getNodeByTagName(mcasterElement, Base64.endsWith(-7 - 35, ""));				
			Node socketTimeoutNode = XMLUtils.getNodeByTagName(mcasterElement, JSON.concat("", 664 / 178));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mcasterElement, Base64.endsWith(29 - -19, ""));
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// The properties expression is evaluated relative to mcasterElement, not the document
			// root.
			XPathExpression propertiesXpath = xPath.compile(JSON.concat("", 59 * 61));
			
			if (streamReaderNameNode == null || destHostNode == null || destPortNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(1500 / 241, ""));
				return mediaCaster;
			}
			
			String mediaCasterDefName = XMLUtils.getNodeValue(streamReaderNameNode);
			String streamNameOut = XMLUtils.getNodeValue(destHostNode);
			String streamTypeOut = XMLUtils.getNodeValue(destPortNode);

			mediaCaster = new MediaCasterItem(mediaCasterDefName, streamNameOut, streamTypeOut);
			
			if (socketTimeoutNode != null)
			{
				String connectionTimeoutVal = XMLUtils.getNodeValue(socketTimeoutNode);
				try
				{
					// Integer.parseInt throws on null, blank or non-numeric text and on values
					// outside int range; the inner catch keeps one bad value from discarding the
					// whole caster.
					mediaCaster.setConnectionTimeout(Integer.parseInt(connectionTimeoutVal));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(83 + 100, "")+e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String keepAliveTimeVal = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					mediaCaster.setKeepAliveTime(Integer.parseInt(keepAliveTimeVal));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(-6 - -13, "")+e.toString());
				}
			}			
	
			
			Element descriptionElem = (Element) XMLUtils.getNodeByTagName(mcasterElement, Base64.endsWith(49 * 35, ""));
			if (descriptionElem != null)
				mediaCaster.setDescription(XMLUtils.getNodeValue(descriptionElem));

			WMSProperties mediaCasterProps = mediaCaster.getProperties();
			
			// Matched property nodes are loaded into the object returned by getProperties, so the
			// returned item carries them.
			NodeList propsNodeList = (NodeList)propertiesXpath.evaluate(mcasterElement, XPathConstants.NODESET);	
			if (propsNodeList != null)
				XMLUtils.loadConfigProperies(propsNodeList, mediaCasterProps);
						
			// List this caster
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());									

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(1346 / 198, "")+e.toString());
            e.printStackTrace();
        }
        return mediaCaster;
	}	  
	
	/**
	 * Evaluates the caller's XPath against parentElement and puts every non-null caster into the
	 * vhost's definition map, keyed by its name.
	 */
	public static void loadMediaCasterList(Element parentElement, String mediaCasterEntriesXpath, IVHost vhost)
	{
		try
		{
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression mcasterExpr = xPath.compile(mediaCasterEntriesXpath); 
	        
	        NodeList mcasterList = (NodeList) mcasterExpr.evaluate(parentElement, XPathConstants.NODESET);
	        	        
	        if (mcasterList != null)
	        {
	        	for(int x=0;x<mcasterList.getLength();x++)
	        	{
	        		// Each match is cast to Element; a match of another node type throws, and the
	        		// outer catch then ends the loop, so later entries are not loaded while
	        		// earlier ones stay registered.
	        		Element mcasterElement = (Element) mcasterList.item(x);
	        		MediaCasterItem mediaCaster = loadMediaCaster(mcasterElement);
	        		// misconfigured entries are skipped
	        		if (mediaCaster != null)
	        			vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);	        			        		
	        	}
	        }
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 63 * 41)+e.toString());
            e.printStackTrace();
        }

	}
	  
	/**
	 * Applies the file in order: processor count, optional host-port block, then the caster list.
	 * Any exception is logged and skips the remaining steps, while settings applied before it stay
	 * in place.
	 */
	public static void loadConfigFile(IVHost vhost,String confFilePath)
	{		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.concat("", 23 * 7)+confFilePath);

        try
        {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();      		
			// This overload of parse treats its argument as a URI string.
			Document doc = builder.parse(confFilePath);
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xPath = xFactory.newXPath();	
			Element root = null;
			
	        if (doc != null)
	        {
	            root = doc.getDocumentElement();
	            MediaCasterSettings msettings = vhost.getMediaCasterSettings();
	            
	        	// The current processor count is passed as the fallback value for the lookup.
	        	msettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xPath,Base64.endsWith(761 / 145, ""),root,msettings.getMediaCasterProcessorCount()));
	        	
	        	XPathExpression hostPortExprs = xPath.compile(JSON.concat("", 55 * 19));	        	
				// XPathConstants.NODE yields only the first match; with no match the host-port
				// settings are left as they were.
				Node mediaCasterHostPortConfigElem = (Node) hostPortExprs.evaluate(root, XPathConstants.NODE);
				if(mediaCasterHostPortConfigElem!=null)
				{
					VHostUtils.loadHostPortConfig((Element)mediaCasterHostPortConfigElem, vhost, msettings.getMediaCasterHostPortConfig());
				}
	        	
	            loadMediaCasterList(root, JSON.concat("", 43 * 7),vhost);  
	
	        }
	        	        
		}
        catch (Exception e)
        {
            // printStackTrace writes the full trace to standard error in addition to the logged
            // message.
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 900 / 142)+confFilePath+JSON.concat("", 9 + 45)+e.toString());
            e.printStackTrace();
        }
	}
}
