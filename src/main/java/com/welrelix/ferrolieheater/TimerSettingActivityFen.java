/*
 * Edits two heater timer schedules, each with an on time, an off time, an enable flag and either a
 * temperature or a people count, all stored in publicValues.myEheaterHelper. initUIView copies the
 * helper's values into two panels. Only the panel chosen by timerID is visible, and a horizontal
 * fling toggles it and reloads both. Edits stay in the views until the OK button, when setTimer
 * writes them back as minute counts and sendTimer is called for both timers; cancel closes without
 * writing. While neither ischange nor ischange2 is set, incoming broadcasts refresh timer 1's
 * panel, and an action extra of "finish" closes the screen.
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
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar.OnSeekBarChangeListener;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

/**
 * Acts as its own touch and gesture listener, so touches on the two panel layouts go to
 * mGestureDetector, which calls back into onFling to switch panels.
 */
public class TimerSettingActivityFen extends Activity implements OnTouchListener,OnGestureListener {

	private LinearLayout layouttimer,layouttimer2;
	private CheckBox checkBoxEnable,checkBoxEnable2;
	private TextView tv_head,tv_head1;
	private VerticalSeekBar mySeekBarTemp,mySeekBarTemp2;
	private Button btn_up_hour,btn_down_hour,btn_up_min,btn_down_min,btn_back,btn_cancel;
    private Button btn_up_hour_off,btn_down_hour_off,btn_up_min_off,btn_down_min_off;
    private Button btn_up_hour2,btn_down_hour2,btn_up_min2,btn_down_min2,btn_back2,btn_cancel2;
    private Button btn_up_hour_off2,btn_down_hour_off2,btn_up_min_off2,btn_down_min_off2;
    private EditText edt_input_hour,edt_input_min;
    private TextView TempEditview;
    private EditText edt_input_hour_off,edt_input_min_off;
    private EditText edt_input_hour2,edt_input_min2;
    private TextView TempEditview2;
    private EditText edt_input_hour_off2,edt_input_min_off2;
 
    /**
     * ischange and ischange2 become 1 once the user edits timer 1 or timer 2 and are never reset
     * after onCreate; while either is set, broadcasts stop overwriting the fields. timerID is 0 to
     * show the first panel and 1 to show the second.
     */
    private int temp,ischange=0,timerID=0,temp2,ischange2=0;
    /**
     * Held in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    MyBroadcastReciver packageReceiver;
	
    /**
     * Compared in onFling against the horizontal pixel distance and the horizontal velocity, in
     * pixels per second, that GestureDetector reports.
     */
    private static final int FLING_MIN_DISTANCE = 80;  
    private static final int FLING_MIN_VELOCITY = 150;
    GestureDetector mGestureDetector ;
    
    /**
     * The order matters: initControls must look up every view before initUIView(2) writes into
     * them, and the receiver is registered only after both panels hold the helper's values.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_appointment1);
		
		mGestureDetector = new GestureDetector(this);
		ischange=0;
    	initControls();
        initUIView(2);
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.wt.mideaeheater.broadcast");
        packageReceiver=new MyBroadcastReciver();
        registerReceiver(packageReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so no receiver is left registered
        // after the activity is gone.
        unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
    /**
     * Listens for the app-wide broadcast action. A "finish" extra closes this screen, and any
     * other action value triggers a refresh.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.wt.mideaeheater.broadcast"))
            {
            	if( intent.getExtras().getString("action").equals("finish")){
            		finish();
            	}else{
            		// The refresh covers timer 1's fields only (dat 0), and only while the user
            		// has not touched either timer, so pending edits are not overwritten by device
            		// updates.
            		if((ischange==0)&&(ischange2==0))initUIView(0);
            	}
            }
        }
    }	
	/**
	 * Finds every view in both panels and wires them to one shared click listener, one shared
	 * touch listener, the fling detector, range-limiting text watchers and the LED typeface.
	 */
	private void initControls()
    {
		tv_head = (TextView)findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);
		tv_head1 = (TextView)findViewById(R.id.tv_head1);
		tv_head1.setOnClickListener(onClickListener);
		layouttimer=(LinearLayout)findViewById(R.id.layouttimer);
		layouttimer2=(LinearLayout)findViewById(R.id.layouttimer1);
		// Making the layouts long-clickable lets them consume the down event, since onDown returns
		// false, so the later move and up events that a fling needs still reach onTouch.
		layouttimer.setOnTouchListener(this);
		layouttimer.setLongClickable(true);
		layouttimer2.setOnTouchListener(this);
		layouttimer2.setLongClickable(true);
		
