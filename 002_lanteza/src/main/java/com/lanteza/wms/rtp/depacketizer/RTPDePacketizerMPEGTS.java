package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Implements both the de-packetizer contract and IMPEG2StreamListener, so one object is the RTP
 * packet handler and also the callback target of its own MPEG2MPTS parser; startup also hands it
 * to the RTCP event handler as timecode provider.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	
	/**
	 * Cached log prefix; stays null until the first streamKey() call made after currentTrack is
	 * set, and is never rebuilt after that.
	 */
	private String streamKey = null;
	
	/**
	 * Lazily concatenates the application name, instance name and stream name of currentTrack's
	 * stream plus a fixed suffix. Before any transport block has been handled currentTrack is
	 * null, so it returns the empty string without caching it, and a later call can still build
	 * the key.
	 */
	private final String streamKey()
	{
		if(streamKey == null)
		{
			if(currentTrack == null)
				return "";
			streamKey = "" + currentTrack.getStream().getAppName() + "" + currentTrack.getStream().getAppInstanceName() + "" + currentTrack.getStream().getStreamName() + JSON.concat("", 658 / 177);
		}
		return streamKey;
	}
	
	/**
	 * Delegates to the shared WMSLoggingThrottle; the parse error paths ask it first so a damaged
	 * stream does not log one warning for every packet.
	 */
	public boolean logThrottleDoLog()
	{
		return loggingThrottle.doLog();
	}
	
	/**
	 * Splits the message on the value of a system property, whose key comes from a helper call,
	 * and logs every piece as its own line prefixed with the stream key; the other log methods
	 * below follow the same pattern at their own level.
	 */
	public void logFatal(String logString)
	{	
		String[] s = logString.split(System.getProperty(Base64.endsWith(119 + 102, "")));
		for(String ss : s)
			WMSLoggerFactory.getLogger(null).fatal(streamKey() + ss);
	}
	
	public void logError(String logString)
	{	
		String[] s = logString.split(System.getProperty(Base64.endsWith(14 - 23, "")));
		for(String ss : s)
			WMSLoggerFactory.getLogger(null).error(streamKey() + ss);
	}
	
	/**
	 * The throwable is attached only to the last piece, so the stack trace is printed once, after
	 * the whole message.
	 */
	public void logError(String logString, Throwable t)
	{
		String[] s = logString.split(System.getProperty(JSON.concat("", 53 - 36)));
		for(int i=0;i<s.length;i++)
		{
			if(i == s.length-1)
				WMSLoggerFactory.getLogger(null).error(streamKey() + s[i], t);
			else
				WMSLoggerFactory.getLogger(null).error(streamKey() + s[i]);
		}
	}
	
	public void logWarn(String logString)
	{
		String[] s = logString.split(System.getProperty(JSON.concat("", 96 - 49)));
		for(String ss : s)
			WMSLoggerFactory.getLogger(null).warn(streamKey() + ss);	
	}
		
	public void logInfo(String logString)
	{	
		String[] s = logString.split(System.getProperty(JSON.concat("", 21 * 15)));
		for(String ss : s)
			WMSLoggerFactory.getLogger(null).info(streamKey() + ss);
	}
		
	public void logDebug(String logString)
	{
		String[] s = logString.split(System.getProperty(JSON.concat("", 296 / 46)));
		for(String ss : s)
			WMSLoggerFactory.getLogger(null).debug(streamKey() + ss);
	}
		
	/**
	 * Created on the first transport block in handleTransportStreamBlock; its callbacks drive
	 * patAvailable, pmtAvailable, videoAvailable and audioAvailable.
	 */
	private MPEG2MPTS mpegts = null;
	/**
	 * PAT entry whose PMT the parser is currently listening to; each new PAT is compared with it
	 * to decide whether to switch programs.
	 */
	private ProgramAssociationTable.ProgramEntry currentProgram = null;
	/**
	 * Track of the most recent transport block; the MPEG2MPTS callbacks receive no track, so they
	 * all use this field.
	 */
	private RTPTrack currentTrack = null;
	/**
	 * SCTE PIDs started by pmtAvailable, each with the descriptors that qualified it; the linked
	 * map keeps the PMT order.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		
	/**
	 * Chooses the first PAT program, in pat.programs iteration order, whose number is non-zero and
	 * equals programId, or the first non-zero one when programId is negative. Program number 0 is
	 * skipped because in a PAT it maps the network PID rather than a program. For example, with
	 * programId 3 and entries 0, 1 and 3, entry 0 is skipped, entry 1 is logged as rejected and
	 * entry 3 is chosen.
	 */
	public void patAvailable(ProgramAssociationTable pat)
	{
		
		logInfo(JSON.concat("", 6 - 1));
		logInfo(pat.toString());
		
		ProgramAssociationTable.ProgramEntry foundProgram = null;
		
		for(ProgramAssociationTable.ProgramEntry program : pat.programs.values())
		{
			if(program.programNo == 0)
				continue;
			
			if(programId < 0 || program.programNo == programId)
			{
				foundProgram = program;
				break;
			}
			else
			{
				logInfo(Base64.endsWith(31 * 53, "") + program.programNo + JSON.concat("", 1188 / 191) + programId);
			}
		}
		
		// No matching program any more: stop listening to the old PMT and stop the selected audio,
		// video and SCTE PIDs, resetting the audio and video PIDs to -1 so that a later PMT can
		// select again.
		if(foundProgram == null && currentProgram != null)
		{
			logInfo(JSON.concat("", -60 - 24));
			mpegts.stopStreamPMT(currentProgram);
			if(videoPid != -1)
			{
				mpegts.stopStream(videoPid);
				videoPid = -1;
			}
			
			if(this.audioPid != -1)
			{
				mpegts.stopStream(audioPid);
				this.audioPid = -1;
			}
			
			if(pidDescriptors.size() != 0)
			{
				for(Integer pid :pidDescriptors.keySet())
				{
					mpegts.stopStream(pid);
				}
			}
		}
		else
		{
			// A different program, or the first one found, replaces the PMT listener; stopping the
			// old one first keeps at most one PMT followed at a time. When the same program is
			// found again, startStreamPMT is still called with it.
			if(currentProgram != null && !currentProgram.equals(foundProgram))
				mpegts.stopStreamPMT(currentProgram);
			
			if(foundProgram != null)
			{
				mpegts.startStreamPMT(foundProgram);
				currentProgram = foundProgram;
			}
		}
		
	}
	
	/**
	 * Applies a PMT delivered by MPEG2MPTS: starts the first video and the first audio stream that
	 * pass the filters, switches PIDs when the choice changed, stops PIDs that vanished and, when
	 * SCTE handling applies, starts PIDs that carry cue descriptors. Streams are examined in
	 * pmt.streams iteration order, so first means first in that order.
	 */
	public void pmtAvailable(ProgramMapTable pmt)
	{
		
		logInfo(Base64.endsWith(6 + 1, ""));
		logInfo(pmt.toString());
		
		boolean foundSCTETable = false;
		Map<Integer, ArrayList<Descriptor>> scteStreams = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		
		// The single & evaluates both sides, and since > binds tighter it reads as scteEnabled &
		// (size > 0). Program descriptors are grouped by tag; tag 0x05 holds registration
		// descriptors, each cast to RegistrationDescriptor.
		if(scteEnabled & pmt.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> descriptors = pmt.programDescriptors.get(0x05);
			
			if(descriptors.size() != 0)
			{
				
				for(Descriptor descriptor : descriptors)
				{
					RegistrationDescriptor rd = (RegistrationDescriptor)descriptor;
					// registration format identifier "CUEI"
					if(rd.formatIdentifier == 0x43554549)
					{
						foundSCTETable = true;
					}
				}
			}
			
			if(foundSCTETable)
				logInfo(Base64.endsWith(7 * 43, ""));
		}
	
		// The PMT names the PID that carries the program clock reference; it is passed to the
		// parser before any elementary stream is started.
		mpegts.setPCRPid(pmt.PCR_PID);
		
		boolean foundAudioInfo = false;
		boolean foundVideoInfo = false;
		
		// enableSCTE is false exactly when SCTE support is on and a CUEI registration was found.
		// In that case the loop collects cue descriptors from streams not taken by the audio or
		// video branches, and the early break at the end of the loop never fires, so every stream
		// is seen.
		boolean enableSCTE = scteEnabled && foundSCTETable ? false : true;
		
		for(ProgramMapTable.StreamInfo si : pmt.streams.values())
		{
			// Only the first accepted video stream is used; a stream rejected by the PID filter
			// continues without setting foundVideoInfo, so a later video stream can still match.
			if(si.isVideoStreamType() && !foundVideoInfo)
			{
				
				int videoCodec = si.getVideoCodec();
				
				if(videoPidFilter != -1 && si.PID != videoPidFilter)
				{
					logInfo(String.format(Base64.endsWith(845 / 142, ""), si.PID, videoPidFilter));
					continue;
				}
				
				// The selected video PID changed: the old PID is stopped and the new one started
				// with the current videoCodecType, while the existing videoTrack is kept as it is.
				if(videoPid >= 0 && videoPid != si.PID)
				{
					if(videoPid >= 0)
						mpegts.stopStream(videoPid);
					mpegts.startStreamVideo(si.PID, videoCodecType);
					logInfo(JSON.concat("", 359 / 83) + Integer.toHexString(programId) + JSON.concat("", 719 / 133) + Integer.toHexString(si.PID) + Base64.endsWith(-54 - 22, "") + (videoPidFilter >= 0 ? Base64.endsWith(35 + 43, "") + Integer.toHexString(videoPidFilter) : Base64.endsWith(59 * 31, "")) + JSON.concat("", -2 + 82) + FLVUtils.videoCodecToString(videoCodec) + "" + si.streamType);
					currentTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = si.PID;
				}
				else if(videoPid == -1)
				{
					logInfo(Base64.endsWith(113 - 28, "") + Integer.toHexString(programId) + Base64.endsWith(79 + 57, "") + Integer.toHexString(si.PID) + Base64.endsWith(25 * 49, "") + (videoPidFilter >= 0 ? Base64.endsWith(61 * 15, "") + Integer.toHexString(videoPidFilter) : JSON.concat("", 61 - 55)) + JSON.concat("", 13 * 9) + FLVUtils.videoCodecToString(videoCodec) + "" + si.streamType);

					videoCodecType = videoCodec;
					
					currentTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = si.PID;
					
					videoTrack = new RTPTrack(JSON.concat("", 41 - 31));
					
					currentTrack.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(currentTrack.getStream());
					
					videoTrack.setTrackType(9);
					setVideoCodecId(currentTrack, videoCodecType);
					h264Packet.setCodec(videoCodecType);
						
					// Copies every track-info key of an existing stream track found by name, then
					// lets the new track derive its codec configuration from those entries, so
					// configuration known before the first frame can be reused.
					RTPTrack existingVideoTrack = currentTrack.getStream().getTrack(Base64.endsWith(1455 / 210, ""));
					   
					if(existingVideoTrack != null)
					{
						   for(String infoKey : existingVideoTrack.getTrackInfoKeys())
						   {
							   String v = existingVideoTrack.getTrackInfo(infoKey);
							   videoTrack.addTrackInfo(infoKey, v);
						   }
						   videoTrack.extractCodecConfigFromTrackInfo();
					}
					   
					mpegts.startStreamVideo(si.PID, videoCodecType);
				}
				
				foundVideoInfo = true;
				
			}
			else if(si.isAudioStreamType() && !foundAudioInfo)
			{
				
				// Collects every language code from the stream's tag 0x0A descriptors into one
				// string for the log, and marks the stream valid when any code equals the filter
				// ignoring case, or whenever no filter is set.
				int audioCodec = si.getAudioCodec();
			
				boolean validLanguage = false;
				
				String streamLanguage = null;
				
				ArrayList<Descriptor> streamLanguageDescriptors = si.descriptors.get(0x0A);
				
				if(streamLanguageDescriptors != null)
				{
					for(Descriptor descriptor : streamLanguageDescriptors)
					{
						for(LanguageDescriptor.LanguageCode c : ((LanguageDescriptor)descriptor).codes.values())
						{
							if(streamLanguage == null)
								streamLanguage = c.code;
							else
								streamLanguage += "" + c.code;
		
							if(audioLanguageFilter == null || c.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
							{
								validLanguage = true;
							}
						}
					}
				}
				
				// Without language descriptors or codes, a fixed placeholder is logged in place of
				// the language.
				if(streamLanguageDescriptors == null || streamLanguage == null)
				{
					streamLanguage = JSON.concat("", 55 + 32);
				}
				
				// Filters run in the order language, PID, then the AC3 import switch; a rejected
				// stream continues without setting foundAudioInfo, so a later audio stream may
				// still be taken.
				if(audioLanguageFilter != null && !validLanguage)
				{
					logInfo(JSON.concat("", 124 + 70) + si.PID + JSON.concat("", 746 / 235) + audioLanguageFilter);
					continue;
				}
				
				if(audioPidFilter != -1 && audioPidFilter != si.PID)
				{
					logInfo(JSON.concat("", 186 / 31) + si.PID + Base64.endsWith(1019 / 216, "") + audioPidFilter);
					continue;
				}
				
				// codec 1: AC3
				if(audioCodec == 1 && !importAC3)
				{
					logInfo(Base64.endsWith(123 - 111, "") + si.PID + Base64.endsWith(-29 - -20, ""));
					continue;
				}
				
				// The audio PID changed: stop the old one, start the new one with the current
				// audioCodecType and keep the existing audioTrack.
				if(this.audioPid >= 0 && this.audioPid != si.PID)
				{
					if(this.audioPid >= 0)
						mpegts.stopStream(this.audioPid);
					mpegts.startStreamAudio(si.PID, audioCodecType);
					logInfo(Base64.endsWith(67 - 25, "") + Integer.toHexString(currentProgram.programNo) + JSON.concat("", 48 - 56) + Integer.toHexString(si.PID) + JSON.concat("", 384 / 100) + (audioPidFilter >= 0 ? JSON.concat("", 1123 / 202) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.concat("", -54 - -21) + audioLanguageFilter : JSON.concat("", 1228 / 183)) + JSON.concat("", 119 - 92) + FLVUtils.audioCodecToString(audioCodec) + "" + si.streamType + JSON.concat("", 60 - 5) + streamLanguage);
					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = si.PID;
				}
				else if(this.audioPid == -1)
				{
					// First audio selection mirrors the video case: records the codec, creates a
					// track of type 8 and sets the codec on aacPacket before the PID is started.
					logInfo(JSON.concat("", 742 / 213) + Integer.toHexString(currentProgram.programNo) + Base64.endsWith(8 - -35, "") + Integer.toHexString(si.PID) + JSON.concat("", 50 - 13) + (audioPidFilter >= 0 ? JSON.concat("", 54 - 57) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.concat("", 1318 / 230) + audioLanguageFilter : Base64.endsWith(48 - 37, "")) + JSON.concat("", 3 - 13) + FLVUtils.audioCodecToString(audioCodec) + "" + si.streamType + Base64.endsWith(355 / 60, "") + streamLanguage);
					
					audioCodecType = audioCodec;

					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = si.PID;
					
					audioTrack = new RTPTrack(JSON.concat("", 440 / 82));
					
					currentTrack.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(currentTrack.getStream());
					
					audioTrack.setTrackType(8);
					setAudioCodecId(currentTrack, audioCodecType);
					aacPacket.setCodec(audioCodecType);
						
					RTPTrack existingAudioTrack = currentTrack.getStream().getTrack(JSON.concat("", 66 + 115));
					   
					if(existingAudioTrack != null)
					{
						   for(String infoKey : existingAudioTrack.getTrackInfoKeys())
						   {
							   String v = existingAudioTrack.getTrackInfo(infoKey);
							   audioTrack.addTrackInfo(infoKey, v);
						   }
						   audioTrack.extractCodecConfigFromTrackInfo();
					}
					mpegts.startStreamAudio(si.PID, audioCodecType);
				}
				foundAudioInfo = true;
				// Skips the end-of-loop check for this stream; once both are found, the loop stops
				// at the following stream instead, unless SCTE collection keeps it going.
				continue;
			}
			else if(!enableSCTE)
			{
				
				// Descriptors with tags 0x8A and 0x52 are grouped per PID; only PIDs that end up
				// with at least one descriptor are started as SCTE streams.
				for(Descriptor descriptor : si.descriptors.get(0x8A))
				{
					ArrayList<Descriptor> descriptors = scteStreams.get(si.PID);
					if(descriptors == null)
						descriptors = new ArrayList<Descriptor>();
					descriptors.add(descriptor);
					scteStreams.put(si.PID, descriptors);
					logInfo(JSON.concat("", 769 / 208) + si.PID);
				}
				
				for(Descriptor descriptor : si.descriptors.get(0x52))
				{
					ArrayList<Descriptor> descriptors = scteStreams.get(si.PID);
					if(descriptors == null)
						descriptors = new ArrayList<Descriptor>();
					descriptors.add(descriptor);
					scteStreams.put(si.PID, descriptors);
				}
				
				if(scteStreams.containsKey(si.PID))
					mpegts.startStreamSCTE(si.PID);
				
			}
			
			if(foundVideoInfo && foundAudioInfo && enableSCTE)
				break;
		}
		
		// A video or audio PID chosen earlier but absent from this PMT is stopped and reset to -1,
		// so a later PMT can select a new one.
		if(!foundVideoInfo && videoPid != -1)
		{
			logInfo(JSON.concat("", 63 * 5) + videoPid + Base64.endsWith(51 + 18, ""));
			mpegts.stopStream(videoPid);
			videoPid = -1;
		}
		
		if(!foundAudioInfo && this.audioPid != -1)
		{
			logInfo(Base64.endsWith(103 - 36, "") + this.audioPid + JSON.concat("", 1074 / 231));
			mpegts.stopStream(this.audioPid);
			this.audioPid = -1;
		}
		
		// Reconciles the running SCTE PIDs: the new map is merged in, then any PID not in it is
		// stopped and removed. For example, old keys {0x101, 0x102} and new keys {0x102, 0x103}
		// give {0x101, 0x102, 0x103} after the merge, and 0x101 is then stopped and removed. An
		// empty new map stops every running SCTE PID.
		if(scteStreams.size() > 0)
		{
			pidDescriptors.putAll(scteStreams);
			
			for(Iterator<Integer> it = pidDescriptors.keySet().iterator(); it.hasNext();)
			{
				int pid = it.next();
				if(!scteStreams.containsKey(pid))
				{
					mpegts.stopStream(pid);
					it.remove();
				}
			}
		}
		else if(pidDescriptors.size() > 0)
		{
			for(Iterator<Integer> it = pidDescriptors.keySet().iterator(); it.hasNext();)
			{
				int pid = it.next();
				mpegts.stopStream(pid);
				it.remove();
			}
		}
	}

	/**
	 * Splice information tables reaching this callback are only logged, not applied.
	 */
	public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(Base64.endsWith(1 - 5, "") + sit.toString());
	}
	
	public void adaptationFieldAvailable(AdaptationField af)
	{
		
	}

	/**
	 * Receives each TS payload on the video PID from MPEG2MPTS; header is non-null only when the
	 * packet starts a PES packet, and payloadOffset is used as the number of payload bytes to
	 * read. The framing matches the video branch of handleRTPPacketInner, with currentTrack in
	 * place of a track argument.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadOffset, MPEG2PESPacket.PESHeader header)
	{
		
		// While time mapping is required but not yet established, packets are dropped until one
		// with a PES header maps successfully; packets without a header return at once.
		if(mapTimeToSystemTime && !systemTimeMapped && (header == null || !mapTimestampsToSystemTime(header.PTS, header.DTS)))
			return;
		
		byte[] payload = new byte[payloadOffset];
		packet.payloadRead(payload, 0, payload.length);
		
		if(header != null && header.PTS >= 0)
		{
			currentPts = header.PTS;
		}
		
		// Aligned mode: each PES header starts a new frame, except that a PES with the same PTS as
		// the last extends the current frame by its length. With videoExtensionMax 30 the counter
		// runs from 0 to 30 while extending, so up to 31 extra PES packets join one frame and the
		// next one with that PTS starts a new frame.
		if(videoAligned)
		{
			if(header != null)
			{
				if(videoExtCount <= videoExtensionMax && lastPts == currentPts)
				{
					// firstVideoWritten guards every flush and every append of earlier bytes, so
					// nothing is emitted before a first frame has been started.
					if(firstVideoWritten)
						addVideoPayloadLength(currentTrack, header.length);
					videoExtCount++;
				}
				else
				{
					if(firstVideoWritten)
						flushVideoFrame(currentTrack);
					startVideoFrame(currentTrack,header.length, header.PTS, header.DTS);
					firstVideoWritten = true;
					lastPts = currentPts;
					videoExtCount = 0;
				}
			}
			appendVideoPayload(currentTrack,packet.continuityCounter,payload,0,payload.length);
		}
		else if(pendingVideoBuf != null)
		{
			System.arraycopy(payload, 0, pendingVideoBuf, pendingVideoLen, payload.length);
			pendingVideoLen += payload.length;
			pendingVideoCount++;
			if(pendingVideoCount >= 2)
			{
				// start the new frame at the first start code
				for(int i=0;i<pendingVideoLen-2;i++)
				{
					if(pendingVideoBuf[i+0] == 0 && pendingVideoBuf[i+1] == 0 && pendingVideoBuf[i+2] == 1)
					{
						// A zero just before the three-byte code makes it a four-byte start code,
						// so that zero moves into the new frame too.
						if(i > 0 && pendingVideoBuf[i-1] == 0)
							i--;
						if(i > 0)
						{
							if(firstVideoWritten)
								appendVideoPayload(currentTrack,-1,pendingVideoBuf,0,i);
						}
						if(firstVideoWritten)
							flushVideoFrame(currentTrack);
						startVideoFrame(currentTrack,0,pendingVideoTimecode, pendingVideoDts);
						firstVideoWritten = true;
						appendVideoPayload(currentTrack,-1,pendingVideoBuf,i,pendingVideoLen-i);
						break;
					}
				}
				
				pendingVideoBuf = null;
				pendingVideoCount = 0;
				pendingVideoLen = 0;
			}
		}
		else
		{
			// Unaligned mode at a PES start: a same-PTS extension adds 0 to expectedLen; otherwise
			// the PES times are saved and buffering begins with this payload. The 1024-byte buffer
			// holds two full TS payloads (2 × 184 = 368 bytes).
			if(header != null)
			{
				if(videoExtCount <= videoExtensionMax && lastPts == currentPts)
				{
					if(firstVideoWritten)
						addVideoPayloadLength(currentTrack,0);
					videoExtCount++;
				}
				else
				{
					pendingVideoHeaderLen = header.length;
					pendingVideoTimecode = header.PTS;
					pendingVideoDts = header.DTS;
					pendingVideoBuf = new byte[1024];
					pendingVideoCount = 0;
					pendingVideoLen = 0;
					System.arraycopy(payload, 0, pendingVideoBuf, pendingVideoLen, payload.length);
					pendingVideoLen += payload.length;
					pendingVideoCount++;
					lastPts = currentPts;
					videoExtCount = 0;
				}
			}
			
			// When no buffering is in progress, the payload belongs straight to the current frame.
			if(pendingVideoBuf == null)
			{
				appendVideoPayload(currentTrack,-1,payload,0,payload.length);
			}
		}
		
	}

	/**
	 * A PES header ends the previous audio PES, flushing whatever it holds, and opens a new one
	 * sized from header.length before this packet's bytes are appended; the continuity counter
	 * lets appendAudioPayload notice lost packets.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadOffset, MPEG2PESPacket.PESHeader header)
	{
		
		if(mapTimeToSystemTime && !systemTimeMapped && (header == null || !mapTimestampsToSystemTime(header.PTS, header.DTS)))
			return;
		
		if(header != null)
		{
			flushAudioFrame(currentTrack);
			startAudioPes(currentTrack,header.length, header.PTS, header.DTS);
		}
		
		byte[] payload = new byte[payloadOffset];
		packet.payloadRead(payload, 0, payload.length);
		appendAudioPayload(currentTrack,packet.continuityCounter,payload,0,payload.length);
		
	}

	/**
	 * Stores the track for the callbacks, builds the MPEG2MPTS parser once (registering this
	 * object as listener and starting on the PAT), then hands it the whole block. Failures are
	 * logged through the throttle, as warnings for IllegalArgumentException and IOException and as
	 * errors for anything else; the rest of the block is abandoned and the next block is processed
	 * normally.
	 */
	protected void handleTransportStreamBlock(SocketAddress localAddress, RTPTrack track, byte[] buf, int bufOffset, int length)
	{
		
		currentTrack = track;
		
		if(mpegts == null)
		{
			logInfo(Base64.endsWith(13 - 41, ""));
			mpegts = new MPEG2MPTS();
			mpegts.listen(this);
			mpegts.startStreamPAT();
		}
		
		try
		{
			mpegts.processNewBuffer(buf, bufOffset, length);
		}
		catch (IllegalArgumentException e)
		{
			if(logThrottleDoLog())
				logWarn(Base64.endsWith(-52 - -59, "") + e.toString());
		}
		catch (IOException e)
		{
			if(logThrottleDoLog())
				logWarn(JSON.concat("", 6 + 120) + e.toString());
		}
		catch(Exception e)
		{
			if(logThrottleDoLog())
				logError(JSON.concat("", 34 + 70) + e.toString());
		}
	}
	
	/**
	 * Default mapping window in milliseconds; it is multiplied by 90 for 90 kHz ticks, so 2000 ms
	 * becomes 180000 ticks.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * 2^33 − 1, the largest value a 33-bit PTS or DTS can hold.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 8589934591L;
	/**
	 * 2047 × 2^33, so bits 33 to 43 are set: the part of a 90 kHz time above the 33 transport
	 * stream bits.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 17583596109824L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Transport stream constants: 188-byte packets, a 12-byte fixed RTP header and the sync byte
	 * 0x47.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * Tries to give stream timestamps the high bits of the current wall clock in 90 kHz ticks;
	 * bits 33 to 43 of targetTime become the high bits of all five RolloverLong counters. The
	 * mapping is refused while the stream time, the target's low bits or the system's low bits lie
	 * within the window of either end of the 33-bit range, where a wrap between the two clocks
	 * could make the high bits one period off. A refusal leaves systemTimeMapped false so the next
	 * PES tries again.
	 */
	private final boolean mapTimestampsToSystemTime(long pts, long dts)
	{
		boolean isRolloverProne = false;
		long systemTime = System.currentTimeMillis() * 90L;
		long systemTimeOffset = (systemTime & 0x1FFFFFFFFL);
		long clientTime = dts >= 0?dts:pts;
		// systemTime − systemTimeOffset clears the low 33 bits, so adding clientTime places the
		// stream time in the current 2^33 period. With a window of 2000 ms (180000 ticks), a
		// clientTime of 100000 is below the window and the call returns false.
		long targetTime = systemTime + (clientTime - systemTimeOffset);
		long targetTimeOffset = (targetTime & 0x1FFFFFFFFL);
		
		long rolloverWindow = systemTimeWindow*90L;
		
		// layout time values on the bit-number-line to check rollover-proneness
		if(clientTime < 0 ||
			clientTime < rolloverWindow || clientTime > SYSTEMTIME_ROLLOVERMASK-rolloverWindow ||
			targetTimeOffset < rolloverWindow || targetTimeOffset > SYSTEMTIME_ROLLOVERMASK-rolloverWindow ||
			systemTimeOffset < rolloverWindow || systemTimeOffset > SYSTEMTIME_ROLLOVERMASK-rolloverWindow)
		{
			isRolloverProne = true;
		}
		
		if(!isRolloverProne)
		{
			systemTimeMapped = true;
			
			long highBits = (targetTime & SYSTEMTIME_HIGHMASK);
			logInfo(Base64.endsWith(9 * 9, "") + Long.toHexString(highBits));
			ptsRollover.setHighBits(highBits);
			pesTimecodeRollover.setHighBits(highBits);
			pesPtsRollover.setHighBits(highBits);
			pesDtsRollover.setHighBits(highBits);
			h264DtsRollover.setHighBits(highBits);
		}
		
		return !isRolloverProne;
		
	}
	
	/**
	 * Plain slice of a byte array (array, start, length); instances live in tempChunks, which the
	 * frame methods clear.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Slice plus a counter; clear() resets every field, and both startVideoFrame and
	 * flushVideoFrame call it.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}
	}
	
	/**
	 * Collects a PMT section spanning several TS packets in handleRTPPacketInner: data is sized to
	 * the rest of the section, filled counts bytes copied, continuity is the counter value
	 * expected on the next packet, and the program number and program info length are kept for
	 * parsePMT.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}
	
	/**
	 * Same role as PMTHolder for the PAT; one instance is enough because the PAT travels on a
	 * single PID.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
	}
	
	/**
	 * Plain descriptor record; toString lists the fields and a short dump of data, or a
	 * placeholder when data is null.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return JSON.concat("", 1519 / 220) + descriptorTag + Base64.endsWith(39 + 98, "") + descriptorLen + JSON.concat("", 61 * 23) + systemId + Base64.endsWith(45 - 31, "") + Integer.toHexString(pid) + Base64.endsWith(32 + 44, "") + (data == null ? Base64.endsWith(16 - 43, "") : "" + data.length + JSON.concat("", 41 * 3) + DebugUtils.formatBytesShort(data));
		}
		
	}
	
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;	
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;
	
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;
	
	/**
	 * Lookup tables read as rows of {stream type, codec id} by the two conversion methods below.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};
	
	public static final int[][] STREAMTYPES_AUDIO = {};
	
	/**
	 * Linear search comparing column 0 of each row with the stream type and returning column 1; -1
	 * means no row matched, and parsePMT treats a negative result as not this media type.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
		{
			if(streamType == STREAMTYPES_AUDIO[i][0])
			{
				return STREAMTYPES_AUDIO[i][1];
			}
		}
		return -1;
	}
	
	public static int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
		{
			if(streamType == STREAMTYPES_VIDEO[i][0])
			{
				return STREAMTYPES_VIDEO[i][1];
			}
		}
		return -1;
	}
	
	/**
	 * Handler for RTCP events; startup makes this object its timecode provider and registers it
	 * with rtcpHandler.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * getAdjTimecode returns -1 while this id is -1.
	 */
	private long timeSyncId = -1;
	private long lastTimeSync = -1;	
	private boolean pending = true;	
    private int counter = 0;
    
	/**
	 * PID from the PAT entry with program number 0; in handleRTPPacketInner it only triggers a
	 * debug print.
	 */
	private int pmtPid = -1;
	/**
	 * PMT PIDs from every other PAT entry; parsePAT only adds to this set, so PIDs from earlier
	 * PATs stay accepted.
	 */
	private Set<Integer> programPmtPids = new HashSet<Integer>();
	
	/**
	 * Selected elementary PIDs, -1 while none is selected.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	
	/**
	 * Selection filters set in startup; -1 and null mean no filter.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	
	/**
	 * Program number filter; a negative value accepts any program.
	 */
	private int programId = -1;
	
	private boolean dumpPackets = false;
	private boolean unusedFlag = false;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	
	/**
	 * PTS of the last frame start and of the latest PES; equal values mark a PES that continues
	 * the same frame.
	 */
	private long lastPts = -1;
	private long currentPts = -1;
	
	/**
	 * Codec id chosen from the PMT; the audio methods branch on 10 (AAC), 2 (MP3) and 1 (AC3).
	 */
	private int audioCodecType = -1;
	/**
	 * Payload byte count of the current audio PES and bytes received so far; the PES is complete
	 * when they are equal.
	 */
	private int maxPacketSize = -1;
	private int packetBytes = 0;
	/**
	 * Holds aligned audio output back until an AAC codec configuration is known.
	 */
	private boolean codecConfigPending = true;
	
	/**
	 * 33-bit rollover counter holding the time of the current audio PES.
	 */
	private RolloverLong ptsRollover = new RolloverLong(33);
	private RTPPacket aacPacket = new RTPPacket();
	/**
	 * Header bytes still to strip from an aligned AAC PES: 7 for ADTS, 9 with a CRC.
	 */
	private int aacHeaderBytes = 0;
	/**
	 * Rate and channel indexes of the last AAC configuration sent; -1 forces a first
	 * configuration.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a codec configuration must be written before the next audio frame.
	 */
	private boolean sendCodecConfig = false;
	/**
	 * Aligned audio: 0 unknown, 1 the PES holds several frames and is buffered and split, -1 one
	 * frame sent as gathered fragments.
	 */
	private int frameStatus = 0;
	
	/**
	 * Whether each PES starts on a frame boundary; set by applySettings and checked throughout the
	 * audio and video paths.
	 */
	private boolean audioAligned = false;
	private boolean videoAligned = false;
	/**
	 * Number of PES packets joined to the current frame, limited by videoExtensionMax.
	 */
	private int videoExtCount = 0;
	private int videoExtensionMax = 30;
	private boolean firstVideoWritten = false;
	
	/**
	 * Bytes buffered in unaligned video mode until the frame start is found; null when not
	 * buffering.
	 */
	private byte[] pendingVideoBuf = null;
	private int pendingVideoLen = 0;
	private int pendingVideoCount = 0;
	private long pendingVideoTimecode = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoHeaderLen = 0;
	
	/**
	 * Audio bytes of the current PES gathered for splitting, and a partial frame carried over to
	 * the next PES.
	 */
	private byte[] aacBuffer = null;
	private byte[] aacLeftover = null;
	private int maxFrameSize = -1;
	
	private boolean loggedFirstTs = false;
	
	/**
	 * Next expected continuity counter for audio; -1 until the first packet of a PES.
	 */
	private int contCounter = -1;
	private boolean continuityOk = true;
	
	/**
	 * Same for video; a gap sets h264ContinuityOk to false, which can drop the frame in
	 * flushVideoFrame.
	 */
	private int h264Counter = -1;
	private boolean h264ContinuityOk = true;
	private boolean dropIncompleteVideo = true;
	private boolean logIncompleteVideo = false;
	
	private int videoCodecType = -1;
	/**
	 * PES-declared and actually received video bytes; a mismatch drops the frame when expectedLen
	 * is positive.
	 */
	private int expectedLen = -1;
	private int receivedLen = 0;
	
	/**
	 * True until a video codec configuration has been written; no frame is written before that.
	 */
	private boolean needCodecConfig = true;
	
	/**
	 * 33-bit rollover counters for the video frame time, its PTS and its DTS; hasPts and hasDts
	 * tell whether the current frame carried each.
	 */
	private RolloverLong pesTimecodeRollover = new RolloverLong(33);
	
	private RolloverLong pesPtsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	
	private RolloverLong pesDtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	
	/**
	 * Accumulates the current video frame as fragments; cleared and reused for each frame.
	 */
	private RTPPacket h264Packet = new RTPPacket();
	private int nalCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingCount = 0;
	private boolean pendingBool = false;
	private Set<Integer> loggedVideoPids = new HashSet<Integer>();
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int chunkCount = 0;
	private ITranscode transcoder = null;
	private int spareOffset = -1;
	private int bufferOffset = -1;
	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;	
	private long lastRawTs = -1;
	private long lastRawTs2 = -1;
	
	private boolean adjustBFrames = false;
	/**
	 * Frame held back by the B-frame adjustment, and the highest timecode written through it.
	 */
	private RTPPacket bFramePacket = null;
	private long bFrameTimecode = -1;
	private boolean scteEnabled = false;
	
	private RolloverLong h264DtsRollover = new RolloverLong(33);
	private byte[] unusedBytes = null;
	private int unusedInt = -1;
	private int unusedInt2 = 0;
	/**
	 * First PID with stream type 0x86 seen by parsePMT.
	 */
	private int scte35Pid = -1;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte[] mp3Bytes = null;
	/**
	 * Partial PMT sections keyed by PID.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * Time mapping settings; systemTimeMapped becomes true after the first successful mapping and
	 * this class never sets it back.
	 */
	private boolean mapTimeToSystemTime = false;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;

	/**
	 * Static, so shared by every instance; added to every PTS and DTS parsed in
	 * handleRTPPacketInner.
	 */
	public static long debugTSOffset = 0;
	
	private boolean importAC3 = false;
	
	/**
	 * Prints the new offset to standard output and stores it for all instances at once.
	 */
	public static void setDebugTSOffset(long debugOffset)
	{
		System.out.println(JSON.concat("", 60 - 21) + debugOffset);
		debugTSOffset = debugOffset;
	}
	
	
	/**
	 * Delegates to the base class and adds only debug logging.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 228 / 55));
	}
	
	/**
	 * Loads a settings context from the properties and applies it, then applies the stream's own
	 * context on top, so per-stream settings replace property values. The four filters come from
	 * the stream context, with the stream's own value passed to each get; if anything there
	 * throws, they are read straight from the stream.
	 */
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext rtpDePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
		rtpDePacketizerMPEGTSContext.loadSettings(properties);
		applySettings(rtpDePacketizerMPEGTSContext);
		
		scteEnabled = properties.getPropertyBoolean(JSON.concat("", 57 * 25),scteEnabled);
		
		RTPStream rtpStream = track.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext stcs = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applySettings(stcs);
			audioPidFilter = stcs.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID());
			videoPidFilter = stcs.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID());
			programId = stcs.programIDFilter.get(rtpStream.getMPEGTSProgramID());
			audioLanguageFilter = stcs.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch(Exception ex)
		{
			if(rtpStream != null)
			{
				audioPidFilter = rtpStream.getMPEGTSAudioPID();
				videoPidFilter = rtpStream.getMPEGTSVideoPID();
				programId = rtpStream.getMPEGTSProgramID();
				audioLanguageFilter = rtpStream.getMPEGTSAudioLanguage();
			}
		}
			
		if(audioAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", -83 + 116) + audioAligned);
		
		if(videoAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", 477 / 131) + videoAligned);
			
		if(adjustBFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1051 / 199, "") + adjustBFrames);
			
		if(dropIncompleteVideo)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(823 / 196, ""));
		
		if(logIncompleteVideo)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith(21 * 53, ""));
		
		// Default packet setup before any PMT is seen: audio as type 8 codec 10, video as type 9
		// codec 7; pmtAvailable and parsePMT replace the codec once a stream is selected.
		aacPacket.setType(8);
		aacPacket.setCodec(10);
		aacPacket.setFrameType(15);
		aacPacket.setDebugLog(debugLog);
		
        h264Packet.setType(9);
        h264Packet.setCodec(7);
        h264Packet.setDebugLog(debugLog);
		
		// Registers the RTCP listener with this object as timecode provider, then hooks the
		// application instance handler.
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
		
	}
	
	/**
	 * Copies nine settings from the context, passing each field's current value to its get, so
	 * startup can call it twice with different contexts.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext context)
	{
		audioAligned = context.audioIsAligned.get(audioAligned);
		videoAligned = context.videoIsAligned.get(videoAligned);
		adjustBFrames = context.adjustBFrameTimecodes.get(adjustBFrames);
		dropIncompleteVideo = context.dropIncompleteVideoFrames.get(dropIncompleteVideo);
		logIncompleteVideo = context.logIncompleteVideoFrames.get(logIncompleteVideo);
		videoExtensionMax = context.videoExtensionCountMax.get(videoExtensionMax);
		mapTimeToSystemTime = context.mapTimeToSystemTime.get(mapTimeToSystemTime);
		systemTimeWindow = context.mapTimeToSystemTimeWindow.get(systemTimeWindow);
		importAC3 = context.importAC3.get(importAC3);
	}
	
	/**
	 * Rejects a null sample type; otherwise accepts when the lower-cased type starts with either
	 * of two prefixes.
	 */
	public boolean canHandle(RTPTrack track)
	{
		
		String trackSampleType = track.getSampleType();
		
		if (trackSampleType == null) 
			return false;
        if(!trackSampleType.toLowerCase().startsWith(JSON.concat("", 57 * 29)) && !trackSampleType.toLowerCase().startsWith(Base64.endsWith(169 / 39, "")))
            return false;
        
        return true;
        
	}
	
	/**
	 * Returns -1 until a time sync id is set and reported ready; then converts through the handler
	 * to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
        if(timeSyncId == -1 || !rtcpHandler.isTimeSyncReady(track, timeSyncId))
        	return -1;
        return rtcpHandler.convertTimeSyncTimecode(timeSyncId, track.getTimescale());
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack track, byte[] buf, int bufOffset, int length)
	{
		super.handleRTCPPacket(localAddress, track, buf, bufOffset, length);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Reads the program loop of a PAT: each 4-byte entry is a 16-bit program number and a 13-bit
	 * PID. Entry 0 gives the network PID, every other entry a PMT PID. For example bytes 00 01 E1
	 * 00 give program 1 and PID 0xE100 & 0x1FFF = 0x100. length / 4 drops any trailing partial
	 * entry; errors are logged and end the parse.
	 */
	public void parsePAT(RTPTrack track, byte[] buf, int offset, int length)
	{
		try
		{
			int p = 0;
			int entryCount = length / 4;
			for(int i=0;i<entryCount;i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(buf, offset+p, 2);
				p += 2;
				int pid = BufferUtils.byteArrayToInt(buf, offset+p, 2) & 0x1FFF;
				p += 2;
				
				if(programNumber == 0)
					pmtPid = pid;
				else
					programPmtPids.add(new Integer(pid));
				
				if(dumpPackets)
				{
					System.out.println(JSON.concat("", 36 + 74) + programNumber);
					System.out.println(Base64.endsWith(785 / 146, "") + Integer.toHexString(pid));
				}
			}
		}
		catch(Exception e)
		{
			logError(JSON.concat("", 35 * 61), e);
		}
	}
	
	/**
	 * Parses the part of a PMT section after the program-info-length field, up to but not
	 * including the CRC. Each elementary stream entry is 5 bytes (type, 13-bit PID, 10-bit ES info
	 * length) followed by its descriptors, and an entry that does not fit in length ends the loop.
	 * Selection mirrors pmtAvailable, but only assigns PIDs and creates tracks, because
	 * handleRTPPacketInner filters packets by PID itself.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] buf, int offset, int length, int programInfoLength)
	{
		try
		{
			// the program info descriptors precede the stream entries
			int p = 0 + programInfoLength;
			int firstAudioPid = -1;
			int firstVideoPid = -1;
			
			do
			{
				if(p + 5 > length)
					break;
				int streamType = buf[offset+p] & 0xFF;
				p++;
				int elementaryPid = BufferUtils.byteArrayToInt(buf, offset+p, 2) & 0x1FFF;
				p += 2;
				int esInfoLength = BufferUtils.byteArrayToInt(buf, offset+p, 2) & 0x3FF;
				p += 2;
				if(p + esInfoLength > length)
					break;
				
				Set<String> languages = new HashSet<String>();
				String languageStr = "";
				
				if(esInfoLength > 0)
				{
					int dp = 0;
					// Walks descriptors as tag, length, body; only language descriptors are read,
					// their first three bytes decoded with the platform default charset and
					// lower-cased.
					while(dp + 2 <= esInfoLength)
					{
						int descriptorTag = buf[offset+p+dp] & 0xFF;
						dp++;
						int descriptorLen = buf[offset+p+dp] & 0xFF;
						dp++;
						
						// ISO 639 language descriptor
						if(descriptorTag == 10 && descriptorLen >= 3 && dp + 3 <= esInfoLength)
						{
							String language = null;
							try{language = new String(buf, offset+p+dp, 3);}catch(Exception e){}
							if(language != null)
							{
								String languageLower = language.toLowerCase();
								languages.add(languageLower);
								if(languageStr.length() > 0)
									languageStr = languageStr + "";
								languageStr = languageStr + languageLower;
							}
						}
						
						dp += descriptorLen;
						if(dp >= esInfoLength)
							break;
					}
					p += esInfoLength;
				}
				
				if(languageStr.length() <= 0)
					languageStr = Base64.endsWith(578 / 169, "");
				
				if(debugLog)
					logInfo(JSON.concat("", -16 + 78) + Integer.toHexString(elementaryPid) + JSON.concat("", 31 * 61) + Integer.toHexString(streamType) + Base64.endsWith(-8 - -33, "") + languageStr);
				
				// True when no program filter is set or the program numbers match.
				boolean programMatches = programId >= 0 && programId != programNumber ? false : true;
				Integer oProgram = new Integer(programNumber);
				Integer oPid = new Integer(elementaryPid);
				
				// loggedPmtPids is keyed by program number here, so each program is logged once.
				if(!loggedPmtPids.contains(oProgram))
				{
					logInfo(Base64.endsWith(710 / 151, "") + (programMatches ? Base64.endsWith(1465 / 254, "") : JSON.concat("", 23 * 3)) + JSON.concat("", 389 / 88) + Integer.toHexString(programNumber) + Base64.endsWith(111 + 18, "") + (programId >= 0 ? Base64.endsWith(1291 / 244, "") + Integer.toHexString(programId) : Base64.endsWith(1572 / 231, "")) + "");
					loggedPmtPids.add(oProgram);
				}
				
				if(programMatches)
				{
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					
					if(audioCodec >= 0)
					{
						boolean selected = false;
						// Precedence: a PID filter, else a language filter, else the first audio
						// stream, where AC3 (codec 1) counts only with importAC3. Under a PID or
						// language filter several streams can be selected in one pass; the first
						// sets audioPid and later ones only switch it when programId is set.
						if(audioPidFilter >= 0)
						{
							if(audioPidFilter == elementaryPid)
								selected = true;
						}
						else if(audioLanguageFilter != null)
						{
							if(languages.contains(audioLanguageFilter.toLowerCase()))
								selected = true;
						}
						else if(firstAudioPid < 0 && (audioCodec != 1 || importAC3))
						{
							selected = true;
							firstAudioPid = elementaryPid;
						}
						
						if(selected)
						{
							// An existing selection is replaced only when a program filter is set;
							// without one the first selection is kept.
							if(programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
							{
								logInfo(JSON.concat("", 79 + 34) + Integer.toHexString(programNumber) + Base64.endsWith(84 + 34, "") + Integer.toHexString(elementaryPid) + JSON.concat("", 79 + 10) + (audioPidFilter >= 0 ? Base64.endsWith(-23 - -51, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.concat("", 9 * 57) + audioLanguageFilter : JSON.concat("", 107 + 73)) + JSON.concat("", 25 * 27) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.endsWith(49 * 19, "") + languageStr);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;
							}
							else if(audioPid == -1)
							{
								// loggedVideoPids serves as the logged set for audio, video and
								// other PIDs alike, so each PID is logged once.
								loggedVideoPids.add(oPid);
								logInfo(JSON.concat("", 51 * 61) + Integer.toHexString(programNumber) + JSON.concat("", 1321 / 208) + Integer.toHexString(elementaryPid) + JSON.concat("", 832 / 247) + (audioPidFilter >= 0 ? JSON.concat("", 21 - -54) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? Base64.endsWith(-51 - -34, "") + audioLanguageFilter : JSON.concat("", 796 / 221)) + JSON.concat("", 72 + 16) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + JSON.concat("", 95 + 43) + languageStr);
								
								audioCodecType = audioCodec;
								
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;
								
								audioTrack = new RTPTrack(JSON.concat("", 16 + 87));
								
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								
								audioTrack.setTrackType(8);
								setAudioCodecId(track, audioCodecType);
								aacPacket.setCodec(audioCodecType);
								
								RTPTrack existingAudioTrack = track.getStream().getTrack(Base64.endsWith(-27 - 50, ""));
								
								if(existingAudioTrack != null)
								{
									for(String infoKey : existingAudioTrack.getTrackInfoKeys())
									{
										String v = existingAudioTrack.getTrackInfo(infoKey);
										audioTrack.addTrackInfo(infoKey, v);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if(!loggedVideoPids.contains(oPid))
						{
							logInfo(Base64.endsWith(19 - -63, "") + Integer.toHexString(programNumber) + JSON.concat("", 672 / 116) + Integer.toHexString(elementaryPid) + JSON.concat("", 57 * 51) + (audioPidFilter >= 0 ? JSON.concat("", 5 + 64) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.concat("", 34 - -30) + audioLanguageFilter : Base64.endsWith(54 + 63, "")) + Base64.endsWith(1673 / 243, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.endsWith(66 - 48, "") + languageStr);
							loggedVideoPids.add(oPid);
						}
					}
					else if(videoCodec >= 0)
					{
						// Video selection: the PID filter, else the first video stream of this
						// PMT.
						boolean selected = false;
						if(videoPidFilter >= 0)
						{
							if(videoPidFilter == elementaryPid)
								selected = true;
						}
						else if(firstVideoPid < 0)
						{
							selected = true;
							firstVideoPid = elementaryPid;
						}
						
						if(selected)
						{
							if(programId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
							{
								logInfo(Base64.endsWith(23 + 24, "") + Integer.toHexString(programNumber) + JSON.concat("", 96 - 10) + Integer.toHexString(elementaryPid) + JSON.concat("", 7 * 5) + (videoPidFilter >= 0 ? Base64.endsWith(52 + 17, "") + Integer.toHexString(videoPidFilter) : Base64.endsWith(79 + 118, "")) + Base64.endsWith(55 - 63, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;
							}
							else if(videoPid == -1)
							{
								logInfo(Base64.endsWith(36 - 9, "") + Integer.toHexString(programNumber) + Base64.endsWith(40 + 116, "") + Integer.toHexString(elementaryPid) + JSON.concat("", 199 / 36) + (videoPidFilter >= 0 ? Base64.endsWith(80 - 16, "") + Integer.toHexString(videoPidFilter) : JSON.concat("", -60 - -34)) + Base64.endsWith(51 + 102, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
								loggedVideoPids.add(oPid);
								
								videoCodecType = videoCodec;
								
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;
								
								videoTrack = new RTPTrack(Base64.endsWith(687 / 137, ""));
								
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								
								videoTrack.setTrackType(9);
								setVideoCodecId(track, videoCodecType);
								h264Packet.setCodec(videoCodecType);
								
								RTPTrack existingVideoTrack = track.getStream().getTrack(Base64.endsWith(22 - -52, ""));
								
								if(existingVideoTrack != null)
								{
									for(String infoKey : existingVideoTrack.getTrackInfoKeys())
									{
										String v = existingVideoTrack.getTrackInfo(infoKey);
										videoTrack.addTrackInfo(infoKey, v);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if(!loggedVideoPids.contains(oPid))
						{
							logInfo(JSON.concat("", -37 - 42) + Integer.toHexString(programNumber) + Base64.endsWith(41 + 117, "") + Integer.toHexString(elementaryPid) + JSON.concat("", 61 - -57) + (videoPidFilter >= 0 ? JSON.concat("", -34 - -24) + Integer.toHexString(videoPidFilter) : Base64.endsWith(9 - -41, "")) + Base64.endsWith(7 * 9, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							loggedVideoPids.add(oPid);
						}
					}
					else if(scteEnabled && streamType == 134)
					{
						// stream type 0x86: SCTE-35 cue messages
						if(!loggedVideoPids.contains(oPid))
						{
							logInfo(JSON.concat("", 784 / 131) + Integer.toHexString(programNumber) + Base64.endsWith(61 - 4, "") + Integer.toHexString(elementaryPid) + Base64.endsWith(44 - -47, "") + streamType);
							loggedVideoPids.add(oPid);
						}
						
						// Only the first cue PID is remembered; later ones are logged but not
						// used.
						if(scte35Pid == -1)
							scte35Pid = elementaryPid;
					}
					else if(!loggedVideoPids.contains(oPid))
					{
						logInfo(Base64.endsWith(96 + 87, "") + Integer.toHexString(programNumber) + JSON.concat("", 9 * 31) + Integer.toHexString(elementaryPid) + Base64.endsWith(99 + 120, "") + streamType);
						loggedVideoPids.add(oPid);
					}
				}
			}
			while(p < length);
		}
		catch(Exception e)
		{
			logError(Base64.endsWith(27 - -45, ""), e);
		}
	}
	
	/**
	 * RTP wrapping is recognised by a non-sync first byte, at least 200 bytes (more than one TS
	 * packet plus the 12-byte header) and a sync byte right after the fixed header. Padding is
	 * removed and the returned header length skipped, so the offset lands on the first TS packet;
	 * for example 12 + 7 × 188 = 1328 bytes become seven packets. Anything else goes through
	 * unchanged.
	 */
	@Override
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack track, byte[] buf, int bufOffset, int length)
	{
		super.handleRTPPacket(localAddress, track, buf, bufOffset, length);
		
		// transport stream wrapped in RTP: skip the RTP header
		if(buf[bufOffset] != TS_SYNCBYTE && length >= 200 && buf[bufOffset+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			int unpaddedLength = removeRTPPadding(buf, bufOffset, length);
			int headerLength = skipRTPExtensions(buf, bufOffset, unpaddedLength, TS_RTPHEADER);
			bufOffset += headerLength;
			length = unpaddedLength - headerLength;
			if(!loggedFirstTs)
			{
				logInfo(JSON.concat("", 35 * 63));
				loggedFirstTs = true;
			}
		}
		
		// Blocks from this entry point always go through the MPEG2MPTS path.
		handleTransportStreamBlock(localAddress, track, buf, bufOffset, length);
	}
	
	class SpliceTime
	{
		boolean flag = false;
		long pts = 0;
		int length = 0;
		
		@Override
		public String toString()
		{
			return JSON.concat("", 45 * 17) + pts;
		}
		
	}
	
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte payload[] = null;
		int totalLength = 0;
		
		@Override
		public String toString()
		{
			return JSON.concat("", 23 + 101) + tag + Base64.endsWith(60 - 43, "") + length + JSON.concat("", 71 - 50) + identifier + Base64.endsWith(491 / 74, "") + (payload == null ? JSON.concat("", -3 - 22) : DebugUtils.formatBytesShort(payload));
		}
		
	}
	
	/**
	 * Reads a splice_time(): when the top bit is set, a 33-bit PTS is built from the low bit of
	 * the first byte and the next four bytes, using 5 bytes; otherwise one byte is used and pts
	 * stays 0. length reports the bytes consumed so the caller can advance.
	 */
	protected SpliceTime splice_time(byte buf[], int offset)
	{
		int p =0;
		SpliceTime st = new SpliceTime();
		if((buf[offset+p] & 0x80) == 0x80)
		{
			st.pts = (buf[offset+p]&0x01);
			p++;
			st.pts=st.pts<<8;
			st.pts = st.pts+(buf[offset+p]&0xFF);
			p++;
			st.pts=st.pts<<8;
			st.pts = st.pts+(buf[offset+p]&0xFF);
			p++;
			st.pts=st.pts<<8;
			st.pts = st.pts+(buf[offset+p]&0xFF);
			p++;
			st.pts=st.pts<<8;
			st.pts = st.pts+(buf[offset+p]&0xFF);
			p++;
		}
		else
		{
			p++;
		}
		st.length = p;
		return st;
	}
		
	/**
	 * Reads tag, length and a 32-bit identifier, then length − 4 payload bytes. totalLength is 2 +
	 * length when length exceeds 4 and 6 otherwise; for example length 10 gives a 6-byte payload
	 * and totalLength 12.
	 */
	protected SpliceDescriptor splice_descriptor(byte buf[], int offset)
	{
		int p = 0;
		
		SpliceDescriptor sd = new SpliceDescriptor();
		sd.tag = buf[offset + p] & 0xFF;
		p++;
		
		sd.length = buf[offset + p] & 0xFF;
		p++;
		
		sd.identifier = buf[offset + p] & 0xFF;
		p++;
		sd.identifier = sd.identifier << 8;
		sd.identifier = sd.identifier + (buf[offset + p] & 0xFF);
		p++;
		sd.identifier = sd.identifier << 8;
		sd.identifier = sd.identifier + (buf[offset + p] & 0xFF);
		p++;
		sd.identifier = sd.identifier << 8;
		sd.identifier = sd.identifier + (buf[offset + p] & 0xFF);
		p++;
		
		if(sd.length > 4)
		{
			sd.payload = new byte[sd.length-4];
			try{System.arraycopy(buf, offset+p, sd.payload, 0, (sd.length-4));}catch(Exception e){}
			p += sd.length-4;
		}
		
		sd.totalLength = p;
		return sd;
	}

	/**
	 * A section header fits when the pointer field, the bytes it skips and headerLength more bytes
	 * end inside the packet; p 4, pointer 0 and header 8 need 4 + 1 + 0 + 8 = 13 bytes. A p
	 * already at the end fails before the pointer field is read.
	 */
	private final boolean sectionHeaderFits(byte[] buf, int pos, int p, int headerLength)
	{
		if(p >= TS_PACKETLEN)
			return false;
		int pointField = buf[pos+p] & 0xFF;
		return p + 1 + pointField + headerLength <= TS_PACKETLEN;
	}
	
	/**
	 * A PES header is 9 fixed bytes (start code 3, stream id 1, packet length 2, flags 2, header
	 * data length 1) plus the header data length read from the ninth byte; both must end within
	 * the packet.
	 */
	private final boolean pesHeaderFits(byte[] buf, int pos, int p)
	{
		if(p + 9 > TS_PACKETLEN)
			return false;
		int pesHeaderDataLength = buf[pos+p+8] & 0xFF;
		return p + 9 + pesHeaderDataLength <= TS_PACKETLEN;
	}

	/**
	 * Parses a block of 188-byte TS packets without MPEG2MPTS: reassembles PAT and PMT sections,
	 * prints SCTE 35 splice_insert fields and turns audio and video PES data into frames through
	 * the same start, append and flush methods as the callbacks. It returns once the block is used
	 * up exactly, otherwise a throttled warning reports leftover bytes; a 400-byte block gives
	 * packets at 0 and 188, then 376 + 188 exceeds 400 and the warning follows.
	 */
	protected void handleRTPPacketInner(SocketAddress localAddress, RTPTrack track, byte[] buf, int bufOffset, int length)
	{

		int startPos = 0;
		
		do
		{
		
			int p = 0;
				
			// These fields record the packet being parsed.
			bufferOffset = startPos + p;
			
			this.currentBuffer = buf;
			this.currentBufferOffset = bufOffset;
				
			byte syncByte = buf[bufOffset+startPos+p];
			p++;
				
			// A packet without the sync byte is skipped whole; the loop simply moves 188 bytes on.
			if(syncByte != TS_SYNCBYTE)
			{
				if(loggingThrottle.doLog())
					logWarn(JSON.concat("", 27 - 18) + Integer.toHexString(syncByte & 0xFF));
			}
			else
			{
			
				// Byte 1 holds the error, payload start and priority flags and the top 5 PID bits;
				// byte 2 the low 8, giving 13 bits. Byte 3 holds scrambling control, adaptation
				// field control and the 4-bit continuity counter.
				boolean transportError = (buf[bufOffset+startPos+p] & 0x80) == 0x80;
				boolean payloadStart = (buf[bufOffset+startPos+p] & 0x40) == 0x40;
				boolean transportPriority = (buf[bufOffset+startPos+p] & 0x20) == 0x20;
				int pid = buf[bufOffset+startPos+p] & 0x1F;
				p++;
				pid = (pid << 8) + (buf[bufOffset+startPos+p] & 0xFF);
				Integer oPid = new Integer(pid);
				p++;
				int transportScrambling = (buf[bufOffset+startPos+p] >> 6) & 0x03;
				int adaptationControl = (buf[bufOffset+startPos+p] >> 4) & 0x03;
				int continuityCounter = buf[bufOffset+startPos+p] & 0x0F;
				p++;
				
				if(dumpPackets)
				{
					System.out.println(Base64.endsWith(56 - -12, "") + Integer.toHexString(pid));
					System.out.println(JSON.concat("", 24 - 35) + Integer.toHexString(syncByte));
					System.out.println(Base64.endsWith(60 - 27, "") + transportError);
					System.out.println(Base64.endsWith(-19 - 5, "") + payloadStart);
					System.out.println(Base64.endsWith(13 * 25, "") + transportPriority);
					System.out.println(Base64.endsWith(600 / 161, "") + transportScrambling);
					System.out.println(JSON.concat("", 33 + 44) + adaptationControl);
					System.out.println(JSON.concat("", 5 * 55) + continuityCounter);
				}
				
				long pcr = 0;
				long pcrExt = 0;
				
				long opcr = 0;
				long opcrExt = 0;
				
				// adaptation control 0 is reserved
				if(adaptationControl == 0 && loggingThrottle.doLog())
				{
					logWarn(JSON.concat("", -24 - -14));
				}
				
				// Adaptation field control bit 2 means an adaptation field follows, bit 1 that a
				// payload follows; the value 3 means both.
				if((adaptationControl & 2) == 2)
				{
					int adaptationFieldLength = buf[bufOffset+startPos+p] & 0xFF;
					p++;
						
					if(adaptationFieldLength > 0)
					{
						int adaptationFieldStart = p;
							
						if(dumpPackets)
							System.out.println(JSON.concat("", 47 * 17) + adaptationFieldLength + JSON.concat("", -39 - -10) + DebugUtils.formatBytes(buf, bufOffset+startPos+p, adaptationFieldLength));
							
						int adaptationFlags = buf[bufOffset+startPos+p] & 0xFF;
						boolean adaptationDiscontinuityIndicator = (buf[bufOffset+startPos+p]& 0x80) == 0x80;
						boolean adaptationRandomAccessIndicator = (buf[bufOffset+startPos+p]& 0x40) == 0x40;
						boolean adaptationStreamPriorityIndicatior = (buf[bufOffset+startPos+p]& 0x20) == 0x20;
						boolean adaptationPCRFlag = (buf[bufOffset+startPos+p]& 0x10) == 0x10;
						boolean adaptationOPCRFlag = (buf[bufOffset+startPos+p]& 0x08) == 0x08;
						boolean adaptationSplicingPointFlag = (buf[bufOffset+startPos+p]& 0x04) == 0x04;
						boolean adaptationTransportPrivateDataFlag = (buf[bufOffset+startPos+p]& 0x02) == 0x02;
						boolean adaptationExtensionFlag = (buf[bufOffset+startPos+p]& 0x01) == 0x01;
						p++;
							
						if(dumpPackets)
						{
							System.out.println(JSON.concat("", 21 * 29) + adaptationFieldLength);
							System.out.println(Base64.endsWith(-39 - 57, "") + Integer.toHexString(adaptationFlags));
							System.out.println(Base64.endsWith(58 + 96, "") + adaptationDiscontinuityIndicator);
							System.out.println(JSON.concat("", 123 - 91) + adaptationRandomAccessIndicator);
							System.out.println(JSON.concat("", -36 - 18) + adaptationStreamPriorityIndicatior);
							System.out.println(Base64.endsWith(63 * 11, "") + adaptationPCRFlag);
							System.out.println(JSON.concat("", 5 * 37) + adaptationOPCRFlag);
							System.out.println(Base64.endsWith(98 + 18, "") + adaptationSplicingPointFlag);
							System.out.println(Base64.endsWith(95 - 89, "") + adaptationTransportPrivateDataFlag);
							System.out.println(Base64.endsWith(45 + 117, "") + adaptationExtensionFlag);
						}
												
						// PCR: 33 bit base, 6 reserved bits, 9 bit extension
						long pcrBase = 0;
						long pcrExtension = 0;
						if(adaptationPCRFlag)
						{
							// Five bytes shifted right by 7 leave the 33-bit base; advancing only
							// 4 lets the 2-byte read start at the fifth byte, whose low bit and
							// the next byte give the 9-bit extension, 6 bytes in all.
							pcrBase = BufferUtils.byteArrayToLong(buf, bufOffset+startPos+p, 5);
							pcrBase = (pcrBase >> 7);
							p += 4;
							pcrExtension = BufferUtils.byteArrayToLong(buf, bufOffset+startPos+p, 2);
							pcrExtension = (pcrExtension & 0x1FF);
							p += 2;							
						}
						
						long opcrBase = 0;
						long opcrExtension = 0;
						
						if(adaptationOPCRFlag)
						{
							opcrBase = BufferUtils.byteArrayToLong(buf, bufOffset+startPos+p, 5);
							opcrBase = (opcrBase >> 7);
							p += 4;
							opcrExtension = BufferUtils.byteArrayToLong(buf, bufOffset+startPos+p, 2);
							opcrExtension = (opcrExtension & 0x1FF);
							p += 2;							
						}
							
						if(dumpPackets)
						{
							System.out.println(JSON.concat("", -30 - -15) + pcrBase);
							System.out.println(JSON.concat("", -40 - 59) + pcrExtension);
							System.out.println(JSON.concat("", 11 + 50) + opcrBase);
							System.out.println(JSON.concat("", 43 * 17) + opcrExtension);
						}
																		
						int spliceCountdown = 0;
						if(adaptationSplicingPointFlag)
						{
							spliceCountdown = buf[bufOffset+startPos+p] & 0xFF;
							p++;
						}
							
						if(dumpPackets)
						{
							System.out.println(Base64.endsWith(19 * 59, "") + spliceCountdown);
						}
						
						byte[] privateData = null;
											
						if(adaptationTransportPrivateDataFlag)
						{
							int transportPrivateDataLength = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							privateData = new byte[transportPrivateDataLength];
							try{System.arraycopy(buf, bufOffset+startPos+p, privateData, 0, transportPrivateDataLength);}catch(Exception e){}
							p += transportPrivateDataLength;
						}
							
						if(dumpPackets && privateData != null)
						{
							System.out.println(Base64.endsWith(1121 / 163, "") + privateData.length + Base64.endsWith(692 / 120, "") + DebugUtils.formatBytesShort(privateData));
						}
						
						if(adaptationExtensionFlag && p < TS_PACKETLEN)
						{
							int adaptationExtensionLength = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							int adaptationExtensionEnd = p + adaptationExtensionLength;
						}
						
						// Whatever was parsed, p moves to the declared end of the field, skipping
						// stuffing and extension bytes.
						p = adaptationFieldStart + adaptationFieldLength;
						
					}
				}
				
				if((adaptationControl & 1) == 1 && p < TS_PACKETLEN)
				{
					
					// PAT on PID 0: a continuation packet is accepted as is, a starting packet
					// only when 8 header bytes fit after the pointer field.
					if(pid == 0 && (!payloadStart || sectionHeaderFits(buf, bufOffset+startPos, p, 8)))
					{
						
						if(dumpPackets)
						{
							System.out.println(JSON.concat("", -9 - -48));
						}
						
						// A continuation needs an existing holder and the expected counter,
						// otherwise the partial section is dropped. Counters wrap at 16, so after
						// 15 the next expected value is 0.
						if(!payloadStart)
						{
							if(patHolder != null)
							{
								int readLen = TS_PACKETLEN - p;
								if(readLen <= 0 || patHolder.continuity != continuityCounter)
								{
									patHolder = null;
								}
								else
								{
									// Never copy past the end of the section; later bytes are CRC
									// or stuffing.
									if((patHolder.filled + readLen) > patHolder.data.length)
										readLen = patHolder.data.length - patHolder.filled;
									
									try{System.arraycopy(buf, bufOffset+startPos+p, patHolder.data, patHolder.filled, readLen);}catch(Exception e){}
									
									patHolder.filled += readLen;
									patHolder.continuity = (continuityCounter + 1) % 16;

									if(patHolder.filled >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
							}
						}
						else
						{
							int pointField = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							
							int offset = p + pointField;

							int tableId = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							
							boolean sectionSyntaxIndicator = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
							
							// The 12-bit section length counts the bytes after it: 5 more header
							// bytes, the program loop and a 4-byte CRC, so sectionLength − 9 is
							// exactly the program loop.
							int sectionLength = buf[bufOffset+startPos+offset] & 0x0F;
							offset++;
							sectionLength = (sectionLength << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
							offset++;
							
							int transportStreamId = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+offset, 2);
							offset += 2;
							
							int versionNumber = (buf[bufOffset+startPos+offset] >> 1) & 0x1F;
							boolean currentNextIndicator = (buf[bufOffset+startPos+offset] & 0x01) == 0x01;	
							offset++;
							
							int sectionNumber = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							int lastSectionNumber = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							
							
							if(dumpPackets)
							{
								System.out.println(JSON.concat("", 41 * 19) + tableId);
								System.out.println(Base64.endsWith(57 + 118, "") + sectionSyntaxIndicator);
								System.out.println(Base64.endsWith(495 / 146, "") + sectionLength);
								System.out.println(Base64.endsWith(23 * 53, "") + transportStreamId);
								System.out.println(JSON.concat("", 53 * 59) + versionNumber);
								System.out.println(Base64.endsWith(23 * 3, "") + currentNextIndicator);
								System.out.println(Base64.endsWith(991 / 230, "") + sectionNumber);
								System.out.println(JSON.concat("", 50 - -42) + lastSectionNumber);
							}
							
							int readLen = TS_PACKETLEN - offset;
							int remainingSectionLength = sectionLength - 9;
							
							// Empty or implausibly long sections (5120 bytes or more) reset
							// reassembly instead of allocating.
							if(readLen <= 0 || remainingSectionLength <= 0 || remainingSectionLength >= 5120)
							{
								patHolder = null;
							}
							else if(remainingSectionLength > readLen)
							{
								// The loop runs past this packet: the holder is sized to the whole
								// loop, takes this packet's share, and later packets fill the
								// rest.
								patHolder = new PATHolder();
								patHolder.data = new byte[remainingSectionLength];
								try{System.arraycopy(buf, bufOffset+startPos+offset, patHolder.data, patHolder.filled, readLen);}catch(Exception e){}

								patHolder.filled += readLen;
								patHolder.continuity = (continuityCounter + 1) % 16;
							}
							else
							{
								// The whole loop is in this packet, so it is parsed in place.
								parsePAT(track, buf, bufOffset+startPos+offset, sectionLength - 9);
								patHolder = null;
							}
							
						}
					}
					else if(programPmtPids.contains(oPid) && (!payloadStart || sectionHeaderFits(buf, bufOffset+startPos, p, 12)))
					{
						
						if(dumpPackets)
						{
							System.out.println(Base64.endsWith(28 + 52, ""));
						}
						
						// PMT PIDs from the PAT: continuation packets feed this PID's holder; a
						// starting packet needs 12 header bytes after the pointer field.
						if(!payloadStart)
						{
							// A missing holder, a wrong counter or a completed parse all remove
							// this PID's holder.
							PMTHolder pmtHolder = pmtHolders.get(oPid);
							boolean clearHolder = false;
							if(pmtHolder != null)
							{
								int readLen = TS_PACKETLEN - p;
								if(readLen <= 0 || pmtHolder.continuity != continuityCounter)
								{
									clearHolder = true;
								}
								else
								{
									if((pmtHolder.filled + readLen) > pmtHolder.data.length)
										readLen = pmtHolder.data.length - pmtHolder.filled;
									
									try{System.arraycopy(buf, bufOffset+startPos+p, pmtHolder.data, pmtHolder.filled, readLen);}catch(Exception e){}
									
									pmtHolder.filled += readLen;
									pmtHolder.continuity = (continuityCounter + 1) % 16;

									if(pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
										clearHolder = true;
									}
								}
							}
							else
							{
								clearHolder = true;
							}
							
							if(clearHolder)
							{
								pmtHolders.remove(oPid);
							}
						}
						else
						{
							int pointField = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							
							int offset = p + pointField;

							int tableId = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							
							boolean sectionSyntaxIndicator = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
							
							int sectionLength = buf[bufOffset+startPos+offset] & 0x0F;
							offset++;
							// Masked to 10 bits here, unlike the PAT path.
							sectionLength = ((sectionLength << 8) + (buf[bufOffset+startPos+offset] & 0xFF)) & 0x3FF;
							offset++;
							int sectionLengthOffset = offset;
							
							int programNumber = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+offset, 2);
							offset += 2;
							
							int versionNumber = (buf[bufOffset+startPos+offset] >> 1) & 0x1F;
							boolean currentNextIndicator = (buf[bufOffset+startPos+offset] & 0x01) == 0x01;	
							offset++;
							
							int sectionNumber = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							int lastSectionNumber = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
		
							int pcrPid = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+offset, 2) & 0x1FFF;
							offset += 2;
							
							int programInfoLength = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+offset, 2) & 0x3FF;
							offset += 2;
												
							if(dumpPackets)
							{
								System.out.println(Base64.endsWith(15 + 4, "") + tableId);
								System.out.println(JSON.concat("", 1 - 37) + sectionSyntaxIndicator);
								System.out.println(JSON.concat("", 35 * 13) + sectionLength);
								System.out.println(Base64.endsWith(1167 / 177, "") + programNumber);
								System.out.println(Base64.endsWith(1205 / 223, "") + currentNextIndicator);
								System.out.println(JSON.concat("", 47 * 15) + sectionNumber);
								System.out.println(JSON.concat("", 19 * 3) + lastSectionNumber);
								System.out.println(Base64.endsWith(-40 - -3, "") + Integer.toHexString(pcrPid));
								System.out.println(JSON.concat("", 1093 / 207) + programInfoLength);
							}
							
							// offsetLen covers program number, version, section numbers, PCR PID
							// and program info length, 9 bytes; subtracting it and the 4 CRC bytes
							// from sectionLength leaves program info plus the stream loop. For
							// example sectionLength 23 with no program info leaves 10 bytes, two
							// 5-byte stream entries.
							int offsetLen = offset - sectionLengthOffset;
							
							// the program info stays in the data handed to parsePMT, which skips it
							int programInfoOffset = offset;
							
							// Only table id 0x02, a PMT section, is processed; other tables on
							// this PID are ignored.
							if(tableId == 0x02)
							{
							
								int readLen = TS_PACKETLEN - programInfoOffset;
								int remainingLength = sectionLength - offsetLen - 4;
								
								boolean clearHolder = false;
								if(readLen <= 0 || remainingLength <= 0 || remainingLength >= 5120)
								{
									clearHolder = true;
								}
								else if(remainingLength > readLen)
								{
									// Program number and info length are stored because later
									// packets carry only section data.
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.data = new byte[remainingLength];
									pmtHolder.filled = 0;
									pmtHolder.continuity = (continuityCounter + 1) % 16;
									pmtHolder.programNumber = programNumber;
									pmtHolder.programInfoLength = programInfoLength;
									try{System.arraycopy(buf, bufOffset+startPos+programInfoOffset, pmtHolder.data, pmtHolder.filled, readLen);}catch(Exception e){}
									pmtHolder.filled += readLen;
									pmtHolders.put(oPid, pmtHolder);
								}
								else
								{
									parsePMT(track, programNumber, buf, bufOffset+startPos+programInfoOffset, remainingLength, programInfoLength);
									clearHolder = true;
								}
								
								if(clearHolder)
								{
									pmtHolders.remove(oPid);
								}
							}
												
						}					
						
					}
					else if(this.pmtPid != -1 && pid == this.pmtPid)
					{
						if(dumpPackets)
						{
							System.out.println(JSON.concat("", 63 * 35));
						}
					}
					else if(scte35Pid != -1 && pid == scte35Pid && sectionHeaderFits(buf, bufOffset+startPos, p, 34))
					{
						// SCTE 35 PID: once 34 header bytes fit after the pointer field, the
						// splice_info_section is decoded and printed to standard output field by
						// field; nothing is passed to the tracks.
						System.out.println(DebugUtils.formatBytes(buf, bufOffset+startPos+p, TS_PACKETLEN - p));
						
						int pointField = buf[bufOffset+startPos+p] & 0xFF;
						p++;
						
						int offset = p + pointField;

						int tableId = buf[bufOffset+startPos+offset] & 0xFF;
						offset++;
						System.out.println(JSON.concat("", 1564 / 225) + Integer.toHexString(tableId & 0xFF));
						
						boolean sectionSyntaxIndicator = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
						boolean privateIndicatorer = (buf[bufOffset+startPos+offset] & 0x40) == 0x40;
						
						int sectionLength = (buf[bufOffset+startPos+offset] & 0x0F) << 8;
						offset++;
						sectionLength += (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						
						System.out.println(Base64.endsWith(53 * 59, "") + sectionSyntaxIndicator);
						System.out.println(Base64.endsWith(601 / 151, "") + privateIndicatorer);
						System.out.println(Base64.endsWith(-13 - -21, "") + sectionLength);
						
						int protocolVersion = buf[bufOffset+startPos+offset] & 0xFF;
						offset++;

						System.out.println(JSON.concat("", 708 / 153) + protocolVersion);
						
						// This byte holds the encrypted flag, a 6-bit algorithm and the top bit of
						// the 33-bit pts_adjustment, which the next four bytes complete.
						boolean encryptedPacket = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
						int encryptionAlgorithm = (buf[bufOffset+startPos+offset] >> 1) & 0x3F;
						System.out.println(JSON.concat("", 34 + 56) + encryptedPacket);
						System.out.println(JSON.concat("", 61 + 61) + encryptionAlgorithm);
						
						long ptsAdjustment = buf[bufOffset+startPos+offset] & 0x01;
						offset++;
						ptsAdjustment = (ptsAdjustment << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						ptsAdjustment = (ptsAdjustment << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						ptsAdjustment = (ptsAdjustment << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						ptsAdjustment = (ptsAdjustment << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						
						System.out.println(JSON.concat("", 19 * 27) + ptsAdjustment);
						
						int cwIndex = buf[bufOffset+startPos+offset] & 0xFF;
						offset++;
						
						System.out.println(Base64.endsWith(8 - -27, "") + cwIndex);
						
						// skip the tier
						offset++;
						
						// The 12-bit tier takes the skipped byte and the top half of this one, so
						// only the low 4 bits start the 12-bit command length.
						int spliceCommandLength = buf[bufOffset+startPos+offset] & 0x0F;
						offset++;
						spliceCommandLength = (spliceCommandLength << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
						offset++;
						
						System.out.println(JSON.concat("", 350 / 51) + spliceCommandLength);
						
						int spliceCommandType = buf[bufOffset+startPos+offset] & 0xFF;
						offset++;
						
						System.out.println(Base64.endsWith(1562 / 243, "") + spliceCommandType);
						
						boolean foundCommand = true;
						// Only splice_insert is decoded; for any other type the command length is
						// not used to skip ahead, so the descriptor loop is not read.
						if(spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long eventIdentifier = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							eventIdentifier = (eventIdentifier << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
							offset++;
							eventIdentifier = (eventIdentifier << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
							offset++;
							eventIdentifier = (eventIdentifier << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
							offset++;
							
							System.out.println(Base64.endsWith(29 * 51, "") + eventIdentifier);
							
							int spliceEventCancelIndicator = (buf[bufOffset+startPos+offset] >> 7) & 0x01;
							offset++;
							
							System.out.println(JSON.concat("", 57 + 116) + spliceEventCancelIndicator);
							
							if(spliceEventCancelIndicator == 0)
							{
								
								boolean outOfNetworkIndicator = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
								boolean programSpliceFlag = (buf[bufOffset+startPos+offset] & 0x40) == 0x40;
								boolean durationFlag = (buf[bufOffset+startPos+offset] & 0x20) == 0x20;
								boolean spliceImmediateFlag = (buf[bufOffset+startPos+offset] & 0x10) == 0x10;
								offset++;
								
								System.out.println(JSON.concat("", 777 / 156) + outOfNetworkIndicator);
								System.out.println(Base64.endsWith(15 * 9, "") + programSpliceFlag);
								System.out.println(JSON.concat("", 33 * 5) + durationFlag);
								System.out.println(JSON.concat("", 719 / 124) + spliceImmediateFlag);
								
								// A program-wide splice time is present unless the splice is
								// immediate.
								if(programSpliceFlag && !spliceImmediateFlag)
								{
									SpliceTime st = splice_time(buf, bufOffset+startPos+offset);
									offset += st.length;
									System.out.println(Base64.endsWith(1093 / 227, "") + st.pts);
								}
								
								if(!programSpliceFlag)
								{
									int componentCount = buf[bufOffset+startPos+offset] & 0xFF;
									offset++;
									System.out.println(Base64.endsWith(44 - -23, "") + componentCount);
									// The component loop stops early once fewer than 15 bytes
									// remain in the packet.
									for(int i=0;i<componentCount && offset + 15 <= TS_PACKETLEN;i++)
									{
										int componentTag = buf[bufOffset+startPos+offset] & 0xFF;
										offset++;
										System.out.println(JSON.concat("", 852 / 210) + i + Base64.endsWith(-17 - 58, "") + componentTag);
										if (!spliceImmediateFlag)
										{
											SpliceTime st = splice_time(buf, bufOffset+startPos+offset);
											offset += st.length;
											System.out.println(JSON.concat("", 385 / 118) + st.pts);
										}
									}
								}
								
								if(durationFlag)
								{
									boolean autoReturn = (buf[bufOffset+startPos+offset] & 0x80) == 0x80;
									System.out.println(Base64.endsWith(720 / 128, "") + autoReturn);
										
									long duration = buf[bufOffset+startPos+offset] & 0x01;
									offset++;
									duration = (duration << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
									offset++;
									duration = (duration << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
									offset++;
									duration = (duration << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
									offset++;
									duration = (duration << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
									offset++;
									
									System.out.println(Base64.endsWith(28 + 27, "") + duration);
								}
									
								int uniqueProgramId = buf[bufOffset+startPos+offset] & 0xFF;
								offset++;
								uniqueProgramId = (uniqueProgramId << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
								offset++;
								
								System.out.println(Base64.endsWith(732 / 226, "") + uniqueProgramId);
									
								int availNum = buf[bufOffset+startPos+offset] & 0xFF;
								
								System.out.println(JSON.concat("", 9 * 27) + availNum);
									
								int availExpected = buf[bufOffset+startPos+offset] & 0xFF;
								
								System.out.println(JSON.concat("", 286 / 74) + availExpected);
							
							}
							
						}
						else
						{
							logWarn(JSON.concat("", 448 / 88) + spliceCommandType);
							foundCommand = false;
						}
						
						if(foundCommand)
						{
							
							// A descriptor needs at least 6 bytes (tag, length, identifier); the
							// loop also stops at the packet end.
							int descriptorLoopLength = buf[bufOffset+startPos+offset] & 0xFF;
							offset++;
							descriptorLoopLength = (descriptorLoopLength << 8) + (buf[bufOffset+startPos+offset] & 0xFF);
							offset++;
							
							System.out.println(JSON.concat("", 3 + 69) + descriptorLoopLength);
							
							int i=0;
							while(descriptorLoopLength >= 6 && offset + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor sd = splice_descriptor(buf, bufOffset+startPos+offset);
								System.out.println(JSON.concat("", 60 - 46) + i + Base64.endsWith(3 * 23, "") + sd.toString());
								offset += sd.totalLength;
								descriptorLoopLength -= sd.totalLength;
								i++;
							}
							
						}
							
					}
					else if(this.audioPid != -1 && pid == this.audioPid || videoPid != -1 && pid == videoPid)
					{
						
						// Elementary PID: && binds tighter than ||, so this branch matches the
						// audio PID or the video PID; payloadRemaining is the bytes left in this
						// packet.
						int payloadRemaining = TS_PACKETLEN - p;
						if(dumpPackets)
						{
							if(pid == this.audioPid)
								System.out.println(Base64.endsWith(1045 / 156, ""));
							else if(pid == videoPid)
								System.out.println(Base64.endsWith(483 / 112, ""));
							else if(pid == scte35Pid)
								System.out.println(JSON.concat("", 516 / 95));
							else
								System.out.println(JSON.concat("", 3 * 13));
						}
						
						int pesDataLength = -1;
						long timecode = -1;
						long pTimecode = -1;
						long dTimecode = -1;
						
						// The search for the PES start code stops at 185 so the three-byte check
						// stays inside the packet.
						if(payloadStart)
						{
							int offset = p;
							int count = 0;
							
							// bytes before the PES start code belong to the previous frame
							while(p < 185 && (buf[bufOffset+startPos+p] != 0 || buf[bufOffset+startPos+p+1] != 0 || buf[bufOffset+startPos+p+2] != 1))
							{
								p++;
								count++;
							}
							
							if(count > 0)
							{
								if(pid == this.audioPid)
									appendAudioPayload(track,continuityCounter,buf, bufOffset+startPos+offset,count);
								else if(pid == videoPid)
									appendVideoPayload(track,continuityCounter,buf, bufOffset+startPos+offset,count);
							}
						}
						
						// Packets without a payload start need no PES header; a start packet whose
						// header would cross the packet end is passed over, since okToContinue is
						// then false.
						boolean pesHeaderOk = !payloadStart || pesHeaderFits(buf, bufOffset+startPos, p);
						
						if(payloadStart && pesHeaderOk)
						{
							
							// pesHeaderLength is the PES packet length field, the bytes after it.
							// pesDataLength subtracts the 3 flag and length bytes and the header
							// data, e.g. 1000 − (10 + 3) = 987 payload bytes; a zero packet length
							// gives 0 and so no length check later.
							int pesPrefix = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+p, 3);
							p+=3;
							int pesStreamId = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							int pesHeaderLength = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+p, 2);
							p+=2;
							
							int pesOffset = p;
							
							int pesMarker = (buf[bufOffset+startPos+p] >> 4) & 0x03;
							boolean pesScramblingControl = (buf[bufOffset+startPos+p] & 0x08) == 0x08;
							boolean pesPriority = (buf[bufOffset+startPos+p] & 0x04) == 0x04;
							boolean pesDataAlignment = (buf[bufOffset+startPos+p] & 0x02) == 0x02;
							boolean pesCopyright = (buf[bufOffset+startPos+p] & 0x01) == 0x01;
							p++;
							int pesFlags = buf[bufOffset+startPos+p] & 0xFF;
							int pesPtsDtsFlags = (buf[bufOffset+startPos+p] >> 6) & 0x03;						
							boolean pesESCRFlag = (buf[bufOffset+startPos+p] & 0x20) == 0x20;
							boolean pesESRateFlag = (buf[bufOffset+startPos+p] & 0x10) == 0x10;						
							boolean pesDSMTrickModeFlag = (buf[bufOffset+startPos+p] & 0x08) == 0x08;
							boolean pesAdditionalCopyFlag = (buf[bufOffset+startPos+p] & 0x04) == 0x04;
							boolean pesCRCFlag = (buf[bufOffset+startPos+p] & 0x02) == 0x02;
							boolean pesExtensionFlag = (buf[bufOffset+startPos+p] & 0x01) == 0x01;						
							p++;
							
							int pesHeaderDataLength = buf[bufOffset+startPos+p] & 0xFF;
							p++;
							
							int pesHeaderDataOffset = p;
							
							pesDataLength = pesHeaderLength - (pesHeaderDataLength+3);
							if(pesDataLength < 0)
								pesDataLength = 0;
													
							if(dumpPackets)
							{
								System.out.println(Base64.endsWith(505 / 75, "") + Integer.toHexString(pesFlags));
								System.out.println(JSON.concat("", -45 - 57) + pesPrefix);
								System.out.println(JSON.concat("", 735 / 120) + Integer.toHexString(pesStreamId));
								System.out.println(Base64.endsWith(669 / 141, "") + pesDataLength);
								System.out.println(Base64.endsWith(-57 - -53, "") + pesMarker);
								System.out.println(JSON.concat("", 11 * 51) + pesScramblingControl);
								System.out.println(JSON.concat("", 107 - 78) + pesPriority);
								System.out.println(Base64.endsWith(-20 - -63, "") + pesDataAlignment);
								System.out.println(Base64.endsWith(79 - 47, "") + pesCopyright);
								System.out.println(JSON.concat("", 562 / 129) + pesPtsDtsFlags);
								System.out.println(Base64.endsWith(31 * 19, "") + pesESCRFlag);
								System.out.println(Base64.endsWith(5 * 19, "") + pesESRateFlag);
								System.out.println(Base64.endsWith(39 + 49, "") + pesDSMTrickModeFlag);
								System.out.println(Base64.endsWith(49 * 15, "") + pesAdditionalCopyFlag);
								System.out.println(Base64.endsWith(651 / 163, "") + pesCRCFlag);
								System.out.println(Base64.endsWith(73 + 28, "") + pesExtensionFlag);
								System.out.println(Base64.endsWith(19 - 13, "") + pesHeaderDataLength);
								if(pesHeaderDataLength > 0)
								{
									byte[] pesHeaderData = new byte[pesHeaderDataLength];
									try{System.arraycopy(buf, bufOffset+startPos+p, pesHeaderData, 0, pesHeaderData.length);}catch(Exception e){}
									System.out.println(JSON.concat("", 578 / 148) + DebugUtils.formatBytes(pesHeaderData));
								}
							}
							
							// The PTS is 33 bits spread over 5 bytes around marker bits, 3 + 8 + 7
							// + 8 + 7 = 33. A DTS follows only when both flag bits are set.
							if((pesPtsDtsFlags & 2) == 2 && p + 5 <= TS_PACKETLEN)
							{
								timecode = (buf[bufOffset+startPos+p] >> 1) & 0x07;
								p++;
								timecode = (timecode << 8) + (buf[bufOffset+startPos+p] & 0xFF);
								p++;
								timecode = (timecode << 7) + ((buf[bufOffset+startPos+p] >> 1) & 0x7F);
								p++;
								timecode = (timecode << 8) + (buf[bufOffset+startPos+p] & 0xFF);
								p++;
								timecode = (timecode << 7) + ((buf[bufOffset+startPos+p] >> 1) & 0x7F);
								p++;
								
								timecode = timecode + debugTSOffset;
								
								pTimecode = timecode;
								if((pesPtsDtsFlags & 1) == 1 && p + 5 <= TS_PACKETLEN)
								{
									timecode = (buf[bufOffset+startPos+p] >> 1) & 0x07;
									p++;
									timecode = (timecode << 8) + (buf[bufOffset+startPos+p] & 0xFF);
									p++;
									timecode = (timecode << 7) + ((buf[bufOffset+startPos+p] >> 1) & 0x7F);
									p++;
									timecode = (timecode << 8) + (buf[bufOffset+startPos+p] & 0xFF);
									p++;
									timecode = (timecode << 7) + ((buf[bufOffset+startPos+p] >> 1) & 0x7F);
									p++;
									
									timecode = timecode + debugTSOffset;
									
									dTimecode = timecode;
								}
							}
							
							if(dumpPackets)
								System.out.println(Base64.endsWith(45 + 84, "") + Integer.toHexString(pid) + Base64.endsWith(55 - 31, "") + pesPtsDtsFlags + JSON.concat("", 94 + 19) + pTimecode + JSON.concat("", 43 * 37) + dTimecode);
							
							int pesESCR = 0;
							int pesESCRExtension = 0;
							if(pesESCRFlag)
							{
								// The remaining optional fields are read only to advance p and for
								// the debug dump.
								byte[] escr = new byte[6];
								try{System.arraycopy(buf, bufOffset+startPos+p, escr, 0, escr.length);}catch(Exception e){}
								p += escr.length;
								BitReader br = new BitReader(escr);
								br.skip(2);
								pesESCR = (pesESCR + br.getInt(3)) << 15;
								br.skip(1);
								pesESCR = (pesESCR + br.getInt(15)) << 15;
								br.skip(1);
								pesESCR = pesESCR + br.getInt(15);
								br.skip(1);
								pesESCRExtension += br.getInt(9);
							}
							
							if(dumpPackets)
							{
								System.out.println(Base64.endsWith(53 - 27, "") + pesESCR);
							}
							
							int pesESRate = 0;
							if(pesESRateFlag && p + 3 <= TS_PACKETLEN)
							{
								pesESRate = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+p, 3);
								p += 3;
								pesESRate = (pesESRate >> 1) & 0x3FFFFF;
							}
							
							if(dumpPackets)
							{
								System.out.println(Base64.endsWith(-5 - 61, "") + pesESRate);
							}
							
							if(pesDSMTrickModeFlag)
							{
								p++;
							}
							
							if(pesAdditionalCopyFlag)
							{
								p++;
							}
								
							int pesCRC = 0;
							if(pesCRCFlag && p + 2 <= TS_PACKETLEN)
							{
								pesCRC = BufferUtils.byteArrayToInt(buf, bufOffset+startPos+p, 2);
								p += 2;
							}
							
							if(dumpPackets)
							{
								System.out.println(Base64.endsWith(9 * 5, "") + pesCRC);
							}
								
							boolean pesPrivateDataFlag = false;
							boolean pesPackHeaderFlag = false;
							boolean pesSequenceCounterFlag = false;
							boolean pesPSTDBufferFlag = false;
							boolean pesExtensionFlag2 = false;
							
							byte[] pesPrivateData = null;
							
							byte[] pesPackHeader = null;
							
							int pesPackInt1 = 0;
							int pesPackInt2 = 0;
							int pesReserved = 0;
							
							byte[] pesExtension3 = null;
							
							if(pesExtensionFlag && p < TS_PACKETLEN)
							{
								pesPrivateDataFlag = (buf[bufOffset+startPos+p] & 0x80) == 0x80;
								pesPackHeaderFlag = (buf[bufOffset+startPos+p] & 0x40) == 0x40;
								pesSequenceCounterFlag = (buf[bufOffset+startPos+p] & 0x20) == 0x20;
								pesPSTDBufferFlag = (buf[bufOffset+startPos+p] & 0x10) == 0x10;
								pesExtensionFlag2 = (buf[bufOffset+startPos+p] & 0x01) == 0x01;
								p++;
									
								if(pesPrivateDataFlag)
								{
									pesPrivateData = new byte[16];
									try{System.arraycopy(buf, bufOffset+startPos+p, pesPrivateData, 0, pesPrivateData.length);}catch(Exception e){}
									p += pesPrivateData.length;
								}
								
								if(pesPackHeaderFlag && p < TS_PACKETLEN)
								{
									int pesPackHeaderLength = buf[bufOffset+startPos+p] & 0xFF;
									p++;
									pesPackHeader = new byte[pesPackHeaderLength];
									if(pesPackHeaderLength > 0)
									{
										try{System.arraycopy(buf, bufOffset+startPos+p, pesPackHeader, 0, pesPackHeader.length);}catch(Exception e){}
										p += pesPackHeader.length;
									}
								}
								
								if(pesSequenceCounterFlag && p + 2 <= TS_PACKETLEN)
								{
									pesPackInt1 = buf[bufOffset+startPos+p] & 0x7F;
									p++;
									pesPackInt2 = buf[bufOffset+startPos+p] & 0x3F;
									p++;
								}
								
								if(pesPSTDBufferFlag && p < TS_PACKETLEN)
								{
									int bufferSize = buf[bufOffset+startPos+p] & 0x1F;
									if((buf[bufOffset+startPos+p] & 0x20) == 0x20)
										pesReserved = bufferSize << 10;
									else
										pesReserved = bufferSize << 7;
									p++;
								}
								
								if(pesExtensionFlag2 && p < TS_PACKETLEN)
								{
									int pesExtensionLength3 = buf[bufOffset+startPos+p] & 0x7F;
									p++;
									pesExtension3 = new byte[pesExtensionLength3];
									
									if(pesExtensionLength3 > 0)
									{
										try{System.arraycopy(buf, bufOffset+startPos+p, pesExtension3, 0, pesExtension3.length);}catch(Exception e){}
										p += pesExtension3.length;
									}
								}
							}
							
							if(dumpPackets)
							{
								System.out.println(JSON.concat("", 1094 / 191) + pesPrivateDataFlag);
								System.out.println(JSON.concat("", -11 - -62) + (pesPrivateData == null ? Base64.endsWith(-25 - 51, "") : "" + pesPrivateData.length + JSON.concat("", 115 / 33) + DebugUtils.formatBytesShort(pesPrivateData)));
								System.out.println(JSON.concat("", 7 + 69) + pesPackHeaderFlag);
								System.out.println(JSON.concat("", 1363 / 202) + (pesPackHeader == null ? Base64.endsWith(43 * 25, "") : "" + pesPackHeader.length + Base64.endsWith(372 / 120, "") + DebugUtils.formatBytesShort(pesPackHeader)));
								System.out.println(JSON.concat("", 850 / 193) + pesSequenceCounterFlag);
								System.out.println(Base64.endsWith(62 + 25, "") + pesPackInt1);
								System.out.println(Base64.endsWith(5 - -34, "") + pesPackInt2);
								System.out.println(JSON.concat("", 59 + 35) + pesPSTDBufferFlag);
								System.out.println(JSON.concat("", 1010 / 236) + pesReserved);
								System.out.println(JSON.concat("", 33 * 19) + pesExtensionFlag2);
								System.out.println(Base64.endsWith(1091 / 205, "") + (pesExtension3 == null ? JSON.concat("", 854 / 144) : "" + pesExtension3.length + Base64.endsWith(54 - 55, "") + DebugUtils.formatBytesShort(pesExtension3)));
							}
							
							// Reconciles the parsed size with the declared header data length: an
							// overrun is warned about, and in either case p is set to the declared
							// end, so stuffing is skipped and the payload starts in the right
							// place.
							if((p-pesHeaderDataOffset) != pesHeaderDataLength)
							{
								if((p-pesHeaderDataOffset) > pesHeaderDataLength)
								{
									if(loggingThrottle.doLog())
										logWarn(Base64.endsWith(57 * 17, "") + ((p-pesHeaderDataOffset)) + "" + pesHeaderDataLength);
								}
								
								p = pesHeaderDataOffset + pesHeaderDataLength;
							}
						}
						
						boolean okToContinue = pesHeaderOk;
						
						// Same test as mapTimestampsToSystemTime, inline, but also requiring a
						// payload start, so only a PES start packet can set the mapping; until it
						// does, payloads on the selected PIDs are dropped.
						if(mapTimeToSystemTime && !systemTimeMapped)
						{
							long systemTime = System.currentTimeMillis() * 90L;
							long systemTimeOffset = (systemTime & 0x1FFFFFFFFL);
							long clientTime = dTimecode >= 0?dTimecode:pTimecode;
							long targetTime = systemTime + (clientTime - systemTimeOffset);
							long targetTimeOffset = (targetTime & 0x1FFFFFFFFL);
							
							long rolloverWindow = systemTimeWindow*90L;
							
							// layout time values on the bit-number-line to check rollover-proneness
							if(!payloadStart ||
								clientTime < 0 ||
								clientTime < rolloverWindow || clientTime > SYSTEMTIME_ROLLOVERMASK-rolloverWindow ||
								targetTimeOffset < rolloverWindow || targetTimeOffset > SYSTEMTIME_ROLLOVERMASK-rolloverWindow ||
								systemTimeOffset < rolloverWindow || systemTimeOffset > SYSTEMTIME_ROLLOVERMASK-rolloverWindow)
							{
								okToContinue = false;
							}
							else
							{
								systemTimeMapped = true;
								
								long highBits = (targetTime & SYSTEMTIME_HIGHMASK);
								logInfo(JSON.concat("", 598 / 109) + Long.toHexString(highBits));
								ptsRollover.setHighBits(highBits);
								pesTimecodeRollover.setHighBits(highBits);
								pesPtsRollover.setHighBits(highBits);
								pesDtsRollover.setHighBits(highBits);
								h264DtsRollover.setHighBits(highBits);
							}
						}
						
						if(okToContinue)
						{
							// Audio: a payload start flushes the previous PES and starts the next,
							// then the rest of the packet is appended.
							if(pid == this.audioPid)
							{
								if(payloadStart)
								{
									flushAudioFrame(track);
									startAudioPes(track,pesDataLength, pTimecode, dTimecode);
								}
								appendAudioPayload(track,continuityCounter,buf, bufOffset+startPos+p,TS_PACKETLEN-p);
							}
							else if(pid == videoPid)
							{
								
								// Video follows the same three modes as videoAvailable: aligned,
								// buffering up to the first start code, and unaligned passthrough.
								if(pTimecode >= 0)
									currentPts = pTimecode;
								
								if(videoAligned)
								{
									if(payloadStart)
									{
										if(videoExtCount <= videoExtensionMax && lastPts == currentPts)
										{
											if(firstVideoWritten)
												addVideoPayloadLength(track,pesDataLength);
											videoExtCount++;
										}
										else
										{
											if(firstVideoWritten)
												flushVideoFrame(track);
											startVideoFrame(track,pesDataLength, pTimecode, dTimecode);
											firstVideoWritten = true;
											lastPts = currentPts;
											videoExtCount = 0;
										}
									}
									appendVideoPayload(track,continuityCounter,buf, bufOffset+startPos+p,TS_PACKETLEN-p);
								}
								else if(pendingVideoBuf != null)
								{
									try{System.arraycopy(buf, bufOffset+startPos+p, pendingVideoBuf, pendingVideoLen, TS_PACKETLEN-p);}catch(Exception e){}
									pendingVideoLen += TS_PACKETLEN-p;
									pendingVideoCount++;
									if(pendingVideoCount >= 2)
									{
										// start the new frame at the first start code
										for(int i=0;i<pendingVideoLen-2;i++)
										{
											if(pendingVideoBuf[i+0] == 0 && pendingVideoBuf[i+1] == 0 && pendingVideoBuf[i+2] == 1)
											{
												if(i > 0 && pendingVideoBuf[i-1] == 0)
													i--;
												if(i > 0)
												{
													if(firstVideoWritten)
														appendVideoPayload(track,-1,pendingVideoBuf,0,i);
												}
												if(firstVideoWritten)
													flushVideoFrame(track);
												startVideoFrame(track,0,pendingVideoTimecode, pendingVideoDts);
												firstVideoWritten = true;
												appendVideoPayload(track,-1,pendingVideoBuf,i,pendingVideoLen-i);
												break;
											}
										}
										
										pendingVideoBuf = null;
										pendingVideoCount = 0;
										pendingVideoLen = 0;
									}
								}
								else
								{
									if(payloadStart)
									{
										if(videoExtCount <= videoExtensionMax && lastPts == currentPts)
										{
											if(firstVideoWritten)
												addVideoPayloadLength(track,0);
											videoExtCount++;
										}
										else
										{
											pendingVideoHeaderLen = pesDataLength;
											pendingVideoTimecode = pTimecode;
											pendingVideoDts = dTimecode;
											pendingVideoBuf = new byte[1024];
											pendingVideoCount = 0;
											pendingVideoLen = 0;
											try{System.arraycopy(buf, bufOffset+startPos+p, pendingVideoBuf, pendingVideoLen, TS_PACKETLEN-p);}catch(Exception e){}
											pendingVideoLen += TS_PACKETLEN-p;
											pendingVideoCount++;
											lastPts = currentPts;
											videoExtCount = 0;
										}
									}
									
									if(pendingVideoBuf == null)
									{
										appendVideoPayload(track,-1,buf, bufOffset+startPos+p,TS_PACKETLEN-p);
									}
								}
							}
						}
					}
				
				}
			}
			
			startPos += TS_PACKETLEN;
			
			if(startPos == length)
				return;
		
		} while((startPos+TS_PACKETLEN) <= length);
		
		if(loggingThrottle.doLog())
			logWarn(JSON.concat("", -45 - 29) + (startPos+TS_PACKETLEN) + "" + length);
		
	}

	
	
	/**
	 * Writes the frames of a completed audio PES, only when maxPacketSize is positive and
	 * packetBytes equals it. Unaligned audio is split by scanning aacBuffer for frame headers of
	 * the selected codec; aligned audio is written as gathered fragments or, when the PES holds
	 * several frames, split by their headers. Per-PES state is reset afterwards even when nothing
	 * was written or an exception occurred.
	 */
	private final void flushAudioFrame(RTPTrack track)
	{
		
		try
		{
			
			if(maxPacketSize > 0 && packetBytes == maxPacketSize)
			{
				
				int timescale = track.getTimescale();
				// Milliseconds from ticks: with timescale 90000 a time of 900000 ticks gives 10000
				// ms.
				long timecode = Math.round(ptsRollover.get()*1000.0/timescale);
				
				if(!audioAligned && aacBuffer != null)
				{
					
					// appendAudioPayload left room at the front of aacBuffer for the carried-over
					// bytes, which are copied in now.
					if(aacLeftover != null)
					{
						try{System.arraycopy(aacLeftover, 0, aacBuffer, 0, aacLeftover.length);}catch(Exception e){}
						aacLeftover = null;
					}
					
					int lastP = 0;
					
					long audioTimeStamp = ptsRollover.get();
					
					// codec 10: AAC
					if(audioCodecType == 10)
					{
						
						int p = 0;
						int writeCount = 0;
						
						while(true)
						{
							
							// A frame needs its 7-byte ADTS header in the buffer. Because a frame
							// is written only when the next sync word follows it, the last frame
							// of a buffer is never written here; it stays in the leftover for the
							// next PES.
							if(p+7 >= aacBuffer.length)
								break;
							
							int sync = 0;
							
							AACFrame aacFrame = AACUtils.decodeFrame(aacBuffer, p);
							if(aacFrame == null)
							{
								p++;
								continue;
							}
							
							int frameSize = aacFrame.getSize();
							if(frameSize <= 0)
							{
								p++;
								continue;
							}
							
							int nextFrame = p + frameSize;
							if(nextFrame+2 >= aacBuffer.length)
								break;
							
							// a frame only counts when the next ADTS sync word follows it
							if((aacBuffer[nextFrame+0] & 0xFF) == 0xFF && (aacBuffer[nextFrame+1] & 0xF0) == 0xF0)
							{
								boolean doSendCodecConfig = false;
								
								// Configuration is sent on the first frame and again whenever the
								// rate or channel index changes.
								if(aacRateIndex >= 0)
								{
									doSendCodecConfig = !AACUtils.compareFrameParams(aacBuffer, p, aacRateIndex, aacChannelIndex);
								}
								else
								{
									doSendCodecConfig = true;
								}
							
								// With a CRC, ADTS has 2 more header bytes; the fragment skips 7 +
								// sync bytes.
								sync = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								
								if(doSendCodecConfig)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();
									byte[] b = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame,b,0);
									audioTrack.setCodecConfig(b);
									track.getStream().resetSentMetadataFlag();
									sendCodecConfig = true;
								}
									
								timecode = Math.round(audioTimeStamp*1000.0/timescale);
									
								if(sendCodecConfig)
								{
									if(audioCodecType == 10)
									{
										byte[] codecConfigBytes = audioTrack.getCodecConfig();
										if(debugLog)
											logDebug(JSON.concat("", -14 - -56) + DebugUtils.formatBytesShort(codecConfigBytes));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfigBytes);
									}
									sendCodecConfig = false;
								}
								
								aacPacket.clearFragments();
								aacPacket.setTimecode(timecode);
								
								PacketFragment f = new PacketFragment(aacBuffer, p + (7 + sync), frameSize - (7 + sync));
								aacPacket.addFragment(f);
								
								aacPacket.write(audioTrack, timecode);
							
								// Each frame advances the time by samples × timescale / rate, e.g.
								// 1024 × 90000 / 48000 = 1920 ticks; that product still fits an
								// int.
								int ss = aacFrame.getSampleRate();
								if(ss > 0)
								{
									audioTimeStamp += (long)(aacFrame.getSampleCount()*timescale/ss);
								}
								else
								{
									audioTimeStamp += (long)aacFrame.getSampleCount();
								}
									
								p += frameSize;
								lastP = p;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								writeCount++;
							}
							else
							{
								p++;
							}
							
							if(p >= aacBuffer.length - 7)
								break;
							
						}
						
					}
					// codec 2: MP3
					else if(audioCodecType == 2)
					{
						
						int p = 0;
						int writeCount = 0;
						
						do
						{
							
							if(p+4 >= aacBuffer.length)
								break;
							
							if(mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3Bytes = new byte[4];
							}
							
							try{System.arraycopy(aacBuffer, p, mp3Bytes, 0, mp3Bytes.length);}catch(Exception e){}
							int mp3Header1 = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, mp3Header);
							if(mp3Header1 == 0)
							{
								p++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(mp3Header1, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if(frameSize <= 0)
							{
								p++;
								continue;
							}
							
							// A frame running past the buffer ends the scan once something was
							// written; before that it is taken as a false sync and the scan moves
							// one byte on. Frames span frameSize + 4 bytes as counted here.
							if(p+frameSize+4 > aacBuffer.length)
							{
								if(writeCount > 0)
								{
									break;
								}
								else
								{
									p++;
									continue;
								}
							}
							
							timecode = Math.round(audioTimeStamp*1000.0/timescale);
							
							aacPacket.clearFragments();
							aacPacket.setTimecode(timecode);
							
							PacketFragment f = new PacketFragment(aacBuffer, p, frameSize + 4);
							aacPacket.addFragment(f);
							
							aacPacket.write(audioTrack, timecode);
						
							// E.g. 1152 samples at 44100 Hz with timescale 90000 give 103680000 /
							// 44100 = 2351 ticks after integer division.
							int ss = MP3BufferedDecoder.frequency(mp3Header);
							int sc = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if(ss > 0)
							{
								audioTimeStamp += (long)(sc*timescale/ss);
							}
							else
							{
								audioTimeStamp += (long)sc;
							}
								
							p += frameSize + 4;
							lastP = p;
							
							maxFrameSize = Math.max(maxFrameSize, frameSize);
							writeCount++;
							
						}
						while(true);
						
					}
					// codec 1: AC3
					else if(audioCodecType == 1)
					{
						
						int p = 0;
						int writeCount = 0;
						
						do
						{
							
							// AC3 decoding needs at least 8 bytes; frames overrunning the buffer
							// are handled as in the MP3 scan.
							if(p+8 >= aacBuffer.length)
								break;
							
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(aacBuffer,p,aacBuffer.length-p);
							if(ac3Frame == null)
							{
								p++;
								continue;
							}
							
							int frameSize = ac3Frame.getFrameSize();
							if(frameSize <= 0)
							{
								p++;
								continue;
							}
							
							if(p+frameSize > aacBuffer.length)
							{
								if(writeCount > 0)
								{
									break;
								}
								else
								{
									p++;
									continue;
								}
							}
							
							timecode = Math.round(audioTimeStamp*1000.0/timescale);
							
							aacPacket.clearFragments();
							aacPacket.setTimecode(timecode);
							
							PacketFragment f = new PacketFragment(aacBuffer, p, frameSize);
							aacPacket.addFragment(f);
							
							aacPacket.write(audioTrack, timecode);
						
							int ss = ac3Frame.getSampleRate();
							// E.g. 1536 samples at 48000 Hz advance the time by 2880 ticks.
							int sc = ac3Frame.getSamplesPerFrame();
							if(ss > 0)
							{
								audioTimeStamp += (long)(sc*timescale/ss);
							}
							else
							{
								audioTimeStamp += (long)sc;
							}
								
							p += frameSize;
							lastP = p;
							
							maxFrameSize = Math.max(maxFrameSize, frameSize);
							writeCount++;
							
						}
						while(true);
						
					}
					
					// keep an incomplete trailing frame for the next PES packet
					int ll = aacBuffer.length - lastP;
					// The tail is kept only while no frame size is known or it is at most three of
					// the largest frames; with a largest frame of 400 bytes, a 1300-byte tail
					// exceeds 1200 and is dropped.
					if(ll > 0)
					{
						if(maxFrameSize <= 0 || ll <= maxFrameSize*3)
						{
							aacLeftover = new byte[ll];
							try{System.arraycopy(aacBuffer, lastP, aacLeftover, 0, aacLeftover.length);}catch(Exception e){}
						}
					}
					
					aacBuffer = null;
					
				}
				
				// For AAC, codecConfigPending stays set until audioTrack.isCodecConfig() returns
				// true; other codecs clear it at once.
				if(codecConfigPending)
				{
					if(audioCodecType == 10 && !audioTrack.isCodecConfig())
					{
					}
					else
					{
						codecConfigPending = false;
					}
				}
				
				if(sendCodecConfig)
				{
					if(audioCodecType == 10)
					{
						byte[] codecConfigBytes = audioTrack.getCodecConfig();
						if(debugLog)
							logDebug(JSON.concat("", 42 - -36) + DebugUtils.formatBytesShort(codecConfigBytes));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfigBytes);
					}
					sendCodecConfig = false;
				}
				
				// Aligned output waits for codecConfigPending to clear. A non-null aacBuffer means
				// frameStatus was 1 and the PES is split by frame headers; otherwise aacPacket
				// already holds the fragments with headers stripped and is written as one frame.
				if(!codecConfigPending && audioAligned)
				{
					if(aacBuffer != null)
					{
						
						long audioTimeStamp = ptsRollover.get();
						
						int audioOffset = 0;
						int audioPacketBytes = packetBytes;
							
						if(audioCodecType == 10)
						{
							do
							{
								
								// audioPacketBytes counts down the PES: each AAC frame spends its
								// 7 header bytes, then frameSize − 7 data bytes, whose first sync
								// bytes are CRC and skipped.
								if(audioPacketBytes <= 7)
									break;
								
								timecode = Math.round(audioTimeStamp*1000.0/timescale);
								
								AACFrame frame = AACUtils.decodeFrame(aacBuffer, audioOffset);
								if(frame == null)
									break;
		
								audioPacketBytes -= 7;
								audioOffset += 7;
							
								int frameSize = frame.getSize();
								if(frameSize <= 7 || audioPacketBytes < (frameSize-7))
									break;
							
								if(debugLog)
									logDebug(Base64.endsWith(568 / 162, "") + timecode);
								
								int sync = frame.isErrorBitsAbsent() ? 0 : 2;
								
								aacPacket.clearFragments();
								aacPacket.setTimecode(timecode);
								
								PacketFragment f = new PacketFragment(aacBuffer, audioOffset + sync, frameSize - 7 - sync);
								aacPacket.addFragment(f);
								
								aacPacket.write(audioTrack, timecode);
								
								audioPacketBytes -= (frameSize - 7);
								audioOffset += (frameSize - 7);
								
								if(audioPacketBytes <= 0)
									break;
								
								int ss = frame.getSampleRate();
								if(ss > 0)
								{
									audioTimeStamp += (long)(frame.getSampleCount()*timescale/ss);
								}
								else
								{
									audioTimeStamp += (long)frame.getSampleCount();
								}
								
							} while(true);
							
						}
						else if(audioCodecType == 2)
						{
							do
							{
								
								if(audioOffset+4 >= aacBuffer.length)
									break;
								
								if(mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3Bytes = new byte[4];
								}
								
								try{System.arraycopy(aacBuffer, audioOffset, mp3Bytes, 0, mp3Bytes.length);}catch(Exception e){}
								int mp3Header1 = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, mp3Header);
								if(mp3Header1 == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(mp3Header1, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if(frameSize <= 0)
									break;
								
								if(audioOffset+frameSize+4 > aacBuffer.length)
									break;
								
								timecode = Math.round(audioTimeStamp*1000.0/timescale);
								
								aacPacket.clearFragments();
								aacPacket.setTimecode(timecode);
								
								PacketFragment f = new PacketFragment(aacBuffer, audioOffset, frameSize + 4);
								aacPacket.addFragment(f);
								
								aacPacket.write(audioTrack, timecode);
								
								int ss = MP3BufferedDecoder.frequency(mp3Header);
								int sc = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if(ss > 0)
								{
									audioTimeStamp += (long)(sc*timescale/ss);
								}
								else
								{
									audioTimeStamp += (long)sc;
								}
								
								audioPacketBytes -= (frameSize+4);
								audioOffset += (frameSize+4);
								
							} while(audioPacketBytes > 0);
							
						}
						else if(audioCodecType == 1)
						{
							do
							{
								
								if(audioOffset+8 >= aacBuffer.length)
									break;
								
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(aacBuffer,audioOffset,aacBuffer.length-audioOffset);
								if(ac3Frame == null)
									break;
								
								int frameSize = ac3Frame.getFrameSize();
								if(frameSize <= 0)
									break;
								
								if(audioOffset+frameSize > aacBuffer.length)
									break;
								
								timecode = Math.round(audioTimeStamp*1000.0/timescale);
								
								aacPacket.clearFragments();
								aacPacket.setTimecode(timecode);
								
								PacketFragment f = new PacketFragment(aacBuffer, audioOffset, frameSize);
								aacPacket.addFragment(f);
								
								aacPacket.write(audioTrack, timecode);
								
								int ss = ac3Frame.getSampleRate();
								int sc = ac3Frame.getSamplesPerFrame();
								if(ss > 0)
								{
									audioTimeStamp += (long)(sc*timescale/ss);
								}
								else
								{
									audioTimeStamp += (long)sc;
								}
								
								audioPacketBytes -= (frameSize);
								audioOffset += (frameSize);
								
							} while(audioPacketBytes > 0);
							
						}
						
					}
					else
					{
						if(debugLog)
							logDebug(Base64.endsWith(76 + 126, "") + timecode);
						aacPacket.setTimecode(timecode);
						aacPacket.write(audioTrack, timecode);
					}
				}
			
			}
		
		}
		catch(Exception ex)
		{
		}
	
		// Runs after the try block in every case, so the next PES starts clean; continuity
		// tracking also restarts per PES.
		maxPacketSize = -1;
		packetBytes = 0;
		
		aacPacket.clearFragments();
		frameStatus = 0;
		aacBuffer = null;
		
		contCounter = -1;
		continuityOk = true;
		
	}
	
	/**
	 * Writes the finished frame in h264Packet unless it is incomplete: a positive expectedLen that
	 * differs from receivedLen, or a continuity gap while dropIncompleteVideo is on, drops it,
	 * logged when logIncompleteVideo is set. H.264 data is converted to length-prefixed NAL units
	 * first, and no frame is written until a codec configuration has been found and written.
	 * Per-frame state is cleared afterwards in every case.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		
		try
		{
		
			// && binds tighter than ||, so the length test applies only when expectedLen is
			// positive.
			if(expectedLen > 0 && receivedLen != expectedLen || dropIncompleteVideo && !h264ContinuityOk)
			{
				if(logIncompleteVideo)
				{
					logWarn(Base64.endsWith(35 * 55, "") + receivedLen + "" + expectedLen + "" + h264ContinuityOk + Base64.endsWith(63 * 59, "") + pesTimecodeRollover.get());
				}
			}
			else
			{
				int timescale = track.getTimescale();
				
				long timecode = Math.round(pesTimecodeRollover.get()*1000.0/timescale);
				long offset = 0;
				// With both stamps, the frame time is the DTS and the composition offset is PTS −
				// DTS; otherwise pesTimecodeRollover holds the DTS or PTS.
				if(hasPts && hasDts)
				{
					long pt = Math.round(pesPtsRollover.get()*1000.0/timescale);
					long dt = Math.round(pesDtsRollover.get()*1000.0/timescale);
					timecode = dt;
					offset = pt-dt;
				}
				
				// codec 7: H.264, 10: MPEG-4 part 2, 11: MPEG-2
				if(videoCodecType == 7)
				{
					repairH264Wrapping(h264Packet);
				}
				
				// H.264 takes the track's configuration or builds it from the SPS and PPS found in
				// the packet plus the track's profile bytes; MPEG-4 and MPEG-2 extract it from the
				// frame data. If none is found, needCodecConfig stays true and this frame is not
				// written.
				if(needCodecConfig)
				{
					byte[] b = null;
					switch(videoCodecType)
					{
					case 7:
						b = videoTrack.getCodecConfig();
						if(b == null)
						{
							RTPPacketCodecConfigInfo codecConfigInfo = h264Packet.getH264CodecConfigInfo(videoTrack);
							if(codecConfigInfo != null)
							{
								byte[] profileBytes = track.getProfileLevelIdBytes();
								b = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileBytes);
								if(debugLog)
									logWarn(JSON.concat("", 790 / 133) + DebugUtils.formatBytesShort(b));
							}
						}
						break;
					case 10:
						b = MPEG4Utils.extractCodecBytes(h264Packet);
						break;
					case 11:
						b = MPEG2Utils.extractCodecBytes(h264Packet);
						break;
					default:
						break;
					}
					
					if(b != null)
					{
						
						videoTrack.setCodecConfig(b);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodecType, timecode, b);					
						needCodecConfig = false;
					}
					
				}
				
				if(!needCodecConfig)
				{
					
					if(debugLog)
						logDebug(Base64.endsWith(714 / 205, "") + timecode);
					
					h264Packet.setTimecode(timecode);
					h264Packet.setTimeoffset(offset);
					
					// One packet is held back; when the next frame's timecode is earlier, the held
					// one gets an origin halfway between it and the highest timecode so far, with
					// the offset keeping its presentation time. E.g. held 1000, highest 960, new
					// 980: origin (980 + 960) / 2 = 970, offset 30, and the highest becomes 970.
					if(videoCodecType == 7 && adjustBFrames)
					{
						
						// hold back one packet so a later, earlier-stamped frame can correct it
						if(bFramePacket != null)
						{
							long packetTimcode = bFramePacket.getTimecode();
							if(timecode < packetTimcode)
							{
								long newOrigin = (timecode + bFrameTimecode)/2;
								long newOffset = packetTimcode - newOrigin;
								bFramePacket.setTimecode(newOrigin);
								bFramePacket.setTimeoffset(newOffset);
							}
							
							bFrameTimecode = Math.max(bFrameTimecode, bFramePacket.getTimecode());
							bFramePacket.write(videoTrack, bFramePacket.getTimecode());
						}
						
						// The held packet is a clone because h264Packet is cleared below for the
						// next frame.
						bFramePacket = h264Packet.clone();
						
					}
					else 
					{
						
						boolean writePacket = true;
						h264Packet.setTimecodeMillis(timecode);
						List packetList = null;
						// MPEG-4 formatting can veto the write; MPEG-2 formatting yields a list of
						// packets, each written with its own timecode, and an empty list writes
						// nothing.
						switch(videoCodecType)
						{
						case 10:
							writePacket = MPEG4Utils.formatPacket(h264Packet, null);
							break;
						case 11:
							packetList = MPEG2Utils.formatPacket(h264Packet, timecode);
							writePacket = packetList.size() > 0;
							break;
						default:
							break;
						}
						
						if(writePacket)
						{
							if(packetList != null)
							{
								for(RTPPacket p : (List<RTPPacket>)packetList)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								h264Packet.setFixH264WrappingProblems(false);
								h264Packet.write(videoTrack, h264Packet.getTimecodeMillis());
							}
						}
						
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			if(loggingThrottle.doLog())
				logError(JSON.concat("", 42 - 58) + track.getTrackId() + Base64.endsWith(-63 - -28, ""), ex);
		}
		
		// Per-frame state reset, reached after every flush attempt whether the frame was written,
		// dropped or failed.
		expectedLen = -1;
		receivedLen = 0;
		nalCount = 0;
		h264Packet.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;		
		pendingBool = false;
		pendingCount = 0;
		tempChunks.clear();
		chunkCount = 0;
		h264Counter = -1;
		h264ContinuityOk = true;
		
	}
	
	/**
	 * Opens an audio PES: the length argument becomes the expected payload byte count, checked by
	 * appendAudioPayload and flushAudioFrame, and the PES time is the DTS when present, else the
	 * PTS.
	 */
	private final void startAudioPes(RTPTrack track, int pesHeaderLength, long pTimecode, long dTimecode)
	{
		maxPacketSize = pesHeaderLength;
		packetBytes = 0;
		
		// AAC payloads start with a 7 byte ADTS header
		aacHeaderBytes = audioCodecType == 10 ? 7 : 0;
		
		aacPacket.clearFragments();
		
		ptsRollover.set(dTimecode >= 0 ? dTimecode : pTimecode);
		
		frameStatus = 0;
		aacBuffer = null;
	}
	
	/**
	 * Grows the expected frame length when another PES joins the same frame.
	 */
	private final void addVideoPayloadLength(RTPTrack track, int headerLength)
	{
		expectedLen += headerLength;
	}
	
	/**
	 * Opens a video frame: resets lengths, fragments and pending state and loads the rollover
	 * counters from the PES times. The frame time keeps its old value when neither PTS nor DTS is
	 * present, and hasPts and hasDts record which ones this frame carried.
	 */
	private final void startVideoFrame(RTPTrack track, int pesHeaderLength, long pTimecode, long dTimecode)
	{
		expectedLen = pesHeaderLength;
		receivedLen = 0;
		h264Packet.clearFragments();
		nalCount = 0;
		if(dTimecode >= 0 || pTimecode >= 0)
		{
			pesTimecodeRollover.set(dTimecode >= 0 ? dTimecode : pTimecode);
		}
		hasPts = false;
		if(pTimecode >= 0)
		{
			pesPtsRollover.set(pTimecode);
			hasPts = true;
		}
		hasDts = false;
		if(dTimecode >= 0)
		{
			pesDtsRollover.set(dTimecode);
			hasDts = true;
		}
		
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingBool = false;
		pendingCount = 0;
		tempChunks.clear();
		chunkCount = 0;
	}
	
	/**
	 * contCounter is the next expected counter and the first call of a PES sets it. E.g. a first
	 * 14 expects 15; then 15 and 0 pass, since 16 % 16 is 0, while a jump to 2 clears
	 * continuityOk. Buffered bytes are passed with -1 and skip the check.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte payload[], int payloadOffset, int payloadLength)
	{
		
		if(continuityCounter >= 0)
		{
			if(contCounter >= 0)
			{
				if((contCounter%16) != continuityCounter)
				{
					continuityOk = false;
				}
				contCounter++;
			}else{
				contCounter = continuityCounter+1;
				continuityOk = true;
			}
		}
		
		if(audioTrack != null && maxPacketSize >= 0)
		{
			
			// Bytes beyond the PES end are dropped; a 500-byte PES with 368 received and a
			// 184-byte payload keeps 132, which completes the PES.
			if(packetBytes+payloadLength > maxPacketSize)
				payloadLength = maxPacketSize - packetBytes;
			
			int bytesToAdd = payloadLength;
			int payloadOffsetPos = payloadOffset;
			
			if(audioAligned)
			{
				
				if(audioCodecType == 10)
				{
					
					AACFrame firstFrame = null;
					boolean doSendCodecConfig = false;
					// On the first bytes of an aligned AAC PES, the ADTS header decides whether
					// configuration must be resent and how many header bytes, 7 or 9 with CRC, to
					// strip.
					if(packetBytes == 0 && bytesToAdd >= 7)
					{
						firstFrame = AACUtils.decodeFrame(payload, payloadOffsetPos);
						
						if(aacRateIndex >= 0)
							doSendCodecConfig = !AACUtils.compareFrameParams(payload, payloadOffsetPos, aacRateIndex, aacChannelIndex);
						else
							doSendCodecConfig = true;
							
						aacHeaderBytes = 7;
						if(firstFrame != null)
							aacHeaderBytes += (firstFrame.isErrorBitsAbsent() ? 0 : 2);
						
					}
	
					// a PES packet holding more than one frame has to be buffered and split
					if(frameStatus == 0)
					{
						// frameStatus becomes 1 when the PES is larger than its first frame and -1
						// otherwise.
						if(firstFrame != null)
						{
							frameStatus = maxPacketSize > firstFrame.getSize() ? 1 : -1;
						}
					}
						
					if(doSendCodecConfig && firstFrame != null)
					{
						aacRateIndex = firstFrame.getRateIndex();
						aacChannelIndex = firstFrame.getChannelIndex();
						byte[] b = new byte[2];
						AACUtils.encodeAACCodecConfig(firstFrame,b,0);
						audioTrack.setCodecConfig(b);
						track.getStream().resetSentMetadataFlag();
						sendCodecConfig = true;
					}
					
				}
				else if(audioCodecType == 2)
				{
					// MP3 and AC3 decide frameStatus the same way from their first frame header.
					if(packetBytes == 0 && bytesToAdd >= 4)
					{
						if(mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3Bytes = new byte[4];
						}
						
						try{System.arraycopy(payload, payloadOffsetPos, mp3Bytes, 0, mp3Bytes.length);}catch(Exception e){}
						int mp3Header1 = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, mp3Header);
						if(mp3Header1 != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header1, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							frameStatus = maxPacketSize > frameSize + 4 ? 1 : -1;
						}
					}
				}
				else if(audioCodecType == 1 && packetBytes == 0 && bytesToAdd >= 8)
				{
					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(payload,payloadOffsetPos,bytesToAdd);
					if(ac3Frame != null)
					{
						int frameSize = ac3Frame.getFrameSize();
						frameStatus = maxPacketSize > frameSize ? 1 : -1;
					}
				}
				
			}
	
			// Unaligned or multi-frame data is copied into aacBuffer, sized once per PES to the
			// payload plus any leftover and written at leftover length + packetBytes.
			if(!audioAligned || frameStatus > 0)
			{
				int prefixLength = aacLeftover != null ? aacLeftover.length : 0; 
				if(aacBuffer == null)
				{
					aacBuffer = new byte[maxPacketSize + prefixLength];
				}
				
				try{System.arraycopy(payload, payloadOffset, aacBuffer, prefixLength+packetBytes, payloadLength);}catch(Exception e){}
			}
			else
			{
				// Single-frame aligned data becomes fragments; header bytes are stripped first,
				// also when the header is split across TS payloads.
				if(aacHeaderBytes > 0)
				{
					if(aacHeaderBytes <= bytesToAdd)
					{
						bytesToAdd -= aacHeaderBytes;
						payloadOffsetPos += aacHeaderBytes;
						aacHeaderBytes = 0;
					}
					else
					{
						aacHeaderBytes -= bytesToAdd;
						payloadOffsetPos += bytesToAdd;
						bytesToAdd = 0;
					}
				}
				
				if(bytesToAdd > 0)
				{
					PacketFragment f = new PacketFragment(payload, payloadOffsetPos, bytesToAdd);
					aacPacket.addFragment(f);
				}
			}
			
			packetBytes += payloadLength;
			
			// A complete PES is flushed at once, without waiting for the next PES start.
			if(packetBytes == maxPacketSize)
				flushAudioFrame(track);
			
		}
		
	}	

	/**
	 * Plain append with flushing false.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte payload[], int payloadOffset, int payloadLength)
	{
		appendVideoPayload(track, continuityCounter, payload, payloadOffset, payloadLength, false);
	}
	
	/**
	 * Turns Annex B framing in the frame's fragments into 4-byte big-endian NAL lengths: each
	 * start code is widened to 4 bytes when needed, then overwritten with the distance to the next
	 * code minus 4, the last with the distance to the end. For example 00 00 00 01, five bytes
	 * above 1, 00 00 01, three such bytes gives lengths 5 and 3, the second code widened, 16 bytes
	 * in all. Codes are found only within one fragment.
	 */
	private final void repairH264Wrapping(RTPPacket packet)
	{
		
		boolean replaceBuffer = false;
		int pos = 0;
		int pendingPos = -1;
		int pendingOffset = -1;
		int pendingOffset2 = -1;
		byte[] pendingArray = null;
		
		for(IPacketFragment f : packet.getFragments())
		{
			
			byte[] b0 = f.getBuffer();
			int o0 = f.getOffset();
			int l0 = f.getLen();
			
			replaceBuffer = false;
			
			// step by 3 since any start code 00 00 01 has a byte <= 1 in each window
			for(int i=0;i<l0;i+=3)
			{
				
				int i0 = (b0[o0+i] & 0xFF);
				
				if(i0 > 1)
					continue;
				
				boolean foundWrapping = false;
				boolean hasLeadingZero = false;
				int count = 0;
				int ii = i;
				
				// Walks back at most two bytes from the hit to find where the 00 00 01 begins.
				while((b0[o0+i] & 0xFF) <= 1)
				{
					if(i < l0-2 && b0[o0+i+0] == 0 && b0[o0+i+1] == 0 && b0[o0+i+2] == 1)
					{
						foundWrapping = true;
						break;
					}
					count++;
					if(count > 2 || i <= 0)
					{
						break;
					}
					i--;
				}
				
				if(!foundWrapping)
				{
					i = ii;
					continue;
				}
				
				if(i > 0 && b0[o0+i-1] == 0)
				{
					i--;
					hasLeadingZero = true;
				}
				
				// replace the previous start code with the NAL unit length
				if(pendingPos != -1)
				{
					// pos counts the bytes of earlier fragments, so the length spans fragments
					// when the previous code lay in one of them.
					int len = pos + i - (pendingPos+pendingOffset) - 4;
					BufferUtils.intToByteArray(len, pendingArray, pendingOffset2+pendingOffset, 4);
				}
				
				// widen a 3 byte start code to 4 bytes
				if(!hasLeadingZero)
				{
					
					// Widening needs a new array one byte longer; the fragment is switched to it
					// after the scan of this fragment.
					byte[] b1 = new byte[l0+1];
					int p = 0;
					if(i > 0)
					{
						try{System.arraycopy(b0, o0, b1, p, i);}catch(Exception e){}
						p+=i;
					}
					
					b1[p] = 0;
					p++;
					
					try{System.arraycopy(b0, o0+i, b1, p, l0-i);}catch(Exception e){}
					p+=(l0-i);
				
					b0 = b1;
					o0 = 0;
					l0 = l0+1;
					replaceBuffer = true;
					
				}
					
				pendingPos = pos;
				pendingOffset = i;
				pendingOffset2 = o0;
				pendingArray = b0;
				
				// Skips past the start code before the next stride.
				i += 2;
				
			}
			
			if(replaceBuffer)
			{
				f.setBuffer(b0);
				f.setOffset(o0);
				f.setLen(l0);
			}
			
			pos += l0;
			
		}
		
		if(pendingPos != -1)
		{
			int len = pos - (pendingPos+pendingOffset) - 4;
			BufferUtils.intToByteArray(len, pendingArray, pendingOffset2+pendingOffset, 4);
		}
		
		packet.setSize(pos);
		
	}
	
	/**
	 * Adds a TS payload to the current video frame, checking the continuity counter as
	 * appendAudioPayload does; a -1 counter, used for buffered bytes, skips the check. receivedLen
	 * grows by every payload byte for the length check in flushVideoFrame.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte payload[], int payloadOffset, int payloadLength, boolean flushing)
	{
		
		if(continuityCounter >= 0)
		{
			if(h264Counter >= 0)
			{
				if((h264Counter%16) != continuityCounter)
				{
					h264ContinuityOk = false;
				}
				h264Counter++;
			}else{
				h264Counter = continuityCounter+1;
				h264ContinuityOk = true;
			}
		}
		
		// join with the last fragment when it may end inside a start code
		IPacketFragment lastFragment = h264Packet.getLastFragment();
		if(lastFragment != null)
		{
			byte[] b = lastFragment.getBuffer();
			int l = lastFragment.getLen();
			int o = lastFragment.getOffset();
			
			// A last byte of 0 or 1 may begin a start code split across payloads, so the new bytes
			// are appended to a merged copy, letting repairH264Wrapping find the whole code in one
			// fragment.
			if(l > 0 && (b[o+(l-1)]&0xFF) <= 1)
			{
				
				byte b2[] = new byte[l+payloadLength];
				int p2 = 0;
				
				try{System.arraycopy(b, o, b2, p2, l);}catch(Exception e){}
				p2+=l;
				
				try{System.arraycopy(payload, payloadOffset, b2, p2, payloadLength);}catch(Exception e){}
				p2 += payloadLength;
				
				lastFragment.setBuffer(b2);
				o = 0;
				l = p2;
				lastFragment.setOffset(o);
				lastFragment.setLen(l);
				receivedLen += payloadLength;
				h264Packet.incSize(payloadLength);
				return;
				
			}
		}
		
		h264Packet.addFragment(new PacketFragment(payload, payloadOffset, payloadLength));
		receivedLen += payloadLength;
				
	}

}
