/*
 * Holds the constants a logging layer uses to tag records: field keys, protocol labels, category
 * names, event names and numeric status codes. The String and int constants with literal
 * initializers are compile-time constants, so javac copies their values into any class that reads
 * them, and such reads never run this class's initializer. Only FD_ALL, CAT_ALL and EVT_ALL are
 * filled at runtime. The static block builds each entry from a fresh StringDecoder.seed() value
 * and a StringDecoder.decode call, and the first touch of any of the three arrays triggers that
 * block.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.livestreamrecord.model.StringSegmentDecoder;
import com.lanteza.wms.server.StringDecoder;

/**
 * All members are static and there is no instance state. The three arrays are the only members
 * whose values are fixed at class initialization rather than at compile time.
 */
public class WMSLoggerIDs
{
	/// Field IDs

	public static final String FD_x_event						= "x-event";

	/**
	 * Field keys use hyphens where the Java names use underscores, so a lookup must use the string
	 * value as written, not text derived from the identifier.
	 */
	public static final String FD_x_category					= "x-category";

	/**
	 * "date" and "time" are the only field keys here without a hyphen.
	 */
	public static final String FD_date							= "date";

	public static final String FD_time							= "time";

	public static final String FD_tz							= "";

	/**
	 * "x-ctx" is a prefix of "x-ctx-override", so a startsWith or contains match on FD_x_ctx also
	 * hits FD_x_ctx_override; use equals to keep the two apart.
	 */
	public static final String FD_x_ctx							= "x-ctx";

	public static final String FD_x_ctx_override				= "x-ctx-override";

	public static final String FD_x_vhost						= "x-vhost";

	public static final String FD_x_app							= "x-app";

	public static final String FD_x_appinst						= "x-appinst";

	public static final String FD_c_ip							= "";

	public static final String FD_c_proto						= "c-proto";

	public static final String FD_s_uri							= "s-uri";

	public static final String FD_c_referrer					= "c-referrer";

	public static final String FD_c_user_agent					= "c-user-agent";

	public static final String FD_c_client_id					= "c-client-id";

	/**
	 * The byte-count keys differ only in their leading letters, "cs-bytes" against "sc-bytes". The
	 * stream variants insert "-stream", so four distinct keys share the "-bytes" ending.
	 */
	public static final String FD_cs_bytes						= "cs-bytes";

	public static final String FD_sc_bytes						= "sc-bytes";

	public static final String FD_x_sname						= "x-sname";

	public static final String FD_x_file_size					= "x-file-size";

	public static final String FD_x_file_length					= "x-file-length";

	public static final String FD_x_spos						= "x-spos";

	public static final String FD_cs_stream_bytes				= "cs-stream-bytes";

	public static final String FD_sc_stream_bytes				= "sc-stream-bytes";

	public static final String FD_s_ip							= "";

	public static final String FD_x_duration					= "x-duration";

	public static final String FD_x_status						= "x-status";

	public static final String FD_cs_uri_stem					= "cs-uri-stem";

	public static final String FD_cs_uri_query					= "cs-uri-query";

	/**
	 * "x-sname-query" begins with "x-sname", the value of FD_x_sname, so prefix matching on the
	 * stream-name key picks up both.
	 */
	public static final String FD_x_sname_query					= "x-sname-query";

	public static final String FD_x_file_name					= "x-file-name";

	public static final String FD_x_file_ext					= "";

	public static final String FD_x_suri_query					= "x-suri-query";

	public static final String FD_x_suri_stem					= "x-suri-stem";

	public static final String FD_x_suri						= "x-suri";

	public static final String FD_x_severity					= "x-severity";

	public static final String FD_x_comment						= "x-comment";

	public static final String FD_s_port						= "s-port";

	public static final String FD_x_stream_id					= "x-stream-id";

	/**
	 * The key text reads "x-forwarded-ip" while the identifier says forward, so code that builds
	 * or parses records must use the string value itself.
	 */
	public static final String FD_x_forward_ip					= "x-forwarded-ip";

	public static final String FD_x_class_fqcn					= "";

	public static final String FD_x_class_name					= "x-class-name";

	public static final String FD_x_class_packagename			= "x-class-packagename";

	/**
	 * Each context key starts with a shorter key's value, e.g. "x-app-context" starts with
	 * "x-app", and the same holds for the vhost and appinst forms, so only exact comparison
	 * separates them.
	 */
	public static final String FD_x_vhost_context				= "x-vhost-context";

