/*
 * Loads an application's XML configuration into an IApplicationInstance, and separately prompts on
 * the console for a key that it stores under the server home. loadConfigFile parses the file and
 * fills the instance's property groups. It then calls loadModules and applyAccessRights, reads the
 * remaining settings with the instance's current values passed as fallbacks, and calls
 * configureWebRTC last. Element paths, tag names and message texts are computed at run time by
 * CommandInterfaceRequestEncoder$1.replace or LiveStreamRecorderBase$1.regionMatches rather than
 * written as literals. gs and isGood share no state with the loader, and gs can end the process
 * through System.exit.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.webrtc.model.WebRTCApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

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

/**
 * Holds only static methods and no mutable state, so each call works only on the instance, element
 * or console it is given.
 */
public class ApplicationUtils {

	private static final String EMPTY_TEXT = "";
	private static final String BLANK_TEXT = "";
	
	/**
	 * Returns true only when MediaStreamBase.sinfo maps the lookup key to a non-null value. An
	 * ApplicationUtils$NullPointerException thrown during the lookup is swallowed and reported as
	 * false, while any other exception reaches the caller.
	 */
	public static boolean isGood()
	{
		try
		{
			return MediaStreamBase.sinfo.get("") != null;
		}
		catch(ApplicationUtils$NullPointerException lne) {}
		return false;
	}
	
