/*
 * Holds the chunk spans and gaps of one stream, plus its bitrate and an identifier. Spans keep
 * their insertion order in a list, while gaps sit in a sorted set. getSpansAndGaps merges the two
 * into one sequence by start time. The spans' start is read in whichever time scale the caller
 * picks.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of continuous chunks of one stream of a multi-bitrate set, and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * Kept in insertion order, and nothing here sorts the spans, so callers must add them in start
	 * order for the merge below to hold.
	 */
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * A TreeSet, so gaps that compare equal are stored once.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		// Returns null rather than throwing when no span was added; the same holds for
		// getLastSpan.
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Spans and gaps in one list, ordered by their start in the given time scale.
	 */
	public Collection<?> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanStart = spanStart(span, timeScale);
			// A gap goes before a span only when it starts strictly earlier. For spans at 0 and
			// 100 and gaps at 50 and 100, the result is span 0, gap 50, span 100, gap 100, so a
			// tie puts the gap after the span.
			while (g < gapList.size() && gapList.get(g).startTime < spanStart)
				result.add(gapList.get(g++));
			result.add(span);
		}
		// Gaps that start after the last span, or all gaps when there are no spans, are added at
		// the end.
		while (g < gapList.size())
			result.add(gapList.get(g++));
		return result;
	}

	private static long spanStart(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		// DVR time is used for any other scale, null included.
		return span.dvrTime;
	}
}
