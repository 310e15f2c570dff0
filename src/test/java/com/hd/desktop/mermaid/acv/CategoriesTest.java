/*
 * Tests for the category list (AcvCategories) and for one category's thumbnail grid (AcvCategory),
 * each run under Robolectric. The chosen category passes between the screens through the
 * GlobalValue application object: a tap stores it there, and the grid tests set it there directly
 * before building AcvCategory. Thumbnails arrive asynchronously from the walls registered on the
 * server rule, so tests poll with waitFor before asserting. The last argument to server.wall comes
 * back as the bitmap's height, which is how the assertions tell walls apart.
 */
package com.hd.desktop.mermaid.acv;

import static com.hd.desktop.mermaid.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.desktop.mermaid.GlobalValue;
import com.hd.desktop.mermaid.R;
import com.hd.desktop.mermaid.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	/**
	 * Each test registers its walls on this rule before building the activity that loads them.
	 */
	@Rule
	public TestServer server = new TestServer();

	@Test
	public void tapOpensTheCategory() {
		AcvCategories categories = Robolectric.buildActivity(AcvCategories.class).setup().get();
		ListView list = categories.findViewById(R.id.categoriesList);
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(categories).getNextStartedActivity();
		assertEquals(AcvCategory.class.getName(), intent.getComponent().getClassName());
		// The tap leaves its choice in the application object, the same place the grid tests write
		// before building AcvCategory.
		assertEquals("Abstract Wallpapers", ((GlobalValue) RuntimeEnvironment.getApplication()).getCategoryName());
	}

	@Test
	public void selectionMovesBetweenRows() {
		AcvCategories categories = Robolectric.buildActivity(AcvCategories.class).setup().get();
		ListView list = categories.findViewById(R.id.categoriesList);
		// Fresh rows from the adapter, not children of the list, handed to the listener by hand so
		// the test holds both views.
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		list.getOnItemSelectedListener().onItemSelected(list, first, 0, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.selector).getVisibility());
		list.getOnItemSelectedListener().onItemSelected(list, second, 1, 1);
		// first is not passed again here, so only a selection remembered by the listener can hide
		// its selector.
		assertEquals(View.GONE, first.findViewById(R.id.selector).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.selector).getVisibility());
	}

	@Test
	public void categoryShowsItsWallpapers() throws Exception {
		server.wall("Nature Wallpapers", "blue-lake-1280x800", 40);
		server.wall("Nature Wallpapers", "green-hills-1280x800", 41);
		server.wall("Cars Wallpapers", "red-car-1280x800", 42);
		((GlobalValue) RuntimeEnvironment.getApplication()).setCategoryName("Nature Wallpapers");
		AcvCategory category = Robolectric.buildActivity(AcvCategory.class).setup().get();
		assertEquals("Nature Wallpapers", category.getTitle());
		// The fullscreen bit must be set in the window flags.
		assertNotEquals(0, category.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GridView grid = category.findViewById(R.id.grid);
		// Both thumbnails load in the background, so the test waits for the second before reading
		// either.
		waitFor(() -> grid.getAdapter().getItem(1) != null);
		assertEquals(40, ((Bitmap) grid.getAdapter().getItem(0)).getHeight());
		assertEquals(41, ((Bitmap) grid.getAdapter().getItem(1)).getHeight());
		// An empty slot gives null rather than throwing.
		assertNull(grid.getAdapter().getItem(2));
		TextView title = grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumb_title);
		// The title drops the "-1280x800" suffix and turns dashes into spaces:
		// "green-hills-1280x800" becomes "green hills".
		assertEquals("green hills", title.getText().toString());

		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(category).getNextStartedActivity();
		assertEquals(AcvImage.class.getName(), intent.getComponent().getClassName());
		// The big URL points at the full image of wall 0, blue-lake.
		assertTrue(intent.getStringExtra("bigURL").endsWith("/image/blue-lake-1280x800.jpg"));
	}

	@Test
	public void nextPageLeavesNoSlotPastItsEnd() throws Exception {
		// Page 0 holds walls 0 to 35; page 1, shown from screen 6, holds walls 36 and 37.
		for (int i = 0; i < 38; i++) {
			// Wall i is 20 + i high, so screen 6 should show heights 56 and 57.
			server.wall("Nature Wallpapers", String.format("n%02d", i), 20 + i);
		}
		((GlobalValue) RuntimeEnvironment.getApplication()).setCategoryName("Nature Wallpapers");
		AcvCategory category = Robolectric.buildActivity(AcvCategory.class).setup().get();
		GridView grid = category.findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getItem(5) != null);
		// On to screen 6 while the thumbnails of screens 1 to 5 are still queued.
		for (int screen = 1; screen <= 6; screen++) {
			// Six clicks without waiting leave the loads for earlier screens still pending.
			category.findViewById(R.id.next).performClick();
		}
		// Waiting for height 57 in slot 1 proves the screen-6 load landed and was not overwritten
		// by a stale one.
		waitFor(() -> grid.getAdapter().getItem(1) != null && ((Bitmap) grid.getAdapter().getItem(1)).getHeight() == 57);
		assertEquals(56, ((Bitmap) grid.getAdapter().getItem(0)).getHeight());
		// A late load from an earlier screen must not fill a slot past wall 37.
		assertNull(grid.getAdapter().getItem(5));
		// Passes as long as building a view for the empty slot does not throw.
		grid.getAdapter().getView(5, null, grid);
	}
}
