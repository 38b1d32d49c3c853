/*
 * Entry activity that reads the market choice from manifest meta-data and hands it to
 * MarketManager. onStart maps the "authCode" string to a MarketCode, initialises the singleton
 * manager, and either lets it start its own check or calls prepareAndLaunch at once when it is
 * already ready. prepareAndLaunch gathers the package key and version data; on success it
 * continues through LaunchRunnable on the UI thread, and on any failure it starts the class named
 * by "PlayMainActivity" directly. onPause always finishes this activity.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

public class SyronorStartActivity extends Activity {

	// Set when the market manager is already ready on start
	private boolean licensed;
	private MarketManager marketManager;

	final SyronorStartActivity self = this;
	Activity hostActivity;

	// Package name plus the optional multi-package identifier
	String packageKey;
	// The app's version name
	String versionName;
	// The app's version code
	int versionCode;
	// Android release of the device
	String osRelease;
	int state; // 0  ->  ready, 1  ->  preparing the launch, 2  ->  direct launch
	String mainActivityName = "";

	// Starting application
	private void prepareAndLaunch() {

		// state tracks the launch: 1 while gathering data, 2 after falling back to the direct
		// launch.
		state = 1;

		boolean exception;

		PackageManager pm = getPackageManager();
		// The key defaults to the package name
		packageKey = hostActivity.getPackageName();
		try {
			exception = false;
			// Append the multi-package identifier from the meta-data, if any
			try {
				ApplicationInfo ai = hostActivity.getPackageManager().getApplicationInfo(
						hostActivity.getPackageName(), PackageManager.GET_META_DATA);
				String suffix = ai.metaData.getString("multi_package_identifier");
				if (suffix != null) {
					// The suffix is appended directly, e.g. package "a.b" with suffix "_x" gives
					// "a.b_x".
					packageKey = hostActivity.getPackageName() + suffix;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// This flag survives the version lookup below, so a missing package still ends in
				// the direct launch.
				exception = true;
			}
			// Version info of the app
			PackageInfo manifest;
			manifest = pm.getPackageInfo(getPackageName(), 0);
			versionName = manifest.versionName;
			versionCode = manifest.versionCode;
			osRelease = Build.VERSION.RELEASE;
		} catch (Exception except) {
			// Also covers a null metaData, whose NullPointerException reaches only this outer
			// catch.
			exception = true;
		}
		if (exception != true ) {
			// Continue the launch on the UI thread
			this.runOnUiThread(new LaunchRunnable(this));

		} else {
			// On failure, start the main activity directly
			state = 2;
			try {
				Class targetClass;
				ClassLoader cl = hostActivity.getClassLoader();
				boolean initialize = false;
				// Loaded without running static initialisers; a null or unknown mainActivityName
				// throws and finishes the activity.
				targetClass = Class.forName(mainActivityName, initialize, cl);
				Intent info = new Intent(self, targetClass);
				startActivity(info);
			} catch (Exception ex) {
				ex.printStackTrace();
				hostActivity.finish();
			}
		}
	}

	// The back key finishes the starter:
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				return false;
			}

			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	// The starter never stays in the background:
	@Override
	protected void onPause() {
		// Finishing on every pause means that leaving the screen ends this activity; a return to
		// the app goes through onCreate and onStart again.
		finish();
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Installs a process-wide handler for uncaught exceptions on every thread, not just this
		// activity's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		Log.d("Activation", "SyronorStartActivity");
		this.hostActivity = this;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			mainActivityName = ai.metaData.getString("PlayMainActivity");
			MarketCode marketCode = null;
			String authCode = ai.metaData.getString("authCode");
			// A missing "authCode" makes authCode null, so equals throws and the catch below
			// finishes the activity.
			if (authCode.equals("Android")) {
				marketCode = MarketCode.Android;
				Log.d("marketCode", "Market.Android");
			} else if (authCode.equals("Syronor")) {
				marketCode = MarketCode.Syronor;
				Log.d("marketCode", "Market.Syronor");
			} else if (authCode.equals("Auto")) {
				marketCode = MarketCode.Auto;
				Log.d("marketCode", "Market.Auto");
			} else if (authCode.equals("Disabled")) {
				marketCode = MarketCode.Disabled;
				Log.d("marketCode", "Market.Disabled");
			} else if (authCode.equals("Both")) {
				marketCode = MarketCode.Both;
				Log.d("marketCode", "Market.Both");
			} else if (authCode.equals("Yahoo")) {
				marketCode = MarketCode.Yahoo;
				Log.d("marketCode", "Market.Yahoo");
			} else if (authCode.equals("Tstore")) {
				marketCode = MarketCode.Tstore;
				Log.d("marketCode", "Market.Tstore");
			}

			// An unrecognised authCode stops here without launching; the activity stays until it
			// is paused.
			if (marketCode == null) {
				return;
			}

			marketManager = MarketManager.getInstance();
			marketManager.init(self, marketCode);

			// When the manager is not ready it drives the check itself; only an already-ready
			// manager launches from here.
			if (marketManager.isReady() == false) {
				marketManager.start();
			} else {
				licensed = true;
				state = 0;
				if (state == 0) {
					prepareAndLaunch();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			hostActivity.finish();
		}
	}
}
