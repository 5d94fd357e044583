/*
 * Drives the collect buttons of the goods, track and article screens and checks each change
 * against the backend's own GetMyCollection listing. It also covers My Collections, the points
 * history and the VIP upgrade. Helpers at the top find views by id across a pager's pages, wait
 * for row counts or icons, and open screens from the personal center by tag as a user would.
 * Nothing here passes a finished screen's result back by itself, so back() hands each detail
 * screen's result to the list screen through receiveResult. After every click the test first polls
 * the UI until it settles, then asks the server directly.
 */
package com.melnoza.dream.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.GeRenZhongXinActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.MyJiFenActivity;
import com.melnoza.dream.activity.MyShouCangActivity;
import com.melnoza.dream.activity.ShangChengDetailActivity;
import com.melnoza.dream.activity.VIPActivity;
import com.melnoza.dream.activity.YinYueDetailActivity;
import com.melnoza.dream.activity.YinYueZhiShiWebViewActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 55–58: collecting goods, tracks and articles, My Collections, the points history, the VIP upgrade. */
public class CollectTest extends AppTestCase {

	/** The views of an id under root, in layout order (each pager page holds one of the shared ids). */
	static List<View> all(View root, int id) {
		List<View> found = new ArrayList<View>();
		// The root is tested before its children and matches are appended in child order, so the
		// result is pre-order; a matching ViewGroup is still searched below it.
		if (root.getId() == id) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}

	/** The list of the pager's page i (the fragments' pull_list_view_0, in tab order). */
	static ListView list(Activity a, int page) {
		// Index page must be below the number of pull_list_view_0 views already inflated, or get
		// throws IndexOutOfBoundsException, so call it only once the screen has built that many
		// pages.
		return ((PullToRefreshListView) all(a.getWindow().getDecorView(), R.id.pull_list_view_0).get(page)).getRefreshableView();
	}

