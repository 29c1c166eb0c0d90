/*
 * Exposes a reader's MediaReaderEncInfo through one getter.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	MediaReaderEncInfo getEncInfo();
}
