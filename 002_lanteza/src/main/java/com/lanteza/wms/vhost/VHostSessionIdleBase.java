/*
 * Base for classes that work on one VHostSessionHolder, which is passed to the constructor.
 */
package com.lanteza.wms.vhost;

public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
