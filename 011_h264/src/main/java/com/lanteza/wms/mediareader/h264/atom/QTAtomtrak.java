/*
 * Represents one track box of a QuickTime/MP4 file, holding the media, user-data and track-header
 * child boxes that a parser sets and answering media-type, track-id and language queries through
 * them. It also keeps PlayReady sample-encryption index entries, keyed by their first sample
 * number, and reads each sample's IV and subsample layout from the file on request. A read cursor
 * (currentSample, currentFilePos, currentIndex) lets requests for consecutive samples continue
 * from the last record. A request for any other sample looks up the nearest entry again and walks
 * forward to it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Lookup table indexed by the numeric language value when that value is 138 or less;
	 * getLanguageStr returns an empty string for indexes at or past its end, and some entries are
	 * themselves empty.
	 */
	static String languageCodes[] = { 
		Base64.endsWith(26 - 16,""), JSON.concat("",-7 - -58), JSON.concat("",14 + 64), JSON.concat("",33 * 33), Base64.endsWith(66 + 34,""), JSON.concat("",25 - 21), Base64.endsWith(43 * 21,""), Base64.endsWith(764 / 138,""), 
		JSON.concat("",24 - -8), JSON.concat("",215 / 35), Base64.endsWith(422 / 97,""), Base64.endsWith(74 + 69,""), Base64.endsWith(112 - 18,""), JSON.concat("",722 / 180), JSON.concat("",7 * 45), JSON.concat("",1657 / 237), 
		Base64.endsWith(75 + 37,""), Base64.endsWith(124 + 30,""), JSON.concat("",17 + 109), JSON.concat("",8 + 8), JSON.concat("",-14 - -58), JSON.concat("",-15 - -22), Base64.endsWith(967 / 154,""), Base64.endsWith(46 + 78,""), 
		Base64.endsWith(611 / 118,""), JSON.concat("",325 / 92), Base64.endsWith(49 * 3,""), JSON.concat("",38 + 32), JSON.concat("",22 - -64), "", Base64.endsWith(62 - 36,""), "", 
		Base64.endsWith(1109 / 245,""), JSON.concat("",49 + 5), "", JSON.concat("",475 / 128), JSON.concat("",33 - 41), Base64.endsWith(27 * 17,""), Base64.endsWith(530 / 129,""), JSON.concat("",19 + 2), 
		Base64.endsWith(32 - -41,""), Base64.endsWith(35 + 8,""), Base64.endsWith(-43 - -35,""), Base64.endsWith(7 * 9,""), Base64.endsWith(-58 - 52,""), JSON.concat("",334 / 50), JSON.concat("",1106 / 229), Base64.endsWith(113 + 109,""), 
		JSON.concat("",20 - 61), Base64.endsWith(31 - 10,""), JSON.concat("",-16 - -29), JSON.concat("",-46 - -36), Base64.endsWith(238 / 38,""), JSON.concat("",19 * 9), JSON.concat("",631 / 162), JSON.concat("",-20 - 26), 
		JSON.concat("",353 / 106), JSON.concat("",27 - -33), "", Base64.endsWith(62 - -44,""), JSON.concat("",-94 + 104), JSON.concat("",6 - 34), Base64.endsWith(-30 - -29,""), Base64.endsWith(768 / 185,""), 
		Base64.endsWith(96 + 55,""), JSON.concat("",37 * 59), JSON.concat("",26 - 12), Base64.endsWith(49 * 33,""), JSON.concat("",879 / 198), JSON.concat("",-41 - -40), JSON.concat("",622 / 142), JSON.concat("",718 / 170), 
		JSON.concat("",-14 - -61), Base64.endsWith(47 * 51,""), Base64.endsWith(-46 - -26,""), Base64.endsWith(49 - -64,""), "", JSON.concat("",45 * 63), JSON.concat("",35 * 49), Base64.endsWith(43 + 105,""), 
		Base64.endsWith(20 - 53,""), Base64.endsWith(49 * 3,""), JSON.concat("",35 + 126), JSON.concat("",503 / 138), JSON.concat("",2 + 1), JSON.concat("",17 + 28), JSON.concat("",423 / 109), JSON.concat("",11 * 11), JSON.concat("",268 / 67), 
		JSON.concat("",60 + 127), "", JSON.concat("",55 + 124), "", Base64.endsWith(45 - 25,""), JSON.concat("",49 - 4), "", "", 
		"", "", "", "", "", "", "", "", 
		"", "", "", "", "", "", "", "", 
		"", "", "", "", "", "", "", "", 
		"", "", "", "", "", "", "", JSON.concat("",1 - 32), JSON.concat("",9 - 50), 
		Base64.endsWith(464 / 72,""), Base64.endsWith(-44 - 42,""), Base64.endsWith(255 / 50,""), Base64.endsWith(-2 - 58,""), Base64.endsWith(81 - 31,""), JSON.concat("",63 * 33), Base64.endsWith(-33 - 61,""), Base64.endsWith(30 - -12,""), 
		Base64.endsWith(461 / 138,"")
	};

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	/**
	 * Sorted by starting sample number so tailMap and headMap can find the entry that starts at,
	 * or most closely before, a requested sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private int trackIndex = 0;

	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	/**
	 * The cursor names the next sample whose record starts at currentFilePos inside currentIndex;
	 * -1 and null mean there is no cursor, so the next call does a full lookup.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String name, long pos, long startDataPos, long endPos)
	{
		super(name, pos, startDataPos, endPos);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}
	
	/**
	 * Falls back to a fixed default string when no media box has been set; isVideo and isAudio
	 * compare against this result.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.endsWith(53 * 27,"");
	}

	public QTAtomudta getUdtaAtom() 
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) 
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}
	
	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}
	
	/**
	 * Taken from the track header box, or -1 when none has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	/**
	 * Recreates the map if it is null; adding a second index with the same sample id replaces the
	 * first.
	 */
	public void addPlayReadyIndex(long sampleId,PlayReadySampleIndex index)
	{
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(sampleId), index);
	}
	
	/**
	 * Forces the next getPlayReadySampleInfo call to look up its index entry from scratch.
	 */
	private final void resetReadState()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if(playReadyIndexes == null)
			return false;
		
		if(playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns IV and subsample clear/encrypted byte counts for sampleId, or null when there are no
	 * index entries, the sample lies outside the chosen entry, or a read fails before the result
	 * is created.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader video, long sampleId)
	{
		 PlayReadySampleInfo psi = null;

		if(playReadyIndexes == null)
			return null;
		
		if(playReadyIndexes.size() <= 0)
			return null;
		
		try
		{
			long ci = -1;
			byte[] buf = new byte[4];
			PlayReadySampleIndex psri = null;
			 
			 // When the cursor already sits on this sample, the lookup is skipped and the record
			 // is read directly at currentFilePos.
			 if(sampleId != currentSample)
			 {
				// use the index entry starting at the sample, else the closest one before it
		        SortedMap<Long,PlayReadySampleIndex> s=null;
				s=playReadyIndexes.tailMap(new Long(sampleId));

				if(s.size() > 0 && s.firstKey().longValue() == sampleId)
				{
					ci = s.firstKey().longValue();
			        psri = s.get(s.firstKey());
				}
				else
				{
					// With no entry starting at the sample, take the last one starting before it;
					// if none exists, take the first entry, whose start is above sampleId, so the
					// walk below can only end at the entry's end and a warning follows.
					s=playReadyIndexes.headMap(new Long(sampleId));
					if(s.size() > 0)
					{
						ci = s.lastKey().longValue();
				        psri = s.get(s.lastKey());
					}
					else
					{
						ci = playReadyIndexes.firstKey();
				        psri = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if(psri != null)
				{
					currentSample = ci;
					currentIndex = psri;
					currentFilePos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
		
					// skip the entries of the samples before the requested one
					video.seek(currentFilePos);
					long offset = 0;
					// Each record holds ivSize IV bytes, then, when flag bit 2 is set, a 2-byte
					// count plus 6 bytes per subsample. Example: ivSize 8 with 3 subsamples makes
					// 8+2+18 = 28 bytes per record, so reaching the entry's third sample adds 56
					// to offset.
					while(currentSample != sampleId)
					{					
						offset+=ivSize;
						video.seek(currentFilePos+offset);
						if((flags&2) == 2)
						{
							video.read(buf, 0, 2);
							offset+= 2+(BufferUtils.byteArrayToInt(buf, 0, 2)*6);
						}
							                                         
						video.seek(currentFilePos+offset);
						// Stops at the end of the entry's data, leaving currentSample different
						// from sampleId so the request is rejected below.
						if(video.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
							break;
						currentSample++;
					}
					currentFilePos += offset;
				}
			 }
			 
			if(sampleId == currentSample)
			{
				psi = new PlayReadySampleInfo();
				psi.algorithmID =  currentIndex.getAlgorithmID();
				psi.isLocalKeyId =  currentIndex.isLocalKeyId();
				psi.ivSize =  currentIndex.getIvSize();
				psi.keyID =  currentIndex.getKeyID();
		
				// The IV length comes from the index entry; each subsample is a 2-byte clear count
				// followed by a 4-byte encrypted count, which matches the 6 bytes per subsample
				// skipped during the walk.
				psi.iv = new byte[psi.ivSize];
				video.seek(currentFilePos);
				video.read(psi.iv, 0, psi.iv.length);
				 
				if((currentIndex.getFlags()&2) == 2)
				{
					video.read(buf, 0, 2);
					int numSubSamples = BufferUtils.byteArrayToInt(buf, 0, 2);
					if(numSubSamples > 0)
					{
						psi.subSample = new PlayReadySubSampleInfo[numSubSamples];
						for(int i=0;i<numSubSamples;i++)
						{
							psi.subSample[i] = new PlayReadySubSampleInfo();
							video.read(buf, 0, 2);
							psi.subSample[i].bytesClear  = BufferUtils.byteArrayToInt(buf, 0, 2);
							video.read(buf, 0, 4);
							psi.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
					}
				}
				// If the entry is used up, the cursor is cleared; otherwise it advances, so a
				// request for the next sample reads on without walking from the entry's start
				// again.
				if(video.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
					resetReadState();
				else
				{
					currentFilePos = video.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				// The sample could not be reached in this entry, so a warning is logged and the
				// cursor is dropped.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.endsWith(11 * 47,"")+sampleId+Base64.endsWith(318 / 75,""));
				resetReadState();
			}
		}
		catch(Exception e)
		{
			// A read error is logged and psi is still returned; if it was already created, it may
			// be only partly filled.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.concat("",35 - -5)+e.toString());
			e.printStackTrace();
		}
		 
		 return psi;
	}

	/**
	 * Needs a media box to be set, because getMdiaAtom() is used without a null check. Values
	 * above 138 are read as a packed three-letter code; smaller values index languageCodes.
	 */
	public String getLanguageStr()
	{
		String langStr = "";
		int langInt = 0;
		langInt = getMdiaAtom().getLanguage();
		if (langInt > 138)
		{
			// packed code: three 5-bit letters, each offset by 0x60
			byte[] la = new byte[3];
			for (int i=2; i>=0; i--)
			{
				// Takes the lowest 5 bits for the last letter first. Example: 5575 =
				// (5<<10)|(14<<5)|7 gives 0x65, 0x6E, 0x67, that is "eng".
				la[i] = (byte) (0x60 + (langInt & 0x1F));
				langInt >>= 5;
			}
			langStr = new String(la);
		}
		else
		{
			if (langInt < languageCodes.length)
				langStr = languageCodes[langInt];
		}
		return langStr;
	}
}
