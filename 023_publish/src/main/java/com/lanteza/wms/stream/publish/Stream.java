/*
 * Publishes a named stream from a playlist of items, each played by a provider that pushes data
 * through a Publisher. The factory methods create the Publisher and publish the name. The play and
 * addToPlaylist methods queue items and start one worker thread that runs run(). The worker picks
 * the current item, has startItem build a live or file provider for it, and calls the provider's
 * play until it reports the item finished. Navigation methods only set nextItem, which the worker
 * takes on its next pass. Playlist, current and next item, provider, publisher and closed are
 * shared under lock; listeners have their own lock.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{

	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String name = null;
	/**
	 * Once true, the queueing and navigation methods refuse work and the worker leaves its loop at
	 * the next check; nothing here sets it back to false.
	 */
	private boolean closed = false;
	/**
	 * Created by the first queueing call and never cleared, so at most one worker is started per
	 * Stream.
	 */
	private Thread thread = null;
	/**
	 * True from thread creation until run's cleanup finishes; closeAndWait polls it.
	 */
	private boolean threadRunning = false;
	/**
	 * Each item's index must equal its position, so every insert and remove renumbers the items
	 * after it; run sets this to null during cleanup.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Item asked for by play(int), next or previous; the worker takes it and clears it.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between pump calls and while idle; startPublishing may
	 * replace the default from the stream properties.
	 */
	private int pollingInterval = 75;
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the worker start item 0 after a reset even when repeat is off; the worker clears it
	 * once it has started an item.
	 */
	private boolean restartAllowed = true;
	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are seconds and are multiplied by 1000 before reaching a
	 * provider.
	 */
	private boolean timesInMilliseconds = false;

	private long liveStartBufferTime = 4100L;
	private boolean liveStartOnKeyFrame = false;

	/**
	 * Added to the publisher's highest timecode when the next item starts.
	 */
	private int timeOffset = 0;
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;

	/**
	 * Same as the four-argument factory, with the application instance name fixed by
	 * FileChunk.lastIndexOf.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String sname)
	{
		return createInstance(vhost, applicationName, FileChunk.lastIndexOf(39 * 35, ""), sname);
	}

	/**
	 * Returns null when no Publisher could be created; otherwise the stream is already published
	 * under sname but sends nothing until an item is queued.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String appInstanceName, String sname)
	{
		Stream stream = null;

		// create an instance of a publisher
		Publisher publisher = Publisher.createInstance(vhost, applicationName, appInstanceName);
		if (publisher != null)
		{
			stream = new Stream();

			stream.startPublishing(publisher, sname);
		}

		return stream;
	}

	/**
	 * Callers that synchronize on this block the worker and every synchronized method here for as
	 * long as they hold it.
	 */
	public Object getLock()
	{
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String sname)
	{
		Stream stream = null;
		// create an instance of a publisher
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();

			stream.startPublishing(publisher, sname);
		}

		return stream;
	}

	/**
	 * Reads the polling interval from the application instance's stream properties, under a key
	 * built by Base64.valueOf, keeping the current value as the default.
	 */
	private final void startPublishing(Publisher publisher, String sname)
	{
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.valueOf("", 1 - -54), this.pollingInterval);

		this.name = sname;
		this.publisher = publisher;
		this.publisher.publish(this.name);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		PlaylistItem newCurrentItem, oldCurrentItem = null;
		IPublishingProvider _provider;
		Publisher _publisher;
		boolean newItemAvailable = true;

		try
		{
			// while we have a provider, try to get data from it
			// if the provider runs out, move on to the next playlist item
			while (true)
			{
				// Reset on each pass so that choices from the previous pass are not acted on
				// again.
				newCurrentItem = null;
				oldCurrentItem = null;
				newItemAvailable = true;

				synchronized (lock)
				{
					// A requested jump takes precedence over starting the playlist from its first
					// item.
					if (nextItem != null)
					{
						newCurrentItem = nextItem;
						oldCurrentItem = currentItem;
						currentItem = newCurrentItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// After a list without repeat has ended, currentItem is null and
							// restartAllowed is false, so the worker idles until play is called
							// with reset true or repeat is turned on.
							if (restartAllowed == true || repeat == true)
							{
								newCurrentItem = playlist.get(0);
								oldCurrentItem = currentItem;
								currentItem = newCurrentItem;
							}
							else
								newItemAvailable = false;
						}
						else
							newItemAvailable = false;
					}
				}

				// close the old current item. Note that the closed item and the new current item may be the same.
				if (oldCurrentItem != null)
					notifyItemStopped(oldCurrentItem);

				if (!closed)
				{
					if (newItemAvailable == false)
					{
						Thread.sleep(pollingInterval);
						continue;
					}

					if (newCurrentItem != null)
						startItem(newCurrentItem);
					// Cleared after the first start so that the end of a list without repeat does
					// not restart it.
					restartAllowed = false;
				}

				// Copies provider and publisher under the lock so the pump runs without holding it
				// while startItem may swap the provider.
				synchronized (lock)
				{
					if (closed)
						break;
					_provider = provider;
					_publisher = publisher;
				}

				// pump data
				if (_publisher != null && _provider != null)
				{
					// pump data here
					if (_provider.play(_publisher) == false)
					{
						// the current item is done, switch to the following one
						PlaylistItem followingItem = null;
						PlaylistItem finishedItem = null;
						synchronized (lock)
						{
							if (currentItem != null)
							{
								// Example: with 3 items and the current index 2, followingIndex is
								// 3, so the list wraps to item 0 if repeat is on and stops
								// otherwise.
								int followingIndex = currentItem.getIndex() + 1;
								if (followingIndex >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										followingItem = playlist.get(0);
										finishedItem = currentItem;
										currentItem = followingItem;
									}
									else
									{
										finishedItem = currentItem;
										currentItem = null;
										// With unpublishOnEnd set, the next lock check breaks the
										// loop and the cleanup below unpublishes the stream.
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									followingItem = playlist.get(followingIndex);
									finishedItem = currentItem;
									currentItem = followingItem;
								}
							}
						}

						// Notifications and startItem run outside the lock so that listener
						// callbacks and provider setup do not hold it.
						if (finishedItem != null)
							notifyItemStopped(finishedItem);
						if (followingItem != null)
							startItem(followingItem);
						// Skips the sleep so that the following item starts sending at once.
						continue;
					}

					// there is more data to send; a playlist change is picked up on the next pass
					Thread.sleep(pollingInterval);
					continue;
				}

				// No provider is set, for example after the last item ended without repeat, so the
				// worker waits and checks again.
				Thread.sleep(pollingInterval);
			}
		}
		catch (InterruptedException e)
		{
			// we are done here, close and clean up.
			closed = true;
		}

		// closed or interrupted: release the provider and the publisher
		synchronized (lock)
		{
			// References are taken and the fields nulled under the lock; the provider and
			// publisher are closed outside it, and publish(null) unpublishes before the publisher
			// is closed.
			_provider = provider;
			_publisher = publisher;

			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}

		if (_provider != null)
			_provider.close();
		if (_publisher != null)
		{
			_publisher.publish(null);
			_publisher.close();
		}
	}

	/**
	 * Returns a new list, so later changes to the playlist do not show in it; the PlaylistItem
	 * objects themselves are shared.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> pl = new ArrayList<PlaylistItem>();

		synchronized (lock)
		{
			pl.addAll(playlist);
		}

		return pl;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized (lock)
		{
			item = currentItem;
		}

		return item;
	}

	/**
	 * Appends an item whose index is the current size and returns false only when the stream is
	 * closed. With reset, the old list and current item are dropped, and the worker starts the new
	 * item 0 because restartAllowed is true.
	 */
	public boolean play(String name, int start, int length, boolean reset)
	{
		PlaylistItem oldCurrentItem = null;
		boolean startTheThread = false;
		boolean success = true;

		synchronized (lock)
		{
			if (closed)
				return false;

			if (reset)
			{
				playlist.clear();
				oldCurrentItem = currentItem;
				currentItem = null;
				restartAllowed = true;
			}

			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			// Only the first queueing call creates the worker; start() is called after the lock is
			// released.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startTheThread = true;
			}

		}

		if (oldCurrentItem != null)
			notifyItemStopped(oldCurrentItem);
		if (startTheThread)
			thread.start();

		return success;
	}

	/**
	 * Clamps the position: with 3 items, index 10 appends at 3 and index -2 inserts at 0. Items
	 * from the insertion point on are renumbered.
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean startTheThread = false;
		boolean success = true;

		synchronized (lock)
		{
			if (closed)
				return false;

			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			playlist.add(index, new PlaylistItem(name, start, length, index));
			int size = playlist.size();
			for (int ii = index; ii < size; ii++)
				playlist.get(ii).setIndex(ii);

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startTheThread = true;
			}

		}

		if (startTheThread)
			thread.start();

		return success;
	}

	/**
	 * Inserts after the first item whose name equals after, and returns false without adding
	 * anything when no item matches. Example: for A, B, C and after "A", the new item goes to 1
	 * and B and C become 2 and 3.
	 */
	public boolean addToPlaylist(String after, String name, int start, int length)
	{
		boolean startTheThread = false;
		boolean success = false;

		synchronized (lock)
		{
			int size = playlist.size();
			int ii = 0;
			for (; ii < size; ii++)
			{
				if (playlist.get(ii).getName().equals(after))
					break;
			}

			if (ii < size)
			{
				ii++;
				playlist.add(ii, new PlaylistItem(name, start, length, ii));
				success = true;
				for (; ii < playlist.size(); ii++)
					playlist.get(ii).setIndex(ii);

				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startTheThread = true;
				}
			}
		}

		if (startTheThread)
			thread.start();

		return success;
	}
	
	/**
	 * Refuses to remove the item that is playing or the one queued as next, comparing stored
	 * indexes, and logs a warning both when refused and when the index is past the end.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean success = false;

		synchronized (lock)
		{
			int ci = currentItem == null ? -1 : currentItem.getIndex();
			int ni = nextItem == null ? -1 : nextItem.getIndex();

			if (index < playlist.size())
			{
				int ridx = index;
				
				PlaylistItem item = playlist.get(ridx);
				if (ridx != ci && ridx != ni)
				{
					// remove it from the playlist
					playlist.remove(ridx);
					success = true;
				}
				else
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.valueOf("", 120 + 17) + ridx + FileChunk.lastIndexOf(39 * 15, "") + item.getName());
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.valueOf("", -45 - -46) + index + FileChunk.lastIndexOf(102 - 48, "") + playlist.size());

			if (success)
			{
				// Renumbers from the removed position on, so the items that follow keep index
				// equal to position.
				for (int ii = index; ii < playlist.size(); ii++)
					playlist.get(ii).setIndex(ii);
			}
		}

		return success;
	}

	/**
	 * Removes every item with the given name except the one playing or queued as next, then
	 * renumbers the whole list; if none was removed, it logs a warning and returns false.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean success = false;

		synchronized(lock)
		{
			int ci = currentItem == null ? -1 : currentItem.getIndex();
			int ni = nextItem == null ? -1 : nextItem.getIndex();
			
			List<PlaylistItem> pls = new ArrayList<PlaylistItem>();
			for (PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int ridx = item.getIndex();
					if (ridx != ci && ridx != ni)
					{
						pls.add(item);
						success = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.valueOf("", 740 / 228) + ridx + FileChunk.lastIndexOf(27 - 9, "") + item.getName());
				}
			}
			if (success == true)
			{
				playlist.removeAll(pls);

				for (int ii = 0; ii < playlist.size(); ii++)
					playlist.get(ii).setIndex(ii);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.valueOf("", 35 * 37) + name);
		}

		return success;
	}

	public boolean play(String playlistXMLFile)
	{
		boolean success = false;

		try
		{
			File xmlFile = new File(playlistXMLFile);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the playlist parse
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);

			doc.getDocumentElement().normalize();

			// An attribute on the root element sets repeat on for one value and off for another,
			// compared ignoring case; any other value leaves repeat unchanged.
			String repattr = doc.getDocumentElement().getAttribute(Base64.valueOf("", 21 + 6));
			if (repattr.length() > 0)
			{
				synchronized (lock)
				{
					if (repattr.equalsIgnoreCase(Base64.valueOf("", 958 / 179)))
						repeat = true;
					else if (repattr.equalsIgnoreCase(FileChunk.lastIndexOf(586 / 108, "")))
						repeat = false;
				}
			}

			// With no item elements, it returns false and leaves the playlist untouched, though
			// repeat may already have changed.
			NodeList nList = doc.getElementsByTagName(FileChunk.lastIndexOf(60 - 56, ""));
			if (nList.getLength() == 0)
			{
				success = false;
			}
			else
			{
				// if every item is queued we are successful
				success = true;

				for (int n = 0; n < nList.getLength(); n++)
				{
					String attrValue = null;
					Node nNode = nList.item(n);
					if (nNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element eElement = (Element)nNode;
						// A missing start gives 0, so the file plays from its beginning; a missing
						// length gives -1, so the whole item plays.
						String name = eElement.getAttribute(FileChunk.lastIndexOf(19 * 41, ""));

						int start = 0;
						attrValue = eElement.getAttribute(FileChunk.lastIndexOf(38 - -61, ""));
						if (attrValue.length() > 0)
							start = Integer.parseInt(attrValue);

						int len = -1;
						attrValue = eElement.getAttribute(Base64.valueOf("", 13 - 57));
						if (attrValue.length() > 0)
							len = Integer.parseInt(attrValue);

						// The first element passes reset true, so the file replaces the current
						// playlist; the loop stops at the first item that could not be queued.
						if (play(name, start, len, n == 0) == false)
						{
							success = false;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse error or an attribute that is not a number gives false; items queued before
			// the failure stay in the playlist.
			success = false;
		}

		return success;

	}

	/**
	 * Only sets the flag and returns; the worker notices it after its current pump call or sleep.
	 */
	public void close()
	{
		synchronized (lock)
		{
			closed = true;
		}
	}

	/**
	 * Polls the worker's running flag every millisecond and returns when it clears or after 3000
	 * ms, whichever comes first.
	 */
	public void closeAndWait()
	{
		boolean _trd;

		synchronized (lock)
		{
			closed = true;
			_trd = threadRunning;
		}

		long ts = System.currentTimeMillis();
		if (_trd)
		{
			while (true)
			{
				synchronized (lock)
				{
					_trd = threadRunning;
				}

				if (System.currentTimeMillis() - ts > 3000)
					break;

				if (_trd == false)
					break;
				
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{}
			}
		}
	}

	public String getName()
	{
		String n = null;
		synchronized (lock)
		{
			n = name;
		}

		return n;
	}

	public boolean getRepeat()
	{
		boolean r = false;

		synchronized (lock)
		{
			r = repeat;
		}

		return r;
	}

	public void setRepeat(boolean v)
	{
		synchronized (lock)
		{
			repeat = v;
		}
	}

	/**
	 * Uses Java's remainder: with 3 items, 7 selects item 1, while -1 stays -1 and is ignored by
	 * the range check.
	 */
	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Moves nIndex items ahead with wrap-around: current 1, nIndex 4 and 3 items give 5 % 3 = 2;
	 * with no current item, item 0 is chosen.
	 */
	public void next(int nIndex)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (this.currentItem != null)
				index = (this.currentItem.getIndex()+nIndex) % playlist.size();

			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (this.currentItem != null)
				index = (this.currentItem.getIndex()+1) % playlist.size();

			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Steps back one item and wraps from the first to the last; with no current item, the last
	 * item is chosen.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (this.currentItem != null)
			{
				index = this.currentItem.getIndex()-1;
				if (index < 0)
					index = this.playlist.size()-1;
			}
			else
				index = this.playlist.size()-1;

			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Stepping below zero lands on the last item rather than wrapping: current 1 with nIndex 3
	 * gives -2, which becomes size-1.
	 */
	public void previous(int nIndex)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (this.currentItem != null)
			{
				index = this.currentItem.getIndex()-nIndex;
				if (index < 0)
					index = this.playlist.size()-1;
			}
			else
				index = this.playlist.size()-1;

			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	private final void startItem(PlaylistItem newItem)
	{
		long ts = System.currentTimeMillis();
		IPublishingProvider _provider = null;
		Publisher _publisher = null;

		synchronized (lock)
		{
			_publisher = publisher;
		}

		if (_publisher != null && newItem != null)
		{
			IApplicationInstance _appInstance = _publisher.getAppInstance();
			String streamName = _appInstance.getContextStr() + "" + name;

			String itemName = newItem.getName();
			int start = newItem.getStart();
			int length = newItem.getLength();
			int index = newItem.getIndex();
			
			// Continues the timeline from the previous item: a highest timecode of 60000 with an
			// offset of 500 gives 60500; a timecode of 0 gets no offset.
			long timecode = _publisher.getMaxTimecode();
			if (timecode > 0)
				timecode += timeOffset;

			// A start of -2 or lower selects a live source named by the item, -1 a file played
			// from its beginning, and 0 or more a file that seeks to start when it is above 0.
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.valueOf("", -7 - 25) + streamName + FileChunk.lastIndexOf(1391 / 247, "") + index + Base64.valueOf("", 429 / 124) + itemName + FileChunk.lastIndexOf(35 * 5, "") + start + Base64.valueOf("", 865 / 231) + length);
				PublishingProviderLive liveProvider = new PublishingProviderLive(_publisher, timecode, newItem.getName());
				liveProvider.setStartOnPreviousBufferTime(liveStartBufferTime);
				liveProvider.setStartOnPreviousKeyFrame(liveStartOnKeyFrame);
				liveProvider.setSendOnMetadata(sendOnMetadata);
				liveProvider.setRealTimeStartTime(ts);
				if (length > 0)
					liveProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));
				_provider = liveProvider;
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.lastIndexOf(63 * 7, "") + streamName + Base64.valueOf("", 345 / 70) + index + FileChunk.lastIndexOf(-12 - -52, "") + itemName + Base64.valueOf("", -25 - -12) + start + Base64.valueOf("", 1213 / 239) + length);
				PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(_publisher, timecode, newItem.getName());
				fileProvider.setSendOnMetadata(sendOnMetadata);
				fileProvider.setRealTimeStartTime(ts);
				fileProvider.setSpeed(vodSpeed);
				if (length > 0)
					fileProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));
				_provider = fileProvider;
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.valueOf("", 811 / 118) + streamName + Base64.valueOf("", 53 * 27) + index + Base64.valueOf("", -41 - -33) + itemName + Base64.valueOf("", -11 - 40) + start + FileChunk.lastIndexOf(-66 - -16, "") + length);
				PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(_publisher, timecode, newItem.getName());
				fileProvider.setSendOnMetadata(sendOnMetadata);
				fileProvider.setRealTimeStartTime(ts);
				fileProvider.setSpeed(vodSpeed);
				if (start > 0)
					fileProvider.seek(start*(timesInMilliseconds ? 1 : 1000));
				if (length > 0)
					fileProvider.setDuration(length*(timesInMilliseconds ? 1 : 1000));
				_provider = fileProvider;
			}
		}

		// Swaps in the new provider under the lock and closes the old one outside it; without a
		// publisher or item, the provider becomes null and the worker idles.
		IPublishingProvider oldProvider = null;
		synchronized (lock)
		{
			oldProvider = provider;
			provider = _provider;
		}
		if (oldProvider != null)
			oldProvider.close();

		
		notifyItemStarted(newItem);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		Publisher _publisher;

		synchronized (lock)
		{
			_publisher = publisher;
		}

		return _publisher;
	}

	/**
	 * Listeners use their own lock, so registering does not wait on the worker's state lock.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under their lock and calls them outside it, so a callback can add or
	 * remove listeners.
	 */
	private final void notifyItemStarted(PlaylistItem item)
	{
		// create a list of the listeners
		List<IStreamActionNotify> nl = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			nl.addAll(listeners);
		}

		for (IStreamActionNotify n : nl)
			n.onPlaylistItemStart(this, item);
	}

	private final void notifyItemStopped(PlaylistItem item)
	{
		// create a list of the listeners
		List<IStreamActionNotify> nl = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			nl.addAll(listeners);
		}

		for (IStreamActionNotify n : nl)
			n.onPlaylistItemStop(this, item);
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	/**
	 * Turns the info logs written by startItem on or off.
	 */
	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}
	
	
	public boolean isSendOnMetadata()
	{
		return this.sendOnMetadata;
	}

	/**
	 * Applies only to providers created by startItem after the call.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return liveStartOnKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean liveStartOnKeyFrame)
	{
		this.liveStartOnKeyFrame = liveStartOnKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return liveStartBufferTime;
	}

	/**
	 * Passed to each live provider that startItem creates after the call.
	 */
	public void setStartLiveOnPreviousBufferTime(long liveStartBufferTime)
	{
		this.liveStartBufferTime = liveStartBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffset;
	}

	/**
	 * Read when the next item starts.
	 */
	public void setTimeOffsetBetweenItems(int to)
	{
		timeOffset = to;
	}

	/** Unpublishes the stream once the last item of a list that doesn't repeat has played. */
	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	/** The speed at which file items are published (1.0: their own pace). */
	public void setVODSpeed(double vodSpeed)
	{
		// Used only by file providers created afterward; live items ignore it.
		this.vodSpeed = vodSpeed;
	}
	
}
