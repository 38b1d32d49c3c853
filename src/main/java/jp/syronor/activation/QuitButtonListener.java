/*
 * Handles the quit button on the licence refusal dialog. It first clears ActivationManager's extra
 * info on both paths. Once the manager is initialized, the task goes to the back through its
 * navigator; otherwise the activity is finished.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

import activation.ActivationManager;

/** Quit on the refusal dialog: the task goes to the back, as on the own-server screen. */
class QuitButtonListener implements DialogInterface.OnClickListener {
	private final GActivation activation;

	QuitButtonListener(GActivation activation) {
		this.activation = activation;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivationManager.clearExtraInfo();
		if (ActivationManager.initialized) {
			ActivationManager.navigator.moveToBack(activation);
		} else {
			activation.finish();
		}
	}
}
