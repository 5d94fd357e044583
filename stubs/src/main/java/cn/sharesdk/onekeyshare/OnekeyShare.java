// Plain stand-in for the ShareSDK one-key share panel (not served by any registry): nothing is shared.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

public class OnekeyShare {
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
	}

	public void show(Context context) {
		Toast.makeText(context, "没有可用的分享平台", Toast.LENGTH_SHORT).show();
	}
}
