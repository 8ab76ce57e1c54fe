// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in rewarded video ad: a load always fails (no fill), so it is never loaded, shows nothing
 * and never grants a reward.
 */
public class RewardedVideoAd {
	/** The error code of a load that found no ad to fill the request. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private RewardedVideoAdListener listener;

	/** Sets the listener. */
	public void a(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	/** Load: there is no ad network, so the listener is told the load failed. */
	public void a(String adUnitId, AdRequest adRequest) {
		if (listener != null) {
			listener.a(ERROR_CODE_NO_FILL);
		}
	}

	/** Is loaded: never. */
	public boolean a() {
		return false;
	}

	/** Show: there is nothing to show. */
	public void b() {
	}
}
