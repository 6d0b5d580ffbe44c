// Stand-in for the host store SDK (not in this repo): only the members the provider calls.
package com.zenbevio.udp.sdk.common;

import android.util.Log;

public class Logger {
    private static boolean debug = false;
    private static String tag = "UDP";

    public static void enableDebugLog(boolean enable) {
        debug = enable;
    }

    public static void setStore(String store) {
        tag = "UDP_" + store;
    }

    public static void logDebug(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(tag, msg);
    }
}
