package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Full multi-bitrate playlist alignment whose settings come from the application's DVR properties.
 * Its timeline is either forced to UTC or chosen from the stores, and it recalculates itself with
 * a fresh DvrMbrAlignmentResolver.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	public DvrMbrPlaylistAlignment(List<Long> playlistIndexes, List<IDvrStreamStore> requestedStores) {
		super(playlistIndexes, requestedStores);

		IApplicationInstance appInstance = null;
		// Any store without video changes the alignment type.
		for (IDvrStreamStore store : requestedStores) {
			if (appInstance == null){
				appInstance = store.getAppInstance();
			}			
			if ( ! store.hasVideo()){
				this.alignmentType = 8;
			}
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();						
			// The DVR properties are merged over the inherited ones, so they win on shared keys
			// before the reads below.
			properties.putAll(dvrProperties);	
		}

		
		// Each read uses the current field value as its default, so an unset property leaves the
		// inherited setting unchanged.
		this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.concat("", -59 - 57), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.concat("", -39 - 9), this.minimumUtcTimeGapSize);

		
		// This line runs before doDebug is reloaded, so its fallback is the inherited doDebug
		// value, not the one read on the next line.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.endsWith(43 * 17, ""), this.doDebug);  //Fallsback to doDebug
		this.doDebug = properties.getPropertyBoolean(JSON.concat("", 16 + 124), this.doDebug);

		boolean forceUseUtc = properties.getPropertyBoolean(JSON.concat("", 37 * 5), false);
		if (forceUseUtc) {
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(requestedStores);
		}
	}

	@Override
	public void recalculateAlignment(boolean firstAlignmentRun) {
		// A new resolver is built on every call, so no resolver state carries over between runs.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);

		if (firstAlignmentRun){
			
			resolver.createAlignment();

			
		}else{

			
			
			resolver.updateAlignment();
		}		
	}

	
}
