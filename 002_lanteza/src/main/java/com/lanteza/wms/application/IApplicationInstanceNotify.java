/*
 * Listener told when an instance of an application is created or destroyed; it is registered
 * through IApplication.addApplicationInstanceListener.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance appInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
