package it.rawfish.virtualphone.logging;

/**

 Wrapper for android.util.Log

 Messages are only logged when DEBUG is set.

 */

public class Log {

    /**
     * Static and unset by default, so every wrapper below logs nothing and returns 0 until DEBUG
     * is set to true.
     */
    public static boolean DEBUG;

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     */
    public static int d(String tag, String msg) {
        // Returns the platform's result when logging, or 0 when suppressed, matching the
        // android.util.Log return type.
        if (DEBUG) return android.util.Log.d(tag, msg);
        else return 0;
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     *
     * @param tr
     *            An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        if(DEBUG) return android.util.Log.d(tag, msg, tr);
        else return 0;
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     */
    public static int e(String tag, String msg) {
        if(DEBUG) return android.util.Log.e(tag, msg);
        else return 0;
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     *
     * @param tr
     *            An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        if(DEBUG) return android.util.Log.e(tag, msg, tr);
        else return 0;
    }
    /**
     * Send a {@link android.util.Log#WARN} log message.
     */
    public static int w(String tag, String msg) {
        if(DEBUG) return android.util.Log.w(tag, msg);
        else return 0;
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     */
    public static int i(String tag, String msg) {
        if(DEBUG) return android.util.Log.i(tag, msg);
        else return 0;
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message. It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        if(DEBUG) return android.util.Log.v(tag, msg);
        else return 0;
    }
}
