/*
 * Checks the main screen's own jobs after login: status display, power and target temperature, the
 * function grid, password change and leaving. Each test starts a HeaterModule with given flags,
 * logs in through Host, and reads the module's printed events from a moving mark. Each check
 * therefore sees only lines printed since the last match. The helpers step the host while they
 * wait, which keeps the looper running and moves screens on and off the stack. Every test runs on
 * a 411 by 1000 dp screen.
 */
package com.welrelix.ferrolieheater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrelix.ferrolieheater.Connect.publicValues;

import heatermodule.HeaterModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, run from the main screen against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MainScreenTest {
	private HeaterModule m;
	private Host host;
	private MainActivity main;
	/**
	 * Index into m.events() where has() starts searching; login, sent and nothingSent move it
	 * forward.
	 */
	private int mark;

	@After
	public void stop() {
		// Sets manualscan before Destory and stops the module without waiting for the app.
		ConnectActivity.manualscan = 1;
		if (publicValues.myConnect != null) publicValues.myConnect.Destory();
		if (m != null) m.stop();
	}

	private void login(String... state) throws Exception {
		List<String> o = new ArrayList<>(List.of("--bind=127.0.1.1", "--password=4321", "--discovery-port=0",
				"--lsd-port=0", "--ti-port=0", "--ti-reply-port=0"));
		o.addAll(List.of(state));
		m = new HeaterModule(o.toArray(new String[0]));
		m.start();
		Phone.wifiUp("127.0.1.5", "HomeNet");
		Phone.saved("127.0.1.1", "4321");
		host = new Host(ConnectActivity.class);
		// The module answers the login's status query before the main screen is up (a slow phone).
		assertTrue(Phone.waitFor(() -> has("CMD AD"), 20000));
		// A fixed 300 ms pause: the condition is always false, so waitFor runs out its time.
		Phone.waitFor(() -> false, 300);
		main = host.waitForTop(MainActivity.class, 20000);
		assertNotNull(main);
		// Marks after login so the login's own lines are never matched later.
		mark = m.mark();
	}

	private void run(int ms) {
		// Steps for the whole time, since the condition never holds.
		Phone.waitFor(() -> {
			host.step();
			return false;
		}, ms);
	}

	/**
	 * Each condition gets up to 8 s, with the description as the failure message.
	 */
	private void until(String what, BooleanSupplier c) {
		assertTrue(what, Phone.waitFor(() -> {
			host.step();
			return c.getAsBoolean();
		}, 8000));
	}

	/** Waits for a line the module printed since the last mark, then marks. */
	private void sent(String line) {
		until(line, () -> has(line));
		// Moving the mark after a match means a command sent twice must be printed twice.
		mark = m.mark();
	}

	private boolean has(String line) {
		List<String> e = m.events();
		// Uses contains, so "CMD A1" matches "CMD A1 settemp=62".
		for (int i = mark; i < e.size(); i++) if (e.get(i).contains(line)) return true;
		return false;
	}

	/** Runs the app for ms; the module must print no such command in that time. */
	private void nothingSent(String cmd, int ms) {
		mark = m.mark();
		run(ms);
		// On failure the message lists every event printed during the wait.
		assertFalse(m.events().subList(mark, m.events().size()).toString(), has(cmd));
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		// One step lets screens that the click started or finished come and go.
		host.step();
	}

	private <T extends Activity> T open(Class<T> cls) {
		T a = host.waitForTop(cls, 8000);
		assertNotNull(cls.getSimpleName(), a);
		return a;
	}

	/** The grid item of a function as the grid shows it now. */
	private ToggleButton item(int type) {
		// Steps first so the grid shows status already received; only rows on screen are searched,
		// and fail is reached when the type is not among them.
		host.step();
		GridView g = main.findViewById(R.id.gridView);
		for (int i = 0; i < g.getChildCount(); i++) {
			Map<?, ?> e = (Map<?, ?>) g.getItemAtPosition(g.getFirstVisiblePosition() + i);
			if (e.get("type").equals(type)) return g.getChildAt(i).findViewById(R.id.ItemImage);
		}
		fail("no grid item " + type);
		return null;
	}

	@Test
	public void display() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media player created reports duration 100 and is collected, so the list size
		// counts sounds started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		login("--set-temp=61", "--cur-temp=48", "--power=1", "--functions=1,4,15", "--status-interval=4000");
		assertTrue(((ToggleButton) main.findViewById(R.id.tog_switch)).isChecked());
		assertEquals("48", text(R.id.tv_CurTemp));
		assertEquals("61", text(R.id.tv_TargetTemp));
		assertEquals("127.0.1.1", text(R.id.tv_connect));
		// With these functions the antifreeze mark shows and the people icon is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_Antifreeze).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_head).getVisibility());
		m.set("cur-temp", "52");
		m.set("heating", "1");
		until("52 shown", () -> text(R.id.tv_CurTemp).equals("52"));
		List<Integer> frames = new ArrayList<>();
		// Samples tv_heating's background until four different frames have been seen.
		until("heating animates", () -> {
			int f = shadowOf(main.findViewById(R.id.tv_heating).getBackground()).getCreatedFromResId();
			if (!frames.contains(f)) frames.add(f);
			return frames.size() == 4;
		});
		// Each pair is the error value set on the module and the text the current temperature
		// field must show; the wait ends once that text has appeared and the latest sample is
		// blank, so the field blinks.
		for (String[] err : new String[][] {{"26", "1A"}, {"0x0b", "0B"}}) {
			m.set("error", err[0]);
			List<String> shown = new ArrayList<>();
			until("error " + err[1] + " blinks", () -> {
				shown.add(text(R.id.tv_CurTemp));
				return shown.contains(err[1]) && shown.get(shown.size() - 1).isEmpty();
			});
			assertEquals(View.VISIBLE, main.findViewById(R.id.tv_error).getVisibility());
			// The power toggle cannot be clicked during an error.
			assertFalse(main.findViewById(R.id.tog_switch).isClickable());
		}
		// The two errors together must have created at least two players for R.raw.di.
		assertTrue(players.stream().filter(s -> s.getSourceResId() == R.raw.di).count() >= 2);
		m.set("error", "0");
		m.set("heating", "0");
		until("error cleared", () -> text(R.id.tv_CurTemp).equals("52"));
		assertEquals(View.GONE, main.findViewById(R.id.tv_error).getVisibility());
		assertTrue(main.findViewById(R.id.tog_switch).isClickable());
		int beeps = players.size();
		// After the clear, 1.5 s more must leave the temperature shown and create no new players.
		run(1500);
		assertEquals("52", text(R.id.tv_CurTemp));
		assertEquals(beeps, players.size());
		assertEquals(R.drawable.heat01, shadowOf(main.findViewById(R.id.tv_heating).getBackground()).getCreatedFromResId());
		assertEquals(1, publicValues.myEheaterHelper.getFangdong()); // kept through the grid's refreshes
	}

	@Test
	public void powerAndTargetTemperature() throws Exception {
		login("--power=1", "--set-temp=55", "--functions=1,4");
		ToggleButton power = main.findViewById(R.id.tog_switch);
		power.performClick();
		sent("CMD A0 power=0");
		until("off shown", () -> !power.isChecked() && !main.findViewById(R.id.gridView).isEnabled());
		power.performClick();
		sent("CMD A0 power=1");
		until("on shown", power::isChecked);
		for (int t : new int[] {62, 47}) {
			// Each target is set as progress t - 35, so 62 gives 27; back sends it and returns to
			// main, which must show it.
			click(R.id.tv_TargetTemp);
			TempSettingActivity set = open(TempSettingActivity.class);
			((SeekBar) set.findViewById(R.id.seekBar1)).setProgress(t - 35);
			click(R.id.back);
			sent("CMD A1 settemp=" + t);
			until(t + " shown", () -> host.top() == main && text(R.id.tv_TargetTemp).equals("" + t));
		}
		click(R.id.tv_TargetTemp);
		TempSettingActivity set = open(TempSettingActivity.class);
		// The setting screen opens on the current target, 47.
		assertEquals("47", text(R.id.textView2));
		((SeekBar) set.findViewById(R.id.seekBar1)).setProgress(70 - 35);
		// Cancel after moving the bar to 70: no A1 for 3 s, and the module still holds 47.
		click(R.id.cancel);
		open(MainActivity.class);
		nothingSent("CMD A1", 3000);
		assertEquals(47, m.get("settemp"));
		assertEquals("47", text(R.id.tv_TargetTemp));
	}

	@Test
	public void functionGrid() throws Exception {
		// set-temp=1 with function 6 puts the main screen into people mode: icon shown, target and
		// antifreeze hidden.
		login("--power=1", "--set-temp=1", "--functions=1,2,3,4,6,10,11,12");
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_head).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_TargetTemp).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_Antifreeze).getVisibility());
		// Each row holds a grid type, the screen it opens, the radio to tap and the mode number
		// sent, e.g. type 3 with radio0 sends mode=0.
		Object[][] modes = {{1, ModeSet1Activity.class, R.id.radio1, 1}, {3, ModeSet3Activity.class, R.id.radio0, 0},
				{2, ModeSet2Activity.class, R.id.radio2, 2}};
		for (Object[] mode : modes) {
			item((Integer) mode[0]).performClick();
			@SuppressWarnings("unchecked")
			Activity set = open((Class<Activity>) mode[1]);
			set.findViewById((Integer) mode[2]).performClick();
			click(R.id.back);
			sent("CMD A1 settemp=1 mode=" + mode[3]);
			open(MainActivity.class);
		}
		// A mode changed on the module must show as radio1 checked when ModeSet2Activity opens.
		m.set("mode", "1");
		until("mode 1 read", () -> publicValues.myEheaterHelper.getMode() == 1);
		item(2).performClick();
		assertTrue(((RadioButton) open(ModeSet2Activity.class).findViewById(R.id.radio1)).isChecked());
		click(R.id.cancel);
		open(MainActivity.class);
		nothingSent("CMD A1", 1000);
		// Grid types paired with the key each toggle sends; each is switched on, then off, and the
		// item's checked state must follow.
		int[] switches = {4, 10, 11, 12};
		String[] keys = {"instant", "hwn", "mostmode", "midtemp"};
		for (int i = 0; i < switches.length; i++) {
			int type = switches[i];
			for (int v : new int[] {1, 0}) {
				item(type).performClick();
				sent("CMD A0 " + keys[i] + "=" + v);
				until(keys[i] + " shown " + v, () -> item(type).isChecked() == (v == 1));
			}
		}
		int[] icons = {R.drawable.img_2people, R.drawable.img_3people, R.drawable.img_1people};
		// Starting from 1, each tap on item 6 sends (n + 1) % 3 + 1, that is 2, 3, then 1, and the
		// icon must follow.
		for (int n = 0; n < 3; n++) {
			item(6).performClick();
			sent("CMD A1 settemp=" + ((n + 1) % 3 + 1));
			int icon = icons[n];
			until("people icon " + n, () ->
					shadowOf(main.findViewById(R.id.tv_head).getBackground()).getCreatedFromResId() == icon);
		}
	}

	@Test
	public void gridItemsDoNothingWhileOffOrInError() throws Exception {
		login("--power=0", "--functions=1,4,6");
		ToggleButton power = main.findViewById(R.id.tog_switch);
		assertFalse(power.isChecked());
		// The first pass has the power off; the second turns it on with error 3, so the grid is
		// checked in both blocked states.
		for (String[] state : new String[][] {{"power", "0"}, {"error", "3"}}) {
			if (state[0].equals("error")) {
				m.set("power", "1");
				m.set("error", "3");
				until("error shown", () -> main.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
			}
			for (int type : new int[] {1, 4, 6}) {
				// Each tap must leave its item unchecked; afterward no command is sent for 2.5 s
				// and no screen opens.
				item(type).performClick();
				assertFalse(item(type).isChecked());
			}
			nothingSent("CMD", 2500);
			assertEquals(main, host.top());
		}
	}

	private void newPassword(String a, String b) {
		((EditText) host.top().findViewById(R.id.et_dev)).setText(a);
		((EditText) host.top().findViewById(R.id.et_psw)).setText(b);
		click(R.id.back);
	}

	@Test
	public void changePassword() throws Exception {
		login("--power=1", "--functions=1");
		click(R.id.btn_setpsw);
		open(SetPassword.class);
		// Mismatched entries and lengths 3 and 5 are refused with a toast and send nothing, so
		// only 4 matching characters send CA.
		newPassword("1111", "2222");
		assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
		newPassword("123", "123");
		assertEquals("The password must have 4 characters", ShadowToast.getTextOfLatestToast());
		newPassword("12345", "12345");
		assertEquals("The password must have 4 characters", ShadowToast.getTextOfLatestToast());
		nothingSent("CMD CA", 1000);
		newPassword("5678", "5678");
		sent("CMD CA password=5678");
		until("success shown", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("5678", m.password());
		open(MainActivity.class);
		click(R.id.btn_back);
		// Confirming the leave dialog returns to the connect screen, and the module prints a
		// disconnect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		open(ConnectActivity.class);
		sent("DISCONNECT");
		// Reconnecting with the old saved password is refused and brings up a prompt, where 5678
		// logs in.
		click(R.id.btn_connect);
		sent("LOGIN refused");
		until("password prompt", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_psw) != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.et_psw)).setText("5678");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = open(MainActivity.class);
		sent("LOGIN accepted");
		click(R.id.btn_setpsw);
		open(SetPassword.class);
		// A second change still works after the new login.
		newPassword("2468", "2468");
		sent("CMD CA password=2468");
		assertEquals("2468", m.password());
	}

	@Test
	public void leaveMainScreen() throws Exception {
		login("--power=1", "--functions=1", "--heating=1");
		// A back press only opens a confirm dialog; its negative button keeps the link and the
		// heating thread running.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		nothingSent("DISCONNECT", 2500);
		assertEquals(main, host.top());
		assertEquals(1, publicValues.myConnect.getConnectStatus());
		// Reads MainActivity's private myheatingThread by reflection to watch the heating
		// animation.
		Field heating = MainActivity.class.getDeclaredField("myheatingThread");
		heating.setAccessible(true);
		Thread animation = (Thread) heating.get(main);
		assertTrue(animation.isAlive());
		click(R.id.btn_back);
		// Confirming leaves: the thread ends within 2 s, the status becomes -1, and no new CONNECT
		// line appears for 4 s.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		open(ConnectActivity.class);
		assertTrue("heating animation stopped", Phone.waitFor(() -> !animation.isAlive(), 2000));
		sent("DISCONNECT 127.0.0.1");
		assertEquals(-1, publicValues.myConnect.getConnectStatus());
		nothingSent("] CONNECT", 4000);
	}
}
