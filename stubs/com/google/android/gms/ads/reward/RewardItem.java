// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads.reward;

/**
 * Stand-in: the reward an ad grants. The app reads nothing from it, and the stand-in never grants
 * one.
 */
public interface RewardItem {
}
