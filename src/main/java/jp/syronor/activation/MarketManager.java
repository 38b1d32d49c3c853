/*
 * Keeps the market code in a static field and passes init, isReady and start straight to the
 * ActivationManager singleton; the class holds no licence state of its own.
 */
package jp.syronor.activation;

import android.app.Activity;

import activation.ActivationManager;
import activation.ActivationManager.ActivationMode;

/**
 * The launcher's view of the licence check: a thin facade over ActivationManager.
 * Yahoo and Tstore map to no ActivationMode, so they are never ready and start nothing.
 */
public class MarketManager {

	// Where the check screens report to
	public static final Market market = new Market();

	private static final MarketManager instance = new MarketManager();
	private static MarketCode marketCode;

	public static MarketManager getInstance() {
		return instance;
	}

	public static MarketCode getMarketCode() {
		return marketCode;
	}

	// Call on the UI thread with the launcher, which is relaunched after a passed check.
	public MarketManager init(Activity activity, MarketCode code) {
		// The code is stored before the mode lookup, so getMarketCode returns it even when no mode
		// matches.
		marketCode = code;
		ActivationMode mode = null;
		// Names are compared exactly; with no match, mode stays null and is passed to initialize
		// as it is.
		for (ActivationMode m : ActivationMode.values()) {
			if (m.name().equals(code.name())) {
				mode = m;
			}
		}
		ActivationManager.getInstance().initialize(activity, mode);
		return this;
	}

	public boolean isReady() {
		// Asks the manager on each call, so the answer follows its current state.
		return ActivationManager.getInstance().isActivated();
	}

	public void start() {
		ActivationManager.getInstance().startActivation();
	}

	public static class Market {
		// After a passed check: relaunch the launcher
		public void openMarket(Activity activity) {
			ActivationManager.navigator.restartOrMoveToBack(activity);
		}

		// Before the refusal dialog
		public void prepareDialog(GActivation activation) {
			// Dismisses the progress dialog held by the activation object, so it does not stay on
			// screen with the refusal dialog.
			activation.progressDialog.dismiss();
		}

		// After the result is stored; ActivationManager keeps no result of its own
		public void reportResult(Activity activity) {
		}
	}
}
