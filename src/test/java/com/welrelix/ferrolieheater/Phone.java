/*
 * Builds the phone state that the app's Robolectric tests need, all in the one shared test
 * Application, so each call affects every context and screen built later in the same test. wifiUp
 * and wifiDown feed the shadowed ConnectivityManager and WifiManager, and saved writes the
 * preferences a returning user holds. waitFor lets real background threads and the paused main
 * looper move forward together. Call wifiUp or saved before building a screen that reads them
 * during setup.
 */
package com.welrelix.ferrolieheater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test support: the phone's Wi-Fi state, and waiting on real threads while the main looper runs. */
public final class Phone {

	private Phone() {
	}

	/** Reports Wi-Fi connected to ssid with the phone at ip (a loopback address), on every context. */
	public static void wifiUp(String ip, String ssid) {
		Application app = RuntimeEnvironment.getApplication();
		// The same CONNECTED info is set as both the Wi-Fi entry and the active network, so code
		// asking either way sees Wi-Fi up.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setSSID(ssid);
		shadowInfo.setBSSID("02:00:00:00:00:01");
		int address = 0;
		String[] parts = ip.split("\\.");
		for (int i = 3; i >= 0; i--) {
			address = (address << 8) | Integer.parseInt(parts[i]);
		}
		try {
			// A parse failure is rethrown unchecked, with the address as its message.
			shadowInfo.setInetAddress(java.net.InetAddress.getByName(ip));
		} catch (java.net.UnknownHostException e) {
			throw new IllegalArgumentException(ip, e);
		}
		shadowOf(wm).setConnectionInfo(info);
		wm.setWifiEnabled(true);
		// A single scan result for the same network and BSSID, so code that looks the SSID up in
		// the scan list finds it together with its WPA2 capabilities.
		ScanResult network = new ScanResult();
		network.SSID = ssid;
		network.BSSID = "02:00:00:00:00:01";
		network.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wm).setScanResults(new ArrayList<ScanResult>(Arrays.asList(network)));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = address;
		// Gateway and own address are the same value, so code that reads either one gets the
		// phone's address.
		dhcp.gateway = address;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Reports Wi-Fi as not connected. */
	public static void wifiDown() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry changes; the active network info and WifiManager's connection info
		// keep whatever wifiUp set.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** Puts a saved address and password in the app's preferences, as a returning user's phone holds them. */
	public static void saved(String ip, String password) {
		// commit writes synchronously, so a screen built right after this sees the values.
		// is1stTime 1 is the value the guide test finds once the guide has been passed.
		RuntimeEnvironment.getApplication().getSharedPreferences("ferrolidata", Context.MODE_PRIVATE).edit()
				.putString("lastip", ip).putString("lastpassword", password).putInt("is1stTime", 1).commit();
	}

	/**
	 * Runs the main looper, its clock kept in step with real time, until the condition holds;
	 * false after about timeoutMs. Counts steps: Robolectric's clock stands still on its own.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Each pass moves the looper clock 20 ms, checks the condition, then sleeps 20 ms of real
		// time. waited counts passes, not wall time, so with timeoutMs 100 the condition is
		// checked at waited 0 to 120, seven times. An interrupt ends the wait with false.
		for (long waited = 0; ; waited += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (waited > timeoutMs) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
