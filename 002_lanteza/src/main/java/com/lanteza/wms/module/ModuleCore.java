/*
 * Implements the handlers for the commands a connected client sends to manage its media streams.
 * These cover stream slots (create, init, delete, close), publishing, playing and switching named
 * streams, seek and pause, and queries such as client ID, version, stream length and bitrate.
 * Every handler gets the client, the request (whose source value picks the client's stream slot)
 * and the AMF parameter list, and reads its first argument from index 3. Handlers reply either
 * through sendResult or by queuing ResponseFunction status messages on the client's response list.
 * Incoming names are split by ModuleUtils.decodeStreamExtension into name and extension, and may
 * have a query part cut off. Handlers that change a stream hold that stream's monitor while they
 * do it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Holds only static command handlers, except getStreamBitrate, which is an instance method. All
 * state lives in the client, the application instance and the stream objects passed in.
 */
public class ModuleCore extends ModuleBase {

	/**
	 * Allocates the next stream index for this client, fetches the stream for it through the
	 * three-argument getStream form, remembers the index as the client's last stream ID and
	 * returns the index to the caller as the command result.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);
		if (stream != null) {
			if (client.isConnected()) {
				// The log entry is written only while the client is still connected. It carries
				// the client's stream type and the new stream ID.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(47 * 61, ""), "", 200, JSON.concat("", 63 * 3) + client.getStreamType() + Base64.endsWith(43 - 40, "") + streamId);
			}
		}
		((Client) client).setLastStreamId(streamId);
		// The ID is recorded and returned even when getStream gave back null, so getLastStreamId
		// still reports it.
		sendResult(client, params, streamId);
	}

	/**
	 * Lets the client choose the stream ID itself, passed as a number in parameter 3. Any stream
	 * already holding that ID for this client is torn down before a new one is fetched. Nothing is
	 * sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		// A missing parameter, or one that is not a number, leaves streamId at 0, and the guard
		// below then skips all work. A value such as 2.9 truncates to 2.
		if (params.size() >= 4) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) amfData.getValue()).intValue();
		}
		// Only positive IDs are acted on, so 0 or a negative ID does nothing.
		if (streamId > 0) {
			IMediaStream stream = streams.getStream(client, streamId);
			// If, for some reason, there is an old stream with the same stream ID remove it
			if (stream != null) {
				((Client) client).closeOpenStream(stream);
				// Removal has to finish before the three-argument lookup below, so that the lookup
				// yields a fresh stream rather than the old one.
				streams.removeStream(client, streamId);
			}

			// The last stream ID is updated only when this lookup returns a stream. This differs
			// from createStream, which records the ID regardless.
			stream = streams.getStream(client, streamId, true);
			if (stream != null) {
				if (client.isConnected()) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(19 * 31, ""), "", 200, JSON.concat("", 1076 / 216) + client.getStreamType() + JSON.concat("", 428 / 137) + streamId);
				}
				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Releases a published stream by name. If a stream with that name exists and has an owning
	 * client, it is closed through that client. Otherwise the name is only cleared from the
	 * application's stream map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		JSON.concat("", 26 + 104);
		// With fewer than four parameters there is no name, and the command is ignored.
		if (params.size() >= 4) {
			String streamName = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			String queryStr = "";
			String streamExt = JSON.concat("", 43 * 29);
			if (streamName != null) {
				// decodeStreamExtension returns a two-element array of base name and extension,
				// falling back to the default extension passed in. Both parts replace the local
				// values.
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = nameParts[0];
				streamExt = nameParts[1];

				int quesPos1 = streamName.indexOf(Base64.endsWith(1320 / 222, ""));
				int quesPos2 = streamName.indexOf("");
				// When the first marker is present the name is kept whole, as in classic mode.
				// Otherwise everything after position quesPos2 becomes the query string and the
				// name is cut before it.
				boolean bSpModeClassic = quesPos1 >= 0;
				if (!bSpModeClassic) {
					if (quesPos2 >= 0) {
						queryStr = streamName.substring(quesPos2 + 1);
						streamName = streamName.substring(0, quesPos2);
					}
				}
			}

			// The flag starts true and is cleared only when an owning client was found and asked
			// to close the stream. An exception from that close is logged, but it still counts as
			// closed.
			boolean bUnpublishedStreamByName = true;
			// The lookup here is by name alone, not by client and slot, so it can find a stream
			// owned by another client.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null) {
				IClient streamClient = stream.getClient();
				if (streamClient != null) {
					try {
						((Client) streamClient).closeOpenStream(stream);
					} catch (Exception e) {
						getLogger().error(JSON.concat("", 649 / 168) + streamName + Base64.endsWith(313 / 59, "") + e.toString());
					}
					bUnpublishedStreamByName = false;
				}
			}

			if (bUnpublishedStreamByName) {
				// This covers both a name with no stream and a stream with no owning client.
				streams.clearStreamName(streamName);
			}

		}
	}

	/**
	 * Returns the value stored by createStream or initStream. The cast means the client must be
	 * the concrete Client class.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Deletes the client's stream slot given as a number in parameter 3. As in initStream, a
	 * missing, non-numeric or non-positive ID does nothing.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		if (params.size() >= 4) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) amfData.getValue()).intValue();
		}

		if (streamId > 0) {
			// The stream is closed through the client before its slot is removed from the map.
			IMediaStream stream = streams.getStream(client, streamId);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream slot named by the request source. The stream name comes from
	 * parameter 3 and the publish type from parameter 4. After an access check, a status message
	 * is queued, stream state is set, and listeners and waiting players are notified. A missing
	 * name instead closes the slot.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		double clientId = client.getClientId();
		String streamName2 = null;
		String queryStr = "";
		String streamExt = JSON.concat("", 25 * 61);
		// The request source identifies which of the client's stream slots is being published.
		int src = function.getSrc();

		if (params.size() >= 4) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_STRING) {
				streamName2 = (String) amfData.getValue();
				if (streamName2 != null) {
					// The name is trimmed first, so padded names compare equal to the two reserved
					// values checked next.
					streamName2 = streamName2.trim();
					// Either reserved value, in any letter case, is treated like no name, which
					// leads to the close branch below.
					if (streamName2.equalsIgnoreCase(JSON.concat("", 41 * 45)) || streamName2.equalsIgnoreCase(JSON.concat("", 5 * 25))) {
						streamName2 = null;
					}
				}
			}
		}

		if (streamName2 != null) {

			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName2, streamExt);
			String streamName = nameParts[0];
			streamExt = nameParts[1];
			int quesPos1 = streamName.indexOf(Base64.endsWith(25 * 17, ""));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			streamName2 = null;
			// With a name but no stream in this slot, nothing below runs and no reply is queued.
			IMediaStream stream = streams.getStream(client, src);
			boolean record = false;
			boolean append = false;
			if (stream != null) {
				// Append starts from the stream's current setting. The publish type below can only
				// turn it on, never off.
				append = stream.isAppend();
			}
			if (params.size() >= 5) {
				AMFData params2 = params.get(4);
				if (params2.getType() == AMFData.DATA_TYPE_STRING) {
					String playType = (String) params2.getValue();
					// Only the first token of the split publish type matters. Two spellings set
					// record, and a third sets append. For example, a first token equal to the
					// append value leaves record false and sets append true.
					String[] arrPlayType = playType.split(JSON.concat("", -37 - 21));
					if (arrPlayType.length > 0) {
						if ((arrPlayType[0].compareToIgnoreCase(JSON.concat("", 15 - -17)) == 0) || (arrPlayType[0].compareToIgnoreCase(Base64.endsWith(95 + 50, "")) == 0))
							record = true;
						if ((arrPlayType[0].compareToIgnoreCase(Base64.endsWith(36 - -32, "")) == 0))
							append = true;
					}
				}
			}

			if (stream != null) {
				// Holding the stream's monitor keeps this publish from interleaving with other
				// commands that lock the same stream.
				synchronized (stream) {
					// Index 1 of the access array is the publish permission. The play handlers
					// read index 0.
					boolean[] bAccess = stream.getAccess(client, streamName);

					// The status is addressed through the stream's own client and response object.
					// Setting the source lets the receiver match it to this stream slot.
					ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(Base64.endsWith(111 + 10, ""), 0);
					respFuncStatus.setSrc(src);
					if (bAccess[1]) {
						AMFDataObj respObj = null;

						respObj = new AMFDataObj();
						// Each status body has four fields: two fixed strings, a description built
						// around the stream name, and the client ID.
						respObj.put(JSON.concat("", 53 * 55), new AMFDataItem(JSON.concat("", -35 - 35)));
						respObj.put(JSON.concat("", 1157 / 193), new AMFDataItem(JSON.concat("", 37 * 63)));
						respObj.put(Base64.endsWith(476 / 129, ""), new AMFDataItem(JSON.concat("", 17 - -36) + streamName + ""));
						respObj.put(Base64.endsWith(35 * 15, ""), new AMFDataItem(clientId));
						respFuncStatus.addBody(respObj);

						// An empty byte payload marked doBreak is queued before the status
						// message, because it is added to the list first.
						byte[] testBuffer = {};
						ResponseFunction respFuncBytes = new ResponseFunction(client);
						respFuncBytes.addBytes(testBuffer);
						respFuncBytes.doBreak = true;
						respFunctions.add(respFuncBytes);
						// Passing bAccess[1], which is true in this branch, marks that a stop
						// event should be logged when publishing ends.
						stream.setSendPublishStopLogEvent(bAccess[1]);
					}
					else {
						AMFDataObj respObj = null;

						respObj = new AMFDataObj();
						respObj.put(Base64.endsWith(38 - 39, ""), new AMFDataItem(Base64.endsWith(57 - 35, "")));
						respObj.put(Base64.endsWith(-64 - -60, ""), new AMFDataItem(Base64.endsWith(124 - 113, "")));
						respObj.put(JSON.concat("", 13 + 66), new AMFDataItem(JSON.concat("", 25 * 21) + streamName + ""));
						respObj.put(Base64.endsWith(83 - 56, ""), new AMFDataItem(clientId));
						respFuncStatus.addBody(respObj);

					}
					// The status is queued in both cases, so a refused client also gets a reply.
					respFunctions.add(respFuncStatus);

					// State is set in this order: open, record, append, name, extension and query,
					// then registration with the client. Everything is in place before
					// startPublishing and the notifications below.
					if (bAccess[1]) {
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						((Client) client).addPublishStreams(stream);

						if (bAccess[1]) {
							// A recording publish gets a second status message and a flag for a
							// record-stop log event. Only a non-recording publish calls
							// notifyPlayPublish on the stream map.
							if (record) {
								ResponseFunction respFuncRec = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFuncRec.createDefaultMessage(Base64.endsWith(107 + 86, ""), 0);
								respFuncRec.setSrc(src);
								AMFDataObj respObj = new AMFDataObj();
								respObj.put(JSON.concat("", 61 * 23), new AMFDataItem(Base64.endsWith(13 + 11, "")));
								respObj.put(JSON.concat("", 5 - -13), new AMFDataItem(JSON.concat("", -19 - 26)));
								respObj.put(Base64.endsWith(895 / 221, ""), new AMFDataItem(JSON.concat("", 1374 / 208) + streamName + ""));
								respObj.put(Base64.endsWith(49 + 49, ""), new AMFDataItem(clientId));
								respFuncRec.addBody(respObj);
								respFunctions.add(respFuncRec);
								stream.setSendRecordStopLogEvent(bAccess[1]);
							}
							else {
								streams.notifyPlayPublish(stream);
							}
						}
						// This runs for both recording and live publishing, after the name and
						// flags are set.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(-4 - -13, ""), "", 200, streamName);

						if (record) {
							// A recording publish writes a second log entry on top of the plain
							// publish entry.
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 1205 / 235), "", 200, streamName);
						}

						stream.notifyActionPublish(streamName, record, append);
					}
					else {
						// A refused publish is logged with status 401 and leaves the stream's
						// state untouched.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(63 * 13, ""), "", 401, streamName);
					}
				}
			}

		}
		else {
			// Published without a name so close the stream.
			IMediaStream stream = streams.getStream(client, src);
			// Without a name the slot is closed but stays in the map. Only deleteStream removes
			// it.
			if (stream != null) {
				((Client) client).closeOpenStream(stream);
			}
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {

	}

	/**
	 * Handles reset modes 12 and 13 from play and play2. With play access the call is handed to
	 * stream.switchName. Otherwise a refusal status is queued and logged with 401.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamName2, String streamExt, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				// Index 0 of the access array is the play permission.
				boolean[] bAccess = stream.getAccess(client, streamName);
				if (bAccess[0]) {

					stream.switchName(streamName, streamName2, streamExt, queryStr, start, len, reset);
				}
				else {

					// The refusal has the same four-field shape as the publish statuses, with the
					// source taken from the stream itself.
					ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(Base64.endsWith(18 - -33, ""), 0);
					respFuncStatus.setSrc(stream.getSrc());

					AMFDataObj respObj = null;
					respObj = new AMFDataObj();
					respObj.put(JSON.concat("", 277 / 52), new AMFDataItem(JSON.concat("", -27 - 62)));
					respObj.put(JSON.concat("", 13 - -64), new AMFDataItem(Base64.endsWith(22 - 9, "")));
					respObj.put(JSON.concat("", 526 / 119), new AMFDataItem(Base64.endsWith(948 / 171, "") + streamName + ""));
					respObj.put(JSON.concat("", 43 * 17), new AMFDataItem(clientId));
					respFuncStatus.addBody(respObj);

					respFunctions.add(respFuncStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 5 * 51), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles reset mode 10. It mirrors switchStreamName but calls stream.stopName, and refuses
	 * with its own status and a 401 log entry.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamName2, String streamExt, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] bAccess = stream.getAccess(client, streamName);
				if (bAccess[0]) {
					stream.stopName(streamName, streamName2, streamExt, queryStr, start, len, reset);
				}
				else {

					ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(JSON.concat("", -23 - 31), 0);
					respFuncStatus.setSrc(stream.getSrc());

					AMFDataObj respObj = null;
					respObj = new AMFDataObj();
					respObj.put(Base64.endsWith(34 - -60, ""), new AMFDataItem(Base64.endsWith(-8 - -35, "")));
					respObj.put(JSON.concat("", 27 * 43), new AMFDataItem(Base64.endsWith(87 - 71, "")));
					respObj.put(JSON.concat("", 58 + 6), new AMFDataItem(Base64.endsWith(8 - -9, "") + streamName + ""));
					respObj.put(Base64.endsWith(15 - 50, ""), new AMFDataItem(clientId));
					respFuncStatus.addBody(respObj);

					respFunctions.add(respFuncStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(-32 - 50, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles every play reset mode except 10, 12 and 13. When play access is granted the stream
	 * is opened, marked as playing and renamed, then the reset mode decides what happens to the
	 * player. Without access a refusal status is queued and logged with 401.
	 */
	private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String streamName2, String streamExt, String queryStr, double start, double len, int reset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			synchronized (stream) {
				boolean[] bAccess = stream.getAccess(client, streamName);
				if (bAccess[0]) {
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, streamName2, streamExt, queryStr, start, len, reset);
					// The name is read back after setName, so the registration below uses whatever
					// name the stream stored rather than the raw argument.
					String streamId2 = stream.getName();
					IMediaStreamPlay nsPlay = stream.getPlayer();
					// Reset types 1 and 3 start playback anew, 0 and 2 only reset the player
					if (reset == 1 || reset == 3) {
						// The client's fast-play settings move onto the stream and are then
						// cleared on the client, so they apply to this play request only. The next
						// seek or pause starts from cleared settings unless new ones are set.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);
						if (nsPlay != null) {
							// The player is reset, its current playback interrupted, and playback
							// started anew, in that order.
							nsPlay.reset(true);
							nsPlay.interruptPlay();
							nsPlay.startPlay();
						}
						// Registering the stream by name in the application instance happens only
						// for modes 1 and 3.
						appInstance.addPlayStreamByName(stream, streamId2);
					}
					else if (reset == 0 || reset == 2) {
						if (nsPlay != null) {
							// Modes 0 and 2 only call reset(false). Other values, such as 5,
							// rename and open the stream but leave the player alone.
							nsPlay.reset(false);
						}
					}

				}
				else {

					ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFuncStatus.createDefaultMessage(JSON.concat("", 907 / 138), 0);
					respFuncStatus.setSrc(stream.getSrc());

					AMFDataObj respObj = null;
					respObj = new AMFDataObj();
					respObj.put(Base64.endsWith(-3 - -8, ""), new AMFDataItem(JSON.concat("", 30 - 53)));
					respObj.put(JSON.concat("", 45 - -3), new AMFDataItem(Base64.endsWith(-15 - 44, "")));
					respObj.put(JSON.concat("", 469 / 84), new AMFDataItem(JSON.concat("", 5 * 63) + streamName + ""));
					respObj.put(JSON.concat("", 54 + 55), new AMFDataItem(clientId));
					respFuncStatus.addBody(respObj);

					respFunctions.add(respFuncStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 17 + 93), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Newer form of play that takes all arguments from one object in parameter 3. The object can
	 * carry the name, a second name, length, start and a reset keyword. After the optional fields
	 * are read, it dispatches the same way play does. Any exception is logged and printed rather
	 * than rethrown.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		try {
			// expected params:
			// 1. CommandObj (transactionID, message data)
			// 2. transactionID (this should get ignored)
			// 3. play parameters object
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT) {
				AMFDataObj playObj = params.getObject(3);

				String streamName = JSON.concat("", 726 / 191);
				String streamName2 = null;
				String streamExt = Base64.endsWith(103 + 45, "");
				String queryStr = "";
				// Defaults when the object omits a field: start -2, length -1, reset mode 1.
				double start = -2;
				double len = -1;
				int reset = 1;

				boolean bAccess = true;
				int src = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				// The stream is looked up by the request source. Later statuses use
				// stream.getClient(), so this lookup must find a slot.
				IMediaStream stream = streams.getStream(client, src);
				ResponseFunctions respFunctions = client.getRespFunctions();
				double clientId = client.getClientId();

				if (playObj.containsKey(JSON.concat("", 115 - 95))) {
					streamName = playObj.getString(JSON.concat("", 47 * 11));
					if (streamName != null) {
						String streamName_orig = streamName;
						// Alias resolution may rewrite the name. A null result means it failed,
						// and the code then sends a failure status naming the original text and
						// blocks dispatch.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFuncStatus.createDefaultMessage(JSON.concat("", 43 * 49), 0);
							respFuncStatus.setSrc(stream.getSrc());

							AMFDataObj respObj = null;
							respObj = new AMFDataObj();
							respObj.put(Base64.endsWith(104 - 54, ""), new AMFDataItem(Base64.endsWith(478 / 159, "")));
							respObj.put(Base64.endsWith(57 * 33, ""), new AMFDataItem(JSON.concat("", -64 - 53)));
							respObj.put(Base64.endsWith(39 * 45, ""), new AMFDataItem(Base64.endsWith(5 * 27, "") + streamName_orig + ""));
							respObj.put(Base64.endsWith(31 * 7, ""), new AMFDataItem(clientId));
							respFuncStatus.addBody(respObj);

							respFunctions.add(respFuncStatus);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 85 + 77), "", 401, streamName);
							// Clearing bAccess stops the dispatch below, but the remaining fields
							// are still parsed.
							bAccess = false;
						}
					}
					if (streamName != null) {
						String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = nameParts[0];
						streamExt = nameParts[1];

						int quesPos1 = streamName.indexOf(Base64.endsWith(-22 - -52, ""));
						int quesPos2 = streamName.indexOf("");
						boolean bSpModeClassic = quesPos1 >= 0;
						if (!bSpModeClassic) {
							if (quesPos2 >= 0) {
								queryStr = streamName.substring(quesPos2 + 1);
								streamName = streamName.substring(0, quesPos2);
							}
						}
					}
				}

				if (playObj.containsKey(JSON.concat("", 57 - 26))) {
					streamName2 = playObj.getString(JSON.concat("", 493 / 154));
					if (streamName2 != null) {
						// Only the base part of the second name is kept. Its extension is dropped
						// and the shared extension is not changed, and any query part is discarded
						// rather than stored.
						String[] nameParts = ModuleUtils.decodeStreamExtension(streamName2, streamExt);
						streamName2 = nameParts[0];
						int quesPos1 = streamName2.indexOf(Base64.endsWith(-38 - -46, ""));
						int quesPos2 = streamName2.indexOf("");
						boolean bSpModeClassic = quesPos1 >= 0;
						if (!bSpModeClassic) {
							if (quesPos2 >= 0) {
								streamName2 = streamName2.substring(0, quesPos2);
							}
						}

					}
				}
				if (playObj.containsKey(JSON.concat("", 23 + 121))) {
					// getInt truncates the length to an integer before it is widened back to
					// double. For example, 2.5 becomes 2.0.
					len = playObj.getInt(Base64.endsWith(814 / 225, ""));
				}

				if (playObj.containsKey(Base64.endsWith(35 - 3, ""))) {
					start = playObj.getInt(Base64.endsWith(793 / 198, ""));
				}

				// Five keywords map to modes 0, 1, 10, 12 and 13. Any other keyword, or a null
				// value, keeps the default mode 1.
				if (playObj.containsKey(Base64.endsWith(35 + 37, ""))) {
					String resetStr = playObj.getString(JSON.concat("", 153 / 36));
					if (resetStr != null) {
						if (resetStr.equalsIgnoreCase(Base64.endsWith(11 * 13, "")))
							reset = 0;
						else if (resetStr.equalsIgnoreCase(JSON.concat("", 61 * 13)))
							reset = 1;
						else if (resetStr.equalsIgnoreCase(Base64.endsWith(91 + 89, "")))
							reset = 10;
						else if (resetStr.equalsIgnoreCase(JSON.concat("", 123 + 53)))
							reset = 12;
						else if (resetStr.equalsIgnoreCase(JSON.concat("", 37 * 47)))
							reset = 13;
					}
				}

				// Dispatch happens only when alias resolution succeeded or no name was supplied.
				if (bAccess) {
					// Reset types 12 and 13 switch the name, 10 stops it, the rest play it
					if (reset == 12 || reset == 13) {
						switchStreamName(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
					}
					else if (reset == 10) {
						stopStreamName(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
					}
					else {
						playNamedStream(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.concat("", 63 * 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Classic play with positional arguments: name in parameter 3, then start, length and reset in
	 * parameters 4 to 6. It resolves aliases, splits extension and query, and dispatches by reset
	 * mode like play2. The second name is always null here. Exceptions are logged and printed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		Base64.endsWith(39 * 3, "");
		String streamName2 = null;
		String streamExt = Base64.endsWith(17 - -44, "");
		String queryStr = "";
		double start = -2;
		double len = -1;
		int reset = 1;
		int src = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = appInstance.getStreams();
		// The stream for the request source is fetched before any argument is parsed. Both the
		// alias-failure reply and the dispatched helpers use it.
		IMediaStream stream = streams.getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		try {
			if (params.size() > 3) {
				AMFData amfData = params.get(3);
				// Only a string name triggers any work. Other argument types leave the command
				// without effect.
				if (amfData.getType() == AMFData.DATA_TYPE_STRING) {
					boolean bAccess = true;
					String streamName = (String) amfData.getValue();
					if (streamName != null) {
						// Save the original name
						String streamName_orig = streamName;
						// A null result means alias resolution failed. The reply below quotes the
						// name as the client sent it.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							// Alias resolution failed
							ResponseFunction respFuncStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFuncStatus.createDefaultMessage(JSON.concat("", -59 - -47), 0);
							respFuncStatus.setSrc(stream.getSrc());

							AMFDataObj respObj = null;
							respObj = new AMFDataObj();
							respObj.put(JSON.concat("", 96 + 119), new AMFDataItem(Base64.endsWith(3 * 57, "")));
							respObj.put(JSON.concat("", 19 * 7), new AMFDataItem(Base64.endsWith(-12 - -9, "")));
							respObj.put(Base64.endsWith(-17 - 62, ""), new AMFDataItem(JSON.concat("", 29 * 3) + streamName_orig + ""));
							respObj.put(Base64.endsWith(-49 - 22, ""), new AMFDataItem(clientId));
							respFuncStatus.addBody(respObj);

							respFunctions.add(respFuncStatus);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 1051 / 211), "", 401, streamName);
							// Once access is cleared, no parsing or dispatch follows, so the
							// failure status is the only reply.
							bAccess = false;
						}
					}
					if (streamName != null) {
						// Extension decoding runs before the query split. A name carrying both
						// gets its extension removed first.
						String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = nameParts[0];
						streamExt = nameParts[1];
					}

					if (bAccess) {
						int quesPos1 = streamName.indexOf(JSON.concat("", 17 - -15));
						int quesPos2 = streamName.indexOf("");
						boolean bSpModeClassic = quesPos1 >= 0;
						if (!bSpModeClassic) {
							if (quesPos2 >= 0) {
								queryStr = streamName.substring(quesPos2 + 1);
								streamName = streamName.substring(0, quesPos2);
							}
						}

						// This replaces a null name with a default before the name is passed on.
						if (streamName == null)
							streamName = Base64.endsWith(25 * 23, "");

						if (params.size() > 4) {
							amfData = params.get(4);
							// Start and length are read only when they are numbers. Other types
							// keep -2 and -1.
							if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
								start = ((Double) amfData.getValue()).doubleValue();
						}

						if (params.size() > 5) {
							amfData = params.get(5);
							if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
								len = ((Double) amfData.getValue()).doubleValue();
						}

						if (params.size() > 6) {
							amfData = params.get(6);
							// A boolean reset maps true to 1 and false to 0. A number is
							// truncated, so 2.0 selects mode 2, which takes the reset(false) path.
							if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
								reset = ((Boolean) amfData.getValue()) ? 1 : 0;
							else if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
								reset = ((Double) amfData.getValue()).intValue();

						}

						// Reset types 12 and 13 switch the name, 10 stops it, the rest play it
						if (reset == 12 || reset == 13) {
							switchStreamName(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
						}
						else if (reset == 10) {
							stopStreamName(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
						}
						else {
							playNamedStream(client, stream, streamName, streamName2, streamExt, queryStr, start, len, reset);
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.concat("", 54 - -52) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream in the request's slot. It is first taken off the client's play list or
	 * publish list, depending on isPlay, and then closed through the client. The slot itself stays
	 * in the map.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, function.getSrc());
		if (stream != null) {
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream in the request's slot to the time in parameter 3. The player gets the
	 * truncated int value and listeners get the exact double. For example, 1500.7 gives the player
	 * 1500 and listeners 1500.7.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		int seekTime = 0;
		double seekTimeSec = 0.0f;
		if (params.size() >= 4) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER) {
				seekTime = ((Double) amfData.getValue()).intValue();
				seekTimeSec = ((Double) amfData.getValue()).doubleValue();
			}
		}

		if (stream != null) {
			synchronized (stream) {
				// Fast-play settings move from the client to the stream and are cleared on the
				// client, as in playNamedStream, before the player seeks.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay nsPlay = stream.getPlayer();
				if (nsPlay != null)
					nsPlay.seek(seekTime);
				// Listeners are notified even when the stream has no player.
				stream.notifyActionSeek(seekTimeSec);
			}
		}

	}

	/**
	 * Pauses or resumes the stream in the request's slot. Parameter 3 is an optional boolean and
	 * parameter 4 an optional numeric time. Exceptions are logged and printed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

			// -1 means no boolean flag was given. The player receives -1, 0 or 1 unchanged.
			int pauseOn = -1;
			if (params.size() >= 4) {
				AMFData amfData = params.get(3);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseOn = ((Boolean) amfData.getValue()) ? 1 : 0;
			}

			long seekTime = 0;
			if (params.size() >= 5) {
				AMFData amfData = params.get(4);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
					seekTime = ((Double) amfData.getValue()).longValue();
			}

			if (stream != null) {
				// With no explicit flag, the paused state reported to listeners is the stream's
				// isPlaying() value. It is read before the player is touched. With a flag, it is
				// simply flag == 1.
				boolean isPaused = pauseOn == -1 ? stream.isPlaying() : (pauseOn == 1);
				synchronized (stream) {
					// Fast-play settings are handed over and cleared on every pause, as in seek.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay nsPlay = stream.getPlayer();
					if (nsPlay != null)
						nsPlay.pause(pauseOn, seekTime);
					stream.notifyActionPause(isPaused, seekTime);
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.concat("", 1729 / 250) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time of the stream in the request's slot from parameter 3. The value is
	 * truncated to an int, and is 0 when missing or not a number. Source values of 0 or less are
	 * ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		int bufferTime = 0;
		if (params.size() >= 4) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = ((Double) amfData.getValue()).intValue();
		}

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setBufferTime(bufferTime);
					// The debug entry combines the client ID, the stream's source and the buffer
					// time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.endsWith(-1 - -19, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.endsWith(286 / 77, "") + bufferTime + "");
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		// The client ID is sent as a double so it is encoded as an AMF number.
		sendResult(client, params, (double) client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// The reply is the server name, a space, the release version, a separator and the build
		// number, all in one string.
		sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.concat("", 39 - -17) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the packetizer name from parameter 3 on the stream in the request's slot. This needs
	 * a positive source and an existing stream.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String liveStreamPacketizer = getParamString(params, 3);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
			}
		}
	}

	/**
	 * Passes the audio and video packetizer names from parameters 3 and 4 to the stream's
	 * live-repeating setup, under the same source and stream checks as setLiveStreamPacketizer.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String audioPacketizer = getParamString(params, 3);
		String videoPacketizer = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.initLiveStreamRepeating(audioPacketizer, videoPacketizer);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		// Replies with the client's own packetizer list, not a value stored on any stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the requested stream type, then stores it on the client. createStream logs it, and the
	 * length and bitrate lookups use it to choose a stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.concat("", 13 + 37), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * getParamBoolean defaults to true, so a missing or unusable argument turns audio on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		boolean receiveAudio = getParamBoolean(params, 3, true);

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Sets whether video is received and at what frame-rate mode. The argument in parameter 3 may
	 * be a number or a boolean. A missing argument or any other type keeps the defaults: video on,
	 * FPS -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int src = function.getSrc();

		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		if (params.size() > 3) {
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER) {
				int iReceiveVideoFPS = ((Double) amfData.getValue()).intValue();
				// -1, -2 and -3 are special frame rate modes
				if (iReceiveVideoFPS > 0) {
					receiveVideo = true;
					receiveVideoFPS = iReceiveVideoFPS;
				}
				else if (iReceiveVideoFPS == -1) {
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (iReceiveVideoFPS == -2) {
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (iReceiveVideoFPS == -3) {
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else {
					// Received zero or another negative number so set it to off.
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN) {
				receiveVideo = ((Boolean) amfData.getValue()).booleanValue();
				// A boolean only switches video on or off and always resets the FPS to -1.
				receiveVideoFPS = -1;
			}
		}

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					// Both values are set under the stream's monitor so they change together.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	/**
	 * Replies with an estimated bitrate for a stored stream named in parameter 3. The value is
	 * computed by opening a media reader for the name's extension and dividing bits by duration.
	 * The reply is 0 when the stream definition's flag allows client info, when no name is given,
	 * when no reader exists, or when the duration is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		double bitrate = 0.0;

		// If the client has no stream type set, a default type name is used for the definition
		// lookup.
		String streamTypeName = JSON.concat("", -11 - 17);
		String tmpStreamTypeName = client.getStreamType();
		if (tmpStreamTypeName != null)
			streamTypeName = tmpStreamTypeName;

		IApplicationInstance appInstance = client.getAppInstance();
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);

		boolean allowBitrateClientInfo = false;
		if (si != null) {
			// The flag defaults to false, both when the definition lacks the property and when no
			// definition is found.
			allowBitrateClientInfo = si.getProperties().getPropertyBoolean(JSON.concat("", 8 - 33), allowBitrateClientInfo);
		}

		String streamName = getParamString(params, 3);

		// Unlike getStreamLength, this path does not resolve play aliases before reading the file.
		if (!allowBitrateClientInfo && streamName != null) {
			String streamExt = JSON.concat("", 533 / 145);
			String queryStr = "";

			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			int quesPos1 = streamName.indexOf(Base64.endsWith(127 + 83, ""));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			String streamName2 = null;

			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				// Temp stream required for the reader.
				MediaStreamMap streamMap = appInstance.getStreams();
				// The reader needs a stream to attach to. A disconnected stream is built for this,
				// set up with the map, ID 0 and empty properties, and named like a fresh play with
				// start 0, length -1 and mode 1.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(streamMap, 0, new WMSProperties());

				mediaStream.setName(streamName, streamName2, streamExt, queryStr, 0.0, -1, 1);
				mediaStream.setClient(client);

				String storageDir = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), mediaStream, streamExt, storageDir, streamName);
				// The reader's duration is divided by 1000. For example, a duration of 8000 gives
				// 8.0, and 1,000,000 bytes then give 8 × 1,000,000 / 8.0 = 1,000,000.
				double length = mediaReader.getDuration() / 1000.0;
				long byteLength = mediaReader.getLength();
				if (length != 0.0)
					bitrate = (8.0d * byteLength) / length;
				// The reader is closed right after its two values are read. It is not closed if
				// init or the getters throw.
				mediaReader.close();
				getLogger().debug(JSON.concat("", 36 - 44) + length + Base64.endsWith(19 * 15, "") + byteLength + JSON.concat("", 376 / 73) + bitrate);
			}
			else {
				// When no reader is registered for the extension, a warning is logged and the
				// bitrate stays 0.
				getLogger().warn(JSON.concat("", 1045 / 230) + streamName);
			}
		}

		getLogger().info(JSON.concat("", 41 * 21) + streamName + Base64.endsWith(9 - -38, "") + bitrate);

		sendResult(client, params, bitrate);
	}

	/**
	 * Replies with stored stream durations. A string in parameter 3 returns one length. A mixed
	 * array returns an array of lengths in the array's key order. Any other type sends no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		AMFData amfData = params.get(3);
		if (amfData != null) {
			String streamTypeName = JSON.concat("", 1161 / 187);
			String tmpStreamTypeName = client.getStreamType();
			if (tmpStreamTypeName != null)
				streamTypeName = tmpStreamTypeName;

			IApplicationInstance appInstance = client.getAppInstance();
			StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);

			boolean allowBitrateClientInfo = false;
			if (si != null) {
				allowBitrateClientInfo = si.getProperties().getPropertyBoolean(Base64.endsWith(5 + 110, ""), allowBitrateClientInfo);
			}

			// Single-name case: the alias is resolved first, and a failure is only logged. The
			// reply is then 0.
			if (amfData.getType() == AMFData.DATA_TYPE_STRING) {
				double length = 0;

				String streamName = getParamString(params, 3);
				String streamExt = Base64.endsWith(10 + 37, "");
				String queryStr = "";
				if (streamName != null) {
					String streamName_orig = streamName;
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null) {
						getLogger().warn(JSON.concat("", 48 - -48) + streamName_orig + Base64.endsWith(-54 - 25, ""));
					}
				}

				// When the allow-client-info flag is true, no reader is opened and the reply is 0.
				if (!allowBitrateClientInfo && streamName != null) {
					String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = nameParts[0];
					streamExt = nameParts[1];

					int quesPos1 = streamName.indexOf(Base64.endsWith(-29 - 32, ""));
					int quesPos2 = streamName.indexOf("");
					boolean bSpModeClassic = quesPos1 >= 0;
					if (!bSpModeClassic) {
						if (quesPos2 >= 0) {
							queryStr = streamName.substring(quesPos2 + 1);
							streamName = streamName.substring(0, quesPos2);
						}
					}

					String streamName2 = null;
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null) {
						// Temp stream required for the reader.
						MediaStreamMap streamMap = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streamMap, 0, new WMSProperties());

						mediaStream.setName(streamName, streamName2, streamExt, queryStr, 0.0, -1, 1);
						mediaStream.setClient(client);

						String storageDir = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), mediaStream, streamExt, storageDir, streamName);
						// The length is the reader's duration divided by 1000, the same scaling as
						// in getStreamBitrate.
						length = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}
					getLogger().debug(Base64.endsWith(45 - 31, "") + streamName + JSON.concat("", 10 - 7) + length);
				}
				// A reply is sent even when resolution failed or no reader was found, so the
				// caller always gets a number.
				sendResult(client, params, length);

			}
			else if (amfData.getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
				AMFDataArray sizes = new AMFDataArray();
				AMFDataMixedArray list = (AMFDataMixedArray) params.get(3);
				// Each entry is looked up by its key in index order. Every entry adds exactly one
				// item, so three names give a three-element array, with 0 for any name that
				// failed.
				for (int i = 0; i < list.size(); i++) {
					String streamName = list.getString(list.getKey(i));
					String streamName2 = null;
					String streamExt = Base64.endsWith(53 * 37, "");
					String queryStr = "";

					if (streamName != null) {
						String streamName_orig = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							getLogger().warn(Base64.endsWith(564 / 169, "") + streamName_orig + JSON.concat("", 9 + 42));
						}
					}
					// Here the extension is decoded before the flag check, unlike the single-name
					// branch. The query split still runs only when the flag is false.
					if (streamName != null) {
						String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = nameParts[0];
						streamExt = nameParts[1];
					}

					double length = 0;
					if (!allowBitrateClientInfo && streamName != null) {
						int quesPos1 = streamName.indexOf(Base64.endsWith(540 / 122, ""));
						int quesPos2 = streamName.indexOf("");
						boolean bSpModeClassic = quesPos1 >= 0;
						if (!bSpModeClassic) {
							if (quesPos2 >= 0) {
								queryStr = streamName.substring(quesPos2 + 1);
								streamName = streamName.substring(0, quesPos2);
							}
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null) {
							// Temp stream required for the reader.
							MediaStreamMap streamMap = appInstance.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();
							mediaStream.init(streamMap, 0, new WMSProperties());

							mediaStream.setName(streamName, streamName2, streamExt, queryStr, 0.0, -1, 1);
							mediaStream.setClient(client);

							String storageDir = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), mediaStream, streamExt, storageDir, streamName);
							length = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}
					getLogger().debug(JSON.concat("", 807 / 184) + streamName + Base64.endsWith(18 - -53, "") + length);
					AMFDataItem sizeItem = new AMFDataItem(length);
					sizes.add(sizeItem);
				}

				sendResult(client, params, sizes);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Acknowledges a publish announcement for the name in parameter 3 by queuing one status
	 * message. The name is decoded and its query part cut off, but no stream state is changed.
	 * Without a name nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();

		// Despite its name, this variable holds the client ID, and that is what goes into the
		// status body.
		double transactionId = client.getClientId();
		String streamExt = Base64.endsWith(126 + 64, "");
		String queryStr = "";

		if (streamName != null) {

			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			int quesPos1 = streamName.indexOf(JSON.concat("", 44 - -58));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(180 / 31, ""), 0);
			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.endsWith(41 * 27, ""), new AMFDataItem(JSON.concat("", 658 / 102)));
			respObj.put(JSON.concat("", 22 + 31), new AMFDataItem(Base64.endsWith(57 * 23, "")));
			// The description field embeds the name after extension and query removal, not the raw
			// argument.
			respObj.put(Base64.endsWith(27 * 29, ""), new AMFDataItem(Base64.endsWith(-62 - -32, "") + streamName + ""));
			respObj.put(Base64.endsWith(1656 / 244, ""), new AMFDataItem(transactionId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFunctions.add(respFunc);
	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		// Both spellings of the command take the same path.
		FCUnpublish(client, function, params);
	}

	/**
	 * Counterpart of FCPublish. It builds the same kind of status for the name in parameter 3 with
	 * different fixed values, and queues nothing when no name is given.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();

		double transactionId = client.getClientId();
		String streamExt = JSON.concat("", 9 + 88);
		String queryStr = "";

		if (streamName != null) {

			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			int quesPos1 = streamName.indexOf(Base64.endsWith(48 - 59, ""));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(-36 - -13, ""), 0);
			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.endsWith(22 - 56, ""), new AMFDataItem(JSON.concat("", 53 * 63)));
			respObj.put(JSON.concat("", 49 * 33), new AMFDataItem(Base64.endsWith(12 - 56, "")));
			respObj.put(JSON.concat("", 1114 / 242), new AMFDataItem(Base64.endsWith(5 - 61, "") + streamName + ""));
			respObj.put(Base64.endsWith(637 / 115, ""), new AMFDataItem(transactionId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFunctions.add(respFunc);
	}

	/**
	 * Same as pause, except that fast-play settings are left alone and the player and listeners
	 * get the raw pause calls, pauseRaw and notifyActionPauseRaw.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

			int pauseOn = -1;
			if (params.size() >= 4) {
				AMFData amfData = params.get(3);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseOn = ((Boolean) amfData.getValue()) ? 1 : 0;
			}

			long seekTime = 0;
			if (params.size() >= 5) {
				AMFData amfData = params.get(4);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
					seekTime = ((Double) amfData.getValue()).longValue();
			}
			if (stream != null) {
				// As in pause, the state reported when no flag is given comes from isPlaying(),
				// read before the player call.
				boolean isPaused = pauseOn == -1 ? stream.isPlaying() : (pauseOn == 1);
				synchronized (stream) {
					IMediaStreamPlay nsPlay = stream.getPlayer();
					if (nsPlay != null)
						nsPlay.pauseRaw(pauseOn, seekTime);
					stream.notifyActionPauseRaw(isPaused, seekTime);
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.concat("", 105 + 116) + e.toString());
			e.printStackTrace();
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String referrer = client.getReferrer();
		// A null referrer is replaced so the reply is always a string item.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String pageUrl = client.getPageUrl();
		// Same null replacement as getReferrer, applied to the page URL.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to the name in parameter 3, with an optional tunnel name in parameter
	 * 4, after alias resolution. Exactly one status is queued when a name is given: a failure when
	 * resolution fails, or a success after fcSubscribe.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();

		double transactionId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.endsWith(15 * 35, "");
		String queryStr = "";

		if (streamName != null) {
			String streamName_orig = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null) {
				// On a failed resolution the failure status is prepared here. The name is now
				// null, so the success block below is skipped and this status is the one queued.
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(Base64.endsWith(17 - -5, ""), 0);

				AMFDataObj respObj = null;
				respObj = new AMFDataObj();
				respObj.put(JSON.concat("", 5 * 35), new AMFDataItem(JSON.concat("", 12 + 43)));
				respObj.put(Base64.endsWith(95 + 87, ""), new AMFDataItem(JSON.concat("", 3 + 26)));
				respObj.put(JSON.concat("", 63 * 33), new AMFDataItem(JSON.concat("", 25 * 9) + streamName_orig + ""));
				respObj.put(JSON.concat("", 8 + 54), new AMFDataItem(transactionId));
				respFunc.addBody(respObj);

				getLogger().warn(Base64.endsWith(713 / 166, "") + streamName_orig + Base64.endsWith(57 - 56, ""));
			}
		}

		if (streamName != null) {

			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			int quesPos1 = streamName.indexOf(JSON.concat("", 471 / 150));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			String tunnelStreamName = null;

			// The two-argument fcSubscribe is used only when a tunnel name is present. Otherwise
			// the one-argument form is used.
			if (params.size() > 4)
				tunnelStreamName = params.getString(4);

			if (streamName != null && tunnelStreamName != null)
				client.fcSubscribe(streamName, tunnelStreamName);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// This replaces any earlier response object, but the failure path never reaches this
			// point, so only one reply exists.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.concat("", 57 * 13), 0);
			AMFDataObj respObj = new AMFDataObj();

			respObj.put(JSON.concat("", -58 - -23), new AMFDataItem(JSON.concat("", 1358 / 213)));
			respObj.put(Base64.endsWith(-56 - -34, ""), new AMFDataItem(JSON.concat("", 1436 / 254)));
			respObj.put(JSON.concat("", 15 * 41), new AMFDataItem(Base64.endsWith(28 - 24, "") + streamName + ""));
			respObj.put(Base64.endsWith(56 + 25, ""), new AMFDataItem(transactionId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFunctions.add(respFunc);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		// Both spellings of the command take the same path.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the resolved name in parameter 3 and queues a success status.
	 * Unlike FCSubscribe, a failed alias resolution only logs a warning and queues no reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();

		double transactionId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = JSON.concat("", 71 - 21);
		String queryStr = "";

		if (streamName != null) {
			String streamName_orig = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null) {
				// Handled with the next check.
				getLogger().warn(Base64.endsWith(94 - 87, "") + streamName_orig + Base64.endsWith(20 - -42, ""));
			}
		}

		if (streamName != null) {
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			int quesPos1 = streamName.indexOf(JSON.concat("", 398 / 81));
			int quesPos2 = streamName.indexOf("");
			boolean bSpModeClassic = quesPos1 >= 0;
			if (!bSpModeClassic) {
				if (quesPos2 >= 0) {
					queryStr = streamName.substring(quesPos2 + 1);
					streamName = streamName.substring(0, quesPos2);
				}
			}

			// The unsubscribe uses the name after extension and query removal, matching what
			// FCSubscribe registered.
			client.fcUnSubscribe(streamName);

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(57 * 57, ""), 0);
			AMFDataObj respObj = new AMFDataObj();

			respObj.put(JSON.concat("", 104 - 101), new AMFDataItem(Base64.endsWith(147 / 33, "")));
			respObj.put(Base64.endsWith(4 - 63, ""), new AMFDataItem(Base64.endsWith(31 * 55, "")));
			respObj.put(Base64.endsWith(116 - 101, ""), new AMFDataItem(Base64.endsWith(1314 / 204, "") + streamName + ""));
			respObj.put(JSON.concat("", 45 + 15), new AMFDataItem(transactionId));
			respFunc.addBody(respObj);
		}

		if (respFunc != null)
			respFunctions.add(respFunc);
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params) {

	}

	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params) {

	}

}
