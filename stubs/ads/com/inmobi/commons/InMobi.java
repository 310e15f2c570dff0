// Stand-in for the InMobi ad SDK, which no registry here serves: it serves no ad.
package com.inmobi.commons;

import android.content.Context;

public class InMobi {
	/**
	 * Ignores context and appId; the real SDK initializes itself with them.
	 */
	public static void initialize(Context context, String appId) {
	}
}
