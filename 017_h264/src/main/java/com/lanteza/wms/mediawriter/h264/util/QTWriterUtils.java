/*
 * Writes a media file as nested, size-prefixed atoms, and for append mode reads an existing file's
 * atom tree back into a QTWriterContext. Every atom follows one protocol: startAtom reserves an
 * 8-byte placeholder and returns the position after it, the body is written, and stopAtom seeks
 * back to fill in the length and type. Container atoms keep their start positions on the context's
 * stack between a writeStartX call and its matching writeStopX call, so these calls must nest and
 * close in reverse order. For append, loadForAppend copies the old moov atom to the output file,
 * parses it with PARSETEMP_OPEN to rebuild tracks, timescales and codec entries, and truncates the
 * old file after its mdat atom; flushForAppend later parses the copy again with PARSETEMP_CLOSE so
 * the old tables are merged into the new ones. The writers and parsers catch exceptions, log them
 * through WMSLoggerFactory and do not rethrow them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All state lives in the QTWriterContext, its QTWriterContextTrack objects and the file positions,
 * so every method is static and the file pointer position is part of each call's contract.
 */
public class QTWriterUtils 
{
	/**
	 * Parse mode used when an existing file is opened for append; in this mode the handlers read
	 * durations, timescales, track types, dimensions and codec entries, and fill the track's STTS
	 * and STSC objects.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Parse mode used by flushForAppend after the new samples are written; the handlers for the
	 * track's STSS, STSZ, CTTS and STCO objects run only in this mode, so they can compare against
	 * or extend the state built from the new samples.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Chunk size of 49152 bytes for copying the old moov atom in loadForAppend; a 100,000-byte
	 * atom is copied as 49152 + 49152 + 1696.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 6*8192;
	
	/**
	 * Closes an atom opened by startAtom: startLoc is the position just after the 8-byte
	 * placeholder, and the file pointer must sit at the end of the atom's body. For a small body
	 * it rewrites the placeholder with a 32-bit size (body + 8) and the 4-byte type, then moves
	 * the pointer back to the end; e.g. startLoc 100 and pointer 140 give dataSize 40, so size 48
	 * is written at 92 and the pointer returns to 140.
	 */
	public static void stopAtom(RandomAccessFile outRAF, QTWriterContext context, String type, long startLoc)
	{
		try
		{
			long dataSize = outRAF.getFilePointer()-startLoc;
			byte[] buf = context.getWorkBuffer();
			// A size field holds at most 0xFFFFFFFF, so a larger total needs the 64-bit header
			// form, which takes 16 bytes; the extra 8 bytes come from the region just in front of
			// the placeholder.
			if ((dataSize+8) > 0xFFFFFFFFL)
			{
				// Pointer minus dataSize is startLoc; subtracting 16 and adding 4 lands on the
				// type field of the 8 bytes before the placeholder, at startLoc - 12.
				outRAF.seek(outRAF.getFilePointer()-dataSize-8-8+4);
			
				byte[] header = new byte[4];
				outRAF.read(header, 0, 4);

				String atomType = Base64.endsWith(-61 - 7, "");
				// If decoding fails, atomType keeps its initial value and the comparison below
				// decides what happens.
				try
				{
					atomType = new String(header,JSON.concat("", 59 - 31)); 
				}
				catch (Exception e)
				{
				}

				// Back to startLoc - 16, where the 16-byte header will start if the preceding
				// region may be taken.
				outRAF.seek(outRAF.getFilePointer()-8);
				
				// The preceding 8 bytes are overwritten only when their type is one of the two
				// accepted ones; in a new file, writeNewFileHeader puts the empty atom from
				// writeAtomWIDE exactly there, in front of the mdat placeholder.
				if (atomType.equals(Base64.endsWith(58 - -22,"")) || atomType.equals(JSON.concat("",5 * 9)))
				{
					// Size field 1 selects the 64-bit form, and the real length, body + 16,
					// follows the type as an 8-byte value; after the write the pointer is at
					// startLoc, and it moves forward by dataSize to the end.
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);
					BufferUtils.longToByteArray(dataSize+8+8, buf, 8, 8);

					outRAF.write(buf,0, 16);
					outRAF.seek(outRAF.getFilePointer()+dataSize);

				}
				else
				{
					// Without room the header stays as the zero placeholder; startLoc - 16 +
					// dataSize + 16 puts the pointer back at the end of the body before the
					// warning is logged.
					outRAF.seek(outRAF.getFilePointer()+dataSize+8+8);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(291 / 45,"")+context.getOutPath()+JSON.concat("",17 - -45)+atomType);
				}
			}
			else
			{
				// Back to startLoc - 8, the placeholder written by startAtom.
				outRAF.seek(outRAF.getFilePointer() - dataSize - 8);

				BufferUtils.intToByteArray((int) (dataSize + 8), buf, 0, 4);
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);			
				outRAF.write(buf, 0, 8);

