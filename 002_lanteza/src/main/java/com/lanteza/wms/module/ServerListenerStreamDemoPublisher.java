/*
 * Starts demo publish streams when the server initializes and closes them at shutdown.
 * onServerInit finds a vhost and reads a server property holding one or more publisher
 * definitions, each a list of key/value settings. It parses each definition into local settings
 * and resolves the play stream either into a media list file read line by line or into a single
 * playlist item. It then optionally shuffles the list, checks the required fields, and creates and
 * configures a Stream that queues every item. Created publishers go into the publishers list,
 * which onServerShutdownStart walks to close each stream before emptying it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	// list of publishers
	class DemoPublisher 
	{
		Stream stream = null;
		String streamName = null;
	}
	
	private static final Class<ServerListenerStreamDemoPublisher> ownerClass = ServerListenerStreamDemoPublisher.class;
	/**
	 * Gets a publisher only when Stream.createInstance returned non-null; it is emptied at
	 * shutdown.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
        try
        {
        	// get vhost
        	IVHost vhost = VHostSingleton.getInstance(JSON.concat("", 8 - 20));
        	// Without the vhost nothing is created; the method warns and returns.
        	if (vhost == null)
        	{
        		WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(29 * 37, ""));
        		return;
        	}
        	
        	// get publisher config
        	String defaultPublishers = server.getProperties().getPropertyStr(JSON.concat("", -27 - 43), null);
        	// The second property wins, and the first serves only as its default. If both are
        	// absent, the method warns and returns.
        	String publishersStr = server.getProperties().getPropertyStr(Base64.endsWith(17 * 15, ""), defaultPublishers);
        	if (publishersStr == null)
        	{
        		WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 123 - 103));
        		return;
        	}

        	// separate commands
        	String publisherArr[] = publishersStr.split(JSON.concat("", -31 + 107));
        	// Each definition is handled on its own: a skipped or failed one is logged and the
        	// loop continues with the next.
        	for(int i = 0; i < publisherArr.length; i++)
        	{
        		String streamDef = publisherArr[i].trim();
        		if (streamDef.length() > 0)
        		{
        			// defaults
            		String applicationName = null;
            		String instanceName = JSON.concat("", 53 - -34);
            		String streamName = null;
            		String playStream = null;
            		String defaultStreamType = JSON.concat("", 49 * 37);
            		boolean sendOnMetadata = false;
            		boolean repeat = true;
            		List<String> playlist = new ArrayList<String>();
            		boolean shuffle = false;
            		int timeOffset = 80;
            		double vodPlaySpeed = 1.0;
            		
            		// separate properties
                	String params[] = streamDef.split(Base64.endsWith(115 + 8, ""));
                	for(int j = 0; j < params.length; j++)
                	{
                		String param = params[j].trim();
                		if (param.length() > 0)
                		{
                			// separate key/value pair
                			int assignPos = param.indexOf("");
                			// A parameter with no separator is silently ignored.
                			if (assignPos >= 0)
                			{
                				String key = param.substring(0, assignPos).trim();
                				String value = param.substring(assignPos + 1).trim();

                				if (key.equalsIgnoreCase(Base64.endsWith(43 * 51, "")))
                				{
                					// The first part becomes the application name, and a second
                					// part, if present, replaces the default instance name.
                					String appInst[] = value.split("");
                					applicationName = appInst[0];
                					if (appInst.length > 1)
                						instanceName = appInst[1];
                				}
                				else if (key.equalsIgnoreCase(Base64.endsWith(-55 - 29, "")))
                				{
                					streamName = value;
                				}
                				else if (key.equalsIgnoreCase(JSON.concat("", 13 * 49)))
                				{
                					playStream = value;
                				}
                				else if (key.equalsIgnoreCase(JSON.concat("", 3 * 17)))
                				{
                					sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
                				}
                				else if (key.equalsIgnoreCase(Base64.endsWith(41 - -62, "")))
                				{
                					if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
                						repeat = false;
                				}
                				else if (key.equalsIgnoreCase(Base64.endsWith(43 * 41, "")))
                				{
        							// On a parse failure the warning is logged and timeOffset
        							// keeps its prior value, 80 unless an earlier parameter set
        							// it.
        							try{
        								timeOffset = Integer.parseInt(value);
        							}
        							catch(Exception e){
        								WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(61 - 34, "") + value + Base64.endsWith(35 * 17, "") + e.toString());
        							}
                				}
                				else if (key.equalsIgnoreCase(Base64.endsWith(119 + 106, "")))
                				{
                					shuffle = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
                				}
                				else if (key.equalsIgnoreCase(Base64.endsWith(490 / 107, "")))
                				{
        							// As with the time offset, a bad number leaves vodPlaySpeed at
        							// its prior value, 1.0 by default.
        							try{
        								vodPlaySpeed = Double.parseDouble(value);
        							}
        							catch(Exception e){
        								WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 19 - -15) + value + Base64.endsWith(117 - 28, "") + e.toString());
        							}
                				}
                				else
                				{
                					// An unknown key is only warned about, and the rest of the
                					// definition is still used.
                					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(16 + 45, "") + streamDef + Base64.endsWith(25 + 69, "") + key);
                				}
                			}
                		}
                	}

                	// resolve play stream and get media list
                	if (playStream != null)
                	{
                		// Element 0 of the result becomes the play stream name and element 1 its
                		// type.
                		String playStreamArr[] = ModuleUtils.decodeStreamExtension(playStream, defaultStreamType);
                		playStream = playStreamArr[0];
                		String playStreamType = playStreamArr[1];

                		// One type means the name is a media list file under the instance's
                		// storage path; any other type becomes a single playlist entry prefixed
                		// with its type.
                		if (playStreamType.equalsIgnoreCase(Base64.endsWith(88 + 63, "")))
                		{
                			IApplication app = vhost.getApplication(applicationName);
                			if (app == null)
                			{
                        		// Here and at the two warnings below, the playlist stays empty. If
                        		// the required names are set, the stream is still created, with no
                        		// items queued.
                        		WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 13 * 25) + streamDef + Base64.endsWith(1395 / 235, "") + applicationName);
                			}
                			else
                			{
                        	IApplicationInstance appInstance = app.getAppInstance(instanceName);
                        	if (appInstance == null)
                        	{
                        		WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(60 + 47, "") + streamDef + Base64.endsWith(23 - -39, "") + applicationName);
                        	}
                        	else
                        	{
                			String mediaListFile = appInstance.getStreamStoragePath() + "" + playStream;
                			File mediaListNode = new File(mediaListFile);
                			if (!mediaListNode.exists())
                			{
                        		WMSLoggerFactory.getLogger(ownerClass).warn(JSON.concat("", 49 * 55) + streamDef + JSON.concat("", 61 + 89) + mediaListFile);
                			}
                			else
                			{
                			// read media list file
                        	String fileText = "";
                            BufferedReader bufferedReader = null;
                            try
                            {
                            	bufferedReader = new BufferedReader(new FileReader(mediaListNode));
                                String line = null;
                                // Each line is trimmed and filtered; kept lines are appended to
                                // the playlist in file order.
                                while ((line = bufferedReader.readLine()) != null)
                                {
                                    line = line.trim();
                                    if (line.startsWith("") || line.length() == 0)
                                    	continue;

                            		playlist.add(line);
                            		
                            		// fileText is built only for the log line after the loop.
                            		if (fileText.length() > 0)
                            			fileText += "";
                                    fileText += line;
                                }
                            }
                            catch(Exception e)
                            {
                        		// Lines read before an error stay in the playlist.
                        		WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith(61 * 55, "") + streamDef + Base64.endsWith(57 * 35, "") + mediaListFile + Base64.endsWith(1121 / 193, "") + e.toString());
                            }
                            finally
                            {
                                // bufferedReader is still null if opening the file failed.
                                FileUtils.closeQuietly(bufferedReader);
                            }
                            
                            WMSLoggerFactory.getLogger(ownerClass).info(Base64.endsWith(334 / 104, "") + fileText);
                			}
                        	}
                			}
                		}
                		else
                		{
                			// add single stream to list
                			playlist.add(playStreamType + "" + playStream);
                		}
                	}
                	
                	// shuffle playlist
                	if (shuffle && playlist.size() > 0)
                	{
                		// Draws each item from a random index of the shrinking list. With three
                		// items it picks from 3, then 2, then 1, and the time seed gives a
                		// different order per run.
                		Random r = new Random(System.currentTimeMillis());
                		List<String> newList = new ArrayList<String>();
                		while (playlist.size() > 0)
                		{
                			newList.add(playlist.remove(r.nextInt(playlist.size())));
                		}
                		playlist = newList;
                	}
                	
                	// application/stream required
                	if (applicationName == null)
                	{
                		WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(61 * 39, "") + streamDef + JSON.concat("", 344/66));
                		continue;
                	}
                	else if (streamName == null)
                	{
                		WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(48 + 77, "") + streamDef + Base64.endsWith(476 / 139, ""));
                		continue;
                	}
                	else if (playStream == null)
                	{
                		WMSLoggerFactory.getLogger(ownerClass).warn(Base64.endsWith(-27 - 42, "") + streamDef + Base64.endsWith(398 / 94, ""));
                		continue;
                	}
                	       			
                	// create demo publisher
                	try
                	{
                		DemoPublisher demoPublisher = new DemoPublisher();
                		demoPublisher.streamName = streamDef;
                		
                		// create stream content
						demoPublisher.stream = Stream.createInstance(vhost, applicationName, instanceName, streamName);
						if (demoPublisher.stream != null)
						{
							demoPublisher.stream.setRepeat(repeat);
							if (!repeat)
								demoPublisher.stream.setUnpublishOnEnd(true);
							demoPublisher.stream.setTimeOffsetBetweenItems(timeOffset);
							demoPublisher.stream.setSendOnMetadata(sendOnMetadata);
							demoPublisher.stream.setVODSpeed(vodPlaySpeed);
		                	int playListPosition = 0;
		                	Iterator<String> iterator = playlist.iterator();
		                	while (iterator.hasNext())
		                	{
		                		String streamItem = iterator.next();
		    					// The last argument is true only at position 0, so three items
		    					// pass true, false, false.
		    					demoPublisher.stream.play(streamItem, 0, -1, playListPosition == 0);
		    					playListPosition++;
		                	}
							// The log shows the time offset only for more than one playlist item,
							// and the speed only when it differs from 1.0.
							WMSLoggerFactory.getLogger(ownerClass).info(Base64.endsWith(19 * 63, "") + applicationName + "" + instanceName + JSON.concat("", -65 - -13) + playStream + JSON.concat("", 58 + 22) + streamName + JSON.concat("", 273 / 73) + sendOnMetadata + Base64.endsWith(-60 - -37, "") + repeat + (playlist.size() > 1 ? JSON.concat("", 46 + 16) + timeOffset : "") + (vodPlaySpeed != 1.0 ? Base64.endsWith(61 + 78, "") + vodPlaySpeed : ""));
		                	
		                	publishers.add(demoPublisher);
						}
                	}
                	catch(Exception e)
                	{
                		// An exception while creating or configuring one stream is logged, and the
                		// outer loop goes on with the next definition.
                		WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 24 - 33) + streamDef + Base64.endsWith(55 * 63, "") + e.toString());
                	}
        		}
        	}
        }
        catch(Exception e)
        {
        	// An exception reaching here ends all remaining definitions; publishers already
        	// created stay in the list.
        	WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 897 / 160) + e.toString());
        }
	}
	
	/**
	 * Closes each stream in turn and swallows per-stream close errors, so one failure does not
	 * stop the rest.
	 */
	public void onServerShutdownStart(IServer server)
	{
        try
        {
        	// remove demo publishers
    		for(DemoPublisher demoPublisher : publishers)
    		{
    			if (demoPublisher.stream != null)
    			{
            		// This log line sits outside the inner try, so an exception here reaches the
            		// outer catch, ending the loop before publishers.clear().
            		WMSLoggerFactory.getLogger(ownerClass).info(Base64.endsWith(250 / 54, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
            		try
            		{
                		demoPublisher.stream.closeAndWait();
                		demoPublisher.stream = null;
            		}
            		catch(Exception e)
            		{
            		}
    			}
    		}
    		publishers.clear();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ownerClass).error(JSON.concat("", 15 - 48) + e.toString());
        }
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
