/*
 * Builds a list of images, each an id, a goods name and an image string, from a JSON array. The
 * list builder and the nested LoopImage factory both require every key.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangChengLoopEntity implements Serializable {

	
	/** 
	    * [返回轮播图像]
	    */	 
	
	public static ArrayList<LoopImage> getLoopImages(JSONArray array) throws JSONException{
		ArrayList<LoopImage> loopImages = new ArrayList<LoopImage>();
		if(array == null)	loopImages = null;
		else{
			for (int i = 0; i < array.length(); i++) {
				JSONObject ob = array.getJSONObject(i);
				loopImages.add(LoopImage.getInstance(ob));
			}
		}
		return loopImages;
	}
	
	public static class LoopImage{
		private int ID;
		private String GoodsName;
		private String GoodsImage;
		public LoopImage(){}
		public LoopImage(int iD, String goodsName, String goodsImage) {
			ID = iD;
			GoodsName = goodsName;
			GoodsImage = goodsImage;
		}
		public int getID() {
			return ID;
		}
		public void setID(int iD) {
			ID = iD;
		}
		public String getGoodsName() {
			return GoodsName;
		}
		public void setGoodsName(String goodsName) {
			GoodsName = goodsName;
		}
		public String getGoodsImage() {
			return GoodsImage;
		}
		public void setGoodsImage(String goodsImage) {
			GoodsImage = goodsImage;
		}
		/**
		 * All three keys are required, and ID must be readable as an int.
		 */
		public static LoopImage getInstance(JSONObject ob) throws JSONException{
			return new LoopImage(ob.getInt("ID"), ob.getString("GoodsName"), ob.getString("GoodsImage"));
		}
		
	}
}
