/*
 * Robolectric tests of activation through the app's own certification server, each run against a
 * local CertifyServer started before the test and stopped after it. activate() sets the authCode
 * meta value, launches the app, takes the queued GO intent and starts ActivationActivity with it.
 * It then confirms the thanks dialog, checks that the browser is sent to the server's cookieget
 * URL, and comes back with a u_id deep link. It returns the message of the resulting refusal
 * dialog, whose error lines and bracketed codes the tests compare.
 */
package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import host.AppHost;
import host.CertifyServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import solrevex.toei.R;

@RunWith(RobolectricTestRunner.class)
public class OwnServerTest {
	private final AppHost host = new AppHost();
	private CertifyServer certify;

	@Before
	public void start() throws IOException {
		certify = new CertifyServer();
		// Pointing AppHost at this server before each test makes every URL checked below start
		// with this instance's base().
		AppHost.pointAt(certify);
	}

	@After
	public void stop() {
		certify.stop();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	// Launch with the code, confirm, come back from the browser with u_id; the refusal dialog's message
	private String activate(String code, String uid) throws Exception {
		AppHost.meta("authCode", code);
		host.launch();
		if (code.equals("Both")) {
			host.follow(); // the Google check refuses first
		}
		Intent go = AppHost.next();
		assertEquals("GO", go.getStringExtra("ACTIVATION"));
		host.start(ActivationActivity.class, go);
		// Only the dialog whose title matches ka_thanks_title gets its positive button clicked;
		// any other shown dialog is left alone.
		for (Dialog confirm : ShadowDialog.getShownDialogs()) {
			if (text(R.string.ka_thanks_title).equals(shadowOf(confirm).getTitle())) {
				host.click((AlertDialog) confirm, AlertDialog.BUTTON_POSITIVE);
			}
		}
		// Only the prefix is compared, so the stime value that follows it can be anything.
		assertTrue(AppHost.next().getDataString().startsWith(certify.base() + "cookieget?app_code=toei&stime="));
		host.start(ActivationActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("solrevex-toei://activation?u_id=" + uid + "&device_name=d&os_version=15&carrier=c")));
		AlertDialog refusal = AppHost.dialog();
		assertEquals(text(R.string.ka_failed), shadowOf(refusal).getTitle());
		return shadowOf(refusal).getMessage().toString();
	}

	@Test
	public void j5_ownServerRefusesAndListsTheErrors() throws Exception {
		String message = activate("Syronor", "NO DATA");
		// The expected text is the first failure string, then one "・[text]" line per error, then
		// the second failure string, followed by the four bracketed codes in order.
		assertEquals(text(R.string.ka_failed_message) + "\n・[" + text(R.string.ka_invalid_cookie) + "]\n・["
				+ text(R.string.ka_not_purchased) + "]" + text(R.string.ka_failed_message2) + "[111][301][111][0]", message);
		host.click(AppHost.dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The negative button sends the user to the server's site page for app toei, which appears
		// as the next queued intent.
		assertEquals(certify.base() + "site?app=toei", AppHost.next().getDataString());
	}

	@Test
	public void j5_noServerRecords304() throws Exception {
		// With the server stopped before activate(), the check cannot reach it. The message then
		// holds the server-failure text, and 304 appears in the third bracket.
		certify.stop();
		String message = activate("Syronor", "u1");
		assertTrue(message, message.contains(text(R.string.ka_server_failure)) && message.endsWith("[111][111][304][0]"));
	}

	@Test
	public void j6_bothRunsTheOwnServerCheckAfterGoogle() throws Exception {
		String message = activate("Both", "u1");
		// Here the message ends with three codes, [111][111][0], after the Google refusal has been
		// taken by follow().
		assertTrue(message, message.endsWith("[111][111][0]"));
	}
}
