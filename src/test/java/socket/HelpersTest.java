/*
 * Tests two socket helpers on loopback addresses in the 127.0.4.x range: HelperThread.closeThread,
 * and UdpUtils.getAddress and scan. UdpUtils keeps one static socket on UDP port 5000 for the
 * whole JVM. The second test resets that socket through reflection and holds the port itself, so
 * both calls meet a taken port. The third test needs the port free so that a reply can reach the
 * listener.
 */
package socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrelix.ferrolieheater.Phone;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import socket.helper.HelperThread;
import socket.service.UdpUtils;

/** HelperThread.closeThread and UdpUtils.getAddress and scan on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void closeThreadClosesTheSocketAfterItsWait() throws Exception {
		InetAddress phone = InetAddress.getByName("127.0.4.1");
		try (ServerSocket server = new ServerSocket(0, 1, phone); Socket s = new Socket(phone, server.getLocalPort())) {
			new HelperThread().closeThread(s);
			// closeThread returns before closing, so the socket is still open here and closes
			// within 5 s.
			assertFalse(s.isClosed());
			assertTrue(Phone.waitFor(s::isClosed, 5000));
		}
	}

	@Test
	public void getAddressAndScanEndAtOnceWhilePort5000IsTaken() throws Exception {
		Field udp = UdpUtils.class.getDeclaredField("udp");
		udp.setAccessible(true);
		// Closing and clearing the static socket makes UdpUtils try to bind port 5000 again, which
		// the socket opened below prevents.
		if (udp.get(null) != null)
			((DatagramSocket) udp.get(null)).close();
		udp.set(null, null);
		List<String> heard = new CopyOnWriteArrayList<>();
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.4.1", 5000))) {
			UdpUtils.getAddress(new UdpUtils.GetDataListener() {
				public void getServerAddress(String address) {
				}

				public void getMyVersion(String data) {
				}

				public void over() {
					heard.add("over");
				}
			}, "127.0.4.1");
			new UdpUtils().scan(new UdpUtils.ScanListener() {
				public void findIp(byte[] bs, int len, String fromIp, int port) {
				}

				public void findOk() {
					heard.add("findOk");
				}
			});
		}
		// The list is checked without any wait, so both end callbacks must have run before
		// getAddress and scan returned, in this order.
		assertEquals(List.of("over", "findOk"), heard);
	}

	@Test
	public void getAddressHandsAReplyToTheListenerThenEnds() throws Exception {
		// UdpUtils binds port 5000 once per JVM; another run on this machine may hold it a while.
		assertTrue(Phone.waitFor(() -> UdpUtils.getDatagramSocket() != null, 120000));
		List<String> heard = new CopyOnWriteArrayList<>();
		UdpUtils.getAddress(new UdpUtils.GetDataListener() {
			public void getServerAddress(String address) {
				heard.add("reply");
			}

			public void getMyVersion(String data) {
				heard.add("reply");
			}

			public void over() {
				heard.add("over");
			}
		}, "127.0.4.1");
		try (DatagramSocket module = new DatagramSocket(new InetSocketAddress("127.0.4.2", 0))) {
			byte[] reply = "127.0.4.2".getBytes();
			// Sent from the module's own address to UdpUtils' port 5000 on the phone's address.
			module.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.4.1"), 5000));
		}
		assertTrue(Phone.waitFor(() -> heard.contains("over"), 12000));
		assertTrue(heard.contains("reply"));
		// over must be the last callback, after any reply.
		assertEquals("over", heard.get(heard.size() - 1));
	}
}
