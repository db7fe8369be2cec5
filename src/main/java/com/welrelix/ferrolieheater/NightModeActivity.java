/*
 * Edits the night timer: an enable flag, a level and an on and off time, all held in the shared
 * helper in publicValues. initControls binds the views and makes each seek bar write its value
 * into a text view, and initUIView copies the helper's values into them. On OK the click handler
 * reads the text views back and turns each time into total minutes. It writes everything to the
 * helper, sends it, broadcasts "updata", queries status and closes. The ischange flag, set by any
 * touch or handled click, stops incoming broadcasts from reloading or closing the screen once the
 * user starts editing.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class NightModeActivity extends Activity{
	MyBroadcastReciver packageReceiver;
	private SeekBar mySeekBarTemp;
	private SeekBar mySeekBarOnHour;
	private SeekBar mySeekBarOnMin;
	private SeekBar mySeekBarOffHour;
	private SeekBar mySeekBarOffMin;
	private Button btn_back;
	private Button btn_cancel;
	private TextView edt_input_hour;
	private TextView edt_input_min;
	private TextView edt_input_hour_off;
	private TextView edt_input_min_off;
	private CheckBox checkBoxEnable;
	private TextView TempEditview;
	private TextView tv_head;
	private View.OnTouchListener onTouchListener;
	private View.OnClickListener onClickListener;
	/**
	 * Stays 0 until the user touches an input or a click is handled. While it is 0 the receiver
	 * may reload the controls from the helper or close the screen; at 1 broadcasts are ignored.
	 */
	private int ischange = 0;
	/**
	 * Level being edited. With temp type 0 it follows the temperature bar as progress + 35;
	 * otherwise it holds 1, 2 or 3, cycled by taps on the head view.
	 */
	private int temp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_appointment2);
		ischange = 0;
		// any touch on the inputs marks the settings as edited by the user
		onTouchListener = new View.OnTouchListener(){
    		public boolean onTouch(View v, MotionEvent event) {
    		    ischange = 1;
    			// Returning false leaves the event unconsumed, so the seek bar, check box or text
    			// view still handles the touch as usual.
    			return false;
    		}        	
    	};
    	onClickListener = new View.OnClickListener(){
    		public void onClick(View v) {
    			// Clicks are handled only while the helper's error code is 0; otherwise OK, Cancel
    			// and the head do nothing.
    			if(publicValues.myEheaterHelper.getErrorCode() == 0)
    			{
    				ischange = 1;
    				TipHelper.Vibrate(NightModeActivity.this, 100);
    				if(v == btn_cancel)
    				{
    					NightModeActivity.this.finish();
    				}
    				else if (v == btn_back)
    				{
    					String str;
    					int E1,E2,E3,E4;
    					// Times are read from the text views, not the bars, and an empty field
    					// counts as 0. The hour is scaled to minutes and the minute added, so "07"
    					// and "30" give 7*60+30 = 450.
    					str = edt_input_hour.getText().toString();
    					E1 = str.length();
    					if(E1 > 0)
    					{
    						E1 = Integer.parseInt(str) * 60;
    					}
    					else
    					{
    						E1 = 0;
    					}
    					str = edt_input_min.getText().toString();
    					E2 = str.length();
    					if(E2 > 0)
    					{
    						E2 = Integer.parseInt(str);
    					}
    					else
    					{
    						E2 = 0;
    					}
    					E1 = E1 + E2;
    					
    					// The off time is built the same way into E3; for example, "22" and "05"
    					// give 1325.
    					str = edt_input_hour_off.getText().toString();
    					E3 = str.length();
    					if(E3 > 0)
    					{
    						E3 = Integer.parseInt(str) * 60;
    					}
    					else
    					{
    						E3 = 0;
    					}
    					str = edt_input_min_off.getText().toString();
    					E4 = str.length();
    					if(E4 > 0)
    					{
    						E4 = Integer.parseInt(str);
    					}
    					else
    					{
    						E4 = 0;
    					}
    					E3 = E3 + E4;
    					if(checkBoxEnable.isChecked())
    					{
    						publicValues.myEheaterHelper.setNightTimerStatus(1);
    					}
    					else
    					{
    						publicValues.myEheaterHelper.setNightTimerStatus(0);
    					}
    					// Temp type 0 takes the number shown in TempEditview, which the bar keeps
    					// at progress + 35. Other types take the cycled level from the field.
    					if(publicValues.myEheaterHelper.getTempType()==0)
    					{
    						// Shadows the field temp, which is why the else branch uses
    						// NightModeActivity.this.temp.
    						int temp;
    						str = TempEditview.getText().toString();
    						temp = Integer.parseInt(str);
    						publicValues.myEheaterHelper.setNightTimerTemp(temp);
    					}
    					else
    					{
    						publicValues.myEheaterHelper.setNightTimerTemp(NightModeActivity.this.temp);
    						// Reads back what was just stored and forces any value outside 1–3 to
    						// 1; for example, 0 or 45 becomes 1.
    						if(publicValues.myEheaterHelper.getNightTimerTemp() < 1 || publicValues.myEheaterHelper.getNightTimerTemp() > 3)
    						{
    							publicValues.myEheaterHelper.setNightTimerTemp(1);
    						}
    					}
    					// Times are stored in minutes; initUIView splits them back with /60 and
    					// %60.
    					publicValues.myEheaterHelper.setNightTimeOn(E1);
    					publicValues.myEheaterHelper.setNightTimeOff(E3);
    					
    					publicValues.myEheaterHelper.sendNightMode(NightModeActivity.this);
    					// ischange is already 1 here, so if this broadcast reaches this screen's
    					// own receiver it is ignored.
    					ConnectActivity.SendBroadcast(NightModeActivity.this, "updata");
    					BtSend.sendAllStatusQuery(publicValues.myConnect);
    					NightModeActivity.this.finish();
    				}
    				else if(v == tv_head)
    				{
    					// Each click on the head cycles the level 1 → 2 → 3 → 1. Any other value
    					// jumps to 2. The level is kept here until OK, so the other edits stay.
    					if(temp==1)
						{
    						temp = 2;
						}
    					else if(temp==2)
						{
    						temp = 3;
						}
    					else if(temp==3)
						{
    						temp = 1;
						}
    					else
    					{
    						temp = 2;
    					}
    					// Uses the same image choice as initUIView: 2 and 3 have their own images,
    					// and any other value shows the one-person image.
    					tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
    					ischange = 1;
    				}
    			}
    		}        	
    	};
		// onClickListener must exist before initControls attaches it. initControls must run before
		// initUIView, since it looks up the views initUIView fills and attaches the bar listeners
		// that react to its setProgress calls.
		initControls();
		initUIView();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.wt.mideaeheater.broadcast");
    	packageReceiver = new MyBroadcastReciver();
    	this.registerReceiver(packageReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(packageReceiver); 
		super.onDestroy();
	}
	private void initControls()
	{
		btn_back = (Button) findViewById(R.id.back);
		btn_cancel = (Button) findViewById(R.id.cancel);
		edt_input_hour = (TextView) findViewById(R.id.numberpicker_input_h_on);
		edt_input_min = (TextView) findViewById(R.id.numberpicker_input_m_on);
		edt_input_hour_off = (TextView) findViewById(R.id.numberpicker_input_h_off);
		edt_input_min_off = (TextView) findViewById(R.id.numberpicker_input_m_off);
		
		TempEditview = (TextView) findViewById(R.id.TempEditview);
		
		tv_head = (TextView) findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);
		
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
		
		// Times are entered with the seek bars and the text views only show them. Touching a text
		// view still sets ischange through the touch listener attached at the end.
		edt_input_hour.setClickable(false);
		edt_input_min.setClickable(false);
		edt_input_hour_off.setClickable(false);
		edt_input_min_off.setClickable(false);
		

		checkBoxEnable = (CheckBox)this.findViewById(R.id.checkBoxEnable);
		mySeekBarTemp = (SeekBar) findViewById(R.id.seekBar1);
		mySeekBarOnHour = (SeekBar) findViewById(R.id.seekBarOnHour);
		mySeekBarOnMin = (SeekBar) findViewById(R.id.seekBarOnMin);
		mySeekBarOffHour = (SeekBar) findViewById(R.id.seekBarOffHour);
		mySeekBarOffMin = (SeekBar) findViewById(R.id.seekBarOffMin);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");
		edt_input_hour.setTypeface(typeFace);
		edt_input_min.setTypeface(typeFace);
		edt_input_hour_off.setTypeface(typeFace);
		edt_input_min_off.setTypeface(typeFace);
		
		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		edt_input_hour_off.setSelectAllOnFocus(true);
		edt_input_min_off.setSelectAllOnFocus(true);
		TempEditview.setTypeface(typeFace);
		
		// Preloads the level and the temperature bar before its listener exists, so no callback
		// fires; a stored 45 puts the bar at 10. initUIView repeats this once it has chosen which
		// controls are visible.
		temp = publicValues.myEheaterHelper.getNightTimerTemp();
		TempEditview.setText(""+temp);
		mySeekBarTemp.setProgress(temp-35);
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
	        	// Inverse of the setProgress(temp - 35) calls: progress 10 shows 45.
	        	temp = progress + 35;
	        	TempEditview.setText(""+temp);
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
	        	// Values below 10 get a leading zero so the view always shows two digits; for
	        	// example, 7 becomes "07". The click handler parses this text back, and the three
	        	// bars below follow the same rule.
	        	int value = progress;
	        	String textString;
	        	if(value < 10)
	        	{
	        		textString = "0" + value;
	        	}
	        	else
	        	{
	        		textString = "" + value;
	        	}
	        	edt_input_hour.setText(textString);
	        }  
		});
		mySeekBarOnMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override  
	        public void onStopTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onStartTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onProgressChanged(SeekBar seekBar, int progress,  
	                boolean fromUser) { 
	        	int value = progress;
	        	String textString;
	        	if(value < 10)
	        	{
	        		textString = "0" + value;
	        	}
	        	else
	        	{
	        		textString = "" + value;
	        	}
	        	edt_input_min.setText(textString);
	        }  
		});
		mySeekBarOffHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override  
	        public void onStopTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onStartTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onProgressChanged(SeekBar seekBar, int progress,  
	                boolean fromUser) { 
	        	int value = progress;
	        	String textString;
	        	if(value < 10)
	        	{
	        		textString = "0" + value;
	        	}
	        	else
	        	{
	        		textString = "" + value;
	        	}
	        	edt_input_hour_off.setText(textString);
	        }  
		});
		mySeekBarOffMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override  
	        public void onStopTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onStartTrackingTouch(SeekBar seekBar) {  
	             
	        }  
	   
	        @Override  
	        public void onProgressChanged(SeekBar seekBar, int progress,  
	                boolean fromUser) { 
	        	int value = progress;
	        	String textString;
	        	if(value < 10)
	        	{
	        		textString = "0" + value;
	        	}
	        	else
	        	{
	        		textString = "" + value;
	        	}
	        	edt_input_min_off.setText(textString);
	        }  
		});
		// Touching any seek bar, the check box or a time view sets ischange. Progress set by
		// initUIView does not set it, because that is not a touch.
		mySeekBarTemp.setOnTouchListener(onTouchListener);
		mySeekBarOnHour.setOnTouchListener(onTouchListener);
		mySeekBarOnMin.setOnTouchListener(onTouchListener);
		mySeekBarOffHour.setOnTouchListener(onTouchListener);
		mySeekBarOffMin.setOnTouchListener(onTouchListener);
		checkBoxEnable.setOnTouchListener(onTouchListener);
		edt_input_hour.setOnTouchListener(onTouchListener);
		edt_input_min.setOnTouchListener(onTouchListener);
		edt_input_hour_off.setOnTouchListener(onTouchListener);
		edt_input_min_off.setOnTouchListener(onTouchListener);
		
	}
	private void initUIView()
	{
		String tempstr;
		int hour;
		int min;
		// Any nonzero status checks the box; OK writes back only 1 or 0.
		if (publicValues.myEheaterHelper.getNightTimerStatus() == 0)
    	{
			checkBoxEnable.setChecked(false);
    	}
    	else
    	{
    		checkBoxEnable.setChecked(true);
    	}
		// Type 0 shows the numeric temperature controls. Any other type hides them and shows the
		// head image, which a tap cycles.
		if(publicValues.myEheaterHelper.getTempType()==0)
		{
			tv_head.setVisibility(View.GONE);
			TempEditview.setVisibility(View.VISIBLE);
			mySeekBarTemp.setVisibility(View.VISIBLE);
			temp = publicValues.myEheaterHelper.getNightTimerTemp();
			TempEditview.setText(""+temp);
			mySeekBarTemp.setProgress(temp-35);
		}
		else
		{
			tv_head.setVisibility(View.VISIBLE);
			TempEditview.setVisibility(View.GONE);
			mySeekBarTemp.setVisibility(View.GONE);
			temp= publicValues.myEheaterHelper.getNightTimerTemp();
			// A value outside 1–3 shows the one-person image, but temp keeps the stored value
			// until the head is tapped or OK clamps it.
			if(temp==1)
			{
				tv_head.setBackgroundResource(R.drawable.img_1people);
			}
			else if(temp==2)
			{
				tv_head.setBackgroundResource(R.drawable.img_2people);
			}
			else if(temp==3)
			{
				tv_head.setBackgroundResource(R.drawable.img_3people);
			}
			else
			{
				tv_head.setBackgroundResource(R.drawable.img_1people);
			}
		}
		// The stored on time is in minutes, so 450 gives hour 7 and min 30. When a bar's progress
		// changes, its listener writes the padded text. The setText calls below also cover the
		// case where the progress does not change.
		hour = publicValues.myEheaterHelper.getNightTimeOn()/60;
		min = publicValues.myEheaterHelper.getNightTimeOn()%60;
		mySeekBarOnHour.setProgress(hour);
		mySeekBarOnMin.setProgress(min);
		if(hour < 10)
		{
			tempstr = "0" + hour;
		}
		else
		{
			tempstr = "" +hour;
		}
		edt_input_hour.setText(tempstr);
		if(min < 10)
		{
			tempstr = "0" + min;
		}
		else
		{
			tempstr ="" + min;
		}
		edt_input_min.setText(tempstr);
		
		// The off time is split the same way; 1325 gives 22 and 05.
		hour = publicValues.myEheaterHelper.getNightTimeOff()/60;
		min = publicValues.myEheaterHelper.getNightTimeOff()%60;
		mySeekBarOffHour.setProgress(hour);
		mySeekBarOffMin.setProgress(min);
		if(hour<10)
		{
			tempstr = "0" + hour;
		}
		else
		{
			tempstr = ""+hour;
		}
		edt_input_hour_off.setText(tempstr);
		if(min<10)
		{
			tempstr = "0" + min;
		}
		else
		{
			tempstr = ""+ min;
		}
		edt_input_min_off.setText(tempstr);
    }
	/**
	 * Limits an EditText to two characters and to a value no greater than maxValue. It rewrites
	 * the text on each change and then restores the cursor.
	 */
	public class EditTextMaxLengthWatcher implements TextWatcher {
		  private EditText editText;
		  private int maxLen = 2;
		  private int maxValue;
		  public EditTextMaxLengthWatcher(int maxValue,EditText editText)
		 {
		   this.maxValue = maxValue;
		   this.editText = editText;
		 }
		 public void afterTextChanged(Editable s) { }
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		 public void onTextChanged(CharSequence ss, int start, int before, int count) {
		  Editable editable = editText.getText();
		  int len = editable.length();
		  int val = 0;
		  if(len>0 && len <= maxLen)
		  {
			  // Text that is too long is not parsed: it is cut below.
			  val = Integer.parseInt(editable.toString());
		  }
		  // Overlong text is cut to its first maxLen characters, so "123" becomes "12". The cursor
		  // keeps its place unless that is past the new end.
		  if(len > maxLen ) {
		   int selEndIndex = Selection.getSelectionEnd(editable);
		   String str = editable.toString();
		   String newStr = str.substring(0, maxLen);
		   editText.setText(newStr);
		   editable = editText.getText();
		   int newLen = editable.length();
		   if (selEndIndex > newLen){
		    selEndIndex = editable.length();
		   }
		   Selection.setSelection(editable, selEndIndex);
		  }
		  else if (val > maxValue)
		  {
			  // drop the character just typed to bring the value back under the limit
			  int selEndIndex = Selection.getSelectionEnd(editable);
			  String str = editable.toString();
			  String newStr;
			  // With the cursor at 0 or 1 the first character is dropped; otherwise the character
			  // before the cursor is dropped. With maxValue 23, "29" with the cursor at 2 becomes
			  // "2", and "92" with the cursor at 1 also becomes "2".
			  if (selEndIndex == 0 || selEndIndex == 1)
			  {
				  newStr = str.substring(1, maxLen);
				  selEndIndex = 0;
			  }
			  else
			  {
				  newStr = str.substring(0, selEndIndex-1);
				  newStr += str.substring(selEndIndex, maxLen);
			  }
			  editText.setText(newStr);
			  editable = editText.getText();
			  int newLen = editable.length();
			  if (selEndIndex > newLen){
			    selEndIndex = editable.length();
			  }
			   Selection.setSelection(editable, selEndIndex);
		  }
		 }
	}
	private class MyBroadcastReciver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts act only while ischange is 0: a "finish" action closes the screen, and
			// any other action value reloads the controls from the helper. Once the user has
			// touched anything, both are skipped, so edits are not overwritten.
			if(intent.getAction().equals("com.wt.mideaeheater.broadcast")) 
			{
				Log.d("send", "ischange:"+ischange);
				if(ischange == 0)
				{
					if((intent.getExtras().getString("action").equals("finish")))
					{
						NightModeActivity.this.finish();
					}
					else
					{
						initUIView();
					}
				}
			}
		}
    }
}
