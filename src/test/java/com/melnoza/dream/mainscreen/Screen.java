package com.melnoza.dream.mainscreen;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnoza.dream.R;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows: the texts of the views a user can see (inside the window, not hidden or scrolled away). */
public final class Screen {
	private Screen() {
	}

	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out, null);
		return out;
	}

	/** The screen's title: the title bar text a user sees, else the activity's label. */
	public static String title(Activity activity) {
		List<String> title = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), new ArrayList<String>(), title);
		return title.isEmpty() ? String.valueOf(activity.getTitle()) : title.get(0);
	}

	public static boolean shows(Activity activity, String text) {
		return texts(activity).contains(text);
	}

	/** The first shown text that starts with the prefix, or null. */
	public static String startingWith(Activity activity, String prefix) {
		for (String t : texts(activity)) {
			if (t.startsWith(prefix)) {
				return t;
			}
		}
		return null;
	}

	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		sb.append("Screen: ").append(activity.getClass().getName()).append('\n');
		sb.append("Title:  ").append(title(activity)).append('\n');
		sb.append("Shows:");
		for (String t : texts(activity)) {
			sb.append("\n  ").append(t.replace("\n", " / "));
		}
		return sb.toString();
	}

	private static void collect(View v, List<String> out, List<String> title) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			if (t.length() > 0) {
				out.add(t);
				if (title != null && v.getId() == R.id.dock_center_tv) {
					title.add(t);
				}
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out, title);
			}
		}
	}
}
