/*
 * Plays a playlist of file nodes onto one media stream, one batch of packets per call to
 * play(IMediaStream, ...). Control calls such as seek, pause, startPlay, playStart and reset only
 * set flags and positions on the shared cursor under the stream's lock, and the next play pass
 * acts on them: it sends start, seek or unpause notices, fills the initial buffer, then paces
 * later sends against wall-clock time. Each pass that writes packets records a tracker in a
 * newest-first chain and attaches it to the client's pending response. Later passes compare that
 * chain with what the client has acknowledged, measure lag and drop video frames or audio when the
 * client falls behind. When a node's reader reaches its end, writeNodeEnd advances currentIndex,
 * and the next pass opens the next node's reader.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek kinds kept in the cursor: SEEK comes from seek(), UNPAUSE from resuming in pause(), and
	 * NONE from startPlay() or the automatic start of the next node; play() switches on them to
	 * pick which notice to send.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	/**
	 * Reader for the node at currentIndex. It is created lazily and is closed and set to null
	 * whenever the node changes, on reset(true), on shutdown() and on finalize.
	 */
	private IMediaReader reader = null;
	/**
	 * Holds playback position, timecodes and the flags passed between the control methods and
	 * play(); in this class it is changed under the stream's monitor, except for single-thread
	 * steps inside play().
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played. writeNodeEnd increments it, and after the last node it is
	 * clamped back to size - 1 so that playlist.get(currentIndex) stays in range.
	 */
	private int currentIndex = 0;
	/**
	 * Set once the last node, or a node with a zero play length, has finished. While it is set,
	 * writeNodeEnd does nothing and play() skips the paced send step.
	 */
	private boolean atEnd = false;

	/**
	 * Scratch buffer for chunked output, reused across calls; ensureChunkBuffer only ever enlarges
	 * it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused five-slot packet header; this class fills slot 0 with the message type, slot 1 with
	 * the payload length and slot 2 with the timecode.
	 */
	private int[] packetHeader = null;

	/**
	 * Guards bufferTime alone; play() takes it nested inside the stream's monitor, so it must
	 * never be held while waiting for the stream.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown(); every locked section of play(), length(), size() and
	 * updateLoggingValues() checks it and stops early.
	 */
	private boolean running = true;
	/**
	 * Set by startPlay() from the player's throttled flag. When false, play() sends a fixed
	 * activeMinBufferTime window each pass instead of pacing by elapsed time.
	 */
	private boolean adaptiveBuffer = true;

	/**
	 * True after a play start, seek or unpause notice has gone out and no matching stop has been
	 * sent. It is consumed when the node ends or a new node starts, so each start gets at most one
	 * stop.
	 */
	private boolean playStopPending = false;
	/**
	 * When true, lag never reduces the video filter below 7 and audio is never skipped.
	 */
	private boolean skipVideoFilter = false;
	/**
	 * Lag thresholds in milliseconds, compared with lagDelta in play(): above thresholdSlow the
	 * filter becomes 3, above thresholdMedium 1, and above thresholdFast 0.
	 */
	private int thresholdSlow = 1000;
	private int thresholdMedium = 2000;
	private int thresholdFast = 3000;
	/**
	 * Lag above this skips audio. The constructor first copies thresholdFast into it, so when only
	 * the fast threshold is configured, both move together.
	 */
	private int audioThreshold = 3000;
	/**
	 * Filtering is suppressed until the cursor's send sequence count reaches this value, which
	 * gives a fresh start or buffer change a few unfiltered sends.
	 */
	private int minSendSeqCount = 2;

	/**
	 * Configured buffer times in milliseconds. The active* copies are reset from them at each play
	 * start and replaced by 1000/1000/500 when the client's buffer time is zero or less.
	 */
	private int initialBufferTime = 2000;
	private int minBufferTime = 2000;
	private int lowBufferLimit = 1000;
	private int activeBufferTime = 0;
	private int activeMinBufferTime = 0;
	private int activeLowBufferLimit = 0;
	/**
	 * Upper bound applied to the paced send window and to the initial fill limit.
	 */
	private int maxBufferTime = 8000;

	/**
	 * Records one play() batch: packet count, first and last timecode written, and the buffer time
	 * in force. Trackers link to older ones through prevTracker, with the newest at trackerHead.
	 * Only trackers created at a play start are marked counted.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean counted = false;
		int sendBufferTime = 0;
		PlaylistTracker prevTracker = null;

		/**
		 * Takes the next id from the outer trackerSeq, so ids start at 1 and grow with creation
		 * order; the lag logic relies on that order.
		 */
		public PlaylistTracker()
		{
			trackerId = ++trackerSeq;
		}
	}

	private long trackerSeq = 0;
	/**
	 * Holds the trackerId, not a timecode, of the counted tracker made at the most recent play
	 * start, or -1 after a playlist reset. Acknowledged trackers with an id below it belong to
	 * data sent before that start.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker written; play() truncates the chain below the oldest tracker the client still
	 * has to acknowledge.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter value from the previous pace step, kept only to log changes; 7 is the value play()
	 * uses when no lag filtering applies.
	 */
	private int lastVideoFilter = 7;
	private long lastEventTime = 0;

	/**
	 * seekTo() refuses a seek or unpause while more counted trackers than this are still
	 * unacknowledged; zero or less turns the check off.
	 */
	private int maxConcurrentSends = 4;

	/**
	 * A request to replace the current node's stream during playback. It is held in pendingSwitch
	 * until the next play() pass, which reads only streamName and streamExt.
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String queryStr = null;
		String streamExt = null;
		String mediaType = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;

		public PlaylistSwitch(String streamName, String queryStr, String streamExt, String mediaType, double playStart, double playLen, int playReset)
		{
			super();
			this.streamName = streamName;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.mediaType = mediaType;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			// Builds a label around streamName for logging.
			return FileChunk.lastIndexOf(53 * 43, "") + streamName + FileChunk.lastIndexOf(-42 - 17, "");
		}
	}

	/**
	 * Atomic so that switchName() can post from any thread without the stream's monitor. play()
	 * takes it with getAndSet(null), so each request is consumed once, and a newer request posted
	 * before then replaces the older one.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Decided once, on the first play pass that has an open reader and only when burstEnabled.
	 * When false, sendBurstStart and sendBurstEnd write nothing.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean needsBurstCheck = true;

	/**
	 * Reads all tuning values from the stream's properties, falling back to the field defaults,
	 * then chooses the seek targets that play() and seekTo() will use.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferLock = new Object();

		// The cursor is set up under the same monitor that every later control call uses.
		synchronized (this.stream)
		{
			this.currentIndex = 0;
			this.atEnd = false;

			cursor.setFirstStream(true);
		}

		// The logger stays null unless debug is on, so each debug line below is a null check
		// rather than string building.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties properties = this.stream.getProperties();
			String seekLocation = properties.getPropertyStr(FileChunk.lastIndexOf(-16 - 12, ""), null);
			String seekVideoLocation = properties.getPropertyStr(FileChunk.lastIndexOf(60 + 50, ""), null);
			skipVideoFilter = properties.getPropertyBoolean(FileChunk.lastIndexOf(52 - 45, ""), skipVideoFilter);
			thresholdSlow = properties.getPropertyInt(Base64.valueOf("", 39 + 91), thresholdSlow);
			thresholdMedium = properties.getPropertyInt(FileChunk.lastIndexOf(1031 / 204, ""), thresholdMedium);
			thresholdFast = properties.getPropertyInt(FileChunk.lastIndexOf(28 + 15, ""), thresholdFast);
			// Default for the audio property is the already-read fast threshold, so with no audio
			// setting, audio skipping starts at the same lag as the heaviest video filter.
			audioThreshold = thresholdFast;
			audioThreshold = properties.getPropertyInt(FileChunk.lastIndexOf(122 - 1, ""), audioThreshold);
			minSendSeqCount = properties.getPropertyInt(FileChunk.lastIndexOf(-47 - -14, ""), minSendSeqCount);
			maxConcurrentSends = properties.getPropertyInt(FileChunk.lastIndexOf(63 + 11, ""), maxConcurrentSends);

			initialBufferTime = properties.getPropertyInt(FileChunk.lastIndexOf(9 * 23, ""), initialBufferTime);
			minBufferTime = properties.getPropertyInt(Base64.valueOf("", 3 - -63), minBufferTime);
			lowBufferLimit = properties.getPropertyInt(FileChunk.lastIndexOf(23 + 79, ""), lowBufferLimit);
			maxBufferTime = properties.getPropertyInt(FileChunk.lastIndexOf(21 - 58, ""), maxBufferTime);

			burstEnabled = properties.getPropertyBoolean(FileChunk.lastIndexOf(-42 - 18, ""), burstEnabled);

			// Starting values only; play() recomputes the active limits at each play start.
			activeBufferTime = initialBufferTime;
			activeMinBufferTime = minBufferTime;
			activeLowBufferLimit = lowBufferLimit;

			if (logger != null)
			{
				logger.debug(Base64.valueOf("", 32 + 10) + skipVideoFilter);
				logger.debug(FileChunk.lastIndexOf(1188 / 196, "") + thresholdSlow);
				logger.debug(Base64.valueOf("", 36 - 25) + thresholdMedium);
				logger.debug(Base64.valueOf("", 806 / 187) + thresholdFast);
				logger.debug(Base64.valueOf("", 93 - 19) + audioThreshold);
				logger.debug(FileChunk.lastIndexOf(751 / 117, "") + minSendSeqCount);
				logger.debug(Base64.valueOf("", 35 * 25) + maxConcurrentSends);

				logger.debug(Base64.valueOf("", 4 - 27) + initialBufferTime);
				logger.debug(Base64.valueOf("", 65 + 8) + minBufferTime);
				logger.debug(Base64.valueOf("", 856 / 151) + lowBufferLimit);
				logger.debug(FileChunk.lastIndexOf(29 * 15, "") + maxBufferTime);
			}

			// Maps the seek location setting onto seek target 1, 3 or 4, each paired with a
			// default video seek target. An unrecognised value is logged as an error and leaves
			// the cursor's defaults unchanged.
			int s;
			if (seekLocation != null)
			{
				if (seekLocation.trim().equalsIgnoreCase(Base64.valueOf("", 181 / 46)))
				{
					s = 1;
					cursor.setSeekTarget(s);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekLocation.trim().equalsIgnoreCase(FileChunk.lastIndexOf(783 / 225, "")))
				{
					s = 3;
					cursor.setSeekTarget(s);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekLocation.trim().equalsIgnoreCase(FileChunk.lastIndexOf(27 - 41, "")))
				{
					s = 4;
					cursor.setSeekTarget(s);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.lastIndexOf(602 / 138, "") + seekLocation);
				}

				if (logger != null)
				{
					logger.debug(FileChunk.lastIndexOf(59 - -40, "") + seekLocation);
				}
			}

			// Applied after the seek location, so a video location setting overrides the video
			// target chosen above.
			if (seekVideoLocation != null)
			{
				if (seekVideoLocation.equalsIgnoreCase(FileChunk.lastIndexOf(7 - 54, "")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoLocation.equalsIgnoreCase(Base64.valueOf("", 680 / 226)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoLocation.equalsIgnoreCase(Base64.valueOf("", 105 - 61)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("", 28 + 101) + seekVideoLocation);
				}

				if (logger != null)
				{
					logger.debug(Base64.valueOf("", 97 - 15) + seekVideoLocation);
				}
			}
		}
	}

	/**
	 * Capable only when the stream has a client and the client's version test against an empty
	 * list returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return (client.testFlashVersion(new int[] {}) >= 0);
		}

		return false;
	}

	/**
	 * Writes the stream's burst-start bytes ahead of a packet batch. A write failure is swallowed,
	 * so a failed marker never stops the packets that follow.
	 */
	protected void sendBurstStart(OutputStream outBuffer, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] command = stream.getBurstStartStop(true);
			try
			{
				outBuffer.write(command);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart, written after a batch; failures are likewise ignored.
	 */
	protected void sendBurstEnd(OutputStream outBuffer, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] command = stream.getBurstStartStop(false);
			try
			{
				outBuffer.write(command);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only queues the request; the switch happens on the next play() pass, and a second call
	 * before then replaces the first.
	 */
	public void switchName(String streamName, String queryStr, String streamExt, String mediaType, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(streamName, queryStr, streamExt, mediaType, playStart, playLen, playReset));
	}

	/**
	 * Stores the node as a global log value
	 * 
	 * @param node
	 *            the playlist node
	 */
	private final void setGlobalNode(PlaylistNode node)
	{
		// Each call here is paired with clearGlobalNode() around a single log call, so only that
		// log entry sees the node.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 898 / 208), node);
	}

	/**
	 * Gets the current node
	 * 
	 * @return the current node
	 */
	private final PlaylistNode getCurrentNode()
	{
		// Prefers the node stored by setGlobalNode and falls back to the playlist entry at
		// currentIndex.
		PlaylistNode node = null;

		// Attempt to retrieve from logger
		Object nodeObj = WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(23 + 53, ""));
		if (nodeObj != null)
		{
			node = (PlaylistNode) nodeObj;
		}
		// else retrieve from playlist via current index
		else
		{
			node = playlist.get(currentIndex);
		}

		return node;
	}

	/**
	 * Removes the global log value of the node
	 */
	private final void clearGlobalNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(61 * 21, ""));
	}

	/**
	 * Allocates only when there is no buffer or it is too small, and never shrinks, so after
	 * requests of 4096 and then 128 the buffer stays 4096 long. Old contents are not kept on
	 * growth.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean createBuffer = false;
		if (chunkBuffer == null)
			createBuffer = true;
		else if (chunkBuffer.length < chunkSize)
			createBuffer = true;

		if (createBuffer)
		{
			chunkBuffer = new byte[chunkSize];
		}
	}

	/**
	 * Interrupts and clears running under the stream's monitor, so a play() in progress leaves at
	 * its next locked check. The reader is closed here too.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;

			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * With endOfPlaylist true it rewinds to the first node, closes the reader, marks the next
	 * start as a first stream with a playlist reset notice, zeroes lastTC and drops the tracker
	 * chain. In every case atEnd is cleared, so playback can resume.
	 */
	public void reset(boolean endOfPlaylist)
	{
		synchronized (stream)
		{
			if (endOfPlaylist)
			{
				this.currentIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;

				trackerHead = null;
				lastVideoFilter = 7;
			}

			atEnd = false;

		}
	}

	/**
	 * Arms the start and initial-fill steps of the next play() pass without changing the seek
	 * type.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends a seek message stamped with seekReqLocation, then each reader metadata buffer as a
	 * type 18 packet at that timecode. segmentBitrateStats[4] adds the chunk count and
	 * segmentBitrateStats[5] the buffer count. Returns 0 when no reader is open. The buffers must
	 * be array-backed, because ByteBuffer.array() throws otherwise.
	 */
	public int sendMetadata(OutputStream outBuffer, long[] segmentBitrateStats, AMFObj respAMFAudioObj, long seekReqLocation)
	{
		int packetsSent = 0;

		if (reader == null)
			return 0;

		List<ByteBuffer> metaData = reader.getMetadata();

		if (metaData != null)
		{
			PlaylistWriteControl writeControl = cursor.getWriteControl();

			int chunkSize = writeControl.getChunkSize();
			ensureChunkBuffer(chunkSize);

			ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunction.createSeekMessage(FileChunk.lastIndexOf(430 / 106, ""));
			respFunction.setSrc(stream.getSrc());
			respFunction.setType(18);
			respFunction.setTimecode(seekReqLocation);
			AMFDataObj onSeekObj = new AMFDataObj();
			onSeekObj.put(FileChunk.lastIndexOf(37 * 45, ""), new AMFDataItem(Base64.valueOf("", -21 - -33)));
			respFunction.addBody(onSeekObj);
			packetsSent += respFunction.write(outBuffer, true, chunkSize);

			for (ByteBuffer metaDataBuffer : metaData)
			{
				byte[] buf1 = metaDataBuffer.array();
				packetHeader[0] = 18;
				packetHeader[1] = buf1.length;
				// Keeps the low 32 bits of the timecode and casts them to int, so a location of
				// 2^31 or more becomes a negative int.
				packetHeader[2] = (int) (seekReqLocation & 0xffffffffL);

				int cnt = StreamUtils.directOutput(buf1, packetHeader, true, stream.getSrc(), outBuffer, respAMFAudioObj, chunkBuffer, chunkSize);
				packetsSent += cnt;

				segmentBitrateStats[4] += cnt;
				segmentBitrateStats[5]++;
			}
		}

		return packetsSent;
	}

	private final int writeNodeEnd(OutputStream outBuffer, PlaylistNode node)
	{
		return writeNodeEnd(outBuffer, node, true);
	}

	/**
	 * Finishes the current node and does nothing once atEnd is set. With play events it logs the
	 * stop once and advances currentIndex. Past the last node it writes an empty type 8 packet,
	 * sends status 2 and a stop only if a start is pending, and sets atEnd. Otherwise it writes
	 * the empty packet, sends status 1, closes the reader and rearms the cursor for the next node.
	 * Without play events it sends only a pending stop and resets the cursor.
	 */
	private final int writeNodeEnd(OutputStream outBuffer, PlaylistNode node, boolean sendPlayEvents)
	{
		int packetsSent = 0;
		String currentNodeName = node.getName();
		PlaylistNode origNode = node;

		if (!atEnd)
		{
			long lastTC;
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			if (sendPlayEvents)
			{
				if (stream.isSendPlayStopLogEvent())
				{
					setGlobalNode(origNode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 61 + 62), "", 200, currentNodeName);
					clearGlobalNode();

					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				int chunkSize = writeControl.getChunkSize();
				ensureChunkBuffer(chunkSize);

				currentIndex++;
				if (currentIndex >= playlist.size())
				{
					// Absolute timecode is the node-relative last timecode plus the node's
					// playlist offset; for example, lastTC 5000 with offset 12000 gives 17000.
					long timecode = (cursor.getLastTC()) + cursor.getStartTCOffset();
					// Captured and cleared together, so a later call cannot send a second stop for
					// the same start.
					boolean stopPending = playStopPending;
					playStopPending = false;

					// send play status/stop
					if (logger != null)
						logger.debug(Base64.valueOf("", -55 - 37) + cursor.getLastTC() + FileChunk.lastIndexOf(47 * 25, "") + timecode);

					packetHeader[0] = 8;
					packetHeader[1] = 0;

					packetHeader[2] = (int) (timecode & 0xffffffffL);

					int cnt = StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outBuffer, stream.getRespAMFAudioObj(), chunkBuffer,
							chunkSize);
					packetsSent += cnt;

					if (stopPending)
					{
						cnt = 0;
						cnt += stream.sendPlayStatus(outBuffer, timecode, 2, 0, 0);

						if (logger != null)
							logger.debug(Base64.valueOf("", 672 / 117) + cursor.getLastTC() + Base64.valueOf("", 18 - -18) + timecode);

						cnt += stream.sendPlayStop(outBuffer, timecode, currentNodeName);

						packetsSent += cnt;
					}

					// Clamped back onto the last node so getters that index the playlist stay in
					// range after the end.
					currentIndex = playlist.size() - 1;
					atEnd = true;
				}
				else
				{
					long timecode = (cursor.getLastTC()) + cursor.getStartTCOffset();
					playStopPending = false;

					if (logger != null)
						logger.debug(Base64.valueOf("", 80 - 52) + cursor.getLastTC() + Base64.valueOf("", 41 * 53) + timecode);

					packetHeader[0] = 8;
					packetHeader[1] = 0;

					packetHeader[2] = (int) (timecode & 0xffffffffL);

					int cnt = StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outBuffer, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					packetsSent += cnt;

					packetsSent += stream.sendPlayStatus(outBuffer, timecode, 1, 0, 0);

					if (reader != null)
						reader.close();
					reader = null;

					// Reset and then reflagged, so the next play() finds reader null, opens the
					// new node and runs the full start block with absolute timecodes.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Without play events the index does not move; only a pending stop is sent and the
				// cursor is cleared.
				lastTC = cursor.getLastTC();
				long timecode = (cursor.getLastTC()) + cursor.getStartTCOffset();
				boolean stopPending = playStopPending;
				playStopPending = false;

				if (stopPending)
				{
					if (logger != null)
						logger.debug(Base64.valueOf("", -13 - 54) + lastTC + FileChunk.lastIndexOf(189 / 34, "") + timecode);
					// send play stop
					packetsSent += stream.sendPlayStop(outBuffer, timecode, currentNodeName);
				}

				cursor.reset();
			}
		}

		return packetsSent;
	}

	/**
	 * Creates and initialises a reader without opening it; callers open it later and check
	 * isOpen().
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Looks up a reader by the lower-cased extension and returns null when none is registered.
	 * init receives the extension in its original case. With open true, the file is opened at
	 * once, as the duration and switch code need.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader newReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (newReader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();

			newReader.init(appInstance, stream, node.getStreamExt(), streamStoragePath, node.getName());
			if (open)
				newReader.open(streamStoragePath, node.getName());
		}

		return newReader;
	}

	/**
	 * Resolves the node's start and stop timecodes once and caches them in the node, opening a
	 * short-lived reader for each seek needed. A positive playStart is resolved with seek mode 1;
	 * otherwise the start is 0. A positive playLen resolves playStart + playLen with mode 4;
	 * otherwise the file duration is the stop. For example, start 10000 resolving to 9980 and
	 * playLen 30000 resolving 40000 to 39960 give 29980. Negative results become 0.
	 */
	private final long computeNodeDuration(PlaylistNode playlistItem)
	{
		IMediaReader tmpReader = null;
		long duration = 0;

		if (!playlistItem.isStartTCValid())
		{
			long playStart = 0;
			if (playlistItem.getPlayStart() > 0)
			{
				playStart = Math.round(playlistItem.getPlayStart());
				if (tmpReader == null)
				{
					tmpReader = createReader(playlistItem, true);
				}

				PlaylistSeekResult seekResult = tmpReader.seek(playStart, 1);
				if (seekResult != null)
				{
					playStart = seekResult.getResultTimecode();
				}
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;

			}

			playlistItem.setStartTC(playStart);
		}

		if (!playlistItem.isStopTCValid())
		{
			long playStop = 0;
			if (playlistItem.getPlayLen() > 0)
			{
				long playStart = 0;
				if (playlistItem.getPlayStart() > 0)
				{
					playStart = Math.round(playlistItem.getPlayStart());
				}
				playStop = playStart + Math.round(playlistItem.getPlayLen());
				if (tmpReader == null)
				{
					tmpReader = createReader(playlistItem, true);
				}

				PlaylistSeekResult seekResult = tmpReader.seek(playStop, 4);
				if (seekResult != null)
				{
					playStop = seekResult.getResultTimecode();
				}

				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;

			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (tmpReader == null)
				{
					tmpReader = createReader(playlistItem, true);
				}
				playStop = tmpReader.getDuration();

				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;

			}
			playlistItem.setStopTC(playStop);
		}

		duration = playlistItem.getStopTC() - playlistItem.getStartTC();
		if (duration < 0)
		{
			duration = 0;
		}

		return duration;
	}

	/**
	 * Sums the durations of all nodes before index in this player's playlist and subtracts that
	 * node's own start timecode. With durations 60000 and 30000 and node 2 starting at 5000, it
	 * returns 85000, so the node's first sample, at 5000, maps to absolute 90000. It may open
	 * files to resolve durations.
	 */
	public long getNodeOffset(Playlist playlist, int index)
	{
		long totalDuration = 0;
		for (int n = 0; n < index; n++)
		{
			PlaylistNode node = this.playlist.get(n);
			totalDuration += computeNodeDuration(node);
		}

		return (totalDuration - this.playlist.get(index).getStartTC());
	}

	/**
	 * Reuses an existing tracker unchanged, so counted is fixed by whichever call created it.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}

		return tracker;
	}

	/**
	 * Counts counted trackers sent since the one the client last acknowledged, walking from just
	 * below trackerHead while ids are at least the acknowledged id. When no acknowledged tracker
	 * is found the id stays -1, so the whole chain is counted. An exception is logged and the
	 * count so far is returned.
	 */
	private final int countCountedTrackers(IMediaStream stream)
	{
		int cnt = 0;

		try
		{
			long trackerId = -1;
			if (stream != null)
			{
				String streamSrc = FileChunk.lastIndexOf(65 + 110, "") + stream.getSrc();

				Client client = (Client) stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker tracker = writeListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker playlistTracker = (PlaylistTracker) tracker.getInfo(streamSrc);
							if (playlistTracker != null)
							{
								trackerId = playlistTracker.trackerId;
							}
						}
					}
				}
			}

			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.prevTracker;
				while (tracker != null && tracker.trackerId >= trackerId)
				{
					if (tracker.counted)
						cnt++;
					tracker = tracker.prevTracker;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("", 812 / 141) + ex.toString());
		}

		return cnt;
	}

	/**
	 * Runs one send pass for the current node and returns the number of packets written. It
	 * returns 0 when the playlist is empty, interrupted or shut down. Otherwise it brackets the
	 * work with enterReader/leaveReader. The labelled block handles reader opening, any pending
	 * switch, the start and initial fill, and then paced sends. Each labelled break jumps straight
	 * to leaveReader and the tracker bookkeeping.
	 */
	public int play(IMediaStream stream, OutputStream outBuffer, AMFObj playAMFAudioObj, AMFObj playAMFVideoObj, AMFObj playAMFDataObj, long[] segmentBitrateStats)
	{
		int packetsSent = 0;

		if (playlist == null)
			return 0;

		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized (this.stream)
		{
			// Checked under the monitor before entering the reader, so an interrupt issued earlier
			// stops the pass without touching the cursor.
			if (cursor.isBreakLoop() || !running)
				return 0;
			cursor.enterReader();
		}

		PlaylistReaderWriteResults writeResults = null;
		PlaylistWriteControl writeControl = null;
		Client client = (Client) stream.getClient();
		// Chunk size is refreshed from the client on every pass, so a changed client chunk size
		// applies from the next batch.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int currSendBufferTime = 0;
		int videoFilterDbg = -1;
		long lagDbg = -1;
		long timeDiffDbg = -1;
		long sendSeqCntDbg = -1;

		PlaylistTracker tracker = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's trackers are stored on the client's response trackers and
		// looked up again when measuring lag.
		String srcKey = Base64.valueOf("", 59 * 19) + stream.getSrc();

		PlaylistNode node = playlist.get(currentIndex);
		// breaking out of this block skips to leaving the reader
		playNode:
		if (node != null)
		{
			// Lazily creates the reader, for example right after writeNodeEnd moved to the next
			// node.
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				// Opens the file under the monitor and resets the cursor. Stream-not-found is sent
				// at most once per node. If the file still cannot be opened, the node is ended so
				// the next pass moves on instead of retrying forever.
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;
						cursor.reset();

						IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();

						try
						{
							reader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								packetsSent += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("", 1076 / 165) + streamStoragePath + "" + node.getName() + Base64.valueOf("", 886 / 214) + e.toString());
							e.printStackTrace();
						}
						if (!reader.isOpen())
						{
							packetsSent += writeNodeEnd(outBuffer, node);
							break playNode;
						}
					}
				}

				writeControl = cursor.getWriteControl();
				writeControl.reset();

				writeResults = cursor.getWriteResults();

				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = fastPlaySettings != null;

				// Reset behaviour for the reader applies only when the node's playReset value is
				// greater than 1.
				boolean playReset = node.getPlayReset() > 1;

				boolean encrypted = this.stream.getClient().getProtocol() == 1;

				// Burst support is probed only once per player; later passes reuse burstCapable.
				if (needsBurstCheck)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(this.stream);
					needsBurstCheck = false;
				}

				// Opens the new stream beside the old one. If nothing has played yet (lastTC 0 or
				// less), it simply takes over. Otherwise it takes over only when video has played:
				// it seeks to the last video timecode, writes the old reader up to the resolved
				// switch point, swaps readers and notifies the client. When only audio has played,
				// or the seek yields no video position, the request is dropped.
				PlaylistSwitch playlistSwitch = pendingSwitch.getAndSet(null);
				if (playlistSwitch != null)
				{
					PlaylistNode tempNode = new PlaylistNode();
					tempNode.setName(playlistSwitch.streamName);
					tempNode.setStreamExt(playlistSwitch.streamExt);

					// preroll next reader to get video tc for seek
					IMediaReader readerTmp = createReader(tempNode, true);

					if (readerTmp != null)
					{
						long lastTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();
						if (lastTC <= 0)
						{
							node.setName(playlistSwitch.streamName);
							node.setStreamExt(playlistSwitch.streamExt);

							if (reader != null)
								reader.close();
							reader = readerTmp;
							readerTmp = null;
						}
						else
						{
							boolean playActive = lastTC > 0 && lastVideoTC <= 0;

							if (!playActive)
							{
								if (logger != null)
									logger.debug(FileChunk.lastIndexOf(1163 / 252, "") + lastVideoTC);
								PlaylistSeekResult seekResultTmp = readerTmp.seek(lastVideoTC, 2);

								if (seekResultTmp != null)
								{
									IMediaReaderStreamPosition videoPosTmp = seekResultTmp.getVideoStreamPos();

									if (videoPosTmp != null)
									{
										long seekResultVideoTC = seekResultTmp.getResultVideoTimecode();

										if (logger != null)
											logger.debug(Base64.valueOf("", 57 - 50) + lastVideoTC + "" + seekResultVideoTC);

										// write samples up to switch point
										writeControl.setMaxTC(seekResultVideoTC);
										packetsSent += reader.writePackets(stream, outBuffer, playAMFAudioObj, playAMFVideoObj, playAMFDataObj, cursor, writeControl, writeResults,
												segmentBitrateStats, fastPlaySettings, playReset);
										cursor.incSendSeqCount();

										if (writeControl.getVideoFilter() != 7)
										{
											cursor.setWaitForKeyFrame(true);
										}

										if (cursor.isDelayedFillBuffer())
										{
											cursor.setDelayedFillBuffer(false);
										}

										if (logger != null)
											logger.debug(Base64.valueOf("", 31 - 15));

										node.setName(playlistSwitch.streamName);
										node.setStreamExt(playlistSwitch.streamExt);

										if (reader != null)
											reader.close();

										reader = readerTmp;
										readerTmp = null;

										reader.setStreamPosition(videoPosTmp);

										this.stream.sendVODPlaySwitch(outBuffer, playlistSwitch.streamName, seekResultVideoTC);

										cursor.resetSampleDesc();
									}
								}
							}
						}
					}

					// Closes the candidate reader only when it was not adopted, since adoption
					// sets it to null.
					if (readerTmp != null)
						readerTmp.close();
				}

				boolean fillBufferDone = false;
				boolean fillingBuffer = false;
				boolean playbackEnded = false;
				IMediaReaderStreamPosition seekVideoStreamPos = null;

				// Start block: runs once after a start, seek, unpause or node change, and sends
				// the matching notice before the initial buffer fill.
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;

						cursor.setFastPlaySettings(fastPlaySettings);

						if (cursor.isPlaylistReset())
						{
							packetsSent += this.stream.sendPlayReset(outBuffer, node.getName());
							cursor.setPlaylistReset(false);
						}

						long realSeekLocation = 0;
						long timecode;
						int seekType = cursor.getSeekType();

						// SEEK and UNPAUSE use the location resolved by seekTo; NONE is a fresh
						// node start that seeks to playStart itself. Each case sets
						// playStopPending, so a later end or start sends the stop.
						switch (seekType)
						{
							case SEEKTYPE_SEEK:
								realSeekLocation = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (realSeekLocation < 0)
									realSeekLocation = 0;
								// Keeps the absolute timecode at zero or more; for example, offset
								// -5000 and a resolved location of 2000 move the location to 5000,
								// giving absolute 0.
								if (realSeekLocation + cursor.getStartTCOffset() < 0)
									realSeekLocation = -cursor.getStartTCOffset();
								timecode = realSeekLocation + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(realSeekLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								packetsSent += this.stream.sendPlaySeek(outBuffer, cursor.getSeekReqLocation(), timecode, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
								break;
							case SEEKTYPE_UNPAUSE:
								realSeekLocation = cursor.getSeekResLocation();
								seekVideoStreamPos = cursor.getSeekVideoStreamPos();
								if (realSeekLocation < 0)
									realSeekLocation = 0;
								if (realSeekLocation + cursor.getStartTCOffset() < 0)
									realSeekLocation = -cursor.getStartTCOffset();
								timecode = realSeekLocation + cursor.getStartTCOffset();

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(realSeekLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								packetsSent += this.stream.sendUnpauseNotify(outBuffer, timecode, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
								break;
							case SEEKTYPE_NONE:
								// Seeks only when the node asks to start past 0 or reports zero
								// duration. A failed seek rewinds the reader and starts from 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									realSeekLocation = Math.round(node.getPlayStart());
									long st = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(realSeekLocation, 1);
									long et = System.currentTimeMillis();
									if (seekResult == null)
									{
										realSeekLocation = 0;
										reader.rewind();
									}
									else
									{
										seekVideoStreamPos = null;

										// Targets 3 and 4 start at the general seek position and
										// keep the video position for a generated key frame.
										// Target 1 starts at the video key-frame position when it
										// is valid, and keeps it for a key frame only when the
										// play length is 0.
										switch (cursor.getSeekTarget())
										{
											case 3:
												realSeekLocation = seekResult.getResultTimecode();
												seekVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;

											case 4:
												realSeekLocation = seekResult.getResultTimecode();
												seekVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;

											case 1:
												IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
												if (videoStreamPos == null || !videoStreamPos.isValid())
												{
													realSeekLocation = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													realSeekLocation = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												seekVideoStreamPos = null;
												if (node.getPlayLen() == 0)
													seekVideoStreamPos = videoStreamPos;
												break;
										}
									}

									if (logger != null)
										logger.debug(Base64.valueOf("", 5 * 29) + (et - st) + Base64.valueOf("", 1084 / 242) + realSeekLocation);

									cursor.setSeekReqLocation(realSeekLocation);
									cursor.setSeekResLocation(realSeekLocation);
								}

								if (realSeekLocation + cursor.getStartTCOffset() < 0)
									realSeekLocation = -cursor.getStartTCOffset();
								cursor.setFillBuffer(true);
								node.setStartTC(realSeekLocation);
								cursor.setEndTC(-1);
								// A positive play length sets the end from playStart + playLen,
								// resolved with seek mode 4, as both the cursor end and the node's
								// stop. A length of 0 plays only the start frame. A negative
								// length leaves endTC at -1, meaning play to the end of the file.
								if (node.getPlayLen() > 0)
								{
									long stopPoint = 0;
									if (node.getPlayStart() > 0)
									{
										stopPoint = Math.round(node.getPlayStart());
									}
									stopPoint += Math.round(node.getPlayLen());

									PlaylistSeekResult seekResultTmp = reader.seek(stopPoint, 4);
									if (seekResultTmp != null)
										stopPoint = seekResultTmp.getResultTimecode();
									cursor.setEndTC(stopPoint);
									node.setStopTC(stopPoint);
								}
								else if (node.getPlayLen() == 0)
								{
									playbackEnded = true;
								}

								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);

								// Computed after the start timecode is stored, because
								// getNodeOffset subtracts this node's start timecode.
								cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(realSeekLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}

								timecode = realSeekLocation + cursor.getStartTCOffset();

								// A start still open from the previous node gets its stop and stop
								// log entry here, before the new node's start notice is sent.
								if (playStopPending)
								{
									PlaylistNode priorNode = cursor.getNode();

									if (priorNode != null)
									{
										packetsSent += this.stream.sendPlayStop(outBuffer, -1, priorNode.getName());
										setGlobalNode(priorNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(-57 - 58, ""), "", 200,
												priorNode.getName());
										clearGlobalNode();
										stream.notifyActionStop();
									}

									playStopPending = false;
								}

								// send stream play start info
								packetsSent += this.stream.sendPlayStart(outBuffer, node.getName(), ! cursor.isFirstStream(), timecode, cursor.getSeekTypes());
								playStopPending = true;
								break;
							default:
								break;
						}

						// The play action is notified and logged only for fresh starts, when no
						// seek types are recorded or NONE is among them, not for a plain seek or
						// unpause.
						List<Integer> seekTypes = cursor.getSeekTypes();

						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);

							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(7 * 37, ""), new Long(realSeekLocation));
							setGlobalNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 9 * 37), "", 200, node.getName());
							clearGlobalNode();
						}

						if (!client.isConnected())
							break playNode;

						// Active limits start from the configured values each time; a client
						// buffer time of zero or less switches to the smaller fixed set.
						activeBufferTime = initialBufferTime;
						activeMinBufferTime = minBufferTime;
						activeLowBufferLimit = lowBufferLimit;
						if (getBufferTime() <= 0)
						{
							activeBufferTime = 1000;
							activeMinBufferTime = 1000;
							activeLowBufferLimit = 500;

							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.valueOf("", -60 - 38));
						}

						// Every track's last timecode restarts at the start location, and
						// per-start state is cleared, so pacing and filtering begin fresh for this
						// start.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(realSeekLocation);
						cursor.setLastVideoTC(realSeekLocation);
						cursor.setLastBroadcastTC(realSeekLocation);
						cursor.setLastVideoFastTC(realSeekLocation);
						cursor.setLastTC(realSeekLocation);
						cursor.setStartTC(realSeekLocation);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
						atEnd = false;

						// The counted tracker for this start; its id becomes lastTrackerTC, which
						// later tells whether acknowledged data comes from before or after this
						// start.
						tracker = getOrCreateTracker(tracker, true);

						lastTrackerTC = tracker.trackerId;

						reader.startPlayback();

						// Writes an empty type 8 packet at the absolute start timecode, clamped to
						// 0, when audio is received and fast play is off. The sum is formed in int
						// from the low 32 bits.
						if (cursor.isSendAbsAudioTC())
						{
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = writeControl.getChunkSize();
								ensureChunkBuffer(chunkSize);

								packetHeader[0] = 8;
								packetHeader[1] = 0;

								packetHeader[2] = (int) (realSeekLocation & 0xffffffffL);
								packetHeader[2] += cursor.getStartTCOffset();
								if (packetHeader[2] < 0)
									packetHeader[2] = 0;

								int cnt = StreamUtils.directOutput((byte[]) null, packetHeader, true, stream.getSrc(), outBuffer, playAMFAudioObj, chunkBuffer, chunkSize);
								packetsSent += cnt;
								writeResults.incAudioPackets();
							}

							cursor.setLastAudioTC(realSeekLocation);
							cursor.setSendAbsAudioTC(false);
						}

						// Metadata goes out at the absolute start location, clamped to zero; it is
						// skipped in fast play.
						if (!fastPlay)
						{
							long metaSeekLocation = realSeekLocation + cursor.getStartTCOffset();
							if (metaSeekLocation < 0)
								metaSeekLocation = 0;

							packetsSent += sendMetadata(outBuffer, segmentBitrateStats, playAMFDataObj, metaSeekLocation);
						}

						int padBufferTime;
						// Client buffer time, capped by the client's maximum set buffer time when
						// that is positive; it is recorded as the buffer time in force for this
						// batch.
						synchronized (bufferLock)
						{
							padBufferTime = getBufferTime();
							int maxTime = client.getMaximumSetBufferTime();

							if (maxTime > 0 && padBufferTime > maxTime)
								padBufferTime = maxTime;

							cursor.setLastSendBufferTime(padBufferTime);
						}

						// Initial fill window is start + max(pad, active buffer), capped just
						// below endTC and by maxBufferTime. For example, start 0, pad 3000 and
						// active 2000 give 3000, or 2499 when endTC is 2500.
						if (cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);

							if (this.stream.isPlaying() && !playbackEnded)
							{
								long maxTC = realSeekLocation + Math.max(padBufferTime, activeBufferTime);

								if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if (maxTC > 0)
										maxTC--;
								}

								if (maxTC > this.maxBufferTime)
									maxTC = this.maxBufferTime;

								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// While paused, or when only the start frame is wanted, nothing
								// past the start is written and audio is skipped.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}

							// A seek during playback defers the fill to the paced step (delayed
							// fill) and asks the client to go idle at once.
							if (seekType == SEEKTYPE_SEEK)
							{
								if (this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									cursor.setDelayedFillBuffer(true);

									Client seekClient = ((Client) this.stream.getClient());
									seekClient.setImmediateIdle(true);
								}
							}
						}

						fillingBuffer = cursor.isFillBuffer();
					}
				}

				boolean burstStarted = false;

				// Real start timecode and wall time are the reference point for the pacing
				// arithmetic in later passes.
				if (fillingBuffer)
				{
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					videoFilterDbg = writeControl.getVideoFilter();
					lagDbg = 0;
					sendSeqCntDbg = cursor.getSendSeqCount();

					long fillBufferBreakTC = writeControl.getMaxTC();

					IMediaReaderStreamPosition currentStreamPos = reader.getStreamPosition();

					boolean sentKeyFrame = false;

					// After a seek that kept a valid video position, it jumps there, writes a
					// generated key frame forced to the start timecode, then restores the position
					// and fill limit. Later frames wait for a key frame unless the seek target is
					// 4.
					if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
					{
						if (!burstStarted)
						{
							sendBurstStart(outBuffer, stream);
							burstStarted = true;
						}

						reader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);

						cursor.setForceVideoTC(cursor.getStartTC());

						cursor.setSeekStartStreamPos(currentStreamPos);
						packetsSent += reader.writeGeneratedKeyFrame(stream, outBuffer, playAMFAudioObj, playAMFVideoObj, playAMFDataObj, cursor, writeControl,
								writeResults, segmentBitrateStats, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);

						reader.setStreamPosition(currentStreamPos);
						writeControl.setMaxTC(fillBufferBreakTC);

						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						sentKeyFrame = true;
					}

					// With a key frame sent and no fill window, only a zero-playback start gets a
					// trailing empty type 9 packet; otherwise the fill window is written normally.
					if (sentKeyFrame && fillBufferBreakTC <= 0)
					{
						if (sentKeyFrame && playbackEnded)
						{
							if (!burstStarted)
							{
								sendBurstStart(outBuffer, stream);
								burstStarted = true;
							}

							packetsSent += reader.sendZeroLengthPacket(9, 0, false, stream, outBuffer, playAMFVideoObj, cursor, writeControl,
									writeResults, segmentBitrateStats, false);
						}
					}
					else
					{
						if (!burstStarted)
						{
							sendBurstStart(outBuffer, stream);
							burstStarted = true;
						}

						packetsSent += reader.writePackets(stream, outBuffer, playAMFAudioObj, playAMFVideoObj, playAMFDataObj, cursor, writeControl, writeResults,
								segmentBitrateStats, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
					}

					// A deferred fill does not count as a send, so filtering stays suppressed
					// until real paced sends begin.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();

					fillBufferDone = true;
				}

				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playNode;
						// When the fill produced exactly one audio packet and the stream is paused
						// or ended, it writes closing empty audio and video packets, plus control
						// bytes when paused.
						if (fillBufferDone && writeResults.getAudioPackets() == 1)
						{
							if (!this.stream.isPlaying() || playbackEnded)
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);

								if (!fastPlay && this.stream.isReceiveAudio())
								{
									packetHeader[0] = 8;
									packetHeader[1] = 0;

									packetHeader[2] = 0;

									int cnt = StreamUtils.directOutput((byte[]) null, packetHeader, false, stream.getSrc(), outBuffer, playAMFAudioObj, chunkBuffer, chunkSize);

									packetsSent += cnt;
								}

								if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								{
									packetsSent += reader.sendZeroLengthPacket(9, 0, false, stream, outBuffer, playAMFVideoObj, cursor, writeControl,
											writeResults, segmentBitrateStats, false);
								}

								if (!this.stream.isPlaying())
									packetsSent += stream.sendControlBytes(1, outBuffer);
							}
						}

						// Clearing both flags makes the following passes take the paced send path.
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);

						// A zero-length node ends here: the stop log event is sent once, a pending
						// stop is sent with status 2, and atEnd is set.
						if (playbackEnded)
						{
							boolean stopPending = playStopPending;
							playStopPending = false;

							long timecode = cursor.getLastTC() + cursor.getStartTCOffset();

							if (stream.isSendPlayStopLogEvent())
							{
								setGlobalNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(24 + 14, ""), "", 200,
										node.getName());
								clearGlobalNode();

								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}

							if (stopPending)
								packetsSent += this.stream.sendPlayStatus(outBuffer, timecode, 2, 0, 0) + this.stream.sendPlayStop(outBuffer, timecode, node.getName());

							cursor.reset();
							atEnd = true;
						}
						else if (writeResults.isHitEnd())
						{
							packetsSent += writeNodeEnd(outBuffer, node);
						}
					}
				}

				// A pass that did the initial fill only closes its burst; the paced step waits for
				// the next pass.
				if (fillBufferDone)
				{
					if (burstStarted)
					{
						sendBurstEnd(outBuffer, stream);
					}
				}
				else
				{
					if (!atEnd)
					{
						long timeDiff;

						// Paced step: under the monitor it works out how far ahead to send, from
						// wall time, client acknowledgements and buffer settings.
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;

							if (!this.stream.isPlaying())
								break playNode;

							int padBufferTime;
							synchronized (bufferLock)
							{
								padBufferTime = getBufferTime();
								int maxTime = client.getMaximumSetBufferTime();

								if (maxTime > 0 && padBufferTime > maxTime)
									padBufferTime = maxTime;

								currSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(padBufferTime);
							}

							long st = System.currentTimeMillis();

							int activeTime = Math.max(activeBufferTime, padBufferTime);

							boolean forceWriteEOS = false;
							// A deferred fill or a larger client buffer time restarts the send
							// sequence count, which suppresses filtering again for minSendSeqCount
							// sends.
							if (cursor.isDelayedFillBuffer() || padBufferTime > currSendBufferTime)
							{
								cursor.setSendSeqCount(0);
								if (padBufferTime > currSendBufferTime)
									forceWriteEOS = true;
							}

							// timeDiff is wall time elapsed minus media time already sent plus the
							// active buffer. For example, elapsed 10000, sent 9000 and active 2000
							// give 3000, so media is sent up to 3000 beyond the last timecode; lag
							// is then 1000.
							long elapsed = st - cursor.getRealStartTime();
							long lastTCAdj = cursor.getLastTCAdj() - cursor.getStartTC(); // amount we've streamed so far
							timeDiff = elapsed - lastTCAdj + activeTime;

							long lagDelta = 0;
							int sendBufferTime = 0;
							int videoFilter = 7;
							boolean skipAudio = false;
							boolean reset = false;

							long lag = timeDiff - activeTime;

							// Lag is measured from the tracker on the client's last acknowledged
							// response. The walk takes the largest buffer time in the chain, cuts
							// the chain below the acknowledged tracker and counts counted trackers
							// above it. After a seek it prefers the tracker created at the current
							// start.
							ClientResponseTracker clientTrackerLast = writeListener.getLastTracker();
							if (clientTrackerLast != null)
							{
								PlaylistTracker playlistTracker = (PlaylistTracker) clientTrackerLast.getInfo(srcKey);

								if (playlistTracker != null)
								{
									sendBufferTime = trackerHead.sendBufferTime;
									PlaylistTracker trackerTmp = trackerHead.prevTracker;
									PlaylistTracker match = null;
									int overflowCount = 0;

									boolean seekingForward = playlistTracker.trackerId < lastTrackerTC;

									while (trackerTmp != null)
									{
										if (trackerTmp.sendBufferTime > sendBufferTime)
											sendBufferTime = trackerTmp.sendBufferTime;

										if (trackerTmp.trackerId < playlistTracker.trackerId)
										{
											trackerTmp.prevTracker = null;
											break;
										}

										if (seekingForward && trackerTmp.trackerId == lastTrackerTC)
											match = trackerTmp;

										if (trackerTmp.counted)
											overflowCount++;
										trackerTmp = trackerTmp.prevTracker;
									}

									if (match != null)
										playlistTracker = match;

									if (playlistTracker.trackerId >= lastTrackerTC)
									{
										long progress = clientTrackerLast.getSent();
										long size = clientTrackerLast.getSize();

										// Interpolates the client's position inside the
										// acknowledged batch. A batch from 10000 to 11000 with 512
										// of 1024 bytes sent gives 10500. If the head ends at
										// 16000 with buffer 1000 and minimum 2000, lagDelta is
										// 2500, which under defaults gives filter 1 with audio
										// kept.
										long realStartTC = playlistTracker.firstTC + ((playlistTracker.lastTC - playlistTracker.firstTC) * progress / size);
										lagDelta = (trackerHead.lastTC - realStartTC) - sendBufferTime - activeMinBufferTime;

										// Two or more counted trackers still pending, or lag
										// beyond both the audio and fast thresholds, triggers a
										// pacing reset instead of filtering.
										if (overflowCount >= 2 || lagDelta > Math.max(audioThreshold, thresholdFast))
										{
											reset = true;
										}

										// Filters are applied only after more than one send in
										// this sequence.
										if (cursor.getSendSeqCount() > 1)
										{
											if (lagDelta > audioThreshold)
												skipAudio = true;

											if (lagDelta > thresholdFast)
												videoFilter = 0;
											else if (lagDelta > thresholdMedium)
												videoFilter = 1;
											else if (lagDelta > thresholdSlow)
												videoFilter = 3;
										}

									}
								}
							}

							if (lastVideoFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(
										Base64.valueOf("", 210 / 36) + srcKey + FileChunk.lastIndexOf(4 - 38, "") + lastVideoFilter + "" + videoFilter + Base64.valueOf("", -56 - -36) + lagDelta + Base64.valueOf("", 117 - 94)
												+ sendBufferTime);
							}

							// Fast play, the skip setting or a too-short send sequence restores
							// full video and audio, whatever the lag.
							if (fastPlay || skipVideoFilter || cursor.getSendSeqCount() < minSendSeqCount)
							{
								videoFilter = 7;
								skipAudio = false;
							}

							int receiveFps = this.stream.getReceiveVideoFPS();

							// Negative receive rates of -2 and -3 raise the minimum filtering, to
							// 3 and to 1 respectively; filter 1 also waits for a key frame.
							if (receiveFps < -1)
							{
								if (receiveFps == -2 && videoFilter == 7)
								{
									videoFilter = 3;
								}
								else if (receiveFps == -3 && (videoFilter == 7 || videoFilter == 3))
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}

							writeControl.setVideoFilter(videoFilter);
							writeControl.setAudioFilter(skipAudio);

							lastVideoFilter = videoFilter;
							videoFilterDbg = writeControl.getVideoFilter();
							lagDbg = lag;
							sendSeqCntDbg = cursor.getSendSeqCount();
							timeDiffDbg = timeDiff;

							if (cursor.isBreakLoop() || !running)
								break playNode;

							// Far behind (below minus the low limit), the pass sends nothing. A
							// reset moves the real start time to st - lastTCAdj + activeTime, so
							// the next timeDiff equals wall time since the reset. Otherwise the
							// window is clamped between the minimum buffer and maxBufferTime.
							if (adaptiveBuffer)
							{
								// don't send any frames if we are way behind
								if (timeDiff < -activeLowBufferLimit)
									break playNode;

								if (timeDiff < activeMinBufferTime)
									timeDiff = activeMinBufferTime;

								if (reset)
								{
									cursor.setRealStartTime(st - lastTCAdj + activeTime);
									break playNode;
								}

								if (timeDiff > this.maxBufferTime)
									timeDiff = this.maxBufferTime;
							}
							else
							{
								timeDiff = activeMinBufferTime;
							}
						}

						// Send limit is the adjusted last timecode plus the window; past endTC it
						// is held one below endTC and the node is marked as ended.
						long bufferTC = cursor.getLastTCAdj() + timeDiff;
						boolean hitEnd = false;

						// we may end the playback loop here if the end TC is lower than the current TC
						if (cursor.getEndTC() >= 0 && bufferTC > cursor.getEndTC())
						{
							hitEnd = true;
							bufferTC = cursor.getEndTC();
							if (bufferTC > 0)
								bufferTC--;
						}

						writeControl.setMaxTC(bufferTC);
						if (!burstStarted)
						{
							sendBurstStart(outBuffer, stream);
							burstStarted = true;
						}

						long packetsWrittenLong = reader.writePackets(stream, outBuffer, playAMFAudioObj, playAMFVideoObj, playAMFDataObj, cursor, writeControl, writeResults,
								segmentBitrateStats, fastPlaySettings, playReset);

						sendBurstEnd(outBuffer, stream);

						packetsSent += packetsWrittenLong;

						cursor.incSendSeqCount();

						// After filtered sends, video resumes only at a key frame, so no frame is
						// sent that depends on a dropped one.
						if (writeControl.getVideoFilter() != 7)
						{
							cursor.setWaitForKeyFrame(true);
						}

						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);

						// check for playback at end
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;

							if (hitEnd)
							{
								writeResults.setHitEnd(true);
							}

							if (writeResults.isHitEnd())
							{
								// Records the actual last timecode as the node's stop when it was
								// not resolved before, so later duration and offset sums use the
								// real length.
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								{
									node.setStopTC(cursor.getLastTC());
								}

								packetsSent += writeNodeEnd(outBuffer, node);
							}
						}
					}
				}
			}
		}

		synchronized (this.stream)
		{
			cursor.leaveReader();
		}

		if (packetsSent > 0 && logger != null)
		{
			String logMsg = "";
			logMsg += FileChunk.lastIndexOf(55 - 58, "") + videoFilterDbg;
			logMsg += FileChunk.lastIndexOf(411 / 70, "") + timeDiffDbg;
			logMsg += FileChunk.lastIndexOf(168 / 56, "") + lagDbg + "" + thresholdSlow + "" + thresholdMedium + "" + thresholdFast + "" + audioThreshold + "";
			logMsg += FileChunk.lastIndexOf(61 * 21, "") + sendSeqCntDbg + "" + minSendSeqCount + "";

			logger.debug(FileChunk.lastIndexOf(569 / 123, "") + packetsSent + FileChunk.lastIndexOf(39 * 21, "") + cursor.getLastTC() + FileChunk.lastIndexOf(109 / 36, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));

			logger.debug(logMsg);
		}

		// Any pass that wrote packets adds a tracker at trackerHead and attaches it to the
		// client's pending response, so a later acknowledgement of that response identifies this
		// batch.
		if (writeResults != null && packetsSent > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.packetCount = packetsSent;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();

			tracker.prevTracker = trackerHead;
			trackerHead = tracker;

			writeListener.getPendingTracker().putInfo(srcKey, tracker);
		}

		return packetsSent;
	}

	/**
	 * Maps a playlist-wide location onto a node and node-relative offset, switches readers if
	 * needed, seeks, and stores the request and resolved positions in the cursor for the next play
	 * pass. A seek or unpause is refused and logged while too many counted batches are
	 * unacknowledged.
	 */
	private final void seekTo(long seekLocation, int seekType)
	{
		if (this.playlist == null)
			return;

		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			synchronized (this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (maxConcurrentSends > 0)
					{
						int seekCount = countCountedTrackers(stream);
						if (seekCount > maxConcurrentSends)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 60 - 57) + seekCount + "" + maxConcurrentSends + "", stream,
									FileChunk.lastIndexOf(98 - 79, ""), "", 500, node.getName());
							return;
						}
					}
				}

				long offset = seekLocation;

				// With durations 60000, 30000 and 45000, a seek to 75000 passes node 0 and lands
				// in node 1 at offset 15000. A location past the total always falls into the last
				// node.
				int nodes = this.playlist.size();
				if (nodes > 1)
				{
					long totalDuration = 0;
					int seekPlaylistIndex = -1;
					for (int n = 0; n < nodes; n++)
					{
						PlaylistNode playlistItem = this.playlist.get(n);
						long nodeDuration = computeNodeDuration(playlistItem);

						if (seekLocation <= totalDuration + nodeDuration || (n == nodes - 1))
						{
							offset -= totalDuration;
							seekPlaylistIndex = n;
							break;
						}

						totalDuration += nodeDuration;
					}

					if (currentIndex != seekPlaylistIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						currentIndex = seekPlaylistIndex;
						node = playlist.get(currentIndex);
					}
				}

				if (reader == null)
					reader = openReader(node);

				if (reader != null)
				{
					if (!reader.isOpen())
					{
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();

						try
						{
							reader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.valueOf("", 66 - 5) + streamStoragePath + "" + node.getName() + Base64.valueOf("", 32 - 7) + e.toString());
						}
					}

					if (reader.isOpen())
					{
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (!node.isStartTCValid())
							computeNodeDuration(node);

						long seekRequestedLocation = offset;
						// Adds the node's resolved start timecode, so the offset counts from where
						// the node's play range begins in the file.
						seekRequestedLocation += node.getStartTC();
						long seekResolvedLocation = seekRequestedLocation;
						IMediaReaderStreamPosition seekVideoStreamPos = null;

						System.currentTimeMillis();
						int videoSeekTarget = cursor.getSeekVideoTarget();
						// Resuming with seek target 1 forces video seek target 1, whatever the
						// configured video target.
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							videoSeekTarget = 1;

						PlaylistSeekResult seekResult = reader.seek(seekRequestedLocation, videoSeekTarget);
						System.currentTimeMillis();
						if (seekResult == null)
						{
							seekResolvedLocation = 0;
							reader.rewind();
						}
						else
						{
							// Same target handling as the start block in play(), except that
							// target 1 keeps a valid video position here for the generated key
							// frame.
							switch (cursor.getSeekTarget())
							{
								case 3:
									seekResolvedLocation = seekResult.getResultTimecode();
									seekVideoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;

								case 4:
									seekResolvedLocation = seekResult.getResultTimecode();
									seekVideoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									break;

								case 1:
									seekVideoStreamPos = null;
									if (seekResult.getVideoStreamPos() == null || !seekResult.getVideoStreamPos().isValid())
									{
										seekResolvedLocation = seekResult.getResultTimecode();
										reader.setStreamPosition(seekResult.getStreamPos());
									}
									else
									{
										seekResolvedLocation = seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										seekVideoStreamPos = seekResult.getVideoStreamPos();
									}

									break;
							}
						}

						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekRequestedLocation);
						cursor.setSeekResLocation(seekResolvedLocation);
						cursor.setSeekVideoStreamPos(seekVideoStreamPos);

						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						long endTC = -1;
						if (node.getPlayLen() > 0)
						{
							// A stop timecode of -1 means not yet resolved, so it is found by a
							// mode 4 seek to playStart + playLen and cached on the node.
							if (node.getStopTC() == -1)
							{
								long stopPoint = 0;
								if (node.getPlayStart() > 0)
								{
									stopPoint = Math.round(node.getPlayStart());
								}
								stopPoint += Math.round(node.getPlayLen());

								seekResult = reader.seek(stopPoint, 4);
								if (seekResult != null)
									stopPoint = seekResult.getResultTimecode();

								node.setStopTC(stopPoint);
								endTC = stopPoint;
							}
							else
							{
								endTC = node.getStopTC();
							}
						}

						cursor.setEndTC(endTC);
						cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
						cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(23 + 104, ""), new Long(seekResolvedLocation));
						// An unpause rearms the play-stop log event, and the two kinds are logged
						// under different event names.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							setGlobalNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(5 * 33, ""), "", 200, node.getName());
							clearGlobalNode();
						}
						else
						{
							setGlobalNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(61 * 31, ""), "", 200, node.getName());
							clearGlobalNode();
						}
					}
				}
			}
		}
	}

	public void seek(long timecode)
	{
		seekTo(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	/**
	 * A pause of -1 toggles from the current playing state, 1 pauses, and any other value resumes.
	 * Resuming goes through seekTo at the given timecode, so playback restarts there with a fresh
	 * fill; the re-entered stream monitor is reentrant.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized (this.stream)
		{
			boolean pausePlayback;

			if (pause == -1)
				pausePlayback = stream.isPlaying();
			else
				pausePlayback = (pause == 1);

			// send pause
			stream.setIsPlaying(!pausePlayback);

			if (pausePlayback)
			{
				PlaylistNode node = playlist.get(currentIndex);
				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());
				if (node != null)
					setGlobalNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 25 * 35), "", 200,
						node == null ? stream.getName() : node.getName());
				if (node != null)
					clearGlobalNode();
			}
			else
			{
				seekTo(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has nodes to play.
	 */
	public boolean play()
	{
		if (playlist.size() > 0)
			return true;

		return false;
	}

	/**
	 * Takes effect on the next play() pass, which reads the value under the same lock.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Returns the same stored value whatever isVideo is.
	 */
	public int getBufferTime(boolean isVideo)
	{
		int currBufferTime = 0;
		synchronized (bufferLock)
		{
			currBufferTime = bufferTime;
		}
		return currBufferTime;
	}

	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Arms a fresh start (seek type NONE) for the next play pass and sets adaptive pacing from the
	 * stream player's throttled flag; the player must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			adaptiveBuffer = ((MediaStreamFilePlay) stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Opens the current node's reader lazily and converts its duration from milliseconds to
	 * seconds. It returns 0 when no reader exists, the open fails (failures are swallowed) or
	 * playback is stopping.
	 */
	public double length()
	{
		double duration = 0;
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return duration;
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					appInstance.getStreamStoragePath();

					duration = reader.getDuration() / 1000.0;
				}
			}
		}

		return duration;
	}

	/**
	 * Returns the current reader's length, opening it lazily as length() does; 0 when it cannot be
	 * opened or playback is stopping.
	 */
	public long size()
	{
		long sz = 0;
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return sz;
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}

				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					appInstance.getStreamStoragePath();
					sz = reader.getLength();
				}
			}
		}
		return sz;
	}

	/**
	 * Updates the global logging values for the stream player
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					appInstance.getStreamStoragePath();

					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(160 / 41, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 39 + 22), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(50 - 3, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 37 + 115), new Double(reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(55 * 35, ""), node.getName());

					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(653 / 127, "")) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 7 * 23), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(27 * 41, ""), node.getName());
					}

					// The last-timecode value is written only when nothing has set it yet, so a
					// value stored earlier, for example by seekTo, is kept.
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.valueOf("", 112 - 110)))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 947 / 241), new Long(cursor.getLastTC()));
					}

					String streamPath = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(1075 / 183, ""), streamPath);

					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(88 - 19, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1435 / 250), queryStr);
						streamPath += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(104 + 30, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(13 * 5, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(33 * 13, ""), streamPath);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still held when the player is collected; errors from close are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}
}
