/*
 * Delivers one live stream's packets and commands to its named DVR recorders on a thread pool, one
 * holder at a time in queue order. handlePacket, resetTimecodes and close add a holder to
 * packetQueue under lock, and they start run only when the running flag is clear, so at most one
 * pass is active. Each pass handles up to maxCycleCount holders, then clears running and, through
 * scheduleIfPending, starts a new pass if holders remain. For each recorder, run picks up a
 * recorder swapped in on the stream, and it resets the recorder on a codec change. Before an AAC
 * or H.264 packet that needs it, run inserts the stream's stored config packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable {

	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	private ThreadPool threadPool = null;
	/**
	 * Cache of the recorder last started under each name; run compares it by identity with the
	 * stream's current recorder and writes the replacement back into this map.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Codec and config state per recorder name, created by run the first time a name has a
	 * recorder.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	
	
	/**
	 * One queued work item: a media packet for COMMAND_PACKET, otherwise a reset or close command
	 * whose packet stays null.
	 */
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
	
	/**
	 * The config flags stay true until a packet of that track type has cleared them; codec ids of
	 * -1 mean none seen yet, so the next non-empty packet of that type records its id.
	 */
	class RecorderInfo {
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
	 * Loop iterations allowed per pass. With 20 and 50 queued holders, passes handle 20, 20 and
	 * then 10, because the 21st iteration only sets done.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Copy of the map's keys, taken when setLiveStreamDvrs is called; run iterates over this list,
	 * so names added to the map later are not seen until the next call.
	 */
	private List<String> recorderNames = new ArrayList<String>();
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		recorderNames.clear();
		recorderNames.addAll(dvrRecorders.keySet());
	}
		
	/**
	 * Queues a reset behind the packets already queued, so every recorder is reset only after
	 * those packets reach it.
	 */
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
	
	/**
	 * Only stores the packet reference and possibly schedules run; delivery happens later on a
	 * pool thread.
	 */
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
	
	/**
	 * Called from run with lock already held (the lock is reentrant). It catches holders that were
	 * added after run's last check or left behind when the cycle cap ended the pass.
	 */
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
		while (true)
		{
			try
			{
				PacketHolder pktHolder = null;
				synchronized(lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount) {
						done = true;
					}
					else if (packetQueue.size() > 0)
						pktHolder = packetQueue.remove(0);
					else
						done = true;
				}
				if (pktHolder != null)
				{
					for(String name:recorderNames)
					{
						ILiveStreamDvrRecorder dvrCache = dvrRecorders.get(name);
						
						// The stream's current recorder for the name is the one used; a name with
						// no recorder is skipped for this holder.
						ILiveStreamDvrRecorder dvrRecorder = stream.getDvrRecorder(name);
						if (dvrRecorder == null)
							continue;
						
						RecorderInfo rinfo = recorderInfos.get(name);
						if (rinfo == null)
						{
							rinfo = new RecorderInfo();
							recorderInfos.put(name, rinfo);
						}
						
						// A different object from the cached one means a new recorder: it is
						// started on this stream, cached, and made to wait for both configs again.
						// If the object is the same but bound to another stream, the recorder is
						// reset instead.
						if (dvrRecorder != dvrCache)
						{	
							dvrRecorder.startStream(stream);
							dvrRecorders.put(name, dvrRecorder);
							rinfo.audioConfigPending = true;
							rinfo.videoConfigPending = true;
						}
						else if (dvrRecorder.getStream() != stream)
							resetRecorder(dvrRecorder, rinfo);
						
						if (pktHolder.command == COMMAND_PACKET)
						{
							// The first non-empty packet of a track records its codec id. A later
							// packet with a different id resets the recorder, which also clears
							// both config flags so the config is sent again. Empty packets leave
							// the codec state unchanged.
							boolean codecChange = false;
							int type = pktHolder.packet.getType();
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
								resetRecorder(dvrRecorder, rinfo);
								
							AMFPacket cfgPkt = null;
							
							// A packet can clear the flag only for its own track. An AAC or H.264
							// packet that is not itself a config fetches the stream's config at
							// its timecode; if none is found, the flag stays set so the next
							// packet tries again. For any other codec, or a packet that is already
							// a config, the flag just clears.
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
										cfgPkt = stream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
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
										cfgPkt = stream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
										if (cfgPkt == null)
											rinfo.videoConfigPending = true;
									}
								}
							}
							
							LicenseHolder lh = dvrRecorder.getLicenseHolder();
							
							if (cfgPkt != null)
							{
								// Builds a new packet with the config bytes and the media packet's
								// timecode, so the recorder gets the config right before that
								// packet; the stored config packet's own timecode is not changed.
								AMFPacket copy = new AMFPacket(cfgPkt.getType(), cfgPkt.getSrc(), cfgPkt.getSize());
								copy.setAbsTimecode(pktHolder.packet.getAbsTimecode());
								copy.addData(cfgPkt.getData(), 0, cfgPkt.getSize());
								if (lh != null && lh.isValid())
									dvrRecorder.handlePacket(stream, copy);
							}
							
							// Both the config copy and the packet go to the recorder only while
							// its license holder exists and is valid; otherwise they are dropped,
							// but the state changes above still apply.
							if (lh != null && lh.isValid())
								dvrRecorder.handlePacket(stream, pktHolder.packet);
							
							
						}
						else if (pktHolder.command == COMMAND_RESETSTREAM)
						{
							// Reset applies to every recorder that is present, clearing codec
							// tracking so the next packets detect codecs and send configs again.
							resetRecorder(dvrRecorder, rinfo);
						}
						else if (pktHolder.command == COMMAND_CLOSE)
						{
							try
							{
								// If removal throws, the error is logged and the license release
								// below still runs.
								stream.getStreams().removeDvrRecorder(stream.getName());
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(1283 / 245, "")+e.toString());
							}
							LicenseHolder lh = dvrRecorder.getLicenseHolder();
							if (lh != null )
							{
								// fix up license count
								IApplicationInstance appInstance = stream.getStreams().getAppInstance(); 
								int streamType = 3;
								BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", -22 - 53));
								BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 35 * 49));
								byte[] key1b = key1.toByteArray();
								byte[] key2b = key2.toByteArray();
								byte[] lc1 = null;
								byte[] lc2 = null;
								lc1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
								for(int i=0;i<lc1.length;i++)
								{
									lc1[i] ^= key1b[(i+11)%key1b.length];
								}
								// The disconnect on the application's counter runs while the
								// server-wide counter for the same stream type is held as the
								// lock.
								synchronized(Server.getInstance().getLicenseCounter(streamType))
								{
									((ApplicationInstance)appInstance).getLicenseCounter(streamType).disconnect(lh,lc1);
								}
								lc2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
								for(int i=0;i<ModuleConnect.lc.length;i++)
								{
									byte pre = lc2[i];
									lc2[i] ^= key1b[(i+11)%key1b.length];
									byte sufKey1 = lc2[i];
									lc2[i] ^= key2b[(i+8)%key2b.length];
									byte sufKey2 = lc2[i];
									
									if (lc1[i] != lc2[i])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(48 - -43, "")+i+FileChunk.lastIndexOf(23 * 25, "")+lc1[i]+FileChunk.lastIndexOf(25 - 17, "")+lc2[i]+FileChunk.lastIndexOf(420 / 66, "")+pre + "" + sufKey1 + "" + sufKey2 + "" + Base64.valueOf("", 12 + 64)+key1b.length+""+key2b.length+Base64.valueOf("", -4 - 55)+lc1.length+""+ModuleConnect.lc.length+""+lc2.length+"");
										System.exit(1);
									}
								}
								
							}
						}
					}
				}
				// Clearing running and rescheduling happen under one lock hold, so a holder
				// enqueued at this moment is never left without a scheduled pass.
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
				// The error is logged and the loop goes on to the next holder. The failed holder
				// is not retried, and recorders after the failing one never receive it.
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 18 + 18)+e.toString());	
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the tracked state before telling the recorder to reset, so the packets that follow
	 * start codec detection and config injection from scratch.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo rinfo) 
	{
		rinfo.reset();	
		dvrRecorder.resetStream(stream);
	}

	/**
	 * Close queues behind pending packets, so every recorder receives all earlier packets before
	 * the close steps run.
	 */
	public void close() {
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}	
		}
	}
}
