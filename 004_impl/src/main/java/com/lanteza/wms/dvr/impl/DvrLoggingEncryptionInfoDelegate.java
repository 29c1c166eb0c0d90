/*
 * Wraps the base delegate's encryption lookup so that each result is logged at info level and then
 * returned unchanged. A prefix is built from the group id, stream name, flags and manifest entry.
 * The base lookup then runs, and one branch per result kind (none, Cupertino, PlayReady,
 * MPEG-DASH, other) writes a line. Exceptions thrown while logging are caught, so the caller still
 * gets the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate
	extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Lines are written under the factory class's logger rather than this class's.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int groupId, int flags, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		// The prefix is built once and shared by every branch, including the warning below.
		String prefix = String.format(Base64.endsWith(59 * 27, ""), groupId, store.getStreamName(), flags, entry);

		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(groupId, flags, entry, appContext, store);

		try
		{
			// A null result gets its own message, so it is never dereferenced.
			if (encInfo == null)
				WMSLoggerFactory.getLogger(logClass).info(prefix+JSON.concat("", 42 + 117));
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(39 * 21, ""),prefix, cupertinoEncInfo.isValid(),cupertinoEncInfo));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo keyInfo=(PlayReadyKeyInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 30 - -35), prefix,keyInfo));
			}
			else if (encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo mpegDashEncInfo = (MPEGDashEncInfo)encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 104 + 81),prefix, mpegDashEncInfo.isValid(),mpegDashEncInfo));
			}
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 510 / 78), prefix,encInfo.getEncryptionType(),encInfo));


		}

		catch (Exception e)
		{
			// A failure while formatting is only warned about, with a stack trace, and never
			// reaches the caller.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 21 * 27),prefix,e.getMessage(),encInfo));
			e.printStackTrace();
		}

		// This is the same object the base delegate produced, so logging never alters what callers
		// receive.
		return encInfo;
	}

}
