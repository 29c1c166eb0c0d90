package com.lanteza.wms.httpstreamer.cte;

import com.lanteza.wms.httpstreamer.StreamContext;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPCTESessionService implements Runnable {
	public static final String SESSION_USES_HTTP_CTE_FLAG = "";
	final public static String CLASSNAME = "";

	final private static Class<HTTPCTESessionService> selfClass = HTTPCTESessionService.class;
	public static boolean exit = true;

	// Debug logging switch
	private static boolean debugLogging = true;

	/*
	 * Groups the CTEContextHolders of the client sessions by stream context
	 */
	private static final ConcurrentHashMap<StreamContext, PriorityBlockingQueue<CTEContextHolder>> streamHolders = new ConcurrentHashMap<StreamContext, PriorityBlockingQueue<CTEContextHolder>>();

	/*
	 * Contain all of the queues for the chunks arriving per stream context.
	 * This map will be drained as chunks are sent to clients
	 */
	private static final ConcurrentHashMap<StreamContext, LinkedBlockingQueue<ByteBuffer>> chunkQueues = new ConcurrentHashMap<StreamContext, LinkedBlockingQueue<ByteBuffer>>();

	/*
	 * Not drained, replayed to new clients before they receive live chunks
	 */
	private static final ConcurrentHashMap<StreamContext, LinkedBlockingQueue<ByteBuffer>> cachedChunkQueues = new ConcurrentHashMap<StreamContext, LinkedBlockingQueue<ByteBuffer>>();

	/*
	 * Stream contexts whose chunked transfer has ended and which wait to be cleaned up
	 */
	private static final LinkedBlockingQueue<StreamContext> pendingEndStreams = new LinkedBlockingQueue<StreamContext>();

	/*
	 * Used to look up a CTEContextHolder and StreamContext based on the IoSession object within MINA
	 */
	private static final ConcurrentHashMap<IoSession, IoSessionLookupValue> sessionLookup = new ConcurrentHashMap<IoSession, IoSessionLookupValue>();

	/*
	 * Set when there is work to process; the service thread waits on the lock while it is false. It is set under the lock together with the notify
	 */
	public static volatile boolean isActive = false;
	private static final Object lock = new Object();
	private static Thread serviceThread = null;

	static {
		if (serviceThread == null) {
			exit = false;
			serviceThread = new Thread(new HTTPCTESessionService());
			serviceThread.setDaemon(true);
			serviceThread.start();
		}
	}

	private HTTPCTESessionService() {
		super();
	}

	/*
	 * Registers a client session for a stream context that already has a chunk queue and wakes the service
	 */
	public static boolean createCTESession(StreamContext sc, CTEContextHolder cteContextHolder) {
		try {
			if (!chunkQueues.containsKey(sc)) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(-39 - 62,
						decodeKey * 3 % decodeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "");
				String scText = sc.toString();
				int decodeKey1 = LiveStreamRecorderBase$1.regionMatches();
				String middle = LiveStreamRecorderBase$1.regionMatches(37 * 17,
						decodeKey1 * 4 % decodeKey1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 65));
				String holderText = cteContextHolder.toString();
				int decodeKey2 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(prefix + scText + middle + holderText + LiveStreamRecorderBase$1.regionMatches(1489 / 234,
						decodeKey2 * 2 % decodeKey2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 70)));
				return false;
			}
			if (debugLogging) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(255 / 52,
						decodeKey * 4 % decodeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "");
				String scText = sc.toString();
				int decodeKey1 = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + scText + LiveStreamRecorderBase$1.regionMatches(35 * 57,
						decodeKey1 * 5 % decodeKey1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, "")) + cteContextHolder.toString());
			}
			addStreamHolder(sc, cteContextHolder);
			addSessionLookup(sc, cteContextHolder);
			wakeService();
			return true;
		}
		catch (HTTPCTESessionService$ParseException e) {
			return false;
		}
	}

	private static void addSessionLookup(StreamContext sc, CTEContextHolder cteContextHolder) {
		try {
			sessionLookup.put(cteContextHolder.getIoSession(), new IoSessionLookupValue(sc, cteContextHolder));
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}

	private static void addStreamHolder(StreamContext sc, CTEContextHolder holder) {
		try {
			PriorityBlockingQueue<CTEContextHolder> holders = streamHolders.get(sc);
			if (holders == null) {
				streamHolders.put(sc, new PriorityBlockingQueue<CTEContextHolder>(Arrays.asList(holder)));
			}
			else {
				holders.offer(holder);
			}
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}

	// Removes the session registered for the given IoSession
	public static boolean destroyCTESession(IoSession ioSession) {
		IoSessionLookupValue ioSessionLookupValue = sessionLookup.remove(ioSession);
		if (ioSessionLookupValue == null) {
			return false;
		}
		if (debugLogging) {
			WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
			int decodeKey = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(decodeKey * 3 % decodeKey != 0
					? LiveStreamRecorderBase$1.regionMatches(100, "")
					: "", 29 * 7);
			String scText = ioSessionLookupValue.streamContext.toString();
			int decodeKey1 = CommandInterfaceRequestEncoder$1.replace();
			logger.info(prefix + scText + CommandInterfaceRequestEncoder$1.replace(decodeKey1 * 5 % decodeKey1 != 0
					? LiveStreamRecorderBase$1.regionMatches(125, "")
					: "", 116 - 31) + ioSessionLookupValue.cteContextHolder.toString());
		}
		PriorityBlockingQueue<CTEContextHolder> holders = streamHolders.get(ioSessionLookupValue.streamContext);
		if (holders != null) {
			holders.remove(ioSessionLookupValue.cteContextHolder);
		}

		wakeService();
		return true;
	}

	/*
	 * Queues a chunk for the stream context and wakes the service
	 */
	public static boolean addChunk(StreamContext sc, ByteBuffer chunk) {
		// Create the queue for items to go to if none, or add
		LinkedBlockingQueue<ByteBuffer> chunkQueue = chunkQueues.get(sc);
		if (chunkQueue == null) {
			chunkQueue = new LinkedBlockingQueue<ByteBuffer>();
			chunkQueue.add(chunk);
			chunkQueues.put(sc, chunkQueue);
			if (debugLogging) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(39 * 13,
						decodeKey * 2 % decodeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "");
				String scText = sc.toString();
				int decodeKey1 = LiveStreamRecorderBase$1.regionMatches();
				logger.trace(prefix + scText + LiveStreamRecorderBase$1.regionMatches(-23 - -29,
						decodeKey1 * 3 % decodeKey1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "")
						+ chunkQueues.size());
			}

		}
		else {
			chunkQueue.add(chunk);
			if (debugLogging) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(15 * 7,
						decodeKey * 2 % decodeKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88));
				int size = chunkQueue.size();
				int decodeKey1 = LiveStreamRecorderBase$1.regionMatches();
				logger.trace(prefix + size + LiveStreamRecorderBase$1.regionMatches(63 * 33,
						decodeKey1 * 5 % decodeKey1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24)) + sc.toString());
			}
		}
		wakeService();
		return true;
	}

	/*
	 * Marks the stream context for cleanup once its chunks are drained
	 */
	public static void endChunkedTransferSession(StreamContext sc) {
		try {
			pendingEndStreams.add(sc);
			wakeService();
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}

	/*
	 * Marks every stream context that has cached chunks for cleanup
	 */
	public static void reset() {
		try {
			pendingEndStreams.addAll(cachedChunkQueues.keySet());
			wakeService();
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}

	private static void wakeService() {
		synchronized (lock) {
			lock.notify();
			isActive = true;
		}
	}

	// ---------------STATS/METRICS HELPER METHODS----------------

	/*
	 * Number of stream contexts that have holders
	 */
	public static int streamsCount() {
		try {
			return streamHolders.keySet().size();
		}
		catch (HTTPCTESessionService$ParseException e) {
			return 0;
		}
	}

	public static int cteSessionCount() {
		int count = 0;
		for (PriorityBlockingQueue<CTEContextHolder> pbq : streamHolders.values()) {
			count += pbq.size();
		}
		return count;
	}

	/*
	 * Number of chunks still waiting to be sent, summed over all stream contexts
	 */
	public static int chunkCount() {
		int count = 0;
		for (LinkedBlockingQueue<ByteBuffer> lbq : chunkQueues.values()) {
			count += lbq.size();
		}
		return count;
	}

	/*
	 * Number of cached chunks, summed over all stream contexts
	 */
	public static int cachedChunkCount() {
		try {
			int count = 0;
			for (LinkedBlockingQueue<ByteBuffer> lbq : cachedChunkQueues.values()) {
				count += lbq.size();
			}
			return count;
		}
		catch (HTTPCTESessionService$ParseException e) {
			return 0;
		}
	}

	// Class for holding values related to the containment of an IoSession
	private static class IoSessionLookupValue {
		protected StreamContext streamContext;
		protected CTEContextHolder cteContextHolder;

		public IoSessionLookupValue(StreamContext streamContext, CTEContextHolder cteContextHolder) {
			this.streamContext = streamContext;
			this.cteContextHolder = cteContextHolder;
		}
	}

	public static void shutdown() {
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		int decodeKey = LiveStreamRecorderBase$1.regionMatches();
		logger.info(LiveStreamRecorderBase$1.regionMatches(-63 - 22,
				decodeKey * 4 % decodeKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, "")));
		exit = true;
		wakeService();
	}

	@Override
	public void run() {
		while (!exit) {
			try {
				isActive = false;

				// Process the holders of the groupings
				streamHolders.entrySet().stream().map(e -> {
					try {
						return processStreamHolders(e);
					}
					catch (HTTPCTESessionService$ParseException e1) {
						return null;
					}
				}).reduce(false, (result, bool) -> result || bool);

				// Process the chunks
				chunkQueues.entrySet().stream().filter(e -> e.getValue().isEmpty() != true).map(e -> {
					try {
						return processChunks(e);
					}
					catch (HTTPCTESessionService$ParseException e1) {
						return null;
					}
				}).reduce(false, (result, bool) -> result || bool);

				// Cleanup
				if (!pendingEndStreams.isEmpty()) {
					cleanupEndedStreams();
				}
			}
			catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(decodeKey * 2 % decodeKey == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 72), 77 - 44) + e.toString());
			}

			try {
				awaitActivity();
			}
			catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				int decodeKey = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(decodeKey * 2 % decodeKey == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 69), 194 / 44) + e.toString());
			}
		} // while
	}

	private final void awaitActivity() throws InterruptedException {
		synchronized (lock) {
			if (!isActive) {
				lock.wait();
			}
		}
	}

	/*
	 * Replays the cached content to the holders that are not current yet and marks them current
	 */
	private final boolean processStreamHolders(Map.Entry<StreamContext, PriorityBlockingQueue<CTEContextHolder>> strHolder) {
		boolean o = false;
		PriorityBlockingQueue<CTEContextHolder> c = strHolder.getValue();
		CTEContextHolder cteContextHolder = c.peek();
		while (cteContextHolder != null && cteContextHolder.isCurrent() != true) {
			cteContextHolder = c.poll();
			o |= flushCachedContent(cteContextHolder, strHolder.getKey());
			cteContextHolder.setIsCurrent(true);
			c.offer(cteContextHolder);
		}
		return o;
	}

	/*
	 * Buffers all the cached chunks of the stream context into the cteContextHolder and flushes them
	 */
	private final boolean flushCachedContent(CTEContextHolder cteContextHolder, StreamContext sc) {
		try {
			LinkedBlockingQueue<ByteBuffer> cachedBufs = cachedChunkQueues.get(sc);
			if (cachedBufs != null && !cachedBufs.isEmpty()) {
				cachedBufs.forEach(c -> {
					try {
						cteContextHolder.bufferContent(c);
					}
					catch (HTTPCTESessionService$ParseException e) {}

				});
				cteContextHolder.flushContent();
				return true;
			}
			return false;
		}
		catch (HTTPCTESessionService$ParseException e) {
			return false;
		}
	}

	/*
	 * This cycles over the collected chunk groupings and then disseminates the byte buffers to the consumer groups
	 */
	private final boolean processChunks(Map.Entry<StreamContext, LinkedBlockingQueue<ByteBuffer>> cq) {
		LinkedBlockingQueue<ByteBuffer> chunks = cq.getValue();
		StreamContext chunkStreamContext = cq.getKey();
		ByteBuffer chunk = null;
		boolean ret = false;
		while ((chunk = chunks.poll()) != null) {
			PriorityBlockingQueue<CTEContextHolder> holders = streamHolders.get(chunkStreamContext);

			// Distribute to the current holders and cache this for later use
			if (holders != null) {
				for (CTEContextHolder cteHolder : holders) {
					if (cteHolder.isCurrent()) {
						cteHolder.write(chunk);
					}
				}
			}

			cacheChunk(chunkStreamContext, chunk);

			ret = true;
		}
		return ret;
	}

	private final void cacheChunk(StreamContext sc, ByteBuffer chunk) {
		try {
			LinkedBlockingQueue<ByteBuffer> cachedBufs = cachedChunkQueues.get(sc);
			if (cachedBufs == null) {
				cachedChunkQueues.put(sc, new LinkedBlockingQueue<ByteBuffer>(Arrays.asList(chunk)));
			}
			else {
				cachedBufs.offer(chunk);
			}
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}

	/*
	 * This cleans up the resources of the ended stream contexts once their chunks are drained and their holders are current
	 */
	private final void cleanupEndedStreams() {
		try {
			ArrayList<StreamContext> places = new ArrayList<StreamContext>();

			for (StreamContext sc : pendingEndStreams) {
				List<StreamContext> matchedSessions = new ArrayList<StreamContext>();

				// An empty segment id ends every cached stream context that matches it
				if (sc.getSegmentId().equals("")) {
					cachedChunkQueues.forEachKey(1000, key -> {
						if (key.matches(sc)) {
							matchedSessions.add(key);
						}
					});
					if (matchedSessions.isEmpty()) {
						places.add(sc);
					}
				}
				else {
					matchedSessions.add(sc);
				}

				matchedSessions.forEach(sc_i -> {

					LinkedBlockingQueue<ByteBuffer> chunks = chunkQueues.get(sc_i);
					if (chunks != null && chunks.isEmpty()) {
						boolean currentDelta = true;

						// See if current...
						PriorityBlockingQueue<CTEContextHolder> sc_iHolders = streamHolders.get(sc_i);
						if (sc_iHolders != null) {
							CTEContextHolder s;
							s = sc_iHolders.peek();
							if (s != null && s.isCurrent() != true) {
								currentDelta = false;
							}
						}

						if (currentDelta) {

							// Destroy holders when the chunks are drained
							if (sc_iHolders != null) {
								for (CTEContextHolder cteHolder : sc_iHolders) {
									WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
									int decodeKey = LiveStreamRecorderBase$1.regionMatches();
									logger.info(LiveStreamRecorderBase$1.regionMatches(-22 - 52,
											decodeKey * 5 % decodeKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, ""))
											+ cteHolder.toString());
									sessionLookup.remove(cteHolder.getIoSession());
									cteHolder.close();
								}
							}

							// Cleanup here
							streamHolders.remove(sc_i);
							cachedChunkQueues.remove(sc_i);
							chunkQueues.remove(sc_i);

							places.add(sc);
						}
					}
				});

			}
			pendingEndStreams.removeAll(places);
		}
		catch (HTTPCTESessionService$ParseException e) {
			return;
		}
	}
}
