/*
 * Finds archived DVR recordings of one stream in storage, hands each valid version's manifest to a
 * stream-version handler, and then picks the stores to record to and play from. init must run
 * first, because it copies the base stream name, application instance, handler, storage directory
 * and file-system class from the DvrStreamManager into fields that every later step reads.
 * loadArchivedRecordings calls discoverStreams, which lists the storage containers, renames those
 * that fail its checks and groups the rest by base name into sorted version sets.
 * loadStreamVersions then loads each version's primary manifest and passes it on. shouldLoadStream
 * and shouldLoadStreamVersion are filter points that here accept everything.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	
	private static final String emptyString = "";
	private static final boolean defaultFlag = false; 

	/**
	 * These three are copied from the DvrStreamManager in init and stay null until then, so
	 * loadArchivedRecordings must not be called before init.
	 */
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;

	/**
	 * These can be replaced through the setters after init. Each file system is created from the
	 * getters, so a later set affects all storage access that follows.
	 */
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;
	/**
	 * Gets a default in the constructor, which init then overwrites with the DVR property value.
	 * loadManifest hands it to the primary manifest parser.
	 */
	private String manifestFileName;
	
	public DvrRecordingsLoader()
	{
		// Gives the manifest file name a value even if init is never called.
		int n = CommandInterfaceRequestEncoder$1.replace();
		manifestFileName = CommandInterfaceRequestEncoder$1.replace(n * 4 % n != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", -34 - 18);
	}
	
	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();

		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
		
		// Read the manifest name from the DVR properties, falling back to the default
		WMSProperties dvrProps = dvrMgr.getProperties();
		int n = CommandInterfaceRequestEncoder$1.replace();
		String propertyName = CommandInterfaceRequestEncoder$1.replace(n * 2 % n != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : "", 337 / 52);
		int n1 = CommandInterfaceRequestEncoder$1.replace();
		String defaultManifestFile = CommandInterfaceRequestEncoder$1.replace(n1 * 4 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 63) : "", 21 - 3);
		// Overwrites the value set by the constructor.
		this.manifestFileName = dvrProps.getPropertyStr(propertyName, defaultManifestFile);
	}

	@Override
	public void loadArchivedRecordings()
	{
		// Check storage is accessible and exists
		if (!doesStorageLocationExists())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int n = CommandInterfaceRequestEncoder$1.replace();
			String format = CommandInterfaceRequestEncoder$1.replace(n * 3 % n == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1), 14 - -45);
			int n1 = CommandInterfaceRequestEncoder$1.replace();
			String label = CommandInterfaceRequestEncoder$1.replace(n1 * 5 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "", -34 - 42);
			// This is only a warning. Execution falls through, and the discovery below still runs.
			logger.warn(String.format(format, label, appInstance.getContextStr(), getDvrStorageDirectory()));
		}
		
		// Load each archived recording
		SortedMap<String, SortedSet<Integer>> streamVersions = discoverStreams();
		// Base names come out in ascending order because discoverStreams returns a TreeMap.
		for (Map.Entry<String, SortedSet<Integer>> entry : streamVersions.entrySet())
		{
			String streamName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			// When the filter returns false, the skip is logged at info level and the loop moves
			// to the next base name.
			if (!shouldLoadStream(streamName, versions))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int n = CommandInterfaceRequestEncoder$1.replace();
				String format = CommandInterfaceRequestEncoder$1.replace(n * 5 % n != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "", 53 * 37);
				int n1 = CommandInterfaceRequestEncoder$1.replace();
				String label = CommandInterfaceRequestEncoder$1.replace(n1 * 5 % n1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(57, ""), 17 * 47);
				logger.info(String.format(format, label, appInstance.getContextStr(), streamName));
				continue;
			}
			// Only the version set is passed. loadStreamVersions builds names and messages from
			// the streamName field set in init, not from this entry's key.
			loadStreamVersions(versions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		// A null from the factory is reported as missing storage.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), emptyString);
		if (fileSystem == null)
			return false;
		return (fileSystem.exists(emptyString));
	}

	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		// Read through the getter, so a handler supplied with setStreamVersionHandler is the one
		// used.
		IDvrStreamVersionHandler streamVersionHandler = this.getStreamVersionHandler();
		// Versions are visited in ascending order because the set is sorted.
		for (Integer version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int n = CommandInterfaceRequestEncoder$1.replace();
				String format = CommandInterfaceRequestEncoder$1.replace(n * 2 % n != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : "", 43 * 51);
				int n1 = CommandInterfaceRequestEncoder$1.replace();
				String label = CommandInterfaceRequestEncoder$1.replace(n1 * 4 % n1 != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : "", 125 + 15);
				logger.info(String.format(format, label, appInstance.getContextStr(), streamName, version));
				continue;
			}
			String streamContainerName = streamName + emptyString + version;
			// A null holder means the primary manifest could not be retrieved. That version is
			// logged as a warning and skipped, and the remaining versions still load.
			DvrManifestHolder manifestHolder = loadManifest(streamContainerName);
			if (manifestHolder == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int n = CommandInterfaceRequestEncoder$1.replace();
				String format = CommandInterfaceRequestEncoder$1.replace(n * 3 % n == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""), 33 * 9);
				int n1 = CommandInterfaceRequestEncoder$1.replace();
				String label = CommandInterfaceRequestEncoder$1.replace(n1 * 3 % n1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), -43 - -12);
				logger.warn(String.format(format, label, appInstance.getContextStr(), streamName, version));
				continue;
			}
			// Without a handler the manifest is still loaded, but nothing is registered with the
			// manager.
			if (streamVersionHandler != null)
				streamVersionHandler.handleArchivedStream(dvrMgr, streamName, streamContainerName, versions, manifestHolder);
		}

		//	Select the store the DvrStreamManager should record against and play from
		if ((!dvrMgr.getStreamStores().isEmpty()) && streamVersionHandler != null)
		{
			// A recording store is looked up only when the manager allows recording. When one is
			// found, it also becomes the default streaming store.
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore store = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (store != null)
				{
					dvrMgr.setRecordingStreamStore(store);
					dvrMgr.setDefaultStreamingStore(store);
				}
			}
			// This runs after the recording choice, so a non-null playing store replaces the
			// default streaming store just set. A null leaves the recording store as the default.
			IDvrStreamStore store = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (store != null)
				dvrMgr.setDefaultStreamingStore(store);
		}
	}

	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		// The TreeMap keeps base names sorted, and each TreeSet keeps versions ascending and drops
		// duplicates.
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();

		// Determine from DVR storage folder the available stream versions
		String appContextStr = appInstance.getContextStr();
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appContextStr);
		// A null or empty listing leaves the map empty, so the caller loads nothing.
		String[] dvrStreamStores = fileSystem.listContainers();
		if (dvrStreamStores != null && dvrStreamStores.length > 0)
		{
			for (String streamStoreName : dvrStreamStores)
			{
				// The streamName field is the required prefix, so containers of other streams are
				// ignored and are not renamed.
				if (!isValidStreamStoreName(streamName, streamStoreName))
					continue;
					
				// Three checks run in order: the container exists, the base name parses, and the
				// version parses. The first failure marks the folder corrupt and skips the checks
				// after it.
				boolean corruptFolder = false;
				String baseStreamName = null;
				int streamVersion = -1;

				int n = CommandInterfaceRequestEncoder$1.replace();
				if (!fileSystem.doesStreamContainerExist(appContextStr + "" + streamStoreName + CommandInterfaceRequestEncoder$1.replace(n * 4 % n != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "", 64 + 29)))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					int n1 = CommandInterfaceRequestEncoder$1.replace();
					String format = CommandInterfaceRequestEncoder$1.replace(n1 * 5 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 14) : "", 28 - 37);
					int n2 = CommandInterfaceRequestEncoder$1.replace();
					String label = CommandInterfaceRequestEncoder$1.replace(n2 * 2 % n2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98), 3 - 29);
					logger.error(String.format(format, label, appContextStr, streamStoreName));
					corruptFolder = true;
				}
				else
				{
					// Check the recording has a valid base name and version
					baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamStoreName);
					if (baseStreamName == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						int n1 = CommandInterfaceRequestEncoder$1.replace();
						String format = CommandInterfaceRequestEncoder$1.replace(n1 * 3 % n1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 93), 1324 / 198);
						int n2 = CommandInterfaceRequestEncoder$1.replace();
						String label = CommandInterfaceRequestEncoder$1.replace(n2 * 2 % n2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83), 83 - 51);
						logger.warn(String.format(format, label, appContextStr, streamStoreName));
						corruptFolder = true;
					}
					else
					{
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStoreName);
						// A negative value is treated as a failed version parse.
						if (streamVersion < 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							int n1 = CommandInterfaceRequestEncoder$1.replace();
							String format = CommandInterfaceRequestEncoder$1.replace(n1 * 4 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "", -58 - 19);
							int n2 = CommandInterfaceRequestEncoder$1.replace();
							String label = CommandInterfaceRequestEncoder$1.replace(n2 * 3 % n2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""), 13 * 51);
							logger.warn(String.format(format, label, appContextStr, streamStoreName));
							corruptFolder = true;
						}
					}
				}
				if (corruptFolder)
				{
					// Corrupt folders are renamed, not deleted, and never reach the result map.
					handleBadDvrFolder(fileSystem, appContextStr, streamStoreName);
					continue;
				}

				// For example, two containers that parse to base live with versions 3 and then 1
				// produce live -> {1, 3}.
				if (!streams.containsKey(baseStreamName))
					streams.put(baseStreamName, new TreeSet<Integer>());

				SortedSet<Integer> versions = streams.get(baseStreamName);
				versions.add(streamVersion);
			}
		}
		return streams;
	}

	protected boolean isValidStreamStoreName(String baseStreamName, String fileName)
	{
		// The prefix test comes first, so names belonging to other streams return false before the
		// suffix pattern is evaluated.
		if (!fileName.startsWith(baseStreamName + emptyString))
			return false;

		// Check the suffix after the last separator against the expected pattern
		int pos = fileName.lastIndexOf(emptyString);
		if (pos == -1)
			return false;
		String trimmedSuffix = fileName.substring(pos + 1);
		int k = 927 / 217;
		int n = LiveStreamRecorderBase$1.regionMatches();
		// The whole suffix must match, because String.matches anchors the pattern at both ends.
		return trimmedSuffix.matches(LiveStreamRecorderBase$1.regionMatches(k, n * 3 % n == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17)));
	}

	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String appContextStr, String fileName)
	{
		// Rename the bad folder
		String newName = determineNewBadFolderName(fileSystem, fileName);
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		int n = CommandInterfaceRequestEncoder$1.replace();
		String format = CommandInterfaceRequestEncoder$1.replace(n * 3 % n != 0 ? LiveStreamRecorderBase$1.regionMatches(28, "") : "", 1059 / 161);
		int n1 = CommandInterfaceRequestEncoder$1.replace();
		String label = CommandInterfaceRequestEncoder$1.replace(n1 * 4 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "", 1158 / 172);
		logger.error(String.format(format, label, appContextStr, fileName, newName));
		// A failed rename is only logged as an error. No exception is thrown, and discoverStreams
		// still skips the folder.
		if (!fileSystem.rename(fileName, newName))
		{
			WMSLogger renameLogger = WMSLoggerFactory.getLogger(loggerClass);
			int n2 = CommandInterfaceRequestEncoder$1.replace();
			String renameFormat = CommandInterfaceRequestEncoder$1.replace(n2 * 2 % n2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""), 116 + 125);
			int n3 = CommandInterfaceRequestEncoder$1.replace();
			String renameLabel = CommandInterfaceRequestEncoder$1.replace(n3 * 4 % n3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57), 31 - -1);
			renameLogger.error(String.format(renameFormat, renameLabel, appContextStr, fileName, newName));
		}
	}

	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String fileName)
	{
		int n = CommandInterfaceRequestEncoder$1.replace();
		// The first candidate is the name plus one fixed suffix, and it is used as is if nothing
		// exists under it.
		String newName = fileName + CommandInterfaceRequestEncoder$1.replace(n * 2 % n == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""), 83 + 56);
		if (!fileSystem.exists(newName))
			return newName;
	
		// Otherwise a different suffix plus a counter is tried from 0 upward. For example, if the
		// names with counters 0 and 1 exist, the name with counter 2 is returned.
		int i = 0;
		while (true)
		{
			int n1 = CommandInterfaceRequestEncoder$1.replace();
			newName = fileName + CommandInterfaceRequestEncoder$1.replace(n1 * 5 % n1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(3, ""), 6 + 44) + i;
			if (!fileSystem.exists(newName))
				return newName;
			i++;
		}		
	}


	// LOAD A DVR MANIFEST
	private final DvrManifestHolder loadManifest(String streamContainerName)
	{
		// The manifest lives inside the version's container under the application context. The
		// file system is rooted there, so the parser needs only the file name.
		String pathToFile = appInstance.getContextStr() + IDvrFileSystem.separator + streamContainerName;
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), pathToFile);

		// Parse the primary manifest
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, fileSystem, manifestFileName);
		DvrManifestHolder manifestHolder = parser.retrieveManifest();
		// A parse failure comes back as null, so loadStreamVersions can log it and skip that
		// version.
		if (manifestHolder == null)
			return null;

		int n = CommandInterfaceRequestEncoder$1.replace();
		manifestHolder.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(n * 5 % n != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 110 - 46), defaultFlag);
		int n1 = CommandInterfaceRequestEncoder$1.replace();
		manifestHolder.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(n1 * 3 % n1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : "", 107 + 114), defaultFlag);
		
		return manifestHolder;
	}

	// GETTERS / SETTERS

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * Applies to every file system created afterwards, including those in discoverStreams and
	 * loadManifest.
	 */
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
