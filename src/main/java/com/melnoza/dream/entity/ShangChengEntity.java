/*
 * Holds one goods record with price, stock and display flags read from JSON, in two shapes.
 * getShangChengList and getTeHuiList turn a JSON array into a list through getInstance and
 * getTeHuiInstance respectively. Both factories read the same twenty-one base keys but differ in
 * the rest. getInstance puts the IGoodsImage value into ImgSmall and leaves the coordinates null,
 * while getTeHuiInstance reads ImgSmall and puts sLongitude and sLatitude into Longitude and
 * Latitude. Number-like values such as prices, stock and counts stay strings.
 */
package com.melnoza.dream.entity;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangChengEntity {
	
	
	
	/**
	 * Null in gives null out, and an empty array gives an empty list. A JSONException on one
	 * element is printed and that element is dropped. So with four elements of which one lacks
	 * Price, the list has three.
	 */
	public static ArrayList<ShangChengEntity> getShangChengList(JSONArray array){
		if(array == null)
			return null;
		ArrayList<ShangChengEntity> list = new ArrayList<ShangChengEntity>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(getInstance(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Same skip-on-error walk as getShangChengList, but each element goes through
	 * getTeHuiInstance. Every element therefore also needs the ImgSmall, sLongitude and sLatitude
	 * keys; one lacking them is dropped rather than kept with null coordinates.
	 */
	public static ArrayList<ShangChengEntity> getTeHuiList(JSONArray array){
		if(array == null)
			return null;
		ArrayList<ShangChengEntity> list = new ArrayList<ShangChengEntity>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(getTeHuiInstance(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
 
	
	/**
	 * No factory here fills this field. getInstance routes the IGoodsImage JSON value into
	 * ImgSmall instead, so getIGoodsImage returns null unless a caller sets it.
	 */
	private String IGoodsImage;
	/**
	 * Coordinates stay as text and are set only by the longer constructor, which getTeHuiInstance
	 * uses; objects from getInstance keep them null.
	 */
	private String Longitude;
	private String Latitude;
	
	public String getIGoodsImage() {
		return IGoodsImage;
	}
	public void setIGoodsImage(String iGoodsImage) {
		IGoodsImage = iGoodsImage;
	}
	public String getLongitude() {
		return Longitude;
	}
	public void setLongitude(String longitude) {
		Longitude = longitude;
	}
	public String getLatitude() {
		return Latitude;
	}
	public void setLatitude(String latitude) {
		Latitude = latitude;
	}
	private int ID;
	private String GoodsNum;
	private String GoodsName;
	private String SubTitle;
	private String GoodsImage;
	private int ClassId;
	private int ShopId;
	private String Specification;
	private String Price;
	private String OriginalPrice;
	/**
	 * Stock, SoldNum and LimitNum are strings, so comparing them needs a parse first; no limit is
	 * enforced in this class.
	 */
	private String Stock;
	private String SoldNum;
	private String LimitNum;
	private String Content;
	private String Notice;
	private boolean IsTop;
	private boolean IsList;
	private boolean IsSlide;
	private String AddDate;
	private String EditDate;
	/**
	 * Read from the lowercase JSON key pid, unlike the capitalised keys around it.
	 */
	private int pid;
	private String ImgSmall;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getGoodsNum() {
		return GoodsNum;
	}
	public void setGoodsNum(String goodsNum) {
		GoodsNum = goodsNum;
	}
	public String getGoodsName() {
		return GoodsName;
	}
	public void setGoodsName(String goodsName) {
		GoodsName = goodsName;
	}
	/**
	 * Null, empty or the literal four-letter text null all come back as an empty string. A JSON
	 * null read through getString can arrive as that text, so callers never see the word null
	 * here. The stored field itself is left unchanged.
	 */
	public String getSubTitle() {
		if(TextUtils.isEmpty(SubTitle) || SubTitle.equals("null"))
			return "";
		return SubTitle;
	}
	public void setSubTitle(String subTitle) {
		SubTitle = subTitle;
	}
	public String getGoodsImage() {
		return GoodsImage;
	}
	public void setGoodsImage(String goodsImage) {
		GoodsImage = goodsImage;
	}
	public int getClassId() {
		return ClassId;
	}
	public void setClassId(int classId) {
		ClassId = classId;
	}
	public int getShopId() {
		return ShopId;
	}
	public void setShopId(int shopId) {
		ShopId = shopId;
	}
	public String getSpecification() {
		return Specification;
	}
	public void setSpecification(String specification) {
		Specification = specification;
	}
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public String getOriginalPrice() {
		return OriginalPrice;
	}
	public void setOriginalPrice(String originalPrice) {
		OriginalPrice = originalPrice;
	}
	public String getStock() {
		return Stock;
	}
	public void setStock(String stock) {
		Stock = stock;
	}
	public String getSoldNum() {
		return SoldNum;
	}
	public void setSoldNum(String soldNum) {
		SoldNum = soldNum;
	}
	public String getLimitNum() {
		return LimitNum;
	}
	public void setLimitNum(String limitNum) {
		LimitNum = limitNum;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getNotice() {
		return Notice;
	}
	public void setNotice(String notice) {
		Notice = notice;
	}
	public boolean isIsTop() {
		return IsTop;
	}
	public void setIsTop(boolean isTop) {
		IsTop = isTop;
	}
	public boolean isIsList() {
		return IsList;
	}
	public void setIsList(boolean isList) {
		IsList = isList;
	}
	public boolean isIsSlide() {
		return IsSlide;
	}
	public void setIsSlide(boolean isSlide) {
		IsSlide = isSlide;
	}
	public String getAddDate() {
		return AddDate;
	}
	public void setAddDate(String addDate) {
		AddDate = addDate;
	}
	public String getEditDate() {
		return EditDate;
	}
	public void setEditDate(String editDate) {
		EditDate = editDate;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public String getImgSmall() {
		return ImgSmall;
	}
	public void setImgSmall(String imgSmall) {
		ImgSmall = imgSmall;
	}
	
	/**
	 * The form without coordinates; its last argument lands in ImgSmall, and Longitude and
	 * Latitude stay null.
	 */
	public ShangChengEntity(int iD, String goodsNum, String goodsName,
			String subTitle, String goodsImage, int classId, int shopId,
			String specification, String price, String originalPrice,
			String stock, String soldNum, String limitNum, String content,
			String notice, boolean isTop, boolean isList, boolean isSlide,
			String addDate, String editDate, int pid, String imgSmall) {
		ID = iD;
		GoodsNum = goodsNum;
		GoodsName = goodsName;
		SubTitle = subTitle;
		GoodsImage = goodsImage;
		ClassId = classId;
		ShopId = shopId;
		Specification = specification;
		Price = price;
		OriginalPrice = originalPrice;
		Stock = stock;
		SoldNum = soldNum;
		LimitNum = limitNum;
		Content = content;
		Notice = notice;
		IsTop = isTop;
		IsList = isList;
		IsSlide = isSlide;
		AddDate = addDate;
		EditDate = editDate;
		this.pid = pid;
		ImgSmall = imgSmall;
	}
	
	/**
	 * Every key is required, including IGoodsImage. Its value is passed as the imgSmall argument,
	 * so getImgSmall returns the IGoodsImage text while getIGoodsImage stays null.
	 */
	public static ShangChengEntity getInstance(JSONObject ob) throws JSONException{
		ShangChengEntity entity = new ShangChengEntity(ob.getInt("ID"), ob.getString("GoodsNum"),
				ob.getString("GoodsName"), ob.getString("SubTitle"),
				ob.getString("GoodsImage"), ob.getInt("ClassId"),
				ob.getInt("ShopId"), ob.getString("Specification"),
				ob.getString("Price"), ob.getString("OriginalPrice"),
				ob.getString("Stock"), ob.getString("SoldNum"),
				ob.getString("LimitNum"), ob.getString("Content"),
				ob.getString("Notice"), ob.getBoolean("IsTop"),
				ob.getBoolean("IsList"), ob.getBoolean("IsSlide"),
				ob.getString("AddDate"), ob.getString("EditDate"), ob.getInt("pid"),
				ob.getString("IGoodsImage"));
		return entity;
	}
	
	
	/**
	 * Overload resolution picks this form by its two extra trailing String parameters. All earlier
	 * parameters match the shorter form position by position.
	 */
	public ShangChengEntity(int iD, String goodsNum, String goodsName,
			String subTitle, String goodsImage, int classId, int shopId,
			String specification, String price, String originalPrice,
			String stock, String soldNum, String limitNum, String content,
			String notice, boolean isTop, boolean isList, boolean isSlide,
			String addDate, String editDate, int pid, String imgSmall,
			String longitude, String latitude) {
		ID = iD;
		GoodsNum = goodsNum;
		GoodsName = goodsName;
		SubTitle = subTitle;
		GoodsImage = goodsImage;
		ClassId = classId;
		ShopId = shopId;
		Specification = specification;
		Price = price;
		OriginalPrice = originalPrice;
		Stock = stock;
		SoldNum = soldNum;
		LimitNum = limitNum;
		Content = content;
		Notice = notice;
		IsTop = isTop;
		IsList = isList;
		IsSlide = isSlide;
		AddDate = addDate;
		EditDate = editDate;
		this.pid = pid;
		ImgSmall = imgSmall;
		Longitude = longitude;
		Latitude = latitude;
	}
	
	/**
	 * Reads ImgSmall under its own key, unlike getInstance, and reads the coordinates from the
	 * keys prefixed with s. Any missing key throws.
	 */
	public static ShangChengEntity getTeHuiInstance(JSONObject ob) throws JSONException{
		return new ShangChengEntity(ob.getInt("ID"), ob.getString("GoodsNum"),
				ob.getString("GoodsName"), ob.getString("SubTitle"),
				ob.getString("GoodsImage"), ob.getInt("ClassId"),
				ob.getInt("ShopId"), ob.getString("Specification"),
				ob.getString("Price"), ob.getString("OriginalPrice"),
				ob.getString("Stock"), ob.getString("SoldNum"),
				ob.getString("LimitNum"), ob.getString("Content"),
				ob.getString("Notice"), ob.getBoolean("IsTop"),
				ob.getBoolean("IsList"), ob.getBoolean("IsSlide"),
				ob.getString("AddDate"), ob.getString("EditDate"), 
				ob.getInt("pid"), ob.getString("ImgSmall"),
				ob.getString("sLongitude"), ob.getString("sLatitude"));
	}
	
	
}
