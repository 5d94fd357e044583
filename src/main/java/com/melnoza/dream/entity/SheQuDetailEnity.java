/*
 * Holds the summary of one community circle, parsed from a single JSON object shaped like the
 * sample in the class comment. The viewer's check-in and membership flags are kept as the raw ints
 * the server sends.
 */
package com.melnoza.dream.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "AreaName":"时间管理","AreaIcon":"","RCount":1,"DaySayCount":0,"IsQianDao":0,"IsJiaRu":1
 * */
public class SheQuDetailEnity {

	private String AreaName;
	private String AreaIcon;
	private int RCount;// 当前圈明的人气
	private int DaySayCount;// 签到的人数
	private int IsQianDao;// 是否签到，0未签到，1已签到，-1没有加入此圈
	private int IsJiaRu;// 是否加入圈子，0未加入，1已加入
	public String getAreaName() {
		return AreaName;
	}
	public void setAreaName(String areaName) {
		AreaName = areaName;
	}
	public String getAreaIcon() {
		return AreaIcon;
	}
	public void setAreaIcon(String areaIcon) {
		AreaIcon = areaIcon;
	}
	public int getRCount() {
		return RCount;
	}
	public void setRCount(int rCount) {
		RCount = rCount;
	}
	public int getDaySayCount() {
		return DaySayCount;
	}
	public void setDaySayCount(int daySayCount) {
		DaySayCount = daySayCount;
	}
	public int getIsQianDao() {
		return IsQianDao;
	}
	public void setIsQianDao(int isQianDao) {
		IsQianDao = isQianDao;
	}
	public int getIsJiaRu() {
		return IsJiaRu;
	}
	public void setIsJiaRu(int isJiaRu) {
		IsJiaRu = isJiaRu;
	}
	
	/**
	 * The count argument is stored in RCount.
	 */
	public SheQuDetailEnity(String areaName, String areaIcon, int count,
			int daySayCount, int isQianDao, int isJiaRu) {
		super();
		AreaName = areaName;
		AreaIcon = areaIcon;
		RCount = count;
		DaySayCount = daySayCount;
		IsQianDao = isQianDao;
		IsJiaRu = isJiaRu;
	}
	
	/**
	 * All six keys are required, and getInt throws JSONException if RCount, DaySayCount, IsQianDao
	 * or IsJiaRu is missing or not numeric. Flag values such as -1 for IsQianDao are stored
	 * unchanged, with no mapping.
	 */
	public static SheQuDetailEnity getInstance(JSONObject ob) throws JSONException{
		return new SheQuDetailEnity(ob.getString("AreaName"), ob.getString("AreaIcon"), 
				ob.getInt("RCount"), ob.getInt("DaySayCount"), 
				ob.getInt("IsQianDao"), ob.getInt("IsJiaRu"));
	}
	
	
}
