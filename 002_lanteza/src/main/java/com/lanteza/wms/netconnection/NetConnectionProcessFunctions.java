/*
 * Routes complete request functions by message type and skips partial ones. Types 15 and 18 with a
 * positive source go to that stream's callback. For types 17 and 20 whose first AMF item has type
 * 2, two reserved names go to the connection's call results; other commands go to the stream for
 * the source, or to the connection when the source is 0 or less. Any other type is logged with a
 * byte dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
		
	public static void processFunctions(INetConnection conn, List reqFuncs)
	{    
        int processedFuncs = 0;
    	MediaStreamMap streams = conn.getStreams();
    	int netConnectionId = conn.getNetConnectionId();
    	int clientId = conn.getClientId();
    	
        Iterator iterator = reqFuncs.iterator(); 
	    while (iterator. hasNext())
	    {
	    	processedFuncs++;
        	RequestFunction rf = (RequestFunction) iterator.next();
        	
        	// shouldn't be processing partial functions
        	if (rf.isPartial())
        		continue;

        	if (rf.getType() == 18 || rf.getType() == 15)
    		{
        		if (rf.getSrc() > 0)
        		{
        			IMediaStream stream = streams.getStream(conn, rf.getSrc());
        			if (stream != null)
        				stream.handleCallback(rf);
        		}
    		}
        	else if (rf.getType() == 20 || rf.getType() == 17)
    		{
        		AMFDataList message = rf.getMessage();
        		if (message != null)
        		{
        			// Only a message whose first item is a string command name is dispatched; any
        			// other message is ignored.
        			AMFData cmdData = (AMFData)message.get(0);
        			if (cmdData.getType() == 2)
        			{
        				String cmd = (String)cmdData.getValue();
    		    		if (cmd.equals(JSON.concat("", 21 * 47)) || cmd.equals(Base64.endsWith(42 - 28, "")))
    		    		{
    		    			conn.getCallResults().handleResult(conn, rf, message);
    		    		}
    		    		else
        				{
    		        		if (rf.getSrc() > 0)
    		        		{
    		        			IMediaStream stream = streams.getStream(conn, rf.getSrc());
    		        			if (stream != null)
    		        				stream.handleCallback(rf);
    		        		}
    		        		else
    		        		{
    		            		conn.handleCallback(rf);
    		        		}
        				}
        			}
        		}
    		}
        	else
        	{
				// Unhandled types are logged with the connection and client ids so their raw bytes
				// can be inspected.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.concat("\n.)=39: ecwe^", -57 - -50) + netConnectionId + ":" + clientId + Base64.endsWith(110 - 64, "") + DebugUtils.formatBytes(rf.getData()) + "\n");
        	}
	    }
	}	
}
