/*
 * Holds the names of a data track's types; each name added raises the item count, so one entry is
 * counted per type. Parsing checks only that a full entry header is present.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

// the sample entries of a data (AMF) track: one bare entry (header only) per data type
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		setItemCount(dataTypes.size());
	}

	public List<String> getDataTypes()
	{
		// Returns a copy, so changes by a caller cannot put the list out of step with itemCount.
		return new ArrayList<String>(dataTypes);
	}

	@Override
	public int parse(byte[] srcData)
	{
		// Returns 16 or 0; no version fields are read for this entry type.
		return (srcData != null && srcData.length >= ENTRYHEADER_SIZE) ? ENTRYHEADER_SIZE : 0;
	}

	@Override
	public boolean equals(Object codecConfig)
	{
		if (codecConfig instanceof QTWriterTrackCodecConfigData)
			return dataTypes.equals(((QTWriterTrackCodecConfigData)codecConfig).dataTypes) && super.equals(codecConfig);
		return false;
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
