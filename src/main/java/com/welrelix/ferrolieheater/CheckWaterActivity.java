/*
 * Shows the remaining water as two mask views whose layout weights split nine units, with the
 * split set by myEheaterHelper.getWaterLeft(). onCreate wires the back button, draws once through
 * initUIView and registers a receiver for the app broadcast. A broadcast carrying "finish" closes
 * the screen, and any other action recomputes the weights. onDestroy unregisters the receiver.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.zhendong.TipHelper;

public class CheckWaterActivity extends Activity {
	TextView mask1, mask2;
	MyBroadcastReciver packageReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check1);
		
		mask1 = (TextView) findViewById(R.id.mask1);
		mask2 = (TextView) findViewById(R.id.mask2);
		
    	Button back = (Button) findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipHelper.Vibrate(CheckWaterActivity.this, 100);
				CheckWaterActivity.this.finish();
			}});
    	
		initUIView();
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("com.wt.mideaeheater.broadcast") ;
        packageReceiver = new MyBroadcastReciver() ;  
        registerReceiver(packageReceiver, intentFilter) ;   
	}

	@Override
	protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops before the activity is
        // gone.
        unregisterReceiver(packageReceiver) ;   
		super.onDestroy();
	}
	
	private void initUIView() {
		// Levels are grouped in bands of 5 from 30 to 70. Each band moves one weight unit from
		// mask1 to mask2, and the two weights always sum to 9. For example, 47 falls under "< 50"
		// and gives 5 and 4. Anything below 30 gives 9 and 0, and 70 or above gives 0 and 9.
		int waterleft = publicValues.myEheaterHelper.getWaterLeft();
		int weight1;
		int weight2;
		if (waterleft < 30) {
			 weight1 = 9;
			 weight2 = 0;
		} else if (waterleft < 35) {
			 weight1 = 8;
			 weight2 = 1;
		} else if (waterleft < 40) {
			 weight1 = 7;
			 weight2 = 2;
		} else if (waterleft < 45) {
			 weight1 = 6;
			 weight2 = 3;
		} else if (waterleft < 50) {
			 weight1 = 5;
			 weight2 = 4;
		} else if (waterleft < 55) {
			 weight1 = 4;
			 weight2 = 5;
		} else if (waterleft < 60) {
			 weight1 = 3;
			 weight2 = 6;
		} else if (waterleft < 65) {
			 weight1 = 2;
			 weight2 = 7;
		} else if (waterleft < 70) {
			 weight1 = 1;
			 weight2 = 8;
		} else {
			 weight1 = 0;
			 weight2 = 9;
		}
		// MATCH_PARENT for width and height, so the weight alone sets each mask's share.
		mask1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight1));
		// Both views get new LayoutParams on every refresh, so a broadcast redraw replaces the old
		// split instead of adding to it.
		mask2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight2));
	}

    private class MyBroadcastReciver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Expects an "action" string extra. Any value other than "finish" rereads the water
            // level through initUIView.
            if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {  
                String str = intent.getExtras().getString("action") ;  
                if (str.equals("finish")) {
                	CheckWaterActivity.this.finish();
                } else {
                	initUIView();
                }
            }  
        }     
    }

}
