// Plain stand-in for the Alipay SDK (a billing service, not served by any registry): every payment ends unpaid, cancelled by the user.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