		btn_up_hour = (Button) findViewById(R.id.increment_h_on); 
		btn_up_min = (Button) findViewById(R.id.increment_m_on); 
		btn_down_hour = (Button) findViewById(R.id.decrement_h_on); 
		btn_down_min = (Button) findViewById(R.id.decrement_m_on); 
		btn_back = (Button) findViewById(R.id.back); 
		btn_cancel = (Button) findViewById(R.id.cancel); 
		
		edt_input_hour =(EditText) findViewById(R.id.numberpicker_input_h_on); 
		edt_input_min =(EditText) findViewById(R.id.numberpicker_input_m_on);
		
		btn_up_hour_off = (Button) findViewById(R.id.increment_h_off); 
		btn_up_min_off = (Button) findViewById(R.id.increment_m_off); 
		btn_down_hour_off = (Button) findViewById(R.id.decrement_h_off); 
		btn_down_min_off = (Button) findViewById(R.id.decrement_m_off); 
		edt_input_hour_off =(EditText) findViewById(R.id.numberpicker_input_h_off); 
		edt_input_min_off =(EditText) findViewById(R.id.numberpicker_input_m_off);
		TempEditview =(TextView) findViewById(R.id.TempEditview); 
		
		btn_back2 = (Button) findViewById(R.id.back2); 
		btn_cancel2 = (Button) findViewById(R.id.cancel2); 
		btn_up_hour2 = (Button) findViewById(R.id.increment_h_on2); 
		btn_up_min2 = (Button) findViewById(R.id.increment_m_on2); 
		btn_down_hour2 = (Button) findViewById(R.id.decrement_h_on2); 
		btn_down_min2 = (Button) findViewById(R.id.decrement_m_on2); 
		
		edt_input_hour2 =(EditText) findViewById(R.id.numberpicker_input_h_on2); 
		edt_input_min2 =(EditText) findViewById(R.id.numberpicker_input_m_on2);
		
		btn_up_hour_off2 = (Button) findViewById(R.id.increment_h_off2); 
		btn_up_min_off2 = (Button) findViewById(R.id.increment_m_off2); 
		btn_down_hour_off2 = (Button) findViewById(R.id.decrement_h_off2); 
		btn_down_min_off2 = (Button) findViewById(R.id.decrement_m_off2); 
		edt_input_hour_off2 =(EditText) findViewById(R.id.numberpicker_input_h_off2); 
		edt_input_min_off2 =(EditText) findViewById(R.id.numberpicker_input_m_off2);
		TempEditview2 =(TextView) findViewById(R.id.TempEditview2); 
		
		// All buttons share onClickListener, which tells them apart by comparing the view
		// reference against these fields.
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
		
		// No branch in onClick matches these fields, so clicking one only passes the error-code
		// check and triggers the vibration.
		edt_input_hour.setOnClickListener(onClickListener);
		edt_input_min.setOnClickListener(onClickListener);
		edt_input_hour_off.setOnClickListener(onClickListener);
		edt_input_min_off.setOnClickListener(onClickListener);

