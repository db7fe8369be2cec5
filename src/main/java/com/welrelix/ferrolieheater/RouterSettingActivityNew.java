/*
 * Collects a network name, security type and password, packs them into one SSID string, and sends
 * it out by repeatedly adding, enabling and removing a hidden open Wi-Fi network with that SSID.
 * The submit handler checks the input, saves it to the ferrolidata preferences, shows a progress
 * dialog and starts SettingThread. The thread calls SettingPassword ten times, 200 ms apart, then
 * posts message 1 to mHandler, which closes the dialog on the main thread. Cancelling the dialog
 * sets threadend, which the thread checks every round so it can stop early. SettingPassword, the
 * thread and ResetWiFi share wcg and wcgID, so each removal targets the network that was added
 * last.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrelix.ferrolieheater.zhendong.TipHelper;

import java.util.List;

public class RouterSettingActivityNew extends Activity {
	/**
	 * The index in this array is the type digit written into the packed SSID: 0 NONE, 1 WEP, 2
	 * WPA, 3 WPA2.
	 */
	private String[] typearr = { "NONE", "WEP", "WPA", "WPA2" };
	private ArrayAdapter<String> adapter;// 适配器
	private Spinner spenc;// 下拉框
	private EditText edtname;
	private EditText edtpsw;
	private Button btnsubmit;
	private Button back;
	/**
	 * The current security type, taken from the spinner position by the selection listener in
	 * SpDemo.
	 */
	private int type = 0;
	private AlertDialog prossDialog;
	private static SharedPreferences sharedata;
	private String lastname = "";
	private String lastrouterpassword = "";
	private int lasttype = 3;
	/**
	 * Stop flag for SettingThread: the main thread sets it on dialog cancel and in onDestroy, the
	 * worker reads it at the start of each round, and every submit clears it again.
	 */
	boolean threadend = false;
	CheckBox mCheckBoxView;
	/**
	 * Set to 1 by the first submit, so that onDestroy removes the added network and restarts Wi-Fi
	 * only when something was actually sent.
	 */
	private int ischanged=0;
	WifiInfo mWifiInfo;
	WifiManager mWifiManager;
	/**
	 * wcg is the last configuration built by SettingPassword, and wcgID is the id addNetwork
	 * returned for it; the thread and ResetWiFi remove networks by this id.
	 */
	WifiConfiguration wcg;
	int wcgID;

	/**
	 * Cancelling this dialog with the back key sets threadend, so the running SettingThread stops
	 * at its next round. The dialog is stored in prossDialog so that mHandler can close it when
	 * the thread finishes.
	 */
	private void showDownloadDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress1, null);
		ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		builder.setView(v);
		prossDialog = builder.create();
		if (prossDialog.isShowing()) {
			prossDialog.cancel();
		}
		prossDialog.show();

		prossDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				threadend = true;
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routersetting);
		// Loads the values saved by the last submit, with empty strings and type 3 as defaults.
		sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE);
		lastname = sharedata.getString("lastname", "");
		lastrouterpassword = sharedata.getString("lastrouterpassword", "");
		lasttype = sharedata.getInt("lasttype", 3);
		initControls();
	}

	private CompoundButton.OnCheckedChangeListener checkBox_Listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Switches the password field between masked and visible text, then moves the cursor
			// to the end so typing continues after the existing characters.
			if (mCheckBoxView.isChecked()) {
				edtpsw.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

				Editable etable = edtpsw.getText();
				Selection.setSelection(etable, etable.length());
			} else {
				edtpsw.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);

				Editable etable = edtpsw.getText();
				Selection.setSelection(etable, etable.length());
			}
		}

	};

	private void initControls() {// 初始化各个控件
		edtname = (EditText) findViewById(R.id.editname);
		edtpsw = (EditText) findViewById(R.id.editpsw);
		spenc = (Spinner) findViewById(R.id.spinner_encryption);
		btnsubmit = (Button) findViewById(R.id.btn_submit);
		mCheckBoxView = (CheckBox) findViewById(R.id.chk_showpsw);
		mCheckBoxView.setOnCheckedChangeListener(checkBox_Listener);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
		// getSSID returns the name wrapped in double quotes, so the quotes are stripped before the
		// current network's name fills the field.
		String ssid = mWifiInfo.getSSID().replaceAll("\"", "");
		edtname.setText(ssid);

		SpDemo();
		// Set after SpDemo has installed the adapter and listener, so WPA2 is selected by default
		// and type becomes 3 once the listener reports it.
		spenc.setSelection(3);// 设置默认下的选中项
		btnsubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ischanged=1;
				threadend = false;
				TipHelper.Vibrate(RouterSettingActivityNew.this, 100);
				String SSID = "TTT";
				// 获取到用户输入的用户名和密码
				String name = edtname.getText().toString();

				int lenth = name.length();
				// The name must be 1 to 15 characters, so its length always fits in one hex digit:
				// 12 gives "C".
				if ((lenth < 1) || (lenth > 15)) {
					Toast.makeText(RouterSettingActivityNew.this,
							"The name length is out of range(1~15bytes)", 1000)
							.show();
					return;
				}

				String lenString = String.format("%X", lenth);

				String psw = edtpsw.getText().toString();
				if (type == 0) {
					psw = "";
				} else if (type == 1) {
					if (psw.length() != 5) {
						Toast.makeText(RouterSettingActivityNew.this,
								"The password length is out of range(5bytes) on WEP mode",
								1000).show();
						return;
					}
					// For WEP, the 5-character key is sent as 10 lowercase hex digits, two per
					// byte of its default-charset encoding: "abcde" becomes "6162636465".
					byte[] data = psw.getBytes();
					psw = "";
					for (int i = 0; i < data.length; i++) {
						psw += String.format("%02x", data[i]);
					}

				} else {
					// WPA and WPA2 need a non-empty password, and the name and password together
					// may not exceed 27 characters.
					if (psw.length() < 1) {
						Toast.makeText(RouterSettingActivityNew.this,
								"The password length is out of range(1 ~ 27bytes)",
								1000).show();
						return;
					}
					if ((name.length() + psw.length()) > 27) {
						Toast.makeText(
								RouterSettingActivityNew.this,
								"The the sum of name length and password length is out of range(2~27bytes)!",
								1000).show();
						return;
					}
				}
				// The packed SSID is "TTT", one hex digit for the name length, the name, the type
				// digit, then the password: name "home", type 2 and password "abc" give
				// "TTT4home2abc".
				SSID = SSID + lenString + name + type + psw;
				SharedPreferences.Editor sharedata = getSharedPreferences(
						"ferrolidata", Activity.MODE_PRIVATE).edit();
				lastname = name;
				// For WEP, the saved password is the hex form, not the text the user typed.
				lastrouterpassword = psw;
				lasttype = type;
				sharedata.putString("lastname", lastname);
				sharedata.putString("lastrouterpassword", lastrouterpassword);
				sharedata.putInt("lasttype", lasttype);
				sharedata.commit();
				showDownloadDialog("");
				new SettingThread(SSID).start();
			}

		});
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TipHelper.Vibrate(RouterSettingActivityNew.this, 100);
				finish();
			}
		});

	}

	/**
	 * Registers a hidden network with the packed SSID and no key management, then connects to it.
	 * An existing configuration with the same quoted SSID is reused after all its allowed sets are
	 * cleared; otherwise a new one is built. The id returned by addNetwork is kept in wcgID for
	 * later removal, and enableNetwork with true disables the other networks.
	 */
	private void SettingPassword(String SSID) {

		String ssid = "\"" + SSID + "\"";
		wcg = IsExsits(ssid);
		if (wcg == null) {
			wcg = new WifiConfiguration();
		}

		wcg.allowedAuthAlgorithms.clear();
		wcg.allowedGroupCiphers.clear();
		wcg.allowedKeyManagement.clear();
		wcg.allowedPairwiseCiphers.clear();
		wcg.allowedProtocols.clear();

		wcg.SSID = "\"" + SSID + "\"";

		wcg.hiddenSSID = true;
		wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		WifiManager mWifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		int wcgID = mWifiInfo.getNetworkId();
		wcgID = mWifiManager.addNetwork(wcg);
		this.wcgID = wcgID;
		mWifiManager.enableNetwork(wcgID, true);
	}

	/**
	 * Each of the ten rounds adds and enables the network, pauses 200 ms and removes it, about two
	 * seconds in all. It then posts what=1 so mHandler closes the dialog. If threadend is seen at
	 * the start of a round, it removes wcgID and posts the same message at once. An interrupt
	 * during the sleep ends the thread without posting.
	 */
	public class SettingThread extends Thread {
		private String SSID;

		SettingThread(String SSID) {
			this.SSID = SSID;
		}

		public void run() {
			try {
				for (int i = 0; i < 10; i++) {
					if (threadend) {
						mWifiManager.removeNetwork(wcgID);
						Message msg = mHandler.obtainMessage();
						msg.obj = "";
						msg.what = 1;
						mHandler.sendMessage(msg);
						return;
					}
					SettingPassword(SSID);
					Thread.sleep(200);
					mWifiManager.removeNetwork(wcgID);
				}
				
				Message msg = mHandler.obtainMessage();
				msg.obj = "";
				msg.what = 1;
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first configured network whose SSID exactly equals the argument, which callers
	 * pass quoted, the form stored in configurations. Returns null when getConfiguredNetworks
	 * gives null or nothing matches.
	 */
	private WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		if (existingConfigs == null) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (SSID.equals(existingConfig.SSID)) {
				return existingConfig;
			}
		}
		return null;

	}

	/**
	 * Field initializers run while the activity is built on the main thread, so this handler uses
	 * the main looper and the dialog is closed on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			 switch(msg.what){
			    case 1 :
			    	if (prossDialog != null && prossDialog.isShowing()) {
			    		prossDialog.cancel();
					}
			    break;

			  }
			
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		threadend = true;
		// Only after a submit: removes the last added network, then switches Wi-Fi off and on.
		if(ischanged==1){
			ResetWiFi();
		}
		
	}

	/**
	 * Binds typearr to the spinner. Position 0 (NONE) clears and disables the password field, and
	 * every other position enables it; each selection also updates type.
	 */
	private void SpDemo() {

		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typearr);

		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		spenc.setAdapter(adapter);

		spenc.setSelection(type);
		if (type == 0) {
			edtpsw.setText("");
			edtpsw.setEnabled(false);
		} else {
			edtpsw.setEnabled(true);
		}
		// 添加事件Spinner事件监听
		spenc.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					edtpsw.setText("");
					edtpsw.setEnabled(false);
				} else {
					edtpsw.setEnabled(true);
				}
				type = position;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	
	private void ResetWiFi(){
		WifiManager wifiManager = (WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE);
		wifiManager.removeNetwork(wcgID);
		wifiManager.setWifiEnabled(false);  
		 wifiManager.setWifiEnabled(true); 
	}
	
	private WifiConfiguration CreateWifiInfo(String SSID)
	{
		WifiConfiguration config = new WifiConfiguration(); 
        config.allowedAuthAlgorithms.clear();  
        config.allowedGroupCiphers.clear();  
        config.allowedKeyManagement.clear();  
        config.allowedPairwiseCiphers.clear();  
        config.allowedProtocols.clear();  
        config.SSID = "\"" + SSID + "\"";  
          
        wcg.hiddenSSID = true;  
        wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);  
      
        WifiManager mWifiManager = (WifiManager) this  
         .getSystemService(Context.WIFI_SERVICE);  
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();  
        int wcgID = mWifiInfo.getNetworkId();  
      
        wcgID = mWifiManager.addNetwork(wcg);  
        mWifiManager.enableNetwork(wcgID, true);  
        return config;        
	}
	
}
