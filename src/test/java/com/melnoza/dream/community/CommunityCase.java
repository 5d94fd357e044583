package com.melnoza.dream.community;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the community tests: areas as the feed tab hands them on, posts made on the backend, list rows. */
public abstract class CommunityCase extends AppTestCase {
	static final String[] TITLES = { "催眠社区", "释梦社区", "专家社区" };

	/** The intent the feed tab's area strip sends for the area at this position. */
	static Intent areaIntent(int position) throws Exception {
		JSONArray areas = post("AppApi/Say/GetArea", null).getJSONArray("Data");
		TypeEntity area = TypeEntity.getSheQuTypeList(areas).get(position);
		return new Intent().putExtra("title", TITLES[position]).putExtra("area", area);
	}

	/** A real small JPEG file. */
	static File jpeg(String name, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		File file = new File(Common.DIR_IMAGES, name);
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** A post made on the backend by this user, with pictures; returns its SayId. */
	static int newPost(UserEntity user, int areaId, String content, File... files) throws Exception {
		JSONObject ob;
		if (files.length == 0) {
			ob = post("AppApi/Say/SaveSay", params("userId", user.getID() + "", "areaId", areaId + "", "content", content));
		} else {
			ob = new JSONObject(HttpTool.postHttp("AppApi/Say/SaveSay",
					params("userId", user.getID() + "", "areaId", areaId + "", "content", content), new ArrayList<File>(Arrays.asList(files)), "files"));
		}
		return ob.getInt("Data");
	}

	/** Posts as SelectSayData lists them for these fields (areaId, userId or none), first page of 100. */
	static JSONArray posts(String... keyValues) throws Exception {
		java.util.Map<String, String> map = params(keyValues);
		map.put("pageIndex", "1");
		map.put("pageSize", "100");
		return post("AppApi/Say/SelectSayData", map).getJSONArray("Data");
	}

	static JSONObject findPost(JSONArray posts, int sayId) throws Exception {
		for (int i = 0; i < posts.length(); i++) {
			if (posts.getJSONObject(i).getInt("SayId") == sayId) {
				return posts.getJSONObject(i);
			}
		}
		return null;
	}

	/** The row shown at this list position (null until the list has laid it out). */
	static View row(ListView list, int position) {
		int i = position - list.getFirstVisiblePosition();
		return i >= 0 && i < list.getChildCount() ? list.getChildAt(i) : null;
	}

	/** Waits until the row at this position shows this text in the view with this id, and returns the row. */
	static View waitForRow(final ListView list, final int position, final int id, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = row(list, position);
				return row != null && row.findViewById(id) != null && text.equals(((TextView) row.findViewById(id)).getText().toString());
			}
		});
		return row(list, position);
	}

	static void use(UserEntity user) {
		Common.currUser = user;
		UserEntity.saveToLocal(user);
	}
}
