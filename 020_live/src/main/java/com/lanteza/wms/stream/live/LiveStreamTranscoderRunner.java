/*
 * Queues stream events and hands them to a set of live transcoders on a thread pool, one pool task
 * at a time, in arrival order. Each public entry method adds a PacketHolder under the shared lock
 * and submits this runnable only if no run is already scheduled. run takes up to maxCycleCount
 * entries and sends each one to every named transcoder the stream still returns. It then clears
 * the scheduled flag and resubmits if entries remain. For each transcoder, a TranscoderInfo
 * records the first audio and video codec seen and whether a codec config packet still has to go
 * ahead of the media.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Kinds of queued entry; PacketHolder.kind holds one of these and run branches on it.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;	
	public static final int COMMAND_CLOSE = 3;	
	public static final int COMMAND_ONMETADATA = 4;	
	public static final int COMMAND_SHUTDOWN = 5;	

	
	private ThreadPool threadPool = null;
	
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Keyed by transcoder name; run creates entries on first use and never removes them, only
	 * resets them.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	
	/**
	 * FIFO of pending entries, guarded by lock; producers append at the end and run removes from
	 * index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Set under lock before every threadPool.execute and cleared only at the end of run, so an
	 * enqueue never submits a second task while one is pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * With the default 20, one run handles at most 20 entries: the 21st loop pass breaks, and
	 * anything left is picked up by the resubmitted run.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	
	/**
	 * run iterates this list and looks each transcoder up on the stream by name, so names the
	 * stream no longer knows are skipped.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
		
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Only the map's key set drives run; entries queued before this call reach no transcoder
	 * because the name list is still empty.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * The shared pattern below is to append under lock, then submit only when nothing is
	 * scheduled; a reset entry clears codec tracking and calls resetStream on licensed
	 * transcoders.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * The base timecode and idle flag travel unchanged to each transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket metaDataPacket, long baseTC, boolean idle)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(metaDataPacket, baseTC, idle));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * The packet is queued by reference; this holder stores the same AMFPacket object the caller
	 * passed.
	 */
	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * In run, a close entry resets tracking and calls close on licensed transcoders, logging any
	 * exception per transcoder.
	 */
	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * A shutdown entry additionally notifies the application instance, releases the license slot
	 * and unregisters the transcoder.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Runs while the caller already holds lock, which Java monitors allow; it resubmits when the
	 * cycle cap or a late enqueue left entries behind.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * The lock is held only while taking one entry off the queue, so producers can keep adding
	 * while transcoders process.
	 */
	public void run()
	{
		int idleVarInt = 0;
		TranscoderInfo transcoderInfo = null; 
		PacketHolder holder = null;
		boolean stop = false;
		
		stream.getName();
		stream.getStreams();
		
		while (true)
		{
			try
			{
				ILiveStreamTranscoder liveStreamTranscoder = null;
				holder = null;
				int audioCodec = -1;
				int videoCodec = -1;
				
				synchronized (lock)
				{
					// process at most maxCycleCount packets per run
					idleVarInt++;
					// Breaking here leaves scheduled true; the block after the loop clears it and
					// resubmits if needed.
					if (idleVarInt > maxCycleCount)
						break;
					
					if (packetQueue.size() > 0)
					{
						holder = packetQueue.remove(0);
					}
					else
					{
						break;
					}
				}
				
				if (holder != null)
				{
					// Each entry goes to every transcoder in name order before the next entry is
					// taken, so all transcoders see the same sequence.
					Iterator<String> transcoderNameKeys = transcoderNames.iterator();
					
					while (transcoderNameKeys.hasNext())
					{
						String transcoderName = transcoderNameKeys.next();
						
						liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
						if (liveStreamTranscoder == null)
							continue;
						
						transcoderInfo = transcoderInfos.get(transcoderName);
						// A new TranscoderInfo starts with both pending flags true and both codecs
						// -1.
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(transcoderName, transcoderInfo);
						}
						
						if (holder.kind == COMMAND_PACKET)
						{
							// stop is recomputed per transcoder; empty packets (size 0) skip the
							// codec comparison entirely.
							stop = false;
							
							// 8 = audio, 9 = video
							int packetType = holder.packet.getType();
							
							if (packetType == 8)
							{
								// check for codec change
								if (holder.packet.getSize() > 0)
								{
									// The first nonempty audio packet records its codec; later
									// ones are compared to it. Example: 10 recorded, then a packet
									// reporting 2 sets stop.
									audioCodec = FLVUtils.getAudioCodec(holder.packet);
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = audioCodec;
									else if (transcoderInfo.audioCodec != audioCodec)
										stop = true;
								}
							}
							else if (packetType == 9)
							{
								// check for codec change
								if (holder.packet.getSize() > 0)
								{
									videoCodec = FLVUtils.getVideoCodec(holder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = videoCodec;
									else if (transcoderInfo.videoCodec != videoCodec)
										stop = true;
								}
								
								
							}
							
							// The reset sets both pending flags and clears both codecs, so this
							// same packet goes on to the config lookup below, and the next packet
							// records the new codec.
							if (stop)
								resetTranscoder(liveStreamTranscoder,transcoderInfo);
							
							AMFPacket configPacket = null;
							
							// Pending stays true when the packet is empty or no stored config is
							// found, so later packets retry. It clears for a non-AAC/non-H.264
							// packet, or for a packet that is itself the config. Example: pending,
							// codec 10, not a config, lookup returns P, so pending becomes false
							// and P is cloned.
							if ((transcoderInfo.audioPending || transcoderInfo.videoPending))
							{
								// check for config packets (audio codec 10 = AAC, video codec 7 = H.264)
								if (transcoderInfo.audioPending && packetType == 8)
								{
									transcoderInfo.audioPending = false;
									if (holder.packet.getSize() <= 0)
									{
										transcoderInfo.audioPending = true;
									}
									else if (FLVUtils.getAudioCodec(holder.packet) == 10)
									{
										if (!FLVUtils.isAudioCodecConfig(holder.packet))
										{
											configPacket = stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.audioPending = true;
										}
									}
								}
								else if (transcoderInfo.videoPending && packetType == 9)
								{
									transcoderInfo.videoPending = false;
									if (holder.packet.getSize() <= 0)
									{
										transcoderInfo.videoPending = true;
									}
									else if (FLVUtils.getVideoCodec(holder.packet) == 7)
									{
										if (!FLVUtils.isVideoCodecConfig(holder.packet))
										{
											configPacket = stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.videoPending = true;
										}
									}
								}
							}
							
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							
							if (configPacket != null)
							{
								// The clone keeps the config's type, source and data but takes the
								// current packet's timecode, so the transcoder receives it right
								// before that packet.
								AMFPacket clone = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								clone.setAbsTimecode(holder.packet.getAbsTimecode());
								clone.addData(configPacket.getData(), 0, configPacket.getSize());
								
								// Without a non-null, valid license holder, both the clone and the
								// packet are dropped without logging.
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, clone);
							}
							
							// now pass the packet -- check if there is a valid license
							if (licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handlePacket(stream, holder.packet);
						}
						else if (holder.kind == COMMAND_ONMETADATA)
						{
							// now pass the packet
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handleOnMetadata(stream, holder.packet, holder.timecode, holder.flag);
						}
						else if (holder.kind == COMMAND_RESETSTREAM)
						{
							// Delegates to resetTranscoder, which always clears tracking and calls
							// resetStream only when licensed.
							resetTranscoder(liveStreamTranscoder,transcoderInfo);
						}
						else if (holder.kind == COMMAND_CLOSE)
						{
							try
							{
								// Tracking is cleared even when the license check fails, so a
								// later packet re-detects codecs.
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.close(stream);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.valueOf("", 13 * 27) + e.toString());
							}
						}
						else if (holder.kind == COMMAND_SHUTDOWN)
						{
							try
							{
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									// The destroy notification to the application instance is sent
									// only on the licensed path.
									liveStreamTranscoder.shutdown(stream);
									stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.valueOf("", 7 * 39) + e.toString());
							}
							
							// release the license slot and verify the license key
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							// Any exception in this block is swallowed. The lock taken is the
							// server's counter for module 1, while disconnect is called on the
							// application instance's counter. After disconnect, lc2 is compared
							// index by index with a value recomputed from both key arrays, and the
							// first mismatch logs and ends the process via System.exit(1).
							if (licenseHolder != null)
							{
								try
								{
		
									IApplicationInstance appInstance2 = stream.getStreams().getAppInstance();
									int moduleId = 1;
									BigInteger xinfoF = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(782 / 136, "")));
									BigInteger xinfoE = ((BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("",
											-18 - 27)));
		
									byte[] F = xinfoF.toByteArray();
									byte[] E = xinfoE.toByteArray();
		
									byte[] lc2 = null;
									
									lc2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
									for (int i = 0; i < lc2.length; i++)
										lc2[i] ^= F[(i + 11) % F.length];
		
									synchronized (Server.getInstance().getLicenseCounter(moduleId))
									{
										((ApplicationInstance) appInstance2).getLicenseCounter(moduleId).disconnect(licenseHolder, lc2);
									}
							
									byte[] lc2ex = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc2ex, 0, ModuleConnect.lc.length);
									byte l, al, bl;
									{
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											l = lc2ex[i];
											al = (lc2ex[i] ^= F[(i + 11) % F.length]);
											bl = (lc2ex[i] ^= E[(i + 8) % E.length]);
		
											if (lc2[i] != lc2ex[i])
											{
												WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(298 / 48, "") + i + Base64.valueOf("",
														17 * 23) + lc2[i] + Base64.valueOf("", 34 + 66)
														+ lc2ex[i] + FileChunk.lastIndexOf(48 + 121, "") + l + "" + al + ""
														+ bl + "" + Base64.valueOf("", 127 + 97) + F.length + "" + E.length
														+ Base64.valueOf("", 474 / 121) + lc2.length + "" + ModuleConnect.lc.length
														+ "" + lc2ex.length + "");
												System.exit(1);
											}
										}
									}
								}
								catch (Exception e)
								{
		
								}
							}
							
							// unregister the transcoder and verify the license key
							try
							{
								// The same pattern as above: unregisterLiveStreamTranscoder
								// receives lc3, which is then compared with a recomputed array,
								// and a mismatch ends the process; exceptions here are swallowed.
								BigInteger xinfoC2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 35 * 49)));
								BigInteger xinfoC3 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(241 / 57, "")));
								byte[] c2 = xinfoC2.toByteArray();
								byte[] c3 = xinfoC3.toByteArray();
								byte[] lc3 = new byte[ModuleConnect.lc.length];

								System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);
								for (int i = 0; i < lc3.length; i++)
									lc3[i] ^= c2[(i + 11) % c2.length];

								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc3);

								if (lc3 != null)
								{
									byte[] lc3ex2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc3ex2, 0, ModuleConnect.lc.length);
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										lc3ex2[i] ^= c2[(i + 11) % c2.length];
										lc3ex2[i] ^= c3[(i + 13) % c3.length];
										if (lc3ex2[i] != lc3[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.lastIndexOf(-20 - 53, "")
													+ lc3[i] + "" + lc3ex2[i]);
											System.exit(1);
										}
									}
								}
							}
							catch (Exception e)
							{
							}

						}
					}
				}
			}
			catch (Exception e)
			{
				// One exception aborts the remaining transcoders for the current entry only; the
				// loop continues with the next entry.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.valueOf("", 49 * 53) + e.toString());
			}
		}
		
		synchronized (lock)
		{
			// Clearing and rechecking under one lock covers an entry added after the loop's last
			// empty check, which would otherwise wait for the next enqueue.
			scheduled = false;
			scheduleIfPending();
		}
	}

	/**
	 * Tracking is always cleared; resetStream is called only with a non-null, valid license
	 * holder.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
	
	/**
	 * One queued entry; command entries built with the int constructor carry a null packet.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int kind = COMMAND_PACKET;
		
		public PacketHolder(int kind)
		{
			this.kind = kind;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.kind = COMMAND_ONMETADATA;
		}
		
	}
	
	/**
	 * A codec of -1 means none recorded yet; pending true means no config has been sent or found
	 * yet for that track.
	 */
	class TranscoderInfo
	{
		boolean audioPending = true;
		boolean videoPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioPending = true;
			videoPending = true;
			this.audioCodec = -1;
			this.videoCodec = -1;
		}
	}
	
}
