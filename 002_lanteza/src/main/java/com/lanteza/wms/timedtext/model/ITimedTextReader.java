/*
 * Reader of timed text for one media item. init names the application, stream, reader type, base
 * path and media name, and properties and a media reader item can be set on it. exists, open,
 * isOpen and close handle the source. getTimedText returns its TimedTextRepresentation, and
 * hasValidContents reports on that content.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public String getPath();

	public String getMediaExtension();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();
}
