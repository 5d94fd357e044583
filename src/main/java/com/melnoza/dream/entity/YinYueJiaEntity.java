/*
 * Turns JSON objects with an ID, title, image URL and content into serializable entities, either
 * one at a time or for a whole array.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐家实体类
 */
public class YinYueJiaEntity implements Serializable{

	private int ID;
	private String Title;
	private String ImgUrl;
	private String Content;

	public static ArrayList<YinYueJiaEntity> getYinYueJiaList(JSONArray array) {
		ArrayList<YinYueJiaEntity> list = null;
		// A null input gives null. Each element that throws JSONException is logged and left out,
		// so the result can be shorter than the array: three elements with one missing ImgUrl give
		// two entries.
		if (array == null)
			return null;
		list = new ArrayList<YinYueJiaEntity>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(YinYueJiaEntity.getInstance(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public YinYueJiaEntity(int iD, String title, String imgUrl, String content) {
		super();
		ID = iD;
		Title = title;
		ImgUrl = imgUrl;
		Content = content;
	}

	/**
	 * All four keys are required and ID must be an int, otherwise JSONException reaches the
	 * caller.
	 */
	public static YinYueJiaEntity getInstance(JSONObject ob)
			throws JSONException {
		YinYueJiaEntity en = new YinYueJiaEntity(ob.getInt("ID"),
				ob.getString("Title"), ob.getString("ImgUrl"),
				ob.getString("Content"));

		return en;
	}
	
	
	
}
