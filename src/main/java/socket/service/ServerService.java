/*
 * A TCP server that accepts connections on a background thread, keeps one socket per client IP
 * address in a concurrent map, and reports status text and received data to the Handler passed in.
 * create() opens the ServerSocket and starts the accept loop. Each connection from an IP not yet
 * stored gets a ClientThread, which reads up to 256 bytes at a time and forwards them as messages.
 * The send methods look up a socket by IP and write plain text or bytes decoded from a hex string.
 * close() shuts the listener and then every stored client; the map is shared by the accept thread,
 * the reader threads and outside callers.
 */
package socket.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import socket.helper.MyLog;
import socket.helper.PublicValues;
import socket.helper.Str16ToBuffer;

public class ServerService {
	/** 存储客户端连接 */
	private Map<String, Socket> clientMap;
	/** 服务器监听对象 */
	private ServerSocket mServerSocket;

	/**
	 * Every status and data message goes through this Handler, so the receiving code runs on the
	 * Handler's thread rather than on the socket threads.
	 */
	private Handler mHandler;
	public ServerService(Context mContext, Handler mHandler) {
		super();
		this.mHandler = mHandler;
		clientMap = new ConcurrentHashMap<String, Socket>();
	}

	private void showData(String str) {
		Message msg = mHandler.obtainMessage();
		msg.what = PublicValues.ShowData;
		msg.obj = str;
		mHandler.sendMessage(msg);
	}

	/**
	 * arg1 carries how many leading bytes of bs are valid, since the array is the full read
	 * buffer.
	 */
	private void showData16(byte[] bs, int len) {
		Message msg = mHandler.obtainMessage();
		msg.what = PublicValues.ShowData16;
		msg.obj = bs;
		msg.arg1 = len;
		mHandler.sendMessage(msg);
	}

	// 创建服务器
	public void create() {
		try {
			// A new listener is made only when none exists or the old one was closed, so a second
			// create() call does not start a second accept loop.
			if (mServerSocket == null || mServerSocket.isClosed()) {
				mServerSocket = new ServerSocket(PublicValues.Path);
				// If the ServerSocket constructor throws, neither the accept thread nor the
				// success message happens.
				begin();
				showData("服务器创建成功");
			} else {
				showData("服务器已创建");
			}
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.log("");
		}

	}

