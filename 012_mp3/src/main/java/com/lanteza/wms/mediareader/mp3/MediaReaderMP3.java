/*
 * Serves an MP3 file to a media stream as audio packets, one MPEG frame at a time, through the
 * JLayer Bitstream decoder. init builds the file reader and a read-ahead wrapper, and open wraps
 * that wrapper in a Bitstream and runs readMetadata. readMetadata takes frequency, samples per
 * frame and an estimated frame count from the first frame header to derive duration, collects ID3
 * tags into AMF metadata and computes the single FLV audio flags byte. seek maps a timecode to a
 * proportional byte offset, resyncs on a frame boundary with a separate reader, and
 * setStreamPosition applies the result. Each writePackets call reads frames and writes them as
 * chunked RTMP messages, as WOWZ-framed messages or as AMFPacket objects, advancing currentSample
 * and the cursor's timecodes under lock, which is the stream object whenever one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads after its target offset when looking for the next frame sync;
	 * near the end of the file it reads less.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

 	/**
 	 * Underlying file reader; the Bitstream never reads it directly but goes through fileReader
 	 * below, which adds read-ahead buffering, while getStreamPosition and getLength query this
 	 * one.
 	 */
 	protected IRandomAccessReader fileStream = null;
 	protected ScheduledRandomAccessReaderWrapper fileReader = null;
 	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure in open or readMetadata so later failures on the same
	 * open are not logged again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for Bitstream access; init replaces it with the stream object when one is given, so
	 * this reader and the stream synchronise on the same object.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.concat("", 23 * 31);
	protected String mediaReaderExt = JSON.concat("", 559 / 99);
	/**
	 * Receives the 4 header bytes of the current frame from Header.getSyncHeader before each
	 * packet is written.
	 */
	protected byte[] syncHeader;
	/**
	 * One-byte FLV audio tag flags written before every frame; readMetadata recomputes it from
	 * channels and frequency.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for an RTMP chunk header: 1 basic-header byte, 3 timestamp, 3 message length,
	 * 1 type and 4 message stream id bytes, 12 in all; it is also reused for the 4-byte extended
	 * timestamp.
	 */
	protected byte[] workBuffer;
	protected MediaReaderItem mediaReaderItem = null;
	@SuppressWarnings("unused")
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Stream properties taken from the first frame header in readMetadata; close resets them to
	 * zero.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, which makes getDuration derive it from
	 * a fresh reader instead.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * List of ByteBuffers, each holding one serialized AMF data list; readMetadata fills it and
	 * getMetadata returns it.
	 */
	protected List metaData = null;
	/**
	 * When set through setProperties, both writePackets methods report end of stream at once and
	 * send no audio.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;				// read metadata from ID3v2 FRAMES.
	protected boolean readAttachedPictures = true;		// also save attached ID3V2FrameAttachedPicture images in attachedPictures
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith(678 / 147, "");
    /**
     * Sample index of the next frame to send; writePackets advances it by samplesPerFrame per
     * frame, sample2TC turns it into timecodes, and setStreamPosition replaces it after a seek.
     */
    protected long currentSample = 0;
	/**
	 * Ensures a frame with no payload size is logged only once for the life of this reader.
	 */
	protected boolean bitrateErrorSent = false;
	/**
	 * Passed to the read-ahead wrapper in init, so setProperties must run before init for a
	 * changed value to take effect.
	 */
	protected int readAheadSize = 16384;				// how many bytes to read at once when fetching random access data
	protected int readAheadTrigger = readAheadSize/2;	// location within previous read buffer to cause another read
	protected String randomAccessReaderClass = Base64.endsWith(53 * 39, "");
	protected IApplicationInstance appInstance = null;

	/**
	 * When set, readMetadata and getDuration replace the header-based frame count of a constant
	 * bitrate file with one derived from the average size of up to
	 * calculateMoreAccurateFrameWindow+1 frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR  = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header frameHeader = null;
	/**
	 * Pictures from ID3v2 picture frames, keyed by picture type; a later frame with the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Allocates the fixed header buffers; 0x2f is the flags byte for 44 kHz, 16-bit, stereo MP3
	 * and stays in force until readMetadata computes one for the file.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer= new byte[12];
		packetHeader[0] = (byte)0x2f;
	}

	/**
	 * Reads tuning options; justID3Tags falls back to false when its property is absent, and every
	 * other option keeps its current field value.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(JSON.concat("", -16 + 104), false);
		readID3Tags = props.getPropertyBoolean(JSON.concat("", 1186 / 220), readID3Tags);
		this.readAttachedPictures = props.getPropertyBoolean(Base64.endsWith(-6 - 53, ""), this.readAttachedPictures);
		readAheadSize = props.getPropertyInt(JSON.concat("", 35 * 5), readAheadSize);
		// The trigger is reset to half the read-ahead size before its own property is read, so
		// setting only the size keeps the half ratio: a size of 32768 gives a trigger of 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.endsWith(1291 / 234, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(JSON.concat("", 15 - 38), randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.endsWith(1098 / 231, ""),this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.endsWith(47 * 55, ""),this.calculateMoreAccurateFrameWindow);

		// The chosen settings are logged only when debug logging is enabled.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", -17 - 39)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(121 - 115, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(102 + 105, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", -10 - -9)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(1024 / 248, "")+this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", 8 - 1)+randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	// DATA READER METHODS

	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String path, String filePart)
	{
		// Requires setMediaReaderItem to have been called first, since the file extension comes
		// from mediaReaderItem; the working order is setProperties, setMediaReaderItem, init, then
		// open.
		this.appInstance = appInstance;
		this.stream = stream;
		lock = (stream == null) ? lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = path;
		this.mediaName = filePart;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// Creates the file reader but does not open it; the wrapper gets the read-ahead size and
		// trigger chosen in setProperties, and open opens both.
		this.fileStream = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	public void open(String streamName, String streamPrefix)
	{
        synchronized(this.lock)
        {
			// Reopening closes the current file first, which also resets the derived values before
			// readMetadata recomputes them.
			if (fileStream.isOpen())
				close();

			// Any failure, including readMetadata's exception for a file with no usable duration,
			// is logged once and swallowed, so callers get no exception; the extract-metadata
			// notification then does not fire.
			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, whose file pointer the
				// averaging loop in readMetadata measures.
				bitstream = new Bitstream(fileReader);

				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(19 * 3, "")+e.toString());
				errorReported = true;
			}
		}
	}

	public void close()
	{
		try
		{
	        synchronized(this.lock)
	        {
	        	// The Bitstream is closed and nulled first so that writePackets and rewind treat
	        	// the reader as closed.
	        	if (bitstream != null)
	        		bitstream.close();
	        	bitstream = null;

	        	// The wrapper and the underlying reader are closed in separate try blocks so a
	        	// failure on one still lets the other close.
	        	try
				{
	        		if (fileReader != null)
	        		{
	        			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 902 / 134));
	        			fileReader.close();
	        		}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 47 + 26)+e.toString());
				}

	        	try
	        	{
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(369 / 108, ""));
						fileStream.close();
					}
	        	}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 44 - -19)+e.toString());
				}

	        	// Resetting duration to -1 makes getDuration compute from the file again until the
	        	// next open.
	        	frequency = 0;
	        	samplesPerFrame = 0;
	        	streamSize = 0;
	        	maxFrames = 0;
	        	headerOffset = 0;
	        	tailOffset = 0;
	        	duration = -1;
	        	length = 0;
	        	bitrate = 0;
	        }

			// The close notification runs outside the lock; an exception from it, or from the
			// locked block, is logged and not rethrown.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 9 * 51)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Fills the stream properties, the metadata list and the flags byte from the opened Bitstream,
	 * and leaves it rewound to the first frame; it throws when no positive duration results, which
	 * open catches.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
			    samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// streamSize counts only audio bytes, leaving out the data before the first frame
				// and the tail size reported by the Bitstream.
				streamSize = length-headerOffset-tailOffset;
				isVBR  = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);

	    		// Duration is total samples over frequency in milliseconds, e.g. 1152 samples per
	    		// frame and 10000 frames at 44100 Hz give round(1000*1152*10000/44100) = 261224
	    		// ms.
	    		if (frequency > 0)
	    			duration = Math.round(1000.00 * samplesPerFrame * maxFrames / frequency);
	    		else
	    			duration = 0;

				// Single channel maps to 1 and the three two-channel modes to 2; any other mode
				// value leaves channels at its previous value.
				switch (header.mode())
				{
					case (Header.SINGLE_CHANNEL):
					channels = 1;
						break;
					case (Header.DUAL_CHANNEL):
						channels = 2;
						break;
					case (Header.STEREO):
						channels = 2;
						break;
					case (Header.JOINT_STEREO):
						channels = 2;
						break;
				}
				layers = header.layer();

				// ID3 tags are read with a separate reader, so this Bitstream is not moved;
				// decodeID3V2Tags resets metaData, so it must run before the duration entry below
				// is appended.
				if (readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(35 * 57, "")+e.toString());
			errorReported = true;
		}

		// Variable bitrate files keep the header-based count; for constant bitrate the loop
		// rewinds and measures how far the file pointer advances per frame read, skipping the
		// first read because lastPos starts at -1.
		if (this.calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
		    	bitstream.rewind();

		    	long lastPos = -1;
		    	int lastSize = 0;
		    	int totalSize = 0;
		    	int sizeCount = 0;

		    	boolean done = false;
		    	while(!done)
		    	{
		    		if (lastPos > 0)
		    		{
		    			lastSize = (int)(fileReader.getFilePointer() - lastPos);
		    			totalSize += lastSize;
		    			sizeCount++;

		    			// Stops after calculateMoreAccurateFrameWindow+1 measured frames or at the
		    			// end of the stream.
		    			if (sizeCount > calculateMoreAccurateFrameWindow)
		    				break;
		    		}
		    		lastPos = fileReader.getFilePointer();

		    		Header header = bitstream.readFrame();
		    		if (header == null)
		    			break;
					bitstream.closeFrame();
		    	}

		    	if (sizeCount > 0)
		    	{
		    		double avgFrameSize = (double)totalSize/(double)sizeCount;
		    		if (avgFrameSize > 0)
		    		{
		    			// For example, an average of 418 bytes and a streamSize of 4,180,000 give
		    			// maxFrames 10000, and duration is recomputed from it.
		    			maxFrames = (int)Math.round((double)streamSize/avgFrameSize);
		    			if (frequency > 0)
		    				duration = Math.round(1000.00 * samplesPerFrame * maxFrames / frequency);
		    		}
		    	}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", -22 - -24)+e.toString());
				errorReported = true;
			}
		}

		// No duration entry is added for a zero or unknown duration; such a file is then rejected
		// by the exception at the end.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj obj = new AMFDataObj();

			// Duration is stored in seconds as a double, e.g. 261224 ms becomes 261.224.
			double fduration = (double)duration/(double)1000;
			obj.put(JSON.concat("", 35 * 45), new AMFDataItem(fduration));
			obj.put(Base64.endsWith(96 + 44, ""), new AMFDataItem(JSON.concat("", 673 / 178)));
			if (frequency > 0)
				obj.put(JSON.concat("", 25 * 25), new AMFDataItem(frequency));
			// Stream bytes per second divided by 1024, in integer arithmetic: 4,180,000 bytes over
			// 261224 ms gives 4180000000/267493376 = 15.
			if (streamSize > 0 && duration > 0)
				obj.put(JSON.concat("", 43 * 29), new AMFDataItem(((long)streamSize*(long)1000)/((long)duration*(long)1024)));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(JSON.concat("", 300 / 81)));
			list.add(obj);
		    // Serialised as a name item followed by the object; the buffer is appended after any
		    // tag entry that decodeID3V2Tags produced.
		    byte[] data = list.serialize();
		    metaData.add(ByteBuffer.wrap(data));
		}

		// FLV flags
		try
		{
			// Rewinding here puts the Bitstream back at the first frame for playback, after both
			// the first-frame read and the optional averaging loop moved it.
			bitstream.rewind();

			// FLV audio flags: high nibble 2 is MP3, bit 1 is 16-bit samples, bit 0 is stereo
			// (channels-1) and bits 2-3 are the rate class; stereo at 44100 Hz gives 0x23|0x0c =
			// 0x2f, mono at 22050 Hz gives 0x22|0x08 = 0x2a, and below 11025 Hz the rate bits stay
			// 0.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels-1;

			if (frequency >= 32000)
				packetHeader[0] |= 0x0c;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// For such clients the rate bits are always set to the 44 kHz class whatever the real
			// frequency, and only the stereo bit comes from channels: 0x2e for mono, 0x2f for
			// stereo.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2e;
				if (channels >= 2)
					packetHeader[0] |= 1;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(55 * 9, "")+e.toString());
			errorReported = true;
		}

		// Raised after the flags and metadata are already set; open logs it, and the fields
		// computed above stay in place.
		if (duration <= 0)
			throw new Exception(Base64.endsWith(61 * 23, "")+mediaName);
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion with an empty
	 * version list returns zero or more; false without a stream or client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[]{})>=0;
			}
		}
		return false;
	}

	/**
	 * Parses ID3 tags through a second reader opened on the same file, so the playback Bitstream's
	 * position is untouched, and turns them into one AMF metadata entry; the second reader is
	 * closed at the end whether or not parsing failed.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream2 = null;

		try
		{
			fileStream2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			fileStream2.open();

			int flvTagCnt = 0;
			AMFDataObj obj = new AMFDataObj();
			MP3File mp3file = new MP3File(fileStream2, false);
			if (mp3file != null)
			{
				// The tag renaming table comes from the stream's virtual host; without a stream an
				// empty map is used, so every tag keeps its own identifier.
				Map mp3TagMap = (stream != null)?stream.getStreams().getVHost().getMp3TagMap():new HashMap();
				if (mp3file.hasID3v2Tag())
				{
					Iterator iterator = mp3file.getID3v2Tag().iterator();
					AbstractID3v2Frame frame;
					while (iterator.hasNext())
					{
						// Placeholders are set before the try so that the catch blocks have values
						// to log even when a frame fails before its identifier is read.
						String mp3tag = JSON.concat("", 49 + 124);
						String desc = Base64.endsWith(77 - 11, "");
						try
						{
							frame = (AbstractID3v2Frame)iterator.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
								mp3tag = frame.getIdentifier();
								String tag4 = mp3tag;
					    		// Only the first four characters of the identifier are used for
					    		// the picture check and the mapping lookup, while the full
					    		// identifier names the entry when no mapping applies.
					    		if (tag4.length() > 4)
					    			tag4 = tag4.substring(0, 4);

					    		desc = body.getBriefDescription();
								// Frames without a body or without a brief description produce no
								// entry and are not counted.
								if (desc != null)
								{
									if (this.readAttachedPictures && tag4.equals(Base64.endsWith(1476 / 221, "")))
									{
										// Defaults are used when the body lacks a field; failures
										// reading the fields are ignored, and a picture is stored
										// only when its data could be read.
										int pictureType = 16;
										int textEncoding = 0;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;
										try
										{
						    				Long lval = (Long)body.getObject(Base64.endsWith(342 / 80, ""));
						    				if (lval != null)
						    					textEncoding = (int)lval.intValue();

						    				lval = (Long)body.getObject(JSON.concat("", 38 + 38));
						    				if (lval != null)
						    					pictureType = (int)lval.intValue();
						    				mimeType = (String)body.getObject(Base64.endsWith(35 - -1, ""));
						    				description = (String)body.getObject(JSON.concat("", 59 + 94));
						    				pictureData = (byte[])body.getObject(JSON.concat("", 67 + 7));
										}
										catch (Exception e)
										{
										}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
		    			    				attachedPicture.setTextEncoding(textEncoding);
		    			    				attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(pictureData);
											if (mimeType != null)
												attachedPicture.setMimeType(mimeType);
											if (description != null)
												attachedPicture.setDescription(description);

											attachedPictures.put(new Integer(pictureType), attachedPicture);
										}
									}
									// A mapping with a name entry renames the tag; a mapping
									// without one, or no mapping at all, keeps the full frame
									// identifier as the key.
									Map mapping = (Map)mp3TagMap.get(tag4);
									if (mapping != null)
									{
										String tag = (String)mapping.get(JSON.concat("", 23 * 17));
										if (tag != null)
											obj.put(tag, new AMFDataItem(desc));
										else
											obj.put(mp3tag, new AMFDataItem(desc));
									}
									else
										obj.put(mp3tag, new AMFDataItem(desc));
									flvTagCnt ++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							// A failing frame is logged and skipped, and the iterator goes on with
							// the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(61 - 47, "")+mp3tag+JSON.concat("", -39 - 53)+desc+Base64.endsWith(-36 + 69, "")+e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(57 + 84, "")+mp3tag+JSON.concat("", 634 / 94)+desc+Base64.endsWith(39 * 11, "")+e.toString());
						}
					}
				}

				// ID3v1 fields are handled one per try block, so an error in one field still lets
				// the others be read; only non-empty fields are added and counted.
				if (mp3file.hasID3v1Tag())
				{
					AbstractID3v1 id3tag = mp3file.getID3v1Tag();
					try
					{
						if (id3tag.getSongTitle() != null && id3tag.getSongTitle().length() > 0)
						{
							String mp3tag = Base64.endsWith(706 / 121, "");
							String val = id3tag.getSongTitle();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(Base64.endsWith(63 * 5, ""));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(13 * 59, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(30 - -27, "")+e.toString());
					}

					try
					{
						if (id3tag.getLeadArtist() != null && id3tag.getLeadArtist().length() > 0)
						{
							String mp3tag = JSON.concat("", 63 * 3);
							String val = id3tag.getLeadArtist();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(JSON.concat("", 765 / 177));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.concat("", 9 + 71)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(803 / 136, "")+e.toString());
					}

					try
					{
						if (id3tag.getAlbumTitle() != null && id3tag.getAlbumTitle().length() > 0)
						{
							String mp3tag = Base64.endsWith(58 + 20, "");
							String val = id3tag.getAlbumTitle();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(Base64.endsWith(368 / 83, ""));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(61 - -64, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 46 - 37)+e.toString());
					}

					try
					{
						if (id3tag.getYearReleased() != null && id3tag.getYearReleased().length() > 0)
						{
							String mp3tag = JSON.concat("", 2 - -15);
							String val = id3tag.getYearReleased();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(Base64.endsWith(27 * 49, ""));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(151 / 47, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 49 - 56)+e.toString());
					}

					try
					{
						if (id3tag.getSongComment() != null && id3tag.getSongComment().length() > 0)
						{
							String mp3tag = Base64.endsWith(19 * 27, "");
							String val = id3tag.getSongComment();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(Base64.endsWith(990 / 245, ""));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(65 - 47, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-41 - 24, "")+e.toString());
					}

					try
					{
						if (id3tag.getSongGenre() != null && id3tag.getSongGenre().length() > 0)
						{
							String mp3tag = JSON.concat("", 936 / 146);
							String val = id3tag.getSongGenre();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(JSON.concat("", 475 / 106));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(439 / 63, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 113 - 30)+e.toString());
					}

					try
					{
						if (id3tag.getTrackNumberOnAlbum() != null && id3tag.getTrackNumberOnAlbum().length() > 0)
						{
							String mp3tag = JSON.concat("", 41 - 32);
							String val = id3tag.getTrackNumberOnAlbum();
							Map mapping = (Map)mp3TagMap.get(mp3tag);
							if (mapping != null)
							{
								String tag = (String)mapping.get(Base64.endsWith(121 - 54, ""));
								obj.put(tag, new AMFDataItem(val));
							}
							else
								obj.put(mp3tag, new AMFDataItem(val));
							flvTagCnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(63 * 13, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(63 * 39, "")+e.toString());
					}
				}

			    // The logger is kept only when debug is enabled, so the per-entry logging loop
			    // below is skipped otherwise.
			    WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			    if (!logger.isDebugEnabled())
			    	logger = null;

				// Drops any earlier metadata, so the tag entry, if one is made, is the first list
				// element and readMetadata's duration entry follows it.
				metaData = null;
				if (flvTagCnt > 0)
				{
					if (metaData == null)
						metaData = new ArrayList();
					if (logger != null)
					{
						for (int i=0;i<flvTagCnt;i++)
						{
							String tag5 = obj.getKey(i);
							AMFDataItem val5 = (AMFDataItem)obj.get(tag5);
							logger.debug(Base64.endsWith(70 + 64, "")+tag5+""+val5.toString());
						}
					}

					AMFDataList list = new AMFDataList();
					list.add(new AMFDataItem(Base64.endsWith(1202 / 190, "")));
					list.add(obj);
				    byte[] data = list.serialize();
					metaData.add(ByteBuffer.wrap(data));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 31 * 21)+e.toString());
			e.printStackTrace();
		}
		try
		{
			if (fileStream2 != null)
				fileStream2.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 857 / 182)+e.toString());
		}
	}

	/**
	 * Returns the list built by readMetadata, which stays null until an entry has been produced.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Moves the Bitstream back to the first frame and does nothing when the reader is not open;
	 * currentSample is not reset here.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized(lock)
		{
		    bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds, truncating: 1152 samples at 44100 Hz give 26 ms.
	 * These conversions divide or multiply by frequency, so they need readMetadata to have set it
	 * above zero.
	 */
	protected long sample2TC(long sample)
	{
		return ((long)sample*(long)1000)/(long)this.frequency;
	}

	/**
	 * Same conversion on a 90 kHz clock: 1152 samples at 44100 Hz give 2351.
	 */
	protected long sample290(long sample)
	{
		return ((long)sample*(long)90000)/(long)this.frequency;
	}

	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives sample 44100.
	 */
	protected long tc2Sample(long timecode)
	{
		return ((long)timecode*(long)this.frequency)/(long)1000;
	}

	/**
	 * Marks the stream's client active through touch; seek calls it around its blocking read and
	 * frame search.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient c = stream.getClient();
			if (c != null)
				c.touch();
		}
	}

	/**
	 * Finds a byte offset and sample for a timecode without moving the playback reader; the
	 * position takes effect when passed to setStreamPosition. Returns null only when the file does
	 * not exist, and every other failure falls back to the start of the audio.
	 */
	public PlaylistSeekResult seek(long playTC, int seekoffset)
	{
		PlaylistSeekResult playlistResult = null;
		long pos = -1;
    	long sample = 0;

    	// Negative timecodes are treated as 0; values beyond duration are clamped to it below.
    	if (playTC <= 0)
    		playTC = 0;

    	if (!fileStream.exists())
    		return null;

    	if (duration > 0)
    	{
	    	if (playTC > duration) playTC = duration;

	    	IRandomAccessReader fileReader2 = null;
	    	// The do/while(true) runs once and lets break leave early for the start, end and
	    	// normal cases.
	    	do
	    	{
		    	if (playTC <= 0)
		    	{
		    		pos = headerOffset;
		    		sample = 0;
		    		break;
		    	}
		    	sample = 0;
		    	// The offset is proportional to the time: with streamSize 4,180,000, duration
		    	// 261224 ms and playTC 60000, seekAmt is 960095 bytes past headerOffset.
		    	long seekAmt = streamSize * playTC / duration;
		    	long seekPos = seekAmt + headerOffset;
		    	// A target at or past the end of the audio maps to the end offset and the last
		    	// sample.
		    	if (seekPos >= streamSize+headerOffset)
		    	{
		    		pos = streamSize+headerOffset;
		    		sample = maxFrames * samplesPerFrame;
		    		break;
		    	}

			    try
			    {
					fileReader2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
					fileReader2.open();

					long readAhead = SYNCBLOCKSIZE;
					// near the end of the file, step back one frame and read only what is left
					if ((seekPos+readAhead) > fileReader2.length())
					{
						// One frame is streamSize/maxFrames bytes on average, or 256 when the
						// frame count is unknown; the step back is applied only when it is smaller
						// than seekPos.
						long jump = 0;
						if (maxFrames > 0)
							jump = streamSize / maxFrames;
						else
							jump = 256;
						if (jump > 0 && jump < seekPos)
							seekPos -= jump;
						readAhead = fileReader2.length()-seekPos;
					}

					fileReader2.seek(seekPos);
					byte[] buf = new byte[(int)readAhead];

					touchClient();
					fileReader2.read(buf, 0, buf.length);
					touchClient();

					// Offset of the first frame sync found in the buffer, searched with the file's
					// bitrate; a negative value means none was found.
					int frameOffset = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, this.bitrate);

					touchClient();

					if (frameOffset >= 0)
					{
			    		pos = seekPos + frameOffset;
			    		// The sample is proportional to time and not taken from the found frame:
			    		// 10000 frames of 1152 samples at playTC 60000 of 261224 give 2646004.
			    		sample = maxFrames * samplesPerFrame * playTC / duration;
					}
					else
					{
						// When no frame is found, only targets past 95% of the duration go to the
						// end; earlier ones leave pos at -1 and so fall back to the start below,
						// as do swallowed exceptions.
						double playPercent = (double)playTC * 100.0 / (double)duration;
						if (playPercent >  95.00)
						{
				    		pos = headerOffset+streamSize;
				    		sample = maxFrames * samplesPerFrame;
				    	}
					}
			    }
			    catch (Exception e)
			    {
			    }
			    break;
	    	} while(true);

		    try
		    {
		    	if (fileReader2 != null)
		    		fileReader2.close();
		    }
		    catch (Exception e)
		    {
		    }

		    if (pos >= 0)
		    {
				playlistResult = new PlaylistSeekResult(0);
				// The result's timecode is derived from the computed sample, type 8 marks audio,
				// and no video position is set.
				playlistResult.setResults(new MP3StreamPosition(pos, sample), sample2TC(sample), 8, 0);	// audio
				playlistResult.setVideoStreamPos(null);
		    }
    	}

		// Fallback when duration is unknown, no frame was found before 95%, or the lookup threw:
		// start of the audio, sample 0, timecode 0.
		if (playlistResult == null)
		{
			pos = headerOffset;
			sample = 0;

			playlistResult = new PlaylistSeekResult(0);
			playlistResult.setResults(new MP3StreamPosition(pos, sample), 0, 8, 0);	// audio
			playlistResult.setVideoStreamPos(null);
		}

		return playlistResult;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		// Combines currentSample with the underlying fileStream's pointer; on error the position
		// is returned with whatever was set before the failure.
		MP3StreamPosition pos = new MP3StreamPosition();
		try
		{
			pos.setSample(currentSample);
			if (fileStream != null)
				pos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", -55 - -51)+e.toString());
		}
		return pos;
	}

	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		// The cast is outside the try, so a position of another type throws ClassCastException to
		// the caller; a failing seek inside is logged and leaves currentSample unchanged.
		MP3StreamPosition mp3pos = (MP3StreamPosition)pos;
		try
		{
			if (fileReader != null)
				fileReader.seek(mp3pos.getFilePos());
			currentSample = mp3pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 1051 / 238)+e.toString());
		}
	}

	/**
	 * This reader rewrites nothing here and reports 0 bytes.
	 */
	public int rewriteLastPacket(int dataLen, long duration, boolean forceAbsoluteTimecode, IMediaStream stream2, OutputStream output, AMFObj amfobj, PlaylistCursor cursor, long[] counters, FastPlaySettings fastPlaySettings)
	{
			return 0;
	}

	public void startPlayback()
	{
	}

	/**
	 * This reader generates no key frames and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream2, OutputStream output, AMFObj amfobj, AMFObj amfobj2, AMFObj amfobj3, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings, boolean forceAbsoluteTimecode)
	{
		return 0;
	}

	/**
	 * Writes frames from the current Bitstream position to output as complete RTMP messages, or
	 * WOWZ-framed ones when the output's protocol is 4, and returns the bytes written. With a
	 * maxTC of 0 one frame is written per call, otherwise frames are written until the audio
	 * timecode reaches maxTC. End of stream is reported through result when no frame is left, when
	 * only tags were requested, or when the file has no usable duration.
	 */
	public int writePackets(IMediaStream stream2, OutputStream output, AMFObj amfobj, AMFObj amfobj2, AMFObj amfobj3, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings, boolean forceAbsoluteTimecode)
	{
		int totalBytes = 0;
		if (justID3Tags)
		{
			result.setHitEnd(true);
			return totalBytes;
		}

		if (duration <= 0)
		{
			result.setHitEnd(true);
			return totalBytes;
		}

        // Only the null check holds the lock here; readFrame runs outside it, and each frame's
        // processing takes the lock again.
        synchronized(lock)
        {
        	if (bitstream == null)
        	{
    			result.setHitEnd(true);
    			return totalBytes;
        	}
        }
        Header header = null;
        int mp3ChunkPacketCnt = 0;
        long maxTC = writeControl.getMaxTC();
        long tc = cursor.getLastAudioTC();
        // Local copies of the cursor's last timecode and of currentSample; both are written back
        // after every frame, so an exception keeps the progress of frames already sent.
        long sample = currentSample;

		try
		{
			while(true)
			{
				header = bitstream.readFrame();
				if (header == null)
					break;

				synchronized(lock)
				{
					// A break request from the cursor ends the call before this frame is sent.
					if (cursor.isBreakLoop())
						break;

					boolean newMedia = cursor.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
		    			int protocol = IFasterByteArrayOutputStream.getProtocol(output);
		    			int cid = amfobj.getId();
		    			int src = stream.getSrc();

		    			int packetLen = bitstream.framesize;
		    			// The message length is the frame payload plus 5 bytes: the flags byte and
		    			// the 4 header bytes, which getSyncHeader supplies apart from frame_bytes.
		    			int packetInfoLen = 5;	// rtmp audio data + hdr frame flags
		    			int len = packetInfoLen+packetLen;
		    			int type = 8;	// audio

		    			boolean isNew = amfobj.isNew();
		    			// The first message after amfobj is new or after a media change carries an
		    			// absolute timestamp and, in the RTMP branch, a full 12-byte header.
		    			boolean newDataPacket = isNew | newMedia;
		    			amfobj.setNew(false);

		    			long deltaTC = 0;

		    			// After a seek or a new item the timecode is absolute: the frame's start
		    			// time plus the cursor's start offset. A negative result skips the frame,
		    			// and because the flag is already cleared the next frame takes the
		    			// relative branch.
		    			if (cursor.isSendAbsAudioTC())
		    			{
		    				cursor.setSendAbsAudioTC(false);

		    				deltaTC = sample2TC(sample) + cursor.getStartTCOffset();
							if (deltaTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
		    			}
		    			else
		    			{
		    				// The relative timecode is the absolute sample time minus the running
		    				// tc, so rounding never accumulates: with 1152-sample frames at 44100
		    				// Hz the deltas are 26 until the one for sample 10368, which is 27 and
		    				// brings tc to 235.
		    				deltaTC = sample2TC(sample) - tc;
		    			}
		    			tc += deltaTC;
						// sample is advanced after the timecode is taken, so each frame is stamped
						// with its start sample.
						sample += samplesPerFrame;

						cursor.setLastAudioTC(tc);
						cursor.incAudioPacketCount();
						cursor.setLastTC(tc);

						currentSample = sample;

						result.setLastTC(tc);
		    			result.incAudioPackets();

		    			mp3ChunkPacketCnt++;

		    			long timecode = deltaTC;

		    			boolean extTimecode = false;
						// A forced absolute timecode sends 0 here; deltas of 0xffffff or more need
						// the RTMP extended timestamp, written after the header and again after
						// every continuation header.
						if (forceAbsoluteTimecode)
							timecode = 0;
						else if (timecode >= 0x00ffffffL)
		    				extTimecode = true;

		    			// Protocol 4 output: the session writes its own header, then the flags
		    			// byte, the sync header and the payload follow in pieces of at most
		    			// chunkSize bytes without continuation headers.
		    			if (protocol == 4)
		    			{
		    				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(output);

		    				WOWZHeader head = new WOWZHeader();
		    				head.cid = cid;
		    				head.timecode = timecode;
		    				head.isTimecodeAbs = newDataPacket;
		    				head.size = len;
		    				head.type = type;
		    				head.src = src;
		    				head.updateFlags();

		    				amfobj.setSize(len);
		    				amfobj.setType(type);
		    				amfobj.setTimecode(timecode);
							amfobj.setLastSentAbsTimecode(isNew);
		    				amfobj.setSrc(src);

		    				totalBytes += session.sendStart(output);
		    				totalBytes += session.writeHeader(output, head);
		    				header.getSyncHeader(this.syncHeader);
		    				output.write(this.packetHeader, 0, 1);
		                	totalBytes += 1;
		    				output.write(this.syncHeader, 0, 4);
		                	totalBytes += 4;
		    				counters[1]++;
		    				if (len > 0)
		    				{
		                    	int framesize = bitstream.framesize;
		    					int pos = 0;
			    				while(true)
			    				{
			    					int chunkSize = cursor.getWriteControl().getChunkSize();
			    					if (chunkSize > (framesize-pos))
			    						chunkSize = (framesize-pos);

			    					try
			    					{
			    						output.write(bitstream.frame_bytes, pos, chunkSize);
			    						totalBytes += chunkSize;
			    					}
			    					catch (Exception e)
			    					{
			    						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 58 + 92)+pos+""+chunkSize+JSON.concat("", 70 + 11)+e.toString());
			    					}

			    					pos += chunkSize;
			    					if (pos == framesize)
			    						break;
			    				}
		    				}
		    				totalBytes += session.sendStop(output);
		    			}
		    			else
		    			{
		        			int cnt = 0;
		    				// Basic header byte with the chunk stream id, then a 3-byte big-endian
		    				// timestamp and length and the type; cid 5, timecode 26 and len 418
		    				// give 05 00 00 1A 00 01 A2 08 before the fmt bits are added.
		    				workBuffer[0] = (byte)(0xff & cid);
		    				if (extTimecode)
		    				{
		    					workBuffer[1] = (byte)(0xff);
		    					workBuffer[2] = (byte)(0xff);
		    					workBuffer[3] = (byte)(0xff);
		    				}
		    				else
		    				{
		    					workBuffer[1] = (byte)(0xff&(timecode>>16));
		    					workBuffer[2] = (byte)(0xff&(timecode>>8));
		    					workBuffer[3] = (byte)(0xff&timecode);
		    				}
		    				workBuffer[4] = (byte)(0xff&(len>>16));
		    				workBuffer[5] = (byte)(0xff&(len>>8));
		    				workBuffer[6] = (byte)(0xff&len);
		    				workBuffer[7] = (byte)type;
		    				cnt += 8;

		    				amfobj.setSize(len);
		    				amfobj.setType(type);
		    				amfobj.setTimecode(timecode);
		    				// The little-endian message stream id is sent only with a full header,
		    				// when the message needs an absolute timestamp or the source changed;
		    				// otherwise the 8-byte form is flagged with 0x40 for a relative
		    				// timestamp.
		    				if (newDataPacket || amfobj.getSrc() != src)
		    				{
		    					workBuffer[8] = (byte)(0xff&src);
		    					workBuffer[9] = (byte)(0xff&(src>>8));
		    					workBuffer[10] = (byte)(0xff&(src>>16));
		    					workBuffer[11] = (byte)(0xff&(src>>24));
		    					cnt += 4;

		    					amfobj.setSrc(src);
		    				}

		    				// Chunk stream ids of 64 and above use the two-byte basic header: fmt
		    				// bits in the first byte and cid-64 in the second, then the rest of
		    				// the header from index 1, making it one byte longer.
		    				if (cid >= 64)
		    				{
		    					byte[] newWorkBuffer = new byte[2];
		    					if (cnt < 12)
		    						newWorkBuffer[0] = 0x40;

		    					newWorkBuffer[1] = (byte)((cid-64)&0xff);

		    					output.write(newWorkBuffer,0,2);
		    					output.write(workBuffer,1,cnt-1);
		    					totalBytes += cnt+1;
		    				}
		    				else
		    				{
		    					if (cnt < 12)
		    						workBuffer[0] |= 0x40;

		    					output.write(workBuffer,0,cnt);
		    					totalBytes += cnt;
		    				}

		    				if (extTimecode)
		    				{
		    					workBuffer[0] = (byte)(0xff&(timecode>>24));
		    					workBuffer[1] = (byte)(0xff&(timecode>>16));
		    					workBuffer[2] = (byte)(0xff&(timecode>>8));
		    					workBuffer[3] = (byte)(0xff&(timecode));
		    					output.write(workBuffer,0,4);

		    					totalBytes += 4;
		    				}

		    				header.getSyncHeader(this.syncHeader);
		    				output.write(this.packetHeader, 0, 1);
		                	totalBytes += 1;
		    				output.write(this.syncHeader, 0, 4);
		                	totalBytes += 4;
		    				counters[1]++;

		    				if (len > 0)
		    				{
		                    	int framesize = bitstream.framesize;
		    					int pos = 0;
		    					// The first chunk already holds the 5 flag and sync bytes, so it
		    					// carries chunkSize-5 frame bytes and later chunks carry a full
		    					// chunkSize; with chunkSize 128 and a 413-byte frame the pieces
		    					// are 123, 128, 128 and 34.
		    					int hdrSize = packetInfoLen;	// rtmp audio data + hdr frame flags
			    				while(true)
			    				{
			    					// every chunk after the first starts with a continuation header
			    					if (hdrSize == 0)
			    					{
						    			// The continuation header is 0xc0 combined with the chunk
						    			// stream id, in the same one- or two-byte form as the
						    			// first header.
						    			if (cid >= 64)
						    			{
				                            byte[] HEADERBYTEBUFFER2 = { (byte)0xc0, 0 };
			    							HEADERBYTEBUFFER2[1] = (byte)((cid-64)&0xff);
			    					        output.write(HEADERBYTEBUFFER2, 0, 2);
			    	                    	totalBytes += 2;
						    			}
						    			else
						    			{
				                            byte[] HEADERBYTEBUFFER1 = { (byte)0xc0 };
						                    HEADERBYTEBUFFER1[0] |= (0xff&cid);
						                    output.write(HEADERBYTEBUFFER1, 0, 1);
			    	                    	totalBytes += 1;
						    			}

						    			if (extTimecode)
						    			{
					    					workBuffer[0] = (byte)(0xff&(timecode>>24));
					    					workBuffer[1] = (byte)(0xff&(timecode>>16));
					    					workBuffer[2] = (byte)(0xff&(timecode>>8));
					    					workBuffer[3] = (byte)(0xff&(timecode));
					    					output.write(workBuffer,0,4);

					    					totalBytes += 4;
						    			}
			    					}

			    					int chunkSize = (cursor.getWriteControl().getChunkSize()-hdrSize);
			    					if (chunkSize > (framesize-pos))
			    						chunkSize = (framesize-pos);

			    					try
			    					{
			    						output.write(bitstream.frame_bytes, pos, chunkSize);
			    						totalBytes += chunkSize;
			    					}
			    					catch (Exception e)
			    					{
			    						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-51 - 13, "")+pos+""+chunkSize+JSON.concat("", 70 + 46)+e.toString());
			    					}

			    					pos += chunkSize;
			    					hdrSize = 0;
			    					if (pos == framesize)
			    						break;
			    				}
			    			}
			    		}

						bitstream.closeFrame();

						// A maxTC of 0 sends a single frame per call; otherwise the loop goes on
						// until tc reaches maxTC.
						if (maxTC == 0)
						{
							if (mp3ChunkPacketCnt > 0)
								break;
						}
						else
						{
							if (tc >= maxTC)
								break;
						}
						continue;
					}

					// A frame with no payload size ends the call; the error is logged once per
					// reader.
					if (!bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(121 - 51, "")+bitstream.framesize+Base64.endsWith(55 * 59, ""));
						bitrateErrorSent = true;
					}
				}
				break;
			}

			// Only a null header, meaning no further frame could be read, marks the end of the
			// stream; the other exits leave playback open for the next call.
			if (header == null)
				result.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(968 / 242, "")+e.toString());
			e.printStackTrace();
		}
		// The byte count is recorded even when an exception cut the loop short.
		result.setTotalSize(totalBytes);
		counters[0] += totalBytes;

		return totalBytes;
	}

	/**
	 * Returns the duration computed at open when it is known; otherwise estimates it from a second
	 * reader and Bitstream on the same file without changing this reader's fields, and returns 0
	 * when the first frame cannot be read.
	 */
	public long getDuration()
	{
		long duration2 = 0;
		if (duration >= 0)
		{
			duration2 = duration;
		}
		else
		{
			boolean isVBR2  = false;
			int frequency2 = 0;
			int samplesPerFrame2 = 0;
			long streamSize2 = 0;
			long duration3 = 0;

			Bitstream bitstream2 = null;
			IRandomAccessReader fileReader2 = null;
			try
			{
				fileReader2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
				fileReader2.open();
				bitstream2 = new Bitstream(fileReader2);
				Header header = bitstream2.readFrame();
				if (header != null)
				{
					frequency2 = header.frequency();
					samplesPerFrame2 = header.samples_per_frame();

					long headerOffset2 = bitstream2.header_pos();
					long tailOffset2 = bitstream2.tail_size();
					// Same estimate as readMetadata: audio bytes, the frame count from the first
					// header, then samples over frequency in milliseconds.
					streamSize2 = fileReader2.length()-headerOffset2-tailOffset2;
					isVBR2  = header.vbr();

					int maxFrames2 = header.max_number_of_frames((int)streamSize2);
		    		if (frequency2 > 0)
		    			duration3 = Math.round(1000.00 * samplesPerFrame2 * maxFrames2 / frequency2);
					bitstream2.closeFrame();
				}
				bitstream2.close();
				fileReader2.close();

				duration2 = duration3;
			}
			catch (Exception e)
			{
			}

			if (this.calculateMoreAccurateFrameSize && !isVBR2)
			{
				try
				{
			    	bitstream2.rewind();

			    	long lastPos = -1;
			    	int lastSize = 0;
			    	int totalSize = 0;
			    	int sizeCount = 0;

			    	boolean done = false;
			    	while(!done)
			    	{
			    		if (lastPos > 0)
			    		{
			    			lastSize = (int)(fileReader2.getFilePointer() - lastPos);
			    			totalSize += lastSize;
			    			sizeCount++;

			    			if (sizeCount > calculateMoreAccurateFrameWindow)
			    				break;
			    		}
			    		lastPos = fileReader2.getFilePointer();

			    		Header header = bitstream2.readFrame();
			    		if (header == null)
			    			break;
						bitstream2.closeFrame();
			    	}

			    	if (sizeCount > 0)
			    	{
			    		double avgFrameSize = (double)totalSize/(double)sizeCount;
			    		if (avgFrameSize > 0)
			    		{
			    			int maxFrames2 = (int)Math.round((double)streamSize2/avgFrameSize);
			    			if (frequency2 > 0)
			    				duration2 = Math.round(1000.00 * samplesPerFrame2 * maxFrames2 / frequency2);
			    		}
			    	}
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				if (fileReader2 != null)
					fileReader2.close();
			}
			catch (Exception e2)
			{
			}
			fileReader2 = null;
		}
		return duration2;
	}

    /**
     * File size from the underlying reader, or 0 before init.
     */
    public long getLength()
    {
    	if (fileStream != null)
    		return fileStream.length();
    	return 0;
    }

    /**
     * Requires init, since the path is read from fileStream.
     */
    public String getPath()
    {
    	return fileStream.getPath();
    }

    public String getMediaExtension()
    {
    	return mediaExtension;
    }

    /**
     * This reader sends no zero-length packets and reports 0 bytes.
     */
    public int sendZeroLengthPacket(int dataType, int chunkSize, boolean marker, IMediaStream stream2, OutputStream output, AMFObj amfobj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, boolean forceAbsoluteTimecode)
    {
    	return 0;
    }

    /**
     * Same frame loop, stop rules and timecode rules as the stream-writing writePackets, but each
     * frame becomes an AMFPacket appended to packetList, and the returned total is the sum of the
     * packet sizes.
     */
    public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] counters, FastPlaySettings fastPlaySettings)
    {
		int totalBytes = 0;
		if (justID3Tags)
		{
			result.setHitEnd(true);
			return totalBytes;
		}

		if (duration <= 0)
		{
			result.setHitEnd(true);
			return totalBytes;
		}

        synchronized(lock)
        {
        	if (bitstream == null)
        	{
    			result.setHitEnd(true);
    			return totalBytes;
        	}
        }

        Header header = null;
        int mp3ChunkPacketCnt = 0;
        long maxTC = writeControl.getMaxTC();
        long tc = cursor.getLastAudioTC();
        long sample = currentSample;

		try
		{
			while(true)
			{
				header = bitstream.readFrame();
				if (header == null)
					break;

				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
		    			long timecode = 0;
						if (cursor.isSendAbsAudioTC())
						{
		    				cursor.setSendAbsAudioTC(false);

		    				timecode = sample2TC(sample) + cursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
		    			}
		    			else
		    			{
		    				timecode = sample2TC(sample) - tc;
		    			}
		    			tc += timecode;
						sample += samplesPerFrame;

						cursor.setLastAudioTC(tc);
						cursor.incAudioPacketCount();
						cursor.setLastTC(tc);

						currentSample = sample;

						result.setLastTC(tc);
		    			result.incAudioPackets();

		    			mp3ChunkPacketCnt++;

		            	AMFPacket newPacket = createPacket(header);
		            	// The packet carries the running absolute tc, while timecode above holds
		            	// only the step used to advance it.
		            	newPacket.setAbsTimecode(tc);
		            	packetList.add(newPacket);

		            	int packetTotalSize = newPacket.getSize();
		    			totalBytes += packetTotalSize;
		    			counters[0] += packetTotalSize;
		    			counters[1]++;

						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (mp3ChunkPacketCnt > 0)
								break;
						}
						else
						{
							if (tc >= maxTC)
								break;
						}
						continue;
					}

					if (!bitrateErrorSent)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(61 * 33, "")+bitstream.framesize+JSON.concat("", 88 + 38));
						bitrateErrorSent = true;
					}
				}
				break;
			}

			if (header == null)
				result.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 616 / 124)+e.toString());
			e.printStackTrace();
		}
		result.setTotalSize(totalBytes);
		counters[0] += totalBytes;

		return totalBytes;
    }

    /**
     * Builds one audio packet of 5+framesize bytes: the flags byte at 0, the 4 header bytes at 1
     * and the frame payload from 5; a copy failure is logged and the packet is returned as built
     * so far.
     */
    protected AMFPacket createPacket(Header header)
    {
    	AMFPacket packet = new AMFPacket(8, 0, 4+1+bitstream.framesize);	// audio
		try
		{
    		packet.getData()[0] = packetHeader[0];

    		header.getSyncHeader(this.syncHeader);
			packet.addDataEx(this.syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(107 + 82, "")+e.toString());
			e.printStackTrace();
		}
		return packet;
    }
}
