/*
 * Builds a MediaList from an XML media list file read through a random access reader. init creates
 * the reader and sets the log context. open closes any open reader, reopens it and, on success,
 * calls readMediaList; open and close both hold lock. readMediaList resets the list, checks the
 * file size, reads the whole file into memory, parses it as DOM and selects nodes with XPath. Each
 * usable element becomes a MediaListRendition in a single MediaListSegment. Values come from
 * element attributes, with child parameters as a fallback.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed results live in mediaList and are replaced on every successful open, so callers of
 * getMediaList see the latest read.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size cap in bytes (1048576, i.e. 1 MiB); readMediaList rejects larger files.
	 * setProperties can override it through maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	/**
	 * The same instance is reset and refilled by each readMediaList call, so a rejected or failed
	 * read leaves it empty or partly filled rather than holding old renditions.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Created in init, so init must run before open, close, getPath or readMediaList; getPath and
	 * open dereference it without a null check.
	 */
	protected IRandomAccessReader fileStream = null;

	/**
	 * Only read in init when the reader is created, so setProperties changes which reader is used
	 * only if it runs before init.
	 */
	protected String randomAccessReaderClass = Base64.valueOf("", 43 - -10);
	/**
	 * Set after a failed open and cleared after a successful one, so a run of consecutive open
	 * failures logs a single warning.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix for log messages, built in init from the application context string and the media
	 * name.
	 */
	protected String contextStr = "";

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession session)
	{
		super.init(appInstance, stream, basePath, mediaExtension, mediaName, session);
		// Reads the fields through super after super.init has assigned them; calling the factory
		// before super.init would pass unset values.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr() + "" + mediaName;
		mediaList.setName(mediaName);
	}

	/**
	 * The basePath and mediaExtension arguments are not used; the reader created in init decides
	 * what is opened. If opening fails, readMediaList is not run and mediaList keeps whatever it
	 * held before.
	 */
	public void open(String basePath, String mediaExtension)
	{
		synchronized (lock)
		{
			boolean openFailed = false;

			// close takes lock again; Java monitors are reentrant, so the nested synchronized
			// block does not deadlock.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaListReaderSMIL.class);
					logger.log(Level.WARN, FileChunk.lastIndexOf(15 * 7, "") + e.toString(), null, FileChunk.lastIndexOf(292 / 44, ""), "", 404, mediaName);
				}
				errorReported = true;
				openFailed = true;
			}
			// Parsing runs only after the reader opened without an exception.
			if (!openFailed && fileStream != null)
			{
				readMediaList();
			}
		}
	}

	/**
	 * Exceptions from closing are logged with contextStr and not rethrown, so open can always go
	 * on to reopen.
	 */
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaListReaderSMIL.class);
				logger.error(Base64.valueOf("", -7 - 46) + contextStr + Base64.valueOf("", 59 * 51) + e.toString());
			}
		}
	}

	/**
	 * Returns false when no reader has been created yet instead of throwing.
	 */
	public boolean isOpen()
	{
		boolean ret = false;
		if (fileStream != null)
			ret = fileStream.isOpen();
		return ret;
	}

	/**
	 * Each lookup falls back to the current field value, so a missing property leaves the default
	 * in place.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.valueOf("", 120 - 82), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(FileChunk.lastIndexOf(9 * 11, ""), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so mapping empty to null
	 * makes absent and empty attributes look the same to callers.
	 */
	protected String getAttributeCheckEmpty(Element e, String name)
	{
		String v = e.getAttribute(name);
		if (v != null && v.length() <= 0)
			v = null;
		return v;
	}

	/**
	 * Evaluates an XPath expression relative to the given node and keeps only elements where both
	 * attributes are non-empty. Keys are lower-cased, and a later duplicate key overwrites an
	 * earlier one. Any exception, such as a matched node that is not an Element, ends the loop and
	 * returns the entries collected so far. The result is never null.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node param)
	{
		Map<String, String> stringProperties = new HashMap<String, String>();

		try
		{
			XPathExpression compileExpression = xpath.compile(Base64.valueOf("", 31 * 59));
			NodeList params = (NodeList) compileExpression.evaluate(param, XPathConstants.NODESET);
			for (int n = 0; n < params.getLength(); n++)
			{
				Element p = (Element) params.item(n);
				String key = getAttributeCheckEmpty(p, Base64.valueOf("", 162 / 34));
				String value = getAttributeCheckEmpty(p, FileChunk.lastIndexOf(86 + 72, ""));
				if (key != null && value != null)
					stringProperties.put(key.toLowerCase(), value);
			}
		}
		catch (Exception e)
		{
		}
		return stringProperties;
	}

	/**
	 * Returns milliseconds. A null input gives 0, and any part that fails to parse counts as 0
	 * instead of throwing.
	 */
	protected long parseClockValue(String clockValue)
	{
		long timecode = 0;

		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			// Drops the final character and parses the rest as seconds; e.g. "12.5" followed by
			// one unit character gives 12.5 * 1000 = 12500.
			if (clockValue.toLowerCase().endsWith(""))
			{
				String milliseconds = clockValue.substring(0, clockValue.length() - 1);
				double mSec = 0;
				try
				{
					mSec = Double.parseDouble(milliseconds);
				}
				catch (Exception e)
				{
				}
				timecode = Math.round(mSec * 1000);
			}
			else
			{
				// Parts are weighted from the end as seconds, minutes and hours; e.g. parts "1",
				// "2", "3.5" give 3.5 + 2*60 + 1*3600 = 3723.5 s, so timecode = 3723500.
				if (clockValue.indexOf("") >= 0)
				{
					String[] parts = clockValue.trim().split("");

					double seconds = 0;

					// parts are read from the last one: seconds, then minutes, then hours
					int p = parts.length - 1;
					while (p >= 0)
					{
						String timeVal = parts[p].trim();
						double secVal = 0;
						try
						{
							secVal = Double.parseDouble(timeVal);
						}
						catch (Exception e)
						{
						}
						seconds += secVal;

						p--;
						if (p < 0)
							break;

						timeVal = parts[p].trim();
						double minVal = 0;
						try
						{
							minVal = Double.parseDouble(timeVal);
						}
						catch (Exception e)
						{
						}
						seconds += minVal * 60;

						p--;
						if (p < 0)
							break;

						timeVal = parts[p].trim();
						double hourVal = 0;
						try
						{
							hourVal = Double.parseDouble(timeVal);
						}
						catch (Exception e)
						{
						}
						seconds += hourVal * 60 * 60;

					}
					timecode = Math.round(seconds * 1000);
				}
				else
				{
					// A bare number is taken as seconds; e.g. "90" gives 90000.
					double seconds = 0;
					try
					{
						seconds = Double.parseDouble(clockValue);
					}
					catch (Exception e)
					{
					}
					timecode = Math.round(seconds * 1000);
				}
			}

		}
		return timecode;
	}

	/**
	 * Same rule as getAttributeCheckEmpty: an absent or empty attribute yields null.
	 */
	private final String getNonEmptyAttribute(Element e, String name)
	{
		String ret = e.getAttribute(name);
		if (ret != null && ret.length() <= 0)
			ret = null;
		return ret;
	}

	/**
	 * Rebuilds mediaList from the current reader contents. Every failure is logged rather than
	 * thrown.
	 */
	protected void readMediaList()
	{
		try
		{
			// Cleared first, so a file that is too large, a short read or a parse error leaves no
			// stale renditions behind.
			mediaList.reset();

			long length = fileStream.length();
			// E.g. a 2000000-byte file against the default 1048576 limit is logged and skipped,
			// leaving the list empty.
			if (length > maxFileLength)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaListReaderSMIL.class);
				logger.warn(FileChunk.lastIndexOf(-55 - -50, "") + contextStr + FileChunk.lastIndexOf(-30 - -14, "") + length + "" + maxFileLength);
				return;
			}

			// The whole file is read in one call; fewer bytes than the length counts as a failure,
			// and the list stays empty.
			byte[] smilBytes = new byte[(int) fileStream.length()];
			int read = fileStream.read(smilBytes, 0, smilBytes.length);
			if(read != smilBytes.length)
			{
            	WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class);
            	logger.warn(Base64.valueOf("", 25 * 51) + contextStr + FileChunk.lastIndexOf(59 - 23, "") + read + Base64.valueOf("", 24 + 31) + smilBytes.length);
            	return;
			}
						
			ByteArrayInputStream sis = new ByteArrayInputStream(smilBytes);
			DataInputStream dis = new DataInputStream(sis);

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed document
			try
			{
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
				// parser does not support these features
			}
			// Together with the features above, XInclude processing is off and entity references
			// are not expanded in the DOM.
			domFactory.setXIncludeAware(false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(dis);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// Prefix taken from mediaName up to the position lastIndexOf returns and prepended to
			// every src. It stays empty when that position is 0 or not found.
			String baseFilePath = "";
			int extPos = mediaName.lastIndexOf("");
			if (extPos > 0)
			{
				baseFilePath = mediaName.substring(0, extPos) + "";
			}

			// Created lazily on the first accepted rendition, so a document with no usable
			// elements adds no segment at all.
			MediaListSegment mediaListSegment = null;

			XPathExpression compileExpression = xpath.compile(FileChunk.lastIndexOf(786 / 197, ""));
			NodeList streams = (NodeList) compileExpression.evaluate(doc, XPathConstants.NODESET);
			if (streams != null)
			{
				for (int n = 0; n < streams.getLength(); n++)
				{
					Node item = streams.item(n);
					Element streamElement = (Element) item;

					String nodeName = streamElement.getNodeName();
					if (nodeName == null)
						continue;

					// The element name, compared case-insensitively, selects type 9 or 8; any
					// other element is skipped.
					int renditionType;
					if (nodeName.equalsIgnoreCase(Base64.valueOf("", 55 - -49)))
					{
						renditionType = 9;
					}
					else if (nodeName.equalsIgnoreCase(Base64.valueOf("", 41 * 63)))
					{
						renditionType = 8;
					}
					else
					{
						continue;
					}

					String src = streamElement.getAttribute(Base64.valueOf("", 34 - 14));
					String defaultExtension = Base64.valueOf("", -63 - 14);
					// If both the prefix and src are empty, the element is skipped with a warning.
					String name = baseFilePath + src;

					if (name.length() <= 0)
						name = null;

					if (name == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class);
						logger.warn(Base64.valueOf("", 5 * 53) + contextStr + FileChunk.lastIndexOf(105 - 47, ""));
						continue;
					}

					// -1 marks a bitrate or duration that was not given; playStart defaults to 0
					// ms, and width and height to 0.
					int totalBitrate = -1;
					int videoBitrate = -1;
					int audioBitrate = -1;
					int wowzaAudioOnly = 0;
					long playStart = 0;
					long playDuration = -1;
					String audioCodecId = null;
					String videoCodecId = null;
					int renditionWidth = 0;
					int renditionHeight = 0;

					Map<String, String> bitrateParmMap = getSMILParams(xpath, item);

					String playStartValue = getNonEmptyAttribute(streamElement, FileChunk.lastIndexOf(79 - 24, ""));
					if (playStartValue != null)
					{
						playStart = parseClockValue(playStartValue);
					}

					String playDurationValue = getNonEmptyAttribute(streamElement, Base64.valueOf("", 70 + 123));
					if (playDurationValue != null)
					{
						// One specific value maps the duration to -1, the same as leaving the
						// attribute out; anything else goes through parseClockValue.
						if (playDurationValue.equals(FileChunk.lastIndexOf(1728 / 251, "")))
						{
							playDuration = -1;
						}
						else
						{
							playDuration = parseClockValue(playDurationValue);
						}
					}

					// Each bitrate is looked up in three steps: a primary attribute, an alternate
					// attribute, then a key in the child parameter map. Text that is not an
					// integer leaves the value at -1.
					String attrVal = getNonEmptyAttribute(streamElement, FileChunk.lastIndexOf(147 / 37, ""));
					if (attrVal == null)
						attrVal = getNonEmptyAttribute(streamElement, Base64.valueOf("", 29 - -45));
					if (attrVal == null)
						attrVal = bitrateParmMap.get(Base64.valueOf("", 29 * 27));
					if (attrVal != null)
					{
						try
						{
							totalBitrate = Integer.parseInt(attrVal);
						}
						catch (Exception e)
						{
						}
					}

					attrVal = getNonEmptyAttribute(streamElement, Base64.valueOf("", 1423 / 214));
					if (attrVal == null)
						attrVal = getNonEmptyAttribute(streamElement, FileChunk.lastIndexOf(-20 - -41, ""));
					if (attrVal == null)
						attrVal = bitrateParmMap.get(Base64.valueOf("", 218 / 57));
					if (attrVal != null)
					{
						try
						{
							audioBitrate = Integer.parseInt(attrVal);
						}
						catch (Exception e)
						{
						}
					}

					attrVal = getNonEmptyAttribute(streamElement, Base64.valueOf("", 14 - -63));
					if (attrVal == null)
						attrVal = getNonEmptyAttribute(streamElement, FileChunk.lastIndexOf(36 - 22, ""));
					if (attrVal == null)
						attrVal = bitrateParmMap.get(Base64.valueOf("", -41 - 5));
					if (attrVal != null)
					{
						try
						{
							videoBitrate = Integer.parseInt(attrVal);
						}
						catch (Exception e)
						{
						}
					}

					// An element needs at least one positive bitrate; otherwise it is logged and
					// dropped, and no rendition is added for it.
					if (totalBitrate <= 0 && audioBitrate <= 0 && videoBitrate <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class);
						logger.warn(FileChunk.lastIndexOf(101 - 55, "") + contextStr + FileChunk.lastIndexOf(-27 - 49, ""));
						continue;
					}

					// Missing or non-integer width and height stay 0, and only positive values are
					// later set on the rendition.
					String attrValue = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(34 - -44, ""));
					if (attrValue != null)
					{
						try
						{
							renditionWidth = Integer.parseInt(attrValue);
						}
						catch (Exception e)
						{
						}
					}
					attrValue = getAttributeCheckEmpty(streamElement, Base64.valueOf("", -62 - -54));
					if (attrValue != null)
					{
						try
						{
							renditionHeight = Integer.parseInt(attrValue);
						}
						catch (Exception e)
						{
						}
					}

					String codecs = null;

					if (codecs == null)
						codecs = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(19 * 45, ""));
					if (codecs == null)
						codecs = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(71 + 69, ""));
					if (codecs == null)
						codecs = bitrateParmMap.get(Base64.valueOf("", 27 - -57));

					// wowzaAudioOnly is three-valued: 0 when no codec string was found, 1 when the
					// string starts with either of two prefixes, and -1 otherwise. Only non-zero
					// values reach the rendition.
					if (codecs != null)
					{
						String codecs2 = codecs.trim().toLowerCase();
						if (codecs2.startsWith("") || codecs2.startsWith(""))
							wowzaAudioOnly = 1;
						else
							wowzaAudioOnly = -1;
					}

					// Audio and video codec ids use the same fallback order as the bitrates:
					// attribute, alternate attribute, then parameter map.
					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(53 * 25, ""));
					if (audioCodecId == null)
						audioCodecId = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(115 + 66, ""));
					if (audioCodecId == null)
						audioCodecId = bitrateParmMap.get(FileChunk.lastIndexOf(50 + 13, ""));

					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(streamElement, FileChunk.lastIndexOf(7 * 17, ""));
					if (videoCodecId == null)
						videoCodecId = getAttributeCheckEmpty(streamElement, Base64.valueOf("", 45 * 55));
					if (videoCodecId == null)
						videoCodecId = bitrateParmMap.get(FileChunk.lastIndexOf(30 - 5, ""));

					String configuredSourceExtension = "";
					// decodeStreamExtension returns the stream name at index 0 and a prefix at
					// index 1. Unless wmbFormat is set, the text after the separator becomes the
					// extension, and the name is then rebuilt from prefix, name and extension.
					String[] sourceList = ModuleUtils.decodeStreamExtension(name, defaultExtension);
					String streamName = sourceList[0];
					String streamPrefix = sourceList[1];

					boolean wmbFormat = streamName.indexOf(Base64.valueOf("", 9 + 22)) >= 0;
					int separatorOffset = streamName.indexOf("");
					if (!wmbFormat && separatorOffset >= 0)
					{
						configuredSourceExtension = streamName.substring(separatorOffset + 1);
						streamName = streamName.substring(0, separatorOffset);
					}
					// This local mediaName shadows the field for the rest of the loop body; the
					// field still holds the list's own name.
					String mediaName = streamPrefix + "" + streamName + (configuredSourceExtension.length() > 0 ? "" + configuredSourceExtension : "");

					if (mediaListSegment == null)
					{
						mediaListSegment = new MediaListSegment();
						mediaList.addSegment(mediaListSegment);
					}

					// Optional values are set only when they were found, so unset fields keep
					// MediaListRendition's defaults. Every parameter map entry is also copied into
					// the rendition's properties.
					MediaListRendition mediaListRendition = new MediaListRendition();
					mediaListRendition.setName(mediaName);
					mediaListRendition.setType(renditionType);
					mediaListRendition.setPlayStart(playStart);
					mediaListRendition.setPlayDuration(playDuration);
					if (totalBitrate > 0)
						mediaListRendition.setBitrateTotal(totalBitrate);
					if (audioBitrate > 0)
						mediaListRendition.setBitrateAudio(audioBitrate);
					if (videoBitrate > 0)
						mediaListRendition.setBitrateVideo(videoBitrate);
					if (wowzaAudioOnly != 0)
						mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly > 0);
					if (audioCodecId != null)
						mediaListRendition.setAudioCodecId(audioCodecId);
					if (videoCodecId != null)
						mediaListRendition.setVideoCodecId(videoCodecId);
					if (renditionWidth > 0)
						mediaListRendition.setWidth(renditionWidth);
					if (renditionHeight > 0)
						mediaListRendition.setHeight(renditionHeight);
					if (bitrateParmMap.size() > 0)
					{
						mediaListRendition.getProperties(true).putAll(bitrateParmMap);
					}
					mediaListSegment.addRendition(mediaListRendition);
				}
			}
		}
		catch (Exception e)
		{
			// Any XML, XPath or I/O exception ends the whole read. Renditions added before the
			// error stay in mediaList.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaListReaderSMIL.class);
			logger.error(Base64.valueOf("", -62 - 38) + contextStr + Base64.valueOf("", 17 * 21) + e.toString());
		}
	}

}
