/*
 * Describes one product image and turns a JSON array of image objects into a list of them, passing
 * each element through getInstance.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangPinLoopEntity {

	private int ID;
	/**
	 * getInstance and the four-argument constructor never set ImgID or ImgType, so both stay 0
	 * unless set through their setters.
	 */
	private int ImgID;
	private int ImgType;
	private String ImgUrl;
	private String ImgSmall;
	private boolean IsCover;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getImgID() {
		return ImgID;
	}
	public void setImgID(int imgID) {
		ImgID = imgID;
	}
	public int getImgType() {
		return ImgType;
	}
	public void setImgType(int imgType) {
		ImgType = imgType;
	}
	public String getImgUrl() {
		return ImgUrl;
	}
	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}
	public String getImgSmall() {
		return ImgSmall;
	}
	public void setImgSmall(String imgSmall) {
		ImgSmall = imgSmall;
	}
	public boolean isIsCover() {
		return IsCover;
	}
	public void setIsCover(boolean isCover) {
		IsCover = isCover;
	}
	public ShangPinLoopEntity(int iD, String imgUrl, String imgSmall,
			boolean isCover) {
		super();
		ID = iD;
		ImgUrl = imgUrl;
		ImgSmall = imgSmall;
		IsCover = isCover;
	}
	
	public ShangPinLoopEntity(){}
	
	/**
	 * Requires the ID, ImgUrl, ImgSmall and IsCover keys, and a missing or mismatched one throws
	 * JSONException.
	 */
	public static ShangPinLoopEntity getInstance(JSONObject ob) throws JSONException{
		return new ShangPinLoopEntity(ob.getInt("ID"), ob.getString("ImgUrl"), 
				ob.getString("ImgSmall"), ob.getBoolean("IsCover"));
	}
	
	public static ArrayList<ShangPinLoopEntity> getLoopImages(JSONArray array) throws JSONException{
		// A null array gives null and an empty array gives an empty list. If any element is not an
		// object or lacks a key, the exception propagates and no partial list is returned.
		ArrayList<ShangPinLoopEntity> list = null;
		if (array == null)
			return null;
		list = new ArrayList<ShangPinLoopEntity>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob = array.getJSONObject(i);
			list.add(getInstance(ob));
		}
		return list;
	}
	
}
