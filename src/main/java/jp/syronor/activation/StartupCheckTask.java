/*
 * Runs GActivation.prepareLicenseCheck on AsyncTask's background thread, then runLicenseTask in
 * onPostExecute on the UI thread, so the licence check starts only after preparation has returned.
 */
package jp.syronor.activation;

import android.os.AsyncTask;

/** Prepares the licence checker off the UI thread, then starts the licence check. */
class StartupCheckTask extends AsyncTask<Void, Void, Void> {
	private final GActivation activation;

	StartupCheckTask(GActivation activation) {
		this.activation = activation;
	}

	@Override
	protected Void doInBackground(Void... params) {
		activation.prepareLicenseCheck();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activation.runLicenseTask();
	}
}
