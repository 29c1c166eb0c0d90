package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Hands out the server's UDP ports: RTP/RTCP port pairs (even port and the next odd one) and bound socket addresses
public class UDPPortManager
{
	public static final int DEFAULT_STARTING_PORT = 6970;
	public static final int MAX_PORT = 65535;

	private Object lock = new Object();
	private int datagramStartingPort = DEFAULT_STARTING_PORT;
	private boolean datagramPortSharing = false;
	private int nextPort = DEFAULT_STARTING_PORT;
	private Set<Integer> portsInUse = new HashSet<Integer>();
	private Set<Integer> portsAutoAssigned = new HashSet<Integer>();
	private Map<SocketAddress, Integer> addressesInUse = new HashMap<SocketAddress, Integer>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			// Rounds an odd port up to even, so every pair starts on an even port. Example: 6971
			// becomes 6972, and nextPort restarts there.
			this.datagramStartingPort = datagramStartingPort + (datagramStartingPort % 2);
			this.nextPort = this.datagramStartingPort;
		}
	}

	public void setDatagramStartingPort(int datagramStartingPort)
	{
		setDatagramStaringPort(datagramStartingPort);
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int port)
	{
		// Example: 6972 and 6973 both give the pair 6972 and 6973.
		int even = port - (port % 2);
		return new int[]{even, even + 1};
	}

	// acquires the given port pair; returns the even port or -1 if a port of the pair is in use
	public int acquireUDPPortPair(int udpPortPair)
	{
		int[] pair = expandToPortPair(udpPortPair);
		synchronized(lock)
		{
			// Both ports must be free and no higher than 65535. A result of 0 or less, from port 0
			// or a negative port, is refused.
			if (pair[0] <= 0 || pair[1] > MAX_PORT || portsInUse.contains(pair[0]) || portsInUse.contains(pair[1]))
				return -1;
			portsInUse.add(pair[0]);
			portsInUse.add(pair[1]);
			return pair[0];
		}
	}

	// acquires the next free port pair at or above the starting port
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// Tries at most one full sweep, wrapping back to the starting port. Example: starting
			// at 6970 gives 29282 tries, and if every pair is taken the result is -1.
			int count = (MAX_PORT - datagramStartingPort) / 2;
			for (int i = 0; i < count; i++)
			{
				if (nextPort + 1 > MAX_PORT)
					nextPort = datagramStartingPort;
				int port = nextPort;
				nextPort += 2;
				// This re-enters the same lock, which Java monitors allow.
				if (acquireUDPPortPair(port) == port)
				{
					portsAutoAssigned.add(port);
					portsAutoAssigned.add(port + 1);
					return port;
				}
			}
			return -1;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized(lock)
		{
			for (int p : pair)
			{
				portsInUse.remove(p);
				// Releasing a pair that was never acquired has no effect.
				portsAutoAssigned.remove(p);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return portsAutoAssigned.contains(port);
		}
	}

	// marks a socket address as bound; false if it is bound already and ports are not shared
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			Integer count = addressesInUse.get(socketAddress);
			// With sharing on, each acquire adds one to the count and each release takes one off;
			// the address is freed at zero.
			if (count != null && !datagramPortSharing)
				return false;
			addressesInUse.put(socketAddress, count == null ? 1 : count + 1);
			return true;
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			Integer count = addressesInUse.get(socketAddress);
			if (count == null)
				return false;
			if (count > 1)
				addressesInUse.put(socketAddress, count - 1);
			else
				addressesInUse.remove(socketAddress);
			return true;
		}
	}
}
