/*
 * Static wrappers over android.util.Log. The varargs error form joins its parts with no separator,
 * so callers add their own, as in "option=", and a null part prints as "null".
 */
package com.calbemex.lab.util;

import android.util.Log;

/**
 * The app's log, on android.util.Log.
 */
public class L {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * The parts are joined into the message.
     */
    public static void e(String tag, Throwable throwable, Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part);
        }
        Log.e(tag, message.toString(), throwable);
    }
}
