/*
 * Decodes framed replies from the heater and applies them to the shared heater state. Incoming
 * chunks go to ProcessDataCommand, which collects bytes between a 0x7E start marker and a 0x7A end
 * marker in a static buffer in publicValues, so one frame may span several calls. Each closed
 * frame is unescaped, XOR-decoded and checksum-checked by ProcessCommandEncryption, and the
 * payload then goes to ProcessData, which dispatches on its first byte. The handlers write fields
 * on publicValues.myEheaterHelper or MainActivity.funtionslist and post messages to the supplied
 * Handler. For password and acknowledgement replies they also send the next query through BtSend,
 * so the replies drive the connection handshake.
 */
package com.welrelix.ferrolieheater.Connect;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.welrelix.ferrolieheater.ConnectActivity;
import com.welrelix.ferrolieheater.MainActivity;
import com.welrelix.ferrolieheater.R;

import java.util.ArrayList;

public class ProssData {
	/**
	 * Receives every notification this class posts: updataCtrlListview posts what=0 after each
	 * state change, and the handshake steps post their own codes.
	 */
	private final Handler mHandler;
	int index;
	private Context ctx;
	/**
	 * The context is used only to show Toasts.
	 */
	public ProssData(Handler myhandle,Context ctx) {
		this.ctx = ctx;
		mHandler = myhandle;	
		
	}
	
