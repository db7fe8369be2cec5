/*
 * Runs the launch screen that finds and connects to a heater over WiFi. It restores the last
 * device address, password and type from preferences, then connects automatically, from a scanned
 * device list, from a typed address, or after router setup. Each attempt runs on a worker thread
 * that calls the shared publicValues.myConnect and then watches the volatile connectfinish flag as
 * a timeout. Results come back as messages to mHandler on the UI thread, which drives retries
 * through auto_connect_times and manualscan, opens MainActivity once a device answers, and relays
 * state to other screens as broadcasts.
 */
package com.welrelix.ferrolieheater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrelix.ferrolieheater.Connect.ProssData;
import com.welrelix.ferrolieheater.Connect.WifiConnect;
import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.Eheater.EheaterHelper;
import com.welrelix.ferrolieheater.guide.GuideViewDemoActivity;
import com.welrelix.ferrolieheater.guide.GuideViewDemoActivityhelp;

import alvoRio.SmartConfigActivityDemo;

/**
 * 连接界面：自动重连、扫描连接、手动连接及路由配置
 */
public class ConnectActivity extends Activity{
	/**
	 * Request code for the first-run guide, handled in onActivityResult.
	 */
	private static final int GUIDE_BACK = 100;
	/**
	 * Last device address, type and password are static and shared with other screens. onCreate
	 * replaces their initial values with stored ones. manualLink, inputPassword and the
	 * device-list result overwrite them.
	 */
	public static String lastip="";
	public static int lastdevtype=0;
	public static String lastpassword="1999";
	/**
	 * 1 marks the current attempt as started by the user. Handler cases 4 and 5 then skip
	 * automatic retries and reset it to 0.
	 */
	public static int manualscan=0;
	private static  SharedPreferences sharedata; 
	/**
	 * Ensures MainActivity is launched at most once. It is cleared when MainActivity returns under
	 * request code 1, and the screen-on receiver reads it.
	 */
	public static boolean is_mainactivity_isshowing=false;
	ProssData myProssData;
	private TextView tv_curDev;
	private AlertDialog prossDialog;
	boolean ifsend=true;
	private String lastmanualip="";
	private String curpassword="";
	/**
	 * A stored password is reused without prompting only when its byte length equals this value,
	 * for example "1234" with 4 bytes.
	 */
	private int pswlenth=4;
	/**
	 * Remaining automatic reconnect attempts, where -1 means none. Handler case 5 sets it to 23
	 * and case 4 counts it down.
	 */
	private int auto_connect_times=-1;

	/**
	 * Volatile because the UI-thread handler sets it true while connect threads poll it. True ends
	 * a thread's timeout loop before that thread disconnects.
	 */
	private volatile boolean connectfinish=true;
	/**
	 * Stays 0 until the guide returns OK with WiFi up. While it is 0, InitClient skips the
	 * automatic reconnect.
	 */
	int is1stTime=0;
	/**
	 * Guards showDownloadDialog so only one progress dialog is built. Every place that cancels the
	 * dialog clears it again.
	 */
	private boolean prossdialog_isshowing=false;

