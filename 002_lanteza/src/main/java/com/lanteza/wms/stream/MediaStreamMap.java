/*
 * Keeps the registry of one application instance's media streams, keyed by a 64-bit index whose
 * high 32 bits hold the owning client or connection id and whose low bits hold the stream index.
 * Alongside it sit a publish-name table, optional name groups, live packetizers and DVR recorders
 * keyed by name plus context, and license holders per stream or per packetizer. streamLock guards
 * the stream and license maps, and streamNamesLock guards the names and groups. The packetizer and
 * recorder maps each serve as their own monitor. Index allocation reserves a key with a null value
 * before getStream stores the real stream, and destroyStream undoes the listener, license and
 * client links that creation and addLicense set up.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap implements IMediaStreams
{
	/**
	 * Logger owner used by getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> ownerClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Streams keyed by their 64-bit index. A key may map to null while getNextStreamIndex has
	 * reserved an index that getStream has not yet filled.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Publish name to stream. setStreamName overwrites, so the last stream to claim a name is the
	 * one returned.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream index, each keyed by license id. destroyStream removes the map
	 * together with the stream and releases the holders afterwards.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer object, removed in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	// stream name groups
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Groups in insertion order. Stays null until initNameGroups runs, and the getters treat null
	 * as no groups.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next name-group id. Starts at 1 and is only advanced under the write lock of
	 * streamNamesLock.
	 */
	protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind the clientless getNextStreamIndex. Only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Packetizers keyed by makePacketizerKey. The map is also the monitor for every access and is
	 * exposed through getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders keyed by makeDvrRecorderKey, synchronized on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Exposes streamLock so callers can hold it across several calls into this map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return this.streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return this.streamNamesLock;
	}

	/**
	 * Returns a snapshot of the publish names taken under the read lock, so later changes don't
	 * show in it. The result is null only if copying throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> events = null;
		streamNamesLock.readLock().lock();
		try
		{
			events = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 39 * 39) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return events;
	}

	public List<IMediaStream> getStreams()
	{
		// Copies the values under the read lock, then drops null entries outside it. Those entries
		// are indexes reserved by getNextStreamIndex whose stream hasn't been stored yet.
		List<IMediaStream> events = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			events.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 41 - 2) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Walks backwards so removing an entry doesn't shift entries not yet checked.
		for (int i = events.size() - 1; i >= 0; i--)
		{
			if (events.get(i) == null)
				events.remove(i);
		}

		return events;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Looks up by the bare stream index with no id in the high bits, so these streams share their
	 * key space with clientless reservations and removeStream(int).
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream event = null;
		streamLock.readLock().lock();
		try
		{
			event = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(119 - 108, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// The lookup and the insert run under separate lock sections, and the factory call in
		// between runs with no lock held.
		if (event == null)
		{
			event = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), event);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 35 * 31) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		// When there is an application instance, the module hook and the listeners fire on every
		// call, whether the stream was found or created.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(event);
			notifyMediaStreamCreate(event);
		}
		return event;
	}

	/**
	 * Builds the key as clientId shifted left 32 plus the index: client id 5 and index 3 give 5 ×
	 * 4294967296 + 3 = 21474836483. With createIfNoOneExist false, the result comes from the
	 * client's own stream cache rather than the shared map.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean createIfNoOneExist)
	{
		IMediaStream stream = null;
		long hashId = 0 + streamIndex;
		if (client != null)
			hashId = ((long)client.getClientId() << 32) + streamIndex;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(hashId));

			if (!createIfNoOneExist)
			{
				// This read replaces the value fetched from streams just above, so a stream
				// present only in the shared map isn't returned on the non-creating path.
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					stream = streamCache.get(new Long(hashId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(-19 + 22, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && createIfNoOneExist)
		{
			// Default type for the factory, replaced by the client's stream type when the client
			// has one.
			String streamType = Base64.endsWith(43 - 22, "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(hashId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 50 - -30) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Copies the client's buffer time and packetizer and transcoder lists into the stream
			// and links the two both ways, so destroyStream can later reach the client through
			// stream.getClient().
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);
				// The cache is what the non-creating lookup reads, and removeStream(IClient, int)
				// removes this entry again.
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(hashId), stream);
				}

			}
			// Callbacks fire only after the stream is stored and linked, so hooks and listeners
			// see a complete stream.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection netConnection, int streamIndex)
	{
		return getStream(netConnection, streamIndex, false);
	}

	/**
	 * Uses the same key scheme as the client variant but with the connection id, and a null
	 * connection leaves the key as the bare index. Only the module onStreamCreate hook fires here,
	 * not the IMediaStreamNotify listeners.
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamIndex, boolean createIfNoOneExist)
	{
		IMediaStream event = null;
		long hashId = 0 + streamIndex;
		if (netConnection != null)
			hashId = ((long)netConnection.getNetConnectionId() << 32) + streamIndex;
		streamLock.readLock().lock();
		try
		{
			event = streams.get(new Long(hashId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", -11 + 21) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (event == null && createIfNoOneExist)
		{
			if (netConnection != null)
			{
				String streamType = JSON.concat("", 609 / 172);
				String clientStreamType = netConnection.getStreamType();
				if (clientStreamType != null)
					streamType = clientStreamType;

				event = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				// Without a connection, the stream class is loaded by name and instantiated
				// reflectively, and any exception from that is swallowed.
				try
				{
					Class<?> streamClass = Class.forName(JSON.concat("", -36 - -35));
					if (streamClass != null)
					{
						event = (IMediaStream)streamClass.newInstance();
					}
				}
				catch (Exception e)
				{
				}

				// The index becomes the stream's src, which streamToIndex later reads back.
				event.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(hashId), event);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 22 + 55) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Registering the stream lets destroyStream reach the connection through
			// stream.getNetConnection().
			if (netConnection != null)
			{
				netConnection.registerStream(event);
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(event);
			}
		}

		return event;
	}

	/**
	 * Returns the stream registered under the publish name, or null if there is none.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 105 - 11) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Overwrites any stream already registered under the name.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(725 / 148, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whichever stream holds it. The two-argument form removes it only for a
	 * given stream.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 81 + 3) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Recomputes a stream's key from its src and client, matching the key getStream(IClient, ...)
	 * stores under. Without a client the key is just src, so src 3 with client id 5 gives
	 * 21474836483 and src 3 alone gives 3.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient streamClient = stream.getClient();
		if (streamClient != null)
			streamIndex = ((long)streamClient.getClientId() << 32) + streamIndex;
		return streamIndex;
	}

	/**
	 * Removes the name only while it still points at a stream with the same index as the given
	 * one. A stream that lost the name to a later publisher therefore can't clear the newer entry.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream currentStream = streamNames.get(name);
			if (currentStream != null && streamToIndex(stream) == streamToIndex(currentStream))
				streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(17 * 23, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free index for the connection, starting at 1, and reserves it by storing
	 * null under its key. The read-lock check skips taken keys cheaply, and the recheck under the
	 * write lock is needed because another thread may reserve the same key between the two locks.
	 * If both checks pass for i = 0, the result is 1.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		Long myStreamIndex = null;
		for (int i = 0; myStreamIndex == null; i++)
		{
			myStreamIndex = new Long(((long)netConnection.getNetConnectionId() << 32) + (long)(i + 1));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(myStreamIndex))
					myStreamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(-25 - -8, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			// Second check and reservation in one write-lock section, so two callers can't both
			// claim the key.
			if (myStreamIndex != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(myStreamIndex))
						myStreamIndex = null;
					else
						streams.put(myStreamIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(19 * 21, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}
			// A non-null key here means the reservation succeeded, and the returned index is the
			// loop position plus one.
			if (myStreamIndex != null)
				return i + 1;
		}
		return 0;
	}

	/**
	 * Same two-step reservation as the connection variant, keyed by client id. With indexes 1 and
	 * 2 already in use for the client, the loop reserves and returns 3.
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long myStreamIndex = null;
		for (int i = 0; myStreamIndex == null; i++)
		{
			myStreamIndex = new Long(((long)client.getClientId() << 32) + (long)(i + 1));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(myStreamIndex))
					myStreamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(126 - 107, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (myStreamIndex != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(myStreamIndex))
						myStreamIndex = null;
					else
						streams.put(myStreamIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 49 * 53) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}
			if (myStreamIndex != null)
				return i + 1;
		}
		return 0;
	}

	/**
	 * Draws candidates from the shared counter masked to 16 bits, so values wrap within 1 to
	 * 65535. Zero is skipped: counter 65536 gives 0 and is passed over, and 65537 gives 1. The key
	 * has no client part, and the loop repeats until a free index is reserved.
	 */
	public int getNextStreamIndex()
	{
		Long myStreamIndex = null;
		while (true)
		{
			int nextIndex = (int)(nextStreamId.incrementAndGet() & 0xffff);
			if (nextIndex == 0)
				continue;
			myStreamIndex = new Long(nextIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(myStreamIndex))
					myStreamIndex = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(853 / 163, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (myStreamIndex != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(myStreamIndex))
						myStreamIndex = null;
					else
						streams.put(myStreamIndex, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 547 / 146) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}
			}
			if (myStreamIndex != null)
				return nextIndex;
		}
	}

	public int getCount()
	{
		// Counts every key, including reserved indexes whose value is still null, unlike
		// getStreams.
		int streamCount = 0;
		streamLock.readLock().lock();
		try
		{
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(31 - 9, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return streamCount;
	}

	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Rebuilds the connection-based key and destroys that entry. The string passed along only
		// appears in destroyStream's warning.
		long hashId = ((long)netConnection.getNetConnectionId() << 32) + streamId;
		destroyStream(hashId, Base64.endsWith(29 + 102, ""));
	}

	/**
	 * Drops the entry from the client's stream cache first, so the non-creating getStream stops
	 * returning it, then destroys the entry in the shared map.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long hashId = ((long)client.getClientId() << 32) + streamId;

		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized (streamCache)
		{
			streamCache.remove(new Long(hashId));
		}

		destroyStream(hashId, JSON.concat("", 30 + 25));
	}

	public void removeStream(int streamId)
	{
		// Uses the bare index, as the clientless and reserved-index keys do.
		destroyStream(streamId, Base64.endsWith(1562 / 232, ""));
	}

	// is only called internally, all public removeStream* methods must use this method
	private final void destroyStream(long index, String debug)
	{
		// Looks up the stream under the read lock. A missing stream is only logged as a warning,
		// yet the key and its licenses are still removed below, which also clears a null
		// reservation.
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 11 + 38) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(
					JSON.concat("", 74 - 32) + debug + JSON.concat("", 43 - -59) + index);
		else
		{
			// Hooks and listeners see the stream before shutdown, while it is still in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}

		// release any licenses held by the stream
		Map<Integer, LicenseHolder> licenses = null;
		Long hashIdObj = new Long(index);
		// Removes the map entry and its license map in one write-lock section. Once it ends,
		// addLicense no longer finds the stream and can't attach a new holder.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(hashIdObj);
			licenses = streamLicenses.remove(hashIdObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(41 * 19, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released after streamLock is let go, since releasing takes license counter
		// monitors.
		if (licenses != null)
			releaseLicenses(licenses);

		// Unlinks the stream from its client's registered, play and publish lists and from its
		// connection, reversing the links set up when it was created.
		if (stream != null)
		{
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, JSON.concat("", 69 + 10), "", 200, stream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		// Falls back to a fixed string when there is no application instance, and so does
		// getAppInstanceName.
		if (appInstance != null)
		{
			return appInstance.getApplication().getName();
		}
		else
			return JSON.concat("", 781 / 160);
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
		{
			return appInstance.getName();
		}
		else
			return JSON.concat("", 19 * 45);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
		{
			return appInstance.getVHost();
		}
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream notifyingStream)
	{
		// Resets players only when the notifying stream is the one currently registered under its
		// name, compared by streamToIndex. An older publisher unpublishing therefore doesn't reset
		// the players of a newer one.
		boolean reset = false;

		// save name
		String streamName = notifyingStream.getName();

		// get stream
		IMediaStream registeredStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			registeredStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 711 / 102) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		// check index
		if (registeredStream != null)
		{
			long registeredIndex = streamToIndex(registeredStream);
			long notifyingIndex = streamToIndex(notifyingStream);
			reset = (registeredIndex == notifyingIndex);
		}

		if (reset)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	// play streams whose name matches the given name
	private final List<IMediaStream> getStreamsByName(String name)
	{
		// Copies all streams under the read lock, then filters outside it for play streams whose
		// name equals the given one exactly. Null reservation entries are skipped by the null
		// test.
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

		// copy streams
		List<IMediaStream> mediaStreamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			mediaStreamList.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 478 / 128) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// build list of play streams with publish name
		Iterator<IMediaStream> iterator = mediaStreamList.iterator();
		while (iterator.hasNext())
		{
			IMediaStream mediaStream = iterator.next();
			if (mediaStream != null && mediaStream.isPlay() && mediaStream.getName().equals(name))
			{
				playStreams.add(mediaStream);
			}
		}

		mediaStreamList.clear();
		mediaStreamList = null;

		return playStreams;
	}

	public void notifyPlayUnpublish(String streamName)
	{
		// For each play stream with the name, resets its player without lookup. If the stream's
		// client is connected, a status response carrying the stream name and client id is queued
		// on that client's response list. Streams without a client are only reset.
		List<IMediaStream> playStreams = getStreamsByName(streamName);

		// process streams
		Iterator<IMediaStream> iterator = playStreams.iterator();
		while (iterator.hasNext())
		{
			IMediaStream mediaStream = iterator.next();
			IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.resetNoLookup();

			IClient iclient = mediaStream.getClient();
			if (iclient == null)
				continue;
			double clientId = iclient.getClientId();
			if (iclient.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(iclient, mediaStream.getRespAMFDataObj());
				resp.createDefaultMessage(JSON.concat("", 51 + 100), 0.0);
				// The response is addressed to the play stream's src rather than to the
				// publisher's.
				resp.setSrc(mediaStream.getSrc());
				AMFDataObj status = null;

				status = new AMFDataObj();
				status.put(Base64.endsWith(21 * 63, ""), new AMFDataItem(Base64.endsWith(814 / 253, "")));
				status.put(JSON.concat("", 39 * 13), new AMFDataItem(JSON.concat("", -61 - -63)));
				status.put(Base64.endsWith(943 / 140, ""), new AMFDataItem(streamName + Base64.endsWith(15 * 57, "")));
				status.put(JSON.concat("", -53 - -7), new AMFDataItem(clientId));

				resp.addBody(status);
				((Client)iclient).getRespFunctions().add(resp);
			}
		}
	}

	public int broadcastGetObjectEncoding(IMediaStream notifyingStream)
	{
		// Returns the smallest object encoding among the clients playing the notifying stream's
		// name, with -1 meaning none seen yet. Encodings 3 and 0 give 0, and no clients at all
		// also gives 0.
		int objectEncodingMin = -1;

		List<IMediaStream> playStreams = getStreamsByName(notifyingStream.getName());

		// process streams
		Iterator<IMediaStream> iterator = playStreams.iterator();
		while (iterator.hasNext())
		{
			IMediaStream mediaStream = iterator.next();

			IClient iclient = mediaStream.getClient();
			if (iclient == null)
				continue;

			int objectEncoding = iclient.getObjectEncoding();
			if (objectEncodingMin == -1)
				objectEncodingMin = objectEncoding;
			else if (objectEncoding < objectEncodingMin)
				objectEncodingMin = objectEncoding;
		}

		if (objectEncodingMin == -1)
			objectEncodingMin = 0;

		return objectEncodingMin;
	}

	public void broadcasePlayMessage(IMediaStream notifyingStream, long timecode, ByteBuffer amfData, int amfVersion)
	{
		// Queues the AMF payload on every connected client playing the notifying stream's name,
		// stamped with the given timecode and the play stream's src.
		List<IMediaStream> playStreams = getStreamsByName(notifyingStream.getName());

		// process streams
		Iterator<IMediaStream> iterator = playStreams.iterator();
		while (iterator.hasNext())
		{
			IMediaStream mediaStream = iterator.next();

			IClient iclient = mediaStream.getClient();
			if (iclient == null || !iclient.isConnected())
				continue;

			ResponseFunction resp = new ResponseFunction(iclient, mediaStream.getRespAMFDataObj());
			resp.createBroadcastMessage(amfData);
			resp.setSrc(mediaStream.getSrc());
			resp.setTimecode(timecode);
			// Message type is 18 when amfVersion is 0 and 15 for any other version.
			resp.setType(amfVersion == 0 ? 18 : 15);
			((Client)iclient).getRespFunctions().add(resp);
		}
	}

	public void notifyPlayPublish(IMediaStream notifyingStream)
	{
		// On publish, fully resets each matching player with reset(true) and queues a status
		// response for connected clients, built like the unpublish one from the name and client
		// id.
		List<IMediaStream> playStreams = getStreamsByName(notifyingStream.getName());

		// process streams
		Iterator<IMediaStream> iterator = playStreams.iterator();
		while (iterator.hasNext())
		{
			IMediaStream mediaStream = iterator.next();

			IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.reset(true);

			IClient iclient = mediaStream.getClient();
			if (iclient == null)
				continue;

			double clientId = iclient.getClientId();
			if (iclient.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(iclient, mediaStream.getRespAMFDataObj());
				resp.createDefaultMessage(Base64.endsWith(58 - 26, ""), 0.0);
				resp.setSrc(mediaStream.getSrc());
				AMFDataObj status = null;

				status = new AMFDataObj();
				status.put(JSON.concat("", 50 + 124), new AMFDataItem(Base64.endsWith(849 / 251, "")));
				status.put(JSON.concat("", 35 * 25), new AMFDataItem(JSON.concat("", 31 * 17)));
				status.put(JSON.concat("", 52 + 97), new AMFDataItem(notifyingStream.getName() + JSON.concat("", 24 - 32)));
				status.put(JSON.concat("", 19 * 15), new AMFDataItem(clientId));

				resp.addBody(status);
				((Client)iclient).getRespFunctions().add(resp);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		// Listeners are kept in a list guarded by its own monitor. Duplicates are allowed, and
		// each copy gets called.
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStreamListener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized (mediaStreamListeners)
		{

			// Removes only the first matching entry.
			mediaStreamListeners.remove(mediaStreamListener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		// Copies the listener list under its monitor and calls the listeners outside it, so a
		// callback that adds or removes listeners doesn't change the list being iterated.
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		Iterator<IMediaStreamNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamNotify notify = iter.next();
			notify.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		Iterator<IMediaStreamNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamNotify notify = iter.next();
			notify.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * The key is the name followed by the context string: name abc and context x/y give abcx/y.
	 */
	private final String makePacketizerKey(String contextStr, String packetizerName)
	{
		return packetizerName + "" + contextStr;
	}

	private final List<String> findPacketizerKeys(String contextStr)
	{
		// Snapshots the keys under the map monitor, then keeps those that end with the context
		// string, i.e. the packetizers registered for that context.
		List<String> packetizerKeys = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}

		contextStr = "" + contextStr;

		for (String key : keys)
		{
			if (key.endsWith(contextStr))
			{
				packetizerKeys.add(key);
			}
		}

		return packetizerKeys;
	}

	public void removeLiveStreamPacketizer(String contextStr)
	{
		for (String key : findPacketizerKeys(contextStr))
		{
			int posSuffix = key.indexOf("");
			if (posSuffix < 0)
				continue;
			removeLiveStreamPacketizer(contextStr, key.substring(0, posSuffix));
		}
	}

	public ILiveStreamPacketizer removeLiveStreamPacketizer(String contextStr, String name)
	{
		String infoStr = null;

		// Removes the packetizer under the monitor. Outside it, the method notifies the
		// application, shuts the packetizer down, returns its id to the server id generator when
		// positive and releases any licenses it held.
		String packetizerKey = makePacketizerKey(contextStr, name);
		ILiveStreamPacketizer packetizer = null;
		synchronized (liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(packetizerKey);
		}

		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);

			packetizer.shutdown();

			int packetizerId = packetizer.getLiveStreamPacketizerId();
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);

			Map<Integer, LicenseHolder> licenses = null;
			// packetizerLicenses shares streamLock with the per-stream license maps.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(packetizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", -29 - 63) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (licenses != null)
				releaseLicenses(licenses);

			// Logged only when a packetizer was actually removed, and the removed instance is
			// returned, or null.
			infoStr = JSON.concat("", 28 - -43) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + contextStr + JSON.concat("", 1144 / 241) + name;

			WMSLoggerFactory.getLogger(null).info(infoStr);
		}

		return packetizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		// Returns the map itself. Callers that synchronize on it exclude all packetizer lookups,
		// inserts and removals here.
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String contextStr, String name, boolean create)
	{
		// Gets or creates the packetizer for name and context. Creation reads the definition from
		// the vhost's packetizer list, instantiates its base class reflectively and takes a server
		// id, all without the monitor. The recheck under the monitor lets only one thread insert;
		// a thread that loses adopts the stored packetizer and releases its id.
		String errStr = null;
		String infoStr = null;

		LiveStreamPacketizerItem packetizerDef = null;

		ILiveStreamPacketizer packetizer = null;
		boolean notify = false;
		// The local variable shadows the field and holds the same instance.
		IApplicationInstance appInstance = getAppInstance();

		String packetizerKey = makePacketizerKey(contextStr, name);
		synchronized (liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(packetizerKey);
		}

		if (packetizer == null && create)
		{
			try
			{
				packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(name);
				// An unknown name is logged as a warning and leaves the result null.
				if (packetizerDef == null)
				{
					errStr = Base64.endsWith(9 * 29, "") + appInstance.getContextStr() + "" + contextStr + Base64.endsWith(27 * 25, "") + name + "" + contextStr;
					WMSLoggerFactory.getLogger(null).warn(errStr);
				}
				else
				{
					String baseClass = packetizerDef.getBaseClass();
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						errStr = JSON.concat("", 5 * 49) + appInstance.getContextStr() + "" + contextStr + JSON.concat("", -22 - 44) + name + "" + contextStr + JSON.concat("", 51 * 61) + baseClass;
						WMSLoggerFactory.getLogger(null).warn(errStr);
					}
					else
					{
						packetizer = (ILiveStreamPacketizer)c.newInstance();
						// get a new id;
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer pf = liveStreamPacketizers.get(packetizerKey);
							if (pf == null)
							{
								// Only the inserting thread sets notify, so init runs once per
								// packetizer.
								liveStreamPacketizers.put(packetizerKey, packetizer);
								packetizer.setLiveStreamPacketizerId(packetizerId);
								notify = true;
							}
							else
							{
								packetizer = pf;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures are logged as warnings, and notify stays false, so no create or init
				// callbacks run for this call.
				errStr = JSON.concat("", 52 - 43) + appInstance.getContextStr() + "" + contextStr + JSON.concat("", 28 - -63) + name + "" + contextStr + JSON.concat("", 5 * 3) + e.toString();
				WMSLoggerFactory.getLogger(null).warn(errStr);
			}
		}

		// Create notification, init and init notification run in that order outside the monitor.
		// Another thread can therefore get this packetizer from the map before init has finished.
		if (notify && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, contextStr);
			packetizer.init(contextStr, name, appInstance, packetizerDef);
			appInstance.notifyLiveStreamPacketizerInit(packetizer, contextStr);

			infoStr = Base64.endsWith(1380 / 223, "") + appInstance.getContextStr() + "" + contextStr + JSON.concat("", 35 * 3) + name + "" + contextStr;
			WMSLoggerFactory.getLogger(null).info(infoStr);
		}

		return packetizer;
	}

	// This method must be wrapped around streamNamesLock.writeLock() lock and unlock
	// initiate maps if needed
	private final void initNameGroups()
	{
		// Each structure is created only once; later calls leave existing contents alone.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	// caller must hold streamNamesLock
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
	{
		// Matches by toHashString equality rather than identity in a linear scan, returning the
		// first match or null.
		MediaStreamMapGroup findGroup = null;

		if (nameGroups != null)
		{
			String groupHashString = group.toHashString();
			Iterator<MediaStreamMapGroup> iter = nameGroups.iterator();
			while (iter.hasNext())
			{
				MediaStreamMapGroup existingGroup = iter.next();
				String existingHashString = existingGroup.toHashString();
				if (groupHashString.equals(existingHashString))
				{
					findGroup = existingGroup;
					break;
				}
			}

		}

		return findGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		// Linear scan for the first group whose id equals the given one.
		MediaStreamMapGroup findGroup = null;

		if (nameGroups != null)
		{
			Iterator<MediaStreamMapGroup> iter = nameGroups.iterator();
			while (iter.hasNext())
			{
				MediaStreamMapGroup existingGroup = iter.next();
				if (id == existingGroup.getId())
				{
					findGroup = existingGroup;
					break;
				}
			}
		}

		return findGroup;
	}

	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		// Hands out the current counter and advances it under the same lock addNameGroup uses, so
		// ids from both paths don't repeat.
		long id = -1;

		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(43 * 63, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return id;
	}

	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup ngOrig)
	{
		// Replaces any stored group with the same hash string: the old one is unindexed, then the
		// given object itself is stored and indexed under each of its names. A negative id is
		// replaced by the next counter value. The returned group is the argument.
		MediaStreamMapGroup resultGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			resultGroup = findNameGroup(ngOrig);
			if (resultGroup != null)
				unindexNameGroup(resultGroup);

			MediaStreamMapGroup newGroup = ngOrig;
			resultGroup = newGroup;

			if (newGroup.getId() < 0)
			{
				newGroup.setId(nameGroupId);
				nameGroupId++;
			}

			nameGroups.add(newGroup);
			// index the group under each of its stream names
			for (String name : newGroup.getNames())
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				// A name seen for the first time gets a new set, so a name can belong to several
				// groups.
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groups);
				}
				groups.add(newGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 27 + 87) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return resultGroup;
	}

	// caller must hold streamNamesLock
	private final void unindexNameGroup(MediaStreamMapGroup oldGroup)
	{
		// Removes the group from the list and from each name's set. A name's entry is dropped once
		// its set is empty, so getNameGroups(String) then returns null rather than an empty set.
		nameGroups.remove(oldGroup);
		for (String name : oldGroup.getNames())
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups != null)
			{
				groups.remove(oldGroup);
				if (groups.size() <= 0)
				{
					streamNameToGroup.remove(name);
				}

			}
		}
	}

	public MediaStreamMapGroup removeNameGroup(int groupIdx)
	{
		// Removes the group with the given id and returns it, or null if none matches.
		MediaStreamMapGroup oldGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			oldGroup = findNameGroupById(groupIdx);
			if (oldGroup != null)
				unindexNameGroup(oldGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", -9 - -12) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return oldGroup;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		// Removes the stored group whose hash string matches the argument, which may be a
		// different object, and returns the stored one.
		MediaStreamMapGroup existingGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			existingGroup = findNameGroup(group);
			if (existingGroup != null)
				unindexNameGroup(existingGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", 1003 / 243) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return existingGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy, or null while no add or remove call has created the group structures.
		Set<MediaStreamMapGroup> streamGroupCopy = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				streamGroupCopy = new HashSet<MediaStreamMapGroup>();
				streamGroupCopy.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(812 / 128, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return streamGroupCopy;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		// Returns the first group whose name equals groupName. A null groupName throws inside the
		// try, and the exception is only logged, giving null.
		MediaStreamMapGroup findGroup = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				Iterator<MediaStreamMapGroup> iter = nameGroups.iterator();
				while (iter.hasNext())
				{
					MediaStreamMapGroup existingGroup = iter.next();
					if (groupName.equals(existingGroup.getName()))
					{
						findGroup = existingGroup;
						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("", -34 - 43) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return findGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups containing the name, or null when it belongs to none.
		Set<MediaStreamMapGroup> streamGroupCopy = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> streamGroup = streamNameToGroup.get(streamName);
				if (streamGroup != null)
				{
					streamGroupCopy = new HashSet<MediaStreamMapGroup>();
					streamGroupCopy.addAll(streamGroup);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(11 * 35, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return streamGroupCopy;
	}

	public Set<String> getNameGroupStreamNames(String streamNamePattern)
	{
		// Merges the names of every group indexed under the given key, found by exact match in
		// streamNameToGroup, into one set. The result is null when no group contains the key.
		HashSet<String> nameSet = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> streamNameGroups = streamNameToGroup.get(streamNamePattern);

				if (streamNameGroups != null)
				{
					if (nameSet == null)
						nameSet = new HashSet<String>();

					// collect the names of every group the stream name belongs to
					Iterator<MediaStreamMapGroup> iter = streamNameGroups.iterator();
					while (iter.hasNext())
					{
						MediaStreamMapGroup streamGroup = iter.next();
						streamGroup.addNamesToSet(nameSet);
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(351 / 79, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return nameSet;
	}

	// Live DVR
	private final String makeDvrRecorderKey(String contextStr, String recorderName)
	{
		// Same name-then-context key layout as the packetizers.
		return recorderName + "" + contextStr;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String contextStr, String name, boolean create)
	{
		// Mirrors getLiveStreamPacketizer for DVR recorders: definition from the vhost's recorder
		// list, reflective instance, id from the server generator, and a recheck under the
		// dvrRecorders monitor. Create and init callbacks run only for the thread that inserted
		// the recorder.
		String errStr = null;
		String infoStr = null;

		// Context text for log messages: the application context when there is an instance,
		// otherwise the name, followed in both cases by contextStr.
		String debugContext = name + "";

		if (appInstance != null)
			debugContext = appInstance.getContextStr() + "";
		debugContext += contextStr;

		DvrRecorderItem recorderDef = null;

		ILiveStreamDvrRecorder recorder = null;
		boolean notify = false;
		IApplicationInstance appInstance = getAppInstance();

		String recorderKey = makeDvrRecorderKey(contextStr, name);
		synchronized (dvrRecorders)
		{
			recorder = dvrRecorders.get(recorderKey);
		}

		if (recorder == null && create)
		{
			try
			{
				recorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(name);
				if (recorderDef == null)
				{
					errStr = JSON.concat("", 29 * 21) + debugContext + Base64.endsWith(91 + 2, "") + name;
					WMSLoggerFactory.getLogger(null).warn(errStr);
				}
				else
				{
					String baseClass = recorderDef.getBaseClass();
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						errStr = Base64.endsWith(-56 - -44, "") + debugContext + Base64.endsWith(79 + 85, "") + baseClass;
						WMSLoggerFactory.getLogger(null).warn(errStr);
					}
					else
					{
						recorder = (ILiveStreamDvrRecorder)c.newInstance();
						// get a new id;
						int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder pf = dvrRecorders.get(recorderKey);
							// A thread that loses the insert race adopts the stored recorder and
							// returns its own id.
							if (pf == null)
							{
								dvrRecorders.put(recorderKey, recorder);
								recorder.setDvrRecorderId(recorderId);
								notify = true;
							}
							else
							{
								recorder = pf;
								Server.getInstance().getClientIdGenerator().releaseId(recorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures on this path are logged at error level.
				errStr = JSON.concat("", 39 - 41) + debugContext + JSON.concat("", 13 * 15) + e.toString();
				WMSLoggerFactory.getLogger(null).error(errStr);
			}
		}

		// Init runs outside the monitor, as for packetizers, so other threads can see the recorder
		// before init completes.
		if (notify && recorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(recorder, contextStr);
			recorder.init(contextStr, name, appInstance, recorderDef);
			appInstance.notifyLiveStreamDvrRecorderInit(recorder, contextStr);

			infoStr = JSON.concat("", 57 - 32) + debugContext + JSON.concat("", 1289 / 226) + name;
			WMSLoggerFactory.getLogger(null).info(infoStr);
		}

		return recorder;
	}

	private final List<String> findDvrRecorderKeys(String contextStr)
	{
		// Snapshots the keys under the monitor and keeps those that end with the context string.
		List<String> recorderKeys = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}

		contextStr = "" + contextStr;

		for (String key : keys)
		{
			if (key.endsWith(contextStr))
			{
				recorderKeys.add(key);
			}
		}

		return recorderKeys;
	}

	public void removeDvrRecorder(String contextStr)
	{
		for (String key : findDvrRecorderKeys(contextStr))
		{
			int posSuffix = key.indexOf("");
			if (posSuffix < 0)
				continue;
			removeDvrRecorder(contextStr, key.substring(0, posSuffix));
		}
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String contextStr, String name)
	{
		// Removes the recorder under the monitor, then notifies the application and shuts the
		// recorder down before logging.
		String recorderKey = makeDvrRecorderKey(contextStr, name);
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrRecorders)
		{
			recorder = dvrRecorders.remove(recorderKey);
		}

		if (recorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(recorder);

			recorder.shutdown();

			String debugContext = name + "";

			if (appInstance != null)
				debugContext = appInstance.getContextStr() + "";
			debugContext += contextStr;

			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-23 - -64, "") + debugContext + Base64.endsWith(13 * 47, "") + recorderKey);
		}

		return recorder;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Snapshot of the recorders taken under the monitor.
		List<ILiveStreamDvrRecorder> recorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				recorderList.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.endsWith(337 / 99, "") + e.toString());
		}
		return recorderList;
	}

	// releases the licenses held by a removed stream or packetizer
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMapRef)
	{
		// For each held license, builds a copy of ModuleConnect.lc XORed byte by byte with the
		// base mask at offset 11. With a 4-byte mask, byte 0 uses mask0[11 % 4] = mask0[3]. The
		// holder is then disconnected from the application counter while the server counter's
		// monitor for that id is held, the same monitor addLicense takes.
		for (int licenseId : licenseMapRef.keySet())
		{
			LicenseHolder lh = licenseMapRef.get(licenseId);
			if (lh != null)
			{
				try
				{
					// Both masks come from MediaStreamBase.sinfo. A missing entry throws on
					// toByteArray, and only that license is skipped after logging.
					BigInteger baseMask = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 39 * 61));
					BigInteger clientMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(9 + 78, ""));
					byte[] mask0 = baseMask.toByteArray();
					byte[] mask1 = clientMask.toByteArray();
					byte[] unmaskedLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, unmaskedLc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < unmaskedLc.length; i++)
					{
						unmaskedLc[i] = (byte)(unmaskedLc[i] ^ mask0[(i + 11) % mask0.length]);
					}

					synchronized (Server.getInstance().getLicenseCounter(licenseId))
					{
						LicenseCounter sc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseId);
						sc.disconnect(lh, unmaskedLc);
					}

					// double mask just to make sure
					byte[] maskedLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, maskedLc, 0, ModuleConnect.lc.length);
					// Check pass: a fresh copy XORed with mask0 at offset 11 and then mask1 at
					// offset 8 is compared with the unmasked copy. At any differing byte, the
					// index, intermediate values and array lengths are logged and the process ends
					// with System.exit(1).
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte checkNum = maskedLc[i];
						byte baseMasked = maskedLc[i] ^= mask0[(i + 11) % mask0.length];
						byte clientMasked = maskedLc[i] ^= mask1[(i + 8) % mask1.length];
						if (unmaskedLc[i] != maskedLc[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.concat("", 23 - 1) + i + JSON.concat("", -13 - 36) + unmaskedLc[i]
											+ JSON.concat("", 31 * 31) + maskedLc[i] + Base64.endsWith(61 * 11, "") + checkNum + ""
											+ baseMasked + "" + clientMasked + "" + Base64.endsWith(57 * 59, "") + mask0.length + "" + mask1.length
											+ JSON.concat("", 33 - 31) + unmaskedLc.length + "" + ModuleConnect.lc.length + ""
											+ maskedLc.length + "");
							System.exit(1);
						}
					}
				}
				catch (Exception e)
				{
					// An exception for one license is logged, and the loop goes on to the next.
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(-17 - -61, "") + e.toString());
				}
			}
		}
	}

	public LicenseHolder addLicense(IMediaStream stream, int licenseId)
	{
		// Attaches a holder for the license id to a stream currently registered under its
		// streamToIndex key, and returns null otherwise. An existing holder is returned as is with
		// no counter call; only a newly created holder goes through validation.
		LicenseHolder licenseEntry = null;
		boolean notify = false;
		long streamHashCode = streamToIndex(stream);

		Long hashId = new Long(streamHashCode);
		Integer packetizerId = new Integer(licenseId);
		streamLock.writeLock().lock();
		try
		{
			IMediaStream currentStream = streams.get(hashId);
			if (currentStream != null)
			{
				Map<Integer, LicenseHolder> registeredLicenseMap = streamLicenses.get(hashId);
				if (registeredLicenseMap == null)
				{
					registeredLicenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(hashId, registeredLicenseMap);
				}

				licenseEntry = registeredLicenseMap.get(packetizerId);

				if (licenseEntry == null)
				{
					licenseEntry = new LicenseHolder();
					registeredLicenseMap.put(packetizerId, licenseEntry);
					notify = true;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(701 / 219, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Validation runs after streamLock is released, under the server counter's monitor for the
		// id. validateNewConnection receives the unmasked copy, and accept or reject receive the
		// mask0 copy. A rejected holder stays in the map until the stream is destroyed.
		if (licenseEntry != null && notify)
		{
			try
			{
				BigInteger baseMask = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 27 * 35));
				BigInteger clientMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(536 / 81, ""));
				byte[] mask0 = baseMask.toByteArray();
				byte[] mask1 = clientMask.toByteArray();
				byte[] originalUnmaskedLc = new byte[ModuleConnect.lc.length];
				byte[] maskedLc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, originalUnmaskedLc, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, maskedLc, 0, ModuleConnect.lc.length);
				for (int i = 0; i < maskedLc.length; i++)
				{
					maskedLc[i] = (byte)(maskedLc[i] ^ mask0[(i + 11) % mask0.length]);
				}

				LicenseCounter sc = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter appsc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseId);
				synchronized (sc)
				{
					if (appsc.validateNewConnection(licenseEntry, originalUnmaskedLc))
						appsc.acceptConnection(licenseEntry, maskedLc);
					else
						appsc.rejectConnection(licenseEntry, 0, maskedLc);
				}

				// double mask just to make sure
				if (originalUnmaskedLc != null)
				{
					// First check: a fresh copy XORed in turn with mask1, mask0, mask1 and mask0
					// at offsets 3, 8, 2 and 1 is compared byte by byte with the unmasked copy.
					// Any difference is logged and ends the process.
					byte[] checkLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checkLc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						checkLc[i] = (byte)(checkLc[i] ^ mask1[(i + 3) % mask1.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask0[(i + 8) % mask0.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask1[(i + 2) % mask1.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask0[(i + 1) % mask0.length]);
						if (checkLc[i] != originalUnmaskedLc[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith(43 * 39, "") + originalUnmaskedLc[i] + "" + checkLc[i]);
							System.exit(1);
						}
					}
				}

				if (maskedLc != null)
				{
					// Second check: a copy XORed with mask0 at offset 11 and then mask1 at offset
					// 8 is compared with maskedLc. Any difference logs the index, intermediate
					// bytes and lengths, then exits with status 1.
					byte[] checkLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checkLc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte checkNum = checkLc[i];
						byte baseMasked = checkLc[i] ^= mask0[(i + 11) % mask0.length];
						byte clientMasked = checkLc[i] ^= mask1[(i + 8) % mask1.length];
						if (maskedLc[i] != checkLc[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.endsWith(724 / 157, "") + i + Base64.endsWith(-52 - 40, "")
											+ maskedLc[i] + Base64.endsWith(73 - 5, "") + checkLc[i]
											+ Base64.endsWith(46 - -51, "") + checkNum + "" + baseMasked + "" + clientMasked + ""
											+ Base64.endsWith(53 * 5, "") + mask0.length + "" + mask1.length
											+ Base64.endsWith(-2 + 24, "") + maskedLc.length + "" + ModuleConnect.lc.length + ""
											+ checkLc.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(1393 / 204, "") + e.toString());
			}
		}

		return licenseEntry;
	}

	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseId)
	{
		// Packetizer variant: holders are keyed by the packetizer object with no registration
		// check, so any packetizer gets a map, dropped in removeLiveStreamPacketizer. Validation
		// and both check passes follow the stream variant step for step.
		LicenseHolder licenseEntry = null;
		boolean notify = false;

		Integer packetizerId = new Integer(licenseId);
		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> registeredLicenseMap = packetizerLicenses.get(packetizer);
			if (registeredLicenseMap == null)
			{
				registeredLicenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, registeredLicenseMap);
			}

			licenseEntry = registeredLicenseMap.get(packetizerId);

			if (licenseEntry == null)
			{
				licenseEntry = new LicenseHolder();
				registeredLicenseMap.put(packetizerId, licenseEntry);
				notify = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(-5 - -14, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseEntry != null && notify)
		{
			try
			{
				BigInteger baseMask = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 244 / 35));
				BigInteger clientMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(41 * 41, ""));
				byte[] mask0 = baseMask.toByteArray();
				byte[] mask1 = clientMask.toByteArray();
				byte[] originalUnmaskedLc = new byte[ModuleConnect.lc.length];
				byte[] maskedLc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, originalUnmaskedLc, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, maskedLc, 0, ModuleConnect.lc.length);
				for (int i = 0; i < maskedLc.length; i++)
				{
					maskedLc[i] = (byte)(maskedLc[i] ^ mask0[(i + 11) % mask0.length]);
				}

				LicenseCounter sc = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter appsc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseId);
				// Same server-counter monitor as the stream variant and releaseLicenses, so per
				// license id, accept, reject and disconnect calls run one at a time.
				synchronized (sc)
				{
					if (appsc.validateNewConnection(licenseEntry, originalUnmaskedLc))
						appsc.acceptConnection(licenseEntry, maskedLc);
					else
						appsc.rejectConnection(licenseEntry, 0, maskedLc);
				}

				// double mask just to make sure
				if (originalUnmaskedLc != null)
				{
					byte[] checkLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checkLc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						checkLc[i] = (byte)(checkLc[i] ^ mask1[(i + 3) % mask1.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask0[(i + 8) % mask0.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask1[(i + 2) % mask1.length]);
						checkLc[i] = (byte)(checkLc[i] ^ mask0[(i + 1) % mask0.length]);
						if (checkLc[i] != originalUnmaskedLc[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith(43 * 51, "") + originalUnmaskedLc[i] + "" + checkLc[i]);
							System.exit(1);
						}
					}
				}

				if (maskedLc != null)
				{
					byte[] checkLc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, checkLc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte checkNum = checkLc[i];
						byte baseMasked = checkLc[i] ^= mask0[(i + 11) % mask0.length];
						byte clientMasked = checkLc[i] ^= mask1[(i + 8) % mask1.length];
						if (maskedLc[i] != checkLc[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.concat("", 592 / 141) + i + Base64.endsWith(631 / 125, "")
											+ maskedLc[i] + Base64.endsWith(25 + 74, "") + checkLc[i] + JSON.concat("", 15 * 35)
											+ checkNum + "" + baseMasked + "" + clientMasked + "" + Base64.endsWith(53 * 5, "") + mask0.length + ""
											+ mask1.length + Base64.endsWith(7 * 45, "") + maskedLc.length + ""
											+ ModuleConnect.lc.length + "" + checkLc.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith(20 - 40, "") + e.toString());
			}
		}

		return licenseEntry;
	}

}
