/*
 * Builds the heater's command payloads and hands them to a Connect, which frames and sends them.
 * Each query is a single opcode byte from 0xa5 to 0xad. sendTime adds the phone's current local
 * time to its opcode. sendModifyPsw sends opcode 0xca with a four-character password. sendPsw
 * sends the password bytes raw through writedirect, with no frame and no retry.
 */
package com.welrelix.ferrolieheater.Connect;

import android.util.Log;

import java.util.Calendar;

public class BtSend {
	
	 /**
	  * Sends nine bytes: opcode 0xa5, the year as high then low byte, then month, weekday, day of
	  * month, hour, minute and second, all read from the default-zone Calendar.
	  */
	 public static void sendTime(Connect myConnect) {
	        byte[] mydata;
	       
	        Calendar c = Calendar.getInstance();
		    mydata= new byte[9];
		    mydata[0]=(byte)0xa5;
		    mydata[1]=(byte)(c.get(Calendar.YEAR)/256%256);
		    mydata[2]=(byte)(c.get(Calendar.YEAR)%256);
		    // Calendar months count from 0, so adding 1 sends January as 1 and December as 12.
		    mydata[3]=(byte)(c.get(Calendar.MONTH)+1);
		    // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 sends Sunday as 0 and Saturday as
		    // 6.
		    mydata[4]=(byte)(c.get(Calendar.DAY_OF_WEEK)-1);
		    mydata[5]=(byte)(c.get(Calendar.DAY_OF_MONTH));
		    // HOUR_OF_DAY is the 24-hour clock, so the value sent is from 0 to 23.
		    mydata[6]=(byte)(c.get(Calendar.HOUR_OF_DAY));
		    mydata[7]=(byte)(c.get(Calendar.MINUTE));
		    mydata[8]=(byte)(c.get(Calendar.SECOND));
		       
	        myConnect.write(mydata, mydata.length);
	      
	    }
	 
	 
	 public static void sendDeviceTypeQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xa6;
		     
	        myConnect.write(mydata, mydata.length);

	      
	    }
	 
	 public static void sendFuntionsQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xa7;
		     
	        myConnect.write(mydata, mydata.length);

	      
	    }
	 
	 
	 public static void sendWaterLeftQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xa8;
		     
	        myConnect.write(mydata, mydata.length);

	      
	    }
	 
	 public static void sendShowerTimeQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xa9;
		     
	        myConnect.write(mydata, mydata.length);

	      
	    }
	 
	 
	 public static void sendTimerQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xaa;
		       
	        myConnect.write(mydata, mydata.length);
	      
	    }
	 
	 public static void sendCountDownQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xab;
		       
	        myConnect.write(mydata, mydata.length);
	      
	    }
	 public static void sendNightModeQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xac;
		       
	        myConnect.write(mydata, mydata.length);
	      
	    }
	 
	 public static void sendAllStatusQuery(Connect myConnect) {
	        byte[] mydata;
		    mydata= new byte[1];
		    mydata[0]=(byte)0xad;
		       
	        myConnect.write(mydata, mydata.length);
	      
	    }
	 
	 /**
	  * Sends opcode 0xca followed by the first four bytes of the password; a password of any other
	  * length sends nothing.
	  */
	 public static void sendModifyPsw(Connect myConnect, String newpassword) {
	        byte[] mydata;
		    mydata= new byte[5];
		    mydata[0]=(byte)0xca;
		    if(newpassword.length()==4)
		    {
		    	byte[] psw = newpassword.getBytes();
		       
		    	mydata[1]=psw[0];
		    	mydata[2]=psw[1];
		    	mydata[3]=psw[2];
		    	mydata[4]=psw[3];
		        myConnect.write(mydata, mydata.length);
		    	
		    	
		    }
	          
	      
	    }
	 
	 /**
	  * The password bytes go out with no opcode, frame or checksum.
	  */
	 public static void sendPsw(Connect myConnect, String newpassword) {
		    byte[] psw = newpassword.getBytes();
			myConnect.writedirect(psw);
			Log.d("send", "password sent");
	    }
	 
	 
}
