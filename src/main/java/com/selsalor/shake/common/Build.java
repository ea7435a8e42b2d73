package com.selsalor.shake.common;

/**
 * The app's build-wide helpers. Log hands every message on to android.util.Log.
 */
public class Build {

	public static class Log {
		public static void i(String tag, String msg) {
			android.util.Log.i(tag, msg);
		}

		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}

		public static void e(String tag, String msg, Throwable tr) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
