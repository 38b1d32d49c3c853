/*
 * Keeps per-slot fade levels in parallel arrays: setFade stores a target and delay, applying the
 * target at once when the delay is 0, and drawFade paints the whole background black for positive
 * levels or white for negative ones, using the magnitude as alpha.
 */
package app.game;

import app.anim.GameSurfaceView;
import app.anim.TextRenderer;

public class ScreenFader {
    public int[] targets;
    public int[] current;
    public int[] pending;
    public int size;
    public TextRenderer graphics;

    public void drawFade(int idx) {
        if (current[idx] > 0) {
            graphics.setRgba(0, 0, 0, current[idx]);
        } else if (current[idx] < 0) {
            graphics.setRgba(255, 255, 255, -current[idx]);
        } else {
            return;
        }
        graphics.drawBackground();
        graphics.setAlpha(255);
    }

    public void setFade(int idx, int value, int delay) {
        targets[idx] = value;
        pending[idx] = delay;
        // With a nonzero delay, current keeps its old value here.
        if (pending[idx] == 0) {
            current[idx] = targets[idx];
        }
    }

    public ScreenFader(GameSurfaceView view, int size) {
        graphics = view.getGraphics();
        targets = new int[size];
        current = new int[size];
        pending = new int[size];
        this.size = size;
    }
}
