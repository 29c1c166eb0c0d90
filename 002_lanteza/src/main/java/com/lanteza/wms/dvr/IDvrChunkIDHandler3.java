/*
 * Declares a handler that is given five channel manifests, a store, and a DvrManifestBase through
 * init. onAssignChunkId takes a stream name with video and audio packet holders and returns a long
 * id.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkIDHandler3
{
	public void setAudioManifest(DvrChannelManifest manifest);
	public void setVideoManifest(DvrChannelManifest manifest);
	public void setDataManifest(DvrChannelManifest manifest);
	public void setMetadataManifest(DvrChannelManifest manifest);
	public void setCodecManifest(DvrChannelManifest manifest);
	public void setDVRStore(IDvrStreamStore store);
	public void init(DvrManifestBase manifest);
	public long onAssignChunkId(String streamName, DvrPacketHolder videoPackets, DvrPacketHolder audioPackets);
}
