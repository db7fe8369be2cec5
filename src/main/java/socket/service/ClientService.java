/*
 * Keeps one TCP client link to a device server on port PublicValues.Path and runs a subnet scan
 * that finds such servers. link or linkwithPSW opens the socket and starts a ReadThread, which
 * posts incoming data to the Handler, and a HeartwaitThread, which calls close after about 12
 * seconds without data. Each read replaces the HeartwaitThread, so the link stays open only while
 * data keeps arriving. findfortype() starts one probe thread per subnet address, each running the
 * handshake in findfortype(String) and recording hits in the shared static lists. The UI learns
 * everything through Handler messages: what 4 for the connect result, 5 for disconnect, 6 for scan
 * hits and scan end, plus PublicValues.ShowData text and ShowData16 raw bytes.
 */
package socket.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrelix.ferrolieheater.Connect.ProssData;
import com.welrelix.ferrolieheater.Connect.publicValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import socket.helper.MyLog;
import socket.helper.PublicValues;
import socket.helper.SocketHelper;
import socket.helper.Str16ToBuffer;

public class ClientService {
	private ReadThread mReadThread;// 数据处理线程
	private Socket mSocket = null;// 与服务器通讯的Socket
	private SocketAddress socAddress = null;
	private OutputStream mOutputStream = null;// Socket输出流
	private InputStream mInputStream = null;// Socket输入流
	private Handler mHandler;
	/**
	 * Scan threads still running. findfortype() sets it to 254 per scan, and each address
	 * decrements it once, so whoever brings it to 0 reports the scan end.
	 */
	private static AtomicInteger count = new AtomicInteger();
	/**
	 * IPs that passed a scan, without duplicates, created lazily by addServerIpList. It is static,
	 * and findfortype() clears findServerlist but not this list.
	 */
	public static List<String> findServers;
	/**
	 * One map per found IP, with keys "ip" and "type".
	 */
	public static List<Map<String, Object>> findServerlist;
	/**
	 * Set to 1 by stopFindfortype so running probes give up at their next check. Each new scan
	 * resets it to 0.
	 */
	private int stopfind = 0;
	HeartwaitThread myHeartwaitThread;
	SendPasswordThread mySendPasswordThread;
	private Context mContext;
	/**
	 * Consecutive reads that returned -1. A successful read resets it.
	 */
	private int readfailcount = 0;
	/**
	 * Makes a nested close() return at once, for example when sendData("end") fails inside close
	 * and calls close again.
	 */
	private int iscloseing = 0;

