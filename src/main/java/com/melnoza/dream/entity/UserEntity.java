/*
 * Holds one user's profile parsed from JSON and keeps the current copy in one cache file through
 * Java serialization. getInstance builds an entity from three JSON parts: the main profile object,
 * a second object with device and push settings, and an array of third-party account bindings.
 * saveToLocal writes an entity to user.data under Common.DIR_CACHE, and toRead restores it. toRead
 * returns null when the file is missing or cannot be read back as this class. The constructors and
 * getInstance never set the login flag, so it stays false until setLogin is called.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEntity implements Serializable {
	/**
	 * It is not transient, so it is written to user.data and restored with the other fields.
	 */
	private boolean isLogin;
	private int ID;
	private String LoginName;
	private String LoginPwd;
	private String NickName;
	private String TrueName;
 	private String HeadPic;
	private boolean Status;
	private int Types;
	private int Amount;
	private String Email;
	private String Mobile;
	private String QQ;
	private String Province;
	private String City;
	private String Address;
	private String AndroidToke;
	private String SafeCode;
	private boolean IsPush;
	private String Birthday;
	private String Sex;
	private String IsMarried;
	private String GroupId;
	private String Point;
	/**
	 * These six binding fields are filled only by the loop in getInstance, and each stays null
	 * when the array has no matching entry.
	 */
	private String WXId;
	private String QQId;
	private String XLId;
	private String XLName;
	private String WXName;
	private String QQName;
	public String getXLId() {
		return XLId;
	}
	public void setXLId(String xLId) {
		XLId = xLId;
	}
	public String getWXId() {
		return WXId;
	}
	public void setWXId(String wXId) {
		WXId = wXId;
	}
	public String getQQId() {
		return QQId;
	}
	public void setQQId(String qQId) {
		QQId = qQId;
	}
	public String getXLName() {
		return XLName;
	}
	public void setXLName(String xLName) {
		XLName = xLName;
	}
	public String getWXName() {
		return WXName;
	}
	public void setWXName(String wXName) {
		WXName = wXName;
	}
	public String getQQName() {
		return QQName;
	}
	public void setQQName(String qQName) {
		QQName = qQName;
	}
	public String getGroupId() {
		return GroupId;
	}
	public String getPoint() {
		return Point;
	}
	public void setPoint(String point) {
		Point = point;
	}
	public void setGroupId(String groupId) {
		GroupId = groupId;
	}
	public UserEntity() {
		super();
	}
	/**
	 * This takes every stored field except isLogin and the six binding fields. androidToke,
	 * safeCode and isPush sit between address and birthDay, in the same order that getInstance
	 * passes them.
	 */
	public UserEntity(int iD, String loginName, String loginPwd, String nickName, String trueName,
			String headPic, boolean status, int types, int amount, String email, String mobile, String qQ,
			String province, String city, String address, String androidToke, String safeCode, boolean isPush,
			String birthDay, String sex, String isMarried, String groupId, String point) {
		super();
		ID = iD;
		LoginName = loginName;
		LoginPwd = loginPwd;
		NickName = nickName;
		TrueName = trueName;
		HeadPic = headPic;
		Status = status;
		Types = types;
		Amount = amount;
		Email = email;
		Mobile = mobile;
		QQ = qQ;
		Province = province;
		City = city;
		Address = address;
		AndroidToke = androidToke;
		SafeCode = safeCode;
		IsPush = isPush;
		Birthday = birthDay;
		Sex = sex;
		IsMarried = isMarried;
		GroupId = groupId;
		Point = point;
	}
	public String getBirthday() {
		return Birthday;
	}
	public void setBirthday(String birthday) {
		Birthday = birthday;
	}
	public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		Sex = sex;
	}
	public String getIsMarried() {
		return IsMarried;
	}
	public void setIsMarried(String isMarried) {
		IsMarried = isMarried;
	}
	public boolean isLogin() {
		return isLogin;
	}
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getLoginName() {
		return LoginName;
	}
	public void setLoginName(String loginName) {
		LoginName = loginName;
	}
	public String getLoginPwd() {
		return LoginPwd;
	}
	public void setLoginPwd(String loginPwd) {
		LoginPwd = loginPwd;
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
	public boolean isStatus() {
		return Status;
	}
	public void setStatus(boolean status) {
		Status = status;
	}
	public int getTypes() {
		return Types;
	}
	public void setTypes(int types) {
		Types = types;
	}
	public int getAmount() {
		return Amount;
	}
	public void setAmount(int amount) {
		Amount = amount;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getMobile() {
		return Mobile;
	}
	public void setMobile(String mobile) {
		Mobile = mobile;
	}
	public String getQQ() {
		return QQ;
	}
	public void setQQ(String qQ) {
		QQ = qQ;
	}
	public String getProvince() {
		return Province;
	}
	public void setProvince(String province) {
		Province = province;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		City = city;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	public String getAndroidToke() {
		return AndroidToke;
	}
	public void setAndroidToke(String androidToke) {
		AndroidToke = androidToke;
	}
	public String getSafeCode() {
		return SafeCode;
	}
	public void setSafeCode(String safeCode) {
		SafeCode = safeCode;
	}
	public boolean isIsPush() {
		return IsPush;
	}
	public void setIsPush(boolean isPush) {
		IsPush = isPush;
	}
	
	/**
	 * ID, Types and Amount are read as ints and Status as a boolean from ob. AndroidToke, SafeCode
	 * and IsPush come from ob2, and every other field is read from ob as a string. Any absent key
	 * or wrongly typed value throws JSONException, so no partial entity is returned.
	 */
	public static UserEntity getInstance(JSONObject ob,JSONObject ob2,JSONArray array) throws JSONException{
		UserEntity entity=new UserEntity(ob.getInt("ID"),
				ob.getString("LoginName"),
				ob.getString("LoginPwd"),
				ob.getString("NickName"),
				ob.getString("TrueName"),
				ob.getString("HeadPic"),
				ob.getBoolean("Status"),
				ob.getInt("Types"),
				ob.getInt("Amount"),
				ob.getString("Email"),
				ob.getString("Mobile"),
				ob.getString("QQ"),
				ob.getString("Province"),
				ob.getString("City"),
				ob.getString("Address"),
				ob2.getString("AndroidToke"),
				ob2.getString("SafeCode"),
				ob2.getBoolean("IsPush"),
				ob.getString("Birthday"),
				ob.getString("Sex"),
				ob.getString("IsMarried"),
				ob.getString("GroupId"),
				ob.getString("Point"));
		// Each element must carry OauthKey. Entries keyed weixin, sina and qq fill the WX, XL and
		// QQ pairs from UserId and Expand, and other keys are skipped. When two entries share a
		// key the later one wins, so two qq entries leave the second UserId.
		for (int i = 0; i < array.length(); i++) {
			String key = array.getJSONObject(i).getString("OauthKey");
			if ("weixin".equals(key)) {
				entity.setWXId(array.getJSONObject(i).getString("UserId"));
				entity.setWXName(array.getJSONObject(i).getString("Expand"));
			} else if ("sina".equals(key)) {
				entity.setXLId(array.getJSONObject(i).getString("UserId"));
				entity.setXLName(array.getJSONObject(i).getString("Expand"));
			} else if ("qq".equals(key)) {
				entity.setQQId(array.getJSONObject(i).getString("UserId"));
				entity.setQQName(array.getJSONObject(i).getString("Expand"));
			}
		}
		return entity;
	}
	
	
	
	/**
	 * 保存用户信息至本地
	 */
	public static void saveToLocal(UserEntity data) {
		try {
			File dir = new File(Common.DIR_CACHE);
			// The result of mkdirs is not checked, so a failure only shows up as
			// FileNotFoundException when the stream is opened.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File sdFile = new File(Common.DIR_CACHE, "user" + ".data");
			// The old copy is deleted before writing, so if the write then fails there is no file
			// and toRead returns null.
			if (sdFile.exists())
				sdFile.delete();
			// 序列化并存储本地（user.data）
			FileOutputStream fos = new FileOutputStream(sdFile);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(
						fos);
				oos.writeObject(data);
				// Closing the object stream flushes its buffered bytes into fos. The finally block
				// still closes fos when the stream constructor or writeObject throws.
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
	 * 读取本地用户信息
	 */
	public static UserEntity toRead() {
		UserEntity cData = null;
		// 读取
		File sdFile = new File(Common.DIR_CACHE, "user" + ".data");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sdFile);
			// Only the UserEntity descriptor is accepted, and its String and primitive fields need
			// no class lookup. Adding a field of any other object type would make every read fail
			// with InvalidClassException, and the catch below turns that into a null result.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!UserEntity.class.getName().equals(desc.getName())) {
						throw new InvalidClassException("Unexpected class", desc.getName());
					}
					return super.resolveClass(desc);
				}
			};
			cData = (UserEntity) ois.readObject();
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
		// The result is null when the file is absent or corrupt, or when its stored class layout
		// no longer matches, so callers must treat null as no saved user.
		return cData;
	}
}
