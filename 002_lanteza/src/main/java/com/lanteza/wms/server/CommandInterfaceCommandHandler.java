/*
 * Maps a query string to an ordered list of command objects and, for a request, picks the first
 * one that says it can handle it. All reads and writes of the map go through one lock, and readers
 * get copies, so registration and lookup can run on different threads. Commands can be registered
 * as instances, or by class name through the class's no-argument constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys are matched exactly, and list order decides which command getCommand returns.
	 */
	private Map<String,List<ICommandInterfaceCommand>> commandMap = new HashMap<String,List<ICommandInterfaceCommand>>(); 
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	/**
	 * Appends at the end of the key's list.
	 */
	public void addCommand(String queryStr, String className)
	{
		addCommand(queryStr, className, -1);
	}
	
	public void addCommand(String queryStr, ICommandInterfaceCommand commandClass)
	{
		addCommand(queryStr, commandClass, -1);
	}
	
	/**
	 * Loads and instantiates className by reflection. Any failure, such as a class that is not
	 * found, has no usable no-argument constructor or is not an ICommandInterfaceCommand, is
	 * logged and nothing is registered.
	 */
	@SuppressWarnings("rawtypes")
	public void addCommand(String queryStr, String className, int idx)
	{
		ICommandInterfaceCommand ociClass = null;
		
		try
		{
			Class ociClassClass = Class.forName(className);
			if(ociClassClass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.endsWith(1050 / 173, "")+className);
				return;
			}

			ociClass = (ICommandInterfaceCommand) ociClassClass.newInstance();
			if(ociClass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.concat("", 311 / 72)+className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.endsWith(55 - -32, "")+e.toString());
		}
		
		if(ociClass != null)
			addCommand(queryStr, ociClass, idx);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void addCommand(String queryStr, ICommandInterfaceCommand commandClass, int idx)
	{
		synchronized(lock)
		{
			List commandList = commandMap.get(queryStr);
			if(commandList == null)
			{
				commandList = new ArrayList();
				commandMap.put(queryStr, commandList);
			}
			
			// An idx outside 0..size-1 appends; otherwise the command is inserted and later
			// entries shift. For example, idx 0 on a list of two puts the new command first.
			if(idx<0 || idx>=commandList.size())
				commandList.add(commandClass);
			else
				commandList.add(idx, commandClass);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public Set<String> getCommandNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized(lock)
		{
			keys.addAll(commandMap.keySet());
		}
		return keys;
	}
	
	/**
	 * Returns a copy in registration order, or an empty list for an unknown key.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List<ICommandInterfaceCommand> getCommands(String queryStr)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List commandList = commandMap.get(queryStr);
			if(commandList != null)
			{
				commands.addAll(commandList);
			}
		}
		return commands;
	}

	/**
	 * Returns the first non-null command, in list order, whose canHandle is true, or null if none
	 * is. A canHandle that throws counts as a refusal and the search goes on. canHandle runs while
	 * the lock is held, so a slow one delays registration until it returns.
	 */
	public ICommandInterfaceCommand getCommand(String queryStr, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand command = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commandMap.get(queryStr);
			if(commandList != null)
			{
				for(ICommandInterfaceCommand commandObj : commandList)
				{
					if(commandObj != null)
					{
						try
						{
							if(commandObj.canHandle(requestMessage))
							{
								command = commandObj;
								break;
							}
						}
						catch(Exception e)
						{
						}	
					}
				}
			}
		}

		
		return command;

	}
}