	public ClientService(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * Receive loop for one connection. Its psw is handed to a new SendPasswordThread as soon as
	 * the loop starts.
	 */
	private class ReadThread extends Thread {
		private String psw;

		public ReadThread(String psw) {
			this.psw = psw;
		}

		@Override
		public void run() {
			MyLog.log("客服端等待数据");
			try {
				// The streams come from the current mSocket. If close() has already nulled it,
				// this throws, and the catch reports the disconnect.
				mOutputStream = mSocket.getOutputStream();// 获取socket的输出流
				mInputStream = mSocket.getInputStream();

				// Any earlier password thread is interrupted first so that only one repeats the
				// password.
				if (mySendPasswordThread != null && !mySendPasswordThread.isInterrupted()) {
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
					int count;
					Log.d("close", "r0");
					// A 15 s read timeout throws into the catch, which reports the disconnect and
					// closes. The HeartwaitThread normally closes earlier, after about 12 s.
					mSocket.setSoTimeout(15000);
					count = mInputStream.read(buffer);
					Log.d("close", "r1");
					// -1 means end of stream. The loop retries 10 ms apart and leaves on the 41st
					// failure in a row, about 0.4 s later. Any data in between resets the counter.
					if (count < 0) {
						readfailcount++;
						Log.d("readfailcount", "readfailcount:" + readfailcount);
						if (readfailcount > 40) {
							Log.d("close", "close9");
						} else {
							Thread.sleep(10);
							continue;
						}
						break;
					} else {
						readfailcount = 0;
					}
					// Only the first three bytes are decoded, whatever count is. The buffer is new
					// on each pass, so a 1-byte read gives that byte plus two zero bytes. A peer
					// sending "end" ends the loop.
					String msg = new String(buffer, 0, 3, "GBK");
					if (msg != null && msg.equals("end")) {
						MyLog.log("退出");
						Log.d("close", "close8");
						break;
					}
					// count is never negative here. Each chunk replaces the watchdog, which
					// restarts its 12 s countdown.
					if (count >= 0) {// 收到数据，重新开始超时计时
						if (myHeartwaitThread != null && !myHeartwaitThread.isInterrupted()) {
							myHeartwaitThread.interrupt();
							myHeartwaitThread = null;
						}
						myHeartwaitThread = new HeartwaitThread();
						myHeartwaitThread.start();
					}
					Log.d("close", "r2");
					// A fresh 1024-byte array goes out on each pass, so the Handler may keep it.
					// Only the first count bytes are valid.
					showData16(buffer, count);
					showData(msg);
					MyLog.log("读入数据:" + msg);
				}

				showData("与服务器断开连接");
				// Posts what 5 with arg1 1 on both the normal and the exception exit, before
				// close() tears the link down.
				mHandler.obtainMessage(5, 1, -1).sendToTarget();
				Log.d("close", "close5");
				close();
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.log("读入数据异常", e);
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
		 * Receivers must use arg1 as the length, because the array is always the full 1024-byte
		 * buffer.
		 */
		private void showData16(byte[] data, int len) {
			Message msg = mHandler.obtainMessage();
			msg.what = PublicValues.ShowData16;// 表示收到数据
			msg.obj = data;
			msg.arg1 = len;

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Synchronized because many scan threads report hits at once. It does a linear duplicate check
	 * and creates the list on first use.
	 */
	private synchronized void addServerIpList(String ip) {
		if (findServers != null) {
			for (String findip : findServers) {
				if (findip.equals(ip)) {
					return;
				}
			}
			findServers.add(ip);
		} else {
			findServers = new ArrayList<String>();
			findServers.add(ip);
		}
	}

	/**
	 * An IP already listed has its type updated in place. Otherwise the new map is appended.
	 */
	private synchronized void addServerList(String ip, int type) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ip", ip);
		m.put("type", type);

		if (findServerlist != null) {
			for (int i = 0; i < findServerlist.size(); i++) {
				if (findServerlist.get(i).get("ip").equals(ip)) {
					findServerlist.get(i).put("type", type);
					return;
				}
			}
			findServerlist.add(m);
		} else {
			findServerlist = new ArrayList<Map<String, Object>>();
			findServerlist.add(m);
		}
	}

	// 以GBK编码发送字符串
	public void sendData(String str) {
		try {
			sendData(str.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			MyLog.log("发送数据异常", e);
		}
	}

	/**
	 * Input that fails Str16ToBuffer.vali16Str only posts a status text; nothing is sent.
	 */
	public void sendData16(String str) {

		if (!Str16ToBuffer.vali16Str(str)) {
			showData("16进制数据格式错误");
		} else {
			byte[] bytessend = Str16ToBuffer.hexStringToByte(str);
			sendData(bytessend);
		}
	}

	/**
	 * Synchronized so the password thread and other callers never interleave writes. On a write
	 * failure the output stream is closed and nulled, then close() releases the rest. When there
	 * is no link, it only posts "未连接服务器".
	 */
	public synchronized void sendData(byte[] data) {
		if (mOutputStream != null && mSocket.isConnected() == true) {
			Log.d("close", "senddata");
			try {
				mOutputStream.write(data);
				mOutputStream.flush();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				MyLog.log("发送数据异常", e);
				Log.d("close", "close1");
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
						mOutputStream = null;
					}
					close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				MyLog.log("发送数据异常", e);
				Log.d("close", "close2");
				try {
					if (mOutputStream != null) {
						mOutputStream.close();
						mOutputStream = null;
					}
					Log.d("close", "close2-1");
					close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			showData("未连接服务器");
		}
	}

	/*
	 * 连接服务器
	 */
	public void link(String ip) {
		try {
			Log.d("close", "close3");
			close();
			MyLog.log("ip1:" + ip);
			MyLog.log("PublicValues.Path:9999");
			mSocket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(ip, PublicValues.Path);
			mSocket.connect(socAddress, 5000);// 连接时间为5S
			if (mSocket != null && mSocket.isConnected() == true) {
				showData("服务器连接成功");
				mOutputStream = mSocket.getOutputStream();// 获取socket的输出流
				if (mReadThread != null && !mReadThread.isInterrupted()) {
					mReadThread.interrupt();
					mReadThread = null;
				}

				// The heartbeat thread keeps a reference to this socket and stops once mSocket is
				// nulled or replaced.
				heartbeat();
				myHeartwaitThread = new HeartwaitThread();
				myHeartwaitThread.start();
				// With "" the password thread still runs, but each send writes zero bytes.
				mReadThread = new ReadThread("");
				mReadThread.start();
				mHandler.obtainMessage(4, 0, -1).sendToTarget();
			} else {
				mHandler.obtainMessage(4, 1, -1).sendToTarget();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			MyLog.log("连接服务器异常", e);
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		} catch (IOException e) {
			MyLog.log("连接服务器异常", e);
			e.printStackTrace();
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		}
	}

	/*
	 * 连接服务器
	 */
	public void linkwithPSW(String ip, String psw) {
		try {
			Log.d("close", "close4");
			stopFindfortype();
			MyLog.log("ip1:" + ip);
			MyLog.log("PublicValues.Path:9999");
			// Together with the next check, this always leaves a fresh unconnected Socket: a null
			// or unconnected one is replaced, and a connected one is closed first.
			if (mSocket == null || !mSocket.isConnected())
				mSocket = new Socket();
			if (mSocket.isConnected()) {
				mSocket.close();
				mSocket = new Socket();
			}

			socAddress = new InetSocketAddress(ip, PublicValues.Path);
			mSocket.connect(socAddress, 5000);// 连接时间为5S
			if (mSocket != null && mSocket.isConnected() == true) {
				showData("服务器连接成功");
				mOutputStream = mSocket.getOutputStream();// 获取socket的输出流
				mInputStream = mSocket.getInputStream();
				if (myHeartwaitThread != null && !myHeartwaitThread.isInterrupted()) {
					myHeartwaitThread.interrupt();
					myHeartwaitThread = null;
				}
				myHeartwaitThread = new HeartwaitThread();
				myHeartwaitThread.start();
				if (mReadThread != null && !mReadThread.isInterrupted()) {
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
			MyLog.log("连接服务器异常", e);
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		} catch (IOException e) {
			MyLog.log("连接服务器异常", e);
			e.printStackTrace();
			showData("连接服务器异常,请检查IP地址");
			mHandler.obtainMessage(4, 1, -1).sendToTarget();
		}
	}

	/**
	 * Order matters: "end" goes to the peer while the output stream still works, then the helper
	 * threads are interrupted, then the output stream, input stream and socket are closed.
	 * Interrupting ReadThread does not wake a blocked read, but closing the socket makes that read
	 * throw.
	 */
	public synchronized void close() {
		if (iscloseing == 1)
			return;
		iscloseing = 1;
		Log.d("close", "关闭客服端");
		if (mOutputStream != null && mSocket.isConnected() == true) {
			Log.d("close", "send-end");
			// sendData locks the same monitor, so this call re-enters. If it fails, its own call
			// to close() returns at once because iscloseing is 1.
			sendData("end");
		}
		if (mReadThread != null && mReadThread.isAlive() && !mReadThread.isInterrupted()) {
			mReadThread.interrupt();
			mReadThread = null;
		}
		Log.d("close", "0");
		if (mySendPasswordThread != null && mySendPasswordThread.isAlive() && !mySendPasswordThread.isInterrupted()) {
			mySendPasswordThread.interrupt();
			mySendPasswordThread = null;
		}
		Log.d("close", "1");
		try {
			if (mOutputStream != null) {
				MyLog.log("关闭输出流");
				mOutputStream.close();
				mOutputStream = null;
			}
			Log.d("close", "2");
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
			Log.d("close", "3");
			if (mSocket != null) {
				MyLog.log("关闭Socket");
				mSocket.close();
				mSocket = null;
			}
			Log.d("close", "4");

		} catch (Exception e) {
			e.printStackTrace();
			MyLog.log("关闭客服端异常", e);
		}
		// Reset even after an exception, because the catch does not rethrow.
		iscloseing = 0;
	}

	// 更新当前状态
	private void showData(String string) {
		Message msg = mHandler.obtainMessage();
		msg.what = PublicValues.ShowData;// 表示状态文本
		msg.obj = string;
		mHandler.sendMessage(msg);
	}

	// 心跳包的实现
	private void heartbeat() {
		new Thread() {
			private Socket socket = mSocket;

			public void run() {
				MyLog.log("心跳包");
				while (true) {
					try {
						Thread.sleep(3000);
						if (mSocket == null || mSocket != socket) {
							MyLog.log("心跳包线程关闭");
							super.run();
							return;
						}
						mSocket.sendUrgentData(0xff);// 每隔3秒发送一次心跳包
						MyLog.log("心跳包");
					} catch (Exception e) {
						e.printStackTrace();
						MyLog.log("心跳包关闭线程");
						Log.d("close", "close11");
						close();
					}
				}

			};
		}.start();
	}

	public void findfortype() {
		if (findServerlist != null) {
			findServerlist.clear();
		}
		stopfind = 0;
		final String ip = SocketHelper.getIp(mContext);
		System.gc();
		count.set(254);
		for (int i = 1; i < 255; i++) {
			final String temp = ip.substring(0, ip.lastIndexOf(".") + 1);
			final String ip2 = temp + i;

			if (ip2.equals(ip)) {
				count.decrementAndGet();
			} else {
				new Thread() {
					public void run() {
						Log.d("count1", count + "  " + ip2);
						if (findfortype(ip2)) {
							showData("找到 :" + ip2 + "服务器");
							Log.d("finded", "" + ip2);
							addServerIpList(ip2);
							Message msg = mHandler.obtainMessage();
							msg.what = 6;// 搜索结果：找到服务器
							msg.arg1 = 0;
							msg.obj = "";
							mHandler.sendMessage(msg);
						}
						int left = count.decrementAndGet();
						Log.d("count", count + "  " + ip2);
						// Only the thread that takes the counter to 0 posts what 6 with arg1 1 and
						// the "搜索完毕" text.
						if (left == 0) {
							Message msg = mHandler.obtainMessage();
							msg.what = 6;// 表示搜索结束
							msg.arg1 = 1;
							msg.obj = "";
							mHandler.sendMessage(msg);
							showData("搜索完毕");
						}
					};
				}.start();
			}
		}
	}

	/**
	 * Runs the system ping with 3 packets and -w 1000. It returns true only for exit status 0, and
	 * false on an IOException or an interrupt.
	 */
	public static boolean pingHost(String host) {
		boolean resault = false;
		Process p;
		try {
			p = Runtime.getRuntime().exec("ping -c 3 -w 1000 " + host);
			int status = p.waitFor();
			if (status == 0)
				resault = true;
			else
				resault = false;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return resault;
	}

	/**
	 * Two-step probe on its own socket; the locals shadow the fields, so the live link is never
	 * touched. It sends "FIND" and needs a reply of at least 12 bytes that passes isOurDevice. It
	 * then sends a fixed 7-byte command and decodes the framed reply. stopfind is checked between
	 * steps. Any exception, such as a refused connection, falls through to the cleanup below and
	 * returns false.
	 */
	public boolean findfortype(String ip) {

		Socket mSocket = null;
		OutputStream mOutputStream = null; // Socket输出流
		InputStream mInputStream = null;
		try {
			mSocket = new Socket(ip, PublicValues.Path);
			mOutputStream = mSocket.getOutputStream();// 获取socket的输出流
			mOutputStream.write("FIND".getBytes("GBK"));
			Log.d("showdata", "FIND");
			mInputStream = mSocket.getInputStream();
			byte[] buffer = new byte[256];
			if (stopfind == 1) {
				mInputStream.close();
				mOutputStream.close();
				mSocket.close();
				return false;
			}
			mSocket.setSoTimeout(3000);
			int readcount = mInputStream.read(buffer);
			if (stopfind == 1) {
				mInputStream.close();
				mOutputStream.close();
				mSocket.close();
				return false;
			}

			if (readcount < 12 || !isOurDevice(buffer)) {
				mInputStream.close();
				mOutputStream.close();
				mSocket.close();
				return false;
			}

			// Logs the whole 256-byte buffer, not just readcount bytes.
			publicValues.showdata(buffer, buffer.length, 0);
			MyLog.log(ip);
			// The command starts with 0x7e and ends with 0x7a, the same bytes ProcessDataCommand
			// uses to find a frame.
			byte[] sendmessage = new byte[7];
			sendmessage[0] = 0x7e;
			sendmessage[1] = (byte) 0xe9;
			sendmessage[2] = (byte) 0xe8;
			sendmessage[3] = 0x4f;
			sendmessage[4] = (byte) 0xe9;
			sendmessage[5] = 0x4f;
			sendmessage[6] = 0x7a;
			mOutputStream.write(sendmessage);
			mInputStream = mSocket.getInputStream();
			buffer = new byte[256];
			if (stopfind == 1) {
				mInputStream.close();
				mOutputStream.close();
				mSocket.close();
				return false;
			}
			mSocket.setSoTimeout(3000);
			// length may be -1 at end of stream. ProcessDataCommand then returns null, and the
			// probe returns false.
			final int length = mInputStream.read(buffer);
			mInputStream.close();
			mOutputStream.close();
			mSocket.close();
			mSocket = null;

			if (stopfind == 1)
				return false;
			publicValues.showdata(buffer, buffer.length, 0);
			byte[] newbytes = ProcessDataCommand(buffer, length);
			if (newbytes == null) {
				return false;
			}

			byte[] out = ProssData.ProcessCommandEncryption(newbytes, newbytes.length);

			// Accepts only a decoded result of at least 5 bytes with 0, 1, 0, 1 at indexes 1 to 4.
			// Such a host is recorded as type 1.
			if (out != null && out.length >= 5) {
				if (out[1] == 0 && out[2] == 1 && out[3] == 0 && out[4] == 1) {
					int type = 1;
					Log.d("showdata", "type:" + type);
					addServerList(ip, type);
					return true;
				}
			}
			return false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mOutputStream != null)
				mOutputStream.close();
			if (mInputStream != null)
				mInputStream.close();
			if (mSocket != null && !mSocket.isClosed())
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void stopFindfortype() {
		stopfind = 1;
	}

	/**
	 * Returns the first frame ending in 0x7a within the first length bytes. Each 0x7e starts a
	 * fresh buffer, and bytes before any 0x7e are kept. For example, 05 7e 7e 08 7a 09 gives 7e 08
	 * 7a, and 05 7a gives 05 7a. With no 0x7a, or with length ≤ 0, it returns null.
	 */
	public byte[] ProcessDataCommand(byte[] receive, int length) {
		byte[] data = null;
		byte[] port_data_conmand;

		if (length > 0) {
			port_data_conmand = new byte[receive.length];
			int port_data_conmand_length = 0;
			for (int i = 0; i < length; i++) {

				if (receive[i] == 0x7e) {
					port_data_conmand = new byte[receive.length];
					port_data_conmand[0] = 0x7e;
					port_data_conmand_length = 1;

				} else if (receive[i] == 0x7a) {
					port_data_conmand[port_data_conmand_length] = 0x7a;
					port_data_conmand_length++;

					data = new byte[port_data_conmand_length];
					for (int m = 0; m < data.length; m++) {
						data[m] = port_data_conmand[m];
					}
					break;
				} else {

					port_data_conmand[port_data_conmand_length] = receive[i];
					port_data_conmand_length++;
				}
			}
		}
		return data;

	}

	// 约12秒内未收到数据则关闭连接
	private class HeartwaitThread extends Thread {

		@Override
		public void run() {
			int count = 0;
			while (count < 120) {

				if (isInterrupted()) {
					return;
				}
				if (mInputStream == null)
					return;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				count++;
			}
			Log.d("close", "close10");
			close();
			super.run();
		}
	}

	/**
	 * Steps count from 0 to 48, sleeping 48 ms each. It sends when count % 16 == 0, that is at
	 * steps 0, 16, 32 and 48: four sends about 768 ms apart. An interrupt stops it.
	 */
	private class SendPasswordThread extends Thread {
		String psw;

		public SendPasswordThread(String psw) {
			this.psw = psw;
		}

		@Override
		public void run() {
			int count = 0;
			int totalcount = 49;
			while (count < totalcount) {
				try {
					if (!isInterrupted()) {
						if (count % 16 == 0) {
							sendData(psw);
							Log.d("showdata", "send: " + psw);
						}
						sleep(48);
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				count++;
			}
			super.run();
		}
	}

	/**
	 * Bytes 6 to 11 must each equal the matching byte 0 to 5 XORed with its own constant. The
	 * caller checks first that at least 12 bytes were read.
	 */
	private boolean isOurDevice(byte[] buffer) {
		return (byte) (buffer[0] ^ 0xa5) == buffer[6] && (byte) (buffer[1] ^ 0xb6) == buffer[7]
				&& (byte) (buffer[2] ^ 0xc7) == buffer[8] && (byte) (buffer[3] ^ 0xd8) == buffer[9]
				&& (byte) (buffer[4] ^ 0xe9) == buffer[10] && (byte) (buffer[5] ^ 0xfa) == buffer[11];
	}

	/**
	 * Returns 1 while mSocket exists and has connected. close() nulls mSocket, so after a close
	 * this returns 0.
	 */
	public int getState() {
		if (mSocket != null && mSocket.isConnected() == true) {
			return 1;
		} else {
			return 0;
		}
	}
}
