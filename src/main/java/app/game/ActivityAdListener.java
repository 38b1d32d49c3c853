/*
 * Three callbacks write one boolean on the activity, and a closed ad counts as not loaded, the
 * same as a failed load.
 */
package app.game;

import com.google.android.gms.ads.AdListener;

import solrevex.toei.GActivity;

/** Keeps whether the interstitial is loaded in GActivity.isLoaded. */
public class ActivityAdListener extends AdListener {
	private final GActivity activity;

	public ActivityAdListener(GActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		activity.isLoaded = true;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		activity.isLoaded = false;
	}

	@Override
	public void onAdClosed() {
		// The flag then stays false until the next onAdLoaded.
		activity.isLoaded = false;
	}
}
