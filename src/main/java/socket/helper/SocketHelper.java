package socket.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class SocketHelper {

	/**
	 * The phone's Wi-Fi IPv4 address as dotted text. WifiInfo holds it little-endian.
	 */
	public static String getIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
	}
}
