package com.lanteza.wms.stream.publish;

/** A source that a server-side Stream publishes through its Publisher: a live stream or a media file. */
public interface IPublishingProvider
{
	boolean play(Publisher publisher);
	void close();
	boolean seek(long timecode);
	/**
	 * Same as seek(timecode), with a seek mode added.
	 */
	boolean seek(long timecode, int mode);
	long getDuration();
	void setDuration(long duration);
}
