/*
 * Feeds a live repeater connection by pulling serialized repeater items from a San Jose packetizer
 * and writing them to the client as chunked media messages. init records the stream, the
 * packetizer and repeater names, and whether a packetizer exists under the repeater name. The
 * first call to the five-argument play locks the repeater streams, and close unlocks them. Each
 * such play call looks up the packetizer, queues a repeater message when its id changes, fetches
 * the items after the stored sequence, sends them through sendRepeaterHolders and packetOutput,
 * and moves the sequence past the last item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	/**
	 * Class key used for every logger lookup in this player.
	 */
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence passed to the packetizer on the next fetch; it is set to -1 when the packetizer id
	 * changes and otherwise to one past the last item sent.
	 */
	private long sequence = -1;
	/**
	 * Scratch array passed to packetOutput as rtmpHeader; it is sized to the client's send chunk
	 * size, and packetOutput writes up to 12 header bytes into it.
	 */
	private byte workBuffer[] = null;
	private int chunkSize = 0;
	/**
	 * Id of the packetizer last read from; -1 until the first successful lookup, so the first
	 * packetizer seen always counts as a change.
	 */
	private int packetizerId = -1;
	
	/**
	 * Cleared when the packetizer lookup returns null and set again once a San Jose packetizer is
	 * found.
	 */
	private boolean packetizerFound = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerExists = false;
	private IApplicationInstance appInstance = null;	
	
	/**
	 * Makes the stream lock happen once, on the first five-argument play, not on every poll.
	 */
	private boolean firstPlay = true;
	
	/**
	 * Built once in init and reused as the context part of every log line.
	 */
	private String contextStr = "";
	

	public void init(IMediaStream stream, MediaStreamMap playMap)
	{
		super.init(stream, playMap);
		
		this.stream = stream;

		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = playMap.getAppInstance();
		// The check uses the repeater name, while play looks packetizers up by the packetizer
		// name; the result only decides whether the first play takes the stream lock.
		packetizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
		contextStr = buildContextStr();
	}
	
    public void close()
    {
    	// Releases the repeater streams locked on first play before the base class closes.
    	streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
    }
    
    /**
     * Grows the scratch buffer only when it is missing or smaller than size, so a larger earlier
     * buffer is kept; the old contents are not copied.
     */
    protected void checkWorkBuffer(int size)
    {
    	boolean create = false;  	
    	
    	if (workBuffer == null)
    		create = true;
    	else if (workBuffer.length < size)
    		create = true;
    	
    	if (create)
    		workBuffer = new byte[size];
    }
    
    /**
     * This overload with a stream argument does no work and reports zero bytes sent.
     */
    public int play(IMediaStream stream, OutputStream outStream, AMFObj amfSendObj, AMFObj amfStreamObj, AMFObj amfExtraObj, long chunkDelayArray[]) 
	{
		return 0;
	}

    /**
     * Returns the number of bytes written in this call, or zero when no packetizer is found or
     * nothing new is queued.
     */
    public int play(OutputStream outStream, AMFObj amfSendObj, AMFObj amfStreamObj, AMFObj amfExtraObj, long chunkDelayArray[]) 
    {
    	int sendCount = 0;
    	
		if (firstPlay)
		{
			if (packetizerExists)
			{
				String streamName = stream.getName();
				// The stream name is passed through the media caster name mapping before it is
				// used for the lock.
				streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		        String lockTag = JSON.concat("", -5);
		        streamLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, lockTag);		        
			}
			
			firstPlay = false;
		}
    	
    	// The chunk size is read from the client on every call, so a changed send chunk size
    	// applies to the next batch and the scratch buffer grows to match.
    	chunkSize = ((Client)stream.getClient()).getSendChunkSize();
    	checkWorkBuffer(chunkSize);

    	try
    	{
    		String srcStreamName = stream.getName();  		
        	ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(srcStreamName, packetizerName, false);
        	    	
        	if (packetizer == null)
			{
	        	if (packetizerFound)
	        		packetizerFound = false;			
			}
        	else if (packetizer instanceof LiveStreamPacketizerSanJose)
        	{
        		packetizerFound = true;
				List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
				
				int pid = packetizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts the sequence and queues a repeater message ahead of
				// the items; which message depends on whether the previous id was positive.
				// Example: packetizerId -1 and pid 7 queues the second message, a later pid 8
				// queues the first.
				if (packetizerId != pid)
				{
					sequence = -1;
					if (packetizerId > 0)
						repeaterItems.add(SanJoseRepeaterHolder.createRepeaterMessage(JSON.concat("", 165)));
					else
						repeaterItems.add(SanJoseRepeaterHolder.createRepeaterMessage(JSON.concat("", 34)));
				}
				packetizerId = pid;
				
				LiveStreamPacketizerSanJose digLayerReceiver = (LiveStreamPacketizerSanJose)packetizer;
				// Appends the items that follow sequence behind any repeater message already
				// queued in the list.
				digLayerReceiver.getRepeaterItemsSanJose(repeaterItems, sequence);

				int rcount = repeaterItems.size();
				if (rcount > 0)
				{
					sendCount = sendRepeaterHolders(repeaterItems, outStream, amfSendObj, amfStreamObj, amfExtraObj, chunkDelayArray);
					SanJoseRepeaterHolder lastItem = repeaterItems.get(rcount-1);
					// Example: if the last item sent has sequence 41, the next call asks for items
					// from 42 on.
					sequence = lastItem.getSequence() + 1;
				}
        	}
		}
		catch (Exception e)
		{
			// Any failure is logged with the context string and the bytes counted so far are still
			// returned.
			WMSLoggerFactory.getLogger(playerClass).error(Base64.endsWith(18, "")+getContextStr()+JSON.concat("",243)+e.toString());
		}
    	
    	return sendCount;
	}

    public boolean play(IMediaStream playStream)
    {
    	return true;
    }

    public boolean play()
	{
		return true;
	}
    
	/**
	 * Serializes each holder and sends its header bytes in the audio slot and its data bytes in
	 * the video slot of packetOutput, so the header always goes out before the data. A holder that
	 * serializes to null is skipped. An exception stops the remaining items and returns the count
	 * reached so far.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> repeaterItems, OutputStream outStream, AMFObj amfSendObj, AMFObj amfStreamObj, AMFObj amfExtraObj, long chunkDelayArray[])
	{
		int sendCount = 0;

		try
		{
			for (SanJoseRepeaterHolder repeaterHolder : repeaterItems)
			{
				SanJoseRepeaterHolderSerialized item = repeaterHolder.serialize();
				
				if (item == null)
				{
					continue;
				}
				
				sendCount += packetOutput(outStream,
						item.getHeader(), item.getHoffset(), item.getHlen(),
						item.getData(), item.getDoffset(), item.getDlen(),
						item.getTimecode(), item.getType(), amfStreamObj, workBuffer, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(JSON.concat("",1073)+getContextStr()+JSON.concat("",64)+e.toString());
		}
		
		return sendCount;
	}
	
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // packetOutput
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int packetOutput(OutputStream os, byte[] audioData, int audioOffset, int audioLen, byte[] vidData, int vidOffset, int vidLen,
			long timecode, int type, AMFObj amfObj, byte rtmpHeader[], int chunkSize)
	{
		// Sends one message of audioLen plus vidLen bytes, audio part first, and returns the bytes
		// written. The AMF object keeps the last absolute timecode, size, type and source between
		// calls, which decides whether a full or short header is written.
		int sendCount = 0;

        try
        {
        	int prot = IFasterByteArrayOutputStream.getProtocol(os);
	        int cid = amfObj.getId();
	        long tc = 0;
	        int src = 1;
	        int size = audioLen + vidLen;
	        boolean newStream = amfObj.isNew();
	        boolean absFlag = false;
	        IFasterByteArrayWriteReference faos = null;
	        
			if (os instanceof IFasterByteArrayWriteReference)
				faos = (IFasterByteArrayWriteReference)os;

			// A timecode earlier than the last one sent restarts the stream as absolute. Example:
			// last 5000 and new 4000 sends absolute 4000, while new 5040 sends delta 40.
			if (!newStream)
				newStream = timecode < amfObj.getAbsTimecode();
			
			if (newStream)
			{
				absFlag = true;
				tc = timecode;		// we need the actual timecode
			}	
			else
				tc = timecode-amfObj.getAbsTimecode();	// send the delta time code
			
			// Stored so the next call can compute its delta from this message.
			amfObj.setAbsTimecodeLong(timecode); // the time code we actually sent
			amfObj.setNew(false);
			
			// Only the low 24 bits fit in the header. Example: tc 0x1000005 becomes 5.
			long tcRel = tc & 0x00FFFFFF;
			
			boolean forceExtendedTimecode = false;
			
			if (tcRel == 0x00FFFFFF)	// the 24-bit wrap value is sent as zero
			{
				tcRel = 0;
			}	
				
			// check for wowza protocol
			if (prot == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				// The WOWZ header carries the full timecode with an absolute flag; the payload is
				// written between sendStart and sendStop, and their byte counts are added to
				// sendCount.
				WOWZHeader wowzaHeader = new WOWZHeader();
				wowzaHeader.cid = cid;
				wowzaHeader.timecode = tc;
				wowzaHeader.isTimecodeAbs = absFlag;
				wowzaHeader.size = size;
				wowzaHeader.type = type;
				wowzaHeader.src = src;
				wowzaHeader.updateFlags();

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(newStream ? 0 : tc);
				amfObj.setLastSentAbsTimecode(newStream);
				amfObj.setSrc(src);
		        
				sendCount += wowzaSession.sendStart(os);
		        sendCount += wowzaSession.writeHeader(os, wowzaHeader);

	    		// build the media data payload
	    		if (size > 0)
	    		{
	    			if (faos != null)
	    			{
	    				if (audioLen > 0)
	    					faos.write(audioData, audioOffset, audioLen, true);
	    				if (vidLen > 0)
	    					faos.write(vidData, vidOffset, vidLen, true);
	    			}
	    			else
	    			{
	    				if (audioLen > 0)
	    					os.write(audioData, audioOffset, audioLen);
	    				if (vidLen > 0)
	    					os.write(vidData, vidOffset, vidLen);
	    			}
                    sendCount += size;
	    		}

		        sendCount += wowzaSession.sendStop(os);
	        }
	        else
	        {
	        	// The header is assembled in rtmpHeader: byte 0 is the chunk stream id, bytes 1 to
	        	// 3 the 24-bit timecode and bytes 4 to 6 the size, both big-endian, byte 7 the
	        	// type, and bytes 8 to 11 the source in little-endian order when present. Example:
	        	// size 1000 gives bytes 00 03 E8.
	        	int headerSize = 0;
		        final int OVERFLOWTIMECODE = 0x00FFFFFF;
	            
		        rtmpHeader[0] = (byte)(0xFF & cid);
		        
				if (tcRel >= OVERFLOWTIMECODE)
				{
					rtmpHeader[1] = ((byte)0xFF);
					rtmpHeader[2] = ((byte)0xFF);
					rtmpHeader[3] = ((byte)0xFF);
					forceExtendedTimecode = true;
				}
				else
				{
					rtmpHeader[1] = ((byte)(0xFF & (tcRel >> 16)));
					rtmpHeader[2] = ((byte)(0xFF & (tcRel >> 8)));
					rtmpHeader[3] = ((byte)(0xFF & tcRel));
				}
				
				headerSize += 4;
	        		        	
				rtmpHeader[4] = ((byte)(0xFF & (size >> 16)));
				rtmpHeader[5] = ((byte)(0xFF & (size >> 8)));
				rtmpHeader[6] = ((byte)(0xFF & size));
				rtmpHeader[7] = ((byte)type);
				
				headerSize +=4;

				amfObj.setSize(size);
				amfObj.setType(type);
				amfObj.setTimecode(newStream ? 0 : tc);

	        	// A 12-byte header carrying the source is written when the timecode is absolute or
	        	// the source differs from the last one sent; otherwise the header is 8 bytes.
	        	if (absFlag || amfObj.getSrc() != src)
	        	{
		        	rtmpHeader[8] = ((byte)(0xFF & src));
		        	rtmpHeader[9] = ((byte)(0xFF & (src >> 8)));
		        	rtmpHeader[10] = ((byte)(0xFF & (src >> 16)));
		        	rtmpHeader[11] = ((byte)(0xFF & (src >> 24)));
	        	
		        	headerSize += 4;
		        	amfObj.setSrc(src);
	        	}
	        	
	        	amfObj.setLastSentAbsTimecode(newStream);
	        	
				// extended chunk stream id header for cid >= 64
				if (cid >= 64)
				{
					int cidAdjust = cid - 64;
					int cidSize = 2;

					if (cidAdjust > 255)
						cidSize++;

					byte data[] = new byte[cidSize];

					if (headerSize < 12)
						data[0] = ((byte) (0x40 + (cidSize - 2)));

					data[1] = ((byte) (0xFF & cidAdjust));

					if (cidSize == 3)
						data[2] = ((byte) (0xFF & (cidAdjust >> 8)));

					
					if (faos != null)
					{
						faos.write(data, 0, data.length, true);
						byte data2[] = new byte[headerSize - 1];
						System.arraycopy(rtmpHeader, 1, data2, 0, headerSize - 1);
						faos.write(data2, 0, data2.length, true);
					}
					else
					{
						os.write(data, 0, data.length);
						os.write(rtmpHeader, 1, headerSize - 1);
					}

					// Counts the header without its replaced first byte, plus the id bytes written
					// in its place.
					sendCount += headerSize + cidSize-1;
				}
				else
				{
	        		// The 0x40 bits mark the 8-byte header that reuses the previous source.
	        		// Example: cid 5 gives a first byte of 0x45.
	        		if (headerSize < 12)
	        			rtmpHeader[0] = ((byte)(0x40 | rtmpHeader[0]));	

					if (faos != null)
					{
						byte data[] = new byte[headerSize];
						System.arraycopy(rtmpHeader, 0, data, 0, headerSize);
						faos.write(data, 0, data.length, true);
					}
					else
						os.write(rtmpHeader, 0, headerSize);

					sendCount += headerSize;
				}
				
				// When set, the full 32-bit timecode follows the header as four big-endian bytes.
				if (forceExtendedTimecode)
				{
					rtmpHeader[0] = ((byte)(0xFF & (tc >> 24)));
					rtmpHeader[1] = ((byte)(0xFF & (tc >> 16)));
					rtmpHeader[2] = ((byte)(0xFF & (tc >> 8)));
					rtmpHeader[3] = ((byte)(0xFF & tc));

					if (faos != null)
					{
						byte data[] = new byte[4];
						System.arraycopy(rtmpHeader, 0, data, 0, 4);
						faos.write(data, 0, data.length, true);
					}
					else
						os.write(rtmpHeader, 0, 4);

					sendCount = 4;
				}
					
	    		// build the media data payload
	    		if (size > 0)
	    		{	
	    			// Each pass writes at most chunkSize bytes, draining audio before video.
	    			// Example: chunkSize 128 and 300 bytes give passes of 128, 128 and 44.
	    			int totalData = audioLen + vidLen;
	    			int audioDataCounter = 0;
	    			int vidDataCounter = 0;
	    			int tsBytesUsed = 0;

	    			do
    				{
    					// Only passes after the first get a continuation header; the first pass
    					// follows the message header directly.
    					if (audioDataCounter+vidDataCounter > 0)
    					{
    				        if (cid >= 64)
    				        {
    							int cidAdjust = cid - 64;
    							int cidSize = 2;

    							if (cidAdjust > 255)
    								cidSize++;
    		        			// 0xC0 marks a continuation chunk that carries only the stream id,
    		        			// encoded the same way as in the message header.
    		        			rtmpHeader[0] = ((byte)(0xC0 | (cidSize - 2)));
    		        			rtmpHeader[1] = ((byte)(0xFF & cidAdjust));
    		    				
    		                	if (cidSize == 3)
    		                		rtmpHeader[2] = ((byte)(0xFF & (cidAdjust >> 8)));
    		                	
    							if (faos != null)
    							{	
    								byte data[] = new byte[cidSize];
    								System.arraycopy(rtmpHeader, 0, data, 0, cidSize);
    								faos.write(data, 0, data.length, true);
    							}
    							else
    		    					os.write(rtmpHeader, 0, cidSize);
    							sendCount += cidSize;
    				        }
    				        else
    				        {
	    						rtmpHeader[0] = ((byte)(0xC0 | (0xFF & cid)));

    							if (faos != null)
    							{
    								byte data[] = new byte[1];
    								System.arraycopy(rtmpHeader, 0, data, 0, 1);
    								faos.write(data, 0, data.length, true);
    							}
    							else
    		    					os.write(rtmpHeader, 0, 1);
    							sendCount += 1;
    				        }
    	        			
    	    				if (forceExtendedTimecode)
    	    				{	
    	    					rtmpHeader[0] = ((byte)(0xFF & (tc >> 24)));
    	    					rtmpHeader[1] = ((byte)(0xFF & (tc >> 16)));
    	    					rtmpHeader[2] = ((byte)(0xFF & (tc >> 8)));
    	    					rtmpHeader[3] = ((byte)(0xFF & tc));
    	    					
    							if (faos != null)
    							{	
    								byte data[] = new byte[4];
    								System.arraycopy(rtmpHeader, 0, data, 0, 4);
    								faos.write(data, 0, data.length, true);
    							}
    							else
    								os.write(rtmpHeader, 0, 4);

    	    					sendCount = 4;
    	    				}
    					}
	    				
	    				int writeSize = chunkSize;
	    				int remaining = totalData - (audioDataCounter+vidDataCounter);
	    				
	    				if (writeSize > remaining)
	    					writeSize = remaining;
	    				
	    				if (writeSize > 0)
	    				{
	    					if (audioDataCounter < audioLen)
	    					{
	    						int len = writeSize;
	    						if (len > audioLen-audioDataCounter)
	    							len = audioLen-audioDataCounter;
	    	
	    						if (faos != null)
	    						{
	    							faos.write(audioData, audioOffset+audioDataCounter, len, true);
	    						}
	    						else
	    							os.write(audioData, audioOffset+audioDataCounter, len);
	    						
	    						audioDataCounter += len;
	    						sendCount += len;
	    						writeSize -= len;
	    					}
	    					
	    					if (writeSize > 0 && vidDataCounter < vidLen)
	    					{
	    						int len = writeSize;
	    						if (len > vidLen-vidDataCounter)
	    							len = vidLen-vidDataCounter;
	    	
	    						if (faos != null)
	    						{
	    							faos.write(vidData, vidOffset+vidDataCounter, len, true);
	    						}
	    						else
	    							os.write(vidData, vidOffset+vidDataCounter, len);
	    						
	    						vidDataCounter += len;
	    						sendCount += len;
	    						int lenRaw = len;
	    						writeSize -= lenRaw;
	    					}
	    				}
	    			}
	    			while (tsBytesUsed + audioDataCounter + vidDataCounter < totalData);
	    		}
	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(playerClass).error(Base64.endsWith(117, "")+getContextStr()+JSON.concat("",1029)+e.toString());
        	e.printStackTrace();
        }
		
		return sendCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Concatenates application name, instance name and stream name with no separators; each part
	 * that throws is skipped, so the result may be partial or empty.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		
		try
		{
		    if (appInstance != null)
		    	contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();    
		}
		catch (Exception e) {}
	
		try
		{
		    if (stream != null)
		    	contextStr += "" + stream.getName();    
		}
		catch (Exception e) {}
		
		return contextStr;
	}
	
}
