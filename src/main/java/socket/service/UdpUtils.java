/*
 * UDP helpers that share one lazily created DatagramSocket bound to local port 5000. scan and
 * getAddress each start two threads. A sender thread sends a fixed series of datagrams and clears
 * the shared isScanWork flag after a delay. A receiver thread calls receive under a socket timeout
 * while the flag is set, passes replies to a listener, and calls the listener's finishing callback
 * when done. Because the socket and flag are shared, the two methods should not run at the same
 * time, since either sender clears the flag for both receivers.
 */
package socket.service;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Vector;

import socket.helper.HelperShow16;
import socket.helper.Str16ToBuffer;

public class UdpUtils {
	private static DatagramSocket udp;

	/**
	 * The socket is bound on the first call; on SocketException it stays null, so callers check
	 * for null and a later call tries again.
	 */
	public static DatagramSocket getDatagramSocket() {
		if (udp == null) {
			try {
				udp = new DatagramSocket(5000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return udp;
	}

	/**
	 * The list grows on every receive call and is not cleared, so each returned string holds all
	 * bytes received so far, decoded with the platform default charset.
	 */
	private static List<Byte> datas = new Vector<Byte>();
	private static int PortTI = 5000;
	/**
	 * PortHF is the destination port for the scan probes.
	 */
	private static int PortHF = 5000;

	/**
	 * 停0.5秒
	 */
	private static void pause() {
		try {
			Thread.sleep(500);
		} catch (Exception e) {

		}
	}

	/**
	 * 接收一个udp数据包,返回累积接收的全部数据
	 */
	private static String receive() {
		String revMessage = "";
		try {
			byte[] recvBuf = new byte[512];
			DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
			log("");
			getDatagramSocket().receive(recvPacket);
			// Only getLength() bytes are appended, so the unused tail of the 512-byte buffer is
			// left out.
			for (int i = 0; i < recvPacket.getLength(); i++) {
				datas.add(recvBuf[i]);
			}
			byte[] bs = new byte[datas.size()];
			for (int i = 0; i < bs.length; i++) {
				bs[i] = datas.get(i);
			}
			revMessage = new String(bs);
		} catch (Exception e) {
			log(e);
		}
		return revMessage;
	}

	/**
	 * 发送udp数据包
	 */
	private static void send(String ip, int port, byte[] b) {
		try {
			InetAddress inetAddress = InetAddress.getByName(ip);
			DatagramPacket dp = new DatagramPacket(b, b.length, inetAddress, port);
			log("", b);
			getDatagramSocket().send(dp);
		} catch (Exception e) {
			log(e);
		}
	}

	protected static void log(String str, byte[] bs) {
		System.out.println(str + "" + HelperShow16.showByte(bs));
	}

	protected static void log(Object e) {
		System.out.println(e);
	}

	public interface ScanListener {
		public void findIp(byte[] bs, int len, String fromIp, int port);
		public void findOk();
	}

	/**
	 * The flag is volatile so the receiver thread sees the sender thread clear it.
	 */
	private static volatile boolean isScanWork = false;

	public void scan(final ScanListener scanListener) {
		// This call also creates the socket; if that fails, findOk still runs so the caller is not
		// left waiting.
		if (getDatagramSocket() == null) {
			scanListener.findOk();
			return;
		}
		isScanWork = true;
		try {
			// The 3 s timeout makes receive return regularly so the loop can re-check the flag.
			// The sender clears the flag after about 5×100 ms + 1000 ms = 1.5 s, and the receiver
			// stops within up to 3 s more.
			udp.setSoTimeout(3000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 5; i++) {
					send("", PortHF, new byte[] {});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				isScanWork = false;
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isScanWork) {
					// A datagram longer than 40 bytes is cut to 40, so findIp always gets a length
					// of 40 or less.
					byte[] recvBuf = new byte[40];
					DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
					try {
						udp.receive(recvPacket);
						scanListener.findIp(recvPacket.getData(), recvPacket.getLength(), recvPacket.getAddress()
								.getHostAddress(), recvPacket.getPort());
					} catch (Exception e) {
						// time out
					}
				}
				scanListener.findOk();
			}
		}).start();
	}

	static byte[] buf = new byte[40];
	static DatagramPacket ddp = new DatagramPacket(buf, 40);

	public interface GetDataListener {
		public void getServerAddress(String address);

		public void getMyVersion(String data);

		public void over();
	}

	public static void getAddress(final GetDataListener listener, final String address) {
		if (getDatagramSocket() == null) {
			listener.over();
			return;
		}
		isScanWork = true;
		try {
			// Seven sends are spaced by six 300 ms pauses, followed by a 5500 ms wait, so the flag
			// clears after about 7.3 s. The 1 s timeout then ends the receiver within a further
			// second.
			udp.setSoTimeout(1000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					send(address, 5000, new byte[] {});
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(300);
					send(address, 5000, Str16ToBuffer.hexStringToByte(""));
					Thread.sleep(5500);
					isScanWork = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isScanWork) {
					byte[] recvBuf = new byte[40];
					DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
					try {
						udp.receive(recvPacket);
						byte[] buffer = recvPacket.getData();
						String reStr = new String(buffer, 0, recvPacket.getLength());
						Log.i("udp", "" + reStr);
						// A reply is sent to getServerAddress after being trimmed, or else to
						// getMyVersion; both take element 1 of the split, and a reply with fewer
						// fields throws and is dropped by the catch.
						if (reStr.contains("")) {
							if (reStr.contains("")) {
								listener.getServerAddress(reStr.trim().split("")[1]);
							} else {
								String[] split = reStr.split("");
								listener.getMyVersion(split[1]);
							}
						}
					} catch (Exception e) {
						// time out
					}
				}
				isScanWork = false;
				// over is called once, on the receiver thread and not on the caller's thread.
				listener.over();
				Log.d("udp", "");
			}
		}).start();
	}

	/**
	 * getAddress returns at once while its two threads run, so the process stays alive until those
	 * threads finish.
	 */
	public static void main(String[] args) {
		getAddress(new GetDataListener() {

			@Override
			public void getServerAddress(String address) {
				System.out.println("" + address);
			}

			@Override
			public void getMyVersion(String data) {
				System.out.println("" + data);
			}

			@Override
			public void over() {
				System.out.println("");
			}
		}, "");
	}
}
