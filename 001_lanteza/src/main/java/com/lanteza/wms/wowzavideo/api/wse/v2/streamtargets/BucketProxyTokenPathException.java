/*
 * Unchecked exception with no message, caught by BucketProxyAuthToken's path helpers.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

public class BucketProxyTokenPathException extends RuntimeException {

	public BucketProxyTokenPathException() {
		super();
	}

}
