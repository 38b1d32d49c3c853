// Stand-in for the Google Mobile Ads rewarded video ad (obfuscated c.b.b.a.a.a0.b, RewardedVideoAd).
package c.b.b.a.a.a0;

/**
 * Has no methods, unlike RewardedVideoAd with its loadAd, show and isLoaded.
 */
public interface b_2 {
}
