/*
 * Lets the user choose a set temperature on a vertical seek bar. Confirming writes it to
 * publicValues.myEheaterHelper and calls sendStatus before closing, while cancel closes without
 * writing anything. The bar's progress is always the temperature minus 35. Like the password
 * screen, it also closes itself when the app broadcast carries action "finish".
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;

public class TempSettingActivity extends Activity {
	VerticalSeekBar mySeekBarTemp;
	TextView tv2;
	/**
	 * The pending temperature: it starts from the helper's current setting and changes with the
	 * bar, and it is written back only by the back button.
	 */
	int temp = 0;
	MyBroadcastReciver packageReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_temp);
		tv2 = (TextView) findViewById(R.id.textView2);
		tv2.setTypeface(publicValues.typeFace);
		Button btn_back = (Button) findViewById(R.id.back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value is stored in the helper first, so the status that sendStatus sends
				// includes it.
				publicValues.myEheaterHelper.setSettemp(temp);
				publicValues.myEheaterHelper
						.sendStatus(TempSettingActivity.this);
				finish();
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		temp = publicValues.myEheaterHelper.getSettemp();
		tv2.setText(temp + "");
		mySeekBarTemp = (VerticalSeekBar) findViewById(R.id.seekBar1);
		// Progress is offset by 35, so a setting of 60 puts the bar at 25.
		mySeekBarTemp.setProgress(temp - 35);
		mySeekBarTemp
				.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						// Inverse of the offset above: progress 0 means 35, and progress 25 means
						// 60.
						temp = progress + 35;
						tv2.setText(temp + "");
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {

					}
				});
		// Registered here and released in onDestroy, so the screen closes on a "finish" broadcast
		// while it is open.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		packageReceiver = new MyBroadcastReciver();
		registerReceiver(packageReceiver, intentFilter);
	}

	protected void onDestroy() {
		// Must match the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
				if (intent.getExtras().getString("action")
						.equals("finish")) {
					finish();
				}
			}
		}
	}

}
