/*
 * Keeps an application's named instances in a map and ties them to shared I/O, connection and
 * license counters. getAppInstance creates an instance on first request while the application is
 * running and attaches notifiers that feed the application-level counters. Each notifier callback
 * checks a byte buffer after the counter has handled it and exits the process on a mismatch.
 * doWatchdog, shutdown and shutdownAppInstance pass instances to disposeInstance, which folds
 * their I/O into the totals before removing them. Every access to the instance map goes through
 * the virtual host's application read/write lock.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
 	private String name = "";
    /**
     * Keys are names already passed through ApplicationInstance.fixName by getAppInstance; every
     * read or write is done under vhost.getApplicationLock().
     */
    private Map<String, IApplicationInstance> applicationInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost;  
	protected WMSProperties properties = new WMSProperties();
    private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();
    
	/**
	 * Running total for the whole application; updateIOPerformance adds each instance's figures
	 * into it, and disposeInstance does the same for an instance it removes.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * One counter per I/O type, indexed 0 to 7 by ioType, filled in init.
	 */
	private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioCounter from the previous addIOPerformance(parent) call; it stays null until
	 * the first call.
	 */
	private IOPerformanceCounter lastIoCounter = null;
	private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type; init builds counter i with new LicenseCounter(i), so the index
	 * matches the type used by LicenseNotifier.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed 0 to 7 by ConnectionHolder.getConnectionType().
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer startTimer = new ElapsedTimer();
	/**
	 * Starts true; once false, getAppInstance stops creating instances and getApplicationPath
	 * stops creating the directory.
	 */
	private boolean running = true;

	static class KeyHolder
	{
		static byte[] key = {};
	}
	
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
		
		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Changes the caller's array b in place by XOR with bytes of a BigInteger read from
		 * MediaStreamBase.sinfo, starting at offset 8 and wrapping. It then passes the same array
		 * to the virtual host's validator, so vhost must be a VHost.
		 */
		public boolean validateConnection(ConnectionCounter connectionValidator, ConnectionHolder connectionHolder, byte[] b)
		{
			byte[] y = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 3843))).toByteArray(); 
			for (int i = 0; i < b.length; i++)
				b[i] ^= y[(i + 8) % y.length]; 
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(connectionValidator, connectionHolder, b);
		}
	}
	
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		
		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Same scheme as the connection validator: b is XORed in place, starting at offset 8 with
		 * wrap-around, and handed on to the VHost's license validator.
		 */
		public boolean validateLicense(LicenseCounter licenseValidator, LicenseHolder licenseHolder, byte[] b)
		{
			byte[] y = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(45, ""))).toByteArray(); 
			for (int i = 0; i < b.length; i++)
				b[i] ^= y[(i + 8) % y.length]; 
			return ((VHost)application.vhost).getLicenseValidator().validateLicense(licenseValidator, licenseHolder, b);
		}
	}

	/**
	 * One is created per application instance in getAppInstance and added as a listener on that
	 * instance's connection counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(Application application)
		{
			this.application = application;
			
			// The buffer is copied so that the XOR below never changes the shared ModuleConnect.lc
			// array.
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			
			byte[] y = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(4, ""))).toByteArray(); 
			// Offset 11 is used here, while the check uses offset 8. With a 10-byte y, byte 0
			// takes y[1] here and y[8] in the check.
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= y[(i + 11) % y.length]; 
		}
		
		/**
		 * Only the first ModuleConnect.lc.length bytes are compared. The process exits at the
		 * first byte that differs, after logging both values.
		 */
		private final void checkConnectionBytes(byte[] bytes)
		{
			byte[] y2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(4, ""))).toByteArray(); 
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= y2[(i + 8) % y2.length]; 
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 212) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter,	ConnectionHolder connectionHolder, java.util.Date connectTime, long id)
		{
			// A fresh copy of expectedBytes goes into the application counter on each event, and
			// the counter may change it; checkConnectionBytes then compares the result.
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementAccept(connectionHolder, connectTime, id, bytes);
			
			// Reaches the enclosing Application's per-type array, so the connection type must be 0
			// to 7 or the array access throws.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectTime, id);
			
			checkConnectionBytes(bytes);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter,	ConnectionHolder connectionHolder, int errorCode, java.util.Date connectTime, long id) 
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.incrementReject(connectionHolder, errorCode, connectTime, id, bytes);

			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, connectTime, id);

			checkConnectionBytes(bytes);
		}

		public void onDisconnect(ConnectionCounter connectionCounter,	ConnectionHolder connectionHolder,	boolean httpDisconnect, java.util.Date connectTime, long id)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.decrement(connectionHolder, httpDisconnect, connectTime, id, bytes);
			
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, httpDisconnect, connectTime, id);

			checkConnectionBytes(bytes);
		}
	}

	/**
	 * Added 20 times per instance by getAppInstance, once for each license counter of that
	 * instance.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application application)
		{
			this.application = application;
			
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			
			// The key looked up here is separate from the one checkLicenseBytes reads, and is
			// applied from offset 11 instead of 8.
			byte[] y = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(28, ""))).toByteArray(); 
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= y[(i + 11) % y.length]; 
		}
		
		private final void checkLicenseBytes(byte[] bytes)
		{
			byte[] y2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(71, ""))).toByteArray(); 
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= y2[(i + 8) % y2.length]; 
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(189, "") + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseKey, java.util.Date acceptTime, long id)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			
			// licenseCounter.getLicenseType() chooses the application-level counter, so the type
			// must be below 20.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseKey, acceptTime, id, bytes);
			
			checkLicenseBytes(bytes);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseKey, int errorCode, java.util.Date rejectTime, long id)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			
			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseKey, errorCode, rejectTime, id, bytes);

			checkLicenseBytes(bytes);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseKey, boolean httpDisconnect, java.util.Date rejectTime, long id)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseKey, httpDisconnect, rejectTime, id, bytes);

			checkLicenseBytes(bytes);
		}
	}

	public static byte[] getX()
	{
		return KeyHolder.key;
	}
	
	/**
	 * init runs inside the constructor, so every counter slot is filled before any caller can
	 * reach this object.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;
		this.init();
	}
	
	private void init()
	{
		// One loop fills both eight-slot arrays. It depends on ioCounters and connectionCounters
		// having the same length.
		for(int i=0;i<ioCounters.length;i++)
		{
			ioCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
        
        for(int i=0;i<licenseCounters.length;i++)
		{
			// Every license counter shares this application's single LicenseValidator.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	public void shutdown(boolean restart)
	{
		List<String> appInstanceNames = new ArrayList<String>();

		// Setting this before the loop means getAppInstance cannot create a new instance for a
		// name that disappears during shutdown.
		running = false;
		
		IApplicationInstance appInstance = null;
        
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Hold a list of application instance names so we don't have to keep
			// an iterator around
            Set<String> appNames = applicationInstances.keySet();
			// The names are copied first because disposeInstance removes entries from the map this
			// set is a view of.
			for(String appName : appNames)
			{
				appInstanceNames.add(new String(appName));
			}
			
	        // Loop through all of the app instances and dispose of each one
			for(String appInstanceName : appInstanceNames)
			{
				appInstance = this.getAppInstance(appInstanceName);
				
				// The logging context is cleared before and after each disposal so one instance's
				// context does not carry over into the next.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					disposeInstance(appInstance, restart);

				VHostUtils.clearLoggingContext();
			}
			
			appInstanceNames.clear();
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(5, "") + e.toString());
	    }
		finally
	    {
	    	lock.writeLock().unlock();
	    }
	}

	public void shutdownAppInstance(String applicationInstance)
	{
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// The name is normalized the same way getAppInstance stores it; an unknown name does
			// nothing.
			String applicationInstanceFixed = ApplicationInstance.fixName(applicationInstance);
			ApplicationInstance appInstance = (ApplicationInstance) applicationInstances.get(applicationInstanceFixed);
			if (appInstance != null)
			{
				// Clients are disconnected first, and disposal then runs with restart set to
				// false.
				appInstance.disconnectAllClients();
				disposeInstance(appInstance, false);
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 595) + e.toString());
	    }
		finally
	    {
	    	lock.writeLock().unlock();
	    }
	}
	
	public int getInstanceCount()
	{
		int ret = 0;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The count reflects only the moment the read lock was held.
			ret = applicationInstances.size();
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(1887, "") + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }
		
		return ret;
	}

	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceNames = new ArrayList<String>();
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The result is a copy, so the caller can change it without touching the map.
			appInstanceNames.addAll(applicationInstances.keySet());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(5, "") + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }
		return appInstanceNames;
	}
	
	/**
	 * Shortcut to disposal with restart set to false; unlike shutdownAppInstance, it leaves
	 * clients connected.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		disposeInstance(appInstance, false);
	}
	
	private final void disposeInstance(IApplicationInstance appInstance, boolean restart)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			
			((ApplicationInstance)appInstance).addIOPerformance(ioCounter);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, Base64.endsWith(5, ""), "", 200, appInstanceName);

			// The instance is shut down and listeners are told before the map entry goes, so
			// listeners can still find it under its name.
			appInstance.shutdown(restart, true);
			notifyApplicationInstanceDestroy(appInstance);
	
			applicationInstances.remove(appInstanceName);	
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 119) + e.toString());
	    	e.printStackTrace();
	    }
		finally
	    {
	    	lock.writeLock().unlock();
	    }
	}

	public void doWatchdog()
	{
		// The names are copied under the read lock, and each name is then handled under its own
		// write lock.
		List<String> appInstanceNames = new ArrayList<String>();
		
		long now = System.currentTimeMillis();		
		
		IApplicationInstance appInstance = null;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
    	
    	// Hold a list of the App instance names so we can iterate through 'em
		lock.readLock().lock();
		try
		{
			appInstanceNames.addAll(applicationInstances.keySet());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 6) + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }
		
		// Now let's go through every one and see if we need to kill 'em
		for(String appInstancename : appInstanceNames)
		{
			boolean isDisposed = false;
			
			appInstance = null;

			VHostUtils.clearLoggingContext();
			
        	// A write lock is taken for each name, so instances can be added or removed between
        	// iterations; a name that is already gone is skipped.
        	lock.writeLock().lock();
			try
			{
				appInstance = (IApplicationInstance)applicationInstances.get(appInstancename);
				if (appInstance != null)
				{
					WMSReadWriteLock clientLock = appInstance.getClientsLockObj();
					
					int clientCount = 0;
					int clientCountTotal = 0;
					long clientRemoveTime = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpStreamerSessionCount = 0;
					long publisherCount = 0;
					long lastTouchTime = 0;
					long touchTimeoutTime = 0;

					// The client counts and timestamps are read together under the instance's
					// client lock, so they describe one moment.
					clientLock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeoutTime = appInstance.getApplicationInstanceTouchTimeout();
						long removeTimeDiff = now - clientRemoveTime;
						long timeoutTime = appInstance.getApplicationTimeout();
						
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(
									JSON.concat("", 237) + appInstance.getContextStr() + JSON.concat("", 135) +
									Base64.endsWith(-49, "") + clientCount + Base64.endsWith(97, "") + mediaCasterCount +
									JSON.concat("", 30) + rtpSessionCount + Base64.endsWith(46, "") + httpStreamerSessionCount + 
									JSON.concat("", 6) + publisherCount + JSON.concat("", 825) + clientCountTotal + 
									JSON.concat("", 4) + timeoutTime + Base64.endsWith(-28, "") + clientRemoveTime + 
									JSON.concat("", 69) + removeTimeDiff + JSON.concat("", 1159) + timeoutTime + 
									Base64.endsWith(2091, "") + lastTouchTime + JSON.concat("", 23) + (now - lastTouchTime) + 
									JSON.concat("", 204) + touchTimeoutTime + JSON.concat("", -55));
						}
										
						// The instance qualifies only if it has no live clients, casters, RTP,
						// HTTP streamer sessions or publishers, has had at least one client, has a
						// positive timeout and a recorded removal time, and has been empty longer
						// than the timeout. Example: timeout 60000 and removal at now-90000 gives
						// 90000 > 60000, so it qualifies.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && timeoutTime > 0 && clientRemoveTime > 0 && removeTimeDiff > timeoutTime)
						{
							// A negative lastTouchTime skips the touch test. Otherwise, with touch
							// timeout 30000 and a touch at now-5000, 5000 is not above 30000 and
							// the instance is kept.
							if (lastTouchTime < 0 || (now - lastTouchTime) > (long)touchTimeoutTime)
							{
								// Dispose of this app instance
								disposeInstance(appInstance, false);
								isDisposed = true;
							}
						}
					}
				    catch (Exception e)
				    {
				    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(225, "") + e.toString());
				    }
					finally
				    {
				    	clientLock.writeLock().unlock();
				    }
				}
			}
		    catch (Exception e)
		    {
		    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(2255, "") + e.toString());
		    }
			finally
		    {
		    	lock.writeLock().unlock();
		    }
			
			// ...and do Watchdogs
			if (appInstance != null && !isDisposed)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// Built from the virtual host's home path and this application's name; the result is
		// returned even when mkdir fails.
		String applicationPath = vhost.getHomePath()+JSON.concat("", 4)+name;
		try
		{
			File file = new File(applicationPath);
			// The directory is created only while running, so calls during or after shutdown do
			// not create folders.
			if (isRunning() && !file.exists())
			{
				file.mkdir();
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 149) + e.toString());
		}
		
		return applicationPath;
	}
	
	public String getConfigPath()
	{
		String configPath = vhost.getHomePath()+JSON.concat("", 341)+name+Base64.endsWith(551, "");
		// When the application-specific file does not exist, a path built from the home path alone
		// is used instead.
		boolean fileExists = new File(configPath).exists();
		if (!fileExists)
			configPath = vhost.getHomePath()+JSON.concat("", 21);

		return configPath;
	}
	
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean ret = false;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The name is looked up exactly as given, without ApplicationInstance.fixName, while
			// getAppInstance normalizes it first.
			ret = applicationInstances.containsKey(appInstanceName);
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(3, "") + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }
	    
		return ret;
	}
	
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Normalized first, so different spellings that fixName maps to one key share one
		// instance.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		
		IApplicationInstance appInstance = null;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		// The write lock is taken even for a plain lookup, so two callers cannot both create an
		// instance for the same name.
		lock.writeLock().lock();
		try
		{
			appInstance = (IApplicationInstance)applicationInstances.get(appInstanceName);
			// If the application instance is not loaded, let's create it
			if (appInstance == null && this.isRunning())
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				// The instance is put in the map before setup, and the write lock keeps other
				// callers out until setup ends.
				applicationInstances.put(appInstanceName, appInstance);
				
				WMSLoggerFactory.initContextLogging(appInstance);
				
	            IConnectionNotify connectionNotifier = new ConnectionNotifier(this);
	            appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

	            // Each of the instance's 20 license counters gets its own LicenseNotifier.
	            for(int i=0;i<licenseCounters.length;i++)
	    		{
	            	ILicenseNotify licenseNotifier = new LicenseNotifier(this);
	            	((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
	    		}
	            
	            ((ApplicationInstance)appInstance).init();

	            appInstance.getModFunctions().onAppStart(appInstance);
	            
	            notifyApplicationInstanceCreate(appInstance);

	            ((ApplicationInstance)appInstance).notifyModuleLoadAll();

	            WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, Base64.endsWith(47, ""), "", 200, appInstanceName);
			}
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(118, "") + e.toString());
	    }
		finally
	    {
	    	lock.writeLock().unlock();
	    }
	    
		return appInstance;
	}

	public String getName()
	{
		return name;
	}

    public void setName(String newName)
    {
    	this.name = newName;
    }
    
	public IVHost getVHost()
	{
		return vhost;
	}
	
    public WMSProperties getProperties()
    {
        return properties;
    }

    // Application Listeners
    public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
        // A set is used, so adding the same listener twice keeps a single entry.
        synchronized(listeners)
        {
        	listeners.add(listener);
        }
    }

    public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
        synchronized(listeners)
        {
        	listeners.remove(listener);
        }
    }

    public void notifyApplicationInstanceCreate(IApplicationInstance instance)
    {
        ArrayList<IApplicationInstanceNotify> targetList = null;
        synchronized(listeners)
        {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during the callback.
            targetList = new ArrayList<IApplicationInstanceNotify>(listeners);
        }
            
        for(IApplicationInstanceNotify listener : targetList)
        {
        	listener.onApplicationInstanceCreate(instance);
        }
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
    {
        ArrayList<IApplicationInstanceNotify> targetList = null;
        synchronized(listeners)
        {
            targetList = new ArrayList<IApplicationInstanceNotify>(listeners);
        }
            
        for(IApplicationInstanceNotify listener : targetList)
        {
        	listener.onApplicationInstanceDestroy(instance);
        }
    }
    
    // Performance Counters
    public IOPerformanceCounter updateIOPerformance()
    {
    	boolean isDebugAppTimeout = false;
    	
        List<ApplicationInstance> values = null;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The instances are copied under the read lock so that adding their I/O runs without
			// holding it.
			values = new ArrayList<ApplicationInstance>((java.util.Collection) applicationInstances.values());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 1159) + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }	    
        
        if(values != null)
        {
        	if(isDebugAppTimeout)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(5, "")+values.size());
            for(ApplicationInstance instance : values)
            {
            	if(isDebugAppTimeout)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 4)+instance.getName());
                // Each instance adds its figures into the shared ioCounter, and the same counter
                // object is returned.
                instance.addIOPerformance(ioCounter);
            }
        }

    	return ioCounter;
    }
    
    public IOPerformanceCounter updateIOPerformance(int ioType)
    {
        List<ApplicationInstance> values = null;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			values = new ArrayList<ApplicationInstance>((java.util.Collection) applicationInstances.values());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(-1, "") + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }	    
        
        if(values != null)
        {
            for(ApplicationInstance instance : values)
            {
                // ioType indexes an eight-slot array, so it must be 0 to 7.
                instance.addIOPerformance(ioType, ioCounters[ioType]);
            }
        }

    	return ioCounters[ioType];
    }

    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter parent)
    {
    	// The totals are refreshed and then cloned. The parent gets the new snapshot together with
    	// the previous one, and the new snapshot is stored for the next call.
    	updateIOPerformance();
		IOPerformanceCounter newNext = ioCounter.clone();
		parent.addDifference(newNext, lastIoCounter);
		lastIoCounter = newNext;
    	return ioCounter;
    }

    public IOPerformanceCounter addIOPerformance(int ioType, IOPerformanceCounter parent)
    {
    	updateIOPerformance(ioType);
		// Works like the method above but per I/O type, each type keeping its own previous
		// snapshot in lastIoCounters.
		IOPerformanceCounter newNext = ioCounters[ioType].clone();
		parent.addDifference(newNext, lastIoCounters[ioType]);
		lastIoCounters[ioType] = newNext;
    	return ioCounters[ioType];
    }
    
    public long getMessagesInCount()
    {
    	return ioCounter.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
    	return ioCounter.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
    	return ioCounter.getMessagesOutCount();
    }

    public long getMessagesOutCountRate()
    {
    	return ioCounter.getMessagesOutCountRate();
    }

    public long getMessagesInBytes()
    {
    	return ioCounter.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
    	return ioCounter.getMessagesInBytesRate();
    }

    public long getMessagesOutBytes()
    {
    	return ioCounter.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
    	return ioCounter.getMessagesOutBytesRate();
    }

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// No range check here; connectionType must be 0 to 7.
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}		
	
	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Publishes the timer value divided by 1000 as a Double; for example, 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-97, ""), new Double((double)startTimer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int ioType)
	{
		return ioCounters[ioType];
	}
	
	public String readAppConfig(String appInstanceName)
	{
		// The path comes from the application alone, so every instance name reads the same file.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appInstanceName, String path)
	{
		return Server.writeXMLConfig(getConfigPath(),path);
	}	
	
    public LicenseCounter getLicenseCounter(int licenseType)
	{
		// A type of 20 or higher returns null instead of throwing.
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		else
			return null;
	}	
    
	public void getProtocolUsage(boolean[] localProtocolUsage)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();
		
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstanceList.addAll(applicationInstances.values());
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(34, "") + e.toString());
	    }
		finally
	    {
	    	lock.readLock().unlock();
	    }
	    
	    // The caller's array is passed to each instance in turn, after the lock is released.
	    for(IApplicationInstance appInstance : appInstanceList)
	    {
	    	if(appInstance==null)
	    		continue;
	    	appInstance.getProtocolUsage(localProtocolUsage);
	    }
	}	
	
	/**
	 * Only clears the flag; unlike shutdown, it leaves the existing instances in place.
	 */
	public void setRunningToFalse()
	{
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

}