	public static final String FD_x_app_context					= "x-app-context";

	public static final String FD_x_appinst_context				= "x-appinst-context";


	/**
	 * Declared without an initializer, so Java requires the static block to assign it exactly
	 * once. final fixes only the array reference: elements stay writable, and a write is seen by
	 * every reader. The block sizes it at 37, fewer than the FD_ constants declared above, so
	 * positions in it cannot be assumed to follow declaration order.
	 */
	public static final String[] FD_ALL;

	// Protocol ID

	public static final String PROTO_RTMP						= "";

	public static final String PROTO_RTMPS						= "";

	public static final String PROTO_RTMPT						= "";

	public static final String PROTO_RTMPTS						= "";

	public static final String PROTO_RTMPE						= "rtmpe";

	/**
	 * The value carries a qualifier after the protocol word, so an exact comparison must include "
	 * (HTTP-1.1)" with its leading space.
	 */
	public static final String PROTO_RTMPTE						= "rtmpte (HTTP-1.1)";

	public static final String PROTO_WOWZ						= "";

	public static final String PROTO_WOWZE						= "wowze";

	public static final String PROTO_WOWZS						= "";

	public static final String PROTO_RTSP						= "";

	public static final String PROTO_WEBRTC						= "webrtc";

	public static final String PROTO_HTTP						= "http";

	/**
	 * HTTP-based labels put a qualifier in parentheses after the scheme word. Every https label
	 * below also starts with "http", so label.startsWith(PROTO_HTTP) is true for "https (smooth)"
	 * too; only equals tells them apart.
	 */
	public static final String PROTO_HTTPSTREAMER				= "http (streamer)";

	public static final String PROTO_HTTPCUPERTINO				= "http (cupertino)";

	public static final String PROTO_HTTPSMOOTH					= "http (smooth)";

	public static final String PROTO_HTTPSANJOSE				= "http (sanjose)";

	public static final String PROTO_HTTPDVRCHUNK				= "";

	public static final String PROTO_HTTPMPEGDASH				= "http (mpegdash)";

	/**
	 * PROTO_HTTPS is the bare scheme. Its qualified forms below follow the same "scheme (variant)"
	 * shape as the http ones, e.g. "https (mpegdash)" beside "http (mpegdash)".
	 */
	public static final String PROTO_HTTPS						= "https";

	public static final String PROTO_HTTPSSTREAMER				= "https (streamer)";

	public static final String PROTO_HTTPSCUPERTINO				= "https (cupertino)";

	public static final String PROTO_HTTPSSMOOTH				= "https (smooth)";

	public static final String PROTO_HTTPSSANJOSE				= "https (sanjose)";

	public static final String PROTO_HTTPSDVRCHUNK				= "https (dvr)";

	public static final String PROTO_HTTPSMPEGDASH				= "https (mpegdash)";

	// Category ID

	public static final String CAT_server						= "server";

	/**
	 * Category names are bare lowercase words, and some equal values elsewhere in the class.
	 * CAT_webrtc and PROTO_WEBRTC both hold "webrtc", so a value alone doesn't say which field it
	 * came from.
	 */
	public static final String CAT_vhost						= "vhost";

	public static final String CAT_application					= "application";

	public static final String CAT_session						= "session";

	public static final String CAT_stream						= "stream";

	public static final String CAT_rtsp							= "";

	public static final String CAT_cupertino					= "cupertino";

	public static final String CAT_sanjose						= "sanjose";

	public static final String CAT_smoothstreaming				= "smoothstreaming";

	public static final String CAT_dvrchunk						= "dvrchunk";

	public static final String CAT_webm							= "";

	public static final String CAT_transcoder					= "transcoder";

	public static final String CAT_mpegdash						= "mpegdash";

	public static final String CAT_ts							= "";

	public static final String CAT_webrtc						= "webrtc";

	/**
	 * The static block assigns it with 13 entries, fewer than the CAT_ constants above. As with
	 * FD_ALL, final fixes the reference only, not the elements.
	 */
	public static final String[] CAT_ALL;

	// Event ID

	public static final String EVT_connect_pending				= "connect-pending";

	/**
	 * Multi-word event names are hyphenated even where the Java names are not, e.g.
	 * EVT_transcoderstart holds "transcoder-start", so the string must be used as written.
	 */
	public static final String EVT_connect						= "connect";

