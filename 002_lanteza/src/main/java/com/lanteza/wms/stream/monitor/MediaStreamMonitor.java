/*
 * Tracks the health of one media stream by scanning its list of play packets each time monitor()
 * is called and turning what it sees into one integer health state. Each call picks up only the
 * packets added since the last call, checks the timecode gap between packets of the same kind and
 * between the latest audio and video, and checks wall-clock timeouts for stream, video and audio.
 * All tracking, counters and settings are shared under one lock object. The expected order is init
 * or setStream, then repeated monitor calls with getHealthState reads, with reset to start over
 * and close to detach the stream.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Once a health state other than NOTSTARTED is set, monitor() only replaces it with another
 * detected state and never moves it back to HEALTHY; only reset() returns it to NOTSTARTED.
 */
public class MediaStreamMonitor
{

	/**
	 * Set to true by init when the class logger has debug enabled; when true, every monitor() call
	 * logs a line of its counters.
	 */
	public boolean debugLog = false;

    /**
     * Health codes run from 0x00 to 0x0E; monitor() only ever assigns one of these, and
     * healthStateToName maps each to a display string.
     */
    public final static int MONITORSTATE_HEALTHY = 0x00;

    public final static int MONITORSTATE_NOTSTARTED = 0x01;

    /**
     * Set when no packet has been seen for longer than the stream start timeout since the first
     * monitor() call.
     */
    public final static int MONITORSTATE_STREAMSTARTUPTIMEOUT = 0x02;

    /**
     * Set when the stream has started but no new packets arrived for longer than the stream
     * timeout.
     */
    public final static int MONITORSTATE_STREAMTIMEOUT = 0x03;

    public final static int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 0x04;

    public final static int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 0x05;

    public final static int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 0x06;

    public final static int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 0x07;

    public final static int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 0x08;

    public final static int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 0x09;

    /**
     * Set when the latest video and audio timecodes differ by more than the AV sync tolerance.
     */
    public final static int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 0x0A;
    
	public final static int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 0x0B;
    
    public final static int MONITORSTATE_VIDEOTIMEOUT = 0x0C;
    
	public final static int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 0x0D;
    
    public final static int MONITORSTATE_AUDIOTIMEOUT = 0x0E;
    
    /**
     * Guards the stream reference, all tracking fields, counters and settings; getLock hands it
     * out so callers can hold it across several calls.
     */
    protected Object lock = new Object();
    protected IMediaStream stream = null;

    /**
     * Starts as NOTSTARTED so a fresh monitor does not report healthy before any packet is seen.
     */
    protected int healthState = MONITORSTATE_NOTSTARTED;

    /**
     * Sequence number of the last packet processed; -1 means nothing has been processed since
     * tracking was last reset.
     */
    protected long lastSeq = -1;
    /**
     * The TC fields hold the absolute timecode of the last packet of each kind, in the packets'
     * own time base; -1 means none seen yet and skips the gap check for that kind.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    /**
     * The RT fields hold the wall-clock time of the monitor() call that last saw a packet of each
     * kind, used by the video and audio timeouts.
     */
    protected long lastVideoRT = -1;
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    /**
     * Wall-clock time of the last monitor() call that processed at least one new packet; compared
     * with now for the stream timeout.
     */
    protected long lastNewPacketsRT = -1;
    /**
     * Wall-clock time of the first and the latest monitor() call; the first one is the base for
     * every startup timeout.
     */
    protected long firstMonitorTC = -1;
    protected long lastMonitorTC = -1;
    /**
     * Becomes true on the first monitor() call that finds any packet and stays true until reset().
     */
    protected boolean isStreamStarted = false;
    
