/*
 * Turns EHeater fields into short command byte arrays and writes them through the shared
 * publicValues.myConnect, which must be assigned before any send. The first byte picks the
 * command: A0 sets one switch value by control code, A1 sends temperature or head count with the
 * mode, A2 one of two timers, A3 night mode and A4 the countdown. Every send then calls
 * processLostConnect, which warns the user after the write if the connection status is below 1.
 */
package com.welrelix.ferrolieheater.Eheater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.welrelix.ferrolieheater.Connect.publicValues;
import com.welrelix.ferrolieheater.ConnectActivity;
import com.welrelix.ferrolieheater.R;

public class EheaterHelper extends EHeater {

	private int index;
	
	/**
	 * The context is not stored; each send method takes its own for the connection warning.
	 */
	public EheaterHelper(Context ctx){
		   
	} 

	/**
	 * Generic A0 command with a caller-chosen control code; sendOnOff through sendMostMode build
	 * the same frame with codes 0 to 4 and the value read from a field.
	 */
	public void sendSwitchStatus(int controlcode,int ctlstatus,final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=(byte)controlcode;
		mydata[2]=(byte)ctlstatus;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	public void sendOnOff(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=0;
		mydata[2]=(byte)this.status;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	public void sendInstantheat(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=1;
		mydata[2]=(byte)this.instantheat;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	public void sendHWN(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=2;
		mydata[2]=(byte)this.hwn;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	public void sendMidTemp(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=3;
		mydata[2]=(byte)this.midtemp;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	public void sendMostMode(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa0;
		mydata[1]=4;
		mydata[2]=(byte)this.mostmode;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	
	public void sendStatus(final Context ctx){
		byte[] mydata=new byte[3];
		mydata[0]=(byte)0xa1;
		// tempType 0 sends the set temperature, any other value the head count, in the same byte.
		if(this.tempType==0)
			mydata[1]=(byte)this.settemp;
		else
			mydata[1]=(byte)this.headcount;
		mydata[2]=(byte)this.mode;
		publicValues.myConnect.write(mydata,3);
		processLostConnect(ctx);
	}
	
	public void sendTimer(int index,final Context ctx){
		byte[] mydata=new byte[8];
		mydata[0]=(byte)0xa2;
		mydata[1]=(byte)index;
		// Only index 0 and 1 fill bytes 2 to 7; any other index still sends the frame with those
		// bytes left 0.
		if(index==0){
			mydata[2]=(byte)this.timertemp;
			// Total minutes become an hour byte and a minute byte, e.g. 390 gives 6 and 30.
			mydata[3]=(byte)(this.timeOn/60);
			mydata[4]=(byte)(this.timeOn%60);
			mydata[5]=(byte)(this.timeOff/60);
			mydata[6]=(byte)(this.timeOff%60);
			mydata[7]=(byte)this.timerstatus;
		}
		else if(index==1){
			mydata[2]=(byte)this.timertemp1;
			mydata[3]=(byte)(this.timeOn1/60);
			mydata[4]=(byte)(this.timeOn1%60);
			mydata[5]=(byte)(this.timeOff1/60);
			mydata[6]=(byte)(this.timeOff1%60);
			mydata[7]=(byte)this.timerstatus1;
		}
		publicValues.myConnect.write(mydata,8);
		processLostConnect(ctx);
	}
	
	public void sendNightMode(final Context ctx){
		int i=0;
		byte[] senddata=new byte[7];
		senddata[i++]=(byte)0xa3;
		senddata[i++]=(byte)(this.nighttimertemp);
		senddata[i++]=(byte)(this.nighttimeOn/60);
		senddata[i++]=(byte)(this.nighttimeOn%60);
		senddata[i++]=(byte)(this.nighttimeOff/60);
		senddata[i++]=(byte)(this.nighttimeOff%60);
		senddata[i++]=(byte)(this.nighttimerstatus);
		publicValues.myConnect.write(senddata, 7);
		
		processLostConnect(ctx);
	}
	
	public void sendCountDown(final Context ctx){
		byte[] mydata=new byte[5];
		mydata[0]=(byte)0xa4;
		mydata[1]=(byte)(this.countdowntemp);
		mydata[2]=(byte)(this.countdowntime/60);
		mydata[3]=(byte)(this.countdowntime%60);
		mydata[4]=(byte)this.countdownstatus;
		publicValues.myConnect.write(mydata,5);
		processLostConnect(ctx);
	}
	
	/**
	 * Runs after the write, so the bytes have already been handed to myConnect when the warning
	 * shows. A status below 1 shows a toast and a dialog; Cancel calls
	 * ConnectActivity.SendBroadcast with "finish", and OK only closes the dialog.
	 */
	private void processLostConnect(Context ctx){
		if(publicValues.myConnect.getConnectStatus()<1){
			Toast.makeText(ctx, R.string.not_connected, Toast.LENGTH_SHORT).show();
			new AlertDialog.Builder(ctx) 
			.setMessage(R.string.not_connected)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					ConnectActivity.SendBroadcast(ctx, "finish");  
				}  
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){  
				@Override  
				public void onClick(DialogInterface dialog, int whichButton) {  
				} 
			}) 
			.show();  
		}
	}

	
}
