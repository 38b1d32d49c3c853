// Stand-in for the Google Mobile Ads listener (com.google.android.gms.ads.AdListener): the callbacks the app overrides.
package com.google.android.gms.ads;

/**
 * Has only three callbacks; the SDK's AdListener also has onAdOpened, onAdClicked and
 * onAdLeftApplication.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