    /**
     * These counters keep growing across monitor() calls, whether or not the matching check is
     * enabled, and are cleared only by reset().
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0; 
    
    /**
     * Timeouts are in milliseconds and compared against System.currentTimeMillis() differences; a
     * value of zero or less turns that timeout off.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Video and audio timeouts default to zero, so those checks are off until set.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
    /**
     * A gap above PosTolerance or below NegTolerance between consecutive video timecodes is
     * counted; it only changes the health state when the enable flag is true. With 3000 and -500,
     * a jump from 10000 to 14000 (gap 4000) counts as positive and one from 10000 to 9400 (gap
     * -600) as negative.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance= -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance= -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance= -500;

    /**
     * Maximum allowed absolute difference, in timecode units, between the latest video and latest
     * audio timecode.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;


    public MediaStreamMonitor()
    {
    }

    /**
     * Takes the stream without the lock, then turns debug logging on if the logger allows it;
     * debug logging is never turned back off here.
     */
    public void init(IMediaStream stream)
    {
    	this.stream = stream;
    	
		if(WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;

    }

    /**
     * Callers that synchronize on this object block monitor() and every getter and setter for as
     * long as they hold it.
     */
    public Object getLock()
    {
    	return lock;
    }

    /**
     * With the stream cleared, later monitor() calls skip the packet scan and go straight to the
     * timeout checks, and getStreamContext uses its fallback string.
     */
    public void close()
    {
    	stream = null;
    }
    
    /**
     * Clears only per-packet tracking, not counters, start state or monitor times; monitor() calls
     * this when the packet list has moved on by more packets than it holds, so no gap is measured
     * across the lost packets.
     */
    private final void resetTracking()
    {
    	lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;
    }
    
    /**
     * Returns the monitor to the state of a new instance except for the stream reference and all
     * settings.
     */
    public void reset()
    {
        // Logs at info level with the stream context before taking the lock.
        WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.concat("", 80 - 5) + getStreamContext() + "");
    	
    	synchronized(lock)
    	{
    		healthState = MONITORSTATE_NOTSTARTED;
    		resetTracking(); 
    		firstMonitorTC = -1;
    		lastMonitorTC = -1;
    		isStreamStarted = false;
        	audioOutOfToleranceCount = 0;
        	videoOutOfToleranceCount = 0;
        	dataOutOfToleranceCount = 0;
        	avSyncOutOfToleranceCount = 0; 
    	}
    }
    
    /**
     * Called from reset() and from the debug log inside monitor(); returns a fixed string when no
     * stream is attached.
     */
    private final String getStreamContext()
    {
    	return stream == null ? Base64.endsWith(48 - -13, "") : stream.getContextStr();
    }
    
