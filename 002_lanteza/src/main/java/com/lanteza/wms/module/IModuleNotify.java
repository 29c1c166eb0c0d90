/*
 * Told of a ModuleItem when it is loaded and unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);

	public void onModuleUnload(ModuleItem moduleItem);
}
