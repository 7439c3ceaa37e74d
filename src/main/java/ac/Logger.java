/*
 * Static wrappers over android.util.Log that write every message under one shared tag, at debug,
 * info, warning or error level.
 */
package ac;

import android.util.Log;

public final class Logger {
    private static final String TAG = "FaceSDK";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(Throwable error) {
        // A throwable with no message is logged as the text "null", and its stack trace goes
        // along.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void logError(Throwable error) {
        error(error);
    }
}
