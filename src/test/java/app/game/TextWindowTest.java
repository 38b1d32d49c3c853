/*
 * Runs a script through GameRun under Robolectric with native graphics and reads the text window's
 * state between frames. Op 22 writes a titled text, op 10 with 70 sets what run.flag(70) later
 * reads, and op 1 follows. The first page must hold the track until a tap, and the tap must bring
 * up the second page with its wrapped line.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextWindowTest {
    final GameRun run = new GameRun().start();

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /** Op 22 shows a page (a colour span, %r a new line, %w waits for a tap, %c a new page); the track goes on when the text ends. */
    @Test
    public void textPagesWaitForATapAndGoOn() {
        PaletteScreen text = run.scene.textWindow;
        String wraps = "A0123456789B0123456789C0123456789D0123456789E0123456789";
        run.run(new ScriptBlock().section("M")
                .op(22).u16(0).str("T").str("A%is:1:B%ie%rCD%w%cEF%r" + wraps)
                .op(10).u16(70).op(1).build(), "M");
        GameRun.await(() -> "CD".equals(text.lines[1]) && text.wrapping);
        assertEquals("AB", text.lines[0]);
        assertArrayEquals(new byte[] {1, 1, 2}, java.util.Arrays.copyOf(text.spans[0], 3));
        assertNotNull(text.pageBitmaps[1]);
        int draws = FakeGl.draws;
        run.frames(6);
        // both lines are drawn every frame, and the track waits behind the text
        assertTrue(FakeGl.draws - draws >= 10);
        assertFalse(run.flag(70));

        run.tap(320, 480);
        GameRun.await(() -> run.flag(70));
        assertEquals("EF", text.lines[0]);
        // the long line wraps, and every character of it is on the page, in the text and in the drawn bitmap
        assertEquals(wraps, text.lines[1] + text.lines[2]);
        assertEquals(text.renderer.measureTextAtSize(text.lines[2], text.fontSize), text.pageBitmaps[2].width);
        assertEquals("T", text.pageTitle);
    }
}
