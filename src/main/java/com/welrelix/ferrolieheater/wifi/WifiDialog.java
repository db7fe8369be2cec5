/*
 * Declares an empty package-private class with no members.
 */
package com.welrelix.ferrolieheater.wifi;

class WifiDialog {
}
