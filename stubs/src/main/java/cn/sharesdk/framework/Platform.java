// Plain stand-in for the ShareSDK sign-in and share service (not served by any registry): a platform that is never signed in.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;

	private PlatformActionListener listener;
	private final PlatformDb db = new PlatformDb();

	public Platform(Context context) {
	}

	public boolean isAuthValid() {
		return false;
	}

	public void removeAccount(boolean removeCookie) {
	}

	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public PlatformDb getDb() {
		return db;
	}

	/**
	 * 授权：从不成功，监听者收到取消
	 */
	public void authorize() {
		cancel(ACTION_AUTHORIZING);
	}

	/**
	 * 取用户资料：从不成功，监听者收到取消
	 */
	public void showUser(String account) {
		cancel(ACTION_USER_INFOR);
	}

	private void cancel(final int action) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onCancel(Platform.this, action);
				}
			}
		});
	}
}
