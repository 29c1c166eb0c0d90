/*
 * Holds the decoded SPS and PPS fields of an H.264 stream as public mutable fields that other code
 * fills in. The ICodecConfigInfoVideo getters expose profile, level, picture size, display size
 * and frame rate. Every field starts at zero, false or null, so a field that is never set reads as
 * zero or absent rather than failing. The frame getters return width and height, while the display
 * getters return the separate displayWidth and displayHeight fields, so the two pairs can differ.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * The values of an H.264 sequence and picture parameter set, as H264Utils decodes them from an avcC record:
 * SPS fields, VUI and HRD values, the PPS values that slice header parsing needs, and the derived picture
 * size and frame rate.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Byte length of the NAL unit length prefix. It defaults to 4 when nothing assigns it, and
	 * getNALUnitLen returns it unchanged.
	 */
	public int nalUnitLen = 4;
	public int adjHeight = 0;
	public int adjWidth = 0;
	public int aspectRatioIDC = 0;
	public int aspectRatioInfoPresentFlag = 0;
	public int bitDepthChromaMinus8 = 0;
	public int bitDepthLumaMinus8 = 0;
	public int bitstreamRestrictionFlag = 0;
	public int cbpRemovalDelayLengthMinus1 = 0;
	public int chromaFormatIDC = 0;
	public int chromaLocInfoPresentFlag = 0;
	public int chromaSampleLocTypeBottomField = 0;
	public int chromaSampleLocTypeTopField = 0;
	public int colourDescriptionPresentFlag = 0;
	public int colourPrimaries = 0;
	public int constraint = 0;
	public int crop = 0;
	public int cropBottom = 0;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int deltaPicOrderAlwaysZeroFlag = 0;
	public int direct8x8InferenceFlag = 0;
	/**
	 * Display size is kept apart from width and height, so a reader must pick the pair it needs.
	 */
	public int displayHeight = 0;
	public int displayWidth = 0;
	public int dpbOutputDelayLengthMinus1 = 0;
	public int frameMBSOnlyFlag = 0;
	public int gapsInFrameNumAllowedFlag = 0;
	public int height = 0;
	public int initialCbpRemovalDelayLengthMinus1 = 0;
	public int levelIDC = 0;
	public int log2MaxFrameNum = 0;
	public int log2MaxMvLengthHorizontal = 0;
	public int log2MaxMvLengthVertical = 0;
	public int log2MaxPocLSB = 0;
	public int lowDelayHRDFlag = 0;
	public int matrixCoefficients = 0;
	public int maxBitsPerPicDenom = 0;
	public int maxBytesPerPicDenom = 0;
	public int maxDecoderFrameBuffering = 0;
	public int maxNumReorderFrames = 0;
	public int mbAFF = 0;
	public int mbHeight = 0;
	public int mbWidth = 0;
	public int motionVectorsOverPicBoundariesFlag = 0;
	public int nalHRDParametersPresentFlag = 0;
	public int numRefIdxL0DefaultActiveMinus1 = 0;
	public int numRefIdxL1DefaultActiveMinus1 = 0;
	public int numSliceGroupsMinus1 = 0;
	public int offsetForNonRefPic = 0;
	public int offsetForTopToBottomField = 0;
	public int overscanAppropriateFlag = 0;
	public int overscanInfoPresentFlag = 0;
	public int picStructPresentFlag = 0;
	public int pocCycleLength = 0;
	public int pocType = 0;
	public int profileIDC = 0;
	public int refFrameCount = 0;
	public int residualColorTransformFlag = 0;
	public int sarDen = 0;
	public int sarNum = 0;
	public int scalingMatrixFlag = 0;
	public int sliceGroupChangeRate = 0;
	public int sliceGroupMapType = 0;
	public int spsID = 0;
	public int timeOffsetLength = 0;
	public int timingFixedFrameRateFlag = 0;
	public int timingInfoPresentFlag = 0;
	public int transferCharacteristics = 0;
	public int transformBypass = 0;
	public int vclHRDParametersPresentFlag = 0;
	public int videoFormat = 0;
	public int videoFullRange = 0;
	public int videoSignalTypePresentFlag = 0;
	public int vuiParametersPresentFlag = 0;
	public int weightedBipredIdc = 0;
	public int width = 0;
	public boolean bottomFieldPicOrderInFramePresentFlag = false;
	public boolean deblockingFilterControlPresentFlag = false;
	public boolean entropyCodingModeFlag = false;
	public boolean redundantPicCntPresentFlag = false;
	public boolean weightedPredFlag = false;
	/**
	 * These are held as long so that 32-bit unsigned timing values stay positive instead of
	 * wrapping negative, as they would in an int.
	 */
	public long timingNumUnitsInTick = 0;
	public long timingTimescale = 0;
	/**
	 * Stays null until an array is assigned, so code must check for null before indexing it.
	 */
	public int[] offsetForRefFrame = null;
	/**
	 * Stays 0.0 until a rate is stored, and getFrameRate returns it as is, so callers should treat
	 * 0.0 as unknown.
	 */
	public double frameRate = 0.0;

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getCodec()
	{
		// Always returns the fixed id 7 rather than a stored field, whatever the profile.
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		// Lists only profile, level, both sizes and frame rate; the other fields are left out.
		return "{H264CodecConfigInfo: profile:" + profileIDC + " level:" + levelIDC + " size:" + width + "x" + height + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
