/*
 * Lets the user edit one heater timer: its on time, its off time, whether it is enabled, and
 * either a temperature or a people count. onCreate finds the views, fills them from
 * publicValues.myEheaterHelper through initUIView, and registers a broadcast receiver. The seek
 * bars write zero-padded numbers into the time text views. On OK, setTimer reads those texts back
 * as minutes and stores them in the helper, then onok sends the timer and closes the screen.
 * Touching any control sets ischange, which stops later broadcasts from reloading the stored
 * values over the user's edits.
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

public class TimerSettingActivityFen2 extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private Button btn_back;
	private Button  btn_cancel;
	
	private TextView  edt_input_hour;
	private TextView  edt_input_min;
	private TextView  edt_input_hour_off;
	private TextView  edt_input_min_off;
	private TextView TempEditview;
	private SeekBar mySeekBarTemp;
	private SeekBar mySeekBarOnHour;
	private SeekBar mySeekBarOnMin;
	private SeekBar mySeekBarOffHour;
	private SeekBar mySeekBarOffMin;
	private CheckBox  checkBoxEnable;
	private TextView tv_head;
	
	/**
	 * Holds a temperature (seek progress + 35) or a people count from 1 to 3, chosen by
	 * getTempType. initUIView, the temperature seek listener, tv_head clicks and setTimer all read
	 * or write it.
	 */
	private int temp;
	
	MyBroadcastReciver packageReceiver;
	/**
	 * Stays 0 until the user touches a control or cycles the people count. Once it is 1, incoming
	 * broadcasts other than "finish" no longer call initUIView.
	 */
	private int ischange=0;
	
	/**
	 * Each horizontal fling flips this between 0 and 1.
	 */
	private int timerID = 0;
	
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature must come before setContentView, because the window rejects feature
	    // requests once content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.setting_appointment2);
		mGestureDetector = new GestureDetector(this); // 构造手势识别器实例
		ischange = 0;
		// initControls has to run first, since initUIView uses the view fields it assigns.
		initControls();
		// Type 2 follows the same branch as the type 0 used by broadcast refreshes.
		initUIView(2);
		 //注册广播
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction("com.wt.mideaeheater.broadcast");   
        packageReceiver=new MyBroadcastReciver();
        // Registered for the whole life of the screen and unregistered in onDestroy, so this pair
        // has to stay balanced.
        this.registerReceiver(packageReceiver, intentFilter);
	}
 	
	@Override  
	protected void onDestroy() {  
        //销毁动态注册的广播
		this.unregisterReceiver(packageReceiver);	
	    super.onDestroy();
	 } 
	
	
	private void initControls() {
		tv_head = (TextView)findViewById(R.id.tv_head);
		tv_head.setOnClickListener(onClickListener);
		btn_back= (Button) findViewById(R.id.back);
		btn_cancel= (Button) findViewById(R.id.cancel);
		
		edt_input_hour= (TextView) findViewById(R.id.numberpicker_input_h_on);
		edt_input_min= (TextView) findViewById(R.id.numberpicker_input_m_on);
		edt_input_hour_off= (TextView) findViewById(R.id.numberpicker_input_h_off);
		edt_input_min_off= (TextView) findViewById(R.id.numberpicker_input_m_off);
	
		TempEditview = (TextView)findViewById(R.id.TempEditview);
		btn_back.setOnClickListener(onClickListener);
		btn_cancel.setOnClickListener(onClickListener);
		
		edt_input_hour.setClickable(false);
		edt_input_min.setClickable(false);
		edt_input_hour_off.setClickable(false);
		edt_input_min_off.setClickable(false);
		
		checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxEnable);
		// The checkbox label is fixed to "2" here, whatever the layout sets.
		checkBoxEnable.setText("2");
		
		mySeekBarTemp = (SeekBar)findViewById(R.id.seekBar1);
		mySeekBarOnHour = (SeekBar)findViewById(R.id.seekBarOnHour);
		mySeekBarOnMin = (SeekBar)findViewById(R.id.seekBarOnMin);
		mySeekBarOffHour = (SeekBar)findViewById(R.id.seekBarOffHour);
		mySeekBarOffMin = (SeekBar)findViewById(R.id.seekBarOffMin);
		Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/led.ttf");  
		edt_input_hour.setTypeface(typeFace); 
		edt_input_min.setTypeface(typeFace);
		edt_input_hour_off.setTypeface(typeFace);
		edt_input_min_off.setTypeface(typeFace);
		TempEditview.setTypeface(typeFace);
		
		edt_input_hour.setSelectAllOnFocus(true);
		edt_input_min.setSelectAllOnFocus(true);
		edt_input_hour_off.setSelectAllOnFocus(true);
		edt_input_min_off.setSelectAllOnFocus(true);
		// Each seek listener copies its progress into its text view at once. setTimer saves from
		// those texts, not from the seek bars.
		mySeekBarTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 shows 35, so progress 20 gives temp 55.
				temp = progress + 35;
				TempEditview.setText(""+temp);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		mySeekBarOnHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Pads to two digits: progress 7 shows "07" and 12 shows "12". setTimer parses
				// these same texts back.
				String textString = "00";
				int value = progress;
				if (value < 10 )
				{
					textString = "0" + value;
				}
				else
				{
					textString = "" + value;
				}
				edt_input_hour.setText(textString);
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		mySeekBarOnMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String textString = "00";
				int value = progress;
				if (value < 10 )
				{
					textString = "0" + value;
				}
				else
				{
					textString = "" + value;
				}
				edt_input_min.setText(textString);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		mySeekBarOffHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String textString = "00";
				int value = progress;
				if (value < 10 )
				{
					textString = "0" + value;
				}
				else
				{
					textString = "" + value;
				}
				edt_input_hour_off.setText(textString);
		
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		mySeekBarOffMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String textString = "00";
				int value = progress;
				if (value < 10 )
				{
					textString = "0" + value;
				}
				else
				{
					textString = "" + value;
				}
				edt_input_min_off.setText(textString);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});	
		
		// These listeners only set ischange. They return false, so the seek bars and checkbox
		// still get the touch as usual.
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
	
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			ischange = 1;
			return false;
		}
		
	};
	private void initUIView(int type) {
		// Types 0 and 2 both reload from the helper. Any other type leaves the screen as it is.
		if(type == 0 || type == 2)
		{
			// Status 0 clears the checkbox and any other value ticks it.
			if(publicValues.myEheaterHelper.getTimerStatus1() == 0){
				checkBoxEnable.setChecked(false);
			}else checkBoxEnable.setChecked(true);
			// Temp type 0 means temperature mode with the seek bar shown. Any other value switches
			// to people mode, shown by the tv_head image.
			if(publicValues.myEheaterHelper.getTempType() == 0)
			{
				tv_head.setVisibility(View.GONE);
				TempEditview.setVisibility(View.VISIBLE);
				mySeekBarTemp.setVisibility(View.VISIBLE);
				temp = publicValues.myEheaterHelper.getTimerTemp1();
				TempEditview.setText(""+temp);
				// Undoes the +35 mapping, so a stored 50 becomes progress 15.
				mySeekBarTemp.setProgress(temp-35);
			}else{
				tv_head.setVisibility(View.VISIBLE);
				TempEditview.setVisibility(View.GONE);
				mySeekBarTemp.setVisibility(View.GONE);
				temp = publicValues.myEheaterHelper.getTimerTemp1();
				// A count outside 1..3 shows the one-person image, but temp keeps the raw value,
				// so the first tap on tv_head moves it to 2.
				if(temp==1){
					tv_head.setBackgroundResource(R.drawable.img_1people);
				}else if(temp==2){
					tv_head.setBackgroundResource(R.drawable.img_2people);
				}else if(temp==3){
					tv_head.setBackgroundResource(R.drawable.img_3people);
				}	else tv_head.setBackgroundResource(R.drawable.img_1people);
			}
			
			String tempstr = "00";
			// Times are stored as minutes after midnight: 450 splits into hour 7 and minute 30,
			// shown as "07" and "30".
			int hour =publicValues.myEheaterHelper.getTimeOn1()/60;
			int min =publicValues.myEheaterHelper.getTimeOn1()%60;
			// setProgress calls the listener only when the progress actually changes, so the text
			// below is set explicitly to cover an unchanged bar.
			mySeekBarOnHour.setProgress(hour);
			mySeekBarOnMin.setProgress(min);
			if (hour < 10)
			{
				tempstr = "0" + hour;
			}
			else
			{
				tempstr = "" + hour;
			}
			edt_input_hour.setText(tempstr);
			

			if (min < 10)
			{
				tempstr = "0" + min;
			}
			else
			{
				tempstr = "" + min;
			}
			edt_input_min.setText(tempstr);
			
			// Same split and padding for the off time, using the off seek bars and texts.
			hour =publicValues.myEheaterHelper.getTimeOff1()/60;
    		min =publicValues.myEheaterHelper.getTimeOff1()%60;
    		mySeekBarOffHour.setProgress(hour);
    		mySeekBarOffMin.setProgress(min);

			if (hour < 10)
			{
				tempstr = "0" + hour;
			}
			else
			{
				tempstr = "" + hour;
			}
			edt_input_hour_off.setText(tempstr);
			

			if (min < 10)
			{
				tempstr = "0" + min;
			}
			else
			{
				tempstr = "" + min;
			}
			edt_input_min_off.setText(tempstr);
		}
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		// While the helper reports a nonzero error code, every click is ignored, cancel included,
		// and there is no vibration.
		if(publicValues.myEheaterHelper.getErrorCode() !=0)return;
		// A 100 ms vibration confirms the click.
		TipHelper.Vibrate(TimerSettingActivityFen2.this, 100L);
		if(v==btn_cancel){
			finish();
		}
		else if(v==btn_back){
			// onok saves, sends and calls finish. The status query and the "updata" broadcast
			// below still run, because finish does not return early from this method.
			onok();
			BtSend.sendAllStatusQuery(publicValues.myConnect);
			ConnectActivity.SendBroadcast(TimerSettingActivityFen2.this, "updata");
		}else if(v==tv_head)
		{
			// Cycles 1 → 2 → 3 → 1. Any other value moves to 2. The count is kept here until OK, so
			// the other edits stay and cancel drops it.
			if(temp==1)
				temp = 2;
			else if(temp==2)
				temp = 3;
			else if(temp==3)
				temp = 1;
			else temp = 2;
			tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
			ischange = 1;
		}
	}
	};
	private void onok() {
		setTimer();
		// Sends with the argument 1, matching the ...1 getters and setters used throughout this
		// screen. It must follow setTimer so that the new values go out.
		publicValues.myEheaterHelper.sendTimer(1,TimerSettingActivityFen2.this);
		finish();
	}
	private void setTimer() {
		int timestart,timestop;
		// An empty text counts as 0. For example "07" and "30" give timestart 7*60+30 = 450. The
		// texts only ever hold digits written by this class, so parseInt gets a number.
		String str = "" +edt_input_hour.getText().toString(); 
		int len = str.length();
		int value = 0;
		if (len > 0)value = Integer.parseInt(str);
		timestart = value * 60 ;
		str = "" +edt_input_min.getText().toString(); 
		len = str.length();
		value = 0;
		if (len > 0)value = Integer.parseInt(str);
		timestart += value;
		
		str = "" +edt_input_hour_off.getText().toString(); 
		len = str.length();
		value = 0;
		if (len > 0)value = Integer.parseInt(str);
		timestop = value * 60 ;
		str = "" +edt_input_min_off.getText().toString(); 
		len = str.length();
		value = 0;
		if (len > 0)value = Integer.parseInt(str);
		timestop += value ;
		
		// Checked: this timer's status and the shared on/off flag are both set to 1. Unchecked:
		// the status becomes 0, and the flag then follows getTimerStatus, so other timer state can
		// keep it at 1.
		if (checkBoxEnable.isChecked()) {
			publicValues.myEheaterHelper.setTimerStatus1(1);
 
			publicValues.myEheaterHelper.setTimerONOFF(1);
		}
		else {
			publicValues.myEheaterHelper.setTimerStatus1(0);
			if (publicValues.myEheaterHelper.getTimerStatus() == 1) {
 				publicValues.myEheaterHelper.setTimerONOFF(1);
			}
			else{
				publicValues.myEheaterHelper.setTimerONOFF(0);
			}
		}
		
		
		// In temperature mode the shown number is saved. In people mode the chosen count is forced
		// into 1..3, with 1 as the fallback.
		if(publicValues.myEheaterHelper.getTempType()==0)
		{
			// Parses the shown text rather than temp. The seek listener always sets the two
			// together.
			int temp1 = Integer.parseInt(TempEditview.getText().toString());
			publicValues.myEheaterHelper.setTimerTemp1(temp1);
		}else {
			publicValues.myEheaterHelper.setTimerTemp1(this.temp);
			if(publicValues.myEheaterHelper.getTimerTemp1()<1 || publicValues.myEheaterHelper.getTimerTemp1()>3)
				publicValues.myEheaterHelper.setTimerTemp1(1);
		}
		
 		// Stored last, in minutes, in the same form initUIView splits with /60 and %60.
 		publicValues.myEheaterHelper.setTimeOn1(timestart);
		publicValues.myEheaterHelper.setTimeOff1(timestop);
	}

	 /**
	  * TextWatcher that keeps an EditText to at most two digits and to no more than maxValue,
	  * rewriting the text inside onTextChanged.
	  */
	 public class EditTextMaxLengthWatcher implements TextWatcher 
	 { 
		 private EditText editText; // 输入框控件 
		 private int maxValue; //允许输入的最大值
		 private int maxLen = 2; //只能输入2位，所以限制长度为2
		 
		 public EditTextMaxLengthWatcher(int argMaxValue,EditText argEditText) {
			 this.maxValue = argMaxValue; 
			 this.editText = argEditText; 
			 } 
		 @Override 
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 } 
		 @Override 
		 public void onTextChanged(CharSequence s, int start, int before, int count) {
			 // Reads the live text from editText instead of s. Calling setText below fires this
			 // watcher again, but the shortened text then passes both checks and is left alone.
			 Editable editable = editText.getText(); 
			 int len = editable.length(); 
			 int val = 0; 
			 // val stays 0 for an empty field, so an empty field never counts as over the limit.
			 if(len>0 && len<=maxLen){
				 val  = Integer.parseInt(editable.toString()); 
				 } 
			 // Too long: only the first two characters are kept ("123" becomes "12"), and the
			 // cursor is pulled back inside the new text.
			 if(len > maxLen)//超过长度后处理

			 {
				 //判断输入的地方 光标位置数字  selEndIndex 
				 int selEndIndex = Selection.getSelectionEnd(editable); // 取出输入框中光标位置结束的数字 
				 String str = editable.toString(); //str 就是输入框中的当前内容 
				 String newStr = str.substring(0,maxLen); //截取前maxLen位作为新内容
				 editText.setText(newStr); //修改完新的newStr 要设到输入框中
				 editable = editText.getText(); //setText后重新获取editable
				 //定位光标的位置
				
				 int newLen = editable.length(); //光标不超过新内容的长度
				if(selEndIndex > newLen) { 
					selEndIndex = editable.length(); 
					} 
				Selection.setSelection(editable, selEndIndex);
				 } 
				 else if(val > maxValue){ //超过最大值 
					 int selEndIndex = Selection.getSelectionEnd(editable); 
					 String str = editable.toString();
					 String newStr = ""; 
					 // With the cursor at 0 or 1 the first digit goes instead: "92" becomes "2",
					 // with the cursor at 0.
					 if(selEndIndex==0 || selEndIndex==1) 
					 { 
						 newStr = str.substring(1,maxLen); 
						 selEndIndex = 0; 
					 }
					 else{ 
						 newStr = str.substring(0,selEndIndex-1) + str.substring(selEndIndex,maxLen); 
						 }

					editText.setText(newStr); 
					editable = editText.getText(); 
					int newLen = editable.length(); 
					if(selEndIndex > newLen){ 
						selEndIndex = editable.length(); 
					} 
						 Selection.setSelection(editable, selEndIndex);
				} 
			}
		 @Override 
		 public void afterTextChanged(Editable str) {
		 } 
	} 

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Passes the touch to the gesture detector, which reports back through the callbacks
		// below.
		return mGestureDetector.onTouchEvent(arg1);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1 == null || e2 == null)
			return false;
		// A fling counts if it moves more than 80 px to the left or right and its horizontal speed
		// is above 150 px/s. Slower or shorter moves do nothing.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left 
			if(timerID ==0)
				timerID =1;
			else timerID =0;
			initUIView(2);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right 
			if(timerID ==0)
				timerID =1;
			else timerID =0;
			initUIView(2);
		}
		// Returns false even after a fling, so the event is not marked as handled.
		return false;
	}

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
	private class MyBroadcastReciver extends BroadcastReceiver  
	{  
	    @Override  
	    public void onReceive(Context context, Intent intent)   
	    {  
			//接收发来的广播	
			if(intent.getAction().equals("com.wt.mideaeheater.broadcast"))   
		  	{
	    		Bundle bundle = intent.getExtras();
	  			String message = bundle.getString("action");
	  			if(message.equals("finish"))
	  			{	
	  				TimerSettingActivityFen2.this.finish();
	  			}else if(ischange==0){
	  				TimerSettingActivityFen2.this.initUIView(0);
	  			}
		  	}
	    }  

	} 
	
	GestureDetector mGestureDetector;

	/**
	 * In pixels and pixels per second, the units MotionEvent and the fling velocities use.
	 */
	private static final int FLING_MIN_DISTANCE = 80;
	private static final int FLING_MIN_VELOCITY = 150;
}