	/**
	 * All broadcasts use one fixed action and carry their meaning in the "action" extra. This
	 * class sends "updata", "finish", "scanend" and "finded".
	 */
	public static void SendBroadcast(Context ctx,String action){
		 final Intent intent=new Intent();
		 intent.setAction("com.wt.mideaeheater.broadcast");  //action与接收器相同  
		 intent.putExtra("action", action);   
		 ctx.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firstpage);
		publicValues.myEheaterHelper=new EheaterHelper(this);
		// ProssData gets mHandler, so decoded device data is reported back into the same handler
		// that created it.
		myProssData =new ProssData(mHandler,this);
		tv_curDev=(TextView)findViewById(R.id.tv_curDev);
		// Every read and write in this class uses the "ferrolidata" file.
		sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE);
		 lastip=sharedata.getString("lastip", "");
	     lastmanualip=sharedata.getString("lastmanualip", "");
	     lastpassword=sharedata.getString("lastpassword", "");
	     lastdevtype=sharedata.getInt("lastdevtype", 0);
	     	is1stTime=sharedata.getInt("is1stTime", 0);
		 
		// On the first run the guide opens for a result. Its GUIDE_BACK branch then continues to
		// router setup instead of an automatic reconnect.
		if (is1stTime==0){
			
			Intent intent = new Intent(ConnectActivity.this,GuideViewDemoActivity.class);
			startActivityForResult(intent,GUIDE_BACK);
		}
		Log.d("send","lastpsw loaded");
		// Must run before the buttons are usable: their handlers call publicValues.myConnect,
		// which InitClient creates.
		InitClient();
		
		TextView tv_help=(TextView)findViewById(R.id.tv_help);
		tv_help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConnectActivity.this,GuideViewDemoActivityhelp.class);
				startActivity(intent);
			}
		});
		
		Button btn_connect=(Button)findViewById(R.id.btn_connect);                           
		btn_connect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CheckWifiStatus()==true){
						{
							manualscan=1;
						auto_connect_times=-1;
						// A stored 4-byte password connects straight away. Any other length,
						// including an empty stored value, opens the password prompt for lastip.
						if(lastpassword.getBytes().length==pswlenth){
							curpassword=lastpassword;
								showDownloadDialog(getResources().getString(R.string.isconnect));
				    	        new ConnectThreadwithPSW(lastip,curpassword).start();
						      

						}else inputPassword(lastip);
				}
				}
			}
		});
		Button btn_routerset=(Button)findViewById(R.id.btn_routerset);                           
		btn_routerset.setOnClickListener(new OnClickListener() {
			@Override                                                         
			public void onClick(View v) {
				if (CheckWifiStatus()==true){
					
							Intent serverIntent = new Intent(ConnectActivity.this, SmartConfigActivityDemo.class);
							startActivityForResult(serverIntent, publicValues.REQUEST_ROUTER_SETTING);
					
				}
			}
		});
		Button btn_scan =(Button)findViewById(R.id.btn_scan);        
		btn_scan.setOnClickListener(new OnClickListener()   {   
			@Override
			public void onClick(View v) { 
				if (CheckWifiStatus()==true){
					// devliston is 1 while a delayed reconnect thread is running. It is cleared by
					// handler case 4, by a cancelled device list and by inputPassword.
					if(publicValues.devliston==1){
						Toast.makeText(ConnectActivity.this, R.string.isconnect, 1000).show();
					}else {
					    manualscan=1;
					    // Drops the current connection before the device list opens. The list is
					    // opened with type 1, while connectToOldDevice opens it with type 0.
					    publicValues.myConnect.Destory();
	    		        Intent serverIntent = new Intent(ConnectActivity.this, DeviceListUDPActivity.class);
						Bundle bundle1 = new Bundle();
						bundle1.putInt("type", 1);
						serverIntent.putExtras(bundle1);
					     startActivityForResult(serverIntent, publicValues.REQUEST_CHOSSE_DEVICE);
			    	    
					}
				}
			    
			}
		});
		Button btn_manual=(Button)findViewById(R.id.btn_manual);
		btn_manual.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**弹窗输入**/
				if (!isNetworkConnected(ConnectActivity.this)) {
					if(CheckWifiStatus()==false) return;
				}
					manualLink();
				
			}                  
		});
		
		Button btn_exit=(Button)findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		//初始化UIView
		initUIView();
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);  
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);  
		BroadcastReceiver mReceiver = new BroadcastReceiver() {     
			 @Override
			 public void onReceive(Context context, Intent intent) {     
			    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {     
			     
			    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) { 
			    	// On screen-on, a status below 1 while MainActivity is showing posts message
			    	// 5, the same path as a disconnect. That path starts automatic reconnects
			    	// unless manualscan is 1.
			    	if(publicValues.myConnect.getConnectStatus()<1&&is_mainactivity_isshowing){
			    		 mHandler.obtainMessage(5, 1, -1).sendToTarget();
			    	}
			    	Log.d("scan","screenon");
			    	}     
			 }     
			};    
		registerReceiver(mReceiver, intentFilter);  

	}
	/**
	 * Only device type 1 adds a text prefix; types 2 and 3 add nothing. The text from the last
	 * setText, the prefix followed directly by lastip, is what stays on screen.
	 */
	private void initUIView(){
		String temp="";
		if(lastdevtype==1){
			temp+=getResources().getString(R.string.curdevice);
			temp+=getResources().getString(R.string.heater);
		}else if(lastdevtype==2){
			temp+="";
		}else if(lastdevtype==3){
			temp+="";
		}

		tv_curDev.setText(temp+" "+lastip);

		tv_curDev.setText( temp+lastip);

	}
	  
	private void InitClient(){
			 
			 // The connection is bound to mHandler, so every later report from
			 // publicValues.myConnect arrives as a message there.
			 publicValues.myConnect=new WifiConnect(mHandler,this);
			 publicValues.myConnect.Create();

			WifiManager wifiManager=(WifiManager) getApplication().getSystemService(WIFI_SERVICE);
			wifiManager.getWifiState();
			// Without WiFi, a dialog offers the settings screen under request code 2, and
			// returning from it waits for WiFi. With WiFi on a later launch, wifiDelayThread
			// starts and ends in connectToOldDevice.
			if(!publicValues.myConnect.isWifiConnected(this)) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.noWifi)
				.setMessage(R.string.noWifi2)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{ 
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS); 
			            startActivityForResult(intent,2);
					}
				})
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						return false;
					}
				}).show();
			}else {
				if (is1stTime!=0)
					new wifiDelayThread(4000).start();
				
			}

	}
	/**
	 * Asks for an address and password, prefilled with the last manually typed address. Unlike the
	 * connect button, this path does not check the password length.
	 */
	private void manualLink(){
		/** 弹窗密码让用户选择**/
		View myLoginView = LayoutInflater.from(ConnectActivity.this).inflate(R.layout.connectpsw, null);
		
		final EditText dev = (EditText) myLoginView.findViewById(R.id.et_dev);
		final EditText psw = (EditText) myLoginView.findViewById(R.id.et_psw);
		dev.setText(lastmanualip);
		new AlertDialog.Builder(this)
		.setMessage(R.string.signin)
		.setView(myLoginView)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {//取消按钮
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ip = dev.getText().toString();
				// With an empty address the dialog closes and nothing else happens.
				if (ip != null && !"".equals(ip)) {
									showDownloadDialog(getResources().getString(R.string.isconnect));
										// Address and password are saved before the attempt, so
										// they persist even if the connection then fails.
										SharedPreferences.Editor sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE).edit();
										lastmanualip=ip;
										lastip=ip;
										curpassword=psw.getText().toString();
										lastpassword=curpassword;
										sharedata.putString("lastmanualip", lastmanualip);
										sharedata.putString("lastip",lastip);
										sharedata.putString("lastpassword", curpassword);
										sharedata.commit();
										initUIView();
									    Toast.makeText(getApplicationContext(), getResources().getText(R.string.conecting).toString(), 1000).show();
									    auto_connect_times=-1;
									    
									    // ConnectThreadwithPSW sets manualscan to 1, so a failure
									    // of this attempt does not start automatic retries.
									    new ConnectThreadwithPSW(ip,curpassword).start();
				
				dialog.dismiss();
				}
			}
		})
		.show();
	}

	/**
	 * Returns false and shows the WiFi dialog when WiFi is off, and every caller stops there.
	 * Coming back from the settings screen arrives as request code 2.
	 */
	boolean CheckWifiStatus(){
		if(!publicValues.myConnect.isWifiConnected(this)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.noWifi)
			.setMessage(R.string.noWifi2)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{ 
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS); 
		            startActivityForResult(intent,2);
				}
			})
			.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					return false;
				}
			}).show();
			return false;
		}else 
			return true;
	}
	
	/**
	 * Runs on the UI thread. Worker threads and the connection post here, so dialog, retry and
	 * navigation state change in message order.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
	        case  0:
	        	SendBroadcast(ConnectActivity.this,"updata");
	        	break;
	        case  1:
	        	// arg1 gives how many bytes of data are valid; both are passed on to ProssData.
	        	byte[] data = (byte[])msg.obj;
	    		int datalen=msg.arg1;
	    		myProssData.ProcessDataCommand(data,datalen);
	        	break;
	        case 2:
	        	new wifiDelayThread(4000).start();
	        	break;
			// arg1 0 only resets the retry count. Any other value is handled as a failed attempt:
			// the dialog closes and, for an automatic attempt, another delayed reconnect starts.
			case 4:
				publicValues.devliston=0;
				if (msg.arg1==0){
					
					auto_connect_times=-1;
					Log.d("send","curpassword set");
				}else {
					if(prossDialog!=null&&prossDialog.isShowing()){
						prossDialog.cancel();
						prossdialog_isshowing=false;
					}
					if (manualscan==0){
						// Trace from case 5 setting 23: each failure retries and decrements, 23,
						// 22 … 0, then -1 stops. That gives 24 retries 3.2 s apart. "finish" is
						// broadcast when the count is 1, before the last two retries.
						if (auto_connect_times>=0){
							Log.d("tagbroadcast","times "+auto_connect_times);
							if (auto_connect_times==1){     
					        	SendBroadcast(ConnectActivity.this,"finish");
							}     
							auto_connect_times--;
			    	    	  showDownloadDialog(getResources().getString(R.string.isconnect));
					          new ConnectThreadwithDelayPSW(lastip,curpassword,3200).start();
			        	}else if (auto_connect_times==0){
			        		auto_connect_times--;
			        	}
					}else {
						// A failed user-started attempt ends without retries, and later failures
						// count as automatic again.
						manualscan=0;
						auto_connect_times=-1;
					}
				}
				break;
			case publicValues.MESSAGE_DEVICEFUNCTION_BACK:
				if(prossDialog!=null&&prossDialog.isShowing()){
					prossDialog.cancel();
					prossdialog_isshowing=false;
				}
				// The guard keeps repeated replies from stacking MainActivity. It is cleared when
				// MainActivity returns under request code 1.
				if (is_mainactivity_isshowing==false){
					is_mainactivity_isshowing=true;
						Intent serverIntent = new Intent(ConnectActivity.this, MainActivity.class);
						ConnectActivity.this.startActivityForResult(serverIntent,1);
					
				}
				break;
			case 5:
				Log.d("connect", "disconnect");
				if(prossDialog!=null&&prossDialog.isShowing()){
					prossDialog.cancel();
					prossdialog_isshowing=false;
				}	
				// After a user-started action the disconnect ends there with "finish". Otherwise
				// automatic reconnects begin after 200 ms, with 23 more allowed through case 4.
				if (manualscan==1){
    				 auto_connect_times=-1;
					manualscan=0;
					 SendBroadcast(ConnectActivity.this,"finish");
					}else { 
					 auto_connect_times=23;
				      new ConnectThreadwithDelayPSW(lastip,curpassword,200).start();
				}  
				
				break;
				
			case 6:
				// arg1 1 broadcasts "scanend"; any other value broadcasts "finded".
				if (msg.arg1==1)
					SendBroadcast(ConnectActivity.this,"scanend");
				else SendBroadcast(ConnectActivity.this,"finded");
				break;	
				
			case publicValues.MESSAGE_PASSWORD:
				if(prossDialog!=null&&prossDialog.isShowing()){
					prossDialog.cancel();
					prossdialog_isshowing=false;
				}
				// Setting this stops the running connect thread's timeout loop, so that thread
				// neither disconnects nor closes the dialog.
				connectfinish=true;
				if (msg.arg1==0) {
					auto_connect_times=-1;
					manualscan=0;
					Log.d("process", "密码正确2");
				}else {
					
					// On a nonzero arg1 the connection is dropped and the password prompt reopens
					// for lastip. manualscan 1 keeps a following failure from starting automatic
					// retries.
					publicValues.myConnect.Destory();
					manualscan=1;
					auto_connect_times=-1;
					Toast.makeText(ConnectActivity.this, R.string.connectfail, 1000).show();
					inputPassword(lastip);
				}
				break;
            case publicValues.MESSAGE_SCANORCONECT:
            	// Posted by wifiDelayThread, which leads into connectToOldDevice.
            	if (CheckWifiStatus()==true){
            		connectToOldDevice();
            	}
        		break;	
        	}
        	}
		};
		@SuppressLint("InflateParams")
		private void showDownloadDialog(String str){ 
			// A second call while a dialog is open does nothing. A caller that cancels the dialog
			// must also clear prossdialog_isshowing, or no progress dialog appears again.
			if (prossdialog_isshowing==false){
			prossdialog_isshowing=true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);   
			builder.setTitle(str);  
			final LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.progress1, null); 
			/** 获得进度条view**/
			final ProgressBar bar = (ProgressBar)v.findViewById(R.id.progressBar1);	
	        builder.setView(v);
	        // 屏蔽搜索键和返回键
	        builder.setOnKeyListener(new OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode,
	                    KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_SEARCH
	                        || keyCode == KeyEvent.KEYCODE_BACK) {
	                    return true;
	                }
	                return false;
	            }
	        });
			prossDialog=builder.create();
			if(prossDialog.isShowing()==false){
				
				prossDialog.setCanceledOnTouchOutside(false);
				
			prossDialog.show();
			}
			}
    }

	/**
	 * Shows the address and asks for its password. Sign-in persists lastip, the password and
	 * lastdevtype, then starts a connect thread without checking the password length. Cancel does
	 * nothing.
	 */
	public void inputPassword(final String devip){
		final View myLoginView = LayoutInflater.from(ConnectActivity.this).inflate(R.layout.connectippsw, null);
		final TextView dev = (TextView) myLoginView.findViewById(R.id.et_dev);
		final EditText psw = (EditText) myLoginView.findViewById(R.id.et_psw);
  final AlertDialog alertDialog= new AlertDialog.Builder(ConnectActivity.this)
  .setMessage(getResources().getString(R.string.device)+devip) 
  .setIcon(R.drawable.ic_launcher)
	.setView(myLoginView)
  .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
		
			curpassword=psw.getText().toString();
				SharedPreferences.Editor sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE).edit();
				lastip=devip;
				lastpassword=curpassword;
				sharedata.putString("lastip",lastip);
				sharedata.putString("lastpassword", curpassword);
				sharedata.putInt("lastdevtype",lastdevtype);
				sharedata.commit();
				 showDownloadDialog(getResources().getString(R.string.isconnect));
			
				 new ConnectThreadwithPSW(devip,curpassword).start();
				 // Cleared right after the thread starts, so the scan button stays usable during
				 // this attempt.
				 publicValues.devliston=0;
	
		}
  }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
  }).create();
