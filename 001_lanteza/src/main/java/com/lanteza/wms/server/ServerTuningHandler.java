/*
 * Turns host hardware figures into suggested sizes for server and virtual-host thread pools,
 * connection, RTP, media-caster and host-port processors, and media-cache threads and
 * pending-request limits. It then applies either those suggestions or explicit values to the
 * objects passed in. The constructor captures a BootstrapSystemTuningInfo object, and every count
 * suggestion derives from getEffectiveCoreCount, scaled by a fixed factor and clamped to a MIN/MAX
 * pair, while the media-cache byte limits step through heap-size tiers instead. Each tune method
 * compares its configuration string with a tuning keyword, takes the suggestion on a match,
 * otherwise parses the string, and falls back to a built-in default when parsing fails. init
 * should run before the tune methods because it sets the flag that turns on their info logging.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

// Property keys, tuning keywords and log texts are decoded at run time from encoded string tables.

public class ServerTuningHandler
{		
	/**
	 * Clamp bounds for the suggested server handler and transport thread counts; the effective
	 * core count is multiplied by 60 or 40 and then held inside these limits.
	 */
	public final static int MAX_THREADS_HANDLER = 600;
	public final static int MAX_THREADS_TRANSPORT = 400;
	public final static int MIN_THREADS_HANDLER = 120; 
	public final static int MIN_THREADS_TRANSPORT = 80; 
	
	/**
	 * Bounds for the processor count of one host port; admin ports use this smaller pair and
	 * streaming ports the larger one below, chosen in tuneVHostHostPortProcessorCount.
	 */
	public final static int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public final static int MIN_HOSTPORT_ADMIN_PROCESSORS = 2; 
	
	public final static int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public final static int MIN_HOSTPORT_STREAMING_PROCESSORS = 4; 
	
	public final static int MAX_IDLEWORKERS_WORKERS = 24;
	public final static int MIN_IDLEWORKERS_WORKERS = 4; 

	public final static int MAX_NETCONNECTION_PROCESSORS = 32;
	public final static int MIN_NETCONNECTION_PROCESSORS = 6; 
	
	public final static int MAX_MEDIACASTERS_PROCESSORS = 32;
	public final static int MIN_MEDIACASTERS_PROCESSORS = 6; 
	
	public final static int MAX_RTP_INCOMING_PROCESSORS = 24;
	public final static int MIN_RTP_INCOMING_PROCESSORS = 4; 
	
	public final static int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public final static int MIN_RTP_OUTGOING_PROCESSORS = 4; 

	public final static int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public final static int MIN_MEDIACACHE_THREADS_WRITER = 4; 
	
	public final static int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public final static int MIN_MEDIACACHE_THREADS_READAHEAD = 2; 
	
	/**
	 * Byte bounds of 1000 MiB and 500 MiB for pending media-cache write requests.
	 */
	public final static long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L * 1024L * 1024L; 					
	public final static long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE =  500L * 1024L * 1024L; 					

	/**
	 * 50 MiB and 25 MiB; the lower one is also the starting value in
	 * tuneMediaCacheMaxPendingReadAheadRequestSize.
	 */
	public final static long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L * 1024L * 1024L; 					
	public final static long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L * 1024L * 1024L; 					

	/**
	 * Pending write limits in bytes, picked by heap tier: 160 MiB below the medium tier, 500 MiB
	 * up to the high tier, 1000 MiB from there on.
	 */
	public final static long LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE    = 160L * 1024L * 1024L; 					
	public final static long MEDIUM_MEDIACACHE_PENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L; 					
	public final static long HIGH_MEDIACACHE_PENDINGWRITEREQUEST_SIZE   = 1000L * 1024L * 1024L; 		

	/**
	 * Read-ahead counterparts of the write limits: 80, 250 and 500 MiB for the same three tiers.
	 */
	public final static long LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE    = 80L * 1024L * 1024L; 					
	public final static long MEDIUM_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE = 250L * 1024L * 1024L; 					
	public final static long HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE   = 500L * 1024L * 1024L; 					

	/**
	 * Heap tier boundaries in bytes; the heap figure is scaled by 1024*1024 before it is compared
	 * with them, so it is handled as megabytes.
	 */
	public final static long LOW_MEDIACACHE_MEMORY    = 1200L * 1024L * 1024L; 					
	public final static long MEDIUM_MEDIACACHE_MEMORY = 4000L * 1024L * 1024L; 					
	public final static long HIGH_MEDIACACHE_MEMORY   = 8000L * 1024L * 1024L; 					
	
	/**
	 * Megabytes of heap counted per effective core; a 2000 MB heap supports at most
	 * round(2000/500) = 4 effective cores.
	 */
	public final static long ESTIMATE_MEG_PER_CORE = 500;
	
	public final static String VAR_AUTOTUNE = "";
	
	/**
	 * Every suggestion method reads cores and heap from this object, so if it is null they all
	 * throw NullPointerException.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	/**
	 * Gates every info log in the tune methods; set only in init.
	 */
	boolean debugLog = false;
	
	public ServerTuningHandler()
	{
		// The object fetched here is the one all suggestion methods and getSystemTuningInfo use.
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}
	
	/**
	 * Reads a boolean server property, defaulting to the flag's current value, then forces the
	 * flag on whenever this class's logger has debug enabled. If the caught exception is thrown,
	 * the flag keeps whatever it held at that point and no error propagates.
	 */
	public void init(IServer server)
	{
		try
		{
			WMSProperties props = server.getProperties();
			int propertySeed = CommandInterfaceRequestEncoder$1.replace();
			debugLog = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(propertySeed * 5 % propertySeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : "", 37 - 42), debugLog);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			if (logger.isDebugEnabled())
				debugLog = true;
		}
		catch(ServerTuningHandler$NullPointerException e) {}
	}
	
	/**
	 * These lifecycle hooks have empty bodies, so calling them changes nothing in this class.
	 */
	public void tuneServerStart(IServer server) {}
	public void tuneServerStop(IServer server) {}
	
	public void tuneVHostStart(IVHost vhost) {}
	public void tuneVHostStop(IVHost vhost) {}
	
	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig) {}
	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig) {}
	
	/**
	 * Takes the smaller of the physical core count and the heap divided by ESTIMATE_MEG_PER_CORE,
	 * rounded to nearest, so a small heap limits parallelism even on many cores. Example: 16 cores
	 * with a 3000 MB heap give min(16, 6) = 6; 8 cores with a 200 MB heap give round(0.4) = 0,
	 * which is raised to 1.
	 */
	public int getEffectiveCoreCount()
	{
		int ecc = (int)Math.min(systemTuningInfo.getCores(), Math.round(systemTuningInfo.getHeapMemory() / (double)ESTIMATE_MEG_PER_CORE));
		// The floor of one makes every scaled suggestion at least its multiplier before clamping.
		if (ecc < 1)
			ecc = 1;
		return ecc;
	}
	
	/**
	 * 60 handler threads per effective core, clamped to 120..600: 1 core gives 60, raised to 120;
	 * 4 cores give 240; 12 cores give 720, cut to 600.
	 */
	public int getSuggestedServerHandlerThreadCount()
	{
		int handlerThreads = getEffectiveCoreCount() * 60;
		if (handlerThreads > MAX_THREADS_HANDLER)
			handlerThreads = MAX_THREADS_HANDLER;
		if (handlerThreads < MIN_THREADS_HANDLER)
			handlerThreads = MIN_THREADS_HANDLER;
		return handlerThreads;
	}
	
	/**
	 * Always 0; tuneVHostThreadPools writes this 0 into the vhost handler pool when the keyword is
	 * given.
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	/**
	 * 40 transport threads per effective core, clamped to 80..400; 4 cores give 160, 1 core gives
	 * 40 raised to 80.
	 */
	public int getSuggestedServerTransportThreadCount()
	{
		try
		{
			int transportThreads = getEffectiveCoreCount() * 40;
			if (transportThreads > MAX_THREADS_TRANSPORT)
				transportThreads = MAX_THREADS_TRANSPORT;
			if (transportThreads < MIN_THREADS_TRANSPORT)
				transportThreads = MIN_THREADS_TRANSPORT;
			return transportThreads;
		}
		catch(ServerTuningHandler$NullPointerException e) {}
		
		// Reached only if the caught exception is thrown inside the try.
		return 0;
	}
	
	/**
	 * Always 0, and the keyword path in tuneVHostThreadPools passes it to the vhost transport
	 * pool.
	 */
	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}
	
	/**
	 * Two per effective core (shift left by one), clamped to 4..24; 6 cores give 12, 1 core gives
	 * 2 raised to 4.
	 */
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		int processors = getEffectiveCoreCount() << 1;
		if (processors > MAX_HOSTPORT_STREAMING_PROCESSORS)
			processors = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (processors < MIN_HOSTPORT_STREAMING_PROCESSORS)
			processors = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return processors;
	}
	
	/**
	 * One per effective core, clamped to 2..4, so an admin port never gets more than four
	 * processors from the suggestion.
	 */
	public int getSuggestedHostPortAdminProcessorCount()
	{
		int processors = getEffectiveCoreCount() * 1;
		if (processors > MAX_HOSTPORT_ADMIN_PROCESSORS)
			processors = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (processors < MIN_HOSTPORT_ADMIN_PROCESSORS)
			processors = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return processors;
	}
	
	/**
	 * Twice the effective core count, clamped to 4..24; 16 cores give 32, cut to 24.
	 */
	public int getSuggestedIdleWorkerCount()
	{
		int processors = getEffectiveCoreCount() << 1;
		if (processors > MAX_IDLEWORKERS_WORKERS)
			processors = MAX_IDLEWORKERS_WORKERS;
		if (processors < MIN_IDLEWORKERS_WORKERS)
			processors = MIN_IDLEWORKERS_WORKERS;
		return processors;
	}
	
	/**
	 * Four per effective core (shift left by two), clamped to 6..32; 1 core gives 4 raised to 6, 5
	 * cores give 20.
	 */
	public int getSuggestedNetConnectionProcessorCount()
	{
		int processors = getEffectiveCoreCount() << 2;
		if (processors > MAX_NETCONNECTION_PROCESSORS)
			processors = MAX_NETCONNECTION_PROCESSORS;
		if (processors < MIN_NETCONNECTION_PROCESSORS)
			processors = MIN_NETCONNECTION_PROCESSORS;
		return processors;
	}
	
	/**
	 * Same scale and bounds as the net-connection count: four per effective core within 6..32.
	 */
	public int getSuggestedMediaCasterProcessorCount()
	{
		int processors = getEffectiveCoreCount() << 2;
		if (processors > MAX_MEDIACASTERS_PROCESSORS)
			processors = MAX_MEDIACASTERS_PROCESSORS;
		if (processors < MIN_MEDIACASTERS_PROCESSORS)
			processors = MIN_MEDIACASTERS_PROCESSORS;
		return processors;
	}
	
	/**
	 * Twice the effective core count within 4..24; used for both the unicast and the multicast
	 * incoming RTP processors.
	 */
	public int getSuggestedRTPIncomingCount()
	{
		int processors = getEffectiveCoreCount() << 1;
		if (processors > MAX_RTP_INCOMING_PROCESSORS)
			processors = MAX_RTP_INCOMING_PROCESSORS;
		if (processors < MIN_RTP_INCOMING_PROCESSORS)
			processors = MIN_RTP_INCOMING_PROCESSORS;
		return processors;
	}	
	
	/**
	 * Same rule for the outgoing side, shared by unicast and multicast.
	 */
	public int getSuggestedRTPOutgoingCount()
	{
		int processors = getEffectiveCoreCount() << 1;
		if (processors > MAX_RTP_OUTGOING_PROCESSORS)
			processors = MAX_RTP_OUTGOING_PROCESSORS;
		if (processors < MIN_RTP_OUTGOING_PROCESSORS)
			processors = MIN_RTP_OUTGOING_PROCESSORS;
		return processors;
	}		
	
	/**
	 * Twice the effective core count within 4..24; 3 cores give 6.
	 */
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int processors = getEffectiveCoreCount() << 1;
		if (processors > MAX_MEDIACACHE_THREADS_WRITER)
			processors = MAX_MEDIACACHE_THREADS_WRITER;
		if (processors < MIN_MEDIACACHE_THREADS_WRITER)
			processors = MIN_MEDIACACHE_THREADS_WRITER;
		return processors;
	}			
	
	/**
	 * One thread per effective core within 2..12; the trailing 0 is returned only if the caught
	 * exception is thrown inside the try.
	 */
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		try
		{
			int processors = getEffectiveCoreCount() * 1;
			if (processors > MAX_MEDIACACHE_THREADS_READAHEAD)
				processors = MAX_MEDIACACHE_THREADS_READAHEAD;
			if (processors < MIN_MEDIACACHE_THREADS_READAHEAD)
				processors = MIN_MEDIACACHE_THREADS_READAHEAD;
			return processors;
		}
		catch(ServerTuningHandler$NullPointerException e) {}
		
		return 0;
	}			
	
	/**
	 * Converts the heap figure from megabytes to bytes and picks a pending write limit by tier:
	 * under 4000 MiB gives 160 MiB, 4000 to under 8000 MiB gives 500 MiB, 8000 MiB or more gives
	 * 1000 MiB. Example: a 6000 MB heap is 6000*1024*1024 bytes, inside the middle tier, so 500
	 * MiB is returned.
	 */
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long maxpending = 0;
		// The long literals keep the multiplication in 64-bit arithmetic, so large heap figures do
		// not overflow int.
		long mem = systemTuningInfo.getHeapMemory()*1024L*1024L;
		
		if (mem < LOW_MEDIACACHE_MEMORY)
		{
			maxpending = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		}
		else if (mem >= LOW_MEDIACACHE_MEMORY && mem < MEDIUM_MEDIACACHE_MEMORY )
		{
			maxpending = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		}
		else if (mem >= MEDIUM_MEDIACACHE_MEMORY && mem < HIGH_MEDIACACHE_MEMORY )
		{
			maxpending = MEDIUM_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		}
		else if (mem >= HIGH_MEDIACACHE_MEMORY )
		{
			maxpending = HIGH_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		}
		else if (maxpending > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxpending = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE; 			
		else if (maxpending < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxpending = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE; 			
		
		// Final floor, so the result is never below 160 MiB.
		if (maxpending < LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE)
			maxpending = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;

		return maxpending;
	}
	
	/**
	 * Same tiers as the write limit, returning 80, 250 or 500 MiB of read-ahead; a 10000 MB heap
	 * lands in the top tier and gets 500 MiB, a 2000 MB heap gets 80 MiB.
	 */
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		long maxpending = 0;
		long mem = systemTuningInfo.getHeapMemory()*1024L*1024L;

		if (mem < LOW_MEDIACACHE_MEMORY)
		{
			maxpending = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		}
		else if (mem >= LOW_MEDIACACHE_MEMORY && mem < MEDIUM_MEDIACACHE_MEMORY )
		{
			maxpending = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		}
		else if (mem >= MEDIUM_MEDIACACHE_MEMORY && mem < HIGH_MEDIACACHE_MEMORY )
		{
			maxpending = MEDIUM_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		}
		else if (mem >= HIGH_MEDIACACHE_MEMORY )
		{
			maxpending = HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		}
		else if (maxpending > HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			maxpending = HIGH_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;
		else if (maxpending < LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			maxpending = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;

		// Final floor, so the result is never below 80 MiB.
		if (maxpending < LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE)
			maxpending = LOW_MEDIACACHE_PENDINGREADAHEADREQUEST_SIZE;

		return maxpending;
	}	
	
	/**
	 * Returns the object captured by the constructor, not a fresh lookup.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}

	/**
	 * Resolves the server's core transport and handler pool sizes from two configuration strings.
	 * The keyword selects the suggested count, an integer string sets the size directly without
	 * clamping, and anything else leaves the starting value. Both results are written back to the
	 * server at the end, even when neither string changed anything.
	 */
	public void tuneServerThreadPools(IServer server, String coreTransportPoolSize, String coreHandlerPoolSize)
	{
		// The transport pool's starting value is read from the server, so an unusable string
		// writes the same size back.
		int coreTransportTP = server.getCoreTransportPoolSize();
		int coreHandlerTP = server.getCoreTransportPoolSize();
	
		boolean useEffective = false;
		
		int transportSeed = LiveStreamRecorderBase$1.regionMatches();
		// The keyword is the receiver of equals, so a null input is never a match and falls
		// through to parsing.
		if (LiveStreamRecorderBase$1.regionMatches(33 * 25, transportSeed * 3 % transportSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76)).equals(coreTransportPoolSize))
		{
			coreTransportTP = getSuggestedServerTransportThreadCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				// parseInt rejects null and non-numeric text with NumberFormatException, which the
				// empty catch swallows, leaving coreTransportTP unchanged; negative or zero
				// numbers pass through as given.
				tmp = Integer.parseInt(coreTransportPoolSize);
				coreTransportTP = tmp;
			}
			catch(Exception e) {}
		}
		
		int handlerKeyIndex = 354 / 69;
		int handlerSeed = LiveStreamRecorderBase$1.regionMatches();
		// Same keyword-or-integer choice for the handler pool, using the server handler
		// suggestion.
		if (LiveStreamRecorderBase$1.regionMatches(handlerKeyIndex, handlerSeed * 5 % handlerSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(115, "")).equals(coreHandlerPoolSize))
		{
			coreHandlerTP = getSuggestedServerHandlerThreadCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(coreHandlerPoolSize);
				coreHandlerTP = tmp;
			}
			catch(Exception e) {}
		}
		
		// Logs the chosen handler size followed by the transport size.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixSeed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(125 - 8, logPrefixSeed * 2 % logPrefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(54, ""));
			int logMiddleSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(logPrefix + coreHandlerTP + LiveStreamRecorderBase$1.regionMatches(57 - 39, logMiddleSeed * 2 % logMiddleSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, "")) + coreTransportTP);
		}
		
		server.setCoreTransportPoolSize(coreTransportTP);
		server.setCoreHandlerPoolSize(coreHandlerTP);
	}
	
	/**
	 * Same resolution as tuneServerThreadPools, but for a virtual host: the keyword path uses the
	 * vhost suggestion methods, which return 0, and the results are written to the vhost.
	 */
	public void tuneVHostThreadPools(IVHost vhost, String coreTransportPoolSize, String coreHandlerPoolSize)
	{
		int coreTransportTP = vhost.getCoreTransportPoolSize();
		int coreHandlerTP = vhost.getCoreTransportPoolSize();
	
		boolean useEffective = false;
		
		int transportKeyIndex = 1309 / 190;
		int transportSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(transportKeyIndex, transportSeed * 4 % transportSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56)).equals(coreTransportPoolSize))
		{
			coreTransportTP = getSuggestedVHostTransportThreadCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(coreTransportPoolSize);
				coreTransportTP = tmp;
			}
			catch(Exception e) {}
		}
		
		int handlerSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(29 * 63, handlerSeed * 3 % handlerSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 8) : "").equals(coreHandlerPoolSize))
		{
			coreHandlerTP = getSuggestedVHostHandlerThreadCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(coreHandlerPoolSize);
				coreHandlerTP = tmp;
			}
			catch(Exception e) {}
		}
		
		// Logs the vhost name with the chosen handler and transport sizes.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixIndex = 583 / 168;
			int logPrefixSeed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(logPrefixIndex, logPrefixSeed * 5 % logPrefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""));
			String name = vhost.getName();
			int logMiddleSeed = LiveStreamRecorderBase$1.regionMatches();
			String logMiddle = LiveStreamRecorderBase$1.regionMatches(28 - -60, logMiddleSeed * 5 % logMiddleSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, ""));
			int logSuffixIndex = 576 / 154;
			int logSuffixSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(logPrefix + name + logMiddle + coreHandlerTP + LiveStreamRecorderBase$1.regionMatches(logSuffixIndex, logSuffixSeed * 5 % logSuffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : "") + coreTransportTP);
		}
		
		vhost.setCoreTransportPoolSize(coreTransportTP);
		vhost.setCoreHandlerPoolSize(coreHandlerTP);
	}
	
	/**
	 * Resolves four RTP processor counts for a vhost's UDP transport manager, each starting at 4.
	 * Incoming strings share getSuggestedRTPIncomingCount and outgoing strings share
	 * getSuggestedRTPOutgoingCount, so the keyword gives unicast and multicast the same count on
	 * each side. Each string is resolved on its own, so a bad string keeps 4 only for its own
	 * count.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingCountStr, String unicastOutgoingCountStr, String multicastIncomingCountStr, String multicastOutgoingCountStr)
	{
		int unicastIncomingCount = 4;
		int unicastOutgoingCount = 4;
		int multicastIncomingCount = 4;
		int multicastOutgoingCount = 4;
		boolean useEffective = false;
		
		int unicastIncomingSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(unicastIncomingSeed * 3 % unicastIncomingSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 682 / 154).equals(unicastIncomingCountStr))
		{
			unicastIncomingCount = getSuggestedRTPIncomingCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(unicastIncomingCountStr);
				unicastIncomingCount = tmp;
			}
			catch(Exception e) {}
		}
		
		int multicastIncomingSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(multicastIncomingSeed * 4 % multicastIncomingSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 27 * 31).equals(multicastIncomingCountStr))
		{
			multicastIncomingCount = getSuggestedRTPIncomingCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(multicastIncomingCountStr);
				multicastIncomingCount = tmp;
			}
			catch(Exception e) {}
		}

		int unicastOutgoingSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(unicastOutgoingSeed * 3 % unicastOutgoingSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""), 18 + 125).equals(unicastOutgoingCountStr))
		{
			unicastOutgoingCount = getSuggestedRTPOutgoingCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(unicastOutgoingCountStr);
				unicastOutgoingCount = tmp;
			}
			catch(Exception e) {}
		}
		
		int multicastOutgoingSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(multicastOutgoingSeed * 5 % multicastOutgoingSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 5 * 37).equals(multicastOutgoingCountStr))
		{
			multicastOutgoingCount = getSuggestedRTPOutgoingCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(multicastOutgoingCountStr);
				multicastOutgoingCount = tmp;
			}
			catch(Exception e) {}
		}
		
		// Logs the vhost name, then the unicast incoming and outgoing counts, then the multicast
		// pair.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixSeed = CommandInterfaceRequestEncoder$1.replace();
			String logPrefix = CommandInterfaceRequestEncoder$1.replace(logPrefixSeed * 5 % logPrefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", -50 - -58);
			String name = vhost.getName();
			int logMiddleSeed = CommandInterfaceRequestEncoder$1.replace();
			String logMiddle = CommandInterfaceRequestEncoder$1.replace(logMiddleSeed * 4 % logMiddleSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30), 55 + 25);
			int logSuffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(logPrefix + name + logMiddle + unicastIncomingCount + "" + unicastOutgoingCount + CommandInterfaceRequestEncoder$1.replace(logSuffixSeed * 2 % logSuffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "", -43 - -32) + multicastIncomingCount + "" + multicastOutgoingCount);
		}
		
		// All four counts are set on the manager even when every input was unusable, in which case
		// each becomes 4.
		UDPTransportManager transportMgr = vhost.getUDPTransportManager();
		transportMgr.setUnicastIncomingProcessorCount(unicastIncomingCount);
		transportMgr.setUnicastOutgoingProcessorCount(unicastOutgoingCount);
		transportMgr.setMulticastIncomingProcessorCount(multicastIncomingCount);
		transportMgr.setMulticastOutgoingProcessorCount(multicastOutgoingCount);
	}

	/**
	 * Starts at 32 processors; the keyword gives four per effective core within 6..32, an integer
	 * string sets the count directly, and anything else keeps 32.
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String processorCountStr)
	{
		int processorCount = 32;
		boolean useEffective = false;
		
		int keywordSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(keywordSeed * 3 % keywordSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 45 * 23).equals(processorCountStr))
		{
			processorCount = getSuggestedMediaCasterProcessorCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(processorCountStr);
				processorCount = tmp;
			}
			catch(Exception e) {}
		}

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixSeed = CommandInterfaceRequestEncoder$1.replace();
			String logPrefix = CommandInterfaceRequestEncoder$1.replace(logPrefixSeed * 4 % logPrefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""), 526 / 78);
			String name = vhost.getName();
			int logSuffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(logPrefix + name + CommandInterfaceRequestEncoder$1.replace(logSuffixSeed * 5 % logSuffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : "", -56 - -9) + processorCount);
		}
		
		// The result goes to the vhost's media-caster settings object rather than to the vhost
		// itself.
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(processorCount);
	}
	
	/**
	 * Starts at 4; the keyword gives the net-connection suggestion of four per effective core
	 * within 6..32, so the keyword never yields fewer than 6 while the fallback is 4.
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String processorCountStr)
	{
		int processorCount = 4;
		boolean useEffective = false;
		
		int keywordSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(keywordSeed * 5 % keywordSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "", 508 / 156).equals(processorCountStr))
		{
			processorCount = getSuggestedNetConnectionProcessorCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(processorCountStr);
				processorCount = tmp;
			}
			catch(Exception e) {}
		}

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixSeed = CommandInterfaceRequestEncoder$1.replace();
			String logPrefix = CommandInterfaceRequestEncoder$1.replace(logPrefixSeed * 4 % logPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 31), 17 * 15);
			String name = vhost.getName();
			int logSuffixSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(logPrefix + name + CommandInterfaceRequestEncoder$1.replace(logSuffixSeed * 3 % logSuffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : "", 55 * 43) + processorCount);
		}
		
		vhost.setNetConnectionProcessorCount(processorCount);
	}
	
	/**
	 * Starts at 4; the keyword gives twice the effective core count within 4..24, and an integer
	 * string is used as given.
	 */
	public void tuneVHostIdleWorkerCount(IVHost vhost, String processorCountStr)
	{
		int processorCount = 4;
		boolean useEffective = false;
		
		int keywordSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(98 - 58, keywordSeed * 5 % keywordSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32)).equals(processorCountStr))
		{
			processorCount = getSuggestedIdleWorkerCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(processorCountStr);
				processorCount = tmp;
			}
			catch(Exception e) {}
		}

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixIndex = 753 / 143;
			int logPrefixSeed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(logPrefixIndex, logPrefixSeed * 5 % logPrefixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "");
			String name = vhost.getName();
			int logSuffixSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(logPrefix + name + LiveStreamRecorderBase$1.regionMatches(29 + 45, logSuffixSeed * 5 % logSuffixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "") + processorCount);
		}
		
		vhost.setIdleWorkerCount(processorCount);
	}
	
	/**
	 * Resolves one host port's processor count. The keyword picks the admin or streaming
	 * suggestion from hostPort.isAdmin(); with 8 effective cores that is 4 for an admin port and
	 * 16 for a streaming port. hostPort is dereferenced on every path, while vhost is read only
	 * for the log line.
	 */
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String processorCountStr)
	{
		// Fallback kept when the string is neither the keyword nor an integer.
		int processorCount = 4;
		boolean useEffective = false;
		
		int keywordSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(5 + 51, keywordSeed * 3 % keywordSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54)).equals(processorCountStr))
		{
			processorCount = (hostPort.isAdmin()?getSuggestedHostPortAdminProcessorCount():getSuggestedHostPortStreamingProcessorCount());
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(processorCountStr);
				processorCount = tmp;
			}
			catch(Exception e) {}
		}

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logPrefixIndex = 430 / 140;
			int logPrefixSeed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(logPrefixIndex, logPrefixSeed * 5 % logPrefixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98));
			// A null vhost is tolerated here, because this log text is its only use in the method.
			String vhostName = vhost!=null?""+vhost.getName()+"":"";
			String addressStr = hostPort.getAddressStr();
			int port = hostPort.getPort();
			int logSuffixSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(logPrefix + vhostName + "" + addressStr + "" + port + LiveStreamRecorderBase$1.regionMatches(56 + 91, logSuffixSeed * 3 % logSuffixSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(57, "") : "") + processorCount);
		}
		
		hostPort.setProcessorCount(processorCount);
	}
	
	/**
	 * Converts a size string with an optional unit suffix into bytes. The lower-cased text is
	 * checked for suffixes; each match strips one trailing character and trims, and a unit suffix
	 * sets a multiplier of 1024, 1024², 1024³ or 1024⁴. The remaining digits are parsed as a long
	 * and multiplied. Any exception, including one from a null argument or non-numeric text, is
	 * swallowed and 0 is returned.
	 */
	private final long parseByteSize(String byteSizeStr)
	{
		long multiplier = 1;
		long result = 0;
		
		try
		{
			// Locale.ENGLISH keeps the lower-casing independent of the default locale, avoiding
			// locale-specific case mappings such as the Turkish dotless i.
			String tmp = byteSizeStr.toLowerCase(Locale.ENGLISH);
			
			if (tmp.endsWith(""))
			{
				byteSizeStr = byteSizeStr.substring(0,byteSizeStr.length()-1).trim();
				tmp = byteSizeStr.toLowerCase();
			}
			
			if (tmp.endsWith(""))
			{
				// Only the first matching branch of this chain runs, so a single multiplier is
				// applied per string.
				multiplier = 1024L;
				byteSizeStr = byteSizeStr.substring(0,byteSizeStr.length()-1).trim();
			}
			else if (tmp.endsWith(""))
			{
				multiplier = 1024L*1024L;
				byteSizeStr = byteSizeStr.substring(0,byteSizeStr.length()-1).trim();
			}
			else if (tmp.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L;
				byteSizeStr = byteSizeStr.substring(0,byteSizeStr.length()-1).trim();
			}
			else if (tmp.endsWith(""))
			{
				multiplier = 1024L*1024L*1024L*1024L;
				byteSizeStr = byteSizeStr.substring(0,byteSizeStr.length()-1).trim();
			}

			result = Long.parseLong(byteSizeStr) * multiplier;
		}
		catch(Exception e) {}
		
		return result;
	}

	/**
	 * Resolves the pending write request limit in bytes: the keyword uses the heap-tier
	 * suggestion, otherwise the string goes through parseByteSize. Because parseByteSize returns 0
	 * instead of throwing, an unreadable or null string stores 0 rather than the 160 MiB starting
	 * value, and the catch here never sees parse errors.
	 */
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String cacheWriterMaxPendingRequestsStr)
	{
		long cacheWriterMaxPendingRequests = LOW_MEDIACACHE_PENDINGWRITEREQUEST_SIZE;
		boolean useEffective = false;
		
		int keywordSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(keywordSeed * 5 % keywordSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 198 / 46).equals(cacheWriterMaxPendingRequestsStr))
		{
			cacheWriterMaxPendingRequests = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			useEffective = true;
		}
		else
		{
			long tmp = 0;
			try
			{
				tmp = parseByteSize(cacheWriterMaxPendingRequestsStr);
				cacheWriterMaxPendingRequests = tmp;
			}
			catch(Exception e) {}
		}

		// Logs the chosen byte count.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(CommandInterfaceRequestEncoder$1.replace(logSeed * 2 % logSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18), 11 - 3) + cacheWriterMaxPendingRequests);
		}
		
		mediaCacheConfig.setMaxPendingWriteRequestSize(cacheWriterMaxPendingRequests);
	}
	
	/**
	 * Same resolution as the write limit, using the read-ahead tiers; the 25 MiB starting value is
	 * likewise replaced by 0 when the string cannot be read.
	 */
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String cacheReadAheadMaxPendingRequestsStr)
	{
		long cacheReadAheadMaxPendingRequests = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
				
		boolean useEffective = false;
		
		int keywordSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(62 + 78, keywordSeed * 5 % keywordSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26)).equals(cacheReadAheadMaxPendingRequestsStr))
		{
			cacheReadAheadMaxPendingRequests = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			useEffective = true;
		}
		else
		{
			long tmp = 0;
			try
			{
				tmp = parseByteSize(cacheReadAheadMaxPendingRequestsStr);
				cacheReadAheadMaxPendingRequests = tmp;
			}
			catch(Exception e) {}
		}
		
		// Logs the chosen read-ahead byte count.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(LiveStreamRecorderBase$1.regionMatches(-18 - 62, logSeed * 5 % logSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19)) + cacheReadAheadMaxPendingRequests);
		}
		
		mediaCacheConfig.setMaxPendingReadAheadRequestSize(cacheReadAheadMaxPendingRequests);
	}	
	
	/**
	 * Starts at 4 writer threads; the keyword gives twice the effective core count within 4..24,
	 * and a non-integer string keeps 4.
	 */
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String cacheWriterPoolSizeStr)
	{
		int cacheWriterPoolSize = 4;
		boolean useEffective = false;
		
		int keywordSeed = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(keywordSeed * 3 % keywordSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "", -6 - -46).equals(cacheWriterPoolSizeStr))
		{
			cacheWriterPoolSize = getSuggestedMediaCacheThreadsWriterCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(cacheWriterPoolSizeStr);
				cacheWriterPoolSize = tmp;
			}
			catch(Exception e) {}
		}

		// Logs the chosen writer pool size.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(CommandInterfaceRequestEncoder$1.replace(logSeed * 4 % logSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : "", 41 - 31) + cacheWriterPoolSize);
		}
		
		mediaCacheConfig.setCacheWriterPoolSize(cacheWriterPoolSize);
	}
	
	/**
	 * Starts at 2 read-ahead threads; the keyword gives one per effective core within 2..12, and a
	 * non-integer string keeps 2.
	 */
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String cacheReadAheadPoolSizeStr)
	{
		int cacheReadAheadPoolSize = 2;
		boolean useEffective = false;
		
		int keywordSeed = LiveStreamRecorderBase$1.regionMatches();
		if (LiveStreamRecorderBase$1.regionMatches(-13 - 16, keywordSeed * 4 % keywordSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, "")).equals(cacheReadAheadPoolSizeStr))
		{
			cacheReadAheadPoolSize = getSuggestedMediaCacheThreadsReadAheadCount();
			useEffective = true;
		}
		else
		{
			int tmp = 0;
			try
			{
				tmp = Integer.parseInt(cacheReadAheadPoolSizeStr);
				cacheReadAheadPoolSize = tmp;
			}
			catch(Exception e) {}
		}

		// Logs the chosen read-ahead pool size before it is stored in the cache configuration.
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerTuningHandler.class);
			int logSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(LiveStreamRecorderBase$1.regionMatches(61 * 5, logSeed * 5 % logSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : "") + cacheReadAheadPoolSize);
		}
		
		mediaCacheConfig.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
	}

}
