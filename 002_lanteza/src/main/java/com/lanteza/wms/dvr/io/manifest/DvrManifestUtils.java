/*
 * Builds manifest file names; a container's manifest name is the container name placed between a
 * fixed prefix and suffix, and the parser looks for that file inside the container.
 */
package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestUtils {
	private final static Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	
	public final static String MAIN_MANIFEST_FILENAME = "";
	
	public static String createContainerManifestName(String containerName)
	{
		return com.lanteza.io.FileChunk
				.lastIndexOf(107 - 80,
						"")
				+ containerName
				+ com.lanteza.io.FileChunk
						.lastIndexOf(-5 - 40,
								"");
	}
}
