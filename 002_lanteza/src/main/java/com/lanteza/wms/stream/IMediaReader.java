/*
 * Declares a media reader, configured through setProperties, setMediaReaderItem and init and
 * opened on a stream name and prefix, which writes media out as packets. Position is moved by
 * rewind and seek with a play timecode and offset, or saved and restored as an opaque
 * IMediaReaderStreamPosition.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	void setProperties(WMSProperties props);
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void init(IApplicationInstance appInstance, IMediaStream stream, String name, String path, String filePart);
	void open(String streamName, String streamPrefix);
	void close();
	boolean isOpen();
	List getMetadata();
	void rewind();
	PlaylistSeekResult seek(long playTC, int seekoffset);
	IMediaReaderStreamPosition getStreamPosition();
	void setStreamPosition(IMediaReaderStreamPosition pos);
	void startPlayback();
	/**
	 * writeGeneratedKeyFrame and writePackets share these arguments: the target stream and
	 * OutputStream, three AMFObj values, the playlist cursor, write control and results, a long[]
	 * of counters, fast play settings and a flag forcing absolute timecodes; each returns an int.
	 */
	int writeGeneratedKeyFrame(IMediaStream stream2, OutputStream output, AMFObj amfobj, AMFObj amfobj2, AMFObj amfobj3, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings, boolean forceAbsoluteTimecode);
	int writePackets(IMediaStream stream2, OutputStream output, AMFObj amfobj, AMFObj amfobj2, AMFObj amfobj3, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings, boolean forceAbsoluteTimecode);
	long getDuration();
	long getLength();
	String getPath();
	String getMediaExtension();
	int sendZeroLengthPacket(int dataType, int chunkSize, boolean marker, IMediaStream stream2, OutputStream output, AMFObj amfobj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, boolean forceAbsoluteTimecode);
	/**
	 * This overload writes into a list of AMFPacket rather than a stream and output, with no
	 * AMFObj or absolute-timecode arguments.
	 */
	int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings);
}
