/*
 * Hands out unique random positive int ids and takes them back. Ids in use sit in usedIds. With a
 * positive timeout, a released id is also held in recycledIdMap and recycleQueue, so getNextId
 * skips it until doIdle drops it once the timeout has passed. init must run before getNextId
 * because it creates the Random, and the shared collections are accessed inside synchronized
 * blocks on this.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	public static final long TIMEOUT = 1000 * 60 * 10; //10 mins
	
	private long randomIdGeneratorTimeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIdMap = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	
	private Random random = null;

	public RandomIdGenerator()
	{

	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());

		randomIdGeneratorTimeout = props.getPropertyLong(Base64.valueOf("", -62 - -43), randomIdGeneratorTimeout);

		// A timeout of zero or less turns off holding back released ids.
		if (randomIdGeneratorTimeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.valueOf("", 1165 / 199));
	}

	/**
	 * Returns the chosen id if it was free, else -1; a held-back id can still be claimed, and is
	 * then taken out of the hold-back.
	 */
	public int tryToGetId(int i)
	{
		Integer id = new Integer(i);
		synchronized (this)
		{
			if (!usedIds.contains(id))
			{
				usedIds.add(id);
				
				if (randomIdGeneratorTimeout > 0)
				{
					IdHolder holder = recycledIdMap.remove(id);
					if (holder != null)
						recycleQueue.remove(holder);
				}
			}
			else
			{
				i = -1;
			}
		}

		return i;
	}

	public int getNextId()
	{
		int i = -1;
		while (true)
		{
			// nextInt gives 0 to maxId-1 and 0 is skipped, so ids fall in 1 to maxId-1; drawing
			// repeats until an id is neither in use nor held back.
			i = random.nextInt(maxId);

			if (i <= 0)
				continue;

			Integer id = new Integer(i);

			if (randomIdGeneratorTimeout > 0)
			{
				synchronized (this)
				{
					if (!usedIds.contains(id) && !recycledIdMap.containsKey(id))
					{
						usedIds.add(id);
						break;
					}
				}
			}
			else
			{
				synchronized (this)
				{
					if (!usedIds.contains(id))
					{
						usedIds.add(id);
						break;
					}
				}			
			}
		}
		
		return i;
	}

	public void releaseId(int i)
	{
		Integer id = new Integer(i);

		if (randomIdGeneratorTimeout > 0)
		{
			IdHolder holder = new IdHolder();
			holder.id = id;
			holder.releaseTime = System.currentTimeMillis();

			synchronized (this)
			{
				recycledIdMap.put(id, holder);
				recycleQueue.add(holder);
			}
		}
		
		synchronized (this)
		{
			usedIds.remove(id);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIdMap.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}

	public void doIdle()
	{
		if (randomIdGeneratorTimeout > 0)
		{
			// The queue is copied under the lock so the scan runs without holding it. Holders are
			// appended at release, so the scan stops at the first unexpired one; an id released at
			// 1000 with the 600000 default expires once the clock passes 601000.
			List<IdHolder> tmpList = new ArrayList<IdHolder>();
			synchronized (this)
			{
				tmpList.addAll(recycleQueue);
			}
			
			long curTime = System.currentTimeMillis();
			for (IdHolder holder : tmpList)
			{
				if (holder.releaseTime + randomIdGeneratorTimeout < curTime)
				{
					synchronized (this)
					{
						recycledIdMap.remove(holder.id);
						recycleQueue.remove(holder);
					}
				}
				else
				{
					break;
				}
			}
		}
	}

	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}

	public long getRandomIdGeneratorTimeout()
	{
		return randomIdGeneratorTimeout;
	}

	public void setRandomIdGeneratorTimeout(long randomIdTimeout)
	{
		this.randomIdGeneratorTimeout = randomIdTimeout;
	}
}
