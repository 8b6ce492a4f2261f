/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.caltenex.ble.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "caltenex-ble";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
