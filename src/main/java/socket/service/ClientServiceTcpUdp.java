/*
 * Manages one TCP client connection to a device server, plus UDP discovery of such devices, and
 * reports every outcome to the caller's Handler as Message objects rather than through return
 * values. link or linkwithPSW opens the socket and then starts three helpers that share the stream
 * and socket fields: a ReadThread that receives packets, a HeartwaitThread idle watchdog that
 * ReadThread restarts on each packet, and a SendPasswordThread that writes the password. link
 * alone also starts a periodic urgent-byte heartbeat. close() is the single teardown path that the
 * threads, send failures and timeouts all funnel into. findfortype fills the static discovery list
 * by validating UDP replies with isOurDevicehf.
 */
package socket.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import socket.helper.MyLog;
import socket.helper.PublicValues;
import socket.helper.Str16ToBuffer;

public class ClientServiceTcpUdp {
	private Socket mSocket =null;
	private SocketAddress socAddress =null;
	private ReadThread mReadThread;
	private Handler mHandler;
	private Context mContext;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream =null;

	/**
	 * The static lists below are shared by every instance and are created lazily on first insert,
	 * so they stay null until something is added.
	 */
	private static int count = 0;
	/**
	 * Only ever set to 1 by stopFindfortype; nothing in this class reads it back.
	 */
	private int stopfind = 0;
	private int readfailcount = 0;
	/**
	 * Re-entry guard for close(): 1 while a teardown is running, so a nested close() (for example
	 * from a failed "end" write inside close) returns at once instead of recursing.
	 */
	private int iscloseing = 0;

	public static List<String> findServers;
	public static List<ConnectDevice> findServerlist;

