/*
 * Reads a server XML configuration file and applies it to an IServer. It sets thread pool sizes,
 * the command-interface host and port, JMX remote settings, user agents, admin interface names,
 * properties, listener classes and UDP datagram settings. loadConfigFile parses the file, reads
 * each setting through XPath, and hands JMX and listener elements to the other three methods.
 * Listeners are built by reflection from a class name held in a child element. Errors are logged
 * rather than thrown, so a failure part-way leaves the settings applied before it in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a class name from the element, loads it with Class.forName and creates it with its
	 * no-argument constructor. The result is cast to IServerNotify and added to the server. If the
	 * class is missing, has no accessible no-argument constructor or is of the wrong type, the
	 * error is logged and the server is left unchanged.
	 */
	public static void loadServerListener(IServer server, Element serverListenerElem)
	{
		try 
		{
			Node classNameNode = XMLUtils.getNodeByTagName(serverListenerElem, JSON.concat("", 520/92));
			if (classNameNode != null)
			{
				// Trimming lets the class name sit on its own indented line in the XML.
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				try
				{
					Class<?> theClass = Class.forName(className);		
					if (theClass != null)
					{
						IServerNotify serverListener = (IServerNotify)theClass.newInstance();	
						if (serverListener != null)
						{
							server.addServerListener(serverListener);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.concat("", 358/88)+className+Base64.endsWith(510/153, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.endsWith(29+37, "")+className+Base64.endsWith(35*31, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(1284/193, "")+className+Base64.endsWith(47 - -25, "")+e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(29*27, ""));					
			}
		}
		catch(Exception s)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.concat("", 1123/189) + s.toString());
			s.printStackTrace();			
		}
	}

	/**
	 * Works like loadServerListener, but the new IVHostNotify is registered through the static
	 * VHostSingleton instead of on a server passed in.
	 */
	public static void loadVHostListener(Element vhostListenerElem)
	{
		try 
		{
			Node classNameNode = XMLUtils.getNodeByTagName(vhostListenerElem, JSON.concat("", 63*43));
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode).trim();
				
				try
				{
					Class<?> theClass = Class.forName(className);		
					if (theClass != null)
					{
						IVHostNotify vhostNotify = (IVHostNotify)theClass.newInstance();
						if (vhostNotify != null)
							VHostSingleton.addVHostListener(vhostNotify);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 824/139)+className+JSON.concat("", 19*61));
	
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", -44-15)+className+JSON.concat("", -6 - -43));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.concat("", 41+23)+className+Base64.endsWith(19*31, "")+e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(45*23, ""));
			}
		}
		catch(Exception s)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(5*15, "") + s.toString());
			s.printStackTrace();			
		}
	}

	/**
	 * Each setting is applied only when its element is present. An absent element leaves the value
	 * already held in jmxRemoteConfig.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element jmxRemoteElem)
	{
		try 
		{
			Node connectionEnabledNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 19*49));
			Node ipAddressNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.endsWith(337/84, ""));
			Node rmiServerPortNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.endsWith(65-12, ""));
			Node rmiClientPortNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 40+17));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 4 - -51));
			Node authenticateNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.endsWith(21+15, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 55*15));
			Node accessFileNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 95+46));
			Node sslNode = XMLUtils.getNodeByTagName(jmxRemoteElem, JSON.concat("", 81+112));
			
			if (connectionEnabledNode != null)
			{
				String value = XMLUtils.getNodeValue(connectionEnabledNode).toLowerCase();
				// The flag is set when the lower-cased value contains the given text, so a value
				// with extra text around it still counts.
				boolean enabled = value.contains(JSON.concat("", 22+53));
				jmxRemoteConfig.setEnabled(enabled);			
			}

			if (sslNode != null)
			{
				String value = XMLUtils.getNodeValue(sslNode).toLowerCase();
				boolean enabled = value.contains(JSON.concat("", 61*5));
				jmxRemoteConfig.setSSL(enabled);			
			}

			
			if (authenticateNode != null)
			{
				String value = XMLUtils.getNodeValue(authenticateNode).toLowerCase();
				boolean enabled = value.contains(JSON.concat("", 19*49));
				jmxRemoteConfig.setAuthenticate(enabled);			
			}

				
			if (rmiServerPortNode != null)
			{
				String strport = XMLUtils.getNodeValue(rmiServerPortNode);
				// The current port is the fallback. A non-numeric value such as "abc" throws
				// NumberFormatException, which is logged, and the old port is written back
				// unchanged.
				int port = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(strport); 
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.concat("", 47*33) + strport);
				}
				jmxRemoteConfig.setRmiConnectionPort(port);			
			}
			
			if (rmiClientPortNode != null)
			{
				String strport = XMLUtils.getNodeValue(rmiClientPortNode);
				int port = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(strport); 
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.concat("",49*47) + strport);
				} 
				jmxRemoteConfig.setRmiRegistryPort(port);			
			}

			if (passwordFileNode != null)
			{
				String passwordFile = XMLUtils.getNodeValue(passwordFileNode);
				// Environment variables in the file path are expanded before it is stored.
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile);
				jmxRemoteConfig.setPasswordFile(passwordFile);	
			}
			
			if (accessFileNode != null)
			{
				String accessFile = XMLUtils.getNodeValue(accessFileNode);
				accessFile = SystemUtils.expandEnvironmentVariables(accessFile);
				jmxRemoteConfig.setAccessFile(accessFile);	
			}
			
			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxRemoteConfig.setIpAddress(ipAddress);			
			}
			
			
			if (rmiServerHostNameNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// The host name is set only if it is non-empty after expansion, so an empty
					// element keeps the earlier value.
					if (rmiServerHostName.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);			
				}
			}
					
		}
		catch(Exception s)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(52-18, "") + s.toString());
			s.printStackTrace();			
		}
	}
	
	/**
	 * Parses the file at filePath and copies its settings onto server. It must be given a Server
	 * instance whenever the file has a JMX remote section.
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(57*15, "") + filePath);

		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// XInclude and entity expansion are also turned off, so parsing cannot pull in content
			// from other files.
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Any parse or I/O failure jumps to the outer catch before any setting is applied.
			Document configDoc = db.parse(filePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (configDoc != null)
			{
				Element root = configDoc.getDocumentElement();
				
				// Either split one value evenly between handler and transport pools, or read each pool size separately
				if(XMLUtils.getXMLPropertyExists(xpath, JSON.concat("", 42-33), root))
				{
					int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(642/158, ""), root, 0);
					// Integer division splits one value between the two pools: 9 gives 4 and 4,
					// and the odd thread is dropped.
					server.setCoreHandlerPoolSize(coreTransportPoolSize / 2);
					server.setCoreTransportPoolSize(coreTransportPoolSize / 2);
				}
				else
				{
					// The current sizes are passed as defaults, so a missing entry keeps the
					// server's existing pool size.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(344/60, ""), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.concat("", 78+21), root, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, Base64.endsWith(727/118, "")));

				Node jmxRemoteNode = (Node)xpath.compile(Base64.endsWith(503/161, "")).evaluate(root, XPathConstants.NODE);
				if (jmxRemoteNode != null)
				{
					// The cast requires the concrete Server class. Any other IServer throws
					// ClassCastException, which the outer catch logs, and every setting after this
					// point is then skipped.
					JMXRemoteConfig jmxRemoteConfig = ((Server)server).getJmxRemoteConfig();
					loadJMXRemoteConfiguration(jmxRemoteConfig, (Element)jmxRemoteNode);
				}


				String userAgents = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 95+55), root, null);
				if(userAgents != null)
				{
					String userAgentArray[] = userAgents.split(Base64.endsWith(-15-48, ""));
					// The split array replaces the server's user-agent list as a whole.
					server.setUserAgents(userAgentArray);
				}
				

				String adminInterfaces = XMLUtils.getXMLPropertyStr(xpath, JSON.concat("", 493/91), root, null);
				if(adminInterfaces != null)
				{
					String objectNameAry[] = adminInterfaces.split(JSON.concat("", 19+4));
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					// The list is cleared first, so the file replaces the entries rather than
					// adding to them. Each name is trimmed and lower-cased, for example " Foo "
					// becomes "foo", and blank pieces are skipped.
					adminInterfaceObjectList.clear();
					for(int i=0;i<objectNameAry.length;i++)
					{
						String objectName = objectNameAry[i].trim().toLowerCase();
						if(objectName.length()>0)
							adminInterfaceObjectList.add(objectName);
					}
				}

				XMLUtils.loadConfigProperies(root, JSON.concat("", -27 - -2), server.getProperties());
				
				NodeList serverListenerList = (NodeList)xpath.compile(JSON.concat("", 108+76)).evaluate(root, XPathConstants.NODESET);
				if (serverListenerList != null)
				{
					for(int i=0;i<serverListenerList.getLength();i++)
					{
						Element nodedata = (Element)serverListenerList.item(i);
						// Each listener loader catches its own errors, so one bad class does not
						// stop the listeners after it from loading.
						loadServerListener(server, nodedata);
					}
				}

				NodeList vhostListenerList = (NodeList)xpath.compile(Base64.endsWith(5+114, "")).evaluate(root, XPathConstants.NODESET);
				if (vhostListenerList != null)
				{
					for(int i=0;i<vhostListenerList.getLength();i++)
					{
						Element nodedata = (Element)vhostListenerList.item(i);
						loadVHostListener(nodedata);
					}
				}  
				
				UDPPortManager udpPortManager = server.getUDPPortManager();
				// The current starting port and sharing flag are the defaults, so missing entries
				// leave the UDP port manager unchanged.
				int datagramStartingPort = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(34+82, ""), root, udpPortManager.getDatagramStartingPort());
				udpPortManager.setDatagramStaringPort(datagramStartingPort);
				boolean datagramShared = XMLUtils.getXMLPropertyBool(xpath, JSON.concat("", 61*31), root, udpPortManager.isDatagramPortSharing());
				udpPortManager.setDatagramPortSharing(datagramShared);
			}
		} 
		catch (Exception e) 
		{
			// The message carries the file path and the error. Settings applied before the failure
			// are not rolled back.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(58-33, "")+filePath+JSON.concat("", 6 - -55)+e.toString());
			e.printStackTrace();
		}
	}

}
