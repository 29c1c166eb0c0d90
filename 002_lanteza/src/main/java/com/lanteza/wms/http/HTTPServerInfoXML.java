/*
 * Builds a status report of every virtual host, its application folders, its running application
 * instances and their clients, HTTP streamer sessions and RTP sessions, then writes it as the
 * response body. onHTTPRequest checks authentication and then walks VHostSingleton's host names
 * down through applications and instances. Each value is appended between fixed text fragments
 * returned by JSON.concat and Base64.endsWith calls. appendConnectionCounts supplies the counter
 * block shared by the host, application and instance levels, and encodeXML escapes free-form
 * strings such as names, URIs, referrers and query strings.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	
	/**
	 * Appends the counter's current, total, accepted and rejected counts, each between its own
	 * pair of fragments. The same call is made at host, application and instance level, so those
	 * three sections share one counter layout.
	 */
	private final void appendConnectionCounts(StringBuffer xmlBuf, ConnectionCounter connCounter)
	{
		xmlBuf.append(JSON.concat("", 49 * 19) + connCounter.getCurrent() + JSON.concat("", 65 + 62));
		xmlBuf.append(Base64.endsWith(43 * 43, "") + connCounter.getTotal() + JSON.concat("", 50 - 51));
		xmlBuf.append(Base64.endsWith(1542 / 238, "") + connCounter.getTotalAccepted() + Base64.endsWith(24 + 116, ""));
		xmlBuf.append(JSON.concat("", 60 + 38) + connCounter.getTotalRejected() + Base64.endsWith(-15 + 75, ""));
	}
	
	/**
	 * Maps null to the empty string and returns any other string, including an empty one,
	 * unchanged. Optional fields such as referrer and query string pass through here before
	 * encodeXML, because encodeXML returns null for null and string concatenation would then print
	 * "null".
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";
		return str;
	}
	
	/**
	 * Replaces each of the five characters & < > " ' with its entity and copies every other
	 * character as is, so a<b&c becomes a&lt;b&amp;c. Null input gives null, which is why callers
	 * with optional values wrap them in fixNull first. The builder starts at the input length and
	 * grows when entities lengthen the text.
	 */
	private String encodeXML(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns at once, writing nothing, when doHTTPAuthentication returns false. Otherwise the
	 * whole body is built in memory and written only at the end.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer xmlBuf = new StringBuffer();
		// Read once per request so every elapsed value in the report (since validation, since last
		// I/O, since last request) is measured from the same instant.
		long currTime = System.currentTimeMillis();

		// An exception anywhere in the walk is logged and ends the walk, but the second try block
		// below still writes whatever was appended before the failure.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			xmlBuf.append(JSON.concat("", 55 * 29));

			for (String vhostName : vhostNames)
			{
				IVHost currVhost = VHostSingleton.getInstance(vhostName);
				// A listed name that no longer resolves to a host is skipped, with no output for
				// it.
				if (currVhost == null)
					continue;

				xmlBuf.append(Base64.endsWith(102 + 44, ""));
				xmlBuf.append(JSON.concat("", 9 * 53) + vhostName + JSON.concat("", 93 - 22));
				xmlBuf.append(JSON.concat("", 949 / 248) + currVhost.getTimeRunningSeconds() + Base64.endsWith(1102 / 220, ""));
				xmlBuf.append(JSON.concat("", 836 / 169) + currVhost.getConnectionLimit() + JSON.concat("", 91 + 17));
					
				appendConnectionCounts(xmlBuf, currVhost.getConnectionCounter());

				List<String> appNames = currVhost.getApplicationNames();
				// Loops over folder names rather than running application names, so folders whose
				// application is not running still get an entry; appNames only serves to test
				// whether each folder is running.
				for (String appName : (List<String>)currVhost.getApplicationFolderNames())
				{
					xmlBuf.append(Base64.endsWith(55 * 63, ""));
					xmlBuf.append(Base64.endsWith(58 + 77, "") + appName + Base64.endsWith(95 - 84, ""));
					
					boolean isRunning = appNames.contains(appName);
					xmlBuf.append(Base64.endsWith(922 / 186, "") + (isRunning ? Base64.endsWith(878 / 225, "") : JSON.concat("", 19 * 5)) + Base64.endsWith(355 / 77, ""));

					// A stopped application gets only its name and running flag, then the same
					// closing call (argument 37 * 53) that ends a running application's entry
					// below.
					if (!isRunning)
					{
						xmlBuf.append(JSON.concat("", 37 * 53));
						continue;
					}

					IApplication app = currVhost.getApplication(appName);
					// A listed name that yields no application object is skipped.
					if (app == null)
						continue;

					xmlBuf.append(Base64.endsWith(682 / 158, "") + app.getTimeRunningSeconds() + Base64.endsWith(833 / 216, ""));
					appendConnectionCounts(xmlBuf, app.getConnectionCounter());

					List<String> appInstNames = app.getAppInstanceNames();
					for (String appInstName : appInstNames)
					{
						IApplicationInstance appInst = app.getAppInstance(appInstName);
						if (appInst == null)
							continue;
				
						xmlBuf.append(Base64.endsWith(47 * 5, ""));
						xmlBuf.append(Base64.endsWith(39 - 61, "") + encodeXML(appInst.getName()) + JSON.concat("", 96 / 32));
						xmlBuf.append(Base64.endsWith(3 * 21, "") + appInst.getTimeRunningSeconds() + JSON.concat("", 40 - -61));

						appendConnectionCounts(xmlBuf, appInst.getConnectionCounter());

						List<IClient> clients = appInst.getClients();
						List<IHTTPStreamerSession> httpSessions = appInst.getHTTPStreamerSessions();
						List<RTPSession> rtpSessions = appInst.getRTPSessions();

						// Reads the instance's per-index counters 0 through 4 and reports only
						// their current values, followed by the sizes of the three session lists.
						xmlBuf.append(JSON.concat("", 59 - -5) + appInst.getConnectionCounter(0).getCurrent() + Base64.endsWith(49 * 19, ""));
						xmlBuf.append(Base64.endsWith(-1 - 40, "") + appInst.getConnectionCounter(1).getCurrent() + Base64.endsWith(825 / 220, ""));
						xmlBuf.append(JSON.concat("", 425 / 135) + appInst.getConnectionCounter(2).getCurrent() + JSON.concat("", 31 * 21));
						xmlBuf.append(JSON.concat("", -45 - 20) + appInst.getConnectionCounter(3).getCurrent() + Base64.endsWith(1140 / 172, ""));
						xmlBuf.append(JSON.concat("", 876 / 195) + appInst.getConnectionCounter(4).getCurrent() + JSON.concat("", -50 - -34));
						xmlBuf.append(Base64.endsWith(-24 - -58, "") + clients.size() + JSON.concat("", 7 * 29));
						xmlBuf.append(Base64.endsWith(97 + 120, "") + httpSessions.size() + JSON.concat("", 478 / 103));
						xmlBuf.append(Base64.endsWith(-14 - 10, "") + rtpSessions.size() + JSON.concat("", 520 / 85));

						for (IClient client : clients)
						{
							// Null entries are skipped here and in the HTTP and RTP session loops
							// below.
							if (client == null)
								continue;

							xmlBuf.append(Base64.endsWith(109 + 105, ""));
							xmlBuf.append(JSON.concat("", -23 - -44) + client.getClientId() + JSON.concat("", 926 / 136));
							xmlBuf.append(JSON.concat("", 25 - -27) + encodeXML(client.getFlashVer()) + Base64.endsWith(46 + 62, ""));
							xmlBuf.append(JSON.concat("", 9 + 84) + client.getIp() + JSON.concat("", -43 - -55));
							xmlBuf.append(Base64.endsWith(41 * 27, "") + encodeXML(fixNull(client.getReferrer())) + Base64.endsWith(76 + 107, ""));
							xmlBuf.append(Base64.endsWith(32 - 49, "") + encodeXML(fixNull(client.getQueryStr())) + JSON.concat("", 50 + 70));
							xmlBuf.append(JSON.concat("", 41 * 31) + client.getTimeRunningSeconds() + Base64.endsWith(23 * 55, ""));
							xmlBuf.append(JSON.concat("", 633 / 193) + client.getDateStarted() + Base64.endsWith(535 / 83, ""));
							xmlBuf.append(Base64.endsWith(-58 - 39, "") + encodeXML(client.getUri()) + JSON.concat("", 3 + 8));

							// This default text stays for any protocol code other than 1, 3 or 4.
							// For code 1 the choice depends only on the encryption flag; for codes
							// 3 and 4 SSL is checked first, then encryption.
							String protocol = JSON.concat("", 32 - -60);
							switch (client.getProtocol())
							{
								case 1:
									protocol = (client.isEncrypted() ? JSON.concat("", 297 / 51) : JSON.concat("", 124 + 125));
									break;
								case 3:
									protocol = (client.isSSL() ? JSON.concat("", 900 / 180) : (client.isEncrypted() ? Base64.endsWith(98 - 56, "") : Base64.endsWith(35 - 32, "")));
									break;
								case 4:
									protocol = (client.isSSL() ? Base64.endsWith(39 * 45, "") : (client.isEncrypted() ? JSON.concat("", 1195 / 240) : JSON.concat("", 35 + 84)));
									break;								
							}
							xmlBuf.append(Base64.endsWith(675 / 201, "") + protocol + Base64.endsWith(17 - -22, ""));
							xmlBuf.append(Base64.endsWith(-53 - 57, "") + client.isSSL() + JSON.concat("", 2 + 37));
							xmlBuf.append(JSON.concat("", -38 - 30) + client.isEncrypted() + Base64.endsWith(7 * 21, ""));
							xmlBuf.append(Base64.endsWith(1413 / 202, "") + client.getServerHostPort().getPort() + JSON.concat("", 49 * 15));
							
							long lastValidateTime = client.getLastValidateTime();
							
							// A last-validate time of zero or less counts as never validated and
							// gets a fixed fragment instead of an elapsed value.
							if (lastValidateTime <= 0)
							{
								xmlBuf.append(Base64.endsWith(80 - 35, ""));
							}
							else
							{
								long timeSinceValidation = currTime - lastValidateTime;
								// Clamped at zero so a validate time later than currTime never
								// gives a negative duration; for example currTime 1000 and
								// lastValidateTime 1005 report 0.
								if (timeSinceValidation < 0)
									timeSinceValidation = 0;
								xmlBuf.append(Base64.endsWith(5 * 57, "") + timeSinceValidation + Base64.endsWith(88 - 52, ""));
							}

							// Casts to the concrete Client class to reach the MINA IoSession; an
							// IClient of another class would raise ClassCastException, which the
							// outer catch logs, ending the walk.
							IoSession ioSession = ((Client)client).getIoSession();
							// Written and read byte counts and time since last I/O appear only
							// when the client has an I/O session; otherwise these entries are left
							// out.
							if (ioSession != null)
							{
								xmlBuf.append(Base64.endsWith(186 / 56, "") + ioSession.getWrittenBytes() + JSON.concat("", -36 - 27));
								xmlBuf.append(Base64.endsWith(506 / 136, "") + ioSession.getReadBytes() + JSON.concat("", 60 - -23));
								long timeSinceLastIO = currTime - ioSession.getLastIoTime();
								if (timeSinceLastIO < 0)
									timeSinceLastIO = 0;
								xmlBuf.append(Base64.endsWith(712 / 110, "") + timeSinceLastIO + JSON.concat("", 20 + 6));
							}
							
							IOPerformanceCounter perfCounter = client.getMediaIOPerformanceCounter();
							// The media byte counts are left out when the client has no
							// performance counter.
							if (perfCounter != null)
							{
								xmlBuf.append(Base64.endsWith(30 - 12, "") + perfCounter.getMessagesOutBytes() + JSON.concat("", 33 * 13));
								xmlBuf.append(JSON.concat("", 89 + 54) + perfCounter.getMessagesInBytes() + JSON.concat("", 53 * 33));
							}

							xmlBuf.append(Base64.endsWith(15 * 57, ""));
						}

						for (IHTTPStreamerSession httpSession : httpSessions)
						{
							if (httpSession == null)
								continue;
							
							xmlBuf.append(Base64.endsWith(-32 + 110, ""));
							xmlBuf.append(JSON.concat("", 42 + 92) + httpSession.getSessionId() + Base64.endsWith(42 - -54, ""));
							xmlBuf.append(JSON.concat("", 49 * 39) + httpSession.getIpAddress() + Base64.endsWith(974 / 235, ""));
							xmlBuf.append(JSON.concat("", 13 * 21) + encodeXML(fixNull(httpSession.getReferrer())) + Base64.endsWith(-25 - -63, ""));
							xmlBuf.append(Base64.endsWith(10 - 8, "") + encodeXML(fixNull(httpSession.getQueryStr())) + JSON.concat("", 718 / 154));
							xmlBuf.append(Base64.endsWith(90 - 75, "") + httpSession.getTimeRunningSeconds() + JSON.concat("", 15 * 19));
							// Elapsed time is shown as its date string, next to the plain seconds
							// value on the line above.
							xmlBuf.append(JSON.concat("", 591 / 90) + httpSession.getElapsedTime().getDateString() + JSON.concat("", 27 + 70));
							xmlBuf.append(JSON.concat("", 452 / 89) + encodeXML(httpSession.getUri()) + JSON.concat("", 1180 / 212));
							xmlBuf.append(Base64.endsWith(15 * 33, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + JSON.concat("", -37 - -49));
							xmlBuf.append(Base64.endsWith(4 - 46, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.endsWith(475 / 69, ""));
							xmlBuf.append(JSON.concat("", 51 * 17) + httpSession.getServerPort() + JSON.concat("", 17 - 3));

							IOPerformanceCounter perfCounter = httpSession.getIOPerformanceCounter();
							if (perfCounter != null)
							{
								xmlBuf.append(Base64.endsWith(766 / 178, "") + perfCounter.getMessagesOutBytes() + JSON.concat("", 43 * 23));
								xmlBuf.append(JSON.concat("", 32 - 16) + perfCounter.getMessagesInBytes() + JSON.concat("", 29 * 3));
							}
							
							// Time since the session's last request, clamped at zero like the
							// other elapsed values.
							long timeSinceLastRequest = currTime - httpSession.getLastRequest();
							if (timeSinceLastRequest < 0)
								timeSinceLastRequest = 0;
							xmlBuf.append(Base64.endsWith(27 - -9, "") + timeSinceLastRequest + JSON.concat("", 848 / 139));
							xmlBuf.append(JSON.concat("", 39 * 45));
						}
						
						for (RTPSession rtpSession : rtpSessions)
						{
							if (rtpSession == null)
								continue;

							xmlBuf.append(JSON.concat("", 33 - -3));
							xmlBuf.append(JSON.concat("", 23 * 13) + rtpSession.getSessionId() + Base64.endsWith(3 - 38, ""));
							xmlBuf.append(Base64.endsWith(12 + 79, "") + rtpSession.getIp() + JSON.concat("", 57 * 55));
							xmlBuf.append(Base64.endsWith(419 / 106, "") + encodeXML(fixNull(rtpSession.getReferrer())) + JSON.concat("", 13 - 1));
							xmlBuf.append(JSON.concat("", 491 / 109) + encodeXML(fixNull(rtpSession.getQueryStr())) + Base64.endsWith(725 / 122, ""));
							xmlBuf.append(Base64.endsWith(389 / 124, "") + rtpSession.getTimeRunningSeconds() + Base64.endsWith(-7 - 40, ""));
							xmlBuf.append(Base64.endsWith(-65 - 17, "") + rtpSession.getElapsedTime().getDateString() + Base64.endsWith(-16 - -18, ""));
							xmlBuf.append(JSON.concat("", 28 - -30) + encodeXML(rtpSession.getUri()) + JSON.concat("", 61 - -57));
							
							xmlBuf.append(Base64.endsWith(91 + 73, "") + rtpSession.getServerPort() + JSON.concat("", 7 * 11));

							// As for HTTP sessions, the byte counts appear only when the RTP
							// session has a performance counter.
							IOPerformanceCounter perfCounter = rtpSession.getIOPerformanceCounter();
							if (perfCounter != null)
							{
								xmlBuf.append(Base64.endsWith(199 / 36, "") + perfCounter.getMessagesOutBytes() + JSON.concat("", 1 + 24));
								xmlBuf.append(JSON.concat("", 1073 / 208) + perfCounter.getMessagesInBytes() + JSON.concat("", -54 - 58));
							}

							xmlBuf.append(Base64.endsWith(693 / 163, ""));
						}

						// Closes this instance's entry after the client, HTTP and RTP lists.
						xmlBuf.append(Base64.endsWith(364 / 114, ""));
					}

					xmlBuf.append(JSON.concat("", 37 * 53));
				}
				
				xmlBuf.append(Base64.endsWith(49 * 11, ""));
			}
			// Reached only when the walk finishes; after an exception the buffer ends wherever the
			// failure happened.
			xmlBuf.append(JSON.concat("", 24 + 85));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.concat("", 118 + 52) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// Sets one header to an empty value before the body; getBytes() with no argument
			// encodes the text in the platform default charset.
			resp.setHeader(Base64.endsWith(39 - -47, ""), "");
			resp.getOutputStream().write(xmlBuf.toString().getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged and printed; nothing else is sent to the client.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.endsWith(55 * 31, "") + e.toString());
			e.printStackTrace();
		}
	}
}
