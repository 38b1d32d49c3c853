/*
 * Test-side host for the app under Robolectric. Each new AppHost resets ActivationManager, sends
 * AsyncTasks to a paused executor and gives the installed package a signature. Static helpers
 * write meta-data, pop the next started intent and read the latest dialog. start, click and follow
 * all end in settle(), so after each of them a test sees the state left once every chain of UI
 * posts and AsyncTasks has run out.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import activation.ActivationManager;
import jp.syronor.activation.SyronorStartActivity;

/** The host's part under Robolectric: app meta-data, starting screens, idling the UI and background. */
public final class AppHost {
	/**
	 * AsyncTasks wait here and run on the test thread only when settle() calls runAll().
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	public AppHost() {
		ActivationManager.initialized = false; // a new process: nothing initialized yet
		// The override is static, so the executor of the most recently built AppHost takes every
		// AsyncTask.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// installed apps are signed; this certificate is not one the app accepts
		installed().signatures = new Signature[] {new Signature("30820122")};
	}

	/**
	 * This is the shadow's own PackageInfo, so changes made to it are what the app reads back from
	 * the package manager.
	 */
	private static PackageInfo installed() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	public static void meta(String key, String value) {
		// A null value is stored as well, and LauncherTest uses that to give no authCode.
		installed().applicationInfo.metaData.putString(key, value);
	}

	// The app's server addresses (meta-data) at the local stand-in
	public static void pointAt(CertifyServer certify) {
		// Each URL stops at its query key so that the app can append its code.
		meta("accessURL", certify.base() + "certify?app_code=");
		meta("browserURL", certify.base() + "cookieget?app_code=");
		meta("contactURL", certify.base() + "site?app=");
	}

	public Activity launch() {
		return start(SyronorStartActivity.class, null);
	}

	// Starts the screen of the next started intent, as the platform would
	public Activity follow() throws ClassNotFoundException {
		return start(next());
	}

	public Activity start(Intent intent) throws ClassNotFoundException {
		// Needs an explicit intent, because the screen class is taken from the component's class
		// name.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	public Activity start(Class<? extends Activity> screen, Intent intent) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	// Runs the UI thread and the AsyncTasks until both are idle
	public void settle() {
		// Idling the main looper can queue AsyncTasks, and their results post back to it. The loop
		// therefore stops only after a pass that runs no background task, so a task that starts
		// another task takes two passes.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/**
	 * Removes the intent it returns, and gives null once nothing more has been started.
	 */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	public static String describe(AlertDialog dialog) {
		// Builds "title | message | positive / negative", the form LauncherTest compares against.
		return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | "
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
	}
}
