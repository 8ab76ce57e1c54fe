// Stand-in for the Google Mobile Ads SDK (no ad network here): only the members the app calls.
package com.google.android.gms.ads;

/**
 * Stand-in: an ad size in dp.
 */
public class AdSize {
	/** The banner size, 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int widthDp;
	final int heightDp;

	/**
	 * Private in this stub; the SDK's AdSize has a public width and height constructor for custom
	 * sizes.
	 */
	private AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
