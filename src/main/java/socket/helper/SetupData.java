package socket.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings kept across restarts.
 */
public class SetupData {
	private SharedPreferences mPreferences;

	private SetupData(Context context) {
		mPreferences = context.getSharedPreferences("setupdata", Context.MODE_PRIVATE);
	}

	public static SetupData getSetupData(Context context) {
		return new SetupData(context);
	}

	public void save(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public String read(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}
}
