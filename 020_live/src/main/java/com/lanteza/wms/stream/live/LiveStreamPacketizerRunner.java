/*
 * Feeds one live stream's packets to its named live-stream packetizers on a thread pool, one
 * holder at a time in queue order. handlePacket and resetTimecodes enqueue under lock and start
 * run only when no pass is active. Each pass handles at most maxCycleCount holders, then
 * reschedules itself if more are queued. Within a pass, holders reach packetizers only while
 * mediaStream is the stream the stream map holds under its name. For each packetizer, run starts a
 * replacement, resets on a codec change or a reset command, and puts AAC or H.264 config packets
 * in front of packets that need them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable {
	
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	/**
	 * Packetizer last started under each name; run replaces an entry when the map returns a
	 * different object.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Codec and config state per packetizer name, created lazily by run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	class PacketHolder {
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command) {
			this.command = command;
		}

		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}
	
	class TranscoderInfo {
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset() {
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Iterations per pass before the pass yields its thread; with 20, a backlog of 45 holders is
	 * handled as 20, 20 and 5.
	 */
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * The names are copied now; packetizers added to the map afterward are not fed until this
	 * method is called again.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers) {
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}
	
	public void resetTimecodes() {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet) {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	private final void scheduleIfPending()
	{
		synchronized(lock)
		{
			if (!running && packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);				
			}
		}
	}

	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}
	
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;

		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		// Looked up once per pass. If the map holds another stream or none under this name, every
		// holder dequeued in this pass is discarded and never reaches a packetizer.
		IMediaStream checkStream = streams.getStream(streamName);
		
		while (true)
		{
			int type = 0;
			try
			{
				PacketHolder pktHolder = null;
				synchronized(lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
						done = true;
					else if (packetQueue.size() > 0)
						pktHolder = packetQueue.remove(0);
					else
						done = true;
				}
				// only feed packetizers while this stream is still the registered one
				if (mediaStream == checkStream && pktHolder != null)
				{
					for(String name:this.packetizerNames)
					{
						ILiveStreamPacketizer checkPacketizer = packetizers.get(name);
						
						// A name for which the map returns no packetizer is skipped for this
						// holder.
						ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, name, true);
						if (packetizer == null)
							continue;
						
						TranscoderInfo rinfo = transcoderInfos.get(name);
						if (rinfo == null)
						{
							rinfo = new TranscoderInfo();
							transcoderInfos.put(name, rinfo);
						}
						
						// A new packetizer object is started and waits for configs again. If the
						// object is the same but was started on another stream, it is reset.
						if (packetizer != checkPacketizer)
						{	
							packetizer.startStream(mediaStream);
							packetizers.put(name, packetizer);
						
							rinfo.audioConfigPending = true;
							rinfo.videoConfigPending = true;
						}
						else if (packetizer.getStartStream() != mediaStream)
							resetPacketizer(packetizer, rinfo);
						
						if (pktHolder.command == COMMAND_PACKET)
						{
							// The first non-empty packet of a track sets its codec id; a different
							// id later resets the packetizer and clears both config flags.
							boolean codecChange = false;
							type = pktHolder.packet.getType();
							// 8 = audio, 9 = video
							if (type == 8)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									int audioCodecId = FLVUtils.getAudioCodec(pktHolder.packet);
									if (rinfo.audioCodec < 0)
										rinfo.audioCodec = audioCodecId;
									else if (rinfo.audioCodec != audioCodecId)
										codecChange = true;
								}
							}
							else if (type == 9)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									int videoCodecId = FLVUtils.getVideoCodec(pktHolder.packet);
									if (rinfo.videoCodec < 0)
										rinfo.videoCodec = videoCodecId;
									else if (rinfo.videoCodec != videoCodecId)
										codecChange = true;
								}
							}
							
							if (codecChange)
								resetPacketizer(packetizer, rinfo);
							
							
							AMFPacket cfgPkt = null;
							
							// An AAC or H.264 packet that is not itself a config pulls the
							// stream's stored config at its timecode. If none is stored, the flag
							// remains set and the next packet of that track retries.
							if (rinfo.audioConfigPending || rinfo.videoConfigPending)
							{
								if (rinfo.audioConfigPending && type == 8)
								{
									rinfo.audioConfigPending = false;
									if(pktHolder.packet.getSize() <= 0)
										rinfo.audioConfigPending = true;
									// 10 = AAC
									else if(FLVUtils.getAudioCodec(pktHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(pktHolder.packet))
									{
										cfgPkt = mediaStream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
										if (cfgPkt == null)
											rinfo.audioConfigPending = true;
									}
								}
								else if (rinfo.videoConfigPending && type == 9)
								{
									rinfo.videoConfigPending = false;	
									if(pktHolder.packet.getSize() <= 0)
										rinfo.videoConfigPending = true;
									// 7 = H.264
									else if(FLVUtils.getVideoCodec(pktHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(pktHolder.packet))
									{
										cfgPkt = mediaStream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
										if (cfgPkt == null)
											rinfo.videoConfigPending = true;
									}
								}
							}
							
							if (cfgPkt != null)
							{
								// The copy carries the config bytes with the media packet's
								// timecode, so it arrives just ahead of that packet.
								AMFPacket copy = new AMFPacket(cfgPkt.getType(), cfgPkt.getSrc(), cfgPkt.getSize());
								copy.setAbsTimecode(pktHolder.packet.getAbsTimecode());
								copy.addData(cfgPkt.getData(), 0, cfgPkt.getSize());
								packetizer.handlePacket(mediaStream, copy);
							}
							// Packets go to each packetizer with no license check, whether or not
							// a config was found.
							packetizer.handlePacket(mediaStream, pktHolder.packet);
							
						}
						else if (pktHolder.command == COMMAND_RESETSTREAM)
						{
							resetPacketizer(packetizer, rinfo);
						}						
					}
				}
				
				if (done)
				{
					synchronized(lock)
					{
						running = false;
						scheduleIfPending();
					}
					
					return;
				}
			}
			catch (Exception e) {
				// Logs and keeps looping; the holder that failed is lost for any packetizers not
				// yet reached.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.lastIndexOf(7 * 15, "")+e.toString());	
			}
		}
	}

	/**
	 * Clears the tracked codec and config state, then resets the packetizer on this stream.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer dvrRecorder, TranscoderInfo rinfo) 
	{
		rinfo.reset();	
		dvrRecorder.resetStream(mediaStream);
	}
}
