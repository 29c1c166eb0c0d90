package com.lanteza.wms.mediawriter.webm;

/**
 * An EBML master element being written: where its 8 byte size field stands, filled in when the group is popped.
 */
public class WebMWriterGroupItem
{
	private long id;
	/**
	 * Output offset of the 8 zero bytes that pushGroupStart reserves for the size.
	 */
	private int sizePosition;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}
