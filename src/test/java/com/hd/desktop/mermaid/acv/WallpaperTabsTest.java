/*
 * Tests for the new, hot and star tabs (AcvLatest, AcvHot, AcvStar), which page through a six-slot
 * grid. checkTab runs one script on each tab; the tabs differ only in the list name that appears
 * in their thumbnail URLs. walls spreads walls over two categories, so every list must merge them,
 * and showsWalls checks a whole screen by bitmap heights. The remaining tests cover the switch to
 * the next page at screen six, the refresh button after a failed or empty load, and the thumbnail
 * cache file.
 */
package com.hd.desktop.mermaid.acv;

import static com.hd.desktop.mermaid.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.hd.desktop.mermaid.R;
import com.hd.desktop.mermaid.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The new, hot and star tabs through the server replacement. Wall i is 20 + i pixels high. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTabsTest {
	@Rule
	public TestServer server = new TestServer();

	void walls(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Even walls go to Nature and odd ones to Cars, yet the tabs must show them in w00,
			// w01, ... order.
			server.wall(i % 2 == 0 ? "Nature Wallpapers" : "Cars Wallpapers", String.format("w%02d", i), 20 + i);
		}
	}

	static Bitmap thumb(Activity activity, int position) {
		// Null for an empty slot, otherwise the thumbnail bitmap.
		return (Bitmap) ((GridView) activity.findViewById(R.id.grid)).getAdapter().getItem(position);
	}

	/** Waits for the screen to load, then checks that it shows walls first to first + count - 1. */
	static void showsWalls(Activity activity, int first, int count) throws Exception {
		// count must be at least 1, since slot count - 1 is the one polled; the slots before it
		// are asserted at once after that.
		waitFor(() -> thumb(activity, count - 1) != null);
		// The six slots of a screen: for example showsWalls(tab, 36, 4) expects heights 56 to 59
		// in slots 0 to 3 and null in slots 4 and 5.
		for (int i = 0; i < 6; i++) {
			if (i < count) {
				assertEquals(20 + first + i, thumb(activity, i).getHeight());
			} else {
				assertNull(thumb(activity, i));
			}
		}
	}

	void checkTab(Class<? extends Activity> tabClass, String list) throws Exception {
		// Eight walls give a full first screen and a second one holding walls 6 and 7.
		walls(8);
		Activity tab = Robolectric.buildActivity(tabClass).setup().get();
		showsWalls(tab, 0, 6);

		((GridView) tab.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(AcvImage.class.getName(), intent.getComponent().getClassName());
		// In these tabs the big URL is the list's thumbnail URL for w01, not the /image/ URL that
		// the category grid uses.
		assertTrue(intent.getStringExtra("bigURL").endsWith("/thumb/" + list + "/w01-.jpg"));

		View next = tab.findViewById(R.id.next);
		next.performClick();
		showsWalls(tab, 6, 2);
		// On the last screen next is hidden and prev is shown.
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.prev).getVisibility());

		// Back opens a dialog instead of simply leaving.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newTab() throws Exception {
		checkTab(AcvLatest.class, "All_new");
	}

	@Test
	public void hotTab() throws Exception {
		checkTab(AcvHot.class, "All_view");
	}

	@Test
	public void starTab() throws Exception {
		checkTab(AcvStar.class, "All_top");
	}

	@Test
	public void screenSixLoadsTheNextPage() throws Exception {
		// Forty walls: screens 0 to 5 use the 36 walls of the first page, so screen 6 needs the
		// next page (walls 36 to 39).
		walls(40);
		Activity tab = Robolectric.buildActivity(AcvHot.class).setup().get();
		showsWalls(tab, 0, 6);
		for (int screen = 1; screen < 6; screen++) {
			tab.findViewById(R.id.next).performClick();
			showsWalls(tab, 6 * screen, 6);
		}
		tab.findViewById(R.id.next).performClick();
		showsWalls(tab, 36, 4);
		// Prev must cross back over the page boundary to walls 30 to 35.
		tab.findViewById(R.id.prev).performClick();
		showsWalls(tab, 30, 6);
	}

	@Test
	public void failedSyncShowsRefresh() throws Exception {
		walls(3);
		// Serving stops before the activity is built, so its first load fails.
		server.server.stop();
		Activity tab = Robolectric.buildActivity(AcvHot.class).setup().get();
		View refresh = tab.findViewById(R.id.main_refresh);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		server.start();
		// With serving back, refresh retries the load.
		refresh.performClick();
		showsWalls(tab, 0, 3);
	}

	@Test
	public void emptyPageShowsRefresh() throws Exception {
		// No walls at all: an empty result must also bring up refresh.
		Activity tab = Robolectric.buildActivity(AcvHot.class).setup().get();
		View refresh = tab.findViewById(R.id.main_refresh);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		// Walls added after the first load must be picked up by refresh.
		walls(2);
		refresh.performClick();
		showsWalls(tab, 0, 2);
	}

	@Test
	public void cachedThumbnailIsNotDownloaded() throws Exception {
		walls(1);
		// A 160x99 JPEG at w00's cache path: the height 99, instead of the served 20, proves the
		// cached file was used.
		TestServer.jpeg(new File(TestServer.CACHE + "w00_thumb.dat"), 160, 99);
		Activity tab = Robolectric.buildActivity(AcvHot.class).setup().get();
		waitFor(() -> thumb(tab, 0) != null);
		assertEquals(99, thumb(tab, 0).getHeight());
	}

	@Test
	public void starClosesTheCachedThumbnail() throws Exception {
		walls(1);
		File cached = new File(TestServer.CACHE + "w00_thumb.dat");
		TestServer.jpeg(cached, 160, 98);
		Activity tab = Robolectric.buildActivity(AcvStar.class).setup().get();
		waitFor(() -> thumb(tab, 0) != null);
		assertEquals(98, thumb(tab, 0).getHeight());
		// The star tab must leave the count for the cache file it read at zero.
		assertEquals(0, TestServer.openCount(cached));
	}
}
