// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView): an empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import c.b.b.a.f.a.tm2;

/**
 * A plain View, while the SDK's AdView is a ViewGroup that hosts the ad.
 */
public class AdView extends View {
	/** The banner's ad controller; GActivity reads it on pause, resume and destroy. */
	public tm2 a = new tm2();

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Empty, so no request is sent and no ad is shown, unlike the SDK's loadAd; the unit id and
	 * size setters above drop their values too.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
