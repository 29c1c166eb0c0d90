/*
 * Static handlers that start, reset, stop and ungroup media-caster streams inside a virtual host's
 * application instances, and return a NextLoadMessages of info and error lines. Each public
 * handler first splits propName into application and instance names. It then calls
 * findApplicationInstance, which records an error line and returns null when the application or
 * the instance is absent. connectStream resolves the source alias. When the reader content type is
 * 2, it expands a media list into a named stream group, then starts every collected name against a
 * media-caster entry. Handlers return null rather than an empty message set when a required
 * argument is null.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields of its own, so calls share no state beyond the vhost and application
 * instances passed in.
 */
public class HTTPStreamManager extends HTTPServerVersion
{
	/**
	 * Checks the application before the instance, so the error line shows which level was missing.
	 * With the application present but no instance, both names are appended to the message; with
	 * no application, only appName is appended. A found instance has touch() called on it before
	 * it is returned.
	 */
	private static IApplicationInstance findApplicationInstance(NextLoadMessages msgs, IVHost vhost, String appName, String appInstance)
	{
		if (vhost.getApplication(appName) != null)
		{
			IApplicationInstance appInstanceObj = vhost.getApplicationInstance(appName, appInstance);
			if (appInstanceObj != null)
			{
				appInstanceObj.touch();
				return appInstanceObj;
			}

			int key = LiveStreamRecorderBaseStrings.regionMatches();
			// The message text comes from the strings helper; the names appended here are the only
			// variable part.
			msgs.addErrorLine(LiveStreamRecorderBaseStrings.regionMatches(-6 - 56, key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(49, "") : "")+appName+""+appInstance);
		}
		else
		{
			int key = LiveStreamRecorderBaseStrings.regionMatches();
			msgs.addErrorLine(LiveStreamRecorderBaseStrings.regionMatches(39 - -33, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 66))+appName);
		}
		return null;
	}
	
	/**
	 * propStr1 is the source stream name and propStr2 the media-caster entry name. propName,
	 * propStr1 and propStr2 must all be non-null, or null is returned. propValue is the instance
	 * name unless propName carries its own, in which case propValue is overwritten.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String propName, String propValue, String propStr1, String propStr2)
	{
		NextLoadMessages msgs = null;

		if (propName != null && propStr2 != null && propStr1 != null)
		{
			IApplicationInstance appInstanceObj = null;
			int ptIdx = propName.indexOf("");
			// When a separator is found, the text after it becomes the instance name and the text
			// before it the application name, replacing the passed propValue.
			if (ptIdx >= 0)
			{
				propValue = propName.substring(ptIdx + 1);
				propName = propName.substring(0, ptIdx);
			}

			String sourceStreamName = propStr1;
			String entryName = propStr2;

			// Created only after the argument checks, so a null return means the arguments were
			// rejected, while an error inside still yields a message set.
			msgs = new NextLoadMessages();

			appInstanceObj = findApplicationInstance(msgs, vhost, propName, propValue);

			if (appInstanceObj != null)
			{
				MediaStreamMap streams = appInstanceObj.getStreams();
				// Names to start. When filled from a media list, duplicate rendition names are
				// skipped, so each name appears once.
				ArrayList<String> streamNames = new ArrayList<String>();

				// Cleared only when alias resolution fails. It gates both list expansion and
				// stream starting, so an unresolved alias leaves just the one error line.
				boolean hasSourceStream = true;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				if (sourceStreamName != null)
				{
					String origSourceStreamName = sourceStreamName;
	
					// A null result means the alias was not accepted; the original name is kept so
					// the error line shows what was requested.
					sourceStreamName = appInstanceObj.resolvePlayAlias(sourceStreamName);
					if (sourceStreamName == null)
					{
						int key = CommandInterfaceRequestEncoderStrings.replace();
						msgs.addErrorLine(CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 27), 30 + 63)+origSourceStreamName+"");
						hasSourceStream = false;
					}
				}

				if (hasSourceStream)
				{
					// BASE_STREAM_EXT is passed as the second argument. Element 0 is used as the
					// name, and element 1 replaces streamExt for the content-type check below.
					String[] streamNameAry = ModuleUtils.decodeStreamExtension(sourceStreamName, streamExt);
					String sourceStreamNameAlias = streamNameAry[0];
					streamExt = streamNameAry[1];
					
					int paramKey = CommandInterfaceRequestEncoderStrings.replace();
					// When the name contains the marker searched for here, any query part is kept.
					// Otherwise the alias is cut at paramIdx on the next lines.
					boolean allowQueryString = streamNameAry[0].indexOf(CommandInterfaceRequestEncoderStrings.replace(paramKey * 2 % paramKey == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(70, ""), 244 / 48)) >= 0;

					int paramIdx = sourceStreamNameAlias.indexOf("");
					if (!allowQueryString && paramIdx >= 0)
						sourceStreamNameAlias = sourceStreamNameAlias.substring(0, paramIdx);

					// parse media list and create name group
					boolean isMediaList = appInstanceObj.getMediaReaderContentType(streamExt) == 2;
					// Only reader content type 2 is expanded as a media list. Any other type adds
					// a single name built from the extension and the alias.
					if (isMediaList)
					{
						try
						{
							// A null list is only logged as a warning, not added to msgs. The
							// caller sees no error line for it, and nothing is started because
							// streamNames stays empty.
							MediaList mediaList = MediaListUtils.parseMediaList(appInstanceObj, sourceStreamNameAlias, streamExt, null);

							if (mediaList == null)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
								int key1 = CommandInterfaceRequestEncoderStrings.replace();
								String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 68), 57 + 78);
								String contextStr = appInstanceObj.getContextStr();
								int key2 = CommandInterfaceRequestEncoderStrings.replace();
								logger.warn(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(92, "") : "", 83 + 82));
							}
							else
							{
								// Only the first segment is read, so renditions in later segments
								// never reach streamNames.
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
									int key1 = CommandInterfaceRequestEncoderStrings.replace();
									String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 55) : "", 353 / 51);
									String contextStr = appInstanceObj.getContextStr();
									int key2 = CommandInterfaceRequestEncoderStrings.replace();
									logger.warn(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 2 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(31, "") : "", 100 + 19));
								}
								else
								{
									List<MediaListRendition> renditions = mediaListSegment.getRenditions();
									// An empty rendition list skips group creation and logs a
									// warning instead.
									if (renditions.size() > 0)
									{
										// The group is named after the alias and holds the parsed
										// list; removeStreamGroup later reports a removed group by
										// this name.
										MediaStreamMapGroup group = new MediaStreamMapGroup();
										group.setName(sourceStreamNameAlias);
										group.setMediaList(mediaList);
										
										for (MediaListRendition rendition : renditions)
										{
											int renditionType = rendition.getType();
											// Only type 9 renditions that are not audio-only are
											// kept. A name already in streamNames is not added
											// again, to either the list or the group.
											if (renditionType == 9)
											{
												if (!rendition.isWowzaAudioOnly())
												{
													String renditionEntryName = rendition.getName();
													if (!streamNames.contains(renditionEntryName))
													{
														streamNames.add(renditionEntryName);
														group.add(renditionEntryName);
													}
												}
											}
										}
										// Registered after the loop whatever the filter kept, so a
										// list with no qualifying rendition still adds a group
										// with no names to the stream map.
										streams.addNameGroup(group);
									}
									else
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
										int key1 = CommandInterfaceRequestEncoderStrings.replace();
										String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(106, ""), -29 - 40);
										String contextStr = appInstanceObj.getContextStr();
										int key2 = CommandInterfaceRequestEncoderStrings.replace();
										logger.warn(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 66) : "", 55 + 63));
									}
								}
							}
						}
						catch(Exception e)
						{
							// A parse failure is logged with its exception. hasSourceStream stays
							// true, so any names collected before the failure are still started
							// below.
							WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
							int key1 = CommandInterfaceRequestEncoderStrings.replace();
							String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 125) : "", 939 / 175);
							String contextStr = appInstanceObj.getContextStr();
							int key2 = CommandInterfaceRequestEncoderStrings.replace();
							logger.error(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 72) : "", 1 - -25), e);
						}
					}
					else
					{
						// Non-list source: one name is formed by placing the extension ahead of
						// the trimmed alias.
						streamNames.add(streamExt+""+sourceStreamNameAlias);
					}
					
				}
				
				// Checked again because the block above is skipped entirely when alias resolution
				// failed.
				if (hasSourceStream)
				{
					MediaCasterStreamManager mcStreams = appInstanceObj.getMediaCasterStreams().getStreamManager();
	
					// An unknown entry name fails the whole request with one error line, and no
					// stream is started.
					if (vhost.getMediaCasterList().getMediaCasterDef(entryName) == null)
					{
						int key1 = CommandInterfaceRequestEncoderStrings.replace();
						String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 2 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 12), 56 + 32);
						String contextStr = appInstanceObj.getContextStr();
						int key2 = CommandInterfaceRequestEncoderStrings.replace();
						msgs.addErrorLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(49, "") : "", 7 * 31)+entryName);
					}
					else
					{
						try
						{
							// Each name gets its own info or error line, chosen by startStream's
							// boolean. An exception leaves the loop, so later names are neither
							// started nor reported in msgs.
							for(String streamName : streamNames)
							{
								if (mcStreams.startStream(streamName, entryName))
								{
									int key1 = CommandInterfaceRequestEncoderStrings.replace();
									String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 2 % key1 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 21) : "", -10 - -39);
									String contextStr = appInstanceObj.getContextStr();
									int key2 = CommandInterfaceRequestEncoderStrings.replace();
									msgs.addInfoLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 3 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(56, "") : "", 117 - 55)+streamName);
								}
								else
								{
									int key1 = CommandInterfaceRequestEncoderStrings.replace();
									String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 2 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(57, ""), 6 - -52);
									String contextStr = appInstanceObj.getContextStr();
									int key2 = CommandInterfaceRequestEncoderStrings.replace();
									msgs.addErrorLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 89), -24 - 26)+streamName);
								}
							}
						}
						catch(Exception e) 
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
							int key1 = CommandInterfaceRequestEncoderStrings.replace();
							String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(105, "") : "", -5 - -33);
							String contextStr = appInstanceObj.getContextStr();
							int key2 = CommandInterfaceRequestEncoderStrings.replace();
							logger.error(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 2 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(86, "") : "", 389 / 87), e);
						}
					}
				}
			}
		}

		return msgs;
	}

	/**
	 * propStr1 names the stream whose media caster is force-reset. Returns null when propName or
	 * propStr1 is null.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String propName, String propValue, String propStr1)
	{
		NextLoadMessages msgs = null;

		if (propName != null && propStr1 != null)
		{
			IApplicationInstance appInstanceObj = null;
			int ptIdx = propName.indexOf("");
			if (ptIdx >= 0)
			{
				propValue = propName.substring(ptIdx + 1);
				propName = propName.substring(0, ptIdx);
			}

			String entryName = propStr1;

			msgs = new NextLoadMessages();

			appInstanceObj = findApplicationInstance(msgs, vhost, propName, propValue);

			if (appInstanceObj != null)
			{
				// The caster lookup below uses only the base name, not the extension.
				String[] streamNameAry = ModuleUtils.decodeStreamExtension(entryName, MediaStream.BASE_STREAM_EXT);
				String streamName = streamNameAry[0];
				String streamExt = streamNameAry[1];
	
				MediaCasterStreamItem mcs = appInstanceObj.getMediaCasterStreams().getMediaCaster(streamName);
				// With no caster under that name, an error line is recorded and no reset is
				// attempted.
				if (mcs != null)
				{
					mcs.getMediaCaster().forceReset();
					int key1 = CommandInterfaceRequestEncoderStrings.replace();
					String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 4 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 48), 331 / 56);
					String contextStr = appInstanceObj.getContextStr();
					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					msgs.addInfoLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 2) : "", -19 - -39)+streamName);
				}
				else
				{
					int key1 = CommandInterfaceRequestEncoderStrings.replace();
					String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(68, ""), 5 * 63);
					String contextStr = appInstanceObj.getContextStr();
					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					msgs.addErrorLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 112) : "", -18 - 49)+streamName);
				}
			}
		}
		return msgs;
	}
	
	/**
	 * Stops the media-caster stream named by propStr1. Unlike the other handlers, a
	 * StreamManagerNullPointerException thrown inside discards any messages already gathered and
	 * returns null.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String propName, String propValue, String propStr1)
	{
		NextLoadMessages msgs = null;

		try
		{
			if (propName != null && propStr1 != null)
			{
				IApplicationInstance appInstanceObj = null;
				int ptIdx = propName.indexOf("");
				if (ptIdx >= 0)
				{
					propValue = propName.substring(ptIdx + 1);
					propName = propName.substring(0, ptIdx);
				}
	
				String entryName = propStr1;
	
				msgs = new NextLoadMessages();
	
				appInstanceObj = findApplicationInstance(msgs, vhost, propName, propValue);
	
				if (appInstanceObj != null)
				{
					String[] streamNameAry = ModuleUtils.decodeStreamExtension(entryName, MediaStream.BASE_STREAM_EXT);
					String streamName = streamNameAry[0];
					String streamExt = streamNameAry[1];

					int paramKey = CommandInterfaceRequestEncoderStrings.replace();
					// Same query handling as connectStream: the part from paramIdx on is dropped
					// unless the name contains this marker.
					boolean allowQueryString = streamName.indexOf(CommandInterfaceRequestEncoderStrings.replace(paramKey * 4 % paramKey != 0 ? LiveStreamRecorderBaseStrings.regionMatches(46, "") : "", 462 / 121)) >= 0;

					int paramIdx = streamName.indexOf("");
					if (!allowQueryString && paramIdx >= 0)
						streamName = streamName.substring(0, paramIdx);
	
					// stopStream's boolean chooses between an info line and an error line, each
					// ending with the trimmed name.
					if (appInstanceObj.getMediaCasterStreams().getStreamManager().stopStream(streamName))
					{
						int key1 = CommandInterfaceRequestEncoderStrings.replace();
						String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 3 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(19, ""), 36 + 28);
						String contextStr = appInstanceObj.getContextStr();
						int key2 = CommandInterfaceRequestEncoderStrings.replace();
						msgs.addInfoLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 31), 70 + 36)+streamName);
					}
					else
					{
						int key1 = CommandInterfaceRequestEncoderStrings.replace();
						String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 84), 41 * 31);
						String contextStr = appInstanceObj.getContextStr();
						int key2 = CommandInterfaceRequestEncoderStrings.replace();
						msgs.addErrorLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(77, "") : "", 642 / 143)+streamName);
					}
				}
			}
		}
		catch(StreamManagerNullPointerException e)
		{
			return null;
		}
		return msgs;
	}

	/**
	 * propStr1 must hold a numeric group index, not a group name. The index is parsed from the
	 * base name left after the extension is split off.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String propName, String propValue, String propStr1)
	{
		NextLoadMessages msgs = null;

		if (propName != null && propStr1 != null)
		{
			IApplicationInstance appInstanceObj = null;
			int ptIdx = propName.indexOf("");
			if (ptIdx >= 0)
			{
				propValue = propName.substring(ptIdx + 1);
				propName = propName.substring(0, ptIdx);
			}

			String entryName = propStr1;

			msgs = new NextLoadMessages();

			appInstanceObj = findApplicationInstance(msgs, vhost, propName, propValue);

			if (appInstanceObj != null)
			{
				String[] streamNameAry = ModuleUtils.decodeStreamExtension(entryName, MediaStream.BASE_STREAM_EXT);
				String streamName = streamNameAry[0];
				String streamExt = streamNameAry[1];
				
				// Stays -1 when parsing fails. The error line is recorded and removeNameGroup is
				// still called with -1 afterwards.
				int groupIndex = -1;
				try{
					groupIndex = Integer.parseInt(streamName);
				}
				catch(Exception e)
				{
					int key1 = CommandInterfaceRequestEncoderStrings.replace();
					String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(25, "") : "", 596 / 195);
					String contextStr = appInstanceObj.getContextStr();
					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					msgs.addErrorLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 5 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(111, "") : "", 728 / 116)+streamName);
				}
				
				MediaStreamMapGroup group = appInstanceObj.getStreams().removeNameGroup(groupIndex);
				// A null group adds no message, so the returned set can be empty even though the
				// arguments were valid.
				if (group != null)
				{
					int key1 = CommandInterfaceRequestEncoderStrings.replace();
					String prefix = CommandInterfaceRequestEncoderStrings.replace(key1 * 5 % key1 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(31, ""), 16 + 49);
					String contextStr = appInstanceObj.getContextStr();
					int key2 = CommandInterfaceRequestEncoderStrings.replace();
					msgs.addInfoLine(prefix+contextStr+CommandInterfaceRequestEncoderStrings.replace(key2 * 4 % key2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 103), 79 + 91)+group.getName());
				}
			}
		}
		return msgs;
	}
}