	/**
	 * Takes a payload with framing, length and checksum already removed; its first byte selects
	 * the handler, and unknown codes are ignored.
	 */
	private void ProcessData(byte[] data){
		publicValues.showdata(data,data.length,0);
		Log.v("tag", "resv " + publicValues.byteToUnsigned(data[0]));
		switch (data[0])
		{
			case (byte)0xB0:
				ProcessB0(data);
				break;
			case (byte)0xB1:
				ProcessB1(data);
				break;
			case (byte)0xB2:
				ProcessB2(data);
				break;
			case (byte)0xB3:
				ProcessB3(data);
				break;
			case (byte)0xB4:
				ProcessB4(data);
				break;
			case (byte)0xB5:
				ProcessB5(data);
				break;
			case (byte)0xB6:
				ProcessB6(data);
				break;
			case (byte)0xB7:
				ProcessB7(data);
				break;	
			case (byte)0xB8:
				ProcessB8(data);
				break;	
			case (byte)0xDD:
				ProcessDD(data);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Each bit of data[1] maps to one flag, set to 1 or 0. For example, data[1]=0x81 sets status
	 * and isheating to 1 and the other six flags to 0. Bytes 2 to 5 are stored as unsigned values.
	 */
	private void ProcessB0(byte[] data){
		
		if(data.length<6)
			return;
		if((data[1] & (1<<0)) > 0)
			publicValues.myEheaterHelper.setStatus(1);
		else
			publicValues.myEheaterHelper.setStatus(0);
		
		if((data[1] & (1<<1)) > 0)
			publicValues.myEheaterHelper.setInstantheat(1);
		else
			publicValues.myEheaterHelper.setInstantheat(0);
		
		if((data[1] & (1<<2)) > 0)
			publicValues.myEheaterHelper.setHWN(1);
		else
			publicValues.myEheaterHelper.setHWN(0);
		
		if((data[1] & (1<<3)) > 0)
			publicValues.myEheaterHelper.setMidTemp(1);
		else
			publicValues.myEheaterHelper.setMidTemp(0);
		
		if((data[1] & (1<<4)) > 0)
			publicValues.myEheaterHelper.setMostMode(1);
		else
			publicValues.myEheaterHelper.setMostMode(0);
		
		if((data[1] & (1<<5)) > 0)
			publicValues.myEheaterHelper.setTimerONOFF(1);
		else
			publicValues.myEheaterHelper.setTimerONOFF(0);
		
		if((data[1] & (1<<6)) > 0)
			publicValues.myEheaterHelper.setNightTimerStatus(1);
		else
			publicValues.myEheaterHelper.setNightTimerStatus(0);
		
		if((data[1] & (1<<7)) > 0)
			publicValues.myEheaterHelper.setIsheating(1);
		else
			publicValues.myEheaterHelper.setIsheating(0);
		publicValues.myEheaterHelper.setCurtemp(publicValues.byteToUnsigned(data[2]));
		
		// What data[3] means depends on the temperature type already stored: 0 means set
		// temperature, anything else means head count. The type must therefore be known before a
		// B0 arrives.
		if(publicValues.myEheaterHelper.getTempType() == 0)
			publicValues.myEheaterHelper.setSettemp(publicValues.byteToUnsigned(data[3]));
		else
			publicValues.myEheaterHelper.setHeadCount(publicValues.byteToUnsigned(data[3]));

		publicValues.myEheaterHelper.setMode(publicValues.byteToUnsigned(data[4]));
		publicValues.myEheaterHelper.setErrorCode(publicValues.byteToUnsigned(data[5]));
		
		updataCtrlListview();
	}
	
	/**
	 * Carries two timer slots: bytes 1 to 6 and bytes 7 to 12. Each time is stored as
	 * hour*60+minute, so bytes 07 1E give 450.
	 */
	private void ProcessB1(byte[] data){
		if(data.length<13)
			return;
		publicValues.myEheaterHelper.setTimerTemp(publicValues.byteToUnsigned(data[1]));
		publicValues.myEheaterHelper.setTimerTemp1(publicValues.byteToUnsigned(data[7]));
		
		publicValues.myEheaterHelper.setTimeOn(publicValues.byteToUnsigned(data[2])*60+publicValues.byteToUnsigned(data[3]));
		publicValues.myEheaterHelper.setTimeOn1(publicValues.byteToUnsigned(data[8])*60+publicValues.byteToUnsigned(data[9]));
		
		publicValues.myEheaterHelper.setTimeOff(publicValues.byteToUnsigned(data[4])*60+publicValues.byteToUnsigned(data[5]));
		publicValues.myEheaterHelper.setTimeOff1(publicValues.byteToUnsigned(data[10])*60+publicValues.byteToUnsigned(data[11]));
		
		publicValues.myEheaterHelper.setTimerStatus(publicValues.byteToUnsigned(data[6]));
		publicValues.myEheaterHelper.setTimerStatus1(publicValues.byteToUnsigned(data[12]));
		updataCtrlListview();
	}
	
	/**
	 * Countdown reply: temperature, a time in hour*60+minute form, and a status byte.
	 */
	private void ProcessB2(byte[] data){
		if(data.length<5)
			return;

		publicValues.myEheaterHelper.setCountDownTemp(publicValues.byteToUnsigned(data[1]));		
		publicValues.myEheaterHelper.setCountDownTime(publicValues.byteToUnsigned(data[2])*60+publicValues.byteToUnsigned(data[3]));
		publicValues.myEheaterHelper.setCountDownStatus(publicValues.byteToUnsigned(data[4]));
		updataCtrlListview();
	}
	
	/**
	 * Night timer reply. Bit 6 of a B0 also writes NightTimerStatus, so whichever of the two
	 * replies arrives last decides the value.
	 */
	private void ProcessB3(byte[] data){
		if(data.length<7)
			return;

		publicValues.myEheaterHelper.setNightTimerTemp(publicValues.byteToUnsigned(data[1]));
		
		publicValues.myEheaterHelper.setNightTimeOn(publicValues.byteToUnsigned(data[2])*60+publicValues.byteToUnsigned(data[3]));
		publicValues.myEheaterHelper.setNightTimeOff(publicValues.byteToUnsigned(data[4])*60+publicValues.byteToUnsigned(data[5]));
		
		publicValues.myEheaterHelper.setNightTimerStatus(publicValues.byteToUnsigned(data[6]));
		
		updataCtrlListview();
	}
	
	/**
	 * Acknowledgements. Each success code sends the next query: A6 sends the functions query, A7
	 * sends the time, and A5 sends the full status query. A6 and A7 only do this while the main
	 * activity is not showing.
	 */
	private void ProcessB4(byte[] data){
		if(data.length<2)
			return;
		switch (data[1])
		{
			case (byte)0xA0:
				break;
			case (byte)0xA1:
				break;
			case (byte)0xA2:
				break;
			case (byte)0xA3:
				BtSend.sendAllStatusQuery(publicValues.myConnect);
				break;
			case (byte)0xA5:
				Log.d("process", "校准时间成功");
				BtSend.sendAllStatusQuery(publicValues.myConnect);
				mHandler.obtainMessage(8 ,1, -1).sendToTarget();
				break;
			case (byte)0xA6:
				Log.d("process", "查询机器类型成功");
				if(!ConnectActivity.is_mainactivity_isshowing){
					BtSend.sendFuntionsQuery(publicValues.myConnect);
					mHandler.obtainMessage(8 ,1, -1).sendToTarget();
				}
				break;
			case (byte)0xA7:
				Log.d("process", "查询功能列表成功");
				if(!ConnectActivity.is_mainactivity_isshowing){
					BtSend.sendTime(publicValues.myConnect);
					mHandler.obtainMessage(publicValues.MESSAGE_DEVICEFUNCTION_BACK ,1, -1).sendToTarget();
				}
				break;
			
			// Shows a Toast, then falls into default, which does nothing more.
			case (byte)0xCA:{
				Toast.makeText(ctx, ctx.getResources().getString(R.string.set_password_success), 1000).show();
			}
			default:
				break;
		}
	}
	/**
	 * Only three exact four-byte patterns set DeviceType; any other value leaves it unchanged.
	 */
	private void ProcessB5(byte[] data){
		if(data.length<5)
			return;
		if((data[1] == 0x00) &&(data[2] == 0x01) &&(data[3] == 0x00) &&(data[4] == 0x01))
			publicValues.DeviceType = 1;
		else if((data[1] == 0x00) &&(data[2] == 0x01) &&(data[3] == 0x00) &&(data[4] == 0x02))
			publicValues.DeviceType = 2;
		else if((data[1] == 0x00) &&(data[2] == 0x01) &&(data[3] == 0x00) &&(data[4] == 0x03))
			publicValues.DeviceType = 3;
		
	}
	
	/**
	 * data[1] is a count n, and the codes sit in data[2] to data[n+1]. If the frame is shorter
	 * than n+2, the previous list is kept. An existing list is cleared and refilled rather than
	 * replaced, so every holder of it sees the new contents.
	 */
	private void ProcessB6(byte[] data){
		int len;
		len = publicValues.byteToUnsigned(data[1]);
		if(data.length>=(len +2)){
			if(MainActivity.funtionslist == null)
				MainActivity.funtionslist = new ArrayList<Integer>();
			else
				MainActivity.funtionslist.clear();
			
			for(int i = 0;i<len;i++){
				MainActivity.funtionslist.add(publicValues.byteToUnsigned(data[i+2]));
			}
		}
	}
	
	private void ProcessB7(byte[] data){
		if(data.length<2)
			return;

		publicValues.myEheaterHelper.setWaterLeft(publicValues.byteToUnsigned(data[1]));
		updataCtrlListview();
	}
	
	private void ProcessB8(byte[] data){
		if(data.length<2)
			return;

		publicValues.myEheaterHelper.setShowerTime(publicValues.byteToUnsigned(data[1]));
		updataCtrlListview();
	}
	
	/**
	 * A zero result means a wrong password: it shows a Toast and posts MESSAGE_PASSWORD with
	 * arg1=1. Any nonzero result sends the device type query and posts arg1=0, which starts the
	 * handshake chain.
	 */
	private void ProcessDD(byte[] data){
		
		if(data.length<2)
			return;
		switch(publicValues.byteToUnsigned(data[1])){
		case 0:
			Toast.makeText(ctx, R.string.password_error, 1000).show();
			Log.d("process", "密码错误");
			mHandler.obtainMessage(publicValues.MESSAGE_PASSWORD ,1, -1).sendToTarget();
			break;
		default:
			Log.d("process", "密码正确");
			BtSend.sendDeviceTypeQuery(publicValues.myConnect);
			mHandler.obtainMessage(publicValues.MESSAGE_PASSWORD ,0, -1).sendToTarget();
			Log.d("process", "密码正确1");
			break;
		}
	}
	
	/**
	 * Plain frame layout: 7E, length high, length low, payload, 16-bit sum high, sum low, 7A.
	 * Returns the payload, or null on a bad start marker, length, checksum or end marker.
	 */
	public static byte[] ProcessCommand(byte[] message, int length)
	{
		byte[] command = new byte[length];
		int i, index, sum;
		byte[] data;
		int commandlenth;
		i = 0; index = 0;
		// 0x70 is an escape byte: the original value is 0x70 plus the following byte
		while (i < length)
		{
			if (message[i] == (byte)0x70)
			{
				// Byte addition wraps, so the escape pair 70 0E restores 0x7E. Two input bytes
				// produce one output byte, so unused bytes at the end of command stay zero.
				command[index] = (byte)(message[i]+message[i+1]);
				i++;
			}
			else
			{
				command[index] = message[i];
			}
			i++; index++;
		}
		if (command[0] == (byte)0x7E)
		{
			commandlenth = publicValues.byteToUnsigned(command[1])*256 + publicValues.byteToUnsigned(command[2]);
			if (commandlenth > (command.length - 6))
				return null;
			sum = 0;
			// index is reused here to hold the received big-endian checksum.
			index = publicValues.byteToUnsigned(command[commandlenth + 3])*256 + publicValues.byteToUnsigned(command[commandlenth + 4]);
			data = new byte[commandlenth];
			for (i = 0; i < commandlenth; i++)
			{
				sum += publicValues.byteToUnsigned(command[i + 3]);
				data[i] = command[i + 3];
			}
			// Example: 7E 00 02 B7 05 00 BC 7A has length 2 and sum 0xB7+0x05=0xBC, which matches,
			// so it returns {B7, 05}.
			if ((sum == index) && (command[commandlenth + 5] == (byte)0x7A))
			{
				return data;
			}
			else 
			{
				return null;
			}
		}
		else return null;		
	}
	
	/**
	 * Same layout as ProcessCommand, but the bytes between the markers are XOR-decoded after
	 * unescaping. decret counts the escape pairs so that length becomes the unescaped frame size.
	 */
	public static byte[]  ProcessCommandEncryption(byte[] message, int length)
	{
		byte[] command = new byte[length];
		int i, index, sum;
		byte[] data;
		int commandlenth;
		i = 0; index = 0;
		int decret = 0;
		// 0x70 is an escape byte: the original value is 0x70 plus the following byte
		while (i < length)
		{
			if (message[i] == (byte)0x70)
			{
				command[index] = (byte)(message[i]+message[i+1]);
				i++;decret++;
			}
			else
			{
				command[index] = message[i];
			}
			i++; index++;
		}
			
		length = length - decret;
		// every byte between the start and end markers is XOR-ed with 0xE9
		for(i = 1,index = 0;i<(length -1);i++,index++)
		{
			command[i] ^= 0xE9;
		}
		// Seven bytes is the shortest frame with a payload: start marker, two length bytes, one
		// payload byte, two checksum bytes and end marker.
		if (length < 7)
			return null;
		if ((command[0] == (byte)0x7E))
		{
			commandlenth = publicValues.byteToUnsigned(command[1])*256 + publicValues.byteToUnsigned(command[2]);
			if (commandlenth > (length - 6))
				return null;
			sum = 0;
			index = publicValues.byteToUnsigned(command[commandlenth + 3])*256 + publicValues.byteToUnsigned(command[commandlenth + 4]);
			data = new byte[commandlenth];
			for (i = 0; i < commandlenth; i++)
			{
				sum += publicValues.byteToUnsigned(command[i + 3]);
				data[i] = command[i + 3];
			}
			if ((sum == index) && (command[commandlenth + 5] == (byte)0x7A))
			{
				return data;
			}
			else 
			{
				return null;
			}
		}
		else return null;		
	}

	/**
	 * Reassembles frames from arbitrary chunks through the static buffer and length in
	 * publicValues. That state persists between calls, so a frame split across two reads still
	 * completes.
	 */
	public void ProcessDataCommand(byte[] command, int length)
    {
        byte[] resltdata;
        for (int i = 0; i < length; i++)
        {
            // A start marker always discards any partial frame and begins a fresh 256-byte buffer.
            if (command[i] == (byte)0x7E)
            {
            	publicValues.port_data_conmand = null;
            	publicValues.port_data_conmand = new byte[256];
                publicValues.port_data_conmand[0] = (byte)0x7E;
                publicValues.port_data_conmand_length = 1;
            }
            else if (command[i] == (byte)0x7A)
            {
                // An end marker with no open frame (length 0), or after an overflow, is dropped.
                if ((publicValues.port_data_conmand_length < 1) || (publicValues.port_data_conmand_length >= 256))
                {
                	publicValues.port_data_conmand_length = 0;
                    continue;
                }
                publicValues.port_data_conmand[publicValues.port_data_conmand_length] = (byte)0x7A;
                publicValues.port_data_conmand_length++;
                resltdata = ProcessCommandEncryption(publicValues.port_data_conmand, publicValues.port_data_conmand_length);
                
                if (resltdata != null)
                {
                    ProcessData(resltdata);
                }
                // The buffer is reset after each closed frame, whether or not decoding succeeded.
                publicValues.port_data_conmand_length = 0;
            }
            else
            {
                // Bytes outside a frame are ignored. A frame that reaches 256 bytes is abandoned,
                // and its remaining bytes are skipped until the next 0x7E.
                if ((publicValues.port_data_conmand_length < 1) || (publicValues.port_data_conmand_length >= 256))
                {
                	publicValues.port_data_conmand_length = 0;
                    continue;
                }
                publicValues.port_data_conmand[publicValues.port_data_conmand_length] = command[i];
                publicValues.port_data_conmand_length++;
            }
        }
    }
	
	/**
	 * Posts what=0, arg1=0 to the Handler after heater state has changed.
	 */
	private void updataCtrlListview(){
		Log.v("main", "BA 2");
		mHandler.obtainMessage(0,0,-1).sendToTarget();
	}
}
