/*
 * Drives the account screens under Robolectric against the live backend: registering with a
 * text-message code, password login, the third-party login buttons and the forgotten-password
 * flow. It also posts directly to check the server's own account rules. Screens are reached as a
 * user reaches them, by tapping clickable views found by label and starting whatever intent the
 * previous screen started. The code a screen sends is read from its getcode field by reflection.
 * Outcomes are checked on screen, through toasts, animations and finishing, and on the server,
 * through the Status of a Backend.login reply.
 */
package com.melnoza.dream.account;

import static com.melnoza.dream.Backend.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.BackPwdActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.RegisteActivity;
import com.melnoza.dream.activity.ResetPwdActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.MD5;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4–7: register, log in, third-party login, forgotten password; and the backend's account rules. */
public class AccountTest extends AppTestCase {

	/**
	 * Sets the text of the EditText with that id and returns it so the test can keep a handle; any
	 * other view type fails the cast.
	 */
	private static EditText type(Activity a, int id, String text) {
		EditText et = (EditText) a.findViewById(id);
		et.setText(text);
		return et;
	}

	/** The code the screen generated and "sent by SMS", read as the user would read the message. */
	private static String smsCode(Activity a) throws Exception {
		// getDeclaredField searches only the activity's own class, so the screen itself must
		// declare getcode.
		Field f = a.getClass().getDeclaredField("getcode");
		f.setAccessible(true);
		return (String) f.get(a);
	}

