/*
 * Keeps at most one toast showing: the previous one is cancelled before a new one is made from the
 * application context. Null text shows as empty.
 */
package com.melnoza.dream.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示，新的提示替换旧的
 */
public class MyToast {
	private static Toast toast;

	public static void show(Context context, CharSequence msg, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context.getApplicationContext(), msg == null ? "" : msg, duration);
		toast.show();
	}
}
