/*
 * Lets the user pick one of three modes with radio buttons and pass the choice to the heater.
 * onCreate wires the buttons, preselects the radio that matches the shared helper's current mode,
 * then registers a broadcast receiver. OK writes mode type 1 and the chosen mode into the shared
 * helper in publicValues, asks the helper to send them, queries all status over the shared
 * connection and closes the screen. Cancel and a "finish" broadcast close the screen without
 * writing anything.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class ModeSet2Activity extends Activity{
	private RadioButton myrdGroupa0;
	private RadioButton myrdGroupa1;
	private RadioButton myrdGroupa2;
	private Button back;
	MyBroadcastReciver packageReceiver;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modechosen2); 
        myrdGroupa0 = (RadioButton) findViewById(R.id.radio0);
        myrdGroupa1 = (RadioButton) findViewById(R.id.radio1);
        myrdGroupa2 = (RadioButton) findViewById(R.id.radio2);
        back = (Button) findViewById(R.id.back);
    	back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipHelper.Vibrate(ModeSet2Activity.this, 100);
				// Both the mode type and the mode are stored in the helper before sendStatus runs
				// below.
				publicValues.myEheaterHelper.setModeType(1);
				if(myrdGroupa0.isChecked())
				{
					publicValues.myEheaterHelper.setMode(0);
				}
				else if(myrdGroupa1.isChecked())
				{
					publicValues.myEheaterHelper.setMode(1);
				}
				else
				{
					publicValues.myEheaterHelper.setMode(2);
				}
				publicValues.myEheaterHelper.sendStatus(ModeSet2Activity.this);
				BtSend.sendAllStatusQuery(publicValues.myConnect);
				ModeSet2Activity.this.finish();
			}
		});
    	
    	
    	Button btn_cancel = (Button) findViewById(R.id.cancel);
    	btn_cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModeSet2Activity.this.finish();
			}
		});
        
        initUIView();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.wt.mideaeheater.broadcast");
    	packageReceiver = new MyBroadcastReciver();
    	this.registerReceiver(packageReceiver, intentFilter);
        
    }
	private void initUIView()
	{
		// A stored mode outside 0–2 leaves all three radios at their layout defaults.
		if(publicValues.myEheaterHelper.getMode() == 0)
		{
			myrdGroupa0.setChecked(true);
		}
		else if(publicValues.myEheaterHelper.getMode() == 1)
		{
			myrdGroupa1.setChecked(true);
		}
		else if(publicValues.myEheaterHelper.getMode() == 2)
		{
			myrdGroupa2.setChecked(true);
		}
	}
	@Override
	protected void onDestroy() {
		// Undoes the registration made at the end of onCreate, so the receiver can no longer call
		// finish once the activity is gone.
		unregisterReceiver(packageReceiver); 
		super.onDestroy();
	}
	private class MyBroadcastReciver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the value "finish" in the "action" extra closes the screen; any other value of
			// that extra is ignored.
			if(intent.getAction().equals("com.wt.mideaeheater.broadcast")) 
			{
				if((intent.getExtras().getString("action").equals("finish")))
				{
					ModeSet2Activity.this.finish();
				}
			}
		}
    }
}
