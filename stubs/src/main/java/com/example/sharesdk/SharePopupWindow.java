// Plain stand-in for the ShareSDK demo share panel (not served by any registry): shows what would be shared; no platform is available, so nothing is sent.
package com.example.sharesdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SharePopupWindow {
	private Context context;
	private ShareModel model;
	private Dialog dialog;

	public SharePopupWindow(Context context, ProgressBar progressBar) {
		this.context = context;
	}

	public void initShareParams(ShareModel model) {
		this.model = model;
	}

	public void showShareWindow() {
		TextView content = new TextView(context);
		content.setPadding(30, 30, 30, 30);
		content.setText(model.getTitle() + "\n" + model.getText() + "\n" + model.getUrl() + "\n\n没有可用的分享平台");
		dialog = new Dialog(context);
		dialog.setTitle("分享");
		dialog.setContentView(content);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		dialog.getWindow().setGravity(gravity);
		dialog.show();
	}
}
