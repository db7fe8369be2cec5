/*
 * Opens every activity declared in the app's manifest and checks that each one has a content view
 * after setup. Wi-Fi is reported up first, because some screens read the network while they are
 * being created. The printed name shows which screens opened before a failure.
 */
package com.welrelix.ferrolieheater;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyDeclaredScreenOpensWithItsLayout() throws Exception {
		Phone.wifiUp("127.0.0.1", "HomeNet");
		PackageInfo pkg = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.welrelix.ferrolieheater", PackageManager.GET_ACTIVITIES);
		for (ActivityInfo info : pkg.activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			Activity activity = Robolectric.buildActivity(cls).setup().get();
			View content = activity.findViewById(android.R.id.content);
			assertNotNull(info.name, content);
			System.out.println("opened " + info.name);
		}
	}
}
