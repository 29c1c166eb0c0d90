/*
 * Builds an index of the renditions of a live media list for a disconnected stream. init runs the
 * base setup, creates a MediaStreamDisconnected stream named from the file path, and indexes the
 * playlist only when the reader content type is 2. indexPlaylist reads the first segment's
 * renditions and files each kept one under its bitrate string in items while also appending it to
 * order. Readers copy order under the items lock and then build names or bitrates from the copy.
 * reloadMediaList records whether the last parse found any renditions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTPStreamerSanJoseLiveIndex is used to index and access live streams
 */
@SuppressWarnings("rawtypes")
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal bitrate string. A later rendition with the same bitrate replaces the
	 * earlier one here, while order keeps both entries.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Insertion order of indexed items, guarded by the items monitor, not its own.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	/**
	 * Initialize properties of the index
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileDir, String fileName, String filePath, long startOffset, long endOffset, TimedTextRequest ttRequest,
			String version)
	{
		super.init(appContext, httpSession, fileDir, fileName, filePath, startOffset, endOffset, ttRequest, version);

		MediaStreamMap streams = appInstance.getStreams();
		// A fresh disconnected stream with empty properties is built for each init call and
		// attached to the session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(filePath, null, fileName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// content type 2 marks a media list (playlist) source
		int mediaType = appInstance.getMediaReaderContentType(fileName);
		if (mediaType == 2)
			indexPlaylist();
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{

	}

	/**
	 * Parses the media list and indexes its renditions by bitrate.
	 */
	public void indexPlaylist()
	{
		// Used only in log messages. The parts are joined with no separator.
		String name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Parse failure, a missing first segment, and an empty rendition list each set
				// reloadMediaList to true and leave the index unchanged.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.endsWith(21 * 53, "") + name + Base64.endsWith(35 + 99, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.concat("", 315 / 55) + name + Base64.endsWith(568 / 84, ""));
				return;
			}

			List mediaListRenditions = segment.getRenditions();
			int renditionCount = mediaListRenditions.size();
			if (renditionCount <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.concat("", 28 - -39) + name + Base64.endsWith(428 / 87, ""));
				return;
			}
			// This is cleared as soon as the segment has renditions, even if the filter below then
			// keeps none of them.
			reloadMediaList = false;

			for (Iterator iter = mediaListRenditions.iterator(); iter.hasNext();)
			{
				MediaListRendition rendition = (MediaListRendition) iter.next();
				// only non audio-only renditions of type 9 are indexed
				if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;

				// This local shadows the inherited streamName only inside the loop; the field used
				// for parsing is unchanged.
				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();

				HTTPStreamerSanJoseLiveIndexItem latestItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				latestItem.setStreamName(streamName);
				latestItem.setBitrate(bitrate);

				synchronized (items)
				{
					// For example, a bitrate of 800000 is stored under "800000", so
					// bitrateStrToStreamName must be given that same plain decimal form. Entries
					// are added to what is already indexed; nothing is cleared here.
					items.put(bitrate + "", latestItem);
					order.add(latestItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 175 / 53) + name + JSON.concat("", 514 / 87) + e.toString());
		}
	}

	/**
	 * Returns the stream names of all indexed items, in index order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> itemsCopy = copyOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : itemsCopy)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> itemsCopy = copyOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : itemsCopy)
		{
			// Names for which adjustStreamName returns null are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Copying under the lock lets callers iterate without holding it while indexPlaylist may still
	 * be adding items.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> copyOrderedItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> listCopy = new ArrayList<>();
		synchronized (items)
		{
			listCopy.addAll(order);
		}
		return listCopy;
	}

	/**
	 * Returns the bitrates of all indexed items, in index order.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();

		List<HTTPStreamerSanJoseLiveIndexItem> itemsCopy = copyOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : itemsCopy)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized (items)
		{
			// The key must match the string built in indexPlaylist exactly. A bitrate with no
			// item, or one that adjustStreamName maps to null, yields null.
			item = items.get(bitrateStr);
		}
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		return streamName;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int file, long offset)
	{
		return null;
	}

	public byte[] getABSTData(String stream)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}
}
