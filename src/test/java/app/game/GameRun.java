/*
 * Starts GActivity through Robolectric and hands the surface callbacks to its GameScene, so the
 * scene's own thread draws frames while the test thread only polls shared fields. Call start
 * first: it builds the scriptReader that run, tap and flag use, and waits out the init script.
 * frames, tap and the tests' own checks all rest on await, which polls a condition every 2 ms and
 * fails the test after 10 s. stop clears the scene's running field and joins its thread, so the
 * render loop is gone before a test ends or draws by hand.
 */
package app.game;

import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import solrevex.toei.GActivity;

/**
 * Starts the game as the app does: GActivity is created, and the surface callbacks are called as
 * the window would, so the frames run on the view's own thread with the renderer stand-in.
 */
public final class GameRun {
    /**
     * setup() takes the activity through create, start and resume, so the tests can call pause and
     * resume on this controller later.
     */
    public final ActivityController<GActivity> app = Robolectric.buildActivity(GActivity.class).setup();
    public final GActivity activity = app.get();
    public final GameScene scene = activity.mainView;

    /** Returns once the init script has run. */
    public GameRun start() {
        scene.surfaceCreated(scene.getHolder());
        // The 640x960 size matches the design size, which is why tap can pass design points as
        // pixel coordinates.
        scene.surfaceChanged(scene.getHolder(), 0, 640, 960);
        // A non-null scriptReader alone is not enough, because the init script may still be
        // running; initRunning must also have cleared.
        await(() -> scene.scriptReader != null && !scene.initRunning);
        return this;
    }

    public void stop() throws InterruptedException {
        // Clearing running lets the loop leave on its own; the join is capped at 5 s, so stop
        // always returns, whether or not the thread has ended.
        scene.running = false;
        if (scene.thread != null) {
            scene.thread.join(5000);
        }
    }

    /**
     * A timeout or an interrupt becomes an AssertionError, so the test that is waiting fails
     * instead of hanging.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void frames(int n) {
        // The target is counted from the frame count at the call, so frames(2) with the count at
        // 40 returns once the count reaches 42.
        int end = scene.frameCount + n;
        await(() -> scene.frameCount >= end);
    }

    /** Stores the block under its name, as if loaded, and starts the section in a free track. */
    public int run(byte[] block, String section) {
        // The block is always stored under the name "test", so each call replaces the last one;
        // loadTrack then starts the named section of it, and its result is returned as is.
        scene.scriptReader.allocSlot("test", block, 31);
        return scene.scriptReader.loadTrack("test", section);
    }

    public void touch(int action, int x, int y) {
        // The event has down and event times of 0 and no meta state, and it goes to onTouchEvent
        // on the test thread, not through the view system.
        scene.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Down and up on frames of their own (the surface is the design size, so pixels are design points). */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Waiting two frames between down and up lets the loop see each one on a frame of its own.
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public boolean flag(int id) {
        return scene.scriptReader.isFlagSet(id);
    }
}
