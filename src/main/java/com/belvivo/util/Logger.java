package com.belvivo.util;

import android.content.Context;
import android.util.Log;

/**
 * Logcat logger handed out as one shared instance. The static e(Context, ...) form logs the same
 * way for code that holds no instance.
 */
public class Logger {

    private static Logger mInstance = null;

    private Logger() {
    }

    public static Logger getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Logger();
        }
        return mInstance;
    }

    public static void e(Context context, String tag, String msg) {
        getInstance(context).e(tag, msg);
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
