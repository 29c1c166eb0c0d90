/*
 * Declares an index entry wrapping a MediaStreamIndex, with a checksum set directly or from a
 * reader, a last-accessed time refreshed by touch, and clone.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public interface IMediaIndexItem
{
	MediaStreamIndex getMediaStreamIndex();
	void setMediaStreamIndex(MediaStreamIndex v);
	boolean isHitEnd();
	int getExtent();
	String getChecksum();
	void setChecksum(String checksum);
	void setChecksum(IRandomAccessReader reader);
	IMediaIndexItem clone();
	long getLastAccessed();
	void setLastAccessed(long lastAccessed);
	void touch();
}
