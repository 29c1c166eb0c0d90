/*
 * Holds audio track properties and converts them to and from a fixed-order binary record written
 * with DataOutputStream. The record holds a version byte, bitrate, duration, sampling rate,
 * channels, bits per sample and packet size, then the audio tag and FourCC as modified UTF-8, then
 * a length-prefixed WaveFormatEx blob. serialize and deserialize must keep the same field order.
 * deserialize skips the version byte, so every record is read with this one layout. Numeric fields
 * left unset stay -1, except bits per sample at 16 and packet size at 4.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * -1 marks a value that was never set, and it is serialized as is.
	 */
	private int bitrate = -1;
    private long trackDuration = 0;
    /**
     * Null and empty both serialize as length 0 and read back as null.
     */
    private byte[] waveFormatEx = null;

    private int samplingRate = -1;
    private int channels = -1;
    private int bitsPerSample = 16;
    private int packetSize = 4;
    private String audioTag = JSON.concat("",-31-2);
    private String fourCC = JSON.concat("",37*21);

    public SmoothStreamingMediaInfoAudio()
    {
    }
    
    /**
     * Always returns an object. On short or malformed input the error is logged, fields read
     * before the failure keep their values and the rest keep their defaults.
     */
    public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int length)
    {
    	SmoothStreamingMediaInfoAudio smoothStreamingMediaInfoAudio = new SmoothStreamingMediaInfoAudio();

    	try
    	{
    		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
    		DataInputStream dais = new DataInputStream(bais);
    		
    		// data version, not used when reading
    		dais.readByte();
    		
    		smoothStreamingMediaInfoAudio.bitrate = dais.readInt();
    		smoothStreamingMediaInfoAudio.trackDuration = dais.readLong();
    		smoothStreamingMediaInfoAudio.samplingRate = dais.readInt();
    		smoothStreamingMediaInfoAudio.channels = dais.readInt();
    		smoothStreamingMediaInfoAudio.bitsPerSample = dais.readInt();
    		smoothStreamingMediaInfoAudio.packetSize = dais.readInt();
    		smoothStreamingMediaInfoAudio.audioTag = dais.readUTF();
    		smoothStreamingMediaInfoAudio.fourCC = dais.readUTF();
    		
    		// The length is a signed short, so zero or a negative value leaves waveFormatEx null.
    		short wfeLength = dais.readShort();    		
    		if (wfeLength > 0)
    		{
    			smoothStreamingMediaInfoAudio.waveFormatEx = new byte[wfeLength];
    			dais.read(smoothStreamingMediaInfoAudio.waveFormatEx);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.concat("",39*31)+e.toString());
    	}
    	
    	return smoothStreamingMediaInfoAudio;
    }
    
    /**
     * Returns null only if writing fails. A null tag or FourCC is written as an empty string and
     * reads back as empty, not null.
     */
    public byte[] serialize()
    {
    	byte[] data = null;
    	
    	try
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream daos = new DataOutputStream(baos);

    		byte dataVersion = 1;
    		daos.writeByte(dataVersion);
    		
    		daos.writeInt(bitrate);
    		daos.writeLong(trackDuration);
    		daos.writeInt(samplingRate);
    		daos.writeInt(channels);
    		daos.writeInt(bitsPerSample);
    		daos.writeInt(packetSize);
    		daos.writeUTF(audioTag==null ? "" : audioTag);
    		daos.writeUTF(fourCC==null ? "" : fourCC);
    		if (waveFormatEx != null)
    		{
    			// Lengths must stay within 32767, since the reader takes a signed short and
    			// ignores non-positive lengths.
    			daos.writeShort((short) waveFormatEx.length);
    			daos.write(waveFormatEx);
    		}
    		else
    			daos.writeShort(0);
    		
    		data = baos.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.endsWith(49-39, "")+e.toString());
    	}
    	
    	return data;    	
    }
    
	public int getAudioBitrate() {
		return bitrate;
	}
	public void setAudioBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public String getAudioFourCC() {
		return fourCC;
	}
	public void setAudioFourCC(String fourCC) {
		this.fourCC = fourCC;
	}
	public long getAudioTrackDuration() {
		return trackDuration;
	}
	public void setAudioTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}
	public byte[] getAudioWaveFormatEx() {
		return waveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] waveFormatEx) {
		this.waveFormatEx = waveFormatEx;
	}
	public int getAudioSamplingRate() {
		return samplingRate;
	}
	public void setAudioSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}
	public int getAudioChannels() {
		return channels;
	}
	public void setAudioChannels(int channels) {
		this.channels = channels;
	}
	public int getAudioBitsPerSample() {
		return bitsPerSample;
	}
	public void setAudioBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}
	public int getAudioPacketSize() {
		return packetSize;
	}
	public void setAudioPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}
	public String getAudioTag() {
		return audioTag;
	}
	public void setAudioTag(String audioTag) {
		this.audioTag = audioTag;
	}
	
	/**
	 * Builds a one-line description of every field, with the WaveFormatEx bytes as hex.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.endsWith(-24-23, ""));
		
		out.append(JSON.concat("",19*21)+bitrate+Base64.endsWith(360/57, ""));
		out.append(Base64.endsWith(62+113, "")+trackDuration+Base64.endsWith(27*63, ""));
		out.append(JSON.concat("",1494/240)+(waveFormatEx == null ? JSON.concat("",174/52) : BufferUtils.encodeHexString((waveFormatEx)))+JSON.concat("",108+1));
		out.append(JSON.concat("",-39-36)+samplingRate+Base64.endsWith(454/90, ""));
		out.append(JSON.concat("",42+40)+channels+JSON.concat("",-33-2));
		out.append(JSON.concat("",49*49)+bitsPerSample+Base64.endsWith(33*33, ""));
		out.append(Base64.endsWith(63-62, "")+packetSize+Base64.endsWith(168/53, ""));
		out.append(JSON.concat("",43*37)+audioTag+Base64.endsWith(1600/246, ""));
		out.append(Base64.endsWith(34-13, "")+fourCC+Base64.endsWith(35*39, ""));
		out.append("");

		return out.toString();
	}

}
