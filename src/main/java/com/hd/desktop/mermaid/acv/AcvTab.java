/*
 * Fullscreen tab container that hosts four child activities (latest, hot, star and an apps list)
 * in one TabHost. onCreate sets up the window, fetches the TabHost into mTabHost, then adds each
 * tab through creatTab, which builds the tab's indicator with creatTabView from one shared layout
 * and a different image. The back key is consumed here instead of closing the activity.
 */
package com.hd.desktop.mermaid.acv;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.hd.desktop.mermaid.R;
import com.inmobi.commons.InMobi;
import com.millennialmedia.android.MMSDK;

public class AcvTab extends TabActivity {

	static final String TAG = "*******************MTG************";

	TabHost mTabHost;
	int preTab;
	int nowTab;
	/**
	 * Default height; getScreenInfo replaces it with a value scaled to the screen width.
	 */
	int tabWidgetHeight = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature must come before super.onCreate and before any
		// content is set, or the title request has no effect.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MMSDK.setLogLevel(3);
		InMobi.initialize(AcvTab.this, "YOUR_INMOBI_APP_ID");
		// mTabHost must be assigned before the creatTab calls below, which add to it.
		mTabHost = getTabHost();

		// Tabs are indexed in the order they are added, so new, hot and star get indices 0, 1 and
		// 2, matching TAB_NEW, TAB_HOT and TAB_STAR.
		Intent intentNew = new Intent(AcvTab.this, AcvLatest.class);
		creatTab("new", intentNew);
		Intent intentHot = new Intent(AcvTab.this, AcvHot.class);
		creatTab("hot", intentHot);
		Intent intentStar = new Intent(AcvTab.this, AcvStar.class);
		creatTab("star", intentStar);
		Intent intentCategories = new Intent(AcvTab.this, AcvAppsList2.class);
		creatTab("categories", intentCategories);

	}

	/**
	 * The same text serves as the tab's tag and as the key that picks the indicator image.
	 */
	void creatTab(String txt, Intent intent) {
		mTabHost.addTab(mTabHost.newTabSpec(txt).setIndicator(creatTabView(txt))
				.setContent(intent));

	}

	/**
	 * Only the four known texts get a view; any other text leaves tabTop null.
	 */
	View creatTabView(String txt) {
		View tabTop = null;
		if (txt.equals("new")) {
			tabTop = LayoutInflater.from(AcvTab.this).inflate(
					R.layout.tab_view_layout, null);
			ImageView iv = (ImageView) tabTop.findViewById(R.id.iv);
			iv.setImageResource(R.drawable.xml_tab_new);
		} else if (txt.equals("hot")) {
			tabTop = LayoutInflater.from(AcvTab.this).inflate(
					R.layout.tab_view_layout, null);
			ImageView iv = (ImageView) tabTop.findViewById(R.id.iv);
			iv.setImageResource(R.drawable.xml_tab_hot);
		} else if (txt.equals("star")) {
			tabTop = LayoutInflater.from(AcvTab.this).inflate(
					R.layout.tab_view_layout, null);
			ImageView iv = (ImageView) tabTop.findViewById(R.id.iv);
			iv.setImageResource(R.drawable.xml_tab_star);
		} else if (txt.equals("categories")) {
			tabTop = LayoutInflater.from(AcvTab.this).inflate(
					R.layout.tab_view_layout, null);
			ImageView iv = (ImageView) tabTop.findViewById(R.id.iv);
			iv.setImageResource(R.drawable.xml_tab_apps);
		}

		return tabTop;
	}

	private static final int TAB_COUNT = 4;
	private static final int TAB_NEW = 0;
	private static final int TAB_HOT = 1;
	private static final int TAB_STAR = 2;

	// Scales the tab bar height so that TAB_COUNT tab images fill the screen width.
	void getScreenInfo() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float scale = 1;
		// With scale fixed at 1, this is just the raw screen width in pixels.
		int w_screen = Math.round(dm.widthPixels * scale);
		Drawable drawable = getResources().getDrawable(R.drawable.tab_latest);
		// For example, a 720 px wide screen and a 160x60 drawable give 60 * 720 / (4 * 160) = 68.
		// The 1.0f keeps the division in floating point.
		tabWidgetHeight = Math.round(drawable.getIntrinsicHeight()
				* (w_screen / (1.0f * TAB_COUNT * drawable.getIntrinsicWidth())));
		System.out.println("heigth:" + tabWidgetHeight);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for BACK consumes the key, so pressing back does not finish this
		// activity; all other keys keep the default handling.
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}
}
