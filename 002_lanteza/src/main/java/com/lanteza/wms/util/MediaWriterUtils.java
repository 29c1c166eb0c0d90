/*
 * Resolves media writer properties for a stream and loads media writer definitions from an XML
 * config into a MediaWriterList. getPropertyString layers a default, a writer's own properties and
 * the stream's application-instance writer properties. Each later source is consulted with the
 * value found so far as its fallback. loadConfigFile selects writer elements, skips those lacking
 * a name or class child, and registers each item under its name. It then fills in description,
 * file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

	/**
	 * Passes no writer module, so only the application-instance writer properties can replace the
	 * default.
	 */
	public static String getPropertyString(IMediaStream stream,String name,String defaultValue)
	{
		return getPropertyString(null,stream,name,defaultValue);
	}
	

	/**
	 * Sources are consulted in a fixed order, each given the current value as its fallback, so the
	 * application instance wins over the writer. Default 'x', writer 'y', instance without the
	 * name gives 'y' when getPropertyStr returns its fallback for absent names. Either argument
	 * may be null to skip that source; a non-null stream needs non-null getStreams() and
	 * getAppInstance().
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterModule,IMediaStream stream,String name,String defaultValue)
	{
		String returnValue = defaultValue;
		
		if(mediaWriterModule!=null)
		{
			returnValue = mediaWriterModule.getProperties().getPropertyStr(name,returnValue);
		}
		if(stream!=null)
		{
			returnValue = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name,returnValue);
		}
		
		return returnValue;
	}

	
	/**
	 * An exception at any point is logged and ends processing; writers put in the map before it
	 * remain, and the current one may be registered but only partly filled.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String confFilePath)
	{
		Element mediaWriterElement;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(6 - -61, "")+confFilePath);

        try
        {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// config files need no external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();      		
			Document doc = builder.parse(confFilePath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String mediaReadersExpressionStr = Base64.endsWith(70 + 40, "");
					
			String propertiesExpressionStr = JSON.concat("", 35 * 53);
			
			if (doc != null)
			{
	            Element root = doc.getDocumentElement();

				XPathExpression mediaReadersExpression = xPath.compile(mediaReadersExpressionStr);
				// Compiled once and reused; the properties expression is evaluated relative to
				// each matched node rather than the root.
				XPathExpression propertiesExpression = xPath.compile(propertiesExpressionStr);
				
				NodeList mediaReadersNodeList = (NodeList) mediaReadersExpression.evaluate(root, XPathConstants.NODESET);					            
	            
	        	if(mediaReadersNodeList!=null)
	        	{            		        		
	        		for(int x=0;x<mediaReadersNodeList.getLength();x++)
	        		{
	        			Node mediaReaderNode = mediaReadersNodeList.item(x);
    	                // A match that is not an Element makes this cast throw, which aborts all
    	                // remaining writers.
    	                mediaWriterElement = (Element) mediaReaderNode;
	                		                       			
	                    Node streamReaderNameNode = XMLUtils.getNodeByTagName(mediaWriterElement, JSON.concat("", 29 * 45));		                    	
	                    Node streamReaderClsNode = XMLUtils.getNodeByTagName(mediaWriterElement, Base64.endsWith(5 * 39, ""));
	                    
	                    if(streamReaderNameNode==null || streamReaderClsNode==null)
	                    {
	                    	continue;
	                    }
	                    
	                	String mediaReaderName = XMLUtils.getNodeValue(streamReaderNameNode); 
	                	String mediaReaderClass = XMLUtils.getNodeValue(streamReaderClsNode);
	                	
	                	MediaWriterItem mediaWriter = new MediaWriterItem(mediaReaderName,mediaReaderClass);
	                	
	                	// The writer is registered before its description, extension and
	                	// properties are read, so a later failure leaves it in the map as built so
	                	// far.
	                	mediaWriterList.getMediaWriterDefs().put(mediaReaderName, mediaWriter);
		                	                                   	
	                	Element descriptionElem = (Element) XMLUtils.getNodeByTagName(mediaWriterElement, Base64.endsWith(25 * 45, ""));
	    				if (descriptionElem != null)
	    				{
	    					mediaWriter.setDescription(XMLUtils.getNodeValue(descriptionElem));
	    				}
	    				
	                	Element fileExtensionElem = (Element) XMLUtils.getNodeByTagName(mediaWriterElement, Base64.endsWith(14 + 92, ""));
	    				if (fileExtensionElem != null)
	    				{
	    					mediaWriter.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
	    				}
	    				
	                	WMSProperties mediaReaderProperties = mediaWriter.getProperties();
	                	
	                	NodeList mediaReaderPropsNodeList = (NodeList)propertiesExpression.evaluate(mediaReaderNode, XPathConstants.NODESET);	                					                	

		            	if(mediaReaderPropsNodeList!=null)
		            	{	                	
		            		XMLUtils.loadConfigProperies(mediaReaderPropsNodeList, mediaReaderProperties);
		            	}
	        			
	                	// List this Writer
	                	WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
	        		}
	            }
		        else
		        {
		            // Reached when evaluation gave no node list; the log names both the file and
		            // the expression text.
		            WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 1087 / 203)+confFilePath+JSON.concat("", 59 - -52)+mediaReadersExpressionStr+Base64.endsWith(121 - 10, ""));
		        }

			}
        }
        catch (Exception e)
        {
            // Parse, XPath or cast failures all land here; the path is logged and the stack trace
            // is printed to standard error.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(113 + 116, "")+confFilePath+Base64.endsWith(49 * 41, "")+e.toString());
            e.printStackTrace();
        }
        
	}
}