		// Each watcher caps its field at two characters and at the given maximum, 23 for hours and
		// 59 for minutes.
		edt_input_hour.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour));
		edt_input_min.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min));
		edt_input_hour_off.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour_off));
		edt_input_min_off.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min_off));
		
		btn_up_hour2.setOnClickListener(onClickListener);
		btn_up_min2.setOnClickListener(onClickListener);
		btn_down_hour2.setOnClickListener(onClickListener);
		btn_down_min2.setOnClickListener(onClickListener);
		btn_back2.setOnClickListener(onClickListener);
		btn_cancel2.setOnClickListener(onClickListener);
		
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
		
		checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxEnable);
		checkBoxEnable2 = (CheckBox) findViewById(R.id.checkBoxEnable2);
		mySeekBarTemp = (VerticalSeekBar) this.findViewById(R.id.seekBar1);
		mySeekBarTemp2 = (VerticalSeekBar) this.findViewById(R.id.seekBar2);
		
		// Loaded once and applied to all eight time fields and both temperature labels.
		Typeface typeFace=Typeface.createFromAsset(getAssets(),"fonts/led.ttf");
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

		// Selecting all on focus means the next typed digit replaces both digits, which suits the
		// two-character limit in the watcher.
		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		edt_input_hour_off.setSelectAllOnFocus(true);
		edt_input_min_off.setSelectAllOnFocus(true);
		
		edt_input_hour2.setSelectAllOnFocus(true);
		edt_input_min2.setSelectAllOnFocus(true);
		edt_input_hour_off2.setSelectAllOnFocus(true);
		edt_input_min_off2.setSelectAllOnFocus(true);
		
		// seek bar progress 0 corresponds to 35 degrees
		mySeekBarTemp.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
             public void onProgressChanged(VerticalSeekBar agVSeekBar,
                       int progress, boolean fromUser) 
             {	 
                // setTimer reads the label text, not this field, so updating TempEditview here is
                // what actually carries the chosen temperature into the saved timer.
                temp = 35+progress;
     		    TempEditview.setText(""+temp);
             }
             public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                 }
                 public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                 }
             });
		mySeekBarTemp2.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
             public void onProgressChanged(VerticalSeekBar agVSeekBar,
                       int progress, boolean fromUser) 
             {
            	// Unlike seek bar 1, this listener marks timer 2 as edited when the user moves it,
            	// which stops broadcast refreshes.
            	if(fromUser)ischange2=1;
            	temp2 = 35+progress;
     		    TempEditview2.setText(""+temp2);
             }
             public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                 }
                 public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                 }
             });
		
		// These touches set only ischange, including the touches on timer 2's views, while timer
		// 2's buttons and seek bar set ischange2.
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
	 * Keeps a two-digit numeric field within 0..maxValue by undoing the offending input inside
	 * onTextChanged and restoring the cursor.
	 */
	public class EditTextMaxLengthWatcher implements TextWatcher {
			
		/**
		 * Fixed at two digits; only maxValue differs per field.
		 */
		private int maxLen=2;
		private int maxValue=0;
		private EditText editText=null;
		public EditTextMaxLengthWatcher(int value,EditText et) {

			maxValue = value;
			editText = et;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{

		}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
                int count) {
	    	// Works on the watched field's current text rather than on s, so it sees the text
	    	// after the edit.
	    	Editable editable = editText.getText();
			int len = editable.length();
			int val=0;
            // Empty text leaves val at 0, which never exceeds maxValue, and text over two
            // characters skips parsing because the length branch handles it first.
            if(len>0 && len<=maxLen)val= Integer.parseInt(editable.toString());
	        // Over-length input is cut to its first two characters, so typing "5" after "12" gives
	        // "12" again, with the cursor moved back to the end if it was past it.
	        if (len > maxLen) {
	            int selEndIndex = Selection.getSelectionEnd(editable);
                  String str = editable.toString();
                  // 新字符串
                  String newStr = str.substring(0, maxLen);
                  // setText triggers this watcher again; the second pass sees two characters and
                  // is handled by the value check.
                  editText.setText(newStr);
                  editable = editText.getText();
                 // 新字符串的 光标尾序号（即前光标始序号）
                  int newLen = editable.length();
                  // 超过最大值时光标前移。。。
                  if (selEndIndex > newLen) {
                	  selEndIndex = editable.length();
                     }
                  // 设置新光标所在的位置
               Selection.setSelection(editable, selEndIndex);
	        }else if(val>maxValue){
	            int selEndIndex = Selection.getSelectionEnd(editable);
	            String str = editable.toString();

	            String newStr = null;
	            // With the cursor at 0 or 1, the first character is dropped instead: typing "5"
	            // before "2" in an hour field gives "52", which becomes "2" with the cursor at 0.
	            if (selEndIndex == 0 || selEndIndex == 1) {
	                newStr = str.substring(1, maxLen);
	                selEndIndex=0;
	            } else {

	               // Example with the cursor at 2 in an hour field: "2" then "5" gives "25", so
	               // newStr is "2" plus "", and the cursor is then clamped from 2 to the new
	               // length 1.
	               newStr =str.substring(0, selEndIndex - 1)+ str.substring(selEndIndex, maxLen);
	            }

	            // Re-enters the watcher; the shorter text now passes both checks, so the recursion
	            // stops there.
	            editText.setText(newStr);
	            editable = editText.getText();

	           // 新字符串的 光标尾序号（即前光标始序号）
	            int newLen = editable.length();
	            // 超过最大值时光标前移。。。
	            if (selEndIndex > newLen) {
	                selEndIndex = editable.length();
	            }
	            // 设置新光标所在的位置
	            Selection.setSelection(editable, selEndIndex);
	        }
	    }

		public void afterTextChanged(Editable s) {

		}
	}
	/**
	 * dat selects what to reload: 0 for timer 1 only, 1 for timer 2 only, 2 for both. Panel
	 * visibility follows timerID in every case.
	 */
	private void initUIView(int dat)
    {
		if(timerID==0){
			layouttimer.setVisibility(View.VISIBLE);
			layouttimer2.setVisibility(View.GONE);
		}else{
			layouttimer.setVisibility(View.GONE);
			layouttimer2.setVisibility(View.VISIBLE);
		}
		String tempstr="";
    	// Timer 1's fields come from the helper's getters without a suffix, while timer 2 uses the
    	// getters ending in 1.
    	if(dat==0||dat==2){
	    	if(publicValues.myEheaterHelper.getTimerStatus()==0){
	    		checkBoxEnable.setChecked(false);
	    	}else{
	    		checkBoxEnable.setChecked(true);
	    	}
	    	// A temperature type of 0 shows a numeric temperature with a seek bar. Any other type
	    	// hides both and shows a people-count icon in tv_head.
	    	if(publicValues.myEheaterHelper.getTempType()==0){
	    		tv_head.setVisibility(View.GONE);
	    		TempEditview.setVisibility(View.VISIBLE);
	    		mySeekBarTemp.setVisibility(View.VISIBLE);
	    		temp = publicValues.myEheaterHelper.getTimerTemp();
	    		TempEditview.setText(""+temp);
	    		// The seek bar starts at 35, so a stored 50 sets progress 15.
	    		mySeekBarTemp.setProgress(temp-35);
	    	}else{
	    		tv_head.setVisibility(View.VISIBLE);
	    		TempEditview.setVisibility(View.GONE);
	    		mySeekBarTemp.setVisibility(View.GONE);
	    		temp = publicValues.myEheaterHelper.getTimerTemp();
	    		// Counts 1 to 3 choose the matching icon, and any other value falls back to the
	    		// one-person icon.
	    		if(temp==1){
	    			tv_head.setBackgroundResource(R.drawable.img_1people);
	    		}else if(temp==2){
	    			tv_head.setBackgroundResource(R.drawable.img_2people);
	    		}else if(temp==3){
	    			tv_head.setBackgroundResource(R.drawable.img_3people);
	    		}else{
	    			tv_head.setBackgroundResource(R.drawable.img_1people);}
	    	}
	    	
			// Times are stored as a single minute count, so 450 splits into hour 7 and minute 30
			// and is shown as "07" and "30".
			int hour = publicValues.myEheaterHelper.getTimeOn()/60;
			int min = publicValues.myEheaterHelper.getTimeOn()%60;
			
			// Pads with a leading zero so every field holds exactly two digits, as the watcher
			// expects.
			if(hour<10)tempstr="0"+hour;else tempstr=""+hour;
			edt_input_hour.setText(tempstr);
			if(min<10)tempstr="0"+min;else tempstr=""+min;
			edt_input_min.setText(tempstr);
			hour = publicValues.myEheaterHelper.getTimeOff()/60;
			min=publicValues.myEheaterHelper.getTimeOff()%60;
			if(hour<10)tempstr="0"+hour;else tempstr=""+hour;
			edt_input_hour_off.setText(tempstr);
			if(min<10)tempstr="0"+min;else tempstr=""+min;
			edt_input_min_off.setText(tempstr);
    	}
		if(dat==1||dat==2){
	    	if(publicValues.myEheaterHelper.getTimerStatus1()==0){
	    		checkBoxEnable2.setChecked(false);
	    	}else{
	    		checkBoxEnable2.setChecked(true);
	    	}
	    	if(publicValues.myEheaterHelper.getTempType()==0){
	    		tv_head1.setVisibility(View.GONE);
	    		TempEditview2.setVisibility(View.VISIBLE);
	    		mySeekBarTemp2.setVisibility(View.VISIBLE);
	    		// This reuses the temp field for timer 2's value, so after a full reload temp
	    		// holds timer 2's setting, not timer 1's.
	    		temp = publicValues.myEheaterHelper.getTimerTemp1();
	    		TempEditview2.setText(""+temp);
	    		mySeekBarTemp2.setProgress(temp-35);
	    	}else{
	    		tv_head1.setVisibility(View.VISIBLE);
	    		TempEditview2.setVisibility(View.GONE);
	    		mySeekBarTemp2.setVisibility(View.GONE);
	    		temp = publicValues.myEheaterHelper.getTimerTemp1();
	    		if(temp==1){
	    			tv_head1.setBackgroundResource(R.drawable.img_1people);
	    		}else if(temp==2){
	    			tv_head1.setBackgroundResource(R.drawable.img_2people);
	    		}else if(temp==3){
	    			tv_head1.setBackgroundResource(R.drawable.img_3people);
	    		}else{
                    tv_head1.setBackgroundResource(R.drawable.img_1people);}
	    	}
			// Same minute-count split as for timer 1, filling the second panel's fields.
			int hour = publicValues.myEheaterHelper.getTimeOn1()/60;
			int min = publicValues.myEheaterHelper.getTimeOn1()%60;
			
			if(hour<10)tempstr="0"+hour;else tempstr=""+hour;
			edt_input_hour2.setText(tempstr);
			if(min<10)tempstr="0"+min;else tempstr=""+min;
			edt_input_min2.setText(tempstr);
			hour = publicValues.myEheaterHelper.getTimeOff1()/60;
			min=publicValues.myEheaterHelper.getTimeOff1()%60;
			if(hour<10)tempstr="0"+hour;else tempstr=""+hour;
			edt_input_hour_off2.setText(tempstr);
			if(min<10)tempstr="0"+min;else tempstr=""+min;
			edt_input_min_off2.setText(tempstr);
		}
    }
   /**
    * Returns false so the touched view still handles the event normally; the only effect is
    * marking timer 1 as edited.
    */
   private OnTouchListener onTouchListener = new OnTouchListener() 
    {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ischange=1;
			return false;
		}
	};
	/**
	 * Dispatches every button in both panels: the up and down steppers, cancel, OK and the
	 * people-count icons.
	 */
	private OnClickListener onClickListener = new OnClickListener()
    {  
        @Override
        public void onClick(View v) {
        	// While the helper reports a non-zero error code, every click is ignored, including
        	// cancel and OK. Otherwise TipHelper.Vibrate is called first.
        	if (publicValues.myEheaterHelper.getErrorCode() != 0){
				return;
			}else TipHelper.Vibrate(TimerSettingActivityFen.this, 100L);
        	Editable editable;
        	int len,value;
        	// Each stepper parses its field, with empty text counting as 0, steps by one, wraps
        	// and writes back a zero-padded value. Here 23 steps up to "00".
        	if (v == btn_up_hour)
			{
        		ischange=1;
        		editable = edt_input_hour.getText();
        		len = editable.length();
        		value = 0;
        		if(len>0)value= Integer.parseInt(editable.toString());
        		value++;
        		if(value>=24)value=0;
        		String str="";
     	    	if(value<10)str="0"+value;else str=""+value;
     	    	edt_input_hour.setText(str);
			}else if (v == btn_up_min)
			{
				ischange=1;
				editable = edt_input_min.getText();
				len = editable.length();
				value = 0;
				if(len>0)value= Integer.parseInt(editable.toString());
				value++;
				// Minutes wrap the same way, so 59 steps up to "00".
				if(value>=60)value=0;
				String str="";
		    	if(value<10)str="0"+value;else str=""+value;
		    	edt_input_min.setText(str);
			}else if (v == btn_down_hour)
				{
					ischange=1;
					editable = edt_input_hour.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value--;
					// Stepping down from 0 wraps to 23, and empty text also counts as 0, so it
					// becomes "23".
					if(value<0)value=23;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_hour.setText(str);
				}else if (v == btn_down_min)
				{
					ischange=1;
					editable = edt_input_min.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value--;
					// Stepping a minute down from 0 wraps to 59.
					if(value<0)value=59;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_min.setText(str);
				}else if (v == btn_up_hour_off)
				{
					ischange=1;
					editable = edt_input_hour_off.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value++;
					if(value>=24)value=0;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_hour_off.setText(str);
				}else if (v == btn_up_min_off)
				{
					ischange=1;
					editable = edt_input_min_off.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value++;
					if(value>=60)value=0;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_min_off.setText(str);
				}else if (v == btn_down_hour_off)
				{
					ischange=1;
					editable = edt_input_hour_off.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value--;
					if(value<0)value=23;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_hour_off.setText(str);
				}else if (v == btn_down_min_off)
				{
					ischange=1;
					editable = edt_input_min_off.getText();
					len = editable.length();
					value = 0;
					if(len>0)value= Integer.parseInt(editable.toString());
					value--;
					if(value<0)value=59;
					String str="";
			    	if(value<10)str="0"+value;else str=""+value;
			    	edt_input_min_off.setText(str);
				} 
        		else if (v == btn_up_hour2)
    			{
            		// The timer 2 steppers mirror timer 1's but set ischange2 instead of ischange.
            		ischange2=1;
            		editable = edt_input_hour2.getText();
            		len = editable.length();
            		value = 0;
            		if(len>0)value= Integer.parseInt(editable.toString());
            		value++;
            		if(value>=24)value=0;
            		String str="";
         	    	if(value<10)str="0"+value;else str=""+value;
         	    	edt_input_hour2.setText(str);
    			}else if (v == btn_up_min2)
    			{
    				ischange2=1;
    				editable = edt_input_min2.getText();
    				len = editable.length();
    				value = 0;
    				if(len>0)value= Integer.parseInt(editable.toString());
    				value++;
    				if(value>=60)value=0;
    				String str="";
    		    	if(value<10)str="0"+value;else str=""+value;
    		    	edt_input_min2.setText(str);
    			}else if (v == btn_down_hour2)
    				{
    					ischange2=1;
    					editable = edt_input_hour2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value--;
    					if(value<0)value=23;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_hour2.setText(str);
    				}else if (v == btn_down_min2)
    				{
    					ischange2=1;
    					editable = edt_input_min2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value--;
    					if(value<0)value=59;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_min2.setText(str);
    				}else if (v == btn_up_hour_off2)
    				{
    					ischange2=1;
    					editable = edt_input_hour_off2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value++;
    					if(value>=24)value=0;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_hour_off2.setText(str);
    				}else if (v == btn_up_min_off2)
    				{
    					ischange2=1;
    					editable = edt_input_min_off2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value++;
    					if(value>=60)value=0;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_min_off2.setText(str);
    				}else if (v == btn_down_hour_off2)
    				{
    					ischange2=1;
    					editable = edt_input_hour_off2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value--;
    					if(value<0)value=23;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_hour_off2.setText(str);
    				}else if (v == btn_down_min_off2)
    				{
    					ischange2=1;
    					editable = edt_input_min_off2.getText();
    					len = editable.length();
    					value = 0;
    					if(len>0)value= Integer.parseInt(editable.toString());
    					value--;
    					if(value<0)value=59;
    					String str="";
    			    	if(value<10)str="0"+value;else str=""+value;
    			    	edt_input_min_off2.setText(str);
    				}
        		else if((v==btn_cancel)||(v==btn_cancel2))
        		{
        			finish();
        		}
        		else if((v==btn_back)||(v==btn_back2)){
        			// onok saves and sends both timers and calls finish; the status query and the
        			// "updata" broadcast still run after it, because finish does not return early.
        			onok();
            		BtSend.sendAllStatusQuery(publicValues.myConnect);
            		ConnectActivity.SendBroadcast(TimerSettingActivityFen.this, "updata");
        		}
        		else if(v==tv_head)
        		{
        			// Cycles through 1, 2, 3 and back to 1, and any other stored value becomes 2.
        			// The helper is written at once rather than on OK, so cancel does not undo
        			// this change. Only the icon is redrawn, so the other edits stay.
        			if(publicValues.myEheaterHelper.getTimerTemp()==1){
            			publicValues.myEheaterHelper.setTimerTemp(2);
            		}else if(publicValues.myEheaterHelper.getTimerTemp()==2){
            			publicValues.myEheaterHelper.setTimerTemp(3);
            		}else if(publicValues.myEheaterHelper.getTimerTemp()==3){
            			publicValues.myEheaterHelper.setTimerTemp(1);
            		}else publicValues.myEheaterHelper.setTimerTemp(2);
        			int n = publicValues.myEheaterHelper.getTimerTemp();
        			tv_head.setBackgroundResource(n == 2 ? R.drawable.img_2people : n == 3 ? R.drawable.img_3people : R.drawable.img_1people);
        		}else if(v==tv_head1)
        		{
        			// Same cycle for timer 2, and only its icon is redrawn.
        			if(publicValues.myEheaterHelper.getTimerTemp1()==1){
            			publicValues.myEheaterHelper.setTimerTemp1(2);
            		}else if(publicValues.myEheaterHelper.getTimerTemp1()==2){
            			publicValues.myEheaterHelper.setTimerTemp1(3);
            		}else if(publicValues.myEheaterHelper.getTimerTemp1()==3){
            			publicValues.myEheaterHelper.setTimerTemp1(1);
            		}else publicValues.myEheaterHelper.setTimerTemp1(2);
        			int n = publicValues.myEheaterHelper.getTimerTemp1();
        			tv_head1.setBackgroundResource(n == 2 ? R.drawable.img_2people : n == 3 ? R.drawable.img_3people : R.drawable.img_1people);
        		}
        }
    };
    /**
     * Saves both panels into the helper, then calls sendTimer for timer 0 and timer 1 before
     * closing the screen.
     */
    private void onok()
    {
    	setTimer();
    	publicValues.myEheaterHelper.sendTimer(0,this);
    	publicValues.myEheaterHelper.sendTimer(1,this);
        this.finish();
    }
    /**
     * Copies both panels' fields into the helper. Times become minute counts, the check boxes
     * become status flags, and the temperature depends on the temperature type.
     */
    private void setTimer()
    {
    	// The local temp hides the field of the same name, so this method never reads or changes
    	// the seek-bar value kept in the field.
    	int timestart,timestop,temp;
    	Editable editable;
    	int len,value;
    	editable = edt_input_hour.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		// Hours are scaled to minutes first and then the minutes are added, so "07" and "30" give
		// 450, the inverse of the split in initUIView.
		timestart=value*60;
    	editable = edt_input_min.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestart=timestart+value;
		
    	editable = edt_input_hour_off.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestop=value*60;
    	editable = edt_input_min_off.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestop=timestop+value;
		
    	// Timer 1's status is written before timer 2's block reads it back with getTimerStatus.
    	if(checkBoxEnable.isChecked()){
    		publicValues.myEheaterHelper.setTimerStatus(1);
    	}else{
    		publicValues.myEheaterHelper.setTimerStatus(0);
    	}
		// In temperature mode the saved value is parsed from the label that the seek bar keeps
		// updated. In people mode only the count already in the helper is kept, reset to 1 when
		// outside 1..3.
		if(publicValues.myEheaterHelper.getTempType()==0){
			temp = Integer.parseInt(TempEditview.getText().toString());
			publicValues.myEheaterHelper.setTimerTemp(temp);
		}else{
			if((publicValues.myEheaterHelper.getTimerTemp()>3)||(publicValues.myEheaterHelper.getTimerTemp()<1))
				publicValues.myEheaterHelper.setTimerTemp(1);
		}
		publicValues.myEheaterHelper.setTimeOn(timestart);
		publicValues.myEheaterHelper.setTimeOff(timestop);
		
		editable = edt_input_hour2.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestart=value*60;
    	editable = edt_input_min2.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestart=timestart+value;
		
    	editable = edt_input_hour_off2.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestop=value*60;
    	editable = edt_input_min_off2.getText();
		len = editable.length();
		value = 0;
		if(len>0)value= Integer.parseInt(editable.toString());
		timestop=timestop+value;
		
    	// The overall on/off flag is 1 when either timer is enabled. This relies on timer 1's
    	// status having just been written above.
    	if(checkBoxEnable2.isChecked()){
    		publicValues.myEheaterHelper.setTimerStatus1(1);
    		publicValues.myEheaterHelper.setTimerONOFF(1);
    	}else
    	{
    		publicValues.myEheaterHelper.setTimerStatus1(0);
    		if(publicValues.myEheaterHelper.getTimerStatus()==1){
    			publicValues.myEheaterHelper.setTimerONOFF(1);
    		}else publicValues.myEheaterHelper.setTimerONOFF(0);
    	}
		if(publicValues.myEheaterHelper.getTempType()==0){
			temp = Integer.parseInt(TempEditview2.getText().toString());
			publicValues.myEheaterHelper.setTimerTemp1(temp);
		}else{
			if((publicValues.myEheaterHelper.getTimerTemp1()>3)||(publicValues.myEheaterHelper.getTimerTemp1()<1))
				publicValues.myEheaterHelper.setTimerTemp1(1);
		}
		// Timer 2's times are written last, using the same minute-count encoding as timer 1.
		publicValues.myEheaterHelper.setTimeOn1(timestart);
		publicValues.myEheaterHelper.setTimeOff1(timestop);
    }
	/**
	 * These gesture callbacks are required by OnGestureListener; only onFling acts.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Returning false here is why the layouts are made long-clickable, so that they still receive
	 * the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * Either direction toggles timerID and reloads both panels, so a fling always shows the other
	 * timer with the helper's values. Unsaved edits in the fields are overwritten by that reload.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
         // a horizontal swipe in either direction switches between the two timers
         if(e1!=null&&e2!=null){
	         // A left fling needs more than 80 pixels of leftward travel and a horizontal speed
	         // above 150 pixels per second, and the right-fling branch checks the mirror case.
	         if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
	             if(timerID==0)timerID=1;else timerID=0;
	             initUIView(2);
	         } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
	        	 if(timerID==0)timerID=1;else timerID=0;
	        	 initUIView(2);
	         }
         }
		// Always returns false, whether or not the panel switched.
		return false;
	}
	 /**
	  * Receives touches only from the two panel layouts and forwards them to the gesture detector,
	  * whose result becomes the touch listener's return value.
	  */
	 @Override      
	 public boolean onTouch(View v, MotionEvent event) {
	         return mGestureDetector.onTouchEvent(event);
	 }

}
