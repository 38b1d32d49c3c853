import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import host.AppHost;
import host.CertifyServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as a device would, with the stand-ins in place, and prints what the
 * screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CertifyServer certify = new CertifyServer();
		AppHost host = new AppHost();
		AppHost.pointAt(certify);
		Activity screen = host.launch();
		for (Intent intent = AppHost.next(); intent != null; intent = AppHost.next()) {
			System.out.println("started: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
			if (intent.getComponent() != null) {
				screen = host.start(intent);
			}
		}
		System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View window = screen.getWindow().getDecorView();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + AppHost.describe((AlertDialog) dialog));
			window = dialog.getWindow().getDecorView();
		}
		System.out.println("screen: " + screen.getClass().getName());
		Bitmap png = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(png));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: target/start.png " + png.getWidth() + "x" + png.getHeight());
		certify.stop();
	}
}
