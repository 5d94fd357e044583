/*
 * Holds one delivery address. It is built either directly through the constructor or from a server
 * JSON object by getInstance, and no setters exist, so its fields do not change after
 * construction.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址
 */
public class ShouHuoAddressEntity implements Serializable {
	private int ID;
	private String UserName;
	private String Mobile;
	private String City;
	private String Address;
	private boolean IsDefault;

	public ShouHuoAddressEntity(int iD, String userName, String mobile, String city, String address, boolean isDefault) {
		ID = iD;
		UserName = userName;
		Mobile = mobile;
		City = city;
		Address = address;
		IsDefault = isDefault;
	}

	public int getID() {
		return ID;
	}

	public String getUserName() {
		return UserName;
	}

	public String getMobile() {
		return Mobile;
	}

	public String getCity() {
		return City;
	}

	public String getAddress() {
		return Address;
	}

	public boolean isIsDefault() {
		return IsDefault;
	}

	/**
	 * The values are read in constructor-argument order. A missing key throws JSONException, and
	 * IsDefault must be a JSON boolean or the string "true" or "false", which org.json accepts.
	 */
	public static ShouHuoAddressEntity getInstance(JSONObject ob) throws JSONException {
		return new ShouHuoAddressEntity(ob.getInt("ID"), ob.getString("UserName"), ob.getString("Mobile"),
				ob.getString("City"), ob.getString("Address"), ob.getBoolean("IsDefault"));
	}
}
