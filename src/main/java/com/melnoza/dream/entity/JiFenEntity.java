/*
 * One points record (description, amount, date), kept as strings exactly as received.
 */
package com.melnoza.dream.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分记录
 */
public class JiFenEntity {
	private String Summary;
	private String Point;
	private String AddDate;

	public JiFenEntity(String summary, String point, String addDate) {
		Summary = summary;
		Point = point;
		AddDate = addDate;
	}

	public String getSummary() {
		return Summary;
	}

	public String getPoint() {
		return Point;
	}

	public String getAddDate() {
		return AddDate;
	}

	/**
	 * Summary, Point and AddDate must each be present, or JSONException is thrown; numbers are
	 * converted to their string form.
	 */
	public static JiFenEntity getInstance(JSONObject ob) throws JSONException {
		return new JiFenEntity(ob.getString("Summary"), ob.getString("Point"), ob.getString("AddDate"));
	}
}
