/*
 * Represents one community post parsed from JSON, together with its nested list of images.
 * getInstance reads the post's scalar fields and hands the ImgList array to Image.getImageList,
 * which builds each entry through Image.getInstance. Both the post and the nested Image class
 * implement Serializable, so a post can be serialized together with its images.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheQuEntity implements Serializable {

	private int SayId;// 说说的id,如果是广播为-1
	private String Guids;
	private int AreaId;
	private String AreaName;
	private int UserId;
	private String UserName;
	private String UserFace;
	private String Content;
	private int Hit;// 点击数，喜欢的数量
	private int CommentSum;// 评论数
	private int ShareSum;// 说说的转发次数
	private String AddDate;
	/**
	 * Left null by the no-argument constructor. getInstance always sets it to a list, which may be
	 * empty.
	 */
	private ArrayList<Image> ImgList;

	public int getSayId() {
		return SayId;
	}

	public void setSayId(int sayId) {
		SayId = sayId;
	}

	public String getGuids() {
		return Guids;
	}

	public void setGuids(String guids) {
		Guids = guids;
	}

	public int getAreaId() {
		return AreaId;
	}

	public void setAreaId(int areaId) {
		AreaId = areaId;
	}

	public String getAreaName() {
		return AreaName;
	}

	public void setAreaName(String areaName) {
		AreaName = areaName;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserFace() {
		return UserFace;
	}

	public void setUserFace(String userFace) {
		UserFace = userFace;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public int getHit() {
		return Hit;
	}

	public void setHit(int hit) {
		Hit = hit;
	}

	public int getCommentSum() {
		return CommentSum;
	}

	public void setCommentSum(int commentSum) {
		CommentSum = commentSum;
	}

	public int getShareSum() {
		return ShareSum;
	}

	public void setShareSum(int shareSum) {
		ShareSum = shareSum;
	}

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}

	public ArrayList<Image> getImgList() {
		return ImgList;
	}

	public void setImgList(ArrayList<Image> imgList) {
		ImgList = imgList;
	}

	/**
	 * sayId comes last, unlike the field order, so argument positions must be matched carefully
	 * when calling this constructor.
	 */
	public SheQuEntity(String guids, int areaId, String areaName, int userId,
			String userName, String userFace, String content, int hit,
			int commentSum, int shareSum, String addDate,
			ArrayList<Image> imgList, int sayId) {
		super();
		Guids = guids;
		AreaId = areaId;
		AreaName = areaName;
		UserId = userId;
		UserName = userName;
		UserFace = userFace;
		Content = content;
		Hit = hit;
		CommentSum = commentSum;
		ShareSum = shareSum;
		AddDate = addDate;
		ImgList = imgList;
		SayId = sayId;
	}

	/**
	 * Leaves numbers at 0 and strings and ImgList at null, for filling through setters.
	 */
	public SheQuEntity() {

	}

	/**
	 * Every key is required, and a missing scalar throws JSONException. ImgList must be present as
	 * an array, because getJSONArray throws otherwise, so a post without an image array cannot be
	 * parsed here.
	 */
	public static SheQuEntity getInstance(JSONObject ob) throws JSONException {
		return new SheQuEntity(ob.getString("Guids"), ob.getInt("AreaId"),
				ob.getString("AreaName"), ob.getInt("UserId"),
				ob.getString("UserName"), ob.getString("UserFace"),
				ob.getString("Content"), ob.getInt("Hit"),
				ob.getInt("CommentSum"), ob.getInt("ShareSum"),
				ob.getString("AddDate"),
				Image.getImageList(ob.getJSONArray("ImgList")),
				ob.getInt("SayId"));
	}

	/**
	 * One image of a post: a big and a small image reference plus a cover flag.
	 */
	public static class Image implements  Serializable{
		private String BigImg;
		private String SmallImg;
		/**
		 * Read with getString, so the cover flag is held as text rather than a boolean.
		 */
		private String IsCover;

		public String getBigImg() {
			return BigImg;
		}

		public void setBigImg(String bigImg) {
			BigImg = bigImg;
		}

		public String getSmallImg() {
			return SmallImg;
		}

		public void setSmallImg(String smallImg) {
			SmallImg = smallImg;
		}

		public String getIsCover() {
			return IsCover;
		}

		public void setIsCover(String isCover) {
			IsCover = isCover;
		}

		public Image(String bigImg, String smallImg, String isCover) {
			super();
			BigImg = bigImg;
			SmallImg = smallImg;
			IsCover = isCover;
		}

		public static Image getInstance(JSONObject ob) throws JSONException {
			return new Image(ob.getString("BigImg"), ob.getString("SmallImg"),
					ob.getString("IsCover"));
		}

		/**
		 * Returns null for a null array and an empty list for an empty one. A malformed element
		 * throws and the partly built list is discarded.
		 */
		public static ArrayList<Image> getImageList(JSONArray array)
				throws JSONException {
			if (array == null)
				return null;
			ArrayList<Image> list = new ArrayList<Image>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject ob = array.getJSONObject(i);
				list.add(getInstance(ob));
			}
			return list;
		}

	}

}
