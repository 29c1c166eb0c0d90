package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds repeater items keyed by repeater sequence, together with a map from
 * chunk index to repeater sequence.
 *
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;
	
	/**repeaterSeq - Each entry added is stored in ascending order based on the repeater sequence number */
	public long repeaterSeq = 0;	// Next repeater sequence number
	
	/**repeaterItems - TreeMap with Ascending Order by Long (repeater sequence) */
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	
	/**chunkToRepeaterMap - TreeMap with Ascending Order by Long (chunkIndex to repeaterSequenceNum) */
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();
	
	/** Used to synchronize on repeater items */
	private Object lock = new Object();
	
    private boolean debug = false; 		// Debugging statements
    private boolean logToSysout = false;
    
    private String loggingContext = "";	// Short string used for logging.
    
	public DvrRepeaterItemsHolder()
	{
	}

	/**
	 * Returns the highest repeater sequence held, or -1 if there are none.
	 */
	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			if (!repeaterItems.isEmpty())
			{
				Long lastKey = repeaterItems.lastKey();
				if (lastKey == null)
					lastSequence = -1;
				else
					lastSequence = lastKey;
			}
		}
		return lastSequence;
	}

	public void addItem(long finishedChunkIndex, DvrRepeaterHolder item)
	{
		synchronized (lock)
		{
			long repeaterSeq = item.getSequence();
			repeaterItems.put(repeaterSeq, item);
			if( finishedChunkIndex >= 0 )
				chunkToRepeaterMap.put(finishedChunkIndex, repeaterSeq);
		}
	}
	
	public void purgeItems(long chunkIndex)
	{
		if( chunkIndex < 0 )
			return;
		
		synchronized (lock)
		{
			// Find out which chunks to remove which are restricted to a max chunk index
			SortedMap<Long, Long> candidateChunkEntries = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, chunkIndex, false);
			if (candidateChunkEntries.isEmpty())
				return;
			
			// Get the chunk index with the greatest value. It will be removed with the other entries.
			Long candidateChunkIndex = candidateChunkEntries.lastKey();
			
			// Get the repeaterSeq - key. Now we remove in order from repeaterItems and chunkToRepeaterMap. 
			Long candidateRepeaterKey = chunkToRepeaterMap.get(candidateChunkIndex);
			SortedMap<Long, DvrRepeaterHolder> candidateRepeaterEntries = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, candidateRepeaterKey, true);
			
			for(Long repeaterKey: candidateRepeaterEntries.keySet() )
			{
				repeaterItems.remove(repeaterKey);
			}
			for(Long removeChunk : candidateChunkEntries.keySet())
				chunkToRepeaterMap.remove(removeChunk);
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> repeaterItems, long repeaterSeqNum)
	{
		synchronized (lock)
		{
			if( repeaterSeqNum < 0 )
			{
				if( debug )
				{
					for(DvrRepeaterHolder repeaterItem : this.repeaterItems.values())
						log(String.format(Base64.endsWith(88+112,""), loggingContext, repeaterItem));
				}
				repeaterItems.addAll(this.repeaterItems.values());
			}
			else
			{
				if (this.repeaterItems.size() > 0)
				{
					SortedMap<Long, DvrRepeaterHolder> candidateRepeaterEntries = this.repeaterItems.tailMap(repeaterSeqNum);
					for(Long key : candidateRepeaterEntries.keySet())
					{
						DvrRepeaterHolder repeaterItem = this.repeaterItems.get(key);
						if( debug )
							log(String.format(Base64.endsWith(26 - -64,""), loggingContext, key, repeaterItem));
						
						repeaterItems.add(repeaterItem);
					}
				}
			}
		}
	}


	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean enabled)
	{
		this.debug  = enabled;
	}

	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout = logToSysout;
	}
	
	public long getNextRepeaterSequence()
	{
		long candidateRepeaterSeq;
		synchronized (lock)
		{
			candidateRepeaterSeq = this.repeaterSeq;
			this.repeaterSeq++;
		}
		return candidateRepeaterSeq;
	}

	public static long getLowestAVIndex(DvrManifestEntryRangeGroup chunkGroup)
	{
		if (chunkGroup == null || chunkGroup.isEmpty())
			return -1;

		long candidateIndex = Long.MAX_VALUE;
		int type;

		for (DvrManifestEntryRange entry : chunkGroup.ranges)
		{
			type = entry.getType();
			// 8 is audio, 9 is video
			if (type == 8 || type == 9)
				candidateIndex = Math.min(candidateIndex, entry.getStartIndex());
		}
		
		return candidateIndex == Long.MAX_VALUE ? -1 : candidateIndex;
	}

	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		if(entries == null || entries.isEmpty())
			return -1;
		
		long candidateIndex = Long.MAX_VALUE;
		int type;
		
		for(DvrManifestEntry entry : entries)
		{
			type = entry.getType();
			// 8 is audio, 9 is video
			if(type == 8 || type == 9)
				candidateIndex = Math.min(candidateIndex, entry.index);
		}
		return candidateIndex == Long.MAX_VALUE ? -1 : candidateIndex;
	}
	
	private final void log(String msg)
	{
		if (logToSysout)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
	}
}
