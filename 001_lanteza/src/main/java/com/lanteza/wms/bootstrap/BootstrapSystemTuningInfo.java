package com.lanteza.wms.bootstrap;

/**
 * What the server tuning reads of the machine it runs on: processor cores and the heap size in megabytes.
 */
public class BootstrapSystemTuningInfo
{
	private static BootstrapSystemTuningInfo systemTuningInfo = null;

	private int cores = 1;
	private long heapMemory = 0;

	/**
	 * The instance is built on the first call and then kept. The method is synchronized so that
	 * threads calling it first at the same time get the same instance.
	 */
	public static synchronized BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		if (systemTuningInfo == null)
		{
			systemTuningInfo = new BootstrapSystemTuningInfo();
			systemTuningInfo.cores = Runtime.getRuntime().availableProcessors();
			// maxMemory is in bytes and this rounds down to whole megabytes, so a 512 MiB heap
			// gives 512.
			systemTuningInfo.heapMemory = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		}
		return systemTuningInfo;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}
}
