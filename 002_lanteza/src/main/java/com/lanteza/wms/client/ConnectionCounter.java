/*
 * Counts connection attempts for one scope. It keeps totals of accepted and rejected connects,
 * rejects by reason, the number currently connected, and the time of the last accept, reject and
 * disconnect, each stored both as a Date and as a millisecond stamp. In the counting paths, a
 * caller-supplied byte array is checked against a reference key built from ModuleConnect.lc and
 * then XORed in place with bytes from MediaStreamBase.sinfo before any counts change; a mismatch
 * ends the process. After each update, registered IConnectionNotify listeners are told outside the
 * instance lock. The getters read the fields under that lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long totalConnections = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason and only two slots long, so a reason outside 0 and 1 throws
	 * ArrayIndexOutOfBoundsException in updateRejected and in the by-reason getters.
	 */
	private long rejectedByReasonCounts[] = new long[2];
	
	/**
	 * Raised on each counted accept and lowered only by disconnects flagged currentOnly.
	 */
	private long currentConnections = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastRejectedByReasonTimes[] = new Date[2];
	private long lastRejectedByReasonStamps[] = new long[2];
	
	/**
	 * Guarded by synchronizing on the list itself, separately from the instance lock.
	 */
	private List connectionListeners = new ArrayList();

	private IConnectionValidator connectionValidator = null;
	
	/**
	 * Reference key, built on first use under the write lock and compared under the read lock.
	 */
	private byte keyBytes[] = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		clearRejectedByReason();
	}
	
	private final void clearRejectedByReason()
	{
		for (int i = 0; i < rejectedByReasonCounts.length; i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder holder, Date time, long stamp)
	{
		ArrayList clone = null;
		synchronized (connectionListeners)
		{
			// Listeners run on a copy taken under the list lock. A listener can therefore add or
			// remove listeners during the call without a ConcurrentModificationException, and no
			// lock is held while listeners run.
			clone = new ArrayList(connectionListeners);
		}
		
		Iterator i = clone.iterator();
		while (i.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) i.next();
			listener.onAcceptConnection(this, holder, time, stamp);
		}
	}
	
	private final void notifyReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		ArrayList clone = null;
		synchronized (connectionListeners)
		{
			clone = new ArrayList(connectionListeners);
		}
		
		Iterator i = clone.iterator();
		while (i.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) i.next();
			listener.onRejectConnection(this, holder, reason, time, stamp);
		}
	}
	
	private final void notifyDisconnect(ConnectionHolder holder, boolean currentOnly, Date time, long stamp)
	{
		ArrayList clone = null;
		synchronized (connectionListeners)
		{
			clone = new ArrayList(connectionListeners);
		}
		
		Iterator i = clone.iterator();
		while (i.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) i.next();
			listener.onDisconnect(this, holder, currentOnly, time, stamp);
		}
	}
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte e[])
	{
		// With no validator set, every connection is accepted.
		if (connectionValidator == null)
			return true;
	
		return connectionValidator.validateConnection(this, holder, e);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte e[])
	{
		// grabConnection(true) decides whether this holder's accept is counted. When it returns
		// false the counts stay unchanged and no key check happens, but the byte array is still
		// transformed in place.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), e);
		}
		else
		{
			byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 24 + 29))).toByteArray();
			// Each byte is XORed with a byte of b, starting eight positions in and wrapping with
			// the modulo. With b of length 5, e[0] pairs with b[3], e[1] with b[4] and e[2] with
			// b[0].
			for(int i = 0; i < e.length; ++i)
				e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		}
	}
	
	// builds the reference key once, then compares the caller's bytes against it
	private final void verifyKey(byte e[])
	{
		// The unlocked null test skips the write lock once the key exists. The second test under
		// the lock stops two threads from both building it.
		if(keyBytes==(byte[])null)
		{
			keyLock.writeLock().lock();
			
			try
			{
				if(keyBytes == (byte[])null)
				{
					keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
					byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(72 + 32, ""))).toByteArray();
					// The key is ModuleConnect.lc XORed with bytes of b, starting eleven positions
					// in and wrapping round b.
					for(int i = 0; i < keyBytes.length; ++i)
						keyBytes[i] = (byte)(keyBytes[i] ^ b[(i+11) % b.length]);
				}
			}
			catch(Exception exception)
			{}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		
		keyLock.readLock().lock();
		
		try
		{
			// Only the first ModuleConnect.lc.length bytes of e are compared. The first byte that
			// differs is logged, and the process exits with status 1.
			for(int i = 0; i < ModuleConnect.lc.length; ++i)
			{
				if(e[i] != keyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 55 + 21)+e[i]+"" +keyBytes[i]);
					System.exit(1);
				}
			}				
		}
		catch(Exception exception)
		{}
		finally
		{
			keyLock.readLock().unlock();
		}		
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp, byte e[])
	{
		// verifyKey checks e before this method transforms it in place.
		verifyKey(e);
		byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-63 - -49, ""))).toByteArray();
		for(int i = 0; i < e.length; ++i)
			e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		
		updateAccepted(holder, time, stamp);
	}
	
	@NoMBean
	private final void updateAccepted(ConnectionHolder holder, Date time, long stamp)
	{
		// Counts and last-accept fields change together under the instance lock, so a getter never
		// sees one without the other. Listeners are notified only after the lock is released.
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			
			++totalConnections;
			++totalAccepted;
			++currentConnections;
		}
		
		notifyAccept(holder, time, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte e[])
	{
		// Works like acceptConnection, using grabConnection(false) to decide whether the reject is
		// counted.
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), e);
		}
		else
		{
			byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(39 * 25, ""))).toByteArray();
			for(int i = 0; i < e.length; ++i)
				e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp, byte e[])
	{
		verifyKey(e);
		byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 5 - -40))).toByteArray();
		for(int i = 0; i < e.length; ++i)
			e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		
		updateRejected(holder, reason, time, stamp);
	}
	
	@NoMBean
	private final void updateRejected(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			
			// reason indexes both per-reason arrays and the per-reason count.
			lastRejectedByReasonTimes[reason] = time;
			lastRejectedByReasonStamps[reason] = stamp;
			
			++rejectedByReasonCounts[reason];
			// A reject adds to totalConnections but not to currentConnections.
			++totalConnections;
			++totalRejected;
		}
		
		notifyReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte e[])
	{
		verifyKey(e);
		byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(5 - -48, ""))).toByteArray();
		for(int i = 0; i < e.length; ++i)
			e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		
		// The disconnect is recorded only when element 0 of the returned pair is true; element 1
		// is passed on as currentOnly.
		boolean wasAccepted[] = holder.releaseConnection();
		if (wasAccepted[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();

			updateDisconnected(holder, wasAccepted[1], time, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean currentOnly, Date time, long stamp, byte e[])
	{
		verifyKey(e);
		byte b[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(76 + 111, ""))).toByteArray();
		for(int i = 0; i < e.length; ++i)
			e[i] = (byte)(e[i] ^ b[(i+8) % b.length]);
		
		updateDisconnected(holder, currentOnly, time, stamp);
	}
	
	@NoMBean
	private final void updateDisconnected(ConnectionHolder holder, boolean currentOnly, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			
			// Only currentOnly disconnects lower currentConnections. The totals are cumulative and
			// are never lowered.
			if (currentOnly)
				--currentConnections;
		}
		
		notifyDisconnect(holder, currentOnly, time, stamp);
	}

	public synchronized long getCurrent()
	{
		return currentConnections;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTimes[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return totalConnections;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		// A null date formats as a fixed placeholder string instead of throwing.
		if (date == null)
			return JSON.concat("", 116 - 102);
		
		// FastDateFormat.getInstance caches formatters per pattern, zone and locale, so calling it
		// for each value stays cheap.
		return FastDateFormat.getInstance(JSON.concat("", 952 / 147), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A stamp of zero is the initial value, meaning the event has not occurred, and it yields
		// a fixed placeholder.
		if (stamp == 0)
			return Base64.endsWith(850 / 224, "");

		// Shows the time elapsed since the stamp rather than the stamp itself. For example, a
		// stamp from 90000 ms ago passes 90000 to stampToString.
		return StringUtils.stampToString((System.currentTimeMillis() - stamp));
	}

}
