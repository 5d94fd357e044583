/*
 * Exercises the personal-archive form (birthday, sex and marital status) on two screens.
 * JianLiDangAnActivity creates the archive, and MyZhiLiaoActivity shows and edits it. Values are
 * picked through a DatePickerDialog and two choice dialogs opened from the form rows, then
 * submitted with the button found by its label. Each saved archive is checked twice: in the
 * locally stored UserEntity read back with toRead, and in the server profile from Backend.profile.
 * The server's own validation is also driven directly through the GetArchives endpoint.
 */
package com.melnoza.dream.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.JianLiDangAnActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.MyZhiLiaoActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the personal archive, from JianLiDangAnActivity and from MyZhiLiaoActivity. */
public class ArchiveTest extends AppTestCase {

	/**
	 * Reads the birthday, sex and marital fields after the dialogs have filled them.
	 */
	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Picks the birthday in the date picker and the sex and marital status in their dialogs. */
	private static void fillForm(Activity a, int year, int month0, int day, int sexChoice, int marriedChoice) {
		click(a.findViewById(R.id.ll_birthday));
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// month0 is zero-based as DatePicker expects, so the field shows it plus one: 1990, 2, 5
		// becomes 1990-3-5.
		picker.getDatePicker().updateDate(year, month0, day);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		click(a.findViewById(R.id.ll_sex));
		Dialog sex = latestDialog();
		click(sex.findViewById(sexChoice));
		// The sex dialog must have dismissed itself after the choice, before the marital row is
		// opened.
		assertFalse(sex.isShowing());
		click(a.findViewById(R.id.ll_isHun));
		// latestDialog is fetched again here, so it returns the marital dialog just opened, not
		// the sex dialog.
		click(latestDialog().findViewById(marriedChoice));
	}

	/**
	 * The three values are joined into one string so a single assertion shows all of them on
	 * failure. The first comparison is against local storage, the second against the server's
	 * profile JSON.
	 */
	private static void assertArchive(String birthday, String sex, String married) throws Exception {
		UserEntity saved = UserEntity.toRead();
		assertEquals(birthday + sex + married, saved.getBirthday() + saved.getSex() + saved.getIsMarried());
		JSONObject data = Backend.profile(saved);
		assertEquals(birthday + sex + married, data.getString("Birthday") + data.getString("Sex") + data.getString("IsMarried"));
	}

	@Test
	public void jianLiDangAnSavesTheArchive() throws Exception {
		loginNewUser();
		JianLiDangAnActivity a = start(JianLiDangAnActivity.class);
		// The second option is picked in both dialogs; the field checks below show which sex and
		// marital values it gives.
		fillForm(a, 1990, 2, 5, R.id.dialog_image_tv_1, R.id.dialog_image_tv_1);
		assertEquals("1990-3-5", text(a, R.id.birthday));
		assertEquals("女", text(a, R.id.sex));
		assertEquals("已婚", text(a, R.id.isHun));
		click(findText(a.getWindow().getDecorView(), "提交"));
		waitForToast("档案建立成功");
		assertTrue(a.isFinishing());
		assertArchive("1990-3-5", "女", "已婚");
	}

	@Test
	public void archiveFormChecksEachFieldThenTheLogin() throws Exception {
		// No user is logged in here, so once all three checks pass, submitting must open
		// LoginActivity instead of sending.
		JianLiDangAnActivity a = start(JianLiDangAnActivity.class);
		click(findText(a.getWindow().getDecorView(), "提交"));
		assertEquals("生日不能为空", ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.ll_birthday));
		// Accepting the picker without moving it still fills a birthday, which is enough to pass
		// the first check.
		click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		click(findText(a.getWindow().getDecorView(), "提交"));
		assertEquals("性别不能为空", ShadowToast.getTextOfLatestToast());
		// Here the value fields themselves are clicked instead of the ll_ rows, so they must open
		// the same dialogs.
		click(a.findViewById(R.id.sex));
		click(latestDialog().findViewById(R.id.dialog_image_tv_0));
		click(findText(a.getWindow().getDecorView(), "提交"));
		assertEquals("请选择是否已婚", ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.isHun));
		click(latestDialog().findViewById(R.id.dialog_image_tv_0));
		click(findText(a.getWindow().getDecorView(), "提交"));
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// The server keeps to the same rules.
		UserEntity user = loginNewUser();
		String id = "" + user.getID();
		// Rows hold birthday, sex, marital status and the expected server message. 1990-13-1 has
		// its month out of range, and the last row uses a marital value the form never offers.
		String[][] bad = { { "", "男", "未婚", "生日不能为空" }, { "1990-13-1", "男", "未婚", "生日格式有误" }, { "1990-1-1", "", "未婚", "性别不能为空" },
				{ "1990-1-1", "男", "离异", "请选择是否已婚" } };
		for (String[] b : bad) {
			JSONObject r = post("AppApi/XlTest/GetArchives", params("userId", id, "Birthday", b[0], "Sex", b[1], "IsMarried", b[2]));
			// Status and Msg are joined so each row checks both the refusal and its message in one
			// assertion.
			assertEquals("n" + b[3], r.getString("Status") + r.getString("Msg"));
		}
	}

	@Test
	public void myZhiLiaoShowsAndEditsTheArchive() throws Exception {
		UserEntity user = loginNewUser();
		// The archive is written on the server first; relogin then copies it into Common.currUser
		// and local storage, so MyZhiLiaoActivity has values to show.
		post("AppApi/XlTest/GetArchives", params("userId", "" + user.getID(), "Birthday", "1985-12-30", "Sex", "男", "IsMarried", "未婚"));
		Center.relogin();
		MyZhiLiaoActivity a = start(MyZhiLiaoActivity.class);
		assertEquals("1985-12-30", text(a, R.id.birthday));
		assertEquals("男", text(a, R.id.sex));
		assertEquals("未婚", text(a, R.id.isHun));

		// 1986, 0, 9 is 9 January. The first option changes the sex and the second changes the
		// marital status, so all three shown values change.
		fillForm(a, 1986, 0, 9, R.id.dialog_image_tv_0, R.id.dialog_image_tv_1);
		click(findText(a.getWindow().getDecorView(), "保存"));
		waitForToast("档案建立成功");
		assertTrue(a.isFinishing());
		// Common.currUser must hold the new birthday in memory too, separately from what
		// assertArchive reads from storage.
		assertEquals("1986-1-9", Common.currUser.getBirthday());
		assertArchive("1986-1-9", "男", "已婚");
	}
}
