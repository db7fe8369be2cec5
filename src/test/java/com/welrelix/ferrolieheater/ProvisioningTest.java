package com.welrelix.ferrolieheater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrelix.ferrolieheater.guide.GuideViewDemoActivity;
import com.welrelix.ferrolieheater.guide.GuideViewDemoActivityhelp;
import com.welrelix.ferrolieheater.guide.GuideViewDemoActivitywifi;
import com.wg1300.relay.RouterSettingUDPActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ConcurrentModificationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import alvoRio.SmartConfigActivityDemo;
import heatermodule.HeaterModule;
import socket.helper.SetupData;

/** Wi-Fi provisioning of the module (LSD, TI and hidden-SSID methods) and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

	private static final String PHONE = "127.0.3.2";
	private HeaterModule module;

	@After
	public void tearDown() {
		if (module != null) {
			module.stop();
		}
		// Test 3 points the app's sending at a silent socket through this property; clearing it
		// keeps the next test on the app's usual port.
		System.clearProperty("smartconfig.ti.port");
	}

	private void startModule() throws Exception {
		module = new HeaterModule("--bind=127.0.3.1", "--discovery-port=0");
		module.start();
		assertTrue(module.await("(LSD)", 2000) && module.await("(FTC)", 2000));
	}

	/** Waits until the module stand-in holds this network name and password. */
	private void moduleGot(String ssid, String password) {
		// provisioned() holds the name and password joined by a newline once the module has taken
		// them; the wait allows 5 s for the app's sending threads.
		assertTrue(Phone.waitFor(() -> (ssid + "\n" + password).equals(module.provisioned()), 5000));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("ferrolidata", 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText only, with no key events, so listeners that react to typing keys do not run.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper before the test asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap (down, up), as the SDK screen's generate button needs. */
	private static void tap(View v) {
		// Both events share the down time t; the up event comes 50 ms later in event time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(Activity a, int position) {
		((Spinner) a.findViewById(R.id.spinner_encryption)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String className(Intent i) {
		return i.getComponent().getClassName();
	}

	private static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** True once WifiManager holds the hidden network ssid (the app adds it from its own thread). */
	private static boolean holds(String ssid) {
		try {
			for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
				// WifiManager keeps the SSID in quotes, so the quoted form is compared, and only a
				// hidden entry counts.
				if (("\"" + ssid + "\"").equals(c.SSID) && c.hiddenSSID) {
					return true;
				}
			}
		} catch (ConcurrentModificationException e) {
			// read while the app's thread changed the list: look again
		}
		// A false answer after a concurrent change makes Phone.waitFor simply ask again on its
		// next pass.
		return false;
	}

	/** Datagrams the socket gets, up to max, until it stays silent for ms. */
	private static int count(DatagramSocket s, int ms, int max) throws Exception {
		// The timeout applies to each receive, so the count ends at the first gap longer than ms.
		// count(s, 1, 10) therefore just drains datagrams that are already queued.
		s.setSoTimeout(ms);
		int n = 0;
		try {
			for (; n < max; n++) {
				s.receive(new DatagramPacket(new byte[512], 512));
			}
		} catch (SocketTimeoutException e) {
			// silent
		}
		return n;
	}

	@Test
	public void firstRunGuideLeadsThroughSmartConfigToTheScan() throws Exception {
		Phone.wifiUp(PHONE, "HomeNet");
		startModule();
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		// With empty preferences ConnectActivity opens the guide for a result before anything
		// else.
		IntentForResult guide = shadowOf(connect).getNextStartedActivityForResult();
		assertEquals(GuideViewDemoActivity.class.getName(), className(guide.intent));
		GuideViewDemoActivity g = Robolectric.buildActivity(GuideViewDemoActivity.class, guide.intent).setup().get();
		click(g, R.id.guide_ok);
		assertTrue(g.isFinishing());
		// Passing the guide's result back is what makes ConnectActivity mark the first run done
		// and go on to SmartConfig.
		shadowOf(connect).receiveResult(guide.intent, shadowOf(g).getResultCode(), null);
		assertEquals(1, prefs().getInt("is1stTime", 0));
		IntentForResult setup = shadowOf(connect).getNextStartedActivityForResult();
		assertEquals(SmartConfigActivityDemo.class.getName(), className(setup.intent));

		SmartConfigActivityDemo demo = Robolectric.buildActivity(SmartConfigActivityDemo.class, setup.intent)
				.setup().get();
		// The network name comes from the WifiInfo that wifiUp set.
		assertEquals("HomeNet", text(demo, R.id.wifiSeting_name_editText));
		type(demo, R.id.wifiSeting_pwd_editText, "pass-1234");
		tap(demo.findViewById(R.id.wifi_generate_button));
		moduleGot("HomeNet", "pass-1234");
		assertTrue(Phone.waitFor(demo::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(demo).getResultCode());
		assertEquals(demo.getString(R.string.configsucess), toast());
		// SmartConfig keeps the password per network name, which the next test relies on to
		// prefill it.
		assertEquals("pass-1234", SetupData.getSetupData(app()).read("HomeNet", null));

		shadowOf(connect).receiveResult(setup.intent, shadowOf(demo).getResultCode(), null);
		IntentForResult scan = shadowOf(connect).getNextStartedActivityForResult();
		assertEquals(DeviceListUDPActivity.class.getName(), className(scan.intent));
		// The scan screen is started with request code 9 once SmartConfig reports RESULT_OK.
		assertEquals(9, scan.requestCode);

		click(connect, R.id.tv_help);
		assertEquals(GuideViewDemoActivityhelp.class.getName(),
				className(shadowOf(connect).getNextStartedActivity()));

		// a first run again: back from the guide closes the app
		prefs().edit().clear().commit();
		ConnectActivity again = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		IntentForResult guide2 = shadowOf(again).getNextStartedActivityForResult();
		GuideViewDemoActivity g2 = Robolectric.buildActivity(GuideViewDemoActivity.class, guide2.intent).setup().get();
		// Back on the guide gives a result that makes ConnectActivity finish instead of moving on.
		g2.onBackPressed();
		shadowOf(again).receiveResult(guide2.intent, shadowOf(g2).getResultCode(), null);
		assertTrue(again.isFinishing());
	}

	@Test
	public void smartConfigFillsTheSavedPasswordAndReportsNoAnswerAndNoWifi() throws Exception {
		// A name with a non-ASCII letter and a space must reach the module unchanged.
		Phone.wifiUp(PHONE, "Café 5G");
		SetupData.getSetupData(app()).save("Café 5G", "s3cr3t pw!");
		startModule();
		SmartConfigActivityDemo demo = Robolectric.buildActivity(SmartConfigActivityDemo.class).setup().get();
		assertEquals("s3cr3t pw!", text(demo, R.id.wifiSeting_pwd_editText));
		tap(demo.findViewById(R.id.wifi_generate_button));
		moduleGot("Café 5G", "s3cr3t pw!");
		assertTrue(Phone.waitFor(demo::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(demo).getResultCode());

		// no module: after the app's 30 s the failure message, and the screen stays
		module.stop();
		SmartConfigActivityDemo lonely = Robolectric.buildActivity(SmartConfigActivityDemo.class).setup().get();
		tap(lonely.findViewById(R.id.wifi_generate_button));
		// Phone.waitFor advances the looper clock in step with real time, so the app's 30 s delay
		// fires within the 35 s allowed here.
		assertTrue(Phone.waitFor(() -> lonely.getString(R.string.configfail).equals(toast()), 35000));
		assertFalse(lonely.isFinishing());
		click(lonely, R.id.wifi_cancel_button);
		assertTrue(lonely.isFinishing());

		// A fresh WifiInfo has no network name, which this screen reports with a toast at setup.
		shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
		Robolectric.buildActivity(SmartConfigActivityDemo.class).setup();
		assertEquals(app().getString(R.string.tip_wifi_not_connected), toast());
	}

	@Test
	public void routerSettingUdpSendsThroughFirstTimeConfigUntilTheModuleReplies() throws Exception {
		Phone.wifiUp(PHONE, "Garage_AP");
		startModule();
		RouterSettingUDPActivity a = Robolectric.buildActivity(RouterSettingUDPActivity.class).setup().get();
		// With Wi-Fi up, no Wi-Fi dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Garage_AP", text(a, R.id.editname));
		type(a, R.id.editpsw, "12345678");
		long start = System.currentTimeMillis();
		click(a, R.id.btn_submit);
		moduleGot("Garage_AP", "12345678");
		assertEquals("Garage_AP", prefs().getString("lastname", null));
		assertEquals("12345678", prefs().getString("lastrouterpassword", null));
		// the reply on 5001 ends the wait after the app's 15 s (its time-out would take 38 s)
		assertTrue(Phone.waitFor(() -> a.udpSocket != null && a.udpSocket.isClosed(), 40000));
		// A finish under 30 s of real time shows that the reply ended the wait, not the app's own
		// time-out.
		assertTrue(System.currentTimeMillis() - start < 30000);
		// isCalled clears once the sending has stopped; the part below waits on it before
		// submitting again.
		assertFalse(a.isCalled);

		click(a, R.id.tv_help);
		assertEquals(GuideViewDemoActivitywifi.class.getName(), className(shadowOf(a).getNextStartedActivity()));

		type(a, R.id.editname, "Büro 2.4");
		type(a, R.id.editpsw, "pw mit leer");
		click(a, R.id.btn_submit);
		moduleGot("Büro 2.4", "pw mit leer");

		// nobody answers here: back stops the sending
		try (DatagramSocket quiet = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// The test relies on the app reading this property to aim its sending at quiet, where
			// no module answers.
			System.setProperty("smartconfig.ti.port", String.valueOf(quiet.getLocalPort()));
			assertTrue(Phone.waitFor(() -> !a.isCalled, 3000));
			click(a, R.id.btn_submit);
			// One datagram within 1.5 s shows that the sending has started.
			assertEquals(1, count(quiet, 1500, 1));
			click(a, R.id.btn_submit); // again while it sends: it goes on sending
			count(quiet, 1, 10);
			// After draining the backlog, a further datagram proves the second submit left the
			// sending running.
			assertEquals(1, count(quiet, 1500, 1));
			click(a, R.id.back);
			assertTrue(a.isFinishing());
			// Gives datagrams that were in flight when back was pressed time to arrive, so the
			// drain below removes them before the silence check.
			Thread.sleep(700);
			count(quiet, 1, 10); // sent before back
			assertEquals(0, count(quiet, 1500, 1));
		}

		// Wi-Fi off: the screen says so, and OK opens the Wi-Fi settings
		Phone.wifiDown();
		RouterSettingUDPActivity off = Robolectric.buildActivity(RouterSettingUDPActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(off.getString(R.string.noWifi), shadowOf(dialog).getTitle().toString());
		// The positive button both dismisses the dialog and starts the system Wi-Fi settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());
	}

	@Test
	public void hiddenSsidMethodsAddTheNetworkThroughWifiManager() throws Exception {
		Phone.wifiUp(PHONE, "HomeNet");
		// A saved network with no SSID, so the app has to cope with an unnamed entry when it reads
		// the configured list.
		wifi().addNetwork(new WifiConfiguration()); // a saved network without a name
		ActivityController<RouterSettingActivity> first = Robolectric.buildActivity(RouterSettingActivity.class).setup();
		RouterSettingActivity a = first.get();
		assertEquals("HomeNet", text(a, R.id.editname));
		type(a, R.id.editpsw, "pass1234");
		click(a, R.id.btn_submit);
		// The app adds the network from its own thread, so the test polls holds for up to 3 s.
		assertTrue(Phone.waitFor(() -> holds("TTT7HomeNet3pass1234"), 3000));
		RouterSettingActivity next = Robolectric.buildActivity(RouterSettingActivity.class).setup().get();
		// A fresh screen prefills the password entered before.
		assertEquals("pass1234", text(next, R.id.editpsw));

		prefs().edit().putString("lastpassword", "1234").commit(); // the module's login password
		RouterSettingActivityNew n = Robolectric.buildActivity(RouterSettingActivityNew.class).setup().get();
		assertEquals("HomeNet", text(n, R.id.editname));
		type(n, R.id.editname, "Lab");
		// Spinner position 1 changes the form of the expected network name, as the string checked
		// below shows.
		select(n, 1);
		type(n, R.id.editpsw, "ab12!");
		click(n, R.id.btn_submit);
		assertTrue(Phone.waitFor(() -> holds("TTT3Lab16162313221"), 3000));
		// The router password on this screen leaves the module login password in lastpassword
		// untouched.
		assertEquals("1234", prefs().getString("lastpassword", null));
		first.pause().stop().destroy();
	}

	@Test
	public void hiddenSsidLengthRulesGiveTheirMessageAndAddNothing() throws Exception {
		Phone.wifiUp(PHONE, "HomeNet");
		RouterSettingActivity a = Robolectric.buildActivity(RouterSettingActivity.class).setup().get();
		RouterSettingActivityNew n = Robolectric.buildActivity(RouterSettingActivityNew.class).setup().get();
		// Each row gives the screen (a or n), the name, the spinner position, the password, and a
		// fragment that the toast must contain.
		String[][] cases = {
				// screen, name, type, password, message
				{"a", "", "3", "pass1234", "name length"}, {"a", "0123456789ABCDEF", "3", "pass1234", "name length"},
				{"a", "HomeNet", "1", "abcdef", "WEP"}, {"a", "HomeNet", "3", "1234567", "1 ~ 27"},
				{"a", "HomeNet", "2", "0123456789ABCDEFGHIJK", "sum"},
				{"n", "", "3", "p", "name length"}, {"n", "HomeNet", "1", "0123456789", "WEP"},
				{"n", "HomeNet", "3", "", "1 ~ 27"}, {"n", "HomeNet", "3", "0123456789ABCDEFGHIJK", "sum"}};
		for (String[] c : cases) {
			Activity s = c[0].equals("a") ? a : n;
			type(s, R.id.editname, c[1]);
			select(s, Integer.parseInt(c[2]));
			type(s, R.id.editpsw, c[3]);
			int shown = ShadowToast.shownToastCount();
			click(s, R.id.btn_submit);
			// Exactly one new toast per submit, so a check that passes silently or shows two
			// messages fails here.
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertTrue(c[1] + "/" + c[3] + ": " + toast(), toast().contains(c[4]));
		}
		// No enabled network and no saved name show that a rejected submit adds and stores
		// nothing.
		assertEquals(null, shadowOf(wifi()).getLastEnabledNetwork());
		assertEquals(null, prefs().getString("lastname", null));
	}
}
