/*
 * Tests the settings screen end to end against the server: avatar from gallery and camera,
 * third-party binding and unbinding, cache clearing, update check and download, and the
 * service-phone and password rows. Screens started for a result are read from ShadowActivity and
 * answered with receiveResult. TestMediaStore is registered as the media content provider so
 * picked and captured image URIs resolve to files. Tests that change static fields on Common
 * restore them in finally blocks, since those fields are shared with later tests. Server rules are
 * also checked by posting to the endpoints directly.
 */
package com.melnoza.dream.center;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.TestMediaStore;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.ModifyPwdActivity;
import com.melnoza.dream.activity.SetupActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 12 to 15: the settings screen (avatar, bindings, cache, update, service call). */
public class SetupTest extends AppTestCase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void galleryPictureBecomesTheAvatar() throws Exception {
		UserEntity user = loginNewUser();
		String before = user.getHeadPic();
		// The gallery image copies a drawable from the app sources, so its bytes can be compared
		// with what the server later serves.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_head.png"));
		File picked = new File(Common.DIR_IMAGES, "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(png);
		out.close();
		// Registers TestMediaStore under the media authority so the content URI below can be
		// resolved.
		Robolectric.setupContentProvider(TestMediaStore.class, "media");

		final SetupActivity a = start(SetupActivity.class);
		click(a.findViewById(R.id.rl_setup_modify_face));
		click(latestDialog().findViewById(R.id.dialog_image_tv_1));
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The gallery pick uses request code 10; the camera test below expects 20.
		assertEquals(10, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		ImageLoader.getInstance().pause();
		try {
			// The encoded absolute path travels as the path query parameter next to media id 7,
			// and the file must already exist there.
			Uri uri = Uri.parse("content://media/external/images/media/7?path=" + Uri.encode(picked.getAbsolutePath()));
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
			waitForToast("上传成功");
			String head = Common.currUser.getHeadPic();
			// The new head picture must be a server path starting with / and differ from the one
			// before the upload.
			assertTrue(head, head.startsWith("/") && !head.equals(before));
			String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) a.findViewById(R.id.iv_headimg));
			assertTrue(loading, loading.startsWith(Common.HOST + head + "_"));
			assertEquals(head, UserEntity.toRead().getHeadPic());
			assertEquals(head, Backend.profile(user).getString("HeadPic"));
			// Downloads HOST plus the new path and compares the bytes with the source PNG, so the
			// server must have stored the file unchanged.
			InputStream in = new URL(Common.HOST + head).openStream();
			ByteArrayOutputStream served = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				served.write(buf, 0, n);
			}
			in.close();
			assertArrayEquals(png, served.toByteArray());
		} finally {
			ImageLoader.getInstance().resume();
		}
	}

	@Test
	public void cameraPictureIsUploadedAndACancelledShotIsNot() throws Exception {
		UserEntity user = loginNewUser();
		String before = user.getHeadPic();
		Robolectric.setupContentProvider(TestMediaStore.class, "media");
		SetupActivity a = start(SetupActivity.class);
		click(a.findViewById(R.id.rl_setup_modify_face));
		click(latestDialog().findViewById(R.id.dialog_image_tv_0));
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(20, shot.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The test writes a PNG to the path query parameter of the EXTRA_OUTPUT URI, acting as the
		// camera.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get("src/main/res/drawable/back.png"), Paths.get(output.getQueryParameter("path")),
				StandardCopyOption.REPLACE_EXISTING);
		// A cancelled result with null data must not upload. Idling half a second gives any wrong
		// upload time to finish before the profile is compared.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		idleFor(500);
		assertEquals(before, Backend.profile(user).getString("HeadPic"));
		// The OK result also carries null data, so the upload must read the file behind the output
		// URI, not the result intent.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		waitForToast("上传成功");
		String head = Backend.profile(user).getString("HeadPic");
		assertEquals(head, Common.currUser.getHeadPic());
		assertTrue(head, !head.equals(before));
		// The server needs a known user and a file.
		assertEquals("n", post("AppApi/UserCenter/ModifyHeadPic", params("UserId", "" + user.getID())).getString("Status"));
		// An id of -3 must be refused.
		assertEquals("n", post("AppApi/UserCenter/ModifyHeadPic", params("UserId", "-3")).getString("Status"));
	}

	@Test
	public void bindingsNeverSignInAndUnbindRemovesTheServersBinding() throws Exception {
		UserEntity user = loginNewUser();
		// The binding is created on the server first; relogin refreshes Common.currUser so the
		// screen starts showing it with the cancel label.
		assertEquals("y", post("AppApi/UserCenter/BindOauth",
				params("userId", "" + user.getID(), "oauth", "qq", "oauthkey", "qq" + user.getLoginName(), "oauthName", "小青")).getString("Status"));
		Center.relogin();
		final SetupActivity a = start(SetupActivity.class);
		assertEquals("小青", text(a, R.id.setup_qq_name));
		assertEquals("取消绑定", text(a, R.id.setup_qq_bangding));

		// The sign-in stand-ins never sign in: nothing gets bound.
		click(a.findViewById(R.id.setup_xinlang_bangding));
		idleFor(500);
		// Clicking the bind row does not change its name or label.
		assertEquals("未绑定", text(a, R.id.setup_xinlang_name));
		assertEquals("绑定", text(a, R.id.setup_xinlang_bangding));
		click(a.findViewById(R.id.setup_weixin_bangding));
		assertEquals("目前您的微信版本过低或未安装微信，需要安装微信才能使用", ShadowToast.getTextOfLatestToast());
		assertEquals("未绑定", text(a, R.id.setup_weixin_name));

		click(a.findViewById(R.id.setup_qq_bangding));
		Dialog confirm = latestDialog();
		assertEquals("确定要取消绑定吗？", ((TextView) confirm.findViewById(R.id.alert_dialog_title)).getText().toString());
		// The label changes only after the server replies, so the test polls with waitFor instead
		// of asserting at once.
		click(confirm.findViewById(R.id.alert_dialog_queding));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "未绑定".equals(text(a, R.id.setup_qq_name));
			}
		});
		assertEquals("绑定", text(a, R.id.setup_qq_bangding));
		assertEquals("", Common.currUser.getQQName());
		JSONObject again = Backend.login(user.getLoginName(), user.getLoginPwd());
		// A fresh login returns an empty DataB array, so the unbind reached the server.
		assertEquals(0, again.getJSONArray("DataB").length());

		// Server rules: one third-party account binds one user; only a held binding can be cancelled.
		String id = "" + user.getID();
		// Cancelling again fails because the binding is already gone.
		assertEquals("n", post("AppApi/UserCenter/CancelOauth", params("userId", id, "oauth", "qq")).getString("Status"));
		String other = "" + loginNewUser().getID();
		assertEquals("y", post("AppApi/UserCenter/BindOauth", params("userId", other, "oauth", "sina", "oauthkey", "wb" + id, "oauthName", "a")).getString("Status"));
		// A key already bound to the other user is refused for this user, even with a different
		// display name.
		assertEquals("n", post("AppApi/UserCenter/BindOauth", params("userId", id, "oauth", "sina", "oauthkey", "wb" + id, "oauthName", "b")).getString("Status"));
		// An unrecognised provider name is refused.
		assertEquals("n", post("AppApi/UserCenter/BindOauth", params("userId", id, "oauth", "douban", "oauthkey", "x" + id, "oauthName", "c")).getString("Status"));
	}

	@Test
	public void clearCacheDeletesMediaFilesOneLevelDeep() throws Exception {
		loginNewUser();
		// One file sits in a subfolder of the images directory, and it must still be deleted.
		File[] files = { new File(Common.DIR_AUDIO, "a.mp3"), new File(Common.DIR_IMAGES, "sub/b.jpg"), new File(Common.DIR_VIDEOS, "c.mp4") };
		for (File f : files) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		SetupActivity a = start(SetupActivity.class);
		click(a.findViewById(R.id.rl_clear));
		// The files are checked straight after the click, so deletion must happen during it. The
		// done toast only appears after about two seconds of idling.
		for (File f : files) {
			assertFalse(f.getPath(), f.exists());
		}
		idleFor(2100);
		assertEquals("清除完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkForUpdatesAgainstTheServersVersion() throws Exception {
		loginNewUser();
		SetupActivity a = start(SetupActivity.class);
		click(a.findViewById(R.id.rl_about_update));
		// With the real version code the server reports nothing newer, so no dialog opens.
		waitForToast("已是最新版本");
		assertNull(latestDialog());

		String current = Common.versionCode;
		// Setting "0" makes the server's version newer; the original is restored in finally
		// because the static field is shared.
		Common.versionCode = "0";
		try {
			click(a.findViewById(R.id.rl_about_update));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return latestDialog() != null;
				}
			});
		} finally {
			Common.versionCode = current;
		}
		Dialog update = latestDialog();
		assertEquals("更新", ((TextView) update.findViewById(R.id.dialog_textview_title)).getText().toString());
		// The dialog content must contain a line break; its text is not checked further.
		assertTrue(((TextView) update.findViewById(R.id.dialog_textview_content)).getText().toString().contains("\n"));
		click(update.findViewById(R.id.dialog_textview_enter));
		waitForToast("下载完成");
		// After the download the screen must start an install intent for an APK, and temp.apk in
		// DIR_CACHE must hold data.
		Intent install = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(Common.DIR_CACHE, "temp.apk").length() > 0);
	}

	@Test
	public void failedUpdateDownloadClosesItsDialog() throws Exception {
		loginNewUser();
		// A folder where the download goes: the file can't be written.
		File blocker = new File(Common.DIR_CACHE, "temp.apk/x");
		assertTrue(blocker.mkdirs());
		String current = Common.versionCode;
		Common.versionCode = "0";
		try {
			SetupActivity a = start(SetupActivity.class);
			click(a.findViewById(R.id.rl_about_update));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return latestDialog() != null;
				}
			});
			Dialog update = latestDialog();
			click(update.findViewById(R.id.dialog_textview_enter));
			waitForToast("下载失败");
			// The update dialog must be dismissed once the failure toast is shown.
			assertFalse(update.isShowing());
		} finally {
			Common.versionCode = current;
			// The inner folder is deleted before its parent because File.delete removes only empty
			// directories.
			blocker.delete();
			blocker.getParentFile().delete();
		}
	}

	@Test
	public void serviceCallDialsTheServersPhoneAndPasswordRowOpensModify() throws Exception {
		loginNewUser();
		// Stores the server's service number in the static Common.phone before the screen starts,
		// so the screen shows it in tv_about_phone.
		Common.phone = post("AppApi/UserCenter/GetServerTel", null).getString("Data");
		SetupActivity a = start(SetupActivity.class);
		assertEquals(Common.phone, text(a, R.id.tv_about_phone));
		click(a.findViewById(R.id.rl_tell));
		Intent call = nextStarted(a);
		// The dial intent's data must be a tel: URI of that number.
		assertEquals(Uri.parse("tel:" + Common.phone), call.getData());
		click(a.findViewById(R.id.rl_setup_modify_password));
		assertEquals(ModifyPwdActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}
}
