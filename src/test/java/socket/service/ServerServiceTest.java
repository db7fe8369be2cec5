package socket.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrelix.ferrolieheater.Phone;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ServerService on TCP 9999: loopback clients connect, get what sendDataAll16 sends, close() ends them all, and create() listens again. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {

	@Test
	public void createAcceptsAClientThatGetsSendDataAll16UntilClose() throws Exception {
		List<Message> got = new CopyOnWriteArrayList<>();
		ServerService server = new ServerService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		});
		// create() listens on 9999 on every address, which fails while any module stand-in on this
		// machine listens on a 127.x:9999; it reports only success, so try again until it does.
		for (int tries = 0; got.isEmpty(); tries++) {
			assertTrue("port 9999 stayed busy", tries < 60);
			server.create();
			Phone.waitFor(() -> !got.isEmpty(), 2000);
		}
		try (Socket client = new Socket(); Socket second = new Socket()) {
			client.bind(new InetSocketAddress("127.0.4.2", 0));
			client.connect(new InetSocketAddress("127.0.4.1", 9999), 2000);
			client.setSoTimeout(3000);
			second.bind(new InetSocketAddress("127.0.4.3", 0));
			second.connect(new InetSocketAddress("127.0.4.1", 9999), 2000);
			second.setSoTimeout(3000);
			assertTrue(Phone.waitFor(() -> Arrays.asList(server.getClientIp()).containsAll(List.of("127.0.4.2", "127.0.4.3")), 5000));
			server.sendDataAll16("7E 01 A5 7A");
			for (Socket s : List.of(client, second)) {
				byte[] b = new byte[4];
				new DataInputStream(s.getInputStream()).readFully(b);
				assertArrayEquals(new byte[] {0x7E, 0x01, (byte) 0xA5, 0x7A}, b);
			}
			server.close();
			assertEquals(-1, client.getInputStream().read());
			assertEquals(-1, second.getInputStream().read());
		}
		try (Socket late = new Socket()) {
			late.connect(new InetSocketAddress("127.0.4.1", 9999), 2000);
			throw new AssertionError("still listening");
		} catch (ConnectException refused) {
		}
		// A closed server can be created again.
		server.create();
		try (Socket again = new Socket()) {
			again.connect(new InetSocketAddress("127.0.4.1", 9999), 2000);
		} finally {
			server.close();
		}
	}
}
