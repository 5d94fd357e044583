/*
 * Checks the app's start paths against the backend: the splash screen's re-login of a saved user
 * and where it leads, the start-up data and update prompt on the main screen, and the bottom dock
 * with the double Back exit. The first test alters saved user data so the re-login can be seen:
 * first a Point the server overwrites, then a password it refuses. The update test lowers the
 * shared Common.versionCode so the server offers an update, and restores it in finally.
 */
package com.melnoza.dream.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.GuideActivity;
import com.melnoza.dream.activity.MainActivity;
import com.melnoza.dream.activity.WelcomeActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1-3: a later start, the silent re-login, the start-up data and update prompt, the dock and Back. */
public class StartTest extends AppTestCase {

	@Test
	public void laterStartGoesToMainAndLogsTheSavedUserInAgain() throws Exception {
		UserEntity user = loginNewUser();
		// The server's point is kept and the saved copy set to 999, so the wait below passes only
		// once the saved user is replaced with the server's data.
		final String serverPoint = user.getPoint();
		user.setPoint("999");
		UserEntity.saveToLocal(user);
		Common.currUser = null;

		// the first start of this version: the guide, and the saved user logged in again from the server
		WelcomeActivity splash = start(WelcomeActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return serverPoint.equals(UserEntity.toRead().getPoint());
			}
		});
		assertTrue(UserEntity.toRead().isLogin());
		assertEquals(user.getID(), Common.currUser.getID());
		// The pause lets the splash screen move on before the next screen is read. On this first
		// start that screen is the guide.
		idleFor(2000);
		assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// the next start goes straight to the main screen; a saved password the server refuses: the user stays saved,
		// logged out
		user.setLoginPwd("wrong");
		UserEntity.saveToLocal(user);
		splash = start(WelcomeActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The refused login clears isLogin but keeps the saved login name.
				return !UserEntity.toRead().isLogin();
			}
		});
		assertEquals(user.getLoginName(), UserEntity.toRead().getLoginName());
		idleFor(2000);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void startUpDataAndUpdatePrompt() throws Exception {
		MainActivity main = Tabs.openMain();
		assertEquals("客服电话：" + post("AppApi/UserCenter/GetServerTel", null).getString("Data"),
				Screen.startingWith(main, "客服电话："));
		JSONObject share = post("AppApi/UserCenter/GetShare", null);
		assertEquals(share.getString("Data"), Common.ShareURL);
		assertEquals(share.getString("DataA"), Common.ShareText);
		// No dialog appears while the app's version matches the server's.
		assertNull("same version as the server's: no prompt", latestDialog());

		String version = Common.versionCode;
		// Version 0 is below the server's, so opening the main screen again shows the update
		// dialog.
		Common.versionCode = "0";
		try {
			JSONObject update = post("AppApi/UserCenter/CheckUpdate", params("version", "0", "types", "Android"));
			Tabs.openMain();
			final Dialog dialog = latestDialog();
			assertTrue(dialog.isShowing());
			TextView content = (TextView) dialog.findViewById(R.id.dialog_textview_content);
			// The dialog shows the server's DataA with each # turned into a line break, e.g. a#b
			// shows as two lines.
			assertEquals(update.getString("DataA").replace("#", "\n"), content.getText().toString());
			assertEquals("更新", ((TextView) dialog.findViewById(R.id.dialog_textview_title)).getText().toString());

			// the download is no package signed like this app: refused and deleted
			click(dialog.findViewById(R.id.dialog_textview_enter));
			// The progress bar appears as soon as the download starts, before the refusal toast.
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.numberProgressBar).getVisibility());
			waitForToast("更新包无效");
			assertFalse(new File(Common.DIR_CACHE, "temp.apk").exists());
			assertFalse(dialog.isShowing());
		} finally {
			// Restored even when an assertion fails, so later tests see the real version.
			Common.versionCode = version;
		}
	}

	@Test
	public void dockShowsEachTabAndBackTwiceExits() {
		MainActivity main = Tabs.openMain();
		// titles and radios are indexed by tab number minus one, and the tabs are visited out of
		// order, 3, 5, 2, 4, 1.
		String[] titles = { "美梦在线", "催眠音乐", "商城", "学堂", "社区" };
		int[] radios = { R.id.dock_main_iv_1, R.id.dock_main_iv_2, R.id.dock_main_iv_3, R.id.dock_main_iv_4, R.id.dock_main_iv_5 };
		for (int tag : new int[] { 3, 5, 2, 4, 1 }) {
			// The click goes to the radio button's parent, the dock cell.
			click((View) main.findViewById(radios[tag - 1]).getParent());
			assertEquals(tag - 1, main.viewPager.getCurrentItem());
			assertEquals(titles[tag - 1], Screen.title(main));
			for (int i = 0; i < radios.length; i++) {
				// Exactly one radio is checked: the clicked tab's.
				assertEquals(i == tag - 1, ((RadioButton) main.findViewById(radios[i])).isChecked());
			}
		}
		// The first Back only toasts, and the second finishes the activity.
		main.onBackPressed();
		waitForToast("再按一次退出程序");
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
