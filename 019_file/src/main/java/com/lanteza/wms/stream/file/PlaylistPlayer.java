/*
 * Streams a playlist of file-backed media nodes to one client stream, writing a bounded slice of
 * packets on each call to play(). Each pass first opens a reader for the current node and applies
 * any pending source switch. If the cursor is marked as starting, it sends the start, seek or
 * unpause notice and fills the client buffer. Otherwise it writes up to a timecode ceiling that
 * adapts to how far the client's acknowledged data trails what was sent. seekInternal, startPlay
 * and pause only set flags and positions on the shared cursor, and the next play() pass consumes
 * them. Cursor, reader and node index changes happen under the media stream's monitor, and buffer
 * time has its own lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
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

/**
 * The media stream object doubles as this player's lock: shutdown, reset, seek, pause and the
 * start, end and throttling phases of play all take it before touching the cursor, reader or node
 * index.
 */
public class PlaylistPlayer
{
	/**
	 * Seek kinds stored on the cursor by seekInternal and startPlay. The play start branch reads
	 * them to pick its notice: NONE sends a play start, SEEK a seek notice and UNPAUSE an unpause
	 * notice.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * One record per play() pass that wrote bytes. It is attached to the client write listener's
	 * pending tracker under a per-stream key and chained backwards through previous. Later passes
	 * walk it from trackerHead to estimate how much of the sent data the client has received.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		/**
		 * Timecode span of the packets written in that pass, copied from the write results; the
		 * lag estimate interpolates between them by the acknowledged byte fraction.
		 */
		long firstTC = -1;
		long lastTC = -1;
		
