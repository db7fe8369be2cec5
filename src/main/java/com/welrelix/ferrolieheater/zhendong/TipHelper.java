/*
 * Static helpers that drive the device vibrator. Each overload looks up the system vibrator
 * service from the Activity or Context it is given. It then either vibrates once for a fixed
 * number of milliseconds or plays an on/off pattern of durations.
 */
package com.welrelix.ferrolieheater.zhendong;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * 该类用于封装一些提示帮助类的操作：如震动
 * 
 */
public class TipHelper {
  /**
   * 震动...
   * 
   * @param activity
   * @param milliseconds
   */
  public static void Vibrate(final Activity activity, long milliseconds) {
    Vibrator vib = (Vibrator) activity
        .getSystemService(Context.VIBRATOR_SERVICE);
    vib.vibrate(milliseconds);
  }

  /**
   * 震动...
   * 
   * @param activity
   * @param pattern
   *          ： long[]{10,400,1000,400};表示10毫秒震动，400毫秒不震动，1000毫秒震动，400毫秒不震动
   * @param isRepeat
   *          是否无限循环
   * 
   */
  public static void Vibrate(final Activity activity, long[] pattern,
      boolean isRepeat) {
    Vibrator vib = (Vibrator) activity
        .getSystemService(Context.VIBRATOR_SERVICE);
    // The second argument is the repeat index: 1 restarts the pattern from its second entry, so
    // the first entry plays only once, and -1 plays the whole pattern a single time.
    vib.vibrate(pattern, isRepeat ? 1 : -1);
  }

  /**
   * 震动...
   * 
   * @param context
   * @param milliseconds
   */
  public static void Vibrate(final Context context, long milliseconds) {
    Vibrator vib = (Vibrator) context
        .getSystemService(Context.VIBRATOR_SERVICE);
    vib.vibrate(milliseconds);
  }
}
