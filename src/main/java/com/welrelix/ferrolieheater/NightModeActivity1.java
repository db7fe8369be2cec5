/*
 * Edits a heater's night-mode schedule: an enable flag, a start time and an end time (hour and
 * minute fields with up/down buttons), and a temperature. The temperature comes from a vertical
 * seek bar when the helper's temp type is 0; otherwise tapping a header image cycles a 1–3 choice.
 * Both controls write the shared field temp, which the save button stores in
 * publicValues.myEheaterHelper with the times converted to minutes. The save button then sends the
 * values and closes the screen. Any touch or click sets ischange, and from then on the broadcast
 * receiver no longer reloads or closes the screen, so the user's edits are not overwritten.
 * onCreate builds the controls before initUIView fills them, and registers the receiver that
 * onDestroy unregisters.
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
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.VerticalSeekBar.VerticalSeekBar;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class NightModeActivity1 extends Activity
{
	private CheckBox checkBoxEnable;
    private VerticalSeekBar mySeekBarTemp;
    private TextView TempEditview;
	
    private Button btn_up_hour;
    private Button btn_up_min;
    private Button btn_down_hour;
    private Button btn_down_min;

    private Button btn_up_hour_off;
    private Button btn_up_min_off;
    private Button btn_down_hour_off;
    private Button btn_down_min_off;

    private TextView tv_head;
    
    private Button btn_back;
    private Button btn_cancel;

    private EditText edt_input_hour;
    private EditText edt_input_min;

    private EditText edt_input_hour_off;
    private EditText edt_input_min_off;

	MyBroadcastReciver packageReceiver;
	
	 /**
	  * 0 until the user first touches or clicks a control; onCreate resets it. Once it is 1,
	  * MyBroadcastReciver only logs incoming broadcasts and ignores them.
	  */
	 private int ischange =0;
	 
	 /**
	  * Returns false, so the touch is still handled by the view itself: the seek bar still drags,
	  * the checkbox still toggles and the text fields still take focus. The listener only records
	  * that the user has interacted.
	  */
	 private  View.OnTouchListener onTouchListener=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ischange = 1;
			return false;
		}};
	 
	 private View.OnClickListener onClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           // When the helper reports a nonzero error code, every click is ignored, including
           // cancel, back and the header image.
           if(publicValues.myEheaterHelper.getErrorCode()==0){
             // Clicks on the four text fields also reach this listener. They match none of the
             // branches below, but they still set ischange and trigger the vibration.
             ischange = 1;
             TipHelper.Vibrate(NightModeActivity1.this, 100);
             if(v == btn_up_hour)
             {
                 int value=0;
                 Editable content =edt_input_hour.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     // parseInt accepts the zero-padded text, so "07" becomes 8. Going up from 23
                     // wraps to 0, and an empty field becomes 1.
                     value=Integer.parseInt(content.toString())+1;
                     if(value >= 24){
                         value = 0;
                     }

                 }else{
                     value=1;
                 }

                 // Pads single digits to two characters, so 5 is shown as "05". The max-length
                 // watcher then accepts the two-digit text.
                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_hour.setText(str);

             }else if(v == btn_up_min){
                 int value =0;
                 Editable content =edt_input_min.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     value=Integer.parseInt(content.toString())+1;
                     if(value >= 60)
                         value=0;
                 }else{
                     value=1;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_min.setText(str);

             }else if(v == btn_down_hour){
                 int value =0;
                 Editable content =edt_input_hour.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     // Going down from "00" gives -1, which wraps to 23. An empty field also
                     // becomes 23.
                     value=Integer.parseInt(content.toString())-1;
                     if(value < 0)
                         value=23;

                 }else{
                     value=23;
                 }
                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_hour.setText(str);
             }else if(v == btn_down_min){
                 int value =0;
                 Editable content =edt_input_min.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     // Minutes wrap the same way as hours but within 0–59: "00" becomes 59, and an
                     // empty field becomes 59.
                     value=Integer.parseInt(content.toString())-1;
                     if(value < 0)
                         value=59;

                 }else{
                     value=59;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_min.setText(str);

             }else if(v == btn_up_hour_off){
                 int value =0;
                 Editable content =edt_input_hour_off.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     value=Integer.parseInt(content.toString())+1;
                     if(value >=24)
                         value=0;
                 }else{
                     value=1;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_hour_off.setText(str);

             }else if(v == btn_up_min_off){
                 int value =0;
                 Editable content =edt_input_min_off.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     value=Integer.parseInt(content.toString())+1;
                     if(value >= 60)
                         value=0;

                 }else{
                     value=1;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_min_off.setText(str);

             }else if(v == btn_down_hour_off){
                 int value =0;
                 Editable content =edt_input_hour_off.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     value=Integer.parseInt(content.toString())-1;
                     if(value < 0)
                         value=23;

                 }else{
                     value=23;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_hour_off.setText(str);
             }else if(v == btn_down_min_off){
                 int value =0;
                 Editable content =edt_input_min_off.getText();
                 int len=content.length();
                 if(len>0)
                 {
                     value=Integer.parseInt(content.toString())-1;
                     if(value < 0)
                         value=59;

                 }else{
                     value=59;
                 }

                 String str="" + value ;
                 if(value < 10)
                 {
                     str = "0" + str;
                 }
                 edt_input_min_off.setText(str);

             }else if(v == btn_cancel)
             {
                 finish();

             }else if(v == btn_back){
                 // Each time is built as hours * 60 + minutes. For example, "07" and "30" give
                 // 450, and an empty field counts as 0. The scoped blocks keep the reused local
                 // names content, len and str separate.
                 int time_on =0;
                 int time_off =0;
                 {
                     Editable content = edt_input_hour.getText();
                     int len = content.length();
                     if (len > 0) {
                         String str = content.toString();
                         time_on = Integer.parseInt(str) ;
                     }
                     time_on=time_on*60;
                 }
                 {
                     Editable content =edt_input_min.getText();
                     int len=content.length();
                     if(len>0)
                     {
                         String str=content.toString();

                         time_on+= Integer.parseInt(str) ;
                     }
                 }
                 {
                     Editable content = edt_input_hour_off.getText();
                     int len = content.length();
                     if (len > 0) {
                         String str = content.toString();
                         time_off = Integer.parseInt(str) ;
                     }
                     time_off=time_off*60;
                 }
                 {
                     Editable content =edt_input_min_off.getText();
                     int len=content.length();
                     if(len>0)
                     {
                         String str=content.toString();

                         time_off+= Integer.parseInt(str) ;
                     }
                 }
                 //save
                 if(checkBoxEnable.isChecked()) {
                     publicValues.myEheaterHelper.setNightTimerStatus(1);
                 }else {
                     publicValues.myEheaterHelper.setNightTimerStatus(0);
                 }

                 // In temp type 0 the number is read back from TempEditview. onProgressChanged
                 // sets that text together with temp, so both carry the same value.
                 if (publicValues.myEheaterHelper.getTempType() == 0) {
                     int value = Integer.parseInt(TempEditview.getText().toString());
                     publicValues.myEheaterHelper.setNightTimerTemp(value);
                 }
                 else {
                     // In the other temp type, temp should hold the 1–3 choice. A value outside
                     // 1..3, such as a seek-bar reading of 40, is stored as 1.
                     publicValues.myEheaterHelper.setNightTimerTemp(temp);
                     if ( publicValues.myEheaterHelper.getNightTimerTemp() < 1 || publicValues.myEheaterHelper.getNightTimerTemp() > 3) {
                         publicValues.myEheaterHelper.setNightTimerTemp(1);
                     }
                 }

                 // Times are stored as minutes since midnight, the same form initUIView splits
                 // with / 60 and % 60.
                 publicValues.myEheaterHelper.setNightTimeOn(time_on);
                 publicValues.myEheaterHelper.setNightTimeOff(time_off);

                 //发送
                 publicValues.myEheaterHelper.sendNightMode(NightModeActivity1.this);
                 // 通知其它界面更新
                 ConnectActivity.SendBroadcast(NightModeActivity1.this, "updata");
                 //发送查询
                 BtSend.sendAllStatusQuery(publicValues.myConnect);
                 finish();
             }else if(v == tv_head){
                 // Cycles 1 to 2 to 3 and back to 1, and any other value jumps to 2. The choice
                 // is kept here and written to the helper on save, so the other edits stay.
                 if (temp == 1)
                     temp = 2;
                 else if (temp == 2)
                     temp = 3;
                 else if (temp == 3)
                     temp = 1;
                 else
                     temp = 2;
                 tv_head.setBackgroundResource(temp == 2 ? R.drawable.img_2people : temp == 3 ? R.drawable.img_3people : R.drawable.img_1people);
                 ischange = 1;
             }
           }
         }
     };
	 
	    /**
	     * Shared by the seek bar, the header-image cycling and the save branch. In temp type 0 it
	     * equals progress + 35; in the other type it is the 1–3 choice.
	     */
	    private int temp;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds the content. Android
        // rejects the request once content is present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_nightmode);
	    
	    ischange = 0;
	    
        // initControls must run first: initUIView uses the views it looks up, and it reads the
        // temp type to choose which controls to show.
        initControls();    //初始化控件
        initUIView();
        
        //广播
		IntentFilter intentFilter = new IntentFilter();
		// Only this custom action is received. MyBroadcastReciver checks the action again and
		// reads its "action" extra.
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		packageReceiver = new MyBroadcastReciver();
		registerReceiver(packageReceiver, intentFilter);
	}
	@Override
	protected void onDestroy()
	{
		// Matches the registerReceiver in onCreate, so the receiver stops getting broadcasts once
		// the activity is gone.
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
    /**
     * 初始化各种控件
     */
    private void initControls()
    {
        // 初始化onoff button
        btn_up_hour = (Button) findViewById(R.id.increment_h_on);
        btn_up_min = (Button) findViewById(R.id.increment_m_on);
        btn_down_hour = (Button) findViewById(R.id.decrement_h_on);
        btn_down_min = (Button) findViewById(R.id.decrement_m_on);
        
        btn_back = (Button) findViewById(R.id.back);
        btn_cancel = (Button) findViewById(R.id.cancel);
        
        edt_input_hour = (EditText) findViewById(R.id.numberpicker_input_h_on);
        edt_input_min = (EditText) findViewById(R.id.numberpicker_input_m_on);

        btn_up_hour_off = (Button) findViewById(R.id.increment_h_off);
        btn_up_min_off = (Button) findViewById(R.id.increment_m_off);
        btn_down_hour_off = (Button) findViewById(R.id.decrement_h_off);
        btn_down_min_off = (Button) findViewById(R.id.decrement_m_off);
        edt_input_hour_off = (EditText) findViewById(R.id.numberpicker_input_h_off);
        edt_input_min_off = (EditText) findViewById(R.id.numberpicker_input_m_off);

        TempEditview = (TextView) findViewById(R.id.TempEditview);

        tv_head = (TextView) findViewById(R.id.tv_head);
        // The header image shares the button listener. Clicks on it are handled by the cycling
        // branch.
        tv_head.setOnClickListener(onClickListener);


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
        
        edt_input_hour.setOnClickListener(onClickListener);
        edt_input_min.setOnClickListener(onClickListener);

        edt_input_hour_off.setOnClickListener(onClickListener);
        edt_input_min_off.setOnClickListener(onClickListener);
        
        // Hour fields are capped at 23 and minute fields at 59, with at most two digits each. See
        // EditTextMaxLengthWatcher.
        edt_input_hour.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour)); 
        edt_input_min.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min));
        
        edt_input_hour_off.addTextChangedListener(new EditTextMaxLengthWatcher(23,edt_input_hour_off)); 
        edt_input_min_off.addTextChangedListener(new EditTextMaxLengthWatcher(59,edt_input_min_off));
        
        checkBoxEnable = (CheckBox)findViewById( R.id.checkBoxEnable);
        
        mySeekBarTemp = (VerticalSeekBar) findViewById(R.id.seekBar1);
        
        
        // Loads the font bundled at fonts/led.ttf and applies it to the four time fields and the
        // temperature text.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");
	   	 edt_input_hour.setTypeface(typeFace);
	   	 edt_input_min.setTypeface(typeFace);
	   	 edt_input_hour_off.setTypeface(typeFace);
	   	 edt_input_min_off.setTypeface(typeFace);

        // Selecting all text on focus means new typing replaces both digits instead of adding a
        // third. A third digit would be cut off by the watcher.
        edt_input_hour.setSelectAllOnFocus(true);
        edt_input_min.setSelectAllOnFocus(true);
        edt_input_hour_off.setSelectAllOnFocus(true);
        edt_input_min_off.setSelectAllOnFocus(true);
	   	 
		TempEditview.setTypeface(typeFace);
        
        // Maps the stored temperature onto the bar with an offset of 35, so 45 sets progress 10.
        // initUIView repeats this for the active temp type.
        temp = publicValues.myEheaterHelper.getNightTimerTemp();
        TempEditview.setText("" + temp);
        mySeekBarTemp = (VerticalSeekBar) findViewById(R.id.seekBar1);
        mySeekBarTemp.setProgress(temp-35);
        mySeekBarTemp.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onStopTrackingTouch(VerticalSeekBar sBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(VerticalSeekBar sBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(VerticalSeekBar sBar,int progress,boolean fromUser)
			{
				// Inverse of the offset above: progress 10 becomes temp 45. The label is updated
				// at the same time so the save branch can read it.
				temp = progress+35;
				TempEditview.setText(""+temp);
			}
		});

        // Dragging the bar or toggling the checkbox counts as a user change, the same as a button
        // click.
        mySeekBarTemp.setOnTouchListener(onTouchListener);

        checkBoxEnable.setOnTouchListener(onTouchListener);
        
        edt_input_hour.setOnTouchListener(onTouchListener);
        edt_input_min.setOnTouchListener(onTouchListener);

        edt_input_hour_off.setOnTouchListener(onTouchListener);
        edt_input_min_off.setOnTouchListener(onTouchListener);

    }

    /**
     * Rebuilds every control from the helper's current values. It runs at startup and again
     * whenever an unblocked broadcast arrives, replacing anything shown on screen.
     */
    private void initUIView()
    {
		//checkbox enable
		if(publicValues.myEheaterHelper.getNightTimerStatus() == 0)
			checkBoxEnable.setChecked(false);
		else
			checkBoxEnable.setChecked(true);

		// Temp type 0 shows the number and the seek bar; any other type shows only the header
		// image.
		if(publicValues.myEheaterHelper.getTempType() == 0)
		{
			tv_head.setVisibility(View.GONE);
            TempEditview.setVisibility(View.VISIBLE);
            mySeekBarTemp.setVisibility(View.VISIBLE);
            temp = publicValues.myEheaterHelper.getNightTimerTemp();
            TempEditview.setText("" + temp);
            mySeekBarTemp.setProgress(temp - 35);
		}else{
            tv_head.setVisibility(View.VISIBLE);
            TempEditview.setVisibility(View.GONE);
            mySeekBarTemp.setVisibility(View.GONE);
            temp = publicValues.myEheaterHelper.getNightTimerTemp();
            // Any stored value other than 2 or 3 shows the one-person image. This matches the
            // click cycling, where unknown values step to 2.
            if ( temp == 1)
                tv_head.setBackgroundResource(R.drawable.img_1people);
            else if (temp == 2)
                tv_head.setBackgroundResource(R.drawable.img_2people);
            else if (temp == 3)
                tv_head.setBackgroundResource(R.drawable.img_3people);
            else
                tv_head.setBackgroundResource(R.drawable.img_1people);
        }


        int min;
        int hour;
        String str;

        // Splits minutes since midnight back into two padded fields. For example, 450 gives hour 7
        // and minute 30, shown as "07" and "30".
        hour = publicValues.myEheaterHelper.getNightTimeOn() / 60;
        min = publicValues.myEheaterHelper.getNightTimeOn() % 60;

        str=""+hour;
        if(hour < 10)
        {
            str = "0" + str;
        }
        edt_input_hour.setText(str);

        str=""+min;
        if(min < 10)
        {
            str = "0" + str;
        }
        edt_input_min.setText(str);



        hour = publicValues.myEheaterHelper.getNightTimeOff() / 60;
        min = publicValues.myEheaterHelper.getNightTimeOff() % 60;

        str=""+hour;
        if(hour < 10)
        {
            str = "0" + str;
        }
        edt_input_hour_off.setText(str);

        str=""+min;
        if(min < 10)
        {
            str = "0" + str;
        }
        edt_input_min_off.setText(str);
    }
    

    /**
     * Limits a time field to two digits and a maximum value. It runs on every text change,
     * including changes made with setText.
     */
    public class EditTextMaxLengthWatcher implements TextWatcher 
	{ 
	    /**
	     * Number of digits kept. The trimming below assumes text of exactly this length when a
	     * value is too large.
	     */
	    private int maxLen = 2;
	    
	    private EditText editText = null; 
        /**
         * Largest value the field accepts: 23 for hours and 59 for minutes, as passed by
         * initControls.
         */
        private int maxValue=1;
	    
	    public EditTextMaxLengthWatcher(int max,EditText editText) 
	    { 
	       this.maxValue=max;
	    	this.editText = editText; 
	    } 
		
		@Override
		public void afterTextChanged(Editable s)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after)
		{
			
		}
		
		/**
		 * Reads the text from editText rather than from the ss argument. Each setText below
		 * re-enters this method with the shorter text, so a value such as "999" can be trimmed
		 * twice before it fits.
		 */
		@Override
		public void onTextChanged(CharSequence ss,int start,int before,int count)
		{
			Editable editable = editText.getText();
		    int len = editable.length();
            int val=0;
		    // val stays 0 for empty or over-long text, so only a one- or two-digit number is
		    // compared with maxValue.
		    if(len > 0 && len <= maxLen)
		    {
		        val = Integer.parseInt(editable.toString());
		    }
		    
		    if (len > maxLen) 
		    { 
		    	// Keeps the first two characters and clamps the cursor to the new end. For
		    	// example, "123" with the cursor at 3 becomes "12" with the cursor at 2.
		    	int selEndIndex = Selection.getSelectionEnd(editable); 
    			String str = editable.toString(); 
    			//截取新字符串 
    			String newStr = str.substring(0,maxLen); 
    			editText.setText(newStr); 
    			editable = editText.getText(); 
    			
    			//新字符串的长度 
    			int newLen = editable.length(); 
    			//旧光标位置超过字符串长度 
    			if(selEndIndex > newLen) 
    			{ 
    				selEndIndex = editable.length(); 
    			} 
    			//设置新光标所在的位置 
    			Selection.setSelection(editable, selEndIndex);
		    }else if (val > maxValue)
		    { 
		    	int selEndIndex = Selection.getSelectionEnd(editable); 
    			String str = editable.toString(); 
    			//截取新字符串 
    			String newStr=str;
    			// With the cursor at 0 or 1 the first digit is dropped; otherwise the character
    			// just before the cursor is removed. For example, typing "5" after "2" in an hour
    			// field gives "25" with the cursor at 2, which becomes "2" with the cursor clamped
    			// to 1. "35" with the cursor at 1 becomes "5" with the cursor at 0.
    			if(selEndIndex == 0 || selEndIndex == 1) {
    				newStr = str.substring(1,maxLen);
    				selEndIndex = 0;
    			}else {
    				newStr = str.substring(0, selEndIndex-1)+str.substring(selEndIndex,maxLen);
    			}
    			
    			
    			
    			editText.setText(newStr); 
    			editable = editText.getText(); 
    			
    			//新字符串的长度 
    			int newLen = editable.length(); 
    			//旧光标位置超过字符串长度 
    			if(selEndIndex > newLen) 
    			{ 
    				selEndIndex = editable.length(); 
    			} 
    			//设置新光标所在的位置 
    			Selection.setSelection(editable, selEndIndex);
		    }
		}
	
	}
    
    



    /**
     * Reacts only while ischange is 0. An "action" extra of "finish" closes the screen, and any
     * other value reloads the controls through initUIView.
     */
    private class MyBroadcastReciver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("com.wt.mideaeheater.broadcast")){
				Log.d("send", "ischange:"+ischange);
                if(ischange==0) {
                    String str = intent.getExtras().getString("action");
                    if (str.equals("finish")) {
                        finish();
                    } else {
                        initUIView();
                    }
                }
            }


        }
    }
   
}
