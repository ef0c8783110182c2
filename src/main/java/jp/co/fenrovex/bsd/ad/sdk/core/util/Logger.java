/*
 * Logs through android.util.Log, tagging each message with the caller's file name and appending
 * the caller's method and line, read from a new stack trace.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.util.Log;

public class Logger {
	private static final Boolean enabled = true;
	private static String callerFileName() {
		// Index 2 skips this helper and the public logging method to reach their caller;
		// withCallerLine uses the same depth, so both must be called directly from those methods.
		return new Throwable()
				.getStackTrace()[2]
				.getFileName();
	}
	public static void error(String msg) {
		msg = withCallerLine(msg);
		if (msg != null)
			Log.e(callerFileName(), msg);
	}
	public static void warn(String msg) {
		if (enabled) {
			msg = withCallerLine(msg);
			if (msg != null)
				Log.w(callerFileName(), msg);
		}
	}
	public static void verbose(String msg) {
		if (enabled) {
			msg = withCallerLine(msg);
			if (msg != null)
				Log.v(callerFileName(), msg);
		}
	}
	public static void debug(String msg) {
		if (enabled) {
			msg = withCallerLine(msg);
			if (msg != null)
				Log.d(callerFileName(), msg);
		}
	}
	
	private static String withCallerLine(String msg) {
		 StackTraceElement[] st = new Throwable().getStackTrace();
		 String m = st[2].getMethodName() + "(" + st[2].getLineNumber() + ")";
		 // A null or empty message leaves just the location, such as run(42).
		 if (msg != null && !msg.equals("")) {
			 m = msg + " ===> " + m;
		 }
		 return m;
	}
}
