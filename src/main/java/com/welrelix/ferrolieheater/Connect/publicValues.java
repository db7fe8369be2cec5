/*
 * Holds app-wide constants, static state and the byte helpers for the device link. Integer codes
 * name handler messages and activity request codes, while static fields share one WifiConnect,
 * socket client, Bluetooth adapter and EheaterHelper across screens. processSendMsg wraps a raw
 * command into an escaped frame with a 16-bit checksum, using byteToUnsigned so bytes add as
 * 0..255, and showdata logs buffers as hex. GetListFromString and GetStringFromList convert
 * between comma-separated text and integer lists in both directions.
 */
package com.welrelix.ferrolieheater.Connect;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Typeface;
import android.util.Log;

import com.welrelix.ferrolieheater.Eheater.EheaterHelper;

import java.util.ArrayList;
import java.util.List;

import socket.service.ClientServiceTcpUdp;

public class publicValues {

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_ERROR = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	
	
	public static final int MESSAGE_AUTOPAIR = 8;
	public static final int MESSAGE_SCANORCONECT =11;
	public static final int MESSAGE_DOWNBACK = 10;
	public static final int MESSAGE_ALARMTIMER = 11;
	public static final int MESSAGE_ALARM = 12;
	public static final int MESSAGE_MENU =13;
	public static final int MESSAGE_PLAY_TIMER =14;
	public static final int MESSAGE_TRIGGER = 15;
	public static final int MESSAGE_AUTOSECURITY = 16;
	public static final int MESSAGE_WIREDEVCOUNT = 17;
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	public static final int REQUEST_CHANGE_NAME = 3;
	public static final int REQUEST_SET_TIME = 4;
	public static final int REQUEST_SET_PASSWORD = 5;
	public static final int REQUEST_VOICECONTRL = 6;
	public static final int REQUEST_TIMER_RETURN = 7;
	public static final int REQUEST_SMS_SETTING = 8;
	public static final int REQUEST_CHOSSE_DEVICE = 9;
	public static final int REQUEST_ROUTER_SETTING = 10;
	public static final int UPDATA_LIST = 0;
	
	public static final int MOST_COUNT_DEV_INROOM = 10;
	
	public static final int MESSAGE_STARTWIFI = 2;
	public static final int MESSAGE_WIFICONNECTED = 4;
	public static final int MESSAGE_WIFIDISCONNECTED = 5;
	public static final int MESSAGE_SCANFINISH = 6;
	
	public static final int MESSAGE_TIMER = 7;
	public static final int MESSAGE_DEVICETYPE_BACK = 8;
	
	public static final int MESSAGE_SETSECURITY = 9;
	public static final int MESSAGE_DEVICEFUNCTION_BACK = 9;
	public static final int MESSAGE_PASSWORD = 7;
	public static final int MESSAGE_SETTIME_BACK = 10;

	public static final byte KEYWORD           = (byte)0xe9;
	public static final int ALARM_COUNTDOWN = 20;
	public static final int MAIN_ON_CODE = 0xf0;
	public static final int MAIN_OFF_CODE = 0x0f;
	public static final int UPDATA_DEV_LIST = 19;
	
	public static final int MESSAGE_ALARM_TIMER = 18;
	public static final int MESSAGE_CANCELCOUNTDOWN = 21;
	public static final int CTRL_UPDATA_LIST = 23;
	public static final int SEC_UPDATA_LIST = 22;
	
