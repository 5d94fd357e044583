/*
 * Writes info-level log lines under the tag dream unless another tag is given; a null message is
 * logged as "null".
 */
package com.melnoza.dream.util;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {
	private static final String TAG = "dream";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
