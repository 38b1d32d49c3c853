// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest and its Builder): carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public AdRequest(Builder builder) {
	}

	/**
	 * There is no build() or setter here, whereas the SDK's Builder makes an AdRequest through
	 * build().
	 */
	public static class Builder {
	}
}
