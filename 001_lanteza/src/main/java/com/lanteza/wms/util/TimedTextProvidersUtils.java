/*
 * Reads a timed-text provider configuration XML document and fills the virtual host's
 * TimedTextProviderConfiguration from it. loadConfigFile is the only public method. It parses the
 * file from the class path or from a path or URI, then runs five loaders in a fixed order. Each
 * loader selects elements with an XPath expression, passes each element to its parse method, and
 * stores the resulting item in one of the configuration's maps, keyed by the item's name. Later
 * loaders look up names stored by earlier ones. Exceptions are logged rather than propagated,
 * except a missing file, which is ignored quietly.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// All strings (XPath expressions, tag names, log messages) are kept encoded and decoded where they are used.
public class TimedTextProvidersUtils {
	/**
	 * Class token passed to WMSLoggerFactory by every logging call here, so all messages from this
	 * class go to the same logger.
	 */
	private static final Class<TimedTextProvidersUtils> CLASS = TimedTextProvidersUtils.class;

	private static final String emptyString = "";

	/**
	 * Returns true only when a document was parsed and all five loaders ran. It returns false when
	 * the file is missing (silently) or when parsing or setup throws (logged). Errors inside an
	 * individual loader are caught there, so they do not change the result. The loaders write into
	 * the configuration object the vhost hands back, so entries from an earlier call stay unless
	 * replaced by name.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile) {
		boolean bResults = false;
		try {
			// A new factory is built on each call, so the features set below apply only to this
			// parse.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Turning off external general and parameter entities stops the parser from
				// pulling entity content from outside the document while reading the config.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// parser does not support these features; parse with its defaults
			}
			// newDocumentBuilder can throw ParserConfigurationException; that lands in the general
			// catch below and is logged, with false returned.
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = null;
			int key = LiveStreamRecorderBase$1.key();
			// Paths that begin with the prefix returned by this decrypt call are read from the
			// class path; anything else is handed to the parser as a path or URI. A null
			// configFile throws here and is logged by the general catch.
			if (configFile.startsWith(LiveStreamRecorderBase$1.decrypt(35 + 63,
					key * 2 % key != 0 ? LiveStreamRecorderBase$1.decrypt(120, "") : ""))) {
				int key1 = LiveStreamRecorderBase$1.key();
				// The resource name is configFile with leading characters removed; the number
				// removed is the length of a second decrypted string. If getResourceAsStream finds
				// nothing it returns null, and DocumentBuilder.parse rejects a null stream with
				// IllegalArgumentException, which the general catch logs.
				doc = builder
						.parse(VHost.class
								.getResourceAsStream(configFile
										.substring(LiveStreamRecorderBase$1.decrypt(63 * 3,
												key1 * 3 % key1 == 0 ? ""
														: LiveStreamRecorderBase$1.decrypt(13, ""))
												.length())));
			} else {
				// Parsing from a string treats it as a URI. A file that does not exist typically
				// surfaces as FileNotFoundException, which takes the quiet branch below.
				doc = builder.parse(configFile);
			}
			// Both parse paths either return a document or throw, so this check guards against a
			// null result before the root is used.
			if (doc != null) {
				Element rootElement = doc.getDocumentElement();
				XMLUtils.getVersion(rootElement);

				// This one configuration object is shared by all loaders. Each adds to its maps in
				// place, and later loaders read what earlier ones stored.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
				// Types must load first, because loadOutputTypes and loadLiveIngestTypes check
				// each item's timed-text type against this map.
				loadTimedTextTypes(timedTextProviderConfig, rootElement);

				// Output types must load before both provider loaders, because they check every
				// listed output type name against the output type map.
				loadOutputTypes(timedTextProviderConfig, rootElement);

				loadVodProviders(timedTextProviderConfig, rootElement);

				// Ingest types are stored before the live providers; parseLiveProvider reads the
				// ingest type only as a string and does not look it up.
				loadLiveIngestTypes(timedTextProviderConfig, rootElement);

				loadLiveProviders(timedTextProviderConfig, rootElement);

				// Reached even if a loader logged errors, because each loader catches its own
				// exceptions.
				bResults = true;
			}
		} catch (FileNotFoundException fne) {
			// a missing config file is skipped without logging
		} catch (Exception e) {
			// The message is built in two steps. The config path is concatenated between two
			// decrypted pieces to form a format string, then String.format fills in a decrypted
			// label, the path again and the exception text. The exception itself is passed to the
			// logger as well.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = LiveStreamRecorderBase$1.key();
			String prefix = LiveStreamRecorderBase$1.decrypt(21 * 35,
					key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 79));
			int key1 = LiveStreamRecorderBase$1.key();
			String format = prefix + configFile + LiveStreamRecorderBase$1.decrypt(47 * 21,
					key1 * 3 % key1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 34));
			int key2 = LiveStreamRecorderBase$1.key();
			logger.error(String.format(format,
					LiveStreamRecorderBase$1.decrypt(116 - 56,
							key2 * 5 % key2 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 18)),
					configFile, e.toString()), e);
		}
		// Stays false on every path that does not reach the end of the parsing block.
		return bResults;
	}

	/**
	 * Loads timed-text type definitions. Each element matched by the XPath below becomes a
	 * TimedTextTypeItem stored under its name. Elements that parseTimedTextType rejects are
	 * skipped, and the rest still load.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextProviderConfig,
			Element rootElememt) {
		int key = LiveStreamRecorderBase$1.key();
		// The XPath string is computed before the try block, so a failure while producing it is
		// not caught here; it propagates to loadConfigFile's general catch instead.
		String xpathString = LiveStreamRecorderBase$1.decrypt(315 / 54,
				key * 2 % key != 0 ? LiveStreamRecorderBase$1.decrypt(65, "") : "");
		try {
			// A new XPath object is created per call, so no XPath instance is shared between
			// loaders or across calls.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression yearExpr = xpath.compile(xpathString);
			// The expression is evaluated with the document root as the context node. Relative
			// paths are therefore resolved from the root element.
			NodeList nlValues = (NodeList) yearExpr.evaluate(rootElememt, XPathConstants.NODESET);
			if (nlValues != null) {
				for (int i = 0; i < nlValues.getLength(); i++) {
					// The cast assumes the expression selects only elements. Any other node type
					// throws ClassCastException, which the catch below logs, and the remaining
					// matches are then skipped.
					Element categoryElement = (Element) nlValues.item(i);
					TimedTextTypeItem timedTextTypeItem = parseTimedTextType(categoryElement);
					if (timedTextTypeItem != null) {
						// Keyed by the name read from the element. The type checks in later
						// loaders look items up by the same name.
						timedTextProviderConfig.getTimedTextTypeDefs().put(timedTextTypeItem.getName(),
								timedTextTypeItem);
					}
				}
			}
		} catch (Exception e) {
			// Logs the failure with the exception text in the message and the exception attached.
			// Items stored before the failure remain in the map.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key1 = LiveStreamRecorderBase$1.key();
			String format = LiveStreamRecorderBase$1.decrypt(35 - 21,
					key1 * 2 % key1 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 85) : "");
			int key2 = LiveStreamRecorderBase$1.key();
			logger.error(String.format(format,
					LiveStreamRecorderBase$1.decrypt(-50 - -59,
							key2 * 3 % key2 != 0 ? LiveStreamRecorderBase$1.decrypt(95, "") : ""),
					e.toString()), e);
		}
	}

	/**
	 * Builds one TimedTextTypeItem from an element. It returns null when the required name child
	 * is absent, or when an exception occurs before the item is created. If the failure comes
	 * later, during property loading, the item is still returned with whatever properties were
	 * loaded.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element element) {
		TimedTextTypeItem timedTextTypeItem = null;
		try {
			int key = LiveStreamRecorderBase$1.key();
			// XMLUtils.getNodeByTagName returns null when the child is absent; that null is the
			// only validation before the item is created.
			Node nameNode = XMLUtils.getNodeByTagName(element, LiveStreamRecorderBase$1.decrypt(-26 - 39,
					key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.decode("", 88) : ""));
			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);
				// The item exists from this point, so an exception in the property steps below
				// still returns it to the caller, who then stores it.
				timedTextTypeItem = new TimedTextTypeItem(name);

				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				int key1 = LiveStreamRecorderBase$1.key();
				// Evaluated against this element, not the root, so only this definition's own
				// property nodes are read into the item's WMSProperties.
				XPathExpression propExpr = xpath.compile(LiveStreamRecorderBase$1.decrypt(3 - -58,
						key1 * 5 % key1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 86)));
				WMSProperties wmsProperties = timedTextTypeItem.getProperties();
				NodeList nlValues = (NodeList) propExpr.evaluate(element, XPathConstants.NODESET);
				// With no matching nodes the item keeps its default properties.
				if (nlValues != null)
					XMLUtils.loadConfigProperies(nlValues, wmsProperties);

				// The full item is logged at debug level once it has been built.
				WMSLoggerFactory.getLogger(CLASS).debug(timedTextTypeItem.toString());
			} else {
				// A missing name is logged as an error, and null is returned so the caller skips
				// this element.
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int key1 = LiveStreamRecorderBase$1.key();
				logger.error(LiveStreamRecorderBase$1.decrypt(50 + 34,
						key1 * 5 % key1 != 0 ? LiveStreamRecorderBase$1.decrypt(102, "") : ""));
			}
		} catch (Exception e) {
			// Parse failures are logged here instead of being rethrown, so one bad element does
			// not stop the loader's loop.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = LiveStreamRecorderBase$1.key();
			String format = LiveStreamRecorderBase$1.decrypt(31 + 73,
					key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 90));
			int key1 = LiveStreamRecorderBase$1.key();
			logger.error(String.format(format,
					LiveStreamRecorderBase$1.decrypt(775 / 147,
							key1 * 3 % key1 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(90, "")),
					e.toString()), e);
		}
		return timedTextTypeItem;
	}

	/**
	 * Loads output type definitions. Each output type names a timed-text type. If that type is not
	 * in the type map, a warning is logged but the output type is still stored, so a dangling
	 * reference does not drop the entry.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElememt) {
		int seed = CommandInterfaceRequestEncoder$1.seed();
		String xpathString = CommandInterfaceRequestEncoder$1.decode(
				seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.decrypt(2, ""), 9 * 35);
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The XPath is compiled and evaluated against the root element, the same way
			// loadTimedTextTypes does it.
			XPathExpression yearExpr = xpath.compile(xpathString);

			NodeList nlValues = (NodeList) yearExpr.evaluate(rootElememt, XPathConstants.NODESET);
			if (nlValues != null) {
				for (int i = 0; i < nlValues.getLength(); i++) {
					// The same Element cast rule applies as in loadTimedTextTypes: a non-element
					// match ends the loop through the catch below.
					Element categoryElement = (Element) nlValues.item(i);
					TimedTextOutputTypeItem timedTextOutputTypeItem = parseOutputType(categoryElement);
					if (timedTextOutputTypeItem != null) {
						// The lookup depends on the type map already being filled, which is why
						// loadConfigFile calls loadTimedTextTypes first.
						if (timedTextProviderConfig
								.getTimedTextTypeDef(timedTextOutputTypeItem.getTimedTextType()) == null) {
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							int seed1 = CommandInterfaceRequestEncoder$1.seed();
							String format = CommandInterfaceRequestEncoder$1.decode(
									seed1 * 2 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 24) : "",
									104 + 10);
							int seed2 = CommandInterfaceRequestEncoder$1.seed();
							// The warning arguments are a decrypted label, the unresolved type
							// name and the item itself, which is formatted through its toString.
							logger.warn(String.format(format,
									CommandInterfaceRequestEncoder$1.decode(
											seed2 * 3 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 91)
													: "",
											9 * 3),
									timedTextOutputTypeItem.getTimedTextType(), timedTextOutputTypeItem));
						}

						// Stored after the check whatever its result, so later provider lookups
						// can still find this output type by name.
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(timedTextOutputTypeItem.getName(),
								timedTextOutputTypeItem);
					}
				}
			}
		} catch (Exception e) {
			// Unlike loadTimedTextTypes, this message does not include the exception text; the
			// exception is attached to the log call instead.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed1 * 3 % seed1 != 0 ? LiveStreamRecorderBase$1.decrypt(25, "") : "", 98 + 39);
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed2 * 4 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(4, ""), 7 * 15)), e);
		}
	}

	/**
	 * Builds one TimedTextOutputTypeItem. Three child nodes are required: the name, the timed-text
	 * type and the file type. If any of them is missing, an error is logged and null is returned
	 * before anything is constructed.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element element) {
		TimedTextOutputTypeItem timedTextOutputTypeItem = null;
		try {
			int key = LiveStreamRecorderBase$1.key();
			Node nameNode = XMLUtils.getNodeByTagName(element, LiveStreamRecorderBase$1.decrypt(-66 - 16,
					key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.decode("", 29) : ""));
			int key1 = LiveStreamRecorderBase$1.key();
			Node ttTypeNode = XMLUtils.getNodeByTagName(element, LiveStreamRecorderBase$1.decrypt(1445 / 240,
					key1 * 5 % key1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 66)));
			int key2 = LiveStreamRecorderBase$1.key();
			Node fileTypeNode = XMLUtils.getNodeByTagName(element, LiveStreamRecorderBase$1.decrypt(103 - 83,
					key2 * 4 % key2 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(27, "")));
			// All three required nodes are checked together, so the log does not say which one was
			// missing.
			if (nameNode == null || ttTypeNode == null || fileTypeNode == null) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int key3 = LiveStreamRecorderBase$1.key();
				logger.error(LiveStreamRecorderBase$1.decrypt(39 * 49,
						key3 * 5 % key3 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(37, "")));
				return timedTextOutputTypeItem;
			}
			String name = XMLUtils.getNodeValue(nameNode);
			String ttType = XMLUtils.getNodeValue(ttTypeNode);
			String fileType = XMLUtils.getNodeValue(fileTypeNode);
			// The constructor takes (name, fileType, ttType). That order differs from
			// VODTimedTextProviderItem's (name, ttType, fileType), so keep the order in mind when
			// changing either call.
			timedTextOutputTypeItem = new TimedTextOutputTypeItem(name, fileType, ttType);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			int key3 = LiveStreamRecorderBase$1.key();
			// Properties are read relative to this element, as in parseTimedTextType.
			XPathExpression propExpr = xpath.compile(LiveStreamRecorderBase$1.decrypt(1549 / 241,
					key3 * 2 % key3 != 0 ? LiveStreamRecorderBase$1.decrypt(14, "") : ""));
			WMSProperties wmsProperties = timedTextOutputTypeItem.getProperties();
			NodeList nlValues = (NodeList) propExpr.evaluate(element, XPathConstants.NODESET);
			if (nlValues != null)
				XMLUtils.loadConfigProperies(nlValues, wmsProperties);

			WMSLoggerFactory.getLogger(CLASS).debug(timedTextOutputTypeItem.toString());
		} catch (Exception e) {
			// A failure after construction still returns the item built so far, because the return
			// below follows the catch.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key = LiveStreamRecorderBase$1.key();
			String format = LiveStreamRecorderBase$1.decrypt(22 + 121,
					key * 3 % key != 0 ? LiveStreamRecorderBase$1.decrypt(91, "") : "");
			int key1 = LiveStreamRecorderBase$1.key();
			logger.error(String.format(format, LiveStreamRecorderBase$1.decrypt(1444 / 229,
					key1 * 4 % key1 != 0 ? LiveStreamRecorderBase$1.decrypt(33, "") : "")), e);
		}
		return timedTextOutputTypeItem;
	}

	/**
	 * Loads VOD provider definitions. Each provider lists output type names. Every name missing
	 * from the output type map gets its own warning, and the provider is stored regardless.
	 */
	private static void loadVodProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElememt) {
		int seed = CommandInterfaceRequestEncoder$1.seed();
		String xpathString = CommandInterfaceRequestEncoder$1.decode(
				seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.decrypt(52, "") : "", 70 + 54);
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression yearExpr = xpath.compile(xpathString);
			NodeList nlValues = (NodeList) yearExpr.evaluate(rootElememt, XPathConstants.NODESET);
			if (nlValues != null) {
				for (int i = 0; i < nlValues.getLength(); i++) {
					// As in the other loaders, a non-element match throws ClassCastException and
					// the rest of the matches are skipped.
					Element categoryElement = (Element) nlValues.item(i);
					VODTimedTextProviderItem vodTimedTextProviderItem = parseVodProvider(categoryElement);
					if (vodTimedTextProviderItem != null) {
						// One provider with two unknown output types produces two warnings, one
						// per name, followed by one map entry for the provider.
						for (String outputTypeName : vodTimedTextProviderItem.getOutputTypes()) {
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputTypeName) == null) {
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int seed1 = CommandInterfaceRequestEncoder$1.seed();
								String format = CommandInterfaceRequestEncoder$1.decode(
										seed1 * 4 % seed1 != 0 ? LiveStreamRecorderBase$1.decrypt(92, "") : "",
										12 - -22);
								int seed2 = CommandInterfaceRequestEncoder$1.seed();
								logger.warn(String.format(format,
										CommandInterfaceRequestEncoder$1.decode(
												seed2 * 4 % seed2 != 0 ? LiveStreamRecorderBase$1.decrypt(78, "")
														: "",
												53 + 107),
										outputTypeName, vodTimedTextProviderItem));
							}
						}
						// Keyed by provider name, in the map separate from the live providers.
						timedTextProviderConfig.getVODTimedTextProviderDefs()
								.put(vodTimedTextProviderItem.getName(), vodTimedTextProviderItem);
					}
				}
			}
		} catch (Exception e) {
			// Logs without the exception text in the message; the exception is attached instead.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed1 * 4 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 84), 54 - 5);
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed2 * 4 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 85) : "", 47 * 21)), e);
		}
	}

	/**
	 * Builds one VODTimedTextProviderItem. The name, timed-text type and file type are required.
	 * Description, file extensions, output types and properties are optional extras, applied only
	 * when their nodes exist.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element element) {
		VODTimedTextProviderItem vodTimedTextProviderItem = null;
		try {
			int seed = CommandInterfaceRequestEncoder$1.seed();
			Node nameNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.decode("", 114) : "", 5 * 23));
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			Node ttTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 3 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 48), 333 / 89));
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			Node fileTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed2 * 2 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 44), 357 / 107));
			// If any required node is absent, an error is logged and null is returned before
			// construction, so loadVodProviders stores nothing for this element.
			if (nameNode == null || ttTypeNode == null || fileTypeNode == null) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed3 = CommandInterfaceRequestEncoder$1.seed();
				logger.error(CommandInterfaceRequestEncoder$1.decode(
						seed3 * 2 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(81, ""), -51 - -62));
				return vodTimedTextProviderItem;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String ttType = XMLUtils.getNodeValue(ttTypeNode);
			String fileType = XMLUtils.getNodeValue(fileTypeNode);
			// The argument order is (name, ttType, fileType), which is not the same as
			// TimedTextOutputTypeItem's.
			vodTimedTextProviderItem = new VODTimedTextProviderItem(name, ttType, fileType);

			int seed3 = CommandInterfaceRequestEncoder$1.seed();
			Node desciptionNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed3 * 3 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(126, ""), -29 - 52));
			// Without a description node the item keeps the description its constructor set.
			if (desciptionNode != null)
				vodTimedTextProviderItem.setDescription(XMLUtils.getNodeValue(desciptionNode));

			int seed4 = CommandInterfaceRequestEncoder$1.seed();
			// The node is cast to Element. Any other node type throws here, and the catch then
			// returns the item without extensions, output types or properties.
			Element fileExtensionsNode = (Element) XMLUtils.getNodeByTagName(element,
					CommandInterfaceRequestEncoder$1.decode(
							seed4 * 2 % seed4 != 0 ? LiveStreamRecorderBase$1.decrypt(101, "") : "", 27 * 27));
			if (fileExtensionsNode != null) {
				String fileExtnValue = XMLUtils.getNodeValue(fileExtensionsNode);
				int seed5 = CommandInterfaceRequestEncoder$1.seed();
				// String.split takes a regular expression, and it drops trailing empty strings.
				// For example, if the separator is a comma, "a,b," gives two extensions.
				vodTimedTextProviderItem.setFileExtensions(fileExtnValue
						.split(CommandInterfaceRequestEncoder$1.decode(
								seed5 * 5 % seed5 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 52),
								1194 / 254)));
			}
			int seed5 = CommandInterfaceRequestEncoder$1.seed();
			Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(element,
					CommandInterfaceRequestEncoder$1.decode(
							seed5 * 3 % seed5 != 0 ? LiveStreamRecorderBase$1.decrypt(72, "") : "", 29 - -21));
			// Without this node the output types are never set, and loadVodProviders iterates
			// whatever getOutputTypes returns by default.
			if (outputTypesNode != null) {
				String outputTypesValue = XMLUtils.getNodeValue(outputTypesNode);
				int seed6 = CommandInterfaceRequestEncoder$1.seed();
				// The output type names are split with a regular expression, as the extensions
				// are. Each resulting name is later checked against the output type map in
				// loadVodProviders.
				vodTimedTextProviderItem.setOutputTypes(outputTypesValue
						.split(CommandInterfaceRequestEncoder$1.decode(
								seed6 * 5 % seed6 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 24) : "",
								1 - 4)));
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			int seed6 = CommandInterfaceRequestEncoder$1.seed();
			// Property nodes are selected relative to the provider element and loaded into the
			// item's own WMSProperties.
			XPathExpression propExpr = xpath.compile(CommandInterfaceRequestEncoder$1.decode(
					seed6 * 3 % seed6 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 16), 68 + 76));
			WMSProperties wmsProperties = vodTimedTextProviderItem.getProperties();
			NodeList nlValues = (NodeList) propExpr.evaluate(element, XPathConstants.NODESET);
			if (nlValues != null)
				XMLUtils.loadConfigProperies(nlValues, wmsProperties);
			WMSLoggerFactory.getLogger(CLASS).debug(vodTimedTextProviderItem.toString());
		} catch (Exception e) {
			// This catch covers both required and optional parsing. An exception after
			// construction still returns a partly filled item.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.decrypt(51, ""), 19 * 61);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 3 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 125) : "", 51 - 14)), e);
		}
		return vodTimedTextProviderItem;
	}

	/**
	 * Loads live provider definitions. It mirrors loadVodProviders, but parses with
	 * parseLiveProvider and stores into the live provider map. Unknown output type names are
	 * warned about one by one, and the provider is still stored.
	 */
	private static void loadLiveProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElememt) {
		int key = LiveStreamRecorderBase$1.key();
		String xpathString = LiveStreamRecorderBase$1.decrypt(210 / 43,
				key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.decode("", 23) : "");
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xpathString);
			NodeList nlValues = (NodeList) expr.evaluate(rootElememt, XPathConstants.NODESET);
			if (nlValues != null) {
				for (int i = 0; i < nlValues.getLength(); i++) {
					// A non-element match throws ClassCastException, and the catch below then ends
					// the loop for all remaining providers.
					Element providerElement = (Element) nlValues.item(i);
					LiveTimedTextProviderItem liveTimedTextProviderItem = parseLiveProvider(providerElement);
					if (liveTimedTextProviderItem != null) {
						// The output type map was filled earlier by loadOutputTypes, so this
						// lookup depends on that call order in loadConfigFile.
						for (String outputTypeName : liveTimedTextProviderItem.getOutputTypes()) {
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputTypeName) == null) {
								WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
								int key1 = LiveStreamRecorderBase$1.key();
								String format = LiveStreamRecorderBase$1.decrypt(35 - -47,
										key1 * 4 % key1 != 0 ? LiveStreamRecorderBase$1.decrypt(16, "") : "");
								int key2 = LiveStreamRecorderBase$1.key();
								logger.warn(String.format(format,
										LiveStreamRecorderBase$1.decrypt(27 - 25,
												key2 * 3 % key2 == 0 ? ""
														: CommandInterfaceRequestEncoder$1.decode("", 99)),
										outputTypeName, liveTimedTextProviderItem));
							}
						}
						// Stored under the provider name, whatever the warnings above reported.
						timedTextProviderConfig.getLiveTimedTextProviderDefs()
								.put(liveTimedTextProviderItem.getName(), liveTimedTextProviderItem);
					}

				}

			}

		} catch (Exception e) {
			// The log message omits the exception text; the exception object is passed to the
			// logger.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int key1 = LiveStreamRecorderBase$1.key();
			String format = LiveStreamRecorderBase$1.decrypt(30 - -42,
					key1 * 4 % key1 != 0 ? LiveStreamRecorderBase$1.decrypt(12, "") : "");
			int key2 = LiveStreamRecorderBase$1.key();
			logger.error(String.format(format, LiveStreamRecorderBase$1.decrypt(1183 / 222,
					key2 * 3 % key2 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 77))), e);
		}
	}

	/**
	 * Builds one LiveTimedTextProviderItem. Four child nodes are required: name, timed-text type,
	 * file type and ingest type. Description, output types and properties are optional, as in
	 * parseVodProvider.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element element) {
		LiveTimedTextProviderItem liveTimedTextProviderItem = null;
		try {
			int seed = CommandInterfaceRequestEncoder$1.seed();
			Node nameNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.decrypt(35, ""), -39 - -28));
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			Node ttTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 2 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(35, ""), 23 - 25));
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			Node fileTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.decrypt(97, "") : "", 465 / 129));
			int seed3 = CommandInterfaceRequestEncoder$1.seed();
			Node ingestTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed3 * 5 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(28, ""), 41 + 61));
			// All four required nodes are tested at once, and a single generic error is logged if
			// any is absent.
			if (nameNode == null || ttTypeNode == null || ingestTypeNode == null || fileTypeNode == null) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed4 = CommandInterfaceRequestEncoder$1.seed();
				logger.error(CommandInterfaceRequestEncoder$1.decode(
						seed4 * 3 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 87) : "", 799 / 118));
				return liveTimedTextProviderItem;
			}
			String name = XMLUtils.getNodeValue(nameNode);
			String ttType = XMLUtils.getNodeValue(ttTypeNode);
			// The file-type node's value is passed to the constructor as the record format.
			String recordFormat = XMLUtils.getNodeValue(fileTypeNode);
			String ingestType = XMLUtils.getNodeValue(ingestTypeNode);

			// The ingest type is stored as given. No lookup against the ingest type map happens
			// here or in loadLiveProviders.
			liveTimedTextProviderItem = new LiveTimedTextProviderItem(name, ttType, recordFormat, ingestType);

			int seed4 = CommandInterfaceRequestEncoder$1.seed();
			Node desciptionNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed4 * 4 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 43), 465 / 93));
			// Description is optional, as for VOD providers.
			if (desciptionNode != null) {
				liveTimedTextProviderItem.setDescription(XMLUtils.getNodeValue(desciptionNode));
			}

			int seed5 = CommandInterfaceRequestEncoder$1.seed();
			// The node is cast to Element; a non-element node throws, and the catch returns the
			// item built so far.
			Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(element,
					CommandInterfaceRequestEncoder$1.decode(
							seed5 * 4 % seed5 != 0 ? LiveStreamRecorderBase$1.decrypt(105, "") : "", 1144 / 204));
			if (outputTypesNode != null) {
				String outputTypesValue = XMLUtils.getNodeValue(outputTypesNode);
				int seed6 = CommandInterfaceRequestEncoder$1.seed();
				// The split follows the same regular-expression and trailing-empty-string rules as
				// for VOD output types.
				liveTimedTextProviderItem.setOutputTypes(outputTypesValue
						.split(CommandInterfaceRequestEncoder$1.decode(
								seed6 * 5 % seed6 != 0 ? LiveStreamRecorderBase$1.decrypt(48, "") : "",
								13 - -62)));
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			int seed6 = CommandInterfaceRequestEncoder$1.seed();
			// Property nodes are read relative to the provider element into its WMSProperties.
			XPathExpression propExpr = xpath.compile(CommandInterfaceRequestEncoder$1.decode(
					seed6 * 2 % seed6 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 82), 21 * 39));
			WMSProperties wmsProperties = liveTimedTextProviderItem.getProperties();
			NodeList nlValues = (NodeList) propExpr.evaluate(element, XPathConstants.NODESET);
			if (nlValues != null)
				XMLUtils.loadConfigProperies(nlValues, wmsProperties);

			WMSLoggerFactory.getLogger(CLASS).debug(liveTimedTextProviderItem.toString());
		} catch (Exception e) {
			// An exception after construction still returns the partly built item, because the
			// return follows the catch.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.decrypt(115, ""), 76 + 7);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 2 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.decrypt(95, ""), 11 - -3)), e);
		}
		return liveTimedTextProviderItem;
	}

	/**
	 * Loads live ingest type definitions. Each one names a timed-text type; if that type is not in
	 * the type map, a warning is logged and the ingest type is still stored by name.
	 */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration timedTextProviderConfig,
			Element rootElememt) {
		int seed = CommandInterfaceRequestEncoder$1.seed();
		String xpathString = CommandInterfaceRequestEncoder$1.decode(
				seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.decrypt(54, ""), 19 * 29);
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression yearExpr = xpath.compile(xpathString);
			NodeList nlValues = (NodeList) yearExpr.evaluate(rootElememt, XPathConstants.NODESET);
			if (nlValues != null) {
				for (int i = 0; i < nlValues.getLength(); i++) {
					// The same cast rule applies: a non-element match throws and ends the loop
					// through the catch below.
					Element categoryElement = (Element) nlValues.item(i);
					TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem = parseLiveIngestType(categoryElement);
					if (timedTextLiveIngestTypeItem != null) {
						// The check depends on loadTimedTextTypes having run first, as it does in
						// loadConfigFile.
						if (timedTextProviderConfig
								.getTimedTextTypeDef(timedTextLiveIngestTypeItem.getTimedTextType()) == null) {
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							int seed1 = CommandInterfaceRequestEncoder$1.seed();
							String format = CommandInterfaceRequestEncoder$1.decode(
									seed1 * 5 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 105) : "",
									62 + 13);
							int seed2 = CommandInterfaceRequestEncoder$1.seed();
							logger.warn(String.format(format,
									CommandInterfaceRequestEncoder$1.decode(
											seed2 * 3 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 10)
													: "",
											11 * 43),
									timedTextLiveIngestTypeItem.getTimedTextType(), timedTextLiveIngestTypeItem));
						}

						// Stored whatever the type check found, keyed by the ingest type name.
						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(
								timedTextLiveIngestTypeItem.getName(), timedTextLiveIngestTypeItem);
					}
				}
			}
		} catch (Exception e) {
			// The failure is logged with the exception attached, not with its text in the message.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed1 * 5 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 57), 49 * 25);
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed2 * 5 % seed2 != 0 ? LiveStreamRecorderBase$1.decrypt(31, "") : "", 85 + 111)), e);
		}
	}

	/**
	 * Builds one TimedTextLiveIngestTypeItem. Only the name and timed-text type are required;
	 * unlike the providers and output types, there is no file type node.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element element) {
		TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem = null;
		try {
			int seed = CommandInterfaceRequestEncoder$1.seed();
			Node nameNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.decrypt(121, "") : "", 566 / 144));
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			Node ttTypeNode = XMLUtils.getNodeByTagName(element, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 5 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 70), 762 / 140));
			// If either required node is missing, an error is logged and null is returned, so the
			// loader skips this element.
			if (nameNode == null || ttTypeNode == null) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				int seed2 = CommandInterfaceRequestEncoder$1.seed();
				logger.error(CommandInterfaceRequestEncoder$1.decode(
						seed2 * 5 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.decode("", 107), 12 - -58));
				return timedTextLiveIngestTypeItem;
			}
			String name = XMLUtils.getNodeValue(nameNode);
			String ttType = XMLUtils.getNodeValue(ttTypeNode);
			// Once created, the item is returned even if property loading below throws.
			timedTextLiveIngestTypeItem = new TimedTextLiveIngestTypeItem(name, ttType);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			int seed2 = CommandInterfaceRequestEncoder$1.seed();
			// Property nodes are selected relative to this element and loaded into the item's
			// WMSProperties.
			XPathExpression propExpr = xpath.compile(CommandInterfaceRequestEncoder$1.decode(
					seed2 * 4 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.decode("", 15) : "", 55 - -24));
			WMSProperties wmsProperties = timedTextLiveIngestTypeItem.getProperties();
			NodeList nlValues = (NodeList) propExpr.evaluate(element, XPathConstants.NODESET);
			if (nlValues != null)
				XMLUtils.loadConfigProperies(nlValues, wmsProperties);

			WMSLoggerFactory.getLogger(CLASS).debug(timedTextLiveIngestTypeItem.toString());
		} catch (Exception e) {
			// Parse errors are logged here and not rethrown, so the loader carries on with the
			// next element.
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			int seed = CommandInterfaceRequestEncoder$1.seed();
			String format = CommandInterfaceRequestEncoder$1.decode(
					seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.decrypt(100, "") : "", 31 - 60);
			int seed1 = CommandInterfaceRequestEncoder$1.seed();
			logger.error(String.format(format, CommandInterfaceRequestEncoder$1.decode(
					seed1 * 2 % seed1 != 0 ? LiveStreamRecorderBase$1.decrypt(126, "") : "", -5 - 41)), e);
		}
		// Null only when a required node was missing or an exception happened before construction.
		return timedTextLiveIngestTypeItem;
	}
}
