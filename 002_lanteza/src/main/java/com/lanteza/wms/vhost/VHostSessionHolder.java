/*
 * Plain holder of one session's state: the I/O session, vhost, start time (-1 when unset), client,
 * protocol number and idle notifier.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public long startTime = -1;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
