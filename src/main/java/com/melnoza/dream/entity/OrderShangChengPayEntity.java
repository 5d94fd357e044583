/*
 * Holds one item being paid for: the goods details, price, count, total, a message and the shop,
 * all read from one JSON object in a single constructor call. Price, count and total stay as
 * strings exactly as the JSON gives them; only GoodsId and ShopId are ints.
 */
package com.melnoza.dream.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderShangChengPayEntity {
	private int GoodsId;
	private String GoodsName;
	private String GoodsImage;
	private String Price;
	/**
	 * Unlike the int GSum in OrderShangChengEntity.Good, this count is a String, so any arithmetic
	 * on it needs a parse first.
	 */
	private String GSum;
	private String TotalPrice;
	private String UMsg;
	private int ShopId;
	private String ShopName;
	public int getGoodsId() {
		return GoodsId;
	}
	public void setGoodsId(int goodsId) {
		GoodsId = goodsId;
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
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public String getGSum() {
		return GSum;
	}
	public void setGSum(String gSum) {
		GSum = gSum;
	}
	public String getTotalPrice() {
		return TotalPrice;
	}
	public void setTotalPrice(String totalPrice) {
		TotalPrice = totalPrice;
	}
	public String getUMsg() {
		return UMsg;
	}
	public void setUMsg(String uMsg) {
		UMsg = uMsg;
	}
	public int getShopId() {
		return ShopId;
	}
	public void setShopId(int shopId) {
		ShopId = shopId;
	}
	public String getShopName() {
		return ShopName;
	}
	public void setShopName(String shopName) {
		ShopName = shopName;
	}
	/**
	 * Arguments are assigned in the same order as the fields; the eight consecutive String
	 * parameters are easy to swap by mistake.
	 */
	public OrderShangChengPayEntity(int goodsId, String goodsName, String goodsImage, String price, String gSum,
			String totalPrice, String uMsg, int shopId, String shopName) {
		GoodsId = goodsId;
		GoodsName = goodsName;
		GoodsImage = goodsImage;
		Price = price;
		GSum = gSum;
		TotalPrice = totalPrice;
		UMsg = uMsg;
		ShopId = shopId;
		ShopName = shopName;
	}
	public OrderShangChengPayEntity() {}
	
	/**
	 * All nine keys are required. The first missing or non-coercible value throws JSONException,
	 * and no object is built.
	 */
	public static OrderShangChengPayEntity getInstance(JSONObject ob) throws JSONException{
		return new OrderShangChengPayEntity(ob.getInt("GoodsId"), ob.getString("GoodsName"), ob.getString("GoodsImage"), ob.getString("Price"), ob.getString("GSum"), ob.getString("TotalPrice"), ob.getString("UMsg"), ob.getInt("ShopId"), ob.getString("ShopName"));
	}
	
}
