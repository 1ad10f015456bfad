/*
 * Writes warnings and errors to logcat under the single tag NativeVideoAds, so they can be
 * filtered together.
 */
package net.nend.android.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "NativeVideoAds";

    private Logger() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
