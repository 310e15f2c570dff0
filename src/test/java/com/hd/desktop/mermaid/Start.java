package com.hd.desktop.mermaid;

import com.hd.desktop.mermaid.acv.AcvTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: its launcher activity AcvTab, pointed at the server given as
 * -Dserver (by default the server replacement at http://localhost:8080/). Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		String server = System.getProperty("server", "http://localhost:8080/");
		RuntimeEnvironment.getApplication().getSharedPreferences(MySharedPreferences.PREFS_NAME, 0).edit()
				.putString(MySharedPreferences.MAIN_SERVER, server)
				.putString(MySharedPreferences.APPS_SERVER, server + "apps.xml").commit();
		AcvTab tab = Robolectric.buildActivity(AcvTab.class).setup().get();
		System.out.println(tab.getTitle() + " started, tab " + tab.getTabHost().getCurrentTabTag());
	}
}
