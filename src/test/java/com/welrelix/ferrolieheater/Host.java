/*
 * Plays the system's part in starting and finishing the app's screens under Robolectric, keeping
 * them on a stack of controllers. step runs the main looper, turns each intent the top screen
 * started into a new screen above it, and tears down finishing screens. It passes each one's
 * result to the screen that asked, with its request code. Nothing else moves screens, so tests
 * call step repeatedly, directly or through waitForTop. The constructor resets the app's statics
 * and launches the first screen, so one instance serves one app run.
 */
package com.welrelix.ferrolieheater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welrelix.ferrolieheater.Connect.WifiConnect;
import com.welrelix.ferrolieheater.Connect.publicValues;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import socket.service.ClientServiceTcpUdp;

/**
 * Test support: the host's part of Android. Launches each activity of this app that a screen
 * starts, hands results back to the screen that asked, and pops screens that finish.
 */
public class Host {

	/** One open screen: its controller, who started it and with which request code. */
	private static class Screen {
		/**
		 * Built and set up by push; get returns the live activity.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * Null for the launcher; a result reaches the parent only while it is still on the stack.
		 */
		Screen parent;
		/**
		 * -1 for the launcher, so its finishing never sends a result.
		 */
		int requestCode;
	}

	/**
	 * The launcher is at index 0 and the top screen is last.
	 */
	private final List<Screen> stack = new ArrayList<Screen>();

	/** Starts the app as a new process: the statics it starts without, then the launcher. */
	public Host(Class<? extends Activity> launcher) {
		// ConnectActivity ends the real process with System.exit; tests share one JVM.
		WifiConnect.mClientService = null;
		ConnectActivity.is_mainactivity_isshowing = false;
		ConnectActivity.manualscan = 0;
		publicValues.devliston = 0;
		publicValues.port_data_conmand_length = 0;
		MainActivity.funtionslist = null;
		ClientServiceTcpUdp.findServerlist = null;
		ClientServiceTcpUdp.findServers = null;
		push(new Intent(Intent.ACTION_MAIN), launcher, null, -1);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public List<Activity> screens() {
		List<Activity> list = new ArrayList<Activity>();
		for (Screen s : stack) {
			list.add(s.controller.get());
		}
		return list;
	}

	/** Runs the main looper for 20 ms of its clock, then starts and pops screens as asked. */
	public void step() {
		// Advances the looper's clock by 20 ms; step requires at least one screen on the stack.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Robolectric keeps one queue of started activities for the whole app: the top screen,
		// the one the user acts on, is taken as the one that started them.
		Screen top = stack.get(stack.size() - 1);
		ShadowActivity.IntentForResult started;
		// Drains every pending start of the current top; screens pushed here are not drained until
		// the next step.
		while ((started = shadowOf(top.controller.get()).getNextStartedActivityForResult()) != null) {
			Class<? extends Activity> cls = ownClass(started.intent);
			if (cls == null) {
				System.out.println("host: not an activity of this app: " + started.intent);
			} else {
				push(started.intent, cls, top, started.requestCode);
			}
		}
		// Walks from top to bottom, so remove(i) never shifts an entry still to be visited;
		// ConnectActivity is never popped, so a ConnectActivity launcher stays at index 0 for
		// appFinished.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			Activity a = s.controller.get();
			if (a.isFinishing() && !(a instanceof ConnectActivity)) {
				stack.remove(i);
				s.controller.pause().stop().destroy();
				// A result goes back only for a nonnegative request code and a parent still on the
				// stack.
				if (s.parent != null && s.requestCode >= 0 && stack.contains(s.parent)) {
					shadowOf(s.parent.controller.get()).callOnActivityResult(s.requestCode,
							shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			}
		}
	}

	/** Steps in real time until the top screen is of the given class; null after timeoutMs. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForTop(Class<T> cls, long timeoutMs) {
		boolean found = Phone.waitFor(() -> {
			step();
			return cls.isInstance(top());
		}, timeoutMs);
		return found ? (T) top() : null;
	}

	/** Whether the launcher has finished, as the app's Exit does. */
	public boolean appFinished() {
		// Reads the screen at index 0; an empty stack throws.
		return stack.get(0).controller.get().isFinishing();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> ownClass(Intent intent) {
		// An intent with no component, or a class name that does not load, gives null, and step
		// logs and skips it.
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void push(Intent intent, Class<? extends Activity> cls, Screen parent, int requestCode) {
		Screen s = new Screen();
		s.parent = parent;
		s.requestCode = requestCode;
		// setup takes the activity through create, start and resume before it is pushed.
		s.controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(s);
	}
}
