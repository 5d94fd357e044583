/*
 * Makes the values a payment request is signed with. The nonce is the MD5 of a random number below
 * 10000, and the timestamp is in whole seconds. The signature is the uppercase MD5 of the
 * parameters joined as name=value& in list order, followed by key=API_KEY.
 */
package com.melnoza.dream.util;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Random;

/**
 * 微信支付签名
 */
public class WXPAYUtil {
	// 商户平台设置的API密钥
	public static final String API_KEY = "";

	public static String genNonceStr() {
		return MD5.getMD5(String.valueOf(new Random().nextInt(10000)));
	}

	public static long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * k1=v1&k2=v2&…&key=API_KEY 的MD5（大写）
	 */
	public static String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair param : params) {
			sb.append(param.getName()).append('=').append(param.getValue()).append('&');
		}
		sb.append("key=").append(API_KEY);
		return MD5.getMD5(sb.toString()).toUpperCase();
	}
}
