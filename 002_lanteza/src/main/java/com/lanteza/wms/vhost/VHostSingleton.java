/*
 * Keeps one shared registry of virtual hosts keyed by name, plus a list of IVHostNotify listeners
 * that hear about each host's lifecycle. A host is created only through getInstance with the
 * create flag. It is then announced to the server, if one was set, and to the listeners. The
 * expected order is creation, then init, then shutdown, which removes the host from the registry.
 * Listener calls run on a copy of the list taken under its lock. If a listener throws, the
 * exception reaches the caller and the remaining listeners are not called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class VHostSingleton
{
    // Entries are added only by getInstance with the create flag and removed by shutdown or
    // remove; the map itself holds no lock.
    private static Map vhostMap = new HashMap();
    // Every read or change of this list holds the list's own monitor.
    private static List listeners = new ArrayList();
    // While this is null, new hosts are still created and reported to listeners, but the server is
    // not told.
    private static IServer server = null;

    public static IVHost getInstance(String vHostName)
    {
        // Lookup only, so an unknown name returns null.
        return getInstance(vHostName, false);
    }

    public static IVHost getInstance(String vHostName, boolean createIfNotExists)
    {
        // An existing entry is never replaced, so repeated calls with the flag set return the same
        // instance.
        if (vhostMap.get(vHostName) == null && createIfNotExists)
        {
            VHost vhost = new VHost(vHostName);
            // The host is stored before the server and listeners are called, so a callback that
            // looks the name up finds it.
            vhostMap.put(vHostName, vhost);

            if (server != null)
                ((Server)server).onNewVHost(vhost);

            notifyVHostCreate(vhost);
        }

        return (IVHost)vhostMap.get(vHostName);
    }

    // Does nothing for a name that was not created first.
    public static void init(String vHostName, String configSubFolder)
    {
        IVHost vhost = (IVHost)vhostMap.get(vHostName);

        if (vhost != null)
        {
            // The host is initialised before context logging starts and before listeners are told,
            // so onVHostInit sees a host that is already set up.
            vhost.init(configSubFolder);

            WMSLoggerFactory.initContextLogging(vhost);

            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.concat("/24/)", 15 + 74), "vhost-start", 200, vHostName);

            VHostSingleton.notifyVHostInit(vhost);
        }
    }

    public static void setServer(IServer server)
    {
        VHostSingleton.server = server;
    }

    public static void shutdown(String vHostName)
    {
        IVHost vhost = (IVHost)vhostMap.get(vHostName);

        if (vhost != null)
        {
            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.concat("", 54 - 11), "vhost-stop", 200, vHostName);
        } else
        {
        	WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.endsWith(1209 / 183, "pogz~"), "vhost-stop", 200, vHostName);
        }

        // Listeners are notified even for an unknown name, in which case they receive null.
        notifyVHostShutdownStart(vhost);

        if (vhost != null)
            vhost.shutdown();
        
        // Removal happens after the host has shut down, so onVHostShutdownComplete gets a host
        // that can no longer be found by name.
        vhostMap.remove(vHostName);

        notifyVHostShutdownComplete(vhost);
    }

    public static List getVHostNames()
    {
    	// Returns a copy, so the caller may change it without touching the registry; the order
    	// follows HashMap and is not fixed.
    	return new ArrayList(vhostMap.keySet());
    }
    
    public static void remove(String vHostName)
    {
        // Drops the entry without shutting the host down and without telling listeners.
        vhostMap.remove(vHostName);
    }
    
    //VHostListener support

    public static void addVHostListener(IVHostNotify listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    // Removes from the same list that addVHostListener fills.
    public static void removeApplicationListener(IVHostNotify listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
        ArrayList list = null;
        // Copying under the lock and calling listeners outside it lets a listener add or remove
        // listeners without a ConcurrentModificationException; such a change takes effect from the
        // next event.
        synchronized (listeners)
        {
            list = new ArrayList(listeners);
        }
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            IVHostNotify listener = (IVHostNotify)i.next();
            listener.onVHostClientConnect(vhost, client, function, params);
        }
    }

    public static void notifyVHostCreate(IVHost vhost)
    {
        ArrayList list = null;
        // Same snapshot pattern as notifyVHostClientConnect.
        synchronized (listeners)
        {
            list = new ArrayList(listeners);
        }
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            IVHostNotify listener = (IVHostNotify)i.next();
            listener.onVHostCreate(vhost);
        }

    }

    public static void notifyVHostInit(IVHost vhost)
    {
        ArrayList list = null;
        synchronized (listeners)
        {
            list = new ArrayList(listeners);
        }
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            IVHostNotify listener = (IVHostNotify)i.next();
            listener.onVHostInit(vhost);
        }

    }

    public static void notifyVHostShutdownStart(IVHost vhost)
    {
        ArrayList list = null;
        synchronized (listeners)
        {
            list = new ArrayList(listeners);
        }
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            IVHostNotify listener = (IVHostNotify)i.next();
            listener.onVHostShutdownStart(vhost);
        }

    }

    public static void notifyVHostShutdownComplete(IVHost vhost)
    {
        ArrayList list = null;
        synchronized (listeners)
        {
            list = new ArrayList(listeners);
        }
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            IVHostNotify listener = (IVHostNotify)i.next();
            listener.onVHostShutdownComplete(vhost);
        }

    }
}
