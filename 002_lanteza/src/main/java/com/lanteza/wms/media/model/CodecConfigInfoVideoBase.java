package com.lanteza.wms.media.model;

/**
 * Base of the decoded video codec configs that also tell constraint flags, bit depth and NAL unit length.
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	/**
	 * Implementations supply these in addition to the ICodecConfigInfoVideo values.
	 */
	public abstract int getConstraint();

	public abstract int getBitDepth();

	public abstract int getNALUnitLen();
}
