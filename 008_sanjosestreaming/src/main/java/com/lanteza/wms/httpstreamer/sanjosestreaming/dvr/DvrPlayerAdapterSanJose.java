/*
 * Turns stored DVR recordings into the parts of an HTTP streaming session: a text manifest (single
 * or multi-bitrate), a binary bootstrap box listing segments and fragments, and media chunks built
 * from recorded audio, video and data. Playlist methods get manifest entries from a store through
 * getEntries, convert request times to the store's time scale, and map the entries to shifted
 * entries before writing any output. convertDvrChunks parses recorded chunks into AMF packets,
 * puts codec-config packets first, sorts the rest by time and feeds each through addPacket,
 * encryptAndAddHolder and addHolderToChunk. The encryptor field and the sequence counter are
 * instance state shared by all calls on one adapter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase 
{
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * Optional encryptor; while it is non-null, every holder passed through encryptAndAddHolder is
	 * replaced by its encrypted bytes before it is stored in the chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Version counter for the bootstrap info; buildAbst writes the current value and then
	 * increments it, so successive boxes built by this instance carry increasing versions.
	 */
	private int sequence = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// The base-class value is the starting default. An application property can override it
		// when a context exists, and then a DVR property of the application instance can override
		// it when an instance exists. Each lookup passes the previous value as its default, so a
		// missing key keeps that value.
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.concat("", 5 * 11), debug);
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 661 / 106), debug);
		}
		
		return debug;
	}
	
	/**
	 * Converts a packet holder into a transport holder and passes it on for encryption and
	 * storage. Audio (8) and video (9) packets flagged as codec config are dropped here.
	 * convertDvrChunks adds its own config holders, which are created with the config flag false
	 * so that they pass this check. Any other type, such as data, is added whenever it converts to
	 * a block. A null block from holderToRTMPBlock skips the packet silently.
	 */
	private final void addPacket(LiveStreamPacketizerSanJoseChunk currentChunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		
		// 8 = audio, 9 = video
		if(packetHolder.getType() == 8)
		{
			if(!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if(block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(currentChunk, tsHolder);
				}
			}
		}
		else if(packetHolder.getType() == 9)
		{
			if(!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if(block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					
					// The key-frame flag is copied only for video, because addHolderToChunk counts
					// key frames only for type 9.
					tsHolder.setDataLen(packetHolder.getDataLen());
					if(packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					
					encryptAndAddHolder(currentChunk, tsHolder);
				}
			}
		}
		else
		{
            byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
            if(block != null)
            {
                tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
                tsHolder.setDataLen(packetHolder.getDataLen());
                encryptAndAddHolder(currentChunk, tsHolder);
            }
		}
	}

	/**
	 * When an encryptor is set, the holder's block range is encrypted and the holder is repointed
	 * to the whole new array from offset 0. If encryptChunk returns null, the original bytes are
	 * kept unchanged. A null holder is ignored, and so nothing reaches the chunk.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk currentChunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] tsBlock = tsHolder.getBlock();
				int tsOffset = tsHolder.getOffset();
				int tsLen = tsHolder.getLen();
				byte[] encryptedBlock = encryptor.encryptChunk(tsBlock, tsOffset, tsLen, true);
				if (encryptedBlock != null)
				{
					tsHolder.setBlock(encryptedBlock);
					tsHolder.setOffset(0);
					tsHolder.setLen(encryptedBlock.length);
				}
			}
			addHolderToChunk(currentChunk, tsHolder);
		}
	}

	/**
	 * Updates the chunk counters before appending the bytes. Type 9 raises the video count and,
	 * for key frames, also the key-frame count. Type 8 raises the audio count. Any other type,
	 * such as the type-18 placeholder, only adds bytes. The data size grows by the holder's own
	 * data length rather than by the length of the stored block. A null chunk makes this a no-op.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk currentChunk, SanJoseTSHolder tsHolder)
	{
		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				case 8:
					currentChunk.incAudioCount();
					break;
				default:
					break;
			}
			
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

    /**
     * Holds a built bootstrap box together with a time offset and a time length; -1 marks a time
     * that has not been set.
     */
    class ABSTData 
    {
        byte[] bytes = null;
        long timeOffset = -1;
        long timeLength = -1;
    }	

	/**
	 * Builds the bootstrap box for one rendition of a multi-bitrate set. Request times are
	 * converted to the manifest's time scale only to select entries. buildAbst still receives the
	 * original request and the alignment, so that the shifted fragment times can line up across
	 * renditions. Returns null when there is no store, no manifest or no entries, or when any
	 * exception occurs.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment abstAlignEntries)
	{
		try
		{
			if (store == null)
				return null;
			
			if (abstAlignEntries != null)
				abstAlignEntries.get(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			if (manifest !=  null){
				DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> dvrEntries = getEntries(store, localRequest, false);
				if(dvrEntries == null || dvrEntries.isEmpty())
					return null;
				return buildAbst(appContext, store, dvrEntries, store.getStreamName(), playlistRequest, abstAlignEntries);
			}
		}
		catch (Exception e)
		{
			// This is reached only after the null-store check, so the store is present when its
			// context string is read for the log.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 299 / 54), Base64.endsWith(27 * 25, ""), store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Single-bitrate version of the bootstrap request. It follows the same steps as the
	 * multi-bitrate version but passes no alignment, so the shifting in buildAbst depends only on
	 * the request and the store.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (store == null)
				return null;
			
			IDvrManifest manifest = store.getManifest();
		
			if(manifest==null)
				return null;
			
			DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			
			List<DvrManifestEntry> dvrEntries = getEntries(store, localRequest, true);
			
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return buildAbst(appContext, store, dvrEntries, store.getStreamName(), playlistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(23 + 48, ""), Base64.endsWith(542 / 97, ""), store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Writes an outer bootstrap box with two inner boxes in order: a segment run table and a
	 * fragment run table. Each box starts with a zeroed 4-byte size placeholder. writeAtomSize
	 * fills it in once the box's end is known, so each inner box must be closed before the outer
	 * box. Stored times are scaled to the advertised time scale through multVal.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment abstAlignEntries) 
	{

		boolean debug = isDebug(appContext);
		if(CollectionUtils.isEmpty(dvrEntries) || store == null)
		{
			return null;
		}
		DvrPlayerAdapterContextSanJose ctx = createContext(appContext);	
		// Factor that converts stored timecodes, taken per 1000 units, to ticks of the time scale
		// written into the box. For example, a time scale of 1000 gives a factor of 1.0, and 90000
		// gives 90.0, so a start of 2000 becomes 180000.
		double multVal = (1.0d * (double) ctx.maxChunkCount) / 1000d;
		
		// Entries become shifted start and stop ranges, which the alignment may adjust. An empty
		// result stops the build, and the reason is logged only when the MBR debug switch is on.
		List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(appContext, store, dvrEntries, playlistRequest, abstAlignEntries);
		if (CollectionUtils.isEmpty(dvrShiftedEntries))
		{
			if(isMbrDebugOnEmptyShiftedEntries(appContext))
			{
				logDetailsWhenShiftingFails(store, dvrEntries, playlistRequest, abstAlignEntries);
			}
			return null;
		}
		
		int numEntries = dvrShiftedEntries.size();

		// The box is marked live only when both the request and the store are live. This value
		// sets bit 5 of the parameter byte below.
		boolean live = playlistRequest.isLiveRequest();
		if (store != null)
			live = live && store.isLive();	
		
		SanJoseRandomAccessBuffer oout = null;
		long timeOffset = -1;
		long timeLength = -1;
		
		try
		{
			// Exactly one rate is written. rates drives both the size estimate and the segment
			// loop, so the two must agree.
			int rates = 1;
			String playlist = streamName;
			String mediaUrl = JSON.concat("", 41 * 23);
			String userData = "";
			String key = "";
			String ext = "";
			String keyPath = "";
			
			DvrMbrShiftedEntry firstshiftedEntry = dvrShiftedEntries.get(0);
			DvrMbrShiftedEntry lastshiftedEntry = dvrShiftedEntries.get(numEntries - 1);
				
			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 436 / 120), store.getContextStr(), firstshiftedEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(63 * 33, ""), store.getContextStr(), lastshiftedEntry));
			}		
			
			// estimated buffer size for the bootstrap box
			int size = 0;
			
			// The size estimate mirrors the written fields in order: box size and type, version
			// and flags, the version counter, the parameter byte, the time scale, the current time
			// and the time offset. String lengths and count bytes follow.
			size += 8;
			size += 4;
			size += 4;
			size++;
			size += 4;
			size += 8;
			size += 8;
			
			size += SanJoseUtilities.getABSTStringLength(playlist);  // playlist string
	
			// These three bytes match the three single bytes written after the playlist string's
			// terminator, including the server and quality counts.
			size++;
			size++;
			size++;
			
			size += SanJoseUtilities.getABSTStringLength(mediaUrl);   // mediaUrl string
			size += SanJoseUtilities.getABSTStringLength(userData);   // userData string
			size += SanJoseUtilities.getABSTStringLength(key);   // key string
			
			// This byte, together with the next block of additions, covers the count byte and the
			// segment run box: header, version and flags, a count byte, the extension string, the
			// rate count and 8 bytes per rate.
			size++;
			size += 8;
			size += 4;
			size++;
			size += SanJoseUtilities.getABSTStringLength(ext);
			
			size += 4;// num Rates
			size += (rates << 3);
			
			// This byte and the following sizes cover the count byte and the fragment run box
			// header, its time scale, a count byte, the key path string and the fragment count.
			size++;
			size += 8;
			size += 4;
			size += 4;
			size++;
			size += SanJoseUtilities.getABSTStringLength(keyPath);
			
			size += 4;// num frag entries
			
			// Each fragment entry takes 4 + 8 + 4 = 16 bytes, hence numEntries << 4.
			// buildFragmentEntries emits at most one fragment per shifted entry, so this bound
			// always holds.
			oout = new SanJoseRandomAccessBuffer(size + (numEntries << 4));
			// lb carries the 4-byte and shorter fields, and lb1 carries the 8-byte fields. Both
			// start as zeros, which the size placeholders rely on.
			byte[] lb = new byte[4];
			byte[] lb1 = new byte[8];
			
			// Records where the outer box starts so that its size can be written at the very end.
			long bootstrapStart = oout.getFilePointer();
			
			oout.write(lb);
			oout.write(Base64.endsWith(1293 / 241, "").getBytes());
		
			// atom version
			BufferUtils.longToByteArray(1, lb, 0, 1);
			oout.write(lb,0,1);
			
			// atom flags
			BufferUtils.longToByteArray(0, lb, 0, 3);			
			oout.write(lb,0,3);
			
			// bootstrap info version
			BufferUtils.intToByteArray(sequence++, lb, 0, 4);
			oout.write(lb);
			
			int profile = 0;
			boolean streaming = true;
			// The profile goes into bits 7-6, live into bit 5 and streaming into bit 0. With
			// profile 0 and streaming on, a live box gets 32 + 1 = 33 and a non-live box gets 1.
			int paramFlags = (profile << 6) + (live ? (1 << 5):0) + (streaming ? 1 : 0);
					
			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 61 * 31), store.getContextStr(), profile, live, streaming, paramFlags));
			}
			BufferUtils.intToByteArray(paramFlags, lb, 0, 1);// params 7-6 profile, 5 live, 0 streaming
			oout.write(lb,0,1);
					
			// The time scale is written as 4 bytes; the fragment run box repeats the same value,
			// so both boxes use the same time units.
			BufferUtils.longToByteArray(ctx.maxChunkCount, lb1, 0, 4);
			oout.write(lb1,0,4);
					
			// The current media time is the scaled start of the last shifted entry, not its stop.
			// For example, a start of 60000 with a factor of 1.0 is written as 60000.
			long finalStreamTime = Math.round(multVal * lastshiftedEntry.start);
			
			BufferUtils.longToByteArray(finalStreamTime, lb1, 0, 8);
			oout.write(lb1);
			
			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 77 + 123),
						store.getContextStr(), finalStreamTime));
			}
			// The time offset is always written as zero.
			BufferUtils.longToByteArray(0L, lb1, 0, 8);
			oout.write(lb1);
										
			// Each string is followed by a zero terminator, matching the lengths counted by
			// getABSTStringLength.
			oout.write(playlist.getBytes());
			oout.write(0);
			oout.write(1);

			// Zero server entries and one quality entry are written, in line with the bytes
			// reserved for them in the estimate.
			int numServers = 0;
			oout.write(numServers);

			int numQRates = 1;
			oout.write(numQRates);
			
			oout.write(mediaUrl.getBytes());
			oout.write(0);
			oout.write(userData.getBytes());
			oout.write(0);
			oout.write(key.getBytes());
			oout.write(0);
			
			// Count byte written before the segment run box, matching the single byte reserved for
			// it in the estimate.
			oout.write(1);

			// Start of the segment run box; its size is filled in after its rate loop ends.
			long segmentRunStart = oout.getFilePointer();
			
			oout.write(lb);
			oout.write(JSON.concat("", 58 - 50).getBytes());
			
			// atom version
			BufferUtils.longToByteArray(1, lb, 0, 1);
			oout.write(lb,0,1);
			
			// atom flags
			BufferUtils.longToByteArray((streaming ? 1 : 0), lb, 0, 3);			
			oout.write(lb,0,3);
			
			oout.write(1);
			oout.write(ext.getBytes());
			oout.write(0);
			
			BufferUtils.longToByteArray(rates, lb, 0, 4);
			oout.write(lb);
			
			int firstSegment = 1;
			// With rates fixed at 1, one pair is written: first segment 1 and the number of
			// shifted entries. For example, 30 shifted entries give the pair (1, 30).
			for (int rateIndex = 0; rateIndex < rates; rateIndex++)
			{
				if(debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(486 / 147, ""),
							store.getContextStr(), rateIndex, firstSegment, numEntries));
				}
				BufferUtils.longToByteArray(firstSegment, lb, 0, 4);
				oout.write(lb);
				BufferUtils.longToByteArray(numEntries, lb, 0, 4);
				oout.write(lb);
				firstSegment++;
			}
			// Writes the size of the segment run box from segmentRunStart to the current position;
			// this must happen before any later box is started.
			oout.writeAtomSize(segmentRunStart);
			
			// Count byte written before the fragment run box.
			oout.write(1);
			
			// Start of the fragment run box, which is closed just before the outer box.
			long metadataStart = oout.getFilePointer();
			
			oout.write(lb);
			oout.write(Base64.endsWith(4 + 109, "").getBytes());
		
			// atom version
			BufferUtils.longToByteArray(1, lb, 0, 1);
			oout.write(lb,0,1);
			
			// atom flags
			BufferUtils.longToByteArray((streaming ? 1 : 0), lb, 0, 3);			
			oout.write(lb,0,3);
			
			BufferUtils.intToByteArray(ctx.maxChunkCount, lb, 0, 4);
			oout.write(lb);
			
			oout.write(1);
			oout.write(keyPath.getBytes());
			oout.write(0);
			
			// Fragment runs group entries of similar duration, so the count written here is the
			// number of runs, not the number of shifted entries.
			FragmentEntries fragEntries = buildFragmentEntries(dvrShiftedEntries, ctx.packetsPerChunk);
			BufferUtils.longToByteArray((long) fragEntries.entries.size(), lb, 0, 4);
			oout.write(lb);
			
			// Each run writes its id (4 bytes), its scaled start (8 bytes) and its scaled duration
			// (4 bytes). The duration is rounded and then cast to int, so with a factor of 90 a
			// duration of 4000 becomes 360000.
			for (FragmentEntry fe : fragEntries.entries)
			{
				BufferUtils.longToByteArray(fe.id, lb, 0, 4);
				oout.write(lb);

				finalStreamTime = Math.round(multVal * fe.startTime);
				int finalDuration = (int)Math.round(multVal * fe.duration);
				if(debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(91 + 24, ""),
							store.getContextStr(), fe.id, fe.startTime, finalStreamTime, fe.duration, finalDuration));
				}
				BufferUtils.longToByteArray(finalStreamTime, lb1, 0, 8);
				oout.write(lb1);
				BufferUtils.intToByteArray(finalDuration, lb, 0, 4);
				oout.write(lb);
			}
			if(debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(113 - 55, ""), store.getContextStr(), fragEntries.totalDuration));
			}
			// The inner box is closed first and the outer box last. Reversing the order would give
			// the outer size before the inner box's bytes were final.
			oout.writeAtomSize(metadataStart);
			
			oout.writeAtomSize(bootstrapStart);
			oout.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 1478 / 227), JSON.concat("", 103 - 54), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (oout != null)
		{
			ABSTData data = new ABSTData();
			data.bytes = oout.toArray();		
			data.timeOffset = timeOffset;
			data.timeLength = timeLength;
		}
		// The buffer was closed inside the try block; any failure there has already returned null,
		// so only a finished box is returned.
		return oout.toArray();
	}

	/**
	 * Run-length encodes the shifted entries. A new fragment entry starts at the first entry, and
	 * again whenever a duration differs from the last run's duration by more than packetsPerChunk,
	 * which acts as a tolerance in stored units. For example, durations 4000, 4010, 3990 and 6000
	 * with a tolerance of 50 give runs at the first and fourth entries. Ids are the entry index
	 * plus one, and totalDuration sums every entry.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int packetsPerChunk)
	{
		FragmentEntries fragEntries = new FragmentEntries();
		
		long totalDuration = 0;
		
		long lastDuration = -1;
		
		for (DvrMbrShiftedEntry se : shiftedEntries)
		{
			long duration = (se.stop - se.start);
			// Each entry adds to the total, even when it does not start a new run, so the total
			// can exceed the sum of the run-head durations.
			totalDuration += duration;
			// a new fragment run entry only when the duration changes by more than the tolerance
			boolean newFragEntry = false;
			if (lastDuration == -1)
				newFragEntry = true;
			else if (Math.abs(duration - lastDuration) > packetsPerChunk)
				newFragEntry = true;
			
			if (newFragEntry)
			{
				long start = se.start;
				FragmentEntry frag = new FragmentEntry(se.index + 1L, start, duration);
				fragEntries.entries.add(frag);	
				lastDuration = duration;
			}
		}
		
		fragEntries.totalDuration = totalDuration;
		
		return fragEntries;
	}
	
	/**
	 * Builds one media chunk for chunkId from the recorded video, audio and optional data chunks,
	 * shifting every timecode by ts. The chunk's bytes are written in this order: a placeholder
	 * data block, video config, audio config, then all packets merged and sorted by time. At least
	 * one of audio or video needs both an entry and a chunk; otherwise the result is null.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore store,
			int chunkId,
			DvrManifestEntry videoEntry, DvrChunk videoChunk,
			DvrManifestEntry audioEntry, DvrChunk audioChunk,
			DvrManifestEntry dataEntry, DvrChunk dataChunk,
			long ts) 
	{
		if (store == null)
			return null;
		
		boolean isMP3 = false;
		
		boolean debug = isDebug(appContext);
		if(debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 21 + 18), JSON.concat("", 115 - 68), store.getContextStr(), chunkId, videoEntry, audioEntry, dataEntry, ts));
		}
		
		boolean isAudio = false;
		boolean isVideo = false;
		boolean isData = false;
		if (videoEntry != null && videoChunk != null)
			isVideo = true;
		if (audioEntry != null && audioChunk != null)
			isAudio = true;

		// Data alone cannot make a chunk; the data flag is tested only after audio or video has
		// been confirmed.
		if (!isAudio && !isVideo)
			return null;
		
		if (dataEntry != null && dataChunk != null)
			isData = true;
		
		int streamMode = 1;

		long startTime = 0;
		long endTime = 0;
		// When video is present, its entry times set the chunk's start and duration; audio's times
		// are used only when there is no video.
		if (isVideo)
		{
			if (videoEntry != null)
			{
				startTime = videoEntry.getStartTimecode();
				endTime = videoEntry.getStopTimecode();
			}
		}
		else if (isAudio)
		{
			if (audioEntry != null)
			{
				startTime = audioEntry.getStartTimecode();
				endTime = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		// For example, an entry from 10000 to 14000 gives a duration of 4000, and the chunk starts
		// at 10000 + ts.
		long duration = endTime - startTime;
		
		chunk.setStartTimecode(startTime + ts);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);
		
		if (audioChunk != null)
		{
			MediaCodecInfoAudio audioCodecInfo = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(audioCodecInfo);
			// Codec id 2 marks MP3 here; the packet loop below uses this flag to skip very small
			// packets.
			isMP3 = audioCodecInfo != null && audioCodecInfo.getCodecId() == 2;
		}
		
		if (videoChunk != null)
		{
			MediaCodecInfoVideo videoCodecInfo = videoChunk.getMediaInfoVideo();
			System.out.println(JSON.concat("", 1574 / 250) + videoCodecInfo);
			chunk.setCodecInfoVideo(videoCodecInfo);
		}
		
		// dummy stream data block, its size field is filled in once the chunk is complete
		byte[] dummyBuffer = new byte[8];
		// Bytes 4-7 hold a fixed 4-byte tag, and bytes 0-3 stay zero until the chunk's total size
		// is patched in at the end. Because it is added first, this holder becomes block 0.
		System.arraycopy(Base64.endsWith(1037 / 238, "").getBytes(), 0, dummyBuffer, 4, 4);
		// Type 18 means addHolderToChunk counts this block as neither audio nor video and only
		// adds its bytes.
		SanJoseTSHolder dummyHolder = new SanJoseTSHolder(18, -1, dummyBuffer, 0, dummyBuffer.length, startTime + ts);
		encryptAndAddHolder(chunk, dummyHolder);
		
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, ts);
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, ts);
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, ts);

		// toPacketHolder attaches codec info only to packets that are codec config themselves. So
		// a config holder is built only when the first packet of a list is such a packet. That
		// original config packet is then dropped by addPacket when the sorted list is processed,
		// leaving one config block per track.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			SanJosePacketHolder videoConfigHolder = generateVideoConfigHolder(startTime + ts, videoPackets.get(0));
			if (videoConfigHolder != null)
				addPacket(chunk, videoConfigHolder);    //Add Video config first
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioConfigHolder = generateAudioConfigHolder(startTime + ts, audioPackets.get(0));
			if (audioConfigHolder != null)
				addPacket(chunk, audioConfigHolder);    //Add Audio config first
		}

		//Make one single list of packets
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			packets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			packets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			packets.addAll(dataPackets);
		
		//Sort the single packet list
		Collections.sort(packets, new PacketTimeComparator());
		
		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				// For MP3 streams, packets of 5 bytes or fewer are skipped; every packet of any
				// other codec is converted and added.
				if (!isMP3 || packet.getData().length > 5)
				{
					SanJosePacketHolder holder = toPacketHolder(packet, 0L);
					addPacket(chunk, holder);
				}
			}
		}
		
		// add the chunk size to the dummy stream block
		LiveStreamingSanJoseBlock streamBlock = (LiveStreamingSanJoseBlock) chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), streamBlock.getBuffer(), streamBlock.getOffset(), 4);
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-29 - 4, ""), JSON.concat("", 1126 / 192), store.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		}
		return chunk;
	}

	/**
	 * Rebuilds a video config packet from the codec info of an H.264 (codec 7) config packet. The
	 * new packet has a 5-byte FLV video tag header: 0x17 (key frame, codec 7), 0 (sequence header)
	 * and three zero composition-time bytes, followed by the stored config. Returns null for any
	 * other codec or when there is no config.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long ts, AMFPacket packet)
	{
		SanJosePacketHolder videoConfigHolder = null;
		SanJosePacketHolder holder = toPacketHolder(packet, 0L);
		if (holder.getCodec() == 7)
		{
			MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
			if (codecInfoVideo != null)
			{
				byte[] avcCData = codecInfoVideo.getCodecConfig();
				if (avcCData != null)
				{
					byte[] videoConfig = new byte[avcCData.length + 5];
					videoConfig[0] = (byte) 0x17;
					videoConfig[1] = (byte) 0;
					System.arraycopy(avcCData, 0, videoConfig, 5, avcCData.length);
					AMFPacket videoConfigPacket = new AMFPacket(9, 0, videoConfig.length);
					videoConfigPacket.setAbsTimecode(ts);
					videoConfigPacket.addData(videoConfig, 0, videoConfig.length);
					// The holder is marked non-config, so that addPacket keeps it instead of
					// dropping it like a recorded config packet.
					videoConfigHolder = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, ts);
				}
			}
		}
		return videoConfigHolder;
	}

	/**
	 * Rebuilds an AAC (codec 10) config packet behind a 2-byte FLV audio header: 0xaf marks AAC
	 * with the rate, size and channel bits set, and 0 marks a sequence header. Returns null for
	 * any other codec or when there is no config; the holder is marked non-config for the same
	 * reason as the video one.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long ts, AMFPacket packet)
	{
		SanJosePacketHolder audioConfigHolder = null;

		SanJosePacketHolder holder = toPacketHolder(packet, 0L);
		if (holder.getCodec() == 10)
		{
			MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
			if (codecInfoAudio != null)
			{
				byte[] audioSpecificInfo = codecInfoAudio.getCodecConfig();
				if (audioSpecificInfo != null)
				{
					int headerLen = 2;
					byte[] audioConfig = new byte[headerLen + audioSpecificInfo.length];
					audioConfig[0] = (byte) 0xaf;
					audioConfig[1] = (byte) 0;
					System.arraycopy(audioSpecificInfo, 0, audioConfig, headerLen, audioSpecificInfo.length);
					AMFPacket audioConfigPacket = new AMFPacket(8, 0, audioConfig.length);
					audioConfigPacket.setAbsTimecode(ts);
					audioConfigPacket.addData(audioConfig, 0, audioConfig.length);
					audioConfigHolder = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, ts);
				}
			}
		}

		return audioConfigHolder;
	}
	
	/**
	 * Classifies a packet by type (8 audio, 9 video) and codec, flags codec-config packets, and
	 * attaches decoded codec info to H.264 and AAC config packets. The holder's timecode is the
	 * packet's absolute timecode plus ts. Other types keep codec 0 and get no codec info.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket rtmpPacket, long ts)
	{
		long timecode = rtmpPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(rtmpPacket) || FLVUtils.isVideoCodecConfig(rtmpPacket);
		int rtmpType = rtmpPacket.getType();
		int codec = 0;
		
		if (rtmpType == 8)
			codec = FLVUtils.getAudioCodec(rtmpPacket);
		else if (rtmpType == 9)
			codec = FLVUtils.getVideoCodec(rtmpPacket);
		
		SanJosePacketHolder sanJosePacketHolder = new SanJosePacketHolder(rtmpPacket, rtmpType, codec, isCodecConfig, timecode + ts);
		
		if (rtmpType == 9)
		{
			boolean codecConfig = FLVUtils.isVideoCodecConfig(rtmpPacket);
			boolean key = FLVUtils.isVideoKeyFrame(rtmpPacket);
			sanJosePacketHolder.setKey(key);

			if (codecConfig && codec == 7)
			{
				// The H.264 config starts after the 5-byte video tag header, so a packet of 5
				// bytes or fewer has nothing to decode and gets no codec info.
				H264CodecConfigInfo h264Info = rtmpPacket.getSize() > 5 ? H264Utils.decodeAVCC(rtmpPacket.getData(), 5) : null;
				if (h264Info != null)
				{
					// The config bytes after the header are copied out on their own, so
					// generateVideoConfigHolder can later add a fresh header in front of them.
					byte[] codecData = new byte[rtmpPacket.getSize() - 5];
					System.arraycopy(rtmpPacket.getData(), 5, codecData, 0, codecData.length);
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(7);
					codecInfoVideo.setVideoLevel(h264Info.levelIDC);
					codecInfoVideo.setVideoProfile(h264Info.profileIDC);
					codecInfoVideo.setVideoWidth(h264Info.width);
					codecInfoVideo.setVideoHeight(h264Info.height);
					codecInfoVideo.setDisplayWidth(h264Info.displayWidth);
					codecInfoVideo.setDisplayHeight(h264Info.displayHeight);
					codecInfoVideo.setFrameRate(h264Info.frameRate);
					codecInfoVideo.setCodecConfig(codecData);
					sanJosePacketHolder.setCodecInfo(codecInfoVideo);
				}
			}
		}
		else if (rtmpType == 8)
		{
			boolean audioCodecConfig = FLVUtils.isAudioCodecConfig(rtmpPacket);

			if (audioCodecConfig && codec == 10)
			{
				AACFrame aacFrame = null;

				// The AAC config starts after the 2-byte audio header, and decoding is attempted
				// only when at least 2 config bytes follow it.
				if (rtmpPacket.getSize() >= 4)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(rtmpPacket.getData(), 2);
				}

				if (aacFrame != null)
				{
					byte[] codecData = new byte[rtmpPacket.getSize() - 2];
					System.arraycopy(rtmpPacket.getData(), 2, codecData, 0, codecData.length);
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					codecInfoAudio.setAudioChannels(aacFrame.getChannels());
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfoAudio.setCodecConfig(codecData);
					sanJosePacketHolder.setCodecInfo(codecInfoAudio);
				}
			}

			// For MP3, the 4 bytes after the 1-byte audio tag header are read as a frame header.
			// Mode 3 maps to 1 channel; every other mode, including unknown values, maps to 2
			// channels.
			if (codec == 2)
			{
				byte[] mp3Header = null;

				if (rtmpPacket.getSize() >= 5)
				{
					mp3Header = new byte[4];
					MP3HeaderData mp3HeaderData = new MP3HeaderData();
					System.arraycopy(rtmpPacket.getData(), 1, mp3Header, 0, mp3Header.length);
					// A zero sync result means no valid frame header was found, so nothing is
					// decoded.
					int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
						int audioChannels = 2;

						switch (mp3HeaderData.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3: // single channel
								audioChannels = 1;
								break;
							default:
								break;
						}

						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(2);
						codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						codecInfoAudio.setAudioChannels(audioChannels);
						codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}
			}
		}
		
		return sanJosePacketHolder;
	}	

	/**
	 * Selects entries for the request, finds the codec and metadata entries in effect at the first
	 * entry's start, and hands over to the seven-argument overload. Entries of an unexpected type
	 * are treated as absent. Unlike the bootstrap methods, getEntries here receives the request
	 * without time-scale conversion.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest) 
	{
		if (store == null)
			return null;
		
		boolean debug = isDebug(appContext);

		try
		{
			String playlistF4M = null;
			List<DvrManifestEntry> dvrEntries = getEntries(store, playlistRequest, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 491 / 156), JSON.concat("", 35 - -30), store.getContextStr()));
				return null;
			}
			
			DvrManifestEntry firstEntry = dvrEntries.get(0);
			long startTimecode = firstEntry.getStartTimecode();
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			// instanceof is false for null, so this check alone decides whether the entry is used.
			Object entry = manifest.getCodecEntryForTime(startTimecode);
			if (entry != null && entry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) entry;
			
			DvrManifestOnMetadataEntry onMetadataEntry = null;
			entry = manifest.getMetadataEntryForTime(startTimecode);
			if (entry != null && entry instanceof DvrManifestOnMetadataEntry)
				onMetadataEntry = (DvrManifestOnMetadataEntry) entry;	
			
			playlistF4M = getPlaylistF4M(appContext, store, store.getStreamName(), dvrEntries, codecEntry, onMetadataEntry, playlistRequest);
			
			if (debug)
			{
				System.out.println(JSON.concat("", -49 - 43) + playlistF4M);
			}
			
			return playlistF4M;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 67 + 94), JSON.concat("", 35 * 9), store.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Copies the recorded metadata bytes into a new array for the packet, so the packet does not
	 * share the entry's array. With no data, the packet is returned without a data buffer.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetadataEntry)
	{
		AMFPacket cuePacket = new AMFPacket();
		byte[] buffer = null;

		byte[] binaryData = onMetadataEntry.getData();
		int len = binaryData != null ? binaryData.length : 0;

		if (len > 0)
		{
			buffer = new byte[len];
			System.arraycopy(binaryData, 0, buffer, 0, len);
			cuePacket.setDataBuffer(buffer);
		}
		
		return cuePacket;
	}

	/**
	 * Byte range inside block that holds the metadata body: it starts at boffset and is bsize
	 * bytes long.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Wraps the metadata as a type-18 packet and converts it to a block. The body range then skips
	 * 11 leading bytes and drops 4 trailing ones, matching an FLV tag header and its trailing size
	 * field. For example, a 100-byte block gives an offset of 11 and a size of 85. Returns null
	 * when there is no entry.
	 */
	private final MetaBlockHolder buildMetaBlock(DvrManifestOnMetadataEntry onMetadataEntry, long ts)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		if (onMetadataEntry == null)
			return null;
		
		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(onMetadataEntry);
		if (metaPacket == null)
			return null;
		
		mbh.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaPacket, 18, -1, false, ts));
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;
		
		int boffset = 0;
		if (mbh.block[mbh.boffset + boffset] == 0)
			boffset++;
		
		return mbh;
	}
	
	/**
	 * Parses the metadata body as an AMF value list and reads width and height from the second
	 * value when it is an object (3) or a mixed array (8). A parse failure, a list with fewer than
	 * 2 values or any other type yields 0x0, which callers treat as unknown dimensions.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		
		if (mbh == null || mbh.block == null)
			return dim;
		
		AMFDataList props = null;
		try
		{
			props = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		}
		catch (Exception e)
		{
		}
		if (props != null && props.size() >= 2)
		{
			int type = props.getType(1);
			
			// 3 = object, 8 = mixed array
			if (type == 3)
			{
				AMFDataObj metaData = (AMFDataObj) props.get(1);
				dim.width = metaData.getInt(Base64.endsWith(116 + 75, ""));
				dim.height = metaData.getInt(Base64.endsWith(49 * 21, ""));
			}
			else if (type == 8)
			{
				AMFDataMixedArray metaData = (AMFDataMixedArray) props.get(1);
				dim.width = metaData.getInt(JSON.concat("", -15 - -48));
				dim.height = metaData.getInt(Base64.endsWith(43 - -8, ""));
			}
		}
		
		return dim;
	}
	
	/**
	 * Builds the manifest text for a single stream. Dimensions come from the codec entry first,
	 * and from the metadata block only when either value is missing. A live manifest points at the
	 * playlist prefix and may carry a window line; a recorded one points at the chunk prefix and
	 * carries its duration. Returns null when there are no entries or when building throws.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String streamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetadataEntry, DvrPlaylistRequest playlistRequest) 
	{
		if(CollectionUtils.isEmpty(dvrEntries))
			return null;
		
		boolean debug = false;
		if (appContext != null)
			debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose ctx = createContext(appContext);
		
		try
		{
			long playlistStart = 0;
			
			boolean live = store.isLive() && playlistRequest.isLiveRequest();

			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart(); 

			String mediaPlaylist;
			// A live manifest is used only when both the store and the request are live; otherwise
			// the chunk prefix is used.
			if (live)
				mediaPlaylist = ctx.playlistPrefix;
			else
				mediaPlaylist = ctx.chunkPrefix;

			long startTime = 0;
            long endTime = 0;
			int duration = 0;
     
            int size = dvrEntries.size();
            
			// Times are in whole seconds, from integer division of stored timecodes. For example,
			// 12500 to 72900 gives 12 and 72, so the duration is 60. With a single entry, all
			// three values stay 0.
			if(size > 1)
			{
                DvrManifestEntry firstDvrEntry = dvrEntries.get(0);
				startTime = firstDvrEntry.getStartTimecode()/1000;
                DvrManifestEntry lastDvrEntry = dvrEntries.get(size-1);
                endTime = lastDvrEntry.getStopTimecode()/1000;
                duration = (int)(endTime - startTime);
                if(debug)
    			{
                	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(27 * 9, ""), firstDvrEntry));
    				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(349 / 56, ""), lastDvrEntry));
    				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 399 / 111), startTime, endTime, duration));
                }
			}
			
			StringBuffer playlist = new StringBuffer();
			DimensionHolder dimensions = new DimensionHolder(0, 0);
			String id = JSON.concat("", -33 - -18);
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					dimensions.width = videoCodecInfo.getVideoWidth();
					dimensions.height = videoCodecInfo.getVideoHeight();
				}
			}
			
			if (playlistRequest != null)
			{
				// The start used for the metadata block is replaced by the request's start
				// converted to the store's time scale, when that conversion succeeds.
				DvrPlaylistRequest playlistRequestMultTime = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
				if (playlistRequestMultTime != null)
					playlistStart = playlistRequestMultTime.getPlaylistStart();
			}
			
			MetaBlockHolder mbh = buildMetaBlock(onMetadataEntry, playlistStart);			
			
			// Metadata dimensions are read only when the codec entry gave no positive width and
			// height.
			if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(mbh))
			{
				dimensions = readDimensions(mbh);
			}
			
			String metadata = null;
			if (hasMetaBlock(mbh))
			{
				// The embedded metadata is the Base64 text of the body range only, without the tag
				// header or trailer.
				metadata = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
			}
			
			playlist.append(Base64.endsWith(10 - 38, ""));
			playlist.append(JSON.concat("", -20 - -26) + ctx.indexSuffix + Base64.endsWith(33 - 21, "") + "\n");
			
			if (streamName != null)
				playlist.append(JSON.concat("", 23 - -52) + passThrough(streamName) + JSON.concat("", 63 + 15) + "\n");
				
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				playlist.append(Base64.endsWith(23 * 63, "") + dimensions.width + JSON.concat("", 43 - -64) + "\n");
				playlist.append(JSON.concat("", 51 * 19) + dimensions.height + JSON.concat("", 26 - 44) + "\n");
			}		
			
			playlist.append(JSON.concat("", 45 - 32) + ctx.manifestName + JSON.concat("", 838 / 182) + "\n");
	        playlist.append(Base64.endsWith(512 / 132, "") + mediaPlaylist + JSON.concat("", 53 * 19) + "\n");
	        playlist.append(JSON.concat("", -9 - -38) + ctx.segmentExtension + Base64.endsWith(11 * 13, "") + "\n");
			
	        String playlistType = Base64.endsWith(10 + 108, "");
	        // A window line is built only when indexSuffix differs from a fixed string; a window
	        // of 0 or less is written as -1.
	        if(!JSON.concat("", 21 * 47).equals(ctx.indexSuffix))
	        {
				int window = 0;
				window = store.getDvrStorageWindowSeconds();
				if (window <= 0)
					window = -1;
				playlistType = String.format(Base64.endsWith(81 + 65, ""), window);
	        }	
	        if( live)
	        	playlist.append("\t" + playlistType + "\n");
	        else
	        	playlist.append(Base64.endsWith(-43 - -40, "") + duration + Base64.endsWith(-64 - -19, "") + "\n");
	       
	        // A single stream advertises a fixed bandwidth of 125000, which is substituted into
	        // the media reference below.
	        long bandwidth = 125000;
			String params = "";
			String resolution = "";
			if (dimensions.width > 0 && dimensions.height > 0)
				resolution = JSON.concat("", 22 - 4) + dimensions.width + JSON.concat("", 13 * 37) + dimensions.height + JSON.concat("", -51 - 6);
			
			// The store's random string and the bandwidth are substituted into the media
			// reference, so different stores give different references.
			playlist.append(Base64.endsWith(545 / 116, "") + resolution + params + JSON.concat("", -24 - 28) + substituteValue(JSON.concat("", -55 - -40).replace("", getStoreRandomString(store)), bandwidth) + JSON.concat("", 35 * 37) + "\n");
				
			if (metadata != null)
				playlist.append(Base64.endsWith(226 / 54, "") + metadata + JSON.concat("", 9 * 3) + "\n");
			
			playlist.append(JSON.concat("", 930 / 232));
			
			playlist.append(JSON.concat("", 47 * 39) + id + Base64.endsWith(-44 - -15, "") + substituteTimestamp(JSON.concat("", -18 - 27), startTime, bandwidth) + Base64.endsWith(29 * 13, "") + "\n");
			
			playlist.append(Base64.endsWith(538 / 82, ""));
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-21 - -9, ""), playlist.toString()));
			}
			
			return playlist.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 834 / 171), Base64.endsWith(49 * 19, ""), streamName), e);
			e.printStackTrace();
		}
		
		return null;
	}

	
	/**
	 * A new context is built from the DVR properties on every call, so property changes take
	 * effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties properties = getDvrProperties(appContext);

		return new DvrPlayerAdapterContextSanJose(properties, appContext);
	}

	/**
	 * Replaces every occurrence of a fixed token with the decimal bandwidth, for example 125000.
	 */
	private final String substituteTimestamp(String manifestId, long startTime, long bandwidth)
	{
		return manifestId.replace(Base64.endsWith(114 + 36, ""), "" + bandwidth);
	}

	/**
	 * Replaces one token with the bandwidth and removes every occurrence of a second token.
	 */
	private final String substituteValue(String manifestId, long bandwidth)
	{
		return manifestId.replace(JSON.concat("", 823 / 184), "" + bandwidth).replace(JSON.concat("", 1218 / 248), "");
	}	
	
	private final String passThrough(String manifestId)
	{
		return manifestId;
	}	

	class DimensionHolder
	{
		public int width;
		public int height;
		
		/**
		 * The constructor takes height before width; each call in this class passes 0, 0, so the
		 * order has no effect there.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}	
	
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries;
		public FragmentEntries()
		{
			this.entries = new ArrayList<FragmentEntry>();
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.endsWith(49 * 11, ""), entries.size(), totalDuration);
		}
	}
	
	/**
	 * id is the shifted entry index plus one; start and duration are in stored units until
	 * buildAbst scales them.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long start, long duration)
		{
			this.id = id;
			this.startTime = start;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(JSON.concat("", 47 - 44), id, startTime, duration);
		}
	}	


	/**
	 * Builds the multi-bitrate manifest from the index's stream names and bitrates, paired by
	 * position. For each stream it finds the DVR store for the session's stream version, selects
	 * and shifts entries, reads dimensions and metadata, and appends one variant. A missing store,
	 * an empty entry list or a failed shift stops the whole manifest with null. The overall
	 * dimensions are the largest seen, the duration is the shortest and the window is the smallest
	 * positive one.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String soureName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String s1, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment abstAlignEntries)
	{
		// Live by default. A request overrides this, and any store that is not live sets it to
		// false for the whole manifest.
		boolean live = true;
		
		if (playlistRequest != null)
			live = playlistRequest.isLiveRequest();

		boolean debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose ctx = createContext(appContext);		
		
		StringBuffer playlist = new StringBuffer();
		
		if(debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(123 - 6, ""), Base64.endsWith(31 + 28, ""), playlistRequest, appInstance.getName(), dvrSessionInfo, s1));
		}
		long duration=-1; 
		try
		{
			DimensionHolder dimensions = new DimensionHolder(0, 0);

			List<Long> bitrateList = sanJoseIndex.getBitrates();
			List<String> streamList = sanJoseIndex.getStreamNames();
			
			int minimumWindow = 0;
			
			StringBuffer videoVariants = new StringBuffer();
			
			String sanJosePlaylistName = "";
			for (int i = 0; i < streamList.size(); i++)
			{
				DimensionHolder variantDimensions = new DimensionHolder(0, 0);
				
				sanJosePlaylistName = streamList.get(i);
				
				String streamVersionName = dvrSessionInfo.getStreamVersionName(sanJosePlaylistName, true);
				IDvrStreamStore rStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);

				if (rStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(21 + 63, ""), Base64.endsWith(9 * 61, ""), sanJosePlaylistName));
					return null;
				}
				if (!rStore.isLive())
					live = false;
				
				if (abstAlignEntries != null)
					abstAlignEntries.get(rStore.getStreamName());
				
				IDvrManifest manifest = rStore.getManifest();
				// Entries are selected in the store's own time scale, while shifting receives the
				// original request so that the renditions align.
				DvrPlaylistRequest localRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> dvrEntries = getEntries(rStore, localRequest, true);
				if(dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 31 - 7), Base64.endsWith(37 * 31, ""), rStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, rStore, dvrEntries, playlistRequest, abstAlignEntries);
				if (CollectionUtils.isEmpty(shiftedEntries))				
				{
					if(isMbrDebugOnEmptyShiftedEntries(appContext))
					{
						logDetailsWhenShiftingFails(rStore, dvrEntries, playlistRequest, abstAlignEntries);
					}
					return null;
				}
		
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(localRequest.getPlaylistStart());
				if (entry != null && entry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) entry;
				
				DvrManifestOnMetadataEntry onMetadataEntry = null;
				DvrManifestOnMetadataEntry onMetadataEntry2 = manifest.getMetadataEntryForTime(localRequest.getPlaylistStart());
				if (onMetadataEntry2 != null && onMetadataEntry2 instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = (DvrManifestOnMetadataEntry) onMetadataEntry2;
			
				String textPlaylist = Base64.endsWith(34 - 41, "");
				
				if (rStore.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
						if (videoCodecInfo != null && videoCodecInfo.isVideo())
						{
							variantDimensions.width = videoCodecInfo.getVideoWidth();
							variantDimensions.height = videoCodecInfo.getVideoHeight();
						}
					}
				}				
				
				MetaBlockHolder mbh = buildMetaBlock(onMetadataEntry, localRequest.getPlaylistStart());
				
				// Metadata dimensions replace the codec dimensions only when the store has video,
				// one codec value is missing and the metadata width is larger.
				if (rStore.hasVideo() && (variantDimensions.width <= 0 || variantDimensions.height <= 0))
				{
					if (hasMetaBlock(mbh))
					{
						DimensionHolder tempDimensions = readDimensions(mbh);
						
						if (tempDimensions.width > variantDimensions.width)
						{
							variantDimensions.width = tempDimensions.width;
							variantDimensions.height = tempDimensions.height;
						}
					}
				}
				
				String metadata = null;
				if (hasMetaBlock(mbh))
				{
					metadata = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
				}
				
				long startTime = 0;
				int entriesDuration = 0;
                int size2 = shiftedEntries.size();
				// Start and duration are in whole seconds, from the first shifted start and the
				// last shifted stop. For example, a start of 8000 and a stop of 68000 give 8 and
				// 60; with one entry both stay 0.
				if(size2 > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(size2-1).stop;
					startTime = Math.round(start) / 1000;
					entriesDuration = Math.round((stop - start) / 1000L);
				}
				// the overall duration is the shortest one of all streams
				if (duration == -1)
					duration = entriesDuration;
				// For example, durations of 60 and then 58 give 58. If the first stream gives 0,
				// that value stays, because later minimums apply only while duration is positive.
				if (duration > 0)
					duration = Math.min(duration, entriesDuration);
				
				// The bitrate list must have at least as many items as the stream list. The kilo
				// value uses 1024 and never drops below 1: 800000 gives 781, and 500 gives 1.
				long bandwidth = bitrateList.get(i);
				long bandwidthK = bandwidth / 1024;
				if (bandwidthK <= 0)
					bandwidthK = 1;
				
				String bandwidthSTR = bandwidth + "";
				//Used for index
				String bandwidthSTR_K = bandwidthK + "";
				String resolution = "";
				if (variantDimensions.width > 0 && variantDimensions.height > 0)
				{
					resolution = Base64.endsWith(19 * 59, "") + variantDimensions.width + JSON.concat("", 3 * 43) + variantDimensions.height + Base64.endsWith(9 * 5, "");
					// Each variant with known dimensions can raise the overall width and height,
					// so the header shows the largest values seen.
					if (variantDimensions.width > dimensions.width)
						dimensions.width = variantDimensions.width;
					if (variantDimensions.height > dimensions.height)
						dimensions.height = variantDimensions.height;
				}
				
				// Only positive windows take part, so a store without a window does not pull the
				// minimum down to 0.
				int windowSize = rStore.getDvrStorageWindowSeconds();
				if (windowSize > 0)
				{
					if (minimumWindow == 0)
						minimumWindow = windowSize;
					else
						minimumWindow = Math.min(minimumWindow, windowSize);
				}	
				String params = Base64.endsWith(18 - -41, "") + bandwidthSTR;
				videoVariants.append(JSON.concat("", 13 * 51) + params + Base64.endsWith(95 - 60, "") + textPlaylist + JSON.concat("", 1196 / 219) + substituteTimestamp(Base64.endsWith(48 - 13, ""), startTime, bandwidth) + Base64.endsWith(85 + 90, "") + "\n");
				videoVariants.append(String.format(JSON.concat("", 24 - 57), params, resolution, bandwidthSTR_K, substituteValue(JSON.concat("", -10 - -14).replace("", getStoreRandomString(rStore)), bandwidth)) + "\n");
				if (metadata != null)
					videoVariants.append(Base64.endsWith(17 * 61, "") + metadata + Base64.endsWith(27 * 63, "") + "\n");
				
				videoVariants.append(JSON.concat("", -45 - 50));
			}
			
			playlist.append(Base64.endsWith(436 / 114, ""));
			playlist.append(Base64.endsWith(82 - 50, "") + ctx.indexSuffix + Base64.endsWith(-36 - 15, "") + "\n");
			
			if (s1 != null)
				playlist.append(Base64.endsWith(69 + 78, "") + passThrough(s1) + JSON.concat("", 27 * 55) + "\n");

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				playlist.append(Base64.endsWith(33 * 51, "") + dimensions.width + JSON.concat("", 1011 / 164) + "\n");
				playlist.append(JSON.concat("", 222 / 47) + dimensions.height + Base64.endsWith(51 * 21, "") + "\n");
			}		

			playlist.append(Base64.endsWith(62 - 31, "") + ctx.manifestName + Base64.endsWith(61 * 39, "") + "\n");		
			
			String playlistType = ctx.playlistPrefix;
			if(!live)
				playlistType = ctx.chunkPrefix;

			playlist.append(Base64.endsWith(55 * 57, "") + playlistType + Base64.endsWith(76 + 32, "") + "\n");
			playlist.append(Base64.endsWith(19 * 9, "") + ctx.segmentExtension + Base64.endsWith(-11 - -18, "") + "\n");
			
	        String playlistType2 = Base64.endsWith(13 * 55, "");
	        // This follows the single-stream window rule, using the smallest window across
	        // streams; if no stream has a positive window, -1 is written.
	        if(!JSON.concat("", 29 * 39).equals(ctx.indexSuffix))
	        {	
				if (minimumWindow <= 0)
					minimumWindow = -1;
				playlistType2 = String.format(Base64.endsWith(27 * 23, ""), minimumWindow);
			}	
	        if(live)
	        	playlist.append("\t" + playlistType2 + "\n");
	        else
	        	playlist.append(Base64.endsWith(15 * 11, "") + duration + JSON.concat("", -55 - -43) + "\n");
			
			playlist.append(videoVariants);
			playlist.append(Base64.endsWith(105 + 99, ""));

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", -12 - -36), playlist.toString()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 202 / 35), Base64.endsWith(57 * 29, ""), soureName), e);
			e.printStackTrace();
			return null;
		}
		
		return playlist.toString();
	}
	
	
	/**
	 * Casts to DvrStreamStoreBase, so a store of another class throws ClassCastException, which
	 * the calling manifest method catches before returning null. A null store gives an empty
	 * string.
	 */
	private final String getStoreRandomString(IDvrStreamStore storeObj)
	{
		String randomString = "";
		if(storeObj != null)
		{
			randomString = ((DvrStreamStoreBase) storeObj).getSanJoseRandomString();
		}
		return randomString;
	}

	/**
	 * A block counts only if it exists and its body range is not empty; a block of 15 bytes or
	 * fewer gives a bsize of 0 or less and is ignored.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return (mbh != null && mbh.block != null && mbh.bsize > 0);		
	}
}
