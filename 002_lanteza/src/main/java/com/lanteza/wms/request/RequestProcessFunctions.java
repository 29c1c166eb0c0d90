package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

// hands a client's complete command and data messages on: connect to ModuleConnect, the answers to the
// server's own calls to the client's call results, every other command to the method of that name in the
// application's modules, and stream data to the stream's callbacks
public class RequestProcessFunctions
{
	public static final String CMD_CONNECT = "connect";
	public static final String CMD_RESULT = "_result";
	public static final String CMD_ERROR = "_error";

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iterator = functions.iterator();
		while (iterator.hasNext())
		{
			RequestFunction function = (RequestFunction)iterator.next();
			if (function.isPartial())
				continue;
			try
			{
				processFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error(client.getClientId() + ": " + e.toString());
			}
		}
	}

	private static void processFunction(IVHost vhost, Client client, RequestFunction function)
	{
		int type = function.getType();
		if (type != 20 && type != 17 && type != 18 && type != 15)
			return;

		AMFDataList message = function.getMessage();
		if (message.size() == 0 || message.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String command = (String)message.get(0).getValue();

		if (type == 20 || type == 17)
		{
			if (command.equals(CMD_CONNECT))
			{
				ModuleConnect.connect(vhost, client, function, message);
				return;
			}
			if (command.equals(CMD_RESULT) || command.equals(CMD_ERROR))
			{
				client.getCallResults().handleResult(client, function, message);
				return;
			}
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		if (function.getSrc() > 0 && (type == 18 || type == 15))
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		boolean invoked = modFunctions != null && (modFunctions.invoke(command, client, function, message) || modFunctions.invokeComponent(command, client, function, message));
		if (!invoked && function.getSrc() > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
		}
	}
}
