package com.hd.desktop.mermaid.acv;

import static com.hd.desktop.mermaid.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AcvImageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer(folder.newFolder("data"));
	}

	@After
	public void tearDown() {
		server.server.stop();
	}

	// The viewer as the hot tab opens it, with the wall's thumb URL.
	AcvImage open(String stem) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcvImage.class)
				.putExtra("bigURL", "http://127.0.0.1/thumb/All_view/" + stem + "-.jpg");
		return Robolectric.buildActivity(AcvImage.class, intent).setup().get();
	}

	static ImageView image(AcvImage viewer) {
		return viewer.findViewById(R.id.image);
	}

	static void loaded(AcvImage viewer) throws Exception {
		waitFor(() -> image(viewer).getDrawable() != null);
	}

	@Test
	public void imageLoadsAndShowsAtZoomTwo() throws Exception {
		server.wall("Nature Wallpapers", "lake", 100);
		AcvImage viewer = open("lake");
		loaded(viewer);
		assertEquals(100, ((BitmapDrawable) image(viewer).getDrawable()).getBitmap().getHeight());
		assertEquals((int) (viewer.screenWidth * 2), image(viewer).getLayoutParams().width);
		assertTrue(new File(TestServer.CACHE + "lake_b.dat").length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("100", ((TextView) viewer.findViewById(R.id.myprogress_txt)).getText().toString());
	}

	@Test
	public void zoomStepsWithinItsBounds() throws Exception {
		server.wall("Nature Wallpapers", "hills", 80);
		AcvImage viewer = open("hills");
		loaded(viewer);
		View zoomIn = viewer.findViewById(R.id.image_zoomin);
		View zoomOut = viewer.findViewById(R.id.image_zoomout);
		zoomIn.performClick();
		assertEquals((int) (viewer.screenWidth * 2.5f), image(viewer).getLayoutParams().width);
		assertEquals((int) (viewer.screenWidth * 0.5f * 2.5f), image(viewer).getLayoutParams().height);
		for (int i = 0; i < 10; i++) {
			zoomIn.performClick();
		}
		assertEquals((int) (viewer.screenWidth * 5), image(viewer).getLayoutParams().width);
		for (int i = 0; i < 10; i++) {
			zoomOut.performClick();
		}
		assertEquals((int) viewer.screenWidth, image(viewer).getLayoutParams().width);
		zoomIn.performClick();
		assertEquals((int) (viewer.screenWidth * 1.5f), image(viewer).getLayoutParams().width);
	}

	@Test
	public void setsTheWallpaper() throws Exception {
		server.wall("Cars Wallpapers", "car", 90);
		AcvImage viewer = open("car");
		loaded(viewer);
		viewer.findViewById(R.id.image_wallpaper).performClick();
		WallpaperManager manager = WallpaperManager.getInstance(viewer);
		assertEquals(90, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
	}

	@Test
	public void savesIntoThePickedFolder() throws Exception {
		server.wall("Cars Wallpapers", "van", 90);
		AcvImage viewer = open("van");
		loaded(viewer);
		viewer.findViewById(R.id.image_save).performClick();
		Intent picker = shadowOf(viewer).getNextStartedActivity();
		assertEquals(DirectoryPicker.class.getName(), picker.getComponent().getClassName());

		File target = folder.newFolder("pictures");
		shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("M_DIR", target.getPath() + "/"));
		assertTrue(new File(target, "van-.jpg.jpg").length() > 0);
	}

	@Test
	public void failedDownloadShowsRefresh() throws Exception {
		TestServer.forget("boat");
		AcvImage viewer = open("boat");
		View refresh = viewer.findViewById(R.id.image_refresh);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		server.wall("Nature Wallpapers", "boat", 70);
		refresh.performClick();
		loaded(viewer);
		assertNotNull(image(viewer).getDrawable());
		assertEquals(View.GONE, refresh.getVisibility());
	}
}
