package com.quamevan.player.common;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the host app's LogUtil: writes its arguments to the Android log.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void e(Object... messages) {
        Log.e(TAG, Arrays.toString(messages));
    }
}
