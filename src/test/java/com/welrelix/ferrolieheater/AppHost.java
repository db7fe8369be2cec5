package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import heatermodule.HeaterModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: starts the module stand-in, then runs the app from its
 * launcher as Android would, with Wi-Fi reported connected. After each screen change it prints the
 * visible texts and writes a PNG of the screen to target/screens. Ends when the app finishes or
 * after host.seconds. Options: host.module (the stand-in's options), host.ip and host.password
 * (a saved login), host.phone (the phone's Wi-Fi address).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		String options = System.getProperty("host.module", "");
		HeaterModule module = new HeaterModule(options.trim().isEmpty() ? new String[0] : options.trim().split("\\s+"));
		module.start();
		Phone.wifiUp(System.getProperty("host.phone", "127.0.0.5"), "HomeNet");
		if (System.getProperty("host.ip") != null) {
			Phone.saved(System.getProperty("host.ip"), System.getProperty("host.password", ""));
		}
		long seconds = Long.parseLong(System.getProperty("host.seconds", "60"));
		File dir = new File("target/screens");
		dir.mkdirs();
		Host host = new Host(ConnectActivity.class);
		List<Object> shown = new ArrayList<Object>();
		int[] count = {0};
		Phone.waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			List<Object> now = new ArrayList<Object>(host.screens());
			if (dialog != null && dialog.isShowing()) {
				now.add(dialog);
			}
			if (!now.equals(shown)) {
				shown.clear();
				shown.addAll(now);
				show(host.top(), dialog != null && dialog.isShowing() ? dialog : null, new File(dir, ++count[0] + ".png"));
			}
			host.step();
			return host.appFinished();
		}, seconds * 1000);
		module.stop();
	}

	private static void show(Activity activity, Dialog dialog, File png) throws RuntimeException {
		View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
		System.out.println("== screen " + activity.getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + " -> " + png);
		texts(root);
		int width = 480, height = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, dialog != null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void texts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
