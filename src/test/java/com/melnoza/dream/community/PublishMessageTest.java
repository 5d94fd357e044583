/*
 * Runs the post-publishing screen end to end under Robolectric against the server. A new user
 * joins an area and opens the publish screen from the area's dock button. Pictures are added
 * through the picker and the camera, the post is submitted, and the test checks the stored post,
 * the exact image bytes and the area's new row. A picture only enters the activity when
 * receiveResult is called with the intent the activity itself started, so each choose call must
 * come before its matching result. A camera shot is faked by copying a generated JPEG to the file
 * named in the capture intent, before the result is delivered.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.TestMediaStore;
import com.melnoza.dream.activity.ImageToSeeActivity;
import com.melnoza.dream.activity.PublishMessageActiity;
import com.melnoza.dream.activity.SheQuActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.nui.multiphotopicker.model.ImageItem;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 38: a post with pictures from the photo picker and the camera. */
public class PublishMessageTest extends CommunityCase {


	/** Taps the add cell (the grid's last cell, once the grid shows every cell); returns it. */
	private static View tapAddCell(PublishMessageActiity p) {
		final GridView grid = (GridView) p.findViewById(R.id.mGridview);
		// Until every adapter item has a laid-out child, the last child need not be the add cell,
		// so the counts must match before it is read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == grid.getAdapter().getCount();
			}
		});
		View cell = grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.publish_message_image);
		// The add cell carries tag "0"; this assertion catches a layout whose last child is a
		// picture cell.
		assertEquals("0", cell.getTag());
		click(cell);
		return cell;
	}

	/** Taps the add cell and the dialog's choice (0 camera, 1 picker); returns the intent started. */
	static Intent choose(PublishMessageActiity p, int choice) {
		tapAddCell(p);
		assertTrue(latestDialog().isShowing());
		click(latestDialog().findViewById(choice == 0 ? R.id.dialog_image_tv_0 : R.id.dialog_image_tv_1));
		assertFalse(latestDialog().isShowing());
		// The dialog's choice makes the activity start either the camera or the picker; that
		// intent is returned so the caller can answer it.
		return nextStarted(p);
	}

	/**
	 * Builds the result the picker hands back: an ArrayList of ImageItem under "image_list", with
	 * only sourcePath set, in argument order; the same file may appear more than once.
	 */
	static Intent picked(File... files) {
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		for (File f : files) {
			ImageItem item = new ImageItem();
			item.sourcePath = f.getAbsolutePath();
			items.add(item);
		}
		return new Intent().putExtra("image_list", items);
	}

	/**
	 * Reads the whole response body from Common.HOST plus the path into memory, so the test can
	 * compare it byte for byte.
	 */
	private static byte[] download(String path) throws Exception {
		InputStream in = new URL(Common.HOST + path).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop stops when read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void postTextWithPickedAndCameraPictures() throws Exception {
		// Calls the activity makes to the MediaStore authority are answered by TestMediaStore.
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		UserEntity user = loginNewUser();
		Intent areaIntent = areaIntent(2);
		int areaId = ((TypeEntity) areaIntent.getSerializableExtra("area")).getID();
		// Joins the area on the server first, so the area screen shows the joined header and its
		// publish button.
		post("AppApi/Say/AppendArea", params("userId", user.getID() + "", "areaId", areaId + ""));
		SheQuActivity area = start(SheQuActivity.class, areaIntent);
		final ListView list = ((PullToRefreshListView) area.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// Waiting for the quit label shows the joined state has loaded before the dock button is
		// tapped.
		waitForRow(list, 0, R.id.in, "退出");
		click(area.findViewById(R.id.dock_right_tv));
		Intent publish = nextStarted(area);
		assertEquals(areaId, publish.getIntExtra("areaId", -1));
		PublishMessageActiity p = start(PublishMessageActiity.class, publish);
		assertEquals("发表新消息", ((TextView) p.findViewById(R.id.dock_center_tv)).getText().toString());

		// An empty post is refused with a toast and nothing is sent.
		click(p.findViewById(R.id.but_publish_message_submit));
		waitForToast("发表内容不能为空");

		Intent picker = choose(p, 1);
		assertEquals(ImageBucketChooseActivity.class.getName(), picker.getComponent().getClassName());
		// With no pictures yet, the picker is allowed all 9.
		assertEquals(9, picker.getIntExtra("can_add_image_size", -1));
		File picked = jpeg("picked.jpg", 0xff0000);
		shadowOf(p).receiveResult(picker, 500, picked(picked));

		Intent camera = choose(p, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent's output Uri names its target file in a "path" query parameter; the
		// test writes the shot there.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getQueryParameter("path"));
		Files.copy(jpeg("shot.jpg", 0x00ff00).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		// 3 cells: the picked picture, the camera shot and the add cell.
		assertEquals(3, ((GridView) p.findViewById(R.id.mGridview)).getAdapter().getCount());

		// nanoTime makes the text unique, so the post found on the server is this run's.
		String content = "两张图片 " + System.nanoTime();
		((TextView) p.findViewById(R.id.et_publish_message_content)).setText(content);
		click(p.findViewById(R.id.but_publish_message_submit));
		waitForToast("发表成功");
		assertEquals(100, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());

		// Index 0 of the area's posts is taken as the newest, the one just sent.
		JSONObject mine = posts("areaId", areaId + "").getJSONObject(0);
		assertEquals(content, mine.getString("Content"));
		assertEquals(user.getID(), mine.getInt("UserId"));
		JSONArray images = mine.getJSONArray("ImgList");
		// Images keep the order they were added: the picked one first, then the camera shot.
		assertEquals(2, images.length());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), download(images.getJSONObject(0).getString("BigImg")));
		assertArrayEquals(Files.readAllBytes(shot.toPath()), download(images.getJSONObject(1).getString("BigImg")));

		// Delivering the publish result with code 100 makes the area screen reload; the new post
		// is expected at row 1, below the header row.
		shadowOf(area).receiveResult(publish, 100, null);
		View row = waitForRow(list, 1, R.id.discover_item_content_tv, content);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_dicover_fragment_item_tag1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.iv_dicover_fragment_item_tag2).getVisibility());
	}

	/** Takes a photo with the camera (a picture of this colour); returns the file it went to. */
	private static File shoot(PublishMessageActiity p, int rgb) throws Exception {
		// Like the camera part of the test above, but returns the file the activity chose, so
		// callers can see where each shot went.
		Intent camera = choose(p, 0);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getQueryParameter("path"));
		// REPLACE_EXISTING lets the copy overwrite a file already at that path.
		Files.copy(jpeg("shot.jpg", rgb).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		return shot;
	}

	@Test
	public void aPhotoTakenAfterADeletionKeepsTheOthers() throws Exception {
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		loginNewUser();
		PublishMessageActiity p = start(PublishMessageActiity.class, new Intent().putExtra("areaId", 1));
		shoot(p, 0x111111);
		File second = shoot(p, 0x222222);
		byte[] kept = Files.readAllBytes(second.toPath());
		GridView grid = (GridView) p.findViewById(R.id.mGridview);
		// Child 0 is a picture cell, not the add cell, so the tap opens the viewer instead of the
		// dialog.
		click(grid.getChildAt(0).findViewById(R.id.publish_message_image));
		Intent viewer = nextStarted(p);
		ImageToSeeActivity see = start(ImageToSeeActivity.class, viewer);
		click(see.findViewById(R.id.imagetosee_tv_delete));
		// The viewer's result intent, after its delete tap, is handed back with code 100.
		shadowOf(p).receiveResult(viewer, 100, shadowOf(see).getResultIntent());

		File third = shoot(p, 0x333333);
		// The third shot must go to a new file: the second shot's bytes stay as they were.
		assertArrayEquals(kept, Files.readAllBytes(second.toPath()));
		assertNotEquals(second, third);
		// 3 cells: the two remaining shots plus the add cell.
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void atMostNinePictures() throws Exception {
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		loginNewUser();
		PublishMessageActiity p = start(PublishMessageActiity.class, new Intent().putExtra("areaId", 1));
		Intent picker = choose(p, 1);
		File f = jpeg("nine.jpg", 0x0000ff);
		// The same file nine times fills every slot.
		shadowOf(p).receiveResult(picker, 500, picked(f, f, f, f, f, f, f, f, f));
		// 10 cells: nine pictures plus the add cell.
		assertEquals(10, ((GridView) p.findViewById(R.id.mGridview)).getAdapter().getCount());
		tapAddCell(p);
		waitForToast("最多只能上传9张图片");
		// At the limit, the add cell shows only a toast: no dialog and no started intent.
		assertFalse(latestDialog().isShowing());
		assertNull(nextStarted(p));
	}
}
