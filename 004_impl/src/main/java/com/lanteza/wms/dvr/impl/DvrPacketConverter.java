/*
 * Turns buffered packets from a DVR packet holder into DvrChunk objects whose bytes are a
 * fragmented MP4 header followed by the raw media payloads. Each public create method for audio,
 * video or data does the same steps. It reads timing from the holder and converts its packets into
 * smooth-streaming media packets. It then derives a bitrate and copies the encryption entries.
 * Finally createFragmentHeader writes the moof box and mdat box header, and assembleChunkData
 * appends every packet's payload fragments after them. Millisecond timecodes are multiplied by
 * 10000 to reach the fragment timescale, and metadata packets take a separate path that yields a
 * header-only chunk with zero duration.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	public DvrPacketConverter() {
	}

	/**
	 * Builds an audio chunk from a holder that is either one packet or a group of packets. The
	 * holder's codec info is cast to MediaCodecInfoAudio without a check.
	 */
	public DvrChunk createDvrAudioChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder audioHolder) {
		DvrChunk dvrChunk = new DvrChunk();
		List<DvrMediaPacket> mediaPackets = getMediaPackets(audioHolder);
		long packetTimecode = audioHolder.getPacketTimecode();
		long packetTimecode90 = audioHolder.getPacketTimecode90();
		long utcStart = audioHolder.getUtcTimecode();
		
		dvrChunk.setDvrStart(startTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStart);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		
		IMediaCodecInfo codecInfo = audioHolder.getCodecInfo();
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);

		// The bitrate comes from the converted payload sizes over the duration in milliseconds;
		// see computeBitrate.
		int bitrate = computeBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// add encryption info
		DvrEncryptionInfoHolder encryptionInfoHolderIn = audioHolder.getEncryptions();
		// A fresh holder is always attached, so the chunk carries a non-null, possibly empty,
		// encryption holder even when the input has none.
		DvrEncryptionInfoHolder encryptionInfoHolderOut = new DvrEncryptionInfoHolder();
		if(encryptionInfoHolderIn!=null && !CollectionUtils.isEmpty(encryptionInfoHolderIn.getEncrypts()))
		{
			for(IDvrEncryptionInfo enc : encryptionInfoHolderIn.getEncrypts())
				encryptionInfoHolderOut.addEncryption(enc);
		}
		dvrChunk.setEncrypts(encryptionInfoHolderOut);

		// build header and packet data for file
		DvrChunkHeader chunkHeader = createFragmentHeader(startTimecode, sequenceNumber, duration, bitrate, audioHolder);
		byte[] audioData = assembleChunkData(mediaPackets, chunkHeader);
		dvrChunk.setBytes(audioData);
		
		return dvrChunk;
	}

	// builds the byte array for a given dvr chunk
	private final byte[] assembleChunkData(List<DvrMediaPacket> mediaPackets, final DvrChunkHeader chunkHeader) {
		final PacketFragmentList packetFragmentList = new PacketFragmentList();
		// add chunk header fragment
		packetFragmentList.addPacketFragment(chunkHeader.getHeaderData());
		// add fragments for each media packet
		for(DvrMediaPacket mediaPacket : mediaPackets) {
			// Only payload fragments are copied, because convertToSmoothPacket already skipped the
			// FLV tag header bytes.
			List<IPacketFragment> fragments = mediaPacket.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment fragment : fragments) {
				packetFragmentList.addPacketFragment(fragment);
			}
		}
		return packetFragmentList.toByteArray();
	}

	/**
	 * Follows the audio path, except that the codec info is cast to MediaCodecInfoVideo and stored
	 * as video info.
	 */
	public DvrChunk createDvrVideoChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder videoHolder) {
		List<DvrMediaPacket> mediaPackets = getMediaPackets(videoHolder);
		
		DvrChunk dvrChunk = new DvrChunk();
		
		long packetTimecode = videoHolder.getPacketTimecode();
		long packetTimecode90 = videoHolder.getPacketTimecode90();
		long utcStart = videoHolder.getUtcTimecode();
		
		dvrChunk.setDvrStart(startTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStart);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		
		IMediaCodecInfo codecInfo = videoHolder.getCodecInfo();
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
		
		int bitrate = computeBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// add encryption info
		DvrEncryptionInfoHolder encryptionInfoHolderIn = videoHolder.getEncryptions();
		DvrEncryptionInfoHolder encryptionInfoHolderOut = new DvrEncryptionInfoHolder();
		if(encryptionInfoHolderIn!=null && !CollectionUtils.isEmpty(encryptionInfoHolderIn.getEncrypts()))
		{
			for(IDvrEncryptionInfo enc : encryptionInfoHolderIn.getEncrypts())
				encryptionInfoHolderOut.addEncryption(enc);
		}
		dvrChunk.setEncrypts(encryptionInfoHolderOut);

		DvrChunkHeader chunkHeader = createFragmentHeader(startTimecode, sequenceNumber, duration, bitrate, videoHolder);
		byte[] videoData = assembleChunkData(mediaPackets, chunkHeader);
		dvrChunk.setBytes(videoData);
		
		return dvrChunk;
	}

	/**
	 * Writes the moof box and the mdat box header into one buffer, sized up front by
	 * DvrChunkCreator.getFragmentSize. If any step throws, it logs the error and returns null.
	 */
	private final DvrChunkHeader createFragmentHeader(long dvrStartTimecode, int sequenceNumber, int duration, int bitrate, DvrPacketHolder holder) {
		
		DvrChunkHeader chunkHeader = null;
		try {
			// The holder's packets are converted again here, separately from the list the caller
			// already built.
			List<DvrMediaPacket> mediaPackets = getMediaPackets(holder);

			List<IMP4MediaPacket> smoothMediaPackets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());
			for (DvrMediaPacket mediaPacket : mediaPackets) {
				smoothMediaPackets.add(mediaPacket.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext writerCtx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();

			mediaInfo.packets = smoothMediaPackets;
			// The last timecode is the first packet's timecode plus the duration, both in the
			// fragment timescale. For example, a first packet at 1000 ms (10,000,000) with a 2000
			// ms duration gives 30,000,000. This needs at least one packet, since get(0) is read.
			mediaInfo.lastTimecode = smoothMediaPackets.get(0).getTimecode() + (duration) * 10000;
			mediaInfo.timescaleAdjust = 1;
			mediaInfo.sequenceNumber = sequenceNumber;
			// dvrStartTimecode and duration are in milliseconds here and are scaled by 10000 to
			// match the packet timecodes.
			mediaInfo.startTimecode = ((long) dvrStartTimecode) * 10000;
			mediaInfo.duration = duration * 10000;

			IMediaCodecInfo codecInfo = holder.getCodecInfo();

			int fragSize = DvrChunkCreator.getFragmentSize(mediaInfo, holder, false);
			// The mdat size covers only the media payloads, which assembleChunkData appends later
			// rather than storing them in this buffer.
			int mdatSize = DvrChunkCreator.getMediaSize(mediaInfo);
			byte[] fragmentData = new byte[fragSize];

			// build fragment header
			int off = 0;
			// Box order matters: moof opens, the two UUID boxes and mfhd follow, then traf wraps
			// tfhd, trun, sdtp and a UUID box. Each stop call is paired with its start call
			// through the shared writerCtx.
			off = DvrChunkCreator.writeStartMOOF(fragmentData, off, writerCtx);

			// uuid boxes first
			off = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentData, off, writerCtx, holder, dvrStartTimecode, duration, bitrate);
			off = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentData, off, writerCtx, codecInfo, holder.getType(), holder.getCodec());

			off = DvrChunkCreator.writeAtomMFHD(fragmentData, off, writerCtx, mediaInfo);

			off = DvrChunkCreator.writeStartTRAF(fragmentData, off, writerCtx);

			off = DvrChunkCreator.writeAtomTFHD(fragmentData, off, writerCtx, mediaInfo);

			off = DvrChunkCreator.writeAtomTRUN(fragmentData, off, writerCtx, mediaInfo);
			off = DvrChunkCreator.writeAtomSDTP(fragmentData, off, writerCtx, mediaInfo);
			off = DvrChunkCreator.writeAtomUUID(fragmentData, off, writerCtx, mediaInfo);

			off = DvrChunkCreator.writeStopTRAF(fragmentData, off, writerCtx);
			
			off = DvrChunkCreator.writeStopMOOF(fragmentData, off, writerCtx);

			// Only the mdat header is written here; its size is taken from mdatSize so that the
			// payload appended afterwards falls inside it.
			off = DvrChunkCreator.writeStartMDAT(fragmentData, off, writerCtx);

			off = DvrChunkCreator.writeStopMDAT(fragmentData, off, writerCtx, mdatSize);

			chunkHeader = new DvrChunkHeader();
			PacketFragment headerData = new PacketFragment(fragmentData, 0, fragSize);
			chunkHeader.setHeaderData(headerData);
		} catch (Exception e) {
			// Logs the exception text and returns chunkHeader, which is still null when the
			// failure came before it was assigned.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.lastIndexOf(100 + 20, "") + e.toString());
			e.printStackTrace();
		}
		return chunkHeader;
	}

	/**
	 * Header-only variant for metadata: a moof box that holds a single UUID box built from the AMF
	 * packet, sized by DvrOnMetadataChunkWriter.getFragmentSize.
	 */
	private final DvrChunkHeader createMetadataHeader(long dvrStartTimecode, long streamStartTimecode, AMFPacket metadataPacket) {
		DvrChunkHeader chunkHeader = null;
		try {

			MP4FragmentWriterContext writerCtx = new MP4FragmentWriterContext();

			int off = 0;

			int fragSize = DvrOnMetadataChunkWriter.getFragmentSize(metadataPacket);
			byte[] fragmentData = new byte[fragSize];

			// build fragment header
			off = DvrOnMetadataChunkWriter.writeStartMOOF(fragmentData, off, writerCtx);
			off = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragmentData, off, writerCtx, metadataPacket);			
			off = DvrOnMetadataChunkWriter.writeStopMOOF(fragmentData, off, writerCtx);


			chunkHeader = new DvrChunkHeader();
			IPacketFragment headerData = new PacketFragment(fragmentData, 0, fragSize);
			chunkHeader.setHeaderData(headerData);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.lastIndexOf(1 + 48, "") + e.toString());
			e.printStackTrace();
		}
		return chunkHeader;
	}

	/**
	 * A group holder yields one media packet per child in child order, and a null or empty child
	 * list yields an empty list. A single holder yields a list of one.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder audioHolder) {
		List<DvrMediaPacket> dvrPackets = new ArrayList<DvrMediaPacket>();
		if (audioHolder.isGroup()) {
			List<DvrPacketHolder> holders = audioHolder.getHolders();
			if (holders != null && !holders.isEmpty()) {
				for (DvrPacketHolder pktHolder : holders) {
					DvrMediaPacket dvrMediaPacket = toMediaPacket(pktHolder);
					dvrPackets.add(dvrMediaPacket);
				}
			}
		} else {
			DvrMediaPacket dvrMediaPacket = toMediaPacket(audioHolder);
			dvrPackets.add(dvrMediaPacket);
		}
		return dvrPackets;
	}

	/**
	 * Converts one non-group holder and carries over its 90 kHz timecode. A group holder, or a
	 * packet type that convertToSmoothPacket does not handle, yields null.
	 */
	private final DvrMediaPacket toMediaPacket(final DvrPacketHolder packetHolder) {
		DvrMediaPacket dvrMediaPacket = null;
		if (!packetHolder.isGroup()) {
			AMFPacket amfPacket = packetHolder.getPacket();
			SmoothStreamingMediaPacket smoothMediaPacket = convertToSmoothPacket(amfPacket);
			long timecode90 = packetHolder.getPacketTimecode90();
			if (smoothMediaPacket != null) {
				dvrMediaPacket = new DvrMediaPacket(smoothMediaPacket);
				dvrMediaPacket.setTimecode90(timecode90);
			}
		}
		return dvrMediaPacket;
	}

	/**
	 * Strips the FLV tag header from the AMF packet body and wraps the rest as a smooth-streaming
	 * packet. Types other than 9 (video), 8 (audio) and 18 (metadata) return null. The first data
	 * byte is read before the type check, so the data must not be empty.
	 */
	private final SmoothStreamingMediaPacket convertToSmoothPacket(final AMFPacket packet) {
		SmoothStreamingMediaPacket smoothPacket = null;

		int packetType = packet.getType();
		int packetSize = packet.getSize();
		// For example, an absolute timecode of 1500 ms becomes 15,000,000.
		long packetTimecode = packet.getAbsTimecode()*10000; // msec -> fragment timescale
		byte[] packetData = packet.getData();
		int packetHeader = packetData[0] & 0xff;

		if (packetType == 9) { // video data
			int packetFrameType = FLVUtils.getFrameType(packetHeader);
			int packetVideoCodecId = FLVUtils.getVideoCodec(packetHeader);
			int videoTimecodeOffset = 0;
			// For AVC the composition time offset sits in the 5-byte video tag header, so it is
			// read only when at least 5 bytes exist, and it is scaled like the timecode.
			if (packetVideoCodecId == 7) { // H.264
				if (packetSize >= 5) {
					videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData) * 10000; // msec -> fragment timescale
				}
			}
			PacketFragment smoothFragment = null;
			PacketFragmentList smoothFragmentList = new PacketFragmentList();
			// The first 5 bytes are skipped for every video codec: the frame/codec byte, the AVC
			// packet type and the composition time.
			smoothFragmentList.addPacketFragment(new PacketFragment(packetData, 5, packetSize-5));

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(9);
			smoothPacket.getFragmentList().addPacketFragments(smoothFragmentList);
			smoothPacket.setTimecode(packetTimecode);
			smoothPacket.setCTTS(videoTimecodeOffset);
			smoothPacket.setFrameType(packetFrameType);
		} else if (packetType == 8) { // audio data
			PacketFragment smoothFragment = null;
			int id = FLVUtils.getAudioCodec(packetHeader);
			int hdrSize = 1;
			// AAC (mp4) uses hdr sz of 2
			if (id == 10) {
				hdrSize = 2;
			}
			smoothFragment = new PacketFragment(packetData, hdrSize, packetSize - hdrSize);
			
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(8);
			smoothPacket.setTimecode(packetTimecode);
			smoothPacket.getFragmentList().addPacketFragment(smoothFragment);
		}
		else if(packetType == 18) // metadata object
		{
			// Metadata keeps the whole body, first byte included.
			PacketFragment smoothFragment = new PacketFragment(packetData, 0, packetSize);
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(18);
			smoothPacket.setTimecode(packetTimecode);
			smoothPacket.getFragmentList().addPacketFragment(smoothFragment);
		}

		return smoothPacket;
	}

	/**
	 * Builds a data-track chunk by the same flow as audio and video, but stores no codec info on
	 * the chunk; the header still takes codec info from the holder.
	 */
	public DvrChunk createDvrDataChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder dataHolder) {
		long packetTimecode = dataHolder.getPacketTimecode();
		long packetTimecode90 = dataHolder.getPacketTimecode90();
		long utcStart = dataHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPackets = getMediaPackets(dataHolder);
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(startTimecode);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcStart);		
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		
		int bitrate = computeBitrate(duration, mediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// add encryption info
		DvrEncryptionInfoHolder encryptionInfoHolderIn = dataHolder.getEncryptions();
		DvrEncryptionInfoHolder encryptionInfoHolderOut = new DvrEncryptionInfoHolder();
		if(encryptionInfoHolderIn!=null && !CollectionUtils.isEmpty(encryptionInfoHolderIn.getEncrypts()))
		{
			for(IDvrEncryptionInfo enc : encryptionInfoHolderIn.getEncrypts())
				encryptionInfoHolderOut.addEncryption(enc);
		}
		dvrChunk.setEncrypts(encryptionInfoHolderOut);

		DvrChunkHeader chunkHeader = createFragmentHeader(startTimecode, sequenceNumber, duration, bitrate, dataHolder);
		byte[] dataBytes = assembleChunkData(mediaPackets, chunkHeader);
		dvrChunk.setBytes(dataBytes);
		return dvrChunk;
	}

	/**
	 * Returns bits per second from the total payload bytes and a duration in milliseconds. For
	 * example, 50,000 bytes over 2000 ms gives 50,000*8*1000/2000 = 200,000. A zero or negative
	 * duration yields 0 instead of dividing.
	 */
	private final int computeBitrate(final long duration, final List<DvrMediaPacket> mediaPackets) {
		int bitrate = 0;
		long nbytes = 0;
		for(DvrMediaPacket mediaPacket : mediaPackets) {
			nbytes += mediaPacket.getSmoothMediaPacket().getSize();
		}
		if (duration > 0)
			bitrate = (int) ((nbytes * 8 * 1000) / duration);
		return bitrate;
	}

	/**
	 * Builds a metadata chunk with zero duration and no bitrate or encryption. Its 90 kHz start is
	 * the millisecond timecode times 90, so 2000 ms gives 180,000, and its bytes are the header
	 * buffer alone.
	 */
	public DvrChunk createDvrOnMetadataChunk(long startTimecode, long packetTimecode, AMFPacket packet)
	{
		DvrChunk dvrChunk = new DvrChunk();
		
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode * 90);
		dvrChunk.setDvrStart(startTimecode);
		dvrChunk.setDuration(0);
		
		DvrChunkHeader chunkHeader = createMetadataHeader(startTimecode, packetTimecode, packet);
		dvrChunk.setBytes(chunkHeader.getHeaderData().getBuffer());
		
		return dvrChunk;
	}
	
}
