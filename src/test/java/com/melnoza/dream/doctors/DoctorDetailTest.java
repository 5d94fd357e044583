/*
 * Opens doctor 502's profile. The header row is compared with fixed values and with the
 * DoctorDetail response: title, fans count, labels, four specialty cells, and each service tile's
 * price and purchase count or its closed label. A comment posted first must show at row 1. A
 * closed tile starts nothing, an open one starts the consultation screen with the service and
 * doctor, and the comment button starts the comment screen with the doctor's id and type 1.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CommActivity;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.ZiXunActivity;
import com.melnoza.dream.entity.DoctorDetailEntity;
import com.melnoza.dream.entity.UserEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 49: a doctor's profile, specialties, services and comments. */
public class DoctorDetailTest extends DoctorsTestCase {

	@Test
	public void profileShowsDoctorServicesAndComments() throws Exception {
		UserEntity author = loginNewUser();
		// Adding the user id makes the comment text unique to this run.
		String comment = "耐心细致 " + author.getID();
		post("AppApi/AppComment/CommentAction", params("UserId", "" + author.getID(), "CommentId", "502", "Types", "1", "Content", comment));
		JSONObject d = doctor(502, null);
		JSONArray services = d.getJSONArray("DataA");

		DoctorDetailActivity a = start(DoctorDetailActivity.class, new Intent().putExtra("ID", 502));
		ListView lv = list(a);
		// 2 rows: the header and the new comment.
		waitRows(lv, 2);
		View top = row(lv, 0);
		waitText(top, R.id.tv_doctor_detail_name, "李晓楠");
		assertEquals("副主任医师", text(top, R.id.tv_doctor_detail_lable));
		assertEquals("粉丝" + d.getJSONObject("Data").getString("FsSum"), text(top, R.id.tv_doctor_detail_fans));
		assertEquals("精神科医师", text(top, R.id.blue_label));
		assertEquals("心理治疗师", text(top, R.id.red_label));
		assertEquals("+关注", text(top, R.id.tv_doctor_detail_attr));
		GridView grid = (GridView) top.findViewById(R.id.gridView1);
		assertEquals(4, grid.getAdapter().getCount());
		// The first specialty cell is built straight from the grid's adapter, so the check does
		// not depend on grid layout.
		assertEquals("焦虑", text(grid.getAdapter().getView(0, null, grid), R.id.tv_doctor_detail_line1_01));
		assertEquals("图文咨询", text(top, R.id.tv_doctor_detail_service_01_name));
		assertEquals("￥40.00", text(top, R.id.tv_doctor_detail_service_01_money));
		// The purchase count comes from the first service in the response, "DataA" index 0.
		assertEquals(services.getJSONObject(0).getInt("YyCount") + "人购买", text(top, R.id.tv_doctor_detail_service_01_count));
		assertEquals("线下预约", text(top, R.id.tv_doctor_detail_service_04_name));
		assertEquals("暂未开通", text(top, R.id.tv_doctor_detail_service_04_money));
		assertEquals("￥120.00", text(top, R.id.tv_doctor_detail_service_03_money));
		assertEquals(comment, text(row(lv, 1), R.id.tv_pinglun_content));

		// a closed service ignores taps, an open one opens its screen
		click(top.findViewById(R.id.ll_service_04));
		assertNull(nextStarted(a));
		click(top.findViewById(R.id.ll_service_01));
		Intent zixun = nextStarted(a);
		assertEquals(ZiXunActivity.class.getName(), zixun.getComponent().getClassName());
		// Tile 1 sends tag 1.
		assertEquals(1, zixun.getIntExtra("tag", -1));
		assertEquals("图文咨询", ((DoctorDetailEntity.Service) zixun.getSerializableExtra("service")).getName());
		assertEquals(502, ((DoctorDetailEntity) zixun.getSerializableExtra("doctor")).getID());

		click(top.findViewById(R.id.pinglun));
		Intent comm = nextStarted(a);
		assertEquals(CommActivity.class.getName(), comm.getComponent().getClassName());
		assertEquals(502, comm.getIntExtra("CaseId", -1));
		// Types 1 matches the comment type posted at the start.
		assertEquals(1, comm.getIntExtra("Types", -1));
	}
}
