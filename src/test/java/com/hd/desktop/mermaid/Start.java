/*
 * Launches the app's tab screen and categories screen under Robolectric against a server address
 * and prints what they show. Nothing is asserted beyond the wait's time limit.
 */
package com.hd.desktop.mermaid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.hd.desktop.mermaid.acv.AcvCategories;
import com.hd.desktop.mermaid.acv.AcvTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app under Robolectric: its launcher activity AcvTab, pointed at the server given as
 * -Dserver (by default the server replacement at http://localhost:8080/), and its second launcher
 * entry AcvCategories. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The -Dserver system property overrides the default address; both preference keys are
		// written before any activity reads them.
		TestServer.pointAt(System.getProperty("server", "http://localhost:8080/"));
		AcvTab tab = Robolectric.buildActivity(AcvTab.class).setup().get();
		TabHost tabHost = tab.getTabHost();
		System.out.println(tab.getTitle() + " started, tab " + tabHost.getCurrentTabTag());

		// Robolectric's tab host starts no tab's activity; Android's starts the current tab's at once.
		TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tabHost.getCurrentTabTag());
		Intent intent = shadowOf(spec).getContentAsIntent();
		// Builds the current tab's screen from the class named in its intent, and passes that
		// intent on.
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Adapter grid = ((GridView) screen.findViewById(R.id.grid)).getAdapter();
		View refresh = screen.findViewById(R.id.main_refresh);
		// The first screen is done when refresh shows, or when a thumbnail is in and the app's
		// background tasks have ended.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// && binds tighter than ||, so the wait ends when refresh is visible, or when a first
		// thumbnail is in and the pool is idle; waitFor fails after 20 seconds.
		TestServer.waitFor(() -> refresh.getVisibility() == View.VISIBLE
				|| grid.getItem(0) != null && tasks.getActiveCount() == 0);
		int shown = 0;
		for (int i = 0; i < grid.getCount(); i++) {
			// A non-null item counts as a shown thumbnail.
			shown += grid.getItem(i) != null ? 1 : 0;
		}
		// Zero prints as "no", for example "tab hot: no wallpapers shown, refresh shown".
		System.out.println("tab " + tabHost.getCurrentTabTag() + ": " + (shown == 0 ? "no" : shown) + " wallpapers shown"
				+ (refresh.getVisibility() == View.VISIBLE ? ", refresh shown" : ""));
	}

	@Test
	public void categories() {
		AcvCategories categories = Robolectric.buildActivity(AcvCategories.class).setup().get();
		ListView list = categories.findViewById(R.id.categoriesList);
		System.out.println(categories.getTitle() + " started: " + list.getAdapter().getCount() + " categories listed");
	}
}
