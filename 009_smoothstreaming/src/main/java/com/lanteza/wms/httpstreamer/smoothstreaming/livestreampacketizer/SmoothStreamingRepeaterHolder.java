/*
 * Turns one repeater step of a live track into bytes and back. serialize writes a leading byte 1,
 * the track type, the repeater type and four longs (sequence, fragment id, start and end time),
 * then a payload chosen by the repeater type, all into the header slice of a
 * SmoothStreamingRepeaterHolderSerialized. deserialize reads the same fields in the same order, so
 * a change to one side must be made to the other. Repeater types with no payload case carry only
 * the fixed header.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * One step of a live track (type 8 audio, 9 video) that an origin hands on to its edges: a fragment
 * start (repeater type 1), a sample (2), the fragment header (3), the fragment end (4), a clear (5),
 * the PlayReady key (6) or a message (100)
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Assigned by SmoothStreamingRepeaterList.addRepeaterItem as items are added, so edges can ask
	 * for items from a given sequence on.
	 */
	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Only the repeater type and message are set here. The sequence stays 0 until the holder is
	 * added to a repeater list.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.repeaterType = 100;
		repeaterHolder.repeaterMessage = message;
		return repeaterHolder;
	}

	private static void writeBytes(DataOutputStream dos, byte[] data, int offset, int len) throws Exception
	{
		// Byte arrays travel length-prefixed, and a length of -1 stands for null so readBytes can
		// return null again. The one-argument form writes -1 for a null array.
		dos.writeInt(data == null ? -1 : len);
		if (data != null)
			dos.write(data, offset, len);
	}

	private static void writeBytes(DataOutputStream dos, byte[] data) throws Exception
	{
		writeBytes(dos, data, 0, data == null ? 0 : data.length);
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
		// The stream wraps a ByteArrayInputStream, whose available() is the remaining byte count.
		// A corrupt or oversized length therefore fails with EOFException before a large array is
		// allocated.
		if (len > dis.available())
			throw new EOFException();
		byte[] data = new byte[len];
		dis.readFully(data);
		return data;
	}

	// the whole holder goes in the header slice; it travels as one video packet
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized serialized = new SmoothStreamingRepeaterHolderSerialized();
		serialized.type = 9;
		// Integer division turns the start time into milliseconds and drops any remainder. The
		// packet is always typed as video, whatever the track type.
		serialized.timecode = startTime / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(1);
			dos.writeByte(type);
			dos.writeByte(repeaterType);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);
			switch (repeaterType)
			{
			case 2:
				dos.writeByte(mediaPacket.getType());
				dos.writeLong(mediaPacket.getTimecode());
				dos.writeInt(mediaPacket.getCTTS());
				dos.writeInt(mediaPacket.getFrameType());
				// The sample's fragment list is flattened into one array, so the deserialized
				// packet holds a single PacketFragment.
				writeBytes(dos, mediaPacket.getFragmentList().toByteArray());
				break;
			case 3:
				IPacketFragment headerData = fragmentHeader.getHeaderData();
				writeBytes(dos, headerData.getBuffer(), headerData.getOffset(), headerData.getLen());
				// Audio tracks (type 8) send the audio media info and any other type sends the
				// video media info. A missing info goes out as the null length and comes back as
				// no info.
				writeBytes(dos, type == 8 ? (mediaInfoAudio == null ? null : mediaInfoAudio.serialize()) : (mediaInfoVideo == null ? null : mediaInfoVideo.serialize()));
				break;
			case 6:
				writeBytes(dos, playReadyKeyInfo.getKeyId());
				writeBytes(dos, playReadyKeyInfo.getSeed());
				writeBytes(dos, playReadyKeyInfo.getContentKey());
				writeBytes(dos, playReadyKeyInfo.getChecksum());
				// writeUTF cannot take null, so a missing license URL goes out as an empty string
				// and deserialize turns it back into null. An encoded string over 65535 bytes
				// makes writeUTF throw.
				dos.writeUTF(playReadyKeyInfo.getLicenseURL() == null ? "" : playReadyKeyInfo.getLicenseURL());
				dos.writeInt(playReadyKeyInfo.getAlgorithmId());
				dos.writeInt(playReadyKeyInfo.getIvLen());
				break;
			case 100:
				dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
				break;
			}
			serialized.header = bos.toByteArray();
			serialized.hoffset = 0;
			serialized.hlen = serialized.header.length;
		}
		catch (Exception e)
		{
			// On failure the error is logged and the serialized object is still returned, with its
			// header slice not set.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return serialized;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int length)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, length));
			// Skips the leading byte without checking its value.
			dis.readByte();
			holder.type = dis.readByte();
			// The mask reads the repeater type as unsigned, so a value up to 255 survives the
			// signed byte. The track type is read signed, which holds 8 and 9.
			holder.repeaterType = dis.readByte() & 0xff;
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			switch (holder.repeaterType)
			{
			case 2:
			{
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(dis.readByte());
				mediaPacket.setTimecode(dis.readLong());
				mediaPacket.setCTTS(dis.readInt());
				mediaPacket.setFrameType(dis.readInt());
				byte[] bytes = readBytes(dis);
				if (bytes != null)
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(bytes));
				holder.mediaPacket = mediaPacket;
				break;
			}
			case 3:
			{
				byte[] header = readBytes(dis);
				holder.fragmentHeader = new SmoothStreamingFragmentHeader();
				holder.fragmentHeader.setHeaderData(new PacketFragment(header));
				byte[] info = readBytes(dis);
				// Which media info gets filled follows the track type read above, mirroring
				// serialize.
				if (info != null && holder.type == 8)
					holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
				else if (info != null)
					holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
				break;
			}
			case 6:
			{
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setKeyId(readBytes(dis));
				keyInfo.setSeed(readBytes(dis));
				keyInfo.setContentKey(readBytes(dis));
				keyInfo.setChecksum(readBytes(dis));
				String licenseURL = dis.readUTF();
				keyInfo.setLicenseURL(licenseURL.length() > 0 ? licenseURL : null);
				keyInfo.setAlgorithmId(dis.readInt());
				keyInfo.setIvLen(dis.readInt());
				holder.playReadyKeyInfo = keyInfo;
				break;
			}
			case 100:
				// A message sent as null arrives as an empty string, not null.
				holder.repeaterMessage = dis.readUTF();
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
			// Any read failure, including a short buffer, yields null instead of a partly filled
			// holder.
			holder = null;
		}
		return holder;
	}

	public long getTimecode()
	{
		return startTime;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
