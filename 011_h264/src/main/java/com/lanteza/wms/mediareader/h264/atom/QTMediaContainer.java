/*
 * Holds the parsed moov box, a fragmented flag and fragment sample data keyed by track id.
 * Fragment parsing adds to that data through getFragmentTrakData. flush, which does nothing until
 * the moov box is set, then writes each track's data into the sample table of the trak with the
 * same id.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// the whole file: its moov box and, for a fragmented file, the samples of its movie fragments
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		// Creates the record on first use, so every call with one id returns the same accumulator.
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// hands the fragments' samples to the sample tables of their tracks
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			// Ids with no matching trak, or a trak without mdia or minf, are skipped; a null stbl
			// is passed on, and the track's flush ignores it.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