	/** The tappable view labelled text (the title bar may carry the same words). */
	private static View button(Activity a, String text) {
		// Searches the whole window from the decor view, depth first, and the first match wins.
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		// Requiring isClickable skips a title-bar label that carries the same words as the button.
		if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the main looper until the activity has called finish, and fails after waitFor's 15 s
	 * limit.
	 */
	private static void waitFinished(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/**
	 * Creates a fresh account directly on the server with the MD5 of pwd, as the app sends it,
	 * without using the screens. The reply is not checked.
	 */
	private static String registerOnServer(String pwd) throws Exception {
		String mobile = newMobile();
		post("AppApi/User/Register", params("loginName", mobile, "loginPwd", MD5.getMD5(pwd)));
		return mobile;
	}

	@Test
	public void registerWithSmsCodeThenLoginIsPrefilled() throws Exception {
		// The controller is kept so the login screen can later be paused and resumed to see what
		// it fills in.
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = lc.get();
		click(button(login, "注册账号"));
		RegisteActivity reg = start(RegisteActivity.class, nextStarted(login));
		View registe = button(reg, "注册");
		String mobile = newMobile();

		// Five digits are no mobile number, so both the code button and the register button refuse
		// it locally with the same toast. The reset in between makes the second check see a new
		// toast.
		type(reg, R.id.et_activity_registe_username, "12345");
		click(reg.findViewById(R.id.code_button));
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(registe);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.et_activity_registe_username, mobile);
		click(reg.findViewById(R.id.code_button));
		// After a valid number the screen holds a six-digit code, and the button shows a countdown
		// that reads 59 s right after the tap.
		String code = smsCode(reg);
		assertEquals(6, code.length());
		assertEquals("59秒后重新获取", ((TextView) reg.findViewById(R.id.code_button)).getText().toString());
		type(reg, R.id.et_activity_registe_password, "secret1");
		// Types a wrong code that is sure to differ from the real one. The login check afterwards
		// proves no account was created.
		type(reg, R.id.et_activity_registe_code, code.equals("000000") ? "111111" : "000000");
		click(registe);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("n", login(mobile, "secret1").getString("Status"));

		// the code holds only for the number it was sent to
		type(reg, R.id.et_activity_registe_username, newMobile());
		type(reg, R.id.et_activity_registe_code, code);
		ShadowToast.reset();
		click(registe);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// Restores the number the code was sent to before the real attempt.
		type(reg, R.id.et_activity_registe_username, mobile);

		type(reg, R.id.et_activity_registe_code, code);
		click(registe);
		// Success shows a toast and closes the register screen, and only then does the server
		// accept the password.
		waitForToast("注册成功");
		waitFinished(reg);
		assertEquals("y", login(mobile, "secret1").getString("Status"));

		// After pause and resume, the login fields show the new number and password, while the
		// saved user is still not logged in.
		lc.pause().resume();
		assertEquals(mobile, ((EditText) login.findViewById(R.id.et_activity_login_username)).getText().toString());
		assertEquals("secret1", ((EditText) login.findViewById(R.id.et_activity_login_password)).getText().toString());
		assertFalse(UserEntity.toRead().isLogin());

		// the same mobile again: the server refuses it and the screen shows why
		RegisteActivity again = start(RegisteActivity.class);
		// A second register screen for the same number passes the local code check, so the refusal
		// toast comes from the server. The screen stays open and the first password keeps working.
		type(again, R.id.et_activity_registe_username, mobile);
		click(again.findViewById(R.id.code_button));
		type(again, R.id.et_activity_registe_password, "other22");
		type(again, R.id.et_activity_registe_code, smsCode(again));
		click(button(again, "注册"));
		waitForToast("该手机号已注册");
		assertFalse(again.isFinishing());
		assertEquals("y", login(mobile, "secret1").getString("Status"));
		assertEquals("n", login(mobile, "other22").getString("Status"));
	}

	@Test
	public void loginWithNameAndPassword() throws Exception {
		// The account exists on the server before the screen opens, and both fields start empty.
		String mobile = registerOnServer("right1");
		LoginActivity login = start(LoginActivity.class);
		View button = button(login, "登录");
		EditText name = type(login, R.id.et_activity_login_username, "");
		EditText pwd = type(login, R.id.et_activity_login_password, "");
		View progress = login.findViewById(R.id.common_progressbar);

		// An empty name starts one animation on the name field only. A name without a password
		// starts one on the password field. Neither attempt reaches the server: the progress bar
		// stays gone and no toast appears.
		click(button);
		assertEquals(1, shadowOf(name).getAnimations().size());
		assertTrue(shadowOf(pwd).getAnimations().isEmpty());
		name.setText(mobile);
		click(button);
		assertEquals(1, shadowOf(pwd).getAnimations().size());
		assertEquals(View.GONE, progress.getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());

		// A wrong password comes back from the server as a toast. The screen stays open and no
		// current user is set.
		pwd.setText("wrong1");
		click(button);
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertNull(Common.currUser);

		pwd.setText("right1");
		click(button);
		// A right password finishes the screen and sets Common.currUser. The copy read back with
		// UserEntity.toRead keeps the name, the plain password and the same ID.
		waitFinished(login);
		assertTrue(Common.currUser.isLogin());
		assertEquals(mobile, Common.currUser.getMobile());
		UserEntity saved = UserEntity.toRead();
		assertTrue(saved.isLogin());
		assertEquals(mobile, saved.getLoginName());
		assertEquals("right1", saved.getLoginPwd());
		assertEquals(Common.currUser.getID(), saved.getID());
	}

	@Test
	public void thirdPartyLoginEndsSignedOut() {
		LoginActivity login = start(LoginActivity.class);
		View root = login.getWindow().getDecorView();
		// Third-party buttons are found by their tags. Tags 0 and 1 start nothing, show no toast
		// and save no user.
		click(root.findViewWithTag("0"));
		click(root.findViewWithTag("1"));
		assertNull(nextStarted(login));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(Common.currUser);
		assertNull(UserEntity.toRead());

		// Tag 2 shows the toast about the client app being missing or too old, and still starts
		// nothing.
		click(root.findViewWithTag("2"));
		assertEquals("目前您的微信版本过低或未安装微信，需要安装微信才能使用", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(login));
		assertNull(Common.currUser);
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		// The account is made with old111 so the test can later prove the old password stops
		// working.
		String mobile = registerOnServer("old111");
		LoginActivity login = start(LoginActivity.class);
		click(button(login, "忘记密码"));
		BackPwdActivity back = start(BackPwdActivity.class, nextStarted(login));
		View submit = button(back, "下一步");

		// an unknown mobile: the server says so
		type(back, R.id.et_mobile_authentication_mobile, newMobile());
		// An unregistered number with its own correct code passes the local check, so the refusal
		// comes from the server and no next screen starts.
		click(back.findViewById(R.id.but_mobile_authentication));
		type(back, R.id.et_mobile_authentication_code, smsCode(back));
		click(submit);
		waitForToast("该手机号未注册");
		assertNull(nextStarted(back));

		type(back, R.id.et_mobile_authentication_mobile, mobile);
		click(back.findViewById(R.id.but_mobile_authentication));
		// Prefixing x makes the code wrong, and the screen rejects it with a toast.
		type(back, R.id.et_mobile_authentication_code, "x" + smsCode(back));
		click(submit);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// nor does the code open the reset of another registered number
		type(back, R.id.et_mobile_authentication_mobile, registerOnServer("other1"));
		// The code just sent to the first number is typed for a different registered number and
		// refused, which shows a code is tied to its number.
		type(back, R.id.et_mobile_authentication_code, smsCode(back));
		ShadowToast.reset();
		click(submit);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// With the original number back and its code still in the field, the screen finishes and
		// starts ResetPwdActivity with the number in the mobile extra.
		type(back, R.id.et_mobile_authentication_mobile, mobile);
		click(submit);
		waitFinished(back);
		Intent next = nextStarted(back);
		assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mobile, next.getStringExtra("mobile"));

		ResetPwdActivity reset = start(ResetPwdActivity.class, next);
		// Reached from this flow, the reset screen hides the current-password field.
		assertEquals(View.GONE, reset.findViewById(R.id.et_modify_pwd_currpwd).getVisibility());
		View ok = button(reset, "确定");
		type(reset, R.id.et_modify_pwd_newpwd, "new222");
		type(reset, R.id.et_modify_pwd_againpwd, "new333");
		// Mismatched new passwords are refused locally, and the old password still logs in on the
		// server.
		click(ok);
		assertEquals("新密码两次不一致", ShadowToast.getTextOfLatestToast());
		assertEquals("y", login(mobile, "old111").getString("Status"));

		type(reset, R.id.et_modify_pwd_againpwd, "new222");
		// Matching passwords change the server's password: the new one logs in and the old one no
		// longer does.
		click(ok);
		waitForToast("密码修改成功");
		waitFinished(reset);
		assertEquals("y", login(mobile, "new222").getString("Status"));
		assertEquals("n", login(mobile, "old111").getString("Status"));
	}

