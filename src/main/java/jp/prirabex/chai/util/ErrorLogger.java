/*
 * Logs a throwable at error level with its stack trace; a missing message is logged as the text
 * null.
 */
package jp.prirabex.chai.util;

import android.util.Log;

/**
 * 処理を続けられる例外をログに残す。
 */
public class ErrorLogger {
    private static final String TAG = "Chai";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
