/*
 * Counts connections, but each count is gated by a license step. acceptConnection and
 * rejectConnection first ask the LicenseHolder to grab the connection, and disconnect asks it to
 * release one, before anything is recorded. Each recording path runs verifyLicense on the caller's
 * byte array, XORs that array in place with bytes from MediaStreamBase.sinfo, updates the counters
 * under this object's monitor, and then notifies ILicenseNotify listeners outside that monitor.
 * verifyLicense builds its expected bytes once under a write lock and compares them under a read
 * lock; a mismatch ends the process.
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Fixed at construction and only returned by getLicenseType.
	 */
	private int licenseType = 0;

	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so reason must be 0 or 1 everywhere it is passed in; the two
	 * by-reason arrays below share this length.
	 */
	private long rejectCountsByReason[] = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	/**
	 * Optional; while it is null, validateNewConnection accepts every connection.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor rather than this object's, so registering or removing a listener
	 * never waits on counter updates.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Built lazily by verifyLicense from ModuleConnect.lc and stays null until the first check.
	 */
	private byte expectedLicense[] = null;
	/**
	 * The write side guards the one-time build of expectedLicense; the read side guards each
	 * comparison against it.
	 */
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetReasonSlots();
	}

	private final void resetReasonSlots()
	{
		for (int i = 0; i < rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator iLicenseValidator)
	{
		licenseValidator = iLicenseValidator;
	}

	/**
	 * Returns true without checking when no validator is set. Otherwise the validator decides,
	 * given this counter, the holder and the raw data.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] data)
	{
		if (licenseValidator == null)
			return true;

		return licenseValidator.validateLicense(this, licenseHolder, data);
	}

	/**
	 * When the holder grants the connection, the accept is stamped with the current Date and
	 * System.currentTimeMillis(). When it refuses, nothing is counted, but data is still XORed in
	 * place, so the caller's array changes on both paths.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] data)
	{
		if (licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), data);
		}
		else
		{
			// Byte i is XORed with tsl[(i + 8) % tsl.length]; with a 5-byte tsl, byte 0 uses
			// tsl[3] and byte 2 uses tsl[0].
			byte tsl[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 35*49))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] ^= tsl[(i + 8) % tsl.length];
		}
	}

	/**
	 * Compares only the first ModuleConnect.lc.length bytes of secondaryLicense, so trailing bytes
	 * are ignored. A mismatching byte logs both values and calls System.exit(1), which ends the
	 * JVM instead of returning an error.
	 */
	private final void verifyLicense(byte[] secondaryLicense)
	{
		// Checked once outside the lock to skip locking after the build, and again inside it so
		// that threads racing here build the array only once.
		if (expectedLicense == null)
		{
			licenseLock.writeLock().lock();
			try
			{
				if (expectedLicense == null)
				{
					// Works on a copy so ModuleConnect.lc keeps its own bytes. The offset here is
					// 11, not the 8 used on data, so with a 4-byte tsl index 0 uses tsl[3].
					expectedLicense = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedLicense, 0, ModuleConnect.lc.length);
					byte tsl[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 676/122))).toByteArray();
					for (int i = 0; i < expectedLicense.length; i++)
					{
						expectedLicense[i] ^= tsl[(i+11) % tsl.length];
					}
				}
			}
			catch (Exception e)
			{;}
			finally
			{
				// Released in finally so a failure while building cannot leave the read lock below
				// blocked.
				licenseLock.writeLock().unlock();
			}
		}

		licenseLock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (secondaryLicense[i] != expectedLicense[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-48+92, "") + secondaryLicense[i] + "" + expectedLicense[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			licenseLock.readLock().unlock();
		}
	}

	/**
	 * Order matters: verifyLicense must see data before the XOR below alters it, and the counters
	 * are recorded only after both steps complete.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date date, long stamp, byte[] data)
	{
		verifyLicense(data);

		byte[] tsl = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 481/113))).toByteArray();
		for (int i = 0; i < data.length; i++)
			data[i] ^= tsl[(i + 8) % tsl.length];

		recordAccept(licenseHolder, date, stamp);
	}

	/**
	 * Counters change inside the monitor, but notifyAccept runs after it is released, so listener
	 * callbacks never block other threads from updating or reading the counters.
	 */
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(licenseHolder, date, stamp);
	}

	/**
	 * Mirrors acceptConnection, using grabConnection(false). A refused grab still XORs data, and
	 * reason must be 0 or 1.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] data)
	{
		if (licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), data);
		}
		else
		{
			byte tsl[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(37*43, ""))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] ^= tsl[(i + 8) % tsl.length];
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date date, long stamp, byte[] data)
	{
		verifyLicense(data);

		byte[] tsl = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(861/253, ""))).toByteArray();
		for (int i = 0; i < data.length; i++)
			data[i] ^= tsl[(i + 8) % tsl.length];

		recordReject(licenseHolder, reason, date, stamp);
	}

	/**
	 * Counts the reject overall and per reason under the monitor, leaves current unchanged, then
	 * notifies listeners outside the lock.
	 */
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;

			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;

			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}

		notifyReject(licenseHolder, reason, date, stamp);

	}

	/**
	 * The license check and the XOR run even when nothing is recorded. flags[0] decides whether a
	 * disconnect is recorded at all, and flags[1] is passed as accepted, so current drops only
	 * when it is true.
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] data)
	{
		verifyLicense(data);

		byte[] tsl = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(31*53, ""))).toByteArray();
		for (int i = 0; i < data.length; i++)
			data[i] ^= tsl[(i + 8) % tsl.length];

		boolean flags[] = licenseHolder.releaseConnection();
		if (flags[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, flags[1], date, stamp);
		}
	}

	/**
	 * Unlike disconnect, this does not consult the holder: the caller supplies accepted, date and
	 * stamp, so every call with accepted true lowers current.
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean accepted, Date date, long stamp, byte[] data)
	{
		verifyLicense(data);

		byte[] tsl = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(15*21, ""))).toByteArray();
		for (int i = 0; i < data.length; i++)
			data[i] ^= tsl[(i + 8) % tsl.length];

		recordDisconnect(licenseHolder, accepted, date, stamp);

	}

	/**
	 * Lowers current only for accepted connections, matching recordAccept as the sole place that
	 * raises it.
	 */
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean accepted, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;

			if (accepted)
				current--;
		}

		notifyDisconnect(licenseHolder, accepted, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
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
		return formatTime(lastConnectAcceptedTime);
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
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]);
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
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null Date gives the fixed text from Base64.endsWith. Otherwise the Date is formatted with
	 * the Base64.endsWith pattern in SystemUtils' default time zone and locale.
	 */
	private final String formatTime(Date d)
	{
		return (d == null) ? Base64.endsWith(-7-(-50), "") : FastDateFormat.getInstance(Base64.endsWith(-10-16, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

	}

	/**
	 * Zero means the stamp was never set and maps to the JSON.concat text. Otherwise, for example,
	 * a stamp 2000 ms old gives StringUtils.stampToString(2000).
	 */
	private final String formatStamp(long s)
	{
		return (s == 0) ? JSON.concat("", -3-8) : StringUtils.stampToString(System.currentTimeMillis() - s);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	/**
	 * ArrayList keeps duplicates, so a listener added twice is called twice for each event.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	/**
	 * Removes only the first occurrence of a listener that was added more than once.
	 */
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under its lock and iterates the copy, so a listener may add or remove
	 * listeners inside its callback without a ConcurrentModificationException. An exception thrown
	 * by a listener skips the remaining listeners and propagates to the caller.
	 */
	private final void notifyAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmp = null;
		synchronized(licenseListeners)
		{
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}

		for(ILicenseNotify entry : tmp)
		{
			entry.onAcceptLicense(this, licenseHolder, date, stamp);
		}
	}

	/**
	 * Same snapshot-then-iterate pattern as notifyAccept, passing the reject reason through.
	 */
	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmp = null;
		synchronized(licenseListeners)
		{
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}

		for(ILicenseNotify entry : tmp)
		{
			entry.onRejectLicense(this, licenseHolder, reason, date, stamp);
		}
	}

	/**
	 * Same snapshot pattern, passing on the accepted flag that decided whether current was
	 * lowered.
	 */
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean accepted, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmp = null;
		synchronized(licenseListeners)
		{
			tmp = new ArrayList<ILicenseNotify>(licenseListeners);
		}

		for(ILicenseNotify entry : tmp)
		{
			entry.onDisconnect(this, licenseHolder, accepted, date, stamp);
		}
	}

}
