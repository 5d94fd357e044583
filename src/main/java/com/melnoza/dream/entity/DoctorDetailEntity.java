/*
 * Serializable doctor profile built from three parts of a server response: the profile object, a
 * list of specialty strings and a list of services. getInstance is the only place the profile
 * fields are filled. Afterwards only FsSum and IsAtter can change. The two lists are returned as
 * the fields themselves, so changes callers make to them show up in the entity.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生详情：资料、4项服务与擅长
 */
public class DoctorDetailEntity implements Serializable {
	private int ID;
	private String Name;
	private String HeadImg;
	private String DoctorLevel;
	private String FsSum;
	private String Red;
	private String Hots;
	private String Skill;
	private String Content;
	private String Position;
	// 是否已关注，0 未关注
	private int IsAtter;
	private ArrayList<Service> services = new ArrayList<Service>();
	private ArrayList<String> zhuanchang = new ArrayList<String>();

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public String getDoctorLevel() {
		return DoctorLevel;
	}

	public String getFsSum() {
		return FsSum;
	}

	public void setFsSum(String fsSum) {
		FsSum = fsSum;
	}

	public String getRed() {
		return Red;
	}

	public String getHots() {
		return Hots;
	}

	public String getSkill() {
		return Skill;
	}

	public String getContent() {
		return Content;
	}

	public String getPosition() {
		return Position;
	}

	public int getIsAtter() {
		return IsAtter;
	}

	public void setIsAtter(int isAtter) {
		IsAtter = isAtter;
	}

	public ArrayList<Service> getServices() {
		return services;
	}

	public ArrayList<String> getZhuanchang() {
		return zhuanchang;
	}

	/**
	 * zhuanchangArray：擅长（字符串），serviceArray：服务（Name, Money, YyCount, Status），ob：医生资料
	 */
	public static DoctorDetailEntity getInstance(JSONArray zhuanchangArray, JSONArray serviceArray, JSONObject ob)
			throws JSONException {
		DoctorDetailEntity entity = new DoctorDetailEntity();
		// Every profile key is required: a missing key throws JSONException and no entity is
		// returned. Numeric values such as FsSum are kept as strings.
		entity.ID = ob.getInt("ID");
		entity.Name = ob.getString("Name");
		entity.HeadImg = ob.getString("HeadImg");
		entity.DoctorLevel = ob.getString("DoctorLevel");
		entity.FsSum = ob.getString("FsSum");
		entity.Red = ob.getString("Red");
		entity.Hots = ob.getString("Hots");
		entity.Skill = ob.getString("Skill");
		entity.Content = ob.getString("Content");
		entity.Position = ob.getString("Position");
		// A null array leaves the matching list empty rather than null, so callers can iterate
		// without a check. IsAtter is not read here and stays 0 until setIsAtter is called.
		if (zhuanchangArray != null) {
			for (int i = 0; i < zhuanchangArray.length(); i++) {
				entity.zhuanchang.add(zhuanchangArray.getString(i));
			}
		}
		if (serviceArray != null) {
			for (int i = 0; i < serviceArray.length(); i++) {
				JSONObject s = serviceArray.getJSONObject(i);
				// Services keep the array order, so index positions match the server's list.
				entity.services.add(new Service(s.getString("Name"), s.getString("Money"), s.getInt("YyCount"),
						s.getBoolean("Status")));
			}
		}
		return entity;
	}

	/**
	 * 医生的一项服务
	 */
	public static class Service implements Serializable {
		private String Name;
		private String Money;
		private int YyCount;
		// 是否开通
		private boolean Status;

		public Service(String name, String money, int yyCount, boolean status) {
			Name = name;
			Money = money;
			YyCount = yyCount;
			Status = status;
		}

		public String getName() {
			return Name;
		}

		public String getMoney() {
			return Money;
		}

		public int getYyCount() {
			return YyCount;
		}

		public boolean isStatus() {
			return Status;
		}
	}
}
