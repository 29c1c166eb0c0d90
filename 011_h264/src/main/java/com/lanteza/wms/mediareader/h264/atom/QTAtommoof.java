/*
 * Holds one movie fragment's file offset and a tfhd record for each track id, kept in insertion
 * order. Once the offset of the mdat data is known, setMdatFileOffset passes it to the container's
 * track data for each record that still asks for it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// A track id seen for the first time gets a fresh record, so repeat calls for one id
		// return the same object and change it.
		QTFragmentMfhdData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// track runs that named no data offset start at the data of the mdat box
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mc)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			mc.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			// Clearing the flag means a second call adds no further chunk offset for this track.
			data.doFileoffset = false;
		}
	}
}
