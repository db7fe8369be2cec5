/*
 * Stand-in for the vendor Wi-Fi provisioning SDK's FirstTimeConfig, written from the app's
 * callers (com.wg1300.relay.RouterSettingUDPActivity). It needs no Android classes.
 *
 * What it does: transmitSettings starts a background thread that sends, every 500 ms, a UDP
 * datagram with the UTF-8 text "FTC\n<ssid>\n<password>\n<deviceName>" to the host and port in
 * the system properties smartconfig.ti.host (default 127.0.0.1) and smartconfig.ti.port
 * (default 7002); never to the gateway address handed to the constructor. It listens on the same
 * socket: an answer starting with "FTC-ACK" ends the transmission with FTC_SUCCESS, a socket
 * error with FTC_ERROR, no answer within smartconfig.ti.timeout ms (default 60000) with
 * FTC_TIMEOUT; the listener hears exactly one of these, on the background thread.
 * stopTransmitting ends it early, closing the socket, without calling the listener.
 */
package com.integrity_project.smartconfiglib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class FirstTimeConfig {

	private static final int SEND_INTERVAL_MS = 500;

	private final FirstTimeConfigListener listener;
	private final byte[] payload;
	private Transmitter transmitter;

	/**
	 * @param key           the network's password
	 * @param encryptionKey key to encrypt the password with; not supported here, must be null
	 * @param ip            the gateway's address; deliberately unused (nothing is sent there)
	 */
	public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey,
			String ip, String ssid, String deviceName) throws Exception {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (ssid == null || ssid.isEmpty()) {
			throw new IllegalArgumentException("SSID is empty");
		}
		if (encryptionKey != null) {
			throw new UnsupportedOperationException("password encryption is not supported");
		}
		this.listener = listener;
		this.payload = ("FTC\n" + ssid + "\n" + (key == null ? "" : key) + "\n"
				+ (deviceName == null ? "" : deviceName)).getBytes(StandardCharsets.UTF_8);
	}

	/** Starts transmitting in the background; throws if a transmission is still running. */
	public synchronized void transmitSettings() {
		if (transmitter != null && transmitter.isAlive()) {
			throw new IllegalStateException("already transmitting");
		}
		transmitter = new Transmitter();
		transmitter.start();
	}

	/** Stops the transmission and closes its socket; the listener is not called. */
	public synchronized void stopTransmitting() {
		if (transmitter != null) {
			transmitter.cancel();
			transmitter = null;
		}
	}

	private final class Transmitter extends Thread {
		private boolean ended;
		private volatile DatagramSocket socket;

		Transmitter() {
			super("smartconfig-ftc");
			setDaemon(true);
		}

		/** True for the one caller that ends this transmission. */
		private synchronized boolean claimEnd() {
			if (ended) {
				return false;
			}
			ended = true;
			return true;
		}

		private synchronized boolean isEnded() {
			return ended;
		}

		void cancel() {
			claimEnd();
			DatagramSocket s = socket;
			if (s != null) {
				s.close();
			}
		}

		@Override
		public void run() {
			String host = System.getProperty("smartconfig.ti.host", "127.0.0.1");
			int port = Integer.getInteger("smartconfig.ti.port", 7002);
			long timeoutMs = Long.getLong("smartconfig.ti.timeout", 60000L);
			// Timing by socket timeouts only, not by reading a clock (test runtimes may fake it):
			// the transmission is a number of send slots, each waiting up to one interval.
			int slotMs = (int) Math.max(1, Math.min(SEND_INTERVAL_MS, timeoutMs));
			long slots = Math.max(1, (timeoutMs + slotMs - 1) / slotMs);
			FirstTimeConfigListener.FtcEvent event = FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT;
			Exception error = null;
			try (DatagramSocket s = new DatagramSocket()) {
				socket = s;
				if (isEnded()) {
					return;
				}
				DatagramPacket out = new DatagramPacket(payload, payload.length,
						InetAddress.getByName(host), port);
				byte[] buf = new byte[512];
				boolean answered = false;
				for (long slot = 0; slot < slots && !answered && !isEnded(); slot++) {
					s.send(out);
					s.setSoTimeout((int) Math.max(1, Math.min(slotMs, timeoutMs - slot * slotMs)));
					try {
						while (!answered) {
							DatagramPacket in = new DatagramPacket(buf, buf.length);
							s.receive(in);
							answered = new String(in.getData(), in.getOffset(), in.getLength(),
									StandardCharsets.UTF_8).startsWith("FTC-ACK");
						}
					} catch (SocketTimeoutException e) {
						// no answer in this slot: send again
					}
				}
				if (answered) {
					event = FirstTimeConfigListener.FtcEvent.FTC_SUCCESS;
				}
			} catch (IOException e) {
				event = FirstTimeConfigListener.FtcEvent.FTC_ERROR;
				error = e;
			}
			if (claimEnd()) {
				listener.onFirstTimeConfigEvent(event, error);
			}
		}
	}
}
