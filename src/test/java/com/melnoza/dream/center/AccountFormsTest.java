/*
 * Drives the change-password and feedback screens under Robolectric and checks the server's state
 * afterwards. Each test fills EditText fields, clicks a button found by its label text and reads
 * the resulting toast. It then checks the server through Backend.login or by posting to the
 * endpoint directly. Every test starts with loginNewUser from AppTestCase and works with the
 * UserEntity it returns. The last test clears the active network through the ConnectivityManager
 * shadow to reach each form's no-network branch.
 */
package com.melnoza.dream.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.FeedbackActivity;
import com.melnoza.dream.activity.ModifyPwdActivity;
import com.melnoza.dream.activity.SetupActivity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.MD5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 16: modify password and feedback; the forms' offline branch. */
public class AccountFormsTest extends AppTestCase {

	/**
	 * The cast throws ClassCastException if the view with that id is not an EditText.
	 */
	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Each call overwrites all three fields, so a second call on the same activity keeps no text
	 * from the first. The confirm button is found by its label in the decor view, not by id.
	 */
	private static void modify(ModifyPwdActivity a, String curr, String neu, String again) {
		fill(a, R.id.et_modify_pwd_currpwd, curr);
		fill(a, R.id.et_modify_pwd_newpwd, neu);
		fill(a, R.id.et_modify_pwd_againpwd, again);
		click(findText(a.getWindow().getDecorView(), "确认修改"));
	}

	@Test
	public void passwordChangesOnlyWithTheRightCurrentOne() throws Exception {
		UserEntity user = loginNewUser();
		String name = user.getLoginName();
		String old = user.getLoginPwd();
		ModifyPwdActivity a = start(ModifyPwdActivity.class);
		// A wrong current password is sent first; the screen must stay open and the server must
		// refuse the new password at login.
		modify(a, old + "x", "newpw1", "newpw1");
		waitForToast("原密码错误");
		assertFalse(a.isFinishing());
		// A refused login with the new password shows the failed attempt left the server
		// unchanged.
		assertEquals("n", Backend.login(name, "newpw1").getString("Status"));

		modify(a, old, "newpw1", "newpw1");
		waitForToast("修改成功,请重新登陆");
		assertTrue(a.isFinishing());
		assertEquals("y", Backend.login(name, "newpw1").getString("Status"));
		// The old password must now fail, so the change replaced the credential.
		assertEquals("n", Backend.login(name, old).getString("Status"));
	}

	@Test
	public void passwordFormChecksBeforeSending() throws Exception {
		UserEntity user = loginNewUser();
		String old = user.getLoginPwd();
		ModifyPwdActivity a = start(ModifyPwdActivity.class);
		// Each row holds the current, new and repeat passwords and the expected toast. Each row
		// passes every earlier check and fails only the one under test. For example, the fourth
		// row repeats old three times, which clears the empty-field checks and hits the
		// same-as-current rule.
		String[][] cases = { { "", "n1", "n1", "请输入您的当前密码" }, { old, "", "n1", "请输入您的新密码" }, { old, "n1", "", "请再次输入新密码" },
				{ old, old, old, "新密码不能与当前密码一致" }, { old, "n1", "n2", "新密码两次不一致" } };
		for (String[] c : cases) {
			modify(a, c[0], c[1], c[2]);
			// The toast is read right after the click with no waiting, so this passes only if the
			// toast is raised during the click itself.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Gives any request a row may have sent time to finish before checking that the screen is
		// open and the old password still works.
		idleFor(500);
		assertFalse(a.isFinishing());
		assertEquals("y", Backend.login(user.getLoginName(), old).getString("Status"));
		// The server checks the new password too: it must be an MD5.
		assertEquals("n", post("AppApi/UserCenter/ModifyPwd",
				params("UserId", "" + user.getID(), "OldPwd", MD5.getMD5(old), "NewPwd", "")).getString("Status"));
	}

	@Test
	public void feedbackIsSentAndTheScreenCloses() throws Exception {
		loginNewUser();
		FeedbackActivity a = start(FeedbackActivity.class);
		fill(a, R.id.et_feedback_content, "睡眠音乐很好听");
		fill(a, R.id.et_feedback_email, "me@example.com");
		click(findText(a.getWindow().getDecorView(), "提交"));
		waitForToast("感谢您的反馈");
		assertTrue(a.isFinishing());
		// An empty content field shows the form is cleared after a successful send, not only
		// closed.
		assertEquals("", ((EditText) a.findViewById(R.id.et_feedback_content)).getText().toString());
	}

	@Test
	public void feedbackChecksContentAndEmailOnScreenAndOnTheServer() throws Exception {
		UserEntity user = loginNewUser();
		FeedbackActivity a = start(FeedbackActivity.class);
		// Rows hold content, email and the expected toast. Each row fills the fields checked
		// before the failing one, so only one rule fails per row.
		String[][] cases = { { "", "me@example.com", "请填写您的反馈内容" }, { "好", "", "请填写邮箱地址" }, { "好", "me.example.com", "请填写正确的邮箱地址" } };
		for (String[] c : cases) {
			fill(a, R.id.et_feedback_content, c[0]);
			fill(a, R.id.et_feedback_email, c[1]);
			click(findText(a.getWindow().getDecorView(), "提交"));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		idleFor(500);
		assertFalse(a.isFinishing());
		String id = "" + user.getID();
		// The endpoint returns the same message the screen shows for a malformed address, so that
		// rule holds on both sides.
		assertEquals("请填写正确的邮箱地址", post("AppApi/UserCenter/FeedBack", params("UserId", id, "email", "x", "contents", "好")).getString("Msg"));
		assertEquals("n", post("AppApi/UserCenter/FeedBack", params("UserId", id, "email", "me@example.com", "contents", "")).getString("Status"));
		// An id of -5 must be refused even with valid content and email.
		assertEquals("n", post("AppApi/UserCenter/FeedBack", params("UserId", "-5", "email", "me@example.com", "contents", "好")).getString("Status"));
	}

	@Test
	public void offlineFormsSayTheNetworkIsDown() throws Exception {
		UserEntity user = loginNewUser();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active NetworkInfo, ConnectivityManager reports no network for every screen
		// started later in this test.
		shadowOf(cm).setActiveNetworkInfo(null);
		ModifyPwdActivity p = start(ModifyPwdActivity.class);
		modify(p, user.getLoginPwd(), "newpw2", "newpw2");
		waitForToast("当前网络不可用");
		assertFalse(p.isFinishing());
		FeedbackActivity f = start(FeedbackActivity.class);
		fill(f, R.id.et_feedback_content, "好");
		fill(f, R.id.et_feedback_email, "me@example.com");
		// Clears the toast record so waitForToast can only match a toast from the feedback click,
		// not the one left by the password form.
		ShadowToast.reset();
		click(findText(f.getWindow().getDecorView(), "提交"));
		waitForToast("当前网络不可用");
		assertFalse(f.isFinishing());
		SetupActivity s = start(SetupActivity.class);
		ShadowToast.reset();
		click(s.findViewById(R.id.rl_about_update));
		waitForToast("当前网络不可用");
		// The old password still works, so the offline change request never reached the server.
		assertEquals("y", Backend.login(user.getLoginName(), user.getLoginPwd()).getString("Status"));
	}
}
