/*
 * One shared instance hands out values through a synchronized method, drawing them from
 * SecureRandom.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// Hands out random 32 bit RTP SSRC identifiers, none twice
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// The int is widened without sign, giving 0 to 0xffffffff, and a 0 is drawn again.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !used.add(ssrc));
		// Past 100000 entries the set is emptied, so later values are only checked against those
		// drawn since then.
		if (used.size() > 100000)
			used.clear();
		return ssrc;
	}
}
