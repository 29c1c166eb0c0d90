/*
 * Declares storage of stream containers and paths under a base path. It can check, create, delete
 * and move the file system, and create, list, rename and delete containers and paths. It also
 * checks existence and size, and gives absolute paths; most calls answer with booleans.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * As an interface constant, one "/" value is shared by every implementor.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String dvrStoragePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newContainerName);
	public boolean delete(String path);
	public boolean delete(String containerName, String streamName);
	public String[] listContainerArtifacts(String containerName);
	public String[] listContainers();
	public boolean createContainer(String containerName);
	public boolean rename(String path, String newPath);
	public boolean exists(String path);
	public boolean exists(String containerName, String streamName);
	public boolean doesStreamContainerExist(String containerName);
	public String getAbsolutePath(String path);
	public String getBasePath();
	public long getSize(String path);
	public String toString();
}
