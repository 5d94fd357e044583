/*
 * Holds one order read from a JSON object together with the goods in it, with amounts and dates
 * kept as the JSON text and codes kept as ints. The static getInstance fills a fresh instance
 * through its setters and then builds the nested Good list from the OrderGoods array. A caller
 * gets either a complete object or a JSONException, never a partly filled one. Both the order and
 * each Good are Serializable, and the goods list is an ArrayList, so the whole order can be
 * serialized as one object graph.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShangChengEntity implements Serializable{
	private int ID;
	private String Nunmber;
	private int OrderType;
	/**
	 * Kept as the JSON text rather than a number, so no rounding or number-format step happens
	 * here; any arithmetic needs a parse first.
	 */
	private String TotalMoney;
	private int Status;
	private boolean PayStatus;
	private int ServerStauts;
	private String AddDate;
	private String FavorName;
	
	
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getNunmber() {
		return Nunmber;
	}
	public void setNunmber(String nunmber) {
		Nunmber = nunmber;
	}
	public int getOrderType() {
		return OrderType;
	}
	public void setOrderType(int orderType) {
		OrderType = orderType;
	}
	public String getTotalMoney() {
		return TotalMoney;
	}
	public void setTotalMoney(String totalMoney) {
		TotalMoney = totalMoney;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public boolean isPayStatus() {
		return PayStatus;
	}
	public void setPayStatus(boolean payStatus) {
		PayStatus = payStatus;
	}
	public int getServerStauts() {
		return ServerStauts;
	}
	public void setServerStauts(int serverStauts) {
		ServerStauts = serverStauts;
	}
	public String getAddDate() {
		return AddDate;
	}
	public void setAddDate(String addDate) {
		AddDate = addDate;
	}
	public String getFavorName() {
		return FavorName;
	}
	public void setFavorName(String favorName) {
		FavorName = favorName;
	}
	
	
	public ArrayList<Good> getOrderGoods() {
		return OrderGoods;
	}
	public void setOrderGoods(ArrayList<Good> orderGoods) {
		OrderGoods = orderGoods;
	}
	/**
	 * The no-argument constructor leaves this null, while getInstance always sets a list, which is
	 * empty when the JSON array is empty.
	 */
	private ArrayList<Good> OrderGoods;
	
	
	/**
	 * One line of an order: a name, an image string, a price kept as text and an int count. It has
	 * no no-argument constructor, so it is built only through the four-argument constructor or
	 * getInstance.
	 */
	public static class Good implements Serializable{
		private String GoodsName;
		private String GoodsImage;
		private String Price;
		private int GSum;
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
		public int getGSum() {
			return GSum;
		}
		public void setGSum(int gSum) {
			GSum = gSum;
		}
		public Good(String goodsName, String goodsImage, String price, int gSum) {
			GoodsName = goodsName;
			GoodsImage = goodsImage;
			Price = price;
			GSum = gSum;
		}
		/**
		 * All four keys are required. A missing key, or a GSum that cannot be read as an int,
		 * throws here, and that aborts the enclosing order parse as well.
		 */
		public static Good getInstance(JSONObject ob) throws JSONException{
			return new Good(ob.getString("GoodsName"), ob.getString("GoodsImage"), ob.getString("Price"), ob.getInt("GSum"));
		}
		
	}
	
	
	
	
	
	
	public OrderShangChengEntity(int iD, String nunmber, int orderType, String totalMoney, int status,
			boolean payStatus, int serverStauts, String addDate, String favorName,
			ArrayList<Good> orderGoods) {
		ID = iD;
		Nunmber = nunmber;
		OrderType = orderType;
		TotalMoney = totalMoney;
		Status = status;
		PayStatus = payStatus;
		ServerStauts = serverStauts;
		AddDate = addDate;
		FavorName = favorName;
		OrderGoods = orderGoods;
	}
	public OrderShangChengEntity() {}
	/**
	 * Reads every field with the throwing getters, so a missing key anywhere, including inside any
	 * goods element, surfaces as JSONException and no entity is returned.
	 */
	public static OrderShangChengEntity getInstance(JSONObject ob) throws JSONException{
		OrderShangChengEntity entity = new OrderShangChengEntity();
		entity.setID(ob.getInt("ID"));
		entity.setNunmber(ob.getString("Nunmber"));
		entity.setOrderType(ob.getInt("OrderType"));
		entity.setTotalMoney(ob.getString("TotalMoney"));
		entity.setStatus(ob.getInt("Status"));
		entity.setPayStatus(ob.getBoolean("PayStatus"));
		entity.setServerStauts(ob.getInt("ServerStauts"));
		entity.setAddDate(ob.getString("AddDate"));
		entity.setFavorName(ob.getString("FavorName"));
		// OrderGoods must be present as an array. Goods are appended in array order, so an array
		// of three goods yields a list of size three with element 0 first.
		JSONArray array = ob.getJSONArray("OrderGoods");
		ArrayList<Good> goods = new ArrayList<OrderShangChengEntity.Good>();
		for (int i = 0; i < array.length(); i++) {
			goods.add(Good.getInstance(array.getJSONObject(i)));
		}
		entity.setOrderGoods(goods);
		return entity;
		
	}
	
	
}
