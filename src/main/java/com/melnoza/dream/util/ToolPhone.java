/*
 * Starts a call to the number at once with ACTION_CALL, which needs the call-phone permission.
 * NEW_TASK lets a context that is not an activity start it.
 */
package com.melnoza.dream.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话
 */
public class ToolPhone {
	public static void toCallPhoneActivity(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
