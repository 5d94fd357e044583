/*
 * Tests the goods list, the goods detail with its picture viewer, and adding to the cart, against
 * the backend's seed goods. List checks read the shown texts of each column and turn them into
 * numbers to check the sales and price order. Each tap that reloads the list waits until the
 * progress bar hides. The detail tests compare the shown texts with fixed seed values and read the
 * cart state in Common.shopCar2 and in storage.
 */
package com.melnoza.dream.shop;

import static com.melnoza.dream.shop.ShopHelp.rows;
import static com.melnoza.dream.shop.ShopHelp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.ImageToSeeActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.ShangChengDetailActivity;
import com.melnoza.dream.activity.ShangChengListActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 28, 29, 30 and 42: the goods list, the goods detail with its picture viewer, adding to the cart. */
public class ShopGoodsTest extends AppTestCase {

	private static double number(String text) {
		// Everything except digits and dots is dropped, so "销量12" reads as 12 and "￥59.00" as
		// 59.0.
		return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
	}

	/** Rows sorted by sales (desc or asc), ties by price (desc or asc). */
	private static void assertSorted(List<String> sales, List<String> prices, boolean salesDesc, boolean priceDesc) {
		// Each row is compared with the one before it; prices are compared only when the two sales
		// are equal.
		for (int i = 1; i < sales.size(); i++) {
			double s0 = number(sales.get(i - 1)), s1 = number(sales.get(i));
			assertTrue(sales.toString(), salesDesc ? s0 >= s1 : s0 <= s1);
			if (s0 == s1) {
				double p0 = number(prices.get(i - 1)), p1 = number(prices.get(i));
				assertTrue(prices.toString(), priceDesc ? p0 >= p1 : p0 <= p1);
			}
		}
	}

	/** Taps a view that reloads the list and waits until the list has loaded. */
	private static void reload(final ShangChengListActivity a, int id) {
		click(a.findViewById(id));
		waitFor(() -> a.findViewById(R.id.common_progressbar).getVisibility() == View.GONE);
	}

