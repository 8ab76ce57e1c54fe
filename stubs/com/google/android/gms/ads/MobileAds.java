// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in: initialize does nothing; getRewardedVideoAdInstance gives the app's one rewarded video ad.
 */
public class MobileAds {
	private static RewardedVideoAd rewardedVideoAd;
	private static Context appContext;

	/**
	 * Both arguments are ignored here; the SDK starts up with them.
	 */
	public static void initialize(Context context, String applicationId) {
	}

	/** Returns the same RewardedVideoAd for every call within one application. */
	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		Context app = context.getApplicationContext();
		if (rewardedVideoAd == null || appContext != app) {
			rewardedVideoAd = new RewardedVideoAd();
			appContext = app;
		}
		return rewardedVideoAd;
	}
}
