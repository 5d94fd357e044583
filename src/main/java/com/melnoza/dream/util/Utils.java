/*
 * Stateless helpers that screens use for device facts, input checks, date and label formatting,
 * and verification codes. The nested sendMsg task is the only part that works off the main thread.
 * It posts a mobile number and a code through HttpTool and shows a toast through MyToast only when
 * the request fails.
 */
package com.melnoza.dream.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 工具类
 */
public class Utils {

	/**
	 * 网络是否可用
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, and one that is still connecting, both count as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
		// + 0.5, which gives 28 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（px）
	 */
	public static float getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * 是否是手机号
	 */
	public static boolean isMobileNO(String mobile) {
		// Accepts exactly 11 digits: a 1, then 3 to 9, then nine more, as in 13912345678. Null,
		// spaces or a country prefix fail.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 是否是邮箱
	 */
	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hindKey(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 日期格式转换，解析失败时原样返回
	 */
	public static String getTimeMonthAndDay(String date, String inPattern, String outPattern) {
		try {
			// Any failure, including a null date or a bad pattern, returns the input unchanged.
			Date d = new SimpleDateFormat(inPattern).parse(date);
			return new SimpleDateFormat(outPattern).format(d);
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * 距今多久：刚刚、x分钟前、x小时前、x天前，超过30天显示日期
	 */
	public static String getLastTime(Date then, Date now) {
		// Counts whole minutes, truncated. A gap of 150 minutes gives 2小时前, and 2 days 5 hours
		// gives 2天前. A then later than now gives a negative count and so 刚刚. Thirty days or more
		// shows then as yyyy-MM-dd.
		long minutes = (now.getTime() - then.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "小时前";
		} else if (minutes < 60 * 24 * 30) {
			return minutes / (60 * 24) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(then);
	}

	/**
	 * 选项序号：0→A，1→B……
	 */
	public static String NumberToString(int index) {
		// Counts up from A by character code, so 0 gives A and 2 gives C.
		return String.valueOf((char) ('A' + index));
	}

	/**
	 * 6位随机验证码
	 */
	public static String getCodeNum() {
		// Draws from 0 to 999999 and pads with zeros, so 4217 becomes 004217.
		return String.format("%06d", new SecureRandom().nextInt(1000000));
	}

	/**
	 * 发送短信验证码
	 */
	public static class sendMsg extends AsyncTask<String, String, String> {
		private Context context;

		public sendMsg(Context context) {
			this.context = context;
		}

		/**
		 * params[0] is the mobile number and params[1] the code. Both are posted to
		 * API/User/SendCodeMessage and the raw reply is logged. Any exception yields null.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mobile", params[0]);
			map.put("code", params[1]);
			try {
				String json = HttpTool.postHttp("API/User/SendCodeMessage", map);
				LogUtil.i(json);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a failed request is reported. Any reply text, whatever it says, counts as sent.
			if (result == null) {
				MyToast.show(context, "验证码发送失败", Toast.LENGTH_SHORT);
			}
		}
	}
}
