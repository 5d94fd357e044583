/*
 * Holds one product record parsed from server JSON and keeps a per-user list of such records on
 * disk. getInstance and getShopCarInstance build an entity from a JSON object through the full
 * constructor. saveToLocal serializes a whole list to a file in Common.DIR_CACHE named after
 * Common.currUser's ID, and toRead deserializes that same file. equals and hashCode use only ID,
 * so list lookups such as contains or remove treat two records with the same ID as one product
 * even when their other fields differ.
 */
package com.melnoza.dream.entity;

import android.text.TextUtils;

import com.melnoza.dream.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShangPinDetailEntity implements Serializable {

	// The value older cache files were written with, so adding methods keeps them readable.
	private static final long serialVersionUID = 7137042350446818532L;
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
	private String ShopName;
	private boolean IsDel;
	
	// 标志是否收藏了该产品
	private int isColl;
	/**
	 * Neither the constructor nor the JSON factories set summary or count; they are filled only
	 * through their setters, yet saveToLocal still writes them out with the rest of the object.
	 */
	private String summary;
	private String count;
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isIsDel() {
		return IsDel;
	}

	public void setIsDel(boolean isDel) {
		IsDel = isDel;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String shopName) {
		ShopName = shopName;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getIsColl() {
		return isColl;
	}

	public void setIsColl(int isColl) {
		this.isColl = isColl;
	}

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

	public String getSubTitle() {
		// Returns "" when SubTitle is null, empty or the literal text "null", which org.json's
		// getString gives for a JSON null. For example "null" yields "", while "Fresh" comes back
		// unchanged; the other string getters return their field as stored.
		return TextUtils.isEmpty(SubTitle) ? "" : SubTitle.equals("null") ? ""
				: SubTitle;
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

	/**
	 * Copies each argument into its field with no checks, and the shop argument becomes ShopName.
	 * summary, count and isColl stay at null, null and 0.
	 */
	public ShangPinDetailEntity(int iD, String goodsNum, String goodsName,
			String subTitle, String goodsImage, int classId, int shopId,
			String specification, String price, String originalPrice,
			String stock, String soldNum, String limitNum, String content,
			String notice, boolean isTop, boolean isList, boolean isSlide,
			String addDate, String editDate, String shop,boolean isDel) {
		super();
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
		ShopName = shop;
		IsDel=isDel;
	}

	/**
	 * 从json对象中生成一个对象
	 * */
	public static ShangPinDetailEntity getInstance(JSONObject ob)
			throws JSONException {
		// Every key is required: getInt, getString and getBoolean throw JSONException when a key
		// is missing or cannot be converted, so one absent field fails the whole record. IsDel is
		// always false here, because the JSON's IsDel is not read.
		return new ShangPinDetailEntity(ob.getInt("ID"),
				ob.getString("GoodsNum"), ob.getString("GoodsName"),
				ob.getString("SubTitle"), ob.getString("GoodsImage"),
				ob.getInt("ClassId"), ob.getInt("ShopId"),
				ob.getString("Specification"), ob.getString("Price"),
				ob.getString("OriginalPrice"), ob.getString("Stock"),
				ob.getString("SoldNum"), ob.getString("LimitNum"),
				ob.getString("Content"), ob.getString("Notice"),
				ob.getBoolean("IsTop"), ob.getBoolean("IsList"),
				ob.getBoolean("IsSlide"), ob.getString("AddDate"),
				ob.getString("EditDate"), ob.getString("ShopName"),false);
	}
	
	public static ShangPinDetailEntity getShopCarInstance(JSONObject ob)
			throws JSONException {
		// Maps the same keys as getInstance except that IsDel comes from the JSON, so the object
		// must also carry a boolean IsDel key.
		return new ShangPinDetailEntity(ob.getInt("ID"),
				ob.getString("GoodsNum"), ob.getString("GoodsName"),
				ob.getString("SubTitle"), ob.getString("GoodsImage"),
				ob.getInt("ClassId"), ob.getInt("ShopId"),
				ob.getString("Specification"), ob.getString("Price"),
				ob.getString("OriginalPrice"), ob.getString("Stock"),
				ob.getString("SoldNum"), ob.getString("LimitNum"),
				ob.getString("Content"), ob.getString("Notice"),
				ob.getBoolean("IsTop"), ob.getBoolean("IsList"),
				ob.getBoolean("IsSlide"), ob.getString("AddDate"),
				ob.getString("EditDate"), ob.getString("ShopName"),ob.getBoolean("IsDel"));
	}

	public static void saveToLocal(ArrayList<ShangPinDetailEntity> data) {
		try {
			File f = new File(Common.DIR_CACHE);
			if (!f.exists())
				f.mkdirs();
			// The name is the current user's ID followed by "shopCar1.data", so each user gets a
			// separate file. Common.currUser must be set, since it is dereferenced before any
			// handler. Any existing file is deleted and rewritten, so only the last list saved
			// remains.
			File sdFile = new File(Common.DIR_CACHE, Common.currUser.getID() + "shopCar1.data");
			if (sdFile.exists())
				sdFile.delete();
			FileOutputStream fos = new FileOutputStream(sdFile);
			try {
				// Closing the object stream flushes the list, and the finally block closes the
				// file stream even if writeObject fails. I/O errors are printed and swallowed, so
				// the caller gets no sign that the save failed.
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(data);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ArrayList<ShangPinDetailEntity> toRead() {
		// Opens the file saveToLocal writes for the same user ID, and as there Common.currUser
		// must be set.
		File sdFile = new File(Common.DIR_CACHE, Common.currUser.getID() + "shopCar1.data");
		ObjectInputStream ois;
		ArrayList<ShangPinDetailEntity> list = null;
		try {
			FileInputStream fis = new FileInputStream(sdFile);
			try {
				ois = new ObjectInputStream(fis);
				// The unchecked cast assumes the file holds an ArrayList of this class. Reading
				// succeeds only while serialVersionUID matches the value the file was written
				// with.
				list = (ArrayList<ShangPinDetailEntity>) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
		
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ShangPinDetailEntity) {
			ShangPinDetailEntity shop=(ShangPinDetailEntity) o;
			if(this.getID()==shop.getID())
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return ID;
	}
	
	
}