		/**
		 * Taken from the player's counter, so a larger value always means a later pass; every walk
		 * over the chain relies on this ordering.
		 */
		long trackerSeq = 0;
		/**
		 * True only for trackers created in a start, seek or unpause pass (ensureTracker with
		 * true); the lag walk and countPendingTrackers count these as outstanding restarts.
		 */
		boolean flagged = false;
		/**
		 * Buffer time in force when the pass was written; the lag estimate subtracts the largest
		 * of these among unacknowledged passes.
		 */
		int	sendBufferTime = 0;

		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Pre-increment makes the first tracker 1, so lastTrackerSeq's initial -1 never
			// matches a real tracker.
			trackerSeq = ++trackerCounter;
		}
	}

	/**
	 * Request to replace the current node's source, built by switchName on any thread. The next
	 * play() pass takes it at most once through the atomic pendingSwitch slot.
	 */
	class PlaylistSwitch {
		String name = null;
		String altName = null;
		String streamExt = null;
		String altStreamExt = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;

		/**
		 * Plain holder; the values are copied as given with no validation.
		 */
		public PlaylistSwitch(String name, String altName, String streamExt, String altStreamExt, double playStart, double playLen, int playReset) {
			this.name = name;
			this.altName = altName;
			this.streamExt = streamExt;
			this.altStreamExt = altStreamExt;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
        public String toString() {
			return JSON.concat("", 11 - -16) + name + Base64.endsWith(36 - 20, "");
        }
	}

	private Playlist playlist = null;

	/**
	 * Reader for the node at nodeIndex. It is created lazily and closed and nulled when the node
	 * changes, on a full reset, and on shutdown.
	 */
	private IMediaReader reader = null;

	/**
	 * Carries per-node playback state between passes: timecodes, the seek request and result, fill
	 * and start flags, and the write control and results used by the reader.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;

	/**
	 * Index of the node being played; advanceNode moves it forward and pins it to the last index
	 * once the list runs out, so playlist.get(nodeIndex) stays in range.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the final node's end, or a zero-length node, has been handled. advanceNode then
	 * does nothing and play() skips the throttled write.
	 */
	private boolean ended = false;
	
	/**
	 * Scratch buffer for directOutput, grown to the chunk size before each raw packet write.
	 */
	private byte[] outBuffer = null;
	/**
	 * Reused packet header for directOutput: slot 0 is the packet type (8 audio, 18 data), slot 1
	 * the payload size and slot 2 the timecode.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime separately from the stream monitor, so setBufferTime does not wait behind
	 * a play pass holding the stream lock.
	 */
	private Object bufferLock = null;
	
	private int bufferTime = 0;

	/**
	 * Cleared by shutdown; every locked section of play, length, size and updateLoggingValues
	 * checks it to stop early.
	 */
	private boolean running = true;
	/**
	 * Copied from the file player's throttled flag in startPlay. When false, each throttled pass
	 * writes a fixed minBufferVideo ahead instead of following real time.
	 */
	private boolean adaptive = true;
	/**
	 * True after a start, seek or unpause notice has gone out, meaning a matching stop is owed. It
	 * is consumed when the node ends, when the next node starts, or when a zero-length node
	 * finishes.
	 */
	private boolean stopPending = false;

	/**
	 * When set, video is never filtered or audio dropped, whatever the computed lag.
	 */
	private boolean noDropFrames = false;
	/**
	 * Lag thresholds in milliseconds. Lag above minDelay, midDelay or maxDelay picks video filter
	 * 0x03, 0x01 or 0x00, and lag above maxDelayAudio turns audio off. minSeqCount is the number
	 * of passes after a restart before any of this applies.
	 */
	private int	minDelay = 1000;
	private int midDelay = 2000;
	private int	maxDelay = 3000;
	private int	maxDelayAudio = 3000;
	private int minSeqCount = 2;
	
	/**
	 * Configured start buffers; the min buffer fields are restored from these at every start, or
	 * forced to 1000/1000/500 when the client buffer time is zero or less.
	 */
	private int startBufferTime = 2000;
	private int startBufferTimeAudio = 2000;
	private int startBufferTimeVideo = 1000;
	private int minBuffer = 0;
	private int minBufferVideo = 0;
	private int minBufferAudio = 0;

	/**
	 * Cap on the write ceiling. In the fill branch it caps the absolute ceiling timecode; in the
	 * throttled branch it caps the look-ahead before lastTCAdj is added.
	 */
	private int maxBufferTC = 8000;
	
	private long trackerCounter = 0;
	/**
	 * Sequence of the tracker made at the most recent restart; acknowledgements of older trackers
	 * do not feed the lag estimate.
	 */
	private long lastTrackerSeq = -1;
	/**
	 * Newest tracker; older ones hang off previous, and the lag walk cuts the chain below the
	 * acknowledged one.
	 */
	private PlaylistTracker trackerHead = null;

	/**
	 * Last video filter applied, compared only to log a change; 0x07 lets all frames through and
	 * is restored on full reset.
	 */
	private int	lastVideoFilter = 7;
	
	private long reserved = 0;

	/**
	 * seekInternal refuses a seek or unpause while more restart trackers than this are
	 * unacknowledged; zero or less disables the check.
	 */
	private int maxConcurrentSends = 4;
	
	/**
	 * Latest pending source switch; switchName replaces it and play() takes and clears it
	 * atomically.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Burst and smart pause support are decided once, on the first pass that has a reader, and
	 * flashCheckPending is then cleared; burstAllowed from the properties can veto bursting.
	 */
	private boolean burstEnabled = false;
	private boolean smartPauseEnabled = true;
	private boolean burstAllowed = true;
	private boolean flashCheckPending = true;
	
	/**
	 * Reads tuning values from the stream's properties, each defaulting to the field's current
	 * value. It then maps two optional timecode-mode properties onto the cursor's seek targets.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream) {
		this.playlist = playlist;
		this.stream = stream;
		header = new int[5];
		bufferLock = new Object();

		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.ended = false;
			this.cursor.setFirstStream(true);
		}

		// The logger is kept only when debug is enabled, so the debug calls below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String tc_audio = props.getPropertyStr(JSON.concat("", 835 / 180),null);
			String tc_video = props.getPropertyStr(Base64.endsWith(69 + 84, ""),null);

			this.noDropFrames = props.getPropertyBoolean(Base64.endsWith(1304 / 238, ""), this.noDropFrames);
			this.minDelay = props.getPropertyInt(JSON.concat("", -48 - 41), this.minDelay);
			this.midDelay = props.getPropertyInt(JSON.concat("", 59 - -33), this.midDelay);
			this.maxDelay = props.getPropertyInt(JSON.concat("", 29 - 63), this.maxDelay);
			// maxDelayAudio takes maxDelay as its default before its own property is read, so
			// leaving it unset makes the audio cut-off follow the video threshold.
			this.maxDelayAudio=this.maxDelay;
			this.maxDelayAudio = props.getPropertyInt(JSON.concat("", 7 * 41), this.maxDelayAudio);
			this.minSeqCount = props.getPropertyInt(JSON.concat("", 958 / 219), this.minSeqCount);
			this.maxConcurrentSends = props.getPropertyInt(JSON.concat("", 554 / 132), this.maxConcurrentSends);
			this.startBufferTime = props.getPropertyInt(JSON.concat("", 753 / 125),this.startBufferTime);
			this.startBufferTimeAudio = props.getPropertyInt(Base64.endsWith(64 - 2, ""),this.startBufferTimeAudio);
			this.startBufferTimeVideo = props.getPropertyInt(Base64.endsWith(38 - -15, ""),this.startBufferTimeVideo);
			this.maxBufferTC = props.getPropertyInt(JSON.concat("", 2 - -19), this.maxBufferTC);
			this.burstAllowed = props.getPropertyBoolean(JSON.concat("", -26 - 62), this.burstAllowed);
	
			this.minBuffer = this.startBufferTime;
			this.minBufferVideo = this.startBufferTimeAudio;
			this.minBufferAudio = this.startBufferTimeVideo;

			if (logger != null)
			{
				logger.debug(JSON.concat("", 25 - -36)+this.noDropFrames);
				logger.debug(Base64.endsWith(909 / 216, "")+this.minDelay);
				logger.debug(JSON.concat("", 801 / 197)+this.midDelay);
				logger.debug(Base64.endsWith(3 - 46, "")+this.maxDelay);
				logger.debug(Base64.endsWith(53 + 100, "")+this.maxDelayAudio);
				logger.debug(JSON.concat("", 17 + 48)+this.minSeqCount);
				logger.debug(JSON.concat("", 35 * 51)+ this.maxConcurrentSends);
				logger.debug(Base64.endsWith(575 / 85, "")+this.startBufferTime);
				logger.debug(Base64.endsWith(33 + 19, "")+this.startBufferTimeAudio);
				logger.debug(JSON.concat("", -66 - -17)+this.startBufferTimeVideo);
				logger.debug(JSON.concat("", 7 * 49)+this.maxBufferTC);
			}

			// The audio mode is trimmed and compared without case. Its three recognised values set
			// the (seek target, video seek target) pairs (1,3), (3,2) and (4,1). Any other value
			// is logged as an error and leaves the cursor defaults.
			if (tc_audio != null)
			{
				if (tc_audio.trim().equalsIgnoreCase(JSON.concat("", 54 - -2)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (tc_audio.trim().equalsIgnoreCase(Base64.endsWith(35 * 45, "")))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (tc_audio.trim().equalsIgnoreCase(JSON.concat("", 317 / 62)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith(243 / 44, "")+tc_audio);
				
				if (logger != null)
					logger.debug(Base64.endsWith(19 * 53, "")+tc_audio);
			}

			// The video mode is compared untrimmed and sets only the video seek target. It runs
			// after the audio block, so it overrides the video target chosen there.
			if (tc_video != null)
			{
				if (tc_video.equalsIgnoreCase(JSON.concat("", -40 - -25)))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (tc_video.equalsIgnoreCase(JSON.concat("", 15 * 49)))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (tc_video.equalsIgnoreCase(Base64.endsWith(-42 - 61, "")))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.concat("", 813 / 131)+tc_video);
				
				if (logger != null)
					logger.debug(JSON.concat("", 35 - -6)+tc_video);
			}
		}
	}
	
	/**
	 * True only when the stream has a client and that client's version test on an empty
	 * requirement list returns zero or more; a stream without a client never bursts.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same test as isBurstCapable, used for smart pause; when false, an unpause always re-seeks
	 * the reader.
	 */
	protected boolean isSmartPauseCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start control bytes when bursting is on. For protocol 4 the bytes
	 * go through the session wrapper, otherwise straight to the output. Exceptions are caught and
	 * dropped, so a failed marker never aborts the pass.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream mediaStream)
	{
		if (this.burstEnabled)
		{
			byte[] controlBuffer = mediaStream.getBurstStartStop(true);
			try
            {
				int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, controlBuffer, 0, controlBuffer.length);
				}
				else
					outputStream.write(controlBuffer);
			}
			catch (Exception e)
            {
            }
		}
	}
	
	/**
	 * Counterpart of sendBurstStart; play() calls it after each write it bracketed with a start.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream mediaStream)
	{
		if (this.burstEnabled)
		{
			byte[] controlBuffer = mediaStream.getBurstStartStop(false);
			try
            {
				int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
				if (protocol == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, controlBuffer, 0, controlBuffer.length);
				}
				else
					outputStream.write(controlBuffer);
			}
			catch (Exception e)
            {
            }
		}
	}

	/**
	 * Only the latest request survives: a second call before the next play() pass replaces the
	 * first.
	 */
	public void switchName(String name, String altName, String streamExt, String altStreamExt, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, altName, streamExt, altStreamExt, playStart, playLen, playReset));
	}

	/**
	 * Stores the node under a global log value; each call site pairs it with clearLogNode around a
	 * single log call.
	 */
	private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 25 + 23), node);
	}

	/**
	 * Returns the node stored in the global log values, or the current playlist node when none is
	 * stored.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode logNode = null;
		Object val = WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 107 - 95));
		if (val == null)
		{
			logNode = this.playlist.get(this.nodeIndex);
		}
		else
		{
			logNode = (PlaylistNode)val;
		}
		return logNode;
	}

	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(39 + 53, ""));
	}
	
	/**
	 * Grows the buffer only and never shrinks it, and does not keep its contents; for example, a
	 * 4096-byte buffer asked for 128 stays as it is.
	 */
	private final void ensureBufferCapacity(int capacity)
	{
		boolean resize = false;
		if (this.outBuffer == null)
			resize = true;
		else if (this.outBuffer.length < capacity)
			resize = true;
		if (resize)
			this.outBuffer = new byte[capacity];
	}
	
	/**
	 * Sets the interrupt flag and clears running, so every later locked check in play and the
	 * query methods returns early. It then closes and drops the reader.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running  = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}
	
	/**
	 * A full reset returns to the first node, drops the reader and the lag history, and marks the
	 * cursor so the next start sends a play-reset notice. Otherwise it only clears ended, so a
	 * finished playlist can be played again from its last node.
	 */
	public void reset(boolean fullReset)
	{
		synchronized (this.stream)
		{
			if (fullReset)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerSeq = -1;
				this.trackerHead = null;
				this.lastVideoFilter = 0x07;
			}
			this.ended = false;
		}
	}
	
	public void playStart()
	{
		synchronized (this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends a data message built by ResponseFunction, then each metadata buffer from the reader as
	 * a type-18 packet at the given timecode. Returns the bytes written, and 0 when there is no
	 * reader or no metadata. byteCount slots 4 and 5 collect metadata bytes and packet count.
	 */
	public int sendMetadata(OutputStream outputStream, long[] byteCount, AMFObj amfObj, long timecode)
	{
		int writeCount = 0;
		
		if (this.reader == null)
			return writeCount;
		
		List metaData = this.reader.getMetadata();
		if (metaData != null)
		{
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			
			ensureBufferCapacity(chunkSize);

			ResponseFunction response = new ResponseFunction(this.stream.getClient(),this.stream.getRespAMFDataObj());
			response.createSeekMessage(Base64.endsWith(58 - -12, ""));
			response.setSrc(this.stream.getSrc());
			response.setType(18);
			response.setTimecode(timecode);
			AMFDataObj amfObj1 = new AMFDataObj();
			amfObj1.put(JSON.concat("", -9 - -40), new AMFDataItem(JSON.concat("", -24 - 54)));
			response.addBody(amfObj1);
			writeCount += response.write(outputStream, true, chunkSize);

			for (ByteBuffer dataBuffer : (List<ByteBuffer>)metaData)
			{
				// ByteBuffer.array() gives the whole backing array, so the full array is sent
				// whatever the buffer's position or limit.
				byte data[] = dataBuffer.array();
				// header: packet type, packet size, timecode
				this.header[0] = 18;
				this.header[1] = data.length;
				// Only the low 32 bits of the timecode fit the header; for example, 0x100000005
				// becomes 5.
				this.header[2] = (int)(timecode & 0xFFFFFFFFL);
				int bytesWritten = StreamUtils.directOutput(data, this.header, true, this.stream.getSrc(), outputStream, amfObj, this.outBuffer, chunkSize);
				writeCount += bytesWritten;
				byteCount[4] += (long)bytesWritten;
				byteCount[5]++;
			}
		}
		
		return writeCount;
	}
	
	/**
	 * Always finishes the node with playStop set, which moves on to the next node or ends the
	 * playlist.
	 */
	private final int handleNodeEnd(OutputStream outputStream, PlaylistNode node)
	{
		return advanceNode(outputStream, node, true);
	}
	
	/**
	 * Finishes the current node once per playlist run; after ended is set it writes nothing and
	 * returns 0. With playStop it logs any owed stop, then either opens the way to the next node
	 * or, past the last one, sends the final packet and owed stop notices. Without playStop it
	 * only sends an owed stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream outputStream, PlaylistNode node, boolean playStop)
	{
		int writeCount = 0;
		long timecode = 0;
		String nodeName = node.getName();

		if (!this.ended)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (playStop)
			{
				if (this.stream.isSendPlayStopLogEvent())
				{
					putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,JSON.concat("", 59 - -48),"",200,nodeName);
					clearLogNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}
				
				// The buffer is sized before any raw write below, because directOutput packs into
				// outBuffer.
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
	
				ensureBufferCapacity(chunkSize);
	
				nodeIndex++;
				if (nodeIndex >= this.playlist.size())
				{
					// The continuous timeline timecode is file timecode plus node offset; for
					// example, lastTC 4200 with offset 10000 gives 14200.
					timecode = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					boolean sentStop = this.stopPending;
					this.stopPending = false;
					
					if (logger != null)
						logger.debug(JSON.concat("", 15 - -38)+this.cursor.getLastTC()+JSON.concat("", 572 / 135)+timecode);
	
					// send audio with a last timecode of the duration of all streams:
					this.header[0] = 8;
					this.header[1] = 0;
					this.header[2] = (int)(timecode & 0xFFFFFFFFL);
					
					writeCount += StreamUtils.directOutput((byte[]) null, this.header, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), this.outBuffer, chunkSize);
						
					if (sentStop)
					{
						// send stop notify
						writeCount += this.stream.sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);
		
						if (logger != null)
							logger.debug(JSON.concat("", 274 / 87)+this.cursor.getLastTC()+Base64.endsWith(689 / 119, "")+timecode);
						// send stop notify
						writeCount += this.stream.sendPlayStop(outputStream, timecode, nodeName);
					}
	
					// nodeIndex is pinned back to the last valid index, so later length(), size()
					// and pause() calls still find a node.
					nodeIndex = this.playlist.size()-1;
					ended = true;
				}
				else
				{
					// Between nodes only a transition status (1) is sent. The owed stop is dropped
					// here, and the next node's start notice follows on the next pass.
					timecode = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					this.stopPending = false;
					
					if (logger != null)
						logger.debug(Base64.endsWith(457 / 152, "")+this.cursor.getLastTC()+Base64.endsWith(68 + 18, "")+timecode);
	
					// issue transition
					this.header[0] = 8;
					this.header[1] = 0;
					this.header[2] = (int)(timecode & 0xFFFFFFFFL);
					
					writeCount += StreamUtils.directOutput((byte[]) null, this.header, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), this.outBuffer, chunkSize);
					writeCount += this.stream.sendPlayStatus(outputStream, timecode, 1, 0.0, 0.0);
	
					// reset reader
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					// The cursor is reset and start is requested, so the next play() pass runs the
					// start branch for the new node with absolute timecodes for audio, video and
					// broadcast.
					this.cursor.reset();
					this.cursor.setStartPlaying(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				timecode = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
				boolean sentStop = this.stopPending;
				this.stopPending = false;

				if (sentStop)
				{
					if (logger != null)
						logger.debug(JSON.concat("", 271 / 51)+this.cursor.getLastTC()+JSON.concat("", 660 / 108)+timecode);
					
					writeCount += this.stream.sendPlayStop(outputStream, timecode, nodeName);
				}

				this.cursor.reset();
			}
		}

		return writeCount;
	}

	/**
	 * Creates and initialises a reader without opening it; callers open it with the storage path
	 * when needed.
	 */
	private final IMediaReader createReader(PlaylistNode node)
	{
		return initReader(node, false);
	}
	
	/**
	 * Picks a reader by lower-cased extension from the virtual host's registered readers and
	 * returns null when none matches. init still gets the extension in its original case, and
	 * open=true opens the file at once.
	 */
	private final IMediaReader initReader(PlaylistNode node, boolean open)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		
		IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, this.stream, node.getStreamExt(), streamStoragePath, node.getName());
			
			if (open)
				reader.open(streamStoragePath, node.getName());
		}
		return reader;
	}
	
	/**
	 * Resolves and caches the node's start and stop timecodes, then returns stop minus start,
	 * clamped at zero. A reader is opened only for a value not yet valid and closed right after
	 * use. For example, playStart 5000 snapped to 4800 and playStart+playLen 15000 snapped to
	 * 15040 give 10240.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;

		long nodeDuration = 0l;
		
		IMediaReader reader = null;

		if (!node.isStartTCValid())
		{
			long nodeStartTC = 0;
			// Start is playStart snapped by seek type 1, or 0 when there is no positive playStart.
			if (node.getPlayStart() > 0)
			{
				nodeStartTC = Math.round(node.getPlayStart());
				
				if (reader == null)
					reader = initReader(node,true);
				
				PlaylistSeekResult result = reader.seek(nodeStartTC, 1);
				if (result != null)
					nodeStartTC = result.getResultTimecode();
				if (reader != null)
					reader.close();
				reader = null;
			}
			nodeDuration = nodeStartTC;
			node.setStartTC(nodeDuration);
		}

		if (!node.isStopTCValid())
		{
			long nodeStopTC = 0;
			// With a positive playLen the stop is playStart+playLen snapped by seek type 4;
			// otherwise it is the file's full duration from the reader.
			if (node.getPlayLen() > 0)
			{
				long stopTC = 0;

				// force outTC using playLen
				if (node.getPlayStart() > 0)
				{
					// force inTC and outTC using playStart/playLen
					stopTC = Math.round(node.getPlayStart());
				}

				stopTC += Math.round(node.getPlayLen());

				if (reader == null)
					reader = initReader(node,true);

				PlaylistSeekResult result = reader.seek(stopTC, 4);
				if (result != null)
					stopTC = result.getResultTimecode();

				nodeDuration = stopTC;
				
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

				if (reader == null)
					reader = initReader(node,true);

				nodeDuration = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(nodeDuration);
		}

		duration = node.getStopTC()-node.getStartTC();
		if (duration < 0)
			duration = 0;

		return duration;
	}

	/**
	 * Sums the durations of this.playlist's nodes before index and subtracts the node's own start
	 * timecode, so file timecode t maps to t plus offset on the continuous timeline. For example,
	 * durations 30000 and 20000 and a start of 5000 give 45000, and file timecode 5000 maps to
	 * 50000. Each call may open readers through computeNodeDuration for nodes not yet measured.
	 */
	public long getNodeOffset(Playlist playlist, int index)
	{
		long offset = 0;
		for(int i=0;i<index;i++)
		{
			offset += computeNodeDuration(this.playlist.get(i));
		}
		
		offset -= this.playlist.get(index).getStartTC();

		return offset;
	}

	
	/**
	 * Reuses the given tracker; only a null one is replaced by a new tracker, and flagged is set
	 * only at creation. So the restart tracker made in the start branch stays flagged when it is
	 * reused at the end of the pass.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean isVideoTracker)
	{
		PlaylistTracker playlistAsyncResponseInfo = tracker;
		if (tracker == null)
		{
			playlistAsyncResponseInfo = new PlaylistTracker();
			playlistAsyncResponseInfo.flagged = isVideoTracker;
		}
		return playlistAsyncResponseInfo;
	}
	
	/**
	 * Finds the sequence of the tracker that the client's last completed response carries for this
	 * stream. It then counts flagged trackers from trackerHead.previous backwards until it meets
	 * an older one. With nothing acknowledged the bound stays -1 and every flagged tracker in the
	 * chain counts. Any exception is logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream mediaStream)
	{
		int count = 0;
		
		try
		{
			long pendingTrackerSeq = -1;

			if (mediaStream != null)
			{
				String trackerKey = JSON.concat("", 13 - 12)+mediaStream.getSrc();
				Client client = (Client)mediaStream.getClient();
				if (client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();
					if (cwl != null)
					{
						ClientResponseTracker crt = cwl.getLastTracker();
						if (crt != null)
						{
							PlaylistTracker completedTracker = (PlaylistTracker)crt.getInfo(trackerKey);
							if (completedTracker != null)
								pendingTrackerSeq = completedTracker.trackerSeq;
						}
					}
				}
			}
				
			if (this.trackerHead != null)
			{
				PlaylistTracker temp = this.trackerHead.previous;
	
				while(temp != null)
				{
					if (temp.trackerSeq < pendingTrackerSeq)
						break;
					if (temp.flagged)
						count++;
					temp = temp.previous;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.concat("", 1078 / 158)+ex.toString());
		}
		
		return count;
	}

	/**
	 * Runs one write pass and returns the bytes written; byteCount slots are added to by the
	 * reader and by sendMetadata. A pass either starts (notices and buffer fill) or throttles (a
	 * slice sized by real-time progress and estimated client lag). A tracker is then linked for
	 * the bytes sent.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj headerAMFObj, AMFObj headerAMFVideoObj, AMFObj headerAMFDataObj, long[] byteCount)
	{
		int byteCountOut = 0;

		// An absent or empty playlist writes nothing and skips the reader bracket below.
		if (this.playlist == null)
			return byteCountOut;
		
		if (this.playlist.size() <= 0)
			return byteCountOut;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized (this.stream)
		{
			if (this.cursor.isBreakLoop() || !this.running)
				return byteCountOut;
			// enterReader is matched by leaveReader after playBody; only the returns before this
			// point skip both.
			this.cursor.enterReader();
		}

		Client client = (Client)mediaStream.getClient();

		// The chunk size is refreshed from the client each pass, because raw writes and the reader
		// both chunk by it.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int bufferTime = 0;
		int sendBufferTime = 0;
		int videoFilterLog = -1;
		long sendLag = -1;
		long bufferMax = -1;
		long wroteSeqCount = -1;
		int seekType = 0;

		PlaylistTracker playlistAsyncResponseInfo = null;
		PlaylistReaderWriteResults results = null;
		
		ClientWriteListener cwl = client.getWriteListener();
		// Trackers for this stream are stored and looked up under this key built from a fixed
		// prefix and the stream's source.
		String trackerKey = Base64.endsWith(29 - 27, "")+mediaStream.getSrc();
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);

		// leaving this block still releases the reader below
		playBody:
		{
			if (node != null)
			{
				if (this.reader == null)
					this.reader = createReader(node);

				if (this.reader != null)
				{
					// The first pass for a node opens its reader under the stream lock and
					// requests a start. If it still won't open, stream-not-found is sent once per
					// node and the node is ended, so playback moves to the next one.
					if (!this.reader.isOpen())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break playBody;

							this.cursor.reset();

							String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

							try
							{
								this.reader.open(root, node.getName());
								this.cursor.setStartPlaying(true);
								if (!this.reader.isOpen())
								{
									if (!node.isSentStreamNotFound())
									{
										byteCountOut += this.stream.sendStreamNotFound(node.getName());
										node.setSentStreamNotFound(true);
									}
								}
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith(-18 + 78, "") + root + "" + node.getName() + JSON.concat("", 641 / 93)+ex.toString());
								ex.printStackTrace();
							}

							if (!this.reader.isOpen())
							{
								byteCountOut += handleNodeEnd(outputStream, node);
								break playBody;
							}
						}
					}

					PlaylistWriteControl writeControl = this.cursor.getWriteControl();
					writeControl.reset();

					results = this.cursor.getWriteResults();

					FastPlaySettings fastPlay = this.stream.getFastPlaySettings();

					// Fast-play settings switch off raw audio and metadata writes and all
					// dropping; a play reset above 1 asks the reader to reset timecodes.
					boolean useRTP = fastPlay != null ? true : false;
					boolean resetTC = (node.getPlayReset() > 1) ? true : false;
					boolean needRebase = (this.stream.getClient().getProtocol() == 1)   ||
											(this.stream.getClient().getProtocol() == 4)	?	true : false;

					// Capability checks run once per player, on the first pass that reaches an
					// open reader.
					if (this.flashCheckPending)
					{
						if (this.burstAllowed)
							this.burstEnabled = isBurstCapable(this.stream);
						this.smartPauseEnabled = isSmartPauseCapable(this.stream);
						this.flashCheckPending = false;
					}
					
					// Until something has played the node is simply renamed and the reader
					// replaced. Once audio and video have played, the new reader is seeked to the
					// last video timecode (type 2). The old reader is flushed up to that sync
					// point, the new one is positioned there and a switch notice is sent. With
					// audio but no video played, the request is dropped.
					PlaylistSwitch playlistSwitch = this.pendingSwitch.getAndSet(null);
					if (playlistSwitch != null)
					{
						IMediaReader newReader = null;

						PlaylistNode switchNode = new PlaylistNode();

						switchNode.setName(playlistSwitch.name);
						switchNode.setStreamExt(playlistSwitch.streamExt);

						newReader = initReader(switchNode,true);
						if (newReader != null)
						{
							long lastTC_audio = this.cursor.getLastTC();
							long lastTC_video = this.cursor.getLastVideoTC();

							if (lastTC_audio <= 0)
							{
								node.setName(playlistSwitch.name);
								node.setStreamExt(playlistSwitch.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = newReader;
								newReader = null;
							}
							else if (!(lastTC_audio > 0 && lastTC_video <= 0))
							{
								// switch reader
								
								if (logger != null)
								{
									logger.debug(Base64.endsWith(123 + 60, "")+lastTC_video);
								}

								// seek new reader to last position
								PlaylistSeekResult seekResult = newReader.seek(lastTC_video, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();
									if (streamPos != null)
									{
										long resultTC_video = seekResult.getResultVideoTimecode();

										if (logger != null)
										{
											logger.debug(JSON.concat("", 950 / 167)+lastTC_video+""+resultTC_video);
										}

										// The old reader is allowed to write up to the new
										// reader's sync timecode, so the two sources join without
										// a gap.
										writeControl.setMaxTC(resultTC_video);
										byteCountOut += this.reader.writePackets(mediaStream, outputStream, headerAMFObj, headerAMFVideoObj, headerAMFDataObj, this.cursor, writeControl, results, byteCount, fastPlay,resetTC);
										this.cursor.incSendSeqCount();
										if (writeControl.getVideoFilter() != 0x07)
											this.cursor.setWaitForKeyFrame(true);
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);

										if (logger != null)
										{
											logger.debug(JSON.concat("", 35 - -4));
										}

										node.setName(playlistSwitch.name);
										node.setStreamExt(playlistSwitch.streamExt);
										if (this.reader != null)
											this.reader.close();
										this.reader = newReader;
										newReader = null;

										this.reader.setStreamPosition(streamPos);
										
										this.stream.sendVODPlaySwitch(outputStream, playlistSwitch.name, resultTC_video);

										this.cursor.resetSampleDesc();
									}
								}
							}
						}
						// A new reader that was not adopted is closed here so it does not leak.
						if (newReader != null)
							newReader.close();
					}

					boolean continuePlay = false;
					boolean zeroLen = false;
					
					IMediaReaderStreamPosition nextPos = null;

					// The start branch handles a fresh node start, seek or unpause, chosen by the
					// cursor's seek type. The abort check is repeated under the lock because
					// shutdown can run between passes.
					if (this.cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break playBody;

							this.cursor.setFastPlaySettings(fastPlay);

							if (this.cursor.isPlaylistReset())
							{
								byteCountOut += this.stream.sendPlayReset(outputStream, node.getName());
								this.cursor.setPlaylistReset(false);
							}
							
							long startTC = 0;
							long timecode = 0;
							
							seekType = this.cursor.getSeekType();
							switch (seekType)
							{
							case SEEKTYPE_NONE:
								// The reader is positioned only when playStart is positive or the
								// node duration is 0. Target 1 prefers the video key position and
								// falls back to the general one. Targets 3 and 4 use the general
								// position and keep the video position in nextPos for a generated
								// key frame. A null result rewinds to 0.
								if ((node.getPlayStart() > 0) || (node.getDuration() == 0))
								{
									startTC = Math.round(node.getPlayStart());
									
									long t1 = System.currentTimeMillis();
									PlaylistSeekResult result = this.reader.seek(startTC, 1);
									long t2 = System.currentTimeMillis();
									
									if (result != null)
									{
										IMediaReaderStreamPosition seekPos = null;
										IMediaReaderStreamPosition retPos = null;

										switch (this.cursor.getSeekTarget())
										{
										case 1:
											retPos = result.getVideoStreamPos();
		
											if (retPos == null || !retPos.isValid())
											{
												startTC = result.getResultTimecode();
												seekPos = result.getStreamPos();
											}
											else
											{
												startTC = result.getResultVideoTimecode();
												seekPos = result.getVideoStreamPos();
											}
											this.reader.setStreamPosition(seekPos);
		
											nextPos = null;
											// Under target 1 the key frame position is replayed
											// only for a node with playLen 0.
											if (node.getPlayLen() == 0)
											{
												nextPos = retPos;
											}
		
											break;
										case 3:
											startTC = result.getResultTimecode();
											nextPos = result.getVideoStreamPos();
											this.reader.setStreamPosition(result.getStreamPos());
											break;
										case 4:
											startTC = result.getResultTimecode();
											nextPos = result.getVideoStreamPos();
											this.reader.setStreamPosition(result.getStreamPos());
											break;
										}
									}
									else
									{
										startTC = 0;
										this.reader.rewind();
									}
									
									if (logger != null)
										logger.debug(JSON.concat("", 338 / 76)+(t2-t1)+JSON.concat("", 118 + 51)+startTC);
									this.cursor.setSeekReqLocation(startTC);
									this.cursor.setSeekResLocation(startTC);
								}
								
								// The start is clamped so the continuous timecode is never
								// negative; for example, offset -2000 and start 1000 give start
								// 2000.
								if ((startTC + this.cursor.getStartTCOffset()) < 0)
									startTC = -this.cursor.getStartTCOffset();

								this.cursor.setFillBuffer(true);
								
								node.setStartTC(startTC);
								// An end timecode of -1 means no end. A positive playLen sets the
								// end to playStart+playLen snapped by seek type 4, while a playLen
								// of exactly 0 marks a zero-length node that sends only its first
								// frame.
								long stopTC = -1;
								this.cursor.setEndTC(stopTC);
								if (node.getPlayLen() > 0)
								{
									long playStartTC = 0;
									if (node.getPlayStart() > 0)
										playStartTC = Math.round(node.getPlayStart());
		
									stopTC = playStartTC + Math.round(node.getPlayLen());
									PlaylistSeekResult result = this.reader.seek(stopTC,4);
									if (result != null)
										stopTC = result.getResultTimecode();

									this.cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)
								{		
									zeroLen = true;
								}
								
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
		
								// The offset is recomputed for this node so its timecodes follow
								// the previous nodes on the client timeline.
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist,this.nodeIndex));
								if (fastPlay != null)
								{
									fastPlay.setStartTC(startTC);
									fastPlay.setStartTCOffset(this.cursor.getStartTCOffset());
								}
		
								// send stop?
								if (this.stopPending)
								{
									// send last node
									PlaylistNode tempNode = this.cursor.getNode();
									if (tempNode != null)
									{
										// The stop for the node the cursor held before is sent
										// with timecode -1, then logged and reported, before the
										// new start notice goes out.
										byteCountOut += this.stream.sendPlayStop(outputStream, -1, tempNode.getName());
										
										putLogNode(tempNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream,JSON.concat("", 55 * 31),"",200,tempNode.getName());
										clearLogNode();
										mediaStream.notifyActionStop();
									}
									
									this.stopPending = false;
								}
								
								timecode = startTC + this.cursor.getStartTCOffset();
		
								byteCountOut += this.stream.sendPlayStart(outputStream, node.getName(), !this.cursor.isFirstStream(), timecode, this.cursor.getSeekTypes());

								// a stop is now pending
								this.stopPending = true;
								break;
							// Seek and unpause reuse the position seekInternal stored. Negative
							// results are clamped to 0 and then to the offset floor, so the notice
							// always carries a continuous timecode of 0 or more.
							case SEEKTYPE_SEEK:
								startTC = this.cursor.getSeekResLocation();
								nextPos = this.cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;

								if ((startTC + this.cursor.getStartTCOffset()) < 0)
									startTC = -this.cursor.getStartTCOffset();

								long tempTC = startTC + this.cursor.getStartTCOffset();
								
								if (fastPlay != null)
								{
									fastPlay.setStartTC(startTC);
									fastPlay.setStartTCOffset(this.cursor.getStartTCOffset());
								}

								byteCountOut += this.stream.sendPlaySeek(outputStream, this.cursor.getSeekReqLocation(), tempTC, node.getName(), this.cursor.getSeekTypes());
								// a stop is now pending
								this.stopPending = true;
								break;
							case SEEKTYPE_UNPAUSE:
								startTC = this.cursor.getSeekResLocation();
								nextPos = this.cursor.getSeekVideoStreamPos();
								if (startTC < 0)
									startTC = 0;

								if ((startTC + this.cursor.getStartTCOffset()) < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								tempTC = startTC + this.cursor.getStartTCOffset();
								
								if (fastPlay != null)
								{
									fastPlay.setStartTC(startTC);
									fastPlay.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								byteCountOut += this.stream.sendUnpauseNotify(outputStream, tempTC, node.getName(), this.cursor.getSeekTypes());
								// a stop is now pending
								this.stopPending = true;
								break;
							}

							// Play is reported and logged only when the start includes a plain
							// play (no seek types queued, or NONE among them), so a bare seek or
							// unpause is not logged as a new play.
							List seekTypes = this.cursor.getSeekTypes();
							if ((seekTypes.size() == 0) || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
							{
								mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								mediaStream.setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 57 * 49), new Long(startTC));
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream,Base64.endsWith(817 / 121, ""),"",200,node.getName());
								clearLogNode();
							}

							// A disconnected client ends the pass after the notices, before any
							// media is written.
							if (!client.isConnected())
							{
								break playBody;
							}

							// Minimum buffers return to the configured start values each start; a
							// client buffer time of zero or less replaces them with 1000/1000/500.
							this.minBuffer = this.startBufferTime;
							this.minBufferVideo = this.startBufferTimeAudio;
							this.minBufferAudio = this.startBufferTimeVideo;
							int vodBufferTime = getBufferTime();
							if (vodBufferTime <= 0)
							{
								this.minBuffer = 1000;
								this.minBufferVideo = 1000;
								this.minBufferAudio = 500;

								WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.concat("", -65 - -22));
							}


							this.cursor.setLastAudioWasZero(false);
							this.cursor.resetPacketCounts();
							
							this.cursor.setNode(node);
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setLastVideoTC(startTC);
							this.cursor.setLastBroadcastTC(startTC);
							this.cursor.setLastVideoFastTC(startTC);
							this.cursor.setLastTC(startTC);
							this.cursor.setStartTC(startTC);

							this.cursor.setFirstStream(false);

							this.cursor.setSeekType(SEEKTYPE_NONE);
							this.cursor.clearSeekTypes();

							this.cursor.setDelayedFillBuffer(false);
							this.cursor.setWaitForKeyFrame(false);

							this.cursor.setForceVideoTC(-1);

							this.cursor.setLastSendBufferTime(0);
							this.cursor.setSendSeqCount(0);
							
							this.cursor.setAudioSampleDesc(-1);
							this.cursor.setVideoSampleDesc(-1);
							this.cursor.setLastAudioCodecConfig(null);
							this.cursor.setLastVideoCodecConfig(null);

							this.ended = false;

							// The restart tracker is flagged, and its sequence becomes the floor
							// below which acknowledgements are ignored in the lag estimate.
							playlistAsyncResponseInfo = ensureTracker(playlistAsyncResponseInfo,true);
							this.lastTrackerSeq = playlistAsyncResponseInfo.trackerSeq;
							
							this.reader.startPlayback();

							// A zero-length audio packet carries the absolute start timecode,
							// clamped at 0; for example, start 3000 with offset 45000 gives 48000.
							// It is counted as one audio packet, which the later check for a
							// single audio packet relies on.
							if (this.cursor.isSendAbsAudioTC())
							{
								if (!useRTP && this.stream.isReceiveAudio())
								{
									int chunkSize = this.cursor.getWriteControl().getChunkSize();
									
									ensureBufferCapacity(chunkSize);
		
									this.header[0] = 8;
									this.header[1] = 0;
									this.header[2] = (int)(startTC & 0xFFFFFFFFL);
									this.header[2] += this.cursor.getStartTCOffset();
									if (this.header[2] < 0)
										this.header[2] = 0;
		
									byteCountOut += StreamUtils.directOutput((byte[]) null, this.header, true, mediaStream.getSrc(), outputStream, headerAMFObj, this.outBuffer, chunkSize);
									results.incAudioPackets();
								}
								this.cursor.setLastAudioTC(startTC);
								this.cursor.setSendAbsAudioTC(false);
							}
						
							if (!useRTP)
							{
								timecode = startTC + this.cursor.getStartTCOffset();	

								// send meta
								if (timecode < 0)
									timecode = 0;
								byteCountOut += sendMetadata(outputStream,byteCount,headerAMFDataObj, timecode);
							}
							int maximumSetBufferTime = 0;
							
							// The buffer time is capped by the client's maximum when one is set;
							// for example, 10000 with a maximum of 5000 gives 5000.
							synchronized (this.bufferLock)
							{
								bufferTime = getBufferTime();
								
								maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0)
								{
									if (bufferTime > maximumSetBufferTime)
										bufferTime = maximumSetBufferTime;
								}
								
								sendBufferTime = bufferTime;
								this.cursor.setLastSendBufferTime(bufferTime);
							}

							// The fill lets every video frame through. While playing, the ceiling
							// is start plus the larger of buffer time and minBuffer, kept one
							// below the node end and under maxBufferTC; for example, start 0,
							// buffer 3000, minBuffer 2000 and end 2500 give 2499. Paused or
							// zero-length, the ceiling is 0 and audio is skipped, so only a start
							// frame goes out.
							if (this.cursor.isFillBuffer())
							{
								writeControl.setVideoFilter(0x07);
								writeControl.setAudioFilter(false);

								if (this.stream.isPlaying() && !zeroLen)
								{
									long tcEnd = startTC + Math.max(sendBufferTime, this.minBuffer);
									if (this.cursor.getEndTC() >= 0)
									{
										if (tcEnd > this.cursor.getEndTC())
										{
											tcEnd = this.cursor.getEndTC();
											if (tcEnd > 0)
												--tcEnd;
										}
									}
									if (tcEnd > this.maxBufferTC)
										tcEnd = this.maxBufferTC;
									writeControl.setMaxTC(tcEnd);
								}
								else
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
								}

								// A seek while playing writes only the start frame now and sets a
								// delayed fill, so the buffer fills on the next throttled pass;
								// the client is also marked for immediate idle. A seek while
								// paused sends the generated key frame as a seek frame.
								if ((seekType == SEEKTYPE_SEEK) && this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									this.cursor.setDelayedFillBuffer(true);

									Client sclient = (Client)this.stream.getClient();
									sclient.setImmediateIdle(true);
								}
								
								if ((seekType == SEEKTYPE_SEEK) && !this.stream.isPlaying())
								{
									writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
								}
							}

							continuePlay = this.cursor.isFillBuffer();
						}
					}

					boolean sendBurst = false;
					// Real time and timecode are recorded here as the anchor for later lag maths.
					// With a valid key position, a generated key frame is written at the forced
					// start timecode with ceiling 0, and then the reader position and ceiling are
					// restored. After that the cursor waits for a key frame, except under seek
					// target 4.
					if (continuePlay)
					{
						// mark the real start time
						this.cursor.setRealStartTC(this.cursor.getStartTC());
						this.cursor.setRealStartTime(System.currentTimeMillis());
						videoFilterLog = writeControl.getVideoFilter();
						sendLag = 0;
						wroteSeqCount = this.cursor.getSendSeqCount();
						boolean sendSafeWrite = false;
						long maxTC = writeControl.getMaxTC();

						IMediaReaderStreamPosition tempPos = this.reader.getStreamPosition();
						IMediaReaderStreamPosition mainPos = nextPos;
						if ((mainPos != null) && mainPos.isValid())
						{
							if (!sendBurst)
							{
								sendBurstStart(outputStream, mediaStream);
								sendBurst = true;
							}
							this.reader.setStreamPosition(nextPos);

							writeControl.setMaxTC(0);
							this.cursor.setForceVideoTC(this.cursor.getStartTC());

							this.cursor.setSeekStartStreamPos(tempPos);
							byteCountOut += this.reader.writeGeneratedKeyFrame(mediaStream, outputStream, headerAMFObj, headerAMFVideoObj, headerAMFDataObj, this.cursor, writeControl, results, byteCount, fastPlay,resetTC);
							writeControl.setSkipAudio(false);
							this.cursor.setSeekStartStreamPos(null);

							this.reader.setStreamPosition(tempPos);
							writeControl.setMaxTC(maxTC);
							
							this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
							sendSafeWrite = true;
						}

						// Normal packets follow unless a key frame was just written with a zero
						// ceiling; in that case a zero-length node gets an empty video packet
						// instead.
						if (!sendSafeWrite || (sendSafeWrite && (maxTC > 0)))
						{
							if (!sendBurst)
							{
								sendBurstStart(outputStream, mediaStream);
								sendBurst = true;
							}

							byteCountOut += this.reader.writePackets(mediaStream, outputStream, headerAMFObj, headerAMFVideoObj, headerAMFDataObj, this.cursor, writeControl, results, byteCount, fastPlay,resetTC);
							writeControl.setSkipAudio(false);
						}
						else if (sendSafeWrite)
						{
							if (zeroLen)
							{
								if (!sendBurst)
								{
									sendBurstStart(outputStream, mediaStream);
									sendBurst = true;
								}
								byteCountOut += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, headerAMFVideoObj, this.cursor, writeControl,results,byteCount, false);
							}
						}

						// A delayed fill is not counted as a send, so the throttled passes that
						// follow still count from the real fill.
						if (!this.cursor.isDelayedFillBuffer())
							this.cursor.incSendSeqCount();
					}

					if (this.cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break playBody;

							// force a midway audio pkt
							if (continuePlay && (results.getAudioPackets() == 1) && (!this.stream.isPlaying() || zeroLen))
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								
								ensureBufferCapacity(chunkSize);

								if (!useRTP && this.stream.isReceiveAudio())
								{
									this.header[0] = 8;
									this.header[1] = 0;
									this.header[2] = 0;
									byteCountOut += StreamUtils.directOutput((byte[]) null, this.header, false, mediaStream.getSrc(), outputStream, headerAMFObj, this.outBuffer, chunkSize);
								}

								if ((results.getVideoPackets() > 0) && this.stream.isReceiveVideo())
								{
									byteCountOut += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, headerAMFVideoObj, this.cursor, writeControl,results,byteCount, false);
								}

								if (!this.stream.isPlaying())
									byteCountOut += mediaStream.sendControlBytes(1, outputStream);
							}

							// Clearing both flags sends the next pass down the throttled branch.
							this.cursor.setFillBuffer(false);
							this.cursor.setStartPlaying(false);

							// A zero-length node ends at once: its stop is logged and reported
							// once, status 2 and a stop are sent if owed, the cursor is reset and
							// the playlist is marked ended.
							if (zeroLen)
							{
								boolean sentStop = this.stopPending;
								this.stopPending = false;

								long timecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();

								if (mediaStream.isSendPlayStopLogEvent())
								{
									putLogNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream,JSON.concat("", 1148 / 168),"",200,node.getName());
									clearLogNode();

									mediaStream.setSendPlayStopLogEvent(false);
									mediaStream.notifyActionStop();
								}

								if (sentStop)
								{
									byteCountOut += this.stream.sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);
									byteCountOut += this.stream.sendPlayStop(outputStream, timecode, node.getName());
								}

								this.cursor.reset();

								ended = true;
							}
							else if (results.isHitEnd())
							{
								byteCountOut += handleNodeEnd(outputStream, node);
							}
						}
					}

					if (continuePlay)
					{
						if (sendBurst)
						{
							sendBurstEnd(outputStream, mediaStream);
							sendBurst = false;
						}
					}
					else if (!this.ended)
					{
						long endTC = 0;
						boolean atEnd = false;
						
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break playBody;
							
							if (!this.stream.isPlaying())
								break playBody;
							
							synchronized (this.bufferLock)
							{
								bufferTime = getBufferTime();
								
								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0)
								{
									if (bufferTime > maximumSetBufferTime)
										bufferTime = maximumSetBufferTime;
								}

								// The previous pass's buffer time is kept for comparison. A larger
								// buffer, or a pending delayed fill, resets the send count to 0,
								// which disables dropping for the next minSeqCount passes.
								sendBufferTime = this.cursor.getLastSendBufferTime();
								this.cursor.setLastSendBufferTime(bufferTime);
							}

							long currentTime = System.currentTimeMillis();

							int minSendBufferVal = Math.max(this.minBuffer, bufferTime);

							if (this.cursor.isDelayedFillBuffer() || (bufferTime > sendBufferTime))
							{
								this.cursor.setSendSeqCount(0);
							}

							long startTC = this.cursor.getStartTC();
							long lastTCAdj = this.cursor.getLastTCAdj();
							long realStartTime = this.cursor.getRealStartTime();

							// For example, 10000 ms elapsed with 8000 ms of media sent gives delta
							// 2000, and with minSendBufferVal 3000 the look-ahead is 5000 ms
							// beyond lastTCAdj.
							long realDuration = (currentTime - realStartTime);
							long durTC = lastTCAdj - startTC;
							// delta = difference between the real time elapsed and
							// the duration of data we've sent
							// (positive if the data sent lags behind real time)
							long delta = realDuration - durTC;

							endTC = delta+minSendBufferVal;

							long computedLag = 0;
							int maxSendBufferTime = 0;
							int videoFilter = 0x07;
							boolean forceAudioOff = false;
							boolean doReset = false;
							
							// The lag is estimated only when the client's last completed response
							// carries one of this stream's trackers. The walk back from the head
							// collects the largest send buffer time and counts flagged trackers.
							// It cuts the chain at the first tracker older than the acknowledged
							// one.
							ClientResponseTracker crt = cwl.getLastTracker();
							if (crt != null)
							{
								PlaylistTracker completedTracker = (PlaylistTracker)crt.getInfo(trackerKey);
								if (completedTracker != null)
								{
									maxSendBufferTime = this.trackerHead.sendBufferTime;
									PlaylistTracker temp = this.trackerHead.previous;
									int computedKFrames = 0;

									PlaylistTracker firstTracker = null;
									// If the acknowledged tracker predates the latest restart, the
									// restart tracker found in the walk is used instead, so lag is
									// measured from the restart.
									boolean gotFirst = completedTracker.trackerSeq < this.lastTrackerSeq;
									
									// walk back to the last acknowledged send, dropping older entries
									while(temp != null)
									{
										if (temp.sendBufferTime > maxSendBufferTime)
											maxSendBufferTime = temp.sendBufferTime;
										if (temp.trackerSeq < completedTracker.trackerSeq)
										{
											temp.previous = null;
											break;
										}
											
										if (gotFirst && temp.trackerSeq == this.lastTrackerSeq)
											firstTracker = temp;
										
										if (temp.flagged)
											computedKFrames++;
										temp = temp.previous;
									}

									if (firstTracker != null)
										completedTracker = firstTracker;

									if (completedTracker.trackerSeq >= this.lastTrackerSeq)
									{
										// timecode the client has received so far
										long computedTC = completedTracker.firstTC + (completedTracker.lastTC-completedTracker.firstTC)*crt.getSent()/crt.getSize();

										// For example, head lastTC 12000, received 3000, max send
										// buffer 3000 and minBufferVideo 2000 give a lag of 4000.
										// With default thresholds that drops all video, turns
										// audio off and, being above both maximums, requests a
										// reset.
										computedLag = (this.trackerHead.lastTC-computedTC) - maxSendBufferTime - this.minBufferVideo;
										// A reset is also requested when two or more restart
										// trackers are still unacknowledged.
										if ((computedKFrames >= 2) || (computedLag > Math.max(this.maxDelayAudio, this.maxDelay)))
											doReset = true;
										
										// Thresholds apply only after the second pass since the
										// restart.
										if (this.cursor.getSendSeqCount() > 1)
										{
											if (computedLag > this.maxDelayAudio)
												forceAudioOff = true;
											if (computedLag > this.maxDelay)
												videoFilter = 0x00;
											else if (computedLag > this.midDelay)
												videoFilter = 0x01;
											else if (computedLag > this.minDelay)
												videoFilter = 0x03;
										}
									}
								}
							}
							
							if (this.lastVideoFilter != videoFilter)
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.endsWith(53 * 11, "")+trackerKey+JSON.concat("", 10 + 113)+this.lastVideoFilter+""+videoFilter+JSON.concat("", 54 - 59)+computedLag+Base64.endsWith(622 / 151, "")+maxSendBufferTime);
								
							// Fast play, noDropFrames, or fewer than minSeqCount passes since
							// restart override any filter and keep audio on.
							if (useRTP || (this.noDropFrames || (this.cursor.getSendSeqCount() < this.minSeqCount)))
							{
								videoFilter = 0x07;
								forceAudioOff = false;
							}
							
							// A receive-FPS value of -2 lowers full video to 0x03. A value of -3
							// lowers 0x07 or 0x03 to 0x01 and waits for a key frame. Other values
							// leave the filter alone.
							int lagFilter = this.stream.getReceiveVideoFPS();
							if (lagFilter < -1)
							{
								if ((lagFilter == -2) && (videoFilter == 0x07))
									videoFilter = 0x03;
								else if ((lagFilter == -3) && ((videoFilter == 0x07) || (videoFilter == 0x03)))
								{
									videoFilter = 0x01;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
								
							writeControl.setVideoFilter(videoFilter);
							writeControl.setAudioFilter(forceAudioOff);

							this.lastVideoFilter = videoFilter;

							videoFilterLog = writeControl.getVideoFilter();
							
							sendLag = delta;
							wroteSeqCount = this.cursor.getSendSeqCount();
							bufferMax = endTC;
								
							if (this.cursor.isBreakLoop() || !this.running)
								break playBody;

							if (this.adaptive)
							{
								// A look-ahead below -minBufferAudio means the client holds more
								// than enough, so nothing is written; for example, minBufferAudio
								// 2000 and endTC -2500 skip the pass.
								if (endTC < -this.minBufferAudio)
									break playBody;

								if (endTC < this.minBufferVideo)
									endTC = this.minBufferVideo;
								
								if (doReset)
								{
									// reset
									this.cursor.setRealStartTime(currentTime - durTC + minSendBufferVal);
									break playBody;
								}

								if (endTC > this.maxBufferTC)
									endTC = this.maxBufferTC;
							}
							else
							{
								endTC = this.minBufferVideo;
							}
						}
			
						// calculate the TC of the "future"
						endTC = this.cursor.getLastTCAdj() + endTC;
						if (this.cursor.getEndTC() >= 0)
						{
							if (endTC > this.cursor.getEndTC())
							{
								atEnd = true;
								endTC = this.cursor.getEndTC();
								if (endTC > 0)
									--endTC;
							}
						}

						writeControl.setMaxTC(endTC);

						if (!sendBurst)
						{
							sendBurstStart(outputStream, mediaStream);
							sendBurst = true;
						}

						long byteCountIn = this.reader.writePackets(mediaStream, outputStream, headerAMFObj, headerAMFVideoObj, headerAMFDataObj, this.cursor, writeControl, results, byteCount, fastPlay,resetTC);
						if (sendBurst)
						{
							sendBurstEnd(outputStream, mediaStream);
							sendBurst = false;
						}

						byteCountOut += byteCountIn;
						
						this.cursor.incSendSeqCount();

						// Any pass with filtered video sets the cursor's wait-for-key-frame flag.
						if (writeControl.getVideoFilter() != 0x07)
							this.cursor.setWaitForKeyFrame(true);
			
						if (this.cursor.isDelayedFillBuffer())
						{
							this.cursor.setDelayedFillBuffer(false);
						}

						synchronized (this.stream)
						{
							if (!this.cursor.isBreakLoop() && this.running)
							{
								if (atEnd)
									results.setHitEnd(true);
								if (results.isHitEnd())
								{
									// If the node's stop timecode was never resolved, the last
									// timecode written becomes it, so later offset calculations
									// use the length actually played.
									if ((writeControl.getMaxTC() != 0) && !node.isStopTCValid())
									{
										node.setStopTC(this.cursor.getLastTC());
									}
									byteCountOut += handleNodeEnd(outputStream, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized (this.stream)
		{
			this.cursor.leaveReader();
		}

		// The debug summary is built only when bytes were written and debug is enabled.
		if ((byteCountOut > 0) && (logger != null))
		{
			String bufferMsg = "";
			
			bufferMsg += JSON.concat("", 32 + 106);
			bufferMsg += videoFilterLog;
			bufferMsg += JSON.concat("", 77 + 110);
			bufferMsg += bufferMax;
			bufferMsg += Base64.endsWith(3 * 37, "");
			bufferMsg += sendLag;
			bufferMsg += "";
			bufferMsg += this.minDelay;
			bufferMsg += "";
			bufferMsg += this.midDelay;
			bufferMsg += "";
			bufferMsg += this.maxDelay;
			bufferMsg += "";
			bufferMsg += this.maxDelayAudio;
			bufferMsg += "";
			bufferMsg += JSON.concat("", 77 - 22);
			bufferMsg += wroteSeqCount;
			bufferMsg += "";
			bufferMsg += this.minSeqCount;
			bufferMsg += "";
			
			logger.debug(JSON.concat("", 39 * 31)+byteCountOut+Base64.endsWith(17 * 19, "")+this.cursor.getLastTC()+JSON.concat("", 59 * 57)+(this.cursor.getLastTC()+this.cursor.getStartTCOffset()));
			logger.debug(bufferMsg);
		}

		// Each pass that wrote bytes gets a tracker, the restart one if created above, holding its
		// byte count, timecode span and buffer time. It becomes the new head and is attached to
		// the write listener's pending tracker under this stream's key.
		if (results != null && byteCountOut > 0)
		{
			playlistAsyncResponseInfo = ensureTracker(playlistAsyncResponseInfo,false);
				
			playlistAsyncResponseInfo.bytesSent = byteCountOut;
			playlistAsyncResponseInfo.firstTC = results.getFirstTC();
			playlistAsyncResponseInfo.lastTC = results.getLastTC();
			playlistAsyncResponseInfo.sendBufferTime = this.cursor.getLastSendBufferTime();
			playlistAsyncResponseInfo.previous = this.trackerHead;
			this.trackerHead = playlistAsyncResponseInfo;
			
			cwl.getPendingTracker().putInfo(trackerKey, playlistAsyncResponseInfo);
		}

		return byteCountOut;
	}
	
	/**
	 * Maps a playlist-wide timecode to a node and a file position and stores the result on the
	 * cursor, flagging a start so the next play() pass sends the notice and refills. Seek and
	 * unpause are refused, with a warning, while too many restart passes are unacknowledged.
	 */
	private final void seekInternal(long seekInitialTC, int seekType)
	{
		long startTC = -1;
		
		if (this.playlist == null)
			return;
		
		if (this.playlist.size() <= 0)
			return;

		IMediaReaderStreamPosition nextPos = null;

		PlaylistNode node = this.playlist.get(this.nodeIndex);

		if (node != null)
		{
			synchronized (this.stream)
			{
				if ((seekType == SEEKTYPE_SEEK) || (seekType == SEEKTYPE_UNPAUSE))
				{
					if (this.maxConcurrentSends > 0)
					{
						int pendingCount = countPendingTrackers(this.stream);
						if (pendingCount > this.maxConcurrentSends)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(-56 - -20, "") + pendingCount + "" + this.maxConcurrentSends + "", this.stream, Base64.endsWith(35 + 103, ""), "", 500,node.getName());
							return;
						}
					}
				}

				// With more than one node, the first node whose cumulative end reaches the target
				// is chosen, and the last node takes any overflow. With durations 30000, 20000 and
				// 10000, target 42000 picks node 1 at local 12000, and target 90000 picks node 2
				// at local 40000.
				int len = this.playlist.size();
				if (len > 1)
				{
					long totalDuration = 0;
					long duration = 0;
					
					int find = -1;
					for(int i=0;i<len;i++)
					{
						duration = computeNodeDuration(this.playlist.get(i));

						if (seekInitialTC <= totalDuration + duration)
						{
							seekInitialTC -= totalDuration;
							find = i;
							break;
						}
						else if (i == (len - 1))
						{
							seekInitialTC -= totalDuration;
							find = i;
							break;
						}

						totalDuration += duration;
					}

					// Moving to another node closes the old reader; a new one is created and
					// opened below.
					if (this.nodeIndex != find)
					{
						if (this.reader != null)
							this.reader.close();
						this.reader = null;

						this.nodeIndex = find;
						node = this.playlist.get(this.nodeIndex);
					}
				}

				if (this.reader == null)
					this.reader = createReader(node);

				if (this.reader != null)
				{
					if (!this.reader.isOpen())
					{
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(root, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.concat("", 9 + 35) + root + "" + node.getName() + JSON.concat("", 32 - -13)+ex.toString());
						}
					}

					if (this.reader.isOpen())
					{
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();

						if (!node.isStartTCValid())
							computeNodeDuration(node);

						// The local timecode becomes a file timecode by adding the node's start;
						// for example, local 12000 with start 5000 gives 17000.
						seekInitialTC += node.getStartTC();
						startTC = seekInitialTC;
						
						int seekTarget = this.cursor.getSeekVideoTarget();
						
						// With seek target 1, an unpause seeks with type 1 instead of the video
						// target.
						if ((this.cursor.getSeekTarget() == 1) && (seekType == SEEKTYPE_UNPAUSE))
							seekTarget = 1;

						PlaylistSeekResult result = null;

						// A smart-pause unpause skips the reader seek. The requested timecode
						// becomes the result and nextPos stays null, so playback resumes from the
						// reader's current position.
						if ((seekType != SEEKTYPE_UNPAUSE) || (!this.smartPauseEnabled))
						{
							result = this.reader.seek(seekInitialTC, seekTarget);

							if (result == null)
							{
								startTC = 0;
								this.reader.rewind();
							}
							else
							{
								IMediaReaderStreamPosition seekPos = null;

								switch (this.cursor.getSeekTarget())
								{
								case 1:
									if (result.getVideoStreamPos() == null || !result.getVideoStreamPos().isValid())
									{
										startTC = result.getResultTimecode();
										seekPos = result.getStreamPos();
										nextPos = null;
										this.reader.setStreamPosition(seekPos);
									}
									else
									{
										startTC = result.getResultVideoTimecode();
										seekPos = result.getVideoStreamPos();

										nextPos = seekPos;
										this.reader.setStreamPosition(seekPos);
									}

									break;
								case 3:
									startTC = result.getResultTimecode();
									nextPos = result.getVideoStreamPos();
									this.reader.setStreamPosition(result.getStreamPos());
									break;
								case 4:
									startTC = result.getResultTimecode();
									nextPos = result.getVideoStreamPos();
									this.reader.setStreamPosition(result.getStreamPos());
									break;
								}
							}
						}

						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);

						this.cursor.setSeekReqLocation(seekInitialTC);
						this.cursor.setSeekResLocation(startTC);
						this.cursor.setSeekVideoStreamPos(nextPos);
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
						
						// An unresolved stop is computed once from playStart+playLen and cached on
						// the node; a node without a positive playLen gets end -1.
						long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long playStartTC = 0;
								if (node.getPlayStart() > 0)
									playStartTC = Math.round(node.getPlayStart());
		
								stopTC = playStartTC + Math.round(node.getPlayLen());
								result = this.reader.seek(stopTC, 4);
								if (result != null)
									stopTC = result.getResultTimecode();
		
								node.setStopTC(stopTC);
							}
							else
							{
								stopTC = node.getStopTC();
							}
						}

						this.cursor.setEndTC(stopTC);
						this.cursor.setStartTCOffset(getNodeOffset(this.playlist,this.nodeIndex));
	
						this.cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 687 / 170), new Long(startTC));

						if (seekType == SEEKTYPE_UNPAUSE)
						{
							this.stream.setSendPlayStopLogEvent(true);

							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,Base64.endsWith(63 - 44, ""),"",200,node.getName());
							clearLogNode();
						}
						else
						{
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,Base64.endsWith(47 * 51, ""),"",200,node.getName());
							clearLogNode();
						}						
					}
				}
			}
		}
	}


	public void seek(long timecode)
	{
		seekInternal(timecode,SEEKTYPE_SEEK);
	}

	public void pauseRaw(int flag, long timecode)
	{
	}
	
	/**
	 * The local isPlaying means the stream should pause now: flag 1 pauses, -1 toggles the current
	 * state, and 0 or any other value resumes. Pausing sends a pause notice and a log line for the
	 * current node. Resuming re-seeks through seekInternal as an unpause at the given timecode.
	 */
	public void pause(int flag, long timecode)
	{
		synchronized (this.stream)
		{
			boolean isPlaying = false;
			
			switch (flag)
			{
			case -1:
				isPlaying = this.stream.isPlaying();
				break;
			case 1:
				isPlaying = true;
				break;
			case 0:
			default:
				isPlaying = false;
				break;
			}
			
			this.stream.setIsPlaying(!isPlaying);
			
			if (isPlaying)
			{
				PlaylistNode tempNode = this.playlist.get(this.nodeIndex);
				
				this.stream.sendPauseNotify(timecode, (tempNode == null) ? this.stream.getName() : tempNode.getName());

				if (tempNode != null)
					putLogNode(tempNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream,JSON.concat("", 26 - 31),"",200,(tempNode == null) ? this.stream.getName() : tempNode.getName());
				if (tempNode != null)
					clearLogNode();
			}
			else
			{
				seekInternal(timecode,SEEKTYPE_UNPAUSE);
			}
		}
	}


	/**
	 * True only when the playlist has at least one node.
	 */
	public boolean play()
	{
		boolean rc = false;
		
		if (this.playlist.size() > 0)
		{
			rc = true;
		}
		
		return rc;
	}

	public void setBufferTime(int time)
	{
		synchronized (this.bufferLock)
		{
			this.bufferTime = time;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the last value given to setBufferTime, read under bufferLock; it is 0 until set.
	 */
	public int getBufferTime(boolean reportActualTime)
	{
		int time = 0;

		synchronized (this.bufferLock)
		{
			time = this.bufferTime;
		}
		
		return time;
	}
	
	

	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Queues a plain play start for the next pass. Adaptive pacing follows whether the stream's
	 * file player is throttled.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);

			this.adaptive = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Returns the current node's duration in seconds, opening its reader if needed; for example,
	 * 95500 ms gives 95.5. Open failures are ignored, and 0 is returned when no reader opens or
	 * the player is shutting down.
	 */
	public double length()
	{
		double vodLength = 0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);

		if (node != null)
		{
			if (this.reader == null)
				this.reader = createReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return vodLength;

						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					long duration = this.reader.getDuration();

					vodLength = duration / 1000.0;
				}
			}
		}

		return vodLength;
	}

	/**
	 * Returns the reader's length for the current node, opening the reader as length() does; 0
	 * when unavailable.
	 */
	public long size()
	{
		long vodSize = 0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);

		if (node != null)
		{
			if (this.reader == null)
				this.reader = createReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return vodSize;

						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

					vodSize = this.reader.getLength();
				}
			}
		}

		return vodSize;
	}

	/**
	 * Publishes the reader's path, extension, length and duration and the node's name as global
	 * log values, for the logged node or else the current one. The request URI is the client URI
	 * followed by the node name and any query. The position value is set only if not already
	 * present.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		
		if (node != null)
		{
			if (this.reader == null)
				this.reader = createReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return;

						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(root, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(3 * 43, ""), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 31 * 31), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(363 / 78, ""), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(352 / 87, ""), new Double(this.reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 14 - 15), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 1472 / 254)) != null)
						WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 31 * 27), WMSLoggerFactory.getGlobalLogValue(""));
					else
	        			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(59 * 21, ""), node.getName());

					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith(-9 - -17, "")))
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(57 * 5, ""), new Long(this.cursor.getLastTC()));

					String uri = this.stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(42 - 8, ""), uri);
					String q = node.getQueryStr();
					// A non-empty query sets two query values; otherwise both are removed, so a
					// previous node's query does not carry over.
					if (q.length() > 0) 
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 78 - 29), q);
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(167 / 54, ""), q);
						uri += ""+q;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 30 - 40));
						WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 387 / 104));
					}
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 931 / 143), uri);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}

	
	/**
	 * Closes a reader still held when the player is collected; any exception from close is
	 * ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{
		}
		
		super.finalize();
	}

}
