package com.melnoza.dream.center;

import static com.melnoza.dream.AppTestCase.params;
import static com.melnoza.dream.AppTestCase.post;


import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.MD5;

import org.json.JSONObject;

/** Helpers shared by the personal-center tests. */
final class Center {
	private Center() {
	}

	/** The server's login reply for a name and plain password. */
	static JSONObject login(String name, String pwd) throws Exception {
		return post("AppApi/User/Login", params("loginName", name, "loginPwd", MD5.getMD5(pwd), "isDevice", "1"));
	}

	/** Logs the current user in again, as LoginActivity does, so Common.currUser carries the server's state. */
	static UserEntity relogin() throws Exception {
		UserEntity old = Common.currUser;
		JSONObject ob = login(old.getLoginName(), old.getLoginPwd());
		UserEntity user = UserEntity.getInstance(ob.getJSONObject("Data"), ob.getJSONObject("DataA"), ob.getJSONArray("DataB"));
		user.setLoginName(old.getLoginName());
		user.setLoginPwd(old.getLoginPwd());
		user.setLogin(true);
		UserEntity.saveToLocal(user);
		Common.currUser = user;
		return user;
	}

}
