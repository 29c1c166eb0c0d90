/*
 * Creates a purge controller from a class name by reflection and initializes it with the stream
 * store before returning it. A class that does not implement IDvrPurgeController is logged and
 * yields null, in which case init is never called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {

    private static final Class<DvrPurgeControllerFactory> factoryClass = DvrPurgeControllerFactory.class;

    public static IDvrPurgeController createInstance(IDvrStreamStore dvrStore, String purgeClass) {
		IDvrPurgeController dvrPurgeController = null;

        try {	
        	Class<?> purgeObject = Class.forName(purgeClass);
        	Object tempClass = purgeObject.newInstance();
        	if(!(tempClass instanceof IDvrPurgeController))
        	{
        		WMSLoggerFactory.getLogger(factoryClass).error(Base64.valueOf("", 31 * 41)+purgeClass+FileChunk.lastIndexOf(23 * 35, ""));
        		tempClass = null;
        	}        	
        	
        	dvrPurgeController = (IDvrPurgeController)tempClass;
			// init runs only on a successfully created instance. If init throws, the exception is
			// logged below and the already-created controller is still returned.
			if (dvrPurgeController != null) {
				dvrPurgeController.init(dvrStore);
			}
        	
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(factoryClass).error(Base64.valueOf("", 25 * 29)+e.toString());
            e.printStackTrace();
        }
        return dvrPurgeController;
    }
}
