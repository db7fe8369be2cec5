/*
 * Declares a PreferenceActivity subclass that adds no behaviour.
 */
package com.welrelix.ferrolieheater.wifi;

import android.preference.PreferenceActivity;

public class WifiSettings extends PreferenceActivity {
}