	/**
	 * Waits for an exact count, not at least n, and only on the adapter; the rows may not be laid
	 * out yet, which is why callers idle before reading shown().
	 */
	static void waitRows(final ListView lv, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
			}
		});
	}

	/** The rows of a list as shown: the text of view id in each visible row. */
	static List<String> shown(ListView lv, int id) {
		// Reads laid-out children only, so rows off screen are left out; every row must hold a
		// TextView with that id, or findViewById returns null and getText throws.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			texts.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Opens a screen from the personal center's entry of that tag, as the user does. */
	static <T extends Activity> T fromCenter(String tag, Class<T> type) {
		// A fresh personal center is started on each call, and the click must start the expected
		// class before that same intent, with its extras, starts the screen.
		GeRenZhongXinActivity center = start(GeRenZhongXinActivity.class);
		click(center.getWindow().getDecorView().findViewWithTag(tag));
		Intent intent = nextStarted(center);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/**
	 * Seeds collections on the server, bypassing the UI; the type codes used here are 2 for goods,
	 * 4 for tracks and 0 for articles, matching the collectedOnServer checks that follow each UI
	 * collect.
	 */
	private static String collect(UserEntity u, String type, int id) throws Exception {
		return post("AppApi/AppCollection/CollectOperat", params("UserId", u.getID() + "", "CollectId", id + "", "CollectType", type))
				.getString("Msg");
	}

	static int icon(Activity a, int id) {
		// Compares by the resource id Robolectric records when a drawable is loaded from
		// resources, so an icon built another way never equals an R.drawable id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the user's collections of a type hold that id, on the server. */
	static boolean collectedOnServer(UserEntity u, String type, int id) throws Exception {
		// Only page 1 of size 100 is searched, enough for the few collections a fresh user from
		// loginNewUser makes; Types filters by kind, so an id under another type is not found.
		JSONArray rows = post("AppApi/AppCollection/GetMyCollection", params("userId", u.getID() + "", "Types", type,
				"pageIndex", "1", "pageSize", "100")).getJSONArray("Data");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getInt("ID") == id) {
				return true;
			}
		}
		return false;
	}

	static void waitIcon(final Activity a, final int id, final int drawable) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls because the icon can change only after the screen's request replies, not
				// at the moment of the click.
				return icon(a, id) == drawable;
			}
		});
	}

	/** Leaves a detail screen by its back button and hands its result to the list screen that opened it. */
	static void back(Activity list, Activity detail, Intent request) {
		// The back button's handler sets the result code that is passed on, so it is clicked
		// rather than calling onBackPressed.
		click(detail.findViewById(R.id.dock_left_iv));
		assertTrue(detail.isFinishing());
		// The original request intent is reused so the list screen sees the request it sent;
		// without this call the list would never learn of the change made on the detail screen.
		shadowOf(list).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Gives the list screen time to reload after its result arrives, before counts are read.
		idleFor(50);
	}

	@Test
	public void collectGoodsFromItsDetail() throws Exception {
		final ShangChengDetailActivity a = start(ShangChengDetailActivity.class, new Intent().putExtra("goodId", 104));
		// A non-empty title means the goods detail has loaded, so the collect button acts on a
		// filled screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.tv_top_1).length() > 0;
			}
		});
		// Logged out, collecting opens the login screen instead of changing anything.
		click(a.findViewById(R.id.ll_bottom_shouchang));
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// Same screen after login: the next click now collects, shown by the selected icon and
		// confirmed on the server.
		UserEntity u = loginNewUser();
		click(a.findViewById(R.id.ll_bottom_shouchang));
		waitIcon(a, R.id.iv_bottom_shouchang, R.drawable.white_shouchangselect);
		assertTrue(collectedOnServer(u, "2", 104));
		click(a.findViewById(R.id.ll_bottom_shouchang));
		waitIcon(a, R.id.iv_bottom_shouchang, R.drawable.white_shouchangunselect);
		assertFalse(collectedOnServer(u, "2", 104));
		// Goods report state through the icon alone, so neither click may leave a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** The track screen, its audio prepared (every backend track plays for a minute) and its header row listed. */
	static YinYueDetailActivity openTrack(Intent intent) {
		// Each data source is reported as a 60000 ms track with a 50 ms preparation delay;
		// Robolectric's ShadowMediaPlayer rejects a data source it has no media info for.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 50);
			}
		});
		final YinYueDetailActivity a = start(YinYueDetailActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The track screen's collect control sits in the first row of its pager list, so a
				// laid-out row means the screen is ready.
				return list(a, 0).getChildCount() > 0;
			}
		});
		// Lets the 50 ms preparation delay pass before the test clicks.
		idleFor(100);
		return a;
	}

	@Test
	public void collectTrackFromItsDetail() throws Exception {
		UserEntity u = loginNewUser();
		YinYueDetailActivity a = openTrack(new Intent().putExtra("MUSIC", Backend.track(1005)));
		// The same row view is clicked twice: once to collect, once to undo it.
		View collect = list(a, 0).getChildAt(0).findViewById(R.id.ll_shoucang);
		click(collect);
		// Unlike goods, tracks confirm each change with a toast.
		waitForToast("收藏成功");
		assertTrue(collectedOnServer(u, "4", 1005));
		click(collect);
		waitForToast("已取消收藏");
		assertFalse(collectedOnServer(u, "4", 1005));
	}

	@Test
	public void collectingATrackLoggedOutFailsWithAMessage() throws Exception {
		YinYueDetailActivity a = openTrack(new Intent().putExtra("MUSIC", Backend.track(1005)));
		click(list(a, 0).getChildAt(0).findViewById(R.id.ll_shoucang));
		// Logged out, a track collect opens no login screen; it fails with a toast, and the
		// progress bar must be hidden again afterwards.
		waitForToast("收藏失败");
		assertEquals(View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
	}

	@Test
	public void collectArticleFromItsPage() throws Exception {
		// IsColl 0 sets the starting state from the extras, so the label and the unselected icon
		// are asserted before any request.
		Intent intent = new Intent().putExtra("url", Common.HOST + "/articledetail/index/205").putExtra("CaseId", 205)
				.putExtra("IsColl", 0).putExtra("position", 4);
		YinYueZhiShiWebViewActivity a = start(YinYueZhiShiWebViewActivity.class, intent);
		assertEquals("收藏", text(a, R.id.tv_shouchang));
		assertEquals(R.drawable.white_shouchangunselect, icon(a, R.id.iv_shouchang));
		click(a.findViewById(R.id.ll_shouchang));
		// Logged out, collecting an article opens login, as on the goods screen.
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		UserEntity u = loginNewUser();
		click(a.findViewById(R.id.ll_shouchang));
		waitIcon(a, R.id.iv_shouchang, R.drawable.white_shouchangselect);
		assertEquals("已收藏", text(a, R.id.tv_shouchang));
		assertTrue(collectedOnServer(u, "0", 205));
		// The article list flags isColl for the given user: 205 must read 1 and every other listed
		// article 0, since this new user collected nothing else.
		JSONArray listed = post("AppApi/AppMusic/GetMusicNewsList", params("userId", u.getID() + "", "pageIndex", "1",
				"pageSize", "100")).getJSONArray("Data");
		for (int i = 0; i < listed.length(); i++) {
			assertEquals(listed.getJSONObject(i).getInt("ID") == 205 ? 1 : 0, listed.getJSONObject(i).getInt("isColl"));
		}
		click(a.findViewById(R.id.ll_shouchang));
		waitIcon(a, R.id.iv_shouchang, R.drawable.white_shouchangunselect);
		assertEquals("收藏", text(a, R.id.tv_shouchang));
		assertFalse(collectedOnServer(u, "0", 205));
	}

	@Test
	public void myCollectionsListEachKindAndOpenTheDetail() throws Exception {
		UserEntity u = loginNewUser();
		// Two goods, one track and one article; 101 is collected after 102 yet must show first, so
		// the goods list runs newest first.
		assertEquals("收藏成功", collect(u, "2", 102));
		assertEquals("收藏成功", collect(u, "2", 101));
		assertEquals("收藏成功", collect(u, "4", 1001));
		assertEquals("收藏成功", collect(u, "0", 201));
		// The name of good 101 is fetched so the first row can be checked by its text.
		String goodsName = post("AppApi/ShopCenter/GetGoodsDetail", params("goodId", "101")).getJSONArray("Data")
				.getJSONObject(0).getString("GoodsName");

		MyShouCangActivity a = fromCenter("6", MyShouCangActivity.class);
		assertEquals("我的收藏", text(a, R.id.dock_center_tv));
		// Pages 0, 1 and 2 hold goods, tracks and articles, whose row counts must be 2, 1 and 1.
		ListView goods = list(a, 0);
		ListView music = list(a, 1);
		ListView articles = list(a, 2);
		waitRows(goods, 2);
		waitRows(music, 1);
		waitRows(articles, 1);
		idleFor(50);
		assertEquals(goodsName, shown(goods, R.id.tv_activity_shangcheng_item_name).get(0));

		click(goods.getChildAt(0));
		Intent detail = nextStarted(a);
		// The goods row passes its id as goodId, the extra the detail screen is started with here.
		assertEquals(101, detail.getIntExtra("goodId", -1));
		final ShangChengDetailActivity shop = start(ShangChengDetailActivity.class, detail);
		// Good 101 is collected, so the detail must open with the selected icon before it is
		// undone.
		waitIcon(shop, R.id.iv_bottom_shouchang, R.drawable.white_shouchangselect);
		click(shop.findViewById(R.id.ll_bottom_shouchang));
		waitIcon(shop, R.id.iv_bottom_shouchang, R.drawable.white_shouchangunselect);
		// After the uncollect, returning removes the row: the count falls from 2 to 1 and the
		// remaining row is no longer 101.
		back(a, shop, detail);
		assertEquals(1, goods.getAdapter().getCount());
		assertFalse(goodsName.equals(shown(goods, R.id.tv_activity_shangcheng_item_name).get(0)));
		assertFalse(collectedOnServer(u, "2", 101));

		// Switching to the track tab and idling lays out its rows before one is clicked.
		click(a.findViewById(R.id.tv_fragment_yinyue_top02));
		idleFor(50);
		click(music.getChildAt(0));
		detail = nextStarted(a);
		// The track row hands over the whole entity under MUSIC, not just an id.
		assertEquals(1001, ((YinYueEntity) detail.getSerializableExtra("MUSIC")).getID());
		YinYueDetailActivity track = openTrack(detail);
		click(list(track, 0).getChildAt(0).findViewById(R.id.ll_shoucang));
		waitForToast("已取消收藏");
		back(a, track, detail);
		assertEquals(0, music.getAdapter().getCount());
		// Index 1 of no_data is the track page's empty view, by layout order.
		assertEquals(View.VISIBLE, all(a.getWindow().getDecorView(), R.id.no_data).get(1).getVisibility());

		click(a.findViewById(R.id.tv_fragment_yinyue_top03));
		idleFor(50);
		click(articles.getChildAt(0));
		detail = nextStarted(a);
		// An article row passes its id as CaseId, with the article screen already showing it
		// collected.
		assertEquals(201, detail.getIntExtra("CaseId", -1));
		YinYueZhiShiWebViewActivity article = start(YinYueZhiShiWebViewActivity.class, detail);
		assertEquals("已收藏", text(article, R.id.tv_shouchang));
		click(article.findViewById(R.id.ll_shouchang));
		waitIcon(article, R.id.iv_shouchang, R.drawable.white_shouchangunselect);
		back(a, article, detail);
		assertEquals(0, articles.getAdapter().getCount());
		assertFalse(collectedOnServer(u, "0", 201));
	}

	@Test
	public void collectionsBelongToTheirUserAndEmptyTabsSayNoData() throws Exception {
		UserEntity other = loginNewUser();
		// Good 103 is collected by another user, who must not be seen by u below.
		assertEquals("收藏成功", collect(other, "2", 103));
		// An unknown track id and the type 3 with an existing goods id are both refused with the
		// same message, so the type is part of the lookup.
		assertEquals("收藏对象不存在", collect(other, "4", 99999));
		assertEquals("收藏对象不存在", collect(other, "3", 103));
		UserEntity u = loginNewUser();
		// GetGoodsDetail reports IsColl for the given userId only: 0 for u, 1 for the user who
		// collected it.
		assertEquals(0, post("AppApi/ShopCenter/GetGoodsDetail", params("goodId", "103", "userId", u.getID() + "")).getInt("IsColl"));
		assertEquals(1, post("AppApi/ShopCenter/GetGoodsDetail", params("goodId", "103", "userId", other.getID() + "")).getInt("IsColl"));

		MyShouCangActivity a = fromCenter("6", MyShouCangActivity.class);
		final List<View> empty = all(a.getWindow().getDecorView(), R.id.no_data);
		// One no_data view per page, three pages in all.
		assertEquals(3, empty.size());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (View v : empty) {
					if (v.getVisibility() != View.VISIBLE) {
						return false;
					}
				}
				return true;
			}
		});
		assertEquals(0, list(a, 0).getAdapter().getCount());
	}

	@Test
	public void pointsHistoryShowsEarnedAndSpentEntriesWithDates() throws Exception {
		UserEntity u = loginNewUser();
		String id = u.getID() + "";
		// Joining area 1, signing in there and buying track 1001 for 10 points gives two earned
		// entries and one spent entry.
		assertEquals("y", post("AppApi/Say/AppendArea", params("userId", id, "areaId", "1")).getString("Status"));
		assertEquals("y", post("AppApi/Say/Attendance", params("userId", id, "areaId", "1")).getString("Status"));
		assertEquals("y", post("AppApi/MusicPay/Index", params("userId", id, "musicId", "1001", "orderSum", "1",
				"payType", "积分", "point", "10")).getString("Status"));
		// Rows show the date as a yyyy-MM-dd day after the label, so entries from today all read
		// the same.
		String today = "日期：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		MyJiFenActivity a = fromCenter("9", MyJiFenActivity.class);
		assertEquals("我的积分", text(a, R.id.dock_center_tv));
		ListView earned = list(a, 0);
		ListView spent = list(a, 1);
		waitRows(earned, 2);
		waitRows(spent, 1);
		idleFor(50);
		// Newest first: the sign-in for 5 points comes before the registration entry for 20.
		assertEquals(Arrays.asList("社区签到", "注册奖励"), shown(earned, R.id.title));
		assertEquals(Arrays.asList("获得积分：5", "获得积分：20"), shown(earned, R.id.content));
		assertEquals(Arrays.asList(today, today), shown(earned, R.id.date));

		click(a.findViewById(R.id.tv_fragment_yinyue_top02));
		// Clicking the second tab title moves the pager to item 1, where the spent list lives.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.yinyueViewPager)).getCurrentItem());
		idleFor(50);
		assertEquals(Arrays.asList("购买音乐"), shown(spent, R.id.title));
		assertEquals(Arrays.asList("消费积分：10"), shown(spent, R.id.content));
		assertEquals(Arrays.asList(today), shown(spent, R.id.date));
	}

	/** The user's orders of one GetOrderList status (0 unpaid, 2 completed) named like the VIP order. */
	static int vipOrders(UserEntity u, String status) throws Exception {
		// Counts orders of OrderType 3 with a total of 98.00 and a non-empty FavorName, the shape
		// of the VIP order among the user's others.
		JSONArray rows = post("AppApi/UserCenter/GetOrderList", params("userId", u.getID() + "", "status", status,
				"pageIndex", "1", "pageSize", "10")).getJSONArray("Data");
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.getJSONObject(i);
			// TotalMoney is compared as text, so only the exact string 98.00 counts.
			if (o.getInt("OrderType") == 3 && o.getString("TotalMoney").equals("98.00") && !o.getString("FavorName").isEmpty()) {
				n++;
			}
		}
		return n;
	}

	private static VIPActivity startVip() {
		final VIPActivity a = fromCenter("10", VIPActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The label starts with ￥, so any length above 1 means the price has arrived.
				return text(a, R.id.tv_top_money).length() > 1;
			}
		});
		return a;
	}

	static String text(Activity a, int id) {
		// The view must exist and be a TextView, or this throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void vipUpgradeCreatesPendingOrderAndStaysUnpaid() throws Exception {
		// The spy is reset with false here and true in the paid test; with false the order must
		// stay unpaid, as the asserts below require.
		PayTaskSpy.reset(false);
		final UserEntity u = loginNewUser();
		// The screen's labels are built from this reply: Data is the price, DataA the description.
		JSONObject info = post("AppApi/UserCenter/GetVIPInfo", params());
		final VIPActivity a = startVip();
		assertEquals("开通会员", text(a, R.id.dock_center_tv));
		assertEquals("￥" + info.getString("Data"), text(a, R.id.tv_top_money));
		assertEquals("应付金额：￥" + info.getString("Data"), text(a, R.id.tv_bottom_money));
		assertEquals(info.getString("DataA"), text(a, R.id.tv_content));

		// With no payment method chosen, the button only toasts and no order is made.
		click(findText(a.getWindow().getDecorView(), "立即开通"));
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		assertEquals(0, vipOrders(u, "0"));

		// rl_weixin then rl_zhifubao: the choice is exclusive, so only the last one clicked shows
		// its tick.
		click(a.findViewById(R.id.rl_weixin));
		click(a.findViewById(R.id.rl_zhifubao));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_zhifubao_right).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_weixin_right).getVisibility());
		// Cleared so the check below sees only toasts from the second button click.
		ShadowToast.reset();
		click(findText(a.getWindow().getDecorView(), "立即开通"));
		PayTaskSpy.waitAnswered(1);
		assertEquals("no payment reported", View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		assertEquals(1, vipOrders(u, "0"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// GroupId 1 stays both locally and on the server; the paid test expects 0 after upgrading.
		assertEquals("1", Common.currUser.getGroupId());
		assertEquals("1", Backend.profile(u).getString("GroupId"));
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void paidVipUpgradeMakesTheUserVip() throws Exception {
		PayTaskSpy.reset(true);
		final UserEntity u = loginNewUser();
		final VIPActivity a = startVip();
		click(a.findViewById(R.id.rl_zhifubao));
		click(findText(a.getWindow().getDecorView(), "立即开通"));
		waitForToast("支付成功");
		assertTrue(a.isFinishing());
		// The change must reach the in-memory user, the locally saved copy and the server.
		assertEquals("0", Common.currUser.getGroupId());
		assertEquals("0", UserEntity.toRead().getGroupId());
		assertEquals("0", Backend.profile(u).getString("GroupId"));
		// The paid order moves from status 0 to status 2 rather than being copied.
		assertEquals(0, vipOrders(u, "0"));
		assertEquals(1, vipOrders(u, "2"));
	}

	@Test
	public void vipOrderRules() throws Exception {
		UserEntity u = loginNewUser();
		String id = u.getID() + "";
		// An unknown order number is refused.
		assertEquals("订单不存在", post("AppApi/UserCenter/IsPaySuccess", params("number", "1")).getString("Msg"));
		// a music order reported through the VIP endpoint is not a VIP payment
		String music = post("AppApi/MusicPay/Index", params("userId", id, "musicId", "1002", "orderSum", "1",
				"payType", "支付宝", "money", "1")).getString("Data");
		// IsPaySuccess refuses the music order's number and leaves the group at 1.
		assertEquals("n", post("AppApi/UserCenter/IsPaySuccess", params("number", music)).getString("Status"));
		assertEquals("1", Backend.profile(u).getString("GroupId"));
		String vip = post("AppApi/UserCenter/UpgradeVip", params("userId", id, "money", "98.00")).getString("Data");
		// Reports the VIP order paid; its reply is not checked, as the second UpgradeVip shows its
		// effect.
		post("AppApi/UserCenter/IsPaySuccess", params("number", vip));
		JSONObject again = post("AppApi/UserCenter/UpgradeVip", params("userId", id, "money", "98.00"));
		assertEquals("n", again.getString("Status"));
		assertEquals("您已是VIP", again.getString("Msg"));
	}
}
