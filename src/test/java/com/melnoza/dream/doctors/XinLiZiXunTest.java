/*
 * Follows the doctor categories from the category grid to a category's doctor list and on to one
 * doctor's detail screen, checking each screen against the backend. Each step's intent is caught
 * with nextStarted and then started by hand, so every screen receives exactly what the one before
 * sent.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.XinLiZiXunActivity;
import com.melnoza.dream.activity.XinLiZiXunListActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** Doctor categories: the grid, a category's doctors, a doctor's profile. */
public class XinLiZiXunTest extends DoctorsTestCase {

	@Test
	public void categoryListsItsDoctors() throws Exception {
		XinLiZiXunActivity a = start(XinLiZiXunActivity.class);
		final GridView grid = (GridView) a.findViewById(R.id.gridView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null;
			}
		});
		// The grid has four categories. Cell 1 is 情绪焦虑, and clicking it sends ID 22 to the list
		// screen.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("情绪焦虑", text(grid.getAdapter().getView(1, null, grid), R.id.textView1));
		// performItemClick takes the view, position and id, so position 1 picks the second cell.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent next = nextStarted(a);
		assertEquals(XinLiZiXunListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(22, next.getIntExtra("ID", -1));

		XinLiZiXunListActivity b = start(XinLiZiXunListActivity.class, next);
		assertEquals("情绪焦虑", text(b.getWindow().getDecorView(), R.id.dock_center_tv));
		ListView lv = list(b);
		waitRows(lv, 2);
		// The list shows as many rows as the server's PageRows for category 22. With pageSize 1,
		// PageTotal must equal PageRows, e.g. 3 doctors make 3 pages, and page 2 holds one doctor.
		assertEquals(post("AppApi/Doctor/DoctorList", params("ID", "22")).getInt("PageRows"), lv.getAdapter().getCount());
		JSONObject page2 = post("AppApi/Doctor/DoctorList", params("ID", "22", "pageIndex", "2", "pageSize", "1"));
		assertEquals(page2.getInt("PageRows"), page2.getInt("PageTotal"));
		assertEquals(1, page2.getJSONArray("Data").length());
		assertEquals("李晓楠", text(row(lv, 0), R.id.tv_activity_xinlizixun_name));
		assertEquals("副主任医师", text(row(lv, 0), R.id.tv_activity_xinlizixun_zhiwei));
		// The second row's name is kept so the detail screen opened by tapping that row can be
		// checked against it.
		String second = text(row(lv, 1), R.id.tv_activity_xinlizixun_name);
		lv.performItemClick(row(lv, 1), 1, 1);
		Intent detail = nextStarted(b);
		assertEquals(DoctorDetailActivity.class.getName(), detail.getComponent().getClassName());

		DoctorDetailActivity c = start(DoctorDetailActivity.class, detail);
		waitRows(list(c), 1);
		waitText(row(list(c), 0), R.id.tv_doctor_detail_name, second);
	}
}
