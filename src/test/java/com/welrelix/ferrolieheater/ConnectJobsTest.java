package com.welrelix.ferrolieheater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.WifiConnect;
import com.welrelix.ferrolieheater.Connect.publicValues;

import heatermodule.HeaterModule;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import socket.helper.SetupData;
import socket.service.UdpUtils;

/**
 * The connect screen's jobs, run through the app's own classes against the heater module
 * stand-in on loopback (modules on 127.0.0.2-4, the phone at 127.0.0.5; 127.0.0.9 is a saved
 * address where nothing answers). Each test is a new app process: see newProcess.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

	private static final String PHONE = "127.0.0.5";
	private static final String NOBODY = "127.0.0.9";

	private final List<HeaterModule> modules = new ArrayList<HeaterModule>();
	private Host host;

	/** Ends the process's link, connect threads and UDP socket, then the modules. */
	@After
	public void endProcess() throws Exception {
		if (publicValues.myConnect != null) {
			publicValues.myConnect.Destory();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ConnectActivity.ConnectThreadwithPSW || t instanceof ConnectActivity.ConnectThreadwithDelayPSW) {
				for (int i = 0; i < 100 && t.isAlive(); i++) {
					t.interrupt();   // each interrupt ends one of its sleeps; none may outlive the test
					t.join(50);
				}
			}
		}
		for (HeaterModule m : modules) {
			m.stop();
		}
		Field udp = UdpUtils.class.getDeclaredField("udp");
		udp.setAccessible(true);
		DatagramSocket socket = (DatagramSocket) udp.get(null);
		if (socket != null) {
			socket.close();
		}
		udp.set(null, null);
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void reconnectsOnStartWithTheSavedAddressAndPassword() throws Exception {
		HeaterModule m = module("--bind=127.0.0.2", "--password=4321", "--cur-temp=61", "--set-temp=70", "--power=1");
		MainActivity main = startApp("127.0.0.2", "4321").waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertShows(main, R.id.tv_CurTemp, "61");
		assertShows(main, R.id.tv_TargetTemp, "70");
		assertEquals("127.0.0.2", text(main, R.id.tv_connect));
		assertTrue(((Checkable) main.findViewById(R.id.tog_switch)).isChecked());
		assertTrue(m.await("LOGIN accepted", 1000));
	}

	@Test
	public void connectButtonReusesTheSavedFourCharacterPassword() throws Exception {
		startApp("127.0.0.3", "abcd");
		attemptOnStartFailed();   // the module was off
		HeaterModule m = module("--bind=127.0.0.3", "--password=abcd", "--cur-temp=44");
		click(R.id.btn_connect);
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertShows(main, R.id.tv_CurTemp, "44");
		assertTrue(m.await("LOGIN accepted", 1000));
	}

	@Test
	public void connectButtonAsksForThePasswordWhenNoFourCharacterOneIsSaved() throws Exception {
		HeaterModule m = module("--bind=127.0.0.2", "--password=9876", "--cur-temp=42");
		startApp("127.0.0.2", "98");
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // the prompt on start
		click(R.id.btn_connect);
		AlertDialog prompt = prompt();
		assertEquals("Device: 127.0.0.2", String.valueOf(shadowOf(prompt).getMessage()));
		signIn(prompt, null, "9876");
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertShows(main, R.id.tv_CurTemp, "42");
		assertEquals("9876", prefs().getString("lastpassword", ""));
		assertTrue(m.await("LOGIN accepted", 1000));
	}

	@Test
	public void scanTakesTheOnlyModuleAtOnce() throws Exception {
		HeaterModule m = module("--bind=127.0.0.2", "--password=1234", "--name=FerroliEheater", "--cur-temp=36");
		startApp(NOBODY, "1234");
		attemptOnStartFailed();
		click(R.id.btn_scan);
		DeviceListUDPActivity list = host.waitForTop(DeviceListUDPActivity.class, 3000);
		assertNotNull(list);
		AlertDialog prompt = prompt();   // no row picked: the list closed by itself
		assertEquals("Device: 127.0.0.2", String.valueOf(shadowOf(prompt).getMessage()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == DeviceListUDPActivity.class));
		signIn(prompt, null, "1234");
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertEquals("127.0.0.2", text(main, R.id.tv_connect));
		assertShows(main, R.id.tv_CurTemp, "36");
		assertTrue(m.await("LOGIN accepted", 1000));

		// without Wi-Fi the list says so and ends its search at once
		Phone.wifiDown();
		DeviceListUDPActivity off = Robolectric.buildActivity(DeviceListUDPActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.noWifi), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, off.findViewById(R.id.button_scan).getVisibility());
		assertFalse(showing(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void scanListsTwoModulesAndConnectsToThePickedOne() throws Exception {
		HeaterModule kitchen = module("--bind=127.0.0.2", "--password=1234", "--name=FerroliEheater");
		HeaterModule bathroom = module("--bind=127.0.0.3", "--password=4321", "--name=Bathroom", "--cur-temp=39");
		startApp(NOBODY, "1234");
		attemptOnStartFailed();
		click(R.id.btn_scan);
		DeviceListUDPActivity list = host.waitForTop(DeviceListUDPActivity.class, 3000);
		assertNotNull(list);
		ListView rows = (ListView) list.findViewById(R.id.new_devices);
		assertTrue("scan ended with both listed: " + screen(), Phone.waitFor(() -> {
			host.step();
			return list.findViewById(R.id.button_scan).getVisibility() == View.VISIBLE;
		}, 15000));
		List<Object> listed = new ArrayList<Object>();
		for (int i = 0; i < rows.getCount(); i++) {
			listed.add(rows.getItemAtPosition(i));
		}
		assertEquals(2, listed.size());
		assertTrue(listed.toString(), listed.contains("FerroliEheater127.0.0.2"));
		shadowOf(rows).performItemClick(listed.indexOf("Bathroom127.0.0.3"));
		AlertDialog prompt = prompt();
		assertEquals("Device: 127.0.0.3", String.valueOf(shadowOf(prompt).getMessage()));
		signIn(prompt, null, "4321");
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertEquals("127.0.0.3", text(main, R.id.tv_connect));
		assertShows(main, R.id.tv_CurTemp, "39");
		assertTrue(bathroom.await("LOGIN accepted", 1000));
		assertFalse(kitchen.await("CONNECT", 0));
	}

	@Test
	public void manualConnectLogsInAndAnEmptyAddressDoesNothing() throws Exception {
		HeaterModule m = module("--bind=127.0.0.3", "--password=5555", "--cur-temp=48");
		startApp(NOBODY, "1234");
		attemptOnStartFailed();
		click(R.id.btn_manual);
		signIn(dialog(), "", "5555");
		Phone.waitFor(() -> { host.step(); return false; }, 1000);
		assertFalse("no progress: " + screen(), showing(ShadowDialog.getLatestDialog()));
		assertEquals(NOBODY, prefs().getString("lastip", ""));
		assertFalse(m.await("CONNECT", 0));

		click(R.id.btn_manual);
		signIn(dialog(), "127.0.0.3", "5555");
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertEquals("127.0.0.3", text(main, R.id.tv_connect));
		assertShows(main, R.id.tv_CurTemp, "48");
		assertEquals("127.0.0.3", prefs().getString("lastmanualip", ""));

		// a second WifiConnect, made while the first one's client service lives, links as well
		int mark = m.mark();
		WifiConnect second = new WifiConnect(new Handler(Looper.getMainLooper()), main);
		second.Create();
		second.ConnectIP("127.0.0.3");
		assertEquals("127.0.0.3", SetupData.getSetupData(main).read("ip", ""));
		assertTrue(m.awaitAfter(mark, "CONNECT", 5000));
	}

	@Test
	public void wrongPasswordShowsTheMessageAndANewPromptThenTheRightOneLogsIn() throws Exception {
		HeaterModule m = module("--bind=127.0.0.2", "--password=1111", "--cur-temp=33");
		startApp("127.0.0.2", "");
		AlertDialog first = prompt();
		signIn(first, null, "2222");
		assertTrue(m.await("LOGIN refused", 5000));
		AlertDialog again = prompt();
		assertTrue(again != first);
		assertTrue(ShadowToast.showedToast(string(R.string.password_error)));
		signIn(again, null, "1111");
		MainActivity main = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertShows(main, R.id.tv_CurTemp, "33");
		assertTrue(m.await("LOGIN accepted", 1000));
	}

	@Test
	public void loginOpensTheMainScreenWithTheModuleValues() throws Exception {
		module("--bind=127.0.0.3", "--password=2468", "--cur-temp=47", "--set-temp=62", "--power=0",
				"--functions=1,4,5,7,9");
		MainActivity main = startApp("127.0.0.3", "2468").waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		assertShows(main, R.id.tv_CurTemp, "47");
		assertShows(main, R.id.tv_TargetTemp, "62");
		assertEquals("127.0.0.3", text(main, R.id.tv_connect));
		assertFalse(((Checkable) main.findViewById(R.id.tog_switch)).isChecked());
		assertEquals(Arrays.asList(1, 4, 5, 7, 9), MainActivity.funtionslist);
	}

	@Test
	public void lostLinkRetriesClosesTheScreensAndReconnectsWhenTheModuleIsBack() throws Exception {
		HeaterModule m = module("--bind=127.0.0.4", "--password=1234", "--cur-temp=52", "--discovery-port=0");
		MainActivity main = startApp("127.0.0.4", "1234").waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen: " + screen(), main);
		m.stop();
		assertTrue("retrying under the main screen", Phone.waitFor(() -> {
			host.step();
			return host.top() == main && showing(ShadowDialog.getLatestDialog());
		}, 10000));
		// 23 retries about 3.2 s apart; the "finish" broadcast comes with the second-to-last.
		assertNotNull("main screen closed", host.waitForTop(ConnectActivity.class, 150000));
		m.set("curtemp", "57");
		int mark = m.mark();
		m.start();
		MainActivity again = host.waitForTop(MainActivity.class, 15000);
		assertNotNull("main screen again: " + screen(), again);
		assertShows(again, R.id.tv_CurTemp, "57");
		assertTrue(m.awaitAfter(mark, "LOGIN accepted", 1000));
	}

	@Test
	public void exitFinishesTheApp() {
		startApp(NOBODY, "1234");
		attemptOnStartFailed();
		click(R.id.btn_exit);
		host.step();
		assertTrue(host.appFinished());
	}

	// ------------------------------------------------------------------ as a user does it

	private HeaterModule module(String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("--lsd-port=0", "--ti-port=0", "--ti-reply-port=0"));
		args.addAll(Arrays.asList(options));
		HeaterModule m = new HeaterModule(args.toArray(new String[0]));
		m.start();
		modules.add(m);
		return m;
	}

	/** Opens the app as a returning user with Wi-Fi up and this address and password saved. */
	private Host startApp(String savedIp, String savedPassword) {
		Phone.wifiUp(PHONE, "HomeNet");
		Phone.saved(savedIp, savedPassword);
		host = new Host(ConnectActivity.class);
		host.step();
		return host;
	}

	/** Waits until the automatic login on start has been tried and its progress dialog is gone. */
	private void attemptOnStartFailed() {
		assertTrue("attempt on start: " + screen(), Phone.waitFor(() -> {
			host.step();
			return ShadowToast.showedToast(string(R.string.conecting)) && !showing(ShadowDialog.getLatestDialog());
		}, 5000));
	}

	private void click(int id) {
		host.waitForTop(ConnectActivity.class, 1000).findViewById(id).performClick();
		host.step();
	}

	private static boolean showing(Dialog d) {
		return d != null && d.isShowing();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for a shown dialog that asks for a password, other than one already answered. */
	private AlertDialog prompt() {
		assertTrue("password prompt: " + screen(), Phone.waitFor(() -> {
			host.step();
			Dialog d = ShadowDialog.getLatestDialog();
			return showing(d) && d.findViewById(R.id.et_psw) != null;
		}, 10000));
		return dialog();
	}

	/** Fills the dialog (address left as it is when null) and presses its positive button. */
	private void signIn(AlertDialog d, String address, String password) {
		if (address != null) {
			((TextView) d.findViewById(R.id.et_dev)).setText(address);
		}
		((TextView) d.findViewById(R.id.et_psw)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	/** The module's status frames arrive every 2 s: waits for the value, then checks it. */
	private void assertShows(Activity a, int id, String expected) {
		Phone.waitFor(() -> { host.step(); return expected.equals(text(a, id)); }, 5000);
		assertEquals(expected, text(a, id));
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ferrolidata", Context.MODE_PRIVATE);
	}

	/** What the user sees, for failure messages: screens, texts of the top one, the dialog, the toast. */
	private String screen() {
		StringBuilder b = new StringBuilder();
		for (Activity a : host.screens()) {
			b.append(a.getClass().getSimpleName()).append(' ');
		}
		texts(host.top().getWindow().getDecorView(), b);
		Dialog d = ShadowDialog.getLatestDialog();
		if (showing(d)) {
			b.append(" | dialog:");
			texts(d.getWindow().getDecorView(), b);
		}
		return b.append(" | toast: ").append(ShadowToast.getTextOfLatestToast()).toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
