/*
 * Keeps a virtual host's registry of clients and applications, hands out connection and media
 * caster ids, and runs periodic housekeeping. doWatchdog drives that housekeeping. It times out
 * idle clients through checkClientTimeout and stopClient, and unloads deletable applications under
 * the application write lock. It then refreshes each application's IO figures, calls the watchdogs
 * of the subsystem contexts, closes sessions that stayed unidentified, and finally runs the key
 * store map list's watchdog. Client and application maps are concurrent, and every sweep walks a
 * copied snapshot, so entries can be added or removed while it runs. An RTSP session is stopped by
 * scanning the session map for a matching RTSP session id.
 */
package com.lanteza.wms.vhost;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.mina.common.IoSession;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	private static final Class<VHost> vhostClass;
	
	/**
	 * Keyed by client id. Being a ConcurrentHashMap, it allows puts and removes from other threads
	 * while the watchdog reads it, without ConcurrentModificationException.
	 */
	private final Map<Integer, IClient> clients = new ConcurrentHashMap<Integer, IClient>();
	/**
	 * Keyed by application name; cleanupApplications and updateApplicationIOPerformance iterate
	 * copies of its keys or values.
	 */
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	private final Object clientLock = new Object();
	private final Object streamLock = new Object();

	/**
	 * Both id generators start from 100. Each increment is made while holding the generator object
	 * as a monitor.
	 */
	private NetConnectionID netConnectionId = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis(): 90000 is 90
	 * seconds without a touch.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int applicationTimeout = 6000;
	/**
	 * Milliseconds. A value of 0 or below turns off the unidentified-session sweep, and half of it
	 * is the minimum gap between sweeps.
	 */
	private int unidentifiedSessionTimeout = 30000;
	/**
	 * A value of -1 means no sweep has run yet, so the first watchdog pass sweeps at once.
	 */
	private long lastCheckTime = -1;

	private StreamList streamList = new StreamList();

	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	
	private RandomIdGenerator clientIdGenerator = null;
	
	private DomainToKeyStoreMapList domainToKeyStoreMapList = new DomainToKeyStoreMapList(this);
	
	private boolean verboseLogging = false;

	@Override
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamList;
	}

	@Override
	public int getClientTimeout()
	{
		return clientTimeout;
	}

	@Override
	public int getNextNetConnectionId()
	{
		int id = 0;
		// Synchronizing on the generator serializes the increments, so each concurrent caller gets
		// its own value.
		synchronized (netConnectionId)
		{
			id = netConnectionId.incNetConnectionID();
		}
		return id;
	}
	
	public int getNextMediaCasterId()
	{
		int id = 0;
		synchronized (mediaCasterIdGenerator)
		{
			id = mediaCasterIdGenerator.incMediaCasterID();
		}
		return id;
	}

	@Override
	@NoMBean
	public IClient getClient(int clientId, boolean createClient)
	{
		IClient client = null;
		try
		{
			// Only the id -1 together with createClient makes a new client. Any other call is a
			// plain lookup that yields null when the id is absent, so getClient(-1, false)
			// normally returns null.
			if (clientId == -1 && createClient)
			{
				int newClientId = clientIdGenerator.getNextId();
				client = new Client(this, newClientId);
				// The client is registered under the generated id right after construction, so
				// later lookups by that id find it.
				clients.put(newClientId, client);
			}
			else
			{
				client = clients.get(clientId);
			}
		}
		catch (VHost$NullPointerException exception)
		{
			client = null;
		}
		return client;
	}

	@Override
	@NoMBean
	public void reparentClient(IClient client)
	{
		try
		{
			// The client leaves its old host's map before it is reparented and added here. When
			// the old host is this one, it is removed and re-added under the same id.
			VHost vhost = (VHost)client.getVHost();
			int clientId = client.getClientId();
			vhost.clients.remove(clientId);
			client.reparentClient(this);
			clients.put(clientId, client);
		}
		catch(VHost$NullPointerException exception)
		{}
	}

	@Override
	@NoMBean
	public IClient getClient(int clientId)
	{
		try
		{
			return getClient(clientId, false);
		}
		catch(VHost$NullPointerException exception)
		{
			return null;
		}
	}

	private final void cleanupApplications()
	{
		try
		{
			// Copying the keys keeps the iteration stable while applications are added or unloaded
			// concurrently.
			ArrayList<String> list = new ArrayList<String>(applications.keySet());
			list.forEach((name) -> {
				// Looked up again because the application may have been removed after the snapshot
				// was taken.
				IApplication app = applications.get(name);
				if (app != null)
				{
					// The logging context is cleared before and after each application, so one
					// application's context does not carry over to the next.
					VHostUtils.clearLoggingContext();
					Application appCore = (Application)app;
					// The application's own watchdog runs before the lock is taken. The canDelete
					// check and the unload then happen within one write-lock hold, with no other
					// holder of that lock in between.
					appCore.doWatchdog();
					WMSReadWriteLock wmsReadWriteLock = getApplicationLock();
					wmsReadWriteLock.writeLock().lock();
					try
					{
						if (appCore.canDelete())
						{
							if(verboseLogging)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
								int key = LiveStreamRecorderBase$1.regionMatches();
								logger.info(LiveStreamRecorderBase$1.regionMatches(15 + 11,
										key * 3 % key == 0 ? ""
										: LiveStreamRecorderBase$1.regionMatches(104, "")));
							}
							unloadApplication(app, false);
						}
					}
					catch (Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
						int key = LiveStreamRecorderBase$1.regionMatches();
						logger.error(LiveStreamRecorderBase$1.regionMatches(78 + 87,
								key * 3 % key != 0
								? CommandInterfaceRequestEncoder$1.replace("", 73) : ""), e);
					}
					finally
					{
						// Unlocking in finally releases the lock even when canDelete or the unload
						// throws.
						wmsReadWriteLock.writeLock().unlock();
					}
					VHostUtils.clearLoggingContext();
				}
			});
		}
		catch(VHost$NullPointerException exception)
		{}			
	}
	
	@NoMBean
	public void doWatchdog()
	{
		// debug tracing switch, off
		int debugLog = 0;
		try
		{
			if (debugLog != 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(62, "")
						: "", 57 * 23));
			}
			// Each step has its own try, so a failure is logged and the later steps still run.
			// Client timeouts run first, before applications are checked for deletion.
			checkClientTimeout();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
					? LiveStreamRecorderBase$1.regionMatches(5, "")
					: "", 1234 / 193), e);
		}
		
		try
		{
			if (debugLog != 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
						? LiveStreamRecorderBase$1.regionMatches(118, "")
						: "", 157 / 42));
			}
			cleanupApplications();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 53), 27 * 33), e);
		}	

		try
		{
			if (debugLog != 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
						? CommandInterfaceRequestEncoder$1.replace("", 58)
						: "", 57 * 19));
			}
			updateApplicationIOPerformance();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(50, ""), 44 - -2), e);
		}
		
		try
		{
			// Subsystem contexts each get their own watchdog call, in a fixed order.
			getUDPTransportManager().doIdle();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
					? CommandInterfaceRequestEncoder$1.replace("", 52)
					: "", 103 + 122), e);
		}
	
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 64), 35 * 57), e);
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(102, ""), 972 / 218), e);
		}

		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 105), 63 - -3), e);
		}

		try
		{
			getThumbnailerContext().doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 84), 86 + 51), e);
		}

		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(103, ""), -28 - 50), e);
		}

		try
		{
			closeUnidentifiedSessions();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 13), 25 * 55), e);
		}
		
		try
		{
			// The key store map list is checked last, after sessions are closed.
			domainToKeyStoreMapList.doWatchdog();
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(Application.class).error(CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(95, ""), -50 - 8), e);
		}

	}
	
	private final void closeUnidentifiedSessions()
	{
		
		// With a timeout of 30000 and a last sweep at 0, a pass at 14000 is skipped because 14000
		// is not over 15000. A pass at 16000 sweeps and records 16000.
		long checkTime = System.currentTimeMillis();
		if (unidentifiedSessionTimeout > 0)
		{
			if (lastCheckTime < 0 || (checkTime - lastCheckTime) > (unidentifiedSessionTimeout / 2))
			{
				lastCheckTime = checkTime;
				
				// The timeout is passed on to the session map. A null result means there is
				// nothing to close.
				List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
				if (sessions != null)
				{
                    for (Object session : sessions)
                    {

                        // Entries that are not IoSession instances are left alone.
                        if (session instanceof IoSession)
                        {
                            int key = CommandInterfaceRequestEncoder$1.replace();
                            String remoteAddress = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
                                    : CommandInterfaceRequestEncoder$1.replace("", 39), 15 + 21);

                            try
                            {
                                // If the remote address cannot be read, a warning is logged and
                                // the default text is used in the info log.
                                remoteAddress = ((IoSession)session).getRemoteAddress().toString();
                            }
                            catch (Exception e)
                            {
                                int warnKey = CommandInterfaceRequestEncoder$1.replace();
                                WMSLoggerFactory.getLogger(VHost.class).warn(CommandInterfaceRequestEncoder$1.replace(warnKey * 3 % warnKey != 0
                                        ? CommandInterfaceRequestEncoder$1.replace("", 7)
                                        : "", 55 * 33), e);
                            }

                            int infoKey = CommandInterfaceRequestEncoder$1.replace();
                            WMSLoggerFactory.getLogger(VHost.class).info(CommandInterfaceRequestEncoder$1.replace(infoKey * 2 % infoKey != 0
                                    ? LiveStreamRecorderBase$1.regionMatches(112, "")
                                    : "", 411 / 71) + remoteAddress);

                            // Close failures are swallowed, so the remaining sessions are still
                            // closed.
                            try
                            {
                                ((IoSession)session).close();
                            }
                            catch (Exception e)
                            {}
                        }
                    }
				}
				
			}
		}
		
	}

	@NoMBean
	public void updateApplicationIOPerformance()
	{
		try
		{
			// A snapshot of the applications keeps the loop stable while the map changes.
			ArrayList<IApplication> list = new ArrayList<IApplication>(applications.values());
			list.forEach((app) -> {
				app.updateIOPerformance();
			});
		}
		catch(VHost$NullPointerException exception)
		{}			
	}

	@NoMBean
	public void checkClientTimeout()
	{
		try
		{
			// One timestamp serves the whole sweep, so every client is measured against the same
			// instant.
			long now = System.currentTimeMillis();
			List<Integer> denied = new ArrayList<Integer>();
			ArrayList<Integer> list = new ArrayList<Integer>(clients.keySet());
			list.forEach((clientId) -> {
				IClient client = clients.get(clientId);
				if(client != null)
				{
					long touch = ((Client)client).getTouch();		
					// A client times out only when it is not waiting for IO, has been touched, and
					// has been idle longer than clientTimeout. Touch 1000 at now 91001 is exactly
					// 90000 and is kept, while 91002 is timed out. A touch of 0 is set now, which
					// starts its clock.
					if(!((Client)client).isWaitingForIO() && touch > 0L && (now - touch) > clientTimeout)
						denied.add(clientId);
					else if (touch == 0L)
						client.touch();
				}
			});
			
			// Clients are collected first and stopped after the scan, so stopping never affects
			// the pass that decides who timed out.
			denied.forEach((clientId) -> {
				IClient client = clients.get(clientId);
				// The client's thread context is set before logging and stopping. Errors from it
				// are ignored, so the stop still happens.
				try { if (client != null) client.setThreadContext(); } catch (Exception e) {}
				WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
				int key = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(31 * 13,
						key * 2 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(120, ""));
				int key1 = LiveStreamRecorderBase$1.regionMatches();
				String message = prefix + clientId + LiveStreamRecorderBase$1.regionMatches(181 / 51,
						key1 * 3 % key1 == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 68));
				int key2 = LiveStreamRecorderBase$1.regionMatches();
				String category = LiveStreamRecorderBase$1.regionMatches(3 * 15,
						key2 * 2 % key2 != 0
						? CommandInterfaceRequestEncoder$1.replace("", 11) : "");
				int key3 = LiveStreamRecorderBase$1.regionMatches();
				// The log entry carries the status 401 and the client id as text.
				logger.info(message, category,
						LiveStreamRecorderBase$1.regionMatches(697 / 126,
						key3 * 2 % key3 == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(2, "")), 401,
						"" + clientId);
				stopClient(clientId);
				try
				{
					// After each stop, a VHostWorkerThread is cleared so state from the stopped
					// client does not remain on the thread.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				} catch (Exception e) {}
			});
		}
		catch(VHost$NullPointerException exception)
		{}			
	}
	
	@Override
	@Deprecated
	public void killRTSPSession(String sessionId)
	{
		try
		{
			// Delegates to stopRTSPSession.
			stopRTSPSession(sessionId);
		}
		catch(VHost$NullPointerException exception)
		{}	
	}

	@Override
	public void stopRTSPSession(String sessionId)
	{
		try
		{
			IoSession foundSession = null;
			// Linear scan over all sessions. Sessions without a session info attribute are
			// skipped, and the first session whose RTSP id matches wins.
			for (IoSession session : (List<IoSession>)(List)sessionMap.getSessions())
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(374 / 123,
						key * 4 % key == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(114, "")));
				if (sessionInfo == null)
					continue;
				String currentSessionId = sessionInfo.getRTSPSessionId();
				// A null sessionId never matches, because equals is called on the stored id.
				// Likewise, an unknown id closes nothing.
				if (currentSessionId != null && currentSessionId.equals(sessionId))
				{
					foundSession = session;
					break;
				}
			}
			int key = LiveStreamRecorderBase$1.regionMatches();
			// The debug line is written whether or not a session was found.
			WMSLoggerFactory.getLogger(null).debug(LiveStreamRecorderBase$1.regionMatches(31 * 23,
					key * 5 % key != 0
					? CommandInterfaceRequestEncoder$1.replace("", 89)
					: "") + sessionId);
			if (foundSession != null)
				foundSession.close();
		}
		catch (Exception e)
		{
			// Any failure in the scan or the close is logged here, not thrown to the caller.
			int key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(VHost.class).error(LiveStreamRecorderBase$1.regionMatches(21 * 39,
					key * 2 % key != 0
					? CommandInterfaceRequestEncoder$1.replace("", 106) : ""), e);
		}
	}
}
