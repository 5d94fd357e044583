/*
 * Immutable summary of a featured doctor, read from one JSON object: ID, name, avatar path and
 * level.
 */
package com.melnoza.dream.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 今日明星医生
 */
public class HomeNowStartEntity {
	private int ID;
	private String Name;
	private String HeadImg;
	private String DoctorLevel;

	public HomeNowStartEntity(int iD, String name, String headImg, String doctorLevel) {
		ID = iD;
		Name = name;
		HeadImg = headImg;
		DoctorLevel = doctorLevel;
	}

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public String getDoctorLevel() {
		return DoctorLevel;
	}

	/**
	 * All four keys are required, and a missing one throws JSONException; ID must be an integer or
	 * a numeric string, and the others are converted to strings.
	 */
	public static HomeNowStartEntity getInstance(JSONObject ob) throws JSONException {
		return new HomeNowStartEntity(ob.getInt("ID"), ob.getString("Name"), ob.getString("HeadImg"),
				ob.getString("DoctorLevel"));
	}
}
