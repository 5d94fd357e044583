/*
 * Checks the personal-center screen. The header shows the user's avatar and points, ten tagged
 * entries and two order rows start their screens, and a VIP's VIP entry only shows a toast. The
 * exit button logs the user out and saves that state. Navigation is checked by reading the next
 * started Intent, without running the target screens. The avatar request is caught by pausing
 * ImageLoader, so it stays pending and its URI can be read from the view.
 */
package com.melnoza.dream.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.FeedbackActivity;
import com.melnoza.dream.activity.GeRenZhongXinActivity;
import com.melnoza.dream.activity.MyFuWuHistoryActivity;
import com.melnoza.dream.activity.MyGuanZhuActivity;
import com.melnoza.dream.activity.MyJiFenActivity;
import com.melnoza.dream.activity.MyMusicActivity;
import com.melnoza.dream.activity.MySheQuActivity;
import com.melnoza.dream.activity.MyShouCangActivity;
import com.melnoza.dream.activity.MyZhiLiaoActivity;
import com.melnoza.dream.activity.SetupActivity;
import com.melnoza.dream.activity.ShangChengOrderActivity;
import com.melnoza.dream.activity.VIPActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: the personal center and logging out. */
public class GeRenZhongXinTest extends AppTestCase {

	@Test
	public void showsTheUserAndOpensEachEntry() throws Exception {
		UserEntity user = loginNewUser();
		GeRenZhongXinActivity a;
		// Pausing keeps the load pending so getLoadingUriForView can still return its URI. resume
		// sits in finally so a failed assertion does not leave the shared loader paused for later
		// tests.
		ImageLoader.getInstance().pause();
		try {
			a = start(GeRenZhongXinActivity.class);
			String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) a.findViewById(R.id.civ_me_normal_fragment));
			// The URI must begin with HOST, the head-picture path and an underscore; what follows
			// the underscore is not checked.
			assertTrue(loading, loading.startsWith(Common.HOST + user.getHeadPic() + "_"));
		} finally {
			ImageLoader.getInstance().resume();
		}
		assertEquals("个人中心", ((TextView) a.findViewById(R.id.dock_center_tv)).getText().toString());
		assertEquals("可用积分：" + user.getPoint(), ((TextView) a.findViewById(R.id.tv_me_normal_fragment_name)).getText().toString());

		Class<?>[] screens = { MyZhiLiaoActivity.class, MyFuWuHistoryActivity.class, MyMusicActivity.class, MySheQuActivity.class,
				MyGuanZhuActivity.class, MyShouCangActivity.class, FeedbackActivity.class, SetupActivity.class, MyJiFenActivity.class,
				VIPActivity.class };
		View root = a.getWindow().getDecorView();
		// Entries are tagged "1" to "10", and tag n must start screens[n - 1]; for example, tag 7
		// starts FeedbackActivity.
		for (int tag = 1; tag <= 10; tag++) {
			click(root.findViewWithTag(String.valueOf(tag)));
			assertEquals(screens[tag - 1].getName(), nextStarted(a).getComponent().getClassName());
		}
		click(a.findViewById(R.id.me_normal_fragment_conduct_order));
		Intent orders = nextStarted(a);
		assertEquals(ShangChengOrderActivity.class.getName(), orders.getComponent().getClassName());
		// The pending-order row opens the orders screen without a tab index, while the
		// completed-order row passes index 2.
		assertFalse(orders.hasExtra("currIndex"));
		click(a.findViewById(R.id.me_normal_fragment_success_order));
		assertEquals(2, nextStarted(a).getIntExtra("currIndex", -1));
	}

	@Test
	public void vipEntryOfAVipOnlyToasts() throws Exception {
		// The group id is set on the returned entity before the activity starts. With group id
		// "0", the VIP entry shows the already-VIP toast.
		loginNewUser().setGroupId("0");
		GeRenZhongXinActivity a = start(GeRenZhongXinActivity.class);
		click(a.getWindow().getDecorView().findViewWithTag("10"));
		assertEquals("您已是VIP", ShadowToast.getTextOfLatestToast());
		// No intent may be started, so the toast is the entry's only effect.
		assertNull(nextStarted(a));
	}

	@Test
	public void logoutIsSavedAndSurvivesARestart() throws Exception {
		UserEntity user = loginNewUser();
		GeRenZhongXinActivity a = start(GeRenZhongXinActivity.class);
		click(a.findViewById(R.id.btn_me_normal_fragment_exit));
		assertTrue(a.isFinishing());
		// What a restart reads (WelcomeActivity auto-logs in only a saved user marked logged in).
		UserEntity saved = UserEntity.toRead();
		assertFalse(saved.isLogin());
		assertEquals(user.getLoginName(), saved.getLoginName());
	}
}
