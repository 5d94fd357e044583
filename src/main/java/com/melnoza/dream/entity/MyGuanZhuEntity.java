/*
 * Holds one followed-doctor record read from a server JSON object. Only getInstance sets the
 * fields, and the getters just read them.
 */
package com.melnoza.dream.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我关注的医生
 */
public class MyGuanZhuEntity {
	// 关注记录的ID
	private int Id;
	private int ExpertId;
	private String Name;
	private String HeadImg;
	private String DoctorLevel;
	private String Summary;

	public int getId() {
		return Id;
	}

	public int getExpertId() {
		return ExpertId;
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

	public String getSummary() {
		return Summary;
	}

	/**
	 * Every key is required. A missing key, or an Id or ExpertId that is not numeric, makes
	 * org.json throw JSONException, so no half-filled entity is returned.
	 */
	public static MyGuanZhuEntity getInstance(JSONObject ob) throws JSONException {
		MyGuanZhuEntity entity = new MyGuanZhuEntity();
		entity.Id = ob.getInt("Id");
		entity.ExpertId = ob.getInt("ExpertId");
		entity.Name = ob.getString("Name");
		entity.HeadImg = ob.getString("HeadImg");
		entity.DoctorLevel = ob.getString("DoctorLevel");
		entity.Summary = ob.getString("Summary");
		return entity;
	}
}
