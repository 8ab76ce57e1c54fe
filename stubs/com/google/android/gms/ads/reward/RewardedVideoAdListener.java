// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads.reward;

/**
 * Stand-in listener of a rewarded video ad. The stand-in only ever calls a(int).
 */
public interface RewardedVideoAdListener {
	/** The ad loaded and can be shown. */
	void a();

	/** The ad failed to load, with an AdRequest error code. */
	void a(int errorCode);

	/** The user earned the reward. */
	void a(RewardItem rewardItem);

	/** The ad opened. */
	void b();

	/** The video started. */
	void c();

	/** The ad closed. */
	void d();

	/** The user left the app from the ad. */
	void e();
}
