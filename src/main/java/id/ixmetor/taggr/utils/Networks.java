/*
 * Network helpers: whether an active connection exists, and a local IPv4 address of the device.
 */
package id.ixmetor.taggr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Networks {

	public static boolean isAvailable(Context context) {
		// With no active network, getActiveNetworkInfo returns null, which counts as unavailable.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The device's first non-loopback IPv4 address, or "" when it has none.
	 */
	public static String getIpAddress(Context context) {
		try {
			// Interfaces and addresses are walked in the order the system lists them, and the
			// first match wins. A device with more than one connected interface may therefore
			// report any of them.
			for (NetworkInterface networkInterface :
					Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
		} catch (SocketException e) {
			// The failure is only printed, and the method falls through to return "".
			e.printStackTrace();
		}
		return "";
	}

}
