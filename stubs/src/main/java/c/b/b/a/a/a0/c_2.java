// Stand-in for the Google Mobile Ads rewarded video listener (obfuscated c.b.b.a.a.a0.c, RewardedVideoAdListener).
package c.b.b.a.a.a0;

public interface c_2 {
	void onRewardedVideoAdLoaded();

	void onRewardedVideoAdFailedToLoad(int errorCode);

	void onRewardedVideoAdOpened();

	/**
	 * Takes no RewardItem, unlike RewardedVideoAdListener.onRewarded, and onRewardedVideoStarted
	 * and onRewardedVideoAdLeftApplication are missing.
	 */
	void onRewarded();

	void onRewardedVideoAdClosed();
}
