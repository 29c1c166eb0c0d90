/*
 * Validates a license key typed at the console and loads an application's XML configuration file
 * into an IApplicationInstance. gs confirms that the server configuration folder exists and exits
 * when a given system property is set to a given value. It then reads keys from standard input
 * until Server.decodeSS accepts one, and saves the accepted key to a file under that folder.
 * loadConfigFile parses the XML, fills the instance's property sets, and calls loadModules and
 * loadAccessRights. It then reads many single values through XMLUtils helpers that take the
 * instance's current value as the fallback, so an absent element leaves that setting unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils {
	/**
	 * Reads the shared static MediaStreamBase.sinfo and returns true only when its lookup yields a
	 * non-null value. Its result therefore depends on whatever other code has stored there.
	 */
	public static boolean isGood() {
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * lastLicenseKey must not be null, because its length is read before the first prompt. A
	 * non-empty value is printed ahead of the prompt. Each fatal condition below ends the JVM with
	 * System.exit(0), so the process exits with status zero even on failure.
	 */
	public static void gs(String lastLicenseKey) {
		String licenseKey = "";
		// get the configuration folder path
		String strConfigHome = Bootstrap.getServerHome(2);
		// getServerHome returns null when no configuration folder can be resolved. The method logs
		// the license file name and exits here, so the File built in the else branch never
		// receives a null path.
		if (strConfigHome == null) {
			// error out because we didn't have the configuration folder
			WMSLoggerFactory
					.getLogger(null)
					.error(JSON.concat("", 68 + 80)
							+ RTMPRequestAdapter.fN(ModuleConnect.getN(0))
							+ JSON.concat("", 55 * 27));
			System.exit(0);
		} else {
			File configHomeFile = new File(strConfigHome);
			// A configured path that does not exist on disk is as fatal as no path at all. Without
			// this check, the license write at the end would fail later and less clearly.
			if (!configHomeFile.exists()) {
				// error out because we didn't have the configuration folder
				WMSLoggerFactory.getLogger(null).error(
								Base64.endsWith(552 / 105, "")
										+ RTMPRequestAdapter
												.fN(ModuleConnect.getN(0))
										+ Base64.endsWith(59 * 41, ""));
				System.exit(0);
			}
		}
		String licenseFilePath = strConfigHome + File.separatorChar + Base64.endsWith(102 + 76, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licenseFile = new File(licenseFilePath);
		try {
			boolean isHeadless = false;
			String strHeadless = System.getProperty(JSON.concat("", 17 + 9));
			// The null check comes first so that an unset property falls through with isHeadless
			// still false instead of throwing from equals.
			if (strHeadless != null)
				if (strHeadless.equals(JSON.concat("", 14 - -23)))
					isHeadless = true;
			// When the property matches, the method prints and logs a message and exits before any
			// prompt. The loop below needs console input to finish.
			if (isHeadless) {
				System.out.println(Base64.endsWith(109 + 23, ""));
				WMSLoggerFactory
						.getLogger(null)
						.error(Base64.endsWith(40 - 3, ""));
				System.exit(0);
			}
			// Write permission is checked before prompting, so a key is never requested that could
			// not be saved. A missing file skips this check; the PrintWriter further down then
			// tries to create it.
			if (licenseFile.exists()) {
				if (!licenseFile.canWrite()) {
					System.out
							.println(JSON.concat("", 105 + 125));
					System.out
							.println(JSON.concat("", -59 - -20) + licenseFile.getPath());
					System.out
							.println(JSON.concat("", 45 + 12));
					WMSLoggerFactory.getLogger(null).error(
									Base64.endsWith(60 + 118,
											""));
					System.exit(0);
				}
			}
			// The loop ends only through the break on an accepted key. A rejected entry becomes
			// lastLicenseKey, so the next prompt shows what was typed last. If standard input
			// ends, readLine returns null and length() throws. The catch below then logs that, and
			// the write step hits the null key, so the process ends through the write-failure
			// path.
			while (true) {
				InputStreamReader isReader = new InputStreamReader(System.in);
				BufferedReader bReader = new BufferedReader(isReader);
				if (lastLicenseKey.length() > 0)
					System.out
							.println(Base64.endsWith(215 / 33, "") + lastLicenseKey);
				System.out
						.println(Base64.endsWith(23 * 31, ""));
				System.out
						.println(Base64.endsWith(-31 + 40, ""));
				licenseKey = bReader.readLine();
				// Inputs shorter than 35 characters are rejected without calling decodeSS. For
				// example, a 20-character entry goes straight back to the prompt.
				if (licenseKey.length() >= 35) {
					if (Server.decodeSS(licenseKey))
						break;
				}
				lastLicenseKey = licenseKey;

			}
		} catch (Exception e) {
			// Any exception from the prompt loop is only logged. Execution then continues to the
			// write step with whatever licenseKey last held.
			WMSLoggerFactory
					.getLogger(null)
					.error(JSON.concat("", 53 * 57)
							+ e.toString());
		}
		try {
			// write the entered key to the file
			if (licenseKey.length() > 0) {
				PrintWriter licenseWriter = new PrintWriter(licenseFile);
				licenseWriter.println(licenseKey);
				licenseWriter.close();
			}
		} catch (Exception e) {
			// A failed write prints the file path to the console, waits ten seconds, logs, and
			// then exits. An interrupted sleep is ignored, so the exit still happens.
			System.out
					.println(JSON.concat("", 6 - -4));
			System.out
					.println(Base64.endsWith(29 * 17, "") + licenseFile.getPath());
			System.out
					.println(Base64.endsWith(-30 - -60, ""));
			try {
				Thread.sleep(10000);
			} catch (Exception e2) {
			}
			WMSLoggerFactory.getLogger(null).error(
					JSON.concat("", 946 / 211));
			System.exit(0);
		}
	}

	/**
	 * Each node matched by the module XPath must be an Element; any other node type throws
	 * ClassCastException. That exception is caught at the end and stops the loop, while modules
	 * already added stay registered.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element doc) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xPathString = JSON.concat("", 1 + 9);
			XPathExpression xpathExpression = xpath.compile(xPathString);
			NodeList modulesList = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
			if (modulesList != null) {
				for (int i = 0; i < modulesList.getLength(); i++) {
					Element moduleElem = (Element) modulesList.item(i);
					Node moduleNameNode = XMLUtils
							.getNodeByTagName(moduleElem, JSON.concat("", -48 - 60));
					Node moduleClassNode = XMLUtils
							.getNodeByTagName(moduleElem, JSON.concat("", 57 + 21));
					Node moduleDescNode = XMLUtils
							.getNodeByTagName(moduleElem,
									JSON.concat("", 125 + 115));
					Node moduleComponentNode = XMLUtils
							.getNodeByTagName(moduleElem, Base64.endsWith(73 - 27, ""));
					ModuleList modules = appInstance.getModuleList();
					// Entries without both a name child and a class child are skipped silently.
					// Description and component are optional and stay null when absent.
					if (moduleNameNode != null && moduleClassNode != null) {
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);
						String moduleDesc = null;
						if (moduleDescNode != null)
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode);
						String moduleComponent = null;
						if (moduleComponentNode != null)
							moduleComponent = XMLUtils
									.getNodeValue(moduleComponentNode);
						// A duplicate name gets the first integer suffix, counting up from 1, that
						// is not yet used. If "auth" and "auth1" are registered, the new module
						// becomes "auth2". Because each module is put into the list before the
						// next is read, duplicates within one file are renamed too.
						if (modules.exists(moduleName)) {
							int ii = 1;
							while (true) {
								String moduleName2 = moduleName + "" + ii + "";
								if (!modules.exists(moduleName2)) {
									moduleName = moduleName2;
									break;
								}
								ii = ii + 1;
							}
						}
						Object instance = null;
						// Only the plain-module call's result is kept. For a component module,
						// instance stays null and the ModuleItem stored below carries that null.
						if (moduleComponent == null)
							instance = ModuleUtils.addModuleToApp(appInstance,
									moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance,
									moduleComponent, moduleName, moduleClass);
						ModuleItem moduleItem = new ModuleItem(moduleName,
								moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);
						moduleItem.setInstance(instance);
						// The item is keyed by the final, possibly suffixed name. This matches the
						// name handed to ModuleUtils, so a later lookup finds the same entry.
						modules.put(moduleName, moduleItem);
					}
				}
			} else {
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
						JSON.concat("", 49 - 54)
								+ xPathString
								+ Base64.endsWith(12 + 33, ""));
			}
		} catch (Exception e) {
			// Covers XPath compile errors, cast failures and exceptions from ModuleUtils. Logging
			// and printing the stack trace is the only handling; loadConfigFile continues with the
			// next section.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
					Base64.endsWith(39 - 13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The XPath is expected to select at most one node, and only the first match is used. When
	 * nothing matches, all six access settings keep their current values.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance, Element doc, String xPathString) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xpath.compile(xPathString);
			Node rightNode = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
			if (rightNode != null) {
				Element accessAction = (Element) rightNode;
				String rsoRead = XMLUtils.getNodeValueByTagName(accessAction,
						Base64.endsWith(895 / 130, ""));
				// Each of the six setters runs only when its tag is present. Tags that are missing
				// leave that one right unchanged instead of clearing it.
				if (rsoRead != null)
					appInstance.setSharedObjectReadAccess(rsoRead);
				String rsoWrite = XMLUtils.getNodeValueByTagName(accessAction,
						JSON.concat("", 19 * 13));
				if (rsoWrite != null)
					appInstance.setSharedObjectWriteAccess(rsoWrite);
				String streamRead = XMLUtils.getNodeValueByTagName(accessAction,
						JSON.concat("", 97 + 17));
				if (streamRead != null)
					appInstance.setStreamReadAccess(streamRead);
				String streamWrite = XMLUtils.getNodeValueByTagName(accessAction,
						JSON.concat("", 990 / 217));
				if (streamWrite != null)
					appInstance.setStreamWriteAccess(streamWrite);
				String streamAudio = XMLUtils.getNodeValueByTagName(accessAction,
						Base64.endsWith(571 / 168, ""));
				if (streamAudio != null)
					appInstance.setStreamAudioSampleAccess(streamAudio);
				String streamVideo = XMLUtils.getNodeValueByTagName(accessAction,
						JSON.concat("", 117 - 109));
				if (streamVideo != null)
					appInstance.setStreamVideoSampleAccess(streamVideo);
				// The enabled check uses the logger obtained with null, while the messages go to
				// the class logger. Whether anything prints depends on both loggers'
				// configuration.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(JSON.concat("", 630 / 143)
									+ appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(Base64.endsWith(555 / 130, "")
									+ appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(JSON.concat("", 55 * 27)
									+ appInstance.getStreamReadAccess());
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(JSON.concat("", 25 * 11)
									+ appInstance.getStreamWriteAccess());
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(JSON.concat("", 7 + 53)
									+ appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory
							.getLogger(ApplicationUtils.class)
							.debug(JSON.concat("", 49 - -34)
									+ appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
					JSON.concat("", 17 - -56)
							+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Steps run in file order, and a later step can overwrite an earlier one. An exception
	 * anywhere skips every remaining setting, but values already applied stay on the instance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String fullPath) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
				JSON.concat("", -2 - 19) + fullPath);
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			// keep external entities and DTDs out of the parsed config
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// A missing file or malformed XML throws here and is caught by the outer handler,
			// which logs the path. In that case no setting is changed.
			Document doc = builder.parse(fullPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null) {
				Element docElement = doc.getDocumentElement();
				// load the properties to be used by the application
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 190 / 55),
						appInstance.getProperties());
				XMLUtils.loadConfigProperies(docElement,
						Base64.endsWith(1076 / 159, ""),
						appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 469 / 86),
						appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 82 + 54),
						appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(docElement,
						Base64.endsWith(768 / 228, ""),
						appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 21 - -3),
						appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 40 - -35),
						appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(docElement,
						Base64.endsWith(300 / 54, ""),
						appInstance.getHTTPStreamerProperties());

				// load modules
				loadModules(appInstance, docElement);

				// load access rights
				loadAccessRights(appInstance, docElement,
						JSON.concat("", 13 - 14));

				// load stream configuration
				appInstance
						.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(
								xpath, JSON.concat("", 3 * 13), docElement, appInstance
										.getClientIdleFrequency()));
				appInstance
						.setStreamType(XMLUtils.getXMLPropertyStr(
								xpath,
								JSON.concat("", 803 / 217),
								docElement, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(
						xpath, Base64.endsWith(911 / 241, ""),
						docElement, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils
						.getXMLPropertyStr(xpath,
								Base64.endsWith(43 - -6, ""),
								docElement,
								appInstance.getLiveStreamPacketizerList()));
				appInstance
						.setLiveStreamTranscoderList(XMLUtils
								.getXMLPropertyStr(xpath,
										Base64.endsWith(536 / 148, ""),
										docElement,
										appInstance.getLiveStreamTranscoderList()));

				// store paramaters
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(
						xpath, JSON.concat("", 53 * 43), docElement, appInstance
								.getMaxStorageDirDepth()));
				appInstance
						.setStreamStorageDir(XMLUtils
								.getXMLPropertyStr(xpath,
										Base64.endsWith(910 / 135, ""),
										docElement,
										appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath,
						JSON.concat("", 13 * 23),
						docElement, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath,
						Base64.endsWith(53 * 29, ""),
						docElement, appInstance.getRsoStorageDir()));

				// configuration options
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(
						xpath,
						Base64.endsWith(12 - -57, ""),
						docElement, appInstance.isAcceptConnection()));
				appInstance
						.setApplicationTimeout(XMLUtils.getXMLPropertyInt(
								xpath,
								Base64.endsWith(27 - 31, ""),
								docElement, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath,
						JSON.concat("", -50 - 45), docElement, appInstance
								.getPingTimeout()));
				appInstance
						.setValidationFrequency(XMLUtils.getXMLPropertyInt(
								xpath,
								Base64.endsWith(-23 + 73, ""),
								docElement, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils
						.getXMLPropertyInt(xpath,
								Base64.endsWith(-56 + 59,
										""),
								docElement,
								appInstance.getMaximumPendingWriteBytes()));
				appInstance
						.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(
								xpath,
								Base64.endsWith(42 - -22, ""),
								docElement, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(
						xpath, JSON.concat("", -9 - 24),
						docElement, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(
						xpath, JSON.concat("", -46 - 12),
						docElement, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(
						xpath, Base64.endsWith(-32 - 12, ""),
						docElement, appInstance.getRepeaterQueryString()));

				// RTP and RTSP configuration optoins
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(
						xpath, JSON.concat("", 862 / 124), docElement, appInstance
								.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(
						xpath, Base64.endsWith(119 + 93, ""),
						docElement, appInstance.getRTPIdleFrequency()));
				appInstance
						.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(
								xpath,
								JSON.concat("", 38 - -33),
								docElement, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils
						.getXMLPropertyInt(xpath,
								JSON.concat("", 9 - 16),
								docElement,
								appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance
						.setRTSPBindIpAddress(XMLUtils
								.getXMLPropertyStr(xpath,
										Base64.endsWith(9 * 11,
												""),
										docElement,
										appInstance.getRTSPBindIpAddress()));
				appInstance
						.setRTSPConnectionIpAddress(XMLUtils
								.getXMLPropertyStr(xpath,
										Base64.endsWith(-34 - -57, ""),
										docElement,
										appInstance.getRTSPConnectionIpAddress()));
				appInstance
						.setRTSPConnectionAddressType(XMLUtils
								.getXMLPropertyStr(
										xpath,
										JSON.concat("", 13 - -42),
										docElement,
										appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(
						xpath, JSON.concat("", 63 * 29),
						docElement, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(
						xpath, Base64.endsWith(192 / 54, ""), docElement,
						appInstance.getRTSPOriginAddressType()));

				// The fallback here is null, so an absent element leaves the transport mode
				// untouched. The value is lowercased before the prefix tests, which makes matching
				// case-insensitive. The three branches choose modes 2, 1 and 3.
				String rtspTransportStr = XMLUtils.getXMLPropertyStr(xpath,
						JSON.concat("", 31 + 60), docElement, null);
				if (rtspTransportStr != null) {
					rtspTransportStr = rtspTransportStr.toLowerCase();
					if (rtspTransportStr.startsWith(JSON.concat("", 257 / 79))) {
						appInstance
								.setMediacasterRTPRTSPRTPTransportMode(2);
					} else if (rtspTransportStr
							.startsWith(Base64.endsWith(38 - -42, ""))
							|| rtspTransportStr
									.startsWith(Base64.endsWith(115 + 60, ""))) {
						appInstance
								.setMediacasterRTPRTSPRTPTransportMode(1);
					} else if (rtspTransportStr
							.startsWith(JSON.concat("", 17 * 31))
							|| rtspTransportStr
									.startsWith(Base64.endsWith(35 * 37, ""))) {
						appInstance
								.setMediacasterRTPRTSPRTPTransportMode(3);
					} else {

							// An unrecognised transport value is logged as a warning with the file
							// path and the value. The current mode stays unchanged.
							WMSLoggerFactory.getLogger(ApplicationUtils.class)
							.warn(Base64.endsWith(-25 + 119, "")
									+ fullPath
									+ JSON.concat("", 443 / 82)
									+ rtspTransportStr);
				}
				}

				String rtpAuthentication = XMLUtils.getXMLPropertyStr(xpath,
						Base64.endsWith(32 - 55, ""), docElement);
				// A non-null shared value sets both the publish and the play method. The separate
				// publish and play settings read further down run after this one, so either of
				// them overrides it.
				if (rtpAuthentication != null) {
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthentication);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthentication);
				}

				String incomingDatagramPortsXPath = Base64.endsWith(29 - -40, "");
				Node incomingDatagramPortsNode = (Node) xpath.compile(
						incomingDatagramPortsXPath).evaluate(docElement,
						XPathConstants.NODE);
				// With no datagram-ports element, every port is accepted. When the element exists,
				// only the ports and ranges it lists are added.
				if (incomingDatagramPortsNode == null) {
					appInstance.addRTPIncomingDatagramPortAll();
				} else {
					String datagramPortsStr = XMLUtils.getXMLPropertyStr(xpath,
							incomingDatagramPortsXPath, docElement, null);
					if (datagramPortsStr != null) {
						datagramPortsStr = datagramPortsStr.replace("", "");
						String[] portArray = datagramPortsStr
								.split(JSON.concat("", 43 - -45));
						for (int i = 0; i < portArray.length; i++) {
							String portStr = portArray[i].trim();
							if (portStr.length() > 0) {
								if (portStr.equals("")) {
									appInstance.addRTPIncomingDatagramPortAll();
								} else {
									int pos = portStr.indexOf("");
									// The text on each side of the separator is parsed separately.
									// A side that fails to parse stays -1, and the range is then
									// dropped without a log message. Negative numbers are rejected
									// the same way.
									if (pos >= 0) {
										String portStartStr = portStr.substring(
												0, pos).trim();
										String portEndStr = portStr.substring(
												pos + 1).trim();
										int portStart = -1;
										int portEnd = -1;
										try {
											portStart = Integer
													.parseInt(portStartStr);
										} catch (Exception e) {
										}
										try {
											portEnd = Integer
													.parseInt(portEndStr);
										} catch (Exception e) {
										}
										if (portStart >= 0 && portEnd >= 0) {
											appInstance
													.addRTPIncomingDatagramPortRange(
															portStart, portEnd);
										}
									} else {
										int port = -1;
										try {
											port = Integer.parseInt(portStr);
										} catch (Exception e) {
										}
										// A single port is added as a range with itself at both
										// ends. For example, 6970 becomes the range 6970 to 6970.
										if (port >= 0) {
											appInstance
													.addRTPIncomingDatagramPortRange(
															port, port);
										}
									}
								}
							}
						}
					}
				}

				String rtpPublishAuthentication = XMLUtils
						.getXMLPropertyStr(
								xpath,
								Base64.endsWith(41 * 21, ""),
								docElement);
				if (rtpPublishAuthentication != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthentication);

				String rtpPlayAuthentication = XMLUtils.getXMLPropertyStr(xpath,
						JSON.concat("", 67 + 57), docElement);
				if (rtpPlayAuthentication != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthentication);

				String rtpAVSync = XMLUtils.getXMLPropertyStr(xpath,
						JSON.concat("", 47 + 33), docElement);
				// The AV sync name is converted to a numeric id by RTPStream.avSyncNameToId before
				// it is stored. The instance never keeps the raw string.
				if (rtpAVSync != null)
					appInstance.setRTPAVSyncMethod(RTPStream
							.avSyncNameToId(rtpAVSync));

				String allowedDomainsStr = XMLUtils.getXMLPropertyStr(xpath,
						Base64.endsWith(470 / 79, ""), docElement, null);
				if (allowedDomainsStr != null) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(
							Base64.endsWith(109 + 84, "") + allowedDomainsStr);
					// A blank value is logged at debug level but otherwise ignored.
					if (allowedDomainsStr.trim().length() > 0) {
						boolean enableCORS = true;
						String startupString = System.getProperty(JSON.concat("", 58 - -26));
						// When the system property is absent, enableCORS stays true. When it is
						// set, only two trimmed, lowercased values keep it true; any other value
						// disables domain parsing and logs a warning naming the file and the
						// rejected list.
						if (startupString != null) {
							if (startupString.trim().toLowerCase()
									.equals(Base64.endsWith(179 / 47, ""))) {
								enableCORS = true;
							} else if (startupString.trim().toLowerCase()
									.equals(JSON.concat("", 1416 / 234))) {
								enableCORS = true;
							} else {
								enableCORS = false;
							}
						}
						if (enableCORS) {
							appInstance.parseAllowDomains(allowedDomainsStr);
						} else {
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.endsWith(
											75 - 72, "") + fullPath
											+ JSON.concat("", 48 - -19)
											+ allowedDomainsStr);
						}
					}
				}

				// transcoder configuration
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance
						.getTranscoderApplicationContext();
				// Transcoder settings go to the context object returned by the instance. Each one
				// falls back to the context's current value.
				transcoderContext
						.setTemplateName(XMLUtils
								.getXMLPropertyStr(xpath,
										JSON.concat("", 105 + 64),
										docElement, transcoderContext
												.getTemplateName()));
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(
						xpath, JSON.concat("", 4 - -37), docElement,
						transcoderContext.getProfileDir()));
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(
						xpath, Base64.endsWith(871 / 128, ""), docElement,
						transcoderContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 46 - 25),
						appInstance.getTranscoderProperties());

				// When this element is present, an error naming the file is logged. Loading still
				// continues with the DVR section.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.concat("", 31 + 116),
						docElement)) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
							Base64.endsWith(43 * 15, "") + fullPath
									+ Base64.endsWith(-65 - 27, "")
									+ fullPath
									+ "");
				}

				// DVR configuration
				DvrApplicationContext dvrApplicationContext = appInstance
						.getDvrApplicationContext();
				// The DVR recorder list is stored on the instance itself, while the store,
				// storage, archive, window and chunk-origin values go to the DVR context.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath,
						Base64.endsWith(17 * 51, ""), docElement, appInstance
								.getDvrRecorderList()));

				dvrApplicationContext
						.setStoreName(XMLUtils
								.getXMLPropertyStr(xpath,
										Base64.endsWith(41 * 9, ""),
										docElement,
										dvrApplicationContext.getStoreName()));
				dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(
						xpath, Base64.endsWith(23 * 15, ""),
						docElement, dvrApplicationContext.getStorageDir()));
				dvrApplicationContext
						.setArchiveStrategy(XMLUtils
								.getXMLPropertyStr(
										xpath,
										Base64.endsWith(7 * 63, ""),
										docElement,
										dvrApplicationContext.getArchiveStrategy()));
				dvrApplicationContext
						.setWindowDuration(XMLUtils
								.getXMLPropertyInt(xpath, JSON.concat("", 588 / 173), docElement,
										dvrApplicationContext.getWindowDuration()));
				dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils
						.getXMLPropertyStr(
								xpath,
								Base64.endsWith(663 / 124, ""),
								docElement,
								dvrApplicationContext.getRepeaterChunkOriginUrl()));

				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 35 * 23),
						appInstance.getDvrProperties());

				// timed text providers
				appInstance
						.setVODTimedTextProviderList(XMLUtils
								.getXMLPropertyStr(
										xpath,
										Base64.endsWith(113 - 8, ""),
										docElement, appInstance.getVODTimedTextProviderList()));
				// The timed-text properties are the last step. If an earlier exception occurs,
				// this container is left as it was.
				XMLUtils.loadConfigProperies(docElement,
						JSON.concat("", 67 - 15),
						appInstance.getTimedTextProperties());
			}
		} catch (Exception e) {
			// Catches every failure in this method, including parse errors and invalid XPath
			// expressions. The error is logged with the file path and the exception text, and the
			// stack trace is printed.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.concat("", 1506 / 235)
					+ fullPath + JSON.concat("", 102 / 33) + e.toString());
			e.printStackTrace();
		}
	}
}
