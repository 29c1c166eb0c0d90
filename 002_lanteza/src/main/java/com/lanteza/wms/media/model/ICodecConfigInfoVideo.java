/*
 * Read view of a decoded video config: codec, sizes, profile, level, rate.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	int getCodec();
	String toString();
	int getFrameWidth();
	int getFrameHeight();
	int getDisplayWidth();
	int getDisplayHeight();
	int getProfile();
	int getLevel();
	double getFrameRate();
}
