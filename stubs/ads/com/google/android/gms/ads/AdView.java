// Stand-in for Google's ad view, which no registry here serves: it serves no ad.
package com.google.android.gms.ads;

public class AdView {
	/**
	 * Does nothing, unlike the SDK's, which resumes a paused ad view.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
