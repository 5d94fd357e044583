/*
 * Covers the picture viewer from two entry points: a post's picture in an area feed opens it
 * read-only, and a publish-screen thumbnail opens it with a delete button. Common.imageToSeeList
 * carries the picture addresses between screens, so the viewer shows what the opener put there. On
 * delete, the viewer's result is handed back to the publish screen, whose grid shrinks to match. A
 * third test sends hand-built two-finger touch events to the viewer's image.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.ImageToSeeActivity;
import com.melnoza.dream.activity.PublishMessageActiity;
import com.melnoza.dream.activity.SheQuActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

/** Job 42 from the community: a post's pictures full screen; the publish grid's pictures in delete mode. */
public class PicturesTest extends CommunityCase {

	@Test
	public void postPicturesOpenFullScreenWithPageCounter() throws Exception {
		UserEntity user = loginNewUser();
		// Position 2 is the third area strip entry; its area id comes from the TypeEntity in the
		// intent.
		Intent areaIntent = areaIntent(2);
		int areaId = ((TypeEntity) areaIntent.getSerializableExtra("area")).getID();
		String content = "four pictures " + System.nanoTime();
		int sayId = newPost(user, areaId, content, jpeg("p1.jpg", 0x111111), jpeg("p2.jpg", 0x222222), jpeg("p3.jpg", 0x333333),
				jpeg("p4.jpg", 0x444444));
		SheQuActivity area = start(SheQuActivity.class, areaIntent);
		ListView list = ((PullToRefreshListView) area.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		View row = waitForRow(list, 1, R.id.discover_item_content_tv, content);
		// four pictures take two rows of two: slots 0, 1, 3, 4
		assertEquals(View.GONE, row.findViewById(R.id.iv_dicover_fragment_item_tag2).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_dicover_fragment_item_tag4).getVisibility());
		// Clicking the fourth picture must fill imageToSeeList with all four big pictures, each
		// HOST-prefixed, in ImgList order.
		click(row.findViewById(R.id.iv_dicover_fragment_item_tag4));
		Intent viewer = nextStarted(area);
		assertEquals(ImageToSeeActivity.class.getName(), viewer.getComponent().getClassName());
		JSONArray images = findPost(posts("areaId", areaId + ""), sayId).getJSONArray("ImgList");
		assertEquals(4, Common.imageToSeeList.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(Common.HOST + images.getJSONObject(i).getString("BigImg"), Common.imageToSeeList.get(i));
		}

		ImageToSeeActivity see = start(ImageToSeeActivity.class, viewer);
		// Reads 4/4 because the viewer opens at the clicked picture.
		assertEquals("4/4", ((TextView) see.findViewById(R.id.imagetosee_tv_page)).getText().toString());
		assertEquals("保存", ((TextView) see.findViewById(R.id.imagetosee_tv_save)).getText().toString());
		// Opened from the feed there is no delete button.
		assertEquals(View.GONE, see.findViewById(R.id.imagetosee_tv_delete).getVisibility());
	}

	private static MotionEvent fingers(int action, float... xs) {
		// One pointer per x value, with pointer ids counting from 0 and every y at 100.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Down and event times are 0, precision 1 on both axes, and meta state, buttons, device,
		// edges, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingersPutDownCloseTogetherThenSpreadKeepTheViewerOpen() throws Exception {
		Common.imageToSeeList.add("file://" + jpeg("zoom.jpg", 0x555555).getAbsolutePath());
		ImageToSeeActivity see = start(ImageToSeeActivity.class, new Intent());
		View image = see.findViewById(R.id.loop_item_iv);
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100));
		// The second finger lands 5 px from the first at pointer index 1; the move then spreads
		// them to 50 and 200, 150 px apart, and the viewer must stay open.
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 105));
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 200));
		assertFalse(see.isFinishing());
	}

	@Test
	public void publishThumbnailOpensViewerInDeleteMode() throws Exception {
		loginNewUser();
		PublishMessageActiity p = start(PublishMessageActiity.class, new Intent().putExtra("areaId", 1));
		File d1 = jpeg("d1.jpg", 0x808080);
		// Result code 500 with the two picked files, built by PublishMessageTest's helpers, adds
		// them to the publish grid.
		shadowOf(p).receiveResult(PublishMessageTest.choose(p, 1), 500, PublishMessageTest.picked(d1, jpeg("d2.jpg", 0x909090)));
		final GridView grid = (GridView) p.findViewById(R.id.mGridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three cells: the two pictures and one further cell.
				return grid.getChildCount() == 3;
			}
		});
		// Cell 1 is the second picture, so the viewer opens at 2/2.
		click(grid.getChildAt(1).findViewById(R.id.publish_message_image));
		Intent viewer = nextStarted(p);
		ImageToSeeActivity see = start(ImageToSeeActivity.class, viewer);
		assertEquals("2/2", ((TextView) see.findViewById(R.id.imagetosee_tv_page)).getText().toString());
		assertEquals(View.VISIBLE, see.findViewById(R.id.imagetosee_tv_delete).getVisibility());
		// Deleting drops one of the two pictures, so the counter reads 1/1.
		click(see.findViewById(R.id.imagetosee_tv_delete));
		assertEquals("1/1", ((TextView) see.findViewById(R.id.imagetosee_tv_page)).getText().toString());
		see.onBackPressed();
		// Back ends with result code 100, which the publish screen then receives with the viewer's
		// result intent.
		assertEquals(100, shadowOf(see).getResultCode());
		shadowOf(p).receiveResult(viewer, 100, shadowOf(see).getResultIntent());
		// The grid falls to 2 cells, and the picture left is d1.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("file://" + d1.getAbsolutePath(), Common.imageToSeeList.get(0));
	}
}