	@Test
	public void serverAccountRules() throws Exception {
		// These checks post to the server directly, with no screens involved.
		String mobile = registerOnServer("pw1234");
		// a password that is no MD5 is refused
		assertEquals("n", post("AppApi/User/Register", params("loginName", newMobile(), "loginPwd", "plain")).getString("Status"));
		// the password's MD5 matches in either case; an unknown name is refused
		assertEquals("y", post("AppApi/User/Login",
				params("loginName", mobile, "loginPwd", MD5.getMD5("pw1234").toUpperCase(), "isDevice", "1")).getString("Status"));
		assertEquals("n", login(newMobile(), "pw1234").getString("Status"));
		// forgotten password: only a registered mobile, only a real password hash
		assertEquals("n", post("AppApi/User/FindPassword", params("mobile", newMobile(), "password", MD5.getMD5("x")))
				.getString("Status"));
		// The failed reset attempts leave the original password working, as the next login shows.
		assertEquals("n", post("AppApi/User/FindPassword", params("mobile", mobile, "password", "")).getString("Status"));
		assertEquals("y", login(mobile, "pw1234").getString("Status"));
		// no binding, no third-party login
		JSONObject oauth = post("AppApi/User/OauthLogin", params("oauthKey", "qq", "openId", "nobody" + mobile, "isDevice", "Android"));
		// A refusal for an unbound third-party id still carries a non-empty Msg.
		assertEquals("n", oauth.getString("Status"));
		assertFalse(oauth.getString("Msg").isEmpty());
	}
}
