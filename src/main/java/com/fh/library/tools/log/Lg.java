package com.fh.library.tools.log;

import android.util.Log;

import com.fh.library.config.FhLibConfig;

/**
 * The library's log: writes only when FhLibConfig.debug is on.
 */
public class Lg {
    public static void d(String tag, String msg) {
        if (FhLibConfig.debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (FhLibConfig.debug) {
            Log.e(tag, msg);
        }
    }
}