// Sets the same view again with zero spacing around it.
alertDialog.setView(myLoginView, 0, 0, 0, 0);

alertDialog.show();
		
	}
	
	/**
	 * 检查当前是否有可用网络
	 * @param context
	 * @return
	 */
	public boolean isNetworkConnected(Context context) {
	    // A null context or no active network gives false. Otherwise the result is the active
	    // network's availability.
	    if (context != null) {
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        if (mNetworkInfo != null) {
	            return mNetworkInfo.isAvailable();
	        }
	    }
	    return false;
	}
	
	/**
	 * Reconnects to the stored device. With no stored address and no reconnect thread running, it
	 * opens the device list instead.
	 */
	private void connectToOldDevice(){
		
		if (lastip!=null&&!"".equals(lastip)){
			// Same rule as the connect button: only a 4-byte stored password is reused without
			// asking.
			if(lastpassword.getBytes().length==pswlenth){
				curpassword=lastpassword;
			    showDownloadDialog(getResources().getString(R.string.isconnect));
			    Toast.makeText(getApplicationContext(), getResources().getText(R.string.conecting).toString(), 1000).show();
			    new ConnectThreadwithPSW(lastip,curpassword).start();
			    
			}else inputPassword(lastip);
		}else {
			if(publicValues.devliston==0){
				
				manualscan=1;
			    Intent serverIntent = new Intent(this, DeviceListUDPActivity.class);
			    Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
		
				serverIntent.putExtras(bundle);   
			    startActivityForResult(serverIntent, publicValues.REQUEST_CHOSSE_DEVICE);
			}
		}
	}
	public class wifiDelayThread extends Thread{   // 等待wifi连接后通知重连旧设备

		private int time;
		    wifiDelayThread(int delaytime)
			{
				time = delaytime;	
			}	
			public void run() {
				try {
					// 4000 ms / 100 gives 40 polls of 100 ms. As soon as WiFi is up, message 11
					// rechecks WiFi and reconnects to the last device; if it is still down after
					// the polls, message 11 offers the WiFi settings again.
					for (int i=0;i<time/100;i++){
						if((WifiConnect.isWifiConnected(ConnectActivity.this))==true){
							if(prossDialog!=null&&prossDialog.isShowing()){
								prossDialog.cancel();
								prossdialog_isshowing=false;
							}
							mHandler.obtainMessage(publicValues.MESSAGE_SCANORCONECT, 1, -1).sendToTarget();
				    return;
						}
					    Thread.sleep(100);
					}
					// The progress dialog is closed before handing over, so connectToOldDevice can
					// open its own.
					if(prossDialog!=null&&prossDialog.isShowing()){
						prossDialog.cancel();
						prossdialog_isshowing=false;
					}
					
					 mHandler.obtainMessage(publicValues.MESSAGE_SCANORCONECT, 1, -1).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	
	/**
	 * Waits delay ms, connects with the given password, then waits up to delay ms again for the
	 * handler to set connectfinish. Used by handler cases 4 and 5 for automatic reconnects.
	 */
	public class ConnectThreadwithDelayPSW extends Thread{

		private String psw;
		private String ip;
		private int delay;
		ConnectThreadwithDelayPSW(String udpip,String psw,int delaytime)
			{
				ip = udpip;
			
				 this.psw=psw;
				 delay=delaytime;
			}	
			public void run() {
				Log.d("reconnect", "reconnect");
				connectfinish=false;
				try {
					// Marks a reconnect as running so the scan button and connectToOldDevice do
					// not start another.
					publicValues.devliston=1;
					Thread.sleep(delay);
					// If the sleep is interrupted, the connect call is skipped but the timeout
					// loop below still runs.
					publicValues.myConnect.ConnectIPwithPSW(ip,psw);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					// The timeout equals the delay: 3200 ms gives 32 polls of 100 ms, and 200 ms
					// gives 2 polls.
					for (int i=0;i<delay/100;i++){
							if (connectfinish==true){
								return;
							}
					    Thread.sleep(100);
					}
					// Timeout reached without a password reply: the flag is set, the link dropped
					// and the progress dialog closed.
					connectfinish=true;
					publicValues.myConnect.disConnect();
					if(prossDialog!=null&&prossDialog.isShowing()){
						prossDialog.cancel();
				prossdialog_isshowing=false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	
	
	
	
	/**
	 * Connects at once and waits up to 50 polls of 200 ms, 10 s, for the handler to set
	 * connectfinish. Otherwise it disconnects and closes the dialog.
	 */
	public class ConnectThreadwithPSW extends Thread{

		private String psw;
		private String ip;
		
		    ConnectThreadwithPSW(String udpip,String psw)
			{
				ip = udpip;
			
				 this.psw=psw;
				
			}	
			public void run() {
				connectfinish=false;
				// Marks the attempt as user-started, so handler cases 4 and 5 do not start
				// automatic retries after it.
				manualscan=1;
				publicValues.myConnect.ConnectIPwithPSW(ip,psw);
				try {
					for (int i=0;i<50;i++){
							if (connectfinish==true){
								return;
							}
					    Thread.sleep(200);
					}
					connectfinish=true;
					publicValues.myConnect.disConnect();
					if(prossDialog!=null&&prossDialog.isShowing()){
						prossDialog.cancel();
						prossdialog_isshowing=false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	
	/**
	 * Polls every 100 ms for time/100 polls, 80 for 8000. Once the status is -1 it returns without
	 * touching the dialog; only if -1 never comes does it close the dialog.
	 */
	public class DisconnectDelayThread extends Thread{

		private int time;
		    DisconnectDelayThread(int delaytime){
				time = delaytime;
		    }	
			public void run() {
				
				try {
					for (int i=0;i<time/100;i++){
							if (publicValues.myConnect.getConnectStatus()==-1){
								return;
							}
					    Thread.sleep(100);
					}
					if(prossDialog!=null&&prossDialog.isShowing()){
						prossDialog.cancel();
						prossdialog_isshowing=false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	@Override
	public void onDestroy() {

	
		super.onDestroy();
		// System.exit ends the process, so the static fields start again from stored preferences
		// on the next launch.
		publicValues.myConnect.Destory();
		System.exit(0);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {


		switch (requestCode) {

		// MainActivity returned. The connection is dropped and the launch guard cleared. On
		// RESULT_OK, manualscan 1 makes the following disconnect message broadcast "finish"
		// instead of reconnecting.
		case 1:

			is_mainactivity_isshowing=false;
			publicValues.myConnect.Destory();
			 if (resultCode == Activity.RESULT_OK) {
				 if(publicValues.myConnect.getConnectStatus()==1){
					 // The disconnecting dialog is shown only if a progress dialog was built
					 // earlier and is not open now.
					 if(prossDialog!=null&&!prossDialog.isShowing()){
					showDownloadDialog(getResources().getString(R.string.disconnecting));
					new DisconnectDelayThread(8000).start();
					 }
				 }
				manualscan=1;
			}
		
			break;
		case 2:
			// Back from the WiFi settings screen: waits up to 4 s for WiFi, then reconnects or
			// prompts again.
			showDownloadDialog(getResources().getString(R.string.showconnectwifi));
			new wifiDelayThread(4000).start();
			break;	
		 case publicValues.REQUEST_CHOSSE_DEVICE:
			 initUIView();
			 if (resultCode == Activity.RESULT_OK) {
					String ip = data.getExtras()
					.getString(DeviceListUDPActivity.EXTRA_DEVICE_ADDRESS);		  
				    int type= data.getExtras()
					.getInt(DeviceListUDPActivity.EXTRA_DEVICE_TYPE);
						manualscan=1;
						auto_connect_times=-1;
							// The same device with a stored 4-byte password connects directly.
							// Otherwise the new address and type are kept in memory and saved only
							// when the user signs in through inputPassword.
							if(ip.equals(lastip)&&lastpassword.getBytes().length==pswlenth){
								 curpassword=lastpassword;
								 showDownloadDialog(getResources().getString(R.string.isconnect));
								 new ConnectThreadwithPSW(lastip,curpassword).start();
							} else{
									lastdevtype=type;
									lastip=ip;
									inputPassword(ip);
									initUIView();
						     }
					
			 }else {
				 // A cancelled list clears devliston so another scan or reconnect can start.
				 publicValues.devliston=0;}
			 System.gc();
			break ;
		 case publicValues.REQUEST_ROUTER_SETTING:
			 if (resultCode == Activity.RESULT_OK) {
			 // After router setup the device list opens, exactly as from the scan button.
			 if(CheckWifiStatus()==true){
					if(publicValues.devliston==1){
						Toast.makeText(this, R.string.isconnect, 1000).show();
					}else {
					    manualscan=1;
					    publicValues.myConnect.Destory();
	    		        Intent serverIntent = new Intent(this, DeviceListUDPActivity.class);
						Bundle bundle1 = new Bundle();
						bundle1.putInt("type", 1);
						serverIntent.putExtras(bundle1);
					     startActivityForResult(serverIntent, publicValues.REQUEST_CHOSSE_DEVICE);
			    	    
					}
			 }
			 }
			 break;
		 case GUIDE_BACK: 
			 // OK with WiFi up saves is1stTime as 1 and opens router setup. OK without WiFi leaves
			 // it at 0, so the guide shows again next launch. Cancel finishes the activity, and
			 // onDestroy ends the process.
			 if (resultCode == Activity.RESULT_OK) { 
				 if(CheckWifiStatus()==true){
					 SharedPreferences.Editor sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE).edit();
						
						sharedata.putInt("is1stTime",1);
						sharedata.commit();
						Intent serverIntent = new Intent(this, SmartConfigActivityDemo.class);
						this.startActivityForResult(serverIntent, publicValues.REQUEST_ROUTER_SETTING);
					
				 }
			  } else if(resultCode==Activity.RESULT_CANCELED){ this.finish(); }
		default:
			break;
		}


	}

}
