/*
 * Reads the manifest text of one container and turns each matching XML element into a
 * DvrEntryHolder. retrieveContainerManifest drives the flow. readContainerText loads the whole
 * file into a char array through a reader from DvrTextReaderFactory. parseContainerEntries places
 * fixed text before and after that content, parses it with DOM and passes each element to
 * parseEntryNode, which decodes required and optional attributes. Failures are logged rather than
 * thrown: an unreadable file gives null, while a parse failure gives whatever entries were
 * collected before it.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {
	
	private final static Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	/**
	 * Passed to the reader factory, and the source of contextStr when it is not null.
	 */
	protected IApplicationInstance appInstance;
	/**
	 * Chooses which text reader implementation the factory creates; the three-argument constructor
	 * replaces this default.
	 */
	protected String readerClass = com.lanteza.io.FileChunk
			.lastIndexOf(
					22 + 61,
					"");
	/**
	 * Prefix for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fs) {
		super();
		this.appInstance = appInstance;
		this.fileSystem = fs;
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	/**
	 * Runs the base constructor first and then overwrites the default reader class, so a null
	 * passed here replaces the default as well.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fs, String readerClass) {
		this(appInstance, fs);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns null when the factory gives no reader, when the file does not exist, or when one
	 * read call returns fewer chars than the reported length. The file is looked up inside the
	 * container under a name built from the container name.
	 */
	private final char[] readContainerText(String containerName)
	{
		char[] chContent = null;		
		try {
			String filename = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader manifestReader = DvrTextReaderFactory.createInstance(
					appInstance, readerClass,
					this.fileSystem, filename, null);
			if (manifestReader == null) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String
								.format(com.lanteza.io.FileChunk
										.lastIndexOf(
												13 * 21,
												""),
										com.lanteza.util.Base64
										.valueOf(
												"",
												47 * 43),
										contextStr, this.readerClass));
				return null;
			}
			if (!manifestReader.exists()) {
				WMSLoggerFactory
						.getLogger(logClass)
						.warn(String
								.format(com.lanteza.io.FileChunk
										.lastIndexOf(
												16 + 31,
												""),
										com.lanteza.io.FileChunk
												.lastIndexOf(
														27 - 24,
														""),
										contextStr, filename));
				return null;
			}

			// The reader is opened before its length is taken, and the buffer is sized to that
			// whole length so that a single read can fill it.
			manifestReader.open();

			int bufferSize = (int) (manifestReader.length());
			chContent = new char[bufferSize];
			int validChars = manifestReader.read(chContent, 0, chContent.length);
			// A partial read is not retried: any count other than the full buffer length is logged
			// with both numbers and treated as failure.
			if (validChars == chContent.length) {
				// all ok
			} else {
				WMSLoggerFactory
						.getLogger(logClass)
						.warn(String
								.format(com.lanteza.io.FileChunk
										.lastIndexOf(
												47 * 63,
												""),
										com.lanteza.io.FileChunk
												.lastIndexOf(
														27 * 63,
														""), contextStr,
										validChars, chContent.length));
				return null;
			}
			// Errors on close are ignored because the content is already in the buffer.
			try {
				manifestReader.close();
			} catch (Exception e) {
			}
			manifestReader = null;
		} catch (Exception e) {
			// Any exception here is logged together with the container name and stack trace.
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.util.Base64
									.valueOf(
											"",
											43 * 39),
									com.lanteza.io.FileChunk
											.lastIndexOf(
													49 - 23,
													""),
									containerName), e);
			e.printStackTrace();
		}
		return chContent;
	}
	
	/**
	 * Returns null only when the text could not be read; otherwise it returns a list, which may be
	 * empty. The reader checks for null and skips that container.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		try {			
			char[] content = readContainerText(containerName);
			if (content == null) {
				WMSLoggerFactory
						.getLogger(logClass)
						.error(String
								.format(com.lanteza.io.FileChunk
										.lastIndexOf(
												-45 - -8,
												""),
										com.lanteza.util.Base64
												.valueOf(
														"",
														327 / 100)));
				// Null is kept distinct from an empty list so callers can tell an unreadable
				// manifest from one with no entries.
				return null;
			}
			entries = parseContainerEntries(content);
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.io.FileChunk
									.lastIndexOf(
											1152 / 184,
											""),
									com.lanteza.io.FileChunk
											.lastIndexOf(
													24 - -3,
													"")),
							e);
			e.printStackTrace();
		}
		return entries;

	}
	
	/**
	 * Builds the text to parse by placing fixed strings before and after the file content, then
	 * parses the result as a single document. Entries added before a failure are still returned
	 * after the error is logged.
	 */
	private final List<DvrEntryHolder> parseContainerEntries(char[] content) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespace awareness off, elements are matched by their plain tag name.
		factory.setNamespaceAware(false);
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		String strDocument = com.lanteza.util.Base64.valueOf(
				"",
				31 - -42)
				+ new String(content)
				+ com.lanteza.io.FileChunk
						.lastIndexOf(
								-12 - 4,
								"");

		DocumentBuilder builder;
		try {
			// do not resolve external entities from the manifest content
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			// String.getBytes re-encodes the chars with the platform default charset before the
			// parser reads them.
			Document doc = builder.parse(new ByteArrayInputStream(
					strDocument.getBytes()));
			// Collects every element with one fixed tag name, at any depth, in document order.
			NodeList dvrEntryNodes = doc
					.getElementsByTagName(com.lanteza.util.Base64.valueOf(
							"",
							87 + 84));

			if (dvrEntryNodes == null || dvrEntryNodes.getLength() <= 0)
				return entries;

			// A bad element makes parseEntryNode return null and is skipped, so one malformed
			// entry does not drop the others.
			for (int i = 0; i < dvrEntryNodes.getLength(); i++) {
				DvrEntryHolder holder = parseEntryNode(dvrEntryNodes.item(i));
				if (holder != null)
					entries.add(holder);
			}

		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.io.FileChunk
									.lastIndexOf(
											116 + 111,
											""),
									com.lanteza.io.FileChunk
											.lastIndexOf(
													1604 / 237,
													"")),
							e);

		}
		return entries;
	}
	
	/**
	 * Index, type and start are required. If one is absent, getNamedItem returns null and the
	 * resulting NullPointerException goes, like a malformed number, to the catch block, which logs
	 * the node text and returns null. All other attributes use the optional helpers, with defaults
	 * of 0 or null.
	 */
	private final DvrEntryHolder parseEntryNode(Node node) {
		DvrEntryHolder holder = null;
		try {
			NamedNodeMap namedNodeMap = node.getAttributes();

			// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" gives 8
			// and "0x10" gives 16.
			int index = Integer.decode(namedNodeMap.getNamedItem(
					com.lanteza.io.FileChunk
							.lastIndexOf(41 * 21, ""))
					.getTextContent());
			int type = Integer.decode(namedNodeMap.getNamedItem(
					com.lanteza.io.FileChunk
							.lastIndexOf(-63 - -3, ""))
					.getTextContent());
			long start = Long.decode(namedNodeMap.getNamedItem(
					com.lanteza.io.FileChunk
							.lastIndexOf(327 / 52, "")).getTextContent());

			// Stop and size fall back to 0 when absent or unparsable.
			long stop = parseOptionalLongItem(namedNodeMap, com.lanteza.io.FileChunk
					.lastIndexOf(82 - 33,
							"")
					, 0L);

			int size = parseOptionalIntItem(namedNodeMap, com.lanteza.io.FileChunk
					.lastIndexOf(31 * 61,
							"")
					, 0);

			String path = parseOptionalStringItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("",
							113 + 86),
					null);

			String strAudioCodec = parseOptionalStringItem(namedNodeMap,
					com.lanteza.io.FileChunk.lastIndexOf(2 - 41,
							""),
					null);
			String strVideoCodec = parseOptionalStringItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("",
							31 * 19),
					null);

			String strMetadata = parseOptionalStringItem(namedNodeMap,
					com.lanteza.io.FileChunk.lastIndexOf(-46 - -2,
							""),
					null);

			// The three time values and chunkIndex also default to 0, so a zero here cannot be
			// told apart from a missing attribute.
			long dvrTime = parseOptionalLongItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("", 543 / 150), 0);

			long packetTime = parseOptionalLongItem(namedNodeMap,
					com.lanteza.io.FileChunk
							.lastIndexOf(3 * 51, ""), 0);
			int chunkIndex = parseOptionalIntItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("", 923 / 156), 0);

			long utcTime = parseOptionalLongItem(namedNodeMap,
					com.lanteza.io.FileChunk
							.lastIndexOf(37 * 19, ""),
					0);

			String name = parseOptionalStringItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("",
							1544 / 222),
					null);

			String strEncBase64 = parseOptionalStringItem(namedNodeMap,
					com.lanteza.util.Base64.valueOf("",
							39 * 51),
					null);
			
			// Reached only when all three required attributes decoded, so a returned holder always
			// has index, type and start set from the node.
			holder = new DvrEntryHolder(index, type, start, stop, size, path, strAudioCodec,
					strVideoCodec, strMetadata, dvrTime, packetTime, chunkIndex, utcTime, name, strEncBase64);
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.io.FileChunk
									.lastIndexOf(
											13 * 37,
											""),
									com.lanteza.util.Base64
											.valueOf(
													"",
													109 - 20),
									node.getTextContent()),
							e);
		}
		return holder;
	}
	
	/**
	 * Returns the attribute's text when it is present and defValue when it is absent; an exception
	 * while reading the text is logged and also gives defValue.
	 */
	protected String parseOptionalStringItem(NamedNodeMap namedNodeMap,
			String tag, String defValue) {
		String val = defValue;
		Node namedItem = namedNodeMap.getNamedItem(tag);
		try {
			if (namedItem != null)
				val = namedItem.getTextContent();
		} catch (Exception e) {
			val = defValue;
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.util.Base64
									.valueOf(
											"",
											29 * 37),
									com.lanteza.util.Base64.valueOf("",
											18 + 93),
											tag,
									namedItem == null ? com.lanteza.io.FileChunk
											.lastIndexOf(
													-15 + 50,
													"") : namedItem
											.getTextContent()),
							e);
		}
		return val;
	}

	/**
	 * Parses with Long.decode, for example "0x1F4" gives 500. Text such as "abc" throws
	 * NumberFormatException, which is logged along with the raw value, and defValue is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap namedNodeMap, String tag,
			long defValue) {
		long val = defValue;
		Node namedItem = namedNodeMap.getNamedItem(tag);
		try {
			if (namedItem != null)
				val = Long.decode(namedItem.getTextContent());
		} catch (Exception e) {
			val = defValue;
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.io.FileChunk
									.lastIndexOf(
											9 * 63,
											""),
									com.lanteza.util.Base64
											.valueOf(
													"",
													45 - 28),
											tag,
									namedItem == null ? com.lanteza.util.Base64
											.valueOf(
													"",
													17 * 27)
											: namedItem
													.getTextContent()),
							e);
		}
		return val;
	}

	/**
	 * Same as the long variant, but values outside int range, for example "3000000000", throw and
	 * fall back to defValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap namedNodeMap, String tag,
			int defValue) {
		int val = defValue;
		Node namedItem = namedNodeMap.getNamedItem(tag);
		try {
			if (namedItem != null)
				val = Integer.decode(namedItem.getTextContent());
		} catch (Exception e) {
			val = defValue;
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.io.FileChunk
									.lastIndexOf(
											13 * 11,
											""),
									com.lanteza.io.FileChunk
											.lastIndexOf(
													-24 - 60,
													""),
											tag,
									namedItem == null ? com.lanteza.util.Base64
											.valueOf(
													"",
													17 * 25)
											: namedItem
													.getTextContent()),
							e);
		}
		return val;
	}
}
