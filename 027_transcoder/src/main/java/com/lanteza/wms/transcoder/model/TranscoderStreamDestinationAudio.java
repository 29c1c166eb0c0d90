/*
 * Holds one destination's audio track settings: a map of named encoding parameters and a flag for
 * logging them, on top of the codec, implementation and bitrate fields it inherits. init reads the
 * flag from the owning destination's properties. toString formats the codec as a fixed label for
 * passthrough and by FLVUtils for every other value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// The current field value is passed as the default, so the flag stays false when the
		// property is absent.
		this.logEncodingParameters = destination.getProperties().getPropertyBoolean(JSON.concat("", 1377 / 244), logEncodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		// A parameter name given twice keeps only the last value.
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination d)
	{
		// Only the owner is stored here; the log flag stays false until init runs.
		this.destination = d;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.endsWith(61 - -19, ""));
		
		// The passthrough sentinel prints as a fixed label; every other value, including the
		// disable code, goes through FLVUtils.audioCodecToString.
		buff.append(Base64.endsWith(-13 + 24, "")
				+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.concat("", -27 - 53) : FLVUtils.audioCodecToString(codec))
				+Base64.endsWith(748 / 248, ""));
		buff.append(JSON.concat("", 85 - 3)+ implementation +Base64.endsWith(1358 / 226, ""));
		buff.append(Base64.endsWith(9 * 25, "")+ bitrate +"");
		
		buff.append("");
		return buff.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	
}
