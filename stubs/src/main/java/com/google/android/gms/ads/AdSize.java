// Stand-in for the Google Mobile Ads banner size (com.google.android.gms.ads.AdSize): only the size GActivity names.
package com.google.android.gms.ads;

/**
 * Holds no width or height, unlike the SDK's AdSize constants.
 */
public class AdSize {
	/** The banner size. */
	public static final AdSize f = new AdSize();
}
