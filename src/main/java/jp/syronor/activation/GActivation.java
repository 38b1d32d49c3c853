/*
 * Runs the Google Play license check behind a non-cancelable progress dialog and routes its
 * outcome either to the main app or to a failure dialog. onCreate starts StartupCheckTask,
 * prepareLicenseCheck builds the checker and its callback, and runLicenseTask runs ActivationTask
 * in the background. LicenseCallback stores the verdict in the "syronorPref" preferences and posts
 * handleCheckResult to the UI thread, which rereads the stored flag before choosing a path. The
 * shared "GOOGLE_ACTIVATION_IS_OK" entry is always written and read through Utility.encode and
 * Utility.decode.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import activation.ActivationTask;
import game.syronor.activation.Utility;
import solrevex.toei.R;

/* GActivation.java

A wrapper around the Google Play check implementation.

*/
public final class GActivation extends Activity {
	// The library handling the Google Play check
	public com.android.vending.licensing.g licenseChecker;
	// The callback receiving the check result
	public com.android.vending.licensing.k licenseCallback;

	// Handler bound to the UI thread
	private Handler handler;

	// Background tasks for the startup check and the license check
	private AsyncTask startupTask;
	private AsyncTask licenseTask;

	// Progress dialog shown during the license check
	public ProgressDialog progressDialog;

	/**
	 * Marks the app as not activated, so isActivated returns false until saveActivation runs
	 * again.
	 */
	public static final synchronized void resetActivation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("FALSE"));
		editor.commit();
	}

	// When the check passes, mark the preference:
	static final synchronized long saveActivation(Context context, com.android.vending.licensing.q response) {
		long result = 0L;
		SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("TRUE"));
		editor.commit();
		Log.e("認証", "認証に成功したのでセーブを保存");
		return result;
	}

	/**
	 * Reads the stored flag back through Utility.decode; when the key is absent, the default
	 * "FALSE" goes through decode as well, and only a decoded value equal to "TRUE" counts.
	 */
	public static final synchronized boolean isActivated(Context context) {
		String result = "FALSE";
		SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		result = prefs.getString("GOOGLE_ACTIVATION_IS_OK", result);
		result = Utility.decode(result);
		return result.equals("TRUE");
	}

	// Starts the license check in the background:
	final void runLicenseTask() {
		licenseTask = new ActivationTask(this);
		licenseTask.execute(new Void[]{null});
	}

	final void prepareLicenseCheck() {
		try {
			// The callback must exist before the checker, because the checker is given no
			// reference to it here.
			licenseCallback = new LicenseCallback(this);
			String baseKey;
			// Licensing public key from the manifest meta-data, else the built-in one:
			try {
				ApplicationInfo ai = this.getPackageManager().getApplicationInfo(
						this.getPackageName(), PackageManager.GET_META_DATA);
				// ai.metaData is null when the manifest declares no meta-data; the resulting
				// exception lands in the catch below and selects the built-in key.
				String key = ai.metaData.getString("android.publickey");
				if (key == null || "".equals(key))
					key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
				baseKey = key;
			} catch (Exception ex) {
				baseKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			}
			licenseChecker = new com.android.vending.licensing.g(this, new com.android.vending.licensing.r(), baseKey);
		} catch (Exception ex) {
			// Any failure only logs, leaving licenseChecker null, which onDestroy tolerates.
			Log.e("GActivation", "PrepareCheck" + ex.toString());
		}
	}

	final void launchMain() {
		MarketManager.market.openMarket(this);
	}

	// Shows the failure dialog, or goes on with the next check when both markets are used
	public void showLicenseResult() {
		// With both markets in use, a failed Play check is not final: control passes to the next
		// market's check instead of the dialog.
		if (MarketManager.getMarketCode() == MarketCode.Both) {
			MarketManager.getInstance().start();
		} else {
			// The market fills in the dialog state first; showDialog(0) then builds the failure
			// dialog in onCreateDialog.
			MarketManager.market.prepareDialog(this);
			showDialog(0);
		}
	}

	public void handleCheckResult() {
		// The stored preference, not the callback argument, decides the branch, so a saved success
		// from an earlier run also launches the app.
		if (isActivated(getApplicationContext()) == true) {
			saveActivation(this, null);
			MarketManager.market.reportResult(this);
			launchMain();
		} else {
			resetActivation(this);
			MarketManager.market.reportResult(this);
			showLicenseResult();
		}
	}

	// The back key sends the task to the background instead of closing it:
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On ACTION_DOWN the task goes to the background and the event is reported unhandled;
		// ACTION_UP is consumed, so super never sees a back press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				moveTaskToBack(true);
				return false;
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	// Application startup (UI)
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Created on the UI thread here, so LicenseCallback can post results back to it from the
		// checker's thread.
		handler = new Handler();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("License Check");
		progressDialog.setMessage(getString(R.string.ka_licensing));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Non-cancelable so the user cannot dismiss the check midway; onPause dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (MarketManager.getMarketCode() != MarketCode.Both) {
			Toast.makeText(this, "Now starting app...", Toast.LENGTH_SHORT).show();
		}

		startupTask = new StartupCheckTask(this);
		startupTask.execute(new Void[]{null});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 0:
				// The only case that builds a dialog: mail or quit, and the dialog cannot be
				// cancelled.
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.ka_failed)
				.setMessage(R.string.ka_unlicensed_dialog_body)
				.setPositiveButton(R.string.ka_mail_button, new MailButtonListener(this))
				.setNegativeButton(R.string.ka_quit_button, new QuitButtonListener(this))
				.setCancelable(false)
				.create();
				return dialog;

			case 1:
				launchMain();

			case 2:
				launchMain();

			case 3:
				showLicenseResult();

			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	// Releases the license checker:
	@Override
	protected void onDestroy() {
		if (licenseChecker != null) {
			licenseChecker.a();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (this.licenseTask != null) {
			// The running thread is interrupted only when the activity is finishing; otherwise the
			// task is just flagged cancelled, and both references are dropped either way.
			licenseTask.cancel(isFinishing());
		}
		licenseTask = null;

		if (this.startupTask != null) {
			startupTask.cancel(isFinishing());
		}
		startupTask = null;

		if (progressDialog != null){
			progressDialog.dismiss();
		}
		super.onPause();
	}

	// Receives the check result (on a background thread): stores it, then shows it on the UI thread
	public static class LicenseCallback implements com.android.vending.licensing.k {
		private final GActivation activation;

		public LicenseCallback(GActivation activation) {
			this.activation = activation;
		}

		// allow
		@Override
		public void b() {
			// A finishing activity gets no write and no UI update.
			if (!activation.isFinishing()) {
				saveActivation(activation, null);
				showResult();
			}
		}

		// dontAllow
		@Override
		public void c() {
			if (!activation.isFinishing()) {
				resetActivation(activation);
				showResult();
			}
		}

		// applicationError
		@Override
		public void a(c.a.c.a.e_2.a_2 code) {
			// Application errors are treated exactly like a refusal: the flag is reset and the
			// failure path runs.
			c();
		}

		private void showResult() {
			// The checker reports off the UI thread, so dialogs and activity starts are deferred
			// to the handler.
			activation.handler.post(new Runnable() {
				@Override
				public void run() {
					activation.handleCheckResult();
				}
			});
		}
	}
}
