/*
 * Maps JSON objects that hold an ID, name, head image, doctor level and summary into plain
 * entities, either one at a time through getInstance or for a whole array through getList.
 */
package com.melnoza.dream.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XinLiZiXunListEntity {
	
	private int ID;
	private String Name;
	private String HeadImg;
	private String DoctorLevel;
	private String Summary;

	public static ArrayList<XinLiZiXunListEntity> getList(JSONArray array) throws JSONException{
		ArrayList<XinLiZiXunListEntity> list=new ArrayList<XinLiZiXunListEntity>();
		// A null array yields null rather than an empty list, while an empty array yields an empty
		// list.
		if(array==null)return null;
		XinLiZiXunListEntity entity=null;
		// A bad element is not skipped here: the first JSONException aborts the whole call and no
		// list is returned.
		for (int i = 0; i < array.length(); i++) {
			JSONObject ob=array.getJSONObject(i);
			entity=getInstance(ob);
			list.add(entity);
		}
		
		return list;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public void setHeadImg(String headImg) {
		HeadImg = headImg;
	}

	public String getDoctorLevel() {
		return DoctorLevel;
	}

	public void setDoctorLevel(String doctorLevel) {
		DoctorLevel = doctorLevel;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}


	

	



	public XinLiZiXunListEntity() {
		super();
	}


	public XinLiZiXunListEntity(int iD, String name, String headImg,
			String doctorLevel, String summary) {
		super();
		ID = iD;
		Name = name;
		HeadImg = headImg;
		DoctorLevel = doctorLevel;
		Summary = summary;
	}

	/**
	 * ID must be an int and the other four keys must be present, or JSONException is thrown.
	 */
	public static XinLiZiXunListEntity getInstance(JSONObject ob) throws JSONException{
		XinLiZiXunListEntity en=new XinLiZiXunListEntity(ob.getInt("ID"),
				ob.getString("Name"),
				ob.getString("HeadImg"),
				ob.getString("DoctorLevel"),
				ob.getString("Summary"));
		return en;
	}



}
