/*
 * Public fields for a key server reply: status code, key bytes, key id, two URLs and two location
 * strings.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	// the key server answered with a key
	public boolean isGoodKey()
	{
		// Example: code 200 with a 16-byte key is good; code 200 with a null or empty key is not,
		// and neither is code 404.
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
