/*
 * Parses JSON into entities made of an ID, a title and an isColl int. The three factories differ
 * in which keys they read for the title and the flag, and the list builder uses only getInstance.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于音乐实体
 */
public class YinYueZhiShiEntity {

	private int ID;
	private String Title;
	private int isColl;

	public static ArrayList<YinYueZhiShiEntity> getYinYueZhiShiList(
			JSONArray array) {
		ArrayList<YinYueZhiShiEntity> list = null;
		if (array == null)
			return null;
		list = new ArrayList<YinYueZhiShiEntity>();
		// Elements that fail to parse are logged and skipped, and a null array returns null.
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(YinYueZhiShiEntity.getInstance(array.getJSONObject(i)));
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

	public int getIsColl() {
		return isColl;
	}

	public void setIsColl(int isColl) {
		this.isColl = isColl;
	}

	public YinYueZhiShiEntity(int iD, String title, int isColl) {
		super();
		ID = iD;
		Title = title;
		this.isColl = isColl;
	}

	public static YinYueZhiShiEntity getInstance(JSONObject ob)
			throws JSONException {
		YinYueZhiShiEntity en = new YinYueZhiShiEntity(ob.getInt("ID"),
				ob.getString("Title"), ob.getInt("isColl"));

		return en;
	}

	/**
	 * isColl 固定为 1 的实体
	 */
	public static YinYueZhiShiEntity getMyInstance(JSONObject ob)
			throws JSONException {
		// Only ID and Title are read, so the JSON needs no isColl key.
		YinYueZhiShiEntity en = new YinYueZhiShiEntity(ob.getInt("ID"),
				ob.getString("Title"), 1);

		return en;
	}

	/**
	 * 资料实体
	 */
	public static YinYueZhiShiEntity getZiLiaoInstance(JSONObject ob)
			throws JSONException {
		// The title comes from ClassTitle and the ID is always 0, so these entities cannot be told
		// apart by ID.
		YinYueZhiShiEntity en = new YinYueZhiShiEntity(0,
				ob.getString("ClassTitle"), 1);

		return en;
	}

}
