/*
 * Two address helpers: a multicast test on literal address text, and a host:port key for socket
 * addresses.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	// a literal IPv4 address in 224.0.0.0/4 or IPv6 in ff00::/8; host names are not looked up
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		// Brackets around an IPv6 literal are dropped by removing the first and last characters,
		// and any colon left marks the text as IPv6.
		if (address.startsWith("["))
			address = address.substring(1, address.length() - 1);
		if (address.indexOf(':') >= 0)
			return address.toLowerCase().startsWith("ff");
		int dot = address.indexOf('.');
		try
		{
			int first = Integer.parseInt(dot < 0 ? address : address.substring(0, dot));
			return first >= 224 && first <= 239;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public static String socketAddressToUniqueStr(InetSocketAddress address)
	{
		if (address == null)
			return null;
		InetAddress inet = address.getAddress();
		String host = inet != null ? inet.getHostAddress() : address.getHostString();
		return host + ":" + address.getPort();
	}
}
