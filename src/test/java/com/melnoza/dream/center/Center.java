package com.melnoza.dream.center;

import com.melnoza.dream.Backend;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import org.json.JSONObject;

/** Helpers shared by the personal-center tests. */
final class Center {
	private Center() {
	}

	/** Logs the current user in again, as LoginActivity does, so Common.currUser carries the server's state. */
	static UserEntity relogin() throws Exception {
		UserEntity old = Common.currUser;
		JSONObject ob = Backend.login(old.getLoginName(), old.getLoginPwd());
		UserEntity user = UserEntity.getInstance(ob.getJSONObject("Data"), ob.getJSONObject("DataA"), ob.getJSONArray("DataB"));
		user.setLoginName(old.getLoginName());
		user.setLoginPwd(old.getLoginPwd());
		user.setLogin(true);
		UserEntity.saveToLocal(user);
		Common.currUser = user;
		return user;
	}

}
