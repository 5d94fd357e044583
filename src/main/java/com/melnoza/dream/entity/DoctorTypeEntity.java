/*
 * Plain holder for one category row (ID, Title, Icon), plus a parser that turns a JSON array into
 * a list in array order.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生分类（type 2）与音乐分类（type 3）
 */
public class DoctorTypeEntity {
	private int ID;
	private String Title;
	private String Icon;

	public DoctorTypeEntity(int iD, String title, String icon) {
		ID = iD;
		Title = title;
		Icon = icon;
	}

	public int getID() {
		return ID;
	}

	public String getTitle() {
		return Title;
	}

	public String getIcon() {
		return Icon;
	}

	/**
	 * null 返回 null
	 */
	public static ArrayList<DoctorTypeEntity> getTypeList(JSONArray array) throws JSONException {
		// A null array gives null rather than an empty list; an element missing any key throws
		// JSONException and discards the whole list.
		if (array == null)
			return null;
		ArrayList<DoctorTypeEntity> list = new ArrayList<DoctorTypeEntity>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob = array.getJSONObject(i);
			list.add(new DoctorTypeEntity(ob.getInt("ID"), ob.getString("Title"), ob.getString("Icon")));
		}
		return list;
	}
}
