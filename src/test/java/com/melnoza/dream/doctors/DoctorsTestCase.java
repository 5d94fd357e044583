package com.melnoza.dream.doctors;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers shared by the doctors tests. */
abstract class DoctorsTestCase extends AppTestCase {

	static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.pull_list_view_0)).getRefreshableView();
	}

	static ListView list(Activity a) {
		return list(a.getWindow().getDecorView());
	}

	/** Waits until the list shows at least n rows, laid out. */
	static void waitRows(final ListView lv, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(20);
				return lv.getAdapter() != null && lv.getAdapter().getCount() >= n && lv.getChildCount() > 0;
			}
		});
	}

	/** The row at position, as the list's adapter binds it (the laid-out child when on screen). */
	static View row(ListView lv, int position) {
		int i = position - lv.getFirstVisiblePosition();
		if (i >= 0 && i < lv.getChildCount()) {
			return lv.getChildAt(i);
		}
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void waitText(final View root, final int id, final String expected) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(root, id));
			}
		});
	}

	/**
	 * Fills step 1 of a booking one field at a time, each missing one refused with its toast; the date comes from the
	 * picker a tap on the time field opens (month 0-based). Taps 下一步 and returns the intent of the next step.
	 */
	static Intent stepOne(Activity one, String name, String phone, int year, int month, int day) {
		View next = findText(one.getWindow().getDecorView(), "下一步");
		click(next);
		waitForToast("请输入您的姓名");
		type(one, R.id.name, name);
		click(next);
		waitForToast("请输入您的手机号");
		type(one, R.id.phone, phone);
		click(next);
		waitForToast("请输入您的预约时间");
		click(one.findViewById(R.id.time));
		DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) one.getFragmentManager().findFragmentByTag("1")).getDialog();
		dialog.updateDate(year, month, day);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		click(next);
		return nextStarted(one);
	}

	static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** The intent the doctor's service tile (1 to 4) sends. */
	static Intent serviceIntent(int doctorId, int tile) {
		DoctorDetailActivity a = start(DoctorDetailActivity.class, new Intent().putExtra("ID", doctorId));
		ListView lv = list(a);
		waitRows(lv, 1);
		final View top = row(lv, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(top, R.id.tv_doctor_detail_name).length() > 0;
			}
		});
		int[] tiles = { R.id.ll_service_01, R.id.ll_service_02, R.id.ll_service_03, R.id.ll_service_04 };
		click(top.findViewById(tiles[tile - 1]));
		return nextStarted(a);
	}

	static JSONObject doctor(int id, UserEntity user) throws Exception {
		return user == null ? post("AppApi/Doctor/DoctorDetail", params("ID", "" + id))
				: post("AppApi/Doctor/DoctorDetail", params("ID", "" + id, "userId", "" + user.getID()));
	}

	/** The user's service orders of one kind (types 1 online and phone, 2 offline), newest first. */
	static JSONArray myServer(UserEntity user, int types) throws Exception {
		return post("AppApi/UserCenter/GetMyServer", params("userId", "" + user.getID(), "types", "" + types, "pageIndex", "1",
				"pageSize", "50")).getJSONArray("Data");
	}
}
