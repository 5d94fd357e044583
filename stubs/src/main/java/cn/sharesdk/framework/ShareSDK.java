// Plain stand-in for the ShareSDK sign-in and share service (not served by any registry): nothing is signed in or shared.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
	private static Context context;

	public static void initSDK(Context ctx) {
		context = ctx;
	}

	public static Platform getPlatform(String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (QQ.NAME.equals(name)) {
			return new QQ(context);
		}
		return new Wechat(context);
	}
}
