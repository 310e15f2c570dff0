package com.hd.desktop.mermaid;

import com.hd.desktop.mermaid.acv.AcvTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: its launcher activity AcvTab, pointed at the server given as
 * -Dserver (by default the server replacement at http://localhost:8080/). Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		TestServer.pointAt(System.getProperty("server", "http://localhost:8080/"));
		AcvTab tab = Robolectric.buildActivity(AcvTab.class).setup().get();
		System.out.println(tab.getTitle() + " started, tab " + tab.getTabHost().getCurrentTabTag());
	}
}
