/*
 * Relays DVR repeater items from a live stream's DVR packetizer to one client's output stream, cut
 * into chunked packets. init reads the stream's packetizer and repeater names and the DVR
 * settings. The first play call locks the repeater streams when the app instance has a packetizer
 * under the repeater name, and close releases them. Each later play call fetches the items after
 * the last sent sequence, or the initial items when the packetizer id changes, and adds a
 * heartbeat item when the stream is idle. sendRepeaterItems then serializes each item, and
 * packetOutput writes it through a reused work buffer in pieces no larger than the client's send
 * chunk size.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	
	private boolean debugEnabled = false;
	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to ask for next. It stays -1 until a batch is sent, then becomes the last sent
	 * item's sequence plus one, and goes back to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for packet headers, shared by every packetOutput call. checkWorkBuffer grows
	 * it to at least the send chunk size and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1, so the first pass treats the packetizer as changed and requests the initial
	 * items instead of items by sequence.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init from whether the app instance holds a packetizer named by repeaterName. Only
	 * when it is true does the first play take the repeater stream lock.
	 */
	private boolean packetizerPresent = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * These two flags keep each warning to one log line until a pass succeeds and sets them back
	 * to true.
	 */
	private boolean warnNoPacketizer = true;
	private boolean warnEncryption = true;
	/**
	 * Idle time in milliseconds before a heartbeat item is queued. The default 4000 can be
	 * overridden by a DVR property, and a value of 0 or less turns heartbeats off.
	 */
	private int heartbeatInterval = 4000;
	/**
	 * Stays -1 until the first batch is sent, so no heartbeat is produced before the client has
	 * received anything.
	 */
	private long lastSendTime = -1;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		super.init(stream, map);
		this.stream=stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = map.getAppInstance();

		WMSProperties dvrProps = appInstance.getDvrProperties();
		heartbeatInterval = dvrProps.getPropertyInt(Base64.valueOf("", 388 / 84), heartbeatInterval);
		debugEnabled = dvrProps.getPropertyBoolean(FileChunk.lastIndexOf(724 / 108, ""), debugEnabled);

		// The check uses the repeater name rather than the packetizer name.
		packetizerPresent = appInstance.containsLiveStreamPacketizer(repeaterName);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(52 - 17, ""), Base64.valueOf("", 250 / 38), this.getContextStr(), packetizerName, repeaterName, packetizerPresent));
	}
	
	@Override
	public void close()
	{
		// Releases the repeater locks that the first play call may have taken, before the parent
		// close runs.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or too small, and the old contents are not kept.
	 * With a 128-byte buffer, a request for 4096 allocates a new array, while a request for 64
	 * keeps the 128-byte one.
	 */
	protected void checkWorkBuffer(int workBufferSize)
	{
		boolean reset = false;
		if (workBuffer==null)
			reset = true;
		else if (workBuffer.length<workBufferSize)
			reset = true;
		if (reset) 
			workBuffer = new byte[workBufferSize];
	}
	
	 public int play(IMediaStream stream, OutputStream outputStream, AMFObj lastSentVideoAMF, AMFObj lastSentAudioAMF, AMFObj lastSentMetaData, long[] timeCodes) {
		  return 0;
	 }
	 
	public int play(OutputStream outputStream, AMFObj lastSentVideoAMF, AMFObj lastSentAudioAMF, AMFObj lastSentMetaData, long[] timeCodes)
	{
		int bytesSent = 0;

		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(13 + 34, ""), FileChunk.lastIndexOf(55 * 47, ""), this.getContextStr(), packetizerPresent));
			
			if (packetizerPresent)
			{
				// The lock is keyed by a base client id mapped from the stream name through the
				// media caster naming rules.
				String mediaCasterStreamName = stream.getName();
				String baseClientId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterStreamName);
				
				String httpMediaCasterParams = Base64.valueOf("", 915 / 227);
				streamLock.lockRepeaterStreams(baseClientId, appInstance, packetizerName, repeaterName, httpMediaCasterParams);
			}
			
			firstPlay = false;
		}
		
		// The chunk size is read on every call, so the work buffer always matches the client's
		// current value before any packet is built.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			// When there is no packetizer, only the flag is cleared and nothing is logged or sent.
			// Packetizers that are not DvrStreamManagerBase also send nothing.
			if (liveStreamPacketizer == null)
			{
				if (warnNoPacketizer)
				{
					warnNoPacketizer = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager liveStreamPacketizerDVR = (IDvrStreamManager)liveStreamPacketizer;

				IDvrStreamStore streamStore = liveStreamPacketizerDVR.getDefaultStreamingStore();
				// A store that is missing or cannot play logs one warning and returns 0 without
				// changing the sequence.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (warnNoPacketizer)
					{
						String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 978 / 182), Base64.valueOf("", 35 * 53), streamId, streamStore));
						warnNoPacketizer = false;
					}
					return bytesSent;
				}
				
				String sharedSecret = liveStreamPacketizerDVR.getEncryptionRepeaterSharedSecret();
				// An encrypted store with no shared secret logs one error and sends nothing until
				// a secret is configured.
				if (StringUtils.isEmpty(sharedSecret) && streamStore.hasEncryption())
				{
					if (warnEncryption)
					{
						String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 57 - -43), FileChunk.lastIndexOf(45 - 31, ""), streamId, FileChunk.lastIndexOf(1086 / 205, "")));
						warnEncryption = false;
					}
					return bytesSent;
				}
				warnNoPacketizer = true;
				warnEncryption = true;

				List<DvrRepeaterHolder> dvrDataList = new ArrayList<DvrRepeaterHolder>();
				int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts the feed: the sequence is cleared, a repeater
				// message is queued first, then the initial items. On the very first pass
				// lastPacketizerId is -1, which is not above 0, so the second message text is
				// used.
				if (this.lastPacketizerId != packetizerId)
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 13 * 37), Base64.valueOf("", 48 + 75), this.stream.getContextStr(), this.lastPacketizerId, packetizerId));
					nextSequence = -1;
					dvrDataList.add(DvrRepeaterHolder.createRepeaterMessage(this.lastPacketizerId>0?FileChunk.lastIndexOf(636 / 93, ""):FileChunk.lastIndexOf(109 - 21, ""))); 
					liveStreamPacketizerDVR.getInitialRepeaterItems(dvrDataList);
				}
				else
					liveStreamPacketizerDVR.getRepeaterItemsDvr(dvrDataList,nextSequence);
				
				this.lastPacketizerId = packetizerId;
				
				// A heartbeat needs all of the following: nothing to send, an earlier send, idle
				// time over the interval, and an active manager. With a 4000 ms interval and a
				// last send 5000 ms ago, one heartbeat item is added and the list is fetched again
				// from nextSequence.
				if (heartbeatInterval>0 && dvrDataList.size()==0)
					if (lastSendTime>0 && (System.currentTimeMillis()-lastSendTime)>heartbeatInterval)
						if (liveStreamPacketizerDVR.isActive())
						{
							liveStreamPacketizerDVR.addRepeaterHeartBeatItem();
							liveStreamPacketizerDVR.getRepeaterItemsDvr(dvrDataList,nextSequence);
						}
				
				int cnt = dvrDataList.size();
				if (cnt > 0)
				{
					bytesSent += sendRepeaterItems(dvrDataList, sharedSecret, outputStream, lastSentVideoAMF, lastSentAudioAMF, lastSentMetaData, timeCodes);
					DvrRepeaterHolder item = dvrDataList.get(cnt-1);
					// Sequences continue from the last item in the list. If that item's sequence
					// is 41, the next call asks for 42.
					this.nextSequence = item.getSequence()+1;
					lastSendTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged, and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -16 - -6) + e.toString());
			e.printStackTrace();
		}

		return bytesSent;
	}

	public boolean play(IMediaStream stream) {
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret as the key and skips items whose serialization
	 * is null. Every item reuses lastSentAudioAMF as its chunk state. An exception stops the rest
	 * of the list and is logged.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> dvrDataList, String encryptionKey, OutputStream outputStream, AMFObj lastSentVideoAMF, AMFObj lastSentAudioAMF, AMFObj lastSentMetaData, long[] timeCodes)
	{
		int bytesSent = 0;
		
		try
		{
			for(DvrRepeaterHolder dvrData : dvrDataList)
			{
				DvrRepeaterHolderSerialized dataSerialized = dvrData.serialize(encryptionKey);
				if (dataSerialized==null)
					continue;

				packetOutput(outputStream, 
						dataSerialized.getHeader(), dataSerialized.getHoffset(), dataSerialized.getHlen(), // header
						dataSerialized.getData(), dataSerialized.getDoffset(), dataSerialized.getDlen(), // data
						dataSerialized.getTimecode(), dataSerialized.getType(),
						lastSentAudioAMF, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(536 / 110, "") + e.toString());
		}
		
		return bytesSent;
	} 
	
    /**
     * Writes one message as a chunk header followed by its header bytes and then its data bytes,
     * split into chunks of at most chunkSize. amfObj carries the per-channel state (absolute
     * timecode, source, size, type) between calls. The work buffer holds byte 0 as the id, bytes
     * 1-3 as the timestamp, bytes 4-6 as the length, byte 7 as the type, and bytes 8-11 as the
     * source.
     */
    public int packetOutput(OutputStream outputStream, byte[] hbuf, int hoffset, int hlen, byte[] dbuf, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte workBuffer[], int chunkSize)
	{
        int bytesSent = 0;
        
		try
		{
	        // headerSize counts the bytes used in the work buffer. It starts at 1 for the id byte
	        // and ends at 8, or at 12 when the source field is included.
	        int headerSize = 1;
	        int src = 1;
	        int size = hlen+dlen;
	        boolean newPacket = amfObj.isNew();
	        IFasterByteArrayWriteReference fastOutputStream = null;
	        if (outputStream instanceof IFasterByteArrayWriteReference)
	        	fastOutputStream = (IFasterByteArrayWriteReference)outputStream;

	        int id = amfObj.getId();
	        
	        // a timecode going backwards starts a new packet
	        if (!newPacket)
	        	newPacket = timecode<amfObj.getAbsTimecode();
	        // A new packet carries the absolute timecode, otherwise the delta from the previous
	        // one. With a previous value of 1000, a timecode of 1040 gives 40, while 900 forces a
	        // new packet that carries 900.
	        long relTimecodeLong =  newPacket?timecode:(timecode-amfObj.getAbsTimecode());
	        amfObj.setAbsTimecodeLong(timecode);
	        
	        amfObj.setNew(false);

			workBuffer[0] = (byte)(id&0xFF);

	        if (newPacket || (amfObj.getSrc()!=src)) {
				// The source is written low byte first, while the length and timestamp are written
				// high byte first.
				workBuffer[8] = (byte)(src&0xFF);
				workBuffer[9] = (byte)((src>>8)&0xFF);
				workBuffer[10] = (byte)((src>>16)&0xFF);
				workBuffer[11] = (byte)((src>>24)&0xFF);
				amfObj.setSrc(src);
				headerSize += 4;
			}
	        
	        // The length is 24 bits, high byte first. A total of 300 (hlen 10 plus dlen 290) gives
	        // 0x00, 0x01, 0x2C.
	        workBuffer[4] = (byte)((size>>16)&0xFF);
	        workBuffer[5] = (byte)((size>>8)&0xFF);
	        workBuffer[6] = (byte)((size)&0xFF);
	        workBuffer[7] = (byte)type;
	        amfObj.setSize(size);
	        amfObj.setType(type);
	        headerSize += 4;
	  
	        boolean numberReset = true;
	        boolean extendedTimestamp = false;

	        if (numberReset || (amfObj.getTimecode()!=relTimecodeLong) || (amfObj.isLastSentAbsTimecode())) {
	        	// Only the low 24 bits are kept, and the all-ones value is sent as 0. For example,
	        	// 0x1000005 is sent as 0x000005.
	        	long relTimecodeLongTrimmed = (relTimecodeLong&0xFFFFFF);
	        	if (relTimecodeLongTrimmed == 0xFFFFFF)
	        		relTimecodeLongTrimmed = 0;
				workBuffer[1] = (byte)(0xFF&(relTimecodeLongTrimmed>>16));
				workBuffer[2] = (byte)(0xFF&(relTimecodeLongTrimmed>>8));
				workBuffer[3] = (byte)(0xFF&(relTimecodeLongTrimmed));
				amfObj.setTimecode(newPacket?0:relTimecodeLong);
				headerSize += 3;
			}
	        
	        if (AMFObj.AMFDEBUGHEADERSIZE)
	        {
		        String RHeaderSizeString = FileChunk.lastIndexOf(-60 - -40, "")+headerSize;
		        if (headerSize<=4)
		        	WMSLoggerFactory.getLogger(null).error(RHeaderSizeString);
		        else
		        	WMSLoggerFactory.getLogger(null).info(RHeaderSizeString);
	        }
	        
	        amfObj.setLastSentAbsTimecode(newPacket);
			
			// Ids of 64 and above travel as id minus 64 after a first byte whose low bits are 0
			// for the two-byte form and 1 for the three-byte form. For id 100 with an 8-byte
			// header, the bytes are 0x40 and 36.
			if(id >= 64)
			{
				// chunk stream ids of 64 and above take a 2 or 3 byte basic header
				int nid = id - 64;
				int idLength = nid > 255 ? 3 : 2;

				byte[] doubleByteBuf = new byte[idLength];
				switch(headerSize)
				{
					case 0x01: 
						doubleByteBuf[0] = (byte)(0xC0+(idLength-2));
						break;
					case 0x04: 
						doubleByteBuf[0] = (byte)(0x80+(idLength-2));
						break;
					case 0x08:
						doubleByteBuf[0] = (byte)(0x40+(idLength-2));
						break;
					case 0x0C:
						doubleByteBuf[0] = (byte)(0x00+(idLength-2));
						break;
				}
				doubleByteBuf[1] = (byte)(nid&0xFF);
				if (idLength==3)
					doubleByteBuf[2] = (byte)((nid>>8)&0xFF);
				
				if (fastOutputStream!=null)
				{
					fastOutputStream.write(doubleByteBuf,0,doubleByteBuf.length,true);
					// The id already went out in doubleByteBuf, so only workBuffer bytes 1 onward
					// are written. Writes through the fast stream always get a freshly copied
					// array rather than the shared buffer.
					byte[] localBuf = new byte[headerSize-1];
					System.arraycopy(workBuffer, 1, localBuf, 0, headerSize-1);
					fastOutputStream.write(localBuf,0,localBuf.length,true);
				}
				else
				{
					outputStream.write(doubleByteBuf,0,doubleByteBuf.length);
					outputStream.write(workBuffer,1,headerSize-1);
				}
				bytesSent += headerSize+doubleByteBuf.length-1;
			}
			else
			{
				// For ids below 64, the top two bits of byte 0 select the header form, and a
				// 12-byte header leaves them as 00. Id 5 with an 8-byte header becomes 0x45.
				switch(headerSize)
				{
					case 0x01: 
						workBuffer[0] |= 0xC0;
						break;
					case 0x04: 
						workBuffer[0] |= 0x80;
						break;
					case 0x08:
						workBuffer[0] |= 0x40;
						break;
				}
				if (fastOutputStream!=null)
				{
					byte[] localBuf = new byte[headerSize];
					System.arraycopy(workBuffer, 0, localBuf, 0, headerSize);
					fastOutputStream.write(localBuf,0,localBuf.length,true);
				}
				else
					outputStream.write(workBuffer,0,headerSize);
				bytesSent += headerSize;
			}
			if (extendedTimestamp)
			{
	        	workBuffer[0] = (byte)(0xFF&(relTimecodeLong>>24));
	        	workBuffer[1] = (byte)(0xFF&(relTimecodeLong>>16));
	        	workBuffer[2] = (byte)(0xFF&(relTimecodeLong>>8));
	        	workBuffer[3] = (byte)(0xFF&(relTimecodeLong));
				if (fastOutputStream!=null)
				{
					byte[] localBuf = new byte[4];
					System.arraycopy(workBuffer, 0, localBuf, 0, 4);
					fastOutputStream.write(localBuf,0,localBuf.length,true);
				}
				else
					outputStream.write(workBuffer,0,4);
				bytesSent = 4;
			}
	        
	        // Data size can be zero
	        if(size > 0) 
	        {
	        	int headerBytesSent = 0;
	        	int dataBytesSent = 0;
	        	// Each pass sends up to chunkSize bytes, taking the header buffer first and then
	        	// the data. With hlen 10, dlen 300 and chunkSize 128, the chunks carry 10 plus 118
	        	// bytes, then 128, then 54.
	        	do
	        	{
					// Send chunk id with proper mask
					if( (headerBytesSent + dataBytesSent) > 0 ) 
					{
						if(id >= 64)
						{
							int nid = id - 64;
							int idLength = nid > 255 ? 3 : 2;

							workBuffer[0] = (byte)(0xC0+(idLength-2));
							workBuffer[1] = (byte)(nid&0xFF);
							if (idLength==3)
								workBuffer[2] = (byte)((nid>>8)&0xFF);
							if (fastOutputStream!=null)
							{
								byte[] localBuf = new byte[idLength];
								System.arraycopy(workBuffer, 0, localBuf, 0, idLength);
								fastOutputStream.write(localBuf,0,localBuf.length,true);
							}
							else
								outputStream.write(workBuffer,0,idLength);
							bytesSent += idLength;
						}
						else
						{
							workBuffer[0] = (byte)(0xFF & id | 0xC0);
							if (fastOutputStream!=null)
							{
								byte[] localBuf = new byte[1];
								System.arraycopy(workBuffer, 0, localBuf, 0, 1);
								fastOutputStream.write(localBuf,0,localBuf.length,true);
							}
							else
								outputStream.write(workBuffer,0,1);
							bytesSent++;
						}
						
				        if (extendedTimestamp)
				        {
				        	workBuffer[0] = (byte)(0xFF&(relTimecodeLong>>24));
				        	workBuffer[1] = (byte)(0xFF&(relTimecodeLong>>16));
				        	workBuffer[2] = (byte)(0xFF&(relTimecodeLong>>8));
				        	workBuffer[3] = (byte)(0xFF&(relTimecodeLong));
							if (fastOutputStream!=null)
							{
								byte[] localBuf = new byte[4];
								System.arraycopy(workBuffer, 0, localBuf, 0, 4);
								fastOutputStream.write(localBuf,0,localBuf.length,true);
							}
							else
								outputStream.write(workBuffer,0,4);
							bytesSent = 4;
				        }
					}
			        
					// Caps this chunk at the bytes still pending across both the header and data
					// buffers.
					int canSend = chunkSize;
					if(canSend > (size - (headerBytesSent + dataBytesSent)))
						canSend = (size - (headerBytesSent + dataBytesSent));
	
					if(canSend > 0)
					{
						if ((headerBytesSent<hlen))
						{
							int subSend = canSend;
							if (subSend>(hlen-headerBytesSent))
								subSend = (hlen-headerBytesSent);
							
							if (fastOutputStream!=null)
							{
								fastOutputStream.write(hbuf,hoffset+headerBytesSent,subSend,true);
							}
							else
								outputStream.write(hbuf,hoffset+headerBytesSent,subSend);
							
							headerBytesSent += subSend;
							
							bytesSent += subSend;
							
							canSend -= subSend;
						}
						// Data is sent only with the room left after the header part, so a chunk
						// can hold the end of the header and the start of the data.
						if ((canSend>0 && (dataBytesSent<dlen)))
						{
							if (canSend>(dlen-dataBytesSent))
								canSend = (dlen-dataBytesSent);
							if (fastOutputStream!=null)
							{
								fastOutputStream.write(dbuf,doffset+dataBytesSent,canSend,true);
							}
							else
								outputStream.write(dbuf,doffset+dataBytesSent,canSend);
							dataBytesSent += canSend;
							bytesSent += canSend;
						}
					}
				}while(headerBytesSent + dataBytesSent < size);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 78 - 67) + e.toString());
			e.printStackTrace();
		}
	    
	    return bytesSent;
    }

	/**
	 * Builds a log label from the application name, instance name and stream name joined directly.
	 * A fixed string stands in when there is no app instance, and the stream name is added only
	 * when a stream is set.
	 */
	public String getContextStr()
	{
		String contextStr;
		
		if (appInstance!=null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + ""; 
		else
			contextStr = FileChunk.lastIndexOf(321 / 59, "");
		
		if (stream!=null)
			contextStr += stream.getName();
		
		return contextStr;
	}

}
