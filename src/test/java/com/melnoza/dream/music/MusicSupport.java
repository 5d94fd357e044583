package com.melnoza.dream.music;

import static com.melnoza.dream.AppTestCase.params;
import static com.melnoza.dream.AppTestCase.post;

import android.view.View;
import android.widget.ListView;

import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueJiaEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared look-ups of the music tests: seed rows as the app parses them, the user's purchases, list rows. */
final class MusicSupport {
	private MusicSupport() {
	}

	static YinYueJiaEntity musician(int id) throws Exception {
		JSONArray all = post("AppApi/AppMusic/GetMusician", params("pageIndex", "1", "pageSize", "100")).getJSONArray("Data");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("ID") == id) {
				return YinYueJiaEntity.getInstance(all.getJSONObject(i));
			}
		}
		throw new AssertionError("no musician " + id);
	}

	/**
	 * Every track of the backend plays: a minute long, prepared 50 ms after prepareAsync (so, as on a device, after
	 * the screen's own queued work; advance the clock with idleFor). A player that has no source yet answers a
	 * duration of 0, as on a device (Robolectric's player would fail there).
	 */
	static void audioPlays() {
		final DataSource none = DataSource.toDataSource("none");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(none) ? 0 : 60000, 50));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(none));
	}

	static boolean owns(UserEntity u, int musicId) throws Exception {
		return post("AppApi/AppMusic/IsPayMusic", params("userId", u.getID() + "", "musicId", musicId + "")).getInt("Data") == 1;
	}

	static JSONObject buyWithPoints(UserEntity u, String musicIds) throws Exception {
		return post("AppApi/MusicPay/Index", params("userId", u.getID() + "", "musicId", musicIds, "orderSum", "1", "payType", "积分",
				"point", "0"));
	}

	/** Titles of the user's bought tracks, as GetMyMusic lists them. */
	static ArrayList<String> myMusic(UserEntity u) throws Exception {
		JSONArray rows = post("AppApi/UserCenter/GetMyMusic", params("userId", u.getID() + "", "pageIndex", "1", "pageSize", "100"))
				.getJSONArray("Data");
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			titles.add(rows.getJSONObject(i).getString("Title"));
		}
		return titles;
	}

	/** Row view of a list, built by its adapter. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
