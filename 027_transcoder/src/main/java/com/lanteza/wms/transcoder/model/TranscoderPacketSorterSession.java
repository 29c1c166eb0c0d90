/*
 * Buffers audio, video and data packets per stream name and releases them in packet timecode order
 * once they have aged past a buffer window. Producers first record each packet timecode with the
 * current wall-clock time through the add…SubmitTimecode methods. The matching add…Packet method
 * later looks up the nearest recorded timecode to stamp the packet's submitTimecode, then appends
 * the packet to its stream's list under lock. The thread's run loop calls flush every
 * flushInterval milliseconds, and flush moves eligible packets out under lock, then sends them
 * outside it. shutdown ends the loop after the current step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
    /**
     * Ties one packet list to its stream and a numeric kind, so flush can treat the lists of all
     * streams as one flat set. items is the stream's live list, not a copy, so removals through it
     * empty the real buffer.
     */
    class SorterListHolder
    {
        LinkedList<TranscoderPacketSorterHolder> items = null;
        SorterStream stream = null;
        int kind = 0;

        public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> items)
        {
            this.stream = stream;
            this.kind = kind;
            this.items = items;
        }
    }

    /**
     * Pairs a packet that flush has taken out with the list it came from, so the release order can
     * be kept until sending.
     */
    class SorterItemHolder
    {
        SorterListHolder listHolder = null;
        TranscoderPacketSorterHolder item = null;

        public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder item)
        {
            this.listHolder = listHolder;
            this.item = item;
        }
    }

    /**
     * Holds the packet queues for one stream name. Each list stays null until the first packet of
     * that kind arrives, and flush skips null lists.
     */
    class SorterStream
    {
        LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
        LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
        LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
        String streamName = null;

        SorterStream(String streamName)
        {
            this.streamName = streamName;
        }

        @Override
        public SorterStream clone()
        {
            // Builds new list objects that hold the same packet references, so removing from the
            // copy leaves the original queues intact.
            SorterStream stream = new SorterStream(this.streamName);

            if (this.audioPackets != null)
            {
                stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
                stream.audioPackets.addAll(this.audioPackets);
            }
            if (this.videoPackets != null)
            {
                stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
                stream.videoPackets.addAll(this.videoPackets);
            }
            if (this.dataPackets != null)
            {
                stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
                stream.dataPackets.addAll(this.dataPackets);
            }
            return stream;
        }

    }

    // Maps packet timecodes to the wall clock time they were submitted at
    class SorterTimecodeMap
    {
        /**
         * Packet timecodes in insertion order, used as a FIFO to evict the oldest entry once the
         * map grows past timcodeMapCount.
         */
        List<Long> submitTimecodes = new ArrayList<Long>();
        /**
         * Maps each packet timecode to the wall-clock time it was recorded at; it is kept sorted
         * so the nearest lookup can use headMap and tailMap.
         */
        SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
        /**
         * Guards both collections and is separate for each map, so the three maps and the session
         * lock never block one another.
         */
        Object monitor = new Object();
        boolean debug = false;

        final void addTimecode(long packetTimecode)
        {
            long submitTimecode = System.currentTimeMillis();

            Long submitTimecodeLong = new Long(submitTimecode);
            Long packetTimecodeLong = new Long(packetTimecode);

            if (debug)
                System.out.println(Base64.endsWith(-45 - 17, "") + packetTimecodeLong.longValue() + JSON.concat("", 19 * 63) + submitTimecodeLong.longValue());

            synchronized(monitor)
            {
                // A repeated packet timecode overwrites its map entry but adds a second list
                // entry. When the older list entry is evicted, it removes the shared key, so the
                // newer time is dropped at the same moment.
                submitTimecodes.add(packetTimecodeLong);
                timecodeMap.put(packetTimecodeLong, submitTimecodeLong);

                // timcodeMapCount is read from the enclosing session; with the default 500, the
                // 501st distinct timecode evicts the first one recorded.
                while(timecodeMap.size() > timcodeMapCount)
                {
                    Long firtsTimecode = submitTimecodes.remove(0);
                    timecodeMap.remove(firtsTimecode);
                }
            }
        }

        /**
         * Returns the wall-clock time recorded for the exact packet timecode, or else for the
         * closest recorded one, or -1 when the map is empty.
         */
        final long nearestTimecode(long packetTimecode)
        {
            long nearestTimecode = -1;

            Long foundTimecode = null;

            Long packetTimecodeLong = new Long(packetTimecode);
            synchronized(monitor)
            {
                foundTimecode = timecodeMap.get(packetTimecodeLong);
                if (foundTimecode == null)
            	{
                    if (timecodeMap.size() > 0)
                    {
                        // tailMap holds keys at or above the lookup and headMap holds keys below
                        // it. The exact key was not found, so tailMap starts strictly above the
                        // lookup.
                        SortedMap<Long, Long> tailMap = timecodeMap.tailMap(packetTimecodeLong);
                        SortedMap<Long, Long> headMap = timecodeMap.headMap(packetTimecodeLong);
                        
                        if (headMap.size() <= 0)
            			{
                            foundTimecode = tailMap.firstKey();
                        }
                        else if (tailMap.size() <= 0)
            			{
                            foundTimecode = headMap.lastKey();
                        }
                        else
            			{
                            Long firstTailTimecode = tailMap.firstKey();
                            Long lastHeadTimecode = headMap.lastKey();

                            long firstTailDiff = Math.abs(packetTimecode - firstTailTimecode.longValue());
                            long lastHeadDiff = Math.abs(packetTimecode - lastHeadTimecode.longValue());

                            // Ties go to the lower key. A lookup of 150 between recorded 100 and
                            // 200 gives two differences of 50, so 100 wins, while 160 would pick
                            // 200.
                            if (firstTailDiff < lastHeadDiff)
                                foundTimecode = firstTailTimecode;
                            else
                                foundTimecode = lastHeadTimecode;
                        }
                        // Converts the chosen key into its stored value, so foundTimecode now
                        // holds a wall-clock time rather than a packet timecode.
                        foundTimecode = timecodeMap.get(foundTimecode);
                    }

            	}
            }

            if (foundTimecode != null)
            {
                nearestTimecode = foundTimecode.longValue();
            }

            return nearestTimecode;
        }

    }

    /**
     * These defaults are the number of timecodes kept per map, the buffer window in milliseconds,
     * and the pause between flushes in milliseconds.
     */
    public static final int TIMECODEMAPCOUNT = 500;
    public static final int DEFAULTBUFFERSIZE = 750;
    public static final int DEFAULTFLUSHINTERVAL = 75;

    /**
     * Keyed by stream name; this map is read and changed only while holding lock.
     */
    protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

    protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
    protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
    protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

    /**
     * Guards sorterStreams, every packet list, addIndex and running. flush takes this lock in
     * short sections rather than for a whole pass.
     */
    protected Object lock = new Object();
    protected int timcodeMapCount = TIMECODEMAPCOUNT;
    protected int bufferSize = DEFAULTBUFFERSIZE;
    protected int flushInterval = DEFAULTFLUSHINTERVAL;
    protected boolean running = true;
    protected String sorterName = null;

    /**
     * Incremented once per flush. Each packet added afterwards is tagged with the number of
     * flushes that had begun when it arrived.
     */
    protected long addIndex = 0;

    protected TranscoderSession transcoderSession = null;

    public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
    {
        this.transcoderSession = transcoderSession;
        this.videoTimecodeMap.debug = false;
    }

    /**
     * Only clears the flag. The run loop sees it after its current flush or sleep, so at most one
     * more flush can start.
     */
    public void shutdown()
    {
        synchronized(lock)
        {
            running = false;
        }
    }

    /**
     * Call this before the matching addVideoPacket, because that lookup can only find timecodes
     * recorded earlier.
     */
    public void addVideoSubmitTimecode(long packetTimecode)
    {
        videoTimecodeMap.addTimecode(packetTimecode);
    }

    public void addAudioSubmitTimecode(long packetTimecode)
    {
        audioTimecodeMap.addTimecode(packetTimecode);
    }

    public void addDataSubmitTimecode(long packetTimecode)
    {
        dataTimecodeMap.addTimecode(packetTimecode);
    }

    public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packet)
    {
        // If nothing has been recorded yet, the lookup returns -1 and the packet keeps the
        // submitTimecode it arrived with.
        long submitTimecode = videoTimecodeMap.nearestTimecode(packet.packetTimecode);
        if (submitTimecode >= 0)
            packet.submitTimecode = submitTimecode;

        synchronized(lock)
        {
            SorterStream stream = sorterStreams.get(streamName);
            if (stream == null)
            {
                stream = new SorterStream(streamName);
                sorterStreams.put(streamName, stream);
            }

            if (stream.videoPackets == null)
                stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();

            // Submit timecodes never go backwards within a list
            if (stream.videoPackets.size() > 0)
            {
                TranscoderPacketSorterHolder lastPacket = stream.videoPackets.get(stream.videoPackets.size() - 1);
                if (packet.submitTimecode < lastPacket.submitTimecode)
                {
                    packet.submitTimecode = lastPacket.submitTimecode;
                }
            }
            // Tags the packet with the number of flushes begun so far.
            packet.addIndex = addIndex;

            stream.videoPackets.add(packet);
        }
    }

    /**
     * Follows the same steps as addVideoPacket, but uses the audio timecode map and the audio
     * list.
     */
    public void addAudioPacket(String streamName, TranscoderPacketSorterHolder packet)
    {
        long submitTimecode = audioTimecodeMap.nearestTimecode(packet.packetTimecode);
        if (submitTimecode >= 0)
            packet.submitTimecode = submitTimecode;

        synchronized(lock)
        {
            SorterStream stream = sorterStreams.get(streamName);
            if (stream == null)
            {
                stream = new SorterStream(streamName);
                sorterStreams.put(streamName, stream);
            }

            if (stream.audioPackets == null)
                stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

            if (stream.audioPackets.size() > 0)
            {
                TranscoderPacketSorterHolder lastPacket = stream.audioPackets.get(stream.audioPackets.size() - 1);
                // For example, if the last queued packet has submit time 1000 and this one maps to
                // 990, this packet is raised to 1000. Submit times along each list never decrease,
                // so the head always carries the earliest stamp.
                if (packet.submitTimecode < lastPacket.submitTimecode)
                {
                    packet.submitTimecode = lastPacket.submitTimecode;
                    }
            }

            packet.addIndex = addIndex;

            stream.audioPackets.add(packet);
        }
    }

    /**
     * Follows the same steps as addVideoPacket, but uses the data timecode map and the data list.
     */
    public void addDataPacket(String streamName, TranscoderPacketSorterHolder packet)
    {
        long submitTimecode = dataTimecodeMap.nearestTimecode(packet.packetTimecode);
        if (submitTimecode >= 0)
            packet.submitTimecode = submitTimecode;

        synchronized(lock)
        {
            SorterStream stream = sorterStreams.get(streamName);
            if (stream == null)
            {
                stream = new SorterStream(streamName);               
                sorterStreams.put(streamName, stream);
            }

            if (stream.dataPackets == null)
                stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();

            if (stream.dataPackets.size() > 0)
            {
                TranscoderPacketSorterHolder lastPacket = stream.dataPackets.get(stream.dataPackets.size() - 1);
                if (packet.submitTimecode < lastPacket.submitTimecode)
                {
                    packet.submitTimecode = lastPacket.submitTimecode;
                }
            }

            packet.addIndex = addIndex;

            stream.dataPackets.add(packet);
        }
    }

    public int getTimcodeMapCount()
    {
        return timcodeMapCount;
    }

    /**
     * Takes effect on the next addTimecode call in each of the three maps; lowering it trims a map
     * only when that map next receives a timecode.
     */
    public void setTimcodeMapCount(int timcodeMapCount)
    {
        this.timcodeMapCount = timcodeMapCount;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Sets how many milliseconds a packet must age, measured from its submitTimecode, before flush
     * may release it.
     */
    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public int getFlushInterval()
    {
        return flushInterval;
    }

    /**
     * Sets how many milliseconds run sleeps between flush passes.
     */
    public void setFlushInterval(int flushInterval)
    {
        this.flushInterval = flushInterval;
    }

    public String getSorterName()
    {
        return sorterName;
    }

    public void setSorterName(String sorterName)
    {
        this.sorterName = sorterName;
    }

    // Sends, in packet timecode order, all packets submitted longer than bufferSize ago
    public void flush()
    {
        long currSubmitTimeStamp = System.currentTimeMillis();
        // For example, at wall time 10000 with the default 750, a pass continues only while some
        // list head was submitted before 9250.
        long nextSubmitTimecode = currSubmitTimeStamp - bufferSize;
        long nextPacketTimecode = -1;


        // Takes a snapshot of the lists that exist now; a list created later for a new stream or
        // packet kind waits for the next flush.
        LinkedList<SorterListHolder> mapLists = new LinkedList<SorterListHolder>();

        synchronized(lock)
        {
            for (SorterStream stream : sorterStreams.values())            
            {
                // 18 = data, 8 = audio, 9 = video
                if (stream.dataPackets != null)
                    mapLists.add(new SorterListHolder(stream, 18, stream.dataPackets));
                if (stream.audioPackets != null)
                    mapLists.add(new SorterListHolder(stream, 8, stream.audioPackets));
                if (stream.videoPackets != null)
                    mapLists.add(new SorterListHolder(stream, 9, stream.videoPackets));
            }

            // Packets added after this point carry the new index, which marks them as arriving
            // after this flush began.
            addIndex++;
        }


        if (mapLists.size() <= 0)
            return;

        LinkedList<SorterListHolder> nxtPacketLists = null;

        LinkedList<SorterItemHolder> outPackets = new LinkedList<SorterItemHolder>();


        // Each pass releases every head that shares the lowest packet timecode, and passes repeat
        // while at least one head is old enough.
        while(true)
        {
            boolean hasValidTimecode = false;

            synchronized(lock)
            {
                for (SorterListHolder sorterListHolder : mapLists)
                {
                    if (sorterListHolder.items.size() > 0)
                    {
                        TranscoderPacketSorterHolder packet = sorterListHolder.items.peek();
                        // Only the age of some head is checked here. The packet released next is
                        // chosen by timecode and can itself be younger than the window.
                        if (packet.submitTimecode < nextSubmitTimecode)
                        {
                            hasValidTimecode = true;
                            break;
                        }
                    }
                }
            }
            
            if (!hasValidTimecode)
                break;

            nextPacketTimecode = -1;
            
            nxtPacketLists = new LinkedList<SorterListHolder>();

            synchronized(lock)
            {
                for (SorterListHolder sorterListHolder : mapLists)
                {
                    if (sorterListHolder.items.size() > 0)
                    {
                        TranscoderPacketSorterHolder item = sorterListHolder.items.peek();
                        // The value -1 means no candidate yet. A smaller timecode restarts the
                        // group and an equal one joins it, so audio and video heads with the same
                        // timecode leave together.
                        if (nextPacketTimecode < 0 || item.packetTimecode < nextPacketTimecode)
                        {
                            nextPacketTimecode = item.packetTimecode;
                            nxtPacketLists.clear();
                        }

                        if (item.packetTimecode == nextPacketTimecode)
                        {
                            nxtPacketLists.add(sorterListHolder);
                        }
                    }
                }
            }

            if (nxtPacketLists.size() <= 0)
                break;
            
            synchronized(lock)
            {
                for (SorterListHolder sorterListHolder : nxtPacketLists)
                {
                    // Removes the packet from the stream's live list, so it leaves the buffer even
                    // if its send later throws.
                    TranscoderPacketSorterHolder packet = sorterListHolder.items.remove();
                    outPackets.add(new SorterItemHolder(sorterListHolder, packet));
                }
                nxtPacketLists.clear();
            }            
        }
        
        // Sending happens after every lock is released, so producers can keep adding packets while
        // sends run.
        if (outPackets.size() > 0)
        {
            for (SorterItemHolder sorterItemHolder : outPackets)
            {
                // An exception here stops the remaining sends and the sort-adder step; packets
                // already removed are not requeued, and run logs the exception.
                sorterItemHolder.item.send();
            }

            // Sort-adder workers are prompted only when this flush released at least one packet.
            for (TranscoderWorkerSortAdder sortAdder : transcoderSession.getSortAdderWorkers())
            {
                sortAdder.runIfNeeded();
            }
            
        }
    }

    @Override
    public void run()
    {
        // The loop runs flush, checks running, sleeps, then checks again, so a shutdown during the
        // sleep ends the thread without another flush.
        while (true)
        {
            try
            {
                flush();
            }
            catch (Exception e)
            {
                // Logs the exception at info level and keeps looping, so one failing flush does
                // not stop the sorter.
                WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.endsWith(13 * 53, "") + sorterName + JSON.concat("", 158 / 50) + e.toString());
            }

            synchronized (lock)
            {
                if (!running)
                    break;
            }

            try
            {
                // Any exception during the sleep, such as an interrupt, is swallowed; the running
                // check that follows still decides whether to stop.
                Thread.sleep(flushInterval);
            }
            catch (Exception e)
            {

            }

            synchronized (lock)
            {
                if (!running)
                    break;
            }
        }
    }
}
