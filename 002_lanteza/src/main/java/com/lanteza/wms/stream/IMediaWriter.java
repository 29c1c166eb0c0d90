/*
 * Contract for a media writer: it is given a MediaWriterItem and a parent stream, and holds
 * metadata and flag settings through paired getters and setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	void setParent(IMediaStream stream);
	/**
	 * Takes separate audio, video and data buffer lists, three timecode lists and a list of data
	 * AMF types; the lists are raw types, so element types go unchecked at compile time.
	 */
	void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataAMFTypes, boolean append, boolean useTS);
	Map getExtraMetadata();
	void setExtraMetadata(Map extraMetadata);
	boolean isVersionFile();
	void setVersionFile(boolean versionFile);
	void putMetaData(String key, AMFData amfData);
	boolean isWaitForVideoKeyFrame();
	void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	long getDuration();
}
