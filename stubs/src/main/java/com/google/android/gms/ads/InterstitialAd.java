// Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads.InterstitialAd): configured only, loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Has no loadAd, show or isLoaded, unlike the SDK's InterstitialAd.
 */
public class InterstitialAd {
	/** The listener it was given. */
	public AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		// Kept in the public field that GActivityTest reads, whereas the SDK exposes the listener
		// only through getAdListener.
		this.listener = listener;
	}
}
