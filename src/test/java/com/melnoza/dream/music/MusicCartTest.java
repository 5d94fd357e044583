/*
 * Covers the music cart. Tracks are added from musician 302's list, and each add is checked with
 * the server first; the tests also cover the cart screen's totals, checkout hand-off and delete.
 * The cart lives both in Common.shopCar and in local storage through YinYueEntity.saveToLocal and
 * toRead, and the tests assert that the two agree. ids reduces a cart to its track ids in order,
 * so the result can be compared with Arrays.asList.
 */
package com.melnoza.dream.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.OrderPaymentActivity;
import com.melnoza.dream.activity.ShopCarActivity;
import com.melnoza.dream.activity.YinYueJiaDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The music cart: adding from a track list (after IsPayMusic), totals, checkout and delete. */
public class MusicCartTest extends AppTestCase {

	/**
	 * Keeps the cart's order, and a track added twice would appear twice, so a double add would be
	 * caught.
	 */
	private static ArrayList<Integer> ids(ArrayList<YinYueEntity> cart) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (YinYueEntity e : cart) {
			ids.add(e.getID());
		}
		return ids;
	}

	@Test
	public void addingFromAMusicianListFillsTheCartUnlessAlreadyBought() throws Exception {
		UserEntity u = loginNewUser();
		// The user owns 1003 before the list opens, so adding it later must be refused.
		MusicSupport.buyWithPoints(u, "1003");
		Intent intent = new Intent().putExtra("yinYueJiaEntity", MusicSupport.musician(302));
		final YinYueJiaDetailActivity a = start(YinYueJiaDetailActivity.class, intent);
		final ListView list = (ListView) ((PullToRefreshListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// rows: 1 湖心小舟 1010, 2 午后的微风 1004, 3 雨落竹林 1003 (bought)
		for (int row : new int[] {1, 2, 1}) {
			click(MusicSupport.row(list, row).findViewById(R.id.tv_add_shopCar));
			// The progress bar hides once the server check returns; only then is the started
			// intent read.
			waitFor(() -> a.findViewById(R.id.common_progressbar).getVisibility() == View.GONE);
			assertEquals(ShopCarActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		}
		assertEquals(Arrays.asList(1010, 1004), ids(Common.shopCar));
		// The saved copy must match the in-memory cart.
		assertEquals(Arrays.asList(1010, 1004), ids(YinYueEntity.toRead()));

		click(MusicSupport.row(list, 3).findViewById(R.id.tv_add_shopCar));
		waitForToast("您已购买过该音乐，请去个人中心听音乐");
		// A track already owned only shows a toast; no screen starts and the cart is unchanged.
		assertEquals(null, nextStarted(a));
		assertEquals(Arrays.asList(1010, 1004), ids(YinYueEntity.toRead()));
	}

	@Test
	public void theCartTotalsTheChosenTracksChecksOutAndDeletes() throws Exception {
		loginNewUser();
		// Three tracks are placed in the cart and saved before the screen starts, since the screen
		// reads them on start.
		Common.shopCar = new ArrayList<YinYueEntity>(Arrays.asList(Backend.track(1010), Backend.track(1004),
				Backend.track(1001)));
		YinYueEntity.saveToLocal(Common.shopCar);
		ShopCarActivity a = start(ShopCarActivity.class);
		ListView list = (ListView) a.findViewById(R.id.gouowuche_listview);
		TextView total = (TextView) a.findViewById(R.id.tv_all_money);
		assertEquals(3, list.getAdapter().getCount());
		// All rows start ticked: 14.9 + 6.9 + 9.9 = 31.7.
		assertEquals("合计：￥31.7", total.getText().toString());
		// Tapping a row opens that track's page with the track as "MUSIC".
		click(MusicSupport.row(list, 2));
		assertEquals(1001, ((YinYueEntity) nextStarted(a).getSerializableExtra("MUSIC")).getID());

		// untick 湖心小舟: the rest is checked out
		((CheckBox) MusicSupport.row(list, 0).findViewById(R.id.cb_chose)).setChecked(false);
		// 31.7 - 14.9 = 16.8, the total of the two tracks still ticked.
		assertEquals("合计：￥16.8", total.getText().toString());
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		Intent next = nextStarted(a);
		assertEquals(OrderPaymentActivity.class.getName(), next.getComponent().getClassName());
		// "chose" holds the cart positions of the ticked rows, [1, 2], and "money" holds their
		// total.
		assertEquals(Arrays.asList(1, 2), next.getSerializableExtra("chose"));
		assertEquals(16.8, next.getDoubleExtra("money", 0), 0);

		// nothing chosen
		((CheckBox) a.findViewById(R.id.cb_all_chose)).setChecked(false);
		// Unticking select-all clears every row, and the total shows "0.0".
		assertEquals("合计：￥0.0", total.getText().toString());
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		waitForToast("请选择要购买的商品");
		assertEquals(null, nextStarted(a));

		// delete 午后的微风 after the confirm
		((CheckBox) MusicSupport.row(list, 1).findViewById(R.id.cb_chose)).setChecked(true);
		click(a.findViewById(R.id.dock_right_tv));
		assertEquals("确认要删除吗？", ((TextView) latestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
		click(latestDialog().findViewById(R.id.alert_dialog_queding));
		// Idling lets the delete's background work finish before the results are checked.
		idleFor(1000);
		assertEquals(View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Arrays.asList(1010, 1001), ids(YinYueEntity.toRead()));
		assertEquals("湖心小舟", ((TextView) MusicSupport.row(list, 0).findViewById(R.id.tv_music_name)).getText().toString());
		// The rows that remain come back unticked.
		assertTrue(!((CheckBox) MusicSupport.row(list, 0).findViewById(R.id.cb_chose)).isChecked());
	}
}
