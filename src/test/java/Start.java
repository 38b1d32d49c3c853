/*
 * A single Robolectric test that drives either the app's launch flow or, when the game property is
 * set, the game loop, printing each step to standard output. The launch flow starts AppHost
 * against a local CertifyServer and drains AppHost's queue of started intents, so the last screen
 * started wins. It then prints toasts and any showing alert dialog and renders the topmost window
 * to target/start.png. game() builds a GameRun, echoes its log, and runs an optional save, script
 * and taps. show() prints the text window and the visible menus after each batch of frames.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.anim.LogBuffer;
import app.game.GameRun;
import app.game.GameScene;
import app.game.GridView;
import app.game.PaletteScreen;

import host.AppHost;
import host.CertifyServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as a device would, with the stand-ins in place, and prints what the
 * screen shows. Run: mvn -q test -Dtest=Start
 * With -Dgame it starts GActivity directly (behind the licence check), calls the surface callbacks as the
 * window would and runs frames with the renderer stand-in; -Dgame.script=<file> runs a script block from
 * section -Dgame.section (default MAIN), -Dgame.taps="x,y x,y" taps design points one after another, and
 * -Dgame.frames=N (default 60) frames run before each look at the screen; -Dgame.save=<file> is the saved
 * state read at the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Only the presence of -Dgame is checked, so even an empty value takes the game path, and
		// the launch flow and its server are never created.
		if (System.getProperty("game") != null) {
			game();
			return;
		}
		CertifyServer certify = new CertifyServer();
		AppHost host = new AppHost();
		AppHost.pointAt(certify);
		Activity screen = host.launch();
		// Intents are taken off AppHost's queue in the order the app sent them. Only those naming
		// a component are started; implicit ones, which carry just an action or data, are printed
		// and skipped.
		for (Intent intent = AppHost.next(); intent != null; intent = AppHost.next()) {
			System.out.println("started: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
			if (intent.getComponent() != null) {
				// Intents sent by the newly started screen land on the same queue, so the loop's
				// next call picks them up, and screen ends as the last activity started.
				screen = host.start(intent);
			}
		}
		System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View window = screen.getWindow().getDecorView();
		// A showing alert dialog is drawn instead of the activity because its window sits on top.
		// A dismissed dialog, or one that is not an AlertDialog, leaves the activity's decor view
		// as the capture.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + AppHost.describe((AlertDialog) dialog));
			window = dialog.getWindow().getDecorView();
		}
		System.out.println("screen: " + screen.getClass().getName());
		// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
		// width or height when the view has not been laid out.
		Bitmap png = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(png));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: target/start.png " + png.getWidth() + "x" + png.getHeight());
		certify.stop();
	}

	/** Prints the game log as it comes, the text page and the open menus, and at the end the rewards and the draw calls. */
	static void game() throws Exception {
		GameRun run = new GameRun();
		// The empty default means no save is copied. Otherwise the file is placed as
		// SAVE_TITLE.sav in the activity's files dir before run.start(), and Files.copy without
		// options throws if that file already exists.
		String save = System.getProperty("game.save", "");
		if (!save.isEmpty()) {
			Files.copy(Paths.get(save), run.activity.getFileStreamPath(GameScene.SAVE_TITLE + ".sav").toPath());
		}
		GameScene scene = run.scene;
		// the game's log lines as they come (the log itself keeps only the last 100)
		scene.log = new LogBuffer() {
			@Override
			public void append(String line) {
				super.append(line);
				System.out.println("log: " + line);
			}
		};
		run.start();
		System.out.println("init script evt00_data/ENTRY_00_INIT run, active tracks " + scene.scriptReader.countActiveTracks());
		String script = System.getProperty("game.script", "");
		if (!script.isEmpty()) {
			String section = System.getProperty("game.section", "MAIN");
			// The whole script file is read into memory and handed to run.run with the section
			// name, and whatever that call returns is printed as the track.
			System.out.println("script " + script + " section " + section + ": track " + run.run(Files.readAllBytes(Paths.get(script)), section));
		}
		// Integer.getInteger gives 60 when the property is absent or not a number. The same count
		// runs once after the start and again after every tap.
		int frames = Integer.getInteger("game.frames", 60);
		run.frames(frames);
		show(scene);
		// trim keeps leading spaces from producing an empty first token. An empty property still
		// splits into one empty string, which the isEmpty check skips.
		for (String tap : System.getProperty("game.taps", "").trim().split("\\s+")) {
			if (tap.isEmpty()) {
				continue;
			}
			String[] xy = tap.split(",");
			System.out.println("tap " + tap);
			// Each token must be "x,y" in design points. A token without a comma fails at xy[1],
			// and non-numeric parts throw NumberFormatException.
			run.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			run.frames(frames);
			show(scene);
		}
		// The rewards, niboshi counts and FakeGl.draws are printed after the run is stopped, so
		// they cover every frame run above.
		run.stop();
		System.out.println("rewards queued " + scene.rewardCount + ", niboshi " + scene.niboshi + ", niboshi SP " + scene.niboshiSP);
		System.out.println("draw calls: " + FakeGl.draws);
	}

	/**
	 * Prints the non-empty lines of the text window joined by " | ", with the page title when
	 * there is one. Then, for every visible grid, it prints the first text of each item, with ">"
	 * before the selected index.
	 */
	static void show(GameScene scene) {
		PaletteScreen text = scene.textWindow;
		StringBuilder page = new StringBuilder();
		for (int i = 0; i < text.lineCount; i++) {
			// Null and empty lines are skipped, so blank rows of the page add no separators.
			if (text.lines[i] != null && !text.lines[i].isEmpty()) {
				page.append(" | ").append(text.lines[i]);
			}
		}
		System.out.println("text page" + (text.pageTitle == null ? "" : " [" + text.pageTitle + "]") + ":" + page);
		for (int g = 0; g < scene.grids.length; g++) {
			GridView grid = scene.grids[g];
			if (grid.visible) {
				StringBuilder items = new StringBuilder();
				for (int i = 0; i < grid.itemCount; i++) {
					// getSelected() is compared against each index, so a selection outside
					// 0..itemCount-1 marks no item.
					items.append(i == grid.getSelected() ? " >" : "  ").append(grid.texts[i][0]);
				}
				System.out.println("menu " + g + ":" + items);
			}
		}
	}
}
