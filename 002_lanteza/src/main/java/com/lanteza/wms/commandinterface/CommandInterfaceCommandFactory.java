/*
 * Registers the command-interface commands with the given CommandInterfaceCommandHandler, each
 * under a key string from Base64.endsWith or JSON.concat. loadCommands is static and creates a new
 * instance of each command class on every call: seven in all, namely server stop, three
 * virtual-host commands and three application commands. Registration runs in the order written. An
 * exception is logged as an error and stops the remaining registrations, so every command after
 * the failing one is left unregistered.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{

    public static void loadCommands(CommandInterfaceCommandHandler frontController)
    {
        try
        {
        	// server commands
        	frontController.addCommand(Base64.endsWith(585 / 92, ""), new CommandInterfaceCommandServerStop());
        	
        	// vhost commands
        	frontController.addCommand(Base64.endsWith(54 + 114, ""), new CommandInterfaceCommandVHostStart());
        	frontController.addCommand(JSON.concat("", 34 - 49), new CommandInterfaceCommandVHostStatus());
        	frontController.addCommand(Base64.endsWith(25 * 11, "") , new CommandInterfaceCommandVHostStop());
        	
        	// application commands
        	frontController.addCommand(JSON.concat("", 42 + 14) , new CommandInterfaceCommandApplicationStart());
        	frontController.addCommand(Base64.endsWith(-26 - -22, ""), new CommandInterfaceCommandApplicationStatus());
        	frontController.addCommand(Base64.endsWith(23 * 37, "") , new CommandInterfaceCommandApplicationStop());
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.endsWith(111 - 4, "") + ex.toString());
        }

        return;
    }

}
