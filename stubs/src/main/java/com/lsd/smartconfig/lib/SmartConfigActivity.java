/*
 * Stand-in for the vendor Wi-Fi provisioning SDK's SmartConfigActivity, written from the app's
 * callers (alvoRio.SmartConfigActivityDemo, started by ConnectActivity for a result).
 *
 * What it does: onCreate calls renderView (the subclass sets the window features, the content
 * view and the fields below), then fills ssidEt with the SSID of the current Wi-Fi network
 * (WifiManager connection info, quotes removed) or, without Wi-Fi, shows TIP_WIFI_NOT_CONNECTED.
 * showPwd toggles the password's visibility. A click on connectBtn2 ("generate") starts a run:
 * a progress dialog with TIP_CONFIGURING_DEVICE, and every 500 ms a UDP datagram with the UTF-8
 * text "LSD\n<ssid>\n<password>" to the host and port in the system properties
 * smartconfig.lsd.host (default 127.0.0.1) and smartconfig.lsd.port (default 7001). An answer on
 * the same socket starting with "LSD-ACK" (format "LSD-ACK\n<module ip>\n<mac>") ends the run:
 * TIP_DEVICE_CONFIG_SUCCESS and onSuccess. No answer within SMART_CONFIG_TIMEOUT ms (or a socket
 * error) ends it with onSingleConfigTimeout. Both callbacks run on the UI thread. Cancelling the
 * dialog or destroying the activity stops the run without a callback.
 */
package com.lsd.smartconfig.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public abstract class SmartConfigActivity extends Activity {

	/** How long a run waits for the module's answer, in milliseconds. */
	protected int SMART_CONFIG_TIMEOUT = 60 * 1000;
	protected String TIP_CONFIGURING_DEVICE = "Configuring device...";
	protected String TIP_DEVICE_CONFIG_SUCCESS = "Device configured";
	protected String TIP_WIFI_NOT_CONNECTED = "Wi-Fi is not connected";

	protected Button connectBtn1;
	/** The "generate" button: a click starts a run. */
	protected Button connectBtn2;
	protected Button connectBtn3;
	protected TextView ssidEt;
	protected EditText pwdEt;
	protected CheckBox showPwd;
	protected int deviceCountMode;
	protected RadioGroup deviceCountGroup;

	private static final int SEND_INTERVAL_MS = 500;

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog progress;
	private ConfigRun run;

	protected abstract void renderView(Bundle savedInstanceState);

	protected abstract void onSuccess(ConfigStatus configStatus);

	protected abstract void onSingleConfigTimeout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First, so the subclass can request window features before anything touches the window.
		renderView(savedInstanceState);

		String ssid = currentSsid();
		if (ssid == null) {
			Toast.makeText(this, TIP_WIFI_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
		} else {
			ssidEt.setText(ssid);
		}

		showPwd.setOnCheckedChangeListener((button, checked) -> {
			pwdEt.setInputType(InputType.TYPE_CLASS_TEXT | (checked
					? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			pwdEt.setSelection(pwdEt.getText().length());
		});
		connectBtn2.setOnClickListener(v -> startConfig());
	}

	@Override
	protected void onDestroy() {
		stopConfig();
		super.onDestroy();
	}

	/** The SSID of the connected Wi-Fi network without quotes, or null without Wi-Fi. */
	private String currentSsid() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null) {
			return null;
		}
		ssid = ssid.replace("\"", "");
		if (ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
			return null;
		}
		return ssid;
	}

	private void startConfig() {
		String ssid = ssidEt.getText().toString();
		if (currentSsid() == null || ssid.isEmpty()) {
			Toast.makeText(this, TIP_WIFI_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
			return;
		}
		stopConfig();
		progress = new ProgressDialog(this);
		progress.setMessage(TIP_CONFIGURING_DEVICE);
		progress.setOnCancelListener(dialog -> stopConfig());
		progress.show();
		run = new ConfigRun(ssid, pwdEt.getText().toString(), SMART_CONFIG_TIMEOUT);
		run.start();
	}

	/** Stops the current run, if any, without a callback. */
	private void stopConfig() {
		if (run != null) {
			run.cancel();
			run = null;
		}
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/** On the UI thread: ends the run r with its result (null: no answer). */
	private void endRun(ConfigRun r, ConfigStatus status) {
		if (run != r) {
			return; // stopped or replaced meanwhile
		}
		stopConfig();
		if (status != null) {
			Toast.makeText(this, TIP_DEVICE_CONFIG_SUCCESS, Toast.LENGTH_SHORT).show();
			onSuccess(status);
		} else {
			onSingleConfigTimeout();
		}
	}

	private final class ConfigRun extends Thread {
		private final byte[] payload;
		private final int timeoutMs;
		private volatile boolean cancelled;
		private volatile DatagramSocket socket;

		ConfigRun(String ssid, String password, int timeoutMs) {
			super("smartconfig-lsd");
			setDaemon(true);
			this.payload = ("LSD\n" + ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
			this.timeoutMs = timeoutMs;
		}

		void cancel() {
			cancelled = true;
			DatagramSocket s = socket;
			if (s != null) {
				s.close();
			}
		}

		@Override
		public void run() {
			String host = System.getProperty("smartconfig.lsd.host", "127.0.0.1");
			int port = Integer.getInteger("smartconfig.lsd.port", 7001);
			// Timing by socket timeouts only, not by reading a clock (test runtimes may fake it):
			// the run is a number of send slots, each waiting up to one interval for an answer.
			int slotMs = Math.max(1, Math.min(SEND_INTERVAL_MS, timeoutMs));
			int slots = Math.max(1, (timeoutMs + slotMs - 1) / slotMs);
			ConfigStatus status = null;
			try (DatagramSocket s = new DatagramSocket()) {
				socket = s;
				if (cancelled) {
					return;
				}
				DatagramPacket out = new DatagramPacket(payload, payload.length,
						InetAddress.getByName(host), port);
				byte[] buf = new byte[512];
				for (int slot = 0; slot < slots && status == null && !cancelled; slot++) {
					s.send(out);
					s.setSoTimeout(Math.max(1, Math.min(slotMs, timeoutMs - slot * slotMs)));
					try {
						while (status == null) {
							DatagramPacket in = new DatagramPacket(buf, buf.length);
							s.receive(in);
							String text = new String(in.getData(), in.getOffset(), in.getLength(),
									StandardCharsets.UTF_8);
							if (text.startsWith("LSD-ACK")) {
								String[] lines = text.split("\n", -1);
								String ip = lines.length > 1 ? lines[1].trim() : "";
								String mac = lines.length > 2 ? lines[2].trim() : "";
								status = new ConfigStatus(
										ip.isEmpty() ? in.getAddress().getHostAddress() : ip, mac);
							}
						}
					} catch (SocketTimeoutException e) {
						// no answer in this slot: send again
					}
				}
			} catch (IOException e) {
				// a socket error ends the run without an answer
			}
			if (!cancelled) {
				final ConfigStatus result = status;
				uiHandler.post(() -> endRun(this, result));
			}
		}
	}
}