	@Test
	public void searchFilterAndSortGoods() {
		final ShangChengListActivity a = start(ShangChengListActivity.class);
		final ListView list = (ListView) ((PullToRefreshListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// The first load shows 10 rows, and each row's sales text starts with 销量.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		assertTrue(rows(list, R.id.xiaoliang).get(0).startsWith("销量"));

		// category from the dialog
		click(a.findViewById(R.id.fl_activity_jishi_top_01));
		// The category list lives in a popup window, so it is read from the application's latest
		// popup and not from the activity.
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_activity_jishi_dialog_01);
		int tea = rows(types, R.id.textView1).indexOf("养生茶饮");
		// The item click passes no view; the index found by text serves as both position and id.
		types.performItemClick(null, tea, tea);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("养生茶饮", text(a, R.id.tv_activity_jishi_top_01));
		List<String> names = rows(list, R.id.tv_activity_shangcheng_item_name);
		assertTrue(names.toString(), names.contains("酸枣仁百合茶") && names.contains("桂圆红枣安神茶") && names.contains("洋甘菊花草茶"));
		// By default sales go from high to low, and equal sales are ordered by rising price.
		assertSorted(rows(list, R.id.xiaoliang), rows(list, R.id.tv_activity_shangcheng_money), true, false);

		// price order flips (it orders rows of equal sales: the seed's two teas), then sales order flips
		reload(a, R.id.fl_activity_jishi_top_03);
		// top_03 flips prices to falling; the names change because the seed's two teas with equal
		// sales swap places.
		assertSorted(rows(list, R.id.xiaoliang), rows(list, R.id.tv_activity_shangcheng_money), true, true);
		assertNotEquals(names, rows(list, R.id.tv_activity_shangcheng_item_name));
		// top_02 flips sales to rising and keeps prices falling, so the last name of the first
		// order comes first.
		reload(a, R.id.fl_activity_jishi_top_02);
		assertSorted(rows(list, R.id.xiaoliang), rows(list, R.id.tv_activity_shangcheng_money), false, true);
		assertEquals(names.get(2), rows(list, R.id.tv_activity_shangcheng_item_name).get(0));

		// a key within the category, then one that matches nothing
		((EditText) a.findViewById(R.id.et_search)).setText("百合");
		reload(a, R.id.tv_search_submit);
		assertEquals("酸枣仁百合茶", rows(list, R.id.tv_activity_shangcheng_item_name).get(0));
		assertEquals(View.GONE, a.findViewById(R.id.ll_no_data).getVisibility());
		((EditText) a.findViewById(R.id.et_search)).setText("没有这种商品");
		reload(a, R.id.tv_search_submit);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_data).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void goodsDetailAndPictureViewer() {
		final ShangChengDetailActivity a = start(ShangChengDetailActivity.class, new Intent().putExtra("goodId", 101));
		waitFor(() -> text(a, R.id.tv_top_1).equals("薰衣草助眠精油"));
		assertEquals("法国普罗旺斯薰衣草，睡前滴两滴", text(a, R.id.tv_top_2));
		assertEquals("现价：￥59.00", text(a, R.id.tv_money));
		assertEquals("原价：￥89.00", text(a, R.id.tv_yuanjia));
		assertTrue(text(a, R.id.tv_munber).matches("已出售\\d+份"));
		// Only a prefix is compared, because the stock figure follows 库存： and is not fixed.
		assertTrue(text(a, R.id.tv_content).startsWith("商品编号：MM0101\n商品名称：薰衣草助眠精油\n规格型号：10ml/瓶\n库存："));
		// The indicator group holds one button per picture, three for goods 101.
		assertEquals(3, ((RadioGroup) a.findViewById(R.id.loop_ll)).getChildCount());

		// The pager has child views only after layout; tapping the first picture opens the viewer.
		ShopHelp.layout(a);
		ViewPager pager = (ViewPager) a.findViewById(R.id.mViewPager);
		click(pager.getChildAt(0));
		Intent viewer = nextStarted(a);
		assertEquals(ImageToSeeActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(3, Common.imageToSeeList.size());
		// The viewer list holds full addresses made from Common.HOST and the stored relative path.
		assertEquals(Common.HOST + "/upload/goods/101_1.png", Common.imageToSeeList.get(0));

		final ImageToSeeActivity v = start(ImageToSeeActivity.class, viewer);
		assertEquals("1/3", text(v, R.id.imagetosee_tv_page));
		((ViewPager) v.findViewById(R.id.mViewPager)).setCurrentItem(2);
		assertEquals("3/3", text(v, R.id.imagetosee_tv_page));
		click(v.findViewById(R.id.imagetosee_tv_save));
		waitForToast("保存成功");
	}

	@Test
	public void addGoodsToCart() throws Exception {
		final ShangChengDetailActivity a = start(ShangChengDetailActivity.class, new Intent().putExtra("goodId", 102));
		waitFor(() -> text(a, R.id.tv_top_1).equals("安神香薰蜡烛"));
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		// Without a login, adding opens the login screen and leaves the cart null.
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertNull(Common.shopCar2);

		loginNewUser();
		click(findText(a.getWindow().getDecorView(), "+"));
		assertEquals("2", text(a, R.id.edittext3));
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		idleFor(1000);
		waitForToast("该商品已加入您的购物车中");
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_bottom_gouwuche).getVisibility());
		// The badge counts distinct goods, so it reads 1 while the quantity is 2.
		assertEquals("1", text(a, R.id.tv_bottom_gouwuche));
		ArrayList<ShangPinDetailEntity> saved = ShangPinDetailEntity.toRead();
		assertEquals(1, saved.size());
		assertEquals(102, saved.get(0).getID());
		assertEquals("2", saved.get(0).getCount());
		// The stored entry keeps the relative image path, without the HOST prefix.
		assertEquals("/upload/goods/102_1.png", saved.get(0).getGoodsImage());

		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		idleFor(1000);
		// Adding the same goods again keeps one entry and the badge at 1.
		waitForToast("该商品已存在您的购物车中");
		assertEquals(1, Common.shopCar2.size());
		assertEquals("1", text(a, R.id.tv_bottom_gouwuche));
	}

	@Test
	public void addToCartOfADelistedGoodsDoesNothing() throws Exception {
		loginNewUser();
		final ShangChengDetailActivity a = start(ShangChengDetailActivity.class, new Intent().putExtra("goodId", 116));
		// The delisted toast comes as the detail loads; a later add leaves Common.shopCar2 null.
		waitForToast("该商品已下架");
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		idleFor(1000);
		assertNull(Common.shopCar2);
	}
}
