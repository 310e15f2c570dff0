/*
 * Gives the screens shared state and blocking network helpers: every fetch goes through getBytes,
 * getXml parses the XML answers, and getAllPages, getPageData and getAllApps turn those documents
 * into lists. Any failure, from the connection to the parse, comes back as null rather than as an
 * exception, so callers test for null. The fetches run on the calling thread, and mIConnect hands
 * the open stream to the viewer so that it can report progress. The handler shows the ad layout
 * after a random delay.
 */
package com.hd.desktop.mermaid.acv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hd.desktop.mermaid.AppUnit;
import com.hd.desktop.mermaid.Debug;
import com.hd.desktop.mermaid.MySharedPreferences;
import com.hd.desktop.mermaid.Wall;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Base of the app's screens: the screen width, the ad layouts and the calls to the wallpaper
 * and apps servers. Server answers are XML: a folder's page list is
 * {@code <pages><total>N</total><page>id</page>...</pages>}, a page is
 * {@code <walls><wall thumb=".." big=".."/>...</walls>} and the apps list is
 * {@code <apps><app name=".." icon=".." package=".."/>...</apps>}.
 */
public class AcvBase extends Activity {

	/** The display width in pixels, set in onCreate before the screens' initData reads it. */
	int screenWidth;
	/** Offset of the current screen's first wall in the page data. */
	int indexNum = 0;
	String CATEGORY_NAME;
	/** The wall count of the folder whose page list getAllPages read last. */
	String totalNums = null;
	/** The length of the full image that mIConnect reads. */
	int contentLength = 0;

	LinearLayout adLayout;
	RelativeLayout mmAdLayout;
	RelativeLayout imAdLayout;
	RelativeLayout amazonAdLayout;
	RelativeLayout facebookAdLayout;
	/** No ad network serves here, so this stays false. */
	boolean adRequestSuccess = false;
	/**
	 * Created with the activity on the main thread, so its messages are handled there.
	 */
	MyHandler mHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// widthPixels counts physical pixels, whatever the screen density.
		screenWidth = dm.widthPixels;
	}

	// Must be called before setContentView.
	void hiddenStatusbar() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	void initOtherAD(Context context) {
		// The ad SDKs are stand-ins that serve nothing: the ad layouts stay empty.
	}

	class MyHandler extends Handler {
		static final int MSG_SHOWAD = 1;

		@Override
		public void handleMessage(Message msg) {
			// adLayout may not be set yet; in that case the message is ignored.
			if (msg.what == MSG_SHOWAD && adLayout != null) {
				adLayout.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}

		// Shows the ad layout again after 500 to 3499 ms.
		void msg_showAd() {
			// For example, Math.random() of 0.5 gives (int) 1500 + 500 = 2000 ms.
			sendEmptyMessageDelayed(MSG_SHOWAD, (int) (Math.random() * 3000) + 500);
		}
	}

	/**
	 * Reads the page list of one block of 18 screens of folder: sets totalNums and returns the
	 * ids of the block's pages, or null when the fetch fails.
	 */
	List<String> getAllPages(Context context, String server, String folder, String page, String tag) {
		Debug.v(tag + " page list " + folder + page);
		Document document = getXml(server + folder + "pages/" + page);
		if (document == null) {
			return null;
		}
		// Only the first total element counts; when the fetch fails, totalNums keeps its earlier
		// value.
		totalNums = document.getElementsByTagName("total").item(0).getTextContent();
		List<String> pages = new ArrayList<String>();
		NodeList nodes = document.getElementsByTagName("page");
		for (int i = 0; i < nodes.getLength(); i++) {
			pages.add(nodes.item(i).getTextContent());
		}
		return pages;
	}

	// The walls of one page, or null when the fetch fails.
	List<Wall> getPageData(Context context, String page) {
		// page is a path relative to the main server, which is read from preferences at call time.
		Document document = getXml(new MySharedPreferences(context).getMainServer() + page);
		if (document == null) {
			return null;
		}
		List<Wall> walls = new ArrayList<Wall>();
		NodeList nodes = document.getElementsByTagName("wall");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			Wall wall = new Wall();
			// An absent attribute gives an empty string, not null.
			wall.thumb = element.getAttribute("thumb");
			wall.big = element.getAttribute("big");
			walls.add(wall);
		}
		return walls;
	}

	// The bytes of the thumbnail url of a wall of type (a list, a category or "wallpaper").
	byte[] mTConnect(Context context, String server, String url, String type) {
		// For example, type "All_view" and url "lake-.jpg" give <server>thumb/All_view/lake-.jpg.
		return getBytes(server + "thumb/" + type + "/" + url);
	}

	/**
	 * Fetches the full image id, sets contentLength and reads the body through the viewer's
	 * is2dataImage, which shows the progress. Null when the fetch fails.
	 */
	byte[] mIConnect(Context context, String server, String id, String type) {
		try {
			// An id such as "boat.jpg" gives <server>image/boat.jpg.
			HttpURLConnection connection = (HttpURLConnection) new URL(server + "image/" + id).openConnection();
			try {
				InputStream is = connection.getInputStream();
				// Read after the stream opens; it is -1 when the server sends no length.
				contentLength = connection.getContentLength();
				// context must be the AcvImage viewer; any other context fails the cast, and the
				// catch turns that into null.
				return ((AcvImage) context).is2dataImage(is, contentLength);
			} finally {
				// Runs whether the read succeeds or throws, so the connection is released either
				// way.
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// The apps of the list at url, or null when the fetch fails.
	List<AppUnit> getAllApps(Context context, String url) {
		Document document = getXml(url);
		if (document == null) {
			return null;
		}
		List<AppUnit> apps = new ArrayList<AppUnit>();
		NodeList nodes = document.getElementsByTagName("app");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			AppUnit app = new AppUnit();
			app.appName = element.getAttribute("name");
			app.appIconURL = element.getAttribute("icon");
			app.appPKGName = element.getAttribute("package");
			apps.add(app);
		}
		return apps;
	}

	byte[] getAppIcon(Context context, String user, String url, String extra) {
		// Fetches url as given through getBytes, so a failed fetch yields null.
		return getBytes(url);
	}

	// The body at url, or null when the fetch fails.
	byte[] getBytes(String url) {
		try {
			// An HTTP error status makes getInputStream throw, so error pages also come back as
			// null.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies at most 4096 bytes per read until read returns -1, so a 10000-byte body
				// needs at least three reads.
				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				is.close();
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// The XML document at url, or null when the fetch or the parse fails.
	Document getXml(String url) {
		// The whole body is in memory, and its connection is closed, before parsing starts.
		byte[] data = getBytes(url);
		if (data == null) {
			return null;
		}
		try {
			// A new factory is made per call; any parse error also becomes null, so callers cannot
			// tell bad XML from a failed fetch.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}
}
