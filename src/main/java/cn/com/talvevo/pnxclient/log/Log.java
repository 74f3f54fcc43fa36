/*
 * Forwards to android.util.Log at debug, info, warn and error levels, passing the message through
 * String.valueOf so a null message is logged as the text "null".
 */
package cn.com.talvevo.pnxclient.log;

/**
 * The SDK's log, onto android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
