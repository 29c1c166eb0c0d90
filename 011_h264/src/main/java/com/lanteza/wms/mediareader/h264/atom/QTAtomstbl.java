/*
 * Holds everything gathered for one track's sample table: format strings, decoder configuration
 * entries, picture and audio parameters, and the per-sample index buffers, all filled in from
 * outside through setters and add methods. Each format string given to addDataType, or carried by
 * the PlayReady info of a sinf atom, is tested against fixed substring sets to raise the audio,
 * video or data flags, and for data tracks to pick dataTrackType. Decoder configurations are kept
 * per sample description, and lookups fall back to the nearest lower index that has an entry. The
 * buffers are stored and returned by reference, so the setter's caller and every getter's caller
 * share one object.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	/**
	 * Values for dataTrackType, which only addDataType changes; UNKNOWN stays when a data track
	 * matches neither the AMF nor the text test.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0.0;
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	/**
	 * Indexed by sample description, so an entry may be null to keep later indices aligned; the
	 * lookups below skip nulls.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();

	QTAtomsinf sinfAtom = null;
	
	/**
	 * Starts at 2 and keeps that value unless setAacAOT is called.
	 */
	int aacAOT = 2;

	/**
	 * These flags are only ever set to true, by addDataType or setSinfAtom; nothing in this class
	 * clears them.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	/**
	 * A single value kept apart from the per-sample sampleSizes buffer; neither setter touches the
	 * other field.
	 */
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String type, long position, long size, long headerSize)
	{
		super(type, position, size, headerSize);
	}

	public QTAtomstbl(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	
	/**
	 * Lowercases the type and reports whether it contains any of five fixed strings; a null type
	 * throws NullPointerException here and in the other classifiers.
	 */
	private final boolean isAudioDataType(String type)
	{
		return type.toLowerCase().indexOf(JSON.concat("", 45 * 25)) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 41 - -22)) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 35 * 25)) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 10 + 57)) >= 0 ||
				type.toLowerCase().indexOf(Base64.endsWith(1318 / 216, "")) >= 0;
	}
	
	private final boolean isVideoDataType(String type)
	{
		return type.toLowerCase().indexOf(JSON.concat("", 86 + 57)) >= 0;
	}
	
	/**
	 * Decides whether addDataType treats the type as a data track at all; the AMF and text tests
	 * below are only consulted after this one matches.
	 */
	private final boolean isDataTrackType(String type)
	{
		return type.toLowerCase().indexOf(Base64.endsWith(7 * 45, "")) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 57 * 3)) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 1123 / 203)) >= 0;
	}

	private final boolean isAmfDataType(String type)
	{
		return type.toLowerCase().indexOf(JSON.concat("", -65 - -64)) >= 0 ||
				type.toLowerCase().indexOf(JSON.concat("", 3 * 11)) >= 0;
	}
	
	private final boolean isTextDataType(String type)
	{
		return type.toLowerCase().indexOf(JSON.concat("", 1 + 100)) >= 0;
	}
	
	/**
	 * A type can raise several flags at once, and a type that matches nothing is still appended;
	 * duplicates are kept, so getDataTypes reflects every call in order.
	 */
	public void addDataType(String type)
	{
		if (isAudioDataType(type))
			validAudioFormat = true;
		if (isVideoDataType(type))
			validVideoFormat = true;
		if (isDataTrackType(type))
		{
			validDataFormat = true;
			// AMF is tested first, so a type matching both the AMF and text strings is recorded as
			// AMF; a later data type overwrites an earlier dataTrackType.
			if (isAmfDataType(type))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(type))
				dataTrackType = DATATRACKTYPE_TEXT;
		}

		dataTypes.add(type);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Exact, case-sensitive list equality, unlike the lowercase substring tests used for
	 * classification.
	 */
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	/**
	 * Builds a one-line summary from type, offset, size, frame size, frames per sample and the
	 * first data type, with a fixed fallback string when no data type has been added.
	 */
	public String toString()
	{
		return JSON.concat("", 184 / 35) + type + Base64.endsWith(62 - -31, "") + offset + JSON.concat("", 60 - -7) + size
				+ Base64.endsWith(324 / 96, "") + frameWidth + Base64.endsWith(1215 / 183, "") + frameHeight + Base64.endsWith(13 * 25, "") + framesPerSample + Base64.endsWith(736 / 155, "")
				+ (dataTypes.size() > 0 ? dataTypes.get(0) : JSON.concat("", 112 + 107)) + "";
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}
	
	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from sdIdx toward 0, skipping indices past the end of the list and null entries.
	 * Example: list [A, null] and sdIdx 3 tries 3 and 2 (out of range), then 1 (null), then 0,
	 * returning A. A negative sdIdx or an empty list yields null.
	 */
	public AVCCData getAVCCData(int sdIdx)
	{
		AVCCData avccData = null;
		for (int i = sdIdx; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}
		return avccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same backward fallback as getAVCCData, applied to the ESDS list.
	 */
	public ESDSData getESDSData(int sdIdx)
	{
		ESDSData esdsData = null;
		for (int i = sdIdx; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;				
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	/**
	 * Takes the longer of the two lists, so a video-only or audio-only track still counts its
	 * descriptions; null placeholders are counted too.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	/**
	 * Null either when no sinf atom is set or when the sinf atom carries no PlayReady info, and
	 * isPlayReadyProtected relies on that.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo ptrackInfo = null;
		if (sinfAtom != null)
			ptrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return ptrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Stores the atom, and when it carries PlayReady info, classifies that info's data type. Audio
	 * is tested before video, so only one flag is raised. On a match, the whole dataTypes list is
	 * replaced by that single type, while flags and dataTrackType from earlier addDataType calls
	 * stay as they were. Passing null only clears the reference.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo ptrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(ptrackInfo != null)
			{
				String dataType = ptrackInfo.getDataType();
				
				boolean found = false;
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					found = true;			
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					found = true;	
				}

				if(found)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}

			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}
	
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) 
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) 
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() 
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public int getSampleCount() {
		return sampleCount;
	}
	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}
	public byte[] getDEC3Data()
	{
		return dec3Data;
	}
	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
}
