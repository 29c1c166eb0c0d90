/*
 * Feeds a live repeater connection from a Smooth Streaming packetizer. init captures the stream,
 * the packetizer and repeater names and the application instance. Each call to the output-stream
 * play pulls the audio and video repeater items newer than the last sequences sent, puts control
 * items in front, and hands them to sendRepeaterHolders, which merges them by timecode and frames
 * each one with packetOutput. The sequence counters, packetizer id, work buffer and amfMeta
 * timecode state persist across calls without synchronization, so play must follow init. close
 * releases any repeater stream lock taken on the first play.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> loggingClass = SmoothStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	/**
	 * Next sequence to request from the packetizer for each track. -1 is the starting value, used
	 * before any item is sent and again after the packetizer changes.
	 */
	private long audioSequence = -1;
	private long videoSequence = -1;
	/**
	 * Scratch space for chunk headers, grown by checkWorkBuffer to at least sendChunkSize and
	 * reused from packet to packet.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read; when the packetizer reports a different id, both sequences
	 * are reset.
	 */
	private int liveStreamPacketizerId = -1;

	private boolean hasPacketizer = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizerRepeater = false;
	private IApplicationInstance appInstance = null;
	/**
	 * firstPlay gates the one-time stream lock, and playReadyPending gates the single attempt to
	 * send PlayReady key info.
	 */
	private boolean firstPlay = true;
	private boolean playReadyPending = true;

	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		this.stream = stream;

		liveStreamPacketizer = this.stream.getLiveStreamPacketizer();

		liveStreamRepeater = this.stream.getLiveStreamRepeater();

		this.appInstance = streams.getAppInstance();

		// Decides whether play will lock repeater streams: true only when the application instance
		// holds a packetizer under the repeater's name.
		hasLivePacketizerRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);

		// Built once here for log messages, so later name changes are not reflected in them.
		contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		// Unlocks before the parent closes, releasing any lock taken on the first play.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or too small, so it never shrinks and its old
	 * contents are dropped when it grows.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean needsNew = false;
		if (workBuffer == null)
			needsNew = true;
		else if(workBuffer.length<size)
			needsNew = true;
		
		if(needsNew)
			workBuffer = new byte[size];
	}
	
	
	/**
	 * These overloads do nothing and report success or zero bytes; only the output-stream variant
	 * below sends data.
	 */
	public boolean play(IMediaStream liveStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream os, AMFObj amfh, AMFObj amfMeta, AMFObj amfData, long[] env)
	{
		return 0;
	}

	/**
	 * Returns the bytes written in this call, which is 0 when no Smooth Streaming packetizer is
	 * found or no new media items exist. Control items built in a call are sent only together with
	 * at least one media item.
	 */
	public int play(OutputStream os, AMFObj amfh, AMFObj amfMeta, AMFObj amfData, long[] env)
	{
		int len = 0;
		if (firstPlay)
		{
			if (hasLivePacketizerRepeater)
			{
				String baseStreamName = stream.getName();
				String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, baseStreamName);
				String clientIp = Base64.endsWith(-2 - -59, "");
				streamLock.lockRepeaterStreams(repeaterStreamName, appInstance, liveStreamPacketizer, liveStreamRepeater, clientIp);
			}
			firstPlay = false;
		}
		
		// Read on every call, so a changed chunk size takes effect on the next packet; this
		// assumes the stream's client is a Client.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			ILiveStreamPacketizer liveStreamPacketizer = null;
			String streamName = stream.getName();

			liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, false);
			if (liveStreamPacketizer == null)
			{
				if (hasPacketizer)
					hasPacketizer = false;			
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				hasPacketizer = true;
				List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();

				int id = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts both sequences at -1 and queues a repeater message
				// whose root string depends on whether an id above zero had been seen. On the
				// first call the stored id is -1, so the second choice is used.
				if(liveStreamPacketizerId != id)
				{
					audioSequence = -1;
					videoSequence = -1;
					String streamRoot = liveStreamPacketizerId > 0?(JSON.concat("", -52 - 11)):(Base64.endsWith(956 / 159, ""));
					
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.createRepeaterMessage(streamRoot);
					repeaterItems.add(repeaterHolder);
				}
				
				this.liveStreamPacketizerId  = id;

				LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
				
				// Checked only once: key info present at that moment is queued, and if none is
				// present it is never sent later.
				if(playReadyPending)
				{
					PlayReadyKeyInfo keyInfo = smoothStreamingPacketizer.getPlayReadKeyInfo();
					if(keyInfo != null)
					{
						SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
						repeaterHolder.setRepeaterType(6);
						repeaterHolder.setPlayReadyKeyInfo(keyInfo);
						repeaterItems.add(repeaterHolder);						
					}
					playReadyPending = false;
				}
				
				List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				smoothStreamingPacketizer.getRepeaterAudioItems(audioItems, audioSequence);
				smoothStreamingPacketizer.getRepeaterVideoItems(videoItems, videoSequence);
				
				// The next request starts after the last item received; for example, audio
				// sequences 10 to 14 leave audioSequence at 15.
				if(audioItems.size()>0)
					audioSequence = audioItems.get(audioItems.size()-1).getSequence()+1;
				if(videoItems.size()>0)
					videoSequence = videoItems.get(videoItems.size()-1).getSequence()+1;
				
				if(audioItems.size()+videoItems.size() > 0)
					len += sendRepeaterHolders(repeaterItems, audioItems, videoItems, os, amfh, amfMeta, amfData, env);
			}
		}
		catch (Exception e)
		{
			// A failure is logged with the context string, and the byte count so far is returned.
			WMSLoggerFactory.getLogger(loggingClass).error(JSON.concat("", 57 * 13) + getContextStr() + JSON.concat("", 103 - 87) + e.toString());
		}

		return len;
	}

	/**
	 * Writes the control items first, in list order, then drains both media lists, each time
	 * taking the head with the smaller timecode. Ties go to video, and an empty list counts as
	 * Long.MAX_VALUE. Audio at 100 and 300 with video at 200 go out as 100, 200, 300. The only
	 * caller calls this only when at least one media item exists.
	 */
	private final int sendRepeaterHolders(List<SmoothStreamingRepeaterHolder> items, List<SmoothStreamingRepeaterHolder> audioItems, List<SmoothStreamingRepeaterHolder> videoItems, OutputStream os, AMFObj amfh, AMFObj amfMeta, AMFObj amfData, long[] env)
	{
		int len = 0;
		try
		{
	
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				SmoothStreamingRepeaterHolderSerialized serialized = holder.serialize();
				len += packetOutput(os, serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen(), serialized.getTimecode(), serialized.getType(),
						amfMeta, workBuffer, sendChunkSize);
			}
			
			int audioCnt = audioItems.size();
			int videoCnt = videoItems.size();
			
			// send audio and video items interleaved in timecode order
			do
			{
				SmoothStreamingRepeaterHolder item = null;
				
				long audioTimecode = audioCnt>0?audioItems.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoCnt>0?videoItems.get(0).getTimecode() : Long.MAX_VALUE;
				
				if(audioTimecode < videoTimecode)
				{
					item = audioItems.remove(0);
					audioCnt--;
				}
				else
				{
					item = videoItems.remove(0);
					videoCnt--;
				}
				
				if(item == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized serialized = item.serialize();
				len += packetOutput(os, serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen(), serialized.getTimecode(), serialized.getType(), amfMeta, workBuffer, sendChunkSize);
			}
			while(audioCnt>0 || videoCnt>0);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.endsWith(-26 - 28, "") + getContextStr() + JSON.concat("", 726 / 147) + e.toString());
		}

		return len;
	}

	/**
	 * Frames one item made of hlen header bytes and dlen data bytes and returns the count of bytes
	 * written. amfMeta carries per-channel state between calls: whether a packet has been sent,
	 * the last absolute timecode and the last src. Together these decide the header size and the
	 * timecode form.
	 */
	public int packetOutput(OutputStream os, byte[] header, int hoff, int hlen, byte[] data, int doff, int dlen, long timecode, int src, AMFObj amfMeta, byte[] workBuffer, int sendChunkSize)
	{
		int totalLen = 0;
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			int cid = amfMeta.getId();
			int packetLen = hlen + dlen;
			boolean isNew = true;
			boolean isTimecodeAbs = true;
			IFasterByteArrayWriteReference fasterOS = null;

			if (os instanceof IFasterByteArrayWriteReference)
				fasterOS = (IFasterByteArrayWriteReference) os;

			// The first packet on this channel, or one whose timecode goes backward, is sent with
			// an absolute timecode; otherwise the delta from the previous one is sent. With a
			// previous timecode of 1000, 1040 is sent as 40, while 900 is sent as 900.
			isNew = amfMeta.isNew();
			if (!isNew)
			{
				isTimecodeAbs = timecode < amfMeta.getAbsTimecode();
			}

			long newtime = timecode;
			long offsetTime = newtime;
			if (!isTimecodeAbs)
				offsetTime = newtime - amfMeta.getAbsTimecode();

			// The new timecode is stored whichever form was chosen, so the next delta is measured
			// from this packet.
			amfMeta.setAbsTimecodeLong(newtime);
			amfMeta.setNew(false);

			boolean isTimecodeAbsForCounterCompare = isTimecodeAbs;

			boolean sendTimecodeOver24bits = false;
			// 24-bit timecode written into the chunk header
			long timecode24 = offsetTime & 0xffffffL;
			if (timecode24 == 0xffffffL)
			{
				timecode24 = 0;
			}

			// Protocol 4 frames through the WOWZ session, which writes its own start, header and
			// stop around the raw header and data bytes.
			if (protocol == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader chunkHeader = new WOWZHeader();
				chunkHeader.cid = cid;
				chunkHeader.timecode = offsetTime;
				chunkHeader.isTimecodeAbs = isTimecodeAbs;
				chunkHeader.size = packetLen;
				chunkHeader.type = (int) src;
				chunkHeader.src = 1;
				chunkHeader.updateFlags();

				amfMeta.setSize((int) packetLen);
				amfMeta.setType((int) src);
				amfMeta.setTimecode(isTimecodeAbs ? 0 : offsetTime);
				amfMeta.setLastSentAbsTimecode(isTimecodeAbs);
				amfMeta.setSrc((int) 1);
				totalLen += session.sendStart(os);
				totalLen += session.writeHeader(os, chunkHeader);
				if (packetLen > 0)
				{
					if (fasterOS != null)
					{
						if (hlen > 0)
							fasterOS.write(header, hoff, hlen, true);
						if (dlen > 0)
							fasterOS.write(data, doff, dlen, true);
					}
					else
					{
						if (hlen > 0)
							os.write(header, hoff, hlen);
						if (dlen > 0)
							os.write(data, doff, dlen);
					}
					totalLen += packetLen;
				}
				totalLen += session.sendStop(os);
			}
			else
			{
				// Builds the header in workBuffer: one id byte, three timecode bytes, three length
				// bytes and one type byte, all big-endian. For a delta of 40, a length of 500 and
				// type 9 that is 00 00 28, 00 01 F4, 09.
				int headerLen = 0;
				workBuffer[headerLen++] = (byte) (0xff & cid);

				if (timecode24 >= 0xffffffL)
				{
					sendTimecodeOver24bits = true;
					workBuffer[headerLen++] = (byte) 0xff;
					workBuffer[headerLen++] = (byte) 0xff;
					workBuffer[headerLen++] = (byte) 0xff;
				}
				else
				{
					workBuffer[headerLen++] = (byte) (0xff & (timecode24 & 0x00ff0000) >> 16);
					workBuffer[headerLen++] = (byte) (0xff & (timecode24 & 0x0000ff00) >> 8);
					workBuffer[headerLen++] = (byte) (0xff & (timecode24 & 0x000000ff));
				}

				workBuffer[headerLen++] = (byte) (0xff & (packetLen >> 16));
				workBuffer[headerLen++] = (byte) (0xff & (packetLen >> 8));
				workBuffer[headerLen++] = (byte) (0xff & packetLen);

				workBuffer[headerLen++] = (byte) (0xff & src);

				amfMeta.setSize((int) packetLen);
				amfMeta.setType((int) src);
				amfMeta.setTimecode(isTimecodeAbs ? 0 : offsetTime);

				// An absolute timecode, or a change of src on this channel, adds four more bytes
				// holding the value 1 low byte first, making a 12-byte header instead of an 8-byte
				// one.
				if (isTimecodeAbsForCounterCompare || amfMeta.getSrc() != 1)
				{
					workBuffer[headerLen++] = (byte) (0xff & (1));
					workBuffer[headerLen++] = (byte) (0xff & (1) >> 8);
					workBuffer[headerLen++] = (byte) (0xff & (1) >> 16);
					workBuffer[headerLen++] = (byte) (0xff & (1) >> 24);
					amfMeta.setSrc(1);
				}

				amfMeta.setLastSentAbsTimecode(isTimecodeAbs);

				// Ids of 64 and above are written as an offset from 64, in one byte or, when above
				// 255, in two bytes low byte first. Id 70 becomes offset 6, and id 400 becomes
				// 0x50 then 0x01. The id byte in workBuffer is then skipped when the rest of the
				// header follows.
				if (cid >= 64)
				{
					int cidOffset = cid - 64;
					int cidHeaderLen = cidOffset > 255 ? 3 : 2;
					byte[] cidHeader = new byte[cidHeaderLen];
					// Only the 8-byte header marks the leading byte with 64, plus one when the
					// offset takes two bytes; the 12-byte form leaves that byte zero.
					if (headerLen < 12)
					{
						int fmt = cidHeaderLen - 2;
						byte tFmt = (byte) (64 + fmt);
						cidHeader[0] = tFmt;
					}
					cidHeader[1] = (byte) (0xff & (cidOffset));
					if (cidHeaderLen == 3)
					{
						cidHeader[2] = (byte) (0xff & (cidOffset) >> 8);
					}
					if (fasterOS != null)
					{
						fasterOS.write(cidHeader, 0, cidHeaderLen, true);
						// The writer gets a fresh copy instead of workBuffer, because later writes
						// overwrite workBuffer.
						byte[] bytes = new byte[headerLen - 1];
						System.arraycopy(workBuffer, 1, bytes, 0, headerLen - 1);
						fasterOS.write(bytes, 0, bytes.length, true);
					}
					else
					{
						os.write(cidHeader, 0, cidHeaderLen);
						os.write(workBuffer, 1, headerLen - 1);
					}
					totalLen += headerLen + cidHeader.length - 1;
				}
				else
				{
					// For ids below 64, the 8-byte header sets bit 64 in the id byte, while the
					// 12-byte header keeps the bare id.
					if (headerLen < 12)
					{
						int fmt = cid | 64;
						byte tFmt = (byte) (fmt);
						workBuffer[0] = tFmt;
					}
					if (fasterOS != null)
					{
						byte[] bytes = new byte[headerLen];
						System.arraycopy(workBuffer, 0, bytes, 0, headerLen);
						fasterOS.write(bytes, 0, bytes.length, true);
					}
					else
						os.write(workBuffer, 0, headerLen);

					totalLen += headerLen;
				}

				if (sendTimecodeOver24bits)
				{
					workBuffer[0] = (byte) (0xff & ((offsetTime >> 24) & 0xff));
					workBuffer[1] = (byte) (0xff & ((offsetTime >> 16) & 0xff));
					workBuffer[2] = (byte) (0xff & ((offsetTime >> 8) & 0xff));
					workBuffer[3] = (byte) (0xff & (offsetTime & 0xff));

					if (fasterOS != null)
					{
						byte[] bytes = new byte[4];
						System.arraycopy(workBuffer, 0, bytes, 0, 4);
						fasterOS.write(bytes, 0, bytes.length, true);
					}
					else
						os.write(workBuffer, 0, 4);

					totalLen = 4;
				}

				// Splits the header bytes and then the data bytes across chunks of at most
				// sendChunkSize bytes. Every chunk after the first starts with a continuation
				// header: for ids below 64 it is the id with 192 added, and for ids of 64 and
				// above it is 192 plus the offset bytes. With hlen 10, dlen 300 and a chunk size
				// of 128, the chunks carry 10 header plus 118 data, then 128 data, then 54 data.
				if (packetLen > 0)
				{
					int p = 0;
					int hp = 0;
					int dp = 0;
					// write the payload in chunks of sendChunkSize, each continuation chunk gets its own chunk header
					do
					{
						if (p + hp + dp > 0)
						{
							if (cid >= 64)
							{
								int cidOffset = cid - 64;
								int cidHeaderLen = cidOffset > 255 ? 3 : 2;
								workBuffer[0] = (byte) (64 * 3 + (cidHeaderLen - 2));
								workBuffer[1] = (byte) (0xff & (cidOffset));
								if (cidHeaderLen == 3)
								{
									workBuffer[2] = (byte) (0xff & (cidOffset) >> 8);
								}

								if (fasterOS != null)
								{
									byte[] bytes = new byte[cidHeaderLen];
									System.arraycopy(workBuffer, 0, bytes, 0, cidHeaderLen);
									fasterOS.write(bytes, 0, bytes.length, true);
								}
								else
									os.write(workBuffer, 0, cidHeaderLen);

								totalLen += cidHeaderLen;
							}
							else
							{
								workBuffer[0] = (byte) (0xff & cid | 64 * 3);

								if (fasterOS != null)
								{
									byte[] bytes = new byte[1];
									System.arraycopy(workBuffer, 0, bytes, 0, 1);
									fasterOS.write(bytes, 0, bytes.length, true);
								}
								else
									os.write(workBuffer, 0, 1);

								totalLen++;
							}

							if (sendTimecodeOver24bits)
							{
								workBuffer[0] = (byte) (0xff & ((offsetTime >> 24) & 0xff));
								workBuffer[1] = (byte) (0xff & ((offsetTime >> 16) & 0xff));
								workBuffer[2] = (byte) (0xff & ((offsetTime >> 8) & 0xff));
								workBuffer[3] = (byte) (0xff & (offsetTime & 0xff));

								if (fasterOS != null)
								{
									byte[] bytes = new byte[4];
									System.arraycopy(workBuffer, 0, bytes, 0, 4);
									fasterOS.write(bytes, 0, bytes.length, true);
								}
								else
									os.write(workBuffer, 0, 4);

								totalLen = 4;
							}
						}

						// Caps the chunk at the bytes still unsent; within a chunk, header bytes
						// are used up before data bytes.
						int wlen = sendChunkSize;
						if (wlen > packetLen - (p + dp))
							wlen = packetLen - (p + hp + dp);

						if (wlen > 0 && p < hlen)
						{
							int ohp = wlen;
							if (ohp > hlen - p)
								ohp = hlen - p;

							if (fasterOS != null)
								fasterOS.write(header, hoff + p, ohp, true);
							else
								os.write(header, hoff + p, ohp);
							p += ohp;
							totalLen += ohp;
							wlen -= ohp;
						}

						if (wlen > 0 && dp < dlen)
						{
							int odp = wlen;
							if (odp > dlen - dp)
								odp = dlen - dp;

							if (fasterOS != null)
								fasterOS.write(data, doff + dp, odp, true);
							else
								os.write(data, doff + dp, odp);

							dp += odp;
							totalLen += odp;
							wlen -= odp;
						}
					}
					while (p + dp < packetLen);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the context string and a stack trace, and the bytes counted
			// so far are returned.
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.endsWith(29 * 17, "") + getContextStr() + Base64.endsWith(-38 - -61, "") + e.toString());
			e.printStackTrace();
		}

		return totalLen;

	}
	 
	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins the application and instance names, then the stream name, with separators. Each part
	 * sits in its own try, so a failure in one still leaves the others, and any part that fails or
	 * is absent is simply omitted.
	 */
	private final String buildContextStr()
	{
		String s = "";
		
		try
		{
			if(this.appInstance != null)
			{
				String applicationName = appInstance.getApplication().getName();
				String applicationInstanceName = appInstance.getName();
				s = applicationName+""+applicationInstanceName;
			}
		} catch (Exception e) {}

		try
		{
			if(this.stream != null)
			{
				String streamName = stream.getName();
				s += "" + streamName;
			}
		} catch (Exception e) {}
		
		return s;
	}
}
