// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads.reward;

/**
 * Stand-in listener of a rewarded video ad. The stand-in only ever calls onRewardedVideoAdFailedToLoad.
 */
public interface RewardedVideoAdListener {
	/** The ad loaded and can be shown. */
	void onRewardedVideoAdLoaded();

	/** The ad failed to load, with an AdRequest error code. */
	void onRewardedVideoAdFailedToLoad(int errorCode);

	/** The user earned the reward. */
	void onRewarded(RewardItem rewardItem);

	/** The ad opened. */
	void onRewardedVideoAdOpened();

	/** The video started. */
	void onRewardedVideoStarted();

	/** The ad closed. */
	void onRewardedVideoAdClosed();

	/** The user left the app from the ad. */
	void onRewardedVideoAdLeftApplication();
}
