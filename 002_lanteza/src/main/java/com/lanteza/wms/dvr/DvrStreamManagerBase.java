/*
 * Manages a set of versioned DVR stream stores for one live stream, built on the live stream
 * packetizer base, and routes recording commands, incoming chunks and metadata to whichever store
 * is currently recording. init stacks property layers, resolves the storage directory, the store
 * definition and the recorder role, then runs initProperties, initEncryption and initStorage in
 * that order, because each later step reads fields the earlier one sets. Stores are kept in a
 * version-sorted map; one may be the recording store and one the default streaming store. Store
 * creation, state changes, manifest changes, purges and removals are queued as sequenced holders
 * in repeaterItems, which repeaters read through getRepeaterItemsDvr or, on first contact,
 * getInitialRepeaterItems. Listener notifications iterate over copies of the listener lists, so
 * callbacks run without holding those lists' locks. Subclasses supply constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Abstract so subclasses decide the concrete store type; everything else about store lifecycle,
 * recording control, encryption and repeater feeds lives here.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<DvrStreamManagerBase> ownClass = DvrStreamManagerBase.class;
	
	/**
	 * Set from properties in initProperties; gates the method-entry info logs.
	 */
	protected boolean						debugMethods				= false;
	/**
	 * Set from properties in initProperties and pushed into repeaterItems at the end of init.
	 */
	protected boolean						debugRepeater				= false;
	
	/**
	 * Static, so these two switches apply to every manager in the process at once.
	 */
	protected static boolean				debugStoreNotifications		= false;
	protected static boolean				debugRecordingNotifications	= false;
	
	/**
	 * Set only through setRecordingStreamStore, which ignores the call when this manager is not a
	 * recorder; cleared on stop and when the matching store is removed.
	 */
	protected IDvrStreamStore				recordingStore				= null;
	/**
	 * Store used as the source for getInitialRepeaterItems; startRecording points it at the new
	 * recording store and stopRecording leaves it there.
	 */
	protected IDvrStreamStore				streamingStore				= null;
	/**
	 * Keyed by the version parsed from each store's versioned name, so the TreeMap's lastKey is
	 * the highest version; with versions 0, 1 and 3 present, the next new store gets version 4.
	 */
	protected TreeMap<Integer, IDvrStreamStore>		streams					= new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Guarded by its own monitor; notifications work on a copy.
	 */
	protected List<IDvrStoreListener>		dvrStoreListeners			= new ArrayList<IDvrStoreListener>();
	/**
	 * Guarded by its own monitor; notifications work on a copy.
	 */
	protected List<IDvrRecordingListener>	dvrRecordingListeners		= new ArrayList<IDvrRecordingListener>();

	/**
	 * Placeholder until init replaces it with the expanded storage path.
	 */
	protected String						dvrStorageDirectory			= JSON.concat("", 37 * 21);
	protected String						archiveStrategy				= Base64.endsWith(35 * 7, "");
	/**
	 * Window length in seconds; init takes the application context value and lets a property
	 * override it.
	 */
	protected int							dvrWindowSeconds			= 0;
	/**
	 * Lower bound of 3 enforced in initProperties.
	 */
	protected int							dvrMinimumAvailableChunks	= 3;
	/**
	 * Extension class names; initProperties overwrites all of them from properties with an
	 * empty-string default.
	 */
	protected String						chunkReaderClass			= Base64.endsWith(103 + 84, "");
	protected String						chunkWriterClass			= JSON.concat("", 365 / 81);
	protected String						dvrFileSystemClass			= JSON.concat("", 53 * 3);
	protected String						manifestPersisterClass		= Base64.endsWith(2 - 44, "");
	protected String						manifestWriterClass			= Base64.endsWith(27 * 37, "");
	protected String						manifestReaderClass			= JSON.concat("", 65 + 93);
	protected String						chunkMemoryCacheClass		= JSON.concat("", 642 / 156);
	protected String						dvrRecordingsLoaderClass	= JSON.concat("", 18 + 10);
	
	/**
	 * Decides which existing store to reuse when recording starts and which older stores to
	 * delete.
	 */
	protected IDvrStreamVersionHandler		streamVersionHandler		= new DefaultDvrStreamVersionHandler();

	protected int							nextVersion					= 0;
	/**
	 * Monitor for repeater queue updates and some store operations; distinct from the monitor of
	 * this, which guards the streams map in most methods.
	 */
	protected Object						lock						= new Object();
	/**
	 * Queue of sequenced holders read by repeaters; each enqueue takes a sequence from the holder
	 * itself.
	 */
	private DvrRepeaterItemsHolder			repeaterItems				= new DvrRepeaterItemsHolder();
	/**
	 * True when the application instance reports a non-empty recorder list.
	 */
	protected boolean						isRecorder;

	protected DvrStoreItem					dvrStoreItem;
	protected LiveStreamPacketizerItem		packItem;
	protected String						storeItemName;
	/**
	 * True only when a store definition exists and its file system exists or could be created.
	 */
	protected boolean						hasStorage;
	/**
	 * Passed to the manifest reader so loading can check that referenced artifacts exist.
	 */
	private boolean							verifyArtifactsOnLoad		= true;

	// Encryption related fields

	protected Object encLock=new Object();
	/**
	 * Incremented once per storeChunks call before key rotation, so the first chunk passed to
	 * rotation has id 1.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	/**
	 * Written under encLock; getCurrentEncryptions adds it to every chunk's encryption list when
	 * non-null.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Default delegate, replaced by the factory when a key-strategy property is non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate=new DvrBaseEncryptionInfoDelegate();
	
	// ------------------------------------------------
	// Constructor
	
	public DvrStreamManagerBase()
	{
		// Milliseconds used by checkTimeout: 300000 is five minutes without updates, 60000 is one
		// minute to see a first update.
		streamTimeout=300000;
		streamStartupTimeout=60000;
	}
	
	// ------------------------------------------------
	// IDvrStreamManager
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		// Debug flag is still its field default here, since initProperties has not run yet.
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 758 / 115), Base64.endsWith(53 * 25, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// first layer of properties is the application's dvr properties
		properties.putAll(appInstance.getDvrProperties());

		// sets up core state, specifically streamName and packetizerName
		super.init(streamName, packetizerName, appInstance, packItem);
		
		// Both the vhost and the DVR application context feed several values below, so they are
		// fetched once.
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

		// get the dvr storage directory
		Map<String, String> environmentMap=buildEnvironmentMap();
		// The application context's storage directory is the fallback when no property overrides
		// it.
		String basePath=dvrApplicationContext.getStorageDir();
		// The property value, or the base path, has its environment tokens replaced using the
		// vhost and application names from buildEnvironmentMap.
		String storageDir = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(JSON.concat("", 20 - 41), basePath), environmentMap);
		dvrStorageDirectory = storageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(7 * 53, ""), JSON.concat("", 1082 / 162), getContextStr(), storageDir));

		// get the assigned dvr store item if any
		storeItemName=dvrApplicationContext.getStoreName();
		// An empty or null store name leaves dvrStoreItem null, which makes initStorage report no
		// storage.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeList=vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
				// An unknown store name is only logged; initialization continues without a store
				// definition.
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 78 - 46), Base64.endsWith(497 / 156, ""), getContextStr(), storeItemName));
			}
		}
				
		// a non-empty recorder list makes this manager a recorder
		String recorderList=appInstance.getDvrRecorderList();
		// The recorder role is decided once here and gates every recording control method.
		isRecorder = !StringUtils.isEmpty(recorderList);
		
		// set the properties to use the assigned values
		archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		// Two steps give precedence: the context value first, then a property of the same meaning
		// if present.
		archiveStrategy = properties.getPropertyStr(Base64.endsWith(82 + 65, ""), archiveStrategy);
		
		dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
		// Same precedence as the archive strategy: context value, then property override.
		dvrWindowSeconds = properties.getPropertyInt(JSON.concat("", 33 * 25), dvrWindowSeconds);
		
		// track the associated packetizer
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// finish initialization post core state
		initProperties();
		
		// setup Encryption
		initEncryption();
		
		// setup file storage
		initStorage();
		
		// Runs after initProperties so the repeater queue receives the final debugRepeater value
		// and context string.
		if (repeaterItems != null)
		{
			repeaterItems.setLoggingContext(getContextStr());
			repeaterItems.setDebug(debugRepeater);
		}
	}

	/**
	 * Decides hasStorage; recorders may create the file system, other managers only check that it
	 * exists.
	 */
	protected void initStorage()
	{
		// Reset first so a repeated call cannot keep an older true value.
		hasStorage=false;
		if (dvrStoreItem == null)
			hasStorage=false;
		else
		{
			String contextStr = appInstance.getContextStr(); // vhost/app/appInst
			// Built from the configured file system class and the expanded storage directory,
			// scoped by the vhost/app/instance context string.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			// Only recorders write, so only they create the storage path.
			if (isRecorder)
			{
				// lock the appInstance so only one manager creates the storage path
				synchronized (appInstance)
				{
					// Existence check and creation happen inside the same appInstance lock, so two
					// recorders in one instance do not both try to create it.
					if (fileSystem.doesFileSystemExist())
						hasStorage=true;
					else
					{
						// A failed create leaves hasStorage false and is logged as a warning.
						hasStorage=fileSystem.createFileSystem();
						if (!hasStorage)
							WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(23 * 5, ""), JSON.concat("", -40 - -23), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// Non-recorders only read storage; a missing path leaves hasStorage false and
				// loadArchivedStore will refuse to run.
				hasStorage=fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(ownClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.concat("", 7 * 9), JSON.concat("", 609 / 181), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}
		// Logs the final store name, recorder role and storage result in one line.
		WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 251 / 76), JSON.concat("", 932 / 213), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Merges property layers, then reads every tunable from the merged set; putAll overwrites, so
	 * later layers win for the same key.
	 */
	protected void initProperties()
	{
		// One logger reused for the summary and the clamp warning.
		WMSLogger logger=WMSLoggerFactory.getLogger(ownClass);
		// add the packItem's properties
		if(packItem != null)
			properties.putAll(packItem.getProperties());
			
		// add the dvrStoreItem's properties
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
			
		// finally add the app itself
		properties.putAll(appInstance.getDvrProperties());
		// Logs the merged property set after all layers are applied.
		logger.info(String.format(Base64.endsWith(57 + 72, ""), JSON.concat("", -35 - -23), getContextStr(), properties));
		
		// enforce the minimum number of available chunks
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.endsWith(1576 / 246, ""), 3);
		// Values below 3 are raised to 3 with a warning; a configured 1 becomes 3, a configured 5
		// stays 5.
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.endsWith(-8 - -2, ""), Base64.endsWith(97 - 78, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks=3;
		}
		
		// set up the Encryption delegate
		String encryptionKeyStrategy = properties.getPropertyStr(JSON.concat("", -20 - -52), "");
		// An empty strategy keeps the default delegate built at field initialization.
		if (!StringUtils.isEmpty(encryptionKeyStrategy))
			encryptionDelegate=DvrEncryptionInfoDelegateFactory.createInstance(encryptionKeyStrategy);
		
		// Keeps the current value, null by default, when no property is set.
		dvrEncryptionRepeaterSharedSecret	= properties.getPropertyStr(JSON.concat("", 37 - 56), dvrEncryptionRepeaterSharedSecret);

		// Read from the merged DVR properties first, using the current fields as defaults.
		cupertinoEncryptionBaseURL			= properties.getPropertyStr(JSON.concat("", 46 + 113), this.cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased			= properties.getPropertyBoolean(Base64.endsWith(-26 - 39, ""), this.cupertinoEncryptionAPIBased);
		// Application instance properties are read second, so they override the DVR property
		// layers for these two settings.
		if (appInstance != null && appInstance.getProperties() != null)
		{
			// Uses the value just read as the default, so a missing application property keeps the
			// DVR-layer result.
			cupertinoEncryptionBaseURL			= appInstance.getProperties().getPropertyStr(JSON.concat("", 20 + 5), this.cupertinoEncryptionBaseURL);
			cupertinoEncryptionAPIBased			= appInstance.getProperties().getPropertyBoolean(Base64.endsWith(32 + 44, ""), this.cupertinoEncryptionAPIBased);
		}
		
		// set extension points
		chunkReaderClass=properties.getPropertyStr(JSON.concat("", 11 * 63), ""); 
		// Empty default means any extension class not configured ends up as an empty string, not
		// the placeholder from field initialization.
		chunkWriterClass=properties.getPropertyStr(Base64.endsWith(97 - 90, ""), ""); 
		dvrFileSystemClass=properties.getPropertyStr(Base64.endsWith(693 / 224, ""), "");
		manifestPersisterClass=properties.getPropertyStr(Base64.endsWith(39 * 9, ""), ""); 
		manifestWriterClass=properties.getPropertyStr(Base64.endsWith(21 * 37, ""), ""); 
		manifestReaderClass=properties.getPropertyStr(Base64.endsWith(186 / 52, ""), ""); 
		chunkMemoryCacheClass=properties.getPropertyStr(JSON.concat("", 106 + 55), ""); 
		dvrRecordingsLoaderClass=properties.getPropertyStr(Base64.endsWith(48 - 35, ""), ""); 
		
		// set verification behaviors
		verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.endsWith(19 * 17, ""), this.verifyArtifactsOnLoad); 

		// set debugging behaviors
		debugMethods = properties.getPropertyBoolean(Base64.endsWith(76 - 42, ""), false);
		// debugMethods on the line before defaults to false, while debugRepeater keeps its current
		// value when the property is absent.
		debugRepeater = properties.getPropertyBoolean(JSON.concat("", -31 - -55), debugRepeater);
	}
	
	/**
	 * Builds the token map for storage path expansion with four entries: vhost name, vhost home
	 * path, application name and application instance name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		// Read from appInstance, so super.init must have run before this is called.
		IVHost vhost=appInstance.getVHost();
		Map<String, String> environmentMap = new HashMap<>();
		environmentMap.put(JSON.concat("", 230 / 47), vhost.getName());
		environmentMap.put(JSON.concat("", 125 - 94), vhost.getHomePath());
		environmentMap.put(Base64.endsWith(27 + 58, ""), appInstance.getApplication().getName());
		environmentMap.put(Base64.endsWith(-28 - -3, ""), appInstance.getName());
		return environmentMap;
	}
	
	/**
	 * Returns the unversioned name; versioned store names are built from it in buildNewStoreName.
	 */
	public String getStreamBaseName()
	{
		return streamName; // versioned stream names are based on this
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Non-recorders cannot set or clear the recording store; the call is logged and ignored.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (this.isRecorder)
			this.recordingStore=recordingStore;
		else
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(118 - 1, ""), JSON.concat("", 623 / 176), getContextStr()));
	}
	
	/**
	 * Accepts null, which removeStreamStore uses to clear it.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore dvrStreamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(57 * 51, ""), JSON.concat("", 44 - 61), getContextStr(), dvrStreamStore));

		this.streamingStore=dvrStreamStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(-28 - -33, ""), JSON.concat("", 45 * 25), getContextStr(), streamingStore));

		return streamingStore;
	}
	
	/**
	 * Registers a store under its parsed version; null, unparsable and already-used versions are
	 * rejected so the first store for a version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore==null)
			return;
		
		String versionedStreamName=dvrStreamStore.getStreamName();
		// A negative result means the name carried no readable version.
		int version=DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
		if (version < 0)
		{
			// version 0 is valid, only negative values mean the name could not be parsed
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(49 + 56, ""), JSON.concat("", 807 / 151), getContextStr(), version, versionedStreamName));
			return;
		}
		// A duplicate version is logged and dropped, leaving the existing entry in place.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(1141 / 226, ""), Base64.endsWith(33 - -36, ""), getContextStr(), versionedStreamName));
			return;
		}
		synchronized(streams)
		{
			streams.put(version, dvrStreamStore);
		}
	}
	
	/**
	 * Public removal by name: refreshes the activity time, then looks the store up by its parsed
	 * version under lock.
	 */
	public void removeStreamStore(String streamName)
	{
		// Counts as activity for checkTimeout.
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(47 - 43, ""), JSON.concat("", 625 / 138), getContextStr(), streamName));
			
		// A null name is logged as an error and ignored.
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", -63 - 20), Base64.endsWith(55 - -57, ""), getContextStr(), streamName));
			return;
		}		

		// locking the manager
		synchronized(lock)
		{
			// The lookup parses the version from the name, so any name with the same version finds
			// the same store.
			IDvrStreamStore dvrStreamStore=getStreamStore(streamName);
			if (dvrStreamStore == null)
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(384 / 58, ""), Base64.endsWith(42 - 30, ""), getContextStr(), streamName));
			else
				removeStreamStore(dvrStreamStore);
		}			
	}

	/**
	 * Removes the store from the version map, clears the recording and default references that
	 * point to it, then queues a removal holder for repeaters.
	 */
	protected void removeStreamStore(IDvrStreamStore dvrStreamStore)
	{
		WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(55 * 19, ""), Base64.endsWith(204 / 36, ""), getContextStr(), dvrStreamStore));

		// The log before this check still runs for null input.
		if (dvrStreamStore==null)
			return;
			
		String streamName=dvrStreamStore.getStreamName();
		int version=DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		// The map removal and both reference checks happen under one lock so another thread sees
		// them together.
		synchronized(this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(626 / 106, ""), Base64.endsWith(7 * 23, ""), getContextStr(), streamName));
				
			// Matched by stream name, not identity; clearing via the setter only has effect on
			// recorders.
			if ((getRecordingStreamStore() != null) && streamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
			// Clears the default streaming store when it is the removed one, so
			// getInitialRepeaterItems will find none.
			if ((getDefaultStreamingStore() != null) && streamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
		
		// notify remote that shutdown of storeName has occurred
		long sequence=repeaterItems.getNextRepeaterSequence();
		// Carries only the stream name, with a fresh sequence so repeaters see it after earlier
		// items.
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(10, sequence, streamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(749 / 151, ""), JSON.concat("", -60 - 3), getContextStr(), dvrRepeaterHolder));
		// Index -1L places it without a timecode position, unlike the entry holders from
		// addManifestEntries.
		repeaterItems.addItem(-1L, dvrRepeaterHolder);
	}
	
	/**
	 * Returns a copy so callers can iterate or remove from it while the map changes.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * lastKey of the TreeMap is the largest version.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}

	/**
	 * -1 on an empty map makes buildNewStoreName produce version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;
		return streams.lastKey();
	}

	/**
	 * Looks up by parsed version and refreshes activity time; a name that parses to a negative
	 * version finds nothing, since addStreamStore never stores such keys.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
			
		// locking the manager
		synchronized(this)
		{
			touch();
			
			if (streams == null)
				return null;
				
			int version=DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(version); 
		}
	}	

	/**
	 * Returns the store now recording, or null when this is not a recorder, recording is already
	 * on, no store can be found or made, or the store refuses to start.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 1301 / 248), Base64.endsWith(61 * 11, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(37 - 4, ""), Base64.endsWith(27 + 104, ""), getContextStr()));
			return null;
		}
		
		// Already recording returns null rather than the current store.
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(63 + 120, ""), Base64.endsWith(58 + 108, ""), getContextStr()));
			return null;
		}

		// Choice of store, start, and reference updates all happen under the manager's own
		// monitor; listeners are notified after it is released.
		IDvrStreamStore dvrStreamStore=null;
		// locking the manager ONLY
		synchronized(this)
		{							
			// An existing recording store, for example after stopRecording failed to clear it, is
			// reused first.
			dvrStreamStore=getRecordingStreamStore();
			// if there is no recorder store, ask the version handler for an existing one,
			// otherwise create a new version.
			if (dvrStreamStore == null)
				dvrStreamStore=getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

			// Neither a current nor a reusable store, so a new version one above the highest is
			// created.
			if (dvrStreamStore == null)
			{
				String versionedStreamName=buildNewStoreName();
				dvrStreamStore = createStreamStore(versionedStreamName);
				
				// createStreamStore returns null when construction throws.
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(1302 / 198, ""), Base64.endsWith(24 - -22, ""), getContextStr(), versionedStreamName));
					return null;
				}
			}

			// The store's own refusal is logged and leaves the recording and default references
			// unchanged.
			if (!dvrStreamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 25 * 41), JSON.concat("", 39 - 35), getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
			
			// Recording and default streaming store point to the same store from here until one of
			// them changes.
			setRecordingStreamStore(dvrStreamStore);
			setDefaultStreamingStore(dvrStreamStore);
			// The store learns whether any key source is active for this stream.
			dvrStreamStore.setHasEncryption(hasEncryption());
			
			// optionally let the version handler choose which stores to remove while recording
			if (streamVersionHandler != null)
			{
				// Snapshot of all stores, with the one now recording taken out so it can never be
				// chosen for deletion.
				List<IDvrStreamStore> removalList=getStreamStores();
				// never remove the recording store itself
				removalList.remove(dvrStreamStore);
				// Each remaining store is offered to the version handler, which may delete it.
				removeStoresOnRecord(removalList);
			}
		}
		
		// notify listeners
		notifyRecordingStarted(dvrStreamStore);
		
		return dvrStreamStore;
	}
	
	/**
	 * Asks the version handler about each store in turn and deletes those it marks; returns at
	 * once when no handler is set.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore store:stores)
		{
			String versionedStreamName=store.getStreamName();
			
			// deleteArchivedStore removes the store from memory and schedules removal of its
			// files.
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
				deleteArchivedStore(versionedStreamName);
		}
	}

	/**
	 * Forms the next versioned name from the base stream name and highest version plus one;
	 * versions 0 and 1 present give version 2, none present gives 0.
	 */
	private final String buildNewStoreName()
	{
		int currentVersion=getHighestVersion();
		return String.format(Base64.endsWith(1132 / 208, ""), streamName, currentVersion+1);
	}
	
	/**
	 * Stops the current recording store and clears only the recording reference; the default
	 * streaming store still points at it.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(1259 / 241, ""), JSON.concat("", 57 * 45), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(20 + 56, ""), JSON.concat("", 19 * 63), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamStore=null;
		// locking the manager ONLY
		synchronized(this)
		{							
			// No recording store means nothing to stop, returned silently as null.
			dvrStreamStore=getRecordingStreamStore();
			if (dvrStreamStore == null)
				return null;
			
			// A store present but not recording is logged and returned as null.
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", -40 - 6), Base64.endsWith(1419 / 207, ""), getContextStr()));
				return null;
			}
			
			// On refusal the recording reference is kept, so a later start may reuse it.
			if (!dvrStreamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(31 * 57, ""), Base64.endsWith(19 * 11, ""), getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		// notify listeners
		notifyRecordingStopped(dvrStreamStore);
		
		 return dvrStreamStore;
	}

	/**
	 * Pauses the recording store without clearing it; storeChunks and storeOnMetadata drop input
	 * while paused.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(1 - 4, ""), JSON.concat("", 23 * 15), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(29 * 13, ""), JSON.concat("", 29 * 61), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamStore=null;
		// locking the manager ONLY
		synchronized(this)
		{							
			// Pausing needs a current recording store; otherwise null with a warning.
			dvrStreamStore=getRecordingStreamStore();
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 1269 / 205), JSON.concat("", 15 * 53), getContextStr()));
				return null;
			}
			
			if (!dvrStreamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 41 + 62), JSON.concat("", 59 * 47), getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
		}
		
		// notify listeners
		notifyRecordingPaused(dvrStreamStore);
		
		return dvrStreamStore;
	}

	/**
	 * Resumes a paused recording store; listeners hear of it only when the store accepts the
	 * resume.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(-27 - 45, ""), JSON.concat("", 53 + 27), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(27 * 37, ""), JSON.concat("", 624 / 126), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamStore=null;
		// locking the manager ONLY
		synchronized(this)
		{							
			// Resuming needs a current recording store; otherwise null with a warning.
			dvrStreamStore=getRecordingStreamStore();
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 51 * 11), JSON.concat("", 13 * 63), getContextStr()));
				return null;
			}
			
			if (!dvrStreamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(49 * 3, ""), JSON.concat("", 579 / 88), getContextStr(), dvrStreamStore.getStreamName()));
				return null;
			}
		}
		
		// notify listeners
		notifyRecordingResumed(dvrStreamStore);
		
		return dvrStreamStore;
	}
	
	/**
	 * Rebuilds a store from its saved manifest and applies the record, play and encryption flags
	 * read from the given event holder; needs storage to exist.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrEvent)
	{
		// Without storage there is nothing to read, so null is returned.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", -62 - -3), Base64.endsWith(39 - 9, ""), getContextStr()));
			return null;
		}
			
		// All three flags default to false when the event holder lacks them.
		boolean newIsRecorder=dvrEvent.getPropertyBoolean(Base64.endsWith(12 - 5, ""), false);
		boolean newCanPlay=dvrEvent.getPropertyBoolean(Base64.endsWith(41 * 35, ""), false);
		boolean newHasEncryption=dvrEvent.getPropertyBoolean(JSON.concat("", 414 / 70), false);
		IDvrStreamStore dvrStreamStore = null;

		// locking the manager
		synchronized(this)
		{
			// Creation registers the store, runs init, notifies listeners and queues repeater
			// holders before the manifest is loaded.
			dvrStreamStore = createStreamStore(streamName);
			if (dvrStreamStore != null)
			{
				// suspend manifest refresh while importing
				IDvrManifest manifest=dvrStreamStore.getManifest();
				// Only the base manifest type can pause refreshing; other manifest types load with
				// refresh left on.
				if (manifest instanceof DvrManifestBase)
				{
					DvrManifestBase baseManifest=(DvrManifestBase)manifest;
					baseManifest.disableManifestRefresh(true);
				}
				
				IDvrFileSystem dvrFileSystem=dvrStreamStore.getFileSystem();
				DvrManifestReader manifestReader=new DvrManifestReader(dvrFileSystem, appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactsOnLoad);
				// Reads from the store's own file system; on failure the store keeps its empty
				// manifest but still gets the flags below.
				boolean loaded=manifestReader.loadManifestFromFileSystem();
				if (loaded)
				{
					// update the active manifest with the stored entries
					IDvrManifest tmpManifest=manifestReader.getManifest();
					DvrManifestHolder mainDvrEvent = manifestReader.getMainManifestInfo();
					
					// The freshly read manifest is merged into the store's live manifest with the
					// flag false.
					manifest.importManifest(tmpManifest, false);

					// A group duration of 0, the default, leaves the chunker's setting unchanged;
					// 4 sets it to 4.
					int groupDuration=mainDvrEvent.getPropertyInt(Base64.endsWith(72 - 55, ""), 0);
					if (groupDuration > 0)
						dvrStreamStore.getChunker().setChunkGroupDuration(groupDuration);
				}
				
				dvrStreamStore.setCanRecord(newIsRecorder);
				dvrStreamStore.setCanPlay(newCanPlay);
				dvrStreamStore.setHasEncryption(newHasEncryption);
				
				// re-enable manifest refresh
				if (manifest != null && manifest instanceof DvrManifestBase)
				{
					DvrManifestBase baseManifest=(DvrManifestBase)manifest;
					baseManifest.disableManifestRefresh(false);
				}
			}
		}
		
		// if successfully built streamStore based on storage, notify
		if (dvrStreamStore != null)
			notifyDvrStreamStoreLoaded(dvrStreamStore);
		
		return dvrStreamStore;		
	}

	/**
	 * Drops the store from memory if present, renames its folder to a unique delete name, then
	 * deletes it on the vhost handler thread pool; any exception is logged.
	 */
	public void deleteArchivedStore(String versionedStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 17 + 89), JSON.concat("", 77 + 104), getContextStr(), versionedStreamName));

		// A store not held in memory still has its folder renamed and deleted; the runnable then
		// receives a null store.
		IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
		if (dvrStreamStore != null)
			removeStreamStore(dvrStreamStore);

		try
		{
			// first rename the recording to reflect that it's pending an async deletion
			String contextStr = appInstance.getContextStr(); // vhost/app/appInst
			// A file system rooted at the storage directory, so the rename works on folder names.
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			// The rename target never collides with an existing folder.
			String newVersionedStreamName=determineUniqueDeleteFolderName(dvrFileSystem, versionedStreamName);
			// On rename failure the delete proceeds under the original folder name.
			if (dvrFileSystem.rename(versionedStreamName, newVersionedStreamName))
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 49 * 51), Base64.endsWith(19 * 53, ""), getContextStr(), versionedStreamName, newVersionedStreamName));
			else
				newVersionedStreamName=versionedStreamName;	// rename failed, delete under the original name

			// A second file system scoped to the single folder to delete, so the runnable only
			// sees that folder.
			dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr + IDvrFileSystem.separator + newVersionedStreamName);
			
			// delete asynchronously on the handler thread pool
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, dvrStreamStore, dvrFileSystem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 179 / 42), JSON.concat("", 241 / 52), getContextStr()));
		}			
	}
	
	/**
	 * Returns the versioned name plus a suffix if free, else the name plus a counter and a second
	 * suffix, counting from 0; if the first and counter-0 names exist, the counter-1 name is
	 * returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String versionedStreamName)
	{
		String fname=versionedStreamName + JSON.concat("", 100 + 26);
		if (!dvrFileSystem.exists(fname))
			return fname;
		
		// otherwise append a counter until an unused name is found
		int count=0;
		// Loops until the file system reports a free name; there is no upper bound.
		for (;;)
		{
			fname=versionedStreamName + "" + count + Base64.endsWith(3 * 9, "");
			if (!dvrFileSystem.exists(fname))
				break;
			count++;
		}
		return fname;
	}
	
	/**
	 * Only adds a debug log around the base reset.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 25 * 25), JSON.concat("", 52 - 38), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * Routes the base class's internal reset to resetStream so the recording store is reset too.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(663 / 202, "") + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under lock if there is one, then notifies recording listeners,
	 * with a null store when none exists.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(7 * 33, ""), Base64.endsWith(33 + 18, ""), getContextStr()));
			
		IDvrStreamStore storeName=getRecordingStreamStore();
		if (storeName != null)
		{
			synchronized(lock)
			{
				storeName.reset();
			}
		}
		notifyRecordingReset(storeName);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for non-recorders and when no recording store exists; otherwise the store's own state.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
			
		IDvrStreamStore recordingStore=getRecordingStreamStore();
		if (recordingStore == null)
			return false;

		return recordingStore.isRecording();				
	}

	/**
	 * Same checks as isRecording, then the store's paused flag.
	 */
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
			
		IDvrStreamStore recordingStore=getRecordingStreamStore();
		if (recordingStore == null)
			return false;

		return recordingStore.isRecordingPaused();				
	}
	// ------------------------------------------------
	// DvrStreamManagerBase

	protected IDvrStreamStore createStreamStore(String streamName)
	{
		// Builds and registers a store under the manager monitor; construction exceptions are
		// logged and give null.
		IDvrStreamStore dvrStreamStore=null;
		synchronized(this)
		{
			try
			{
				dvrStreamStore = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(25 + 53, ""), JSON.concat("", -58 - -16), getContextStr(), this.streamName, e.toString()));
			}
			
			// Registration can still drop the store when its version is unparsable or taken; the
			// store is returned and initialized anyway.
			if (dvrStreamStore != null)
				addStreamStore(dvrStreamStore);
		}
			
		// Notifications, init and repeater queuing run outside the manager lock.
		if (dvrStreamStore != null)
		{
			notifyDvrStreamStoreCreate(dvrStreamStore);

			// Listeners hear about creation before init and again after it.
			dvrStreamStore.init();
			
			notifyDvrStreamStoreInit(dvrStreamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(-59 - -41, ""), Base64.endsWith(513 / 114, ""), getContextStr(), dvrStreamStore));
	
			// announce the new store to listening repeaters
			IDvrManifest currentManifest=dvrStreamStore.getManifest();
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 17 * 3), JSON.concat("", 3 * 9), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.concat("", -41 - -40), getContextStr()), currentManifest);
			}
			
			String versionedStreamName=dvrStreamStore.getStreamName();
			// State snapshot taken after init, so it reflects the initialized store.
			DvrStreamStoreState storeState = new DvrStreamStoreState(dvrStreamStore.isRecording(), dvrStreamStore.isRecordingPaused(), dvrStreamStore.isLive(), dvrStreamStore.canRecord(), dvrStreamStore.canPlay());
			long sequence;
			
			// Four holders in fixed order: manifest, storage window, state, end marker; each gets
			// its own sequence, which is also its index.
			sequence=repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(sequence, new DvrRepeaterHolder(4, sequence, versionedStreamName, currentManifest));

			sequence=repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(sequence, new DvrRepeaterHolder(9, sequence, versionedStreamName, dvrStreamStore.getDvrStorageWindowSeconds()));

			sequence=repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(sequence, new DvrRepeaterHolder(7, sequence, versionedStreamName, storeState));
					
			sequence=repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(sequence, new DvrRepeaterHolder(8, sequence, versionedStreamName));
		}
		return dvrStreamStore;
	}

	/**
	 * Subclasses return the concrete store for a versioned name; exceptions are caught by
	 * createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Shuts down the base packetizer, the recording store, every other store, then unregisters
	 * this recorder; each step has its own try so one failure does not skip the later ones.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(40 + 82, ""), JSON.concat("", 3 * 55), getContextStr()));
		
		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(90 + 3, ""), JSON.concat("", -43 - -33), getContextStr()), e);
		}
				
		IDvrStreamStore dvrStreamStore=null;

		try
		{
			// Recording store goes first because it is the one still receiving data.
			dvrStreamStore=getRecordingStreamStore();
			if (dvrStreamStore != null)
				shutdownStore(dvrStreamStore); // recordingStore is in list
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(891 / 223, ""), JSON.concat("", 371 / 102), getContextStr()), e);
		}
		
		// Snapshot taken after the recording store has been removed from the map.
		List<IDvrStreamStore> currentlyManagedStreamStores=getStreamStores();
		if (!currentlyManagedStreamStores.isEmpty())
		{
			for(IDvrStreamStore currentlyManagedStreamStore : currentlyManagedStreamStores)
			{
				try
				{
					// don't shutdown twice
					if (currentlyManagedStreamStore != dvrStreamStore)
						shutdownStore(currentlyManagedStreamStore);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(1103 / 239, ""), Base64.endsWith(62 - 57, ""), getContextStr(), currentlyManagedStreamStore), e);
				}
			}		
		}
		
		// unregister this manager
		try
		{
			// Unregisters by base stream name from the application's stream list.
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 675 / 135), JSON.concat("", 14 - 11), getContextStr()), e);
		}
	}
	
	/**
	 * Removes an idle manager: startup expires 60000 ms after the first check with no update, a
	 * running stream 300000 ms after its last update; repeaters never time out here.
	 */
	@Override
	protected void checkTimeout(long currTime)
	{
		boolean bRemove = false;

		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			// -1 means no update yet; the first check only records the start time, and a later
			// check expires it; start at 1000, check at 62001 gives 61001 > 60000, so removal.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currTime;
				else if ((currTime - lastStreamStartTime) > streamStartupTimeout)
					bRemove = true;
			}
			else if ((currTime - lastStreamUpdate) > streamTimeout)
				bRemove = true;
		}

		if (bRemove)
		{
			// Only a manager with a recording store unregisters itself as a recorder.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 5 * 15), JSON.concat("", 30 + 118), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}

			// Removes the packetizer only if the stream list still holds it, looked up without
			// creating one.
			if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", -40 + 118), Base64.endsWith(-13 - -36, ""), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}

	/**
	 * Shuts the store down, removes it from the map and references, queuing the repeater removal
	 * holder, then tells store listeners.
	 */
	protected void shutdownStore(IDvrStreamStore dvrStreamStore)
	{
		dvrStreamStore.shutdown();
		removeStreamStore(dvrStreamStore);
		notifyDvrStreamStoreDestroy(dvrStreamStore);
	}
	
	/**
	 * Returns the store's result, or a storage info built with -1L when nothing was stored: while
	 * paused, when recording cannot start, or without a recording store.
	 */
	public DvrChunkStorageInfo storeChunks(int audioSize, DvrPacketHolder audioHolder,
										   int videoSize, DvrPacketHolder videoHolder,
										   int dataSize, DvrPacketHolder dataHolder)
	{
		touch();
		DvrChunkStorageInfo storageInfo=new DvrChunkStorageInfo(-1L);
		
		// Paused input is dropped without trying to start recording.
		if (isRecordingPaused())
			return storageInfo;
		
		// The first chunk after a stop, or at startup, starts a recording on its own.
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return storageInfo;

		IDvrStreamStore dvrStreamStore=getRecordingStreamStore();
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 884 / 185), Base64.endsWith(-59 + 93, ""), getContextStr()));
			return storageInfo;
		}
		else
		{
			// The counter advances before rotation, so keys can change per chunk.
			nextChunkId++;
			this.rotateEncryptionKeys(nextChunkId);	
			// The same encryption list is attached to audio and video; data packets get none.
			List<IDvrEncryptionInfo> currentEncryptions=this.getCurrentEncryptions();
			if(videoHolder != null)
				videoHolder.addEncryptions(currentEncryptions);
			if(audioHolder != null)
				audioHolder.addEncryptions(currentEncryptions);
		}
		
		return dvrStreamStore.storeChunks(audioSize, audioHolder, videoSize, videoHolder, dataSize, dataHolder);
	}

	/**
	 * Passes metadata to the recording store; false when paused, null metadata, recording cannot
	 * start, or no recording store.
	 */
	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket metadata)
	{
		touch();
		if (isRecordingPaused())
			return false;
		
		// Null metadata is checked after the pause check, so paused null input returns false
		// silently.
		if (metadata == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 32 - 3), Base64.endsWith(7 * 37, ""), Base64.endsWith(6 - 56, ""), getContextStr()));
			return false;
		}
		// Metadata can start recording just as chunks can.
		if (!isRecording())
			startRecording();

		if (!isRecording())
			return false;

		IDvrStreamStore dvrStreamStore=getRecordingStreamStore();
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 47 * 25), Base64.endsWith(1127 / 180, ""), JSON.concat("", 717 / 167), getContextStr()));
			return false;
		}
		return dvrStreamStore.storeOnMetadata(timecode, utcTimecode, metadata);
	}
	
	// ------------------------------------------------
	// IDvrEventNotifier
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		// Listener lists are guarded by their own monitors, separate from the manager locks.
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listener list under its lock so callbacks run without holding it and may add or
	 * remove listeners.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listenerCopies=null;
		// copy under the lock so listeners are called without holding it
		synchronized(dvrRecordingListeners)
		{
			listenerCopies=new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return listenerCopies;
	}
	
	/**
	 * Called after startRecording releases the manager monitor.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 35 * 53), getContextStr(), dvrStreamStore));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.recordingStarted(dvrStreamStore);
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(79 + 24, ""), getContextStr(), dvrStreamStore));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.recordingPaused(dvrStreamStore);
	}

	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(78 + 45, ""), getContextStr(), dvrStreamStore));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.recordingResumed(dvrStreamStore);
	}

	/**
	 * Sent even when the reset had no recording store, passing null.
	 */
	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 9 * 5), getContextStr(), dvrStreamStore));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.recordingReset(dvrStreamStore);
	}

	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 521 / 89), getContextStr(), dvrStreamStore));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.recordingStopped(dvrStreamStore);
	}

	/**
	 * Public so callers outside this class can report a timecode change.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long recordingFileTime, long newTimecode, TimeMapRecord map)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(45 - -50, ""), getContextStr(), newTimecode, recordingFileTime, map));

		ArrayList<IDvrRecordingListener> listenerCopies=copyRecordingListeners();
		for(IDvrRecordingListener listener:listenerCopies)
			listener.timeReset(dvrStreamStore, recordingFileTime, newTimecode, map);
	}


	// ------------------------------------------------
	// IDvrStoreNotifier
	
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}
	
	/**
	 * Sent before store init; notifyDvrStreamStoreInit follows after it.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(37 * 9, "") + dvrStreamStore);

		ArrayList<IDvrStoreListener> listenerCopies=copyStoreListeners();
		for(IDvrStoreListener listener:listenerCopies)
			listener.dvrStreamStoreCreate(dvrStreamStore);
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(60 + 51, "") + dvrStreamStore);

		ArrayList<IDvrStoreListener> listenerCopies=copyStoreListeners();
		for(IDvrStoreListener listener:listenerCopies)
			listener.dvrStreamStoreInit(dvrStreamStore);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(37 * 19, "") + dvrStreamStore);

		ArrayList<IDvrStoreListener> listenerCopies=copyStoreListeners();
		for(IDvrStoreListener listener:listenerCopies)
			listener.dvrStreamStoreDestroy(dvrStreamStore);
	}

	/**
	 * Passes this manager along with the store so listeners know which manager loaded it.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(32 - 42, "") + dvrStreamStore);

		ArrayList<IDvrStoreListener> listenerCopies=copyStoreListeners();
		for(IDvrStoreListener listener:listenerCopies)
			listener.dvrStreamStorageLoaded(this, dvrStreamStore);
	}

	/**
	 * Reports the outcome of a storage delete, including the file system that was targeted.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean deleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(ownClass).info(JSON.concat("", -85 + 96) + deleted + JSON.concat("", 55 * 25) + dvrStreamStore + JSON.concat("", 55 - -30) + dvrFileSystem);

		ArrayList<IDvrStoreListener> listenerCopies=copyStoreListeners();
		for(IDvrStoreListener listener:listenerCopies)
			listener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, deleted);
	}

	/**
	 * Same copy rule as copyRecordingListeners, for store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listenerCopies=null;
		// copy under the lock so listeners are called without holding it
		synchronized(dvrStoreListeners)
		{
			listenerCopies=new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return listenerCopies;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * With null, removeStoresOnRecord returns at once.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler=streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	// ------------------------------------------------
	// LiveStreamPacketizerBase
	
	@Override
	public void startStream(IMediaStream stream)
	{
		// Only delegates; the override keeps the hook visible here.
		super.startStream(stream);
	}

	/**
	 * Empty override: the base packet handling is replaced by nothing here.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(45 * 17, ""), Base64.endsWith(59 * 19, ""), getContextStr(), stream.getName()));
	}

	/**
	 * Packets only refresh the activity time; data reaches stores through storeChunks.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		touch();
	}
	
	//---------------------------------------------------
	// replication
	
	@Override
	public long getRepeaterLastSeqence()
	{
		// Read under lock so it matches the queue state other locked methods see.
		synchronized(lock)
		{
			return repeaterItems.getRepeaterLastSequence();
		}
	}

	/**
	 * Queues a keep-alive holder at index -1L so repeaters see activity with no new data.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder keepAlive=DvrRepeaterHolder.createRepeaterMessage(repeaterItems.getNextRepeaterSequence(), JSON.concat("", -15 - -13));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(126 - 38, ""), Base64.endsWith(6 - 32, ""), getContextStr(), keepAlive));
			repeaterItems.addItem(-1L, keepAlive);		
		}
	}
	
	/**
	 * Updates the live flag of a local repeater-type store, then queues the state for remote
	 * repeaters; the state is queued even when the store is missing.
	 */
	public void stateChange(String versionedStreamName, DvrStreamStoreState state)
	{
		touch();
			
		if (debugRepeater)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 40 - 18), JSON.concat("", 49 * 31), getContextStr(), versionedStreamName, state));

		// A null state is logged and dropped before anything is queued.
		if (state == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", -26 - 2), JSON.concat("", -58 - 27), getContextStr()));
			return;
		}
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", 40 + 85), Base64.endsWith(119 + 23, ""), getContextStr(), versionedStreamName));
			return;
		}		

		// locking the manager
		synchronized(lock)
		{
			// locally update the store, which may be missing
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore == null)
			{
				// the state is still propagated to remote endpoints
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(1304 / 254, ""), JSON.concat("", 744 / 114), getContextStr(), versionedStreamName));
			}
			else if (dvrStreamStore != null && state != null && dvrStreamStore instanceof DvrRepeaterStreamStore)
				((DvrRepeaterStreamStore)dvrStreamStore).setIsLive(state.isLive());

			// propagate the change
			long sequence=repeaterItems.getNextRepeaterSequence();
			// Carries the state object as received, with a fresh sequence.
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(7, sequence, versionedStreamName, state);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 19 - 11), JSON.concat("", -10 - -26), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);
		}
	}	

	/**
	 * Makes sure a store exists for the name, resetting an existing one, and queues the given
	 * manifest and the manager's window for repeaters.
	 */
	public void initialManifest(String versionedStreamName, IDvrManifest fromManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(-23 - -4, ""), Base64.endsWith(23 * 57, ""), getContextStr(), isRepeater));

		touch();
		
		// locking the manager
		synchronized(lock)
		{
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore == null)
			{
				// construct it, which adds and notifies
				dvrStreamStore=createStreamStore(versionedStreamName);
				
				// default
				dvrStreamStore.setCanRecord(isRecorder);
				// New stores from this path are playable, and recordable only when this manager is
				// a recorder.
				dvrStreamStore.setCanPlay(true);
				
				// if no streamStore exists, then use this one
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(dvrStreamStore);
					
			}
			else
			{
				// the store exists, reset it
				dvrStreamStore.reset();
			}
			
			// build a repeater item that contains the manifest
			long sequence=repeaterItems.getNextRepeaterSequence();
			// The manifest holder and the window holder below share one sequence value.
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(4, sequence, versionedStreamName, fromManifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(29 * 23, ""), Base64.endsWith(-46 - -18, ""), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);
				
			// send the storage window attribute
			dvrRepeaterHolder = new DvrRepeaterHolder(9, sequence, versionedStreamName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 34 + 26), JSON.concat("", 87 - 63), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);
		}
	}
	
	/**
	 * Marks the store's manifest as loaded when it is a base store, then queues the end marker
	 * even if the store is missing.
	 */
	public void initialManifestEnd(String versionedStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(518 / 83, ""), Base64.endsWith(59 * 53, ""), getContextStr(), isRepeater));

		touch();
		
		// locking the manager
		synchronized(lock)
		{
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)dvrStreamStore).isManifestLoaded=true;

			// signal the end of the initial manifest to the remote side
			long sequence=repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(8, sequence, versionedStreamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 49 * 39), JSON.concat("", 40 + 45), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);
		}
	}

	/**
	 * Sets the store's window when it is a base store and queues the value for repeaters either
	 * way.
	 */
	public void initialAttributes(String versionedStreamName, int dvrStorageWindowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(24 + 77, ""), JSON.concat("", 845 / 134), getContextStr(), dvrStorageWindowSeconds, isRepeater));

		touch();
		
		// locking the manager
		synchronized(lock)
		{
			// store may be different than the default store created by the manager
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)dvrStreamStore).setDvrStorageWindowSeconds(dvrStorageWindowSeconds);

			// send the storage window attribute
			long sequence=repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(9, sequence, versionedStreamName, dvrStorageWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", -63 - 18), Base64.endsWith(55 * 29, ""), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);
		}
	}
	
	/**
	 * Fills the caller's list with a full snapshot of the default streaming store for a joining
	 * repeater; the parameter shadows the field, so additions go to the caller's list only.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems)
	{
		IDvrStreamStore dvrStreamStore=getDefaultStreamingStore();
		// Without a default streaming store nothing is added.
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(-32 - -38, ""), Base64.endsWith(233 / 35, ""), getContextStr(), dvrStreamStore));
			return;
		}
		
		IDvrManifest currentManifest=dvrStreamStore.getManifest();
		// Every snapshot holder carries the current last sequence, so the reader can continue from
		// there with getRepeaterItemsDvr.
		long lastRepeaterSequence=getRepeaterLastSeqence();
		if (debugRepeater)
		{ 
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(-2 - -50, ""), JSON.concat("", 53 * 27), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.endsWith(12 + 25, ""), getContextStr()), currentManifest);
		}

		String storeName=dvrStreamStore.getStreamName();

		// Order is manifest, window, recorded entries, state, end marker.
		repeaterItems.add(new DvrRepeaterHolder(4, lastRepeaterSequence, storeName, currentManifest));
		repeaterItems.add(new DvrRepeaterHolder(9, lastRepeaterSequence, storeName, dvrStreamStore.getDvrStorageWindowSeconds()));

		// add the recorded entries of each type to the initial repeaterHolders
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, lastRepeaterSequence, repeaterItems, currentManifest.getRecordedEntries(18));

		// add the current state of the store
		DvrStreamStoreState storeState = new DvrStreamStoreState(dvrStreamStore.isRecording(), dvrStreamStore.isRecordingPaused(), dvrStreamStore.isLive(), dvrStreamStore.canRecord(), dvrStreamStore.canPlay());
		// State is taken after the entries, at the time the snapshot is built.
		repeaterItems.add(new DvrRepeaterHolder(7, lastRepeaterSequence, storeName, storeState));

		repeaterItems.add(new DvrRepeaterHolder(8, lastRepeaterSequence, storeName));
	}

	/**
	 * Purges the range from the local store, queues the purge for repeaters, then trims the
	 * repeater queue using the range's lowest audio/video index; an empty range or null name
	 * changes nothing.
	 */
	public void purgeManifestEntries(String versionedStreamName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();
				
		if (debugRepeater)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 112 + 2), JSON.concat("", 97 - 95), getContextStr(), versionedStreamName));
			
		// Null or empty ranges are rejected before the name check.
		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 60 + 40), Base64.endsWith(470 / 94, ""), getContextStr()));
			return;
		}
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.concat("", -49 - -32), JSON.concat("", 5 + 60), getContextStr(), versionedStreamName));
			return;
		}		

		// locking the manager
		synchronized(lock)
		{
			// locally update the store, which may be missing
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(94 + 25, ""), Base64.endsWith(1301 / 195, ""), getContextStr(), versionedStreamName));
			}
			else
				dvrStreamStore.purgeEntries(rangeGroup);

			// propagate the change
			long sequence=repeaterItems.getNextRepeaterSequence();
			// Queued even when the local store is missing.
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(6, sequence, versionedStreamName, rangeGroup);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 29 - -20), Base64.endsWith(29 + 52, ""), getContextStr(), dvrRepeaterHolder));
			repeaterItems.addItem(-1L, dvrRepeaterHolder);

			// purge repeater items below the lowest index of the purged range
			long lowestIndex=DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
			// Trims with the index from the purged range, after the purge holder was queued.
			repeaterItems.purgeItems(lowestIndex);
		}
	}
	
	/**
	 * Adds entries to the local store and queues them for repeaters, indexed by their lowest
	 * audio/video timecode index.
	 */
	public void addManifestEntries(String versionedStreamName, List<DvrManifestEntry> entryList)
	{
		touch();
				
		if (debugRepeater)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.endsWith(20 + 93, ""), JSON.concat("", 890 / 164), getContextStr(), versionedStreamName, entryList));
			
		// Null or empty lists are rejected before the name check.
		if (entryList == null || entryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.concat("", 113 - 41), JSON.concat("", 1281 / 244), getContextStr()));
			return;
		}
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(98 + 57, ""), Base64.endsWith(-32 - -43, ""), getContextStr(), versionedStreamName));
			return;
		}		

		// locking the manager
		synchronized(lock)
		{
			// locally update the store, which may be missing
			IDvrStreamStore dvrStreamStore=getStreamStore(versionedStreamName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(447 / 65, ""), Base64.endsWith(45 * 5, ""), getContextStr(), versionedStreamName));
			}
			else
				dvrStreamStore.addManifestEntries(entryList);

			// the lowest audio or video time code index places the item in the repeater list
			long timeCodeIndex=DvrRepeaterItemsHolder.getLowestAVIndex(entryList);
			
			// propagate the change
			long sequence=repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(5, sequence, versionedStreamName, entryList);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.concat("", 580 / 111), JSON.concat("", 48 - -56), getContextStr(), dvrRepeaterHolder));
				
			repeaterItems.addItem(timeCodeIndex, dvrRepeaterHolder);
		}
	}
	
	/**
	 * Copies queued holders for the caller from the last sequence it saw, under the same lock as
	 * every enqueue.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long lastRepeaterSequence)
	{
		synchronized(lock)
		{
			this.repeaterItems.getRepeaterItems(repeaterItems, lastRepeaterSequence);
		}
	}
	
	// ------------------------------------------------
	// Internal: touch
	
	protected void touch()
	{
		// Activity time is wall-clock milliseconds, the same clock checkTimeout compares against.
		touch(System.currentTimeMillis());
	}
	
	// ------------------------------------------------
	// Encryption helpers

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() 
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list per call with zero, one or two entries, so callers may change it.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encInfo=new ArrayList<IDvrEncryptionInfo>();
		if(this.cupertinoEncInfo != null)
			encInfo.add(cupertinoEncInfo);
		
		if(this.playReadyKeyInfo != null)
			encInfo.add(this.playReadyKeyInfo);
		
		return encInfo;
	}

	protected void initEncryption()
	{
		// Both key sources are set up once, after initProperties has read the encryption settings.
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	protected void rotateEncryptionKeys(long chunkId)
	{
		// Only cupertinoEncInfo rotates; playReadyKeyInfo stays fixed after init.
		rotateCupertinoKeys(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		// True when either key source is configured or present.
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	protected boolean hasCupertinoEncryption()
	{
		// Any one of the API flag, base URL or key info counts as configured.
		if(cupertinoEncryptionAPIBased == false && cupertinoEncryptionBaseURL==null && cupertinoEncInfo==null)
			return false;
		
		return true;
	}
	
	/**
	 * Chooses the key source in order: module callback when API-based, a vhost key plus built URL
	 * when a base URL is set, otherwise the stream's own settings.
	 */
	private final void initCupertinoEncryption()
	{
		if(cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo=new CupertinoEncInfo();
			// A module fills the new info; it is kept only when valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
	
			
			synchronized(encLock)
			{
				if(encInfo.isValid())
				{
					// A default method is applied only when the module left it unset.
					encInfo.setEncMethodIfNotSet(); // if the enc method was not set by module and key is available, then set it to default
					cupertinoEncInfo=encInfo;
				}
			}
		}
		else
		{
			if(cupertinoEncryptionBaseURL!=null)
			{
				// A null key leaves cupertinoEncInfo unchanged.
				byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				
				if(key!=null)
				{								
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
					String tmpUrlBase = cupertinoEncryptionBaseURL;
					if (!tmpUrlBase.endsWith(""))
						tmpUrlBase += "";
					
					// The key URL joins the base URL, application name, instance name, the
					// URL-encoded stream name and fixed suffixes.
					String keyUrl = tmpUrlBase + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.endsWith(1069 / 159, "") + JSON.concat("", 514 / 109) + JSON.concat("", 705 / 147) + JSON.concat("", 707 / 171);
					
					synchronized(encLock)
					{
						// Holds the key as a hex string and as raw bytes with its URL, marked
						// internal.
						cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, keyUrl);
						cupertinoEncInfo.setInternal(true);
					}
				}
			}
			else
			{
				// A null result leaves no key info.
				CupertinoEncInfo encInfo=LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
				
				if(encInfo!=null)
				{
					synchronized(encLock)
					{
						cupertinoEncInfo = encInfo;
					}
				}
			}
		}
		
		// Log info related to Cupertino encryption, if being used
		CupertinoEncInfo tmpEncInfo=null;
		// Read under encLock, then logged outside it.
		synchronized(encLock)
		{
			tmpEncInfo=cupertinoEncInfo;
		}
		if(tmpEncInfo!=null)
		{
			// Logs key and URL when both exist, else the method name for the two method codes
			// checked.
			if(tmpEncInfo.getEncKey() != null && tmpEncInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(9 * 59, "") + getContextStr() + JSON.concat("", 15 * 55) + tmpEncInfo.getEncKey().substring(28) + JSON.concat("", -7 - 50) + tmpEncInfo.getEncUrl());				
			}
			else if(tmpEncInfo.getEncMethod() == 100 || tmpEncInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(54 - -25, "") + getContextStr() + Base64.endsWith(47 + 7, "") + CupertinoEncInfo.encMethodToString(tmpEncInfo.getEncMethod()));				
			}
		}
	}

	
	/**
	 * Only for API-based keys: a module edits a copy outside the lock, and the copy replaces the
	 * current info only when valid and different.
	 */
	private final void rotateCupertinoKeys(long nextChunkId)
	{
		if(cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo=null;
			
			synchronized (encLock) 
			{
				// Cloning lets the module change fields without touching the info other threads
				// read.
				if (this.cupertinoEncInfo == null)
					encInfo=new CupertinoEncInfo();
				else
					encInfo=cupertinoEncInfo.clone();
			}
			
			// Called per chunk with the chunk id from storeChunks.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, nextChunkId, 3);
			
			synchronized(encLock)
			{
				if(encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet(); // if the enc method was not set by module and key is available, then set it to default
					// Equal info keeps the existing object.
					if(!encInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo=encInfo;
				}
			}
		}
	}

	/**
	 * Starts from the stream's settings or an empty key info, lets modules fill it, and keeps it
	 * only when complete.
	 */
	private final void initPlayReadyEncryption()
	{
		// Look for encryption data in the streams file. If not found, instantiate a PlayReadyKeyInfo instance.
		PlayReadyKeyInfo keyInfo=LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		// let modules fill in the key info; keep it only if it is complete
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		
		// Incomplete info is dropped, so hasPlayReadyEncryption stays false.
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		if(keyInfo !=null)
		{
			playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(43 * 55, "") + getContextStr() + JSON.concat("", 664 / 189) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + JSON.concat("", 18 + 46) + keyInfo.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return this.playReadyKeyInfo !=null;
	}
	
	
	// ------------------------------------------------
	// Object
	
	@Override
	public String toString()
	{
		// Shows the base name, both store references and the version map.
		return String.format(Base64.endsWith(27 + 44, ""), Base64.endsWith(12 - -49, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}	
}
