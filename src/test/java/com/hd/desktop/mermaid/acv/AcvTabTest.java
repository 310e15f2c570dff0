/*
 * Builds the tab activity and checks, for each tag in order, the spec's indicator image resource
 * and the screen class that its intent starts.
 */
package com.hd.desktop.mermaid.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabHost;

import com.hd.desktop.mermaid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcvTabTest {

	@Test
	public void startsWithItsFourTabs() {
		AcvTab tab = Robolectric.buildActivity(AcvTab.class).setup().get();
		TabHost tabHost = tab.getTabHost();
		String[] tags = { "new", "hot", "star", "categories" };
		// The arrays are matched to the tags by index.
		Class<?>[] screens = { AcvLatest.class, AcvHot.class, AcvStar.class, AcvAppsList2.class };
		int[] images = { R.drawable.xml_tab_new, R.drawable.xml_tab_hot, R.drawable.xml_tab_star, R.drawable.xml_tab_apps };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			// The indicator is a view whose image sits under the id iv.
			ImageView iv = (ImageView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.iv);
			assertNotNull(iv.getDrawable());
			// getCreatedFromResId ties the drawable back to the resource it was loaded from.
			assertEquals(images[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}
}
