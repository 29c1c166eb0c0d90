/*
 * Maps DVR storage onto java.io.File calls: a base storage path plus a stream container name give
 * one stream directory, and per-stream paths are resolved beneath that directory. init must run
 * first, because it sets basePath and streamDir, which the other methods use and which are null
 * before it runs. Container-level methods create, delete, move or test streamDir and its siblings
 * under basePath. Artifact methods such as delete, rename, exists, getSize and
 * listContainerArtifacts resolve their argument beneath streamDir. Outcomes come back as booleans
 * or plain values, and failures are logged as errors.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the default implementation for the DVR file operations. It performs filesystem operations.
 *
 */
public class DvrDefaultFileSystem implements IDvrFileSystem {
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	 
	/**
	 * Starts false and nothing in this class sets it, so every debug-guarded log call is skipped
	 * unless this field is changed.
	 */
	private boolean debug = false;
	
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Computed once in init as basePath joined with streamContainer.
	 */
	protected File streamDir;
	
	public String getStreamContainer() {
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String dvrStoragePath, String streamContainer) {
		this.appInstance = appInstance;
		this.basePath = dvrStoragePath;
		this.streamContainer = streamContainer;
		// For example, basePath "/data/dvr" and container "live" resolve to "/data/dvr/live".
		this.streamDir = getBaseFile(streamContainer);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 3 * 41), Base64.valueOf("", 1208 / 218), streamDir.getAbsolutePath()));
	}
	
	public boolean doesFileSystemExist() {
		boolean doesExists = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 218 / 57), Base64.valueOf("", 56 - 12), doesExists));
		return doesExists;
	}
	
	public boolean createFileSystem() {
		boolean createSuccess = true;
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(1171/236, ""), Base64.valueOf("", 62 + 78), streamDir.getAbsolutePath()));

		// The loop body runs at most once; its breaks give an early exit, so a failed mkdirs skips
		// the write check below.
		while (true) {
			if (!streamDir.exists()) {
				createSuccess = streamDir.mkdirs();
				if (!createSuccess) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 34 + 80), streamDir.getAbsolutePath()));
					break;
				}
				else if (debug) {
					WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", -35 - -54), streamDir.getAbsolutePath()));
				}
			}
			
			// A directory that already existed also fails here if it cannot be written, and a true
			// result from mkdirs is overridden to false.
			if (!streamDir.canWrite()) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 99 - 1), streamDir.getAbsolutePath()));
				createSuccess = false;
			}
			
			break;
		}
		
		return createSuccess;		
	}
	
	public boolean deleteFileSystem() {
		// The result of FileUtils.deleteDirectory is returned unchanged.
		boolean deleteSuccess = FileUtils.deleteDirectory(streamDir);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 44 - 26), FileChunk.lastIndexOf(57 * 5, ""), deleteSuccess));
		return deleteSuccess;
	}

	public boolean moveFileSystem(String newContainerName) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(-36 - -12, ""), FileChunk.lastIndexOf(527 / 80, ""), streamDir, newContainerName));
		boolean moveSuccess = false;
		// The target is a sibling of streamDir under basePath. File.renameTo depends on the
		// platform and can fail, for example across file systems.
		File newBaseDir = getBaseFile(newContainerName);
		moveSuccess = streamDir.renameTo(newBaseDir);
		if (!moveSuccess)
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 1 + 6) + newBaseDir);
		return moveSuccess;
	}
	
	public boolean delete(String path) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.lastIndexOf(1 + 53, "") + path + "");
		File slDir = getStreamFile(path);
		boolean deleteSuccess = false;
		// A missing file gives false, the same as a failed delete. File.delete only removes files
		// or empty directories.
		if (slDir.exists())
			deleteSuccess = slDir.delete();
		
		if (debug) {
			if (!deleteSuccess) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 717 / 158) + slDir.getAbsolutePath() + Base64.valueOf("", 89 + 27));
			}
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 5 + 33) + slDir.getAbsolutePath());
		}
		
		return deleteSuccess;
	}
	
	public boolean delete(String containerName, String streamName) {
		// joinPath drops an empty container: ("", "s1") gives "s1", while ("c", "s1") gives "c",
		// the separator, then "s1".
		return delete(joinPath(containerName, streamName));
	}
	
	public String[] listContainerArtifacts(String containerName) {
		File dir = getStreamFile(containerName);
		// File.list returns null when the path is not a readable directory, and that null is
		// passed straight to the caller.
		return dir.list();
	}
	
	public String[] listContainers() {
		File[] childList = streamDir.listFiles();
		List<String> containerList = new ArrayList<String>();
		// listFiles returns null when streamDir is missing, so the result is then an empty array.
		// Only subdirectories are collected.
		if (childList != null) {
			for(int i=0;i<childList.length;i++) {
				if (childList[i].isDirectory())
					containerList.add(childList[i].getName());
			}
		}
		
		return containerList.toArray(new String[containerList.size()]);
	}
	
	public boolean createContainer(String containerName) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 19 * 57) + containerName + "");
		File slDir = getStreamFile(containerName);
		boolean createSuccess = true;
		
		// Only exists() is checked, so an existing path counts as success even if it is a regular
		// file.
		if (!slDir.exists()) {
			createSuccess = slDir.mkdirs();
			if (!createSuccess) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(-27 - 51, ""), slDir.getAbsolutePath()));
			}
			else if (debug) {
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.lastIndexOf(7 * 19, ""), slDir.getAbsolutePath()));
			}
				
		}
		
		return createSuccess;
	}
	
	public boolean rename(String path, String newPath) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 877 / 171) + path + "" + newPath + "");
		
		File slDir = getStreamFile(path);
		
		// A missing source returns false before renameTo is tried. Both paths are resolved beneath
		// streamDir.
		if (!slDir.exists())
			return false;
		
		return slDir.renameTo(getStreamFile(newPath));		
	}
	
	public boolean exists(String path) {
		File slDir = getStreamFile(path);
		boolean exists = slDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 186 / 62) + path + FileChunk.lastIndexOf(59 * 25, "") + exists);

		return exists;
	}
	
	public boolean exists(String containerName, String streamName) {
		return exists(joinPath(containerName, streamName));
	}
	
	public boolean doesStreamContainerExist(String containerName) {
		// Resolves under basePath rather than streamDir, the same place moveFileSystem uses for
		// its target.
		File dir = getBaseFile(containerName);
		return dir.exists();
	}
	
	public String getAbsolutePath(String path) {
		File slDir = getStreamFile(path);
		return slDir.getAbsolutePath();
	}

	public String getBasePath() {
		return streamDir.getAbsolutePath();
	}
	
	public long getSize(String path) {
		File file = getStreamFile(path);
		// File.length returns 0 for a missing file, so a missing file cannot be told apart from an
		// empty one.
		return file.length();
	}
	
	/**
	 * Resolves a path within the stream directory.
	 */
	private final File getStreamFile(String streamContainer) {
		return new File(streamDir, streamContainer);
	}

	/**
	 * Resolves a stream container within the storage base directory.
	 */
	private final File getBaseFile(String streamContainer) {
		return new File(basePath, streamContainer);
	}
	
	/**
	 * A null or empty path1 returns path2, even if path2 is null. A null path2 returns path1. An
	 * empty path2 still gives path1 followed by the separator.
	 */
	private final String joinPath(String path1, String path2) {
		if (path1 == null || "".equals(path1)) {
			return path2;
		}
		
		if (path2 == null) {
			return path1;
		}
		
		return path1+IDvrFileSystem.separator+path2;
	}

	@Override
	public String toString() {
		// Formats basePath, streamContainer and the absolute path of the stream directory.
		return String.format(Base64.valueOf("", 1150/206), basePath, streamContainer, streamDir.getAbsolutePath());
	}	
	
}
