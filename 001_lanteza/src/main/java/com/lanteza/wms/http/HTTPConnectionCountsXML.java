/*
 * Serves an HTTP request by building a text report of connection counts, traffic rates and
 * per-stream session counts, then writing it as the response body. onHTTPRequest walks the
 * hierarchy of server, virtual hosts, applications, application instances and streams, appending
 * everything into one StringBuffer. appendConnectionCounts and appendIOPerformanceCounts write the
 * counter blocks for each level, and addToTotal sums a stream's per-protocol counts into a
 * MyCounter created fresh for that stream. A simple mode, chosen by a configuration property or a
 * query parameter, drops the server, host, application and instance blocks and emits only flat
 * per-stream records that carry their own host, application and instance names. Every literal
 * piece of output text, every header name and value, lookup key and log message comes from calls
 * to the CommandInterfaceRequestEncoderStrings and LiveStreamRecorderBaseStrings helpers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTP provider built on HTTProvider2Base, which supplies doHTTPAuthentication and the properties
 * object read in the handler. This class declares no fields, so nothing it computes carries over
 * from one request to the next; the running stream total lives in a MyCounter local to each loop
 * pass.
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base {

	/**
	 * Appends four values read from one ConnectionCounter in a fixed order: current, total, total
	 * accepted and total rejected. Each value is written between its own prefix and suffix. In
	 * full mode it is called once for the server and once for each host, application and instance,
	 * in each case just before appendIOPerformanceCounts, so every level shows the same sequence
	 * of fields.
	 */
	private final void appendConnectionCounts(StringBuffer xmlStr, ConnectionCounter counter) {
		int currentPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
		// The ternary decides which first argument goes to the helper, based on the seed fetched
		// just above; the second argument is a constant. Every prefix and suffix below is built
		// the same way.
		String currentPrefix = CommandInterfaceRequestEncoderStrings.replace(currentPrefixSeed * 2 % currentPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(107, ""), 35 * 29);
		// The long is joined with string concatenation, so it is written in plain decimal with no
		// grouping, for example 1234.
		long current = counter.getCurrent();
		int currentSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
		xmlStr.append(currentPrefix + current + CommandInterfaceRequestEncoderStrings.replace(currentSuffixSeed * 5 % currentSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 69), 15 * 23));
		int totalPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
		String totalPrefix = CommandInterfaceRequestEncoderStrings.replace(totalPrefixSeed * 4 % totalPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 7) : "", 20 + 42);
		long total = counter.getTotal();
		int totalSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
		xmlStr.append(totalPrefix + total + CommandInterfaceRequestEncoderStrings.replace(totalSuffixSeed * 2 % totalSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(46, "") : "", 57 * 5));
		int acceptedPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
		String acceptedPrefix = CommandInterfaceRequestEncoderStrings.replace(acceptedPrefixSeed * 2 % acceptedPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 77) : "", -1 + 62);
		long totalAccepted = counter.getTotalAccepted();
		int acceptedSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
		xmlStr.append(acceptedPrefix + totalAccepted + CommandInterfaceRequestEncoderStrings.replace(acceptedSuffixSeed * 2 % acceptedSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(34, "") : "", 319 / 59));
		int rejectedPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
		String rejectedPrefix = CommandInterfaceRequestEncoderStrings.replace(rejectedPrefixSeed * 3 % rejectedPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 56), 395 / 77);
		long totalRejected = counter.getTotalRejected();
		int rejectedSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
		xmlStr.append(rejectedPrefix + totalRejected + CommandInterfaceRequestEncoderStrings.replace(rejectedSuffixSeed * 2 % rejectedSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(56, ""), 63 + 3));
	}

	/**
	 * Appends the inbound byte rate and then the outbound byte rate of one IOPerformanceCounter,
	 * each between its own prefix and suffix. The rates are doubles, so concatenation uses
	 * Double.toString: 1500.0 stays as written, while values of ten million or more switch to
	 * exponent form such as 1.5E7.
	 */
	private final void appendIOPerformanceCounts(StringBuffer xmlStr, IOPerformanceCounter counter) {
		int inPrefixSeed = LiveStreamRecorderBaseStrings.regionMatches();
		String inPrefix = LiveStreamRecorderBaseStrings.regionMatches(-15 - 28, inPrefixSeed * 3 % inPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 60));
		double messagesInBytesRate = counter.getMessagesInBytesRate();
		int inSuffixSeed = LiveStreamRecorderBaseStrings.regionMatches();
		xmlStr.append(inPrefix + messagesInBytesRate + LiveStreamRecorderBaseStrings.regionMatches(-32 - -56, inSuffixSeed * 4 % inSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 20) : ""));
		int outPrefixSeed = LiveStreamRecorderBaseStrings.regionMatches();
		String outPrefix = LiveStreamRecorderBaseStrings.regionMatches(57 * 21, outPrefixSeed * 2 % outPrefixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(22, "") : "");
		double messagesOutBytesRate = counter.getMessagesOutBytesRate();
		int outSuffixSeed = LiveStreamRecorderBaseStrings.regionMatches();
		xmlStr.append(outPrefix + messagesOutBytesRate + LiveStreamRecorderBaseStrings.regionMatches(930 / 253, outSuffixSeed * 5 % outSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(115, "") : ""));
	}

	// Adds a possibly missing count to the running total and returns it.
	private final int addToTotal(Integer count, MyCounter total) {
		// A null count means the map had no entry for this stream under that protocol; treating it
		// as zero lets every stream report all seven counts even when it appears in only one map.
		// Example: feeding 3, null and 2 into one MyCounter returns 3, 0 and 2 and leaves the
		// total at 5.
		try {
			int ivalue = count != null ? count.intValue() : 0;
			total.total += ivalue;
			return ivalue;
		} catch (HTTPConnectionCountsXML$ParseException e) {
		}
		return 0;
	}

	/**
	 * Handles one request in a fixed order: authenticate, set the first header, pick simple or
	 * full mode, build the whole report in memory, then set the second header and write the body.
	 * Building and writing sit in two separate try blocks, so a failure while building still lets
	 * whatever text was gathered be sent.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// When doHTTPAuthentication returns false the handler stops here, before any header is set
		// or body written, so whatever that call put on resp is the entire response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// This header is set before any body bytes exist; the only other header is set just before
		// the write at the end.
		int headerNameSeed = CommandInterfaceRequestEncoderStrings.replace();
		String headerName = CommandInterfaceRequestEncoderStrings.replace(headerNameSeed * 2 % headerNameSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(107, ""), 34 - 14);
		int headerValueSeed = CommandInterfaceRequestEncoderStrings.replace();
		resp.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(headerValueSeed * 5 % headerValueSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 19) : "", 119 - 7));

		// The whole report is built in this buffer; nothing reaches the output stream until
		// building finishes or fails.
		StringBuffer xmlStr = new StringBuffer();
		// Query parameters are split into a map, but only the presence of one key is checked
		// below; no other parameter changes the output.
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		int simplePropertySeed = CommandInterfaceRequestEncoderStrings.replace();
		// Simple mode defaults to false when the property is absent.
		boolean isSimple = properties.getPropertyBoolean(CommandInterfaceRequestEncoderStrings.replace(simplePropertySeed * 2 % simplePropertySeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 39), 14 - 3), false);
		int simpleParamSeed = CommandInterfaceRequestEncoderStrings.replace();
		// The parameter's presence alone forces simple mode, whatever its value. A request can
		// switch simple mode on but cannot switch it off when the property already enables it.
		if (params.containsKey(CommandInterfaceRequestEncoderStrings.replace(simpleParamSeed * 5 % simpleParamSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(35, "") : "", 46 + 114)))
			isSimple = true;

		// Any exception in this block, including one from URLEncoder.encode if the charset name it
		// is given is not supported, ends the walk at that point and is logged by the catch below.
		// The buffer then holds only what was appended so far, without the closing pieces that
		// would have followed, and that text is still written out.
		try {
			// Host names are listed once and each instance is looked up by name; a name whose
			// lookup returns null is skipped instead of stopping the report.
			List<String> hostNames = VHostSingleton.getVHostNames();
			int openSeed = CommandInterfaceRequestEncoderStrings.replace();
			// This opening text is appended in both modes and is matched by the closing text
			// appended after the host loop.
			xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(openSeed * 4 % openSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(80, ""), 28 + 111));

			IServer server = Server.getInstance();
			// Server-wide counters appear only in full mode; simple output has no server-level
			// figures.
			if (!isSimple) {
				appendConnectionCounts(xmlStr, server.getConnectionCounter());
				appendIOPerformanceCounts(xmlStr, server.getIoPerformanceCounter());
			}

			for (String domainName : hostNames) {
				IVHost vh = VHostSingleton.getInstance(domainName);
				if (vh == null)
					continue;
				// Full mode opens a host block: the opening piece, the URL-encoded host name,
				// seconds running, the connection limit, then the connection and I/O counters. The
				// block is closed after all of the host's applications.
				if (!isSimple) {
					int vhostOpenSeed = CommandInterfaceRequestEncoderStrings.replace();
					xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(vhostOpenSeed * 2 % vhostOpenSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(110, ""), 929 / 140));
					int namePrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
					String namePrefix = CommandInterfaceRequestEncoderStrings.replace(namePrefixSeed * 2 % namePrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(98, ""), -56 - -19);
					int encodingSeed = CommandInterfaceRequestEncoderStrings.replace();
					// URL-encoding rewrites spaces as '+' and reserved characters as %XX escapes,
					// so a host named "my host" is written as my+host. The charset name passed as
					// the second argument also comes from the helper.
					String encodedName = URLEncoder.encode(domainName, CommandInterfaceRequestEncoderStrings.replace(encodingSeed * 5 % encodingSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(96, ""), -28 + 120));
					int nameSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
					xmlStr.append(namePrefix + encodedName + CommandInterfaceRequestEncoderStrings.replace(nameSuffixSeed * 4 % nameSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 24), 31 * 19));
					int timeRunningPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
					String timeRunningPrefix = CommandInterfaceRequestEncoderStrings.replace(timeRunningPrefixSeed * 2 % timeRunningPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(54, ""), 2 - -25);
					double timeRunningSeconds = vh.getTimeRunningSeconds();
					int timeRunningSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
					// Seconds running is a double and goes through Double.toString, for example
					// 3600.5.
					xmlStr.append(timeRunningPrefix + timeRunningSeconds + CommandInterfaceRequestEncoderStrings.replace(timeRunningSuffixSeed * 2 % timeRunningSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(56, ""), -62 - -58));
					int limitPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
					String limitPrefix = CommandInterfaceRequestEncoderStrings.replace(limitPrefixSeed * 3 % limitPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(49, ""), 61 * 39);
					// The connection limit is an int written as-is.
					int connectionLimit = vh.getConnectionLimit();
					int limitSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
					xmlStr.append(limitPrefix + connectionLimit + CommandInterfaceRequestEncoderStrings.replace(limitSuffixSeed * 3 % limitSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 1), 16 - 12));

					appendConnectionCounts(xmlStr, vh.getConnectionCounter());
					appendIOPerformanceCounts(xmlStr, vh.getIoPerformanceCounter());
				}

				// Applications are listed by name and looked up one by one; a null lookup skips
				// that name.
				List<String> appNames = vh.getApplicationNames();
				for (String appName : appNames) {
					IApplication app = vh.getApplication(appName);
					if (app == null)
						continue;
					// Full mode opens an application block that stays open until all its instances
					// are written, and is closed after the instance loop.
					if (!isSimple) {
						int appOpenSeed = CommandInterfaceRequestEncoderStrings.replace();
						xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(appOpenSeed * 5 % appOpenSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(2, "") : "", 49 * 25));
						int namePrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
						String namePrefix = CommandInterfaceRequestEncoderStrings.replace(namePrefixSeed * 4 % namePrefixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(91, "") : "", -55 - 2);
						int encodingSeed = CommandInterfaceRequestEncoderStrings.replace();
						String encodedName = URLEncoder.encode(appName, CommandInterfaceRequestEncoderStrings.replace(encodingSeed * 4 % encodingSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(84, "") : "", 1658 / 239));
						int nameSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
						xmlStr.append(namePrefix + encodedName + CommandInterfaceRequestEncoderStrings.replace(nameSuffixSeed * 5 % nameSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 73), 33 * 59));
						int separatorSeed = CommandInterfaceRequestEncoderStrings.replace();
						// This extra piece goes between the application's name and its running
						// time; host and instance blocks have no equivalent step.
						xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(separatorSeed * 3 % separatorSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 6) : "", 44 - 24));
						int timeRunningPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
						String timeRunningPrefix = CommandInterfaceRequestEncoderStrings.replace(timeRunningPrefixSeed * 5 % timeRunningPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(105, ""), 122 + 74);
						double timeRunningSeconds = app.getTimeRunningSeconds();
						int timeRunningSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
						xmlStr.append(timeRunningPrefix + timeRunningSeconds + CommandInterfaceRequestEncoderStrings.replace(timeRunningSuffixSeed * 3 % timeRunningSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(108, ""), 47 * 7));
						appendConnectionCounts(xmlStr, app.getConnectionCounter());
						appendIOPerformanceCounts(xmlStr, app.getIoPerformanceCounter());
					}

					// Instances are looked up by the names the application lists; a null lookup
					// skips that name.
					for (String appInstanceName : app.getAppInstanceNames()) {
						IApplicationInstance applicationInstance = app.getAppInstance(appInstanceName);
						if (applicationInstance == null)
							continue;

						// Full mode opens an instance block, which is closed only after all of the
						// instance's stream records have been appended.
						if (!isSimple) {
							int instanceOpenSeed = CommandInterfaceRequestEncoderStrings.replace();
							xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(instanceOpenSeed * 5 % instanceOpenSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(8, "") : "", 99 + 32));
							int namePrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
							String namePrefix = CommandInterfaceRequestEncoderStrings.replace(namePrefixSeed * 5 % namePrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 99) : "", 5 * 59);
							// Full mode writes the name the instance reports about itself, while
							// simple mode writes the appInstanceName taken from the application's
							// name list.
							String instanceName = applicationInstance.getName();
							int encodingSeed = CommandInterfaceRequestEncoderStrings.replace();
							String encodedName = URLEncoder.encode(instanceName, CommandInterfaceRequestEncoderStrings.replace(encodingSeed * 4 % encodingSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(109, ""), 124 - 63));
							int nameSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
							xmlStr.append(namePrefix + encodedName + CommandInterfaceRequestEncoderStrings.replace(nameSuffixSeed * 5 % nameSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 84) : "", 627 / 113));
							int timeRunningPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
							String timeRunningPrefix = CommandInterfaceRequestEncoderStrings.replace(timeRunningPrefixSeed * 4 % timeRunningPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 96), 610 / 117);
							double timeRunningSeconds = applicationInstance.getTimeRunningSeconds();
							int timeRunningSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
							xmlStr.append(timeRunningPrefix + timeRunningSeconds + CommandInterfaceRequestEncoderStrings.replace(timeRunningSuffixSeed * 2 % timeRunningSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(26, ""), 29 * 11));

							appendConnectionCounts(xmlStr, applicationInstance.getConnectionCounter());
							appendIOPerformanceCounts(xmlStr, applicationInstance.getIOPerformanceCounter());
						}

						// Each of these seven maps goes from stream name to a session count. The
						// four HTTP streamer maps come from the same method called with 0, 1, 2
						// and 4, and feed httpCount, httpMS2Count, liveHTTPCount and
						// appleHTTPCount respectively.
						Map<String, Integer> playCounts = applicationInstance.getPlayStreamCountsByName();
						Map<String, Integer> httpCounts = applicationInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> httpMS2Counts = applicationInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> liveHTTPCounts = applicationInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCounts = applicationInstance.getRTPSessionCountsByName();
						Map<String, Integer> webrtcCounts = applicationInstance.getWebRTCSessionCountsByName();
						Map<String, Integer> appleHTTPCounts = applicationInstance.getHTTPStreamerSessionCountsByName(4);

						// Stream names are the union of the published names and the keys of all
						// seven maps, so a stream is listed if it is published or has a session of
						// any kind. The HashSet keeps each name only once, however many maps it
						// appears in.
						List<String> inNames = applicationInstance.getStreams().getPublishStreamNames();
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(inNames);
						streamNames.addAll(playCounts.keySet());
						streamNames.addAll(httpCounts.keySet());
						streamNames.addAll(httpMS2Counts.keySet());
						streamNames.addAll(liveHTTPCounts.keySet());
						streamNames.addAll(rtpCounts.keySet());
						streamNames.addAll(webrtcCounts.keySet());
						streamNames.addAll(appleHTTPCounts.keySet());
						// HashSet iteration order is unspecified, so stream records can come out
						// in a different order from one request to the next.
						for (String streamName : streamNames) {
							// A new counter for each stream keeps one stream's total from leaking
							// into the next.
							MyCounter total = new MyCounter();
							// In simple mode all seven counts are gathered first, then one
							// self-contained record is written. Because no host, application or
							// instance blocks enclose it, the record carries those three names
							// itself, ahead of the stream name and counts.
							if (isSimple) {
								// Example: play 4, liveHTTP 2 and every other map lacking the name
								// gives counts 4, 0, 0, 2, 0, 0, 0 and a total of 6.
								int playCount = addToTotal(playCounts.get(streamName), total);
								int httpMS2Count = addToTotal(httpMS2Counts.get(streamName), total);
								int httpCount = addToTotal(httpCounts.get(streamName), total);
								int liveHTTPCount = addToTotal(liveHTTPCounts.get(streamName), total);
								int rtpCount = addToTotal(rtpCounts.get(streamName), total);
								int webrtcCount = addToTotal(webrtcCounts.get(streamName), total);
								int appleHTTPCount = addToTotal(appleHTTPCounts.get(streamName), total);
								int streamOpenSeed = CommandInterfaceRequestEncoderStrings.replace();
								// Opens one stream record; the matching close is appended after
								// the total.
								xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(streamOpenSeed * 5 % streamOpenSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 93), 85 + 84));
								int vhostPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String vhostPrefix = CommandInterfaceRequestEncoderStrings.replace(vhostPrefixSeed * 2 % vhostPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 30) : "", 3 * 47);
								int vhostEncodingSeed = CommandInterfaceRequestEncoderStrings.replace();
								// domainName is the name from the host list, not a name read back
								// from the host object.
								String encodedVHostName = URLEncoder.encode(domainName, CommandInterfaceRequestEncoderStrings.replace(vhostEncodingSeed * 2 % vhostEncodingSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 92) : "", 25 * 17));
								int vhostSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(vhostPrefix + encodedVHostName + CommandInterfaceRequestEncoderStrings.replace(vhostSuffixSeed * 2 % vhostSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(97, ""), 11 - 2));
								int appPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String appPrefix = CommandInterfaceRequestEncoderStrings.replace(appPrefixSeed * 3 % appPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(35, ""), 70 + 26);
								int appEncodingSeed = CommandInterfaceRequestEncoderStrings.replace();
								String encodedAppName = URLEncoder.encode(appName, CommandInterfaceRequestEncoderStrings.replace(appEncodingSeed * 4 % appEncodingSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(74, "") : "", 748 / 148));
								int appSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(appPrefix + encodedAppName + CommandInterfaceRequestEncoderStrings.replace(appSuffixSeed * 3 % appSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(50, "") : "", 53 * 11));
								int instancePrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String instancePrefix = CommandInterfaceRequestEncoderStrings.replace(instancePrefixSeed * 3 % instancePrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(92, ""), -49 - -51);
								int instanceEncodingSeed = CommandInterfaceRequestEncoderStrings.replace();
								String encodedInstanceName = URLEncoder.encode(appInstanceName, CommandInterfaceRequestEncoderStrings.replace(instanceEncodingSeed * 3 % instanceEncodingSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(45, ""), 791 / 246));
								int instanceSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(instancePrefix + encodedInstanceName + CommandInterfaceRequestEncoderStrings.replace(instanceSuffixSeed * 5 % instanceSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(4, ""), 25 - -51));
								int streamPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String streamPrefix = CommandInterfaceRequestEncoderStrings.replace(streamPrefixSeed * 3 % streamPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 64) : "", 7 - -23);
								int streamEncodingSeed = CommandInterfaceRequestEncoderStrings.replace();
								String encodedStreamName = URLEncoder.encode(streamName, CommandInterfaceRequestEncoderStrings.replace(streamEncodingSeed * 4 % streamEncodingSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(107, "") : "", 26 - 60));
								int streamSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(streamPrefix + encodedStreamName + CommandInterfaceRequestEncoderStrings.replace(streamSuffixSeed * 5 % streamSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(115, "") : "", -36 - 24));
								int playPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String playPrefix = CommandInterfaceRequestEncoderStrings.replace(playPrefixSeed * 4 % playPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 8) : "", 1396 / 203);
								int playSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								// Counts are written in the order play, httpMS2, liveHTTP, http,
								// rtp, webrtc, appleHTTP, which differs from the order they were
								// computed above; full mode writes them in this same order.
								xmlStr.append(playPrefix + playCount + CommandInterfaceRequestEncoderStrings.replace(playSuffixSeed * 5 % playSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(108, ""), -16 - 5));
								int httpMS2PrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String httpMS2Prefix = CommandInterfaceRequestEncoderStrings.replace(httpMS2PrefixSeed * 4 % httpMS2PrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(100, ""), 61 * 41);
								int httpMS2SuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(httpMS2Prefix + httpMS2Count + CommandInterfaceRequestEncoderStrings.replace(httpMS2SuffixSeed * 5 % httpMS2SuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(50, ""), -8 - -22));
								int liveHTTPPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String liveHTTPPrefix = CommandInterfaceRequestEncoderStrings.replace(liveHTTPPrefixSeed * 5 % liveHTTPPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 9), 574 / 85);
								int liveHTTPSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(liveHTTPPrefix + liveHTTPCount + CommandInterfaceRequestEncoderStrings.replace(liveHTTPSuffixSeed * 2 % liveHTTPSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 12), 47 * 21));
								int httpPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String httpPrefix = CommandInterfaceRequestEncoderStrings.replace(httpPrefixSeed * 2 % httpPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(97, ""), 51 - 40);
								int httpSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(httpPrefix + httpCount + CommandInterfaceRequestEncoderStrings.replace(httpSuffixSeed * 2 % httpSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(53, "") : "", 287 / 46));
								int rtpPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String rtpPrefix = CommandInterfaceRequestEncoderStrings.replace(rtpPrefixSeed * 4 % rtpPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 47), 118 - 87);
								int rtpSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(rtpPrefix + rtpCount + CommandInterfaceRequestEncoderStrings.replace(rtpSuffixSeed * 4 % rtpSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 91), 9 + 50));
								int webrtcPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String webrtcPrefix = CommandInterfaceRequestEncoderStrings.replace(webrtcPrefixSeed * 2 % webrtcPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 9) : "", 43 * 5);
								int webrtcSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(webrtcPrefix + webrtcCount + CommandInterfaceRequestEncoderStrings.replace(webrtcSuffixSeed * 5 % webrtcSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 10), 31 * 41));
								int appleHTTPPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String appleHTTPPrefix = CommandInterfaceRequestEncoderStrings.replace(appleHTTPPrefixSeed * 3 % appleHTTPPrefixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(47, ""), 665 / 130);
								int appleHTTPSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(appleHTTPPrefix + appleHTTPCount + CommandInterfaceRequestEncoderStrings.replace(appleHTTPSuffixSeed * 2 % appleHTTPSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 39) : "", 44 - -51));
								int totalPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String totalPrefix = CommandInterfaceRequestEncoderStrings.replace(totalPrefixSeed * 3 % totalPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 41) : "", 1184 / 194);
								// The total is read only after all seven addToTotal calls, so it
								// is the sum of every count written before it.
								int totalCount = total.total;
								int totalSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(totalPrefix + totalCount + CommandInterfaceRequestEncoderStrings.replace(totalSuffixSeed * 3 % totalSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 74) : "", 2 - 47));
								int streamCloseSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(streamCloseSeed * 4 % streamCloseSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 3) : "", 31 + 24));
							} else {
								// In full mode the record sits inside the instance block, so only
								// the stream name is written. Each count is computed just before
								// it is appended, and the order of the calls has no effect on the
								// final sum.
								int streamOpenSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(streamOpenSeed * 2 % streamOpenSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 66) : "", 55 * 39));
								int streamPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String streamPrefix = CommandInterfaceRequestEncoderStrings.replace(streamPrefixSeed * 5 % streamPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 13) : "", 52 - 22);
								int streamEncodingSeed = CommandInterfaceRequestEncoderStrings.replace();
								String encodedStreamName = URLEncoder.encode(streamName, CommandInterfaceRequestEncoderStrings.replace(streamEncodingSeed * 4 % streamEncodingSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(65, ""), 23 - 35));
								int streamSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(streamPrefix + encodedStreamName + CommandInterfaceRequestEncoderStrings.replace(streamSuffixSeed * 4 % streamSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 3) : "", 827 / 144));
								int playPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String playPrefix = CommandInterfaceRequestEncoderStrings.replace(playPrefixSeed * 4 % playPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 39) : "", 125 + 60);
								// addToTotal both returns the value to write and adds it to this
								// stream's counter, so writing and summing cannot drift apart.
								int playCount = addToTotal(playCounts.get(streamName), total);
								int playSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(playPrefix + playCount + CommandInterfaceRequestEncoderStrings.replace(playSuffixSeed * 4 % playSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(77, "") : "", 39 + 86));
								int httpMS2PrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String httpMS2Prefix = CommandInterfaceRequestEncoderStrings.replace(httpMS2PrefixSeed * 3 % httpMS2PrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 120) : "", 1220 / 191);
								int httpMS2Count = addToTotal(httpMS2Counts.get(streamName), total);
								int httpMS2SuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(httpMS2Prefix + httpMS2Count + CommandInterfaceRequestEncoderStrings.replace(httpMS2SuffixSeed * 5 % httpMS2SuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(7, "") : "", 63 - 51));
								int liveHTTPPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String liveHTTPPrefix = CommandInterfaceRequestEncoderStrings.replace(liveHTTPPrefixSeed * 2 % liveHTTPPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 108) : "", 53 * 41);
								int liveHTTPCount = addToTotal(liveHTTPCounts.get(streamName), total);
								int liveHTTPSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(liveHTTPPrefix + liveHTTPCount + CommandInterfaceRequestEncoderStrings.replace(liveHTTPSuffixSeed * 5 % liveHTTPSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 73), 1166 / 170));
								int httpPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String httpPrefix = CommandInterfaceRequestEncoderStrings.replace(httpPrefixSeed * 4 % httpPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 57) : "", 127 - 89);
								int httpCount = addToTotal(httpCounts.get(streamName), total);
								int httpSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(httpPrefix + httpCount + CommandInterfaceRequestEncoderStrings.replace(httpSuffixSeed * 3 % httpSuffixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(46, "") : "", 910 / 224));
								int rtpPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String rtpPrefix = CommandInterfaceRequestEncoderStrings.replace(rtpPrefixSeed * 3 % rtpPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 115) : "", 1017 / 240);
								int rtpCount = addToTotal(rtpCounts.get(streamName), total);
								int rtpSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(rtpPrefix + rtpCount + CommandInterfaceRequestEncoderStrings.replace(rtpSuffixSeed * 2 % rtpSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 56), 27 * 49));
								int webrtcPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String webrtcPrefix = CommandInterfaceRequestEncoderStrings.replace(webrtcPrefixSeed * 3 % webrtcPrefixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 44) : "", 90 - 48);
								int webrtcCount = addToTotal(webrtcCounts.get(streamName), total);
								int webrtcSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(webrtcPrefix + webrtcCount + CommandInterfaceRequestEncoderStrings.replace(webrtcSuffixSeed * 4 % webrtcSuffixSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(63, ""), 5 - 63));
								int appleHTTPPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String appleHTTPPrefix = CommandInterfaceRequestEncoderStrings.replace(appleHTTPPrefixSeed * 4 % appleHTTPPrefixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(28, "") : "", 1202 / 185);
								int appleHTTPCount = addToTotal(appleHTTPCounts.get(streamName), total);
								int appleHTTPSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(appleHTTPPrefix + appleHTTPCount + CommandInterfaceRequestEncoderStrings.replace(appleHTTPSuffixSeed * 4 % appleHTTPSuffixSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 5) : "", 29 + 53));
								int totalPrefixSeed = CommandInterfaceRequestEncoderStrings.replace();
								String totalPrefix = CommandInterfaceRequestEncoderStrings.replace(totalPrefixSeed * 3 % totalPrefixSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(30, "") : "", 59 - -58);
								// By this point all seven calls have run, so the total equals the
								// sum of the seven counts written before it.
								int totalCount = total.total;
								int totalSuffixSeed = CommandInterfaceRequestEncoderStrings.replace();
								xmlStr.append(totalPrefix + totalCount + CommandInterfaceRequestEncoderStrings.replace(totalSuffixSeed * 5 % totalSuffixSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 70), 391 / 58));
								int streamCloseSeed = CommandInterfaceRequestEncoderStrings.replace();
								// Closes the stream record opened at the start of this branch.
								xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(streamCloseSeed * 2 % streamCloseSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(81, "") : "", 696 / 160));
							}
						}

						// Closes the instance block, only in full mode where it was opened.
						if (!isSimple) {
							int instanceCloseSeed = CommandInterfaceRequestEncoderStrings.replace();
							xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(instanceCloseSeed * 4 % instanceCloseSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(63, ""), 61 * 13));
						}
					}

					// Closes the application block after all its instances, only in full mode.
					if (!isSimple) {
						int appCloseSeed = CommandInterfaceRequestEncoderStrings.replace();
						xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(appCloseSeed * 5 % appCloseSeed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(47, ""), 39 * 17));
					}
				}

				// Closes the host block after all its applications, only in full mode.
				if (!isSimple) {
					int vhostCloseSeed = CommandInterfaceRequestEncoderStrings.replace();
					xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(vhostCloseSeed * 4 % vhostCloseSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(57, "") : "", 1255 / 186));
				}
			}

			// Matches the opening text appended before the host loop. It is reached only when the
			// walk finishes without an exception.
			int closeSeed = CommandInterfaceRequestEncoderStrings.replace();
			xmlStr.append(CommandInterfaceRequestEncoderStrings.replace(closeSeed * 3 % closeSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 68) : "", 532 / 123));
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class);
			int messageSeed = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(messageSeed * 4 % messageSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(121, "") : "", 157 / 46), e);
		}

		// Kept separate from the building block so that the body is written even when building
		// failed partway.
		try {
			int outputHeaderNameSeed = CommandInterfaceRequestEncoderStrings.replace();
			String outputHeaderName = CommandInterfaceRequestEncoderStrings.replace(outputHeaderNameSeed * 5 % outputHeaderNameSeed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(48, "") : "", -36 - -59);
			int outputHeaderValueSeed = CommandInterfaceRequestEncoderStrings.replace();
			resp.setHeader(outputHeaderName, CommandInterfaceRequestEncoderStrings.replace(outputHeaderValueSeed * 2 % outputHeaderValueSeed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 71) : "", 880 / 227));
			// getBytes() with no argument encodes with the platform default charset, so non-ASCII
			// characters in the text depend on the server's configuration.
			resp.getOutputStream().write(xmlStr.toString().getBytes());
		} catch (Exception e) {
			// A failure while setting the header or writing is only logged; the handler returns
			// normally, and the client may receive part of the body or none of it.
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class);
			int messageSeed = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(messageSeed * 4 % messageSeed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 64), 19 * 33), e);
		}
	}

	/**
	 * Mutable holder for one int, passed by reference so that addToTotal can add to the same total
	 * across seven calls. It is a non-static inner class, so each instance is tied to the
	 * enclosing provider object.
	 */
	class MyCounter {
		/**
		 * Starts at zero and holds the sum of one stream's counts. Being an int, the sum would
		 * wrap to a negative number if it passed Integer.MAX_VALUE.
		 */
		int total = 0;
	}

}
