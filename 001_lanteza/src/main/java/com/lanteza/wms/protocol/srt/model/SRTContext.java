package com.lanteza.wms.protocol.srt.model;

import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The SRT listener settings of a vhost (its SRT listener configuration): the local address and port to listen on,
 * the listen backlog, the passphrase used when the application asks no SRT authentication, and the socket options that each SRT socket gets.
 */
public class SRTContext
{
	private String localIPAddress = null;
	private int localPort = 0;
	/**
	 * The backlog and passphrase may be null; their getters wrap them in Optional, which is empty
	 * when unset.
	 */
	private Integer listenerBacklog = null;
	private String defaultPassphrase = null;
	/**
	 * This list is never null. getSRTSocketSettings hands out the list itself, so callers add
	 * settings directly to it.
	 */
	private List<SRTSocketSetting> srtSocketSettings = new ArrayList<SRTSocketSetting>();

	public String getLocalIPAddress()
	{
		return localIPAddress;
	}

	public void setLocalIPAddress(String localIPAddress)
	{
		this.localIPAddress = localIPAddress;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}

	public Optional<Integer> getListenerBacklog()
	{
		return Optional.ofNullable(listenerBacklog);
	}

	public void setListenerBacklog(Integer listenerBacklog)
	{
		this.listenerBacklog = listenerBacklog;
	}

	public Optional<String> getDefaultPassphrase()
	{
		return Optional.ofNullable(defaultPassphrase);
	}

	public void setDefaultPassphrase(String defaultPassphrase)
	{
		this.defaultPassphrase = defaultPassphrase;
	}

	public List<SRTSocketSetting> getSRTSocketSettings()
	{
		return srtSocketSettings;
	}
}
