// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in interstitial: it never loads, so it is never loaded and shows nothing.
 */
public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	/**
	 * The id is dropped here; the SDK keeps it and needs it before loading.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	/** There is no ad network: nothing is loaded. */
	public void loadAd(AdRequest adRequest) {
	}

	/** Never loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** There is nothing to show. */
	public void show() {
	}
}
