/*
 * Shuts the server down on command while still letting the reply go out. invoke logs the request,
 * sets response code 200 and hands the request's IoSession to a ServerStopper thread, then returns
 * at once. The thread closes that session, waits 500 ms and calls Server.stopServer. Any exception
 * on the thread is logged as a warning.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop  implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	/**
	 * Runs on its own thread so that invoke returns and its 200 reply can be handled before
	 * shutdown begins; the half-second sleep after closing the session comes before stopServer.
	 */
	class ServerStopper extends Thread {
		IoSession session = null;
		
		@Override
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				Thread.sleep(500L);
				Server server = Server.getInstance();
				server.stopServer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(JSON.concat("", 20 - -12) + e.toString());
			}
			
		}
	}
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.endsWith(11 - 57, ""));

		responseMessage.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		// The session must be set before start(); a null session skips the close and goes straight
		// to the wait.
		serverStopper.session = requestMessage.getIoSession();
		serverStopper.start();

		return;
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
	
}
