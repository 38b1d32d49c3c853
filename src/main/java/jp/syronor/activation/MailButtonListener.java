/*
 * Every click, whichever button was pressed, calls ActivationManager's static sendSupportMail; the
 * listener holds no state.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

import activation.ActivationManager;

/** Mail on the refusal dialog: the support mail with the device information. */
class MailButtonListener implements DialogInterface.OnClickListener {

	MailButtonListener(GActivation activation) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivationManager.sendSupportMail();
	}
}
