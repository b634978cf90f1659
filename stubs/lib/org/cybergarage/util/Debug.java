// Replacement of CyberLink for Java's Debug, written from this app's calls; not the original.
package org.cybergarage.util;

import android.util.Log;

public final class Debug {

    private static final String TAG = "CyberGarage";

    private Debug() {
    }

    public static void message(String s) {
        Log.d(TAG, String.valueOf(s));
    }

    public static void warning(String s) {
        Log.w(TAG, String.valueOf(s));
    }
}
