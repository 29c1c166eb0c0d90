/*
 * Streams an MP4/QuickTime-style file, parsed by QTUtils into a QTMediaContainer, as FLV-style
 * audio, video and data messages. The messages go out as RTMP chunks, as WOWZSession frames, or as
 * AMFPacket lists. setMediaReaderItem must come before init, and init before open. open parses the
 * atoms, builds an H264Cursor over the selected video, audio and data tracks, and builds the
 * metadata buffer in readMetadata. The write methods walk the cursor under the shared lock and
 * turn each sample time into an absolute or delta timecode kept in the PlaylistCursor. They insert
 * codec config messages when the sample description changes and hand payloads to directOutput.
 * Payload bytes come from read-ahead requests that a second cursor builds and a scheduler fills,
 * served in order by getReadAheadPacket.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Acts as its own IQTDataDataToAMF converter for text samples until a caption-provider read-ahead
 * cursor takes that role. It also reports encryption info through IMediaReaderEncInfo.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	public final static String H264_DATATYPE_3GPP = "";
	
	/**
	 * Label passed into the warning logged when no caption delegate can be created.
	 */
	private final static Object captionsDelegateLabel = Base64.endsWith(57 - 45, "");
    private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;

	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	
	protected IMediaStream stream = null;
	/**
	 * Monitor guarding cursor movement in open and in every write loop. init replaces it with the
	 * stream object, so the reader and the stream serialize on one monitor.
	 */
	protected Object lock = new Object();
	
	protected String mediaReaderType = Base64.endsWith(792 / 200, "");
	protected String mediaReaderExt = JSON.concat("", 53 * 27);
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith(31 * 43, "");

	/**
	 * Parsed file structure. Null means closed or failed to open, and most public methods return
	 * early or return defaults on null.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Interleaves the chosen tracks' samples in time order. open replaces it with a
	 * caption-provider cursor when captions come from a provider rather than the file.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructor in open, so a change through setCursorType only applies
	 * at the next open.
	 */
	protected int cursorType = 0x2;
	
	/**
	 * Second cursor that runs ahead of cursor to collect sample locations for read-ahead requests,
	 * so building requests never moves the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request currently serving packets in getReadAheadPacket.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Prefetched request, started once a served packet lies past its request's trigger point.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that have been passed over are kept in readAheadCache and reused by
	 * tiggerNextReadAhead instead of being allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget per read-ahead request. Collection stops at the first sample that pushes the
	 * total above it, so a request can exceed it by up to one sample.
	 */
	protected int readAheadSize = 64*1024;
	/**
	 * Defaults to half of readAheadSize, which is 32768 for 65536; setProperties recomputes it the
	 * same way before applying any configured value.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Buffer size handed to the index parse context and, with half of it as a second argument, to
	 * the scheduled reader wrapper.
	 */
	protected int indexBufferSize = 64*1024;
	/**
	 * Chooses display size rather than coded frame size for the primary width and height metadata
	 * entries.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Both readers point at the same file. videoFileStream serves sample payloads; metaFileStream
	 * serves index parsing and is closed once the parse context holds no references to it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	
	protected List metaData = null;
	
	/**
	 * Duration in milliseconds cached by readMetadata. The value -1 makes getDuration parse the
	 * file itself.
	 */
	protected long duration = -1;
	protected long length = 0;
	
	/**
	 * Sample counts taken from the cursor, -1 while closed. writePackets uses the video count to
	 * find the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers and tag header bytes, grown by checkWorkBuffer to at least
	 * the chunk size.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample message description shared by all write loops: slot 0 is the message type, 1 the
	 * payload size, 2 the timecode, 3 the first tag byte.
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * Set by startPlayback. writeGeneratedKeyFrame reads doSendEnhanceSeek and clears it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	
	/**
	 * Keeps open from logging the same failure more than once for this reader.
	 */
	protected boolean errorReported = false;
	
	
	/**
	 * First FLV audio tag byte and the count of tag header bytes put before audio payloads. The
	 * default 0xaf with 2 bytes is the AAC tag byte plus its packet type byte; readMetadata may
	 * switch both for other audio types.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = JSON.concat("", 917 / 144);
	protected String randomAccessReadOptimizerClass = JSON.concat("", 80 + 45);

	protected IApplicationInstance appInstance = null;
	
	protected int videoCodec = 7; 	// h264 - default
	protected int audioCodec = 10; 	// aac - default
	
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Track positions within each media kind. A trackIndexData of -1 means no data track was
	 * chosen, and readMetadata then sets it to 0 for its own checks.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;	
	
	protected String trackDataCharSet = Base64.endsWith(100 + 34, "");
	/**
	 * Number of the data sample merged into the metadata, or -1 if none. The write loops skip that
	 * sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;
	
	/**
	 * When true, open parses the index through a separate scheduled reader instead of
	 * metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converts data samples to AMF for read-ahead requests. tiggerNextReadAhead switches it to the
	 * caption cursor when a caption provider is in use.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.endsWith(33 * 49, "");
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.concat("", 73 - 29);
	protected String captionFilenameQueryParameter = Base64.endsWith(-57 - 47, "");
	
	protected boolean onSeekUseVideoTimecode = true;
	protected boolean calculateDatarate = false;
	/**
	 * Time of the last logged output error, used to log such errors at most once per 3000 ms.
	 */
	protected long reportDirectOutputError = -1;
	
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}
	
	/**
	 * Reads tuning values from properties, each lookup keeping the current value as its default.
	 * Call it before open, since open and the read-ahead code read these fields. readAheadTrigger
	 * is reset to half the new size first, so a configured size of 131072 with no trigger key
	 * gives 65536.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(JSON.concat("", 27 + 75), readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.endsWith(49 + 114, ""), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.endsWith(248 / 55, ""), indexBufferSize);
		
		cacheReadAhead = props.getPropertyBoolean(JSON.concat("", 24 + 125), cacheReadAhead);
		
		randomAccessReaderClass = props.getPropertyStr(JSON.concat("", 15 * 27), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(JSON.concat("", 11 + 7), randomAccessReadOptimizerClass);
		
		useDisplaySize = props.getPropertyBoolean(Base64.endsWith(831 / 165, ""), useDisplaySize);

		// Two keys feed bufferSeekIO. If both are present, the second one wins.
		bufferSeekIO = props.getPropertyBoolean(JSON.concat("", 412 / 133), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(JSON.concat("", 158 / 44), bufferSeekIO);
		
		onSeekUseVideoTimecode = props.getPropertyBoolean(JSON.concat("", 62 - 46), onSeekUseVideoTimecode);
		calculateDatarate = props.getPropertyBoolean(Base64.endsWith(931 / 163, ""), calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 482 / 103)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(13 * 39, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 999 / 181)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(1202 / 182, "")+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(34 + 75, "")+randomAccessReadOptimizerClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores context, creates the two file readers without opening them, and resolves the caption
	 * settings. mediaReaderItem must already be set, because its file extension is read here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as monitor lets stream-side code and the write loops exclude each
		// other.
		if (stream != null)
			this.lock = stream;
		
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		WMSProperties timedTextServerProperties = appInstance.getTimedTextProperties();
		WMSProperties serverProperties = appInstance.getProperties();
		// Each caption setting is read from the server properties, then from the timed-text
		// properties, each lookup defaulting to the previous result. A key present in a later
		// lookup therefore overrides the earlier ones.
		captionsEnabled = serverProperties.getPropertyBoolean(JSON.concat("", 41 - 7), captionsEnabled);
		captionsEnabled = timedTextServerProperties.getPropertyBoolean(JSON.concat("", 39 * 39), captionsEnabled);
		captionsEnabled = serverProperties.getPropertyBoolean(JSON.concat("", 45 - -21), captionsEnabled);
		captionsEnabled = timedTextServerProperties.getPropertyBoolean(JSON.concat("", 754 / 204), captionsEnabled);
		captionsDelegateClass = serverProperties.getPropertyStr(JSON.concat("", 1233 / 190), captionsDelegateClass);
		captionsDelegateClass = timedTextServerProperties.getPropertyStr(Base64.endsWith(168 / 31, ""), captionsDelegateClass);
		captionLanguageQueryParameter = serverProperties.getPropertyStr(JSON.concat("", 111 + 21), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextServerProperties.getPropertyStr(JSON.concat("", 23 - 11), captionLanguageQueryParameter);
		captionFilenameQueryParameter = serverProperties.getPropertyStr(JSON.concat("", 418 / 128), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextServerProperties.getPropertyStr(JSON.concat("", 11 * 23), captionFilenameQueryParameter);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Builds a log prefix from the application context, the extension and the media name. Without
	 * an application only the extension and name part remain.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		if (appInstance != null)
		{
			contextStr = appInstance.getContextStr();
		}
		return contextStr + ""+mediaExtension+"" + this.mediaName;
	}
	
	/**
	 * Parses the caption request from the stream's query string and sets up the caption delegate;
	 * does nothing when captions are disabled. It is called from readMetadata, so the provider
	 * exists before the metadata track list is built.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled==false)
			return;

		String queryStr = null;
		if (stream != null)
			queryStr = stream.getQueryStr();

		Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		captionRequest = parseCaptionRequest(queryMap);
		initTimedTextDelegates(captionRequest);
	}

	/**
	 * Creates the caption delegate only once; later calls return at once while a delegate exists.
	 * On success it indexes the timed text and picks captionProvider and captionLanguage.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled==false)
			return;

		if (captionsDelegate != null)
			return;
		
		captionsDelegate = VODTimedTextDelegateFactory.createInstance(
				this,
				new TimedTextMediaReaderContext(
					this, 
					randomAccessReaderClass,
					appInstance,
					basePath,
					mediaName,
					mediaExtension,
					stream,
					captionRequest),
				captionsDelegateClass);
        // A null delegate leaves captionProvider null, so playback goes on without provider
        // captions.
        if (captionsDelegate == null)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(921 / 234, ""), captionsDelegateLabel, captionsDelegateClass));
            return;
        }
        
        captionsDelegate.indexTimedText();
        
        // use the first language that has an AMF provider
        Map<String, IVODTimedTextProvider> providerMap = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
        if(providerMap != null && !providerMap.isEmpty())
        {
        	// Which language counts as first depends on the iteration order of the returned map.
        	for(String language: providerMap.keySet())
        	{
        		IVODTimedTextProvider provider = providerMap.get(language);
        		if(provider instanceof ITimedTextProviderAMF)
        		{
        			captionProvider = (ITimedTextProviderAMF)provider;
        			captionLanguage = language;
        			break;
        		}
        	}
        }
	}
	
	/**
	 * Opens both readers, parses the container, builds the cursor and metadata, and notifies the
	 * application, all under lock. A reader that is already open is closed first. Any failure
	 * leaves container null, so isOpen is false and the write methods return 0.
	 */
	public void open(String path, String streamName)
	{
		synchronized (lock)
		{	
			if (metaFileStream.isOpen())
			{
				close();
			}

			try
			{
				// Open errors are only logged. The parse below runs only if metaFileStream then
				// reports itself open.
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				if (errorReported == false)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.concat("", 26 + 93), (appInstance != null ? appInstance.getContextStr() : ""), path, mediaName));
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith(59 * 33, "") + e.toString(), null, Base64.endsWith(1083 / 159, ""), "", 404, mediaName);
					
					errorReported = true;
				}
			} 

			
		    // build QTAtoms
	        IRandomAccessReader fs = null;
	        IRandomAccessReader ri = null;
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				 try
				 {
					length = metaFileStream.length();
				
					QTParseContext context = new QTParseContext();
					// stream is dereferenced here, so open expects a non-null stream.
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					
					// The parse context keeps metaFileStream for later index reads. Its reference
					// count decides below whether the reader can be closed.
					context.setIndexFilePtr(metaFileStream);
					
					fs = metaFileStream;
					ri = null;
					
					// optionally parse through a separate, scheduled reader
					if (bufferSeekIO)
					{
						// With bufferSeekIO, a new reader on the same path is wrapped in
						// ScheduledRandomAccessReaderWrapper. If creating or opening either one
						// fails, parsing falls back to metaFileStream.
						fs = null;
						
						try
						{
							ri = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, path, mediaName, mediaExtension, stream);
							ri.open();
						}
						catch(Exception e2)
						{
							ri = null;
						}

						try
						{
							if (ri != null)
							{
								fs = new ScheduledRandomAccessReaderWrapper(stream, ri, indexBufferSize, indexBufferSize/2);
								fs.open();
							}
						}
						catch(Exception e2)
						{
							fs = null;
						}
						
						if (fs == null)
						{
							fs = metaFileStream;
						}

					}
					
					// Parses the atom tree across the full length reported by whichever reader was
					// chosen.
					container = QTUtils.parseQTMediaContainer(fs, fs.length(), context);

					// The temporary readers are closed right after parsing and set to null, so the
					// cleanup at the end of open finds nothing more to close.
					if (bufferSeekIO)
					{
						try
						{
							if (fs != null)
								fs.close();
							fs = null;
						}
						catch(Exception e2)
						{}

						try
						{
							if (ri != null)
								ri.close();
							ri = null;
						}
						catch(Exception e2)
						{}
					}

					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
	
						// The cursor is built before readMetadata because readMetadata reads the
						// first data samples through it.
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						// readMetadata also sets up captions, so captionProvider is known only
						// after this call. The cursor is then rebuilt around the provider, without
						// the file's data track, and the counts are taken again.
						readMetadata();
						if(captionProvider != null)
						{
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this, stream);	
						
						// release the index reader once nothing refers to it
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					
					// A null result from the parser is logged once and leaves the reader closed.
					if (container == null)
					{
						if (errorReported == false)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith(57 * 35, ""), null, JSON.concat("", 662 / 137), "", 500, mediaName);
						
						errorReported = true;
					}
	
					
				}
				catch (Exception e)
				{
					// Any parse failure clears container so that isOpen reports false.
					if (errorReported == false)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith(-49 - 6, "")+e.toString(), null, Base64.endsWith(281 / 43, ""), "", 404, mediaName);

					errorReported = true;
					
					container = null;
				}
			}
			
			// This second cleanup covers the case where the parse threw before the first cleanup
			// ran.
			if (bufferSeekIO)
			{
				try
				{
					if (fs != null)
						fs.close();
					fs = null;
				}
				catch(Exception e2)
				{}

				try
				{
					if (ri != null)
						ri.close();
					ri = null;
				}
				catch(Exception e2)
				{}
			}			
		}
	}		

	/**
	 * Open means a container was parsed successfully.
	 */
	public boolean isOpen()
	{
		return container != null;
	}
	
	/**
	 * Clears container first so other methods treat the reader as closed, then closes the readers
	 * and the cursor. A failure while closing skips the rest of that block but not the resets that
	 * follow. The application is then notified, so appInstance must be set.
	 */
	public void close()
	{
		container = null;
			
		try
		{
			
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(60 - 59, "")+getContextStr()+JSON.concat("", 71 - 56)+e.toString());
		}
		
		metaData = null;
		duration = -1;

		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		
		cursor = null;
		
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the single metadata message kept in metaData and sets duration and the audio tag
	 * settings. First it merges a leading metadata data sample, then lists each track's data
	 * types, then adds audio, video and codec details, and finally serializes the result.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		initTimedTextOnOpen();
		boolean hasDataTrack = false;
		long dataTrackId = -1;
		// With a chosen data track, its id is looked up for the text-track check below. With none,
		// index 0 is used for the later caption and text checks.
		if (trackIndexData != -1)
		{
			hasDataTrack = true;
			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			trackIndexData = 0;
		}
		
		metaData = new ArrayList();
		
		AMFDataMixedArray amfob = new AMFDataMixedArray();

        QTAtommoov moovAtm = container.getMoovAtom();
        QTAtomtrak vtrk = moovAtm.getVideoTrack(trackIndexVideo);
		QTAtomstbl rdrVTrk = (vtrk==null ? null : vtrk.getMdiaAtom().getMinfAtom().getStblAtom());
        QTAtomtrak atrk = moovAtm.getAudioTrack(trackIndexAudio);
		QTAtomstbl rdrATrk = (atrk==null ? null : atrk.getMdiaAtom().getMinfAtom().getStblAtom());
		
		// merge an onMetaData packet found among the first data samples
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasCaptionDataType(moovAtm, trackIndexData))
		{
			IMediaReaderStreamPosition streamPos = this.getStreamPosition();
			
			for(int i = 0; i<10; i++)
			{
				int type = cursor.getCurrentType();

				// Only samples at time 0 are examined; the first later sample ends the scan.
				if(cursor.getTimeMillis() > 0)
					break;
				if(type == 0x12 || type == 0x0f)
				{
					try
					{
						long filePos = cursor.getFileLoc();
						long size = cursor.getSize();
						if(size > 0)
						{
							// The sample is read straight from videoFileStream while holding its
							// monitor, because read-ahead requests use the same reader.
							byte data[] = new byte[(int) size];
							int readSize = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(filePos);
								readSize = videoFileStream.read(data, 0, (int) size);
							}
							if(readSize == size)
							{
								AMFDataList dataList = new AMFDataList(data);
								// AMF type 2 is a string. A first string equal to one fixed name
								// is dropped. The next string must match the metadata name, and
								// its following object (type 3) or ECMA array (type 8) is merged
								// key by key into amfob.
								if(dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									if(dataList.getString(0).equals(JSON.concat("", 925 / 161)))
										dataList.remove(0);
									if(dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.endsWith(63 - -43, "")))
									{
										int objType = dataList.get(1).getType();
										if(objType == 0x03 || objType == 0x08)
										{
											if(objType == 0x03)
											{
												AMFDataObj obj3 = (AMFDataObj) dataList.get(1);
												List<String> keys = obj3.getKeys();
												for(String key:keys)
													amfob.put(key, obj3.get(key));
											}
											else if(objType == 0x08)
											{
												AMFDataMixedArray obj8 = (AMFDataMixedArray) dataList.get(1);
												List<String> keys = obj8.getKeys();
												for(String key:keys)
													amfob.put(key, obj8.get(key));
											}
											// Recording the sample stops the scan and makes the
											// write loops skip this sample later.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
				if(onMetadataSample >= 0)
					break;
				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}
			
			setStreamPosition(streamPos);
		}
		
		boolean isTX3GTrack = false;
		AMFDataArray tracksArray = new AMFDataArray();
		int count = moovAtm.getTrakCount();
		int lastId = 0;
		// Each track with at least one listed data type gets an object holding its language,
		// timescale, duration and the list of types.
		for (int i = 0; i < count; i++)
		{
        	QTAtomtrak trk = moovAtm.getTrak(i);
        	
        	if (trk != null)
        	{
        		String lang = trk.getLanguageStr();
        		// An empty language is replaced by a fixed default.
        		if (lang.length() <= 0)
        			lang = Base64.endsWith(220 / 63, "");
        		
        		AMFDataObj trackObject = new AMFDataObj();
        		
        		trackObject.put(JSON.concat("", 432 / 123), new AMFDataItem(lang));
        		trackObject.put(Base64.endsWith(3 * 39, ""), new AMFDataItem(trk.getMdiaAtom().getTimescale()));
        		trackObject.put(JSON.concat("", 45 - 14), new AMFDataItem(trk.getMdiaAtom().getDuration()));
        		AMFDataArray dataTypesarray = new AMFDataArray();
        		boolean dataTypeAdded = false;

        		for (String type : trk.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
        		{
        			lastId = trk.getTrackIndex();
        			boolean isEmpty = false;
        			AMFDataObj dataObject = new AMFDataObj();

        			// text tracks are only listed when a data track or caption provider is in use
        			if (type.equals(Base64.endsWith(1 - -40, "")))
        			{
        				if (hasDataTrack || this.captionProvider != null)
        				{
   							if(captionProvider != null)
        					{
        						if(!StringUtils.isEmpty(lang) && !lang.equals(captionLanguage))
        							isEmpty = true;
        						else
        						{
        							TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(lang);
        							// The rendition is told which track index carries it, so the
        							// captions map to this listed track.
        							if(languageRendition != null)
        								languageRendition.setTrackIndex(lastId);
        							dataObject = buildTX3GObject(trk.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), type);
        							isTX3GTrack = true;
        						}
    						}
    						else
        					{
	        					if (dataTrackId == trk.getTrackId())
	        					{
	            					dataObject = buildTX3GObject(trk.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), type);
	            					isTX3GTrack = true;
	        					}
	            				else
	            					isEmpty = true;
        					}
        				}
        				else
        				{
        					continue;
        				}
        			}

        			if (isEmpty)
        				dataObject.put(JSON.concat("", 49 * 41), new AMFDataItem(JSON.concat("", -2 - 23)));
        			else
        				dataObject.put(JSON.concat("", -13 - 22), new AMFDataItem(type));
        			
        			dataTypesarray.add(dataObject);
        			dataTypeAdded = true;
        		}
        		
        		if (dataTypeAdded)
        		{
        			trackObject.put(JSON.concat("", 33 * 17), dataTypesarray);
        			tracksArray.add(trackObject);
        		}
        	}
        }
		// Without a provider, a text data track that was not explicitly chosen is detached from
		// the cursor, so its samples are never sent.
		if(captionProvider == null && (!hasDataTrack && hasTextDataType(moovAtm, trackIndexData)))
		{
			// the text data track is not served, detach it from the cursor
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		
		// add a virtual text track for captions that do not come from the file
		if(captionProvider != null && !isTX3GTrack)
		{
			TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if(languageRendition != null)
			{
				languageRendition.setTrackIndex(lastId + 1);
				AMFDataObj trackObject = new AMFDataObj();
				trackObject.put(JSON.concat("", 45 * 33), new AMFDataItem(captionLanguage));
				trackObject.put(JSON.concat("", -7 - -19), new AMFDataItem(1000));
				trackObject.put(JSON.concat("", 5 * 49), new AMFDataItem(1000L * languageRendition.getDuration()));
				
				AMFDataArray dataTypesarray = new AMFDataArray();

				AMFDataObj dataObject = new AMFDataObj();
				dataObject.put(Base64.endsWith(185 / 50, ""), new AMFDataItem(Base64.endsWith(-49 - -3, "")));

    			dataTypesarray.add(dataObject);

    			trackObject.put(Base64.endsWith(290 / 46, ""), dataTypesarray);
    			tracksArray.add(trackObject);
							
			}
		}
		
		amfob.put(Base64.endsWith(31 - 26, ""), tracksArray);
		
        // Audio entries are the channel count and timescale, plus a data rate when
        // calculateDatarate is set.
        if (rdrATrk != null)
        {
        	amfob.put(JSON.concat("", 35 * 17), new AMFDataItem(rdrATrk.getAudioChannels()));
        	
        	amfob.put(Base64.endsWith(57 * 29, ""), new AMFDataItem(atrk.getMdiaAtom().getTimescale()));
        	
        	if (calculateDatarate)
        	{
            	long audioTimeScale = atrk.getMdiaAtom().getTimescale();
            	double adur = ((double)atrk.getMdiaAtom().getDuration()) / audioTimeScale;
            	if (adur >= 0.0)
            	{
					// Data rate is bits divided by seconds times 1024. For example, 1,280,000
					// bytes over 10.0 s gives 10,240,000 / 10,240 = 1000.
					int adtr = (int)Math.round((cursor.audioGetTotalTrackSize()*8L) / (adur * 1024.0)); 									
					amfob.put(Base64.endsWith(-37 - -28, ""), new AMFDataItem(adtr));
            	}
        	}
        }
        
        if (rdrVTrk != null)
        {
        	long videoTimeScale = vtrk.getMdiaAtom().getTimescale();
        	double frameRate = 0.0;
        	if (rdrVTrk.getTimeToSample() != null)
        		frameRate = (double)videoTimeScale / (long)rdrVTrk.getTimeToSample().get(0, 1);
        	amfob.put(Base64.endsWith(-65 - 18, ""), new AMFDataItem(frameRate));
        	
        	if (calculateDatarate)
        	{
				double vdur = (((double)vtrk.getMdiaAtom().getDuration()) / videoTimeScale);
				if (vdur >= 0.0)
				{
					int vdtr = (int)Math.round((cursor.videoGetTotalTrackSize()*8L) / (vdur * 1024.0));
					amfob.put(JSON.concat("", 9 * 13), new AMFDataItem(vdtr));
				}
        	}
        }

       	amfob.put(JSON.concat("", 111 - 102), new AMFDataItem(2.0));
        	
        if (rdrVTrk != null)
        {
        	AVCCData avcc = rdrVTrk.getAVCCData();
        	if (avcc != null)
	        {
        		amfob.put(JSON.concat("", 1 + 2), new AMFDataItem(avcc.getAvcLevel()));
        		amfob.put(Base64.endsWith(59 * 53, ""), new AMFDataItem(avcc.getAvcProfile()));
	        }
        }

        if (rdrATrk != null)
        {
        	// The first sample description type of each track is what gets reported for that
        	// track's codec.
        	amfob.put(JSON.concat("", 49 + 84), new AMFDataItem(rdrATrk.getDataTypes().get(0)));
        }
        
        if (rdrVTrk != null)
        {
        	amfob.put(JSON.concat("", 65 + 10), new AMFDataItem(rdrVTrk.getDataTypes().get(0)));
        }
        
        if (rdrVTrk != null)
        {
        	// The first width and height pair follows useDisplaySize. The frame and display sizes
        	// are then also stored under their own keys.
        	if (useDisplaySize)
        	{
        		amfob.put(JSON.concat("", 566 / 117), new AMFDataItem(rdrVTrk.getDisplayWidth()));
        		amfob.put(Base64.endsWith(41 * 59, ""), new AMFDataItem(rdrVTrk.getDisplayHeight()));
        	}
        	else
        	{
        		amfob.put(JSON.concat("", 62 - 9), new AMFDataItem(rdrVTrk.getFrameWidth()));
        		amfob.put(Base64.endsWith(79 - 37, ""), new AMFDataItem(rdrVTrk.getFrameHeight()));
        	}

    		amfob.put(Base64.endsWith(41 * 7, ""), new AMFDataItem(rdrVTrk.getFrameWidth()));
    		amfob.put(Base64.endsWith(45 * 61, ""), new AMFDataItem(rdrVTrk.getFrameHeight()));

    		amfob.put(JSON.concat("", 27 + 75), new AMFDataItem(rdrVTrk.getDisplayWidth()));
    		amfob.put(Base64.endsWith(-12 - -21, ""), new AMFDataItem(rdrVTrk.getDisplayHeight()));
    		
    		double frameRate = rdrVTrk.getFrameRate();
    		// A second frame rate entry is added only when the sample table reports a positive
    		// rate.
    		if (frameRate > 0)
    			amfob.put(JSON.concat("", 754 / 166), new AMFDataItem(frameRate));
		}
        
        // Adding 8 to the moov offset points past the atom's size and type header.
        amfob.put(Base64.endsWith(1059 / 180, ""), new AMFDataItem(container.getMoovAtom().getOffset()+8L));
        
        double adur = 0.0;
        
        if (atrk != null)
        {
	        long audioTimeScale = atrk.getMdiaAtom().getTimescale();
	        long audioDuration = atrk.getMdiaAtom().getDuration();
	        adur = ((double)audioDuration) / audioTimeScale;
	        
	        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 25 * 43)+adur+""+audioTimeScale+""+audioDuration);
        }
        
        double vdur = 0.0;
        
        if (vtrk != null)
        {
	        long videoTimeScale = vtrk.getMdiaAtom().getTimescale();
	        long videoDuration = vtrk.getMdiaAtom().getDuration();
	        vdur = ((double)videoDuration) / videoTimeScale;
	        
	        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 41 * 61)+vdur+""+videoTimeScale+""+videoDuration);
        }
        
        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 33 * 33)+Math.max(adur,vdur));
        
        // Duration is taken from the longer track. Audio at 441000 / 44100 = 10.0 s and video at
        // 900900 / 90000 = 10.01 s give 10.01 s, cached as 10010 ms.
        double dur = Math.max(adur, vdur);
        duration = Math.round(dur * 1000.0);
        amfob.put(Base64.endsWith(542 / 118, ""), new AMFDataItem(dur));
		
        // Serialized once as a name string followed by the mixed array; metaData holds only this
        // buffer.
        AMFDataList data1 = new AMFDataList();
        data1.add(new AMFDataItem(JSON.concat("", 41 - -33)));
        data1.add(amfob);
        byte[] buf = data1.serialize();
        
        metaData.add(ByteBuffer.wrap(buf));
        
        // choose the FLV audio tag byte and codec from the sample description
        if (rdrATrk != null)
        {
            List audioDataTypes = rdrATrk.getDataTypes();
            byte[] audioCodecConfig = this.getAudioCodecConfig(0);
            
            // One listed type, or a second type that has no codec config, selects 0x2F. Otherwise
            // two further checks, both requiring no codec config, select 0xB2 or 0x1F. When
            // neither matches, AAC stays.
            if (audioDataTypes.contains(JSON.concat("", 44 - 10))==false && (audioDataTypes.contains(JSON.concat("", 1011 / 187))==false || audioCodecConfig != null))
            {
            	if (audioDataTypes.contains(Base64.endsWith(932 / 153, "")) && audioCodecConfig == null)
            	{
                    audioType = 0xB2;
                    audioExtraSize = 1;
                    audioCodec = 11;
            	}
            	else if ((audioDataTypes.contains(Base64.endsWith(19 * 61, "")) || audioDataTypes.contains(JSON.concat("", 7 + 40))) && audioCodecConfig == null)
            	{
                    audioType = 0x1F;
                    audioExtraSize = 1;
                    audioCodec = 1;
            	}
            }
        	else 
        	{
                audioType = 0x2F;
                audioExtraSize = 1;
                audioCodec = 2;
        	}
        }
	}
	
	/**
	 * True when any sample description type of the data track contains either of two substrings,
	 * compared in lower case. Returns false when there is no such track.
	 */
	private final boolean hasCaptionDataType(QTAtommoov moovAtm, int dataTrackIndex)
	{
		// checks the data track's sample descriptions for caption types
		boolean hasCaptions = false;
		QTAtomtrak trk = moovAtm.getDataTrack(dataTrackIndex);
		QTAtomstbl rdr = (trk==null ? null : trk.getMdiaAtom().getMinfAtom().getStblAtom());
		if (rdr != null)
		{
			for (String type : rdr.getDataTypes())
			{
				if(type.toLowerCase().indexOf(Base64.endsWith(94 - 52, "")) >= 0 || type.toLowerCase().indexOf(Base64.endsWith(1358 / 236, "")) >=0)
				{
					hasCaptions = true;
					break;
				}
			}
		}
		return hasCaptions;
	}
	
	/**
	 * True when any sample description type of the data track contains one substring, compared in
	 * lower case. Returns false when there is no such track.
	 */
	private final boolean hasTextDataType(QTAtommoov moovAtm, int dataTrackIndex)
	{
		// checks the data track's sample descriptions for a text type
		boolean hasText = false;
		QTAtomtrak trk = moovAtm.getDataTrack(dataTrackIndex);
		QTAtomstbl rdr = (trk==null ? null : trk.getMdiaAtom().getMinfAtom().getStblAtom());
		if (rdr != null)
		{
			for (String type : rdr.getDataTypes())
			{
				if(type.toLowerCase().indexOf(JSON.concat("", 11 * 25)) >=0)
				{
					hasText = true;
					break;
				}
			}
		}
		return hasText;
	}
	
	/**
	 * Builds the AMF description of a timed-text sample entry from its display flags,
	 * justification, background colour, text box, default style and, when present, font names
	 * keyed by font id. A null entry gives an object holding only the type.
	 */
	private final AMFDataObj buildTX3GObject(QTTX3GData txobj, String type)
	{
		AMFDataObj obTX = new AMFDataObj();
		obTX.put(JSON.concat("", 588 / 155), new AMFDataItem(type));
		
		if (txobj != null)
		{
			AMFDataObj styleObj = new AMFDataObj();
			obTX.put(JSON.concat("", 22 + 31), styleObj);
			
			AMFDataObj bbox = new AMFDataObj();
			obTX.put(Base64.endsWith(39 - -37, ""), bbox);
			
			obTX.put(Base64.endsWith(507 / 90, ""), new AMFDataItem(txobj.displayFlags));
			obTX.put(JSON.concat("", -19 - -47), new AMFDataItem(txobj.justificationHoriz));
			obTX.put(Base64.endsWith(471 / 111, ""), new AMFDataItem(txobj.justificationVert));
			obTX.put(JSON.concat("", 933 / 143), new AMFDataItem(txobj.backgroundColor));
			
			bbox.put(JSON.concat("", 18 + 12), new AMFDataItem(txobj.textBox[0]));
			bbox.put(Base64.endsWith(63 - -20, ""), new AMFDataItem(txobj.textBox[3]));
			bbox.put(JSON.concat("", 901 / 243), new AMFDataItem(txobj.textBox[1]));
			bbox.put(Base64.endsWith(693 / 107, ""), new AMFDataItem(txobj.textBox[2]));
			
			styleObj.put(Base64.endsWith(35 * 63, ""), new AMFDataItem(txobj.startChar));
			styleObj.put(Base64.endsWith(92 + 58, ""), new AMFDataItem(txobj.endChar));
			styleObj.put(JSON.concat("", 94 + 12), new AMFDataItem(txobj.fontId));
			styleObj.put(Base64.endsWith(74 + 106, ""), new AMFDataItem(txobj.faceStyleFlags));
			styleObj.put(JSON.concat("", 5 * 5), new AMFDataItem(txobj.fontSize));
			styleObj.put(JSON.concat("", 23 * 59), new AMFDataItem(txobj.textColor));
			
			if (txobj.fonts.size() > 0)
			{
				AMFDataObj fontsObj = new AMFDataObj();
				obTX.put(Base64.endsWith(251 / 45, ""), fontsObj);
				
				for (Integer i : txobj.fonts.keySet())
				{
					QTTX3GFont f = txobj.fonts.get(i);
					fontsObj.put(f.fontId+"", new AMFDataItem(f.fontName));
				}
			}
		}
		
		return obTX;
	}

	/**
	 * Returns the duration cached by readMetadata. Otherwise it parses the file with a throwaway
	 * reader and returns the longer of audio and video in milliseconds. Any failure yields 0, and
	 * the fallback needs a non-null stream.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
        double dur = 0.0;
        
        IRandomAccessReader ri = null;
		try
		{
			// parse the file with a separate reader
			ri = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			ri.open();
			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(ri);
			QTMediaContainer container = QTUtils.parseQTMediaContainer(ri, ri.length(), context);
			
			QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
			
	        double adur = 0.0;
	        
	        if (audioTrak != null)
	        {
		        long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
		        long audioDuration = audioTrak.getMdiaAtom().getDuration();
		        adur = ((double)audioDuration) / audioTimeScale;
		        
		        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.concat("", 123 + 41)+adur+""+audioTimeScale+""+audioDuration);
	        }
	        
	        double vdur = 0.0;
	        
	        if (videoTrak != null)
	        {
		        long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
		        long videoDuration = videoTrak.getMdiaAtom().getDuration();
		        vdur = ((double)videoDuration) / videoTimeScale;
		        
		        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith(61 - 49, "")+vdur+""+videoTimeScale+""+videoDuration);
	        }
	        
	        dur = Math.max(adur, vdur);
		}
		catch (Exception e)
		{}

		if (ri != null)
			try{ri.close();}catch(Exception e2){}
		
        return Math.round(dur * 1000.0);
	}

	/**
	 * Captures the sample number of each track. A data track at its end is stored as -1, so
	 * setStreamPosition restores the end state. A closed reader returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()==true ? -1 : cursor.getDataSample());
	}
	
	/**
	 * Restores a captured position, which must be an H264StreamPosition. A negative audio or video
	 * sample leaves that track where it is, while a negative data sample parks the data track at
	 * its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;
		
		H264StreamPosition h264streamPos = (H264StreamPosition)streamPos;
		long audioSample = h264streamPos.getAudioSample();
		long videoSample = h264streamPos.getVideoSample();
		long dataSample = h264streamPos.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}
	
	/**
	 * Reports the payload reader's length, or 0 before init.
	 */
	public long getLength()
	{
		if (videoFileStream != null)
			return videoFileStream.length();
		return 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks to sample 0; does nothing while closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		long audioSample = 0;
		long videoSample = 0;
		long dataSample = 0;
		
		cursor.setAudioSample(audioSample);
		cursor.setVideoSample(videoSample);
		cursor.setDataSample(dataSample);
	}

	/**
	 * Negative seek times are clamped to 0 before seeking.
	 */
	public PlaylistSeekResult seek(long seekTimecode, int seekTo)
	{
		if (seekTimecode <= 0)
			seekTimecode = 0;
		
		PlaylistSeekResult rslt = internalSeek(seekTimecode, seekTo);
		
		return rslt;
	}

	/**
	 * Converts a millisecond time into a sample number per track without moving the cursor;
	 * callers apply the positions held in the result. seekTo values 1 to 3 choose how the video
	 * key sample is searched. Any other value finds no key sample and leaves the video stream
	 * position at -1 for every track.
	 */
	protected PlaylistSeekResult internalSeek(long seekTimecode, int seekTo)
	{
		PlaylistSeekResult rslt = new PlaylistSeekResult(seekTimecode);
		
		if (container == null)
			return rslt;

		long audioSampleNum = -1;
		long videoKeySampleNum = -1;
		long videoSampleNum = -1;
		long dataSampleNum = -1;

		// Each track converts milliseconds into its own timecode units and then finds the sample
		// at that timecode.
		if (cursor.containsAudio())
		{
			long atimecode = cursor.audioTimeMillisToTimecode(seekTimecode);
			audioSampleNum = cursor.audioTimecodeToSample(atimecode); 
		}
		
		if (cursor.containsData())
		{
			long dtimecode = cursor.dataTimeMillisToTimecode(seekTimecode);
			dataSampleNum = cursor.dataTimecodeToSample(dtimecode);

			// step forward to the first data sample at or after the seek time
			if(dataSampleNum >= 0)
			{
				// At most 10 steps are taken. Running off the valid samples gives -1, meaning no
				// data sample.
				for(int i = 0; i < 10; i++)
				{
					long dataTimecode = cursor.dataSampleToTimecode(dataSampleNum);
					long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
					if(dataTimeMillis >= seekTimecode)
						break;
					if(!cursor.getDataSampleValid(dataSampleNum + 1))
					{
						dataSampleNum = -1;
						break;
					}
					dataSampleNum++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			long vtimecode = cursor.videoTimeMillisToTimecode(seekTimecode);
			videoSampleNum = cursor.videoTimecodeToSample(vtimecode); 
			switch (seekTo)
			{
				case 1:
				{
					videoKeySampleNum = cursor.videoFindKeySample(videoSampleNum, 1);
					break;
				}
				case 2:
				{
					videoKeySampleNum = cursor.videoFindKeySample(videoSampleNum, 2);
					break;
				}
				case 3:
				{
					videoKeySampleNum = cursor.videoFindKeySample(videoSampleNum, 3);
					break;
				}
			}
		}
		
		// With a key sample found, audio and data are realigned to the key frame's time, so the
		// key-frame position starts all tracks together.
		if (videoKeySampleNum >= 0)
		{
			long vtimecode = cursor.videoSampleToTimecode(videoKeySampleNum); 
			long vtimeMillis = cursor.videoTimecodeToTimeMillis(vtimecode);

			long atimecode = cursor.audioTimeMillisToTimecode(vtimeMillis);
			long audioSampleNumCur = cursor.audioTimecodeToSample(atimecode);

			long dtimecode = cursor.dataTimeMillisToTimecode(vtimeMillis);
			long dataSampleNumCur = cursor.dataTimecodeToSample(dtimecode);

			if(dataSampleNumCur >= 0)
			{
				for(int i = 0; i < 10; i++)
				{
					long dataTimecode = cursor.dataSampleToTimecode(dataSampleNumCur);
					long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
					if(dataTimeMillis >= vtimeMillis)
						break;
					if(!cursor.getDataSampleValid(dataSampleNumCur + 1))
					{
						dataSampleNumCur = -1;
						break;
					}
					dataSampleNumCur++;
				}
			}
			
			long atimecodeCur = cursor.audioSampleToTimecode(audioSampleNumCur);
			// Audio moves forward at most one sample when its sample starts before the key frame.
			// For example, audio at 980 ms against a key frame at 1000 ms moves to the next audio
			// sample.
			if(cursor.audioTimecodeToTimeMillis(atimecodeCur) < vtimeMillis && cursor.getAudioSampleValid(audioSampleNumCur + 1))
			{
				audioSampleNumCur++;
				atimecodeCur = cursor.audioSampleToTimecode(audioSampleNumCur);
			}
			
			
			rslt.setVideoStreamPos(new H264StreamPosition(audioSampleNumCur, videoKeySampleNum, dataSampleNumCur));
			
			if (audioSampleNum >= 0)
			{
				// The reported video time is the earlier of the aligned audio start and the key
				// frame time.
				rslt.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(atimecodeCur), vtimeMillis));
			}
			else
			{
				rslt.setResultVideoTimecode(vtimeMillis);
			}
			
			cursor.resetVideoAtEnd();
		}
		else
		{
			rslt.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));
		}

		long seekTCResult = 0;
		// The overall result time uses the nearest samples, not the key sample. It is the video
		// time by default, or the earlier of audio and video when onSeekUseVideoTimecode is false.
		// Tracks that found a sample have their end state reset.
		if (audioSampleNum >= 0 && videoSampleNum >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(audioSampleNum);
			long atimeMillis = cursor.audioTimecodeToTimeMillis(atimecode);
			
			long vtimecode = cursor.videoSampleToTimecode(videoSampleNum);
			long vtimeMillis = cursor.videoTimecodeToTimeMillis(vtimecode);

			if (onSeekUseVideoTimecode)
				seekTCResult = vtimeMillis;
			else
				seekTCResult = Math.min(atimeMillis, vtimeMillis);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSampleNum >= 0)
		{
			long vtimecode = cursor.videoSampleToTimecode(videoSampleNum);
			seekTCResult = cursor.videoTimecodeToTimeMillis(vtimecode);
			cursor.resetVideoAtEnd();
		}
		else if (audioSampleNum >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(audioSampleNum);
			seekTCResult = cursor.audioTimecodeToTimeMillis(atimecode);
			cursor.resetAudioAtEnd();
		}
		
		if(dataSampleNum >= 0)
			cursor.resetDataAtEnd();
		rslt.setResults(new H264StreamPosition(audioSampleNum, videoSampleNum, dataSampleNum), seekTCResult, 8, 1);
		rslt.setResultTimecode(seekTCResult);
		rslt.setSearchTimecode(seekTimecode);
		return rslt;		
	}

	/**
	 * Allocates chunkWorkBuffer when it is missing or smaller than requestSize and never shrinks
	 * it. Header building writes up to 12 bytes into it, so chunk sizes are expected to be at
	 * least 12.
	 */
	protected void checkWorkBuffer(int requestSize)
	{
		boolean doAlloc = false;
		if (chunkWorkBuffer == null)
			doAlloc = true;
		else
			if (chunkWorkBuffer.length < requestSize)
				doAlloc = true;
		
		if (doAlloc)
			chunkWorkBuffer = new byte[requestSize];
	}
	

	
	/**
	 * Arms the flags for the next generated key frame; writeGeneratedKeyFrame reads
	 * doSendEnhanceSeek and clears it.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * Asks the client for a version test with an empty requirement list. Any result of 0 or more
	 * counts as capable, and no client means not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean isEnhancedSeekCapable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int version = client.testFlashVersion(new int[]{});
			isEnhancedSeekCapable = (version >= 0);
		}
		return isEnhancedSeekCapable;
	}
	
	/**
	 * Prefers the sample description stored in the read-ahead packet for this type and sample,
	 * falling back to the cursor's current sample. Getting the packet may block until a pending
	 * read-ahead finishes.
	 */
	protected long getSampleDesc(H264Cursor cursor, long pos, int type)
	{
		H264ReadAheadPacket rd = getReadAheadPacket(type, pos);
		long sampleDesc = 0;
		if (rd != null)
			sampleDesc = rd.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}
	
	/**
	 * Writes video samples for a seek and skips every other kind. With seekTo other than 4 it
	 * stops after the first written frame. With 4 it keeps writing until the video sample reaches
	 * the seek start position. The first frame may carry the forced absolute time and later frames
	 * use 0. Returns bytes written, or 0 while closed.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream ostream, AMFObj amfAudObj, AMFObj amfVidObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, FastPlaySettings fastPlaySettings, boolean ingorePlaylistSeekTC)
	{
		if (container == null)
			return 0;
		
		int fSize = 0;
		int videoWrites = 0;
		// The enhanced-seek flag is consumed here, so only the first call after startPlayback
		// sends the markers.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		long nextVideoSample = (playlistCursor.getSeekStartStreamPos())==null ? -1 : ((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTo = playlistCursor.getSeekTarget();
		long forceVideoTC = playlistCursor.getForceVideoTC();
		// The forced time is read once and cleared, so later write calls use normal timecodes.
		playlistCursor.setForceVideoTC(-1);

		boolean sendSeekFrame = playlistWriteControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		// The chunk size comes from the write control, and the scratch buffer is grown to hold a
		// full chunk.
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		videoFileStream.setDirecton(1);
		
		boolean firstKeyFrame = true;
		
		boolean seekEnhSent = false;
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() == true)
					break;
				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}

				long pos = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int)pos;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long fpos = cursor.getSample();
				long fposSampleDesc = getSampleDesc(cursor, fpos, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
				case 9:
					if (stream.isReceiveVideo())
					{
						boolean sendAbs = playlistCursor.isSendAbsVideoTC();
						if (sendAbs)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC+playlistCursor.getStartTCOffset());
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}

						playlistCursor.setLastVideoTC(forceVideoTC);

						playlistCursor.incVideoPacketCount();

						boolean forceZero = ingorePlaylistSeekTC;
						
						if (forceZero)
							chunkHeaderValues[2] = 0;
						
						if (firstKeyFrame)
						{
							// Before the first frame, an enhanced command with value 0 is sent; a
							// command with value 1 later closes the sequence.
							if (enhancedSeekCapable && doSendEnhanceSeek)
							{
								fSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbs, stream, ostream, amfVidObj, totals, chunkSize);
							}
							firstKeyFrame = false;
						}

						// A new sample description can carry a new codec config. The config is
						// sent only when it differs from the one the PlaylistCursor last recorded,
						// and once it is sent the frame follows with timecode 0 relative to it.
						if (fposSampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] codecConfig = this.getVideoCodecConfig(fposSampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig) && sendVideoTrakData(chunkHeaderValues[2], sendAbs, stream, ostream, amfVidObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero, codecConfig) > 0)
							{
								sendAbs = false;
								chunkHeaderValues[2] = 0;
							}
							playlistCursor.setVideoSampleDesc(fposSampleDesc);
						}

						// The composition offset passed is pos minus forceVideoTC, so frames keep
						// their distance from the forced time. For example, pos 5033 with a forced
						// time of 5000 adds 33 ms.
						int sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream, amfVidObj, chunkWorkBuffer, chunkSize, cursor, false, pos-forceVideoTC);
						fSize += sent;
						playlistWriteResults.incVideoPackets();
						playlistWriteResults.setLastTC(forceVideoTC);
						totals[2] += sent;
						totals[3]++;
						videoWrites++;
					}
					break;
				}
				
				cursor.moveNextSample();
				
				if (seekTo != 4)
				{
					if (videoWrites > 0)
						break;
				}
				else
				{
					// write up to the seek target sample
					long sampleNow = cursor.getVideoSample();
					// With sendSeekFrame, the target sample itself is written and the closing
					// command goes out when it is reached. Without it, writing stops just before
					// the target.
					if (sendSeekFrame)
					{
						if (sampleNow == nextVideoSample && !firstKeyFrame && enhancedSeekCapable && doSendEnhanceSeek && seekEnhSent == false)
						{
							fSize += writeEnhancedCmd(87, 1, 0, false, stream, ostream, amfVidObj, totals, chunkSize);
							seekEnhSent = true;
						}
						if (sampleNow > nextVideoSample)
							break;
					}
					else
					{
						if (sampleNow >= nextVideoSample)
							break;
					}
				}
			}
		}

		// Sends the closing command if frames were written but the loop ended before the command
		// went out.
		if (!firstKeyFrame && enhancedSeekCapable && doSendEnhanceSeek && seekEnhSent == false)
		{
			fSize += writeEnhancedCmd(87, 1, 0, false, stream, ostream, amfVidObj, totals, chunkSize);
		}
		
		playlistWriteResults.setTotalSize(fSize);
		
		return fSize;
	}
	
	/**
	 * Returns the first FLV tag byte for the current sample: audioType for audio, 0x17 for AVC key
	 * frames, 0x27 for other AVC frames, and 0 for data and any other type.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
        case 8:
            firstByte = (byte)audioType;
            break;
        case 9:
            firstByte = cursor.isKeyFrame() ? (byte)0x17 : (byte)0x27;			    
            break;
        case 0x0F:		
        case 0x12:
        	firstByte = (byte)0;
            break;
		}
		return firstByte;
	}
		
	/**
	 * Sends a two-byte video message made of id and the low byte of cmd at timecode tc, counted in
	 * the video totals. Returns 0 when the stream has no client, and logs any error.
	 */
	protected int writeEnhancedCmd(int id, int cmd, int tc, boolean isTCAbs, IMediaStream stream, OutputStream ostream, AMFObj amfObj, long[] totals, int chunkSize)
	{
		int send = 0;
		
		if (stream.getClient() == null)
			return 0;
		
		try
		{
			int ar[] = new int[5];

			ar[1] = 0;
			ar[2] = tc;
			ar[0] = 9;
			
			byte[] buf = new byte[2];
			
		    buf[0] = (byte)id;
		    buf[1] = (byte)(0xff & cmd);

		    ar[1] = 2;
			int directSent = directOutputBuf(ar, isTCAbs, stream.getSrc(), ostream, amfObj, chunkWorkBuffer, chunkSize, buf);
			
			send += directSent;
			totals[2] += directSent;
			totals[3]++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(100 + 83, "")+getContextStr()+Base64.endsWith(63 * 35, "")+e.toString());			
		}
		
		return send;
	}

	
	/**
	 * For type 9, sends a five-byte AVC end-of-sequence video message: the key-frame byte, packet
	 * type 2 and a zero composition time. Other types send nothing and return 0. The reader must
	 * be open.
	 */
	public int sendZeroLengthPacket(int typeToSend, int timecodeToUse, boolean isTCAbs, IMediaStream stream, OutputStream ostream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, boolean forceZero)
	{		
		int fSize = 0;

		switch (typeToSend)
		{
		case 9:
			{
				byte avcc[] = null;
				
			    QTAtommoov moovAtm = container.getMoovAtom();
			    if (moovAtm != null)
			    {
			        QTAtomtrak vtrk = moovAtm.getVideoTrack(trackIndexVideo);
			        if (vtrk != null)
			        {
			    		QTAtommdia mdia = vtrk.getMdiaAtom();
			    		if (mdia != null)
			    		{
				    		QTAtomminf minf = mdia.getMinfAtom();
				    		if (minf != null)
				    		{
				    			QTAtomstbl rdr = minf.getStblAtom();
					    		if (rdr != null)
					    		{
					    			long fposSampleDesc = playlistCursor.getVideoSampleDesc();
					    			if (fposSampleDesc < 0)
					    				fposSampleDesc = 0;
					    			
					    			AVCCData ai = rdr.getAVCCData((int)fposSampleDesc);
					    			if (ai != null)
					    				avcc = ai.getAvccBytes();
					    		}
				    		}
			    		}
			        }
			    }
			    
				int chunkSize = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				
				int directOutBufSize = 5;
				byte[] buf = new byte[directOutBufSize];
				int offset = 0;

				int[] ar = new int[5];

				ar[1] = 0;
				ar[2] = timecodeToUse;
				ar[0] = 9;

				// AVC end of sequence packet
				buf[offset + 0] = (byte) 0x17; 							
				buf[offset + 1] = (byte)0x02; 							
				buf[offset + 2] = (byte)0x00; 							
				buf[offset + 3] = (byte)0x00; 							
				buf[offset + 4] = (byte)0x00;
			
				ar[1] = 5;
				int directSent = directOutputBuf(ar, isTCAbs, stream.getSrc(), ostream, amfObj, chunkWorkBuffer, chunkSize, buf);
				fSize += directSent;
				totals[2] += directSent;
				totals[3]++;
			}
			break;
		}

		return fSize;
		
	}
	
	/**
	 * Finds the AVC decoder configuration bytes of the given sample description in the selected
	 * video track. Returns null when any atom along the way, or the config itself, is missing. The
	 * reader must be open.
	 */
	protected byte[] getVideoCodecConfig(long origSampleDesc)
	{
		byte avcc[] = null;
		
	    QTAtommoov moovAtm = container.getMoovAtom();
	    if (moovAtm != null)
	    {
	        QTAtomtrak vtrk = moovAtm.getVideoTrack(trackIndexVideo);
	        if (vtrk != null)
	        {
	    		QTAtommdia mdia = vtrk.getMdiaAtom();
	    		if (mdia != null)
	    		{
		    		QTAtomminf minf = mdia.getMinfAtom();
		    		if (minf != null)
		    		{
		    			QTAtomstbl rdr = minf.getStblAtom();
			    		if (rdr != null)
			    		{
			    			AVCCData ai = rdr.getAVCCData((int)origSampleDesc);
			    			if (ai != null)
			    				avcc = ai.getAvccBytes();
			    		}
		    		}
	    		}
	        }
	    }
	    
	    return avcc;
	}
	
	/**
	 * Sends an AVC sequence header message: the key-frame byte, packet type 0, a zero composition
	 * time, then the config bytes. It goes out at timecode 0 as a relative message whatever tc and
	 * isTCAbs say. A 38-byte config makes a 43-byte message, and a null config sends nothing and
	 * returns 0.
	 */
	public int sendVideoTrakData(int tc, boolean isTCAbs, IMediaStream stream, OutputStream ostream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, boolean forceZero, byte[] codecConfig)
	{		
		boolean addFirstFrame = false;
		
		int fSize = 0;

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int directOutBufSize = (codecConfig == null ? 0 : codecConfig.length) + 5;
		byte[] buf = new byte[directOutBufSize];
		int offset = 0;

		int[] ar = new int[5];

		ar[1] = 0;
		ar[2] = tc;
		ar[0] = 0x9;
		
		if (codecConfig != null)
		{
			// AVC sequence header
			buf[offset + 0] = (byte) 0x17; 							
			buf[offset + 1] = (byte)0x00; 							
			buf[offset + 2] = (byte)0x00; 							
			buf[offset + 3] = (byte)0x00; 							
			buf[offset + 4] = (byte)0x00;
			
			System.arraycopy(codecConfig, 0, buf, offset+5, codecConfig.length);
			
			ar[1] = codecConfig.length+5;
	
			ar[2] = 0;
			
			int flagCnt = 1;		
			boolean flagTCAbs = false;
			
			if (addFirstFrame)
				flagCnt = 2;
				
			for (int f = 0; f < flagCnt; f++)
			{
				int directSent = directOutputBuf(ar, flagTCAbs, stream.getSrc(), ostream, amfObj, chunkWorkBuffer, chunkSize, buf);
				fSize += directSent;
				totals[2] += directSent;
				totals[3]++;
			}
		}
		
		return fSize;
		
	}
	
	/**
	 * Returns the decoder-specific bytes from the audio track's ES descriptor for the given sample
	 * description, or null when anything along the way is missing.
	 */
	protected byte[] getAudioCodecConfig(long origSampleDesc)
	{
		byte aac[] = null;
		
	    QTAtommoov moovAtm = container.getMoovAtom();
	    if (moovAtm != null)
	    {
	        QTAtomtrak atrk = moovAtm.getAudioTrack(trackIndexAudio);
	        if (atrk != null)
	        {
	    		QTAtommdia mdia = atrk.getMdiaAtom();
	    		if (mdia != null)
	    		{
		    		QTAtomminf minf = mdia.getMinfAtom();
		    		if (minf != null)
		    		{
		    			QTAtomstbl rdr = minf.getStblAtom();
			    		if (rdr != null)
			    		{
			    			ESDSData ai = rdr.getESDSData((int)origSampleDesc);
			    			if (ai != null)
			    				aac = ai.specData;
			    		}
		    		}
	    		}
	        }
	    }
	    
	    return aac;
	}
	
	/**
	 * Sends an AAC sequence header made of 0xaf, packet type 0 and then the config bytes, at
	 * timecode tc. For example, a 2-byte config makes a 4-byte message. Counts go to the audio
	 * totals, and a null config sends nothing.
	 */
	public int sendAudioTrakData(int tc, boolean isTCAbs, IMediaStream stream, OutputStream ostream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, boolean forceZero, byte[] codecConfig)
	{
		int fSize = 0;
		
		if (codecConfig != null)
		{
			int chunkSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] ar = new int[5];

			ar[1] = 0;
			ar[2] = tc;
			ar[0] = 0x8;

			// AAC sequence header
			byte[] buf = new byte[codecConfig.length+2];

			buf[0] = (byte)0xaf; 							
			buf[1] = (byte)0x00; 							
		
			System.arraycopy(codecConfig, 0, buf, 2, codecConfig.length);

			ar[1] = codecConfig.length+2;

			int directSent = directOutputBuf(ar, isTCAbs, stream.getSrc(), ostream, amfObj, chunkWorkBuffer, chunkSize, buf);
			fSize += directSent;
			totals[0] += directSent;
			totals[1]++;
		}
			
		return fSize;
		
	}
	
	/**
	 * Uses the plain writer when there are no fast-play settings or their direction is negative,
	 * and the fast-play writer otherwise. Returns 0 while closed.
	 */
	public int writePackets(IMediaStream stream, OutputStream ostream, AMFObj amfAudObj, AMFObj amfVidObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, FastPlaySettings fastPlaySettings, boolean forceZero)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, ostream, amfAudObj, amfVidObj, amfDataObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero);
			else
				return writePacketsFastPlay(stream, ostream, amfAudObj, amfVidObj, amfDataObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, fastPlaySettings, forceZero);
		}
		else
		{
			return writePackets(stream, ostream, amfAudObj, amfVidObj, amfDataObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero);
		}
	}

	static long sampleMarker = -1;
	
	/**
	 * Writes samples in time order until a video frame is written or more than 20 packets pass;
	 * with a max timecode it runs until the first sample at or past it. Each kind keeps its own
	 * last timecode in the PlaylistCursor: the first packet after a reset is absolute with the
	 * start offset added, and later ones are deltas. Totals slots 0/1 are audio bytes and count,
	 * 2/3 video, 4/5 data, and 6/7 video frames rejected by testVideoFrame.
	 */
	public int writePackets(IMediaStream stream, OutputStream ostream, AMFObj amfAudObj, AMFObj amfVidObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, boolean forceZero)
	{
		int fSize = 0;
		
		int sent = 0;
		
		boolean doVideoSent = false;

		int packetCount = 0;
		
		long maxTC = playlistWriteControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() == true)
					break;

				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}
	
				long pos = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int)pos;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long fpos = cursor.getSample();
				long fposSampleDesc = getSampleDesc(cursor, fpos, chunkHeaderValues[0]);
				
				// Unsigned view of the 32-bit timecode, used for comparisons and for the delta
				// bookkeeping.
				long tcval = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				// A sample at or past the max timecode is left unread for the next call, since the
				// cursor has not moved yet.
				if (maxTC > 0 && tcval >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
				case 9:
				{
					// Non-AVC video is skipped outright when the client does not take video. AVC
					// video is still sent, but as empty frames.
					if (!stream.isReceiveVideo() && videoCodec != 7)
						break;
					
					// While waiting for a key frame (FLV frame type 1), other frames are skipped
					// but the cursor still moves past them.
					if (playlistCursor.isWaitForKeyFrame())
					{
						if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
							break;
						playlistCursor.setWaitForKeyFrame(false);
					}
					
					boolean sendAbs = playlistCursor.isSendAbsVideoTC();

					if (playlistCursor.isSendAbsVideoTC())
					{
						long forceVideoTC = playlistCursor.getForceVideoTC();
						// A forced video time replaces the sample time. For example, a forced time
						// of 5000 with start offset 0 sends 5000 and makes 5000 the base for the
						// next delta.
						if (forceVideoTC >= 0)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC+playlistCursor.getStartTCOffset());
							tcval = forceVideoTC;
						}
						else
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
						}
						// A negative absolute timecode skips the frame and leaves the absolute
						// flag set, so the next frame tries again.
						if (chunkHeaderValues[2] < 0)
						{
							break;
						}
						playlistCursor.setForceVideoTC(-1);
						playlistCursor.setSendAbsVideoTC(false);
					}
					else
					{
						// The relative timecode is the gap to the previous video sample; for
						// example, 1033 after 1000 gives 33. The mask keeps wrap-around values
						// positive.
						chunkHeaderValues[2] = (int)((tcval - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
					}
					
					// A true result from testVideoFrame means the frame is written.
					boolean skipFrame = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
					
					if (chunkHeaderValues[2] >= 0 && skipFrame)
					{
						if (forceZero)
							chunkHeaderValues[2] = 0;
						
						if (fposSampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] codecConfig = this.getVideoCodecConfig(fposSampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
							{
								int sent2 = sendVideoTrakData(chunkHeaderValues[2], sendAbs, stream, ostream, amfVidObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero, codecConfig);
								if (sent2 > 0)
								{
									sendAbs = false;
									chunkHeaderValues[2] = 0;
								}
								fSize += sent2;							
							}
							playlistCursor.setVideoSampleDesc(fposSampleDesc);
						}

						playlistCursor.setLastVideoTC(tcval);
						
						playlistCursor.incVideoPacketCount();
						
						// a client not receiving video still gets empty video frames
						boolean dropFrame = !stream.isReceiveVideo() && videoCodec == 7;
						sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream , amfVidObj, chunkWorkBuffer, chunkSize, cursor, dropFrame);
						fSize += sent;
						playlistWriteResults.incVideoPackets();
						
						// the last video sample is followed by an empty copy of itself
						if (videoSampleCount > 0 && fpos == (videoSampleCount-1))
						{
							fSize += directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream , amfVidObj, chunkWorkBuffer, chunkSize, cursor, true);
							playlistWriteResults.incVideoPackets();
						}
						
						doVideoSent = true;
							
						totals[2] += sent;
						totals[3]++;
						break;
					}
					
					if (skipFrame == false)
					{
						totals[6] += (long)chunkHeaderValues[1];
						totals[7]++;
					}
					break;
				}

				case 8:
				{
					// Audio is dropped entirely when the client refuses it or the write control
					// skips or filters audio.
					if (!stream.isReceiveAudio() || playlistWriteControl.isSkipAudio() || playlistWriteControl.isAudioFilter())
						break;
					
					boolean sendAbs = playlistCursor.isSendAbsAudioTC();

					if (playlistCursor.isSendAbsAudioTC())
					{
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
						if (chunkHeaderValues[2] < 0)
						{
							break;
						}
						playlistCursor.setSendAbsAudioTC(false);
					}
					else
					{
						chunkHeaderValues[2] = (int)((tcval - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
					}
					
					if (chunkHeaderValues[2] >= 0)
					{
						if (forceZero)
							chunkHeaderValues[2] = 0;

						if (fposSampleDesc != playlistCursor.getAudioSampleDesc())
						{
							byte[] codecConfig = this.getAudioCodecConfig(fposSampleDesc);
							if (!playlistCursor.compareAndSetAudioCodecConfig(codecConfig) && sendAudioTrakData(chunkHeaderValues[2], sendAbs, stream, ostream, amfAudObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero, codecConfig) > 0)
							{
								sendAbs = false;
								chunkHeaderValues[2] = 0;
							}
							playlistCursor.setAudioSampleDesc(fposSampleDesc);
						}
						
						playlistCursor.setLastAudioTC(tcval);
						playlistCursor.incAudioPacketCount();

						sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream , amfAudObj, chunkWorkBuffer, chunkSize, cursor, false);
						
						fSize += sent;
						playlistWriteResults.incAudioPackets();
	
						totals[0] += sent;
						totals[1]++;
					}
					break;
				}

				case 0x12:
				case 0x0f:
				{
					// the onMetaData sample is already part of the metadata
					if (onMetadataSample >= 0 && fpos == onMetadataSample)
						break;

					// Data uses its own broadcast timecode base, separate from audio and video.
					boolean sendAbs = playlistCursor.isSendAbsBroadcastTC();

					if (playlistCursor.isSendAbsBroadcastTC())
					{
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
						if (chunkHeaderValues[2] < 0)
						{
							break;
						}
						playlistCursor.setSendAbsBroadcastTC(false);
					}
					else
					{
						chunkHeaderValues[2] = (int)((tcval - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
					}

					playlistCursor.setLastBroadcastTC(tcval);

					playlistCursor.incDataPacketCount();
					
					if (forceZero)
						chunkHeaderValues[2] = 0;
					
					sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream, amfDataObj, chunkWorkBuffer, chunkSize, cursor, false);
					fSize += sent;
					
					totals[4] += sent;
					totals[5]++;
					break;
				}
				}
				
				// The last timecode is reported even for skipped samples, because the cursor moves
				// past them too.
				playlistWriteResults.setLastTC(tcval);
				packetCount++;

				cursor.moveNextSample();
				
				// without a max timecode stop after a video frame or 20 packets
				if (maxTC == 0)
				{
					if (doVideoSent || packetCount > 20)
						break;
				}
				else if (tcval >= maxTC)
				{
					break;
				}
			}
		}
		
		playlistWriteResults.setTotalSize(fSize);
		
		return fSize;
	}
	
	/**
	 * Trick-play writer that moves the cursor forward or backward and writes only key frames, with
	 * timecodes compressed by the speed multiplier; audio is not written. Data samples are always
	 * sent absolute after calcTCAdj. It stops after a video frame when there is no max timecode;
	 * otherwise it stops once the adjusted time reaches the max.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream ostream, AMFObj amfAudObj, AMFObj amfVidObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, FastPlaySettings fastPlaySettings, boolean forceZero)
	{
		int fSize = 0;

		double playSpeed = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long fastFrameDur = Math.round(1000.0 / fastPlaySettings.getFps());
		long fastStartTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);
		
		// Backward play clears both frame permission flags; forward play sets them frame by frame
		// below.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean doVideoSent = false;
		
		long maxTC = playlistWriteControl.getMaxTC();
		
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() == true)
					break;

				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}

				long pos = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int)pos;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long fpos = cursor.getSample();
				long fposSampleDesc = getSampleDesc(cursor, fpos, chunkHeaderValues[0]);

				long tcval = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && tcval >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
				case 9:
				{
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
					if (playlistCursor.isWaitForKeyFrame())
					{
						if (frameType != 1)
							break;
						playlistCursor.setWaitForKeyFrame(false);
					}
					
					boolean doSend = true;
					boolean isAbsFrame = playlistCursor.isSendAbsVideoTC();
					boolean sendAbs = playlistCursor.isSendAbsVideoTC();
					// The first frame after a reset is sent absolute and starts the fast timeline
					// at its own time.
					if (isAbsFrame)
					{
						long timeTC = playlistCursor.getForceVideoTC();
						if (timeTC >= 0)
						{
							chunkHeaderValues[2] = (int)(timeTC+playlistCursor.getStartTCOffset());
							tcval = timeTC;
						}
						else
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
						}
						
						if (chunkHeaderValues[2] < 0)
							break;
						playlistCursor.setForceVideoTC(-1);
						playlistCursor.setSendAbsVideoTC(false);
						playlistCursor.setLastVideoFastTC(tcval);
					}
					else
					{
						// only key frames are sent, with timecodes scaled by the play speed
						long lastTC3 = playlistCursor.getLastVideoFastTC() - fastStartTC;
						// Scaled time is the distance from fastStartTC divided by the speed, minus
						// what was already emitted. Start 10000, sample 14000 and speed 4 give
						// 1000. With a last fast time of 10500, meaning 500 emitted, the delta is
						// 500 and the last fast time becomes 11000.
						long ntc = Math.round(Math.abs(fastStartTC - tcval) / playSpeed) - lastTC3;
						
						// Frames that are not key frames are dropped in fast play.
						doSend = (frameType == 1);
						if (doSend)
						{
							chunkHeaderValues[2] = (int)(ntc & 0xFFFFFFFFL);
							playlistCursor.incLastVideoFastTC(ntc);
						}
					}

					if (doSend)
					{
						if (forceZero)
							chunkHeaderValues[2] = 0;
						
						if (fposSampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] codecConfig = this.getVideoCodecConfig(fposSampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig) && sendVideoTrakData(chunkHeaderValues[2], sendAbs, stream, ostream, amfVidObj, playlistCursor, playlistWriteControl, playlistWriteResults, totals, forceZero, codecConfig) > 0)
							{
								sendAbs = false;
								chunkHeaderValues[2] = 0;
							}
							playlistCursor.setVideoSampleDesc(fposSampleDesc);
						}
						
						playlistCursor.setLastVideoTC(tcval);
						
						playlistCursor.incVideoPacketCount();
				
						int sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream , amfVidObj, chunkWorkBuffer, chunkSize, cursor, false);
						fSize += sent;							
						doVideoSent = true;
							
						totals[2] += sent;
						totals[3]++;
						
						playlistWriteResults.incVideoPackets();
						
						// Going forward, setVideoCanPFrame and, for key frames, setVideoCanDFrame
						// record whether the last frame was sent.
						if (direction > 0)
						{
							playlistCursor.setVideoCanPFrame(true);
							if (frameType == 1)
								playlistCursor.setVideoCanDFrame(true);
						}
						break;
					}
					
					if (direction > 0)
					{
						playlistCursor.setVideoCanPFrame(false);
						if (frameType == 1)
							playlistCursor.setVideoCanDFrame(false);
					}
					break;
				}
					
				case 18:
				case 15:
				{
					if (onMetadataSample >= 0 && fpos == onMetadataSample)
						break;
					
					boolean sendAbs = true;
					
					// Data always goes absolute: the unsigned sample time plus the start offset,
					// skipped when negative, then mapped through calcTCAdj.
					long dataTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
					if (dataTC < 0)
						break;
					
					chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);
					
					if (forceZero)
						chunkHeaderValues[2] = 0;

					int sent = directOutput(chunkHeaderValues, fpos, sendAbs, stream.getSrc(), ostream, amfDataObj, chunkWorkBuffer, chunkSize, cursor, false);
					fSize += sent;
					
					playlistCursor.setLastBroadcastTC(tcval);

					playlistCursor.incDataPacketCount();
					
					totals[4] += sent;
					totals[5]++;
					break;
				}
				}
				
				playlistWriteResults.setLastTC(tcval);
				
				// The cursor moves in the play direction after every sample, whether sent or not.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				if (doVideoSent && (maxTC == 0 || playlistCursor.calcTCAdj(tcval) >= maxTC))
					break;
			}
		}

		playlistWriteResults.setTotalSize(fSize);
		
		return fSize;
	}
	
	/**
	 * Overload that adds no composition time offset.
	 */
	protected int directOutput(int[] ar, long pos, boolean isTCAbs, int src, OutputStream ostream, AMFObj amfObj, byte[] wbuf, int chunkSize, H264Cursor cursor, boolean isFrameDrop)
	{
		return directOutput(ar, pos, isTCAbs, src, ostream, amfObj, wbuf, chunkSize, cursor, isFrameDrop, 0);
	}
	
	/**
	 * Writes one sample as a message. It takes the sample bytes from the read-ahead data and puts
	 * the FLV tag header bytes before audio or video. For protocol 4 it emits a WOWZ session
	 * frame; otherwise it emits RTMP chunks of at most chunkSize bytes. Returns bytes written
	 * including headers. Write errors are logged at most every 3 seconds, and a failed slice's
	 * bytes still count in the return value.
	 */
	protected int directOutput(int[] ar, long pos, boolean isTCAbs, int src, OutputStream ostream, AMFObj amfObj, byte[] wbuf, int chunkSize, H264Cursor cursor, boolean isFrameDrop, long cTOffset)
	{
		int send = 0;

		try
		{
			// ar[2] is read as unsigned so that timecodes of 2^31 ms and above stay positive.
			long tcval = ar[2] & 0xFFFFFFFFL;
			int type = ar[0];
			int size = 0;
			
			int offset2 = 0;
			
			byte[] buf2 = null;
			
			// Without a read-ahead packet the payload stays empty and only the header bytes go
			// out.
			H264ReadAheadPacket rd = getReadAheadPacket(type, pos);
			if (rd != null)
			{
				buf2 = rd.getBuffer();
				offset2 = rd.getBufferOffet();
				int rdSize = (int)rd.getSize();
				
				// data payloads starting with a zero byte are sent as type 0x0f
				if (rdSize > 0 && (type == 0x12 || type == 0x0f) && buf2[offset2] == 0)
				{
					type = 0x0f;
				}

				size = rdSize;
			}	
			
			if (isFrameDrop)
				size = 0;
			
			// The payload size is written back to ar[1] for the caller's accounting.
			ar[1] = size;
				
			// audio and video payloads get their tag header bytes prepended
			int opOffset = 0;
			// Audio gets audioExtraSize bytes, the tag byte and for AAC the packet type. Video
			// gets 5 bytes: the tag byte, the packet type and a 24-bit composition time.
			if (type == 0x08)
				opOffset = audioExtraSize;
			else if (type == 0x09)
				opOffset = 5;
			
			int totalSize = size+opOffset;
			
			int prot = IFasterByteArrayOutputStream.getProtocol(ostream);
			
			int cid = amfObj.getId();
			
			boolean isNew = amfObj.isNew(); 
			// The message is sent absolute if the caller asks for it or the channel object has not
			// sent before; the channel is then marked as used.
			boolean dirTCAbs = isNew | isTCAbs;
			
			boolean tcHack = false;
			
			amfObj.setNew(false);			
			
			// For protocol 4 the header is wrapped in a WOWZSession frame. The AMFObj still
			// records size, type, timecode and source for later headers.
			if (prot == 4)
			{
				WOWZSession wOb = IFasterByteArrayOutputStream.getWOWZSession(ostream);
				
				WOWZHeader wInfo = new WOWZHeader();
				
				wInfo.cid = cid;
				wInfo.timecode = tcval;
				wInfo.isTimecodeAbs = dirTCAbs;
				wInfo.size = totalSize;
				wInfo.type = type;
				wInfo.src = src;
				wInfo.updateFlags();
				
				amfObj.setSize(totalSize);
				amfObj.setType(type);
				amfObj.setTimecode(tcval);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				send += wOb.sendStart(ostream);
				send += wOb.writeHeader(ostream, wInfo);
				
				// The payload is written in chunkSize slices without per-slice headers. The tag
				// header goes with the first slice, which therefore carries opOffset fewer payload
				// bytes.
				if (totalSize > 0)
				{
					int remain = totalSize;
					int sentRun = 0;
					boolean fixHead = true;
					
					do
					{
						int bWrite = chunkSize;
						if (bWrite > (remain - sentRun))
							bWrite = (remain - sentRun);
						try
						{
							if (opOffset > 0 && fixHead)
							{
								// The tag header is the first tag byte followed by packet type 1,
								// raw data.
								wbuf[0] = getFirstByte(cursor);
								wbuf[1] = (byte)0x01;
								
								if (opOffset >= 5 && cursor.getCurrentType() == 9)
								{
									// The composition time is the sample's CTTS in milliseconds
									// plus cTOffset, written as 24 bits big-endian.
									int cts = (int)(cursor.getCTTSMillis()+cTOffset);
									
									wbuf[2] = (byte)((cts >> 16) & 0xFF); 							
									wbuf[3] = (byte)((cts >> 8) & 0xFF); 							
									wbuf[4] = (byte)((cts) & 0xFF);								
								}

								ostream.write(wbuf, 0, opOffset);
							}
							if (buf2 != null)
							{
								int bWriteSize = fixHead ? bWrite - opOffset : bWrite;
								
								ostream.write(buf2, offset2, bWriteSize);
								offset2 += bWriteSize;
							}
							fixHead = false;
						}
						catch(Exception ee)
						{
							long ctr = System.currentTimeMillis(); 
							if (reportDirectOutputError < 0 || (ctr - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(33 + 61, "")+getContextStr()+JSON.concat("", 60 + 16)+ee.toString());
								ee.printStackTrace();
								reportDirectOutputError = ctr;
							}
						}
						send += bWrite;
						sentRun += bWrite;
					}
					while (sentRun != remain);
				}
				send += wOb.sendStop(ostream);
			}
			else
			{
				// RTMP path. It builds the chunk header in wbuf: basic header byte, 3-byte
				// timestamp, 3-byte length, type byte, and a 4-byte little-endian source when
				// needed.
				int hSize = 0;
				
				wbuf[0] = (byte)(cid & 0xFF);
				
				// timecodes of 0xFFFFFF and up use the extended timestamp field
				if (tcval >= 0xFFFFFF)
				{
					wbuf[1] = (byte)0xFF;
					wbuf[2] = (byte)0xFF;
					wbuf[3] = (byte)0xFF;
					// With the marker set, the real 32-bit time follows the header and each
					// continuation header.
					tcHack = true;
				}
				else
				{
					wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
					wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
					wbuf[3] = (byte)((tcval) & 0xFF);								
				}

				wbuf[4] = (byte)((totalSize >> 16) & 0xFF); 							
				wbuf[5] = (byte)((totalSize >> 8) & 0xFF); 							
				wbuf[6] = (byte)((totalSize) & 0xFF); 							
				
				wbuf[7] = (byte) type;
				
				hSize += 8;
				
				amfObj.setSize(totalSize);
				amfObj.setType(type);
				amfObj.setTimecode(tcval);

				// The 12-byte form with the source is used for absolute messages or when the
				// source has changed. Otherwise the 8-byte form reuses the previous source.
				if (dirTCAbs || amfObj.getSrc() != src)
				{
					wbuf[8] = (byte)((src) & 0xFF);
					wbuf[9] = (byte)((src >> 8) & 0xFF); 	
					wbuf[10] = (byte)((src >> 16) & 0xFF); 	
					wbuf[11] = (byte)((src >> 24) & 0xFF); 	
				
					hSize += 4;
					
					amfObj.setSrc(src);
				}
	
				// check for extended chunk id
				if (cid >= 64)
				{
					// Chunk ids of 64 and up are sent as cid minus 64 in one extra byte, or in two
					// little-endian bytes when above 255. For example, cid 70 writes 6. The rest
					// of the header then starts from index 1 of wbuf.
					int chunkId = cid-64; 										
					int fidSize = chunkId > 0xFF ? 3 : 2;
					byte fid[] = new byte[fidSize];
					if (hSize < 12)
						fid[0] = (byte)(0x40+(fidSize-2));
					fid[1] = (byte)(chunkId & 0xFF); 							
					if (fidSize == 3)
						fid[2] = (byte)((chunkId >> 8) & 0xFF); 							
					ostream.write(fid, 0, fidSize);
					ostream.write(wbuf, 1, hSize-1);
					send += hSize+1;					
				}
				else
				{
					// 0x40 marks the 8-byte header format; the 12-byte form keeps format bits 0.
					if (hSize < 12)
						wbuf[0] |= 0x40;
					ostream.write(wbuf, 0, hSize);
					send += hSize;					
				}
				
				if (tcHack)
				{
					wbuf[0] = (byte)((tcval >> 24) & 0xFF); 							
					wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
					wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
					wbuf[3] = (byte)((tcval) & 0xFF);								
					
					ostream.write(wbuf, 0, 4);
					send += 4;
				}

				boolean fixHead = true;
				
				// For example, a 300-byte message with chunk size 128 goes out as 128, 128 and 44
				// bytes. A continuation header with format bits 0xC0 comes before the second and
				// third slices, plus the 4-byte extended time when in use.
				if (totalSize > 0)
				{ 
					int remain = totalSize; 
					int fSize = 0;
					
					do
					{
						// continuation chunk header
						if (fSize > 0)
						{
							if (cid >= 64)
							{
								int chunkId = cid-64;
										
								int fidSize = chunkId > 0xFF ? 3 : 2;
								
								wbuf[0] = (byte)(0xC0+(fidSize-2));
								wbuf[1] = (byte)(chunkId & 0xFF); 							
								if (fidSize == 3)
									wbuf[2] = (byte)((chunkId >> 8) & 0xFF); 							
								ostream.write(wbuf, 0, fidSize);
								
								send += fidSize;					
							}
							else
							{
								wbuf[0] = (byte)((cid & 0xFF) | 0xC0);
								ostream.write(wbuf, 0, 1);
								send++;
							}
							
							if (tcHack)
							{
								wbuf[0] = (byte)((tcval >> 24) & 0xFF); 							
								wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
								wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
								wbuf[3] = (byte)((tcval) & 0xFF);								
								
								ostream.write(wbuf, 0, 4);
								send += 4;
							}
						}
						
						int bWrite = chunkSize;
						if (bWrite > (remain - fSize))
							bWrite = (remain - fSize);
						
						try
						{
							if (opOffset > 0 && fixHead)
							{
								wbuf[0] = getFirstByte(cursor);
								wbuf[1] = (byte)0x01;
								
								if (opOffset >= 5 && cursor.getCurrentType() == 9)
								{
									int cts = (int)(cursor.getCTTSMillis()+cTOffset);
									
									wbuf[2] = (byte)((cts >> 16) & 0xFF); 							
									wbuf[3] = (byte)((cts >> 8) & 0xFF); 							
									wbuf[4] = (byte)((cts) & 0xFF);
								}
							
								ostream.write(wbuf, 0, opOffset);
							}
							if (buf2 != null)
							{
								int bWriteSize = fixHead ? bWrite - opOffset : bWrite;
								
								ostream.write(buf2, offset2, bWriteSize);
								offset2 += bWriteSize;
							}
							fixHead = false;
						}
						catch(Exception ee)
						{
							long ctr = System.currentTimeMillis(); 
							if (reportDirectOutputError < 0 || (ctr - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(-26 - -58, "")+getContextStr()+JSON.concat("", 669 / 124)+ee.toString());
								ee.printStackTrace();
								reportDirectOutputError = ctr;
							}
						}
						send += bWrite;
						fSize += bWrite;
					}
					while (fSize != remain);
				}
			}
		}
		catch(Exception e)
		{
			long ctr = System.currentTimeMillis(); 
			if (reportDirectOutputError < 0 || (ctr - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(41 * 39, "")+getContextStr()+Base64.endsWith(23 * 21, "")+e.toString());
				e.printStackTrace();
				reportDirectOutputError = ctr;
			}
		}
		
		return send;
	}

	/**
	 * Frames a ready-made payload the same way directOutput does, with size from ar[1] and type
	 * from ar[0]. No tag header is added, so buf must already hold the complete message body.
	 */
	protected int directOutputBuf(int[] ar, boolean isTCAbs, int src, OutputStream ostream, AMFObj amfObj, byte[] wbuf, int chunkSize, byte[] buf)
	{
		int send = 0;

		try
		{
			long tcval = ar[2] & 0xFFFFFFFFL;
			
			int fSize = ar[1];
			int type = ar[0];
			
			int prot = IFasterByteArrayOutputStream.getProtocol(ostream);
			
			int cid = amfObj.getId();
			boolean isNew = amfObj.isNew(); 
			boolean dirTCAbs = isNew | isTCAbs;
			
			boolean tcHack = false;
			
			amfObj.setNew(false);			
			
			if (prot == 4)
			{
				WOWZSession wOb = IFasterByteArrayOutputStream.getWOWZSession(ostream);
				
				WOWZHeader wInfo = new WOWZHeader();
				
				wInfo.cid = cid;
				wInfo.timecode = tcval;
				wInfo.isTimecodeAbs = dirTCAbs;
				wInfo.size = fSize;
				wInfo.type = type;
				wInfo.src = src;
				wInfo.updateFlags();
				
				amfObj.setSize(fSize);
				amfObj.setType(type);
				amfObj.setTimecode(tcval);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);

				send += wOb.sendStart(ostream);
				send += wOb.writeHeader(ostream, wInfo);
				
				if (fSize > 0)
				{
					ostream.write(buf, 0, fSize);
					send += fSize;
				}
				send += wOb.sendStop(ostream);
			}
			else
			{
				int hSize = 0;
				
				wbuf[0] = (byte)(cid & 0xFF);
				
				// timecodes of 0xFFFFFF and up use the extended timestamp field
				if (tcval >= 0xFFFFFF)
				{
					wbuf[1] = (byte)0xFF;
					wbuf[2] = (byte)0xFF;
					wbuf[3] = (byte)0xFF;
					tcHack = true;
				}
				else
				{
					wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
					wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
					wbuf[3] = (byte)((tcval) & 0xFF);								
				}

				wbuf[4] = (byte)((fSize >> 16) & 0xFF); 							
				wbuf[5] = (byte)((fSize >> 8) & 0xFF); 							
				wbuf[6] = (byte)((fSize) & 0xFF); 							
				
				wbuf[7] = (byte) type;
				
				hSize += 8;
				
				amfObj.setSize(fSize);
				amfObj.setType(type);
				amfObj.setTimecode(tcval);
				
				if (dirTCAbs || amfObj.getSrc() != src)
				{
					wbuf[8] = (byte)((src) & 0xFF);
					wbuf[9] = (byte)((src >> 8) & 0xFF); 	
					wbuf[10] = (byte)((src >> 16) & 0xFF); 	
					wbuf[11] = (byte)((src >> 24) & 0xFF); 	
				
					hSize += 4;
					amfObj.setSrc(src);
				}
	
				// check for extended chunk id
				if (cid >= 64)
				{
					int chunkId = cid-64; 										
					int fidSize = chunkId > 0xFF ? 3 : 2;
					byte fid[] = new byte[fidSize];
					if (hSize < 12)
						fid[0] = (byte)(0x40+(fidSize-2));
					fid[1] = (byte)(chunkId & 0xFF); 							
					if (fidSize == 3)
						fid[2] = (byte)((chunkId >> 8) & 0xFF); 							
					ostream.write(fid, 0, fidSize);
					ostream.write(wbuf, 1, hSize-1);
					send += hSize+1;					
				}
				else
				{
					if (hSize < 12)
						wbuf[0] |= 0x40;
					ostream.write(wbuf, 0, hSize);
					send += hSize;					
				}
				
				if (tcHack)
				{
					wbuf[0] = (byte)((tcval >> 24) & 0xFF); 							
					wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
					wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
					wbuf[3] = (byte)((tcval) & 0xFF);								
					
					ostream.write(wbuf, 0, 4);
					send += 4;
				}

				if (fSize > 0)
				{ 
					int remain = fSize; 
					int sentRun = 0;
					
					do
					{
						// continuation chunk header
						if (sentRun > 0)
						{
							if (cid >= 64)
							{
								int chunkId = cid-64;
										
								int fidSize = chunkId > 0xFF ? 3 : 2;
								
								wbuf[0] = (byte)(0xC0+(fidSize-2));
								wbuf[1] = (byte)(chunkId & 0xFF); 							
								if (fidSize == 3)
									wbuf[2] = (byte)((chunkId >> 8) & 0xFF); 							
								ostream.write(wbuf, 0, fidSize);
								
								send += fidSize;					
							}
							else
							{
								wbuf[0] = (byte)((cid & 0xFF) | 0xC0);
								ostream.write(wbuf, 0, 1);
								send++;
							}
							
							if (tcHack)
							{
								wbuf[0] = (byte)((tcval >> 24) & 0xFF); 							
								wbuf[1] = (byte)((tcval >> 16) & 0xFF); 							
								wbuf[2] = (byte)((tcval >> 8) & 0xFF); 							
								wbuf[3] = (byte)((tcval) & 0xFF);								
								
								ostream.write(wbuf, 0, 4);
								send += 4;
							}
						}
						
						int bWrite = chunkSize;
						if (bWrite > (remain - sentRun))
							bWrite = (remain - sentRun);
						
						try
						{
							// Each slice is taken from buf at the running offset.
							ostream.write(buf, sentRun, bWrite);
						}
						catch(Exception ee)
						{
							long ctr = System.currentTimeMillis(); 
							if (reportDirectOutputError < 0 || (ctr - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith(251 / 63, "")+getContextStr()+JSON.concat("", -45 - -59)+ee.toString());
								reportDirectOutputError = ctr;
							}
						}
						send += bWrite;
						sentRun += bWrite;
					}
					while (sentRun != remain);
				}
			}
		}
		catch(Exception e)
		{
			long ctr = System.currentTimeMillis(); 
			if (reportDirectOutputError < 0 || (ctr - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.concat("", 34 + 20)+getContextStr()+Base64.endsWith(788 / 236, "")+e.toString());
				e.printStackTrace();
				reportDirectOutputError = ctr;
			}
		}
		
		return send;
	}

	
	
	/**
	 * Walks every sample with a fresh cursor of type 1 and logs each size that is zero or less, or
	 * not below fragSize. Then it logs a count. The playback cursor is untouched, and the reader
	 * must be open.
	 */
	public void debugPackets(int fragSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
		QTAtomtrak vtrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak atrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dtrak = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(vtrak, atrak, dtrak, 1); 
		
		int totalCnt = 0;
		while (true)
		{
			int dataSize = (int)cursor.getSize();
			cursor.getTimeMillis();
			
			// report packets that are empty or do not fit the fragment size
			if (dataSize <= 0 || dataSize >= fragSize)
			{
				logger.info(JSON.concat("", -9 - -3)+dataSize+""+fragSize);
			}
			
			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(JSON.concat("", -62 - 63)+(totalCnt));
				return;
			}
			totalCnt++;
		}
		
	}
	
	/**
	 * Builds the next read-ahead request. The read-ahead cursor is placed at the end of the
	 * previous request, or at the playback cursor when last is null. Sample locations are
	 * collected until more than readAheadSize bytes or the end, and the request is submitted to
	 * the vhost IO scheduler. Returns null when the read-ahead cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest last)
	{
		H264ReadAheadRequest payload = null;
	    QTAtommoov moovAtm = container.getMoovAtom();
	    QTAtomtrak vtrk = moovAtm.getVideoTrack(trackIndexVideo);
	    QTAtomtrak atrk = moovAtm.getAudioTrack(trackIndexAudio);
	    QTAtomtrak dtrk = moovAtm.getDataTrack(trackIndexData);
	    if (cursorReadAhead == null)
	    {
	    	// The read-ahead cursor is created on first use and matches the playback cursor's
	    	// kind. With a caption provider it also becomes the data converter for requests built
	    	// from now on.
	    	if(captionProvider == null)
		    	cursorReadAhead = new H264Cursor(vtrk, atrk, dtrk);
		    else
		    {
		    	cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, vtrk, atrk);
		        dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
		    }
	    }
	    if (last != null)
	    	cursorReadAhead.setCurrentPosition(last.getCursorPosition());
	    else
	    	cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
	    
		if (cursorReadAhead.isAtEnd() == false)
	    {
	    	// A recycled request keeps the data track and converter it was first built with.
	    	if (readAheadCache.size() > 0)
	    	{
	    		payload = readAheadCache.remove(0);
	    		payload.clear();
	    	}
	    	else
	    	{
	    		payload = new H264ReadAheadRequest();
		    	payload.setDataTrack(dtrk);
		    	payload.setDataDataToAMFHandler(dataDataToAMFHandler);
	    	}
	    	
	    	payload.setFileStream(videoFileStream);
	    	payload.setReadAheadTrigger(readAheadTrigger);
	    	
	    	// collect samples until the read ahead size is exceeded
			long totalSize = 0;
	    	while (true)
	    	{
	    		long dataSize = cursorReadAhead.getSize();
	    		int dataType = cursorReadAhead.getCurrentType();
	    		long samplePos = cursorReadAhead.getSample();
	    		
	    		long dataSampleDesc = cursorReadAhead.getSampleDesc();
	    		
	    		payload.addPacket(dataType, samplePos, cursorReadAhead.getFileLoc(), dataSize, dataSampleDesc);
	    		
	    		totalSize += dataSize;

	    		cursorReadAhead.moveNextSample();
		    	
		    	// For example, with a 65536-byte budget, samples of 30000, 30000 and 10000 bytes
		    	// make one request of 70000 bytes.
		    	if (totalSize > readAheadSize || cursorReadAhead.isAtEnd())
		    		break;
	    	}
	    	if (payload != null)
	    	{
	    		// The stored end position lets the following request continue where this one
	    		// stopped.
	    		payload.setCursorPosition(cursorReadAhead.getCurrentPosition());
	    		
	    		if (stream != null)
	    		{
	    			// Reading runs on the scheduler, and consumers call waitForComplete before
	    			// using the packets.
	    			stream.getStreams().getVHost().getIOScheduler().executeRaw(payload);
	    		}
	    	}
	    }
		
		return payload;
	}
	
	/**
	 * Finds the buffered bytes for the sample of this type and number, blocking until the request
	 * holding it has finished reading. It tries the current request, then the prefetched one, then
	 * a fresh request started at the playback cursor. Requests passed over are dropped, or cached
	 * when cacheReadAhead is set. Returns null if even the fresh request lacks the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long pos)
	{
		H264ReadAheadPacket payload = null;

		synchronized(readAheadLock)
		{
			lookup:
			{
				// try the current request first
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					payload = currReadAhead.getReadAheadPacket(type, pos);
					if (payload != null)
						break lookup;
					
					// not in the current request, release it
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
				
				// move on to the prefetched request
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					payload = currReadAhead.getReadAheadPacket(type, pos);
					if (payload != null)
						break lookup;
					
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
				
				// start a new read ahead at the current cursor position
				currReadAhead = tiggerNextReadAhead(null);
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					
					payload = currReadAhead.getReadAheadPacket(type, pos);
					if (payload == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// prefetch the next request once the trigger point is passed
			if (payload != null && nextReadAhead == null && payload.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		
		return payload;
	}

	// write to packet data list instead of ios
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistWriteResults, long[] totals, FastPlaySettings fastPlaySettings)
	{
		// Works like the stream writer, but each sample becomes an AMFPacket carrying its absolute
		// timecode, and no relative timecode is worked out. Codec config packets are added when
		// the sample description changes. It stops after a video frame or more than 20 packets, or
		// at the max timecode.
		int fSize = 0;
		
		boolean videoSent = false;
		
		int packetCount = 0;
		
		long maxTC = playlistWriteControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() == true)
					break;

				// A reader that was never opened, or has been closed, ends the call with no
				// packets.
				if (cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					playlistWriteResults.setHitEnd(true);
					break;
				}
	
				long pos = cursor.getTimeMillis();
				
				AMFPacket pckt = null;

				chunkHeaderValues[2] = (int)pos;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long fpos = cursor.getSample();
				long fposSampleDesc = getSampleDesc(cursor, fpos, chunkHeaderValues[0]);

				long tcval = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && tcval >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
				case 9:
					if (stream.isReceiveVideo())
					{
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							playlistCursor.setWaitForKeyFrame(false);
						}

						boolean skipFrame = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
						
						if (skipFrame)
						{
							// The sample description is recorded only after a new config packet is
							// built, so a config that matches or fails to build is looked up again
							// on the next frame.
							if (fposSampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] codecConfig = this.getVideoCodecConfig(fposSampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(codecConfig))
								{
									AMFPacket pcktVC = this.createVideoCodecPacket(chunkHeaderValues[2], codecConfig);
									if (pcktVC != null)
									{
										pcktVC.setAbsTimecode(tcval);
										packetList.add(pcktVC);
										packetCount++;
										fSize += pcktVC.getSize();
										playlistWriteResults.incVideoPackets();
										
										totals[2] += pcktVC.getSize();
										totals[3]++;
										playlistCursor.setVideoSampleDesc(fposSampleDesc);
									}
								}
							}
							
							playlistCursor.setLastVideoTC(tcval);
							
							playlistCursor.incVideoPacketCount();
				
							pckt = getFramePacket(chunkHeaderValues, fpos);
							
							if (pckt != null)
							{
								pckt.setAbsTimecode(tcval);
								packetList.add(pckt);
								packetCount++;
								fSize += pckt.getSize();
								playlistWriteResults.incVideoPackets();
								
								totals[2] += pckt.getSize();
								totals[3]++;
								
								videoSent = true;
							}
						}
						else
						{
							totals[6] += (long)chunkHeaderValues[1];
							totals[7]++;
						}
					}
					break;

				case 8:
					if (stream.isReceiveAudio())
					{
						if (playlistWriteControl.isSkipAudio()||playlistWriteControl.isAudioFilter())
							break;

						playlistCursor.setLastAudioTC(tcval);

						playlistCursor.incAudioPacketCount();

						// Audio config packets are built only for AAC.
						if (audioCodec == 10 && fposSampleDesc != playlistCursor.getAudioSampleDesc())
						{
							byte[] codecConfig = this.getAudioCodecConfig(fposSampleDesc);
							if (!playlistCursor.compareAndSetAudioCodecConfig(codecConfig))
							{
								AMFPacket pcktAC = this.createAudioCodecPacket(chunkHeaderValues[2], codecConfig);
								if (pcktAC != null)
								{
									pcktAC.setAbsTimecode(tcval);
									packetList.add(pcktAC);
									packetCount++;
									fSize += pcktAC.getSize();
									
									totals[0] += pcktAC.getSize();
									totals[1]++;
									playlistCursor.setAudioSampleDesc(fposSampleDesc);
								}
							}
						}

						pckt = getFramePacket(chunkHeaderValues, fpos);
						
						if (pckt != null)
						{
							pckt.setAbsTimecode(tcval);
							packetList.add(pckt);
							packetCount++;
							fSize += pckt.getSize();
							playlistWriteResults.incAudioPackets();
							videoSent = false;
							
							totals[0] += pckt.getSize();
							totals[1]++;
						}
					}
					break;

				case 0x12:
				case 0x0f:
					
					if (onMetadataSample >= 0 && fpos == onMetadataSample)
						break;

					{
						playlistCursor.incDataPacketCount();
						
						pckt = getFramePacket(chunkHeaderValues, fpos);
						
						if (pckt != null)
						{
							pckt.setAbsTimecode(tcval);
							packetList.add(pckt);
							packetCount++;
							fSize += pckt.getSize();
							playlistWriteResults.incDataPackets();
							videoSent = false;
							
							totals[4] += pckt.getSize();
							totals[5]++;
						}
					}
					break;
				}
				
				playlistWriteResults.setLastTC(tcval);

				cursor.moveNextSample();
				
				// without a max timecode stop after a video frame or 20 packets
				if (maxTC == 0)
				{
					if (videoSent || packetCount > 20)
						break;
				}
				else if (tcval >= maxTC)
				{
					break;
				}
			}

		}
		
		playlistWriteResults.setTotalSize(fSize);
		
		return fSize;
	}

	/**
	 * Builds a type-9 packet that holds the AVC sequence header bytes (0x17, packet type 0, zero
	 * composition time) followed by the config. A null config gives null.
	 */
	private final AMFPacket createVideoCodecPacket(int fposTC, byte[] codecConfig)
	{
		AMFPacket pcktVC = null;
		if (codecConfig != null)
		{
			pcktVC = new AMFPacket(9, 0, codecConfig.length+5);
			byte[] buf = pcktVC.getData();
			buf[0] = (byte) 0x17; 							
			buf[1] = (byte)0x00; 							
			buf[2] = (byte)0x00; 							
			buf[3] = (byte)0x00; 							
			buf[4] = (byte)0x00;
			pcktVC.addDataEx(codecConfig, 0, 5, codecConfig.length);
		}
		return pcktVC;
	}
	
	/**
	 * Builds a type-8 packet holding 0xAF, packet type 0, then the AAC config. A null config gives
	 * null.
	 */
	private final AMFPacket createAudioCodecPacket(int fposTC, byte[] codecConfig)
	{
		AMFPacket pcktAC = null;
		if (codecConfig != null)
		{
			pcktAC = new AMFPacket(8, 0, codecConfig.length+2);
			byte[] buf = pcktAC.getData();
			buf[0] = (byte) 0xAF; 							
			buf[1] = (byte)0x00; 							
			pcktAC.addDataEx(codecConfig, 0, 2, codecConfig.length);
		}
		return pcktAC;
	}
			
	/**
	 * Builds a packet for one sample from its read-ahead bytes, with the tag header in front: 5
	 * bytes for video, audioExtraSize for audio, none for data. Returns null for empty or missing
	 * samples; errors are logged and also give null.
	 */
	protected AMFPacket getFramePacket(int[] ar, long pos)
	{
		AMFPacket pckt = null;
		
		try
		{
			int type = ar[0];
			
			int size = 0;
			
			H264ReadAheadPacket rd = getReadAheadPacket(type, pos);
			if (rd != null)
			{
				size = (int)rd.getSize();
			}	
			
			if (size > 0)
			{
				// number of tag header bytes placed before the payload
				int opOffset = 5;
				if (type == 0x08)
					opOffset = audioExtraSize;
				else if (type == 0x12 || type == 0x0f)
					opOffset = 0;
				
				pckt = new AMFPacket(ar[0], 0, size+opOffset);					
				byte[] buf = pckt.getData();
				
				// The first byte comes from the shared chunkHeaderValues, which the caller filled
				// in for this sample.
				buf[0] = (byte) chunkHeaderValues[3]; 							
				if (opOffset > 1)
					buf[1] = (byte)0x01;
				
				// The composition time here has no added offset, unlike the generated key frame
				// path.
				if (opOffset == 5)
				{
					int compositionTimeOffset = cursor.getCTTSMillis();
					buf[2] = (byte)((compositionTimeOffset >> 16) & 0xFF); 							
					buf[3] = (byte)((compositionTimeOffset >> 8) & 0xFF); 							
					buf[4] = (byte)((compositionTimeOffset) & 0xFF);								
				}
				
				byte[] buf2 = null;
				int boffset = 0;
				if (rd != null)
				{
					buf2 = rd.getBuffer();
					boffset = rd.boffset;
				}
				pckt.addDataEx(buf2, boffset, opOffset, size);
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.concat("", 830 / 130)+getContextStr()+JSON.concat("", 17 * 63)+e.toString());
			e.printStackTrace();
		}
		
		return pckt;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}
	
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}
	
	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}
	
	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}
	
	public int getTrackIndexData()
	{
		return trackIndexData;
	}
	
	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Returns 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		
		return count;
	}

	public int getTrackCountAudio()
	{
		int count = 0;
		
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();

		return count;
	}

	public int getTrackCountData()
	{
		int count = 0;
		
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		
		return count;
	}

	/**
	 * Returns an empty string while closed.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String languageStr = "";
		
		if (container != null)
		{
			languageStr = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		
		return languageStr;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String languageStr = "";
		
		if (container != null)
		{
			languageStr = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}
		
		return languageStr;
	}
	
	/**
	 * Looks up the track id by position among the data tracks. Returns -1 while closed or when
	 * there is no such track.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trkid = -1;
		
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
			{
				trkid = trak.getTkhdAtom().getTrackId();
			}
		}
		
		return trkid;
	}
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long trkid = -1;
		
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
			{
				trkid = trak.getTkhdAtom().getTrackId();
			}
		}
		
		return trkid;
	}
		
	/**
	 * Returns null while closed or when no track has that position.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trakAtom = null;
		
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		
		return trakAtom;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trakAtom = null;
		
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		
		return trakAtom;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trakAtom = null;
		
		if (container != null)
		{
			trakAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		
		return trakAtom;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trkid = -1;
		
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				trkid = trak.getTkhdAtom().getTrackId();
			}
		}
		
		return trkid;
	}

	/**
	 * Returns -1 while closed or when there is no such track.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long trkwidth = -1;
		
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				trkwidth = trak.getTkhdAtom().getTrackWidth();
			}
		}
		
		return trkwidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trkheight = -1;
		
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				trkheight = trak.getTkhdAtom().getTrackHeight();
			}
		}
		
		return trkheight;
	}
	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	/**
	 * Charset used by dataDataToAMF to decode text samples.
	 */
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Turns a text sample into a serialized AMF list for data tracks whose type is 2; other tracks
	 * give null. The list holds a name string and an object with an empty first field, the track
	 * index, the language and the decoded text. The text is decoded with trackDataCharSet, and an
	 * unknown charset leaves it empty.
	 */
	public byte[] dataDataToAMF(long relTC, QTAtomtrak atom, byte[] data, int offset, int size)
	{
		byte[] ao = null;
		AMFDataList list = null;
		
		QTAtomstbl rdr = (atom==null ? null : atom.getMdiaAtom().getMinfAtom().getStblAtom());
		if (rdr != null && rdr.getDataTrackType() == 2)
		{
			list = new AMFDataList();
			AMFDataObj obj = new AMFDataObj();
			list.add(new AMFDataItem(Base64.endsWith(71 + 89, "")));
			list.add(obj);
			
			String language = atom.getLanguageStr();
			obj.put(Base64.endsWith(-44 - -58, ""), new AMFDataItem(""));
			obj.put(JSON.concat("", -12 - 39), new AMFDataItem(atom.getTrackIndex()));
			obj.put(JSON.concat("", 71 - 35), new AMFDataItem(language));
			
			// the text sample starts with a 16-bit length
			if (size >= 2)
			{
				int sz = 0;
				int len = BufferUtils.byteArrayToInt(data, offset, 2);
				sz += 2;
				
				// The length must fit in the bytes that follow. With size 7 and length 5, bytes 2
				// to 6 are read; a length of 6 would be skipped and no text field added.
				if (len > 0 && len <= (size-sz))
				{
					String utf8Str = "";
					try
					{
						utf8Str = new String(data, offset+sz, len, trackDataCharSet);
					}
					catch(Exception e2)
					{
					}
					obj.put(JSON.concat("", 49 * 45), new AMFDataItem(utf8Str));
				}
			}
		}
		
		if (list != null)
		{
			ao = list.serialize(0);
		}

		return ao;
	}
	
	public int getCursorType()
	{
		return cursorType;
	}
	
	/**
	 * Takes effect at the next open, when the cursor is built.
	 */
	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}
	
	/**
	 * Requires an open reader. The index reader passed along is metaFileStream as open left it.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo info = null;
		
		QTAtommoov atmMOOV = container.getMoovAtom();
		if (atmMOOV != null)
		{
			QTAtomtrak atmTRAK = atmMOOV.getAudioTrack(trackIndex);
			if (atmTRAK != null)
			{
				info = atmTRAK.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		
		return info;
	}
	
	/**
	 * Requires an open reader. The index reader passed along is metaFileStream as open left it.
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo info = null;
		
		QTAtommoov atmMOOV = container.getMoovAtom();
		if (atmMOOV != null)
		{
			QTAtomtrak atmTRAK = atmMOOV.getVideoTrack(trackIndex);
			if (atmTRAK != null)
			{
				info = atmTRAK.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		
		return info;
	}

	/**
	 * Requires an open reader.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo info = null;
		
		QTAtommoov atmMOOV = container.getMoovAtom();
		if (atmMOOV != null)
		{
			info = container.getMoovAtom().getPlayReadyInfo();
		}
		
		return info;
	}

	/**
	 * Builds a request from two query parameters. The language value is lowercased and parsed into
	 * ids, and a parse failure leaves the language unset. The filename is copied when present, and
	 * missing parameters give an empty request.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryMap)
	{
		TimedTextRequest rslt = new TimedTextRequest();
		
		String captionLanguage = queryMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionLanguage))
		{
			captionLanguage = captionLanguage.toLowerCase();
			try
			{
				List ids = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguage);
				rslt.setLanguageURLRequestName(captionLanguageQueryParameter);
				rslt.setLanguageRequestStr(captionLanguage);
				rslt.setLanguageIDs(ids);
			}
			catch (Exception e)
			{
			}
		}
		String filenameRequest = queryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameRequest))
		{
			rslt.setFilenameQueryParam(captionFilenameQueryParameter);
			rslt.setFilename(filenameRequest);
		}
		
		return rslt;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}
}
