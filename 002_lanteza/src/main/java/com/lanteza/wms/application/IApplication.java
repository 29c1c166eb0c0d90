/*
 * Contract for one server application, covering the whole lifecycle. It handles shutdown or
 * restart and its named instances, which are loaded, fetched and shut down by name. It holds
 * listeners told of instance creation and destruction, and the properties and vhost it belongs to.
 * It exposes I/O performance counters with variants per I/O type, message counts, byte totals and
 * rates in both directions, and connection and license counters and validators. The running flag
 * is read with isRunning and cleared with setRunningToFalse.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean restart);
	public void shutdownAppInstance(String applicationInstance);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public void setName(String newName);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int ioType);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter parent);
	public IOPerformanceCounter addIOPerformance(int ioType, IOPerformanceCounter parent);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int ioType);
	public LicenseCounter getLicenseCounter(int licenseType);
	/**
	 * Returns nothing, so results go into the array the caller passes in.
	 */
	public void getProtocolUsage(boolean[] localProtocolUsage);
	public void setRunningToFalse();
	public boolean isRunning();
}
