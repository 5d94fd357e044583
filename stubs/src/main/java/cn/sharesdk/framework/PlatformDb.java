// Plain stand-in for the ShareSDK sign-in and share service (not served by any registry): the account of a platform that is never signed in.
package cn.sharesdk.framework;

public class PlatformDb {
	public String getUserName() {
		return null;
	}

	public String getUserId() {
		return null;
	}
}
