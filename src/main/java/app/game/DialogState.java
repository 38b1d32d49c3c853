/*
 * A holder with no methods: its flags start false, VideoAdListener sets them, and readers poll
 * them instead of getting callbacks.
 */
package app.game;

import c.b.b.a.a.a0.b_2;
import c.b.b.a.a.a0.c_2;

/**
 * The rewarded-ad state GActivity keeps as rewardedAdState: the ad, its listener and the flags the
 * listener sets for the game to poll.
 */
public class DialogState {
	public b_2 rewardedAd;
	public c_2 listener;
	public boolean loading;
	public boolean loaded;
	public boolean shown;
	public boolean rewarded;
	public boolean closed;
}
