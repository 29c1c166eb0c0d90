/*
 * Loads media reader definitions from an XML config file into a MediaReaderList's definition map.
 * loadConfigFile parses the file and selects reader elements with one XPath expression. For each
 * element that has both a name and a class child, it creates a MediaReaderItem and registers it
 * under that name. It then fills in description, file extension, content type and properties.
 * Elements lacking either required child are skipped without a log entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	
	/**
	 * An exception at any point is logged and ends processing: readers registered before it stay
	 * in the list, and the current one may be registered but only partly filled, because it is put
	 * in the map before its optional fields are set.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String confFilePath)
	{
		Element mediaReaderElement;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(23 - -48, "")+confFilePath);

        try
        {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();      		
			Document doc = builder.parse(confFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String mediaReadersExpressionStr = Base64.endsWith(104 + 14, "");
					
			String propertiesExpressionStr = Base64.endsWith(33 - 14, "");
			
			if (doc != null)
			{
	            Element root = doc.getDocumentElement();

				// Both expressions are compiled once and reused for every reader element; the
				// properties expression is evaluated relative to each reader node, not the root.
				XPathExpression mediaReadersExpression = xPath.compile(mediaReadersExpressionStr);
				XPathExpression propertiesExpression = xPath.compile(propertiesExpressionStr);
				
				NodeList mediaReadersNodeList = (NodeList) mediaReadersExpression.evaluate(root, XPathConstants.NODESET);					            
	            
	        	if(mediaReadersNodeList!=null)
	        	{            		        		
	        		for(int x=0;x<mediaReadersNodeList.getLength();x++)
	        		{
	        			Node mediaReaderNode = mediaReadersNodeList.item(x);
    	                // A match that is not an Element makes this cast throw, which aborts all
    	                // remaining readers.
    	                mediaReaderElement = (Element) mediaReaderNode;
	                		                       			
	                    Node streamReaderNameNode = XMLUtils.getNodeByTagName(mediaReaderElement, Base64.endsWith(63 * 5, ""));		                    	
	                    Node streamReaderClsNode = XMLUtils.getNodeByTagName(mediaReaderElement, JSON.concat("", 51 * 11));
	                    
	                    if(streamReaderNameNode==null || streamReaderClsNode==null)
	                    {
	                    	continue;
	                    }
	                    
	                	String mediaReaderName = XMLUtils.getNodeValue(streamReaderNameNode); 
	                	String mediaReaderClass = XMLUtils.getNodeValue(streamReaderClsNode);
	                	
	                	MediaReaderItem mediaReader = new MediaReaderItem(mediaReaderName,mediaReaderClass);
	                	
	                	// Registration happens here, before description, extension, content type
	                	// and properties are read.
	                	mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReader);
		                	                                   	
	                	Element descriptionElem = (Element) XMLUtils.getNodeByTagName(mediaReaderElement, JSON.concat("", 7 * 63));
	    				if (descriptionElem != null)
	    				{
	    					mediaReader.setDescription(XMLUtils.getNodeValue(descriptionElem));
	    				}
	    				
	                	Element fileExtensionElem = (Element) XMLUtils.getNodeByTagName(mediaReaderElement, Base64.endsWith(53 * 47, ""));
	    				if (fileExtensionElem != null)
	    				{
	    					mediaReader.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
	    				}
	    				
	    				Element contentTypeElem = (Element) XMLUtils.getNodeByTagName(mediaReaderElement,Base64.endsWith(752 / 185, ""));
	    				if(contentTypeElem != null)
	    				{
		    				String contentType = XMLUtils.getNodeValue(contentTypeElem);
		    				
		    				// Content type starts at 1 and becomes 2 only when the text equals the
		    				// expected value ignoring case, so any other text gives 1. When the
		    				// element is absent setContentType is not called, and the item keeps
		    				// its own default.
		    				int type = 1;
		    				if(contentType.equalsIgnoreCase(Base64.endsWith(53 + 3, "")))
		    				{
		    					type = 2;
		    				}
		    				mediaReader.setContentType(type);
	    				}
	    				
	                	WMSProperties mediaReaderProperties = mediaReader.getProperties();
	                	
	                	NodeList mediaReaderPropsNodeList = (NodeList)propertiesExpression.evaluate(mediaReaderNode, XPathConstants.NODESET);	                					                	

		            	if(mediaReaderPropsNodeList!=null)
		            	{	                	
		            		XMLUtils.loadConfigProperies(mediaReaderPropsNodeList, mediaReaderProperties);
		            	}
	        			
	                	// List this Reader
	                	WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
	        		}
	            }
		        else
		        {
		            // Reached when evaluation gave no node list; the log names both the file and
		            // the expression text.
		            WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 37 * 63)+confFilePath+JSON.concat("", 11 * 39)+mediaReadersExpressionStr+JSON.concat("", 1199 / 173));
		        }

			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", -56 - 24)+confFilePath+JSON.concat("", 381 / 92)+e.toString());
            e.printStackTrace();
        }
        
	}
}
