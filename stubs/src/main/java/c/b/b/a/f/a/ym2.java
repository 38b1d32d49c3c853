// Stand-in for the Google Mobile Ads entry point (obfuscated c.b.b.a.f.a.ym2): hands out a rewarded ad with no service.
package c.b.b.a.f.a;

import android.content.Context;

import c.b.b.a.a.a0.b_2;

public class ym2 {
	private static final ym2 INSTANCE = new ym2();

	public static ym2 d() {
		return INSTANCE;
	}

	/** The rewarded video ad for a context. */
	public b_2 a(Context context) {
		// The context is ignored and each call gives a new ad with no service behind it, whereas
		// MobileAds builds its rewarded ad from the context.
		return new vg();
	}
}
