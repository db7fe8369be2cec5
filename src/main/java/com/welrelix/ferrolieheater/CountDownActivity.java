/*
 * Edits the countdown timer: an on/off flag, an hour count, and either a temperature or a people
 * count of 1 to 3. Which of the last two applies depends on getTempType(). initUIView loads every
 * value from publicValues.myEheaterHelper into the widgets. The seek bars and the people toggle
 * change only the widgets and the temp field until the OK button (btn_back) writes everything
 * back, calls sendCountDown, sends an "updata" broadcast and closes the screen. The ischange flag
 * is raised by any touch or click. Once it is set, incoming broadcasts can no longer reload the
 * widgets or close the screen, so the user's unsaved edits are not overwritten.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class CountDownActivity extends Activity {
	private Button btn_back;
	private Button btn_cancel;
	private TextView edt_input_hour;
	private TextView edt_input_min;
	private TextView TempEditview;
	private TextView tv_head;
	private SeekBar mySeekBarOnHour;
	private SeekBar mySeekBarTemp;
	/**
	 * Holds two meanings: degrees when the temp type is 0, and a people count of 1 to 3 otherwise.
	 */
	private int temp;
	private CheckBox checkBoxEnable;
	MyBroadcastReciver packageReceiver;
	/**
	 * Starts at 0 and becomes 1 on the first touch or click. After that, MyBroadcastReciver
	 * ignores every broadcast.
	 */
	private int ischange = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_countdown);
		
		ischange = 0;
		tv_head = (TextView) findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);
		btn_back = (Button) findViewById(R.id.back);
		btn_cancel = (Button) findViewById(R.id.cancel);
		edt_input_hour = (TextView) findViewById(R.id.numberpicker_input_h);
		edt_input_min = (TextView) findViewById(R.id.numberpicker_input_m);
		TempEditview = (TextView) findViewById(R.id.TempEditview);
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
		edt_input_hour.setOnClickListener(onClickListener);
		edt_input_min.setOnClickListener(onClickListener);
		// The minutes field is hidden and only the hours have a seek bar. The stored minutes are
		// still shown here and added back on OK, so 125 changed to 3 hours is saved as 185.
		edt_input_min.setVisibility(View.GONE);
		edt_input_hour.setClickable(false);
		edt_input_min.setClickable(false);
		checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxEnable);
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");
		edt_input_hour.setTypeface(typeFace);
		edt_input_min.setTypeface(typeFace);
		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		TempEditview.setTypeface(typeFace);
		
		mySeekBarTemp = (SeekBar) findViewById(R.id.seekBar1);
		mySeekBarOnHour = (SeekBar) findViewById(R.id.seekBar2);
		
		mySeekBarTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is offset by 35, so progress 0 shows 35 and progress 20 shows 55.
				temp = 35 + progress;
				TempEditview.setText(temp+"");
			}
		});
		
		mySeekBarOnHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The hour is zero-padded to two digits, so 7 shows as "07".
				int hour = progress;
				String textString;
				if (hour < 10)
					textString = "0" + hour;
				else
					textString = "" + hour;
				edt_input_hour.setText(textString);
			}
		});

		// The same listener goes on every editable control, so touching any of them raises
		// ischange.
		mySeekBarTemp.setOnTouchListener(onTouchListener);
		mySeekBarOnHour.setOnTouchListener(onTouchListener);
		checkBoxEnable.setOnTouchListener(onTouchListener);
		edt_input_hour.setOnTouchListener(onTouchListener);
		edt_input_min.setOnTouchListener(onTouchListener);

		initUIView();
		
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("com.wt.mideaeheater.broadcast") ;
        packageReceiver = new MyBroadcastReciver() ;  
        registerReceiver(packageReceiver, intentFilter) ;   
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener(){  
        @Override  
        public boolean onTouch(View v, MotionEvent event) {  
        	ischange = 1;
        	// Returning false lets each view still handle the touch as usual; the listener only
        	// records that an edit began.
        	return false;
        }  
	};
	
	@Override
	protected void onDestroy() {
        unregisterReceiver(packageReceiver) ;   
		super.onDestroy();
	}
	
	private void initUIView() {
		
		// Any nonzero status shows as checked.
		if (publicValues.myEheaterHelper.getCountDownStatus() == 0)
			checkBoxEnable.setChecked(false);
		else
			checkBoxEnable.setChecked(true);

		if (publicValues.myEheaterHelper.getTempType() == 0) {
			tv_head.setVisibility(View.GONE);
			TempEditview.setVisibility(View.VISIBLE);
			mySeekBarTemp.setVisibility(View.VISIBLE);
			temp = publicValues.myEheaterHelper.getCountDownTemp();
			TempEditview.setText(temp+"");
			// This is the inverse of the seek bar's +35, so a stored 42 sets progress 7.
			mySeekBarTemp.setProgress(temp-35);
		} else {
			tv_head.setVisibility(View.VISIBLE);
			TempEditview.setVisibility(View.GONE);
			mySeekBarTemp.setVisibility(View.GONE);
			temp = publicValues.myEheaterHelper.getCountDownTemp();
			// Values outside 1 to 3 show the one-person image but stay in temp; the OK branch
			// resets them to 1 when saving.
			if (temp == 1)
				tv_head.setBackgroundResource(R.drawable.img_1people);
			else if (temp == 2)
				tv_head.setBackgroundResource(R.drawable.img_2people);
			else if (temp == 3)
				tv_head.setBackgroundResource(R.drawable.img_3people);
			else
				tv_head.setBackgroundResource(R.drawable.img_1people);
		}

		// For example, a stored 90 splits into hour 1 and min 30.
		int hour = publicValues.myEheaterHelper.getCountDownTime()/60;
		int min = publicValues.myEheaterHelper.getCountDownTime()%60;

		// The hour text is also set directly below, so it is right even when setProgress fires no
		// change callback.
		mySeekBarOnHour.setProgress(hour);
		String tempstr;
		if (hour < 10)
			tempstr = "0" + hour;
		else
			tempstr = "" + hour;
		edt_input_hour.setText(tempstr);
		
		if (min < 10)
			tempstr = "0" + min;
		else
			tempstr = "" + min;
		edt_input_min.setText(tempstr);
	}

	/**
	 * Limits an EditText to two characters and to a value of at most maxValue. Extra input is
	 * trimmed rather than refused.
	 */
	public class EditTextMaxLengthWatcher implements TextWatcher {
		private EditText editText;
		private int maxLen = 2;
		private int maxValue;

		public EditTextMaxLengthWatcher(int max_Value, EditText editText) {
			super();
			maxValue = max_Value;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence ss, int start, int before, int count) {
			int val = 0;
			String newStr;
			Editable editable = editText.getText();
			int len = editable.length();
			// The text is parsed only when it has 1 or 2 characters; otherwise val stays 0 and
			// only the length check applies.
			if (len > 0 && len <= maxLen)
				val = Integer.parseInt(editable.toString());
			
			// Too long: the first two characters are kept, so "123" becomes "12", and the cursor
			// is clamped to the new length.
			if (len > maxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				newStr = str.substring(0, maxLen);
				editText.setText(newStr);
				editable = editText.getText();
				int newLen = editable.length();
				if (selEndIndex > newLen)
					selEndIndex = editable.length();
				Selection.setSelection(editable, selEndIndex);
			} else {
				// Too large: the character just before the cursor is removed. With maxValue 23,
				// "29" with the cursor at 2 becomes "2". With the cursor at 0 or 1, the first
				// character is dropped instead, so "29" becomes "9" with the cursor at 0.
				if (val > maxValue) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					if (selEndIndex == 0 || selEndIndex == 1) {
						newStr = str.substring(1, maxLen);
						selEndIndex = 0;
					} else
						newStr = str.substring(0, selEndIndex - 1)
								+ str.substring(selEndIndex, maxLen);
					editText.setText(newStr);
					editable = editText.getText();
					int newLen = editable.length();
					if (selEndIndex > newLen)
						selEndIndex = editable.length();
					Selection.setSelection(editable, selEndIndex);
				}
			} 
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
	
    private class MyBroadcastReciver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // While ischange is 1, every broadcast is ignored, including "finish", so the screen
            // stays open during an edit.
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast") && ischange == 0) {  
                String str = intent.getExtras().getString("action") ;
                if (str.equals("finish")) {
                	finish() ;
                } else {
                	initUIView();
                }
            }  
        }     
    }

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ischange = 1;
			// While the helper reports an error code, every button is inert, including cancel.
			// Only ischange is still set.
			if (publicValues.myEheaterHelper.getErrorCode() != 0)
				return;
			
			TipHelper.Vibrate(CountDownActivity.this, 100);
			if (v == btn_cancel) {
				CountDownActivity.this.finish();
			} else if (v == btn_back) {
				// An empty hours field counts as 0 and is not parsed.
				String editable = edt_input_hour.getText().toString();
				int len = editable.length();
				int value = 0;
				if (len > 0)
					value = Integer.parseInt(editable);
				
				// Hours are turned into minutes here, and the minutes are added at the
				// countdowntime += value step, so "02" and "05" give 125.
				int countdowntime = value*60;
				editable = edt_input_min.getText().toString();
				len = editable.length();
				value = 0;
				if (len > 0)
					value = Integer.parseInt(editable);
				
				// The checkbox drives both the countdown status and the timer on/off flag, so the
				// two always match.
				if (checkBoxEnable.isChecked()) {
					publicValues.myEheaterHelper.setCountDownStatus(1);
					publicValues.myEheaterHelper.setTimerONOFF(1);
				} else {
					publicValues.myEheaterHelper.setCountDownStatus(0);
					publicValues.myEheaterHelper.setTimerONOFF(0);
				}
				
				countdowntime += value;

				if (publicValues.myEheaterHelper.getTempType() == 0) {
					// In temperature mode, the saved value is parsed from the shown text, which
					// the seek bar or initUIView last wrote.
					int temp = Integer.parseInt(TempEditview.getText().toString());
					publicValues.myEheaterHelper.setCountDownTemp(temp);
				} else {
					// In people mode, the toggled count is stored first and replaced with 1 if it
					// falls outside 1 to 3.
					publicValues.myEheaterHelper.setCountDownTemp(temp);
					if (publicValues.myEheaterHelper.getCountDownTemp() < 1 ||
						publicValues.myEheaterHelper.getCountDownTemp() > 3)
						publicValues.myEheaterHelper.setCountDownTemp(1);
				}
				
				// Every value is written to the helper before sendCountDown is called with this
				// activity and before the "updata" broadcast goes out.
				publicValues.myEheaterHelper.setCountDownTime(countdowntime);
				
				publicValues.myEheaterHelper.sendCountDown(CountDownActivity.this);
				ConnectActivity.SendBroadcast(CountDownActivity.this, "updata");
				CountDownActivity.this.finish();
			} else if (v == tv_head) {
				// Cycles 1 to 2 to 3 and back to 1; any other value goes to 2. The count is kept
				// here until OK, so the other edits stay and cancel drops it.
				if (temp == 1)
					temp = 2;
				else if (temp == 2)
					temp = 3;
				else if (temp == 3)
					temp = 1;
				else
					temp = 2;
				// The image matches the new count; only 2 and 3 have their own images, and every
				// other value shows the one-person image.
				tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
				ischange = 1;
			}
		}
	};

}
