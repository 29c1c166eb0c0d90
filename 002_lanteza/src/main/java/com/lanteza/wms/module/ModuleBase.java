/*
 * Static helpers for modules that handle client calls. Each getParam method reads one position of
 * the call's AMF argument list. It checks that the list is long enough and, for most of them, the
 * AMF type code, and otherwise falls back to a default or null. The sendResult overloads and the
 * two onStatus error senders build a ResponseFunction and add it to the client's response function
 * list. Call arguments start at PARAM1 (index 3) and the callback id sits at CALLBACK_PARAM1
 * (index 1), so the two count helpers subtract different offsets from the list size.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * ModuleBase provides a handful of convenience functions for checking parameters and sending
 * data back to the client.
 */
public abstract class ModuleBase
{
    // flash call constants
	/** Method name parameter */
    public static final int PARAMMETHODNAME = 0;
    /** Param 1 parameter */
    public static final int PARAM1 = 3;
    /** Param 2 parameter */
    public static final int PARAM2 = 4;
    /** Param 3 parameter */
    public static final int PARAM3 = 5;
    /** Param 4 parameter */
    public static final int PARAM4 = 6;
    /** Param 5 parameter */
    public static final int PARAM5 = 7;
    /** Param 6 parameter */
    public static final int PARAM6 = 8;
    /** Param 7 parameter */
    public static final int PARAM7 = 9;
    /** Param 8 parameter */
    public static final int PARAM8 = 10;
    /** Param 9 parameter */
    public static final int PARAM9 = 11;
    /** Param 10 parameter */
    public static final int PARAM10 = 12;

    // callback method constants
    public static final int CALLBACK_PARAM1 = 1;
    public static final int CALLBACK_PARAM2 = 2;
    public static final int CALLBACK_PARAM3 = 3;
    public static final int CALLBACK_PARAM4 = 4;
    public static final int CALLBACK_PARAM5 = 5;
    public static final int CALLBACK_PARAM6 = 6;
    public static final int CALLBACK_PARAM7 = 7;
    public static final int CALLBACK_PARAM8 = 8;
    public static final int CALLBACK_PARAM9 = 9;
    public static final int CALLBACK_PARAM10 = 10;

    //PLAYTRANSITION
    public static final String	PLAYTRANSITIONSTR_APPEND = "";
	public static final String	PLAYTRANSITIONSTR_RESET = "";
	public static final String	PLAYTRANSITIONSTR_STOP = "";
	public static final String	PLAYTRANSITIONSTR_SWITCH = "";
	public static final String	PLAYTRANSITIONSTR_SWAP = "";
	public static final String	PLAYTRANSITIONSTR_UNKNOWN = "";
	

    public static final int	PLAYTRANSITION_APPEND = 0x00;
	public static final int	PLAYTRANSITION_RESET = 0x01;
	public static final int	PLAYTRANSITION_APPEND_IMMEDIATE = 0x02;
	public static final int	PLAYTRANSITION_RESET_IMMEDIATE = 0x03;
	public static final int	PLAYTRANSITION_STOP = 0x0A;
	public static final int	PLAYTRANSITION_SWAP = 0x0C;
	public static final int	PLAYTRANSITION_SWITCH = 0x0D;
	public static final int	PLAYTRANSITION_UNKNOWN = 0x0E;
	
    /**
     * Counts the arguments that follow the three leading entries, so a list of size 5 gives 5 - 3
     * = 2; a list shorter than 3 gives a negative count.
     */
    protected static int getParamCount(AMFDataList params)
    {
        return params.size() - PARAM1;
    }

    protected static int getCallbackParamCount(AMFDataList params)
    {
        // Counts from the callback id slot onward, so a list of size 5 gives 4.
        return params.size() - CALLBACK_PARAM1;
    }

    /**
     * Returns 5 when the index is past the end or the slot holds a Java null; 5 is also the type
     * code that getParamString maps to a null result.
     */
    protected static int getParamType(AMFDataList params, int param)
    {
        int paramType = 5;

        if (params.size() > param)
        {
            AMFData val = params.get(param);
            if (val != null)
                paramType = val.getType();
        }

        return paramType;
    }

    /**
     * Returns the raw element with no type check, so null means either a short list or a null
     * slot.
     */
    protected static AMFData getParam(AMFDataList params, int param)
    {
        AMFData ret = null;
        if (params.size() > param)
            ret = params.get(param);
        return ret;
    }

