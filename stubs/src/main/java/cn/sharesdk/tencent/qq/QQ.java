// Plain stand-in for the ShareSDK sign-in and share service (not served by any registry): a platform that is never signed in.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ(Context context) {
		super(context);
	}
}
