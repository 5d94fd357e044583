package com.melnoza.dream.doctors;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only shadow: the Alipay stand-in answers paid (9000). */
@Implements(PayTask.class)
public class PaidPayTask {
	@Implementation
	public String pay(String payInfo) {
		return "resultStatus={9000};memo={};result={}";
	}
}
