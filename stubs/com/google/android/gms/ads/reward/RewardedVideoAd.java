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

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	/** There is no ad network, so the listener is told the load failed. */
	public void loadAd(String adUnitId, AdRequest adRequest) {
		if (listener != null) {
			// The failure arrives synchronously inside loadAd here; the SDK reports load results
			// later, on the main thread.
			listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
		}
	}

	/** Never loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** There is nothing to show. */
	public void show() {
	}
}
