/*
 * Takes an overlay image frame under an integer image id.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame image);
}
