/*
 * A JUnit rule built on TemporaryFolder. Before each test it creates the app's cache folder,
 * starts a WallServer over the temporary root and writes that server's address into the app's
 * preferences; after the test it stops the server, then deletes the folder. Static helpers point
 * the app at an address, write JPEG walls, clear cached copies, count descriptors and wait with a
 * deadline.
 */
package com.hd.desktop.mermaid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import wallserver.WallServer;

/**
 * A rule: the server replacement on a temporary data folder of the test's own, with the app
 * pointed at it; and a bounded wait for the app's background work.
 */
public class TestServer extends TemporaryFolder {
	/**
	 * The app's cache folder; forget names the files kept there for each wall.
	 */
	public static final String CACHE = "/sdcard/cache/com.hd.desktop.mermaid/";

	public WallServer server;

	@Override
	protected void before() throws Throwable {
		super.before();
		// The state the launch leaves: the first tab's initData has made the cache folder.
		new File(CACHE).mkdirs();
		start();
	}

	@Override
	protected void after() {
		// Stopped first, so nothing is still being served from the folder when it is removed.
		server.stop();
		super.after();
	}

	public void start() throws IOException {
		// Given port 0, the address is built from the port that getPort reports.
		server = new WallServer(getRoot(), 0);
		pointAt("http://127.0.0.1:" + server.getPort() + "/");
	}

	public static void pointAt(String url) {
		// commit writes synchronously, so an activity built next reads the new addresses.
		RuntimeEnvironment.getApplication().getSharedPreferences(MySharedPreferences.PREFS_NAME, 0).edit()
				.putString(MySharedPreferences.MAIN_SERVER, url)
				.putString(MySharedPreferences.APPS_SERVER, url + "apps.xml").commit();
	}

	/** Writes a wall 160 pixels wide and height high, and clears what the app cached of it. */
	public File wall(String folder, String stem, int height) throws IOException {
		// For example, folder "Nature Wallpapers" and stem "lake" write <root>/Nature
		// Wallpapers/lake.jpg.
		File file = new File(getRoot(), folder + "/" + stem + ".jpg");
		file.getParentFile().mkdirs();
		jpeg(file, 160, height);
		forget(stem);
		return file;
	}

	/** Deletes what the app cached of the wall stem: its thumbnail and its full image. */
	public static void forget(String stem) {
		new File(CACHE + stem + "_thumb.dat").delete();
		new File(CACHE + stem + "_b.dat").delete();
		new File(CACHE + stem + ".jpg_b.dat").delete();
	}

	public static void jpeg(File file, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.BLUE);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ImageIO.write(image, "jpg", file);
	}

	/** How many of this process's open file descriptors name file. */
	public static long openCount(File file) throws IOException {
		// Linux only: each entry is a link to what that descriptor has open, and it is compared by
		// exact path.
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (IOException e) {
					// A descriptor that closes during the listing cannot be read and is not
					// counted.
					return false;
				}
			}).count();
		}
	}

	/** Runs the main looper until condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Delivers what background work posted to the main thread before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
