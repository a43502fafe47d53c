/*
 * Passes info messages straight to Android's Log.i under the given tag.
 */
package com.ralneza.info.log;

import android.util.Log;

public class DLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
