/*
 * Turns the ad callbacks into flags on a shared DialogState for polling: a load result ends
 * loading, and opening, reward and closing each set their own flag.
 */
package app.game;

import c.b.b.a.a.a0.c_2;

/** Keeps the rewarded ad's events in its DialogState. */
public class VideoAdListener implements c_2 {
	private final DialogState state;

	public VideoAdListener(DialogState state) {
		this.state = state;
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		state.loading = false;
		state.loaded = true;
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		state.loading = false;
		state.loaded = false;
	}

	@Override
	public void onRewardedVideoAdOpened() {
		state.shown = true;
	}

	@Override
	public void onRewarded() {
		state.rewarded = true;
	}

	@Override
	public void onRewardedVideoAdClosed() {
		state.closed = true;
		// A closed ad also clears loaded, so loaded stays false until another successful load.
		state.loaded = false;
	}
}
