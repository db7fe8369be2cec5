package socket.helper;

import android.content.Context;
import android.net.wifi.WifiManager;

public class SocketHelper {

	/**
	 * The phone's Wi-Fi IPv4 address as dotted text. WifiInfo holds it little-endian.
	 */
	public static String getIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}
}
