/*
 * Streams an MP3 file as timed audio packets and serves its metadata. init builds a random-access
 * reader plus a read-ahead wrapper over it, and open puts a javazoom Bitstream on that wrapper and
 * calls readMetadata. readMetadata takes frequency, samples per frame, tag offsets and an
 * estimated frame count from the first frame, derives the duration, serializes duration and ID3
 * data as AMF lists, and computes the one-byte audio header. seek maps a timecode to a byte
 * offset, and the two writePackets methods read frames forward, timestamping each from the running
 * currentSample counter. Call setMediaReaderItem, init and open in that order before seeking or
 * writing.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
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

/**
 * Holds one open file per instance; most state is set by readMetadata and cleared by close, while
 * currentSample and the bitstream position carry over between writePackets calls.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Bytes that seek reads from its estimated position when searching for a frame sync; it reads
	 * fewer when the file ends sooner.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
		
	/**
	 * The underlying reader; fileReader wraps it with scheduled read-ahead, and the Bitstream
	 * reads frames through fileReader, not directly from here.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Null until open succeeds and again after close; the writePackets methods report end of
	 * stream at once while it is null.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Keeps open and readMetadata from logging more than one error per open; open resets it.
	 */
	protected boolean errorReported = false;
	
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream object when one is given, so the reader synchronizes on
	 * the same monitor as other code that locks the stream.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.valueOf("", 93 + 39);
	protected String mediaReaderExt = Base64.valueOf("", 14 - 4);
	
	/**
	 * Reused buffer that receives each frame's four-byte sync header before it is written after
	 * packetHeader.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte prefix of every audio payload; readMetadata recomputes it from channel count and
	 * frequency, replacing the constructor's default.
	 */
	protected byte[] packetHeader = new byte[1];
	
	// chunk header: id, timecode (1-3), size (4-6), type (7), stream id (8-11)
	protected byte workBuffer[] = new byte[12];

	/**
	 * Must be set before init, which reads its file extension.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	/**
	 * Sample rate in Hz from the first frame; sample2TC divides by it, so it must be positive
	 * before any timecode conversion.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;

	/**
	 * Bytes of audio between the leading tag data (headerOffset) and the trailing tail
	 * (tailOffset); seek scales timecodes across this span.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not read yet: getDuration only uses the cached value when it is zero or more, and
	 * close puts it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	/**
	 * When true, the writePackets methods send nothing and report end at once, so only metadata is
	 * served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.valueOf("", 21 + 38);
	/**
	 * Samples delivered so far; every timecode is derived from it, and it advances by
	 * samplesPerFrame per frame written.
	 */
	protected long currentSample = 0;
	/**
	 * Limits the zero-frame-size error to one log line for the life of the instance; nothing
	 * resets it.
	 */
	protected boolean bitrateErrorSent = false;
	
	/**
	 * Read-ahead size and trigger handed to ScheduledRandomAccessReaderWrapper in init; the
	 * trigger defaults to half the size.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = FileChunk.lastIndexOf(70 + 6, "");
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When enabled for non-VBR files, frame sizes are measured over a window of frames and
	 * averaged to re-estimate the frame count and duration.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header currentHeader = null;
	/**
	 * Pictures from ID3v2 tags, keyed by picture type; a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
		this.packetHeader[0] = (byte)0x2f;
	}

	/**
	 * Each property falls back to the current field value, so calling this again keeps earlier
	 * settings for properties that are absent.
	 */
	public void setProperties(WMSProperties props)
	{
		this.justID3Tags = props.getPropertyBoolean(FileChunk.lastIndexOf(-21 - 22, ""), false);
		this.readID3Tags = props.getPropertyBoolean(FileChunk.lastIndexOf(100 + 88, ""), this.readID3Tags);
		
		this.readAttachedPictures = props.getPropertyBoolean(Base64.valueOf("", 9 + 50), this.readAttachedPictures);
		
		this.readAheadSize = props.getPropertyInt(FileChunk.lastIndexOf(46 - 20, ""), this.readAheadSize);
		
		// The trigger is reset to half of the possibly new size before its own property is read,
		// so an unset trigger follows the size: a size of 32768 gives a trigger of 16384.
		this.readAheadTrigger = this.readAheadSize/2;
		this.readAheadTrigger = props.getPropertyInt(FileChunk.lastIndexOf(35 - 27, ""), this.readAheadTrigger);
		this.randomAccessReaderClass = props.getPropertyStr(Base64.valueOf("", 10 + 80), this.randomAccessReaderClass);
		
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.lastIndexOf(54 - -57, ""), calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.lastIndexOf(726 / 105, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", -40 - -37)+this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 13 * 61)+this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(55 * 45, "")+this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 29 + 51)+this.readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(2 - -2, "")+this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(7 * 43, "")+this.randomAccessReaderClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Builds the reader chain but opens nothing; open must follow. A null mediaReaderItem makes
	 * the extension lookup throw.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String mediaPath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = stream == null?lock:stream;		
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = mediaPath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// The wrapper reads through fileStream in readAheadSize blocks and schedules a refill when
		// readAheadTrigger bytes remain, as configured in setProperties.
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, this.stream);
	}
	
	/**
	 * Exceptions, including the one readMetadata throws when no duration is found, are logged once
	 * and not rethrown; callers see the failure only through a duration of zero or less, which
	 * makes writePackets report end at once.
	 */
	public void open(String mediaFile, String queryStr)
	{
		synchronized(this.lock)
		{
			// Reopening first closes the current file so readers and derived fields start clean.
			if (this.fileStream.isOpen())
				close();
	
			try
			{
				this.fileStream.open();
				this.fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, so frame reads draw from the
				// buffered data.
				this.bitstream = new Bitstream(this.fileReader);
				this.errorReported = false;
				
				this.appInstance.notifyMediaReaderOpen(this, this.stream);

				// Metadata is read before the extract notification so listeners see the filled
				// metadata list.
				readMetadata();
				this.appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
			}
			catch(Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(-8 - 62, "")+e.toString());
				this.errorReported = true;
			}
		}
	}
	
	/**
	 * Closes the bitstream, then the wrapper, then the underlying reader, each in its own try so
	 * one failure does not stop the later closes. It then clears the derived sizes and returns
	 * duration to the -1 sentinel.
	 */
	public void close()
	{
		try
		{
			synchronized(this.lock)
			{
				if (this.bitstream != null)
					this.bitstream.close();
				this.bitstream = null;
				try	
				{
					if (this.fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(17 - 57, ""));
						this.fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(19 * 13, "")+e.toString());
				}
				try	
				{
					if (this.fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 1104 / 192));
						this.fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 4 + 42)+e.toString());
				}

				this.frequency = 0;
				this.samplesPerFrame = 0;
				this.streamSize = 0;
				this.maxFrames = 0;
				this.headerOffset = 0;
				this.tailOffset = 0;
				this.duration = -1;
				this.length = 0;
				this.bitrate = 0;
			}
			// Listeners are notified after the lock is released.
			this.appInstance.notifyMediaReaderClose(this, this.stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 69 + 106)+e.toString());
			e.printStackTrace();
		}
	}
    
	public boolean isOpen()
	{
		if (this.fileStream != null)
			return this.fileStream.isOpen();
		return false;
	}
	
	/**
	 * Runs in four stages, each with its own exception handling: first-frame header and duration,
	 * optional frame-size refinement, the duration metadata entry, and the packetHeader byte. Only
	 * a duration of zero or less makes it throw, after the other stages have run.
	 */
	protected void readMetadata()
		throws Exception
	{
		try
		{
			this.length = this.fileStream.length();
			// A null header, when no frame is found, leaves duration unset, so the method throws
			// at the end.
			Header head = this.bitstream.readFrame();
			if (head != null)
			{
				this.frequency = head.frequency();
				this.bitrate = head.bitrate();

				this.samplesPerFrame = head.samples_per_frame();
				this.headerOffset = this.bitstream.header_pos();
				this.tailOffset = this.bitstream.tail_size();
				// Example: a 5,000,000-byte file with 4,096 bytes before the first frame and a
				// 128-byte tail gives streamSize 4,995,776.
				this.streamSize = this.length - this.headerOffset - this.tailOffset;
				this.isVBR = head.vbr();
				// The frame count is estimated from the first frame's header and the stream size,
				// so it assumes the rest of the file is like the first frame.
				this.maxFrames = head.max_number_of_frames((int)this.streamSize); 

				// Duration in ms is 1000 × samplesPerFrame × frames ÷ frequency: 1152 samples,
				// 10,000 frames at 44,100 Hz gives 261,224 ms.
				if (this.frequency > 0)
					this.duration = Math.round((1000.0*this.samplesPerFrame*this.maxFrames)/this.frequency);
				else
					this.duration = 0;

				// Modes 0 to 2 are all treated as two channels and mode 3 as one; any other value
				// leaves channels as it was.
				switch(head.mode())
				{
					case 0:
						this.channels = 2; // stereo
						break;
					case 1:
						this.channels = 2; // stereo
						break;
					case 2:
						this.channels = 2; // stereo
						break;
					case 3:
						this.channels = 1; // mono
						break;
				}
				
				this.layers = head.layer();
				
				// Tags are read through a second reader inside decodeID3V2Tags, so the Bitstream's
				// position and open frame are not disturbed.
				if (this.readID3Tags)
					decodeID3V2Tags();
				
				this.bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(199 / 34, "")+e.toString());
			this.errorReported = true;
		}

		// calculate a more accurate duration
		if (this.calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
				bitstream.rewind();
				double avgSize = 0;
				int frameCount = 0;
				int frameSizeTotal = 0;
				long lastFramePos = -1;
				while(true)
				{
					if (lastFramePos > 0)
					{
						frameSizeTotal += (int)(this.fileReader.getFilePointer()-lastFramePos);
						frameCount++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFramePos = this.fileReader.getFilePointer();
					
					Header frame = bitstream.readFrame();
					if (frame != null)
					{
						bitstream.closeFrame();
						continue;
					}
					
					break;
				}
				
				if (frameCount > 0)
				{
					avgSize = (double)frameSizeTotal /(double)frameCount;
					if (avgSize > 0)
					{
						// Example: streamSize 4,180,000 and an average frame of 418 bytes give
						// 10,000 frames, and at 1152 samples and 44,100 Hz a duration of 261,224
						// ms.
						this.maxFrames = (int) Math.round(this.streamSize / avgSize);
						if (this.frequency > 0)
							this.duration = Math.round((1000.0*this.samplesPerFrame*this.maxFrames)/this.frequency);
					}
				}
			}
			catch(Exception e)
			{
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(11 + 114, "")+e.toString());
				this.errorReported = true;
			}
		}

		// Appends a second entry after any ID3 entry that decodeID3V2Tags left: a name string and
		// an object with duration in seconds, a fixed string, the frequency and a rate.
		if (this.duration > 0)
		{
			if (this.metaData == null)
				this.metaData = new ArrayList();
			
			AMFDataObj tagObj = new AMFDataObj();

			double metaDuration = (double)this.duration;
			metaDuration = metaDuration/1000.0;
			tagObj.put(FileChunk.lastIndexOf(70 + 124, ""), new AMFDataItem(metaDuration));
			tagObj.put(FileChunk.lastIndexOf(88 - 56, ""), new AMFDataItem(FileChunk.lastIndexOf(40 - 47, "")));
			if (this.frequency > 0)
				tagObj.put(Base64.valueOf("", 1119 / 164), new AMFDataItem(this.frequency));
			// The rate is streamSize × 1000 ÷ (duration × 1024), bytes per second scaled by 1024
			// with integer division: 4,180,000 bytes over 261,224 ms gives 15.
			if (this.streamSize > 0 && this.duration > 0)
				tagObj.put(Base64.valueOf("", -37 - -47), new AMFDataItem((this.streamSize*1000)/(this.duration*1024)));
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.lastIndexOf(5 * 15, "")));
			dataList.add(tagObj);
			
			byte[] data = dataList.serialize();
			this.metaData.add(ByteBuffer.wrap(data));
		}

		try
		{
			// Rewinding puts the first frame read during metadata back in front, so playback
			// starts from the first frame.
			this.bitstream.rewind();
			// The byte starts at 0x22 plus channels − 1, then takes rate bits: stereo at 44,100 Hz
			// gives 0x23 | 0x0c = 0x2f, and mono at 22,050 Hz gives 0x22 | 0x08 = 0x2a.
			this.packetHeader[0] = 0x22;
			this.packetHeader[0] += (this.channels-1);
			if (this.frequency >= 32000)
				this.packetHeader[0] |= 0x0c;
			else if (this.frequency >= 22050)
				this.packetHeader[0] |= 0x08;
			else if (this.frequency >= 11025)
				this.packetHeader[0] |= 0x04;
			
			// decode-capable clients get the 0x2e header, with the low bit set for two or more channels
			if (isConfigDecodeCapable(this.stream))
			{
				this.packetHeader[0] = 0x2e;
				if (this.channels >= 2)
					this.packetHeader[0] |= 1;
			}
		}
		catch(Exception e)
		{
			if (!this.errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 34 - 55)+e.toString());
			this.errorReported = true;
		}
		
		// Thrown after all the other stages have run, so open logs it and the reader stays open
		// but unplayable.
		if (this.duration <= 0)
			throw new Exception(FileChunk.lastIndexOf(66 + 4, "")+this.mediaName);
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion, given an empty
	 * array, returns zero or more; with no stream or no client it is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int ver = client.testFlashVersion(new int[]{});
				if (ver >= 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Parses the tags with MP3File through a separate reader. Each ID3v2 frame's brief description
	 * is stored under its identifier, or under a name taken from the virtual host's tag map, and
	 * ID3v1 fields are added the same way. Picture frames can also be captured, and the list is
	 * replaced with one serialized entry when any value was stored. Errors on one frame are logged
	 * and the loop goes on to the next frame.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader file2 = null;
		try
		{
			file2 = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			file2.open();

			int tagCount = 0;
			AMFDataObj tagObj = new AMFDataObj();
			MP3File mp3 = new MP3File(file2, false);
			if (mp3 != null)
			{
				Map<String, Map<String,String>> tagMap = null;
				// With no stream there is no host tag map, so an empty map is used and every value
				// keeps its raw identifier as key.
				if (this.stream != null)
					tagMap = this.stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap<String, Map<String,String>>();
				
				if (mp3.hasID3v2Tag())
				{
					Iterator it = mp3.getID3v2Tag().iterator();
					while(it.hasNext())
					{
						// Placeholder key and value so the catch blocks can log something even
						// when a frame fails before they are assigned.
						String value = Base64.valueOf("", -37 + 69);
						String key = Base64.valueOf("", -10 - -53);
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)it.next(); 
							AbstractMP3FragmentBody mp3Body = frame.getBody();
							if (mp3Body != null)
							{
								key = frame.getIdentifier();
								
								String frameId = key;

								// Lookups use at most the first four characters of the identifier,
								// so "ABCDE" is looked up as "ABCD".
								if (frameId.length() > 4)
									frameId = key.substring(0, 4);

								value = mp3Body.getBriefDescription();
								
								// Frames without a brief description are neither stored nor
								// counted.
								if (value != null)
								{
								    if (this.readAttachedPictures)
								    {
								        if (frameId.equals(FileChunk.lastIndexOf(37 + 81, "")))
								        {
								            // Defaults used when a field is missing or extraction
								            // fails: encoding 0 and picture type 16. Failures
								            // inside the next try are dropped silently.
								            int textEncoding = 0;
								            int pictureType = 16;
								            String mimeType = null;
								            String description = null;
								            byte[] pictureData = null;
            								
            								try
            								{
                				                Long l = (Long)mp3Body.getObject(FileChunk.lastIndexOf(621 / 152, ""));
                				                if (l != null)
                				                    textEncoding = l.intValue();
                				                l = (Long)mp3Body.getObject(FileChunk.lastIndexOf(612 / 148, ""));
                				                if (l != null)
                				                    pictureType = l.intValue();
                				                mimeType = (String)mp3Body.getObject(FileChunk.lastIndexOf(27 * 39, ""));
                				                description = (String)mp3Body.getObject(FileChunk.lastIndexOf(47 * 63, ""));
                				                pictureData = (byte[])mp3Body.getObject(Base64.valueOf("", 61 * 15));
            								}
            								catch (Exception e) {}
            								
            								// A picture is kept only when its bytes were read;
            								// mime type and description are optional.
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
                				                    
        				                    this.attachedPictures.put(new Integer(pictureType), attachedPicture);
            								}
								        }
								    }
								        
									// A map entry with a name renames the key; with no entry, or
									// an entry without a name, the raw identifier is used. Picture
									// frames get their brief description stored here too.
									Map<String,String> tagInfo = tagMap.get(frameId);
									if (tagInfo != null)
									{
										String name = (String)tagInfo.get(Base64.valueOf("", -42 - 38));
										if (name != null)
											tagObj.put(name, new AMFDataItem(value));
										else
											tagObj.put(key, new AMFDataItem(value));
									}
									else
										tagObj.put(key, new AMFDataItem(value));
									// Counts each value stored, and the debug loop below walks
									// this many keys.
									tagCount++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 819 / 190)+key+FileChunk.lastIndexOf(112 + 102, "")+value+FileChunk.lastIndexOf(34 + 53, "")+e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", -66 - 31)+key+Base64.valueOf("", 27 * 21)+value+Base64.valueOf("", 37 + 39)+e.toString());
						}
					}
				}
				
				// Each ID3v1 field has its own try so one failing getter does not lose the others;
				// empty strings are skipped.
				if (mp3.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3.getID3v1Tag();
					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							String key = Base64.valueOf("", 26 + 108);
							String value = tag.getSongTitle();
							
							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(FileChunk.lastIndexOf(52 + 81, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 348 / 84)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(33 * 23, "")+e.toString());
					}
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							String key = FileChunk.lastIndexOf(45 * 23, "");
							String value = tag.getLeadArtist();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(Base64.valueOf("", 113 - 99)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 42 - 57)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 45 * 57)+e.toString());
					}
					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							String key = Base64.valueOf("", 7 * 35);
							String value = tag.getAlbumTitle();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(FileChunk.lastIndexOf(-58 + 89, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 54 + 38)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(319 / 90, "")+e.toString());
					}
					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							String key = FileChunk.lastIndexOf(86 - 13, "");
							String value = tag.getYearReleased();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(Base64.valueOf("", 30 + 124)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(55 + 90, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 308 / 84)+e.toString());
					}
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							String key = FileChunk.lastIndexOf(20 + 71, "");
							String value = tag.getSongComment();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(Base64.valueOf("", 60 - 21)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(55 + 49, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 607 / 192)+e.toString());
					}
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							String key = FileChunk.lastIndexOf(104 + 109, "");
							String value = tag.getSongGenre();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(Base64.valueOf("", 7 - 47)), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(732 / 183, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 57 - 14)+e.toString());
					}
					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							String key = Base64.valueOf("", -36 - -15);
							String value = tag.getTrackNumberOnAlbum();

							Map<String,String> tagInfo = tagMap.get(key);
							if (tagInfo != null)
								tagObj.put((String)tagInfo.get(FileChunk.lastIndexOf(3 * 63, "")), new AMFDataItem(value));
							else
								tagObj.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(56 + 118, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(45 * 3, "")+e.toString());
					}
				}
			}
			
			// The logger is kept only when debug is enabled, so the per-tag logging below costs
			// nothing otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Resetting here makes each decode replace the previous list instead of adding to it;
			// readMetadata then appends the duration entry after this one.
			this.metaData = null;
			if (tagCount > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();
								
				if (logger != null)
				{
					for(int i=0;i<tagCount;i++)
					{
						String key = tagObj.getKey(i);
						AMFDataItem v = (AMFDataItem)tagObj.get(key);
						logger.debug(FileChunk.lastIndexOf(64 - 52, "")+key+""+v.toString());
					}
				}
					
				// Same two-item shape as the duration entry: a name string followed by the object
				// of values.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.valueOf("", 322 / 73)));
				dataList.add(tagObj);
				
				byte[] data = dataList.serialize();
				this.metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(51 * 51, "")+e.toString());
			e.printStackTrace();
		}

		try
		{  
			// The second reader is closed whether or not parsing succeeded.
			if (file2 != null)
				file2.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", -17 - 1)+e.toString());
		}
	}
	
	/**
	 * Each element is a ByteBuffer holding one serialized AMF data list; null when no entry was
	 * produced.
	 */
	public List getMetadata()
	{
		return this.metaData;
	}
	
	/**
	 * Returns without doing anything before open or after close.
	 */
	public void rewind() 
	{
		if (this.bitstream == null)
			return;
		
		synchronized(this.lock)
		{
			this.bitstream.rewind();
		}
	}
		
	/**
	 * Samples to ms, truncated: 44,100 samples at 44,100 Hz gives 1000. A zero frequency throws
	 * ArithmeticException.
	 */
	protected long sample2TC(long sample)
	{
		return (sample*1000)/this.frequency;
	}
	
	/**
	 * ms to samples, truncated: 1500 ms at 44,100 Hz gives 66,150.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc*this.frequency)/1000;
	}
 
	/**
	 * Calls touch on the stream's client when both exist; seek calls it around its blocking read
	 * and sync scan.
	 */
	public void touchClient()
	{
		if (this.stream == null)
			return;
		
		IClient client = this.stream.getClient();
		if (client == null)
			return;
		
		client.touch();
	}
	
	/**
	 * Returns null only when the file does not exist. Otherwise it estimates a byte offset in
	 * proportion to the timecode, reads a block there and moves to the first frame sync it finds.
	 * The sample count is scaled the same way, so the reported timecode is close to the request.
	 * When no position is found it falls back to the start of the audio.
	 */
	public PlaylistSeekResult seek(long tc, int iTrackID)	
	{
		PlaylistSeekResult seekPoint = null;
		// Negative requests are clamped to 0 here, and requests beyond the duration to the
		// duration below.
		if (tc <= 0)
			tc = 0;
		
		if (!this.fileStream.exists())
			return null;	
				
		if (this.duration > 0)
		{
			if (tc > this.duration)
			{
				tc = this.duration;
			}
			
			long filePos = -1;
			long sample = 0;
			
			IRandomAccessReader tmpFile = null;
			
			if (tc <= 0)
			{
				filePos = this.headerOffset;
				sample = 0;
			}
			else
			{
				// Example: headerOffset 4,096, streamSize 4,180,000, duration 261,224 and tc
				// 130,612 give 4,096 + 2,090,000 = 2,094,096.
				long newLoc =  this.headerOffset+(this.streamSize*tc)/this.duration;
				if (newLoc >= (this.headerOffset + this.streamSize))
				{
					// end of file
					filePos = this.headerOffset + this.streamSize;
					sample = this.maxFrames*this.samplesPerFrame;
				}
				else
				{
					// look for the next frame sync near the estimated position
					try
					{
						// A separate reader is used so the playback reader's position and
						// read-ahead are left alone.
						tmpFile = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);	
						tmpFile.open();
						
						long readLength = SYNCBLOCKSIZE;
						// Near the end of the file the offset steps back by one average frame
						// (streamSize ÷ maxFrames, or 256 bytes when the frame count is unknown)
						// so a whole frame can still be found. The read then runs only to the end
						// of the file.
						if (newLoc+readLength > tmpFile.length())
						{
							long skipSize = 256;
							if (this.maxFrames > 0)
								skipSize = this.streamSize/this.maxFrames;
							if (skipSize > 0 && skipSize < newLoc)
								newLoc -= skipSize;
							readLength = tmpFile.length()-newLoc;
						}

						tmpFile.seek(newLoc);
						byte[] data = new byte[(int)readLength];

						touchClient(); // touch the client during the slow read
						
						tmpFile.read(data, 0, data.length);
						
						touchClient(); // touch the client during the slow read
						
						int syncLoc = MP3Utils.decodeFirstChunkMP3(data, 0, data.length, bitrate);
						
						touchClient();
						
						if (syncLoc < 0)
						{
							// handle EOF case
							if (((tc*100.0)/this.duration) > 95.0)
							{	
								filePos = this.headerOffset + this.streamSize;
								sample = this.maxFrames*this.samplesPerFrame;
							}
						}
						else
						{
							filePos = newLoc+syncLoc;
							
							// With the numbers above, 10,000 × 1152 × 130,612 ÷ 261,224 =
							// 5,760,000 samples, which sample2TC turns back into 130,612 ms.
							sample = (this.maxFrames*this.samplesPerFrame*tc)/(this.duration);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}

			try
			{
				if (tmpFile != null)
					tmpFile.close();
			}
			catch(Exception e){}
			
			MP3StreamPosition mp3Pos = null;
			if (filePos >= 0)
			{
				seekPoint = new PlaylistSeekResult(0);
								
				mp3Pos = new MP3StreamPosition(filePos, sample);
	
				seekPoint.setResults(mp3Pos, sample2TC(sample), 8, 0);
				// The result carries only an audio position; there is no video position.
				seekPoint.setVideoStreamPos(null);
			}
		}
		
		if (seekPoint == null)
		{
			// force seek to start of file
			long filePos = this.headerOffset;
			long sample = 0;
			seekPoint = new PlaylistSeekResult(0);
			MP3StreamPosition mp3Pos = new MP3StreamPosition(filePos, sample);

			seekPoint.setResults(mp3Pos, 0, 8, 0);
			seekPoint.setVideoStreamPos(null);
		}

		
		return seekPoint;
	}
	
	/**
	 * Reports the sample counter and the underlying reader's file pointer; failures are logged and
	 * a partly filled position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();
		try
		{
			pos.setSample(this.currentSample);
			if (this.fileStream != null)
				pos.setFilePos(this.fileStream.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 356 / 75)+e.toString());
		}
		return pos;
	}

	/**
	 * The cast is outside the try, so a position of another type throws ClassCastException to the
	 * caller. Seeking moves the read-ahead wrapper that the Bitstream reads through.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)	
	{
		MP3StreamPosition mp3Pos = (MP3StreamPosition)pos;
		try
		{
			if (this.fileReader != null)
				this.fileReader.seek(mp3Pos.getFilePos());
			this.currentSample = mp3Pos.getSample();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(27 * 13, "")+e.toString());
		}
	}

	/**
	 * No-op for this reader; it always returns 0 bytes written.
	 */
	public int rewriteLastPacket(int source, long tc, boolean packetizePacket, IMediaStream stream, OutputStream rtmpStream, AMFObj asObj, PlaylistCursor playListCursor, long[] totals, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}
	
	public void startPlayback()
	{
	}
	
	/**
	 * MP3 has no key frames to generate, so nothing is written.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream rtmpStream, AMFObj audioObj, AMFObj videoObj, AMFObj asObj, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings, boolean fastPlayMode)
	{
		return 0;
	}

	/**
	 * Reads frames and writes each one as RTMP chunks. There is an 8- or 12-byte first chunk
	 * header, a one-byte header on each later chunk, and an extended timestamp when needed. The
	 * payload is packetHeader, the four sync-header bytes and then the frame bytes. It stops after
	 * one frame when maxTC is 0, once the running timecode reaches maxTC, or at end of file, which
	 * sets hitEnd.
	 */
	public int writePackets(IMediaStream stream, OutputStream rtmpStream, AMFObj audioObj, AMFObj videoObj, AMFObj asObj, PlaylistCursor playListCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totals, FastPlaySettings fastPlaySettings, boolean fastPlayMode)
	{
		int totalSize = 0;

		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;		
		}		
		if (this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		
		// The null check is made under the lock because close clears bitstream under the same
		// lock.
		synchronized(this.lock)
		{
			if (this.bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}
		
		int count = 0;		
		
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playListCursor.getLastAudioTC();
		long audioTC;		
		
		long currentSample = this.currentSample;
		
		try
		{
			Header frame = null;
			while ((frame = bitstream.readFrame())!=null) 
			{
				synchronized(this.lock)
				{
				
					if (playListCursor.isBreakLoop())
						break;
						
					// A full header is forced when the cursor asks for an absolute timecode or
					// when audioObj is new on this channel.
					boolean headerNeeded = playListCursor.isSendAbsAudioTC();
					if (bitstream.framesize > 0)
					{	
						int audioChannelId = audioObj.getId();
						int streamId = this.stream.getSrc();
	
						// Payload size is the frame body plus five bytes: one packetHeader byte
						// and four sync-header bytes.
						int packetSize = bitstream.framesize+5;
						int packetType = 8;
					
						headerNeeded |= audioObj.isNew();
						audioObj.setNew(false);
						
						// The first frame after a seek or start carries an absolute timecode
						// (sample time plus the cursor's start offset). Frames whose absolute time
						// is negative are dropped without advancing currentSample, and the flag is
						// already cleared.
						if (playListCursor.isSendAbsAudioTC())
						{
							playListCursor.setSendAbsAudioTC(false);
							
							audioTC = sample2TC(currentSample)+playListCursor.getStartTCOffset();
	
							if (audioTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Otherwise the timecode is a delta from the last one sent:
							// currentSample 44,100 at 44,100 Hz and lastAudioTC 974 give 26, and
							// lastAudioTC becomes 1000.
							audioTC = sample2TC(currentSample)-lastAudioTC;
						}	
						
						lastAudioTC += audioTC;
	
						currentSample += this.samplesPerFrame;
							
						playListCursor.setLastAudioTC(lastAudioTC);
						playListCursor.incAudioPacketCount();
						playListCursor.setLastTC(lastAudioTC);
						
						this.currentSample = currentSample;
						
						writeResults.setLastTC(lastAudioTC);
						writeResults.incAudioPackets();
								
						count++;
						int headerLength = 1;
	
						// In fast-play mode the delta written on the wire is 0, but lastAudioTC
						// and currentSample have already advanced.
						if (fastPlayMode)
							audioTC = 0;
						
						int audioType = (byte)0xff & audioChannelId;
						workBuffer[0] = (byte)audioType;
						
						// Bytes 8 to 11 hold the stream id low byte first; they are sent when a
						// full header is needed or the channel last carried another stream.
						if (headerNeeded || audioObj.getSrc() != streamId)
						{
							workBuffer[8] = (byte)(0xff & streamId);
							workBuffer[9] = (byte)(0xff & streamId>>8);
							workBuffer[10] = (byte)(0xff & streamId>>16);
							workBuffer[11] = (byte)(0xff & streamId>>24);
							
							audioObj.setSrc(streamId);
	
							headerNeeded = true;
							
							headerLength += 4;
						}
	
						boolean sendSizeAndType = headerNeeded || audioObj.getSize() != packetSize;
							
						// Length and type are always written, adding 4 bytes, so headerLength ends
						// at 8 (1+4+3) or 12 (1+4+4+3).
						workBuffer[4] = (byte)(0xff & packetSize>>16);
						workBuffer[5] = (byte)(0xff & packetSize>>8);
						workBuffer[6] = (byte)(0xff & packetSize);
						workBuffer[7] = (byte)(0xff & packetType);	
						
						audioObj.setSize(packetSize);
						audioObj.setType(packetType);
	
						headerLength += 4;
											
						boolean sendAbsTC = true;
						boolean extendTC = false;
						
						// sendAbsTC is always true, so every first chunk carries a 3-byte
						// timestamp field.
						if (sendAbsTC || audioObj.getTimecode() != audioTC)
						{
							// Timecodes at or above 0xFFFFFF fill the 3-byte field with 0xFF and
							// are sent in full as a 4-byte extended timestamp after the header.
							if (audioTC >= 0x0ffffffL) // max u24
							{
								workBuffer[1] = (byte)0xff;
								workBuffer[2] = (byte)0xff;
								workBuffer[3] = (byte)0xff;
								extendTC = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xffL & (audioTC >> 16));
								workBuffer[2] = (byte)(0xffL & (audioTC >> 8));
								workBuffer[3] = (byte)(0xffL & (audioTC));
							}
							audioObj.setTimecode(audioTC);
	
							headerLength += 3;
							
							headerNeeded = true;
						}
	
						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String message = FileChunk.lastIndexOf(11 * 23, "")+headerLength;
							if (headerLength > 4)
								WMSLoggerFactory.getLogger(null).info(message);
							else
								WMSLoggerFactory.getLogger(null).error(message);
						}
						
						// Channel ids of 64 and up use a two-byte basic header: the first byte
						// carries only the format bits and the second carries id − 64, so channel
						// 70 sends 6.
						if (audioChannelId >= 64)
						{
							byte[] extra = new byte[2];
	       					switch(headerLength) 
	    		    		{
	       						case 1:
	       							extra[0] = (byte)0xc0;
	       							break;
	    		   				case 4:
	    		   					extra[0] = (byte)0x80;
	    		   					break;
	    		   				case 8:
	    		   					extra[0] = (byte)0x40;
	    		   					break;
	        					case 12:
	        						extra[0] = (byte)0x00;
	        						break;
	        				}
	       					extra[1]= (byte)((audioChannelId - 64) & 0xff); 
	       					
	       					rtmpStream.write(extra,0,2);
	       					rtmpStream.write(workBuffer,1,headerLength-1);
	       					

	       					totalSize += headerLength+1;
						}
						else
						{
							// The top two bits give the header format: 0x40 for the 8-byte form
							// and none for the 12-byte form. The smaller cases are listed but do
							// not arise here because headerLength is at least 8.
							switch(headerLength)
		    	    		{
		    					case 1:
									workBuffer[0] |= (byte)0xc0;
									break;
			    		   		case 4:
									workBuffer[0] |= (byte)0x80;
									break;
			    		   		case 8:
									workBuffer[0] |= (byte)0x40;
									break;
		    	   			}

							rtmpStream.write(workBuffer,0,headerLength);
							totalSize += headerLength;
						}						
							
						if (extendTC)
						{
							workBuffer[0] = (byte)(0xffL & (audioTC >> 24));
							workBuffer[1] = (byte)(0xffL & (audioTC >> 16));
							workBuffer[2] = (byte)(0xffL & (audioTC >> 8));
							workBuffer[3] = (byte)(0xffL & (audioTC));
							
							rtmpStream.write(workBuffer, 0, 4);
							totalSize += 4;
						}

						// sound mode
						frame.getSyncHeader(syncHeader);

						// The payload begins with packetHeader and then the frame's sync header,
						// matching the five extra bytes counted in packetSize.
						rtmpStream.write(packetHeader, 0, 1);
						totalSize++;
						
						rtmpStream.write(syncHeader, 0, 4);
						totalSize += 4;

						// totals[1] counts frames; totals[0] gets the byte total at the end.
						totals[1] += 1;
	
						if (packetSize > 0)
						{
							int len = bitstream.framesize;
							int offset = 0;
							
							// The first chunk already holds the five prefix bytes, so it takes
							// chunk size − 5 frame bytes. Later chunks take the full chunk size,
							// each behind a 0xc0 continuation header and a repeated extended
							// timestamp when one is used.
							int lastOffset = 5;
							do
							{
								if (lastOffset == 0)
								{
									// add the C0+audioChannelId header for every chunk after the first
									if (audioChannelId >= 64)
									{
										workBuffer[0] = (byte)(0xc0);
										workBuffer[1] = (byte)((audioChannelId - 64) & 0xff); 
										
										rtmpStream.write(workBuffer, 0, 2);
										totalSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)((0xff & audioChannelId) | 0xc0);
										
										rtmpStream.write(workBuffer, 0, 1);
										totalSize += 1;
									}	
									
									if (extendTC)
									{
										workBuffer[0] = (byte)(0xffL & (audioTC >> 24));
										workBuffer[1] = (byte)(0xffL & (audioTC >> 16));
										workBuffer[2] = (byte)(0xffL & (audioTC >> 8));
										workBuffer[3] = (byte)(0xffL & (audioTC));
										
										rtmpStream.write(workBuffer, 0, 4);
										totalSize += 4;
									}
								}
									
	            				// Example: chunk size 128 and a 417-byte frame give chunks of 123,
	            				// 128, 128 and 38 bytes.
	            				int chunkSize = playListCursor.getWriteControl().getChunkSize()-lastOffset;
								if (chunkSize > (len-offset))
									chunkSize = len-offset;
								
								try
								{
	            					rtmpStream.write(bitstream.frame_bytes, offset, chunkSize);
	            					totalSize += chunkSize;
								}
								catch(Exception e)
								{
									// A failed chunk write is logged and the offset still
									// advances, so the loop ends and the remaining chunks of this
									// frame are still attempted.
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(11 * 59, "")+offset+""+chunkSize+Base64.valueOf("", 25 * 41)+e.toString());
								}
								offset += chunkSize;
								
								lastOffset = 0;
								
							}
							while(offset != len);
						}

						bitstream.closeFrame();

						// A maxTC of 0 means one frame per call.
						if (maxTC == 0)
						{	
							if (count > 0)
								break;
						}
						else
						{
							if (lastAudioTC >= maxTC)
								break;
						}
	
					}
					else
					{
						// A frame size of zero or less ends the call without setting hitEnd.
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 45 * 21)+bitstream.framesize+FileChunk.lastIndexOf(127 + 90, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}
					
					
				}
			}
			
			// Only a null readFrame sets hitEnd; breaks taken inside the loop leave frame
			// non-null.
			if (frame == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 1168 / 243)+e.toString());
			e.printStackTrace();
		}
		
		writeResults.setTotalSize(totalSize);
		totals[0] += totalSize;
		return totalSize;
	}
	
	/**
	 * Returns the cached duration once readMetadata has set it. Otherwise it computes one from the
	 * first frame of a separately opened reader with the same formula, without storing it, so each
	 * call before open reads the file again. Any exception gives 0.
	 */
	public long getDuration()
	{
		// if already read duration then return it
		if (this.duration >= 0)
			return this.duration;
		
		// open file and read duration
		
		long fileDuration = 0;
		IRandomAccessReader file = null;
		Bitstream localBitstream = null;
		boolean isLocalVBR = false;
		int localFrequency = 0;
		int localSamplesPerFrame = 0;
		long localStreamSize = 0;
		long localDuration = 0;
		
		try
		{
			file = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			file.open();
			
			localBitstream = new Bitstream(file);
			
			Header head = localBitstream.readFrame();
			if (head != null)
			{
				localFrequency = head.frequency();

				localSamplesPerFrame = head.samples_per_frame();
				long localHeaderOffset = localBitstream.header_pos();
				long localTailOffset = localBitstream.tail_size();
				localStreamSize = file.length() - localHeaderOffset - localTailOffset;
				isLocalVBR = head.vbr();
				int localMaxFrames = head.max_number_of_frames((int)localStreamSize); 

				if (localFrequency > 0)
					localDuration = Math.round((1000.0*localSamplesPerFrame*localMaxFrames)/localFrequency);
				else
					localDuration = 0;

				localBitstream.closeFrame();
			}
			
			localBitstream.close();
			file.close();
			fileDuration = localDuration;
		}
		catch (Exception e)
		{
			fileDuration = 0;
		}

		// calculate a more accurate duration
		if (this.calculateMoreAccurateFrameSize && !isLocalVBR)
		{
			try
			{
				localBitstream.rewind();
				double avgSize = 0;
				int frameCount = 0;
				int frameSizeTotal = 0;
				long lastFramePos = -1;
				while(true)
				{
					if (lastFramePos > 0)
					{
						frameSizeTotal += (int)(file.getFilePointer()-lastFramePos);
						frameCount++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFramePos = file.getFilePointer();
					
					Header frame = localBitstream.readFrame();
					if (frame != null)
					{
						localBitstream.closeFrame();
						continue;
					}
					
					break;
				}
				
				if (frameCount > 0)
				{
					avgSize = (double)frameSizeTotal /(double)frameCount;
					if (avgSize > 0)
					{
						int localMaxFrames = (int) Math.round(localStreamSize / avgSize);
						if (localFrequency > 0)
							localDuration = Math.round((1000.0*localSamplesPerFrame*localMaxFrames)/localFrequency);
						fileDuration = localDuration;
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		try
		{
			if (file != null)
				file.close();
		}
		catch (Exception e){}

		return fileDuration;
	}
	
	/**
	 * Length of the underlying reader, or 0 before init.
	 */
	public long getLength()
	{
		if (this.fileStream != null)
			return this.fileStream.length();
		return 0;
	}
	
	/**
	 * Requires init to have created the reader.
	 */
	public String getPath()
	{
		return this.fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Nothing to send for MP3; always returns 0.
	 */
	public int sendZeroLengthPacket(int source, int src, boolean packetizePacket, IMediaStream stream, OutputStream rtmpStream,
			AMFObj asObj, PlaylistCursor playListCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,
			long[] totals, boolean fastPlayMode)
	{
		return 0;
	}

	/**
	 * Same frame loop, timecode rules and stop conditions as the stream-writing variant, but each
	 * frame becomes an AMFPacket added to the list. The packet carries lastAudioTC as its absolute
	 * timecode, and its size is added to totalSize and totals[0] as it is built.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playListCursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,
			long[] totals, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalSize;		
		}		
		if (this.duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(this.lock)
		{
			if (this.bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}
		}
		
		int count = 0;		
		
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playListCursor.getLastAudioTC();
		long audioTC;		
		
		long currentSample = this.currentSample;
		
		try
		{
			Header frame = null;
			while ((frame = bitstream.readFrame())!=null)
			{
				synchronized(this.lock)
				{	
					if (playListCursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{	
						if (playListCursor.isSendAbsAudioTC())
						{
							playListCursor.setSendAbsAudioTC(false);
							
							audioTC = sample2TC(currentSample)+playListCursor.getStartTCOffset();
	
							if (audioTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							audioTC = sample2TC(currentSample)-lastAudioTC;
						}	
						
						lastAudioTC += audioTC;
	
						currentSample += this.samplesPerFrame;
							
						playListCursor.setLastAudioTC(lastAudioTC);
						playListCursor.incAudioPacketCount();
						playListCursor.setLastTC(lastAudioTC);
						
						this.currentSample = currentSample;
						
						writeResults.setLastTC(lastAudioTC);
						writeResults.incAudioPackets();
								
						count++;
						
						AMFPacket packet = createPacket(frame);
						
						packet.setAbsTimecode(lastAudioTC);

						packets.add(packet);

						int size = packet.getSize();
						totalSize += size;
						totals[0] += size;
						
						totals[1] += 1;

						bitstream.closeFrame();

						if (maxTC == 0)
						{	
							if (count > 0)
								break;
						}
						else
						{
							if (lastAudioTC >= maxTC)
								break;
						}
					}
					else
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 23 * 45)+bitstream.framesize+Base64.valueOf("", 31 + 19));
							this.bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			if (frame == null)
			{
				writeResults.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(22 + 71, "")+e.toString());
			e.printStackTrace();
		}
		
		writeResults.setTotalSize(totalSize);
		totals[0] += totalSize;
		return totalSize;
	}
	
	/**
	 * Builds a type-8 packet of frame size + 5 bytes. The data holds packetHeader first, then the
	 * frame's four sync-header bytes, then the frame body, the same payload that the
	 * stream-writing path sends. Failures are logged and the partly filled packet is still
	 * returned.
	 */
	protected AMFPacket createPacket(Header frame)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize+5);
		
		try
		{
			// sound mode
			packet.getData()[0] = packetHeader[0];
			frame.getSyncHeader(syncHeader);
			
			
			packet.addDataEx(syncHeader, 0, 1, 4);
			
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(95 - 32, "")+e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}

}
