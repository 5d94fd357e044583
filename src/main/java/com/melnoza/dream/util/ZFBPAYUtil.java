/*
 * Builds a payment order string of name="value" pairs joined by &, from the merchant constants and
 * the caller's subject, body, price and trade number. It signs such a string with SHA1withRSA
 * using a PKCS8 key stored as Base64. It also supplies the sign_type pair that goes with the
 * signature.
 */
package com.melnoza.dream.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单信息与签名
 */
public class ZFBPAYUtil {
	// 商户的支付宝设置：合作者身份ID、收款账号、商户私钥（PKCS8，Base64）、异步通知地址
	public static final String PARTNER = "";
	public static final String SELLER = "";
	public static final String RSA_PRIVATE = "";
	public static final String NOTIFY_URL = "";

	/**
	 * 创建订单信息
	 */
	public static String getOrderInfo(String subject, String body, String price, String outTradeNo) {
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		// Caller values are placed between quotes exactly as given.
		orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + NOTIFY_URL + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		// Fixed fields close the string; fields appear in the order they are appended.
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}

	/**
	 * 用商户私钥对订单信息做RSA签名，没有私钥时返回空串
	 */
	public static String sign(String content) {
		if (RSA_PRIVATE.length() == 0) {
			return "";
		}
		try {
			// The key text is Base64-decoded into PKCS8 bytes and turned into an RSA private key.
			// The signature covers the UTF-8 bytes of content and comes back as Base64 on a single
			// line because of NO_WRAP.
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Uses the same quoted name="value" style as the order fields.
	 */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
