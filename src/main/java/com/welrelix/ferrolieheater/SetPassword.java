/*
 * Screen for changing the device password. Both entries must match and be exactly four characters
 * long; then the value is passed to BtSend.sendModifyPsw with publicValues.myConnect and the
 * screen closes. A receiver registered in onCreate and unregistered in onDestroy closes the screen
 * whenever the app broadcast carries action "finish".
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welrelix.ferrolieheater.Connect.BtSend;
import com.welrelix.ferrolieheater.Connect.publicValues;

public class SetPassword extends Activity {
	MyBroadcastReciver packageReceiver;
	int id=0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepswac);
		final EditText mytext = (EditText) findViewById(R.id.et_dev);
		final EditText mytext1 = (EditText) findViewById(R.id.et_psw);
		Button back = (Button) findViewById(R.id.back);
		Button cancel = (Button) findViewById(R.id.cancel);
		// Error texts are read once here and captured by the click handler.
		final String setpassword_diff = getResources().getText(R.string.setpassword_diff).toString();
		final String setpassword_error = getResources().getText(R.string.setpassword_error).toString();
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newpassword=mytext.getText().toString();
				String newpassword1=mytext1.getText().toString();
				// The match is checked before the length, so two different entries show
				// setpassword_diff even when both have the wrong length.
				if(newpassword.equals(newpassword1))
				{
					if(newpassword.length()!=4)
					{

						Toast.makeText(SetPassword.this, setpassword_error, Toast.LENGTH_SHORT).show();
					}else{
						// Only a confirmed 4-character value reaches the device, and the screen
						// closes right after sending.
						BtSend.sendModifyPsw(publicValues.myConnect, newpassword);
						finish();
					}
				}else{

					Toast.makeText(SetPassword.this, setpassword_diff, Toast.LENGTH_SHORT).show();
				}
				
			}

		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		packageReceiver = new MyBroadcastReciver();
		registerReceiver(packageReceiver, intentFilter);
	}
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.wt.mideaeheater.broadcast")) {
				// Only an extra "action" equal to "finish" closes the screen; other broadcasts on
				// this action are ignored.
				if (intent.getExtras().getString("action")
						.equals("finish")) {
					finish();
				}
			}
		}
	}
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the receiver must be released before the
		// activity goes away.
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
}
