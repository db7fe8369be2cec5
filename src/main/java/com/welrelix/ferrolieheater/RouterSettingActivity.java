/*
 * Lets the user enter a router name, encryption type and password, packs them into one string, and
 * broadcasts that string as the SSID of a temporary open, hidden Wi-Fi network. onCreate fills the
 * form from the network connected now and from the last values saved in shared preferences. The
 * submit handler checks, encodes and saves the input, then starts SettingThread while a progress
 * dialog shows. Cancelling the dialog or destroying the activity sets threadend, which stops the
 * thread, and a what=1 message to mHandler closes the dialog. On destroy, the network connected at
 * launch is enabled again if submit was pressed.
 */
package com.welrelix.ferrolieheater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class RouterSettingActivity extends Activity 
{
	private EditText edtname,edtpsw;
	private Spinner spenc;
	private Button btnsubmit,back;

	private ArrayAdapter<String> adapter;
	/**
	 * The index into this array is the type code used by the spinner and by the encoded string: 0
	 * NONE, 1 WEP, 2 WPA, 3 WPA2.
	 */
	private String []   typearr = new String[]{"NONE","WEP","WPA","WPA2"};  
	/**
	 * Current type code: set from the scan results in onCreate, then by the spinner, and forced to
	 * 3 on submit when WPA is chosen.
	 */
	private int type = 0;
	
	private String lastname ="";
	private String lastrouterpassword = "";
	
	CheckBox mCheckBoxView;
	WifiInfo mWifiInfo;
	WifiConfiguration wcg;
	WifiManager  mWifiManager;
	int wcgID;

	private AlertDialog  prossDialog;
	/**
	 * Stop flag that SettingThread checks before each pass; the dialog's cancel listener and
	 * onDestroy set it.
	 */
	boolean threadend = false;
	/**
	 * Name of the network connected at launch, without quotes, so onDestroy can enable it again.
	 */
	String oldssid="";
	/**
	 * Set to 1 by the first submit, so onDestroy only touches the configured networks after a
	 * broadcast has run.
	 */
	private int ischanged = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routersetting);
       	
       	edtname = (EditText)findViewById(R.id.editname);
       	edtpsw = (EditText)findViewById(R.id.editpsw);
       	spenc = (Spinner)findViewById(R.id.spinner_encryption);
       	btnsubmit = (Button)findViewById(R.id.btn_submit);   	
       	
       	mCheckBoxView = (CheckBox) findViewById(R.id.chk_showpsw);
		mCheckBoxView.setOnCheckedChangeListener(checkBox_Listener);
	
		sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE); 
		lastname =sharedata.getString("lastname", "");
		lastrouterpassword=sharedata.getString("lastrouterpassword", "");
	
		
	   	mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		List<ScanResult> mWifiList = mWifiManager.getScanResults();
		mWifiInfo = mWifiManager.getConnectionInfo();		
		// getSSID returns the name in quotes; the quotes are stripped so it matches scan results
		// and the saved name.
		String ssid = mWifiInfo.getSSID().replaceAll("\"", "");
		oldssid=ssid;
		// The type is read before SpDemo, so the spinner and the password field start out matching
		// the current network.
		type = getType(mWifiList, ssid);
		edtname.setText(ssid);
		SpDemo();
		spenc.setSelection(type);
		
		// The saved password is filled in only when the current network has the saved name.
		if (ssid.equals(lastname))
			edtpsw.setText(lastrouterpassword);
	   	btnsubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ConnectActivity.manualscan=1;
				ischanged=1;
				threadend = false;
				String SSID = "TTT";	// 0: function   L:name lenth
				String name = edtname.getText().toString();
				String lenString,psw;
			
				int lenth = name.length();
				
				// The name must be 1 to 15 characters long so its length fits in one hex digit.
				if (lenth<1 || lenth>15)
				{
					Toast.makeText(RouterSettingActivity.this, "The name length is out of range(1~15bytes)", 1000).show();					
					return;
				}
				// For example, a length of 12 gives "C".
				lenString = String.format("%X", lenth);
				
				psw = edtpsw.getText().toString(); 
				if (type==0)						// 1: type	
				{
					psw="";
				}
				else if (type==1)				// type is "WEP"
				{
					if (psw.length()!=5&&psw.length()!=10)
					{
						Toast.makeText(RouterSettingActivity.this, "The password length is out of range(5bytes or 10bytes) on WEP mode", 1000).show();					
						return;
					}
					
					// A 5-character WEP key becomes 10 hex digits, for example "abcde" becomes
					// "6162636465"; a 10-character key is kept as typed.
					if (psw.length()==5)
					{
						byte[] data = psw.getBytes() ;	//将字符串转换为byte数组
						psw = "";
					    for(int i=0;i<data.length;i++)//遍历数组[注意，每个字节只有2位数字]
					    {
					    	psw += String.format("%02x", data[i]);					   
					    }
					}
				}
				else 							// type is WPA or WPA2, always sent as WPA2
				{
					// WPA is sent as code 3, and the field keeps that value until the spinner
					// fires again.
					type = 3;
					if (psw.length()<8)
					{
						Toast.makeText(RouterSettingActivity.this, "The password length is out of range(1 ~ 27bytes)", 1000).show();					
						return;
					}
					if (name.length()+psw.length()>27)			//2 2~27byets
					{
						Toast.makeText(RouterSettingActivity.this, "The the sum of name length and password length is out of range(2~27bytes)!", 1000).show();					
						return;
					}
				}
				
				// For example, name "Home", type 3 and password "abcdefgh" give
				// "TTT4Home3abcdefgh".
				SSID = SSID + lenString +name +type +psw;
				// This local editor hides the static sharedata field with the same name.
				SharedPreferences.Editor sharedata = getSharedPreferences("ferrolidata", Activity.MODE_PRIVATE).edit(); 
				lastname = name;
				// For a 5-character WEP key the hex form is saved, so the form later shows 10 hex
				// digits.
				lastrouterpassword = psw;
				
				sharedata.putString("lastname", lastname);
				sharedata.putString("lastrouterpassword", lastrouterpassword);
				sharedata.commit();
				
				// The dialog is shown before the thread starts, so cancelling it can set
				// threadend.
				showDownloadDialog("");
				new SettingThread(SSID).start();
			}
		});
	   	
	   	
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});	

	}

	/**
	 * Takes the first scan result whose SSID equals the name and maps its capabilities to a type
	 * code. WPA is checked after WEP, so WPA wins, and a match without either gives 0. For
	 * example, "[WPA2-PSK-CCMP][ESS]" gives 3.
	 */
	public int getType(List<ScanResult> mWifiList, String ssid) {

		// Defaults to WPA2 when the network is not in the scan results.
		int result = 3;
		ssid = ssid.replace("\"","");
		for (int i = 0; i < mWifiList.size(); i++) {
			if (!ssid.equals(mWifiList.get(i).SSID))
				continue;

			String temp = mWifiList.get(i).capabilities;
			temp = temp.toUpperCase();
			temp = temp.replace("\"", "");
			result = 0;
			if (temp.indexOf("WEP") >= 0) {
				result = 1;
			}
			if (temp.indexOf("WPA") >= 0) {
				result = 3;
			}
			if (temp.indexOf("WPA2") >= 0) {
				result = 3;
			}

			break;
		}

		return result;
	}

	/**
	 * Broadcasts the encoded string by adding and removing the network again and again, then tells
	 * mHandler to close the dialog.
	 */
	public class SettingThread extends Thread {
		private String SSID;

		SettingThread(String SSID) {
			this.SSID = SSID;
		}

		public void run() {
			try {
				// Each pass adds and enables the network, waits 200 ms, then removes it, so there
				// are at most ten passes of about 200 ms each.
				for (int i = 0; i < 10; i++) {
					// On an early stop, the network from the last pass is removed again and what=1
					// is still sent, so the dialog closes.
					if (threadend == true) {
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
	 * Reuses a configured network with the same quoted SSID, or else makes a new one. All security
	 * sets are cleared and only KeyMgmt NONE is set, which makes the network open and hidden. The
	 * id goes into wcgID so SettingThread can remove it.
	 */
	private void SettingPassword(String SSID)
	{
 		String ssid = "\"" + SSID +"\"";
		wcg = IsExsits(ssid);
		if (wcg==null)
			wcg = new WifiConfiguration();	
		wcg.allowedAuthAlgorithms.clear();
		wcg.allowedGroupCiphers.clear();
		wcg.allowedKeyManagement.clear();
		wcg.allowedPairwiseCiphers.clear();
		wcg.allowedProtocols.clear();
		wcg.SSID = "\"" + SSID +"\"";
		wcg.hiddenSSID = true; 
		wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		WifiManager ma = ((WifiManager) getSystemService(WIFI_SERVICE));
		WifiInfo wi=  ma.getConnectionInfo();
		wi.getNetworkId();
		wcgID=ma.addNetwork(wcg);
		ma.enableNetwork(wcgID, true);
		ma.updateNetwork(wcg);
		
		ma.startScan();
	}
	
	/**
	 * Compares against configured SSIDs, which are stored with quotes, so the caller passes a
	 * quoted name. Returns null when there is no list or no match.
	 */
	private WifiConfiguration IsExsits(String SSID)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		if (existingConfigs == null)
			return null;
		for (WifiConfiguration  existingConfig : existingConfigs)
		{
			if (SSID.equals(existingConfig.SSID))
				return existingConfig;
		}
		return null;
	}
	  @Override
	  protected void onDestroy(){
			super.onDestroy();
			// Stops any running SettingThread before its next pass.
			threadend = true;
			if (ischanged==1)
			{
				List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
				if (existingConfigs == null)
					return;
				for (WifiConfiguration  existingConfig : existingConfigs)
				{
					// oldssid has no quotes, so it is wrapped to match the stored form.
					if (("\""+ oldssid +"\"").equals(existingConfig.SSID))
						mWifiManager.enableNetwork  (existingConfig.networkId, true);
				}
			
			}
	  
	  }
	
	/**
	 * Switches the password field between shown and masked text and keeps the cursor at the end
	 * after each switch.
	 */
	private CheckBox.OnCheckedChangeListener checkBox_Listener =  
			new CheckBox.OnCheckedChangeListener(){  
             @Override    
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                    if (mCheckBoxView.isChecked())   
                    {  
                       edtpsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );                
                       Editable etable = edtpsw.getText();                
                       Selection.setSelection(etable, etable.length());                
                    }   
                     else   
                     {  
                        edtpsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);                
                        Editable etable = edtpsw.getText();                
                      	Selection.setSelection(etable, etable.length());                
                     }  
            }};
            
    /**
     * Links typearr to the spinner, sets its first state from type, and keeps the password field
     * in step with later choices.
     */
    private void SpDemo()
    {
    	// 将可选内容与ArrayAdapter连接起来
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, typearr);

        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 将adapter 添加到spinner中
        spenc.setAdapter(adapter);
        spenc.setSelection(type);
        // NONE needs no password, so the field is cleared and disabled.
        if (type ==0)
        {
        	edtpsw.setText("");
        	edtpsw.setEnabled(false);
        }
        else
        {
        	edtpsw.setEnabled(true);
        }
        
        // 添加事件Spinner事件监听  
       spenc.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){  
  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view,  
                    int position, long id) {  
            	if (position == 0)
                {
                	edtpsw.setText("");
                	edtpsw.setEnabled(false);
                }
                else
                {
                	edtpsw.setEnabled(true);
                }
                type = position;  
            }  
            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
  
            }  
        });
  		
    }
    
    /**
     * Removes the network in wcgID, then turns Wi-Fi off and on again.
     */
    private void ResetWiFi()
    {
    	WifiManager wm = (WifiManager) getApplication().getSystemService(WIFI_SERVICE);
    	wm.removeNetwork(wcgID);
    	wm.setWifiEnabled(false);
    	wm.setWifiEnabled(true);
   }
    
    /**
     * Makes a config with the quoted SSID and returns it; the hidden flag, the key setting,
     * addNetwork and enableNetwork all act on wcg.
     */
    private WifiConfiguration CreateWifiInfo(String SSID)
    {
        WifiConfiguration config = new WifiConfiguration();    
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + SSID +"\"";
        wcg.hiddenSSID = true; 
        wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        WifiManager ma = ((WifiManager) getSystemService(WIFI_SERVICE));
        WifiInfo wi = ma.getConnectionInfo();
        wi.getNetworkId();
        int netId = ma.addNetwork(wcg);
        ma.enableNetwork(netId, true);
        return config;              

    }
	
	/**
	 * Static preferences handle, set in onCreate and read there for the saved name and password.
	 */
	private static SharedPreferences sharedata;
	

	/**
	 * Each call builds a new dialog from the progress1 layout; cancelling it sets threadend so
	 * SettingThread stops.
	 */
	private void showDownloadDialog(String title) {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress1, null);
		ProgressBar mProgress = (ProgressBar) v
				.findViewById(R.id.progressBar1);
		builder.setView(v);
		prossDialog = builder.create();
		 if (prossDialog.isShowing())
			 prossDialog.cancel();
		prossDialog.show();
		prossDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
				public void onCancel(DialogInterface dialog) {
					threadend = true;
				}
			});
		
	}
	
	
	  
	/**
	 * Created during construction on the main thread, so messages from SettingThread are handled
	 * there; what=1 closes the dialog if it is still showing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				if (prossDialog!=null && (prossDialog.isShowing()))
					prossDialog.cancel();
				break;
			}
			}
	};
	  


}
