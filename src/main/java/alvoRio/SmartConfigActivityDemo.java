/*
 * Runs Wi-Fi smart configuration through the SmartConfigActivity base class and remembers router
 * passwords per SSID in SetupData. renderView sets a 30 * 1000 = 30000 timeout and the tip
 * strings, binds the layout, and then posts message 1 so that mHandler fills the password for the
 * shown SSID. Touching the generate button sets isSetting. onSuccess and onSingleConfigTimeout act
 * only while isSetting is true, and each clears it. A success saves the SSID and password, returns
 * RESULT_OK and closes the screen.
 */
package alvoRio;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lsd.smartconfig.lib.ConfigStatus;
import com.lsd.smartconfig.lib.SmartConfigActivity;
import com.welrelix.ferrolieheater.R;

import socket.helper.SetupData;

public class SmartConfigActivityDemo extends SmartConfigActivity {

	private Button cancelButton;
	private SmartConfigActivityDemo me=this;
	private TextView title_textView;
	private boolean isSetting=false;
	
	private SetupData mSetupData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void renderView(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SMART_CONFIG_TIMEOUT = 30 * 1000;
		TIP_CONFIGURING_DEVICE =me.getString(R.string.issetting);
		TIP_DEVICE_CONFIG_SUCCESS = me.getString(R.string.tip_device_config_success);
		TIP_WIFI_NOT_CONNECTED = me.getString(R.string.tip_wifi_not_connected);

		setContentView(R.layout.routersettinghf);
		isSetting=false;
		// These two buttons are built in code rather than taken from the layout and are hidden at
		// once. Only connectBtn2 is a visible button from routersettinghf.
		connectBtn1 = new Button(this);
		connectBtn3 = new Button(this);
		
		connectBtn1.setVisibility(View.GONE);
		connectBtn3.setVisibility(View.GONE);
		
		// smartConfig layout
		connectBtn2 = (Button) findViewById(R.id.wifi_generate_button);
		ssidEt = (TextView) findViewById(R.id.wifiSeting_name_editText);
		pwdEt = (EditText) findViewById(R.id.wifiSeting_pwd_editText);
		showPwd = (CheckBox) findViewById(R.id.wifiSeting_CheckBox);
		me.deviceCountMode=1;
		cancelButton=(Button)findViewById(R.id.wifi_cancel_button);
		// The RadioGroup is never added to the layout, and deviceCountMode is fixed at 1 just
		// above.
		deviceCountGroup=new RadioGroup(this);
		
		connectBtn2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch event sets the flag, including the first down event. Returning false
				// lets the button still handle the touch as usual.
				SmartConfigActivityDemo.this.isSetting=true;
				return false;
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SmartConfigActivityDemo.this.finish();
				
			}
		});
		// The prefill is posted instead of called directly, so it runs after renderView has
		// returned.
		mHandler.sendEmptyMessage(1);
	}
	
	// 读取已保存的当前路由密码并填入
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Sleeps 100 ms on the handler's thread before mSetupData is first assigned here.
				SystemClock.sleep(100);
				mSetupData = SetupData.getSetupData(SmartConfigActivityDemo.this);
				// Looks up the entry saved under the SSID text now shown, with "" as the second
				// argument.
				pwdEt.setText(mSetupData.read(ssidEt.getText().toString(), ""));
				break;
			}
		}
	};
	
	
	Dialog dialog;
	
	public void back(View view){
		this.finish();
	}
	
	//跳转
	private void toNext(){
		// Tells the caller that configuration succeeded.
		setResult(RESULT_OK);
		finish();
	}
	
	
	@Override
	protected void onSuccess(ConfigStatus configStatus) {
				
		// A success that arrives without a button touch is ignored.
		if (isSetting){
			mSetupData.save(ssidEt.getText().toString(), pwdEt.getText().toString());  //存路由和密码
			Toast.makeText(this, R.string.configsucess, 1000).show(); 
			isSetting=false;
			toNext();
		}
	}

	@Override
	protected void onSingleConfigTimeout() {
			if (isSetting){
				// The failure toast is skipped while the activity is finishing.
				if (!this.isFinishing()){			
					Toast.makeText(this, R.string.configfail, 1000).show();
				}
				isSetting=false;
			}		
			
	}
	 

}
