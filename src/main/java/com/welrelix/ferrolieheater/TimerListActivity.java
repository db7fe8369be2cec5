/*
 * Shows two heater timer slots and lets the user switch them on or off or open their editors,
 * using the shared state in publicValues.myEheaterHelper as the single source for every value
 * drawn. initUIView copies that state into the two rows of views. It runs on create, after an
 * editor returns, and when the receiver registered in onCreate hears the app broadcast. Toggle
 * clicks write each slot's status back to the helper and call sendTimer for that slot. Leaving
 * through back or cancel stores a combined on/off flag, sends a full status query, broadcasts
 * "updata" and finishes.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class TimerListActivity extends Activity{
	/**
	 * Scratch holder for the slot value just read in initUIView; both rows reuse it, so it only
	 * reflects the second slot once drawing ends.
	 */
	private int temp;
	private int temp2;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
	 * unregisterReceiver throws.
	 */
	MyBroadcastReciver packageReceiver;//注册广播接收	
	
	private TextView tv_head;
	private TextView tv_head1;
	private LinearLayout layouttimer1;
	private LinearLayout layouttimer2;
	private LinearLayout layout_mode1;
	private LinearLayout layout_mode2;
	private Button btn_back;
	private Button btn_cancel;
	private TextView tvTemp1;
	private TextView tvTemp2;
	private TextView tvTimeon1;
	private TextView tvTimeon2;
	private TextView tvTimeoff1;
	private TextView tvTimeoff2;
	private ToggleButton tog_time1;
	private ToggleButton tog_time2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_appointment_list);
		initControls();
		// Must run after initControls, because it writes to the view fields that initControls
		// binds.
		initUIView(2);

		//动态注册广播接收器
	    IntentFilter intentFilter = new IntentFilter();
	    // This action string has to match the one checked in MyBroadcastReciver.onReceive, or no
	    // broadcast gets through.
	    intentFilter.addAction("com.wt.mideaeheater.broadcast");
	    packageReceiver = new MyBroadcastReciver();
	    registerReceiver(packageReceiver, intentFilter);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Both slot editors are started with request code 1, so returning from either redraws both
		// rows; resultCode and data are not consulted.
		switch (requestCode) {
	        case 1:
	        	initUIView(1);
	 			break;
	        default:
				break;
		}
	}
	@Override
	protected void onDestroy() {
		//关闭广播
		unregisterReceiver(packageReceiver);
        super.onDestroy();
	}
	private void initControls(){
		tv_head = (TextView)findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);
		tv_head1 = (TextView)findViewById(R.id.tv_head1);
		tv_head1.setOnClickListener(onClickListener);
		layouttimer1 = (LinearLayout)findViewById(R.id.layout_timer1);
		layouttimer2 = (LinearLayout)findViewById(R.id.layout_timer2);
		layout_mode1 = (LinearLayout)findViewById(R.id.layout_mode1);
		layout_mode2 = (LinearLayout)findViewById(R.id.layout_mode2);
		btn_back = (Button)findViewById(R.id.back);
		btn_cancel = (Button)findViewById(R.id.cancel);
		tvTemp1 = (TextView)findViewById(R.id.tv_temp1);
		tvTemp2 = (TextView)findViewById(R.id.tv_temp2);
		tvTimeon1 = (TextView)findViewById(R.id.tv_timeon1);
		tvTimeon2 = (TextView)findViewById(R.id.tv_timeon2);
		tvTimeoff1 = (TextView)findViewById(R.id.tv_timeoff1);
		tvTimeoff2 = (TextView)findViewById(R.id.tv_timeoff2);
		
		tog_time1 = (ToggleButton)findViewById(R.id.tog_time1);
		tog_time2 = (ToggleButton)findViewById(R.id.tog_time2);
		
		layouttimer1.setOnClickListener(onClickListener);
		layouttimer2.setOnClickListener(onClickListener);
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
		tog_time1.setOnClickListener(onClickListener);
		tog_time2.setOnClickListener(onClickListener);

		//设置字体
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/led.ttf");
		tvTemp1.setTypeface(typeFace);
		tvTemp2.setTypeface(typeFace);
		tvTimeon1.setTypeface(typeFace);
		tvTimeon2.setTypeface(typeFace);
		tvTimeoff1.setTypeface(typeFace);
		tvTimeoff2.setTypeface(typeFace);
	}
	
	private void initUIView(int type){

		// Any nonzero status counts as enabled, so the toggle shows the helper's state rather than
		// keeping its own.
		if (publicValues.myEheaterHelper.getTimerStatus() == 0) {
			tog_time1.setChecked(false);
		} else {
			tog_time1.setChecked(true);
		}
		
		// Temp type 0 shows the numeric timer temperature; any other type hides it and shows a
		// people image instead. Values 1 to 3 pick the matching image, and anything else falls
		// back to the one-person image.
		if(publicValues.myEheaterHelper.getTempType() == 0){
			tv_head.setVisibility(View.GONE);
			layout_mode1.setVisibility(View.VISIBLE);
			temp = publicValues.myEheaterHelper.getTimerTemp();
			tvTemp1.setText(""+temp);
		}else{
			tv_head.setVisibility(View.VISIBLE);
			layout_mode1.setVisibility(View.GONE);
			temp = publicValues.myEheaterHelper.getTimerTemp();
			if (temp == 1){
				tv_head.setBackgroundResource(R.drawable.img_1people);
			}else if(temp == 2){
				tv_head.setBackgroundResource(R.drawable.img_2people);
			}else if(temp == 3){
				tv_head.setBackgroundResource(R.drawable.img_3people);
			}else{
				tv_head.setBackgroundResource(R.drawable.img_1people);
			}
		}

		// Times are held as minutes since midnight, e.g. 390 gives 390/60 = 6 and 390%60 = 30,
		// shown as "06:30".
		int hour = publicValues.myEheaterHelper.getTimeOn() / 60;
		int min = publicValues.myEheaterHelper.getTimeOn() % 60;
		String tempstr = String.format("%02d:%02d", hour, min);
		tvTimeon1.setText(tempstr);
		
		hour = publicValues.myEheaterHelper.getTimeOff() / 60;
		min = publicValues.myEheaterHelper.getTimeOff() % 60;
		tempstr = String.format("%02d:%02d", hour, min);
		tvTimeoff1.setText(tempstr);
		
		
//		==============================layout2
		if (publicValues.myEheaterHelper.getTimerStatus1() == 0) {
			tog_time2.setChecked(false);
		} else {
			tog_time2.setChecked(true);
		}

		if(publicValues.myEheaterHelper.getTempType() == 0){
			tv_head1.setVisibility(View.GONE);
			layout_mode2.setVisibility(View.VISIBLE);
			temp = publicValues.myEheaterHelper.getTimerTemp1();
			tvTemp2.setText(""+temp);
		}else{
			tv_head1.setVisibility(View.VISIBLE);
			layout_mode2.setVisibility(View.GONE);
			temp = publicValues.myEheaterHelper.getTimerTemp1();
			if (temp == 1){
				tv_head1.setBackgroundResource(R.drawable.img_1people);
			}else if(temp == 2){
				tv_head1.setBackgroundResource(R.drawable.img_2people);
			}else if(temp == 3){
				tv_head1.setBackgroundResource(R.drawable.img_3people);
			}else{
				tv_head1.setBackgroundResource(R.drawable.img_1people);
			}
		}

		hour = publicValues.myEheaterHelper.getTimeOn1() / 60;
		min = publicValues.myEheaterHelper.getTimeOn1() % 60;
		tempstr = String.format("%02d:%02d", hour, min);
		tvTimeon2.setText(tempstr);
		
		hour = publicValues.myEheaterHelper.getTimeOff1() / 60;
		min = publicValues.myEheaterHelper.getTimeOff1() % 60;
		tempstr = String.format("%02d:%02d", hour, min);
		tvTimeoff2.setText(tempstr);
		
		
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // While the helper reports a nonzero error code every click is ignored, including
			 // back and cancel, so no haptic feedback and no state change happen.
			 if(publicValues.myEheaterHelper.getErrorCode() == 0)
				{
					TipHelper.Vibrate(TimerListActivity.this, 100L);
					if (v == btn_back || v == btn_cancel) {
						// The combined flag is 1 when at least one slot toggle is checked and 0
						// only when both are off.
						if(tog_time2.isChecked() || tog_time1.isChecked()){
							publicValues.myEheaterHelper.setTimerONOFF(1);
						}else{
							publicValues.myEheaterHelper.setTimerONOFF(0);
						}
						// The flag is stored before the status query and the "updata" broadcast,
						// so anything reacting to them sees the final value.
						BtSend.sendAllStatusQuery(publicValues.myConnect);
						ConnectActivity.SendBroadcast(TimerListActivity.this,"updata");
						finish();
					}else if (v == layouttimer1) {
						// Each row opens its own editor with request code 1; onActivityResult
						// relies on that code to refresh.
						Intent intent = new Intent(TimerListActivity.this, TimerSettingActivityFen1.class);
						startActivityForResult(intent, 1);
					}else if (v == layouttimer2) {
						Intent intent = new Intent(TimerListActivity.this, TimerSettingActivityFen2.class);
						startActivityForResult(intent, 1);
					}else if (v == tog_time1) {
						// A ToggleButton has already flipped when onClick runs, so isChecked here
						// is the state the user just chose.
						if (((ToggleButton) v).isChecked()) {
							publicValues.myEheaterHelper.setTimerStatus(1);                    
						} else {
							publicValues.myEheaterHelper.setTimerStatus(0);                    
                        }
						// Slot index 0 sends the first timer, matching the index 1 used for the
						// second toggle.
						publicValues.myEheaterHelper.sendTimer(0, TimerListActivity.this);
						// The combined flag is recomputed after each single toggle, because
						// switching off one slot may leave the other still on.
						if(tog_time2.isChecked() || tog_time1.isChecked()){
							publicValues.myEheaterHelper.setTimerONOFF(1);
						}else{
							publicValues.myEheaterHelper.setTimerONOFF(0);
						}
					}else if (v == tog_time2) {
						if (((ToggleButton) v).isChecked()) {
							publicValues.myEheaterHelper.setTimerStatus1(1);     
						} else {
							publicValues.myEheaterHelper.setTimerStatus1(0);  
                        }
						// Sends the second slot only; the first slot's stored status is left as it
						// was.
						publicValues.myEheaterHelper.sendTimer(1, TimerListActivity.this);
						if(tog_time2.isChecked() || tog_time1.isChecked()){
							publicValues.myEheaterHelper.setTimerONOFF(1);
						}else{
							publicValues.myEheaterHelper.setTimerONOFF(0);
						}
					}
			}
		}    
	};
	
	  // 广播接收器
    private class MyBroadcastReciver extends BroadcastReceiver {
 
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.wt.mideaeheater.broadcast")) {
                // An "action" extra of "finish" closes this screen; any other value redraws both
                // rows from the helper's current state.
                if (intent.getExtras().getString("action").equals("finish")) {
                	finish();
                } else {    
                    //刷新定时显示
                	initUIView(0);
                }
            }
        }
        
    }
}
