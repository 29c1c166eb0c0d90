/*
 * Takes an overlay frame to add under an integer image id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int imageId, TranscoderVideoOverlayFrame frame);
}