	public ClientServiceTcpUdp(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * Adds the IP only if no equal string is already present, so the list keeps one entry per
	 * address.
	 */
	private void addServerIpList(String Ip) {
		if (findServers != null) {
			for (String s : findServers) {
				if (s.equals(Ip)) {
					return;
				}
			}
			findServers.add(Ip);
		} else {
			findServers = new ArrayList<String>();
			findServers.add(Ip);
		}
	}
	/**
	 * Deduplicates by address, not MAC, so a second reply from the same IP is ignored even if its
	 * payload differs; synchronized because scan callbacks may arrive concurrently.
	 */
	private synchronized void addFindIp(ConnectDevice device) {

		if (device != null){
			if(findServerlist == null) {
				findServerlist = new ArrayList<ConnectDevice>();
			}
			for (ConnectDevice s : findServerlist) {
				if (s.getAddress().equals(device.getAddress())) {
					return;
				}
			}

			findServerlist.add(device);
		}
	}

	/**
	 * @see 发送GBK编码数据
	 * @param data
	 */
	public void sendData(String data) {
		try {
			sendData(data.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			MyLog.log("发送数据异常",e);
		}
	}

	/**
	 * Validates the text as hex before converting, so malformed input only produces a ShowData
	 * message and nothing is written.
	 */
	public void sendData16(String str) {
		if(!Str16ToBuffer.vali16Str(str)) {
			showData("16进制数据格式错误");
			return ;
		}
		byte[] buffer = Str16ToBuffer.hexStringToByte(str);
		sendData(buffer);
	}

	/**
	 * Requires mSocket to be non-null whenever mOutputStream is set, which link, linkwithPSW and
	 * ReadThread maintain. On a write failure the stream is closed and nulled first, so the nested
	 * close() skips its own "end" write, then the whole connection is torn down.
	 */
	public synchronized void sendData(byte[] data) {
		if (mOutputStream != null && mSocket.isConnected()) {
			Log.d("close", "senddata");
			try {
				mOutputStream.write(data);
				mOutputStream.flush();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				MyLog.log("发送数据异常",e1);
				Log.d("close", "close1");
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
						mOutputStream = null;
					}
					close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				MyLog.log("发送数据异常",e1);
				Log.d("close", "close2");
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
						mOutputStream = null;
					}
					Log.d("close", "close2-1");
					close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			showData("未连接服务器");
		}
	}

	/**
	 * @see 建立连接
	 * @param ip
	 */

	public void link(String ip) {
		try {
			Log.d("close", "close3");
			close();
			MyLog.log("ip1:"+ip);
			MyLog.log("PublicValues.Path:9999");
			mSocket = new Socket();
			// Declares a local that shadows the socAddress field, so link never updates the field,
			// unlike linkwithPSW. The connect below blocks for up to 5000 ms before throwing.
			SocketAddress socAddress = new InetSocketAddress(ip, PublicValues.Path);
			mSocket.connect(socAddress, 5000);
			if (mSocket != null && mSocket.isConnected()) {
				//发送 连接成功的消息
				showData("服务器连接成功");
				//取得输出流
				mOutputStream = mSocket.getOutputStream();
				//重启接收线程
				if ((mReadThread != null) && (!mReadThread.isInterrupted())) {
					// Interrupting only sets a flag; the old reader notices it at its next loop
					// check, after any blocking read returns.
					mReadThread.interrupt();
					mReadThread = null;
				}
				// Only link starts the heartbeat; linkwithPSW relies on the read timeout and
				// watchdog alone.
				heartbeat();
				myHeartwaitThread = new HeartwaitThread();
				myHeartwaitThread.start();
				mReadThread = new ReadThread("");
				mReadThread.start();
				// what 4 reports the connect result: arg1 0 means connected, arg1 1 means failed;
				// every exit path of this method sends exactly one of these.
				mHandler.obtainMessage(4, 0, -1).sendToTarget();
			} else {
				mHandler.obtainMessage(4, 1, -1).sendToTarget();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			MyLog.log("连接服务器异常",e);
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		} catch (IOException e) {
			MyLog.log("连接服务器异常",e);
			e.printStackTrace();
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		}
	}

	/**
	 * Differs from link by not calling close() first: a connected socket is closed directly and
	 * replaced, so no "end" is sent and the old reader only stops when its read fails. The
	 * password is handed to the new ReadThread for sending.
	 */
	public void linkwithPSW(String ip,String psw) {
		try {
			Log.d("close", "close4");
			stopFindfortype();
			MyLog.log("ip1:"+ip);
			MyLog.log("PublicValues.Path:9999");
			if(mSocket == null || !mSocket.isConnected()) {
				mSocket = new Socket();
			}
			if(mSocket.isConnected()) {
				mSocket.close();
				mSocket = new Socket();
			}
			socAddress = new InetSocketAddress(ip, PublicValues.Path);
			mSocket.connect(socAddress, 5000);
			if (mSocket != null && mSocket.isConnected()) {
				//发送 连接成功的消息
				showData("服务器连接成功");
				//取得输出流
				mOutputStream = mSocket.getOutputStream();
				//取得输入流
				mInputStream = mSocket.getInputStream();
				if ((myHeartwaitThread != null) && (!myHeartwaitThread.isInterrupted())) {
					myHeartwaitThread.interrupt();
					myHeartwaitThread = null;
				}
				myHeartwaitThread = new HeartwaitThread();
				myHeartwaitThread.start();
				//重启接收线程
				if ((mReadThread != null) && (!mReadThread.isInterrupted())) {
					mReadThread.interrupt();
					mReadThread = null;
				}
				mReadThread = new ReadThread(psw);
				mReadThread.start();
				mHandler.obtainMessage(4, 0, -1).sendToTarget();
			} else {
				mHandler.obtainMessage(4, 1, -1).sendToTarget();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			MyLog.log("连接服务器异常",e);
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		} catch (IOException e) {
			MyLog.log("连接服务器异常",e);
			e.printStackTrace();
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		}
	}

	/**
	 * Extracts the first frame that ends in 0x7a, counted from the last 0x7e before it, delimiters
	 * included, or returns null if no 0x7a occurs in the first byte_num bytes. Example:
	 * {0x01,0x7e,0x05,0x7a} with byte_num 4: the 0x7e resets the frame and drops 0x01, 0x05 is
	 * appended, 0x7a closes it, giving {0x7e,0x05,0x7a}. With no 0x7e, every byte before 0x7a is
	 * kept.
	 */
	public byte[] ProcessDataCommand(byte[] buf, int byte_num) {
		byte port_data_conmand[] = new byte[buf.length];
		int port_data_conmand_length = 0;
		byte[] Data = null;

		if (byte_num > 0) {
			for (int i = 0; i < byte_num; i++) {
				if (buf[i] == 0x7e) {
					port_data_conmand = new byte[buf.length];
					port_data_conmand[0] = 0x7e;
					port_data_conmand_length = 1;
				} else if (buf[i] == 0x7a) {
					port_data_conmand[port_data_conmand_length++] = 0X7a;
					Data = new byte[port_data_conmand_length];
					for (int m = 0; m < Data.length; m++){
						Data[m] = port_data_conmand[m];
					}
					return Data;
				} else {
					port_data_conmand[port_data_conmand_length++] = buf[i];
				}
			}
		}
		return Data;
	}

	public void stopFindfortype() {
		stopfind =1;
	}

	/**
	 * Sends "end" to the peer while the stream still exists, then stops the reader and password
	 * threads and closes output, input and socket in that order. Nulling mSocket is what makes the
	 * heartbeat and the watchdog exit on their next check.
	 */
	public synchronized void close() {
		if(iscloseing == 1){
			return;
		}
		iscloseing = 1;
		Log.d("close","关闭客服端");
		if (mOutputStream != null && mSocket.isConnected()) {
			Log.d("close","send-end");
			sendData("end");
		}
		if (mReadThread != null) {
			if (mReadThread.isAlive()) {
				if (!mReadThread.isInterrupted()) {
					mReadThread.interrupt();
					mReadThread = null;
				}
			}
		}
		Log.d("close","0");
		if (mySendPasswordThread != null) {
			if (mySendPasswordThread.isAlive()) {
				if (!mySendPasswordThread.isInterrupted()) {
					mySendPasswordThread.interrupt();
					mySendPasswordThread = null;
				}
			}
		}
		Log.d("close","1");
		try {
			if (mOutputStream != null) {
				MyLog.log("关闭输出流");
				mOutputStream.close();
				mOutputStream = null;

			}
			Log.d("close","2");
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
			Log.d("close","3");
			if (mSocket != null) {
				MyLog.log("关闭Socket");
				mSocket.close();
				mSocket = null;
			}
			Log.d("close","4");
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.log("关闭客服端异常",e);
		}
		iscloseing = 0;
	}

	/**
	 * Returns 1 only while a socket object exists and has connected; close() nulls the field, so
	 * after teardown this reports 0.
	 */
	public int getState(){
		if(mSocket !=null && mSocket.isConnected()){
			return 1;
		}else{
			return 0;
		}
	}

	private void showData(String text) {
		Message msg = mHandler.obtainMessage();
		msg.what = PublicValues.ShowData;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	HeartwaitThread myHeartwaitThread ;
	/**
	 * Idle watchdog: 120 sleeps of 100 ms make about 12 s. It exits quietly if interrupted or once
	 * mInputStream is null; otherwise it calls close(), so a link with no packet for 12 s is
	 * dropped.
	 */
	private class HeartwaitThread extends Thread{
		@Override
		public void run(){
			int waitnumber=0;
			while (waitnumber<120) {
				if ((isInterrupted()) || (mInputStream == null)) {
					return;
				}
				try {
					Thread.sleep(100l);
					waitnumber++;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					return;
				}
			}
			Log.d("close", "close10");
			close();
			super.run();
		}
	}
	SendPasswordThread mySendPasswordThread;
	/**
	 * @see 读取数据线程
	 *
	 */
	private class ReadThread extends Thread {
		private String psw;
		public ReadThread(String psw){
			this.psw = psw;
		}
		@Override
		public void run() {
			MyLog.log("客服端等待数据");
			try {
				mOutputStream = mSocket.getOutputStream();
				mInputStream = mSocket.getInputStream();
				// The password sender is restarted with each reader so that only one is sending at
				// a time.
				if((mySendPasswordThread != null)&&(!mySendPasswordThread.isInterrupted())){
					mySendPasswordThread.interrupt();
					mySendPasswordThread = null;
				}
				mySendPasswordThread = new SendPasswordThread(psw);
				mySendPasswordThread.start();

				while (!isInterrupted()) {
					if (mInputStream == null) {
						Log.d("close", "close7");
						break;
					}
					byte[] buffer = new byte[1024];
					Log.d("close", "r0");
					// With a 15000 ms timeout, a silent peer makes read throw, which lands in the
					// catch below and tears the connection down.
					mSocket.setSoTimeout(15000);
					int size = mInputStream.read(buffer);
					Log.d("close", "r1");
					// A negative size means end of stream; each one waits 10 ms, so the 41st
					// consecutive one, about 0.4 s later, ends the loop. Any successful read
					// resets the count.
					if (size < 0) {
						readfailcount ++ ;
						Log.d("readfailcount","readfailcount:"+readfailcount);
						if(readfailcount >40) {
							Log.d("close", "close9");
							break;
						}else{
							sleep(10l);
							continue;
						}
					} else {
						readfailcount = 0;
					}
					// Only the first three bytes are decoded, which is enough to recognise the
					// "end" marker sent by close(); they are also what the ShowData message
					// displays.
					String msg = new String(buffer, 0, 3, "GBK");
					if (msg != null && msg.equals("end")) {
						MyLog.log("退出");
						Log.d("close", "close8");
						break;
					} else {
						// restart the idle-timeout watchdog on every received packet
						if ((myHeartwaitThread != null) && (!myHeartwaitThread.isInterrupted())) {
							myHeartwaitThread.interrupt();
							myHeartwaitThread = null;
						}
						myHeartwaitThread = new HeartwaitThread();
						myHeartwaitThread.start();
						// Packets shorter than 4 bytes still restart the watchdog but are not
						// forwarded.
						if (size < 4) {
							buffer = null;
							continue;
						}
						Log.d("close", "r2");
						showData16(buffer, size);
						showData(msg);
						MyLog.log("读入数据:"+msg);
					}
				}
				showData("与服务器断开连接");
				mHandler.obtainMessage(5, 1, -1).sendToTarget();
				Log.d("close", "close5");
				close();
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.log("读入数据异常",e);
				showData("与服务器断开连接");
				mHandler.obtainMessage(5, 1, -1).sendToTarget();
				Log.d("close", "close6");
				close();
				Log.d("close", "close7");
			}
			MyLog.log("客服端等待数据线程关闭");
			super.run();
		}

		/**
		 * Passes the whole 1024-byte buffer with the valid length in arg1; the receiver must use
		 * arg1, not the array length.
		 */
		private void showData16(byte[] buffer, int len) {

			Message msg = mHandler.obtainMessage();
			msg.what = PublicValues.ShowData16;
			msg.obj = buffer;
			msg.arg1 = len;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs 49 steps of 48 ms, about 2.35 s, and writes the password on steps 0, 16, 32 and 48, so
	 * four times in total, GBK-encoded via sendData(String).
	 */
	private class SendPasswordThread extends Thread{
		String psw ;
		public SendPasswordThread(String psw){
			this.psw = psw;
		}
		@Override
		public void run() {
			int waitnumber=0;
			while (waitnumber<49) {
				try {
					if (isInterrupted()) {
						return ;
					}
					if(waitnumber%16 == 0){
						sendData(psw);
						Log.d("showdata","send password");
					}
					Thread.sleep(48l);
					waitnumber++;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					return ;
				}
			}

			super.run();
		}
	}

	private void heartbeat() {
		new Thread() {
			// Captures the socket at start so the loop can tell when link has replaced mSocket
			// with a new connection.
			private Socket socket = mSocket;

			public void run() {
				MyLog.log("心跳包");
				// Probes the link every 10 s with one urgent byte. Once close() has nulled mSocket
				// (after a failure) or a new link has replaced it, the next pass breaks out.
				for(;;) {
					try {
						if (isInterrupted()) {
							break;
						}
						sleep(10000l);
						if(mSocket != null && mSocket == socket){
							mSocket.sendUrgentData(0xFF);
							MyLog.log("心跳包");
						}else{
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						MyLog.log("心跳包关闭线程");
						Log.d("close", "close11");
						close();
					}
				}
				MyLog.log("心跳包线程关闭");
				super.run();
			}
		}.start();
	}

	/**
	 * Clears earlier results before scanning. Each valid reply sends what 6 with arg1 2, and the
	 * end of the scan sends what 6 with arg1 1.
	 */
	public void findfortype() {
		if(findServerlist != null && findServerlist.size() >0 ){
			findServerlist.clear();
		}
		UdpUtils utils = new UdpUtils();
		utils.scan(new UdpUtils.ScanListener() {

			@Override
			public void findIp(byte[] buffer, int length, String fromIp, int fromPort) {
				ConnectDevice device = isOurDevicehf(buffer, fromIp, length);

				// The length test is on the backing array, not the received length; isOurDevicehf
				// has already enforced at least 12 payload bytes.
				if ((buffer.length >= 12) && (device != null)) {

					addFindIp(device);
					Message msg = mHandler.obtainMessage();
					msg.what = 6;
					msg.arg1 = 2;
					msg.obj = "";
					mHandler.sendMessage(msg);
					showData("搜索完毕");
				}
			}

			@Override
			public void findOk() {
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				msg.arg1 = 1;
				msg.obj = "";
				mHandler.sendMessage(msg);
				showData("搜索完毕");
			}
		});

	}

	/**
	 * Validates a discovery reply. A leading "WTZ" is removed by shifting the caller's array left,
	 * which modifies it in place; a trailing "WTZ" is dropped by shortening byte_num. What remains
	 * needs 12 bytes, with bytes 6..11 equal to bytes 0..5 XORed with fixed masks. Example:
	 * buf[0]=0x12 requires buf[6]=0x12^0xa5=0xB7.
	 */
	public static ConnectDevice isOurDevice(byte[] buf, String fromIp,int byte_num) {
		Log.d("count", "isOurDevice start");
		int i = 0;

		if (buf == null || byte_num < 3 || byte_num > buf.length) {
			return null;
		}
		if ((buf[0] == 'W') && (buf[1] == 'T') && (buf[2] == 'Z')) {
			for (i = 0; i < byte_num - 3; i++)
				buf[i] = buf[i + 3];
			byte_num -= 3;
		}
		if ((byte_num >= 3) && (buf[byte_num - 3] == 'W') && (buf[byte_num - 2] == 'T')
				&& (buf[byte_num - 1] == 'Z')) {
			byte_num -= 3;
		}

		if (byte_num < 12) {
			return null;
		}
		if (((byte) (buf[0] ^ 0xa5) == buf[6])
				&& ((byte) (buf[1] ^ 0xb6) == buf[7])
				&& ((byte) (buf[2] ^ 0xc7) == buf[8])
				&& ((byte) (buf[3] ^ 0xd8) == buf[9])
				&& ((byte) (buf[4] ^ 0xe9) == buf[10])
				&& ((byte) (buf[5] ^ 0xfa) == buf[11])) {
			Log.d("count", "12312312312312ok-, "+" ,"+fromIp);
			ConnectDevice device = new ConnectDevice();

			Log.d("tag","buffer length:"+buf.length);
			// The six checked bytes become a 12-character uppercase hex MAC string.
			String mac = String.format("%02X%02X%02X%02X%02X%02X",
					buf[0],buf[1],buf[2],buf[3],buf[4],buf[5]);
			Log.d("tag1","mac:"+mac);
			device.setMac(mac);
			device.setAddress(fromIp);
			// The name is every byte after the 12-byte header, decoded as UTF-8; a 20-byte payload
			// gives an 8-byte name, and exactly 12 bytes gives an empty one.
			byte[] buf2 = new byte[byte_num -12];
			for(int s=0;s<buf2.length;s++){
				buf2[s] = buf[12+s];
			}
			try {
				String name = new String( buf2, 0, byte_num -12, "UTF-8");
				if(name != null) {
					device.setName(name);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return device;
		}
		return null;
	}

	/**
	 * Same framing and check as isOurDevice, but the name starts at byte 16, so bytes 12..15 are
	 * skipped.
	 */
	public static ConnectDevice isOurDevicehf(byte[] buf, String fromIp,
											int byte_num) {
		Log.d("count", "isOurDevice start");
		int i = 0;

		if (buf == null || byte_num < 3 || byte_num > buf.length) {
			return null;
		}
		if ((buf[0] == 'W') && (buf[1] == 'T') && (buf[2] == 'Z')) {
			for (i = 0; i < byte_num - 3; i++)
				buf[i] = buf[i + 3];
			byte_num -= 3;
		}
		if ((byte_num >= 3) && (buf[byte_num - 3] == 'W') && (buf[byte_num - 2] == 'T')
				&& (buf[byte_num - 1] == 'Z')) {
			byte_num -= 3;
		}

		if (byte_num < 12) {
			return null;
		}
		if (((byte) (buf[0] ^ 0xa5) == buf[6])
				&& ((byte) (buf[1] ^ 0xb6) == buf[7])
				&& ((byte) (buf[2] ^ 0xc7) == buf[8])
				&& ((byte) (buf[3] ^ 0xd8) == buf[9])
				&& ((byte) (buf[4] ^ 0xe9) == buf[10])
				&& ((byte) (buf[5] ^ 0xfa) == buf[11])) {
			Log.d("count", "12312312312312ok-, "+" ,"+fromIp);
			ConnectDevice device = new ConnectDevice();

			Log.d("tag","buffer length:"+buf.length);
			String mac = String.format("%02X%02X%02X%02X%02X%02X",
					buf[0],buf[1],buf[2],buf[3],buf[4],buf[5]);
			Log.d("tag1","mac:"+mac);
			device.setMac(mac);
			device.setAddress(fromIp);
			// Clamped at zero because the check above allows payloads of 12 to 15 bytes: a 14-byte
			// payload gives length 0 and an empty name, while a 20-byte one gives 4 bytes.
			int nameLength = Math.max(0, byte_num - 16);
			byte[] buf2 = new byte[nameLength];
			for(int s=0;s<buf2.length;s++){
				buf2[s] = buf[16+s];
			}
			try {
				String name = new String( buf2, 0, nameLength, "UTF-8");
				if(name != null) {
					device.setName(name);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return device;
		}
		return null;
	}
}
