/*
 * Holds one recorded media chunk: its start times on the DVR, UTC and packet clocks, its duration,
 * bitrate, audio and video codec info, encryption entries and raw bytes. serialize writes these in
 * a fixed binary order and deserialize reads them back in that same order, so the two methods must
 * change together. deepCopy builds independent copies of the nested objects and the byte array.
 * equals and hashCode cover the same set of fields. Both I/O paths catch and log their own
 * exceptions instead of throwing them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> loggerClass = DvrChunk.class;
	
	/**
	 * Raw chunk payload; null means no payload and is written as length 0.
	 */
	private byte[] bytes = null;
	/**
	 * Start times default to -1 until set; duration and bitrate default to 0.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1l;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder, so serialize and deepCopy have a holder to read unless
	 * setEncrypts passes null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{
	}
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	
	public void setDvrStart(long start)
	{
		this.dvrStart = start;
	}
	
	public long getUtcStart()
	{
		return utcStart;
	}
	
	public void setUtcStart(long start)
	{
		this.utcStart = start;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}
	
	public void setPacketStart(long start)
	{
		this.packetStart = start;
	}
	
	public long getPacketStart90()
	{
		return packetStart90;
	}
	
	public void setPacketStart90(long start90)
	{
		this.packetStart90 = start90;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	/**
	 * Stores the holder reference as given, so the chunk and the caller then share the same
	 * holder.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}
	
	/**
	 * Layout: a version byte 1, then dvrStart, duration, utcStart, packetStart and packetStart90,
	 * then four int-length-prefixed blocks for audio info, video info, encryption and payload. A
	 * chunk with nothing set writes 1+8+4+8+8+8 = 37 header bytes plus four zero lengths, 53 bytes
	 * in all. bitrate is not written.
	 */
	public void serialize(DataOutputStream outputStream, boolean includeChunkBytes)
	{
		try
		{
			// version
			outputStream.writeByte(1);
			outputStream.writeLong(dvrStart);
			outputStream.writeInt(duration);
			outputStream.writeLong(utcStart);
			outputStream.writeLong(packetStart);
			outputStream.writeLong(packetStart90);
			
			byte[] mid = null;
			if (mediaInfoAudio != null)
				mid = mediaInfoAudio.serialize();
			if (mid != null)
			{
				outputStream.writeInt(mid.length);
				outputStream.write(mid);
			}
			else
				outputStream.writeInt(0);
			
			mid = null;
			if (mediaInfoVideo != null)
				mid = mediaInfoVideo.serialize();
			if (mid != null)
			{
				outputStream.writeInt(mid.length);
				outputStream.write(mid);
			}
			else
				outputStream.writeInt(0);
			
			byte[] encbytes = null;
			// Encryption data is written only when includeChunkBytes is true; otherwise its length
			// is 0. The payload block below is still written whenever bytes is non-null.
			if (includeChunkBytes && encryptionHolder != null)
				encbytes = encryptionHolder.serialize();
			// An empty encryption serialization is written as length 0, which deserialize treats
			// as absent.
			if (encbytes != null && encbytes.length > 0)
			{
				outputStream.writeInt(encbytes.length);
				outputStream.write(encbytes);
			}
			else
				outputStream.writeInt(0);
			
			if (bytes != null)
			{
				outputStream.writeInt(bytes.length);
				outputStream.write(bytes);
			}
			else
				outputStream.writeInt(0);
		}
		catch(Exception e)
		{
			// An error part-way leaves a partially written stream, and the caller gets no signal
			// beyond this log.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 39 * 29) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes into a memory buffer and returns its bytes; after an I/O error the array holds
	 * whatever was written before it.
	 */
	public byte[] serialize(boolean includeChunkBytes)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outputStream), includeChunkBytes);
		return outputStream.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads fields in the exact order serialize writes them, starting at the buffer's current
	 * position and advancing it. The version byte is read and ignored. A block with length 0
	 * leaves the matching field as it was, so a reused object can keep old codec info, encryption
	 * or payload; bitrate is never touched.
	 */
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			@SuppressWarnings("unused")
			int version = byteBuffer.get();
			dvrStart = byteBuffer.getLong();
			duration = byteBuffer.getInt();
			utcStart = byteBuffer.getLong();
			packetStart = byteBuffer.getLong();
			packetStart90 = byteBuffer.getLong();

			int numBytes = byteBuffer.getInt();
			if (numBytes > 0)
			{
				byte[] mid = new byte[numBytes];
				byteBuffer.get(mid, 0, numBytes);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(mid, 0, mid.length);
			}
			
			numBytes = byteBuffer.getInt();
			if (numBytes > 0)
			{
				byte[] mid = new byte[numBytes];
				byteBuffer.get(mid, 0, numBytes);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(mid, 0, mid.length);
			}
			
			numBytes = byteBuffer.getInt();
			if (numBytes > 0)
			{
				byte[] encbytes = new byte[numBytes];
				byteBuffer.get(encbytes, 0, numBytes);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(encbytes);
			}
			
			numBytes = byteBuffer.getInt();
			if (numBytes > 0)
			{
				byte[] chunkBytes = new byte[numBytes];
				byteBuffer.get(chunkBytes, 0, numBytes);
				bytes = chunkBytes;
			}
		}
		catch(Exception e)
		{
			// A short buffer throws part-way, and fields read before that point keep their new
			// values; the log records buffer capacity and position to locate the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(117 + 31, "") + byteBuffer.capacity() + "" + byteBuffer.position() + JSON.concat("", -41 - -4) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every field from dc, allocating new codec info objects, a new encryption holder with
	 * each entry cloned, and a new payload array, so later changes to dc do not reach this chunk.
	 * Null source fields leave this chunk's existing values in place, and a null dc does nothing.
	 */
	public void deepCopy(DvrChunk dc)
	{
		if (dc == null)
			return;
		
		dvrStart = dc.dvrStart;
		utcStart = dc.utcStart;
		packetStart = dc.packetStart;
		packetStart90 = dc.packetStart90;
		duration = dc.duration;
		bitrate = dc.bitrate;
		if (dc.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(dc.mediaInfoVideo);
		}
		if (dc.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(dc.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encryptionHolder = dc.getEncryptionHolder();
		if (encryptionHolder != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryptionHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts))
			{
				for(IDvrEncryptionInfo encrypt : encrypts)
				{
					try
					{
						// An entry whose clone fails is skipped and only printed as a stack trace,
						// so the copy can hold fewer entries than the source.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo)encrypt.clone());
					}
					catch (CloneNotSupportedException e)
					{
						// should not get here
						e.printStackTrace();
					}
				}
			}
		}
		
		if (dc.bytes != null)
		{
			bytes = new byte[dc.bytes.length];
			System.arraycopy(dc.bytes, 0, bytes, 0, bytes.length);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
		{
			return false;
		}
		
		if (!(obj instanceof DvrChunk)){
			return false;
		}
		
		DvrChunk other = (DvrChunk) obj;
		
		// dvrStart, duration, packetStart, packetStart90, utcStart, bitrate
		// mediaInfoAudio, mediaInfoVideo, encryptionHolder
		// bytes
		if (this.dvrStart != other.dvrStart)
		{
			return false;
		}

		if (this.duration != other.duration)
		{
			return false;
		}

		if (this.packetStart != other.packetStart)
		{
			return false;
		}

		if (this.packetStart90 != other.packetStart90)
		{
			return false;
		}

		if (this.utcStart != other.utcStart)
		{
			return false;
		}

		if (this.bitrate != other.bitrate)
		{
			return false;
		}

		if (this.mediaInfoAudio == null ? other.mediaInfoAudio != null : !this.mediaInfoAudio.equals(other.mediaInfoAudio))
		{
			return false;
		}

		if (this.mediaInfoVideo == null ? other.mediaInfoVideo != null : !this.mediaInfoVideo.equals(other.mediaInfoVideo))
		{
			return false;
		}

		if (this.encryptionHolder == null ? other.encryptionHolder != null : !this.encryptionHolder.equals(other.encryptionHolder))
		{
			return false;
		}
		
		// Compares payload contents, not array identity; two null payloads count as equal.
		if(!Arrays.equals(this.bytes, other.bytes)){
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// dvrStart, duration, packetStart, packetStart90, utcStart, bitrate
		int hash = 0;
		// Casting a long to int keeps only its low 32 bits, e.g. a dvrStart of 4294967297
		// contributes 1. Equal chunks still get equal hashes because equals checks the full
		// values.
		hash = 31 * hash + (int)dvrStart;
		hash = 31 * hash + duration;
		hash = 31 * hash + (int)packetStart;
		hash = 31 * hash + (int)packetStart90;
		hash = 31 * hash + (int)utcStart;
		hash = 31 * hash + bitrate;
		hash = 31 * hash + (this.mediaInfoAudio == null ? 0 : this.mediaInfoAudio.hashCode());
		hash = 31 * hash + (this.mediaInfoVideo == null ? 0 : this.mediaInfoVideo.hashCode());
		hash = 31 * hash + (this.encryptionHolder == null ? 0 : this.encryptionHolder.hashCode());
		hash = 31 * hash + (Arrays.hashCode(this.bytes));
		return hash;
	}
	
	@Override
	public String toString()
	{
		// Reports the payload length (0 when null) rather than its bytes, along with the number of
		// encryption entries.
		return String.format(JSON.concat("", 13 * 19), dvrStart, duration, packetStart,packetStart90,utcStart,bitrate, bytes==null?0:bytes.length,mediaInfoAudio,mediaInfoVideo,encryptionHolder.size());
	}
}
