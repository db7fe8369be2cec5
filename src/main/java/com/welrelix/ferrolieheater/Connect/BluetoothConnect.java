/*
 * Wraps byte commands in the heater's frame and writes them through BluetoothChatService, and
 * resends a frame when no reply comes in time. write resets the shared resend count and calls
 * sendMessage. sendMessage stores the message in Connect's static fields, builds the escaped
 * frame, writes it, clears isback and starts an AutoReSendThread. That thread polls isback and
 * calls sendMessage again if no reply comes. Create must run before Start, Connect, write or
 * writedirect, since those use mChatService.
 */
package com.welrelix.ferrolieheater.Connect;

import android.content.Context;
import android.os.Handler;

public class BluetoothConnect extends Connect {

	 public static final int MOST_COUNT_DEV_INROOM = 10;
	 private static int waitingback = 0;
	 public BluetoothChatService mChatService = null;   // service 
	 private Context ctx = null;
	 private final Handler mHandler;  // message processing handle
	  
	public BluetoothConnect(Handler handlerin, Context ctxin)
	{
		ctx = ctxin;
		mHandler = handlerin;
	}
	private void sendMessage(byte[] message,int len) {
		// The message and its length are saved even when not connected, so a resend thread always
		// finds the last request; isback is set to 1 first, so an early return leaves nothing
		// waiting on a reply.
		Connect.isback = 1;
		Connect.lastMsg = message;
		Connect.lastLen = len;

		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			return;
		}
		// Check that there's actually something to send
		if (len > 0) {
			//frame: 7e, length (2 bytes), data, sum check (2 bytes), 7a
			//70, 7a and 7e are escaped as 70 followed by their low nibble
			
			byte[] send = new byte[512];
			//just for guess,may not reach index 511
			int temp_it = 0;

			int sum=0; 
			send[0]= 0x7e;
			temp_it = 1;

			byte byteHheader ;
			byte byteLheader ;
			// The length is sent high byte first. For len 1 this gives 0x00 then 0x01; a byte of
			// 0x70, 0x7a or 0x7e is written as 0x70 and its low nibble, so 0x7e becomes 0x70 0x0e.
			byteHheader=(byte) (len/256%256);
			byteLheader=(byte) (len%256);
			
			if( byteHheader==(byte)0x70 || byteHheader==(byte)0x7a || byteHheader==(byte)0x7e )
			{
				send[temp_it]= 0x70;
				send[2] = (byte) (byteHheader & 0x0f);
				temp_it +=2;
			}
			else
			{
				send[temp_it]= byteHheader;
				temp_it +=1;
			}

			if( byteLheader==(byte)0x70 || byteLheader==(byte)0x7a || byteLheader==(byte)0x7e )
			{
				send[temp_it]= 0x70;
				send[temp_it+1] = (byte) (byteLheader & 0x0f);
				temp_it +=2;
			}
			else
			{
				send[temp_it]= byteLheader;
				temp_it +=1;
			}	
			
			
			
			for(int i=0;i<len;i++)
			{			   
				// The checksum adds each data byte as unsigned (0 to 255) before escaping, so a
				// 0xa6 byte adds 166, not a negative value.
				sum+=publicValues.byteToUnsigned(message[i]);

				byte b = message[i];
				
				if( b==(byte)0x70 || b==(byte)0x7a || b==(byte)0x7e )
				{
					send[temp_it] = 0x70;
					send[temp_it+1] = (byte) (b & 0x0f);
					temp_it +=2;
				}
				else
				{
					send[temp_it]= b;
					temp_it +=1;
				}
			}

			// The sum is split high byte first, like the length. For the one-byte query 0xa6 the
			// sum 166 gives 0x00 0xa6, and the frame reads 7e 00 01 a6 00 a6 7a.
			byteHheader=(byte) (sum/256%256) ;
			byteLheader=(byte) (sum%256);
			//add SUM check, escaped the same way
			if( byteHheader==(byte)0x70 || byteHheader==(byte)0x7a || byteHheader==(byte)0x7e )
			{
				send[temp_it] = 0x70;
				send[temp_it+1] = (byte) (byteHheader & 0x0f);
				temp_it +=2;
			}
			else
			{
				send[temp_it]= byteHheader;
				temp_it +=1;
			}

			if( byteLheader==(byte)0x70 || byteLheader==(byte)0x7a || byteLheader==(byte)0x7e )
			{
				send[temp_it] = 0x70;
				send[temp_it+1] = (byte) (byteLheader & 0x0f);
				temp_it +=2;
			}
			else
			{
				send[temp_it]= byteLheader;
				temp_it +=1;
			}
			
			byte[]  sendmsg = new byte[512];
			int offset = 0;
			for(int i=0;i<temp_it;i++)
			{
				if(i==0)
				{
					sendmsg[i]= send[i]; //head first
					offset++;
				}
				else 
				{
					byte b = send[i];
					if( b==(byte)0x70 || b==(byte)0x7a || b==(byte)0x7e )
					{
						sendmsg[offset]= 0x70;
						sendmsg[offset+1]= (byte) (b & 0x0f);
						offset+=2;
					}
					else
					{
						sendmsg[offset]= b;
						offset++;
					}
				}
			}
			// The result is sized to the bytes built plus one, so the 0x7a end flag fits in the
			// last slot.
			byte[] sendmsg1 = new byte[offset+1];
			for(int i=0;i<offset;i++)
			{
				sendmsg1[i] = sendmsg[i];
			}
			sendmsg1[offset]= (byte)0x7a; //end flag
			mChatService.write(sendmsg1);
			// isback is cleared only after the write, and the thread started next resends this
			// frame unless isback turns back to 1 within 1500 ms.
			isback = 0;
			AutoReSendThread t1 = new AutoReSendThread(1500);
			t1.start();
		}
	}
	
		
	 /**
	  * Waits up to the given number of milliseconds for a reply, in 10 ms steps, and resends the
	  * last frame once if none came; its resend starts a new thread of its own.
	  */
	 public class AutoReSendThread extends Thread {
		int times;
		AutoReSendThread(int mytime)
		{
			times=mytime;
		}
		public void run() {
			int i=0;
			try
			{
				// With 1500 this makes 150 checks about 10 ms apart; the loop stops early once
				// isback is 1 or resendcount is above 2.
				for(i=0;i< times/10;i++)
				{
					if(isback==1|| resendcount>2)
						break;
					Thread.sleep(10);
				}
				// i reaches times/10 only if the loop ran to the end without a break, which means
				// no reply came and the resend limit was not passed.
				if( i>= times/10)  //no back
				{
					sendMessage(lastMsg, lastLen);
					resendcount++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
 }

	@Override
	public void read() {

	}

	@Override
	public void write(byte[] msgIn, int len) {
		resendcount = 0;
		sendMessage(msgIn, len);
	}
	
	@Override
	public int getConnectStatus() {
		// Returns -1 before Create has made the service, 1 while it is connected and 0 in any
		// other state.
		if(mChatService == null)
			return -1;
		else
			if(mChatService.getState() == BluetoothChatService.STATE_CONNECTED)
				return 1;
			else
				return 0;
	}

	@Override
	public void Connect() {
		// Uses the device given through setDevice.
		mChatService.connect(device);
		
	}

	@Override
	public void disConnect() {
		if(mChatService !=null)
			mChatService.stop();
	}

	@Override
	public void Create() {
		// Makes the service only once, so repeated calls keep the same service and handler.
		if (mChatService == null)
			mChatService = new BluetoothChatService(ctx, mHandler);
		
	}

	@Override
	public void Destory() {
		  if (mChatService != null) mChatService.stop();
	}

	@Override
	public void Start() {
		if (mChatService != null) {
	        // Starts the service only from STATE_NONE, so calling Start again while it is
	        // listening or connected has no effect.
	        if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
	          // Start the Bluetooth chat services
	        	mChatService.start();
	        }
	    }
	}

	@Override
	public void writedirect(byte[] send) {
		
		// Sends the bytes as they are, with no frame or checksum, and starts no resend thread.
		mChatService.write(send);
	
	}

}