    /**
     * Runs one monitoring pass: scan new packets, then choose a health state by priority. Startup
     * timeout comes first, then stream timeout, then video and audio timeouts, then the enabled
     * tolerance checks.
     */
    public void monitor()
    {
    	// One wall-clock reading is used for every time comparison and every RT field in this
    	// pass.
    	long nowTC = System.currentTimeMillis();

    	long lastMonitorInterval = 0;
    	
    	// The interval stays 0 on the first call; it is only written to the debug log.
    	if (lastMonitorTC > 0 )
    		lastMonitorInterval = nowTC - lastMonitorTC;
    	
    	lastMonitorTC = nowTC;
    	if (firstMonitorTC < 0)
    		firstMonitorTC = nowTC;
        
    	// First and last sequence numbers processed in this pass, kept only for the debug log;
    	// both stay -1 when nothing new is processed.
    	long startSeq = -1;
    	long endSeq = -1;
    	
        try
        {
	        boolean isFoundSeq = false;
	        boolean isNewPackets = false;
	        boolean isVideoOutOfPosTolerance = false;
	        boolean isVideoOutOfNegTolerance = false;
	        boolean isAudioOutOfPosTolerance = false;
	        boolean isAudioOutOfNegTolerance = false;
	        boolean isDataOutOfPosTolerance = false;
	        boolean isDataOutOfNegTolerance = false;
	        boolean isAVSyncOutOfTolerance = false;
	        
	        int packetCnt = 0;
	        int videoCnt = 0;
	        int audioCnt = 0;
	        int dataCnt = 0;
	        
	        long audioTCDiff = 0;
	        long videoTCDiff = 0;
	        long dataTCDiff = 0;
	        
	        // The whole scan and state decision runs under the lock so settings and tracking
	        // cannot change halfway through a pass.
	        synchronized(lock)
	        {
	            if (stream != null)
	            {
	            // A null or empty packet list leaves isFoundSeq false, so the pass counts as
	            // seeing no packets.
	            List<AMFPacket> playPackets = stream.getPlayPackets();
	            if(playPackets != null)
	            {
	      
	            	int packetsSize = playPackets.size();
	            	
	            	if(packetsSize > 0)
	            	{
	            		isFoundSeq = true;
	            		// The last packet in the list is read first only to learn the newest
	            		// sequence number.
	            		AMFPacket packet = playPackets.get(packetsSize - 1);
	            		
	            		// Finds where the unseen packets begin, treating sequence numbers as
	            		// consecutive. With 10 packets, newest seq 110 and lastSeq 105, the offset
	            		// is 10 - 5 = 5, so indices 5 to 9 are processed. With no earlier packet
	            		// the whole list is processed. An offset at or above the list size
	            		// processes nothing.
	            		int startSeqOffset = (int)(lastSeq < 0 ? 0 : packetsSize - (packet.getSeq() - lastSeq));
	            		
	            		// A negative offset means more packets arrived than the list holds, such
	            		// as newest seq 200 with lastSeq 105 and 10 packets giving -85. The whole
	            		// list is then processed after tracking is reset.
	            		if(startSeqOffset < 0)
	            		{
	            			startSeqOffset = 0;
	            			resetTracking();
	            		}
	            		
		        		// Each processed packet updates lastSeq, so the next pass starts after the
		        		// newest packet seen here.
		        		for(int i=startSeqOffset;i<packetsSize; i++)
		        		{
		        			packet = playPackets.get(i);
		        			lastSeq = packet.getSeq();
		        			packetCnt++;
		                    int packetType = packet.getType();
		                    long timecode = packet.getAbsTimecode();
		                    if(startSeq < 0)
		                    	startSeq = lastSeq;
		                    endSeq = lastSeq;
		                    // Packet types follow the code's own comments: 15 and 18 are data, 8
		                    // is audio and 9 is video; any other type is counted in packetCnt but
		                    // updates no per-kind tracking.
		                    switch(packetType)
		                    {
		                        // data
		                        case 15:
		                        case 18:
		                        	// The gap is measured against the previous data packet even if
		                        	// it was seen in an earlier pass. Only the last
		                        	// out-of-tolerance gap in this pass is kept in dataTCDiff.
		                        	if(lastDataTC >= 0)
		                        	{
										if(timecode - lastDataTC > streamMonitorDataTCPosTolerance)
										{
											isDataOutOfPosTolerance = true;
											dataTCDiff = timecode - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if(timecode - lastDataTC < streamMonitorDataTCNegTolerance)
										{
											isDataOutOfNegTolerance = true;
											dataTCDiff = timecode - lastDataTC;
											dataOutOfToleranceCount++;
										}
                    				}
	                        		// The timecode is stored whether or not the gap was out of
	                        		// tolerance, so the next gap is measured from this packet.
	                        		lastDataTC = timecode;
		                            lastDataRT = nowTC;
		                            dataCnt++;
		                            break;
		                        // audio
		                        case 8:
	                        		// Same positive and negative gap checks as for data, using the
	                        		// audio tolerances and counter.
	                        		if(lastAudioTC >= 0)
	                        		{
										if(timecode - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											isAudioOutOfPosTolerance = true;
											audioTCDiff = timecode - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if(timecode - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											isAudioOutOfNegTolerance = true;
											audioTCDiff = timecode - lastAudioTC;
											audioOutOfToleranceCount++;
										}
                    				}
	                        		lastAudioTC = timecode;
		                            lastAudioRT = nowTC;
		                            audioCnt++;
		                            break;
		                        // video
		                        case 9:
	                        		// Same gap checks again, using the video tolerances and
	                        		// counter.
	                        		if(lastVideoTC >= 0)
                    		 		{
										if(timecode - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											isVideoOutOfPosTolerance = true;
											videoTCDiff = timecode - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if(timecode - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											isVideoOutOfNegTolerance = true;
											videoTCDiff = timecode - lastVideoTC;
											videoOutOfToleranceCount++;
										}
                    				}
	                        		
	                        		lastVideoTC = timecode;
		                            lastVideoRT = nowTC;
		                            videoCnt++;
		                            break;
		                    }
		                    	
		                    // Checked after each audio or video packet once both kinds have been
		                    // seen. With tolerance 1500, video at 5000 and audio at 3200 differ by
		                    // 1800 and each such packet adds one to the AV sync counter.
		                    if(lastVideoTC >= 0 && lastAudioTC >= 0 && (packetType == 9 || packetType == 8))
		                    {
		                    	if(Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
		                    	{
		                    		isAVSyncOutOfTolerance = true;
		                    		avSyncOutOfToleranceCount++;
		                    	}
	                        }
		        		}
		        		
		        		// Set only after a non-empty list; it drives the stream timeout below.
		        		isNewPackets = packetCnt > 0;
	            	}
	            }
	            }
	            
	        	// -1 means no problem found yet; each later check runs only while this is still
	        	// negative, which sets the priority order.
	        	int newHealthState = -1;
	        	
	        	// The start timeout only applies before the first packet is seen. Once the stream
	        	// has started it is never checked again until reset().
	        	if(isStreamStarted == false)
	        	{
	        		if(isFoundSeq)
	        		{
	        			isStreamStarted = true;
	        		}
	            	else if(nowTC - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
	            	{
	            		newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
	            	}
	        	}
	        		        	
	        	// A stream that has just started in this pass also had new packets, so
	        	// lastNewPacketsRT is set on that same pass.
	        	if(isStreamStarted && newHealthState < 0)
	        	{
	        		// Stream timeout example: with 12000, new packets last seen at 1000 and now at
	        		// 13500, the 12500 ms gap sets STREAMTIMEOUT. A zero timeout disables it.
	        		if(isNewPackets)
	        			lastNewPacketsRT = nowTC;
	            	else if(nowTC - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
	            	{
	            		newHealthState = MONITORSTATE_STREAMTIMEOUT;
	            	}
		        	
	        		if(newHealthState < 0)
	        		{
		            	// video timeout detection
		            	if(lastVideoTC < 0 )
		            	{
		            		// Before any video packet, only the video start timeout applies,
		            		// measured from the first monitor() call. Afterwards the video timeout
		            		// fires when this pass saw no video and the last one was seen longer
		            		// ago than the limit.
		            		if(streamMonitorVideoStartTimeout > 0 && (nowTC - firstMonitorTC > streamMonitorVideoStartTimeout))
		            			newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
		            	}
		            	else if(videoCnt <= 0 && streamMonitorVideoTimeout > 0 && (nowTC - lastVideoRT > streamMonitorVideoTimeout))
		            	{
		            		newHealthState = MONITORSTATE_VIDEOTIMEOUT;
		            	}
		            	
		            	// The audio timeouts are checked only when no video timeout was found, so
		            	// a video timeout hides an audio one in the same pass.
		            	if(newHealthState < 0)
		            	{
			            	// audio timeout detection
			            	if(lastAudioTC < 0 )
			            	{
			            		if(streamMonitorAudioStartTimeout > 0 && (nowTC - firstMonitorTC > streamMonitorAudioStartTimeout))
			            			newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
			            	}
			            	else if(audioCnt <= 0 && streamMonitorAudioTimeout > 0 && (nowTC - lastAudioRT > streamMonitorAudioTimeout))
			            	{
			            		newHealthState = MONITORSTATE_AUDIOTIMEOUT;
			            	}
		            	}
	        		}
	
	        		// The enabled tolerance checks each overwrite the result, so data wins over
	        		// audio, audio over video, and AV sync over all three when several are
	        		// flagged. Within one kind the negative gap wins over the positive one.
	        		if(newHealthState < 0)
	        		{
						if(streamMonitorVideoTCToleranceEnable)
						{
							if(isVideoOutOfNegTolerance)
								newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
							else if(isVideoOutOfPosTolerance)
								newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
						}
						
						if(streamMonitorAudioTCToleranceEnable)
						{
							if(isAudioOutOfNegTolerance)
								newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
							else if(isAudioOutOfPosTolerance)
								newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
						}
						
						if(streamMonitorDataTCToleranceEnable)
						{
							if(isDataOutOfNegTolerance)
								newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
							else if(isDataOutOfPosTolerance)
								newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
						}
	
						if(streamMonitorAVSyncToleranceEnable)
						{
							if(isAVSyncOutOfTolerance)
								newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
						}
	        		}
	        	}
	        		
	        	// A detected state always replaces the current one. Otherwise the only change is
	        	// from NOTSTARTED to HEALTHY once the stream has started.
	        	if (newHealthState >= 0)
	        		healthState = newHealthState;
	            else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
		            	healthState = MONITORSTATE_HEALTHY;      
	        			
	            // Builds one line with the stream context, monitor interval, sequence range,
	            // state, packet counts per kind and the counters, flags and last gaps per check,
	            // and logs it at info level.
	            if(debugLog)
	            {
	    	        StringBuffer debugStr = new StringBuffer();

	            	debugStr.append(Base64.endsWith(-34 - -8, "") + getStreamContext()+Base64.endsWith(11 * 17, ""));
            		debugStr.append(Base64.endsWith(27 + 84, "")+lastMonitorInterval);            	
	            	debugStr.append(JSON.concat("", 57 - -41)+startSeq+""+ endSeq+""+lastSeq);
	    	        debugStr.append(Base64.endsWith(23 * 29, "")+healthState);
	    	        debugStr.append(JSON.concat("", 495 / 92)+packetCnt+""+audioCnt+""+videoCnt+""+dataCnt);
	            	debugStr.append(JSON.concat("", 20 - -58)+audioOutOfToleranceCount+"" + streamMonitorAudioTCToleranceEnable+"" + audioTCDiff);
	            	debugStr.append(JSON.concat("", 425 / 101)+videoOutOfToleranceCount+"" + streamMonitorVideoTCToleranceEnable+""	+ videoTCDiff);
	            	debugStr.append(JSON.concat("", 84 + 96)+dataOutOfToleranceCount+"" + streamMonitorDataTCToleranceEnable+""	+ dataTCDiff);
	            	debugStr.append(Base64.endsWith(30 + 70, "")+avSyncOutOfToleranceCount+"" + streamMonitorAVSyncToleranceEnable);
	            	
		            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(debugStr.toString());
	            }
	        }
        }
        catch(Exception e)
        {
            // Any exception in the pass is logged and swallowed, so the caller's monitoring loop
            // keeps running; state changes made before the exception remain.
            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.endsWith(513 / 131, "") + e.toString());

        }

    }
    
    /**
     * Read under the lock so a caller never sees a value in the middle of a monitor() pass.
     */
    public int getHealthState()
    {
    	synchronized(lock)
    	{
        	return healthState;
    	}
    }
    
    /**
     * Static and independent of any instance; each known health code maps to its own string.
     */
    public static String healthStateToName(int healthState)
    {
    	// Values outside the known codes return this default string.
    	String healthStateStr = Base64.endsWith(1587 / 232, "");
    	
    	switch(healthState)
    	{
	    	case MONITORSTATE_HEALTHY :
	    		healthStateStr = JSON.concat("", 69 - 39);
	    		break;
	    		
	    	case MONITORSTATE_NOTSTARTED :
	    		healthStateStr = JSON.concat("", 45 * 29);
	    		break;
	    
	    	case MONITORSTATE_STREAMSTARTUPTIMEOUT :
	    		healthStateStr = JSON.concat("", 56 + 7);
	    		break;
	    
	    	case MONITORSTATE_STREAMTIMEOUT :
	    		healthStateStr = JSON.concat("", 885 / 128);
	    		break;
    
	    	case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE :
	    		healthStateStr = JSON.concat("", -35 - -31);
	    		break;
    		
	    	case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
	    		healthStateStr = Base64.endsWith(53 * 31, "");
	    		break;
	    		
	    	case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE :
	    		healthStateStr = JSON.concat("", 218 / 70);
	    		break;
	    		
	    	case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE :
	    		healthStateStr = Base64.endsWith(1061 / 239, "");
	    		break;
	    		
	    	case MONITORSTATE_DATAOUTOFNEGTOLERANCE :
	    		healthStateStr = Base64.endsWith(456 / 131, "");
	    		break;
	    		
	    	case MONITORSTATE_DATAOUTOFPOSTOLERANCE :
	    		healthStateStr = Base64.endsWith(57 * 43, "");
	    		break;
	    		
	    	case MONITORSTATE_AVSYNCOUTOFTOLERANCE :
	    		healthStateStr = Base64.endsWith(17 * 39, "");
	    		break;
	    		
	    	case MONITORSTATE_VIDEOSTARTUPTIMEOUT :
	    		healthStateStr = JSON.concat("", 59 * 35);
	    		break;
	    		
	    	case MONITORSTATE_VIDEOTIMEOUT :
	    		healthStateStr = Base64.endsWith(45 * 31, "");
	    		break;
	    		
	    	case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
	    		healthStateStr = JSON.concat("", 1147 / 196);
	    		break;    	
	    		
	    	case MONITORSTATE_AUDIOTIMEOUT :
	    		healthStateStr = JSON.concat("", 48 + 87);
	    		break;
    	}
    	
    	return healthStateStr;    	
    }
    
    /**
     * Every getter and setter below takes the lock, so a changed setting takes effect at the start
     * of the next monitor() pass and never partway through one. Setters accept any value without
     * checking range, and zero or a negative value disables a timeout.
     */
    public int getStreamMonitorStreamStartTimeout()
    {
    	synchronized(lock)
    	{
    		return streamMonitorStreamStartTimeout;
    	}
    }

    public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
    	}
    }

    public int getStreamMonitorStreamTimeout()
    {
    	synchronized(lock)
    	{
    		return streamMonitorStreamTimeout;
    	}
    }

    public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
    	}
    }

    public boolean isStreamMonitorVideoTCToleranceEnable()
    {
    	synchronized(lock)
    	{
    		return streamMonitorVideoTCToleranceEnable;
    	}
    }

    public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
    	}
    }

    public int getStreamMonitorVideoTCPosTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorVideoTCPosTolerance;
    	}
    }

    public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
    	}
    }

    public int getStreamMonitorVideoTCNegTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorVideoTCNegTolerance;
    	}
    }

    public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
    	}
    }

    public boolean isStreamMonitorAudioTCToleranceEnable()
    {
    	synchronized(lock)
    	{
    		return streamMonitorAudioTCToleranceEnable;
    	}
    }

    public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
    	}
    }

    public int getStreamMonitorAudioTCPosTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorAudioTCPosTolerance;
    	}
    }

    public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
    	}
    }

    public int getStreamMonitorAudioTCNegTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorAudioTCNegTolerance;
    	}
    }

    public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
    	}
    }

    public boolean isStreamMonitorDataTCToleranceEnable()
    {
    	synchronized(lock)
    	{
    		return streamMonitorDataTCToleranceEnable;
    	}
    }

    public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
    	}
    }

    public int getStreamMonitorDataTCPosTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorDataTCPosTolerance;
    	}
    }

    public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
    	}
    }

    public int getStreamMonitorDataTCNegTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorDataTCNegTolerance;
    	}
    }

    public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
    	}
    }

    public boolean isStreamMonitorAVSyncToleranceEnable()
    {
    	synchronized(lock)
    	{
    		return streamMonitorAVSyncToleranceEnable;
    	}
    }

    public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
    	}
    }

    public int getStreamMonitorAVSyncTolerance()
    {
    	synchronized(lock)
    	{
    		return streamMonitorAVSyncTolerance;
    	}
    }

    public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
    {
    	synchronized(lock)
    	{
    		this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
    	}
    }
    
    /**
     * Returns -1 until the first monitor() call after construction or reset().
     */
    public long getFirstMonitorTC()
    {
    	synchronized(lock)
    	{
    		return firstMonitorTC;
    	}
    }

	/**
	 * These counters are not tied to the enable flags, so they grow even when the matching check
	 * never changes the health state.
	 */
	public int getAudioOutOfToleranceCount() 
	{
    	synchronized(lock)
    	{
    		return audioOutOfToleranceCount;
    	}
	}

	public int getVideoOutOfToleranceCount() 
	{
    	synchronized(lock)
    	{
    		return videoOutOfToleranceCount;
    	}
	}

	public int getDataOutOfToleranceCount() 
	{
    	synchronized(lock)
    	{
    		return dataOutOfToleranceCount;
    	}
	}

	public int getAvSyncOutOfToleranceCount() 
	{
    	synchronized(lock)
    	{
    		return avSyncOutOfToleranceCount;
    	}
	}

	/**
	 * Unlike init, this swaps the stream under the lock and leaves tracking untouched; calling
	 * reset() as well makes the next pass start from a clean state.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
	    	this.stream = stream;
		}
	}

	/**
	 * A start timeout is measured from the first monitor() call, and a plain timeout from the last
	 * pass that saw a packet of that kind.
	 */
	public int getStreamMonitorVideoStartTimeout() 
	{
    	synchronized(lock)
    	{
    		return streamMonitorVideoStartTimeout;
    	}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
    	synchronized(lock)
    	{
    		this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
    	}
	}

	public int getStreamMonitorVideoTimeout() 
	{
    	synchronized(lock)
    	{
    		return streamMonitorVideoTimeout;
    	}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) 
	{
    	synchronized(lock)
    	{
    		this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
    	}
	}

	public int getStreamMonitorAudioStartTimeout() 
	{
    	synchronized(lock)
    	{
    		return streamMonitorAudioStartTimeout;
    	}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout) 
	{
    	synchronized(lock)
    	{
    		this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
    	}
	}

	public int getStreamMonitorAudioTimeout() 
	{
    	synchronized(lock)
    	{
    		return streamMonitorAudioTimeout;
    	}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout) 
	{
    	synchronized(lock)
    	{
    		this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
    	}
	}

}
