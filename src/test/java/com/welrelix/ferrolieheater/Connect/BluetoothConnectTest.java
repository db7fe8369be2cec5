package com.welrelix.ferrolieheater.Connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrelix.ferrolieheater.Phone;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** BluetoothConnect over BluetoothChatService on Robolectric's Bluetooth: framed writes, resent until a reply. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {

	private static int available(PipedInputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			return -1;
		}
	}

	private static byte[] next(PipedInputStream sent, int n, long ms) throws IOException {
		assertTrue(Phone.waitFor(() -> available(sent) >= n, ms));
		byte[] b = new byte[n];
		assertEquals(n, sent.read(b));
		return b;
	}

	@Test
	public void framedWriteIsResentUntilTheHeaterReplies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice heater = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Set.of(heater));
		List<Message> got = new CopyOnWriteArrayList<>();
		BluetoothConnect bt = new BluetoothConnect(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		}, app);
		bt.Create();
		bt.setDevice(adapter.getBondedDevices().iterator().next());
		bt.Connect();
		assertTrue(Phone.waitFor(() -> bt.getConnectStatus() == 1, 5000));
		ShadowBluetoothSocket socket = shadowOf(heater.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		PipedInputStream sent = socket.getOutputStreamSink();
		PipedOutputStream replies = socket.getInputStreamFeeder();

		byte[] frame = {0x7E, 0x00, 0x01, (byte) 0xA6, 0x00, (byte) 0xA6, 0x7A};
		assertArrayEquals(frame, publicValues.processSendMsg(new byte[] {(byte) 0xA6}));
		bt.write(new byte[] {(byte) 0xA6}, 1);
		assertArrayEquals(frame, next(sent, frame.length, 500));
		assertEquals(0, available(sent));
		assertArrayEquals(frame, next(sent, frame.length, 2500));
		byte[] reply = publicValues.processSendMsg(new byte[] {(byte) 0xB5, 0x00, 0x01, 0x00, 0x01});
		replies.write(reply);
		replies.flush();
		assertTrue(Phone.waitFor(() -> got.stream().anyMatch(m -> m.what == publicValues.MESSAGE_READ && m.arg1 == reply.length), 1000));
		Phone.waitFor(() -> available(sent) > 0, 2500);
		assertEquals(0, available(sent));

		bt.disConnect();
		replies.close();
		assertEquals(0, bt.getConnectStatus());
	}
}
