package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an H.264 decoder configuration record (avcC): profile/constraint/level bytes,
 * the sequence parameter set and the picture parameter sets.
 */
public class H264CodecConfigParts
{
	/**
	 * Only the first three bytes are used. A shorter array gives an empty profile-level-id.
	 */
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public void addPPS(byte[] pps)
	{
		// Created on the first add, so it stays null when no PPS is given.
		if (ppss == null)
			ppss = new ArrayList<byte[]>();
		ppss.add(pps);
	}

	/**
	 * profile-level-id of RFC 6184: the three bytes profile_idc, constraint flags, level_idc in hex
	 */
	public String getProfileLevelIdStr()
	{
		StringBuilder sb = new StringBuilder();
		if (profileLevel != null && profileLevel.length >= 3)
		{
			for (int i = 0; i < 3; i++)
				sb.append(String.format("%02x", profileLevel[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the SPS then each PPS, Base64 encoded, comma separated
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuilder sb = new StringBuilder();
		if (sps != null)
			sb.append(java.util.Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				// A comma goes only between entries, so a null SPS leaves no leading comma.
				if (sb.length() > 0)
					sb.append(',');
				sb.append(java.util.Base64.getEncoder().encodeToString(pps));
			}
		}
		return sb.toString();
	}
}
