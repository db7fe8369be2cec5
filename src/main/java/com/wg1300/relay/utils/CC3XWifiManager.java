package com.wg1300.relay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The phone's current Wi-Fi network: name, state and gateway.
 */
public class CC3XWifiManager {
	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;

	public CC3XWifiManager(Context context) {
		Context appContext = context.getApplicationContext();
		mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The SSID without quotes, or null without a Wi-Fi connection.
	 */
	public String getCurrentSSID() {
		if (!isWifiConnected()) {
			return null;
		}
		return removeSSIDQuotes(mWifiManager.getConnectionInfo().getSSID());
	}

	public boolean isWifiConnected() {
		NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * The DHCP gateway as dotted text. DhcpInfo holds it little-endian.
	 */
	public String getGatewayIpAddress() {
		return Formatter.formatIpAddress(mWifiManager.getDhcpInfo().gateway);
	}

	/**
	 * Android reports a UTF-8 SSID in double quotes: "\"home\"" gives "home".
	 */
	public static String removeSSIDQuotes(String ssid) {
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
