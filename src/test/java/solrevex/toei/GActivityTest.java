/*
 * Builds GActivity directly with Robolectric rather than through the launcher. Checks what
 * onCreate puts in the content frame, what pause, resume and destroy do to the scene and the ads,
 * and how the screen reacts to its inputs. The ads have no service behind them: the rewarded ad is
 * a vg whose listener holder d can be read, and the interstitial keeps its listener in a field.
 * The tests therefore call those listeners themselves instead of waiting for ad events.
 */
package solrevex.toei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.game.ActivityAdListener;
import app.game.DialogState;
import app.game.GameScene;

import c.b.b.a.a.a0.c_2;
import c.b.b.a.f.a.vg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game screen as the launcher starts it: open and tear down, ad listeners, permission result,
 * the feedback form's send. */
@RunWith(RobolectricTestRunner.class)
public class GActivityTest {

	@Test
	public void opensWithSceneAndBottomBannerAndTearsDown() {
		ActivityController<GActivity> controller = Robolectric.buildActivity(GActivity.class).setup();
		GActivity activity = controller.get();
		GameScene scene = activity.mainView;
		ViewGroup content = activity.findViewById(android.R.id.content);
		// onCreate's order in the content frame is the scene first, then the banner container
		// docked at the bottom.
		assertSame(scene, content.getChildAt(0));
		assertSame(activity.adContainer, content.getChildAt(1));
		assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
		assertEquals(Gravity.BOTTOM, activity.adContainer.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertSame(activity.adView, activity.adContainer.getChildAt(0));
		assertSame(activity.webOverlay.webView, activity.webOverlay.frame.getChildAt(0));
		vg ad = (vg) activity.rewardedAdState.rewardedAd;
		// onCreate registered the rewarded listener in the ad's holder, and the holder stays
		// readable after destroy.
		assertSame(activity.rewardedAdState.listener, ad.d.a);

		// pause sets the scene's keyguardLocked and resume clears it.
		controller.pause();
		assertTrue(scene.keyguardLocked);
		controller.resume();
		assertFalse(scene.keyguardLocked);
		// Without a render thread, requestStop only raises the flags the thread would act on.
		controller.pause().stop().destroy();
		// Destroy leaves the scene flagged to quit and not running, drops the activity's
		// references and unregisters the rewarded listener. ad was captured before destroy, so its
		// holder can still be read.
		assertTrue(scene.quitRequested);
		assertFalse(scene.running);
		assertNull(activity.mainView);
		assertNull(activity.rewardedAdState);
		assertNull(ad.d.a);
	}

	@Test
	public void adListenersKeepTheirFlags() {
		GActivity activity = Robolectric.buildActivity(GActivity.class).setup().get();
		DialogState state = activity.rewardedAdState;
		// The rewarded listener is taken from the holder, because no ad service is there to call
		// it.
		c_2 rewarded = ((vg) state.rewardedAd).d.a;
		// Set by hand, as a load request would set it, so that the callbacks' clearing can be
		// seen.
		state.loading = true;
		rewarded.onRewardedVideoAdLoaded();
		assertFalse(state.loading);
		assertTrue(state.loaded);
		rewarded.onRewardedVideoAdOpened();
		rewarded.onRewarded();
		rewarded.onRewardedVideoAdClosed();
		// Opened, rewarded and closed each leave their own flag set, and closing also drops
		// loaded.
		assertTrue(state.shown && state.rewarded && state.closed);
		assertFalse(state.loaded);
		state.loading = true;
		// A failed load clears loading without setting loaded.
		rewarded.onRewardedVideoAdFailedToLoad(3);
		assertFalse(state.loading || state.loaded);

		// GActivity gave the interstitial an ActivityAdListener, kept in the listener field.
		ActivityAdListener interstitial = (ActivityAdListener) activity.interstitialAd.listener;
		interstitial.onAdLoaded();
		assertTrue(activity.isLoaded);
		interstitial.onAdClosed();
		assertFalse(activity.isLoaded);
		interstitial.onAdLoaded();
		// After loaded and then failed, isLoaded ends false, as it does after a close.
		interstitial.onAdFailedToLoad(0);
		assertFalse(activity.isLoaded);
	}

	@Test
	public void permissionResult1000ClearsAwaitingInput() {
		GActivity activity = Robolectric.buildActivity(GActivity.class).setup().get();
		activity.mainView.awaitingInput = true;
		// Request code 7 changes nothing. Only 1000 clears awaitingInput, even with a denied
		// result (-1).
		activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
		assertTrue(activity.mainView.awaitingInput);
		activity.onRequestPermissionsResult(1000, new String[] {"p"}, new int[] {-1});
		assertFalse(activity.mainView.awaitingInput);
	}

	@Test
	public void sendOnTheFormStoresItsInputAndPutsTheSceneBack() {
		GActivity activity = Robolectric.buildActivity(GActivity.class).setup().get();
		// A hand-built form: two EditTexts in inputFields and a button whose click listener is the
		// activity.
		LinearLayout form = new LinearLayout(activity);
		for (int i = 0; i < 2; i++) {
			activity.inputFields[i] = new EditText(activity);
			activity.inputFields[i].setText(i == 0 ? "toei" : "hello");
			form.addView(activity.inputFields[i]);
		}
		Button send = new Button(activity);
		send.setOnClickListener(activity);
		form.addView(send);
		// The form replaces the scene as content, so the send must put the scene back.
		activity.setContentView(form);
		// Set as a pending input result would set it, and the send must clear it.
		activity.waitingForResult = true;
		// Returns true because the activity is the button's click listener.
		assertTrue(send.performClick());
		assertEquals("toei", activity.userName);
		assertEquals("hello", activity.userComment);
		assertSame(activity.mainView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(activity.mainView.resultReady);
		assertFalse(activity.waitingForResult);
	}

	@Test
	public void closeButtonAndBackTakeTheWebOverlayDown() {
		GActivity activity = Robolectric.buildActivity(GActivity.class).setup().get();
		// -1 by -1 is MATCH_PARENT in both directions.
		LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(-1, -1);
		activity.addContentView(activity.webOverlay.frame, full);
		activity.webOverlay.active = true;
		// The close button deactivates the overlay and removes its frame, and the banner container
		// stays second in the content frame.
		assertTrue(activity.webOverlay.closeButton.performClick());
		assertFalse(activity.webOverlay.active);
		assertNull(activity.webOverlay.frame.getParent());
		assertSame(activity.adContainer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1));

		activity.addContentView(activity.webOverlay.frame, full);
		activity.webOverlay.active = true;
		// While the overlay is up, Back returns false, closes the overlay and leaves the activity
		// open.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.webOverlay.active);
		assertNull(activity.webOverlay.frame.getParent());
		assertFalse(activity.isFinishing());
	}
}
