/*
 * Stand-in for the vendor Wi-Fi provisioning SDK's ConfigStatus, written from the app's callers
 * (alvoRio.SmartConfigActivityDemo receives it in onSuccess). It carries what the configured
 * module reported in its answer: its IP address and MAC address.
 */
package com.lsd.smartconfig.lib;

public class ConfigStatus {

	private final String ip;
	private final String mac;

	public ConfigStatus(String ip, String mac) {
		this.ip = ip;
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}
}
