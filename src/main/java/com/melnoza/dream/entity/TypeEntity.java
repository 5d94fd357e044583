/*
 * Holds one category entry: an ID, a title and an image URL. Its two parsers build lists from
 * server JSON arrays, one for product categories and one for community circles, and each maps its
 * own key names onto the same three fields.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类：商品分类与社区圈子
 */
public class TypeEntity implements Serializable {
	private int ID;
	private String Title;
	private String ImgUrl;

	public TypeEntity(int iD, String title, String imgUrl) {
		ID = iD;
		Title = title;
		ImgUrl = imgUrl;
	}

	public int getID() {
		return ID;
	}

	public String getTitle() {
		return Title;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	/**
	 * 商品分类（ID, Title, ImgUrl），null 返回 null
	 */
	public static ArrayList<TypeEntity> getTypeList(JSONArray array) throws JSONException {
		if (array == null)
			return null;
		ArrayList<TypeEntity> list = new ArrayList<TypeEntity>();
		// Array order is kept. An element that is not an object, or that lacks a key, throws
		// JSONException and loses the whole list because nothing is caught. An empty array gives
		// an empty list, unlike null.
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob = array.getJSONObject(i);
			list.add(new TypeEntity(ob.getInt("ID"), ob.getString("Title"), ob.getString("ImgUrl")));
		}
		return list;
	}

	/**
	 * 社区圈子（ID, AreaName, AreaIcon），null 返回 null
	 */
	public static ArrayList<TypeEntity> getSheQuTypeList(JSONArray array) throws JSONException {
		if (array == null)
			return null;
		ArrayList<TypeEntity> list = new ArrayList<TypeEntity>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob = array.getJSONObject(i);
			// AreaName goes into Title and AreaIcon into ImgUrl, so callers read both kinds of
			// list through getTitle and getImgUrl.
			list.add(new TypeEntity(ob.getInt("ID"), ob.getString("AreaName"), ob.getString("AreaIcon")));
		}
		return list;
	}
}
