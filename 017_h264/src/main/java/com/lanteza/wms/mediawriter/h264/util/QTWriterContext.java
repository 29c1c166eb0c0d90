/*
 * Holds the shared state for writing one QuickTime-style movie file: the movie timescale, a
 * creation time, brand strings, a temporary output file and one track context per track type.
 * Tracks report each packet to addPacket with its timestamp already converted to the movie
 * timescale. Once a packet lands at least flushInterval units after the current window start,
 * every track writes its pending chunk with flush(file, false), a checkpoint that leaves the
 * sample tables open. A final flush(file) passes true so each track also closes its tables. The
 * append fields record where mdat and moov sat in a previous file and how long that file ran.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32, one past the largest unsigned 32-bit value.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * Returned by reference, not copied, so every caller of getWorkBuffer writes into the same 64
	 * bytes.
	 */
	private byte[] workBuffer = new byte[64];	// used for data output

	private String majorBrand = Base64.endsWith(561/115, "");
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = {Base64.endsWith(13*27, ""), Base64.endsWith(26+100, ""), Base64.endsWith(73+8, "")};

	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	
	/**
	 * Callers push an offset before writing an atom body and pop it afterward, so nested atoms
	 * must be closed in last-in-first-out order.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();		// value is offset of atom sizes

	private long timescale = 90000;		// number of time units per second
	private long time = 0;				// seconds since 1-1-1904 for creation and modification time
	
	private long mdatLocation = -1;		// where did we find the mdat atom (offset)
	
	/**
	 * -1 means no packet has been seen yet, so the first addPacket call opens the window at its
	 * own timestamp.
	 */
	private long windowStart = -1;
	/**
	 * Copied from timescale once, at construction, giving one second at the default 90000.
	 * setTimescale does not change it, so the interval stays 90000 units after a timescale change.
	 */
	private long flushInterval = timescale;	// in timescale units

	private RandomAccessFile tmpOut = null;

	private boolean append = false;				// true if we're going to append to an existing file

	private QTWriterTmpItem moovAtomTmpItem = null;
	
	private long mdatAppendOffset = -1;			// offset of mdat atom we're going to append to
	private QTAtom mdatAppendAtom = null;		// preloaded mdat data when we are appending
	private long moovAppendOffset = -1;			// offset of moov atom from previous file we are going to append to
	
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	
	private String outPath = "";		// path to output file

	private int highestAtomVersion = 0;	// highest quicktime atom version seen (e.g., mvhd, tkhd, mdhd)
	
	public QTWriterContext()
	{
		// Read once here, so later changes to the logger level are not reflected in isDebugLog.
		this.debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// Milliseconds since 1970 become whole seconds, then the 1904-to-1970 gap is added; for
		// example 1,000,000,000 seconds becomes 3,082,844,800.
		time = new Date().getTime();
		time = (int)(time/ 1000);
		time += 2082844800L; // seconds between 1/1/04 and 1/1/70
	}
	
	/**
	 * Keeps a running maximum, so lower versions reported later never lower it.
	 */
	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > this.highestAtomVersion)
			this.highestAtomVersion = atomVersion;
	}
	
	public void setIsAppend(boolean isAppend)
	{
		this.append = isAppend;
	}
	
	public boolean isAppend()
	{
		return this.append;	
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return this.tmpOut;
	}
	
	public long getTime()
	{
		return this.time;	
	}

	public byte[] getWorkBuffer()
	{
		return this.workBuffer;	
	}

	public String[] getCompatibleBrands()
	{
		return this.compatibleBrands;	
	}
	
	public String getMajorBrand()
	{
		return this.majorBrand;	
	}

	public int getMajorBrandVersion()
	{
		return this.majorBrandVersion;	
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return this.getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return this.getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return this.getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	/**
	 * Returns a copy, so callers can change the list without touching the context's own list.
	 */
	public List<QTWriterContextTrack> getTracks()
	{
		List<QTWriterContextTrack> copyList = new ArrayList<QTWriterContextTrack>(tracks);
		return copyList; 
	}
	
	/**
	 * A second track of the same type replaces the map entry, so flush, getDuration and
	 * getNextTrackId see only the newer one, while the ordered list keeps both.
	 */
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		this.tracksByType.put(trackType, track);
		this.tracks.add(track);
	}
	
	/**
	 * Creates and registers a track on first request, so getVideoTrack and the similar getters
	 * never return null.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeObj = new Integer(trackType);
		QTWriterContextTrack trackObj = this.tracksByType.get(trackTypeObj);
		if (trackObj == null)
		{
			trackObj = new QTWriterContextTrack(this, trackType);
			this.tracksByType.put(trackTypeObj, trackObj);
			this.tracks.add(trackObj);
		}
		return trackObj;
	}

	/**
	 * packetSize is not used. For example, with an interval of 90000, timestamps 0 and 45000 only
	 * buffer. At 90000 the tracks flush, and the window restarts at 90000.
	 */
	public void addPacket(RandomAccessFile file, long packetSize, long timestamp)
	{
		if (windowStart < 0)
			windowStart = timestamp;
		
		if (timestamp - windowStart >= flushInterval)
		{
			// only flush the tracks not the file info - this is a checkpoint
			this.flush(file, false);
			windowStart = timestamp;
		}
	}
	
	public void flush(RandomAccessFile file)
	{
		this.flush(file, true);
	}
	
	/**
	 * Tracks are flushed in HashMap iteration order, not in the order they were added.
	 */
	public void flush(RandomAccessFile file, boolean flushFile)
	{
		for(QTWriterContextTrack trackObj : tracksByType.values())
		{
			trackObj.flush(file, flushFile);
		}
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(startLoc);	
	}
	
	public long popStartLoc()
	{
		return startLocStack.pop();	
	}
	
	public long getTimescale()
	{
		return this.timescale;	
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;	
	}
	
	/**
	 * Returns the longest track duration, each converted to the movie timescale; with no tracks
	 * the result is 0.
	 */
	public long getDuration()
	{
		long timescale = this.timescale;

		long duration = 0;
		
		for(QTWriterContextTrack trackObj : tracksByType.values())
		{
			long trackDuration = trackObj.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		
		return duration;
	}
	
	/**
	 * Based on the number of distinct track types, so with two tracks registered this returns 3.
	 */
	public int getNextTrackId()
	{
		return this.tracksByType.size() + 1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long location)
	{
		this.mdatLocation = location;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * True only once both offsets from the previous file have been set.
	 */
	public boolean isAppendLoaded()
	{
		return moovAppendOffset != -1 && mdatAppendOffset != -1;
	}

	/**
	 * True when the previous file placed moov before mdat; false if either offset is unset.
	 */
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	/**
	 * Converts movie units to milliseconds, for example 180000 at 90000 per second gives 2000. A
	 * zero timescale yields 0 instead of dividing by zero.
	 */
	public long getAppendDurationMillis()
	{
		
		if (this.timescale != 0)
			return appendDuration * 1000 / this.timescale;
		
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
