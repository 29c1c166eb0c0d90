/*
 * Provides the shared machinery behind HTTP streaming adapters, from configuration to writing the
 * response body. init reads the streamer item and properties into request filters, packetizer and
 * repeater names, session timeouts and stream type strings, and caches the vhost's shared session
 * lock. For each request, getHTTPStreamerAppContext finds the application context and
 * getOrCreateSession finds or registers a session under that lock. markSessionValid then runs the
 * connection counter handshake, where each counter call holds the vhost application write lock and
 * its returned byte array is checked, and it attaches a clientless media stream. setVHost and
 * setHTTPStreamerItem must be called before init, which dereferences both; setResponseBody writes
 * bodies with byte-range and HEAD handling.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base that concrete adapters extend; every per-request helper here reads the fields that
 * init fills, so subclasses should call init before serving requests.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Class key passed to WMSLoggerFactory.getLogger by most of the logging calls below.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase.class;
	
	public final static String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public final static String PROP_PLAY_START_QUERY_PARAMETER = "";

	public final static String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";

	public final static String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public final static String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public final static String QUERYSTR_SESSIONID = "";
	public final static String QUERYSTR_AUDIOONLY = "";
	public final static String QUERYSTR_PLAYSTART = "";
	public final static String QUERYSTR_DVRPLAYLISTSTART = "";
	public final static String QUERYSTR_PLAYDURATION = "";
	public final static String QUERYSTR_DVRPLAYLISTDURATION = "";
	public final static String QUERYSTR_NGRP = "";

	public final static String DATEFORMAT = "";
	
	/**
	 * Adapter configuration. setProperties merges into this instance rather than replacing it, so
	 * keys from several calls accumulate and a later call overwrites only the keys it repeats.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Configuration item for this adapter; init reads the request filter, packetizer and repeater
	 * names and adapter name from it, and getIdleFrequency delegates to it.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * One QuickFilter per non-empty pattern from the request filter; with an empty list canHandle
	 * returns false for every stream name.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Live packetizer and repeater names from the streamer item; isLive, isRepeater and
	 * markSessionValid check or assign them.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names, used instead of the live pair when a session plays a DVR
	 * recording, and by isDvr, isRepeater and startDvrRepeat.
	 */
	protected String dvrPacketizer = Base64.endsWith(1326 / 206, "");
	protected String dvrRepeater = JSON.concat("", 437 / 130);

	/**
	 * A new session gets newSessionTimeout in getOrCreateSession; markSessionValid swaps in the
	 * longer validSessionTimeout once the session is validated. Both defaults can be overridden by
	 * properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;
	/**
	 * Adapter identifier exposed through getID and setID; nothing else in this class reads it.
	 */
	protected String ID = "";
	
	/**
	 * Formatter fixed to the GMT zone and US locale, so getHTTPDate output does not depend on the
	 * server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(625 / 203, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Has no setter in this class. determineDvrStreamVersion calls it and catches any exception it
	 * throws, including a null dereference.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a name that
	 * becomes part of the origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * The vhost's shared session lock, cached by init. getOrCreateSession and markSessionValid
	 * synchronize on it so that lookup, creation, registration and validation of a session are not
	 * interleaved between threads.
	 */
	protected Object httpSessionLock = null;
	
    /**
     * Stream type strings passed to createStream: markSessionValid picks the repeater one when
     * isRepeater is true and the base one otherwise.
     */
    protected String streamTypeBaseStr = "";
    protected String streamTypeRepeaterStr = "";

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// putAll copies the entries into the existing map, so callers keep their own WMSProperties
		// object and later changes to it are not seen here.
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Requires setHTTPStreamerItem and setVHost to have been called first, because the lines after
	 * the filter block dereference both fields.
	 */
	public void init()
	{
		if(httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// The request filter is one delimited string. Each piece is trimmed and empty
				// pieces are skipped, so stray delimiters or whitespace add no match-all filters.
				String[] result = requestFilter.split(JSON.concat("", 24 + 39));
				for (int i = 0; i < result.length; i++)
				{
					String pattern = result[i].trim();
					if (pattern.length() > 0)
						this.filters.add(new QuickFilter(pattern));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Cached once here; getHTTPSessionLock looks up the same object on every call instead.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();
		// Properties override the timeouts and stream type strings; a missing key keeps the
		// field's current value because that value is passed in as the default.
		newSessionTimeout = props.getPropertyInt(Base64.endsWith(55 * 53, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.endsWith(-7 - -39, ""), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(JSON.concat("", 37 * 21), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.endsWith(28 + 35, ""), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return ID;
	}

	public void setID(String value)
	{
		ID = value;
	}
	
	/**
	 * Returns the DVR packetizer name when DVR is enabled and null otherwise; dvrRecordingPlayback
	 * does not affect the result.
	 */
	protected String determineDvrId(boolean dvREnabled, boolean dvrRecordingPlayback)
	{
		String dvrId = null;
		if (dvREnabled)
			dvrId = dvrPacketizer;
		
		return dvrId;
	}
	
	/**
	 * DVR takes precedence over live: dvr=true gives 3 whatever live is, dvr=false with live=true
	 * gives 1, and both false gives 2. For example, live=true and dvr=true gives 3.
	 */
	protected int determineSessionType(boolean live, boolean dvr)
	{
		int sessionType;
	
		if(dvr)
			sessionType = 3;
		else if(live)
			sessionType = 1;
		else
			sessionType = 2;
	
		return sessionType;
	}

	/**
	 * True only when the query string carries the DVR key and the application has either the DVR
	 * packetizer or the DVR repeater configured. A null appInstance returns false before
	 * queryStrMap is touched, but after that the map must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> queryStrMap)
	{
		if (appInstance == null)
			return false;
		
		boolean dvrPacketizerExists = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean dvrRepeaterExists = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean dvrRecordingPlayback = false;
		for (String name : queryStrMap.keySet())
		{
			// Each key is upper-cased before the comparison, so the key's case in the request does
			// not matter; the loop stops at the first match.
			if (name.toUpperCase().equals(JSON.concat("", 63 - -39)))
			{
				dvrRecordingPlayback = true;
				break;
			}
		}

		if (dvrRecordingPlayback && (dvrPacketizerExists || dvrRepeaterExists))
			return true;
		else
			return false;
	}

	// remove any DVR qs args 
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryStrMap)
	{
		// A new map is built, so the caller's map keeps the DVR key; every other entry is copied
		// unchanged.
		Map<String,String> qsMap = new HashMap<String,String>();
		for (String key : queryStrMap.keySet())
		{
			if (!key.toUpperCase().equals(Base64.endsWith(56 - 27, "")))
			{
				qsMap.put(key, queryStrMap.get(key));
			}
		}
		return qsMap;
	}
	
	/**
	 * The session's DvrSessionInfo caches one version per name. A cache miss calls
	 * determineDvrStreamVersion and stores a non-null result, so later requests in the same
	 * session reuse it. With no session or no DvrSessionInfo the version is determined again on
	 * every call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String dvrStreamVersion = null;
		
		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
			dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		
		if (dvrStreamVersion == null)
		{
			// Passing null as the query map means determineDvrStreamVersion records the result
			// only in the session cache below, not in a query map.
			dvrStreamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (dvrStreamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, dvrStreamVersion);
		}
		
		return dvrStreamVersion;
	}
	
	/**
	 * Delegates to dvrPlayerAdapter. When the stream name, the version and qsMap are all non-null,
	 * the version is also stored in qsMap under the stream name. Any exception is logged with the
	 * manager's context string and yields null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> qsMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String dvrStreamVersion = null;
		try
		{
			dvrStreamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			
			if (streamName != null && dvrStreamVersion != null && qsMap != null)
			{
				qsMap.put(streamName, dvrStreamVersion);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(50 + 7, ""), JSON.concat("", -37 - -23), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}

		return dvrStreamVersion;
	}
	
	/**
	 * True when the application instance has the live packetizer or the live repeater configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean contains = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean containsRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return contains || containsRepeater;
	}
	
	/**
	 * True when either the live repeater or the DVR repeater is configured; markSessionValid uses
	 * this to pick the stream type and whether to restart playback.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean containsRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		if (containsRepeater || appInstance.containsLiveStreamPacketizer(dvrRepeater))
			return true;
		else
			return false;
	}
	
	/**
	 * Filters are tried in list order and the first match returns true; a stream name matching
	 * none of them is not handled by this adapter.
	 */
	public boolean canHandle(String streamName)
	{
		Iterator<QuickFilter> it = this.filters.iterator();
		while (it.hasNext())
		{
			QuickFilter pattern = it.next();
			if (pattern.matches(streamName))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the application context defines a repeater media caster. If it does, the
	 * stream is acquired and released against the live packetizer and repeater pair. Exceptions
	 * are logged and not rethrown, so the caller continues either way.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterItem != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 55 * 25) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterItem != null)
			{
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, repeaterMediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(-56 - -50, "") + e.toString());
		}
	}

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamTypeString)
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Takes the next serial from the application's stream map and asks for a clientless stream
		// of the given type at that serial.
		int streamSerial = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamSerial, streamTypeString);
		return stream;
	}

	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean restartPlay)
	{
		String streamGroup = null;
		
		// Splits off any encoded extension; element 0 is the bare name and element 1 the
		// extension, which is passed to setName separately from the caller's streamExt.
		String[] streamNameGroup = ModuleUtils.decodeStreamExtension(streamName, JSON.concat("", 74 + 69));
		streamName = streamNameGroup[0];
		String decodedStreamExt = streamNameGroup[1];
		
		boolean hasMediaListDelimiter = streamName.indexOf(JSON.concat("", 39 + 90)) >= 0;
		
		int appIdx = streamName.indexOf("");
		if (!hasMediaListDelimiter && appIdx >= 0)
			streamName = streamName.substring(0, appIdx);

		// Marks the stream open and playing before the name is set, so it looks like an active
		// playback stream without a client connection.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, streamGroup, decodedStreamExt, streamExt, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay mediaPlay = stream.getPlayer();
		// Used for repeater streams: an existing player is reset, interrupted and started again so
		// playback begins from the newly set name. Without a player, or with restartPlay false,
		// nothing is restarted.
		if (restartPlay && mediaPlay != null)
		{
			mediaPlay.reset(true);
			mediaPlay.interruptPlay();
			mediaPlay.startPlay();
		}		
	}
	
	protected void dumpHeaders(IHTTPRequest req)
	{
		// Debug helper that prints every request header to standard output, one line per header.
		for (String headerName : req.getHeaderNames())
		{
			String headerValue = req.getHeader(headerName); 
			System.out.println(headerName + "" + headerValue);
		}
	}
	
	
	/**
	 * Returns null for a null or empty query or when no pair matches. Pairs are trimmed, and the
	 * first pair that starts with the session key and contains the separator yields the text after
	 * the separator.
	 */
	protected String parseSessionId(String query)
	{
		String sessionId = null;
		if (query != null && query.length() > 0)
		{
			String[] keyAndValuePairs = query.split(Base64.endsWith(21 - 19, ""));
			for (int i = 0; i < keyAndValuePairs.length; i++)
			{
				String s = keyAndValuePairs[i].trim();
				if (s.length() > 0 && s.startsWith(Base64.endsWith(101 - 16, "")))
				{
					int idx = s.indexOf("");
					if (idx >= 0)
					{
						sessionId = s.substring(idx + 1);
						break;
					}
				}
			}
		}

		return sessionId;
	}
	
	/**
	 * Builds a copy of ModuleConnect.lc and XORs byte i with key byte (i + 11) mod keyLength,
	 * where the key bytes are the two's-complement bytes of a BigInteger from
	 * MediaStreamBase.sinfo. With a 5-byte key, byte 0 uses key byte 1. The counter is then told
	 * to accept the session under the vhost application write lock, and the array is returned for
	 * verifyAcceptedConnection.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession)
	{
		byte[] connectionAuthHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger ckbi = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(108 - 37, "")));
		byte[] keyb = ckbi.toByteArray();
		for (int i = 0; i < connectionAuthHash.length; i++)
		{
			byte k = keyb[(i + 11) % keyb.length];
			connectionAuthHash[i] ^= k;
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpstreamerSession.getConnectionHolder(), connectionAuthHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.concat("", 48 + 17) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return connectionAuthHash;
	}

	/**
	 * Same key transformation and locking as acceptNewConnection, but passes the rejection code to
	 * the counter. markSessionValid ignores the returned array.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession, int code)
	{
		byte connectionAuthHash[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger ckbi = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(39 + 64, "")));
		byte[] keyb = ckbi.toByteArray();
		for (int i = 0; i < connectionAuthHash.length; i++)
		{
			byte k = keyb[(i + 11) % keyb.length];
			connectionAuthHash[i] ^= k;
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpstreamerSession.getConnectionHolder(), code, connectionAuthHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(46 - 48, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return connectionAuthHash;
	}

	/**
	 * Same pattern for disconnecting. shutdownSession passes the result to
	 * verifyDisconnectedConnection, which uses a different key sequence.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession)
	{
		byte connectionAuthHash[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger ckbi = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", -23 - -36)));
		byte[] keyb = ckbi.toByteArray();
		for (int i = 0; i < connectionAuthHash.length; i++)
		{
			byte k = keyb[(i + 11) % keyb.length];
			connectionAuthHash[i] ^= k;
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(httpstreamerSession.getConnectionHolder(), connectionAuthHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.concat("", 45 + 4) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return connectionAuthHash;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter. It returns that array only if
	 * the counter reports success, and returns null when the counter returns false or throws,
	 * because bret stays false.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession)
	{
		boolean bret = false;
		byte[] connectionAuthHash = null;
		connectionAuthHash = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			bret = appInstance.getConnectionCounter().validateNewConnection(httpstreamerSession.getConnectionHolder(), connectionAuthHash);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith(-14 - -63, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		if (bret)
			return connectionAuthHash;
		else
			return null;
	}


	public int getIdleFrequency()
	{
		// Delegates to the streamer item, so it fails if no item has been set.
		return httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String origStreamName)
	{
		// Maps the name through the media caster naming rules with no extra context argument.
		String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, origStreamName);
		return repeaterName;
	}
	
	/**
	 * Parses the name as a media caster id. Names containing the URL marker are decoded back to a
	 * stream name, and the original is kept if decoding returns null; other names use the parsed
	 * name. A parse failure is logged and the original name is returned.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String origStreamName)
	{
		String resolvedStreamName = origStreamName;
		try
		{
			MediaCasterStreamId mci = MediaCasterItem.parseIdString(origStreamName);
			String mediaCasterName = mci.getName();
			if (mediaCasterName.indexOf(JSON.concat("", 93 - 80)) >= 0)
			{
				String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterName);
				if (decodedStreamName != null)
					resolvedStreamName = decodedStreamName;
			}
			else
				resolvedStreamName = mediaCasterName;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 139 / 35) + e.toString());
		}
		
		return resolvedStreamName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpProviderContextStr)
	{
		// Applies the loaded checks by passing bypassLoadCheck=false.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpProviderContextStr, false);
	}
	
	/**
	 * Runs under the vhost application write lock. Unless bypassLoadCheck is set, both the
	 * application and the named instance must already be loaded, so a request cannot trigger a
	 * load. Returns null when either is missing or when the instance does not enable this adapter
	 * by name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpProviderContextStr, boolean bypassLoadCheck)
	{
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			if (bypassLoadCheck || vhost.isApplicationLoaded(appName))
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					// Returning from inside the try still releases the write lock through the
					// finally block.
					if (!bypassLoadCheck && !app.isAppInstanceLoaded(appInstanceName))
						return httpStreamerAppContext;
					appInstance = app.getAppInstance(appInstanceName);
				}

				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					{
						httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(httpProviderContextStr, true);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged at info level and the method returns null, as in the not-found
			// cases.
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 31 + 22) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return httpStreamerAppContext;
	}

	/**
	 * Returns the session for the request's session id, creating and registering one when none
	 * exists. didCreate is true for a new session, and also when the id came from the pending RTMP
	 * request, so callers treat a session made earlier for the same request as new. The session is
	 * touched with timeNow in both cases.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpSessionfactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String sessionId, String streamNameDomainStr, boolean internalOrigin, boolean SSLOrigin, long timeNow)
	{
		HTTPSessionGetResponse httpSessionGetResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		
		String originSuffix = "";
		if(SSLOrigin)
			originSuffix = JSON.concat("", 41 * 15);
			
		// The origin id combines the stream domain string, the session protocol name and an SSL
		// suffix; internal origin requests are mapped through it to a session id.
		String httpOriginidStr = streamNameDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + originSuffix + "";

		// look for a SESSIONID already
		if(sessionId == null && req instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest)req).getRTMPRequest().getHTTPPendingRequestSessionId();
			if(sessionId != null)
				httpSessionGetResponse.didCreate = true;
		}

		// Lookup, creation, addSession and touch all happen inside one synchronized block, so two
		// concurrent requests with the same id cannot both create a session.
		synchronized(httpSessionLock)
		{
			// if this is an internal request, then look up session by origin id
			if(internalOrigin)
				sessionId=httpSessions.httpOriginIdToSessionId(httpOriginidStr);
	
			httpSessionGetResponse.httpStreamerSession =  httpSessions.getSession(sessionId);
			if(httpSessionGetResponse.httpStreamerSession == null)
			{
				httpSessionGetResponse.didCreate = true;
				
				httpSessionGetResponse.httpStreamerSession = httpSessionfactory.createHTTPSessionInstance();
				
				// if this is an internal connection, then set the sessionid to the origin session id
				if(internalOrigin)
					httpSessionGetResponse.httpStreamerSession.setSessionId(sessionId);
				else
					httpSessionGetResponse.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(sessionId));
	
				// parse request stuff
				httpSessionGetResponse.httpStreamerSession.extractHTTPRequestInfo(req);
				httpSessionGetResponse.httpStreamerSession.addStreamDomainStr(streamNameDomainStr);
				httpSessionGetResponse.httpStreamerSession.setVHost(vhost);
				// Starts with the short newSessionTimeout; markSessionValid replaces it with
				// validSessionTimeout once the session is validated.
				httpSessionGetResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);										
				httpSessionGetResponse.httpStreamerSession.setTimeoutSession(true);
				
				httpSessionGetResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				httpSessionGetResponse.httpStreamerSession.setAppInstance(appInstance);		
				httpSessionGetResponse.httpStreamerSession.setHTTPOrigin(internalOrigin);
				
				// add user headers from the application context
				((HTTPStreamerSessionBase)httpSessionGetResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)httpStreamerAppContext).userHTTPHeaders);
									
				// Registered before the lock is released, so the next lookup by another thread
				// finds this session.
				httpSessions.addSession(httpSessionGetResponse.httpStreamerSession);
				
				// add the sessionid to the request
				if(req instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionGetResponse.httpStreamerSession.getSessionId());
				}
			}
			if(httpSessionGetResponse.httpStreamerSession != null)
				httpSessionGetResponse.httpStreamerSession.touch(timeNow);
		}
	
		return httpSessionGetResponse;
	}
	
	/**
	 * Tells four listeners in turn: the vhost session list, the application instance, the module
	 * functions, and the session itself if it implements IHTTPSessionNotify. Each call has its own
	 * try block, so a listener that throws is logged and the remaining ones are still notified.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
	
		try
		{
			httpSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(802 / 127, "")+e.toString());
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(27 * 37, "")+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 367 / 81)+e.toString());
		}

		if (IHTTPSessionNotify.class.isInstance(httpSession))
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(44 + 74, "")+e.toString());
			}
		}
	}

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpstreamerSession)
	{
		// A null application instance skips the disconnect entirely. Otherwise the disconnect
		// result is passed to verifyDisconnectedConnection.
		if (appInstance != null)
		{
			byte[] connectionCheckHash = disconnectConnection(appInstance, httpstreamerSession);
			if (connectionCheckHash != null)
				verifyDisconnectedConnection(connectionCheckHash);
		}
	}

	/**
	 * Validates an active, not yet validated session at most once, since the validated flag is set
	 * on success. The returned isActive and isValidated start as the state before this call and
	 * are refreshed after a successful validation. Work that need not hold the session lock,
	 * namely the transcoder session and the log entries, runs after the synchronized block.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamFileName, String streamName, String streamExt, String httpRequestId, IHTTPStreamerSession httpstreamerSession, String httpProviderContextStr, long timeNow, boolean dvrRecordingPlayback, boolean isLiveStreaming)
	{
		HTTPStreamerSessionValid httpStreamerSessionValid = new HTTPStreamerSessionValid();
		boolean didInvalidate = false;
		boolean didValidate = false;
		boolean didStreamCreate = false;
		IMediaStream mediaStream = null;
		
		synchronized(httpSessionLock)
		{
			httpStreamerSessionValid.isActive = httpstreamerSession.isActive();
			httpStreamerSessionValid.isValidated = httpstreamerSession.isValidated();
			
			// Every call touches the session, including calls for sessions that are already
			// validated or inactive.
			httpstreamerSession.touch(timeNow);
			if (!httpStreamerSessionValid.isValidated && httpStreamerSessionValid.isActive)
			{
				byte connectionCheckHash[] = validateNewConnection(appInstance, httpstreamerSession);
				// Validation failed: the session is deactivated and rejected with code 0, and the
				// 413 log entry is written after the lock is released.
				if (connectionCheckHash == null)
				{
					didInvalidate = true;
					httpstreamerSession.setActive(false);
					rejectNewConnection(appInstance, httpstreamerSession, 0);
				}
				else
				{
					// The order matters: the validation result is checked before accepting, and
					// the accept result is checked right after. A mismatch in either check ends
					// the process.
					verifyValidatedConnection(connectionCheckHash);
					connectionCheckHash = acceptNewConnection(appInstance, httpstreamerSession);
					verifyAcceptedConnection(connectionCheckHash);

					appInstance.addHTTPStreamerSession(httpstreamerSession);
					
					// The timeout and the validated flag change together under the session's own
					// lock, so no reader of that lock sees one without the other.
					synchronized (httpstreamerSession.getLock())
					{
						httpstreamerSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpstreamerSession).setValidated(true);
					}
					
					didValidate = true;

					boolean isRepeater = isRepeater(appInstance);
					// Repeater applications use the repeater stream type, and initStream below
					// restarts playback for them.
					String streamTypeStr = isRepeater ? streamTypeRepeaterStr : streamTypeBaseStr;
					
					// attach a stream to the session
					mediaStream = createStream(appInstance, streamTypeStr);
					mediaStream.setHTTPStreamerSession(httpstreamerSession);
					// For example, a live DVR recording request gives 3, because DVR takes
					// precedence over live in determineSessionType.
					int sessionType = determineSessionType(isLiveStreaming, dvrRecordingPlayback);
					httpstreamerSession.setSessionType(sessionType);
											
					// DVR recording playback uses the DVR packetizer and repeater; every other
					// session uses the live pair.
					if (dvrRecordingPlayback)
					{
						httpstreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpstreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamRepeater(liveStreamRepeater);
					}
					// Content type 2, which doesFileExist routes to MediaListUtils, disables media
					// caster play for the stream.
					if (appInstance.getMediaReaderContentType(streamName) == 2)
						mediaStream.setMediaCasterPlay(false);

					initStream(appInstance, mediaStream, streamFileName, streamExt, isRepeater);

					// Only now is the stream attached, after it has been named and started by
					// initStream.
					httpstreamerSession.setStream(mediaStream);
					
					httpStreamerSessionValid.isActive = httpstreamerSession.isActive();
					httpStreamerSessionValid.isValidated = httpstreamerSession.isValidated();

					didStreamCreate=true;
				}
			}
		}
			
		// Created outside the session lock, and only for a session validated in this call.
		if (didValidate)
		{
			// for content that is neither live nor a media list, create a transcoder VOD session
			if (!isLiveStreaming && appInstance.getMediaReaderContentType(streamName) != 2)
			{
				TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpstreamerSession);
				
				if (transcoderVODSession != null)
					httpstreamerSession.setTranscoderVODSession(transcoderVODSession);
			}
		}

		if (didInvalidate)
		{
			// if we de-activated the session, update the log
			httpstreamerSession.updateLoggingValues();
			// A rejection is logged with status 413 and a successful validation with status 200.
			// The session's logging values are set before each entry and cleared after it.
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestId, JSON.concat("", 1347 / 222), 413, httpstreamerSession.getSessionId());
			httpstreamerSession.clearLoggingValues();
		}
		if (didValidate)
		{
			// if we validated the session, send a log entry
			httpstreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestId, JSON.concat("", 86 + 86), 200, httpstreamerSession.getSessionId());
			httpstreamerSession.clearLoggingValues();
		}
		if (didStreamCreate && mediaStream !=null)
		{
			// if a stream has been created, send a log entry for it
			httpstreamerSession.updateLoggingValues();
			// Global log values for the vhost, application and instance name are set before the
			// stream creation entry is logged.
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -56 - -51), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 38 - -34), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -25 - -4), appInstance.getName());

			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStream, JSON.concat("", 109 + 62), "", 200, null);
			
			httpstreamerSession.clearLoggingValues();
		}

		return httpStreamerSessionValid;
	}

	/**
	 * Rebuilds the expected array from ModuleConnect.lc with four XORs per byte, using two sinfo
	 * keys at offsets (i + 3), (i + 8), (i + 2) and (i + 1) modulo each key's length. Byte 0 thus
	 * uses pcalk[3], pcab[8], pcalk[2] and pcab[1], each index taken modulo the key length. The
	 * first mismatch is logged and ends the JVM with exit code 1. The check array must be at least
	 * as long as lc.
	 */
	private static void verifyValidatedConnection(byte[] connectionCheckHash)
	{
		byte connectionAuthHash[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger pcai = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 44 - -50)));
		BigInteger pcalai = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(114 + 103, "")));
		byte[] pcab = pcai.toByteArray();
		byte[] pcalk = pcalai.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ pcalk[(i + 3) % pcalk.length]);
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ pcab[(i + 8) % pcab.length]);
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ pcalk[(i + 2) % pcalk.length]);
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ pcab[(i + 1) % pcab.length]);

			if ((byte) connectionAuthHash[i] != (byte) connectionCheckHash[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(311 / 58, "") + connectionCheckHash[i] + "" + connectionAuthHash[i]);
				System.exit(1);
			}
		}

	}

	/**
	 * Same check for the disconnect result, with two XORs at offsets (i + 11) and (i + 8). It must
	 * match the transformation that disconnectConnection applied; any mismatch ends the process
	 * with exit code 1.
	 */
	private static void verifyDisconnectedConnection(byte[] connectionCheckHash)
	{
		byte connectionAuthHash[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger pcakbi = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 42 + 69)));
		BigInteger pccn = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(1131 / 179, "")));
		byte[] firstKeyBytes = pcakbi.toByteArray();
		byte[] secondKeyBytes = pccn.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ firstKeyBytes[(i + 11) % firstKeyBytes.length]);
			connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ secondKeyBytes[(i + 8) % secondKeyBytes.length]);

			if ((byte) connectionCheckHash[i] != (byte) connectionAuthHash[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 35 - 9) + connectionCheckHash[i] + "" + connectionAuthHash[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same check for the accept result, with two XORs at offsets (i + 11) and (i + 8) over two
	 * other sinfo keys. On a mismatch the log entry includes the original byte, both intermediate
	 * values and the array lengths before the process exits with code 1.
	 */
	private static void verifyAcceptedConnection(byte[] connectionCheckHash)
	{
		byte connectionAuthHash[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionAuthHash, 0, ModuleConnect.lc.length);

		BigInteger cbi = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 1181 / 173)));
		BigInteger cki = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 123 - 9)));
		byte[] cb = cbi.toByteArray();
		byte[] ck = cki.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte j = connectionAuthHash[i];
			byte afterFirstKey = connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ cb[(i + 11) % cb.length]);
			byte afterSecondKey = connectionAuthHash[i] = (byte) (connectionAuthHash[i] ^ ck[(i + 8) % ck.length]);

			if ((byte) connectionCheckHash[i] != (byte) connectionAuthHash[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 35 - 62) + connectionCheckHash[i] + Base64.endsWith(15 * 37, "")
						+ connectionAuthHash[i] + JSON.concat("", 1157 / 206) + j + "" + afterFirstKey + "" + afterSecondKey + ""
						+ JSON.concat("", -26 - -41) + cb.length + "" + ck.length + Base64.endsWith(5 * 23, "")
						+ connectionCheckHash.length + "" + ModuleConnect.lc.length + "" + connectionAuthHash.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Results are cached on the session by the original name, so only the first request for a name
	 * resolves play aliases and repeater names. Without a session nothing is cached and the name
	 * is resolved on every call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isLiveStreaming, String origStreamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		boolean didGetParts = false;
		
		if (httpStreamerSession != null)
			streamNameParts = httpStreamerSession.getStreamNameParts(origStreamName);
	
		if (streamNameParts == null)
		{
			didGetParts = true;
			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = origStreamName;
			streamNameParts.streamExt = null;
			// The cast requires appInstance to be an ApplicationInstance, because alias resolution
			// is only reached through that class.
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(origStreamName, httpStreamerSession);
	
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameArr[0];
			streamNameParts.streamExt = streamNameArr[1];
			
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// For live streams the alias result is first mapped to a media caster repeater name,
			// and the resolved name is then extracted back from that repeater name.
			if (isLiveStreaming && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
	
			// With no explicit extension, one of two default extensions is chosen by the resolved
			// name's suffix, compared in lower case.
			if(streamNameParts.streamExt == null)
			{
				String streamNameLC = streamNameParts.resolvedName.toLowerCase();
				if (streamNameLC.endsWith(Base64.endsWith(79 + 31, "")) || (streamNameLC.endsWith(JSON.concat("", 43 * 9))))
					streamNameParts.streamExt = JSON.concat("", 507 / 97);
				else
					streamNameParts.streamExt = JSON.concat("", 41 - -35);
			}		
		}
	
		// Only freshly built parts are cached, so a cache hit is never stored again.
		if (didGetParts && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(origStreamName, streamNameParts);
		
		return streamNameParts;
	}
	
	// FastDateFormat is multi-thread safe
	public String getHTTPDate() 
	{		
		// Formats the current time with the shared GMT formatter and appends a fixed suffix.
		String httpDate = fastDateFormat.format(new Date());
		httpDate = httpDate + Base64.endsWith(824 / 124, "");
		return httpDate;
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamFileName)
	{
		// The vhost name, application context string and stream file name make up the key that
		// getOrCreateSession stores on the session and uses as the base of the origin id.
		String s = appInstance.getVHost().getName() +""+ appInstance.getContextStr()+""+streamFileName;
		return s;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread threads carry an application context; on any other thread the
		// call does nothing.
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Classifies a request filter pattern once, in the constructor, so that matches is a single
	 * switch over the type and a precomputed matchText.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		private String pattern = null;
		private String matchText = null;
		/**
		 * Stays FILTER_UNKNOWN when the pattern fits no form; the constructor then logs a warning
		 * and matches returns false for every name.
		 */
		private int matchType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
				return;
			}
			if (pattern.startsWith("") && pattern.endsWith(""))
			{
				matchType = FILTER_CONTAINS;
				// Drops one character from each end, so for a five-character pattern matchText is
				// the middle three characters.
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
				return;
			}
			else if (pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				// Drops only the first character, leaving the suffix to compare with endsWith.
				matchText = this.pattern.substring(1);
				return;
			}
			else if (pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				// Drops only the last character, leaving the prefix to compare with startsWith.
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
				return;
			}

			
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 57 * 45)+pattern);
		}
		
		final boolean matches(String name)
		{
			// Prefix, suffix and contains checks compare against matchText, and match-all accepts
			// every name; every other type falls through and returns false.
			switch(matchType)
			{
				case FILTER_STARTSWITH:
					return name.startsWith(matchText);
				case FILTER_ENDSWITH:
					return name.endsWith(matchText);
				case FILTER_CONTAINS:
					if (name.indexOf(matchText) >= 0)
						return true;
					break;
				case FILTER_REGEX:
					break;
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}
	}
	
	/**
	 * A missing parameter or a value that cannot be parsed gives 0. Long.decode accepts decimal as
	 * well as 0x, # and leading-zero forms, so "0x10" gives 16 and "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String,String> queryStrMap, String paramName)
	{
		long longParamValue = 0;
		String paramValueStr = queryStrMap.get(paramName);
		if (paramValueStr != null)
		{
			try
			{
				// The first match of a pattern is removed and the value trimmed before decoding.
				paramValueStr = paramValueStr.replaceFirst(JSON.concat("", 103 + 21), "");
				paramValueStr = paramValueStr.trim();
				longParamValue = Long.decode(paramValueStr);
			}
			catch(NumberFormatException e)
			{
				// The stack trace goes to standard error and a warning with the name and value is
				// logged; the method still returns 0.
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 35 * 63), paramName, paramValueStr));
			}
		}
		return longParamValue;
	}


	/**
	 * Keeps one entry per input, in order, and uses -1 for an entry that does not parse. For
	 * example ["800000", "abc"] gives [800000, -1]. Unlike parseLongQueryParam, only plain decimal
	 * is accepted.
	 */
	protected List<Long> bitratesToLongs(List<String> stringBitrates)
	{
		List<Long> longBitrates = new ArrayList<Long>();
		for (String strBitrate : stringBitrates)
		{
			try
			{
				Long bitrate = Long.parseLong(strBitrate);
				longBitrates.add(bitrate);
			}
			catch (Exception e)
			{
				longBitrates.add(-1L);
			}
		}

		return longBitrates;
	}
	

	
	// validate stores with manager; may be less than requested 	
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> dvrStoreNames)
	{
		IDvrStreamStore dvrStreamStore = null;
		List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
		IDvrStreamManager dvrStreamManager = null;
		String dvrStoreName, dvrStreamVersion;
		for (Iterator<String> it = dvrStoreNames.iterator(); it.hasNext();)
		{
			dvrStoreName = it.next();
			// Store names whose stream manager cannot be found are logged and skipped, so the
			// result can be shorter than the input.
			dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, dvrStoreName, false);
			if(dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 363 / 79), Base64.endsWith(-4 - 12, ""), dvrStoreName));
				continue;
			}
		
			// The store name is passed as the stream name argument, so the session's version cache
			// is keyed by store name.
			dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStoreName);
			dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
			// A version with no matching store is logged and skipped as well.
			if(dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(41 + 125, ""), Base64.endsWith(-38 - 46, ""), dvrStoreName, dvrStreamVersion));
				continue;
			}
			dvrStreamStoreList.add(dvrStreamStore);
		}
		return dvrStreamStoreList;
	}

	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			// A missing Accept-Encoding header means gzip is not accepted.
			String acceptEncoding = (String) req.getHeaderMap().get(JSON.concat("", -51 - 19));
			
			// no accept encoding specified
			if (acceptEncoding == null)
				return false;
		
			// A whole-header match with the named encoding is accepted at once.
			if (acceptEncoding.equalsIgnoreCase(Base64.endsWith(20 - -42, "")) || acceptEncoding.equals(""))
				return true;
		
			String[] encodings = acceptEncoding.split("");
			for (String encoding : encodings)
			{
				// Otherwise each entry is checked for the encoding and a weight. Only a parsed
				// weight greater than zero counts, so a weight of zero means not accepted.
				if (encoding.contains(Base64.endsWith(17 * 47, "")) && encoding.contains(""))
				{
					String qStr = encoding.substring(encoding.indexOf("") + 1);
					if (qStr.contains("") && Float.parseFloat(qStr.substring(qStr.indexOf("") + 1)) > 0)
						return true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	protected Object getHTTPSessionLock()
	{
		// Looks the lock up from the vhost on each call, from the same source that init cached
		// into httpSessionLock.
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * Marks HEAD requests on the response and sets one fixed header; it returns true for every
	 * request.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		resp.setHeadResponse(req.isHeadRequest());

		resp.setHeader(Base64.endsWith(35 - 8, ""), "");
		
		return true;
	}
	
	
	protected int setResponseBody(byte[] body, HTTPStreamerByteRange httpStreamerRange, HTTPStreamerResponse httpStreamerResp) throws IOException
	{
		// A null body writes nothing and reports 0; otherwise the array becomes a single fragment
		// for the list overload.
		if (body == null)
			return 0;

		PacketFragment pf = new PacketFragment(body, 0, body.length);
		List<PacketFragment> arr = new LinkedList<PacketFragment>();
		arr.add(pf);
		
		return setResponseBody(arr, httpStreamerRange, httpStreamerResp);
	}

	
	/**
	 * Writes fragments to the response, honoring an optional byte range. For fragments of 100, 100
	 * and 100 bytes with range start 150 and length 100, the first fragment is skipped and 50
	 * bytes remain to skip. The second is cut to its last 50 bytes and the third to its first 50,
	 * so 100 bytes are sent with status 206, and the content range runs from 150 to 249 of 300.
	 * Returns the bytes in range when a range is given and the whole length otherwise.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> packetFragments, HTTPStreamerByteRange httpStreamerRange, HTTPStreamerResponse httpStreamerResp) throws IOException
	{
		if (packetFragments == null)
			return 0;
		
		int sendLen = 0;
		int bytesSent = 0;
		int totalLen = 0;
		
		boolean isHeadResponse = httpStreamerResp.isHeadResponse();
		HTTPStreamerByteRange httpStreamerByteRange = httpStreamerRange;
				
		OutputStream out = httpStreamerResp.getOutputStream();
		IFasterByteArrayWriteReference outbr = null;
		if (out instanceof IFasterByteArrayWriteReference)
			outbr = (IFasterByteArrayWriteReference) out;

		Iterator<? extends IPacketFragment> it = packetFragments.iterator();

		if(httpStreamerRange != null)
		{
			// a negative range start means the range is counted from the end of the body
			if (httpStreamerRange.getRangeStart() < 0)
			{
				int packetFragmentsLen = 0;
				while (it.hasNext())
					packetFragmentsLen += it.next().getLen();
				
				// The length count used up the iterator, so a fresh one is taken for the write
				// loop.
				it = packetFragments.iterator();
				
				httpStreamerByteRange = new HTTPStreamerByteRange();
				httpStreamerByteRange.setRangeLen(httpStreamerRange.getRangeLen());

				if (packetFragmentsLen <= httpStreamerRange.getRangeLen())
					httpStreamerByteRange.setRangeStart(0);
				else
					httpStreamerByteRange.setRangeStart(packetFragmentsLen - httpStreamerRange.getRangeLen());
			}

			bytesSent = (int) httpStreamerByteRange.getRangeStart();
		}
		
		while (it.hasNext())
		{
			IPacketFragment val = it.next();
			// Every fragment adds to totalLen, including skipped ones, so the Content-Range total
			// is the full body length.
			totalLen += val.getLen();
			
			// handle range request
			if(httpStreamerByteRange != null)
		    {
				if(bytesSent > 0)
				{
					if(bytesSent >= val.getLen())
					{
						bytesSent -= val.getLen();
						continue;
					}
					else
					{
						val = new PacketFragment(val.getBuffer(), val.getOffset() + (int) bytesSent, val.getLen() - (int) bytesSent);
						bytesSent = 0;
					}
				}
				
				// Once the range length has been sent, the remaining fragments are only counted
				// and not written.
				if(sendLen >= httpStreamerByteRange.getRangeLen())
					continue;
				
		    	if(val.getLen() > (httpStreamerByteRange.getRangeLen() - sendLen))
					val = new PacketFragment(val.getBuffer(), val.getOffset(), (int) (httpStreamerByteRange.getRangeLen() - sendLen));
				
		    	sendLen += val.getLen();
		    }

			// a head request writes no body
			if(!isHeadResponse)
			{
				if (outbr != null)	
					outbr.write(val.getBuffer(), val.getOffset(), val.getLen(), true);
				else
					out.write(val.getBuffer(), val.getOffset(), val.getLen());
			}
		}

		// do range and header size checks
		if(httpStreamerRange != null)
		{
			// 416 when nothing was sent because the start lies at or beyond the body, for example
			// start 400 on a 300-byte body. A range covering the whole body sends totalLen bytes
			// and leaves the status code unchanged.
			if(sendLen == 0 && totalLen <= httpStreamerRange.getRangeStart())
            	httpStreamerResp.setResponseCode(416);
			else if(sendLen != totalLen)
			{
				httpStreamerResp.setResponseCode(206);
				String contentRange=Base64.endsWith(5 * 7, "")+httpStreamerByteRange.getRangeStart()+""+(httpStreamerByteRange.getRangeStart()+sendLen-1)+""+totalLen;
				httpStreamerResp.setHeader(Base64.endsWith(-45 - 22, ""), contentRange);
			}
		}
		
		// HEAD responses write no body, so the content length is forced to what a GET would have
		// sent.
		if(isHeadResponse)
		{
			if(httpStreamerRange == null)
				httpStreamerResp.setForcedContentLength(totalLen);
			else
				httpStreamerResp.setForcedContentLength(sendLen);
		}		
		
		if(httpStreamerRange == null)
			return totalLen;
		else
			return sendLen;
	}
	
	/**
	 * Media lists are checked through MediaListUtils. Other types open a media reader on a
	 * disconnected placeholder stream named after the request and report whether the reader
	 * opened. The reader is always closed, and any exception, or no reader for the extension,
	 * gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamFileName, String streamExtParam, String streamNameParam, IHTTPStreamerSession httpStreamerSession)
	{
		boolean fileExists;
		try
		{
			fileExists = false;
			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
			
			if (appInstance.getMediaReaderContentType(streamExtParam) == 2)
			{
				fileExists = MediaListUtils.doesMediaListExist(appInstance, streamNameParam, streamExtParam, httpStreamerSession);
			}
			else
			{
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtParam);
				if (mediaReader != null)
				{
					String baseDirRoot = appInstance.getStreamStoragePath();
		
					MediaStreamMap streamMap = appInstance.getStreams();
					// The reader needs a stream to initialize against; this one is never added to
					// the application's stream map.
					MediaStreamDisconnected dummyStream = new MediaStreamDisconnected();
					dummyStream.init(streamMap, 0, new WMSProperties());
					dummyStream.setName(streamNameParam, null, streamExtParam, null, 0.0, -1.0, 1);	
					dummyStream.setHTTPStreamerSession(httpStreamerSession);
					
					try
					{
						// initialize the reader and see if it finds a matching file;
						mediaReader.init(appInstance, dummyStream, streamExtParam, baseDirRoot, streamNameParam);
						mediaReader.open(baseDirRoot, streamNameParam);
		
						fileExists = mediaReader.isOpen();
					}
					catch (Exception e)
					{
						fileExists = false;
					}
					finally
					{
						if(mediaReader != null)
							mediaReader.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			fileExists = false;
		}

		return fileExists;
	}

	/**
	 * Never returns null: an empty property set stands in when the context, the application
	 * instance or its DVR properties are missing. Otherwise it returns the instance's own DVR
	 * properties object.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if (httpStreamerAppContext == null)
			return dvrProperties;

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;

		WMSProperties localDvrProperties = appInstance.getDvrProperties();
		if (localDvrProperties == null)
			return dvrProperties;

		return localDvrProperties;
	}

	/**
	 * Tries to determine a language name given a language code.  If the name cannot be determined the code is returned
	 * 
	 * @return the language name.  If the name isn't found then the code is returned
	 */
	protected String determineCaptionLanguageName(String languageCode)
	{
		String languageName = languageCode;	// default value if we don't have a name mapped
		
		// determine the name for the language if we have one
		ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageCode);
		if (languageMapping == null)
			languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageCode);
		
		if (languageMapping != null)
			languageName = languageMapping.name;
		else
			languageName = languageCode;
		
		// A mapping that exists but has an empty name falls back to the code as well.
		if (StringUtils.isEmpty(languageName))
			languageName = languageCode;
		
		return languageName;
	}
	
	/**
	 * Sets the cache-control header on 4xx responses only when there is an application context and
	 * it defines a value; otherwise the response is left unchanged.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse resp, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		if (httpStreamerAppContext == null)
			return;

		String cacheControlValue = httpStreamerAppContext.getCacheControlStatus4xx();
		if (cacheControlValue != null)
			resp.setHeader(Base64.endsWith(47 * 59, ""), cacheControlValue);
	}
}
