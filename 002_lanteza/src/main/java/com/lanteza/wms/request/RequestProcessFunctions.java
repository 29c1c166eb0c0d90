/*
 * Takes a client's queued messages in order and handles each one on its own. The message's numeric
 * type decides the route. Types 19 and 16 go to the shared object parser. Types 20, 17, 18 and 15
 * are read as an AMF list whose first value must be a string naming the command. Any other type is
 * dropped. Commands other than connect and results need the client's application instance. Shared
 * object bodies are walked with a ByteBuffer, event by event, against one shared object looked up
 * by name.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

// hands a client's complete command and data messages on: connect to ModuleConnect, the answers to the
// server's own calls to the client's call results, every other command to the method of that name in the
// application's modules, stream data to the stream's callbacks, and shared object events to the shared object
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
			// The list is raw, so each element is cast to RequestFunction here.
			RequestFunction function = (RequestFunction)iterator.next();
			// A partial message is skipped but not removed from the list.
			if (function.isPartial())
				continue;
			try
			{
				processFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				// Exceptions are caught per message, so one bad message does not stop the ones
				// after it. Only e.toString() is logged, with the client id, and no stack trace.
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error(client.getClientId() + ": " + e.toString());
			}
		}
	}

	private static void processFunction(IVHost vhost, Client client, RequestFunction function)
	{
		int type = function.getType();
		if (type == 19 || type == 16)
		{
			processSharedObject(client, function);
			return;
		}
		// Types other than these four and the two shared object types are ignored without a log.
		if (type != 20 && type != 17 && type != 18 && type != 15)
			return;

		AMFDataList message = function.getMessage();
		// An empty message, or one whose first value is not a string, has no command name and is
		// dropped.
		if (message.size() == 0 || message.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String command = (String)message.get(0).getValue();

		// connect, _result and _error are special only for types 20 and 17. For types 18 and 15
		// those names fall through to the module lookup below.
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
		// Until the client has an application instance, every other command is dropped.
		if (appInstance == null)
			return;

		// Types 18 and 15 with a nonzero source id go only to that stream and never reach the
		// modules. If there is no such stream, they are dropped.
		if (function.getSrc() > 0 && (type == 18 || type == 15))
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// invokeComponent is tried only when invoke returns false. A null module list counts as
		// not invoked.
		boolean invoked = modFunctions != null && (modFunctions.invoke(command, client, function, message) || modFunctions.invokeComponent(command, client, function, message));
		// A command that no module handled falls back to the stream named by src, if there is one.
		if (!invoked && function.getSrc() > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
		}
	}

	/**
	 * Event codes inside a shared object message. Events with any other code are skipped by their
	 * length.
	 */
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUEST_CHANGE = 3;
	public static final int SO_SEND_MESSAGE = 6;
	public static final int SO_REQUEST_REMOVE = 10;

	private static String readShortString(ByteBuffer bb)
	{
		// The length is a big-endian unsigned 16 bit value; the & 0xffff keeps lengths above 32767
		// positive. A length past the end of the buffer makes bb.get throw
		// BufferUnderflowException.
		byte[] bytes = new byte[bb.getShort() & 0xffff];
		bb.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// a shared object message: name, version, persistence flags, 4 reserved bytes, then events (type, length, data)
	private static void processSharedObject(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Without an application instance there is no shared object set to look in, so the whole
		// message is ignored.
		if (appInstance == null)
			return;
		byte[] data = function.getData();
		ByteBuffer bb = ByteBuffer.wrap(data);
		if (function.getType() == 16 && bb.hasRemaining())
			bb.get();
		String name = readShortString(bb);
		// The version is read only to move past it.
		bb.getInt();
		// The flags bit with value 2 picks the persistent set. For example, flags 2 or 3 give
		// persistent and 1 gives non-persistent.
		boolean persistent = (bb.getInt() & 2) != 0;
		bb.getInt();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
		// so stays null until a use event creates it. Every other event is ignored while it is
		// null.
		ISharedObject so = sharedObjects.get(name);
		// Each event needs at least its type byte and its 4 byte length.
		while (bb.remaining() >= 5)
		{
			int event = bb.get() & 0xff;
			int len = bb.getInt();
			// A negative length ends parsing of the whole message, not just this event.
			if (len < 0)
				break;
			// end is clamped to the data that is left. For example, position 20, length 100 and 30
			// bytes remaining give end 50.
			int end = bb.position() + Math.min(len, bb.remaining());
			if (event == SO_USE)
			{
				// getOrCreate is only on SharedObjects, so with another ISharedObjects
				// implementation a use event cannot create a missing object.
				if (so == null && sharedObjects instanceof SharedObjects)
					so = ((SharedObjects)sharedObjects).getOrCreate(name);
				if (so != null)
				{
					so.addClient(client);
					// The shared object and the client each record the other, and a release undoes
					// both.
					client.registerSharedObject(so);
				}
			}
			else if (so != null && event == SO_RELEASE)
			{
				so.removeClient(client);
				client.unregisterSharedObject(so);
			}
			else if (so != null && event == SO_REQUEST_CHANGE)
			{
				String slotName = readShortString(bb);
				// The value is everything after the slot name up to the event's end, kept as raw
				// bytes.
				byte[] value = new byte[end - bb.position()];
				bb.get(value);
				so.setSlotValue(client, slotName, value);
			}
			else if (so != null && event == SO_REQUEST_REMOVE)
				so.deleteSlot(client, readShortString(bb));
			else if (so != null && event == SO_SEND_MESSAGE)
			{
				byte[] body = new byte[end - bb.position()];
				bb.get(body);
				ByteBuffer msg = ByteBuffer.wrap(body);
				// The body is an AMF method name followed by the parameters, which are passed on
				// as raw bytes. A name that is not a string drops the message.
				AMFData method = AMFData.deserializeInnerObject(msg, AMFData.createContextDeserialize());
				byte[] params = new byte[msg.remaining()];
				msg.get(params);
				if (method.getType() == AMFData.DATA_TYPE_STRING)
					so.sendInternal(client, (String)method.getValue(), params);
			}
			// Jumping to end skips whatever the event left unread, including events ignored
			// because so is null or the code is unknown.
			bb.position(end);
		}
	}
}
