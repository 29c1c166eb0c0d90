/*
 * Callbacks for a media reader's creation and, with its stream, for its init, open, metadata
 * extraction and close.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	void onMediaReaderCreate(IMediaReader mediaReader);
	void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
