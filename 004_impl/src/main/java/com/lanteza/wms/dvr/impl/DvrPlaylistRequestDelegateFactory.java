/*
 * Loads a playlist request delegate by class name through reflection and its no-argument
 * constructor. When the class is missing, cannot be instantiated or is not a
 * DvrBasePlaylistRequestDelegate, an error is logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {

    private static final Class<DvrPlaylistRequestDelegateFactory> selfClass = DvrPlaylistRequestDelegateFactory.class;
    
    public static DvrBasePlaylistRequestDelegate createInstance(String className) {
    	
    	DvrBasePlaylistRequestDelegate bindFactory = null;

        try {
        	Class<?> calssObject = Class.forName(className);
        	Object tempClass = calssObject.newInstance();
        	if(!(tempClass instanceof DvrBasePlaylistRequestDelegate))
        	{
        		WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 39 * 7)+className+FileChunk.lastIndexOf(60 - -17, ""));
        		// Setting the value to null lets the cast below return null instead of throwing
        		// ClassCastException.
        		tempClass = null;
        	}

        	bindFactory = (DvrBasePlaylistRequestDelegate)tempClass;
        	
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 57 * 57)+e.toString());
        }
        return bindFactory;
    }
    
}
