/*
 * Checks the GameScene that GActivity creates: how startup links the script reader, the text
 * window, the grids, the graphics and the audio, how hard mode skips the init script, and what the
 * render loop does each frame and across pause and resume. Each test gets a new GameRun, which it
 * starts itself, so fields can be set before startup. After each test, the scene's thread is
 * stopped.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.anim.Glyph;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSceneTest {
    /**
     * JUnit makes a new instance for every test, so every test gets its own activity and scene.
     */
    final GameRun run = new GameRun();
    final GameScene scene = run.scene;

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /** The parts are made on the render thread and the init script evt00_data runs through StartupTask. */
    @Test
    public void startRunsTheInitScriptThroughStartupTask() {
        run.start();
        ScriptReader script = scene.scriptReader;
        // The reader, the text window and the grids must be the very objects the scene holds,
        // since the script drives what the scene draws.
        assertSame(scene.textWindow, script.session);
        assertSame(scene.grids, script.menus);
        assertSame(scene.graphics, scene.textWindow.renderer);
        assertNotNull(scene.audio.soundPool);
        // Track 0 still holds the name and section of the init script once it has ended, and no
        // active tracks means it has finished.
        assertEquals("evt00_data", script.trackNames[0]);
        assertEquals("ENTRY_00_INIT", script.trackSections[0]);
        assertEquals(0, script.countActiveTracks());
    }

    @Test
    public void hardModeSkipsTheInitScript() {
        // This has to be set before start, because start runs the init step that checks it.
        scene.hardMode = true;
        run.start();
        assertNull(scene.scriptReader.trackNames[0]);
    }

    /** Every frame re-enables input, steps the script and draws; pause unloads the text lines, resume loads them again. */
    @Test
    public void renderLoopRunsTheHooksAndReloadsTextAfterPauseAndResume() {
        run.start();
        // The section shows a text page with "Hi" and then sets flag 70, so waiting on the flag
        // means the page's line has been made.
        run.run(new ScriptBlock().section("M").op(22).u16(0).str("").str("Hi").op(10).u16(70).op(1).build(), "M");
        GameRun.await(() -> run.flag(70));
        Glyph line = scene.textWindow.pageBitmaps[0];
        int texture = line.textureId;
        // A texture id of 0 means no texture, so a non-zero id shows the line was uploaded.
        assertNotEquals(0, texture);
        // It is switched off here so the next frames have to switch it back on.
        scene.gameSystem.enabled = false;
        // FakeGl.draws is a static count that only grows, so the test compares it before and after
        // a step.
        int draws = FakeGl.draws;
        run.frames(2);
        assertTrue(scene.gameSystem.enabled);
        assertTrue(FakeGl.draws > draws);

        run.app.pause();
        // On pause the line's texture is freed (id 0) and renderReady clears; both are needed
        // before resuming.
        GameRun.await(() -> line.textureId == 0 && !scene.renderReady);
        run.app.resume();
        GameRun.await(() -> line.textureId != 0 && scene.renderReady);
        // A new id proves the line was uploaded again, not kept from before the pause.
        assertNotEquals(texture, line.textureId);
        draws = FakeGl.draws;
        run.frames(2);
        assertTrue(FakeGl.draws > draws);
    }
}
