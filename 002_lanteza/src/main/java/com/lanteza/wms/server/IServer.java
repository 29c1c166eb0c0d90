/*
 * Declares the operations a server implementation exposes. These include starting and stopping the
 * command interface; starting, stopping, reloading, suspending and unbinding virtual hosts; and
 * reporting uptime and performance counters. It also hands out thread pools, properties, UDP port
 * managers and the client id generator. Other members cover listener registration, reading and
 * writing named configuration files, WOWZ connection flags and transcoder license counts. Several
 * getters carry the NoMBean annotation.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void startCommandInterface();

	public void stopCommandInterface();

	public String getVersion();
	
	public void reloadVHostConfig();
	
	public void stopVHost(String name);
	public void stopVHosts();
	
	public void startVHost(String name);
	public void startVHosts();
	
	/**
	 * Overloaded: one form takes no argument, the other a transport id.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter();

	public @NoMBean IOPerformanceCounter getIoPerformanceCounter(int transportId);

	/**
	 * The per-transport overload returns the narrower ConnectionCounterSimple type rather than
	 * ConnectionCounter.
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter();

	public @NoMBean ConnectionCounterSimple getConnectionCounter(int transportId);

	/**
	 * Uptime is offered both as a string and as a count of seconds in a double.
	 */
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();


	public @NoMBean HostPort getCommandInterfaceHostPort();
	public @NoMBean void setCommandInterfaceHostPort(HostPort val);

	public String[] getUserAgents();
	public void setUserAgents(String[] val);

	public void addServerListener(IServerNotify serverListener);
	public void removeServerListener(IServerNotify serverListener);
	
	@SuppressWarnings("rawtypes")
	public List getAdminInterfaceObjectList();

	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int size);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int size);
	
	public @NoMBean ThreadPool getThreadPool();
	public @NoMBean ThreadPool getTransportThreadPool();
	public @NoMBean ThreadPool getHandlerThreadPool();

	
	public WMSProperties getProperties();
	
	public RandomIdGenerator getClientIdGenerator();
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties prop);
	public boolean isDynamicLogContextLoaded(String contextName);

	public VHostList getVHostList();
	
	public void suspendAllVHosts();
	public void unbindAllVHosts();
	public void suspendServer();
	public boolean isSuspended();
	
	public void stopAdminAgent();

	public UDPPortManager getUDPPortManager();
	public UDPPortSharingManager getUDPPortSharingManager();

	/**
	 * readConfig returns a String, and writeConfig reports its outcome as a boolean.
	 */
	public String readConfig(String fileName);
	public boolean writeConfig(String fileName, String config);
	
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	
	public boolean isAcceptWOWZConnections();
	public void setAcceptWOWZConnections(boolean val);

	public boolean isInitiateWOWZConnections();
	public void setInitiateWOWZConnections(boolean val);
	
	/**
	 * Both license figures are returned as long values.
	 */
	public long getTranscoderLicenseInUse();
	public long getTranscoderLicenseTotal();
}