	// 开始监听
	private void begin() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs until accept throws, for example after close() closes mServerSocket;
					// that IOException ends the thread.
					while (true) {
						if (mServerSocket != null) {
							MyLog.log("");
							Socket clientSocket = mServerSocket.accept();
							MyLog.log("服务器接收到数据,建立个1连接");
							String clientIp = clientSocket.getInetAddress().getHostAddress();
							// On a duplicate IP the new connection is closed at once and the
							// existing socket is kept.
							boolean added = addClientSocket(clientIp, clientSocket);
							if (added) {
								ClientThread mClientThread = new ClientThread(clientSocket);
								mClientThread.start();
							} else {
								clientSocket.close();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.log("");
				}
			}
		}.start();
	}

	// 新的客户端IP才保存其socket
	private boolean addClientSocket(String cIP, Socket cSocket) {
		// Returns false as soon as cIP is already a key; otherwise it stores the socket and
		// returns true.
		Set<String> ips = clientMap.keySet();
		for (Iterator<String> iterator = ips.iterator(); iterator.hasNext();) {
			String ip = iterator.next();
			if (ip.equals(cIP)) {
				return false;
			}
		}
		clientMap.put(cIP, cSocket);
		return true;
	}

	// 移除客户端Socket
	private void removeClientSocket(String cIP) {
		clientMap.remove(cIP);
	}

	public void sendDataAll16(String str) {
		// An invalid hex string produces a message and nothing is sent; sendData16 checks each
		// string again per client.
		if (!Str16ToBuffer.vali16Str(str)) {
			showData("");
			return;
		}
		Set<String> set = clientMap.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String clientIp = iterator.next();
			sendData16(clientIp, str);
		}
	}

	public void sendData16(String clientIp, String str) {
		if (!Str16ToBuffer.vali16Str(str)) {
			showData("");
			return;
		}
		Socket clientSocket = clientMap.get(clientIp);
		byte[] bs = Str16ToBuffer.hexStringToByte(str);
		if (clientSocket != null) {
			sendData(clientSocket, bs, clientIp);
		} else {
			showData("" + clientIp + "");
		}
	}

	// 给所有Client发送信息
	public void sendDataAll(String str) {
		Set<String> set = clientMap.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String clientIp = iterator.next();
			sendData(clientIp, str);
		}
	}

	// 给某Client发送信息
	public void sendData(String ip, String str) {
		try {
			Socket clientSocket = clientMap.get(ip);
			byte[] buffer = (str).getBytes("");
			if (clientSocket != null) {
				sendData(clientSocket, buffer, ip);
			} else {
				showData("" + ip + "");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A write failure is reported through the Handler, not thrown, and the socket stays in the
	 * map.
	 */
	private void sendData(Socket clientSocket, byte[] buffer, String ip) {
		try {
			MyLog.log("");
			OutputStream mOutputStream = clientSocket.getOutputStream();
			mOutputStream.write(buffer);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.log("发送数据异常", e);
			showData(ip + ":无法发送数据");
		}
	}

	// 返回接收到的所有Ip地址
	public String[] getClientIp() {
		Set<String> set = clientMap.keySet();
		String[] strs = new String[set.size()];
		int i = 0;
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String clientIp = iterator.next();
			strs[i] = clientIp;
			i++;
		}
		return strs;
	}

	// 关闭所有Socket
	public void close() {
		try {
			// The listener is closed first so the accept loop stops taking new clients, then the
			// stored clients are closed.
			if (mServerSocket != null) {
				MyLog.log("");
				mServerSocket.close();
			}
			MyLog.log("");
			closeClient();
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.log("", e);
		}
		System.gc();
	}

	/**
	 * Each client is sent "end" before its streams and socket are closed. Entries are not removed
	 * here; the reader thread's blocked read fails, and its closeClinet removes the entry.
	 */
	private void closeClient() throws IOException {
		Set<String> set = clientMap.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String clientIp = iterator.next();
			sendData(clientIp, "end");
			Socket clientSocket = clientMap.get(clientIp);
			if (clientSocket != null && !clientSocket.isClosed()) {
				OutputStream output = clientSocket.getOutputStream();
				clientSocket.getInputStream().close();
				output.close();
				clientSocket.close();
			}
		}
	}

	class ClientThread extends Thread {

		private InputStream mInputStream;

		private Socket mClinetSocket;

		private String clientIp;

		/**
		 * If getInputStream throws, the exception is only printed and mInputStream stays null.
		 */
		public ClientThread(Socket clientSocket) {
			super();
			try {
				mClinetSocket = clientSocket;
				clientIp = mClinetSocket.getInetAddress().getHostAddress();
				mInputStream = mClinetSocket.getInputStream();
				showData("" + clientIp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					// A fresh buffer each pass means the array handed to showData16 is not
					// overwritten by the next read.
					byte[] buffer = new byte[256];
					int len = mInputStream.read(buffer);
					// One read counts as one message, so "end" or "find" is matched only when it
					// arrives alone in a single read.
					String revMessage = new String(buffer, 0, len, "");
					// "end" and "find" both fall through to closeClinet and end the loop; any
					// other text is shown and the loop continues.
					if (revMessage != null && revMessage.equals("end")) {
						MyLog.log("");
					} else if (revMessage != null && revMessage.equals("find")) {
						sendData(clientIp, "");
						System.out.println("");
					} else {
						// 显示
						showData(revMessage);
						showData16(buffer, len);
						continue;
					}
					closeClinet();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				closeClinet();
			}
			super.run();
		}

		/**
		 * Setting mClinetSocket to null after closing also tells the heartbeat loop to stop.
		 */
		private void closeClinet() {
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
				if (mClinetSocket != null) {
					MyLog.log("");
					showData(clientIp + "");
					mClinetSocket.close();
					mClinetSocket = null;
				}
				// 移除客户端记录
				removeClientSocket(clientIp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void heartbeat() {
			MyLog.log("");
			new Thread() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(5000);
							// The loop checks every 5 seconds and stops once closeClinet has
							// cleared the socket.
							if (mClinetSocket == null) {
								break;
							}
							MyLog.log("心跳包发送数据");
						} catch (Exception e) {
							e.printStackTrace();
							MyLog.log("心跳包关闭线程");
							closeClinet();
						}
					}
					MyLog.log("心跳包线程关闭");
					super.run();
				}
			}.start();
		}
	}

}
