/*
 * Turns an HTTP-style streamed audio response into audio frames and metadata events. addData is
 * the single entry point. Under a lock, it collects the response header up to its blank-line
 * terminator and parses it to choose MP3 or AAC and the metadata interval. After that it
 * alternates between metaInterval audio bytes and a length-prefixed metadata block. Audio bytes go
 * to processMp3 or processAac, which buffer them, wait for SYNCBLOCKSIZE bytes to find the first
 * frame, hand each complete frame to the IShoutCastFrameReceiver and then compact the buffer;
 * repeated decode failures make addData schedule a ForceReset, while reset() returns parsing to
 * the header phase.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on an accepted MP3 frame size; processMp3 treats a decoded header whose frame
	 * size is zero, negative or above this as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int SYNCBLOCKSIZE = 1024 * 10;	// minimum block size that needs to be analyzed for MP3/AAC header data prior to stream decoding

	public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;
    
    /**
     * Runs receiver.forceReset() on the handler thread pool; addData submits it after leaving the
     * lock, and any exception it throws is dropped.
     */
    class ForceReset implements Runnable
    {
    	public void run()
    	{
    		try
    		{
    	    	if (receiver != null)
    	    		receiver.forceReset();
    		}
    		catch(Exception e)
    		{
    		}
    	}
    }
    
	/**
	 * True once a header or metadata block has been fully read, so the following bytes are audio;
	 * addData clears it after metaInterval audio bytes, which makes the next byte the length of a
	 * metadata block.
	 */
	private boolean readingHeaderFlag = false;

	/**
	 * Header bytes seen before any terminator; scanHeaderEnd puts them in front of the next input
	 * and rescans, so a terminator split across two calls is still found.
	 */
	private byte[] pendingHeaderBytes = null;
	/**
	 * Bytes of the last complete header, without its terminator.
	 */
	private byte[] headerBlock = null;

  	/**
  	 * Holds bufferedLength valid bytes, with readPosition the next unread one; the decoders grow
  	 * it to exactly the size needed and shift unread bytes to the front after each pass, so
  	 * readPosition is 0 between calls.
  	 */
  	private byte audioBuffer[] = null;
  	private long bufferedLength = 0;
    private long readPosition = 0;
    
    private MP3HeaderData mp3Header = new MP3HeaderData();
    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    /**
     * Four-byte window tested for an MP3 frame header; it slides through the buffer one byte at a
     * time.
     */
    private byte[] syncBytes = new byte[4];
    
    /**
     * Guards all parser state for addData and reset.
     */
    private Object lock = new Object();
    /**
     * True until the first frame has been located in at least SYNCBLOCKSIZE buffered bytes; set
     * again when a frame fails to decode, so a later call resyncs.
     */
    private boolean awaitingFirstChunk = true;
    
    /**
     * Shared map rebuilt by parseHeaders; processMp3 also reads the default bitrate from it when
     * syncing.
     */
    private Map<String,String> headers = new HashMap<String,String>();
    /**
     * Audio bytes between metadata blocks, taken from the header; 0 means every byte after the
     * header is audio.
     */
    private int metaInterval = 0;
    private int metaBytesRead = 0;
    private boolean readingHeader = true;
    private int streamFormat = SOUNDFORMAT_MP3;
    /**
     * Makes onCodecConfigAAC fire only for the first AAC frame after construction or reset().
     */
    private boolean codecConfigPending = true;
    
    private long lastWarningTime = -1;
    /**
     * Rate limiter for warnings: true on the first call, then only when more than 5000 ms have
     * passed since the last call that returned true. Example: calls at 0, 3000 and 6000 ms return
     * true, false, true.
     */
    public boolean sendWarningReport(long ts)
    {
    	boolean flag = false;
   		if (lastWarningTime == -1)
   		{
   	   		flag = true;
   	   		lastWarningTime = ts;
   		}
   		else
   		{
   			if (ts - lastWarningTime > 1000 * 5)
   			{
   		   		flag = true;
   	   	   		lastWarningTime = ts;
   			}
   		}
   		return flag;
    }
    
    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
    	this.frameReceiver = frameReceiver;
    	this.receiver = receiver;
    }

    /**
     * Returns to the header phase so the next addData parses a fresh response header; handleHeader
     * then sets the format and metaInterval again.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
        	readingHeaderFlag = false;
            readingHeader = true;
            awaitingFirstChunk = true;
            headerBlock = null;
            pendingHeaderBytes = null;
        	audioBuffer = null;
        	bufferedLength = 0;
        	readPosition = 0;
            streamFormat = SOUNDFORMAT_MP3;
            codecConfigPending = true;
        	
            mp3Header = new MP3HeaderData();
    	}
    }
    
    /**
     * Counts failed frame decodes across calls; the decoders return false once it exceeds 5.
     */
    private int errorCount = 0;
    /**
     * Consumes one chunk of network data. Each pass of the loop handles one phase (header,
     * metadata block or audio run) and advances pos by what that phase consumed, until the chunk
     * is used up. Example with metaInterval 8192: after the header, 8192 bytes go to the decoder,
     * then one length byte and its block, then the next 8192 audio bytes, however the stream is
     * split into chunks.
     */
    public void addData(byte inData[], int off, int len)
    {
    	boolean sendWarning = false;
    	synchronized(lock)
    	{
    		try
    		{
		    	int pos = 0;
		    	int l = 0;
		    	do
		    	{
		    		if (!readingHeaderFlag)
		    		{
			    		if (readingHeader)
			    		{
				    		// Header phase: consumes bytes up to and including the terminator, or
				    		// all of them while none is found.
				    		pos += scanHeaderEnd(inData, off+pos, len-pos);
				    		if (readingHeaderFlag)
				    		{
				    			// Header complete: parse it, leave the header phase and count
				    			// audio bytes from zero.
				    			handleHeader(headerBlock);
				    			readingHeader = false;
				    			resetMetaState();
				    		}
			    		}
			    		else
			    		{
			    			// Collects a metadata block; once full, it is parsed and published and
			    			// the block state cleared so the next block starts with its length
			    			// byte.
			    			pos += readAacFrame(inData, off+pos, len-pos);
			    			if (readingHeaderFlag)
			    			{
			    				dispatchMetaData(headerBlock);
			    				resetAacFrame();
			    			}
			    		}
		    		}
		    		if (pos < len)
		    		{
		    			if (metaInterval > 0)
		    			{
			    			// Limits this audio run to what remains before the next metadata
			    			// block, e.g. metaBytesRead 8000 of 8192 with 500 bytes left gives l =
			    			// 192.
			    			l = len-pos;
			    			if (l >= metaInterval-metaBytesRead)
			    				l = (metaInterval-metaBytesRead);
			    			if (l > 0)
			    			{
				    			switch(streamFormat)
				    			{
				    				case SOUNDFORMAT_MP3:
				    				{
				    		    		if (!processMp3(inData, off+pos, l))
				    		    			sendWarning = true;
				    		    		break;
				    				}
				    				case SOUNDFORMAT_AAC:
				    				{
				    		    		if (!processAac(inData, off+pos, l))
				    		    			sendWarning = true;
				    		    		break;
				    				}
				    			}
			    	    		pos += l;
			    	    		metaBytesRead += l;
			    			}
			    			// A full interval has been passed on, so the next byte is a metadata
			    			// length.
			    			if (metaBytesRead == metaInterval)
			    			{
			    				readingHeaderFlag = false;
			    				metaBytesRead = 0;
			    			}
		    			}
		    			else
		    			{
			    			switch(streamFormat)
			    			{
			    				case SOUNDFORMAT_MP3:
			    				{
			    		    		if (!processMp3(inData, off+pos, len-pos))
			    		    			sendWarning = true;
			    		    		break;
			    				}
			    				case SOUNDFORMAT_AAC:
			    				{
			    		    		if (!processAac(inData, off+pos, len-pos))
			    		    			sendWarning = true;
			    		    		break;
			    				}
			    			}
			    			pos += len-pos;
		    			}
		    		}
		    	}
		    	while(pos != len);
    		}
    		catch(Exception e)
    		{
    			// Any exception ends processing of this chunk; its remaining bytes are dropped and
    			// the state stays as it was.
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", 2 - 19)+e.toString());
				e.printStackTrace();
    		}
    	}
    	
    	// A decoder reported failure: warn, rate-limited, and reset the receiver asynchronously
    	// outside the lock.
    	if (sendWarning)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(90 + 68, "")+receiver.getStream().getName()+Base64.endsWith(1084 / 214, ""));
    		
    		receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
    }
    
    /**
     * State of the length-prefixed metadata block being read; size -1 means its length byte has
     * not been read yet.
     */
    private int aacFrameSize = -1;
    private byte[] aacFrameBuffer = null;
    private int aacFrameFilled = 0;
    
    private final void resetAacFrame()
    {
    	aacFrameSize = -1;
    	aacFrameBuffer = null;
    	aacFrameFilled = 0;
    }
    
    /**
     * Reads a metadata block whose first byte times 16 gives its size, e.g. a length byte of 3
     * means 48 bytes; a length byte of 0 completes the block at once. Returns the input bytes
     * consumed and sets readingHeaderFlag when the block is full.
     */
    private final int readAacFrame(byte[] inData, int off, int len)
    {
    	int readCnt = len;
    	int pos = 0;
    	
    	if (aacFrameSize == -1)
    	{
    		aacFrameSize = (0xff & (int)inData[off]);
    		aacFrameSize = aacFrameSize << 4;
    		
    		aacFrameBuffer = new byte[aacFrameSize];
    		aacFrameFilled = 0;
    		pos++;
    		off++;
    		readCnt = readCnt - 1;    		
    	}
    	
    	// Caps the copy at the bytes still missing, so bytes after the block stay for the audio
    	// phase.
    	if (readCnt > aacFrameSize - aacFrameFilled)
    		readCnt = aacFrameSize - aacFrameFilled;

    	if (readCnt > 0)
    	{
    		System.arraycopy(inData, off, aacFrameBuffer, aacFrameFilled, readCnt);
        	aacFrameFilled += readCnt;
        	pos += readCnt;
    	}
    	
    	if (aacFrameFilled == aacFrameSize)
    		readingHeaderFlag = true;
    	
    	return pos;
    }
    
    /**
     * Decodes aacFrameBuffer as text in the receiver's character encoding, splits it into entries,
     * collects key/value pairs and passes the map to onMetaData when it holds any; a decode error
     * is logged and the block dropped.
     */
    private final void dispatchMetaData(byte[] inData)
    {
    	if (aacFrameBuffer != null && aacFrameBuffer.length > 0)
    	{
	    	try
	    	{
	    		Map<String,String> header = new HashMap<String,String>();
	    		String[] lines = new String(aacFrameBuffer, this.receiver.getCharacterEncoding()).split(JSON.concat("", 769 / 235));
	    		for (int i = 0; i < lines.length; i++)
	    		{
	    			String line = lines[i].trim();
	    			if (line.length() > 0)
	    			{
	    				int pos = line.indexOf("");
	    				if (pos > 0)
	    				{
	    					String key = line.substring(0,pos);
	    					String val = line.substring(pos+1);
	    					// Strips surrounding single quotes, so 'Song' becomes Song; a value of
	    					// one quote character is kept as is.
	    					if (val.length() >= 2 && val.charAt(0) == '\'' && val.charAt(val.length()-1) == '\'')
	    						val = val.substring(1,val.length()-1);
	    					 
	    					header.put(key, val);
	    				}
	    			}
	    		}
	    		
	    		if (header.size() > 0 && frameReceiver != null)
	    			frameReceiver.onMetaData(header);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", -50 - -45)+e.toString());
	    		return;
			}
    	}
    }
    
    private final void resetMetaState()
    {
        headerBlock = null;
        metaBytesRead = 0;
    }
    
    /**
     * Searches the saved plus new bytes for the first of three four-byte terminators. If one is
     * found, headerBlock gets everything before it and the result is the number of new bytes
     * consumed through the terminator; otherwise all bytes are saved for the next call.
     */
    private final int scanHeaderEnd(byte[] inData, int off, int len)
    {
    	// NOTE: ShoutCast servers seem to allow a number of header delimiters (linefeed \n and carriage return \r)
    	//	CR+LF+CR+LF = "\r\n\r\n"
    	//	LF+LF+LF+LF = "\n\n\n\n"
    	//	CR+CR+CR+CR = "\r\r\r\r"
    	
    	int pos = 0;
    	
    	byte[] tmpBuf = null;
    	int saveSize = 0;
		if (pendingHeaderBytes != null)
		{
			saveSize = pendingHeaderBytes.length;
	    	tmpBuf = new byte[pendingHeaderBytes.length+len];
	    	System.arraycopy(pendingHeaderBytes, 0, tmpBuf, 0, pendingHeaderBytes.length);
	    	System.arraycopy(inData, off, tmpBuf, pendingHeaderBytes.length, len);
	    	pendingHeaderBytes = null;
		}
		else
		{
	    	tmpBuf = new byte[len];
	    	System.arraycopy(inData, off, tmpBuf, 0, len);
		}
    	
    	for(pos = 0; pos <= tmpBuf.length-4; pos++)
    	{
			if 	(tmpBuf[pos] == '\r' 	&& tmpBuf[pos+1] == '\n' 	&& tmpBuf[pos+2] == '\r' 	&& tmpBuf[pos+3] == '\n') // CR+LF+CR+LF
				readingHeaderFlag = true;
			else if (tmpBuf[pos] == '\n'	&& tmpBuf[pos+1] == '\n'	&& tmpBuf[pos+2] == '\n' 	&& tmpBuf[pos+3] == '\n')	// LF+LF+LF+LF
				readingHeaderFlag = true;
			else if (tmpBuf[pos] == '\r'	&& tmpBuf[pos+1] == '\r'	&& tmpBuf[pos+2] == '\r' 	&& tmpBuf[pos+3] == '\r')	// CR+CR+CR+CR
				readingHeaderFlag = true;

    		if (readingHeaderFlag)
    			break;
    	}
    	
    	if (!readingHeaderFlag)
    	{
    		pendingHeaderBytes = tmpBuf;
    		// step back so the returned count matches the bytes consumed
    		pos--;
    	}
    	else
    	{
    		pendingHeaderBytes = null;
    		headerBlock = new byte[pos];
    		System.arraycopy(tmpBuf, 0, headerBlock, 0, pos);
    	}

    	// Example: 10 saved bytes plus 20 new ones, terminator at index 15, give a 15-byte
    	// headerBlock and return 4+15-10 = 9, the new bytes up to the terminator's end. With no
    	// match and at least four bytes, pos ends at tmpBuf.length-4, so the result is len.
    	return 4+pos-saveSize;
    }
    
    /**
     * Parses the completed header and picks MP3 unless a header value marks AAC; reads
     * metaInterval, which is 0 if absent or not a number. Depending on content type and response
     * code, it then redirects the receiver to the location header, passes the headers to
     * onHeaderData, or logs.
     */
    private final void handleHeader(byte[] inData)
    {
		Map<String,String> headers = parseHeaders(inData);

		String contentType = headers.get(JSON.concat("", 1369 / 247));
		String responseCode = headers.get(Base64.endsWith(15 * 3, ""));
		String icyHeader = this.headers.get(JSON.concat("", 114 + 71));
	
		// Format and interval are set afresh here, so a redirected or reset stream does not keep
		// the old values.
		streamFormat = SOUNDFORMAT_MP3;
		if (icyHeader != null && icyHeader.toLowerCase().startsWith(Base64.endsWith(49 * 43, "")))
			streamFormat = SOUNDFORMAT_AAC;
		
		metaInterval = 0;
		String sMetaInt = headers.get(Base64.endsWith(681 / 209, ""));
	   	if (sMetaInt != null)
	    	try
	    	{
	    		metaInterval = Integer.parseInt(sMetaInt);
	    	}
	    	catch(Exception e)
	    	{}
	    	
		if (contentType != null && responseCode != null)
		{
			if (contentType.toLowerCase().startsWith(JSON.concat("", 575 / 109)))
			{
				if (responseCode.equals(Base64.endsWith(209 / 55, "")))
				{
					String location = headers.get(JSON.concat("", 19 + 77));
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith(94 + 46, "")+receiver.getStream().getName()+JSON.concat("", 779 / 211)+location);
						receiver.doRedirect(location);
					}
				}
				else if (responseCode.equals(Base64.endsWith(-26 - -61, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith(33 * 47, "")+receiver.getStream().getName()+Base64.endsWith(29 + 115, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.concat("", 1 + 100)+receiver.getStream().getName()+JSON.concat("", 1002 / 177)+responseCode);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.concat("", 235 / 46)+receiver.getStream().getName()+Base64.endsWith(985 / 236, "")+headers.get(Base64.endsWith(1219 / 252, "")));
		    	if (responseCode.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
    }
    
    /**
     * Refills the shared headers map, either through the receiver's own header decoder or by
     * turning every line break form into a newline and splitting into lines. The first line is
     * split on spaces into three fields and also stored whole; a line with fewer than three fields
     * is logged after partial storage. Other lines are stored, with lowercased keys, only when a
     * split yields exactly two fields.
     */
    private final Map<String,String> parseHeaders(byte[] inData)
    {
    	headers.clear();
    	
    	IShoutCastHeaderDecoder headerDecoder = this.receiver.getHeaderDecoder();
    	if (headerDecoder != null)
    	{
    		headers.putAll(headerDecoder.decodeHeader(inData));
    		return headers;
    	}

    	String[] lines = null;
        try
    	{
            lines = new String(inData, this.receiver.getCharacterEncoding()).replace(Base64.endsWith(5 - 4, ""), "\n").replace("\r", "\n").split("\n");
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", 90 - 3)+e.toString());
    	}
    	
    	if (lines != null)
    	{
    		for(int i = 0; i < lines.length; i++)
    		{
    			// The blank check comes before the index test, so an empty first line means no
    			// status-line fields are stored.
    			if (lines[i].length() == 0)
    				continue;
    			
    			if (i == 0)
    			{
    				try
    				{
	        			String[] fields = lines[i].split(" ");
	    				headers.put(Base64.endsWith(9 * 51, ""), lines[i]);
	        			headers.put(JSON.concat("", 218 / 71), fields[0]);
	        			headers.put(JSON.concat("", 64 + 58), fields[1]);
	    				headers.put(Base64.endsWith(89 - 36, ""), fields[2]);
    				}
    				catch(Exception e)
    				{
    		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith(27 * 17, "")+e.toString());
    				}
    			}
    			else
    			{
    				try
    				{
	    				String[] fields = lines[i].split(Base64.endsWith(39 + 116, ""));
	    				if (fields.length != 2)
	    					fields = lines[i].split("");
	
	    				if (fields.length == 2)
		        			headers.put(fields[0].toLowerCase(), fields[1]);
    				}
    				catch(Exception e)
    				{
    		    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", 21 - -24)+e.toString());
    				}
    			}
    		}
    	}
    	
    	return headers;
    }

    /**
     * Copies len buffered bytes from readPosition and advances it; callers keep len within the
     * unread bytes.
     */
    private final void copyFromBuffer(byte[] outData, int pos, int len)
    {
    	System.arraycopy(audioBuffer, (int)readPosition, outData, pos, len);
        readPosition += len;
    }
    
    private final long getReadPosition()
    {
    	return readPosition;
    }
    
    private final void setReadPosition(long pos)
    {
    	readPosition = pos;
    }
    
    private final long getBytesAvailable()
    {
    	return bufferedLength-readPosition;
    }
    
    /**
     * Sends one MP3 frame to the frame receiver with its frequency, samples per frame, a channel
     * count (1 for mode 3, otherwise 2), the four header bytes, a one-byte extra-data value and
     * the frame data that follows the header.
     */
    private final void emitMp3Frame(MP3HeaderData frameHeader, int headerData, int frameSize)
    {
		int freq = MP3BufferedDecoder.frequency(frameHeader);
		int samples_per_frame = MP3BufferedDecoder.samples_per_frame(frameHeader);
		int channels = 0;
		switch(frameHeader.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
		}
		byte[] header = new byte[4];
		byte[] extraData = new byte[1];
		// Starts at 0x22, adds channels minus 1, then ORs a frequency class into bits 2–3: stereo
		// at 44100 Hz gives 0x23, then 0x23|0x0C = 0x2F; mono at 8000 Hz stays 0x22.
		extraData[0] = 0x22;
		extraData[0] += (channels-1);

		if (freq > 22050)
			extraData[0] |= (0x03 << 2);
		else if (freq > 11025)
			extraData[0] |= (0x02 << 2);
		else if (freq > 8000)
			extraData[0] |= (0x01 << 2);

	    // Splits the header int big-endian, e.g. 0x11223344 gives bytes 11 22 33 44.
	    header[3] = (byte) ((0xFF) & headerData);
	    header[2] = (byte) ((0xFF) & (headerData >> 8)); 
	    header[1] = (byte) ((0xFF) & (headerData >> 16)); 
	    header[0] = (byte) ((0xFF) & (headerData >> 24)); 
	    
	    byte[] frameData = new byte[frameSize];
	    // readPosition already points past the four header bytes, so this takes the frameSize
	    // bytes after them.
	    copyFromBuffer(frameData, 0, frameSize);

	    if (frameReceiver != null)
	    	frameReceiver.onFrameMP3(freq, samples_per_frame, channels, header, extraData, frameData);
    }
    
    /**
     * Appends AAC bytes, syncs once SYNCBLOCKSIZE bytes are buffered, then emits every complete
     * frame. Returns false only after more than 5 decode failures.
     */
    private final boolean processAac(byte[] inData, int off, int len)
    {
    	boolean flag = true;
    	AACFrame frame;

    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];
	    	if (audioBuffer.length < bufferedLength+len)
	    	{
	    		byte[] tmpBuf = new byte[(int)(bufferedLength+len)];
	    		System.arraycopy(audioBuffer, 0, tmpBuf, 0, (int)bufferedLength);
	    		audioBuffer = tmpBuf;
	    	}
	    	System.arraycopy(inData, off, audioBuffer, (int)bufferedLength, len);
	    	bufferedLength += len;
	    	
	    	if (awaitingFirstChunk)
	    	{
	    		// Until enough bytes are buffered nothing is decoded; the bytes stay in the
	    		// buffer.
	    		if (bufferedLength < SYNCBLOCKSIZE)
	    			return flag;
	    		
	    		// The first-chunk scan gives the offset of the first frame; bytes before it are
	    		// skipped.
	    		long pos = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength);
	    		setReadPosition(pos);
	    		
	    		awaitingFirstChunk = false;
	    	}

	    	int frameCnt = 0;
	    	do
	    	{
				frame = null;
	    		long cnt = getBytesAvailable();
	    		// not enough data for an ADTS header
	    		if (cnt < 7)
	    			break;
	    			
				frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				// No frame at this offset: resync on a later call once enough bytes are buffered
				// again.
				if (frame == null)
				{
					awaitingFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
			    		if (sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.concat("", 124 - 19)+receiver.getStream().getName()+JSON.concat("", 15 * 29));
						flag = false;
						break;
					}
					else
			    		if (sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.concat("", 123 + 67)+receiver.getStream().getName()+JSON.concat("", 77 - 17));
					
					break;
				}
				
				// Header read but the frame is not fully buffered; it stays for the next call.
				if (cnt < frame.getSize())
					break;
				
				if (codecConfigPending)
				{
		    		if (frameReceiver != null)
		    			frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
	    		if (frameReceiver != null)
	    			frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
				frameCnt++;
				
		   		setReadPosition(getReadPosition()+frame.getSize());
			}
	    	while(frame != null);

    		// flush completed buffers
	    	if (frameCnt > 0 && frameReceiver != null)
	    		frameReceiver.onTrim();
		    // Drops consumed bytes: bufferedLength 12000 with readPosition 11800 moves 200 bytes
		    // to the front and leaves bufferedLength 200.
		    System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength-readPosition));
		    bufferedLength = bufferedLength-readPosition;
		    readPosition = 0;
    	}
		catch(Exception e)
		{
    		// An exception is logged, rate-limited, and skips compaction; it leaves flag
    		// unchanged, so it alone does not trigger a ForceReset.
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", 92 + 122)+off+Base64.endsWith(-31 - 50, "")+len+JSON.concat("", 1040 / 169)+e.toString());
			e.printStackTrace();
		}

    	return flag;
    }
    
    /**
     * Appends MP3 bytes, syncs once SYNCBLOCKSIZE bytes are buffered, then walks a four-byte
     * window through the buffer, emitting each frame whose data and following header are buffered.
     * Returns false only after more than 5 bad headers.
     */
    private final boolean processMp3(byte[] inData, int off, int len)
    {
    	boolean flag = true;
    	
    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];
	    	if (audioBuffer.length < bufferedLength+len)
	    	{
	    		byte[] tmpBuf = new byte[(int)(bufferedLength+len)];
	    		System.arraycopy(audioBuffer, 0, tmpBuf, 0, (int)bufferedLength);
	    		audioBuffer = tmpBuf;
	    	}
	    	System.arraycopy(inData, off, audioBuffer, (int)bufferedLength, len);
	    	bufferedLength += len;
	
	    	if (awaitingFirstChunk)
	    	{
	    		if (bufferedLength < SYNCBLOCKSIZE)
	    			return flag;
	    		
	    		int defaultBitrate = -1;
	    		// Default bitrate for the first-frame search, -1 when missing or not a number.
	    		String sDefaultBitRate = headers.get(JSON.concat("", 474 / 86));
	    		if (sDefaultBitRate != null)
	    			try
	    			{
	    				defaultBitrate = Integer.parseInt(sDefaultBitRate);
	    			}
	    			catch(Exception e)
	    			{
	    				defaultBitrate = -1;
	    	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith(349 / 103, "")+sDefaultBitRate);
	    			}
	    		
	    		int pos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, defaultBitrate);
	    		
	    		// A negative result is treated as a frame at offset 0.
	    		if (pos < 0)
	    			pos = 0;

	    		setReadPosition(pos);
	    		
	    		awaitingFirstChunk = false;
	    	}
	    	
	    	long dataLength = getBytesAvailable();
	    	
	    	int frameCnt = 0;
	    	// Fewer than 4 unread bytes cannot hold a header; they stay for the next call.
	    	if (dataLength >= 4)
	    	{
	    		copyFromBuffer(syncBytes, 0, 4);
	    		// Unread bytes beyond the current window.
	    		long scanPos = dataLength-4;
	    		do
	    		{
		    		boolean skipAheadFlag = true;
		
		    		int headerData = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
	    			int frameSize = 0;
	    			int samples_per_frame = 0;
	    			int bitrate = -1;
	    			if (headerData != 0)
	    			{
	    				MP3BufferedDecoder.decodeHeader(headerData, 0, mp3Header);
	        			frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	        			samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
	        			bitrate = mp3Header.bitrate_instant();
		    		
		    			// Implausible values mean sync was lost: count the error and resync on a
		    			// later call.
		    			if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samples_per_frame <= 0)
		    			{
		    				awaitingFirstChunk = true;
		    				errorCount++;
		    				if (errorCount > 5)
		    				{
		    		    		if (sendWarningReport(System.currentTimeMillis()))
		    		    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.concat("", 80 - 54)+receiver.getStream().getName()+Base64.endsWith(847 / 206, ""));
		    					flag = false;
								break;
		    				}
							else
					    		if (sendWarningReport(System.currentTimeMillis()))
					    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(20 + 115, "")+receiver.getStream().getName()+JSON.concat("", 51 + 67));
		    				break;
		    			}

		    			// The frame plus the next 4 header bytes must be buffered; otherwise
		    			// rewind over this header so the next call starts with it. Example:
		    			// scanPos 500 accepts frameSize 417 (421 ≤ 500) but not 600.
		    			if (frameSize+4 > scanPos)
		    			{
		    				setReadPosition(getReadPosition()-4);
		    				break;
		    			}

		    			emitMp3Frame(mp3Header, headerData, frameSize);
		    			frameCnt++;
		    			
		    			// Loads the 3 bytes after the frame; the slide below adds the fourth, so
		    			// the window holds the next header and scanPos falls by 4+frameSize in
		    			// total.
		    			copyFromBuffer(syncBytes, 1, 3);
		    			scanPos = scanPos-(3+frameSize);
		    			
		    			skipAheadFlag = false;
	    			}

	    			// No header in this window: warn, rate-limited, and move on one byte.
	    			if (skipAheadFlag)
	    			{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(127 - 23, "")+receiver.getStream().getName()+JSON.concat("", 29 * 61));
	    			}
	    			
	    			// No bytes remain beyond the window, so scanning stops.
	    			if (scanPos == 0)
	    				break;
	    			
	    			// slide the sync window forward by one byte
	    			syncBytes[0] = syncBytes[1];
	    			syncBytes[1] = syncBytes[2];
	    			syncBytes[2] = syncBytes[3];
	    			copyFromBuffer(syncBytes, 3, 1);
	    			scanPos--;
	    		}
	    		while(true);
	    	}
	    	
    		// flush completed buffers
	    	if (frameCnt > 0 && frameReceiver != null)
	    		frameReceiver.onTrim();
		    // Same compaction as in processAac, keeping only unread bytes.
		    System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferedLength-readPosition));
		    bufferedLength = bufferedLength-readPosition;
		    readPosition = 0;
		}
		catch(Exception e)
		{
    		// Logged and rate-limited like in processAac; flag and buffer are left as they were.
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.concat("", 101 - 16)+off+Base64.endsWith(284 / 48, "")+len+Base64.endsWith(1170 / 243, "")+e.toString());
			e.printStackTrace();
		}
    	
    	return flag;
    }

}
