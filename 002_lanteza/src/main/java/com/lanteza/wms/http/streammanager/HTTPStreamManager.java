/*
 * Runs an admin page on the virtual host: command requests change media caster streams, and a page
 * request lists every application instance's streams and groups. Each command puts what happened
 * into a NextLoadMessages object. The object is stored in pendingMessages under a counter value,
 * and the client is redirected to a URL that carries that number. When the template page is next
 * loaded, the matching entry is removed and its errors and infos are put into the rendered HTML.
 * Other paths are copied unchanged from class-path resources.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Collects the error and info text for one command so it can be shown on the next page load;
	 * both fields stay null until something is added.
	 */
	class NextLoadMessages
	{
		/**
		 * HTML-encoded error text; each later error is added after a separator string, so null
		 * means the command reported no error.
		 */
		String errors = null;
		String infos = null;

		/**
		 * Encodes the new text before storing it, because the stored text is later put straight
		 * into the page markup; a null argument fails inside HTMLEncode.
		 */
		final void addError(String aError)
		{
			if (this.errors == null)
				errors = HTMLEncode(aError);
			else
				errors += Base64.endsWith(-16 - -25, "") + HTMLEncode(aError);
		}

		/**
		 * Works like addError but builds the info text, which the page renders apart from the
		 * errors.
		 */
		final void addInfo(String aInfo)
		{
			if (this.infos == null)
				infos = HTMLEncode(aInfo);
			else
				infos += Base64.endsWith(683 / 104, "") + HTMLEncode(aInfo);
		}
	}

	/**
	 * Paired by index with escapeReplacements: the character at position j is replaced by the
	 * string at position j.
	 */
	private static final char[] escapeChars =
	{
	};
	/**
	 * Must hold at least as many entries as escapeChars, or HTMLEncode would index past its end
	 * when a character matches.
	 */
	private static final String[] escapeReplacements =
	{
			Base64.endsWith(475 / 141, ""), Base64.endsWith(53 * 25, ""), Base64.endsWith(51 * 17, ""), Base64.endsWith(680 / 126, "")
	};
	/**
	 * Cached page template, filled from the resource stream on the first template request and
	 * reused after that.
	 */
	private String template = null;

	/**
	 * Gives each stored message set its own key; it is raised and read only while pendingMessages
	 * is locked, and the int wraps to negative after Integer.MAX_VALUE.
	 */
	private int messageCounter = 0;
	/**
	 * Message sets waiting for the redirected page load, keyed by the counter as a string; reads
	 * and writes both lock this map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Goes through the input one character at a time, giving the matching replacement string for
	 * each character in escapeChars and the character itself otherwise; a null input throws
	 * NullPointerException when length() is called.
	 */
	public static String HTMLEncode(String aIn)
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < aIn.length(); i++)
		{
			boolean doCopy = true;
			char c = aIn.charAt(i);
			// Linear search of the escape table; the break stops at the first match, so only one
			// replacement is added per character.
			for (int j = 0; j < escapeChars.length; j++)
			{
				if (escapeChars[j] == c)
				{
					out.append(escapeReplacements[j]);
					doCopy = false;
					break;
				}
			}
			// doCopy stays true only when no escape entry matched, so the character is copied as
			// is.
			if (doCopy)
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * Looks up an application and then one of its instances under the vhost application write
	 * lock. A missing application or instance adds an error to messages and returns null. Any
	 * exception is logged and also gives null, so callers only need to check for null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;

		// The lock is released in the finally block, so an exception thrown by a lookup cannot
		// leave it held.
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app == null)
			{
				messages.addError(JSON.concat("", 59 * 45) + appName);
			}
			else
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance == null)
				{
					messages.addError(JSON.concat("", -50 + 58) + appName + "" + appInstanceName);
				}
				else
				{
					// Called only after a successful lookup, on the instance about to be returned
					// to the command.
					appInstance.touch();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 14 - -47) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		// Stays null when either lookup fails or an exception is caught.
		return appInstance;
	}

	/**
	 * Returns at once when authentication fails. A request with a file path either runs a command
	 * and redirects, or sends a resource or the rendered template. Any other request gets a 302
	 * redirect.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String inPath = getPath(req, false);
		String filePath = getPath(req, true);
		// Both tests look at the same value; a request that passes them has a non-empty file path.
		if (filePath.length() > 0 && !filePath.equals(""))
		{
			// Strips the file part from the end of the full path to get the provider's own base
			// path, used to build redirects; for example, a 20-character inPath and an 8-character
			// filePath give the first 12 characters.
			String httpProviderPath = inPath.substring(0, inPath.length() - filePath.length());
			String queryStr = "";
			// When the separator is found, the text after it becomes queryStr and the text before
			// it stays as filePath; for example, a match at index 5 in a 12-character path gives
			// characters 6 to 11 and 0 to 4.
			int queryStrIdx = filePath.indexOf("");
			if (queryStrIdx >= 0)
			{
				queryStr = filePath.substring(queryStrIdx + 1);
				filePath = filePath.substring(0, queryStrIdx);
			}
			if (!filePath.startsWith(""))
				filePath = "" + filePath;

			String command = "";
			// Only paths with this prefix parse the request body for parameters and read a
			// command. filePath is then set to a fixed value.
			if (filePath.startsWith(Base64.endsWith(730 / 119, "")))
			{
				req.parseBodyForParams(true);
				command = req.getParameter(JSON.concat("", 679 / 140));
				filePath = JSON.concat("", 15 * 61);
			}

			// getParameter can give null, so it is made empty, which sends the request down the
			// resource path below.
			if (command == null)
				command = "";

			// Stays null unless a command has all its required parameters; a null value leads to a
			// redirect with no message key.
			NextLoadMessages messages = null;
			if (command.length() > 0)
			{
				if (command.equals(JSON.concat("", 475 / 108)))
				{
					String appName = req.getParameter(JSON.concat("", 56 + 6));
					String appInstanceName = Base64.endsWith(7 * 11, "");
					String mediacasterId = req.getParameter(JSON.concat("", 14 - 52));
					String streamName = req.getParameter(JSON.concat("", 45 * 35));
					// Starting needs all three parameters; if any is missing, no messages are
					// created and the redirect has no message key.
					if (appName != null && mediacasterId != null && streamName != null)
					{
						// The application parameter may name an instance too: the text after the
						// index becomes the instance name, and otherwise the default instance name
						// set above is kept.
						int appInstanceIdx = appName.indexOf("");
						if (appInstanceIdx >= 0)
						{
							appInstanceName = appName.substring(appInstanceIdx + 1);
							appName = appName.substring(0, appInstanceIdx);
						}

						messages = new NextLoadMessages();

						IApplicationInstance appInstance = this.findAppInstance(messages, vhost, appName, appInstanceName);
						if (appInstance != null)
						{
							MediaStreamMap appStreams = appInstance.getStreams();
							boolean streamRequestOk = true;
							String streamExtension = JSON.concat("", -19 - 35);
							// Resolves a play alias through the concrete ApplicationInstance; a
							// null result records an error and turns off streamRequestOk in the
							// else branch below.
							if (streamName != null)
							{
								String origStreamName = streamName;
								streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
								if (streamName == null)
									messages.addError(JSON.concat("", 63 * 43) + origStreamName + "");
							}

							List<String> streamList = new ArrayList<String>();

							if (streamName != null)
							{
								// decodeStreamExtension gives a pair: element 0 is the bare stream
								// name and element 1 is the extension, with the default given when
								// none is found.
								String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
								streamName = streamNameExt[0];
								streamExtension = streamNameExt[1];

								// Names that contain this marker keep their full text; other names
								// are cut at prefixIdx.
								boolean isRecording = streamName.indexOf(JSON.concat("", 39 * 49)) >= 0;

								int prefixIdx = streamName.indexOf("");
								if (!isRecording && prefixIdx >= 0)
								{
									String prefix = streamName.substring(prefixIdx + 1);
									streamName = streamName.substring(0, prefixIdx);
								}

								int mediaStreamType = appInstance.getMediaReaderContentType(streamExtension);
								// Content type 2 is expanded through a parsed media list into
								// several streams; any other type goes into streamList as one
								// entry.
								if (mediaStreamType == 2)
								{
									try
									{
										// A null list, a missing first segment and an empty
										// rendition list each only log a warning, so streamList
										// stays empty and no stream is started.
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class)
													.warn(Base64.endsWith(525 / 138, "") + appInstance.getContextStr() + Base64.endsWith(85 + 17, ""));
										}
										else
										{
											MediaListSegment mls = mediaList.getFirstSegment();
											if (mls == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class)
														.warn(JSON.concat("", -15 - -59) + appInstance.getContextStr() + JSON.concat("", 96 - 84));
											}
											else
											{
												List<MediaListRendition> mlrList = mls.getRenditions();
												if (mlrList.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class)
															.warn(Base64.endsWith(23 * 11, "") + appInstance.getContextStr() + JSON.concat("", 19 + 86));
												}
												else
												{
													// The group takes the requested stream name and the
													// parsed media list, so it can be found and listed
													// later.
													MediaStreamMapGroup group = new MediaStreamMapGroup();
													group.setName(streamName);
													group.setMediaList(mediaList);

													for (MediaListRendition mlr : mlrList)
													{
														// Only renditions of type 9 that are not audio-only
														// are started; the contains check means a rendition
														// name that appears twice is added once to both the
														// list and the group.
														if (mlr.getType() == 9 && !mlr.isWowzaAudioOnly())
														{
															String strm = mlr.getName();
															if (!streamList.contains(strm))
															{
																streamList.add(strm);
																group.add(strm);
															}
														}
													}
													// Registers the group in the instance's stream map;
													// the page lists it, and the group-removal command
													// can remove it by its numeric id.
													appStreams.addNameGroup(group);
												}
											}
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class)
												.error(Base64.endsWith(-16 - 27, "") + appInstance.getContextStr() + Base64.endsWith(-55 - 24, "") + e.toString());
									}

								}
								else
								{
									// The entry is the extension, a separator string and the name
									// joined together, which is the form passed to startStream
									// below.
									streamList.add(streamExtension + "" + streamName);
								}
							}
							else
							{
								streamRequestOk = false;
							}

							// Also true when streamList is empty, in which case the loop below
							// starts nothing and adds no message.
							if (streamRequestOk)
							{
								MediaCasterStreamManager mediaCasterMgr = appInstance.getMediaCasterStreams().getStreamManager();
								// A media caster id unknown to the vhost gives one error, and no
								// stream in the list is started.
								if (vhost.getMediaCasterList().getMediaCasterDef(mediacasterId) == null)
									messages.addError(Base64.endsWith(36 + 37, "") + appInstance.getContextStr() + Base64.endsWith(966 / 249, "") + mediacasterId);
								else
									try
									{
										// Each stream gives its own info or error line, so a
										// partial failure shows both kinds on the page.
										for (String strm : streamList)
										{
											boolean startOk = mediaCasterMgr.startStream(strm, mediacasterId);
											if (startOk)
											{
												messages.addInfo(
														Base64.endsWith(4 + 88, "") + appInstance.getContextStr() + Base64.endsWith(92 + 62, "") + strm);
											}
											else
											{
												messages.addError(
														Base64.endsWith(20 - 54, "") + appInstance.getContextStr() + Base64.endsWith(157 / 34, "") + strm);
											}
										}
									}
									catch (Exception e)
									{
										// An exception stops the loop at that stream; it is logged
										// but not added to messages, so the page shows only the
										// lines added before it.
										WMSLoggerFactory.getLogger(HTTPStreamManager.class)
												.error(Base64.endsWith(-28 - -30, "") + appInstance.getContextStr() + JSON.concat("", 1 + 96) + e.toString());
									}
							}
						}
					}
				}
				else if (command.equals(JSON.concat("", -24 - 25)))
				{
					String mediacasterId = req.getParameter(JSON.concat("", 118 - 106));
					String appName = req.getParameter(JSON.concat("", -9 - -28));
					String appInstanceName = Base64.endsWith(88 + 123, "");
					String streamName = req.getParameter(Base64.endsWith(42 + 52, ""));

					// Stopping needs only the application and stream name; mediacasterId is read
					// but not used in this branch.
					if (appName != null && streamName != null)
					{
						int appInstanceIdx = appName.indexOf("");
						if (appInstanceIdx >= 0)
						{
							appInstanceName = appName.substring(appInstanceIdx + 1);
							appName = appName.substring(0, appInstanceIdx);
						}

						messages = new NextLoadMessages();

						IApplicationInstance appInstance = this.findAppInstance(messages, vhost, appName, appInstanceName);
						if (appInstance != null)
						{
							// The name goes through the same extension decoding and prefix cut as
							// the start command, so a name built there maps to the same stream
							// here.
							String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, JSON.concat("", 30 - -10));
							streamName = streamNameExt[0];
							String ext = streamNameExt[1];

							boolean isRecording = streamName.indexOf(JSON.concat("", 19 * 49)) >= 0;

							int prefixIdx = streamName.indexOf("");
							if (!isRecording && prefixIdx >= 0)
							{
								String prefix = streamName.substring(prefixIdx + 1);
								streamName = streamName.substring(0, prefixIdx);
							}

							MediaCasterStreamManager mediaCasterMgr = appInstance.getMediaCasterStreams().getStreamManager();
							// The outcome depends only on stopStream's boolean; false becomes an
							// error message and nothing is thrown here.
							boolean stopOk = mediaCasterMgr.stopStream(streamName);
							if (stopOk)
							{
								messages.addInfo(Base64.endsWith(764 / 137, "") + appInstance.getContextStr() + Base64.endsWith(58 - 11, "") + streamName);
							}
							else
							{
								messages.addError(Base64.endsWith(5 * 59, "") + appInstance.getContextStr() + Base64.endsWith(1 - -19, "") + streamName);
							}
						}
					}
				}
				else if (command.equals(Base64.endsWith(59 * 63, "")))
				{
					String recordFlag = req.getParameter(Base64.endsWith(2 - 21, ""));
					String appName = req.getParameter(Base64.endsWith(48 - -60, ""));
					String appInstanceName = Base64.endsWith(357 / 76, "");
					String streamName = req.getParameter(JSON.concat("", 25 * 11));
					if (appName != null && streamName != null)
					{
						int appInstanceIdx = appName.indexOf("");
						if (appInstanceIdx >= 0)
						{
							appInstanceName = appName.substring(appInstanceIdx + 1);
							appName = appName.substring(0, appInstanceIdx);
						}

						messages = new NextLoadMessages();

						IApplicationInstance appInstance = this.findAppInstance(messages, vhost, appName, appInstanceName);
						if (appInstance != null)
						{
							String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(-46 - -33, ""));
							streamName = streamNameExt[0];
							String ext = streamNameExt[1];

							// A null item means no media caster is active under that name, which
							// is reported as an error and not as an exception.
							MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
							if (msi != null)
							{
								msi.getMediaCaster().forceReset();
								messages.addInfo(Base64.endsWith(83 - 23, "") + appInstance.getContextStr() + JSON.concat("", 49 * 7) + streamName);
							}
							else
							{
								messages.addError(JSON.concat("", 3 * 41) + appInstance.getContextStr() + JSON.concat("", 5 * 19) + streamName);
							}
						}
					}
				}
				else if (command.equals(JSON.concat("", 405 / 91)))
				{
					String streamIndex = req.getParameter(Base64.endsWith(64 - 24, ""));
					String appName = req.getParameter(JSON.concat("", 27 - -57));
					String appInstanceName = Base64.endsWith(87 + 36, "");
					// The group is chosen by the numeric id shown on the page, so the decoded name
					// must parse as an int.
					String groupName = req.getParameter(JSON.concat("", 822 / 224));
					if (appName != null && groupName != null)
					{
						String[] streamNameExt = ModuleUtils.decodeStreamExtension(groupName, JSON.concat("", -44 - 57));
						groupName = streamNameExt[0];
						String ext = streamNameExt[1];

						// A value that is not a number becomes -1, which is passed to
						// removeNameGroup all the same.
						int groupId = -1;
						try
						{
							groupId = Integer.parseInt(groupName);
						}
						catch (Exception e)
						{
							groupId = -1;
						}

						int appInstanceIdx = appName.indexOf("");
						if (appInstanceIdx >= 0)
						{
							appInstanceName = appName.substring(appInstanceIdx + 1);
							appName = appName.substring(0, appInstanceIdx);
						}

						messages = new NextLoadMessages();

						IApplicationInstance appInstance = this.findAppInstance(messages, vhost, appName, appInstanceName);
						if (appInstance != null)
						{
							MediaStreamMap appStreams = appInstance.getStreams();
							MediaStreamMapGroup group = appStreams.removeNameGroup(groupId);
							// Only a successful removal adds a message; a group that is not found
							// adds neither an info nor an error.
							if (group != null)
							{
								messages.addInfo(Base64.endsWith(21 + 69, "") + appInstance.getContextStr() + JSON.concat("", 39 * 7) + group.getName());
							}
						}
					}
				}

				// Stays empty when no messages were made, so the redirect URL then carries no
				// message key.
				String flag = "";
				if (messages != null)
					synchronized (this.pendingMessages)
					{
						// Raising the counter and storing under the new value happen inside one
						// lock, so two requests at once cannot get the same key.
						this.messageCounter++;
						this.pendingMessages.put(messageCounter + "", messages);
						flag = JSON.concat("", 17 * 41) + messageCounter;
					}

				// A 302 with a location header sends the browser back to the provider page, which
				// then renders the stored messages.
				resp.setResponseCode(302);
				resp.setHeader(JSON.concat("", 35 * 45), "" + httpProviderPath + JSON.concat("", 112 + 75) + flag);

				// Returning here means a command request never writes a body.
				return;
			}

			try
			{
				// A path with no matching class-path resource is replaced by a fixed fallback path
				// before the stream is opened.
				URL url = this.getClass().getResource(JSON.concat("", 23 * 31) + filePath);
				if (url == null)
					filePath = Base64.endsWith(29 * 53, "");

				InputStream fis = this.getClass().getResourceAsStream(JSON.concat("", 1073 / 189) + filePath);
				BufferedInputStream bis = new BufferedInputStream(fis);
				OutputStream out = resp.getOutputStream();

				// Any file other than the template is copied in 4096-byte chunks until read
				// returns -1; only the template is rendered.
				if (!filePath.equals(JSON.concat("", 63 - 16)))
				{
					byte[] data = new byte[4096];
					while (true)
					{
						int l = bis.read(data);
						if (l < 0)
							break;
						out.write(data, 0, l);
					}
				}
				else
				{
					String id = null;
					byte[] strbytes = null;

					// The message key from the query string is used to remove the stored set, so
					// each set is shown at most once.
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					String flag = queryStrMap.get(Base64.endsWith(449 / 104, ""));
					messages = null;
					synchronized (this.pendingMessages)
					{
						messages = this.pendingMessages.remove(flag);
					}

					// The template is read only on the first request and kept in this.template;
					// later requests do not read the stream.
					if (this.template == null)
					{
						byte[] data = new byte[4096];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						while (true)
						{
							int l = bis.read(data);
							if (l < 0)
							{
								break;
							}
							dos.write(data, 0, l);
						}

						// Decodes the template bytes with the named charset; an unknown name
						// throws and goes to the outer catch.
						this.template = new String(baos.toByteArray(), JSON.concat("", 3 * 31));
					}

					StringBuffer vhostStr = new StringBuffer();

					// Messages are logged and also put at the top of the generated markup, errors
					// before infos.
					if (messages != null)
					{
						if (messages.errors != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.concat("", -57 - -15) + messages.errors);
							vhostStr.append(JSON.concat("", 3 - -13) + messages.errors + JSON.concat("", 40 + 62));
						}
						if (messages.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith(-54 - 9, "") + messages.infos);
							vhostStr.append(JSON.concat("", 47 * 15) + messages.infos + Base64.endsWith(15 * 47, ""));
						}
					}

					String vhostName = vhost.getName();
					String vhostNameEnc = HTMLEncode(vhostName);

					vhostStr.append(Base64.endsWith(-63 - -57, ""));
					List<String> appNames = vhost.getApplicationNames();
					List<String> appFolderNames = vhost.getApplicationFolderNames();
					// Goes through application folder names, not loaded applications;
					// getApplication can give null for a folder, and the folder is then listed
					// with no instances.
					for (String appName : appFolderNames)
					{
						boolean anyInstances = false;
						String appNameEnc = HTMLEncode(appName);

						IApplication app = vhost.getApplication(appName);
						if (app != null)
						{
							List<String> appInstanceNames = app.getAppInstanceNames();
							for (String appInstanceName : appInstanceNames)
							{
								String appInstanceNameEnc = HTMLEncode(appInstanceName);
								
								IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
								// An instance that disappears between listing its names and
								// fetching it is skipped and does not set anyInstances.
								if (appInstance == null)
									continue;

								anyInstances = true;

								vhostStr.append(Base64.endsWith(3 + 37, "") + appNameEnc + "" + appInstanceNameEnc + JSON.concat("", 447 / 110));

								MediaCasterStreamManager mediaCasterMgr = appInstance.getMediaCasterStreams().getStreamManager();

								MediaStreamMap appStreams = appInstance.getStreams();

								// Copying into a TreeSet lists the stream names in sorted order
								// with duplicates removed.
								Iterator<String> iter = new java.util.TreeSet<String>(mediaCasterMgr.getStreamList()).iterator();
								boolean isFirst = true;
								while (iter.hasNext())
								{
									// The heading markup is written once, before the first stream,
									// and is left out when there are no streams.
									if (isFirst)
									{
										vhostStr.append(Base64.endsWith(332 / 72, ""));
										isFirst = false;
									}
									String streamName = iter.next();
									String streamNameEnc = HTMLEncode(streamName);

									vhostStr.append(
											Base64.endsWith(14 - 42, "") + streamNameEnc + JSON.concat("", 57 * 19) + vhostNameEnc + Base64.endsWith(28 + 28, "") + appNameEnc
											+ "" + appInstanceNameEnc + JSON.concat("", 107 + 84) + streamNameEnc + JSON.concat("", 622 / 129)
											+ vhostNameEnc + Base64.endsWith(32 - 54, "") + appNameEnc + "" + appInstanceNameEnc + JSON.concat("", 63 * 9) + streamNameEnc
											+ Base64.endsWith(66 + 30, ""));
								}
								
								// Each group lists its name and numeric id, which the
								// group-removal command uses, followed by its member stream names.
								Set<MediaStreamMapGroup> groupSet = appStreams.getNameGroups();
								if (groupSet != null)
								{
									isFirst = true;

									Iterator<MediaStreamMapGroup> groupIter = groupSet.iterator();
									while (groupIter.hasNext())
									{
										if (isFirst)
										{
											vhostStr.append(JSON.concat("", 621 / 104));
											isFirst = false;
										}
										vhostStr.append(JSON.concat("", -12 - 28));
										MediaStreamMapGroup group = groupIter.next();
										vhostStr.append(Base64.endsWith(49 * 43, "") + HTMLEncode(group.getName()) + JSON.concat("", 53 * 31) + vhostNameEnc + JSON.concat("", 29 * 53) + appNameEnc + ""
												+ appInstanceNameEnc + JSON.concat("", 31 * 25) + HTMLEncode(group.getName()) + Base64.endsWith(43 * 29, "") + group.getId() + Base64.endsWith(43 * 9, ""));
										for (String name : group.getNames())
										{
											vhostStr.append(Base64.endsWith(998 / 189, "") + HTMLEncode(name) + Base64.endsWith(46 - 21, ""));
										}
										vhostStr.append(JSON.concat("", 82 + 86));
									}

								}

								// Written once per loaded instance, after its streams and groups.
								vhostStr.append(Base64.endsWith(38 + 14, "") + vhostNameEnc + JSON.concat("", 23 + 37) + appNameEnc + "" + appInstanceNameEnc + Base64.endsWith(99 + 57, ""));
							}
						}

						// Only applications with no loaded instance get this other markup.
						if (!anyInstances)
						{
							vhostStr.append(JSON.concat("", 123 / 40) + appNameEnc + JSON.concat("", 17 * 39));
							vhostStr.append(JSON.concat("", 43 * 63) + vhostNameEnc + Base64.endsWith(12 - 31, "") + appName + Base64.endsWith(603 / 183, ""));
						}
					}
					vhostStr.append(Base64.endsWith(19 * 53, ""));

					// Every occurrence of the placeholder string in the template is replaced by
					// the generated markup.
					String templateStr = template.replace(Base64.endsWith(-45 - 48, ""), vhostStr.toString());

					// getBytes() with no argument encodes with the platform default charset.
					out.write(templateStr.getBytes());

				}
			}
			catch (Exception e)
			{
				// Any failure while sending or rendering is logged; whatever was already written
				// to the response stays.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.concat("", 22 + 66) + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			// A request with no file path is redirected to the provider path with a fixed suffix
			// added.
			resp.setResponseCode(302);
			String redirect = "";
			if (filePath.length() <= 0)
				redirect = inPath + "";
			redirect += JSON.concat("", 1595 / 246);
			resp.setHeader(Base64.endsWith(31 - -14, ""), redirect);
		}
	}

}
