/*
 * Serves text playlists built from a stored media list, or that list's SMIL text, for one stream,
 * and passes some requests to a crossdomain handler. onHTTPRequest authenticates, then reads a
 * path from a request header and settings from the query string. It resolves an application, an
 * application instance and a stream name with extension, parses the media list through
 * MediaListUtils, and renders one of three playlist layouts or SMIL depending on outputType. Every
 * rejected input only logs a warning and leaves responseText null, which becomes a 404 at the end.
 * onBind and setProperties keep crossdomainHandler set to the same vhost and properties as this
 * provider.
 */
package com.lanteza.wms.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created once per provider and reused for every request; it only receives vhost and
	 * properties through onBind and setProperties.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	/**
	 * Binds the base provider first, then gives the crossdomain handler the same host, so both
	 * answer for the same vhost.
	 */
	@Override
	public void onBind(IVHost customHost, HostPort customHostPort)
	{
		try
		{
			// If super.onBind throws HTTPProviderMediaList$NullPointerException, the handler's
			// setVHost is skipped and the exception is swallowed with nothing logged.
			super.onBind(customHost, customHostPort);
			this.crossdomainHandler.setVHost(customHost);
		}
		catch (HTTPProviderMediaList$NullPointerException e)
		{
		}
	}

	/**
	 * Applies the properties to the base provider, then forwards the same object to the
	 * crossdomain handler.
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		try
		{
			// A HTTPProviderMediaList$NullPointerException thrown here skips the handler update
			// and is dropped with no log entry.
			super.setProperties(properties);
			this.crossdomainHandler.setProperties(properties);
		}
		catch (HTTPProviderMediaList$NullPointerException e)
		{
		}
	}

	/**
	 * Every branch either returns early after the crossdomain handler has answered or falls
	 * through to the shared write at the end. That write sends responseText when some branch built
	 * it and otherwise sets 404.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A request that fails authentication returns at once; doHTTPAuthentication is then left
		// to produce the response, and nothing here writes to resp.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		// Stays null unless the full chain below succeeds; null is what turns into the 404.
		String responseText = null;
		// Each header name, query key, message and playlist fragment in this method comes from
		// LiveStreamRecorderBase$1.regionMatches with an int and a string. The string argument is
		// chosen by whether the seed times a small factor divides evenly by that seed.
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// The content type is fixed once, before any branch runs, so the same header value goes
		// out with all three playlist layouts and with SMIL.
		String contentType = LiveStreamRecorderBase$1.regionMatches(23 * 23,
			seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "");

		String queryStr = req.getQueryString();
		// Without a query string no header is read and no query parameter is parsed; the warning
		// is logged and the request ends as a 404.
		if (queryStr == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			logger.warn(LiveStreamRecorderBase$1.regionMatches(20 - 45,
				seed1 * 5 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73)));
		}
		else
		{
			// All query lookups below read from this map, and each assignment happens only when
			// its key maps to a non-null value.
			Map<String, String> qp = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			String appInstanceName = null;
			int id = 447 / 87;
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			// Default output type, used when neither the query nor a path suffix supplies one.
			String outputType = LiveStreamRecorderBase$1.regionMatches(id,
				seed1 * 3 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "");
			// The host written into the playlists defaults to the request's own host and can be
			// replaced by a query parameter.
			String overrideHost = req.getHost();
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			// Default base fragment for the playlist lines; a query parameter can replace it.
			String overrideBase = LiveStreamRecorderBase$1.regionMatches(-17 - -46,
				seed2 * 2 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 111) : "");
			int id1 = 194 / 38;
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			// The media list path is taken from a request header, not from the query string; when
			// that header is absent, nothing is parsed and the result is a 404.
			String mlPath = req.getHeader(LiveStreamRecorderBase$1.regionMatches(id1,
				seed3 * 2 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, "")));
			if (mlPath != null)
			{
				int seed4 = LiveStreamRecorderBase$1.regionMatches();
				// A path containing this fragment is handed to the crossdomain handler, which
				// writes the response itself. The method then returns, so the 404 fallback cannot
				// overwrite that answer.
				if (mlPath.indexOf(LiveStreamRecorderBase$1.regionMatches(-34 - -49,
					seed4 * 3 % seed4 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""))) >= 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
					int seed5 = LiveStreamRecorderBase$1.regionMatches();
					logger.warn(LiveStreamRecorderBase$1.regionMatches(41 - 21,
						seed5 * 2 % seed5 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83)));
					this.crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int psIdx = mlPath.indexOf("");
				if (psIdx >= 0)
					mlPath = mlPath.substring(0, psIdx);
				// The path is URL-decoded after trimming, so the suffix checks and
				// CupertinoStreamingURL see decoded characters.
				mlPath = HTTPStreamerUtils.urlDecode(mlPath);

				int id2 = 420 / 109;
				int seed5 = LiveStreamRecorderBase$1.regionMatches();
				// An optional stream name from the query; a path that matches a suffix below
				// replaces it.
				if (qp.get(LiveStreamRecorderBase$1.regionMatches(id2,
					seed5 * 3 % seed5 != 0 ? LiveStreamRecorderBase$1.regionMatches(114, "") : "")) != null)
				{
					int id3 = 685 / 107;
					int seed6 = LiveStreamRecorderBase$1.regionMatches();
					streamName = (String)qp.get(LiveStreamRecorderBase$1.regionMatches(id3,
						seed6 * 3 % seed6 != 0 ? LiveStreamRecorderBase$1.regionMatches(51, "") : ""));
				}
				int id3 = 334 / 100;
				int seed6 = LiveStreamRecorderBase$1.regionMatches();
				// An optional output type from the query. A suffix match below sets outputType
				// later and so replaces any value given here.
				if (qp.get(LiveStreamRecorderBase$1.regionMatches(id3,
					seed6 * 3 % seed6 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""))) != null)
				{
					int id4 = 772 / 161;
					int seed7 = LiveStreamRecorderBase$1.regionMatches();
					outputType = (String)qp.get(LiveStreamRecorderBase$1.regionMatches(id4,
						seed7 * 2 % seed7 != 0 ? LiveStreamRecorderBase$1.regionMatches(118, "") : ""));
				}
				int id4 = 1089 / 201;
				int seed7 = LiveStreamRecorderBase$1.regionMatches();
				// An optional combined application and instance name from the query; a suffix
				// match below replaces it too.
				if (qp.get(LiveStreamRecorderBase$1.regionMatches(id4,
					seed7 * 5 % seed7 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""))) != null)
				{
					int seed8 = LiveStreamRecorderBase$1.regionMatches();
					appInstanceName = (String)qp.get(LiveStreamRecorderBase$1.regionMatches(53 - -63,
						seed8 * 3 % seed8 != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : ""));
				}
				int seed8 = LiveStreamRecorderBase$1.regionMatches();
				// Query override for the base fragment written into the playlist lines.
				if (qp.get(LiveStreamRecorderBase$1.regionMatches(35 * 51,
					seed8 * 3 % seed8 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, ""))) != null)
				{
					int seed9 = LiveStreamRecorderBase$1.regionMatches();
					overrideBase = (String)qp.get(LiveStreamRecorderBase$1.regionMatches(25 * 11,
						seed9 * 2 % seed9 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : ""));
				}
				int seed9 = LiveStreamRecorderBase$1.regionMatches();
				// Query override for the host written into the playlist lines; without it,
				// req.getHost() stays in use.
				if (qp.get(LiveStreamRecorderBase$1.regionMatches(40 - 20,
					seed9 * 2 % seed9 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "")) != null)
				{
					int seed10 = LiveStreamRecorderBase$1.regionMatches();
					overrideHost = (String)qp.get(LiveStreamRecorderBase$1.regionMatches(124 - 98,
						seed10 * 3 % seed10 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : ""));
				}
				// The four suffix tests are tried in order and stop at the first match, each
				// fixing its own outputType. A path that matches none keeps the names and output
				// type from the query or the defaults.
				boolean generateSmil = false;
				int seed10 = LiveStreamRecorderBase$1.regionMatches();
				if (mlPath.endsWith(LiveStreamRecorderBase$1.regionMatches(78 - 16,
					seed10 * 2 % seed10 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125))))
				{
					generateSmil = true;
					int id6 = 743 / 185;
					int seed11 = LiveStreamRecorderBase$1.regionMatches();
					outputType = LiveStreamRecorderBase$1.regionMatches(id6,
						seed11 * 2 % seed11 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "");
				}
				else
				{
					int seed11 = LiveStreamRecorderBase$1.regionMatches();
					if (mlPath.endsWith(LiveStreamRecorderBase$1.regionMatches(4 + 67,
						seed11 * 5 % seed11 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5))))
					{
						generateSmil = true;
						int id6 = 1060 / 171;
						int seed12 = LiveStreamRecorderBase$1.regionMatches();
						outputType = LiveStreamRecorderBase$1.regionMatches(id6,
							seed12 * 4 % seed12 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 13) : "");
					}
					else
					{
						int id6 = 482 / 119;
						int seed12 = LiveStreamRecorderBase$1.regionMatches();
						if (mlPath.endsWith(LiveStreamRecorderBase$1.regionMatches(id6,
							seed12 * 4 % seed12 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7))))
						{
							generateSmil = true;
							int seed13 = LiveStreamRecorderBase$1.regionMatches();
							outputType = LiveStreamRecorderBase$1.regionMatches(11 * 27,
								seed13 * 5 % seed13 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, ""));
						}
						else
						{
							int seed13 = LiveStreamRecorderBase$1.regionMatches();
							if (mlPath.endsWith(LiveStreamRecorderBase$1.regionMatches(15 * 19,
								seed13 * 3 % seed13 != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "")))
							{
								generateSmil = true;
								int seed14 = LiveStreamRecorderBase$1.regionMatches();
								outputType = LiveStreamRecorderBase$1.regionMatches(11 * 7,
									seed14 * 5 % seed14 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61));
							}
						}
					}
				}
				// On a suffix match, stream and application names come from parsing the decoded
				// path, not from the query parameters read above.
				if (generateSmil)
				{
					// The second argument is passed as true; the stream name and app names are
					// then read back from this parsed URL object.
					CupertinoStreamingURL cupPlaylistURL = new CupertinoStreamingURL(mlPath, true);
					if (cupPlaylistURL != null)
					{
						streamName = cupPlaylistURL.getStreamName();
						// The app name and instance name are joined into one string here and split
						// again further down.
						appInstanceName = cupPlaylistURL.getAppName() + "" + cupPlaylistURL.getAppInstanceName();
					}
				}

				// Missing names are checked in this order: stream name first, then the application
				// name, and each failure only logs a warning.
				if (streamName == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
					int id6 = 820 / 240;
					int seed11 = LiveStreamRecorderBase$1.regionMatches();
					logger.warn(LiveStreamRecorderBase$1.regionMatches(id6,
						seed11 * 4 % seed11 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35)));
				}
				else if (appInstanceName == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
					int seed11 = LiveStreamRecorderBase$1.regionMatches();
					logger.warn(LiveStreamRecorderBase$1.regionMatches(57 * 21,
						seed11 * 4 % seed11 != 0 ? LiveStreamRecorderBase$1.regionMatches(24, "") : ""));
				}
				else
				{
					// appName starts as the whole combined value and instanceName as a
					// regionMatches default; both change only when the split below succeeds.
					String appName = appInstanceName;
					int seed11 = LiveStreamRecorderBase$1.regionMatches();
					String instanceName = LiveStreamRecorderBase$1.regionMatches(100 + 104,
						seed11 * 5 % seed11 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24));

					psIdx = appInstanceName.indexOf("");
					// The split happens only when psIdx is above 0. A separator at index 0, or
					// none at all, leaves appName as the full value and keeps the default instance
					// name.
					if (psIdx > 0)
					{
						instanceName = appInstanceName.substring(psIdx + 1);
						appName = appInstanceName.substring(0, psIdx);
					}

					// An unknown application name ends the request with a warning that includes
					// that name, then a 404.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
						int seed12 = LiveStreamRecorderBase$1.regionMatches();
						logger.warn(LiveStreamRecorderBase$1.regionMatches(35 - -52,
							seed12 * 3 % seed12 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""))
							+ appName);
					}
					else
					{
						// The instance is looked up within the application found above; a null
						// result logs both names and leads to a 404.
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
							int seed12 = LiveStreamRecorderBase$1.regionMatches();
							logger.warn(LiveStreamRecorderBase$1.regionMatches(53 * 41,
								seed12 * 3 % seed12 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119))
								+ appName + "" + instanceName);
						}
						else
						{
							int seed12 = LiveStreamRecorderBase$1.regionMatches();
							// The stream name is split into a bare name and an extension. Index 0
							// of the result replaces streamName and index 1 is the extension used
							// for all lookups below.
							String[] streamsNameExt = ModuleUtils.decodeStreamExtension(streamName,
								LiveStreamRecorderBase$1.regionMatches(41 * 45,
								seed12 * 4 % seed12 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71)));
							streamName = streamsNameExt[0];
							String extension = streamsNameExt[1];

							// Names that VHost rejects stop here, before any media list file is
							// touched.
							if (VHost.isInvalidStreamName(streamName))
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
								int seed13 = LiveStreamRecorderBase$1.regionMatches();
								logger.warn(LiveStreamRecorderBase$1.regionMatches(7 - -26,
									seed13 * 4 % seed13 != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "")
									+ appName + "" + instanceName + "" + extension + "" + streamName);
							}
							else if (appInstance.getMediaReaderContentType(extension) != 2)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
								int seed13 = LiveStreamRecorderBase$1.regionMatches();
								logger.warn(LiveStreamRecorderBase$1.regionMatches(-3 - 13,
									seed13 * 2 % seed13 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "")
									+ appName + "" + instanceName + "" + extension + "" + streamName);
							}
							else
							{
								// The media list is parsed with null as the last argument; a null
								// result is logged and becomes a 404.
								MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
								if (ml == null)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
									int seed13 = LiveStreamRecorderBase$1.regionMatches();
									logger.warn(LiveStreamRecorderBase$1.regionMatches(-60 - 42,
										seed13 * 5 % seed13 != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "")
										+ appName + "" + instanceName + "" + extension + "" + streamName);
								}
								else
								{
									int seed13 = LiveStreamRecorderBase$1.regionMatches();
									// outputType selects the output: three values build text
									// playlists in a StringBuffer, and any other value falls back
									// to ml.toSMILString().
									if (outputType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(31 + 18,
										seed13 * 5 % seed13 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2))))
									{
										// First layout: two header fragments, a line with the
										// stream name, three more fragments, a line built from
										// base, host, app and instance, then one line per
										// rendition.
										StringBuffer m3u8 = new StringBuffer();
										int id6 = 933 / 166;
										int seed14 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(id6,
											seed14 * 4 % seed14 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")));
										int seed15 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(53 * 35,
											seed15 * 3 % seed15 != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : ""));
										int seed16 = LiveStreamRecorderBase$1.regionMatches();
										String namePrefix = LiveStreamRecorderBase$1.regionMatches(82 + 101,
											seed16 * 2 % seed16 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 81) : "");
										int seed17 = LiveStreamRecorderBase$1.regionMatches();
										// The stream name goes in after its prefix, as decoded by
										// decodeStreamExtension, so it has no extension.
										m3u8.append(namePrefix + streamName + LiveStreamRecorderBase$1.regionMatches(13 * 13,
											seed17 * 3 % seed17 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, "")));
										int seed18 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(-27 - 16,
											seed18 * 2 % seed18 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14)));
										int seed19 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(21 - -55,
											seed19 * 3 % seed19 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(31, "")));
										int seed20 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(-62 - 10,
											seed20 * 4 % seed20 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 18) : ""));
										int seed21 = LiveStreamRecorderBase$1.regionMatches();
										String basePrefix = LiveStreamRecorderBase$1.regionMatches(125 + 29,
											seed21 * 4 % seed21 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : "");
										int seed22 = LiveStreamRecorderBase$1.regionMatches();
										String hostPrefix = LiveStreamRecorderBase$1.regionMatches(45 * 31,
											seed22 * 2 % seed22 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60));
										int seed23 = LiveStreamRecorderBase$1.regionMatches();
										// This line joins overrideBase and overrideHost, from the
										// query or their defaults, with appName and instanceName,
										// so a client can steer both through query parameters.
										m3u8.append(basePrefix + overrideBase + hostPrefix + overrideHost + "" + appName + "" + instanceName
											+ LiveStreamRecorderBase$1.regionMatches(13 + 31,
											seed23 * 3 % seed23 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 77) : ""));
										// Only the first segment's renditions are listed; with no
										// first segment the playlist holds just its fixed lines.
										MediaListSegment fmlSeg = ml.getFirstSegment();
										if (fmlSeg != null)
										{
											for (MediaListRendition mlRend : fmlSeg.getRenditions())
											{
												// Optional parts start empty, so a rendition with no
												// name and no positive size or bitrate gives a line
												// of only its prefix and suffix.
												String title = "";
												if (mlRend.getName() != null)
												{
													int seed24 = LiveStreamRecorderBase$1.regionMatches();
													title = LiveStreamRecorderBase$1.regionMatches(81 + 86,
														seed24 * 5 % seed24 != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : "")
														+ mlRend.getName() + "";
												}
												String width = "";
												String height = "";
												// Width and height are written only when above 0,
												// each with its own prefix.
												if (mlRend.getWidth() > 0)
												{
													int seed24 = LiveStreamRecorderBase$1.regionMatches();
													width = LiveStreamRecorderBase$1.regionMatches(35 * 19,
														seed24 * 4 % seed24 != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : "")
														+ mlRend.getWidth() + "";
												}
												if (mlRend.getHeight() > 0)
												{
													int id7 = 709 / 152;
													int seed24 = LiveStreamRecorderBase$1.regionMatches();
													height = LiveStreamRecorderBase$1.regionMatches(id7,
														seed24 * 5 % seed24 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 20))
														+ mlRend.getHeight() + "";
												}
												String bandwidth = "";
												// The total bitrate is divided by 1000 using integer
												// division; for example, 2500000 is written as 2500,
												// and 999 is written as 0.
												if (mlRend.getBitrateTotal() > 0)
												{
													int seed24 = LiveStreamRecorderBase$1.regionMatches();
													bandwidth = LiveStreamRecorderBase$1.regionMatches(122 - 36,
														seed24 * 2 % seed24 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""))
														+ mlRend.getBitrateTotal() / 1000 + "";
												}
												int seed24 = LiveStreamRecorderBase$1.regionMatches();
												String renditionPrefix = LiveStreamRecorderBase$1.regionMatches(-38 - 21,
													seed24 * 2 % seed24 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 46));
												int seed25 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(renditionPrefix + title + bandwidth + width + height
													+ LiveStreamRecorderBase$1.regionMatches(31 + 37,
													seed25 * 4 % seed25 != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : ""));
											}
										}
										int id7 = 779 / 131;
										int seed24 = LiveStreamRecorderBase$1.regionMatches();
										m3u8.append(LiveStreamRecorderBase$1.regionMatches(id7,
											seed24 * 5 % seed24 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, "")));
										// Ends the first layout; the closing fragment follows the
										// rendition lines.
										responseText = m3u8.toString();
									}
									else
									{
										int seed14 = LiveStreamRecorderBase$1.regionMatches();
										// Second layout: it differs from the first in its fixed
										// lines, skips renditions of type 18, writes the raw
										// bitrate, and adds each rendition's title.
										if (outputType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(-38 - 41,
											seed14 * 2 % seed14 != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "")))
										{
											// Fixed fragments come before the base and host line;
											// three more follow it, before the rendition lines.
											StringBuffer m3u8 = new StringBuffer();
											int seed15 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(-1 - -46,
												seed15 * 4 % seed15 != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : ""));
											int seed16 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(23 + 10,
												seed16 * 4 % seed16 != 0 ? LiveStreamRecorderBase$1.regionMatches(47, "") : ""));
											int seed17 = LiveStreamRecorderBase$1.regionMatches();
											String basePrefix = LiveStreamRecorderBase$1.regionMatches(78 + 86,
												seed17 * 3 % seed17 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 69) : "");
											int seed18 = LiveStreamRecorderBase$1.regionMatches();
											String hostPrefix = LiveStreamRecorderBase$1.regionMatches(45 * 51,
												seed18 * 4 % seed18 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "");
											int seed19 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(basePrefix + overrideBase + hostPrefix + overrideHost + "" + appName + "" + instanceName
												+ LiveStreamRecorderBase$1.regionMatches(53 * 47,
												seed19 * 3 % seed19 != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : ""));
											int id6 = 201 / 65;
											int seed20 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(id6,
												seed20 * 5 % seed20 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : ""));
											int id7 = 1163 / 175;
											int seed21 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(id7,
												seed21 * 3 % seed21 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : ""));
											int id8 = 669 / 158;
											int seed22 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(id8,
												seed22 * 3 % seed22 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : ""));
											// As in the first layout, only renditions of the first
											// segment appear.
											MediaListSegment fmlSeg = ml.getFirstSegment();
											if (fmlSeg != null)
											{
												for (MediaListRendition mlRend : fmlSeg.getRenditions())
												{
													// renditions of type 18 are left out of this listing
													if (mlRend.getType() != 18)
													{
														// name and title are separate fields here: getName
														// feeds title, and getTitle feeds renditionTitle.
														String title = "";
														if (mlRend.getName() != null)
														{
															int seed23 = LiveStreamRecorderBase$1.regionMatches();
															title = LiveStreamRecorderBase$1.regionMatches(53 * 11,
																seed23 * 3 % seed23 != 0 ? LiveStreamRecorderBase$1.regionMatches(31, "") : "")
																+ mlRend.getName() + "";
														}
														String width = "";
														String height = "";
														String renditionTitle = "";
														String bandwidth = "";
														// Width and height are added only when above 0.
														if (mlRend.getWidth() > 0)
														{
															int seed23 = LiveStreamRecorderBase$1.regionMatches();
															width = LiveStreamRecorderBase$1.regionMatches(7 * 59,
																seed23 * 5 % seed23 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 124))
																+ mlRend.getWidth() + "";
														}
														if (mlRend.getHeight() > 0)
														{
															int seed23 = LiveStreamRecorderBase$1.regionMatches();
															height = LiveStreamRecorderBase$1.regionMatches(100 + 61,
																seed23 * 3 % seed23 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : "")
																+ mlRend.getHeight() + "";
														}
														// Unlike the other two layouts, the bitrate is not
														// divided; 2500000 is written as 2500000.
														if (mlRend.getBitrateTotal() > 0)
														{
															int seed23 = LiveStreamRecorderBase$1.regionMatches();
															bandwidth = LiveStreamRecorderBase$1.regionMatches(94 + 42,
																seed23 * 4 % seed23 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119))
																+ mlRend.getBitrateTotal() + "";
														}
														// The rendition title is appended last, so it comes
														// after height in the line.
														if (mlRend.getTitle() != null)
														{
															int seed23 = LiveStreamRecorderBase$1.regionMatches();
															renditionTitle = LiveStreamRecorderBase$1.regionMatches(5 - -43,
																seed23 * 3 % seed23 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 66))
																+ mlRend.getTitle() + "";
														}
														int seed23 = LiveStreamRecorderBase$1.regionMatches();
														String renditionPrefix = LiveStreamRecorderBase$1.regionMatches(25 * 13,
															seed23 * 2 % seed23 != 0 ? LiveStreamRecorderBase$1.regionMatches(24, "") : "");
														int seed24 = LiveStreamRecorderBase$1.regionMatches();
														// Parts are joined in the order prefix, name,
														// bandwidth, width, height, title, then a closing
														// fragment.
														m3u8.append(renditionPrefix + title + bandwidth + width + height + renditionTitle
															+ LiveStreamRecorderBase$1.regionMatches(35 * 57,
															seed24 * 5 % seed24 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125)));
													}
												}
											}
											// Three closing fragments follow the rendition lines
											// in this layout.
											int seed23 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(-20 - 57,
												seed23 * 4 % seed23 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, "")));
											int seed24 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(113 + 40,
												seed24 * 2 % seed24 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 118) : ""));
											int seed25 = LiveStreamRecorderBase$1.regionMatches();
											m3u8.append(LiveStreamRecorderBase$1.regionMatches(96 + 2,
												seed25 * 2 % seed25 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : ""));
											responseText = m3u8.toString();
										}
										else
										{
											int seed15 = LiveStreamRecorderBase$1.regionMatches();
											// Third layout: the stream name appears on two lines
											// with different prefixes before the base and host
											// line.
											if (outputType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(62 + 26,
												seed15 * 5 % seed15 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""))))
											{
												// The header has three fixed fragments before the
												// first stream name line.
												StringBuffer m3u8 = new StringBuffer();
												int seed16 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(53 - 22,
													seed16 * 5 % seed16 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87)));
												int id6 = 1131 / 163;
												int seed17 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(id6,
													seed17 * 3 % seed17 != 0 ? LiveStreamRecorderBase$1.regionMatches(19, "") : ""));
												int seed18 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(17 * 59,
													seed18 * 3 % seed18 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, "")));
												int id7 = 884 / 142;
												int seed19 = LiveStreamRecorderBase$1.regionMatches();
												String firstNamePrefix = LiveStreamRecorderBase$1.regionMatches(id7,
													seed19 * 3 % seed19 != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "");
												int seed20 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(firstNamePrefix + streamName + LiveStreamRecorderBase$1.regionMatches(27 * 7,
													seed20 * 3 % seed20 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119)));
												int seed21 = LiveStreamRecorderBase$1.regionMatches();
												String secondNamePrefix = LiveStreamRecorderBase$1.regionMatches(11 + 126,
													seed21 * 5 % seed21 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "");
												int seed22 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(secondNamePrefix + streamName + LiveStreamRecorderBase$1.regionMatches(43 * 35,
													seed22 * 4 % seed22 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, "")));
												int seed23 = LiveStreamRecorderBase$1.regionMatches();
												String basePrefix = LiveStreamRecorderBase$1.regionMatches(9 - 56,
													seed23 * 4 % seed23 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""));
												int seed24 = LiveStreamRecorderBase$1.regionMatches();
												String hostPrefix = LiveStreamRecorderBase$1.regionMatches(114 - 63,
													seed24 * 2 % seed24 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "");
												int id8 = 516 / 81;
												int seed25 = LiveStreamRecorderBase$1.regionMatches();
												// The same base, host, app and instance join as the
												// other layouts, followed by its own suffix and one
												// more fragment.
												m3u8.append(basePrefix + overrideBase + hostPrefix + overrideHost + "" + appName + "" + instanceName
													+ LiveStreamRecorderBase$1.regionMatches(id8,
													seed25 * 3 % seed25 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, "")));
												int id9 = 1193 / 184;
												int seed26 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(id9,
													seed26 * 4 % seed26 != 0 ? LiveStreamRecorderBase$1.regionMatches(46, "") : ""));
												// Renditions again come only from the first segment,
												// and no type is skipped here.
												MediaListSegment fmlSeg = ml.getFirstSegment();
												if (fmlSeg != null)
												{
													for (MediaListRendition mlRend : fmlSeg.getRenditions())
													{
														String title = "";
														if (mlRend.getName() != null)
														{
															int seed27 = LiveStreamRecorderBase$1.regionMatches();
															title = LiveStreamRecorderBase$1.regionMatches(-65 - -21,
																seed27 * 4 % seed27 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11))
																+ mlRend.getName() + "";
														}
														String width = "";
														String height = "";
														if (mlRend.getWidth() > 0)
														{
															int id10 = 153 / 35;
															int seed27 = LiveStreamRecorderBase$1.regionMatches();
															width = LiveStreamRecorderBase$1.regionMatches(id10,
																seed27 * 2 % seed27 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 53))
																+ mlRend.getWidth() + "";
														}
														if (mlRend.getHeight() > 0)
														{
															int seed27 = LiveStreamRecorderBase$1.regionMatches();
															height = LiveStreamRecorderBase$1.regionMatches(87 + 36,
																seed27 * 3 % seed27 != 0 ? LiveStreamRecorderBase$1.regionMatches(106, "") : "")
																+ mlRend.getHeight() + "";
														}
														String bandwidth = "";
														// As in the first layout, the bitrate is divided by
														// 1000 using integer division.
														if (mlRend.getBitrateTotal() > 0)
														{
															int id10 = 600 / 182;
															int seed27 = LiveStreamRecorderBase$1.regionMatches();
															bandwidth = LiveStreamRecorderBase$1.regionMatches(id10,
																seed27 * 5 % seed27 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""))
																+ mlRend.getBitrateTotal() / 1000 + "";
														}
														int seed27 = LiveStreamRecorderBase$1.regionMatches();
														String renditionPrefix = LiveStreamRecorderBase$1.regionMatches(84 + 76,
															seed27 * 4 % seed27 != 0 ? LiveStreamRecorderBase$1.regionMatches(4, "") : "");
														int seed28 = LiveStreamRecorderBase$1.regionMatches();
														m3u8.append(renditionPrefix + title + bandwidth + width + height
															+ LiveStreamRecorderBase$1.regionMatches(-22 - -51,
															seed28 * 4 % seed28 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, "")));
													}
												}
												// Four closing fragments end the third layout.
												int seed27 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(61 - 12,
													seed27 * 5 % seed27 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(119, "")));
												int seed28 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(82 - 50,
													seed28 * 4 % seed28 != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : ""));
												int seed29 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(48 + 26,
													seed29 * 4 % seed29 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, "")));
												int seed30 = LiveStreamRecorderBase$1.regionMatches();
												m3u8.append(LiveStreamRecorderBase$1.regionMatches(43 * 29,
													seed30 * 5 % seed30 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, "")));
												// Any outputType other than the three values above
												// falls through to the SMIL text of the parsed list.
												responseText = m3u8.toString();
											}
											else
												responseText = ml.toSMILString();
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Single exit for every non-crossdomain path: a built responseText is written, and
		// anything else becomes a 404.
		try
		{
			if (responseText != null)
			{
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				// The header value is the contentType fixed at the top of the method, whichever
				// output was built.
				resp.setHeader(LiveStreamRecorderBase$1.regionMatches(25 * 29,
					seed1 * 3 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")), contentType);
				// String.getBytes() with no argument encodes with the platform default charset, so
				// non-ASCII names depend on the JVM's setting.
				resp.getOutputStream().write(responseText.getBytes());
			}
			else
			{
				// Every failure above ends here, from a missing query string or header to a stream
				// that could not be resolved or parsed.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// A failure while setting the header or writing the body is only logged; no response
			// code is set in this path.
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderMediaList.class);
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(113 + 79,
				seed1 * 5 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : ""), e);
		}
	}
}
