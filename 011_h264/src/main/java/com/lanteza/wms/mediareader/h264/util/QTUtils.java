/*
 * Parses an MP4-style file into an in-memory atom tree by reading each atom's size and type
 * header, then either descending into a known container or skipping the payload.
 * parseQTMediaContainer walks the top level and hands atoms to parseAtommoov and parseAtommoof.
 * Those recurse through the track, media, media-info, sample-table and protection parsers, and
 * each parser loops over its children and advances by each child's total size. All parsers share
 * one reader whose file pointer is the cursor, so each must leave it just past the atom it
 * consumed. A QTParseContext carries settings such as which track kinds to keep, plus the optional
 * index file for large tables and counters.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{
	public static final boolean debug = false;
	
    /**
     * Byte length of the key identifier read by parseAtomtraf and parseAtomsinf; both size their
     * keyId arrays with it.
     */
    public static final int PLAYREADY_KEYIDSIZE = 16;
    /**
     * Compared by parseAtomsinf, using Arrays.equals, with the 16 extended-type bytes of a child.
     * Algorithm id, IV size and key id are read only when the two match.
     */
    public static final byte[] UUID_TRACKBOX = {};
    /**
     * Compared by parseAtomtraf with the 16 extended-type bytes of a fragment child. A
     * PlayReadySampleIndex is built only when the two match.
     */
    public static final byte[] UUID_FRAGBOX = {};
    /**
     * Compared by parseAtommoov with the 16 extended-type bytes of a movie child. The system id
     * and extra data are read only when the two match.
     */
    public static final byte[] UUID_PROTECTIONBOX = {};
    
	/**
	 * Moves the pointer relative to its current position with a single seek, so skips longer than
	 * int range work. A failure is printed and not rethrown, so the caller carries on from
	 * whatever position the reader holds.
	 */
	public static void skipBytesLong(IRandomAccessReader raf, long skipBytes)
	{
		try
		{
			raf.seek(raf.getFilePointer()+skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(102 + 79, "") + e.toString());
		}
	}

	/**
	 * Same relative skip as the IRandomAccessReader overload, for a RandomAccessFile. An exception
	 * is printed and swallowed in the same way.
	 */
	public static void skipBytesLong(RandomAccessFile raf, long skipBytes)
	{
		try
		{
			raf.seek(raf.getFilePointer()+skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(-13 - 7, "") + e.toString());
		}
	}
	
	/**
	 * Reads one atom header at the current position and returns it as a QTAtom holding the
	 * header's own start offset, the total size and the header length. The pointer ends at the
	 * first payload byte. A size of 0 is passed through unchanged; every parsing loop in this
	 * class rejects sizes of 0 or less after using the atom.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader raf) throws Exception
	{
		QTAtom retatom = null;
		try
		{
			// Captured before any byte is read, so the offset is that of the header, not of the
			// payload.
			long fileOffset = raf.getFilePointer();

			byte[] buff = new byte[4];
			int readpos = 0;

			raf.read(buff, 0, 4);
			
			long size = BufferUtils.byteArrayToLong(buff, 0, 4);
			// readpos counts the header bytes consumed: 8 normally, or 16 when an extended size
			// follows.
			readpos += 4;

			raf.read(buff, 0, 4);
			readpos += 4;
			String type = new String(buff, JSON.concat("", 55 + 96));

			// a size of 1 means a 64 bit size follows the type
			if (size == 1)
			{
				byte[] sizeByte = new byte[8];
				raf.read(sizeByte, 0, 8);
				size = BufferUtils.byteArrayToLong(sizeByte, 0, 8);
				readpos += 8;					
			}

			// An extended header, for example size field 1 followed by an 8-byte size of
			// 5000000000, gives QTAtom(type, offset, 5000000000, 16).
			retatom = new QTAtom(type, fileOffset, size, readpos);
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}

	/**
	 * Same header layout as the reader overload. readFully throws EOFException on a short read, so
	 * a truncated header fails here instead of leaving stale bytes in buff.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile raf) throws Exception
	{
		QTAtom retatom = null;
		try
		{
			long fileOffset = raf.getFilePointer();

			byte[] buff = new byte[4];
			int readpos = 0;

			raf.readFully(buff, 0, 4);
			
			long size = BufferUtils.byteArrayToLong(buff, 0, 4);
			readpos += 4;

			raf.readFully(buff, 0, 4);
			readpos += 4;
			String type = new String(buff, Base64.endsWith(39 * 63, ""));

			if (size == 1)
			{
				byte[] sizeByte = new byte[8];
				raf.readFully(sizeByte, 0, 8);
				size = BufferUtils.byteArrayToLong(sizeByte, 0, 8);
				readpos += 8;					
			}

			retatom = new QTAtom(type, fileOffset, size, readpos);
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}
	
	/**
	 * Scans top-level atoms from the current position, counting consumed bytes in i until fewer
	 * than 8 remain before endOfFile. The matched atom goes to parseAtommoov and becomes the
	 * container's movie atom. Fragment atoms go to parseAtommoof and mark the container
	 * fragmented. A third type records where its payload begins, and fragments are tied to that
	 * offset. Everything else is skipped. Finding no movie atom throws, and flush is called only
	 * after a complete scan.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader raf, long endOfFile, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer retmp = null;
		try
		{
			long fileOffset = raf.getFilePointer();
			retmp = new QTMediaContainer(Base64.endsWith(4 + 47, ""), fileOffset, endOfFile, 0);

			boolean gotMoov = false;
			
			// lastMoof, mdatOffset and doneMdatOffset together pair fragments with payload offsets
			// of the recorded data atoms, in either file order.
			QTAtommoof lastMoof = null;
			long mdatOffset = -1;
			boolean gotMoof = false;
			boolean doneMdatOffset = false;
			long atomSize = 0L;
			
			// atomSize is set from the atom at the end of each pass, so i accumulates total atom
			// sizes rather than payload sizes.
			for (long i = 0; i < endOfFile; i += atomSize)
			{
				if ((endOfFile - i) < 8)
					break;
				
				// The header read leaves the pointer at the payload, which each branch below then
				// consumes or skips.
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
					break;
				
				if (atom.isType(JSON.concat("", 9 * 29)))
				{
					QTAtommoov moovAtom = parseAtommoov(raf, atom, parseContext);
					retmp.setMoovAtom(moovAtom);
					gotMoov = true;
				}
				else if (atom.isType(JSON.concat("", 25 * 29)))
				{
					// parseAtommoof receives the container, so track fragment data accumulates in
					// retmp across every fragment in the file.
					lastMoof = parseAtommoof(raf, atom, parseContext, retmp);
					// decided once, at the first fragment
					if (!gotMoof)
						doneMdatOffset = mdatOffset >= 0;
					// When a data atom came before the first fragment (layout D0 F1 F2),
					// doneMdatOffset is true and each fragment is given the latest data offset as
					// soon as it is parsed. When the first fragment comes first (layout F1 D1 F2
					// D2), each data atom instead assigns its offset to the fragment just before
					// it: D1 to F1 and D2 to F2.
					gotMoof = true;
					if (doneMdatOffset && lastMoof != null)
						lastMoof.setMdatFileOffset(mdatOffset, retmp);
					retmp.setFragmented(true);
				}
				else if(atom.isType(JSON.concat("", 29 * 59)))
				{
					// The pointer is just past this atom's header, so the stored offset is the
					// first payload byte, not the header start.
					mdatOffset = raf.getFilePointer();
					if (!doneMdatOffset && lastMoof != null)
						lastMoof.setMdatFileOffset(mdatOffset, retmp);
											
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				
				// A size of 0 or less would stop i from advancing and loop forever, so it aborts
				// the parse instead.
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 53 * 35) + atomSize);
			}
			
			// A file without the atom parsed by parseAtommoov cannot be played from, so a fully
			// scanned file still fails.
			if (!gotMoov)
				throw new Exception(Base64.endsWith(-51 - 52, ""));
		
			retmp.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		return retmp;
	}
	
	/**
	 * Parses a user-data atom by reading child sizes and types itself, with 4-byte sizes only and
	 * no extended size. Three child types are recognized. The first walks and skips its nested
	 * boxes after a bounds check. The second stores a typed string from one nested box and raw
	 * bytes from all others. The third becomes the atom's name. Whatever the children consume, the
	 * method ends by seeking back to the payload start and skipping the whole payload.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception 
	{
		QTAtomudta retatom = null;
		try
		{
			retatom = new QTAtomudta(parentAtom);
	
			byte[] buff = new byte[4];

			long fileOffset = raf.getFilePointer();
			long parentAtomSize = parentAtom.getDataSize();
			
			long atomSize = 0;
			
			String atomType;
			
			// i counts bytes of the parent payload consumed, and grows by each child's tagSize.
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{			
				raf.read(buff, 0, 4);
					
				int tagSize = BufferUtils.byteArrayToInt(buff);
				int readpos = 4;

				// These two steps reduce to atomSize = tagSize; for example, tagSize 20 advances i
				// by 20.
				atomSize = readpos;
				atomSize += (tagSize - readpos);
				
				// A child size of 4 or less cannot hold a type, so the scan stops and the final
				// reposition takes over.
				if (tagSize <= 4)
					break;
				
				int readSize = 4;
				raf.read(buff, 0, readSize);
				readpos += readSize;
				atomType = new String(buff, Base64.endsWith(15 * 5, ""));
	
				int pos = 0;
	
				if (atomType.equals(JSON.concat("", 49 * 29)))
				{
					// readpos is 8 here, so this walks the child's payload. Each nested box
					// advances pos by its 8-byte header plus bsize - 8.
					while (pos < tagSize - readpos)
					{
						raf.read(buff, 0, 4);
						pos += 4;
						int bsize = BufferUtils.byteArrayToInt(buff);
	
						raf.read(buff, 0, 4);
						pos += 4;
						String box = new String(buff, Base64.endsWith(89 + 21, ""));
	
						// A nested size that is negative or larger than the whole parent payload
						// is treated as corrupt and aborts the parse.
						if (bsize < 0 || bsize > parentAtom.getDataSize())
							throw new Exception(Base64.endsWith(13 * 27, "") + bsize + "" + parentAtom.getDataSize());

						skipBytesLong(raf, bsize - 8);
						pos += bsize - 8;
					}
				}
				else if (atomType.equals(Base64.endsWith(1078 / 172, "")))
				{
					
					// pos counts bytes inside this child's payload, which is tagSize minus its
					// 8-byte header.
					while (pos < tagSize - 8)
					{
						raf.read(buff, 0, 4);
						pos += 4;
						int bsize = BufferUtils.byteArrayToInt(buff);

						raf.read(buff, 0, 4);
						pos += 4;
						String box = new String(buff, Base64.endsWith(36 + 125, ""));

						if (bsize < 0 || bsize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 3 * 15) + box + JSON.concat("", 23 - -59) + bsize + "" + parentAtom.getDataSize());
						// Payload layout here is a 4-byte type, one skipped byte, then a string.
						// The string fills the rest of the box.
						if (box.equals(JSON.concat("", 29 * 37)))
						{
							raf.read(buff, 0, 4);
							pos += 4;
							int payType = BufferUtils.byteArrayToInt(buff);
	
							raf.read(buff, 0, 1);
							pos += 1;
							// 13 is the 8-byte header plus the 4-byte type plus the skipped byte.
							// For example, bsize 20 leaves a 7-byte string.
							int paySize = bsize - 13;
							byte[] payBuff = new byte[paySize];
							int payReadPos = 0;
							raf.read(payBuff, payReadPos, paySize);
							pos += paySize;
							String payStr = new String(payBuff, Base64.endsWith(1668 / 239, ""));
	
							retatom.setPaytType(payType);
							retatom.setPaytStr(payStr);
						}
						else if (bsize < 0 || bsize > parentAtom.getDataSize())
							throw new Exception(Base64.endsWith(29 * 39,"") + box + JSON.concat("", -12 - 37) + bsize + "" + parentAtom.getDataSize());
						else
						{
							// Every other nested box is kept whole by its type through
							// addHinfData, with payload length bsize - 8.
							int bufferLength = bsize - 8;
							byte[] hinfBytes = new byte[bufferLength];
							raf.read(hinfBytes, 0, bufferLength);
							pos += bufferLength;
							retatom.addHinfData(box, hinfBytes);
							if (box.equals(JSON.concat("", 829 / 198)))
							{
								BufferUtils.byteArrayToInt(hinfBytes);
								BufferUtils.byteArrayToInt(hinfBytes, 4);
							}
							else if (bufferLength == 4)
							{
								BufferUtils.byteArrayToInt(hinfBytes);
							}
							else if (bufferLength == 8)
							{
								BufferUtils.byteArrayToLong(hinfBytes, 0, 8);
							}
						}
					}
				}
				else if (atomType.equals(Base64.endsWith(851 / 225, "")))
				{
					// The whole child payload, tagSize - 8 bytes, is taken as the name, decoded
					// with the charset given here.
					int stringSize = tagSize - 8;
					byte[] stringbytes = new byte[stringSize];
					raf.read(stringbytes, 0, stringSize);
					retatom.setName(new String(stringbytes, Base64.endsWith(-43 + 106,"")));
				}
				else
				{
					// Unrecognized children are skipped by their payload length, relative to the
					// position just after their header.
					skipBytesLong(raf, tagSize - 8);
				}
			}
	
			// Repositioning from the saved payload start makes the method end exactly after the
			// parent atom. This holds even when a child loop stopped early or read past its
			// bounds.
			raf.seek(fileOffset);
			skipBytesLong(raf, parentAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}

	/**
	 * Parses a fragment atom: one child type goes to parseAtomtraf together with this moof and the
	 * container, and all others are skipped. Per-track results live in the moof's and the
	 * container's fragment track records, not in the return value alone.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mc) throws Exception
	{
		QTAtommoof retatom = null;
		try
		{
			retatom = new QTAtommoof(parentAtom);

			// The stored offset is the payload start. When a run gives an offset but no base
			// offset is set, parseAtomtraf subtracts 8 from it to reach the first byte of the moof
			// header.
			retatom.setMoofFileOffset(raf.getFilePointer());

			long parentAtomSize = parentAtom.getDataSize();
			long atomSize = 0;
			
			for (long ai = 0; ai < parentAtomSize; ai += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
					break;

				if (atom.isType(Base64.endsWith(43 * 21, "")))
				{
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(23 * 37, "")))
					parseAtomtraf(raf, atom, parseContext, retatom, mc);
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());

				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.endsWith(48 + 31, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}
	
	/**
	 * Builds a QTAtommfhd from the header alone and skips the whole payload, so no field inside
	 * the atom is decoded. The pointer ends just past the atom.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd retatom = null;
		try
		{
			retatom = new QTAtommfhd(parentAtom);
			
			byte[] buff = new byte[4];
			
			parentAtom.getDataSize();
			raf.seek(raf.getFilePointer());
			
			QTUtils.skipBytesLong(raf, parentAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}

	/**
	 * Parses one track fragment, feeding per-sample timing, sizes, sync points, composition
	 * offsets and chunks into the container-wide record for the track. The header child sets
	 * currentfd (this moof's record) and currentfmtd (the container's record), so it has to come
	 * before the run, dependency and extended-type children, which use them. Each handled child
	 * seeks back to its payload start and skips its data size, so partial reads never shift the
	 * next header.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext, QTAtommoof currentMoof, QTMediaContainer mc) throws Exception
	{
		QTAtomtraf retatom = null;
		try
		{
			retatom = new QTAtomtraf(parentAtom);
			
			byte[] buff = new byte[4];
			
			long parentAtomSize = parentAtom.getDataSize();
			long atomSize = 0;
			
			QTFragmentMfhdData currentfd = null;
			QTFragmentTrakData currentfmtd = null;

			QTAtomtrak trak = null;
			QTAtommdia mdia = null;
			QTAtomstbl stbl = null;
			
			for (long ai = 0; ai < parentAtomSize; ai += atomSize)
			{
				QTAtom atom =QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;

				// Saved after the header read so each branch can rewind to the payload start and
				// skip exactly the payload, however much it read.
				long atomFileOffset = raf.getFilePointer();

				if (atom.isType(JSON.concat("", 1140 / 167)))
				{
					raf.read(buff, 0, 4);
					
					// The first 4 bytes are a version byte followed by 24 flag bits. Only the last
					// three bytes form headerFlags.
					int headerFlags = BufferUtils.byteArrayToInt(buff, 1, 3);
		
					raf.read(buff, 0, 4);
					int trackId = BufferUtils.byteArrayToInt(buff, 0, 4);
	
					// Two records per track: currentfd belongs to this moof, and currentfmtd spans
					// the container and accumulates samples across every fragment.
					currentfd = currentMoof.getFragmentTrakData(trackId);
					currentfmtd = mc.getFragmentTrakData(trackId);
					// The container's running sample count becomes this fragment's first absolute
					// sample index. For example, after earlier fragments held 120 samples,
					// startSampleOffset is 120.
					currentfd.startSampleOffset = currentfmtd.getCurrentSample();
					
					// The track's media and sample-table atoms are looked up so runs can extend
					// the media's fragment duration and protection data can fall back to
					// track-level info.
					QTAtommoov moov = mc.getMoovAtom();
					if (moov != null)
					{
						trak = moov.getTrackById(trackId);
						if (trak != null)
						{
							mdia = trak.getMdiaAtom();
							stbl = mdia.getMinfAtom().getStblAtom();
						}
					}
					
					// Optional fields follow in fixed flag order: bit 1 an 8-byte base offset, bit
					// 2 a sample description index, bit 8 a default duration, bit 16 a default
					// size and bit 32 default flags. A missing field leaves whatever value
					// currentfd already holds.
					if ((headerFlags & 1) == 1)
					{
						byte[] buff8 = new byte[8];
						raf.read(buff8, 0, 8);
						currentfd.base_data_offset = BufferUtils.byteArrayToLong(buff8);
					}
	
					if ((headerFlags & 2) == 2)
					{
						raf.read(buff, 0, 4);
						currentfd.sample_description_index = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
	
					if ((headerFlags & 8) == 8)
					{
						raf.read(buff, 0, 4);
						currentfd.default_sample_duration = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
	
					if ((headerFlags & 16) == 16)
					{
						raf.read(buff, 0, 4);
						currentfd.default_sample_size = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
	
					if ((headerFlags & 32) == 32)
					{						
						raf.read(buff, 0, 4);
						currentfd.default_sample_flags = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
					raf.seek(atomFileOffset);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}		
				else if (atom.isType(Base64.endsWith(15 * 13, "")))
				{
					raf.read(buff, 0, 4);
					// runFlags uses the same version-plus-24-bit-flags layout as the header child.
					int runFlags = BufferUtils.byteArrayToInt(buff, 1, 3);
	
					int sampleCount = 0;
					int firstSampleFlags = 0;
					int firstSampleSize = 0;
					firstSampleFlags = 0;
	
					raf.read(buff, 0, 4);
					sampleCount = BufferUtils.byteArrayToInt(buff, 0, 4);
					// The container's sample counter moves on before the samples are recorded, so
					// the next fragment's header starts after this run.
					currentfmtd.incCurrentSample(sampleCount);
	
					// The value read under bit 1 lands in firstSampleSize, but below it is added
					// to the base offset to form the chunk's file offset.
					if ((runFlags & 1) == 1)
					{
						raf.read(buff, 0, 4);
						firstSampleSize = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
					
					// Under bit 4, flags are given for the first sample only. They replace the
					// default for index 0, unless per-sample flags (bit 1024) are also present and
					// override them.
					if ((runFlags & 4) == 4)
					{
						raf.read(buff, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(buff, 0, 4);
					}
					
					int sampleDuration = 0;
					int sampleSize = 0;
					int sampleFlags = 0;
					int sampleCTTS = 0;
					
					// Per-sample optional fields are read in this order when their bits are set:
					// duration (256), size (512), flags (1024) and composition offset (2048). Each
					// absent field falls back to the fragment default or to 0.
					for (int si = 0; si < sampleCount; si++)
					{
						sampleDuration = currentfd.default_sample_duration;
		
						if ((runFlags & 256) == 256)
						{
							raf.read(buff, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(buff, 0, 4);
						}
							
						// Every sample's duration is appended to the track's time table and, when
						// the track was found, added to the media's fragment duration.
						currentfmtd.addTimeToSample(sampleDuration);
						if (mdia != null)
							mdia.incFragDuration(sampleDuration);
						
						sampleSize = currentfd.default_sample_size;
						
						if ((runFlags & 512) == 512)
						{
							raf.read(buff, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(buff, 0, 4);
						}
						currentfmtd.addSampleSize(sampleSize);
						
						sampleFlags = currentfd.default_sample_flags;
						
						if ((si == 0) && (runFlags & 4) == 4)
							sampleFlags = firstSampleFlags;
							
						// After the flags are settled, bits 24-25 equal to 2 mark a sync sample.
						// Its absolute index is startSampleOffset + trunSampleOffset + si; for
						// example 120 + 30 + 5 = 155.
						if ((runFlags & 1024) == 1024)
						{							
							raf.read(buff, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(buff, 0, 4);
						}

						//SAMPLE_DEPENDENDS_NO_OTHERS 0x02000000
						if (((sampleFlags >> 24) & 0x3) == 0x02)
							currentfmtd.addSyncSample(currentfd.startSampleOffset+currentfd.trunSampleOffset+si);
						
						// Reset per sample so that a run without composition offsets still adds
						// one 0 entry per sample, keeping the composition table aligned with the
						// sample count.
						sampleCTTS = 0;
						
						if ((runFlags & 2048) == 2048)
						{
							raf.read(buff, 0, 4);
							sampleCTTS = BufferUtils.byteArrayToInt(buff, 0, 4);
						}
						currentfmtd.addCTTS(sampleCTTS);
					}
					
					// trunSampleOffset accumulates across several runs in the same track fragment,
					// so sync indices in a second run continue after the first.
					currentfd.trunSampleOffset += sampleCount;
						
					// Each run is recorded as one chunk of sampleCount samples that uses the
					// current sample description index.
					currentfmtd.addChunk(sampleCount, currentfd.sample_description_index);
					
					// Chunk offset is the base offset plus the run's offset field. If the run
					// gives an offset but the base is 0 or less, the moof header start (payload
					// offset - 8) is used. For example, a payload at 1008 and an offset of 120 put
					// the chunk at 1120. A sum of 0 or less adds no offset and sets doFileoffset
					// instead.
					long baseFileOffset = currentfd.base_data_offset;
					if (firstSampleSize > 0 && baseFileOffset <= 0)
						baseFileOffset = currentMoof.getMoofFileOffset()-8;
					
					if(baseFileOffset+firstSampleSize > 0)
					{
						currentfmtd.addChunkFileOffset(baseFileOffset+firstSampleSize);
					}
					else
						currentfd.doFileoffset = true;
						
					raf.seek(atomFileOffset);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(57 * 25, "")))
				{
					// Skips the 4 version and flag bytes. The rest of the payload is one byte per
					// sample.
					raf.read(buff, 0, 4);
	
					boolean doIndex = true;
					QTAtommoov moov = mc.getMoovAtom();
					if (moov != null)
					{
						// Indexing runs only for the track at list position trakId - 1 when it is
						// the movie's first video track, or when no movie atom or track is found.
						QTAtomtrak trak2 = moov.getTrak(currentfd.trakId - 1);
						if (trak2 != null)
							doIndex = trak2.equals(moov.getVideoTrack(0));
					}
					
					if (doIndex)										
					{
						int sampleCount = (int) atom.getDataSize() - 4;
						byte[] degData = new byte[sampleCount];
						raf.read(degData, 0, sampleCount);
						for (int i = 0; i < sampleCount; i++)
						{
							// Bits 4-5 of each byte equal to 2 mark a sync sample at
							// startSampleOffset + i; for example byte 0x20 gives (0x20 >> 4) & 3 =
							// 2.
							int sdType = (degData[i] >> 4) & 0x3;
							if (sdType == 0x2)
								currentfmtd.addSyncSample(currentfd.startSampleOffset + i);
						}
					}
					
					raf.seek(atomFileOffset);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(64 + 84, "")))
				{
					// Layout is a 16-byte extended type, a version byte and 3 flag bytes. Only a
					// match with UUID_FRAGBOX produces a sample index.
					byte[] extType = new byte[16];
					raf.read(extType, 0, extType.length);
					raf.read(buff, 0, 1);
		
					raf.read(buff, 0, 3);
					int playreadyFlags = BufferUtils.byteArrayToInt(buff, 0, 3);
					
					if (Arrays.equals(UUID_FRAGBOX, extType))
					{
						PlayReadySampleIndex currentDRMIndex = new PlayReadySampleIndex();
						
						currentDRMIndex.setFlags(playreadyFlags);
	
						// With flag bit 1, the fragment carries its own algorithm id (3 bytes), IV
						// size (1 byte) and 16-byte key id. Otherwise these values come from the
						// track's sample-table protection info when it exists.
						if ((playreadyFlags & 0x1) == 0x1)
						{
							raf.read(buff, 0, 3);
							int playreadyAlgorithmId = BufferUtils.byteArrayToInt(buff, 0, 3);
		
							raf.read(buff, 0, 1);
							int playreadeIvSize = BufferUtils.byteArrayToInt(buff, 0, 1);
							
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							raf.read(keyId, 0, keyId.length);
							
							currentDRMIndex.setAlgorithmID(playreadyAlgorithmId);
							currentDRMIndex.setIvSize(playreadeIvSize);
							currentDRMIndex.setKeyID(keyId);
							currentDRMIndex.setLocalKeyId(true);
						}
						else
						{
							if (stbl != null)
							{
								PlayReadyTrackInfo playReadyTrackInfo = stbl.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									currentDRMIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID()); 
									currentDRMIndex.setIvSize(playReadyTrackInfo.getIvSize());
									currentDRMIndex.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}
						}
						
						// After one more 4-byte field, the rest of the atom is recorded by
						// position and length instead of being read into memory.
						raf.read(buff, 0, 4);
						
						long indexDataOffset = raf.getFilePointer();
						
						// Remaining bytes are the data size minus what was consumed since the
						// payload start. With a local key that is 44 bytes, so data size 500 gives
						// 456; without one it is 24 bytes, giving 476.
						int indexDataSize =(int)(atom.getDataSize() - (indexDataOffset - atomFileOffset));

						currentDRMIndex.setFilePos(indexDataOffset);
						currentDRMIndex.setSize(indexDataSize);
	
						// The index is keyed by the fragment's first absolute sample. The
						// context's reference count is raised only when it is attached to a track.
						if (trak != null)
						{
							trak.addPlayReadyIndex(currentfd.startSampleOffset, currentDRMIndex);
							parseContext.incIndexRefCount();
						}
					}
					
					raf.seek(atomFileOffset);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());

				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 27 * 59) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return retatom;
	}
	
	/**
	 * Parses the movie atom: track children go through parseAtomtrak, user data through
	 * parseAtomudta, and an extended-type child can carry protection system data. Tracks of a kind
	 * the context excludes are still parsed, and parseAtomtrak has already registered them by id
	 * through putTrack.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov retatom = null;
		try
		{
			retatom = new QTAtommoov(parentAtom);

			long fileOffset = 0;
			long atomSize = 0;
			
			long parentAtomSize = parentAtom.getDataSize();
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				// Payload start, saved so the extended-type branch can rewind and skip the payload
				// exactly.
				fileOffset = raf.getFilePointer();

				if (atom.isType(Base64.endsWith(-4 - 23, "")))
				{
					QTAtomtrak trak = parseAtomtrak(raf, retatom, atom, parseContext);
					// An excluded audio or video track is replaced by null instead of being
					// dropped, so addTrak is still called once per track atom.
					if (trak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							retatom.addTrak(trak);
						else
							retatom.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							retatom.addTrak(trak);
						else
							retatom.addTrak(null);
					}
					else
						retatom.addTrak(trak);	
				}
				else if (atom.isType(Base64.endsWith(29 * 25, "")))
				{
					QTAtomudta udta = QTUtils.parseAtomudta(raf, atom, parseContext);
					retatom.setUdtaAtom(udta);
				}
				else if (atom.isType(JSON.concat("", -24 - 4)))
				{
					// Payload layout is a 16-byte extended type, 4 version and flag bytes, a
					// 16-byte system id, a 4-byte data length, then the data.
					byte[] extType = new byte[16];
					raf.read(extType, 0, extType.length);
					byte[] buff = new byte[4];
					raf.read(buff, 0, 4);
					if (Arrays.equals(extType, UUID_PROTECTIONBOX))
					{
						byte[] drmSystemID = new byte[16];
						raf.read(drmSystemID, 0, drmSystemID.length);
						raf.read(buff, 0, 4);
						int psshDataSize = BufferUtils.byteArrayToInt(buff, 0, 4);
						// A declared data length larger than the atom's payload is rejected before
						// any allocation.
						if (psshDataSize > atom.getDataSize())
							throw new Exception("pssh data size exceeds box size: " + psshDataSize + " " + atom.getDataSize());
						byte[] psshData = null;
						// A length of 0 leaves the extra data null.
						if (psshDataSize > 0)
						{
							psshData = new byte[psshDataSize];
							raf.read(psshData, 0, psshData.length);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						
						playReadyInfo.setSystemId(drmSystemID);
						playReadyInfo.setExtraData(psshData);
						
						retatom.setPlayReadyInfo(playReadyInfo);
					}
					
					raf.seek(fileOffset);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}

				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 47 * 51) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}
	
	/**
	 * Parses one track atom, dispatching the media, user-data, track-header and edit children to
	 * their parsers. The track-header branch fixes the track's id and index and registers it with
	 * the movie, so lookups by id work before parseAtommoov decides whether to keep the track.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader raf, QTAtommoov moov, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak retatom = null;
		try
		{
			retatom = new QTAtomtrak(parentAtom);

			byte[] buff = new byte[4];
			
			long atomSize = 0;
			
			long parentAtomSize = parentAtom.getDataSize();
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				if (atom.isType(Base64.endsWith(60 - 44, "")))
				{
					QTAtommdia mdia = QTUtils.parseAtommdia(raf, atom, parseContext);
					retatom.setMdiaAtom(mdia);
				}
				else if (atom.isType(JSON.concat("", 27 * 49)))
				{
					QTAtomudta udta = QTUtils.parseAtomudta(raf, atom, parseContext);
					retatom.setUdtaAtom(udta);
				}
				else if (atom.isType(JSON.concat("", 391 / 89)))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(raf, atom, parseContext);
					retatom.setTkhdAtom(tkhd);
					
					// The header's 32-bit track id is narrowed to int and used as the registry key
					// in moov.putTrack.
					int trackId = (int)tkhd.getTrackId();
					
					retatom.setTrackId(trackId);
					// Track indexes are handed out by the shared context in the order track
					// headers are parsed, so they follow file order across the whole movie.
					retatom.setTrackIndex(parseContext.getAndIncTrackIndex());
										
					moov.putTrack(trackId, retatom);
				}
				else if (atom.isType(Base64.endsWith(767 / 226, "")))
				{
					QTUtils.parseAtomedts(raf, atom, retatom, parseContext);
				}
				else
				{
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
	
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.endsWith(787 / 153, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}
	
	/**
	 * Reads edit list entries into parentTrak from the matching child and skips the other
	 * children. The finally block rewinds to the payload start and skips the whole payload, so the
	 * pointer ends just past the atom even when a read throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader raf, QTAtom parentAtom, QTAtomtrak parentTrak, QTParseContext parseContext) throws Exception
	{
		QTAtomedts retatom = null;
		long fileOffset = raf.getFilePointer();
		try
		{
			retatom = new QTAtomedts(parentAtom);
			
			byte[] buff = new byte[4];

			long parentAtomSize = parentAtom.getDataSize();
			
			long atomSize = 0;
			
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				if (atom.isType(Base64.endsWith(52 - 53, "")))
				{
					// A version byte and 3 flag bytes come before the entry count.
					raf.read(buff, 0, 1);
					int version = buff[0] & 0x0ff;
					
					raf.read(buff, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buff, 0, 3);
					
					raf.read(buff, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buff, 0, 4);
					
					// Each entry is read as three 4-byte fields: track duration, media time and
					// rate.
					for (int ei = 0; ei < entryCount; ei++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();
		
						raf.read(buff, 0, 4);
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(buff, 0, 4);
		
						raf.read(buff, 0, 4);
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(buff, 0, 4);
		
						// 16.16 fixed point
						raf.read(buff, 0, 4);
						// For example, a raw rate of 0x00010000 gives 65536 / 65536.0 = 1.0.
						editListEntry.mediaRate = BufferUtils.byteArrayToInt(buff, 0, 4) / 65536.0;
		
						parentTrak.addEditListEntry(editListEntry);
					}
				}
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());
	
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.endsWith(-16 - 8, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			raf.seek(fileOffset);
			QTUtils.skipBytesLong(raf, parentAtom.getDataSize());
		}
		return retatom;
	}
	
	/**
	 * Reads track header fields into a QTAtomtkhd. Version 1 or above uses 8-byte creation time,
	 * modification time and duration; version 0 uses 4-byte ones. The track id is 4 bytes in both.
	 * The finally block rewinds to the payload start and skips the payload whatever was read.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd retatom = null;

		long fileOffset = raf.getFilePointer();
		try
		{
			retatom = new QTAtomtkhd(parentAtom);
			
			byte[] buff = new byte[4];
			byte[] buff8 = new byte[8];
			
			// An empty payload skips every field read, and the atom keeps its constructed
			// defaults.
			long boxEndAt = 0 + parentAtom.getDataSize();
			
			if (0 < boxEndAt)
			{
				raf.read(buff, 0, 1);
				int version = buff[0] & 0x0ff;
				
				raf.read(buff, 0, 3);
				retatom.setFlags(BufferUtils.byteArrayToInt(buff, 0, 3));
		
				if (version > 0)
				{
					raf.read(buff8, 0, 8);
					retatom.setCreationTime(BufferUtils.byteArrayToLong(buff8, 0, 8));
					
					raf.read(buff8, 0, 8);
					retatom.setModificationTime(BufferUtils.byteArrayToLong(buff8, 0, 8));
						
					raf.read(buff, 0, 4);
					retatom.setTrackId(BufferUtils.byteArrayToLong(buff, 0, 4));
					
					raf.seek(raf.getFilePointer() + 4); // reserved 4 bytes
					
					raf.read(buff8, 0, 8);
					retatom.setDuration(BufferUtils.byteArrayToLong(buff8, 0, 8));
				}
				else
				{
					raf.read(buff, 0, 4);
					retatom.setCreationTime(BufferUtils.byteArrayToLong(buff, 0, 4));
					
					raf.read(buff, 0, 4);
					retatom.setModificationTime(BufferUtils.byteArrayToLong(buff, 0, 4));
						
					raf.read(buff, 0, 4);
					retatom.setTrackId(BufferUtils.byteArrayToLong(buff, 0, 4));
					
					raf.seek(raf.getFilePointer() + 4); // reserved 4 bytes
					
					raf.read(buff, 0, 4);
					retatom.setDuration(BufferUtils.byteArrayToLong(buff, 0, 4));
				}
		
				// The fields after the duration are laid out the same for both versions.
				raf.seek(raf.getFilePointer() + 8); // reserved 8 bytes
		
				raf.read(buff, 0, 2);
				retatom.setLayer(BufferUtils.byteArrayToInt(buff, 0, 2));
				
				raf.read(buff, 0, 2);
				retatom.setAlternateGroup(BufferUtils.byteArrayToInt(buff, 0, 2));
		
				raf.read(buff, 0, 2);
				retatom.setVolume(BufferUtils.byteArrayToInt(buff, 0, 2));
		
				raf.seek(raf.getFilePointer() + 2);
				
				// Nine 4-byte values are passed over to reach the width and height.
				raf.seek(raf.getFilePointer() + 9 * 4);			
		
				// width and height are 16.16 fixed point
				raf.read(buff, 0, 4);
				// Shifting right by 16 keeps the integer part. For example, 0x05000000 gives
				// 0x0500 = 1280.
				retatom.setTrackWidth(BufferUtils.byteArrayToLong(buff, 0, 4) >> 16);
				
				raf.read(buff, 0, 4);
				retatom.setTrackHeight(BufferUtils.byteArrayToLong(buff, 0, 4) >> 16);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			raf.seek(fileOffset);
			QTUtils.skipBytesLong(raf, parentAtom.getDataSize());
		}
			
		return retatom;
	}
	
	/**
	 * Parses a media atom: the first matched child gives timescale, duration and language, the
	 * second gives the subtype string, and the third is parsed by parseAtomminf. Both header
	 * branches rewind to their payload start and skip the payload.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia retatom = null;
		try
		{
			retatom = new QTAtommdia(parentAtom);

			byte[] buff = new byte[4];

			long atomSize = 0;
			
			long parentAtomSize = parentAtom.getDataSize();
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				if (atom.isType(JSON.concat("", 117 + 42)))
				{
					// Saved so the branch can rewind and skip the payload, since only a prefix of
					// it is read.
					long boxStartAt = raf.getFilePointer();
					
					raf.read(buff, 0, 1);
					// buff[0] is the version number, then 3 bytes for
					// the boolean flags
					int version = buff[0] & 0x0ff;
					raf.seek(raf.getFilePointer() + 3);
					if (version == 1)
						raf.seek(raf.getFilePointer() + 16); // 64 bit versions of creation and modification times
					else
						raf.seek(raf.getFilePointer() + 8); // 32 bit versions of creation and modification times
					// For version 0 the timescale sits 1 + 3 + 8 = 12 bytes into the payload; for
					// version 1 it sits 1 + 3 + 16 = 20 bytes in.
					raf.read(buff, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(buff, 0, 4);
					long duration = 0;
					
					if (version == 1)
					{
						byte[] buff8 = new byte[8];
						raf.read(buff8, 0, 8);
						duration = BufferUtils.byteArrayToLong(buff8, 0, 8);
					}
					else
					{
						raf.read(buff, 0, 4);
						duration = BufferUtils.byteArrayToLong(buff, 0, 4);
					}
					
					retatom.setTimescale(timescale);
					retatom.setDuration(duration);
		
					// The 2-byte language value is stored exactly as read, with no unpacking.
					raf.read(buff, 0, 2);
					int language = BufferUtils.byteArrayToInt(buff, 0, 2);
					retatom.setLanguage(language);
					
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(1290 / 186, "")))
				{
					long boxStartAt = raf.getFilePointer();
					// The subtype starts 8 bytes into the payload, after the version, the flags
					// and a 4-byte field.
					raf.seek(raf.getFilePointer() + 8);
					raf.read(buff, 0, 4);
					String subType = new String(buff, Base64.endsWith(56 - 18, ""));
					retatom.setSubType(subType);
		
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(120 + 11, "")))
				{
					QTAtomminf minf = QTUtils.parseAtomminf(raf, atom, parseContext);
					retatom.setMinfAtom(minf);
				}
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());
	
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 674 / 167) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return retatom;
	}
	
	/**
	 * Builds a QTAtomminf whose stored type steers how parseAtomstbl decodes sample descriptions.
	 * Both passes advance by each child's total size from the same payload start.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader raf, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf retatom = null;
		try
		{
			retatom = new QTAtomminf(parentAtom);

			long atomSize = 0;
			long boxStartAt = raf.getFilePointer();
			
			// first pass determines the media type, second pass parses the sample table with it
			long parentAtomSize = parentAtom.getDataSize();
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				// Each recognized header child sets the type, so if several appear the last one in
				// file order wins.
				if (atom.isType(Base64.endsWith(1717 / 249, "")))
				{
					retatom.setMinfType(Base64.endsWith(666 / 133, ""));
				}
				else if (atom.isType(JSON.concat("", 48 - -16)))
				{
					retatom.setMinfType(Base64.endsWith(-37 - 28, ""));
				}
				else if (atom.isType(JSON.concat("", 920 / 227)))
				{
					retatom.setMinfType(JSON.concat("", 49 * 19));
				}
				else if (atom.isType(JSON.concat("", 23 * 17)))
				{
					retatom.setMinfType(JSON.concat("", 294 / 93));
				}
				else if (atom.isType(JSON.concat("", 888 / 183)))
				{
					retatom.setMinfType(JSON.concat("", 34 - -63));
				}
				// In the first pass every child, recognized or not, is skipped by its payload
				// size, since only its type matters here.
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.endsWith(45 * 21, "") + atomSize);
			}
	
			// Rewinds to the first child so the second pass sees every child again, now with the
			// media type known.
			raf.seek(boxStartAt);
			for (long ai = 0; ai < parentAtomSize; ai += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				if (atom.isType(JSON.concat("", 1582 / 253)))
				{
					QTAtomstbl stbl = QTUtils.parseAtomstbl(raf, atom, retatom.getMinfType(), parseContext);
					retatom.setStblAtom(stbl);
				}
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());
	
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 1506 / 218) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	
		return retatom;
	}
	
	/**
	 * Parses a sample table. Each table child is validated, then either read fully into a direct
	 * buffer or wrapped in a paged buffer that reads from the context's index file on demand.
	 * Paging is used only when an index file exists and the table is larger than the index buffer
	 * size; each paged buffer raises the context's reference count. Every branch rewinds to its
	 * payload start and skips the payload, keeping the outer loop aligned.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader raf, QTAtom parentAtom, String mediaType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl retatom = null;

		try
		{
			retatom = new QTAtomstbl(parentAtom);
			
			byte[] buff = new byte[4];
			byte[] buff8 = new byte[8];
	
			long parentAtomSize = parentAtom.getDataSize();
			long atomSize = 0;
			
			for (long i = 0; i < parentAtomSize; i += atomSize)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				
				if (atom == null)
					break;
				
				if (atom.isType(Base64.endsWith(307 / 97, "")))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4); // version and flags
		
					raf.read(buff, 0, 4);
					// Entries are 8 bytes, each holding two 4-byte ints. For example, 1000 entries
					// make an 8000-byte table.
					int entryCount = BufferUtils.byteArrayToInt(buff);
					if (entryCount > 0)
					{
						int entrySize = 8;
						int tableSize = entryCount * entrySize;
						IFastIntBuffer indexBuffer;
						// A negative size catches int overflow of entryCount * entrySize. Any
						// table larger than the whole sample-table payload is also treated as
						// corrupt.
						if (tableSize < 0 || tableSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 55 * 39) + atom + Base64.endsWith(37 + 98, "") + tableSize + "" + parentAtom.getDataSize());
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int indexFileBufferSize = parseContext.getIndexBufferSize();
						// large tables are read on demand from the index file
						if (indexFile == null || tableSize <= indexFileBufferSize)
						{
							// Small tables, or any table when no index file exists, are copied
							// into memory right after the entry count.
							indexBuffer = new FastIntDirect();
							indexBuffer.setName(mediaType+Base64.endsWith(1093 / 219, ""));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize/2);
							byte[] indexBytes = new byte[tableSize];
							raf.read(indexBytes, 0, indexBytes.length);
							indexBuffer.setData(indexBytes);
						}
						else
						{
							indexBuffer = new FastIntBuffer();
							indexBuffer.setName(mediaType+JSON.concat("", -23 - -41));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize/2);
							indexBuffer.setBufferSize(indexFileBufferSize);
							indexBuffer.setRandomAccessReader(indexFile);
							// A paged buffer gets raf's current position, the start of the table,
							// as its offset in the index file, so the index file is addressed with
							// raf's positions.
							indexBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
							indexBuffer.setTotalSize(tableSize);
							indexBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						retatom.setTimeToSample(indexBuffer);
					}
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(81 + 84, "")))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4); // version and flags
		
					raf.read(buff, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buff);
					// A count of 0 is replaced by one derived from the payload, (dataSize - 8) /
					// 4; for example, data size 48 gives 10 entries.
					if(entryCount == 0)
						entryCount = (int) ((atom.getDataSize() - 8) / 4);

					if(entryCount > 0)
					{
						int entrySize = 4;
						int tableSize = entryCount * entrySize;
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int indexFileBufferSize = parseContext.getIndexBufferSize();
						if (tableSize < 0 || tableSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 55 * 45) + atom + JSON.concat("", 47 * 21) + tableSize + "" + parentAtom.getDataSize());
						IFastLongBuffer indexBuffer;
						if (indexFile == null || tableSize <= indexFileBufferSize)
						{
							indexBuffer = new FastLongDirect();
							indexBuffer.setName(mediaType+JSON.concat("", 35 * 47));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize);
							byte[] indexBytes = new byte[tableSize];
							raf.read(indexBytes, 0, indexBytes.length);
							indexBuffer.setData(indexBytes);
						}
						else
						{
							indexBuffer = new FastLongBuffer();
							indexBuffer.setName(mediaType+JSON.concat("", 39 - 18));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize);
							indexBuffer.setBufferSize(indexFileBufferSize);
							indexBuffer.setRandomAccessReader(indexFile);
							indexBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
							indexBuffer.setTotalSize(tableSize);
							indexBuffer.allocateBuffer();
							// Unlike the other paged tables, this one also calls generateIndex
							// after allocation.
							indexBuffer.generateIndex();
							parseContext.incIndexRefCount();
						}
						retatom.setSyncSamples(indexBuffer);
					}				
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(JSON.concat("", 46 - 28)))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4);
					// Entries are 12 bytes, each holding three 4-byte ints, and are passed to
					// setSampleToChunk.
					int entrySize = 12;
		
					raf.read(buff, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buff);
		
					if (entryCount > 0)
					{
						int tableSize = entryCount * entrySize;
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int indexFileBufferSize = parseContext.getIndexBufferSize();
						if (tableSize < 0 || tableSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 51 * 21) + atom + JSON.concat("", 7 - 48) + tableSize + "" + parentAtom.getDataSize());
						IFastIntBuffer indexBuffer;
						if (indexFile == null || tableSize <= indexFileBufferSize)
						{
							indexBuffer = new FastIntDirect();
							indexBuffer.setName(mediaType+Base64.endsWith(588 / 166, ""));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize/3);
							byte[] indexBytes = new byte[tableSize];
							raf.read(indexBytes, 0, indexBytes.length);
							indexBuffer.setData(indexBytes);
						}
						else
						{
							indexBuffer = new FastIntBuffer();
							indexBuffer.setName(mediaType+JSON.concat("", 80 + 38));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize/3);
							indexBuffer.setBufferSize(indexFileBufferSize);
							indexBuffer.setRandomAccessReader(indexFile);
							indexBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
							indexBuffer.setTotalSize(tableSize);
							indexBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						retatom.setSampleToChunk(indexBuffer);
					}
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(17 * 51, "")))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4); // version and flags
		
					raf.read(buff, 0, 4);
					// A nonzero value is stored as the size for all samples, and no per-sample
					// table is read.
					int sampleSize = BufferUtils.byteArrayToInt(buff);
		
					// a non zero value means all samples have the same size
					if (sampleSize != 0)
					{
						retatom.setSampleSize(sampleSize);
					}
					else
					{
						raf.read(buff, 0, 4);
						int entryCount = BufferUtils.byteArrayToInt(buff);
		
						int entrySize = 4;
						int tableSize = entryCount * entrySize;
						// The bounds check runs before the count test, so a negative count fails
						// here through a negative table size.
						if (tableSize < 0 || tableSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 1009 / 205) + atom + JSON.concat("", 43 * 49) + tableSize + "" + parentAtom.getDataSize());
						if (entryCount > 0)
						{
							IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
							int indexFileBufferSize = parseContext.getIndexBufferSize();
							
							IFastIntBuffer indexBuffer;
							if (indexFile == null || tableSize <= indexFileBufferSize)
							{				
								indexBuffer = new FastIntDirect();
								indexBuffer.setName(mediaType+Base64.endsWith(108 + 64, ""));
								indexBuffer.setEntrySize(entrySize);
								indexBuffer.setDataSize(entrySize);
								byte[] indexBytes = new byte[tableSize];
								raf.read(indexBytes, 0, indexBytes.length);
								indexBuffer.setData(indexBytes);
							}
							else
							{
								indexBuffer = new FastIntBuffer();
								indexBuffer.setName(mediaType+JSON.concat("", 31 + 86));
								indexBuffer.setEntrySize(entrySize);
								indexBuffer.setDataSize(entrySize);
								indexBuffer.setBufferSize(indexFileBufferSize);
								indexBuffer.setRandomAccessReader(indexFile);
								indexBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
								indexBuffer.setTotalSize(tableSize);
								indexBuffer.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							retatom.setSampleSizes(indexBuffer);
							// The sample count is set only when a per-sample size table was built.
							retatom.setSampleCount(entryCount);
						}
					}
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(92 + 29, "")) || atom.isType(Base64.endsWith(-48 - 20, "")))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4); // version and flags
		
					raf.read(buff, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buff);
		
					int entrySize = 4;
					// The second accepted type uses 8-byte offsets. For example, 500 chunks make a
					// 4000-byte table instead of 2000.
					if(atom.isType(JSON.concat("", 119 + 70)))
						entrySize = 8;
					if (entryCount > 0)
					{				
						int tableSize = entryCount * entrySize;
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int minIndexFileSize = parseContext.getIndexBufferSize();
						if (tableSize < 0 || tableSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 59 - -4) + atom + JSON.concat("", 720 / 117) + tableSize + "" + parentAtom.getDataSize());
						IFastLongBuffer indexBuffer;
						if (indexFile == null || tableSize <= minIndexFileSize)
						{
							indexBuffer = new FastLongDirect();
							indexBuffer.setName(mediaType+JSON.concat("", 29 + 61));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize);
							byte[] indexBytes = new byte[tableSize];
							raf.read(indexBytes, 0, indexBytes.length);
							indexBuffer.setData(indexBytes);	
						}
						else
						{
							indexBuffer = new FastLongBuffer();
							indexBuffer.setName(mediaType+JSON.concat("", 5 * 51));
							indexBuffer.setEntrySize(entrySize);
							indexBuffer.setDataSize(entrySize);
							indexBuffer.setBufferSize(minIndexFileSize);
							indexBuffer.setRandomAccessReader(indexFile);
							indexBuffer.setRandomAccessReaderStartPos(raf.getFilePointer());
							indexBuffer.setTotalSize(tableSize);
							indexBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						retatom.setChunkOffsets(indexBuffer);
					}
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(Base64.endsWith(61 * 53, "")))
				{
					long boxStartAt = raf.getFilePointer();
					
					raf.seek(raf.getFilePointer() + 4); // version and flags
					
					raf.read(buff, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buff);
					
					// Walks the sample description entries. boxAt counts bytes consumed within the
					// current entry, including its 8-byte header, and is compared against
					// codecDataSize to find leftover room for child boxes.
					for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
					{
						int boxAt = 0;
						
						raf.read(buff, 0, 4);
						boxAt += 4;
						int codecDataSize = BufferUtils.byteArrayToInt(buff);
		
						raf.read(buff, 0, 4);
						boxAt += 4;
						String dataFormat = new String(buff, Base64.endsWith(29 * 47, ""));
						retatom.addDataType(dataFormat);
						
						// Position just after the entry header; the end of the entry is computed
						// from it as codecDataOffset + codecDataSize - 8.
						long codecDataOffset = raf.getFilePointer();
		
						AVCCData avcCData = null;
						ESDSData esdsData = null;
						
						// For this format, fixed text fields are read in order into a QTTX3GData,
						// followed by an optional font table when at least 8 bytes of the entry
						// remain.
						if (dataFormat.equals(JSON.concat("", 47 + 48)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							
							raf.read(buff, 0, 4);
							boxAt += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(buff, 0, 4);
							
							raf.read(buff, 0, 2);
							boxAt += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(buff, 0, 2);
							
							raf.read(buff, 0, 2);
							boxAt += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(buff, 0, 2);
							
							raf.read(buff, 0, 4);
							boxAt += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(buff, 0, 4);
							
							raf.read(buff, 0, 1);
							boxAt++;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(buff, 0, 1);
							
							raf.read(buff, 0, 1);
							boxAt++;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(buff, 0, 1);
							
							raf.read(buff, 0, 4);
							boxAt += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(buff, 0, 4);
							
							for (int ti = 0; ti < tx3gData.textBox.length; ti++)
							{
								raf.read(buff, 0, 2);
								boxAt += 2;
								tx3gData.textBox[ti] = BufferUtils.byteArrayToInt(buff, 0, 2);
							}
							
							raf.read(buff, 0, 2);
							boxAt += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(buff, 0, 2);
							
							raf.read(buff, 0, 2);
							boxAt += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(buff, 0, 2);
							
							raf.read(buff, 0, 2);
							boxAt += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(buff, 0, 2);
							
							raf.read(buff, 0, 1);
							boxAt++;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(buff, 0, 1);
							
							raf.read(buff, 0, 1);
							boxAt++;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(buff, 0, 1);
							
							raf.read(buff, 0, 4);
							boxAt += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(buff, 0, 4);
							
							// optional font table
							if (codecDataSize - boxAt >= 8)
							{
								raf.read(buff, 0, 4);
								boxAt += 4;
								BufferUtils.byteArrayToInt(buff);
								
								raf.read(buff, 0, 4);
								boxAt += 4;
								new String(buff, JSON.concat("", 113 - 16));
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								// Each font record is a 2-byte id, a 1-byte name length and the
								// name. A failure in one record is logged and the loop moves on to
								// the next font.
								int fontCount = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								for (int fi = 0; fi < fontCount; fi++)
								{
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										
										raf.read(buff, 0, 2);
										boxAt += 2;
										font.fontId = BufferUtils.byteArrayToInt(buff, 0, 2);
										
										raf.read(buff, 0, 1);
										boxAt++;
										int fontNameLength = BufferUtils.byteArrayToInt(buff, 0, 1);
										
										byte[] fontNameBytes = new byte[fontNameLength];
										raf.read(fontNameBytes, 0, fontNameLength);
										font.fontName = new String(fontNameBytes, JSON.concat("", 116 + 20));
										
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.endsWith(377 / 54, "") + parseContext.getClientId() + Base64.endsWith(93 + 88, "") + e.toString());
									}
								}
							}
							retatom.setTX3GData(tx3gData);
						}
						
						// The labeled block lets the child-box loops stop at once with break
						// codecBlock when an entry has no room for another child header.
						codecBlock:
						{
							if (mediaType.equals(Base64.endsWith(17 - 31, "")))
							{
								// In this branch, 24 fixed bytes are skipped, then width, height,
								// two 16.16 resolutions (integer parts kept), 4 skipped bytes and
								// a frame count are read.
								raf.seek(raf.getFilePointer() + 24);
								boxAt += 24;
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int frameWidth = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int frameHeight = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 4);
								boxAt += 4;
								int horizontalResolution = BufferUtils.byteArrayToInt(buff, 0, 4) >> 16;
								
								raf.read(buff, 0, 4);
								boxAt += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(buff, 0, 4) >> 16;
								
								raf.seek(raf.getFilePointer() + 4);
								boxAt += 4;
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int framesPerSample = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								// Display size starts equal to the frame size and is replaced
								// later only if the decoded codec configuration gives positive
								// dimensions.
								retatom.setFrameWidth(frameWidth);
								retatom.setFrameHeight(frameHeight);
								retatom.setDisplayWidth(frameWidth);
								retatom.setDisplayHeight(frameHeight);
								retatom.setHorizontalResolution(horizontalResolution);
								retatom.setVerticalResolution(verticalResolution);
								retatom.setFramesPerSample(framesPerSample);
								
								// Another 36 bytes are skipped, after which the remaining bytes of
								// the entry are scanned as child boxes.
								raf.seek(raf.getFilePointer() + 32);
								boxAt += 32;
								
								raf.seek(raf.getFilePointer() + 4);
								boxAt += 4;
								
								int childCount = 0;
								int childSize;
								String childType;
								do
								{
									// Fewer than 8 bytes left in the entry cannot hold a child
									// header. The whole block is left, skipping the warning logged
									// after the loop.
									if (codecDataSize - boxAt < 8)
										break codecBlock;
									
									raf.read(buff, 0, 4);
									boxAt += 4;
									childSize = BufferUtils.byteArrayToInt(buff);
									
									raf.read(buff, 0, 4);
									boxAt += 4;
									childType = new String(buff, Base64.endsWith(19 * 13, ""));
									
									long childStartAt = raf.getFilePointer();
									
									// A warning is logged once, at the 100th child. The loop
									// itself has no child limit.
									if (++childCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(39 * 39, "") + raf.getPath() + JSON.concat("", 22 + 16) + childType + "" + childCount + Base64.endsWith(1385 / 202, "") + mediaType);
									
									if (childType.equals(Base64.endsWith(57 * 53, "")))
									{
										long avccStartAt = raf.getFilePointer();
										if (childSize < 0 || childSize > parentAtom.getDataSize())
											throw new Exception(Base64.endsWith(50 - 44, "") + childType + Base64.endsWith(17 * 49, "") + childSize + "" + parentAtom.getDataSize());
										
										// The whole child payload is kept as raw bytes; then the
										// reader rewinds to read profile, compatibility and level
										// from payload bytes 1 to 3.
										byte[] avccBytes = new byte[childSize - 8];
										raf.read(avccBytes, 0, childSize - 8);
										
										// skip the configuration version byte
										raf.seek(avccStartAt + 1);
										
										raf.read(buff, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(buff, 0, 1);
				
										raf.read(buff, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(buff, 0, 1);
				
										raf.read(buff, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(buff, 0, 1);
										
										avcCData = new AVCCData();
										avcCData.setAvccBytes(avccBytes);
										avcCData.setAvcLevel(avcLevel);
										avcCData.setAvcProfile(avcProfile);
										avcCData.setAvcProfileCompat(avcProfileCompat);
										
										try
										{
											// H264Utils.decodeAVCC may supply a frame rate and
											// display size. Only positive values replace the ones
											// already set, and a decoding exception is ignored,
											// leaving the earlier values.
											if(avccBytes != null)
											{
												H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avccBytes, 0);
												if(h264CodecConfigInfo != null)
												{
													if(h264CodecConfigInfo.frameRate > 0)
														retatom.setFrameRate(h264CodecConfigInfo.frameRate);
													if(h264CodecConfigInfo.displayWidth > 0 && h264CodecConfigInfo.displayHeight > 0)
													{
														retatom.setDisplayWidth(h264CodecConfigInfo.displayWidth);
														retatom.setDisplayHeight(h264CodecConfigInfo.displayHeight);
													}
												}
											}
										}
										catch(Exception e)
										{
											
										}
									}
									else if (childType.equals(JSON.concat("", 37 * 63)))
									{
										// A QTAtom is built for this child with its header 8 bytes
										// before the current position, so parseAtomsinf sees a
										// normal atom.
										QTAtom sinfAtom = new QTAtom(childType, raf.getFilePointer() - 8, childSize, 8);
										QTAtomsinf sinf = parseAtomsinf(raf, sinfAtom, mediaType, parseContext);
										retatom.setSinfAtom(sinf);
									}
									
									// Each child is skipped from its own payload start by
									// childSize - 8, so a parser that read less or more cannot
									// misalign the next header.
									raf.seek(childStartAt + childSize - 8);
									boxAt += childSize - 8;
								}
								while ((childSize - 8) > 0);
								// The loop only gets here after a child whose size is 8 or less;
								// running out of room leaves through break codecBlock instead.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", 406 / 81) + raf.getPath() + JSON.concat("", 71 + 125) + mediaType + "" + childType);
							}
							else if (mediaType.equals(Base64.endsWith(33 - 24, "")))
							{
								// In this branch, 8 bytes are skipped, then a 2-byte sound
								// version, 6 skipped bytes, channel count, three discarded fields
								// and the sample rate.
								raf.seek(raf.getFilePointer() + 8);
								boxAt += 8;
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int soundVersion = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.seek(raf.getFilePointer() + 6);
								boxAt += 6;
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int channels = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								BufferUtils.byteArrayToInt(buff, 0, 2);
								
								raf.read(buff, 0, 2);
								boxAt += 2;
								int sampleRate = BufferUtils.byteArrayToInt(buff, 0, 2);
								
								// The rate's 2-byte fractional part is read and dropped, so only
								// the integer rate is kept.
								raf.read(buff, 0, 2);
								boxAt += 2;
								
								// Version 1 adds 16 extension bytes, all skipped. Version 2 adds a
								// 36-byte extension whose 4-byte channel count replaces the
								// earlier one.
								if (soundVersion == 1)
								{
									raf.seek(raf.getFilePointer() + 16);
									boxAt += 16;
								}
								else if (soundVersion == 2)
								{
									int extAt = 0;
									int extSize = 36;
									
									raf.seek(raf.getFilePointer() + 4);
									extAt += 4;
									boxAt += 4;
									
									raf.read(buff8, 0, 8);
									extAt += 8;
									boxAt += 8;
									Double.longBitsToDouble(BufferUtils.byteArrayToLong(buff8, 0, 8));
									
									raf.read(buff, 0, 4);
									extAt += 4;
									boxAt += 4;
									channels = BufferUtils.byteArrayToInt(buff, 0, 4);
									
									// After 16 of the 36 bytes are read, the remaining 36 - 16 =
									// 20 are skipped to reach the child boxes.
									raf.seek(raf.getFilePointer() + extSize - extAt);
									boxAt += extSize - extAt;
								}
								
								retatom.setAudioChannels(channels);
								retatom.setSampleRate(sampleRate);
								
								int childCount = 0;
								String childType;
								int childSize;
								do
								{
									if (codecDataSize - boxAt < 8)
										break codecBlock;
									
									raf.read(buff, 0, 4);
									boxAt += 4;
									childSize = BufferUtils.byteArrayToInt(buff);
									
									raf.read(buff, 0, 4);
									boxAt += 4;
									childType = new String(buff, Base64.endsWith(5 * 63, ""));
									
									long childStartAt = raf.getFilePointer();
									
									if (++childCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(104 - 4, "") + raf.getPath() + Base64.endsWith(-66 - 48, "") + childType + "" + childCount + Base64.endsWith(49 - 17, "") + mediaType);
									
									if (childType.equals(JSON.concat("", 1261 / 201)))
									{
										// MP4Utils.readEsdsData reads from the child payload. Its
										// result is added to the sample table only for the media
										// type tested after the block.
										esdsData = MP4Utils.readEsdsData(raf);
									}
									else if (childType.equals(Base64.endsWith(-28 - -44, "")))
									{
										// Both this and the next type store the whole child
										// payload as raw bytes, via setDAC3Data and setDEC3Data.
										byte[] dac3bytes = new byte[childSize - 8];
										raf.read(dac3bytes, 0, childSize - 8);
										retatom.setDAC3Data(dac3bytes);
									}
									else if (childType.equals(Base64.endsWith(11 * 11, "")))
									{
										byte[] dec3bytes = new byte[childSize - 8];
										raf.read(dec3bytes, 0, childSize - 8);
										retatom.setDEC3Data(dec3bytes);
									}
									else if (childType.equals(JSON.concat("", 33 * 11)))
									{
										// This child is a wrapper: its nested boxes are scanned
										// with the same three handlers. Each nested box is skipped
										// from its payload start by nestedSize - 8, and the scan
										// stops on a box of 8 bytes or less, or when under 8 bytes
										// of the wrapper remain.
										int nestedAt = 0;
										int nestedSize;
										do
										{
											if (childSize - nestedAt < 8)
												break;
											
											raf.read(buff, 0, 4);
											nestedAt += 4;
											nestedSize = BufferUtils.byteArrayToInt(buff);
											
											raf.read(buff, 0, 4);
											nestedAt += 4;
											String nestedType = new String(buff, JSON.concat("", 116 + 7));
											
											long nestedStartAt = raf.getFilePointer();
											
											if (nestedType.equals(Base64.endsWith(55 * 7, "")))
												esdsData = MP4Utils.readEsdsData(raf);
											else if (nestedType.equals(Base64.endsWith(150 / 39, "")))
											{
												byte[] dac3bytes = new byte[nestedSize - 8];
												raf.read(dac3bytes, 0, nestedSize - 8);
												retatom.setDAC3Data(dac3bytes);
											}
											else if (nestedType.equals(Base64.endsWith(27 * 57, "")))
											{
												byte[] dec3bytes = new byte[nestedSize - 8];
												raf.read(dec3bytes, 0, nestedSize - 8);
												retatom.setDEC3Data(dec3bytes);
											}
											
											raf.seek(nestedStartAt + nestedSize - 8);
											nestedAt += nestedSize - 8;
										}
										while ((nestedSize - 8) > 0);
									}
									else if (childType.equals(Base64.endsWith(7 + 68, "")))
									{
										QTAtom sinfAtom = new QTAtom(childType, raf.getFilePointer() - 8, childSize, 8);
										QTAtomsinf sinf = parseAtomsinf(raf, sinfAtom, mediaType, parseContext);
										retatom.setSinfAtom(sinf);
									}
									
									raf.seek(childStartAt + childSize - 8);
									boxAt += childSize - 8;
								}
								while ((childSize - 8) > 0);
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(465 / 152, "") + raf.getPath() + JSON.concat("", 169 / 38) + mediaType + "" + childType);
							}
						}
						
						// Each entry adds one codec record for the matching media type, even when
						// no configuration child was found and the record is null.
						if (mediaType.equals(Base64.endsWith(-26 - -10, "")))
							retatom.addAVCCData(avcCData);
						if (mediaType.equals(JSON.concat("", 114 - 106)))
							retatom.addESDSData(esdsData);
						
						// Seeking to the computed entry end, not to the read position, keeps
						// entries aligned whatever the codec branches consumed.
						raf.seek(codecDataOffset + codecDataSize - 8);
						// An entry of 8 bytes or less has no payload to advance by, so the
						// remaining entries are abandoned after a warning.
						if (codecDataSize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.endsWith(3 - -55, "") + raf.getPath() + JSON.concat("", 750 / 161));
							break;
						}
					}
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(JSON.concat("", 29 * 43)))
				{
					long boxStartAt = raf.getFilePointer();
					
					// The payload length minus 8 is read from the payload start into a direct
					// buffer of 8-byte entries holding 4-byte values. This table is never paged,
					// whatever the index file settings.
					int tableSize = (int) atom.getDataSize() - 8;
					if (tableSize < 0 || tableSize > parentAtom.getDataSize())
						throw new Exception(JSON.concat("", -31 - 56) + atom + JSON.concat("", 37 - -56) + tableSize + "" + parentAtom.getDataSize());
					
					byte[] indexBytes = new byte[tableSize];
					raf.read(indexBytes, 0, indexBytes.length);
					
					IFastIntBuffer indexBuffer = new FastIntDirect();
					indexBuffer.setData(indexBytes);
					indexBuffer.setEntrySize(8);
					indexBuffer.setDataSize(4);
					retatom.setCttsValues(indexBuffer);
					
					raf.seek(boxStartAt);
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else
					QTUtils.skipBytesLong(raf, atom.getDataSize());
					
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.endsWith(13 + 121, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	
		return retatom;
	}
	
	/**
	 * Scans protection scheme children and collects a PlayReadyTrackInfo, created only when a data
	 * type or key data is found. The info is attached to the returned atom only in that case.
	 * Every child is skipped from its header start by its total size, so partial reads never
	 * misalign the scan.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader raf, QTAtom atomsinf, String mediaType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf retatom = null;
	
		try
		{
			retatom = new QTAtomsinf(atomsinf);
			long boxStartAt = raf.getFilePointer();
			
			long sinfSize = atomsinf.getDataSize();
			
			long boxSize = 0;
			
			byte[] buff = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			for (long i = 0; i < sinfSize; i += boxSize)
			{
				boxStartAt = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);

				if (atom == null)
					break;
				
				// The size check runs before any branch, so a size of 0 or less fails before the
				// child is used.
				boxSize = atom.getSize();
				if (boxSize <= 0)
					throw new Exception(Base64.endsWith(3 * 21, "") + boxSize);

				if (atom.isType(JSON.concat("", 62 + 43)))
				{
					// Only payloads of 4 bytes or less fit buff and are read as a string, using
					// the platform default charset. Larger payloads are left to the skip at the
					// end of the loop.
					if (atom.getDataSize() <= 4)
					{
						raf.read(buff, 0, (int)atom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(buff,0,(int)atom.getDataSize());
						}
						catch (Exception e){}
						
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (atom.isType(Base64.endsWith(19 - -14, "")))
				{
					QTUtils.skipBytesLong(raf, atom.getDataSize());
				}
				else if (atom.isType(JSON.concat("", 6 + 123)))
				{
					// Only the first child inside this container is examined; any further children
					// are passed over by the outer skip.
					QTAtom childAtom = QTUtils.readAtomHeader(raf);
				       
					if (childAtom == null)
						break;

					if (childAtom.isType(JSON.concat("", 45 - 44)))
					{
						byte[] extType = new byte[16]; 
						raf.read(extType, 0, extType.length);

						raf.read(buff, 0, 4);

						// On a match with UUID_TRACKBOX, after 4 more bytes are consumed, a 3-byte
						// algorithm id, a 1-byte IV size and the 16-byte key id follow.
						if (Arrays.equals(UUID_TRACKBOX, extType))
						{
							raf.read(buff, 0, 3);
							int playreadyAlgorithmId = BufferUtils.byteArrayToInt(buff, 0, 3);

							raf.read(buff, 0, 1);
							int playreadeIvSize = BufferUtils.byteArrayToInt(buff, 0, 1);
				       
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							raf.read(keyId, 0, keyId.length);
							
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							
							playReadyTrackInfo.setAlgorithmID(playreadyAlgorithmId);
							playReadyTrackInfo.setIvSize(playreadeIvSize);
							playReadyTrackInfo.setKeyID(keyId);
						}
					}

				}
				
				// boxStartAt is the header start, so skipping the total size boxSize lands exactly
				// after this child.
				raf.seek(boxStartAt);
				QTUtils.skipBytesLong(raf, boxSize);
			}

			if (playReadyTrackInfo != null)
				retatom.setPlayReadyTrackInfo(playReadyTrackInfo);
		}
		catch (Exception e)
		{
			throw e;
		}

		return retatom;
	}
}