	public static final String EVT_connect_burst				= "connect-burst";

	public static final String EVT_disconnect					= "disconnect";

	public static final String EVT_publish						= "publish";

	public static final String EVT_unpublish					= "unpublish";

	public static final String EVT_play							= "play";

	public static final String EVT_pause						= "pause";

	public static final String EVT_setbuffertime				= "setbuffertime";

	public static final String EVT_create						= "create";

	public static final String EVT_destroy						= "destroy";

	public static final String EVT_setstreamtype				= "setstreamtype";

	public static final String EVT_unpause						= "unpause";

	public static final String EVT_seek							= "seek";

	public static final String EVT_stop							= "stop";

	public static final String EVT_record						= "record";

	/**
	 * "recordstop" has no hyphen, unlike "server-stop" or "app-stop", so joining a word and
	 * "-stop" would not reproduce it.
	 */
	public static final String EVT_recordstop					= "recordstop";

	public static final String EVT_server_start					= "server-start";

	public static final String EVT_server_stop					= "server-stop";

	public static final String EVT_vhost_start					= "vhost-start";

	public static final String EVT_vhost_stop					= "vhost-stop";

	public static final String EVT_app_start					= "app-start";

	public static final String EVT_app_stop						= "app-stop";

	public static final String EVT_comment						= "comment";

	public static final String EVT_announce						= "announce";

	public static final String EVT_describe						= "describe";

	public static final String EVT_transcoderstart				= "transcoder-start";

	public static final String EVT_transcoderstop				= "transcoder-stop";

	public static final String EVT_decoderaudiostart			= "decoder-audio-start";

	public static final String EVT_decoderaudiostop				= "decoder-audio-stop";

	public static final String EVT_decodervideostart			= "decoder-video-start";

	public static final String EVT_decodervideostop				= "decoder-video-stop";

	public static final String EVT_encoderaudiostart			= "encoder-audio-start";

	public static final String EVT_encoderaudiostop				= "encoder-audio-stop";

	public static final String EVT_encodervideostart			= "encoder-video-start";

	public static final String EVT_encodervideostop				= "encoder-video-stop";

	public static final String EVT_push							= "push";

	public static final String EVT_unpush						= "unpush";

	/**
	 * The static block builds it with 38 entries, the same count as the EVT_ constants declared
	 * above. This code does not establish that its order matches theirs.
	 */
	public static final String[] EVT_ALL;

	// Status IDS

	public static final int STAT_connect_pending_wating			= 100;

	/**
	 * Status values reuse HTTP status numbers, so one number recurs across groups. The connect,
	 * play, publish, stop and general success codes all equal 200, and only the event logged with
	 * a status tells which group it belongs to.
	 */
	public static final int STAT_connect_successful				= 200;

	public static final int STAT_connect_application_not_available	= 302;

	public static final int STAT_connect_unknown_protocol		= 400;

	public static final int STAT_connect_rejected_by_application	= 401;

	public static final int STAT_connect_rejected_by_module		= 403;

	public static final int STAT_connect_application_not_found	= 404;

	public static final int STAT_connect_resource_limit			= 409;

	public static final int STAT_connect_license_limit			= 413;

	/**
	 * Both this and STAT_connect_application_not_available equal 302. Java rejects duplicate case
	 * values, so the two cannot both be case labels of one switch, and a logged 302 does not say
	 * which of them was meant.
	 */
	public static final int STAT_connect_redirect				= 302;

	public static final int STAT_connect_internal_error			= 500;

	public static final int STAT_connect_bad_gateway			= 502;

	public static final int STAT_connect_service_unavailable	= 503;

	public static final int STAT_play_successful				= 200;

	public static final int STAT_play_bad_request				= 400;

	public static final int STAT_play_rejected_by_application	= 401;

	public static final int STAT_play_rejected_by_module		= 403;

	public static final int STAT_play_stream_not_found			= 404;

	public static final int STAT_play_unsupported_media_type	= 415;

	public static final int STAT_play_internal_error			= 500;

	public static final int STAT_publish_successful				= 200;

	public static final int STAT_publish_bad_request			= 400;

	public static final int STAT_publish_rejected_by_application	= 401;

