/*
 * Shows the shower time from publicValues.myEheaterHelper as hours and minutes in an LED font, and
 * blinks the colon between them. onCreate wires the back button, calls initUIView for the first
 * draw and registers a receiver for the app broadcast. initUIView starts an AlarmThread that posts
 * what=4 messages to mHandler every 500 ms, with arg1 alternating 1 and 0. The handler rereads the
 * time on each tick. A broadcast carrying "finish" closes the screen, and any other action redraws
 * it. onDestroy stops the thread and unregisters the receiver.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class CheckActivity extends Activity {
	TextView tv1, tv2, tv3 ;
	private AlarmThread myAlarmThread = null;
	MyBroadcastReciver packageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check);

		tv1 = (TextView) findViewById(R.id.textView1);
		tv2 = (TextView) findViewById(R.id.textView2);
		tv3 = (TextView) findViewById(R.id.textView3);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");
		tv1.setTypeface(typeFace);
		tv2.setTypeface(typeFace);
		tv3.setTypeface(typeFace);
		
    	Button back = (Button) findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipHelper.Vibrate(CheckActivity.this, 100);
				CheckActivity.this.finish();
			}});
    	
		initUIView();
		
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("com.wt.mideaeheater.broadcast") ;
        packageReceiver = new MyBroadcastReciver() ;  
        registerReceiver(packageReceiver, intentFilter) ;   
	}

	private void initUIView() {
		// Time is split with /60 and %60 and each part is zero-padded, so 135 shows as "02" ":"
		// "15".
		int time = publicValues.myEheaterHelper.getShowerTime();
		int hour;
		int min;
		hour = time/60;
		min = time%60;
		tv1.setText(String.format("%02d", hour));
		tv2.setText(":");
		tv3.setText(String.format("%02d", min));
		
		// Broadcasts call initUIView again, so this guard keeps a second blink thread from
		// starting while one is running.
		if (myAlarmThread == null || myAlarmThread.isInterrupted()) {
			myAlarmThread = new AlarmThread(500, 4);
			myAlarmThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Interrupting breaks the blink loop, either through the loop checks or through
		// InterruptedException from sleep, so the thread stops posting.
		if (myAlarmThread != null) {
			if (myAlarmThread.isInterrupted() == false) {
				myAlarmThread.interrupt();
				myAlarmThread = null;
			}
		}
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(packageReceiver) ;   
		super.onDestroy();
	}
	
	// Posts alternating messages every delay ms so the colon blinks.
	public class AlarmThread extends Thread {
		private int delay;
		private int msgvalue;

		/**
		 * delay is the sleep in ms for each half of a blink, and msgvalue becomes msg.what;
		 * mHandler only reacts to 4.
		 */
		AlarmThread(int delay, int msgvalue) {
			this.delay = delay;
			this.msgvalue = msgvalue;
		}

		public void run() {
			try {
				while (this.isInterrupted() == false) {
					Thread.sleep(delay);
					// arg1 1 blanks the colon and arg1 0 shows it again, so one loop pass is one
					// full blink.
					mHandler.obtainMessage(msgvalue, 1, -1).sendToTarget();
					// Checked again between the two halves, so an interrupt that arrives mid-cycle
					// stops the loop before the second post.
					if (this.isInterrupted())
						return;
					Thread.sleep(delay);
					mHandler.obtainMessage(msgvalue, 0, -1).sendToTarget();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built on the UI thread, so
	 * handleMessage runs there and may touch the TextViews.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				// The time is reread on every tick, so the digits follow changes in the helper
				// without waiting for a broadcast.
				int time = publicValues.myEheaterHelper.getShowerTime();
				int hour;
				int min;
				hour = time/60;
				min = time%60;
				String temp;
				if (msg.arg1 == 0)
					temp = ":";
				else
					temp = "";
				tv1.setText(String.format("%02d", hour));
				tv2.setText(temp);
				tv3.setText(String.format("%02d", min));
				break;
			default:
				break;
			}
		}
	};

    private class MyBroadcastReciver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Expects an "action" string extra; "finish" closes the screen and any other value
            // refreshes it.
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {  
                String str = intent.getExtras().getString("action") ;  
                if (str.equals("finish")) {
                	CheckActivity.this.finish();
                } else {
                	initUIView();
                }
            }  
        }     
    }


}
