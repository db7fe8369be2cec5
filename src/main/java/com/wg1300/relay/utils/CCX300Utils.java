package com.wg1300.relay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 
 * <b>目的说明</b> :屏幕方向工具类，非大屏幕设备将界面固定为竖屏. <br>
 */
public class CCX300Utils {

	/**
	 * 
	 * <b>目的说明</b> :判断屏幕尺寸是否为大屏幕（LARGE 及以上） <br>
	 * 
	 * @param context
	 *            上下文
	 * @return 是否为大屏幕
	 */
	public static boolean isScreenXLarge(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// The mask keeps only the size bits, so LARGE and XLARGE both count and only small and
		// normal screens get locked to portrait.
		return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * 
	 * <b>目的说明</b> :非大屏幕时将界面设置为竖屏幕 <br>
	 * 
	 * @param activity
	 *            Activity
	 */
	public static void setProtraitOrientationEnabled(Activity activity) {
		if (isScreenXLarge(activity) == false) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
