/*
 * Wraps one reflected module method and the instance it runs on, and forwards calls of many fixed
 * argument shapes to it. Each overload packs its parameters into an Object array in declared order
 * and calls Method.invoke, so the reflected method must take exactly those parameters in that
 * order. No overload returns a value or throws. Any Exception from the reflective call is
 * unwrapped to its cause, logged with the function name and the top stack frame, and printed to
 * standard error, and then control returns to the caller. The method and functionName fields are
 * set once in the constructor and read by every overload.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class moduleClass = null;
	/**
	 * The reflected method every overload calls; its parameter list has to match the argument
	 * array of whichever overload the caller uses.
	 */
	Method method = null;
	/**
	 * Used only to identify the failing module function in the error log line.
	 */
	String functionName = null;

	/**
	 * Receiver for every overload except the first; for a static method Method.invoke ignores it,
	 * while for an instance method a null here raises NullPointerException, which the catch blocks
	 * log.
	 */
	Object target = null;

	/**
	 * Stores the references as given without checks; a null method only shows up later as a
	 * NullPointerException inside an invoke call, which is caught and logged there.
	 */
	public ModuleFunction(Class moduleClass, Method method, String functionName, Object target)
	{
		this.moduleClass = moduleClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Unlike the other overloads, the receiver is the obj supplied on each call rather than the
	 * stored target; the client, request and arguments are forwarded, but obj itself is not passed
	 * as an argument.
	 */
	public void invoke(IClient client, RequestFunction request, AMFDataList arguments, Object obj)
	{
		try
		{
			method.invoke(obj, new Object[] { client, request, arguments });
		}
		catch (Exception e)
		{
			// Method.invoke wraps anything the called method throws in InvocationTargetException,
			// so getCause yields the real failure; failures raised by reflection itself (wrong
			// argument count or types, denied access, null receiver) normally have no cause, so e
			// itself is reported.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			// Fallback location text, kept only when the throwable carries no stack frames, as
			// when the JVM omits stack traces.
			String lineNumber = Base64.endsWith(-66 - 52, "\u007fegcax~");
			StackTraceElement stack[] = t.getStackTrace();
			// Only the first frame, where the throwable was created, is formatted as
			// class.method(file:line), e.g. com.example.Mod.onPlay(Mod.java:42); getFileName may
			// be null and getLineNumber negative when that information is unavailable, and both
			// are printed as they are.
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			// The error-level message joins helper-built text pieces with functionName, the
			// throwable's toString (class name and message) and the frame location.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("nf\u007fe`i%", 122 - 115) + functionName + JSON.concat("<,7", 27 - 6) + t.toString() + JSON.concat("kr", 9 * 9) + lineNumber);
			// The full trace also goes to standard error; nothing is rethrown, so the caller
			// carries on as if the call had returned normally.
			t.printStackTrace();
		}
	}

	/**
	 * Application name first, then client, request and arguments, all on the stored target; the
	 * reflected method needs four parameters in that order.
	 */
	public void invoke(String appName, IClient client, RequestFunction request, AMFDataList arguments)
	{
		try
		{
			method.invoke(target, new Object[] { appName, client, request, arguments });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("fz~xxow", -16 - 61);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("lhqgbo#", 600 / 102) + functionName + JSON.concat("&*1", 35 * 37) + t.toString() + JSON.concat(":!", 116 + 44) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * If the reflected method's three parameters cannot accept these types, Method.invoke throws
	 * IllegalArgumentException, which the catch below logs like any other failure.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(24 + 90, "'=?;9 6");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat(")/4,/ n", 33 - -63) + functionName + Base64.endsWith(57 * 53, "dto") + t.toString() + Base64.endsWith(993 / 182, "?&") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * The scte35_cmd byte array is placed inside an explicit Object array, so it reaches the
	 * method as one fourth argument rather than being treated as the argument list.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] scte35_cmd)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp, scte35_cmd });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat(".2600wo", 31 * 37);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(-6 - 24, "+-2*-\"`") + functionName + JSON.concat(",<'", 935 / 187) + t.toString() + JSON.concat("%`", 35 * 53) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Wrapping object in a one-element array means a null or an Object[] value still arrives as
	 * the single argument instead of being spread as varargs.
	 */
	public void invoke(Object object)
	{
		try
		{
			method.invoke(target, new Object[] { object });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("2&\"$$;#", 7 + 64);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("mkphcl\"", 588 / 120) + functionName + JSON.concat("'50", 53 - 39) + t.toString() + Base64.endsWith(1250 / 231, "?&") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Same argument shape as the first overload, but the receiver is the stored target.
	 */
	public void invoke(IClient client, RequestFunction request, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, request, params });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(11 * 41, "6*.((?'");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(245 / 41, "lhqgbo#") + functionName + JSON.concat("`pk", 3 * 35) + t.toString() + JSON.concat("yd", 29 + 70) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Passes the application instance, host name and raw content bytes in that order.
	 */
	public void invoke(IApplicationInstance appInstance, String hostname, byte[] content)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, hostname, content });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(28 - 4, "mwqusjp");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("35*25:(", 80 + 42) + functionName + JSON.concat("8(3", 59 * 35) + t.toString() + JSON.concat("g~", 23 * 11) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Java chooses between this and the byte[] overload by the static type of the third argument
	 * at compile time; a bare null third argument would not compile, because the choice is
	 * ambiguous.
	 */
	public void invoke(IApplicationInstance appInstance, String hostname, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, hostname, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("ycea\u007ff|", 125 - 81);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(25 * 5, "40)ojg+") + functionName + Base64.endsWith(4 - -32, "-?&") + t.toString() + Base64.endsWith(5 * 33, "?&") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * The static type of the session decides at compile time between this overload and the
	 * Cupertino one, although both build the same three-element array.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(-55 - -1, "?%'#!8>");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("&>'=81}", 41 * 55) + functionName + Base64.endsWith(16 - 15, "(8#") + t.toString() + JSON.concat("ql", 29 * 39) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Two arguments only: the smooth-streaming session and its key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("nrvpp7/", 21 * 15);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(75 + 24, "**3),-a") + functionName + JSON.concat("-?&", 893 / 188) + t.toString() + JSON.concat("ql", 5 * 15) + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Here httpSession is a String, not a session object, and it is forwarded second after the
	 * packetizer.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String httpSession, CupertinoEncInfo representation, long curSegmentNumber, int segmentDuration)
	{
		try
		{
			// curSegmentNumber and segmentDuration are autoboxed to Long and Integer in the array;
			// Method.invoke unboxes them again when the target declares long and int parameters.
			method.invoke(target, new Object[] { liveStreamPacketizer, httpSession, representation, curSegmentNumber, segmentDuration });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(90 - 26, "5/)-+2(");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(1142 / 184, "oi~fan$") + functionName + JSON.concat("-?&", -71 + 75) + t.toString() + Base64.endsWith(44 - -30, "pk") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * A Cupertino session with SCTE-35 bytes but no HTTP request or response, so the reflected
	 * method must take exactly two parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] scte35_cmd)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, scte35_cmd });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("\"6244+3", 98 + 117);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("53(0kd*", -42 - -38) + functionName + JSON.concat("vza", 5 * 19) + t.toString() + Base64.endsWith(60 - 56, ">%") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * The San Jose counterpart of the previous overload, chosen by the session's compile-time
	 * type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] scte35_cmd)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, scte35_cmd });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = Base64.endsWith(271 / 39, "sicge|b");
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(28 + 21, "x|e{~s?") + functionName + JSON.concat(":.5", 21 * 7) + t.toString() + Base64.endsWith(-23 - -29, "<'") + lineNumber);
			t.printStackTrace();
		}
	}

	/**
	 * Same segment arguments as the packetizer overload, but led by a Cupertino session and its
	 * index object instead of the packetizer and name.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex streamerIndex,
			CupertinoEncInfo representation, long curSegmentNumber, int segmentDuration)
	{
		try
		{
			// A target with a different parameter count makes Method.invoke throw
			// IllegalArgumentException, which is logged through the same path as failures inside
			// the method.
			method.invoke(target, new Object[] { session, streamerIndex, representation, curSegmentNumber, segmentDuration });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String lineNumber = JSON.concat("}gaecz`", 35 + 101);
			StackTraceElement stack[] = t.getStackTrace();
			if (stack != null && stack.length > 0)
				lineNumber = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("jjsilm!", 741 / 226) + functionName + Base64.endsWith(96 - 50, "'50") + t.toString() + JSON.concat("50", 50 - 35) + lineNumber);
			t.printStackTrace();
		}
	}

}