	/**
	 * Checks the server home, then reads lines from standard input until Server.decodeSS accepts
	 * one that is at least 35 characters long, and writes that line to a file under the server
	 * home. A non-empty lastLine is echoed before each prompt, and after a rejection it holds the
	 * rejected entry. Exit statuses separate the failures: 11 for a null or absent server home, 10
	 * in service run mode, and 12 when the file is read-only or cannot be written.
	 */
	public static void gs(String lastLine)
	{
		// strAsk starts empty, so if the prompt loop ends by exception before any line is read,
		// the save step at the end writes nothing.
		String strAsk = "";
		int key;
		
		String serverHome = Bootstrap.getServerHome(2);
		// With no server home there is nowhere to place the file, so the method logs an error and
		// stops the JVM with status 11 before reading any input.
		if(serverHome == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			// key is fetched again before each computed text. key * 5 % key is zero whenever the
			// product fits in an int, so the empty-string operand is normally chosen. A key of
			// zero would throw ArithmeticException, and here that would happen outside any try
			// block.
			key = CommandInterfaceRequestEncoder$1.replace();
			String message = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""), 72 + 125);
			// The file name comes from ModuleConnect.getN(0) through RTMPRequestAdapter.fN. The
			// same expression later names the file that is written, so the error shows the user
			// which file was expected.
			String fileName = RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(message+fileName+CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83), -52 - -45));
			// Status 11 is shared with the missing-directory branch below, so the status alone
			// cannot tell a null home from a path that does not exist.
			System.exit(11);
		}
		else
		{
			File file = new File(serverHome);
			// A configured path that does not exist on disk is handled like a null home: an error
			// is logged and the JVM exits with status 11.
			if(file.exists() == false)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				key = CommandInterfaceRequestEncoder$1.replace();
				String message = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""), 42 + 96);
				String fileName = RTMPRequestAdapter.fN(ModuleConnect.getN(0));
				key = CommandInterfaceRequestEncoder$1.replace();
				logger.error(message+fileName+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : "", 133 / 41));
				System.exit(11);
			}
		}
		
		key = CommandInterfaceRequestEncoder$1.replace();
		// The target file sits one subdirectory below the server home. The subdirectory name is
		// computed text, and the file name is the same value shown in the errors above.
		// File.separatorChar joins the parts with the platform's separator.
		File licenseFile = new File(serverHome+File.separatorChar+CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67), -65 - 23)+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		
		try
		{
			// In service run mode nobody can answer a console prompt, so the method prints a
			// notice, logs an error and exits with status 10 instead of blocking on standard
			// input.
			if(Bootstrap.isRunModeService())
			{
				key = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "", 844 / 203));
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				key = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", -6 - 44));
				System.exit(10);
			}
			
			// An existing file that cannot be written would make the final save fail after the
			// user has typed a key, so this is checked first. A file that does not exist yet
			// passes this test, and PrintWriter creates it later.
			if(licenseFile.exists() && licenseFile.canWrite() == false)
			{
				key = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103), 224 / 72));
				key = CommandInterfaceRequestEncoder$1.replace();
				// The file path is appended so the user can see which file needs write permission.
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, ""), 301 / 52)+licenseFile.getPath());
				key = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(88, "") : "", 37 - 14));
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				key = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : "", 46 + 100));
				// Status 12 is also used when the final write fails, so both cases of an
				// unwritable target end the same way.
				System.exit(12);
			}
	
			// keep asking until an accepted key is entered
			while (true) 
			{
				// A new reader pair is wrapped around System.in on every pass, and none is closed,
				// so standard input stays open for the rest of the process.
				InputStreamReader inStreamReader = new InputStreamReader(System.in);
				BufferedReader bufferedReader = new BufferedReader(inStreamReader);
				// A null lastLine would throw NullPointerException here, and the catch below would
				// log it before any prompt is printed.
				if (lastLine.length() > 0)
				{
					key = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(93, "") : "", 122 - 19)+lastLine);
				}
				key = CommandInterfaceRequestEncoder$1.replace();
				// Two prompt lines are printed on every pass, after the optional echo of the
				// previous entry.
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99), 57 * 43));
				key = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 721 / 155));
				strAsk = bufferedReader.readLine();
				if (strAsk.length() >= 35 && Server.decodeSS(strAsk))
					break;
				// The rejected entry becomes lastLine, so the next pass prints it again in front
				// of the prompt.
				lastLine = strAsk;
			}
		}
		catch (Exception e)
		{
			// A failure while prompting is logged but does not stop the method; control falls
			// through to the save step with whatever strAsk holds at that point.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 63 * 51), e);
		}
		
		try
		{
			// When strAsk is still empty nothing is written. Otherwise PrintWriter creates or
			// truncates the file and writes the line followed by a line separator.
			if(strAsk.length() > 0)
			{
				PrintWriter out = new PrintWriter(licenseFile);
				
				out.println(strAsk);
				// Closing the writer flushes its buffer; without it the line could stay in memory
				// and never reach the file.
				out.close();
			}
		}
		catch(Exception e)
		{
			// On a failed write the method prints a message with the file path, waits, logs an
			// error and exits with status 12, so the process never continues without a stored key.
			key = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "", 47 * 59));
			key = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""), 59 * 11)+licenseFile.getPath());
			key = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 83) : "", 57 + 90));
			// Pauses ten seconds (10 * 1000 milliseconds) so the console messages stay visible
			// before the process exits. An interruption during the sleep is ignored.
			try{Thread.sleep(10*1000);}catch(Exception se){}
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15), 61 - 57));
			System.exit(12);
		}
	}

	/**
	 * Evaluates a computed XPath as a node set against root. For each element that has both a name
	 * child and a class child, it adds a module to the application through ModuleUtils and records
	 * a ModuleItem in the instance's ModuleList. The install-name and component children are
	 * optional. Any exception ends the whole pass and is only logged, so modules added before the
	 * failure stay registered.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root) 
	{
		int key;
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// This method takes its key from LiveStreamRecorderBase$1.regionMatches(), not from
			// replace(); the ternary works the same way as elsewhere.
			key = LiveStreamRecorderBase$1.regionMatches();
			String modulesPath = LiveStreamRecorderBase$1.regionMatches(-7 - 41, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""));
			XPathExpression expr = xpath.compile(modulesPath);

			Object result = expr.evaluate(root, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			// An expression that matches nothing gives an empty NodeList, so the loop simply runs
			// zero times. Only a null result reaches the error branch, which logs the expression
			// used.
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					// The cast assumes every match is an Element. A text or attribute match would
					// throw ClassCastException and end the pass through the outer catch.
					Element nodeModule = (Element) nodes.item(i);

					key = LiveStreamRecorderBase$1.regionMatches();
					Node nodeModuleName = XMLUtils.getNodeByTagName(nodeModule, LiveStreamRecorderBase$1.regionMatches(1130 / 173,
							key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : ""));
					key = LiveStreamRecorderBase$1.regionMatches();
					Node nodeModuleClass = XMLUtils.getNodeByTagName(nodeModule, LiveStreamRecorderBase$1.regionMatches(375 / 121,
							key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : ""));
					key = LiveStreamRecorderBase$1.regionMatches();
					Node nodeIinstallName = XMLUtils.getNodeByTagName(nodeModule, LiveStreamRecorderBase$1.regionMatches(-24 - -10,
							key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, "")));
					key = LiveStreamRecorderBase$1.regionMatches();
					Node nodeComponentName = XMLUtils.getNodeByTagName(nodeModule, LiveStreamRecorderBase$1.regionMatches(12 + 49,
							key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : ""));

					// The list is fetched on every iteration, so the exists checks below see
					// modules put into it earlier in this same pass.
					ModuleList moduleList = appInstance.getModuleList();
					// Elements missing either the name child or the class child are skipped with
					// no log entry.
					if (nodeModuleName != null && nodeModuleClass != null) {
						String moduleName = XMLUtils.getNodeValue(nodeModuleName);
						String moduleClass = XMLUtils.getNodeValue(nodeModuleClass);
						String moduleInstallName = null;
						if (nodeIinstallName != null)
							moduleInstallName = XMLUtils.getNodeValue(nodeIinstallName);
						String componentName = null;
						if (nodeComponentName != null)
							componentName = XMLUtils.getNodeValue(nodeComponentName);

						// When the name is already taken, a counter starting at 1 is combined with
						// the original name and raised until ModuleList.exists reports a free
						// name. For example, if the base name and the names built with counters 1
						// and 2 are registered, the loop stops at 3. A duplicate therefore never
						// replaces an earlier module.
						if (moduleList.exists(moduleName)) {
							int count = 1;
							while (true) {
								String testName = moduleName + "" + count + "";
								if (moduleList.exists(testName)) {
									count++;
									continue;
								}
								moduleName = testName;
								break;
							}
						}

						// Only the plain path returns an instance. For a component module,
						// addComponentModuleToApp is called and the ModuleItem keeps a null
						// instance.
						Object instance = null;
						if (componentName == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentName, moduleName, moduleClass);

						// The ModuleItem stores the final, possibly renamed name together with the
						// class, the optional description and the component. It is put into
						// moduleList only after the module has been added to the app.
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleInstallName != null)
							moduleItem.setDescription(moduleInstallName);
						if (componentName != null)
							moduleItem.setComponent(componentName);
						moduleItem.setInstance(instance);
						moduleList.put(moduleName, moduleItem);
					}
				}
			} else {
				key = LiveStreamRecorderBase$1.regionMatches();
				String message = LiveStreamRecorderBase$1.regionMatches(804 / 123, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "");
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(message + modulesPath
						+ LiveStreamRecorderBase$1.regionMatches(111 + 83, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : ""));
			}
		} catch (Exception e) {
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(LiveStreamRecorderBase$1.regionMatches(43 - -30,
					key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72)), e);
		}

	}

	/**
	 * Finds the first node at basePath and copies up to six child values into the instance's
	 * shared-object read and write, stream read and write, and audio and video sample access
	 * settings. A null value leaves that setting as it was, and no match changes nothing.
	 * Exceptions are logged and not rethrown.
	 */
	private static void applyAccessRights(IApplicationInstance appInstance, Element root, String basePath) 
	{
		int key;
		try 
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile(basePath);

			// XPathConstants.NODE yields the first matching node in document order, or null when
			// nothing matches.
			Object result = expr.evaluate(root, XPathConstants.NODE);
			Node node = (Node) result;

			if (node != null) 
			{
				// The matched node is cast to Element so its children can be looked up by tag
				// name; a non-element match would throw and be logged by the catch.
				Element wowza = (Element) node;

				key = LiveStreamRecorderBase$1.regionMatches();
				String value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(68 - 57,
						key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)));
				// Each access value is applied only when its child exists; the same null rule
				// holds for the five reads that follow.
				if (value != null)
					appInstance.setSharedObjectReadAccess(value);

				key = LiveStreamRecorderBase$1.regionMatches();
				value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(-6 - -12,
						key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(67, "") : ""));
				if (value != null)
					appInstance.setSharedObjectWriteAccess(value);

				key = LiveStreamRecorderBase$1.regionMatches();
				value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(-16 - 22,
						key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77)));
				if (value != null)
					appInstance.setStreamReadAccess(value);

				key = LiveStreamRecorderBase$1.regionMatches();
				value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(61 * 35,
						key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, "")));
				if (value != null)
					appInstance.setStreamWriteAccess(value);

				key = LiveStreamRecorderBase$1.regionMatches();
				value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(127 - 50,
						key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : ""));
				if (value != null)
					appInstance.setStreamAudioSampleAccess(value);

				key = LiveStreamRecorderBase$1.regionMatches();
				value = XMLUtils.getNodeValueByTagName(wowza, LiveStreamRecorderBase$1.regionMatches(251 / 67,
						key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""));
				if (value != null)
					appInstance.setStreamVideoSampleAccess(value);

				// Whether debug is enabled is asked of getLogger(null), but the lines are written
				// through the class logger. They print the values the instance now holds, so
				// settings absent from the file show their earlier values.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) 
				{
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(-59 - -27,
							key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""))
							+ appInstance.getSharedObjectReadAccess());
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(37 * 29,
							key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(51, "") : "")
							+ appInstance.getSharedObjectWriteAccess());
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(596 / 177,
							key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43))
							+ appInstance.getStreamReadAccess());
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(-35 - -9,
							key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""))
							+ appInstance.getStreamWriteAccess());
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(383 / 59,
							key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "")
							+ appInstance.getStreamAudioSampleAccess());
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(LiveStreamRecorderBase$1.regionMatches(13 - 44,
							key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "")
							+ appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception e) {
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(LiveStreamRecorderBase$1.regionMatches(5 + 115,
					key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(71, "") : ""), e);
		}
	}

	/**
	 * Applies WebRTC settings only when a node exists at wqualifiedPath. Most reads pass the
	 * context's current value as the fallback. The ICE candidate addresses use null instead, so
	 * they are set again on every call where the node exists. Extra properties are then loaded
	 * into getWebRTCProperties, and context.init() runs after all the setters. Every path returns
	 * false, and the only caller ignores the result.
	 */
	private static boolean configureWebRTC(IApplicationInstance instance, Element root, String wqualifiedPath) 
	{
		int key;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The node only decides whether to configure anything. The property reads below
			// evaluate their own paths against root, not against that node.
			XPathExpression expr = xpath.compile(wqualifiedPath);

			Object result = expr.evaluate(root, XPathConstants.NODE);
			Node node = (Node) result;

			if (node != null) 
			{
				WebRTCApplicationContext context = instance.getWebRTCApplicationContext();
					
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setEnablePublish(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "",
						-50 - 56), root, context.isEnablePublish()));
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setEnablePlay(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(32, "") : "",
						1143 / 165), root, context.isEnablePlay()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setEnableQuery(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "",
						746 / 212), root, context.isEnableQuery()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setIceCandidateIpAddresses(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "",
						104 + 126), root, null));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setUDPBindAddress(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""),
						58 - 31), root, context.getUDPBindAddress()));

				key = CommandInterfaceRequestEncoder$1.replace();
				// Both the path and the fallback codec list are computed text; the path is kept in
				// a local so it can be passed to getXMLPropertyStr.
				String audioCodecsPath = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 55), -13 - -41);
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setPreferredCodecsAudio(XMLUtils.getXMLPropertyStr(xpath, audioCodecsPath, root,
						CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "", -63 - 13)));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				String videoCodecsPath = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""), 51 * 3);
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setPreferredCodecsVideo(XMLUtils.getXMLPropertyStr(xpath, videoCodecsPath, root,
						CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "", 19 + 39)));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				context.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "",
						53 - 7), root, context.isDebugLog()));
				
				// properties
				key = CommandInterfaceRequestEncoder$1.replace();
				// The properties are loaded before init, so init runs with the full set of values
				// in the context and in getWebRTCProperties.
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""),
						541 / 95), instance.getWebRTCProperties());
				
				// init runs only after every setter above. An exception earlier in the block skips
				// it, leaving the context with whatever values were set before the failure.
				context.init();
			}
		}
		catch(Exception e)
		{
			// Failures are logged with the exception and not rethrown, so loadConfigFile continues
			// to its end.
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40),
					71 + 48), e);
		}
		
		return false;
	}
	
	/**
	 * Parses the XML at configFilePath and applies it to appInstance in a fixed order. The order
	 * is: property groups, modules, access rights, scalar settings, media cache filters, transport
	 * mode, stream validator, RTP authentication and ports, allowed domains, SRT mode, transcoder,
	 * DVR, timed text and recorder properties, and WebRTC last. An exception escaping any
	 * unguarded step skips all later steps, leaving earlier ones applied.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance,	String configFilePath) 
	{
		int key = CommandInterfaceRequestEncoder$1.replace();
		// The debug line includes the path being loaded, which helps match later warnings and
		// errors to a file.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "",
				505 / 82) + configFilePath);

		// read the application config
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from loading
			// entity content that the file references from outside. If the parser does not support
			// one of these features, setFeature throws ParserConfigurationException, which the
			// outer catch logs, and nothing is loaded.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI string, so configFilePath
			// must resolve as one.
			Document document = db.parse(configFilePath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (document != null) {
				Element root = document.getDocumentElement();

				// The value returned by XMLUtils.getVersion is not kept.
				XMLUtils.getVersion(root);

				key = CommandInterfaceRequestEncoder$1.replace();
				// Nine property groups are filled from computed paths into the instance's existing
				// containers before modules and access rights are applied.
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, ""),
						17 * 57), appInstance.getProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73),
						63 - -54), appInstance.getStreamProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""),
						52 - -39), appInstance.getMediaCasterProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81),
						171 / 32), appInstance.getMediaReaderProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "",
						110 - 51), appInstance.getMediaWriterProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : "",
						47 * 35), appInstance.getRTPProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(73, "") : "",
						80 - 75), appInstance.getLiveStreamPacketizerProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(40, ""),
						312 / 94), appInstance.getHTTPStreamerProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "",
						56 - 53), appInstance.getManagerProperties());
				
				// Modules are added after the property groups are filled, and access rights are
				// applied after the modules.
				loadModules(appInstance, root);
				key = CommandInterfaceRequestEncoder$1.replace();
				applyAccessRights(appInstance, root, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "",
						61 * 47));

				key = CommandInterfaceRequestEncoder$1.replace();
				// Each scalar setting passes the current getter value as the fallback argument.
				// The same pattern repeats for every setting that follows.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 116),
						17 - -39), root, appInstance.getClientIdleFrequency()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "",
						81 + 1), root, appInstance.getStreamType()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7),
						1692 / 245), root, appInstance.getHTTPStreamerList()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : "",
						113 - 12), root, appInstance.getLiveStreamPacketizerList()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45),
						28 + 14), root, appInstance.getLiveStreamTranscoderList()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45),
						46 - 8), root, appInstance.getMaxStorageDirDepth()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 73) : "",
						54 - -7), root, appInstance.getStreamStorageDir()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "",
						7 * 49), root, appInstance.getStreamKeyDir()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "",
						11 * 9), root, appInstance.getRsoStorageDir()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101),
						502 / 112), root, appInstance.isAcceptConnection()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, ""),
						896 / 183), root, appInstance.getApplicationTimeout()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "",
						-58 - 40), root, appInstance.getPingTimeout()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "",
						9 * 47), root, appInstance.getValidationFrequency()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "",
						31 * 7), root, appInstance.getMaximumPendingWriteBytes()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "",
						3 * 27), root, appInstance.getMaximumPendingReadBytes()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""),
						57 * 45), root, appInstance.getMaximumSetBufferTime()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(30, "") : "",
						55 * 5), root, appInstance.getRepeaterOriginUrl()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""),
						21 * 21), root, appInstance.getRepeaterQueryString()));

				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "",
						43 * 15), root, appInstance.getRTPMaxRTCPWaitTime()));

				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""),
						17 - -25), root, appInstance.getRTPIdleFrequency()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 111) : "",
						503 / 76), root, appInstance.getRTSPSessionTimeout()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "",
						-18 - -53), root, appInstance.getRTSPMaximumPendingWriteBytes()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 33) : "",
						3 * 13), root, appInstance.getRTSPBindIpAddress()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, ""),
						44 - -30), root, appInstance.getRTSPConnectionIpAddress()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12),
						34 + 114), root, appInstance.getRTSPConnectionAddressType()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5),
						5 * 15), root, appInstance.getRTSPOriginIpAddress()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""),
						-46 - 46), root, appInstance.getRTSPOriginAddressType()));
				
				// create mediacache filters via property
				key = CommandInterfaceRequestEncoder$1.replace();
				// A null fallback separates an absent element from a present one. Each non-empty
				// trimmed piece of the split becomes a MediaCacheSourceFilter appended to the
				// instance's existing list. That list is not cleared first, so loading the same
				// file twice adds its filters twice.
				String mediaCacheFilters = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, ""),
						-50 - 10), root, null);
				
				if (mediaCacheFilters != null) {
					List sourceFilters = appInstance.getMediaCacheFilters();
					key = CommandInterfaceRequestEncoder$1.replace();
					// String.split treats its argument as a regular expression, so the computed
					// separator is matched as a pattern, not as plain text.
					String[] filterStrings = mediaCacheFilters.replace("", "").split(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""),
							350 / 82));
					for (int i = 0; i < filterStrings.length; i++) {
						String filterString = filterStrings[i].trim();
						if (filterString.length() > 0)
							sourceFilters.add(new MediaCacheSourceFilter(filterString));
					}
				}
				
				key = CommandInterfaceRequestEncoder$1.replace();
				// Matching is by case-insensitive prefix, tested in order. The first test maps to
				// mode 2, the next two to mode 1 and the two after that to mode 3. The first
				// matching prefix wins, so reordering the tests can change the result when one
				// prefix begins another. An unmatched value only logs a warning with the file path
				// and the lowercased value, and the mode stays unchanged.
				String transportMode = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "",
						693 / 198), root, null);
				if (transportMode != null) {
					String mode = transportMode.toLowerCase(); 
					key = CommandInterfaceRequestEncoder$1.replace();
					if (mode.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "", 61 - -40)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else {
						key = CommandInterfaceRequestEncoder$1.replace();
						if (mode.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 56 + 75)))
							appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
						else {
							key = CommandInterfaceRequestEncoder$1.replace();
							if (mode.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 59 * 63)))
								appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
							else {
								key = CommandInterfaceRequestEncoder$1.replace();
								if (mode.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 909 / 133)))
									appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
								else {
									key = CommandInterfaceRequestEncoder$1.replace();
									if (mode.startsWith(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 112) : "", -30 - -19)))
										appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
									else {
										key = CommandInterfaceRequestEncoder$1.replace();
										String message = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 96 + 23);
										key = CommandInterfaceRequestEncoder$1.replace();
										WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(message
												+ configFilePath
												+ CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 284 / 41)
												+ mode);
									}
								}
							}
						}
					}
				}
				
				// create mediacaster validator via property
				key = CommandInterfaceRequestEncoder$1.replace();
				// The stream validator is created only when this flag reads true; the fallback is
				// false, so without the element no validator is attached.
				boolean mediaCasterValidate = XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : "",
						53 * 39), root, false);
				if (mediaCasterValidate == true) {
					// Each validator setting passes the new validator's own getter as its
					// fallback, so the validator's built-in values remain when an element is
					// missing.
					MediaCasterStreamValidator mcsv = new MediaCasterStreamValidator(appInstance);

					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "",
							49 + 37), root, mcsv.isResetNameGroups()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : "",
							15 + 3), root, mcsv.getStreamStartTimeout()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "",
							199 / 54), root, mcsv.getStreamTimeout()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""),
							5 * 21), root, mcsv.getVideoStartTimeout()));
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""),
							461 / 95), root, mcsv.getVideoTimeout()));
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 36),
							1080 / 193), root, mcsv.getAudioStartTimeout()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : "",
							5 * 49), root, mcsv.getAudioTimeout()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(99, "") : "",
							25 + 58), root, mcsv.isVideoTCToleranceEnable()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, ""),
							-61 - -50), root, mcsv.getVideoTCPosTolerance()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : "",
							31 * 19), root, mcsv.getVideoTCNegTolerance()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "",
							5 * 29), root, mcsv.isAudioTCToleranceEnable()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "",
							68 - 5), root, mcsv.getAudioTCPosTolerance()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(122, ""),
							3 * 45), root, mcsv.getAudioTCNegTolerance()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, ""),
							268 / 43), root, mcsv.isDataTCToleranceEnable()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(115, "") : "",
							1490 / 247), root, mcsv.getDataTCPosTolerance()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 86),
							155 / 40), root, mcsv.getDataTCNegTolerance()));
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 68) : "",
							49 * 5), root, mcsv.isAVSyncToleranceEnable()));
					
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "",
							9 * 23), root, mcsv.getAVSyncTolerance()));
				
					key = CommandInterfaceRequestEncoder$1.replace();
					mcsv.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : "",
							39 - -62), root, mcsv.isDebugLog()));

					// The validator is attached to the instance before init is called on it, and
					// only after all of its settings are in place.
					appInstance.setMediaCasterValidator(mcsv);
					mcsv.init();
				}
				
				key = CommandInterfaceRequestEncoder$1.replace();
				// One method value sets both publish and play authentication. It is read before
				// the separate publish and play values further down, so those override it when
				// present.
				String rtpAuthMethod = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(114, "") : "",
						56 - 1), root);
				if (rtpAuthMethod != null) {
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthMethod);
				}

				key = CommandInterfaceRequestEncoder$1.replace();
				// When no node exists at the port path, every incoming datagram port is allowed.
				// Otherwise the value is split into entries, and each trimmed non-empty entry is
				// added in one of three ways. The special token adds all ports. An entry
				// containing the range separator adds a start and end range. Any other entry adds
				// a single port.
				String portPath = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 74) : "", 17 - 14);
				XPathExpression expr = xpath.compile(portPath);
				Object result = expr.evaluate(root, XPathConstants.NODE);
				Node node = (Node) result;
				if (node == null) {
					appInstance.addRTPIncomingDatagramPortAll();
				} else {
					String dataPortRange = XMLUtils.getXMLPropertyStr(xpath, portPath, root, null);
					if (dataPortRange != null) {
						key = CommandInterfaceRequestEncoder$1.replace();
						String[] dataPortRanges = dataPortRange.replace("", "").split(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(41, "") : "", 870 / 199));
						for (int i = 0; i < dataPortRanges.length; i++) {
							String portRangeString = dataPortRanges[i].trim();
							if (portRangeString.length() > 0) {
								if (portRangeString.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else {
									int dashIdx = portRangeString.indexOf("");
									// Both bounds must parse as non-negative integers. A parse
									// failure sets that bound to -1, and the entry is then dropped
									// without a log. For example, a start of 6970 and an end of
									// 9999 add the range 6970 to 9999, while a non-numeric end
									// drops the entry.
									if (dashIdx >= 0) {
										int portStart = -1;
										int portEnd = -1;

										String strPortStart = portRangeString.substring(0, dashIdx).trim();
										String strPortEnd = portRangeString.substring(dashIdx + 1).trim();

										try {
											portStart = Integer.parseInt(strPortStart);
										} catch (Exception e) {
											portStart = -1;
										}

										try {
											portEnd = Integer.parseInt(strPortEnd);
										} catch (Exception e) {
											portEnd = -1;
										}

										if (portStart >= 0 && portEnd >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portStart, portEnd);
									} else {
										int portStart = -1;
										try {
											portStart = Integer.parseInt(portRangeString);
										} catch (Exception e) {
											portStart = -1;
										}
										// A single number such as 5004 becomes the one-port range
										// 5004 to 5004. Negative or unparseable values are
										// ignored.
										if (portStart >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portStart, portStart);
									}
								}
							}
						}
					}
				}

				key = CommandInterfaceRequestEncoder$1.replace();
				String rtpPubAuthMethod = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126),
						97 - 6), root);
				// A separate publish method, when present, replaces whatever the combined value
				// set above.
				if (rtpPubAuthMethod != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPubAuthMethod);

				key = CommandInterfaceRequestEncoder$1.replace();
				String rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90),
						-55 - -11), root);
				// A separate play method likewise overrides the combined value.
				if (rtpPlayAuthMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthMethod);

				key = CommandInterfaceRequestEncoder$1.replace();
				String rtpAVSyncMethodName = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "",
						45 * 39), root);
				
				// RTPStream.avSyncNameToId converts the configured name into the id the instance
				// stores; when the element is absent the current method is kept.
				if (rtpAVSyncMethodName != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethodName));

				key = CommandInterfaceRequestEncoder$1.replace();
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "",
						101 + 55), root, null);
				
				// Allowed domains are applied only when the value is non-blank and a system
				// property, when set, does not turn them off. When the property is absent,
				// useDomain stays true.
				if (allowDomains != null) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59),
							68 + 108) + allowDomains);
					if (allowDomains.trim().length() > 0) {
						boolean useDomain = true;
						key = CommandInterfaceRequestEncoder$1.replace();
						String strUseDomain = System.getProperty(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71), 44 - 36));
						if (strUseDomain != null) 
						{
							key = CommandInterfaceRequestEncoder$1.replace();
							// The property value is trimmed and lowercased. Matching the first
							// token keeps useDomain true; otherwise useDomain is the result of
							// comparing with the second token, so any other value turns domain
							// checking off.
							if (strUseDomain.trim().toLowerCase().equals(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "", -2 - -51)))
								useDomain = true;
							else {
								key = CommandInterfaceRequestEncoder$1.replace();
								useDomain = strUseDomain.trim().toLowerCase().equals(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, ""), 27 - 59));
							}
						}

						// When domain checking is off, the list is not parsed; instead a warning
						// names the configuration path and the ignored list.
						if (useDomain)
							appInstance.parseAllowDomains(allowDomains);
						else {
							key = CommandInterfaceRequestEncoder$1.replace();
							String message = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 214 / 36);
							key = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(message
									+ configFilePath
									+ CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(122, ""), 20 - -14)
									+ allowDomains);
						}
					}
				}
				
				key = CommandInterfaceRequestEncoder$1.replace();
				String srtModePath = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15), 719 / 106);
				key = CommandInterfaceRequestEncoder$1.replace();
				// The SRT mode is read with a computed fallback. A null result would make hashCode
				// throw NullPointerException, ending the load through the catch.
				String srtMode = XMLUtils.getXMLPropertyStr(xpath, srtModePath, root,
						CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "", 31 * 47));
				// the mode name is matched by its hash first, then by value
				int srtModeIndex = -1;
				// hashCode narrows the candidates and equals then confirms the match, because
				// different strings can share a hash. An unmatched mode keeps index -1.
				switch (srtMode.hashCode()) {
					case 3387192:
						key = CommandInterfaceRequestEncoder$1.replace();
						if (srtMode.equals(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 17 * 55)))
							srtModeIndex = 0;
						break;
					case 93508654:
						key = CommandInterfaceRequestEncoder$1.replace();
						if (srtMode.equals(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 52), 85 + 35)))
							srtModeIndex = 1;
						break;
					case 93832333:
						key = CommandInterfaceRequestEncoder$1.replace();
						if (srtMode.equals(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 54 - -26)))
							srtModeIndex = 2;
						break;
					default:
						break;
				}
				// Index 0 allows listener mode without authentication, and index 1 allows it with
				// authentication. Index -1, from any unmatched mode, disallows listener mode and
				// leaves the authentication flag as it was.
				switch (srtModeIndex) {
					case 0:
						appInstance.setSRTListenerModeAllowed(true);
						appInstance.setSRTAuthenticationRequired(false);
						break;
					case 1:
						appInstance.setSRTListenerModeAllowed(true);
						appInstance.setSRTAuthenticationRequired(true);
						break;
					default:
						appInstance.setSRTListenerModeAllowed(false);
						break;
				}
				
				// Transcoder settings go to the instance's transcoder context, each passing the
				// context's current value as the fallback.
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
				key = CommandInterfaceRequestEncoder$1.replace();
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(88, ""),
						348 / 50), root, transcoderContext.getTemplateName()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3),
						1416 / 249), root, transcoderContext.getProfileDir()));
			
				key = CommandInterfaceRequestEncoder$1.replace();
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "",
						78 + 89), root, transcoderContext.getTemplateDir()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""),
						177 / 46), appInstance.getTranscoderProperties());
				key = CommandInterfaceRequestEncoder$1.replace();
				// Only the presence of this element is tested. When it exists, an error naming the
				// configuration path twice is logged, and loading continues.
				if(XMLUtils.getXMLPropertyExists(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90),
						519 / 98), root)) 
				{
					key = CommandInterfaceRequestEncoder$1.replace();
					String message = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "", -17 - -52);
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(message
							+ configFilePath
							+ CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(93, "") : "", 927 / 182)
							+ configFilePath + "");
				}

				// The DVR context is fetched once. The recorder list is stored on the instance,
				// and the store, storage, archive, window and chunk settings on the context.
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28),
						61 - 1), root, appInstance.getDvrRecorderList()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(105, "") : "",
						864 / 150), root, dvrAppCtx.getStoreName()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(20, ""),
						211 / 34), root, dvrAppCtx.getStorageDir()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94),
						59 - -9), root, dvrAppCtx.getArchiveStrategy()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126),
						28 - -9), root, dvrAppCtx.getWindowDuration()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105),
						56 - -14), root, dvrAppCtx.getRepeaterChunkOriginUrl()));
								
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "",
						71 - 39), appInstance.getDvrProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""),
						47 * 41), root, appInstance.getVODTimedTextProviderList()));
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95),
						29 * 7), appInstance.getTimedTextProperties());
				
				key = CommandInterfaceRequestEncoder$1.replace();
				XMLUtils.loadConfigProperies(root, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68),
						32 + 112), appInstance.getStreamRecorderProperties());

				// The returned context is not kept; configureWebRTC fetches it again for itself.
				appInstance.getWebRTCApplicationContext();
				key = CommandInterfaceRequestEncoder$1.replace();
				// WebRTC is configured last, and its boolean result is ignored; configureWebRTC
				// logs its own failures, so they never reach the catch below.
				configureWebRTC(appInstance, root, CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""),
						1523 / 247));
			}

		} catch (Exception e) {
			// Failures from parsing or from an unguarded step arrive here. The message includes
			// the configuration path and the exception, all later steps are skipped, and nothing
			// is rethrown.
			key = CommandInterfaceRequestEncoder$1.replace();
			String message = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 792 / 164);
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(message
					+ configFilePath + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, ""), 81 + 112), e);
		}
	}	
}
