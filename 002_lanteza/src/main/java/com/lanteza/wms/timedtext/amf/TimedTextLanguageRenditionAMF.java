/*
 * Keeps one language's AMF captions in a TreeMap keyed by start time and maps between caption
 * start times and zero-based sample numbers. The sample index in sampleTimeMap is built lazily by
 * indexTimeToSample on the first call to timecodeToSample, sampleToTimecode or sampleToSize.
 * Adding, removing or clearing captions does not rebuild that index, so code that changes captions
 * after a lookup must call indexTimeToSample again. Caption access methods synchronize on the
 * instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF {
	private static final Class<TimedTextLanguageRenditionAMF> loggerClass = TimedTextLanguageRenditionAMF.class;
	protected String languageID = null;
	SampleTimeBiMap<Long, Long> sampleTimeMap = null;
	private TreeMap<Long, TimedTextAMF> timedTextByTime = new TreeMap<Long, TimedTextAMF>();
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID) {
		this.languageID = languageID;
	}

	public String getLanguageID() {
		return languageID;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions() {
		if (timedTextByTime == null)
			return 0;
		return this.timedTextByTime.size();
	}

	public synchronized List<Long> getTimedTextKeys() {
		List<Long> trackKeys = new ArrayList<Long>();
		trackKeys.addAll(this.timedTextByTime.keySet());

		return trackKeys;
	}

	public synchronized void clearTimedText() {
		this.timedTextByTime.clear();
	}

	public synchronized void addTimedText(TimedTextAMF textAMF) {
		if (textAMF != null) {
			// A caption with the same start time as a stored one replaces it.
			this.timedTextByTime.put(textAMF.getStartTime(), textAMF);
		}
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime) {
		// Both bounds are inclusive. For example, captions at 1000, 2000 and 3000 with the range
		// 1000 to 2000 yield the first two.
		TreeMap<Long, TimedTextAMF> map = TreeMapUtils.subMapCopy(this.timedTextByTime, startTime, true, endTime,
				true);

		List<TimedTextAMF> textAMFList = new ArrayList<TimedTextAMF>(map.values());

		return textAMFList;
	}

	public synchronized List<TimedTextAMF> getTimedText() {
		List<TimedTextAMF> textAMFList = new ArrayList<TimedTextAMF>(this.timedTextByTime.values());

		return textAMFList;
	}

	public synchronized TimedTextAMF getTimedText(long totalTime) {
		if (this.timedTextByTime == null || this.timedTextByTime.isEmpty())
			return null;
		else {
			// Matches exact start times only. A time that falls inside a caption but is not its
			// start gives null.
			return (TimedTextAMF) this.timedTextByTime.get(Long.valueOf(totalTime));
		}
	}

	public synchronized void removeTimedText(long startTime) {
		this.timedTextByTime.remove(Long.valueOf(startTime));
	}

	public synchronized void addTimedText(Collection<TimedTextAMF> textSamples) {
		if (textSamples == null)
			return;

		Iterator<TimedTextAMF> textSamplesIter = textSamples.iterator();

		while (textSamplesIter.hasNext()) {
			addTimedText((TimedTextAMF) textSamplesIter.next());
		}
	}

	public synchronized long timecodeToSample(long timecode) {
		long firstSample = -1;
		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null) {
			Long firstTime = null;

			// The entry with the largest key in the head map supplies the result. If there is
			// none, lastTime is used when it exceeds timecode. Otherwise the method returns -1.
			SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(timecode);
			if (headMap.size() > 0) {
				Long nearestTime = headMap.lastKey();
				firstTime = headMap.get(nearestTime);
			}

			if (firstTime == null) {
				Long lastTime = sampleTimeMap.lastTime();
				if (lastTime != null && lastTime > timecode) {
					firstTime = lastTime;
				}
			}

			if (firstTime != null)
				firstSample = firstTime;
		}

		return firstSample;
	}

	public synchronized void indexTimeToSample() {
		// With no captions the index is left as it was. If it was never built, the lookups then
		// return -1, or 0 for size.
		if (timedTextByTime == null || timedTextByTime.isEmpty())
			return;

		// Captions are numbered 0, 1, 2 and so on in ascending start time. For example, captions
		// starting at 500 and 1200 map to sample 0 at 500 and sample 1 at 1200.
		long sample = 0;
		sampleTimeMap = new SampleTimeBiMap<Long, Long>();

		Collection<TimedTextAMF> textValues = timedTextByTime.values();
		Iterator<TimedTextAMF> valuesIter = textValues.iterator();
		while (valuesIter.hasNext()) {
			TimedTextAMF timedTextItem = valuesIter.next();

			sampleTimeMap.put(sample, timedTextItem.getStartTime());
			sample++;
		}
	}

	public synchronized long sampleToTimecode(long sample) {
		long timecode = -1;
		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null) {
			Long mappedTime = sampleTimeMap.getTime(sample);

			// An unknown sample number leaves the timecode at -1.
			if (mappedTime != null)
				timecode = mappedTime;
		}

		return timecode;
	}

	public synchronized long sampleToSize(long sample) {
		long size = 0;
		if (sampleTimeMap == null)
			indexTimeToSample();

		if (sampleTimeMap != null && timedTextByTime != null) {
			long timecode = sampleToTimecode(sample);

			// The sample's timecode is a caption start time, so it is a key here. A missing sample
			// maps to -1, finds nothing and yields size 0.
			TimedTextAMF timedTextItem = timedTextByTime.get(timecode);
			if (timedTextItem != null) {
				size = timedTextItem.getSampleSize();
			}
		}

		return size;
	}

	public synchronized long getDuration() {
		if (timedTextByTime == null || timedTextByTime.isEmpty())
			return 0;

		// The duration is the end time of the caption with the latest start, not the largest end
		// time over all captions.
		Long lastTime = (Long) timedTextByTime.lastKey();
		TimedTextAMF timedText = (TimedTextAMF) timedTextByTime.get(lastTime);
		if (timedText == null)
			return 0;

		return timedText.getEndTime();
	}

	@Override
	public String toString() {
		return String.format(JSON.concat("", 19 * 63),
				JSON.concat("", 896 / 169), languageID,
				trackIndex);
	}
}
