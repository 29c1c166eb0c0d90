package com.lanteza.wms.dvr;

interface IDvrPrivateConstants {
	
	// this is the name of the dvr chunk delegate property  
	public static final String PROPERTY_INTERCEPTOR_CHUNK_DELEGATE = "dvrChunkInterceptorDelegate";
	
	// this is the name of the dvr chunk delegate UTC property  
	public static final String PROPERTY_UTC_DELEGATE_CLASS = "dvrUtcTimeDelegate";
	public static final String PROPERTY_UTC_ALIGN_TO_AUDIO = "dvrUtcAlignToAudio";
	public static final boolean DEFAULT_PROPERTY_UTC_ALIGN_TO_AUDIO = true;
	
	public static final String PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL  ="dvrUtcAUseWowzaPacketArrivalTime";
	public static final boolean DEFAULT_PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = false;
	
	// config property name/value minimum available chunk count
	public static final String PROPERTY_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks";
	public static final int DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS = 3;

	// property for max size of purge cache
	public static final String PROPERTY_MANIFEST_PURGE_CACHE_SIZE = "dvrManifestPurgeCacheSize";
	public static final int DEFAULT_PROPERTY_MANIFEST_PURGE_SIZE = 10;

	// config property name/value default purge control class
	public static final String PROPERTY_PURGE_CONTROL_CLASS = "dvrPurgeControlClass";
	public static final String DEFAULT_PROPERTY_PURGE_CONTROL_CLASS = "";

	// property to use simple alignment for MBR streams
	public static final String PROPERTY_MBR_USE_SIMPLEALIGNMENT = "dvrMbrUseSimpleAligner";
		
	// config property name/value max allowable chunk duration
	public static final String PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = "dvrMaxAllowableChunkDuration";
	public static final int DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = 120000;		// max 2 minutes

	// config property name/value duration recalculation max audio/video start difference
	public static final String PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = "dvrRecalcDurationMaxAVStartDifference";
	public static final int DEFAULT_PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = 500;		// .5 seconds
	
	// config property name/value duration recalculation trigger size
	public static final String PROPERTY_RECALC_DURATION_TRIGGER_SIZE = "dvrRecalcDurationMaxChunkSize";
	public static final int DEFAULT_PROPERTY_RECALC_DURATION_TRIGGER_SIZE = 60000;

	// config property name/value max save holder size
	public static final String PROPERTY_MAX_SAVE_HOLDER_SIZE = "dvrMaxSaveHolderSize";
	public static final int DEFAULT_PROPERTY_MAX_SAVE_HOLDER_SIZE = 500;
	
	public static final String PROPERTY_WAIT_FOR_CODEC_TIME = "dvrWaitForCodecTime";
	public static final int DEFAULT_PROPERTY_WAIT_FOR_CODEC_TIME = 8000;		// 8 seconds
	
	public static final String PROPERTY_AUDIO_GROUP_COUNT = "dvrAudioGroupCount";
	public static final int DEFAULT_PROPERTY_AUDIO_GROUP_COUNT = 3;

	static final int DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT = 5 * 60 * 1000;
	static final int DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT = 1 * 60 * 1000;
	
	// debugging properties
	static final String PROPERTY_DEBUG_MBR_RESOLVER = "dvrDebugMbrResolver";
	static final String PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS = "dvrDebugMbrResolverGapDetails";
	static final String PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS = "dvrDebugMbrResolverIntersectionDetails";
	
	public final static String CHUNK_FILENAME_FORMAT_METADATA = "";
	public final static String CHUNK_FILENAME_FORMAT_VIDEO = "";
	public final static String CHUNK_FILENAME_FORMAT_AUDIO = "";
	public final static String CHUNK_FILENAME_FORMAT_DATA = "";
	public final static String CHUNK_FOLDER_FORMAT = "";

}
