/*
 * Loads archived DVR recordings for one stream into DVR stream stores, with no live packetizing.
 * init copies the application instance's DVR properties, resolves the storage directory, window,
 * shared secret and file-system class, and checks once whether that file system exists.
 * loadRecordings then gives this manager to a DvrConverterRecordingsLoader. loadArchivedStore
 * builds a store through createAndInitStore, files it in streamStoreMap by version, and fills its
 * manifest from the copy on disk. Most other interface methods only log an error and return false,
 * zero or null, so init must run first because those log lines read applicationInstance.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrStreamVersionHandler;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.converter.utils.DvrConverterRecordingsLoader;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DvrConverterManager extends DvrConverterLogger implements IDvrStreamManager 
{
    /**
     * Empty until init copies the application instance's DVR properties into it. Every setting
     * init resolves is looked up here first, and getProperties returns this same object.
     */
    private WMSProperties properties = new WMSProperties();
    
    /**
     * Empty until init. Used in getContextStr, and in the warning when a store cannot be
     * constructed.
     */
    private String streamName = "";
    
    /**
     * Taken from the application instance in init. It is passed to the file system factory and
     * added to the log lines.
     */
    private String contextStr = "";

    /**
     * Given a default in the constructor, then replaced in init by the configured value or the
     * context's storage directory, after variable expansion.
     */
    private String dvrStorageDir;
	/**
	 * Zero until init. init first reads the context's window duration, then a property value given
	 * with that duration as its default.
	 */
	private int dvrStorageWindowSeconds = 0;
    private String dvrFileSystemClass;
	/**
	 * Stays null unless init finds a value for it in properties.
	 */
	private String encryptionRepeaterSharedSecret = null;

    /**
     * Null until init. Every log message below reads the application and instance names from it,
     * so those methods need init to have run first.
     */
    private IApplicationInstance applicationInstance = null;
    /**
     * Set from the file-system probe at the end of init. It decides whether loadArchivedStore
     * proceeds at all and which store class constructStreamStore builds.
     */
    private boolean fileSystemExists = false;
    
    /**
     * Maps a version number parsed from a stream name to its store. TreeMap keeps the keys in
     * ascending order. addStreamStore writes under the map's own lock; getStreamStore reads
     * without it.
     */
    private TreeMap<Integer,IDvrStreamStore> streamStoreMap = new TreeMap<Integer,IDvrStreamStore>();

    /**
     * Gives dvrStorageDir and dvrFileSystemClass starting values from
     * LiveStreamRecorderBase$1.regionMatches calls, so the getters return those values until init
     * overwrites both fields.
     */
    public DvrConverterManager()
    {
        // default storage directory and file system class
        int key = LiveStreamRecorderBase$1.regionMatches();
        dvrStorageDir = LiveStreamRecorderBase$1.regionMatches(48 + 64, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : "");
        key = LiveStreamRecorderBase$1.regionMatches();
        dvrFileSystemClass = LiveStreamRecorderBase$1.regionMatches(41 - -4, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""));
    }
    
	/**
	 * Order matters here. The properties are copied first because each lookup below reads from
	 * them. applicationInstance is assigned before buildContextMap, which dereferences it. The
	 * file-system probe runs last, once the class, directory and context are final.
	 */
	@Override
	public void init(String streamName, String originalStreamName, IApplicationInstance applicationInstance, LiveStreamPacketizerItem packetizerItem)
    {
        properties.putAll(applicationInstance.getDvrProperties());

        this.streamName = streamName;
        this.applicationInstance = applicationInstance;
        this.contextStr = applicationInstance.getContextStr();
        
        DvrApplicationContext dac = applicationInstance.getDvrApplicationContext();
        // The map holds the vhost and application names and the vhost home path. It is the
        // variable table used when expanding the storage directory below.
        Map<String, String> contextMap = buildContextMap();
        String appDVRStorageDir = dac.getStorageDir();

        int key = LiveStreamRecorderBase$1.regionMatches();
        // The configured directory wins over the context's storage directory, which is only the
        // fallback. Whichever string is chosen then goes through
        // SystemUtils.expandEnvironmentVariables with contextMap.
        dvrStorageDir = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(895 / 147, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71)), appDVRStorageDir), contextMap);

        dvrStorageWindowSeconds = dac.getWindowDuration();
        key = LiveStreamRecorderBase$1.regionMatches();
        // The context's window duration from the line above is passed as the default, so the
        // property only overrides it. For example, a context value of 60 stays 60 unless the
        // property supplies another number.
        dvrStorageWindowSeconds = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(114 - 74, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, "")), dvrStorageWindowSeconds);

        key = LiveStreamRecorderBase$1.regionMatches();
        // The current field value, null on a fresh manager, is the default passed to the lookup.
        encryptionRepeaterSharedSecret = properties.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(15 * 21, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, "")), encryptionRepeaterSharedSecret);
        
        key = LiveStreamRecorderBase$1.regionMatches();
        // This string is only the property name. The fallback class name comes from a separate
        // helper call on the next line.
        String fileSystemClassProperty = LiveStreamRecorderBase$1.regionMatches(1140 / 183, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "");
        key = LiveStreamRecorderBase$1.regionMatches();
		dvrFileSystemClass = properties.getPropertyStr(fileSystemClassProperty, LiveStreamRecorderBase$1.regionMatches(676 / 98, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112)));
		
        // The file system instance is built only to call doesFileSystemExist; no reference to it
        // is kept. The stores create their own file systems later and reach them through
        // getFileSystem.
        IDvrFileSystem testDrv = DvrFileSystemFactory.createInstance(applicationInstance,dvrFileSystemClass, dvrStorageDir, contextStr);
        fileSystemExists = testDrv.doesFileSystemExist();
    }

    /**
     * Must follow init. It gives the loader the stream name and application instance set there,
     * then hands this manager to loadArchivedRecordings.
     */
    public void loadRecordings()
    {
        DvrConverterRecordingsLoader loader = new DvrConverterRecordingsLoader();
        loader.setStreamName(this.streamName);
        loader.init(applicationInstance);
        loader.loadArchivedRecordings(this);
    }
    
    /**
     * Returns null with an error logged when init found no file system. Otherwise it returns
     * whatever createAndInitStore produced, which may also be null. The record, play and
     * encryption flags default to false when the main manifest holder lacks them.
     */
    @Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestInfo)
    {
    	// Without a file system there is nothing to read manifests from, so the caller gets null
    	// and only an error line records why.
    	if(!fileSystemExists)
        {
            int key = CommandInterfaceRequestEncoder$1.replace();
            String prefix = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "", 39 * 21);
            key = CommandInterfaceRequestEncoder$1.replace();
            logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "", 733 / 110));
            return null;        
        }
    	
        int key = CommandInterfaceRequestEncoder$1.replace();
    	// The three flags come only from mainManifestInfo. They are read before taking the lock,
    	// and setting them on the store waits until it exists.
    	boolean canRecord = mainManifestInfo.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(71, "") : "", 687 / 138), false);
        key = CommandInterfaceRequestEncoder$1.replace();
        boolean canPlay = mainManifestInfo.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""), -36 - -19), false);
        key = CommandInterfaceRequestEncoder$1.replace();
        boolean hasEncryption = mainManifestInfo.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""), -45 - -15), false);

    	IDvrStreamStore streamStore = null;
		
        // The manager lock is held through creation, manifest import and flag setting.
        // createAndInitStore locks this again, which Java allows because monitors are reentrant.
        synchronized(this)
        {
        	streamStore = createAndInitStore(streamName);
        	
			if(streamStore != null)
	        {
                // Disable manifest refresh
                IDvrManifest manifest = streamStore.getManifest();

                // Only a DvrManifestBase has the refresh switch, and the instanceof test is also
                // false for null. Other manifest types are imported without any switch.
                if(manifest != null && manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(true);

                IDvrFileSystem fileSystem = streamStore.getFileSystem();

	        	// The reader is built on the new store's own file system, so it reads the manifest
	        	// stored for this store's directory and class.
	        	DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, applicationInstance);
	        	// This is set before loadManifestFromFileSystem so that the setting applies to
	        	// this load.
	        	manifestReader.setVerifyArtifactExistenceOnLoad(true);
                
                // On failure the store keeps the manifest it had after init, and the chunk group
                // duration is not touched. The flags below are still applied.
                if(manifestReader.loadManifestFromFileSystem())
                {
                    IDvrManifest tmpManifest = manifestReader.getManifest();
                    DvrManifestHolder tmpMainManifestInfo = manifestReader.getMainManifestInfo();
                    // The manifest read from disk is merged into the store's existing manifest
                    // object, not swapped in, so the store keeps its own instance.
                    manifest.importManifest(tmpManifest,false);

                    key = CommandInterfaceRequestEncoder$1.replace();
	            	// The property defaults to 0. Zero or a negative value skips the chunker call.
	            	// A positive value, such as 4000, is passed on unchanged.
	            	int chunkGroupDuration = tmpMainManifestInfo.getPropertyInt(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 107) : "", -25 - 27), 0);
	            	if(chunkGroupDuration > 0)
	            		streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
                }
	            // These three setters run whether or not the manifest load succeeded.
	            streamStore.setCanRecord(canRecord);
	            streamStore.setCanPlay(canPlay);
	            streamStore.setHasEncryption(hasEncryption);

                // Re-enables refresh on the same manifest that was disabled above, pairing the two
                // calls within this block.
                if(manifest != null && manifest instanceof DvrManifestBase)
                    ((DvrManifestBase)manifest).disableManifestRefresh(false);
			}
        }
        
        return streamStore;
    }

    /**
     * Constructs and registers the store while holding the manager lock. If construction throws,
     * it logs a warning with the exception text and returns null. The store is registered even if
     * addStreamStore rejects it for a bad or duplicate version, and in that case it is still
     * initialised and returned.
     */
    private final IDvrStreamStore createAndInitStore(String streamName)
    {
    	IDvrStreamStore stream = null;
        synchronized(this)
        {
            try
            {
            	// Construction may throw from the store constructors. Catching Exception here
            	// turns such a failure into a null result, not an exception in loadArchivedStore.
            	stream = constructStreamStore(streamName);
            }
            catch(Exception e)
            {
                int key = CommandInterfaceRequestEncoder$1.replace();
                String prefix = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, ""), 1412 / 204);
                key = CommandInterfaceRequestEncoder$1.replace();
                String separator = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), 429 / 126);
                key = CommandInterfaceRequestEncoder$1.replace();
                // The warning uses the manager's streamName field, not the streamName argument
                // given to this method.
                logWarn(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+prefix+contextStr+separator+this.streamName+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 43 * 57)+e.toString());
            }

            // Covers both a caught exception and a null from constructStreamStore, which an
            // overriding subclass could return.
            if(stream == null)
                return null;

            // Registration happens inside the lock and before init, so the map entry exists from
            // the moment the lock is released.
            addStreamStore(stream);
       }
       
       // init and shutdownReadCache run after the synchronized block has ended, always in that
       // order, for every store that reaches this point.
       stream.init();
           
       stream.shutdownReadCache();
       
       int key = CommandInterfaceRequestEncoder$1.replace();
       String prefix = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 93), -22 - -51);
       key = CommandInterfaceRequestEncoder$1.replace();
       // The debug line ends with the store's toString, logged once the store is fully set up.
       logDebug(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+prefix+contextStr+CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 697 / 122)+stream);
       return stream;
    }
    
    /**
     * Files a store under the version number parsed from its stream name. A null store is ignored.
     * A negative version logs a warning and the store is not kept. If the version already has a
     * store, the existing one stays and the new one is dropped with a warning.
     */
    protected void addStreamStore(IDvrStreamStore stream)
    {
        if(stream == null)
            return;

        String streamName = stream.getStreamName();
        int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
        // A negative result means no usable version was found in the name. Such stores never enter
        // the map, so getStreamStore cannot find them.
        if(streamVersion < 0)
        {
            int key = LiveStreamRecorderBase$1.regionMatches();
            String prefix = LiveStreamRecorderBase$1.regionMatches(47 - 22, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "");
            key = LiveStreamRecorderBase$1.regionMatches();
            String separator = LiveStreamRecorderBase$1.regionMatches(39 * 3, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 47));
            key = LiveStreamRecorderBase$1.regionMatches();
            String versionSeparator = LiveStreamRecorderBase$1.regionMatches(59 - 29, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "");
            key = LiveStreamRecorderBase$1.regionMatches();
            logWarn(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+prefix+contextStr+separator+streamVersion+versionSeparator+streamName+LiveStreamRecorderBase$1.regionMatches(1127 / 233, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, "")));
            return;
        }

        
        // This check runs outside the map lock. Within this class the only caller holds the
        // manager lock, so two adds from here cannot interleave between the check and the put.
        if(streamStoreMap.containsKey(streamVersion))
        {
            int key = LiveStreamRecorderBase$1.regionMatches();
            String prefix = LiveStreamRecorderBase$1.regionMatches(33 * 41, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "");
            key = LiveStreamRecorderBase$1.regionMatches();
            String separator = LiveStreamRecorderBase$1.regionMatches(-10 + 17, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "");
            key = LiveStreamRecorderBase$1.regionMatches();
            logWarn(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+prefix+contextStr+separator+streamName+LiveStreamRecorderBase$1.regionMatches(17 * 55, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : ""));
            return;
        }

        // Writes are guarded by the map's own monitor. getStreamStore reads without taking it.
        synchronized (streamStoreMap)
        {
            streamStoreMap.put(streamVersion,stream);
        }

    }

    /**
     * Builds a recordable store when init found the file system and a repeater store otherwise. On
     * the loadArchivedStore path fileSystemExists was already checked true, so that path always
     * builds a DvrRecordableStreamStore. Any exception thrown here is caught by
     * createAndInitStore.
     */
    protected IDvrStreamStore constructStreamStore(String streamName)
    {
    	if(fileSystemExists)
    		return new DvrRecordableStreamStore(this, streamName);
    	else
    		return new DvrRepeaterStreamStore(this, streamName);
    }

    /**
     * Only logs an error. The stores in streamStoreMap are neither shut down nor removed.
     */
    @Override
	public void shutdown()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(1211 / 175, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : ""));
    }

    /**
     * Always false after logging an error, whatever stores have been loaded.
     */
    @Override
    public boolean isActive()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "", 57 * 61));
        return false;
    }
    /**
     * Returns the object init filled, not a copy, so changes made through it are visible to this
     * manager.
     */
    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    /**
     * Logs an error and always returns 0.
     */
    @Override
    public long getRepeaterLastSeqence()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 30 - 18));
        return 0;
    }


    /**
     * Logs an error and returns 0 in every case.
     */
    @Override
    public int getLiveStreamPacketizerId()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "", 61 * 47));
        return 0;
    }
    
    /**
     * The id argument is ignored; only an error is logged.
     */
    @Override
    public void setLiveStreamPacketizerId(int id)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(53 * 23, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : ""));
    }
    
    /**
     * Packets are not stored; the stream and packet are ignored and an error is logged.
     */
    @Override
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(87 - 33, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, "")));
    }
    

    /**
     * No stream is started or tracked; an error is logged.
     */
    @Override
    public void startStream(IMediaStream stream)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, ""), 216 / 58));
    }

    
    /**
     * Nothing is reset and the stream is ignored; the call only logs an error.
     */
    @Override
    public void resetStream(IMediaStream stream)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(23 - -55, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, "")));
    }


    /**
     * The expiry value is discarded after logging an error.
     */
    @Override
    public void touch(long expires)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(59 - -33, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "") : ""));
    }


    /**
     * Always reports false, with an error logged first.
     */
    @Override
    public boolean isRepeaterEdge()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110), 956 / 231));
        return false;
    }

    /**
     * The flag is not stored, so isRepeaterEdge keeps returning false.
     */
    @Override
    public void setRepeaterEdge(boolean isEdge)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : "", 33 + 21));
    }


    /**
     * Always false after logging. setPacketizeAudio has no effect on this value.
     */
    @Override
    public boolean isPacketizeAudio()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(25 * 47, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, "")));
        return false;
    }   

    /**
     * Logs an error and ignores the requested value.
     */
    @Override
    public void setPacketizeAudio(boolean enable)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(-56 - -26, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : ""));
    }


    /**
     * Always false after logging an error.
     */
    @Override
    public boolean isPacketizeVideo()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(1552 / 227, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123)));
        return false;
    }

    /**
     * Logs an error; the value is ignored.
     */
    @Override
    public void setPacketizeVideo(boolean enable)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72), 60 - 50));
    }

    /**
     * Returns false after logging an error, whatever setPacketizeData was given.
     */
    @Override
    public boolean isPacketizeData()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(516 / 91, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : ""));
        return false;
    }

    /**
     * Ignores its argument and logs an error.
     */
    @Override
    public void setPacketizeData(boolean enable)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(937 / 209, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(32, "")));
    }

    
    /**
     * Returns null and never keeps the given stream; an error is logged.
     */
    @Override
    public IMediaStream getAndSetStartStream(IMediaStream stream)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(29 * 37, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 113)));
    	return null;
    }


    /**
     * Null until init assigns it.
     */
    @Override
    public IApplicationInstance getApplicationInstance()
    {
        return applicationInstance;
    }
    
    /**
     * Unlike most methods here, this one copes with a missing application instance. With an
     * instance it joins the application name, instance name and streamName with empty strings, for
     * example "live", "_definst_" and "cam" give "live_definst_cam". Without one it returns
     * streamName, or an empty string when that is null.
     */
    @Override
    public String getContextStr()
    {
    	String str = null;
        if(applicationInstance != null)
        	str = applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + "" + streamName;  
        else if(streamName == null)
            str = "";
        else
            str = streamName;
        return str;
    }

    /**
     * Logs an error and returns null.
     */
    @Override
    public String getStreamBaseName()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "", 27 * 25));
        return null;
    }
    
    /**
     * Parses the version from the given name and looks it up. A version with no entry gives null;
     * this includes any negative version, because addStreamStore never stores those. The read
     * takes no lock.
     */
    @Override
    public IDvrStreamStore getStreamStore(String streamName)
    {
    	int dvrStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
    	return streamStoreMap.get(dvrStreamVersion);
    }
    

    /**
     * Returns null after logging an error.
     */
    @Override
    public String getPacketizerName()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(119, ""), 524 / 134));
		return null;
    }


    /**
     * Returns null, not an empty list, even when streamStoreMap holds stores, so callers must
     * handle null.
     */
    @Override
    public List<IDvrStreamStore> getStreamStores()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(37 - 18, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : ""));
        return null;
    }

    /**
     * Returns null after logging, regardless of what streamStoreMap holds.
     */
    @Override
    public IDvrStreamStore getHighestVersionedStore()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
        logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(-15 - -21, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, "")));
        return null;
    }

    /**
     * Always 0, with an error logged first.
     */
    @Override
    public int getMinimumAvailableChunks()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 963 / 149));
    	return 0;
    }

    /**
     * The store argument is ignored after an error is logged.
     */
    @Override
    public void setRecordingStreamStore(IDvrStreamStore recordingStream)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(30 + 35, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : ""));
    }
        
    /**
     * Always null; setRecordingStreamStore keeps nothing for this to return.
     */
    @Override
    public IDvrStreamStore getRecordingStreamStore()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87), 61 - 25));
    	return null;
    }
    
    /**
     * Ignores the store and logs an error.
     */
    @Override
    public void setDefaultStreamingStore(IDvrStreamStore defaultStreamingStore)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
    	logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(-42 - -35, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114)));
    }

    /**
     * Returns null after logging an error.
     */
    @Override
    public IDvrStreamStore getDefaultStreamingStore()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""), 120 - 48));
        return null;
    }

    /**
     * Zero before init. After init it is the property value, or the context's window duration when
     * that was the default used.
     */
    @Override
    public int getDvrStorageWindowSeconds()
    {
        return dvrStorageWindowSeconds;
    }
    
    /**
     * Holds the constructor default before init. After init it is the expanded configured or
     * context directory.
     */
    @Override
    public String getDvrStorageDir()
    {
        return dvrStorageDir;
    }

    /**
     * Holds the constructor default until init replaces it with the configured class or its
     * fallback.
     */
    @Override
    public String getDvrFileSystemClass()
    {
        return dvrFileSystemClass;
    }

    /**
     * Logs an error and returns null.
     */
    @Override
    public String getArchiveStrategy()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(37 - -24, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : ""));
		return null;
    }

    /**
     * Null unless the DVR properties supplied a value during init.
     */
    @Override
    public String getEncryptionRepeaterSharedSecret()
    {
    	return encryptionRepeaterSharedSecret;
    }

    /**
     * Returns null after logging, so no encryption delegate is available from this manager.
     */
    @Override
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(62 - 4, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, "")));
		return null;
    }

    /**
     * Logs an error and returns null.
     */
    @Override
    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(-11 - -3, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(32, "") : ""));
		return null;
    }
    
    /**
     * The handler is not kept; only an error is logged.
     */
    @Override
    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(72, ""), 6 - 52));
    }

    /**
     * This no-argument overload also only logs an error.
     */
    @Override
    public void resetStream()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(20 + 113, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(47, "") : ""));
    }

    /**
     * Always false, unlike the per-store canRecord flag that loadArchivedStore sets from the
     * manifest.
     */
    @Override
    public boolean canRecord()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(23 * 23, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : ""));
		return false;
    }

    /**
     * Returns false after logging; no recording is ever running here.
     */
    @Override
    public boolean isRecording()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 15 - -27));
		return false;
    }

    /**
     * Always false after an error is logged.
     */
    @Override
    public boolean isRecordingPaused()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(12, ""), 15 * 61));
		return false;
    }

    /**
     * Logs an error and returns null; no store is created.
     */
    @Override
    public IDvrStreamStore startRecording()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(59 - 22, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, "")));
		return null;
    }

    /**
     * Returns null after logging an error.
     */
    @Override
    public IDvrStreamStore stopRecording()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(5 * 17, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24)));
		return null;
    }

    /**
     * Logs an error and returns null.
     */
    @Override
    public IDvrStreamStore pauseRecording()
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "", -35 - 22));
		return null;
    }

    /**
     * Returns null after logging an error.
     */
    @Override
    public IDvrStreamStore resumeRecording()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(823 / 241, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : ""));
		return null;
    }

    /**
     * Nothing is deleted and streamStoreMap is unchanged; the call only logs an error.
     */
    @Override
    public void deleteArchivedStore(String streamName)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(7 - -7, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : ""));
    }

    /**
     * The entries and session key are discarded after an error is logged.
     */
    @Override
    public void addManifestEntries(String streamName, List<DvrManifestEntry> entryList, String sessionKey)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
    	logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "", 1202 / 178));
    }

    /**
     * The range is ignored; no manifest entries are purged.
     */
    @Override
    public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup manifestRange)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
    	logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""), -60 - 22));
    }

    /**
     * No chunks are written and null is returned, after logging an error.
     */
    @Override
    public DvrChunkStorageInfo storeChunks(int audioCodec, DvrPacketHolder audioPackets, int videoCodec, DvrPacketHolder videoPackets, int dataCodec, DvrPacketHolder dataPackets)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
    	logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(6 + 107, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(109, "")));
    	return null;
    }
    
    /**
     * Logs an error and returns false without storing the metadata.
     */
    @Override
    public boolean storeOnMetadata(long authorizedAt, long expiresAt, AMFPacket metaData)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(11 - 15, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, "")));
    	return false;
    }


    /**
     * The listener is not registered; only an error is logged.
     */
    @Override
    public void addDvrStoreListener(IDvrStoreListener listener)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : "", 47 * 15));
    }

    /**
     * Logs an error; there is no listener list to remove from.
     */
    @Override
    public void removeDvrStoreListener(IDvrStoreListener listener)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(602 / 145, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : ""));
    }

    /**
     * The listener is dropped after an error is logged.
     */
    @Override
    public void addDvrRecordingListener(IDvrRecordingListener listener)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(47 * 19, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : ""));
    }

    /**
     * Only logs an error.
     */
    @Override
    public void removeDvrRecordingListener(IDvrRecordingListener listener)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""), 31 * 37));
    }

    /**
     * The created store is not recorded; an error is logged.
     */
    @Override
    public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(-29 - -63, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 54) : ""));
    }


    /**
     * Logs an error and ignores the store.
     */
    @Override
    public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 13) : "", 390 / 88));

    }

    /**
     * The destroyed store is not removed from streamStoreMap by this call.
     */
    @Override
    public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(102 - 89, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59)));
    }


    /**
     * Logs an error; loaded stores are tracked only through addStreamStore.
     */
    @Override
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(13 * 5, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(102, "") : ""));
    }


    /**
     * The deletion result is ignored after an error is logged.
     */
    @Override
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean deleted) 
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(43 * 45, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : ""));
    }

    /**
     * The time-reset values and time map are discarded after logging.
     */
    @Override
    public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long timecode, long lastPacketTimecode, TimeMapRecord timeMap)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(29 * 53, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(64, "") : ""));
    }


    /**
     * The given list is left unchanged; an error is logged.
     */
    @Override
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> localListeners)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 48 - 28));
    }


    /**
     * Adds nothing to the list for the given time and logs an error.
     */
    @Override
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> localListeners, long time)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(57, "") : "", 6 + 118));
    }


    /**
     * The manifest is not kept; an error is logged.
     */
    @Override
    public void initialManifest(String streamName, IDvrManifest manifest)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 97 - 34));
    }


    /**
     * Only logs an error.
     */
    @Override
    public void initialManifestEnd(String streamName)
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(19 * 15, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : ""));
    }


    /**
     * The attribute count is ignored after logging.
     */
    @Override
    public void initialAttributes(String streamName, int attributeCount)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 61 * 33));
    }


    /**
     * The state is not recorded; an error is logged.
     */
    @Override
    public void stateChange(String streamName, DvrStreamStoreState state)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 9 * 29));
    }


    /**
     * The store is not removed from streamStoreMap; only an error is logged.
     */
    @Override
    public void removeStreamStore(String streamName)
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "", 77 + 88));
    }


    /**
     * Logs an error; no heartbeat item is added.
     */
    @Override
    public void addRepeaterHeartBeatItem()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(50 - -63, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : ""));
    }

    /**
     * Builds four entries: vhost name, vhost home path, application name and instance name, each
     * under a key from a helper call. init uses the map to expand dvrStorageDir. It dereferences
     * applicationInstance, so init assigns that field before calling it.
     */
    private final Map<String, String> buildContextMap() 
    {
        IVHost vhost = applicationInstance.getVHost();
         
        Map<String, String> contextMap = new HashMap<String, String>();
          
        int key = LiveStreamRecorderBase$1.regionMatches();
        contextMap.put(LiveStreamRecorderBase$1.regionMatches(51 * 35, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : ""), vhost.getName());
        key = LiveStreamRecorderBase$1.regionMatches();
        contextMap.put(LiveStreamRecorderBase$1.regionMatches(13 + 61, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106)), vhost.getHomePath());
        key = LiveStreamRecorderBase$1.regionMatches();
        contextMap.put(LiveStreamRecorderBase$1.regionMatches(104 + 94, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61)), applicationInstance.getApplication().getName());
        key = LiveStreamRecorderBase$1.regionMatches();
        contextMap.put(LiveStreamRecorderBase$1.regionMatches(269 / 62, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : ""), applicationInstance.getName());
       
        return contextMap;
    }

    /**
     * The handler is not stored, so getDataHandler still returns null.
     */
    @Override
    public void setDataHandler( IHTTPStreamerCupertinoLivePacketizerDataHandler handler )
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 25 * 43));
    }

    /**
     * Returns null after logging an error.
     */
    @Override
    public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
		logError(applicationInstance.getApplication().getName()+""+applicationInstance.getName()+LiveStreamRecorderBase$1.regionMatches(75 + 32, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, "")));
        return null;
    }

    /**
     * Throws UnsupportedOperationException, not logging and returning a default like the methods
     * above, so callers get an exception.
     */
    @Override
    public int getChunkDurationTarget() 
    {
        int key = LiveStreamRecorderBase$1.regionMatches();
        throw new UnsupportedOperationException(LiveStreamRecorderBase$1.regionMatches(-17 + 69, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(41, "") : ""));
    }

    /**
     * Also throws UnsupportedOperationException, so the converter never reports a segment
     * duration.
     */
    @Override
    public int getSegmentDurationTarget() 
    {
        int key = CommandInterfaceRequestEncoder$1.replace();
        throw new UnsupportedOperationException(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 126 / 36));
    }
    
}
