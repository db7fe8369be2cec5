/*
 * Lets the user choose a device found by a timed search run through ClientService and returns its
 * IP and type to the calling activity. A search shows a progress dialog that cannot be dismissed,
 * hides the scan button and starts two threads. One runs ClientService.findfortype() with
 * mHandler1 and then posts message 1; the other waits up to eight seconds before stopping the
 * search. Results sit in ClientService.findServerlist as maps holding "ip" and "type", which
 * message 1 turns into rows. Message 2 ends the search and leaves the choice to the user, and
 * message 6 is turned into a broadcast that the receiver here answers.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welrelix.ferrolieheater.Connect.publicValues;

import java.util.List;
import java.util.Map;

import socket.service.ClientService;

public class DeviceListUDPActivity1 extends Activity {
	private static final boolean D = true;
	private static final String TAG = "DeviceListActivity";
	// 设备名称和MAC地址
	private List<String> items = null;
	/**
	 * Set by message 1 to ClientService.findServerlist itself; each map needs a String under "ip"
	 * and an Integer under "type", and its order matches the rows.
	 */
	private List<Map<String, Object>> list = null;
	private static SharedPreferences sharedatapsw;
	private String psw = "";
	private int remeber;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_TYPE = "device_type";
	// 成员字段
	// 所有设备的返回值
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	// 新设备的返回值
	private ListView newDevicesListView;

	Button scanButton;
	/**
	 * False while a search runs; only message 2 sets it, so taps during scanning only show a
	 * toast.
	 */
	private boolean itemclickenable = false;
	/**
	 * Stops showDownloadDialog from stacking dialogs; only message 2 clears it, when it closes the
	 * dialog.
	 */
	private boolean prossdialog_isshowing = false;
	private BroadcastReceiver packageReceiver = new MyBroadcastReciver();
	// 对下列的设备进行 点击事件
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (!itemclickenable) {
				Toast.makeText(DeviceListUDPActivity1.this,
						R.string.scanning, Toast.LENGTH_LONG).show();
				return;
			}
			publicValues.myConnect.StopFind();

			// Indexing by position works because the rows were built from this same list in order;
			// unboxing "type" throws if the value is null.
			String ip = (String) list.get(position).get("ip");
			int type = (Integer) list.get(position).get("type");

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, ip);
			intent.putExtra(EXTRA_DEVICE_TYPE, type);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	
	private AlertDialog prossDialog;

	private void showDownloadDialog(String title) {
		if (!prossdialog_isshowing) {
			prossdialog_isshowing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			// 给下载对话框增加进度条
			final LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.progress1, null);
			ProgressBar mProgressBar = (ProgressBar) v
					.findViewById(R.id.progressBar1);
			builder.setView(v);
			// Consuming Search and Back keeps the dialog up until message 2 cancels it.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
					//屏蔽搜索键和返回键
					if ( keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}

				}

			});
			prossDialog = builder.create();
			if (!prossDialog.isShowing()) {
				Window window = prossDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.alpha = 1.0f;
				window.setAttributes(lp);
				prossDialog.setCanceledOnTouchOutside(false);
				prossDialog.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// // 设置布局
		setContentView(R.layout.device_list_search);
		// 如果用户按后退键，确保结果当前处于取消状态。
		setResult(Activity.RESULT_CANCELED);

		sharedatapsw = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE);
		psw = sharedatapsw.getString("psw", "");
		remeber = sharedatapsw.getInt("remeber", 0);

		publicValues.devliston = 1;

		// 初始化按钮准备扫描设备
		scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties the rows and the shared result list so old devices cannot reappear on
				// the next message 1.
				mNewDevicesArrayAdapter.clear();
				if (ClientService.findServerlist != null)
					ClientService.findServerlist.clear();
				newDevicesListView.setAdapter(mNewDevicesArrayAdapter);

				doDiscovery();
				findServer();
			}
		});

		Button btn_cancel = (Button) findViewById(R.id.cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 初始化 新设备
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		Intent mIntent = this.getIntent();
		Bundle mBundle = mIntent.getExtras();

		// doDiscovery must come first: with Wi-Fi off, findServer posts message 2 at once, and
		// that message closes the dialog doDiscovery opened.
		doDiscovery();
		findServer();
		
		// Registered here and unregistered in onDestroy; "scanend" ends the search early and
		// "finded" refreshes the rows.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wt.mideaeheater.broadcast");
		this.registerReceiver(packageReceiver, intentFilter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			publicValues.devliston = 0;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		publicValues.devliston = 0;
		unregisterReceiver(packageReceiver);
		// Stops any search still running, whichever way the activity closed.
		publicValues.myConnect.StopFind();
	}

	private void doDiscovery() {
		if (D)
			Log.d(TAG, "doDiscovery()");
		showDownloadDialog(getResources().getString(
				R.string.scanning));
		// A hidden button means a search is running; the timer thread stops waiting once it is
		// visible again.
		scanButton.setVisibility(View.GONE);
		itemclickenable = false;
	}

	/**
	 * Returns false when Wi-Fi is off and true once both search threads are started.
	 */
	public boolean findServer() {
		// Without Wi-Fi no search threads start: message 2 ends the search at once.
		boolean wifiNotConnected = !publicValues.myConnect.
				isWifiConnected(this);
		if (wifiNotConnected) {
			Toast.makeText(this, R.string.noWifi, Toast.LENGTH_LONG).show();
			mHandler1.sendEmptyMessage(2);
			return false;
		}
		// 8000 ms gives 80 sleeps of 100 ms before the search is stopped and messages 1 and 2 are
		// posted.
		new myDelayThread(8000).start();
		new myfindServerThread().start();
		return true;
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( action.equals("com.wt.mideaeheater.broadcast") ){
				Bundle bundle = intent.getExtras();
				String str = bundle.getString("action");
				if ( str.equals("scanend") ){
					// 10 / 100 is 0 in integer division, so the timer does not wait and ends the
					// search right away.
					new myDelayThread(10).start();
				} else if ( str.equals("finded") ) {
					Message msg = mHandler1.obtainMessage();
					msg.obj = "";
					msg.what = 1;
					mHandler1.sendMessage(msg);
				}
			}
		}
	}
	
	
	/**
	 * Sleeps time / 100 steps of 100 ms, returning without posting anything if the scan button
	 * turns visible, which means message 2 already ran; otherwise it stops the search and posts
	 * messages 1 and 2.
	 */
	class myDelayThread extends Thread
	{
		private int time = 0;
		myDelayThread(int time)
		{
			this.time = time;
		}
		
		@Override
		public void run() 
		{
			try {
				for ( int i = 0; i < time/100; i++ ) {
					Thread.sleep(100);
					if ( scanButton.getVisibility() == View.VISIBLE ){
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			publicValues.myConnect.StopFind();
			
			// Message 1 is queued ahead of message 2, so the rows hold the final results before
			// the list is opened for clicks.
			Message msg = mHandler1.obtainMessage();
			msg.obj = "";
			msg.what = 1;
			mHandler1.sendMessage(msg);

			msg = mHandler1.obtainMessage();
			msg.obj = "";
			msg.what = 2;
			mHandler1.sendMessage(msg);
		}
	}


	class myfindServerThread extends Thread {
		public myfindServerThread() {
		}

		@Override
		public void run() {
			boolean Wificonnected = publicValues.myConnect.
					isWifiConnected(DeviceListUDPActivity1.this);
			if (Wificonnected) {
				// ClientService is given mHandler1, the same handler that handles message 6 below;
				// message 1 afterwards shows whatever was collected.
				new ClientService(DeviceListUDPActivity1.this, mHandler1).findfortype();
				Message msg = mHandler1.obtainMessage();
				msg.obj = "";
				msg.what = 1;
				mHandler1.sendMessage(msg);
			}
		}
	}

	// 消息传递
	private Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 6:
					// arg1 equal to 1 sends "scanend" and any other value sends "finded", the two
					// strings MyBroadcastReciver reacts to.
					ConnectActivity.SendBroadcast(DeviceListUDPActivity1.this, msg.arg1 == 1 ? "scanend" : "finded");
					break;
				case 1: {//主线程获取设备
					String str = (String)msg.obj;
					// A null or empty list skips the rebuild, leaving the old rows in place.
					list = ClientService.findServerlist;
					if (list != null && list.size()>= 1) {
						mNewDevicesArrayAdapter.clear();
						for ( int i = 0; i < list.size(); i++ ) {
							// Label by type: 1 uses the heater string, while 2, 3 and any other
							// type get an empty label, so those rows show only the IP.
							int type = (Integer)list.get(i).get("type");
							String temp = "";
							if ( type == 1 )
								temp = getResources().getString(R.string.heater);
							else if ( type == 2 )
								temp = "";
							else if ( type == 3 )
								temp = "";
							mNewDevicesArrayAdapter.add(temp+list.get(i).get("ip"));
						}
						mNewDevicesArrayAdapter.notifyDataSetChanged();
						newDevicesListView.invalidateViews();
					}
				}
				break;
				case 2://查找时间完毕
				{
					// Enables clicks even for a single result and closes the dialog, resetting its
					// flag for the next scan. It then shows the scan button, which makes any timer
					// still waiting return.
					itemclickenable = true;
					
					if (prossDialog != null && prossDialog.isShowing()) {
						prossDialog.cancel();
						prossdialog_isshowing = false;
					}

					scanButton.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
}
