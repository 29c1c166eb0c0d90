/*
 * Builds fragmented MP4 structures byte by byte in a caller-supplied array: a DASH initialization
 * segment, styp and sidx segment headers, per-track fragment headers with their sample tables,
 * optional PlayReady and common-encryption boxes, and mdat headers. Each get...Size method
 * predicts the bytes that the matching writeAtom method will produce, so callers can allocate the
 * array and compute offsets first; the two sides must change together. Every box is written the
 * same way: startAtom reserves an eight-byte header, the body is written at pos, and stopAtom
 * back-fills the size and name once the end is known. Containers whose children come from separate
 * calls use paired writeStart/writeStop methods that keep the body start in the shared
 * MP4FragmentWriterContext between calls. Write errors are caught per box and logged, so a failing
 * box returns whatever position it had reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every member is static, and the only state carried between calls lives
 * in the context and the media objects passed in.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier bytes copied right after the header by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts a fixed 28 bytes for header, identifier, version and flags, so the
	 * decoded array has to be exactly 16 bytes long.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.concat("", 489 / 82));
	
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.endsWith(31 * 5, ""));
	/**
	 * These offsets match the layout that writeAtomUUIDDuration writes. Counting from just after
	 * the eight-byte header, 16 GUID bytes plus 4 version and flag bytes put the start time at 20,
	 * and the eight-byte start time puts the duration at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied after the header of the read-ahead box; the size methods count it as GUIDESIZE bytes,
	 * so its decoded length must be 16.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(JSON.concat("", 994 / 241));
	
	/**
	 * A four-byte size followed by a four-byte name; startAtom reserves exactly this many bytes
	 * and stopAtom fills them.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;
	
	/**
	 * tfhd flag bits. Each set bit adds one optional field after the track id, in the order that
	 * getTfhdSize and writeAtomTFHD test them: eight bytes for the base data offset and four for
	 * each of the others.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x0001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x0002;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x0008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x0010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x0020;
	
// trun flags
	public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
	/**
	 * 0x0001 and 0x0004 each add one four-byte word per trun. getTRUNSize and writeAtomTRUNDASH
	 * test them as literals 0x01 and 0x04, so editing these constants does not change those
	 * methods.
	 */
	public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
	/**
	 * Each of these four bits adds one four-byte field per sample, written in the order duration,
	 * size, flags, composition time offset.
	 */
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x0400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;

	/**
	 * Sum of getSize over the packets, which is the mdat payload length; an empty packet list
	 * gives 0, and the int total overflows if the packets together exceed Integer.MAX_VALUE bytes.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int len = 0;
		for(IMP4MediaPacket packet : media.packets)
			len += packet.getSize();
		return len;
	}

	/**
	 * Same as the two-argument form with morePacketsFollow true, so the packet bytes are included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media,true);
	}
	
	/**
	 * Predicts a single-track fragment made of mfhd, a track box with tfhd, a fixed-format trun
	 * (12 bytes per sample), sdtp, the optional uuid and PlayReady boxes and an mdat. Example: two
	 * packets, tfhdFlags 0, no uuid and no PlayReady data give 24 for the fragment header and
	 * mfhd, 8+16 for the track box and tfhd, 40 for trun, 14 for sdtp and 8 for the mdat header,
	 * 110 bytes plus the packet sizes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media,boolean morePacketsFollow)
	{
		int fragmentSize = 0;
		int packetCount = media.packets.size();
		
		int mdatSize = 0;
		// When morePacketsFollow is false, mdatSize stays zero and only the eight-byte mdat header
		// is counted, so the result leaves out the sample bytes.
		if (morePacketsFollow)
	    	for(IMP4MediaPacket packet : media.packets)
	    		mdatSize+=packet.getSize();
	
	    // movie fragment
		fragmentSize += ATOMHEADERSIZE;			// moof

		// mfhd: header, version and flags, and sequence number, the 16 bytes that writeAtomMFHD
		// produces.
		fragmentSize += ATOMHEADERSIZE; 			// box size, atom name
		fragmentSize += 4; 						// version, flags
		fragmentSize += 4; 						// sequence number

		// track
		fragmentSize += ATOMHEADERSIZE; 			// box size, atom name
		fragmentSize += getTfhdSize(media); 

		// trun
		fragmentSize+=ATOMHEADERSIZE; 			// box size, atom name
		fragmentSize += 4;						// version and flags
		fragmentSize += 4;						// sample count
		// Twelve bytes per sample match the fixed flag set in writeAtomTRUN (duration, size,
		// composition offset). writeAtomTRUNDASH, whose fields depend on trunFlags, is sized by
		// getTRUNSize instead.
		fragmentSize += packetCount*12;			// sample duration, size, cts
		
		// sdtp
		fragmentSize+=ATOMHEADERSIZE; 			// box size, atom name
		fragmentSize += 4;						// version and flags
		// One dependency byte per packet, as writeAtomSDTP writes.
		fragmentSize += packetCount;
		
		// now we add the sizes based on the media track type
    	if (media.writeUUID)
    	{
    		// read ahead
    		fragmentSize+=ATOMHEADERSIZE; 			// box size, atom name
    		// The read-ahead box holds 16 GUID bytes, version and flags, a one-byte count and 16
    		// bytes (start time plus duration) per entry; three entries come to 8+16+4+1+48 = 77
    		// bytes.
    		fragmentSize+=GUIDESIZE;
    		fragmentSize+=VERSIONFLAGSSIZE;			// version and flags
    		fragmentSize+=1;							// segment count
    		fragmentSize+=16*media.readAheadDurations.length;
    		
    		// duration
    		fragmentSize+=ATOMHEADERSIZE; 			// box size, atom name
    		// The duration box is a fixed 44 bytes, matching the GUID, version and flags, and two
    		// eight-byte values that writeAtomUUIDDuration writes.
    		fragmentSize+=GUIDESIZE;
    		fragmentSize+=VERSIONFLAGSSIZE;			// version and flags
    		fragmentSize+=8;						// time
    		fragmentSize+=8;						// duration
    	}

    	// playready
    	fragmentSize += getPlayReadySize(media.playReadySampleData);

		// mdat
	    fragmentSize+=ATOMHEADERSIZE; 			// box size, atom name
	    fragmentSize+=mdatSize;					// total sample size
		
		return fragmentSize;
	}	
	
	/**
	 * Predicts the initialization segment: ftyp, then an enclosing box holding mvhd, the optional
	 * protection box, iods, a box of per-track trex entries and one track box per non-null media.
	 * Either argument may be null but not both, because headerMedia is dereferenced directly by
	 * the header size calls.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		// the header boxes are sized from the second track when present
		MP4FragmentWriterMedia headerMedia = aMedia;
		if (headerMedia == null)
			headerMedia = vMedia;
		
		// aMedia is listed first, which only sets the iteration order; each track adds the same
		// byte count wherever it sits.
		List<MP4FragmentWriterMedia> medias = new ArrayList<MP4FragmentWriterMedia>();
		
		if (aMedia != null)
			medias.add(aMedia);
		if (vMedia != null)
			medias.add(vMedia);
		
		int fileSize = 0;
		boolean isEncrypted = false;
		
		// headers
		fileSize+=getFTYPSize(headerMedia);
		// Eight-byte header of the enclosing box that the following items, up to and including the
		// track boxes, sit inside.
		fileSize += ATOMHEADERSIZE;			
		fileSize+=getMVHDSize(headerMedia);
		
		
		// Encryption on either track sets isEncrypted, but the protection box is counted only when
		// headerMedia itself has encInfo; with aMedia given and only vMedia encrypted, nothing is
		// added.
		if (aMedia != null)
			isEncrypted |= aMedia.encInfo != null;
		if (vMedia != null)
			isEncrypted |= vMedia.encInfo != null;
		
		// the protection box is written from the header track's encryption info
		if (isEncrypted && headerMedia.encInfo != null)
			fileSize+=getProtectionBoxSize(headerMedia);
		
		fileSize+=getIODSSize(headerMedia);

		// Header of the box that holds the getTREXSize entries, one per track.
		fileSize += ATOMHEADERSIZE;	
		
		// trex
		for(MP4FragmentWriterMedia media : medias)
		{			
			fileSize+=getTREXSize(media);
		}
		
		// tracks
		for(MP4FragmentWriterMedia media : medias)
		{
			// Per track: track box header and tkhd, then a media box with mdhd and hdlr, and
			// inside it a box with the media header, data information (dref) and sample table.
			fileSize += ATOMHEADERSIZE; 			// box size, atom name
			
		// tkhd
			fileSize += getTKHDSize(media);
			
		// mdia
			fileSize += ATOMHEADERSIZE; 			// box size, atom name
			fileSize+=getMDHDSize(media);
			fileSize+=getHDLRSize(media);
				
			// Header of the box inside the media box that holds the media header, the data
			// information and the sample table.
			fileSize += ATOMHEADERSIZE; 			// box size, atom name

		// vmhd
			fileSize+=getVMHDSMHDSize(media);
		
		// dinf
			fileSize += ATOMHEADERSIZE; 			// box size, atom name
			fileSize+=getDREFSize(media);

		// stbl
			fileSize += ATOMHEADERSIZE; 			// box size, atom name
			// stsd varies with codec and encryption; the four tables are written empty, so they
			// are fixed at 16, 16, 20 and 16 bytes.
			fileSize+=getSTSDSize(media)+getSTTSEmpty(media)+getSTSCEmpty(media)+getSTSZEmpty(media)+getSTCOEmpty(media);
		}
		
		return fileSize;
	}
	
	/**
	 * Bytes that come before the first movie fragment in a DASH media segment: the styp box and
	 * the single-reference sidx box.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		
		int fileSize = 0;
		
		// header
		fileSize+=getSTYPSize(vMedia,aMedia);

		// SIDX
		fileSize+=getSIDXSize(vMedia,aMedia);
		
		return fileSize;
	}
	
	/**
	 * Predicts the two-track movie-fragment header, stopping at the mdat header so the sample
	 * bytes are left out. A null media is skipped; an encrypted track adds saiz, saio and senc
	 * boxes whose sizes come from its sampleAuxData.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		int fileSize = 0;
		
		// header
		fileSize += ATOMHEADERSIZE;			// moof
		
		fileSize += ATOMHEADERSIZE; 			// box size, atom name
		fileSize += 4; 						// version, flags
		fileSize += 4; 						// sequence number

		// Index 0 maps to vMedia and 1 to aMedia; the total does not depend on this order.
		for (int i=0;i<2;i++)
		{
			MP4FragmentWriterMedia media = null;
			switch (i)
			{
				case 0:
					media = vMedia;
					break;
				case 1:
					media = aMedia;
					break;
			}
			
			if (media != null)
			{
				
				// track
				fileSize += ATOMHEADERSIZE; 			// box size, atom name
				fileSize += getTfhdSize(media); 
	
				// Each track box carries a 20-byte decode-time box and a trun whose size follows
				// trunFlags and the packet count.
				fileSize += getTFDTSize(media);
				
				// trun
				fileSize+=getTRUNSize(media);
				
	    		// read ahead
				if (media.writeUUID)
				{
		    		fileSize+=ATOMHEADERSIZE; 			// box size, atom name
		    		fileSize+=GUIDESIZE;
		    		fileSize+=VERSIONFLAGSSIZE;			// version and flags
		    		fileSize+=1;							// segment count
		    		fileSize+=16*media.readAheadDurations.length;
		    		
		    		// duration
		    		fileSize+=ATOMHEADERSIZE; 			// box size, atom name
		    		fileSize+=GUIDESIZE;
		    		fileSize+=VERSIONFLAGSSIZE;			// version and flags
		    		fileSize+=8;						// time
		    		fileSize+=8;						// duration
				}				
				
				// playready
				fileSize += getPlayReadySize(media.playReadySampleData);

				// encryption related boxes
				if (media.encInfo != null)
				{
					// All three read sampleAuxData, so the auxiliary data for this fragment must
					// be filled in before the size is taken.
					fileSize+=getSAIZSize(media);
					fileSize+=getSAIOSize(media);
					fileSize+=getSENCSize(media);
					
				}
				
			}
		}

		
		// mdat
	    fileSize+=ATOMHEADERSIZE; 			// box size, atom name
		
		return fileSize;
	}

	/**
	 * Single-track counterpart of getDashFragmentMOOFHeaderSize without the encryption boxes,
	 * ending with the mdat header.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int headerSize = 0;
		
		// header
		headerSize += ATOMHEADERSIZE;			// moof
		
		headerSize += ATOMHEADERSIZE; 			// box size, atom name
		headerSize += 4; 						// version, flags
		headerSize += 4; 						// sequence number

		// track
		headerSize += ATOMHEADERSIZE; 			// box size, atom name
		headerSize += getTfhdSize(media); 

		headerSize += getTFDTSize(media);
		
		// trun
		headerSize+=getTRUNSize(media);
		
		// read ahead
		if (media.writeUUID)
		{
	    	headerSize+=ATOMHEADERSIZE; 			// box size, atom name
			headerSize+=GUIDESIZE;
			headerSize+=VERSIONFLAGSSIZE;			// version and flags
			headerSize+=1;							// segment count
			headerSize+=16*media.readAheadDurations.length;
			
			// duration
			headerSize+=ATOMHEADERSIZE; 			// box size, atom name
			headerSize+=GUIDESIZE;
			headerSize+=VERSIONFLAGSSIZE;			// version and flags
			headerSize+=8;						// time
			headerSize+=8;						// duration
		}
		
		// playready
		headerSize += getPlayReadySize(media.playReadySampleData);

		// mdat
		headerSize+=ATOMHEADERSIZE; 			// box size, atom name
		
		return headerSize;
	}
	
	/**
	 * Bytes used by the box that writeAtomPlayReadyTrackUUID writes, or 0 when there is no sample
	 * data, so callers can add the result without a check.
	 */
	public static int getPlayReadySize(PlayReadySampleData prSampleData)
    {
		int prSize = 0;
		if (prSampleData != null)
		{
    		int keysize = 0;

    		byte keyid[] = prSampleData.getKeyId();
    		// Twenty bytes cover the three-byte algorithm id, the one-byte IV size and a 16-byte
    		// key id. The writer copies keyid.length bytes, so the count holds only for a 16-byte
    		// key id.
    		if (keyid != null)
    			keysize = 20;

    		prSize+=28;			// box size, atom name, uuid, version and flags
    		prSize+=keysize;
    		// Four-byte sample count. getSize must equal the total length of the fragments the
    		// writer copies for this prediction to match.
    		prSize+=4;
    		prSize+=prSampleData.getSize();
		}
		
		return prSize;
    }
	
	/**
	 * Reserves the eight header bytes without touching them and returns the body start; data and
	 * context are not read. The header stays unwritten until the matching stopAtom.
	 */
	public static int startAtom(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		return pos+8;
	}
	
	// startPos is the position right after the atom header
	public static void stopAtom(byte[] data, int pos, MP4FragmentWriterContext context,String atomName, int startPos)
	{
		int boxsize = pos-startPos;
		
		// Works out to startPos minus eight. The size field written next includes the header
		// itself.
		int atomRef = pos-boxsize-ATOMHEADERSIZE;
		
		BufferUtils.intToByteArray(boxsize+ATOMHEADERSIZE, data, atomRef, 4);
		// Exactly four name bytes are copied. A shorter string makes arraycopy throw, and the
		// exception reaches the caller's catch; a longer one is cut to four. getBytes uses the
		// platform default charset.
		byte[] atomNameData = atomName.getBytes();
		System.arraycopy(atomNameData, 0, data, atomRef+4, 4);
	}

	/**
	 * Header-only close: the header is placed at pos minus eight, so pos must be the body start
	 * returned by startAtom. The size field is mediaSize plus eight however many body bytes data
	 * holds, so the header can announce a payload that is not written into this array.
	 */
	public static void stopAtom(byte[] data, int pos, MP4FragmentWriterContext context,String atomName, int startPos,int mdatSize)
	{
		int atomRef = pos-ATOMHEADERSIZE;
		
		BufferUtils.intToByteArray(mdatSize+ATOMHEADERSIZE, data, atomRef, 4);
		byte[] atomNameData = atomName.getBytes();
		System.arraycopy(atomNameData, 0, data, atomRef+4, 4);
	}
	
	/**
	 * Opens a container whose children are written by later calls: the body start is pushed onto
	 * the context and the matching writeStop pops it. Pairs must close in reverse order of
	 * opening, or a box is closed with another box's start location.
	 */
	public static int writeStartMOOF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	/**
	 * Closes at pos and returns pos unchanged. The name comes from this method, not from the
	 * popped location, so a mismatched pair writes this name over the other box's header.
	 */
	public static int writeStopMOOF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(35 * 47, ""),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMOOV(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopMOOV(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,JSON.concat("", -63 + 107),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartSINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopSINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(-41 - -31, ""),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartTRAK(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopTRAK(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(126 - 25, ""),context.popStartLoc());
		return pos;
	}
	
	/**
	 * Pair with one of the writeStopMDAT forms. The mediaSize form needs the position returned
	 * here, with no payload written in between.
	 */
	public static int writeStartMDAT(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopMDIA(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(558 / 84, ""),context.popStartLoc());
		return pos;
	}

	public static int writeStartMDIA(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	

	public static int writeStopMVEX(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(1014 / 190, ""),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMVEX(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopMINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,JSON.concat("", 11 * 7),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopDINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(39 * 23, ""),context.popStartLoc());
		return pos;
	}

	public static int writeStartSTBL(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopSTBL(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,JSON.concat("", -63 - 34),context.popStartLoc());
		return pos;
	}
	
	public static int writeStartDINF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	/**
	 * Ordinary close: the mdat size covers the body bytes between the pushed start and pos.
	 */
	public static int writeStopMDAT(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,JSON.concat("", 59 * 53),context.popStartLoc());
		return pos;
	}

	/**
	 * Pops the pushed location so pushes and pops stay paired, then writes a header sized for
	 * mediaSize payload bytes at pos minus eight.
	 */
	public static int writeStopMDAT(byte[] data, int pos, MP4FragmentWriterContext context, int mediaSize)
	{
		stopAtom(data,pos,context,Base64.endsWith(41 + 19, ""),context.popStartLoc(),mediaSize);
		return pos;
	}
	
	public static int writeStartTRAF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopTRAF(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(10 - -11, ""),context.popStartLoc());
		return pos;
	}

	//MP4 ISOBMFF Dash Fragments; entire file definition for each fragment!
	
	public static int getSTYPSize(MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		int size = 0;
		
		if (vMedia == null)
			vMedia = aMedia;
		
		size += ATOMHEADERSIZE;
		size += 4;  // minor version
		
		size += vMedia.majorBrand.getBytes().length;
		for(int i=0;i<vMedia.compatibleBrands.length;i++)
			size += vMedia.compatibleBrands[i].getBytes().length;
			
		return size;
	}
	
	public static int writeAtomSTYP(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		
		try
		{
			pos = startAtom(data,pos, context);
			int startPos = pos;

			// Must fall back the same way getSTYPSize does, so the size and the writer read their
			// brands from the same media.
			if (vMedia == null)
				vMedia = aMedia;

			byte[] majorBrandBuff = vMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBuff, 0, data,pos , majorBrandBuff.length);
			pos+=majorBrandBuff.length;
			
			// The minor version sits between the major brand and the compatible brands; it is the
			// fixed 4 in getSTYPSize.
			BufferUtils.intToByteArray(vMedia.majorBrandVersion, data, pos,4);			//version
			pos+=4;
			
			for(int i=0;i<vMedia.compatibleBrands.length;i++)
			{
				byte[] brandBuff = vMedia.compatibleBrands[i].getBytes();
				System.arraycopy(brandBuff, 0, data,pos , brandBuff.length);
				pos+=brandBuff.length;
			}
			
			stopAtom(data,pos,context,JSON.concat("", -40 - -23),startPos);

		}
		catch(Exception e)
		{
			// A failure such as a null media or a short buffer is logged here, as in the other
			// writeAtom methods, and pos is returned as far as it got, possibly with the header
			// still unfilled.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 123 - 80)+e.toString());
		}

		return pos;
	}
	
	
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE;
		size += 4;  // minor version
		
		size += media.majorBrand.getBytes().length;
		for(int i=0;i<media.compatibleBrands.length;i++)
			size += media.compatibleBrands[i].getBytes().length;
			
		return size;
	}
	
	/**
	 * Same layout as writeAtomSTYP, differing only in the box name and in taking a single media;
	 * getFTYPSize mirrors it.
	 */
	public static int writeAtomFTYP(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		
		try
		{
			pos = startAtom(data,pos, context);
			int startPos = pos;

			byte[] majorBrandBuff = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBuff, 0, data,pos , majorBrandBuff.length);
			pos+=majorBrandBuff.length;
			
			BufferUtils.intToByteArray(media.majorBrandVersion, data, pos,4);			//version
			pos+=4;
			
			for(int i=0;i<media.compatibleBrands.length;i++)
			{
				byte[] brandBuff = media.compatibleBrands[i].getBytes();
				System.arraycopy(brandBuff, 0, data,pos , brandBuff.length);
				pos+=brandBuff.length;
			}
			
			stopAtom(data,pos,context,JSON.concat("", 676 / 126),startPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(31 * 11, "")+e.toString());
		}

		return pos;
	}
	

	/**
	 * A fixed 52 bytes for a version-1 sidx with one reference. The media arguments are not read,
	 * so the size is the same whether one or two tracks are given.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;
		size += 4; 				// ref id
		size += 4;				// timescale
		size += 8;				// presentation command -- 4 on version 0
		size += 8;				// moof sent command -- 4 on version 0
		size += 2;				// reserved
		size += 2;				// reference count
		size += 4;				// reference
		size += 4;				// subsegment duration
		size += 4;				// SAPType, SAPDeltaTime
		
		return size;
	}
	
	/**
	 * Writes one sidx reference covering the segment. The reference stream is aMedia when present,
	 * otherwise vMedia; its id, timescale, first offset and duration go into the box. The earliest
	 * presentation time is the smallest of the tracks' start times, each rescaled to that
	 * timescale.
	 */
	public static int writeAtomSIDX(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia vMedia,MP4FragmentWriterMedia aMedia,int mediaSize)
	{
		
		try
		{
			pos = startAtom(data,pos, context);
			int startPos = pos;

			MP4FragmentWriterMedia refMedia = aMedia;
 			if (refMedia == null)
				refMedia = vMedia;
 			
			// With both tracks null the method returns here, having consumed only the eight
			// reserved header bytes and left them unwritten.
			if (refMedia == null)
				return pos;
			
 			// Version 1 selects the 64-bit earliest-presentation-time and first-offset fields,
 			// which getSIDXSize counts as eight bytes each.
 			data[pos] = 0x01;		// version
			pos+=1;
 			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
 			
			BufferUtils.intToByteArray(refMedia.sidxReferenceId, data, pos,4);		// ref id of stream
			pos+=4;	
			
			BufferUtils.longToByteArray(refMedia.timescale, data, pos,4);		// timescale of stream
			pos+=4;
			
			long earliestPresentationTime = Long.MAX_VALUE;
			// The caller's mediaSize is the starting value; the mediaSize field of each given
			// track is then added to it.
			int referencedSize = mediaSize;
			
			if (vMedia != null)
			{
				referencedSize += vMedia.mediaSize;
				// Rescaling example: a video start of 180000 at timescale 90000, against an audio
				// reference timescale of 48000, gives 180000*48000/90000 = 96000. Multiplying
				// before dividing keeps precision.
				long PT = (vMedia.startTimecode*refMedia.timescale)/vMedia.timescale;
				if (PT<earliestPresentationTime)
					earliestPresentationTime = PT;
				
			}
			
			if (aMedia != null)
			{
				referencedSize += aMedia.mediaSize;
				long PT = (aMedia.startTimecode*refMedia.timescale)/aMedia.timescale;	// use the reference stream's time scale
				if (PT<earliestPresentationTime)
					earliestPresentationTime = PT;
			}
			
			BufferUtils.longToByteArray(earliestPresentationTime, data, pos,8);	// start time of referenced media
			pos+=8;
			
			BufferUtils.longToByteArray(refMedia.sidxFirstOffset, data, pos,8);		// first offset
			pos+=8;
			
			BufferUtils.intToByteArray(0, data, pos,2);		// reserved
			pos+=2;

			// A single reference, so the whole segment is described as one block of referencedSize
			// bytes; getSIDXSize counts exactly one 12-byte entry.
			int referenceCount = 1;
			BufferUtils.intToByteArray(referenceCount, data, pos, 2);		// reference count
			pos+=2;

		// finally setup our reference data
			BufferUtils.intToByteArray(referencedSize, data, pos, 4);		// length reference
			pos+=4;

			// The duration is taken from the reference stream alone and written in four bytes, so
			// it is in refMedia's timescale.
			BufferUtils.longToByteArray(refMedia.duration, data, pos, 4);		// duration
			pos+=4;

			// Only the top bit differs between the two cases: it is set when an aMedia track is
			// given and clear otherwise. The delta-time bits stay zero.
			long referenceType = 0x00000000;
			if (aMedia != null)
				referenceType = 0x80000000;
			BufferUtils.longToByteArray(referenceType, data, pos, 4);			// SAP Type (31:30), Delta Time (29:0)
			pos+=4;

			stopAtom(data,pos,context,Base64.endsWith(33 + 14, ""),startPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 124 + 59)+e.toString());
		}

		return pos;
	}

	/**
	 * Sixteen bytes: header, zero version and flags, and the fragment sequence number from media.
	 */
	public static int writeAtomMFHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(media.sequenceNumber, data, pos,4);		// sequence number
			pos+=4;
			
			stopAtom(data,pos,context,Base64.endsWith(1158 / 180, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 91 + 17)+e.toString());
		}

		return pos;
	}
	
	
	/**
	 * Base 16 bytes plus one optional field per known flag bit. Example: tfhdFlags 0x0009 adds 8
	 * for the base data offset and 4 for the default duration, 28 bytes. Other bits add nothing
	 * here, yet writeAtomTFHD still copies them into the flags field.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE; 			// box size, atom name
		size+=4;						// ver
		size+=4;						// track id
		
		if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			size+=8;
		
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			size+=4;
		
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			size+=4;
		
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			size+=4;
		
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			size+=4;
		
		return size;
	}
	
	public static int writeAtomTFHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			// The low 24 bits of tfhdFlags fill the flags field. The optional fields then follow
			// in the same order and widths that getTfhdSize adds.
			BufferUtils.intToByteArray(media.tfhdFlags, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(media.trackId, data, pos,4);		// track id
			pos+=4;
			
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, data, pos,8);		// sample base offset
				pos+=8;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, data, pos,4);		// sample description index
				pos+=4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, data, pos,4);		// default sample duration
				pos+=4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, data, pos,4);		// default sample size
				pos+=4;
			}
			
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, data, pos,4);		// default sample flags
				pos+=4;
			}
			
			stopAtom(data,pos,context,Base64.endsWith(-17 - -51, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(83 - 4, "")+e.toString());
		}

		return pos;
	}
	

	/**
	 * Empty table: zero version and flags plus a zero entry count, 16 bytes, so the initialization
	 * segment lists no samples.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE; 			// box size, atom name
		size+=4;						// ver
		size+=4;						// count
		
		return size;
	}
	
	public static int writeAtomSTTSEmpty(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,4);		// count
			pos+=4;
			
			stopAtom(data,pos,context,JSON.concat("", 451 / 95),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(43 + 97, "")+e.toString());
		}

		return pos;
	}
	

	/**
	 * Same 16-byte empty layout as the decoding-time table.
	 */
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE; 			// box size, atom name
		size+=VERSIONFLAGSSIZE;						// ver
		size+=4;						// count
		
		return size;
	}
	
	public static int writeAtomSTSCEmpty(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,4);		// count
			pos+=4;
			
			stopAtom(data,pos,context,JSON.concat("", 521 / 138),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(1302 / 226, "")+e.toString());
		}

		return pos;
	}

	/**
	 * Twenty bytes: the extra word is a zero default sample size ahead of the zero count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE; 			// box size, atom name
		size+=VERSIONFLAGSSIZE;						// ver
		size+=4;						// sample size
		size+=4;						// count
		
		return size;
	}
	
	public static int writeAtomSTSZEmpty(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,4);		// sample size
			pos+=4;
			
			BufferUtils.intToByteArray(0, data, pos,4);		// count
			pos+=4;
			
			stopAtom(data,pos,context,JSON.concat("", -22 - 17),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-13 - -36, "")+e.toString());
		}

		return pos;
	}

	/**
	 * Sixteen bytes: header, version and flags, and a zero entry count.
	 */
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4;
		
		return size;
	}
	
	public static int writeAtomSTCOEmpty(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,4);		// count
			pos+=4;
			
			stopAtom(data,pos,context,Base64.endsWith(49 * 23, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(44 + 64, "")+e.toString());
		}

		return pos;
	}
	
	
	/**
	 * A fixed 21 bytes: header, version and flags, then a descriptor with a seven-byte body
	 * (two-byte id, five profile bytes). getDescriptorSize(7) is 9, which leaves no extra length
	 * bytes, so the tag-and-length header takes two bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=2;
		size+=1;
		size+=1;
		size+=1;
		size+=1;
		size+=1;
		
	// descriptor header
		size += getDescriptorHeaderSize(0x10,0x07);
		
		return size;
	}
	
	/**
	 * The audio and video profile bytes each switch between two values depending on whether that
	 * media is given; the other three bytes are fixed. The media are only tested for null.
	 */
	public static int writeAtomIODS(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			// Tag 0x10 with a declared length of 7, which must equal the bytes written from here
			// to the stopAtom: two id bytes plus five profile bytes.
			pos = writeDescriptorHeader(data,pos,0x10,0x07);
			
			BufferUtils.intToByteArray(0x4F, data, pos,2);		// object id
			pos+=2;

			data[pos++] = (byte)0xFF;							// profile
			data[pos++] = (byte)0xFF;							// scene profile
			data[pos++] = (byte)((audioMedia != null) ? 0xFE : 0xFF);				// audio profile
			data[pos++] = (byte)((videoMedia != null) ? 0xFE : 0xFF);				// video profile
			data[pos++] = (byte)0xFF;							// gfx profile
			
			stopAtom(data,pos,context,Base64.endsWith(27 * 9, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(982 / 177, "")+e.toString());
		}

		return pos;
	}
	/**
	 * Thirty-two bytes: header, version and flags, track id and four four-byte defaults.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4;								// trackID
		size+=4;								// default sample description id
		size+=4;								// default sample duration
		size+=4;								// default sample size
		size+=4;								// default sample flags
		
		return size;
	}
	
	/**
	 * Writes defaults of 1 for sample description index, duration and size, and default sample
	 * flags chosen by trackType.
	 */
	public static int writeAtomTREX(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(media.trackId, data, pos,4);		// trackID
			pos+=4;
			
			BufferUtils.intToByteArray(1, data, pos,4);		// default sample description id
			pos+=4;
			
			BufferUtils.intToByteArray(1, data, pos,4);		// default sample duration
			pos+=4;
			
			BufferUtils.intToByteArray(1, data, pos,4);		// default sample size
			pos+=4;
			
			// trackType 9 gets zero default flags; every other type gets 0x10000.
			BufferUtils.intToByteArray((media.trackType == 9) ? 0x00 : 0x10000, data, pos,4);		// default sample flags
			pos+=4;
						
			stopAtom(data,pos,context,Base64.endsWith(-32 + 105, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 887 / 165)+e.toString());
		}

		return pos;
	}
	
	/**
	 * Sizes the trun that writeAtomTRUNDASH writes from media.trunFlags. Example: flags 0x0301
	 * with three packets give 16 fixed, 4 for the data offset, and 12 each for durations and
	 * sizes, 44 bytes.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		// Sixteen fixed bytes: header, version and flags, and sample count.
		size+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;	// header, version and flags, sample count
		
		int trunFlags = media.trunFlags;
		
		// flags that index us
		if ((trunFlags & 0x01) == 0x01)
			size+=4;
		if ((trunFlags & 0x04) == 0x04)
			size+=4;
		
		// Each per-sample flag multiplies by the packet count, so an empty packet list leaves only
		// the fixed part and the single-word fields.
		int sampleCount = media.packets.size();
		
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size+=4*sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size+=4*sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size+=4*sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size+=4*sampleCount;
		
		return size;
	}
	
	/**
	 * 108 bytes for version 0 and 120 for version 1, where the creation time, modification time
	 * and duration widen to eight bytes each.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=media.mvhdVersion > 0 ? 16 : 8;						// create / mod time
		size+=4;								// timescale
		size+=media.mvhdVersion > 0 ? 8 : 4;						// duration
		size+=4;								// preferred rate
		size+=2;								// preferred volume
		size+=2;								// reserved
		size+=4;								// reserved
		size+=4;								// reserved
		size+=4*9;								// transform matrix
		size+=4*6;								// preview time, preview duration, poster time, selection time, selection duration, current time
		size+=4;								// track id
		
		return size;
	}
	
	/**
	 * Writes createTime as both creation and modification time, then the movie timescale and
	 * duration, unit rate and volume, reserved words, the fixed matrix, six zero fields and the
	 * nextTrackId supplied by the caller.
	 */
	public static int writeAtomMVHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media,int nextTrackId)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			// Both the version byte and the field widths come from mvhdVersion, so any value above
			// 0 selects the eight-byte forms consistently with getMVHDSize.
			data[pos] = (byte)media.mvhdVersion;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			if (media.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// create time
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// mod time
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// create time
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// mod time
				pos+=4;
			}
						
			BufferUtils.longToByteArray(media.timescale, data, pos,4); 		// timescale
			pos+=4;
			
			if (media.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(media.duration, data, pos,8);		// duration
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, data, pos,4);		// duration
				pos+=4;
			}
			
			BufferUtils.longToByteArray(0x00010000, data, pos,4);		// preferred rate
			pos+=4;
			
			BufferUtils.longToByteArray(0x0100, data, pos,2);		// preferred volume
			pos+=2;
			
			BufferUtils.longToByteArray(0x00, data, pos,2);			// reserved
			pos+=2;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);			// reserved
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);			// reserved
			pos+=4;
			
			BufferUtils.longToByteArray(0x00010000, data, pos,4);		// transform matrix [0][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [0][1]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [0][2]
			pos+=4;
						
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [1][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00010000, data, pos,4);		// [1][1]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [1][2]
			pos+=4;
						
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [2][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [2][1]
			pos+=4;
			BufferUtils.longToByteArray(0x40000000, data, pos,4);		// [2][2]
			pos+=4;

			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// preview time
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// preview duration
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// poster time
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// selection time
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// selection duration
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);				// current time
			pos+=4;
			
			BufferUtils.longToByteArray(nextTrackId, data, pos,4);				// next track id
			pos+=4;
						
			stopAtom(data,pos,context,JSON.concat("", 6 + 55),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(19 * 61, "")+e.toString());
		}

		return pos;
	}
	

	/**
	 * Counts 92 bytes for version 0 and 104 for version 1. The widths here follow mvhdVersion
	 * while writeAtomTKHD follows tkhdVersion, so the two must be equal for this size to match
	 * what is written.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=media.mvhdVersion > 0 ? 16 : 8;									// create / mod time
		size+=4;								// track id
		size+=4;								// reserved
		size+=media.mvhdVersion > 0 ? 8 : 4;									// duration
		size+=4;								// reserved
		size+=4;								// reserved
		size+=4;								// layer / reserved
		size+=2;								// alternate group
		
		size+=2;								// volume
		size+=0x04*3*3;							// transform matrix
				
		size+=4;								// width
		size+=4;								// height
		
		return size;
	}
	
	public static int writeAtomTKHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = (byte)media.tkhdVersion;		// version
			pos+=1;
			
			// Flags start at 1; trackType 9 or 8 adds 2 and 4 for a total of 7, and every other
			// type keeps 1.
			int flags = 0x01;
			if (media.trackType == 9 || media.trackType == 8)		// video or audio: set track in movie
				flags += 0x02 | 0x04;												// and track in preview
			
			BufferUtils.intToByteArray(flags, data, pos,3);		// flags
			pos+=3;
			
			if (media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// create time
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// mod time
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// create time
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// mod time
				pos+=4;
			}
						
			BufferUtils.longToByteArray(media.trackId, data, pos,4); 		// track id
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4); 		// reserved
			pos+=4;
			
			if (media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos,8);		// duration
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos,4);		// duration
				pos+=4;
			}
			
			BufferUtils.longToByteArray(0x00, data, pos,4);			// reserved
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);			// reserved
			pos+=4;
			
			BufferUtils.longToByteArray(0x00, data, pos,4);			// layer / alternate group
			pos+=4;
			
			BufferUtils.longToByteArray(0x0100, data, pos,2);			// volume
			pos+=2;
			
			BufferUtils.longToByteArray(0x00, data, pos,2);			// reserved
			pos+=2;
			
			BufferUtils.longToByteArray(0x00010000, data, pos,4);		// tkhd transform matrix [0][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [0][1]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [0][2]
			pos+=4;
						
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [1][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00010000, data, pos,4);		// [1][1]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [1][2]
			pos+=4;
						
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [2][0]
			pos+=4;
			BufferUtils.longToByteArray(0x00, data, pos,4);				// [2][1]
			pos+=4;
			BufferUtils.longToByteArray(0x40000000, data, pos,4);		// [2][2]
			pos+=4;
			
			
			// Width and height are 16.16 fixed point, so a 1280x720 track writes 1280<<16 =
			// 0x05000000 and 720<<16 = 0x02D00000. Other types write zeros.
			if (media.trackType == 9)		// video
			{
				BufferUtils.longToByteArray(media.trackWidth << 16, data, pos,4);		// width
				pos+=4;
				
				BufferUtils.longToByteArray(media.trackHeight << 16, data, pos,4);		// height
				pos+=4;
			}
			else
			{
	 			BufferUtils.longToByteArray(0x00, data, pos,4);		// width
				pos+=4;
				
				BufferUtils.longToByteArray(0x00, data, pos,4);		// height
				pos+=4;
			}
						
			stopAtom(data,pos,context,Base64.endsWith(-44 - -46, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 52 + 49)+e.toString());
		}

		return pos;
	}
	

	/**
	 * Counts 32 bytes for version 0 and 44 for version 1 from mvhdVersion, whereas writeAtomMDHD
	 * picks widths from mdhdVersion; the two must agree for the prediction to hold.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=media.mvhdVersion > 0 ? 16 : 8;									// create / mod time
		size+=4;								// mdhd timescale
		size+=media.mvhdVersion > 0 ? 8 : 4;										// duration
		size+=2;								// language
		size+=2;								// quality
		
		return size;
	}
	
	public static int writeAtomMDHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = (byte)media.mdhdVersion;		// version
			pos+=1;
			
			int flags = 0x00;
			
			BufferUtils.intToByteArray(flags, data, pos,3);		// flags
			pos+=3;
			
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// create time
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos,8);		// mod time
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// create time
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos,4);		// mod time
				pos+=4;
			}
						
			// Uses the track's own timescale and duration, unlike writeAtomMVHD, which writes the
			// movie-level timescale and duration.
			BufferUtils.longToByteArray(media.trackTimescale, data, pos,4); 		// track timescale
			pos+=4;
			
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos,8);		// duration
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos,4);		// duration
				pos+=4;
			}
			
			BufferUtils.longToByteArray(0x15c7 , data, pos,2);			// language
			pos+=2;
			
			BufferUtils.longToByteArray(0x00, data, pos,2);			// reserved (quality)
			pos+=2;
			
			stopAtom(data,pos,context,JSON.concat("", 3 * 5),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", -27 - -25)+e.toString());
		}

		return pos;
	}
	

	/**
	 * Thirty-three bytes plus the component name. A 12-byte name gives 45: eight header bytes,
	 * four for version and flags, four pre-defined, four handler type, twelve reserved, the name
	 * and its terminating zero.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4;								// quicktime
		size+=4;								// type
		size+=4;	 							// reserved
		size+=4;	 							// reserved
		size+=4;	 							// reserved
		size+=media.componentName.getBytes().length+1;							// human readable component name
		
		return size;
	}
	
	public static int writeAtomHDLR(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = (byte)0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,4);			// quicktime
			pos+=4;
			
			byte[] typeBuff = null;
			
			// The handler type follows trackType, with one value for 9, one for 8 and a third for
			// anything else. getHDLRSize counts four bytes, so each must encode to exactly four.
			switch(media.trackType)
			{
				case 9:			// video
					typeBuff = Base64.endsWith(40 + 72, "").getBytes();
					break; 
				case 8:			// audio
					typeBuff = Base64.endsWith(53 * 5, "").getBytes();
					break; 
				default:
					typeBuff = Base64.endsWith(91 + 106, "").getBytes();
					break;
			}
 			
			System.arraycopy(typeBuff, 0, data,pos , typeBuff.length);
			pos+=typeBuff.length;
			
			BufferUtils.intToByteArray(0, data, pos,4);			// reserved
			pos+=4;
			
			BufferUtils.intToByteArray(0, data, pos,4);			// reserved
			pos+=4;

			BufferUtils.intToByteArray(0, data, pos,4);			// reserved
			pos+=4;
			
			byte[] componentName = media.componentName.getBytes();
			System.arraycopy(componentName, 0, data,pos , componentName.length);
			pos+=componentName.length;

			// The terminator is the +1 in getHDLRSize.
			data[pos++] = 0;			// null terminator
						
			stopAtom(data,pos,context,Base64.endsWith(-20 - 8, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(517 / 80, "")+e.toString());
		}

		return pos;
	}
	
	/**
	 * Counts 20 bytes for trackType 9, 16 for trackType 8 and 12 for any other type.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		
		if (media.trackType == 9)		// video
		{
			size+=8;
		}
		else if (media.trackType == 8)		// audio
		{
			size+=4;
		}

		return size;
	}
	
	/**
	 * trackType 8 gets the four-byte balance form, and every other type gets the eight-byte
	 * graphics-mode and colour form; the flags are 1 in both.
	 */
	public static int writeAtomVMHDSMHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = (byte)0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(1, data, pos,3);		// flags
			pos+=3;
			
			if (media.trackType == 8)		// audio
			{
				BufferUtils.intToByteArray(0, data, pos,2);			// balance
				pos+=2;
	
				BufferUtils.intToByteArray(0, data, pos,2);			// reserved
				pos+=2;
	
				stopAtom(data,pos,context,Base64.endsWith(51 * 35, ""),stasrPos);
			}
			else
			{
				BufferUtils.intToByteArray(0, data, pos,2);			// graphics mode
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos,2);			// op color
				pos+=2;
	
				BufferUtils.intToByteArray(0, data, pos,2);			// op color
				pos+=2;
	
				BufferUtils.intToByteArray(0, data, pos,2);			// op color
				pos+=2;
	
				stopAtom(data,pos,context,JSON.concat("", 57 + 109),stasrPos);
			}
			

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 57 - -63)+e.toString());
		}

		return pos;
	}
	
	/**
	 * Standalone 16-byte balance form with flags 0, instead of the 1 that writeAtomVMHDSMHD
	 * writes.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=2;			// balance
		size+=2;			// reserved

		return size;
	}
	
	public static int writeAtomSMHD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = (byte)0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos,2);			// balance
			pos+=2;

			BufferUtils.intToByteArray(0, data, pos,2);			// reserved
			pos+=2;
			
			stopAtom(data,pos,context,Base64.endsWith(47 * 47, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 47 * 19)+e.toString());
		}

		return pos;
	}
	
	/**
	 * Twenty-eight bytes: the reference box's header, version and flags, and entry count, plus one
	 * nested twelve-byte entry box.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4;					// 1 entry
		size+=ATOMHEADERSIZE;		// size for url entry
		size+=VERSIONFLAGSSIZE;	// version, flags

		return size;
	}
	
	public static int writeAtomDREF(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;

			data[pos] = 0x0;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			BufferUtils.intToByteArray(1, data, pos,4);		// entry count
			pos+=4;
			
			// The single entry is a child box opened inside the reference box; it carries only
			// version 0 and flags 1, with no location string after them.
			pos = startAtom(data,pos,context);
			int absPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(1, data, pos,3);		// flags
			pos+=3;
			// Both boxes end at the same pos, and each stopAtom finds its header from its own
			// start, so the inner size comes out 12 and the outer 28.
			stopAtom(data,pos,context,Base64.endsWith(357 / 72, ""),absPos);
			
			stopAtom(data,pos,context,JSON.concat("", 849 / 208),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(32 - 31, "")+e.toString());
		}

		return pos;
	}
	
	
	/**
	 * Total bytes of a descriptor whose body is descriptorsize bytes: the body, one tag byte and
	 * one length byte per seven bits needed. Example: 200 needs two length bytes because 200>>7 is
	 * 1 and 200>>14 is 0, so the result is 200+1+2 = 203. Any size below 128 gets one length byte.
	 */
	static int getDescriptorSize(int descriptorsize)
	{
		int desSize = 1;		// contains at least the terminator
		while ((descriptorsize) >> (7*desSize) > 0)
			desSize+=1;

		return descriptorsize+1+desSize;
	}

	/**
	 * Tag plus length bytes for a body of size bytes, found by taking the body and the base two
	 * bytes away from getDescriptorSize. For 200 that is 203-200-2 = 1 extra byte, a three-byte
	 * header.
	 */
	static int getDescriptorHeaderSize(int des,int size)
	{
		int headerSize = 2;
		
		try
		{
			int desSize = getDescriptorSize(size)-size-2;
			
			while (desSize > 0)
			{
				headerSize +=1;
				desSize--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(851 / 139, "")+e.toString());
		}
		return headerSize;
	}
	
	/**
	 * Writes the tag, then the continuation length bytes from the most significant seven-bit group
	 * down with the top bit set, then the low seven bits without it. For size 200 this writes the
	 * tag, 0x81 and 0x48, the three bytes getDescriptorHeaderSize reports.
	 */
	static int writeDescriptorHeader(byte[] data,int pos, int des, int size)
	{
		try
		{
			int desSize = getDescriptorSize(size)-size-2;
			
			data[pos++] = (byte)des;
			while (desSize > 0)
			{
				data[pos++] = (byte)((size >> (desSize*7)) | 0x80);
				desSize--;
			}
			data[pos++] = (byte)(size & 0x7F);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(2 - -45, "")+e.toString());
		}
		return pos;
	}
	
	/**
	 * Mirrors writeAtomSTSD: 16 bytes for the box and entry count, one sample entry for each
	 * supported codec combination, and 80 bytes for the protection box when encInfo is set.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;		// version and flags
		size+=4;					// sample entry count
		
		if (media.trackType == 9 && media.trackCodec == 7)		// video, H.264
		{
			// 86-byte visual sample entry: a header plus the 78 bytes of fixed fields, including
			// the 32-byte compressor name field; an avcC child adds its bytes plus a header.
			size += ATOMHEADERSIZE+8+16+4+8+4+2+32+4;		// visual sample entry
			
			if (media.trackAVCCBytes != null)
				size += ATOMHEADERSIZE+media.trackAVCCBytes.length;
		}
		else if (media.trackType == 8 && media.trackCodec == 10)		// audio, AAC
		{
			// 36-byte audio sample entry: a header, eight bytes of reserved fields and reference
			// index, and 20 bytes from stream version through rate fraction.
			size += ATOMHEADERSIZE+8+20;

			size += ATOMHEADERSIZE+VERSIONFLAGSSIZE; // esds

			int descSize = 0;
			
			byte[] aacConfig = media.trackAACConfigBytes;
			if (aacConfig != null)
			{
				descSize += getDescriptorSize(aacConfig.length);
			}
			
			// The ES descriptor body is three bytes (ES id and flags) plus the full DecoderConfig
			// and SLConfig descriptors. Example: a two-byte AAC config gives descSize 4, a
			// DecoderConfig body of 17 (19 with its header) and an SLConfig of 3, so the ES body
			// is 25 and the esds box 39 bytes.
			size += getDescriptorHeaderSize(0x03,3+getDescriptorSize(13+descSize)+getDescriptorSize(1));
			
			size+=2;
			size+=1;

				// Thirteen fixed bytes in the DecoderConfig body: object type, stream byte,
				// three-byte buffer size and two four-byte bit rates, plus the nested config
				// descriptor when present.
				size += getDescriptorHeaderSize(0x04,13+descSize);
				size+=1;
				size+=1;
				size+=3;
				size+=4;
				size+=4;
				
				
				if (aacConfig != null)
				{
					size += getDescriptorHeaderSize(0x05,aacConfig.length)+aacConfig.length;
				}
				
				size += getDescriptorHeaderSize(0x06,1);
				size+=1;


		}
		else if (media.trackType == 8 && media.trackCodec == 2)		// audio, MP3
		{
			size+= ATOMHEADERSIZE + 8 + 20;
		}
		
		// Added for every track with encInfo, because writeAtomSTSD appends the protection box
		// after whichever branch ran: frma 12, schm 20, scheme-information header 8, tenc 32, plus
		// the 8-byte box header.
		if (media.encInfo != null)
		{
			size += 8;		// sinf atom header
			size+= ATOMHEADERSIZE+4;		// frma
			size+= ATOMHEADERSIZE+VERSIONFLAGSSIZE+8;		// schm
			size+= ATOMHEADERSIZE;			// schi
			size+= ATOMHEADERSIZE+VERSIONFLAGSSIZE+20;		// tenc
		}
		
		
		return size;
	}
	
	/**
	 * Writes the sample description with one entry for trackType 9 with codec 7, or 8 with 10, or
	 * 8 with 2, and a zero entry count otherwise. The entry header is reserved first and named
	 * only at the end, because encryption replaces the entry type and moves the clear type into
	 * the protection box written inside the entry.
	 */
	public static int writeAtomSTSD(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int encatomRef = pos;
			String encStr = "";
			
			pos = startAtom(data,pos,context);
			int stasrPos = pos;

			data[pos] = 0x00;		// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			// With encInfo set, each branch keeps the clear entry type in originalFormat for the
			// original-format child and switches encStr to the encrypted entry type.
			boolean isEnc = media.encInfo != null;
			String originalFormat = null;
			
			if (media.trackType == 9 && media.trackCodec == 7)		// video, H.264
			{
				BufferUtils.intToByteArray(1, data, pos, 4);			// count 1 - only 1 infobox per sample description box
				pos+=4;
				
				encStr = JSON.concat("", 395 / 100);
				if (isEnc)
				{
					originalFormat = encStr;
					encStr = Base64.endsWith(41 - 13, "");
				}
				
				// encatomRef marks the entry body start. The entry is closed near the end, after
				// any avcC, esds and protection boxes, so its size covers them.
				pos = startAtom(data,pos,context);
				encatomRef = pos;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// reserved
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// reserved
				pos+=2;
				
				BufferUtils.intToByteArray(1, data, pos, 2);			// data ref index
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// reserved[0]
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos, 2);			// predefined[0]
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// reserved[1],predefined[1]
				pos+=4;

				BufferUtils.intToByteArray(0, data, pos, 4);			// predefined[2]
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// predefined[3]
				pos+=4;
				
				// Width and height go in as plain 16-bit integers here, unlike the 16.16 values in
				// tkhd.
				BufferUtils.intToByteArray(media.trackWidth, data, pos, 2);			// width
				pos+=2;
				
				BufferUtils.intToByteArray(media.trackHeight, data, pos, 2);			// height
				pos+=2;
				
				BufferUtils.intToByteArray(0x00480000, data, pos, 4);			// vert pixelsper inch (72)
				pos+=4;
				
				BufferUtils.intToByteArray(0x00480000, data, pos, 4);			// horiz pixelsper inch (72)
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// reserved
				pos+=4;
				
				BufferUtils.intToByteArray(1, data, pos, 2);			// frame count
				pos+=2;
				
				// compressor name: length byte followed by a fixed 31 byte field
				byte[] componentName = media.componentName.getBytes();
				// The length byte is the name's byte count masked to eight bits. The rest of the
				// 31-byte field is not written, so it keeps whatever data held at those positions.
				data[pos] = (byte)(componentName.length & 0xff);
				pos+=1;
				System.arraycopy(componentName, 0, data,pos , componentName.length);
				// pos advances the full 31 bytes whatever the name length, keeping the entry at
				// the 78 fixed bytes that getSTSDSize counts.
				pos+=31;
				
				BufferUtils.intToByteArray(24, data, pos, 2);			// depth
				pos+=2;
				
				BufferUtils.intToByteArray(0xffff, data, pos,2);			// predefined
				pos+=2;

				// avcC
				if (media.trackAVCCBytes != null)
				{
					// The avcC body is the stored configuration bytes copied verbatim; without
					// them the entry ends after the pre-defined field.
					pos = startAtom(data,pos,context);
					int absPos = pos;

					System.arraycopy(media.trackAVCCBytes, 0, data,pos ,media.trackAVCCBytes.length);
					pos+=media.trackAVCCBytes.length;
					
					stopAtom(data,pos,context,Base64.endsWith(45 + 107, ""),absPos);
				}

			}
			else if (media.trackType == 8 && media.trackCodec == 10)		// audio, AAC
			{
				BufferUtils.intToByteArray(1, data, pos, 4);			// count 1 - only 1 infobox per sample description box
				pos+=4;
				
				encStr = JSON.concat("", 601 / 98);
				if (isEnc)
				{
					originalFormat = encStr;
					encStr = JSON.concat("", -40 - 54);
				}
				
				pos = startAtom(data,pos,context);
				encatomRef = pos;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// reserved
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// reserved
				pos+=2;
				
				BufferUtils.intToByteArray(1, data, pos, 2);			// data ref index
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// stream version
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// stream revision
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos, 4);			// vendor
				pos+=4;
				
				// Channel count and sample rate come from the media. The rate fills the integer
				// half of a 16.16 value with a zero fraction, so it must fit in 16 bits.
				BufferUtils.intToByteArray(media.trackAudioChannelCount, data, pos, 2);			// channel count
				pos+=2;
				
				BufferUtils.intToByteArray(16, data, pos, 2);			// sample size
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos, 2);			// compression id
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// packet size
				pos+=2;
				
				BufferUtils.intToByteArray(media.trackAudioSampleRate,data, pos, 2);			// rate integer
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// rate fraction
				pos+=2;
				
				// esds
				pos = startAtom(data,pos,context);
				// esds child of the audio entry, holding the ES, DecoderConfig, optional config
				// and SLConfig descriptors in that order. Each length uses the same expression as
				// getSTSDSize.
				int absPos = pos;

				BufferUtils.intToByteArray(0, data, pos, 4);			// version & flags
				pos+=4;
				
				byte[] aacConfig = media.trackAACConfigBytes;
				
				int descSize = 0;
				if (aacConfig != null)
				{
					descSize += getDescriptorSize(aacConfig.length);
				}
				
				pos = writeDescriptorHeader(data,pos,0x03,3+getDescriptorSize(13+descSize)+getDescriptorSize(1));
				
				// The ES id is the track id written in two bytes.
				BufferUtils.intToByteArray(media.trackId, data, pos,2);			// ES id
				pos+=2;
				
				// Every shifted field is zero, so the flags byte is 0.
				data[pos++] = (byte)((0 & 0x3) << 6 | (0 & 0x1) << 5 | (0));

				pos = writeDescriptorHeader(data,pos,0x04,13+descSize);
				data[pos++] = (byte)0x40;
				// Shift binds tighter than &, so this is 0x15 & 0xFC = 0x14, ORed with 1 to give
				// 0x15.
				data[pos++] = (byte)((0x15 & 0x3f << 2) | ((0 & 0x1) << 1) | (0x1 & 0x1));
				BufferUtils.intToByteArray(0, data, pos,3);			// buffer size
				pos+=3;
				
				BufferUtils.intToByteArray(0, data, pos,4);			// max bit rate
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos,4);			// avg bit rate
				pos+=4;
								
				
				if (aacConfig != null)
				{
					// The config descriptor carries the AAC configuration bytes; its length,
					// aacConfig.length, is the same value that went into descSize for the
					// DecoderConfig length.
					pos = writeDescriptorHeader(data,pos,0x05,aacConfig.length);
					
					System.arraycopy(aacConfig, 0, data,pos , aacConfig.length);
					pos+=aacConfig.length;
				}
				
				// One-byte SLConfig body, the last descriptor counted in the ES length.
				pos = writeDescriptorHeader(data,pos,0x06,1);
				data[pos++] = 2;

				stopAtom(data,pos,context,JSON.concat("", 27 * 61),absPos);

			}
			else if (media.trackType == 8 && media.trackCodec == 2)		// audio, MP3
			{
				BufferUtils.intToByteArray(1, data, pos, 4);			// count 1 - only 1 infobox per sample description box
				pos+=4;
				
				encStr = Base64.endsWith(1428 / 206, "");
				if (isEnc)
				{
					originalFormat = encStr;
					encStr = Base64.endsWith(50 + 29, "");
				}

				pos = startAtom(data,pos,context);
				encatomRef = pos;
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// reserved
				pos+=4;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// reserved
				pos+=2;
				
				BufferUtils.intToByteArray(1, data, pos, 2);			// data ref index
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// stream version
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// stream revision
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos, 4);			// vendor
				pos+=4;
				
				BufferUtils.intToByteArray(media.trackAudioChannelCount, data, pos, 2);			// channel count
				pos+=2;
				
				// The MP3 entry mirrors the AAC one with a zero sample size and no esds child.
				BufferUtils.intToByteArray(0, data, pos, 2);			// sample size
				pos+=2;

				BufferUtils.intToByteArray(0, data, pos, 2);			// compression id
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// packet size
				pos+=2;
				
				BufferUtils.intToByteArray(media.trackAudioSampleRate,data, pos, 2);			// rate integer
				pos+=2;
				
				BufferUtils.intToByteArray(0, data, pos, 2);			// rate fraction
				pos+=2;
			}
			else
			{
				// Without a recognised codec only a zero entry count is written, and the
				// protection box, if any, follows it directly.
				if (isEnc)
					originalFormat = JSON.concat("", 587 / 99);
				
				BufferUtils.intToByteArray(0, data, pos, 4);			// entry count
				pos+=4;
			}
			
			if (isEnc)
			{
				// The protection box nests the original-format, scheme and scheme-information
				// children. Both openings push onto the context, so the scheme-information close
				// pops its own start before the protection-box close pops the outer one.
				pos = writeStartSINF(data, pos, context);
				{
					pos = writeFourCCAtom(data, pos, context, originalFormat);
					pos = writeAtomSCHM(data, pos, context, media);
					pos = writeStartSCHI(data, pos, context);
					{
						pos = writeAtomTENC(data, pos, context, media);
					}
					pos = writeStopSCHI(data, pos, context);
				}
				pos = writeStopSINF(data, pos, context);
				
			}
			
			// The entry and then the description box are closed at the same pos; the entry takes
			// encStr as its name, so the choice made in the branch only takes effect here.
			stopAtom(data,pos,context,encStr,encatomRef);
			stopAtom(data,pos,context,Base64.endsWith(12 - 23, ""),stasrPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 664 / 130)+e.toString());
		}

		return pos;
	}

	/**
	 * Twelve-byte box carrying a four-character code; it is used for the original entry type.
	 * Exactly four bytes are copied, so a shorter string makes arraycopy throw, and the failure is
	 * logged here.
	 */
	private static int writeFourCCAtom(byte[] data, int pos, MP4FragmentWriterContext context, String fourCC)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int atomStart = pos;

			System.arraycopy(fourCC.getBytes(), 0, data,pos , 4);
			pos+=4;

			stopAtom(data,pos,context,JSON.concat("", -54 - 49),atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(35 - -7, "")+e.toString());
		}
		
		return pos;
	}

	/**
	 * Writes 32 bytes: header, version and flags, three bytes holding 1, a one-byte default IV
	 * size and the 16-byte key id from encInfo.
	 */
	private static int writeAtomTENC(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int atomStart = pos;

			data[pos++] = 0;	// version
			BufferUtils.intToByteArray(0,data, pos, 3);		// flags
			pos+=3;
			
			// For algorithm 2 the IV size is fixed at 16; otherwise it is read from the first
			// sampleAuxData entry. That list must be non-empty when this box is written, or get(0)
			// throws and the box is left unclosed.
			BufferUtils.intToByteArray(1,data, pos, 3);		// default isProtected
			pos+=3;
			
			// default per sample IV size
			if (media.encInfo.getAlgorithm() == 2)
				data[pos++] = 16;
			else
				data[pos++] = (byte)media.sampleAuxData.get(0).iv.length;

			System.arraycopy(media.encInfo.getKIDBytes(),0,data,pos,16);
			pos+=16;
			
			stopAtom(data,pos,context,Base64.endsWith(40 + 28, ""),atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(16 - 44, "")+e.toString());
		}
		
		return pos;
	}
	/**
	 * Twenty bytes: header, version and flags, four scheme bytes chosen by encInfo algorithm 1 or
	 * 2, and scheme version 0x00010000. Any other algorithm is logged and a fallback scheme is
	 * written, so the box keeps its size.
	 */
	private static int writeAtomSCHM(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int atomStart = pos;
			
			byte scheme[] = null;
		    
		    data[pos++] = 0;
		    BufferUtils.intToByteArray(0, data, pos, 3);			// flags
		    pos += 3;
		    
		    switch(media.encInfo.getAlgorithm())
		    {		    	
		    	case 1:
		    		scheme = Base64.endsWith(573 / 89, "").getBytes();
		    		break;
		    	case 2:
		    		scheme = Base64.endsWith(787 / 142, "").getBytes();
		    		break;
		    	default:
		    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 338 / 99) + media.encInfo.getAlgorithm());
		    		scheme = JSON.concat("", 127 - 55).getBytes();
		    		break;
		    }
		    
		    System.arraycopy(scheme, 0, data, pos, 4);
		    pos += 4;
		    
		    BufferUtils.intToByteArray(0x00010000, data, pos, 4);		// scheme version
		    pos += 4;

			stopAtom(data,pos,context,JSON.concat("", 37 * 61),atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 79 - 34)+e.toString());
		}
		
		return pos;
	}
	/**
	 * Scheme-information container opened around tenc; it must be closed by writeStopSCHI before
	 * the protection box is closed.
	 */
	private static int writeStartSCHI(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopSCHI(byte[] data, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(data,pos,context,Base64.endsWith(81 - 18, ""),context.popStartLoc());
		return pos;
	}
	
	/**
	 * Writes a trun whose optional fields follow media.trunFlags, so getTRUNSize with the same
	 * flags and packet count gives its size. Durations and composition offsets are written in
	 * packet timecode units, with no timescaleAdjust applied.
	 */
	public static int writeAtomTRUNDASH(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataOffset)
	{
		
		try
		{	
			pos = startAtom(data,pos,context);
			int stasrPos = pos;
			
		// trun
			data[pos] = 0x00;
			pos+=1;
			
			int trunFlags = media.trunFlags;
			BufferUtils.intToByteArray(trunFlags, data, pos,3);
			pos+=3;
			
			int packetCount = media.packets.size();
			
			BufferUtils.intToByteArray(packetCount, data, pos, 4);
			pos+=4;
			
			// flags that index us
			if ((trunFlags & 0x01) == 0x01)
			{
				// The caller supplies dataOffset; only four bytes of it are written.
				BufferUtils.longToByteArray(dataOffset, data, pos, 4);
				pos+=4;
			}			
			if ((trunFlags & 0x04) == 0x04)
			{
				// First-sample flags are written as zero whenever that flag is set.
				int firstFlag = 0;
				
				BufferUtils.intToByteArray(firstFlag, data, pos,4);
				pos+=4;
			}
		    
		    int curDur=0;
		    
		    for(int i=0;i<packetCount;i++)
			{		    	
				// A sample's duration is the next packet's timecode minus its own, and the last
				// sample uses media.lastTimecode. Example: timecodes 0, 3000 and 6000 with
				// lastTimecode 9000 give 3000 for each.
				long duration = 0;
				if (i == packetCount -1)
					duration = (media.lastTimecode-media.packets.get(i).getTimecode());
				else
					duration =  (media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode());
	
				int size = (int)media.packets.get(i).getSize();

				long cts = 0;
				
				// The composition offset is the packet's CTTS value as is, written in four bytes
				// when the time-offset flag is set.
				cts = (media.packets.get(i).getCTTS());
				
				curDur+=duration;

				// Per-sample flags are zero for every sample.
				int flags = 0;
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(flags, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray((long)cts, data, pos, 4);
					pos+=4;
				}
			}
		    
		 // finished with trun
				
		    stopAtom(data,pos,context,JSON.concat("", 58 - -42),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(49 * 29, "")+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Fixed-format trun with duration, size and composition-offset fields only, 12 bytes per
	 * sample as getFragmentSize counts them. The flags field holds 0x0100|0x0200|0x0800 = 0x0B00.
	 */
	public static int writeAtomTRUN(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		
		try
		{	
			pos = startAtom(data,pos,context);
			int stasrPos = pos;
			
		// trun
			data[pos] = 0x00;
			pos+=1;
			
			int trunFlags = 0x0000 | MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			BufferUtils.intToByteArray(trunFlags, data, pos,3);
			pos+=3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, data, pos, 4);
			pos+=4;
		
		    int curDur=0;
		    for(int i=0;i<packetCount;i++)
			{		    	
				// Durations and offsets are multiplied by timescaleAdjust. Example: timecodes 0
				// and 40 with lastTimecode 80 and timescaleAdjust 90 give 3600 for each sample; an
				// empty packet list writes a zero count and no entries.
				long duration = 0;
				if (i == packetCount-1)
					duration = (media.lastTimecode-media.packets.get(i).getTimecode())*media.timescaleAdjust;
				else
					duration =  (media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode())*media.timescaleAdjust;
	
				int size = (int)media.packets.get(i).getSize();

				long cts = (media.packets.get(i).getCTTS())*media.timescaleAdjust;
				
				curDur+=duration;

				BufferUtils.longToByteArray(duration, data, pos, 4);
				pos+=4;

				BufferUtils.intToByteArray(size, data, pos, 4);
				pos+=4;
				
				BufferUtils.longToByteArray(cts, data, pos, 4);
				pos+=4;
			}
		    
		 // finished with trun
				
		    stopAtom(data,pos,context,JSON.concat("", 21 * 7),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(33 - -33, "")+e.toString());
		}
		
		return pos;
	}

	/**
	 * One byte per packet: 0x24 when getFrameType() is 1 and 0x14 otherwise, so the box is 12
	 * bytes plus the packet count.
	 */
	public static int writeAtomSDTP(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			// version and flags
		    data[pos] = 0x00;							// version
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;

		    int packetCount = media.packets.size();
		    
	    	for(int i=0;i<packetCount;i++)
	    	{
	    		long dependencyFlags = (media.packets.get(i).getFrameType() == 1) ? 0x24 : 0x14;		// key frame or not
	    		BufferUtils.longToByteArray(dependencyFlags, data, pos, 1);	// dependency type and flags
	    		pos+=1;
	    	}
		    
		    
		    stopAtom(data,pos,context,JSON.concat("", 1185 / 183),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 35 * 49)+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Twenty bytes: header, version and flags, and a 64-bit base decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
		
		fragmentSize+=ATOMHEADERSIZE;
		fragmentSize+=VERSIONFLAGSSIZE;
		fragmentSize+=8;						// base time
		
		return fragmentSize;
	}
	
	/**
	 * Writes a version-1 decode-time box whose eight-byte base time is the given media's
	 * startTimecode. It reads nothing else from the media, so either track's media can be passed.
	 */
	public static int writeAtomTFDT(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia vMedia)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			// version and flags
		    data[pos] = 0x01;
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos, 3);
			pos+=3;

			// base time
			BufferUtils.longToByteArray(vMedia.startTimecode , data, pos, 8);
			pos+=8;
			
			stopAtom(data,pos,context,JSON.concat("", 714 / 127),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", -32 - -33)+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Writes the PlayReady track box: GUID, version 0, flags, optional algorithm id, IV size and
	 * key id, then a sample count and the raw sample fragments. playReadySampleData must be
	 * non-null, and the layout matches getPlayReadySize.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos, context);
			int atomPos = pos;
			
			byte uuid[] = PLAYREADY_GUID_BYTES;
			System.arraycopy(uuid, 0, data,pos , uuid.length);
			pos+=uuid.length;
			
		// version and flags
		    data[pos] = 0x0;		// version
			pos+=1;
			
			byte keyid[] = media.playReadySampleData.getKeyId(); 
			
			// Bit 1 marks a present key id and bit 2 subsample use; a key id with subsamples gives
			// 3, neither gives 0.
			int mediaFlags = (keyid != null ? 1 : 0) + (media.playReadySampleData.isSubSamples() ? 2 : 0);
			BufferUtils.intToByteArray(mediaFlags, data, pos, 3);		// flags
			pos+=3;
			
			if (keyid != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algorithmId, data, pos, 3);		// algorithm id
				pos+=3;
				
				BufferUtils.intToByteArray(ivLen, data, pos, 1);		// iv size
				pos+=1;

			// write the key to the file
				System.arraycopy(keyid, 0, data,pos , keyid.length);
				pos+=keyid.length;
				
			}
			
		// packet count
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), data, pos, 4);
			pos+=4;

			// Fragments are copied back to back from their own offsets and lengths, with no
			// per-sample framing added here.
			for(PacketFragment fragment : media.playReadySampleData.getFragments())
			{
			    byte prData[] = fragment.getBuffer();
			    
			// write sample data
			    System.arraycopy(prData, fragment.getOffset(), data,pos , fragment.getLen());
			    pos+=fragment.getLen();
			}
			
			stopAtom(data,pos,context,Base64.endsWith(10 - -29, ""),atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(19 * 31, "")+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Writes the duration box and then the read-ahead box; the fragment size methods count both
	 * whenever writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] data, int pos, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{

    	try
    	{	
    		// write duration
    		pos = writeAtomUUIDDuration(data, pos, context, media);

    		// write read ahead
    		pos = writeAtomUUIDReadAhead(data, pos, context, media);

    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 37 * 55)+e.toString());
    	}

		return pos;
	}
	
	/**
	 * 44-byte box: 16 GUID bytes, version 1 with zero flags, then the 64-bit start timecode and
	 * duration.
	 */
	public static int writeAtomUUIDDuration(byte[] data, int pos, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{

    	try
    	{	
			pos = startAtom(data,pos, context);
			int atomPos = pos;
			
			// The decoded GUID is expected to be 16 bytes, the GUIDESIZE that the size methods
			// count.
			byte uuid[] = BufferUtils.decodeHexString(Base64.endsWith(13 - -56, ""));
			System.arraycopy(uuid, 0, data,pos , uuid.length);
			pos+=uuid.length;
    		
		// version and flags
		    data[pos] = 0x01;
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos, 3);
			pos+=3;

		// write duration
			BufferUtils.longToByteArray(media.startTimecode, data, pos, 8);
			pos+=8;

			BufferUtils.longToByteArray(media.duration, data, pos, 8);
			pos+=8;
			
			stopAtom(data,pos,context,JSON.concat("", 92 - 53),atomPos);

    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(687 / 126, "")+e.toString());
    	}

		return pos;
	}
	/**
	 * Writes the count and then one start time and duration pair per entry. readAheadStartTimes
	 * must be at least as long as readAheadDurations, which sets the count.
	 */
	public static int writeAtomUUIDReadAhead(byte[] data, int pos, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{

		try
		{	
			pos = startAtom(data,pos, context);
			int atomPos = pos;
			
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, data,pos , READ_AHEAD_GUID_BYTES.length);
			pos+=READ_AHEAD_GUID_BYTES.length;
    		
		// version and flags
		    data[pos] = 0x01;
			pos+=1;
			
			BufferUtils.intToByteArray(0, data, pos, 3);
			pos+=3;

		// write segment count
			int segCount = media.readAheadDurations.length;
			
			// The count takes one byte, matching the single byte the size methods add.
			BufferUtils.intToByteArray(segCount, data, pos, 1);
			pos+=1;
			
		// write segment start times and durations
			for(int i=0;i<segCount;i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], data, pos, 8);
				pos+=8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], data, pos, 8);
				pos+=8;
			}

			stopAtom(data,pos,context,JSON.concat("", 15 + 32),atomPos);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(-46 - 34, "")+e.toString());
		}

		return pos;
	}
	
	/**
	 * Writes a protection-system box from info: version 0, or version 1 with one key id when the
	 * algorithm is 2, then the 16-byte system id and the PlayReady protection header as a
	 * length-prefixed body.
	 */
	public static int writeAtomPSSH(byte[] data,int pos, MP4FragmentWriterContext context, MPEGDashEncInfo info)
	{	
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			int version = 0;
			if (info.getAlgorithm() == 2)
				version = 1;
			
			// version and flags
		    data[pos++] = (byte)version;						// version
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			byte[] uuidData = BufferUtils.decodeHexString(info.getUUID().replace("", ""));
			System.arraycopy(uuidData, 0, data,pos, 16);
			pos+=16;
			
			
			// Version 1 of PSSH Box, adds key ids
			if (info.getAlgorithm() == 2)
			{
				BufferUtils.intToByteArray(1, data, pos,4);		// kid count
				pos+=4;

				byte[] kid = BufferUtils.decodeHexString(info.getKID().replace("", ""));
				System.arraycopy(info.getKIDBytes(), 0, data, pos, 16);
				pos+=16;
			}
			
			// These arguments match getProtectionBoxSize. Changing them in one place changes the
			// body length there only, and the init-segment size stops matching.
			byte[] psshBody = info.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0);
			
			BufferUtils.intToByteArray(psshBody.length, data, pos,4);
			pos+=4;
			
			System.arraycopy(psshBody, 0, data, pos, psshBody.length);
			pos+=psshBody.length;
			
			stopAtom(data,pos,context,JSON.concat("", 41 * 51),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 123 + 28)+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Requires media.encInfo to be non-null: the protection-header call dereferences it whatever
	 * the earlier check finds. getDashInitFileSize calls it only in that case.
	 */
	private static int getProtectionBoxSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;	// pssh header
		size+=VERSIONFLAGSSIZE;	// version and flags
		size+=16;				// uuid
		
		if (media.encInfo != null && media.encInfo.getAlgorithm() == 2)
			size+=4+16;				// kids

		byte[] psshBody = media.encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0);
		size+=4;				// body length
		size+=psshBody.length;
		
		return size;
	}
	
	/**
	 * A default size of 0 means each sample's auxiliary size follows as one byte. The byte is
	 * taken from getSize and cut to eight bits by the cast, so sizes above 255 do not survive.
	 */
	public static int writeAtomSAIZ(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{	
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			// version and flags
		    data[pos++] = 0;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
			data[pos++] = 0; // Default Auxiliary Size

        	BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos,4);
    		pos+=4;

	    	for(MPEGDashSampleAuxiliaryData auxData:media.sampleAuxData)
	    	{
	    		data[pos++] = (byte) auxData.getSize();
	    	}
			
			stopAtom(data,pos,context,JSON.concat("", 967 / 167),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 1222 / 177)+e.toString());
		}
		return pos;
	}
	
	/**
	 * Header, version and flags, the default-size byte, the count and one byte per sample: 17 plus
	 * the sample count.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;				// version and flags
		size+=1;				// default aux size
		size+=4;				// sample count
		
		size += media.sampleAuxData.size();
		
		return size;		
	}
	
	/**
	 * Writes the count and one zero four-byte offset per sample: 16 bytes plus four per sample.
	 */
	public static int writeAtomSAIO(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{	
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			// version and flags
		    data[pos++] = 0;
			
			BufferUtils.intToByteArray(0, data, pos,3);		// flags
			pos+=3;
			
        	BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos,4);
        	pos+=4;

			int samples = media.sampleAuxData.size();
	    	for(int i=0;i<samples;i++)
	    	{
		    	BufferUtils.intToByteArray(0, data, pos,4);
		    	pos+=4;
	    	}
			
			stopAtom(data,pos,context,JSON.concat("", -34 - 37),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(456 / 77, "")+e.toString());
		}
		return pos;
	}
	
	private static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;	// box size, atom name
		size+=VERSIONFLAGSSIZE;	// version and flags
		size+=4;				// offset count

		size+=4*media.sampleAuxData.size();				// offsets, all set to 0
		
		return size;		
	}
	
	/**
	 * Writes flags 3 for trackType 9 and 1 otherwise, a zero three-byte algorithm id, the IV size
	 * from the first sample, 16 key-id bytes, then each sample's IV and subsample table. An empty
	 * sampleAuxData makes get(0) throw, and the failure is logged.
	 */
	public static int writeAtomSENC(byte[] data,int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{	
		try
		{
			pos = startAtom(data,pos, context);
			int stasrPos = pos;
			
			// version and flags
		    data[pos++] = 0;

			BufferUtils.intToByteArray(media.trackType == 9 ? 3 : 1, data, pos,3);		// flags, subsamples for video
			pos+=3;
			
			BufferUtils.intToByteArray(0, data, pos, 3);		// algorithm id
			pos+=3;
			
			data[pos++] = (byte)media.sampleAuxData.get(0).iv.length;
			
			System.arraycopy(media.encInfo.getKID().getBytes(), 0, data, pos, 16);
			pos+=16;

        	BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos, 4);		// sample count
        	pos+=4;
        	
			for(MPEGDashSampleAuxiliaryData sample : media.sampleAuxData)
			{
				// Each sample adds its IV, a two-byte subsample count and six bytes per subsample:
				// two for clear data and four for encrypted data.
				System.arraycopy(sample.iv, 0, data, pos, sample.iv.length);
				pos+=sample.iv.length;
				
				// Add in the subsample information
				BufferUtils.intToByteArray(sample.subSamples.size(), data, pos, 2);
				pos+=2;
				
				for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample subsample : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>)(List)sample.subSamples)
				{
					BufferUtils.intToByteArray(subsample.clearDataSize, data, pos, 2);
					pos+=2;
					
					BufferUtils.intToByteArray(subsample.encryptedDataSize, data, pos, 4);
					pos+=4;
				}
			}
			
			stopAtom(data,pos,context,JSON.concat("", 279 / 50),stasrPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.endsWith(684 / 191, "")+e.toString());
		}
		return pos;
	}
	
	/**
	 * Thirty-six fixed bytes plus each sample's getSize, which must equal the IV length plus 2
	 * plus 6 per subsample to match writeAtomSENC. The same getSize values are stored one byte
	 * each in saiz.
	 */
	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size+=ATOMHEADERSIZE;	// box size, atom name
		size+=VERSIONFLAGSSIZE;	// version and flags
		size+=3;				// algo id
		size+=1;				// IV size
		size+=16;				// KID
		size+=4;				// Sample Count
		
		for(MPEGDashSampleAuxiliaryData sampleData : media.sampleAuxData)
		{
			size+=sampleData.getSize();
		}
		
		return size;		
	}
}
