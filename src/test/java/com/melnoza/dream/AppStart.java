package com.melnoza.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.melnoza.dream.mainscreen.Screen;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its host does: the launcher intent of the packaged manifest, its 2 s splash, then the screen
 * that follows (on a first start of a version, the guide), printed: class, title, the texts shown. The guide's start
 * button then leads to the main screen, printed once its data came from the backend. A common phone screen size.
 */
@Config(qualifiers = "w360dp-h740dp")
public class AppStart extends AppTestCase {

	@Test
	public void startFromLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("the manifest declares no launcher activity", launch);
		Activity splash = run(launch);
		System.out.println("\n-- launcher --\n" + Screen.describe(splash));
		idleFor(2000);
		assertTrue("the splash did not end", splash.isFinishing());

		Activity next = run(nextStarted(splash));
		System.out.println("\n-- after the splash --\n" + Screen.describe(next));
		assertEquals("GuideActivity", next.getClass().getSimpleName());

		// swipe to the guide's last page and tap its start button
		ViewPager pages = (ViewPager) next.findViewById(R.id.guide_viewPager);
		for (int i = 1; i < pages.getAdapter().getCount(); i++) {
			pages.setCurrentItem(i, false);
			idleFor(100);
		}
		System.out.println("\n-- the guide's last page --\n" + Screen.describe(next));
		click(next.findViewById(R.id.guide_four_start));
		final Activity main = run(nextStarted(next));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String phone = Screen.startingWith(main, "客服电话：");
				return phone != null && !phone.endsWith("null") && Screen.startingWith(main, "现价：￥") != null;
			}
		});
		System.out.println("\n-- its start button --\n" + Screen.describe(main));
		assertEquals("MainActivity", main.getClass().getSimpleName());
		assertEquals("美梦在线", Screen.title(main));
	}

	private static Activity run(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return start(type, intent);
	}
}