	public static final int BT_INIT_END = 24;
	public static final int MESSAGE_SEND = 26;
	/**
	 * Shared connection object: every EheaterHelper command is written through it, and its
	 * getConnectStatus decides whether the not-connected dialog appears.
	 */
	public static WifiConnect    myConnect;
	public static ClientServiceTcpUdp      mClientService;
	public static BluetoothAdapter     mBluetoothAdapter = null;
	public static String  addr="";
	public static int  locgroupcode=0;
	public static Typeface    typeFace;
	/**
	 * Fixed 256-byte buffer whose meaningful prefix length is kept separately in
	 * port_data_conmand_length.
	 */
	public static byte[]        port_data_conmand = new byte[256];
	public static int           port_data_conmand_length = 0;
	public static EheaterHelper     myEheaterHelper;
	public static int           loc_wire_numb_count = 0;
	public static int           devliston=0;
	public static int DeviceType =1;
    /**
     * Maps a signed byte to 0..255 by adding 256 to negatives, e.g. (byte)0xA0 = -96 becomes 160;
     * processSendMsg relies on it so checksum bytes add as unsigned values.
     */
    public static int byteToUnsigned(byte b) {
    	int iout;
		if(b>=0)
		{
			iout = b;
		}else
		{
			iout = b+256;
		}
		return iout;
    }  
    /**
     * Splits on commas and parses each piece, e.g. "3,5,7" gives [3,5,7] and "3," gives [3]; null
     * or empty input gives an empty list, while an empty piece as in "3,,5" or any non-numeric
     * piece makes Integer.parseInt throw NumberFormatException.
     */
    public static  List<Integer>  GetListFromString(String strlist)
	{
    	 List<Integer> numIntegerson = new ArrayList<Integer>();
         if(strlist==null || strlist.equals(""))
         	return numIntegerson;
         else
         {
    		 while (strlist.indexOf(",")!=-1)
    		 {
    			 String NumStr = strlist.substring(0,strlist.indexOf(","));
    			 strlist = strlist.substring(strlist.indexOf(",")+1);
    			 numIntegerson.add(Integer.parseInt(NumStr));
    		 }
    		 if(!(strlist==null || strlist.equals("")))
    			 numIntegerson.add(Integer.parseInt(strlist));
         }
    	 return numIntegerson;	
	}
    /**
     * Inverse of GetListFromString: joins values with commas and no trailing comma, e.g. [3,5,7]
     * gives "3,5,7"; an empty list gives the empty string.
     */
    public static  String  GetStringFromList(List<Integer> list)
	{
     	 String liststr="";
        if(list.size()>0)
        {
        	for(int i=0;i<list.size()-1;i++)
        	{
        		liststr += list.get(i)+",";
        	}
        	liststr += list.get(list.size()-1);
        }
        return 	liststr;
	}
    /**
     * Logs the first len bytes as two-digit hex with a send or receive prefix; for type 1 the line
     * ends with the text 7A, the same byte processSendMsg puts at the end of every frame.
     */
    public static void showdata(byte[] message, int len, int type)
	{
		 String rsltString="";
		for(int i=0; i<len; i++)
		{
			rsltString += String.format("%02X ", message[i]);
		}
		if(type==1)
		{
			rsltString="send :"+ rsltString + "7A";
		}
		else
			rsltString="receive :"+ rsltString;
		Log.d("showdata", rsltString);
	}
    /** Frames a message: 0x7E, length, payload, checksum, 0x7A; 0x70/0x7A/0x7E bytes are escaped with 0x70. */
    public static byte[] processSendMsg(byte[] message)
    {
    		// Worked example: payload A0 00 01 has length 00 03 and sum 160+0+1=161=00A1, so the
    		// frame is 7E 00 03 A0 00 01 00 A1 7A.
    		int len=message.length;
    		// Scratch buffer; the escaped frame before its closing byte must fit in 512 bytes, and
    		// each payload byte can take two bytes when escaped.
    		byte[] send=new byte[512];
    		if(len>0) 
    		{
    			int index=0;
    			int sum=0;
    			byte tepm0,tepm1;
    			send[index]=(byte)0x7e;
    			index++;
    			tepm0=(byte)((len/256)%256);
    			tepm1=(byte)(len%256);
    			// A reserved value becomes 0x70 followed by its low nibble, so 0x7E is sent as 70
    			// 0E, 0x7A as 70 0A and 0x70 itself as 70 00, which keeps the start and end
    			// markers from appearing inside the frame.
    			if(tepm0==0x70 || tepm0==0x7a || tepm0==0x7e)
    			{
    				send[index]=0x70;
    				index++;
    				send[index]=(byte)(tepm0&0x0f);
    				index++;
    			}
    			else
    			{
    				send[index]=tepm0;
    				index++;
    			}
    			if(tepm1==0x70 || tepm1==0x7a || tepm1==0x7e)
    			{
    				send[index]=0x70;
    				index++;
    				send[index]=(byte)(tepm1&0x0f);
    				index++;
    			}
    			else
    			{
    				send[index]=tepm1;
    				index++;
    			}
    			
    			for(int i=0;i<len;i++)
    			{
    				// The checksum adds only the unescaped payload bytes; the length bytes are not
    				// included.
    				sum += publicValues.byteToUnsigned(message[i]); 
    				if(message[i]==0x70 || message[i]==0x7a || message[i]==0x7e)
    				{
    					send[index]=0x70;
        				index++;
        				send[index]=(byte)(message[i]&0x0f);
        				index++;
    				}
    				else
    				{
    					send[index]=message[i];
    					index++;
    				}
    			}
    			// Like the length, the sum goes high byte first, reduced modulo 65536, and is
    			// escaped the same way.
    			tepm0=(byte)((sum/256)%256);
    			tepm1=(byte)(sum%256);
    			if(tepm0==0x70 || tepm0==0x7a || tepm0==0x7e)
    			{
    				send[index]=0x70;
    				index++;
    				send[index]=(byte)(tepm0&0x0f);
    				index++;
    			}
    			else
    			{
    				send[index]=tepm0;
    				index++;
    			}
    			if(tepm1==0x70 || tepm1==0x7a || tepm1==0x7e)
    			{
    				send[index]=0x70;
    				index++;
    				send[index]=(byte)(tepm1&0x0f);
    				index++;
    			}
    			else
    			{
    				send[index]=tepm1;
    				index++;
    			}
    			
    			// Copies the used bytes into an array one longer so the 0x7A end marker can be
    			// appended.
    			byte[] sendmsg= new byte[index+1];
    			for(int j=0;j<index;j++)
    			{
    				sendmsg[j]=send[j];
    			}
    			sendmsg[index]=0x7a;
    			return sendmsg;
    		}
    		else
    		{
    			// An empty payload yields null instead of a frame, so callers must check the
    			// result.
    			return null;
    		}
    }
    
}
