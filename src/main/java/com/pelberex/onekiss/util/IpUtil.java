/*
 * Formats the Wi-Fi connection's IPv4 address as dotted text.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class IpUtil {

	/**
	 * WiFi 下的本机 IP(未连接时为 0.0.0.0)
	 */
	public static String getLocalIpAddressWithWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// The int holds the first octet in its lowest byte; masking with 0xFF removes the sign
		// bits the shifts bring in.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
