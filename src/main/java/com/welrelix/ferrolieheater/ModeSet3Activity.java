/*
 * Two-choice form of the mode picker. It loads the modechosen1 layout and preselects radio0 or
 * radio1 from the shared helper's stored mode. On OK it writes mode type 0 plus mode 0 or 1 into
 * the shared helper, sends it, queries all status over the shared connection and closes. Cancel
 * and a "finish" broadcast close the screen without writing.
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

public class ModeSet3Activity extends Activity{
	private RadioButton myrdGroupa0;
	private RadioButton myrdGroupa1;
	private Button back;
	MyBroadcastReciver packageReceiver;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modechosen1); 
        myrdGroupa0 = (RadioButton) findViewById(R.id.radio0);
        myrdGroupa1 = (RadioButton) findViewById(R.id.radio1);
        back = (Button) findViewById(R.id.back);
        
    	back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipHelper.Vibrate(ModeSet3Activity.this, 100);
				// Mode type 0 here, against 1 on the three-choice screen; the helper holds both
				// the type and the mode before sendStatus.
				publicValues.myEheaterHelper.setModeType(0);
				
				if(myrdGroupa0.isChecked())
				{
					publicValues.myEheaterHelper.setMode(0);
				}
				else
				{
					publicValues.myEheaterHelper.setMode(1);
				}
				publicValues.myEheaterHelper.sendStatus(ModeSet3Activity.this);
				BtSend.sendAllStatusQuery(publicValues.myConnect);
				ModeSet3Activity.this.finish();
			}
		});
    	
    	
    	Button btn_cancel = (Button) findViewById(R.id.cancel);
    	btn_cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModeSet3Activity.this.finish();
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
		// Any other stored mode checks neither radio; for example, a 2 left by the three-choice
		// screen. Pressing OK then sends mode 1.
		if(publicValues.myEheaterHelper.getMode() == 0)
		{
			myrdGroupa0.setChecked(true);
		}
		else if(publicValues.myEheaterHelper.getMode() == 1)
		{
			myrdGroupa1.setChecked(true);
		}
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(packageReceiver); 
		super.onDestroy();
	}
	private class MyBroadcastReciver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "finish" value in the "action" extra closes the screen; the broadcast is otherwise
			// ignored.
			if(intent.getAction().equals("com.wt.mideaeheater.broadcast")) 
			{
				if((intent.getExtras().getString("action").equals("finish")))
				{
					ModeSet3Activity.this.finish();
				}
			}
		}
    }
}
