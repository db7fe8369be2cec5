package socket.helper;

import android.util.Log;

public class MyLog {
	private static final String TAG = "socket";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}
}
