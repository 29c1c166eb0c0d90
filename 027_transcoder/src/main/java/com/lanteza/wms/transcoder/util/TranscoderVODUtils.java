package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	// a transcoder that only loads its template: the native live session and the name group sends stay off (they start for type 1)
	public static final int TRANSCODER_TYPE_VOD = 2;

	/** the VOD transcoder session of an HTTP session: the first transcoder of the application whose template loads for the session's stream, else null */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		IMediaStream stream = httpSession.getStream();
		String transcoderNames = appInstance.getLiveStreamTranscoderList();
		// With no stream on the session or no transcoder list on the application, there is no VOD
		// session.
		if (stream == null || transcoderNames == null)
			return null;

		// Definitions come from the virtual host; the application's comma list only names which
		// ones to try, in order.
		LiveStreamTranscoderList transcoderDefs = appInstance.getVHost().getLiveStreamTranscoderList();
		for (String transcoderName : transcoderNames.split(","))
		{
			// Blanks around each name are trimmed; a name with no definition is skipped, not an
			// error.
			LiveStreamTranscoderItem transcoderDef = transcoderDefs.getLiveStreamTranscoderDef(transcoderName.trim());
			if (transcoderDef == null)
				continue;
			// A transcoder is built for each defined name until one loads its template; the first
			// that loads wins.
			ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, TRANSCODER_TYPE_VOD);
			if (transcoder != null && transcoder.isTemplateLoaded())
				return new TranscoderVODSession(appInstance, httpSession, transcoder);
		}
		return null;
	}
}