    /**
     * The cast is not checked, so a slot holding another AMF type throws ClassCastException
     * instead of returning null.
     */
    protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int param)
    {
        AMFDataMixedArray ret = null;
        if (params.size() > param)
            ret = (AMFDataMixedArray) params.get(param);
        return ret;
    }

    /**
     * Same unchecked cast as getParamMixedArray, here to AMFDataObj.
     */
    protected static AMFDataObj getParamObj(AMFDataList params, int param)
    {
        AMFDataObj ret = null;
        if (params.size() > param)
            ret = (AMFDataObj) params.get(param);
        return ret;
    }

    protected static String getParamString(AMFDataList params, int param)
    {
        return getParamString(params, param, null);
    }

    /**
     * A type 2 slot yields its string and a type 5 slot yields null even when a non-null default
     * was given; any other type keeps the default, so a default of "x" with a type 0 slot returns
     * "x".
     */
    protected static String getParamString(AMFDataList params, int param, String defaultString)
    {
        String ret = defaultString;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 2)
            {
                ret = (String) data.getValue();
            }
            else if (data.getType() == 5)
            {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Only type 11 slots yield a Date; any other type, or a list that is too short, gives null.
     */
    protected static Date getParamDate(AMFDataList params, int param)
    {
        Date ret = null;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 11)
            {
                ret = (Date) data.getValue();
            }
        }
        return ret;
    }

    protected static int getParamInt(AMFDataList params, int param)
    {
        return getParamInt(params, param, 0);
    }

    /**
     * Only type 0 slots are read. The value is cast to Double and truncated toward zero by
     * intValue, so 2.9 gives 2 and -2.9 gives -2, and values beyond int range clamp to the int
     * limits under Java narrowing rules.
     */
    protected static int getParamInt(AMFDataList params, int param, int defaultInt)
    {
        int ret = defaultInt;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 0)
                ret = ((Double) data.getValue()).intValue();
        }
        return ret;
    }
    
    protected static double getParamDouble(AMFDataList params, int param)
    {
        return getParamDouble(params, param, 0);
    }

    /**
     * Same type 0 rule as getParamInt, but the double is returned without truncation.
     */
    protected static double getParamDouble(AMFDataList params, int param, double defaultDouble)
    {
        double ret = defaultDouble;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 0)
                ret = (Double) data.getValue();
        }
        return ret;
    }

    protected static long getParamLong(AMFDataList params, int param)
    {
    	return getParamLong(params, param, 0);
    }

    /**
     * longValue truncates as in getParamInt, but 1e10 stays 10000000000 here, where getParamInt
     * would clamp it.
     */
    protected static long getParamLong(AMFDataList params, int param, long defaultLong)
    {
        long ret = defaultLong;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 0)
                ret = ((Double) data.getValue()).longValue();
        }
        return ret;
    }
    
    protected static boolean getParamBoolean(AMFDataList params, int param)
    {
    	return getParamBoolean(params, param, false);
    }

    /**
     * A type 1 slot gives its boolean directly. A type 2 string is true only when it equals one of
     * two fixed strings, ignoring case, and is false otherwise even when the default is true. Any
     * other type keeps the default.
     */
    protected static boolean getParamBoolean(AMFDataList params, int param, boolean defaultBoolean)
    {
        boolean ret = defaultBoolean;
        if (params.size() > param)
        {
            AMFData data = params.get(param);
            if (data.getType() == 1)
                ret = (Boolean) data.getValue();
            else if (data.getType() == 2)
            {
                String value = (String) data.getValue();
                ret = value.compareToIgnoreCase(JSON.concat("", 53 * 11)) == 0 || value.compareToIgnoreCase(Base64.endsWith(339 / 94, "")) == 0;
            }
        }
        return ret;
    }

    /**
     * Each of these three lookups dereferences the previous result, so a client with no
     * application instance throws NullPointerException.
     */
    protected static IApplicationInstance getAppInstance(IClient client)
    {
        return client.getAppInstance();
    }

    protected static IApplication getApplication(IClient client)
    {
        return client.getAppInstance().getApplication();
    }

    protected static IVHost getVHost(IClient client)
    {
        return client.getAppInstance().getApplication().getVHost();
    }
    
    /**
     * The callback id must be stored as a Double. A positive id means the caller expects a reply;
     * zero or a negative id means no reply is wanted.
     */
    protected static boolean isSendResult(AMFDataList params)
    {
        AMFData data = params.get(CALLBACK_PARAM1);
        double callbackid = (Double) data.getValue();
        if (callbackid > 0)
            return true;
        
        return false;
    }

    /**
     * Uses the same positive callback id test as isSendResult. On success it builds a response
     * keyed by that id with the string as its body, adds it to the client's response functions and
     * returns true; otherwise nothing is added and it returns false.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, String result)
    {
        AMFData data = params.get(CALLBACK_PARAM1);
        double callbackid = (Double) data.getValue();
        if (callbackid > 0)
        {
            ResponseFunction resp = new ResponseFunction(client);
            resp.createDefaultMessage(JSON.concat("", 962 / 215), callbackid);
            resp.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(resp);
            return true;
        }
        return false;
    }

    /**
     * Boolean form of the string overload; only the wrapped body value differs.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
    {
        AMFData data = params.get(CALLBACK_PARAM1);
        double callbackid = (Double) data.getValue();
        if (callbackid > 0)
        {
            ResponseFunction resp = new ResponseFunction(client);
            resp.createDefaultMessage(JSON.concat("", 29 * 31), callbackid);
            resp.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(resp);
            return true;
        }
        return false;
    }
    
    /**
     * Widens the int to double and reuses the double overload, so the client receives a numeric
     * item.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, int result)
    {
        return sendResult(client, params, (double) result);
    }
    
    protected static boolean sendResult(IClient client, AMFDataList params, double result)
    {
        AMFData data = params.get(CALLBACK_PARAM1);
        double callbackid = (Double) data.getValue();
        if (callbackid > 0)
        {
            ResponseFunction resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.endsWith(35 - -19, ""), callbackid);
            resp.addBody(new AMFDataItem(result));
            client.getRespFunctions().add(resp);
            return true;
        }
        return false;
    }

    /**
     * The given AMF value becomes the body as it is, without being wrapped in an AMFDataItem.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
    {
        AMFData data = params.get(CALLBACK_PARAM1);
        double callbackid = (Double) data.getValue();
        if (callbackid > 0)
        {
            ResponseFunction resp = new ResponseFunction(client);
            resp.createDefaultMessage(JSON.concat("", 15 * 29), callbackid);
            resp.addBody(result);
            client.getRespFunctions().add(resp);
            return true;
        }
        return false;
    }

    /**
     * Looks up the logger with a null argument on every call; nothing is cached here.
     */
    protected static WMSLogger getLogger()
    {
        return WMSLoggerFactory.getLogger(null);
    }
    
    /**
     * The function's source id selects the stream; an id of 0 or below returns null without
     * touching the application instance.
     */
    protected static IMediaStream getStream(IClient client, RequestFunction function)
    {
    	int streamid = function.getSrc();
    	if (streamid > 0)
    	{
    		IApplicationInstance appInstance = getAppInstance(client);
    	    IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
    	    return stream;
    	}
    	return null;
    }
    
    /**
     * Returns without doing anything when the client, its application instance or that instance's
     * ModuleFunctions is null. Otherwise it reads the method name from index 0 and passes it, with
     * the calling module object, to ModuleFunctions.invokePrevious.
     */
    protected static void invokePrevious(Object moduleFromScriptFile, IClient client, RequestFunction function, AMFDataList parameters)
    {
    	if (client == null)
    		return;
    	
        IApplicationInstance appInstance = client.getAppInstance();
        if (appInstance == null)
        {
        	return;
        }

        ModuleFunctions moduleFunctions = appInstance.getModFunctions();
    	if (moduleFunctions == null)
    		return;

		String methodname = parameters.getString(PARAMMETHODNAME);
    	moduleFunctions.invokePrevious(methodname, moduleFromScriptFile, client, function, parameters);
    }

    /**
     * Instance form that passes this module as the calling module.
     */
    protected void invokePrevious(IClient client, RequestFunction function, AMFDataList parameters)
    {
    	invokePrevious(this, client, function, parameters);
    }

    /**
     * The response is created with a callback id of 0 rather than an id read from a request. Its
     * info object carries a fixed first value, the given code, the description and the client id
     * as a double. Any exception is logged with its text and swallowed, so the caller never sees a
     * failure.
     */
    protected static void sendClientOnStatusError(IClient client, String code, String description)
    {
        try
        {
            RequestFunction request = null;
            ResponseFunction resp = new ResponseFunction(client);
            resp.createDefaultMessage(JSON.concat("", 9 * 3), 0);
            AMFDataObj infoObj = null;
            infoObj = new AMFDataObj();
            infoObj.put(JSON.concat("", 96 - 79), new AMFDataItem(Base64.endsWith(43 * 35, "")));
            infoObj.put(Base64.endsWith(46 - -6, ""), new AMFDataItem(code));
            infoObj.put(JSON.concat("", 19 * 27), new AMFDataItem(description));
            infoObj.put(JSON.concat("", 93 - 12), new AMFDataItem((double) client.getClientId()));
            resp.addBody(infoObj);
            // add the function to our client
            client.getRespFunctions().add(resp);
        }
        catch (Exception exception)
        {
            getLogger().error(JSON.concat("", 725 / 169) + exception.toString());
        }
    }
    
    protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
    {
    	// The name and client are read before the try block, so a null stream throws to the caller
    	// instead of being logged.
    	String streamTag = stream.getName();
    	IClient client = stream.getClient();
        try
        {
            RequestFunction request = null;
            // The response is built on the stream's own response object, and its src is set to the
            // stream's source id, tying the message to that stream.
            ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            resp.createDefaultMessage(Base64.endsWith(482 / 77, ""), 0);
            resp.setSrc(stream.getSrc());
            AMFDataObj infoObj = null;
            infoObj = new AMFDataObj();
            infoObj.put(JSON.concat("", 50 - -55), new AMFDataItem(JSON.concat("", 375 / 102)));
            infoObj.put(JSON.concat("", 163 / 32), new AMFDataItem(code));
            infoObj.put(Base64.endsWith(13 * 7, ""), new AMFDataItem(description));
            infoObj.put(Base64.endsWith(95 + 45, ""), new AMFDataItem((double) client.getClientId()));
            resp.addBody(infoObj);
            // add the function to our client
            client.getRespFunctions().add(resp);
        }
        catch (Exception exception)
        {
            // Exceptions raised inside the try block, such as a null client, are logged here and
            // not rethrown.
            getLogger().error(Base64.endsWith(450 / 110, "") + exception.toString());
        }
    }

}
