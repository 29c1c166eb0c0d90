/*
 * Holds per-track DRM settings, namely data type, algorithm ID, IV size and key ID, as plain
 * fields with getters and setters and no checks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo 
{

	private String dataType = Base64.endsWith(123 + 22, "");
	private int algorithmId = 0;
	private int ivSize=0;
	/**
	 * The setter stores the caller's array and the getter returns that same array.
	 */
	private byte[] keyId = null;
	
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getAlgorithmID() {
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmId) {
		this.algorithmId = algorithmId;
	}


	public int getIvSize() {
		return ivSize;
	}

	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}

	public byte[] getKeyID() {
		return keyId;
	}

	public void setKeyID(byte[] keyId) {
		this.keyId = keyId;
	}
	
}
