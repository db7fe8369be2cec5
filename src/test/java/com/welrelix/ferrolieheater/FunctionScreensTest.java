/*
 * Drives the app's function screens end to end. Each test starts a HeaterModule with chosen flags
 * and logs in through ConnectActivity with a saved password. It then opens a screen from the main
 * grid or starts it directly, sets its seek bars, buttons and check boxes with synthetic touches
 * and clicks, closes it, and waits for the command line the module prints. Reopening a screen
 * afterward checks that it shows back what was just sent. The fields module, host and main are set
 * by login and used by every helper, so login must run first in each test, and leave ends the link
 * and stops the module after each one.
 */
package com.welrelix.ferrolieheater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;

import heatermodule.HeaterModule;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Countdown, timers, night mode, shower time and water left, each run from the main screen after a
 * returning user's login against the module stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionScreensTest {

	/**
	 * Set by login; leave stops it only when it exists, so a test that fails before login still
	 * tears down.
	 */
	private HeaterModule module;
	/**
	 * Every wait for a new top screen and every close goes through its step, which is what moves
	 * screens on and off its stack.
	 */
	private Host host;
	/**
	 * The main screen reached at login; open finds grid items on it, and the error test reads
	 * tv_error from it while another screen is on top.
	 */
	private MainActivity main;

	@Test
	public void countdownIsSetFromItsGridItemAndShownBack() throws Exception {
		login("--countdown=47,05:00,0");
		// Changes the countdown after login, so the screen has to show the module's current 49
		// rather than the 47 it started with.
		module.set("countdown", "49,06:00,1");
		// 7 is matched against the "type" value of the grid adapter's maps.
		CountDownActivity cd = open(7, CountDownActivity.class);
		assertTrue(Phone.waitFor(() -> text(cd, R.id.TempEditview).equals("49"), 5000));
		assertShown(cd, "06", true, R.id.numberpicker_input_h);
		// The temperature bar's progress is the temperature minus 35, so 52 needs progress 17,
		// while the hour bar takes the hour itself.
		drag(cd, R.id.seekBar1, 52 - 35);
		drag(cd, R.id.seekBar2, 8);
		check(cd, R.id.checkBoxEnable, false);
		save(cd, R.id.back);
		expect("CMD A4 countdown temp=52 time=08:00 status=0");
		// Unchecking the box sent status=0, so the reopened screen must show 52, 08 and an
		// unchecked box.
		CountDownActivity again = open(7, CountDownActivity.class);
		assertShown(again, "52", false, R.id.TempEditview);
		assertShown(again, "08", false, R.id.numberpicker_input_h);
		drag(again, R.id.seekBar1, 38 - 35);
		drag(again, R.id.seekBar2, 2);
		check(again, R.id.checkBoxEnable, true);
		save(again, R.id.back);
		expect("CMD A4 countdown temp=38 time=02:00 status=1");
	}

	@Test
	public void countdownVariantSetsHoursWithItsButtons() throws Exception {
		login();
		// On a fresh module this variant opens with hour 00 and its box unchecked.
		CountDownActivity1 cd = start(CountDownActivity1.class);
		assertShown(cd, "00", false, R.id.numberpicker_input_h);
		// Two taps take the hour from 00 to 02.
		press(cd, R.id.increment_h, 2);
		drag(cd, R.id.seekBar1, 60 - 35);
		check(cd, R.id.checkBoxEnable, true);
		save(cd, R.id.back);
		expect("CMD A4 countdown temp=60 time=02:00 status=1");
		CountDownActivity1 again = start(CountDownActivity1.class);
		assertShown(again, "02", true, R.id.numberpicker_input_h);
		assertShown(again, "60", true, R.id.TempEditview);
		// Three taps down wrap the hour 02, 01, 00, 23, which gives the 23:00 sent below.
		press(again, R.id.decrement_h, 3);
		// Progress 0 is the lowest temperature, 35.
		drag(again, R.id.seekBar1, 0);
		check(again, R.id.checkBoxEnable, false);
		save(again, R.id.back);
		expect("CMD A4 countdown temp=35 time=23:00 status=0");
	}

	@Test
	public void timerSlotsAreSetEachWithItsOwnValues() throws Exception {
		login();
		// Both slots are changed after login, so the list must read them from the module; waiting
		// for slot 2's 18:00 keeps the slot checks from running before the values show.
		module.set("timer1", "52,06:30,07:15,1");
		module.set("timer2", "65,18:00,19:45,0");
		TimerListActivity list = open(8, TimerListActivity.class);
		assertTrue(Phone.waitFor(() -> text(list, R.id.tv_timeon2).equals("18:00"), 5000));
		assertSlots(list, "52 06:30 07:15 true", "65 18:00 19:45 false");
		// Tapping a slot opens that slot's own settings screen, here showing slot 1's temperature
		// 52, off hour 07 and a checked box.
		list.findViewById(R.id.layout_timer1).performClick();
		TimerSettingActivityFen1 one = host.waitForTop(TimerSettingActivityFen1.class, 3000);
		assertShown(one, "52", true, R.id.TempEditview);
		assertShown(one, "07", true, R.id.numberpicker_input_h_off);
		// Sets temperature 40, on 05:45, off 08:00 and leaves the slot disabled.
		setTimer(one, 40, 5, 45, 8, 0, false);
		expect("CMD A2 timer1 temp=40 on=05:45 off=08:00 status=0");
		// The list shows slot 1's new values as soon as its screen closes, and slot 2 is
		// unchanged.
		assertSlots(list, "40 05:45 08:00 false", "65 18:00 19:45 false");
		list.findViewById(R.id.layout_timer2).performClick();
		TimerSettingActivityFen2 two = host.waitForTop(TimerSettingActivityFen2.class, 3000);
		assertShown(two, "65", false, R.id.TempEditview);
		assertShown(two, "45", false, R.id.numberpicker_input_m_off);
		setTimer(two, 70, 21, 10, 23, 59, true);
		expect("CMD A2 timer2 temp=70 on=21:10 off=23:59 status=1");
		assertSlots(list, "40 05:45 08:00 false", "70 21:10 23:59 true");
		// Toggling slot 1 on the list itself sends the whole slot again, with only status changed
		// to 1.
		list.findViewById(R.id.tog_time1).performClick();
		expect("CMD A2 timer1 temp=40 on=05:45 off=08:00 status=1");
		save(list, R.id.back);
		// After the list closes, the module's t1temp and t2temp hold the last temperatures sent.
		assertEquals(40, module.get("t1temp"));
		assertEquals(70, module.get("t2temp"));
	}

	@Test
	public void timerVariantSetsBothSlotsWithItsButtons() throws Exception {
		login();
		// This variant sets both slots on one screen; on a fresh module its second temperature
		// reads 55.
		TimerSettingActivity t = start(TimerSettingActivity.class);
		assertShown(t, "55", false, R.id.TempEditview2);
		// One tap down wraps the on minute from 00 to 59, and the tap on decrement_h_off2 below
		// wraps slot 2's off hour to 23.
		press(t, R.id.decrement_m_on, 1);
		drag(t, R.id.seekBar1, 45 - 35);
		press(t, R.id.decrement_h_off2, 1);
		drag(t, R.id.seekBar2, 75 - 35);
		check(t, R.id.checkBoxEnable2, true);
		// One save sends a command for each slot, timer1 first; slot 1 goes out with status=0
		// because only checkBoxEnable2 was checked.
		save(t, R.id.back);
		expect("CMD A2 timer1 temp=45 on=00:59 off=00:00 status=0");
		expect("CMD A2 timer2 temp=75 on=00:00 off=23:00 status=1");
		TimerSettingActivity again = start(TimerSettingActivity.class);
		assertShown(again, "59", false, R.id.numberpicker_input_m_on);
		assertShown(again, "23", false, R.id.numberpicker_input_h_off2);
		press(again, R.id.increment_h_on2, 3);
		((TextView) again.findViewById(R.id.numberpicker_input_h_off2)).setText("2345678901234"); // pasted
		// The pasted 13-digit text does not stay; the field still reads 23.
		assertEquals("23", text(again, R.id.numberpicker_input_h_off2));
		// Checking slot 1's box now makes the second save send status=1 for both, with slot 2's on
		// hour raised to 03 by the three taps.
		check(again, R.id.checkBoxEnable, true);
		save(again, R.id.back);
		expect("CMD A2 timer1 temp=45 on=00:59 off=00:00 status=1");
		expect("CMD A2 timer2 temp=75 on=03:00 off=23:00 status=1");
	}

	@Test
	public void timerSwipeVariantSavesEachPanel() throws Exception {
		login();
		// This variant shows one slot's panel at a time; the panel holding seekBar2 is hidden
		// until a swipe.
		TimerSettingActivityFen t = start(TimerSettingActivityFen.class);
		assertEquals(View.GONE, t.findViewById(R.id.layouttimer1).getVisibility());
		press(t, R.id.increment_h_on, 1);
		drag(t, R.id.seekBar1, 50 - 35);
		// Saving from the first panel still sends both slots, the untouched one with 55, 00:00,
		// 00:00 and status=0.
		save(t, R.id.back);
		expect("CMD A2 timer1 temp=50 on=01:00 off=00:00 status=0");
		expect("CMD A2 timer2 temp=55 on=00:00 off=00:00 status=0");
		TimerSettingActivityFen again = start(TimerSettingActivityFen.class);
		assertShown(again, "01", false, R.id.numberpicker_input_h_on);
		// A left swipe on the first panel brings the second into view.
		swipeLeft(again.findViewById(R.id.layouttimer));
		assertEquals(View.VISIBLE, again.findViewById(R.id.layouttimer1).getVisibility());
		// drag computes its touch point from the bar's height, which stays 0 until the newly shown
		// panel is laid out.
		assertTrue(Phone.waitFor(() -> again.findViewById(R.id.seekBar2).getHeight() > 0, 2000));
		press(again, R.id.increment_m_off2, 2);
		drag(again, R.id.seekBar2, 62 - 35);
		check(again, R.id.checkBoxEnable2, true);
		// back2 is the second panel's save button; two taps on increment_m_off2 give the off time
		// 00:02.
		save(again, R.id.back2);
		expect("CMD A2 timer2 temp=62 on=00:00 off=00:02 status=1");
	}

	@Test
	public void nightModeIsSetFromItsGridItemAndShownBack() throws Exception {
		login("--night=50,22:00,06:00,0");
		module.set("night", "48,22:30,05:45,1");
		// 9 is night mode's grid type.
		NightModeActivity n = open(9, NightModeActivity.class);
		assertTrue(Phone.waitFor(() -> text(n, R.id.TempEditview).equals("48"), 5000));
		assertShown(n, "30", true, R.id.numberpicker_input_m_on);
		assertShown(n, "05", true, R.id.numberpicker_input_h_off);
		// Sets 42 degrees from 23:00 to 06:15, disabled.
		setTimer(n, 42, 23, 0, 6, 15, false);
		expect("CMD A3 night temp=42 on=23:00 off=06:15 status=0");
		NightModeActivity again = open(9, NightModeActivity.class);
		assertShown(again, "42", false, R.id.TempEditview);
		assertShown(again, "15", false, R.id.numberpicker_input_m_off);
		setTimer(again, 55, 21, 30, 7, 0, true);
		expect("CMD A3 night temp=55 on=21:30 off=07:00 status=1");
	}

	@Test
	public void nightModeVariantSetsTimesWithItsButtons() throws Exception {
		login();
		// On a fresh module this variant starts at 55 with zero times; two increment_h_on taps
		// make 02:00 and one decrement_m_off tap wraps the off minute to 59.
		NightModeActivity1 n = start(NightModeActivity1.class);
		assertShown(n, "55", false, R.id.TempEditview);
		press(n, R.id.increment_h_on, 2);
		press(n, R.id.decrement_m_off, 1);
		drag(n, R.id.seekBar1, 40 - 35);
		check(n, R.id.checkBoxEnable, true);
		save(n, R.id.back);
		expect("CMD A3 night temp=40 on=02:00 off=00:59 status=1");
		NightModeActivity1 again = start(NightModeActivity1.class);
		assertShown(again, "40", true, R.id.TempEditview);
		assertShown(again, "59", true, R.id.numberpicker_input_m_off);
		// Three taps raise the on minute from 00 to 03; the box stays checked, so status stays 1.
		press(again, R.id.increment_m_on, 3);
		drag(again, R.id.seekBar1, 75 - 35);
		save(again, R.id.back);
		expect("CMD A3 night temp=75 on=02:03 off=00:59 status=1");
	}

	@Test
	public void showerTimeShowsTheModulesAnswerWithABlinkingColon() throws Exception {
		login("--shower-time=125");
		CheckActivity c = open(13, CheckActivity.class);
		expect("CMD A9 shower time query -> B8 125");
		// The module's 125 must appear as 02 in textView1 and 05 in textView3; later 200 must
		// appear as 03 and 20.
		assertTrue(Phone.waitFor(() -> text(c, R.id.textView1).equals("02") && text(c, R.id.textView3).equals("05"), 5000));
		// The colon in textView2 must go blank and then come back, each within 2 s.
		assertTrue(Phone.waitFor(() -> text(c, R.id.textView2).isEmpty(), 2000));
		assertTrue(Phone.waitFor(() -> text(c, R.id.textView2).equals(":"), 2000));
		save(c, R.id.back);
		// The screen queries again when reopened, so the new value shows up in a second A9 line.
		module.set("shower-time", "200");
		CheckActivity again = open(13, CheckActivity.class);
		expect("CMD A9 shower time query -> B8 200");
		assertTrue(Phone.waitFor(() -> text(again, R.id.textView1).equals("03") && text(again, R.id.textView3).equals("20"), 5000));
	}

	@Test
	public void waterLeftFillsTheTankFromTheModulesAnswer() throws Exception {
		login("--water-left=52");
		CheckWaterActivity w = open(14, CheckWaterActivity.class);
		expect("CMD A8 water left query -> B7 52");
		// The module's 52 must fill the tank to 5 ninths, and later its 75 to 9.
		assertTrue(Phone.waitFor(() -> ninths(w) == 5, 5000));
		save(w, R.id.back);
		module.set("water-left", "75");
		CheckWaterActivity again = open(14, CheckWaterActivity.class);
		expect("CMD A8 water left query -> B7 75");
		assertTrue(Phone.waitFor(() -> ninths(again) == 9, 5000));
	}

	@Test
	public void headCountModeShowsAndSendsPeopleNotDegrees() throws Exception {
		// Function 6 makes the timer screens count people, so the slot values 2 and 3 are shown as
		// icons, not degrees.
		login("--functions=1,6,7,8,9", "--timer1=2,06:00,07:00,1", "--timer2=3,18:00,19:00,0");
		TimerListActivity list = open(8, TimerListActivity.class);
		assertTrue(Phone.waitFor(() -> people(list, R.id.tv_head) == R.drawable.img_2people, 5000));
		assertEquals(R.drawable.img_3people, people(list, R.id.tv_head1));
		// Slot 1's mode row is hidden in this mode.
		assertEquals(View.GONE, list.findViewById(R.id.layout_mode1).getVisibility());
		list.findViewById(R.id.layout_timer1).performClick();
		TimerSettingActivityFen1 one = host.waitForTop(TimerSettingActivityFen1.class, 3000);
		// Only the on hour changes, to 9; the off time keeps the module's 07:00.
		drag(one, R.id.seekBarOnHour, 9);
		check(one, R.id.checkBoxEnable, false);
		// Each tap on the icon moves to the next count: 2 goes to 3 here and 3 goes to 1 on slot 2
		// below, so the cycle is 2, 3, 1.
		one.findViewById(R.id.tv_head).performClick();
		assertEquals(R.drawable.img_3people, people(one, R.id.tv_head));
		save(one, R.id.back);
		expect("CMD A2 timer1 temp=3 on=09:00 off=07:00 status=0");
		list.findViewById(R.id.layout_timer2).performClick();
		TimerSettingActivityFen2 two = host.waitForTop(TimerSettingActivityFen2.class, 3000);
		two.findViewById(R.id.tv_head).performClick();
		save(two, R.id.cancel);
		assertEquals(3, publicValues.myEheaterHelper.getTimerTemp1()); // cancel keeps the stored count
		list.findViewById(R.id.layout_timer2).performClick();
		TimerSettingActivityFen2 again = host.waitForTop(TimerSettingActivityFen2.class, 3000);
		// The reopened slot 2 still starts from 3, so one tap gives 1; its off hour moves to 20.
		drag(again, R.id.seekBarOffHour, 20);
		again.findViewById(R.id.tv_head).performClick();
		assertEquals(R.drawable.img_1people, people(again, R.id.tv_head));
		save(again, R.id.back);
		expect("CMD A2 timer2 temp=1 on=18:00 off=20:00 status=0");
		save(list, R.id.back);
		// The countdown screen shows the same icon for count 1, and saving it untouched sends
		// temp=1.
		CountDownActivity cd = open(7, CountDownActivity.class);
		assertEquals(R.drawable.img_1people, people(cd, R.id.tv_head));
		save(cd, R.id.back);
		expect("CMD A4 countdown temp=1 time=00:00 status=0");
	}

	@Test
	public void whileTheHeaterReportsAnErrorTheScreenSendsNothing() throws Exception {
		login();
		NightModeActivity n = open(9, NightModeActivity.class);
		// The error arrives while the night screen is on top; main still takes the status and
		// shows tv_error.
		module.set("error", "0x1A");
		assertTrue(Phone.waitFor(() -> main.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE, 5000));
		// mark records the module's event count, so awaitAfter looks only at lines printed after
		// it.
		int mark = module.mark();
		// Both back and cancel are tapped during the error; the screen must stay open and send no
		// A3 command.
		n.findViewById(R.id.back).performClick();
		n.findViewById(R.id.cancel).performClick();
		module.set("error", "0");
		assertTrue(Phone.waitFor(() -> main.findViewById(R.id.tv_error).getVisibility() == View.GONE, 5000));
		assertTrue(host.screens().contains(n));
		// A zero wait checks only the lines already printed since the mark.
		assertFalse(module.awaitAfter(mark, "CMD A3", 0));
		// With the error cleared, back works again and sends the screen's untouched values.
		save(n, R.id.back);
		expect("CMD A3 night temp=55 on=00:00 off=00:00 status=0");
	}

	// ------------------------------------------------------------------ helpers

	/** A returning user's phone logs in to a fresh module holding the given state; ends on the main screen. */
	private void login(String... state) throws Exception {
		String[] base = {"--bind=127.0.2.1", "--password=4321", "--discovery-port=0", "--lsd-port=0",
				"--ti-port=0", "--ti-reply-port=0", "--power=1"};
		// The caller's flags follow the seven base flags, so login with one flag passes 8
		// arguments.
		String[] all = new String[base.length + state.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(state, 0, all, base.length, state.length);
		module = new HeaterModule(all);
		module.start();
		Phone.wifiUp("127.0.2.5", "HomeNet");
		Phone.saved("127.0.2.1", "4321");
		// Creating Host resets the app's statics and launches ConnectActivity, which logs in to
		// the saved address; the main screen gets up to 20 s.
		host = new Host(ConnectActivity.class);
		main = host.waitForTop(MainActivity.class, 20000);
		assertNotNull(main);
		// Waits up to 5 s for the power toggle to show on before the test acts.
		assertTrue(Phone.waitFor(() -> ((CompoundButton) main.findViewById(R.id.tog_switch)).isChecked(), 5000));
	}

	/** Ends the link as leaving the main screen does (no automatic reconnect). */
	@After
	public void leave() {
		ConnectActivity.manualscan = 1;
		if (publicValues.myConnect != null) {
			publicValues.myConnect.Destory();
		}
		// The result is ignored, so a test still ends when manualscan never returns to 0.
		Phone.waitFor(() -> ConnectActivity.manualscan == 0, 3000);
		if (module != null) {
			module.stop();
		}
	}

	/** Taps the main screen's grid item of the given function and waits for its screen. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(int function, Class<T> screen) {
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		int pos = 0;
		// Searches adapter positions upward until a map's "type" equals the function number; there
		// is no upper bound, so the function must be in the grid.
		while (!((Map<String, Object>) grid.getItemAtPosition(pos)).get("type").equals(function)) {
			pos++;
		}
		final int item = pos;
		assertTrue(Phone.waitFor(() -> {   // scrolls the grid to the item, as the user does
			// While a layout is pending, child positions are stale and the poll waits; once laid
			// out, the item's view is the child at its position minus the first visible one, and
			// setSelection scrolls to it when it is absent.
			if (grid.isLayoutRequested()) {
				return false;
			}
			boolean shown = grid.getChildAt(item - grid.getFirstVisiblePosition()) != null;
			if (!shown) {
				grid.setSelection(item);
			}
			return shown;
		}, 3000));
		// The click goes to the item's ItemImage inside its row view, not through the grid's item
		// click.
		grid.getChildAt(item - grid.getFirstVisiblePosition()).findViewById(R.id.ItemImage).performClick();
		return host.waitForTop(screen, 5000);
	}

	/** Starts a screen that nothing in the app opens, over the main screen. */
	private <T extends Activity> T start(Class<T> screen) {
		main.startActivity(new Intent(main, screen));
		return host.waitForTop(screen, 5000);
	}

	/** Clicks a button that closes the screen and waits until it is gone. */
	private void save(Activity a, int button) {
		a.findViewById(button).performClick();
		// Each poll steps the host, which pops finishing screens; the wait ends when a is off the
		// stack, within 3 s.
		assertTrue(Phone.waitFor(() -> {
			host.step();
			return !host.screens().contains(a);
		}, 3000));
	}

	private void expect(String line) throws InterruptedException {
		// Fails with the expected line as its message when the module does not print it within 5
		// s.
		assertTrue(line, module.await(line, 5000));
	}

	/** Sets a timer or night screen with seek bars (setting_appointment2) and saves it. */
	private void setTimer(Activity a, int temp, int onH, int onM, int offH, int offM, boolean on) {
		// The temperature bar takes the temperature minus 35, and the four time bars take hours
		// and minutes as they are, e.g. 23:00 sets 23 and 0.
		drag(a, R.id.seekBar1, temp - 35);
		drag(a, R.id.seekBarOnHour, onH);
		drag(a, R.id.seekBarOnMin, onM);
		drag(a, R.id.seekBarOffHour, offH);
		drag(a, R.id.seekBarOffMin, offM);
		check(a, R.id.checkBoxEnable, on);
		save(a, R.id.back);
	}

	/** A finger's drag on a seek bar, from its far end to the value (upright bars: the top is the maximum). */
	private static void drag(Activity a, int id, int value) {
		SeekBar bar = (SeekBar) a.findViewById(id);
		// The touch goes down at the end farther from the current progress: with max 60, a bar at
		// 40 starts at 0 and one at 10 starts at 60; it then moves to the value and lifts there.
		int[] path = {bar.getProgress() > bar.getMax() / 2 ? 0 : bar.getMax(), value, value};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) {
			// A horizontal bar maps the value onto the track between its paddings: with width 300,
			// paddings 10 and max 60, value 30 lands at 10 + 280 * 30 / 60 = 150.
			float x = bar.getPaddingLeft() + (float) (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * path[i] / bar.getMax();
			float y = bar.getHeight() / 2f;
			if (bar instanceof VerticalSeekBar) {
				x = bar.getWidth() / 2f;
				// An upright bar is touched in its middle column and counted from the top; the
				// extra 0.5 moves the touch half a step past the value's edge: max 40, height 400
				// and value 17 give 23.5 * 10 = 235.
				y = (bar.getMax() - path[i] + 0.5f) * bar.getHeight() / bar.getMax();
			}
			// The three events share one down time and are 20 ms apart.
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], x, y, 0));
		}
		// Fails when the touch lands on a neighboring value.
		assertEquals(value, bar.getProgress());
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// Goes down at x 280, moves left 50 px every 10 ms to 80, and lifts at 30 after 50 ms, a
		// 250 px leftward swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 5, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 280 - 50 * i, 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 5, 0));
	}

	private static void press(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) {
			a.findViewById(id).performClick();
		}
	}

	private static void check(Activity a, int id, boolean on) {
		CompoundButton box = (CompoundButton) a.findViewById(id);
		// Clicks only when the state differs, so asking for the current state causes no click.
		if (box.isChecked() != on) {
			box.performClick();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertShown(Activity a, String expected, boolean enabled, int id) {
		assertEquals(expected, text(a, id));
		// Always checks checkBoxEnable as well, whatever field id is passed.
		assertEquals(enabled, ((CompoundButton) a.findViewById(R.id.checkBoxEnable)).isChecked());
	}

	/** Each slot as "temp on off enabled". */
	private static void assertSlots(TimerListActivity list, String slot1, String slot2) {
		// Both slots are joined into one string, so a mismatch reports the whole list at once,
		// e.g. "52 06:30 07:15 true | 65 18:00 19:45 false".
		assertEquals(slot1 + " | " + slot2, text(list, R.id.tv_temp1) + " " + text(list, R.id.tv_timeon1) + " "
				+ text(list, R.id.tv_timeoff1) + " " + ((CompoundButton) list.findViewById(R.id.tog_time1)).isChecked()
				+ " | " + text(list, R.id.tv_temp2) + " " + text(list, R.id.tv_timeon2) + " "
				+ text(list, R.id.tv_timeoff2) + " " + ((CompoundButton) list.findViewById(R.id.tog_time2)).isChecked());
	}

	private static int people(Activity a, int id) {
		// Returns the resource id the view's background was created from, which tells which people
		// icon is shown.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The water's share of the tank, in ninths. */
	private static int ninths(CheckWaterActivity w) {
		int water = w.findViewById(R.id.mask1).getHeight(), empty = w.findViewById(R.id.mask2).getHeight();
		// Rounds the water mask's share of both masks to ninths: heights 50 and 40 give round(9 *
		// 50 / 90) = 5; before layout both are 0, the float division gives NaN, and Math.round
		// returns 0, so a wait keeps polling.
		return Math.round(9f * water / (water + empty));
	}
}
