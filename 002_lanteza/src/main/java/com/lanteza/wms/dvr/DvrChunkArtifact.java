package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Represents a recording artifact that contains chunks.
 *
 */
public class DvrChunkArtifact {

	/**
	 * Identifies the folder containing the artifact
	 */
	public String container = "";
	
	/**
	 * Identifies the file name of the artifact
	 */
	public String artifact = "";
	
	/**
	 * Indicates the size in bytes of the artifact
	 */
	public int size = 0;

	/**
	 * Creates an instance of a DvrChunkArtifact
	 *  
	 * @param container
	 *  The folder containing the artifact
	 * @param artifact
	 *  The file name of the artifact
	 * @param size
	 *  The number of bytes that the artifact contains
	 */
	public DvrChunkArtifact(String container, String artifact, int size) {
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		String string = String.format(Base64.endsWith(54 - -40, ""), container, artifact, size);
		return string;
	}
}
