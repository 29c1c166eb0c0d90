/*
 * Reads a server XML configuration file and applies its settings to an IServer: thread pools,
 * command-interface host and port, JMX remote access, stream prefix, user agents, admin-interface
 * objects, property sets, server and vhost listeners, UDP port options, the REST flag and
 * transcoder plugin paths. loadConfigFile is the entry point; it parses the file, then hands
 * matching sub-elements to loadJMXRemoteConfiguration, loadServerListener and loadVHostListener.
 * Tag names and XPath expressions come from calls to LiveStreamRecorderBase$1.regionMatches and
 * CommandInterfaceRequestEncoder$1.replace rather than literals. The parsing and applying work is
 * wrapped in catch blocks that log failures instead of rethrowing them, and the tuning handler's
 * start and stop calls bracket the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers; nothing is shared between calls except the server and config
 * objects passed in.
 */
public class ServerUtils {
   /**
    * Looks up one child tag under the given listener element, treats its text as a class name,
    * instantiates it and registers it on the server as an IServerNotify. All outcomes, including a
    * missing tag or a bad class, end in a log entry rather than an exception.
    */
   public static void loadServerListener(IServer server, Element parent) {
      try {
         int seed = LiveStreamRecorderBase$1.regionMatches();
         // The tag name is resolved at runtime by regionMatches; if no such child exists, the else
         // branch further down logs an error and nothing is registered.
         Node didNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(17 * 17, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 66)));
         if (didNode != null) {
            // Trimming removes the whitespace and newlines that usually surround element text, so
            // "\n  a.b.Listener\n" becomes "a.b.Listener" before the class lookup.
            String className = XMLUtils.getNodeValue(didNode).trim();
            try {
               // Class.forName loads and initialises the class, throwing ClassNotFoundException
               // when it is absent; that exception is caught and logged by the handler for this
               // inner try.
               Class<?> c = Class.forName(className);
               if (c != null) {
                  // newInstance needs an accessible no-argument constructor, and the cast throws
                  // ClassCastException if the class does not implement IServerNotify; both
                  // failures go to the catch block below.
                  IServerNotify listener = (IServerNotify)c.newInstance();
                  if (listener != null) {
                     // Each call registers a new instance, so a config naming the same class twice
                     // yields two separate listeners.
                     server.addServerListener(listener);
                  } else {
                     // Warning branch: the message is built as a looked-up prefix, then the class
                     // name, then a looked-up suffix.
                     WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
                     int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
                     String prefix = LiveStreamRecorderBase$1.regionMatches(59 + 42, prefixSeed * 5 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "");
                     int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
                     logger.warn(prefix + className + LiveStreamRecorderBase$1.regionMatches(441 / 106, suffixSeed * 3 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, "")));
                  }
               } else {
                  // Same prefix, class name and suffix pattern as above, logged as a warning for
                  // the branch where no Class object was obtained.
                  WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
                  int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
                  String prefix = LiveStreamRecorderBase$1.regionMatches(-44 - 54, prefixSeed * 4 % prefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""));
                  int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
                  logger.warn(prefix + className + LiveStreamRecorderBase$1.regionMatches(91 - 90, suffixSeed * 4 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, "")));
               }
            } catch (Exception e) {
               // Catches lookup, instantiation and cast failures; it logs at error level with the
               // exception attached, so the stack trace reaches the log.
               WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
               int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
               String prefix = LiveStreamRecorderBase$1.regionMatches(67 + 16, prefixSeed * 5 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "");
               int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
               logger.error(prefix + className + LiveStreamRecorderBase$1.regionMatches(-5 - -31, suffixSeed * 5 % suffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : ""), e);
            }
         } else {
            // Reached when the listener element has no child tag with the class name; the error is
            // logged and the method returns normally.
            WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
            int messageSeed = LiveStreamRecorderBase$1.regionMatches();
            logger.error(LiveStreamRecorderBase$1.regionMatches(48 - -32, messageSeed * 2 % messageSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, "")));
         }
      } catch (Exception e) {
         // Outer guard for failures in the tag lookup or node value read, such as a null parent
         // element.
         WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
         int seed = LiveStreamRecorderBase$1.regionMatches();
         logger.error(LiveStreamRecorderBase$1.regionMatches(70 + 99, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : ""), e);
      }

   }

   /**
    * Mirrors loadServerListener for virtual-host listeners: it reads a class name from a child
    * tag, instantiates it as IVHostNotify and registers it through the static VHostSingleton
    * rather than on a server instance.
    */
   public static void loadVHostListener(Element parent) {
      try {
         int seed = CommandInterfaceRequestEncoder$1.replace();
         // The child tag name is produced by CommandInterfaceRequestEncoder$1.replace; a missing
         // tag falls through to the error log near the end of the method.
         Node didNode = XMLUtils.getNodeByTagName(parent, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(112, "") : "", 767 / 139));
         if (didNode != null) {
            String className = XMLUtils.getNodeValue(didNode).trim();
            try {
               Class<?> c = Class.forName(className);
               if (c != null) {
                  // As with the server listener, a missing no-argument constructor or a class that
                  // does not implement IVHostNotify throws here and is logged by the catch block
                  // below.
                  IVHostNotify listener = (IVHostNotify)c.newInstance();
                  if (listener != null) {
                     // Registration is global to VHostSingleton, so the listener applies to every
                     // virtual host rather than one.
                     VHostSingleton.addVHostListener(listener);
                  } else {
                     // These failure logs go through a logger obtained for VHostUtils, while the
                     // exception path a few lines below uses the ServerUtils logger.
                     WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
                     int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
                     String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 5 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 64 + 3);
                     int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
                     logger.error(prefix + className + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 4 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(122, ""), -35 - 27));
                  }
               } else {
                  WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
                  int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
                  String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 2 % prefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""), -30 - -64);
                  int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
                  logger.error(prefix + className + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61), 1335 / 194));
               }
            } catch (Exception e) {
               // Logs the class name together with the exception for ClassNotFoundException,
               // instantiation or cast failures; later vhost listener elements are still processed
               // because the loop in loadConfigFile keeps going.
               WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
               int prefixSeed = CommandInterfaceRequestEncoder$1.replace();
               String prefix = CommandInterfaceRequestEncoder$1.replace(prefixSeed * 4 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 73) : "", 97 + 109);
               int suffixSeed = CommandInterfaceRequestEncoder$1.replace();
               logger.error(prefix + className + CommandInterfaceRequestEncoder$1.replace(suffixSeed * 3 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102), 630 / 118), e);
            }
         } else {
            // No class-name tag under this element: an error is logged and nothing is registered.
            WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
            int messageSeed = CommandInterfaceRequestEncoder$1.replace();
            logger.error(CommandInterfaceRequestEncoder$1.replace(messageSeed * 4 % messageSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "", 49 * 45));
         }
      } catch (Exception e) {
         // Last-resort handler for the tag lookup itself; the method never propagates an exception
         // from inside this try.
         WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
         int seed = CommandInterfaceRequestEncoder$1.replace();
         logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""), 21 * 61), e);
      }

   }

   /**
    * Copies JMX remote settings from a config element into jmxRemoteConfig, leaving any setting
    * whose tag is absent at its current value. All nine child nodes are looked up first and
    * applied afterwards, so a failure during lookup leaves the config untouched, while a failure
    * during the apply phase leaves the earlier settings applied.
    */
   public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element parent) {
      // Nodes are declared before the try so the lookup and apply phases share them; each stays
      // null when its tag is missing.
      Node EnasbledNode = null;
      Node IpNode = null;
      Node HostNode = null;
      Node PortRegistryPort = null;
      Node portNumberNode = null;
      Node passwordFileNode = null;
      Node accessFileNode = null;
      Node tlsNode = null;
      Node authenticateNode = null;
      try {
         int seed = LiveStreamRecorderBase$1.regionMatches();
         // Every lookup below uses a tag name from regionMatches; a null result simply skips the
         // matching setter later.
         EnasbledNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(12 - -46, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : ""));
         seed = LiveStreamRecorderBase$1.regionMatches();
         IpNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(5 * 51, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 47)));
         seed = LiveStreamRecorderBase$1.regionMatches();
         portNumberNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(17 * 51, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : ""));
         seed = LiveStreamRecorderBase$1.regionMatches();
         PortRegistryPort = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(19 * 53, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, "")));
         seed = LiveStreamRecorderBase$1.regionMatches();
         HostNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(331 / 74, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""));

         seed = LiveStreamRecorderBase$1.regionMatches();
         authenticateNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(367 / 78, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51)));
         seed = LiveStreamRecorderBase$1.regionMatches();
         passwordFileNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(48 + 55, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, "")));
         seed = LiveStreamRecorderBase$1.regionMatches();
         accessFileNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(580 / 179, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(12, "") : ""));
         seed = LiveStreamRecorderBase$1.regionMatches();
         tlsNode = XMLUtils.getNodeByTagName(parent, LiveStreamRecorderBase$1.regionMatches(762 / 112, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : ""));

         // Boolean settings are matched by lower-casing the text and testing whether it contains a
         // looked-up token, so the match ignores case and also succeeds when the token appears
         // inside a longer value.
         if (EnasbledNode != null) {
            String enabledStr = XMLUtils.getNodeValue(EnasbledNode).toLowerCase();
            seed = LiveStreamRecorderBase$1.regionMatches();
            jmxRemoteConfig.setEnabled(enabledStr.contains(LiveStreamRecorderBase$1.regionMatches(97 - 45, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "")));
         }
         if (tlsNode != null) {
            String tlsStr = XMLUtils.getNodeValue(tlsNode).toLowerCase();
            seed = LiveStreamRecorderBase$1.regionMatches();
            // The TLS element drives setSSL using the same lower-case containment test as the
            // enabled flag.
            jmxRemoteConfig.setSSL(tlsStr.contains(LiveStreamRecorderBase$1.regionMatches(602 / 88, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28))));
         }
         if (authenticateNode != null) {
            String authStr = XMLUtils.getNodeValue(authenticateNode).toLowerCase();
            seed = LiveStreamRecorderBase$1.regionMatches();
            jmxRemoteConfig.setAuthenticate(authStr.contains(LiveStreamRecorderBase$1.regionMatches(659 / 188, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39))));
         }
         // Port parsing keeps the current connection port as the fallback: for the text "abc",
         // parseInt throws, the error is logged with the raw text, and the old port is written
         // back unchanged.
         if (portNumberNode != null) {
            String portStr = XMLUtils.getNodeValue(portNumberNode);
            int port = jmxRemoteConfig.getRmiConnectionPort();

            try {
               // Integer.parseInt does not trim, so text with surrounding whitespace such as "
               // 8084 " fails to parse and also keeps the old value.
               port = Integer.parseInt(portStr);
            } catch (Exception e) {
               WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
               seed = LiveStreamRecorderBase$1.regionMatches();
               logger.error(LiveStreamRecorderBase$1.regionMatches(95 - 26, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84)) + portStr);
            }

            // Runs whether or not parsing succeeded; on failure it rewrites the existing value.
            jmxRemoteConfig.setRmiConnectionPort(port);
         }
         // Registry port follows the same parse-or-keep-current rule as the connection port above.
         if (PortRegistryPort != null) {
            String portStr = XMLUtils.getNodeValue(PortRegistryPort);
            int port = jmxRemoteConfig.getRmiRegistryPort();

            try {
               port = Integer.parseInt(portStr);
            } catch (Exception e) {
               WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
               seed = LiveStreamRecorderBase$1.regionMatches();
               logger.error(LiveStreamRecorderBase$1.regionMatches(34 - 20, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "") + portStr);
            }

            jmxRemoteConfig.setRmiRegistryPort(port);
         }
         // File paths go through environment-variable expansion before being stored, so a path can
         // refer to variables from the process environment.
         if (passwordFileNode != null) {
            String str = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode));
            jmxRemoteConfig.setPasswordFile(str);
         }
         if (accessFileNode != null) {
            String str = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode));
            jmxRemoteConfig.setAccessFile(str);
         }
         // The IP address is expanded when non-null and stored even when empty, unlike the host
         // name below.
         if (IpNode != null) {
            String ipAddress = XMLUtils.getNodeValue(IpNode);
            if (ipAddress != null) {
               ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
            }
            jmxRemoteConfig.setIpAddress(ipAddress);
         }
         if (HostNode != null) {
            String HostName = XMLUtils.getNodeValue(HostNode);
            if (HostName != null) {
               HostName = SystemUtils.expandEnvironmentVariables(HostName);
               // An empty host name after expansion is ignored, so the previously configured RMI
               // server host name stays in place.
               if (HostName.length() > 0) {
                  jmxRemoteConfig.setRmiServerHostName(HostName);
               }
            }
         }
      } catch (Exception e) {
         // Catches failures from either phase; any settings applied before the failure remain in
         // jmxRemoteConfig.
         WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
         int seed = LiveStreamRecorderBase$1.regionMatches();
         logger.error(LiveStreamRecorderBase$1.regionMatches(55 * 51, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : ""), e);
      }

   }

   /**
    * Parses the file at filePath and pushes its settings into the server in a fixed order. The
    * tuning handler is told before the load starts and again when it ends. Any exception during
    * parsing or applying stops the remaining steps, leaves earlier settings in place, and is
    * logged with the file path.
    */
   public static void loadConfigFile(IServer server, String filePath) {
      WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
      int seed = CommandInterfaceRequestEncoder$1.replace();
      logger.debug(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "", -59 - -5) + filePath);
      ServerTuningHandler tuningHandler = server.getTuningHandler();
      // tuneServerStart is called before the try, so it runs even if the file cannot be parsed;
      // its paired tuneServerStop call is at the end of the method.
      tuningHandler.tuneServerStart(server);

      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         try {
            // Turns off external general and parameter entities and external DTD loading, so
            // parsing does not fetch outside resources named in the file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         } catch (ParserConfigurationException e) {
            // parser does not support these features; parse with its defaults
         }
         // Entity references are kept as nodes instead of being replaced with their content.
         dbf.setExpandEntityReferences(false);
         DocumentBuilder builder = dbf.newDocumentBuilder();
         // parse(String) treats filePath as a URI; a missing or malformed file throws and jumps to
         // the catch at the end.
         Document document = builder.parse(filePath);
         XPath xpath = XMLUtils.newXPathFactory().newXPath();
         if (document != null) {
            Element documentElement = document.getDocumentElement();
            XMLUtils.getVersion(documentElement);
            seed = CommandInterfaceRequestEncoder$1.replace();
            // Two thread-pool modes: if a single combined thread count exists it is split evenly
            // between the two pools, otherwise separate handler and transport settings are read.
            if (XMLUtils.getXMLPropertyExists(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "", -29 - -4), documentElement)) {
               seed = CommandInterfaceRequestEncoder$1.replace();
               // Passes 0 as the fallback value when the property cannot be read.
               int threads = XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 138 / 31), documentElement, 0);
               // Integer division splits the count: 9 threads gives 4 handler and 4 transport
               // threads, dropping the remainder, and 1 thread gives 0 and 0.
               server.setCoreHandlerPoolSize(threads / 2);
               server.setCoreTransportPoolSize(threads / 2);
            } else {
               seed = CommandInterfaceRequestEncoder$1.replace();
               // Looked-up default strings are used when the separate handler or transport
               // properties are absent.
               String defaultHandlerThreads = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(116, ""), 53 * 15);
               seed = CommandInterfaceRequestEncoder$1.replace();
               String defaultTransportThreads = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 3 * 15);
               seed = CommandInterfaceRequestEncoder$1.replace();
               String handlerThreadsString = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "hhhhhhh") : "", -47 - 58), documentElement, defaultHandlerThreads);
               seed = CommandInterfaceRequestEncoder$1.replace();
               String transportThreadsString = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(72, ""), 53 * 25), documentElement, defaultTransportThreads);
               // Both strings are trimmed and left for the tuning handler to interpret, so they
               // need not be plain integers.
               tuningHandler.tuneServerThreadPools(server, handlerThreadsString.trim(), transportThreadsString.trim());
            }

            seed = CommandInterfaceRequestEncoder$1.replace();
            // The command-interface host and port are read from the document element by
            // VHostUtils.loadHostPort and stored on the server.
            server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(documentElement, null, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""), 1668 / 251)));
            seed = CommandInterfaceRequestEncoder$1.replace();
            // XPathConstants.NODE yields the first matching node in document order, or null; with
            // no match the JMX config is not touched.
            Node didNode = (Node)xpath.compile(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29), 9 * 15)).evaluate(documentElement, XPathConstants.NODE);
            if (didNode != null) {
               Element element = (Element)didNode;
               // The cast requires the server to be a Server; any other IServer throws
               // ClassCastException here, which skips all later settings.
               loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), element);
            }

            seed = CommandInterfaceRequestEncoder$1.replace();
            // The current prefix is passed as the fallback, so the existing value is kept when the
            // property is absent.
            server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : "", 23 * 31), documentElement, server.getDefaultStreamPrefix()));
            seed = CommandInterfaceRequestEncoder$1.replace();
            // A null fallback marks the user-agent setting as absent, and the existing user-agent
            // list is then left alone.
            String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(56, ""), 53 - 30), documentElement, (String)null);
            if (userAgentsStr != null) {
               seed = CommandInterfaceRequestEncoder$1.replace();
               // String.split takes a regular expression and drops trailing empty pieces; unlike
               // the admin object list below, pieces are neither trimmed nor lower-cased.
               String[] usreAgentArray = userAgentsStr.split(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), 31 * 3));
               server.setUserAgents(usreAgentArray);
            }

            seed = CommandInterfaceRequestEncoder$1.replace();
            // Admin-interface object names come from one delimited string, again with null meaning
            // absent.
            String objectStr = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 340 / 113), documentElement, (String)null);
            String[] objectArray;
            if (objectStr != null) {
               seed = CommandInterfaceRequestEncoder$1.replace();
               objectArray = objectStr.split(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 105 - 57));
               List<String> objectList = server.getAdminInterfaceObjectList();
               // The server's own list is cleared and refilled in place, so the property replaces
               // all earlier entries rather than adding to them.
               objectList.clear();

               for(int i=0; i<objectArray.length; i++) {
                  // Each piece is trimmed and lower-cased, and pieces that end up empty are
                  // skipped: " Foo " becomes "foo", and a blank piece between two delimiters adds
                  // nothing.
                  String curObjectStr = objectArray[i].trim().toLowerCase();
                  if (curObjectStr.length() > 0) {
                     objectList.add(curObjectStr);
                  }
               }
            }

            seed = CommandInterfaceRequestEncoder$1.replace();
            // Copies a property block from the document into the server's general properties.
            XMLUtils.loadConfigProperies(documentElement, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : "", 121 / 33), server.getProperties());
            seed = CommandInterfaceRequestEncoder$1.replace();
            // Every matching listener element is handled in document order; loadServerListener
            // logs its own failures, so one bad class does not stop the others.
            NodeList listenerList = (NodeList)xpath.compile(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "", -41 - 15)).evaluate(documentElement, XPathConstants.NODESET);
            if (listenerList != null) {
               for(int i=0; i<listenerList.getLength(); i++) {
                  Element listenerElement = (Element)listenerList.item(i);
                  loadServerListener(server, listenerElement);
               }
            }

            seed = CommandInterfaceRequestEncoder$1.replace();
            // Vhost listener elements are collected the same way and registered globally through
            // loadVHostListener.
            NodeList vhostListenerList = (NodeList)xpath.compile(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "", 110 - 69)).evaluate(documentElement, XPathConstants.NODESET);
            if (vhostListenerList != null) {
               for(int i=0; i<vhostListenerList.getLength(); i++) {
                  Element vhostListenerElement = (Element)vhostListenerList.item(i);
                  loadVHostListener(vhostListenerElement);
               }
            }

            // UDP settings use the manager's current values as fallbacks, so absent tags leave
            // them unchanged.
            UDPPortManager udpPortManager = server.getUDPPortManager();
            seed = CommandInterfaceRequestEncoder$1.replace();
            udpPortManager.setDatagramStartingPort(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(2, ""), 55 * 33), documentElement, udpPortManager.getDatagramStartingPort()));
            seed = CommandInterfaceRequestEncoder$1.replace();
            udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65), 15 * 63), documentElement, udpPortManager.isDatagramPortSharing()));
            seed = CommandInterfaceRequestEncoder$1.replace();
            // A second property block fills the server's manager properties, kept apart from the
            // general properties loaded earlier.
            XMLUtils.loadConfigProperies(documentElement, CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 17) : "", -71 + 83), server.getManagerProperties());
            seed = CommandInterfaceRequestEncoder$1.replace();
            // The REST flag passes false as its fallback instead of the server's current value.
            server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "") : "", 2 - -26), documentElement, false));
            TranscoderContextServer transcoderContextServer = server.getTranscoderContextServer();
            seed = CommandInterfaceRequestEncoder$1.replace();
            // Transcoder plugin paths fall back to the values already held by the transcoder
            // context.
            transcoderContextServer.setQuickSyncPluginPath(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 69 + 125), documentElement, transcoderContextServer.getQuickSyncPluginPath()));
            seed = CommandInterfaceRequestEncoder$1.replace();
            transcoderContextServer.setVAAPIPluginPath(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, ""), -4 - 24), documentElement, transcoderContextServer.getVAAPIPluginPath()));
         }
      } catch (Exception e) {
         // Logs the failure with the file path appended; settings applied before the failure are
         // not rolled back.
         WMSLogger errorLogger = WMSLoggerFactory.getLogger(ServerUtils.class);
         seed = CommandInterfaceRequestEncoder$1.replace();
         errorLogger.error(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), 33 * 51) + filePath + "", e);
      }

      // Paired with tuneServerStart; it runs after a successful load and after any failure caught
      // above.
      tuningHandler.tuneServerStop(server);
   }
}
