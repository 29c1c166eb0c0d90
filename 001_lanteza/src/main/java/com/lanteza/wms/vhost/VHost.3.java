/*
 * Loads a virtual host's configuration into its fields one section at a time: streams, media
 * readers and writers, MP3 and MP4 tag maps, caption conversion, HTTP streamer adapters,
 * packetizers, transcoders, DVR, the vhost's own settings, media casters, RTP, authentication,
 * startup streams, timed text and push publishing. Most sections first try a file path built from
 * homePath. If Bootstrap reports a config URL, they next fetch the same resource from that URL
 * with the vhost name in the query, and last they hand a fixed default straight to the section's
 * loader. A section stops at the first loader that returns true, and for most sections an error
 * naming the local path is logged when none succeed. The sections share homePath, the config URL
 * and two strings computed once at the top, and run in a fixed order that ends with initializing
 * the HTTP streamer adapters.
 */
package com.lanteza.wms.vhost;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the per-vhost state that the configuration loaders fill in: the stream, reader and writer
 * lists, the tag maps, the caption context and the properties. Loaders that receive this instance,
 * rather than a single list, configure the vhost object directly.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {
	/**
	 * Clients of this vhost, keyed by an Integer. A ConcurrentHashMap allows concurrent reads and
	 * updates without outside locking; it starts empty and is not touched by the loading code
	 * below.
	 */
	private final Map<Integer, IClient> clients = new ConcurrentHashMap<Integer, IClient>();

	/**
	 * Final monitor object kept apart from the instance itself, so code that synchronizes on it
	 * does not contend with anything that locks the VHost object.
	 */
	private final Object applicationListenerLock = new Object();

	/**
	 * Target of the stream section: the same StreamList instance is passed to all three stream
	 * loaders, so whichever one succeeds fills this object rather than replacing it.
	 */
	private StreamList streamList = new StreamList();
	/**
	 * Filled by the media reader section; every MediaReaderUtils.loadConfigFile call in the loader
	 * receives this same instance.
	 */
	private MediaReaderList mediaReaderList = new MediaReaderList();
	/**
	 * Filled by the media writer section; note the field is called mediaWriters, unlike the reader
	 * list's mediaReaderList.
	 */
	private MediaWriterList mediaWriters = new MediaWriterList();
	/**
	 * Base directory for the local config files; it starts as null and must be set before
	 * loadConfigFiles runs, since string concatenation with a null homePath yields the literal
	 * text null at the start of every local path.
	 */
	private String homePath = null;
	/**
	 * Vhost property bag; the vhost section stores one entry here before either of its loaders
	 * runs, so the entry is already present whenever VHostUtils.loadConfigFile receives this
	 * instance.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Public raw map that VHostUtils.loadMP3TagMap fills in place; because the same map is handed
	 * to each of the three attempts, it is created here and never reassigned in the shown code.
	 */
	public Map mp3TagMap = new HashMap();
	/**
	 * Caption conversion state that the closed captioning section fills through
	 * VHostUtils.loadCEAConversionContexts; like the tag maps it is created eagerly and passed in
	 * by reference.
	 */
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	/**
	 * Public raw map for MP4 tags, filled in place by VHostUtils.loadMP4TagMap in the same
	 * three-step way as the MP3 map.
	 */
	public Map mp4TagMap = new HashMap();

	/**
	 * Runs every configuration section in a fixed order and returns nothing; each loader reports
	 * success only through its boolean result, and a failed section is logged but does not stop
	 * the sections after it. It ends by calling initHTTPStreamerAdapters, so the adapters are set
	 * up even if some sections failed to load.
	 */
	private final void loadConfigFiles() {

		// Read once and reused by every section; when it is null, every remote step below is
		// skipped and a section goes straight from its local file to its default.
		String configURL = Bootstrap.getConfigURL();

		// every string below is decoded at runtime; the key is fetched right before each decode
		int key = CommandInterfaceRequestEncoder$1.replace();
		// Prefix shared by all local file paths: homePath followed by the text returned from the
		// replace helper. Each key * n % key test divides by key, so a zero key would raise
		// ArithmeticException here and end the whole load.
		String propURLBase = homePath + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 161 / 36);
		key = CommandInterfaceRequestEncoder$1.replace();
		// Computed once and reused by every remote step, where it is concatenated with a
		// per-section suffix and URL-encoded as the last query value.
		String propURLQueryParam = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 805 / 243);

		// Stream Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Local path of the stream config file; file is reassigned at the start of every later
		// section, so it always names the current section's path, which its error message then
		// reports.
		String file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 31 - 45);

		// Success flag for this section. Because it starts false, the first guarded block always
		// runs, and each later block runs only while no earlier step has succeeded, so the first
		// success wins.
		boolean streamConfigLoaded = false;
		if (!streamConfigLoaded) {
			// Checks the file on disk first so that a missing local file falls through to the
			// remote and default steps instead of being passed to the loader.
			if ((new File(file)).exists()) {
				// pathToFileURL turns the local path into a URL, so the local, remote and default
				// steps all go through the same loader with different sources; only a true result
				// counts as loaded.
				streamConfigLoaded = StreamUtils.loadConfigFile(streamList, URLUtils.pathToFileURL(file));
				if (streamConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126), 22 - 34));
				}
			}
		}

		// Remote step: reached only when the local file was missing or its loader returned false,
		// and only if Bootstrap supplied a config URL.
		if (!streamConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				// The query is assembled as paramsStart, then the encoded vhost name, then
				// paramsNext, then the encoded section value; this order is repeated in each
				// remote step.
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, ""), 49 * 9);
				// getName() is URL-encoded so that characters in the vhost name cannot break the
				// query string; it is fetched again in each section rather than cached.
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, ""), 63 - 59);
				key = CommandInterfaceRequestEncoder$1.replace();
				// For example, with no local stream file and a non-null configURL, this call
				// decides the outcome: if it returns true, the info log runs, the default step is
				// skipped and no error is logged.
				streamConfigLoaded = StreamUtils.loadConfigFile(streamList, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", 230 / 53))));
				if (streamConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(20, ""), 797 / 161));
				}
			}
		}

		// Default step: the loader gets a fixed resource string rather than a path under homePath,
		// and success is logged at debug level instead of info, which tells the two apart in the
		// logs.
		if (!streamConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			// Unlike the first two steps, the argument here does not depend on homePath, configURL
			// or the vhost name, so this step behaves the same for every vhost.
			streamConfigLoaded = StreamUtils.loadConfigFile(streamList, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(32, ""), 1189 / 181));
			if (streamConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : "", 471 / 83));
			}
		}

		// Reached only if all three steps returned false. The message names the local path even
		// when the remote or default step was the last one tried.
		if (!streamConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85), 3 * 23) + file);
		}

		// MediaReader Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Media reader section: same three-step order as the stream section, with a new file
		// suffix on the shared propURLBase.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 549 / 132);

		boolean mediaReaderConfigLoaded = false;
		if (!mediaReaderConfigLoaded) {
			if ((new File(file)).exists()) {
				// MediaReaderUtils fills the shared mediaReaderList; a false result leaves the
				// flag false so the remote step is tried next.
				mediaReaderConfigLoaded = MediaReaderUtils.loadConfigFile(mediaReaderList, URLUtils.pathToFileURL(file));
				if (mediaReaderConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "", 19 * 59));
				}
			}
		}

		if (!mediaReaderConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 35 * 11);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9), 41 * 55);
				key = CommandInterfaceRequestEncoder$1.replace();
				mediaReaderConfigLoaded = MediaReaderUtils.loadConfigFile(mediaReaderList, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 62), -24 - 50))));
				if (mediaReaderConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "", 39 + 112));
				}
			}
		}

		// Default step for readers; it runs when the local and remote steps both failed or the
		// remote step was skipped because configURL is null.
		if (!mediaReaderConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			mediaReaderConfigLoaded = MediaReaderUtils.loadConfigFile(mediaReaderList, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 53 * 47));
			if (mediaReaderConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "", -17 - -15));
			}
		}

		// After this error the method goes on to the writer section, so a missing reader config
		// does not prevent the later sections from loading.
		if (!mediaReaderConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 45 * 63) + file);
		}

		// MediaWriter Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Media writer section; its pattern matches the reader section, but it targets the
		// mediaWriters list.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 91), 15 * 7);

		boolean mediaWriterConfigLoaded = false;
		if (!mediaWriterConfigLoaded) {
			if ((new File(file)).exists()) {
				// The three writer attempts all pass the same mediaWriters instance, so the list
				// object seen by other code does not change when a later step is the one that
				// succeeds.
				mediaWriterConfigLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(file));
				if (mediaWriterConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, ""), 7 - -20));
				}
			}
		}

		if (!mediaWriterConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "") : "", 61 - 62);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""), 15 * 15);
				key = CommandInterfaceRequestEncoder$1.replace();
				mediaWriterConfigLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 59 * 45))));
				if (mediaWriterConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "", -50 - -58));
				}
			}
		}

		if (!mediaWriterConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			mediaWriterConfigLoaded = MediaWriterUtils.loadConfigFile(mediaWriters, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 35 * 41));
			if (mediaWriterConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 108 - 70));
			}
		}

		if (!mediaWriterConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "", 705 / 145) + file);
		}

		// Mp3 Tags Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// MP3 tag section; the loader fills the public mp3TagMap through VHostUtils rather than a
		// section-specific utility class.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 3 * 53);

		boolean mp3ConfigLoaded = false;
		if (!mp3ConfigLoaded) {
			if ((new File(file)).exists()) {
				// Returns true only on success; on false, control moves to the remote step with
				// the same map.
				mp3ConfigLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(file));
				if (mp3ConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""), 11 - -29));
				}
			}
		}

		if (!mp3ConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", -51 - 60);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119), -41 - -53);
				key = CommandInterfaceRequestEncoder$1.replace();
				mp3ConfigLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "", 33 - 6))));
				if (mp3ConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 17 * 21));
				}
			}
		}

		if (!mp3ConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			mp3ConfigLoaded = VHostUtils.loadMP3TagMap(mp3TagMap, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 49), 41 * 45));
			if (mp3ConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : "", 47 * 41));
			}
		}

		if (!mp3ConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(105, "") : "", 51 * 3) + file);
		}

		// Mp4 Tags Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// MP4 tag section, handled like the MP3 section but through loadMP4TagMap and the
		// mp4TagMap field.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65), -62 - -11);

		boolean mp4ConfigLoaded = false;
		if (!mp4ConfigLoaded) {
			if ((new File(file)).exists()) {
				mp4ConfigLoaded = VHostUtils.loadMP4TagMap(mp4TagMap, URLUtils.pathToFileURL(file));
				if (mp4ConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26), 51 * 7));
				}
			}
		}

		if (!mp4ConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : "", 89 + 107);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 3 * 53);
				key = CommandInterfaceRequestEncoder$1.replace();
				mp4ConfigLoaded = VHostUtils.loadMP4TagMap(mp4TagMap, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", -66 - -56))));
				if (mp4ConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, ""), 1124 / 200));
				}
			}
		}

		if (!mp4ConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			mp4ConfigLoaded = VHostUtils.loadMP4TagMap(mp4TagMap, CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : "", 3 + 93));
			if (mp4ConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "", 46 - 54));
			}
		}

		if (!mp4ConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57), 84 + 123) + file);
		}

		// Closed Captioning Config
		key = CommandInterfaceRequestEncoder$1.replace();
		// Closed captioning section; the results go into ceaCaptionConversionContext, and each of
		// the three steps passes that same context object.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""), -20 - 21);

		boolean ccConfigLoaded = false;
		if (!ccConfigLoaded) {
			if ((new File(file)).exists()) {
				// Local success is logged at info; the remote and default steps follow only if
				// this returns false.
				ccConfigLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(file));
				if (ccConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 44 - 53));
				}
			}
		}

		if (!ccConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : "", 37 * 37);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "", -64 - -5);
				key = CommandInterfaceRequestEncoder$1.replace();
				ccConfigLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(79, "") : "", 19 * 13))));
				if (ccConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 3 - 46));
				}
			}
		}

		if (!ccConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			ccConfigLoaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", -33 - 1));
			if (ccConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", -66 - 27));
			}
		}

		if (!ccConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 971 / 223) + file);
		}

		// HTTP Streamer Adapters Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// HTTP streamer adapter section. From here on, most loaders receive the VHost itself
		// instead of a single list or map, so they configure this vhost directly.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "", 5 + 22);

		boolean httpConfigLoaded = false;
		if (!httpConfigLoaded) {
			if ((new File(file)).exists()) {
				// Loading this section earlier in the method leaves any adapter settings it
				// records in place before initHTTPStreamerAdapters runs at the end.
				httpConfigLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (httpConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 329 / 60));
				}
			}
		}

		if (!httpConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 786 / 238);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : "", 12 - -6);
				key = CommandInterfaceRequestEncoder$1.replace();
				httpConfigLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118), 56 - 14))));
				if (httpConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""), 9 * 55));
				}
			}
		}

		if (!httpConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			httpConfigLoaded = HTTPStreamerConfigUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "", 20 - 53));
			if (httpConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, ""), 54 - 35));
			}
		}

		if (!httpConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "", 61 * 59) + file);
		}

		// Live Stream Packetizers Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Live stream packetizer section; it follows the same local, remote and default order and
		// passes the vhost to LiveStreamPacketizerUtils.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, ""), -35 - 46);

		boolean packetizerConfigLoaded = false;
		if (!packetizerConfigLoaded) {
			if ((new File(file)).exists()) {
				packetizerConfigLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (packetizerConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "", 108 + 7));
				}
			}
		}

		if (!packetizerConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 25 * 15);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 88 + 84);
				key = CommandInterfaceRequestEncoder$1.replace();
				packetizerConfigLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, ""), 21 * 17))));
				if (packetizerConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "", 27 * 39));
				}
			}
		}

		if (!packetizerConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			packetizerConfigLoaded = LiveStreamPacketizerUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17), -9 - 40));
			if (packetizerConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 19) : "", 379 / 68));
			}
		}

		if (!packetizerConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 590 / 118) + file);
		}

		// Live Stream Transcoder Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Live stream transcoder section, loaded after the packetizers and in the same three-step
		// way.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""), -14 - -53);

		boolean transcoderConfigLoaded = false;
		if (!transcoderConfigLoaded) {
			if ((new File(file)).exists()) {
				transcoderConfigLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (transcoderConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 127 - 48));
				}
			}
		}

		if (!transcoderConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "", 41 * 51);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 979 / 169);
				key = CommandInterfaceRequestEncoder$1.replace();
				transcoderConfigLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : "", 58 - 34))));
				if (transcoderConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101), 707 / 103));
				}
			}
		}

		if (!transcoderConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			transcoderConfigLoaded = LiveStreamTranscoderUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 118) : "", 61 * 3));
			if (transcoderConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 17) : "", 106 + 8));
			}
		}

		if (!transcoderConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(57, "") : "", 59 * 31) + file);
		}

		// DVR Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// DVR section; DvrUtils receives the vhost, and failure of all three steps only logs an
		// error.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 21 * 61);

		boolean dvrConfigLoaded = false;
		if (!dvrConfigLoaded) {
			if ((new File(file)).exists()) {
				dvrConfigLoaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (dvrConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", 8 + 69));
				}
			}
		}

		if (!dvrConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(79, ""), 16 + 30);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 35 * 39);
				key = CommandInterfaceRequestEncoder$1.replace();
				dvrConfigLoaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73), 29 * 27))));
				if (dvrConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "", 29 - -24));
				}
			}
		}

		if (!dvrConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			dvrConfigLoaded = DvrUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", -20 - -50));
			if (dvrConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 105 - 50));
			}
		}

		if (!dvrConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 46 + 39) + file);
		}

		// VHost Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Vhost settings section. It differs from the others: there are no success log lines and
		// no default step, so only the local file and the remote URL are tried.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25), 7 * 33);
		// set a property before the config is read
		boolean vhostConfigLoaded = false;
		// This block always runs because the flag was just set to false; it holds the property
		// write, not a load attempt.
		if (!vhostConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			String propertyName = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 989 / 212);
			key = CommandInterfaceRequestEncoder$1.replace();
			// Writes the property before either loader is called, so VHostUtils.loadConfigFile
			// sees it on the vhost it receives; moving this after the loads would change what the
			// loader sees.
			properties.put(propertyName, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : "", 10 - 45));
		}

		// load from local file
		if (!vhostConfigLoaded) {
			// Local attempt without a success log; a missing file or a false result leaves the
			// flag false for the remote step.
			if ((new File(file)).exists())
				vhostConfigLoaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
		}

		// load from config URL
		if (!vhostConfigLoaded) {
			// Remote attempt; with configURL null the method logs an error for this section at
			// once, since there is no default step to fall back on.
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : "", -54 - -37);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 13 * 5);
				key = CommandInterfaceRequestEncoder$1.replace();
				vhostConfigLoaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 76 - 75))));
			}
		}

		// Logs when neither the local file nor the remote URL loaded the vhost settings, naming
		// the local path.
		if (!vhostConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 31 - 50) + file);
		}

		// MediaCaster Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Media caster section. Local and default successes are logged, but a successful remote
		// load is not.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 43 - 19);

		boolean mediaCasterConfigLoaded = false;
		if (!mediaCasterConfigLoaded) {
			if ((new File(file)).exists()) {
				mediaCasterConfigLoaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (mediaCasterConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "", 61 * 39));
				}
			}
		}

		if (!mediaCasterConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : "", 587 / 118);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, ""), 31 + 26);
				key = CommandInterfaceRequestEncoder$1.replace();
				// No log follows a successful remote load here, so a remote success leaves no info
				// line, unlike most other sections.
				mediaCasterConfigLoaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""), 78 + 6))));
			}
		}

		if (!mediaCasterConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			// Default step for media casters; success is logged at debug level as in most
			// sections.
			mediaCasterConfigLoaded = MediaCasterUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2), 854 / 155));
			if (mediaCasterConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 89), -66 - -8));
			}
		}

		if (!mediaCasterConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), -44 - -51) + file);
		}

		// RTP Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// RTP section; unlike the others, its loaders receive the RTPContext returned by
		// getRTPContext() rather than the vhost or a field.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "", 908 / 165);

		boolean rtpConfigLoaded = false;
		if (!rtpConfigLoaded) {
			if ((new File(file)).exists()) {
				// getRTPContext() is called inline for the local step, and the later steps fetch
				// it again into a local variable before use.
				rtpConfigLoaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(file));
				if (rtpConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123), 5 + 51));
				}
			}
		}

		if (!rtpConfigLoaded) {
			if (configURL != null) {
				// The context is fetched before the query strings are built and then passed to the
				// remote loader.
				RTPContext rtpContext = getRTPContext();
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3), 11 * 47);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), 415 / 60);
				key = CommandInterfaceRequestEncoder$1.replace();
				rtpConfigLoaded = RTPUtils.loadConfigFile(rtpContext, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""), -65 - 22))));
				if (rtpConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : "", 62 - -27));
				}
			}
		}

		if (!rtpConfigLoaded) {
			// Fetched again for the default step, so this step does not depend on the variable
			// from the remote block, which is out of scope here.
			RTPContext rtpContext = getRTPContext();
			key = CommandInterfaceRequestEncoder$1.replace();
			rtpConfigLoaded = RTPUtils.loadConfigFile(rtpContext, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "", 115 - 18));
			if (rtpConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "", 43 * 15));
			}
		}

		if (!rtpConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8, ""), 5 - -33) + file);
		}

		// Authentication Methods

		key = CommandInterfaceRequestEncoder$1.replace();
		// Authentication methods section; AuthenticationUtils receives the vhost, in the same
		// local, remote and default order.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 1028 / 244);

		boolean authConfigLoaded = false;
		if (!authConfigLoaded) {
			if ((new File(file)).exists()) {
				// As in most sections, only a true result stops the later attempts.
				authConfigLoaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (authConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""), 51 * 61));
				}
			}
		}

		if (!authConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""), -109 + 122);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102), 57 * 5);
				key = CommandInterfaceRequestEncoder$1.replace();
				authConfigLoaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 70 + 25))));
				if (authConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "", -37 - -51));
				}
			}
		}

		if (!authConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			authConfigLoaded = AuthenticationUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 52 + 77));
			if (authConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), 7 * 37));
			}
		}

		if (!authConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : "", 21 - -31) + file);
		}

		// Startup Streams Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Startup streams section: it has just two steps, local then remote, with no default and
		// no success logs.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 16 - 20);

		boolean startupConfigLoaded = false;
		if (!startupConfigLoaded) {
			if ((new File(file)).exists())
				startupConfigLoaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(file));
		}
		// With configURL null and no local file, this block is skipped and the error below is
		// logged.
		if (!startupConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "", 37 * 27);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "", -43 - 50);
				key = CommandInterfaceRequestEncoder$1.replace();
				startupConfigLoaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 31), 13 + 69))));
			}
		}

		// Logged when neither step loaded startup streams; later sections still run.
		if (!startupConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(100, "") : "", 823 / 156) + file);
		}

		// Timed Text Providers Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Timed text providers section, with the full three-step order and the vhost passed to
		// TimedTextProvidersUtils.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 42 - 38);

		boolean ttConfigLoaded = false;
		if (!ttConfigLoaded) {
			if ((new File(file)).exists()) {
				ttConfigLoaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (ttConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "", 725 / 134));
				}
			}
		}

		if (!ttConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", 1012 / 145);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 21 * 45);
				key = CommandInterfaceRequestEncoder$1.replace();
				ttConfigLoaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", 19 * 47))));
				if (ttConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 93), 13 * 63));
				}
			}
		}

		if (!ttConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			ttConfigLoaded = TimedTextProvidersUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : "", 56 + 101));
			if (ttConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : "", 47 + 84));
			}
		}

		if (!ttConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", 49 * 27) + file);
		}

		// Push Publishing Config

		key = CommandInterfaceRequestEncoder$1.replace();
		// Push publishing section; it runs before the second push publishing pass below, which
		// loads from a different file suffix.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "", 45 * 35);

		boolean pubConfigLoaded = false;
		if (!pubConfigLoaded) {
			if ((new File(file)).exists()) {
				pubConfigLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(file));
				if (pubConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 1 - -39));
				}
			}
		}

		if (!pubConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101), 27 * 13);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "", 18 + 89);
				key = CommandInterfaceRequestEncoder$1.replace();
				pubConfigLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8, ""), -3 - -21))));
				if (pubConfigLoaded) {
					key = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""), 678 / 107));
				}
			}
		}

		if (!pubConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			pubConfigLoaded = PushPublishUtils.loadConfigFile(this, CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(17, ""), 1083 / 241));
			if (pubConfigLoaded) {
				key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHost.class).debug(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 69 + 124));
			}
		}

		if (!pubConfigLoaded) {
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(VHost.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 474 / 150) + file);
		}
		// Additional Push Publishing Config, the local file is read with the flag set

		key = CommandInterfaceRequestEncoder$1.replace();
		// Second push publishing pass, with its own local path built from propURLBase and its own
		// success flag.
		file = propURLBase + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 5 * 61);

		boolean pubforcedConfigLoaded = false;
		if (!pubforcedConfigLoaded) {
			if ((new File(file)).exists()) {
				// The local load passes an extra true argument to PushPublishUtils.loadConfigFile,
				// unlike the main push publishing pass above.
				pubforcedConfigLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(file), true);
			}
		}

		// The remote attempt calls the two-argument form, without the true flag used by the local
		// attempt.
		if (!pubforcedConfigLoaded) {
			if (configURL != null) {
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsStart = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 27 * 47);
				String encodedName = URLUtils.encodeValue(getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				String paramsNext = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82), 265 / 78);
				key = CommandInterfaceRequestEncoder$1.replace();
				// This pass has no default step, no success log and no error log, so a failure
				// here leaves no trace in the log; the method then goes on to initialize the HTTP
				// streamer adapters.
				pubforcedConfigLoaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, paramsStart + encodedName + paramsNext + URLUtils.encodeValue(propURLQueryParam + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), 74 + 106))));
			}
		}

		//init HTTPStreamerAdapters
		initHTTPStreamerAdapters();
	}
}
