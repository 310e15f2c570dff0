/*
 * Opens the AcvImage viewer with a bigURL extra against a TestServer rule. The tests check
 * loading, zoom steps, progress text, setting the wallpaper, saving to a picked folder and
 * recovery after a failed download.
 */
package com.hd.desktop.mermaid.acv;

import static com.hd.desktop.mermaid.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.desktop.mermaid.DirectoryPicker;
import com.hd.desktop.mermaid.R;
import com.hd.desktop.mermaid.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcvImageTest {
	@Rule
	public TestServer server = new TestServer();

	static AcvImage open(String bigURL) {
		// The viewer reads the address to load from the "bigURL" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcvImage.class).putExtra("bigURL", bigURL);
		return Robolectric.buildActivity(AcvImage.class, intent).setup().get();
	}

	static ImageView image(AcvImage viewer) {
		return viewer.findViewById(R.id.image);
	}

	static void loaded(AcvImage viewer) throws Exception {
		// Loaded means the image view has a drawable; waitFor fails after 20 seconds.
		waitFor(() -> image(viewer).getDrawable() != null);
	}

	// The viewer as the hot tab opens it, with the wall's thumb URL, once it has loaded the wall.
	AcvImage show(String stem, int height) throws Exception {
		server.wall("Nature Wallpapers", stem, height);
		// A thumb-style URL that ends in "<stem>-.jpg" and names no port of the test server.
		AcvImage viewer = open("http://127.0.0.1/thumb/All_view/" + stem + "-.jpg");
		loaded(viewer);
		return viewer;
	}

	@Test
	public void imageLoadsAndShowsAtZoomTwo() throws Exception {
		AcvImage viewer = show("lake", 100);
		// Height 100 equals the written wall's height, so the decoded bitmap keeps the file's
		// size.
		assertEquals(100, ((BitmapDrawable) image(viewer).getDrawable()).getBitmap().getHeight());
		// The viewer opens at zoom 2, twice the screen width.
		assertEquals((int) (viewer.screenWidth * 2), image(viewer).getLayoutParams().width);
		assertTrue(new File(TestServer.CACHE + "lake_b.dat").length() > 0);
		// A second of main-looper time lets the progress text reach its final value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("100", ((TextView) viewer.findViewById(R.id.myprogress_txt)).getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void zoomStepsWithinItsBounds() throws Exception {
		AcvImage viewer = show("hills", 80);
		View zoomIn = viewer.findViewById(R.id.image_zoomin);
		View zoomOut = viewer.findViewById(R.id.image_zoomout);
		zoomIn.performClick();
		// Each step is 0.5, so 2 becomes 2.5, and the height stays half the screen width times the
		// zoom.
		assertEquals((int) (viewer.screenWidth * 2.5f), image(viewer).getLayoutParams().width);
		assertEquals((int) (viewer.screenWidth * 0.5f * 2.5f), image(viewer).getLayoutParams().height);
		for (int i = 0; i < 10; i++) {
			zoomIn.performClick();
		}
		// Ten more steps would reach 7.5, but the zoom stops at 5.
		assertEquals((int) (viewer.screenWidth * 5), image(viewer).getLayoutParams().width);
		for (int i = 0; i < 10; i++) {
			zoomOut.performClick();
		}
		// Level 0 is the screen's width in pixels, whatever its density.
		assertEquals(viewer.getResources().getDisplayMetrics().widthPixels, image(viewer).getLayoutParams().width);
		zoomIn.performClick();
		// One step up from the lowest level gives 1.5.
		assertEquals((int) (viewer.screenWidth * 1.5f), image(viewer).getLayoutParams().width);
	}

	@Test
	public void progressStartsAgainForTheNextDownload() throws Exception {
		AcvImage viewer = show("pier", 60);
		TextView progress = viewer.findViewById(R.id.myprogress_txt);
		List<String> shown = new ArrayList<>();
		// Before each read, runs the main looper and records the progress text on screen.
		InputStream body = new ByteArrayInputStream(new byte[4096]) {
			@Override
			public synchronized int read(byte[] buffer, int offset, int length) {
				shadowOf(Looper.getMainLooper()).idle();
				shown.add(progress.getText().toString());
				return super.read(buffer, offset, length);
			}
		};
		viewer.is2dataImage(body, 4096);
		// The first load reached 100, yet the first record here is "0": a new download starts its
		// count afresh.
		assertEquals("0", shown.get(0));
	}

	@Test
	public void setsTheWallpaper() throws Exception {
		AcvImage viewer = show("car", 90);
		viewer.findViewById(R.id.image_wallpaper).performClick();
		WallpaperManager manager = WallpaperManager.getInstance(viewer);
		// The wallpaper that was set is the loaded image, 90 pixels high.
		assertEquals(90, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
	}

	@Test
	public void savesIntoThePickedFolder() throws Exception {
		AcvImage viewer = show("van", 90);
		viewer.findViewById(R.id.image_save).performClick();
		// Saving first opens DirectoryPicker to choose a folder.
		Intent picker = shadowOf(viewer).getNextStartedActivity();
		assertEquals(DirectoryPicker.class.getName(), picker.getComponent().getClassName());

		File target = server.newFolder("pictures");
		shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("M_DIR", target.getPath() + "/"));
		// The saved name is the URL's last segment, "van-.jpg", with ".jpg" added.
		assertTrue(new File(target, "van-.jpg.jpg").length() > 0);
	}

	@Test
	public void failedDownloadShowsRefresh() throws Exception {
		// As a category opens it, with the wall's big URL.
		TestServer.forget("boat");
		AcvImage viewer = open("http://127.0.0.1/image/boat.jpg");
		View refresh = viewer.findViewById(R.id.image_refresh);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		server.wall("Nature Wallpapers", "boat", 70);
		// Refresh retries the download now that the wall exists.
		refresh.performClick();
		loaded(viewer);
		assertEquals(70, ((BitmapDrawable) image(viewer).getDrawable()).getBitmap().getHeight());
		assertEquals(View.GONE, refresh.getVisibility());
	}
}
