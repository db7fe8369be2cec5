/*
 * Base for a heater link: subclasses create, start, connect and write. The static fields hold the
 * last framed message, its length, the reply flag and the resend count, shared across every
 * instance and its resend threads.
 */
package com.welrelix.ferrolieheater.Connect;

import android.bluetooth.BluetoothDevice;

public abstract class Connect {
	protected BluetoothDevice device = null;
	public static int isback = 1;              //1 has back, 0 not back yet
	public static byte[] lastMsg ;
	public static int lastLen;
	public static int resendcount=0;
	public void setDevice(BluetoothDevice devicein)
	{
		device = devicein;
	}
	
	public abstract void Create();
	public abstract void Destory();
	public abstract void Start();
	public abstract void read();
	public abstract void write(byte[] msgIn,int len);
	public abstract void writedirect(byte[] send);
	public abstract int  getConnectStatus();
	public abstract void Connect();
	public abstract void disConnect();
}
