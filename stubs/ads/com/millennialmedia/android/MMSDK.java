// Stand-in for the Millennial Media ad SDK, which no registry here serves: it serves no ad.
package com.millennialmedia.android;

public class MMSDK {
	/**
	 * Ignores the level, which the real SDK applies to its logging.
	 */
	public static void setLogLevel(int level) {
	}
}
