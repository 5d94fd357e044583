// Plain stand-in for the ShareSDK sign-in and share service (not served by any registry): a platform that is never signed in.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context);
	}
}
