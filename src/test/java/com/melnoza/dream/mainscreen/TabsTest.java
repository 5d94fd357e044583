/*
 * Opens each main-screen tab and checks its first pages against the same backend endpoints the app
 * calls. Tabs reaches pager pages and adapter rows, and Screen reads titles. column pulls one
 * field out of each JSON row so server data can be compared list to list with what the adapters
 * build. served confirms over HTTP that each web page answers 200 with an HTML content type, since
 * the WebView only records its URL. waitForRows waits for an exact adapter count, which is how
 * loading and paging are awaited.
 */
package com.melnoza.dream.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.MainActivity;
import com.melnoza.dream.activity.TitleWebViewActivity;
import com.melnoza.dream.activity.WebViewActivity;
import com.melnoza.dream.activity.YinYueZhiShiWebViewActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueJiaEntity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 18, 19, 20, 25, 27, 36 and the 学堂 tab: the first pages of the main screen's tabs, from the backend. */
public class TabsTest extends AppTestCase {

	/**
	 * The rows' order is kept, so comparing with Tabs.rows also checks the order the app shows.
	 */
	private static List<String> column(JSONArray rows, String key) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			out.add(rows.getJSONObject(i).getString(key));
		}
		return out;
	}

	/** The backend serves the page (the WebView itself loads nothing under Robolectric). */
	private static void served(String url) throws Exception {
		// The URL is the assertion message, so a failure names the page.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		assertTrue(url, c.getContentType().startsWith("text/html"));
		c.disconnect();
	}

	/**
	 * Clicks the parent of the view with that id, the dock cell that takes the click, and returns
	 * it.
	 */
	private static View dock(MainActivity main, int id) {
		View cell = (View) main.findViewById(id).getParent();
		click(cell);
		return cell;
	}

	/**
	 * The count must match exactly, not just reach count, so a list that grows too far does not
	 * pass.
	 */
	private static void waitForRows(final AdapterView<?> list, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void homeBannersGoodsAndShortcuts() throws Exception {
		MainActivity main = Tabs.openMain();
		View home = Tabs.page(main, R.id.mViewPager, 0);
		AdapterView<?> list = Tabs.list(home);
		// Child 0 of the home list is the header with the banner and shortcuts. Goods rows start
		// at adapter position 1.
		View header = list.getChildAt(0);

		JSONArray banners = post("AppApi/MainPage/Banner", null).getJSONArray("Data");
		JSONObject banner = banners.getJSONObject(0);
		assertEquals(banner.getString("Title"), ((TextView) header.findViewById(R.id.title)).getText().toString());
		ViewPager loop = (ViewPager) header.findViewById(R.id.mViewPager);
		assertEquals(banners.length(), loop.getAdapter().getCount());
		// After 3 s the banner has moved to item 1, and the title text follows it.
		idleFor(3000);
		assertEquals("the banner turns every 3 s", banners.getJSONObject(1).getString("Title"), ((TextView) header.findViewById(R.id.title)).getText().toString());
		assertEquals(1, loop.getCurrentItem());
		// Goes back to item 0 without animation so the click opens the first banner's link.
		loop.setCurrentItem(0, false);
		click(loop.getChildAt(0));
		Intent web = nextStarted(main);
		assertEquals(TitleWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("导航", web.getStringExtra("title"));
		assertEquals(banner.getString("LinkUrl"), web.getStringExtra("url"));
		TitleWebViewActivity page = start(TitleWebViewActivity.class, web);
		assertEquals("导航", Screen.title(page));
		assertEquals(banner.getString("LinkUrl"), shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

		// featured goods, ten a page: pull up for the next page, then the last-page toast
		JSONObject first = post("AppApi/ShopCenter/GoodsSearchList", params("pageSize", "10", "pageIndex", "1", "isShop", "1", "isTop", "1"));
		// The first page's ten goods follow the header. With PageTotal 2, the first pull loads
		// page 2 and the second only toasts.
		assertEquals(column(first.getJSONArray("Data"), "GoodsName"), Tabs.rows(list, 1, R.id.tv_activity_shangcheng_item_name));
		assertEquals("现价：￥" + first.getJSONArray("Data").getJSONObject(0).getString("Price"),
				((TextView) ((ListAdapter) list.getAdapter()).getView(1, null, list).findViewById(R.id.tv_activity_shangcheng_money)).getText());
		assertEquals(2, first.getInt("PageTotal"));
		click(((ListAdapter) list.getAdapter()).getView(1, null, list));
		assertEquals(first.getJSONArray("Data").getJSONObject(0).getInt("ID"), nextStarted(main).getIntExtra("goodId", -1));
		JSONObject second = post("AppApi/ShopCenter/GoodsSearchList", params("pageSize", "10", "pageIndex", "2", "isShop", "1", "isTop", "1"));
		Tabs.pullUp(Tabs.pull(home));
		// 11 is the header plus page 1's ten goods, and page 2's rows are added after them, e.g.
		// 11 + 4 = 15 rows.
		waitForRows(list, 11 + second.getJSONArray("Data").length());
		assertEquals(column(second.getJSONArray("Data"), "GoodsName").get(0), Tabs.rows(list, 11, R.id.tv_activity_shangcheng_item_name).get(0));
		Tabs.pullUp(Tabs.pull(home));
		waitForToast("已经是最后一页");
		// The last-page pull must also end the refreshing state.
		assertFalse(Tabs.pull(home).isRefreshing());

		// the shortcuts and the messages icon open their web pages
		int[] ids = { R.id.ll_fragment_shouye_cuimian, R.id.ll_fragment_shouye_shimeng, R.id.ll_fragment_shouye_xinlizixun, R.id.dock_right_iv };
		// ids and urls pair by index. The first three views are in the header and dock_right_iv is
		// on the home page itself, hence the parent chosen below.
		String[] urls = { "/news/index/55", "/news/index/70", "/About/Index/47", "/Notice/Index" };
		for (int i = 0; i < ids.length; i++) {
			click((i < 3 ? header : home).findViewById(ids[i]));
			web = nextStarted(main);
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(Common.HOST + urls[i], web.getStringExtra("url"));
			served(web.getStringExtra("url"));
		}
		// web still holds the last intent, the notice page, opened to check its loaded URL and
		// that its back icon finishes it.
		WebViewActivity notice = start(WebViewActivity.class, web);
		assertEquals(Common.HOST + "/Notice/Index", shadowOf((WebView) notice.findViewById(R.id.webView1)).getLastLoadedUrl());
		click(notice.findViewById(R.id.dock_left_iv));
		assertTrue(notice.isFinishing());
	}

	@Test
	public void homePageMissedOfflineLoadsOnTheNextPull() throws Exception {
		MainActivity main = Tabs.openMain();
		View home = Tabs.page(main, R.id.mViewPager, 0);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Setting the active network to null takes the app offline. The saved info is restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		Tabs.pullUp(Tabs.pull(home));
		waitForToast("当前网络不可用");
		shadowOf(cm).setActiveNetworkInfo(online);
		// The page missed offline is requested again on the next pull, so the rows reach 11 plus
		// page 2's count.
		Tabs.pullUp(Tabs.pull(home));
		JSONObject second = post("AppApi/ShopCenter/GoodsSearchList", params("pageSize", "10", "pageIndex", "2", "isShop", "1", "isTop", "1"));
		waitForRows(Tabs.list(home), 11 + second.getJSONArray("Data").length());
	}

	@Test
	public void musicTracksByCategoryMusiciansAndArticles() throws Exception {
		final MainActivity main = Tabs.openMain();
		dock(main, R.id.dock_main_iv_2);
		// The first music page loads after the dock click, so its rows are awaited before reading.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Tabs.list(Tabs.page(main, R.id.yinyueViewPager, 0)).getCount() > 0;
			}
		});
		View music = Tabs.page(main, R.id.mViewPager, 1);
		AdapterView<?> tracks = Tabs.list(Tabs.page(main, R.id.yinyueViewPager, 0));
		JSONArray all = post("AppApi/AppMusic/GetMusicList", params("pageIndex", "1", "pageSize", "10")).getJSONArray("Data");
		waitForRows(tracks, all.length());
		assertEquals(column(all, "Title"), Tabs.rows(tracks, 0, R.id.tv_music_name));
		assertEquals("￥" + all.getJSONObject(0).getString("Money"), Tabs.rows(tracks, 0, R.id.tv_money).get(0));

		// the category dialog lists the music categories; picking one filters the tracks
		JSONArray types = post("AppApi/Doctor/GetDoctorType", params("type", "3")).getJSONArray("Data");
		TextView category = (TextView) music.findViewById(R.id.dock_right_tv);
		click(category);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView choices = (ListView) popup.getContentView().findViewById(R.id.lv_activity_xinlizixun_dialog_03);
		assertEquals(column(types, "Title"), Tabs.rows(choices, 0, R.id.textView1));
		// The last category is picked. Its track count must differ from the full list's so the
		// filter can be seen.
		int pick = types.length() - 1;
		JSONArray some = post("AppApi/AppMusic/GetMusicList",
				params("pageIndex", "1", "pageSize", "10", "type", types.getJSONObject(pick).getString("ID"))).getJSONArray("Data");
		assertNotEquals(all.length(), some.length());
		// The click filters the tracks, puts the category title into the right-hand title text and
		// closes the popup.
		choices.performItemClick(choices.getAdapter().getView(pick, null, choices), pick, pick);
		waitForRows(tracks, some.length());
		assertEquals(column(some, "Title"), Tabs.rows(tracks, 0, R.id.tv_music_name));
		assertEquals(types.getJSONObject(pick).getString("Title"), category.getText().toString());
		assertFalse(popup.isShowing());

		// musicians: a grid, five a page, and a cell opens the musician
		click(music.findViewById(R.id.tv_fragment_yinyue_top02));
		assertEquals(View.GONE, category.getVisibility());
		// The musician grid asks for five a page.
		JSONArray musicians = post("AppApi/AppMusic/GetMusician", params("pageIndex", "1", "pageSize", "5")).getJSONArray("Data");
		AdapterView<?> grid = Tabs.list(Tabs.page(main, R.id.yinyueViewPager, 1));
		waitForRows(grid, musicians.length());
		assertEquals(column(musicians, "Title"), Tabs.rows(grid, 0, R.id.tv_yinyuejia_1));
		click(((ListAdapter) grid.getAdapter()).getView(0, null, grid));
		Intent detail = nextStarted(main);
		// The detail intent carries the musician entity, whose ID matches the first grid cell's.
		assertEquals(musicians.getJSONObject(0).getInt("ID"), ((YinYueJiaEntity) detail.getSerializableExtra("yinYueJiaEntity")).getID());

		// articles, newest first, opening their page
		click(music.findViewById(R.id.tv_fragment_yinyue_top03));
		JSONArray articles = post("AppApi/AppMusic/GetMusicNewsList", params("pageIndex", "1", "pageSize", "10")).getJSONArray("Data");
		AdapterView<?> news = Tabs.list(Tabs.page(main, R.id.yinyueViewPager, 2));
		waitForRows(news, articles.length());
		assertEquals(column(articles, "Title"), Tabs.rows(news, 0, R.id.tv_content));
		click(((ListAdapter) news.getAdapter()).getView(0, null, news));
		Intent article = nextStarted(main);
		// The article URL is HOST plus /articledetail/index/ and the article ID, and the opened
		// screen titles itself 催眠知识.
		String url = Common.HOST + "/articledetail/index/" + articles.getJSONObject(0).getInt("ID");
		assertEquals(url, article.getStringExtra("url"));
		YinYueZhiShiWebViewActivity page = start(YinYueZhiShiWebViewActivity.class, article);
		assertEquals("催眠知识", Screen.title(page));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		served(url);
	}

	@Test
	public void shopBannerCategoriesAndGoods() throws Exception {
		final MainActivity main = Tabs.openMain();
		dock(main, R.id.dock_main_iv_3);
		final View shop = Tabs.page(main, R.id.mViewPager, 2);
		final AdapterView<?> list = Tabs.list(shop);
		JSONArray goods = post("AppApi/ShopCenter/GoodsSearchList", params("pageSize", "10", "pageIndex", "1", "isShop", "1", "isTop", "1"))
				.getJSONArray("Data");
		// The shop list has a header at position 0, then the featured goods from the same request
		// the home tab uses.
		waitForRows(list, 1 + goods.length());
		assertEquals(column(goods, "GoodsName"), Tabs.rows(list, 1, R.id.tv_activity_shangcheng_item_name));
		assertEquals("商城", Screen.title(main));
		assertEquals(View.GONE, shop.findViewById(R.id.tv_gouwuche).getVisibility());

		View header = list.getChildAt(0);
		JSONArray banners = post("AppApi/ShopCenter/Banner", null).getJSONArray("Data");
		// The loop text is the first banner's GoodsName, and clicking its first page opens that
		// goods ID.
		assertEquals(banners.getJSONObject(0).getString("GoodsName"),
				((TextView) header.findViewById(R.id.tv_fragment_yongche_loop_text)).getText().toString());
		click(((ViewPager) header.findViewById(R.id.mViewPager)).getChildAt(0));
		assertEquals(banners.getJSONObject(0).getInt("ID"), nextStarted(main).getIntExtra("goodId", -1));

		JSONArray types = post("AppApi/ShopCenter/TypeList", null).getJSONArray("Data");
		int[] cells = { R.id.tv_activity_tehuizhongxin_top_type_01, R.id.tv_activity_tehuizhongxin_top_type_02,
				R.id.tv_activity_tehuizhongxin_top_type_03, R.id.tv_activity_tehuizhongxin_top_type_04 };
		// At most four category cells are compared, fewer if the server has fewer types.
		for (int i = 0; i < Math.min(4, types.length()); i++) {
			assertEquals(types.getJSONObject(i).getString("Title"), ((TextView) header.findViewById(cells[i])).getText().toString());
		}
		// The second cell's parent takes the click and sends that type's ID and Title.
		click((View) header.findViewById(cells[1]).getParent());
		Intent category = nextStarted(main);
		assertEquals(types.getJSONObject(1).getInt("ID"), category.getIntExtra("classId", -1));
		assertEquals(types.getJSONObject(1).getString("Title"), category.getStringExtra("topName"));
	}

	@Test
	public void communityAreasAndFeed() throws Exception {
		// a fresh user's post, newest in the feed; the user then logged out
		UserEntity user = loginNewUser();
		// The login name makes the post unique to this run. Saving the user logged out before the
		// tab opens makes the first area click lead to login.
		String text = "今晚睡得好 " + user.getLoginName();
		post("AppApi/Say/SaveSay", params("userId", "" + user.getID(), "areaId", "2", "content", text));
		user.setLogin(false);
		UserEntity.saveToLocal(user);

		MainActivity main = Tabs.openMain();
		dock(main, R.id.dock_main_iv_5);
		assertEquals("社区", Screen.title(main));
		AdapterView<?> list = Tabs.list(Tabs.page(main, R.id.mViewPager, 4));
		JSONObject feed = post("AppApi/Say/SelectSayData", params("pageSize", "10", "pageIndex", "1"));
		waitForRows(list, 1 + feed.getJSONArray("Data").length());
		assertEquals(column(feed.getJSONArray("Data"), "Content"), Tabs.rows(list, 1, R.id.discover_item_content_tv));
		String mobile = user.getLoginName();
		// The author's mobile is masked: characters 0 to 2, four stars, then from index 7 on, e.g.
		// 13900001234 shows as 139****1234.
		assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), Tabs.rows(list, 1, R.id.discover_item_title_tv).get(0));
		assertEquals("释梦社区", Tabs.rows(list, 1, R.id.tv_shequ).get(0));

		JSONArray areas = post("AppApi/Say/GetArea", null).getJSONArray("Data");
		// The area strip lives in the header view, child 0 of the feed list.
		AdapterView<?> strip = (AdapterView<?>) list.getChildAt(0).findViewById(R.id.lv_fragment_shequ_listview);
		assertEquals(column(areas, "AreaName"), Tabs.rows(strip, 0, R.id.tv));
		// an area needs a logged-in user
		click(strip.getChildAt(0));
		assertEquals("com.melnoza.dream.activity.LoginActivity", nextStarted(main).getComponent().getClassName());
		// Setting the flag on the current user is enough for the second area to open instead of
		// the login screen.
		Common.currUser.setLogin(true);
		click(strip.getChildAt(1));
		Intent area = nextStarted(main);
		assertEquals("释梦社区", area.getStringExtra("title"));
		assertEquals(areas.getJSONObject(1).getInt("ID"), ((TypeEntity) area.getSerializableExtra("area")).getID());
	}

	@Test
	public void xueTangShowsItsPage() throws Exception {
		MainActivity main = Tabs.openMain();
		dock(main, R.id.dock_main_iv_4);
		// The 学堂 page is a WebView. Only its last requested URL is recorded, and served then
		// fetches that URL.
		WebView web = (WebView) Tabs.page(main, R.id.mViewPager, 3).findViewById(R.id.webView1);
		assertEquals(Common.HOST + "/XueTang/Index", shadowOf(web).getLastLoadedUrl());
		served(shadowOf(web).getLastLoadedUrl());
		assertEquals("学堂", Screen.title(main));
	}
}
