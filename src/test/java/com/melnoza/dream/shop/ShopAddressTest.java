/*
 * Tests the delivery address list and its add/edit screen against the backend, from a new user's
 * empty list to one saved address. The list screen is built through a controller that stays open
 * for the whole test. Each add or edit starts the edit screen from the list's last started intent,
 * fills the fields and taps a button. Afterwards saved() cycles the list screen through pause and
 * resume before the rows are awaited. Rows are read by child position only after layout; the last
 * steps check the server's copy of the addresses.
 */
package com.melnoza.dream.shop;

import static com.melnoza.dream.shop.ShopHelp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.AddShouHuoAddressActivity;
import com.melnoza.dream.activity.ShouHuoAddressActivity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 33 and the add/edit address screen: add, make default, edit, delete. */
public class ShopAddressTest extends AppTestCase {
	/**
	 * The controller is kept so that saved() can pause and resume the same list screen after each
	 * edit screen closes.
	 */
	private ActivityController<ShouHuoAddressActivity> controller;
	private ListView list;

	private void waitRows(final String... names) {
		// The name column must equal the given names in order, not just contain them; the layout
		// that follows gives rowView children to read.
		waitFor(() -> rows(list, R.id.name).equals(Arrays.asList(names)));
		ShopHelp.layout(controller.get());
	}

	private View rowView(int position, int id) {
		// A child index equals the adapter position only while the list sits at its top, as it
		// does with two rows.
		return list.getChildAt(position).findViewById(id);
	}

	/** Opens the add/edit screen the list started, fills what is given and taps the button; returns the screen. */
	private AddShouHuoAddressActivity edit(String name, String mobile, String city, String address, int button) {
		Intent intent = nextStarted(controller.get());
		assertEquals(AddShouHuoAddressActivity.class.getName(), intent.getComponent().getClassName());
		AddShouHuoAddressActivity a = start(AddShouHuoAddressActivity.class, intent);
		// A null value leaves that field as the screen filled it, so an edit can change one field
		// and keep the prefilled rest.
		String[] values = {name, mobile, city, address};
		int[] ids = {R.id.name, R.id.phone, R.id.city, R.id.address};
		for (int i = 0; i < ids.length; i++) {
			if (values[i] != null) {
				((EditText) a.findViewById(ids[i])).setText(values[i]);
			}
		}
		click(a.findViewById(button));
		return a;
	}

	private void saved(final AddShouHuoAddressActivity a) {
		waitFor(() -> a.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Pause and resume run the list screen's resume path again before waitRows expects the new
		// rows.
		controller.pause().resume();
	}

	@Test
	public void addDefaultEditAndDeleteAddresses() throws Exception {
		UserEntity user = loginNewUser();
		controller = Robolectric.buildActivity(ShouHuoAddressActivity.class).setup();
		list = (ListView) ((PullToRefreshListView) controller.get().findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// A new user has no addresses, so the list first shows its empty view.
		waitFor(() -> controller.get().findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);

		// add: the mobile is checked, the first address becomes the default
		click(controller.get().findViewById(R.id.dock_right_tv));
		AddShouHuoAddressActivity a = edit("张三", "12345", "上海市 浦东新区", "世纪大道100号", R.id.save);
		// The five-digit mobile is rejected and the screen stays open, so the same screen gets a
		// valid number and saves again.
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.phone)).setText("13912345678");
		click(a.findViewById(R.id.save));
		saved(a);
		waitRows("收货人：张三");
		// The list masks the middle four digits: 13912345678 shows as 139 + **** + 5678.
		assertEquals("手机号：139****5678", ((TextView) rowView(0, R.id.phone)).getText().toString());
		// City and street are joined with no separator between them.
		assertEquals("地址：上海市 浦东新区世纪大道100号", ((TextView) rowView(0, R.id.address)).getText().toString());
		assertTrue(((CheckBox) rowView(0, R.id.checkBox1)).isChecked());
		assertEquals(View.GONE, controller.get().findViewById(R.id.ll_no_data).getVisibility());

		// a second one saved as the default, then the first made the default again from the list
		click(controller.get().findViewById(R.id.dock_right_tv));
		// saveAndMoren saves and makes the new address the default; the default row is listed
		// first and is the only one checked.
		saved(edit("李四", "13612345678", "北京市 海淀区", "中关村大街1号", R.id.saveAndMoren));
		waitRows("收货人：李四", "收货人：张三");
		assertTrue(((CheckBox) rowView(0, R.id.checkBox1)).isChecked());
		assertFalse(((CheckBox) rowView(1, R.id.checkBox1)).isChecked());
		// Tapping setup on the second row makes 张三 the default, which moves that row back to the
		// top.
		click(rowView(1, R.id.setup));
		waitRows("收货人：张三", "收货人：李四");
		assertTrue(((CheckBox) rowView(0, R.id.checkBox1)).isChecked());

		// edit the default: the fields come filled, a plain save keeps it the default
		click(rowView(0, R.id.modify));
		// Only the street is typed; name, mobile and city must come prefilled from the row being
		// edited.
		a = edit(null, null, null, "世纪大道200号", R.id.save);
		assertEquals("张三", ((EditText) a.findViewById(R.id.name)).getText().toString());
		assertEquals("上海市 浦东新区", ((EditText) a.findViewById(R.id.city)).getText().toString());
		saved(a);
		// The address column is awaited here because the names, and so waitRows, would not change
		// with the edit.
		waitFor(() -> rows(list, R.id.address).equals(Arrays.asList("地址：上海市 浦东新区世纪大道200号", "地址：北京市 海淀区中关村大街1号")));
		ShopHelp.layout(controller.get());
		assertTrue(((CheckBox) rowView(0, R.id.checkBox1)).isChecked());

		// delete after the confirm
		click(rowView(1, R.id.delete));
		Dialog dialog = latestDialog();
		assertEquals("确认要删除吗？", ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		click(dialog.findViewById(R.id.alert_dialog_queding));
		waitRows("收货人：张三");
		// The server must hold only the edited address, still as the default, after the delete.
		JSONArray left = ShopHelp.addresses(user.getID());
		assertEquals(1, left.length());
		assertEquals("世纪大道200号", left.getJSONObject(0).getString("Address"));
		assertTrue(left.getJSONObject(0).getBoolean("IsDefault"));
	}
}
