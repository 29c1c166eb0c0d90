/*
 * A command that says which requests it takes, then answers them.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage message);
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
