/*
 * Static helpers for three jobs: measuring a stored stream's duration and bitrate by opening an
 * IMediaReader chosen by its extension, writing one message onto an OutputStream as a header
 * followed by payload pieces, and filling a StreamList from an XML file. The two writers share
 * state with their caller through an AMFObj, which remembers the stream id, size, type and
 * timecodes last sent on that chunk stream. They also share the scratch array rw, where header
 * bytes are staged at indexes 0 to 11 before being written, so it must hold at least 12 bytes. The
 * measuring methods and the XML loader catch any Exception and log it, then return 0.0 or leave
 * the list as filled so far.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils {

	/**
	 * Determine the length of the stream.
	 * 
	 * @param mediaStream
	 *            media stream to get the length of.
	 */
	static public double getStreamLength(IMediaStream mediaStream) {
		// Stays 0.0 when no reader matches the extension or when reading fails.
		double result = 0.0;
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamName = mediaStream.getName();
		try {
			// The reader is picked by the stream's extension from the virtual host's registered
			// media readers; a null reader skips the measurement.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaStream.getExt());
			if (mediaReader != null) {
				String srcRootDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, mediaStream.getExt(), srcRootDirectory, mediaStream.getName());
				// Reader duration is scaled down by 1000, so a duration of 90500 yields 90.5.
				result = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		} catch (Exception e) {
			// The message carries the application instance and the stream name; the caller still
			// gets 0.0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 1100 / 219) + appInstance + "" + streamName + Base64.valueOf("", 66 + 41) + e.toString());
		}
		return result;
	}

	/**
	 * Determine the bitrate of the stream.
	 * 
	 * @param mediaStream
	 *            media stream to get the bitrate of.
	 */
	static public double getStreamBitrate(IMediaStream mediaStream) {
		// Bits per second over the whole stored length, or 0.0 when there is no reader, the
		// duration is zero or reading fails.
		double result = 0.0;
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamName = mediaStream.getName();
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaStream.getExt());
			if (mediaReader != null) {
				String srcRootDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, mediaStream, mediaStream.getExt(), srcRootDirectory, mediaStream.getName());
				double len = mediaReader.getDuration() / 1000.0;
				// Total byte length as reported by the reader, used as the numerator of the
				// bitrate.
				long byteLen = mediaReader.getLength();
				// Guards against dividing by a zero duration. Example: 1250000 bytes over a
				// duration of 10000 gives len 10.0 and 1250000 * 8 / 10 = 1000000.
				if (len != 0.0)
					result = ((byteLen * 8.0) / len);
				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(471 / 132, "") + appInstance + "" + streamName + Base64.valueOf("", 1335 / 206) + e.toString());
		}
		return result;
	}

	/**
	 * Determine the length of a stream.
	 * 
	 * @param appInstance
	 *            the application instance this method is running under.
	 * @param streamName
	 *            the name of the stream to get the length of.
	 */
	static public double getStreamLength(IApplicationInstance appInstance, String streamName) {
		// Works from a name alone by building a disconnected stream for the reader to open, so no
		// live IMediaStream is needed.
		double result = 0.0;
		String separator = Base64.valueOf("", 48 - 1);
		String delimiter = FileChunk.lastIndexOf(370 / 89, "");
		String decodedStreamName = streamName;
		// The split result is used as two parts: index 0 is the bare stream name and index 1 is
		// the extension that selects the reader.
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(decodedStreamName, separator);
		decodedStreamName = streamNameParts[0];
		String ext = streamNameParts[1];
		String qstring = "";
		boolean hasDelimiter = decodedStreamName.indexOf(delimiter) >= 0;
		int streamSeperator = decodedStreamName.indexOf("");
		if (!hasDelimiter && streamSeperator >= 0) {
			qstring = decodedStreamName.substring(streamSeperator + 1);
			decodedStreamName = decodedStreamName.substring(0, streamSeperator);
		}
		// Empty properties, needed only to initialize the stand-alone stream.
		WMSProperties userProps = new WMSProperties();
		IMediaStream stream = null;
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				// The disconnected stream is attached to the application's stream map with id 0,
				// then named with the decoded name, extension and query string so the reader can
				// resolve it.
				stream = new MediaStreamDisconnected();
				stream.init(streams, 0, userProps);
				stream.setName(decodedStreamName, null, ext, qstring, 0.0, -1.0, 1);
				// Files are looked up under the application's stream storage path.
				String srcRootDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, ext, srcRootDirectory, decodedStreamName);
				// Same scaling as the stream-based overload: duration divided by 1000.0.
				result = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		} catch (Exception e) {
			// Logs the decoded name rather than the raw name passed in.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(312 / 51, "") + appInstance + "" + decodedStreamName + FileChunk.lastIndexOf(763 / 222, "") + e.toString());
		}
		return result;
	}

	/**
	 * Determine the bitrate of a stream.
	 * 
	 * @param appInstance
	 *            the application instance this method is running under.
	 * @param streamName
	 *            the name of the stream to get the bitrate of.
	 */
	static public double getStreamBitrate(IApplicationInstance appInstance, String streamName) {
		// Same name parsing and disconnected-stream setup as the name-based getStreamLength; only
		// the result is computed differently.
		double result = 0.0;
		String separator = Base64.valueOf("", 784 / 192);
		String delimiter = FileChunk.lastIndexOf(32 - 30, "");
		String decodedStreamName = streamName;
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(decodedStreamName, separator);
		decodedStreamName = streamNameParts[0];
		String ext = streamNameParts[1];
		String qstring = "";
		boolean hasDelimiter = decodedStreamName.indexOf(delimiter) >= 0;
		int streamSeperator = decodedStreamName.indexOf("");
		if (!hasDelimiter && streamSeperator >= 0) {
			qstring = decodedStreamName.substring(streamSeperator + 1);
			decodedStreamName = decodedStreamName.substring(0, streamSeperator);
		}
		WMSProperties userProps = new WMSProperties();
		IMediaStream stream = null;
		try {
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				stream = new MediaStreamDisconnected();
				stream.init(streams, 0, userProps);
				stream.setName(decodedStreamName, null, ext, qstring, 0.0, -1.0, 1);
				String srcRootDirectory = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, ext, srcRootDirectory, decodedStreamName);
				// As in the stream-based overload, zero duration leaves the result at 0.0 instead
				// of dividing.
				double len = mediaReader.getDuration() / 1000.0;
				long byteLen = mediaReader.getLength();
				if (len != 0.0)
					result = ((byteLen * 8.0) / len);
				mediaReader.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(-63 - 23, "") + appInstance + "" + decodedStreamName + Base64.valueOf("", 59 + 82) + e.toString());
		}
		return result;
	}

	/**
	 * bytesWrite carries the header fields: index 0 is the message type, 1 the payload length and
	 * 2 the timecode. Returns the number of bytes written, including bytes written before an
	 * exception. writeBufferSize must be positive when len is positive, otherwise the payload loop
	 * never advances.
	 */
	static public int directOutput(byte[] data, int[] bytesWrite, boolean isMediaData, int streamID, OutputStream outstream, AMFObj outChunk, byte[] rw, int writeBufferSize) {
		int bytesOut = 0;

		try {
			// Masking reads the int as unsigned 32 bits, so -1 becomes 4294967295.
			long timecode = bytesWrite[2] & 0xFFFFFFFFL;
			int len = bytesWrite[1];

			int type = bytesWrite[0];

			int chunkStreamID = outChunk.getId();
			// A new chunk stream or any media data forces the message stream id into the header.
			boolean sameMediaStream = outChunk.isNew() | isMediaData;
			// Clearing the flag lets later calls on this chunk stream omit the stream id unless it
			// changes.
			outChunk.setNew(false);

			int headerSize = 1;
			rw[0] = (byte) (0xFF & chunkStreamID);
			// The stream id is staged little-endian in rw[8..11] while the other fields are
			// big-endian, and the header grows from 1 to 5 bytes.
			if (sameMediaStream || outChunk.getSrc() != streamID) {
				rw[8] = (byte) (0xFF & streamID);
				rw[9] = (byte) (0xFF & (streamID >> 8));
				rw[10] = (byte) (0xFF & (streamID >> 16));
				rw[11] = (byte) (0xFF & (streamID >> 24));
				outChunk.setSrc(streamID);
				headerSize += 4;
				sameMediaStream = true;
			}

			byte fmt = -1;
			// rw[4..6] hold the payload length big-endian and rw[7] the type; headerSize ends at 8
			// without the stream id or 12 with it.
			headerSize += 4;
			rw[4] = (byte) (0xFF & (len >> 16));
			rw[5] = (byte) (0xFF & (len >> 8));
			rw[6] = (byte) (0xFF & len);
			rw[7] = (byte) type;
			outChunk.setSize(len);
			outChunk.setType(type);

			boolean getExtTimecode = false;
			headerSize += 3;
			// A timecode of 16777216 takes this branch, and so does exactly 0xFFFFFF, because that
			// value is the marker itself.
			if (timecode >= 0xFFFFFFL) {
				// timecode does not fit in 24 bits: mark it and send the full value after the header
				rw[1] = (byte) 0xFF;
				rw[2] = (byte) 0xFF;
				rw[3] = (byte) 0xFF;
				getExtTimecode = true;
			} else {
				rw[1] = (byte) (0xFF & (timecode >> 16));
				rw[2] = (byte) (0xFF & (timecode >> 8));
				rw[3] = (byte) (0xFF & timecode);
			}
			// The AMFObj records the full timecode even when only the marker went into the header.
			outChunk.setTimecode(timecode);

			// Diagnostic output gated by a static flag; by this point headerSize is 8 or 12.
			if (AMFObj.AMFDEBUGHEADERSIZE) {
				String headerMsg = Base64.valueOf("", 27 * 25) + headerSize;
				if (headerSize <= 4) {
					WMSLoggerFactory.getLogger(null).error(headerMsg);
				} else {
					WMSLoggerFactory.getLogger(null).info(headerMsg);
				}
			}

			// Ids of 64 and up are sent as two bytes: the first has zero in its low 6 bits and the
			// second holds id minus 64, so id 70 becomes 6.
			if (chunkStreamID >= 64) {
				// 1st byte
				// fmt [bit 1 - 2]
				// 6 bit chunk stream id
				// cid is encoded in the second byte
				byte cid = 0;
				byte[] firstbyte = new byte[2];

				// Header sizes 12, 8, 4 and 1 map to fmt 0, 1, 2 and 3; here only 12 or 8 can
				// occur, giving fmt 0 or 1.
				switch (headerSize) {
					case 1:
						fmt = 3;
						break;
					case 4:
						fmt = 2;
						break;
					case 8:
						fmt = 1;
						break;
					case 12:
						fmt = 0;
						break;
					default:
						break;
				}
				// fmt moves into the top two bits, so fmt 1 becomes 0x40.
				fmt = (byte) (fmt << 6);
				firstbyte[0] = (byte) ((fmt) | cid);
				firstbyte[1] = (byte) ((chunkStreamID - 64) & 0xFF);

				// The two-byte basic header replaces rw[0]; the rest of the header then comes from
				// rw[1] on, headerSize + 1 bytes in total.
				outstream.write(firstbyte, 0, 2);

				// remaining header bytes
				outstream.write(rw, 1, (headerSize - 1));

				bytesOut += headerSize + 1;

			} else {

				switch (headerSize) {
					case 1:
						fmt = 3;
						break;
					case 4:
						fmt = 2;
						break;
					case 8:
						fmt = 1;
						break;
					case 12:
						fmt = 0;
						break;
					default:
						break;
				}
				fmt = (byte) (fmt << 6);
				// For ids below 64, fmt shares rw[0] with the id: id 5 with fmt 1 gives 0x45.
				rw[0] |= fmt;

				outstream.write(rw, 0, headerSize);

				bytesOut += headerSize;
			}

			// The full 32-bit timecode follows the header big-endian; rw[0..3] can be reused
			// because the header has already been written.
			if (getExtTimecode) {
				rw[0] = (byte) (0xFF & (timecode >> 24));
				rw[1] = (byte) (0xFF & (timecode >> 16));
				rw[2] = (byte) (0xFF & (timecode >> 8));
				rw[3] = (byte) (0xFF & timecode);
				outstream.write(rw, 0, 4);
				bytesOut += 4;
			}

			// A zero length sends the header and no payload.
			if (len > 0) {
				int writePos = 0;
				do {
					// Every piece after the first needs its own basic header with fmt 3, which
					// carries no message header.
					if (writePos > 0) {
						// continuation chunks use fmt 3 (no message header)
						if (chunkStreamID >= 64) {
							// 0xC0 is fmt 3 with zero low bits, meaning the id follows as id minus
							// 64.
							rw[0] = (byte) 0xC0;
							rw[1] = (byte) ((chunkStreamID - 64) & 0xFF);
							outstream.write(rw, 0, 2);
							bytesOut += 2;
						} else {
							// fmt bits 11 plus 6 bit chunk stream id
							rw[0] = (byte) ((0xFF & chunkStreamID) | 0xC0);
							outstream.write(rw, 0, 1);
							bytesOut += 1;
						}

						// The extended timecode is repeated after every continuation header.
						if (getExtTimecode) {
							rw[0] = (byte) (0xFF & (timecode >> 24));
							rw[1] = (byte) (0xFF & (timecode >> 16));
							rw[2] = (byte) (0xFF & (timecode >> 8));
							rw[3] = (byte) (0xFF & timecode);
							outstream.write(rw, 0, 4);
							bytesOut += 4;
						}
					}

					// Pieces are at most writeBufferSize bytes. Example: len 300 with size 128
					// writes 128, 128 and 44, with two one-byte continuation headers for an id
					// below 64.
					int s = writeBufferSize;
					if (s > len - writePos)
						s = len - writePos;
					outstream.write(data, writePos, s);
					bytesOut += s;
					writePos += s;
				} while (writePos != len);
			}
		} catch (Exception e) {
			// The exception is logged and the partial byte count is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(-50 - -5, "") + e.toString());
			e.printStackTrace();
		}

		return bytesOut;
	}

	static public int packetOutput(OutputStream outstream, IMediaStream mediaStream, AMFPacket outPacket, long timecode, AMFObj outChunk, byte[] rw, int writeBufferSize) {
		// Delegates with the IFasterByteArrayWriteReference path allowed.
		return packetOutput(outstream, mediaStream, outPacket, timecode, outChunk, rw, writeBufferSize, true);
	}

	/**
	 * Unlike directOutput, the stream id comes from mediaStream and the header timestamp is a
	 * delta from the chunk's last absolute timecode unless a full header is needed.
	 */
	static public int packetOutput(OutputStream outstream, IMediaStream mediaStream, AMFPacket outPacket, long timecode, AMFObj outChunk, byte[] rw, int writeBufferSize, boolean allowFasterByteArray) {
		int bytesOut = 0;

		try {
			byte[] data = outPacket.getData();

			int chunkStreamID = outChunk.getId();
			int streamID = mediaStream.getSrc();

			int len = 0;
			// A packet with null data is sent as a header with length 0.
			if (data != null)
				len = data.length;

			int type = outPacket.getType();
			boolean sameMediaStream = outChunk.isNew();

			IFasterByteArrayWriteReference fOut = null;
			// When allowed and the stream supports it, every write goes through fOut's
			// four-argument write. Header bytes are handed over as fresh copies rather than rw
			// itself, so later reuse of rw in this call cannot change what was passed.
			if (allowFasterByteArray && outstream instanceof IFasterByteArrayWriteReference) {
				fOut = (IFasterByteArrayWriteReference) outstream;
			}

			// A timecode earlier than the last absolute timecode also forces a full header.
			// Example: last 5000 and timecode 4000 sends 4000 absolute; timecode 5040 sends a
			// delta of 40.
			if (!sameMediaStream) {
				sameMediaStream = timecode < outChunk.getAbsTimecode();
			}

			long rtime = timecode;
			if (!sameMediaStream)
				rtime -= outChunk.getAbsTimecode();

			// Stored so the next call on this chunk stream can compute its delta.
			outChunk.setAbsTimecodeLong(timecode);

			boolean fullHeader = sameMediaStream;
			outChunk.setNew(false);

			int headerSize = 1;
			rw[0] = (byte) (0xFF & chunkStreamID);
			// A full header or a change of source stream adds the little-endian stream id, as in
			// directOutput.
			if (fullHeader || outChunk.getSrc() != streamID) {
				rw[8] = (byte) (0xFF & streamID);
				rw[9] = (byte) (0xFF & (streamID >> 8));
				rw[10] = (byte) (0xFF & (streamID >> 16));
				rw[11] = (byte) (0xFF & (streamID >> 24));
				outChunk.setSrc(streamID);
				headerSize += 4;
				fullHeader = true;
			}

			byte fmt = -1;
			headerSize += 4;
			rw[4] = (byte) (0xFF & (len >> 16));
			rw[5] = (byte) (0xFF & (len >> 8));
			rw[6] = (byte) (0xFF & (len));
			rw[7] = (byte) (type);
			outChunk.setSize(len);
			outChunk.setType(type);

			boolean getExtTimecode = false;
			headerSize += 3;
			// 0xFFFFFF is reserved for extended timestamps, so it is sent as 0
			long mask = 0xffffff;
			// Only the low 24 bits of rtime are sent, so 16777256 goes out as 40.
			long t = rtime & mask;
			if (t == mask) {
				t = 0;
			}
			rw[1] = (byte) (0xFF & (t >> 16));
			rw[2] = (byte) (0xFF & (t >> 8));
			rw[3] = (byte) (0xFF & (t));
			// The chunk keeps 0 when sameMediaStream is set, otherwise the delta just computed.
			outChunk.setTimecode(sameMediaStream ? 0 : rtime);

			if (AMFObj.AMFDEBUGHEADERSIZE) {
				String headerMsg = FileChunk.lastIndexOf(51 * 25, "") + headerSize;
				if (headerSize <= 4) {
					WMSLoggerFactory.getLogger(null).error(headerMsg);
				} else {
					WMSLoggerFactory.getLogger(null).info(headerMsg);
				}
			}
			// Records whether this header carried an absolute time instead of a delta.
			outChunk.setLastSentAbsTimecode(sameMediaStream);

			if (chunkStreamID >= 64) {
				// 1st byte
				// fmt [bit 1 - 2]
				// 6 bit chunk stream id
				int cid = chunkStreamID - 64;

				// Above 255, cid needs the three-byte form. Example: chunk id 400 gives cid 336,
				// sent as fmt bits plus 1, then 0x50, then 0x01.
				int x = (cid > 255) ? 3 : 2;
				byte[] midbytes = new byte[x];
				switch (headerSize) {
					case 1:
						fmt = 3;
						break;
					case 4:
						fmt = 2;
						break;
					case 8:
						fmt = 1;
						break;
					case 12:
						fmt = 0;
						break;
					default:
						break;
				}
				// low bits select the 2 or 3 byte chunk stream id form
				midbytes[0] = (byte) ((fmt << 6) + (x - 2));
				midbytes[1] = (byte) (0xFF & cid);
				if (x == 3)
					midbytes[2] = (byte) (0xFF & (cid >> 8));

				if (fOut != null) {
					fOut.write(midbytes, 0, x, true);
					int offset = headerSize - 1;
					byte[] b = new byte[offset];
					System.arraycopy(rw, 1, b, 0, offset);
					fOut.write(b, 0, b.length, true);
				} else {
					outstream.write(midbytes, 0, x);
					outstream.write(rw, 1, (headerSize - 1));
				}

				// Counts the 2 or 3 basic-header bytes plus the header bytes after rw[0].
				bytesOut += headerSize + x - 1;

			} else {
				switch (headerSize) {
					case 1:
						fmt = 3;
						break;
					case 4:
						fmt = 2;
						break;
					case 8:
						fmt = 1;
						break;
					case 12:
						fmt = 0;
						break;
					default:
						break;
				}
				rw[0] |= (byte) (fmt << 6);

				if (fOut != null) {
					byte[] b = new byte[headerSize];
					System.arraycopy(rw, 0, b, 0, headerSize);
					fOut.write(b, 0, b.length, true);
				} else {
					outstream.write(rw, 0, headerSize);
				}

				bytesOut += headerSize;
			}

			if (getExtTimecode) {
				rw[0] = (byte) (0xFF & (rtime >> 24));
				rw[1] = (byte) (0xFF & (rtime >> 16));
				rw[2] = (byte) (0xFF & (rtime >> 8));
				rw[3] = (byte) (0xFF & rtime);
				if (fOut != null) {
					byte[] b = new byte[4];
					System.arraycopy(rw, 0, b, 0, 4);
					fOut.write(b, 0, b.length, true);
				} else {
					outstream.write(rw, 0, 4);
				}
				bytesOut = 4;
			}

			int s;
			// Payloads that fit in writeBufferSize go out in one write with no continuation
			// header; larger ones are split below.
			if (len <= 0) {
				// do nothing
			} else if (len <= writeBufferSize) {
				if (fOut != null) {
					fOut.write(data, 0, len, true);
				} else {
					outstream.write(data, 0, len);
				}
				bytesOut += len;
			} else {
				int writePos = 0;
				len = data.length;
				do {
					if (writePos > 0) {

						// continuation chunks use fmt 3 (no message header)
						if (chunkStreamID >= 64) {
							// Continuation headers repeat the same 2- or 3-byte id form with fmt
							// 3.
							fmt = 3;
							int cid = chunkStreamID - 64;

							int x = (cid > 255) ? 3 : 2;
							rw[0] = (byte) ((fmt << 6) + (x - 2));
							rw[1] = (byte) (0xFF & cid);
							if (x == 3)
								rw[2] = (byte) (0xFF & (cid >> 8));

							if (fOut != null) {
								byte[] b = new byte[x];
								System.arraycopy(rw, 0, b, 0, x);
								fOut.write(b, 0, b.length, true);
							} else {
								outstream.write(rw, 0, x);
							}

							bytesOut += x;
						} else {
							// fmt bits 11 plus 6 bit chunk stream id
							int ff = 3;
							// fmt 3 in the top bits with the id below: id 5 gives 0xC5.
							rw[0] = (byte) ((0xFF & chunkStreamID) | (ff << 6));
							if (fOut != null) {
								byte[] b = new byte[1];
								System.arraycopy(rw, 0, b, 0, b.length);
								fOut.write(b, 0, b.length, true);
							} else {
								outstream.write(rw, 0, 1);
							}
							bytesOut += 1;
						}

						if (getExtTimecode) {
							rw[0] = (byte) (0xFF & (rtime >> 24));
							rw[1] = (byte) (0xFF & (rtime >> 16));
							rw[2] = (byte) (0xFF & (rtime >> 8));
							rw[3] = (byte) (0xFF & rtime);
							if (fOut != null) {
								byte[] b = new byte[4];
								System.arraycopy(rw, 0, b, 0, b.length);
								fOut.write(b, 0, b.length, true);
							} else {
								outstream.write(rw, 0, 4);
							}
							bytesOut = 4;
						}
					}

					// Same slicing as in directOutput: at most writeBufferSize bytes per piece
					// until writePos reaches len.
					s = writeBufferSize;
					if (s > len - writePos)
						s = len - writePos;
					if (fOut != null) {
						fOut.write(data, writePos, s, true);
					} else {
						outstream.write(data, writePos, s);
					}
					bytesOut += s;
					writePos += s;
				} while (writePos != len);
			}

		} catch (Exception e) {
			// Failures are logged and the byte count reached so far is returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 19 * 17) + e.toString());
			e.printStackTrace();
		}

		return bytesOut;
	}

	/**
	 * Each entry matched by the first XPath becomes a StreamItem filed under its name in the
	 * list's stream definitions. Entries are read from three child tags, plus an optional
	 * description and properties found by the second XPath.
	 */
	static public void loadConfigFile(StreamList streamList, String docroot) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.valueOf("", 3 * 5) + docroot);

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities turned off, entity references in the
			// file do not pull in outside content.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();

			// The String overload of parse treats docroot as a URI.
			Document doc = dBuilder.parse(docroot);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String nodesPath = Base64.valueOf("", 648 / 162);
			String nodePath = Base64.valueOf("", 59 * 7);

			if (doc != null) {
				Element docElement = doc.getDocumentElement();
				XPathExpression exprNodes = xpath.compile(nodesPath);
				XPathExpression expr = xpath.compile(nodePath);
				// The entry expression is evaluated from the root element.
				Object result = exprNodes.evaluate(docElement, XPathConstants.NODESET);
				NodeList nodes = (NodeList) result;
				if (nodes != null) {
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						// The cast expects each matched node to be an element; any other node type
						// throws and ends the load in the catch below.
						Element element = (Element) node;

						Node firstNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(-19 + 20, ""));
						Node secondNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(13 * 63, ""));
						Node thirdNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(61 * 19, ""));

						// An entry missing any of the three tags is skipped without logging.
						if (firstNode != null && secondNode != null && thirdNode != null) {
							String name = XMLUtils.getNodeValue(firstNode);
							String value = XMLUtils.getNodeValue(secondNode);
							String type = XMLUtils.getNodeValue(thirdNode);

							// A case-insensitive match with this fixed string stores the type as
							// null.
							if (type.compareToIgnoreCase(FileChunk.lastIndexOf(378 / 80, "")) == 0)
								type = null;

							StreamItem streamItem = new StreamItem(name, value, type);

							streamList.getStreamDefs().put(name, streamItem);

							// The description tag is optional; without it the item keeps whatever
							// description it was created with.
							Element extraElement = (Element) XMLUtils.getNodeByTagName(element, Base64.valueOf("", 55 * 59));
							if (extraElement != null) {
								String description = XMLUtils.getNodeValue(extraElement);
								streamItem.setDescription(description);
							}

							WMSProperties properties = streamItem.getProperties();

							// The property expression runs relative to the current entry, so each
							// item gets only its own properties.
							NodeList list = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
							if (list != null)
								XMLUtils.loadConfigProperies(list, properties);

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				} else {
					// Logs the file and the expression that matched nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", -10 - -15) + docroot + Base64.valueOf("", 54 + 82) + nodesPath + FileChunk.lastIndexOf(106 + 15, ""));
				}
			}
		} catch (Exception e) {
			// Entries added before the failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.valueOf("", 16 - 35) + docroot + Base64.valueOf("", 828 / 180) + e.toString());
			e.printStackTrace();
		}

		return;
	}
}