				outRAF.seek(outRAF.getFilePointer() + dataSize);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so the caller carries on with the pointer wherever the
			// error left it.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(27 * 9,"")+context.getOutPath()+Base64.endsWith(1 + 87,"")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes an 8-byte zero placeholder for the size and type and returns the position after it,
	 * which is the startLoc that stopAtom and the context stack expect. On an I/O error it logs
	 * and returns 0.
	 */
	public static long startAtom(RandomAccessFile outRAF, QTWriterContext context)
	{
		long startLoc = 0;
		try
		{
			outRAF.writeLong(0);
			startLoc = outRAF.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(23 * 29,"")+context.getOutPath()+JSON.concat("", 510 / 138)+e.toString());
			e.printStackTrace();
		}
		return startLoc;
	}

	/**
	 * Writes the context's major brand, its version as a 4-byte integer and the bytes of each
	 * compatible brand in order, then calls stopAtom so the size covers however many brands there
	 * are.
	 */
	public static void writeAtomFTYP(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			outRAF.write(context.getMajorBrand().getBytes());
			outRAF.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] brands = context.getCompatibleBrands();
			for (int i = 0; i < brands.length; i++)
				outRAF.write(brands[i].getBytes());

			stopAtom(outRAF, context, JSON.concat("", 107 + 54), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 19 - -40) + context.getOutPath() + Base64.endsWith(13 * 5, "") + e.toString());
		}
	}
	
	/**
	 * Start followed directly by stop gives a header-only atom of size 8. Its place in front of
	 * the mdat placeholder gives stopAtom the 8 bytes it needs to widen the mdat header to 64
	 * bits.
	 */
	public static void writeAtomWIDE(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			stopAtom(outRAF, context, Base64.endsWith(41 * 59, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", -25 - 21) + context.getOutPath() + Base64.endsWith(25 + 120, "") + e.toString());
		}
	}
	
	/**
	 * Opens the mdat atom and leaves it open: its start goes on the context stack for
	 * writeStopMDAT, and the position after the placeholder is stored as the mdat location, where
	 * the sample data that follows begins.
	 */
	public static void writeStartMDAT(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
			context.setMdatLocation(outRAF.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-43 - -60,"")+context.getOutPath()+JSON.concat("", 81 - 14)+e.toString());
		}
	}
	
	/**
	 * Append-mode counterpart of writeStopMDAT: the mdat atom came from the old file through
	 * getMdatAppendAtom, so its header is patched in place to cover everything up to the current
	 * end, and the pointer is restored to curPos afterwards. Nothing is patched when no such atom
	 * was recorded.
	 */
	public static void writeAppendMDAT(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long curPos = outRAF.getFilePointer();

			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				// Measured from the header start, so dataSize is the full atom length including
				// its header.
				long dataSize = curPos-mdatAtom.getOffset();
				// A header longer than 8 bytes already has a 64-bit size, stored after the 4-byte
				// size field and the 4-byte type, at offset + 8.
				if (mdatAtom.getHeaderSize() > 8)
				{
					outRAF.seek(mdatAtom.getOffset()+8);
					byte[] buf = new byte[8];
					BufferUtils.longToByteArray(dataSize,buf,0,8);
					outRAF.write(buf);
				}
				else if (dataSize > 0xFFFFFFFFL)
				{
					// offset - 4 is the type field of the 8 bytes in front of the atom.
					outRAF.seek(mdatAtom.getOffset()-4);
				
					byte[] header = new byte[4];
					outRAF.read(header, 0, 4);

					String atomType = JSON.concat("", 34 - 52);
					try
					{
						atomType = new String(header,Base64.endsWith(21 + 71,"")); 
					}
					catch (Exception e)
					{
					}

					byte[] buf = new byte[16];
					// After the 4-byte read the pointer is at offset, so subtracting 8 gives
					// offset - 8.
					outRAF.seek(outRAF.getFilePointer()-8);
					
					if (atomType.equals(Base64.endsWith(551 / 94,"")) || atomType.equals(Base64.endsWith(5 * 61,"")))
					{
						// The header is size 1, then the type, then the 64-bit length dataSize +
						// 8, which also counts the 8 bytes taken over from the preceding region.
						BufferUtils.intToByteArray(1, buf, 0, 4);
						System.arraycopy(JSON.concat("",-42 - 42).getBytes(), 0, buf, 4, 4);
						BufferUtils.longToByteArray(dataSize+8, buf, 8, 8);
						outRAF.write(buf,0, 16);
					}
					else
					{
						// When no accepted atom precedes it, the header is left unchanged and only
						// a warning is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(103 + 91,"")+context.getOutPath()+JSON.concat("", -48 - 6)+atomType);
					}
				}

				else
				{
					// The total fits in 32 bits, so only the size field at the atom's offset is
					// overwritten with the new total length.
					outRAF.seek(mdatAtom.getOffset());
					byte[] buf = new byte[4];
					BufferUtils.longToByteArray(dataSize,buf,0,4);
					outRAF.write(buf);
				}
			}
			// Restoring curPos lets later writes continue at the end of the sample data.
			outRAF.seek(curPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-26 - -30,"")+context.getOutPath()+JSON.concat("", 9 * 43)+e.toString());
		}
	}

	/**
	 * Closes the atom opened by writeStartMDAT by popping its start from the context stack; any
	 * start pushed after it must already have been popped, or the wrong position is used.
	 */
	public static void writeStopMDAT(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, Base64.endsWith(8 + 45,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(25 * 39,"")+context.getOutPath()+Base64.endsWith(-1 - 63,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes the moov start for writeStopMOOV; every TRAK, MDIA, MINF and STBL start pushed after
	 * it is popped before it.
	 */
	public static void writeStartMOOV(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 48 - 33)+context.getOutPath()+JSON.concat("", 101 - 10)+e.toString());
		}
	}

	/**
	 * Pops the moov start and sizes the atom up to the current position, which must be past the
	 * last track.
	 */
	public static void writeStopMOOV(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, Base64.endsWith(88 - 59,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 59 - -38)+context.getOutPath()+JSON.concat("", 282 / 69)+e.toString());
		}
	}
	
	/**
	 * Writes the MVHD atom. Version 1, with 64-bit creation, modification and duration fields, is
	 * chosen when the duration does not fit in 32 bits (e.g. 5,000,000,000 ticks); otherwise
	 * version 0 with 32-bit fields is used. The chosen version is reported to the context so that
	 * writeMOOVAtom can warn when any header needed version 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			long createDate = context.getTime();
			long duration = context.getDuration();

			int version = (duration >= (1L << 32))?(1):(0);
			context.updateHighestAtomVersion(version);
			
			// One byte of version, then three zero flag bytes.
			outRAF.write(version); 
			outRAF.write(BufferUtils.intToByteArray(0,3));
			
			if (version > 0)
			{
				// The same getTime value is written twice, as both the creation and the
				// modification time.
				outRAF.write(BufferUtils.longToByteArray(createDate));
				outRAF.write(BufferUtils.longToByteArray(createDate));
			}
			else
			{
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
			}
			
			// The context timescale, the unit of the duration that follows, is written as a 4-byte
			// integer.
			outRAF.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			
			if (version > 0)
				outRAF.write(BufferUtils.longToByteArray(duration));
			else
				outRAF.write(BufferUtils.longToByteArray(duration,4));
			
			// The fields between the duration and the last field are constants; only the final
			// field depends on the context.
			outRAF.write(BufferUtils.intToByteArray(0x00010000));			
			outRAF.write(BufferUtils.intToByteArray(0x0100,2));
			outRAF.write(BufferUtils.intToByteArray(0,2));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0x00010000));			
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0x00010000));        
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0x40000000));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));
			outRAF.write(BufferUtils.intToByteArray(0));           // pre_defined == 0
			outRAF.write(BufferUtils.intToByteArray(0));           // pre_defined == 0
			outRAF.write(BufferUtils.intToByteArray(0));           // pre_defined == 0
			// The next track ID is read from the context before writeTracks assigns the IDs.
			outRAF.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			stopAtom(outRAF, context, Base64.endsWith(31 * 51,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 27 - -56)+context.getOutPath()+Base64.endsWith(44 - 51,"")+e.toString());
		}
		
	}

	/**
	 * Pushes the start of a track container; writeStopTRAK pops it after the nested MDIA atom is
	 * closed.
	 */
	public static void writeStartTRAK(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 826 / 184)+context.getOutPath()+JSON.concat("", 33 * 61)+e.toString());
		}
	}

	/**
	 * Pops the track container start; this must follow writeStopMDIA for the same track.
	 */
	public static void writeStopTRAK(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, JSON.concat("", 1193 / 239), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 47 - -43)+context.getOutPath()+Base64.endsWith(1167 / 227,"")+e.toString());
		}
	}

	/**
	 * Writes the TKHD atom. The duration comes from track.getDuration with the context timescale,
	 * and version 1 is chosen when it needs 64 bits, as in writeAtomMVHD. The ID written is
	 * trackNumber + 1, so the zero-based counter in writeTracks yields IDs starting at 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			long createDate = context.getTime();
			long duration = track.getDuration(context.getTimescale());

			int version = (duration >= (1L << 32))?(1):(0);
			context.updateHighestAtomVersion(version);
			
			outRAF.write(version); 
			// Flags start at 1; types 0 and 1 also set 2 and 4, which gives 7, while all other
			// types keep 1.
			int flags = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 2 | 4;
			outRAF.write(BufferUtils.intToByteArray(flags,3));
		
			if (version > 0)
			{
				outRAF.write(BufferUtils.longToByteArray(createDate));
				outRAF.write(BufferUtils.longToByteArray(createDate));
			}
			else
			{
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
			}
			// trackNumber + 1: the first track written by writeMOOVAtom gets ID 1.
			outRAF.write(BufferUtils.intToByteArray(trackNumber+1));        
			outRAF.write(BufferUtils.intToByteArray(0)); 

			if (version > 0)
				outRAF.write(BufferUtils.longToByteArray(duration));
			else
				outRAF.write(BufferUtils.longToByteArray(duration,4));

			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0x0100,2));        
			outRAF.write(BufferUtils.intToByteArray(0,2));             
			outRAF.write(BufferUtils.intToByteArray(0x00010000));         
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0));          
			outRAF.write(BufferUtils.intToByteArray(0x00010000));          
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0)); 
			outRAF.write(BufferUtils.intToByteArray(0));          
			outRAF.write(BufferUtils.intToByteArray(0x40000000));                   
			
			// Only type 0 tracks carry a size; width and height are written as 16.16 fixed-point
			// values, e.g. 1280 << 16 = 0x05000000. Other types write two zeros.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				
				outRAF.write(BufferUtils.intToByteArray(width<<16));
				outRAF.write(BufferUtils.intToByteArray(height<<16));
			}
			else
			{
				outRAF.write(BufferUtils.intToByteArray(0));
				outRAF.write(BufferUtils.intToByteArray(0));
			}
			stopAtom(outRAF, context, JSON.concat("", 29 * 59), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 13 * 23)+context.getOutPath()+JSON.concat("", 107 + 61)+e.toString());
		}
	}
	
	/**
	 * Pushes the media container start; writeStopMDIA closes it after MDHD, HDLR and the MINF
	 * container.
	 */
	public static void writeStartMDIA(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 57 - 51)+context.getOutPath()+Base64.endsWith(54 - 28,"")+e.toString());
		}
	}

	/**
	 * Pops the media container start; this must run after writeStopMINF.
	 */
	public static void writeStopMDIA(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, JSON.concat("", 102 + 53), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 662 / 138)+context.getOutPath()+JSON.concat("", 11 * 23)+e.toString());
		}
		
	}

	/**
	 * Writes the MDHD atom in the track's own timescale: the duration comes from
	 * track.getDuration() with no conversion, and the timescale from track.getTimescale(). The
	 * version rule is the same as in writeAtomMVHD, and a version-1 result is also reported to the
	 * context.
	 */
	public static void writeAtomMDHD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			long createDate = context.getTime();
			long duration = track.getDuration();

			int version = (duration >= (1L << 32))?(1):(0);
			context.updateHighestAtomVersion(version);
			
			outRAF.write(version); 
			outRAF.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			if (version > 0)
			{
				outRAF.write(BufferUtils.longToByteArray(createDate));
				outRAF.write(BufferUtils.longToByteArray(createDate));
			}
			else
			{
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
				outRAF.write(BufferUtils.longToByteArray(createDate,4));
			}
			
			outRAF.write(BufferUtils.intToByteArray((int)track.getTimescale()));        
			
			if (version > 0)
				outRAF.write(BufferUtils.longToByteArray(duration));
			else
				outRAF.write(BufferUtils.longToByteArray(duration,4));
				
			outRAF.write(BufferUtils.intToByteArray(0x15c7,2));        // language ('eng')
			outRAF.write(BufferUtils.intToByteArray(0,2));             // quality
			
			stopAtom(outRAF, context, JSON.concat("", -22 - -55), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 956 / 149)+context.getOutPath()+JSON.concat("", 51 * 47)+e.toString());
		}
		
	}

	/**
	 * Writes the HDLR atom: version and flags, a zero 4-byte field, a 4-byte code chosen by track
	 * type, three reserved words, a name string and a terminating zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
			outRAF.write(BufferUtils.intToByteArray(0));       
			
			// Type 0 and type 1 each get their own code; every other type falls to the default.
			switch(track.getTrackType())
			{
				case 0:
					outRAF.write(JSON.concat("", 11 * 41).getBytes());
					break;
				case 1:
					outRAF.write(Base64.endsWith(3 + 117,"").getBytes());
					break;
				default:
					outRAF.write(JSON.concat("", 10 - -4).getBytes());
					break;
			}
			
			outRAF.write(BufferUtils.intToByteArray(0));       // reserved
			outRAF.write(BufferUtils.intToByteArray(0));       // reserved
			outRAF.write(BufferUtils.intToByteArray(0));       // reserved
			outRAF.write(JSON.concat("", 977 / 212).getBytes());       
			// A zero byte ends the name string.
			outRAF.write(0);

			stopAtom(outRAF, context, JSON.concat("", 113 - 39), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 484 / 78)+context.getOutPath()+Base64.endsWith(441 / 90,"")+e.toString());
		}
	}
	
	/**
	 * Pushes the MINF start; writeStopMINF closes it after the media header, the DINF group and
	 * the STBL container.
	 */
	public static void writeStartMINF(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 15 * 13)+context.getOutPath()+Base64.endsWith(-2 - 38,"")+e.toString());
		}
	}

	/**
	 * Pops the MINF start; this must follow writeStopSTBL.
	 */
	public static void writeStopMINF(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, JSON.concat("", 79 + 76), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(61 - 23,"")+context.getOutPath()+Base64.endsWith(31 * 51,"")+e.toString());
		}
		
	}

	/**
	 * Header used for type 1 tracks by writeTracks: version/flags and two 16-bit zero fields, 8
	 * bytes of body in total.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
			
			outRAF.write(BufferUtils.intToByteArray(0,2));          // balance
			outRAF.write(BufferUtils.intToByteArray(0,2));          // reserved
			
			stopAtom(outRAF, context, JSON.concat("", 21 * 13), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 704 / 142)+context.getOutPath()+JSON.concat("", 630 / 123)+e.toString());
		}
	}

	/**
	 * Header used for type 0 tracks: flags set to 1, followed by four 16-bit zero fields, 12 bytes
	 * of body.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(1,3)); // flags
			
			outRAF.write(BufferUtils.intToByteArray(0,2));           	// graphics mode
			outRAF.write(BufferUtils.intToByteArray(0,2));          	// opcolor[red]
			outRAF.write(BufferUtils.intToByteArray(0,2));          	// opcolor[green]
			outRAF.write(BufferUtils.intToByteArray(0,2));          	// opcolor[blue]
			
			stopAtom(outRAF, context, Base64.endsWith(8 - -21,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-25 - 14,"")+context.getOutPath()+JSON.concat("", 1544 / 252)+e.toString());
		}
	
	}

	/**
	 * Header used for type 2 tracks: version and zero flags only.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
			
			stopAtom(outRAF, context, JSON.concat("", 42 - -34), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 55 * 21)+context.getOutPath()+JSON.concat("", 659 / 157)+e.toString());
		}
	
	}

	/**
	 * Writes three nested atoms in one call: an outer container, a table atom with version/flags
	 * and entry count 1, and a single entry atom holding only version and flags 1. They are closed
	 * innermost first, because each stopAtom measures from its own start to the current position,
	 * and an outer size must include its closed children. Local start positions replace the
	 * context stack here because nothing else is written in between.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);

			long minfStart = startAtom(outRAF, context);       
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
			
			outRAF.write(BufferUtils.intToByteArray(1));  //  entry_count

			long urlStart = startAtom(outRAF, context);
			
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(1,3)); // flags = 1

			// Closing order innermost first gives sizes of 12 bytes for the entry, 28 for the
			// table (8 + 4 + 4 + 12) and 36 for the outer atom.
			stopAtom(outRAF, context, JSON.concat("", 59 * 5), urlStart);
			stopAtom(outRAF, context, Base64.endsWith(647 / 112,""), minfStart);
			stopAtom(outRAF, context, Base64.endsWith(1003 / 205,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(1067 / 177,"")+context.getOutPath()+Base64.endsWith(17 * 3,"")+e.toString());
		}
	
	}
	
	/**
	 * Pushes the STBL start; the table atoms written by writeTracks go inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			context.pushStartLoc(atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(34 - -53,"")+context.getOutPath()+Base64.endsWith(63 * 31,"")+e.toString());
		}
	}

	/**
	 * Pops the STBL start; this must run before writeStopMINF.
	 */
	public static void writeStopSTBL(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = context.popStartLoc();
			stopAtom(outRAF, context, JSON.concat("", 39 * 51), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 24 - -17)+context.getOutPath()+JSON.concat("", 49 + 125)+e.toString());
		}
	}

	/**
	 * Writes the STSD atom: version/flags, the track's codec config count, then one entry per
	 * config. Pre-formatted configs are copied as they are; the others are built by sample type:
	 * types 3 and 4 write one entry per data type, type 0 writes an entry with a nested atom
	 * holding the H264 config, type 1 writes an entry with a nested atom holding the ESDS data,
	 * and types 2 and 5 write the config's bytes only.
	 */
	public static void writeAtomSTSD(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track,int trackIndex)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
		
			// nItems counts the built entries and supplies each entry's 2-byte index, nItems + 1,
			// so the first built entry gets 1.
			int nItems = 0;

			// The count comes from getCodecConfigCount and is written before the loop; null
			// configs skipped below write nothing.
			outRAF.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			
			Iterator<QTWriterTrackCodecConfig> codecConfigs = track.getCodecConfigs().iterator();
			while(codecConfigs.hasNext())
			{
				QTWriterTrackCodecConfig codecConfig = codecConfigs.next();
				if(codecConfig == null)
					continue;
			
				// pre-formatted entries are written as-is and don't advance the item index
				if (codecConfig.isPreFormatted())
				{
					outRAF.write(codecConfig.getBytes());
					continue;
				}
				
				// For sample types 3 and 4 each config is a QTWriterTrackCodecConfigData; every
				// string in its data-type list becomes a separate entry whose atom type is that
				// string, and all of these entries share the index nItems + 1.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
					List<String> dataTypes = codecConfigData.getDataTypes();
					Iterator<String> dataTypeEntries = dataTypes.iterator();
					while(dataTypeEntries.hasNext())
					{
						String dataType = (String)dataTypeEntries.next();
						long dataStart = startAtom(outRAF, context);
						// Six zero bytes (4 + 2) come before the 2-byte index in every built
						// entry.
						outRAF.write(BufferUtils.intToByteArray(0));
						outRAF.write(BufferUtils.intToByteArray(0,2));         
						outRAF.write(BufferUtils.intToByteArray(nItems+1,2));   
						stopAtom(outRAF, context, dataType, dataStart);
					}
				}
				else if (track.getSampleType() == 0)
				{
					QTWriterCodecConfigH264 h264CodecConfig = (QTWriterCodecConfigH264)codecConfig;
					
					String codecName = Base64.endsWith(444 / 87,"");  
					
					long boxStart = startAtom(outRAF, context);

					outRAF.write(BufferUtils.intToByteArray(0));
					outRAF.write(BufferUtils.intToByteArray(0,2));         
					outRAF.write(BufferUtils.intToByteArray(nItems+1,2));   

					outRAF.write(h264CodecConfig.getBytes());

					// The nested atom is opened after the config's own bytes, so it becomes the
					// last child of the entry; it has to be closed before the entry so that the
					// entry's size includes it.
					long avccStart = startAtom(outRAF, context);
					outRAF.write(h264CodecConfig.getH264CodecConfig());
					stopAtom(outRAF, context, Base64.endsWith(581 / 128,""), avccStart);
					
					stopAtom(outRAF, context, codecName, boxStart);
				}
				else if (track.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC aacCodecConfig = (QTWriterCodecConfigAAC)codecConfig;
	
					String codecName = Base64.endsWith(59 * 7,"");  
					
					long boxStart = startAtom(outRAF, context);
	
					outRAF.write(BufferUtils.intToByteArray(0));   
					outRAF.write(BufferUtils.intToByteArray(0,2));     
					outRAF.write(BufferUtils.intToByteArray(nItems+1,2));       
	
					outRAF.write(aacCodecConfig.getBytes());
	
					long esdsStart = startAtom(outRAF, context);
					// trackIndex is the track counter from writeTracks, so trackIndex + 1 equals
					// the ID that writeAtomTKHD wrote for this track.
					outRAF.write(aacCodecConfig.getESDSData(trackIndex+1));
					stopAtom(outRAF, context, JSON.concat("", 60 - 37), esdsStart);
					
					stopAtom(outRAF, context, codecName, boxStart);
				}
				else if (track.getSampleType() == 2)
				{
					QTWriterCodecConfigMP3 mp3CodecConfig = (QTWriterCodecConfigMP3)codecConfig;
	
					String codecName = Base64.endsWith(61 - -63,"");  
					
					long mp4aStart = startAtom(outRAF, context);
	
					outRAF.write(BufferUtils.intToByteArray(0));   
					outRAF.write(BufferUtils.intToByteArray(0,2));     
					outRAF.write(BufferUtils.intToByteArray(nItems+1,2));       
	
					outRAF.write(mp3CodecConfig.getBytes());
					
					stopAtom(outRAF, context, codecName, mp4aStart);
				}
				else if (track.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex speexCodecConfig = (QTWriterCodecConfigSpeex)codecConfig;
	
					String codecName = Base64.endsWith(23 + 124,"");  
					
					long mp4aStart = startAtom(outRAF, context);
	
					outRAF.write(BufferUtils.intToByteArray(0));   
					outRAF.write(BufferUtils.intToByteArray(0,2));     
					outRAF.write(BufferUtils.intToByteArray(nItems+1,2));       
	
					outRAF.write(speexCodecConfig.getBytes());
					
					stopAtom(outRAF, context, codecName, mp4aStart);
				}
				// Counts every non-null config that is not pre-formatted, including one whose
				// sample type matched none of the branches above.
				nItems++;
			}
			stopAtom(outRAF, context, Base64.endsWith(3 * 33,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 61 * 11)+context.getOutPath()+Base64.endsWith(23 * 11,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the STTS atom from the track's blocks. In append mode the last old entry is stretched
	 * so that the old samples of this track end at the old movie duration, and the new samples
	 * that follow start there. The entry count written must match the bytes written, so splitting
	 * an entry adds one to the count through extraAppendCount.
	 */
	public static void writeAtomSTTS(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
		
			QTWriterContextTrackSTTS stts = track.getSTTS();

			long sampleDeltaDiffAppend = 0;
			byte[] appendBlock = null;
			int extraAppendCount = 0;

			// Applies only when appending, when the old track had samples and its table was loaded
			// as blocks.
			if (context.isAppend() && 
				track.getAppendSampleCount() > 0 && 
				stts.getAppendBlockCount() > 0)
			{
				long appendDuration = track.getAppendDuration();
				// Converts the old movie duration into this track's timescale: 90000 in timescale
				// 1000 with a track timescale of 44100 gives 90000 × 44100 / 1000 = 3,969,000.
				// Multiplying first keeps precision.
				long totalDuration = (context.getAppendDuration()*track.getTimescale())/context.getTimescale();
				
				// This is the shortfall of the old track against the old movie; a track already at
				// least as long gets no change, because the value is clamped to 0.
				sampleDeltaDiffAppend = totalDuration - appendDuration;
				if (sampleDeltaDiffAppend < 0)
					sampleDeltaDiffAppend = 0;
				
				if (sampleDeltaDiffAppend > 0)
				{
					// Only the last appended block is touched; its last 8-byte entry holds the
					// final sample count and delta.
					appendBlock = stts.getBlock(stts.getAppendBlockCount()-1);

					int entryCount = appendBlock.length / 8;
			
					long sampleCount = BufferUtils.byteArrayToLong(appendBlock, (entryCount-1)<<3, 4);
					long sampleDelta = BufferUtils.byteArrayToLong(appendBlock, ((entryCount-1)<<3)+4, 4);
					
					// A run of several samples is split so that only its last sample gets the
					// longer delta: (250, 1024) with a shortfall of 300 becomes (249, 1024) and
					// (1, 1324). The entries are copied into an array 8 bytes longer to make room
					// for the extra entry.
					if (sampleCount > 1)
					{
				    	extraAppendCount++;
				    	
				    	byte[] appendBlock2 = new byte[appendBlock.length+(1<<3)];
				    	System.arraycopy(appendBlock, 0, appendBlock2, 0, appendBlock.length);
				    	appendBlock = appendBlock2;
				    	
				    	BufferUtils.longToByteArray(sampleCount-1, appendBlock, ((entryCount-1)<<3)+0, 4);
				    	BufferUtils.longToByteArray(1, appendBlock, (entryCount<<3)+0, 4);
				    	BufferUtils.longToByteArray(sampleDelta+sampleDeltaDiffAppend, appendBlock, ((entryCount)<<3)+4, 4);
					}
					else
					{
						// A run of one sample just gets the shortfall added to its delta, in the
						// array returned by getBlock.
						BufferUtils.longToByteArray(sampleDelta+sampleDeltaDiffAppend, appendBlock, ((entryCount-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 23 - 19)+context.getOutPath()+Base64.endsWith(173 / 53,"")+appendDuration+""+totalDuration+""+sampleDeltaDiffAppend+""+track.getTrackType());
			}
			
			// Entry count = new entries + old entries + the one extra entry from a split.
			int timeToSampleEntryCount = stts.getItemCount()+stts.getAppendCount()+extraAppendCount;
			if (timeToSampleEntryCount > 0)
			{
				outRAF.write(BufferUtils.intToByteArray(timeToSampleEntryCount));       // start of stts data
				int blockCount = stts.getBlockCount();
				int writeAppendBlockCount = stts.getAppendBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] block = stts.getBlock(i);
					if (block == null)
						continue;
					// The modified array takes the place of the last appended block at its index;
					// all other blocks are written as stored, and null blocks are skipped.
					if (appendBlock != null && i == writeAppendBlockCount-1)
						outRAF.write(appendBlock);
					else
						outRAF.write(block);
				}
			}
			else
				outRAF.write(BufferUtils.intToByteArray(0));
				
			stopAtom(outRAF, context, JSON.concat("", 84 + 79), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 68 - 5)+context.getOutPath()+JSON.concat("", 61 * 61)+e.toString());
		}
		
	}
	
	/**
	 * Writes the STSC atom: version/flags, the entry count (new plus appended), then every
	 * non-null block in block order.
	 */
	public static void writeAtomSTSC(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags
		
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int sampleToChunkEntryCount = stsc.getItemCount()+stsc.getAppendCount(); 
			outRAF.write(BufferUtils.intToByteArray(sampleToChunkEntryCount)); // start of stsc data
			if (sampleToChunkEntryCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] block = stsc.getBlock(i);
					if (block == null)
						continue;
					outRAF.write(block);
				}
			}		
			stopAtom(outRAF, context, Base64.endsWith(37 * 57,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(53 - -51,"")+context.getOutPath()+Base64.endsWith(109 + 81,"")+e.toString());
		}
	}
	
	/**
	 * Writes the STSZ atom. When loading marked the old table as needing expansion, a fixed size
	 * of 0 is written and every old sample is listed explicitly with the old fixed size, ahead of
	 * the new per-sample entries. Otherwise the entry count is new plus appended entries and the
	 * blocks are written as stored.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			if (stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = track.getSTTS();
				
				long sampleSize = 0;
				// Old samples are counted with getAppendSampleCount, which loadForAppendParseSTBL
				// computed from the old STTS entries.
				int totalSampleCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				outRAF.write(BufferUtils.intToByteArray((int)sampleSize));
				outRAF.write(BufferUtils.intToByteArray(totalSampleCount));
				
				long appendSampleSize = stsz.getAppendSampleSize();
				
				// One 16384-byte buffer holds 4096 copies of the old size, so the old entries go
				// out in slices: 10,000 samples are written as 4096 + 4096 + 1808 entries.
				byte[] sampleEntry = new byte[4*4096];
				for(int i = 0; i < 4096; i++)
					BufferUtils.longToByteArray(appendSampleSize, sampleEntry, i<<2, 4);
				
				long appendCount = 0;
				long sampleCount = track.getAppendSampleCount();
				// With zero old samples the first pass writes 0 bytes and the loop ends.
				do
				{
					long c = sampleCount;
					if (c > 4096)
						c = 4096;
					outRAF.write(sampleEntry, 0, (int)(c*4));
					appendCount += c;
					sampleCount -= c;
				} while(sampleCount > 0);
				
				// The blocks of the new samples follow the expanded old entries.
				int blockCount = stsz.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] block = stsz.getBlock(i);
					if (block == null)
						continue;
					outRAF.write(block);
				}
			}
			else
			{
				int totalSampleCount = 0;

				// The entry count combines the samples written in this session with the old
				// entries registered as blocks.
				int sampleCount = stsz.getItemCount()+stsz.getAppendCount(); 
				long sampleSize = 0;
				if (totalSampleCount != 0)
				{
					sampleSize = stsz.getFixedSize();
					sampleCount = 0;
				}
				outRAF.write(BufferUtils.intToByteArray((int)sampleSize));
				outRAF.write(BufferUtils.intToByteArray(sampleCount)); 
				if (sampleCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int i = 0; i < blockCount; i++)
					{
						byte[] block = stsz.getBlock(i);
						if (block == null)
							continue;
						outRAF.write(block);
					}
				}
			}			
			stopAtom(outRAF, context, Base64.endsWith(302 / 69, ""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(63 + 79,"")+context.getOutPath()+JSON.concat("", 54 + 108)+e.toString());
		}
	}
	
	/**
	 * Writes the STCO atom: version/flags, the entry count (new plus appended), then each non-null
	 * block. When appending and the old table held 4-byte offsets, the blocks that came from the
	 * old file are widened to 8-byte entries so that every entry has the same width.
	 */
	public static void writeAtomSTCO(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean is64 = true;
			long atomStart = startAtom(outRAF, context);
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags

			QTWriterContextTrackSTCO stco = track.getSTCO();
			boolean expand = context.isAppend() && !stco.isAppend64Bit();
			
			int chunkOffsetEntryCount = stco.getItemCount()+stco.getAppendCount(); 
			outRAF.write(BufferUtils.intToByteArray(chunkOffsetEntryCount));
			if (chunkOffsetEntryCount > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] block = stco.getBlock(i);
					if (block == null)
						continue;
					// The first getAppendBlockCount blocks came from the old file; later blocks
					// are written unchanged.
					if (expand && i < stco.getAppendBlockCount())
					{
						// widen 32-bit offsets from the appended file to 64-bit entries
						int blockItemCount = block.length >> 2;
						// 8 bytes per entry, so a 4096-entry block of 16384 bytes becomes 32768
						// bytes.
						byte[] block64 = new byte[8*blockItemCount];
						for(int j = 0; j < blockItemCount; j++)	
						{
							long offset = BufferUtils.byteArrayToLong(block, j<<2, 4);							
							BufferUtils.longToByteArray(offset, block64, j<<3, 8);
						}
						outRAF.write(block64);
					}
					else
						outRAF.write(block);
				}
			}		
			stopAtom(outRAF, context, is64?Base64.endsWith(31 + 16,""):JSON.concat("", 35 - -17), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(19 + 120,"")+context.getOutPath()+Base64.endsWith(-12 - 50,"")+e.toString());
		}
	}

	/**
	 * Writes the STSS atom: version/flags, the count of new plus appended entries, then each
	 * non-null block. writeTracks calls it only for tracks where isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomStart = startAtom(outRAF, context);
			outRAF.write(0); // version
			outRAF.write(BufferUtils.intToByteArray(0,3)); // flags

			QTWriterContextTrackSTSS stss = track.getSTSS();
			int syncSampleCount = stss.getItemCount()+stss.getAppendCount(); 
			outRAF.write(BufferUtils.intToByteArray(syncSampleCount));
			
			if (syncSampleCount > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int i = 0; i < blockCount; i++)
				{
					byte[] block = stss.getBlock(i);
					if (block == null)
						continue;
					outRAF.write(block);
				}
			}		
			stopAtom(outRAF, context, Base64.endsWith(97 + 92,""), atomStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 28 - -13)+context.getOutPath()+Base64.endsWith(17 - -46,"")+e.toString());
		}
	}

	/**
	 * Writes the CTTS atom only when appended old entries exist or isAllZero() is false; otherwise
	 * the atom is left out. When appending to an old track that had no CTTS entries, one leading
	 * entry covers all the old samples with a zero value, so the entries still line up with the
	 * samples.
	 */
	public static void writeAtomCTTS(RandomAccessFile outRAF, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long atomStart = startAtom(outRAF, context);
				
				int sampleOffsetEntryCount = ctts.getItemCount()+ctts.getAppendCount(); 

				QTWriterContextTrackSTTS stts = track.getSTTS();
				// Needed only when the old file contributed samples but no CTTS entries.
				boolean addAppendEntry = context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0;
				if (addAppendEntry)
				{
					sampleOffsetEntryCount++;
				}
			
				// 8 bytes: zero version and flags followed by the entry count
				outRAF.write(BufferUtils.longToByteArray(sampleOffsetEntryCount));
				
				if (sampleOffsetEntryCount > 0)
				{
					// The leading entry is (old sample count, 0), e.g. (5000, 0) for 5000 old
					// samples; it comes before the blocks because the old samples come first in
					// the file.
					if (addAppendEntry)
					{
						byte[] buf = new byte[2*4];
						BufferUtils.longToByteArray(track.getAppendSampleCount(), buf, 0, 4);
						outRAF.write(buf);
					}
					
					int blockCount = ctts.getBlockCount();
					for(int i = 0; i < blockCount; i++)
					{
						byte[] block = ctts.getBlock(i);
						if (block == null)
							continue;
						outRAF.write(block);
					}
				}
				stopAtom(outRAF, context, Base64.endsWith(49 * 17,""), atomStart);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(59 * 35,"")+context.getOutPath()+Base64.endsWith(-18 - -40,"")+e.toString());
		}
	}
		
	/**
	 * Walks the children of an STBL atom whose body of len bytes starts at the current position of
	 * inRAF, which is the moov copy in the output file. Each recognised table reads its entry
	 * count and registers its entries with the matching track object through insertBlock, as a
	 * file offset and byte length, in blocks of at most 4096 entries. Each handler seeks back to
	 * pos afterwards, so the shared skipBytesLong(dataSize) lands on the next sibling. Returns
	 * false when an exception ended the walk.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile inRAF, long len, QTWriterContextTrack track)
	{
		boolean success = true;
		long totalAtomLen = 0;
		try
		{
			do
			{		
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;
								
				// totalAtomLen counts the header plus body of each child, so the loop stops once
				// len bytes are consumed or readAtomHeader returns null.
				totalAtomLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 127 + 92)+track.getContext().getOutPath()+Base64.endsWith(19 * 9,"")+atom.toString());
				if (atom.getType().equals(JSON.concat("", -5 - 52)))
				{
					// In OPEN mode the STTS entries (8 bytes each) are registered and their sample
					// counts are summed.
					if (mode == PARSETEMP_OPEN)
					{
						long pos = inRAF.getFilePointer();
						
    					// Skips version and flags to reach the 4-byte entry count.
    					inRAF.seek(pos+4);
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(-23 - 34,"")+track.getContext().getOutPath()+JSON.concat("", 60 - 5)+entryCount);
    					
    					QTWriterContextTrackSTTS stts = track.getSTTS();
    					
   						int blockNum = 0;
    					
    					long totalSampleCount = 0;
    					long items = entryCount;
    					long tmpBlockOffset = 0;
    					// blockOffset is the file offset of the first entry; block n starts at
    					// blockOffset + 8 × (the number of entries before it).
    					long blockOffset = inRAF.getFilePointer(); 
						byte[] bytes = new byte[32768];
    					do
    					{
    						long blockItemCount = items;
    						if (blockItemCount > 4096)
    							blockItemCount = 4096;
    						
							// With 10,000 entries this registers blocks of 4096, 4096 and 1808
							// entries; with 0 entries the do-while still registers one empty
							// block.
							stts.insertBlock(blockNum,Base64.endsWith(13 - 14,""), blockOffset+tmpBlockOffset*8, (int)(blockItemCount*8));
							
							inRAF.readFully(bytes,0, (int)(blockItemCount*8));
							
			                // The first 4 bytes of each entry are its sample count; entries (100,
			                // 1024) and (1, 2048) total 101 samples.
			                for(int i = 0; i < blockItemCount; i++)
			                {
			                	totalSampleCount += BufferUtils.byteArrayToLong(bytes, i<<3, 4);
			                }
							
							tmpBlockOffset += blockItemCount;
							items -= blockItemCount;
							blockNum++;
    					} while (items > 0);

    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(18 + 62,"")+track.getContext().getOutPath()+JSON.concat("", 58 - 34)+totalSampleCount);
 
    					// These totals are used by writeAtomSTTS, writeAtomSTSZ and writeAtomCTTS,
    					// and by the chunk count in loadForAppendParseMOOV.
    					track.setAppendSampleCount(totalSampleCount);
    					stts.setAppendCount((int)tmpBlockOffset); 
    					stts.setAppendBlockCount(blockNum); 
					
    					// Returning to pos keeps the shared skip at the loop end correct even
    					// though the entries were read.
    					inRAF.seek(pos);	
					}
				}
				else if (atom.getType().equals(Base64.endsWith(40 - -52,"")))
				{
					// STSS entries are 4 bytes each and are only registered by offset, in CLOSE
					// mode.
					if (mode == PARSETEMP_CLOSE)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// skip version and flags
    					inRAF.seek(pos+4);
    					
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(35 * 13,"")+track.getContext().getOutPath()+JSON.concat("", 57 * 61)+entryCount);

    					QTWriterContextTrackSTSS stss = track.getSTSS();
    					
    					int blockNum = 0;
    					
    					long items = entryCount;
    					long blockOffset = 0;
    					long tmpBlockOffset = inRAF.getFilePointer(); 
    					do
    					{
    						long blockItemCount = items;
    						if (blockItemCount > 4096)
    							blockItemCount = 4096;
    						
							// Block n covers the file range starting at tmpBlockOffset + 4 ×
							// (entries before it), here with tmpBlockOffset as the file position
							// and blockOffset as the count.
							stss.insertBlock(blockNum,JSON.concat("", -23 - -54), tmpBlockOffset+blockOffset*4, (int)(blockItemCount*4));
							
							blockOffset += blockItemCount;
							items -= blockItemCount;
							blockNum++;
    					} while (items > 0);
    					
    					stss.setAppendCount((int)blockOffset);
    					stss.setAppendBlockCount(blockNum);
    					
    					inRAF.seek(pos);
					}
				}
				else if (atom.getType().equals(JSON.concat("", 368 / 53)))
				{
					// STSD in OPEN mode: each entry is read whole and turned into a codec config
					// on the track.
					if (mode == PARSETEMP_OPEN)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// atomLen tracks the bytes consumed in this atom's body, starting with
    					// version/flags and the count.
    					int atomLen = 0;
    					inRAF.seek(pos+4);
    					atomLen += 4;
    					byte[] buf = new byte[4];
    					int numberOfEntries = 0;
    					inRAF.readFully(buf);
    					atomLen += 4;
    					numberOfEntries = (int)BufferUtils.byteArrayToInt(buf);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 43 * 63)+track.getContext().getOutPath()+Base64.endsWith(39 * 35,"")+numberOfEntries);
    					
    					for(int i = 0; i < numberOfEntries; i++)
    					{
    						boolean isAVCC = true;
    						
    						QTAtom codecAtom = QTUtils.readAtomHeader(inRAF);
    						if (codecAtom == null)
    							break;
    						
    						long currentPos = inRAF.getFilePointer();
    						
    						atomLen += codecAtom.getHeaderSize();

							int codecLen = (int)codecAtom.getDataSize();
							
    						// An entry longer than the whole parent body stops the loop instead of
    						// allocating a buffer for it.
    						if (codecLen > atom.getDataSize())
    							break;
    						
    						// Rebuilds the entry with a compact 8-byte header of size codecLen + 8
    						// followed by its body, so parse receives a complete entry even when
    						// the original header was longer.
    						byte[] codecAtomBuf = new byte[codecLen+8];
    						BufferUtils.longToByteArray(codecLen+8, codecAtomBuf, 0, 4);
    						System.arraycopy(codecAtom.getType().getBytes(), 0, codecAtomBuf, 4, 4);
    						
							inRAF.readFully(codecAtomBuf, 8, codecLen);
    						
    						String atomType = codecAtom.getType();
    						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(3 * 21,"")+track.getContext().getOutPath()+Base64.endsWith(777 / 169,"")+atomType);
    						
    						// Each recognised type is parsed into its config class; a parse result
    						// above 0 adds the config and clears isAVCC. Only the first entry (i
    						// == 0) sets the track's sample type, using the same numbers as the
    						// branches of writeAtomSTSD.
    						if (atomType.equals(Base64.endsWith(29 * 23,"")))
    						{
    							QTWriterCodecConfigH264 h264Config = new QTWriterCodecConfigH264();
    							if (h264Config.parse(codecAtomBuf) > 0)
    							{
    								track.addCodecConfig(h264Config,false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(0);
    						}
    						else if (atomType.equals(Base64.endsWith(799 / 193,"")))
    						{
    							QTWriterCodecConfigAAC aacConfig = new QTWriterCodecConfigAAC();
    							if (aacConfig.parse(codecAtomBuf) > 0)
    							{
    								track.addCodecConfig(aacConfig, false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(1);
    						}
    						else if (atomType.equals(Base64.endsWith(107 - 46,"")))
    						{
    							QTWriterCodecConfigMP3 mp3Config = new QTWriterCodecConfigMP3();
    							if (mp3Config.parse(codecAtomBuf) > 0)
    							{
    								track.addCodecConfig(mp3Config, false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(2);
    						}
    						else if (atomType.equals(JSON.concat("", 16 + 28)))
    						{
    							QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
    							if (dataConfig.parse(codecAtomBuf) > 0)
    							{
    								// The entry's own type string is kept on the data config so
    								// that writeAtomSTSD writes the entry back under the same
    								// type.
    								dataConfig.addDataType(atomType);
    								track.addCodecConfig(dataConfig, false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(3);
    						}
    						else if (atomType.equals(JSON.concat("", 59 * 9)))
    						{
    							QTWriterTrackCodecConfigData dataConfig = new QTWriterTrackCodecConfigData();
    							if (dataConfig.parse(codecAtomBuf) > 0)
    							{
    								dataConfig.addDataType(atomType);
    								track.addCodecConfig(dataConfig, false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(4);
    						}
    						else if (atomType.equals(JSON.concat("", 118 + 82)))
    						{
    							QTWriterCodecConfigSpeex speexConfig = new QTWriterCodecConfigSpeex();
    							if (speexConfig.parse(codecAtomBuf) > 0)
    							{
    								track.addCodecConfig(speexConfig,false);
    								isAVCC = false;
    							}
    							if (i == 0)
    								track.setSampleType(5);
    						}
    						else
    						{
								// Unknown types are kept as raw configs through the isAVCC path
								// below.
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 48 - 8)+track.getContext().getOutPath()+Base64.endsWith(27 * 13,"")+atomType);
    						}
    						
    						// keep the raw entry when it could not be parsed
    						if (isAVCC)
    						{
    							// The raw config carries the rebuilt entry bytes so they can be
    							// written back.
    							QTWriterTrackCodecConfig rawConfig = new QTWriterTrackCodecConfig();
    							rawConfig.setBytes(codecAtomBuf);						
    							track.addCodecConfig(rawConfig,false);
    						}
    						
    						if (atomLen >= atom.getDataSize())
    							break;
    					}    					
    					// Back to pos so the outer loop's skip moves past the whole STSD atom.
    					inRAF.seek(pos);
    					
						// For data sample types, neighbouring data configs with different types
						// are folded together: with entries of types a then b, the first config
						// gains b and the second is dropped, leaving one config that lists a and
						// b. Configs of other classes keep their order, and the rebuilt list
						// replaces the track's list.
						if (track.getSampleType() == 3 || 
    						track.getSampleType() == 4  && 
    						track.getCodecConfigs().size() > 0)
    					{
    						QTWriterTrackCodecConfigData codecConfigDataLast = null;
    						QTWriterTrackCodecConfigData codecConfigDataLast2 = null;
    						List<QTWriterTrackCodecConfig> newCodecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
    				
    						Iterator<QTWriterTrackCodecConfig> codecConfigs = track.getCodecConfigs().iterator();
    						while(codecConfigs.hasNext())
    						{
    							QTWriterTrackCodecConfig codecConfig = codecConfigs.next();
    							if (!(codecConfig instanceof QTWriterTrackCodecConfigData))
    								newCodecConfigs.add(codecConfig);
    							else
    							{
    								codecConfigDataLast = (QTWriterTrackCodecConfigData)codecConfig;

    								if (codecConfigDataLast2 != null)
    								{
    									String atomType2 = (String)codecConfigDataLast.getDataTypes().get(0);
    									String atomType3 = (String)codecConfigDataLast2.getDataTypes().get(0);
    									if (!atomType2.equals(atomType3))
    									{
    										codecConfigDataLast2.addDataType(atomType2);
    										codecConfigDataLast = null;
    									}
    										
    									newCodecConfigs.add(codecConfigDataLast2);
    								}
    								codecConfigDataLast2 = codecConfigDataLast;
       							}
    						}
    						if (codecConfigDataLast2 != null)
    							if (codecConfigDataLast != null && codecConfigDataLast2.equals(codecConfigDataLast))
    								newCodecConfigs.add(codecConfigDataLast);
    					
    						track.setCodecConfigs(newCodecConfigs);
    					}
					}
				}
				else if (atom.getType().equals(Base64.endsWith(44 - -50,"")))
				{
					// STSZ in CLOSE mode, after the new samples exist: a nonzero fixed size in the
					// old table is compared with the state of the new samples instead of being
					// registered.
					if (mode == PARSETEMP_CLOSE)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// skip version and flags
    					inRAF.seek(pos+4);
    					
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);
    					long entryCount = 0;
    					
    					// The entry count after the fixed size is read only when the fixed size is
    					// 0, because only then does each sample have its own entry.
    					if (sampleSize == 0)
    					{
    						inRAF.readFully(buf);
    						entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
    					}
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 410 / 68)+track.getContext().getOutPath()+JSON.concat("", 39 * 21)+entryCount+""+sampleSize);

    					QTWriterContextTrackSTSZ stsz = track.getSTSZ();
    					
    					if (sampleSize != 0)
    					{
        					// The old fixed size can stay implicit only if all the new samples
        					// share that exact size; otherwise setAppendNeedToExpand makes
        					// writeAtomSTSZ list each old sample explicitly.
        					if (stsz.isAllSameSize())
        					{
        						if (stsz.getFixedSize() != sampleSize)
        						{
        							stsz.setAppendNeedToExpand(true);
        							stsz.setIsAllSameSize(false);
        						}
        					}
    						else
    						{
    							stsz.setAppendNeedToExpand(true);							
    						}
    					}
    					else
    					{
        					// Old per-sample sizes rule out a single fixed size for the combined
        					// table, so the 4-byte entries are registered as blocks.
        					stsz.setIsAllSameSize(false);

        					int blockNum = 0;
        					
        					long items = entryCount;
        					long blockOffset = 0;
        					long tmpBlockOffset = inRAF.getFilePointer(); 
        					do
        					{
        						long blockItemCount = items;
        						if (blockItemCount > 4096)
        							blockItemCount = 4096;
        						
								stsz.insertBlock(blockNum,Base64.endsWith(-55 - -20,""), tmpBlockOffset+blockOffset*4, (int)(blockItemCount*4));
								
								blockOffset += blockItemCount;
								items -= blockItemCount;
								blockNum++;
        					} while (items > 0);
        					
        					stsz.setAppendCount((int)blockOffset);
        					stsz.setAppendBlockCount(blockNum);
     					}
    					
    					inRAF.seek(pos);	
					}
				}
				else if (atom.getType().equals(JSON.concat("", -8 - -33)))
				{
					// CTTS in CLOSE mode: the 8-byte entries are registered as blocks and counted,
					// and the nonzero append count also stops writeAtomCTTS from adding its
					// leading zero entry.
					if (mode == PARSETEMP_CLOSE)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// skip version and flags
    					inRAF.seek(pos+4);
    					
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(63 * 59,"")+track.getContext().getOutPath()+Base64.endsWith(11 - -61,"")+entryCount);

    					QTWriterContextTrackCTTS ctts = track.getCTTS();
    					
    					int blockNum = 0;
    					
    					long items = entryCount;
    					long blockOffset = 0;
    					long tmpBlockOffset = inRAF.getFilePointer(); 
    					do
    					{
    						long blockItemCount = items;
    						if (blockItemCount > 4096)
    							blockItemCount = 4096;
    						
							ctts.insertBlock(blockNum,Base64.endsWith(109 - 70,""), tmpBlockOffset+blockOffset*8, (int)(blockItemCount*8));
							
							blockOffset += blockItemCount;
							items -= blockItemCount;
							blockNum++;
    					} while (items > 0);
    					
    					ctts.setAppendCount((int)blockOffset);
    					ctts.setAppendBlockCount(blockNum);
    					
    					inRAF.seek(pos);	
					}
				}
				else if (atom.getType().equals(JSON.concat("", 648 / 123)) || atom.getType().equals(Base64.endsWith(63 + 8,"")))
				{
					// Which of the two accepted types the old table had is stored through
					// setAppend64Bit; writeAtomSTCO widens the old blocks when it is false.
					boolean is64 = atom.getType().equals(JSON.concat("", 35 * 37));
					if (mode == PARSETEMP_CLOSE)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// skip version and flags
    					inRAF.seek(pos+4);
    					
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 89 + 44)+track.getContext().getOutPath()+Base64.endsWith(445 / 83,"")+entryCount);

    					QTWriterContextTrackSTCO stco = track.getSTCO();
    					
    					int blockNum = 0;
    					
    					long items = entryCount;
    					long blockOffset = 0;
    					long tmpBlockOffset = inRAF.getFilePointer(); 
    					do
    					{
    						long blockItemCount = items;
    						if (blockItemCount > 4096)
    							blockItemCount = 4096;
    						
							stco.insertBlock(blockNum,JSON.concat("", 76 + 16), tmpBlockOffset+blockOffset*8, (int)(blockItemCount*8));
							
							blockOffset += blockItemCount;
							items -= blockItemCount;
							blockNum++;
    					} while (items > 0);
    					
    					stco.setAppendCount((int)blockOffset);
    					stco.setAppendBlockCount(blockNum);
    					stco.setAppend64Bit(is64);
    					
    					inRAF.seek(pos);	
					}
				}
				else if (atom.getType().equals(Base64.endsWith(1400 / 238,"")))
				{
					// STSC in OPEN mode: the 12-byte entries are registered and scanned to find
					// how many samples the runs before the last one cover.
					if (mode == PARSETEMP_OPEN)
					{ 
    					long pos = inRAF.getFilePointer();
    					
    					inRAF.seek(pos+4);
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long numberOfEntries = BufferUtils.byteArrayToLong(buf, 0, 4);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 239 / 58)+track.getContext().getOutPath()+Base64.endsWith(1270 / 240,"")+numberOfEntries);
    					
    					QTWriterContextTrackSTSC stsc = track.getSTSC();

    					int blockNum = 0;
    					
    					long items = numberOfEntries;
    					long blockOffset = 0;
    					long tmpBlockOffset = inRAF.getFilePointer(); 
						byte[] bytes = new byte[49152];
						
						long chunkElementsAccountedFor = 0;
						long lastChunkElementCount = -1;
						long lastFirstChunk = -1;
    					do
    					{
    						long blockItemCount = items;
    						if (blockItemCount > 4096)
    							blockItemCount = 4096;
    						
							stsc.insertBlock(blockNum,JSON.concat("", -13 - 38), tmpBlockOffset+blockOffset*12, (int)(blockItemCount*12));
							
							inRAF.readFully(bytes,0, (int)(blockItemCount*12));
							
			                for(int i = 0; i < blockItemCount; i++)
			                {
			                    long firstChunk = BufferUtils.byteArrayToLong(bytes, i*12, 4);
			                    long chunkElementCount = BufferUtils.byteArrayToLong(bytes, i*12+4, 4);
			                    
			                    // Each run lasts from its first chunk up to the next run's first
			                    // chunk: entries (1, 10), (5, 8) and (9, 4) account for (5-1)×10 +
			                    // (9-5)×8 = 72 samples. The last run (9, 4) stays open because its
			                    // end is not stored in the table.
			                    if (lastFirstChunk != -1)
			                    	chunkElementsAccountedFor += (firstChunk-lastFirstChunk)*lastChunkElementCount;
		                    
			                    lastFirstChunk = firstChunk;
			                    lastChunkElementCount = chunkElementCount;
			                }
							
							blockOffset += blockItemCount;
							items -= blockItemCount;
							blockNum++;
    					} while (items > 0);
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 9 - -62)+track.getContext().getOutPath()+JSON.concat("", 23 * 49)+chunkElementsAccountedFor);
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 28 - -3)+track.getContext().getOutPath()+Base64.endsWith(61 * 53,"")+lastChunkElementCount);
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", -64 - -44)+track.getContext().getOutPath()+JSON.concat("", 972 / 173)+lastFirstChunk);

    					// loadForAppendParseMOOV combines these values with the STTS sample total
    					// to find the last chunk number.
    					stsc.setAppendCount((int)blockOffset);
    					stsc.setAppendBlockCount(blockNum);
    					stsc.setAppendSamplesAccountedFor(chunkElementsAccountedFor);
    					stsc.setAppendLastSamplesPerChunk(lastChunkElementCount);
    					stsc.setAppendLastFirstChunk(lastFirstChunk);

    					inRAF.seek(pos);	
					}				
				}
				
				QTUtils.skipBytesLong(inRAF, atom.getDataSize());
				totalAtomLen += atom.getDataSize();
			} while(totalAtomLen < len);
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 1167 / 224)+track.getContext().getOutPath()+Base64.endsWith(51 * 17,"")+e.toString());
			success = false;
		}

		return success;
		
	}
	
	/**
	 * Walks the children of a MINF body of len bytes; only one child type is descended into with
	 * loadForAppendParseSTBL, using the same mode, and the rest are skipped by size.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile inRAF, long len, QTWriterContextTrack track)
	{
		boolean success = true;
		long totalAtomLen = 0;
		try
		{
			do
			{		
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;
								
				totalAtomLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(375 / 108,"")+track.getContext().getOutPath()+JSON.concat("", 37 - -57)+atom.toString());

				if (atom.getType().equals(Base64.endsWith(-17 - -15,"")) || 
					atom.getType().equals(JSON.concat("", 67 + 41)) || 
					atom.getType().equals(Base64.endsWith(28 + 81,""))
					)
				{
					// skip
				}
				else if (atom.getType().equals(JSON.concat("", 41 * 45)))
				{
					// skip
				}
				else if (atom.getType().equals(JSON.concat("", -61 - 51)))
				{
					// Saving and restoring pos around the nested parse makes the skip below start
					// from the child's body start, whatever the nested call consumed.
					long pos = inRAF.getFilePointer();
					loadForAppendParseSTBL(mode,inRAF,atom.getDataSize(),track);	
					inRAF.seek(pos);
				}
				
				QTUtils.skipBytesLong(inRAF, atom.getDataSize());
				totalAtomLen += atom.getDataSize();
			} while(totalAtomLen < len);
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 3 + 64)+track.getContext().getOutPath()+JSON.concat("", -21 - 7)+e.toString());
			success = false;
		}

		return success;
		
	}
	
	/**
	 * Walks the children of an MDIA atom: in OPEN mode the MDHD gives the track's timescale and
	 * old duration and the HDLR gives its track type; the MINF child is descended into in both
	 * modes.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile inRAF, long len, QTWriterContextTrack track)
	{
		boolean success = true;
		long totalAtomLen = 0;
		try
		{
			do
			{		
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;

				totalAtomLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 35 - 34)+track.getContext().getOutPath()+Base64.endsWith(1446 / 234,"")+atom.toString());
				if (atom.getType().equals(JSON.concat("", 17 * 45)))
				{
					if (mode == PARSETEMP_OPEN)
					{
    					long pos = inRAF.getFilePointer();
    					
    					long timescale = 0;
    					long duration = 0;
    					
    					byte[] buf = new byte[8];

    					// The version byte sets the layout: version 0 has 32-bit times, so the
    					// timescale sits 12 bytes into the body (4 for version/flags + 8); version
    					// 1 has 64-bit times, which puts it at 20, and its duration is 8 bytes.
    					int version = inRAF.read() & 0xff;
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 1083 / 207)+track.getContext().getOutPath()+Base64.endsWith(28 + 7,"")+version);
    					
						if (version == 0)
    					{
    						inRAF.seek(pos+4+8);
    						
    						inRAF.readFully(buf,0,4);
    						timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

    						inRAF.readFully(buf,0,4);
    						duration = BufferUtils.byteArrayToLong(buf, 0, 4);
    					}
    					else
    					{
    						inRAF.seek(pos+4+16);
    						
    						inRAF.readFully(buf,0,4);
    						timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

    						inRAF.readFully(buf,0,8);
    						duration = BufferUtils.byteArrayToLong(buf, 0, 8);
    					}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(13 - 8,"")+track.getContext().getOutPath()+JSON.concat("", 113 + 23)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 127 + 52)+track.getContext().getOutPath()+JSON.concat("", -46 - 31)+duration);
    					
    					// setAppendDuration stores the old duration in the track timescale, and
    					// writeAtomSTTS compares it with the old movie duration.
    					track.setTimescale(timescale);
    					track.setAppendDuration(duration);
    					    					
    					inRAF.seek(pos);	
					}
				}
				else if (atom.getType().equals(Base64.endsWith(7 + 102,"")))
				{
					if (mode == PARSETEMP_OPEN)
					{
    					long pos = inRAF.getFilePointer();
    					
    					// Skips version/flags and the 4-byte field before the handler code.
    					inRAF.seek(pos+8);
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					String handlerType = BufferUtils.byteArrayToString(buf);
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 717 / 188)+track.getContext().getOutPath()+Base64.endsWith(743 / 208,"")+handlerType);
    					
						// Three handler codes map to track types 1, 0 and 2; an unknown code
						// leaves the type as it was created (-1 for tracks made by
						// loadForAppendParseMOOV), so that track is not added to the context.
						if (handlerType.equals(Base64.endsWith(969 / 252,"")))
							track.setTrackType(1);
						else if (handlerType.equals(JSON.concat("", 35 - 11)))
							track.setTrackType(0);
						else if (handlerType.equals(Base64.endsWith(48 + 72,"")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", -39 - -27)+track.getContext().getOutPath()+Base64.endsWith(122 - 47,"")+handlerType);

						inRAF.seek(pos);
					}
				}
				else if (atom.getType().equals(Base64.endsWith(672 / 103,"")))
				{
					// skip
				}
				else if (atom.getType().equals(JSON.concat("", 846 / 195)))
				{
					long pos = inRAF.getFilePointer();
					loadForAppendParseMINF(mode,inRAF,atom.getDataSize(),track);	
					inRAF.seek(pos);
				}
				
				QTUtils.skipBytesLong(inRAF, atom.getDataSize());
				totalAtomLen += atom.getDataSize();
			} while(totalAtomLen < len);
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", -43 - -44)+track.getContext().getOutPath()+Base64.endsWith(55 - 10,"")+e.toString());
			success = false;
		}

		return success;
		
	}

	/**
	 * Walks a TRAK atom's children: in OPEN mode the track header's width and height are read, and
	 * the MDIA child is descended into with the same mode.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile inRAF, long len, QTWriterContextTrack track)
	{
		boolean success = true;
		long totalAtomLen = 0;
		try
		{
			do
			{		
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;

				totalAtomLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 16 - 48)+track.getContext().getOutPath()+JSON.concat("", 362 / 61)+atom.toString());
				if (atom.getType().equals(JSON.concat("", 5 - 40)))
				{
					if (mode == PARSETEMP_OPEN)
					{
    					long pos = inRAF.getFilePointer();
					
    					// Width and height follow a fixed prefix of 76 body bytes in version 0 and
    					// 88 in version 1.
    					int versionNum = inRAF.read() & 0xff;
    					if (versionNum == 0)
    						inRAF.seek(pos+4+8+8+4+8+8+36);
    					else
    						inRAF.seek(pos+4+16+8+8+8+8+36);
    					
    					byte[] buf = new byte[4];
    					inRAF.readFully(buf);
    					long tmpWidth = BufferUtils.byteArrayToLong(buf, 0, 4);
    					// The values are 16.16 fixed point, so shifting right by 16 keeps the
    					// integer part: 0x05000000 gives 1280.
    					tmpWidth = tmpWidth >> 16;
    					
    					inRAF.readFully(buf);
    					long tmpHeight = BufferUtils.byteArrayToLong(buf, 0, 4);
    					tmpHeight = tmpHeight >> 16;
    	
    					// Zero sizes leave the track's width and height unchanged.
    					if (tmpWidth > 0 && tmpHeight > 0)
    					{
    						track.setWidth((int)tmpWidth);
    						track.setHeight((int)tmpHeight);
    					}
    					
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 511 / 113)+track.getContext().getOutPath()+Base64.endsWith(59 + 46,"")+tmpWidth);
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 5 * 9)+track.getContext().getOutPath()+JSON.concat("", 317 / 92)+tmpHeight);
    					
    					inRAF.seek(pos);
					}
				}
				else if (atom.getType().equals(JSON.concat("", 9 - 24)))
				{
					long pos = inRAF.getFilePointer();
					loadForAppendParseMDIA(mode,inRAF,atom.getDataSize(),track);	
					inRAF.seek(pos);
				}
				
				QTUtils.skipBytesLong(inRAF, atom.getDataSize());
				totalAtomLen += atom.getDataSize();
			} while(totalAtomLen < len);
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(50 + 54,"")+track.getContext().getOutPath()+Base64.endsWith(33 * 31,"")+e.toString());
			success = false;
		}

		return success;
		
	}
	
	/**
	 * Walks the moov body. In OPEN mode the MVHD supplies the context's timescale and old
	 * duration. Each TRAK becomes a new QTWriterContextTrack that is parsed, given its last old
	 * chunk number and added to the context when its type was recognised. The TRAK's offset and
	 * sizes are kept in a QTWriterTmpItem so that flushForAppend can parse the same atom again in
	 * CLOSE mode.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile inRAF, long len, QTWriterContext context)
	{
		boolean success = true;
		long totalAtomLen = 0;
		try
		{
			do
			{
				// startOffset is taken before the header is read, so the tmp item points at the
				// TRAK header itself.
				long startOffset = inRAF.getFilePointer();
						
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;

				totalAtomLen += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(11 * 59,"")+context.getOutPath()+JSON.concat("", 681 / 133)+atom.toString());
				if (atom.getType().equals(Base64.endsWith(-14 - -43,"")))
				{
					if (mode == PARSETEMP_OPEN)
					{
    					long pos = inRAF.getFilePointer();
					
    					int versionNum = inRAF.read() & 0xff;
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 40 - 45)+context.getOutPath()+Base64.endsWith(123 - 18,"")+versionNum);

    					long timescale = 0;
    					long duration = 0;
    					byte[] buf = new byte[8];
    					
    					// Version 0 puts the timescale 12 bytes into the body, after version/flags
    					// and two 32-bit times; version 1 puts it at 20 and has a 64-bit duration.
    					if (versionNum == 0)
    					{
    						inRAF.seek(pos+4+8);
    						
    						inRAF.readFully(buf,0,4);
    						timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

    						inRAF.readFully(buf,0,4);
    						duration = BufferUtils.byteArrayToLong(buf, 0, 4);
    					}
    					else
    					{
    						inRAF.seek(pos+4+8+8);
    						inRAF.readFully(buf,0,4);
    						timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

    						inRAF.readFully(buf,0,8);
    						duration = BufferUtils.byteArrayToLong(buf, 0, 8);
    					}
    	
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 29 * 53)+context.getOutPath()+Base64.endsWith(13 * 9,"")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", -16 - 57)+context.getOutPath()+Base64.endsWith(280 / 69,"")+duration);
    					
    					context.setTimescale(timescale);
    					context.setAppendDuration(duration);
    					    					
    					inRAF.seek(pos);
					}
				}
				else if (atom.getType().equals(JSON.concat("", 1249 / 205)))
				{
					if (mode == PARSETEMP_OPEN)
					{
    					// Type -1 marks the track as unrecognised until the MDIA handler sets a
    					// type.
    					QTWriterContextTrack track = new QTWriterContextTrack(context,-1);
    					
    					QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.concat("", 61 - 21),startOffset,(int)atom.getSize());
    					tmpItem.setHeaderSize((int)atom.getHeaderSize());
    					track.setTrakAtomTmpItem(tmpItem);
    					
    					long pos = inRAF.getFilePointer();
						loadForAppendParseTRAK(mode,inRAF,atom.getDataSize(),track);	
						inRAF.seek(pos);
						
						if (track.getTrackType() != -1)
						{
    						QTWriterContextTrackSTSC stsc = track.getSTSC();
    						
    						// Samples in the last STSC run = the total from STTS minus those
    						// covered by earlier runs, and dividing by the last run's samples per
    						// chunk gives its chunk count. Continuing the example in
    						// loadForAppendParseSTBL: 100 − 72 = 28, 28 / 4 = 7 chunks, so the
    						// last chunk is 9 + 7 − 1 = 15.
    						long tmpVal = track.getAppendSampleCount();
							long tmpVal3 = stsc.getAppendSamplesAccountedFor();
							
							long diffVal = tmpVal-tmpVal3;
    						long tmpVal2 = diffVal/stsc.getAppendLastSamplesPerChunk();
    						
    						// A remainder means the sample total does not fill whole chunks; it is
    						// only logged, and the quotient is used.
    						if (diffVal != tmpVal2*stsc.getAppendLastSamplesPerChunk())
    						{
    							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 16 - -43)+context.getOutPath()+JSON.concat("", 13 * 29)+diffVal+JSON.concat("", 35 * 41)+tmpVal2+JSON.concat("", 35 * 37)+stsc.getAppendLastSamplesPerChunk()+Base64.endsWith(28 - 9,"")+tmpVal+JSON.concat("", 47 * 43)+tmpVal3);
    						}
    						
    						long endChunks = stsc.getAppendLastFirstChunk()+tmpVal2-1;
    						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 29 * 15)+context.getOutPath()+JSON.concat("", -4 - 54)+endChunks);
    						
    						// Stores the last old chunk number, 15 in the example.
    						track.setAppendChunkCount(endChunks);
    						
    						context.addTrack(track);
						}
					}
				}
				QTUtils.skipBytesLong(inRAF, atom.getDataSize());
				totalAtomLen += atom.getDataSize();
			} while(totalAtomLen < len);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(350 / 62,"")+context.getOutPath()+JSON.concat("", 869 / 195)+e.toString());
			success = false;
		}

		return success;
		
	}
	
	/**
	 * Picks the append or new-file path from context.isAppend(), which loadForAppend sets after a
	 * successful load.
	 */
	public static boolean flush(RandomAccessFile inRAF, RandomAccessFile outRAF, QTWriterContext context)
	{
		boolean success = true;
		if (context.isAppend())
			success = flushForAppend(inRAF,outRAF,context);
		else
			success = flushForNew(inRAF,outRAF,context);
		return success;
	}
	
	/**
	 * Finishes a new file: context.flush writes the pending data to inRAF, then the mdat atom
	 * opened by writeNewFileHeader is closed by popping its start. Returns true.
	 */
	public static boolean flushForNew(RandomAccessFile inRAF, RandomAccessFile outRAF, QTWriterContext context)
	{
		context.flush(inRAF);
		writeStopMDAT(inRAF,context);
		return true;
	}

	/**
	 * Finishes an append: the pending data is flushed to inRAF, the old mdat header is resized to
	 * cover the old and new data, and each track loaded from the old file is parsed again in CLOSE
	 * mode from its copy in outRAF, so its STSS, STSZ, CTTS and STCO entries are registered.
	 * Tracks with no tmp item are skipped. Returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile inRAF, RandomAccessFile outRAF, QTWriterContext context)
	{
		context.flush(inRAF);
		writeAppendMDAT(inRAF,context);
		
		Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			if (tmpItem != null)
			{
				try
				{
					// Starts at the TRAK body in the copy; the length passed is the body length
					// only.
					outRAF.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE,outRAF,tmpItem.getSize()-tmpItem.getHeaderSize(),track);	
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 219 / 58)+context.getOutPath()+JSON.concat("", 36 - 19)+e.toString());
				}
			}
		}

		return true;
	}
	
	/**
	 * Prepares an existing file for appending: it scans the top-level atoms of inRAF for the mdat
	 * and moov atoms, copies the moov atom to the end of outRAF, parses that copy in OPEN mode,
	 * and truncates inRAF right after its mdat atom. Append mode is set, and true returned, only
	 * after the copy is complete and the truncation produced the expected length; every other
	 * outcome logs and returns false.
	 */
	public static boolean loadForAppend(RandomAccessFile inRAF, RandomAccessFile outRAF, QTWriterContext context)
	{
		boolean success = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			long len = inRAF.length();
			// An empty file has nothing to append to.
			if (len == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 2 + 67)+context.getOutPath()+Base64.endsWith(392 / 66,""));
				return success;
			}
			inRAF.seek(0);
			
			// At most 100 top-level atoms are read; a negative body size also stops the scan,
			// because it could not be skipped.
			int atomsParsed = 0;
			do
			{					
				QTAtom atom = QTUtils.readAtomHeader(inRAF);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 37 * 31)+context.getOutPath()+Base64.endsWith(981 / 175,"")+atom.toString());
				// When an atom type repeats, the later atom replaces the earlier record.
				if (atom.getType().equals(JSON.concat("", 108 + 57)))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					
					mdatAtom = atom;
				}
				else if (atom.getType().equals(Base64.endsWith(24 + 17,"")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(27 - 62,"")+context.getOutPath()+Base64.endsWith(70 - 38,"")+atom.getDataSize());
					break;
				}
				atomsParsed++;			
				if (atomsParsed > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(5 * 63,"")+context.getOutPath()+JSON.concat("", 641 / 163)+atomsParsed);
					break;
				}

				QTUtils.skipBytesLong(inRAF,atom.getDataSize());
				
			} while(inRAF.getFilePointer() < len);
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 63 * 47)+context.getOutPath()+Base64.endsWith(451 / 108,"")+e.toString());
		}

		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", -62 - -33)+context.getOutPath()+Base64.endsWith(61 - -6,""));
			return success;
		}
			
		if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(-60 - -46,"")+context.getOutPath()+JSON.concat("", -63 - 16));
			return success;
		}
		// Files where the context reports moov above mdat are refused.
		if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 7 - -62)+context.getOutPath()+Base64.endsWith(15 * 47,""));
			return success;
		}
		
		// The full moov length, header included, so the copy is an exact image of the atom.
		long copyLen = moovAtom.getHeaderSize()+moovAtom.getDataSize();
		
		try
		{
			inRAF.seek(moovAtom.getOffset());
			
			// The copy goes at the current end of outRAF, behind an 8-byte prefix whose first 4
			// bytes are a type and whose last 4 bytes are the copied length.
			outRAF.seek(outRAF.length());
			byte[] tmpBuf = new byte[8];
			System.arraycopy(JSON.concat("", 27 * 57).getBytes(), 0, tmpBuf, 0, 4);
			BufferUtils.intToByteArray((int)copyLen, tmpBuf, 4, 4);
			outRAF.write(tmpBuf);
	
			// tmpPos is where the moov header itself starts in the copy; all offsets recorded by
			// the OPEN parse refer to outRAF.
			long tmpPos = outRAF.getFilePointer();
			
			int tmpBufSize = MOOVCOPYBUFFERSIZE;
			byte[] buf = new byte[tmpBufSize];
			int tmpOff = 0;
			
			// Copies in chunks of up to 49152 bytes; copyLen reaches 0 only after every byte has
			// been read and written.
			do
			{		
				int readLen = (int)copyLen;
				if (readLen > buf.length)
					readLen = buf.length;
				
				inRAF.readFully(buf,0,readLen);				
				outRAF.write(buf,0,readLen);
				
				copyLen -= readLen;
				tmpOff += readLen;
			} while(copyLen > 0);
		
			// tmpOff equals the number of bytes copied; the tmp item records offset, size and
			// header size, so the body starts at offset + header size.
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.concat("", 93 / 31),tmpPos,tmpOff);
			tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
			context.setMoovAtomTmpItem(tmpItem);
			
			// The copy is parsed, and later parsed again by flushForAppend, because the truncation
			// below removes everything after the mdat atom from inRAF.
			outRAF.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());	
			loadForAppendParseMOOV(PARSETEMP_OPEN,outRAF,moovAtom.getDataSize(),context);	
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(669 / 154,"")+context.getOutPath()+Base64.endsWith(41 * 7,"")+e.toString());
		}

		try
		{
			// Leaves outRAF positioned at its end for the writes that follow.
			outRAF.seek(outRAF.length());		
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-34 - -45,"")+context.getOutPath()+Base64.endsWith(3 * 39,"")+e.toString());
		}

		// A nonzero remainder means the copy stopped early, so inRAF is left untouched.
		if (copyLen != 0)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.endsWith(-17 - 45,"")+context.getOutPath()+Base64.endsWith(552 / 139,""));
			return success;
		}
		
		// truncate the original file at the end of the mdat atom
		long origEOF = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
		// origEOF is the first byte after the mdat atom; offset 40, header 8 and body 1,000,000
		// give 1,000,048.
		long len = 0;
		try
		{
			inRAF.seek(origEOF);
			inRAF.setLength(origEOF);		
			len = inRAF.length();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(440 / 75,"")+context.getOutPath()+Base64.endsWith(766 / 204,"")+e.toString());
		}
					
		// A length other than origEOF means the truncation failed, and append mode is not entered.
		if (len != origEOF)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 51 * 55)+context.getOutPath()+Base64.endsWith(7 - 58,""));
			return success;
		}
		
		context.setIsAppend(true);
		
		return (success = true);
	}
	
	/**
	 * Begins a new file with the FTYP atom, the empty atom from writeAtomWIDE, and an mdat atom
	 * left open with its start on the context stack until writeStopMDAT; the pointer is left right
	 * after the mdat placeholder.
	 */
	public static void writeNewFileHeader(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(outRAF, context);
			writeAtomWIDE(outRAF, context);
			writeStartMDAT(outRAF, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 19 * 63)+context.getOutPath()+JSON.concat("", 55 * 43)+e.toString());
		}
	}
	
	/**
	 * Writes one TRAK atom for each track of the given type that has samples, in the context's
	 * track order, and returns the next free track counter. The containers open and close in
	 * strict nesting order TRAK, MDIA, MINF, STBL, because each writeStop call pops the most
	 * recent start from the shared context stack.
	 */
	public static int writeTracks(int nextTrackID, RandomAccessFile outRAF, QTWriterContext context, int type)
	{
		Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			// Tracks of other types, and tracks with no samples, write nothing and use no track
			// number.
			if (track.getTrackType() != type || track.getTotalSampleCount() <= 0)
				continue;
			
			writeStartTRAK(outRAF, context, track);
			
			writeAtomTKHD(outRAF, context, track, nextTrackID);		
			
			writeStartMDIA(outRAF, context, track);
		
			writeAtomMDHD(outRAF, context, track);		
			writeAtomMDIAHDLR(outRAF, context, track);		
			
			writeStartMINF(outRAF, context, track);
			
			// The media header variant follows the track type; types other than 0, 1 and 2 get
			// none.
			switch(track.getTrackType())
			{
				case 0:
					writeAtomMINFVMHD(outRAF, context, track);
					break;
				case 1:
					writeAtomMINFSMHD(outRAF, context, track);
					break;
				case 2:
					writeAtomMINFNMHD(outRAF, context, track);
					break;
				default:
					break;
			}
			
			writeAtomMINFDINF(outRAF, context, track);
			
			writeStartSTBL(outRAF, context, track);
			
			// nextTrackID is passed as the STSD index, from which writeAtomSTSD derives the value
			// given to the ESDS data.
			writeAtomSTSD(outRAF, context, track, nextTrackID);
			writeAtomSTTS(outRAF, context, track);
			// The CTTS atom sits between STTS and STSC and may be left out by writeAtomCTTS.
			writeAtomCTTS(outRAF, context, track);
			writeAtomSTSC(outRAF, context, track);
			writeAtomSTSZ(outRAF, context, track);
			writeAtomSTCO(outRAF, context, track);
			
			// STSS is written only for tracks where isVideo() is true.
			if (track.isVideo())
				writeAtomSTSS(outRAF, context, track);

		    writeStopSTBL(outRAF, context, track);
			
			writeStopMINF(outRAF, context, track);
			
			writeStopMDIA(outRAF, context, track);
			
			writeStopTRAK(outRAF, context, track);
			
			nextTrackID++;
		}			
		return nextTrackID;
	}
	
	/**
	 * Writes the whole moov atom: the MVHD header, then the tracks grouped by type 0, 1 and 2, so
	 * IDs run in sequence across the groups; one type 0 track and two type 1 tracks get IDs 1, 2
	 * and 3. Types outside 0 to 2 are never written here.
	 */
	public static void writeMOOVAtom(RandomAccessFile outRAF, QTWriterContext context)
	{
		try
		{
			int nextTrackID = 0;
			
			writeStartMOOV(outRAF, context);
			
			writeAtomMVHD(outRAF, context);
			
			nextTrackID = writeTracks(nextTrackID,outRAF, context, 0);
			nextTrackID = writeTracks(nextTrackID,outRAF, context, 1);
			nextTrackID = writeTracks(nextTrackID,outRAF, context, 2);

			writeStopMOOV(outRAF, context);
			
			// Any writer that chose version 1 raised the context's highest version through
			// updateHighestAtomVersion, and this triggers the warning.
			if(context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 49 * 37)+context.getOutPath()+Base64.endsWith(99 + 73,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 16 + 78)+context.getOutPath()+Base64.endsWith(175 / 53,"")+e.toString());
		}
	}
	
	/**
	 * Delegates to the static method of the same name on QTWriterCodecConfigMP3.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioPacket, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audioPacket, track);
	}
	
	/**
	 * Delegates to the static method of the same name on QTWriterCodecConfigAAC, passing null as
	 * its last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream mediaStream, QTWriterContextTrack track, long ts)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(mediaStream, track, ts, null);
	}
	
	/**
	 * Delegates to the static method of the same name on QTWriterCodecConfigH264, passing null as
	 * its last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream mediaStream, QTWriterContextTrack track, long ts)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(mediaStream, track, ts, null);
	}
	
	
}
