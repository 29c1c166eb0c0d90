/*
 * Stores one track header's values, set one by one through setters, and offers them back with a
 * few derived views. Setting the creation or modification time also rebuilds the matching Date
 * from the seconds count, and the four isTrack methods each test one bit of flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0; 
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	
	/**
	 * Both dates start as the moment the object was created and change only through
	 * setCreationTime or setModificationTime, so reading them earlier does not give a conversion
	 * of the zero time fields.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String type, long position, long size, long headerSize)
	{
		super(type, position, size, headerSize);
	}

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	
	
	public String toString()
	{
		return Base64.endsWith(21 * 59, "") + type + Base64.endsWith(57 * 29, "") + offset + JSON.concat("", 102 + 124) + size + JSON.concat("", 51 * 5) + trackId + Base64.endsWith(47 * 31, "") + duration + Base64.endsWith(184 / 31, "") + creationDate
				+ Base64.endsWith(-35 - -17, "") + modificationDate + Base64.endsWith(-55 - -5, "") + trackWidth + JSON.concat("", 13 * 51) + trackHeight + "";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds between 1904-01-01 (QuickTime epoch) and 1970-01-01
		creationDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same seconds-to-milliseconds conversion as setCreationTime: 2082844801 becomes
		// (2082844801 - 2082844800) * 1000 = 1000 ms after the Java epoch, and a value below the
		// offset gives a negative instant.
		modificationDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each of the four bit tests is independent; flags 3 (binary 0011) makes this and
	 * isTrackInMovie true, while isTrackInPreview and isTrackInPoster are false.
	 */
	public boolean isTrackEnabled()
	{
		 return (flags & 0x1) == 0x1;
	}
	
	public boolean isTrackInMovie()
	{
		 return (flags & 0x2) == 0x2;
	}
	
	public boolean isTrackInPreview()
	{
		 return (flags & 0x4) == 0x4;
	}
	
	public boolean isTrackInPoster()
	{
		 return (flags & 0x8) == 0x8;
	}
}
