/*
 * One repeater step, built on the sending side through one constructor per type or read back from
 * bytes by deserialize. Each public constructor fixes the type: a sequence alone gives a reset
 * (4), chunk fields with encryption settings a chunk start (1), a chunk id with a timecode a chunk
 * end (2), and a TS holder a data step (3). deserialize parses a length-prefixed header with
 * DataInputStream. For data steps it passes the source array to a CupertinoTSHolder, with the
 * offset and length of the bytes after the header. Audio types, codec changes and messages come
 * only from deserialize or the setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One step of a live stream that an origin hands on to its edge repeaters: the start or end
 * of a chunk (1/2, audio 11/12), its TS data (3, audio 13), a reset (4), a codec change (5/6)
 * or a message (100)
 */
public class CupertinoRepeaterHolder
{
	private long sequence = 0;
	/**
	 * 0 only while deserialize is filling a holder made by the private constructor; every public
	 * constructor sets it.
	 */
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private int encMethod = 0;
	private String encUrl = null;
	/**
	 * The byte fields are null when absent, since readBytes maps a zero or negative length to
	 * null.
	 */
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * The string fields are null when empty on the wire, through readStr.
	 */
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private CupertinoTSHolder holder = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Private, so only deserialize starts from all-default fields and fills them in.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		// A reset carries no chunk id or timecode; both stay 0.
		this.repeaterType = 4;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.repeaterType = 1;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = 2;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.repeaterType = 3;
		this.chunkId = chunkId;
		this.holder = tsHolder;
		// Copies the timecode from the TS holder, so getTimecode answers the same way for every
		// type.
		this.timecode = tsHolder.getTimecode();
	}

	private static String readStr(DataInputStream dis) throws Exception
	{
		// readUTF reads a 2-byte length and then modified UTF-8. An empty string comes back as
		// null, so an empty value and an absent one turn out the same.
		String str = dis.readUTF();
		return str.length() > 0 ? str : null;
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// The length prefix is a 4-byte big-endian int. 0 or a negative value means absent, and no
		// further bytes are read.
		int len = dis.readInt();
		if (len <= 0)
			return null;
		// Checks the length against the header bytes still unread before allocating. A corrupt
		// length such as 2,000,000,000 in a 40-byte header throws EOFException instead of
		// allocating that array.
		if (len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	// header: length (2 bytes), then version, type, timecode, sequence, chunk id and the fields of the type; TS data follows the header
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int length)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the 2-byte length plus the version and type bytes, so
			// null is returned without logging.
			if (length < 4)
				return null;
			// The header length counts only the bytes after the 2-byte prefix. Example: length 100
			// with headerLen 60 places the header at offset+2 through offset+61, so dataOffset is
			// offset+62 and 38 bytes of TS data follow.
			int headerLen = BufferUtils.byteArrayToInt(data, offset, 2);
			// A header that claims more bytes than follow the prefix throws; the catch below turns
			// this into null.
			if (headerLen > length - 2)
				throw new EOFException();
			// The stream is limited to the header, so any read past it throws EOFException instead
			// of running into the TS data.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + 2, headerLen));
			int dataOffset = offset + 2 + headerLen;

			// The version byte is read only to skip it; its value is not checked.
			dis.readByte();
			// readByte is signed, so a type byte above 127 becomes negative and matches no case.
			repeaterHolder.repeaterType = dis.readByte();
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();
			// Types 2, 4 and 12, and any unknown type, keep only the common fields read above.
			switch (repeaterHolder.repeaterType)
			{
			case 1:
			case 11:
				// This field order is the wire order; reading any other order misplaces every
				// later field.
				repeaterHolder.streamMode = dis.readInt();
				repeaterHolder.videoCodec = dis.readInt();
				repeaterHolder.audioCodec = dis.readInt();
				repeaterHolder.encMethod = dis.readInt();
				repeaterHolder.encUrl = readStr(dis);
				repeaterHolder.encRepeaterBytes = readBytes(dis);
				repeaterHolder.encIVBytes = readBytes(dis);
				repeaterHolder.encKeyFormat = readStr(dis);
				repeaterHolder.encKeyFormatVersion = readStr(dis);
				repeaterHolder.encPlayReadyHeader = readStr(dis);
				break;
			case 3:
			case 13:
			{
				// These bytes are signed, so type and codec come out in the range -128 to 127.
				int type = dis.readByte();
				int codec = dis.readByte();
				boolean key = dis.readByte() != 0;
				int dataLen = dis.readInt();
				long timecode90 = dis.readLong();
				// The TS data is the rest of the buffer after the header, offset + length -
				// dataOffset: offset 0, length 1000 and header 50 give dataOffset 52 and 948
				// bytes. dataLen from the header is stored separately and is not checked against
				// this span.
				repeaterHolder.holder = new CupertinoTSHolder(type, codec, data, dataOffset, offset + length - dataOffset, repeaterHolder.timecode, timecode90);
				repeaterHolder.holder.setKey(key);
				repeaterHolder.holder.setDataLen(dataLen);
				break;
			}
			case 5:
			{
				// A missing info block still yields an empty codec info object, so
				// getCodecInfoVideo is never null for type 5; type 6 follows the same rule for
				// audio.
				byte[] info = readBytes(dis);
				repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
				if (info != null)
					repeaterHolder.codecInfoVideo.deserialize(info, 0, info.length);
				break;
			}
			case 6:
			{
				byte[] info = readBytes(dis);
				repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
				if (info != null)
					repeaterHolder.codecInfoAudio.deserialize(info, 0, info.length);
				break;
			}
			case 100:
				// Read with readUTF directly, so an empty message stays empty instead of becoming
				// null.
				repeaterHolder.repeaterMessage = dis.readUTF();
				break;
			}
		}
		catch (Exception e)
		{
			// Logged under the packetizer's class. Any parse error, including a short read, makes
			// the result null, so callers must check for null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changes only the type; fields read for the old type stay as they are.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	/**
	 * Null for every type except the data types 3 and 13.
	 */
	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
