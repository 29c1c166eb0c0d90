/*
 * Ties an SRTSocketListenerMode to a vhost's lifecycle. onVHostInit builds a config file URL from
 * the vhost directory, and only when VHostUtils loads that SRT listener config does it create a
 * listener. The listener is built from the vhost's SRT context, bound to the vhost and started.
 * The listenerMode field carries that instance until onVHostShutdownStart closes it. The remaining
 * callbacks only write log lines.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;

/**
 * SRT Server VHost listener.
 * Starts the SRT listener when the VHost initializes and closes it on shutdown.
 */
public class SRTVHostListener implements IVHostNotify
{
	public static final String VHOST_XML = "";

	/**
	 * Stays null until a config loads successfully in onVHostInit; shutdown checks for null, so a
	 * vhost without a valid config shuts down without error.
	 */
	SRTSocketListenerMode listenerMode;

	public SRTVHostListener()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostCreate(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int messageSeed = LiveStreamRecorderBase$1.regionMatches();
		logger.info(LiveStreamRecorderBase$1.regionMatches(1 + 53, messageSeed * 3 % messageSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15)));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostInit(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostInit(IVHost vhost)
	{ 	
		// The config URL joins the vhost directory, a fixed path part and a fixed file name, then
		// converts the result to a file URL.
		String vhostDir = VHostsConfig.getVHostDir(vhost.getName());
		int pathSeed = CommandInterfaceRequestEncoder$1.replace();
		String pathPart = CommandInterfaceRequestEncoder$1.replace(pathSeed * 5 % pathSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5), 851 / 190);
		int fileSeed = CommandInterfaceRequestEncoder$1.replace();
		// A false result from the loader leaves listenerMode unset and only logs an error, so no
		// SRT port is opened for this vhost.
		if(VHostUtils.loadSRTListenerConfig(vhost, URLUtils.pathToFileURL(vhostDir + pathPart + CommandInterfaceRequestEncoder$1.replace(fileSeed * 3 % fileSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107), -43 - -8))))
		{
			
			SRTContext srtContext = vhost.getSRTListenerContext();
			// Port and address come from the SRT context that the successful load makes available;
			// the other constructor arguments are fixed.
			listenerMode = new SRTSocketListenerMode(0, null, srtContext.getLocalPort() , srtContext.getLocalIPAddress(), null, srtContext, false);
			// The vhost is set before start() so the listener has it once it begins running.
			listenerMode.setVhost(vhost);
			listenerMode.start();
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int messageSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(CommandInterfaceRequestEncoder$1.replace(messageSeed * 4 % messageSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "", 12 + 3));
			
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int messageSeed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(messageSeed * 4 % messageSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 13 * 47));
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
		// Closing happens when shutdown starts, not when it completes, so the SRT port is released
		// before the vhost finishes shutting down.
		if (listenerMode != null)
			listenerMode.close();
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int messageSeed = LiveStreamRecorderBase$1.regionMatches();
		logger.info(LiveStreamRecorderBase$1.regionMatches(3 * 55, messageSeed * 5 % messageSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 13) : ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownComplete(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		int messageSeed = LiveStreamRecorderBase$1.regionMatches();
		logger.info(LiveStreamRecorderBase$1.regionMatches(69 + 49, messageSeed * 5 % messageSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57)));
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// Logs once per connecting client; an SRTVHostListener$ArrayOutOfBoundsException raised
		// here is caught and ignored.
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int messageSeed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(LiveStreamRecorderBase$1.regionMatches(47 * 31, messageSeed * 3 % messageSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25)));
		}
		catch (SRTVHostListener$ArrayOutOfBoundsException e)
		{
		}
	}
}
