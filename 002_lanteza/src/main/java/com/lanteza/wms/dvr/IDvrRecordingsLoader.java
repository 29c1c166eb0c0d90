/*
 * Declares a loader set up from a stream manager, with a storage directory, file-system class name
 * and stream version handler. It loads archived recordings and answers per base name, and per
 * version, given the sorted set of all versions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String baseName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String baseName, Integer version, SortedSet<Integer> versions);
	public IApplicationInstance getAppInstance();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
