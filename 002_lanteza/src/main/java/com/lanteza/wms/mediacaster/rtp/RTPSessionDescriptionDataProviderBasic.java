/*
 * Supplies session description (SDP) text to an RTP media caster from one of four sources, chosen
 * by the resolved stream ID: text built from a single-port URI and its query parameters, an RTSP
 * session run by a worker, an HTTP fetch, or a file under the application's stream storage path.
 * getSessionDescriptionData does the lookup and records a snapshot of the source (file
 * modification time and size, or a CRC32 of the HTTP body). doIdle later compares that snapshot
 * with the live source and forces a reset of the caster when it differs. HTTP rechecks run as
 * SDPHTTPCheck tasks on the vhost thread pool and report back through flags guarded by lock, which
 * also guards the RTSP worker. sessionStop closes the worker and clears all recheck state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to every HTTP fetch of an SDP, both the first pull and each background
	 * recheck: 25600 = 25 * 1024.
	 */
	public static final long MAXSDPFILESIZE = 25600L;

	/**
	 * Only one worker exists at a time; it is replaced on each RTSP lookup, closed on a failed
	 * connect or in sessionStop, and read or written only while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor shared with SDPHTTPCheck tasks on pool threads; it guards the worker and every
	 * recheck field below.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to wait for SDP from the RTSP worker; the 8000 default is overridden by
	 * properties in init and again by the provider context on each lookup, and the override
	 * persists in this field.
	 */
	private int sessionTimeout = 8000;
	private int connectionTimeout = 8000;
	/**
	 * Zero, the default, turns off file rechecks in doIdle; sdpRecheckInterval does the same for
	 * HTTP rechecks.
	 */
	private int fileRecheckInterval = 0;
	private int sdpRecheckInterval = 0;
	private long lastHttpCheckTime = -1L;
	private String httpSourceUrl = null;
	/**
	 * CRC32 of the last HTTP SDP body, the baseline each SDPHTTPCheck compares against.
	 */
	private Checksum httpChecksum = null;
	/**
	 * Keeps at most one SDPHTTPCheck in flight; set by doIdle and cleared by the task when it
	 * finishes.
	 */
	private boolean httpCheckInProgress = false;
	/**
	 * Set by a background check that saw a different checksum and consumed by doIdle; only
	 * sessionStop clears it back to false.
	 */
	private boolean httpSourceChanged = false;
	/**
	 * File source snapshot: path, modification time and size as read, used by doIdle to detect an
	 * edited or deleted file.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1L;
	private long fileLastModified = -1L;
	private long fileLength = -1L;

	private MediaCaster mediaCaster = null;

	/**
	 * Reads timeouts and recheck intervals from the caster's properties, each lookup defaulting to
	 * the current field value. Each interval is read under two property names, the second using
	 * the first result as its default, so the second name wins when both are set.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		sessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(-4 - 27, ""), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 74 + 101), connectionTimeout);

		fileRecheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 142 / 32), fileRecheckInterval);
		fileRecheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(27 * 21, ""), fileRecheckInterval);

		sdpRecheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(690 / 186, ""), sdpRecheckInterval);
		sdpRecheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 19 * 29), sdpRecheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", -49 - 53) + sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(33 + 112, "") + connectionTimeout);
	}

	/**
	 * Builds a fresh data object and contexts, resolves the stream name to an ID, optionally
	 * unwraps a JSON object holding a URI and settings, then picks a source by which marker
	 * substring the ID contains, tested in a fixed order. The text passes through
	 * filterSessionDescriptionData and stays null if every path fails or the ID resolves to null.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String configuredStreamName, int debugLog, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediacaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		JSON jsonObj = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		boolean hasObject = false;
		byte[] sdpBytes = null;
		String sessionDescriptionStr = null;

		// Uses the field set in init, not the mediacaster argument, so property settings load only
		// after init has run.
		if (mediaCaster != null)
		{
			rtpStreamContext.loadSettings(mediaCaster.getProperties());
			rtpContext.loadSettings(mediaCaster.getProperties());
		}

		sessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		sessionDescriptionData.setRTPProviderContext(rtpContext);

		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		String sessionDescriptionID = ((ApplicationInstance) appInstance).internalResolveStreamAlias(configuredStreamName, mediacaster);

		if (sessionDescriptionID != null && sessionDescriptionID.length() > 0 && sessionDescriptionID.trim().startsWith(""))
		{
			try
			{
				String id = sessionDescriptionID;
				// If the ID parses as JSON and yields a URI, the URI replaces the ID and the
				// object's settings load below; without a URI the original text is kept. A parse
				// failure logs and nulls the ID, so no source is tried.
				jsonObj = new JSON(sessionDescriptionID);
				sessionDescriptionID = RTPStreamContext.getURI(jsonObj);
				if (sessionDescriptionID != null)
				{
					hasObject = true;
				}
				else
				{
					sessionDescriptionID = id;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(3 * 23, "") + e.toString() + " " + sessionDescriptionID);
				sessionDescriptionID = null;
			}
		}

		if (hasObject)
		{
			// Loaded after the property settings, so JSON values take precedence over properties.
			rtpStreamContext.loadSettings(jsonObj);
			rtpContext.loadSettings(jsonObj);
		}

		// Per-lookup timeouts from the provider context replace the shared fields; later lookups
		// and doIdle see the new values.
		sessionTimeout = rtpContext.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = rtpContext.rtspConnectionTimeout.get(connectionTimeout);

		if (sessionDescriptionID != null)
		{
			if (sessionDescriptionID.indexOf(Base64.endsWith(18 - -39, "")) >= 0)
			{
				// single-port source: build the SDP from the URI and its query params

				singlePort = true;
				if (debugLog == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 39 * 53) + appInstance.getContextStr() + JSON.concat("", 81 + 29) + sessionDescriptionID);

				String sdp_rtsp_url = sessionDescriptionID;
				String sdp_rtsp_ipaddr = null;
				String sdp_rtsp_params = null;
				int    sdp_rtsp_port = -1;
				
				try
				{
					// URI.getPort returns -1 when the URI has no port, and that -1 is written into
					// the SDP as is; a parse failure leaves the host null and takes the warning
					// branch below.
					URI uri = new URI(sdp_rtsp_url);
					if(uri != null)
					{
						sdp_rtsp_ipaddr = uri.getHost();
						sdp_rtsp_port = uri.getPort();
						sdp_rtsp_params = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(19 + 32, "") + e.toString());					
				}
								
				if (sdp_rtsp_ipaddr != null)
				{
					String sdpData = "";

					// One time-seeded random int fills both the session ID and version fields of
					// the generated SDP.
					int sess_id = new Random(System.currentTimeMillis()).nextInt();
					sdpData += JSON.concat("", 817 / 249);
					sdpData += Base64.endsWith(139 / 46, "") + sess_id + " " + sess_id + Base64.endsWith(49 * 39, "");
					sdpData += Base64.endsWith(35 - 22, "");
					sdpData += Base64.endsWith(1605 / 236, "");
					sdpData += Base64.endsWith(53 * 25, "");
					sdpData += Base64.endsWith(740 / 127, "") + sdp_rtsp_ipaddr + "\n";
					sdpData += Base64.endsWith(66 + 101, "") + sdp_rtsp_port + Base64.endsWith(-8 - 19, "");
					sdpData += JSON.concat("", 31 * 13);
					sdpData += Base64.endsWith(371 / 58, "");

					String audioPID = null;
					String audioLanguage = null;
					String videoPID = null;
					String programID = null;
					int audioBitrate = -1;
					int videoBitrate = -1;

					if (sdp_rtsp_params != null)
					{
						// The query string is split into pairs; keys match case-insensitively and
						// a later duplicate key overwrites an earlier one.
						String[] rtspParamsArray = sdp_rtsp_params.split(Base64.endsWith(5 * 45, ""));
						for (int i = 0; i < rtspParamsArray.length; i++)
						{
							String keyValuePairStr = rtspParamsArray[i].trim();
							if (keyValuePairStr.length() > 0)
							{
								String key = keyValuePairStr;
								String value = null;

								int pos = keyValuePairStr.indexOf("");
								if (pos >= 0)
								{
									key = keyValuePairStr.substring(0, pos).trim();
									value = keyValuePairStr.substring(pos + 1).trim();
								}

								if (key.equalsIgnoreCase(JSON.concat("", -36 - 13)))
								{
									audioPID = value;
								}
								else if (key.equalsIgnoreCase(JSON.concat("", 655 / 198)))
								{
									videoPID = value;
								}
								else if (key.equalsIgnoreCase(Base64.endsWith(765 / 127, "")))
								{
									programID = value;
								}
								else if (key.equalsIgnoreCase(JSON.concat("", 1538 / 243)))
								{
									audioLanguage = value;
								}
								else if (key.equalsIgnoreCase(Base64.endsWith(1097 / 195, "")))
								{
									try
									{
										// A bitrate that fails to parse is ignored and stays -1,
										// so it is neither applied to the context nor written into
										// the SDP.
										audioBitrate = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(JSON.concat("", 663 / 215)))
								{
									try
									{
										videoBitrate = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// process settings
					RTPDePacketizerMPEGTSContext dePacketizerContext = sessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					// With a JSON object, the depacketizer context is the source of truth: any
					// filter it sets, meaning not -1 or null, replaces the query value, and the
					// bitrates fall back to the query values. Without one, query values are
					// written into the context, bitrates only when positive.
					if (hasObject)
					{
						// if we have jsonObj then load those settings
						dePacketizerContext.loadSettings(jsonObj);
						if(dePacketizerContext.audioPIDFilter.get(-1) != -1)
							audioPID = dePacketizerContext.audioPIDFilter.get(-1).toString();
						if(dePacketizerContext.videoPIDFilter.get(-1) != -1)
							videoPID = dePacketizerContext.videoPIDFilter.get(-1).toString();
						if(dePacketizerContext.programIDFilter.get(-1) != -1)
							programID = dePacketizerContext.programIDFilter.get(-1).toString();
						if(dePacketizerContext.audioLanguageFilter.get(null) != null)
							audioLanguage = dePacketizerContext.audioLanguageFilter.get(null);
						audioBitrate = dePacketizerContext.audioBitrate.get(audioBitrate);
						videoBitrate = dePacketizerContext.videoBitrate.get(videoBitrate);
						sessionTimeout = rtpContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = rtpContext.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						// else use params 
						if (audioPID != null)
							dePacketizerContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							dePacketizerContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programID != null)
							dePacketizerContext.programIDFilter.set(MediaCasterStreamContext.getInt(programID));
						if (audioLanguage != null)
							dePacketizerContext.audioLanguageFilter.set(audioLanguage);
						if (audioBitrate > 0)
							dePacketizerContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							dePacketizerContext.videoBitrate.set(videoBitrate);
					}

					// Whichever values survive are appended as extra SDP lines, so the text and
					// the depacketizer context end up agreeing.
					if (audioPID != null)
						sdpData += Base64.endsWith(358 / 75, "") + audioPID + "\n";
					if (videoPID != null)
						sdpData += Base64.endsWith(55 * 55, "") + videoPID + "\n";
					if (programID != null)
						sdpData += Base64.endsWith(48 - -51, "") + programID + "\n";
					if (audioLanguage != null)
						sdpData += Base64.endsWith(46 + 67, "") + audioLanguage + "\n";
					if (audioBitrate > 0)
						sdpData += Base64.endsWith(78 - 24, "") + audioBitrate + "\n";
					if (videoBitrate > 0)
						sdpData += Base64.endsWith(7 + 87, "") + videoBitrate + "\n";

					sessionDescriptionStr = sdpData;
				}
				else
				{
					if (debugLog == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 69 + 82) + sessionDescriptionID);
				}
			}
			else if (sessionDescriptionID.indexOf(Base64.endsWith(441 / 89, "")) >= 0)
			{
				portsNegotiated = true;
				// connect to rtsp and get SDP from that session
				String rtspUrl = sessionDescriptionID;
				boolean result = false;

				// The old worker is closed before a new one is made, so at most one RTSP
				// connection stays open; doConnect runs inside the lock, so sessionStart,
				// sessionStop and doIdle wait until it returns.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionDescriptionData.getRTPProviderContext());
					result = rtspWorker.doConnect(rtspUrl, connectionTimeout);
				}

				if (result)
				{
					// Polls every 250 ms until the worker reports SDP or sessionTimeout passes,
					// for example about 32 polls at 8000 ms. On success the worker stays open for
					// sessionStart; on timeout it also stays and the text remains null.
					long startTime = System.currentTimeMillis();
					while (true)
					{
						// check to see if we got SDP data
						String newSessionDescriptionStr = null;
						synchronized (lock)
						{
							newSessionDescriptionStr = rtspWorker.getSDPData();
						}

						if (newSessionDescriptionStr != null)
						{
							sessionDescriptionStr = newSessionDescriptionStr;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 608 / 194) + appInstance.getContextStr() + Base64.endsWith(-48 - 62, ""));
							break;
						}

						// check to see if we have timed out
						if (System.currentTimeMillis() - startTime > sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(9 * 11, ""));
							break;
						}

						try
						{
							// An interrupted sleep is logged and ends the wait early with no SDP.
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(-77 + 127, "") + e.toString());
							break;
						}
					}
				}
				else
				{
					if (debugLog == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(-89 + 121, "") + sessionDescriptionID);
					
					// A failed connect discards the worker so doIdle and sessionStart do not use
					// it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}

				}
			}
			else if (sessionDescriptionID.indexOf(JSON.concat("", -54 - 8)) >= 0)
			{
				// pull HTTP file and read
				String httpUrl = sessionDescriptionID;
				if (debugLog == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(59 * 51, "") + appInstance.getContextStr() + Base64.endsWith(42 + 29, "") + sessionDescriptionID);
				// The body is capped at MAXSDPFILESIZE bytes.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.endsWith(3 * 53, ""), null, null, null, MAXSDPFILESIZE);

				synchronized (lock)
				{
					// Cleared first so a failed fetch turns off HTTP rechecks for this source.
					httpSourceUrl = null;

					if (sdpBytes != null)
					{
						// store for recheck intervals
						httpSourceUrl = sessionDescriptionID;
						// Baseline checksum and check time for doIdle's later SDPHTTPCheck
						// comparisons.
						httpChecksum = new CRC32();
						httpChecksum.update(sdpBytes, 0, sdpBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (sdpBytes != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", 11 - 9) + sdpBytes.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 90 + 60));
				}
			}
			else
			{
				// assume SDP file path under the stream storage path
				String sdpFilePathName = appInstance.getStreamStoragePath() + "" + sessionDescriptionID;

				if (debugLog == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(-11 - -20, "") + appInstance.getContextStr() + Base64.endsWith(114 - 68, "") + sdpFilePathName.replace("", ""));
				File sdpFile = new File(sdpFilePathName);
				if (sdpFile.exists())
				{
					// Files over 2 * 1024 * 1024 = 2097152 bytes are rejected with a warning and
					// sdpBytes stays null.
					int sdpLength = (int) sdpFile.length();
					if (sdpLength <= 2 * 1024 * 1024)
					{
						BufferedInputStream reader = null;
						try
						{
							// Copies the file in 4096-byte chunks until read returns zero or less.
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DataOutputStream dout = new DataOutputStream(out);
							byte[] buffer = new byte[4096];

							reader = new BufferedInputStream(new FileInputStream(sdpFile));
							while (true)
							{
								int l = reader.read(buffer, 0, buffer.length);
								if (l <= 0)
									break;
								dout.write(buffer, 0, l);
							}
							sdpBytes = out.toByteArray();

							// The snapshot is recorded only after a full read, so doIdle compares
							// against the content actually used; a read failure skips it and
							// leaves any earlier snapshot.
							synchronized (lock)
							{
								// store for recheck intervals
								filePath = sdpFilePathName;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", 5 * 15) + sdpFilePathName + Base64.endsWith(42 + 53, "") + e.toString());
						}

						// Closing sits in its own try so the stream is released whether or not the
						// read failed.
						try
						{
							if (reader != null)
								reader.close();
							reader = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", -57 - -1) + sdpFilePathName + JSON.concat("", -79 + 100) + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(21 + 21, "") + sdpFilePathName + Base64.endsWith(4 - -14, "") + sdpLength);
					}
				}
				else
				{
					if (debugLog == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(45 * 11, "") + sdpFilePathName.replace("", ""));
				}
			}
		}

		if (sdpBytes != null)
		{
			try
			{
				// HTTP and file bytes are decoded with the platform default charset.
				sessionDescriptionStr = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", 71 + 92) + sessionDescriptionID + JSON.concat("", 41 * 41) + e.toString());
			}
		}

		// Every path, including a null result, goes through the filter hook before being stored.
		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionStr));
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		return sessionDescriptionData;
	}

	/**
	 * Called periodically by the caster. Returns true and calls forceReset on the given caster
	 * when the file or HTTP source changed or the file vanished; otherwise lets the RTSP worker
	 * idle.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean resetSession = false;

		long now = System.currentTimeMillis();

		synchronized (lock)
		{
			// A file check runs only when a file source was recorded, rechecks are on and the
			// interval has passed since the last check.
			if (filePath != null && fileRecheckInterval > 0 && now - lastFileCheckTime > fileRecheckInterval)
			{
				try
				{
					File sdpFile = new File(filePath);
					if (sdpFile.exists())
					{
						long lm = sdpFile.lastModified();
						long fl = sdpFile.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(-41 - 16, "") + sdpFile.getAbsolutePath() + JSON.concat("", 230 / 67) + fileLastModified + "" + lm + JSON.concat("", 100 + 73) + fileLength + "" + fl);
						// Any change in modification time or size counts as a change; clearing
						// filePath stops further checks until a new lookup records the file again.
						if (fileLastModified != lm || fileLength != fl)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", -60 - 57) + sdpFile.getAbsolutePath() + Base64.endsWith(60 + 49, "") + fileLastModified + "" + lm + JSON.concat("", -37 - 52) + fileLength + "" + fl);
							filePath = null;
							resetSession = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 1156 / 201) + sdpFile.getAbsolutePath() + Base64.endsWith(53 * 7, ""));
						filePath = null;
						resetSession = true;
					}
				}
				catch (Exception e)
				{
					// ignore
				}

				// The check time advances even when the check threw, so a failing file is retried
				// only once per interval.
				lastFileCheckTime = now;
			}

			if (httpSourceUrl != null)
			{
				// A change reported by the background task resets the caster and drops the URL,
				// which also stops scheduling checks.
				if (httpSourceChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(289 / 76, "") + httpSourceUrl + JSON.concat("", 974 / 227));
					httpSourceUrl = null;
					resetSession = true;
				}
				else if (sdpRecheckInterval > 0 && now - lastHttpCheckTime > sdpRecheckInterval && httpCheckInProgress == false)
				{
					// The fetch runs on the vhost thread pool so doIdle never blocks on HTTP while
					// holding lock; the caster passed in supplies the pool.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
					httpCheckInProgress = true;
					lastHttpCheckTime = now;
				}
			}

			// The worker idles only when no reset is pending.
			if (resetSession == false && rtspWorker != null)
			{
				rtspWorker.doIdle();
			}
		}

		// forceReset is called outside the lock, so SDPHTTPCheck and session callbacks are not
		// held while the caster resets.
		if (resetSession)
			mediaCaster.forceReset();

		return resetSession;
	}

	/**
	 * Fetches the URL again on a pool thread and compares its CRC32 with the baseline captured
	 * when it was scheduled.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.expectedChecksum = checksum;
		}

		public void run()
		{
			boolean changed = false;
			try
			{
				byte[] sdpBytes = HTTPUtils.HTTPRequestToByteArray(url, JSON.concat("", -66 - -22), null, null, null, MAXSDPFILESIZE);
				if (sdpBytes != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(sdpBytes, 0, sdpBytes.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", 92 - 79) + url + JSON.concat("", 49 * 15) + checksum.getValue() + "" + expectedChecksum.getValue());
					// Only a differing checksum sets the changed flag; a failed fetch or an
					// exception does not.
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 57 + 34) + url + Base64.endsWith(25 - 21, "") + checksum.getValue() + "" + expectedChecksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 57 * 57) + url + JSON.concat("", 953 / 229));
				}
			}
			catch (Exception e)
			{
				// ignore 
			}

			// The in-progress flag is cleared on every outcome, so doIdle can schedule the next
			// check after the interval.
			synchronized (lock)
			{
				if (changed)
					httpSourceChanged = true;
				httpCheckInProgress = false;
			}
		}
	}

	/**
	 * Extension point for subclasses to rewrite or replace the SDP text; this base version returns
	 * it unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Debug hook for RTSP requests; the isDebugEnabled check avoids building the request string
	 * when debug is off.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(JSON.concat("", 64 + 123) + rtspRequest.toString());
		}
	}

	/**
	 * Passes the starting session to the current RTSP worker, if any, under the lock so it cannot
	 * race with the worker being replaced.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
			{
				rtspWorker.sessionStart(rtpSession);
			}
		}
	}

	/**
	 * Closes the worker and clears every file and HTTP recheck field, including the changed flag,
	 * so doIdle does nothing until the next lookup records a new source.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpSourceChanged = false;
		}
	}

	/**
	 * Returns the caster stored by init or setMediaCaster, which getSessionDescriptionData uses to
	 * load property settings.
	 */
	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
