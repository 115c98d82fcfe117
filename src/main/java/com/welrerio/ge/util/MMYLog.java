/*
 * Thin wrappers over Android Log for info and error-with-throwable messages.
 */
package com.welrerio.ge.util;

import android.util.Log;

public class MMYLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, Throwable t) {
		Log.e(tag, t.toString(), t);
	}
}
