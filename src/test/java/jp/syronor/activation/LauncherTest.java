/*
 * Launcher and activation tests driven through AppHost. SyronorStartActivity reads the authCode
 * meta-data and starts GActivation, whose licence check ends in a refusal dialog because the
 * licensing checker here always refuses. The tests cover that dialog's mail and quit buttons,
 * repeated launches, the hand-over to GActivity after a passed check, and the crash handler the
 * launcher installs. Each test gets a new AppHost, which starts it with ActivationManager
 * uninitialised.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import activation.ActivationManager;
import activation.ExtraInfo;
import host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import solrevex.toei.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private final AppHost host = new AppHost();

	private static void assertStarted(Class<?> screen) {
		// Takes the next started intent off the queue, so a later follow() sees the one after it.
		assertEquals(screen.getName(), AppHost.next().getComponent().getClassName());
	}

	// Launch and Google check up to its refusal dialog
	private GActivation refused() throws Exception {
		// launch() starts the launcher, then follow() opens the GActivation it started and settles
		// its licence check, which here is always refused.
		host.launch();
		return (GActivation) host.follow();
	}

	@Test
	public void j1_launcherOpensTheLicenceScreenOfItsCode() {
		host.launch();
		assertStarted(GActivation.class);
		// With no meta() call, the package's own meta-data gives the Android market code.
		assertEquals(MarketCode.Android, MarketManager.getMarketCode());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
	}

	@Test
	public void j1_unknownMissingOrUncheckedCodeStartsNothing() {
		for (String code : new String[] {"Other", "Yahoo", "Tstore", null}) {
			// Resets ActivationManager.initialized so that each code is tried as in a new process.
			new AppHost();
			AppHost.meta("authCode", code);
			Activity launcher = host.launch();
			assertNull(code, AppHost.next());
			// Only a null code finishes the launcher. "Other" starts nothing and stays open, while
			// null starts nothing and finishes.
			assertEquals(code, code == null, launcher.isFinishing());
		}
	}

	@Test
	public void j2_googleCheckRefuses() throws Exception {
		GActivation screen = refused();
		assertEquals(screen.getString(R.string.ka_failed) + " | " + screen.getString(R.string.ka_unlicensed_dialog_body) + " | "
				+ screen.getString(R.string.ka_mail_button) + " / " + screen.getString(R.string.ka_quit_button),
				AppHost.describe(AppHost.dialog()));
		// The refusal leaves no progress dialog up, no activation and no next screen.
		assertFalse(screen.progressDialog.isShowing());
		assertFalse(GActivation.isActivated(screen));
		assertNull(AppHost.next());
	}

	@Test
	public void j2_secondStartIsRefusedBeforeAndAfterTheCheck() throws Exception {
		host.launch();
		// Kept unfollowed so that a launch can be tried before this GActivation has run its check.
		Intent unfinished = AppHost.next();
		host.launch();
		assertStarted(GActivation.class);
		// Runs the kept GActivation to its refusal, so the third launch comes after a finished
		// check.
		host.start(GActivation.class, unfinished);
		host.launch();
		assertStarted(GActivation.class);
	}

	@Test
	public void j3_mailCarriesDeviceLinesAndRecordedErrors() throws Exception {
		GActivation screen = refused();
		ExtraInfo info = new ExtraInfo();
		// Recorded before the mail button is pressed so that it appears in the body, as its last
		// line shows.
		info.code = 304;
		info.message = "server down";
		ActivationManager.addExtraInfo(info);
		host.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent mail = AppHost.next();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));
		assertEquals(screen.getString(R.string.ka_mailtitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith(screen.getString(R.string.ka_mailbody) + "App:solrevex.toei\nBrand:"));
		for (String line : new String[] {"Device:", "OS:", "Time:", "Language:", "Init:Android\nMarket:"}) {
			assertTrue(line, body.contains("\n" + line));
		}
		// After a blank line come the network states, then each recorded error as code:"message".
		// Here 304 and "server down" give 304:"server down".
		assertTrue(body, body.endsWith("\n\n3G:CONNECTED\nwifi:DISCONNECTED\n304:\"server down\"\n"));
	}

	@Test
	public void j4_quitSendsTheTaskBack() throws Exception {
		GActivation screen = refused();
		host.click(AppHost.dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Quit moves the task to the back instead of starting anything.
		assertTrue(shadowOf(screen).isTaskMovedToBack());
		assertNull(AppHost.next());
	}

	@Test
	public void j7_launchAfterAPassedCheckStartsTheGame() {
		SyronorStartActivity launcher = (SyronorStartActivity) host.launch();
		assertStarted(GActivation.class);
		// Run by hand, as a passed check would run it, because the check in these tests always
		// refuses.
		new LaunchRunnable(launcher).run();
		assertStarted(solrevex.toei.GActivity.class);
	}

	@Test
	public void j8_crashHandlerLogsAndPassesOnOnce() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passed = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed.add(ex));
		try {
			// Two launches are made, and the exception must still reach the handler set above
			// exactly once.
			host.launch();
			host.launch();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), passed);
			// The first log entry under the package's tag carries the crash itself.
			assertEquals(crash, ShadowLog.getLogsForTag("solrevex.toei").get(0).throwable);
		} finally {
			// Restores the JVM-wide handler so that later tests don't run with the app's
			// CrashHandler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
