/*
 * Connects to the heater over the network through one shared ClientServiceTcpUdp and frames
 * outgoing commands in the 0x7E…0x7A format that ProssData decodes. Create must run first: it
 * builds the static service once and loads the SetupData that link uses to store the chosen
 * address. Find and Connect ask the service to search, and Connect then shows the found servers in
 * a dialog. Picking one, or calling ConnectIP, saves the address and links on a background thread.
 * write checksums, escapes and XOR-encodes a payload before sending, while writedirect sends bytes
 * unchanged.
 */
package com.welrelix.ferrolieheater.Connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import socket.helper.SetupData;
import socket.service.ClientServiceTcpUdp;

public class WifiConnect extends Connect{

	private final Handler mHandler;
	public static final int MOST_COUNT_DEV_INROOM = 10;
	private static int waitingback = 0;
	private Context ctx;
	/**
	 * Static, so every instance shares one service; it stays null until Create runs.
	 */
	public static ClientServiceTcpUdp mClientService = null;
	private SetupData mSetupData;
	public WifiConnect(Handler handle,Context ctx) {
		this.ctx = ctx;
		this.mHandler = handle;
	}
	
	/**
	 * Builds an unencrypted frame and records it in lastMsg and lastLen. For example, payload {B7,
	 * 05} becomes 7E 00 02 B7 05 00 BC 7A.
	 */
	private void sendMessage(byte[] message ,int len)
	{
			Log.v("tag", "resv " + publicValues.byteToUnsigned(message[0]));
			waitingback = 1;
			lastMsg = message;
			lastLen = len;
			if (len > 0)
			{
				byte[] send = new byte[512]; 
				int i;
				int sum = 0;
				int index = 0;
				send[index] = (byte)0x7E; index++;
				// The length is written big-endian: len 2 gives 00 02.
				byte msgLH = (byte)((len / 256)%256);
				byte msgLL = (byte)(len % 256);
				// A byte equal to a marker or to 0x70 becomes 0x70 followed by its low nibble, so
				// 0x7E is sent as 70 0E. The receiver adds 0x70 back.
				if ((msgLH == (byte)0x7E) || (msgLH == (byte)0x7A) || (msgLH == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[2] = (byte)(msgLH & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLH; index++; 
				}
				if ((msgLL == (byte)0x7E) || (msgLL == (byte)0x7A) || (msgLL == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLL & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLL; index++;
				}
				for (i = 0; i < len; i++)
				{
					// The checksum sums unsigned payload bytes before escaping, and only its low
					// 16 bits are sent.
					sum = sum + publicValues.byteToUnsigned(message[i]);
					if ((message[i] == (byte)0x7E) || (message[i] == (byte)0x7A) || (message[i] == (byte)0x70))
					{
						send[index] = (byte)0x70;
						send[index + 1] = (byte)(message[i] & 0x0f);
						index++; index++;
					}
					else
					{
						send[index] = message[i]; index++;
					}	            
				}
				msgLH = (byte)((sum / 256)%256);
				msgLL = (byte)(sum % 256);
				if ((msgLH == (byte)0x7E) || (msgLH == (byte)0x7A) || (msgLH == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLH & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLH; index++;
				}
				if ((msgLL == (byte)0x7E) || (msgLL == (byte)0x7A) || (msgLL == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLL & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLL; index++;
				}
				
				// Copies into an array of exact size and appends the end marker.
				byte[] sendmsg = new byte[index+1];
				for (i = 0; i < index; i++)
				{ 
					sendmsg[i] = send[i];
				}
				sendmsg[index] = (byte)0x7A;
				mClientService.sendData(sendmsg);
				Log.d("send",GetStringFromData(sendmsg));
			}
	}
	
	
	private String GetStringFromData(byte[] data)
	{
		String temp = "";
		for(int i=0;i<data.length;i++)
		{
			temp += String.format("%02x ", data[i]);
			
		}
		return temp;
	}
	
	/**
	 * Works in two passes: it first builds the escaped frame without an end marker, then XORs
	 * every byte after the start marker and escapes the result again.
	 */
	private void sendMessageEncryption(byte[] message ,int len)
	{
		if (len > 0)
			{
				byte[] send = new byte[512]; 
				int i;
				int sum = 0;
				byte msgLH;
				byte msgLL;
				int index = 0;
				send[index] = (byte)0x7E; index++;
				msgLH = (byte)((len / 256)%256);
				msgLL = (byte)(len % 256);
				if ((msgLH == (byte)0x7E) || (msgLH == (byte)0x7A) || (msgLH == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[2] = (byte)(msgLH & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLH; index++; 
				}
				if ((msgLL == (byte)0x7E) || (msgLL == (byte)0x7A) || (msgLL == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLL & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLL; index++;
				}
				for (i = 0; i < len; i++)
				{
					sum = sum + publicValues.byteToUnsigned(message[i]);
					if ((message[i] == (byte)0x7E) || (message[i] == (byte)0x7A) || (message[i] == (byte)0x70))
					{
						send[index] = (byte)0x70;
						send[index + 1] = (byte)(message[i] & 0x0f);
						index++; index++;
					}
					else
					{
						send[index] = message[i]; index++;
					}	            
				}
				msgLH = (byte)((sum / 256)%256);
				msgLL = (byte)(sum % 256);
				if ((msgLH == (byte)0x7E) || (msgLH == (byte)0x7A) || (msgLH == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLH & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLH; index++;
				}
				if ((msgLL == (byte)0x7E) || (msgLL == (byte)0x7A) || (msgLL == (byte)0x70))
				{
					send[index] = (byte)0x70;
					send[index + 1] = (byte)(msgLL & 0x0f);
					index++; index++;
				}
				else
				{
					send[index] = msgLL; index++;
				}
				// Logs the frame before XOR encoding.
				publicValues.showdata(send, index,1);

				
				// every byte after the start marker is XOR-ed with 0xE9 and escaped again
				int send1index = 0;
				byte[] sendmsg = new byte[512];
				for (i = 0; i < index; i++)
				{ 
					// The start marker stays plain so the receiver can find frame boundaries.
					// Encoded bytes that match a marker are escaped, so 0x7E and 0x7A never appear
					// inside the frame.
					if(i==0)
					{
						sendmsg[i] = send[i];
						send1index++;
					}
					else
					{
						msgLL = (byte) (send[i] ^ 0xE9);
						if ((msgLL == (byte)0x7E) || (msgLL == (byte)0x7A) || (msgLL == (byte)0x70))
						{
							sendmsg[send1index] = (byte)0x70;
							sendmsg[send1index + 1] = (byte)(msgLL & 0x0f);
							send1index++; send1index++;
						}
						else
						{
							sendmsg[send1index] = msgLL; send1index++;
						}			
					}				
										
					
				}
				// The copy includes one byte beyond send1index; the end marker then overwrites it.
				byte[] sendmsg1 = new byte[send1index+1];
				for(i = 0;i<sendmsg1.length;i++)
					sendmsg1[i] = sendmsg[i];
				sendmsg1[send1index] = (byte)0x7A;
				mClientService.sendData(sendmsg1);
				Log.d("send",GetStringFromData(sendmsg1));
			}
	}
	
	

	
	/**
	 * Starts a search, then immediately shows a dialog of the servers already in findServers.
	 */
	@Override
	public void Connect() {
			
			mClientService.findfortype();
			AUTOLink();
	}
	
	
	
	public void ConnectIP(String ip) {
		link(ip);
	}



	/**
	 * Unlike link, this call runs on the caller's thread and does not save the address.
	 */
	public void ConnectIPwithPSW(String ip,String password)
	{
		mClientService.linkwithPSW(ip, password);
	}
	
	/**
	 * Clears earlier results first so servers that are no longer found are not listed again.
	 */
	public void Find(){
		
		if(ClientServiceTcpUdp.findServerlist != null)
			ClientServiceTcpUdp.findServerlist.clear();
		mClientService.findfortype();
	}
	
	public void FindIP(String ip){
		
		if(ClientServiceTcpUdp.findServerlist != null)
			ClientServiceTcpUdp.findServerlist.clear();
		mClientService.findfortype();
	}
	
	public void 	StopFind(){
		mClientService.stopFindfortype();
	}

	@Override
	public void disConnect() {
		if(mClientService != null)
			mClientService.close();
	}

	@Override
	public void write(byte[] data, int len) {
		sendMessageEncryption(data,len);
	}
	
	@Override
	public void writedirect(byte[] data) {
			
				mClientService.sendData(data);
			
		}
	
	@Override
	public void read() {
		
	}

	/**
	 * Returns 1 only when the service exists and its state is 1; otherwise returns -1.
	 */
	@Override
	public int getConnectStatus() {
			if(mClientService != null)
				if(mClientService.getState() == 1)
					return 1;
				else
					return -1;
			else 
				return -1;
	}

	/**
	 * Creating the service again is skipped once it exists. This must run before link, which uses
	 * mSetupData.
	 */
	@Override
	public void Create() {

		if (mClientService == null) 		
		{
			mClientService = new ClientServiceTcpUdp(ctx, mHandler);
		}
		mSetupData = SetupData.getSetupData(ctx);
	}

	@Override
	public void Destory() {
		if(mClientService != null)
			mClientService.close();
	}

	@Override
	public void Start() {
		
		
	}
	
	//列出已发现的设备地址，选中后连接
	private void AUTOLink()
	{
		// The dialog lists a snapshot of the found servers, and which indexes into that array.
		final String[] strs = toStrings(ClientServiceTcpUdp.findServers);
		new AlertDialog.Builder(ctx).setItems(strs, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ip = strs[which];
				
				link(ip);
				dialog.dismiss();
			}
		}).show();
	}
	
	private String[] toStrings(List<String> findServers) {
		String [] strs = new String [findServers.size()];
		for(int i =0;i  < findServers.size();i++)
		{
			strs[i] = findServers.get(i);
		}
		return strs;
	}
	
	public class myThread extends Thread {
		private String ip;

		public myThread(String ip) {
			this.ip = ip;
		}

		@Override
		public void run() {
			mClientService.link(ip);
		}
	}
	
	/**
	 * Saves the address under the key "ip", then links on a new thread so the caller, such as a
	 * dialog click, is not blocked.
	 */
	private void link(String ip) {
		
		mSetupData.save("ip", ip);
		
		myThread mThread = new myThread(ip);
		mThread.start();
	}
	
	  /**
	   * Asks ConnectivityManager whether the Wi-Fi network is currently connected.
	   */
	  public static boolean isWifiConnected(Context context) {  
          ConnectivityManager connectivityManager = (ConnectivityManager) context  
                  .getSystemService(Context.CONNECTIVITY_SERVICE);  
          NetworkInfo wifiNetworkInfo = connectivityManager  
                  .getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
          return wifiNetworkInfo.isConnected();  
  }  
}
