/*
 * Models one music track parsed from JSON, together with client-side play and pause flags, and
 * stores a list of tracks as a per-user cart file. getYinYueList and getInstance turn server JSON
 * into entities, and getMyInstance also reads MusicId. saveToLocal and toRead serialize and
 * restore the list in a file named after the current user's ID, so Common.currUser must be set
 * before either is called. Equality and hashing use ID alone, and list lookups such as contains
 * and remove depend on that.
 */
package com.melnoza.dream.entity;

import com.melnoza.dream.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐实体类
 */
public class YinYueEntity implements Serializable {

	/**
	 * Both flags are client state and are never read from JSON. They are serialized with the cart,
	 * so a restored list keeps the values it held when saved.
	 */
	private boolean isPlay=false;//是否正在播放
	private boolean isPaush=false;//是否暂停
	public boolean isPaush() {
		return isPaush;
	}

	public void setPaush(boolean isPaush) {
		this.isPaush = isPaush;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}
	/**
	 * Only getMyInstance sets this, and entities from getInstance or the constructor keep 0.
	 */
	private int MusicId;

	public int getMusicId() {
		return MusicId;
	}

	public void setMusicId(int musicId) {
		MusicId = musicId;
	}
	private int ID;
	private String Title;// 标题
	private String ClassifyName;// 分类名称
	private String cTitle;// 短标题
	private String Use;// 用途
	private String Times;// 用时
	private String Occasion;// 使用场合

	private String Money;// 售价
	private String PayPoint;// 支付积分
	private String Mp3Url;// 音频文件地址
	private String Summary;// 简介
	private String Content;// 内容

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getClassifyName() {
		return ClassifyName;
	}

	public void setClassifyName(String classifyName) {
		ClassifyName = classifyName;
	}

	public String getcTitle() {
		return cTitle;
	}

	public void setcTitle(String cTitle) {
		this.cTitle = cTitle;
	}

	public String getUse() {
		return Use;
	}

	public void setUse(String use) {
		Use = use;
	}

	public String getTimes() {
		return Times;
	}

	public void setTimes(String times) {
		Times = times;
	}

	public String getOccasion() {
		return Occasion;
	}

	public void setOccasion(String occasion) {
		Occasion = occasion;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}

	public String getPayPoint() {
		return PayPoint;
	}

	public void setPayPoint(String payPoint) {
		PayPoint = payPoint;
	}

	public String getMp3Url() {
		return Mp3Url;
	}

	public void setMp3Url(String mp3Url) {
		Mp3Url = mp3Url;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	/**
	 * A null array gives null. Elements that fail to parse are logged and skipped, so the list can
	 * be shorter than the array: five elements with one missing Mp3Url give four entries.
	 */
	public static ArrayList<YinYueEntity> getYinYueList(JSONArray array) {
		ArrayList<YinYueEntity> list = null;
		if (array == null)
			return null;
		list = new ArrayList<YinYueEntity>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(YinYueEntity.getInstance(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public YinYueEntity(int iD, String title, String classifyName,
			String cTitle, String use, String times, String occasion,
			String money, String payPoint, String mp3Url, String summary,
			String content) {
		super();
		ID = iD;
		Title = title;
		ClassifyName = classifyName;
		this.cTitle = cTitle;
		Use = use;
		Times = times;
		Occasion = occasion;
		Money = money;
		PayPoint = payPoint;
		Mp3Url = mp3Url;
		Summary = summary;
		Content = content;
	}

	/**
	 * All twelve keys are required and ID must be an int, while Money and PayPoint are kept as
	 * strings.
	 */
	public static YinYueEntity getInstance(JSONObject ob) throws JSONException {
		YinYueEntity en = new YinYueEntity(ob.getInt("ID"),
				ob.getString("Title"), ob.getString("ClassifyName"),
				ob.getString("cTitle"), ob.getString("Use"),
				ob.getString("Times"), ob.getString("Occasion"),
				ob.getString("Money"), ob.getString("PayPoint"),
				ob.getString("Mp3Url"), ob.getString("Summary"),
				ob.getString("Content"));

		return en;
	}

	
	
	/**
	 * 带 MusicId 的实体
	 */
	public static YinYueEntity getMyInstance(JSONObject ob)
			throws JSONException {
		YinYueEntity en = new YinYueEntity(ob.getInt("ID"),
				ob.getString("Title"), ob.getString("ClassifyName"),
				ob.getString("cTitle"), ob.getString("Use"),
				ob.getString("Times"), ob.getString("Occasion"),
				ob.getString("Money"), ob.getString("PayPoint"),
				ob.getString("Mp3Url"), ob.getString("Summary"),
				ob.getString("Content"));

		// A missing MusicId throws JSONException, the same as any of the other twelve keys.
		en.setMusicId(ob.getInt("MusicId"));
		return en;
	}


	
	

	/**
	 * 保存用户购物车
	 */
	public static void saveToLocal(ArrayList<YinYueEntity> data) {
		try {
			File dir = new File(Common.DIR_CACHE);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// With a current user ID of 42 the file is 42shopCar.data, so each user has a separate
			// cart. The old file is deleted first, so a failed write leaves no cart at all.
			File sdFile = new File(Common.DIR_CACHE, Common.currUser.getID()
					+ "shopCar" + ".data");
			if (sdFile.exists())
				sdFile.delete();
			// 序列化并存储本地
			FileOutputStream fos = new FileOutputStream(sdFile);
			try {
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

	/**
	 * 读取本地用户购物车
	 */
	public static ArrayList<YinYueEntity> toRead() {
		ArrayList<YinYueEntity> cData = null;
		File sdFile = new File(Common.DIR_CACHE, Common.currUser.getID()
				+ "shopCar" + ".data");
		ObjectInputStream ois;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sdFile);
			// Only ArrayList and this class are resolved, and the fields are Strings and
			// primitives, which need no lookup. Storing another collection type, or adding an
			// object field of another type, makes every read fail and return null.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!ArrayList.class.getName().equals(name)
							&& !YinYueEntity.class.getName().equals(name)) {
						throw new InvalidClassException("Unexpected class", name);
					}
					return super.resolveClass(desc);
				}
			};
			cData = (ArrayList<YinYueEntity>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The result is null when the file is missing or unreadable, or when the filter rejects a
		// class.
		return cData;
	}

	/**
	 * Hashing uses ID alone to match equals, so two entries with the same ID but different MusicId
	 * or play state count as the same item.
	 */
	@Override
	public int hashCode() {
		return ID;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof YinYueEntity) {
			YinYueEntity y = (YinYueEntity) o;
			if (this.getID() == y.getID()) {
				return true;
			}
		}
		return false;
	}
	
	

}
