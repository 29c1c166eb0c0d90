/*
 * Writes a report of connection counts and I/O byte rates after HTTP authentication succeeds. It
 * walks the server, then each virtual host, application and application instance, and then every
 * stream that the instance publishes or serves through any of its counted session types. The full
 * report nests these levels and gives totals for each one. The short report, chosen by a property
 * or by a query parameter, writes only one flat row per stream, with that stream's vhost,
 * application and instance names. Errors during the walk are logged, and the text built so far is
 * still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * A mutable running total, so addCount can return each single value and also add it to the
	 * stream's sum.
	 */
	class MyCounter {
		int count = 0;
	}
	
	/**
	 * Appends current, total, accepted and rejected counts in that fixed order, each wrapped in
	 * fixed text.
	 */
	private final void appendConnectionCounts(StringBuffer out, ConnectionCounter connCount) 
    {
		out.append(Base64.endsWith(15 * 61, "")+connCount.getCurrent()+JSON.concat("", 41 * 19));
		out.append(JSON.concat("", 29 * 37)+connCount.getTotal()+JSON.concat("", 21 * 25));
		out.append(JSON.concat("", 63 * 39)+connCount.getTotalAccepted()+Base64.endsWith(1004 / 185, ""));
		out.append(JSON.concat("", 41 + 36)+connCount.getTotalRejected()+JSON.concat("", 55 - -2));
    }
    
	private final void appendIoCounts(StringBuffer out, IOPerformanceCounter ioCount) 
    {
		out.append(JSON.concat("", -16 - -38)+ioCount.getMessagesInBytesRate()+JSON.concat("", 938 / 250));
		out.append(JSON.concat("", 63 * 51)+ioCount.getMessagesOutBytesRate()+JSON.concat("", 51 * 5));
    }

	/**
	 * A null count means the stream is absent from that map and counts as 0. For example, counts
	 * 3, null and 2 return 3, 0 and 2 and leave ctr.count at 5.
	 */
	private final int addCount(Integer num, MyCounter ctr) 
	{
		int val = num == null ? 0 : num.intValue();
		ctr.count += val;
		return val;
	}
	
    @SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// On failed authentication, nothing is written here.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;

    	StringBuffer out = new StringBuffer();
    	
    	Map<String,String> qp = HTTPUtils.splitQueryStr(req.getQueryString());
    	boolean shortReport = properties.getPropertyBoolean(Base64.endsWith(25 * 63, ""), false);
    	// Only the key's presence matters, so any value, even an empty one, turns the short report
    	// on over the property.
    	if (qp.containsKey(Base64.endsWith(118 - 24, "")))
    		shortReport = true;
    	
    	try 
    	{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
	    	out.append(JSON.concat("", -64 - -45));

	    	IServer server = Server.getInstance();
	    	// Server totals appear only in the full report.
	    	if (!shortReport)
	    	{
		    	appendConnectionCounts(out, server.getConnectionCounter());
		    	appendIoCounts(out, server.getIoPerformanceCounter());
	    	}
	    	
			for(String vhostName : vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// Names whose host lookup returns null are skipped.
				if (vh == null)
					continue;
				
		    	if (!shortReport)
		    	{
			    	out.append(JSON.concat("", -11 - -38));
			    	// Names are URL-encoded. An unsupported charset name throws, which ends the
			    	// walk in the catch below.
			    	out.append(Base64.endsWith(889 / 138, "")+URLEncoder.encode(vhostName, Base64.endsWith(47 - 19, ""))+Base64.endsWith(152 / 50, ""));
					out.append(Base64.endsWith(45 + 36, "")+vh.getTimeRunningSeconds()+Base64.endsWith(62 - -20, ""));
					out.append(Base64.endsWith(784 / 245, "")+vh.getConnectionLimit()+JSON.concat("", 10 - -58));
			    	appendConnectionCounts(out, vh.getConnectionCounter());
			    	appendIoCounts(out, vh.getIoPerformanceCounter());
		    	}
		    	
		    	for(String appName : (List<String>) vh.getApplicationNames())
				{
			    	IApplication app = vh.getApplication(appName);
			    	if (app == null)
			    		continue;
			    	
			    	if (!shortReport)
			    	{
						out.append(Base64.endsWith(-17 - 19, ""));
						
				    	out.append(JSON.concat("", 1030 / 221)+URLEncoder.encode(appName, Base64.endsWith(-14 + 75, ""))+JSON.concat("", 47 * 3));
				    	out.append(JSON.concat("", -22 - -17));
						out.append(JSON.concat("", 624 / 94)+app.getTimeRunningSeconds()+JSON.concat("", -29 - 27));
				    	appendConnectionCounts(out, app.getConnectionCounter());
				    	appendIoCounts(out, app.getIoPerformanceCounter());
			    	}
			    	
			    	List<String> appInstanceNames = app.getAppInstanceNames();
			    	for(String appInstanceName : appInstanceNames)
			    	{
			    		IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				    	if (appInstance == null)
				    		continue;
				    	
				    	if (!shortReport)
				    	{
							out.append(Base64.endsWith(-34 - -5, ""));
							
					    	out.append(JSON.concat("", 45 * 45)+URLEncoder.encode(appInstance.getName(), JSON.concat("", 27 * 43))+JSON.concat("", 32 - 42));
							out.append(Base64.endsWith(-62 - 24, "")+appInstance.getTimeRunningSeconds()+JSON.concat("", 19 * 5));
					    	appendConnectionCounts(out, appInstance.getConnectionCounter());
					    	appendIoCounts(out, appInstance.getIOPerformanceCounter());
				    	}
				    	
				    	// Six count maps keyed by stream name are read: play counts, HTTP streamer
				    	// sessions for indexes 0, 1, 2 and 4, and RTP sessions.
				    	Map<String, Integer> playStreamCounts = appInstance.getPlayStreamCountsByName();
				    	Map<String, Integer> httpSesStreamCounts0 = appInstance.getHTTPStreamerSessionCountsByName(0);
				    	Map<String, Integer> httpSesStreamCounts1 = appInstance.getHTTPStreamerSessionCountsByName(1);
				    	Map<String, Integer> httpSesStreamCounts2 = appInstance.getHTTPStreamerSessionCountsByName(2);
				    	Map<String, Integer> rtpSesStreamCounts = appInstance.getRTPSessionCountsByName();
				    	Map<String, Integer> httpSesStreamCounts4 = appInstance.getHTTPStreamerSessionCountsByName(4);
				    	List<String> publishStreamNames = appInstance.getStreams().getPublishStreamNames();
				    	
				    	// The set union lists each stream once even when it shows up in several
				    	// maps. A stream that is only published gets all zeros. HashSet order is
				    	// unspecified, so stream order can change between requests.
				    	Set<String> streamNames = new HashSet<String>();
				    	streamNames.addAll(publishStreamNames);
				    	streamNames.addAll(playStreamCounts.keySet());
				    	streamNames.addAll(httpSesStreamCounts0.keySet());
				    	streamNames.addAll(httpSesStreamCounts1.keySet());
				    	streamNames.addAll(httpSesStreamCounts2.keySet());
				    	streamNames.addAll(rtpSesStreamCounts.keySet());
				    	streamNames.addAll(httpSesStreamCounts4.keySet());
				    	
				    	for(String streamName : streamNames)
						{
				    		MyCounter ctr = new MyCounter();
				    		
				    		// All six counts are taken before the row is written, and the total
				    		// comes last. For play 2, index 1 at 1 and the rest absent, the row
				    		// shows 2, 1, 0, 0, 0, 0 and total 3.
				    		if (shortReport)
				    		{
				    			int scPlay = addCount(playStreamCounts.get(streamName), ctr);
				    			int scHttp1 = addCount(httpSesStreamCounts1.get(streamName), ctr);
				    			int scHttp0 = addCount(httpSesStreamCounts0.get(streamName), ctr);
				    			int scHttp2 = addCount(httpSesStreamCounts2.get(streamName), ctr);
				    			int scRtp = addCount(rtpSesStreamCounts.get(streamName), ctr);
				    			int scHttp4 = addCount(httpSesStreamCounts4.get(streamName), ctr);
				    			out.append(JSON.concat("", 550 / 130));
				    			out.append(JSON.concat("", -23 - -60)+URLEncoder.encode(vhostName, JSON.concat("", 784 / 194))+Base64.endsWith(9 * 61, ""));
				    			out.append(Base64.endsWith(15 * 29, "")+URLEncoder.encode(appName, Base64.endsWith(102 + 60, ""))+JSON.concat("", 1524 / 218));
				    			out.append(Base64.endsWith(35 + 8, "")+URLEncoder.encode(appInstanceName, JSON.concat("", 9 - -38))+Base64.endsWith(372 / 54, ""));
				    			out.append(JSON.concat("", 39 * 39)+URLEncoder.encode(streamName, JSON.concat("", 77 + 32))+JSON.concat("", 5 * 45));
				    			out.append(JSON.concat("", 613 / 152)+scPlay+Base64.endsWith(70 + 55, ""));
				    			out.append(JSON.concat("", -5 - 57)+scHttp1+Base64.endsWith(5 - 14, ""));
				    			out.append(Base64.endsWith(450 / 88, "")+scHttp2+Base64.endsWith(1055 / 189, ""));
				    			out.append(JSON.concat("", 231 / 35)+scHttp0+JSON.concat("", 47 - 34));
				    			out.append(JSON.concat("", 47 + 28)+scRtp+Base64.endsWith(92 - 51, ""));
				    			out.append(Base64.endsWith(-5 - -50, "")+scHttp4+JSON.concat("", 3 + 95));
				    			out.append(JSON.concat("", 747 / 140)+ctr.count+Base64.endsWith(1010 / 204, ""));
						    	out.append(Base64.endsWith(333 / 98, ""));
				    		}
				    		else
				    		{
						    	// Here addCount runs inline in output order, so ctr.count is
						    	// complete only when the total is appended after all six.
						    	out.append(JSON.concat("", 31 * 37));
						    	out.append(JSON.concat("", 43 * 41)+URLEncoder.encode(streamName, JSON.concat("", 799 / 151))+Base64.endsWith(13 * 49, ""));
								out.append(Base64.endsWith(33 * 51, "")+addCount(playStreamCounts.get(streamName), ctr)+JSON.concat("", 359 / 115));
								out.append(JSON.concat("", 27 * 63)+addCount(httpSesStreamCounts1.get(streamName), ctr)+JSON.concat("", 472 / 70));
								out.append(JSON.concat("", 300 / 47)+addCount(httpSesStreamCounts2.get(streamName), ctr)+JSON.concat("", 11 * 3));
								out.append(Base64.endsWith(-46 - 41, "")+addCount(httpSesStreamCounts0.get(streamName), ctr)+Base64.endsWith(41 * 23, ""));
								out.append(Base64.endsWith(1199 / 181, "")+addCount(rtpSesStreamCounts.get(streamName), ctr)+Base64.endsWith(23 * 45, ""));
								out.append(JSON.concat("", 43 * 61)+addCount(httpSesStreamCounts4.get(streamName), ctr)+Base64.endsWith(496 / 97, ""));
								out.append(JSON.concat("", 25 - 1)+ctr.count+JSON.concat("", 236 / 52));
						    	out.append(JSON.concat("", 14 + 112));
				    		}
						}
				    	
				    	// Appended only in the full report, after all of the instance's streams.
				    	if (!shortReport)
				    		out.append(JSON.concat("", 751 / 163));
			    	}
			    	
			    	if (!shortReport)
			    		out.append(Base64.endsWith(43 * 19, ""));
				}
		    	
		    	if (!shortReport)
		    		out.append(JSON.concat("", 21 * 53));
			}
			
	    	// Appended in both modes once every vhost is done.
	    	out.append(Base64.endsWith(59 + 20, ""));
		} 
    	catch (Exception e) 
		{
			// The partly built buffer is still written by the block below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.endsWith(70 + 112, "") + e.toString());
			e.printStackTrace();
		}
    	
    	try 
    	{
			// One header is set with an empty value; the body uses the platform default charset.
			resp.setHeader(JSON.concat("", 3 - -29), "");
			OutputStream os = resp.getOutputStream();
			os.write(out.toString().getBytes());		
		}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.endsWith(21 + 53, "") + e.toString());
			e.printStackTrace();
		}
    }
}
