/*
 * Parses home and quiz banner entries into immutable LoopImage values. The outer class only holds
 * the list parser. LoopImage has two single-object builders: quiz icons, which carry an ID but no
 * link, and quiz carousel items, which carry a link and ID 0.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页轮播与测评图标
 */
public class HomeLoopEntity {

	/**
	 * 首页轮播（ImgUrl, Title, LinkUrl），null 返回 null
	 */
	public static ArrayList<LoopImage> getLoopImages(JSONArray array) throws JSONException {
		// A null array gives null rather than an empty list; each element must have Title, ImgUrl
		// and LinkUrl, and the ID is fixed at 0.
		if (array == null)
			return null;
		ArrayList<LoopImage> loopImages = new ArrayList<LoopImage>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob = array.getJSONObject(i);
			loopImages.add(new LoopImage(0, ob.getString("Title"), ob.getString("ImgUrl"), ob.getString("LinkUrl")));
		}
		return loopImages;
	}

	public static class LoopImage {
		private int ID;
		private String Title;
		private String ImgUrl;
		private String LinkUrl;

		public LoopImage(int iD, String title, String imgUrl, String linkUrl) {
			ID = iD;
			Title = title;
			ImgUrl = imgUrl;
			LinkUrl = linkUrl;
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

		public String getLinkUrl() {
			return LinkUrl;
		}

		/**
		 * 测评图标（ID, Title, ImgUrl）
		 */
		public static LoopImage getCeLiangItem(JSONObject ob) throws JSONException {
			return new LoopImage(ob.getInt("ID"), ob.getString("Title"), ob.getString("ImgUrl"), "");
		}

		/**
		 * 测评轮播（ImgUrl, Title, LinkUrl）
		 */
		public static LoopImage getCeLiangInstance(JSONObject ob) throws JSONException {
			// Reads the same keys as a home carousel entry.
			return new LoopImage(0, ob.getString("Title"), ob.getString("ImgUrl"), ob.getString("LinkUrl"));
		}
	}
}
