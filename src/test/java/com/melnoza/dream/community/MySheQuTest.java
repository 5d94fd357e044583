/*
 * Checks that the my-posts screen lists only the logged-in user's posts, newest first with the
 * area's title, and shows its empty view when there are none. It also checks that sharing a post
 * only shows a toast and starts no other screen.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.MySheQuActivity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshDeleteListView;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 43: my posts, and sharing one (job 41), which the stand-in does not send. */
public class MySheQuTest extends CommunityCase {

	@Test
	public void listsOnlyMyPostsAndShareSendsNothing() throws Exception {
		UserEntity other = loginNewUser();
		newPost(other, 1, "someone else's");
		final UserEntity me = loginNewUser();
		// Started before any post of this user exists, so only its empty view must appear.
		final MySheQuActivity empty = start(MySheQuActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.findViewById(R.id.no_data).getVisibility() == View.VISIBLE;
			}
		});

		newPost(me, 1, "我的第一条");
		newPost(me, 2, "我的第二条", jpeg("mine.jpg", 0x336699));
		MySheQuActivity a = start(MySheQuActivity.class);
		assertEquals("我的社区", ((TextView) a.findViewById(R.id.dock_center_tv)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.bottom).getVisibility());
		ListView list = ((PullToRefreshDeleteListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// The post with a picture was made last, so it is row 0, labelled with area 2's title.
		View newest = waitForRow(list, 0, R.id.discover_item_content_tv, "我的第二条");
		assertEquals("释梦社区", ((TextView) newest.findViewById(R.id.tv_shequ)).getText().toString());
		waitForRow(list, 1, R.id.discover_item_content_tv, "我的第一条");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.no_data).getVisibility());

		click(newest.findViewById(R.id.ll_fenxiang));
		waitForToast("没有可用的分享平台");
		// A null next intent means the share click opened no screen.
		assertNull(nextStarted(a));
	}
}
