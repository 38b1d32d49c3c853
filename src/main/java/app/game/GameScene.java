package app.game;

import app.anim.GameSurfaceView;
import solrevex.toei.GActivity;

/**
 * The game's view: the script engine, text window, menus and rosters on the engine's render loop.
 * Design 640x960 at 30 fps.
 */
public class GameScene extends GameSurfaceView {
    public GActivity activity;
    public boolean resultReady;
    public boolean awaitingInput;

    public GameScene(GActivity act) {
        super(act, 30, 640, 960);
        activity = act;
    }

    @Override
    public void loadAssets() {
    }

    @Override
    public void loadResources() {
    }

    @Override
    public void unloadResources() {
    }

    @Override
    public void releaseGame() {
    }

    @Override
    public void gameBefore() {
    }

    @Override
    public void gameMath() {
    }

    @Override
    public void gamePaint() {
    }

    @Override
    public void gameAfter() {
    }

    @Override
    public void endFrame() {
    }
}
