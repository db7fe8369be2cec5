/*
 * Runs a screen that edits two heater timer entries. Each entry has an on time, an off time, an
 * enable checkbox and a temperature seek bar. initUIView fills the widgets from
 * publicValues.myEheaterHelper, splitting each stored minute count into two-digit hour and minute
 * text. Stepper buttons and typed input change the text, and text watchers hold each field to two
 * digits and a maximum value. The back button calls setTimer, which turns the text back into
 * minute counts and stores them. It then sends both entries and finishes. A broadcast receiver
 * finishes the screen or reloads it, but only while ischange is still 0; any touch or click sets
 * ischange to 1.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class TimerSettingActivity extends Activity {
	/**
	 * Stepper buttons for the first entry's on-time hour and minute, plus the back button (save
	 * and send) and the cancel button (leave without saving).
	 */
	private Button btn_up_hour,btn_up_min,btn_down_hour,btn_down_min,btn_back,btn_cancel;
	/**
	 * On-time hour and minute of the first entry, shown as two-digit text that setTimer later
	 * parses back into numbers.
	 */
	private EditText edt_input_hour,edt_input_min;
	
	/**
	 * Stepper buttons for the first entry's off time; they wrap the same way as the on-time
	 * steppers.
	 */
	private Button btn_up_hour_off,btn_up_min_off,btn_down_hour_off,btn_down_min_off;
	private EditText edt_input_hour_off,edt_input_min_off;
	
	/**
	 * Read only by setTimer: checked stores timer status 1, unchecked stores 0.
	 */
	private CheckBox checkBoxEnable;
	/**
	 * Shows the first entry's temperature; setTimer parses this text, not the seek bar, as the
	 * value to store.
	 */
	private TextView TempEditview;
	/**
	 * Its progress is the temperature minus 35; onProgressChanged adds 35 back.
	 */
	private VerticalSeekBar mySeekBarTemp;
	
	
	/**
	 * Second-entry widgets mirror the first; their values go through the helper's setters and
	 * getters that end in 1.
	 */
	private Button btn_up_hour2,btn_up_min2,btn_down_hour2,btn_down_min2;
	private EditText edt_input_hour2,edt_input_min2;
	
	private Button btn_up_hour_off2,btn_up_min_off2,btn_down_hour_off2,btn_down_min_off2;
	private EditText edt_input_hour_off2,edt_input_min_off2;
	
	private CheckBox checkBoxEnable2;
	private TextView TempEditview2;
	private VerticalSeekBar mySeekBarTemp2;
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while this
	 * activity exists.
	 */
	MyBroadcastReciver packageReceiver;
	/**
	 * Stays 0 until the user touches a seek bar, checkbox or text field, or clicks any listened
	 * view; after that the receiver ignores broadcasts so a reload cannot overwrite edits in
	 * progress. It is reset only in onCreate.
	 */
	private int ischange=0;
	/**
	 * Mirror the two seek bars as temperatures; initUIView also sets them from the helper.
	 */
	private int temp,temp2;

	
	/**
	 * Shared by the seek bars, checkboxes and text fields only to flag user activity.
	 */
	private View.OnTouchListener onTouchListener =new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ischange=1;
			// Returning false leaves the touch unconsumed, so the view still drags, toggles or
			// takes focus as usual.
			return false;
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, which Android requires.
		super.onCreate(savedInstanceState);
		
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_appointment);
		ischange=0;
		// initControls must run after setContentView so findViewById finds the layout's views, and
		// before initUIView, which uses the fields it sets.
		initControls();
		// Listeners are already attached, so the setText and setProgress calls made here run
		// through the watchers and onProgressChanged.
		initUIView();
		
		//注册广播
		IntentFilter intentFilter = new IntentFilter();
		// This action string must match the one MyBroadcastReciver checks in onReceive.
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		packageReceiver = new MyBroadcastReciver();
		registerReceiver(packageReceiver, intentFilter);
		
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
	/**
	 * Looks up every widget and wires one shared click listener, the range watchers, the LED font,
	 * select-all-on-focus, the seek bar listeners and the touch flag.
	 */
	private void initControls() {
		btn_up_hour= (Button) this.findViewById(R.id.increment_h_on);
		btn_up_min= (Button) this.findViewById(R.id.increment_m_on);
		btn_down_hour= (Button) this.findViewById(R.id.decrement_h_on);
		btn_down_min= (Button) this.findViewById(R.id.decrement_m_on);
		btn_back = (Button) this.findViewById(R.id.back);
		btn_cancel = (Button) this.findViewById(R.id.cancel);
		edt_input_hour = (EditText) this.findViewById(R.id.numberpicker_input_h_on);
		edt_input_min = (EditText) this.findViewById(R.id.numberpicker_input_m_on);
		
		btn_up_hour_off= (Button) this.findViewById(R.id.increment_h_off);
		btn_up_min_off= (Button) this.findViewById(R.id.increment_m_off);
		btn_down_hour_off= (Button) this.findViewById(R.id.decrement_h_off);
		btn_down_min_off= (Button) this.findViewById(R.id.decrement_m_off);
		edt_input_hour_off = (EditText) this.findViewById(R.id.numberpicker_input_h_off);
		edt_input_min_off = (EditText) this.findViewById(R.id.numberpicker_input_m_off);

		TempEditview = (TextView) this.findViewById(R.id.TempEditview);

		
		btn_up_hour2= (Button) this.findViewById(R.id.increment_h_on2);
		btn_up_min2= (Button) this.findViewById(R.id.increment_m_on2);
		btn_down_hour2= (Button) this.findViewById(R.id.decrement_h_on2);
		btn_down_min2= (Button) this.findViewById(R.id.decrement_m_on2);
		edt_input_hour2 = (EditText) this.findViewById(R.id.numberpicker_input_h_on2);
		edt_input_min2 = (EditText) this.findViewById(R.id.numberpicker_input_m_on2);
		
		btn_up_hour_off2= (Button) this.findViewById(R.id.increment_h_off2);
		btn_up_min_off2= (Button) this.findViewById(R.id.increment_m_off2);
		btn_down_hour_off2= (Button) this.findViewById(R.id.decrement_h_off2);
		btn_down_min_off2= (Button) this.findViewById(R.id.decrement_m_off2);
		edt_input_hour_off2 = (EditText) this.findViewById(R.id.numberpicker_input_h_off2);
		edt_input_min_off2 = (EditText) this.findViewById(R.id.numberpicker_input_m_off2);

		TempEditview2 = (TextView) this.findViewById(R.id.TempEditview2);

		// All steppers plus back and cancel share onClickListener, which tells them apart by
		// comparing view identity.
		btn_up_hour.setOnClickListener(onClickListener);
		btn_up_min.setOnClickListener(onClickListener);
		btn_down_hour.setOnClickListener(onClickListener);
		btn_down_min.setOnClickListener(onClickListener);
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
		
		btn_up_hour_off.setOnClickListener(onClickListener);
		btn_up_min_off.setOnClickListener(onClickListener);
		btn_down_hour_off.setOnClickListener(onClickListener);
		btn_down_min_off.setOnClickListener(onClickListener);
		
		// Clicking a text field matches no branch in onClick, but it still passes the error check,
		// sets ischange and calls TipHelper.Vibrate.
		edt_input_hour.setOnClickListener(onClickListener);
		edt_input_min.setOnClickListener(onClickListener);
		edt_input_hour_off.setOnClickListener(onClickListener);
		edt_input_min_off.setOnClickListener(onClickListener);
		
		// Hour fields are capped at 23 and minute fields at 59; every watcher also caps the text
		// at two characters.
		edt_input_hour.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour));
		edt_input_min.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min));
		edt_input_hour_off.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour_off));
		edt_input_min_off.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min_off));

		
		btn_up_hour2.setOnClickListener(onClickListener);
		btn_up_min2.setOnClickListener(onClickListener);
		btn_down_hour2.setOnClickListener(onClickListener);
		btn_down_min2.setOnClickListener(onClickListener);
		
		btn_up_hour_off2.setOnClickListener(onClickListener);
		btn_up_min_off2.setOnClickListener(onClickListener);
		btn_down_hour_off2.setOnClickListener(onClickListener);
		btn_down_min_off2.setOnClickListener(onClickListener);
		
		edt_input_hour2.setOnClickListener(onClickListener);
		edt_input_min2.setOnClickListener(onClickListener);
		edt_input_hour_off2.setOnClickListener(onClickListener);
		edt_input_min_off2.setOnClickListener(onClickListener);
		
		edt_input_hour2.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour2));
		edt_input_min2.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min2));
		edt_input_hour_off2.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour_off2));
		edt_input_min_off2.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min_off2));		
		
		checkBoxEnable=(CheckBox) this.findViewById(R.id.checkBoxEnable);
		checkBoxEnable2=(CheckBox) this.findViewById(R.id.checkBoxEnable2);

		mySeekBarTemp =  (VerticalSeekBar) this.findViewById(R.id.seekBar1);
		mySeekBarTemp2 =  (VerticalSeekBar) this.findViewById(R.id.seekBar2);


		
		
		// Loads the font from the app's assets folder; the same Typeface is applied to all eight
		// time fields and both temperature views.
		Typeface typeFace =Typeface.createFromAsset(this.getAssets(),"fonts/led.ttf"); 
		edt_input_hour.setTypeface(typeFace);
		edt_input_min.setTypeface(typeFace);
		edt_input_hour_off.setTypeface(typeFace);
		edt_input_min_off.setTypeface(typeFace);
		TempEditview.setTypeface(typeFace);
		
		edt_input_hour2.setTypeface(typeFace);
		edt_input_min2.setTypeface(typeFace);
		edt_input_hour_off2.setTypeface(typeFace);
		edt_input_min_off2.setTypeface(typeFace);
		TempEditview2.setTypeface(typeFace);
		
		
		// Selecting all on focus makes new typing replace the two digits, so the length watcher
		// rarely has to truncate.
		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		edt_input_hour_off.setSelectAllOnFocus(true);	
		edt_input_min_off.setSelectAllOnFocus(true);
		edt_input_hour2.setSelectAllOnFocus(true);
		edt_input_min2.setSelectAllOnFocus(true);
		edt_input_hour_off2.setSelectAllOnFocus(true);	
		edt_input_min_off2.setSelectAllOnFocus(true);
		
				mySeekBarTemp.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
		
					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}
		
					@Override
					public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {                
						// Maps progress to a temperature with an offset of 35, so progress 0 shows
						// 35 and progress 15 shows 50.
						temp=progress+35;
						TempEditview.setText(""+temp);
								
					}
				});				
				
				
				
				mySeekBarTemp2.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
		
					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}
		
					@Override
					public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {                
						temp2=progress+35;
						TempEditview2.setText(""+temp2);
								
					}
				});		
				
				
		// Stepper buttons are not listed here because their click handler sets ischange itself.
		mySeekBarTemp.setOnTouchListener(onTouchListener);
		checkBoxEnable.setOnTouchListener(onTouchListener);
		
		mySeekBarTemp2.setOnTouchListener(onTouchListener);
		checkBoxEnable2.setOnTouchListener(onTouchListener);
		
		edt_input_hour.setOnTouchListener(onTouchListener);
		edt_input_min.setOnTouchListener(onTouchListener);
		edt_input_hour_off.setOnTouchListener(onTouchListener);	
		edt_input_min_off.setOnTouchListener(onTouchListener);
		
		edt_input_hour2.setOnTouchListener(onTouchListener);
		edt_input_min2.setOnTouchListener(onTouchListener);
		edt_input_hour_off2.setOnTouchListener(onTouchListener);	
		edt_input_min_off2.setOnTouchListener(onTouchListener);

	}
	 /**
	  * Copies the helper's current timer values into the widgets. It runs once at creation and
	  * again whenever a non-finish broadcast arrives while ischange is 0.
	  */
	 private void initUIView(){
		 // A status of 0 leaves the box unchecked; any other value checks it.
		 if(publicValues.myEheaterHelper.getTimerStatus()==0)
				checkBoxEnable.setChecked(false);
			else
				checkBoxEnable.setChecked(true);
		 temp=publicValues.myEheaterHelper.getTimerTemp();
		 TempEditview.setText(""+temp);
		 // Reverses the display offset, so a stored 50 puts the bar at progress 15.
		 mySeekBarTemp.setProgress(temp-35);
		 
		 // The helper holds the time as minutes since midnight, so 485 becomes hour 8 and minute
		 // 5, shown as "08" and "05".
		 int hour=publicValues.myEheaterHelper.getTimeOn()/60;
		 int min=publicValues.myEheaterHelper.getTimeOn()%60;
		 String tempstr;
		 // Pads single digits with a leading zero so the field always shows two characters.
		 if (hour<10)
			 tempstr="0"+hour;
		 else
			 tempstr=""+hour;
		 edt_input_hour.setText(tempstr);
		 if (min<10)
			 tempstr="0"+min;
		 else
			 tempstr=""+min;		 
		 edt_input_min.setText(tempstr);
		 
		 hour=publicValues.myEheaterHelper.getTimeOff()/60;
		 min=publicValues.myEheaterHelper.getTimeOff()%60;
		 if (hour<10)
			 tempstr="0"+hour;
		 else
			 tempstr=""+hour;
		 edt_input_hour_off.setText(tempstr);
		 if (min<10)
			 tempstr="0"+min;
		 else
			 tempstr=""+min;		 
		 edt_input_min_off.setText(tempstr);
		 
		 // The second entry repeats the same conversions using the getters that end in 1.
		 if(publicValues.myEheaterHelper.getTimerStatus1()==0)
				checkBoxEnable2.setChecked(false);
			else
				checkBoxEnable2.setChecked(true);
		 temp2=publicValues.myEheaterHelper.getTimerTemp1();
		 TempEditview2.setText(""+temp2);
		 mySeekBarTemp2.setProgress(temp2-35);
		 
		 hour=publicValues.myEheaterHelper.getTimeOn1()/60;
		 min=publicValues.myEheaterHelper.getTimeOn1()%60;
		 if (hour<10)
			 tempstr="0"+hour;
		 else
			 tempstr=""+hour;
		 edt_input_hour2.setText(tempstr);
		 if (min<10)
			 tempstr="0"+min;
		 else
			 tempstr=""+min;		 
		 edt_input_min2.setText(tempstr);
		 
		 hour=publicValues.myEheaterHelper.getTimeOff1()/60;
		 min=publicValues.myEheaterHelper.getTimeOff1()%60;
		 if (hour<10)
			 tempstr="0"+hour;
		 else
			 tempstr=""+hour;
		 edt_input_hour_off2.setText(tempstr);
		 if (min<10)
			 tempstr="0"+min;
		 else
			 tempstr=""+min;		 
		 edt_input_min_off2.setText(tempstr);

		 
	 }
	//返回键处理函数
	private void onok(){
		// setTimer must run first, so the helper holds the edited values before sendTimer is
		// called for entry 0 and then entry 1.
		setTimer();
		publicValues.myEheaterHelper.sendTimer(0,this);
		publicValues.myEheaterHelper.sendTimer(1,this);
		// finish only schedules the close, so code that follows the onok call in onClick still
		// runs.
		finish();		//返回键,则直接推出即可
	}
	//设置timer值
	private void setTimer(){
		 // Reverses initUIView. Each field is parsed, and an empty field counts as 0.
		 Editable editable = edt_input_hour.getText();   
		 int len = editable.length();
		 
		 int value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 
		 // The start is stored in minutes: "07" and "30" give 7*60+30 = 450.
		 int timestart = value*60;
		 editable = edt_input_min.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 timestart+= value;
		 
		 editable = edt_input_hour_off.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 int timestop = value*60;
		 editable = edt_input_min_off.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 timestop+= value;
		 
		 // Checked stores 1 and unchecked stores 0, matching how initUIView reads the status back.
		 if(checkBoxEnable.isChecked()==true)
			 publicValues.myEheaterHelper.setTimerStatus(1);
		 else  {   
			 publicValues.myEheaterHelper.setTimerStatus(0);
		 }
		 // Reads the shown text, which onProgressChanged and initUIView keep equal to the seek
		 // bar's temperature.
		 int temp=Integer.parseInt(TempEditview.getText().toString());
		 publicValues.myEheaterHelper.setTimerTemp(temp);
		 publicValues.myEheaterHelper.setTimeOn(timestart);
		 publicValues.myEheaterHelper.setTimeOff(timestop);
		 
		 
		 
		 editable = edt_input_hour2.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 
		 timestart = value*60;
		 editable = edt_input_min2.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 timestart+= value;
		 
		 editable = edt_input_hour_off2.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 timestop = value*60;
		 editable = edt_input_min_off2.getText();   
		 len = editable.length();
		 
		 value = 0;
		 if(len > 0) {   
			 value = Integer.parseInt(editable.toString());
		 }
		 timestop+= value;
		 
		 // setTimerONOFF becomes 1 when either entry is enabled. This relies on setTimerStatus
		 // having been called above for the first entry, so getTimerStatus already reflects the
		 // current first checkbox.
		 if(checkBoxEnable2.isChecked()==true){
			 publicValues.myEheaterHelper.setTimerStatus1(1);
			 publicValues.myEheaterHelper.setTimerONOFF(1);
		 }
		 else  {   
			 publicValues.myEheaterHelper.setTimerStatus1(0);
			 // With the second entry off, the overall flag follows the first entry: 1 if it is
			 // enabled, 0 if not.
			 if(publicValues.myEheaterHelper.getTimerStatus()==1)
				 publicValues.myEheaterHelper.setTimerONOFF(1);
			 else 
				 publicValues.myEheaterHelper.setTimerONOFF(0);
		 }
		 // Reuses the local temp, which shadows the field of the same name and was already stored
		 // for the first entry.
		 temp=Integer.parseInt(TempEditview2.getText().toString());
		 publicValues.myEheaterHelper.setTimerTemp1(temp);
		 publicValues.myEheaterHelper.setTimeOn1(timestart);
		 publicValues.myEheaterHelper.setTimeOff1(timestop);
			 
	 }

	/**
	 * Dispatches on view identity. Steppers change their own field with wraparound, cancel closes
	 * without saving, and back saves, sends and notifies.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {
	    	 // While the helper reports a nonzero error code, every click is ignored, including
	    	 // back and cancel.
	    	 if(publicValues.myEheaterHelper.getErrorCode()!=0)
	    		 return;
	    	 ischange=1;
	    	 TipHelper.Vibrate(TimerSettingActivity.this,100);
	    	 // Hour up: an empty field is read as 0 and becomes 1; "23" becomes 24, which wraps to
	    	 // 0 and shows "00".
	    	 if(v == btn_up_hour) {
	    		 Editable editable = edt_input_hour.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 // The empty branch keeps the value; only the else branch wraps it.
	    		 if(value < 24) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 // Pads to two digits; a value of 5 becomes "05".
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_min) {
	    		 Editable editable = edt_input_min.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 60) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_hour) {
	    		 Editable editable = edt_input_hour.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=23;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_min) {
	    		 Editable editable = edt_input_min.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=59;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_hour_off) {
	    		 Editable editable = edt_input_hour_off.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 24) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour_off.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_min_off) {
	    		 Editable editable = edt_input_min_off.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 60) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min_off.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_hour_off) {
	    		 Editable editable = edt_input_hour_off.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=23;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour_off.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_min_off) {
	    		 Editable editable = edt_input_min_off.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=59;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min_off.setText(tempstr);
	    	 }
	    	 
	    	 else if(v == btn_up_hour2) {
	    		 Editable editable = edt_input_hour2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 24) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour2.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_min2) {
	    		 Editable editable = edt_input_min2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 60) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min2.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_hour2) {
	    		 Editable editable = edt_input_hour2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=23;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour2.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_min2) {
	    		 Editable editable = edt_input_min2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=59;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min2.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_hour_off2) {
	    		 Editable editable = edt_input_hour_off2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 24) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour_off2.setText(tempstr);
	    	 }
	    	 else if(v == btn_up_min_off2) {
	    		 Editable editable = edt_input_min_off2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value++;
	    		 if(value < 60) {
	    			 
	    		 }
	    		 else
	    			 value=0;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min_off2.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_hour_off2) {
	    		 Editable editable = edt_input_hour_off2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=23;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_hour_off2.setText(tempstr);
	    	 }
	    	 else if(v == btn_down_min_off2) {
	    		 Editable editable = edt_input_min_off2.getText();   
	    		 int len = editable.length();
	    		 
	    		 int value = 0;
	    		 if(len > 0) {   
	    			 value = Integer.parseInt(editable.toString());
	    		 }
	    		 
	    		 value--;
	    		 if(value >= 0) {
	    			 
	    		 }
	    		 else
	    			 value=59;
	    		 String tempstr;
	    		 if (value<10)
	    			 tempstr="0"+value;
	    		 else
	    			 tempstr=""+value;
	    		 edt_input_min_off2.setText(tempstr);
	    	 }
	    	 
	    	 else if(v == btn_cancel) {
	    		finish();
	    	 }
	    	 else if(v == btn_back) {
	    		// Back saves and sends both timers, then queries all status over
	    		// publicValues.myConnect and broadcasts "updata" through
	    		// ConnectActivity.SendBroadcast.
	    		onok();
	    		BtSend.sendAllStatusQuery(publicValues.myConnect);
	    		ConnectActivity.SendBroadcast(TimerSettingActivity.this,"updata");
	    	 }
	     }
	};
	


	/* 
	 * 通过广播退出本activity或重绘界面
	 */	
	private class MyBroadcastReciver extends BroadcastReceiver {
		/**
		 * Acts only on the action registered in onCreate, and only while the user has not yet
		 * touched or clicked an input.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
				if(ischange!=0) 
					return;
				// The extra named "action" decides the result: "finish" closes the screen, and any
				// other value reloads the widgets from the helper.
				String actionString = intent.getExtras().getString("action");
				if(actionString.equals("finish")) {
					finish();
				}
				else
				{	
					//UI界面重绘
					initUIView();
				}
			}        
		}
	}    
	
	/**
	 * Keeps a two-digit numeric field at most two characters long and no higher than maxValue. It
	 * edits the field's own text and moves the cursor afterwards.
	 */
	public class EditTextMaxLengthWatcher  implements TextWatcher{
		/**
		 * The length limit; every instance uses 2, which fits the two-digit time fields.
		 */
		private int maxLen=2;
		/**
		 * The largest allowed number: 23 for hour fields and 59 for minute fields.
		 */
		private int maxValue;
		private EditText editText;
		public EditTextMaxLengthWatcher(int maxValue,EditText editText){
			this.maxValue=maxValue;
			this.editText=editText;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence ss, int start, int before,
				int count) {
			  // Reads the field's text rather than ss; it holds the same content.
			  Editable editable = editText.getText();   
	    		 int len = editable.length();
	    		 
	    		 int val = 0;
	    		 // Parses only 1 or 2 characters; empty or overlong text leaves val at 0, so the
	    		 // range branch is skipped.
	    		 if(len > 0 && len <= maxLen) {   
	    			 val = Integer.parseInt(editable.toString());
	    		 } 
			// Overlong text is cut to its first two characters, so "123" becomes "12". The setText
			// call runs this method again, now with length 2.
			if (len > maxLen) {
			    // The cursor position is saved before setText and then clamped to the new length.
			    int selEndIndex = Selection.getSelectionEnd(editable);
			    String str = editable.toString();
			    //截取新字符串 
			    String newStr = str.substring(0,maxLen); 
			    editText.setText(newStr);
			    editable = editText.getText();  
			  
			    //新字符串的长度 
			    int newLen = editable.length();
			    //旧光标位置超过字符串长度 
			    if (selEndIndex > newLen) 
			    { 
			        selEndIndex = editable.length();
			    }
			    //设置新光标所在的位置 
			    Selection.setSelection(editable, selEndIndex);
			}
			else if(val>maxValue){	
				 int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				 //删除光标前刚输入的字符 
				 String newStr;					 					  
				// With the cursor at 0 or 1, the first character is dropped: "52" in an hour field
				// with the cursor at 1 becomes "2", and the cursor moves to 0.
				if(selEndIndex==0||selEndIndex==1){
					 newStr = str.substring(1,maxLen); 
					 selEndIndex=0;
				}else
				{
					// With the cursor at 2, the second character is dropped: typing "5" after "2"
					// in an hour field gives "25", which is above 23, so it becomes "2".
					newStr=str.substring(0,selEndIndex-1)+str.substring(selEndIndex,maxLen); 
				}					
			    editText.setText(newStr);
			    editable = editText.getText();  
			  
			    //新字符串的长度 
			    int newLen = editable.length();
			    //旧光标位置超过字符串长度 
			    if (selEndIndex > newLen) 
			    { 
			        selEndIndex = editable.length();
			    }
			    //设置新光标所在的位置 
			    Selection.setSelection(editable, selEndIndex);
				
			}
			
			
		}

		@Override
		public void afterTextChanged(Editable s) {

									
		}
	}
}
