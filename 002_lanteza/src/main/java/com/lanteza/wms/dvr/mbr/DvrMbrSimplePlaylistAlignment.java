/*
 * Configures a simple multi-bitrate playlist alignment and recomputes it when asked. The
 * constructor sets alignment type 8 if any store lacks video. It takes the DVR properties from the
 * first store's application instance, merges them into its own properties, and reads the gap sizes
 * and debug flags. It then picks either UTC time or a time scale chosen from the stores.
 * recalculateAlignment creates a new resolver on each call, which reads its logging flags from
 * these properties. It then either builds the alignment from scratch or updates it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase	implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	/**
	 * Handles MBR playlist alignment.
	 */
		
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);
		
		// determine if there are any stores without video
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			// The application instance is taken from the first store; later stores are only
			// checked for video.
			if (appInstance == null)
				appInstance = store.getAppInstance();
				
			// if at least one store has no video, switch the alignment type
			if (store.hasVideo() == false)
				alignmentType = 8;
		}
		
		// copy in all dvr props up to this level.
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.endsWith(13 - 4, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.endsWith(23 * 47, ""), minimumUtcTimeGapSize);
		
		// This flag defaults to doDebug's value from before doDebug is read on the next line, so
		// the two reads must stay in this order.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.concat("", 389 / 84), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.endsWith(19 * 59, ""), doDebug);
		boolean useUtcTime = properties.getPropertyBoolean(Base64.endsWith(13 * 49, ""), false);
		
		// A true UTC property forces UTC time; otherwise DvrMbrUtils chooses the time scale from
		// the stores.
		if (useUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;			
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment(boolean original)
	{
		IDvrMbrAlignmentResolver mbrResolver = new DvrMbrSimpleAlignmentResolver(this);

		if (original)
			mbrResolver.createAlignment();
		else
			mbrResolver.updateAlignment();
	}
}
