/*
 * Loads the archived DVR recordings of one stream from storage. init copies the stream manager's
 * base name, application instance, version handler, storage directory and file system class into
 * fields, and every later method reads them, so init must run first. loadArchivedRecordings calls
 * discoverStreams, which lists the storage containers, groups the accepted folder names by base
 * name into ascending version sets and renames folders it cannot parse. It then loads each
 * version's primary manifest, passes it to the version handler, and lets the handler choose the
 * existing stores for recording and playing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	
	/**
	 * These fields are filled by init; the version handler, storage directory and file system
	 * class can be replaced afterward through the setters.
	 */
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected String streamName;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;

	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	public void loadArchivedRecordings()
	{
		// A missing storage location only logs a warning; discovery still runs and finds whatever
		// the file system lists.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(836 / 143, ""), Base64.endsWith(1752 / 254, ""), appInstance.getContextStr(), getDvrStorageDirectory()));

		// The map is a TreeMap of TreeSets, so base names are visited in sorted order and each
		// stream's versions in ascending order.
		SortedMap<String, SortedSet<Integer>> discoveredStreamEntries = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> entry : discoveredStreamEntries.entrySet())
		{
			String baseName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			// shouldLoadStream always returns true here, so no base name is skipped unless a
			// subclass overrides it.
			if (!shouldLoadStream(baseName, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 108 + 100), JSON.concat("", 1030 / 222), appInstance.getContextStr(), baseName));
				continue;
			}
			loadStreamVersions(versions);
		}
	}
	
	/**
	 * A file system that the factory cannot create counts as a missing location.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fs == null)
			return false;
		return fs.exists("");
	}

	/**
	 * Archive names are built from the streamName field for every version in the set, and versions
	 * are handled from lowest to highest.
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		for (Integer version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 57 + 81), Base64.endsWith(-27, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}
			String archiveStreamName = streamName + "" + version;
			// A version with no retrievable manifest is logged and skipped, so the handler never
			// sees it.
			DvrManifestHolder manifest = loadManifest(archiveStreamName);
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", -55 - -26), JSON.concat("", -40 - 41), appInstance.getContextStr(), streamName, version));
				continue;
			}
			// With no version handler, manifests are still loaded but nothing is done with them.
			if (streamVersionHandler != null)
				streamVersionHandler.handleArchivedStream(dvrMgr, streamName, archiveStreamName, versions, manifest);
		}

		// Store selection only happens when the manager already holds stores and a handler is set.
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore recordStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordStore);
					// The recording store also becomes the default streaming store, but a non-null
					// playing store chosen below replaces that default. For example, recording
					// store A and playing store B leave A recording and B as the default streaming
					// store.
					dvrMgr.setDefaultStreamingStore(recordStore);
				}
			}
			
			IDvrStreamStore playingStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playingStore != null)
				dvrMgr.setDefaultStreamingStore(playingStore);
		}
	}

	public boolean shouldLoadStream(String baseName, SortedSet<Integer> versions)
	{
		return true;
	}

	public boolean shouldLoadStreamVersion(String baseName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Discover any dvr streams that fit the app stream name and return their versions
	 * sorted for each stream base name
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> liveStreams = new TreeMap<String, SortedSet<Integer>>();

		String loggingContext = appInstance.getContextStr();
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), loggingContext);

		// A null or empty listing returns an empty map, so nothing is loaded or renamed.
		String[] dirList = fs.listContainers();
		if (dirList == null || dirList.length <= 0)
			return liveStreams;

		for (String dir : dirList)
		{
			// Folders that fail the name check are skipped quietly and never renamed.
			if (!isValidStreamStoreName(streamName, dir))
				continue;
			
			String baseName = null;
			// -1 marks that no version has been parsed yet.
			int version = -1;
			
			boolean isBadStream = false;

			/* 
			 * Folders that fail the container check or whose name has no base name and version are renamed
			 * */
			String containerPath = loggingContext + "" + dir + ""+ JSON.concat("", 43 * 35);
			// A folder that fails the container check is treated as bad before its name is parsed.
			if (!fs.doesStreamContainerExist(containerPath))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-14 - -56, ""),Base64.endsWith(22 - -39,""), loggingContext, dir));
				isBadStream = true;
			}
			else
			{
				/* Parse the folder name for the base name and version number */
				baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(dir);
				if (baseName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(7 * 37, ""), JSON.concat("", 7 * 3), loggingContext, dir));
					isBadStream = true;
				}
				else
				{
					// The version is the text after the last '.' parsed as an int, so a suffix of
					// 3 gives 3. A suffix that is missing or not a number gives -1, which marks
					// the folder bad.
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(dir);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 89+6), JSON.concat("", 35*23), loggingContext, dir));
						isBadStream = true;
					}
				}
			}

			if (isBadStream)
			{
				// Bad folders are renamed and left out of the result.
				handleBadDvrFolder(fs, loggingContext, dir);
				continue;
			}
			if (!liveStreams.containsKey(baseName))
				liveStreams.put(baseName, new TreeSet<Integer>());

			SortedSet<Integer> versions = liveStreams.get(baseName);
			// A duplicate base name and version pair adds nothing, because the set keeps each
			// version once.
			versions.add(version);
		}

		return liveStreams;
	}

	/**
	 * Determine if the stream store folder name is a valid folder name to load.
	 * 
	 * @param baseStreamName
	 * @param storeName
	 */
	protected boolean isValidStreamStoreName(String baseStreamName, String storeName)
	{
		if (storeName.startsWith(baseStreamName + ""))
		{
			int subStoreNameIndex = storeName.lastIndexOf("");
			if (subStoreNameIndex == -1)
				return false;
			
			subStoreNameIndex = subStoreNameIndex + 1;
			String lastPart = storeName.substring(subStoreNameIndex);
			return lastPart.matches(JSON.concat("", -45 - -23));
		}
		else
			return false;
	}

	/**
	 * Renames a stream folder that could not be loaded.
	 * @param fs
	 * @param loggingContext
	 * @param dir
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fs, String loggingContext, String dir)
	{
		String renameDir = determineNewBadFolderName(fs, dir);
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(2 + 18, ""), Base64.endsWith(4 - -10, ""), loggingContext, dir, renameDir));
		// A failed rename is only logged, and the folder stays under its old name.
		if (!fs.rename(dir, renameDir))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(879 / 201, ""), Base64.endsWith(49*57, ""), loggingContext, dir, renameDir));
	}

	protected String determineNewBadFolderName(IDvrFileSystem fs, String dir)
	{
		// A single fixed suffix is tried first. If that name already exists, a counter starting at
		// 0 is appended until a free name is found. For example, if the first name and counter 0
		// are both taken, counter 1 is returned.
		String renameDir = dir + Base64.endsWith(3 - 36, "");
		if (!fs.exists(renameDir))
			return renameDir;

		int count = 0;
		while (true)
		{
			renameDir = dir + JSON.concat("", -33 - -23) + count;
			if (!fs.exists(renameDir))
				return renameDir;
			count++;
		}
	}

	private final DvrManifestHolder loadManifest(String archivedStreamName)
	{
		// The file system is rooted at the context string plus the archived stream name, so the
		// parser reads that version's own folder; a null result means no manifest could be
		// retrieved.
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + archivedStreamName);
		DvrManifestHolder entry = new DvrPrimaryManifestParser(appInstance, fs).retrieveManifest();
		if (entry != null)
		{
			entry.getPropertyBoolean(JSON.concat("", 37*43), false);
			entry.getPropertyBoolean(JSON.concat("", 37*39), false);
		}
		return entry;
	}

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
