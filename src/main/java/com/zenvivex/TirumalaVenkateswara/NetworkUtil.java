/*
 * Answers whether any network interface reports itself up by walking java.net's interface list;
 * the check says nothing about whether a given host can be reached.
 */
package com.zenvivex.TirumalaVenkateswara;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network check used before a download is started.
 */
final class NetworkUtil
{
	/**
	 * True when any network interface is up. With no Context there is no ConnectivityManager to
	 * ask, so this looks at the interfaces themselves. Loopback counts as well: a server on this
	 * device is reachable through it, and a host that cannot be reached still ends the download
	 * with an ERROR broadcast.
	 */
	static boolean isAvailable()
	{
		try
		{
			// getNetworkInterfaces can return null when no interface is found, and the loop
			// condition treats that as no network.
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				// The first interface that is up ends the search; isUp can throw SocketException,
				// and that also yields false.
				if (interfaces.nextElement().isUp())
					return true;
			}
		}
		catch (SocketException e)
		{
			// No interface list means no network.
		}
		return false;
	}
}
