package com.melnoza.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.MD5;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: each test drives the real screens under Robolectric against the running backend
 * (Common.HOST). The app keeps its state in statics and in files under Common.DIR_CACHE, so both are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final Random RANDOM = new Random();

	@Before
	public void resetAppState() {
		Common.currUser = null;
		Common.shopCar = null;
		Common.shopCar2 = null;
		Common.phone = null;
		Common.ShareURL = null;
		Common.ShareText = null;
		Common.imageToSeeList.clear();
		Common.selectIndex = 0;
		Common.imageToSeeIshowSave = false;
		Common.imageToSeeIshowDetele = false;
		File[] files = new File(Common.DIR_CACHE).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/** Runs the main looper until the condition holds (AsyncTasks finish on real threads, then post back). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not reached in time");
	}

	/** Waits until the latest toast reads the given text. */
	public static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Lets the main looper run for a while (for screens that post delayed work). */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The first view under root whose text is exactly the given text. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A mobile number no other test uses. */
	public static String newMobile() {
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	public static JSONObject post(String path, Map<String, String> params) throws Exception {
		return new JSONObject(HttpTool.postHttp(path, params));
	}

	public static Map<String, String> params(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** Registers a new user on the backend and logs it in as the app does after LoginActivity. */
	public static UserEntity loginNewUser() throws Exception {
		String mobile = newMobile();
		String password = "pw" + mobile.substring(7);
		post("AppApi/User/Register", params("loginName", mobile, "loginPwd", MD5.getMD5(password)));
		JSONObject ob = post("AppApi/User/Login", params("loginName", mobile, "loginPwd", MD5.getMD5(password), "isDevice", "1"));
		UserEntity user = UserEntity.getInstance(ob.getJSONObject("Data"), ob.getJSONObject("DataA"), ob.getJSONArray("DataB"));
		user.setLoginName(mobile);
		user.setLoginPwd(password);
		user.setLogin(true);
		UserEntity.saveToLocal(user);
		Common.currUser = user;
		return user;
	}
}
