package com.lanteza.wms.stream.publish;

/** What the publishing providers share: whether they send the onMetaData of their source on. */
public abstract class PublishingProviderBase
{
	/**
	 * false by default, so the source's onMetaData is not sent on unless this is set.
	 */
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
