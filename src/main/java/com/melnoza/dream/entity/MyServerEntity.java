/*
 * Holds one service order read from a server JSON object. getInstance fills all twelve fields, and
 * the getters only read them. Implementing Serializable lets the whole order go through Java
 * serialization, since every field is a String or an int.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的服务（服务订单）
 */
public class MyServerEntity implements Serializable {
	private String Number;
	/**
	 * Money is kept as the text the server sent. Nothing here parses it as a number, so any
	 * formatting or rounding is up to the caller.
	 */
	private String Money;
	private String Name;
	private String ExpMobile;
	private String Servers;
	private String TepTime;
	private String Address;
	private String OrderSummary;
	private String HeadImg;
	private String DoctorLevel;
	private String Summary;
	private int Status;

	public String getNumber() {
		return Number;
	}

	public String getMoney() {
		return Money;
	}

	public String getName() {
		return Name;
	}

	public String getExpMobile() {
		return ExpMobile;
	}

	public String getServers() {
		return Servers;
	}

	public String getTepTime() {
		return TepTime;
	}

	public String getAddress() {
		return Address;
	}

	public String getOrderSummary() {
		return OrderSummary;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public String getDoctorLevel() {
		return DoctorLevel;
	}

	public String getSummary() {
		return Summary;
	}

	/**
	 * 0 未支付
	 */
	public int getStatus() {
		// Only 0 has a stated meaning here. Any other value is passed through unchanged from the
		// JSON, and nothing in this class checks its range.
		return Status;
	}

	/**
	 * The keys are read in field order. Any missing key throws JSONException out of this method,
	 * so callers get either a complete order or an exception.
	 */
	public static MyServerEntity getInstance(JSONObject ob) throws JSONException {
		MyServerEntity entity = new MyServerEntity();
		entity.Number = ob.getString("Number");
		entity.Money = ob.getString("Money");
		entity.Name = ob.getString("Name");
		entity.ExpMobile = ob.getString("ExpMobile");
		entity.Servers = ob.getString("Servers");
		entity.TepTime = ob.getString("TepTime");
		entity.Address = ob.getString("Address");
		entity.OrderSummary = ob.getString("OrderSummary");
		entity.HeadImg = ob.getString("HeadImg");
		entity.DoctorLevel = ob.getString("DoctorLevel");
		entity.Summary = ob.getString("Summary");
		entity.Status = ob.getInt("Status");
		return entity;
	}
}
