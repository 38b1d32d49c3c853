/*
 * GameSurfaceView for tests. It records the asset and resource hooks as the letters A, L and U in
 * hooks, and passes the current frame count to frame(n) from gameBefore. endFrame clears running
 * once stopAt frames are done, so run() returns on the calling thread.
 */
package app.anim;

import android.content.Context;

/** A GameSurfaceView with empty game hooks that runs until stopAt frames are done; frame(n) runs in gameBefore. */
class TestView extends GameSurfaceView {
	int frames;
	int stopAt = 3;
	final StringBuilder hooks = new StringBuilder();

	TestView(Context c) {
		super(c, 30, 640, 960);
	}

	/** Sets the surface as the window would and runs the loop on this thread. */
	TestView start(int w, int h) {
		surfaceChanged(getHolder(), 0, w, h);
		run();
		return this;
	}

	void frame(int n) {}

	public void loadAssets() { hooks.append('A'); }
	public void loadResources() { hooks.append('L'); }
	public void unloadResources() { hooks.append('U'); }
	public void releaseGame() {}
	public void gameBefore() { frame(frames); }
	public void gameMath() {}
	public void gamePaint() {}
	public void gameAfter() {}
	public void endFrame() {
		if (++frames >= stopAt) running = false;
	}
}
