/*
 * Holds one record read from JSON: ids, content, a star count, a status, a user flag and display
 * fields, plus RepContent and RepId. getPingLunList turns a JSON array into a list by calling
 * getInstance on each element, and getInstance maps every key straight into the full constructor.
 * Nothing is checked beyond what the JSON getters enforce.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingLunEntity {
	
	private int ID;
	private int ClassId;
	private int UserId;
	private String Content;
	private int Option;
	/**
	 * Copied as given; no range is checked, so any int the JSON holds is kept.
	 */
	private int Star;
	private int Status;
	private boolean IsUser;
	private String Title;
	private String NickName;
	private String TrueName;
	private String HeadPic;
	private String AddDate;
	private String RepContent;
	private int RepId;
	
	/**
	 * Returns null for a null array and an empty list for an empty one. Elements that fail to
	 * parse are printed and skipped rather than aborting the walk. So an array of five where the
	 * third lacks Star yields a list of four, in the original order minus that element.
	 */
	public static ArrayList<PingLunEntity> getPingLunList(JSONArray array){
		if(array == null)
			return null;
		ArrayList<PingLunEntity> list = new ArrayList<PingLunEntity>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(getInstance(array.getJSONObject(i)));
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
	public int getClassId() {
		return ClassId;
	}
	public void setClassId(int classId) {
		ClassId = classId;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public int getOption() {
		return Option;
	}
	public void setOption(int option) {
		Option = option;
	}
	public int getStar() {
		return Star;
	}
	public void setStar(int star) {
		Star = star;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public boolean isIsUser() {
		return IsUser;
	}
	public void setIsUser(boolean isUser) {
		IsUser = isUser;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}
	public String getTrueName() {
		return TrueName;
	}
	public void setTrueName(String trueName) {
		TrueName = trueName;
	}
	public String getHeadPic() {
		return HeadPic;
	}
	public void setHeadPic(String headPic) {
		HeadPic = headPic;
	}
	public String getAddDate() {
		return AddDate;
	}
	public void setAddDate(String addDate) {
		AddDate = addDate;
	}
	public String getRepContent() {
		return RepContent;
	}
	public void setRepContent(String repContent) {
		RepContent = repContent;
	}
	public int getRepId() {
		return RepId;
	}
	public void setRepId(int repId) {
		RepId = repId;
	}
	
	/**
	 * Leaves every field at its default: zeros, false and nulls.
	 */
	public PingLunEntity() {}


	public PingLunEntity(int iD, int classId, int userId, String content,
			int option, int star, int status, boolean isUser, String title,
			String nickName, String trueName, String headPic, String addDate,
			String repContent, int repId) {
		ID = iD;
		ClassId = classId;
		UserId = userId;
		Content = content;
		Option = option;
		Star = star;
		Status = status;
		IsUser = isUser;
		Title = title;
		NickName = nickName;
		TrueName = trueName;
		HeadPic = headPic;
		AddDate = addDate;
		RepContent = repContent;
		RepId = repId;
	}
	
	/**
	 * All fifteen keys are required. Each int getter and the getBoolean for IsUser throws if its
	 * value cannot be coerced. getPingLunList catches that per element, but a direct caller
	 * receives the exception.
	 */
	public static PingLunEntity getInstance(JSONObject ob) throws JSONException{
		return new PingLunEntity(ob.getInt("ID"), ob.getInt("ClassId"), 
				ob.getInt("UserId"), ob.getString("Content"), 
				ob.getInt("Option"), ob.getInt("Star"), 
				ob.getInt("Status"), ob.getBoolean("IsUser"), 
				ob.getString("Title"), ob.getString("NickName"), 
				ob.getString("TrueName"), ob.getString("HeadPic"), 
				ob.getString("AddDate"), ob.getString("RepContent"), 
				ob.getInt("RepId"));
	}
	
	
}
