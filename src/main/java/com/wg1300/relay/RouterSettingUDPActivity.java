/*
 * Screen that sends the entered Wi-Fi network name and password to a device with the
 * FirstTimeConfig SmartConfig library, then waits for a UDP reply. onCreate fills in the SSID of
 * the current connection and picks the security type from the scan results. It also restores the
 * saved password when the SSID matches the last one used. Submit saves the fields, starts
 * transmitting and shows a progress dialog. It then starts SettingThread as a timer that closes
 * the dialog, and runs RecvTask to listen on UDP port 5001. Transmitting stops through handler on
 * each library event or listener result, and also on back, onStop and onDestroy.
 */
package com.wg1300.relay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.welrelix.ferrolieheater.ConnectActivity;
import com.welrelix.ferrolieheater.R;
import com.welrelix.ferrolieheater.guide.GuideViewDemoActivitywifi;
import com.wg1300.relay.utils.CC3XWifiManager;
import com.wg1300.relay.utils.CCX300Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

//发给路由器SSID和路由器密码

public class RouterSettingUDPActivity extends Activity implements
		View.OnClickListener, FirstTimeConfigListener,
		CompoundButton.OnCheckedChangeListener, TextWatcher {
	/**
	 * Id passed to showDialog in onResume and matched in onCreateDialog.
	 */
	private static final int NO_NETWORK_DIALOG_ID = 2;

	/**
	 * Progress dialog from showDownloadDialog; cancelling it sets threadend, and mHandler cancels
	 * it when SettingThread finishes.
	 */
	private AlertDialog prossDialog;

	private EditText edtname, edtpsw;

	private RecvTask recvTask;

	/**
	 * Static, so shared by every instance of the activity; the no-Wi-Fi dialog's show and dismiss
	 * listeners keep it in step with that dialog.
	 */
	static public boolean sIsNetworkAlertVisible = false;

	private Spinner spenc;

	private Button btnsubmit, back;

	/**
	 * The spinner position is the index into this array, so 0 means an open network; getType only
	 * ever yields 0, 1 or 3.
	 */
	private String[] typearr = { "NONE", "WEP", "WPA", "WPA2" };

	private ArrayAdapter<String> adapter;

	/**
	 * Index into typearr, set from the scan results in onCreate and from the spinner afterwards;
	 * getFirstTimeConfigInstance does not read it.
	 */
	private int type = 0;

	private static SharedPreferences sharedata;

	/**
	 * Restored from the "ferrolidata" preferences in onCreate; the password is put back only when
	 * the current SSID equals the saved name.
	 */
	private String lastname = "";
	private String lastrouterpassword = "";
	/**
	 * Cleared on each submit and set when the progress dialog is cancelled; SettingThread polls it
	 * to end its wait early.
	 */
	boolean threadend = false;
	String oldssid = "";

	/**
	 * Created on first use by getWiFiManagerInstance and reused afterwards.
	 */
	private CC3XWifiManager mCC3XWifiManager = null;

	/**
	 * Builds a new dialog around the progress1 layout and shows it at once; cancelling it (for
	 * example with the back key) makes SettingThread post its close message early.
	 */
	private void showDownloadDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress1, null);
		ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar1);
		builder.setView(v);
		prossDialog = builder.create();

		if (prossDialog.isShowing())
			prossDialog.cancel();
		prossDialog.show();
		prossDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				threadend = true;
			}
		});

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.routersettingnew);

		edtname = (EditText) findViewById(R.id.editname);
		edtpsw = (EditText) findViewById(R.id.editpsw);
		spenc = (Spinner) findViewById(R.id.spinner_encryption);
		btnsubmit = (Button) findViewById(R.id.btn_submit);
		mCheckBoxView = (CheckBox) findViewById(R.id.chk_showpsw);
		mCheckBoxView.setOnCheckedChangeListener(checkBox_Listener);

		// The same file and keys are written in getFirstTimeConfigInstance.
		sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE); 		
		lastname = sharedata.getString("lastname","");
		lastrouterpassword = sharedata.getString("lastrouterpassword","");

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> mWifiList = mWifiManager.getScanResults();
		mWifiInfo = mWifiManager.getConnectionInfo();
		// getSSID wraps a readable name in double quotes, so they are stripped to match
		// ScanResult.SSID; for example "HomeNet" in quotes becomes HomeNet.
		String ssid = mWifiInfo.getSSID().replaceAll("\"", "");
		oldssid =ssid;
		type = getType(mWifiList, ssid);
		edtname.setText(ssid);

		// SpDemo reads type, so getType has to run first; an open network (type 0) clears and
		// disables the password field.
		SpDemo();
		spenc.setSelection(type);
		// This runs after SpDemo, so a saved password is shown even when the field was just
		// disabled for an open network.
		if(ssid.equals(lastname))
		{
			edtpsw.setText(lastrouterpassword);
		}
		btnsubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectActivity.manualscan = 1;
				// Reset so that a dialog cancelled on an earlier attempt does not make this
				// attempt's SettingThread end at once.
				threadend = false;
				// When Wi-Fi is not connected, the click does nothing at all.
				if(checkNetwork("bUTTON"))
				{
					try
					{
						// A failed start shows the failure message and no dialog.
						sendPacketData();
						showDownloadDialog("");
						// SettingThread closes the dialog after at most about 45 s, while RecvTask
						// listens for the device's reply in the background.
						new SettingThread().start();
						recvTask = new RecvTask();
						recvTask.execute();
					}
					catch(Exception e)
					{
						Toast.makeText(RouterSettingUDPActivity.this, R.string.configfail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Transmitting is stopped before leaving; stopPacketData returns at once when
				// nothing is being sent.
				stopPacketData();
				finish();
			}
		});

		TextView tv_help = (TextView) findViewById(R.id.tv_help);
		tv_help.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RouterSettingUDPActivity.this,
						GuideViewDemoActivitywifi.class);
				startActivity(intent);
			}
		});

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		registerReceiver(broadcastReceiver, intentFilter);
	}



	/**
	 * Scans for the first result whose SSID equals the given name and maps its capabilities to a
	 * spinner index. The checks run in order, so WPA overrides WEP: "[WEP][ESS]" gives 1,
	 * "[WPA2-PSK-CCMP][ESS]" gives 3, and a string with neither gives 0.
	 */
	public int getType(List<ScanResult> mWifiList, String ssid) {
		int type = 0;
		String s = ssid.replace("\"", "");
		for (int i = 0; i < mWifiList.size(); i++) {
			if (s.equals(mWifiList.get(i).SSID)) {
				type = 0;
				String temp = mWifiList.get(i).capabilities;
				temp = temp.toUpperCase().replace("\"", "");
				if (temp.indexOf("WEP") >= 0) {
					type = 1;
				}
				if (temp.indexOf("WPA") >= 0) {
					type = 3;
				}
				if (temp.indexOf("WPA2") >= 0) {
					type = 3;
				}
				return type;
			}
		}
		// No matching network, or an empty scan list, defaults to index 3 (WPA2).
		return 3;

	}

	private void SpDemo() {
		// 为Spinner准备数据适配器
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typearr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spenc.setAdapter(adapter);
		spenc.setSelection(type);
		// Applies the same rule as the listener below before any user choice: an open network
		// clears and disables the password field.
		if(type == 0)
		{
			edtpsw.setText("");
			edtpsw.setEnabled(false);
		}
		else
		{
			edtpsw.setEnabled(true);
		}

		spenc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0)
				{
					edtpsw.setText("");
					edtpsw.setEnabled(false);
				}
				else
				{
					edtpsw.setEnabled(true);
				}
				// type tracks the user's choice; the position is the typearr index.
				type = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	public CC3XWifiManager getWiFiManagerInstance() {
		if (mCC3XWifiManager == null) {
			mCC3XWifiManager = new CC3XWifiManager(this);
		}
		return mCC3XWifiManager;
	}

	private void initData() {
		if (getWiFiManagerInstance().getCurrentSSID() != null
				&& getWiFiManagerInstance().getCurrentSSID().length() > 0) {
			edtname.setText(getWiFiManagerInstance().getCurrentSSID());
			edtname.setEnabled(false);
			edtname.setFocusable(false);
			edtname.setFocusableInTouchMode(false);

		}
	}

	/**
	 * Checks whether Wi-Fi is connected.
	 */
	private boolean checkNetwork(String source) {

			if (getWiFiManagerInstance().isWifiConnected()) {
				return true;
			}

		return false;
	}

	/**
	 * True from a successful config build until stopPacketData; it decides whether sendPacketData
	 * starts fresh or restarts.
	 */
	public boolean isCalled = false;

	/** Method to start/stop CC3000 SmartConfig mechanism. */
	private void sendPacketData() throws Exception {
		// A call while already transmitting stops and starts again with the current fields.
		if (isCalled == false) {
			isCalled = true;
			try {
				firstConfig = getFirstTimeConfigInstance(this);
			} catch (Exception e) {
				// Reset so that a failed build does not leave the flag set, and the next submit
				// builds again.
				isCalled = false;
				throw e;
			}
			// If this throws, isCalled stays true with firstConfig set, so the next call takes the
			// restart branch.
			firstConfig.transmitSettings();
		} else {
			// stopPacketData clears isCalled, so the recursive call takes the first branch and
			// builds a new config from the current fields; the recursion is one level deep.
			if (firstConfig != null) {
				stopPacketData();
				sendPacketData();
			}
		}
	}

	/**
	 * Can be called any number of times; the flag is cleared before stopTransmitting, so a stop
	 * that throws still lets the next submit start over.
	 */
	private void stopPacketData() {
		if (isCalled) {
			try {
				isCalled = false;

				firstConfig.stopTransmitting();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private FirstTimeConfig firstConfig = null;

	/**
	 * Saves the entered SSID and password and creates a FirstTimeConfig for them.
	 */
	private FirstTimeConfig getFirstTimeConfigInstance(
			FirstTimeConfigListener apiListener) throws Exception {
		// Both fields are trimmed, and the trimmed values are saved, so leading or trailing spaces
		// are never sent or stored.
		String ssidFieldTxt = edtname.getText().toString().trim();
		String passwdText = edtpsw.getText().toString().trim();

		// This local editor hides the static sharedata field; the values are committed before
		// FirstTimeConfig is built, so they are saved even if that constructor throws.
		SharedPreferences.Editor sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE).edit(); 
		sharedata.putString("lastname", ssidFieldTxt);
		sharedata.putString("lastrouterpassword", passwdText);
		sharedata.commit();
		// The listener passed here receives the library's FTC_* events in onFirstTimeConfigEvent.
		return new FirstTimeConfig(apiListener, passwdText, null,
					getWiFiManagerInstance().getGatewayIpAddress(), ssidFieldTxt,
					"Bullet");
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!CCX300Utils.isScreenXLarge(getApplicationContext())) {

		}
	}

	@Override
	public void onFirstTimeConfigEvent(
			final FirstTimeConfigListener.FtcEvent event, final Exception error) {
		// When error is null the call throws a NullPointerException, which the empty catch
		// absorbs.
		try {
			error.printStackTrace();
		} catch (Exception e) {
		}
		// Maps success, error and timeout to codes 6, 7 and 8; handler runs them on the main
		// thread, where each one ends in stopPacketData.
		switch (event) {
		case FTC_SUCCESS: {
			handler.sendEmptyMessage(6);
			
			break;
			}
		case FTC_ERROR: {
			handler.sendEmptyMessage(7);
			break;
			}
		case FTC_TIMEOUT: {
			handler.sendEmptyMessage(8);
			break;
			}

		}
	}

	/**
	 * Every message ends transmitting; code 6 calls stopPacketData twice, and the second call
	 * returns at once because isCalled is already false.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				stopPacketData();
				break;
			}
			stopPacketData();

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (!sIsNetworkAlertVisible) {
			// isNetworkConnecting turns true once the receiver sees a CONNECTED state, and after
			// that this dialog is no longer offered.
			if ((!isNetworkConnecting) && (!getWiFiManagerInstance().isWifiConnected())) 
			{	
				showDialog(NO_NETWORK_DIALOG_ID);
			}
			sIsNetworkAlertVisible = false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the no-Wi-Fi dialog is built here; any other id returns null.
		if (id != NO_NETWORK_DIALOG_ID)
			return null;
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.noWifi)
		.setMessage(R.string.noWifi2)
		.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the system Wi-Fi settings so the user can connect; cancel just dismisses.
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		// True from show to dismiss, so onResume does not offer the dialog again while it is up.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				sIsNetworkAlertVisible = true;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				sIsNetworkAlertVisible = false;
			}
		});
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops transmitting whenever the screen is no longer visible.
		stopPacketData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		isKeyChecked = isChecked;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public static int IPToInt(String ipAddress)
	{
		String[] ipqi_ary =ipAddress.split("\\.");

		int ip0 = new Integer(ipqi_ary[0]).intValue();

		int ip1 = new Integer(ipqi_ary[1]).intValue();

		int ip2 = new Integer(ipqi_ary[2]).intValue();

		int ip3 = new Integer(ipqi_ary[3]).intValue();
		return ip0 * 256 * 256 * 256 + ip1 * 256 * 256 + ip2 * 256 + ip3;

	}

	/**
	 * Runs on RecvTask's background thread. It waits 15 s, then up to 23 s for one datagram on
	 * port 5001. It posts 6 to handler and returns 1 when the first three bytes match the expected
	 * header; otherwise it posts 8 and returns 0.
	 */
	int CheckConfigSuccessful()
	{
		int nRet=0;		
		try
		{			
			// The socket is bound before the sleep, so a reply that arrives during the 15 s wait
			// is held by the socket and not lost; if the port is taken, the exception leads to
			// code 8.
			udpSocket = new DatagramSocket(5001);

			Thread.sleep(15000);

			byte recbuf[] = new byte[20];			
			DatagramPacket recPack = new DatagramPacket(recbuf,recbuf.length);

			// The timeout ends the attempt with a SocketTimeoutException caught below, about 38 s
			// after the start.
			udpSocket.setSoTimeout(23*1000);
			udpSocket.receive(recPack);
			byte[] buf = recPack.getData();
			udpSocket.close();
			// Only the first 20 bytes of a datagram are kept; a shorter packet leaves the rest of
			// recbuf as zeros.
			if((buf!=null)&&(buf[0]==(byte)0x50)&&(buf[1]==(byte)0xEB)&&(buf[2]==(byte)0xA5))
			{
				String wanip = buf[3] + "." + buf[4]+ "." + buf[5]+ "." +buf[6];
				handler.sendEmptyMessage(6);
				return 1;
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		// Closes the socket on the timeout and exception paths; after a non-matching packet it was
		// already closed above.
		if (udpSocket != null)
			udpSocket.close();
		handler.sendEmptyMessage(8);
		return nRet;				
	}

	/**
	 * Timer for the progress dialog: it polls threadend every 500 ms for 50 rounds (25 s), then
	 * sleeps 20 s more. Either way it posts what=1 to mHandler, which closes the dialog; threadend
	 * is only checked during the first 25 s.
	 */
	public class SettingThread extends Thread
	{
		public void run()
		{
			try 
			{
				for(int i=0;i<50;i++){
					if(threadend)
					{
						Message msg = mHandler.obtainMessage();
						msg.obj="";
						msg.what = 1;
						//sending message result to main thread.
						mHandler.sendMessage(msg);
						return;
					}
					Thread.sleep(500);
				}
				Thread.sleep(20000);
				Message msg = mHandler.obtainMessage();
				msg.obj="";
				msg.what = 1;
				//sending message result to main thread.
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


		}
	}

	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1:
				// Cancelling also fires the dialog's cancel listener, which sets threadend.
				if(prossDialog!=null&&prossDialog.isShowing())
					prossDialog.cancel();
				break;
			}
		}
	};

	/**
	 * Runs CheckConfigSuccessful off the main thread; the outcome reaches the activity only
	 * through handler, so the returned value is always null.
	 */
	private class RecvTask extends AsyncTask<String, Integer, byte[]> {

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected byte[] doInBackground(String... params)
		{
			CheckConfigSuccessful();

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result)
		{

		}

		@Override
		protected void onCancelled()
		{

		}
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
			{
				// On disconnect the SSID field is emptied, but it stays locked if a CONNECTED
				// state locked it before.
				boolean connected = intent.getBooleanExtra("connected", false);
				if (!connected)
				{
					if (!sIsNetworkAlertVisible)
						getWiFiManagerInstance().isWifiConnected();
					edtname.setText("");	
				}
			}
			if (action.equals("android.net.wifi.STATE_CHANGE"))
			{
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				networkInfo.getType();
				NetworkInfo.DetailedState dsNetwork = networkInfo.getDetailedState();
				// isNetworkConnecting is never cleared here, so once it is set, onResume stops
				// offering the no-Wi-Fi dialog for this instance.
				if (dsNetwork == NetworkInfo.DetailedState.CONNECTED)
				{
					isNetworkConnecting = true;
					WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
					WifiInfo  wifiInfo = myWifiManager.getConnectionInfo(); 
					// Fills in the network now connected and locks the field so the sent SSID
					// cannot be edited.
					edtname.setText(CC3XWifiManager.removeSSIDQuotes(wifiInfo.getSSID()));
					edtname.setEnabled(false);
					edtname.setFocusable(false);
					edtname.setFocusableInTouchMode(false);
				}
			}

		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopPacketData();

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	private boolean isKeyChecked = false;
	int textCount = 0;
	/**
	 * Kept as a field so that CheckConfigSuccessful can close it on both the success and failure
	 * paths.
	 */
	public DatagramSocket udpSocket = null;
	public boolean isNetworkConnecting = false;
	///////////////////////////////////////////////
	/// variable for showing password
	///////////////////////////////////////////////
	CheckBox mCheckBoxView;
	WifiManager mWifiManager;
	WifiInfo mWifiInfo;
	WifiConfiguration wcg;
	int wcgID;

	/**
	 * Toggles whether the password is visible, based on the checkbox state read at call time.
	 */
	private CompoundButton.OnCheckedChangeListener checkBox_Listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Editable etable;
			if(mCheckBoxView.isChecked())
			{
				edtpsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				etable=edtpsw.getText();
				// The cursor is moved to the end of the text after each input type change, so the
				// user continues typing after the last character.
				Selection.setSelection(etable, etable.length());  
			}
			else
			{
				edtpsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etable=edtpsw.getText();
				Selection.setSelection(etable, etable.length());  
			}
		}
	};
}
