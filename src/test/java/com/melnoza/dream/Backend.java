package com.melnoza.dream;

import static com.melnoza.dream.AppTestCase.params;
import static com.melnoza.dream.AppTestCase.post;

import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.util.MD5;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads of the backend's state that the tests of several areas share. */
public final class Backend {
	private Backend() {
	}

	/** The server's login reply for a name and plain password. */
	public static JSONObject login(String name, String pwd) throws Exception {
		return post("AppApi/User/Login", params("loginName", name, "loginPwd", MD5.getMD5(pwd), "isDevice", "1"));
	}

	/** The user as the server holds it now (the Data of a new login). */
	public static JSONObject profile(UserEntity u) throws Exception {
		return login(u.getLoginName(), u.getLoginPwd()).getJSONObject("Data");
	}

	public static int points(UserEntity u) throws Exception {
		return profile(u).getInt("Point");
	}

	/** The track as GetMusicList sends it (what the lists hand to the detail screen and the cart). */
	public static YinYueEntity track(int id) throws Exception {
		JSONArray all = post("AppApi/AppMusic/GetMusicList", params("pageIndex", "1", "pageSize", "100")).getJSONArray("Data");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("ID") == id) {
				return YinYueEntity.getInstance(all.getJSONObject(i));
			}
		}
		throw new AssertionError("no track " + id);
	}
}
