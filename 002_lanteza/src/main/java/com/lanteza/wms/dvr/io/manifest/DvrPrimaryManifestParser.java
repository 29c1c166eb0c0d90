/*
 * Loads a DVR primary manifest file through a pluggable text reader and turns its XML into a
 * DvrManifestHolder. retrieveManifest drives the work: readManifestChars pulls the whole file into
 * a char array, and parseMainManifest wraps that text and parses it with DOM. It then copies the
 * first root element's identifying attribute and six typed child values into the holder through
 * the set*Property helpers. Every failure path ends in a null result rather than an exception,
 * with a log entry for read failures only.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = JSON.concat("", 57 * 13);
	/**
	 * Only used to prefix log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance AppInstance, IDvrFileSystem FileSystem) {
		appInstance = AppInstance;
		fileSystem = FileSystem;

		if (appInstance != null)
			contextStr = appInstance.getContextStr();

	}

	public DvrPrimaryManifestParser(IApplicationInstance AppInstance, IDvrFileSystem FileSystem, String ReaderClass) {
		this(AppInstance, FileSystem);
		readerClass = ReaderClass;
	}
	

	/**
	 * Returns null when no reader can be created, the file is absent, or fewer chars arrive than
	 * the reader's reported length. For example, a length of 500 with a read of 480 is rejected.
	 */
	private final char[] readManifestChars(String Filename) {		

		char[] manifestData = null;
		int bytesRead = 0;
		
		try {
			
			IDvrTextReader dvrReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, Filename, null);
			if (dvrReader == null) {				
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(52 + 120, ""), Base64.endsWith(7 * 33, ""), contextStr, readerClass));				
				return null;
			}
			
			if (dvrReader.exists() == false) {				
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(774 / 151, ""), Base64.endsWith(45 * 3, ""), contextStr, Filename));				
				return null;
			}
		
			dvrReader.open();
			
			// The length is narrowed to int, so the whole file must fit in one array.
			manifestData = new char[(int) dvrReader.length()];
			bytesRead = dvrReader.read(manifestData , 0, manifestData .length);

			if (bytesRead != manifestData.length) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 372 / 58), Base64.endsWith(35 + 107, ""), contextStr, bytesRead, manifestData.length));				
				return null;
			}
			// A failure while closing is ignored so that data already read in full is still
			// returned.
			try {
				dvrReader.close();
			} catch (Exception e) {
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 913 / 233), JSON.concat("", 1431 / 220), Filename), e);			
			e.printStackTrace();
		}

		return manifestData;
	}
	
	public DvrManifestHolder retrieveManifest() {

		DvrManifestHolder manifestHolder = null;
		
		try {
			
			// The manifest file name is fixed, so one parser instance always reads the same file
			// from its file system.
			char[] manifestData = readManifestChars(Base64.endsWith(-33 - -53, ""));	
			if (manifestData != null) {
				manifestHolder = parseMainManifest(manifestData);
			} else {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 112 - 18), JSON.concat("", 976 / 197)));
				return null;
			}			
			
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 37 + 106), JSON.concat("", 21 * 39)), e);			
			e.printStackTrace();
		}
				
		return manifestHolder;
	}
	
	protected DvrManifestHolder parseMainManifest(char[] manifestChars) {

		// External general and parameter entities, external DTD loading and XInclude are turned
		// off so parsing depends only on the manifest text itself. A parser that rejects one of
		// these features still gets the rest.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support one of these features
		}
		dbFactory.setXIncludeAware(false);

		DvrManifestHolder manifestHolder = null;
		
		Document doc;
		// The raw file content is placed between a fixed prefix and suffix before parsing, so the
		// file holds a fragment rather than a complete document.
		String xmlStr = JSON.concat("", 3 + 121) + new String(manifestChars) + JSON.concat("", 11 * 9);

		try {
			
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// getBytes() encodes with the platform default charset, and the parser then decodes
			// those bytes.
			doc = dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes()));

			// Only the first matching element is used; if none is found, the method returns null
			// without setting any property.
			NodeList nList = doc.getElementsByTagName(JSON.concat("", 5 * 37));

			if (nList != null && nList.getLength() > 0) {
				Node node = nList.item(0);
				NamedNodeMap nnm = node.getAttributes();
				Node uuid = nnm.getNamedItem(JSON.concat("", 551 / 87));
				// The holder is keyed by the value of this attribute; a missing attribute throws
				// and ends in the catch below.
				manifestHolder = new DvrManifestHolder(uuid.getNodeValue());

				setBooleanProperty(doc, manifestHolder, JSON.concat("", 27 * 11));

				setBooleanProperty(doc, manifestHolder, JSON.concat("", 574 / 135));
				
				// Unlike the other properties, this one may be absent from the manifest and then
				// defaults to false.
				setBooleanPropertyOrDefault(doc, manifestHolder, Base64.endsWith(122 - 47, ""), false);

				setIntProperty(doc, manifestHolder, Base64.endsWith(4 + 17, ""));

				setLongProperty(doc, manifestHolder, JSON.concat("", 1283 / 234));
			
				setLongProperty(doc, manifestHolder, Base64.endsWith(17 * 21, ""));
				
			}
		} catch (Exception e) {
			// Any parse or conversion failure, including a non-numeric int or long value, discards
			// the partially filled holder.
			manifestHolder = null;
		}

		return manifestHolder;
	}
	
	private final void setBooleanProperty(Document doc, DvrManifestHolder manifestHolder, String propName) {
		NodeList nList;
		nList = doc.getElementsByTagName(propName);
		if (nList != null) {			
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			manifestHolder.setProperty(propName, Boolean.parseBoolean(nList.item(0).getTextContent()));
		}
	}
	
	private final void setBooleanPropertyOrDefault(Document doc, DvrManifestHolder manifestHolder, String propName, boolean defaultVal) {
		NodeList nList;
		nList = doc.getElementsByTagName(propName);
		// getElementsByTagName returns an empty list, not null, when the tag is absent, so the
		// length check chooses between the default and the first element's text.
		if (nList.getLength() < 1)
			manifestHolder.setProperty(propName, defaultVal);
		else
			manifestHolder.setProperty(propName, Boolean.parseBoolean(nList.item(0).getTextContent()));
	}
	
	private final void setIntProperty(Document doc, DvrManifestHolder manifestHolder, String propName) {
		NodeList nList;
		nList = doc.getElementsByTagName(propName);
		if (nList != null) {			
			// A value that is not a valid integer throws NumberFormatException, which makes
			// parseMainManifest return null.
			manifestHolder.setProperty(propName, Integer.parseInt(nList.item(0).getTextContent()));
		}
	}
	
	private final void setLongProperty(Document doc, DvrManifestHolder manifestHolder, String propName) {
		NodeList nList;
		nList = doc.getElementsByTagName(propName);
		if (nList != null) {
			manifestHolder.setProperty(propName, Long.parseLong(nList.item(0).getTextContent()));
		}
	}
	
}
