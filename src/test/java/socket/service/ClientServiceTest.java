package socket.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.welrelix.ferrolieheater.DeviceListUDPActivity1;
import com.welrelix.ferrolieheater.Phone;
import com.welrelix.ferrolieheater.R;
import com.welrelix.ferrolieheater.Connect.ProssData;
import com.welrelix.ferrolieheater.Connect.WifiConnect;
import com.welrelix.ferrolieheater.Connect.publicValues;

import heatermodule.HeaterModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ClientService's subnet search and login against the module stand-in, and the list screen on it. */
@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> got = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message after handleMessage returns, so a copy is kept instead
			// of the original.
			got.add(Message.obtain(msg));
		}
	};
	private HeaterModule module, other;

	private static HeaterModule module(String... more) throws Exception {
		String[] base = {"--discovery-port=0", "--lsd-port=0", "--ti-port=0", "--ti-reply-port=0", "--password=1234"};
		// copyOf pads the array with nulls and arraycopy fills them: five base arguments plus two
		// extra give seven, with the extras last.
		String[] args = Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, args, base.length, more.length);
		HeaterModule m = new HeaterModule(args);
		m.start();
		return m;
	}

	private boolean got(int what, int arg1) {
		return got.stream().anyMatch(m -> m.what == what && m.arg1 == arg1);
	}

	@Before
	public void setUp() throws Exception {
		Phone.wifiUp("127.0.4.1", "HomeNet");
		// findServerlist is static, so a result from an earlier test would otherwise still be
		// there.
		ClientService.findServerlist = null;
		module = module("--bind=127.0.4.20");
	}

	@After
	public void tearDown() {
		module.stop();
		if (other != null)
			other.stop();
	}

	@Test
	public void findfortypeListsOnlyTheType1ModuleWithFoundAndEndMessages() throws Exception {
		other = module("--bind=127.0.4.21", "--device-type=2");
		new ClientService(app, handler).findfortype();
		// Polls for the message with arg1 1 for up to 20 s; the arg1 0 message must already be
		// there when it arrives.
		assertTrue(Phone.waitFor(() -> got(6, 1), 20000));
		assertTrue(got(6, 0));
		assertTrue(module.await("CMD A6 device type query (before login)", 1000));
		assertTrue(other.await("CMD A6 device type query (before login)", 1000));
		// Both modules received the type query, yet only the type-1 module at .20 is listed.
		assertEquals(List.of(Map.of("ip", "127.0.4.20", "type", 1)), ClientService.findServerlist);
	}

	@Test
	public void linkwithPSWLogsInAndTheModulesFramesReachTheHandler() throws Exception {
		ClientService client = new ClientService(app, handler);
		client.linkwithPSW("127.0.4.30", "1234");   // no module there: the attempt fails
		assertTrue(Phone.waitFor(() -> got(4, 1), 5000));
		client.linkwithPSW("127.0.4.20", "1234");
		assertTrue(module.await("LOGIN accepted", 5000));
		// Frames arrive as what 1, with the byte count in arg1; payload unwraps them.
		assertTrue(Phone.waitFor(() -> got.stream().anyMatch(m -> m.what == 1 && payload(client, m)[0] == (byte) 0xDD), 5000));
		assertTrue(Phone.waitFor(() -> got.stream().anyMatch(m -> m.what == 1 && payload(client, m)[0] == (byte) 0xB0), 5000));
		assertTrue(got(4, 0));
		client.close();
		assertTrue(module.await("app sent end", 5000));
	}

	@Test
	public void processDataCommandTakesAFrameOfMoreThan256Bytes() {
		// Only the first and last bytes are set; the other 298 stay zero.
		byte[] frame = new byte[300];
		frame[0] = 0x7e;
		frame[299] = 0x7a;
		// Both service classes must return the whole 300-byte frame unchanged, not cut it at 256.
		assertArrayEquals(frame, new ClientService(app, handler).ProcessDataCommand(frame, 300));
		assertArrayEquals(frame, new ClientServiceTcpUdp(app, handler).ProcessDataCommand(frame, 300));
	}

	private static byte[] payload(ClientService client, Message m) {
		byte[] frame = client.ProcessDataCommand((byte[]) m.obj, m.arg1);
		byte[] p = frame == null ? null : ProssData.ProcessCommandEncryption(frame, frame.length);
		// A frame that fails to unwrap gives a single zero byte, so the byte checks above compare
		// false instead of throwing.
		return p == null ? new byte[1] : p;
	}

	@Test
	public void listScreenScansListsTheModuleAndReturnsThePick() throws Exception {
		publicValues.myConnect = new WifiConnect(handler, app);
		publicValues.myConnect.Create();
		ActivityController<DeviceListUDPActivity1> controller = Robolectric.buildActivity(DeviceListUDPActivity1.class).setup();
		DeviceListUDPActivity1 screen = controller.get();
		ListView list = screen.findViewById(R.id.new_devices);
		View scan = screen.findViewById(R.id.button_scan);
		// The scan button shows again once the search ends, which marks the list as complete.
		assertTrue(Phone.waitFor(() -> scan.getVisibility() == View.VISIBLE, 15000));
		assertEquals(1, list.getCount());
		assertTrue(((String) list.getItemAtPosition(0)).endsWith("127.0.4.20"));
		shadowOf(list).performItemClick(0);
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("127.0.4.20", result.getStringExtra(DeviceListUDPActivity1.EXTRA_DEVICE_ADDRESS));
		assertEquals(1, result.getIntExtra(DeviceListUDPActivity1.EXTRA_DEVICE_TYPE, 0));
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, no receiver of a class nested in the list screen may still be registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == DeviceListUDPActivity1.class));

		// without Wi-Fi the list says so and ends its search at once
		Phone.wifiDown();
		DeviceListUDPActivity1 off = Robolectric.buildActivity(DeviceListUDPActivity1.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.noWifi), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, off.findViewById(R.id.button_scan).getVisibility());
		// The search dialog is not showing, because without Wi-Fi the search ends at once.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
