package com.melnoza.dream.center;

import static com.melnoza.dream.AppTestCase.params;
import static com.melnoza.dream.AppTestCase.post;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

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

	/**
	 * The media store: a query answers one row whose _data is the uri's "path" parameter; a scan of a file (what the
	 * framework asks when an old app hands a camera a file uri) answers such a uri.
	 */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1?path=" + Uri.encode(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
