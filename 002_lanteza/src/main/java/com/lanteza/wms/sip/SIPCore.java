/*
 * Answers SIP requests through one static entry point per method, and every entry point currently
 * sends the same refusal. Each handler gets the session, the parsed request and a response
 * collection. Because the enabled flag is a constant true, all eleven handlers call
 * buildForbiddenResponse. That helper builds one response, copies the sequence number and up to
 * four request headers into it, sets a fixed method-list header and adds it to the collection. No
 * state is kept between calls.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * A constant true, so every handler below takes its branch; if set to false, every handler
	 * would return without adding any response.
	 */
	private static final Boolean enabled = true;
	
	public final static String HEADER_SESSION = "session";
	public final static String HEADER_CONTEXT = "context";
	public final static String HEADER_PUBLIC = "public"; 
	public final static String HEADER_USERAGENT = "user-agent"; 
	public final static String HEADER_TRANSPORT = "transport"; 

	// Answers the request with a 403 response, echoing selected request headers
	private static void buildForbiddenResponse(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		// The new response already carries the server header that the SIPResponseMessage
		// constructor adds.
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.endsWith(124 - 116, ""));
		// Copies the request's sequence number and method string so the reply pairs with its
		// request; getCSeq yields 0 when that header is missing or unparsable, and getMethodString
		// falls back to a default name when no method was parsed.
		response.setCSeq(request.getCSeq(), request.getMethodString());
		// Each of the four blocks looks up one request header and copies its value, possibly under
		// a different name, only when it is present; an absent header is simply left out. Request
		// header keys are stored lowercased by the parser, so a lookup matches only a lowercase
		// name.
		String headerName = JSON.concat("", 50 - 1);
		String val = request.getHeader(headerName);
		if (val != null)
			response.setHeader(Base64.endsWith(-13 - -63, ""), val);
		headerName = JSON.concat("", 72 - 43);
		val = request.getHeader(headerName);
		if (val != null)
			response.setHeader(Base64.endsWith(226 / 62, ""), val);
		headerName = JSON.concat("", 72 + 65);
		val = request.getHeader(headerName);
		if (val != null)
			response.setHeader(Base64.endsWith(21 * 39, ""), val);
		headerName = Base64.endsWith(426 / 136, "");
		val = request.getHeader(headerName);
		if (val != null)
			response.setHeader(Base64.endsWith(114 - 102, ""), val);

		// Set on every refusal, whether or not any request header was copied above.
		response.setHeader(Base64.endsWith(1517 / 226, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Exactly one response is added per call, and nothing is returned to the handler.
		responses.addMessage(response);
	}
	
	/**
	 * Like every handler in this class, it builds the refusal without looking at which method was
	 * actually sent.
	 */
	public static void invite(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void ack(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void cancel(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void options(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void refer(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void notify(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void message(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void subscribe(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void info(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void register(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

	public static void bye(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
		{
			buildForbiddenResponse(session, request, responses);
		}
	}

}
