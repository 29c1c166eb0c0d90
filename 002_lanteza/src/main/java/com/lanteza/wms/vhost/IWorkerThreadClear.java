/*
 * Implemented by threads whose clear method ThreadPoolExecutorReinit calls after each task they
 * run.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
