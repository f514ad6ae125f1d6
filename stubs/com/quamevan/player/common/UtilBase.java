package com.quamevan.player.common;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the host app's UtilBase: the running host's context and its own values, those of a
 * mobile (not TV) build.
 */
public class UtilBase {
    private static final int VERSION_CODE = 215;
    private static final String VERSION_NAME = "2.1.5";

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static Integer getVersionCode() {
        return VERSION_CODE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static boolean isTVPackage() {
        return false;
    }
}