	/**
	 * 409 is shared with STAT_connect_resource_limit. Likewise 400, 401, 415 and 500 recur between
	 * the play and publish groups.
	 */
	public static final int STAT_publish_in_use					= 409;

	public static final int STAT_publish_unsupported_media_type	= 415;

	public static final int STAT_publish_internal_error			= 500;

	public static final int STAT_stop_successful				= 200;

	/**
	 * 408 is the only stop status that differs from the success value 200.
	 */
	public static final int STAT_stop_client_disconnect			= 408;

	public static final int STAT_general_successful				= 200;

	public static final int STAT_general_internal_error			= 500;

	public static final int STAT_push_sucessesful				= 200;

	// Lookup tables of all field, category and event names, decoded at class load
	static
	{
		// The array is filled in a local and handed to FD_ALL only after all 37 slots are set, so
		// FD_ALL is assigned once, with the full array. Each slot repeats the two-step pattern
		// below.
		String[] fieldNames = new String[37];
		// Each entry takes its own seed() result. The block makes 88 such calls, key0 through
		// key87, in fixed source order.
		int key0 = StringDecoder.seed();
		// The condition picks the first argument passed to decode. For a nonzero key with no
		// overflow, key * 3 % key is 0; e.g. key 7 gives 21 % 7 = 0, so the literal is chosen. If
		// the product overflows, e.g. key 2147483647, then key * 3 wraps to 2147483645, the
		// remainder is nonzero, and the nested decode branch runs. A key of 0 makes % throw
		// ArithmeticException and aborts class initialization. The second argument is the constant
		// 3 - 42 = -39.
		fieldNames[0] = StringDecoder.decode(key0 * 3 % key0 == 0 ? "" : StringDecoder.decode("", 41), 3 - 42);
		int key1 = StringDecoder.seed();
		// Java evaluates only the branch the ternary selects, so the nested decode call with 27
		// runs only for a nonzero remainder. The outer second argument is 18 + 24 = 42.
		fieldNames[1] = StringDecoder.decode(key1 * 5 % key1 == 0 ? "" : StringDecoder.decode("", 27), 18 + 24);
		int key2 = StringDecoder.seed();
		fieldNames[2] = StringDecoder.decode(key2 * 4 % key2 == 0 ? "" : StringSegmentDecoder.decodeSegment(61, ""), 60 - -54);
		int key3 = StringDecoder.seed();
		// This test uses != 0 with the branches swapped, which selects the same argument as the ==
		// 0 form: a zero remainder still yields the literal. The second argument is -26 - 29 =
		// -55.
		fieldNames[3] = StringDecoder.decode(key3 * 3 % key3 != 0 ? StringSegmentDecoder.decodeSegment(80, "") : "", -26 - 29);
		int key4 = StringDecoder.seed();
		// Integer division truncates: 681 / 118 is 5, since 118 * 5 = 590 leaves 91.
		fieldNames[4] = StringDecoder.decode(key4 * 5 % key4 == 0 ? "" : StringSegmentDecoder.decodeSegment(7, ""), 681 / 118);
		int key5 = StringDecoder.seed();
		fieldNames[5] = StringDecoder.decode(key5 * 5 % key5 != 0 ? StringDecoder.decode("", 52) : "", 127 - 58);
		int key6 = StringDecoder.seed();
		// The product 25 * 33 = 825 is passed as is; these arguments are not reduced to a fixed
		// range before the call.
		fieldNames[6] = StringDecoder.decode(key6 * 2 % key6 == 0 ? "" : StringSegmentDecoder.decodeSegment(50, ""), 25 * 33);
		int key7 = StringDecoder.seed();
		fieldNames[7] = StringDecoder.decode(key7 * 4 % key7 != 0 ? StringSegmentDecoder.decodeSegment(32, "") : "", 110 - 88);
		int key8 = StringDecoder.seed();
		fieldNames[8] = StringDecoder.decode(key8 * 4 % key8 == 0 ? "" : StringDecoder.decode("", 58), 46 - 22);
		int key9 = StringDecoder.seed();
		fieldNames[9] = StringDecoder.decode(key9 * 3 % key9 == 0 ? "" : StringSegmentDecoder.decodeSegment(41, ""), 104 + 95);
		int key10 = StringDecoder.seed();
		fieldNames[10] = StringDecoder.decode(key10 * 2 % key10 == 0 ? "" : StringDecoder.decode("", 84), 19 * 63);
		int key11 = StringDecoder.seed();
		fieldNames[11] = StringDecoder.decode(key11 * 3 % key11 != 0 ? StringDecoder.decode("", 34) : "", 1042 / 175);
		int key12 = StringDecoder.seed();
		fieldNames[12] = StringDecoder.decode(key12 * 2 % key12 == 0 ? "" : StringSegmentDecoder.decodeSegment(79, ""), 99 - 19);
		int key13 = StringDecoder.seed();
		fieldNames[13] = StringDecoder.decode(key13 * 4 % key13 != 0 ? StringDecoder.decode("", 23) : "", 110 / 32);
		int key14 = StringDecoder.seed();
		fieldNames[14] = StringDecoder.decode(key14 * 4 % key14 != 0 ? StringDecoder.decode("", 46) : "", 61 + 60);
		int key15 = StringDecoder.seed();
		fieldNames[15] = StringDecoder.decode(key15 * 3 % key15 == 0 ? "" : StringSegmentDecoder.decodeSegment(51, ""), 66 + 112);
		int key16 = StringDecoder.seed();
		fieldNames[16] = StringDecoder.decode(key16 * 3 % key16 == 0 ? "" : StringDecoder.decode("", 119), -5 - 63);
		int key17 = StringDecoder.seed();
		fieldNames[17] = StringDecoder.decode(key17 * 2 % key17 != 0 ? StringDecoder.decode("", 59) : "", 21 + 69);
		int key18 = StringDecoder.seed();
		fieldNames[18] = StringDecoder.decode(key18 * 2 % key18 == 0 ? "" : StringDecoder.decode("", 110), 127 - 37);
		int key19 = StringDecoder.seed();
		fieldNames[19] = StringDecoder.decode(key19 * 2 % key19 != 0 ? StringSegmentDecoder.decodeSegment(86, "") : "", 1243 / 210);
		int key20 = StringDecoder.seed();
		fieldNames[20] = StringDecoder.decode(key20 * 4 % key20 == 0 ? "" : StringSegmentDecoder.decodeSegment(113, ""), 23 * 15);
		int key21 = StringDecoder.seed();
		// Subtracting a positive value gives a negative argument: -48 - 44 = -92.
		fieldNames[21] = StringDecoder.decode(key21 * 5 % key21 == 0 ? "" : StringDecoder.decode("", 30), -48 - 44);
		int key22 = StringDecoder.seed();
		fieldNames[22] = StringDecoder.decode(key22 * 2 % key22 == 0 ? "" : StringSegmentDecoder.decodeSegment(93, ""), 35 * 47);
		int key23 = StringDecoder.seed();
		fieldNames[23] = StringDecoder.decode(key23 * 2 % key23 != 0 ? StringSegmentDecoder.decodeSegment(92, "") : "", 431 / 112);
		int key24 = StringDecoder.seed();
		fieldNames[24] = StringDecoder.decode(key24 * 3 % key24 != 0 ? StringSegmentDecoder.decodeSegment(125, "") : "", 14 - 5);
		int key25 = StringDecoder.seed();
		// Subtracting a negative literal adds: -42 - -28 = -14.
		fieldNames[25] = StringDecoder.decode(key25 * 4 % key25 == 0 ? "" : StringSegmentDecoder.decodeSegment(83, ""), -42 - -28);
		int key26 = StringDecoder.seed();
		fieldNames[26] = StringDecoder.decode(key26 * 3 % key26 == 0 ? "" : StringDecoder.decode("", 114), 939 / 185);
		int key27 = StringDecoder.seed();
		fieldNames[27] = StringDecoder.decode(key27 * 2 % key27 != 0 ? StringDecoder.decode("", 75) : "", 41 * 3);
		int key28 = StringDecoder.seed();
		fieldNames[28] = StringDecoder.decode(key28 * 2 % key28 != 0 ? StringSegmentDecoder.decodeSegment(23, "") : "", 7 * 35);
		int key29 = StringDecoder.seed();
		fieldNames[29] = StringDecoder.decode(key29 * 4 % key29 != 0 ? StringDecoder.decode("", 22) : "", 53 - -37);
		int key30 = StringDecoder.seed();
		fieldNames[30] = StringDecoder.decode(key30 * 4 % key30 == 0 ? "" : StringSegmentDecoder.decodeSegment(89, ""), 728 / 110);
		int key31 = StringDecoder.seed();
		fieldNames[31] = StringDecoder.decode(key31 * 2 % key31 != 0 ? StringDecoder.decode("", 58) : "", 11 + 1);
		int key32 = StringDecoder.seed();
		fieldNames[32] = StringDecoder.decode(key32 * 2 % key32 != 0 ? StringSegmentDecoder.decodeSegment(100, "") : "", 535 / 86);
		int key33 = StringDecoder.seed();
		fieldNames[33] = StringDecoder.decode(key33 * 3 % key33 != 0 ? StringSegmentDecoder.decodeSegment(112, "") : "", 45 * 27);
		int key34 = StringDecoder.seed();
		fieldNames[34] = StringDecoder.decode(key34 * 3 % key34 == 0 ? "" : StringSegmentDecoder.decodeSegment(106, ""), 52 - 40);
		int key35 = StringDecoder.seed();
		fieldNames[35] = StringDecoder.decode(key35 * 5 % key35 != 0 ? StringDecoder.decode("", 8) : "", 44 + 63);
		int key36 = StringDecoder.seed();
		// Last field slot, index 36 of the 37; its second argument is -1 - 24 = -25.
		fieldNames[36] = StringDecoder.decode(key36 * 5 % key36 != 0 ? StringSegmentDecoder.decodeSegment(57, "") : "", -1 - 24);
		// If seed(), decode or the % above throws, this assignment is never reached. The error
		// surfaces as ExceptionInInitializerError, and later uses of the class then fail with
		// NoClassDefFoundError.
		FD_ALL = fieldNames;

		// The same per-entry pattern fills 13 slots, indexes 0 to 12, using key37 to key49.
		String[] categoryNames = new String[13];
		int key37 = StringDecoder.seed();
		categoryNames[0] = StringDecoder.decode(key37 * 2 % key37 != 0 ? StringDecoder.decode("", 5) : "", 99 - 21);
		int key38 = StringDecoder.seed();
		categoryNames[1] = StringDecoder.decode(key38 * 4 % key38 == 0 ? "" : StringDecoder.decode("", 15), 9 - -59);
		int key39 = StringDecoder.seed();
		categoryNames[2] = StringDecoder.decode(key39 * 2 % key39 == 0 ? "" : StringSegmentDecoder.decodeSegment(56, ""), -43 - -50);
		int key40 = StringDecoder.seed();
		categoryNames[3] = StringDecoder.decode(key40 * 5 % key40 != 0 ? StringSegmentDecoder.decodeSegment(67, "") : "", 70 + 48);
		int key41 = StringDecoder.seed();
		// 47 * 59 = 2773, the largest second argument among the category entries.
		categoryNames[4] = StringDecoder.decode(key41 * 3 % key41 == 0 ? "" : StringSegmentDecoder.decodeSegment(44, ""), 47 * 59);
		int key42 = StringDecoder.seed();
		categoryNames[5] = StringDecoder.decode(key42 * 2 % key42 == 0 ? "" : StringDecoder.decode("", 119), -19 - 9);
		int key43 = StringDecoder.seed();
		categoryNames[6] = StringDecoder.decode(key43 * 2 % key43 != 0 ? StringSegmentDecoder.decodeSegment(14, "") : "", 61 + 61);
		int key44 = StringDecoder.seed();
		categoryNames[7] = StringDecoder.decode(key44 * 2 % key44 != 0 ? StringDecoder.decode("", 85) : "", 45 - 26);
		int key45 = StringDecoder.seed();
		categoryNames[8] = StringDecoder.decode(key45 * 5 % key45 == 0 ? "" : StringSegmentDecoder.decodeSegment(4, ""), 7 + 94);
		int key46 = StringDecoder.seed();
		categoryNames[9] = StringDecoder.decode(key46 * 3 % key46 == 0 ? "" : StringDecoder.decode("", 44), 125 + 39);
		int key47 = StringDecoder.seed();
		categoryNames[10] = StringDecoder.decode(key47 * 3 % key47 == 0 ? "" : StringSegmentDecoder.decodeSegment(36, ""), 7 - 1);
		int key48 = StringDecoder.seed();
		categoryNames[11] = StringDecoder.decode(key48 * 5 % key48 != 0 ? StringDecoder.decode("", 109) : "", 583 / 92);
		int key49 = StringDecoder.seed();
		categoryNames[12] = StringDecoder.decode(key49 * 5 % key49 == 0 ? "" : StringDecoder.decode("", 106), 625 / 140);
		// Assigned once the array is filled. final fixes the reference but not the elements.
		CAT_ALL = categoryNames;

		// 38 slots, filled in order with key50 to key87, using the same remainder test as the
		// field entries.
		String[] eventNames = new String[38];
		int key50 = StringDecoder.seed();
		// The second argument here is 35 * 17 = 595.
		eventNames[0] = StringDecoder.decode(key50 * 3 % key50 == 0 ? "" : StringSegmentDecoder.decodeSegment(73, ""), 35 * 17);
		int key51 = StringDecoder.seed();
		eventNames[1] = StringDecoder.decode(key51 * 5 % key51 == 0 ? "" : StringDecoder.decode("", 92), 94 + 65);
		int key52 = StringDecoder.seed();
		eventNames[2] = StringDecoder.decode(key52 * 3 % key52 == 0 ? "" : StringDecoder.decode("", 111), 47 * 31);
		int key53 = StringDecoder.seed();
		eventNames[3] = StringDecoder.decode(key53 * 4 % key53 != 0 ? StringSegmentDecoder.decodeSegment(27, "") : "", 60 - 18);
		int key54 = StringDecoder.seed();
		eventNames[4] = StringDecoder.decode(key54 * 2 % key54 != 0 ? StringDecoder.decode("", 99) : "", 127 + 13);
		int key55 = StringDecoder.seed();
		eventNames[5] = StringDecoder.decode(key55 * 2 % key55 != 0 ? StringSegmentDecoder.decodeSegment(104, "") : "", 619 / 137);
		int key56 = StringDecoder.seed();
		eventNames[6] = StringDecoder.decode(key56 * 5 % key56 == 0 ? "" : StringDecoder.decode("", 107), -16 - -22);
		int key57 = StringDecoder.seed();
		eventNames[7] = StringDecoder.decode(key57 * 4 % key57 != 0 ? StringSegmentDecoder.decodeSegment(118, "") : "", 436 / 69);
		int key58 = StringDecoder.seed();
		eventNames[8] = StringDecoder.decode(key58 * 4 % key58 != 0 ? StringDecoder.decode("", 102) : "", 30 - -6);
		int key59 = StringDecoder.seed();
		eventNames[9] = StringDecoder.decode(key59 * 5 % key59 == 0 ? "" : StringSegmentDecoder.decodeSegment(30, ""), 14 - -51);
		int key60 = StringDecoder.seed();
		eventNames[10] = StringDecoder.decode(key60 * 4 % key60 != 0 ? StringSegmentDecoder.decodeSegment(80, "") : "", 23 * 11);
		int key61 = StringDecoder.seed();
		eventNames[11] = StringDecoder.decode(key61 * 3 % key61 != 0 ? StringSegmentDecoder.decodeSegment(60, "") : "", 49 * 5);
		int key62 = StringDecoder.seed();
		// 35 - 40 = -5. Every group passes some negative second arguments, so decode receives
		// values on both sides of zero.
		eventNames[12] = StringDecoder.decode(key62 * 5 % key62 == 0 ? "" : StringDecoder.decode("", 73), 35 - 40);
		int key63 = StringDecoder.seed();
		eventNames[13] = StringDecoder.decode(key63 * 3 % key63 == 0 ? "" : StringSegmentDecoder.decodeSegment(57, ""), 41 * 45);
		int key64 = StringDecoder.seed();
		eventNames[14] = StringDecoder.decode(key64 * 4 % key64 == 0 ? "" : StringSegmentDecoder.decodeSegment(23, ""), 53 + 30);
		int key65 = StringDecoder.seed();
		eventNames[15] = StringDecoder.decode(key65 * 4 % key65 == 0 ? "" : StringDecoder.decode("", 79), -2 - -13);
		int key66 = StringDecoder.seed();
		eventNames[16] = StringDecoder.decode(key66 * 4 % key66 == 0 ? "" : StringSegmentDecoder.decodeSegment(77, ""), 62 + 78);
		int key67 = StringDecoder.seed();
		eventNames[17] = StringDecoder.decode(key67 * 5 % key67 != 0 ? StringSegmentDecoder.decodeSegment(11, "") : "", 281 / 54);
		int key68 = StringDecoder.seed();
		eventNames[18] = StringDecoder.decode(key68 * 3 % key68 == 0 ? "" : StringDecoder.decode("", 109), 53 - 14);
		int key69 = StringDecoder.seed();
		eventNames[19] = StringDecoder.decode(key69 * 2 % key69 == 0 ? "" : StringDecoder.decode("", 61), 106 + 72);
		int key70 = StringDecoder.seed();
		eventNames[20] = StringDecoder.decode(key70 * 4 % key70 != 0 ? StringDecoder.decode("", 84) : "", 77 - 12);
		int key71 = StringDecoder.seed();
		eventNames[21] = StringDecoder.decode(key71 * 2 % key71 != 0 ? StringDecoder.decode("", 50) : "", 55 * 31);
		int key72 = StringDecoder.seed();
		eventNames[22] = StringDecoder.decode(key72 * 3 % key72 == 0 ? "" : StringDecoder.decode("", 52), 33 - 22);
		int key73 = StringDecoder.seed();
		eventNames[23] = StringDecoder.decode(key73 * 3 % key73 == 0 ? "" : StringDecoder.decode("", 28), 14 + 47);
		int key74 = StringDecoder.seed();
		eventNames[24] = StringDecoder.decode(key74 * 4 % key74 != 0 ? StringSegmentDecoder.decodeSegment(82, "") : "", 39 * 9);
		int key75 = StringDecoder.seed();
		// The second argument is 40 - 56 = -16.
		eventNames[25] = StringDecoder.decode(key75 * 2 % key75 != 0 ? StringSegmentDecoder.decodeSegment(57, "") : "", 40 - 56);
		int key76 = StringDecoder.seed();
		eventNames[26] = StringDecoder.decode(key76 * 2 % key76 != 0 ? StringDecoder.decode("", 61) : "", 341 / 50);
		int key77 = StringDecoder.seed();
		eventNames[27] = StringDecoder.decode(key77 * 2 % key77 == 0 ? "" : StringSegmentDecoder.decodeSegment(80, ""), -55 - -14);
		int key78 = StringDecoder.seed();
		eventNames[28] = StringDecoder.decode(key78 * 3 % key78 == 0 ? "" : StringSegmentDecoder.decodeSegment(53, ""), 55 - 5);
		int key79 = StringDecoder.seed();
		eventNames[29] = StringDecoder.decode(key79 * 3 % key79 == 0 ? "" : StringDecoder.decode("", 126), 23 * 55);
		int key80 = StringDecoder.seed();
		eventNames[30] = StringDecoder.decode(key80 * 4 % key80 == 0 ? "" : StringDecoder.decode("", 59), 38 - 28);
		int key81 = StringDecoder.seed();
		eventNames[31] = StringDecoder.decode(key81 * 5 % key81 == 0 ? "" : StringSegmentDecoder.decodeSegment(39, ""), 89 + 123);
		int key82 = StringDecoder.seed();
		eventNames[32] = StringDecoder.decode(key82 * 3 % key82 != 0 ? StringSegmentDecoder.decodeSegment(84, "") : "", 47 + 52);
		int key83 = StringDecoder.seed();
		eventNames[33] = StringDecoder.decode(key83 * 3 % key83 != 0 ? StringSegmentDecoder.decodeSegment(115, "") : "", -50 - -56);
		int key84 = StringDecoder.seed();
		eventNames[34] = StringDecoder.decode(key84 * 5 % key84 != 0 ? StringDecoder.decode("", 114) : "", 1149 / 239);
		int key85 = StringDecoder.seed();
		eventNames[35] = StringDecoder.decode(key85 * 4 % key85 == 0 ? "" : StringDecoder.decode("", 18), 1166 / 196);
		int key86 = StringDecoder.seed();
		eventNames[36] = StringDecoder.decode(key86 * 5 % key86 != 0 ? StringSegmentDecoder.decodeSegment(103, "") : "", 94 - 87);
		int key87 = StringDecoder.seed();
		// Final event slot, index 37. Its second argument 562 / 83 truncates to 6, because 83 * 6
		// = 498 leaves 64.
		eventNames[37] = StringDecoder.decode(key87 * 5 % key87 != 0 ? StringDecoder.decode("", 102) : "", 562 / 83);
		// The initializer's last statement. Once it completes, all three arrays are set and the
		// class counts as initialized.
		EVT_ALL = eventNames;
	}

}
