package com.melnoza.dream.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers the shop tests share. */
final class ShopHelp {
	private ShopHelp() {
	}

	/** Lays the screen out at the window's own size so that list rows exist. */
	static void layout(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of view id in every row the list's adapter binds. */
	static List<String> rows(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A goods row as the detail screen puts it in the cart: its detail, count and first small image. */
	static ShangPinDetailEntity cartItem(int goodsId, int count) throws Exception {
		JSONObject ob = AppTestCase.post("AppApi/ShopCenter/GetGoodsDetail", AppTestCase.params("goodId", goodsId + ""));
		ShangPinDetailEntity e = ShangPinDetailEntity.getInstance(ob.getJSONArray("Data").getJSONObject(0));
		e.setGoodsImage(ob.getJSONArray("DataA").getJSONObject(0).getString("ImgSmall"));
		e.setCount(count + "");
		return e;
	}

	/** Puts goods (id, count, id, count...) in the cart of the logged-in user, saved as the app saves it. */
	static void fillCart(int... idsAndCounts) throws Exception {
		Common.shopCar2 = new ArrayList<ShangPinDetailEntity>();
		for (int i = 0; i < idsAndCounts.length; i += 2) {
			Common.shopCar2.add(cartItem(idsAndCounts[i], idsAndCounts[i + 1]));
		}
		ShangPinDetailEntity.saveToLocal(Common.shopCar2);
	}

	static int saveAddress(int userId, String name, String mobile, boolean isDefault) throws Exception {
		JSONObject ob = AppTestCase.post("AppApi/UserCenter/SaveAddress", AppTestCase.params("UserId", userId + "", "UserName", name,
				"Mobile", mobile, "City", "上海市 浦东新区", "Address", name + "家", "IsDefault", isDefault + ""));
		return ob.getInt("Data");
	}

	/** The user's orders of one list status (0 unpaid, 1 paid, 2 completed); none gives an empty array. */
	static JSONArray orders(int userId, int status) throws Exception {
		JSONObject ob = AppTestCase.post("AppApi/UserCenter/GetOrderList",
				AppTestCase.params("userId", userId + "", "status", status + "", "pageIndex", "1", "pageSize", "50"));
		return ob.getJSONArray("Data");
	}

	static JSONArray addresses(int userId) throws Exception {
		return AppTestCase.post("AppApi/UserCenter/GetAddressList",
				AppTestCase.params("UserId", userId + "", "pageIndex", "1", "pageSize", "50")).getJSONArray("Data");
	}
}
