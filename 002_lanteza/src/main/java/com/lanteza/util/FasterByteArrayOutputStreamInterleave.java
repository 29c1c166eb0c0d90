/*
 * Collects each stream's output separately when a response carries more than one stream, then
 * merges them by copying whole chunked messages in turns from each stream's buffer into the
 * inherited output. startResponseStreams turns interleaving on and sizes the stream array,
 * startStreamPlay adds one StreamInfo per stream, writes made while interleaving go into the
 * buffer of the most recently added stream, and stopResponseStreams parses and emits everything.
 * Calls must come in that order, and startStreamPlay must fill every array slot before the stop
 * call.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl 
{
	private boolean interleaving = false;
    /**
     * Points at the buffer of the last stream added, so all interleaved writes land there until
     * another stream is added.
     */
    private ByteBuffer buffer = null;
	StreamInfo[] streamInfos;
	int streamIndex = 0;
	
	/**
	 * Splits the data so that a pad byte is written whenever the position reaches a multiple of
	 * padLength. For example, with pos 5 and padLength 4 the first piece is 3 bytes, bringing pos
	 * to 8. Then a pad byte is written and up to 4 more bytes follow. The returned count includes
	 * the pad bytes.
	 */
	public int write(byte[] b, int off, int len,int pos,byte padbyte,int padLength)
	{
		if(interleaving)
		{
			int remaining = len;
			int writtenCount = 0;
			int writeLen = padLength-(pos % padLength);
			int boff = 0;
			do
			{
				// The pad byte goes before every full-length piece except at stream position 0. So
				// a pos already on a boundary, such as 8, starts with a pad byte.
				if(writeLen==padLength && pos>0)
				{
					write(new byte[]{padbyte},0,1);
					count++;
					currPos++;
					writtenCount++;
				}
				boolean lastBuff = (writeLen > remaining);
				int bytesToWrite = lastBuff?remaining:writeLen;
				write(b,off+boff,bytesToWrite);
				boff += bytesToWrite;
				pos += bytesToWrite;
				remaining -= bytesToWrite;
				writtenCount += bytesToWrite;
				writeLen = padLength;
			}while(remaining != 0);
			return writtenCount;
		}
		return super.write(b, off, len, pos, padbyte, padLength);
	}

	public void write(byte[] b, int off, int len)
	{
		if(interleaving)
			buffer.put(b, off, len);
		else
			super.write(b, off, len);
	}
	
	public void write(int i)
	{
		this.write(new byte[]{(byte) i},0,1);
	}
	
	public void write(byte[] b) 
	{
		this.write(b,0,b.length);
	}
	
	public void startResponseStreams(IClient client, ResponseStreams responseStreams) 
	{
		// A single stream needs no merging, so its output goes straight to the inherited stream.
		interleaving =  responseStreams.size() > 1;
		if(interleaving)
		{
			int streamCount = responseStreams.size();
			streamInfos = new StreamInfo[streamCount];
			streamIndex = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.lastIndexOf(179/41, "")+streamCount);
		}
	}
	
	public void stopResponseStreams(IClient client, ResponseStreams response) 
	{
		if(interleaving)
		{
			writeInterleaved();
		}		
		interleaving = false;
	}

	public void startStreamPlay(IMediaStream stream)
	{
		if(interleaving)
			addStream(stream);
	}

	public void stopStreamPlay(IMediaStream stream) 
	{
		if(interleaving)
			removeStream(stream);
	}
	
	/**
	 * Each pass copies at most one message from each stream that still has data, and the loop ends
	 * when every buffer is used up. Flipping first makes limit mark the end of the written bytes.
	 */
	private final void writeInterleaved()
	{
		int size = streamInfos.length;
		
		for(int i=0;i<size;i++)
		{
			StreamInfo streamInfo = streamInfos[i];
			streamInfo.buffer.flip();
			streamInfo.position = 0;
			streamInfo.limit = streamInfo.buffer.limit();
			streamInfo.data = streamInfo.buffer.array();
		}
	
		int remaining;
		
		do
		{
			remaining = 0;

			for(int i=0;i<size;i++)
			{
				StreamInfo streamInfo = streamInfos[i];
				byte[] data = streamInfo.data;
				int p = streamInfo.position;
				
				if(p==streamInfo.limit)
					continue;
				
				// header length including the basic header byte, chosen by the chunk format bits
				int headerHeaderToUse = 0;
				
				int flags = (int) data[p++]&0xFF;
				
				switch (flags & 0xC0)
				{
				case 0x00:
					headerHeaderToUse = 12;
					break;
				case 0x40:
					headerHeaderToUse = 8;
					break;
				case 0x80:
					headerHeaderToUse = 4;
					break;
				case 0xC0:
					headerHeaderToUse = 1;
					break;
				}
				
				// Ids 0 and 1 mean the real id follows in 1 or 2 extra bytes, offset by 64. For
				// example, a byte 0 followed by 5 gives id 69 and idExSize 2.
				int id = (int) data[p-1] & 0x3F;
				int idExSize = 1;
				if( id <= 1 )
				{
					int extIdSize = id+1;
					idExSize += extIdSize;
					id = 64 + BufferUtils.byteArrayToInt(data,p,extIdSize, true);
					p += extIdSize;
				}
				
				// Each chunk id keeps its last size and timecode per stream, because shorter
				// headers leave those fields out and rely on earlier values.
				AMFObj amfObj = (AMFObj) streamInfo.amfObjects.get(new Integer(id));
				
				if(amfObj == null)
				{
					amfObj = new AMFObj(id);
					streamInfo.amfObjects.put(new Integer(id),amfObj);
				}
				
				int timecode = -1;
				
				// For 4-byte and 1-byte headers the size is not in the header, so the remembered
				// size for this id is used.
				int size2 = amfObj.getSize();

				if( headerHeaderToUse >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(data,p, 3, false);		
					if(timecode != 0xffffff)
						amfObj.setTimecode(timecode);
					p += 3;					
				}
				
				if( headerHeaderToUse >= 8)
				{
					size2 = BufferUtils.byteArrayToInt(data, p, 3, false);
					p += 3;
					amfObj.setSize(size2);
					amfObj.setType(data[p++]&0xFF);
				}

				if( headerHeaderToUse == 12)
				{
					amfObj.setSrc(BufferUtils.byteArrayToInt(data, p, 4, true));
					p += 4;					
				}
				
				int extSize = 0;
				// The value 0xffffff marks a 4-byte timecode after the header. It is also counted
				// again in every continuation chunk through extSize. For 1-byte headers timecode
				// stays -1, so this branch is skipped.
				if(timecode == 0xffffff)
				{
					timecode = BufferUtils.byteArrayToInt(data,p, 4, false);		
					amfObj.setTimecode(timecode);
					p += 4;					
					headerHeaderToUse += 4;
					extSize += 4;
				}			
				
				// chunkLen is the number of continuation chunks, each carrying idExSize header
				// bytes. With chunk size 128, a size of 300 gives 2. A size of 256 gives 2,
				// reduced to 1 because the last chunk is full.
				int chunkLen = size2 / streamInfo.chunkSize;
				
				if(size2 > 0 && size2 % streamInfo.chunkSize == 0)
					chunkLen--;
				
				// For a 12-byte header, a 1-byte id, size 300 and chunk size 128, this gives
				// 12+0+2+0+300 = 314 bytes.
				int len = headerHeaderToUse+(idExSize-1)+chunkLen*idExSize+chunkLen*extSize + size2;
				
				super.write(data,streamInfo.position, len);
				
				streamInfo.position += len;
				
				if(streamInfo.position < streamInfo.limit)
					remaining++;
			}
		}while(remaining!=0);
	}
	
	private final void addStream(IMediaStream stream)
	{
		Client client = (Client) stream.getClient();
		AMFObj audioObj = client.getRespAMFAudioObj(stream);
		AMFObj videoObj = client.getRespAMFVideoObj(stream);
		AMFObj dataObj = client.getRespAMFDataObj(stream);
		
	    buffer = ByteBuffer.allocate(65536, false);
	    buffer.setAutoExpand(true);
		streamInfos[streamIndex++]= new StreamInfo(buffer,audioObj,videoObj,dataObj,client);
	}
	
	private final void removeStream(IMediaStream stream) {
	}
	
	class StreamInfo
	{
		ByteBuffer buffer = null;
		AMFObj audioObj;
		AMFObj videoObj;		
		AMFObj dataObj;
		/**
		 * Seeded in the constructor with copies of the client's audio, video and data objects.
		 * This lets the first compressed headers of each type resolve their size and timecode.
		 */
		Map amfObjects = new HashMap();
		byte[] data;
		int position;
		int limit;
		int chunkSize = 128;
		
		public StreamInfo(ByteBuffer byteBuffer,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,Client client)
		{
	 		this.buffer = byteBuffer;
			this.audioObj = new AMFObj(audioObj.getId());			
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			
			this.amfObjects.put(new Integer(audioObj.getId()),this.audioObj);

			this.videoObj = new AMFObj(videoObj.getId());			
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			
			this.amfObjects.put(new Integer(videoObj.getId()),this.videoObj);			

			this.dataObj = new AMFObj(dataObj.getId());			
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			
			this.amfObjects.put(new Integer(dataObj.getId()),this.dataObj);
			
			// The client's send chunk size replaces the 128 default and must match the size used
			// when these bytes were chunked.
			this.chunkSize = client.getSendChunkSize();
		}
	}
}
